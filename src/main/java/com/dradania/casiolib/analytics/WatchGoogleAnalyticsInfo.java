/*
 * Decodes a fixed-layout byte record of watch log data into arrays, counts, lists and a JSON
 * export, with one nested subclass per layout (Ver1 to Ver6). A caller builds the matching
 * subclass from the raw bytes and can check isEnableDataSize against that layout's exact length.
 * Each accessor then cuts a slice of mData through getData(start, length) at the subclass's offset
 * constants. Ver2, Ver3, Ver5 and Ver6 pass their slices to the shared decoders in
 * WatchGoogleAnalyticsInfoAfterVer2Base, while Ver1 and Ver4 only return raw battery slices. Any
 * accessor a layout does not override throws UnsupportedOperationException, and the buffer is
 * copied both on the way in and on the way out.
 */
package com.dradania.casiolib.analytics;

import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base type holding one copy of the record. Every decoding accessor defaults to throwing
 * UnsupportedOperationException, so a layout exposes only what it overrides, and a caller must
 * know which layout it holds before calling.
 */
public abstract class WatchGoogleAnalyticsInfo {

    /**
     * The constructor's private copy of the caller's bytes. Subclasses read it through
     * getData(start, length) or through its length, so its size decides whether each slice can be
     * produced.
     */
    protected final byte[] mData;

    /**
     * Private, so only the nested layouts in this class can extend it. Copying means later writes
     * to the caller's array do not reach this object; a null array throws NullPointerException at
     * data.length.
     */
    private WatchGoogleAnalyticsInfo(final byte[] data) {
        mData = Arrays.copyOf(data, data.length);
    }

    /**
     * Returns a fresh copy of the whole buffer, so callers cannot change mData through the result.
     */
    public byte[] getData() {
        return Arrays.copyOf(mData, mData.length);
    }

    /**
     * This and the following accessors up to getJSONData throw unless overridden; the layouts
     * built on WatchGoogleAnalyticsInfoAfterVer2Base route them to its decoders with their own
     * offsets.
     */
    public byte[] getBatteryLogHistory() {
        throw new UnsupportedOperationException();
    }

    public byte[] getBatteryLogLatest() {
        throw new UnsupportedOperationException();
    }

    /**
     * In the decoder-based layouts, the device type judges per-sample status bytes, where a layout
     * supplies them.
     */
    public int[] getBatteryPeakOnWeekLog(final CasioLibUtil.DeviceType deviceType) {
        throw new UnsupportedOperationException();
    }

    public int[] getChargePowerOneWeekLog() {
        throw new UnsupportedOperationException();
    }

    /**
     * In the decoder-based layouts, timeMillis fixes how many eight-hour values count as today
     * before the earlier days begin.
     */
    public int[] getChargePowerTotalOneWeekLog(final long timeMillis) {
        throw new UnsupportedOperationException();
    }

    public int getSleepTime() {
        throw new UnsupportedOperationException();
    }

    public int getAutoTimeCountOtherBLE() {
        throw new UnsupportedOperationException();
    }

    public List<GetTimeLogInfo> getGetTimeLogHistory() {
        throw new UnsupportedOperationException();
    }

    public List<AutoHandSetInfo> getAutoHandsetLog() {
        throw new UnsupportedOperationException();
    }

