/*
 * Tracks one watch connection through its steps (connected, services discovered, configuration
 * finished), sends event-tracker analytics when configuration finishes and at disconnect, and
 * saves a connection collect log at disconnect. GattClientService callbacks drive it: the
 * connection-state listener routes CONNECTED to onFinishConfig and DISCONNECTED to onDisconnected,
 * getCasioLibServer records service discovery and hooks the current-time service, and the returned
 * server's onFinishedConfiguration supplies the connect type. The connect type and configuration
 * finish can arrive in either order, and whichever comes second triggers the connected event.
 * Disconnect reads all per-connection fields to build the log and only then calls clear() to reset
 * them. The Air DRSP result is shared with public getter and setter calls, so every access to it
 * goes through a lock.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Analytics情報収集を一元管理.
 */
public class AnalyticsServer {
    private final GattClientService mGattClientService;             //!< サービス
    private boolean mEnableAnalytics;                               //!< Analytics有効・無効フラグ
    private ConnectionStep mConnectionStep;                         //!< 接続の実行状態
    private BluetoothDevice mDevice;                                //!< 対象デバイス
    private String mDeviceName;                                     //!< デバイス名
    private CasioLibUtil.DeviceType mDeviceType;                    //!< デバイスタイプ
    private boolean mIsConnectNewDevice;                            //!< 新規接続デバイス
    private GattClientService.ConnectType mConnectType;             //!< 接続タイプ
    /**
     * Stays -1 until onFinishConfig stores the reported kind. In the log, -1 becomes "99". In the
     * status value, 2, 3 and 4 map to 30, 40 and 50, and any other value falls back to the
     * new-device or reconnect code.
     */
    private int mWfsBlefKindsOfConnection;                          //!< WFS_BLEFの接続タイプ
    /**
     * Set by onConnected and left at 0 otherwise, so a log written without onConnected omits the
     * connection time.
     */
    private long mConnectedElapsedTime;                             //!< 接続成功した時の時間
    private boolean mIsDisconnectedFromUser;                        //!<  Android端末側から接続解除した

    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener
            = new IOnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(ConnectionStateChangeArgs args) {
            // States other than CONNECTED and DISCONNECTED are ignored.
            switch (args.mConnectionState) {
                case CONNECTED:
                    // The listener's CONNECTED state is treated as configuration finished. The
                    // earlier link-up step is recorded by the public onConnected.
                    onFinishConfig(args.mWfsBlefKindsOfConnection);
                    break;
                case DISCONNECTED:
                    onDisconnected();
                    break;
            }
        }

        // Bluetooth adapter changes write a collect log right away, whatever step the connection
        // is in.
        @Override
        public void onBluetoothStateChange(int state) {
            // Bluetooth状態の情報収集
            saveWatchConnectionCollectLogForBluetoothState(state);
        }

