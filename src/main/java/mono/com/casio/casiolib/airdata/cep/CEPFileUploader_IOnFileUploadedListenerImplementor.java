/*
 * Forwards a single-flag upload callback from Java to a managed .NET peer, with registration in
 * the static block and peer activation in the constructor.
 */
package mono.com.casio.casiolib.airdata.cep;

public class CEPFileUploader_IOnFileUploadedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.airdata.cep.CEPFileUploader.IOnFileUploadedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFileUploaded:(Z)V:GetOnFileUploaded_ZHandler:Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader/IOnFileUploadedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Binds this class to the managed implementor type named in the assembly-qualified string,
		// using the method table above.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", CEPFileUploader_IOnFileUploadedListenerImplementor.class, __md_methods);
	}
	
	
	public CEPFileUploader_IOnFileUploadedListenerImplementor ()
	{
		super ();
		if (getClass () == CEPFileUploader_IOnFileUploadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onFileUploaded (boolean p0)
	{
		// The flag passes through unchanged to the managed handler.
		n_onFileUploaded (p0);
	}

	private native void n_onFileUploaded (boolean p0);


	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}

	private java.util.ArrayList refList;
}
