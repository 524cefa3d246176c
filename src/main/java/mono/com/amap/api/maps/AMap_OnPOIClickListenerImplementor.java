/*
 * Relays the map's point-of-interest clicks from Java to a managed handler through the Mono
 * runtime. The static block registers the one native method at class load, the constructor creates
 * the matching managed peer, and onPOIClick hands its Poi to the native method with no checks.
 * Objects the runtime adds to the reference list stay reachable from this peer until it is
 * cleared.
 */
package mono.com.amap.api.maps;

public class AMap_OnPOIClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnPOIClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPOIClick:(Lcom/amap/api/maps/model/Poi;)V:GetOnPOIClick_Lcom_amap_api_maps_model_Poi_Handler:Com.Amap.Api.Maps.AMap/IOnPOIClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnPOIClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnPOIClickListenerImplementor.class, __md_methods);
	}


	public AMap_OnPOIClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnPOIClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnPOIClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onPOIClick (com.amap.api.maps.model.Poi poi)
	{
		n_onPOIClick (poi);
	}

	private native void n_onPOIClick (com.amap.api.maps.model.Poi poi);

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
