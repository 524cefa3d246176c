/*
 * Hands location callbacks from Java to a managed peer in the Mono runtime; each callback carries
 * a Location, a long and a boolean. onLocationCallback forwards all three unchanged to the native
 * method registered when the class loads.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightManager_ILocationCallbackListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightManager.ILocationCallbackListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// In the signature (Landroid/location/Location;JZ)V, J is long and Z is boolean, matching
		// the parameter order of onLocationCallback.
		__md_methods = 
			"n_onLocationCallback:(Landroid/location/Location;JZ)V:GetOnLocationCallback_Landroid_location_Location_JZHandler:Com.Casio.Casiolib.Location.LocationAndHeightManager/ILocationCallbackListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightManager+ILocationCallbackListenerImplementor, BindingLibrary.Droid", LocationAndHeightManager_ILocationCallbackListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightManager_ILocationCallbackListenerImplementor ()
	{
		super ();
		// The managed peer is created with an empty constructor signature and no arguments.
		if (getClass () == LocationAndHeightManager_ILocationCallbackListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightManager+ILocationCallbackListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onLocationCallback (android.location.Location p0, long p1, boolean p2)
	{
		n_onLocationCallback (p0, p1, p2);
	}

	private native void n_onLocationCallback (android.location.Location p0, long p1, boolean p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Nothing is cleared if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
