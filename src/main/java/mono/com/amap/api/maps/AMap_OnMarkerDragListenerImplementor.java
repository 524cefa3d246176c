/*
 * Forwards the map's marker drag callbacks from Java to a managed implementation through the Mono
 * runtime. The static block registers the three native methods once per class load, the
 * constructor creates the managed peer, and each callback passes its marker unchanged, null
 * included, to the matching native method. The reference list keeps objects the runtime adds
 * reachable from this peer until it is cleared.
 */
package mono.com.amap.api.maps;

public class AMap_OnMarkerDragListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMarkerDragListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line lists a native method, its JNI signature, the managed handler getter and the
		// invoker type with its assembly, separated by newlines.
		__md_methods = 
			"n_onMarkerDrag:(Lcom/amap/api/maps/model/Marker;)V:GetOnMarkerDrag_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerDragListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMarkerDragEnd:(Lcom/amap/api/maps/model/Marker;)V:GetOnMarkerDragEnd_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerDragListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMarkerDragStart:(Lcom/amap/api/maps/model/Marker;)V:GetOnMarkerDragStart_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerDragListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMarkerDragListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMarkerDragListenerImplementor.class, __md_methods);
	}


	public AMap_OnMarkerDragListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass constructor skips it here.
		if (getClass () == AMap_OnMarkerDragListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMarkerDragListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onMarkerDrag (com.amap.api.maps.model.Marker marker)
	{
		n_onMarkerDrag (marker);
	}

	private native void n_onMarkerDrag (com.amap.api.maps.model.Marker marker);


	public void onMarkerDragEnd (com.amap.api.maps.model.Marker marker)
	{
		n_onMarkerDragEnd (marker);
	}

	private native void n_onMarkerDragEnd (com.amap.api.maps.model.Marker marker);


	public void onMarkerDragStart (com.amap.api.maps.model.Marker marker)
	{
		n_onMarkerDragStart (marker);
	}

	private native void n_onMarkerDragStart (com.amap.api.maps.model.Marker marker);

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
