/*
 * Bridges four air-data callbacks from GattClientService.AirDataUserInterfaceBase into the managed
 * runtime named CASIO_Lib.Droid. When the class is first initialized, the static block registers
 * the class and its table of native methods, once. A constructor then activates the paired managed
 * object. Each overridden callback hands its arguments straight to a private native method bound
 * by that table. The refList field is filled and emptied through the IGCUserPeer methods, and it
 * keeps the Java objects it holds reachable for as long as this peer is.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

import com.dradania.casiolib.ble.client.GattClientService;

public class ServiceWrapper_AirDataUserInterface
	extends GattClientService.AirDataUserInterfaceBase
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Each newline-ended line reads native method name, colon, JNI signature, colon, handler
	 * getter. The register call uses it to bind the n_ methods, so a renamed or re-signed callback
	 * must be changed here too.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAirDataUpdateAsked:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;)V:GetOnAirDataUpdateAsked_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_Handler\n" +
			"n_onAirDataCannotUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;I)V:GetOnAirDataCannotUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_IHandler\n" +
			"n_onAirDataProgressUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;IZ)V:GetOnAirDataProgressUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_IZHandler\n" +
			"n_onAirDataUpdateCompleted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;Z)V:GetOnAirDataUpdateCompleted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_ZHandler\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.ServiceWrapper+AirDataUserInterface, CASIO_Lib.Droid", ServiceWrapper_AirDataUserInterface.class, __md_methods);
	}


	public ServiceWrapper_AirDataUserInterface ()
	{
		super ();
		// Activation runs only for this exact class. A subclass fails the check, so its own
		// constructor can activate its own managed type instead.
		if (getClass () == ServiceWrapper_AirDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+AirDataUserInterface, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public ServiceWrapper_AirDataUserInterface (md5d0a04015aae7ff2abf80a42134126ca6.ServiceWrapper p0)
	{
		super ();
		// Passes the ServiceWrapper type name alongside p0 so the managed side picks the
		// constructor that takes that one argument.
		if (getClass () == ServiceWrapper_AirDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+AirDataUserInterface, CASIO_Lib.Droid", "CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", this, new java.lang.Object[] { p0 });
	}


	@Override
	public void onAirDataUpdateAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1)
	{
		n_onAirDataUpdateAsked (p0, p1);
	}

	private native void n_onAirDataUpdateAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1);


	@Override
	public void onAirDataCannotUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2)
	{
		n_onAirDataCannotUpdated (p0, p1, p2);
	}

	private native void n_onAirDataCannotUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2);


	@Override
	public void onAirDataProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2, boolean p3)
	{
		n_onAirDataProgressUpdated (p0, p1, p2, p3);
	}

	private native void n_onAirDataProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2, boolean p3);


	@Override
	public void onAirDataUpdateCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, boolean p2)
	{
		n_onAirDataUpdateCompleted (p0, p1, p2);
	}

	private native void n_onAirDataUpdateCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, boolean p2);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so a peer that never receives a reference allocates
		// nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it, and it does nothing if no reference was ever
		// added.
		if (refList != null)
			refList.clear ();
	}
}
