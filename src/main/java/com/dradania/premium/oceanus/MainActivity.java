/*
 * Bridges an Android activity to a managed Mono implementation. Every lifecycle callback and every
 * AutoTest_ method here does no work of its own: each passes its arguments to a matching private
 * native n_ method and returns whatever that method returns. The static initializer registers the
 * list of those native methods with the Mono runtime when the class is first loaded, so the
 * bindings exist before any instance can call them. The constructor then pairs each new Java
 * instance with its managed counterpart. The refList field holds Java objects that the managed
 * side asks to keep alive.
 */
package com.dradania.premium.oceanus;

import md51558244f76c53b6aeda52c8a337f2c37.FormsAppCompatActivity;

import mono.android.IGCUserPeer;

/**
 * Callbacks not overridden here keep FormsAppCompatActivity's Java behavior. Implementing
 * IGCUserPeer obliges the class to provide the two reference-list methods at the end.
 */
public class MainActivity extends FormsAppCompatActivity implements IGCUserPeer
{
	/**
	 * Each newline-terminated entry has three colon-separated parts: the native method name, its
	 * JNI type signature, and either the handler getter used to bind an overridden callback or
	 * __export__. For example, (IILandroid/content/Intent;)V reads as two ints and an Intent
	 * returning void, matching n_onActivityResult. Calling a native method that has no binding
	 * throws UnsatisfiedLinkError, so every name and signature here must match its declaration
	 * below exactly.
	 */
	public static final String __md_methods;
	static {
		// Adding or removing a forwarding method means editing its entry in this list as well as
		// its Java declaration.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"n_AutoTest_RunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetRunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ResetRunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_RegisteredWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_OnNewWatchFound:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_OnNewWatchNotFound:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectNewWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectNewWatchFailed:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectNewWatchFailedButRegistered:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectingWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectedWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectedWatchFailed:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectedWatchFailedAndUnregistered:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_DisconnectWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ManualSynchroTime:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_AutoSynchroTime:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_WriteSettingsFailed:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_WriteSettingsMovingHand:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch:(I)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetSerialInfo:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetSerialInfoFailed:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetSerialInfoNetworkError:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckBatteryResultChargeWarning:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckSolarCellResultChargeWarning:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckMagneticFieldResult:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch:(I)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_BleStatus:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_BleOff:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_BleOn:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_CultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetNextCultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"";
		// Runs once, during class initialization, before the constructor or any native call can
		// happen. The first argument names the managed type, with the assembly after the comma;
		// the runtime ties that type to this Java class and binds every listed method.
		mono.android.Runtime.register ("OCEANUS_Plus.Droid.MainActivity, OCEANUS_Plus.Droid", MainActivity.class, __md_methods);
	}


	/**
	 * Android creates activities through a public no-argument constructor, so this is the path by
	 * which every instance gets its managed peer.
	 */
	public MainActivity ()
	{
		super ();
		// The exact-class test skips activation when the object is a subclass instance. That
		// leaves activation to the subclass's own constructor, so one Java object is not paired
		// with two managed objects. The empty signature string and empty argument array select the
		// managed parameterless constructor.
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("OCEANUS_Plus.Droid.MainActivity, OCEANUS_Plus.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * No super.onCreate call is made in Java. Android throws SuperNotCalledException if the base
	 * method is never reached, so the call to the base has to come from the managed
	 * implementation, as with the other lifecycle methods below.
	 */
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	/**
	 * p0 is the request code, p1 the requested permissions and p2 the grant results, with p2[i]
	 * holding the result for p1[i]. Both arrays pass through untouched.
	 */
	public void onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2)
	{
		n_onRequestPermissionsResult (p0, p1, p2);
	}

	private native void n_onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2);


	/**
	 * p0 is the request code, p1 the result code and p2 the returned Intent, which Android may
	 * pass as null. All three reach the managed side unchanged.
	 */
	public void onActivityResult (int p0, int p1, android.content.Intent p2)
	{
		n_onActivityResult (p0, p1, p2);
	}

	private native void n_onActivityResult (int p0, int p1, android.content.Intent p2);


	/**
	 * Every AutoTest_ method follows this shape: a public entry point whose native counterpart is
	 * listed as __export__ above, whose arguments go straight to the managed side, and whose
	 * string result comes back unchanged. The Java side neither checks arguments nor interprets
	 * results, so null handling and the meaning of each returned string are decided by the managed
	 * implementation.
	 */
	public java.lang.String AutoTest_RunningMode (java.lang.String p0)
	{
		return n_AutoTest_RunningMode (p0);
	}

	private native java.lang.String n_AutoTest_RunningMode (java.lang.String p0);


	public java.lang.String AutoTest_SetRunningMode (java.lang.String p0)
	{
		return n_AutoTest_SetRunningMode (p0);
	}

	private native java.lang.String n_AutoTest_SetRunningMode (java.lang.String p0);


	public java.lang.String AutoTest_ResetRunningMode (java.lang.String p0)
	{
		return n_AutoTest_ResetRunningMode (p0);
	}

	private native java.lang.String n_AutoTest_ResetRunningMode (java.lang.String p0);


	public java.lang.String AutoTest_RegisteredWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_RegisteredWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_RegisteredWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_OnNewWatchFound (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_OnNewWatchFound (p0, p1);
	}

