/*
 * Transfers update data to a BLE watch in stages, then reads or restores the watch's settings,
 * with the steps run as messages on one HandlerThread. updateAirData() walks the stages in order:
 * DST, watch software (optionally preceded by BLE firmware), GPS map, two firmware images, and BLE
 * firmware last. Each stage loads local files and compares their versions with the condition data
 * read from the watch, then writes through writeData(), posts a reconnect notice, or moves on.
 * Each phase installs its own Handler in mCurrentHandler, and WatchFeatureServiceListener turns
 * GATT results and notifications into message ids for whichever handler is current. WriteData cuts
 * the payload into sectors, 256-byte packets with a CRC, and MTU-sized chunks, and finish() tears
 * everything down.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirData.Type;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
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
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import jp.co.casio.crc.CalcCrcApi;

// Drives the sequence of writing air data to the watch.
/**
 * Runs the air data stages in order, DST, watch software with BLE firmware first, then GPS map and
 * on, on a dedicated HandlerThread. It ends through ISequenceCallback.
 * <p>
 * Runs the air data stages in a fixed order. Each stage clears its own fields, gets condition data
 * from the watch if it was not passed in, decides whether an update is needed, and then writes,
 * defers or moves to the next stage. Every failure path ends in finish().
 * <p>
 * config シーケンス
 * <p>
 * Drives the air-data transfer with a watch as a chain of handler messages on
 * mHandlerThreadLooper: each BLE result message issues the next request, and message 99 ends the
 * chain as a failure.
 * <p>
 * Drives the air-data exchange one step at a time through mCurrentHandler. Each request method
 * either starts one BLE read or write and arms a timeout, or posts a message straight away so the
 * sequence never stalls. It posts the step's own message id when the device type lacks the
 * feature, and 99 when there is nothing cached to write. Step ids run in read/write pairs from 34
 * (city name read) to 55 (reminder setting write), and the DST write uses 33.
 * <p>
 * BLEシーケンス（AirDataConfiguration関係）。
 */
@SuppressWarnings("unused")
public class BleConfigurationAirDataSequence {
    static final boolean DEBUG = false;
    /** 受け側処理時間軽減用タイマ */
    private static final long DEBUG_CALLBACK_DELAY = 10;   // デバッグ時のみ

    /**
     * The handlers switch on these numbers as literals, not on the constant names, and the
     * listener and request methods hard-code them too. Renumbering a constant here changes nothing
     * unless every case label, every callbackMsg assignment and every hasMessages check is changed
     * with it. Ids 1 to 18 are completions of GATT reads and writes. Of these, 3 to 13 and 15 to
     * 18 are picked from one-time ids that the request methods register just before each write.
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

    /**
     * Ids 30 to 55 are results of single settings characteristics and are used only by the
     * handlers in readWatchSetting() and writeWatchSetting(IOnWriteCallback). Even ids are read
     * results and odd ids are write results, and the listener maps each callback to a fixed id
     * whatever phase is running.
     */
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

    /**
     * Ids 60 to 66 come from a DataRequestSP change notification whose category equals the
     * listener's target category, chosen by its command byte. Ids 67 to 70 come from a Convoy
     * notification, chosen by its kind-of-data byte. A notification that matches none of these is
     * posted as 99 instead.
     */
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

    /**
     * Id 90 is the delayed timeout for the user's answer. Ids 91 to 93 are posted from
     * mAirDataUserInterface with the AirData.Type in obj, so the write handler can ignore answers
     * that are about a different type.
     */
    private static final int MSG_USER_REQUEST_TIMEOUT = 90;
    private static final int MSG_USER_AIR_DATA_UPDATE = 91;         // <obj:AirData.Type>
    private static final int MSG_USER_AIR_DATA_NOT_UPDATE = 92;     // <obj:AirData.Type>
    private static final int MSG_USER_AIR_DATA_CANCEL_REQUEST = 93; // <obj:AirData.Type>

    /**
     * 98 starts a normal cancel by writing a fail-reason Convoy with true. 99 is the abnormal
     * path: every request method posts it as a delayed timeout, and callHandler posts it at once
     * when a GATT status is non-zero.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /**
     * Timeouts are in milliseconds: 5000 for a normal watch reply, 15000 for a sector end
     * confirmation, 10000 for a BLE result and 30000 for a user answer.
     * <p>
     * Reply timeout for most watch steps. Message 98 is posted with this delay as a watchdog, and
     * each expected reply removes it first.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Used only after the last chunk of the last packet of a sector has been written, while the
     * handler waits for the watch's sector-end notification (65).
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(15);
    /**
     * Posted as a delayed 99 by each request method. The listener's callHandler removes any
     * pending 99 before it queues the real result, so the timeout fires only when no callback at
     * all arrives within 10 s.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    /**
     * Armed as message 90 when the watch reports start state 0 for a non-DST type. Messages 91 and
     * 92 act only while this 90 is still queued, so an answer that arrives after 30 s is dropped.
     */
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

