package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    private final List<RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArrayList<>();
    private final GattClientService mGattClientService;

    //-------------
    // Notify To Listener(callback)
    //-------------

    private void notifyOnWriteWfsCountDownAlarmName(int status) {
        // Each notifier walks a copy of the listener list. Listeners added or removed during a
        // callback do not change the current pass.
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCountDownAlarmName(status);
        }
    }

    private void notifyOnReadWfsCountDownAlarmName(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadCountDownAlarmName(status, data);
        }
    }

    private void notifyOnWriteWfsSettingForCountDownAlarm(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForCountDownAlarm(status);
        }
    }

    private void notifyOnReadWfsSettingForCountDownAlarm(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForCountDownAlarm(status, data);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetLastTime(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWTargetLastTime(status);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetLastTime(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForSTWTargetLastTime(status, data);
        }
    }

    private void notifyOnWriteWfsLocationIndicator(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationIndicator(status);
        }
    }

    private void notifyOnReadWfsLocationIndicator(int status, byte[] value) {
        // -1 means the read gave no data. A present byte is masked to 0..255, so 0xFF reads as 255
        // rather than -1.
        int mode = -1;
        if (value != null && value.length > 0) {
            mode = (int) value[0] & 0xff;
        }
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadLocationIndicator(status, mode);
        }
    }

    private void notifyOnChangeWfsLocationIndicator(byte[] value) {
        int mode = -1;
        if (value != null && value.length > 0) {
            mode = (int) value[0] & 0xff;
        }
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedLocationIndicator(mode);
        }
    }

    private void notifyOnWriteWfsCorrectSensor(int status, byte[] value) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCorrectSensor(status, value);
        }
    }

    private void notifyOnReadWfsCorrectSensor(int status, byte[] value) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadCorrectSensor(status, value);
        }
    }

    private void notifyOnChangeWfsCorrectSensor(byte[] value) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedCorrectSensor(value);
        }
    }

    private void notifyOnWriteWfsMissionLog(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMissionLog(status);
        }
    }

    private void notifyOnReadWfsMissionLog(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadMissionLog(status, data);
        }
    }

    private void notifyOnWriteWfsSettingForModeCustomize(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize(status);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForModeCustomize(status, data);
        }
    }

    public void writeCasioDestinationOfKeyCommander(String value, boolean sandwichedDevice) {
        // A null value is sent as "NAP".
        if (value == null) {
            value = "NAP";
        }
        byte[] data = CasioLibUtil.getBytes(value);
        boolean success;
        // Sandwiched devices wait on the app-control write type, while other devices use code 25.
        if (sandwichedDevice) {
            success = writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, data, 2, BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
        } else {
            success = writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, data, 2, (byte) 25);
        }

        Log.d(Log.Tag.BLUETOOTH, "writeWfsDestinationOfKeyCommander() success=" + success + ", value=" + value);
        // A write that could not be issued is reported to listeners at once with status 6. The
        // other write and read methods here do the same.
        if (!success) {
            notifyOnWriteWfsDestinationOfKeyCommander(6, false);
        }
    }

    public void readCasioDestinationOfKeyCommander() {
        boolean success = readCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, (byte) 25);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDestinationOfKeyCommander() success=" + success);
        if (!success) {
            // This failed read reports null data, whereas the other failed reads below report an
            // empty array.
            notifyOnReadWfsDestinationOfKeyCommander(6, null, false);
        }
    }

    public void writeEnabledCasioDestinationOfKeyCommanderIndication(boolean enable) {
        // The Client Characteristic Configuration value for "disabled" is the same for
        // notifications and indications, so it also turns indications off.
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDestinationOfKeyCommanderIndication() success=" + success);
        if (!success) {
            notifyOnWriteDestinationOfKeyCommanderCcc(6, false);
        }
    }

    public void writeCasioDstFlag(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_DST_FLAG, value, 2);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDstFlag() success=" + success);

        if (!success) {
            notifyOnWriteWfsDstFlag(6);
        }
    }

    public void readCasioDstFlag() {
        boolean success = readCharacteristic(GattUuid.CASIO_DST_FLAG);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDstFlag() success=" + success);
        if (!success) {
            notifyOnReadWfsDstFlag(6, new byte[]{});
        }
    }

    private void onCasioSettingForBLEChanged(byte[] data) {
        Log.d(Log.Tag.BLUETOOTH, "onCasioSettingForBLEChanged " + Arrays.toString(data));
        // When the payload asks for a BLE availability confirmation, the device type is fetched
        // before listeners are told of the change.
        if(isBLEAvailabilityConfirmationEnable(data)) {
            mGattClientService.getConnectionDeviceType();
        }
        notifyOnChangeSettingForBLE(data);
    }

    public void writeEnabledCasioSettingForBLEIndication(boolean enable) {
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForBLEIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLECcc(6, false);
        }
    }

    public void readCasioBLEFeatures() {
        boolean success = readCharacteristic(GattUuid.CASIO_BLE_FEATURES, (byte) 16);
        Log.d(Log.Tag.BLUETOOTH, "readCasioBLEFeatures() success=" + success);
        if (!success) {
            notifyOnReadWfsBLEFeatures(6, new byte[]{});
        }
    }

    public void writeCasioSettingForBLE(byte[] value) {
        // A copy, so the caller's array is not changed by the reconnect-time adjustment below.
        byte[] newValue = Arrays.copyOf(value, value.length);
        setEnableAutoReconnectTime(newValue, mGattClientService.getConnectionDeviceType());

        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, newValue, 2,
                (byte) 17);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForBLE() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    // Shifts the auto-reconnect time in 2-minute steps until it no longer coincides with another paired watch.
    private void setEnableAutoReconnectTime(byte[] originData, DeviceType newDeviceType) {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        BluetoothDevice connectedDevice = getDevice();
        DeviceType connectedDeviceType = mGattClientService.getWatchInfo(connectedDevice).getDeviceType();
        // Minute of day from the payload. For example, 02:30 gives 2 * 60 + 30 = 150.
        int newAutoConnectTime = getBLEAutoReconnectHour(originData, newDeviceType) * 60 + getBLEAutoReconnectMinute(originData, newDeviceType);

        List<Integer> otherDeviceAutoConnectTimes = new ArrayList<Integer>();
        for (WatchInfo pairedWatchInfo : dbHelper.getPairedWatchInfoList()) {
            // The connected watch is left out, so its own stored time never counts as a clash.
            if (connectedDevice.equals(pairedWatchInfo.getDevice())) continue;

            int pairedWatchAutoConnectTime = pairedWatchInfo.getAutoConnectTime();
            int[] otherTimes = getAllAutoConnectTime(pairedWatchInfo.getDeviceType(), pairedWatchAutoConnectTime);
            for (int otherTime : otherTimes) {
                otherDeviceAutoConnectTimes.add(otherTime);
            }
        }

        // Normalise before saving the starting point. The give-up check further down compares
        // against this normalised value.
        newAutoConnectTime = getEnableAutoReconnectTimeOnMoveHand(newAutoConnectTime, newDeviceType);
        int orgNewAutoConnectTime = newAutoConnectTime;
        // Every slot of the connected watch is checked, not just the base time. Slots are spread
        // using the stored device type, while normalisation uses newDeviceType.
        int[] allNewAutoConnectTimes = getAllAutoConnectTime(connectedDeviceType, newAutoConnectTime);
        for (int i = 0; i < otherDeviceAutoConnectTimes.size(); i++) {
            int otherTime = otherDeviceAutoConnectTimes.get(i);
            boolean isConcurrent = false;
            for (int newTime : allNewAutoConnectTimes) {
                if (newTime == otherTime) {
                    isConcurrent = true;
                    break;
                }
            }

            if (isConcurrent) {
                // Shift by 2 minutes. The modulo wraps past midnight: 1439 + 2 = 1441, which
                // becomes 1.
                newAutoConnectTime += 2;
                newAutoConnectTime = getEnableAutoReconnectTimeOnMoveHand(newAutoConnectTime % (int)TimeUnit.DAYS.toMinutes(1), newDeviceType);
                allNewAutoConnectTimes = getAllAutoConnectTime(connectedDeviceType, newAutoConnectTime);
                // If shifting lands back on the starting value, the search stops and that time is
                // kept even though it clashes.
                if (orgNewAutoConnectTime == newAutoConnectTime) break;
                // Set to -1 so the loop increment restarts at 0. Every other watch's time must be
                // checked again against the shifted slots.
                i = -1;
            }
        }

        // Split back into hour and minute, e.g. 150 gives 2 and 30.
        setBLEAutoReconnectHour(originData, newAutoConnectTime / 60, newDeviceType);
        setBLEAutoReconnectMinute(originData, newAutoConnectTime % 60, newDeviceType);
        WatchInfo watchInfo = mGattClientService.getWatchInfo(connectedDevice);
        watchInfo.setAutoConnectTime(newAutoConnectTime);
        // Only paired watches are written to storage. An unpaired watch keeps the new time in
        // memory only.
        if(watchInfo.isPaired()) {
            mGattClientService.saveWatchInfo(watchInfo);
        }
    }

    /**
     * Returns the base time plus evenly spaced copies across the day. With 4 adjustments the
     * interval is 1440 / 4 = 360, so 100 gives 100, 460, 820, 1180. A null device type yields just
     * the base time.
     */
    public static int[] getAllAutoConnectTime(DeviceType deviceType, int minuteTime) {
        if (deviceType == null) {
            return new int[]{minuteTime};
        }
        else {
            int adjustmentCount = deviceType.getTimeAdjustmentCount();
            int[] allAutoConnectTime = new int[adjustmentCount];
            final int minuteTimeOfDay = (int)TimeUnit.DAYS.toMinutes(1);
            final int timeInterval = minuteTimeOfDay / adjustmentCount;
            for (int i = 0; i < adjustmentCount; i++) {
                // The modulo keeps every value within 0..1439.
                allAutoConnectTime[i] = (timeInterval * i + minuteTime) % minuteTimeOfDay;
            }
            return allAutoConnectTime;
        }
    }

    /**
     * On device types that move their hands at the change of day, times from 00:00 to 00:04 become
     * 00:05 (minute 5). Other times are returned unchanged, e.g. 2 becomes 5 while 65 stays 65.
     */
    private int getEnableAutoReconnectTimeOnMoveHand(int minuteTime, DeviceType deviceType) {
        int hour = minuteTime / 60;
        int minute = minuteTime % 60;
        return deviceType != null && deviceType.isMoveHandOnChangeDay() && hour == 0 && minute >= 0 && minute < 5 ? 5 : minuteTime;
    }

    public void writeCasioSettingForBLEForDisconnect(byte[] value) {
        byte[] newValue = Arrays.copyOf(value, value.length);
        // Clears byte 9 of the copy only. value must hold at least 10 bytes.
        newValue[9] = 0;
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, newValue, 2,
                (byte) 17);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForBLEForDisconnect() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void readCasioSettingForBLE() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, (byte) 17);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBLE() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForBLE(6, new byte[]{}, false);
        }
    }

    public void writeCasioSettingForALM(byte[] value) {
        // With the five-alarm layout and at least 20 bytes, the value is sent as two writes. Bytes
        // 0..3 go with 21 and bytes 4..19 with 22. A shorter value falls back to a single write.
        if(isUseSettingForALM2() && value.length >= 20) {
            byte[] alm1Value = Arrays.copyOfRange(value, 0, 4);
            boolean alm1Success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, alm1Value, 2,
                    (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM1() success=" + alm1Success);

            if (!alm1Success) {
                notifyOnWriteWfsSettingForALM(6);
            }
            // The second part is sent only if the first was accepted, so a failure reports status
            // 6 once.
            if (alm1Success) {
                byte[] alm2Value = Arrays.copyOfRange(value, 4, 20);
                boolean alm2Success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, alm2Value, 2,
                        (byte) 22);
                Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM2() success=" + alm2Success);
                if (!alm2Success) {
                    notifyOnWriteWfsSettingForALM(6);
                }
            }
        }
        else {
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, value, 2,
                    (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM() success=" + success);

            if (!success) {
                notifyOnWriteWfsSettingForALM(6);
            }
        }
    }

    public void readCasioSettingForALM() {
        // Reads both parts. The second read is issued only if the first one was accepted.
        if(isUseSettingForALM2()) {
            boolean alm1Success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM1() success=" + alm1Success);
            if (!alm1Success) {
                notifyOnReadWfsSettingForALM(6, new byte[]{});
            }
            if (alm1Success) {
                boolean alm2Success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, (byte) 22);
                Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM2() success=" + alm2Success);
                if (!alm2Success) {
                    notifyOnReadWfsSettingForALM(6, new byte[]{});
                }
            }
        }
        else {
            boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM() success=" + success);
            if (!success) {
                notifyOnReadWfsSettingForALM(6, new byte[]{});
            }
        }
    }

    public boolean isUseSettingForALM2() {
        DeviceType deviceType = getDeviceType();
        // False when the device type is unknown or the watch does not use all features.
        return isUsedAllFeatures() && (deviceType != null) && deviceType.isUse5AlmSetting();
    }

    public void writeCasioSettingForTMR(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR, value, 2,
                (byte) 24);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTMR(6);
        }
    }

    public void readCasioSettingForTMR() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR, (byte) 24);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForTMR() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForTMR(6, new byte[]{});
        }
    }

    public void writeCasioSettingForBasic(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC, value, 2,
                (byte) 19);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForBasic() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBasic(6);
        }
    }

    public void readCasioSettingForBasic() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC, (byte) 19);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBasic() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForBasic(6, new byte[]{});
        }
    }

    public void writeEnabledCasioSettingForHandSetIndication(boolean enable) {
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.CASIO_SETTING_FOR_HAND_SET, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForHandSetIndication() success=" + success);
        if (!success) {
            // On failure, the status passed to listeners depends on whether the device type uses
            // all features.
            notifyOnWriteWfsSettingForHandSetCcc(getDeviceType().isUseAllFeatures() ? 0 : 6, false);
        }
    }

}
