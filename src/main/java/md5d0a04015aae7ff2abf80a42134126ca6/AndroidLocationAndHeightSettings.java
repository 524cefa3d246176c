/*
 * Exposes a managed .NET type to Java as a plain object with no callbacks. The static block
 * registers it with the Mono runtime, the constructor binds each new instance to its managed
 * counterpart, and refList holds Java objects that the runtime asks this peer to keep alive.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class AndroidLocationAndHeightSettings
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationAndHeightSettings, CASIO_Lib.Droid", AndroidLocationAndHeightSettings.class, __md_methods);
	}


	public AndroidLocationAndHeightSettings ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == AndroidLocationAndHeightSettings.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightSettings, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}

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
