/*
 * Forwards two listener callbacks from Java to a managed peer on the Mono runtime: one carries a
 * single byte, the other an int and a boolean. The registration in the static block binds both
 * native methods before any instance can invoke them. The constructor creates the managed
 * counterpart for a direct instance.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onChangedRingerControlPoint:(B)V:GetOnChangedRingerControlPoint_BHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService/IRemoteCasioPhoneAlertStatusServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteRingerControlPointCcc:(IZ)V:GetOnWriteRingerControlPointCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService/IRemoteCasioPhoneAlertStatusServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService+IRemoteCasioPhoneAlertStatusServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService+IRemoteCasioPhoneAlertStatusServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	/**
	 * Java bytes are signed, so a value above 127 arrives as a negative number: for example, 0xFF
	 * arrives as -1. Nothing here masks it.
	 */
	public void onChangedRingerControlPoint (byte p0)
	{
		n_onChangedRingerControlPoint (p0);
	}

	private native void n_onChangedRingerControlPoint (byte p0);
	

	public void onWriteRingerControlPointCcc (int p0, boolean p1)
	{
		n_onWriteRingerControlPointCcc (p0, p1);
	}

	private native void n_onWriteRingerControlPointCcc (int p0, boolean p1);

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
