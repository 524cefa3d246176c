package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Immediate Alertサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 */
public class RemoteImmediateAlertService extends RemoteGattServiceBase
{
    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteImmediateAlertService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * Alert Levelを書き込みます。
     * 応答を求めない書き込みなので、結果は通知しません。
     *
     * @param alertLevel 書き込む値
     */
    public void writeAlertLevel(byte alertLevel)
    {
        // The Immediate Alert level is a write without response, so nobody waits for a result.
        boolean success = writeCharacteristic(BleConstants.GattUuid.ALERT_LEVEL, new byte[] { alertLevel },
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
            RemoteCasioAllFeaturesServer.CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL);
        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + success + ", alertLevel=" + alertLevel);
    }
}
