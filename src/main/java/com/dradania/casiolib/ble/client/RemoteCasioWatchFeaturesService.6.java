package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Read and write operations for the watch feature characteristics. Each operation logs
 * its result and reports a failure through the matching notification callback.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    /**
     * Prefixes the payload with requestType. A null or empty value sends the single type byte. A
     * 3-byte value becomes a 4-byte write: type, v0, v1, v2.
     */
    public void writeReadRequestForAllFeatures(byte requestType, byte[] value) {
        int writeSize = value == null ? 0 : value.length;
        byte[] data = new byte[writeSize + 1];
        data[0] = requestType;
        if (writeSize > 0) {
            System.arraycopy(value, 0, data, 1, writeSize);
        }
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, data, 1);
        Log.d(Log.Tag.BLUETOOTH, "writeReadRequestForAllFeatures() success=" + success);

        if (!success) {
            notifyOnWriteWfsReadRequestForAllFeatures(6);
        }
    }

    /**
     * Turns notifications on the all-features characteristic on or off by writing its CCC
     * descriptor. A rejected descriptor write is reported with code 6.
     */
    public void writeEnabledAllFeaturesNotification(boolean isEnable) {
        byte[] value = isEnable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_ALL_FEATURES, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAllFeaturesNotification() success=" + success);

        if (!success) {
            notifyOnWriteWfsAllFeaturesCcc(6);
        }
    }

    /**
     * The value must not be null, because its length is taken directly. An empty value sends only
     * the type byte. A 25-byte value sends the type plus value[0..18], and the last 6 bytes are
     * dropped without any warning.
     */
    public void writeAllFeatures(byte requestType, byte[] value) {
        // The request type byte plus the value, capped at 20 bytes
        byte[] writeData = new byte[Math.min(value.length + 1, 20)];
        writeData[0] = requestType;
        System.arraycopy(value, 0, writeData, 1, writeData.length-1);

        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_ALL_FEATURES, writeData, 2);
        Log.d(Log.Tag.BLUETOOTH, "writeAllFeatures() success=" + success);

        if (!success) {
            notifyOnWriteWfsAllFeatures(6, null);
        }
    }

    /**
     * Passes the value through unchanged, with no length check. This differs from the two-unit
     * writes, which validate and split their input.
     */
    public void writeLocationAndRadioInformation(byte[] value) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, value,
                2,
                (byte) 36);
        Log.d(Log.Tag.BLUETOOTH, "writeLocationAndRadioInformation() success=" + success);

        if (!success) {
            notifyOnWriteWfsLocationAndRadioInformation(6);
        }
    }

    /**
     * Sends the unit byte as the read parameter. On failure the same unit is handed back in the
     * callback, so the listener can tell which unit could not be requested.
     */
    public void readLocationAndRadioInformation(byte unit) {
        boolean success = readCharacteristic(
                (byte) 36, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readLocationAndRadioInformation() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsLocationAndRadioInformation(6, new byte[]{unit});
        }
    }

    /**
     * Packs a fixed 6-byte payload. length, mode, type and value are each cut to their low byte.
     * supportedMonthFlag keeps only its low 16 bits and goes low byte first, so 0x0C01 is sent as
     * 0x01, 0x0C.
     */
    public void writeLeapSecondInformation(int length, int mode, int supportedMonthFlag, int type, int value) {
        byte[] data = new byte[]{(byte) length, (byte) mode,
                (byte)(supportedMonthFlag & 0xFF), (byte)(supportedMonthFlag >>> 8 & 0xFF),
                (byte) type, (byte) value};

        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_LEAP_SECOND_INFORMATION, data,
                2,
                (byte) 37);
        Log.d(Log.Tag.BLUETOOTH, "writeLeapSecondInformation() success=" + success);

        if (!success) {
            notifyOnWriteWfsLeapSecondInformation(6);
        }
    }

    /**
     * A failed read request is reported with null data, since nothing was received.
     */
    public void readCasioModuleId() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_MODULE_ID,
                (byte) 38);
        Log.d(Log.Tag.BLUETOOTH, "readCasioModuleId() success=" + success);

        if (!success) {
            notifyOnReadWfsModuleId(6, null);
        }
    }

    public void readCasioKisyuDataInformation() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION,
                (byte) 39);
        Log.d(Log.Tag.BLUETOOTH, "readCasioKisyuDataInformation() success=" + success);

        if (!success) {
            notifyOnReadWfsKisyuDataInformation(6, null);
        }
    }

    public void readCasioWatchCondition() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_CONDITION,
                (byte) 40);
        Log.d(Log.Tag.BLUETOOTH, "readCasioWatchCondition() success=" + success);

        if (!success) {
            notifyOnReadWfsWatchCondition(6, null);
        }
    }

    /**
     * Writes the STW target time as two units on the same characteristic. The value must be longer
     * than 16 bytes. A null value, or one of 16 bytes or fewer, is reported with failure code 6
     * and nothing is written.
     */
    public void writeCasioSettingForSTWTargetTime(byte[] value) {
        if (value == null || value.length <= 16) {
            Log.w(Log.Tag.BLUETOOTH,
                    "writeCasioSettingForSTWTargetTime() invalid value="
                            + CasioLibUtil.toHaxString(value));
            notifyOnWriteWfsSettingForSTWTargetTime(6);
            return;
        }

        // Sent in two units: the first 16 bytes, then the rest
        byte[] value1 = new byte[17];
        // Byte 0 of each unit carries its unit number, so unit 0 is always 17 bytes: marker 0
        // followed by value[0..15]. For example, a 20-byte value sends 17 bytes as unit 0, then 5
        // bytes as unit 1 (marker 1 followed by value[16..19]).
        value1[0] = 0;
        System.arraycopy(value, 0, value1, 1, 16);
        boolean success1 = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, value1,
                2,
                (byte) 41);
        Log.d(Log.Tag.BLUETOOTH,
                "writeCasioSettingForSTWTargetTime() unit=0 success=" + success1);

        if (!success1) {
            notifyOnWriteWfsSettingForSTWTargetTime(6);
        }

        // Unit 1 is written only when the unit 0 write returned true. A call therefore produces at
        // most one failure notification and never sends unit 1 on its own.
        if (success1) {
            int remainCount = value.length - 16;
            byte[] value2 = new byte[remainCount + 1];
            value2[0] = 1;
            System.arraycopy(value, 16, value2, 1, remainCount);
            boolean success2 = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, value2,
                    2,
                    (byte) 41);
            Log.d(Log.Tag.BLUETOOTH,
                    "writeCasioSettingForSTWTargetTime() unit=1 success=" + success2);

            if (!success2) {
                notifyOnWriteWfsSettingForSTWTargetTime(6);
            }
        }
    }

    /**
     * Requests unit 0 and then unit 1, passing the unit number as the read parameter. Unit 1 is
     * requested only if the unit 0 request returned true, so at most one failure is notified.
     */
    public void readCasioSettingForSTWTargetTime() {
        boolean success1 = readCharacteristic(
                (byte) 41,
                new byte[]{0x00});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForSTWTargetTime() unit=0 success=" + success1);

        if (!success1) {
            notifyOnReadWfsSettingForSTWTargetTime(6, null);
        }

        if (success1) {
            boolean success2 = readCharacteristic(
                    (byte) 41,
                    new byte[]{0x01});
            Log.d(Log.Tag.BLUETOOTH,
                    "readCasioSettingForSTWTargetTime() unit=1 success=" + success2);

            if (!success2) {
                notifyOnReadWfsSettingForSTWTargetTime(6, null);
            }
        }
    }

    public void writeCasioSettingForProgramTMR(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR, value,
                2,
                (byte) 42);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForProgramTMR() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForProgramTMR(6);
        }
    }

    public void readCasioSettingForProgramTMR() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR,
                (byte) 42);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForProgramTMR() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForProgramTMR(6, null);
        }
    }

    public void writeCasioSettingForSTWConnectionParameter(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER, value,
                2,
                (byte) 43);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSTWConnectionParameter() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForSTWConnectionParameter(6);
        }
    }

    public void readCasioSettingForSTWConnectionParameter() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER,
                (byte) 43);
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForSTWConnectionParameter() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForSTWConnectionParameter(6, null);
        }
    }

    public void readCasioSTWControl() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_STW_CONTROL,
                (byte) 44);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSTWControl() success=" + success);

        if (!success) {
            notifyOnReadWfsSTWControl(6, null);
        }
    }

    public void writeCasioSettingForExercise(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE, value,
                2,
                (byte) 45);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForExercise() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForExercise(6);
        }
    }

    public void readCasioSettingForExercise() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE,
                (byte) 45);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForExercise() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForExercise(6, null);
        }
    }

    /**
     * Uses the same two-unit layout and length rule as the STW target time write. The value must
     * be longer than 16 bytes; unit 0 carries the first 16 bytes and unit 1 the rest, each behind
     * its unit number.
     */
    public void writeCasioTideData(byte[] value) {
        if (value == null || value.length <= 16) {
            Log.w(Log.Tag.BLUETOOTH,
                    "writeCasioTideData() invalid value=" + CasioLibUtil.toHaxString(value));
            notifyOnWriteWfsTideData(6);
            return;
        }

        // Sent in two units: the first 16 bytes, then the rest
        byte[] value1 = new byte[17];
        value1[0] = 0;
        System.arraycopy(value, 0, value1, 1, 16);
        boolean success1 = writeCharacteristic(
                BleConstants.GattUuid.CASIO_TIDE_DATA, value1, 2,
                (byte) 46);
        Log.d(Log.Tag.BLUETOOTH,
                "writeCasioTideData() unit=0 success=" + success1);

        if (!success1) {
            notifyOnWriteWfsTideData(6);
        }

        // As in the STW target time write, unit 1 follows only a successful unit 0. A partial
        // upload cannot start with the second unit.
        if (success1) {
            int remainCount = value.length - 16;
            byte[] value2 = new byte[remainCount + 1];
            value2[0] = 1;
            System.arraycopy(value, 16, value2, 1, remainCount);
            boolean success2 = writeCharacteristic(
                    BleConstants.GattUuid.CASIO_TIDE_DATA, value2, 2,
                    (byte) 46);
            Log.d(Log.Tag.BLUETOOTH,
                    "writeCasioTideData() unit=1 success=" + success2);

            if (!success2) {
                notifyOnWriteWfsTideData(6);
            }
        }
    }

    /**
     * Follows the same two-step order as the STW target time read: unit 1 is requested only after
     * the unit 0 request returns true.
     */
    public void readCasioTideData() {
        boolean success1 = readCharacteristic(
                (byte) 46, new byte[]{0x00});
        Log.d(Log.Tag.BLUETOOTH, "readCasioTideData() unit=0 success=" + success1);

        if (!success1) {
            notifyOnReadWfsTideData(6, null);
        }

        if (success1) {
            boolean success2 = readCharacteristic(
                    (byte) 46, new byte[]{0x01});
            Log.d(Log.Tag.BLUETOOTH, "readCasioTideData() unit=1 success=" + success2);

            if (!success2) {
                notifyOnReadWfsTideData(6, null);
            }
        }
    }

    public void writeCasioSettingForSensor(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR, value,
                2,
                (byte) 47);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSensor() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForSensor(6);
        }
    }

    public void readCasioSettingForSensor() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR,
                (byte) 47);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSensor() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForSensor(6, null);
        }
    }

    public void writeCasioReminderName(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_REMINDER_NAME, value, 2,
                (byte) 48);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioReminderName() success=" + success);

        if (!success) {
            notifyOnWriteWfsReminderName(6);
        }
    }

    /**
     * As with the location read, the requested unit is both the read parameter and the value
     * echoed back on failure.
     */
    public void readCasioReminderName(byte unit) {
        boolean success = readCharacteristic(
                (byte) 48, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioReminderName() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsReminderName(6, new byte[]{unit});
        }
    }

    public void writeCasioSettingForReminder(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER, value,
                2,
                (byte) 49);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForReminder() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForReminder(6);
        }
    }

    public void readCasioSettingForReminder(byte unit) {
        boolean success = readCharacteristic(
                (byte) 49, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForReminder() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForReminder(6, new byte[]{unit});
        }
    }

    public void writeCasioCountDownAlarmName(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME, value,
                2,
                (byte) 50);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioCountDownAlarmName() success=" + success);

        if (!success) {
            notifyOnWriteWfsCountDownAlarmName(6);
        }
    }

    public void readCasioCountDownAlarmName(byte unit) {
        boolean success = readCharacteristic(
                (byte) 50, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioCountDownAlarmName() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsCountDownAlarmName(6, new byte[]{unit});
        }
    }

    public void writeCasioSettingForCountDownAlarm(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM, value,
                2,
                (byte) 51);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForCountDownAlarm() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForCountDownAlarm(6);
        }
    }

    public void readCasioSettingForCountDownAlarm(byte unit) {
        boolean success = readCharacteristic(
                (byte) 51, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForCountDownAlarm() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForCountDownAlarm(6, new byte[]{unit});
        }
    }

    public void writeCasioSettingForSTWTargetLastTime(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME, value,
                2,
                (byte) 52);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSTWTargetLastTime() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForSTWTargetLastTime(6);
        }
    }

    public void readCasioSettingForSTWTargetLastTime() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME,
                (byte) 52);
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForSTWTargetLastTime() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForSTWTargetLastTime(6, null);
        }
    }

    /**
     * Packs a fixed 8-byte payload: indicator, type, then value and unitSize, each little-endian.
     * value keeps its low 32 bits, so 0x12345678 is sent as 78 56 34 12. unitSize keeps its low 16
     * bits, so 300 is sent as 0x2C, 0x01. indicator and type are cut to their low byte.
     */
    public void writeCasioLocationIndicator(int indicator, int type, long value, int unitSize) {
        byte[] data = new byte[]{(byte) indicator, (byte) type, (byte)(value & 0xFF),
                (byte)(value >>> 8 & 0xFF), (byte)(value >>> 16 & 0xFF),
                (byte)(value >>> 24 & 0xFF), (byte)(unitSize & 0xFF),
                (byte)(unitSize >>> 8 & 0xFF)};

        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_LOCATION_INDICATOR, data,
                2,
                (byte) 53);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioLocationIndicator() success=" + success);

        if (!success) {
            notifyOnWriteWfsLocationIndicator(6);
        }
    }

    public void readCasioLocationIndicator() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_LOCATION_INDICATOR,
                (byte) 53);
        Log.d(Log.Tag.BLUETOOTH, "readCasioLocationIndicator() success=" + success);

        if (!success) {
            notifyOnReadWfsLocationIndicator(6, null);
        }
    }

    public void writeCasioCorrectSensor(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_CORRECT_SENSOR, value, 2,
                (byte) 54);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioCorrectSensor() success=" + success);

        if (!success) {
            notifyOnWriteWfsCorrectSensor(6, null);
        }
    }

    public void readCasioCorrectSensor() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_CORRECT_SENSOR,
                (byte) 54);
        Log.d(Log.Tag.BLUETOOTH, "readCasioCorrectSensor() success=" + success);

        if (!success) {
            notifyOnReadWfsCorrectSensor(6, null);
        }
    }

    public void writeCasioMissionLog(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_MISSION_LOG, value, 2,
                (byte) 55);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioMissionLog() success=" + success);

        if (!success) {
            notifyOnWriteWfsMissionLog(6);
        }
    }

    public void readCasioMissionLog() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_MISSION_LOG, (byte) 55);
        Log.d(Log.Tag.BLUETOOTH, "readCasioMissionLog() success=" + success);

        if (!success) {
            notifyOnReadWfsMissionLog(6, null);
        }
    }

}