        public void onChangedAdvertiseState(WatchInfo watchInfo) {
            // Nothing
        }
    };

    private final ICasioLibServer mCasioLibServer = new ICasioLibServer() {
        @Override
        public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
            // May run before or after onFinishConfig; setConnectType sends the connected event
            // only if configuration has already finished.
            setConnectType(connectType);
        }

        @Override
        public void close() {
            // Nothing
        }
    };

    /**
     * Used by isTimeAdjust. For example, a write at 10,000 ms of elapsed realtime followed by a
     * disconnect at 11,500 ms gives a difference of 1,500, which is below 2000, so the disconnect
     * counts as a time adjustment.
     */
    private static final long TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS = 2000L;  //Current Time Writeから2秒以内に切断されたら時刻合わせと判断
    private RemoteCasioCurrentTimeService mCasioCurrentTimeService = null;
    /**
     * Holds 0 until the first successful write. clear() does not touch it, so it keeps the last
     * write time across connections.
     */
    private long mWriteCurrentTimeServiceTime = 0;
    private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener
            = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
        @Override
        public void onWriteCurrentTime(int status, boolean isNotified) {
            // Only successful writes restart the time-adjust window.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onWriteCurrentTimeService();
            }
        }
        @Override
        public void onWriteLocalTimeInformation(int status) {
            // Nothing
        }
    };

    /**
     * Stores the array reference passed in by the service. In the collect log, entries of -100 are
     * treated as not yet read.
     */
    private int[] mRssiArray = new int[0];               //!< 読み込まれたRSSI値
    private final IOnRemoteRssiChangedListener mOnRemoteRssiChangedListener = new IOnRemoteRssiChangedListener() {
        @Override
        public void onChangedRemoteRssi(int[] rrssiArray) {
            mRssiArray = rrssiArray;
        }
    };

    // Air DRSP Test
    private WatchDataSequenceResultInfo mAirDataSequenceResultInfo;
    private final Object mAirDataSequenceResultInfoLock = new Object();


    /**
     * コンストラクタ.
     * @param gattClientService
     */
    public AnalyticsServer(GattClientService gattClientService) {
        // Listeners are registered before clear() so that state changes are tracked from
        // construction on.
        mGattClientService = gattClientService;
        mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        mGattClientService.addOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
        clear();
    }

    /**
     * 終了処理.
     */
    public void close() {
        // Detaches listeners and the current-time hook but leaves the connection fields as they
        // are.
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        mGattClientService.removeOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
        resetCurrentTimeService();
    }

    /**
     * ICasioLibServerを取得.
     * @return サーバ.
     */
    public ICasioLibServer getCasioLibServer() {
        // The getter has side effects: it hooks the current-time service of the present connection
        // and moves the step to DISCOVER_SERVICES. Call it once services are discovered, after
        // onConnected.
        setCurrentTimeService();
        onServicesDiscovered();
        return mCasioLibServer;
    }

    //! クリア
    private void clear() {
        // Analytics is re-enabled on every clear, so setDisableAnalyticsOnCurrentConnection lasts
        // only until the next disconnect.
        resetCurrentTimeService();
        mEnableAnalytics = true;
        mConnectionStep = ConnectionStep.NONE;
        mDevice = null;
        mDeviceName = null;
        mDeviceType = null;
        mIsConnectNewDevice = false;
        mConnectType = null;
        mWfsBlefKindsOfConnection = -1;
        mConnectedElapsedTime = 0;
        mIsDisconnectedFromUser = false;
        mRssiArray = new int[0];
        mAirDataSequenceResultInfo = null;
    }

    /**
     * CurrentTimeServiceの設定.
     */
    private void setCurrentTimeService() {
        // Detaches the listener from any previous service first, so that at most one service holds
        // it.
        resetCurrentTimeService();
        mCasioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();
        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
        }
    }

    /**
     * CurrentTimeServiceの終了.
     */
    private void resetCurrentTimeService() {
        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
            mCasioCurrentTimeService = null;
        }
    }

    /**
     * CurrentTimeServiceのWrite完了.
     */
    private void onWriteCurrentTimeService() {
        mWriteCurrentTimeServiceTime = SystemClock.elapsedRealtime();
    }

    /**
     * Current Time書き込み成功した後、すぐに接続解除したか.
     * @return true:すぐに接続解除した.
     */
    private boolean isTimeAdjust() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot affect the 2-second window.
        return (SystemClock.elapsedRealtime() - mWriteCurrentTimeServiceTime) < TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS;
    }

    //! Analyticsを無効化
    public void setDisableAnalyticsOnCurrentConnection() {
        mEnableAnalytics = false;
    }

    /**
     * 接続完了.
     * @param device
     */
    public void onConnected(BluetoothDevice device) {
        // Starts the per-connection record. Later steps and both send paths read the device name
        // and type captured here.
        mConnectionStep = ConnectionStep.CONNECTED;
        WatchInfo watchInfo = mGattClientService.getWatchInfo(device);
        mDevice = watchInfo.getDevice();
        mDeviceName = watchInfo.getDeviceName();
        mDeviceType = watchInfo.getDeviceType();
        // A watch that is not paired counts as new, which makes the status value use 10 instead of
        // 20.
        mIsConnectNewDevice = !(mGattClientService.getWatchInfo(device).isPaired());
        mConnectedElapsedTime = SystemClock.elapsedRealtime();
    }

    /**
     * サービス発見完了.
     */
    private void onServicesDiscovered() {
        mConnectionStep = ConnectionStep.DISCOVER_SERVICES;
    }

    /**
     * コンフィグ完了.
     * @param wfsBlefKindsOfConnection WFS_BLEFの接続タイプ
     */
    private void onFinishConfig(int wfsBlefKindsOfConnection) {
        mConnectionStep = ConnectionStep.FINISH_CONFIG;
        // The kind has to be stored before either send, because both sends read it.
        mWfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
        // If the connect type is still unknown, setConnectType sends the connected event when it
        // arrives.
        if (mConnectType != null) { //接続タイプ設定済みならここで送信
            sendConnectedAnalyticsOnFinishConfig();
        }
        // The connection status is sent once per connection here; onDisconnected sends it only
        // when this step was never reached.
        sendConnectionStateAnalytics();
    }

    /**
     * 接続タイプを設定.
     * @param connectType
     */
    private void setConnectType(GattClientService.ConnectType connectType) {
        mConnectType = connectType;
        // Covers the case where the connect type arrives after onFinishConfig.
        if (mConnectionStep == ConnectionStep.FINISH_CONFIG) { //コンフィグ完了済みならここで送信
            sendConnectedAnalyticsOnFinishConfig();
        }
    }

    /**
     * 切断完了.
     */
    private void onDisconnected() {
        //切断された時点で失敗にする
        synchronized (mAirDataSequenceResultInfoLock) {
            // A DRSP sequence still in progress is marked DISCONNECT before the log below captures
            // its result.
            if (mAirDataSequenceResultInfo != null) {
                mAirDataSequenceResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.DISCONNECT);
            }
        }
        // Both sends and the log read the per-connection fields, so they must run before clear().
        sendConnectedAnalyticsOnDisconnect();
        // A connection that never finished configuration still reports the last step it reached,
        // such as 12 for a new device disconnected after service discovery.
        if (mConnectionStep != ConnectionStep.FINISH_CONFIG) {
            sendConnectionStateAnalytics(); //Configuration未完了で切断されたらonFinishConfig待たずに送信
        }
        saveWatchConnectionCollectLogForConnection();
        clear();
    }

    /**
     * Android端末側から接続解除.
     */
    public void setDisconnectedFromUser() {
        mIsDisconnectedFromUser = true;
    }

    /**
     * DRSP解析テスト情報を取得.
     * @return 情報
     */
    public WatchDataSequenceResultInfo getAirDataSequenceResultInfo() {
        synchronized (mAirDataSequenceResultInfoLock) {
            return mAirDataSequenceResultInfo;
        }
    }

    /**
     * DRSP解析テスト情報を設定.
     * @param watchDataSequenceResultInfo 情報
     */
    public void setAirDataSequenceResultInfo(WatchDataSequenceResultInfo watchDataSequenceResultInfo) {
        synchronized (mAirDataSequenceResultInfoLock) {
            mAirDataSequenceResultInfo = watchDataSequenceResultInfo;
        }
    }

    /**
     * Connected Analyticsを送信（Configuration完了時）.
     */
    private void sendConnectedAnalyticsOnFinishConfig() {
        // A null type means onConnected did not run for this connection, so nothing is sent.
        if (mDeviceType == null) {
            return;
        }
        if (mDeviceType.isNoPairing()) { //ペアリング管理なし機種
            // For models without pairing management, kind 3 is reported as TIME_ADJUST and any
            // other kind as CONNECT.
            if (mWfsBlefKindsOfConnection == 3) {
                sendConnectedAnalytics(Analytics.Action.TIME_ADJUST);
            } else {
                sendConnectedAnalytics(Analytics.Action.CONNECT);
            }
        } else { //ペアリング管理あり機種
            // For paired models, only NORMAL connections report CONNECT, and only after 2000 ms.
            // sendConnectedAnalyticsOnDisconnect cancels the task by the same key, so a connection
            // that ends within 2 seconds never reports CONNECT.
            if (mConnectType == GattClientService.ConnectType.NORMAL) { //2秒後に接続のイベントを送信
                mGattClientService.schedule("private/connect_event_tracker", new Runnable() {
                    @Override
                    public void run() {
                        sendConnectedAnalytics(Analytics.Action.CONNECT);
                    }
                }, 2000);
            }
        }
    }

    /**
     * Connected Analyticsを送信（切断時）.
     */
    private void sendConnectedAnalyticsOnDisconnect() {
        if (mDeviceType == null) {
            return;
        }
        if (mDeviceType.isNoPairing()) { //ペアリング管理なし機種
            //ConfigurationでイベントトラッカーをSend済
        } else {
            // Only connections that finished configuration can have the pending CONNECT task, and
            // only those are checked for a time adjustment.
            if (mConnectionStep == ConnectionStep.FINISH_CONFIG) { //ペアリング管理あり機種でコンフィグまで完了している場合
                mGattClientService.cancel("private/connect_event_tracker");
                // A disconnect within 2 seconds of a successful current-time write is reported as
                // TIME_ADJUST in place of the cancelled CONNECT.
                if (isTimeAdjust()) {
                    sendConnectedAnalytics(Analytics.Action.TIME_ADJUST);
                }
            }
        }
    }

    /**
     * Connected Analyticsを送信.
     * @param action イベント名
     */
    private void sendConnectedAnalytics(Analytics.Action action) {
        Log.d(Log.Tag.OTHER, "sendConnectedAnalytics() device=" + mDeviceName
                + ", enable=" + mEnableAnalytics
                + ", action=" + action);
        // Disabling analytics or lacking a device name blocks the event but not the debug log
        // above it.
        if (!mEnableAnalytics || mDeviceName == null) {
            return;
        }
        CasioLib.getInstance().getAnalytics().sendEventTracker(Analytics.Category.WATCH,
                action, mDeviceName);
    }

    /**
     * Connection status Analyticsを送信.
     */
    private void sendConnectionStateAnalytics() {
        // The tens digit comes from the connection kind and the units digit from the step. For
        // example, a reconnect (20) that reaches FINISH_CONFIG (3) gives 23, and kind 3 at
        // FINISH_CONFIG gives 43.
        long value = (long)getKindsOfConnectionValue() + mConnectionStep.getValue();
        Log.d(Log.Tag.OTHER, "sendConnectionStateAnalytics() device=" + mDeviceName
                + ", value=" + value
                + ", enable=" + mEnableAnalytics
                + ", kinds=" + mWfsBlefKindsOfConnection
                + ", connectType=" + mConnectType
                + ", connectionStep=" + mConnectionStep);
        // NONE means no connection is being tracked, for example after clear().
        if (!mEnableAnalytics || mDeviceName == null || mDeviceType == null || mConnectionStep == ConnectionStep.NONE) {
            return;
        }

        if (mDeviceType.isNoPairing()) { //ペアリング管理なし機種は何も条件なしで送信
            // 送信する
        } else {
            // FINDME connections are not reported for paired models; models without pairing
            // management report every connection.
            if (mConnectType == GattClientService.ConnectType.FINDME) { //Findme接続は送信しない
                return;
            }
        }
        CasioLib.getInstance().getAnalytics().sendEventTracker(Analytics.Category.CONNECTION_STATUS,
                mDeviceName, String.valueOf(value));
    }

    /**
     * WFSのBLEF接続タイプをAnalyticsの接続タイプに変換する.
     * @return Analyticsの接続タイプ
     */
    private int getKindsOfConnectionValue() {
        if (mWfsBlefKindsOfConnection == 2) {
            return 30;
        } else if (mWfsBlefKindsOfConnection == 3) {
            return 40;
        } else if (mWfsBlefKindsOfConnection == 4) {
            return 50;
        } else {
            return mIsConnectNewDevice ? 10 : 20; //新規接続の場合10, 再接続の場合20
        }
    }

    /**
     * Watch接続のCollect Log保存（切断時）.
     */
    private void saveWatchConnectionCollectLogForConnection() {
        // Without a device from onConnected there is no WatchInfo to log, so nothing is saved.
        if (mDevice == null || mConnectionStep == ConnectionStep.NONE) {
            return;
        }

        WatchConnectionCollectLogInfo logInfo = new WatchConnectionCollectLogInfo();
        WatchInfo watchInfo = mGattClientService.getWatchInfo(mDevice);
        logInfo.mWatchId = watchInfo.getWatchIdForCollectLog();                 //時計 ID.
        logInfo.mBLEWatchModel = watchInfo.getDeviceName();                     //時計 型番.
        if (mWfsBlefKindsOfConnection == -1) {
            logInfo.mBLEConnectType = String.valueOf(99);     //BLE 接続タイプ（99:例外）.
        } else {
            logInfo.mBLEConnectType = String.valueOf(mWfsBlefKindsOfConnection);    //BLE 接続タイプ.
        }
        // NONE is excluded above, so exactly one of these three branches sets the state.
        if (mConnectionStep == ConnectionStep.CONNECTED) {                      //切断時の接続状態 1:クネクション後.
            logInfo.mBLEDisconnectedState = String.valueOf(1);
        } else if (mConnectionStep == ConnectionStep.DISCOVER_SERVICES) {       //切断時の接続状態 2:サービス検索完了後.
            logInfo.mBLEDisconnectedState = String.valueOf(2);
        } else if (mConnectionStep == ConnectionStep.FINISH_CONFIG) {           //切断時の接続状態 3:アプリ完了後.
            logInfo.mBLEDisconnectedState = String.valueOf(3);
        }
        if (mConnectedElapsedTime > 0) {
            long time = SystemClock.elapsedRealtime() - mConnectedElapsedTime;
            // Integer division truncates, so 2,999 ms is logged as 2 seconds.
            logInfo.mBLEConnectionTime = String.valueOf(time / 1000);           //接続時間（秒）.
        }
        // Left as an empty string unless setDisconnectedFromUser was called during this
        // connection.
        logInfo.mBLEDisconnectedReason = mIsDisconnectedFromUser ? String.valueOf(1) : ""; //切断理由  1:Android端末側から切断.

        // Reads up to four leading values and stops at the first -100. For example, [-60, -72,
        // -100, -80] fills Rssi0=-60 and Rssi1=-72 only.
        for (int i = 0; i < mRssiArray.length; i++) {   //切断したときに読み込まれているRSSI値のみ計測.
            if (i >= 4 || mRssiArray[i] == -100) {
                break; //先頭4個まで、または未読み込み値で終了.
            }
            if (i == 0) {
                logInfo.mBLERssi0 = String.valueOf(mRssiArray[i]);              //BLE 信号強度0.
            } else if (i == 1) {
                logInfo.mBLERssi1 = String.valueOf(mRssiArray[i]);              //BLE 信号強度1.
            } else if (i == 2) {
                logInfo.mBLERssi2 = String.valueOf(mRssiArray[i]);              //BLE 信号強度2.
            } else if (i == 3) {
                logInfo.mBLERssi3 = String.valueOf(mRssiArray[i]);              //BLE 信号強度3.
            }
        }

        //Air DRSP
        WatchDataSequenceResultInfo info;
        // Takes the reference under the lock and reads its fields after releasing the lock.
        synchronized (mAirDataSequenceResultInfoLock) {
            info = mAirDataSequenceResultInfo;
        }
        if (info == null) {
            // With no DRSP result for the connection, the log records UNEXE and a restart count of
            // "00".
            logInfo.mAirDataResult = WatchDataSequenceResultInfo.SequenceResult.UNEXE.getFirebaseValue();
            logInfo.mAirDataRestartSectorCount = "00";
        } else {
            info.dumpStatus();
            logInfo.mAirDataResult = info.mResult.getFirebaseValue();
            if (info.mWatchVersionInformation != null) {
                // Spaces in the CasioLibUtil.toHaxString output are replaced with slashes.
                logInfo.mAirDataWatchVersion = CasioLibUtil.toHaxString(info.mWatchVersionInformation).replace(" ", "/");
            }
            if (info.mAppVersionInformation != null) {
                logInfo.mAirDataAppVersion = CasioLibUtil.toHaxString(info.mAppVersionInformation).replace(" ", "/");
            }
            // Integer.MIN_VALUE marks a field that was never set. The cast to byte keeps only the
            // low 8 bits for formatting.
            if (info.mDrspCategories != Integer.MIN_VALUE) {
                logInfo.mAirDataCategories = CasioLibUtil.toHaxString((byte)info.mDrspCategories);
            }
            if (info.mBatteryLevel != Integer.MIN_VALUE) {
                logInfo.mAirDataBatteryLevel = CasioLibUtil.toHaxString((byte)info.mBatteryLevel);
            }
            if (info.mTemperature != Integer.MIN_VALUE) {
                logInfo.mAirDataTemperature = CasioLibUtil.toHaxString((byte)info.mTemperature);
            }
            if (info.mFlashStatus != Integer.MIN_VALUE) {
                logInfo.mAirDataFlashStatus = CasioLibUtil.toHaxString((byte)info.mFlashStatus);
            }
            if (info.mStartStateReason != Integer.MIN_VALUE) {
                logInfo.mAirDataStartStateReason = CasioLibUtil.toHaxString((byte)info.mStartStateReason);
            }
            if (info.mMtuSize != Integer.MIN_VALUE) {
                logInfo.mAirDataMtuSize = CasioLibUtil.toHaxString((byte)info.mMtuSize);
            }
            //value write再開sector
            int number = 0;
            // Clamped to 0..99 and zero-padded to two digits: a negative count gives "00", 7 gives
            // "07" and 150 gives "99".
            if (info.mRestartSectorCount >= 0){
                number = (99 < info.mRestartSectorCount) ? 99 : info.mRestartSectorCount;
            }
            logInfo.mAirDataRestartSectorCount = (number < 10 ? "0" : "") + String.valueOf(number);
        }

        // Connection logs pass 2, while Bluetooth-state logs pass 1 for STATE_ON and 0 for any
        // other state.
        logInfo.setFixedValueAndSave(mGattClientService, 2);
    }

    /**
     * Watch接続のCollect Log保存(Bluetooth状態）.
     * @param state Bluetoothのステート
     */
    private void saveWatchConnectionCollectLogForBluetoothState(int state) {
        WatchConnectionCollectLogInfo logInfo = new WatchConnectionCollectLogInfo();
        // Only STATE_ON counts as 1; every other adapter state, including turning on or off, is
        // saved as 0.
        logInfo.setFixedValueAndSave(mGattClientService, state == BluetoothAdapter.STATE_ON ? 1 : 0);
    }


    //! 接続処理ステップ
    private enum ConnectionStep {
        /**
         * getValue supplies the units digit of the connection-status value, and the log uses the
         * same 1 to 3 values for the disconnect state.
         */
        NONE(0), //!< 何もない
        CONNECTED(1), //!< 接続完了
        DISCOVER_SERVICES(2), //!< サービス発見完了
        FINISH_CONFIG(3); //!< コンフィグ完了

        private final int mValue;

        ConnectionStep(int value) {
            mValue = value;
        }

        /**
         * 値を取得.
         * @return 値
         */
        public int getValue() {
            return mValue;
        }
    }
}
