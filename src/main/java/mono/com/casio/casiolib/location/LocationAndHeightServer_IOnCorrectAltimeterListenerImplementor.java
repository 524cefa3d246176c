/*
 * Passes the boolean outcome of altimeter correction from Java to a managed peer in the Mono
 * runtime, through the native method registered at class load.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightServer.IOnCorrectAltimeterListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinishCorrectAltimeter:(Z)V:GetOnFinishCorrectAltimeter_ZHandler:Com.Casio.Casiolib.Location.LocationAndHeightServer/IOnCorrectAltimeterListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Without this registration n_onFinishCorrectAltimeter has no binding, and the first
		// callback would fail with UnsatisfiedLinkError.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IOnCorrectAltimeterListenerImplementor, BindingLibrary.Droid", LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor ()
	{
		super ();
		// Activation happens only for this exact class, since subclasses create their own managed
		// peers.
		if (getClass () == LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IOnCorrectAltimeterListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinishCorrectAltimeter (boolean p0)
	{
		n_onFinishCorrectAltimeter (p0);
	}

	private native void n_onFinishCorrectAltimeter (boolean p0);

	/**
	 * References added here stay reachable from this object until they are cleared.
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
