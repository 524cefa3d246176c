package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    /**
     * success reports whether the convoy data write completed.
     */
    public interface IWriteConvoyDataListener {
        void onWriteConvoyData(boolean success);
    }

    public static byte[] createCorrectSensorValueForAltimeter(byte sensorType, int altitudeValue) {
        byte[] value = new byte[4];
        value[0] = sensorType;
        // Byte 1 is the flag that isCorrectSensorForAltimeter tests at bit 0.
        value[1] = 0x01;
        // The altitude is sent as a 16-bit little-endian value, and 0x7FFF (32767) is the largest
        // one allowed.
        if (altitudeValue > 0x7FFF) {
            altitudeValue = 0x7FFF;
        } else if (altitudeValue < 0xFEEEEEEE) {
            altitudeValue = 0xFEEEEEEE;
        }
        // Only the low 16 bits are sent, low byte first. Example: 1000 (0x03E8) gives
        // value[2]=0xE8 and value[3]=0x03.
        value[2] = (byte) (altitudeValue & 0x000000FF);
        value[3] = (byte) ((altitudeValue >> 8) & 0x000000FF);
        return value;
    }

    public static boolean isCorrectSensorForAltimeter(byte[] value) {
        if((value == null) || (value.length < 2)) {
            return false;
        }

        // Only bit 0 of byte 1 counts, so other bits in that byte are ignored.
        return (value[1] & 0x01) != 0;
    }

    /**
     * Missing data is reported as 0x01, the failure result.
     */
    public static byte getCorrectSensorResult(byte[] value) {
        if((value == null) || (value.length < 1)) {
            return (byte)0x01; // result of failure
        }

        // correct sensor result
        return value[0];
    }

    /**
     * Null or empty data gives 0.
     */
    public static byte getMissionLogCommandId(byte[] value) {
        return (value != null) && (value.length >= 1) ? value[0] : 0;
    }

    /**
     * Byte 0 holds the command id. Bytes 1 to 6 are BCD year (offset from 2000), month, day, hour,
     * minute and second. The result is null when fewer than 7 bytes arrive or a field is out of
     * range. Day is only checked against 1 to 31, not against the month's length.
     */
    public static Calendar getMissionLogEndDateAndTime(byte[] value) {
        if ((value == null) || (value.length < 7)) {
            return null;
        }

        int year = BleUtil.toIntFromBCD(value[1]) + 2000;
        int month = BleUtil.toIntFromBCD(value[2]);
        int day = BleUtil.toIntFromBCD(value[3]);
        int hour = BleUtil.toIntFromBCD(value[4]);
        int minute = BleUtil.toIntFromBCD(value[5]);
        int second = BleUtil.toIntFromBCD(value[6]);

        if (!((1 <= month) && (month <= 12) && (1 <= day) && (day <= 31)
                && (0 <= hour) && (hour <= 23) && (0 <= minute) && (minute <= 59)
                && (0 <= second) && (second <= 59))) {
            return null;
        }

        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        // set(year, month, ...) leaves milliseconds untouched, so clearing the time first makes
        // the result whole seconds.
        calendar.setTimeInMillis(0);
        // Calendar months are zero-based, so BCD month 1 becomes 0.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    /**
     * Only 0x02, 0x05 and 0x0A pass. Anything else falls back to 0x02.
     */
    static private int checkBLEAlarmValue(int value) {
        switch (value) {
            case 0x02:
            case 0x05:
            case 0x0A:
                break;
            default:
                value = 0x02;
                break;
        }
        return value;
    }

    /**
     * Only 0x00 to 0x03 pass. Anything else falls back to 0x00.
     */
    static private int checkBLEAlertValue(int value) {
        switch (value) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
                break;
            default:
                value = 0x00;
                break;
        }
        return value;
    }

    /**
     * Only 0x00 to 0x02 pass. Anything else falls back to 0x00.
     */
    static private int checkBLEVibrationValue(int value) {
        switch (value) {
            case 0x00:
            case 0x01:
            case 0x02:
                break;
            default:
                value = 0x00;
                break;
        }
        return value;
    }

    // Clamps the value to 1..5 and maps it to a step of 4
    static private int getSettingForAlmAlarmOffset(int value) {
        if (value < 1) {
            value = 1;
        } else if (value > 5) {
            value = 5;
        }
        // Example: 1 gives 0, 3 gives 8 and 5 gives 16. Input is clamped first, so 0 gives 0 and 9
        // gives 16.
        return (value - 1) * 4;
    }

    private boolean isUseDataRequestSPFormatForGpsLog(byte dataKind) {
        // Data kinds 14, 15 and 16, both ends included.
        return (14 <= dataKind) && (dataKind <= 16);
    }

    /**
     * Byte 0 is the command. Bytes 1 and 2 are the address, little endian. Byte 3 is the length,
     * and any payload follows from byte 4.
     */
    static class ConvoyRamData {
        static final int COMMAND_OFFSET = 0x00;
        static final byte COMMAND_WRITE = 0x00;
        static final byte COMMAND_RAMDATA_NOTIFICATION = 0x01;
        static final byte COMMAND_RAMVER_NOTIFICATION = 0x02;

        private byte[] mData;

        public ConvoyRamData(byte[] data) {
            this(data, true);
        }

        /**
         * Factories pass isCopy false because they own the array they just built. The public
         * constructor copies, so later changes to the caller's array do not reach this object.
         * getData returns the held array itself, not a copy.
         */
        private ConvoyRamData(byte[] data, boolean isCopy) {
            if (data == null) {
                mData = null;
            } else {
                if (isCopy) {
                    mData = Arrays.copyOf(data, data.length);
                } else {
                    mData = data;
                }
            }
        }

        /**
         * The header is always 4 bytes: command, address low byte, address high byte, then length.
         * Length only sizes the zero-filled payload. writeData is then stored low byte first until
         * the remaining value is zero. Example: address 0x1234, length 2, writeData 0x0102 gives
         * {00,34,12,02,02,01}. A writeData of 0 leaves the payload all zero.
         */
        public static ConvoyRamData createFromWrite(int address, int length, long writeData) {
            int index = 0;
            byte[] data = new byte[4 + length];
            data[index++] = ConvoyRamData.COMMAND_WRITE;
            data[index++] = (byte) (address & 0x000000FF);
            data[index++] = (byte) ((address >>> 8) & 0x000000FF);
            data[index++] = (byte) (length & 0x000000FF);
            // The unsigned shift ends the loop after at most 8 bytes, even for a negative
            // writeData. If writeData needs more bytes than length allows, the array grows one
            // byte at a time, but the length byte stays as given.
            for (long writeDataTemp = writeData; 0 != writeDataTemp;) {
                if (data.length < index + 1) {
                    data = Arrays.copyOf(data, index + 1);
                }
                data[index++] = (byte) (writeDataTemp & 0xFF);
                writeDataTemp >>>= 8;
            }
            return new ConvoyRamData(data, false);
        }

        public static ConvoyRamData createFromRamDataNotification(int address,int length) {
            byte[] data = new byte[]{
                    ConvoyRamData.COMMAND_RAMDATA_NOTIFICATION,
                    (byte) ((address) & 0xFF),
                    (byte) ((address >>> 8) & 0xFF),
                    (byte) ((length) & 0xFF)
            };
            return new ConvoyRamData(data, false);
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * 0xFF marks missing data, since no command constant uses it.
         */
        public byte getCommand() {
            if ((mData != null) && (mData.length > 0)) {
                return mData[0];
            }
            return (byte) 0xFF;
        }

        public int getWriteAddress() {
            if ((mData != null) && (mData.length > 2)) {
                // The address is 16-bit little endian, and each byte is masked so a byte of 0x80
                // or more is not sign-extended. Example: {..,34,12} gives 0x1234. The result is -1
                // when fewer than 3 bytes are held.
                return (mData[1] & 0xFF) | ((mData[2] << 8) & 0xFF00);
            }
            return -1;
        }

        public int getWriteLength() {
            if ((mData != null) && (mData.length > 3)) {
                return (mData[3] & 0xFF);
            }
            return -1;
        }

        /**
         * Unlike the other getters, this one does no null check, so the data must be non-null.
         */
        public long getWriteData() {
            long writeData = 0;

            for(int dataIndex = 0;;++dataIndex) {
                int index = 4 + dataIndex;
                if (!(index < mData.length)) {
                    break;
                }

                // The payload is read from index 4 onward, low byte first. Example: payload bytes
                // {02,01} give 0x0102.
                writeData |= (long) ((mData[index] & 0xFF) << (8 * dataIndex));
            }

            return writeData;
        }

        /**
         * A RAM data notification shares the write header layout, so address and length are read
         * from the same bytes.
         */
        public int getRamDataAddress() {
            return getWriteAddress();
        }

        public int getRamDataLength() {
            return getWriteLength();
        }

        /**
         * The RAM version uses the same bytes 1 and 2, little endian. The result is -1 when they
         * are absent.
         */
        public int getRamVer() {
            if ((mData != null) && (mData.length > 2)) {
                return (mData[1] & 0xFF) | ((mData[2] << 8) & 0xFF00);
            }
            return -1;
        }
    }

    /**
     * Byte 0 gives the kind of data, which decides how the following bytes are read.
     */
    static class ConvoyData {
        static final int KIND_OF_DATA_OFFSET = 0x00;
        static final byte KIND_OF_DATA_START_STATE = 0x00;
        static final byte KIND_OF_DATA_AIR_DATA_INFORMATION = 0x01;
        static final byte KIND_OF_DATA_CURRENT_PARAMETER = 0x02;
        static final byte KIND_OF_DATA_FAIL_REASON = 0x03;
        static final byte KIND_OF_DATA_CONNECTION_PARAMETER = 0x04;
        static final byte KIND_OF_DATA_AIR_DATA = 0x05;

        private byte[] mData;

        public ConvoyData(byte[] data) {
            this(data, true);
        }

        /**
         * isCopy has the same meaning as in ConvoyRamData.
         */
        public ConvoyData(byte[] data, boolean isCopy) {
            if (data == null) {
                mData = null;
            } else {
                if (isCopy) {
                    mData = Arrays.copyOf(data, data.length);
                } else {
                    mData = data;
                }
            }
        }

        public static ConvoyData createFromStartState() {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_START_STATE,
                    (byte) 0x00,
                    (byte) 0x00
            };
            return new ConvoyData(data, false);
        }

        /**
         * Sector size and offset are sent as 32-bit little-endian values, and bits above 32 of
         * each long are dropped. Example: offsetSector 0x100000001 gives bytes 01 00 00 00. MTU,
         * area number and access level keep only their low byte.
         */
        public static ConvoyData createFromAirDataInformation(long dataSize1Sector, long offsetSector, int mtuSize, int areaNumber, int areaAccessLevel) {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_AIR_DATA_INFORMATION,
                    (byte) (dataSize1Sector & 0x000000FF),
                    (byte) ((dataSize1Sector >>> 8) & 0x000000FF),
                    (byte) ((dataSize1Sector >>> 16) & 0x000000FF),
                    (byte) ((dataSize1Sector >>> 24) & 0x000000FF),
                    (byte) (offsetSector & 0x000000FF),
                    (byte) ((offsetSector >>> 8) & 0x000000FF),
                    (byte) ((offsetSector >>> 16) & 0x000000FF),
                    (byte) ((offsetSector >>> 24) & 0x000000FF),
                    (byte) ((mtuSize) & 0xFF),
                    (byte) ((areaNumber) & 0xFF),
                    (byte) ((areaAccessLevel) & 0xFF)
            };
            return new ConvoyData(data, false);
        }

        /**
         * airData must be non-null. Its bytes follow the kind byte unchanged.
         */
        public static ConvoyData createFromAirData(byte[] airData) {
            byte[] data = new byte[1 + airData.length];
            data[0] = ConvoyData.KIND_OF_DATA_AIR_DATA;
            System.arraycopy(airData, 0, data, 1, airData.length);
            return new ConvoyData(data, false);
        }

        /**
         * 11 bytes, so every current-parameter getter, up to the area number at byte 10, finds a
         * byte.
         */
        public static ConvoyData createFromCurrentParameter() {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CURRENT_PARAMETER,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00
            };
            return new ConvoyData(data, false);
        }

        public static ConvoyData createFromFailReason(boolean isNoIssue) {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_FAIL_REASON,
                    isNoIssue ? (byte)0x00 : (byte)0x01
            };
            return new ConvoyData(data, false);
        }

        /**
         * A flag byte of 0x00 asks for no change. The following 16-bit fields are left zero.
         */
        public static ConvoyData createFromConnectionParameterForNotChange() {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CONNECTION_PARAMETER,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00
            };
            return new ConvoyData(data, false);
        }

        /**
         * The flag byte 0x01 applies the values that follow: 24, 24, 0 and 600. Example: 600
         * (0x0258) is sent as 0x58, 0x02.
         */
        public static ConvoyData createFromConnectionParameterForAndroid() {
            // 16-bit parameters, little endian
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CONNECTION_PARAMETER,
                    (byte) 0x01,
                    (byte) ((24) & 0x00FF),
                    (byte) (((24) & 0xFF00) >>> 8),
                    (byte) ((24) & 0x00FF),
                    (byte) (((24) & 0xFF00) >>> 8),
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) ((600) & 0x00FF),
                    (byte) (((600) & 0xFF00) >>> 8)
            };
            return new ConvoyData(data, false);
        }

        /**
         * The same layout as the Android parameters, with values 72, 80, 4 and 600.
         */
        public static ConvoyData createFromConnectionParameterForFinishTransData() {
            // 16-bit parameters, little endian
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CONNECTION_PARAMETER,
                    (byte) 0x01,
                    (byte) ((72) & 0x00FF),
                    (byte) (((72) & 0xFF00) >>> 8),
                    (byte) ((80) & 0x00FF),
                    (byte) (((80) & 0xFF00) >>> 8),
                    (byte) 0x04,
                    (byte) 0x00,
                    (byte) ((600) & 0x00FF),
                    (byte) (((600) & 0xFF00) >>> 8)
            };
            return new ConvoyData(data, false);
        }

        public byte[] getData() {
            return mData;
        }

        public byte getKindOfData() {
            if ((mData != null) && (mData.length > 0)) {
                return mData[0];
            }
            return (byte) 0xFF;
        }

        public byte getStartState() {
            if ((mData != null) && (mData.length > 1)) {
                return mData[1];
            }
            return (byte) 0xFF;
        }

        public byte getStartReason() {
            if ((mData != null) && (mData.length > 2)) {
                return mData[2];
            }
            return (byte) 0xFF;
        }

        /**
         * Current-parameter data is laid out differently from air-data information. Here MTU is
         * byte 1, sector size bytes 2 to 5, offset bytes 6 to 9 and area number byte 10. The
         * getters below therefore do not fit data built by createFromAirDataInformation.
         */
        public int getCurrentParameterMtuSize() {
            if ((mData != null) && (mData.length > 1)) {
                return (mData[1] & 0xFF);
            }
            return -1;
        }

        public long getCurrentParameterDataSizeOf1Sector() {
            if ((mData != null) && (mData.length > 5)) {
                return ((mData[2] & 0xFF) | ((mData[3] << 8) & 0xFF00) | ((mData[4] << 16) & 0xFF0000) |
                        ((mData[5] << 24) & 0xFF000000));
            }
            return -1;
        }

        public long getCurrentParameterOffsetSector() {
            if ((mData != null) && (mData.length > 9)) {
                return ((mData[6] & 0xFF) | ((mData[7] << 8) & 0xFF00) | ((mData[8] << 16) & 0xFF0000) |
                        ((mData[9] << 24) & 0xFF000000));
            }
            return -1;
        }

        public byte getCurrentParameterAreaNumber() {
            byte value = (byte) 0xFF;
            if ((mData != null) && (mData.length > 10)) {
                value = mData[10];
            }
            return value;
        }

        /**
         * The result is false when byte 1 is missing, so a short packet never reads as no issue.
         */
        public boolean isFailReasonNoIssue() {
            boolean value = (mData != null) && (mData.length > 1);
            if (value) {
                value = (mData[1] == (byte)0x00);
            }
            return value;
        }

        /**
         * The leading kind byte is dropped. With only the kind byte present the result is empty.
         * An empty array makes copyOfRange throw, and null data throws as well.
         */
        public byte[] getAirData() {
            return Arrays.copyOfRange(mData, 1, mData.length);
        }
    }

    // ************
    // Alarm class
    // ************
    public static final class AlarmInfo {

        private static final String TIME_FORMAT = "%d:%02d";

        private int mHour = 0;
        private int mMinute = 0;
        /**
         * A new alarm starts at 0:00 and OFF. Only the snooze flag is fixed at construction.
         */
        private Condition mCondition = Condition.OFF;

        private final boolean mSnooze;

        public AlarmInfo(boolean isSnooze) {
            mSnooze = isSnooze;
        }

        public int getHour() {
            return mHour;
        }

        public void setHour(int hour) {
            mHour = hour;
        }

        public int getMinute() {
            return mMinute;
        }

        public void setMinute(int minute) {
            mMinute = minute;
        }

        public Condition getCondition() {
            return mCondition;
        }

        public void setCondition(Condition condition) {
            mCondition = condition;
        }

        public boolean isSnooze() {
            return mSnooze;
        }

        /**
         * Example: 7 and 5 give "7:05". The hour is not padded, and the default locale decides the
         * digits.
         */
        public String getTimeString() {
            return String.format(Locale.getDefault(), TIME_FORMAT, getHour(), getMinute());
        }

        public enum Condition {
            OFF,
            ONETIME,
            DAILY
        }

    }

    /**
     * Each constant names byte offsets into the version data. A single offset is one byte.
     * SONY_FIRM is 16-bit, with its low byte at 7 and its high byte at 8.
     */
    public enum VersionInformation {
        DST_VERSION(0),
        DST_ID(1),
        PROTECT_WATCH_SOFT(2),
        REWRITABLE_WATCH_SOFT(3),
        MAP(4),
        TZ_DST_TBL(5),
        SONY_FIRM(7,8),
        CASIO_FIRM(9),
        BLE_FIRM_VER(12),
        ;

        private final int mOffset1;
        private final int mOffset2;

        VersionInformation(int offset) {
            this(offset, -1);
        }

        VersionInformation(int offset1, int offset2) {
            mOffset1 = offset1;
            mOffset2 = offset2;
        }

        /**
         * The result is -1 when the array is null or too short for the offsets.
         */
        public int getVersion(byte[] value) {
            if (mOffset2 == -1) {
                return getVersion(value, mOffset1);
            } else {
                return getVersion(value, mOffset1, mOffset2);
            }
        }

        public void setVersion(byte[] value, int version) {
            if (mOffset2 == -1) {
                setVersion(value, version, mOffset1);
            } else {
                setVersion(value, version, mOffset1, mOffset2);
            }
        }

        private static int getVersion(byte[] value, int offset1) {
            int version = -1;
            if ((value != null) && (value.length > offset1)) {
                version = (value[offset1] & 0xFF);
            }
            return version;
        }

        /**
         * Only offset2 is bounds-checked, so offset2 must be greater than offset1.
         */
        private static int getVersion(byte[] value, int offset1, int offset2) {
            int version = -1;
            if ((value != null) && (value.length > offset2)) {
                version = (value[offset1]) & 0x00FF;
                version |= ((value[offset2] << 8) & 0xFF00);
            }
            return version;
        }

        private static void setVersion(byte[] value, int version, int offset1) {
            if ((value != null) && (value.length > offset1)) {
                value[offset1] = (byte) (version & 0x00FF);
            }
        }

        /**
         * An array that is too short is left unchanged, with no error.
         */
        private static void setVersion(byte[] value, int version, int offset1, int offset2) {
            if ((value != null) && (value.length > offset2)) {
                value[offset1] = (byte) (version & 0x00FF);
                value[offset2] = (byte) ((version & 0xFF00) >>> 8);
            }
        }

    }

    public static class HandSetCommand {
        public static final int COMMAND_ID_SET_POSITION = 0x02;
        public static final int COMMAND_ID_ADD_STEP = 0x03;
        public static final int COMMAND_ID_NORMAL_POSITION = 0x04;
        public static final int COMMAND_ID_HAND_SET_IN = 0x06;
        public static final int COMMAND_ID_HAND_SET_OUT = 0x07;
        public static final int COMMAND_ID_SEND_SET_POSITION = 0x08;
        public static final int COMMAND_ID_SEND_NORMAL_POSITION = 0x09;

        private final int mCommandId;
        private int mMotor = 0;
        private int mCounter = 0;

        public HandSetCommand(int commandId) {
            mCommandId = commandId;
        }

        public int getCommandId() {
            return mCommandId;
        }

        public void setMotor(int motor) {
            mMotor = motor;
        }

        public int getMotor() {
            return mMotor;
        }

        public void setCounter(int counter) {
            mCounter = counter;
        }

        public int getCounter() {
            return mCounter;
        }

        @Override
        public String toString() {
            return "HandSetCommand id=" + mCommandId + ", motor=" + mMotor + ", counter=" + mCounter;
        }

    }

    // ********************************
