/*
 * Forwards AMap's cross-image completion callback, a Bitmap plus an int, unchanged to a native
 * method. The Mono runtime binds that method to managed code when the class first loads. The
 * constructor creates the managed partner only for direct instances, and refList keeps referenced
 * objects reachable.
 */
package mono.com.amap.api.maps.model;

public class CrossOverlay_GenerateCrossImageListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.model.CrossOverlay.GenerateCrossImageListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// A single entry: the native name, the JNI signature (Landroid/graphics/Bitmap;I)V for a
		// Bitmap and an int with a void return, the handler getter, and the managed invoker type.
		__md_methods = 
			"n_onGenerateComplete:(Landroid/graphics/Bitmap;I)V:GetOnGenerateComplete_Landroid_graphics_Bitmap_IHandler:Com.Amap.Api.Maps.Model.CrossOverlay/IGenerateCrossImageListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.Model.CrossOverlay+IGenerateCrossImageListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", CrossOverlay_GenerateCrossImageListenerImplementor.class, __md_methods);
	}


	public CrossOverlay_GenerateCrossImageListenerImplementor ()
	{
		super ();
		if (getClass () == CrossOverlay_GenerateCrossImageListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.Model.CrossOverlay+IGenerateCrossImageListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onGenerateComplete (android.graphics.Bitmap p0, int p1)
	{
		n_onGenerateComplete (p0, p1);
	}

	private native void n_onGenerateComplete (android.graphics.Bitmap p0, int p1);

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
