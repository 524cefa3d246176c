/*
 * After configuration finishes, starts a repeating task that sends something to the watch when the
 * connection uses a limited-privacy random address. The check reads the cached CASIO_BLE_FEATURES
 * value once, at onFinishedConfiguration. Each run reads the Tx Power Level characteristic for the
 * TYPE_B 2-key and 3-key G-SHOCK types and writes Alert Level 0x04 for all other types. close()
 * cancels the task through its key.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 *<p>
 *  Service Discoveryを抑制するための処理を行うクラスです<br>
 *</p>
 */
public class InhibitServiceDiscoveryServer implements ICasioLibServer {

    /**
     * Service Discovery抑制で書き込むAlert Level Characteristicの値
     */
    private static final byte INHIBIT_DISCOVER_AL_VALUE = 0x04;

    /**
     * 書き込み間隔
     */
    private static final int WRITE_INTERVAL = 2000;

    /**
     * 抑制タスクのキー
     */
    private static final String TASK_KEY = "private/inhibit_service_discovery";

    private final GattClientService mGattClientService;
    /**
     * May be null; writeAlertLevel then does nothing.
     */
    private final RemoteImmediateAlertService mImmediateAlertService;
    /**
     * Captured once at construction and used both for eligibility and to pick the action on each
     * run.
     */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * コンストラクタ
     *
     * @param gattClientService GattClientServiceクラス
     */
    public InhibitServiceDiscoveryServer(GattClientService gattClientService) {
        mGattClientService = gattClientService;
        mImmediateAlertService = gattClientService.getImmediateAlertService();
        mDeviceType = mGattClientService.getConnectionDeviceType();
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        if (isLimitedRandomAddress()) {
            // WRITE_INTERVAL is passed for both timing arguments of the scheduled task.
            mGattClientService.schedule(TASK_KEY, new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "run inhibit service discovery.");
                    if ((mDeviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY)
                            || (mDeviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY)) {
                        readTxPower();
                    } else {
                        writeAlertLevel();
                    }
                }
            }, WRITE_INTERVAL, WRITE_INTERVAL);
        }
    }

    @Override
    public void close() {
        mGattClientService.cancel(TASK_KEY);
    }

    /**
     * Limited PrivacyでScan&Connect対象であるかを取得します。
     *
     * @return Limited Privacyにて接続するBLE端末であるかどうか
     */
    public boolean isLimitedRandomAddress() {
        boolean isLimited = false;

        // All three must hold: the address is random, the type is known and the type is flagged
        // for random-address support.
        if (CasioLibUtil.isRandomAddress(mGattClientService)
                && (mDeviceType != null) && mDeviceType.isSpecialSupportForRandomAddress()) {
            // CasioBleFeaturesの末尾が0xFFであればLimited Privacy
            byte[] value = mGattClientService.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_BLE_FEATURES);
            // Only the last byte counts; {0x01, 0xFF} qualifies, while a null or empty value does
            // not.
            if ((value != null) && (value.length > 0) && (value[value.length - 1] == (byte) 0xFF)) {
                isLimited = true;
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "isLimitedRandomAddress() ret=" + isLimited);
        return isLimited;
    }

    /**
     * TxPowerからの値読み捨て処理です。
     */
    private void readTxPower() {
        // Each missing GATT object is logged and the run ends with nothing sent.
        BluetoothGattWrapper gatt = mGattClientService.getBluetoothGatt();
        if (gatt == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
            return;
        }
        BluetoothGattService gattService = gatt.getService(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid());
        if (gattService == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BleConstants.GattUuid.TX_POWER_LEVEL.getUuid());
        if (characteristic == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
            return;
        }

        // Only the read request is issued; nothing here uses the value that comes back.
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Alert Levelの書き込み処理です。
     */
    private void writeAlertLevel() {
        if (mImmediateAlertService != null) {
            mImmediateAlertService.writeAlertLevel(INHIBIT_DISCOVER_AL_VALUE);
        }
    }
}
