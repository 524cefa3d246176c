/*
 * Hands the map's screenshot callback, which delivers a Drawable, from Java to a managed handler
 * through the Mono runtime. The static block registers the native method before any instance
 * exists, and the constructor creates the managed peer. onMapPrint passes the Drawable unchanged
 * to the native method.
 */
package mono.com.amap.api.maps;

public class AMap_onMapPrintScreenListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.onMapPrintScreenListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMapPrint:(Landroid/graphics/drawable/Drawable;)V:GetOnMapPrint_Landroid_graphics_drawable_Drawable_Handler:Com.Amap.Api.Maps.AMap/IOnMapPrintScreenListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapPrintScreenListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_onMapPrintScreenListenerImplementor.class, __md_methods);
	}


	public AMap_onMapPrintScreenListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class triggers activation here; subclasses skip it.
		if (getClass () == AMap_onMapPrintScreenListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapPrintScreenListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onMapPrint (android.graphics.drawable.Drawable drawable)
	{
		n_onMapPrint (drawable);
	}

	private native void n_onMapPrint (android.graphics.drawable.Drawable drawable);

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
