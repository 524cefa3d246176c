/*
 * Carries watch-data callbacks from GattClientService.WatchDataUserInterfaceBase over to the
 * managed type CASIO_Lib.Droid.ServiceWrapper+WatchDataUserInterface. Class initialization
 * registers eight native entry points, and construction activates the managed peer, optionally
 * tied to a ServiceWrapper. Afterwards the service invokes the overridden callbacks. Each one
 * forwards every argument, in order and unchanged, to its private native counterpart. No callback
 * here inspects or filters its data, so any checks belong on the managed side. The refList field
 * keeps Java objects reachable while this peer lives, and it is managed through the two
 * IGCUserPeer methods.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

import com.dradania.casiolib.ble.client.GattClientService;

public class ServiceWrapper_WatchDataUserInterface
	extends GattClientService.WatchDataUserInterfaceBase
	implements
		mono.android.IGCUserPeer
{
	/**
	 * There is one newline-terminated entry per native method: its name, its JNI signature, then
	 * the managed handler getter. The empty final string only closes the concatenation. Each
	 * signature must match the native declaration below exactly for the binding to resolve.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onWatchDataTransmitAsked:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;)V:GetOnWatchDataTransmitAsked_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_Handler\n" +
			"n_onWatchDataTransmitProgressUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;IZ)V:GetOnWatchDataTransmitProgressUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_IZHandler\n" +
			"n_onWatchDataTransmitCompleted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;ZZI[B)V:GetOnWatchDataTransmitCompleted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_ZZIarrayBHandler\n" +
			"n_onWatchDataDeleteCompleted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;ZI)V:GetOnWatchDataDeleteCompleted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_ZIHandler\n" +
			"n_onWatchDataTransmitNoData:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;)V:GetOnWatchDataTransmitNoData_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_Handler\n" +
			"n_onLogHeaderDataReceived:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;)V:GetOnLogHeaderDataReceived_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_Handler\n" +
			"n_onLogAndPointMemoryDataReceived:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;Ljava/util/List;)V:GetOnLogAndPointMemoryDataReceived_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_Ljava_util_List_Handler\n" +
			"n_onMissionLogReceived:(Landroid/bluetooth/BluetoothDevice;BLjava/util/Calendar;)V:GetOnMissionLogReceived_Landroid_bluetooth_BluetoothDevice_BLjava_util_Calendar_Handler\n" +
			"";
		// Runs once when the class is initialized, before any instance exists, so the native
		// methods are registered by the time the first constructor runs.
		mono.android.Runtime.register ("CASIO_Lib.Droid.ServiceWrapper+WatchDataUserInterface, CASIO_Lib.Droid", ServiceWrapper_WatchDataUserInterface.class, __md_methods);
	}


	public ServiceWrapper_WatchDataUserInterface ()
	{
		super ();
		// Only an exact instance of this class activates here. Subclasses skip it and activate
		// their own managed type.
		if (getClass () == ServiceWrapper_WatchDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+WatchDataUserInterface, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public ServiceWrapper_WatchDataUserInterface (md5d0a04015aae7ff2abf80a42134126ca6.ServiceWrapper p0)
	{
		super ();
		// Names the managed ServiceWrapper type as the single constructor parameter, matching the
		// one-element argument array that holds p0.
		if (getClass () == ServiceWrapper_WatchDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+WatchDataUserInterface, CASIO_Lib.Droid", "CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", this, new java.lang.Object[] { p0 });
	}


	@Override
	public void onWatchDataTransmitAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1)
	{
		n_onWatchDataTransmitAsked (p0, p1);
	}

	private native void n_onWatchDataTransmitAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1);


	@Override
	public void onWatchDataTransmitProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, int p2, boolean p3)
	{
		n_onWatchDataTransmitProgressUpdated (p0, p1, p2, p3);
	}

	private native void n_onWatchDataTransmitProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, int p2, boolean p3);


	@Override
	public void onWatchDataTransmitCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, boolean p3, int p4, byte[] p5)
	{
		// The two flags, the int and the byte array are passed through as received, and this
		// method hands on the array reference itself rather than a copy.
		n_onWatchDataTransmitCompleted (p0, p1, p2, p3, p4, p5);
	}

	private native void n_onWatchDataTransmitCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, boolean p3, int p4, byte[] p5);


	@Override
	public void onWatchDataDeleteCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, int p3)
	{
		n_onWatchDataDeleteCompleted (p0, p1, p2, p3);
	}

	private native void n_onWatchDataDeleteCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, int p3);


	@Override
	public void onWatchDataTransmitNoData (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1)
	{
		n_onWatchDataTransmitNoData (p0, p1);
	}

	private native void n_onWatchDataTransmitNoData (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1);


	@Override
	public void onLogHeaderDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1)
	{
		// The list arrives as a raw java.util.List, so its element types are not checked on the
		// Java side.
		n_onLogHeaderDataReceived (p0, p1);
	}

	private native void n_onLogHeaderDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1);


	@Override
	public void onLogAndPointMemoryDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1, java.util.List p2)
	{
		n_onLogAndPointMemoryDataReceived (p0, p1, p2);
	}

	private native void n_onLogAndPointMemoryDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1, java.util.List p2);


	@Override
	public void onMissionLogReceived (android.bluetooth.BluetoothDevice p0, byte p1, java.util.Calendar p2)
	{
		// The signed byte parameter appears as B in the JNI signature of the matching table entry.
		n_onMissionLogReceived (p0, p1, p2);
	}

	private native void n_onMissionLogReceived (android.bluetooth.BluetoothDevice p0, byte p1, java.util.Calendar p2);

	/**
	 * Holds strong references added by the runtime, so the referenced Java objects cannot be
	 * collected while this peer is reachable.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Because the list is created lazily, a peer with no added references carries no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Guards against a clear that comes before any add; the emptied list is kept for reuse.
		if (refList != null)
			refList.clear ();
	}
}
