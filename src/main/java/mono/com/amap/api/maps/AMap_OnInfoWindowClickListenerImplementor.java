/*
 * Relays clicks on a marker's info window to managed code; the static block binds the native
 * handler when the class loads, and each click passes the Marker straight through.
 */
package mono.com.amap.api.maps;

public class AMap_OnInfoWindowClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnInfoWindowClickListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onInfoWindowClick:(Lcom/amap/api/maps/model/Marker;)V:GetOnInfoWindowClick_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnInfoWindowClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnInfoWindowClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnInfoWindowClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnInfoWindowClickListenerImplementor ()
	{
		super ();
		// Without this check a subclass instance would be activated as this managed type.
		if (getClass () == AMap_OnInfoWindowClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnInfoWindowClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	/**
	 * Returns nothing, so unlike onMarkerClick the managed handler cannot report the click as
	 * consumed.
	 */
	public void onInfoWindowClick (com.amap.api.maps.model.Marker p0)
	{
		n_onInfoWindowClick (p0);
	}
	
	private native void n_onInfoWindowClick (com.amap.api.maps.model.Marker p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first use, so instances that never receive a reference carry no list.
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
