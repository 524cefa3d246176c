package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Most members are static helpers that read or change fields in a raw characteristic byte array in
 * place. Getters return a default for short arrays, and setters then leave the array unchanged.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    public void writeCasioSettingForModeCustomize(byte[] bytes) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE, bytes, 0x02, (byte) 56);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForModeCustomize() success=" + success);
        if (!success) {
            // When the write is not started, the write-result notification is sent here with
            // status 6.
            notifyOnWriteWfsSettingForModeCustomize(6);
        }
    }

    public void readCasioSettingForModeCustomize() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE, (byte) 56);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize() success=" + success);
        if (!success) {
            // When the read is not started, the read-result notification is sent here with status
            // 6 and no data.
            notifyOnReadWfsSettingForModeCustomize(6, null);
        }
    }

    public static int getBLEFKindsOfConnection(byte[] bytes) {
        if (bytes.length > 7) {
            return bytes[7] & 0xFF;
        }
        return 0;
    }

    /**
     * Each 2-bit alert field needs at least 10 bytes. Otherwise the getter returns 0 and the
     * setter leaves the array alone. Call uses bits 7-6 of byte 0, mail bits 3-2, others bits 1-0,
     * calendar bits 7-6 of byte 1 and SNS bits 5-4 of byte 2.
     */
    public static int getBLEAlertForCall(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 0;
            int offset = 6;
            // The byte is sign-extended before the shift, but the mask keeps only the field bits,
            // so 0xC0 still yields 3.
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForCall(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 0;
            bytes[index] &= ~0xC0;
            // The value is masked to the field width, so 5 is stored as 1.
            bytes[index] |= ((value & 0x03) << 6);
        }

        return bytes;
    }
    public static int getBLEAlertForMail(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 0;
            int offset = 2;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForMail(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 0;
            bytes[index] &= ~0x0C;
            bytes[index] |= ((value & 0x03) << 2);
        }

        return bytes;
    }

    public static int getBLEAlertForSNS(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 2;
            int offset = 4;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForSNS(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 2;
            bytes[index] &= ~0x30;
            bytes[index] |= ((value & 0x03) << 4);
        }

        return bytes;
    }

    public static int getBLEAlertForCalendar(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 1;
            int offset = 6;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForCalendar(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 1;
            bytes[index] &= ~0xC0;
            bytes[index] |= ((value & 0x03) << 6);
        }

        return bytes;
    }

    public static int getBLEAlertForOthers(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 0;
            int offset = 0;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForOthers(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 0;
            bytes[index] &= ~0x03;
            bytes[index] |= ((value & 0x03) << 0);
        }

        return bytes;
    }

    public static int getBLEAlertForVibration(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 3;
            int offset = 0;
            int value = bytes[index] >> offset & 0x0F;
            return checkBLEVibrationValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForVibration(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 3;
            bytes[index] &= ~0x0F;
            bytes[index] |= (value & 0x0F);
        }

        return bytes;
    }

    public static int getBLEAlertForAlarm(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 3;
            int offset = 4;
            // 0xF0 becomes -16, and -16 >> 4 is -1; masked with 0x0F it gives 15. The alarm uses
            // the high nibble of byte 3 and vibration the low nibble.
            int value = bytes[index] >> offset & 0x0F;
            return checkBLEAlarmValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForAlarm(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 3;
            bytes[index] &= ~0xF0;
            bytes[index] |= ((value & 0x0F) << 4);
        }

        return bytes;
    }
    public static boolean isBLEAlertForAnimation(byte[] bytes) {
        // Arrays that are too short report the animation as enabled, the same as a cleared bit.
        if (bytes.length < 10) {
            return true;
        }

        // A cleared bit means the animation is enabled
        return ((bytes[4] & 0x40) == 0);
    }

    public static byte[] setBLEAlertForAnimation(byte[] bytes, boolean isEnable) {
        if (bytes.length >= 10) {
            if (isEnable == true) {
                bytes[4] &= ~0x40;
            } else {
                bytes[4] |= 0x40;
            }
        }

        return bytes;
    }

    public static void setBLESpecificateValue(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        if (bytes == null || bytes.length <= 4) {
            return;
        }

        // Bytes 0-2 all get the same value, chosen by the CasioLibUtil check. Byte 3 is fixed to
        // 0x06 and bit 2 of byte 4 is always cleared.
        if (CasioLibUtil.isNeedCorrectQualcommBT5_0()) {
            bytes[0] = 0x0F;
            bytes[1] = 0x0F;
            bytes[2] = 0x0F;
        } else {
            bytes[0] = 0x0A;
            bytes[1] = 0x0A;
            bytes[2] = 0x0A;
        }
        bytes[3] = 0x06;
        bytes[4] &= ~0x04;
        // Bit 3 of byte 4 is set for MTU-request devices, which take precedence. It is cleared for
        // air-data devices, and it keeps its previous value for null or other device types.
        if (null != deviceType && deviceType.isUseDisableMtuReqBitForBLEValue()) {
            bytes[4] |= 0x08;
        } else if (null != deviceType && deviceType.isUseAirDataAllFile()) {
            bytes[4] &= ~0x08;
        }
    }

    public static boolean isBLEHighPerformanceMode(byte[] bytes) {
        if (null == bytes || bytes.length <= 8) {
            return false;
        }

        // Bytes 5-6 and 7-8 are little-endian 16-bit values. The interval is in 1.25 ms steps, so
        // a raw 240 (F0 00) rounds to 300 ms.
        int rawValue0 = (bytes[5] & 0xFF) << 0;
        int rawValue1 = (bytes[6] & 0xFF) << 8;
        int rawValue2 = (bytes[7] & 0xFF) << 0;
        int rawValue3 = (bytes[8] & 0xFF) << 8;

        int rawValueCI = rawValue1 | rawValue0;
        int rawValueSL = rawValue3 | rawValue2;

        // CI: Connection Interval(1.25ms per step)
        // SL: Slave Latency(Connected Event Count)
        // [High-Performance]: CI=300ms && SL=1
        int connectionInterval = Math.round(rawValueCI * 1.25f);
        int slaveLatency = rawValueSL;
        return (connectionInterval == 300 && slaveLatency == 1);
    }

    public static void setBLEHighPerformanceMode(byte[] bytes, boolean isEnable) {
        if (null == bytes || bytes.length <= 8) {
            return;
        }

        // Bytes 5, 6: connection interval, bytes 7, 8: slave latency
        int connectionInterval = Math.round(300 / 1.25f);
        int slaveLatency = 4;
        if (isEnable) {
            slaveLatency = 1;
        }
        int intervalA = (connectionInterval >>> 0) & 0xFF;
        int intervalB = (connectionInterval >>> 8) & 0xFF;
        int latencyA = (slaveLatency >>> 0) & 0xFF;
        int latencyB = (slaveLatency >>> 8) & 0xFF;
        int remapIntervalA = intervalA;
        int remapIntervalB = intervalB;
        int remapLatencyA = latencyA;
        int remapLatencyB = latencyB;
        bytes[5] = (byte) remapIntervalA;
        bytes[6] = (byte) remapIntervalB;
        // Both modes write the same 300 ms interval (240, little-endian F0 00); only the latency
        // differs, 1 when enabled and 4 when disabled, so the reader above reports enabled only
        // for latency 1.
        bytes[7] = (byte) remapLatencyA;
        bytes[8] = (byte) remapLatencyB;
    }

    public static void setBLEShortConnectionInterval(byte[] valueOfBLECommon) {
        if (null == valueOfBLECommon || valueOfBLECommon.length <= 8)  {
            return;
        }

        int connectionInterval = Math.round(100 / 1.25f);
        int slaveLatency = 4;
        int intervalA = (connectionInterval >>> 0) & 0xFF;
        int intervalB = (connectionInterval >>> 8) & 0xFF;
        int latencyA = (slaveLatency >>> 0) & 0xFF;
        int latencyB = (slaveLatency >>> 8) & 0xFF;
        // 100 ms at 1.25 ms per step is 80, written as 50 00, with latency 4 in bytes 7-8.
        valueOfBLECommon[5] = (byte) intervalA;
        valueOfBLECommon[6] = (byte) intervalB;
        valueOfBLECommon[7] = (byte) latencyA;
        valueOfBLECommon[8] = (byte) latencyB;
    }

    public static boolean isBLEAvailabilityConfirmationEnable(byte[] bytes) {
        // Byte 10 holds two flags: bit 6 for enable and bit 7 for data. Both need at least 11
        // bytes.
        if (null != bytes && bytes.length > 10) {
            return ((bytes[10] & 0x40) != 0);
        }else {
            return false;
        }
    }

    public static void setBLEAvailabilityConfirmationEnable(byte[] bytes, boolean isEnable) {
        if (null != bytes && bytes.length > 10) {
            if (isEnable) {
                bytes[10] |= 0x40;
            } else {
                bytes[10] &= ~0x40;
            }
        }
    }

    public static void setBLEAvailabilityConfirmationData(byte[] bytes, boolean isEnable) {
        if (null != bytes && bytes.length > 10) {
            if (isEnable) {
                bytes[10] |= 0x80;
            } else {
                bytes[10] &= (~0x80);
            }
        }
    }

    /**
     * The hour, minute and connecting-period fields sit six bytes earlier (11, 12, 13) on devices
     * that use all features than on others (17, 18, 19). Every accessor must use the same
     * deviceType as the one that produced the array.
     */
    private static int getBleAutoReconnectHourOffset(CasioLibUtil.DeviceType deviceType) {
        if (null != deviceType && deviceType.isUseAllFeatures()) {
            return 11;
        }
        return 17;
    }

    private static int getBleAutoReconnectMinuteOffset(CasioLibUtil.DeviceType deviceType) {
        if (null != deviceType && deviceType.isUseAllFeatures()) {
            return 12;
        }
        return 18;
    }

    public static void replaceBLEAutoReconnectHourIfInvalid(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length <= BleAutoReconnectHourOffset) {
            return;
        }

        // 0xFF and 0xFE both reset the hour to the default. 0xFF leaves reconnect enabled and 0xFE
        // leaves it disabled. The hour setter touches only bits 0-6 and the enable setter only bit
        // 7, so the two calls do not overwrite each other.
        if (bytes[BleAutoReconnectHourOffset] == (byte) 0xFF) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectHour(bytes, getBLEAutoReconnectHourDefault(deviceType), deviceType);
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectEnable(bytes, true, deviceType);
        } else if (bytes[BleAutoReconnectHourOffset] == (byte) 0xFE) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectHour(bytes, getBLEAutoReconnectHourDefault(deviceType), deviceType);
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectEnable(bytes, false, deviceType);
        }
    }

    public static int getBLEAutoReconnectHour(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int hour = getBLEAutoReconnectHourDefault(deviceType);
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length > BleAutoReconnectHourOffset) {
            // The low 7 bits hold the hour and bit 7 is the inverted enable flag. Values 24 to 127
            // fall back to the default hour.
            hour = (bytes[BleAutoReconnectHourOffset] & 0xFF) & 0x7F;
        } else {
            return hour;
        }

        int validHourMin = 0;
        int validHourMax = 23;
        if (hour < validHourMin || validHourMax < hour) {
            hour = getBLEAutoReconnectHourDefault(deviceType);
        }

        return hour;
    }

    /**
     * Legacy devices default to 05:00 and all others to 00:30, together with the minute default
     * below.
     */
    private static int getBLEAutoReconnectHourDefault(CasioLibUtil.DeviceType deviceType) {
        int hour = 0;
        if (null != deviceType && deviceType.isLegacyDefaultAutoReconnectTime()) {
            hour = 5;
        }
        return hour;
    }

    public static byte[] setBLEAutoReconnectHour(byte[] bytes, int hour, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length > BleAutoReconnectHourOffset) {
            int valueMask = 0x7F;
            // Keep the enable flag, replace only the hour bits
            bytes[BleAutoReconnectHourOffset] &= ~valueMask;
            bytes[BleAutoReconnectHourOffset] |= (hour & valueMask);
        }

        return bytes;
    }

    public static boolean isBLEAutoReconnectEnable(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length <= BleAutoReconnectHourOffset) {
           return false;
        }

        int enableFlagMask = 0x80;
        // A cleared bit 7 means enabled, so a byte of 0x05 reads as enabled at 05 and 0x85 as
        // disabled.
        return ((bytes[BleAutoReconnectHourOffset] & enableFlagMask) == 0);
    }

    public static void setBLEAutoReconnectEnable(byte[] bytes, boolean isEnable, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (null == bytes || bytes.length <= BleAutoReconnectHourOffset) {
            return;
        }

        int enableFlagMask = 0x80;
        if (isEnable) {
            bytes[BleAutoReconnectHourOffset] &= ~enableFlagMask;       // 0: turn on reconnect
        } else {
            bytes[BleAutoReconnectHourOffset] |= enableFlagMask;        // 1: turn off reconnect
        }
    }

    public static void replaceBLEAutoReconnectMinuteIfInvalid(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length <= BleAutoReconnectMinuteOffset) {
            return;
        }

        if (bytes[BleAutoReconnectMinuteOffset] == (byte) 0xFF) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectMinute(bytes, getBLEAutoReconnectMinuteDefault(deviceType), deviceType);
        } else if (bytes[BleAutoReconnectMinuteOffset] == (byte) 0xFE) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectMinute(bytes, getBLEAutoReconnectMinuteDefault(deviceType), deviceType);
        }
    }

    public static int getBLEAutoReconnectMinute(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int minute = getBLEAutoReconnectMinuteDefault(deviceType);
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length > BleAutoReconnectMinuteOffset) {
            // The minute uses the whole byte with no flag bit. Values above 59, including the 0xFF
            // and 0xFE markers, read as the default.
            minute = (bytes[BleAutoReconnectMinuteOffset] & 0xFF);
        } else {
            return minute;
        }

        int validMinuteMin = 0;
        int validMinuteRangeMax = 59;
        if (minute < validMinuteMin || validMinuteRangeMax < minute) {
            minute = getBLEAutoReconnectMinuteDefault(deviceType);
        }

        return minute;
    }

    private static int getBLEAutoReconnectMinuteDefault(CasioLibUtil.DeviceType deviceType) {
        int minute = 30;
        if (null != deviceType && deviceType.isLegacyDefaultAutoReconnectTime()) {
            minute = 0;
        }
        return minute;
    }

    public static byte[] setBLEAutoReconnectMinute(byte[] bytes, int minute, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length > BleAutoReconnectMinuteOffset) {
            int valueMask = 0xFF;
            bytes[BleAutoReconnectMinuteOffset] = (byte)(minute & valueMask);
        }

        return bytes;
    }

    public static void setBLEAutoReconnectValue(byte[] src, byte[] dest, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);

        if (null == src || src.length <= (Math.max(BleAutoReconnectHourOffset, BleAutoReconnectMinuteOffset))) {
            return;
        }

        if (null == dest || dest.length <= (Math.max(BleAutoReconnectHourOffset, BleAutoReconnectMinuteOffset))) {
            return;
        }

        dest[BleAutoReconnectHourOffset] = src[BleAutoReconnectHourOffset];
        dest[BleAutoReconnectMinuteOffset] = src[BleAutoReconnectMinuteOffset];
    }

    public static int getBLEConnectingPeriod(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int index = getBleConnectingPeriodOffset(deviceType);
        if (null == bytes || bytes.length <= index) {
            // -1 means the array is null or too short.
            return -1;
        }

        int value = (bytes[index] & 0xFF);
        // Count-up devices store the period plus one, so a stored 3 reads as 2. The setter adds
        // the one back, and 255 wraps to a stored 0.
        if (null != deviceType && deviceType.isCountUpConnectingPeriodValue()) {
            value--;
        }
        return value;
    }

    public static void setBLEConnectingPeriod(byte[] bytes, CasioLibUtil.DeviceType deviceType, int value) {
        int index = getBleConnectingPeriodOffset(deviceType);
        if (null == bytes || bytes.length <= index) {
            return;
        }

        int valueMask = 0xFF;
        if (null != deviceType && deviceType.isCountUpConnectingPeriodValue()) {
            value++;
        }
        bytes[index] = (byte)(value & valueMask);
    }

    private static int getBleConnectingPeriodOffset(CasioLibUtil.DeviceType deviceType) {
        if (null != deviceType && deviceType.isUseAllFeatures()) {
            return 13;
        }
        return 19;
    }

    /**
     * Layout of this array: bytes 0-2 are the city code, byte 3 is the time zone, and bytes 4
     * onward are the summer-time flags. Arrays shorter than 17 bytes give an empty string.
     */
    public static String getDstFlagCityCode(byte[] bytes) {
        String cityCodeString;
        if (bytes.length >= 17) {
            byte[] cityCode = new byte[3];
            int cityCodeOffset = 0;
            for (int j = 0; j < 3; ++j) {
                int valueIndex = j + cityCodeOffset;
                cityCode[j] = bytes[valueIndex];
            }
            cityCodeString = CasioLibUtil.toString(cityCode);
        } else {
            cityCodeString = new String();
        }
        return cityCodeString;
    }

    public static void setDstFlagCityCode(byte[] bytes, String cityCode) {
        if (bytes.length >= 17) {
            // Only a 3-character code is written. Any other length leaves the array unchanged.
            if (3 != cityCode.length()) {
                return;
            }
            byte[] convertedCityCode = CasioLibUtil.getBytes(cityCode);
            int cityCodeOffset = 0;
            for (int j = 0; j < 3; ++j) {
                int valueIndex = j + cityCodeOffset;
                bytes[valueIndex] = convertedCityCode[j];
            }
        }
    }

    /**
     * The watch index is the CasioLibUtil value divided by 15 with truncation, so 540 gives 36 and
     * 36 maps back to 540.
     */
    public static int getTimeZone(String timeZone) {
        return CasioLibUtil.getTimeZone(timeZone) / 15;
    }

    public static String getTimeZone(int timeZoneIndex) {
        return CasioLibUtil.getTimeZone(timeZoneIndex * 15);
    }

    public static int getDstFlagTimeZone(byte[] bytes) {
        int timeZone = 0;
        int timeZoneOffset = 3;
        if (bytes.length >= 17) {
            timeZone = bytes[timeZoneOffset];
            // The time zone is a signed byte, so 0xF8 reads as -8. 0x80 (-128) is read as 0.
            if (timeZone == (byte) 0x80) {
                timeZone = 0;
            }
        }
        return timeZone;
    }

    public static void setDstFlagTimeZone(byte[] bytes, int timeZone) {
        int timeZoneOffset = 3;
        if (bytes.length >= 17) {
            bytes[timeZoneOffset] = (byte)timeZone;
        }
    }

    public static boolean getDstFlagSummerTime(byte[] bytes, int townIndex) {
        boolean value = false;
        // Flags start after the city code and time zone bytes
        int dstFlagOffsetBase = 4;
        if (bytes.length >= 17) {
            // Town flags are one bit per town from byte 4 upward, so town 10 is bit 2 of byte 5.
            // With a 17-byte array, townIndex must stay below 104 or the index falls outside the
            // array.
            int dstFlagIndex = (townIndex / 8) + dstFlagOffsetBase;
            int dstFlagOffset = townIndex % 8;
            value = (bytes[dstFlagIndex] & (1 << dstFlagOffset)) != 0;
        }
        return value;
    }

    public static void setDstFlagSummerTime(byte[] bytes, int townIndex, boolean isSummerTime) {
        // Flags start after the city code and time zone bytes
        int dstFlagOffsetBase = 4;
        if (bytes.length >= 17) {
            int dstFlagIndex = (townIndex / 8) + dstFlagOffsetBase;
            int dstFlagOffset = townIndex % 8;
            if (isSummerTime) {
                bytes[dstFlagIndex] |= (1 << dstFlagOffset);
            } else {
                bytes[dstFlagIndex] &= ~(1 << dstFlagOffset);
            }
        }
    }

    /**
     * The second city code is little-endian in bytes 7-8, so 34 12 reads as 0x1234. Byte 9 is an
     * unsigned DST offset and byte 10 a signed time zone.
     */
    public static int getBasic2ndCityCode(byte[] bytes) {
        int value = 7;
        return (null != bytes && bytes.length >= 11)
                ? ((bytes[value + 0] & 0xFF) << 0) | ((bytes[value + 1] & 0xFF) << 8) : 0;
    }

    public static void setBasic2ndCityCode(byte[] bytes, int cityCode) {
        int offset = 7;
        if (null != bytes && bytes.length >= 11) {
            bytes[offset + 0] = (byte) ((cityCode >>> 0) & 0xFF);
            bytes[offset + 1] = (byte) ((cityCode >>> 8) & 0xFF);
        }
    }

    public static int getBasic2ndCityDstOffset(byte[] bytes) {
        int value = 9;
        return (null != bytes && bytes.length >= 11)
                ? bytes[value] & 0xFF : 0;
    }

    public static void setBasic2ndCityDstOffset(byte[] bytes, int dstOffset) {
        int offset = 9;
        if (null != bytes && bytes.length >= 11) {
            bytes[offset] = (byte) (dstOffset & 0xFF);
        }
    }

    public static int getBasic2ndCityTimeZone(byte[] bytes) {
        int value = 10;
        // This returns a signed value, so 0xF8 gives -8, unlike the unsigned DST offset.
        return (null != bytes && bytes.length >= 11)
                ? bytes[value] : 0;
    }

    public static void setBasic2ndCityTimeZone(byte[] bytes, int timezone) {
        int offset = 10;
        if (null != bytes && bytes.length >= 11) {
            bytes[offset] = (byte) timezone;
        }
    }

    public static void getAlmToAlarmInfo(byte[] data, AlarmInfo info, int alarmNum) {
        int offset = getSettingForAlmAlarmOffset(alarmNum);
        Offset: {
            int index = 0;
            offset += index;
            byte mask = 0x40;
            // Bit 6 means the alarm is on and bit 5 means one-time. Bit 5 is ignored when bit 6 is
            // clear. Hour and minute are at offset+2 and offset+3.
            if ((data[offset] & mask) == 0x40) {
                mask = 0x20;
                if ((data[offset] & mask) == 0x20) {
                    info.setCondition(AlarmInfo.Condition.ONETIME);
                } else {
                    info.setCondition(AlarmInfo.Condition.DAILY);
                }
            } else {
                info.setCondition(AlarmInfo.Condition.OFF);
            }
            index = 2;
            info.setHour(data[index + offset]);
            index = 3;
            info.setMinute(data[index + offset]);
        }
    }

    public static void setAlmFromAlarmInfo(byte[] data, AlarmInfo info, int alarmNum) {
        int offset = getSettingForAlmAlarmOffset(alarmNum);
        Offset: {
            int index = 0;
            offset += index;
            byte mask = 0x60;
            // Both condition bits are cleared first so that switching from ONETIME to DAILY or OFF
            // does not leave bit 5 set.
            data[offset] &= ~mask;
            switch (info.getCondition()) {
                case OFF:
                    break;
                case DAILY:
                    mask = 0x40;
                    data[offset] |= mask;
                    break;
                case ONETIME:
                    mask = 0x60;
                    data[offset] |= mask;
                    break;
                default:
                    break;
            }
            index = 2;
            data[index + offset] = (byte)info.getHour();
            index = 3;
            data[index + offset] = (byte)info.getMinute();
        }
    }

    /* Watch condition data */

    public static int getWatchConditionBatteryLevel(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 0)) {
            return -1;
        }
        return (bytes[0] & 0xFF);
    }

    public static int getWatchConditionTemperature(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 1)) {
            return -1;
        }
        // Temperature is signed (0xFB is -5). Battery and flash status are unsigned.
        return bytes[1];
    }

    public static int getWatchConditionFlashStatus(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 2)) {
            return -1;
        }
        return (bytes[2] & 0xFF);
    }

    public static boolean isWatchConditionFlashStatusNotErase(byte[] bytes, int flash) {
        if((null == bytes) || (bytes.length <= 2)) {
            return false;
        }

        // This tests bit number flash of byte 2, so flash 3 tests 0x08. A flash of 8 or more
        // always gives false.
        return ((bytes[2] & (byte)(0x01 << flash)) != 0);
    }

    public static boolean isWatchConditionNeedEphemerisData(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 3)) {
            return false;
        }
        // Only exactly 0x01 counts. Other nonzero values return false.
        return (bytes[3] == 0x01);
    }
    /* STW control command data */

    public static int getSTWControlCommand(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 0)) {
            return -1;
        }
        return (bytes[0] & 0xFF);
    }

    /* Sensor item setting value */

    public static void updateSettingForSensorValueForHomeTime(byte[] bytes, boolean isEnable) {
        if ((null == bytes) || (bytes.length < 5)) {
            return;
        }
        if (isEnable) {
            // Enabling home time also clears bit 1 of bytes 0-3. Disabling it clears only bit 0 of
            // byte 4 and leaves bytes 0-3 as they are.
            bytes[0] &= ~(1 << 1);
            bytes[1] &= ~(1 << 1);
            bytes[2] &= ~(1 << 1);
            bytes[3] &= ~(1 << 1);
            bytes[4] |= 1;
        } else {
            bytes[4] &= ~1;
        }
    }

    public static void updateSettingForSensorValueForWorldTime(byte[] bytes, boolean isEnable) {
        if ((null == bytes) || (bytes.length < 5)) {
            return;
        }
        if (isEnable) {
            bytes[4] |= (1 << 1);
        } else {
            bytes[4] &= ~(1 << 1);
        }
    }

    public static void updateSettingForSensorValueForSwapHomeTimeAndWorldTime(byte[] bytes, boolean isEnableSwap) {
        if ((null == bytes) || (bytes.length < 5)) {
            return;
        }
        boolean isEnableHome = ((bytes[4] & 1) != 0);
        boolean isEnableWorld = ((bytes[4] & (1 << 1)) != 0);

        // Both flags are read before either update because each update rewrites byte 4. Example:
        // home on, world off, swap on gives home off and world on. Home is enabled only when world
        // was on and swap is requested.
        updateSettingForSensorValueForHomeTime(bytes, (isEnableWorld && isEnableSwap));
        updateSettingForSensorValueForWorldTime(bytes, isEnableHome);
    }
}
