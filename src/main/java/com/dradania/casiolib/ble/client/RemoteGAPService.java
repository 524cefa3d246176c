package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GAP(Generic Access)サービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 */
public class RemoteGAPService extends RemoteGattServiceBase
{
    /**
     * GAPサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteGATServiceListener
    {
        /**
         * Device Nameの読み出しが完了したときに通知されます。
         *
         * @param status 読み出し処理のステータス
         * @param deviceName 読み出したデバイス名. 読み出せなかった場合はnull
         */
        public void onReadDeviceName(int status, String deviceName);
    }

    // サービスイベントリスナー
    private final List<IRemoteGATServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteGATServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteGAPService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.GAP_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteGATServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteGATServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * Device Nameの読み出し結果を通知します。
     */
    @Override
    protected boolean onCharacteristicRead(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        if (serviceUuid == BleConstants.GattUuid.GAP_SERVICE
            && characteristicUuid == BleConstants.GattUuid.DEVICE_NAME)
        {
            // The name is UTF-8; a read that brought no value reaches listeners as null.
            notifyOnReadDeviceName(status, value == null ? null : CasioLibUtil.toString(value));
            return true;
        }
        return false;
    }

    /**
     * Device Nameを読み出します。
     */
    public void readDeviceName()
    {
        boolean success = readCharacteristic(BleConstants.GattUuid.DEVICE_NAME);
        Log.d(Log.Tag.BLUETOOTH, "readDeviceName() success=" + success);
        if (!success) {
            // A read that could not be queued is reported at once, as the other services do.
            notifyOnReadDeviceName(6, null);
        }
    }

    private void notifyOnReadDeviceName(int status, String deviceName) {
        // A snapshot, because listeners remove themselves inside the callback.
        List<IRemoteGATServiceListener> copies = new ArrayList<IRemoteGATServiceListener>(mListeners);
        for (IRemoteGATServiceListener listener : copies) {
            listener.onReadDeviceName(status, deviceName);
        }
    }
}
