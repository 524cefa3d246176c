/*
 * Passes raw touch events on the AMap map to managed code; onTouch forwards each MotionEvent
 * through one registered native method.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapTouchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapTouchListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onTouch:(Landroid/view/MotionEvent;)V:GetOnTouch_Landroid_view_MotionEvent_Handler:Com.Amap.Api.Maps.AMap/IOnMapTouchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapTouchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapTouchListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMapTouchListenerImplementor ()
	{
		super ();
		// For a subclass instance this check is false and no activation happens here.
		if (getClass () == AMap_OnMapTouchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapTouchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onTouch (android.view.MotionEvent p0)
	{
		// The callback returns void, so this listener cannot mark the event as handled.
		n_onTouch (p0);
	}
	
	private native void n_onTouch (android.view.MotionEvent p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Repeated adds of the same object store it again; monodroidClearReferences removes every
		// copy.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
