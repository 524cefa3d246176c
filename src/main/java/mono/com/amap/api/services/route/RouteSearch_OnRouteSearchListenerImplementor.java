/*
 * Forwards AMap's four route-search callbacks (bus, drive, ride, walk) to managed .NET code.
 * Loading the class registers one native method per callback with the Mono runtime, and the
 * constructor activates the managed peer for a plain instance. Each public callback then hands its
 * result object and int code unchanged to the matching native method. The IGCUserPeer methods keep
 * a list that pins Java objects for the managed side.
 */
package mono.com.amap.api.services.route;

public class RouteSearch_OnRouteSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.route.RouteSearch.OnRouteSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entries match the four callbacks below. Each line gives the native name, its JNI
		// signature such as (Lcom/amap/api/services/route/BusRouteResult;I)V, and the managed
		// handler getter and invoker type.
		__md_methods = 
			"n_onBusRouteSearched:(Lcom/amap/api/services/route/BusRouteResult;I)V:GetOnBusRouteSearched_Lcom_amap_api_services_route_BusRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onDriveRouteSearched:(Lcom/amap/api/services/route/DriveRouteResult;I)V:GetOnDriveRouteSearched_Lcom_amap_api_services_route_DriveRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onRideRouteSearched:(Lcom/amap/api/services/route/RideRouteResult;I)V:GetOnRideRouteSearched_Lcom_amap_api_services_route_RideRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onWalkRouteSearched:(Lcom/amap/api/services/route/WalkRouteResult;I)V:GetOnWalkRouteSearched_Lcom_amap_api_services_route_WalkRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// Registration runs once, when the class loads and before any instance exists, so the
		// native callbacks are bound by the time AMap can call them.
		mono.android.Runtime.register ("Com.Amap.Api.Services.Route.RouteSearch+IOnRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RouteSearch_OnRouteSearchListenerImplementor.class, __md_methods);
	}
	public RouteSearch_OnRouteSearchListenerImplementor ()
	{
		super ();
		if (getClass () == RouteSearch_OnRouteSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Route.RouteSearch+IOnRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	public void onBusRouteSearched (com.amap.api.services.route.BusRouteResult p0, int p1)
	{
		n_onBusRouteSearched (p0, p1);
	}
	private native void n_onBusRouteSearched (com.amap.api.services.route.BusRouteResult p0, int p1);
	public void onDriveRouteSearched (com.amap.api.services.route.DriveRouteResult p0, int p1)
	{
		n_onDriveRouteSearched (p0, p1);
	}
	private native void n_onDriveRouteSearched (com.amap.api.services.route.DriveRouteResult p0, int p1);
	public void onRideRouteSearched (com.amap.api.services.route.RideRouteResult p0, int p1)
	{
		n_onRideRouteSearched (p0, p1);
	}
	private native void n_onRideRouteSearched (com.amap.api.services.route.RideRouteResult p0, int p1);
	public void onWalkRouteSearched (com.amap.api.services.route.WalkRouteResult p0, int p1)
	{
		n_onWalkRouteSearched (p0, p1);
	}
	private native void n_onWalkRouteSearched (com.amap.api.services.route.WalkRouteResult p0, int p1);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so a peer that never pins an object allocates nothing.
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