	private native java.lang.String n_AutoTest_OnNewWatchFound (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_OnNewWatchNotFound (java.lang.String p0)
	{
		return n_AutoTest_OnNewWatchNotFound (p0);
	}

	private native java.lang.String n_AutoTest_OnNewWatchNotFound (java.lang.String p0);


	public java.lang.String AutoTest_ConnectNewWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectNewWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectNewWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectNewWatchFailed (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectNewWatchFailed (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectNewWatchFailed (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectNewWatchFailedButRegistered (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectNewWatchFailedButRegistered (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectNewWatchFailedButRegistered (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectingWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectingWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectingWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectedWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectedWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectedWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectedWatchFailed (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectedWatchFailed (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectedWatchFailed (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectedWatchFailedAndUnregistered (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectedWatchFailedAndUnregistered (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectedWatchFailedAndUnregistered (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_DisconnectWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_DisconnectWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_DisconnectWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ManualSynchroTime (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ManualSynchroTime (p0, p1);
	}

	private native java.lang.String n_AutoTest_ManualSynchroTime (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_AutoSynchroTime (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_AutoSynchroTime (p0, p1);
	}

	private native java.lang.String n_AutoTest_AutoSynchroTime (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_WriteSettingsFailed (java.lang.String p0)
	{
		return n_AutoTest_WriteSettingsFailed (p0);
	}

	private native java.lang.String n_AutoTest_WriteSettingsFailed (java.lang.String p0);


	public java.lang.String AutoTest_WriteSettingsMovingHand (java.lang.String p0)
	{
		return n_AutoTest_WriteSettingsMovingHand (p0);
	}

	private native java.lang.String n_AutoTest_WriteSettingsMovingHand (java.lang.String p0);


	/**
	 * One of the two AutoTest_ methods taking an int rather than strings. Its registered signature
	 * (I)Ljava/lang/String; must change together with this parameter type.
	 */
	public java.lang.String AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch (int p0)
	{
		return n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch (p0);
	}

	private native java.lang.String n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch (int p0);


	/**
	 * Three-string variant. Its registered signature lists three java/lang/String parameters, and
	 * they arrive in the same order as p0, p1, p2.
	 */
	public java.lang.String AutoTest_SetSerialInfo (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		return n_AutoTest_SetSerialInfo (p0, p1, p2);
	}

	private native java.lang.String n_AutoTest_SetSerialInfo (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	public java.lang.String AutoTest_SetSerialInfoFailed (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		return n_AutoTest_SetSerialInfoFailed (p0, p1, p2);
	}

	private native java.lang.String n_AutoTest_SetSerialInfoFailed (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	public java.lang.String AutoTest_SetSerialInfoNetworkError (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		return n_AutoTest_SetSerialInfoNetworkError (p0, p1, p2);
	}

	private native java.lang.String n_AutoTest_SetSerialInfoNetworkError (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	public java.lang.String AutoTest_SetCheckBatteryResultChargeWarning (java.lang.String p0)
	{
		return n_AutoTest_SetCheckBatteryResultChargeWarning (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckBatteryResultChargeWarning (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckBatteryResultChargeWarningAndSupport (java.lang.String p0)
	{
		return n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckSolarCellResultChargeWarning (java.lang.String p0)
	{
		return n_AutoTest_SetCheckSolarCellResultChargeWarning (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckSolarCellResultChargeWarning (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckSolarCellResultChargeWarningAndSupport (java.lang.String p0)
	{
		return n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckMagneticFieldResult (java.lang.String p0)
	{
		return n_AutoTest_SetCheckMagneticFieldResult (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckMagneticFieldResult (java.lang.String p0);


	/**
	 * Like the time-adjustment method above, this takes a primitive int, so it cannot receive
	 * null.
	 */
	public java.lang.String AutoTest_SetBatteryLevelOnCurrentConnectingWatch (int p0)
	{
		return n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch (p0);
	}

	private native java.lang.String n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch (int p0);


	public java.lang.String AutoTest_BleStatus (java.lang.String p0)
	{
		return n_AutoTest_BleStatus (p0);
	}

	private native java.lang.String n_AutoTest_BleStatus (java.lang.String p0);


	public java.lang.String AutoTest_BleOff (java.lang.String p0)
	{
		return n_AutoTest_BleOff (p0);
	}

	private native java.lang.String n_AutoTest_BleOff (java.lang.String p0);


	public java.lang.String AutoTest_BleOn (java.lang.String p0)
	{
		return n_AutoTest_BleOn (p0);
	}

	private native java.lang.String n_AutoTest_BleOn (java.lang.String p0);


	public java.lang.String AutoTest_CultureInfo (java.lang.String p0)
	{
		return n_AutoTest_CultureInfo (p0);
	}

	private native java.lang.String n_AutoTest_CultureInfo (java.lang.String p0);


	public java.lang.String AutoTest_SetCultureInfo (java.lang.String p0)
	{
		return n_AutoTest_SetCultureInfo (p0);
	}

	private native java.lang.String n_AutoTest_SetCultureInfo (java.lang.String p0);


	public java.lang.String AutoTest_SetNextCultureInfo (java.lang.String p0)
	{
		return n_AutoTest_SetNextCultureInfo (p0);
	}

	private native java.lang.String n_AutoTest_SetNextCultureInfo (java.lang.String p0);

	/**
	 * Holds strong Java references so that objects handed over by the managed side are not
	 * collected by the Java garbage collector while still needed. It stays null until the first
	 * add.
	 */
	private java.util.ArrayList refList;
	/**
	 * Creates the list lazily on first use, so an instance that never receives a reference
	 * allocates none. Duplicates are kept: adding the same object twice stores two entries, and
	 * one clear releases both.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops every held reference at once but keeps the list object for later adds. Before any add
	 * it does nothing, since the list is still null.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
