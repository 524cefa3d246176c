/*
 * Forwards upload-finished callbacks from Java to a managed .NET peer: the static block registers
 * onFileUploaded's native counterpart with the Mono runtime, and each call hands the Result and
 * boolean to that native method.
 */
package mono.com.casio.casiolib.airdata;

public class FileUploader_IOnFileUploadedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.airdata.FileUploader.IOnFileUploadedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFileUploaded:(Lcom/dradania/casiolib/airdata/FileUploader$Result;Z)V:GetOnFileUploaded_Lcom_dradania_casiolib_airdata_FileUploader_Result_ZHandler:Com.Casio.Casiolib.Airdata.FileUploader/IOnFileUploadedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Airdata.FileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", FileUploader_IOnFileUploadedListenerImplementor.class, __md_methods);
	}
	
	
	public FileUploader_IOnFileUploadedListenerImplementor ()
	{
		super ();
		// Skipped for subclasses, which activate their own managed type instead.
		if (getClass () == FileUploader_IOnFileUploadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Airdata.FileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onFileUploaded (com.dradania.casiolib.airdata.FileUploader.Result p0, boolean p1)
	{
		// No work is done on the Java side; the result and flag go to the managed handler as
		// received.
		n_onFileUploaded (p0, p1);
	}

	private native void n_onFileUploaded (com.dradania.casiolib.airdata.FileUploader.Result p0, boolean p1);


	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing drops all held references but keeps the list for later adds.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}

	private java.util.ArrayList refList;
}
