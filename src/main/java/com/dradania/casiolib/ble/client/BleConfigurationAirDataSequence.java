package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * Runs the air data stages in order, DST, watch software with BLE firmware first, then GPS map and
 * on, on a dedicated HandlerThread. It ends through ISequenceCallback.
 */
public class BleConfigurationAirDataSequence {
    static final boolean DEBUG = false;
    /** 受け側処理時間軽減用タイマ */
    private static final long DEBUG_CALLBACK_DELAY = 10;   // デバッグ時のみ

    /**
     * Message codes are grouped by range: 1-18 transfer results, 30-55 setting reads and writes,
     * 60-70 change notifications, 90-93 user requests, 98-99 interrupts. New codes must not reuse
     * an existing value.
     */
    private static final int MSG_FINISH_READ_VERSION_INFORMATION = 1;
    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 5;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 6;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 8;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 9;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 11;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 12;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 13;
    private static final int MSG_FINISH_WRITE_VERSION_INFORMATION = 14;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;

    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 30;
    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE = 31;
    private static final int MSG_FINISH_READ_DST_SETTING = 32;
    private static final int MSG_FINISH_WRITE_DST_SETTING = 33;
    private static final int MSG_FINISH_READ_CITY_NAME = 34;
    private static final int MSG_FINISH_WRITE_CITY_NAME = 35;
    private static final int MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION = 36;
    private static final int MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION = 37;
    private static final int MSG_FINISH_READ_SETTING_FOR_BASIC = 38;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_BASIC = 39;
    private static final int MSG_FINISH_READ_SETTING_FOR_SENSOR = 40;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_SENSOR = 41;
    private static final int MSG_FINISH_READ_SETTING_FOR_ALM = 42;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_ALM = 43;
    private static final int MSG_FINISH_READ_SETTING_FOR_TMR = 44;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_TMR = 45;
    private static final int MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME = 46;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_STW_TARGET_TIME = 47;
    private static final int MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR = 48;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_PROGRAM_TMR = 49;
    private static final int MSG_FINISH_READ_SETTING_FOR_EXERCISE = 50;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_EXERCISE = 51;
    private static final int MSG_FINISH_READ_REMINDER_NAME = 52;
    private static final int MSG_FINISH_WRITE_REMINDER_NAME = 53;
    private static final int MSG_FINISH_READ_SETTING_FOR_REMINDER = 54;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_REMINDER = 55;

    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 60;
    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 61;
    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 62;
    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 63;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 64;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 65;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 66;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 67;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 68;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 69;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 70;

    private static final int MSG_USER_REQUEST_TIMEOUT = 90;
    private static final int MSG_USER_AIR_DATA_UPDATE = 91;         // <obj:AirData.Type>
    private static final int MSG_USER_AIR_DATA_NOT_UPDATE = 92;     // <obj:AirData.Type>
    private static final int MSG_USER_AIR_DATA_CANCEL_REQUEST = 93; // <obj:AirData.Type>

    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /**
     * Timeouts are in milliseconds: 5000 for a normal watch reply, 15000 for a sector end
     * confirmation, 10000 for a BLE result and 30000 for a user answer.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(15);
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

    private final GattClientService mGattClientService;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final int mKindsOfConnection;
    private final ISequenceCallback mCallback;
    private volatile Looper mHandlerThreadLooper;
    private final GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {
        @Override
        public void onAirDataUpdateAskResult(BluetoothDevice aDevice, AirData.Type aType, boolean aIsAccept) {
            // UIスレッドなどから呼ばれる
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onAirDataUpdateAskResult() device=" + aDevice + ", type=" + aType + ", update=" + aIsAccept);
            final BluetoothDevice destDevice = mWatchInfo.getDevice();
            // Answers for other devices are ignored, so several sequences can share the same user
            // interface callbacks.
            if (destDevice.equals(aDevice)) {
                // The handler is read once into a local because this runs on the UI thread while
                // the field may be set to null at any moment. If it is already null, the user's
                // answer is dropped.
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(aIsAccept ? MSG_USER_AIR_DATA_UPDATE : MSG_USER_AIR_DATA_NOT_UPDATE, aType));
                }
            }
        }

        @Override
        public void onAirDataUpdateCancelRequest(BluetoothDevice aDevice, AirData.Type aType) {
            // UIスレッドなどから呼ばれる
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onAirDataUpdateCancelRequest() device=" + aDevice + ", type=" + aType);
            final BluetoothDevice destDevice = mWatchInfo.getDevice();
            if (destDevice.equals(aDevice)) {
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_USER_AIR_DATA_CANCEL_REQUEST, aType));
                }
            }
        }
    };
    private final AirData mAirData = CasioLib.getInstance().getAirData();
    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private DstIdData mDstIdData = null;
    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private WatchSoftData mWatchSoftData = null;
    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;
    private MapData mMapData = null;
    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;

    /** [TYPE:メインスレッド]：メインスレッドで設定、メインスレッドでnullを設定 [TYPE:UIスレッド]：UIスレッドから参照、UIスレッドのみで操作 */
    private volatile Handler mCurrentHandler = null;
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private final WatchDataSequenceResultInfo mResultInfo;

