/*
 * Carries the map view's finish event into managed code: onMapFinish forwards straight to the
 * native n_onMapFinish, which the static block registers with the Mono runtime.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapFinishListener
{
	public static final String __md_methods;
	static {
		// There is one descriptor line per native method, in the form name:JNI signature:handler
		// getter:invoker type, and each line ends in a newline.
		__md_methods = 
			"n_onMapFinish:()V:GetOnMapFinishHandler:Com.Casio.Casiomap.WorldMapView/IOnMapFinishListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapFinishListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapFinishListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapFinishListenerImplementor ()
	{
		super ();
		if (getClass () == WorldMapView_OnMapFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapFinishListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapFinish ()
	{
		n_onMapFinish ();
	}

	private native void n_onMapFinish ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// The list is created on first use, so an instance that never receives a reference
		// allocates nothing.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
