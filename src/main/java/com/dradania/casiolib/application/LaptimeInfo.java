package com.dradania.casiolib.application;

import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Calendar;

/**
 * ラップタイム情報 (計測データ).
 * <p>One stopwatch measurement as the watch sends it over the convoy line (DataType LAPTIME):</p>
 * <pre>
 *   [0..4]  BCD year (2000 +), month, day, hour, minute of the measurement (watch time)
 *   [5..6]  number of laps N, little endian
 *   [7..]   N entries of 4 bytes: BCD hours, minutes, seconds, 1/100 seconds
 * </pre>
 * <p>The entries are the split times (time since start at each lap) or, when the record holds
 * lap times, each lap on its own; both are kept here as split times in milliseconds, the form
 * the stopwatch graph reads. The distance of one lap and its unit come from the watch's STW
 * setting and the app's setting, after the record has arrived.</p>
 */
public class LaptimeInfo {
    /** 計測日時のバイト数. */
    private static final int DATE_SIZE = 5;
    /** ヘッダのバイト数 (計測日時 + ラップ数). */
    private static final int HEADER_SIZE = DATE_SIZE + 2;
    /** ラップ1件のバイト数. */
    private static final int LAP_SIZE = 4;

    /** 機種. */
    private final CasioLibUtil.DeviceType mDeviceType;
    /** 受信データ. */
    private final byte[] mRawData;
    /** 計測日時 (null = 不正データ). */
    private final Calendar mMeasureDate;
    /** スプリットタイム (msec). */
    private final long[] mSplitTimes;
    /** 不正データ. */
    private final boolean mInvalid;
    /** 1ラップの距離 (STW設定値). */
    private int mLength = 0;
    /** 距離の単位. */
    private int mLengthUnit = 0;

    /**
     * 受信データからラップタイム情報を生成.
     * @param deviceType 機種
     * @param rawLapData 受信データ
     * @param isSplitTime true = entries are split times, false = entries are lap times
     */
    public LaptimeInfo(final CasioLibUtil.DeviceType deviceType, final byte[] rawLapData, final boolean isSplitTime) {
        mDeviceType = deviceType;
        mRawData = (rawLapData == null) ? new byte[0] : Arrays.copyOf(rawLapData, rawLapData.length);

        Calendar measureDate = null;
        long[] splitTimes = new long[0];
        boolean invalid = true;
        if (mRawData.length >= HEADER_SIZE) {
            measureDate = parseDate(mRawData);
            final int lapCount = (mRawData[DATE_SIZE] & 0xFF) | ((mRawData[DATE_SIZE + 1] & 0xFF) << 8);
            // A record with no lap, or shorter than its lap count says, is not a measurement.
            if (measureDate != null && lapCount > 0 && mRawData.length >= HEADER_SIZE + lapCount * LAP_SIZE) {
                splitTimes = new long[lapCount];
                invalid = false;
                long total = 0;
                for (int i = 0; i < lapCount; i++) {
                    final long time = parseTime(mRawData, HEADER_SIZE + i * LAP_SIZE);
                    if (time < 0) {
                        invalid = true;
                        break;
                    }
                    if (isSplitTime) {
                        // Split times never go back.
                        if (time < total) {
                            invalid = true;
                            break;
                        }
                        total = time;
                    } else {
                        total += time;
                    }
                    splitTimes[i] = total;
                }
            }
        }
        mMeasureDate = invalid ? null : measureDate;
        mSplitTimes = invalid ? new long[0] : splitTimes;
        mInvalid = invalid;
        if (invalid) {
            Log.w(Log.Tag.BLUETOOTH, "LaptimeInfo invalid data=" + CasioLibUtil.toHaxString(mRawData));
        }
    }

    /**
     * 計測日時を読む.
     * @return 計測日時. 不正な値の場合はnull
     */
    private static Calendar parseDate(final byte[] data) {
        final int year = toIntFromBCD(data[0]);
        final int month = toIntFromBCD(data[1]);
        final int day = toIntFromBCD(data[2]);
        final int hour = toIntFromBCD(data[3]);
        final int minute = toIntFromBCD(data[4]);
        if (year < 0 || month < 1 || 12 < month || day < 1 || 31 < day
                || hour < 0 || 23 < hour || minute < 0 || 59 < minute) {
            return null;
        }
        final Calendar cal = TimeCorrectInfo.getCommonCalendar();
        cal.clear();
        cal.set(2000 + year, month - 1, day, hour, minute, 0);
        return cal;
    }

    /**
     * 時間 (BCD 時, 分, 秒, 1/100秒) を読む.
     * @return msec. 不正な値の場合は -1
     */
    private static long parseTime(final byte[] data, final int offset) {
        final int hours = toIntFromBCD(data[offset]);
        final int minutes = toIntFromBCD(data[offset + 1]);
        final int seconds = toIntFromBCD(data[offset + 2]);
        final int hundredths = toIntFromBCD(data[offset + 3]);
        if (hours < 0 || minutes < 0 || 59 < minutes || seconds < 0 || 59 < seconds || hundredths < 0) {
            return -1;
        }
        return ((hours * 60L + minutes) * 60L + seconds) * 1000L + hundredths * 10L;
    }

    /**
     * BCDを数値にする.
     * @return 数値. BCDでない場合は -1
     */
    private static int toIntFromBCD(final byte bcd) {
        if ((bcd & 0x0F) > 9 || ((bcd >> 4) & 0x0F) > 9) {
            return -1;
        }
        return BleUtil.toIntFromBCD(bcd);
    }

    /**
     * 不正データかを返す.
     * @return true ... 計測データとして読めない
     */
    public boolean isInvalid() {
        return mInvalid;
    }

    /**
     * 機種を取得.
     * @return 機種
     */
    public CasioLibUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * 受信データを取得.
     * @return 受信データのコピー
     */
    public byte[] getRawData() {
        return Arrays.copyOf(mRawData, mRawData.length);
    }

    /**
     * 計測日時を取得.
     * @return 計測日時のコピー (不正データの場合はnull)
     */
    public Calendar getMeasureDate() {
        return (mMeasureDate == null) ? null : (Calendar) mMeasureDate.clone();
    }

    /**
     * スプリットタイムを取得.
     * @return スプリットタイム(msec)のコピー. 0 = 1ラップ目
     */
    public long[] getSplitTimes() {
        return Arrays.copyOf(mSplitTimes, mSplitTimes.length);
    }

    /**
     * 1ラップの距離を設定.
     * @param length 距離 (STW設定値)
     */
    public void setLength(final int length) {
        mLength = length;
    }

    /**
     * 1ラップの距離を取得.
     * @return 距離
     */
    public int getLength() {
        return mLength;
    }

    /**
     * 距離の単位を設定.
     * @param lengthUnit 単位
     */
    public void setLengthUnit(final int lengthUnit) {
        mLengthUnit = lengthUnit;
    }

    /**
     * 距離の単位を取得.
     * @return 単位
     */
    public int getLengthUnit() {
        return mLengthUnit;
    }

    @Override
    public String toString() {
        return "LaptimeInfo [deviceType=" + mDeviceType + ", invalid=" + mInvalid
                + ", date=" + (mMeasureDate == null ? null : CasioLibUtil.toString(mMeasureDate))
                + ", splits=" + Arrays.toString(mSplitTimes) + ", length=" + mLength + ", unit=" + mLengthUnit + "]";
    }
}
