/*
 * Connects the watch's CASIO Immediate Alert service to registered listeners for two kinds of
 * event: Alert Level values the watch sends as notifications, and the result of writing the CCC
 * descriptor of the Alert Level characteristic. A caller turns notifications on or off with
 * writeEnabledAlertLevelNotification. The result then reaches listeners in one of two ways: later
 * through onDescriptorWrite with needRetryReconnect true, or at once with status 6 and false when
 * writeDescriptor returns false. Incoming values are decoded from their first byte by
 * toAlertLevel. Listeners are kept in a copy-on-write list, and each dispatch walks a snapshot
 * copy of it.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Immediate Alert(Find Me)サービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 * 時計からのAlert Levelの変化(電話を探す要求)を通知します.
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase
{
    /**
     * CASIO Immediate Alertサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteCasioImmediateAlertServiceListener
    {
        /**
         * 時計からAlert Levelが通知されたときに呼ばれます。
         *
         * @param alertLevel 通知されたAlert Level
         */
        public void onChangedAlertLevel(BleConstants.AlertLevel alertLevel);

        /**
         * Alert LevelのCCCの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         * @param needRetryReconnect 時計へ要求を送った場合はtrue, 送れなかった場合はfalse
         */
        public void onWriteAlertLevelCcc(int status, boolean needRetryReconnect);
    }

    // サービスイベントリスナー
    private final List<IRemoteCasioImmediateAlertServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteCasioImmediateAlertServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteCasioImmediateAlertService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteCasioImmediateAlertServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteCasioImmediateAlertServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * 時計から通知されたAlert Levelをリスナーに渡します。
     */
    @Override
    protected boolean onCharacteristicChanged(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value)
    {
        // The return value marks the event as handled by this service. It is true for every Alert
        // Level notification from this service, even an empty or unknown value, and false for
        // anything else.
        if (serviceUuid == BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_LEVEL)
        {
            BleConstants.AlertLevel alertLevel = toAlertLevel(value);
            Log.d(Log.Tag.BLUETOOTH, "onChangedAlertLevel() alertLevel=" + alertLevel);
            // A level outside No/Mild/High Alert has no meaning for the listeners and is dropped.
            if (alertLevel != null) {
                // Iterating a snapshot means a listener that adds or removes listeners inside its
                // callback does not change who receives this event.
                List<IRemoteCasioImmediateAlertServiceListener> copies =
                    new ArrayList<IRemoteCasioImmediateAlertServiceListener>(mListeners);
                for (IRemoteCasioImmediateAlertServiceListener listener : copies) {
                    listener.onChangedAlertLevel(alertLevel);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * <br>
     * Alert LevelのCCCの書き込み結果を通知します。
     */
    @Override
    protected boolean onDescriptorWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid,
        BleConstants.GattUuid descriptorUuid, int status)
    {
        // Only the CCC of Alert Level in this service matches. needRetryReconnect is true here
        // because a descriptor write result came back from the watch.
        if (serviceUuid == BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_LEVEL
            && descriptorUuid == BleConstants.GattUuid.CCC)
        {
            notifyOnWriteAlertLevelCcc(status, true);
            return true;
        }
        return false;
    }

    /**
     * Alert Levelのノーティフィケーションを有効/無効にします。
     *
     * @param enable trueなら有効に、falseなら無効にする
     */
    public void writeEnabledAlertLevelNotification(boolean enable)
    {
        // Enabling writes the notification-enable value to the CCC, and disabling writes the
        // disable value.
        byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.ALERT_LEVEL, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAlertLevelNotification() success=" + success);
        // A false result from writeDescriptor is reported to listeners right away, with status 6
        // and needRetryReconnect false, so each call gives listeners an outcome either way.
        if (!success) {
            notifyOnWriteAlertLevelCcc(6, false);
        }
    }

    /**
     * 先頭バイトの値を持つAlertLevelを返します. 該当しない場合はnullを返します.
     */
    private static BleConstants.AlertLevel toAlertLevel(byte[] value) {
        // A null or empty value yields null, which onCharacteristicChanged then drops. Only the
        // first byte is read, and any further bytes are ignored.
        if (value == null || value.length == 0) {
            return null;
        }
        // Linear search over all enum constants: the first constant whose getValue() equals
        // value[0] wins, and a byte matching none gives null.
        for (BleConstants.AlertLevel alertLevel : BleConstants.AlertLevel.values()) {
            if (alertLevel.getValue() == value[0]) {
                return alertLevel;
            }
        }
        return null;
    }

    /**
     * Both the asynchronous result and the immediate failure path go through here, so listeners
     * get the same callback in either case.
     */
    private void notifyOnWriteAlertLevelCcc(int status, boolean needRetryReconnect) {
        List<IRemoteCasioImmediateAlertServiceListener> copies =
            new ArrayList<IRemoteCasioImmediateAlertServiceListener>(mListeners);
        for (IRemoteCasioImmediateAlertServiceListener listener : copies) {
            listener.onWriteAlertLevelCcc(status, needRetryReconnect);
        }
    }
}
