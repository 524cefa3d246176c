/*
 * Forwards the result of an alert-level write from a Java listener to managed code. Class loading
 * registers the method table, the constructor activates the managed counterpart, and
 * onWriteAlertLevel hands the level and the success flag straight to the native
 * n_onWriteAlertLevel.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteLinkLossService.IRemoteLinkLossServiceListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature (IZ)V means an int and a boolean in, void out.
		__md_methods = 
			"n_onWriteAlertLevel:(IZ)V:GetOnWriteAlertLevel_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteLinkLossService/IRemoteLinkLossServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteLinkLossService+IRemoteLinkLossServiceListenerImplementor, BindingLibrary.Droid", RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor.class, __md_methods);
	}
	
	
	public RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor ()
	{
		super ();
		// The empty constructor signature and empty argument array ask for the managed peer's
		// no-argument constructor.
		if (getClass () == RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteLinkLossService+IRemoteLinkLossServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteAlertLevel (int alertLevel, boolean isSuccessful)
	{
		n_onWriteAlertLevel (alertLevel, isSuccessful);
	}
	
	private native void n_onWriteAlertLevel (int alertLevel, boolean isSuccessful);
	

	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
	
	/**
	 * Holds strong Java references passed in by monodroidAddReference, so those objects stay
	 * reachable at least as long as this peer does.
	 */
	private java.util.ArrayList refList;
}
