/*
 * Sends a one-boolean write callback from a Java listener to a managed implementation on the Mono
 * runtime. It goes through a native method that the static block registers at class load.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.IWriteConvoyDataListener
{
	public static final String __md_methods;
	static {
		// (Z)V is the JNI form of a single boolean argument with a void return.
		__md_methods = 
			"n_onWriteConvoyData:(Z)V:GetOnWriteConvoyData_ZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioWatchFeaturesService/IWriteConvoyDataListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioWatchFeaturesService+IWriteConvoyDataListenerImplementor, BindingLibrary.Droid", RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor ()
	{
		// super() is Object's constructor here, since the class extends nothing. Activation
		// follows only for an exact instance of this class.
		super ();
		if (getClass () == RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioWatchFeaturesService+IWriteConvoyDataListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteConvoyData (boolean p0)
	{
		n_onWriteConvoyData (p0);
	}

	private native void n_onWriteConvoyData (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops all held references at once; calling it when no list exists yet does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
