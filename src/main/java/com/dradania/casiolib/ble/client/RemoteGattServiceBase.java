package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * 内部リモートGATTサービスを表す抽象基底クラスです.
 *
 */
public abstract class RemoteGattServiceBase
{
    // 書き込みコマンドのマージン時間(msec)
    public static final int WRITE_COMMAND_MARGIN = 100;

    private final BluetoothGattWrapper mBluetoothGatt;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final BleConstants.GattUuid mServiceUuid;
    /**
     * Null means reads and writes go straight to this service's characteristics; otherwise the
     * class-value overloads send them through the common Control Point server instead. It is
     * volatile so that a change made on one thread is seen by the next request on another.
     */
    private volatile RemoteCasioAllFeaturesServer mAllFeaturesServer = null;

    /**
     * オブジェクトを初期化します.
     *
     * @param bluetoothGatt BluetoothGattWrapperオブジェクト.
     * @param deviceType 時計デバイス種別.
     * @param serviceUuid 委譲元サービスのUUID.
     */
    public RemoteGattServiceBase(
        BluetoothGattWrapper bluetoothGatt, CasioLibUtil.DeviceType deviceType, BleConstants.GattUuid serviceUuid)
    {
        mBluetoothGatt = bluetoothGatt;
        mDeviceType = deviceType;
        mServiceUuid = serviceUuid;
    }
    
    /**
     * 時計デバイス種別を返します.
     * @return DeviceType列挙体.
     * @see com.dradania.casiolib.util.CasioLibUtil.DeviceType
     */
    protected final CasioLibUtil.DeviceType getDeviceType() { return mDeviceType; }
    
    /**
     * GATT接続されているBluetoothDeviceオブジェクトを返します.
     * @return BluetoothDeviceオブジェクト.
     */
    protected final BluetoothDevice getDevice() { return mBluetoothGatt.getDevice(); }

    /**
     * 指定したUUIDを持つBluetoothGattServiceオブジェクトを返します。
     *
     * @param uuid 取得するサービスのUUID.
     * @return BluetoothGattServiceオブジェクト.
     * @see android.bluetooth.BluetoothGatt
     */
    protected final BluetoothGattService getService(BleConstants.GattUuid uuid) {
        return mBluetoothGatt.getService(uuid.getUuid());
    }

    /**
     * 指定したUUIDを持つBluetoothGattCharacteristicオブジェクトを返します。
     * このメソッドは委譲元サービス(インスタンス生成時に指定したサービス)の所有する
     * キャラクタリスティックのみを対象とするので、他のサービスを指定することはできません。
     *
     * @param uuid 取得するキャラクタリスティックのUUID.
     * @return BluetoothGattCharacteristicオブジェクト.
     * @see android.bluetooth.BluetoothGattCharacteristic
     */
    protected final BluetoothGattCharacteristic getCharacteristic(BleConstants.GattUuid uuid)
    {
        // This always searches the delegating service given at construction, not a service derived
        // from uuid. A characteristic that belongs to another service is never found and yields
        // null.
        BluetoothGattService service = getService(mServiceUuid);
        // A missing service is treated the same as a missing characteristic, and both give null.
        return service != null ? service.getCharacteristic(uuid.getUuid()) : null;
    }

    /**
     * 共通 Control Point設定サービスを設定します.
     * @param allFeaturesServer 設定するオブジェクト. このオブジェクトが nullの場合は無効化されます.
     */
    public final void setAllFeaturesServer(RemoteCasioAllFeaturesServer allFeaturesServer) {
        mAllFeaturesServer = allFeaturesServer;
    }

    /**
     * 共通 Control Point設定サービスが設定されているか否かを判定します.
     * @return 設定されている場合はtrue, 以外の場合はfalse.
     */
    protected final boolean isUsedAllFeatures() { return mAllFeaturesServer != null; }

    /**
     * 指定したキャラクタリスティックに値を書き込みます.
     *
     * @param uuid 書き込むキャラクタリスティックのUUID.
     * @param value 書き込む値.
     * @param writeType 書き込み動作のタイプ.
     *                  BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSEなど.
     * @return {@code true} キューに追加成功.
     *         {@code false} キューに追加失敗.
     * @see android.bluetooth.BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)
     */
    protected final boolean writeCharacteristic(BleConstants.GattUuid uuid, byte[] value, int writeType)
    {
        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + uuid + ", value=" + Arrays.toString(value) + ", writeType=" + writeType);
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        // The value and write type are set on the characteristic object before it is queued. A
        // true result only means the request was handed to the wrapper; the outcome of the write
        // arrives later through the event hooks, not through this return value.
        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        mBluetoothGatt.writeCharacteristic(characteristic);

