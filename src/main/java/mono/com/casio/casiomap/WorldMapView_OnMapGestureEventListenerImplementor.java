/*
 * Passes the map view's three gesture callbacks (drag, scale and tap) from Java into managed code.
 * The static block registers one native method per callback with the Mono runtime, and the
 * constructor binds each new instance to its managed peer. Each public method forwards its
 * arguments unchanged to its native counterpart, and refList keeps Java objects alive for as long
 * as the managed peer needs them.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapGestureEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapGestureEventListener
{
	public static final String __md_methods;
	static {
		// Nested types use '$', and parameters are concatenated in order. A GestureEventStatus
		// plus a float gives "(Lcom/dradania/casiomap/WorldMapView$GestureEventStatus;F)V".
		__md_methods = 
			"n_onDragged:(Lcom/dradania/casiomap/WorldMapView$GestureEventStatus;)V:GetOnDragged_Lcom_dradania_casiomap_WorldMapView_GestureEventStatus_Handler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onScaled:(Lcom/dradania/casiomap/WorldMapView$GestureEventStatus;F)V:GetOnScaled_Lcom_dradania_casiomap_WorldMapView_GestureEventStatus_FHandler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onTapped:(Lcom/dradania/casiomap/CityInfo;)V:GetOnTapped_Lcom_dradania_casiomap_CityInfo_Handler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// Registration must happen before any native method is called; running it in the static
		// initializer ties it to class loading.
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapGestureEventListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapGestureEventListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapGestureEventListenerImplementor ()
	{
		super ();
		if (getClass () == WorldMapView_OnMapGestureEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapGestureEventListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onDragged (com.dradania.casiomap.WorldMapView.GestureEventStatus p0)
	{
		n_onDragged (p0);
	}

	private native void n_onDragged (com.dradania.casiomap.WorldMapView.GestureEventStatus p0);


	public void onScaled (com.dradania.casiomap.WorldMapView.GestureEventStatus p0, float p1)
	{
		n_onScaled (p0, p1);
	}

	private native void n_onScaled (com.dradania.casiomap.WorldMapView.GestureEventStatus p0, float p1);


	public void onTapped (com.dradania.casiomap.CityInfo p0)
	{
		// The CityInfo passes through as is, including null, since nothing here checks it.
		n_onTapped (p0);
	}

	private native void n_onTapped (com.dradania.casiomap.CityInfo p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it allocated, so a later add reuses it.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