    // スレッド間のInterrupt状態
    private enum WriteState {
        /** 書き込み中 */               WRITING,
        /** 書き込み完了 */             COMPLETED,
        /** ユーザのキャンセル要求 */   CANCEL_NORMAL,
        /** タイムアウト等のエラー */   CANCEL_ABNORMAL
    }

    private interface IOnWriteCallback {
        /**
         * 完了通知
         * @param aState 処理ステータス
         */
        void onWrite(WriteState aState);
    }

    private interface IOnLoadConditionDataCallback {
        /**
         * 読み込み完了通知
         * @param aInfo 読み込んだ時計の状態、失敗時はnull
         */
        void onLoad(ConditionDataInfo aInfo);
    }

    /**
     * Every path of updateAirData and writeWatchSetting ends in onFinish, including the early
     * returns.
     */
    public interface ISequenceCallback {
        void onFinish();
    }

    /**
     * インスタンスを構築します。
     * Builds an instance.
     * @param gattClientService Internal processing class
     * @param watchInfo Temporarily holds watch information
     * @param deviceType Device type of target watch
     * @param kindsOfConnection Type of connection for this connection
     * @param callback Interface for notification when processing is completed
     */
    public BleConfigurationAirDataSequence(GattClientService gattClientService, WatchInfo watchInfo, CasioLibUtil.DeviceType deviceType, int kindsOfConnection, ISequenceCallback callback) {
        mGattClientService = gattClientService;
        mWatchFeaturesService = gattClientService.getCasioWatchFeaturesService();
        mWatchInfo = watchInfo;
        mDeviceType = deviceType;
        mKindsOfConnection = kindsOfConnection;
        mCallback = callback;
        final AnalyticsServer analyticsServer = mGattClientService.getAnalyticsServer();
        // One result info object is kept by the analytics server and shared by every instance. It
        // is created only the first time.
        WatchDataSequenceResultInfo resultInfo = analyticsServer.getAirDataSequenceResultInfo();
        if (resultInfo == null) {
            resultInfo = new WatchDataSequenceResultInfo(gattClientService, deviceType);
            analyticsServer.setAirDataSequenceResultInfo(resultInfo);
        }
        mResultInfo = resultInfo;
    }

    /**
     * Obtains the data from the watch and the setting file and sends the data to the watch if it is determined that an update is necessary.
     * When processing is completed, the ISequenceCallback#onFinish() method passed at the time of construction is called.
     */
    public void updateAirData() {
        // Without the features service, no thread is started and no listener is registered. The
        // caller is notified at once.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish();
            return;
        }

        // AirData転送用Looper/スレッドの準備
        HandlerThread handlerThread = new HandlerThread("configuration-airdata-handler");
        handlerThread.start();
        // getLooper() waits until the new thread has prepared its Looper, so the field is non-null
        // once this returns.
        mHandlerThreadLooper = handlerThread.getLooper();

