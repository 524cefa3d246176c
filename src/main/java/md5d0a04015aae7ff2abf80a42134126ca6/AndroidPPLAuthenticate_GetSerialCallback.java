/*
 * Bridges the serial getter callback to managed code. Once the static block has registered the
 * class and its native onFinish with the Mono runtime, each new instance is tied to its managed
 * peer, and every onFinish call hands the response object across untouched. refList keeps Java
 * objects reachable on behalf of the runtime.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class AndroidPPLAuthenticate_GetSerialCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.util.WatchSerialGetter.OnGetSerialCallback
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onFinish:(Lcom/dradania/casiolib/util/WatchSerialGetter$GetSerialResponse;)V:GetOnFinish_Lcom_dradania_casiolib_util_WatchSerialGetter_GetSerialResponse_Handler:Com.Casio.Casiolib.Util.WatchSerialGetter/IOnGetSerialCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidPPLAuthenticate+GetSerialCallback, CASIO_Lib.Droid", AndroidPPLAuthenticate_GetSerialCallback.class, __md_methods);
	}


	public AndroidPPLAuthenticate_GetSerialCallback ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == AndroidPPLAuthenticate_GetSerialCallback.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidPPLAuthenticate+GetSerialCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * No thread switch, copying or synchronization happens before the native call, so the managed
	 * handler runs on the caller's thread.
	 */
	public void onFinish (com.dradania.casiolib.util.WatchSerialGetter.GetSerialResponse p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (com.dradania.casiolib.util.WatchSerialGetter.GetSerialResponse p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Because the list is created lazily, a peer that never receives a reference allocates no
		// list.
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
