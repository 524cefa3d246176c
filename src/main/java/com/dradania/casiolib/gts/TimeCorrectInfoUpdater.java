/*
 * Refreshes two pieces of shared time-correction state held in the TimeCorrectInfo singleton: the
 * time zone/DST setting and the offset between the device clock and reference time.
 * requestUpdateAll records device and network settings in a Result and then runs a fixed chain.
 * The TZ/DST step comes first, taken either from a GPS fix looked up through TzLib or from the OS
 * time zone. The offset step follows, querying several SNTP servers in parallel and falling back
 * to a stored GPS time offset. Each step is skipped when its last update, measured on the
 * elapsedRealtime clock, is recent enough, and each step passes the same Result on to the next
 * step or to the caller's listener.
 */
package com.dradania.casiolib.gts;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.dradania.casiolib.BuildConfig;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.Log;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.casio.tzlibandroid.TzLibApi;

/**
 * Each instance owns a thread pool that must be released with close(). Timestamps, offsets and
 * city info are written to the TimeCorrectInfo singleton, so decisions made here depend on what
 * earlier runs stored there.
 */
class TimeCorrectInfoUpdater {
    // NTPのstratum上限
    private static final int ST_MAX = 4;

    // 日時取得間隔(時間オフセット更新間隔)(ミリ秒)
    private static final long Offset_Interval = TimeUnit.SECONDS.toMillis(1800/*30min*/);
    // 時間オフセット有効時間(これよりも長い場合は時間オフセットを更新)
    private static final long OffsetTimer_MAX = TimeUnit.SECONDS.toMillis(1800/*30min*/);
    // タイムゾーン・サマータイム有効時間
    private static final long TzDST_Timer_MAX = TimeUnit.SECONDS.toMillis(10 * 60);
    // 時間オフセット無効時間
    static final long OffsetTimer_LIMIT = TimeUnit.SECONDS.toMillis(24 * 60 * 60);

    /**
     * Upper bounds on the chosen NTP sample's round-trip time, in milliseconds
     * (MILLISECONDS.toMillis leaves the value unchanged). The 800 ms limit applies when the last
     * offset update is more than 6 hours old or has never happened, and when the update reason is
     * AIRPLANE_MODE_OFF; otherwise the limit is 200 ms.
     */
    private static final long RTT_MAX = TimeUnit.MILLISECONDS.toMillis(200);
    private static final long RTT_MAX_EXTENDED = TimeUnit.MILLISECONDS.toMillis(800);
    private static final long RTT_MAX_EXTEND_TIME = TimeUnit.HOURS.toMillis(6);

    /**
     * The GPS fix accuracy reported by Location.getAccuracy, in metres, must be strictly below
     * this value before a GPS time offset is computed.
     */
    private static final float Acc_Limit = 50f;

    private static final long TzDST_Interval = TimeUnit.SECONDS.toMillis(10 * 60);

    // Timezone情報更新からの経過時間の閾値(ミリ秒)
    private static final long TZ_PASSED_TIME_LIMIT = TimeUnit.SECONDS.toMillis(10 * 60);
    /**
     * Read on every call by the threshold getters below, so toggling the flag affects the next
     * decision without recreating the updater.
     */
    private boolean mGlobalTimeSyncTestEnabled;
    /**
     * Renders an offset as a signed hour and a two-digit minute, for example 330 minutes becomes
     * "+5:30".
     */
    private static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

    /**
     * Takes effect on the next request, because getOffsetTimer_MAX, getTzDST_Timer_MAX and
     * getAcc_Limit read the flag each time they are called.
     */
    public void setGlobalTimeSyncTestEnabled(boolean enabled) {
        mGlobalTimeSyncTestEnabled = enabled;
    }

    private long getOffsetTimer_MAX() {
        if (mGlobalTimeSyncTestEnabled) {
            // GlobalTimeSyncテストモード時は更新周期を1/60(30分→30秒)に
            return OffsetTimer_MAX / 60;
        } else {
            return OffsetTimer_MAX;
        }
    }

    private long getTzDST_Timer_MAX() {
        if (mGlobalTimeSyncTestEnabled) {
            // GlobalTimeSyncテストモード時は更新周期を1/60(10分→10秒)に
            return TzDST_Timer_MAX / 60;
        } else {
            return TzDST_Timer_MAX;
        }
    }

