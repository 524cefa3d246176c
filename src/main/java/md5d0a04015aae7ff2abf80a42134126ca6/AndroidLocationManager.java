/*
 * Receives location-settings state changes from the library and passes them to a managed handler
 * under Mono. Registration in the static block must run before the native method can be called.
 * The constructor then links the instance to its managed object, and onSettingsStateChange
 * forwards the boolean unchanged.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class AndroidLocationManager
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationSettings.IOnStateChangeListener
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onSettingsStateChange:(Z)V:GetOnSettingsStateChange_ZHandler:Com.Casio.Casiolib.Location.LocationSettings/IOnStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationManager, CASIO_Lib.Droid", AndroidLocationManager.class, __md_methods);
	}


	public AndroidLocationManager ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == AndroidLocationManager.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationManager, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The flag is passed through as is; what true or false means is decided only on the managed
	 * side.
	 */
	public void onSettingsStateChange (boolean p0)
	{
		n_onSettingsStateChange (p0);
	}

	private native void n_onSettingsStateChange (boolean p0);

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
