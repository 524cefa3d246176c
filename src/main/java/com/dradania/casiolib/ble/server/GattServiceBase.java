package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * GATT Server に登録するサービスの抽象基底クラス。<br>
 * <p>
 * {@link GattServerService} は受け取った要求を各サービスへ順に渡し、最初に true を返した
 * サービスが処理したものとします。
 * </p>
 */
public abstract class GattServiceBase {

    private final BluetoothGattServer mBluetoothGattServer;

    /**
     * コンストラクタ。
     *
     * @param bluetoothGattServer サービスを登録する {@link BluetoothGattServer}
     */
    public GattServiceBase(BluetoothGattServer bluetoothGattServer) {
        mBluetoothGattServer = bluetoothGattServer;
    }

    /**
     * GATT Server へサービスを登録するリクエストを送る。
     */
    public abstract void requestRegisterService();

    /**
     * サービスで生成したインスタンスのクローズ処理を行う。
     */
    protected abstract void close();

    /**
     * Characteristic の読み出し要求。<br>
     * 処理した場合は応答を送って true を返すように、派生クラスでオーバーライドする。
     *
     * @param serviceUuid サービスUUID
     * @param characteristicUuid キャラクタリスティックUUID
     * @param device 要求元デバイス
     * @param requestId 要求ID
     * @return 処理した場合 true
     */
    public boolean onCharacteristicReadRequest(BleConstants.GattUuid serviceUuid,
                                               BleConstants.GattUuid characteristicUuid, BluetoothDevice device,
                                               int requestId) {
        // Every hook defaults to "not handled", so GattServerService asks the next service and
        // finally answers GATT_REQUEST_NOT_SUPPORTED itself.
        return false;
    }

    /**
     * Characteristic の書き込み要求。<br>
     * 処理した場合は true を返すように、派生クラスでオーバーライドする。
     *
     * @param serviceUuid サービスUUID
     * @param characteristicUuid キャラクタリスティックUUID
     * @param device 要求元デバイス
     * @param requestId 要求ID
     * @param responseNeeded 応答が必要な場合 true
     * @param offset オフセット
     * @param value 書き込まれた値
     * @return 処理した場合 true
     */
    public boolean onCharacteristicWriteRequest(BleConstants.GattUuid serviceUuid,
                                                BleConstants.GattUuid characteristicUuid, BluetoothDevice device,
                                                int requestId, boolean responseNeeded, int offset, byte[] value) {
        return false;
    }

    /**
     * Descriptor の読み出し要求。<br>
     * 処理した場合は応答を送って true を返すように、派生クラスでオーバーライドする。
     *
     * @param serviceUuid サービスUUID
     * @param characteristicUuid キャラクタリスティックUUID
     * @param descriptorUuid ディスクリプタUUID
     * @param device 要求元デバイス
     * @param requestId 要求ID
     * @return 処理した場合 true
     */
    public boolean onDescriptorReadRequest(BleConstants.GattUuid serviceUuid,
                                           BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid,
                                           BluetoothDevice device, int requestId) {
        return false;
    }

    /**
     * Descriptor の書き込み要求。<br>
     * 処理した場合は true を返すように、派生クラスでオーバーライドする。
     *
     * @param serviceUuid サービスUUID
     * @param characteristicUuid キャラクタリスティックUUID
     * @param descriptorUuid ディスクリプタUUID
     * @param device 要求元デバイス
     * @param requestId 要求ID
     * @param responseNeeded 応答が必要な場合 true
     * @param offset オフセット
     * @param value 書き込まれた値
     * @return 処理した場合 true
     */
    public boolean onDescriptorWriteRequest(BleConstants.GattUuid serviceUuid,
                                            BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid,
                                            BluetoothDevice device, int requestId, boolean responseNeeded, int offset,
                                            byte[] value) {
        return false;
    }

    /**
     * GATT Server へサービスを追加する。<br>
     * (リクエストを送るだけなので、登録完了は待たない)
     *
     * @param service 追加するサービス
     * @return リクエストに成功した場合 true
     */
    protected final boolean addService(BluetoothGattService service) {
        boolean ret = mBluetoothGattServer.addService(service);
        Log.d(Log.Tag.BLUETOOTH, "addService() UUID=" + service.getUuid() + ", ret=" + ret);
        return ret;
    }

    /**
     * GATT Server に登録されたサービスを取得する。
     *
     * @param uuid サービスUUID
     * @return サービス。登録されていない場合は null
     */
    protected final BluetoothGattService getService(BleConstants.GattUuid uuid) {
        return mBluetoothGattServer.getService(uuid.getUuid());
    }

    /**
     * 要求に対する応答を送信する。
     *
     * @param device 要求元デバイス
     * @param requestId 要求ID
     * @param status GATTステータス
     * @param offset オフセット
     * @param value 応答する値
     * @return 送信に成功した場合 true
     */
    protected final boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "sendResponse() requestId=" + requestId + ", status=" + status
                + ", offset=" + offset + ", value=" + Arrays.toString(value));
        return mBluetoothGattServer.sendResponse(device, requestId, status, offset, value);
    }

    /**
     * Characteristic の値の変化を通知する。
     *
     * @param device 通知先デバイス
     * @param characteristic 値を設定済みのキャラクタリスティック
     * @param confirm true はインディケーション(確認あり)、false はノーティフィケーション
     * @return 送信要求に成功した場合 true
     */
    protected final boolean notifyCharacteristicChanged(BluetoothDevice device,
                                                        BluetoothGattCharacteristic characteristic, boolean confirm) {
        return mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, confirm);
    }
}
