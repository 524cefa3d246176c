/*
 * Forwards location-indicator commands, given as an int, from Java to a managed peer in the Mono
 * runtime. The static block binds the native method, and the constructor attaches the managed
 * object.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightServer.IReceiveLocationIndicatorCommandListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (I)V marks a single int argument and no return value, and the int is passed through
		// without range checks.
		__md_methods = 
			"n_onReceiveLocationIndicatorCommand:(I)V:GetOnReceiveLocationIndicatorCommand_IHandler:Com.Casio.Casiolib.Location.LocationAndHeightServer/IReceiveLocationIndicatorCommandListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IReceiveLocationIndicatorCommandListenerImplementor, BindingLibrary.Droid", LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor ()
	{
		super ();
		// A subclass fails this exact-class test and so leaves activation to its own constructor.
		if (getClass () == LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IReceiveLocationIndicatorCommandListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReceiveLocationIndicatorCommand (int p0)
	{
		n_onReceiveLocationIndicatorCommand (p0);
	}

	private native void n_onReceiveLocationIndicatorCommand (int p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is not created until the first add, so instances that never hold references
		// never get one.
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
