package com.dradania.casiolib.gts;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of one TimeCorrectInfo update: the phone's state when it started, the location and the
 * NTP answers it used, and how it ended. TimeCorrectInfoUpdater fills it, GTSClock reads it for
 * its notifications and the accurate-time log.
 */
public class Result {
    @NonNull
    private final GTSClock.UpdateReason mUpdateReason;

    // Phone state at the start of the update.
    @Nullable
    private String mSimOperator;
    private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private int mConnectionType = ConnectivityManager.TYPE_NONE;
    private int mWiFiLinkSpeed = WifiInfo.LINK_SPEED_UNKNOWN;
    private boolean mAutoTime;
    private boolean mAutoTimeZone;
    @NonNull
    private String mTimeZoneID = "";

    // Location.
    @Nullable
    private Location mLastKnownLocation;
    @Nullable
    private String mDiffCacheLOC;
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    @Nullable
    private String mProvider;
    private long mLocationRealtime;
    private boolean mGetGpsTime;

    // NTP answers accepted for the offset.
    @NonNull
    private final List<NtpData> mDataList = new ArrayList<>();

    // Outcome.
    private boolean mUseTzLib;
    private boolean mTimezoneChanged;
    private boolean mUnknownTimeZone;
    private boolean mTzDSTUpdateFailed;
    private boolean mOffsetUpdateFailed;

    private long mRequestStartRealtime;
    private long mRequestEndRealtime;

    public Result(@NonNull GTSClock.UpdateReason aUpdateReason) {
        mUpdateReason = aUpdateReason;
    }

    @NonNull
    public GTSClock.UpdateReason getUpdateReason() {
        return mUpdateReason;
    }

    /**
     * Marks the start of the request, after the phone state above is set. Until the update decides them, the failure flags are those
     * TimeCorrectInfo holds now, so a step that is skipped reports the state it left as it was.
     */
    public void onRequestStart(@NonNull Context aContext) {
        mRequestStartRealtime = SystemClock.elapsedRealtime();
        mTzDSTUpdateFailed = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();
        mOffsetUpdateFailed = TimeCorrectInfo.getInstance().isOSTimeOffsetFailed();
        Log.d(Log.Tag.GTS, "Result#onRequestStart() reason=" + mUpdateReason.getUpdateReason());
    }

    /**
     * Marks the end of the request (called again when a later step ends it anew). The failure
     * flags are taken over from TimeCorrectInfo, which the finished steps have updated.
     */
    public void onRequestEnd() {
        mRequestEndRealtime = SystemClock.elapsedRealtime();
        mTzDSTUpdateFailed = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();
        mOffsetUpdateFailed = TimeCorrectInfo.getInstance().isOSTimeOffsetFailed();
        Log.d(Log.Tag.GTS, "Result#onRequestEnd() reason=" + mUpdateReason.getUpdateReason() + " took " + (mRequestEndRealtime - mRequestStartRealtime) + "ms");
    }

    @Nullable
    public String getSimOperator() {
        return mSimOperator;
    }

    public void setSimOperator(@Nullable String aSimOperator) {
        mSimOperator = aSimOperator;
    }

    /**
     * @return a {@code TelephonyManager.NETWORK_TYPE_*} value.
     */
    public int getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(int aNetworkType) {
        mNetworkType = aNetworkType;
    }

    /**
     * @return a {@code ConnectivityManager.TYPE_*} value, {@code TYPE_NONE} (-1) without a network.
     */
    public int getConnectionType() {
        return mConnectionType;
    }

    public void setConnectionType(int aConnectionType) {
        mConnectionType = aConnectionType;
    }

    /**
     * @return the Wi-Fi link speed in Mbps, -1 when not on Wi-Fi.
     */
    public int getWiFiLinkSpeed() {
        return mWiFiLinkSpeed;
    }

    public void setWiFiLinkSpeed(int aWiFiLinkSpeed) {
        mWiFiLinkSpeed = aWiFiLinkSpeed;
    }

    public boolean isAutoTime() {
        return mAutoTime;
    }

    public void setAutoTime(boolean aAutoTime) {
        mAutoTime = aAutoTime;
    }

    public boolean isAutoTimeZone() {
        return mAutoTimeZone;
    }

    public void setAutoTimeZone(boolean aAutoTimeZone) {
        mAutoTimeZone = aAutoTimeZone;
    }

    /**
     * @return the device's time zone ID, empty when the settings could not be read.
     */
    @NonNull
    public String getTimeZoneID() {
        return mTimeZoneID;
    }

    public void setTimeZoneID(@NonNull String aTimeZoneID) {
        mTimeZoneID = aTimeZoneID;
    }

    @Nullable
    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    public void setLastKnownLocation(@Nullable Location aLastKnownLocation) {
        mLastKnownLocation = aLastKnownLocation;
    }

    /**
     * @return the UTC offset ("+9:00") at the last known location, null without one.
     */
    @Nullable
    public String getDiffCacheLOC() {
        return mDiffCacheLOC;
    }

