/*
 * Forwards the stopwatch list's scrolled callback, which carries a single boolean, into managed
 * code. The static block registers n_onListScrolled with the Mono runtime when the class loads.
 * The constructor links each instance to its managed peer, and onListScrolled passes its flag
 * straight through.
 */
package mono.com.casio.casiostopwatchgraph;

public class CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiostopwatchgraph.CasioStopwatchGraphListLayout.IOnStopwatchListScrolledListener
{
	public static final String __md_methods;
	static {
		// The signature (Z)V means one boolean argument and no return value, and the handler
		// getter name repeats the Z so that it matches this signature.
		__md_methods = 
			"n_onListScrolled:(Z)V:GetOnListScrolled_ZHandler:Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphListLayout/IOnStopwatchListScrolledListenerInvoker, CASIO_STOPWATCH_GRAPH_Binding.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphListLayout+IOnStopwatchListScrolledListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor.class, __md_methods);
	}


	public CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor ()
	{
		super ();
		if (getClass () == CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphListLayout+IOnStopwatchListScrolledListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onListScrolled (boolean p0)
	{
		// Any behaviour, including any difference between true and false, lives in the managed
		// handler.
		n_onListScrolled (p0);
	}

	private native void n_onListScrolled (boolean p0);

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