// features listener
// ********************************
    public static abstract class RemoteWatchFeatureServiceListenerBase {

        public void onReadModuleId(int watchFuture, byte[] result) {
        }

        public void onReadWatchName(int watchFuture, String result) {
        }

        public void onReadLocationAndRadioInformation(int watchFuture, byte[] result) {
        }

        public void onReadDstSetting(int watchFuture, byte[] result) {
        }

        public void onReadDstFlag(int watchFuture, byte[] result) {
        }

        public void onReadDstWatchState(int watchFuture, byte[] result) {
        }

        public void onReadCityName(int watchFuture, byte[] result) {
        }

        public void onReadReminderName(int watchFuture, byte[] result) {
        }

        public void onReadCountDownAlarmName(int watchFuture, byte[] result) {
        }

        public void onReadWatchCondition(int watchFuture, byte[] result) {
        }

        public void onReadSettingForBasic(int watchFuture, byte[] result) {
        }

        public void onReadSettingForSensor(int watchFuture, byte[] result) {
        }

        public void onReadSettingForReminder(int watchFuture, byte[] result) {
        }

        public void onReadSettingForCountDownAlarm(int watchFuture, byte[] result) {
        }

        public void onReadSettingForTMR(int watchFuture, byte[] result) {
        }

        public void onReadSettingForSTW(int watchFuture, int result) {
        }

        public void onReadSettingForSTWConnectionParameter(int watchFuture, byte[] result) {
        }

        public void onReadSettingForSTWTargetTime(int watchFuture, byte[] result) {
        }

        public void onReadSettingForSTWTargetLastTime(int watchFuture, byte[] result) {
        }

        public void onReadSettingForProgramTMR(int watchFuture, byte[] result) {
        }

        public void onReadSettingForModeCustomize(int watchFuture, byte[] result) {
        }

        public void onReadMissionLog(int watchFuture, byte[] result) {
        }

        public void onReadSettingForBLE(int watchFuture, byte[] result, boolean isVersion1) {
        }

        public void onReadSettingForExercise(int watchFuture, byte[] result) {
        }

        public void onReadCorrectSensor(int watchFuture, byte[] result) {
        }

        public void onReadAppInformation(int watchFuture, boolean isCorrect) {
        }

        public void onReadVersionInformation(int watchFuture, byte[] result) {
        }

        public void onReadKisyuDataInformation(int watchFuture, byte[] result) {
        }

        public void onReadTideData(int watchFuture, byte[] result) {
        }

        public void onReadLocationIndicator(int watchFuture, int result) {
        }

        public void onReadSettingForALM(int watchFuture, byte[] result) {
        }

        public void onReadBLEFeatures(int watchFuture, byte[] result) {
        }

        public void onReadDestinationOfKeyCommander(int watchFuture, String result, boolean versionInfo) {
        }

        public void onReadSTWControl(int watchFeature, byte[] result) {
        }

        public void onWriteAllFeatures(int watchFuture, byte[] writeFeatures) {
        }

        public void onWriteAllFeaturesCcc(int watchFuture) {
        }

        public void onWriteConvoy(int watchFuture) {
        }

        public void onWriteConvoyCcc(int watchFuture) {
        }

        public void onWriteWatchName(int watchFuture) {
        }

        public void onWriteAppInformation(int watchFuture) {
        }

        public void onWriteLeapSecondInformation(int watchFuture) {
        }

        public void onWriteVersionInformation(int watchFuture) {
        }

        public void onWriteTideData(int watchFuture) {
        }

        public void onWriteLocationAndRadioInformation(int watchFuture) {
        }

        public void onWriteDstSetting(int watchFuture) {
        }

        public void onWriteDstFlag(int watchFuture) {
        }

        public void onWriteDstWatchState(int watchFuture) {
        }

        public void onWriteDstTransaction(int watchFuture) {
        }

        public void onWriteCityName(int watchFuture, byte ciytCount) {
        }

        public void onWriteReminderName(int watchFuture) {
        }

        public void onWriteCountDownAlarmName(int watchFuture) {
        }

        public void onWriteSettingForBasic(int watchFuture) {
        }

        public void onWriteSettingForSensor(int watchFuture) {
        }

        public void onWriteSettingForReminder(int watchFuture) {
        }

        public void onWriteSettingForCountDownAlarm(int watchFuture) {
        }

        public void onWriteSettingForTMR(int watchFuture) {
        }

        public void onWriteSettingForSTW(int watchFuture) {
        }

        public void onWriteSettingForSTWConnectionParameter(int watchFuture) {
        }

        public void onWriteSettingForSTWTargetTime(int watchFuture) {
        }

        public void onWriteSettingForSTWTargetLastTime(int watchFuture) {
        }

        public void onWriteSettingForProgramTMR(int watchFuture) {
        }

        public void onWriteSettingForModeCustomize(int watchFuture) {
        }

        public void onWriteMissionLog(int watchFuture) {
        }

        public void onWriteSettingForBLE(int watchFuture, boolean isVersion1) {
        }

        public void onWriteSettingForExercise(int watchFuture) {
        }

        public void onWriteCorrectSensor(int watchFuture, byte[] result) {
        }

        public void onWriteDataRequestSP(int watchFuture) {
        }

        public void onWriteDataRequestSPCcc(int watchFuture) {
        }

        public void onWriteLocationIndicator(int watchFuture) {
        }

        public void onWriteWfsSettingForBLECcc(int watchFuture, boolean isVersion1) {
        }

        public void onWriteWfsSettingForHandSetCcc(int watchFuture, boolean isVersion1) {
        }

        public void onWriteDestinationOfKeyCommander(int watchFuture, boolean versionInfo) {
        }

        public void onWriteDestinationOfKeyCommanderCcc(int watchFuture, boolean versionInfo) {
        }

        public void onWriteSettingForALM(int watchFuture) {
        }

        public void onWriteSettingForHandSet(int watchFuture) {
        }

        public void onWriteReadRequestForAllFeatures(int watchFuture) {
        }

        public void onChangedAllFeatures(byte featureCode, byte[] result) {
        }

        public void onChangedDataRequestSP(byte queueId, byte nodeId, int last, int remaining) {
        }

        public void onChangedCorrectSensor(byte[] result) {
        }

        public void onChangedConvoy(byte[] result) {
        }

        public void onChangedSettingForBLE(byte[] result) {
        }

        public void onChangedWfsSettingForHandSet(byte[] result) {
        }

        /**
         * This overload receives hand-set data already split into commands. The byte[] overload
         * above receives the raw value.
         */
        public void onChangedWfsSettingForHandSet(List<HandSetCommand> commands) {
        }

        public void onChangedDestinationOfKeyCommander(String result) {
        }

        public void onChangedLocationIndicator(int result) {
        }

        public void onChangedSTWControl(byte[] result) {
        }
    }
}
