/*
 * Passes GPS load results, as android.location.Location objects, from Java to a managed peer in
 * the Mono runtime through the native method registered at class load.
 */
package mono.com.casio.casiolib.gts;

public class GpsClient_IOnGpsLoadListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.gts.GpsClient.IOnGpsLoadListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLoad:(Landroid/location/Location;)V:GetOnLoad_Landroid_location_Location_Handler:Com.Casio.Casiolib.Gts.GpsClient/IOnGpsLoadListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Gts.GpsClient+IOnGpsLoadListenerImplementor, BindingLibrary.Droid", GpsClient_IOnGpsLoadListenerImplementor.class, __md_methods);
	}


	public GpsClient_IOnGpsLoadListenerImplementor ()
	{
		super ();
		// Comparing the exact class keeps a subclass from activating this type's managed peer
		// instead of its own.
		if (getClass () == GpsClient_IOnGpsLoadListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Gts.GpsClient+IOnGpsLoadListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onLoad (android.location.Location p0)
	{
		n_onLoad (p0);
	}

	private native void n_onLoad (android.location.Location p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list for reuse rather than dropping it.
		if (refList != null)
			refList.clear ();
	}
}
