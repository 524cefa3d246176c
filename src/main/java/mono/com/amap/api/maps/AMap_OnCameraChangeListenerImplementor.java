/*
 * Passes both AMap camera callbacks, the ongoing change and the finished change, to managed code;
 * each receives a CameraPosition and hands it unchanged to its own native method.
 */
package mono.com.amap.api.maps;

public class AMap_OnCameraChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnCameraChangeListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// Two entries, one per callback, so both native methods are bound in a single registration
		// call.
		__md_methods = 
			"n_onCameraChange:(Lcom/amap/api/maps/model/CameraPosition;)V:GetOnCameraChange_Lcom_amap_api_maps_model_CameraPosition_Handler:Com.Amap.Api.Maps.AMap/IOnCameraChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onCameraChangeFinish:(Lcom/amap/api/maps/model/CameraPosition;)V:GetOnCameraChangeFinish_Lcom_amap_api_maps_model_CameraPosition_Handler:Com.Amap.Api.Maps.AMap/IOnCameraChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnCameraChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnCameraChangeListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnCameraChangeListenerImplementor ()
	{
		super ();
		// Subclasses skip this activation; only a direct instance is activated, with the empty
		// constructor signature and no arguments.
		if (getClass () == AMap_OnCameraChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnCameraChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onCameraChange (com.amap.api.maps.model.CameraPosition p0)
	{
		n_onCameraChange (p0);
	}
	
	private native void n_onCameraChange (com.amap.api.maps.model.CameraPosition p0);
	
	/**
	 * Uses a separate native binding from onCameraChange, so each event reaches its own managed
	 * handler.
	 */
	public void onCameraChangeFinish (com.amap.api.maps.model.CameraPosition p0)
	{
		n_onCameraChangeFinish (p0);
	}
	
	private native void n_onCameraChangeFinish (com.amap.api.maps.model.CameraPosition p0);
	
	/**
	 * Created lazily on the first monodroidAddReference, so it stays null for instances that never
	 * hold extra references.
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
