/*
 * Passes a transmit-power reading from a Java listener callback into the managed runtime.
 * Registration runs in the static initializer, and the constructor activates the managed object.
 * onReadTxPowerLevel then forwards the int reading to the native n_onReadTxPowerLevel without
 * checking or changing it.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteTxPowerService.IRemoteTxPowerServiceListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReadTxPowerLevel:(I)V:GetOnReadTxPowerLevel_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteTxPowerService/IRemoteTxPowerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// The registration ties this Java class to its managed type name and to the method table,
		// so that the native methods listed there can be resolved.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteTxPowerService+IRemoteTxPowerServiceListenerImplementor, BindingLibrary.Droid", RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor.class, __md_methods);
	}
	
	
	public RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteTxPowerService+IRemoteTxPowerServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onReadTxPowerLevel (int txPowerLevel)
	{
		n_onReadTxPowerLevel (txPowerLevel);
	}
	
	/**
	 * Declared private, so callers reach it only through onReadTxPowerLevel.
	 */
	private native void n_onReadTxPowerLevel (int txPowerLevel);
	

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
