package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Alert Notificationサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 * 着信・メール・予定などの新着を時計に通知します.
 */
public class RemoteCasioAlertNotificationService extends RemoteGattServiceBase
{
    /**
     * New Alertの文字列の最大バイト数です.
     * カテゴリIDと件数の2バイトと合わせて、1回の書き込み(20バイト)に収まる長さです.
     */
    private static final int NEW_ALERT_TEXT_MAX_BYTES = 18;

    /**
     * CASIO Alert Notificationサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteCasioAlertNotificationServiceListener
    {
        /**
         * Alert Notification Control PointのCCCの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         * @param needRetryReconnect 時計へ要求を送った場合はtrue, 送れなかった場合はfalse
         */
        public void onWriteAlertNotificationControlPointCcc(int status, boolean needRetryReconnect);
    }

    // サービスイベントリスナー
    private final List<IRemoteCasioAlertNotificationServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteCasioAlertNotificationServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteCasioAlertNotificationService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteCasioAlertNotificationServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteCasioAlertNotificationServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * Alert Notification Control PointのCCCの書き込み結果を通知します。
     */
    @Override
    protected boolean onDescriptorWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid,
        BleConstants.GattUuid descriptorUuid, int status)
    {
        if (serviceUuid == BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_NOTIFICATION_CONTROL_POINT
            && descriptorUuid == BleConstants.GattUuid.CCC)
        {
            notifyOnWriteAlertNotificationControlPointCcc(status, true);
            return true;
        }
        return false;
    }

    /**
     * New Alertを書き込みます。
     *
     * @param categoryId カテゴリID(1:メール, 3:着信, 7:予定など)
     * @param count 新着件数
     * @param text 通知する文字列
     */
    public void writeNewAlert(byte categoryId, byte count, String text)
    {
        // New Alert layout: Category ID, Number of New Alert, then at most 18 bytes of UTF-8 text,
        // cut on a character boundary.
        byte[] textBytes = CasioLibUtil.getBytes(text, NEW_ALERT_TEXT_MAX_BYTES);
        byte[] value = new byte[2 + textBytes.length];
        value[0] = categoryId;
        value[1] = count;
        System.arraycopy(textBytes, 0, value, 2, textBytes.length);

        boolean success = writeCharacteristic(BleConstants.GattUuid.NEW_ALERT, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_C_ALERT_NOTIFICATION_NEW_ALERT);
        Log.d(Log.Tag.BLUETOOTH, "writeNewAlert() success=" + success + ", categoryId=" + categoryId);
    }

    /**
     * Alert Notification Control Pointのインディケーションを有効/無効にします。
     *
     * @param enable trueなら有効に、falseなら無効にする
     */
    public void writeEnabledAlertNotificationControlPointIndication(boolean enable)
    {
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.ALERT_NOTIFICATION_CONTROL_POINT,
            BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAlertNotificationControlPointIndication() success=" + success);
        if (!success) {
            // The watch has no such descriptor (or the write could not be queued); false tells
            // the configuration not to reconnect for it.
            notifyOnWriteAlertNotificationControlPointCcc(6, false);
        }
    }

    private void notifyOnWriteAlertNotificationControlPointCcc(int status, boolean needRetryReconnect) {
        List<IRemoteCasioAlertNotificationServiceListener> copies =
            new ArrayList<IRemoteCasioAlertNotificationServiceListener>(mListeners);
        for (IRemoteCasioAlertNotificationServiceListener listener : copies) {
            listener.onWriteAlertNotificationControlPointCcc(status, needRetryReconnect);
        }
    }
}
