/*
 * Bridges the AMap cache-removal callback to managed code; registration happens once when the
 * class loads, and each constructed instance is tied to its managed peer, after which
 * onRemoveCacheFinish forwards the boolean result.
 */
package mono.com.amap.api.maps;

public class AMap_OnCacheRemoveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnCacheRemoveListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// Each newline-terminated entry names the native method, its JNI signature (here one
		// boolean argument and a void result), the managed handler getter and the invoker type
		// that supplies it.
		__md_methods = 
			"n_onRemoveCacheFinish:(Z)V:GetOnRemoveCacheFinish_ZHandler:Com.Amap.Api.Maps.AMap/IOnCacheRemoveListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnCacheRemoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnCacheRemoveListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnCacheRemoveListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnCacheRemoveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnCacheRemoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onRemoveCacheFinish (boolean p0)
	{
		n_onRemoveCacheFinish (p0);
	}
	
	private native void n_onRemoveCacheFinish (boolean p0);
	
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