    /**
     * Appends the layout's raw fields to item as hex strings; with this default, a layout without
     * an override cannot be exported.
     */
    public void getJSONData(final JSONObject item) throws JSONException {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies length bytes from start, or returns null when the slice would run past the end. With
     * a 28-byte buffer, getData(26, 1) yields one byte and getData(27, 2) yields null. Each
     * layout's exact-length check in isEnableDataSize keeps every slice it defines in range.
     */
    protected byte[] getData(final int start, final int length) {
        if (start + length > mData.length) {
            return null;
        }
        return Arrays.copyOfRange(mData, start, start + length);
    }

    /**
     * False here, and so also for Ver1 and Ver4, which extend this class directly; the decoder
     * base returns true and Ver6 sets it back to false.
     */
    public boolean hasWatchStatusData() {
        return false;
    }

    /**
     * Each layout answers true only when the buffer length equals the end of its last field, so a
     * wrongly sized buffer can be rejected before any slice is taken.
     */
    public abstract boolean isEnableDataSize();


    /**
     * One record decoded by getGetTimeLogHistory: the record's time to the minute, a count of 0 to
     * 2 from status bits 4 and 5, and a count of 0 or 1 from bit 6.
     */
    public static class GetTimeLogInfo {
        public Calendar mCalendar;
        public int mGpsTimePlaceCount;
        public int mRadioSignalCount;
    }

    /**
     * One record decoded by getAutoHandsetLog: its time to the hour, plus a mask with at most one
     * of bits 0 to 2 set.
     */
    public static class AutoHandSetInfo {
        public Calendar mCalendar;
        public int mAutoHandSetHands;
    }


    /**
     * Shared decoders for the layouts that carry two-hour and eight-hour logs. Each decoder takes
     * slices that are already cut, so a subclass only chooses offsets. In every returned array, -1
     * marks a slot with no usable sample.
     */
    private abstract static class WatchGoogleAnalyticsInfoAfterVer2Base extends WatchGoogleAnalyticsInfo {

        /**
         * Arrays.fill(int[], int) widens this byte to the int -1, not 255, so result slots start
         * at -1.
         */
        protected static final byte INVALID_VALUE = (byte) 0xff;


        public WatchGoogleAnalyticsInfoAfterVer2Base(final byte[] data) {
            super(data);
        }

        /**
         * Returns seven peak battery levels. Slot 0 covers today, from every byte of todayLog plus
         * the latest single reading. Slots 1 to 6 cover earlier days, three bytes each, from the
         * first 18 bytes of beforeLog. A status array that is not null is read at the same index
         * as its log, so it must be at least as long as that log. A slot with no accepted sample
         * stays -1.
         */
        protected int[] getBatteryPeakOnWeekLog(final CasioLibUtil.DeviceType deviceType,
                                             final byte[] todayLog, final byte[] beforeLog,
                                             final byte[] todayLogStatusWatch, final byte[] beforeLogStatusWatch) {
            final int[] ret = new int[7];
            // All slots start at -1, so any accepted level from 0 to 254 replaces the start value
            // in the maximum test below.
            Arrays.fill(ret, INVALID_VALUE);
            // Today's peak starts from the latest reading, read as a signed byte (a stored 0xff
            // gives -1); the two-hour samples can only raise it.
            ret[0] = getBatteryLogLatest()[0];

            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() today data=" + CasioLibUtil.toHaxString(todayLog));
            for (int index=0; index<todayLog.length; ++index) {
                final int batteryLevel = (todayLog[index] & 0x000000ff);
                // With a status array, the device type judges each status byte, and a rejected
                // byte drops the battery sample at the same index. With null, every sample passes
                // this step.
                if (todayLogStatusWatch != null) {
                    final byte batteryStatus = todayLogStatusWatch[index];
                    final boolean isEnableBatteryData = deviceType.isEnabledBatteryDataOnGoogleAnalytics(batteryStatus);
                    if (!isEnableBatteryData) {
                        continue;
                    }
                }
                // 0xff marks an empty sample and never counts toward a peak.
                if (batteryLevel == 0xff) {
                    continue;
                }
                // Keeps the running maximum. Samples 40, 0xff and 55 over a start of -1 leave the
                // slot at 55.
                if (!(ret[0] < batteryLevel)) {
                    continue;
                }
                ret[0] = batteryLevel;
            }

            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() before data=" + CasioLibUtil.toHaxString(beforeLog));
            // Days 1 to 6 each own three consecutive bytes of beforeLog, so this loop reads bytes
            // 0 to 17 only.
            for (int i=1; i<7; ++i) {
                // Day i starts at (i - 1) * 3, so day 1 reads bytes 0 to 2 and day 6 reads bytes
                // 15 to 17. The status filter, the 0xff skip and the maximum rule are the same as
                // for today.
                final int start = (i - 1) * 3;
                for (int index=start; index<(start + 3); ++index) {
                    final int batteryLevel = (beforeLog[index] & 0x000000ff);
                    if (beforeLogStatusWatch != null) {
                        final byte batteryStatus = beforeLogStatusWatch[index];
                        final boolean isEnableBatteryData = deviceType.isEnabledBatteryDataOnGoogleAnalytics(batteryStatus);
                        if (!isEnableBatteryData) {
                            continue;
                        }
                    }
                    if (batteryLevel == 0xff) {
                        continue;
                    }
                    if (!(ret[i] < batteryLevel)) {
                        continue;
                    }
                    ret[i] = batteryLevel;
                }
            }

            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() ret=" + Arrays.toString(ret));
            return ret;
        }

        /**
         * Returns seven average charge-power values. Slot 0 averages every 16-bit value in
         * todayLog. Slots 1 to 6 each average three 16-bit values from the first 36 bytes of
         * beforeLog. A slot with no valid value stays -1. todayLog needs an even length, because
         * each value reads a pair of bytes.
         */
        protected int[] getChargePowerOneWeekLog(final byte[] todayLog, final byte[] beforeLog) {
            final int[] ret = new int[7];
            Arrays.fill(ret, INVALID_VALUE);

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() today data=" + CasioLibUtil.toHaxString(todayLog));
            {
                int count = 0;
                // Steps two bytes at a time, so a 24-byte slice gives twelve values.
                for (int index=0; index<todayLog.length; index += 2) {
                    // Little-endian, low byte first: bytes 0x2c 0x01 give 0x012c, which is 300.
                    final int chargePower = (todayLog[index] & 0x000000ff) | ((todayLog[index + 1] & 0x000000ff) << 8);
                    // These two values are skipped and left out of the count, so they neither add
                    // to the sum nor lower the average.
                    if ((chargePower == 0xfffe) || (chargePower == 0xffff)) {
                        continue;
                    }
                    // Clears the -1 marker on the first valid value, so the marker is never added
                    // into the sum.
                    if (ret[0] < 0) {
                        ret[0] = 0;
                    }
                    ret[0] += chargePower;
                    ++count;
                }

                // Integer average: 100 and 201 plus a skipped 0xffff give (100 + 201) / 2 = 150.
                // With no valid value the slot stays -1 and no division happens.
                if (count > 0) {
                    ret[0] = (ret[0] / count);
                }
            }

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() before data=" + CasioLibUtil.toHaxString(beforeLog));
            for (int i=1; i<7; ++i) {
                int count = 0;
                // Day i starts at byte (i - 1) * 6 and reads three little-endian values, so days 1
                // to 6 cover bytes 0 to 35.
                final int start = (i - 1) * 6;
                for (int index=start; index<(start + 6); index += 2) {
                    final int chargePower = (beforeLog[index] & 0x000000ff) | ((beforeLog[index + 1] & 0x000000ff) << 8);
                    if ((chargePower == 0xfffe) || (chargePower == 0xffff)) {
                        continue;
                    }
                    if (ret[i] < 0) {
                        ret[i] = 0;
                    }
                    ret[i] += chargePower;
                    ++count;
                }

                if (count > 0) {
                    ret[i] = (ret[i] / count);
                }
            }

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() ret=" + Arrays.toString(ret));
            return ret;
        }

        /**
         * Returns seven summed charge-power values from a single eight-hour log of 16-bit values,
         * with today's values at the start of the array. Slot 0 totals the blocks already elapsed
         * today; slots 1 to 6 each total the three blocks that follow. Unlike
         * getChargePowerOneWeekLog these are sums, not averages, and a day whose three blocks do
         * not fit in the array stays -1.
         */
        protected int[] getChargePowerTotalOneWeekLog(final byte[] oneWeekLog, final long timeMillis) {
            final int[] ret = new int[7];
            Arrays.fill(ret, INVALID_VALUE);

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerTotalOneWeekLog() data=" + CasioLibUtil.toHaxString(oneWeekLog));

            // 当日の8時間区間の経過数を取得
            final Calendar tempCal = TimeCorrectInfo.getCommonCalendarUTC(timeMillis);
            // Hours 0 to 7 give 0, hours 8 to 15 give 1 and hours 16 to 23 give 2, read from the
            // calendar built for timeMillis. That count of elapsed eight-hour blocks is how many
            // leading values belong to today.
            final int endTodayIndex = tempCal.get(Calendar.HOUR_OF_DAY) / 8;

            // 当日分
            {
                // Two bytes per value, so with endTodayIndex 1 only bytes 0 and 1 are summed. With
                // 0 the loop does not run and slot 0 stays -1.
                int end = endTodayIndex * 2;
                for (int index=0; index<end; index += 2) {
                    final int chargePower = (oneWeekLog[index] & 0x000000ff) | ((oneWeekLog[index + 1] & 0x000000ff) << 8);
                    if ((chargePower == 0xfffe) || (chargePower == 0xffff)) {
                        continue;
                    }
                    if (ret[0] < 0) {
                        ret[0] = 0;
                    }
                    ret[0] += chargePower;
                }
            }

            // 6日分
            for (int time=1; time<7; ++time) {
                // Earlier days follow today's values at three values (six bytes) per day. With
                // endTodayIndex 1, day 1 reads bytes 2 to 7 and day 5 reads bytes 26 to 31.
                final int start = endTodayIndex * 2 + (time - 1) * 6;
                // Stops once a day would run past the array. With a 36-byte log and endTodayIndex
                // 1, day 6 would need bytes 32 to 37, so it stays -1; with endTodayIndex 0 all six
                // days fit.
                if (oneWeekLog.length < (start + 6)) {
                    break;
                }
                for (int index=start; index<(start + 6); index += 2) {
                    final int chargePower = (oneWeekLog[index] & 0x000000ff) | ((oneWeekLog[index + 1] & 0x000000ff) << 8);
                    if ((chargePower == 0xfffe) || (chargePower == 0xffff)) {
                        continue;
                    }
                    if (ret[time] < 0) {
                        ret[time] = 0;
                    }
                    ret[time] += chargePower;
                }
            }

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerTotalOneWeekLog() ret=" + Arrays.toString(ret));
            return ret;
        }

        /**
         * Reads the first two bytes little-endian and multiplies by ten, so bytes 0x03 0x00 give
         * 30. Any later bytes are not read.
         */
        protected int getSleepTime(final byte[] sleep) {
            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHaxString(sleep));
            int value = (sleep[0] & 0x000000ff) | ((sleep[1] & 0x000000ff) << 8);
            return value * 10;
        }

        /**
         * Counts set flag bits: the low six bits of byte 0 plus bits 4 and 5 of byte 1. The result
         * therefore runs from 0 to 8, and bytes 2 and 3 of the four-byte slice are not read. For
         * byte 0 = 0x25 and byte 1 = 0x30 the count is 3 + 2 = 5.
         */
        protected int getAutoTimeCountOtherBLE(final byte[] autoTime) {
            Log.d(Log.Tag.BLUETOOTH, "getAutoTimeCountOtherBLE() data=" + CasioLibUtil.toHaxString(autoTime));
            int ret = 0;
            final int data0 = autoTime[0] & 0x0000003f;
            for (int i=0; i<6; ++i) {
                final int value = (data0 >> i) & 1;
                if (value != 0) {
                    ++ret;
                }
            }
            // Kept as a signed int. Sign extension only changes bits above 7, so the tests of bits
            // 4 and 5 are unaffected.
            final int data1 = autoTime[1];
            final int data1Bit4 = (data1 >> 4) & 1;
            if (data1Bit4 != 0) {
                ++ret;
            }
            final int data1Bit5 = (data1 >> 5) & 1;
            if (data1Bit5 != 0) {
                ++ret;
            }
            return ret;
        }

        /**
         * Decodes back-to-back six-byte records: BCD year, month, day, hour and minute, then a
         * status byte. Decoding stops at the end of the array or at the first record with an
         * unrecorded field. A 30-byte slice yields at most five entries, and the list is empty
         * when the first byte is 0xff.
         */
        protected List<GetTimeLogInfo> getGetTimeLogHistory(final byte[] data) {
            final List<GetTimeLogInfo> ret = new ArrayList<GetTimeLogInfo>();
            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHaxString(data));
            int index = 0;
            while (true) {
                // 0xffは未記録として終了
                if ((index + 5) >= data.length || data[index] == (byte) 0xff) {
                    // The length test also makes sure bytes index to index + 5 exist. With 30
                    // bytes the last record starts at 24 (24 + 5 = 29), and index 30 ends the
                    // loop.
                    break;
                }
                // 月日時分が未記録の場合も終了
                if (data[index + 1] == (byte) 0xff || data[index + 2] == (byte) 0xff ||
                    data[index + 3] == (byte) 0xff || data[index + 4] == (byte) 0xff) {
                    break;
                }
                final GetTimeLogInfo info = new GetTimeLogInfo();
                // The year byte holds only two BCD digits, so 2000 is added. Month to minute are
                // decoded the same way, and the status byte is kept unsigned.
                final int year = 2000 + BleUtil.toIntFromBCD(data[index]);
                final int month = BleUtil.toIntFromBCD(data[index + 1]);
                final int day = BleUtil.toIntFromBCD(data[index + 2]);
                final int hour = BleUtil.toIntFromBCD(data[index + 3]);
                final int minute = BleUtil.toIntFromBCD(data[index + 4]);
                final int status = (data[index + 5] & 0xff);
                // Advances before building the entry, so the next loop test looks at the following
                // record.
                index += 6;

                final Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
                // Clearing the instant first keeps the millisecond field from carrying over
                // whatever the calendar held, because set() below does not touch that field.
                cal.setTimeInMillis(0L);
                // Calendar months are zero-based, so BCD month 1 becomes Calendar.JANUARY (0).
                // Seconds are fixed at 0.
                cal.set(year, month - 1, day, hour, minute, 0);
                info.mCalendar = cal;
                info.mGpsTimePlaceCount = 0;
                // Bit 0 gates all three counts. Bits 4 and 5 each add one to the GPS count, and
                // bit 6 adds one to the radio count, only when bit 0 is also set. Status 0x71
                // gives GPS 2 and radio 1; status 0x70 gives 0 for both.
                if (((status & (1 << 4)) != 0) && ((status & (1 << 0)) != 0)) {
                    ++info.mGpsTimePlaceCount;
                }
                if (((status & (1 << 5)) != 0) && ((status & (1 << 0)) != 0)) {
                    ++info.mGpsTimePlaceCount;
                }
                info.mRadioSignalCount = 0;
                if (((status & (1 << 6)) != 0) && ((status & (1 << 0)) != 0)) {
                    ++info.mRadioSignalCount;
                }
                ret.add(info);
            }
            return ret;
        }