        return true;
    }

    /**
     * 指定したキャラクタリスティックに値を書き込みます.
     *
     * @param uuid 書き込むキャラクタリスティックのUUID.
     * @param value 書き込む値.
     * @param writeType 書き込み動作のタイプ.
     *                  BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSEなど.
     * @param waitingType 待機種別.
     * @return {@code true} キューに追加成功.
     *         {@code false} キューに追加失敗.
     * @see android.bluetooth.BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)
     */
    protected final boolean writeCharacteristic(
        BleConstants.GattUuid uuid, byte[] value, int writeType, BluetoothGattWrapper.WaitingType waitingType)
    {
        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + uuid + ", value=" + Arrays.toString(value)
            + ", writeType=" + writeType + ", waitingType=" + waitingType);
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        // This differs from the three-argument overload only in passing waitingType, which tells
        // the wrapper how to wait for this write.
        mBluetoothGatt.writeCharacteristic(characteristic, waitingType);

        return true;
    }

    /**
     * 指定したキャラクタリスティックに値を書き込みます.
     * 共通 Control Point設定サービスが設定されている場合はそちらへ書き込みを要求します.
     * @param uuid 書き込むキャラクタリスティックのUUID.
     * @param value 書き込む値.
     * @param writeType 書き込み動作のタイプ.
     * @param allFeaturesClass (共通Control Pointで使用可能な)クラス値.
     * @return {@code true} キューに追加成功.
     *         {@code false} キューに追加失敗.
     *
     * @see RemoteCasioAllFeaturesServer#writeRequest(byte, byte[])
     */
    protected final boolean writeCharacteristic(
        BleConstants.GattUuid uuid, byte[] value, int writeType, byte allFeaturesClass)
    {
        // Without the common server, allFeaturesClass is ignored and the write goes directly to
        // the characteristic.
        RemoteCasioAllFeaturesServer allFeaturesServer = mAllFeaturesServer;
        if (allFeaturesServer == null) {
            return writeCharacteristic(uuid, value, writeType);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + uuid
                + ", value=" + Arrays.toString(value) + ", writeType=" + writeType
                + ", allFeaturesClass=" + allFeaturesClass);
            // On this path, uuid and writeType are only logged. The server receives just the class
            // value and the bytes, and true is returned with no characteristic lookup.
            allFeaturesServer.writeRequest(allFeaturesClass, value);
            return true;
        }
    }

    /**
     * 指定したキャラクタリスティックから値を読み出します.
     *
     * @param uuid 読み出すキャラクタリスティックのUUID.
     * @return {@code true} キューに追加成功.
     *         {@code false} キューに追加失敗.
     * @see android.bluetooth.BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic)
     */
    protected final boolean readCharacteristic(BleConstants.GattUuid uuid)
    {
        Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + uuid);
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        mBluetoothGatt.readCharacteristic(characteristic);

        return true;
    }

    /**
     * 指定したキャラクタリスティックから値を読み出します.
     * 共通 Control Point設定サービスが設定されている場合はそちらへ読み出しを要求します.
     * @param uuid 読み出すキャラクタリスティックのUUID.
     * @param allFeaturesClass (共通Control Pointで使用可能な)クラス値.
     * @return {@code true} キューに追加成功.
     *         {@code false} キューに追加失敗.
     */
    protected final boolean readCharacteristic(BleConstants.GattUuid uuid, byte allFeaturesClass)
    {
        // Without the common server, allFeaturesClass is ignored and the read goes directly to the
        // characteristic.
        RemoteCasioAllFeaturesServer allFeaturesServer = mAllFeaturesServer;
        if (allFeaturesServer == null) {
            return readCharacteristic(uuid);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + uuid
                + ", allFeaturesClass=" + allFeaturesClass);
            // The uuid is only logged here, and the request carries no option bytes.
            allFeaturesServer.readRequest(allFeaturesClass, null);
            return true;
        }
    }

    /**
     * 共通 Control Point設定サービスを介して、指定したクラス値の値を読み出します.
     *
     * @param allFeaturesClass (共通Control Pointで使用可能な)クラス値.
     * @param option バイトデータ.
     * @return {@code true} キューに追加成功.
     *         {@code false} 共通 Control Point設定サービスが未設定.
     */
    protected final boolean readCharacteristic(byte allFeaturesClass, byte[] option)
    {
        // No characteristic UUID is given, so there is no direct GATT fallback. Without the common
        // server the request is dropped and false is returned.
        RemoteCasioAllFeaturesServer allFeaturesServer = mAllFeaturesServer;
        if (allFeaturesServer == null) {
            Log.w(Log.Tag.BLUETOOTH, "post readCharacteristic() AllFeaturesServer is null."
                + " allFeaturesClass=" + allFeaturesClass
                + ", option=" + CasioLibUtil.toHaxString(option));
            return false;
        } else {
            Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() allFeaturesClass=" + allFeaturesClass
                + ", option=" + CasioLibUtil.toHaxString(option));
            allFeaturesServer.readRequest(allFeaturesClass, option);
            return true;
        }
    }

    /**
     * 指定したキャラクタリスティックが持つディスクリプタに値を書き込みます.
     *
     * @param uuid ディスクリプタを保持するキャラクタリスティックのUUID.
     * @param descriptorUuid 書き込むディスクリプタのUUID.
     * @param value 書き込む値.
     * @return {@code true} キューに追加成功.
     *         {@code false} キューに追加失敗.
     * @see android.bluetooth.BluetoothGatt#writeDescriptor(BluetoothGattDescriptor)
     */
    protected final boolean writeDescriptor(
        BleConstants.GattUuid uuid, BleConstants.GattUuid descriptorUuid, byte[] value)
    {
        Log.d(Log.Tag.BLUETOOTH, "post writeDescriptor() CharUUID=" + uuid + ", DescUUID=" + descriptorUuid
            + ", value=" + Arrays.toString(value));
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        // The descriptor is looked up only under a characteristic of the delegating service. If
        // either lookup fails, false is returned and nothing is written.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid.getUuid());
        if (descriptor == null) {
            Log.w(Log.Tag.BLUETOOTH, "  descriptor is not found.");
            return false;
        }
        descriptor.setValue(value);
        mBluetoothGatt.writeDescriptor(descriptor);

        return true;
    }

    /**
     * onCharacteristicChangedイベントの通知を受け取ります. <br>
     * イベントを処理した場合はtrueを返すようにして、継承先の派生クラスでオーバーライドして使用します.
     * @param serviceUuid 変更があったサービスUUID値.
     * @param characteristicUuid 変更があったキャラクタリスティックUUID値.
     * @param value 変更があったキャラクタリスティック値.
     * @return 正常に処理した場合true, 以外の場合はfalse.
     */
    protected boolean onCharacteristicChanged(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value)
    {
        // This is the default for every event hook. False means this service did not handle the
        // event, so subclasses override only the events they handle.
        return false;
    }

    /**
     * onCharacteristicReadイベントの通知を受け取ります. <br>
     * イベントを処理した場合はtrueを返すようにして、継承先の派生クラスでオーバーライドして使用します.
     * @param serviceUuid 指定のサービスUUID値.
     * @param characteristicUuid 指定のキャラクタリスティックUUID値.
     * @param status 処理状態.
     * @param value 指定のキャラクタリスティック値.
     * @return 正常に処理した場合true, 以外の場合はfalse.
     */
    protected boolean onCharacteristicRead(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        return false;
    }

    /**
     * onCharacteristicWriteイベントの通知を受け取ります. <br>
     * イベントを処理した場合はtrueを返すようにして、継承先の派生クラスでオーバーライドして使用します.
     * @param serviceUuid 指定のサービスUUID値.
     * @param characteristicUuid 指定のキャラクタリスティックUUID値.
     * @param status 処理状態.
     * @param value 指定のキャラクタリスティック値.
     * @return 正常に処理した場合true, 以外の場合はfalse.
     */
    protected boolean onCharacteristicWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        return false;
    }

    /**
     * onDescriptorWriteイベントの通知を受け取ります. <br>
     * イベントを処理した場合はtrueを返すようにして、継承先の派生クラスでオーバーライドして使用します.
     * @param serviceUuid 指定のサービスUUID値.
     * @param characteristicUuid 指定のキャラクタリスティックUUID値.
     * @param descriptorUuid 指定のディスクリプタUUID値.
     * @param status 処理状態.
     * @return 正常に処理した場合true, 以外の場合はfalse.
     */
    protected boolean onDescriptorWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid,
        BleConstants.GattUuid descriptorUuid, int status)
    {
        return false;
    }
}