    /**
     * Also used as the Android Context for string resources, for loading local air data files and
     * for posting notifications.
     */
    private final GattClientService mGattClientService;
    /**
     * Taken from the service in the constructor and possibly null. Both public entry points check
     * it first and return through mCallback without starting a thread.
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    /**
     * Decides which stages run and which settings characteristics are read or written. Its flags
     * are consulted on every request, so one run follows one fixed device type.
     */
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * Values 0, 1 and 5 count as manual connections and allow writes. Only 3 can post a reconnect
     * notice, and only 5 lets writeWatchSetting() write settings back.
     */
    private final int mKindsOfConnection;
    private final ISequenceCallback mCallback;
    /**
     * Created by whichever public entry point starts a run, and quit by finish(). Every Handler of
     * a run is built on this one looper, so all phases, timeouts and user answers are handled on
     * the same thread, one message at a time.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * Called from other threads, such as the UI thread. It does no work itself: it forwards the
     * answer as a message, so the decision is taken on the looper thread by the write handler that
     * is current.
     */
    private final GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {
        @Override
        public void onAirDataUpdateAskResult(BluetoothDevice aDevice, AirData.Type aType, boolean aIsAccept) {
            // UIスレッドなどから呼ばれる
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onAirDataUpdateAskResult() device=" + aDevice + ", type=" + aType + ", update=" + aIsAccept);
            // Answers about any other watch are ignored. The comparison calls equals on the device
            // stored in mWatchInfo.
            final BluetoothDevice destDevice = mWatchInfo.getDevice();
            if (destDevice.equals(aDevice)) {
                // Read once into a local because the volatile field can be replaced by a new phase
                // between the null check and the send.
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    // 91 means accepted and 92 means declined. The write handler checks both that
                    // its 90 timeout is still pending and that the type matches before it acts.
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
                    // Handled as 93, which only sets a flag in the write handler. The transfer is
                    // actually stopped at the next sector end that the watch accepts.
                    handler.sendMessage(handler.obtainMessage(MSG_USER_AIR_DATA_CANCEL_REQUEST, aType));
                }
            }
        }
    };
    /** アプリライブラリのローカルデータです。 */
    private final AirData mAirData = CasioLib.getInstance().getAirData();
    /** 保持している DST 系のバージョンです。 */
    private DstIdVersion mDstIdVersion = null;
    /** 各条件を格納している設定です。 */
    private DstIdSetting mDstIdSetting = null;
    /** DSTデータです。 */
    private DstIdData mDstIdData = null;
    /**
     * The version, setting and data fields of each stage are filled together by that stage's load
     * method only when all three files load. They are set back to null by the nextFrom* method
     * that leaves the stage.
     */
    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private WatchSoftData mWatchSoftData = null;
    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;
    private MapData mMapData = null;
    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;
    /**
     * This stage has no data field. loadSonyFirmData reads these two later, on the looper thread,
     * to pick the file for the area number the watch reports during the write.
     */
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;

    /**
     * [TYPE:メインスレッド]：メインスレッドで設定、メインスレッドでnullを設定 [TYPE:UIスレッド]：UIスレッドから参照、UIスレッドのみで操作
     * <p>
     * Volatile because other threads read it to post watch events. Every message for the running
     * write goes to whichever handler is stored here.
     * <p>
     * Volatile so a handler set from another thread is seen here. Each request method reads it
     * once into a local, so all of that call's messages go to the same handler even if the field
     * changes mid-call.
     */
    private volatile Handler mCurrentHandler = null;
    /**
     * One listener serves every phase of the run. Each phase resets its target category before its
     * first request, and each write registers its expected callback id just before starting.
     */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    /**
     * The constructor reuses the instance stored on the analytics server when there is one, so
     * results from several sequences for the same service collect in one object.
     */
    private final WatchDataSequenceResultInfo mResultInfo;

    // スレッド間のInterrupt状態
    /**
     * {@link IOnWriteCallback#onWrite} メソッドの引数次の書き込み状態を表します。
     * Only COMPLETED counts as success. Callers go on to the next stage on COMPLETED and call
     * finish() on any other state.
     */
    private enum WriteState {
        /** 書き込み中 */               WRITING,
        /** 書き込み完了 */             COMPLETED,
        /** ユーザのキャンセル要求 */   CANCEL_NORMAL,
        /** タイムアウト等のエラー */   CANCEL_ABNORMAL
    }

    /**
     * onFinish() runs on the caller's thread when a public entry point returns early, and on the
     * looper thread when finish() ends the run.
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
        // A new result info is created and registered on the analytics server only when none is
        // stored yet. Any later sequence then writes into the same object.
        final AnalyticsServer analyticsServer = mGattClientService.getAnalyticsServer();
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
        // Without the features service no listener can be registered, so the caller is released at
        // once, on its own thread, and no looper is created.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish();
            return;
        }

        // AirData転送用Looper/スレッドの準備
        HandlerThread handlerThread = new HandlerThread("configuration-airdata-handler");
        // getLooper() blocks until the new thread has prepared its looper, so mHandlerThreadLooper
        // is usable by every Handler created after this.
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();

        // Both registrations are undone only in finish(). Every path from here on ends there, so
        // an added branch must also end in finish() or the listeners stay registered.
        mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        // Starts the stage chain. The first stage reads version information and watch condition
        // before any file is loaded.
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

        // Only connection kind 5 writes settings back. For any other kind the stored limit is
        // cleared to 0, so a later kind-5 connection sees a limit in the past and writes nothing.
        if (mKindsOfConnection != 5) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() no update. kinds of connection is not target.");
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0);
            mCallback.onFinish();
            return;
        }

        // The limit is read and then cleared at once, so each limit set by readWatchSetting allows
        // at most one write-back. Example: settings read at 10:00 give a limit of 11:00; a kind-5
        // connection at 10:40 writes, but one at 11:10 finds 'writeLimitTime < nowTime' and skips.
        final long writeLimitTime = mWatchInfo.getTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA);
        final long nowTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0);

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() writeLimitTime=" + writeLimitTime + ", current=" + nowTime);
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

        // Whatever state the settings write ends in, the run ends through finish(); no stage
        // follows a write-back.
        final IOnWriteCallback callback = new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState aState) {
                finish();
            }
        };
        writeWatchSetting(callback);
    }

    /**
     * On any other kind, a stage that needs an update only calls
     * sendPleaseReconnectForAirDataUpdateNotification() and ends the run, so later stages are not
     * tried on that connection.
     */
    private boolean isManualConnection() {
        return (mKindsOfConnection == 0
                || mKindsOfConnection == 1
                || mKindsOfConnection == 5);
    }

    // DST Information Setting

    private void updateDstData() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData()");
        // The condition data is read fresh at the start of every run. Later stages get it as an
        // argument and read it again only when they are passed null after a completed write.
        final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                // null means that reading the version information or the watch condition failed or
                // timed out in loadConditionData. The run ends without trying any stage.
                if (aInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData() failed load condition data.");
                    finish();
                } else if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                    // Files are loaded only when the type is enabled for this device. If any DST
                    // file is missing, the fields stay null and checkUpdateDstData() returns
                    // false, so the chain simply moves on.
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
        // Releases the DST files, which are no longer needed once this stage is past. Every
        // nextFrom* method starts the same way for its own stage.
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
                        // Watch software is written only on a manual connection. Otherwise the
                        // user may get a reconnect notice and the run ends here, so the map and
                        // firmware stages are not checked on this connection.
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
        // After a completed write the watch's version information has changed, so callers pass
        // null to force a new read. The DST-disabled and no-update paths pass the condition data
        // they already have.
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }

    private void updateBleFirmBeforeWriteWatchSoft(@NonNull final ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateBleFirmBeforeWriteWatchSoft()");
        if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
            loadBleFirmFiles();
            // true asks for BLE firmware configured to go before watch software. The same files
            // are checked again with false in nextFromCasioFirm, and the setting's flag lets only
            // one of the two checks pass.
            if (checkUpdateBleFirm(aInfo, true)) {
                if (isManualConnection()) {
                    // BLEファームの書き込み完了後にウォッチソフトを書き込む
                    writeBleFirm(aInfo, new IOnWriteCallback() {
                        @Override
                        public void onWrite(WriteState aState) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aState);
                            if (aState == WriteState.COMPLETED) {
                                // Watch software is written only after the BLE firmware write
                                // reports COMPLETED. Any other state ends the run, so watch
                                // software is not sent on top of a failed BLE firmware write.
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
        // The BLE firmware fields are cleared here too, because the write of BLE firmware before
        // watch software fills them in this stage.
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
                    // An update is needed if the map version or the time zone/DST table version on
                    // the watch is older. The same manual-connection rule as for watch software
                    // decides between writing and a reconnect notice.
                    if (checkUpdateGpsMap(aInfo)) {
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

	/**
	 * <p>
	 * 現在のコンディションデータをリモートから取得した際に使用されるコールバックです。
	 * </p>
	 */
	private interface IOnLoadConditionDataCallback {

		/**
		 * <p>
		 * 本処理では、コンディションデータの取得結果を通知します。
		 * </p>
		 * 
		 * @param aLoadedData
		 *            取得したデータ。<br>
		 *            nullの場合には、データの取得に失敗したということを表します。
		 */
		void onLoad(ConditionDataInfo aLoadedData);

	}

	/**
	 * <p>
	 * 書き込み時に使用されるコールバックです。
	 * </p>
	 */
	private interface IOnWriteCallback {

		/**
		 * <p>
		 * 本処理では、書き込みの終了を通知します。
		 * </p>
		 * 
		 * @param aState
		 *            書き込み状態。<br>
		 *            {@link WriteState#COMPLETED} 以外の場合には、書き込み途中に中断されたことを表します。<br>
		 *            {@link WriteState#COMPLETED} の場合のみ書き込み成功と判断して構いません。
		 */
		void onWrite(WriteState aState);
	}

	/**
	 * <p>
	 * 書き込み時に使用するデータ情報を格納するクラスです。
	 * </p>
	 * Inputs for one write. mTotalDataLength is the full size; the size still to send is derived
	 * from it once the watch reports its offset sector.
	 */
	private static class WriteDataInfo {
		public WriteAirDataType mDataType;
		/**
		 * A copy of the watch's own version information with only this type's version fields
		 * replaced. It is written to the watch after the user or the DST path accepts the start
		 * and before any data is sent.
		 */
		public byte[] mVersionInformation;
		/**
		 * The full size that is sent in the air-data information Convoy. It comes from the setting
		 * file, and for DST it also includes the 0x200-byte rule block placed in front of the
		 * data.
		 */
		public long mTotalDataLength;
		/**
		 * Both acceptor values come from the setting file and are passed unchanged into the
		 * air-data information Convoy.
		 */
		public int mAcceptor1;
		public int mAcceptor2;
		/**
		 * null for the firmware that is chosen per area. WriteData then starts with an empty
		 * array, and case 68 installs the file for the reported area before the sectors are cut.
		 */
		public byte[] mData;
	}

	private void nextFromGpsMap(ConditionDataInfo aConditionDataInfo) {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap()");
		// Clears the map files before the next stage loads its own data.
		mMapVersion = null;
		mMapSetting = null;
		mMapData = null;
		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {

			@Override
			public void onLoad(ConditionDataInfo aLoadedData) {
				if (aLoadedData == null) {
					Log.w(Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap() failed load condition data.");
					finish();
				} else {
					// A type that is not enabled for this device type skips straight to the next
					// stage without loading files.
					if (isEnableAirDataForDeviceType(Type.SONY_FIRM, mDeviceType) == false) {
						nextFromSonyFirm(aLoadedData);
					} else {
						// Only version and setting load here. The data file depends on an area
						// number that the watch reports later, during the write.
						loadSonyFirmFiles();
						if (checkUpdateSonyFirm(aLoadedData) == true) {
							if (isManualConnection() == true) {
								writeSonyFirm(aLoadedData);
							} else {
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aLoadedData);
								finish();
							}
						} else {
							nextFromSonyFirm(aLoadedData);
						}
					}
				}
			}
		};
		if (aConditionDataInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aConditionDataInfo);
		}
	}

	private void nextFromSonyFirm(ConditionDataInfo aConditionDataInfo) {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromSonyFirm()");
		// Only version and setting were loaded for this stage, so there is no data field to clear.
		mSonyFirmVersion = null;
		mSonyFirmSetting = null;
		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {

			@Override
			public void onLoad(ConditionDataInfo aLoadedData) {
				if (aLoadedData == null) {
					Log.w(Tag.BLUETOOTH, "AirDataSequence - nextFromSonyFirm() failed load condition data.");
					finish();
				} else {
					// Same pattern as the other stages: disabled, then load, then check, then
					// write or notify or move on.
					if (isEnableAirDataForDeviceType(Type.CASIO_FIRM, mDeviceType) == false) {
						nextFromCasioFirm(aLoadedData);
					} else {
						loadCasioFirmFiles();
						if (checkUpdateCasioFirm(aLoadedData) == true) {
							if (isManualConnection() == true) {
								writeCasioFirm(aLoadedData);
							} else {
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM,
										aLoadedData);
								finish();
							}
						} else {
							nextFromCasioFirm(aLoadedData);
						}
					}
				}
			}
		};
		if (aConditionDataInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aConditionDataInfo);
		}
	}

	private void nextFromCasioFirm(ConditionDataInfo aConditionDataInfo) {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm()");
		mCasioFirmVersion = null;
		mCasioFirmSetting = null;
		mCasioFirmData = null;
		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {

			@Override
			public void onLoad(ConditionDataInfo aLoadedData) {
				if (aLoadedData == null) {
					Log.w(Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm() failed load condition data.");
					finish();
				} else {
					// BLE firmware is checked a second time here, with aIsBeforeWatchSoft false. A
					// BLE image whose setting says it does not go before watch software is written
					// only at this point, last in the run.
					if (isEnableAirDataForDeviceType(Type.BLE_FIRM, mDeviceType) == false) {
						nextFromBleFirm();
					} else {
						loadBleFirmFiles();
						if (checkUpdateBleFirm(aLoadedData, false) == true) {
							if (isManualConnection() == true) {
								writeBleFirm(aLoadedData, new IOnWriteCallback() {

									@Override
									public void onWrite(WriteState aState) {
										Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm() writeBleFirm completed state=" + aState);
										if (aState == WriteState.COMPLETED) {
											// Success leads to the end of the run. Any other state
											// also ends it, through finish().
											nextFromBleFirm();
										} else {
											finish();
										}
									}
								});
							} else {
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aLoadedData);
								finish();
							}
						} else {
							nextFromBleFirm();
						}
					}
				}
			}
		};
		if (aConditionDataInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aConditionDataInfo);
		}
	}

	private void nextFromBleFirm() {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromBleFirm()");
		// Last stage: drops the BLE firmware references and ends the run the normal way.
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		finish();
	}

	private void finish() {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - finish()");
		// Looper.quit() discards all pending messages, delayed ones included, so no queued 98, 99
		// or user-timeout message can run after onFinish(). Posts made after this are not handled.
		mHandlerThreadLooper.quit();
		// Removing both listeners stops user answers and watch callbacks from reaching the
		// handlers. mCurrentHandler itself keeps its last value.
		mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
		mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		mCallback.onFinish();
	}

	/**
	 * <p>
	 * 処理対処の端末に対して、当該エアデータがサポートされているか否かを返します。
	 * </p>
	 * 
	 * @param aType
	 *            エアデータの種類
	 * @param aDeviceType
	 *            デバイスタイプ
	 * @return true：サポート、false：未サポート
	 * @see AirData#isEnableAirDataForDeviceType
	 */
	private static boolean isEnableAirDataForDeviceType(AirData.Type aType, CasioLibUtil.DeviceType aDeviceType) {
		if (AirData.isEnableAirDataForDeviceType(aType, aDeviceType) == true) {
			return true;
		} else {
			// Only logs the refusal. The decision itself is made by
			// AirData.isEnableAirDataForDeviceType.
			Log.d(Tag.BLUETOOTH, "AirDataSequence - isEnableAirDataForDeviceType() return false. airDataType="
					+ aType + ", deviceType" + aDeviceType);
			return false;
		}
	}

	private void loadDstDataFiles() {
		final GattClientService service = mGattClientService;
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		// Each file is loaded only if the one before it loaded. The version's preset flag chooses
		// where the setting and data files are read from, and the data file name comes from the
		// setting.
		final DstIdVersion version = DstIdVersion.load(service, deviceType);
		final DstIdSetting setting = version == null ? null : DstIdSetting.load(service, version.isUsePreset(),
				deviceType);
		final DstIdData data = setting == null ? null : DstIdData.load(service, version.isUsePreset(), deviceType,
				setting.getFileName());

		// All or nothing: a partial load leaves the fields as they were, which is null at the
		// start of a run and after each nextFrom* method.
		if (version == null || setting == null || data == null) {
			// 何もしない
		} else {
			mDstIdVersion = version;
			mDstIdSetting = setting;
			mDstIdData = data;
		}
	}

	private boolean checkUpdateDstData(ConditionDataInfo aConditionDataInfo) {
		if (mDstIdVersion == null || mDstIdSetting == null) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() nothing data.");
			return false;
		}
		// Force update bypasses the enable flag and the version comparison, but not the
		// requirement that version and setting files exist.
		if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.DST_INFO) == true) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() setting is force update.");
			return true;
		}
		if (mDstIdSetting.isEnable() == false) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() setting is disable.");
			return false;
		}

		// 特定の端末においては <i>DST ID</i> のバージョンを参照しない
		final boolean checkDstId = mDeviceType.isNoCheckAirDataVersionDstId() == false;
		final int watchDstVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int localDstVersion = mAirData.getDstInfo().getDstVersion().getWatchVersion();
		final int watchDstId = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aConditionDataInfo
				.getVersionInformation());
		final int localDstId = mDstIdVersion.getAppVersion();
		Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() checkDstId=" + checkDstId + ", dst-ver watch="
				+ watchDstVersion + ", app=" + localDstVersion + ", dst-id watch=" + watchDstId + ", app="
				+ localDstId);
		// A negative value means a version that cannot be used, from the watch or locally. The
		// stage is then skipped rather than risking a write on bad data.
		if (watchDstVersion < 0 || localDstVersion < 0) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() invalid version data.");
			return false;
		}
		if (checkDstId == true) {
			if (watchDstId < 0 || localDstId < 0) {
				Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() invalid version data.");
				return false;
			}
		}
		// An update is needed if either value on the watch is older. Example: watch DST version 3
		// and local 3, watch DST ID 10 and local 12, with ID checking on. 3 < 3 is false but 10 <
		// 12 is true, so the DST data is written.
		if (watchDstVersion < localDstVersion || (checkDstId == true && watchDstId < localDstId)) {
			return true;
		} else {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() no update.");
			return false;
		}
	}

	private void writeDstData(ConditionDataInfo aConditionDataInfo) {
		WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
		// Copying keeps every other version field exactly as the watch reported it. Only the DST
		// version and DST ID fields are replaced with the values being sent.
		byte[] buffer = Arrays.copyOf(aConditionDataInfo.getVersionInformation(),
				aConditionDataInfo.getVersionInformation().length);
		RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(buffer, mAirData.getDstInfo()
				.getDstVersion().getWatchVersion());
		RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.setVersion(buffer, mDstIdVersion.getAppVersion());
		writeDataInfo.mVersionInformation = buffer;
		// The payload is a 0x200-byte rule block followed by the DST data. The length announced to
		// the watch is 512 plus the setting file's data length, not dstData.length.
		writeDataInfo.mTotalDataLength = 0x200L + mDstIdSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();
		byte[] dstData = mDstIdData.getData();
		byte[] data = new byte[0x200 + dstData.length];
		// Any byte of the rule block that no rule covers stays 0xFF.
		Arrays.fill(data, 0, 0x200, (byte) 0xFF);
		// DST_RULE_2 の書き込み処理
		DstRules dstRules = DstRules.loadDstRules(mGattClientService, AirDataConfig.DstInfoFiles.DstRule.RULE_2);
		// An empty rule list ends the run before any handler is set up for this write, so nothing
		// is sent to the watch.
		if (dstRules.getSize() == 0) {
			Log.w(Tag.BLUETOOTH, "failed load dst_rule_2 file.");
			finish();
			return;
		}
		int offset = 0x0000;
		// Rules are packed back to back from offset 0. Their combined length must fit in the 0x200
		// bytes reserved before the DST data.
		for (int loop = 0, size = dstRules.getSize(); loop < size; loop++) {
			byte[] rule = dstRules.getData(loop);
			System.arraycopy(rule, 0, data, offset, rule.length);
			offset += rule.length;
		}
		System.arraycopy(dstData, 0, data, 0x0200, dstData.length);
		writeDataInfo.mData = data;
		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aState) {
				if (aState == WriteState.COMPLETED) {
					// The cache is saved only on success, before the next stage, so the stored
					// watch info holds the remote values gathered during this write.
					mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
					mGattClientService.saveWatchInfo(mWatchInfo);
				}
				if (aState == WriteState.COMPLETED) {
					nextFromDstData(null);
				} else {
					finish();
				}
			}
		});
	}

	private void loadWatchSoftFiles(ConditionDataInfo aConditionDataInfo) {
		final GattClientService service = mGattClientService;
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		// The watch's protected software version is passed to all three loads, so which software
		// files apply depends on the watch connected, not on the device type alone.
		final int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT
				.getVersion(aConditionDataInfo.getVersionInformation());
		final WatchSoftVersion version = WatchSoftVersion.load(service, deviceType, protectVersion);
		final WatchSoftSetting setting = version == null ? null : WatchSoftSetting.load(service, version.isUsePreset(),
				deviceType, protectVersion);
		final WatchSoftData data = setting == null ? null : WatchSoftData.load(service, version.isUsePreset(),
				deviceType, setting.getFileName(), protectVersion);

		if (version == null || setting == null || data == null) {
			// 何もしない
		} else {
			mWatchSoftVersion = version;
			mWatchSoftSetting = setting;
			mWatchSoftData = data;
		}
	}

	private boolean checkUpdateWatchSoft(ConditionDataInfo aConditionDataInfo) {
		if (mWatchSoftVersion == null || mWatchSoftSetting == null) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() nothing data.");
			return false;
		}
		if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.WATCH_SOFT) == true) {
			// 5 は再接続
			if (mKindsOfConnection == 5) {
				Log.d(Tag.BLUETOOTH,
						"AirDataSequence - checkUpdateWatchSoft() setting is force update, kind-of-connection is reconnect return setting.");
			} else {
				Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() setting is force update.");
				return true;
			}
		}
		if (mWatchSoftSetting.isEnable() == false) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() setting is disable.");
			return false;
		}
		final int watchProtectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int watchSoftVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int localSoftVersion = mWatchSoftVersion.getAppVersion();
		Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() protect-ver=" + watchProtectVersion
				+ ", ver watch=" + watchSoftVersion + ", app=" + localSoftVersion);
		if (watchSoftVersion < 0 || localSoftVersion < 0) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() invalid version data.");
			return false;
		}
		// Example: watch software 5 and local 6 gives true. Equal or newer on the watch gives
		// false.
		if (watchSoftVersion < localSoftVersion) {
			return true;
		} else {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() no update.");
			return false;
		}
	}

	private void writeWatchSoft(ConditionDataInfo aConditionDataInfo) {
		WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
		byte[] buffer = Arrays.copyOf(aConditionDataInfo.getVersionInformation(),
				aConditionDataInfo.getVersionInformation().length);
		// Only the rewritable software field is replaced. The protected version stays as the watch
		// reported it.
		RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(buffer,
				mWatchSoftVersion.getAppVersion());
		writeDataInfo.mVersionInformation = buffer;
		writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();
		writeDataInfo.mData = mWatchSoftData.getData();
		// On success the write handler does not finish through its notification-disable steps. At
		// the watch's end command, case 62 reads the watch settings and ends the run from there,
		// so this callback sees only a state other than COMPLETED.
		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aState) {
				if (aState == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
					mGattClientService.saveWatchInfo(mWatchInfo);
				}
				if (aState == WriteState.COMPLETED) {
					nextFromWatchSoft(null);
				} else {
					finish();
				}
			}
		});
	}

	private void loadGpsMapFiles() {
		final GattClientService service = mGattClientService;
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		final MapVersion version = MapVersion.load(service, deviceType);
		// The preset flag of the map version selects the source of both the setting and the data
		// file.
		final MapSetting setting = version == null ? null : MapSetting.load(service, version.isUsePreset(), deviceType);
		final MapData data = setting == null ? null : MapData.load(service, version.isUsePreset(), deviceType,
				setting.getFileName());

		if (version == null || setting == null || data == null) {
			// 何もしない
		} else {
			mMapVersion = version;
			mMapSetting = setting;
			mMapData = data;
		}
	}

	private boolean checkUpdateGpsMap(ConditionDataInfo aConditionDataInfo) {
		if (mMapVersion == null || mMapSetting == null) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() nothing data.");
			return false;
		}
		// Force update bypasses the enable flag and both version comparisons.
		if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.MAP) == true) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() setting is force update.");
			return true;
		}
		if (mMapSetting.isEnable() == false) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() setting is disable.");
			return false;
		}
		final int watchMapVersion = RemoteCasioWatchFeaturesService.VersionInformation.MAP.getVersion(aConditionDataInfo
				.getVersionInformation());
		final int localMapVersion = mMapVersion.getMapVersion();
		final int watchTzDstTblVersion = RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int localTzDstTblVersion = mMapVersion.getTzDstTblVersion();
		Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() map-ver watch=" + watchMapVersion + ", app="
				+ localMapVersion + ", tz-dst-tbl-ver watch=" + watchTzDstTblVersion + ", app=" + localTzDstTblVersion);
		// All four values must be usable, including the table version, before anything is
		// compared.
		if (watchMapVersion < 0 || localMapVersion < 0 || watchTzDstTblVersion < 0 || localTzDstTblVersion < 0) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() invalid version data.");
			return false;
		}
		// Example: map 4 on the watch and 4 locally, table 7 on the watch and 8 locally. 4 < 4 is
		// false but 7 < 8 is true, so the map is written.
		if (watchMapVersion < localMapVersion || watchTzDstTblVersion < localTzDstTblVersion) {
			return true;
		} else {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() no update.");
			return false;
		}
	}

    private void writeGpsMap(final ConditionDataInfo aConditionDataInfo) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.MAP;

        byte[] gpsMapVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        // Both the map version and the time zone/DST table version are replaced in the copy,
        // because either one can trigger this write.
        RemoteCasioWatchFeaturesService.VersionInformation.MAP.setVersion(gpsMapVerInformation, mMapVersion.getMapVersion());
        RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.setVersion(gpsMapVerInformation, mMapVersion.getTzDstTblVersion());
        writeDataInfo.mVersionInformation = gpsMapVerInformation;

        writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
        // The cast only narrows the getData() result to the byte[] that WriteData needs.
        writeDataInfo.mData = (byte[]) mMapData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                if(aState == WriteState.COMPLETED) {
                    nextFromGpsMap(null);
                } else {
                    finish();
                }
            }
        });
    }

    private void loadSonyFirmFiles() {
        SonyFirmVersion sonyFirmVersion = SonyFirmVersion.load(mGattClientService, mDeviceType);
        SonyFirmSetting sonyFirmSetting = sonyFirmVersion == null ? null : SonyFirmSetting.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType);

        // These two are stored only when both load. The data itself is loaded later, once per area
        // the watch asks for.
        if (sonyFirmVersion != null && sonyFirmSetting != null) {
            mSonyFirmVersion = sonyFirmVersion;
            mSonyFirmSetting = sonyFirmSetting;
        }
    }

    private byte[] loadSonyFirmData(final byte aAreaNumber) {
        SonyFirmVersion sonyFirmVersion = mSonyFirmVersion;
        SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;

        if (sonyFirmVersion == null || sonyFirmSetting == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() version or setting is null.");
            return null;
        }

        String fileName = null;
        // Area 0 and area 1 map to the setting's two file names. Any other area number leaves
        // fileName null, and the write handler turns the returned null into 99.
        if (aAreaNumber == 0) {
            fileName = sonyFirmSetting.getFileNameArea0();
        } else if (aAreaNumber == 1) {
            fileName = sonyFirmSetting.getFileNameArea1();
        }

        if (fileName == null) {
            Log.w(Log.Tag.BLUETOOTH,
                    "AirDataSequence - loadSonyFirmData() unknown area number. num=" + aAreaNumber);
            return null;
        }

        // The preset flag of the version chooses where the file is read from. A failed load
        // returns null, which the write handler turns into 99.
        SonyFirmData sonyFirmData = SonyFirmData.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType, fileName);

        if(sonyFirmData == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() load data failed.");
            return null;
        }

        return sonyFirmData.getData();
    }

    private boolean checkUpdateSonyFirm(final ConditionDataInfo aConditionDataInfo) {
        SonyFirmVersion sonyFirmVersion = mSonyFirmVersion;
        SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;

        if (sonyFirmVersion == null || sonyFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() nothing data.");
            return false;
        }

        // Force update bypasses the enable flag and the version comparison.
        boolean isForceUpdateSetting = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SONY_FIRM);
        if (isForceUpdateSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() setting is force update.");
            return true;
        }

        boolean isSetting = sonyFirmSetting.isEnable();
        if (!isSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() setting is disable.");
            return false;
        }

        int currentSonyFirmVersion = RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.getVersion(aConditionDataInfo.getVersionInformation());
        int availableSonyFirmVersion = sonyFirmVersion.getAppVersion();

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() ver watch=" + currentSonyFirmVersion + ", app=" + availableSonyFirmVersion);

        if(currentSonyFirmVersion < 0 || availableSonyFirmVersion < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() invalid version data.");
            return false;
        }

        // Example: watch 12 and local 12 gives false. Watch 11 and local 12 gives true.
        if(currentSonyFirmVersion >= availableSonyFirmVersion) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() no update.");
            return false;
        }

        return true;
    }

    private void writeSonyFirm(final ConditionDataInfo aConditionDataInfo) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.SONY_FIRM;

        byte[] newVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        // Only this firmware's version field is replaced in the copy.
        RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.setVersion(newVerInformation, mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = newVerInformation;

        SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;
        writeDataInfo.mTotalDataLength = sonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = sonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = sonyFirmSetting.getAcceptor2();
        // No data yet. Case 68 in the write handler loads the file for the area the watch reports
        // and installs it before setCurrentParameter cuts the sectors.
        writeDataInfo.mData = null;

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                if(aState == WriteState.COMPLETED) {
                    nextFromSonyFirm(null);
                } else {
                    finish();
                }
            }
        });
    }

    private void loadCasioFirmFiles() {
        CasioFirmVersion casioFirmVersion = CasioFirmVersion.load(mGattClientService, mDeviceType);
        CasioFirmSetting casioFirmSetting = casioFirmVersion == null ? null : CasioFirmSetting.load(mGattClientService, casioFirmVersion.isUsePreset(), mDeviceType);
        CasioFirmData casioFirmData = casioFirmSetting == null ? null : CasioFirmData.load(mGattClientService, casioFirmVersion.isUsePreset(), mDeviceType, casioFirmSetting.getFileName());

        // All three files must load, otherwise the fields stay null and the check below reports
        // that there is no data.
        if (casioFirmVersion != null && casioFirmSetting != null && casioFirmData != null) {
            mCasioFirmVersion = casioFirmVersion;
            mCasioFirmSetting = casioFirmSetting;
            mCasioFirmData = casioFirmData;
        }
    }

    private boolean checkUpdateCasioFirm(final ConditionDataInfo aConditionDataInfo) {
        CasioFirmVersion casioFirmVersion = mCasioFirmVersion;
        CasioFirmSetting casioFirmSetting = mCasioFirmSetting;

        if (casioFirmVersion == null || casioFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() nothing data.");
            return false;
        }

        boolean isForceUpdateSetting = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.CASIO_FIRM);
        if (isForceUpdateSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() setting is force update.");
            return true;
        }

        boolean isSetting = casioFirmSetting.isEnable();
        if (!isSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() setting is disable.");
            return false;
        }

        int currentCasioFirmVersion = RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.getVersion(aConditionDataInfo.getVersionInformation());
        int availableCasioFirmVersion = casioFirmVersion.getAppVersion();

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() ver watch=" + currentCasioFirmVersion + ", app=" + availableCasioFirmVersion);

        if(currentCasioFirmVersion < 0 || availableCasioFirmVersion < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() invalid version data.");
            return false;
        }

        // An equal version on the watch means no update; only a strictly newer local version
        // causes a write.
        if(currentCasioFirmVersion >= availableCasioFirmVersion) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() no update.");
            return false;
        }

        return true;
    }

    private void writeCasioFirm(final ConditionDataInfo aConditionDataInfo) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.CASIO_FIRM;

        byte[] newVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        // Only the firmware version field is replaced. The rest is copied from what the watch
        // reported.
        RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(newVerInformation, mCasioFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = newVerInformation;

        writeDataInfo.mTotalDataLength = mCasioFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mCasioFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mCasioFirmSetting.getAcceptor2();
        writeDataInfo.mData = (byte[]) mCasioFirmData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                if(aState == WriteState.COMPLETED) {
                    nextFromCasioFirm(null);
                } else {
                    finish();
                }
            }
        });
    }

    private void loadBleFirmFiles() {
        BleFirmVersion bleFirmVersion = BleFirmVersion.load(mGattClientService, mDeviceType);
        BleFirmSetting bleFirmSetting = bleFirmVersion == null ? null : BleFirmSetting.load(mGattClientService, bleFirmVersion.isUsePreset(), mDeviceType);
        BleFirmData bleFirmData = bleFirmSetting == null ? null : BleFirmData.load(mGattClientService, bleFirmVersion.isUsePreset(), mDeviceType, bleFirmSetting.getFileName());

        // The same fields serve both BLE firmware checks of a run. nextFromWatchSoft clears them,
        // so the check at the end of the run loads them again.
        if (bleFirmVersion != null && bleFirmSetting != null && bleFirmData != null) {
            mBleFirmVersion = bleFirmVersion;
            mBleFirmSetting = bleFirmSetting;
            mBleFirmData = bleFirmData;
        }
    }

    private boolean checkUpdateBleFirm(final ConditionDataInfo aConditionDataInfo, final boolean aIsBeforeWatchSoft) {
        BleFirmVersion bleFirmVersion = mBleFirmVersion;
        BleFirmSetting bleFirmSetting = mBleFirmSetting;

        if (bleFirmVersion == null || bleFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() nothing data.");
            return false;
        }

        // The setting's flag must match the caller's position in the chain. With one boolean flag,
        // exactly one of the two checks in a run can pass, so the image is never written twice in
        // one run.
        if (bleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() isBeforeWatchSoft setting=" + mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        boolean isForceUpdateSetting = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.BLE_FIRM);
        if (isForceUpdateSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() setting is force update.");
            return true;
        }

        boolean isSetting = bleFirmSetting.isEnable();
        if (!isSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() setting is disable.");
            return false;
        }

        int currentBleFirmVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.getVersion(aConditionDataInfo.getVersionInformation());
        int availableBleFirmVersion = bleFirmVersion.getAppVersion();

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() ver watch=" + currentBleFirmVersion + ", app=" + availableBleFirmVersion);

        if(currentBleFirmVersion < 0 || availableBleFirmVersion < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() invalid version data.");
            return false;
        }

        // Equal versions mean no update. Example: watch 7 and local 8 gives true.
        if(currentBleFirmVersion >= availableBleFirmVersion) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() no update.");
            return false;
        }

        return true;
    }

    private void writeBleFirm(final ConditionDataInfo aConditionDataInfo, final IOnWriteCallback aCallback) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.BLE_FIRM;

        byte[] newVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(newVerInformation, mBleFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = newVerInformation;

        writeDataInfo.mTotalDataLength = mBleFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mBleFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mBleFirmSetting.getAcceptor2();
        writeDataInfo.mData = (byte[]) mBleFirmData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                // Unlike the other write methods, this one does not choose the next stage. BLE
                // firmware runs at two points in the chain, and each caller passes its own
                // continuation.
                aCallback.onWrite(aState);
            }
        });
    }

    private boolean isNoonTimeOnLocalTime() {
        // Uses the corrected time source, so the hour is the local hour of the adjusted clock.
        Calendar calendar = TimeCorrectInfo.getInstance().currentCalendar();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        // Hours 9 to 20 count. Example: 20:59 gives true and 21:00 gives false.
        return 9 <= hourOfDay && hourOfDay < 21;
    }

    private void sendPleaseReconnectForAirDataUpdateNotification(final WriteAirDataType aType, final ConditionDataInfo aConditionDataInfo) {
        int kindOfConnection = mKindsOfConnection;
        // The stored time is checked so that at most one notice is posted per day. It is updated
        // only when a message is actually posted below.
        boolean todayOnGtsTime = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
        boolean isNoonTime = isNoonTimeOnLocalTime();
        // A true flash-status flag for this type's condition bit also suppresses the notice.
        boolean isFlashStatusNotErase = aConditionDataInfo.isFlashStatusNotErase(aType);

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - sendPleaseReconnectForAirDataUpdateNotification() type=" + aType
                + ", kindOfConnection=" + kindOfConnection + ", isToday=" + todayOnGtsTime + ", isNoonTime=" + isNoonTime + ", isFlashStatusNotErase=" + isFlashStatusNotErase);

        // A notice needs all of these: connection kind 3, no notice yet today, daytime, and the
        // flash flag not set.
        if (kindOfConnection != 3 || todayOnGtsTime || !isNoonTime || isFlashStatusNotErase) {
            return;
        }

        String message = null;
        Context context = mGattClientService;
        if (aType == WriteAirDataType.WATCH_SOFT || aType == WriteAirDataType.BLE_FIRM) {
            // For watch software and BLE firmware, a temperature below 15 adds the temperature
            // hint, unless the device type skips that check. For the map and the two firmware
            // types, battery below 7 or temperature below 15 adds the battery and temperature
            // hint.
            if(!mDeviceType.isNoCheckTemperatureOnAirDataSequence() && !(aConditionDataInfo.getTemperature() >= 15)) {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
            } else {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
            }
        } else if (aType == WriteAirDataType.MAP || aType == WriteAirDataType.SONY_FIRM || aType == WriteAirDataType.CASIO_FIRM) {
            if (!(aConditionDataInfo.getBatteryLevel() >= 7) || !(aConditionDataInfo.getTemperature() >= 15)) {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
            } else {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
            }
        }

        // For a type covered by neither branch, message stays null, so nothing is stored and
        // nothing is posted.
        if (message != null) {
            mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM,
                    TimeCorrectInfo.getInstance().currentTimeMillis());
            mGattClientService.saveWatchInfo(mWatchInfo);

            CasioLibUtil.notifyMessage(mGattClientService, message, 5);
        }
    }

    private void loadConditionData(final IOnLoadConditionDataCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - loadConditionData()");

        // The new handler takes over all listener callbacks. Ids it does not list are ignored, and
        // 99 from any source counts as a failed load.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Set once a result has been delivered, so a late 99 timeout or a duplicate reply
            // cannot call aCallback a second time.
            private boolean mClose = false;
            // A new object per load, so a stage can keep the info it was given while a later stage
            // loads a fresh one.
            private ConditionDataInfo mCallbackData = new ConditionDataInfo();

            @Override
            public void handleMessage(final Message aMessage) {
                if(mClose) {
                    return;
                }

                Object data = aMessage.obj;

                switch (aMessage.what) {
                    case 1:
                    {
                        // A missing or non-array value with a success status is treated as a
                        // failure. A non-zero status never gets here, because callHandler posts 99
                        // instead.
                        if(!(data instanceof byte[])) {
                            data = null;
                        }

                        if(data == null) {
                            sendEmptyMessage(99);
                        } else {
                            mCallbackData.setVersionInformation((byte[]) data);

                            // The watch condition is read only after version information arrives.
                            // Both are kept in mCallbackData and handed over together.
                            requestReadWatchCondition();
                        }
                    }
                    break;

                    case 2:
                    {
                        if(!(data instanceof byte[])) {
                            data = null;
                        }

                        if(data == null) {
                            sendEmptyMessage(99);
                        } else {
                            mCallbackData.setWatchCondition((byte[]) data);

                            mClose = true;

                            // Battery, temperature, flash status and version information are
                            // recorded for analytics before the stage decides anything.
                            mResultInfo.updateConditionData(
                                    mCallbackData.getBatteryLevel(),
                                    mCallbackData.getTemperature(),
                                    mCallbackData.getFlashStatus(),
                                    mCallbackData.getVersionInformation());

                            aCallback.onLoad(mCallbackData);
                        }
                    }
                    break;

                    case 99:
                    {
                        mClose = true;

                        aCallback.onLoad(null);
                    }
                    break;
                }
            }
        };

        // The read result returns as message 1 on the looper thread. A missing reply becomes 99
        // after 10 s.
        requestReadVersionInformation();
    }

    private void writeData(WriteDataInfo aWriteDataInfo, IOnWriteCallback aCallback) {
        // The delay in milliseconds, from preferences, between a chunk's write acknowledgement and
        // the next chunk's write.
        final int writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(mGattClientService);
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeData(). dataType=" + aWriteDataInfo.mDataType + ", writeConvoyDataInterval=" + writeConvoyDataInterval);
        // Watch software is recorded under category 0x0C, the category readWatchSetting uses,
        // rather than under its own category 0x01.
        mResultInfo.startWriteAirData((aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT) ? (byte)0x0C : aWriteDataInfo.mDataType.getDrspCategories());
        // Only DataRequestSP notifications with this category become 60 to 66. Any other
        // notification reaches this handler as 99.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());
        // Normal order: DRSP notification enable (3), Convoy notification enable (5), DRSP command
        // 0, the watch's start state (67), a version write that may wait for the user (91), the
        // current parameter (68), the watch's start (60), chunks acknowledged by 18, sector ends
        // (65 then 11), all data (66 then 13), the end (62), then Convoy disable (6) and DRSP
        // disable (4), where the result is reported.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Built from mData, or from an empty array when mData is null. Case 68 replaces the
            // data for the firmware that is chosen per area.
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);
            // Set by 93 and acted on only at the next accepted sector end (11), which turns it
            // into a normal cancel.
            private boolean mCancelRequest = false;
            private boolean mClose = false;
            // Only case 62 sets COMPLETED. 98 sets CANCEL_NORMAL, and 69 and 99 set
            // CANCEL_ABNORMAL. Case 4 reports whichever holds at the end.
            private WriteState mWriteState = WriteState.WRITING;
            // true from a restart-sector request (64) until its acknowledgement (10) or a watch
            // restart (61), so a late chunk acknowledgement (18) in between sends nothing.
            private boolean mWaitWriteConvoyForRestartTransaction = false;
            // Counts abnormal interrupts of this write. The third one ends the write without the
            // disable steps.
            private int mInterruptAbnormalCount = 0;
            // Set when the user declines the update prompt, so the finish step keeps USER_CANCEL.
            private boolean mUserDeclined = false;

            @Override
            public void handleMessage(Message msg) {
                if (mClose)
                    return;

                final Object obj = msg.obj;
                switch (msg.what) {
                    case 3: {
                        // DRSP notifications are on. Convoy notifications come next; their
                        // acknowledgement 5 opens the transaction.
                        requestWriteConvoyCcc(true);
                        break;
                    }
                    case 4: {
                        // finish of the update
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 100, false);
                        } else {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                        }

                        if (mWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() success");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), true);
                        } else if (mWriteState == WriteState.CANCEL_ABNORMAL){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() failed");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), false);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL && mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_canceled");
                            mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), -2);
                        }

                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL && !mUserDeclined) {
                            mResultInfo.setSequenceResult(mCancelRequest ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }

                        mResultInfo.finishWriteAirData();
                        // The stage's continuation runs on the looper thread with the final state.
                        // Only COMPLETED lets the chain go on to the next stage.
                        aCallback.onWrite(mWriteState);
                        break;
                    }
                    case 5:
                    {
                        // Command 0 opens the transaction for this category. The 5 s watchdog 98
                        // expects the watch's start-state Convoy (67), which removes it.
                        requestWriteDataRequestSP((byte)0, aWriteDataInfo.mDataType.getDrspCategories());
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    case 6: {
                        requestWriteDataRequestSPCcc(false);
                        break;
                    }
                    case 7: {
                        // ignore this message.
                        break;
                    }
                    case 8: {
                        // After an abort command (3) has been written, Convoy notifications are
                        // disabled next. The listener forces this acknowledgement to success, so
                        // the wind-down goes on even when that write fails.
                        requestWriteConvoyCcc(false);
                        break;
                    }
                    case 10:
                    {
                        // Acknowledgement of command 6. onRestartSector left the packet index at
                        // -1, so onRestartTransaction selects packet 0, and the whole sector is
                        // sent again from its first chunk.
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data for no notification.");
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case 11:
                    {
                        // The watch accepted a sector end. A pending user cancel becomes a normal
                        // cancel here, between sectors. Otherwise the next sector starts at packet
                        // 0; if none is left, a 5 s watchdog waits for the all-data notification
                        // (66).
                        removeMessages(98);
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() Canceled from user request.");
                            sendEmptyMessage(98);
                            break;
                        }
                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data is null.");
                                sendEmptyMessage(99);
                                break;
                            }
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data for no notification.");
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    case 12:
                    case 13: {
                        // Command 8 (sector not accepted) or 9 (all data confirmed) was
                        // acknowledged. Only the watchdog is cleared, and the watch's next
                        // notification decides the next step.
                        removeMessages(98);
                        break;
                    }
                    case 14:
                    // Version information, air-data information and connection-parameter writes
                    // need no action on success; each next step comes from the watch.
                    case 15:
                    case 17: {
                        // ignore this message.
                        break;
                    }
                    case 16: {
                        // A fail-reason Convoy has been written, from 98 or 99, so the abort
                        // command 3 follows. Its acknowledgement 8 starts the notification
                        // disables.
                        requestWriteDataRequestSP((byte)0x03, aWriteDataInfo.mDataType.mDrspCategories);
                        break;
                    }
                    case 18:
                    {
                        // While a restart sector is pending, the acknowledgement of an earlier
                        // chunk must not send more data. Sending resumes through 10 or 61.
                        if (mWaitWriteConvoyForRestartTransaction) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() wait write convoy for restart transaction.");
                            return;
                        }

                        // The next MTU-sized chunk of the current packet is sent after the
                        // configured delay. The runnable checks mClose again because the handler
                        // may have closed during the delay.
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose)
                                        return;
                                    requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                                }
                            }, writeConvoyDataInterval);
                        } else {
                            // The current packet has been fully sent, so the next 256-byte packet
                            // of the same sector is set up. When the sector has no more packets,
                            // this returns null.
                            mWriteData.onRestartTransaction();
                            final byte[] nextWriteData = mWriteData.getWriteDataInMtu();
                            if (nextWriteData != null) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose)
                                            return;
                                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(nextWriteData));
                                    }
                                }, writeConvoyDataInterval);
                            } else {
                                // 最終セクタの終了Convoy待ち
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                            }
                        }
                        break;
                    }
                    case 60:
                    {
                        // The watch's start (DRSP 0) begins at packet 0 of the first remaining
                        // sector. A null chunk means there is nothing to send, for example when
                        // the offset left no sectors.
                        mWriteData.onStartTransaction();
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case 61:
                    {
                        // A restart from the watch (DRSP 2) moves on to the next packet, as the
                        // end of a packet does in 18, and ends any restart-sector wait.
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    // The watch ended the transaction (DRSP 4). For watch software,
                    // readWatchSetting replaces mCurrentHandler with its own handler; for other
                    // types the write is done, and only the disables remain.
                    case 62:
                        // finished specific category
                        if (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT) {
                            // for watch software only.
                            readWatchSetting(state -> {
                                if (state != WriteState.COMPLETED) {
                                    // end sequence
                                    mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());
                                    // Makes this handler the target of listener callbacks again,
                                    // with its category restored, so the abnormal wind-down (99,
                                    // 16, 8, 6, 4) runs here and reports to the stage callback.
                                    mCurrentHandler = this;
                                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() readWatchSetting is failed.");
                                    sendEmptyMessage(99);
                                } else {
                                    // The whole run ends here with the settings read. For watch
                                    // software neither the disable steps nor the later stages run.
                                    finish();
                                }
                            });
                        } else {
                            // CONVOY CCC DISABLE => (end)
                            mWriteState = WriteState.COMPLETED;
                            requestWriteConvoyCcc(false);
                        }
                        break;
                    case 63:
                    {
                        // The watch asked for the same packet again (DRSP 5). This is allowed once
                        // per packet, and the packet is resent from its first chunk; a second
                        // request for the same packet ends the write abnormally.
                        if (!mWriteData.onRequestForSameData()) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(99);
                            break;
                        }
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case 64:
                    {
                        // The watch asked to restart the sector (DRSP 6). This is allowed once per
                        // sector, because the counter is cleared at each accepted sector end.
                        // After 1 s command 6 is written, and its acknowledgement 10 resends the
                        // sector.
                        mResultInfo.incrementRestartSectorCount();

                        // sector数更新
                        if (!mWriteData.onRestartSector()) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(99);
                            return;
                        }

                        // wait CONVOY write request.
                        mWaitWriteConvoyForRestartTransaction = true;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mClose)
                                    return;
                                requestWriteDataRequestSP((byte)0x06, aWriteDataInfo.mDataType.mDrspCategories);
                            }
                        }, 1000);
                        break;
                    }
                    case 65:
                    {
                        // The watch reports a sector end (DRSP 7). Command 7 accepts the sector
                        // only if its last packet was fully sent; otherwise command 8 is written.
                        // Progress is reported only for accepted sectors.
                        removeMessages(98);
                        final boolean isSectorEnd = mWriteData.onSectorEnd();
                        requestWriteDataRequestSP((byte)(isSectorEnd ? 7 : 8), aWriteDataInfo.mDataType.mDrspCategories);
                        if (isSectorEnd) {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                        }
                        break;
                    }
                    case 66:
                    {
                        // The watch reports that all data arrived (DRSP 9). It is confirmed with
                        // command 9 only when no sector is left, otherwise the write ends
                        // abnormally.
                        removeMessages(98);
                        if (mWriteData.onConfirmationAllData()) {
                            requestWriteDataRequestSP((byte)0x09, aWriteDataInfo.mDataType.mDrspCategories);
                            break;
                        }
                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onConfirmationAllData is failed.");
                        sendEmptyMessage(99);
                        break;
                    }
                    case 67:
                    {
                        // start state of the watch
                        removeMessages(98);
                        final int kindOfData = (msg.obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? ((RemoteCasioWatchFeaturesService.ConvoyData) msg.obj).getKindOfData() : -1;
                        // Only a Convoy of kind 0 is read as start data. Anything else ends the
                        // write abnormally.
                        final RemoteCasioWatchFeaturesService.ConvoyData ccd = (kindOfData == 0x00) ? (RemoteCasioWatchFeaturesService.ConvoyData) msg.obj : null;
                        if (ccd != null) {
                            mResultInfo.setStartStateReason(ccd.getStartReason());
                            // Start state 0 means the watch accepts. DST continues at once without
                            // asking the user. Other types ask the user and wait up to 30 s for 91
                            // or 92.
                            if (ccd.getStartState() == 0
                                    && aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);
                                    requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                    sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            } else {
                                if (ccd.getStartState() == 0) {
                                    Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateAsked()");
                                    mGattClientService.notifyAirDataUpdateAsked(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType());
                                    sendEmptyMessageDelayed(90, USER_REQUEST_TIMEOUT_TIME);
                                } else {
                                    // Any other start state cancels normally. For non-DST types
                                    // with reason 1 or 2, the app is told at most once per day,
                                    // using a stored time separate from the one for reconnect
                                    // notices.
                                    final byte reason = ccd.getStartReason();
                                    if (aWriteDataInfo.mDataType != WriteAirDataType.DST_INFO
                                            && (reason == 1 || reason == 2)) {
                                        final boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() isToday=" + isToday);
                                        if (!isToday) {
                                            mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                            mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), reason);
                                        }
                                    }
                                    sendEmptyMessage(98);
                                }
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid start state data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    case 68: {
                        // current parameter of the watch
                        removeMessages(98);
                        final int dataType = (msg.obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? ((RemoteCasioWatchFeaturesService.ConvoyData) msg.obj).getKindOfData() : -1;
                        // Only a Convoy of kind 2 carries the current parameter. An MTU of 0 or
                        // any negative value makes the write end abnormally.
                        final RemoteCasioWatchFeaturesService.ConvoyData ccd = (dataType == 0x02) ? (RemoteCasioWatchFeaturesService.ConvoyData) msg.obj : null;
                        if (ccd != null
                                && ccd.getCurrentParameterMtuSize() > 0
                                && ccd.getCurrentParameterDataSizeOf1Sector() >= 0
                                && ccd.getCurrentParameterOffsetSector() >= 0) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() current parameter data. mtuSize=" + ccd.getCurrentParameterMtuSize()
                                    + ", dataSizeOf1Sector=" + ccd.getCurrentParameterDataSizeOf1Sector()
                                    + ", offsetSector=" + ccd.getCurrentParameterOffsetSector()
                                    + ", areaNumber=" + (int) ccd.getCurrentParameterAreaNumber());

                            // Load the data to be written for the area number in sony firm.
                            if (aWriteDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                                // The payload is chosen here by area number. setCurrentParameter
                                // must run after setData so that the sectors are cut from the new
                                // file.
                                final byte[] data = loadSonyFirmData(ccd.getCurrentParameterAreaNumber());
                                if (data == null) {
                                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() load sony firm data failed.");
                                    sendEmptyMessage(99);
                                    break;
                                }
                                mWriteData.setData(data);
                            }

                            mResultInfo.setMtuSize(ccd.getCurrentParameterMtuSize());
                            mWriteData.setCurrentParameter(ccd.getCurrentParameterMtuSize(), ccd.getCurrentParameterDataSizeOf1Sector(), ccd.getCurrentParameterOffsetSector());

                            // Size still to be written after the sectors already written.
                            final long writeTotalDataSize = aWriteDataInfo.mTotalDataLength;
                            // Bytes still to send. Example: total 10000, sector size 4096, offset
                            // 1 gives 10000 − 4096 = 5904. An offset at or beyond the end gives 0
                            // or less, which ends the write abnormally.
                            final long writeDataSize = aWriteDataInfo.mTotalDataLength - (ccd.getCurrentParameterDataSizeOf1Sector() * ccd.getCurrentParameterOffsetSector());
                            if (writeDataSize <= 0) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                                sendEmptyMessage(99);
                                break;
                            }
                            // getTimeoutMinute() is 0 for every constant of WriteAirDataType, so
                            // the last field of this Convoy is always 0.
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(
                                    writeTotalDataSize,
                                    writeDataSize,
                                    aWriteDataInfo.mAcceptor1,
                                    aWriteDataInfo.mAcceptor2,
                                    aWriteDataInfo.mDataType.getTimeoutMinute()));
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    case 69:
                    {
                        // fail reason from the watch
                        final int kindOfData = (msg.obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? ((RemoteCasioWatchFeaturesService.ConvoyData) msg.obj).getKindOfData() : -1;
                        final RemoteCasioWatchFeaturesService.ConvoyData ccd = (kindOfData == 0x03) ? (RemoteCasioWatchFeaturesService.ConvoyData) msg.obj : null;
                        // The watch reported a failure. The result becomes ABORT only when the
                        // reason says no issue. The state becomes CANCEL_ABNORMAL, and the abort
                        // command 3 starts the wind-down.
                        if (ccd != null && ccd.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte)0x03, aWriteDataInfo.mDataType.mDrspCategories);
                        break;
                    }
                    case 70: {
                        // The watch asked for connection parameters. The acknowledgement of the
                        // reply is 17, which needs no action.
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid());
                        break;
                    }
                    case 90: {
                        // user request timeout
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_request_timeout");
                        // The user did not answer within 30 s. The app is told with -1 and the
                        // write is cancelled normally.
                        mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), -1);
                        sendEmptyMessage(98);
                        break;
                    }
                    case 91: {
                        // user allowed the update
                        if (hasMessages(90)) {
                            removeMessages(90);
                            final AirData.Type dataType = ((obj instanceof AirData.Type) ? (AirData.Type)obj : null);
                            if (aWriteDataInfo.mDataType.getGlobalType() == dataType) {
                                notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);
                                requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            }
                        }
                        break;
                    }
                    case 92:
                    {
                        // user denied the update
                        if (hasMessages(90)) {
                            removeMessages(90);
                            final AirData.Type dataType = ((obj instanceof AirData.Type) ? (AirData.Type)obj : null);
                            if (aWriteDataInfo.mDataType.getGlobalType() == dataType) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                                mUserDeclined = true;
                                sendEmptyMessage(98);
                            }
                        }
                        break;
                    }
                    case 93:
                    {
                        // user cancel request
                        final AirData.Type dataType = ((obj instanceof AirData.Type) ? (AirData.Type)obj : null);
                        // Only sets the flag. The transfer stops at the next sector end the watch
                        // accepts (11), not mid-sector.
                        if (aWriteDataInfo.mDataType.getGlobalType() == dataType) {
                            mCancelRequest = true;
                        }
                        break;
                    }
                    case 98:
                    {
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt normal.");
                        // Used for user cancel, watchdog timeouts, declined or unanswered prompts
                        // and refused start states. A fail-reason Convoy with true starts the
                        // wind-down 16, 8, 6, 4.
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;
                    }
                    case 99:
                    {
                        // Each 99 starts the wind-down again with a fail-reason Convoy with false.
                        // Example: the first 99 sends it; if that write fails, the second waits 3
                        // s because the state is already CANCEL_ABNORMAL and sends again; the
                        // third gives up.
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3) {
                            // give up after the third abnormal interrupt
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;
                        }
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - on interrupted abnormal more than once. waiting...");
                            // The sleep blocks the looper thread, so every other message of the
                            // run, timeouts included, waits these 3 s.
                            SystemClock.sleep(3000);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        break;
                    }
                }
            }
        };
        // The write starts by enabling DRSP notifications. Its acknowledgement is message 3.
        requestWriteDataRequestSPCcc(true);
    }

    // Reads every watch setting in turn; each read result message triggers the next read.
    private void readWatchSetting(IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - readWatchSetting()");
        // Category 12 (0x0C). A DataRequestSP notification of any other category reaches this
        // handler as 99 and ends the read.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);
        // WT5City devices read more entries per item. Example: DST watch state is read 3 times
        // instead of once, and DST setting, city name and location data 6 times instead of 2.
        boolean useWT5City = mDeviceType.isUseWT5City();
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message message) {
                if (mClose) {
                    return;
                }
                switch (message.what) {
                    case 7:
                        // The acknowledgement of command 0 for category 12. The reads start with
                        // the DST watch state.
                        requestReadDstWatchState();
                        break;
                    // Result of the command-4 write issued after the last reminder read. Success
                    // here calls aCallback with COMPLETED.
                    case 9:
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        mResultInfo.finishWriteAirData();
                        // Called before the callback and only on success. The settings just cached
                        // are written back later by writeWatchSetting().
                        mGattClientService.setNextDisconnectedIsUpdateWatchSoft();
                        aCallback.onWrite(WriteState.COMPLETED);
                        break;
                    case 30:
                        mReadDstWatchStateCount++;
                        // Example for WT5City: results 1 and 2 read again and result 3 moves on.
                        // Other devices move on after the first result.
                        if (useWT5City && mReadDstWatchStateCount < 3) {
                            requestReadDstWatchState();
                            break;
                        }
                        requestReadDstSetting();
                        break;
                    case 32:
                        mReadDstSettingCount++;
                        // Example: a non-WT5City device moves on at count 2; a WT5City device
                        // reads again until count 6.
                        if (mReadDstSettingCount >= 2 && (!useWT5City || mReadDstSettingCount >= 6)) {
                            requestReadCityName((byte) 0);
                            break;
                        }
                        requestReadDstSetting();
                        break;
                    case 34:
                        mReadCityNameCount++;
                        // City numbers 0, 1 for other devices and 0 to 5 for WT5City devices. The
                        // counter gives the next number to read.
                        if (mReadCityNameCount >= 2 && (!useWT5City || mReadCityNameCount >= 6)) {
                            requestReadLocationAndRadioInformation((byte) 0);
                            break;
                        }
                        requestReadCityName((byte) mReadCityNameCount);
                        break;
                    case 36:
                        mReadLocationAndRadioInformationCount++;
                        // Same count rule as the city names. The counter is also the index of the
                        // next entry to read.
                        if (mReadLocationAndRadioInformationCount >= 2
                                && (!useWT5City || mReadLocationAndRadioInformationCount >= 6)) {
                            requestReadSettingForBasic();
                            break;
                        }
                        requestReadLocationAndRadioInformation((byte) mReadLocationAndRadioInformationCount);
                        break;
                    case 38:
                        // The single-instance settings are read one after another. A setting the
                        // device lacks posts its own id at once, so this order is the same for
                        // every device type.
                        requestReadSettingForSensor();
                        break;
                    case 40:
                        requestReadSettingForALM();
                        break;
                    case 42:
                        requestReadSettingForTMR();
                        break;
                    case 44:
                        requestReadSettingForSTWTargetTime();
                        break;
                    case 46:
                        requestReadSettingForProgramTMR();
                        break;
                    case 48:
                        requestReadSettingForExercise();
                        break;
                    case 50:
                        // Reminder data is read for units 1 to 5, first the names and then the
                        // settings.
                        requestReadReminderName((byte) 1);
                        break;
                    case 52:
                        mReadReminderNameCount++;
                        // Example: results 1 to 4 request units 2 to 5, and result 5 moves on to
                        // the reminder settings for unit 1.
                        if (mReadReminderNameCount < 5) {
                            requestReadReminderName((byte) (mReadReminderNameCount + 1));
                            break;
                        }
                        requestReadSettingForReminder((byte) 1);
                        break;
                    case 54:
                        mReadSettingForReminderCount++;
                        if (mReadSettingForReminderCount < 5) {
                            requestReadSettingForReminder((byte) (mReadSettingForReminderCount + 1));
                            break;
                        }
                        // The read callbacks pass no data to this handler. The values are taken
                        // from the service's remote value cache, copied into mWatchInfo here, and
                        // saved for the write-back.
                        mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                        mWatchInfo.getRemoteValueCache().dump();
                        // The read settings may be written back within one hour.
                        long limitTime = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1L);
                        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, limitTime);
                        mGattClientService.saveWatchInfo(mWatchInfo);
                        // Command 4 ends the category-12 transaction. Its acknowledgement 9
                        // reports COMPLETED.
                        requestWriteDataRequestSP((byte) 4, (byte) 12);
                        break;
                    case 99:
                        // Any failure, timeout or other-category notification ends the read. In
                        // case 62 that makes the write handler wind down abnormally.
                        mClose = true;
                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;
                    default:
                        break;
                }
            }
        };
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

    // Writes every cached watch setting back in turn, then ends the watch soft transaction.
    private void writeWatchSetting(IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting()");
        // Category 13 (0x0D) is used for the write-back, and analytics record this transfer under
        // that category.
        mResultInfo.startWriteAirData((byte) 13);
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);
        boolean useWT5City = mDeviceType.isUseWT5City();
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private int mWriteDstWatchStateCount = 0;
            private int mWriteDstSettingCount = 0;
            private int mWriteCityNameCount = 0;
            private int mWriteLocationAndRadioInformationCount = 0;
            private int mWriteReminderNameCount = 0;
            private int mWriteSettingForReminderCount = 0;
            private boolean mWriteWatchSoftEndTransaction = false;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message message) {
                if (mClose) {
                    return;
                }
                switch (message.what) {
                    case 7:
                        // WT5City devices write three DST watch states (entries 0, 2 and 4) from
                        // the cached entries. Other devices write the single cached value,
                        // selected by watchNo -1.
                        if (useWT5City) {
                            requestWriteDstWatchState((byte) 0);
                            break;
                        }
                        requestWriteDstWatchState((byte) -1);
                        break;
                    case 9:
                        // The first acknowledgement of command 4 ends the category-13 transaction;
                        // the handler then sends command 4 for the watch software category. The
                        // second acknowledgement reports the watch software update as completed.
                        if (mWriteWatchSoftEndTransaction) {
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(),
                                    WriteAirDataType.WATCH_SOFT.getGlobalType(), true);
                            finish(true);
                            break;
                        }
                        mWriteWatchSoftEndTransaction = true;
                        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(WriteAirDataType.WATCH_SOFT.getDrspCategories());
                        requestWriteDataRequestSP((byte) 4, WriteAirDataType.WATCH_SOFT.getDrspCategories());
                        break;
                    case 31:
                        mWriteDstWatchStateCount++;
                        // Example for WT5City: the result after entry 0 writes entry 2, the next
                        // writes entry 4, and the third moves on to the DST settings.
                        if (useWT5City && mWriteDstWatchStateCount < 3) {
                            if (mWriteDstWatchStateCount == 1) {
                                requestWriteDstWatchState((byte) 2);
                                break;
                            }
                            requestWriteDstWatchState((byte) 4);
                            break;
                        }
                        requestWriteDstSetting((byte) 0);
                        break;
                    case 33:
                        mWriteDstSettingCount++;
                        // DST settings are written with indices 0 and 1, or 0 to 5 for WT5City.
                        // The counter is the next index.
                        if (mWriteDstSettingCount >= 2 && (!useWT5City || mWriteDstSettingCount >= 6)) {
                            requestWriteCityName((byte) 0);
                            break;
                        }
                        requestWriteDstSetting((byte) mWriteDstSettingCount);
                        break;
                    case 35:
                        mWriteCityNameCount++;
                        // Same index rule for city names. The first write, index 0, was issued by
                        // case 33.
                        if (mWriteCityNameCount >= 2 && (!useWT5City || mWriteCityNameCount >= 6)) {
                            requestWriteLocationAndRadioInformation((byte) 0);
                            break;
                        }
                        requestWriteCityName((byte) mWriteCityNameCount);
                        break;
                    case 37:
                        mWriteLocationAndRadioInformationCount++;
                        if (mWriteLocationAndRadioInformationCount >= 2
                                && (!useWT5City || mWriteLocationAndRadioInformationCount >= 6)) {
                            requestWriteSettingForBasic();
                            break;
                        }
                        requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
                        break;
                    case 39:
                        requestWriteSettingForSensor();
                        break;
                    case 41:
                        requestWriteSettingForALM();
                        break;
                    case 43:
                        requestWriteSettingForTMR();
                        break;
                    case 45:
                        requestWriteSettingForSTWTargetTime();
                        break;
                    case 47:
                        requestWriteSettingForProgramTMR();
                        break;
                    case 49:
                        requestWriteSettingForExercise();
                        break;
                    case 51:
                        requestWriteReminderName((byte) 1);
                        break;
                    case 53:
                        mWriteReminderNameCount++;
                        if (mWriteReminderNameCount < 5) {
                            requestWriteReminderName((byte) (mWriteReminderNameCount + 1));
                            break;
                        }
                        requestWriteSettingForReminder((byte) 1);
                        break;
                    case 55:
                        mWriteSettingForReminderCount++;
                        // Reminder settings are written for units 1 to 5. After the fifth, command
                        // 4 closes the category-13 transaction.
                        if (mWriteSettingForReminderCount < 5) {
                            requestWriteSettingForReminder((byte) (mWriteSettingForReminderCount + 1));
                            break;
                        }
                        requestWriteDataRequestSP((byte) 4, (byte) 13);
                        break;
                    case 99:
                        // Nothing is cancelled on the watch here. The local finish reports failure
                        // with progress 100 flagged canceled.
                        finish(false);
                        break;
                    default:
                        break;
                }
            }

            // Shadows the outer finish(). The outer one runs afterwards from the callback that the
            // public writeWatchSetting() passes in.
            private void finish(boolean success) {
                notifyAirDataProgress(WriteAirDataType.WATCH_SOFT.getGlobalType(), 100, !success);
                if (success) {
                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                mResultInfo.finishWriteAirData();
                mClose = true;
                aCallback.onWrite(success ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
            }
        };
        requestWriteDataRequestSP((byte) 0, (byte) 13);
    }

    // Maps the transferred amount to a progress between 0 and 95.
    private void notifyAirDataProgress(AirData.Type type, long current, long total, boolean canceled) {
        // Maps bytes to percent, minus 5, clamped to 0..95, so 100 is reached only by the success
        // call in case 4. Example: 2048 of 4096 gives 50 − 5 = 45, 0 bytes gives 0, and all bytes
        // give 95. A total of 0 reports nothing.
        if (total <= 0L) {
            return;
        }
        notifyAirDataProgress(type, Math.min(Math.max(0, (int) (current * 100L / total) - 5), 95), canceled);
    }

    private void notifyAirDataProgress(AirData.Type type, int progress, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
        // DST transfers never report progress to the app; they still log it.
        if (type != AirData.Type.DST_INFO) {
            mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), type, progress, canceled);
        }
    }

    private void requestReadVersionInformation() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadVersionInformation()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioVersionInformation();
        // The listener may already have queued message 1 before this check. The 99 timeout is
        // armed only when it has not, and any later callback removes the timeout through
        // callHandler.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestReadWatchCondition() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadWatchCondition()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();
        // Same pattern as the version read. The result arrives as message 2, with the condition
        // bytes in obj.
        if (!handler.hasMessages(2)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSPCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteDataRequestSPCcc() enable=" + enable);
        Handler handler = mCurrentHandler;
        int callbackMsg;
        if (enable) {
            callbackMsg = 3;
        } else {
            callbackMsg = 4;
        }
        // The expected id is stored before the write starts so that the callback can find it. DRSP
        // and Convoy notification writes share this one slot, so only one of them can be in
        // progress at a time.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoyCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteConvoyCcc() enable=" + enable);
        Handler handler = mCurrentHandler;
        int callbackMsg;
        if (enable) {
            callbackMsg = 5;
        } else {
            callbackMsg = 6;
        }
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSP(byte commands, byte categories) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteWFSDataRequestSP() commands=" + (int) commands);
        Handler handler = mCurrentHandler;
        int callbackMsg = 9;
        // Commands map to acknowledgement ids: 0 to 7, 3 to 8, 4 to 9, 6 to 10, 7 to 11, 8 to 12
        // and 9 to 13. Any other command posts 99 at once and writes nothing.
        if (commands == 0) {
            callbackMsg = 7;
        } else if (commands == 3) {
            callbackMsg = 8;
        } else if (commands != 4) {
            if (commands == 6) {
                callbackMsg = 10;
            } else if (commands == 7) {
                callbackMsg = 11;
            } else if (commands == 8) {
                callbackMsg = 12;
            } else {
                if (commands != 9) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + (int) commands);
                    handler.sendEmptyMessage(99);
                    return;
                }
                callbackMsg = 13;
            }
        }
        // Unlike the notification slot, DRSP ids are queued, so several DRSP writes can be
        // pending. Their acknowledgements are matched in the order the writes were issued.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioDataRequestSP(commands, categories, 0);
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData data) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(data.getData()));
        Handler handler = mCurrentHandler;
        byte kindOfData = data.getKindOfData();
        int callbackMsg;
        // Kinds map to acknowledgement ids: 1 to 15, 3 to 16, 4 to 17 and 5 to 18. Any other kind
        // posts 99 at once and writes nothing.
        if (kindOfData == 1) {
            callbackMsg = 15;
        } else if (kindOfData == 3) {
            callbackMsg = 16;
        } else if (kindOfData == 4) {
            callbackMsg = 17;
        } else {
            if (kindOfData != 5) {
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + (int) kindOfData);
                handler.sendEmptyMessage(99);
                return;
            }
            callbackMsg = 18;
        }
        // Queued like the DRSP ids. A chunk acknowledgement takes the oldest id registered.
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioConvoy(data.getData());
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    public void requestWriteVersionInformation(byte[] value) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteVersionInformation() value=" + CasioLibUtil.toHaxString(value));
        Handler handler = mCurrentHandler;
        // No id is registered for this write. The listener maps its result to 14, which the write
        // handler ignores, so the caller's 98 watchdog covers the wait for the current parameter
        // (68).
        mWatchFeaturesService.writeCasioVersionInformation(value);
        if (!handler.hasMessages(14)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestReadDstWatchState() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstWatchState()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstWatchState();
        // The read value is not passed on; only the result's arrival as 30 moves the read handler
        // on.
        if (!handler.hasMessages(30)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    // A negative watchNo writes the single cached DST watch state value.
    private void requestWriteDstWatchState(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteDstWatchState() watchNo=" + (int) watchNo);
        Handler handler = mCurrentHandler;
        byte[] value;
        // A negative watchNo takes the plain cached characteristic value; otherwise the per-watch
        // entry is used. A missing value ends the write-back with 99.
        if (watchNo < 0) {
            value = mWatchInfo.getRemoteValueCache()
                    .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
        } else {
            value = mWatchInfo.getRemoteValueCache().getDstWatchStateValue(watchNo);
        }
        if (value == null) {
            Log.w(Log.Tag.BLUETOOTH, "no DST Watch State data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioDstWatchState(value);
        if (!handler.hasMessages(31)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestReadDstSetting() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstSetting()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstSetting();
        if (!handler.hasMessages(32)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }
    

    // DST Setting SET

    private void requestWriteDstSetting(byte watchNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestWriteDstSetting() watchNo=" + watchNo);
        Handler handler = mCurrentHandler;

        // watchNo is the handler's counter: 0 and 1, or 0 to 5 for WT5City devices.
        byte[] data = mWatchInfo.getRemoteValueCache().getDstSettingValue(watchNo);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no DST Setting data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioDstSetting(data);
        if (!handler.hasMessages(33)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // City Name GET

    private void requestReadCityName(byte cityNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestReadCityName() watchNo=" + cityNo);
        Handler handler = mCurrentHandler;

        // A device type that does not use city names skips the read by posting 34 at once. A null
        // device type does the read.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteCityName()) {
            handler.sendEmptyMessage(34);
            return;
        }

        mWatchFeaturesService.readCasioCityName(cityNo);
        if (!handler.hasMessages(34)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // City Name SET

    private void requestWriteCityName(byte watchNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestWriteCityName() watchNo=" + watchNo);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteCityName()) {
            handler.sendEmptyMessage(35);
            return;
        }

        // The entry index follows the handler's counter. A missing cache entry ends the whole
        // write-back through 99.
        byte[] data = mWatchInfo.getRemoteValueCache().getCityNameValue(watchNo);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no City Name data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioCityName(data);
        if (!handler.hasMessages(35)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Location & Radio Information GET

    private void requestReadLocationAndRadioInformation(byte cityNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestReadLocationAndRadioInformation() watchNo=" + cityNo);
        Handler handler = mCurrentHandler;

        // Skipped by posting 36 at once when the device type does not use this characteristic
        // during a ROM update.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            handler.sendEmptyMessage(36);
            return;
        }

        mWatchFeaturesService.readLocationAndRadioInformation(cityNo);
        if (!handler.hasMessages(36)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Location & Radio Information SET

    private void requestWriteLocationAndRadioInformation(byte watchNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestWriteLocationAndRadioInformation() watchNo=" + watchNo);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            handler.sendEmptyMessage(37);
            return;
        }

        // Entries are looked up by the same index the read handler used for reading.
        byte[] data = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(watchNo);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Location & Radio Information data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeLocationAndRadioInformation(data);
        if (!handler.hasMessages(37)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Basic GET

    private void requestReadSettingForBasic() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForBasic()");
        Handler handler = mCurrentHandler;

        // Skipped by posting 38 at once when the device type does not use this setting during a
        // ROM update.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            handler.sendEmptyMessage(38);
            return;
        }

        mWatchFeaturesService.readCasioSettingForBasic();
        if (!handler.hasMessages(38)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Basic SET

    private void requestWriteSettingForBasic() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForBasic()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            handler.sendEmptyMessage(39);
            return;
        }

        // The cached value is looked up by service and characteristic UUID. A missing value ends
        // the write-back with 99.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for Basic data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForBasic(data);
        if (!handler.hasMessages(39)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Sensor GET

    private void requestReadSettingForSensor() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForSensor()");
        Handler handler = mCurrentHandler;

        // Skipped by posting 40 at once when the device type does not use the sensor setting.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForSensor()) {
            handler.sendEmptyMessage(40);
            return;
        }

        mWatchFeaturesService.readCasioSettingForSensor();
        if (!handler.hasMessages(40)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Sensor SET

    private void requestWriteSettingForSensor() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSensor()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForSensor()) {
            handler.sendEmptyMessage(41);
            return;
        }

        // Written back unchanged from the cache filled by the read phase.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for Sensor data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSensor(data);
        if (!handler.hasMessages(41)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for ALM GET (機種対応時)

    private void requestReadSettingForALM() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForALM()");
        Handler handler = mCurrentHandler;

        // Skipped by posting 42 at once when the device type has no alarm setting.
        if ((mDeviceType != null) && !mDeviceType.isEnableAlmSetting()) {
            handler.sendEmptyMessage(42);
            return;
        }

        mWatchFeaturesService.readCasioSettingForALM();
        if (!handler.hasMessages(42)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for ALM SET (機種対応時)

    private void requestWriteSettingForALM() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForALM()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableAlmSetting()) {
            handler.sendEmptyMessage(43);
            return;
        }

        // A missing cache value fails the write-back, even though the device type supports the
        // setting.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_ALM);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for ALM data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForALM(data);
        if (!handler.hasMessages(43)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for TMR GET (機種対応時)

    private void requestReadSettingForTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForTMR()");
        Handler handler = mCurrentHandler;

        // Skipped by posting 44 at once when the device type has no TMR setting.
        if ((mDeviceType != null) && !mDeviceType.isEnableTmrSetting()) {
            handler.sendEmptyMessage(44);
            return;
        }

        mWatchFeaturesService.readCasioSettingForTMR();
        if (!handler.hasMessages(44)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for TMR SET (機種対応時)

    private void requestWriteSettingForTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForTMR()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableTmrSetting()) {
            handler.sendEmptyMessage(45);
            return;
        }

        // Written back from the cache in the order the read phase used.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TMR);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for TMR data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTMR(data);
        if (!handler.hasMessages(45)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // STW Target Time Setting GET (機種対応時)

    private void requestReadSettingForSTWTargetTime() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForSTWTargetTime()");
        Handler handler = mCurrentHandler;

        // Skipped by posting 46 at once when the device type has no STW target time setting.
        if ((mDeviceType != null) && !mDeviceType.isEnableStwTargetTimeSetting()) {
            handler.sendEmptyMessage(46);
            return;
        }

        mWatchFeaturesService.readCasioSettingForSTWTargetTime();
        if (!handler.hasMessages(46)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // STW Target Time Setting SET (機種対応時)

    private void requestWriteSettingForSTWTargetTime() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSTWTargetTime()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableStwTargetTimeSetting()) {
            handler.sendEmptyMessage(47);
            return;
        }

        // A missing cache value ends the write-back with 99.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no STW TargetTime data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSTWTargetTime(data);
        if (!handler.hasMessages(47)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Program TMR GET (機種対応時)

    private void requestReadSettingForProgramTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForProgramTMR()");
        Handler handler = mCurrentHandler;

        // Skipped by posting 48 at once when the device type has no program TMR setting.
        if ((mDeviceType != null) && !mDeviceType.isEnableProgramTmrSetting()) {
            handler.sendEmptyMessage(48);
            return;
        }

        mWatchFeaturesService.readCasioSettingForProgramTMR();
        if (!handler.hasMessages(48)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Program TMR SET (機種対応時)

    private void requestWriteSettingForProgramTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForProgramTMR()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableProgramTmrSetting()) {
            handler.sendEmptyMessage(49);
            return;
        }

        // Looked up in the cache by UUID; a missing value ends the write-back with 99.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Program TMR data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForProgramTMR(data);
        if (!handler.hasMessages(49)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Exercise Setting GET (機種対応時)

    private void requestReadSettingForExercise() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForExercise()");
        Handler handler = mCurrentHandler;

        // Skipped by posting 50 at once when the device type has no exercise setting.
        if ((mDeviceType != null) && !mDeviceType.isEnableExerciseSetting()) {
            handler.sendEmptyMessage(50);
            return;
        }

        mWatchFeaturesService.readCasioSettingForExercise();
        if (!handler.hasMessages(50)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Exercise Setting SET (機種対応時)

    private void requestWriteSettingForExercise() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForExercise()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableExerciseSetting()) {
            handler.sendEmptyMessage(51);
            return;
        }

        // A missing cache value ends the write-back with 99.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Exercise data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForExercise(data);
        if (!handler.hasMessages(51)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Reminder Name GET (機種対応時)

    private void requestReadReminderName(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadReminderName() unit="+unit);
        Handler handler = mCurrentHandler;

        // Skipped by posting 52 at once when the device type has no reminder setting. The counter
        // in the handler still walks units 1 to 5.
        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(52);
            return;
        }

        mWatchFeaturesService.readCasioReminderName(unit);
        if (!handler.hasMessages(52)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Reminder Name SET (機種対応時)

    private void requestWriteReminderName(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteReminderName() unit="+unit);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(53);
            return;
        }

        // unit runs from 1 to 5, as set by the write handler's counter.
        byte[] data = mWatchInfo.getRemoteValueCache().getReminderNameValue(unit);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Reminder Name data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioReminderName(data);
        if (!handler.hasMessages(53)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Reminder GET (機種対応時)

    private void requestReadSettingForReminder(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForReminder() unit="+unit);
        Handler handler = mCurrentHandler;

        // Uses the same reminder flag as the names, so names and settings are both read or both
        // skipped.
        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(54);
            return;
        }

        mWatchFeaturesService.readCasioSettingForReminder(unit);
        if (!handler.hasMessages(54)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Reminder SET (機種対応時)

    private void requestWriteSettingForReminder(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForReminder() unit="+unit);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(55);
            return;
        }

        // A missing cache value for any unit ends the write-back with 99.
        byte[] data = mWatchInfo.getRemoteValueCache().getSettingForReminderValue(unit);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for Reminder data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForReminder(data);
        if (!handler.hasMessages(55)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    // 送信データ用クラス
    private static class WriteData {
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1; // 同一データに対する再要求の上限回数
        private static final int MAX_RESTART_SECTOR_COUNT = 1; // 同一セクタに対する再送の上限回数
        private static final int MAX_WRITE_DATA_SIZE = 256; // 1パケットの最大データサイズ(CRC除く)
        /**
         * Sectors still to send. The head of the list is the current sector, and onSectorEnd
         * removes it once the watch accepts it.
         */
        private final List<byte[]> mSectorDataList = new ArrayList<>(); // 送信するセクタデータ

        private byte[] mAllData;
        private int mCountInSector = 0; // セクタ内のパケット番号
        private byte[] mWriteData = null; // パケット
        private int mMtuSize = 1; // 計算式が1未満に成らないようにリミッターとして設定
        private int mCountInWriteData = 0; // 一度のパケットに対するMTU分カウンタ
        private int mRequestForSameDataCount = 0; // 同一データに対するリクエスト回数チェック
        private int mRestartSectorCount = 0; // 同一セクタに対するリクエスト回数チェック
        private long mWriteAllDataSize = 0; // 書き込み予定の全体サイズ

        public WriteData(byte[] allData) {
            // A null payload becomes an empty array, so setCurrentParameter produces no sectors
            // and the first chunk request returns null.
            mAllData = (allData == null) ? new byte[0] : allData;
        }

        public void setData(byte[] allData) {
            // No null check. Case 68 passes only a successfully loaded file.
            mAllData = allData;
        }

        /** Set Parameters */
        public void setCurrentParameter(int mtuSize, long remainingSize, long offsetSize) {
            // Example: MTU 185 with a cap of at least 185 gives 181 bytes per chunk. MTU 3 gives
            // −1, which is raised to 1.
            mMtuSize = mtuSize;
            mMtuSize = Math.min(mMtuSize, CasioLibUtil.getMaxMtuSizeForAirData());
            mMtuSize -= 4; // ヘッダ部以外をセット
            mMtuSize = Math.max(mMtuSize, 1); // 計算結果が0以下と成る可能性を回避

            long currentRemaining = remainingSize;
            long currentOffset = offsetSize;
            mSectorDataList.clear(); // 新しくセットする時にはクリア

            //noinspection ConstantConditions
            while ((mAllData.length - (currentRemaining * currentOffset)) > 0) {
                long remaining = (mAllData.length - (currentRemaining * currentOffset));
                remaining = Math.min(remaining, remainingSize);
                byte[] sectorData = new byte[(int) remaining];
                System.arraycopy(mAllData, (int) (currentRemaining * currentOffset),
                        sectorData, 0, sectorData.length);
                mSectorDataList.add(sectorData);
                currentOffset++;
            }

            // 全体の期待書き込みデータ数
            mWriteAllDataSize = mAllData.length - (remainingSize * offsetSize);
        }

        private void log(String key, boolean isIn) {
            Log.d(Log.Tag.BLUETOOTH,
                    "AirDataSequence - WriteData#" + key + ((isIn) ? "() [in]" : "() [out]") +
                            " sectorDataList.size=" + mSectorDataList.size() +
                            ", countInSector=" + mCountInSector +
                            ", writeData.length=" + ((mWriteData == null) ? -1 : mWriteData.length) +
                            ", countInWriteData=" + mCountInWriteData
            );
        }

        /** 送信すべきセクタデータが残っているかを知らせる */
        public boolean hasSectorData() {
            // Checked at each accepted sector end (case 11) to choose between the next sector and
            // waiting for the all-data notification.
            return (!mSectorDataList.isEmpty());
        }

        /** 送信を開始する時に呼び出して下さい(再送などの場合はNGです) */
        public void onStartTransaction() {
            log("onStartTransaction", true);
            // Selects packet 0 of the first remaining sector. A retransmission must use
            // onRequestForSameData or onRestartSector instead.
            mCountInSector = 0;
            setWriteData(); // パケット情報の保存
            log("onStartTransaction", false);
        }

        /** セクタ内の次のパケットに進める時に呼び出して下さい */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);
            // From −1, after a sector end or restart, this gives packet 0 of the current first
            // sector; otherwise it gives the next packet.
            mCountInSector++;
            setWriteData(); // パケット情報の保存
            log("onRestartTransaction", false);
        }

        /** 同じパケットデータを再送する時に呼び出して下さい */
        public boolean onRequestForSameData() {
            log("onRequestForSameData", true);
            mRequestForSameDataCount++;
            // Example: the first repeat request makes the count 1 and is allowed; the second makes
            // it 2, exceeds the limit of 1 and is refused. setWriteData resets the count for each
            // new packet.
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < mRequestForSameDataCount) {
                return false;
            }
            mCountInWriteData = 0; // 送信初期化
            log("onRequestForSameData", false);
            return true;
        }

        /** セクタが終わりになる場合にコールして下さい */
        public boolean onSectorEnd() {
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty()) return false;
            byte[] sectorData = mSectorDataList.get(0);
            // パケットはデータ+CRC(2Byte)で構成される
            int remaining = sectorData.length - (MAX_WRITE_DATA_SIZE * mCountInSector);
            // With the packet index already past the sector's end, nothing is left to check, and
            // the sector counts as finished.
            if (0 < remaining) {
                if (mWriteData == null || mWriteData.length - 2 < remaining) return false;
                if (0 < (mWriteData.length - (mMtuSize * mCountInWriteData))) {
                    return false;
                }
            }

            // セクタデータ終了
            mSectorDataList.remove(0);
            // −1 so that the next onRestartTransaction selects packet 0 of the new first sector.
            mCountInSector = -1;
            mWriteData = null;
            mRestartSectorCount = 0; // 一旦クリア
            log("onSectorEnd", false);
            return true;
        }

        /** セクタの先頭から再送する時に呼び出して下さい */
        public boolean onRestartSector() {
            log("onRestartSector", true);
            // Allowed once per sector. onSectorEnd sets the counter back to 0.
            mRestartSectorCount++;
            if (MAX_RESTART_SECTOR_COUNT < mRestartSectorCount) {
                return false;
            }
            // The sector itself stays at the head of the list, so it is sent again from its first
            // packet.
            mCountInSector = -1;
            mWriteData = null;
            log("onRestartSector", false);
            return true;
        }

        /** 全てのデータの送信が終了したかを知らせる */
        public boolean onConfirmationAllData() {
            log("onConfirmationAllData", true);
            // A packet that is still set must close its sector now; after that, no sector may
            // remain.
            if((mWriteData != null) && (!onSectorEnd())) {
                return false;
            }
            if(!mSectorDataList.isEmpty()) {
                return false;
            }
            log("onConfirmationAllData", false);
            return true;
        }

        private void setWriteData() {
            mWriteData = null;
            mCountInWriteData = 0;
            // A new packet allows one repeat request again.
            mRequestForSameDataCount = 0;

            if (mSectorDataList.isEmpty()) {
                return;
            }
            byte[] sectorData = mSectorDataList.get(0);
            int remaining = sectorData.length - (MAX_WRITE_DATA_SIZE * mCountInSector);
            // A packet index past the end of the sector leaves mWriteData null, which callers read
            // as the end of the sector.
            if (remaining <= 0) {
                return;
            }
            remaining = Math.min(MAX_WRITE_DATA_SIZE, remaining);
            // Data + crc(2)
            byte[] writeData = new byte[remaining + 2];

            //noinspection ConstantConditions
            System.arraycopy(sectorData, (MAX_WRITE_DATA_SIZE * mCountInSector),
                    writeData, 0, remaining);
            // bitの反転をしてcrc計算
            for (int i = 0; i < remaining; i++) {
                // The int mask truncates back to a byte, so every bit of each data byte is
                // inverted. The CRC is then computed over the inverted bytes.
                writeData[i] ^= 0xffffffff;
            }
            int crc = CalcCrcApi.crc(remaining, writeData);
            // The CRC is stored low byte first after the data. Example: crc 0x1234 gives 0x34 then
            // 0x12.
            writeData[remaining] = (byte) (crc & 0xff);
            writeData[remaining + 1] = (byte) ((crc >>> 8) & 0xff);
            mWriteData = writeData;
        }

        /** パケットからMTUサイズ分のデータを取り出す */
        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);
            if (mWriteData == null) return null;
            // Example: a 258-byte packet (256 data bytes and the CRC) with 19-byte chunks gives 13
            // chunks of 19, that is 247 bytes, then one of 11. The fifteenth call returns null.
            int remaining = mWriteData.length - (mMtuSize * mCountInWriteData);
            if (remaining <= 0) return null;
            remaining = Math.min(mMtuSize, remaining);
            byte[] writeData = new byte[remaining];
            System.arraycopy(mWriteData, (mMtuSize * mCountInWriteData), writeData, 0, remaining);
            mCountInWriteData++;
            log("getWriteDataInMtu", false);
            return writeData;
        }

        /** 全体の想定書き込みデータサイズを返す */
        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }

        /** 全体の書き込み完了したデータのサイズ */
        public long getWriteFinishedDataSize() {
            // Derived from the sectors still queued, so it advances only when a whole sector is
            // accepted. Example: 5904 expected with 1808 still queued gives 4096.
            long remainingAllData = 0;
            for (byte[] data : mSectorDataList) {
                remainingAllData += data.length;
            }
            return mWriteAllDataSize - remainingAllData;
        }
    }


    // Watch Feature Callback
    private class WatchFeatureServiceListener extends
            RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * −1 until a phase sets it. DRSP notifications of any other category become 99 in
         * onChangedDataRequestSP.
         */
        private volatile byte mTargetDataRequestSPCategories = -1; // アクセスしたいカテゴリー番号の設定
        /**
         * 99 means that no notification-setting write is expected. A single slot is enough because
         * only one such write is in progress at a time.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = 99;
        /**
         * FIFO lists of expected acknowledgement ids. They are guarded by mCallbackMsgLock because
         * requests are made on the looper thread while callbacks may come from another thread.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        private final Object mCallbackMsgLock = new Object(); // 同期用オブジェクト

        /**
         * DataRequestSP用の設定をセットする
         *
         * @param categories カテゴリのset
         */
        public void setTargetDataRequestSPCategories(byte categories) {
            mTargetDataRequestSPCategories = categories;
        }

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        public int getOneTimeWriteCccCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                int msg = mOneTimeWriteCccCallbackMsg;
                // Reading consumes the slot, so a second result for the same write finds 99.
                mOneTimeWriteCccCallbackMsg = 99;
                return msg;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSPCcc state=" + status +
                    ", msg=" + msg);
            // An unexpected result finds 99 and is dropped instead of aborting the phase.
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                int msg = 99;
                // An empty list gives 99, so an unexpected DRSP acknowledgement is still posted
                // and aborts the current phase.
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    msg = mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                }
                return msg;
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSP state=" + status +
                    ", msg=" + msg);
            // msg 8 の場合は状態に関わらず成功として扱う
            if (msg == 8) {
                status = 0;
            }
            callHandler(status, msg);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int reserved1,
                                           int reserved2) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedDataRequestSP commands=" + commands +
                    ", categories=" + categories + ", target-categories=" +
                    mTargetDataRequestSPCategories);
            DataRequestSPData data = new DataRequestSPData(commands, categories);
            int msg = 99;
            // Commands map to ids: 0 to 60, 2 to 61, 4 to 62, 5 to 63, 6 to 64, 7 to 65 and 9 to
            // 66. Any other command, and any other category, gives 99.
            if (data.getCategories() == mTargetDataRequestSPCategories) {
                switch (data.getCommands()) {
                    case 0x00:
                        msg = 60;
                        break;
                    case 0x02:
                        msg = 61;
                        break;
                    case 0x04:
                        msg = 62;
                        break;
                    case 0x05:
                        msg = 63;
                        break;
                    case 0x06:
                        msg = 64;
                        break;
                    case 0x07:
                        msg = 65;
                        break;
                    case 0x09:
                        msg = 66;
                        break;
                }
            }
            // カテゴリが違う場合も99でハンドラを呼ぶ
            callHandler(0, msg, data);
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoyCcc state=" + status +
                    ", msg=" + msg);
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        @Override
        public void onChangedConvoy(byte[] data) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedConvoy value=" + CasioLibUtil.toHaxString(data));
            RemoteCasioWatchFeaturesService.ConvoyData value =
                    new RemoteCasioWatchFeaturesService.ConvoyData(data);

            int msg;
            // Kinds map to ids: 0 to 67, 2 to 68, 3 to 69 and 4 to 70. Any other kind gives 99,
            // which the write handler treats as abnormal.
            switch (value.getKindOfData()) {
                case 0x00:
                    msg = 67;
                    break;
                case 0x02:
                    msg = 68;
                    break;
                case 0x03:
                    msg = 69;
                    break;
                case 0x04:
                    msg = 70;
                    break;
                default:
                    msg = 99;
                    break;
            }
            callHandler(0, msg, value);
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                int msg = 99;
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    msg = mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                }
                return msg;
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoy state=" + status +
                    ", msg=" + msg);
            // An acknowledgement with no registered id arrives as 99, the same as a failure.
            callHandler(status, msg);
        }

        @Override
        public void onReadVersionInformation(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadVersionInformation state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));

            // The value is also handed to the handler in obj; loadConditionData checks that it is
            // a byte array.
            if (status == 0) { // バージョン情報が取得できたのでキャッシュに保持
                mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                mGattClientService.saveWatchInfo(mWatchInfo);
            }
            callHandler(status, 1, value);
        }

        @Override
        public void onWriteVersionInformation(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteVersionInformation state=" + status);
            callHandler(status, 14);
        }

        @Override
        public void onReadWatchCondition(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadWatchCondition state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            // The condition bytes go in obj. loadConditionData copies them into its
            // ConditionDataInfo.
            callHandler(status, 2, value);
        }

        @Override
        public void onReadDstWatchState(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstWatchState state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            // The read value is not forwarded. The settings-read handler needs only the fact that
            // the read finished; the values come from the service's cache.
            callHandler(status, 30);
        }

        @Override
        public void onWriteDstWatchState(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstWatchState state=" + status);
            // Write results carry only a status; a non-zero status becomes 99 in callHandler.
            callHandler(status, 31);
        }

        @Override
        public void onReadDstSetting(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstSetting state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 32);
        }

        @Override
        public void onWriteDstSetting(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstSetting state=" + status);
            callHandler(status, 33);
        }

        @Override
        public void onReadCityName(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadCityName state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            // As with the other settings reads, only the status reaches the handler.
            callHandler(status, 34);
        }

        @Override
        public void onWriteCityName(int status, byte cityNo) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteCityName state=" + status);
            callHandler(status, 35);
        }

        @Override
        public void onReadLocationAndRadioInformation(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadLocationAndRadioInformation state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 36);
        }

        @Override
        public void onWriteLocationAndRadioInformation(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteLocationAndRadioInformation state=" + status);
            callHandler(status, 37);
        }

        @Override
        public void onReadSettingForBasic(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForBasic state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 38);
        }

        @Override
        public void onWriteSettingForBasic(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForBasic state=" + status);
            callHandler(status, 39);
        }

        @Override
        public void onReadSettingForSensor(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSensor state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 40);
        }

        @Override
        public void onWriteSettingForSensor(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSensor state=" + status);
            callHandler(status, 41);
        }

        @Override
        public void onReadSettingForALM(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForALM state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 42);
        }

        @Override
        public void onWriteSettingForALM(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForALM state=" + status);
            callHandler(status, 43);
        }

        @Override
        public void onReadSettingForTMR(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForTMR state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 44);
        }

        @Override
        public void onWriteSettingForTMR(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForTMR state=" + status);
            callHandler(status, 45);
        }

        @Override
        public void onReadSettingForSTWTargetTime(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSTWTargetTime state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 46);
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSTWTargetTime state=" + status);
            callHandler(status, 47);
        }

        @Override
        public void onReadSettingForProgramTMR(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForProgramTMR state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 48);
        }

        @Override
        public void onWriteSettingForProgramTMR(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForProgramTMR state=" + status);
            callHandler(status, 49);
        }

        @Override
        public void onReadSettingForExercise(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForExercise state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 50);
        }

        @Override
        public void onWriteSettingForExercise(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForExercise state=" + status);
            callHandler(status, 51);
        }

        @Override
        public void onReadReminderName(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadReminderName state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 52);
        }

        @Override
        public void onWriteReminderName(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteReminderName state=" + status);
            callHandler(status, 53);
        }

        @Override
        public void onReadSettingForReminder(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForReminder state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 54);
        }

        @Override
        public void onWriteSettingForReminder(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForReminder state=" + status);
            callHandler(status, 55);
        }

        private void callHandler(int status, int what) {
            callHandler(status, what, null);
        }

        private void callHandler(int status, int what, Object obj) {
            int transitionBranch = what;
            // Only logs. A 99 id is still posted below like any other id.
            if (transitionBranch == 99) {
                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - callHandler interrupt abnormal.");
            }
            // Handlerがnullの場合がある
            Handler handler = mCurrentHandler;
            if (handler != null) {
                // Any callback clears the current handler's pending 99 timeout, even one whose id
                // that handler ignores. The pending 98 watchdog is left for the handler to clear.
                handler.removeMessages(99);
                // A non-zero status posts 99 instead of the id, and any payload is dropped.
                if (status == 0) {
                    if (obj == null) {
                        handler.sendEmptyMessage(transitionBranch);
                    } else {
                        handler.sendMessage(handler.obtainMessage(transitionBranch, obj));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence is failed. what=" +
                            transitionBranch);
                    handler.sendEmptyMessage(99);
                }
            }
        }
    }

    /**
     * "Watch Condition"データの内容を格納するクラス
     */
    private static class ConditionDataInfo {

        private byte[] mVersionInformationValue;
        private byte[] mWatchConditionValue;

        public void setVersionInformation(byte[] versionInformationValue) {
            // Copies are stored, so later changes to the caller's array do not affect the stored
            // data.
            mVersionInformationValue = Arrays.copyOf(versionInformationValue,
                    versionInformationValue.length);
        }

        public byte[] getVersionInformation() {
            return mVersionInformationValue;
        }

        public void setWatchCondition(byte[] watchConditionValue) {
            mWatchConditionValue = Arrays.copyOf(watchConditionValue,
                    watchConditionValue.length);
        }

        public int getBatteryLevel() {
            // Battery level, temperature and flash status are all parsed from the stored condition
            // bytes each time they are asked for.
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        // erase を行っていれば false が返ってくる
        public boolean isFlashStatusNotErase(WriteAirDataType writeAirDataType) {
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(mWatchConditionValue,
                    writeAirDataType.getWatchConditionBit());
        }
    }

    private enum WriteAirDataType {
        /**
         * Fields: the app's data type, the DRSP category used in commands and for filtering
         * notifications, the condition bit for the flash-status flag, and the Convoy timeout in
         * minutes, which is 0 for every type.
         */
        DST_INFO(AirData.Type.DST_INFO, (byte) 0x0B, 0, 0),
        WATCH_SOFT(AirData.Type.WATCH_SOFT, (byte) 0x01, 1, 0),
        MAP(AirData.Type.MAP, (byte) 0x07, 2, 0),
        SONY_FIRM(AirData.Type.SONY_FIRM, (byte) 0x09, 3, 0),
        CASIO_FIRM(AirData.Type.CASIO_FIRM, (byte) 0x0A, 4, 0),
        BLE_FIRM(AirData.Type.BLE_FIRM, (byte) 0x1A, 5, 0);

        private final AirData.Type mType;
        private final byte mDrspCategories;
        private final int mWatchConditionBit;
        private final int mTimeoutMinute;

        WriteAirDataType(AirData.Type type, byte drspCategories, int watchConditionBit, int timeoutMinute) {
            mType = type;
            mDrspCategories = drspCategories;
            mWatchConditionBit = watchConditionBit;
            mTimeoutMinute = timeoutMinute;
        }

        public AirData.Type getGlobalType() {
            return mType;
        }

        public byte getDrspCategories() {
            return mDrspCategories;
        }

        public int getWatchConditionBit() {
            return mWatchConditionBit;
        }

        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }
    }

    /**
     * "DATA REQUEST/DRSP"データの内容を格納するクラス
     */
    private static class DataRequestSPData {

        /**
         * Raw command and category bytes from a DataRequestSP notification. They are compared as
         * signed bytes with the target category.
         */
        private final byte mCommands;
        private final byte mCategories;

        public DataRequestSPData(byte commands, byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        public byte getCommands() {
            return mCommands;
        }

        public byte getCategories() {
            return mCategories;
        }
    }
}
