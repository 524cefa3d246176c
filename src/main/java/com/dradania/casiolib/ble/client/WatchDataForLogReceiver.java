/*
 * Downloads stored logs and point-memory records from one connected watch over BLE and turns them
 * into dated position records for the app. loadLogAndPointMemory starts a handler thread and
 * registers two listeners. The features-service listener turns GATT write results and
 * notifications into handler messages, and the user-interface listener carries the user's accept,
 * cancel and log choices. Work runs as a chain of sequences, and each one installs a fresh handler
 * in mCurrentHandler: a ready sequence that negotiates the transfer, a receive sequence that reads
 * one header or data block, and a close sequence that ends transactions and disables
 * notifications. The header block is read first and the user picks logs; each chosen log and then
 * the point memory are read in turn, and finish releases everything.
 */
package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.application.WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP;
import static com.dradania.casiolib.util.CasioLibUtil.isTodayOnGtsTime;
import static com.dradania.casiolib.util.CasioLibUtil.toHaxString;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogHeaderDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.PointMemoryDataInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo.SequenceResult;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.casio.crc.CalcCrcApi;

/**
 * ログの受信処理をするクラス
 */
public class WatchDataForLogReceiver {

    /**
     * Looks up the stored watch info for this device on each call; changes made to the returned
     * object are written back through saveWatchInfo, as the start-state branch of the ready
     * sequence does.
     */
    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    private void saveWatchInfo(WatchInfo watchInfo) {
        mGattClientService.saveWatchInfo(watchInfo);
    }


    /**
     * Prefix shared by every binary file saved in one run: the watch name, an underscore, and the
     * 12-digit yyyyMMddHHmm start time captured in loadLogAndPointMemory.
     */
    private String getFileNamePrefix() {
        return mWatchName + "_" + mStartTimeStr;
    }

    /**
     * Success wins over everything; otherwise the user-cancel flag picks cancel, and anything else
     * gives fail. For example, category "header" after a failed read that the user cancelled
     * yields "_header_cancel".
     */
    private String getFileNameSuffix(String dataCategory, boolean success) {
        return "_" + dataCategory + "_" + (success ? NAME_STATE_SUCCESS
                : mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL);
    }

    /**
     * Log data files carry their log number in the category, so log 3 read successfully gets the
     * suffix "_data3_success".
     */
    private String getFileNameSuffixForLogData(int aLogNum, boolean success) {
        return getFileNameSuffix(NAME_DATA_LOG_DATA + String.valueOf(aLogNum), success);
    }

    /**
     * 処理完了を通知するリスナークラス
     */
    public interface IOnFinishListener {
        /**
         * Receives the overall outcome; finish passes its result here, and loadLogAndPointMemory
         * passes false when the features service is absent.
         */
        void onFinish(boolean success);
    }

    /**
     * Per-run result record: the ready step replaces it, and startReceiveData reuses it and
     * creates one only if none exists. It is volatile because the thread that calls
     * loadLogAndPointMemory creates it and the handler thread uses it.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    /**
     * Values 1 to 15 report completion of a write that this receiver issued. Each request method
     * registers the matching value with the listener before writing, so the result callback can
     * post it.
     */
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 6;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 8;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 9;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 11;
    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 12;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 13;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER = 14;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 15;

    /**
     * Values 50 to 58 report notifications from the watch, mapped from data-request command codes
     * or convoy data kinds in WatchFeatureServiceListener.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 51;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 52;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 53;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 54;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 55;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 56;
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 58;

    /**
     * User-driven events: the timeout for the accept prompt and the user's accept or decline
     * answer.
     */
    private static final int MSG_USER_REQUEST_TIMEOUT = 90;
    private static final int MSG_USER_TRANS_START = 91;
    private static final int MSG_USER_TRANS_NOT_START = 92;

    /**
     * These messages make the current sequence close. The abnormal value also serves as the
     * "nothing pending" result of the one-shot getters and as the timeout armed after each write
     * request.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /**
     * Address and size of the header read. The parser expects log N's header at N*0x40 in this
     * block and the point-memory count at offset 0x1040.
     */
    private static final int READ_HEADER_ADDRESS = 0x1000;
    private static final int READ_HEADER_ALL_DATA_SIZE = 0x2000;

    /**
     * WAIT_WATCH_TIMEOUT_TIME bounds waits for the watch's next step, BLE_RESULT_TIMEOUT_TIME
     * bounds each GATT write result, and USER_REQUEST_TIMEOUT_TIME bounds the user's accept
     * prompt.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5L);
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10L);
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Logs are numbered 1 to MAX_LOG_NUM, and MAX_LOG_NUM + 1 stands for the point-memory step in
     * startReceiveLogData.
     */
    private static final int MAX_LOG_NUM = 20;
    private static final String NAME_DATA_LOG_HEADER = "header";
    private static final String NAME_DATA_LOG_DATA = "data";
    private static final String NAME_DATA_POINT_MEMORY = "point";
    private static final String NAME_STATE_SUCCESS = "success";
    private static final String NAME_STATE_CANCEL = "cancel";
    private static final String NAME_STATE_FAIL = "fail";
    private static final String START_TIME_FORMAT = "yyyyMMddHHmm";


    /**
     * Filters the user-interface callbacks and tags every notification and saved file.
     */
    private static final WatchDataType WATCH_DATA_TYPE = WatchDataType.LogAndPointMemory;
    private String mWatchName;
    private String mStartTimeStr;

