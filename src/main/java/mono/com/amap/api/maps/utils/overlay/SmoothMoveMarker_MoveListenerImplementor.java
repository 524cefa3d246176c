/*
 * Relays the smooth-moving marker's move callback from Java to a managed peer. Loading the class
 * registers its native method table with the Mono runtime, and each instance is bound to its
 * managed counterpart on construction. move then passes its double straight to n_move.
 */
package mono.com.amap.api.maps.utils.overlay;

public class SmoothMoveMarker_MoveListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.utils.overlay.SmoothMoveMarker.MoveListener
{
	public static final String __md_methods;
	static {
		// One newline-terminated entry gives the native method, its JNI signature, the handler
		// getter and the invoker type.
		__md_methods = 
			"n_move:(D)V:GetMove_DHandler:Com.Amap.Api.Maps.Utils.Overlay.SmoothMoveMarker/IMoveListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.Utils.Overlay.SmoothMoveMarker+IMoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", SmoothMoveMarker_MoveListenerImplementor.class, __md_methods);
	}


	public SmoothMoveMarker_MoveListenerImplementor ()
	{
		super ();
		if (getClass () == SmoothMoveMarker_MoveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.Utils.Overlay.SmoothMoveMarker+IMoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void move (double p0)
	{
		n_move (p0);
	}

	private native void n_move (double p0);

	/**
	 * Holds objects added by monodroidAddReference so they stay reachable from this instance until
	 * monodroidClearReferences empties the list.
	 */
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
