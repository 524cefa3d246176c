/*
 * Forwards a completion flag for a RAM data write from a Java listener into the managed runtime.
 * The static initializer registers the native method, the constructor activates the managed peer,
 * and onFinish hands the boolean to n_onFinish.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchRamDataWriter_IOnFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchRamDataWriter.IOnFinishListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// This entry names a managed handler that is declared on the writer's listener type.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchRamDataWriter/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchRamDataWriter+IOnFinishListenerImplementor, BindingLibrary.Droid", WatchRamDataWriter_IOnFinishListenerImplementor.class, __md_methods);
	}
	
	
	public WatchRamDataWriter_IOnFinishListenerImplementor ()
	{
		super ();
		// Activation receives no constructor arguments.
		if (getClass () == WatchRamDataWriter_IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchRamDataWriter+IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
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
		refList.add (obj);
	}
	
	@Override
	public void monodroidClearReferences ()
	{
		// A null list means no reference was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
	
	private java.util.ArrayList refList;
}
