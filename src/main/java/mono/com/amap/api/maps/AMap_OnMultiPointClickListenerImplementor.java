/*
 * Forwards the map's multi-point item clicks from Java to a managed handler through the Mono
 * runtime. The static block registers the single native method, the constructor creates the
 * managed peer, and onPointClick returns to the map whatever boolean the managed side gives back.
 * The reference list holds objects the runtime adds so they stay reachable from this peer.
 */
package mono.com.amap.api.maps;

public class AMap_OnMultiPointClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMultiPointClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPointClick:(Lcom/amap/api/maps/model/MultiPointItem;)Z:GetOnPointClick_Lcom_amap_api_maps_model_MultiPointItem_Handler:Com.Amap.Api.Maps.AMap/IOnMultiPointClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMultiPointClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMultiPointClickListenerImplementor.class, __md_methods);
	}


	public AMap_OnMultiPointClickListenerImplementor ()
	{
		super ();
		// Skipped when a subclass is constructed, since getClass then returns the subclass.
		if (getClass () == AMap_OnMultiPointClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMultiPointClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public boolean onPointClick (com.amap.api.maps.model.MultiPointItem item)
	{
		return n_onPointClick (item);
	}

	private native boolean n_onPointClick (com.amap.api.maps.model.MultiPointItem item);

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
