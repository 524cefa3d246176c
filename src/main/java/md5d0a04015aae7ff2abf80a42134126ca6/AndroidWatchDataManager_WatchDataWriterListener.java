/*
 * Forwards the data writer's completion callback, which carries no arguments, to managed code
 * under Mono. The static block registers the class and its native onFinish, the constructor links
 * each instance to its managed object, and refList keeps any Java objects the runtime pins here.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class AndroidWatchDataManager_WatchDataWriterListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataWriter.IWriteCallback
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		// The ()V signature must match the argument-less onFinish below, so a change to either has
		// to be mirrored in the other.
		__md_methods = 
			"n_onFinish:()V:GetOnFinishHandler:Com.Casio.Casiolib.Ble.Client.WatchDataWriter/IWriteCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidWatchDataManager+WatchDataWriterListener, CASIO_Lib.Droid", AndroidWatchDataManager_WatchDataWriterListener.class, __md_methods);
	}


	public AndroidWatchDataManager_WatchDataWriterListener ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == AndroidWatchDataManager_WatchDataWriterListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidWatchDataManager+WatchDataWriterListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish ()
	{
		n_onFinish ();
	}

	private native void n_onFinish ();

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
