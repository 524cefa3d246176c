/*
 * Connects a two-method listener from Java to a managed implementation on the Mono runtime. Each
 * callback forwards its arguments to its own native method. The static block registers both
 * bindings in one table when the class loads. The constructor activates the matching managed
 * object when the instance is exactly this class.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener
{
	public static final String __md_methods;
	static {
		// There are two entries, one per callback: (IZ)V takes an int and a boolean, and (I)V
		// takes only an int. Each entry's name must match a native declaration below.
		__md_methods = 
			"n_onWriteCurrentTime:(IZ)V:GetOnWriteCurrentTime_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService/IRemoteCasioCurrentTimeServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteLocalTimeInformation:(I)V:GetOnWriteLocalTimeInformation_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService/IRemoteCasioCurrentTimeServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService+IRemoteCasioCurrentTimeServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService+IRemoteCasioCurrentTimeServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteCurrentTime (int p0, boolean p1)
	{
		n_onWriteCurrentTime (p0, p1);
	}

	private native void n_onWriteCurrentTime (int p0, boolean p1);
	

	public void onWriteLocalTimeInformation (int p0)
	{
		n_onWriteLocalTimeInformation (p0);
	}

	private native void n_onWriteLocalTimeInformation (int p0);

	private java.util.ArrayList refList;
	/**
	 * Appends without checking for duplicates, so an object added twice is held twice until the
	 * list is cleared.
	 */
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
