/*
 * Relays a boolean find-me state change from Java to a managed .NET peer via a native method
 * registered in the static block.
 */
package mono.com.casio.casiolib.application;

public class FindMeHandler_IFindMeStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.application.FindMeHandler.IFindMeStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The single entry maps onChangedFindMeState to its managed handler; its signature (Z)V
		// means one boolean argument and no return value.
		__md_methods = 
			"n_onChangedFindMeState:(Z)V:GetOnChangedFindMeState_ZHandler:Com.Casio.Casiolib.Application.FindMeHandler/IFindMeStateListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Application.FindMeHandler+IFindMeStateListenerImplementor, BindingLibrary.Droid", FindMeHandler_IFindMeStateListenerImplementor.class, __md_methods);
	}
	
	
	public FindMeHandler_IFindMeStateListenerImplementor ()
	{
		super ();
		if (getClass () == FindMeHandler_IFindMeStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Application.FindMeHandler+IFindMeStateListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onChangedFindMeState (boolean p0)
	{
		n_onChangedFindMeState (p0);
	}

	private native void n_onChangedFindMeState (boolean p0);


	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// References accumulate, duplicates included, until monodroidClearReferences empties the
		// list.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}

	/**
	 * Only the two reference methods touch this list.
	 */
	private java.util.ArrayList refList;
}