    private final GattClientService mGattClientService;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;
    private final DeviceType mDeviceType;
    private final IOnFinishListener mCallback;
    private final boolean mOnConfiguration;
    /**
     * Looper of the thread created in loadLogAndPointMemory. Every sequence handler is bound to
     * it, so handler state is only touched on that thread; finish quits it.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * Set after a successful header read and cleared by finish. onSelectLogHeaderAndTransmit
     * treats null as having nothing to match and ends the run with failure.
     */
    private LogAndPointMemoryHeaderParser mHeaderParser;
    /**
     * Forwards the app's decisions into the running sequence. Every callback ignores other
     * devices, and the accept and cancel callbacks also ignore other data types.
     */
    private final WatchDataUserInterfaceBase mWatchDataUserInterface = new WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataType dataType, boolean result) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() device=" + device + ", type=" + dataType + ", transmit=" + result);
            if (dataType != WATCH_DATA_TYPE) {
                return;
            }
            if (mDevice.equals(device)) {
                // The volatile handler is read once, so the same instance is checked and used. The
                // ready handler acts on the answer only while its prompt timeout is still pending;
                // other handlers have no case for it.
                final Handler handler = mCurrentHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(result ? MSG_USER_TRANS_START : MSG_USER_TRANS_NOT_START);
                }
            }
        }

        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataType dataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest() device=" + device + ", type=" + dataType);
            if (dataType != WATCH_DATA_TYPE) {
                return;
            }
            if (mDevice.equals(device)) {
                // Only sets the flag. The receive handler checks it when the next air data arrives
                // and then interrupts normally; file names and the close results also read it.
                mUserCanceled = true;
            }
        }

        @Override
        public void onSelectLogHeaderAndTransmit(BluetoothDevice device, List<Calendar> headerList) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit() device=" + device + ", date-list=" + headerList);
            if (mDevice.equals(device)) {
                // The parser exists only after a successful header read, and without it the chosen
                // dates cannot be matched to logs.
                if (mHeaderParser == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit() header parser is null.");
                    finish(false);
                    return;
                }
                startReceiveLogData(headerList);
            }
        }

    };

    private volatile boolean mUserCanceled = false;

    /**
     * 通知イベントを発行済みかどうか.
     */
    private volatile boolean mNotifyCompleteEvent = false;

    /**
     * Handler of the sequence now installed. Each sequence replaces it, and the listener callbacks
     * and request methods read it on every use so they reach the latest state machine.
     */
    volatile private Handler mCurrentHandler = null;
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    /**
     * Current-parameter convoy data kept from the ready step. Its MTU and sector size configure
     * every later read, so startReceiveData needs a successful ready step first.
     */
    private ConvoyData mCurrentParameterData = null;
    /**
     * Set to all enabled data after the header read, then narrowed to the user's selection.
     * Progress is mTransDataLength plus the bytes of the current block, measured against this
     * total.
     */
    private long mTotalDataLength = 0; // 送信するログデータ全体の量
    private long mTransDataLength = 0; // Watchから送信済みデータ量

    /** 100%表示完了時のみ使用する */
    private int mLastNotifyProgress = 0;
    /**
     * ログ・ポインットメモリデータの読み出し要求イベントを受け取るクラス
     */
    private class WatchFeatureServiceListener extends RemoteWatchFeatureServiceListenerBase {

        /**
         * One-shot slot for the single outstanding CCC write. Reading it resets it to the abnormal
         * marker, so a second callback for the same write is ignored.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        /**
         * Takes and clears the pending CCC message under the lock, giving MSG_INTERRUPT_ABNORMAL
         * when nothing is pending.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int msg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return msg;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int state) {
            // A CCC result with no registered request is ignored rather than treated as a failure.
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSPCcc state=" + state + ", msg=" + msg);
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(state, msg);
            }
        }


        /**
         * Expected data-request write results in issue order. Each result callback takes the
         * oldest entry, so the results must arrive in the order the writes were requested.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        /**
         * Pops the oldest expected message, or returns the abnormal marker when the queue is
         * empty.
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()
                        ? MSG_INTERRUPT_ABNORMAL : mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
            }
        }

        @Override
        public void onWriteDataRequestSP(int state) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSP state=" + state + ", msg=" + msg);
            if (msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) {
                // 中断要求の書き込み結果は成否を問わず成功として扱う
                state = 0;
            }
            // Unlike the CCC callbacks, an unmatched result is still forwarded, and callHandler
            // then posts an abnormal interrupt.
            callHandler(state, msg);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int dataAddress, int dataSize) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedDataRequestSP commands=" + commands + ", categories=" + categories);
            int msg = MSG_INTERRUPT_ABNORMAL;
            // Only categories 14, 15 and 16 are mapped. Known command codes become change messages
            // and anything else becomes an abnormal interrupt; for example, command 7 in category
            // 16 gives MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END.
            if(categories == 14 || categories == 15 || categories == 16){
                if (commands == 0) {
                    msg = MSG_CHANGED_DRSP_START_TRANSACTION;
                } else if (commands == 7) {
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                } else if (commands == 6) {
                    msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
                } else if (commands == 9) {
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                }
            }
            // State 0 is passed, so a mapped notification is always delivered as a success.
            callHandler(0, msg);
        }

        @Override
        public void onWriteConvoyCcc(int state) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoyCcc state=" + state + ", msg=" + msg);
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(state, msg);
            }
        }

        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedConvoy value=" + toHaxString(value));
            // Parses the raw notification and dispatches on its kind. The parsed object travels in
            // the message so that handlers can validate and use it.
            ConvoyData convoyData = new ConvoyData(value);
            int msg = MSG_INTERRUPT_ABNORMAL;
            switch (convoyData.getKindOfData()) {
                case 0:
                    msg = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 4:
                    msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                case 2:
                    msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER;
                    break;
                case 5:
                    msg = MSG_CHANGED_CONVOY_AIR_DATA;
                    break;
                case 3:
                    msg = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
            }
            callHandler(0, msg, convoyData);
        }

        /**
         * Same FIFO scheme for convoy writes; requestWriteConvoy registers each expected
         * completion here.
         */
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()
                        ? MSG_INTERRUPT_ABNORMAL
                        : mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
            }
        }

        @Override
        public void onWriteConvoy(int state) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoy state=" + state + ", msg=" + msg);
            callHandler(state, msg);
        }

        private void callHandler(int state, int what) {
            callHandler(state, what, null);
        }

        /**
         * Each callback first cancels the pending abnormal timeout, then posts the mapped message
         * when state is 0, or an abnormal interrupt otherwise. For example, a convoy result with
         * state 0 and a queued MSG_FINISH_WRITE_CONVOY_FAIL_REASON posts that message; the same
         * result with state 5 posts MSG_INTERRUPT_ABNORMAL.
         */
        private void callHandler(int state, int what, Object obj) {
            if (what == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - callHandler interrupt abnormal.");
            }
            final Handler handler = mCurrentHandler;
            if (handler != null) {
                // Clears the BLE_RESULT_TIMEOUT_TIME guard armed by the request methods, for write
                // results and change notifications alike.
                handler.removeMessages(MSG_INTERRUPT_ABNORMAL);
                if (state == 0) {
                    if (obj == null) {
                        handler.sendEmptyMessage(what);
                    } else {
                        handler.sendMessage(handler.obtainMessage(what, obj));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver is failed. what=" + what);
                    handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }

        /**
         * Guards the CCC slot and both queues, which the request methods fill and the result
         * callbacks drain.
         */
        private final Object mCallbackMsgLock = new Object();

    }

    /**
     * コンストラクタ.
     */
    WatchDataForLogReceiver(GattClientService gattClientService, BluetoothDevice device, IOnFinishListener callback, boolean onConfiguration) {
        // Caches the features service and the device type once. A null features service is
        // accepted here and reported later by loadLogAndPointMemory.
        mGattClientService = gattClientService;
        mWatchFeaturesService = gattClientService.getCasioWatchFeaturesService();
        mDevice = device;
        mDeviceType = gattClientService.getWatchInfo(device).getDeviceType();
        mCallback = callback;
        // onConfiguration skips the user accept prompt in the ready step. In the close step it
        // echoes the watch's connection parameter back instead of sending the finish-transfer one.
        mOnConfiguration = onConfiguration;

    }
    /**
     * コンストラクタ.
     */
    public WatchDataForLogReceiver(GattClientService gattClientService, BluetoothDevice device, IOnFinishListener callback) {
        // Public entry point that always runs with the user prompt enabled.
        this(gattClientService, device, callback, false);
    }


    /**
     * 起動メソッド.<br>
     */
    public void loadLogAndPointMemory() {
        // Without the features service nothing can be written, so the callback fails at once
        // before any thread or listener is set up; finish is not called here.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        // A dedicated thread hosts every sequence handler, so their message-driven state is
        // confined to one thread; finish quits its looper.
        final HandlerThread thread = new HandlerThread("watchdata-receiver-handler");
        thread.start();

        mHandlerThreadLooper = thread.getLooper();
        // Listeners are registered before the first write, so the result of the first request
        // reaches this receiver.
        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        // Name and start time are captured once, so every file saved in this run shares one
        // prefix.
        mWatchName = getWatchInfo().getName();
        mStartTimeStr = DateFormat.format(START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();

        startLoadLogAndPointMemory();
    }


    /**
     * ヘッダーの読み出し、ヘッダー選択シーケンス
     */
    private void startLoadLogAndPointMemory() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startLoadLogAndPointMemory()");

        // Runs the ready step first. Its success means the current parameters are stored, and the
        // header read needs them for its MTU and sector size.
        startReadyToTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                // Closes the ready step's air-data record, whatever the outcome, before the next
                // step starts a new category on it.
                mResultInfo.finishWriteAirData();
                if (success) {
                    startReceiveLogHeaderData();
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * 接続時の各種設定シーケンス完了 ログヘッダー読み出しシーケンス開始
     */
    private void startReceiveLogHeaderData() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogHeaderData()");

        // Reads the whole header block in category 15 without sectors; the callback runs on the
        // handler thread when the read ends.
        startReceiveData(new IOnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean success, byte[] allData) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogHeaderData() finished success=" + success);
                // Saved before the outcome is checked, so a failed read still leaves a file tagged
                // fail or cancel; allData is whatever was committed and may be null.
                WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType, WATCH_DATA_TYPE, getFileNamePrefix(), getFileNameSuffix(NAME_DATA_LOG_HEADER, success));
                mResultInfo.finishWriteAirData();
                if (success) {
                    // The parser keeps the header bytes. The total and the progress are reset to
                    // cover all enabled logs plus point memory, and startReceiveLogData narrows
                    // them later to the user's choice.
                    mHeaderParser = new LogAndPointMemoryHeaderParser(allData);
                    mTotalDataLength = mHeaderParser.getAllEnabledDataTotalLength();
                    mTransDataLength = 0L;
                    mLastNotifyProgress = 0;
                    // After the header list is sent, the flow waits for the user's choice through
                    // onSelectLogHeaderAndTransmit.
                    notifyLogHeaderDataReceived();
                } else {
                    finish(false);
                }
            }
        }, (byte) 15, READ_HEADER_ADDRESS, READ_HEADER_ALL_DATA_SIZE, false);
    }

    /**
     * @param headerList null以外
     */
    private void startReceiveLogData(List<Calendar> headerList) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData() headerList=" + headerList);
        // Each chosen date is matched to a log number by its exact header time, to the second. A
        // date equal to log 4's header time selects log 4 and adds its count times size; an
        // unmatched date (-1) or a disabled log is dropped.
        final LogAndPointMemoryHeaderParser parser = mHeaderParser;
        List<Integer> targetLogNumList = new ArrayList<>();
        long targetTotalLength = 0L;
        for (Calendar time : headerList) {
            int logNum = parser.getLogNumEquealsOpenCalendar(time);
            if (1 <= logNum && parser.isEnableLog(logNum)) {
                targetTotalLength += parser.getLogTotalLength(logNum);
                targetLogNumList.add(logNum);
            }
        }
        // Point memory is added whenever it is enabled, whatever the user selected.
        if (parser.isEnablePointMemory()) {
            targetTotalLength += parser.getPointMemoryTotalLength();
        }

        // Progress now counts against the selection; mTransDataLength is still 0 from the header
        // step.
        mTotalDataLength = targetTotalLength;

        // With nothing to read, the app gets a no-data notice and an empty received-data event.
        // The close step then runs as a success, and because mTotalDataLength is 0 it ends only
        // the category-14 transaction.
        if (mTotalDataLength > 0) {
            notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
            startReceiveLogData(targetLogNumList.iterator());
        } else {
            mGattClientService.notifyWatchDataTransmitNoData(mDevice, WATCH_DATA_TYPE);
            //0件のときも転送終了とする
            mGattClientService.notifyLogAndPointMemoryDataReceived(mDevice, new ArrayList<LogDataInfo>(), new ArrayList<PointMemoryDataInfo>());
            startCloseSequence(new IOnFinishListener() {
                @Override
                public void onFinish(boolean success) {
                    finish(success);
                }
            }, CloseType.SUCCESS, false);
        }
    }

    /**
     * 次にトランザクションを開始するためログ番号の対応するアドレスとレングスを送信し、データ取得する.<br>
     * @param aTargetLogNumIterator　送信したいログ番号のイテレータ
     */
    private void startReceiveLogData(final Iterator<Integer> aTargetLogNumIterator) {
        int logNum;
        // Logs are read one at a time in selection order. When the iterator is exhausted, the
        // sentinel MAX_LOG_NUM + 1 switches to the point-memory step, which always comes last.
        if (aTargetLogNumIterator.hasNext()) {
            logNum = aTargetLogNumIterator.next();
        } else {
            logNum = MAX_LOG_NUM + 1; // ＋１はポインットメモリを表す
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData() logNum=" + logNum);
        final LogAndPointMemoryHeaderParser parser = mHeaderParser;

        // The length comes from the header. For a log it is record count times record size, so 100
        // records of 32 bytes give 3200; for point memory it is count times 35.
        final boolean isLog = logNum <= MAX_LOG_NUM;
        final int allDataSize = isLog ? parser.getLogTotalLength(logNum) : parser.getPointMemoryTotalLength();
        // nextTask chains the steps: after a log it recurses to the next log, and after point
        // memory it runs the close step as a success.
        Runnable nextTask = isLog ? new Runnable() {
            @Override
            public void run() {
                startReceiveLogData(aTargetLogNumIterator);
            }
        } : new Runnable() {
            @Override
            public void run() {
                startCloseSequence(new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        finish(success);
                    }
                }, CloseType.SUCCESS, false);
            }
        };

        // Disabled entries go straight to nextTask, so a disabled point memory leads directly to
        // closing.
        if (isLog ? parser.isEnableLog(logNum) : parser.isEnablePointMemory()) {
            final int logAddress = isLog ? parser.getLogAddress(logNum) : parser.getPointMemoryAddress();
            final int finalLogNum = logNum;
            // Data reads use category 16 with sectors, so each sector is confirmed with the watch
            // before it is committed.
            startReceiveData(new IOnFinishReceiveDataListener() {
                @Override
                public void onFinish(boolean success, byte[] data) {
                    // Each block is saved on success and failure alike; the suffix carries the log
                    // number, or "point" for point memory.
                    WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType, WATCH_DATA_TYPE, getFileNamePrefix(), isLog ? getFileNameSuffixForLogData(finalLogNum, success) : getFileNameSuffix(NAME_DATA_POINT_MEMORY, success));
                    mResultInfo.finishWriteAirData();
                    if (success) {
                        if (isLog) {
                            notifyLogDataReceived(parser.getLogHeaderDataInfo(finalLogNum), data);
                        } else {
                            notifyPointMemoryDataReceived(parser.getPointMemoryDataCount(), data);
                        }
                        // The progress base advances only on success, by the size the header
                        // declared.
                        mTransDataLength += allDataSize;
                        // nextTask runs inside this callback on the handler thread, so the next
                        // read installs its handler from within the finishing one.
                        nextTask.run();
                    } else {
                        finish(false);
                    }
                }
            }, (byte) 16, logAddress, allDataSize, true);
        } else {
            nextTask.run();
        }
    }

    /**
     * 受信処理終了時の処理を実行する
     * @param success true:受信成功 / false:受信失敗
     */
    private void finish(boolean success) {
        // Reports completion (ignored if a result was already reported), drops the parser, stops
        // the thread and unregisters both listeners before telling the owner.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - finish() success=" + success);
        notifyWatchDataTransmitCompleted(success, false, -1, null);
        mHeaderParser = null;
        // Quitting the looper discards every message still queued on this thread, including
        // pending timeouts.
        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        mCallback.onFinish(success);
    }

    /**
     * 受信要求受け取り シーケンス
     */
    private void startReadyToTransDataSequence(final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence().");
        // A fresh result record is opened for the ready step under category 14 and registered with
        // the analytics server.
        mResultInfo= new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        mResultInfo.startWriteAirData((byte) 14);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mResultInfo);

        // Ready-step handler. The expected order is: data-request CCC enabled, convoy CCC enabled,
        // start-transaction write in category 14, start-state write and reply, the watch's
        // start-transaction notice, an optional user prompt, two connection-parameter replies, and
        // two current-parameter replies, the second of which completes the step.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            /** 事故防止のため完了済みかどうか.<br>BLEメッセージが発生しない限り動作しない */
            private boolean mClose = false;

            /** 0000データを送っているかどうか */
            private boolean mWriteConvoyCurrentParameterAll0;
            /** ユーザーが転送を拒否したかどうか */
            private boolean mUserDeclined;
            /** NoChangeデータを送っているかどうか */
            private boolean mWriteConvoyConnectionParameterNotChange;

            @Override
            public void handleMessage(Message msg) {

                // Messages that arrive after this step has closed, such as late timeouts or
                // callbacks, are dropped here.
                if (mClose) {
                    return;
                }

                final Object obj = msg.obj;
                ConvoyData convoyData = null;
                switch (msg.what) {
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, (byte) 14);
                        break;
                    case MSG_CHANGED_CONVOY_START_STATE:
                        // The start-state reply cancels the wait that was armed when the
                        // start-state write finished.
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;

                        }
                        mResultInfo.setStartStateReason(convoyData.getStartReason());
                        // A non-zero start state means the watch will not send. Reasons 1 and 2
                        // produce a failure notice whose popup flag is true only the first time
                        // that day: a stored time from an earlier day is moved to now and saved
                        // with showPopup true, and a second refusal the same day passes false.
                        if (convoyData.getStartState() != 0) {
                            switch (convoyData.getStartReason()) {
                                case 1:
                                case 2:
                                    final WatchInfo watchInfo = getWatchInfo();
                                    boolean isToday = isTodayOnGtsTime(watchInfo.getTime(NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
                                    if (!isToday) {
                                        // 日付を変更する
                                        watchInfo.setTime(NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                        saveWatchInfo(watchInfo);
                                    }
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
                                    notifyWatchDataTransmitCompleted(false, !isToday, convoyData.getStartReason(), null);
                                    break;
                            }
                            // Every refusal, whatever its reason, closes the step as a normal
                            // interrupt.
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            return;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
                        break;
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        // After the start-transaction write, the start-state request goes out, and
                        // the watch has WAIT_WATCH_TIMEOUT_TIME to answer before a normal
                        // interrupt.
                        requestWriteConvoy(ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        // Connection parameters arrive twice. The reply to the no-change request
                        // triggers the Android connection parameter, and the reply to that
                        // triggers the current-parameter request, marking that the next
                        // current-parameter notice must be echoed back.
                        if (mWriteConvoyConnectionParameterNotChange) {
                            mWriteConvoyConnectionParameterNotChange = false;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForAndroid());
                        } else {
                            mWriteConvoyCurrentParameterAll0 = true;
                            requestWriteConvoy(ConvoyData.createFromCurrentParameter());
                        }
                        break;
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        // In configuration mode the user is not asked and the exchange starts at
                        // once; otherwise the app is asked, and the prompt times out after
                        // USER_REQUEST_TIMEOUT_TIME.
                        if (mOnConfiguration) {
                            mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataUpdateAsked()");
                            mGattClientService.notifyWatchDataTransmitAsked(mDevice, WATCH_DATA_TYPE);
                            sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME);
                        }
                        break;
                    // A user who never answers ends the step as a normal interrupt, with a plain
                    // failure notice and no popup.
                    case MSG_USER_REQUEST_TIMEOUT:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
                        notifyWatchDataTransmitCompleted(false, false, -1, null);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER:
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }
                        // Current parameters are rejected when the kind is not 2, the MTU is not
                        // positive or the sector size is negative; a sector size of 0 passes.
                        if (convoyData == null || convoyData.getKindOfData() != 2
                                || convoyData.getCurrentParameterMtuSize() <= 0 || convoyData.getCurrentParameterDataSizeOf1Sector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSize());
                        // The first current-parameter notice is written back to the watch
                        // unchanged. The second is kept for the reads and reports success without
                        // setting mClose, because the next sequence replaces this handler.
                        if (mWriteConvoyCurrentParameterAll0) {
                            mWriteConvoyCurrentParameterAll0 = false;
                            requestWriteConvoy(convoyData);
                        } else {
                            mCurrentParameterData = convoyData;
                            mResultInfo.setSequenceResult(SequenceResult.SUCCESS);
                            aCallback.onFinish(true);
                        }
                        break;
                    case MSG_USER_TRANS_START:
                        // An answer counts only while the prompt's timeout is pending, so an
                        // answer after the timeout, or a repeated answer, does nothing.
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            return;
                        }
                        removeMessages(MSG_USER_REQUEST_TIMEOUT);
                        mWriteConvoyConnectionParameterNotChange = true;
                        requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        break;
                    case MSG_USER_TRANS_NOT_START:
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            return;
                        }
                        // A decline records USER_CANCEL, and mUserDeclined keeps the following
                        // normal interrupt from replacing it with ABORT.
                        mResultInfo.setSequenceResult(SequenceResult.USER_CANCEL);
                        mUserDeclined = true;
                        removeMessages(MSG_USER_REQUEST_TIMEOUT);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        // A fail reason sent by the watch closes the step without writing one
                        // back. A no-issue reason is treated as a normal abort and any other
                        // reason as abnormal.
                        mClose = true;
                        if (convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(SequenceResult.ABORT);
                        }
                        startCloseSequence(aCallback, convoyData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                    // Convoy write completions need no action here, because the watch's
                    // notifications drive the next step.
                    case MSG_FINISH_WRITE_CONVOY_START_STATE:
                    case MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER:
                    case MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER:
                        break;
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() interrupt normal.");
                        // A normal interrupt closes with a fail-reason write and records ABORT
                        // unless the user already declined.
                        mClose = true;
                        if (!mUserDeclined) {
                            mResultInfo.setSequenceResult(SequenceResult.ABORT);
                        }
                        startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
                        // An abnormal interrupt, including any BLE result timeout, closes with a
                        // fail-reason write and sets no sequence result here.
                        mClose = true;
                        startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;

                }
            }
        };
        // Starts the step by enabling data-request notifications; the result callback drives the
        // rest.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * 受信処理.<br>
     * @param aCallback 必須
     */
    private void startReceiveData(final IOnFinishReceiveDataListener aCallback, final byte aCategories, final int aAddress, final int aLength, final boolean aUseSector) {
        // Normally the ready step's record is reused and only the category restarts on it; a new
        // record is made only when none exists.
        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }
        mResultInfo.startWriteAirData(aCategories);
        // Requires mCurrentParameterData from a successful ready step.
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());

        // Handler for one read. A start-transaction write (command 0) with address and length
        // opens it; the watch confirms the start and streams air data, and for sectored reads it
        // asks for confirmation at each sector end. An all-data confirmation finishes the read,
        // followed by an end-transaction write for unsectored reads.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            /** 事故防止のため完了済みかどうか.<br>BLEメッセージが発生しない限り動作しない */
            private boolean mClose = false;
            // Null until the watch confirms the transaction start, and reset to null when an abort
            // retry restarts the transaction.
            private ReceiveData mReceiveData = null;
            // Counts consecutive CRC failures; it resets after each confirmed sector, and the
            // second failure aborts the read.
            private int mMismatchCrcCount = 0;
            // Set after a CRC failure so that later air data is ignored until the watch restarts
            // the sector or the transaction.
            private boolean mCancelReceiveDataForWaitRestart = false;   // 異常時保持用

            /** セクタ失敗時のリトライ回数 */
            private int mMismatchSectorSizeCount = 0;
            /** 全データ量不一致時のリトライ回数 */
            private int mMismatchDataSizeCount = 0;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }
                final Object obj = msg.obj;
                ConvoyData convoyData = null;
                switch (msg.what) {
                    // These write completions need no action; the watch's next notification drives
                    // the following step.
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                    case MSG_FINISH_WRITE_DRSP_RESTART_SECTOR:
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END:
                        break;
                    // The completion of an abort (command 3) here means a retry: the buffer is
                    // dropped and the transaction starts again at the original address and length.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        mReceiveData = null;
                        requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
                        // この後change通知が来るので、startTransactionのchange通知
                        break;
                    // The start notice clears the ignore flag and allocates a fresh buffer,
                    // sectored with the negotiated sector size, or as one sector covering the
                    // whole length.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        mCancelReceiveDataForWaitRestart = false;
                        if (aUseSector) {
                            mReceiveData = new ReceiveData(aLength, (int)mCurrentParameterData.getCurrentParameterDataSizeOf1Sector());
                        } else {
                            mReceiveData = new ReceiveData(aLength);
                        }
                        break;
                    // The end-transaction completion finishes an unsectored read; it succeeds if a
                    // buffer existed, and the committed bytes are passed on.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        mClose = true;
                        if (mReceiveData != null) {
                            mResultInfo.setSequenceResult(SequenceResult.SUCCESS);
                        }
                        aCallback.onFinish(mReceiveData != null, mReceiveData == null ? null : mReceiveData.getAllData());
                        break;
                    case MSG_CHANGED_CONVOY_AIR_DATA:
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 5) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() invalid air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on receive air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        // A user cancel is checked only when air data arrives, so a cancel during
                        // a quiet wait takes effect at the next packet.
                        if (mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() canceled from user.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            return;
                        }
                        if (mCancelReceiveDataForWaitRestart) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() cancel receive data for wait restart.");
                            return;
                        }
                        // Packets are joined until a full block with its CRC can be checked. When
                        // the last byte of the length is committed, the watch has
                        // WAIT_WATCH_TIMEOUT_TIME to send its all-data confirmation.
                        if (mReceiveData.onReceive(convoyData.getAirData())) {
                            if (mReceiveData.isReceivedAllData()) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                            }
                        } else {
                            //なんらかの原因でCRCが不一致の場合リトライ
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch crc count: " + mMismatchCrcCount);
                            mCancelReceiveDataForWaitRestart = true;  // 再開までに受信したデータは無視する
                            mMismatchCrcCount += 1;
                            // The second CRC failure aborts the read. The first asks for a sector
                            // restart (command 6) when sectored, or aborts the transaction
                            // (command 3) so it restarts from the beginning when unsectored.
                            if (mMismatchCrcCount >= 2) {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            if (aUseSector) {
                                requestWriteDataRequestSP((byte) 6, aCategories, 0, 0);
                            } else {
                                requestWriteDataRequestSP((byte) 3, aCategories, 0, 0);
                            }
                        }
                        break;
                    // Closes with a fail-reason write, then records USER_STOP if the user
                    // cancelled or ABORT otherwise, and hands back any committed bytes as a
                    // failure.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt normal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                           public void onFinish(boolean success) {
                               mResultInfo.setSequenceResult(mUserCanceled ? SequenceResult.USER_STOP : SequenceResult.ABORT);
                               aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                           }
                        }, CloseType.INTERRUPT_NORMAL, true);
                        break;
                    // Closes with a fail-reason write and hands back any committed bytes as a
                    // failure, leaving the result as it was.
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                           public void onFinish(boolean success) {
                               aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                           }
                        }, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                    // The all-data confirmation cancels the timeout and commits any open sector.
                    // It then either confirms (command 9) or handles a shortfall: sectored reads
                    // give up at once, and unsectored reads abort and retry, giving up on the
                    // second shortfall.
                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not receive data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (!mReceiveData.isSectorEnd()) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() end sector on confirmation all data.");
                            mReceiveData.onSectorEnd();
                        }
                        // For example, an unsectored 3200-byte read whose single sector holds only
                        // 2560 bytes commits nothing, so it aborts and retries once.
                        if (mReceiveData.isReceivedAllData()) {
                            // 完了
                            requestWriteDataRequestSP((byte) 9, aCategories, 0, 0);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch data size count: " + mMismatchCrcCount);
                            if (aUseSector) {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            mMismatchDataSizeCount += 1;
                            if (mMismatchDataSizeCount >= 2) {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            requestWriteDataRequestSP((byte) 3, aCategories, 0, 0);
                        }
                        break;
                    // The all-data confirmation completes a sectored read here; unsectored reads
                    // still send end-transaction (command 4), and that completion finishes them.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                        if (aUseSector) {
                            mClose = true;
                            if (mReceiveData != null) {
                                mResultInfo.setSequenceResult(SequenceResult.SUCCESS);
                            }
                            aCallback.onFinish(mReceiveData != null, mReceiveData == null ? null : mReceiveData.getAllData());
                        }else {
                            requestWriteDataRequestSP((byte) 4, aCategories, 0, 0);
                        }
                        break;
                    // At each sector end the open sector is committed and confirmed (command 7),
                    // and both retry counters reset; a sector that fails to commit is reported as
                    // failed (command 8).
                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on sector end.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        if (mReceiveData.onSectorEnd()) {
                            mMismatchCrcCount = 0;
                            mMismatchSectorSizeCount = 0;
                            requestWriteDataRequestSP((byte) 7, aCategories, 0, 0);
                        } else {
                            requestWriteDataRequestSP((byte) 8, aCategories, 0, 0);
                        }
                        break;
                    // Counts sector failures: the first asks the watch to restart the sector
                    // (command 6), and the second aborts.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch sector size count: " + mMismatchSectorSizeCount);
                        mMismatchSectorSizeCount += 1;
                        if (mMismatchSectorSizeCount >= 2) {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        requestWriteDataRequestSP((byte) 6, aCategories, 0, 0);
                        break;
                    // The restart notice discards the partial sector and accepts air data again;
                    // the restart is counted in the result record.
                    case MSG_CHANGED_DRSP_RESTART_SECTOR:
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on restart sector.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mResultInfo.incrementRestartSectorCount();
                        mCancelReceiveDataForWaitRestart = false;
                        mReceiveData.onRestartSector();
                        break;
                    // A fail reason sent by the watch ends the read without writing one back, and
                    // the committed bytes go back as a failure.
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mClose = true;
                        if (convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(SequenceResult.ABORT);
                        }
                        startCloseSequence(new IOnFinishListener() {
                            public void onFinish(boolean success) {
                                aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                        }, convoyData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                }
            }
        };
        // Opens the read with a start-transaction write carrying the address and length; for the
        // header this asks for 0x2000 bytes at 0x1000 in category 15.
        requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
    }

    /**
     * 終了シーケンスを開始する.<br>
     * @param aCallback 終了時の通知先
     * @param aCloseType 終了種別
     * @param aWriteFailReason true:失敗理由を書き込んでから終了する
     */
    private void startCloseSequence(IOnFinishListener aCallback, CloseType aCloseType, boolean aWriteFailReason) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence(). type=" + aCloseType + ", writeFailReason=" + aWriteFailReason);

        // Close-step handler. The order is: an optional fail-reason write, a no-change
        // connection-parameter request, a reply echoed back in configuration mode or answered with
        // the finish-transfer parameter, then end or abort of the transactions, then disabling the
        // convoy and then the data-request notifications; the last completion reports the outcome.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            /** 事故防止のため完了済みかどうか.<br>BLEメッセージが発生しない限り動作しない */
            private boolean mClose = false;

            /** NoChangeデータを送っているかどうか */
            private boolean mWriteConvoyConnectionParameterNotChange;
            /** ログデータのトランザクション終了後、もう一度トランザクション終了を送るためのフラグ */
            private boolean mWriteDrspEndTransactionGpsLogData;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }
                final Object obj = msg.obj;
                ConvoyData convoyData = null;
                switch (msg.what) {
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        if (aWriteFailReason) {
                            // The sleep blocks this handler thread, so every message queued for
                            // it, including write results, is handled only afterwards.
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
                            SystemClock.sleep(3000L);
                        }
                        mWriteConvoyConnectionParameterNotChange = true;
                        requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        break;
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        // The first reply follows the no-change request: in configuration mode the
                        // watch's own values are written back, otherwise the finish-transfer
                        // parameter is sent.
                        if (mWriteConvoyConnectionParameterNotChange) {
                            if (obj instanceof ConvoyData) {
                                convoyData = (ConvoyData)obj;
                            }
                            if (convoyData == null || convoyData.getKindOfData() != 4) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() invalid connection parameter data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            mWriteConvoyConnectionParameterNotChange = false;
                            if (mOnConfiguration) {
                                requestWriteConvoy(convoyData);
                            } else {
                                requestWriteConvoy(ConvoyData.createFromConnectionParameterForFinishTransData());
                            }
                        }else if(aCloseType == CloseType.SUCCESS) {
                            // 受信対象データがあればそのトランザクションも終了させる
                            if(0 < mTotalDataLength) {
                                // With data targets, the category-16 transaction is ended first,
                                // and the flag makes its completion end category 14 as well; with
                                // none, only category 14 is ended.
                                mWriteDrspEndTransactionGpsLogData = true;
                                requestWriteDataRequestSP((byte) 4, (byte) 16);
                            } else {
                                mWriteDrspEndTransactionGpsLogData = false;
                                requestWriteDataRequestSP((byte) 4, (byte) 14);
                            }
                        } else{
                            // An interrupted close aborts (command 3) the category-14 transaction
                            // instead of ending it; the abort completion goes straight to
                            // disabling notifications.
                            requestWriteDataRequestSP((byte) 3, (byte) 14);
                        }
                        break;

                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        if(mWriteDrspEndTransactionGpsLogData){
                            mWriteDrspEndTransactionGpsLogData = false;
                            requestWriteDataRequestSP((byte) 4, (byte) 14);
                        } else {
                            // The success notice with a popup is sent only when bytes were
                            // committed in a success close; otherwise finish reports the outcome
                            // later without a popup.
                            if (mTransDataLength > 0 && aCloseType == CloseType.SUCCESS) { // 1つでも正しく取得した場合のみに対して通知する
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() completed");
                                notifyWatchDataTransmitCompleted(true, true, 0, null);
                            }
                            requestWriteConvoyCcc(false);
                        }
                        break;
                    // Last step, after data-request notifications are off. An abnormal close
                    // reports failure with a popup; a user cancel that left data unread repeats
                    // the last progress marked as cancelled (a cancel at 40% sends 40) and reports
                    // reason -2. The caller is then told whether the close type was SUCCESS.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
                        mClose = true;
                        if (aCloseType == CloseType.INTERRUPT_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() abnormal");
                            notifyWatchDataTransmitCompleted(false, true, -1, null);
                        }else if (mTransDataLength < mTotalDataLength && mUserCanceled) {

                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() user cancel");
                            notifyWatchDataTransmitProgress(mLastNotifyProgress, true);
                            notifyWatchDataTransmitCompleted(false, false, -2 , null);
                        }

                        aCallback.onFinish(aCloseType == CloseType.SUCCESS);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    // After an abort write, the step goes directly to disabling convoy
                    // notifications.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // Any interrupt while closing, such as a BLE result timeout, ends at once with
                    // failure and makes no further writes.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() interrupt normal.");
                        mClose = true;
                        aCallback.onFinish(false);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() interrupt abnormal.");
                        mClose = true;
                        aCallback.onFinish(false);
                        break;

                }
            }
        };
        // A success close has no fail reason to write, so it jumps straight to the step after that
        // write. An interrupted close writes one only when asked, built from whether the close is
        // normal, and waits for its completion.
        if (aCloseType == CloseType.SUCCESS) {
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        } else {
            if (aWriteFailReason) {
                requestWriteConvoy(ConvoyData.createFromFailReason(aCloseType == CloseType.INTERRUPT_NORMAL));
            } else {
                mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
            }
        }
    }

    /**
     * SUCCESS ends the transactions, while both interrupt types abort them; the types also choose
     * the reporting in the last close step.
     */
    private enum CloseType {
        SUCCESS,
        INTERRUPT_NORMAL,
        INTERRUPT_ABNORMAL,
        ;
    }

    /**
     * Collects header info for each enabled log from 1 to 20 whose header fits in the block, and
     * hands the list to the app, which answers through onSelectLogHeaderAndTransmit.
     */
    private void notifyLogHeaderDataReceived() {
        LogAndPointMemoryHeaderParser parser = mHeaderParser;
        List<LogHeaderDataInfo> headerList = new ArrayList<>();
        for (int i = 1; i <= MAX_LOG_NUM; i++) {
            if (!parser.isEnableLog(i)) {
                continue;
            }
            LogHeaderDataInfo logHeaderDataInfo = parser.getLogHeaderDataInfo(i);
            if (logHeaderDataInfo != null) {
                headerList.add(logHeaderDataInfo);
            }
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogHeaderDataReceived() headerList=" + headerList);
        mGattClientService.notifyLogHeaderDataReceived(mDevice, headerList);
    }

    /**
     *
     * @param data nullの場合は通知しない
     */
    private void notifyLogDataReceived(LogHeaderDataInfo headerData, byte[] data) {

        // headerData is null when the log's header lies past the end of the header block.
        if (headerData == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() header data is null.");
            return;
        }
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() data is null.");
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() count=" + headerData.mDataCount + ", size=" + headerData.mDataSize);
        List<LogDataInfo> logDataInfoList = new ArrayList<>();
        // Records are mDataSize bytes apart, but only their first 32 bytes are decoded; with size
        // 40, record 2 starts at 80 and needs 112 bytes. A short buffer stops decoding after the
        // last whole record.
        for (int i = 0; i < headerData.mDataCount; i++) {
            int offset = headerData.mDataSize * i;
            if (data.length < offset + 32) {
                Log.w(Log.Tag.BLUETOOTH,  "WatchDataForLogReceiver - notifyLogDataReceived() invalid data length. length=" + data.length + ", HeaderCount=" + headerData.mDataCount + ", size=" + headerData.mDataSize + ", count=" + i);
                break;
            }
            LogDataInfo logDataInfo = new LogDataInfo();
            logDataInfo.mLogHeaderDate = headerData.mDate;
            // The year is a little-endian 16-bit value at bytes 1 and 2, followed by month
            // (1-based), day, hour, minute and second; byte 0 is not read. The time is set on the
            // calendar from getCommonCalendarUTC(0).
            int year = 0xFF & data[offset + 1] | (0xFF & data[offset + 2]) << 8;
            int month = 0xFF & data[offset + 3];
            int day = 0xFF & data[offset + 4];
            int hour = 0xFF & data[offset + 5];
            int minute = 0xFF & data[offset + 6];
            int second = 0xFF & data[offset + 7];
            Calendar c = TimeCorrectInfo.getCommonCalendarUTC(0);
            c.set(year, month - 1, day, hour, minute, second);
            logDataInfo.mDate = c;
            // Latitude and longitude are little-endian doubles at offsets 8 and 16.
            logDataInfo.mLatitude = ByteBuffer.wrap(data, offset + 8, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            logDataInfo.mLongitude = ByteBuffer.wrap(data, offset + 16, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            // A field whose bytes are all 0xFF ending in 0x7F counts as absent and keeps its
            // default. Altitude is a float, pressure an unsigned 16-bit value and temperature a
            // signed one, all little-endian; bytes 0x10 0x27 give a pressure of 10000.
            if (data[offset + 24] != (byte)0xFF || data[offset + 25] != (byte)0xFF || data[offset + 26] != (byte)0xFF || data[offset + 27] != (byte)0x7F) {
                logDataInfo.mAltitude = ByteBuffer.wrap(data, offset + 24, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            }
            if (data[offset + 28] != (byte)0xFF || data[offset + 29] != (byte)0x7F) {
                logDataInfo.mPressure = 0xFFFF & ByteBuffer.wrap(data, offset + 28, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            if (data[offset + 30] != (byte)0xFF || data[offset + 31] != (byte)0x7F) {
                logDataInfo.mTemperature = ByteBuffer.wrap(data, offset + 30, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() logDataInfo=" + logDataInfo);
            logDataInfoList.add(logDataInfo);
        }
        // Each log is reported on its own, with an empty point list.
        mGattClientService.notifyLogAndPointMemoryDataReceived(mDevice, logDataInfoList, new ArrayList<PointMemoryDataInfo>());
    }

    /**
     * ポイントメモリデータを通知する.
     * @param data nullの場合は通知しない
     */
    private void notifyPointMemoryDataReceived(int count, byte[] data) {

        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() data is null.");
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() count=" + count);
        List<PointMemoryDataInfo> pointMemoryDataInfoList = new ArrayList<>();
        // Records are 35 bytes, and the check needs 34 bytes from the record start because byte 33
        // is the last one read. With count 3 and 100 bytes, record 2 at offset 70 needs 104, so
        // only two records are decoded.
        for (int i = 0; i < count; i++) {
            int initialOffset = 35;
            int offset = initialOffset * i;
            if (data.length < offset + (initialOffset - 1)) {
                Log.w(Log.Tag.BLUETOOTH,  "WatchDataForLogReceiver - notifyPointMemoryDataReceived() invalid data length. length=" + data.length + ", HeaderCount=" + count + ", count=" + i);
                break;
            }

            PointMemoryDataInfo logDataInfo = new PointMemoryDataInfo();
            // Same date layout as a log record, but position, altitude, pressure and temperature
            // sit one byte later (9, 17, 25, 29, 31), and byte 33 holds the icon ID.
            int year = 0xFF & data[offset + 1] | (0xFF & data[offset + 2]) << 8;
            int month = 0xFF & data[offset + 3];
            int day = 0xFF & data[offset + 4];
            int hour = 0xFF & data[offset + 5];
            int minute = 0xFF & data[offset + 6];
            int second = 0xFF & data[offset + 7];
            Calendar c = TimeCorrectInfo.getCommonCalendarUTC(0);
            c.set(year, month - 1, day, hour, minute, second);
            logDataInfo.mDate = c;
            logDataInfo.mLatitude = ByteBuffer.wrap(data, offset + 9, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            logDataInfo.mLongitude = ByteBuffer.wrap(data, offset + 17, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            if (data[offset + 25] != (byte)0xFF || data[offset + 26] != (byte)0xFF || data[offset + 27] != (byte)0xFF || data[offset + 28] != (byte)0x7F) {
                logDataInfo.mAltitude = ByteBuffer.wrap(data, offset + 25, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            }
            if (data[offset + 29] != (byte)0xFF || data[offset + 30] != (byte)0x7F) {
                logDataInfo.mPressure = 0xFFFF & ByteBuffer.wrap(data, offset + 29, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            if (data[offset + 31] != (byte)0xFF || data[offset + 32] != (byte)0x7F) {
                logDataInfo.mTemperature = ByteBuffer.wrap(data, offset + 31, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            logDataInfo.mIconID = 0xFF & data[offset + 33];
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() logDataInfo=" + logDataInfo);
            pointMemoryDataInfoList.add(logDataInfo);
        }
        // Point memory is reported with an empty log list.
        mGattClientService.notifyLogAndPointMemoryDataReceived(mDevice, new ArrayList<LogDataInfo>(), pointMemoryDataInfoList);
    }

    private void notifyWatchDataTransmitProgress(long aDownloadDataAmount, long aAllDataAmount) {

        // A total of zero gives no progress event rather than dividing by zero.
        if (aAllDataAmount <= 0) {
            return;
        }

        // Integer percent, rounded down and clipped to 0 to 100; 1500 of 3200 bytes gives 46.
        int progress = (int)(aDownloadDataAmount * 100 / aAllDataAmount);

        // クリッピング処理
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }

        notifyWatchDataTransmitProgress(progress, false);
    }

    /**
     * Remembers the last percent so that a user-cancel close can repeat it with the cancel flag.
     */
    private void notifyWatchDataTransmitProgress(int progress, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
        mLastNotifyProgress = progress;
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, WATCH_DATA_TYPE, progress, canceled);
    }
    /**
     * 処理完了を通知する.<br>
     * 2回目以降の呼び出しは無視する.
     */
    public void notifyWatchDataTransmitCompleted(boolean success, boolean showPopup, int reason, byte[] beforeDownloadDateTimeData) {
        // The first call wins, so later reports such as finish's generic one are dropped.
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() success=" + success + ", showPopup=" + showPopup + ", reason=" + reason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, WATCH_DATA_TYPE, success, showPopup, reason, beforeDownloadDateTimeData);
    }


    private void requestWriteDataRequestSPCcc(boolean enabled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteDataRequestSPCcc() enable=" + enabled);
        // The expected completion is registered before the write, so a fast callback finds it.
        // Unless that completion is already queued, an abnormal interrupt is armed for
        // BLE_RESULT_TIMEOUT_TIME, and callHandler cancels it on any callback.
        final Handler handler = mCurrentHandler;
        final int msg = enabled ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enabled);
        if (!handler.hasMessages(msg)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern as the data-request CCC write and the same one-shot slot, so only one CCC write
     * can be pending at a time.
     */
    private void requestWriteConvoyCcc(boolean enabled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoyCcc() enable=" + enabled);
        final Handler handler = mCurrentHandler;
        final int msg = enabled ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);
        if (!handler.hasMessages(msg)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * 各種リクエストを送信する.
     */
    private void requestWriteDataRequestSP(byte commands, byte categories) {
        requestWriteDataRequestSP(commands, categories, 0, 0);
    }

    /**
     * 各種リクエストを送信する.
     */
    private void requestWriteDataRequestSP(byte commands, byte categories, int address, int size) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteWFSDataRequestSP() commands=" + commands);
        final Handler handler = mCurrentHandler;
        final int msg;
        // Maps the command byte to its completion message, for example 7 to the sector-end
        // confirmation; an unknown command interrupts the current sequence at once without
        // writing.
        if (commands == 0) {
            msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
        } else if (commands == 3) {
            msg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
        } else if (commands == 4) {
            msg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
        } else if (commands == 6) {
            msg = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
        } else if (commands == 7) {
            msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
        } else if (commands == 8) {
            msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
        } else if (commands == 9) {
            msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + commands);
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }
        // Queued in issue order; the result callback pops the oldest entry.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
        mWatchFeaturesService.writeCasioDataRequestSP(commands, categories, address, size);
        if (!handler.hasMessages(msg)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoy(ConvoyData convoyData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoy() data=" + toHaxString(convoyData.getData()));
        final Handler handler = mCurrentHandler;
        final int msg;
        final byte kindOfData = convoyData.getKindOfData();
        // Maps the convoy kind to its completion message; air data (kind 5) or any other kind
        // cannot be written here and interrupts the current sequence abnormally.
        if (kindOfData == 0) {
            msg = MSG_FINISH_WRITE_CONVOY_START_STATE;
        } else if (kindOfData == 4) {
            msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
        } else if (kindOfData == 2) {
            msg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER;
        } else if (kindOfData == 3) {
            msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
        mWatchFeaturesService.writeCasioConvoy(convoyData.getData());
        if (!handler.hasMessages(msg)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Result of one read: allData holds the committed bytes, which may be partial on failure, or
     * null if the transaction never started.
     */
    public interface IOnFinishReceiveDataListener {
        void onFinish(boolean success, byte[] allData);
    }

    /**
     * データを受信しsectorEnd(),onReceive()を繰り返し、isReceivedAllDataが真になり、getAllData()でアクセスできるようになる.
     */
    private class ReceiveData {

        /**
         * Each CRC block carries 0x100 data bytes followed by a 2-byte CRC, so at least 258 bytes
         * are gathered before a check.
         */
        private static final int ONE_DATA_SIZE = 0x100;

        /** 1セクタのログデータ */
        private byte[] mSectorData = null;
        private int mSectorDataIndex;
        /**
         * The sector size from the current parameters for sectored reads, or the full length for
         * unsectored ones.
         */
        private final int mSectorSize;

        /** 受信途中のデータ */
        private byte[] mReceivingData = null;

        /** 全ログデータ */
        private final byte[] mAllReceiveData;

        /** 受信済みデータ量 */
        private int mAllReceiveDataIndex;

        /**
         * When false, a full buffer commits itself without waiting for a sector-end notice.
         */
        private boolean mUseSector;

        /**
         * @param allDataSize ヘッダー読み出しの場合は0x2000が入る
         */
        private ReceiveData(int allDataSize, int sectorSize, boolean useSector) {
            // Allocated at full size up front; mAllReceiveDataIndex counts the committed bytes.
            mAllReceiveData = new byte[(int)allDataSize];
            mAllReceiveDataIndex = 0;
            mSectorSize = sectorSize;
            mUseSector = useSector;
        }

        /**
         * セクタを使用しない場合. セクタサイズは全データ量と同じになる.
         */
        public ReceiveData(int allDataSize) {
            this(allDataSize, allDataSize, false);
        }

        /**
         * Sectored reads commit only when the watch reports a sector end or at the all-data
         * confirmation.
         */
        public ReceiveData(int allDataSize, int sectorSize) {
            this(allDataSize, sectorSize, true);
        }

        /**
         * データを受信する.<br>
         * 1データ分(ONE_DATA_SIZE + CRC 2バイト)たまった時点でCRCを確認し、セクターデータに格納する.
         * @return CRCが不一致の場合false
         */
        public boolean onReceive(byte[] data) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onReceive() data length: "  + data.length);

            // Packets are appended until at least 0x100 data bytes plus the CRC are held. Three
            // 100-byte packets give 300 bytes, and the block is then checked as 298 data bytes
            // plus CRC after a warning.
            if (mReceivingData == null) {
                mReceivingData = Arrays.copyOf(data, data.length);
            } else {
                int index = mReceivingData.length;
                byte[] dest = Arrays.copyOf(mReceivingData, index + data.length);
                System.arraycopy(data, 0, dest, index, data.length);
                mReceivingData = dest;
            }

            // CRC 2バイトを除いたデータ長
            int dataLength = mReceivingData.length - 2;
            if (dataLength < ONE_DATA_SIZE) {
                // 1データ分に達するまで続けて受信する
            } else {

                if (dataLength > ONE_DATA_SIZE) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData invalid data length: " + dataLength);
                }

                // 受信データはビット反転されている
                final int dataIdxS = 0;
                final int dataIdxE = dataLength;
                for (int i = dataIdxS; i < dataIdxE; ++i) {
                    mReceivingData[i] = (byte)~mReceivingData[i];
                }

                // The CRC is computed over the inverted data bytes and compared with the two
                // trailing bytes, low byte first; the CRC bytes themselves are not inverted.
                int retCrc = CalcCrcApi.crc(dataLength, mReceivingData);
                if (((byte)(retCrc & 0xFF) != mReceivingData[dataLength]) || ((byte)((retCrc >>> 8) & 0xFF) != mReceivingData[dataLength + 1])) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData mismatch CRC. crc=" + retCrc + ", receive=" + CasioLibUtil.toHaxString(mReceivingData));
                    // On a mismatch the gathered bytes are kept; a sector restart or a new
                    // transaction clears them.
                    return false;
                } else {
                    registerReceivingData(dataLength);//sectorData に格納.
                    mReceivingData = null;
                }
            }

            return true;
        }

        /**
         * @param dataLength　mSectorDataに一時格納しても良い対象のbyte数
         */
        private void registerReceivingData(int dataLength) {
            // The sector buffer is created on the first good block and set to null at each commit,
            // which is how isSectorEnd tells whether a sector is open.
            if (mSectorData == null) {
                mSectorData = new byte[mSectorSize];
                mSectorDataIndex = 0;
            }
            // Bytes past the sector end are dropped; with 0x1000-byte sectors and 0xF80 bytes
            // filled, a 0x100-byte block copies only 0x80.
            if (mSectorDataIndex + dataLength > mSectorData.length) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData over data length. sectorIndex=" + mSectorDataIndex + ", dataLength=" + dataLength);
                dataLength = mSectorData.length - mSectorDataIndex;
            }
            System.arraycopy(mReceivingData, 0, mSectorData, mSectorDataIndex, dataLength);
            mSectorDataIndex += dataLength; // セクター
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData inserted new sector data. index=" + mSectorDataIndex);
            notifyWatchTransmitProgressUpdated();
            // Unsectored reads commit on their own once their single sector is full.
            if (!mUseSector && mSectorData.length <= mSectorDataIndex) {
                // 1セクタがなく、すべてのデータを受信した
                onSectorEnd();
            }
        }

        /**
         * 受信中のセクタを破棄する.
         */
        public void onRestartSector() {
            // Drops the open sector and any partly gathered block; committed bytes stay.
            mSectorData = null;
            mSectorDataIndex = 0;
            mReceivingData = null;
        }

        /**
         * sector エンドかを判定
         * @return true:sector end
         */
        public boolean isSectorEnd() {
            return mSectorData == null;
        }

        /**
         * セクターエンドになったのでallDataにアプリ用の受信データを格納する.<br>
         * @return セクタデータがない、またはセクタサイズが不正な場合false
         */
        public boolean onSectorEnd() {

            // Returns false when no sector is open, as right after a commit.
            if (mSectorData == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onSectorEnd() sector data is null.");
                return false;
            }

            // A sector that is not full is accepted only if it completes the read. With a total of
            // 0x2800 and 0x1000-byte sectors, a 0x800 sector after two commits (0x2000) is
            // accepted, while a 0x800 sector at the start is rejected.
            if (mSectorData.length > mSectorDataIndex && mAllReceiveData.length > (mAllReceiveDataIndex + mSectorDataIndex)) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData invalid sector size. sectorData.Len=" + mSectorData.length + ", sectorDataIndex=" + mSectorDataIndex + ", allData.Len=" + mAllReceiveData.length + ", allDataIndex=" + mAllReceiveDataIndex);
                return false;
            }
            // The copy is capped at the space left, so 0x800 bytes are copied for the last sector
            // in the example above.
            int lenght = Math.min(mSectorData.length, mAllReceiveData.length - mAllReceiveDataIndex);

            System.arraycopy(mSectorData, 0, mAllReceiveData, mAllReceiveDataIndex, lenght);
            mAllReceiveDataIndex += lenght;
            mSectorData = null;
            mSectorDataIndex = 0;

            return true;
        }

        /**
         * True once the committed bytes reach the requested length; bytes in an open sector do not
         * count.
         */
        public boolean isReceivedAllData() {
            return mAllReceiveData.length <= mAllReceiveDataIndex;
        }

        /**
         * Returns a copy trimmed to the committed bytes, so a failed read yields only what was
         * committed.
         */
        public byte[] getAllData() {
            return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
        }

        /**
         * Counts earlier blocks, committed bytes and the open sector: 3200 done, 512 committed and
         * 256 open out of 10000 gives 39%.
         */
        private void notifyWatchTransmitProgressUpdated() {
            notifyWatchDataTransmitProgress(mTransDataLength + mAllReceiveDataIndex + mSectorDataIndex, mTotalDataLength);
        }


    }

    /**
     * ヘッダーデータを解析するクラス.
     */
    private static class LogAndPointMemoryHeaderParser {

        /**
         * Log N's header sits at N*0x40 in the header block. Data regions are fixed: log N starts
         * at 0xD000 + 0x1D000*(N-1), and point memory at 0x251000.
         */
        private static final int ONE_LOG_HEADER_SIZE = 0x40;
        private static final int ONE_POINT_MEMORY_HEADER_SIZE = 0x40;
        private static final int LOG_GROUP_HEADER_ADDRESS = 0x1000;
        private static final int POINT_MEMORY_GROUP_HEADER_ADDRESS = 0x2000;

        private static final int ONE_LOG_DATA_SIZE = 0x1D000;
        private static final int FIRST_LOG_DATA_ADDRESS = 0xD000;

        private static final int ONE_POINT_MEMORY_DATA_SIZE = 0x23;
        private static final int FIRST_POINT_MEMORY_DATA_ADDRESS = 0x251000;

        /**
         * The header block, kept by reference.
         */
        private final byte[] mData;

        public LogAndPointMemoryHeaderParser(byte[] data) {
            mData = data;
        }

        /**
         * 有効なログ番号かを判定.<br>
         * @param logNum 有効範囲: 1～20
         * @return true:有効
         */
        public boolean isEnableLog(int logNum) {
            // mData.length は 0x2000であるはずだが.
            if (mData.length < 4) {
                return false;
            }
            // The first four bytes form a little-endian 32-bit mask in which a set bit N-1
            // disables log N; mask 0x00000004 disables only log 3.
            int logGroupHeader = 0;
            for (int i = 0; i < 4; i++) {
                logGroupHeader |= (mData[i] & 0xFF) << (i * 8);
            }
            return ((0x1 << (logNum - 1)) & logGroupHeader) == 0x0;
        }

        public LogHeaderDataInfo getLogHeaderDataInfo(int logNum) {
            int address = logNum * ONE_LOG_HEADER_SIZE;
            // Header layout: record count (16-bit little-endian) at offset 0, record size at 4,
            // then the start time as year (16-bit), month, day, hour, minute and second at offsets
            // 6 to 12.
            if (mData.length < address + 0xC) {
                return null;
            }
            int logDataCounter = mData[address] & 0xFF | (mData[address + 1] & 0xFF) << 8;
            int logDataSize = 0xFF & mData[address + 4] | (0xFF & mData[address + 5]) << 8;

            int year = 0xFF & mData[address + 6] | (0xFF & mData[address + 7]) << 8;
            int month = 0xFF & mData[address + 8];
            int day = 0xFF & mData[address + 9];
            int hour = 0xFF & mData[address + 10];
            int minute = 0xFF & mData[address + 0xB];
            int second = 0xFF & mData[address + 0xC];
            Calendar c = TimeCorrectInfo.getCommonCalendarUTC(0);
            c.set(year, month - 1, day, hour, minute, second);

            LogHeaderDataInfo logHeaderDataInfo = new LogHeaderDataInfo();
            logHeaderDataInfo.mDataCount = logDataCounter;
            logHeaderDataInfo.mDataSize = logDataSize;
            logHeaderDataInfo.mDate = c;
            return logHeaderDataInfo;
        }

        /**
         *
         * @param logNum
         * @return allDataSize
         */
        public int getLogTotalLength(int logNum) {
            int address = logNum * ONE_LOG_HEADER_SIZE;
            if (mData.length <= address + 0x5) {
                return 0;
            }
            int logSize = 0xFF & mData[address] | (0xFF & mData[address + 1]) << 8;
            int dataSize = 0xFF & mData[address + 4] | (0xFF & mData[address + 5]) << 8;
            // Multiplied as a long so the product cannot overflow; 1000 records of 32 bytes give
            // 32000, and anything above 0x1D000 (one log region) returns 0, so it is never read.
            long totalLength = (long) logSize * dataSize; // データ量
            if (totalLength > ONE_LOG_DATA_SIZE) {
                // 1ログ分の領域を超えるデータ量は扱わない
                return 0;
            }
            return (int) totalLength;
        }

        /**
         * @return logNum 取得できない場合負値
         */
        public int getLogNumEquealsOpenCalendar(Calendar aTime) {
            // Compares the calendar's fields, in its own time zone, against each header time. The
            // first exact match wins, disabled logs included, and the caller filters those out.
            for (int logNum = 1; logNum <= MAX_LOG_NUM; logNum++) {
                int address = logNum * ONE_LOG_HEADER_SIZE;
                if (mData.length < address + 0xC) {
                    break;
                }

                int year = 0xFF & mData[address + 6] | (0xFF & mData[address + 7]) << 8;
                int month = 0xFF & mData[address + 8];
                int day = 0xFF & mData[address + 9];
                int hour = 0xFF & mData[address + 10];
                int minute = 0xFF & mData[address + 0xB];
                int second = 0xFF & mData[address + 0xC];
                if (aTime.get(Calendar.YEAR) == year
                        && (aTime.get(Calendar.MONTH) + 1) == month
                        && aTime.get(Calendar.DAY_OF_MONTH) == day
                        && aTime.get(Calendar.HOUR_OF_DAY) == hour
                        && aTime.get(Calendar.MINUTE) == minute
                        && aTime.get(Calendar.SECOND) == second) {
                    return logNum;
                }
            }
            return -1;
        }

        /**
         * 以下の条件が満たされる場合に有効な場合とする.<br>
         * 0x1000で表される領域のビット0が0であること.
         * dataCountが0より大きい.<br>
         */
        public boolean isEnablePointMemory() {
            if (mData.length <= LOG_GROUP_HEADER_ADDRESS) {
                return false;
            }
            // Bit 0 of byte 0x1000 set means no point memory; otherwise point memory is enabled
            // when the count at 0x1040 is above zero.
            boolean noPointEnabled = ((mData[LOG_GROUP_HEADER_ADDRESS] & 0x01) != 0);
            return !noPointEnabled && getPointMemoryDataCount() > 0;
        }

        /**
         * @return ポイント数
         */
        public int getPointMemoryDataCount() {
            if (mData.length <= LOG_GROUP_HEADER_ADDRESS + 0x40) {
                return 0;
            }
            // The count is a single byte, so at most 255 points, which is 8925 bytes.
            int pointDataCount = 0xFF & mData[LOG_GROUP_HEADER_ADDRESS + 0x40];
            return pointDataCount;
        }

        public int getPointMemoryTotalLength() {
            return getPointMemoryDataCount() * ONE_POINT_MEMORY_DATA_SIZE;
        }

        public int getPointMemoryAddress() {
            return FIRST_POINT_MEMORY_DATA_ADDRESS;
        }

        public int getLogAddress(int logNum) {
            // Log 1 starts at 0xD000 and log 2 at 0x2A000.
            return FIRST_LOG_DATA_ADDRESS + (ONE_LOG_DATA_SIZE * (logNum - 1));
        }

        /**
         * 全ログのデータ量の合計を返す.<br>
         */
        public long getAllEnabledDataTotalLength() {
            // Same sum as the selection step, but over every enabled log; it serves as the total
            // before the user chooses.
            long allDataSize = 0;
            for (int i = 1; i <= MAX_LOG_NUM; i++) {
                if (isEnableLog(i)) {
                    allDataSize += getLogTotalLength(i);
                }
            }
            if (isEnablePointMemory()) {
                allDataSize += getPointMemoryTotalLength();
            }
            return allDataSize;
        }

    }
}
