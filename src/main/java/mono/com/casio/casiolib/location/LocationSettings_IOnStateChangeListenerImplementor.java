/*
 * Relays location-settings state changes, as a boolean, from Java to a managed peer in the Mono
 * runtime through a native method registered when the class loads.
 */
package mono.com.casio.casiolib.location;

public class LocationSettings_IOnStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationSettings.IOnStateChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSettingsStateChange:(Z)V:GetOnSettingsStateChange_ZHandler:Com.Casio.Casiolib.Location.LocationSettings/IOnStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Runs once during class initialization, before any constructor, so the native method is
		// bound before the first callback.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationSettings+IOnStateChangeListenerImplementor, BindingLibrary.Droid", LocationSettings_IOnStateChangeListenerImplementor.class, __md_methods);
	}


	public LocationSettings_IOnStateChangeListenerImplementor ()
	{
		super ();
		// Only an exact instance activates here; the empty string and empty array select the
		// managed default constructor.
		if (getClass () == LocationSettings_IOnStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationSettings+IOnStateChangeListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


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
		// Clearing lets the garbage collector reclaim the held objects while keeping the list
		// itself.
		if (refList != null)
			refList.clear ();
	}
}
