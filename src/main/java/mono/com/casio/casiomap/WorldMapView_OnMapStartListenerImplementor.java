/*
 * Relays the map view's start event to managed code. onMapStart calls the native n_onMapStart,
 * which the static block binds to a managed handler when the class loads, and each constructed
 * instance is tied to its managed peer.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapStartListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapStartListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMapStart:()V:GetOnMapStartHandler:Com.Casio.Casiomap.WorldMapView/IOnMapStartListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapStartListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapStartListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapStartListenerImplementor ()
	{
		super ();
		if (getClass () == WorldMapView_OnMapStartListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapStartListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapStart ()
	{
		n_onMapStart ();
	}

	private native void n_onMapStart ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Held references stay strongly reachable from Java until monodroidClearReferences runs,
		// so they are not collected while only the managed peer refers to them.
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
