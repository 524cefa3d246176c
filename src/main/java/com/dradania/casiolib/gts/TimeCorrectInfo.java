/*
 * Keeps one process-wide record of how device time is corrected: NTP and GPS reference times with
 * their offsets, which of them was last applied as the "OS time", the city and time-zone info from
 * the OS or a time-zone library, and three bounded log lists. Callers store a source's time first
 * (setNtpTimeAndReference or setGpsTimeAndOffset), then apply it with setOSTimeOffsetByNTP or
 * setOSTimeOffsetByGps. That copies the source's time into mOSTime, and currentTime later picks
 * the source whose stored time equals mOSTime and moves it forward by elapsed realtime.
 * getGtsTimeZone and getGtsCityInfo pick a zone in a fixed order: the city recorded while
 * connected, then the app's city, then the device default. All instance methods lock the
 * singleton, so each call sees a consistent set of fields, and static helpers centralise how Date,
 * Calendar and TimeZone objects are built.
 */
package com.dradania.casiolib.gts;

import android.location.Location;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Management of time correction
 */
public class TimeCorrectInfo {
    /**
     * Simple tuple consisting of provider and time.
     */
    public static class GtsTime {
        /**
         * Each constant carries a fixed integer code, 0 for NTP, 1 for GPS and 2 for DEVICE, that
         * is used for lookups instead of the ordinal.
         */
        public enum TimeProvider {
            /**
             * time getting from Server
             */
            NTP(0),
            /**
             * time getting from Gps
             */
            GPS(1),
            /**
             * device's time annotated by AndroidOS
             */
            DEVICE(2);

            /**
             * Set once by the constructor and never changed. getTimeProvider and getValue
             * translate through this code, so the numbering stays stable even if the constants are
             * reordered.
             */
            private final int mValue;

            TimeProvider(int value) {
                mValue = value;
            }

            @Nullable
            public static TimeProvider getTimeProvider(int value) {
                // Linear scan over all constants. A code with no match, such as 3 or -1, returns
                // null, so callers must handle null.
                for (TimeProvider timeProvider : TimeProvider.values()) {
                    if (timeProvider.mValue == value) {
                        return timeProvider;
                    }
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }

        @NonNull
        private final TimeProvider mTimeProvider;
        /**
         * Corrected UnixTime in milliseconds at the moment the tuple was built. For NTP and GPS it
         * is the stored source time moved forward by elapsed realtime, and for DEVICE it is the
         * raw System.currentTimeMillis.
         */
        private final long mTime;
        /**
         * The offset of the chosen source. Tuples that currentTime builds for DEVICE always carry
         * 0 here.
         */
        private final long mOffset;

        public GtsTime(@NonNull TimeProvider timeProvider, long time, long offset) {
            mTimeProvider = timeProvider;
            mTime = time;
            mOffset = offset;
        }

        @NonNull
        public TimeProvider getTimeProvider() {
            return mTimeProvider;
        }
        /**
         * Returns current time.
         * Time unit is UnixTime[ms],
         * and used as GTS corrected device's time.
         *
         * @return UnixTime
         */
        public long getTime() {
            return mTime;
        }

        /**
         * Returns used time offset.
         * @return offset between device time and
         * Server or GPS time [ms]
         */
        public long getOffset() {
            return mOffset;
        }
    }

    /**
     * Simple tuple consisting of provider and time zone.
     */
    public static class GtsTimeZone {
        /**
         * getGtsTimeZone reports DEVICE when the zone came from the device default or from an
         * OS-derived city, and TZLIB when the city came from the time-zone library.
         */
        public enum TimeZoneProvider {
            DEVICE(0),
            TZLIB(1);
            private final int mValue;

            TimeZoneProvider(int value) {
                mValue = value;
            }

            @Nullable
            public static TimeZoneProvider getTimeZoneProvider(int value) {
                // Same linear lookup as TimeProvider: any code other than 0 or 1 yields null.
                for (TimeZoneProvider timeZoneProvider :
                        TimeZoneProvider.values()) {
                    if (timeZoneProvider.mValue == value) {
                        return timeZoneProvider;
                    }
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }

        @NonNull
        private final TimeZoneProvider mTimeZoneProvider;
        @NonNull
        private final TimeZone mTimeZone;

        /**
         * Immutable pairing of a zone with the label of where it came from, built fresh on each
         * getGtsTimeZone call.
         */
        public GtsTimeZone(@NonNull TimeZoneProvider timeZoneProvider,
                           @NonNull TimeZone timeZone) {
            mTimeZoneProvider = timeZoneProvider;
            mTimeZone = timeZone;
        }

        @NonNull
        public TimeZoneProvider getTimeZoneProvider() {
            return mTimeZoneProvider;
        }

        @NonNull
        public TimeZone getTimeZone() {
            return mTimeZone;
        }
    }


    /**
     * Get a Unix machine time in the Unix format of UTC.
     * @return a Unix machine time in milliseconds.
     */
    @UseDeviceTime
    public static long getDeviceCurrentTimeMillis() {
        // Raw device clock with no correction applied. The instance method currentTimeMillis()
        // returns the corrected value instead.
        return System.currentTimeMillis();
    }

    /**
     * Create a date object with common time.
     * Do not use {@link Date#Date()} or {@link Date#Date(long)}.
     * @param date the {@code Date} in Unix time format.
     * @return the Date
     */
    @UseCommonTime
    public static Date getCommonDate(long date) {
        // Wraps the given millisecond value unchanged, so the caller decides whether it is
        // corrected or device time.
        return new Date(date);
    }

    /**
     * Create a Calendar object with the device time and the time zone
     * specified by the device.
     * If Calendar.Locale and TimeZone arguments are not required in Calendar construction,
     * be sure to use this method to do this.
     * Not to mention the use of {@link java.lang.System#currentTimeMillis()} or
     * {@link java.util.Calendar#Calendar(TimeZone, Locale)}.
     * @return the Calendar with the device time
     */
    @UseDeviceTime
    public static Calendar getDeviceCalendar() {
        // Uses the default zone and locale and starts at the device clock's current instant.
        return Calendar.getInstance();
    }

    /**
     * Create a Calendar object with the device time and the time zone
     * specified by the device and the time specified by arguments.
     * @return the Calendar with the device time
     */
    @UseDeviceTime
    public static Calendar getDeviceCalendar(long time) {
        // Built in the default zone, then moved to the given instant, so field values such as hour
        // reflect that instant in the device zone.
        Calendar common = Calendar.getInstance();
        common.setTimeInMillis(time);
        return common;
    }
    
    /**
     * Create a Calendar object with common time and the time zone
     * specified by the device.
     * If Calendar instance is required for GMT/UTC offset compensation such as when sending data to server,
     * use this method to mitigate the risk of confusing the Calendar.Locale and TimeZone arguments.
     * Not to mention the use of {@link java.util.Calendar#getInstance()} or
     * {@link java.util.Calendar#Calendar(TimeZone, Locale)}.
     * @return the Calendar with common time
     */
    @UseCommonTime
    public static Calendar getCommonCalendar() {
        // Has the same body as getDeviceCalendar(), so it starts at the device clock's instant.
        // Callers that need corrected time must set it themselves.
        return Calendar.getInstance();
    }

    /**
     * Create a Calendar object with common time and the time zone
     * given by {@code timeZone}.
     * @return the Calendar with common time
     */
    @UseCommonTime
    public static Calendar getCommonCalendar(TimeZone timeZone) {
        // Only the zone differs from getCommonCalendar(). The instant is still the device clock's
        // until the caller sets one.
        return Calendar.getInstance(timeZone);
    }

