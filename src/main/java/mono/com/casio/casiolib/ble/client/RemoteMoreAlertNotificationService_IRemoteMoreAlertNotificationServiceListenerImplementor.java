/*
 * Relays a Java listener callback that reports a status code for a "more alert" write into managed
 * code. The static block registers the single native method once, when the class loads. A plain
 * construction activates the managed peer, and onWriteMoreAlertForLong then forwards the int
 * status code directly to n_onWriteMoreAlertForLong.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The signature (I)V describes one int parameter and a void return, and it must match the
		// native declaration below.
		__md_methods = 
			"n_onWriteMoreAlertForLong:(I)V:GetOnWriteMoreAlertForLong_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteMoreAlertNotificationService/IRemoteMoreAlertNotificationServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteMoreAlertNotificationService+IRemoteMoreAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor.class, __md_methods);
	}
	
	
	public RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteMoreAlertNotificationService+IRemoteMoreAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteMoreAlertForLong (int statusCode)
	{
		n_onWriteMoreAlertForLong (statusCode);
	}
	
	private native void n_onWriteMoreAlertForLong (int statusCode);
	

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
		// Clearing empties the list but keeps it allocated; before any add the list is null and
		// this call does nothing.
		if (refList != null)
			refList.clear ();
	}
	
	private java.util.ArrayList refList;
}
