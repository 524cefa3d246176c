/*
 * Relays four listener callbacks from Java to a managed implementation on the Mono runtime. Each
 * public method only calls the private native method of the same name with an n_ prefix. All four
 * bindings are registered together in the static block when the class loads. The constructor
 * creates the managed peer for a direct instance, and the reference list lets the runtime keep
 * Java objects reachable on its behalf.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener
{
	public static final String __md_methods;
	static {
		// There are four entries, matching the four native declarations below. (IB)V takes an int
		// and a byte, (IZ)V an int and a boolean, and (I)V a single int.
		__md_methods = 
			"n_onChangedCasioANotWReqNot:(IB)V:GetOnChangedCasioANotWReqNot_IBHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteCasioANotComSetNotCcc:(IZ)V:GetOnWriteCasioANotComSetNotCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteCasioANotWReqNotCcc:(IZ)V:GetOnWriteCasioANotWReqNotCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteCasioVirtualServerFeature:(I)V:GetOnWriteCasioVirtualServerFeature_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService+IRemoteCasioVirtualServerServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService+IRemoteCasioVirtualServerServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	/**
	 * The byte argument is signed in Java, so values from 128 to 255 reach managed code as -128 to
	 * -1.
	 */
	public void onChangedCasioANotWReqNot (int p0, byte p1)
	{
		n_onChangedCasioANotWReqNot (p0, p1);
	}

	private native void n_onChangedCasioANotWReqNot (int p0, byte p1);
	

	public void onWriteCasioANotComSetNotCcc (int p0, boolean p1)
	{
		n_onWriteCasioANotComSetNotCcc (p0, p1);
	}

	private native void n_onWriteCasioANotComSetNotCcc (int p0, boolean p1);
	

	public void onWriteCasioANotWReqNotCcc (int p0, boolean p1)
	{
		n_onWriteCasioANotWReqNotCcc (p0, p1);
	}

	private native void n_onWriteCasioANotWReqNotCcc (int p0, boolean p1);
	

	public void onWriteCasioVirtualServerFeature (int p0)
	{
		n_onWriteCasioVirtualServerFeature (p0);
	}

	private native void n_onWriteCasioVirtualServerFeature (int p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list in place. Before the first add the field is null, and this call does
	 * nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