    /**
     * Create a Calendar object with common time and the UTC timezone.
     * If it is not necessary to give a time or a Locale argument in Birth of a Calendar,
     * use this method to avoid the risk of confusing the Calendar.Locale and TimeZone arguments.
     * Not to mention the use of {@link java.util.Calendar#getInstance()} or
     * {@link java.util.Calendar#Calendar(TimeZone, Locale)}.
     * @return the Calendar with common time and UTC timezone.
     */
    @UseCommonTime
    public static Calendar getCommonCalendarUTC() {
        // Takes its zone from getCommonTimeZoneUTC, so every UTC helper in this class resolves the
        // same "UTC" ID.
        return Calendar.getInstance(getCommonTimeZoneUTC());
    }

    /**
     * Create a Calendar object with common time and the UTC timezone.
     * If the UTC timezone is required when sending the result to the server,
     * use this method to avoid the risk of confusing the Calendar Locale and TimeZone.
     * @return the Calendar with UTC time and UTC timezone.
     */
    @UseCommonTime
    public static Calendar getCommonCalendarUTC(long time) {
        // The zone is fixed before the time is set, so the calendar's fields are computed in UTC
        // for the given millisecond value.
        Calendar cal = getCommonCalendarUTC();
        cal.setTimeInMillis(time);
        return cal;
    }

    /**
     * Create a Calendar object with common time and given time zone.
     * If Birth of a Calendar requires a time argument,
     * use this method to avoid the risk of confusing the Calendar.Locale and TimeZone arguments.
     * Not to mention the use of {@link java.util.Calendar#getInstance()} or
     * {@link java.util.Calendar#Calendar(TimeZone, Locale)}.
     * @return the Calendar with common time and the given timezone.
     */
    @UseCommonTime
    public static Calendar getCommonCalendar(@NonNull TimeZone tz, long time) {
        // Same pattern as the UTC overload, but with the caller's zone: the zone is chosen first,
        // then the instant is set.
        Calendar cal = getCommonCalendar(tz);
        cal.setTimeInMillis(time);
        return cal;
    }

