/*
 * Forwards the S3 transfer listener's error, progress and state callbacks to native methods backed
 * by the managed runtime, each with its arguments unchanged. The static block registers the class
 * with its three-entry method table when the class initializes, and only after that can the
 * constructor activate the managed peer. A lazily created list keeps Java references reachable for
 * that peer.
 */
package mono.com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// In each entry the text between parentheses is the JNI parameter list; for example, (IJJ)
		// means one int and two longs, which matches onProgressChanged below.
		__md_methods = 
			"n_onError:(ILjava/lang/Exception;)V:GetOnError_ILjava_lang_Exception_Handler:Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerInvoker, BindingLibrary.Droid\n" +
			"n_onProgressChanged:(IJJ)V:GetOnProgressChanged_IJJHandler:Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerInvoker, BindingLibrary.Droid\n" +
			"n_onStateChanged:(ILcom/amazonaws/mobileconnectors/s3/transferutility/TransferState;)V:GetOnStateChanged_ILcom_amazonaws_mobileconnectors_s3_transferutility_TransferState_Handler:Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerImplementor, BindingLibrary.Droid", TransferListenerImplementor.class, __md_methods);
	}


	public TransferListenerImplementor ()
	{
		super ();
		if (getClass () == TransferListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onError (int p0, java.lang.Exception p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (int p0, java.lang.Exception p1);


	public void onProgressChanged (int p0, long p1, long p2)
	{
		// Both long arguments cross to the managed side unchanged, at full 64-bit width.
		n_onProgressChanged (p0, p1, p2);
	}

	private native void n_onProgressChanged (int p0, long p1, long p2);


	public void onStateChanged (int p0, com.amazonaws.mobileconnectors.s3.transferutility.TransferState p1)
	{
		n_onStateChanged (p0, p1);
	}

	private native void n_onStateChanged (int p0, com.amazonaws.mobileconnectors.s3.transferutility.TransferState p1);

	private java.util.ArrayList refList;
	/**
	 * References accumulate, duplicates included, until monodroidClearReferences is called.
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
