/*
 * Carries the stopwatch graph view's two callbacks, scroll and graph update, into managed code.
 * The static block registers both native methods with the Mono runtime, the constructor binds each
 * instance to its managed peer, and each public method forwards its arguments unchanged. Objects
 * that this peer must keep alive are held in refList until cleared.
 */
package mono.com.casio.casiostopwatchgraph;

public class CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiostopwatchgraph.CasioStopwatchGraphView.ICasioStopwatchGraphViewListener
{
	public static final String __md_methods;
	static {
		// (FZZ)V reads as a float followed by two booleans with nothing returned, which matches
		// onScroll's parameter order.
		__md_methods = 
			"n_onScroll:(FZZ)V:GetOnScroll_FZZHandler:Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView/ICasioStopwatchGraphViewListenerInvoker, CASIO_STOPWATCH_GRAPH_Binding.Droid\n" +
			"n_onUpdateGraph:()V:GetOnUpdateGraphHandler:Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView/ICasioStopwatchGraphViewListenerInvoker, CASIO_STOPWATCH_GRAPH_Binding.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView+ICasioStopwatchGraphViewListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor.class, __md_methods);
	}


	public CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor ()
	{
		super ();
		if (getClass () == CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView+ICasioStopwatchGraphViewListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onScroll (float p0, boolean p1, boolean p2)
	{
		// The argument order must match the registered signature; swapping the two booleans here
		// would pass them to the wrong managed parameters.
		n_onScroll (p0, p1, p2);
	}

	private native void n_onScroll (float p0, boolean p1, boolean p2);


	public void onUpdateGraph ()
	{
		n_onUpdateGraph ();
	}

	private native void n_onUpdateGraph ();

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
