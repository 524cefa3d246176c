/*
 * Carries the log receiver's finish notification from Java into a managed handler. After the
 * static block has registered the class with the Mono runtime, each instance is bound to its
 * managed peer at construction, and onFinish forwards the boolean result without inspecting it.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class AndroidWatchDataManager_LogReceiverFinishListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataForLogReceiver.IOnFinishListener
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidWatchDataManager+LogReceiverFinishListener, CASIO_Lib.Droid", AndroidWatchDataManager_LogReceiverFinishListener.class, __md_methods);
	}


	public AndroidWatchDataManager_LogReceiverFinishListener ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == AndroidWatchDataManager_LogReceiverFinishListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidWatchDataManager+LogReceiverFinishListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish (boolean p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// ArrayList accepts duplicates, so adding the same object twice stores it twice until
		// monodroidClearReferences empties the list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// If no list has been created yet there is nothing to drop, and the call does nothing.
		if (refList != null)
			refList.clear ();
	}
}
