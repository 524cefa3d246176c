/*
 * Bridges Android's ServiceConnection callbacks to managed code: onServiceConnected passes the
 * component name and the IBinder it receives to n_onServiceConnected, and onServiceDisconnected
 * passes the component name to n_onServiceDisconnected. Both native methods are registered with
 * mono.android.Runtime in the static initializer when the class loads.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;


public class AndroidLibrary_ServiceConnection
	implements
		mono.android.IGCUserPeer,
		android.content.ServiceConnection
{
public AndroidLibrary_ServiceConnection ()
{
	super ();
	if (getClass () == AndroidLibrary_ServiceConnection.class)
		mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLibrary+ServiceConnection, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
}

/**
 * Android calls this once a binding is established; the IBinder is handed over unchanged and is
 * the channel for talking to the bound service.
 */
public void onServiceConnected (android.content.ComponentName p0, android.os.IBinder p1)
{
	n_onServiceConnected (p0, p1);
}

private native void n_onServiceConnected (android.content.ComponentName p0, android.os.IBinder p1);


/**
 * Android calls this when the connection to the service is lost, not when the client unbinds, so
 * the managed side should not expect it on a normal unbind.
 */
public void onServiceDisconnected (android.content.ComponentName p0)
{
	n_onServiceDisconnected (p0);
}

private native void n_onServiceDisconnected (android.content.ComponentName p0);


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

	private java.util.ArrayList refList;
	public static final String __md_methods;
	static {
		// Each entry names Android's IServiceConnectionInvoker in the Mono.Android assembly with
		// its full version, culture and key token fields.
		__md_methods = 
			"n_onServiceConnected:(Landroid/content/ComponentName;Landroid/os/IBinder;)V:GetOnServiceConnected_Landroid_content_ComponentName_Landroid_os_IBinder_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_onServiceDisconnected:(Landroid/content/ComponentName;)V:GetOnServiceDisconnected_Landroid_content_ComponentName_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLibrary+ServiceConnection, CASIO_Lib.Droid", AndroidLibrary_ServiceConnection.class, __md_methods);
	}
}
