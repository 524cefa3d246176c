/*
 * Forwards both forms of the AMap screenshot callback to managed code: one with only a Bitmap, one
 * with a Bitmap and an int. Java overloading picks the public method, and each calls the native
 * overload with the same parameters.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapScreenShotListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapScreenShotListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// Both entries share the native name n_onMapScreenShot and differ only by JNI signature,
		// so the handler getters carry distinct names, one with a 2 suffix, to keep them apart.
		__md_methods = 
			"n_onMapScreenShot:(Landroid/graphics/Bitmap;)V:GetOnMapScreenShot2_Landroid_graphics_Bitmap_Handler:Com.Amap.Api.Maps.AMap/IOnMapScreenShotListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMapScreenShot:(Landroid/graphics/Bitmap;I)V:GetOnMapScreenShot_Landroid_graphics_Bitmap_IHandler:Com.Amap.Api.Maps.AMap/IOnMapScreenShotListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapScreenShotListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapScreenShotListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMapScreenShotListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMapScreenShotListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapScreenShotListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onMapScreenShot (android.graphics.Bitmap p0)
	{
		n_onMapScreenShot (p0);
	}
	
	private native void n_onMapScreenShot (android.graphics.Bitmap p0);
	
	public void onMapScreenShot (android.graphics.Bitmap p0, int p1)
	{
		// The int is passed through untouched; its meaning is left to the managed handler.
		n_onMapScreenShot (p0, p1);
	}
	
	private native void n_onMapScreenShot (android.graphics.Bitmap p0, int p1);
	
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
