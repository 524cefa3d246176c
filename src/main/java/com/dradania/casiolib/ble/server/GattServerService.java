/*
 * Hosts a local Bluetooth GATT server next to a GattClientService and hands each incoming read or
 * write request to per-feature GattServiceBase handlers. onCreate registers a connection-state
 * listener and, if the adapter is already on, calls readyGattServer. readyGattServer closes any
 * earlier server, opens a new one, builds the handlers chosen by the library config and asks each
 * to register its own service. Bluetooth turning on schedules the same setup after a configured
 * delay, and turning off cancels that pending task. mGattServerServiceLock guards both the handler
 * map and the server reference, and onDestroy removes the listener and tears everything down.
 */
package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GATT Server Service 管理クラス。
 */
public class GattServerService {

    /**
     * Supplies the Context used to open the server, obtain system services and schedule delayed
     * tasks, and receives the state listener; it is fixed for the object's lifetime.
     */
    private final GattClientService mGattClientService;
    /**
     * Stays null if onCreate found no adapter; in that case no listener is registered and the
     * server is never opened.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created in onCreate on the calling thread and handed to every handler built in
     * readyGattServer; it is null if onCreate returned early.
     */
    private Handler mServiceHandler;
    /**
     * Holds at most one handler per GattService value. It is read and changed only under
     * mGattServerServiceLock, and the request callbacks work on a copy of it.
     */
    private final Map<GattService, GattServiceBase> mGattServicesMap;
    /**
     * Non-null only between a successful openGattServer in readyGattServer and the next
     * closeServices.
     */
    private BluetoothGattServer mBluetoothGattServer = null;

    /**
     * Registered on the client in onCreate and removed in onDestroy, so client events drive the
     * server's lifecycle.
     */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onChangedAdvertiseState(WatchInfo watchInfo) {
            // no function
        }

        /** コネクション状態変化通知。 */
        @Override
        public void onConnectionStateChange(ConnectionStateChangeArgs param) {
            // クライアント側で切断された場合はサーバー側の接続も切断する
            if (mBluetoothGattServer != null && param.mConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                Log.d(Log.Tag.BLUETOOTH, "disconnect from server.");
                // Uses the device carried in the event, so only that device's server-side link is
                // cancelled.
                mBluetoothGattServer.cancelConnection(param.mDevice);
            }
        }

        /** 端末 Bluetooth 状態変化通知。 */
        @Override
        public void onBluetoothStateChange(int state) {
            // Only STATE_ON and STATE_OFF act. Transitional states such as turning on or turning
            // off fall through and do nothing.
            if (state == BluetoothAdapter.STATE_ON) {
                // 端末 Bluetooth が有効になった場合
                // すぐにコールせずにディレイを掛けてコールする。
                mGattClientService.schedule("private/open_gatt_server", new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is checked again when the delayed task runs because it may
                        // have been switched off during the delay. The shared key
                        // "private/open_gatt_server" lets the STATE_OFF branch cancel this task.
                        if (mBluetoothAdapter.isEnabled()) {
                            // 有効状態を確認してから準備する。
                            readyGattServer();
                        }
                    }
                }, CasioLib.getInstance().getConfig().mOpenGattServerDelay);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // 端末 Bluetooth が無効になった場合

