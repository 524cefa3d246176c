/*
 * Sends AMap long-press positions to managed code; the structure matches the tap listener, but the
 * registration binds a separate managed handler so long presses and taps stay distinct.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapLongClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapLongClickListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onMapLongClick:(Lcom/amap/api/maps/model/LatLng;)V:GetOnMapLongClick_Lcom_amap_api_maps_model_LatLng_Handler:Com.Amap.Api.Maps.AMap/IOnMapLongClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapLongClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapLongClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMapLongClickListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array select the managed parameterless
		// constructor.
		if (getClass () == AMap_OnMapLongClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapLongClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onMapLongClick (com.amap.api.maps.model.LatLng p0)
	{
		// Forwards the pressed position as given; no check or conversion happens on the Java side.
		n_onMapLongClick (p0);
	}
	
	private native void n_onMapLongClick (com.amap.api.maps.model.LatLng p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Leaves the list allocated, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
