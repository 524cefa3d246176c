/*
 * Hands each AMap map tap to managed code as a LatLng; one native method is registered at class
 * load and called from onMapClick.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapClickListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// The signature must match the native declaration exactly: one LatLng argument and a void
		// result.
		__md_methods = 
			"n_onMapClick:(Lcom/amap/api/maps/model/LatLng;)V:GetOnMapClick_Lcom_amap_api_maps_model_LatLng_Handler:Com.Amap.Api.Maps.AMap/IOnMapClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMapClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMapClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onMapClick (com.amap.api.maps.model.LatLng p0)
	{
		// The LatLng passes through unchanged; a null argument reaches the native call as null.
		n_onMapClick (p0);
	}
	
	private native void n_onMapClick (com.amap.api.maps.model.LatLng p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Skipped when no reference was ever added, since the list is created lazily.
		if (refList != null)
			refList.clear ();
	}
}