                mGattClientService.cancel("private/open_gatt_server");
            }
        }
    };

    /**
     * One lock covers both mGattServicesMap and mBluetoothGattServer. readyGattServer holds it
     * while calling closeServices, which takes it again; this works because Java monitors are
     * reentrant.
     */
    private final Object mGattServerServiceLock = new Object();

    /**
     * Every request callback follows the same pattern. It maps the raw UUIDs to GattUuid values,
     * offers the request to each handler in a snapshot of the map, stops at the first handler that
     * returns true, and otherwise replies GATT_REQUEST_NOT_SUPPORTED.
     */
    private final BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Server-side connection changes are only logged. Disconnect handling comes from the
            // client listener above.
            Log.d(Log.Tag.BLUETOOTH, "onConnectionStateChange - server device=" + device + ", status=" + status +
                    ", newState=" + newState);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicReadRequest UUID=" + characteristic.getUuid());
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            // 要求を処理したかどうかフラグ。
            boolean wasExec = false;
            // Gatt Service実行用
            Map<GattService, GattServiceBase> mapClone;
            // The lock is held only for the copy, so handler code runs without it and may call the
            // getters of this class without deadlocking.
            synchronized (mGattServerServiceLock) {
                // 各GattServiceで処理実行中にmGattServicesMapに触れた場合に同時編集を避けるためのコピー。
                // このコピーをメソッドを抜けるまでそのまま使う。
                mapClone = new HashMap<>(mGattServicesMap);
            }
            // 各GattServiceインスタンスで処理。
            for (Map.Entry<GattService, GattServiceBase> entryQ : mapClone.entrySet()) {
                // HashMap iteration order is unspecified. If two handlers accepted the same UUIDs,
                // which one answers would not be defined.
                GattServiceBase gattServiceInstance = entryQ.getValue();
                // 要求されたCharacteristicを処理可能なら実行。
                if (gattServiceInstance.onCharacteristicReadRequest(serviceUuid, characteristicUuid, device, requestId)) {
                    // 実行済とする。
                    wasExec = true;
                    // 1インスタンスでのみ実行対象とするためbreak;
                    break;
                }
            }
            // 要求へ対応していなかった場合、unknown情報を送信。
            if (!wasExec) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic read request. UUID=" + characteristic.getUuid());
                // The server is read under the lock into a local, so a concurrent closeServices
                // that nulls the field cannot cause a null dereference between the check and
                // sendResponse.
                BluetoothGattServer server;
                synchronized (mGattServerServiceLock) {
                    server = mBluetoothGattServer;
                }
                // If the server was closed in the meantime, no response is sent.
                if (server != null) {
                    // ERROR(0x06)を返す
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0,
                            new byte[0]);
                }
            }

        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            // The write path logs the whole payload and otherwise mirrors the read path, adding
            // the responseNeeded, offset and value arguments.
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWriteRequest UUID=" + characteristic.getUuid() +
                    ", responseNeeded=" + responseNeeded + ", value=" + Arrays.toString(value));
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            // 要求を処理したかどうかフラグ。
            boolean wasExec = false;
            // Gatt Service実行用
            Map<GattService, GattServiceBase> mapClone;
            synchronized (mGattServerServiceLock) {
                // 各GattServiceで処理実行中にmGattServicesMapに触れた場合に同時編集を避けるためのコピー。
                // このコピーをメソッドを抜けるまでそのまま使う。
                mapClone = new HashMap<>(mGattServicesMap);
            }
            // 各GattServiceインスタンスで処理。
            for (Map.Entry<GattService, GattServiceBase> entryQ : mapClone.entrySet()) {
                GattServiceBase gattServiceInstance = entryQ.getValue();
                // 要求されたCharacteristicを処理可能なら実行。
                if (gattServiceInstance.onCharacteristicWriteRequest(serviceUuid, characteristicUuid,
                        device, requestId, responseNeeded, offset, value)) {
                    // 実行済とする。
                    wasExec = true;
                    // 1インスタンスでのみ実行対象とするためbreak;
                    break;
                }
            }
            // 要求へ対応していなかった場合、unknown情報を送信。
            if (!wasExec) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic write request. UUID=" + characteristic.getUuid());
                // A write that needs no response, such as write-without-response, gets no reply
                // even when no handler took it.
                if (responseNeeded) {
                    BluetoothGattServer server;
                    synchronized (mGattServerServiceLock) {
                        server = mBluetoothGattServer;
                    }
                    // Unlike the read paths, which send offset 0 and an empty array, the write
                    // error reply echoes the request's offset and value.
                    if (server != null) {
                        // ERROR(0x06)を返す
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset,
                                value);
                    }
                }
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorReadRequest UUID=" + descriptor.getUuid());
            // The owning characteristic and its service are resolved so that handlers receive the
            // full service, characteristic and descriptor triple to match against.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            BleConstants.GattUuid descriptorUuid = BleConstants.GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            // 要求を処理したかどうかフラグ。
            boolean wasExec = false;
            // Gatt Service実行用
            Map<GattService, GattServiceBase> mapClone;
            synchronized (mGattServerServiceLock) {
                // 各GattServiceで処理実行中にmGattServicesMapに触れた場合に同時編集を避けるためのコピー。
                // このコピーをメソッドを抜けるまでそのまま使う。
                mapClone = new HashMap<>(mGattServicesMap);
            }
            // 各GattServiceインスタンスで処理。
            for (Map.Entry<GattService, GattServiceBase> entryQ : mapClone.entrySet()) {
                GattServiceBase gattServiceInstance = entryQ.getValue();
                // 要求されたDescriptorを処理可能なら実行。
                if (gattServiceInstance.onDescriptorReadRequest(serviceUuid, characteristicUuid,
                        descriptorUuid, device, requestId)) {
                    // 実行済とする。
                    wasExec = true;
                    // 1インスタンスでのみ実行対象とするためbreak;
                    break;
                }
            }
            // 要求へ対応していなかった場合、unknown情報を送信。
            if (!wasExec) {
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor read request. UUID=" + descriptor.getUuid());
                BluetoothGattServer server;
                synchronized (mGattServerServiceLock) {
                    server = mBluetoothGattServer;
                }
                if (server != null) {
                    // ERROR(0x06)を返す
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0,
                            new byte[0]);
                }
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorWriteRequest UUID=" + descriptor.getUuid() +
                    ", responseNeeded=" + responseNeeded + ", value=" + Arrays.toString(value));
            // Same resolution as the descriptor read path; only the handler method and the reply
            // rules differ.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            BleConstants.GattUuid descriptorUuid = BleConstants.GattUuid.getGattUuidFromUuid(descriptor.getUuid());

            // 要求を処理したかどうかフラグ。
            boolean wasExec = false;
            // Gatt Service実行用
            Map<GattService, GattServiceBase> mapClone;
            synchronized (mGattServerServiceLock) {
                // 各GattServiceで処理実行中にmGattServicesMapに触れた場合に同時編集を避けるためのコピー。
                // このコピーをメソッドを抜けるまでそのまま使う。
                mapClone = new HashMap<>(mGattServicesMap);
            }
            // 各GattServiceインスタンスで処理。
            for (Map.Entry<GattService, GattServiceBase> entryQ : mapClone.entrySet()) {
                GattServiceBase gattServiceInstance = entryQ.getValue();
                // 要求されたDescriptorを処理可能なら実行。
                if (gattServiceInstance.onDescriptorWriteRequest(serviceUuid, characteristicUuid,
                        descriptorUuid, device, requestId, responseNeeded, offset, value)) {
                    // 実行済とする。
                    wasExec = true;
                    // 1インスタンスでのみ実行対象とするためbreak;
                    break;
                }
            }

            // 要求へ対応していなかった場合、unknown情報を送信。
            if (!wasExec) {
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor write request. UUID=" + descriptor.getUuid());
                // As with characteristic writes, an unhandled descriptor write is answered only
                // when the client asked for a response.
                if (responseNeeded) {
                    BluetoothGattServer server;
                    synchronized (mGattServerServiceLock) {
                        server = mBluetoothGattServer;
                    }
                    if (server != null) {
                        // ERROR(0x06)を返す
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset,
                                value);
                    }
                }
            }
        }
    };

    /**
     * 追加する GATT Service の指定
     *
     * <ul>
     *     <li>KEY_COMMANDER_SERVICE</li>
     *     <li>WATCH_FEATURES_SERVICE</li>
     * </ul>
     */
    public enum GattService {
        /** KeyCommander Service */
        KEY_COMMANDER_SERVICE,
        /** WatchFeatures Service */
        WATCH_FEATURES_SERVICE,
    }

    // /////////////
    // フレームワーク
    // ////////////
    /**
     * コンストラクタ。
     *
     * @param clientService {@link GattClientService}
     */
    public GattServerService(GattClientService clientService) {
        // No Bluetooth work happens here; all setup waits for onCreate.
        mGattClientService = clientService;

        // A plain HashMap is enough because every access goes through mGattServerServiceLock or a
        // snapshot taken under it.
        mGattServicesMap = new HashMap<>();
    }

    /**
     * Service 作成通知。
     */
    public void onCreate() {
        Log.d(Log.Tag.BLUETOOTH, "onCreate() GattServerService");

        // The adapter is obtained through the client service. A null result means no listener, no
        // Handler and no server for this instance.
        this.mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);
        if (mBluetoothAdapter == null) {
            return;
        }

        // GattServer用ハンドラ取得
        this.mServiceHandler = new Handler();
        // コネクション状態変化通知登録
        mGattClientService.addOnConnectionStateChangeListener(this.mOnConnectionStateChangeListener);

        // If Bluetooth is off now, setup waits for the STATE_ON event handled by the listener.
        if (mBluetoothAdapter.isEnabled()) {
            // 既に端末 Bluetooth が有効な場合はすぐ準備。
            readyGattServer();
        }
    }

    /**
     * Service 破棄通知。
     */
    public void onDestroy() {
        Log.d(Log.Tag.BLUETOOTH, "onDestroy() GattServerService");

        // コネクション状態変化通知送信解除
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

        // Also runs when onCreate returned early; with an empty map and a null server it only
        // logs.
        closeServices();
    }

    /**
     * 管理対象の GATT Server サービスをすべてクローズ
     */
    private void closeServices() {
        synchronized (mGattServerServiceLock) {
            Log.d(Log.Tag.BLUETOOTH, "closeServices()");

            // GATT Service Closeを通知
            for (Map.Entry<GattService, GattServiceBase> entryQ : mGattServicesMap.entrySet()) {
                GattServiceBase gattServiceInstance = entryQ.getValue();
                // Each handler releases its own resources first (KeyCommanderService unregisters
                // its receiver). The map is then cleared, so the getters return null afterwards.
                gattServiceInstance.close();
            }
            mGattServicesMap.clear();

            // サーバーサービスのクローズ
            if (mBluetoothGattServer != null) {
                // 全サービスを削除
                mBluetoothGattServer.clearServices();
                // GATTサーバーをクローズ
                mBluetoothGattServer.close();
                // nullクリア
                mBluetoothGattServer = null;
            }
        }
    }

    // /////////////
    // 準備
    // ////////////

    /**
     * GATT server の準備。
     */
    private void readyGattServer() {
        // The whole rebuild runs under the lock, so request callbacks never copy a half-built map.
        synchronized (mGattServerServiceLock) {
            // 一度全てクローズ
            closeServices();

            // The config array is wrapped only to use contains. Duplicate entries make no
            // difference, since each type is built at most once below.
            List<GattService> useGattServicesList = Arrays.asList(CasioLib.getInstance().getConfig().mUseGattService);
            // 設定から追加するGATT Serviceのリストを取得して使用するものが存在しなければ終了
            if (useGattServicesList.isEmpty()) {
                // Returning here leaves the previous server closed and no handlers in place.
                return;
            }

            // 準備処理とする
            Log.d(Log.Tag.BLUETOOTH, "readyGattServer()");
            // The system BluetoothManager is fetched from the client service's Context.
            BluetoothManager bluetoothManager = (BluetoothManager) mGattClientService.getSystemService(Context.BLUETOOTH_SERVICE);
            // GATT サーバを開く (通知先を登録する）
            mBluetoothGattServer = bluetoothManager.openGattServer(mGattClientService, mGattServerCallbacks);
            // openGattServer can return null. The field then stays null and the map stays empty,
            // so the getters return null.
            if (mBluetoothGattServer == null) {
                Log.w(Log.Tag.BLUETOOTH, "BluetoothGattServer is null.");
                return;
            }
            Log.d(Log.Tag.BLUETOOTH, "open Gatt Server.");

            // 設定に従って追加するGATT Serviceを切り替える
            if (useGattServicesList.contains(GattService.KEY_COMMANDER_SERVICE)) {
                // KEY Commander Service 関連実装
                KeyCommanderService keyCommanderService = new KeyCommanderService(mBluetoothGattServer, this,
                        mServiceHandler);
                // Each handler receives the newly opened server, this object and the shared
                // Handler.
                mGattServicesMap.put(GattService.KEY_COMMANDER_SERVICE, keyCommanderService);
            }
            if (useGattServicesList.contains(GattService.WATCH_FEATURES_SERVICE)) {
                // WATCH Features Service 関連実装
                WatchFeaturesService wfService = new WatchFeaturesService(mBluetoothGattServer, this,
                        mServiceHandler);
                // Handlers are built in a fixed order, but the registration loop below walks the
                // HashMap in no defined order.
                mGattServicesMap.put(GattService.WATCH_FEATURES_SERVICE, wfService);
            }

            // GattServerへ各GattServiceを登録
            for (Map.Entry<GattService, GattServiceBase> entryQ : mGattServicesMap.entrySet()) {
                GattServiceBase gattServiceInstance = entryQ.getValue();
                // requestRegisterService only sends the add request to the server. Completion is
                // not awaited here.
                gattServiceInstance.requestRegisterService();
            }
        }
    }

    /**
     * {@link GattClientService} を取得。
     *
     * @return {@link GattClientService}
     */
    public GattClientService getGattClientService() {
        return mGattClientService;
    }

    /**
     * KeyCommander Serviceを取得。
     *
     * @return {@link KeyCommanderService}
     */
    public KeyCommanderService getKeyCommanderService() {
        synchronized (mGattServerServiceLock) {
            // Returns null when the service is not configured or no server is open. Only a
            // KeyCommanderService is ever stored under this key, which is what the cast relies on.
            return (KeyCommanderService) mGattServicesMap.get(GattService.KEY_COMMANDER_SERVICE);
        }
    }

    /**
     * Watch Features Serviceを取得。
     *
     * @return {@link WatchFeaturesService}
     */
    public WatchFeaturesService getWatchFeaturesService() {
        synchronized (mGattServerServiceLock) {
            // Returns null when the service is not configured or no server is open; the cast
            // relies on WatchFeaturesService being the only type stored under this key.
            return (WatchFeaturesService) mGattServicesMap.get(GattService.WATCH_FEATURES_SERVICE);
        }
    }
}
