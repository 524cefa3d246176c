/*
 * Subclasses the library's application API so that one of its methods is answered by managed code.
 * The static block registers the class with the Mono runtime, and the constructor binds each
 * instance to its managed peer. convertGPSLatLngToChinaLatLng hands the location to the native
 * method and returns whatever it gives back.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class CasioLibApplicationApiImpl
	extends com.dradania.casiolib.application.CasioLibApplicationApi
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_convertGPSLatLngToChinaLatLng:(Landroid/location/Location;)Landroid/location/Location;:GetConvertGPSLatLngToChinaLatLng_Landroid_location_Location_Handler\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.CasioLibApplicationApiImpl, CASIO_Lib.Droid", CasioLibApplicationApiImpl.class, __md_methods);
	}


	public CasioLibApplicationApiImpl ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == CasioLibApplicationApiImpl.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.CasioLibApplicationApiImpl, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Unlike the void callbacks, this method passes the Location returned by the managed side back
	 * to the caller as is; whether that is p0 or another object is decided there.
	 */
	public android.location.Location convertGPSLatLngToChinaLatLng (android.location.Location p0)
	{
		return n_convertGPSLatLngToChinaLatLng (p0);
	}

	private native android.location.Location n_convertGPSLatLngToChinaLatLng (android.location.Location p0);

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
