/*
 * Lets managed .NET code receive the three IOnConnectionStateChangeListener callbacks. Each public
 * method passes its argument unchanged to a private native method. The Mono for Android runtime
 * binds that native method to a managed handler through the table registered when the class loads.
 * The constructor creates the matching managed peer, and refList keeps objects alive on that
 * peer's behalf.
 */
package mono.com.casio.casiolib.ble.common;

import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;

public class IOnConnectionStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IOnConnectionStateChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line holds the native name, JNI signature, handler getter and invoker type, split
		// by colons; (I)V, for example, means one int argument and a void result.
		__md_methods = 
			"n_onBluetoothStateChange:(I)V:GetOnBluetoothStateChange_IHandler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onChangedAdvertiseState:(Lcom/dradania/casiolib/application/WatchInfo;)V:GetOnChangedAdvertiseState_Lcom_dradania_casiolib_application_WatchInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onConnectionStateChange:(Lcom/dradania/casiolib/ble/common/IOnConnectionStateChangeListener$ConnectionStateChangeArgs;)V:GetOnConnectionStateChange_Lcom_dradania_casiolib_ble_common_IOnConnectionStateChangeListener_ConnectionStateChangeArgs_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerImplementor, BindingLibrary.Droid", IOnConnectionStateChangeListenerImplementor.class, __md_methods);
	}
	public IOnConnectionStateChangeListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here, with an empty
		// signature and no arguments; a subclass instance skips this call.
		if (getClass () == IOnConnectionStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void onBluetoothStateChange (int p0)
	{
		n_onBluetoothStateChange (p0);
	}

	private native void n_onBluetoothStateChange (int p0);

	public void onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0)
	{
		n_onChangedAdvertiseState (p0);
	}

	private native void n_onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0);

	public void onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0)
	{
		n_onConnectionStateChange (p0);
	}

	private native void n_onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0);

	/**
	 * Holds strong references for the runtime; the list is made on first use, so it stays null
	 * until then.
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
