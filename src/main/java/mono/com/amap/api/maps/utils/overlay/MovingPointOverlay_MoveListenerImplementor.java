/*
 * Relays the overlay's move callback from Java to a managed peer. The static block registers the
 * class and its native method table with the Mono runtime. The constructor binds each new instance
 * to its managed counterpart, and move forwards its double unchanged to the native n_move.
 */
package mono.com.amap.api.maps.utils.overlay;

public class MovingPointOverlay_MoveListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.utils.overlay.MovingPointOverlay.MoveListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_move:(D)V:GetMove_DHandler:Com.Amap.Api.Maps.Utils.Overlay.MovingPointOverlay/IMoveListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.Utils.Overlay.MovingPointOverlay+IMoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", MovingPointOverlay_MoveListenerImplementor.class, __md_methods);
	}


	public MovingPointOverlay_MoveListenerImplementor ()
	{
		super ();
		// Only an exact instance activates here; a subclass skips this call.
		if (getClass () == MovingPointOverlay_MoveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.Utils.Overlay.MovingPointOverlay+IMoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void move (double p0)
	{
		n_move (p0);
	}

	private native void n_move (double p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so clearing before any add does nothing.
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
