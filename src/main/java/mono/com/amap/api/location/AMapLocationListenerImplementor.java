/*
 * Routes AMap location updates from Java into managed .NET code: the static block registers the
 * native entry point, the constructor binds a new instance to its managed peer, and
 * onLocationChanged forwards each update through a native call.
 */
package mono.com.amap.api.location;

public class AMapLocationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.location.AMapLocationListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onLocationChanged:(Lcom/amap/api/location/AMapLocation;)V:GetOnLocationChanged_Lcom_amap_api_location_AMapLocation_Handler:Com.Amap.Api.Location.IAMapLocationListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Location.IAMapLocationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMapLocationListenerImplementor.class, __md_methods);
	}
	
	public AMapLocationListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass instance is not bound to this
		// managed type.
		if (getClass () == AMapLocationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Location.IAMapLocationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onLocationChanged (com.amap.api.location.AMapLocation p0)
	{
		n_onLocationChanged (p0);
	}
	
	private native void n_onLocationChanged (com.amap.api.location.AMapLocation p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Keeps obj strongly reachable from Java until monodroidClearReferences runs; duplicates
		// and null are stored as given.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
