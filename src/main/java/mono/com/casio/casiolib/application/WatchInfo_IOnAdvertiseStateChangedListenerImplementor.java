/*
 * Relays advertise-state changes from Java to a managed .NET peer: the static block registers the
 * callback's native method with the Mono runtime, the constructor activates the peer, and
 * onChangedAdvertiseState hands its WatchInfo argument to that native method.
 */
package mono.com.casio.casiolib.application;

public class WatchInfo_IOnAdvertiseStateChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.application.WatchInfo.IOnAdvertiseStateChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature takes one WatchInfo object and returns void, matching the Java method
		// below.
		__md_methods = 
			"n_onChangedAdvertiseState:(Lcom/dradania/casiolib/application/WatchInfo;)V:GetOnChangedAdvertiseState_Lcom_dradania_casiolib_application_WatchInfo_Handler:Com.Casio.Casiolib.Application.WatchInfo/IOnAdvertiseStateChangedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Application.WatchInfo+IOnAdvertiseStateChangedListenerImplementor, BindingLibrary.Droid", WatchInfo_IOnAdvertiseStateChangedListenerImplementor.class, __md_methods);
	}
	
	
	public WatchInfo_IOnAdvertiseStateChangedListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array select the managed type's
		// parameterless constructor.
		if (getClass () == WatchInfo_IOnAdvertiseStateChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Application.WatchInfo+IOnAdvertiseStateChangedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0)
	{
		n_onChangedAdvertiseState (p0);
	}

	private native void n_onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0);


	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first use, so the list exists only after a reference has been added.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}

	private java.util.ArrayList refList;
}
