/*
 * Delivers country-type results from Java to a managed peer in the Mono runtime. Static
 * initialization registers n_onCountryTypeResult, and the constructor binds a managed object to
 * each new instance. onCountryTypeResult then passes the CountryType value straight to the native
 * method.
 */
package mono.com.casio.casiolib.location;

public class CountryJudgmentServer_IOnCountryTypeResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.CountryJudgmentServer.IOnCountryTypeResultListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCountryTypeResult:(Lcom/dradania/casiolib/location/CountryJudgmentServer$CountryType;)V:GetOnCountryTypeResult_Lcom_dradania_casiolib_location_CountryJudgmentServer_CountryType_Handler:Com.Casio.Casiolib.Location.CountryJudgmentServer/IOnCountryTypeResultListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// The first argument names the managed type and assembly that back this class, and the
		// runtime pairs it with the Java class and the method list.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.CountryJudgmentServer+IOnCountryTypeResultListenerImplementor, BindingLibrary.Droid", CountryJudgmentServer_IOnCountryTypeResultListenerImplementor.class, __md_methods);
	}


	public CountryJudgmentServer_IOnCountryTypeResultListenerImplementor ()
	{
		super ();
		if (getClass () == CountryJudgmentServer_IOnCountryTypeResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.CountryJudgmentServer+IOnCountryTypeResultListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onCountryTypeResult (com.dradania.casiolib.location.CountryJudgmentServer.CountryType p0)
	{
		// The value is not checked or converted here.
		n_onCountryTypeResult (p0);
	}

	private native void n_onCountryTypeResult (com.dradania.casiolib.location.CountryJudgmentServer.CountryType p0);

	/**
	 * Created lazily by monodroidAddReference, and stays null if nothing is ever added.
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
