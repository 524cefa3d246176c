/*
 * Relays one integer-valued write callback from a Java listener to a managed handler on the Mono
 * runtime. It goes through a native method that is registered when the class loads.
 */
package mono.com.casio.casiolib.ble.client;

public class DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener
{
	public static final String __md_methods;
	static {
		// The signature (I)V declares one int argument and a void return. It must match the
		// declaration of n_onWriteDstWatchStateValues below for the runtime to bind it.
		__md_methods = 
			"n_onWriteDstWatchStateValues:(I)V:GetOnWriteDstWatchStateValues_IHandler:Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator/IOnWriteDstWatchStateValuesListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnWriteDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor.class, __md_methods);
	}
	
	public DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor ()
	{
		super ();
		if (getClass () == DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnWriteDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteDstWatchStateValues (int p0)
	{
		// The int is forwarded as is; no range is checked on the Java side.
		n_onWriteDstWatchStateValues (p0);
	}

	private native void n_onWriteDstWatchStateValues (int p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears the held references but keeps the list object, so a later add reuses it. Calling this
	 * before any add does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
