/*
 * Receives watch-feature settings callbacks through its superclass
 * RemoteWatchFeatureServiceListenerBase and hands each one, with its arguments untouched, to a
 * private native method of the same name prefixed with n_. The static initializer builds
 * __md_methods, which pairs those native methods with their JNI signatures and handler names, and
 * registers the class with mono.android.Runtime when it loads, before any callback can reach a
 * native method. The constructor activates the managed counterpart, and refList keeps Java objects
 * reachable for as long as that counterpart asks. The callbacks share no state with each other;
 * refList is the only field an instance holds.
 */
package md5d0a04015aae7ff2abf80a42134126ca6;


public class AndroidConnectingWatch_RemoteWatchFeatureServiceListener
	extends com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
	implements
		mono.android.IGCUserPeer
{
/**
 * Only an instance of exactly this class triggers TypeManager.Activate with an empty argument
 * array; for a subclass getClass() returns the subclass, so the check fails and this constructor
 * activates nothing.
 */
public AndroidConnectingWatch_RemoteWatchFeatureServiceListener ()
{
	super ();
	if (getClass () == AndroidConnectingWatch_RemoteWatchFeatureServiceListener.class)
		mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+RemoteWatchFeatureServiceListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
}

/**
 * Read callbacks carry an int and a byte array, and this one adds a boolean; like every callback
 * here it adds no logic and passes the array reference straight through with no null or length
 * check.
 */
public void onReadSettingForBLE (int p0, byte[] p1, boolean p2)
{
	n_onReadSettingForBLE (p0, p1, p2);
}

private native void n_onReadSettingForBLE (int p0, byte[] p1, boolean p2);


/**
 * Write callbacks carry an int, here with a boolean as well; the parameter types must match the
 * (IZ)V descriptor listed for n_onWriteSettingForBLE in __md_methods, so changing them means
 * changing that entry too.
 */
public void onWriteSettingForBLE (int p0, boolean p1)
{
	n_onWriteSettingForBLE (p0, p1);
}

private native void n_onWriteSettingForBLE (int p0, boolean p1);


public void onReadSettingForBasic (int p0, byte[] p1)
{
	n_onReadSettingForBasic (p0, p1);
}

private native void n_onReadSettingForBasic (int p0, byte[] p1);


/**
 * Most write callbacks, like this one, carry only an int, matching the (I)V descriptor in the
 * method table.
 */
public void onWriteSettingForBasic (int p0)
{
	n_onWriteSettingForBasic (p0);
}

private native void n_onWriteSettingForBasic (int p0);


public void onReadSettingForALM (int p0, byte[] p1)
{
	n_onReadSettingForALM (p0, p1);
}

private native void n_onReadSettingForALM (int p0, byte[] p1);


public void onWriteSettingForALM (int p0)
{
	n_onWriteSettingForALM (p0);
}

private native void n_onWriteSettingForALM (int p0);


public void onReadSettingForTMR (int p0, byte[] p1)
{
	n_onReadSettingForTMR (p0, p1);
}

private native void n_onReadSettingForTMR (int p0, byte[] p1);


public void onWriteSettingForTMR (int p0)
{
	n_onWriteSettingForTMR (p0);
}

private native void n_onWriteSettingForTMR (int p0);


public void onWriteSettingForHandSet (int p0)
{
	n_onWriteSettingForHandSet (p0);
}

private native void n_onWriteSettingForHandSet (int p0);


/**
 * Takes an int and a boolean like onWriteSettingForBLE, so its table entry uses the same (IZ)V
 * descriptor.
 */
public void onWriteWfsSettingForHandSetCcc (int p0, boolean p1)
{
	n_onWriteWfsSettingForHandSetCcc (p0, p1);
}

private native void n_onWriteWfsSettingForHandSetCcc (int p0, boolean p1);


/**
 * Changed-notification callbacks carry only a byte array with no leading int, so their table
 * entries use ([B)V.
 */
public void onChangedWfsSettingForHandSet (byte[] p0)
{
	n_onChangedWfsSettingForHandSet (p0);
}

private native void n_onChangedWfsSettingForHandSet (byte[] p0);


public void onReadCityName (int p0, byte[] p1)
{
	n_onReadCityName (p0, p1);
}

private native void n_onReadCityName (int p0, byte[] p1);


/**
 * Unlike the other write callbacks, this one also receives a single byte, which its (IB)V table
 * entry reflects.
 */
public void onWriteCityName (int p0, byte p1)
{
	n_onWriteCityName (p0, p1);
}

private native void n_onWriteCityName (int p0, byte p1);


public void onReadSettingForSTWTargetTime (int p0, byte[] p1)
{
	n_onReadSettingForSTWTargetTime (p0, p1);
}

private native void n_onReadSettingForSTWTargetTime (int p0, byte[] p1);


public void onWriteSettingForSTWTargetTime (int p0)
{
	n_onWriteSettingForSTWTargetTime (p0);
}

private native void n_onWriteSettingForSTWTargetTime (int p0);


public void onReadSettingForProgramTMR (int p0, byte[] p1)
{
	n_onReadSettingForProgramTMR (p0, p1);
}

private native void n_onReadSettingForProgramTMR (int p0, byte[] p1);


public void onWriteSettingForProgramTMR (int p0)
{
	n_onWriteSettingForProgramTMR (p0);
}

private native void n_onWriteSettingForProgramTMR (int p0);


public void onChangedSTWControl (byte[] p0)
{
	n_onChangedSTWControl (p0);
}

private native void n_onChangedSTWControl (byte[] p0);


public void onReadSTWControl (int p0, byte[] p1)
{
	n_onReadSTWControl (p0, p1);
}

private native void n_onReadSTWControl (int p0, byte[] p1);


public void onReadSettingForExercise (int p0, byte[] p1)
{
	n_onReadSettingForExercise (p0, p1);
}

private native void n_onReadSettingForExercise (int p0, byte[] p1);


public void onWriteSettingForExercise (int p0)
{
	n_onWriteSettingForExercise (p0);
}

private native void n_onWriteSettingForExercise (int p0);


public void onReadTideData (int p0, byte[] p1)
{
	n_onReadTideData (p0, p1);
}

private native void n_onReadTideData (int p0, byte[] p1);


public void onWriteTideData (int p0)
{
	n_onWriteTideData (p0);
}

private native void n_onWriteTideData (int p0);


public void onReadSettingForSensor (int p0, byte[] p1)
{
	n_onReadSettingForSensor (p0, p1);
}

private native void n_onReadSettingForSensor (int p0, byte[] p1);


public void onWriteSettingForSensor (int p0)
{
	n_onWriteSettingForSensor (p0);
}

private native void n_onWriteSettingForSensor (int p0);


public void onReadReminderName (int p0, byte[] p1)
{
	n_onReadReminderName (p0, p1);
}

private native void n_onReadReminderName (int p0, byte[] p1);


public void onWriteReminderName (int p0)
{
	n_onWriteReminderName (p0);
}

private native void n_onWriteReminderName (int p0);


public void onReadSettingForReminder (int p0, byte[] p1)
{
	n_onReadSettingForReminder (p0, p1);
}

private native void n_onReadSettingForReminder (int p0, byte[] p1);


public void onWriteSettingForReminder (int p0)
{
	n_onWriteSettingForReminder (p0);
}

private native void n_onWriteSettingForReminder (int p0);


public void onReadCountDownAlarmName (int p0, byte[] p1)
{
	n_onReadCountDownAlarmName (p0, p1);
}

private native void n_onReadCountDownAlarmName (int p0, byte[] p1);


public void onWriteCountDownAlarmName (int p0)
{
	n_onWriteCountDownAlarmName (p0);
}

private native void n_onWriteCountDownAlarmName (int p0);


public void onReadSettingForCountDownAlarm (int p0, byte[] p1)
{
	n_onReadSettingForCountDownAlarm (p0, p1);
}

private native void n_onReadSettingForCountDownAlarm (int p0, byte[] p1);


public void onWriteSettingForCountDownAlarm (int p0)
{
	n_onWriteSettingForCountDownAlarm (p0);
}

private native void n_onWriteSettingForCountDownAlarm (int p0);


public void onReadSettingForSTWTargetLastTime (int p0, byte[] p1)
{
	n_onReadSettingForSTWTargetLastTime (p0, p1);
}

private native void n_onReadSettingForSTWTargetLastTime (int p0, byte[] p1);


public void onWriteSettingForSTWTargetLastTime (int p0)
{
	n_onWriteSettingForSTWTargetLastTime (p0);
}

private native void n_onWriteSettingForSTWTargetLastTime (int p0);


public void onReadCorrectSensor (int p0, byte[] p1)
{
	n_onReadCorrectSensor (p0, p1);
}

private native void n_onReadCorrectSensor (int p0, byte[] p1);


/**
 * The only write callback here that receives a byte array; it has the same (I[B)V shape as the
 * read callbacks.
 */
public void onWriteCorrectSensor (int p0, byte[] p1)
{
	n_onWriteCorrectSensor (p0, p1);
}

private native void n_onWriteCorrectSensor (int p0, byte[] p1);


public void onReadSettingForModeCustomize (int p0, byte[] p1)
{
	n_onReadSettingForModeCustomize (p0, p1);
}

private native void n_onReadSettingForModeCustomize (int p0, byte[] p1);


public void onWriteSettingForModeCustomize (int p0)
{
	n_onWriteSettingForModeCustomize (p0);
}

private native void n_onWriteSettingForModeCustomize (int p0);


	/**
	 * Creates the list on first use and then appends, so the same object may be added more than
	 * once; each entry is a strong reference that keeps the object alive until
	 * monodroidClearReferences runs.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if no reference was ever added; otherwise it empties the list but keeps it for
	 * later additions.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}

	/**
	 * Stays null until the first monodroidAddReference call.
	 */
	private java.util.ArrayList refList;
	/**
	 * One line per native method in the form name:JNI descriptor:handler, each ended by a newline;
	 * for example n_onWriteCityName:(IB)V declares an int and a byte parameter and a void return.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReadSettingForBLE:(I[BZ)V:GetOnReadSettingForBLE_IarrayBZHandler\n" +
			"n_onWriteSettingForBLE:(IZ)V:GetOnWriteSettingForBLE_IZHandler\n" +
			"n_onReadSettingForBasic:(I[B)V:GetOnReadSettingForBasic_IarrayBHandler\n" +
			"n_onWriteSettingForBasic:(I)V:GetOnWriteSettingForBasic_IHandler\n" +
			"n_onReadSettingForALM:(I[B)V:GetOnReadSettingForALM_IarrayBHandler\n" +
			"n_onWriteSettingForALM:(I)V:GetOnWriteSettingForALM_IHandler\n" +
			"n_onReadSettingForTMR:(I[B)V:GetOnReadSettingForTMR_IarrayBHandler\n" +
			"n_onWriteSettingForTMR:(I)V:GetOnWriteSettingForTMR_IHandler\n" +
			"n_onWriteSettingForHandSet:(I)V:GetOnWriteSettingForHandSet_IHandler\n" +
			"n_onWriteWfsSettingForHandSetCcc:(IZ)V:GetOnWriteWfsSettingForHandSetCcc_IZHandler\n" +
			"n_onChangedWfsSettingForHandSet:([B)V:GetOnChangedWfsSettingForHandSet_arrayBHandler\n" +
			"n_onReadCityName:(I[B)V:GetOnReadCityName_IarrayBHandler\n" +
			"n_onWriteCityName:(IB)V:GetOnWriteCityName_IBHandler\n" +
			"n_onReadSettingForSTWTargetTime:(I[B)V:GetOnReadSettingForSTWTargetTime_IarrayBHandler\n" +
			"n_onWriteSettingForSTWTargetTime:(I)V:GetOnWriteSettingForSTWTargetTime_IHandler\n" +
			"n_onReadSettingForProgramTMR:(I[B)V:GetOnReadSettingForProgramTMR_IarrayBHandler\n" +
			"n_onWriteSettingForProgramTMR:(I)V:GetOnWriteSettingForProgramTMR_IHandler\n" +
			"n_onChangedSTWControl:([B)V:GetOnChangedSTWControl_arrayBHandler\n" +
			"n_onReadSTWControl:(I[B)V:GetOnReadSTWControl_IarrayBHandler\n" +
			"n_onReadSettingForExercise:(I[B)V:GetOnReadSettingForExercise_IarrayBHandler\n" +
			"n_onWriteSettingForExercise:(I)V:GetOnWriteSettingForExercise_IHandler\n" +
			"n_onReadTideData:(I[B)V:GetOnReadTideData_IarrayBHandler\n" +
			"n_onWriteTideData:(I)V:GetOnWriteTideData_IHandler\n" +
			"n_onReadSettingForSensor:(I[B)V:GetOnReadSettingForSensor_IarrayBHandler\n" +
			"n_onWriteSettingForSensor:(I)V:GetOnWriteSettingForSensor_IHandler\n" +
			"n_onReadReminderName:(I[B)V:GetOnReadReminderName_IarrayBHandler\n" +
			"n_onWriteReminderName:(I)V:GetOnWriteReminderName_IHandler\n" +
			"n_onReadSettingForReminder:(I[B)V:GetOnReadSettingForReminder_IarrayBHandler\n" +
			"n_onWriteSettingForReminder:(I)V:GetOnWriteSettingForReminder_IHandler\n" +
			"n_onReadCountDownAlarmName:(I[B)V:GetOnReadCountDownAlarmName_IarrayBHandler\n" +
			"n_onWriteCountDownAlarmName:(I)V:GetOnWriteCountDownAlarmName_IHandler\n" +
			"n_onReadSettingForCountDownAlarm:(I[B)V:GetOnReadSettingForCountDownAlarm_IarrayBHandler\n" +
			"n_onWriteSettingForCountDownAlarm:(I)V:GetOnWriteSettingForCountDownAlarm_IHandler\n" +
			"n_onReadSettingForSTWTargetLastTime:(I[B)V:GetOnReadSettingForSTWTargetLastTime_IarrayBHandler\n" +
			"n_onWriteSettingForSTWTargetLastTime:(I)V:GetOnWriteSettingForSTWTargetLastTime_IHandler\n" +
			"n_onReadCorrectSensor:(I[B)V:GetOnReadCorrectSensor_IarrayBHandler\n" +
			"n_onWriteCorrectSensor:(I[B)V:GetOnWriteCorrectSensor_IarrayBHandler\n" +
			"n_onReadSettingForModeCustomize:(I[B)V:GetOnReadSettingForModeCustomize_IarrayBHandler\n" +
			"n_onWriteSettingForModeCustomize:(I)V:GetOnWriteSettingForModeCustomize_IHandler\n" +
			"";
		// The type name given here must match the one passed to TypeManager.Activate in the
		// constructor, since both identify the same managed counterpart.
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+RemoteWatchFeatureServiceListener, CASIO_Lib.Droid", AndroidConnectingWatch_RemoteWatchFeatureServiceListener.class, __md_methods);
	}
}
