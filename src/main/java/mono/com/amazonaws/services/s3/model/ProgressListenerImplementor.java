/*
 * Relays the S3 model progress listener's one callback to a native method implemented in the
 * managed runtime. Apart from the event type and the registered names, it follows the same
 * registration, activation and reference-list pattern as the other listener classes.
 */
package mono.com.amazonaws.services.s3.model;

public class ProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amazonaws.services.s3.model.ProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_progressChanged:(Lcom/amazonaws/services/s3/model/ProgressEvent;)V:GetProgressChanged_Lcom_amazonaws_services_s3_model_ProgressEvent_Handler:Com.Amazonaws.Services.S3.Model.IProgressListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amazonaws.Services.S3.Model.IProgressListenerImplementor, BindingLibrary.Droid", ProgressListenerImplementor.class, __md_methods);
	}


	public ProgressListenerImplementor ()
	{
		super ();
		// A subclass instance skips this activation, since the test compares the exact runtime
		// class.
		if (getClass () == ProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amazonaws.Services.S3.Model.IProgressListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void progressChanged (com.amazonaws.services.s3.model.ProgressEvent p0)
	{
		n_progressChanged (p0);
	}

	private native void n_progressChanged (com.amazonaws.services.s3.model.ProgressEvent p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing drops the held references but keeps the list for later additions.
		if (refList != null)
			refList.clear ();
	}
}
