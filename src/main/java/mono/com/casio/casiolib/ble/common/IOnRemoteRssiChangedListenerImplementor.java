/*
 * Delivers the single IOnRemoteRssiChangedListener callback to managed .NET code.
 * onChangedRemoteRssi passes its int array to a native method, which the runtime binds to a
 * managed handler through the table registered at class load.
 */
package mono.com.casio.casiolib.ble.common;

import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;

public class IOnRemoteRssiChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IOnRemoteRssiChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onChangedRemoteRssi:([I)V:GetOnChangedRemoteRssi_arrayIHandler:Com.Casio.Casiolib.Ble.Common.IOnRemoteRssiChangedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnRemoteRssiChangedListenerImplementor, BindingLibrary.Droid", IOnRemoteRssiChangedListenerImplementor.class, __md_methods);
	}
	public IOnRemoteRssiChangedListenerImplementor ()
	{
		super ();
		if (getClass () == IOnRemoteRssiChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnRemoteRssiChangedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	/**
	 * The array is passed on with no null or length check before the native call.
	 */
	public void onChangedRemoteRssi (int[] p0)
	{
		n_onChangedRemoteRssi (p0);
	}

	private native void n_onChangedRemoteRssi (int[] p0);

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