    /**
     * Create {@link TimeZone} with the timezone specified by the device.<br>
     * Not to mention the use of {@link TimeZone#getDefault()}.
     */
    @UseDeviceTime
    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * Create {@link TimeZone} with UTC timezone.<br>
     * Not to mention the use of use {@link TimeZone#getTimeZone(String)} ("UTC").
     */
    @UseCommonTime
    public static TimeZone getCommonTimeZoneUTC() {
        // TimeZone.getTimeZone with "UTC" yields a zero-offset zone with no daylight saving.
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Create {@link TimeZone} with GMT timezone.<br>
     * @param gmt Timezone offset. Like "+09:00"
     * Not to mention the use of use {@link TimeZone#getTimeZone(String)} ("GMT").
     */
    @UseCommonTime
    public static TimeZone getCommonTimeZoneGMT(@NonNull String gmt) {
        // The prefix is joined to the argument, so "+09:00" becomes "GMT+09:00".
        // TimeZone.getTimeZone returns plain GMT for an ID it cannot parse, so a malformed
        // argument silently gives a zero offset.
        return TimeZone.getTimeZone("GMT" + gmt);
    }

    /**
     * Create {@link TimeZone} with given time zone.<br>
     * Not to mention the use of {@link TimeZone#getTimeZone(String)}.
     * @return the TimeZone with given time zone.
     */
    @UseCommonTime
    public static TimeZone getCommonTimeZone(String timeZoneId) {
        // An unknown or malformed ID falls back to GMT inside TimeZone.getTimeZone rather than
        // throwing.
        return TimeZone.getTimeZone(timeZoneId);
    }

    @NonNull
    public static TimeCorrectInfo getInstance() {
        // INSTANCE is created when the class loads, so every caller shares the same state and the
        // same lock.
        return INSTANCE;
    }

    /**
     * Field initialisers run before this body, so the three log lists already exist. mOSTimeZone
     * starts from the OS default even if reset is never called.
     */
    private TimeCorrectInfo() {
        // Update by OS Timezone at initialization
        mOSTimeZone = TimeZone.getDefault();
    }

    /**
     * 全ての状態を初期値に戻す
     */
    public synchronized void reset(boolean strictSimpleTz) {
        // The logs are cleared along with the times, so a dump taken right after reset shows no
        // history from before it.
        mLogList.clear();
        mFlowLogList.clear();
        mUploadLogList.clear();

        // Back to 0, so isLaunchRealtimePast measures from boot until setLaunchRealtimeNow is
        // called again.
        mLaunchRealtime = 0;

        // With mNtpTime and mGpsTime at 0, neither source passes the non-zero test in currentTime.
        // Corrected time therefore falls back to DEVICE until an offset is applied again.
        mNtpTime = 0;
        mNtpReference = 0;
        mNtpOffset = 0;
        mNtpOffsetRealtime = 0;

        mGpsTime = 0;
        mGpsOffset = 0;
        mGpsOffsetRealtime = 0;
        mLastLocation = null;

        mOSTime = 0;
        mOSTimeOffset = 0;
        mOSTimeOffsetRealtime = 0;
        mOSTimeOffsetRealtimePrevious = 0;
        // Marked failed, with the apply time at 0. currentTime also takes the DEVICE path by its
        // first check once elapsed realtime exceeds the updater's limit.
        mOSTimeOffsetFailed = true;

        // The city is cleared together with its timestamp, so getGtsCityInfo falls back to the
        // device zone.
        mCityInfo = null;
        mCityInfoRealtime = 0;

        // 最初はOS TimeZoneの契機で
        // CityInfoを求める
        mCityInfoByOsTimezone = true;

        mSimOperator = null;
        // While this is true, getGtsTimeZone and getGtsCityInfo ignore mCityInfo and use the
        // device zone, unless a connected city is recorded.
        mTzDSTUpdateFailed = true;
        // TimeZoneを手動で指定するかは、引数に頼る
        mTimeZoneManually = strictSimpleTz;
        // Update by OS Timezone at initialization
        mOSTimeZone = TimeZone.getDefault();
        // Back to 0 until setOSTimeZoneWithUpdateTime stores a new timestamp. The zone itself was
        // just refreshed without one.
        mOSTimeZoneRealtime = 0;

        // Clearing the connected city makes both selectors fall back to mCityInfo or the device
        // zone.
        mTimeZoneChangedWhileConnected = false;
        mCityInfoWhileConnected = null;
    }

    /**
     * 計測開始の時刻を入力
     */
    public synchronized void setLaunchRealtimeNow() {
        // elapsedRealtime counts from boot, including sleep, and does not change when the wall
        // clock is set, so the comparisons below survive clock adjustments.
        mLaunchRealtime = SystemClock.elapsedRealtime();
    }


    /**
     * 計測開始の時刻を返す
     */
    public synchronized long getLaunchRealtime() {
        // Returns 0 if setLaunchRealtimeNow has not been called since construction or reset.
        return mLaunchRealtime;
    }

    /**
     * 計測開始からの経過時間を算出し、経過していればtrueを返す
     *
     * @param threshold trueにする計測開始からの経過時間[msec]
     */
    public synchronized boolean isLaunchRealtimePast(long threshold) {
        // Strict comparison: launched at 10000 with now at 40000 and a threshold of 30000 gives
        // 30000 > 30000, which is false. When unset, the launch time is 0, so the test measures
        // from boot.
        return SystemClock.elapsedRealtime() - mLaunchRealtime > threshold;
    }

    /**
     * NTP時刻を返す
     */
    public synchronized long getNtpTime() {
        // The stored NTP time. A value of 0 means none is stored, which hasNtpTime in currentTime
        // relies on.
        return mNtpTime;
    }

    /**
     * 入力されているNTP時刻がOffset計算に用いた基準時刻を返す
     */
    public synchronized long getNtpReference() {
        // An elapsedRealtime value in milliseconds. currentTime subtracts it from the current
        // realtime to move mNtpTime forward.
        return mNtpReference;
    }

    /**
     * NTP Offsetを返す
     */
    public synchronized long getNtpOffset() {
        // The offset stored by setOSTimeOffsetByNTP and returned with NTP-sourced GtsTime values.
        return mNtpOffset;
    }

    /**
     * NTP Offsetを計算した時刻を返す
     */
    public synchronized long getNtpOffsetRealtime() {
        // The realtime at which the NTP offset was applied, as passed to setOSTimeOffsetByNTP.
        return mNtpOffsetRealtime;
    }

    /**
     * GPS Offsetの値を返す
     */
    public synchronized long getGpsOffset() {
        // Written only through setGpsTimeAndOffset. setOSTimeOffsetByGps copies it into
        // mOSTimeOffset.
        return mGpsOffset;
    }


    /**
     * GPS Offsetを計算した時刻を返す
     */
    public synchronized long getGpsOffsetRealtime() {
        // Besides recording when the offset was taken, this is also the base that currentTime uses
        // to move mGpsTime forward.
        return mGpsOffsetRealtime;
    }

    /**
     * OS時刻を返す
     */
    public synchronized long getOSTime() {
        // Holds whichever of mNtpTime or mGpsTime was last applied. currentTime compares it by
        // value to decide the source.
        return mOSTime;
    }

    /**
     * OS Offsetを返す
     */
    public synchronized long getOSTimeOffset() {
        // The offset copied from the source that was last applied.
        return mOSTimeOffset;
    }

    /**
     * OS Offsetを計算した時刻を返す
     */
    public synchronized long getOSTimeOffsetRealtime() {
        // The realtime of the last applied offset. currentTime measures age from it when
        // mOSTimeOffsetFailed is set.
        return mOSTimeOffsetRealtime;
    }

    /**
     * 前回のOS Offsetを計算した時刻を返す
     * @return realtime[msec]
     */
    public synchronized long getOSTimeOffsetRealtimePrevious() {
        // Each setOSTimeOffsetBy call shifts the previous apply time in here before recording the
        // new one.
        return mOSTimeOffsetRealtimePrevious;
    }

    /**
     * OS Offsetの適用に失敗しているかを返す
     * @return trueなら失敗している
     */
    public synchronized boolean isOSTimeOffsetFailed() {
        // True after reset and after setOSTimeOffsetFailed(true). Both setOSTimeOffsetBy methods
        // set it to false.
        return mOSTimeOffsetFailed;
    }


    /**
     * OS Offsetの適用に失敗しているかを設定
     */
    public synchronized void setOSTimeOffsetFailed(boolean failed) {
        // Marking a failure does not switch the source at once. currentTime uses DEVICE only when
        // the flag is set and the last apply time is older than the limit.
        mOSTimeOffsetFailed = failed;
    }

    /**
     * 時刻が取得された最新のGPSの位置情報を返す
     */
    @Nullable
    public synchronized Location getLastLocation() {
        // Null after reset or before any GPS fix has been stored.
        return mLastLocation;
    }

    /**
     * 時刻を取得した最新のGPS位置情報を入力する
     */
    public synchronized void setLastLocation(Location lastLocation) {
        // Stores the reference without any timestamp or comparison. getDumpText reads it back in
        // its location section.
        mLastLocation = lastLocation;
    }

    /**
     * CityInfoを返す
     *
     * @return CityInfo
     */
    @Nullable
    public synchronized CityInfo getCityInfo() {
        // Null after reset until one of the setCityInfo methods runs.
        return mCityInfo;
    }

    /**
     * OSのTimeZone情報からCityInfoが取得できたのかを返す
     * @return falseがTzライブラリ、trueはスマホ本体(OS)からである。
     */
    public synchronized boolean isCityInfoByOsTimezone() {
        // Starts true, both in the field initialiser and in reset. setCityInfoByTzLib sets it to
        // false, and both OS setters set it back to true.
        return mCityInfoByOsTimezone;
    }

    /**
     * 2つのCityInfoを比較する。
     * TimeZone、夏時間ルール、夏時間差分を比較する。
     * @param lhs a CityInfo
     * @param rhs the other CityInfo
     * @return whether the two CityInfos are equal
     */
    public static boolean isCityInfoEquals(@NonNull CityInfo lhs, @NonNull CityInfo rhs) {
        // Only the zone offset, the DST rule and the DST difference are compared, each read with a
        // null argument. Two cities that differ only in number or display name therefore count as
        // equal.
        if (lhs.getTimeZone(null) != rhs.getTimeZone(null))
            return false;
        if (lhs.getDstRule(null) != rhs.getDstRule(null))
            return false;
            
        if (lhs.getDstDiff(null) != rhs.getDstDiff(null))
            return false;
        return true;
    }

    /**
     * CityInfoを入力する。
     * @param cityInfo OSのTimeZone情報から設定されたCityInfo
     * @return CityInfoが変化して時刻の補正値の更新が必要かを返す
     */
    public synchronized boolean setCityInfoByOsTimezone(@NonNull CityInfo cityInfo) {
        // Reports a change only if a previous city existed and differs. The first city after reset
        // therefore returns false even though it is new.
        boolean isNeedUpdateGtsTime = false;
        if (mCityInfo != null && !isCityInfoEquals(mCityInfo, cityInfo)) {
            isNeedUpdateGtsTime = true;
        }
        mCityInfo = cityInfo;
        // The timestamp is refreshed even when the city is unchanged, so getCityInfoRealtime
        // reflects the last input, not the last change.
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;

        return isNeedUpdateGtsTime;
    }

    /**
     * CityInfoを入力する。
     *
     * initializeの段階で、Tzライブラリよりも先に、OSのTimeZone情報でCityInfoを作成する場合に使う。
     * @param cityInfo OSのTimeZone情報から設定されたCityInfo
     */
    public synchronized void setCityInfoByOsTimezoneAtInitialize(@NonNull CityInfo cityInfo) {
        // Unlike setCityInfoByOsTimezone, this does no comparison and returns nothing. It always
        // overwrites the city.
        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;
    }

    /**
     * CityInfoを入力する
     * @param cityInfo Tzライブラリから設定されたCityInfo
     * @return CityInfoが変化して時刻の補正値の更新が必要かを返す
     */
    public synchronized boolean setCityInfoByTzLib(@NonNull CityInfo cityInfo) {
        // Same change test as the OS setter: null before, or equal cities, both give false.
        boolean isNeedUpdateGtsTime = false;
        if (mCityInfo != null && !isCityInfoEquals(mCityInfo, cityInfo)) {
            isNeedUpdateGtsTime = true;
        }
        mCityInfo = cityInfo;

        mCityInfoRealtime = SystemClock.elapsedRealtime();
        // Clearing this flag switches the labels reported by getGtsTimeZone and getGtsCityInfo to
        // TZLIB and APP_TZ_LIB.
        mCityInfoByOsTimezone = false;

        return isNeedUpdateGtsTime;
    }


    /**
     * CityInfoを取得した時刻を返す
     *
     * @return Realtime
     */
    public synchronized long getCityInfoRealtime() {
        // The elapsedRealtime of the last setCityInfo call, or 0 since reset.
        return mCityInfoRealtime;
    }

    /**
     * TzDSTを更新した時刻を返す
     *
     * @return Realtime
     */
    public synchronized long getTzDSTUpdateRealtime() {
        // No separate field is kept: the time of the last TzDST update is the time the city info
        // was last set.
        return getCityInfoRealtime();
    }

    /**
     * GPS の時刻を返す
     *
     * @return GPS時刻
     */
    public synchronized long getGpsTime() {
        // 0 means no GPS time, which hasGpsTime and currentTime both rely on.
        return mGpsTime;
    }


    /**
     * NTP時刻を入力する
     */
    public synchronized void setNtpTimeAndReference(long ntpTime, long ntpReference) {
        // Storing these alone does not change the corrected time. setOSTimeOffsetByNTP must then
        // copy mNtpTime into mOSTime for currentTime to pick NTP.
        mNtpTime = ntpTime;
        mNtpReference = ntpReference;
    }

    /**
     * GPSからとれた時刻とOffset値を入力する
     *
     * @param gpsTime           GPSの時刻
     * @param gpsOffset         GPSのOffset値
     * @param gpsOffsetRealtime GPSのOffsetを取得した時刻
     */
    public synchronized void setGpsTimeAndOffset(long gpsTime, long gpsOffset, long gpsOffsetRealtime) {
        // Must be called before setOSTimeOffsetByGps, which reads mGpsTime and mGpsOffset from
        // these fields.
        mGpsTime = gpsTime;
        mGpsOffset = gpsOffset;
        mGpsOffsetRealtime = gpsOffsetRealtime;
    }

    /**
     * GPSから取れた時刻を消去する
     */
    public synchronized void clearGpsTimeAndOffset() {
        // Zeroing the GPS time makes currentTime skip the GPS branch even if mOSTime still holds
        // the old GPS value. It then falls through to NTP or DEVICE.
        setGpsTimeAndOffset(0, 0, 0);
    }

    /**
     * SIMカードのオペレータ情報を設定する
     *
     * @param simOperator オペレータ情報(null,空文字、取得成功時はコード)
     */
    public synchronized void setSimOperator(String simOperator) {
        // Stored as given, whether null, empty or an operator code. The value is only read back by
        // getSimOperator and shown in the dump.
        mSimOperator = simOperator;
    }

    /**
     * SIMカードのオペレータ情報を返す
     *
     * @return オペレータ情報(null,空文字、取得成功時はコード)
     */
    public synchronized String getSimOperator() {
        return mSimOperator;
    }

    /**
     * 指定したRealtimeにおける補正された時刻(UnixTime)を返す
     */
    @UseGtsTime
    private synchronized long currentTimeMillis(long referenceTimeMillis) {
        // Taking the realtime as an argument lets getDumpText evaluate corrected time at the same
        // instant as its other readings.
        return currentTime(referenceTimeMillis).getTime();
    }

    /**
     * 補正された時刻(UnixTime)を返す
     * @return UnixTime
     */
    @UseGtsTime
    public synchronized long currentTimeMillis() {
        // Reads elapsedRealtime once and resolves the corrected time against it.
        long gtsTime = currentTimeMillis(SystemClock.elapsedRealtime());

        return gtsTime;
    }

    /**
     * 補正された時刻をDate型にして返す
     *
     * @return DateObject
     */
    @UseGtsTime
    public synchronized Date currentDate() {
        // The Date holds the corrected instant rather than the device clock's.
        return new Date(currentTimeMillis());
    }

    /**
     * 補正された時刻をCalendar型にして返す
     *
     * @return CalendarObject
     */
    @UseGtsTime
    public synchronized Calendar currentCalendar() {
        // Locale is <default locale> ((Locale)Locale.getDefault().clone())
        Calendar cal = Calendar.getInstance();

        // Only the instant is corrected. The zone and locale are still the device defaults, not
        // the zone chosen by getGtsTimeZone.
        cal.setTimeInMillis(currentTimeMillis());

        return cal;
    }

    /**
     * 補正された時刻をUTCのCalendar型にして返す
     *
     * @return Calendar in UTC timezone
     */
    @UseGtsTime
    public synchronized Calendar currentCalendarUTC() {
        // Locale is <default locale> ((Locale)Locale.getDefault().clone())
        Calendar cal = getCommonCalendarUTC();

        // Same corrected instant as currentCalendar, but the fields are computed in UTC.
        cal.setTimeInMillis(currentTimeMillis());

        return cal;
    }

    /**
     * 補正された時刻とその取得元を返す
     *
     * @return GtsTime
     */
    public synchronized GtsTime currentTime() {
        // Unlike currentTimeMillis, this keeps the provider and offset, so callers can tell NTP,
        // GPS and DEVICE results apart.
        long realtime = SystemClock.elapsedRealtime();
        GtsTime gtsTime = currentTime(realtime);

        return gtsTime;
    }

    /**
     * CityInfoのTimeZoneを返す。
     * 取得できない場合は端末のTimeZoneを返す
     * @return TimeZone
     */
    @UseGtsTime
    public synchronized TimeZone getDefaultTimeZone() {
        // Uses the app city's zone ID when one is present. A null city or a null ID falls back to
        // the device default, and an unknown ID becomes GMT through TimeZone.getTimeZone.
        if (mCityInfo != null) {
            String timeZoneID = mCityInfo.getTimeZoneId();
            if (timeZoneID != null) {
                return TimeZone.getTimeZone(timeZoneID);
            }
        }
        return TimeZone.getDefault();
    }

    /**
     * NTPのオフセット情報をこのクラスに入力する
     *
     * @param ntpOffset NTPのオフセット情報
     * @param realtime  Offsetを計算したRealtimeの時刻
     */
    public synchronized void setOSTimeOffsetByNTP(long ntpOffset, long realtime) {
        // Must follow setNtpTimeAndReference, because mOSTime copies mNtpTime here. Only then does
        // currentTime see mOSTime equal mNtpTime and choose NTP.
        mNtpOffset = ntpOffset;
        mNtpOffsetRealtime = realtime;

        // NTPを入力すればOS時刻はNTPと同じ
        mOSTime = mNtpTime;
        mOSTimeOffset = ntpOffset;
        // Realtime Previousを入力し、新しいOSOffsetの時刻を入れる
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        // The old apply time was shifted into Previous on the line above, before this overwrite,
        // so the two most recent apply times are both kept.
        mOSTimeOffsetRealtime = realtime;
        // Clearing the failure flag disables the fallback to device time in currentTime.
        mOSTimeOffsetFailed = false;
    }

    /**
     * GPSのオフセット情報をこのクラスに入力する
     * GPSから取れた時刻の記録はsetGpsTimeAndOffset()に頼る
     *
     * @param realtime Offsetを適用したRealtimeの時刻
     */
    public synchronized void setOSTimeOffsetByGps(long realtime) {
        // GPSを入力すればOS時刻はGPSと同じ
        mOSTime = mGpsTime;
        // Copies the values stored by setGpsTimeAndOffset. If those are 0, mOSTime becomes 0 and
        // currentTime ends up on DEVICE.
        mOSTimeOffset = mGpsOffset;
        // Realtime Previousを入力し、新しいOSOffsetの時刻を入れる
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = realtime;
        // The realtime argument only becomes mOSTimeOffsetRealtime. GPS projection still uses the
        // mGpsOffsetRealtime given earlier.
        mOSTimeOffsetFailed = false;
    }

    /**
     * Logを保存しておく処理(最大100件)
     *
     * @param log logData
     */
    public synchronized void addLog(@NonNull String log) {
        // Bounded FIFO: adding the 101st entry removes the oldest at index 0, so at most 100
        // entries are kept.
        mLogList.add(log);
        if (mLogList.size() > 100) {
            mLogList.remove(0);
        }
    }

    /**
     * Get Log Data and indicate them
     *
     * @return Log Data List
     */
    @NonNull
    public synchronized List<String> getLogList() {
        // Returns the stored list object itself, not a snapshot, so it reflects later additions
        // and removals.
        return mLogList;
    }

    /**
     * 時刻補正の処理を通った時のLogを出す
     *
     * @param log is LogData
     */
    public synchronized void addFlowLog(@NonNull String log) {
        // Both calls re-enter this object's lock, which Java monitors allow. The prefix therefore
        // reflects the source and zone in effect when the line is logged.
        GtsTime gtsTime = currentTime();
        GtsTimeZone gtsTimeZone = getGtsTimeZone();

        // A new formatter is made on each call. It is set to the chosen zone, so timestamps show
        // local time of the selected city or device zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ssZ", Locale.ENGLISH);
        sdf.setTimeZone(gtsTimeZone.getTimeZone());
        StringBuilder sb = new StringBuilder(256);
        // Produces lines shaped like "[N]MM/dd HH:mm:ssZ[L] text". The first letter gives the time
        // source and the bracket after the timestamp gives the zone source.
        switch (gtsTime.getTimeProvider()) {
            case DEVICE:
                sb.append("[D]");
                break;
            case NTP:
                sb.append("[N]");
                break;
            case GPS:
                sb.append("[G]");
                break;
        }
        // A Long is passed directly. DateFormat.format(Object) accepts a Number as milliseconds
        // since the epoch.
        sb.append(sdf.format(gtsTime.getTime()));
        switch (gtsTimeZone.getTimeZoneProvider()) {
            case DEVICE:
                sb.append("[D]");
                break;
            case TZLIB:
                sb.append("[L]");
                break;
        }
        sb.append(" ");
        sb.append(log);
        String newLog = sb.toString();

        // add list
        mFlowLogList.add(newLog);
        // Capped at 100 entries like mLogList, dropping the oldest first.
        if (mFlowLogList.size() > 100) {
            mFlowLogList.remove(0);
        }

        // print on Logcat
        Log.d(Log.Tag.GTS, newLog);
    }

    /**
     * Get Flow Log Data and indicate them
     *
     * @return Log Data List
     */
    @NonNull
    public synchronized List<String> getFlowLogList() {
        // Returns the stored list itself. getDumpText iterates it while still holding the lock.
        return mFlowLogList;
    }

    /**
     * 時刻の補正を行う際の、UploadのLog
     *
     * @param log 送付Log
     */
    public synchronized void addUploadLogList(@NonNull String log) {
        // Smaller cap than the other logs: the 51st entry evicts the oldest.
        mUploadLogList.add(log);
        if (mUploadLogList.size() > 50) {
            mUploadLogList.remove(0);
        }
    }

    /**
     * Upload Logの送付Logを取得
     *
     * @return Upload Log
     */
    @NonNull
    public synchronized List<String> getUploadLogList() {
        // The stored list itself, with a cap of 50.
        return mUploadLogList;
    }

    /**
     * TimeCorrectInfo内部のTime値を文字列にして返す
     */
    @NonNull
    public synchronized String getDumpText() {
        // Three formatters with the same pattern, set to the device zone, UTC and the selected
        // city zone, so one instant can be shown side by side.
        SimpleDateFormat sdfDevTz = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdfDevTz.setTimeZone(getDeviceTimeZone());
        SimpleDateFormat sdfUtcTz = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdfUtcTz.setTimeZone(getCommonTimeZoneUTC());

        // Wall clock, millisecond realtime and nanosecond realtime are each read once, so every
        // relative value in the dump refers to the same moment.
        long currentTimeMillis = getDeviceCurrentTimeMillis();
        long referenceTimeMillis = SystemClock.elapsedRealtime();
        // The nanosecond reading is kept for comparison with Location.getElapsedRealtimeNanos
        // further down.
        long referenceTimeNanos = SystemClock.elapsedRealtimeNanos();

        // Synced Time
        GtsTime originalTime = currentTime(referenceTimeMillis);
        // The App line uses the selected city's zone ID. An unknown ID formats in GMT.
        GtsCityInfo originalCityInfo = getGtsCityInfo();
        SimpleDateFormat sdfOriginal = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdfOriginal.setTimeZone(getCommonTimeZone(originalCityInfo.getCityInfo().getTimeZoneId()));

        StringBuilder dumpText = new StringBuilder(256);

        // Synced Time
        dumpText.append("Time of Global Time Sync:\n");
        // StringBuilder.append(Object) prints the enum constant's name, such as NTP.
        dumpText.append("Time Provider=");
        dumpText.append(originalTime.getTimeProvider());
        dumpText.append("\n");
        dumpText.append("TzDST Provider=");
        dumpText.append(originalCityInfo.getCityInfoProvider());
        dumpText.append("\n");
        dumpText.append("UTC=");
        dumpText.append(sdfUtcTz.format(getCommonDate(originalTime.getTime())));
        dumpText.append("\n");
        dumpText.append("Dev=");
        dumpText.append(sdfDevTz.format(getCommonDate(originalTime.getTime())));
        dumpText.append("\n");
        dumpText.append("App=");
        dumpText.append(sdfOriginal.format(getCommonDate(originalTime.getTime())));
        dumpText.append("\n");
        dumpText.append("\n");

        // Current Time
        dumpText.append("Time of Device:\n");
        dumpText.append("UTC=");
        dumpText.append(sdfUtcTz.format(getCommonDate(currentTimeMillis)));
        dumpText.append("\n");
        dumpText.append("Dev=");
        dumpText.append(sdfDevTz.format(getCommonDate(currentTimeMillis)));
        dumpText.append("\n");
        dumpText.append("\n");

        // Time Correction info
        long launchRealTime = getLaunchRealtime();
        long ntpTime = getNtpTime();
        long ntpReference = getNtpReference();
        long ntpOffset = getNtpOffset();
        long ntpOffsetRealtime = getNtpOffsetRealtime();

        long gpsTime = getGpsTime();
        long gpsOffset = getGpsOffset();
        long gpsOffsetRealtime = getGpsOffsetRealtime();

        Location lastLocation = getLastLocation();

        long OSTime = getOSTime();
        long OSTimeOffset = getOSTimeOffset();
        long OSTimeOffsetRealtime = getOSTimeOffsetRealtime();
        long OSTimeOffsetRealtimePrevious = getOSTimeOffsetRealtimePrevious();
        boolean OSTimeOffsetFailed = isOSTimeOffsetFailed();

        CityInfo cityInfo = getCityInfo();
        long CityInfoRealtime = getCityInfoRealtime();
        boolean CityInfoIsOSTimezone = isCityInfoByOsTimezone();

        String simOperator = getSimOperator();

        List<String> flowLogList = getFlowLogList();
        getUploadLogList();

        dumpText.append("TimeCorrectInfo:\n");
        dumpText.append("LaunchRealtime=");
        // Printed relative to now. A launch 90 seconds ago gives -90000 ms, which
        // convertMillisString renders as "-0:01:30.000".
        dumpText.append(convertMillisString(launchRealTime - referenceTimeMillis));
        dumpText.append(" (").append(launchRealTime).append(")");
        dumpText.append("\n");

        dumpText.append("\n");
        dumpText.append("NtpTime=");
        dumpText.append(sdfUtcTz.format(getCommonDate(ntpTime)));
        dumpText.append(" (").append(ntpTime).append(")");
        dumpText.append("\n");
        dumpText.append("NtpReference=");
        // The reference is elapsedRealtime, so the difference shows how long ago the NTP sample
        // was paired.
        dumpText.append(convertMillisString(ntpReference - referenceTimeMillis));
        dumpText.append(" (").append(ntpReference).append(")");
        dumpText.append("\n");
        dumpText.append("NtpOffset=");
        dumpText.append(convertMillisString(ntpOffset));
        dumpText.append(" (").append(ntpOffset).append(")");
        dumpText.append("\n");
        dumpText.append("NtpOffsetRealtime=");
        dumpText.append(convertMillisString(ntpOffsetRealtime - referenceTimeMillis));
        dumpText.append(" (").append(ntpOffsetRealtime).append(")");
        dumpText.append("\n");
        dumpText.append("\n");

        // Always computed from the device clock plus the stored NTP offset, whether or not NTP is
        // the active source.
        long calculatedNtpTime = currentTimeMillis + ntpOffset;
        dumpText.append("Corrected Time by NtpOffset=");
        dumpText.append("\n");
        dumpText.append(sdfUtcTz.format(getCommonDate(calculatedNtpTime)));
        dumpText.append(" (").append(calculatedNtpTime).append(")");
        dumpText.append("\n");
        dumpText.append("---");
        dumpText.append("\n");

        dumpText.append("GpsTime=");
        dumpText.append(sdfUtcTz.format(getCommonDate(gpsTime)));
        dumpText.append(" (").append(gpsTime).append(")");
        dumpText.append("\n");
        dumpText.append("GpsOffset=");
        dumpText.append(convertMillisString(gpsOffset));
        dumpText.append(" (").append(gpsOffset).append(")");
        dumpText.append("\n");
        dumpText.append("GpsOffsetRealtime=");
        dumpText.append(convertMillisString(gpsOffsetRealtime - referenceTimeMillis));
        dumpText.append(" (").append(gpsOffsetRealtime).append(")");
        dumpText.append("\n");
        dumpText.append("\n");

        // Same check for GPS: device clock plus GPS offset. With no GPS data both are 0 and this
        // equals the device time.
        long calculatedGpsTime = currentTimeMillis + gpsOffset;
        dumpText.append("Corrected Time by GpsOffset=");
        dumpText.append("\n");
        dumpText.append(sdfUtcTz.format(getCommonDate(calculatedGpsTime)));
        dumpText.append(" (").append(calculatedGpsTime).append(")");
        dumpText.append("\n");
        dumpText.append("---");
        dumpText.append("\n");

        // After reset, or before any fix, the location is null and is printed as NA.
        if (lastLocation == null) {
            dumpText.append("LastLocation=");
            dumpText.append("(NA)");
            dumpText.append("\n");
        } else {
            dumpText.append("LastLocation=");
            dumpText.append("\n");

            dumpText.append("    Provider=");
            dumpText.append(lastLocation.getProvider());
            // Mock locations are flagged so a dump reveals fixes that did not come from a real
            // provider.
            if (lastLocation.isFromMockProvider())
                dumpText.append("(Mock)");
            dumpText.append("\n");

            dumpText.append("    Latitude=");
            dumpText.append(lastLocation.getLatitude());
            dumpText.append("\n");

            dumpText.append("    Longitude=");
            dumpText.append(lastLocation.getLongitude());
            dumpText.append("\n");

            dumpText.append("    Accuracy=");
            // Accuracy is printed only when the fix reports one, and otherwise shown as NA.
            if (lastLocation.hasAccuracy()) {
                dumpText.append(lastLocation.getAccuracy());
                dumpText.append("\n");
            } else {
                dumpText.append("(NA)");
                dumpText.append("\n");
            }

            dumpText.append("    Time=");
            dumpText.append(sdfUtcTz.format(getCommonDate(lastLocation.getTime())));
            dumpText.append("\n");

            long lastLocationElapsedRealtimeNanos = lastLocation.getElapsedRealtimeNanos();

            // Both values are realtime nanoseconds since boot, so their difference converted to
            // milliseconds is the fix's age relative to now.
            dumpText.append("    ERT=")
                    .append(convertMillisString(TimeUnit.NANOSECONDS.toMillis(lastLocationElapsedRealtimeNanos - referenceTimeNanos)))
                    .append(" (").append(lastLocationElapsedRealtimeNanos).append("ns)");
            dumpText.append("\n");
        }
        dumpText.append("---");
        dumpText.append("\n");

        dumpText.append("OSTime=");
        dumpText.append(sdfUtcTz.format(getCommonDate(OSTime)));
        dumpText.append(" (").append(OSTime).append(")");
        dumpText.append("\n");
        dumpText.append("OSTimeOffset=");
        dumpText.append(convertMillisString(OSTimeOffset));
        dumpText.append(" (").append(OSTimeOffset).append(")");
        dumpText.append("\n");
        dumpText.append("OSTimeOffsetRealtime=");
        dumpText.append(convertMillisString(OSTimeOffsetRealtime - referenceTimeMillis));
        dumpText.append(" (").append(OSTimeOffsetRealtime).append(")");
        dumpText.append("\n");
        dumpText.append("OSTimeOffsetRealtimePrevious=");
        // Shows how long before now the previous apply happened, next to the most recent one
        // above.
        dumpText.append(convertMillisString(OSTimeOffsetRealtimePrevious - referenceTimeMillis));
        dumpText.append(" (").append(OSTimeOffsetRealtimePrevious).append(")");
        dumpText.append("\n");
        dumpText.append("OSTimeOffsetFailed=");
        dumpText.append(OSTimeOffsetFailed);
        dumpText.append("\n");

        dumpText.append("---");
        dumpText.append("\n");

        dumpText.append("TimeZoneManually=");
        dumpText.append(mTimeZoneManually);
        dumpText.append("\n");

        // Null is handled here even though the getter is declared non-null.
        if (mOSTimeZone == null) {
            dumpText.append("OSTimeZone=null");
            dumpText.append("\n");
        } else {
            dumpText.append("OSTimeZone=");
            dumpText.append(mOSTimeZone.getID());
            dumpText.append("\n");
        }
        dumpText.append("TzDSTUpdateFailed=");
        dumpText.append(mTzDSTUpdateFailed);
        dumpText.append("\n");

        dumpText.append("---");
        dumpText.append("\n");

        if (cityInfo == null) {
            dumpText.append("CityInfo=null");
            dumpText.append("\n");
        } else {
            dumpText.append("CityInfo=");
            dumpText.append("\n");

            // The source label follows the same flag that getGtsCityInfo uses to choose between
            // APP_OS and APP_TZ_LIB.
            if (CityInfoIsOSTimezone) {
                dumpText.append("    By OS Timezone");
                dumpText.append("\n");
            } else {
                dumpText.append("    By TzLib");
                dumpText.append("\n");
            }
            // City number as four hex digits with zero padding, for example 0x002a.
            dumpText.append("    CityNo=").append(String.format("0x%04x", cityInfo.getCityNo()));
            dumpText.append("\n");
            dumpText.append("    DisplayCity=").append(cityInfo.getDisplayCityForApp());
            dumpText.append("\n");
            dumpText.append("    CityType=").append(cityInfo.getCityType());
            dumpText.append("\n");
            dumpText.append("    TimeZoneId=").append(cityInfo.getTimeZoneId());
            dumpText.append("\n");
            // The zone offset is read with a null argument and printed followed by "min".
            dumpText.append("    TimeZone=").append(cityInfo.getTimeZone(null));
            dumpText.append("min");
            dumpText.append("\n");
            dumpText.append("    DstRule=").append(cityInfo.getDstRule(null));
            dumpText.append("\n");
            dumpText.append("    DstDiff=").append(cityInfo.getDstDiff(null));
            dumpText.append("min");
            dumpText.append("\n");
        }

        dumpText.append("CityInfoRealtime=");
        // A negative value means how long ago the city info was last set.
        dumpText.append(convertMillisString(CityInfoRealtime - referenceTimeMillis));
        dumpText.append(" (").append(CityInfoRealtime).append(")");
        dumpText.append("\n");
        dumpText.append("SimOperator=");
        dumpText.append(simOperator);
        dumpText.append("\n");
        dumpText.append("TimeZoneChangedWhileConnected=");
        dumpText.append(mTimeZoneChangedWhileConnected);
        dumpText.append("\n");
        // When no connected city is recorded, it prints as null through append(Object).
        if (mCityInfoWhileConnected == null) {
            dumpText.append("CityInfoWhileConected=");
            dumpText.append(mCityInfoWhileConnected);
            dumpText.append("\n");
        } else {
            dumpText.append("CityInfoWhileConected=");
            dumpText.append("\n");
            dumpText.append("    CityNo=").append(String.format("0x%04x", mCityInfoWhileConnected.getCityNo()));
            dumpText.append("\n");
            dumpText.append("    DisplayCity=").append(mCityInfoWhileConnected.getDisplayCityForApp());
            dumpText.append("\n");
            dumpText.append("    TimeZoneId=").append(mCityInfoWhileConnected.getTimeZoneId());
            dumpText.append("\n");
            dumpText.append("    TimeZone=").append(mCityInfoWhileConnected.getTimeZone(null));
            dumpText.append("min");
            dumpText.append("\n");
        }

        dumpText.append("\n--- Logs ---");
        dumpText.append("\n");
        // The whole flow log follows, oldest first, as kept by addFlowLog.
        for (String flowLogString: flowLogList) {
            dumpText.append(flowLogString);
            dumpText.append("\n");
        }

        return dumpText.toString();
    }

    /**
     * ミリ秒を符号付きの時間文字列に変換する
     */
    @NonNull
    private String convertMillisString(long millis) {
        // The sign is written separately and the magnitude is formatted from the absolute value,
        // so -250 and +250 differ only in their first character.
        long millisAbs = Math.abs(millis);
        StringBuilder sb = new StringBuilder(32);
        if (millis < 0) {
            sb.append("-");
        } else {
            sb.append("+");
        }

        // Under one second only the bare milliseconds are printed, for example -250 gives "-250".
        if (millisAbs < TimeUnit.SECONDS.toMillis(1)) {
            sb.append(String.valueOf(millisAbs));
        } else {
            // Each unit is taken modulo the next larger one: 90061001 ms is 1 day, 1 h, 1 min, 1 s
            // and 1 ms, which gives "+1 days and 01:01:01.001".
            long day = TimeUnit.MILLISECONDS.toDays(millisAbs);
            long hour = TimeUnit.MILLISECONDS.toHours(millisAbs) % 24;
            long minute = TimeUnit.MILLISECONDS.toMinutes(millisAbs) % 60;
            long second = TimeUnit.MILLISECONDS.toSeconds(millisAbs) % 60;
            long ms = millisAbs % 1000;

            if (day > 0) {
                sb.append(String.format("%d days and %02d:%02d:%02d.%03d", day, hour, minute, second, ms));
            } else {
                // Without days, hours are not zero-padded: 3723004 ms gives "+1:02:03.004".
                sb.append(String.format("%d:%02d:%02d.%03d", hour, minute, second, ms));
            }
        }

        return sb.toString();
    }

    /**
     * 0 is the only "no GPS time" value. Any other value, including a negative one, counts as
     * present.
     */
    public synchronized boolean hasGpsTime() {
        if (mGpsTime != 0) {
            return true;
        }
        return false;
    }

    /**
     * The same flag makes getGtsTimeZone and getGtsCityInfo fall back to the device zone when no
     * connected city is recorded.
     */
    public synchronized boolean isTzDSTUpdateFailed() {
        return mTzDSTUpdateFailed;
    }

    /**
     * Setting false lets the selectors use mCityInfo again, provided it is non-null.
     */
    public synchronized void setTzDSTUpdateFailed(boolean isFailed) {
        mTzDSTUpdateFailed = isFailed;
    }

    /**
     * Reset sets this from its argument. Nothing else in this class reads it except the dump.
     */
    public synchronized boolean isTimeZoneManually() {
        return mTimeZoneManually;
    }

    /**
     * Stores the flag without touching any zone or city field.
     */
    public synchronized void setTimeZoneManually(boolean isManual) {
        mTimeZoneManually = isManual;
    }

    @NonNull
    public synchronized TimeZone getOSTimeZone() {
        // Never null through the shown paths, because both the constructor and reset assign the OS
        // default.
        return mOSTimeZone;
    }

    /**
     * Updates the zone but leaves mOSTimeZoneRealtime unchanged. Use the next method when the time
     * of the change matters.
     */
    public synchronized void setOSTimeZone(@NonNull TimeZone timeZone) {
        mOSTimeZone = timeZone;
    }

    /**
     * Records the elapsedRealtime of the update along with the zone, so getOSTimeZoneRealtime can
     * show when it changed.
     */
    public synchronized void setOSTimeZoneWithUpdateTime(@NonNull TimeZone timeZone) {
        mOSTimeZone = timeZone;
        mOSTimeZoneRealtime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns 0 after reset until setOSTimeZoneWithUpdateTime runs.
     */
    public synchronized long getOSTimeZoneRealtime() {
        return mOSTimeZoneRealtime;
    }


    @NonNull
    @UseGtsTime
    private synchronized GtsTimeZone getGtsTimeZone() {
        // Order of choice: a recorded connected city first, then the app city if the update did
        // not fail, then the device default.
        if (mCityInfoWhileConnected == null) {
            if (mTzDSTUpdateFailed || mCityInfo == null) {
                // deviceのtimezoneを採用
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, TimeZone.getDefault());
            } else {
                // A city whose zone ID is unknown yields GMT from TimeZone.getTimeZone while still
                // being labelled by its source.
                TimeZone timeZone = TimeZone.getTimeZone(mCityInfo.getTimeZoneId());
                if (mCityInfoByOsTimezone) {
                    return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
                } else {
                    return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
                }
            }
        } else {
            // Here the connected city is used even when mTzDSTUpdateFailed is true. Only its label
            // comes from mCityInfoByOsTimezone, which describes mCityInfo rather than this city.
            TimeZone timeZone = TimeZone.getTimeZone(mCityInfoWhileConnected.getTimeZoneId());
            if (mCityInfoByOsTimezone) {
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
            } else {
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
            }
        }
    }

    /**
     * このclass内で補正された時刻を使用するかの判定をする
     */
    @NonNull
    @UseGtsTime
    private synchronized GtsTime currentTime(long referenceTimeMillis) {
        // Both conditions must hold. A failure with a recent apply time keeps using the stored
        // source until more than the updater's OffsetTimer_LIMIT has passed since that apply.
        if (mOSTimeOffsetFailed &&
                referenceTimeMillis - mOSTimeOffsetRealtime > TimeCorrectInfoUpdater.OffsetTimer_LIMIT) {
            // Offset適用に失敗しており、最新のOffset適用から上限時間を超えて経過している場合は
            // 端末の時刻を使う
            return new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0);
        }

        // 0 means no source time. Such a value never matches mOSTime in a way that selects NTP or
        // GPS.
        boolean hasNtpTime = mNtpTime != 0;
        boolean hasGpsTime = mGpsTime != 0;

        // The source is chosen by equality with mOSTime. NTP is tested first, so if the NTP and
        // GPS times happen to be equal, NTP wins.
        if (hasNtpTime && mOSTime == mNtpTime) {
            // Moves the NTP time forward by realtime elapsed since it was paired: mNtpTime
            // 1000000, mNtpReference 5000 and a reference of 8000 give 1003000.
            long calculatedNtpTime = mNtpTime + referenceTimeMillis - mNtpReference;
            return new GtsTime(GtsTime.TimeProvider.NTP, calculatedNtpTime, mNtpOffset);
        } else if (hasGpsTime && mOSTime == mGpsTime) {
            // GPS uses mGpsOffsetRealtime as its base, so that value must be the realtime at which
            // mGpsTime was valid.
            long calculatedGpsTime = mGpsTime + referenceTimeMillis - mGpsOffsetRealtime;
            return new GtsTime(GtsTime.TimeProvider.GPS, calculatedGpsTime, mGpsOffset);
        }

        // Reached when no source matches mOSTime, for example when neither offset has been applied
        // since reset.
        return new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0);
    }

    /**
     * CityInfoとその取得元を保持するclass
     */
    public static class GtsCityInfo {
        /**
         * DEVICE means the city was built from the device default zone. APP_OS and APP_TZ_LIB
         * label a stored city by the flag mCityInfoByOsTimezone.
         */
        public enum CityInfoProvider {
            DEVICE(0),
            APP_OS(1),
            APP_TZ_LIB(2);

            private final int mValue;

            CityInfoProvider(int value) {
                mValue = value;
            }

            /**
             * Linear lookup: codes other than 0, 1 or 2 return null.
             */
            @Nullable
            public static CityInfoProvider getCityInfoProvider(int value) {
                for (CityInfoProvider cityInfoProvider :
                        CityInfoProvider.values()) {
                    if (cityInfoProvider.mValue == value) {
                        return cityInfoProvider;
                    }
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }

        @NonNull
        private final CityInfoProvider mCityInfoProvider;
        @NonNull
        private final CityInfo mCityInfo;

        /**
         * Immutable pairing built fresh on each getGtsCityInfo call.
         */
        public GtsCityInfo(@NonNull CityInfoProvider cityInfoProvider,
                           @NonNull CityInfo cityInfo) {
            mCityInfoProvider = cityInfoProvider;
            mCityInfo = cityInfo;
        }

        @NonNull
        public CityInfoProvider getCityInfoProvider() {
            return mCityInfoProvider;
        }

        @NonNull
        public CityInfo getCityInfo() {
            return mCityInfo;
        }
    }


    /**
     * 使用するCityInfoとその取得元を返す
     * 接続中のCityInfoがあればそれを、無ければAppのCityInfoを、
     * どちらも使えなければ端末のTimeZoneから求めたCityInfoを使う
     */
    @NonNull
    @UseGtsTime
    public synchronized GtsCityInfo getGtsCityInfo() {
        // Debug logging of the three inputs that decide the branch below, so logcat shows why a
        // provider was chosen.
        Log.d(Log.Tag.GTS, "getGtsCityInfo()");

        Log.d(Log.Tag.GTS, "mTzDSTUpdateFailed=" + mTzDSTUpdateFailed);
        Log.d(Log.Tag.GTS, "mCityInfo=" + mCityInfo);
        Log.d(Log.Tag.GTS, "mCityInfoByOsTimezone=" + mCityInfoByOsTimezone);
        // Same order of choice as getGtsTimeZone: connected city, then app city, then a city
        // derived from the device zone.
        if (mCityInfoWhileConnected == null) {
            // 接続中のCityInfoを記録していない場合、Appの情報を使う
            if (mTzDSTUpdateFailed || mCityInfo == null) {
                // Tzlib/OSも取れていない場合
                // DeviceのTimezoneを採用
                CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeZone.getDefault());
                // Built on each call from TimeZone.getDefault through DstWatchStateValuesCreator,
                // so it follows device zone changes without being stored.
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.DEVICE, cityInfo);
            } else {
                if (mCityInfoByOsTimezone) {
                    // OSから取得できていたら、そのOSを使う
                    return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, mCityInfo);
                } else {
                    // OSから取れていないものはTzlibから提供
                    return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, mCityInfo);
                }
            }
        } else {
            // 接続中のCityInfoを記録している場合、その情報を使う
            if (mCityInfoByOsTimezone) {
                // OSから取れていたら、そのOSを使う
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, mCityInfoWhileConnected);
            } else {
                // OSから取れていないものはTzLibから提供
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, mCityInfoWhileConnected);
            }
        }
    }

