/*
 * Forwards AMap indoor-building activation events to managed code; the callback name starts with a
 * capital letter, and that exact name must match the native entry registered below.
 */
package mono.com.amap.api.maps;

public class AMap_OnIndoorBuildingActiveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnIndoorBuildingActiveListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// The JNI signature takes an IndoorBuildingInfo and returns void; changing the Java
		// method's name or parameter type without changing this entry would break the binding.
		__md_methods = 
			"n_OnIndoorBuilding:(Lcom/amap/api/maps/model/IndoorBuildingInfo;)V:GetOnIndoorBuilding_Lcom_amap_api_maps_model_IndoorBuildingInfo_Handler:Com.Amap.Api.Maps.AMap/IOnIndoorBuildingActiveListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnIndoorBuildingActiveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnIndoorBuildingActiveListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnIndoorBuildingActiveListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnIndoorBuildingActiveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnIndoorBuildingActiveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void OnIndoorBuilding (com.amap.api.maps.model.IndoorBuildingInfo p0)
	{
		n_OnIndoorBuilding (p0);
	}
	
	private native void n_OnIndoorBuilding (com.amap.api.maps.model.IndoorBuildingInfo p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing releases all held references at once but keeps the list for later adds.
		if (refList != null)
			refList.clear ();
	}
}
