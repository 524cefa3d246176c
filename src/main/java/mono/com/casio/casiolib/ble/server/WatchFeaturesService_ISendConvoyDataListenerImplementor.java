/*
 * Relays the one callback of WatchFeaturesService.ISendConvoyDataListener, onSendConvoyData, from
 * Java to managed .NET code. The static initializer registers the native method under the managed
 * type name. The constructor creates the managed peer for an instance of exactly this class, and
 * refList holds Java objects the peer must keep alive.
 */
package mono.com.casio.casiolib.ble.server;

import com.dradania.casiolib.ble.server.WatchFeaturesService;

public class WatchFeaturesService_ISendConvoyDataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		WatchFeaturesService.ISendConvoyDataListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSendConvoyData:(Z)V:GetOnSendConvoyData_ZHandler:Com.Casio.Casiolib.Ble.Server.WatchFeaturesService/ISendConvoyDataListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// The managed type name uses + for the nested type, as .NET does, while the invoker in the
		// table above uses /; both strings are passed as written.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+ISendConvoyDataListenerImplementor, BindingLibrary.Droid", WatchFeaturesService_ISendConvoyDataListenerImplementor.class, __md_methods);
	}
	public WatchFeaturesService_ISendConvoyDataListenerImplementor ()
	{
		super ();
		if (getClass () == WatchFeaturesService_ISendConvoyDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+ISendConvoyDataListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void onSendConvoyData (boolean p0)
	{
		n_onSendConvoyData (p0);
	}

	private native void n_onSendConvoyData (boolean p0);

	/**
	 * Lazily allocates refList, so it stays null until a reference is held.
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
