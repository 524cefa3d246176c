/*
 * Passes the AWS progress listener's one callback to a native method implemented in the managed
 * runtime. Registration happens in the static block, peer activation in the constructor, and a
 * reference list is kept for the runtime.
 */
package mono.com.amazonaws.event;

public class ProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amazonaws.event.ProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_progressChanged:(Lcom/amazonaws/event/ProgressEvent;)V:GetProgressChanged_Lcom_amazonaws_event_ProgressEvent_Handler:Com.Amazonaws.Event.IProgressListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amazonaws.Event.IProgressListenerImplementor, BindingLibrary.Droid", ProgressListenerImplementor.class, __md_methods);
	}


	public ProgressListenerImplementor ()
	{
		super ();
		if (getClass () == ProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amazonaws.Event.IProgressListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void progressChanged (com.amazonaws.event.ProgressEvent p0)
	{
		// The event reaches the managed handler as is; this method adds no filtering or checks.
		n_progressChanged (p0);
	}

	private native void n_progressChanged (com.amazonaws.event.ProgressEvent p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use, so an instance that never receives a reference allocates
	 * none.
	 */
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
