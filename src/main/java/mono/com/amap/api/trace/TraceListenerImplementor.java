/*
 * Forwards the three trace listener callbacks (finish, request failure and progress) to native
 * methods backed by the managed runtime, passing every argument through unchanged. Registration in
 * the static block runs once, when the class is initialized, before the constructor can activate a
 * managed peer.
 */
package mono.com.amap.api.trace;

public class TraceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.trace.TraceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinished:(ILjava/util/List;II)V:GetOnFinished_ILjava_util_List_IIHandler:Com.Amap.Api.Trace.ITraceListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onRequestFailed:(ILjava/lang/String;)V:GetOnRequestFailed_ILjava_lang_String_Handler:Com.Amap.Api.Trace.ITraceListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onTraceProcessing:(IILjava/util/List;)V:GetOnTraceProcessing_IILjava_util_List_Handler:Com.Amap.Api.Trace.ITraceListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// Binds the managed type name to this Java class and to the method table above, so the
		// native declarations below resolve to their managed handlers.
		mono.android.Runtime.register ("Com.Amap.Api.Trace.ITraceListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", TraceListenerImplementor.class, __md_methods);
	}


	public TraceListenerImplementor ()
	{
		super ();
		if (getClass () == TraceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Trace.ITraceListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinished (int p0, java.util.List p1, int p2, int p3)
	{
		n_onFinished (p0, p1, p2, p3);
	}

	private native void n_onFinished (int p0, java.util.List p1, int p2, int p3);


	public void onRequestFailed (int p0, java.lang.String p1)
	{
		n_onRequestFailed (p0, p1);
	}

	private native void n_onRequestFailed (int p0, java.lang.String p1);


	public void onTraceProcessing (int p0, int p1, java.util.List p2)
	{
		n_onTraceProcessing (p0, p1, p2);
	}

	private native void n_onTraceProcessing (int p0, int p1, java.util.List p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing when no reference was ever added, since only monodroidAddReference creates the
	 * list.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