    public void setDiffCacheLOC(@Nullable String aDiffCacheLOC) {
        mDiffCacheLOC = aDiffCacheLOC;
    }

    /**
     * @return the latitude of the location used, NaN without one.
     */
    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double aLatitude) {
        mLatitude = aLatitude;
    }

    /**
     * @return the longitude of the location used, NaN without one.
     */
    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double aLongitude) {
        mLongitude = aLongitude;
    }

    @Nullable
    public String getProvider() {
        return mProvider;
    }

    public void setProvider(@Nullable String aProvider) {
        mProvider = aProvider;
    }

    /**
     * @return the {@link SystemClock#elapsedRealtime()} of the location fix.
     */
    public long getLocationRealtime() {
        return mLocationRealtime;
    }

    public void setLocationRealtime(long aLocationRealtime) {
        mLocationRealtime = aLocationRealtime;
    }

    public void setGetGpsTime(boolean aGetGpsTime) {
        mGetGpsTime = aGetGpsTime;
    }

    public void addData(@NonNull NtpData aNtpData) {
        mDataList.add(aNtpData);
    }

    /**
     * @return the accepted NTP answers (the list itself: the updater sorts it in place).
     */
    @NonNull
    public List<NtpData> getDataList() {
        return mDataList;
    }

    public boolean isUseTzLib() {
        return mUseTzLib;
    }

    public void setUseTzLib(boolean aUseTzLib) {
        mUseTzLib = aUseTzLib;
    }

    public boolean isTimezoneChanged() {
        return mTimezoneChanged;
    }

    public void setTimezoneChanged() {
        mTimezoneChanged = true;
    }

    public boolean isUnknownTimeZone() {
        return mUnknownTimeZone;
    }

    public void setUnknownTimezone() {
        mUnknownTimeZone = true;
    }

    public boolean isTzDSTUpdateFailed() {
        return mTzDSTUpdateFailed;
    }

    public void setTzDSTUpdateFailed(boolean aTzDSTUpdateFailed) {
        mTzDSTUpdateFailed = aTzDSTUpdateFailed;
    }

    public boolean isOffsetUpdateFailed() {
        return mOffsetUpdateFailed;
    }

    public void setOffsetUpdateFailed(boolean aOffsetUpdateFailed) {
        mOffsetUpdateFailed = aOffsetUpdateFailed;
    }


    /**
     * One NTP server's answer.
     */
    public static class NtpData {
        public enum State {
            SUCCESS,
            FAILED_TIMEOUT,
            FAILED_UNKNOWN_HOST,
            FAILED_UNKNOWN
        }

        @NonNull
        private final NtpServer mNtpServer;
        @NonNull
        private final State mState;
        @Nullable
        private final String mIPAddress;
        private final int mStratum;
        private final long mTime;
        private final long mReference;
        private final long mRoundtrip;
        private long mOffset;

        /**
         * A failed request.
         */
        public NtpData(@NonNull NtpServer aNtpServer, @NonNull State aState) {
            this(aNtpServer, aState, null, 0, 0, 0, 0);
        }

        /**
         * A successful request.
         *
         * @param aTime      the server's time (ms since 1970) at {@code aReference}.
         * @param aReference the {@link SystemClock#elapsedRealtime()} at which {@code aTime} holds.
         * @param aRoundtrip the round trip time in ms.
         */
        public NtpData(@NonNull NtpServer aNtpServer, @Nullable String aIPAddress, int aStratum, long aTime, long aReference, long aRoundtrip) {
            this(aNtpServer, State.SUCCESS, aIPAddress, aStratum, aTime, aReference, aRoundtrip);
        }

        private NtpData(@NonNull NtpServer aNtpServer, @NonNull State aState, @Nullable String aIPAddress, int aStratum, long aTime, long aReference, long aRoundtrip) {
            mNtpServer = aNtpServer;
            mState = aState;
            mIPAddress = aIPAddress;
            mStratum = aStratum;
            mTime = aTime;
            mReference = aReference;
            mRoundtrip = aRoundtrip;
        }

        /**
         * Takes the offset of the NTP time against the device time: the NTP time carried forward
         * to {@code aNowRealtime}, less the device time {@code aNowCurrentTime} read at that moment.
         * A positive offset means that the device clock is behind.
         */
        public void setOffset(long aNowRealtime, @UseDeviceTime long aNowCurrentTime) {
            mOffset = mTime + (aNowRealtime - mReference) - aNowCurrentTime;
        }

        @NonNull
        public NtpServer getNtpServer() {
            return mNtpServer;
        }

        @NonNull
        public State getState() {
            return mState;
        }

        public int getStratum() {
            return mStratum;
        }

        public long getTime() {
            return mTime;
        }

        public long getReference() {
            return mReference;
        }

        public long getRoundtrip() {
            return mRoundtrip;
        }

        /**
         * @return the offset taken by {@link #setOffset(long, long)} in ms.
         */
        public long getOffset() {
            return mOffset;
        }
    }
}
