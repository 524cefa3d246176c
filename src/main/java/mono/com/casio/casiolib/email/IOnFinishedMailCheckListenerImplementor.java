/*
 * Forwards mail-check completion callbacks from Java to a managed peer in the Mono runtime. The
 * static block registers the native method once per class load, the constructor activates the
 * managed object, and onFinishedMailCheck passes both arguments unchanged to that native method.
 */
package mono.com.casio.casiolib.email;

public class IOnFinishedMailCheckListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.email.IOnFinishedMailCheckListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Fields are separated by colons: method name, JNI signature (NewMailInfo and ResultCode,
		// returning void), handler getter, then invoker type with assembly.
		__md_methods = 
			"n_onFinishedMailCheck:(Lcom/dradania/casiolib/email/NewMailInfo;Lcom/dradania/casiolib/email/ResultCode;)V:GetOnFinishedMailCheck_Lcom_dradania_casiolib_email_NewMailInfo_Lcom_dradania_casiolib_email_ResultCode_Handler:Com.Casio.Casiolib.Email.IOnFinishedMailCheckListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Email.IOnFinishedMailCheckListenerImplementor, BindingLibrary.Droid", IOnFinishedMailCheckListenerImplementor.class, __md_methods);
	}


	public IOnFinishedMailCheckListenerImplementor ()
	{
		super ();
		// Activation runs only for an exact instance of this class, because a subclass activates
		// its own managed type.
		if (getClass () == IOnFinishedMailCheckListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Email.IOnFinishedMailCheckListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinishedMailCheck (com.dradania.casiolib.email.NewMailInfo p0, com.dradania.casiolib.email.ResultCode p1)
	{
		n_onFinishedMailCheck (p0, p1);
	}

	private native void n_onFinishedMailCheck (com.dradania.casiolib.email.NewMailInfo p0, com.dradania.casiolib.email.ResultCode p1);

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
