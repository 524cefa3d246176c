/*
 * Forwards a Java listener callback for a device-name read into the managed runtime. The static
 * block registers the native method table for this class, and the constructor creates the managed
 * peer. onReadDeviceName then passes its int and String to the native n_onReadDeviceName
 * unchanged.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteGAPService_IRemoteGATServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteGAPService.IRemoteGATServiceListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method name, its JNI signature (here an int
		// and a String, returning void) and the managed handler that binds it; the trailing empty
		// string ends the list.
		__md_methods = 
			"n_onReadDeviceName:(ILjava/lang/String;)V:GetOnReadDeviceName_ILjava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.RemoteGAPService/IRemoteGATServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteGAPService+IRemoteGATServiceListenerImplementor, BindingLibrary.Droid", RemoteGAPService_IRemoteGATServiceListenerImplementor.class, __md_methods);
	}
	
	
	public RemoteGAPService_IRemoteGATServiceListenerImplementor ()
	{
		super ();
		// The managed peer is activated here only for an exact instance of this class; a subclass
		// instance skips this branch.
		if (getClass () == RemoteGAPService_IRemoteGATServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteGAPService+IRemoteGATServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onReadDeviceName (int deviceNameServiceNum, java.lang.String deviceName)
	{
		n_onReadDeviceName (deviceNameServiceNum, deviceName);
	}
	
	private native void n_onReadDeviceName (int deviceNameServiceNum, java.lang.String deviceName);
	

	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first add, and duplicate objects are kept.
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
