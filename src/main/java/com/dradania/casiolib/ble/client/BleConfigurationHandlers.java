/*
 * Drives the per-model setup that runs after a watch connects over Bluetooth LE, and folds
 * analytics logs read from the watch into per-day status rows in the database. createHandler picks
 * a handler class from the device type and, for three models, from the connect type. Each handler
 * reacts to integer message codes by issuing the next read or write request on the shared
 * BleConfiguration, or by posting another code to itself to skip or repeat a step. Several models
 * split the work into a first-half task, which identifies the connection, and a second-half task
 * chosen from the kinds-of-connection value read from the watch.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.R;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.AutoHandSetInfo;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.GetTimeLogInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.StatusInfo;
import com.dradania.casiolib.application.WatchInfo.TimeDataType;
import com.dradania.casiolib.ble.client.BleConfiguration.ConfigurationHandlerBase;
import com.dradania.casiolib.ble.client.BleConfiguration.FailureCause;
import com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.ISequenceCallback;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.TimeOutType;
import com.dradania.casiolib.ble.client.GattClientService.ConnectType;
import com.dradania.casiolib.ble.client.GattClientService.ConnectionState;
import com.dradania.casiolib.ble.client.WatchRamDataWriter.RamDataType;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fully configuration handler class.
 *
 */
public class BleConfigurationHandlers {
    /**
     * Used only when isWaitOnFirstWrite() returns true. The handler's own thread then sleeps this
     * long on message 2, before the first request of the chain, so every later step starts 2000 ms
     * later as well.
     */
    private static final int WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED = 2000; // [ms]
    /** Wait time after NOTIFIED_SETTING. */
    private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING = 500; // [ms]
    /** Wait time before finishing. */
    private static final int WAIT_TIME_ON_FINISHED = 1500; // [ms]
    /** Wait time on write Immediate Alert. */
    private static final int WAIT_TIME_WRITE_IAS_AL = 100; // [ms]

    /** The response time for an error at old connection. (25 seconds) */
    private static final long TIMEOUT_RESPONSE_TIME_AT_OLD = TimeUnit.SECONDS.toMillis(25); // [ms]

