/*
 * Passes the map's own-location updates, as Android Location objects, from Java to a managed
 * handler through the Mono runtime. The native method is registered once when the class loads, and
 * the constructor then creates the managed peer. Each Location goes through unchanged and
 * unchecked.
 */
package mono.com.amap.api.maps;

public class AMap_OnMyLocationChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMyLocationChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMyLocationChange:(Landroid/location/Location;)V:GetOnMyLocationChange_Landroid_location_Location_Handler:Com.Amap.Api.Maps.AMap/IOnMyLocationChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMyLocationChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMyLocationChangeListenerImplementor.class, __md_methods);
	}


	public AMap_OnMyLocationChangeListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMyLocationChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMyLocationChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onMyLocationChange (android.location.Location location)
	{
		n_onMyLocationChange (location);
	}

	private native void n_onMyLocationChange (android.location.Location location);

	/**
	 * Stays null until the first monodroidAddReference call; monodroidClearReferences empties it
	 * but never resets it to null.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing when no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
