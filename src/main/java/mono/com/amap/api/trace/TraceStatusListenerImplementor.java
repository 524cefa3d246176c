/*
 * Relays the single trace status callback, which carries two lists and a string, to a native
 * method served by the managed runtime once the static block has registered the class and its
 * one-entry method table.
 */
package mono.com.amap.api.trace;

public class TraceStatusListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.trace.TraceStatusListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onTraceStatus:(Ljava/util/List;Ljava/util/List;Ljava/lang/String;)V:GetOnTraceStatus_Ljava_util_List_Ljava_util_List_Ljava_lang_String_Handler:Com.Amap.Api.Trace.ITraceStatusListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Trace.ITraceStatusListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", TraceStatusListenerImplementor.class, __md_methods);
	}


	public TraceStatusListenerImplementor ()
	{
		super ();
		// The exact-class test keeps subclass instances from activating the managed peer under
		// this type name.
		if (getClass () == TraceStatusListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Trace.ITraceStatusListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onTraceStatus (java.util.List p0, java.util.List p1, java.lang.String p2)
	{
		n_onTraceStatus (p0, p1, p2);
	}

	/**
	 * There is no Java body; the runtime supplies it through the registration made in the static
	 * block.
	 */
	private native void n_onTraceStatus (java.util.List p0, java.util.List p1, java.lang.String p2);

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
