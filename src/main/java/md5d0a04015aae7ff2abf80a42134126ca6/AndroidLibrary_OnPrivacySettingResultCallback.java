/*
 * Implements IOnResultCallback by passing the boolean given to onResult unchanged to the native
 * n_onResult. The static initializer registers that method with mono.android.Runtime at class
 * load, and refList holds objects the managed side asks to keep reachable.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;


public class AndroidLibrary_OnPrivacySettingResultCallback
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.util.IOnResultCallback
{
public AndroidLibrary_OnPrivacySettingResultCallback ()
{
	super ();
	if (getClass () == AndroidLibrary_OnPrivacySettingResultCallback.class)
		mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLibrary+OnPrivacySettingResultCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
}

public void onResult (boolean p0)
{
	n_onResult (p0);
}

private native void n_onResult (boolean p0);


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

	private java.util.ArrayList refList;
	public static final String __md_methods;
	static {
		// The entry adds a fourth field naming the interface's invoker type and its assembly.
		__md_methods = 
			"n_onResult:(Z)V:GetOnResult_ZHandler:Com.Casio.Casiolib.Util.IOnResultCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLibrary+OnPrivacySettingResultCallback, CASIO_Lib.Droid", AndroidLibrary_OnPrivacySettingResultCallback.class, __md_methods);
	}
}
