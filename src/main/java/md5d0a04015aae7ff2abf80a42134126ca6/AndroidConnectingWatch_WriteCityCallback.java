/*
 * Implements CityReaderWriter.IWriteCallback by forwarding the single boolean from onWrite to the
 * native n_onWrite. The static initializer registers that native method with mono.android.Runtime
 * when the class loads, and the constructor activates the managed counterpart only for this exact
 * class.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;


public class AndroidConnectingWatch_WriteCityCallback
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.CityReaderWriter.IWriteCallback
{
public AndroidConnectingWatch_WriteCityCallback ()
{
	super ();
	if (getClass () == AndroidConnectingWatch_WriteCityCallback.class)
		mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+WriteCityCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
}

public void onWrite (boolean p0)
{
	n_onWrite (p0);
}

private native void n_onWrite (boolean p0);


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
		// Besides name, descriptor and handler, this entry names the invoker type and the assembly
		// for the interface.
		__md_methods = 
			"n_onWrite:(Z)V:GetOnWrite_ZHandler:Com.Casio.Casiolib.Ble.Client.CityReaderWriter/IWriteCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+WriteCityCallback, CASIO_Lib.Droid", AndroidConnectingWatch_WriteCityCallback.class, __md_methods);
	}
}