        /**
         * Decodes six-byte records: BCD month, day and hour in bytes 0 to 2, bytes 3 and 4 not
         * read, and a hand code in byte 5. The record carries no year, so the year comes from
         * TimeCorrectInfo's current time. Decoding stops at the end of the array or at 0xff in
         * byte 0, 1, 2 or 5.
         */
        protected List<AutoHandSetInfo> getAutoHandsetLog(final byte[] data) {
            final List<AutoHandSetInfo> ret = new ArrayList<AutoHandSetInfo>();
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandsetLog() data=" + CasioLibUtil.toHaxString(data));
            // Read once before the loop, so every record is compared with the same instant.
            final Calendar nowCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
            int index = 0;
            while (true) {
                // Same end test as the time log: with 30 bytes, records start at 0, 6, 12, 18 and
                // 24.
                if ((index + 5) >= data.length || data[index] == (byte) 0xff) {
                    break;
                }
                if (data[index + 1] == (byte) 0xff || data[index + 2] == (byte) 0xff ||
                        data[index + 5] == (byte) 0xff) {
                    break;
                }
                final AutoHandSetInfo info = new AutoHandSetInfo();
                // Minutes are not stored, so the calendar below sets minute and second to 0.
                final int month = BleUtil.toIntFromBCD(data[index]);
                final int day = BleUtil.toIntFromBCD(data[index + 1]);
                final int hour = BleUtil.toIntFromBCD(data[index + 2]);
                final int hand = (data[index + 5] & 0xff);
                index += 6;

                final Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
                cal.setTimeInMillis(0L);
                cal.set(nowCalendar.get(Calendar.YEAR), month - 1, day, hour, 0, 0);
                // A date later than now is taken to be from last year. A December 31 record read
                // on January 2 would otherwise land in the future, so it moves back one year.
                if (cal.after(nowCalendar)) {
                    cal.add(Calendar.YEAR, -1);
                }
                info.mCalendar = cal;
                info.mAutoHandSetHands = 0;
                // Hand codes 0, 1 and 2 set bits 0, 1 and 2. Any other code leaves the mask at 0,
                // and the record is still added.
                if (hand == 0) {
                    info.mAutoHandSetHands |= (1 << 0);
                } else if (hand == 1) {
                    info.mAutoHandSetHands |= (1 << 1);
                } else if (hand == 2) {
                    info.mAutoHandSetHands |= (1 << 2);
                }
                ret.add(info);
            }
            return ret;
        }

