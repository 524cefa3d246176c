/*
 * Carries two listener callbacks from Java into a managed implementation on the Mono runtime. One
 * takes an enum argument; the other takes an int and a boolean. Each public method passes its
 * arguments unchanged to a private native method. The registration in the static block binds these
 * methods at class load.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onChangedAlertLevel:(Lcom/dradania/casiolib/ble/common/BleConstants$AlertLevel;)V:GetOnChangedAlertLevel_Lcom_dradania_casiolib_ble_common_BleConstants_AlertLevel_Handler:Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService/IRemoteCasioImmediateAlertServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteAlertLevelCcc:(IZ)V:GetOnWriteAlertLevelCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService/IRemoteCasioImmediateAlertServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService+IRemoteCasioImmediateAlertServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor ()
	{
		super ();
		// getClass() returns the runtime class, so this test is false for any subclass. Only a
		// direct instance is activated here.
		if (getClass () == RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService+IRemoteCasioImmediateAlertServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onChangedAlertLevel (com.dradania.casiolib.ble.common.BleConstants.AlertLevel p0)
	{
		// The enum reference, null included, reaches managed code unchanged, since nothing is
		// checked before the native call.
		n_onChangedAlertLevel (p0);
	}

	private native void n_onChangedAlertLevel (com.dradania.casiolib.ble.common.BleConstants.AlertLevel p0);
	

	public void onWriteAlertLevelCcc (int p0, boolean p1)
	{
		n_onWriteAlertLevelCcc (p0, p1);
	}

	private native void n_onWriteAlertLevelCcc (int p0, boolean p1);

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
