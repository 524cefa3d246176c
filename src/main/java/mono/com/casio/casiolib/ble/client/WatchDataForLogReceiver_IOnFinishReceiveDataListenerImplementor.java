/*
 * Relays a finish notification that carries a success flag and a received byte array from a Java
 * listener into managed code. Registration happens when the class loads and activation happens in
 * the constructor. onFinish then passes both arguments to the native n_onFinish.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataForLogReceiver.IOnFinishReceiveDataListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The signature (Z[B)V describes a boolean and a byte array in, and void out.
		__md_methods = 
			"n_onFinish:(Z[B)V:GetOnFinish_ZarrayBHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver/IOnFinishReceiveDataListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishReceiveDataListenerImplementor, BindingLibrary.Droid", WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor.class, __md_methods);
	}
	
	
	public WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor ()
	{
		super ();
		if (getClass () == WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishReceiveDataListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	/**
	 * The array reference is passed on as is, with no null check or copy in this method.
	 */
	public void onFinish (boolean success, byte[] rideLogBytes)
	{
		n_onFinish (success, rideLogBytes);
	}
	
	private native void n_onFinish (boolean success, byte[] rideLogBytes);
	

	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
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