    private float getAcc_Limit() {
        if (mGlobalTimeSyncTestEnabled) {
            // GlobalTimeSyncテストモード時はACC精度条件を緩和
            return 2000f;
        } else {
            return Acc_Limit;
        }
    }


    /**
     * Timeout in milliseconds for each SNTP request, passed to SntpClient.requestTime.
     */
    private static final int NTP_RES_TO = (int) TimeUnit.MILLISECONDS.toMillis(1000);

    private final Context mContext;
    private final ExecutorService mExecutor;
    private final TelephonyManager mTelephonyManager;
    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;

    /**
     * System services are looked up once here. The context is also kept for reading settings and
     * for creating GpsClient instances later.
     */
    public TimeCorrectInfoUpdater(@NonNull Context context) {
        mContext = context;
        // The pool has one thread per NtpServer constant, so all enabled servers can be queried at
        // once. The collector task in loadNtp shares this pool and waits in the queue until a
        // query thread becomes free.
        mExecutor = Executors.newFixedThreadPool(NtpServer.values().length);

        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Interrupts any SNTP queries that are running. After this call, loadNtp returns immediately
     * and delivers no callback.
     */
    public void close() {
        mExecutor.shutdownNow();
    }

    /**
     * Entry point for one full refresh. Diagnostic fields are filled in synchronously, and then
     * the TZ/DST step and the offset step run in order. The listener's onLoad receives the final
     * Result.
     */
    public void requestUpdateAll(@NonNull IOnLoadListener aOnLoadListener, @NonNull Handler aCallbackHandler) {
        final Result result = new Result(aOnLoadListener.getUpdateReason());
        // The SIM operator is recorded only when the SIM is ready. In any other SIM state the
        // field is left as the Result default.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            result.setSimOperator(mTelephonyManager.getSimOperator());
        }
        result.setNetworkType(mTelephonyManager.getNetworkType());
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            int type = networkInfo.getType();
            result.setConnectionType(type);
            // Wi-Fi link speed is recorded only when the active network is Wi-Fi. When there is no
            // active network, neither the connection type nor the link speed is set.
            if (type == ConnectivityManager.TYPE_WIFI) {
                result.setWiFiLinkSpeed(mWifiManager.getConnectionInfo().getLinkSpeed());
            }
        }
        // If AUTO_TIME is missing, the exception also skips the AUTO_TIME_ZONE and time zone ID
        // lines, so all three keep their Result defaults.
        try {
            result.setAutoTime(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME) == 1);
            result.setAutoTimeZone(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1);
            result.setTimeZoneID(TimeZone.getDefault().getID());
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME or AUTO_TIME_ZONE settings.", e);
        }
        // Marks the start of the request before either step runs. onRequestEnd is called on the
        // paths where a step finishes.
        result.onRequestStart(mContext);

        updateRequestForTzDST(aOnLoadListener, aCallbackHandler, result);
    }

    /**
     * Decides whether the TZ/DST step runs. Any reason other than INTERVAL_TIMER or
     * DEVICE_TIME_CHANGED always proceeds to updateForTzDST, which makes its own finer decision.
     * For those two reasons the step runs only if TZ/DST has never been updated or at least 10
     * minutes (10 s in test mode) have passed. For example, INTERVAL_TIMER 420 s after the last
     * update gives 420000 < 600000 and is skipped, while the same reason after 660 s runs.
     */
    private void updateRequestForTzDST(@NonNull final IOnLoadListener aOnLoadListener, @NonNull final Handler aCallbackHandler, @NonNull final Result result) {
        final GTSClock.UpdateReason updateReason = aOnLoadListener.getUpdateReason();
        boolean needUpdate = !(GTSClock.UpdateReason.INTERVAL_TIMER.equals(updateReason) || GTSClock.UpdateReason.DEVICE_TIME_CHANGED.equals(updateReason));
        final long updateRealtime = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
        final long nowRealtime = SystemClock.elapsedRealtime();
        final long tzDstUpdateTimer = nowRealtime - updateRealtime;
        boolean isUpdateTime = tzDstUpdateTimer >= getTzDST_Timer_MAX();
        if (!needUpdate) {
            TimeCorrectInfo.getInstance().addFlowLog("check offsetUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(tzDstUpdateTimer) + " (>=TzDST_Timer_MAX=" + isUpdateTime + ")");
            needUpdate = updateRealtime == 0 || isUpdateTime;
        }
        if (needUpdate) {
            if (updateRealtime == 0) {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST(Init)");
            } else {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST");
            }
            // This wrapper turns completion of the TZ/DST step into the start of the offset step
            // and forwards the caller's update reason. onSkipped is not expected here and throws
            // in debug builds.
            updateForTzDST(new IOnLoadListener() {
                @Override
                public void onLoad(@NonNull Result result) {
                    updateRequestForOSTimeOffset(aOnLoadListener, aCallbackHandler, result);
                }

                @Override
                public void onSkipped() {
                    if (BuildConfig.DEBUG) {
                        throw new IllegalStateException();
                    }
                }

                @NonNull
                @Override
                public GTSClock.UpdateReason getUpdateReason() {
                    return aOnLoadListener.getUpdateReason();
                }
            }, aCallbackHandler, result);
        } else {
            TimeCorrectInfo.getInstance().addFlowLog("Skipped to update TzDST.");
            updateRequestForOSTimeOffset(aOnLoadListener, aCallbackHandler, result);
        }
    }

    /**
     * Runs NTP when the offset has never been set or is at least 30 minutes old (30 s in test
     * mode). In the skip branch, onRequestEnd and the listener are called synchronously on the
     * current thread instead of being posted to the handler.
     */
    private void updateRequestForOSTimeOffset(@NonNull IOnLoadListener aOnLoadListener, @NonNull Handler aCallbackHandler, @NonNull Result result) {
        final long updateRealtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
        final long nowRealtime = SystemClock.elapsedRealtime();
        final long tzDstUpdateTimer = nowRealtime - updateRealtime;
        TimeCorrectInfo.getInstance().addFlowLog("check tzDstUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(tzDstUpdateTimer));
        if (updateRealtime == 0 || tzDstUpdateTimer >= getOffsetTimer_MAX()) {
            if (updateRealtime == 0) {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset(Init)");
            } else {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset");
            }
            loadNtp(aOnLoadListener, aCallbackHandler, result);
        } else {
            Log.d(Log.Tag.GTS, "  ignored by Offset_Interval");
            TimeCorrectInfo.getInstance().addFlowLog("Skipped to update OS Time Offset.");
            result.onRequestEnd();
            aOnLoadListener.onLoad(result);
        }
    }

    /**
     * Computes the UTC offset at the given location from TzLib data, as a string, and stores it in
     * the Result as a cached time difference. The offset is treated as minutes; for example, a
     * base of 60 in summer time with a DST difference of 60 gives 120, which formats as "+2:00".
     */
    private void setDiffCacheLOC(@NonNull Result result, @NonNull Location location) {
        Calendar date = TimeCorrectInfo.getCommonCalendarUTC();
        DstRules dstRules = getDstRules(mContext);
        date.setTime(TimeCorrectInfo.getInstance().currentDate());
        TzLibApi tzLibApi = TzLibApi.getInstance();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, date /*UTC*/);

        Integer timeZoneCorrectMin = tzInfo.timezoneCorrectMin;
        // TzLib reports 0 for a DST shift; it is replaced with a 60-minute shift before the DST
        // rule is looked up.
        int dstCorrectMin = (tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin); // 0の場合は60分
        int dstRule = dstRules.getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, dstCorrectMin, timeZoneCorrectMin);
        CityInfo cityInfo = CityInfo.createDummyCityInfoFrom(65533, timeZoneCorrectMin, dstCorrectMin, dstRule);
        int timeZone = cityInfo.getTimeZone(null);
        int dstAdjust = cityInfo.getDstDiff(null);
        // DST is added only when the library's corrected current time falls in summer time under
        // the derived rule.
        if (cityInfo.isSummerTime(TimeCorrectInfo.getInstance().currentTimeMillis(), null)) {
            timeZone += dstAdjust;
        }
        // cache用の時差情報(UTC + time zone)を保存
        result.setDiffCacheLOC(String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, timeZone / 60, Math.abs(timeZone % 60)));
    }

    /**
     * Chooses between a fresh GPS/TzLib lookup and the OS time zone. Both paths finish by calling
     * the listener with the same Result; the GPS path delivers through the handler once the fix
     * arrives.
     */
    private void updateForTzDST(@NonNull final IOnLoadListener aOnLoadListener, @NonNull final Handler aCallbackHandler, @NonNull final Result result) {
        Log.d(Log.Tag.GTS, "updateForTzDST");
        // The last known location, if there is one, is recorded and used for the cached time
        // difference whether or not a fresh fix follows. loadGps also receives it later through
        // the Result.
        final Location lastKnownLocation = GpsClient.getLastKnownLocation(mContext, GpsClient.UseType.GTS);
        if (lastKnownLocation != null) {
            result.setLastKnownLocation(lastKnownLocation);
            setDiffCacheLOC(result, lastKnownLocation);
        }
        // Defaults to true, so a missing AUTO_TIME_ZONE setting behaves as if automatic time zone
        // were on.
        boolean autoTimeZone = true;
        try {
            final int autoTimeZoneInt = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            autoTimeZone = autoTimeZoneInt != 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone ON=" + autoTimeZone);
        final GTSClock.UpdateReason updateReason = aOnLoadListener.getUpdateReason();
        final boolean init = GTSClock.UpdateReason.INITIALIZE.equals(updateReason);
        final boolean airplaneMode = GTSClock.UpdateReason.AIRPLANE_MODE_OFF.equals(updateReason);
        TimeCorrectInfo.getInstance().addFlowLog("check Init=" + init);
        TimeCorrectInfo.getInstance().addFlowLog("check Airplane=" + airplaneMode);
        final long updateRealtime = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
        final long nowRealtime = SystemClock.elapsedRealtime();
        final long tzPassedTime = nowRealtime - updateRealtime;
        final boolean isTzPassed = tzPassedTime > TZ_PASSED_TIME_LIMIT;
        TimeCorrectInfo.getInstance().addFlowLog("check tzPassedTime=" + TimeUnit.MILLISECONDS.toSeconds(tzPassedTime) + " (> TZ_PASSED_TIME_LIMIT=" + isTzPassed + ")");
        final boolean isTimeZoneManually = TimeCorrectInfo.getInstance().isTimeZoneManually();
        TimeCorrectInfo.getInstance().addFlowLog("check Tz Manually=" + isTimeZoneManually);
        // A GPS lookup needs all three conditions: automatic time zone on; an INITIALIZE or
        // AIRPLANE_MODE_OFF reason; and more than 10 minutes since the last TZ/DST update, or a
        // manually set time zone. For example, INITIALIZE with automatic time zone on, 5 minutes
        // since the last update and no manual zone falls through to the OS path.
        final boolean needUpdate = autoTimeZone && (init || airplaneMode) && (isTzPassed || isTimeZoneManually);
        if (needUpdate) {
            loadGps(new IOnLoadListener() {
                @Override
                public void onLoad(@NonNull Result result) {
                    // onRequestEnd is called here once the GPS step completes. The offset step
                    // that this listener starts calls it again when it finishes.
                    result.onRequestEnd();
                    aOnLoadListener.onLoad(result);
                }

                @Override
                public void onSkipped() {
                    if (BuildConfig.DEBUG) {
                        throw new IllegalStateException();
                    }
                }

                @NonNull
                @Override
                public GTSClock.UpdateReason getUpdateReason() {
                    return aOnLoadListener.getUpdateReason();
                }
            }, aCallbackHandler, result);
        } else {
            // OS path: the city info is replaced with the one matched to the OS time zone. This
            // path never calls loadGps.
            TimeZone tz = TimeCorrectInfo.getInstance().getOSTimeZone();
            TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(OS) Tz=" + tz.getID());
            CityInfo sysCityInfo = DstWatchStateValuesCreator.getHTCityInfo(tz);
            CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            // A change is reported only when the city numbers differ and neither one is the
            // placeholder 65533. A switch to or from 65533 updates the city info without flagging
            // a change.
            boolean changed = sysCityInfo.getCityNo() != cityInfo.getCityNo()
                    && sysCityInfo.getCityNo() != 65533
                    && cityInfo.getCityNo() != 65533;
            TimeCorrectInfo.getInstance().setCityInfoByOsTimezone(sysCityInfo);
            TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + changed);
            if (changed) {
                result.setTimezoneChanged();
            }
            // The OS path always clears the TZ/DST failure flag, both in the shared state and in
            // the Result.
            TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
            result.setTzDSTUpdateFailed(false);
            TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
            result.onRequestEnd();
            aOnLoadListener.onLoad(result);
        }
    }

    /**
     * Queries every enabled NTP server in parallel. A collector task on the same pool then picks
     * one sample, updates the shared offset or falls back to GPS, and posts the Result to the
     * handler.
     */
    private void loadNtp(
            IOnLoadListener aOnLoadListener,
            Handler aCallbackHandler,
            Result aResult
    ) {
        Log.d(Log.Tag.GTS, "loadNtp()");
        // When the updater has been closed, the method returns without calling the listener, so
        // the request chain ends here.
        if (mExecutor.isShutdown()) {
            return;
        }
        TimeCorrectInfo.getInstance().addFlowLog("NTP-Pool");
        final List<Future<Result.NtpData>> ntpResults = new ArrayList<>();
        for (NtpServer ntpServer : NtpServer.values()) {
            if (ntpServer.isEnable()) {
                ntpResults.add(mExecutor.submit(new SntpCallable(ntpServer)));
            }
        }
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Futures are read in submission order, and get() blocks until each query
                // finishes. Null results, failed states, thrown exceptions and interruptions each
                // drop that server's sample and move on to the next.
                for (Future<Result.NtpData> ntpResult : ntpResults) {
                    try {
                        Result.NtpData ntpData = ntpResult.get();
                        if (ntpData == null) {
                            Log.d(Log.Tag.GTS, "Can not get NtpData.");
                            continue;
                        }
                        if (ntpData.getState() != Result.NtpData.State.SUCCESS) {
                            Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because status %s", ntpData.getNtpServer().getUrl(), ntpData.getState().toString()));
                            continue;
                        }
                        final int stratum = ntpData.getStratum();
                        TimeCorrectInfo.getInstance().addFlowLog("Stratum=" + stratum);
                        // Only samples with stratum 1 to 4 are kept; 0 and anything above ST_MAX
                        // are discarded.
                        if (stratum > 0 && stratum <= ST_MAX) {
                            aResult.addData(ntpData);
                        } else {
                            Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because stratum %d", ntpData.getNtpServer().getUrl(), ntpData.getStratum()));
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e(Log.Tag.GTS, "Failed to get aResult from Future.", e);
                    }
                }
                final List<Result.NtpData> dataList = aResult.getDataList();
                TimeCorrectInfo.getInstance().addFlowLog("NTP Data List num=" + dataList.size());
                boolean updateSucceeded = false;
                // At least three valid samples are needed; with fewer, the NTP offset is not
                // updated and the GPS fallback below is tried.
                if (dataList.size() >= 3) {
                    // All offsets are computed against one snapshot of the monotonic and wall
                    // clocks, so they can be compared with each other.
                    final long nowRealtime = SystemClock.elapsedRealtime();
                    final long nowCurrentTime = System.currentTimeMillis();
                    for (Result.NtpData ntpData : dataList) {
                        ntpData.setOffset(nowRealtime, nowCurrentTime);
                        Log.d(Log.Tag.GTS, String.format("NTP Data from %s Offset:%d RTT:%d", ntpData.getNtpServer().getUrl(), ntpData.getOffset(), ntpData.getRoundtrip()));
                    }
                    // Sorts the samples by offset in ascending order, so index 1 and index 2 lie
                    // next to the smallest offset.
                    Collections.sort(dataList, new Comparator<Result.NtpData>() {
                        @Override
                        public int compare(Result.NtpData o1, Result.NtpData o2) {
                            final long offset1 = o1.getOffset();
                            final long offset2 = o2.getOffset();
                            if (offset1 < offset2) {
                                return -1;
                            } else if (offset1 == offset2) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    });
                    // With exactly three samples, the middle one is used. With four or more, the
                    // one with the smaller round trip is taken from indexes 1 and 2, and index 2
                    // wins a tie. For example, offsets [-5, 10, 12, 40] with RTTs of 80 at index 1
                    // and 30 at index 2 choose index 2.
                    Result.NtpData middleData = null;
                    if (dataList.size() == 3) {
                        middleData = dataList.get(1);
                    } else {
                        final Result.NtpData middleData1 = dataList.get(1);
                        final Result.NtpData middleData2 = dataList.get(2);
                        if (middleData1.getRoundtrip() < middleData2.getRoundtrip()) {
                            middleData = middleData1;
                        } else {
                            middleData = middleData2;
                        }
                    }
                    Log.d(Log.Tag.GTS, String.format("Choosed NTP Data:%s Offset:%d RTT:%d", middleData.getNtpServer().getUrl(), middleData.getOffset(), middleData.getRoundtrip()));

                    final long rtt;
                    final long updateRealtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
                    // updateRealtime of 0 means no offset has been stored yet. For example, a last
                    // update 7 hours ago gives more than 6 hours, so the 800 ms limit applies.
                    if (nowRealtime - updateRealtime > RTT_MAX_EXTEND_TIME || updateRealtime == 0 ||
                            aOnLoadListener.getUpdateReason() == GTSClock.UpdateReason.AIRPLANE_MODE_OFF) {
                        rtt = RTT_MAX_EXTENDED;
                        Log.d(Log.Tag.GTS, "RTT_MAX is extended");
                    } else {
                        rtt = RTT_MAX;
                    }
                    long roundtrip = middleData.getRoundtrip();
                    // A round trip between -200 and -1 ms is treated as 0. Values below -200 stay
                    // negative and fail the range check.
                    if (roundtrip >= -200 && roundtrip < 0) {
                        // わずかに負のRTTは0として扱う
                        roundtrip = 0;
                    }
                    TimeCorrectInfo.getInstance().addFlowLog("RTT=" + roundtrip);
                    // The sample is accepted only when 0 ≤ RTT ≤ the limit. The offset is stored
                    // with nowRealtime as its timestamp, and updateRequestForOSTimeOffset measures
                    // its 30-minute skip window from that timestamp.
                    if (roundtrip >= 0 && roundtrip <= rtt) {
                        TimeCorrectInfo.getInstance().setNtpTimeAndReference(middleData.getTime(), middleData.getReference());
                        TimeCorrectInfo.getInstance().setOSTimeOffsetByNTP(middleData.getOffset(), nowRealtime);
                        TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by NTP)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
                        updateSucceeded = true;
                    } else {
                        Log.d(Log.Tag.GTS, String.format("%s is ignored because rtt too large / small(%d)", middleData.getNtpServer().getUrl(), roundtrip));
                    }
                }
                // A successful NTP update discards any stored GPS time. On failure, a stored GPS
                // offset, if present, becomes the OS time offset, timestamped with the current
                // elapsedRealtime.
                if (updateSucceeded) {
                    TimeCorrectInfo.getInstance().clearGpsTimeAndOffset();
                } else {
                    boolean hasGpsTime = TimeCorrectInfo.getInstance().hasGpsTime();
                    TimeCorrectInfo.getInstance().addFlowLog("check Has GPS Offset=" + hasGpsTime);
                    if (hasGpsTime) {
                        TimeCorrectInfo.getInstance().setOSTimeOffsetByGps(SystemClock.elapsedRealtime());
                        TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by GPS)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
                    }
                    // The offset is marked as failed only when neither NTP nor GPS provided one.
                    // The Result copies this shared flag just below.
                    TimeCorrectInfo.getInstance().setOSTimeOffsetFailed(!hasGpsTime);
                    TimeCorrectInfo.getInstance().addFlowLog("set OSTimeOffsetFailed=" + !hasGpsTime);
                }
                aResult.setOffsetUpdateFailed(TimeCorrectInfo.getInstance().isOSTimeOffsetFailed());
                TimeCorrectInfo.getInstance().addFlowLog("Finished to update OS Time Offset");
                aResult.onRequestEnd();
                // With no handler there is no callback at all. With a handler, the listener runs
                // on that handler's thread instead of the pool thread.
                if (aCallbackHandler != null) {
                    aCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aOnLoadListener != null) {
                                aOnLoadListener.onLoad(aResult);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests a location fix and derives the TZ/DST setting from it through TzLib, plus a GPS
     * time offset when the fix qualifies. The no-argument Handler binds to the calling thread's
     * Looper, so this must run on a thread that has one.
     */
    private void loadGps(
            IOnLoadListener aOnLoadListener,
            Handler aCallbackHandler,
            Result aResult
    ) {
        Log.d(Log.Tag.GTS, "loadGps()");
        GpsClient gpsClient = new GpsClient(mContext, new Handler(), GpsClient.UseType.GTS);
        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
            @Override
            public void onLoad(Location location) {
                // A null fix marks the TZ/DST update as failed. Location-derived fields are not
                // set, but the listener is still notified below.
                if (location == null) {
                    Log.d(Log.Tag.GTS, "TZ-DST Update failed.");
                    TimeCorrectInfo.getInstance().addFlowLog("TZ-DST Update failed.");
                    TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(true);
                } else {
                    TimeCorrectInfo.getInstance().addFlowLog("Succeed to get Location.");
                    TimeCorrectInfo.getInstance().setLastLocation(location);

                    Log.d(Log.Tag.GTS, "Use TzLib");
                    TimeCorrectInfo.getInstance().addFlowLog("Use TzLib");

                    // Used only to format the log lines, in UTC.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // TzLib is queried with a UTC calendar set to the library's corrected current
                    // date, not the raw device time.
                    Calendar date = TimeCorrectInfo.getCommonCalendarUTC();
                    date.setTime(TimeCorrectInfo.getInstance().currentDate());
                    TzLibApi tzLibApi = TzLibApi.getInstance();
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, date /*UTC*/);

                    Integer timeZoneCorrectMin = tzInfo.timezoneCorrectMin;

                    Log.d(Log.Tag.GTS, "getTzInfo(" + latitude + ", " + longitude + ", " + dateFormat.format(date.getTime()));
                    Log.d(Log.Tag.GTS, "dstId=" + String.format("%x", tzInfo.dstId));
                    Log.d(Log.Tag.GTS, "dstStart=" + dateFormat.format(tzInfo.dstStart.getTime()));
                    Log.d(Log.Tag.GTS, "dstEnd=" + dateFormat.format(tzInfo.dstEnd.getTime()));
                    Log.d(Log.Tag.GTS, "dstCorrectMin=" + tzInfo.dstCorrectMin);
                    Log.d(Log.Tag.GTS, "timezoneCorrectMin=" + timeZoneCorrectMin);

                    boolean useTzLib = true;
                    aResult.setUseTzLib(useTzLib);

                    int dstCorrectMin = (tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin); // 0の場合は60分
                    DstRules dstRules = getDstRules(mContext);
                    int dstRule = dstRules.getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, dstCorrectMin, timeZoneCorrectMin);
                    Log.d(Log.Tag.GTS, "dstRule=" + dstRule);

                    // ダミーCityInfoを生成して利用
                    CityInfo dummy = CityInfo.createDummyCityInfoFrom(65533, timeZoneCorrectMin, dstCorrectMin, dstRule);
                    TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(TzLib) Tz=" + dummy.getTimeZoneId());
                    // Stores the TzLib-derived city info. The returned flag reports whether the
                    // DST setting changed.
                    boolean dstChanged = TimeCorrectInfo.getInstance().setCityInfoByTzLib(dummy);
                    TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + dstChanged);
                    // check timezone
                    CityInfo sysCityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getInstance().getOSTimeZone());
                    // A mismatch with the OS time zone's city info takes precedence and marks the
                    // zone as unknown. Only when they match, or no OS city info is found, is a DST
                    // change reported as a time zone change.
                    if (sysCityInfo != null && !TimeCorrectInfo.isCityInfoEquals(sysCityInfo, dummy)) {
                        TimeCorrectInfo.getInstance().addFlowLog("  TzDST => unknown");
                        aResult.setUnknownTimezone();
                    } else if (dstChanged) {
                        TimeCorrectInfo.getInstance().addFlowLog("  TzDST => changed");
                        aResult.setTimezoneChanged();
                    }
                    TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
                    aResult.setTzDSTUpdateFailed(false);

                    // 取得した測位情報がGPSによるものかの判定
                    String provider = location.getProvider();
                    boolean hasAcc = location.hasAccuracy();
                    float acc = location.getAccuracy();
                    // Compared strictly below 50 m, or 2000 m in test mode. The hasAccuracy check
                    // further down also guards against fixes that report no accuracy.
                    boolean isAccuracyOk = acc < getAcc_Limit();
                    TimeCorrectInfo.getInstance().addFlowLog("check Provider=" + provider);
                    if (hasAcc) {
                        TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=" + acc + " Valid=" + isAccuracyOk);
                    } else {
                        TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=N/A");
                    }
                    // The fix's timestamp on the elapsedRealtime clock. It is stored in the Result
                    // and also used to rewind the wall clock to the moment of the fix.
                    long locationRealtimeNanos = location.getElapsedRealtimeNanos();
                    long gpsLocationRealtime = TimeUnit.NANOSECONDS.toMillis(locationRealtimeNanos);

                    aResult.setLatitude(latitude);
                    aResult.setLongitude(longitude);
                    aResult.setProvider(provider);
                    aResult.setLocationRealtime(gpsLocationRealtime);

                    // 有効なGPS測位をした場合のみ、オフセット補正処理を行う
                    if (LocationManager.GPS_PROVIDER.equals(provider) && hasAcc && isAccuracyOk) {

                        // ミリ秒をナノ秒へ
                        Log.d(Log.Tag.GTS, "Calc GPS Offset");
                        // Runs only for fixes from GPS_PROVIDER that have an accuracy within the
                        // limit. The offset is GPS time minus the device wall clock at the moment
                        // of the fix. For example, GPS time 1,000,000 ms, a fix taken 2 s ago and
                        // a wall clock now reading 1,002,500 ms rewind to 1,000,500 ms, giving
                        // -500 ms.
                        long currentTimeNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
                        long nowMonotonicNs = SystemClock.elapsedRealtimeNanos();
                        long locationTime = location.getTime();
                        // 測位時点の端末時刻とGPS時刻との差
                        long offset = TimeUnit.MILLISECONDS.toNanos(locationTime)
                                - (currentTimeNanos - (nowMonotonicNs - locationRealtimeNanos));

                        // The nanosecond offset is truncated to whole milliseconds.
                        long gap = TimeUnit.NANOSECONDS.toMillis(offset);

                        TimeCorrectInfo.getInstance().addFlowLog("Get GPS Time");
                        TimeCorrectInfo.getInstance().addFlowLog("Calc GPS Offset=" + gap);

                        // The stored GPS time, offset and fix time are used by loadNtp only if NTP
                        // then fails. A later NTP success clears them.
                        TimeCorrectInfo.getInstance().setGpsTimeAndOffset(locationTime, gap, gpsLocationRealtime);
                        aResult.setGetGpsTime(true);
                    }
                }
                TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
                // As in loadNtp, the listener is posted to the handler thread, and nothing is
                // delivered when the handler is null.
                if (aCallbackHandler != null) {
                    aCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aOnLoadListener != null) {
                                aOnLoadListener.onLoad(aResult);
                            }
                        }
                    });
                }
            }
        }, aResult.getLastKnownLocation());

    }

    /**
     * Reads the DST rule table from the library-wide singleton's air data.
     */
    private static DstRules getDstRules(Context context) {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
    }

    /**
     * Callback contract for one update request. getUpdateReason drives the skip and GPS decisions
     * throughout, and the wrappers in this class treat onSkipped as unexpected.
     */
    public interface IOnLoadListener {
        void onLoad(@NonNull Result aResult);

        void onSkipped();

        // 更新要因
        @NonNull
        GTSClock.UpdateReason getUpdateReason();
    }

    /**
     * Runs one SNTP query on the executor. A failed request returns an NtpData carrying a failure
     * state instead of throwing, so the collector can skip it.
     */
    private static class SntpCallable implements Callable<Result.NtpData> {
        private final NtpServer mNtpServer;

        public SntpCallable(NtpServer aNtpServer) {
            mNtpServer = aNtpServer;
        }

        @Override
        public Result.NtpData call() throws Exception {
            SntpClient client = new SntpClient();
            // Blocks for up to NTP_RES_TO milliseconds waiting for the server.
            if (client.requestTime(mNtpServer.getUrl(), NTP_RES_TO)) {
                return new Result.NtpData(
                        mNtpServer,
                        client.getIPAddress(),
                        client.getStratum(),
                        client.getNtpTime(),
                        client.getNtpTimeReference(),
                        client.getRoundTripTime()
                );
            } else {
                // Timeouts and unresolvable host names get their own states. Every other error,
                // including a null error, becomes FAILED_UNKNOWN.
                Exception error = client.getError();
                Result.NtpData.State state;
                if (error instanceof SocketTimeoutException) {
                    state = Result.NtpData.State.FAILED_TIMEOUT;
                } else if (error instanceof UnknownHostException) {
                    state = Result.NtpData.State.FAILED_UNKNOWN_HOST;
                } else {
                    state = Result.NtpData.State.FAILED_UNKNOWN;
                }
                return new Result.NtpData(mNtpServer, state);
            }
        }
    }
}
