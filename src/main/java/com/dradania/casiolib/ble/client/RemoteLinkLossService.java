/*
 * Writes the Link Loss service's Alert Level to the watch and reports each outcome to registered
 * listeners. writeAlertLevel sends one byte as a write with response. When the watch's write
 * result comes back, onCharacteristicWrite passes its status on with needRetryReconnect true. If
 * the write cannot be issued at all, listeners hear at once with status 6 and false. Listeners
 * live in a copy-on-write list and are called through a separate copy, so they can be added or
 * removed during a callback.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Link Lossサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 */
public class RemoteLinkLossService extends RemoteGattServiceBase
{
    /**
     * Link Lossサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteLinkLossServiceListener
    {
        /**
         * Alert Levelの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         * @param needRetryReconnect 時計へ要求を送った場合はtrue, 送れなかった場合はfalse
         */
        public void onWriteAlertLevel(int status, boolean needRetryReconnect);
    }

    // サービスイベントリスナー
    private final List<IRemoteLinkLossServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteLinkLossServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteLinkLossService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.LINK_LOSS_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteLinkLossServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteLinkLossServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * Alert Levelの書き込み結果を通知します。
     */
    @Override
    protected boolean onCharacteristicWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        // Only a write to this service's Alert Level is claimed; any other service or
        // characteristic pair returns false and is left unhandled here.
        if (serviceUuid == BleConstants.GattUuid.LINK_LOSS_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_LEVEL)
        {
            // A returned write result means the request reached the watch, so listeners are told a
            // retry after reconnecting makes sense, whatever the status.
            notifyOnWriteAlertLevel(status, true);
            return true;
        }
        return false;
    }

    /**
     * 接続が切れたときに時計が鳴らすAlert Levelを書き込みます。
     *
     * @param alertLevel 書き込むAlert Level
     */
    public void writeAlertLevel(BleConstants.AlertLevel alertLevel)
    {
        // The enum's byte value is the whole payload; WRITE_TYPE_DEFAULT asks the watch for a
        // response, unlike the Immediate Alert write.
        boolean success = writeCharacteristic(BleConstants.GattUuid.ALERT_LEVEL, new byte[] { alertLevel.getValue() },
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL);
        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + success + ", alertLevel=" + alertLevel);
        if (!success) {
            // Nothing reached the watch, so the caller has no reason to reconnect and retry.
            notifyOnWriteAlertLevel(6, false);
        }
    }

    private void notifyOnWriteAlertLevel(int status, boolean needRetryReconnect) {
        // Iterating a copy means listeners added or removed inside a callback only take effect
        // from the next notification.
        List<IRemoteLinkLossServiceListener> copies = new ArrayList<IRemoteLinkLossServiceListener>(mListeners);
        for (IRemoteLinkLossServiceListener listener : copies) {
            listener.onWriteAlertLevel(status, needRetryReconnect);
        }
    }
}
