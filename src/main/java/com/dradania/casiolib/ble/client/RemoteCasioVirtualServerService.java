package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Virtual Serverサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 * <p>
 * 本来はスマートフォンがサーバーとなるサービス(Alert Notification, Phone Alert Status,
 * Current Time, Immediate Alert)を時計側に仮想サーバーとして持たせ、時計からの書き込み要求を
 * CASIO Application Notification Write Request Notification で受け取ります.
 * </p>
 */
public class RemoteCasioVirtualServerService extends RemoteGattServiceBase
{
    /**
     * スマートフォンが仮想サーバーとして提供するサービスです.
     * サービスID(UUID上位4バイトの下位1バイト. A Not W Req Notで時計が指定する値と同じ)の
     * ビットを立てた値を Casio Virtual Server Feature に書き込みます.
     */
    private static final BleConstants.GattUuid[] VIRTUAL_SERVER_SERVICES = {
        BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
        BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
        BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
        BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
    };

    /**
     * CASIO Virtual Serverサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteCasioVirtualServerServiceListener
    {
        /**
         * 時計から書き込み要求(A Not W Req Not)が通知されたときに呼ばれます。
         *
         * @param serviceId 書き込みを要求されたサービスのID(2:Current Time, 7:Virtual Serverなど)
         * @param requestType 要求の種類(Current Timeの場合 1:Current Time, 2:Local Time Information)
         */
        public void onChangedCasioANotWReqNot(int serviceId, byte requestType);

        /**
         * A Not Com Set NotのCCCの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         * @param needRetryReconnect 時計へ要求を送った場合はtrue, 送れなかった場合はfalse
         */
        public void onWriteCasioANotComSetNotCcc(int status, boolean needRetryReconnect);

        /**
         * A Not W Req NotのCCCの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         * @param needRetryReconnect 時計へ要求を送った場合はtrue, 送れなかった場合はfalse
         */
        public void onWriteCasioANotWReqNotCcc(int status, boolean needRetryReconnect);

        /**
         * Casio Virtual Server Featureの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         */
        public void onWriteCasioVirtualServerFeature(int status);
    }

    // サービスイベントリスナー
    private final List<IRemoteCasioVirtualServerServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteCasioVirtualServerServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteCasioVirtualServerService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteCasioVirtualServerServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteCasioVirtualServerServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * 時計からの書き込み要求をリスナーに渡します。
     */
    @Override
    protected boolean onCharacteristicChanged(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value)
    {
        if (serviceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
            && characteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT)
        {
            Log.d(Log.Tag.BLUETOOTH, "onChangedCasioANotWReqNot() value=" + CasioLibUtil.toHaxString(value));
            // Byte 0 is the id of the service the watch wants written, byte 1 the request type.
            if (value != null && value.length >= 2) {
                int serviceId = value[0] & 0xFF;
                List<IRemoteCasioVirtualServerServiceListener> copies =
                    new ArrayList<IRemoteCasioVirtualServerServiceListener>(mListeners);
                for (IRemoteCasioVirtualServerServiceListener listener : copies) {
                    listener.onChangedCasioANotWReqNot(serviceId, value[1]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * <br>
     * Casio Virtual Server Featureの書き込み結果を通知します。
     */
    @Override
    protected boolean onCharacteristicWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        if (serviceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
            && characteristicUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE)
        {
            notifyOnWriteCasioVirtualServerFeature(status);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * <br>
     * A Not W Req Not, A Not Com Set NotのCCCの書き込み結果を通知します。
     */
    @Override
    protected boolean onDescriptorWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid,
        BleConstants.GattUuid descriptorUuid, int status)
    {
        if (serviceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
            && descriptorUuid == BleConstants.GattUuid.CCC)
        {
            if (characteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT) {
                notifyOnWriteCasioANotWReqNotCcc(status, true);
                return true;
            } else if (characteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_COM_SET_NOT) {
                notifyOnWriteCasioANotComSetNotCcc(status, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Casio Virtual Server Featureを書き込み、スマートフォンが提供するサービスを時計に伝えます。
     */
    public void writeCasioVirtualServerFeature()
    {
        // A 16-bit little-endian bit field: bit n stands for the service whose id is n.
        int features = 0;
        for (BleConstants.GattUuid service : VIRTUAL_SERVER_SERVICES) {
            features |= 1 << (service.getUuidPrefix() & 0xFF);
        }
        byte[] value = new byte[] { (byte) (features & 0xFF), (byte) ((features >>> 8) & 0xFF) };

        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioVirtualServerFeature() success=" + success);
        if (!success) {
            notifyOnWriteCasioVirtualServerFeature(6);
        }
    }

    /**
     * A Not Com Set Notのノーティフィケーションを有効/無効にします。
     *
     * @param enable trueなら有効に、falseなら無効にする
     */
    public void writeEnabledCasioANotComSetNotNotification(boolean enable)
    {
        byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_A_NOT_COM_SET_NOT, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioANotComSetNotNotification() success=" + success);
        if (!success) {
            notifyOnWriteCasioANotComSetNotCcc(6, false);
        }
    }

    /**
     * A Not W Req Notのノーティフィケーションを有効/無効にします。
     *
     * @param enable trueなら有効に、falseなら無効にする
     */
    public void writeEnabledCasioANotWReqNotNotification(boolean enable)
    {
        byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioANotWReqNotNotification() success=" + success);
        if (!success) {
            notifyOnWriteCasioANotWReqNotCcc(6, false);
        }
    }

    private void notifyOnWriteCasioVirtualServerFeature(int status) {
        List<IRemoteCasioVirtualServerServiceListener> copies =
            new ArrayList<IRemoteCasioVirtualServerServiceListener>(mListeners);
        for (IRemoteCasioVirtualServerServiceListener listener : copies) {
            listener.onWriteCasioVirtualServerFeature(status);
        }
    }

    private void notifyOnWriteCasioANotComSetNotCcc(int status, boolean needRetryReconnect) {
        List<IRemoteCasioVirtualServerServiceListener> copies =
            new ArrayList<IRemoteCasioVirtualServerServiceListener>(mListeners);
        for (IRemoteCasioVirtualServerServiceListener listener : copies) {
            listener.onWriteCasioANotComSetNotCcc(status, needRetryReconnect);
        }
    }

    private void notifyOnWriteCasioANotWReqNotCcc(int status, boolean needRetryReconnect) {
        List<IRemoteCasioVirtualServerServiceListener> copies =
            new ArrayList<IRemoteCasioVirtualServerServiceListener>(mListeners);
        for (IRemoteCasioVirtualServerServiceListener listener : copies) {
            listener.onWriteCasioANotWReqNotCcc(status, needRetryReconnect);
        }
    }
}
