package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * More Alert Notificationサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 */
public class RemoteMoreAlertNotificationService extends RemoteGattServiceBase
{
    /**
     * More Alert Notificationサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteMoreAlertNotificationServiceListener
    {
        /**
         * More Alert for Longの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         */
        public void onWriteMoreAlertForLong(int status);
    }

    // サービスイベントリスナー
    private final List<IRemoteMoreAlertNotificationServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteMoreAlertNotificationServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteMoreAlertNotificationService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteMoreAlertNotificationServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteMoreAlertNotificationServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * More Alert for Longの書き込み結果を通知します。
     */
    @Override
    protected boolean onCharacteristicWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        if (serviceUuid == BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE
            && characteristicUuid == BleConstants.GattUuid.MORE_ALERT_FOR_LONG)
        {
            notifyOnWriteMoreAlertForLong(status);
            return true;
        }
        return false;
    }

    /**
     * More Alert for Longを書き込みます。
     *
     * @param categoryId カテゴリID
     * @param count 件数
     * @param text 通知する文字列
     */
    public void writeMoreAlertForLong(byte categoryId, byte count, String text)
    {
        // Same layout as a New Alert: category, count, then the UTF-8 text. The text is not cut
        // here; this characteristic takes texts longer than one packet.
        byte[] textBytes = CasioLibUtil.getBytes(text);
        byte[] value = new byte[2 + textBytes.length];
        value[0] = categoryId;
        value[1] = count;
        System.arraycopy(textBytes, 0, value, 2, textBytes.length);

        boolean success = writeCharacteristic(BleConstants.GattUuid.MORE_ALERT_FOR_LONG, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG);
        Log.d(Log.Tag.BLUETOOTH, "writeMoreAlertForLong() success=" + success);
        if (!success) {
            notifyOnWriteMoreAlertForLong(6);
        }
    }

    private void notifyOnWriteMoreAlertForLong(int status) {
        // A snapshot, because a listener (MusicReceiver's task) removes itself inside the callback.
        List<IRemoteMoreAlertNotificationServiceListener> copies =
            new ArrayList<IRemoteMoreAlertNotificationServiceListener>(mListeners);
        for (IRemoteMoreAlertNotificationServiceListener listener : copies) {
            listener.onWriteMoreAlertForLong(status);
        }
    }
}
