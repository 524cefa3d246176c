/*
 * Lets AMap's route-plan search callback reach managed .NET code. Loading the class registers its
 * native method table with the Mono runtime, and the constructor activates the managed peer.
 * onDriveRoutePlanSearched passes the result and int code straight to the native method, and
 * refList keeps Java objects reachable for the managed side.
 */
package mono.com.amap.api.services.route;

public class RouteSearch_OnRoutePlanSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.route.RouteSearch.OnRoutePlanSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method's name, its JNI signature, and the
		// managed handler getter and invoker type that bind it.
		__md_methods = 
			"n_onDriveRoutePlanSearched:(Lcom/amap/api/services/route/DriveRoutePlanResult;I)V:GetOnDriveRoutePlanSearched_Lcom_amap_api_services_route_DriveRoutePlanResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRoutePlanSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Route.RouteSearch+IOnRoutePlanSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RouteSearch_OnRoutePlanSearchListenerImplementor.class, __md_methods);
	}
	public RouteSearch_OnRoutePlanSearchListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here; a subclass
		// instance skips the call.
		if (getClass () == RouteSearch_OnRoutePlanSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Route.RouteSearch+IOnRoutePlanSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	public void onDriveRoutePlanSearched (com.amap.api.services.route.DriveRoutePlanResult p0, int p1)
	{
		n_onDriveRoutePlanSearched (p0, p1);
	}
	private native void n_onDriveRoutePlanSearched (com.amap.api.services.route.DriveRoutePlanResult p0, int p1);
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
