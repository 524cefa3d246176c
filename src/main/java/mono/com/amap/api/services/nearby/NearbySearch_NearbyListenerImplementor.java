/*
 * Forwards the three nearby-search callbacks from Java to a managed listener. Class loading
 * registers the three native methods with the Mono runtime, and the constructor activates the
 * managed peer for an exact instance. onNearbyInfoSearched passes a result object and an int.
 * onNearbyInfoUploaded and onUserInfoCleared pass only an int. Each call goes unchanged to its
 * native method.
 */
package mono.com.amap.api.services.nearby;

public class NearbySearch_NearbyListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.nearby.NearbySearch.NearbyListener
{
	public static final String __md_methods;
	static {
		// Three entries, one per callback. The two int-only callbacks share the (I)V signature and
		// differ only by name.
		__md_methods = 
			"n_onNearbyInfoSearched:(Lcom/amap/api/services/nearby/NearbySearchResult;I)V:GetOnNearbyInfoSearched_Lcom_amap_api_services_nearby_NearbySearchResult_IHandler:Com.Amap.Api.Services.Nearby.NearbySearch/INearbyListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onNearbyInfoUploaded:(I)V:GetOnNearbyInfoUploaded_IHandler:Com.Amap.Api.Services.Nearby.NearbySearch/INearbyListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onUserInfoCleared:(I)V:GetOnUserInfoCleared_IHandler:Com.Amap.Api.Services.Nearby.NearbySearch/INearbyListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Nearby.NearbySearch+INearbyListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", NearbySearch_NearbyListenerImplementor.class, __md_methods);
	}


	public NearbySearch_NearbyListenerImplementor ()
	{
		super ();
		if (getClass () == NearbySearch_NearbyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Nearby.NearbySearch+INearbyListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onNearbyInfoSearched (com.amap.api.services.nearby.NearbySearchResult p0, int p1)
	{
		n_onNearbyInfoSearched (p0, p1);
	}

	private native void n_onNearbyInfoSearched (com.amap.api.services.nearby.NearbySearchResult p0, int p1);


	public void onNearbyInfoUploaded (int p0)
	{
		n_onNearbyInfoUploaded (p0);
	}

	private native void n_onNearbyInfoUploaded (int p0);


	public void onUserInfoCleared (int p0)
	{
		n_onUserInfoCleared (p0);
	}

	private native void n_onUserInfoCleared (int p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated on the first add, so an instance that never gets a reference keeps
		// refList null.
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
