/*
 * Forwards three keyboard callbacks (close, open and text change) from Java to a managed .NET peer
 * through matching native methods. The static block registers these methods with the Mono runtime
 * once, when the class initializes and before any instance exists. The constructor activates the
 * peer for an instance of exactly this class.
 */
package mono.com.casio.casiokeyboard_droid;

public class CustomKeyboardController_OnTextChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiokeyboard_droid.CustomKeyboardController.OnTextChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per native method, each ending in a newline, so the three entries map
		// the three listener callbacks.
		__md_methods = 
			"n_onKeyboardClose:()V:GetOnKeyboardCloseHandler:Com.Casio.Casiokeyboard_droid.CustomKeyboardController/IOnTextChangedListenerInvoker, CasioKeyboard_BindingLib.Droid\n" +
			"n_onKeyboardOpen:()V:GetOnKeyboardOpenHandler:Com.Casio.Casiokeyboard_droid.CustomKeyboardController/IOnTextChangedListenerInvoker, CasioKeyboard_BindingLib.Droid\n" +
			"n_onTextChanged:(ZLjava/lang/String;)V:GetOnTextChanged_ZLjava_lang_String_Handler:Com.Casio.Casiokeyboard_droid.CustomKeyboardController/IOnTextChangedListenerInvoker, CasioKeyboard_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiokeyboard_droid.CustomKeyboardController+IOnTextChangedListenerImplementor, CasioKeyboard_BindingLib.Droid", CustomKeyboardController_OnTextChangedListenerImplementor.class, __md_methods);
	}
	
	
	public CustomKeyboardController_OnTextChangedListenerImplementor ()
	{
		super ();
		if (getClass () == CustomKeyboardController_OnTextChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiokeyboard_droid.CustomKeyboardController+IOnTextChangedListenerImplementor, CasioKeyboard_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onKeyboardClose ()
	{
		n_onKeyboardClose ();
	}

	private native void n_onKeyboardClose ();


	public void onKeyboardOpen ()
	{
		n_onKeyboardOpen ();
	}

	private native void n_onKeyboardOpen ();


	public void onTextChanged (boolean p0, java.lang.String p1)
	{
		// Both arguments go to the managed handler unchanged, in the same order.
		n_onTextChanged (p0, p1);
	}

	private native void n_onTextChanged (boolean p0, java.lang.String p1);


	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first added reference, so a peer that never gets one
		// holds no list.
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
