/*
 * Connects AMap's truck route-search callback to managed .NET code. The static block registers the
 * native method with the Mono runtime, the constructor activates the managed peer, and
 * onTruckRouteSearched forwards its result and int code unchanged.
 */
package mono.com.amap.api.services.route;

public class RouteSearch_OnTruckRouteSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.route.RouteSearch.OnTruckRouteSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The type is spelled TruckRouteRestult because that is the parameter type of the Java
		// callback, and the JNI descriptor must match it character for character.
		__md_methods = 
			"n_onTruckRouteSearched:(Lcom/amap/api/services/route/TruckRouteRestult;I)V:GetOnTruckRouteSearched_Lcom_amap_api_services_route_TruckRouteRestult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnTruckRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Route.RouteSearch+IOnTruckRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RouteSearch_OnTruckRouteSearchListenerImplementor.class, __md_methods);
	}
	public RouteSearch_OnTruckRouteSearchListenerImplementor ()
	{
		super ();
		if (getClass () == RouteSearch_OnTruckRouteSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Route.RouteSearch+IOnTruckRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	public void onTruckRouteSearched (com.amap.api.services.route.TruckRouteRestult p0, int p1)
	{
		n_onTruckRouteSearched (p0, p1);
	}
	private native void n_onTruckRouteSearched (com.amap.api.services.route.TruckRouteRestult p0, int p1);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it, and it does nothing if no reference was ever
		// added.
		if (refList != null)
			refList.clear ();
	}
}