    /**
     * 接続中にTimeZoneが変化したかを返す
     * @return set value.
     */
    public synchronized boolean isTimeZoneChangedWhileConnected() {
        // Cleared by reset. Only set and read through this pair of accessors and the dump.
        return mTimeZoneChangedWhileConnected;
    }
    /**
     * 接続中にTimeZoneが変化したかを設定する
     */
    public synchronized void setTimeZoneChangedWhileConnected(boolean isChanged) {
        // Stores the flag without changing any city or zone field.
        mTimeZoneChangedWhileConnected = isChanged;
    }
    /**
     * 接続中のCityInfoを返す
     */
    public synchronized CityInfo getCityInfoWhileConnected() {
        // May be null. A non-null value takes priority in both getGtsTimeZone and getGtsCityInfo.
        return mCityInfoWhileConnected;
    }
    /**
     * 接続中のCityInfoを設定する
     */
    public synchronized void setCityInfoWhileConnected(CityInfo cityInfo) {
        // Passing null returns both selectors to the app city or the device zone.
        mCityInfoWhileConnected = cityInfo;
    }

    /**
     * An elapsedRealtime value, 0 when unset.
     */
    private long mLaunchRealtime; // AppのRealtime

    /**
     * A time of 0 means "none" in every check in this class.
     */
    private long mNtpTime;
    /**
     * Realtime paired with mNtpTime, the base currentTime subtracts when projecting NTP.
     */
    private long mNtpReference;
    private long mNtpOffset;
    private long mNtpOffsetRealtime;

