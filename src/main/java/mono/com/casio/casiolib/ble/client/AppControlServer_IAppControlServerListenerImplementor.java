/*
 * Passes the two listener callbacks from Java to a managed .NET peer on the Mono runtime. Each
 * public method hands its String argument unchanged to a private native method, which the runtime
 * binds to a managed handler. The static block registers those bindings when the class loads,
 * before any instance can call them. The constructor then creates the paired managed object.
 */
package mono.com.casio.casiolib.ble.client;

public class AppControlServer_IAppControlServerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.AppControlServer.IAppControlServerListener
{
	public static final String __md_methods;
	static {
		// Each entry lists the native method name, its JNI signature, the handler getter, then the
		// invoker type and assembly. Here (Ljava/lang/String;)V means one String argument and no
		// return value.
		__md_methods = 
			"n_onChangedAppControlName:(Ljava/lang/String;)V:GetOnChangedAppControlName_Ljava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.AppControlServer/IAppControlServerListenerInvoker, BindingLibrary.Droid\n" +
			"n_onRegisterAppControl:(Ljava/lang/String;)V:GetOnRegisterAppControl_Ljava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.AppControlServer/IAppControlServerListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.AppControlServer+IAppControlServerListenerImplementor, BindingLibrary.Droid", AppControlServer_IAppControlServerListenerImplementor.class, __md_methods);
	}
	
	public AppControlServer_IAppControlServerListenerImplementor ()
	{
		super ();
		if (getClass () == AppControlServer_IAppControlServerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.AppControlServer+IAppControlServerListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onChangedAppControlName (java.lang.String p0)
	{
		n_onChangedAppControlName (p0);
	}

	private native void n_onChangedAppControlName (java.lang.String p0);
	

	public void onRegisterAppControl (java.lang.String p0)
	{
		n_onRegisterAppControl (p0);
	}

	private native void n_onRegisterAppControl (java.lang.String p0);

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
