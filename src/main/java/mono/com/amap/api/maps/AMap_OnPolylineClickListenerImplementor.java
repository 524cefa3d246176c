/*
 * Relays polyline clicks on the map from Java to a managed handler through the Mono runtime. Class
 * load registers the native method, the constructor creates the managed peer, and onPolylineClick
 * forwards its polyline, null included, to that native method.
 */
package mono.com.amap.api.maps;

public class AMap_OnPolylineClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnPolylineClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line holds the native name, JNI signature, handler getter, and then the invoker
		// type and assembly, separated by colons.
		__md_methods = 
			"n_onPolylineClick:(Lcom/amap/api/maps/model/Polyline;)V:GetOnPolylineClick_Lcom_amap_api_maps_model_Polyline_Handler:Com.Amap.Api.Maps.AMap/IOnPolylineClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnPolylineClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnPolylineClickListenerImplementor.class, __md_methods);
	}


	public AMap_OnPolylineClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnPolylineClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnPolylineClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onPolylineClick (com.amap.api.maps.model.Polyline polyline)
	{
		n_onPolylineClick (polyline);
	}

	private native void n_onPolylineClick (com.amap.api.maps.model.Polyline polyline);

	/**
	 * Allocated lazily; duplicates are kept, since add does no check.
	 */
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
