/*
 * Keeps the phone's time correction for a watch up to date. When enabled, it registers broadcast
 * receivers, a phone-state listener and an AlarmManager timer, and turns system events into update
 * requests that onCommand routes by the intent's "action" or "reason" extra. Updates run through
 * TimeCorrectInfoUpdater one at a time, mostly only while the watch is disconnected, and the
 * TimeCorrectInfo singleton holds the shared state. Each finished update completes the wakeful
 * intent, notifies GattClientService and records an accurate-time row in the database plus a
 * comma-joined upload line. Timezone changes seen during a connection are flagged and replayed as
 * a broadcast after disconnection, and a scheduled task prunes the stored rows and uploads them
 * through Firebase. setGlobalTimeSyncEnabled(true) must come before any command does work, and
 * terminate tears it all down.
 */
package com.dradania.casiolib.gts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * GTS clock.
 * <p>Communicate with SNTP server to correct watch time.</p>
 */
public class GTSClock implements IOnConnectionStateChangeListener {
    private static final String EXTRA_TIMEZONE_AUTO = "timezone_auto";
    private static final String EXTRA_TIMEZONE_BEFORE = "timezone_before";
    public static final String EXTRA_TIMEZONE_AFTER = "timezone_after";

    /**
     * Intent action to request updating TimeCorrectInfo.
     */
    private static final String ACTION_UPDATE_TIME_CORRECT_INFO = "com.dradania.casiolib.action.UPDATE_TIME_CORRECT_INFO";
    /**
     * Intent action for timezone changed while connected.
     * <p>extra String time-zone-before ID of TimeZone before changed. (Same as {@link TimeZone#getID()})</p>
     */
    private static final String ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED = "com.dradania.casiolib.action.TIMEZONE_CHANGED_WHILE_CONNECTED";
    /**
     * Intent action for device timezone changed.
     */
    public static final String ACTION_DEVICE_TIMEZONE_CHANGED = "com.dradania.casiolib.action.DEVICE_TIMEZONE_CHANGED";

    /**
     * Bounds in seconds of the randomized delay between timer-driven updates; getNtpInterval picks
     * uniformly from 1801 to 2700 inclusive, roughly 30 to 45 minutes.
     */
    private static final int NtpInterval_MIN = 1801;
    private static final int NtpInterval_MAX = 2700;

    public static final String FORMAT_LOG_DATE_TIME = "yyyy/MM/dd HH:mm:ss.SSS";
    public static final String FORMAT_YYYYMMDD = "yyyyMMdd";
    /**
     * Pattern for GMT offset strings built from a minute count: signed whole hours, then two-digit
     * minutes, so 540 minutes gives "+9:00".
     */
    public static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

    private final GattClientService mGattClientService;

    /**
     * When true, getNtpInterval returns a fixed 300-second delay instead of the random one; the
     * same flag is also forwarded to the updater.
     */
    private boolean mGlobalTimeSyncTestEnabled;

    /**
     * GTS enabled.
     * true=GTS active
     * false=GTS inactive
     */
    private boolean mEnabled = false;

    /**
     * Connectivity changed broadcast receiver
     */
    private BroadcastReceiver mConnectivityChangedReceiver;

    /**
     * Battery changed broadcast receiver
     */
    private BroadcastReceiver mBatteryChangedReceiver;

    /**
     * GTS update broadcast receiver.
     */
    private TimeCorrectInfoUpdateRequestReceiver mUpdateRequestReceiver;

    /**
     * Airplane mode changed broadcast receiver.
     **/
    private BroadcastReceiver mAirplaneModeChangedReceiver;

    /**
     * Time changed broadcast receiver.
     */
    private BroadcastReceiver mTimeChangedReceiver;

    /**
     * Timezone changed broadcast receiver.
     */
    private BroadcastReceiver mTimezoneChangedReceiver;

    /**
     * OS Timezone auto or not.
     */
    private boolean mTimezoneAuto = true;

    /**
     * A timezone before device timezone changed.
     **/
    private String mTimezone;

    /**
     * Updater
     */
    private final TimeCorrectInfoUpdater mTimeCorrectInfoUpdater;

    /**
     * Set when an update is handed to the updater, and cleared in the load listeners' onLoad and
     * in suspend; while it is set, every further updateTimeCorrectInfo call is answered with
     * onSkipped instead of starting a second update.
     */
    private boolean isProcessingUpdateTimeCorrectInfo = false;

    /**
     * Executor for serial execution.
     */
    private ExecutorService mExecutor;
    private final Random mRandom = new Random();

    private final TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    /**
     * if the device is inside mobile network area or not.
     **/
    private boolean mMobileNetworkAreaInside;
    /**
     * Battery percentage from the last ACTION_BATTERY_CHANGED, or -1 while unknown or
     * unregistered; copied into each accurate-time log row.
     */
    private int mBatteryLevel;
    /**
     * 1 when the last battery status was charging, 0 otherwise, -1 when unknown; an int rather
     * than a boolean so that the unknown state can be stored.
     */
    private int mIsBatteryCharging;

    /**
     * Only wires dependencies; nothing is registered, scheduled or polled until
     * setGlobalTimeSyncEnabled(true) calls resume.
     */
    public GTSClock(GattClientService aGattClientService) {
        super();
        TimeCorrectInfo.getInstance().addFlowLog("Constructor");
        mGattClientService = aGattClientService;
        mTelephonyManager = (TelephonyManager) mGattClientService.getSystemService(Context.TELEPHONY_SERVICE);
        mTimeCorrectInfoUpdater = new TimeCorrectInfoUpdater(mGattClientService);
        mRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * Execute check the log db to send to Firebase.
     */
    private void executeCheckLogDb() {
        // Without a Firebase instance there is nowhere to upload, so the rows stay in the database
        // for a later poll.
        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }

        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The cutoff is now minus the remote-config "accurate_time_collect_send" minutes, measured
        // on the corrected clock; with 60 minutes it is now minus 3,600,000 ms, and the helper
        // decides from it whether an upload is due.
        long limitMillis = now - TimeUnit.MINUTES.toMillis(firebase.getLong("accurate_time_collect_send"));
        if (!dbHelper.hasAccurateTimeCollectLogToSend(limitMillis)) {
            return;
        }

        // The list is read once, and this same list is both uploaded and later deleted by id, so
        // rows inserted after this point are not touched by the callback.
        final List<AccurateTimeCollectLogInfo> accurateTimeCollectLogList = dbHelper.getAccurateTimeCollectLogList();
        if (accurateTimeCollectLogList.isEmpty()) {
            return;
        }

        // The date key is formatted in UTC as yyyyMMdd from the corrected current time, so every
        // device uses the same day boundary whatever its local zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_YYYYMMDD, Locale.ENGLISH);
        TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneUTC();
        dateFormat.setTimeZone(timeZone);
        final String date = dateFormat.format(TimeCorrectInfo.getCommonDate(now));
        AccurateTimeCollectLogValue accurateTimeCollectLogValue = new AccurateTimeCollectLogValue();
        for (AccurateTimeCollectLogInfo info : accurateTimeCollectLogList) {
            AccurateTimeCollectLogItem item = new AccurateTimeCollectLogItem(info);
            accurateTimeCollectLogValue.AddLog(item);
        }

        final String child1 = firebase.getAccurateTimeCollectLogKey(date);
        final String logMessage = date + "/" + child1 + ". Num=" + accurateTimeCollectLogList.size();
        TimeCorrectInfo.getInstance().addFlowLog("FB:ATS:Request:" + logMessage);
        Log.d(Log.Tag.FILE, "FB:ATS:Request:" + logMessage);
        // Rows are deleted only inside the completion callback, by the ids of the list that was
        // sent, not when the request is issued.
        firebase.putAccurateTimeCollectLog(date, child1, accurateTimeCollectLogValue, accurateTimeCollectLogList.size(), new Runnable() {
            @Override
            public void run() {
                TimeCorrectInfo.getInstance().addFlowLog("FB:ATS:Complete:" + logMessage);
                Log.d(Log.Tag.FILE, "FB:ATS:Complete:" + logMessage);
                for (AccurateTimeCollectLogInfo info : accurateTimeCollectLogList) {
                    dbHelper.deleteAccurateTimeCollectLog(info.mId);
                }
            }
        });
    }

