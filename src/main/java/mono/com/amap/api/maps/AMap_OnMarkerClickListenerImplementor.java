/*
 * Lets managed code decide how a marker click is handled: onMarkerClick forwards the Marker and
 * returns the managed handler's boolean to AMap.
 */
package mono.com.amap.api.maps;

public class AMap_OnMarkerClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMarkerClickListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// The trailing Z in the signature marks the boolean return, which must agree with the
		// native method's declared type.
		__md_methods = 
			"n_onMarkerClick:(Lcom/amap/api/maps/model/Marker;)Z:GetOnMarkerClick_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMarkerClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMarkerClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMarkerClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMarkerClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMarkerClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public boolean onMarkerClick (com.amap.api.maps.model.Marker p0)
	{
		// The result comes only from the native call; no Java-side default is applied.
		return n_onMarkerClick (p0);
	}
	
	private native boolean n_onMarkerClick (com.amap.api.maps.model.Marker p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing drops every reference held so far, while the list object itself is kept.
		if (refList != null)
			refList.clear ();
	}
}