        /**
         * True for every layout built on this base except Ver6, which overrides it back to false.
         */
        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        /**
         * Formats a slice as hex with no separators for the JSON export. The slice comes from
         * getData, so its offsets must fit the length that isEnableDataSize checks.
         */
        protected String toHaxStringForJSON(final int start, final int length) {
            return CasioLibUtil.toHaxStringNoSpace(getData(start, length));
        }

    }


    /**
     * Oldest layout, 102 bytes. It has raw accessors only for the twelve-byte battery history and
     * the single latest battery byte; every other accessor keeps the throwing default, and
     * hasWatchStatusData stays false.
     */
    public static class WatchGoogleAnalyticsInfoVer1 extends WatchGoogleAnalyticsInfo {

        public WatchGoogleAnalyticsInfoVer1(final byte[] data) {
            super(data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 102 is where the last field ends: the hand-recovery byte sits at 101.
            return (mData.length == 102);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_HISTORY_INDEX, BATTERY_LOG_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }


        /**
         * Offsets chain from each previous field, so inserting or resizing a field shifts every
         * later one, and the change must be matched in isEnableDataSize.
         */
        private static final int SAVE_TIME_INDEX = 0;
        private static final int SAVE_TIME_LENGTH = 5;

        private static final int AUTO_RECEIVE_INDEX = 5; // 自動受信回数
        private static final int AUTO_RECEIVE_LENGTH = 2;
        private static final int KEY_TIME_CONNECTION_INDEX = (AUTO_RECEIVE_INDEX + AUTO_RECEIVE_LENGTH); // キー、時刻修正接続回数
        private static final int KEY_TIME_CONNECTION_LENGTH = 2;
        private static final int NORMAL_CONNECTION_INDEX = (KEY_TIME_CONNECTION_INDEX + KEY_TIME_CONNECTION_LENGTH); // 通常接続回数
        private static final int NORMAL_CONNECTION_LENGTH = 2;
        private static final int FIND_ME_INDEX = (NORMAL_CONNECTION_INDEX + NORMAL_CONNECTION_LENGTH); // FindMe回数
        private static final int FIND_ME_LENGTH = 2;
        private static final int SLEEP_INDEX = (FIND_ME_INDEX + FIND_ME_LENGTH); // 時間未取得スリープ回数
        private static final int SLEEP_LENGTH = 2;
        private static final int SWAP_CITY_INDEX = (SLEEP_INDEX + SLEEP_LENGTH); // 地域切り替え
        private static final int SWAP_CITY_LENGTH = 1;
        private static final int CORRECT_PULSE_OUTPUT_INDEX = (SWAP_CITY_INDEX + SWAP_CITY_LENGTH); // 補正パルス出力
        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

        /**
         * Resolves to 20, after the two-byte counters and the four-byte pulse field, so the 64
         * bytes run to 83.
         */
        private static final int PARUKON_LEVEL_INDEX = (CORRECT_PULSE_OUTPUT_INDEX + CORRECT_PULSE_OUTPUT_LENGTH); // パルコンレベル
        private static final int PARUKON_LEVEL_LENGTH = 64;

        private static final int CORRECT_MODE_INDEX = (PARUKON_LEVEL_INDEX + PARUKON_LEVEL_LENGTH); // 調整モード回数
        private static final int CORRECT_MODE_LENGTH = 2;
        private static final int CROWN_TURN_INDEX = (CORRECT_MODE_INDEX + CORRECT_MODE_LENGTH); // クラウン回転回数
        private static final int CROWN_TURN_LENGTH = 1;
        /**
         * Resolves to 87. The twelve history bytes run to 98, and the latest battery byte follows
         * at 99.
         */
        private static final int BATTERY_LOG_HISTORY_INDEX = (CROWN_TURN_INDEX + CROWN_TURN_LENGTH); // バッテリーログ履歴
        private static final int BATTERY_LOG_HISTORY_LENGTH = 12;
        private static final int BATTERY_LOG_LATEST_INDEX = (BATTERY_LOG_HISTORY_INDEX + BATTERY_LOG_HISTORY_LENGTH); // 最新のバッテリーログ
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;

        private static final int HEAVY_LOAD_MONITORING_INDEX = (BATTERY_LOG_LATEST_INDEX + BATTERY_LOG_LATEST_LENGTH); // 高負荷監視検出回数
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;
        private static final int HAND_RECOVERY_INDEX = (HEAVY_LOAD_MONITORING_INDEX + HEAVY_LOAD_MONITORING_LENGTH); // 針復旧回数
        private static final int HAND_RECOVERY_LENGTH = 1;

    }


    /**
     * 242-byte layout that uses the shared decoders with no status arrays. It also carries the
     * hand-position log, so it overrides every decoding accessor of the base.
     */
    public static class WatchGoogleAnalyticsInfoVer2 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        public WatchGoogleAnalyticsInfoVer2(final byte[] data) {
            super(data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 242 is the end of the hand-position log, 212 + 30.
            return (mData.length == 242);
        }

        /**
         * The battery history here is the eight-hour log, not the two-hour log.
         */
        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        /**
         * Both status arrays are null, so only the 0xff marker filters battery samples.
         */
        @Override
        public int[] getBatteryPeakOnWeekLog(final CasioLibUtil.DeviceType deviceType) {
            return getBatteryPeakOnWeekLog(deviceType,
                    getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH), null, null);
        }

        /**
         * Today comes from the 24-byte two-hour log (twelve values), and earlier days come from
         * the 36-byte eight-hour log.
         */
        @Override
        public int[] getChargePowerOneWeekLog() {
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        /**
         * Only the eight-hour log feeds the totals; timeMillis decides how its values split
         * between today and earlier days.
         */
        @Override
        public int[] getChargePowerTotalOneWeekLog(final long timeMillis) {
            return getChargePowerTotalOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH),
                    timeMillis);
        }

        /**
         * Sleep value from the two bytes at offset 174.
         */
        @Override
        public int getSleepTime() {
            return getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH));
        }

        /**
         * Flags come from the four bytes at offset 176, of which the decoder reads the first two.
         */
        @Override
        public int getAutoTimeCountOtherBLE() {
            return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
        }

        /**
         * Up to five records from the 30 bytes at offset 180.
         */
        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
        }

        /**
         * Up to five records from the 30 bytes at offset 212; their year comes from the current
         * time, not from the buffer.
         */
        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return getAutoHandsetLog(getData(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH));
        }

        /**
         * Adds each field as a hex string under a fixed key. JSONObject.accumulate stores the
         * value when the key is new and turns an existing key into an array, so calling this twice
         * on one object yields arrays rather than replacing values. Key names do not always match
         * the constant names; key_connection_count, for example, reads NORMAL_CONNECTION.
         */
        @Override
        public void getJSONData(final JSONObject item) throws JSONException {
            item.accumulate("last_connection_date", (toHaxStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH))); // ログ補正時刻
            item.accumulate("key_connection_count", (toHaxStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH))); // キー接続回数
            item.accumulate("crown_rotation_count", (toHaxStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH))); // クラウン回転回数
            item.accumulate("adjust_plus_output_count", (toHaxStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH))); // 補正＋パルス出力回数
            item.accumulate("pulse_controller_level_history", (toHaxStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH))); // パルスコントローラーレベル別履歴
            item.accumulate("adjust_mode_count", (toHaxStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH))); // 調整モード回数
            item.accumulate("latest_battery_log", (toHaxStringForJSON(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH))); // バッテリーの最新ログ
            item.accumulate("latest_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX, CHARGE_POWER_LOG_LATEST_LENGTH))); // 発電の最新ログ
            item.accumulate("every_two_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH))); // バッテリーの2時間毎ログ
            item.accumulate("every_two_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH))); // 発電の2時間毎ログ
            item.accumulate("every_eight_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH))); // バッテリーの8時間毎ログ
            item.accumulate("every_eight_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH))); // 発電の8時間毎ログ
            item.accumulate("heavy_load_monitoring_detection_count", (toHaxStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH))); // 重負荷監視検出回数
            item.accumulate("hand_recovery_count", (toHaxStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH))); // 針復旧回数
            item.accumulate("sleep_count", (toHaxStringForJSON(SLEEP_INDEX, SLEEP_LENGTH))); // スリープ回数
            item.accumulate("auto_time_adjustment_log", (toHaxStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH))); // 自動時刻修正ログ
            item.accumulate("manual_time_adjustment_log", (toHaxStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH))); // 手動時刻修正ログ
            item.accumulate("time_adjustment_result_log", (toHaxStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH))); // 時刻補正ログ
            item.accumulate("hand_position_detection_log", (toHaxStringForJSON(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH))); // 針位置検出ログ
        }

        /**
         * Offsets chain from byte 0 through the adjust-mode count, which occupies 76 and 77.
         */
        private static final int SAVE_TIME_INDEX = 0;
        private static final int SAVE_TIME_LENGTH = 5;

        private static final int NORMAL_CONNECTION_INDEX = 5; // 通常接続回数
        private static final int NORMAL_CONNECTION_LENGTH = 2;
        private static final int CROWN_TURN_INDEX = (NORMAL_CONNECTION_INDEX + NORMAL_CONNECTION_LENGTH); //　クラウン回転回数
        private static final int CROWN_TURN_LENGTH = 1;
        private static final int CORRECT_PULSE_OUTPUT_INDEX = (CROWN_TURN_INDEX + CROWN_TURN_LENGTH); // 補正＋パルス出力回数
        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;
        private static final int PARUKON_LEVEL_INDEX = (CORRECT_PULSE_OUTPUT_INDEX + CORRECT_PULSE_OUTPUT_LENGTH); // パルコンレベル(64件)
        private static final int PARUKON_LEVEL_LENGTH = 64;
        private static final int CORRECT_MODE_INDEX = (PARUKON_LEVEL_INDEX + PARUKON_LEVEL_LENGTH); // 調整モード回数
        private static final int CORRECT_MODE_LENGTH = 2;

        /**
         * Fixed at 78, the byte right after the adjust-mode count.
         */
        private static final int BATTERY_LOG_LATEST_INDEX = 78; // バッテリーの最新ログ
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;
        /**
         * A one-byte gap at 79, so the latest charge-power value starts at 80.
         */
        private static final int BATTERY_LOG_LATEST_RESERVE_INDEX = (BATTERY_LOG_LATEST_INDEX + BATTERY_LOG_LATEST_LENGTH);
        private static final int BATTERY_LOG_LATEST_RESERVE_LENGTH = 1;
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = (BATTERY_LOG_LATEST_RESERVE_INDEX + BATTERY_LOG_LATEST_RESERVE_LENGTH); // 発電の最新ログ
        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;
        /**
         * Resolves to 82. The chain continues at 94, 118 and 136 for the two-hour charge,
         * eight-hour battery and eight-hour charge logs, which end at 171.
         */
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = (CHARGE_POWER_LOG_LATEST_INDEX + CHARGE_POWER_LOG_LATEST_LENGTH); // バッテリーの2時間毎ログ
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = (BATTERY_LOG_EVERY_2H_HISTORY_INDEX + BATTERY_LOG_EVERY_2H_HISTORY_LENGTH); // 発電の2時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = (CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX + CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH); // バッテリーの8時間毎ログ
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = (BATTERY_LOG_EVERY_8H_HISTORY_INDEX + BATTERY_LOG_EVERY_8H_HISTORY_LENGTH); // 発電の8時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

        /**
         * Counters and logs continue from 172. The 30-byte hand-position log ends at 241, the last
         * byte of the 242-byte buffer.
         */
        private static final int HEAVY_LOAD_MONITORING_INDEX = (CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX + CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH); // 重負荷監視検出回数
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;
        private static final int HAND_RECOVERY_INDEX = (HEAVY_LOAD_MONITORING_INDEX + HEAVY_LOAD_MONITORING_LENGTH); // 針復旧回数
        private static final int HAND_RECOVERY_LENGTH = 1;
        private static final int SLEEP_INDEX = (HAND_RECOVERY_INDEX + HAND_RECOVERY_LENGTH); // 時間未取得スリープ回数
        private static final int SLEEP_LENGTH = 2;
        private static final int AUTO_TIME_LOG_INDEX = (SLEEP_INDEX + SLEEP_LENGTH); // 自動時刻修正ログ
        private static final int AUTO_TIME_LOG_LENGTH = 4;
        private static final int GET_TIME_LOG_INDEX = (AUTO_TIME_LOG_INDEX + AUTO_TIME_LOG_LENGTH); // 手動時刻修正ログ（5件）
        private static final int GET_TIME_LOG_LENGTH = 30;
        private static final int TIME_ADJUSTMENT_LOG_INDEX = (GET_TIME_LOG_INDEX + GET_TIME_LOG_LENGTH); // 時刻補正ログ
        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_INDEX = (TIME_ADJUSTMENT_LOG_INDEX + TIME_ADJUSTMENT_LOG_LENGTH);
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_LENGTH = 1;
        private static final int AUTO_HANDSET_LOG_INDEX = (TIME_ADJUSTMENT_LOG_RESERVE_INDEX + TIME_ADJUSTMENT_LOG_RESERVE_LENGTH); // 針位置検出ログ
        private static final int AUTO_HANDSET_LOG_LENGTH = 30;

    }


    /**
     * 272-byte layout like Ver2, with latest, two-hour and eight-hour temperature logs placed
     * after each battery log. The latest temperature byte takes Ver2's gap byte, the two-hour
     * temperature log shifts the later logs by 12 bytes, and the eight-hour one shifts everything
     * after it by 30.
     */
    public static class WatchGoogleAnalyticsInfoVer3 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        public WatchGoogleAnalyticsInfoVer3(final byte[] data) {
            super(data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 272 is the end of the hand-position log at 242 to 271.
            return (mData.length == 272);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        /**
         * The two temperature logs ride in the status-array slots: the device type judges each
         * temperature byte, and a rejected byte drops the battery sample at the same position. The
         * arrays line up because each temperature log is as long as its battery log (12 and 18
         * bytes).
         */
        @Override
        public int[] getBatteryPeakOnWeekLog(final CasioLibUtil.DeviceType deviceType) {
            return getBatteryPeakOnWeekLog(deviceType,
                    getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH),
                    getData(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        /**
         * Same sources as Ver2 at shifted offsets: two-hour charge at 106, eight-hour charge at
         * 166.
         */
        @Override
        public int[] getChargePowerOneWeekLog() {
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(final long timeMillis) {
            return getChargePowerTotalOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH),
                    timeMillis);
        }

        /**
         * Sleep, auto-time, time log and hand-position log are read at offsets 204, 206, 210 and
         * 242.
         */
        @Override
        public int getSleepTime() {
            return getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH));
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return getAutoHandsetLog(getData(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH));
        }

        /**
         * Same export as Ver2 plus three temperature keys; accumulate again turns repeated keys
         * into arrays.
         */
        @Override
        public void getJSONData(final JSONObject item) throws JSONException {
            item.accumulate("last_connection_date", (toHaxStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH))); // ログ補正時刻
            item.accumulate("key_connection_count", (toHaxStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH))); // キー接続回数
            item.accumulate("crown_rotation_count", (toHaxStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH))); // クラウン回転回数
            item.accumulate("adjust_plus_output_count", (toHaxStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH))); // 補正＋パルス出力回数
            item.accumulate("pulse_controller_level_history", (toHaxStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH))); // パルスコントローラーレベル別履歴
            item.accumulate("adjust_mode_count", (toHaxStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH))); // 調整モード回数
            item.accumulate("latest_battery_log", (toHaxStringForJSON(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH))); // バッテリーの最新ログ
            item.accumulate("latest_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_LATEST_INDEX, TEMPERATURE_LOG_LATEST_LENGTH))); // 温度の最新ログ
            item.accumulate("latest_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX, CHARGE_POWER_LOG_LATEST_LENGTH))); // 発電の最新ログ
            item.accumulate("every_two_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH))); // バッテリーの2時間毎ログ
            item.accumulate("every_two_hours_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH))); // 温度の2時間毎ログ
            item.accumulate("every_two_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH))); // 発電の2時間毎ログ
            item.accumulate("every_eight_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH))); // バッテリーの8時間毎ログ
            item.accumulate("every_eight_hours_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH))); // 温度の8時間毎ログ
            item.accumulate("every_eight_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH))); // 発電の8時間毎ログ
            item.accumulate("heavy_load_monitoring_detection_count", (toHaxStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH))); // 重負荷監視検出回数
            item.accumulate("hand_recovery_count", (toHaxStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH))); // 針復旧回数
            item.accumulate("sleep_count", (toHaxStringForJSON(SLEEP_INDEX, SLEEP_LENGTH))); // 時間未取得スリープ回数
            item.accumulate("auto_time_adjustment_log", (toHaxStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH))); // 自動時刻修正ログ
            item.accumulate("manual_time_adjustment_log", (toHaxStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH))); // 手動時刻修正ログ
            item.accumulate("time_adjustment_result_log", (toHaxStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH))); // 時刻補正ログ
            item.accumulate("hand_position_detection_log", (toHaxStringForJSON(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH))); // 針位置検出ログ
        }

        /**
         * Same chained start as Ver2 through byte 77.
         */
        private static final int SAVE_TIME_INDEX = 0;
        private static final int SAVE_TIME_LENGTH = 5;

        private static final int NORMAL_CONNECTION_INDEX = 5; // 通常接続回数
        private static final int NORMAL_CONNECTION_LENGTH = 2;
        private static final int CROWN_TURN_INDEX = (NORMAL_CONNECTION_INDEX + NORMAL_CONNECTION_LENGTH); // クラウン回転回数
        private static final int CROWN_TURN_LENGTH = 1;
        private static final int CORRECT_PULSE_OUTPUT_INDEX = (CROWN_TURN_INDEX + CROWN_TURN_LENGTH); // 補正＋パルス出力回数
        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;
        private static final int PARUKON_LEVEL_INDEX = (CORRECT_PULSE_OUTPUT_INDEX + CORRECT_PULSE_OUTPUT_LENGTH); // パルコンレベル(64件)
        private static final int PARUKON_LEVEL_LENGTH = 64;
        private static final int CORRECT_MODE_INDEX = (PARUKON_LEVEL_INDEX + PARUKON_LEVEL_LENGTH); // 調整モード回数
        private static final int CORRECT_MODE_LENGTH = 2;

        private static final int BATTERY_LOG_LATEST_INDEX = 78; // バッテリーの最新ログ
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;
        /**
         * The latest temperature byte takes the byte Ver2 leaves as a gap, so the latest
         * charge-power value stays at 80.
         */
        private static final int TEMPERATURE_LOG_LATEST_INDEX = (BATTERY_LOG_LATEST_INDEX + BATTERY_LOG_LATEST_LENGTH); // 温度の最新ログ
        private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = (TEMPERATURE_LOG_LATEST_INDEX + TEMPERATURE_LOG_LATEST_LENGTH); // 発電の最新ログ
        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = (CHARGE_POWER_LOG_LATEST_INDEX + CHARGE_POWER_LOG_LATEST_LENGTH); // バッテリーの2時間毎ログ
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = (BATTERY_LOG_EVERY_2H_HISTORY_INDEX + BATTERY_LOG_EVERY_2H_HISTORY_LENGTH); // 温度の2時間毎ログ
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = (TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX + TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH); // 発電の2時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = (CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX + CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH); // バッテリーの8時間毎ログ
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = (BATTERY_LOG_EVERY_8H_HISTORY_INDEX + BATTERY_LOG_EVERY_8H_HISTORY_LENGTH); // 温度の8時間毎ログ
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = (TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX + TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH); // 発電の8時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

        /**
         * From 202 on, the fields match Ver2's tail shifted by 30 bytes and end with the
         * hand-position log at 242 to 271.
         */
        private static final int HEAVY_LOAD_MONITORING_INDEX = (CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX + CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH); // 重負荷監視検出回数
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;
        private static final int HAND_RECOVERY_INDEX = (HEAVY_LOAD_MONITORING_INDEX + HEAVY_LOAD_MONITORING_LENGTH); // 針復旧回数
        private static final int HAND_RECOVERY_LENGTH = 1;
        private static final int SLEEP_INDEX = (HAND_RECOVERY_INDEX + HAND_RECOVERY_LENGTH); // 時間未取得スリープ回数
        private static final int SLEEP_LENGTH = 2;
        private static final int AUTO_TIME_LOG_INDEX = (SLEEP_INDEX + SLEEP_LENGTH); // 自動時刻修正ログ
        private static final int AUTO_TIME_LOG_LENGTH = 4;
        private static final int GET_TIME_LOG_INDEX = (AUTO_TIME_LOG_INDEX + AUTO_TIME_LOG_LENGTH); // 手動時刻修正ログ（5件）
        private static final int GET_TIME_LOG_LENGTH = 30;
        private static final int TIME_ADJUSTMENT_LOG_INDEX = (GET_TIME_LOG_INDEX + GET_TIME_LOG_LENGTH); // 時刻補正ログ
        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_INDEX = (TIME_ADJUSTMENT_LOG_INDEX + TIME_ADJUSTMENT_LOG_LENGTH);
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_LENGTH = 1;
        private static final int AUTO_HANDSET_LOG_INDEX = (TIME_ADJUSTMENT_LOG_RESERVE_INDEX + TIME_ADJUSTMENT_LOG_RESERVE_LENGTH); // 針位置検出ログ
        private static final int AUTO_HANDSET_LOG_LENGTH = 30;
    }


    /**
     * 28-byte layout extending the base class directly. Only the battery history and the latest
     * battery byte are exposed, every other accessor throws, and hasWatchStatusData is false.
     */
    public static class WatchGoogleAnalyticsInfoVer4 extends WatchGoogleAnalyticsInfo {

        public WatchGoogleAnalyticsInfoVer4(final byte[] data) {
            super(data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 28 is the end of the one-byte heavy-load counter at 27.
            return (mData.length == 28);
        }

        /**
         * This eight-hour battery history is 12 bytes, 14 to 25, unlike the 18-byte eight-hour
         * logs of the decoder-based layouts.
         */
        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        /**
         * Counters chain from byte 5 in two-byte fields up to 12, then the one-byte city switch at
         * 13.
         */
        private static final int SAVE_TIME_INDEX = 0;
        private static final int SAVE_TIME_LENGTH = 5;

        private static final int AUTO_RECEIVE_INDEX = 5; // 自動受信回数
        private static final int AUTO_RECEIVE_LENGTH = 2;
        private static final int KEY_TIME_CONNECTION_INDEX = (AUTO_RECEIVE_INDEX + AUTO_RECEIVE_LENGTH); // キー、時刻修正接続回数
        private static final int KEY_TIME_CONNECTION_LENGTH = 2;
        private static final int NORMAL_CONNECTION_INDEX = (KEY_TIME_CONNECTION_INDEX + KEY_TIME_CONNECTION_LENGTH); // 通常接続回数
        private static final int NORMAL_CONNECTION_LENGTH = 2;
        private static final int FIND_ME_INDEX = (NORMAL_CONNECTION_INDEX + NORMAL_CONNECTION_LENGTH); // FindMe回数
        private static final int FIND_ME_LENGTH = 2;
        private static final int SWAP_CITY_INDEX = (FIND_ME_INDEX + FIND_ME_LENGTH); // 地域切り替え
        private static final int SWAP_CITY_LENGTH = 1;

        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = (SWAP_CITY_INDEX + SWAP_CITY_LENGTH); // バッテリーの8時間毎ログ
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 12;

        private static final int BATTERY_LOG_LATEST_INDEX = (BATTERY_LOG_EVERY_8H_HISTORY_INDEX + BATTERY_LOG_EVERY_8H_HISTORY_LENGTH); // 最新のバッテリーログ
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;
        private static final int HEAVY_LOAD_MONITORING_INDEX = (BATTERY_LOG_LATEST_INDEX + BATTERY_LOG_LATEST_LENGTH); // 高負荷監視検出回数
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

    }


    /**
     * 171-byte layout without crown, pulse, pulse-controller, adjust-mode, hand-recovery or
     * hand-position fields. It uses the shared decoders with temperature logs as status arrays and
     * keeps hasWatchStatusData true; getAutoHandsetLog keeps the throwing default.
     */
    public static class WatchGoogleAnalyticsInfoVer5 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        public WatchGoogleAnalyticsInfoVer5(final byte[] data) {
            super(data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 171 is the end of the one-byte time-adjustment log at 170.
            return (mData.length == 171);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        /**
         * As in Ver3, the temperature logs (12 and 18 bytes) gate battery samples index by index.
         */
        @Override
        public int[] getBatteryPeakOnWeekLog(final CasioLibUtil.DeviceType deviceType) {
            return getBatteryPeakOnWeekLog(deviceType,
                    getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH),
                    getData(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        /**
         * The two-hour charge log starts at 36 and the eight-hour one at 96.
         */
        @Override
        public int[] getChargePowerOneWeekLog() {
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(final long timeMillis) {
            return getChargePowerTotalOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH),
                    timeMillis);
        }

        @Override
        public int getSleepTime() {
            return getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH));
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
        }

        /**
         * Records start at 140. No override of getAutoHandsetLog follows, so that call throws
         * UnsupportedOperationException for this layout.
         */
        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
        }

        /**
         * Uses the other layouts' key names for the fields it has, and leaves out the crown,
         * pulse, pulse-controller, adjust-mode, hand-recovery and hand-position keys.
         */
        @Override
        public void getJSONData(final JSONObject item) throws JSONException {
            item.accumulate("last_connection_date", (toHaxStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH))); // ログ補正時刻
            item.accumulate("key_connection_count", (toHaxStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH))); // キー接続回数
            item.accumulate("latest_battery_log", (toHaxStringForJSON(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH))); // バッテリーの最新ログ
            item.accumulate("latest_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_LATEST_INDEX, TEMPERATURE_LOG_LATEST_LENGTH))); // 温度の最新ログ
            item.accumulate("latest_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX, CHARGE_POWER_LOG_LATEST_LENGTH))); // 発電の最新ログ
            item.accumulate("every_two_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH))); // バッテリーの2時間毎ログ
            item.accumulate("every_two_hours_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH))); // 温度の2時間毎ログ
            item.accumulate("every_two_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH))); // 発電の2時間毎ログ
            item.accumulate("every_eight_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH))); // バッテリーの8時間毎ログ
            item.accumulate("every_eight_hours_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH))); // 温度の8時間毎ログ
            item.accumulate("every_eight_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH))); // 発電の8時間毎ログ
            item.accumulate("heavy_load_monitoring_detection_count", (toHaxStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH))); // 高負荷監視検出回数
            item.accumulate("sleep_count", (toHaxStringForJSON(SLEEP_INDEX, SLEEP_LENGTH))); // 時間未取得スリープ回数
            item.accumulate("auto_time_adjustment_log", (toHaxStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH))); // 自動時刻修正ログ
            item.accumulate("manual_time_adjustment_log", (toHaxStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH))); // 手動時刻修正ログ
            item.accumulate("time_adjustment_result_log", (toHaxStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH))); // 時刻補正ログ
        }

        private static final int SAVE_TIME_INDEX = 0;
        private static final int SAVE_TIME_LENGTH = 5;

        private static final int NORMAL_CONNECTION_INDEX = 5; // 通常接続回数
        private static final int NORMAL_CONNECTION_LENGTH = 2;

        /**
         * The battery block starts right after the connection count at 7, not at 78 as in Ver2,
         * Ver3 and Ver6.
         */
        private static final int BATTERY_LOG_LATEST_INDEX = 7; // バッテリーの最新ログ
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;
        private static final int TEMPERATURE_LOG_LATEST_INDEX = (BATTERY_LOG_LATEST_INDEX + BATTERY_LOG_LATEST_LENGTH); // 温度の最新ログ
        private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;
        /**
         * A one-byte gap after the latest temperature byte, so the latest charge-power value
         * starts at 10.
         */
        private static final int TEMPERATURE_LOG_LATEST_RESERVE_INDEX = (TEMPERATURE_LOG_LATEST_INDEX + TEMPERATURE_LOG_LATEST_LENGTH);
        private static final int TEMPERATURE_LOG_LATEST_RESERVE_LENGTH = 1;
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = (TEMPERATURE_LOG_LATEST_RESERVE_INDEX + TEMPERATURE_LOG_LATEST_RESERVE_LENGTH); // 発電の最新ログ
        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = (CHARGE_POWER_LOG_LATEST_INDEX + CHARGE_POWER_LOG_LATEST_LENGTH); // バッテリーの2時間毎ログ
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = (BATTERY_LOG_EVERY_2H_HISTORY_INDEX + BATTERY_LOG_EVERY_2H_HISTORY_LENGTH); // 温度の2時間毎ログ
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = (TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX + TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH); // 発電の2時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = (CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX + CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH); // バッテリーの8時間毎ログ
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = (BATTERY_LOG_EVERY_8H_HISTORY_INDEX + BATTERY_LOG_EVERY_8H_HISTORY_LENGTH); // 温度の8時間毎ログ
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = (TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX + TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH); // 発電の8時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

        /**
         * Resolves to 132. A one-byte gap at 133 puts sleep at 134, auto-time at 136, the time log
         * at 140 and the adjustment byte at 170.
         */
        private static final int HEAVY_LOAD_MONITORING_INDEX = (CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX + CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH); // 高負荷監視検出回数
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;
        private static final int HEAVY_LOAD_MONITORING_RESERVE_INDEX = (HEAVY_LOAD_MONITORING_INDEX + HEAVY_LOAD_MONITORING_LENGTH);
        private static final int HEAVY_LOAD_MONITORING_RESERVE_LENGTH = 1;
        private static final int SLEEP_INDEX = (HEAVY_LOAD_MONITORING_RESERVE_INDEX + HEAVY_LOAD_MONITORING_RESERVE_LENGTH); // 時間未取得スリープ回数
        private static final int SLEEP_LENGTH = 2;
        private static final int AUTO_TIME_LOG_INDEX = (SLEEP_INDEX + SLEEP_LENGTH); // 自動時刻修正ログ
        private static final int AUTO_TIME_LOG_LENGTH = 4;
        private static final int GET_TIME_LOG_INDEX = (AUTO_TIME_LOG_INDEX + AUTO_TIME_LOG_LENGTH); // 手動時刻修正ログ（5件）
        private static final int GET_TIME_LOG_LENGTH = 30;
        private static final int TIME_ADJUSTMENT_LOG_INDEX = (GET_TIME_LOG_INDEX + GET_TIME_LOG_LENGTH); // 時刻補正ログ
        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

    }


    /**
     * 241-byte layout with Ver3's offsets up to the time-adjustment byte at 240, but with no gap
     * byte and no hand-position log. Its offsets are written as literals, and hasWatchStatusData
     * returns false even though temperature logs still gate the battery peaks.
     */
    public static class WatchGoogleAnalyticsInfoVer6 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        public WatchGoogleAnalyticsInfoVer6(final byte[] data) {
            super(data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 241 is the end of the time-adjustment byte at 240.
            return (mData.length == 241);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        /**
         * Same gating as Ver3: temperature bytes at 94 and 148 are judged by the device type.
         */
        @Override
        public int[] getBatteryPeakOnWeekLog(final CasioLibUtil.DeviceType deviceType) {
            return getBatteryPeakOnWeekLog(deviceType,
                    getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH),
                    getData(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(final long timeMillis) {
            return getChargePowerTotalOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH),
                    timeMillis);
        }

        /**
         * Sleep at 204, auto-time at 206 and the time log at 210, as in Ver3; getAutoHandsetLog is
         * not overridden and throws.
         */
        @Override
        public int getSleepTime() {
            return getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH));
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
        }

        /**
         * Same keys as Ver3 except hand_position_detection_log, which this layout lacks; each
         * field is read at the literal offsets below.
         */
        @Override
        public void getJSONData(final JSONObject item) throws JSONException {
            // ①ログ保存時刻
            item.accumulate("last_connection_date", (toHaxStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH))); // ログ補正時刻
            // ②キー接続回数
            item.accumulate("key_connection_count", (toHaxStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH))); // キー接続回数
            // ③クラウン回転回数
            item.accumulate("crown_rotation_count", (toHaxStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH))); // クラウン回転回数
            // ④補正＋パルス出力回数
            item.accumulate("adjust_plus_output_count", (toHaxStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH))); // 補正＋パルス出力回数
            // ⑤パルスコントローラーレベル別履歴
            item.accumulate("pulse_controller_level_history", (toHaxStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH))); // パルスコントローラーレベル別履歴
            // ⑥調整モード回数
            item.accumulate("adjust_mode_count", (toHaxStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH))); // 調整モード回数
            // ⑦バッテリーの最新ログ
            item.accumulate("latest_battery_log", (toHaxStringForJSON(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH))); // バッテリーの最新ログ
            // ⑨温度の最新ログ
            item.accumulate("latest_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_LATEST_INDEX, TEMPERATURE_LOG_LATEST_LENGTH))); // 温度の最新ログ
            // ⑩発電の最新ログ
            item.accumulate("latest_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX, CHARGE_POWER_LOG_LATEST_LENGTH))); // 発電の最新ログ
            // ⑪バッテリーの2時間毎ログ
            item.accumulate("every_two_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH))); // バッテリーの2時間毎ログ
            // ⑫温度の2時間毎ログ
            item.accumulate("every_two_hours_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH))); // 温度の2時間毎ログ
            // ⑬発電の2時間毎ログ
            item.accumulate("every_two_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH))); // 発電の2時間毎ログ
            // ⑭バッテリーの8時間毎ログ
            item.accumulate("every_eight_hours_battery_log", (toHaxStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH))); // バッテリーの8時間毎ログ
            // ⑮温度の8時間毎ログ
            item.accumulate("every_eight_hours_temperature_log", (toHaxStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX, TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH))); // 温度の8時間毎ログ
            // ⑯発電の8時間毎ログ
            item.accumulate("every_eight_hours_power_generation_log", (toHaxStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX, CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH))); // 発電の8時間毎ログ
            // ⑱重負荷監視検出回数
            item.accumulate("heavy_load_monitoring_detection_count", (toHaxStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH))); // 重負荷監視検出回数
            // ⑲針復旧回数
            item.accumulate("hand_recovery_count", (toHaxStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH))); // 針復旧回数
            // ⑲スリープ回数
            item.accumulate("sleep_count", (toHaxStringForJSON(SLEEP_INDEX, SLEEP_LENGTH))); // 時間未取得スリープ回数
            // ⑳自動時刻修正ログ
            item.accumulate("auto_time_adjustment_log", (toHaxStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH))); // 自動時刻修正ログ
            // ⑳手動時刻修正ログ
            item.accumulate("manual_time_adjustment_log", (toHaxStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH))); // 手動時刻修正ログ
            // ⑳時刻補正ログ
            item.accumulate("time_adjustment_result_log", (toHaxStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH))); // 時刻補正ログ
        }

        /**
         * Overrides the base's true; this is the only decoder-based layout that does so.
         */
        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        /////////////// 各項目のバイト配列先頭からのオフセット値定義
        // ①ログ保存時刻
        private static final int SAVE_TIME_INDEX = 0;
        /**
         * These offsets are literals, not derived from one another, so resizing a field means
         * editing every later constant and the 241 in isEnableDataSize by hand.
         */
        private static final int SAVE_TIME_LENGTH = 5;

        // ②キー接続回数
        private static final int NORMAL_CONNECTION_INDEX = 5;
        private static final int NORMAL_CONNECTION_LENGTH = 2;
        // ④補正＋パルス出力回数
        private static final int CORRECT_PULSE_OUTPUT_INDEX = 8;
        /**
         * Declared before the crown field but placed after it: crown at 7, pulse from 8 to 11.
         */
        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;
        // ③クラウン回転回数
        private static final int CROWN_TURN_INDEX = 7;
        private static final int CROWN_TURN_LENGTH = 1;
        // ⑤パルコンレベル(64件)
        private static final int PARUKON_LEVEL_INDEX = 12;
        private static final int PARUKON_LEVEL_LENGTH = 64;
        // ⑥調整モード回数
        private static final int CORRECT_MODE_INDEX = 76;
        private static final int CORRECT_MODE_LENGTH = 2;
        // ⑦バッテリーの最新ログ
        private static final int BATTERY_LOG_LATEST_INDEX = 78;
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;
        // ⑨温度の最新ログ
        private static final int TEMPERATURE_LOG_LATEST_INDEX = 79;
        private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;
        // ⑩発電の最新ログ
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = 80;
        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;
        // ⑪バッテリーの2時間毎ログ
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = 82;
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;
        // ⑫温度の2時間毎ログ
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = 94;
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;
        // ⑬発電の2時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = 106;
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;
        // ⑭バッテリーの8時間毎ログ
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = 130;
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;
        // ⑮温度の8時間毎ログ
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = 148;
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;
        // ⑯発電の8時間毎ログ
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = 166;
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;
        // ⑱重負荷監視検出回数
        private static final int HEAVY_LOAD_MONITORING_INDEX = 202;
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;
        // ⑲針復旧回数
        private static final int HAND_RECOVERY_INDEX = 203;
        private static final int HAND_RECOVERY_LENGTH = 1;
        // ⑲スリープ回数
        private static final int SLEEP_INDEX = 204;
        private static final int SLEEP_LENGTH = 2;
        // ⑳自動時刻修正ログ
        private static final int AUTO_TIME_LOG_INDEX = 206;
        private static final int AUTO_TIME_LOG_LENGTH = 4;
        // ⑳手動時刻修正ログ（5件）
        private static final int GET_TIME_LOG_INDEX = 210;
        private static final int GET_TIME_LOG_LENGTH = 30;
        // ⑳時刻補正ログ
        private static final int TIME_ADJUSTMENT_LOG_INDEX = 240;
        /**
         * The one-byte time-adjustment log at 240 is the last byte of the 241-byte buffer.
         */
        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

    }

}
