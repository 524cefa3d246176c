/*
 * Relays MailServer state changes from Java to a managed peer hosted by the Mono runtime.
 * onStateChanged forwards the State value unchanged to the native method bound when the class
 * loads.
 */
package mono.com.casio.casiolib.email;

public class MailServer_IOnStateChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.email.MailServer.IOnStateChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onStateChanged:(Lcom/dradania/casiolib/email/MailServer$State;)V:GetOnStateChanged_Lcom_dradania_casiolib_email_MailServer_State_Handler:Com.Casio.Casiolib.Email.MailServer/IOnStateChangedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// The static initializer runs before any instance exists, so registration comes first; it
		// binds n_onStateChanged to the handler named in __md_methods.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Email.MailServer+IOnStateChangedListenerImplementor, BindingLibrary.Droid", MailServer_IOnStateChangedListenerImplementor.class, __md_methods);
	}


	public MailServer_IOnStateChangedListenerImplementor ()
	{
		super ();
		if (getClass () == MailServer_IOnStateChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Email.MailServer+IOnStateChangedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onStateChanged (com.dradania.casiolib.email.MailServer.State p0)
	{
		n_onStateChanged (p0);
	}

	private native void n_onStateChanged (com.dradania.casiolib.email.MailServer.State p0);

	/**
	 * Holds strong references for the managed side, so those Java objects stay reachable until
	 * monodroidClearReferences runs.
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
