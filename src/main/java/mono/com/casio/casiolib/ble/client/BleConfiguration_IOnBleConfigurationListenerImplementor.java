/*
 * Forwards the single completion callback of a configuration listener from Java to a managed peer
 * on the Mono runtime. All four arguments pass through a native method without being checked or
 * changed.
 */
package mono.com.casio.casiolib.ble.client;

public class BleConfiguration_IOnBleConfigurationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.BleConfiguration.IOnBleConfigurationListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinish:(ZLcom/dradania/casiolib/ble/client/BleConfiguration$FailureCause;ILjava/lang/String;)V:GetOnFinish_ZLcom_dradania_casiolib_ble_client_BleConfiguration_FailureCause_ILjava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.BleConfiguration/IOnBleConfigurationListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.BleConfiguration+IOnBleConfigurationListenerImplementor, BindingLibrary.Droid", BleConfiguration_IOnBleConfigurationListenerImplementor.class, __md_methods);
	}
	
	public BleConfiguration_IOnBleConfigurationListenerImplementor ()
	{
		super ();
		// Activation runs only when the object is exactly this class. For a subclass the check is
		// false, and this constructor creates no managed object.
		if (getClass () == BleConfiguration_IOnBleConfigurationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.BleConfiguration+IOnBleConfigurationListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onFinish (boolean p0, com.dradania.casiolib.ble.client.BleConfiguration.FailureCause p1, int p2, java.lang.String p3)
	{
		n_onFinish (p0, p1, p2, p3);
	}

	private native void n_onFinish (boolean p0, com.dradania.casiolib.ble.client.BleConfiguration.FailureCause p1, int p2, java.lang.String p3);

	private java.util.ArrayList refList;
	/**
	 * Holds references for the runtime's garbage-collection bridge. The list is created lazily on
	 * the first add, so an instance that is never given a reference never allocates it.
	 */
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