    /**
     * Execute cleanup the log db.
     */
    private void executeCleanupLogDb() {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }

        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        // Rows older than now minus the remote-config "accurate_time_collect_hold" minutes are
        // deleted; with 1440 minutes the cutoff is one day, 86,400,000 ms, before the corrected
        // current time.
        long limitMillis = now - TimeUnit.MINUTES.toMillis(firebase.getLong("accurate_time_collect_hold"));
        dbHelper.deleteAccurateTimeCollectLogExpired(limitMillis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBluetoothStateChange(int aBluetoothState) {
        // Nothing to do.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
        // Nothing to do.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectionStateChange(ConnectionStateChangeArgs aConnectionStateChangeArgs) {
        Log.d(Log.Tag.GTS, "GTSClock#onConnectionStateChange aConnectionState=" + aConnectionStateChangeArgs.mConnectionState.name());
        switch (aConnectionStateChangeArgs.mConnectionState) {
            // On connect the changed-while-connected flag is cleared and the current GTS city is
            // snapshotted, so that a later disconnect can report the zone the phone had when the
            // watch connected.
            case CONNECTED:
                // store connected status when changed Timezone.
                TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(false);

                // store cityInfo.
                TimeCorrectInfo.GtsCityInfo gtsCityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo();
                TimeCorrectInfo.getInstance().setCityInfoWhileConnected(gtsCityInfo.getCityInfo());
                break;

            // On disconnect, a timezone change seen during the connection is replayed as a
            // broadcast carrying the snapshotted zone ID; the snapshot is then cleared so it
            // cannot carry into the next connection.
            case DISCONNECTED:
                if (TimeCorrectInfo.getInstance().isTimeZoneChangedWhileConnected()) {
                    reportTimezoneChangedWhileConnected();
                }
                TimeCorrectInfo.getInstance().setCityInfoWhileConnected(null);
                break;

            default:
                break;
        }
    }

    /**
     * Null-safe. Logs the intent's action and its "action" and "reason" extras, then hands the
     * intent to WakefulBroadcastReceiver.completeWakefulIntent; the update listeners call this
     * when an update finishes or is skipped.
     */
    private static void callCompleteWakefulIntent(Intent aIntent) {
        if (aIntent != null) {
            String action = aIntent.getAction();
            String extraAction = aIntent.getStringExtra("action");
            String extraReason = aIntent.getStringExtra("reason");
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#completeWakefulIntent() action=" + action + " extraAction=" + extraAction + " extraReason=" + extraReason);
            WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
        }
    }

    /**
     * Formats a time in the local time of the current GTS city: the zone's minutes, plus the DST
     * difference when summer time applies at that instant, turned into a GMT zone. Returns null
     * when no city is set. Example: a 60-minute zone with a 60-minute DST in summer gives "+2:00".
     */
    @Nullable
    private String getLocalTimeString(long aTimeMillis) {
        String localTimeStr = null;

        CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
        if (cityInfo != null) {
            int TZ = cityInfo.getTimeZone(null);
            int DST = cityInfo.getDstDiff(null);
            if (cityInfo.isSummerTime(aTimeMillis, null)) {
                TZ += DST;
            }

            TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneGMT(String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, TZ / 60, Math.abs(TZ % 60)));
            Calendar calendar = TimeCorrectInfo.getCommonCalendar(timeZone);
            SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
            dateFormat.setCalendar(calendar);
            localTimeStr = dateFormat.format(new Date(aTimeMillis));
        }
        return localTimeStr;
    }

    // Store the accurate time log to the DB and the upload log list.
    private void addAccurateTimeLog(@NonNull Result aResult) {
        // Both outputs, the database row and the upload line, are skipped entirely unless Firebase
        // exists and its "accurate_time_collect_enabled" remote flag is true.
        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }
        if (!firebase.getBoolean("accurate_time_collect_enabled")) {
            return;
        }
        String appName = mGattClientService.getApplicationInfo().loadLabel(mGattClientService.getPackageManager()).toString();
        String version = CasioLibUtil.getApplicationVersionName(mGattClientService);

        AccurateTimeCollectLogInfo accurateTimeCollectLogInfo = new AccurateTimeCollectLogInfo();
        accurateTimeCollectLogInfo.mBatteryLevel = mBatteryLevel;
        accurateTimeCollectLogInfo.mIsBatteryCharging = mIsBatteryCharging;

        List<String> list = new ArrayList<>();

        // Elapsed realtime, not wall-clock time, is the reference for the "minutes since" fields,
        // so a user changing the device clock does not distort them.
        long lastRtcMillis = SystemClock.elapsedRealtime();
        String strGtsDiff = "";
        String gtsTimeStr = "";
        // GTS fields are filled only when a city is known; otherwise the row keeps its defaults,
        // and the upload line gets an empty GTS time and an empty location diff.
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
        if (cityInfo != null) {
            int TZ = cityInfo.getTimeZone(null);
            int DST = cityInfo.getDstDiff(null);
            long gtsCurrentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
            boolean isSummerTime = cityInfo.isSummerTime(gtsCurrentTimeMillis, null);
            if (isSummerTime) {
                TZ += DST;
            }
            // Offset string from minutes: 540 gives "+9:00" and -210 gives "-3:30". It counts as
            // the location diff only when the result says the timezone library was used; otherwise
            // that column is empty.
            String gtsDiff = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, TZ / 60, Math.abs(TZ % 60));
            strGtsDiff = aResult.isUseTzLib() ? gtsDiff : "";

            TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneGMT(gtsDiff);
            Calendar calendar = TimeCorrectInfo.getCommonCalendar(timeZone);

            SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
            dateFormat.setCalendar(calendar);
            gtsTimeStr = dateFormat.format(new Date(gtsCurrentTimeMillis));

