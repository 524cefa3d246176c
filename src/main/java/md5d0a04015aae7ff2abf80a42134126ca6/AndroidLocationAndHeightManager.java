/*
 * Gives the managed location and height manager a Java peer object that declares no callbacks. It
 * has no native methods, so the registration in its static initializer lists none, and the class
 * only offers activation and the refList reference-holding pair.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;


public class AndroidLocationAndHeightManager
	implements
		mono.android.IGCUserPeer
{
public AndroidLocationAndHeightManager ()
{
	super ();
	if (getClass () == AndroidLocationAndHeightManager.class)
		mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
}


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

	private java.util.ArrayList refList;
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registration still runs so the runtime can map this Java class to its managed type.
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationAndHeightManager, CASIO_Lib.Droid", AndroidLocationAndHeightManager.class, __md_methods);
	}
}