    /** The response time for an error. (60 seconds) */
    private static final long TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60); // [ms]

    /** The response time for an error at find me. (10 seconds) */
    private static final long TIMEOUT_RESPONSE_TIME_AT_FIND_ME = TimeUnit.SECONDS.toMillis(10); // [ms]

    /**
     * Returns a music application name to be used for music control.
     * @param context The context
     * @return a music application name to be used for music control
     */
    private static String getMusicAppControlName(Context context) {
        // Looks up the string resource whose id is held in the library config, so the result
        // changes only if that id changes. The type-B handler calls this once, in its constructor,
        // and writes the same name on both of its CDKC passes.
        return context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    /**
     * Returns the application control name from the settings.
     * @param context The context
     * @return app control name
     */
    private static String getSettingAppControlName(Context context) {
        // The name comes from stored preferences and is read again on each call, not cached. Only
        // the handler that writes CDKC on message 7 uses it, and it reads the value at that step.
        return CasioLibPrefs.getAppControlName(context);
    }

    /**
     * Returns a DST version.
     * @return DST version
     */
    public static int getDstVersion() {
        // Walks from the library's air data down to the DST info and returns the watch-side
        // version number. Handlers that compare DST versions read it once when they are built, so
        // a change made later during the same connection is not seen by them.
        return CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().getWatchVersion();
    }

    /**
     * Send dst rule updated notification.
     * @param context The context
     * @param watchVersion the watch version
     */
    private static void sendDstRuleUpdatedNotification(Context context, int watchVersion) {
        Log.d(Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
        // The message is the localized text for the time-zone rule update. The logged version is
        // the one that was written to the watch.
        String message = context.getString(R.string.lib_the_watch_s_time_zone);

        // The notifier receives the text and the value 3 unchanged. Callers reach this only after
        // message 101 or 100 set their updated-DST flag during the current connection.
        CasioLibUtil.notifyMessage(context, message, 3);

        Log.d(Tag.OTHER, "[WDEF] new watch-ver=" + watchVersion);
    }
    /**
     * Update watch data on connected.
     * @param handlerBase The configuration handler base
     * @param kindsOfConnection The value of BLEF kinds of connection
     */
    private static void updateWatchDataOnConnected(ConfigurationHandlerBase handlerBase, int kindsOfConnection) {
        final BleConfiguration bleConfiguration = handlerBase.getConfiguration();
        final WatchInfo watchInfo = bleConfiguration.getWatchInfo();

        // Only kind 3 appends an auto-connect history entry. Every other kind skips this and goes
        // straight to stamping the latest set time.
        if (kindsOfConnection == 3) {
            // Auto
            watchInfo.addAutoConnectHistory();
        }
        // The stamp comes from TimeCorrectInfo rather than the plain system clock. saveWatchInfo
        // below persists it together with any history entry added above, before the status row is
        // touched.
        watchInfo.setTime(TimeDataType.SET_TIME_LATEST, TimeCorrectInfo.getInstance().currentTimeMillis());

        final GattClientService bleClientService = handlerBase.getGattClientService();
        bleClientService.saveWatchInfo(watchInfo);

        // Update StatusInfo.
        StatusInfo statusInfo = getTodayWatchStatus(watchInfo.getDevice());
        // Counts this connection as one time setting on today's row. getTodayWatchStatus may hand
        // back a row that exists only in memory; the insert-or-update below creates it in that
        // case.
        statusInfo.addSetTimeCount(1);
        List<StatusInfo> statusInfoList = new ArrayList<StatusInfo>(1);
        statusInfoList.add(statusInfo);

        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // Because the one-element list goes through insert-or-update, each call on the same day
        // adds exactly one. A row holding a set-time count of 4 becomes 5, and a second connection
        // later that day makes it 6.
        dbHelper.insertOrUpdateWatchStatusList(watchInfo.getDevice(), statusInfoList);
    }

    /**
     * Returns today's watch status. (If none, a new status is returned.)
     * @param pairedDevice The paired device.
     * @return today's watch status
     */
    private static StatusInfo getTodayWatchStatus(BluetoothDevice pairedDevice) {
        final long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        final CasioLibDBHelper appDbHelper = CasioLib.getInstance().getDBHelper();
        // Today's day key is computed from the corrected clock. The query asks for every row from
        // that key up to Integer.MAX_VALUE, so rows with later keys can also come back; the loop
        // below keeps only an exact match.
        final int todayInt = StatusInfo.getDateFromTime(currentTimeMillis);
        // Get watch status.
        final List<StatusInfo> watchStatus = appDbHelper.getWatchStatusList(pairedDevice, todayInt, Integer.MAX_VALUE);
        StatusInfo target = null;
        for (StatusInfo info : watchStatus) {
            if (info.getDate() == todayInt) {
                target = info;
                break;
            }
        }
        // A fresh row exists only in memory at this point. The caller has to write it, as
        // updateWatchDataOnConnected does, or it is lost.
        if (target == null) {
            target = new StatusInfo(todayInt);
        }
        return target;
    }

    /**
     * Update Google Analytics Data.
     * @param handlerBase The configuration handler base
     * @param kindsOfConnection The value of BLEF kinds of connection
     * @param analyticsInfo The watch google analytics info
     */
    private static void updateGoogleAnalyticsData(ConfigurationHandlerBase handlerBase, int kindsOfConnection,
            WatchGoogleAnalyticsInfo analyticsInfo) {

        final BleConfiguration bleConfiguration = handlerBase.getConfiguration();
        final WatchInfo watchInfo = bleConfiguration.getWatchInfo();
        final BluetoothDevice device = watchInfo.getDevice();
        final long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();

        // Check Sleep
        final long getGoogleAnalyticsLatest = watchInfo.getTime(TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST); // [ms] UTCTime
        // Sleep data counts as out of range when more than 30 days, 2,592,000,000 ms, have passed
        // since the last analytics fetch. In that case the sleep callback stores 0 for today
        // instead of adding to the stored value.
        final boolean isDisableSleep = ((currentTimeMillis - getGoogleAnalyticsLatest) > TimeUnit.DAYS.toMillis(30));

        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        final List<StatusInfo> watchStatus;
        {
            // Get the status of the past week (UTC Time)
            final Calendar defaultTime = TimeCorrectInfo.getCommonCalendarUTC(currentTimeMillis);
            // Going back 6 days from today gives a window of 7 days that includes today. If
            // today's date is the 10th, rows from the 4th onward are loaded, and the day-by-day
            // helpers below find those days' rows in this list instead of creating new ones.
            defaultTime.add(Calendar.DATE, -6);
            final int pastDate = StatusInfo.getDateFromTime(defaultTime.getTimeInMillis());
            watchStatus = dbHelper.getWatchStatusList(device, pastDate, Integer.MAX_VALUE);
        }
        // Every helper below edits rows in the same watchStatus list or appends new ones to it.
        // Nothing goes to the database until the single insert-or-update at the end, so the list
        // must not be replaced between these calls.
        updateGoogleAnalyticsBatteryData(analyticsInfo, watchInfo, currentTimeMillis, watchStatus);
        updateGoogleAnalyticsChargePowerData(analyticsInfo, watchInfo, currentTimeMillis, watchStatus);
        updateGoogleAnalyticsSleepTimeData(analyticsInfo, watchInfo, currentTimeMillis, isDisableSleep, watchStatus);
        updateGoogleAnalyticsAutoTimeLogData(analyticsInfo, currentTimeMillis, watchStatus);
        // The get-time helper also moves GET_TIME_CONNECTION_LATEST_TIME forward in memory and
        // notifies the service of the time log history. Both happen before the WatchInfo and
        // status rows are saved below.
        updateGoogleAnalyticsGetTimeLogData(handlerBase, kindsOfConnection, analyticsInfo, watchInfo, watchStatus);
        updateGoogleAnalyticsAutoHandSetData(analyticsInfo, watchInfo, watchStatus);

        // Update latest date.
        watchInfo.setTime(TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST, currentTimeMillis);
        // Saving WatchInfo here stores both the analytics fetch time just set and the get-time
        // marker moved by the helper above. The stored marker keeps log entries that were already
        // counted from being counted again on the next connection.
        final GattClientService bleClientService = handlerBase.getGattClientService();
        bleClientService.saveWatchInfo(watchInfo);

        // Save update data on DB.
        dbHelper.insertOrUpdateWatchStatusList(device, watchStatus);
    }

    private static void updateGoogleAnalyticsBatteryData(WatchGoogleAnalyticsInfo watchAnalyticsInfo,
            WatchInfo watchInfo, long currentTimeMillis, final List<StatusInfo> watchStatus) {
        // Battery peaks are folded in only when the watch info allows digital attention updates.
        // Each array value is one day's peak, with index 0 for today and higher indices going back
        // in time.
        if (watchInfo.isEnableUpdateDigitalAttentionData()) {
            setOneWeekStatusInfo(currentTimeMillis, watchStatus, watchAnalyticsInfo.getBatteryPeakOnWeekLog(watchInfo.getDeviceType()),
                    new SetOneWeekStatusCallback() {
                @Override
                public void updateData(StatusInfo statusInfo, int value, boolean isFirstData) {
                    // A day's stored peak only rises. A stored 40 stays 40 when 35 arrives and
                    // becomes 55 when 55 arrives; negative values never reach this callback
                    // because isEnableData rejects them.
                    if (statusInfo.getBatteryPeak() < value) {
                        statusInfo.setBatteryPeak(value);
                    }
                }
                @Override
                public boolean isEnableData(int value) {
                    return (value >= 0);
                }
              }
            );
        }
    }

    private static void updateGoogleAnalyticsChargePowerData(WatchGoogleAnalyticsInfo watchAnalyticsInfo,
            WatchInfo watchInfo, long currentTimeMillis, final List<StatusInfo> watchStatus) {
        if (watchInfo.isEnableUpdateDigitalAttentionData()) {
            setOneWeekStatusInfo(currentTimeMillis, watchStatus, watchAnalyticsInfo.getChargePowerOneWeekLog(),
                    new SetOneWeekStatusCallback() {
                @Override
                public void updateData(StatusInfo statusInfo, int value, boolean isFirstData) {
                    // Today's value, flagged isFirstData, always overwrites the stored one. Older
                    // days are filled only while their stored value is still negative, so a day
                    // already recorded as 12 keeps 12 even if a later log reports 15 for it.
                    if (isFirstData || (statusInfo.getChargePowerDa() < 0)) {
                        statusInfo.setChargePowerDa(value);
                    }
                }
                @Override
                public boolean isEnableData(int value) {
                    return (value >= 0);
                }
              }
            );
        }
        // This total is written regardless of the digital attention setting, for every day whose
        // value is not negative. It always overwrites what the row held, so the latest log wins on
        // each of those days.
        setOneWeekStatusInfo(currentTimeMillis, watchStatus, watchAnalyticsInfo.getChargePowerTotalOneWeekLog(currentTimeMillis),
                new SetOneWeekStatusCallback() {
            @Override
            public void updateData(StatusInfo statusInfo, int value, boolean isFirstData) {
                statusInfo.setChargePower(value);
            }
            @Override
            public boolean isEnableData(int value) {
                return (value >= 0);
            }
          }
        );
    }

    private static void updateGoogleAnalyticsSleepTimeData(WatchGoogleAnalyticsInfo watchAnalyticsInfo,
            WatchInfo watchInfo, long currentTimeMillis, final boolean isDisableSleep, final List<StatusInfo> watchStatus) {
        if (watchInfo.isEnableUpdateDigitalAttentionData()) {
            // Wrapping the single sleep value in a one-element array makes setOneWeekStatusInfo
            // apply it to today's row only.
            setOneWeekStatusInfo(currentTimeMillis, watchStatus,
                    new int[] {watchAnalyticsInfo.getSleepTime()},
                    new SetOneWeekStatusCallback() {
                @Override
                public void updateData(StatusInfo statusInfo, int value, boolean isFirstData) {
                    if (isDisableSleep) { // Initialization when out of range
                        statusInfo.setSleepTime(0);
                    } else if (statusInfo.getSleepTime() < 0) { // : First
                        statusInfo.setSleepTime(value);
                    } else {
                        // Sleep accumulates across connections on the same day: a stored 120 plus
                        // an incoming 30 gives 150. A negative stored value, handled in the branch
                        // above, is replaced rather than added to.
                        statusInfo.setSleepTime(statusInfo.getSleepTime() + value);
                    }
                }
                @Override
                public boolean isEnableData(int value) {
                    return (value >= 0);
                }
              }
            );
        }
    }

    private static void updateGoogleAnalyticsAutoTimeLogData(WatchGoogleAnalyticsInfo watchAnalyticsInfo,
            long currentTimeMillis, final List<StatusInfo> watchStatus) {
        final int setTimeOtherBLECount = watchAnalyticsInfo.getAutoTimeCountOtherBLE();
        // A count of zero or less leaves every row untouched and adds nothing to the list.
        if (setTimeOtherBLECount <= 0) {
            return; // Nothing
        }
        final long nowMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The hour test reads the calendar built from the currentTimeMillis argument, while the
        // shifted date uses a fresh read of the corrected clock. At 22:30 on that calendar the
        // count goes to tomorrow's row; at 21:59 it goes to today's.
        final Calendar localCalendarInUTC = TimeCorrectInfo.getCommonCalendarUTC(currentTimeMillis);
        // From 22:00 on, the count belongs to the next day.
        final long diffTimeMillis = (localCalendarInUTC.get(Calendar.HOUR_OF_DAY) >= 22)
                ? nowMillis + TimeUnit.DAYS.toMillis(1)
                : nowMillis;
        final int targetDate = StatusInfo.getDateFromTime(diffTimeMillis);
        StatusInfo targetStatTmp = null;
        for (StatusInfo statusInfo : watchStatus) {
            if (statusInfo.getDate() == targetDate) {
                targetStatTmp = statusInfo;
                break;
            }
        }
        // Tomorrow's row is usually not in the loaded week, so it is appended here without a
        // database read. The caller's final insert-or-update then creates or updates it.
        if (targetStatTmp == null) {
            targetStatTmp = new StatusInfo(targetDate);
            watchStatus.add(targetStatTmp);
        }
        final StatusInfo targetStat = targetStatTmp;
        // The count is set, not added, so a later connection on the same target day replaces the
        // earlier count with the watch's current one.
        targetStat.setSetTimeOtherBLECount(setTimeOtherBLECount);
    }

    private static void updateGoogleAnalyticsGetTimeLogData(ConfigurationHandlerBase baseHandler, int kindsOfConnection,
            WatchGoogleAnalyticsInfo watchAnalyticsInfo, WatchInfo watchInfo, final List<StatusInfo> watchStatus) {

        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        final BluetoothDevice device = watchInfo.getDevice();

        List<GetTimeLogInfo> getTimeLogHistory = watchAnalyticsInfo.getGetTimeLogHistory();
        final long lastGetTimeLogTime = watchInfo.getTime(TimeDataType.GET_TIME_CONNECTION_LATEST_TIME);
        // The history must be ordered newest first. The loop stops at the first entry at or before
        // the last recorded time, and the marker saved below is taken from index 0. With a last
        // recorded time of 10:00 and entries at 12:00, 11:00 and 09:00, the first two are counted
        // and the loop stops at 09:00.
        for (GetTimeLogInfo info : getTimeLogHistory) {
            final long getTimeConnectionTime = info.mCalendar.getTimeInMillis();
            if (getTimeConnectionTime <= lastGetTimeLogTime) {
                break; // Already registered.
            }
            // Entries with neither GPS nor radio counts change no row, but they still fall inside
            // the range that the new marker covers, so they are never looked at again.
            if (info.mGpsTimePlaceCount > 0 || info.mRadioSignalCount > 0) {
                final int getTimeConnectionDate = StatusInfo.getDateFromTime(getTimeConnectionTime);
                StatusInfo targetStat = null;
                for (StatusInfo statusInfo : watchStatus) {
                    if (statusInfo.getDate() == getTimeConnectionDate) {
                        targetStat = statusInfo;
                        break;
                    }
                }
                // Days outside the loaded week are read from the database first, so their existing
                // counts are kept, and then appended to the list for the final save. Only when the
                // database has no row for that day is an empty one created.
                if (targetStat == null) {
                    targetStat = dbHelper.getWatchStatus(device, getTimeConnectionDate);
                    if (targetStat == null) {
                        targetStat = new StatusInfo(getTimeConnectionDate);
                    }
                    watchStatus.add(targetStat);
                }
                {   // Update the GPS time and place count.
                    if (info.mGpsTimePlaceCount > 0) {
                        if (watchInfo.isEnableUpdateDigitalAttentionData()) {
                            // A negative stored GPS count is treated as unset, so the first value
                            // replaces it. After that the counts add up: 2 on one connection and 3
                            // on the next gives 5.
                            if (targetStat.getGpsTimePlaceGetCount() < 0) {
                                targetStat.setGpsTimePlaceGetCount(info.mGpsTimePlaceCount);
                            } else {
                                targetStat.setGpsTimePlaceGetCount(
                                        targetStat.getGpsTimePlaceGetCount() + info.mGpsTimePlaceCount);
                            }
                        }
                        // The GPS count also adds to the set-time count, and this happens even
                        // when digital attention updates are off and the GPS count itself was left
                        // alone.
                        targetStat.addSetTimeCount(info.mGpsTimePlaceCount);
                    }
                }
                {  // Update the radio signal count.
                    // Radio signal counts add only to the set-time count. A day with 2 GPS and 1
                    // radio entries therefore gains 3 set-time counts.
                    final int targetCount = info.mRadioSignalCount;
                    if (targetCount > 0) {
                        targetStat.addSetTimeCount(targetCount);
                    }
                }
            }
        }
        // Only the in-memory marker moves here. It reaches storage when the caller saves WatchInfo
        // after all helpers have run; an empty history leaves the marker where it was.
        if (getTimeLogHistory.size() > 0) {
            watchInfo.setTime(TimeDataType.GET_TIME_CONNECTION_LATEST_TIME,
                    getTimeLogHistory.get(0).mCalendar.getTimeInMillis());
        }

        // Do notify GetTime-Connection log.
        List<Calendar> timeLogHistory = new ArrayList<Calendar>();
        // Every entry is passed on, including the older ones that the loop above skipped as
        // already recorded.
        for (GetTimeLogInfo info : getTimeLogHistory) {
            timeLogHistory.add(info.mCalendar);
        }

        GattClientService bleClientService = baseHandler.getGattClientService();
        // The service receives the device, the full time list, the kind of connection and whether
        // this is a new connection. It is notified whether or not any row changed.
        bleClientService.notifyOnUpdateTimeConnectionLogHistory(device, timeLogHistory,
                kindsOfConnection, baseHandler.isNewConnect());
    }

    private static void updateGoogleAnalyticsAutoHandSetData(WatchGoogleAnalyticsInfo watchAnalyticsInfo,
            WatchInfo watchInfo, final List<StatusInfo> watchStatus) {

        // Hand-setting flags are merged only when digital attention updates are allowed; otherwise
        // the log is ignored entirely.
        if (watchInfo.isEnableUpdateDigitalAttentionData()) {
            final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            final BluetoothDevice device = watchInfo.getDevice();

            // Get Auto HandSet log.
            for (AutoHandSetInfo handset : watchAnalyticsInfo.getAutoHandsetLog()) {
                // Entries whose hand value is zero or negative are skipped before any row is
                // looked up or fetched.
                if (handset.mAutoHandSetHands <= 0) {
                    continue;
                }
                final int getTimeConnectionDate = StatusInfo.getDateFromTime(handset.mCalendar.getTimeInMillis());
                StatusInfo targetStat = null;
                for (StatusInfo statusInfo : watchStatus) {
                    if (statusInfo.getDate() == getTimeConnectionDate) {
                        targetStat = statusInfo;
                        break;
                    }
                }
                // As in the get-time helper, a missing day is read from the database before a new
                // row is made, so older flags survive, and the row then joins the list that the
                // caller saves.
                if (targetStat == null) {
                    targetStat = dbHelper.getWatchStatus(device, getTimeConnectionDate);
                    if (targetStat == null) {
                        targetStat = new StatusInfo(getTimeConnectionDate);
                    }
                    watchStatus.add(targetStat);
                }
                final int autoHandSetHands = targetStat.getAutoHandSetHands();
                // Flags are merged with bitwise OR, so bits are only ever set and never cleared. A
                // stored 0b0101 with an incoming 0b0011 becomes 0b0111.
                targetStat.setAutoHandSetHands(handset.mAutoHandSetHands | autoHandSetHands);
            }
        }
    }

    /**
     * This interface provides callback methods for operating the status represented by one week.
     */
    private interface SetOneWeekStatusCallback {
        /**
         * Receives one day's row, the value for that day, and whether the value is the first array
         * element, which is today's entry.
         */
        void updateData(StatusInfo statusInfo, int value, boolean isFirstData);
        /**
         * Called before any row is looked up; every implementation in this class returns false for
         * negative values, so those days are skipped.
         */
        boolean isEnableData(int value);
    }

    /**
     * Process to update the status represented by one week.
     * @param currentTimeMillis The current time [ms] UTC
     * @param watchStatus The watch status
     * @param values The values, one per day going back from today
     * @param callback The set status callback
     */
    private static void setOneWeekStatusInfo(final long currentTimeMillis, final List<StatusInfo> watchStatus,
            int values[], SetOneWeekStatusCallback callback) {
        // Weekly status update
        boolean isFirstData = true;
        // The calendar starts at today and steps back one day per array element, so values[i]
        // belongs to the day i days before today. For {5, -1, 7}, today gets 5 with isFirstData
        // true, yesterday is skipped, and two days ago gets 7 with isFirstData false.
        final Calendar pastLogTime = TimeCorrectInfo.getCommonCalendarUTC(currentTimeMillis);
        for (int value : values) {
            if (callback.isEnableData(value)) {
                final int targetDate = StatusInfo.getDateFromTime(pastLogTime.getTimeInMillis());
                StatusInfo targetStat = null;
                for (StatusInfo statusInfo : watchStatus) {
                    if (statusInfo.getDate() == targetDate) {
                        targetStat = statusInfo;
                        break;
                    }
                }
                // A missing day gets a new row appended without a database read. Only rows that
                // the caller already loaded keep their stored values.
                if (targetStat == null) {
                    targetStat = new StatusInfo(targetDate);
                    watchStatus.add(targetStat);
                }
                callback.updateData(targetStat, value, isFirstData);
            }
            // The step back runs even when the value was rejected, so the array index and the day
            // offset stay aligned.
            pastLogTime.add(Calendar.DAY_OF_MONTH, -1);
            // The flag drops after the first element even when that element was filtered out. If
            // values[0] is rejected, no later day is ever reported as first data.
            isFirstData = false;
        }
    }

    /**
     * Create ConfigurationHandler class that matches devicetype and connection.
     * @param deviceType
     *            DeviceType
     * @param connectType
     *            ConnectType
     * @param looper
     *            The Looper to be receiving the request.
     * @param configuration
     *            a monitor that notifies the result.
     * @return ConfigurationHandler
     */
    public static ConfigurationHandlerBase createHandler(DeviceType deviceType, ConnectType connectType,
            Looper looper, BleConfiguration configuration) {
        // A null device type falls back to the two-key type-A handler rather than failing.
        if (deviceType == null) {
            deviceType = DeviceType.GSHOCK_TYPE_A_2KEY;
        }

        Log.d(Tag.BLUETOOTH, "Configuration " + "DegviceType=" + deviceType + ", ConnectType=" + connectType);

        // Several device types share one handler class. Only three cases look at the connect type,
        // and any value other than NORMAL sends them to the shared find-me handler.
        switch (deviceType) {
        case GSHOCK_TYPE_A_2KEY:
        case GSHOCK_TYPE_A_3KEY: {
            return new GshockTypeAHandler(looper, configuration);
        }
        case GSHOCK_TYPE_B_2KEY:
        case GSHOCK_TYPE_B_3KEY: {
            return new GshockTypeBHandler(looper, configuration);
        }
        case CASIO_STB_1000: {
            return new CasioStb1000Handler(looper, configuration);
        }
        case CASIO_EQB_500: {
            // Only a NORMAL connection gets the full setup handler here. A null or any other
            // connect type falls through to the find-me handler.
            if (connectType == ConnectType.NORMAL) {
                return new CasioEqb500Handler(looper, configuration);
            }
            // Otherwise, a find me connection.
            return new CasioEqb500FindMeHandler(looper, configuration);
        }
        case CASIO_EQB_510: {
            if (connectType == ConnectType.NORMAL) {
                return new CasioEqb510Handler(looper, configuration);
            }
            // Otherwise, a find me connection.
            return new CasioEqb500FindMeHandler(looper, configuration);
        }
        case CASIO_ECB_500: {
            if (connectType == ConnectType.NORMAL) {
                return new CasioEcb500Handler(looper, configuration);
            }
            // Otherwise, a find me connection.
            return new CasioEqb500FindMeHandler(looper, configuration);
        }
        case SHEEN_SHB_100:
        case SHEEN_SHB_200:
        case CASIO_EQB_600:
        case CASIO_EQB_700: {
            return new CasioShb100Handler(looper, configuration);
        }
        case CASIO_EQB_501: {
            // The boolean tells the shared handler whether message 6 reads the module ID. It is
            // false for this type, so the module ID and serial steps are skipped, and true for the
            // next case.
            return new QW5519Handler(looper, configuration, false);
        }
        case GST_B100: {
            return new QW5519Handler(looper, configuration, true);
        }
        case MRG_G2000:
        case OCW_G2000:
        case GPW_2000: {
            return new QW5501Handler(looper, configuration);
        }
        case MODID_TEST_5501: {
            return new ModidTest5501Handler(looper, configuration);
        }
        case MRG_B1000:
        case LIW_B1000:
        case OCW_S4000:
        case MTG_B1000:
        case OCW_T3000: {
            return new QW5526Handler(looper, configuration);
        }
        case GMA_B800:
        case GBD_800:
        case BSA_B100:
        case GBA_800: {
            return new QW5554Handler(looper, configuration);
        }
        case GPR_B1000: {
            return new QW3452Handler(looper, configuration);
        }
        case GR_B100:
        case ECB_800:
        case ECB_900:
        case GMW_B5000:
        case GW_B5600:
        case GST_B200: {
            return new QW3459_5536Handler(looper, configuration);
        }
        case PRT_B50: {
            return new QW5594Handler(looper, configuration);
        }
        case GMC_B100:
        case GG_B100: {
            return new QW5594Handler(looper, configuration);
        }
        case OCW_T200:
        case GWR_B1000: {
            return new QW5588Handler(looper, configuration);
        }
        case OCW_B1200:
        case OCW_S5000: {
            return new QW5603Handler(looper, configuration);
        }
        case EQB_1000: {
            return new QW5604Handler(looper, configuration);
        }
        case OCW_B1300:
        case OCW_B1400: {
            return new QW5603Handler(looper, configuration);
        }
        // A device type without a case here throws UnsupportedOperationException, so a new
        // DeviceType constant needs its own case.
        default: {
            throw new UnsupportedOperationException("Unsupported device type:" + deviceType);
        }
        }
    }

    /**
     * Handler task interface used in each model.
     */
    private interface IHandlerTask {
        /**
         * Lets a handler swap its message handling at run time. The owning handler forwards each
         * message to whichever task is current and replaces the task as the connection moves from
         * its first half to its second.
         */
        void onHandleMessage(int what, Object obj);
    }

    /**
     * Handler class for QW5501.
     */
    private static final class QW5501Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Filled on message 102 and read on message 35, which forwards it before writing the time.
         * It stays null when message 102 arrived without an analytics object.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5501Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            // Overrides the base step so that the watch settings held in air data for this kind
            // are written first. The watch name is written, through nextReadKindsOfConnection,
            // only after that sequence reports onFinish.
            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Second-half steps for connections that are not find me, STW or location indicator. Each
         * case handles one message code by issuing the next request or posting another code, until
         * message 200 ends the setup.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] sbleValue = (byte[])obj;
                        // The value read from the watch is first stored in the configuration and
                        // then written back to it. A missing or non-byte payload posts 999
                        // instead.
                        bleConfiguration.updateCwfsSBLE(sbleValue);
                        bleConfiguration.requestWriteCwfsSBLE(sbleValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // CWFS:MID
                    bleConfiguration.requestReadCwfsModuleId();
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    // A missing payload reaches the creator as null rather than stopping the
                    // chain, and the write below is requested either way.
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        // Runs only when analytics arrived on message 102, the device type sends
                        // analytics, and the size check passes. The time write below follows in
                        // every case.
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    // Kind 3 is the automatic connection. Kinds 3 and 4 take the write that does
                    // not wait for a response; every other kind uses the acknowledged write.
                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        // The object is kept even when it has no status data, so message 35 can
                        // still forward it. Only its status data goes into the daily rows.
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                        if (mWatchGoogleAnalyticsInfo.hasWatchStatusData()) {
                            updateGoogleAnalyticsData(getBaseHandler(), mKindsOfConnection, mWatchGoogleAnalyticsInfo);
                        }
                    }
                    // Air data is written after this step whether the payload was valid or not.
                    bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    break;
                }
                case 108: {
                    bleConfiguration.requestWriteCwfsLeapSecondInformation();
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes != null) {
                        // The string form of the bytes is what gets compared with, and stored as,
                        // the module ID.
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        // Only a non-empty ID that differs from the stored one replaces it, and
                        // then the stored serial is cleared as well. The serial request below runs
                        // whenever bytes were read, changed or not.
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }
                    // This model passes true for every kind. It picks END when the new-connection
                    // flag is set and ABORT otherwise, with no check of the kind of connection.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    }
                    break;
                }
                case 112: {
                    // Reads the watch's DST state; the result is handled under message 34.
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT and no pause. All other kinds
                    // sleep 1000 ms on the handler's thread before finishing.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    // Status and set-time updates are saved before finishAllSettings, so they are
                    // already stored when the finish is reported.
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for the module ID test of 5501.
     */
    private static final class ModidTest5501Handler extends ConfigurationHandlerBase {
        /**
         * Lists only the watch-features service as primary; this test handler needs nothing else.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_WATCH_FEATURES_SERVICE };

        public ModidTest5501Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            // A short chain of single requests: message 2 enables the all-features CCC, and 3, 36,
            // 38 and 111 each issue one read. Message 110 ends it without looking at any payload.
            switch (what) {
            default: {
                break;
            }
            case 2: {
                // The 2000 ms pause applies only when isWaitOnFirstWrite() is true.
                if (isWaitOnFirstWrite()) {
                    SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                }
                bleConfiguration.requestWriteCwfsAfCcc(true);
                break;
            }
            case 3: {
                bleConfiguration.requestReadCwfsVersionInformation();
                break;
            }
            case 36: {
                bleConfiguration.requestReadCwfsKisyuDataInformation();
                break;
            }
            case 38: {
                bleConfiguration.requestReadGapsDn();
                break;
            }
            case 111: {
                bleConfiguration.requestReadCwfsModuleId();
                break;
            }
            case 110: {
                final GattClientService gattClientService = getGattClientService();
                // The cached remote values are copied into the connecting watch's info before
                // finishAllSettings, so the data read by the steps above is in place when the
                // finish is reported.
                gattClientService.updateRemoteValueCacheToConnectingWatchInfo();
                finishAllSettings();
                bleConfiguration.notifyOnFinishIfNeeded();
                break;
            }
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * ModidTest5501 termination timeout task.
     */
    public static class ModidTest5501TerminateTimeoutTask implements Runnable {
        /** Timeout period. */
        public static final long TIMEOUT = 2000; // [ms]
        /**
         * The service is asked for its current connection and state when the task runs, not when
         * it is created.
         */
        private final GattClientService mService;
        private final BluetoothDevice mDevice;

        public ModidTest5501TerminateTimeoutTask(GattClientService service, BluetoothDevice device) {
            mService = service;
            mDevice = device;
        }

        @Override
        public void run() {
            Log.d(Tag.BLUETOOTH, "ModidTest5501TerminateTimeoutTask run()");
            // Send the CWFS:AF.
            final RemoteCasioAllFeaturesServer allFeaturesServer =
                    mService.getCasioAllFeaturesServer();
            // The write happens only when the all-features server exists, the stored device equals
            // the service's connection device, and that connection is CONNECTED. In any other case
            // the task does nothing.
            if (allFeaturesServer != null) {
                if (mDevice.equals(mService.getConnectionDevice())
                        && mService.getConnectionState() == ConnectionState.CONNECTED) {
                    // Sends the fixed one-byte payload through the all-features server with the
                    // fixed first argument; the task writes nothing else.
                    allFeaturesServer.writeRequest((byte) -1, new byte[]{0});
                }
            }
        }
    }

    /**
     * Handler class for QW5526.
     */
    private static final class QW5526Handler extends UseAllFeaturesModelHandlerBase {
        /** Watch condition result. */
        private byte[] mWatchConditionValue;
        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5526Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Both start empty. The condition arrives on message 113 and the analytics on message
            // 102.
            mWatchConditionValue = null;
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private void setWatchConditionResult(byte[] watchConditionValue) {
            // Keeps its own copy, so later changes to the caller's array cannot change the stored
            // condition. A null argument would fail here, and message 113 rules that out with its
            // type check.
            mWatchConditionValue = Arrays.copyOf(watchConditionValue, watchConditionValue.length);
        }

        /**
         * False until message 113 stores a condition, which sends the chain straight to message
         * 109.
         */
        private boolean isEnableWatchConditionForWriteRamData() {
            if (mWatchConditionValue == null) {
                return false;
            }
            // Check to write RAM data.
            final int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(
                    mWatchConditionValue);
            final int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(
                    mWatchConditionValue);
            // True when the temperature is below 5, or when the battery is below 18 and the
            // temperature below 15. Battery 20 with temperature 3 gives true, battery 10 with 12
            // gives true, and battery 20 with 12 gives false.
            return (temperature < 5) || ((battery < 18) && (temperature < 15));
        }

        private boolean isEnableWatchCondition() {
            // A missing condition counts as failing, so the analytics transfer and the air-data
            // write are skipped.
            if (mWatchConditionValue == null) {
                return false;
            }
            // Check the temperature and batteries.
            final int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(
                    mWatchConditionValue);
            final int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(
                    mWatchConditionValue);
            // Fails only when the battery is below 18 and the temperature is also below 0. Battery
            // 10 with temperature -2 gives false; battery 10 with 1, or battery 20 with -5, gives
            // true.
            return (18 <= battery) || (0 <= temperature);
        }

        /**
         * After the module ID on message 110 the chain reads the watch condition (113), then runs
         * an optional RAM data write, the analytics step (109) and the analytics result (102).
         * From there it writes air data, or, when the condition fails, goes on to the DST read
         * (108).
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        // A missing or non-byte SBLE payload posts 999 instead of writing.
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // CWFS:MID
                    bleConfiguration.requestReadCwfsModuleId();
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    // Kinds 3 and 4 use the write without a response, the others the acknowledged
                    // one.
                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                        if (mWatchGoogleAnalyticsInfo.hasWatchStatusData()) {
                            // Status data is folded into the daily rows only when the received
                            // object reports it has some.
                            updateGoogleAnalyticsData(getBaseHandler(), mKindsOfConnection, mWatchGoogleAnalyticsInfo);
                        }
                    }
                    // A failing condition skips the air-data write and goes straight to the DST
                    // state read.
                    if (isEnableWatchCondition()) {
                        bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    } else {
                        sendEmptyMessage(108);
                    }
                    break;
                }
                case 108: {
                    // Reads the DST state; the write that follows is made under message 34.
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 109: {
                    // After the RAM data
                    if (isEnableWatchCondition()) {
                        // The new-connection flag takes precedence and requests END. Otherwise
                        // kinds 0 and 1 request ABORT with true, kind 3 ABORT with false, and any
                        // other kind skips the transfer by posting 102.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                            bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                    } else {
                        // A failing condition posts 102 with no payload, which leaves the stored
                        // analytics unchanged and then routes on to the DST read.
                        sendEmptyMessage(102);
                    }
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes != null) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        // Replaces a changed, non-empty module ID, clears the serial, and saves
                        // WatchInfo at once.
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }
                    // The condition is read whether or not a module ID was present, so the chain
                    // always continues to message 113.
                    bleConfiguration.requestReadCwfsWatchCondition();
                    break;
                }
                case 113: {
                    // Watch Condition
                    if (!(obj instanceof byte[])) {
                        // A missing or non-byte condition payload posts 999 and returns before
                        // anything is stored.
                        sendEmptyMessage(999);
                        return;
                    }
                    setWatchConditionResult((byte[])obj);
                    // The RAM data write is requested only when the condition calls for it.
                    // Otherwise 109 is posted at once, so the analytics step follows without that
                    // write.
                    if (isEnableWatchConditionForWriteRamData()) {
                        bleConfiguration.requestWriteWatchRamData(RamDataType.MTU_SIZE);
                    } else {
                        sendEmptyMessage(109);
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; the others pause 1000 ms on
                    // the handler's thread first.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    // Saves the set time, the auto-connect history for kind 3, and today's
                    // set-time count before the finish is reported.
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW5554.
     */
    private static final class QW5554Handler extends UseAllFeaturesModelHandlerBase {
        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5554Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Stays null until message 102 carries an analytics object.
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                // Stores and writes back SBLE, or posts 999 when the payload is not a byte array.
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                // This model goes to the analytics step straight from message 6, without reading
                // the module ID or the watch condition.
                case 6: {
                    // Analytics data
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                    } else {
                        // Kinds other than 0, 1 and 3, with no new-connection flag, skip the
                        // transfer and post 102 with no payload.
                        sendEmptyMessage(102);
                    }
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    // The DST state values are written whether or not the watch state read
                    // returned bytes.
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    // Kinds 3 and 4 write the time without a response; all other kinds wait for
                    // the acknowledgement.
                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                        // Daily rows are updated only when the received object has status data.
                        if (mWatchGoogleAnalyticsInfo.hasWatchStatusData()) {
                            updateGoogleAnalyticsData(getBaseHandler(), mKindsOfConnection, mWatchGoogleAnalyticsInfo);
                        }
                    }
                    // Kinds 0, 1 and 3 transfer exercise data before the air data. Other kinds
                    // jump to 103 and write air data at once.
                    if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1) || (mKindsOfConnection == 3)) {
                        bleConfiguration.requestTransExerciseData();
                    } else {
                        sendEmptyMessage(103);
                    }
                    break;
                }
                case 103: {
                    // Reached from 102 when the exercise transfer is skipped; it writes the air
                    // data for the current kind.
                    bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    break;
                }
                case 108: {
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; other kinds sleep 1000 ms
                    // first.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW3452.
     */
    private static final class QW3452Handler extends UseAllFeaturesModelHandlerBase {
        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW3452Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // No case in this handler assigns the analytics object, so the forwarding check on
            // message 35 sees null.
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            // Writes the air-data watch settings for the read kind, then continues with the
            // watch-name write once the sequence finishes.
            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                // Reads the module ID; its value comes back under message 110.
                case 6: {
                    // CWFS:MID
                    bleConfiguration.requestReadCwfsModuleId();
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    // Kinds 3 and 4 use the unacknowledged time write; all others wait for the
                    // response.
                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 104: {
                    // Requests the log and point memory transfer with false. Message 113 makes the
                    // same request with true when transmit on connection is enabled.
                    bleConfiguration.requestTransLogAndPointMemoryData(false);
                    break;
                }
                case 105: {
                    // Kind 3 writes the leap-second information at this step; other kinds write
                    // air data.
                    if (mKindsOfConnection == 3) {
                        bleConfiguration.requestWriteCwfsLeapSecondInformation();
                    } else {
                        bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    }
                    break;
                }
                case 108: {
                    // Kind 3 requests CEP data here; other kinds write the leap-second
                    // information. For kind 3 the leap-second write happens under 105 instead.
                    if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransCEPData();
                    } else {
                        bleConfiguration.requestWriteCwfsLeapSecondInformation();
                    }
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes != null) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }
                    // Kinds 0, 1 and 5 read the watch condition next. The others skip the
                    // condition, battery and log steps and write air data directly.
                    if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1) || (mKindsOfConnection == 5)) {
                        bleConfiguration.requestReadCwfsWatchCondition();
                    } else {
                        bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    }
                    break;
                }
                case 112: {
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 113: {
                    // Watch Condition
                    if (!(obj instanceof byte[])) {
                        // A missing or non-byte condition payload posts 999 and returns.
                        sendEmptyMessage(999);
                        return;
                    }
                    final int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel((byte[])obj);
                    final WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                    // The battery level from the condition is stored as a byte in WatchInfo and
                    // saved before any transfer starts.
                    watchInfo.setBatteryLogLatest((byte) battery);
                    getGattClientService().saveWatchInfo(watchInfo);
                    // When transmit on connection is off, 105 is posted, so the chain moves to the
                    // leap-second or air-data step without transferring log data.
                    if (getGattClientService().isEnabledDataTransmitOnConnection()) {
                        bleConfiguration.requestTransLogAndPointMemoryData(true);
                    } else {
                        sendEmptyMessage(105);
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; other kinds sleep 1000 ms.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW5519.
     */
    private static final class QW5519Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * Captured once from getDstVersion when the handler is built. Messages 36, 37 and 101
         * compare against this same value or write it.
         */
        private final int mAppWatchVersion;
        /**
         * Set on message 101 so that message 37 knows the version was changed during this
         * connection and posts the rule-updated notice.
         */
        private boolean mIsUpdatedDstVersion;
        /**
         * Decides on message 6 whether the module ID is read or skipped.
         */
        private final boolean mReadModuleId;

        public QW5519Handler(Looper looper, BleConfiguration configuration, boolean readModuleId) {
            super(looper, configuration);
            mIsUpdatedDstVersion = false;
            // Fixed at construction, so the value compared during the connection cannot move
            // mid-chain.
            mAppWatchVersion = getDstVersion();
            mReadModuleId = readModuleId;
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // CWFS:MID
                    if (mReadModuleId) {
                        bleConfiguration.requestReadCwfsModuleId();
                    } else {
                        sendEmptyMessage(110);
                    }
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 36: {
                    // CWFS:VERSION read
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    // A missing version payload posts 999. Otherwise equal versions go straight to
                    // the DST state read, and a different version has the DST data written with
                    // false.
                    if (bytes == null) {
                        sendEmptyMessage(999);
                        return;
                    } else if (RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes)
                            == mAppWatchVersion) {
                        // If the version is the same, read the CASIO watch feature service:DST.
                        bleConfiguration.requestReadCwfsDstWatchState();
                    } else {
                        // If the version is different, write the DST data.
                        bleConfiguration.requestWriteDstData(false);
                    }
                    break;
                }
                case 37: {
                    // CWFS:VERSION written
                    if (mIsUpdatedDstVersion) {
                        // The notice carries the app's version, which message 101 has just written
                        // to the watch.
                        sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                    }
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 101: {
                    // CWFS:VERSION(DST changes the version)
                    mIsUpdatedDstVersion = true;
                    // Marks the update before writing the version, so the message 37 that follows
                    // shows the notice.
                    bleConfiguration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                }
                case 102: {
                    // CWFS:VERSION
                    bleConfiguration.requestReadCwfsVersionInformation();
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }

                    if (bytes != null) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        // updateModuleId.
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }

                    // END wins when the new-connection flag is set. Kinds 0, 1 and 3 request
                    // ABORT, and any other kind skips the transfer and reads the version directly.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                    } else {
                        bleConfiguration.requestReadCwfsVersionInformation();
                    }
                    break;
                }
                case 200: {
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    // This model does not call updateWatchDataOnConnected. It records only the
                    // auto-connect history for kind 3 and leaves the set time and the daily rows
                    // untouched.
                    if (mKindsOfConnection == 3) {
                        // AutoConnection History Save.
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        watchInfo.addAutoConnectHistory();
                        getGattClientService().saveWatchInfo(watchInfo);
                    }
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW5604.
     */
    private static final class QW5604Handler extends UseAllFeaturesModelHandlerBase {

        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5604Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Stays null until message 102 carries an analytics object.
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            // Writes the air-data settings for the read kind before continuing with the watch-name
            // write.
            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // CWFS:MID
                    bleConfiguration.requestReadCwfsModuleId();
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    // Kinds 3 and 4 write the time without a response; the others wait.
                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                        if (mWatchGoogleAnalyticsInfo.hasWatchStatusData()) {
                            updateGoogleAnalyticsData(getBaseHandler(), mKindsOfConnection, mWatchGoogleAnalyticsInfo);
                        }
                    }
                    // Air data is written whether or not the analytics payload was valid.
                    bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    break;
                }
                case 108: {
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes != null) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }
                    // The watch condition is read even when no module ID bytes arrived.
                    bleConfiguration.requestReadCwfsWatchCondition();
                    break;
                }
                case 113: {
                    // Watch Condition
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // The condition payload is only type-checked here. Its battery and temperature
                    // values are not stored and do not gate the steps that follow.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; others sleep 1000 ms first.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    // Set time, auto-connect history and today's count are saved before finishing.
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW5603.
     */
    private static final class QW5603Handler extends UseAllFeaturesModelHandlerBase {

        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5603Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Stays null until message 102 carries an analytics object.
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            // Writes the air-data watch settings for the read kind before the watch-name write.
            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // CWFS:MID
                    bleConfiguration.requestReadCwfsModuleId();
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        // Forwards analytics only when it arrived, the type sends it and the size
                        // check passes.
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                        if (mWatchGoogleAnalyticsInfo.hasWatchStatusData()) {
                            updateGoogleAnalyticsData(getBaseHandler(), mKindsOfConnection, mWatchGoogleAnalyticsInfo);
                        }
                    }
                    // Air data follows the analytics step in every case.
                    bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    break;
                }
                case 108: {
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes != null) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }
                    // The condition read follows the module ID step whether or not an ID was read.
                    bleConfiguration.requestReadCwfsWatchCondition();
                    break;
                }
                case 113: {
                    // Watch Condition
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // Only the payload type is checked before the analytics step. The condition
                    // values themselves do not gate anything in this handler.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; the others pause 1000 ms.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();

                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW5588.
     */
    private static final class QW5588Handler extends UseAllFeaturesModelHandlerBase {

        /** Watch Condition Value. */
        private byte[] mWatchConditionValue;
        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5588Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Both start empty: the condition arrives on message 113 and the analytics on message
            // 102.
            mWatchConditionValue = null;
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private void setWatchConditionResult(byte[] watchConditionValue) {
            // Copies the array so later changes to the caller's buffer do not reach the stored
            // condition.
            mWatchConditionValue = Arrays.copyOf(watchConditionValue, watchConditionValue.length);
        }

        private boolean isEnableWatchCondition() {
            // False until a condition is stored, which skips the analytics transfer and the
            // air-data write.
            if (mWatchConditionValue == null) {
                return false;
            }
            // Check the temperature and batteries.
            final int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(
                    mWatchConditionValue);
            final int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(
                    mWatchConditionValue);
            // Fails only when the battery is below 18 and the temperature below 0. Battery 12 with
            // temperature -1 gives false; battery 12 with 0 gives true.
            return (18 <= battery) || (0 <= temperature);
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // CWFS:MID
                    bleConfiguration.requestReadCwfsModuleId();
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    // Kinds 3 and 4 write the time without a response; all others use the
                    // acknowledged write.
                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                        if (mWatchGoogleAnalyticsInfo.hasWatchStatusData()) {
                            updateGoogleAnalyticsData(getBaseHandler(), mKindsOfConnection, mWatchGoogleAnalyticsInfo);
                        }
                    }
                    // A failing condition skips the air-data write and goes straight to the DST
                    // state read.
                    if (isEnableWatchCondition()) {
                        bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    } else {
                        sendEmptyMessage(108);
                    }
                    break;
                }
                case 108: {
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes != null) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }
                    // Continues to the condition read even when no module ID bytes arrived.
                    bleConfiguration.requestReadCwfsWatchCondition();
                    break;
                }
                case 113: {
                    // Watch Condition
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // This model has no RAM data step, so the stored condition alone decides
                    // whether analytics is transferred.
                    setWatchConditionResult((byte[])obj);
                    if (isEnableWatchCondition()) {
                        if (mIsNeedResetGoogleAnalyticsData) {
                            bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                            bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                    } else {
                        // A failing condition posts 102 with no payload, leaving the analytics
                        // field unchanged.
                        sendEmptyMessage(102);
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; the others sleep 1000 ms.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();

                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW3459_5536.
     */
    private static final class QW3459_5536Handler extends UseAllFeaturesModelHandlerBase {
        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW3459_5536Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Stays null until message 102 carries an analytics object.
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            // Writes the air-data settings for the read kind, then moves on to the watch-name
            // write.
            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // CWFS:MID
                    bleConfiguration.requestReadCwfsModuleId();
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    final DeviceType deviceType = getDeviceType();
                    // Device types flagged isUseWT5City get their DST values from the WT5City
                    // variant of the creator; all others use the common one.
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            (deviceType.isUseWT5City()
                                    ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(),
                                                    watchStateReadValue, deviceType)
                                    : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                            watchStateReadValue, deviceType));
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }

                    switch (mKindsOfConnection) {
                    case 3:
                    case 4: {
                        // The time data is sent without waiting for a response.
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        break;
                    }
                    default: {
                        bleConfiguration.requestWriteCctsCt();
                        break;
                    }
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        // The object is kept only for forwarding on message 35. This handler does
                        // not fold its status data into the daily rows.
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                    }
                    bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    break;
                }
                case 108: {
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 110: {
                    // CWFS:MID
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes != null) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(bytes);
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.saveWatchInfo(watchInfo);
                        }
                        bleConfiguration.requestGetSerialAsync();
                    }
                    // END wins when the new-connection flag is set. Kinds 0 and 1 request ABORT
                    // with true, kind 3 ABORT with false, and other kinds post 102 with no
                    // payload.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; others sleep 1000 ms.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for QW5594.
     */
    private static final class QW5594Handler extends UseAllFeaturesModelHandlerBase {
        /** google analytics. */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5594Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Stays null until message 102 carries an analytics object.
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected void onReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();

            // Writes the air-data settings for the read kind before the watch-name write.
            bleConfiguration.requestWriteWatchSettingOnAirData(mKindsOfConnection,
                    new ISequenceCallback() {
                @Override
                public void onFinish() {
                    nextReadKindsOfConnection();
                }
            });
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                // Goes straight to the analytics step, with no module ID or condition read.
                case 6: {
                    // Analytics data
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    final DeviceType deviceType = getDeviceType();
                    // Picks the WT5City creator variant when the device type is flagged for it.
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            (deviceType.isUseWT5City()
                                    ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(),
                                                    watchStateReadValue, deviceType)
                                    : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                            watchStateReadValue, deviceType));
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // Message 35 here forwards analytics but writes no time; the time write moves
                    // to message 119.
                    if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAnalyticsForAWS()
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfiguration.getWatchInfo().getDevice());
                    }
                    // After forwarding, kinds 0, 1 and 5 read the S mode customize setting. Other
                    // kinds skip to the altimeter step.
                    if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1) || (mKindsOfConnection == 5)) {
                        bleConfiguration.requestReadCwfsSModeCustomize();
                    } else {
                        sendEmptyMessage(118);
                    }
                    break;
                }
                case 102: {
                    // Analytics data received
                    if (obj instanceof WatchGoogleAnalyticsInfo) {
                        // Kept only for forwarding on message 35; no daily rows are updated from
                        // it in this handler.
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)obj;
                    }
                    // Kind 4 skips the mission log, altitude and exercise transfers: 102 leads to
                    // 117, then 106, then 103, which writes air data with no transfer request in
                    // between.
                    if (mKindsOfConnection == 4) {
                        sendEmptyMessage(117);
                    } else {
                        bleConfiguration.requestReadCwfsMissionLog();
                    }
                    break;
                }
                case 103: {
                    // Reached from 106 for kind 4, or later when the exercise step leads here.
                    bleConfiguration.requestWriteAirData(mKindsOfConnection);
                    break;
                }
                case 106: {
                    // Exercise data
                    if (mKindsOfConnection == 4) {
                        sendEmptyMessage(103);
                    } else {
                        // Exercise data uses the request specific to this model.
                        bleConfiguration.requestTransExerciseDataForQW5594();
                    }
                    break;
                }
                case 108: {
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 117: {
                    // Altitude data
                    if (mKindsOfConnection == 4) {
                        sendEmptyMessage(106);
                    } else {
                        bleConfiguration.requestTransAltitudeData();
                    }
                    break;
                }
                case 118: {
                    // Altimeter correction
                    if (mKindsOfConnection == 3) {
                        bleConfiguration.requestStartCorrectAltimeter();
                    } else {
                        sendEmptyMessage(119);
                    }
                    break;
                }
                case 119: {
                    // CCTS(Time data)
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4) || (mKindsOfConnection == 8)) {
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                        if (mKindsOfConnection != 8) {
                            sendEmptyMessage(200);
                        }
                    } else {
                        // Other kinds wait for the acknowledged time write.
                        bleConfiguration.requestWriteCctsCt();
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT. Kind 8 finishes without that
                    // cause and without the 1000 ms pause that the remaining kinds get.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else if (mKindsOfConnection != 8) {
                        SystemClock.sleep(1000);
                    }
                    updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }
    }

    /**
     * Base handler class for the models which use the CASIO watch features service.
     */
    private abstract static class UseAllFeaturesModelHandlerBase extends ConfigurationHandlerBase {
        /**
         * Lists only the watch-features service as primary for every model built on this base.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_WATCH_FEATURES_SERVICE };
        /** The value of BLEF kinds of connection. */
        protected int mKindsOfConnection = -1;
        /** Whether the analytics data needs to be reset. */
        protected boolean mIsNeedResetGoogleAnalyticsData = false;
        /** Reads TPS:TPL while the connection has to wait, otherwise writes CWFS:AF(CCC). */
        private Runnable mCheckWaitForConnectionTask = new Runnable() {
            @Override
            public void run() {
                // The task can run 3000 ms after being posted by message 27, so it first checks
                // that the handler was not closed in the meantime.
                if (isClosed()) {
                    return;
                }
                // While the service reports that it must wait, the TPS TPL read is issued.
                // Otherwise the all-features CCC is enabled, which moves the chain on.
                if (getGattClientService().isNeedWaitForConnection()) {
                    getConfiguration().requestReadTpsTpl();
                } else {
                    getConfiguration().requestWriteCwfsAfCcc(true);
                }
            }
        };
        /**
         * Written by the constructor and by startSecondHalfTask and read for every message.
         * volatile makes a swap visible to any thread that reads the field.
         */
        private volatile IHandlerTask mHandlerTask;

        public UseAllFeaturesModelHandlerBase(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Registered watches take the reconnect path with the AI check. New ones read the
            // watch name first and accept only kinds 0 and 1.
            if (isRegisteredWatchInfo()) {
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            } else {
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
        }

        @Override
        protected final void onHandleMessage(int what, Object obj) {
            // Final, so subclasses change behavior only through the tasks they supply, not by
            // overriding the dispatch.
            mHandlerTask.onHandleMessage(what, obj);
        }

        protected void onReadKindsOfConnection() {
            // Default step after the kind is read. The subclasses that override it write air-data
            // settings first and then call nextReadKindsOfConnection.
            nextReadKindsOfConnection();
        }

        protected final void nextReadKindsOfConnection() {
            final BleConfiguration bleConfiguration = getConfiguration();
            // Writes the stored watch name to the watch. It is reached only from the reconnect
            // path, because the new-connect task never calls onReadKindsOfConnection.
            bleConfiguration.requestWriteCwfsWn(bleConfiguration.getWatchInfo().getName());
        }

        private void startSecondHalfTask() {
            // Kind 2 finishes at once as find me, cancelling the pending 999. Kinds 6, 7 and 8
            // switch to their own tasks. Every other kind uses the model's normal task, reading
            // SBLE first for kinds 0, 1 and 5 and jumping to message 6 for the rest.
            if (mKindsOfConnection == 2) {
                // Find me
                removeMessages(999);
                setFailureCause(FailureCause.SUCCESS_FINDME);
                finishAllSettings();
                getConfiguration().notifyOnFinishIfNeeded();
            } else if (mKindsOfConnection == 6) {
                mHandlerTask = new SecondHalfReconnectSTWHandlerTask();
                getConfiguration().requestReadCwfsSSTWConnectionParameter();
            } else if (mKindsOfConnection == 7) {
                mHandlerTask = new SecondHalfReconnectLocationIndicatorHandlerTask();
                getConfiguration().requestReadCwfsLi();
            } else if (mKindsOfConnection == 8) {
                // Kind 8 reads SBLE like kinds 0, 1 and 5, but its task comes from the mission-log
                // hook.
                mHandlerTask = getSecondHalfConnectMissionLogHandlerTask();
                getConfiguration().requestReadCwfsSBLE();
            } else {
                mHandlerTask = getSecondHalfConnectHandlerTask();
                if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1) || (mKindsOfConnection == 5)) {
                    getConfiguration().requestReadCwfsSBLE();
                } else {
                    sendEmptyMessage(6);
                }
            }
        }

        /**
         * Hook for kind 8. None of the handlers here overrides it, so kind 8 runs the normal
         * second-half task.
         */
        protected IHandlerTask getSecondHalfConnectMissionLogHandlerTask() {
            return getSecondHalfConnectHandlerTask();
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        protected abstract IHandlerTask getSecondHalfConnectHandlerTask();

        private class SecondHalfReconnectLocationIndicatorHandlerTask implements IHandlerTask,
                LocationAndHeightServer.IReceiveLocationIndicatorCommandListener {
            /**
             * Fetched while the task is being built, before the constructor registers this task as
             * a listener.
             */
            private final LocationAndHeightServer mLocationAndHeightServer =
                    getGattClientService().getLocationAndHeightServer();

            public SecondHalfReconnectLocationIndicatorHandlerTask() {
                // The listener is registered when the task is created and removed on message 40
                // or when message 39 carries an invalid payload.
                mLocationAndHeightServer.addReceiveLocationIndicatorCommandListener(this);
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                switch (what) {
                default: {
                    break;
                }
                case 39: {
                    // Only an Integer payload lets the task keep waiting for message 40. Anything
                    // else unregisters the listener and posts 999.
                    if (!(obj instanceof Integer)) {
                        if (mLocationAndHeightServer != null) {
                            mLocationAndHeightServer.removeReceiveLocationIndicatorCommandListener(this);
                        }
                        sendEmptyMessage(999);
                        return;
                    }
                    break;
                }
                case 40: {
                    // The listener is removed before finishing, and the pending 999 is cancelled
                    // so it cannot fire after success.
                    if (mLocationAndHeightServer != null) {
                        mLocationAndHeightServer.removeReceiveLocationIndicatorCommandListener(this);
                    }
                    removeMessages(999);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;
                }
                }
            }

            @Override
            public void onReceiveLocationIndicatorCommand(int command) {
                // Command 0 resets the stored kinds-of-connection value in the configuration to
                // -2. Other commands are ignored.
                if (command == 0) {
                    getConfiguration().setWfsBlefKindsOfConnection(-2);
                }
            }
        }

        private class SecondHalfReconnectSTWHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                // Message 115 stores and then writes back the read connection parameter, 116 reads
                // the STW control, and 114 cancels 999 and finishes.
                switch (what) {
                default: {
                    break;
                }
                case 114: {
                    removeMessages(999);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                case 115: {
                    // A missing or non-byte parameter posts 999 and returns.
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    final byte[] parameter = (byte[])obj;
                    bleConfiguration.updateCwfsSTWConnectionParameter(parameter);
                    bleConfiguration.requestWriteCwfsSSTWConnectionParameter(parameter);
                    break;
                }
                case 116: {
                    bleConfiguration.requestReadCwfsSTWControl();
                    break;
                }
                }
            }
        }

        private class FirstHalfReconnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 2: {
                    // After the optional 2000 ms pause the wait check runs inline, not posted, so
                    // the first request goes out on this same message.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    mCheckWaitForConnectionTask.run();
                    break;
                }
                case 18: {
                    // CWFS:BLEF
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // The kind is stored both in this handler and in the configuration before the
                    // model-specific onReadKindsOfConnection step runs.
                    mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])obj);
                    bleConfiguration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                    onReadKindsOfConnection();
                    break;
                }
                case 24: {
                    startSecondHalfTask();
                    break;
                }
                case 25: {
                    // CWFS:AI check result
                    if (!(obj instanceof Boolean)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // A failed AI check disables analytics for this connection, deletes the stored
                    // WatchInfo, and fails with MISMATCH_AI through 999.
                    if ((Boolean) obj) {
                        bleConfiguration.requestReadCwfsBLEF();
                    } else {
                        getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection();
                        bleConfiguration.deleteWatchInfo();
                        setFailureCause(FailureCause.MISMATCH_AI);
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 27: {
                    // Retries the wait check after 3000 ms through the handler queue instead of
                    // sleeping on its thread.
                    postDelayed(mCheckWaitForConnectionTask, 3000);
                    break;
                }
                case 38: {
                    // Starts the AI check; its Boolean result is handled under message 25.
                    bleConfiguration.requestReadCwfsAi();
                    break;
                }
                }
            }
        }

        private class FirstHalfNewConnectHandlerTask implements IHandlerTask {
            /**
             * Name read on message 23 and applied to WatchInfo only on message 26. It stays null
             * if 23 never arrived, which leaves the stored name as it is.
             */
            private String mReadWatchName = null;

            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    mCheckWaitForConnectionTask.run();
                    break;
                }
                case 18: {
                    // CWFS:BLEF
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])obj);
                    bleConfiguration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                    // A new connection accepts only kinds 0 and 1. Any other kind posts 999 and
                    // returns before AI is written or the reset flag is set.
                    if ((mKindsOfConnection != 0) && (mKindsOfConnection != 1)) {
                        Log.d(Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                        sendEmptyMessage(999);
                        return;
                    }
                    // Makes the second half request analytics with END, which happens only on new
                    // connections.
                    mIsNeedResetGoogleAnalyticsData = true;
                    bleConfiguration.requestWriteCwfsAi();
                    break;
                }
                case 23: {
                    // CWFS:WN read
                    if (!(obj instanceof String)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    mReadWatchName = (String) obj;
                    bleConfiguration.requestReadCwfsBLEF();
                    break;
                }
                case 26: {
                    final WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                    if (mReadWatchName != null) {
                        watchInfo.setName(mReadWatchName);
                    }
                    // WatchInfo is saved even when no name was read, so the new watch is stored
                    // before the second half starts.
                    getGattClientService().saveWatchInfo(watchInfo);
                    startSecondHalfTask();
                    break;
                }
                case 27: {
                    postDelayed(mCheckWaitForConnectionTask, 3000);
                    break;
                }
                case 38: {
                    // Reads the watch name; its String value is handled under message 23.
                    bleConfiguration.requestReadCwfsWn();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for SHB-100 and similar models.
     */
    private static final class CasioShb100Handler extends ConfigurationHandlerBase {
        /**
         * This model declares four primary services, including the immediate-alert one used by
         * find me.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.TX_POWER_SERVICE,
            GattUuid.CASIO_CURRENT_TIME_SERVICE,
            GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
            GattUuid.CASIO_WATCH_FEATURES_SERVICE };
        private int mKindsOfConnection = -1;
        private boolean mIsNeedResetGoogleAnalyticsData = false;
        /**
         * Set on 101 and read on 37, as in the all-features models. mAppWatchVersion is fixed when
         * the handler is built.
         */
        private boolean mIsUpdatedDstVersion = false;
        private volatile IHandlerTask mHandlerTask;
        private final int mAppWatchVersion;

        public CasioShb100Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Registered watches start with the AI read; new ones start with the watch-name read.
            if (isRegisteredWatchInfo()) {
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            } else {
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
            mAppWatchVersion = getDstVersion();
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            mHandlerTask.onHandleMessage(what, obj);
        }

        private void startSecondHalfTask() {
            // Find me switches to a task that only waits for message 8 or 205 after enabling the
            // immediate-alert CCC. Kinds 0 and 1 read SBLE first; other kinds start at message 6.
            if (mKindsOfConnection == 2) {
                // Find me
                mHandlerTask = new SecondHalfFindMeHandlerTask();
                getConfiguration().requestWriteCiasAlCcc(true);
            } else {
                mHandlerTask = new SecondHalfConnectHandlerTask();
                if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                    getConfiguration().requestReadCwfsSBLE();
                } else {
                    sendEmptyMessage(6);
                }
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        private class SecondHalfFindMeHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                // Either code ends find me with SUCCESS_FINDME after cancelling the pending 999.
                case 8:
                case 205: {
                    removeMessages(999);
                    setFailureCause(FailureCause.SUCCESS_FINDME);
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 5: {
                    // SBLE(Setting BLE)
                    if (obj instanceof byte[]) {
                        final byte[] setBleCoValue = (byte[])obj;
                        bleConfiguration.updateCwfsSBLE(setBleCoValue);
                        bleConfiguration.requestWriteCwfsSBLE(setBleCoValue);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                }
                case 6: {
                    // Message 6 goes straight to the analytics step (107); this model reads no
                    // module ID.
                    sendEmptyMessage(107);
                    break;
                }
                case 34: {
                    // CWFS:DST(Watch status)
                    byte[] watchStateReadValue = null;
                    if (obj instanceof byte[]) {
                        watchStateReadValue = (byte[])obj;
                    }
                    DstWatchStateValuesCreator.DstWatchStateValues watchStateWriterValue =
                            DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                    watchStateReadValue, getDeviceType());
                    bleConfiguration.requestWriteCwfsDstWatchStateValues(watchStateWriterValue);
                    break;
                }
                case 35: {
                    // CCTS(Time data)
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        bleConfiguration.requestWriteCctsCtNoWaitResponse();
                    } else {
                        bleConfiguration.requestWriteCctsCt();
                    }
                    break;
                }
                case 36: {
                    // CWFS:VERSION read
                    byte[] bytes = null;
                    if (obj instanceof byte[]) {
                        bytes = (byte[])obj;
                    }
                    if (bytes == null) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // Equal DST versions go to the state read; otherwise DST data is written with
                    // false first.
                    if (RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes)
                            == mAppWatchVersion) {
                        bleConfiguration.requestReadCwfsDstWatchState();
                    } else {
                        bleConfiguration.requestWriteDstData(false);
                    }
                    break;
                }
                case 37: {
                    // CWFS:VERSION written
                    if (mIsUpdatedDstVersion) {
                        // Shows the notice only when message 101 changed the version during this
                        // connection.
                        sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                    }
                    bleConfiguration.requestReadCwfsDstWatchState();
                    break;
                }
                case 101: {
                    // Marks the update before writing the new version.
                    mIsUpdatedDstVersion = true;
                    bleConfiguration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                }
                case 102: {
                    bleConfiguration.requestReadCwfsVersionInformation();
                    break;
                }
                case 107: {
                    // Analytics data
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.END, true);
                    } else if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfiguration.requestTransGoogleAnalyticsData(TimeOutType.ABORT, false);
                    } else {
                        bleConfiguration.requestReadCwfsVersionInformation();
                    }
                    break;
                }
                case 200: {
                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT; others sleep 1000 ms.
                    if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                        setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    // Like the QW5519 handler, this one records only the auto-connect history for
                    // kind 3 and does not call updateWatchDataOnConnected.
                    if (mKindsOfConnection == 3) {
                        // AutoConnection History Save.
                        WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                        watchInfo.addAutoConnectHistory();
                        getGattClientService().saveWatchInfo(watchInfo);
                    }
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                }
            }
        }

        private class FirstHalfReconnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    // Reconnect here reads AI right away, without the TPS TPL wait check used by
                    // the all-features models.
                    bleConfiguration.requestReadCwfsAi();
                    break;
                }
                case 18: {
                    // CWFS:BLEF
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])obj);
                    bleConfiguration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                    // Writes the stored name right after reading the kind, with no air-data
                    // settings step before it.
                    bleConfiguration.requestWriteCwfsWn(bleConfiguration.getWatchInfo().getName());
                    break;
                }
                case 24: {
                    startSecondHalfTask();
                    break;
                }
                case 25: {
                    // CWFS:AI check result
                    if (!(obj instanceof Boolean)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // A failed AI check disables analytics, deletes WatchInfo and fails through
                    // 999 with MISMATCH_AI.
                    if ((Boolean) obj) {
                        bleConfiguration.requestReadCwfsBLEF();
                    } else {
                        getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection();
                        bleConfiguration.deleteWatchInfo();
                        setFailureCause(FailureCause.MISMATCH_AI);
                        sendEmptyMessage(999);
                    }
                    break;
                }
                }
            }
        }

        private class FirstHalfNewConnectHandlerTask implements IHandlerTask {
            private String mReadWatchName = null;

            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    // A new connection starts by reading the watch name.
                    bleConfiguration.requestReadCwfsWn();
                    break;
                }
                case 18: {
                    // CWFS:BLEF
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])obj);
                    bleConfiguration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                    // Only kinds 0 and 1 are accepted for a new connection; others post 999.
                    if ((mKindsOfConnection != 0) && (mKindsOfConnection != 1)) {
                        Log.d(Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                        sendEmptyMessage(999);
                        return;
                    }
                    mIsNeedResetGoogleAnalyticsData = true;
                    bleConfiguration.requestWriteCwfsAi();
                    break;
                }
                case 23: {
                    // CWFS:WN read
                    if (!(obj instanceof String)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    mReadWatchName = (String) obj;
                    bleConfiguration.requestReadCwfsBLEF();
                    break;
                }
                case 26: {
                    final WatchInfo watchInfo = bleConfiguration.getWatchInfo();
                    if (mReadWatchName != null) {
                        watchInfo.setName(mReadWatchName);
                    }
                    // Saves WatchInfo, with the read name when one arrived, before starting the
                    // second half.
                    getGattClientService().saveWatchInfo(watchInfo);
                    startSecondHalfTask();
                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for CASIO-ECB-500.
     */
    private static final class CasioEcb500Handler extends ConfigurationHandlerBase {
        /**
         * This model uses the current time and virtual server services, not the watch-features
         * service.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_CURRENT_TIME_SERVICE,
            GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        private boolean mIsUpdatedDstVersion = false;
        /** The Gatt CCC enables writing of configuration list. */
        private boolean mWriteEnableCccInConfig = true;
        /**
         * The field initializer runs after the superclass constructor returns, so the version is
         * read once per handler.
         */
        private final int mAppWatchVersion = getDstVersion();
        /**
         * Set when a pairing skips the DST update, so that message 200 asks the user to reconnect.
         */
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEcb500Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
            default: {
                break;
            }
            case 2: {
                if (isWaitOnFirstWrite()) {
                    SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                }
                bleConfiguration.requestReadCwfsSBLE();
                break;
            }
            case 4: {
                // Pauses 100 ms before enabling the COM/SET notification CCC.
                SystemClock.sleep(100);
                bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                break;
            }
            case 5: {
                // SBLE(Setting BLE)
                byte[] sbleValue = null;
                if (obj instanceof byte[]) {
                    sbleValue = (byte[])obj;
                }
                // Without a readable SBLE value, the SBLE write is skipped and the chain goes
                // straight to the LLS alert-level write.
                if (sbleValue == null) {
                    bleConfiguration.requestWriteLlsAlertLevel();
                } else {
                    bleConfiguration.updateCwfsSBLE(sbleValue);
                    bleConfiguration.requestWriteCwfsSBLE(sbleValue);
                }
                break;
            }
            case 6: {
                bleConfiguration.requestWriteLlsAlertLevel();
                break;
            }
            case 7: {
                bleConfiguration.requestWriteCiasAlCcc(true);
                break;
            }
            case 8: {
                bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                break;
            }
            case 13: {
                // The flag is true on the first pass. Message 201 clears it, after which 13 and 14
                // turn the notification CCCs off and write the time instead of reading SALM and
                // finishing.
                if (mWriteEnableCccInConfig) {
                    bleConfiguration.requestReadCwfsSALM();
                } else {
                    bleConfiguration.requestWriteCvssANotComSetNotCcc(false);
                }
                break;
            }
            case 14: {
                if (mWriteEnableCccInConfig) {
                    finishWriteSetting();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    // When the writes are done but the notified setting is not, a 60000 ms
                    // no-response timer is armed.
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                } else {
                    bleConfiguration.requestWriteCctsCt();
                }
                break;
            }
            case 15: {
                bleConfiguration.requestReadCwfsDstWatchState();
                break;
            }
            case 34: {
                // CWFS:DST(Watch status)
                byte[] watchStateReadValue = null;
                if (obj instanceof byte[]) {
                    watchStateReadValue = (byte[])obj;
                }
                // This model's DST values come from the 5427 variant of the creator, which takes
                // no device type.
                bleConfiguration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(getGattClientService(),
                                watchStateReadValue));
                break;
            }
            case 35: {
                SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                bleConfiguration.requestWriteIasAl();
                break;
            }
            case 36: {
                // CWFS:VERSION read
                byte[] bytes = null;
                if (obj instanceof byte[]) {
                    bytes = (byte[])obj;
                }
                if (bytes == null) {
                    sendEmptyMessage(999);
                    return;
                }
                final int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes);
                // Equal versions just write the version back. A pairing connection, when updating
                // DST on pairing is disabled, writes back the watch's own version and defers the
                // update. Otherwise DST data is sent with true.
                if (version == mAppWatchVersion) {
                    bleConfiguration.requestWriteCwfsVersionInformation(version);
                } else if (isPairingConnect()
                        && !CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                    // The DST data is updated on the next connection.
                    mSendReconnectToUpdateDstRuleNotification = true;
                    bleConfiguration.requestWriteCwfsVersionInformation(version);
                } else {
                    bleConfiguration.requestSendDstData(true);
                }
                break;
            }
            case 37: {
                if (mIsUpdatedDstVersion) {
                    // The notice appears only when message 100 changed the version during this
                    // connection.
                    sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                }
                break;
            }
            case 100: {
                // Marks the update before writing the app's version.
                mIsUpdatedDstVersion = true;
                bleConfiguration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                break;
            }
            case 200: {
                finishWriteNotifiedSetting();
                // The reconnect prompt is set only when notifyOnFinishIfNeeded returns true and a
                // pairing skipped the DST update.
                if (bleConfiguration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                    setConnectedMessage(getGattClientService()
                            .getString(R.string.lib_please_reconnect_the_watch_to_update));
                }
                break;
            }
            case 201: {
                // Clears the flag so the next 13 and 14 messages take the disabling path; the
                // W-REQ notification CCC is turned off first.
                mWriteEnableCccInConfig = false;
                bleConfiguration.requestWriteCvssANotWReqNotCcc(false);
                break;
            }
            case 202: {
                // Reads the version that message 36 compares.
                bleConfiguration.requestReadCwfsVersionInformation();
                break;
            }
            case 205: {
                // Find me on this model ends through 205 with SUCCESS_FINDME.
                setFailureCause(FailureCause.SUCCESS_FINDME);
                finishWriteNotifiedSetting();
                bleConfiguration.notifyOnFinishIfNeeded();
                break;
            }
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * Handler class for CASIO-EQB-510.
     */
    private static final class CasioEqb510Handler extends ConfigurationHandlerBase {
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_CURRENT_TIME_SERVICE,
            GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        private boolean mIsUpdatedDstVersion = false;
        /** The Gatt CCC enables writing of configuration list. */
        private boolean mWriteEnableCccInConfig = true;
        /**
         * Read once, after the superclass constructor returns.
         */
        private final int mAppWatchVersion = getDstVersion();
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEqb510Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
            default: {
                break;
            }
            case 2: {
                if (isWaitOnFirstWrite()) {
                    SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                }
                // Reads SBLE after the optional 2000 ms pause.
                bleConfiguration.requestReadCwfsSBLE();
                break;
            }
            case 4: {
                SystemClock.sleep(100);
                bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                break;
            }
            case 5: {
                // SBLE(Setting BLE)
                byte[] sbleValue = null;
                if (obj instanceof byte[]) {
                    sbleValue = (byte[])obj;
                }
                if (sbleValue == null) {
                    // Without a readable SBLE value, the SBLE write is skipped.
                    bleConfiguration.requestWriteLlsAlertLevel();
                } else {
                    bleConfiguration.updateCwfsSBLE(sbleValue);
                    bleConfiguration.requestWriteCwfsSBLE(sbleValue);
                }
                break;
            }
            case 6: {
                bleConfiguration.requestWriteLlsAlertLevel();
                break;
            }
            case 7: {
                bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                break;
            }
            case 13: {
                // On the first pass message 13 reads the DST state directly, where the sibling
                // handler reads SALM.
                if (mWriteEnableCccInConfig) {
                    bleConfiguration.requestReadCwfsDstWatchState();
                } else {
                    bleConfiguration.requestWriteCvssANotComSetNotCcc(false);
                }
                break;
            }
            case 14: {
                if (mWriteEnableCccInConfig) {
                    finishWriteSetting();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    // A 60000 ms timer is armed only while the notified setting is still open.
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                } else {
                    bleConfiguration.requestWriteCctsCt();
                }
                break;
            }
            case 34: {
                // CWFS:DST(Watch status)
                byte[] watchStateReadValue = null;
                if (obj instanceof byte[]) {
                    watchStateReadValue = (byte[])obj;
                }
                // DST values come from the common creator with this handler's device type.
                bleConfiguration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                watchStateReadValue, getDeviceType()));
                break;
            }
            case 35: {
                SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                bleConfiguration.requestWriteIasAl();
                break;
            }
            case 36: {
                // CWFS:VERSION read
                byte[] bytes = null;
                if (obj instanceof byte[]) {
                    bytes = (byte[])obj;
                }
                if (bytes == null) {
                    sendEmptyMessage(999);
                    return;
                }
                final int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes);
                // Equal versions write the version back. A pairing that may not update DST defers
                // it and marks the reconnect prompt. Otherwise DST data is sent with false.
                if (version == mAppWatchVersion) {
                    bleConfiguration.requestWriteCwfsVersionInformation(version);
                } else if (isPairingConnect()
                        && !CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                    // The DST data is updated on the next connection.
                    mSendReconnectToUpdateDstRuleNotification = true;
                    bleConfiguration.requestWriteCwfsVersionInformation(version);
                } else {
                    bleConfiguration.requestSendDstData(false);
                }
                break;
            }
            case 37: {
                if (mIsUpdatedDstVersion) {
                    sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                }
                break;
            }
            case 100: {
                mIsUpdatedDstVersion = true;
                bleConfiguration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                break;
            }
            case 200: {
                finishWriteNotifiedSetting();
                // The reconnect prompt is set only when notifyOnFinishIfNeeded returns true and
                // the deferral was marked.
                if (bleConfiguration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                    setConnectedMessage(getGattClientService()
                            .getString(R.string.lib_please_reconnect_the_watch_to_update));
                }
                break;
            }
            case 201: {
                // Switches to the disabling pass before turning the W-REQ CCC off.
                mWriteEnableCccInConfig = false;
                bleConfiguration.requestWriteCvssANotWReqNotCcc(false);
                break;
            }
            case 202: {
                bleConfiguration.requestReadCwfsVersionInformation();
                break;
            }
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * Find me handler class for CASIO-EQB-500, CASIO-EQB-510 and CASIO-ECB-500.
     */
    private static final class CasioEqb500FindMeHandler extends ConfigurationHandlerBase {
        /**
         * Find me needs only the immediate-alert service.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE };
        /** Flag whether it is a limited random address.*/
        private boolean mIsRandomAddress;

        public CasioEqb500FindMeHandler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            mIsRandomAddress = false;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
            default: {
                break;
            }
            case 2: {
                if (isWaitOnFirstWrite()) {
                    SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                }
                // Random addresses read BLEF first; others jump straight to 18 without a read.
                if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                    bleConfiguration.requestReadCwfsBLEF();
                } else {
                    sendEmptyMessage(18);
                }
                break;
            }
            case 18: {
                final InhibitServiceDiscoveryServer inhibitst = getGattClientService().getInhibitServiceDiscoveryServer();
                // Decides the rest of find me. A limited random address finishes on message 8
                // after asking for connection priority; others enable the COM/SET CCC and finish
                // on 14.
                mIsRandomAddress = ((inhibitst != null) && inhibitst.isLimitedRandomAddress());
                bleConfiguration.requestWriteCiasAlCcc(true);
                break;
            }
            case 8: {
                if (mIsRandomAddress) {
                    // Connection priority is requested before the settings are marked finished.
                    bleConfiguration.requestConnectionPriority();
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                } else {
                    bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                }
                break;
            }
            case 14: {
                finishAllSettings();
                bleConfiguration.notifyOnFinishIfNeeded();

                break;
            }
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

    }

    /**
     * Handler class for CASIO-EQB-500.
     */
    private static final class CasioEqb500Handler extends ConfigurationHandlerBase {
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_CURRENT_TIME_SERVICE,
            GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        /** HANDLER TASK. */
        private IHandlerTask mHandlerTask;

        public CasioEqb500Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            mHandlerTask = null;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
            // Codes not handled below go to the task chosen on message 18. Before that the task is
            // null and such codes are dropped.
            default: {
                // Other messages are handled by the selected task.
                if (mHandlerTask != null) {
                    mHandlerTask.onHandleMessage(what, obj);
                }
                break;
            }
            case 2: {
                if (isWaitOnFirstWrite()) {
                    SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                }
                // Random addresses read BLEF first; others jump straight to 18.
                if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                    bleConfiguration.requestReadCwfsBLEF();
                } else {
                    sendEmptyMessage(18);
                }
                break;
            }
            case 18: {
                final InhibitServiceDiscoveryServer inhibitst = getGattClientService().getInhibitServiceDiscoveryServer();
                // Limited random addresses get the task that writes CVSF, LTI and time and
                // finishes on 200 or 204. Others get the notification-based task.
                if ((inhibitst != null) && inhibitst.isLimitedRandomAddress()) {
                    mHandlerTask = new RandomAddressHandlerTask();
                } else {
                    mHandlerTask = new DefaultHandlerTask();
                }
                // Both tasks begin with the SBLE read.
                bleConfiguration.requestReadCwfsSBLE();
                break;
            }
            case 5: {
                // SBLE(Setting BLE)
                byte[] sbleValue = null;
                if (obj instanceof byte[]) {
                    sbleValue = (byte[])obj;
                }
                if (sbleValue == null) {
                    // Without SBLE data, the chain skips to the LLS alert-level write.
                    bleConfiguration.requestWriteLlsAlertLevel();
                } else {
                    bleConfiguration.updateCwfsSBLE(sbleValue);
                    bleConfiguration.requestWriteCwfsSBLE(sbleValue);
                }
                break;
            }
            case 6: {
                bleConfiguration.requestWriteLlsAlertLevel();
                break;
            }
            case 7: {
                // Reads SBasic with false; the selected task handles message 32 with the value.
                bleConfiguration.requestReadCwfsSBasic(false);
                break;
            }
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        private class RandomAddressHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 12: {
                    // CVSS:CVSF
                    bleConfiguration.requestWriteCvssCvsf();
                    break;
                }
                case 16: {
                    // CTS:LTI
                    bleConfiguration.requestWriteCctsLti();
                    break;
                }
                case 17: {
                    // CTS:CT
                    bleConfiguration.requestWriteCctsCt();
                    break;
                }
                case 32: {
                    byte[] basicValue = null;
                    if (obj instanceof byte[]) {
                        basicValue = (byte[])obj;
                    }
                    // checkAndUpdateCwfsSBasic decides whether the value needs writing. If not,
                    // the SBLE CCC is enabled directly, as message 33 does after a write.
                    if (bleConfiguration.checkAndUpdateCwfsSBasic(basicValue)) {
                        bleConfiguration.requestWriteCwfsSBasic(basicValue);
                    } else {
                        bleConfiguration.requestWriteCwfsSBleCcc(true);
                    }
                    break;
                }
                case 33: {
                    bleConfiguration.requestWriteCwfsSBleCcc(true);
                    break;
                }
                case 200: {
                    // Connection priority is requested before all settings are marked finished.
                    bleConfiguration.requestConnectionPriority();
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;
                }
                case 204: {
                    finishAllSettings();
                    bleConfiguration.notifyOnFinishIfNeeded();

                    break;
                }
                }
            }
        }
        private class DefaultHandlerTask implements IHandlerTask {
            /** The Gatt CCC enables writing of configuration list. */
            private boolean mWriteEnableCccInConfig;

            public DefaultHandlerTask() {
                // Each task starts on the enabling pass; message 201 switches it to the disabling
                // pass.
                mWriteEnableCccInConfig = true;
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration bleConfiguration = getConfiguration();
                switch (what) {
                default: {
                    break;
                }
                case 4: {
                    // write : CVSS:ANOT[COM/SET]
                    SystemClock.sleep(100);
                    bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                }
                case 12: {
                    // write : CIAS:AL
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    bleConfiguration.requestWriteIasAl();
                    break;
                }
                case 13: {
                    // write : CWFS:SBLE(CCC)
                    if (mWriteEnableCccInConfig) {
                        bleConfiguration.requestWriteCwfsSBleCcc(true);
                    } else {
                        bleConfiguration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                }
                case 14: {
                    // On the enabling pass, finishing the writes may arm a 60000 ms timer. After
                    // 201 the time is written instead.
                    if (mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        bleConfiguration.notifyOnFinishIfNeeded();
                        if (!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                        }
                    } else {
                        // write : CTS:CT
                        bleConfiguration.requestWriteCctsCt();
                    }
                    break;
                }
                case 32: {
                    // write : CVSS:ANOT[W-REQ/NOT]
                    byte[] basicValue = null;
                    if (obj instanceof byte[]) {
                        basicValue = (byte[])obj;
                    }
                    // An SBasic value that needs no update goes straight to enabling the W-REQ
                    // CCC.
                    if (bleConfiguration.checkAndUpdateCwfsSBasic(basicValue)) {
                        bleConfiguration.requestWriteCwfsSBasic(basicValue);
                    } else {
                        bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                    }
                    break;
                }
                case 33: {
                    bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                    break;
                }
                case 200: {
                    finishWriteNotifiedSetting();
                    bleConfiguration.notifyOnFinishIfNeeded();

                    break;
                }
                case 201: {
                    // Clears the flag, then turns the W-REQ CCC off to start the disabling pass.
                    mWriteEnableCccInConfig = false;
                    bleConfiguration.requestWriteCvssANotWReqNotCcc(false);

                    break;
                }
                case 204: {
                    finishWriteNotifiedSetting();
                    bleConfiguration.notifyOnFinishIfNeeded();

                    break;
                }
                }
            }
        }
    }

    /**
     * Handler class for STB-1000.
     */
    private static final class CasioStb1000Handler extends ConfigurationHandlerBase {
        /**
         * This model declares nine primary services, including the watch-features one used for
         * SBLE, CDKC and DF.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
            GattUuid.CASIO_CURRENT_TIME_SERVICE,
            GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
            GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
            GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
            GattUuid.CASIO_WATCH_FEATURES_SERVICE,
            GattUuid.IMMEDIATE_ALERT_SERVICE,
            GattUuid.LINK_LOSS_SERVICE,
            GattUuid.MORE_ALERT_NOTIFICATION_SERVICE };

        public CasioStb1000Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
			case 2:
                // CWFS:SBLE(Setting BLE)
                bleConfiguration.requestReadCwfsSBLE();
                break;
			case 4:
                SystemClock.sleep(100);
                bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                break;
			case 5: {
                // SBLE(Setting BLE)
                byte[] sbleValue = null;
                if (obj instanceof byte[]) {
                    sbleValue = (byte[])obj;
                }
                // Without SBLE data, the SBLE write is skipped.
                if (sbleValue == null) {
                    bleConfiguration.requestWriteLlsAlertLevel();
                } else {
                    bleConfiguration.updateCwfsSBLE(sbleValue);
                    bleConfiguration.requestWriteCwfsSBLE(sbleValue);
                }
                break;
            }
			case 6:
                bleConfiguration.requestWriteLlsAlertLevel();
                break;
			case 7: {
                // write : CWFS:CDKC
                final String appControlName = getSettingAppControlName(getGattClientService());
                // The name comes from the stored preference and is read at this step, not at
                // construction.
                bleConfiguration.requestWriteCwfsCdkc(appControlName);
                break;
            }
			case 8:
                bleConfiguration.requestWriteCpassRcpCcc(true);
                break;
			case 10:
                bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                break;
			case 13:
                // write : CIAS:AL.
                SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                bleConfiguration.requestWriteIasAl();
                break;
			case 14:
                // Here the timer is armed before notifyOnFinishIfNeeded, the reverse of the order
                // in the other handlers.
                finishWriteSetting();
                if (!isFinishedNotifiedSetting()) {
                    setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                }
                bleConfiguration.notifyOnFinishIfNeeded();

                break;
			case 21:
			    // write : CWFS:CDKC(CCC)
                bleConfiguration.requestWriteCwfsCdkcCcc(true);
                break;
			case 22:
                bleConfiguration.requestWriteCiasAlCcc(true);
                break;
			case 30: {
			    // write : CWFS:DF
                byte[] df = null;
                if (obj instanceof byte[]) {
                    df = (byte[])obj;
                }
                // A DF value that needs no update ends the notified setting without a write.
                if (bleConfiguration.checkAndUpdateCwfsDf(df)) {
                    bleConfiguration.requestWriteCwfsDf(df);
                } else {
                    finishWriteNotifiedSetting();
                    bleConfiguration.notifyOnFinishIfNeeded();
                }

                break;
            }
			case 31:
                finishWriteNotifiedSetting();
                bleConfiguration.notifyOnFinishIfNeeded();

                break;
			case 203:
                // Reads DF; the value is handled under message 30.
                bleConfiguration.requestReadCwfsDf();
                break;
			default:
                break;
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * Handler class for G-SHOCK TypeA.
     */
    @SuppressLint("HandlerLeak")
    private static final class GshockTypeAHandler extends ConfigurationHandlerBase {
        /**
         * Type A declares seven primary services and no watch-features service.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
            GattUuid.CASIO_CURRENT_TIME_SERVICE,
            GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
            GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
            GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
            GattUuid.IMMEDIATE_ALERT_SERVICE,
            GattUuid.LINK_LOSS_SERVICE };

        public GshockTypeAHandler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
            case 2:
                // Starts straight with the LLS alert-level write: no SBLE read and no first-write
                // pause.
                bleConfiguration.requestWriteLlsAlertLevel();
                break;
            case 7:
                bleConfiguration.requestWriteCiasAlCcc(true);
                break;
            case 8:
                bleConfiguration.requestWriteCansAncpCcc(true);
                break;
            case 9:
                bleConfiguration.requestWriteCpassRcpCcc(true);
                break;
            case 10:
                // write : CVSS:ANOT[W-REQ/NOT]
                bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                break;
            case 13:
                // write : CVSS:ANOT[COM/SET]
                bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                break;
            case 14:
                finishWriteSetting();
                bleConfiguration.notifyOnFinishIfNeeded();
                if (!isFinishedNotifiedSetting()) {
                    // Uses the 25000 ms timer rather than 60000 ms.
                    setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_OLD);
                }
                break;
            case 200:
                // Sleeps 1500 ms before marking the notified setting finished.
                SystemClock.sleep(WAIT_TIME_ON_FINISHED);
                finishWriteNotifiedSetting();
                bleConfiguration.notifyOnFinishIfNeeded();
                break;
            default:
                break;
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * Handler class for G-SHOCK TypeB.
     */
    private static final class GshockTypeBHandler extends ConfigurationHandlerBase {
    	/** Wait time(msec) on read CWFS:DF. */
        private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000;
        /**
         * Type B adds the watch-features and more-alert services to the type A list.
         */
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
            GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
            GattUuid.CASIO_CURRENT_TIME_SERVICE,
            GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
            GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
            GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
            GattUuid.CASIO_WATCH_FEATURES_SERVICE,
            GattUuid.IMMEDIATE_ALERT_SERVICE,
            GattUuid.LINK_LOSS_SERVICE,
            GattUuid.MORE_ALERT_NOTIFICATION_SERVICE };
        /** The application name to be used for music control. */
        private final String mAppName;
        /** Whether the write of the first CDKC. */
        private boolean mFirstWriteCwfsCdkc;

        public GshockTypeBHandler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // Resolved once in the constructor and written on both CDKC passes.
            mAppName = getMusicAppControlName(getGattClientService());
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
            case 2:
                if (isWaitOnFirstWrite()) {
                    SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                }
                // CWFS:SBLE(Setting BLE)
                bleConfiguration.requestReadCwfsSBLE();
                break;
            case 4:
                SystemClock.sleep(100);
                bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                break;
            case 5: {
                // SBLE(Setting BLE)
                byte[] sbleValue = null;
                if (obj instanceof byte[]) {
                    sbleValue = (byte[])obj;
                }
                if (sbleValue == null) {
                    bleConfiguration.requestWriteLlsAlertLevel();
                } else {
                    bleConfiguration.updateCwfsSBLE(sbleValue);
                    bleConfiguration.requestWriteCwfsSBLE(sbleValue);
                }
                break;
            }
            case 6:
                bleConfiguration.requestWriteLlsAlertLevel();
                break;
            case 7:
                bleConfiguration.requestWriteCiasAlCcc(true);
                break;
            case 8:
                bleConfiguration.requestWriteCansAncpCcc(true);
                break;
            case 9:
                bleConfiguration.requestWriteCpassRcpCcc(true);
                break;
            case 10:
                // write : CVSS:ANOT
                bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                break;
            case 13:
                // write : CWFS:CDKC
                mFirstWriteCwfsCdkc = true;
                bleConfiguration.requestWriteCwfsCdkc(mAppName);
                break;
            case 14:
                finishWriteSetting();
                bleConfiguration.notifyOnFinishIfNeeded();
                if (!isFinishedNotifiedSetting()) {
                    setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                }

                break;
            case 21:
                // On the first pass, the alert level is written after 100 ms. On the second pass,
                // reached after 200, the handler waits 4000 ms and then reads DF.
                if (mFirstWriteCwfsCdkc) {
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    bleConfiguration.requestWriteIasAl();
                } else {
                    SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
                    bleConfiguration.requestReadCwfsDf();
                }
                break;
            case 200:
                // write : CWFS:CDKC again
                SystemClock.sleep(500);
                mFirstWriteCwfsCdkc = false;
                bleConfiguration.requestWriteCwfsCdkc(mAppName);
                break;
            case 30: {
                // write : CWFS:DF(new data)
                byte[] dfValue = null;
                if (obj instanceof byte[]) {
                    dfValue = (byte[])obj;
                }
                // A DF value that needs no update ends the notified setting; otherwise the write
                // happens and message 31 finishes.
                if (bleConfiguration.checkAndUpdateCwfsDf(dfValue)) {
                    bleConfiguration.requestWriteCwfsDf(dfValue);
                } else {
                    finishWriteNotifiedSetting();
                    bleConfiguration.notifyOnFinishIfNeeded();
                }
                break;
            }
            case 31:
                finishWriteNotifiedSetting();
                bleConfiguration.notifyOnFinishIfNeeded();

                break;
            default:
                break;
            }
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }
    }
}
