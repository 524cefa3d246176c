/*
 * Relays AMap's along-route POI search callback to managed .NET code. Loading the class registers
 * n_onRoutePoiSearched with the Mono runtime, and the constructor activates the managed peer.
 * onRoutePoiSearched then passes the RoutePOISearchResult and int code straight through.
 */
package mono.com.amap.api.services.routepoisearch;

public class RoutePOISearch_OnRoutePOISearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.routepoisearch.RoutePOISearch.OnRoutePOISearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The managed names use Routepoisearch, while the JNI signature uses the Java package path
		// com/amap/api/services/routepoisearch.
		__md_methods = 
			"n_onRoutePoiSearched:(Lcom/amap/api/services/routepoisearch/RoutePOISearchResult;I)V:GetOnRoutePoiSearched_Lcom_amap_api_services_routepoisearch_RoutePOISearchResult_IHandler:Com.Amap.Api.Services.Routepoisearch.RoutePOISearch/IOnRoutePOISearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Routepoisearch.RoutePOISearch+IOnRoutePOISearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RoutePOISearch_OnRoutePOISearchListenerImplementor.class, __md_methods);
	}
	public RoutePOISearch_OnRoutePOISearchListenerImplementor ()
	{
		super ();
		// The exact-class check keeps a subclass instance from activating the managed peer through
		// this constructor.
		if (getClass () == RoutePOISearch_OnRoutePOISearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Routepoisearch.RoutePOISearch+IOnRoutePOISearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	public void onRoutePoiSearched (com.amap.api.services.routepoisearch.RoutePOISearchResult p0, int p1)
	{
		n_onRoutePoiSearched (p0, p1);
	}
	private native void n_onRoutePoiSearched (com.amap.api.services.routepoisearch.RoutePOISearchResult p0, int p1);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each add holds a strong Java reference, so the object stays reachable until
		// monodroidClearReferences runs; duplicates are kept.
		refList.add (obj);
	}
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
