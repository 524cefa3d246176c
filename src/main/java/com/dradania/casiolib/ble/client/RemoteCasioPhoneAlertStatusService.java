/*
 * Connects the watch's CASIO Phone Alert Status service to registered listeners for two kinds of
 * event: ringer-control commands the watch sends as notifications, and the result of writing the
 * CCC descriptor of Ringer Control Point. writeEnabledRingerControlPointNotification starts the
 * descriptor write. Its result comes back through onDescriptorWrite with needRetryReconnect true,
 * or immediately with status 6 and false when writeDescriptor returns false. Incoming commands are
 * passed on as the raw first byte, without being checked against known values. Listeners live in a
 * copy-on-write list, and each dispatch walks a snapshot copy.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Phone Alert Statusサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 * 時計からのRinger Control Point(着信音の消音要求など)を通知します.
 */
public class RemoteCasioPhoneAlertStatusService extends RemoteGattServiceBase
{
    /**
     * CASIO Phone Alert Statusサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteCasioPhoneAlertStatusServiceListener
    {
        /**
         * 時計からRinger Control Pointが通知されたときに呼ばれます。
         *
         * @param value 通知された値(1:Silent Mode, 2:Mute Once, 3:Cancel Silent Mode)
         */
        public void onChangedRingerControlPoint(byte value);

        /**
         * Ringer Control PointのCCCの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         * @param needRetryReconnect 時計へ要求を送った場合はtrue, 送れなかった場合はfalse
         */
        public void onWriteRingerControlPointCcc(int status, boolean needRetryReconnect);
    }

    // サービスイベントリスナー
    private final List<IRemoteCasioPhoneAlertStatusServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteCasioPhoneAlertStatusServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteCasioPhoneAlertStatusService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteCasioPhoneAlertStatusServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteCasioPhoneAlertStatusServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * 時計から通知されたRinger Control Pointをリスナーに渡します。
     */
    @Override
    protected boolean onCharacteristicChanged(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value)
    {
        // Returns true for every Ringer Control Point notification from this service, empty ones
        // included, and false for anything else.
        if (serviceUuid == BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE
            && characteristicUuid == BleConstants.GattUuid.RINGER_CONTROL_POINT)
        {
            // The command is the one byte of the value; an empty notification carries none.
            if (value != null && value.length > 0) {
                // Only value[0] is logged and forwarded, and trailing bytes are ignored. Any byte,
                // including one outside the values 1 to 3 listed for the listener, reaches
                // listeners unchanged.
                Log.d(Log.Tag.BLUETOOTH, "onChangedRingerControlPoint() value=" + value[0]);
                // A snapshot keeps the set of receivers fixed even if a listener adds or removes
                // listeners during its callback.
                List<IRemoteCasioPhoneAlertStatusServiceListener> copies =
                    new ArrayList<IRemoteCasioPhoneAlertStatusServiceListener>(mListeners);
                for (IRemoteCasioPhoneAlertStatusServiceListener listener : copies) {
                    listener.onChangedRingerControlPoint(value[0]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * <br>
     * Ringer Control PointのCCCの書き込み結果を通知します。
     */
    @Override
    protected boolean onDescriptorWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid,
        BleConstants.GattUuid descriptorUuid, int status)
    {
        // Matches only the CCC descriptor of Ringer Control Point in this service. Other
        // descriptor writes return false.
        if (serviceUuid == BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE
            && characteristicUuid == BleConstants.GattUuid.RINGER_CONTROL_POINT
            && descriptorUuid == BleConstants.GattUuid.CCC)
        {
            // needRetryReconnect is true because this result came back from the watch after the
            // request was sent.
            notifyOnWriteRingerControlPointCcc(status, true);
            return true;
        }
        return false;
    }

    /**
     * Ringer Control Pointのノーティフィケーションを有効/無効にします。
     *
     * @param enable trueなら有効に、falseなら無効にする
     */
    public void writeEnabledRingerControlPointNotification(boolean enable)
    {
        // Enabling writes the notification-enable value to the CCC, and disabling writes the
        // disable value.
        byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.RINGER_CONTROL_POINT, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledRingerControlPointNotification() success=" + success);
        // When writeDescriptor returns false, listeners are told at once with status 6 and
        // needRetryReconnect false, so each call yields a result either way.
        if (!success) {
            notifyOnWriteRingerControlPointCcc(6, false);
        }
    }

    /**
     * Shared by the asynchronous result and the immediate failure path, so listeners receive the
     * same callback in both cases.
     */
    private void notifyOnWriteRingerControlPointCcc(int status, boolean needRetryReconnect) {
        List<IRemoteCasioPhoneAlertStatusServiceListener> copies =
            new ArrayList<IRemoteCasioPhoneAlertStatusServiceListener>(mListeners);
        for (IRemoteCasioPhoneAlertStatusServiceListener listener : copies) {
            listener.onWriteRingerControlPointCcc(status, needRetryReconnect);
        }
    }
}
