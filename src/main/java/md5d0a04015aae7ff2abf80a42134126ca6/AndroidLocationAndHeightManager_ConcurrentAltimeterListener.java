/*
 * Implements IOnCorrectAltimeterListener by forwarding the boolean from onFinishCorrectAltimeter
 * to the native n_onFinishCorrectAltimeter. The static initializer registers that method with
 * mono.android.Runtime at class load, and the constructor activates the managed counterpart only
 * when this exact class is instantiated.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;


public class AndroidLocationAndHeightManager_ConcurrentAltimeterListener
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightServer.IOnCorrectAltimeterListener
{
public AndroidLocationAndHeightManager_ConcurrentAltimeterListener ()
{
	super ();
	if (getClass () == AndroidLocationAndHeightManager_ConcurrentAltimeterListener.class)
		mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+ConcurrentAltimeterListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
}

/**
 * The boolean is passed through with no check; what it means is up to the native handler.
 */
public void onFinishCorrectAltimeter (boolean p0)
{
	n_onFinishCorrectAltimeter (p0);
}

private native void n_onFinishCorrectAltimeter (boolean p0);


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
		// The entry adds a fourth field naming the listener interface's invoker type and its
		// assembly.
		__md_methods = 
			"n_onFinishCorrectAltimeter:(Z)V:GetOnFinishCorrectAltimeter_ZHandler:Com.Casio.Casiolib.Location.LocationAndHeightServer/IOnCorrectAltimeterListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+ConcurrentAltimeterListener, CASIO_Lib.Droid", AndroidLocationAndHeightManager_ConcurrentAltimeterListener.class, __md_methods);
	}
}
