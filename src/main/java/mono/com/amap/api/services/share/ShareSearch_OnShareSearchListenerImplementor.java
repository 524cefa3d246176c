/*
 * Sends AMap's six share-URL callbacks to managed .NET code. When the class loads, its native
 * method table is registered with the Mono runtime, and constructing a plain instance activates
 * the managed peer. Each public callback then passes its String and int code unchanged to the
 * native method of the same name prefixed with n_. The reference list lets the managed side pin
 * Java objects through IGCUserPeer.
 */
package mono.com.amap.api.services.share;

public class ShareSearch_OnShareSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.share.ShareSearch.OnShareSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// All six entries share the JNI signature (Ljava/lang/String;I)V, so only the method name
		// and handler getter tell them apart. Adding a callback needs a new entry here, plus a
		// public method and a native declaration below.
		__md_methods = 
			"n_onBusRouteShareUrlSearched:(Ljava/lang/String;I)V:GetOnBusRouteShareUrlSearched_Ljava_lang_String_IHandler:Com.Amap.Api.Services.Share.ShareSearch/IOnShareSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onDrivingRouteShareUrlSearched:(Ljava/lang/String;I)V:GetOnDrivingRouteShareUrlSearched_Ljava_lang_String_IHandler:Com.Amap.Api.Services.Share.ShareSearch/IOnShareSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onLocationShareUrlSearched:(Ljava/lang/String;I)V:GetOnLocationShareUrlSearched_Ljava_lang_String_IHandler:Com.Amap.Api.Services.Share.ShareSearch/IOnShareSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onNaviShareUrlSearched:(Ljava/lang/String;I)V:GetOnNaviShareUrlSearched_Ljava_lang_String_IHandler:Com.Amap.Api.Services.Share.ShareSearch/IOnShareSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onPoiShareUrlSearched:(Ljava/lang/String;I)V:GetOnPoiShareUrlSearched_Ljava_lang_String_IHandler:Com.Amap.Api.Services.Share.ShareSearch/IOnShareSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onWalkRouteShareUrlSearched:(Ljava/lang/String;I)V:GetOnWalkRouteShareUrlSearched_Ljava_lang_String_IHandler:Com.Amap.Api.Services.Share.ShareSearch/IOnShareSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// Registering in the static initializer binds the native methods once, before the
		// constructor or any callback can run.
		mono.android.Runtime.register ("Com.Amap.Api.Services.Share.ShareSearch+IOnShareSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", ShareSearch_OnShareSearchListenerImplementor.class, __md_methods);
	}
	public ShareSearch_OnShareSearchListenerImplementor ()
	{
		super ();
		// A subclass instance skips activation here; only an instance of exactly this class
		// creates its managed peer with the parameterless constructor.
		if (getClass () == ShareSearch_OnShareSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Share.ShareSearch+IOnShareSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	/**
	 * The String and int come from AMap and are forwarded as they are, null included, since this
	 * method adds no checks.
	 */
	public void onBusRouteShareUrlSearched (java.lang.String p0, int p1)
	{
		n_onBusRouteShareUrlSearched (p0, p1);
	}
	private native void n_onBusRouteShareUrlSearched (java.lang.String p0, int p1);
	public void onDrivingRouteShareUrlSearched (java.lang.String p0, int p1)
	{
		n_onDrivingRouteShareUrlSearched (p0, p1);
	}
	private native void n_onDrivingRouteShareUrlSearched (java.lang.String p0, int p1);
	public void onLocationShareUrlSearched (java.lang.String p0, int p1)
	{
		n_onLocationShareUrlSearched (p0, p1);
	}
	private native void n_onLocationShareUrlSearched (java.lang.String p0, int p1);
	public void onNaviShareUrlSearched (java.lang.String p0, int p1)
	{
		n_onNaviShareUrlSearched (p0, p1);
	}
	private native void n_onNaviShareUrlSearched (java.lang.String p0, int p1);
	public void onPoiShareUrlSearched (java.lang.String p0, int p1)
	{
		n_onPoiShareUrlSearched (p0, p1);
	}
	private native void n_onPoiShareUrlSearched (java.lang.String p0, int p1);
	public void onWalkRouteShareUrlSearched (java.lang.String p0, int p1)
	{
		n_onWalkRouteShareUrlSearched (p0, p1);
	}
	private native void n_onWalkRouteShareUrlSearched (java.lang.String p0, int p1);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Because the list is created lazily, monodroidClearReferences has to tolerate a null
		// list, and it does.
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
