/*
 * Passes point-of-interest search results from Java to a managed listener. The static block
 * registers both native callbacks with the Mono runtime, and construction activates the managed
 * peer, so the table is in place before any callback arrives. onPoiItemSearched delivers a single
 * item and onPoiSearched a whole result, each with an int, unchanged to its native method.
 */
package mono.com.amap.api.services.poisearch;

public class PoiSearch_OnPoiSearchListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPoiItemSearched:(Lcom/amap/api/services/core/PoiItem;I)V:GetOnPoiItemSearched_Lcom_amap_api_services_core_PoiItem_IHandler:Com.Amap.Api.Services.Poisearch.PoiSearch/IOnPoiSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onPoiSearched:(Lcom/amap/api/services/poisearch/PoiResult;I)V:GetOnPoiSearched_Lcom_amap_api_services_poisearch_PoiResult_IHandler:Com.Amap.Api.Services.Poisearch.PoiSearch/IOnPoiSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Poisearch.PoiSearch+IOnPoiSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", PoiSearch_OnPoiSearchListenerImplementor.class, __md_methods);
	}


	public PoiSearch_OnPoiSearchListenerImplementor ()
	{
		super ();
		if (getClass () == PoiSearch_OnPoiSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Poisearch.PoiSearch+IOnPoiSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The item type comes from the core package rather than poisearch, and the JNI signature in
	 * the table mirrors that.
	 */
	public void onPoiItemSearched (com.amap.api.services.core.PoiItem p0, int p1)
	{
		n_onPoiItemSearched (p0, p1);
	}

	private native void n_onPoiItemSearched (com.amap.api.services.core.PoiItem p0, int p1);


	public void onPoiSearched (com.amap.api.services.poisearch.PoiResult p0, int p1)
	{
		n_onPoiSearched (p0, p1);
	}

	private native void n_onPoiSearched (com.amap.api.services.poisearch.PoiResult p0, int p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it for reuse instead of dropping it.
		if (refList != null)
			refList.clear ();
	}
}
