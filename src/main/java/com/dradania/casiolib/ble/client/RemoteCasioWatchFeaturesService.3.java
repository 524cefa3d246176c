package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans out the results of reads, writes, CCC writes and notifications on the watch features
 * service to every registered listener. Most notify methods pass status and value through
 * unchanged. The exceptions are the city name, version information, module ID and all-features
 * methods, which pull out a leading byte or cache the value before calling the listeners.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    /**
     * In this class it is used only to fetch and hand back the WatchInfo of the connected device,
     * so values read from the watch can be cached for display.
     */
    private final GattClientService mGattClientService;
    /**
     * Copy-on-write, so adding or removing listeners never disturbs a round of callbacks that is
     * already running.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
            new CopyOnWriteArrayList<>();

    private void notifyOnReadWfsBLEFeatures(int status, byte[] value) {
        // Each notify method iterates over a fresh copy of the list. A listener that adds or
        // removes listeners inside its callback only changes who is called on the next event, not
        // on this one.
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadBLEFeatures(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBLE(int status, boolean IsSettingActive) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForBLE(status, IsSettingActive);
        }
    }

    private void notifyOnReadWfsSettingForBLE(int status, byte[] value, boolean IsSettingActive) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForBLE(status, value, IsSettingActive);
        }
    }

    private void notifyOnWriteWfsSettingForBLECcc(int status, boolean IsSettingActive) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteWfsSettingForBLECcc(status, IsSettingActive);
        }
    }

    private void notifyOnChangeSettingForBLE(byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onChangedSettingForBLE(value);
        }
    }

    private void notifyOnWriteWfsSettingForALM(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForALM(status);
        }
    }

    private void notifyOnReadWfsSettingForALM(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForALM(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForTMR(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForTMR(status);
        }
    }

    private void notifyOnReadWfsSettingForTMR(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForTMR(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBasic(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForBasic(status);
        }
    }

    private void notifyOnReadWfsSettingForBasic(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForBasic(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForHandSetCcc(int status, boolean isCccEnabled) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteWfsSettingForHandSetCcc(status, isCccEnabled);
        }
    }

    /**
     * One hand-setting notice reaches each listener through two overloads, so one listener may
     * handle either form or both.
     */
    private void notifyOnChangeWfsSettingForHandSet(List<HandSetCommand> commands, byte[] rawNotice) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            // The parsed commands go to a listener before the raw bytes of the same notice. A
            // listener that handles both sees them in that order.
            v.onChangedWfsSettingForHandSet(commands);
            v.onChangedWfsSettingForHandSet(rawNotice);
        }
    }

    private void notifyOnWriteWfsSettingForHandSet(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForHandSet(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTW(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForSTW(status);
        }
    }

    private void notifyOnReadWfsSettingForSTW(int status, int timeInMillis) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForSTW(status, timeInMillis);
        }
    }

    private void notifyOnWriteWfsDataRequestSPCcc(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDataRequestSPCcc(status);
        }
    }

    private void notifyOnChangeWfsDataRequestSP(byte version, byte dataType, int rangeStart,
                                                int rangeLength) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onChangedDataRequestSP(version, dataType, rangeStart, rangeLength);
        }
    }

    private void notifyOnWriteWfsDataRequestSP(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDataRequestSP(status);
        }
    }


    private void notifyOnWriteWfsConvoyCcc(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteConvoyCcc(status);
        }
    }

    private void notifyOnChangeWfsConvoy(byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onChangedConvoy(value);
        }
    }

    private void notifyOnWriteWfsConvoy(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteConvoy(status);
        }
    }

    private void notifyOnWriteWfsDstWatchState(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDstWatchState(status);
        }
    }

    private void notifyOnReadWfsDstWatchState(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadDstWatchState(status, value);
        }
    }


    private void notifyOnWriteWfsDstSetting(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDstSetting(status);
        }
    }

    private void notifyOnReadWfsDstSetting(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadDstSetting(status, value);
        }
    }

    private void notifyOnWriteWfsCityName(int status, byte[] value) {
        // 0xFF is the fallback when the write result carries no bytes. Listeners receive only the
        // first byte of the value, and anything after it is not passed on.
        byte selectedLocationId = (byte) 0xFF;
        if (value != null && value.length >= 1) {
            selectedLocationId = value[0];
        }
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteCityName(status, selectedLocationId);
        }
    }

    private void notifyOnReadWfsCityName(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadCityName(status, value);
        }
    }

    private void notifyOnWriteWfsVersionInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteVersionInformation(status);
        }
    }

    private void notifyOnReadWfsVersionInformation(int status, byte[] value) {
        // The value is cached only for a successful read with a non-null value. Listeners are
        // called in every case, including a failed status or a null value, so they must check the
        // status themselves.
        if (status == BluetoothGatt.GATT_SUCCESS && (value != null)) {
            // 読み取った値を WatchInfo に保持
            final WatchInfo watchInfo = mGattClientService.getWatchInfo(getDevice());

            // The cache is keyed by service UUID plus characteristic UUID. The module ID read
            // below uses the same service key, so the two entries sit side by side.
            watchInfo.getRemoteValueCacheForDisplay().put(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_VERSION_INFORMATION,
                    value);
            // The changed WatchInfo is handed back before any listener runs, so the cached version
            // bytes are stored first.
            mGattClientService.updateWatchInfo(watchInfo);
        }
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadVersionInformation(status, value);
        }
    }

    private void notifyOnWriteWfsDstTransaction(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDstTransaction(status);
        }
    }

    private void notifyOnReadWfsAppInformation(int status, boolean iosDemoModeEnabled) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadAppInformation(status, iosDemoModeEnabled);
        }
    }

    private void notifyOnWriteWfsAppInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteAppInformation(status);
        }
    }

    private void notifyOnWriteWfsWatchName(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteWatchName(status);
        }
    }

    private void notifyOnReadWfsWatchName(int status, String value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadWatchName(status, value);
        }
    }

    private void notifyOnWriteWfsReadRequestForAllFeatures(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteReadRequestForAllFeatures(status);
        }
    }

    private void notifyOnWriteWfsAllFeaturesCcc(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteAllFeaturesCcc(status);
        }
    }

    private void notifyOnChangeWfsAllFeatures(byte[] value) {
        byte dataType;
        byte[] data;
        // The first byte is the data type and the rest is the payload. For example, {0x05, 0x01,
        // 0x02} gives type 0x05 and data {0x01, 0x02}. A one-byte value gives its type and an
        // empty payload.
        if ((value != null) && (value.length > 0)) {
            dataType = value[0];
            data = Arrays.copyOfRange(value, 1, value.length);
        } else {
            // Null or empty input becomes type 0xFF with an empty array. Listeners therefore never
            // receive a null payload here.
            dataType = (byte) 0xFF;
            data = new byte[]{};
        }
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onChangedAllFeatures(dataType, data);
        }
    }

    private void notifyOnWriteWfsAllFeatures(int status, byte[] value) {
        byte[] data;
        // The leading byte is stripped the same way as in the notification above, but it is
        // dropped rather than reported. For example, {0x05, 0xAA} gives {0xAA}.
        if ((value != null) && (value.length > 0)) {
            data = Arrays.copyOfRange(value, 1, value.length);
        } else {
            // A null or empty value reaches listeners as an empty array, never as null.
            data = new byte[]{};
        }
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteAllFeatures(status, data);
        }
    }

    private void notifyOnWriteWfsLocationAndRadioInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteLocationAndRadioInformation(status);
        }
    }

    private void notifyOnReadWfsLocationAndRadioInformation(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadLocationAndRadioInformation(status, value);
        }
    }

    private void notifyOnWriteWfsLeapSecondInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteLeapSecondInformation(status);
        }
    }

    private void notifyOnReadWfsModuleId(int status, byte[] value) {
        // Same rule as the version information read: cache only on success with a non-null value,
        // then notify every listener regardless of the result.
        if (status == BluetoothGatt.GATT_SUCCESS && (value != null)) {
            // WatchInfo に保持
            final WatchInfo watchInfo = mGattClientService.getWatchInfo(getDevice());

            watchInfo.getRemoteValueCacheForDisplay().put(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_MODULE_ID,
                    value);
            // The module ID is stored and handed back before listeners are called, so the cached
            // value is updated first.
            mGattClientService.updateWatchInfo(watchInfo);
        }
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadModuleId(status, value);
        }
    }

    private void notifyOnReadWfsKisyuDataInformation(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadKisyuDataInformation(status, value);
        }
    }

    private void notifyOnReadWfsWatchCondition(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadWatchCondition(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetTime(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForSTWTargetTime(status);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetTime(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForSTWTargetTime(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForProgramTMR(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForProgramTMR(status);
        }
    }

    private void notifyOnReadWfsSettingForProgramTMR(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForProgramTMR(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForSTWConnectionParameter(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForSTWConnectionParameter(status);
        }
    }

    private void notifyOnReadWfsSettingForSTWConnectionParameter(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForSTWConnectionParameter(status, value);
        }
    }

    private void notifyOnReadWfsSTWControl(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSTWControl(status, value);
        }
    }

    private void notifyOnChangeSTWControl(byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onChangedSTWControl(value);
        }
    }

    private void notifyOnWriteWfsSettingForExercise(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForExercise(status);
        }
    }

    private void notifyOnReadWfsSettingForExercise(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForExercise(status, value);
        }
    }

    private void notifyOnWriteWfsTideData(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteTideData(status);
        }
    }

    private void notifyOnReadWfsTideData(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadTideData(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForSensor(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForSensor(status);
        }
    }

    private void notifyOnReadWfsSettingForSensor(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForSensor(status, value);
        }
    }

    private void notifyOnWriteWfsReminderName(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteReminderName(status);
        }
    }

    private void notifyOnReadWfsReminderName(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadReminderName(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForReminder(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForReminder(status);
        }
    }

    private void notifyOnReadWfsSettingForReminder(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForReminder(status, value);
        }
    }
}
