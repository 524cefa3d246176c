/*
 * Delivers a finish notification carrying a single success flag from a Java listener into managed
 * code. The static block registers the method table, the constructor activates the managed peer
 * for exact instances, and onFinish forwards the boolean to n_onFinish.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchDataForLogReceiver_IOnFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataForLogReceiver.IOnFinishListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Runs once, during static initialization, before any instance can forward a call.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", WatchDataForLogReceiver_IOnFinishListenerImplementor.class, __md_methods);
	}
	
	
	public WatchDataForLogReceiver_IOnFinishListenerImplementor ()
	{
		super ();
		// Subclass instances do not take this branch.
		if (getClass () == WatchDataForLogReceiver_IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onFinish (boolean success)
	{
		n_onFinish (success);
	}
	
	private native void n_onFinish (boolean success);
	

	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each call appends, so adding the same object twice stores it twice.
		refList.add (obj);
	}
	
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
	
	private java.util.ArrayList refList;
}
