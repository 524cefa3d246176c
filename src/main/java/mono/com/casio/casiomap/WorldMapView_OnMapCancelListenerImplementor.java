/*
 * Lets the map view's cancel event reach managed code. The static block registers n_onMapCancel
 * with the Mono runtime, the constructor binds each instance to its managed peer, and onMapCancel
 * forwards the call unchanged.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapCancelListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapCancelListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMapCancel:()V:GetOnMapCancelHandler:Com.Casio.Casiomap.WorldMapView/IOnMapCancelListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapCancelListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapCancelListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapCancelListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here; a subclass skips
		// this step and leaves activation to its own constructor.
		if (getClass () == WorldMapView_OnMapCancelListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapCancelListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapCancel ()
	{
		n_onMapCancel ();
	}

	private native void n_onMapCancel ();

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
