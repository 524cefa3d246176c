/*
 * Routes one listener callback, taking an int and a boolean, from Java to a managed implementation
 * on the Mono runtime. The public method passes both values unchanged to a native method. The
 * static block registers that method's binding to a managed handler at class load.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener
{
	public static final String __md_methods;
	static {
		// (IZ)V is the JNI form of (int, boolean) returning void. The handler name after it is
		// what the runtime looks up to find the managed method.
		__md_methods = 
			"n_onWriteAlertNotificationControlPointCcc:(IZ)V:GetOnWriteAlertNotificationControlPointCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioAlertNotificationService/IRemoteCasioAlertNotificationServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioAlertNotificationService+IRemoteCasioAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioAlertNotificationService+IRemoteCasioAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteAlertNotificationControlPointCcc (int p0, boolean p1)
	{
		// No work happens on the Java side. Whatever thread invokes the listener is the thread
		// that enters managed code.
		n_onWriteAlertNotificationControlPointCcc (p0, p1);
	}

	private native void n_onWriteAlertNotificationControlPointCcc (int p0, boolean p1);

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