        // The listeners are registered before the first stage starts, so answers and notifications
        // from the watch are not missed.
        mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        updateDstData();
    }

    /**
     * 時計の設定情報を更新するかどうかを設定ファイルの記録に基づき判定し、更新する場合は送信します。
     * writeLimitTime を整理する処理も実施されるため、更新しない場合も呼び出しは必ず行って下さい。
     * 処理が完了すると、このインスタンス構築時に渡されたISequenceCallbackのonFinish()メソッドが呼ばれます。
     *
     * To determine whether to update the watch's configuration information based on the setting file, and send it if it updates.
     * Since processing for organizing writeLimitTime is also executed, be sure to make calls even if you do not update them.
     * When processing is completed, the onFinish() method of ISequenceCallback passed when this instance was constructed is called.
     */
    public void writeWatchSetting() {
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() not found CASIO Watch Features Service.");
            mCallback.onFinish();
            return;
        }

        // Only connection kind 5 writes settings. Every other kind still clears the limit, which
        // is why this method must be called even when nothing is to be written.
        if (mKindsOfConnection != 5) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() no update. kinds of connection is not target.");
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0);
            mCallback.onFinish();
            return;
        }

        final long writeLimitTime = mWatchInfo.getTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA);
        final long nowTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The stored limit is cleared before it is compared, so each limit allows at most one
        // write. A later call sees 0, which is below any current time, and returns without writing
        // until the limit is set again.
        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0);

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() writeLimitTime=" + writeLimitTime + ", current=" + nowTime);
        // The comparison is strict, so a limit equal to the current time still writes. With a
        // limit of 1000 ms, a current time of 999 or 1000 writes and 1001 skips.
        if (writeLimitTime < nowTime) { // 書き込み期限を過ぎている
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() no update.");
            mCallback.onFinish();   // 書き込み無し
            return;
        }

        // AirData転送用Looper/スレッドの準備
        HandlerThread handlerThread = new HandlerThread("configuration-airdata-handler");
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();

        mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        // The write state is ignored here. COMPLETED, user cancel and error all end the sequence
        // the same way.
        final IOnWriteCallback callback = new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState aState) {
                finish();
            }
        };
        writeWatchSetting(callback);
    }

    /**
     * Connection kinds 0, 1 and 5 count as manual. Only these write watch software, BLE firmware
     * or map data; the others only get a reconnect notification.
     */
    private boolean isManualConnection() {
        return (mKindsOfConnection == 0
                || mKindsOfConnection == 1
                || mKindsOfConnection == 5);
    }

    // DST Information Setting

    private void updateDstData() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData()");
        final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                // A null result means the condition read failed. The sequence ends without trying
                // any later stage.
                if (aInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData() failed load condition data.");
                    finish();
                } else if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                    // The files are loaded before the check because the check and the write use
                    // the loaded version, setting and data fields.
                    loadDstDataFiles();
                    if (checkUpdateDstData(aInfo)) {
                        writeDstData(aInfo);
                    } else {
                        nextFromDstData(aInfo);
                    }
                } else {
                    nextFromDstData(aInfo);
                }
            }
        };
        loadConditionData(callback);
    }

    private void nextFromDstData(ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromDstData()");
        // The previous stage's files are dropped before the next stage loads its own, so only one
        // stage's data is held at a time.
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;
        final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromDstData() failed load condition data.");
                    finish();
                } else if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                    loadWatchSoftFiles(aInfo);
                    if (checkUpdateWatchSoft(aInfo)) {
                        // A connection that is not manual is asked to reconnect and the sequence
                        // ends. Later stages such as the map are not checked in this run.
                        if (isManualConnection()) {
                            updateBleFirmBeforeWriteWatchSoft(aInfo);
                        }
                        else{
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, aInfo);
                            finish();
                        }
                    } else {
                        nextFromWatchSoft(aInfo);
                    }
                } else {
                    nextFromWatchSoft(aInfo);
                }
            }
        };
        // With null, the condition data is read again from the watch; otherwise the given data is
        // reused without another read. Inside onLoad, aInfo is the callback's own argument, not
        // this method's parameter.
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }

    /**
     * BLE firmware is written before watch software. Watch software follows only when the firmware
     * write ends COMPLETED; a cancel or an error ends the whole sequence.
     */
    private void updateBleFirmBeforeWriteWatchSoft(@NonNull final ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateBleFirmBeforeWriteWatchSoft()");
        if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
            loadBleFirmFiles();
            if (checkUpdateBleFirm(aInfo, true)) {
                if (isManualConnection()) {
                    // BLEファームの書き込み完了後にウォッチソフトを書き込む
                    writeBleFirm(aInfo, new IOnWriteCallback() {
                        @Override
                        public void onWrite(WriteState aState) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aState);
                            if (aState == WriteState.COMPLETED) {
                                writeWatchSoft(aInfo);
                            } else {
                                finish();
                            }
                        }
                    });
                }
                else {
                    sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                    finish();
                }
            } else {
                writeWatchSoft(aInfo);
            }
        } else {
            writeWatchSoft(aInfo);
        }
    }

    private void nextFromWatchSoft(ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromWatchSoft()");
        // Both BLE firmware and watch software fields are cleared, because the watch software
        // stage may have loaded BLE firmware files as well.
        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;
        mWatchSoftVersion = null;
        mWatchSoftSetting = null;
        mWatchSoftData = null;
        final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromWatchSoft() failed load condition data.");
                    finish();
                } else if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
                    loadGpsMapFiles();
                    if (checkUpdateGpsMap(aInfo)) {
                        // As with watch software, a map write happens only on a manual connection.
                        // Otherwise the user is asked to reconnect and the sequence ends.
                        if (isManualConnection())
                            writeGpsMap(aInfo);
                        else{
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
                            finish();
                        }
                    } else {
                        nextFromGpsMap(aInfo);
                    }
                } else {
                    nextFromGpsMap(aInfo);
                }
            }
        };
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }
}
