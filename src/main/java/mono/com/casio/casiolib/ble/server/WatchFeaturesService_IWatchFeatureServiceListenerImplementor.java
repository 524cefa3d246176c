/*
 * Relays the onWriteRequestDataRequestSP callback of
 * WatchFeaturesService.IWatchFeatureServiceListener to managed .NET code. The public method passes
 * two bytes and two ints unchanged to a native method, which the runtime binds through the table
 * registered in the static initializer. The constructor creates the managed peer, and refList
 * keeps objects alive for it.
 */
package mono.com.casio.casiolib.ble.server;

import com.dradania.casiolib.ble.server.WatchFeaturesService;

public class WatchFeaturesService_IWatchFeatureServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		WatchFeaturesService.IWatchFeatureServiceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (BBII)V reads as byte, byte, int, int with a void result, matching the native
		// declaration below.
		__md_methods = 
			"n_onWriteRequestDataRequestSP:(BBII)V:GetOnWriteRequestDataRequestSP_BBIIHandler:Com.Casio.Casiolib.Ble.Server.WatchFeaturesService/IWatchFeatureServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+IWatchFeatureServiceListenerImplementor, BindingLibrary.Droid", WatchFeaturesService_IWatchFeatureServiceListenerImplementor.class, __md_methods);
	}
	public WatchFeaturesService_IWatchFeatureServiceListenerImplementor ()
	{
		super ();
		// Skipped for subclass instances, which are not activated as this managed type.
		if (getClass () == WatchFeaturesService_IWatchFeatureServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+IWatchFeatureServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void onWriteRequestDataRequestSP (byte p0, byte p1, int p2, int p3)
	{
		n_onWriteRequestDataRequestSP (p0, p1, p2, p3);
	}

	private native void n_onWriteRequestDataRequestSP (byte p0, byte p1, int p2, int p3);

	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing rather than nulling keeps the list for later additions; a null list means nothing
	 * was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