            accurateTimeCollectLogInfo.mGtsCurrentTimeMillis = gtsCurrentTimeMillis;
            accurateTimeCollectLogInfo.mGtsCurrentTime = gtsTimeStr;
            accurateTimeCollectLogInfo.mIsGtsCurrentSummerTime = isSummerTime ? 1 : 0;
        }
        List<Result.NtpData> ntpDataList = aResult.getDataList();
        int ntpDataListNum = ntpDataList.size();
        int wifiLinkSpeed = aResult.getWiFiLinkSpeed();
        String locationProvider = convertLocationProviderToString(aResult.getProvider());

        // Uses of Firebase
        accurateTimeCollectLogInfo.mDeviceBrand = Build.BRAND;
        accurateTimeCollectLogInfo.mDeviceManufacturer = Build.MANUFACTURER;
        accurateTimeCollectLogInfo.mDeviceModel = Build.MODEL;
        accurateTimeCollectLogInfo.mOSVersion = Build.VERSION.RELEASE;
        accurateTimeCollectLogInfo.mAppName = appName;
        accurateTimeCollectLogInfo.mAppVersion = version;
        // The converters return only digit strings, so Integer.valueOf cannot fail here; the row
        // stores the same code that the upload line carries as text.
        accurateTimeCollectLogInfo.mGtsUpdateReason = Integer.valueOf(convertUpdateReasonToString(aResult.getUpdateReason()));
        accurateTimeCollectLogInfo.mSimOperator = aResult.getSimOperator();
        accurateTimeCollectLogInfo.mNetworkType = aResult.getNetworkType();
        accurateTimeCollectLogInfo.mConnectionType = aResult.getConnectionType();
        // Link speed is capped at 999 so it fits three digits; the durations below are capped at
        // 9999 in the same way.
        accurateTimeCollectLogInfo.mWiFiLinkSpeed = Math.min(wifiLinkSpeed, 999);
        accurateTimeCollectLogInfo.mIsAutoTime = aResult.isAutoTime();
        accurateTimeCollectLogInfo.mIsAutoTimeZone = aResult.isAutoTimeZone();
        accurateTimeCollectLogInfo.mTimeZoneID = "";

        long osTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        String osDiff = "";
        // The row's OS offset comes from the zone ID in the result, mapped to a city, with that
        // city's DST added if it is in summer time at the device's current time.
        TimeZone timeZone = TimeZone.getTimeZone(aResult.getTimeZoneID());
        CityInfo cityInfo2 = DstWatchStateValuesCreator.getHTCityInfo(timeZone);

        int TZ = cityInfo2.getTimeZone(null);
        int DST = cityInfo2.getDstDiff(null);
        if (cityInfo2.isSummerTime(osTimeMillis, null)) {
            TZ += DST;
        }
        osDiff = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, TZ / 60, Math.abs(TZ % 60));

        accurateTimeCollectLogInfo.mOSDiff = osDiff;
        accurateTimeCollectLogInfo.mCityNo = cityInfo2.getCityNo();
        accurateTimeCollectLogInfo.mLocationProvider = Integer.valueOf(locationProvider);
        // Provider code "0" means none of network, gps or fused, so there is no fix time to
        // measure from, and the location age keeps its default.
        if (!"0".equals(locationProvider)) {
            long locationRtc = aResult.getLocationRealtime();
            // Location age in whole minutes of elapsed realtime: a fix 90 minutes old gives 90,
            // and anything above 9999 minutes is stored as 9999.
            accurateTimeCollectLogInfo.mLocPastMinutes = Math.min(TimeUnit.MILLISECONDS.toMinutes(lastRtcMillis - locationRtc), 9999);
        }
        accurateTimeCollectLogInfo.mLocDiff = strGtsDiff;
        accurateTimeCollectLogInfo.mGtsUpdateResult = Integer.valueOf(convertResultToString(aResult.isTzDSTUpdateFailed(), aResult.isOffsetUpdateFailed()));
        // A previous realtime of 0 means no earlier offset was recorded, so the past minutes stay
        // 0 rather than counting the whole uptime.
        long lastRtcMillisPrevious = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
        long gtsPastMinutes = 0;
        if (lastRtcMillisPrevious != 0) {
            gtsPastMinutes = TimeUnit.MILLISECONDS.toMinutes(lastRtcMillis - lastRtcMillisPrevious);
        }
        accurateTimeCollectLogInfo.mOffsetPastMinutes = Math.min(gtsPastMinutes, 9999);
        accurateTimeCollectLogInfo.mNtpDataListNum = ntpDataListNum;
        // Up to four NTP samples fill fixed slots in list order; samples beyond the fourth are
        // only counted in mNtpDataListNum.
        if (ntpDataListNum > 0) {
            long roundTrip = ntpDataList.get(0).getRoundtrip();
            int stratum = ntpDataList.get(0).getStratum();
            accurateTimeCollectLogInfo.mNtp1Rtt = Math.min(roundTrip, 9999);
            accurateTimeCollectLogInfo.mNtp1Stratum = stratum;
        }
        if (ntpDataListNum > 1) {
            long roundTrip = ntpDataList.get(1).getRoundtrip();
            int stratum = ntpDataList.get(1).getStratum();
            accurateTimeCollectLogInfo.mNtp2Rtt = Math.min(roundTrip, 9999);
            accurateTimeCollectLogInfo.mNtp2Stratum = stratum;
        }
        if (ntpDataListNum > 2) {
            long roundTrip = ntpDataList.get(2).getRoundtrip();
            int stratum = ntpDataList.get(2).getStratum();
            accurateTimeCollectLogInfo.mNtp3Rtt = Math.min(roundTrip, 9999);
            accurateTimeCollectLogInfo.mNtp3Stratum = stratum;
        }
        if (ntpDataListNum > 3) {
            long roundTrip = ntpDataList.get(3).getRoundtrip();
            int stratum = ntpDataList.get(3).getStratum();
            accurateTimeCollectLogInfo.mNtp4Rtt = Math.min(roundTrip, 9999);
            accurateTimeCollectLogInfo.mNtp4Stratum = stratum;
        }
        accurateTimeCollectLogInfo.mHasGpsTime = TimeCorrectInfo.getInstance().hasGpsTime();
        // The stored offset is the negated OS offset clamped to plus or minus 99,999,999, the same
        // limit convertOSTimeOffsetToString applies to the upload line.
        long OSTimeOffset = TimeCorrectInfo.getInstance().getOSTimeOffset() * -1;
        if (OSTimeOffset > 99999999) {
            accurateTimeCollectLogInfo.mOSTimeOffset = 99999999;
        } else {
            accurateTimeCollectLogInfo.mOSTimeOffset = Math.max(-99999999, OSTimeOffset);
        }

        accurateTimeCollectLogInfo.mCacheLocDiff = aResult.getDiffCacheLOC();

        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // The row is written to the database before the upload line is built; the polling task
        // later uploads and prunes these rows.
        dbHelper.insertAccurateTimeCollectLog(accurateTimeCollectLogInfo);

        // CasioLib uses. ( START from here. )
        list.add(gtsTimeStr);
        // The upload line has a fixed column order of 34 fields, counting the eight NTP columns;
        // absent values are added as empty strings so that the columns never shift.
        list.add(Build.BRAND);
        list.add(Build.MANUFACTURER);
        list.add(Build.MODEL);
        list.add(Build.VERSION.RELEASE);
        list.add(appName);
        list.add(version);
        list.add(convertUpdateReasonToString(aResult.getUpdateReason()));
        list.add(aResult.getSimOperator());
        list.add(String.valueOf(aResult.getNetworkType()));
        list.add(String.valueOf(aResult.getConnectionType()));
        list.add(String.valueOf(Math.min(wifiLinkSpeed, 999)));
        list.add(convertBooleanToString(aResult.isAutoTime()));
        list.add(convertBooleanToString(aResult.isAutoTimeZone()));
        list.add(aResult.getTimeZoneID());
        list.add(convertLngLatToString(aResult.getLatitude()));
        list.add(convertLngLatToString(aResult.getLongitude()));
        list.add(locationProvider);
        // Same location-age rule as the row, but written as an empty column when no provider is
        // known.
        if ("0".equals(locationProvider)) {
            list.add("");
        } else {
            long locationRtc = aResult.getLocationRealtime();
            list.add(String.valueOf(Math.min(TimeUnit.MILLISECONDS.toMinutes(lastRtcMillis - locationRtc), 9999)));
        }
        // Unlike the row, the upload line's OS offset uses the current device time zone rather
        // than the zone ID carried in the result.
        long osTimeMillis_ = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        String osDiff_ = "";
        CityInfo cityInfo2_ = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());

        int TZ_ = cityInfo2_.getTimeZone(null);
        int DST_ = cityInfo2_.getDstDiff(null);
        if (cityInfo2_.isSummerTime(osTimeMillis_, null)) {
            TZ_ += DST_;
        }
        osDiff_ = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, TZ_ / 60, Math.abs(TZ_ % 60));
        list.add(osDiff_);

        list.add(strGtsDiff);
        list.add(convertResultToString(aResult.isTzDSTUpdateFailed(), aResult.isOffsetUpdateFailed()));

        long lastRtcMillisPrevious_ = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
        long gtsPastMinutes_ = 0;
        if (lastRtcMillisPrevious_ != 0) {
            gtsPastMinutes_ = TimeUnit.MILLISECONDS.toMinutes(lastRtcMillis - lastRtcMillisPrevious_);
        }
        list.add(String.valueOf(Math.min(gtsPastMinutes_, 9999)));
        list.add(String.valueOf(ntpDataListNum));
        if (ntpDataListNum > 0) {
            long roundTrip = ntpDataList.get(0).getRoundtrip();
            int stratum = ntpDataList.get(0).getStratum();
            list.add(String.valueOf(Math.min(roundTrip, 9999)));
            list.add(String.valueOf(stratum));
        } else {
            // Empty pairs keep a missing sample from shifting the later columns.
            list.add("");
            list.add("");
        }
        if (ntpDataListNum > 1) {
            long roundTrip = ntpDataList.get(1).getRoundtrip();
            int stratum = ntpDataList.get(1).getStratum();
            list.add(String.valueOf(Math.min(roundTrip, 9999)));
            list.add(String.valueOf(stratum));
        } else {
            list.add("");
            list.add("");
        }
        if (ntpDataListNum > 2) {
            long roundTrip = ntpDataList.get(2).getRoundtrip();
            int stratum = ntpDataList.get(2).getStratum();
            list.add(String.valueOf(Math.min(roundTrip, 9999)));
            list.add(String.valueOf(stratum));
        } else {
            list.add("");
            list.add("");
        }
        if (ntpDataListNum > 3) {
            long roundTrip = ntpDataList.get(3).getRoundtrip();
            int stratum = ntpDataList.get(3).getStratum();
            list.add(String.valueOf(Math.min(roundTrip, 9999)));
            list.add(String.valueOf(stratum));
        } else {
            list.add("");
            list.add("");
        }
        list.add(convertBooleanToString(TimeCorrectInfo.getInstance().hasGpsTime()));
        // Written as text of the form sign, seconds, dot, milliseconds, as built by
        // convertOSTimeOffsetToString.
        list.add(convertOSTimeOffsetToString(TimeCorrectInfo.getInstance().getOSTimeOffset()));

        StringBuilder log = new StringBuilder(256);
        for (String val : list) {
            // Values are joined with commas after each value's own commas are removed, so
            // splitting the line on commas gives back the columns; a null value yields an empty
            // column.
            if (log.length() > 0) {
                log.append(",");
            }
            if (val != null) {
                log.append(trimComma(val));
            }
        }
        String logStr = log.toString();
        Log.d(Log.Tag.GTS, "Add AccurateTime log=" + logStr);
        TimeCorrectInfo.getInstance().addUploadLogList(logStr);
    }

    /**
     * AccurateTime Log dump method.
     */
    private void dumpAccurateTimeLog(@NonNull String aString) {
        // String.split drops trailing empty columns, so a line ending in empty values prints fewer
        // entries than it holds; numbering starts at 1 so each printed index matches the column
        // position.
        String[] strArray = aString.split(",");
        for (int i = 0; i < strArray.length; i++) {
            Log.Tag tag = Log.Tag.GTS;
            String msg = (i + 1) + ") " + strArray[i];
            Log.d(tag, msg);
        }
    }

    private static String trimComma(@NonNull String str) {
        // Removes every comma, so that no value can add a column to the comma-joined upload line.
        return str.replace(",", "");
    }

    // Convert UpdateResult to SendID.
    private static String convertUpdateReasonToString(@NonNull UpdateReason updateReason) {
        // Reasons map to codes 1 through 8 in declaration order; "0" is the fallback for any
        // reason the switch does not list.
        String ret = "0";
        switch (updateReason) {
            case INITIALIZE:
                ret = "1";
                break;
            case DEMO_MODE:
                ret = "2";
                break;
            case INTERVAL_TIMER:
                ret = "3";
                break;
            case NETWORK_OPERATOR_CHANGED:
                ret = "4";
                break;
            case AIRPLANE_MODE_OFF:
                ret = "5";
                break;
            case INSIDE_SERVICE_AREA_DETECTED:
                ret = "6";
                break;
            case DEVICE_TIME_CHANGED:
                ret = "7";
                break;
            case DEVICE_TIMEZONE_CHANGED:
                ret = "8";
                break;
        }
        return ret;
    }

    // Convert Latitude(緯度),Longitude(経度) to SendID.
    private static String convertLngLatToString(double val) {
        String ret = "";
        if (!Double.isNaN(val) && !Double.isInfinite(val)) {
            // Signed, with two decimals: 35.6895 becomes "+35.69" and -0.1278 becomes "-0.13"; NaN
            // and infinite values give an empty column.
            ret = String.format(Locale.ENGLISH, "%+.2f", val);
        }
        return ret;
    }

    // Convert LocationProvider to SendID.
    private static String convertLocationProviderToString(@Nullable String val) {
        // Null or unrecognised providers map to "0", which addAccurateTimeLog treats as no
        // location fix.
        String ret = "0";
        if ("network".equals(val)) {
            ret = "1";
        } else if ("gps".equals(val)) {
            ret = "2";
        } else if ("fused".equals(val)) {
            ret = "3";
        }
        return ret;
    }

    // Convert Boolean to SendID.
    private static String convertBooleanToString(boolean val) {
        String ret = "0";
        if (val) {
            ret = "1";
        }
        return ret;
    }

    // Convert OSTimeOffset to SendID.
    private static String convertOSTimeOffsetToString(long val) {
        // The offset is negated first, then split into whole seconds and three-digit milliseconds
        // of its absolute value: -1234 becomes "+1.234" and 5678 becomes "-5.678". Magnitudes
        // above 99,999,999 give "99999.999" with no sign.
        String ret = "E";

        long OSTimeOffset = val * -1;
        long abs = Math.abs(OSTimeOffset);
        if (abs > 99999999) {
            ret = "99999.999";
        } else {
            ret = String.format(Locale.ENGLISH, "%s%d.%03d", OSTimeOffset < 0 ? "-" : "+", abs / 1000, abs % 1000);
        }
        return ret;
    }

    // Convert Result to SendID.
    private static String convertResultToString(boolean isTzOk, boolean isGtsOk) {
        // Call sites pass the TZ/DST failure flag first and the offset failure flag second. Both
        // false gives "0", an offset-only failure "1", a TZ/DST-only failure "2" and both "3".
        String ret = "0";
        if (isTzOk) {
            if (isGtsOk) {
                ret = "3"; //failed all.
            } else {
                ret = "2"; // tzDST update is failed.
            }
        } else {
            if (isGtsOk) {
                ret = "1"; // time offset is failed.
            } else {
                ret = "0"; // update success.
            }
        }
        return ret;
    }

    /**
     * Listener for updating TimeCorrectInfo on load.
     */
    private class UpdateTimeCorrectInfoOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        /**
         * The broadcast intent that started this update; it is completed in onLoad or in
         * onSkipped.
         */
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;

        public UpdateTimeCorrectInfoOnLoadListener(Intent aIntent, UpdateReason aUpdateReason) {
            this.mIntent = aIntent;
            this.mUpdateReason = aUpdateReason;
        }

        @Override
        public void onLoad(@NonNull Result aResult) {
            // The in-progress flag is cleared first, so a request that arrives during the
            // notifications below is not skipped.
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#onLoad()");
            // to accept next task
            isProcessingUpdateTimeCorrectInfo = false;

            callCompleteWakefulIntent(mIntent);

            // An unknown zone takes precedence over a changed one; the change notification passes
            // the updated city's zone ID, with no previous zone.
            if (aResult.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            } else if (aResult.isTimezoneChanged()) {
                notifyTimezoneChanged(null, TimeCorrectInfo.getInstance().getCityInfo().getTimeZoneId());
            }

            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            // The accurate-time log is recorded before listeners hear of the update; the true
            // argument marks an update that really ran.
            addAccurateTimeLog(aResult);
            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            callCompleteWakefulIntent(mIntent);
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(false);
        }

        @Override
        @NonNull
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Notify the OS Timezone was unknown.
     */
    private void notifyUnknownTimezone() {
        Log.d(Log.Tag.GTS, "notifyUnknownTimezone() unknown");
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE_UNKNOWN, cityInfo);
    }

    /**
     * Notify the OS Timezone was changed from before to after.
     *
     * @param timezoneBefore the timezone ID before changed.
     * @param timezoneAfter  the timezone ID after changed.
     */
    private void notifyTimezoneChanged(String timezoneBefore, String timezoneAfter) {
        // The zone IDs are only logged; the listener receives the CHANGE type together with the
        // GTS city from TimeCorrectInfo.
        Log.d(Log.Tag.GTS, "notifyTimezoneChanged() tz-before=" + timezoneBefore + ", tz-after=" + timezoneAfter);
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE, cityInfo);
    }

    /**
     * Listener for updating TimeCorrectInfo OnTimezoneChanged.
     */
    private class UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;
        /**
         * The auto-timezone setting at the time of the change; copied into the outer GTSClock only
         * when the result reports a changed zone.
         */
        private final boolean mTimezoneAuto;
        private final String mTimezoneBefore;
        private final String mTimezoneAfter;

        public UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(Intent aIntent, UpdateReason aUpdateReason, boolean aIsAutoTimeZone, String aTimezoneBefore, String aTimezoneAfter) {
            this.mIntent = aIntent;
            this.mUpdateReason = aUpdateReason;
            this.mTimezoneAuto = aIsAutoTimeZone;
            this.mTimezoneBefore = aTimezoneBefore;
            this.mTimezoneAfter = aTimezoneAfter;
        }

        @Override
        public void onLoad(@NonNull Result aResult) {
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener#onLoad()");
            // to accept next task
            isProcessingUpdateTimeCorrectInfo = false;

            callCompleteWakefulIntent(mIntent);

            boolean isFailed = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();

            CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            // If the TZ/DST update failed or no city is known, the zone ID from the system event
            // is kept; otherwise the ID of the city the updater settled on is used.
            String timezoneAfterChanged = (isFailed || cityInfo == null) ? mTimezoneAfter : cityInfo.getTimeZoneId();

            if (aResult.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            } else if (aResult.isTimezoneChanged()) {
                // Writes the outer mTimezoneAuto, which the inner field of the same name shadows.
                GTSClock.this.mTimezoneAuto = this.mTimezoneAuto;
                notifyTimezoneChanged(this.mTimezoneBefore, timezoneAfterChanged);
            }

            // Store the last known timezone.
            mTimezone = timezoneAfterChanged;

            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            addAccurateTimeLog(aResult);
            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            callCompleteWakefulIntent(mIntent);
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(false);
        }

        @Override
        @NonNull
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    private void notifyOnGtsUpdated(boolean requested) {
        mGattClientService.notifyOnGtsUpdated(requested);
    }

    /**
     * Request updating time correct info for demo mode.
     */
    public void requestUpdateTimeCorrectInfoForDemoMode() {
        requestUpdateTimeCorrectInfo(UpdateReason.DEMO_MODE);
    }

    /**
     * No update runs here. A package-restricted broadcast carrying the reason name is sent, and
     * the update starts when an intent with that reason reaches onCommand. While disabled, only a
     * demo-mode request gets an answer, a false update notification, so its caller is not left
     * waiting.
     */
    private void requestUpdateTimeCorrectInfo(UpdateReason aUpdateReason) {
        Log.d(Log.Tag.GTS, "requestUpdateTimeCorrectInfo() aUpdateReason=" + aUpdateReason);
        if (mEnabled) {
            Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
            intent.setPackage(mGattClientService.getPackageName());
            intent.putExtra("reason", aUpdateReason.name());
            mGattClientService.sendBroadcast(intent);
        } else {
            if (aUpdateReason == UpdateReason.DEMO_MODE) {
                notifyOnGtsUpdated(false);
            }
        }
    }

    private void reportTimezoneChangedWhileConnected() {
        Log.d(Log.Tag.GTS, "reportTimezoneChangedWhileConnected()");
        // Only sent while enabled. An empty string stands for an unknown previous zone, so the
        // "time-zone-before" extra that onCommand requires is present on this broadcast.
        if (mEnabled) {
            Intent intent = new Intent(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED);
            intent.setPackage(mGattClientService.getPackageName());
            CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfoWhileConnected();
            String previous = (cityInfo != null && cityInfo.getTimeZoneId() != null) ? cityInfo.getTimeZoneId() : "";
            intent.putExtra("time-zone-before", previous);
            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * GTS update reason.
     */
    enum UpdateReason {
        /**
         * The string argument is the short label used in flow logs; the numeric upload codes come
         * from convertUpdateReasonToString instead.
         */
        INITIALIZE("Init"),
        DEMO_MODE("DemoMode"),
        INTERVAL_TIMER("Timer"),
        NETWORK_OPERATOR_CHANGED("Operator"),
        AIRPLANE_MODE_OFF("Airplane"),
        INSIDE_SERVICE_AREA_DETECTED("Inside"),
        DEVICE_TIME_CHANGED("TimeChange"),
        DEVICE_TIMEZONE_CHANGED("Timezone");

        /**
         * Text of the reason in logs.
         */
        private final String mUpdateReason;

        UpdateReason(String aLogStr) {
            this.mUpdateReason = aLogStr;
        }

        public String getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Routes a forwarded broadcast by its "action" extra; intents with no recognised action fall
     * through to the switch on the "reason" extra. Most branches start an update only while
     * enabled and with the watch disconnected, and otherwise complete the wakeful intent at once.
     */
    public void onCommand(@NonNull Intent aIntent, GattClientService.ConnectionState aConnectionState) {
        String action = aIntent.getStringExtra("action");
        Log.d(Log.Tag.GTS, "GTSClock.onCommand() extraAction=" + action);
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            if (mEnabled) {
                // A missing "isAutoTimeZone" extra is treated as automatic.
                boolean isAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);
                boolean manually = !isAutoTimeZone;

                TimeZone timeZone = null;
                String timezoneId = null;
                // Without a "time-zone" extra, the process default zone is taken as the new zone.
                if (aIntent.hasExtra("time-zone")) {
                    timezoneId = aIntent.getStringExtra("time-zone");
                    timeZone = TimeZone.getTimeZone(timezoneId);
                } else {
                    timeZone = TimeZone.getDefault();
                    timezoneId = timeZone.getID();
                }
                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed");
                TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone OFF=" + manually);
                TimeCorrectInfo.getInstance().addFlowLog("Set Tz Manually=" + manually);
                // A manual zone is stored as is; an automatic one is stored together with its
                // update time through setOSTimeZoneWithUpdateTime.
                TimeCorrectInfo.getInstance().setTimeZoneManually(manually);
                if (manually) {
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone=" + timezoneId);
                    TimeCorrectInfo.getInstance().setOSTimeZone(timeZone);
                } else {
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone(and tz-upd-time)=" + timezoneId);
                    TimeCorrectInfo.getInstance().setOSTimeZoneWithUpdateTime(timeZone);
                }
                TimeCorrectInfo.getInstance().addFlowLog("-----");

                // While connected the change is only flagged; onConnectionStateChange replays it
                // on disconnect as the while-connected action, with the zone from connect time as
                // the previous zone.
                if (aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                    // The previous zone is mTimezone, the last zone this class recorded, which the
                    // timezone listener updates once the update finishes.
                    onDeviceTimezoneChanged(aIntent, isAutoTimeZone, mTimezone, timezoneId);
                } else {
                    TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(true);
                    WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                }
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        } else if (ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED.equals(action)) {
            if (mEnabled) {
                boolean isAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);

                String timezoneBefore = null;
                if (aIntent.hasExtra("time-zone-before")) {
                    timezoneBefore = aIntent.getStringExtra("time-zone-before");
                } else {
                    // reportTimezoneChangedWhileConnected always sets this extra; an intent
                    // without it is rejected by throwing.
                    throw new IllegalArgumentException("No time-zone-before extra");
                }
                // The new zone is the OS zone that TimeCorrectInfo stored when the original change
                // was handled during the connection.
                String timezoneAfter = TimeCorrectInfo.getInstance().getOSTimeZone().getID();

                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed while connected");
                TimeCorrectInfo.getInstance().addFlowLog(timezoneBefore + " -> " + timezoneAfter);
                TimeCorrectInfo.getInstance().addFlowLog("-----");

                if (aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                    onDeviceTimezoneChanged(aIntent, isAutoTimeZone, timezoneBefore, timezoneAfter);
                } else {
                    WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                }
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            if (mEnabled && aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                // The "state" extra is the airplane-mode flag: switching it off starts an update,
                // switching it on only completes the intent.
                if (aIntent.getBooleanExtra("state", false)) {
                    onAirplaneModeOn(aIntent);
                } else {
                    onAirplaneModeOff(aIntent);
                }
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            if (mEnabled && aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                onDeviceTimeChanged(aIntent);
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (mEnabled && aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                // A missing "isInside" counts as inside. Only transitions act: outside to inside
                // starts an update and inside to outside just logs. The new state is stored in
                // either case.
                boolean isInside = aIntent.getBooleanExtra("isInside", true);
                if (!mMobileNetworkAreaInside && isInside) {
                    onInsideServiceAreaDetected(aIntent);
                } else if (mMobileNetworkAreaInside && !isInside) {
                    onOutsideServiceAreaDetected(aIntent);
                }
                mMobileNetworkAreaInside = isInside;
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        } else {
            String extraReason = aIntent.getStringExtra("reason");
            Log.d(Log.Tag.GTS, "  extraReason=" + extraReason);
            // valueOf throws for a null or unknown reason name.
            UpdateReason reason = UpdateReason.valueOf(extraReason);
            switch (reason) {
                case INITIALIZE:
                case INTERVAL_TIMER:
                    // The timer is re-armed even when no update runs, so the interval chain goes
                    // on while the watch is connected and a connected period only skips that
                    // round.
                    if (mEnabled && aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));
                    } else {
                        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                    }
                    // Set Next Task.
                    setNextTask();
                    break;
                case DEMO_MODE:
                case NETWORK_OPERATOR_CHANGED:
                    // Demo mode and an operator change update whatever the connection state;
                    // cancelling and then re-arming restarts the random interval from now.
                    if (mEnabled) {
                        // cancel AlarmManager for avoid double update.
                        cancelNextTask();

                        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));

                        // Set Next Task.
                        setNextTask();
                    } else {
                        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                        if (reason == UpdateReason.DEMO_MODE) {
                            notifyOnGtsUpdated(false);
                        }
                    }
                    break;
                case AIRPLANE_MODE_OFF:
                case INSIDE_SERVICE_AREA_DETECTED:
                case DEVICE_TIME_CHANGED:
                case DEVICE_TIMEZONE_CHANGED:
                    // These are specific action flow. Never issue these as reason.
                    throw new IllegalArgumentException("");
                default:
                    // Nothing to do.
                    break;
            }
        }
    }

    /**
     * Reset TimeCorrectInfo.
     */
    private void resetTimeCorrectInfo() {
        // An AUTO_TIME_ZONE value of 0, automatic zone off, is passed to reset as the demo-mode
        // flag; when the setting cannot be read the flag stays false.
        boolean isDemoModeOn = false;
        try {
            int autoTimeZoneEnabled = Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            if (autoTimeZoneEnabled == 0) {
                isDemoModeOn = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        TimeCorrectInfo.getInstance().reset(isDemoModeOn);
    }

    /**
     * Set GTS enabled status.
     *
     * @param aEnabled if set true, GTS is activated, otherwise GTS is deactivated.
     */
    public void setGlobalTimeSyncEnabled(boolean aEnabled) {
        Log.d(Log.Tag.GTS, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled);
        TimeCorrectInfo.getInstance().addFlowLog("set Enabled=" + aEnabled);

        // Only real transitions act. The reset precedes enabling, and mEnabled is set before
        // resume because the INITIALIZE request that resume sends is dropped while disabled. On
        // disable, suspend runs while still enabled and mEnabled turns false afterwards.
        if (!mEnabled && aEnabled) {
            resetTimeCorrectInfo();
            mEnabled = true;
            resume();
        } else if (mEnabled && !aEnabled) {
            suspend();
            mEnabled = false;
        } else {
            Log.w(Log.Tag.OTHER, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled + ", but mEnabled=" + mEnabled);
        }
    }

    public void setGlobalTimeSyncTestEnabled(boolean enabled) {
        // Stored for getNtpInterval and passed on to the updater; the shorter interval applies
        // from the next setNextTask.
        mGlobalTimeSyncTestEnabled = enabled;
        mTimeCorrectInfoUpdater.setGlobalTimeSyncTestEnabled(enabled);
    }

    /**
     * Update TimeCorrectInfo.
     */
    private void updateTimeCorrectInfo(UpdateReason aUpdateReason, final TimeCorrectInfoUpdater.IOnLoadListener aOnLoadListener) {
        TimeCorrectInfo.getInstance().addFlowLog("----------");

        if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
            // must never happen.
            Log.e(Log.Tag.GTS, "GTSClock#updateTimeCorrectInfo() Can not use mExecutor");
        }
        // Only one update runs at a time. A second request is answered at once with onSkipped,
        // which completes its wakeful intent; the flag is cleared in onLoad or in suspend.
        if (isProcessingUpdateTimeCorrectInfo) {
            Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s) ignored.", aUpdateReason.getUpdateReason()));
            aOnLoadListener.onSkipped();
        } else {
            Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s)", aUpdateReason.getUpdateReason()));
            TimeCorrectInfo.getInstance().addFlowLog(String.format("Update (%s) Started.", aUpdateReason.getUpdateReason()));
            isProcessingUpdateTimeCorrectInfo = true;

            // new Handler() binds to the calling thread's Looper, so this has to run on a thread
            // that has one.
            mTimeCorrectInfoUpdater.requestUpdateAll(aOnLoadListener, new Handler());
        }
    }

    /**
     * Clock resume.
     */
    private void resume() {
        Log.d(Log.Tag.GTS, "resume()");

        // Records the launch time in elapsed realtime before anything is registered.
        TimeCorrectInfo.getInstance().setLaunchRealtimeNow();

        // Create Executor.
        mExecutor = Executors.newSingleThreadExecutor();

        // When the setting cannot be read, mTimezoneAuto keeps its current value.
        int autoTimeZoneEnabled = 1;
        try {
            autoTimeZoneEnabled = Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            mTimezoneAuto = (autoTimeZoneEnabled == 1);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        // registerReceiver also sends the INITIALIZE update request.
        registerReceiver();

        registerListenPhoneState();

        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase != null) {
            // Start polling accurate time collect log db
            long delayMinutes = firebase.getLong("accurate_time_collect_delay");
            long intervalMinutes = firebase.getLong("accurate_time_collect_period");
            long delayMillis = TimeUnit.MINUTES.toMillis(delayMinutes);
            long intervalMillis = TimeUnit.MINUTES.toMillis(intervalMinutes);

            Log.d(Log.Tag.GTS, "PollingLogDbTask delay=" + delayMillis + ", period=" + intervalMillis);

            // The named polling task is cancelled before it is scheduled again with the
            // remote-config delay and period, both given in minutes and converted to milliseconds.
            mGattClientService.cancel("private/gts_log");
            mGattClientService.schedule("private/gts_log", new PollingLogDbTask(), delayMillis, intervalMillis);
        }

    }

    /**
     * Clock pause.
     */
    private void suspend() {
        Log.d(Log.Tag.GTS, "suspend()");

        unregisterReceiver();

        unregisterListenPhoneState();

        // Cancels the pending interval alarm, then resets TimeCorrectInfo as is done on enable.
        releaseTimer();
        resetTimeCorrectInfo();

        // shutdownNow stops the executor; clearing the in-progress flag lets the next resume start
        // an update even if one was cut off.
        mExecutor.shutdownNow();
        isProcessingUpdateTimeCorrectInfo = false;

        mGattClientService.cancel("private/gts_log");
    }

    /**
     * Clock terminate.
     */
    public void terminate() {
        Log.d(Log.Tag.GTS, "terminate()");

        TimeCorrectInfo.getInstance().addFlowLog("Terminate");

        suspend();

        // Runs after suspend, so receivers, listener, alarm and polling are already stopped when
        // the updater is closed.
        mTimeCorrectInfoUpdater.close();
    }

    /**
     * Register broadcast receivers.
     */
    private void registerReceiver() {
        // Register receiver for TimeCorrectInfo update request.
        mUpdateRequestReceiver = new TimeCorrectInfoUpdateRequestReceiver();
        // Registered before the INITIALIZE request is sent, so that broadcast has a receiver.
        mGattClientService.registerReceiver(mUpdateRequestReceiver, new IntentFilter(ACTION_UPDATE_TIME_CORRECT_INFO));

        requestUpdateTimeCorrectInfo(UpdateReason.INITIALIZE);

        // Register receiver for airplane mode changed
        mAirplaneModeChangedReceiver = new AirplaneModeChangedReceiver();
        mGattClientService.registerReceiver(mAirplaneModeChangedReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        // Register receiver for time changed
        mTimeChangedReceiver = new TimeChangedReceiver();
        mGattClientService.registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));

        mTimezoneChangedReceiver = new TimezoneChangedReceiver();
        // to check timezone change by out of apps or services.
        TimeZone default_tz = TimeZone.getDefault();

        // Store the last known timezone.
        mTimezone = default_tz.getID();
        TimeCorrectInfo.getInstance().addFlowLog("[Init] Set TzDST Tz=" + mTimezone);
        // The current default zone seeds both mTimezone, which is the "before" value of the next
        // timezone change, and the city that TimeCorrectInfo starts with.
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(default_tz);
        TimeCorrectInfo.getInstance().setCityInfoByOsTimezoneAtInitialize(cityInfo);

        // Register receiver for timezone changed
        mGattClientService.registerReceiver(mTimezoneChangedReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        // One receiver instance handles both the system timezone action and the while-connected
        // action.
        mGattClientService.registerReceiver(mTimezoneChangedReceiver, new IntentFilter(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED));

        // Check whether the device is inside the mobile network area.
        mMobileNetworkAreaInside = ConnectivityChangedReceiver.isMobileNetworkAreaInside(mGattClientService);
        // Connectivity broadcast receiver
        mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
        // mMobileNetworkAreaInside is read before this receiver is registered, so the first
        // connectivity event is compared with the real starting state.
        mGattClientService.registerReceiver(mConnectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mBatteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                if (level >= 0 && scale >= 0) {
                    // Scales the level to a percentage: level 50 with scale 200 gives 25, and with
                    // scale 100 the level is used as is. A negative level or scale means the extra
                    // was missing and is stored as -1.
                    mBatteryLevel = 100 != scale ? (level * 100 / scale) : level;
                } else {
                    mBatteryLevel = -1;
                }

                if (status >= 0) {
                    mIsBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ? 1 : 0;
                } else {
                    mIsBatteryCharging = -1;
                }
            }
        };
        // Reset to unknown before registering; ACTION_BATTERY_CHANGED is a sticky broadcast, so
        // the current battery state is delivered soon after registration.
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
        mGattClientService.registerReceiver(mBatteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterReceiver() {
        // Unregisters the six receivers that registerReceiver added; the battery values go back to
        // unknown.
        mGattClientService.unregisterReceiver(mUpdateRequestReceiver);
        mGattClientService.unregisterReceiver(mAirplaneModeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimezoneChangedReceiver);
        mGattClientService.unregisterReceiver(mConnectivityChangedReceiver);
        mGattClientService.unregisterReceiver(mBatteryChangedReceiver);

        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
    }

    private void registerListenPhoneState() {
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength aSignalStrength) {
                super.onSignalStrengthsChanged(aSignalStrength);
            }

            @Override
            public void onCellInfoChanged(List<CellInfo> aCellInfoList) {
                super.onCellInfoChanged(aCellInfoList);
                Log.d(Log.Tag.GTS, "onCellInfoChanged()");

                // With a ready SIM, an operator code that differs from the saved one requests an
                // operator-change update and is then saved, so the same operator does not trigger
                // again.
                if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String nowSimOperator = mTelephonyManager.getSimOperator();
                    String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();
                    Log.d(Log.Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                    Log.d(Log.Tag.GTS, "  savedSimOperator=" + savedSimOperator);
                    if (!TextUtils.equals(nowSimOperator, savedSimOperator)) {
                        requestUpdateTimeCorrectInfo(UpdateReason.NETWORK_OPERATOR_CHANGED);
                        TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                    }
                }
            }
        };

        // Seeds the saved operator, so the first cell-info callback is not counted as a change.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            TimeCorrectInfo.getInstance().setSimOperator(mTelephonyManager.getSimOperator());
        }

        // needs READ_PHONE_STATE,ACCESS_COARSE_LOCATION Permission.
        if (ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Without both permissions no listener is registered and operator changes go
            // undetected.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    private void unregisterListenPhoneState() {
        // LISTEN_NONE detaches the listener that registerListenPhoneState created.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void releaseTimer() {
        cancelNextTask();
    }

    /**
     * Return pending intent to pass to AlarmManager methods.
     *
     * @return pending intent.
     */
    private PendingIntent createPendingIntent() {
        // Request code -1 with the same action, package and reason every time. Extras are not part
        // of PendingIntent matching, so cancelNextTask gets a PendingIntent equal to the one
        // setNextTask armed, and FLAG_UPDATE_CURRENT refreshes its extras.
        Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
        intent.setPackage(mGattClientService.getPackageName());
        intent.putExtra("reason", UpdateReason.INTERVAL_TIMER.name());
        return PendingIntent.getBroadcast(mGattClientService, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private long getNtpInterval() {
        if (mGlobalTimeSyncTestEnabled) {
            return 60 * 5; // for test.
        }
        // nextInt(900) yields 0 to 899, and adding 1801 gives 1801 to 2700 seconds.
        return mRandom.nextInt(NtpInterval_MAX - NtpInterval_MIN + 1) + NtpInterval_MIN;
    }

    /**
     * Set time to processing next task, using AlarmManager.
     */
    private void setNextTask() {
        Log.d(Log.Tag.GTS, "setNextTask()");
        // Setting an alarm with an equal PendingIntent replaces the previous one, so at most one
        // interval alarm is pending.
        long delay = getNtpInterval();
        Log.d(Log.Tag.GTS, "  delay=" + delay);
        TimeCorrectInfo.getInstance().addFlowLog("Set Next Timer delay=" + delay);
        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // use RTC_WAKEUP so that the alarm fires even while the device sleeps; delay is in seconds.
        long triggerAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay);
        // Before KitKat, set is already exact; from KitKat on, set may be batched, so setExact
        // keeps the chosen delay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
        }
    }

    private void cancelNextTask() {
        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent());
    }

    /**
     * Called when airplane mode went on.
     */
    private void onAirplaneModeOn(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onAirplaneModeOn()");
        // Nothing to update; the intent is completed at once.
        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
    }

    /**
     * Called when airplane mode went off, to update TimeCorrectInfo.
     */
    private void onAirplaneModeOff(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onAirplaneModeOff()");
        UpdateReason reason = UpdateReason.AIRPLANE_MODE_OFF;
        // onCommand has already checked the enabled and disconnected state; the listener completes
        // the intent.
        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));
    }

    /**
     * Called when the device left the mobile network area.
     */
    private void onOutsideServiceAreaDetected(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onOutsideServiceAreaDetected()");
        TimeCorrectInfo.getInstance().addFlowLog("-----");
        TimeCorrectInfo.getInstance().addFlowLog("(Outside detected)");
        TimeCorrectInfo.getInstance().addFlowLog("-----");
        // Leaving the area starts no update, only flow-log markers.
        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
    }

    /**
     * Called when the device entered the mobile network area, to update TimeCorrectInfo.
     */
    private void onInsideServiceAreaDetected(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onInsideServiceAreaDetected()");
        UpdateReason reason = UpdateReason.INSIDE_SERVICE_AREA_DETECTED;
        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));
    }

    private void onDeviceTimeChanged(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onDeviceTimeChanged()");
        UpdateReason reason = UpdateReason.DEVICE_TIME_CHANGED;
        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));
    }

    private void onDeviceTimezoneChanged(Intent aIntent, boolean aIsAutoTimeZone, String aTimezoneBefore, String aTimezoneAfter) {
        Log.d(Log.Tag.GTS, "onDeviceTimezoneChanged() aIsAutoTimeZone=" + aIsAutoTimeZone + ", aTimezoneBefore=" + aTimezoneBefore + ", aTimezoneAfter=" + aTimezoneAfter);
        UpdateReason reason = UpdateReason.DEVICE_TIMEZONE_CHANGED;
        // The before and after zone IDs go to the listener, which notifies with them and stores
        // the final zone in mTimezone.
        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(aIntent, reason, aIsAutoTimeZone, aTimezoneBefore, aTimezoneAfter));
    }

    /**
     * Polling LogDb task on execution now.
     */
    private class PollingLogDbTask implements Runnable {
        @Override
        public void run() {
            // Expired rows are pruned first so they are not uploaded, pending rows are uploaded
            // only while collection is enabled, and a remote-config fetch is requested last.
            Log.d(Log.Tag.GTS, "PollingLogDbTask run()");
            Firebase firebase = CasioLib.getInstance().getFirebase();
            if (firebase == null) {
                return;
            }

            // Execute cleanup Log DB
            executeCleanupLogDb();

            // Execute check Log Db if accurate time collect logging is enabled.
            if (firebase.getBoolean("accurate_time_collect_enabled")) {
                executeCheckLogDb();
            }

            firebase.fetchRemoteConfig();
        }
    }
}
