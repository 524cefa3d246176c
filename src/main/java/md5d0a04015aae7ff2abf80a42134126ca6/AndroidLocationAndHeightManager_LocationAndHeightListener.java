/*
 * Lets Java code hand location-and-height request results to a managed .NET handler running under
 * Mono. The static block registers the class and its one native method with the Mono runtime
 * before any instance exists. Each constructor then binds the new Java object to a managed
 * instance, and onRequestGetLocationFinish forwards the result straight to the native counterpart.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class AndroidLocationAndHeightManager_LocationAndHeightListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightManager.IRequestFinishListener
{
	/**
	 * Newline-separated method table: each entry gives the Java method name, its JNI signature,
	 * and the managed handler and invoker type that the runtime hooks up to it.
	 */
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onRequestGetLocationFinish:(Lcom/dradania/casiolib/location/LocationAndHeightManager$LocationResultInfo;)V:GetOnRequestGetLocationFinish_Lcom_dradania_casiolib_location_LocationAndHeightManager_LocationResultInfo_Handler:Com.Casio.Casiolib.Location.LocationAndHeightManager/IRequestFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+LocationAndHeightListener, CASIO_Lib.Droid", AndroidLocationAndHeightManager_LocationAndHeightListener.class, __md_methods);
	}


	public AndroidLocationAndHeightManager_LocationAndHeightListener ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == AndroidLocationAndHeightManager_LocationAndHeightListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+LocationAndHeightListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Works like the no-argument constructor, but selects the managed constructor that takes the
	 * manager type and passes p0 through to it.
	 */
	public AndroidLocationAndHeightManager_LocationAndHeightListener (md5d0a04015aae7ff2abf80a42134126ca6.AndroidLocationAndHeightManager p0)
	{
		super ();
		if (getClass () == AndroidLocationAndHeightManager_LocationAndHeightListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+LocationAndHeightListener, CASIO_Lib.Droid", "CASIO_Lib.Droid.AndroidLocationAndHeightManager, CASIO_Lib.Droid", this, new java.lang.Object[] { p0 });
	}


	/**
	 * No work is done in Java: the result object goes to the managed side unchanged.
	 */
	public void onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo p0)
	{
		n_onRequestGetLocationFinish (p0);
	}

	private native void n_onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo p0);

	/**
	 * Created on first use, so a peer that never receives a reference keeps this null.
	 */
	private java.util.ArrayList refList;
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
