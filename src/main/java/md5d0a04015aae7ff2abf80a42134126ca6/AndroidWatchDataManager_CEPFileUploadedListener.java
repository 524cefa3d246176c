/*
 * Forwards a file-upload completion flag to a managed listener under Mono. The static block
 * registers the single native method, and the constructor binds each instance to its managed
 * object. onFileUploaded then passes the boolean straight through, and the refList methods let the
 * runtime keep other Java objects alive as long as this one.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;

public class AndroidWatchDataManager_CEPFileUploadedListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.airdata.cep.CEPFileUploader.IOnFileUploadedListener
{
	public static final String __md_methods;
	// Register the native method bindings with the Mono runtime
	static {
		// This entry ties onFileUploaded's (Z)V signature, a single boolean argument returning
		// void, to its managed handler.
		__md_methods = 
			"n_onFileUploaded:(Z)V:GetOnFileUploaded_ZHandler:Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader/IOnFileUploadedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidWatchDataManager+CEPFileUploadedListener, CASIO_Lib.Droid", AndroidWatchDataManager_CEPFileUploadedListener.class, __md_methods);
	}


	public AndroidWatchDataManager_CEPFileUploadedListener ()
	{
		super ();
		// Only the exact peer type creates its managed counterpart here
		if (getClass () == AndroidWatchDataManager_CEPFileUploadedListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidWatchDataManager+CEPFileUploadedListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFileUploaded (boolean p0)
	{
		n_onFileUploaded (p0);
	}

	private native void n_onFileUploaded (boolean p0);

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