    /**
     * A time of 0 means no GPS time. clearGpsTimeAndOffset and hasGpsTime depend on that.
     */
    private long mGpsTime;
    private long mGpsOffset;
    private long mGpsOffsetRealtime;
    private Location mLastLocation; // 時刻を取得した最新のLocation

    /**
     * currentTime compares this value with mNtpTime and mGpsTime to identify which source was last
     * applied.
     */
    private long mOSTime; // 補正に使用した時刻
    private long mOSTimeOffset; // 補正に使用したOffset
    private long mOSTimeOffsetRealtime; // Offsetを適用したRealtime
    private long mOSTimeOffsetRealtimePrevious; // Offsetを適用したRealtimeの一つ前
    private boolean mOSTimeOffsetFailed; // Offsetの適用に失敗しているか

    @Nullable
    private CityInfo mCityInfo; // 接続前CityInfo
    /**
     * An elapsedRealtime value. It also serves as the TzDST update time.
     */
    private long mCityInfoRealtime; // CityInfoが取れたRealtime
    // mCityInfoのCityInfoがOS由来 or Tzlib由来かを格納する
    private boolean mCityInfoByOsTimezone = true;
    private String mSimOperator; // SIMのオペレータ情報

    private boolean mTimeZoneManually; // TimeZoneを手動設定しているか
    private TimeZone mOSTimeZone; // OS由来のTimeZone
    private long mOSTimeZoneRealtime; // OS由来のTimeZoneが取れた時のRealtime
    /**
     * Starts false at construction but is set true by reset. While true, mCityInfo is bypassed
     * unless a connected city exists.
     */
    private boolean mTzDSTUpdateFailed;

    private boolean mTimeZoneChangedWhileConnected; // 接続中にTimezoneが変化したかの判定
    private CityInfo mCityInfoWhileConnected;   // 接続中のCityInfo


    /**
     * Created when the class loads. The private constructor means this is the only instance.
     */
    private final static TimeCorrectInfo INSTANCE = new TimeCorrectInfo(); // シングルトン

    /**
     * The three lists are final and only cleared, never replaced, so references handed out by the
     * getters stay valid across reset.
     */
    private final List<String> mLogList = new ArrayList<>();

    private final List<String> mFlowLogList = new ArrayList<>();
    private final List<String> mUploadLogList = new ArrayList<>();
}
