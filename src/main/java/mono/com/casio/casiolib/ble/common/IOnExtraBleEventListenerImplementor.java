/*
 * Forwards the four IOnExtraBleEventListener callbacks from Java to managed .NET code. Each public
 * method hands all its arguments, in order and unchanged, to a private native counterpart. The
 * runtime binds these counterparts to managed handlers using the method table registered in the
 * static initializer. Building an instance of exactly this class also creates its managed peer,
 * and the reference list keeps Java objects reachable while that peer needs them.
 */
package mono.com.casio.casiolib.ble.common;

import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;

public class IOnExtraBleEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IOnExtraBleEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each JNI signature must match its native declaration: the IZ)V ending for
		// onFixedKindsOfConnection means its last two arguments are an int and a boolean, and it
		// returns void.
		__md_methods = 
			"n_onAppTimeZoneChanged:(Lcom/dradania/casiolib/ble/common/IOnExtraBleEventListener$ChangeTimeZoneType;Lcom/dradania/casiolib/airdata/dstinfo/CityInfo;)V:GetOnAppTimeZoneChanged_Lcom_dradania_casiolib_ble_common_IOnExtraBleEventListener_ChangeTimeZoneType_Lcom_dradania_casiolib_airdata_dstinfo_CityInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onFixedKindsOfConnection:(Landroid/bluetooth/BluetoothDevice;Ljava/util/Calendar;IZ)V:GetOnFixedKindsOfConnection_Landroid_bluetooth_BluetoothDevice_Ljava_util_Calendar_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onGtsUpdated:(Z)V:GetOnGtsUpdated_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onUpdateTimeConnectionLogHistory:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;IZ)V:GetOnUpdateTimeConnectionLogHistory_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Running in the static initializer binds the native methods before any instance can be
		// built or any callback can reach them.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerImplementor, BindingLibrary.Droid", IOnExtraBleEventListenerImplementor.class, __md_methods);
	}
	public IOnExtraBleEventListenerImplementor ()
	{
		super ();
		// The class check means a subclass instance does not activate a peer of this managed type
		// here.
		if (getClass () == IOnExtraBleEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1)
	{
		n_onAppTimeZoneChanged (p0, p1);
	}

	private native void n_onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1);

	public void onFixedKindsOfConnection (android.bluetooth.BluetoothDevice p0, java.util.Calendar p1, int p2, boolean p3)
	{
		n_onFixedKindsOfConnection (p0, p1, p2, p3);
	}

	private native void n_onFixedKindsOfConnection (android.bluetooth.BluetoothDevice p0, java.util.Calendar p1, int p2, boolean p3);

	public void onGtsUpdated (boolean p0)
	{
		n_onGtsUpdated (p0);
	}

	private native void n_onGtsUpdated (boolean p0);

	/**
	 * The List arrives as a raw type, and its element type is not checked before the native call.
	 */
	public void onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3)
	{
		n_onUpdateTimeConnectionLogHistory (p0, p1, p2, p3);
	}

	private native void n_onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3);

	/**
	 * The list is created lazily, so it is null until the first reference is added.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears the entries but keeps the list; if no reference was ever added, the call does
	 * nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
