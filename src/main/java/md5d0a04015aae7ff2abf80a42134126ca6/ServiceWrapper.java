/*
 * Acts as a single Java listener for several library event sources at once: Bluetooth connection
 * and state changes, location settings, extra BLE events and GATT service lifecycle. Each callback
 * is routed to one managed object under Mono. The static block registers all nine native methods
 * before any instance exists, and the constructor then binds the new Java object to its managed
 * peer. Every public callback only forwards its arguments unchanged to the matching native method,
 * so the order and threads of events are exactly those of the callers.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class ServiceWrapper
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener,
		com.dradania.casiolib.location.LocationSettings.IOnStateChangeListener,
		com.dradania.casiolib.ble.common.IOnExtraBleEventListener,
		com.dradania.casiolib.ble.client.GattClientService.IServiceLifecycleCallbacks
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		// Each newline-ended entry pairs a Java method with its JNI signature and with the managed
		// handler and invoker for the interface it belongs to. A native method left out of this
		// table stays unbound, and calling it fails at run time.
		__md_methods = 
			"n_onBluetoothStateChange:(I)V:GetOnBluetoothStateChange_IHandler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onChangedAdvertiseState:(Lcom/dradania/casiolib/application/WatchInfo;)V:GetOnChangedAdvertiseState_Lcom_dradania_casiolib_application_WatchInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onConnectionStateChange:(Lcom/dradania/casiolib/ble/common/IOnConnectionStateChangeListener$ConnectionStateChangeArgs;)V:GetOnConnectionStateChange_Lcom_dradania_casiolib_ble_common_IOnConnectionStateChangeListener_ConnectionStateChangeArgs_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onSettingsStateChange:(Z)V:GetOnSettingsStateChange_ZHandler:Com.Casio.Casiolib.Location.LocationSettings/IOnStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onAppTimeZoneChanged:(Lcom/dradania/casiolib/ble/common/IOnExtraBleEventListener$ChangeTimeZoneType;Lcom/dradania/casiolib/airdata/dstinfo/CityInfo;)V:GetOnAppTimeZoneChanged_Lcom_dradania_casiolib_ble_common_IOnExtraBleEventListener_ChangeTimeZoneType_Lcom_dradania_casiolib_airdata_dstinfo_CityInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onFixedKindsOfConnection:(Landroid/bluetooth/BluetoothDevice;Ljava/util/Calendar;IZ)V:GetOnFixedKindsOfConnection_Landroid_bluetooth_BluetoothDevice_Ljava_util_Calendar_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onGtsUpdated:(Z)V:GetOnGtsUpdated_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onUpdateTimeConnectionLogHistory:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;IZ)V:GetOnUpdateTimeConnectionLogHistory_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onServiceDestroy:(Landroid/app/Service;)V:GetOnServiceDestroy_Landroid_app_Service_Handler:Com.Casio.Casiolib.Ble.Client.GattClientService/IServiceLifecycleCallbacksInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", ServiceWrapper.class, __md_methods);
	}


	public ServiceWrapper ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == ServiceWrapper.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The int state is forwarded without any range check; its values are interpreted only on the
	 * managed side.
	 */
	public void onBluetoothStateChange (int p0)
	{
		n_onBluetoothStateChange (p0);
	}

	private native void n_onBluetoothStateChange (int p0);


	public void onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0)
	{
		n_onChangedAdvertiseState (p0);
	}

	private native void n_onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0);


	/**
	 * The arguments object is passed by reference, so the managed handler sees the same instance
	 * the connection source created.
	 */
	public void onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0)
	{
		n_onConnectionStateChange (p0);
	}

	private native void n_onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0);


	public void onSettingsStateChange (boolean p0)
	{
		n_onSettingsStateChange (p0);
	}

	private native void n_onSettingsStateChange (boolean p0);


	/**
	 * The change type and the city info cross over in their original order, as p0 and p1.
	 */
	public void onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1)
	{
		n_onAppTimeZoneChanged (p0, p1);
	}

	private native void n_onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1);


	/**
	 * The four values are passed in declaration order (device, calendar, int, flag), and the
	 * managed handler must accept the same order.
	 */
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
	 * The list is handed over as a raw java.util.List, so element types are not checked before the
	 * managed side reads them.
	 */
	public void onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3)
	{
		n_onUpdateTimeConnectionLogHistory (p0, p1, p2, p3);
	}

	private native void n_onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3);


	public void onServiceDestroy (android.app.Service p0)
	{
		n_onServiceDestroy (p0);
	}

	private native void n_onServiceDestroy (android.app.Service p0);

	/**
	 * This is the same lazy list as in the other peers: null until the first
	 * monodroidAddReference, and holding its entries until monodroidClearReferences.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
