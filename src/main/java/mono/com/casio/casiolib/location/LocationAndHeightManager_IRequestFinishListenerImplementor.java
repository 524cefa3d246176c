/*
 * Reports location-request completion from Java to a managed peer in the Mono runtime.
 * onRequestGetLocationFinish passes the LocationResultInfo to a native method, which class loading
 * binds to a managed handler. The constructor creates the managed object for each new instance.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightManager_IRequestFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightManager.IRequestFinishListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The handler field names a getter on the invoker type, and the runtime calls it to get
		// the delegate for n_onRequestGetLocationFinish.
		__md_methods = 
			"n_onRequestGetLocationFinish:(Lcom/dradania/casiolib/location/LocationAndHeightManager$LocationResultInfo;)V:GetOnRequestGetLocationFinish_Lcom_dradania_casiolib_location_LocationAndHeightManager_LocationResultInfo_Handler:Com.Casio.Casiolib.Location.LocationAndHeightManager/IRequestFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightManager+IRequestFinishListenerImplementor, BindingLibrary.Droid", LocationAndHeightManager_IRequestFinishListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightManager_IRequestFinishListenerImplementor ()
	{
		super ();
		// Skipping activation for subclasses avoids creating a second managed peer for one Java
		// object.
		if (getClass () == LocationAndHeightManager_IRequestFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightManager+IRequestFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo p0)
	{
		n_onRequestGetLocationFinish (p0);
	}

	private native void n_onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo p0);

	private java.util.ArrayList refList;
	/**
	 * Adding the same object twice stores it twice.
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
