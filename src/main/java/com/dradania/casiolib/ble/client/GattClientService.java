/*
 * Runs the started and bound Android service that owns the phone's single GATT client link to a
 * watch, from discovering devices through bonding, service discovery and configuration to
 * disconnection. A ScanConnectorBase, rebuilt by reloadScanConnector, finds or reconnects devices.
 * connectInternal opens the link on a dedicated handler thread, and the inner
 * CasioLibBluetoothGattCallback moves it through CONNECTING, bonding wait, discoverServices and a
 * BleConfiguration to CONNECTED. mConnectionState and mBluetoothGatt are shared across threads,
 * the latter guarded by mBluetoothGattLock, and each state change is pushed to listeners and
 * restarts or stops the connector. Per-connection remote service wrappers and feature servers are
 * built after discovery; named scheduled tasks drive timeouts, RSSI and Tx-power polling, and
 * adapter reboots.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.analytics.AWSWatchGoogleAnalyticsDataSender;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.analytics.WatchConnectionCollectLogSenderService;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.calendar.CalendarServer;
import com.dradania.casiolib.call.IncomingCallServer;
import com.dradania.casiolib.email.MailServer;
import com.dradania.casiolib.gts.GTSClock;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;
import com.dradania.casiolib.location.LocationAndHeightManager;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.location.LocationSettings;
import com.dradania.casiolib.phonefinder.PhoneFinderServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.WatchSerialGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * GATT Client Service
 */
public class GattClientService extends ScheduledTaskService {

    /**
     * Service Lifecycle Callbacks
     */
    public interface IServiceLifecycleCallbacks {
        /**
         * Invoked by notifyOnServiceDestroyLifecycleCallbacks at the very end of onDestroy, after
         * the receivers, servers and GATT link have been released and just before super.onDestroy.
         */
        void onServiceDestroy(Service service);
    }

    /** バインドのローカルバインダ */
    public class LocalBinder extends Binder {
        /**
         * {@link GattClientService}のインスタンスを返す
         * @return GattClientService
         */
        public GattClientService getService() {
            // Returns the running service object itself, so a client of bindService calls its
            // public methods directly within the same process.
            return GattClientService.this;
        }
    }

    /**
     * Both starts and binds: starting keeps the service alive after the last client unbinds, while
     * BIND_AUTO_CREATE creates it if needed so the ServiceConnection receives the LocalBinder.
     */
    public static void bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, GattClientService.class);
        CasioLibUtil.startService(context, intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops this service through an explicit intent for its own class; a stopped service still
     * survives while clients remain bound.
     */
    private void stopService() {
        Log.d(Log.Tag.BLUETOOTH, "stopService() " + GattClientService.class.getSimpleName());
        Intent intent = new Intent(this, GattClientService.class);
        stopService(intent);
    }

    /** GattClientServiceと通信するためのBinderインスタンス */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder instance, whatever the intent says.
        return mBinder;
    }

    /** 接続タイムアウト (接続完了待ち) [ミリ秒] */
    private static final long CONNECTION_TIMEOUT_FOR_CONNECTED = 10000L;
    /** 接続タイムアウト (サービス探索完了待ち) [ミリ秒] */
    private static final long CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED = 20000L;
    /** 接続要求からこの時間内の接続失敗は許容する [ミリ秒] */
    private static final long CONNECT_FAILED_ALLOWED_TIME = 8000L;
    /** 自動接続を許可するまでの遅延 [ミリ秒] */
    private static final long ENABLE_AUTO_CONNECTION_DELAY = 1000L;
    /** オーバーレイを表示するまでのボンディング待ち回数 */
    private static final int OVERLAY_WAITE_COUNT = 2;
    /**
     * Tx-power polling timings in milliseconds, chosen in readyReadTxPower as an interval between
     * reads and a fail time after a read with no reply, after which the link is dropped. FINDME
     * connections use 550/450, short-read device types in connection kinds 0, 1 or 5 use
     * 7000/30000, and the rest use 60000/50000, or a 120000 interval when the long variant is
     * asked for.
     */
    private static final int READ_TX_POWER_FAIL_TIME_MS = 50000;
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME = 450;
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_SHORT = 30000;
    private static final int READ_TX_POWER_INTERVAL_MS = 60000;
    private static final int READ_TX_POWER_INTERVAL_MS_ON_FIND_ME = 550;
    private static final int READ_TX_POWER_INTERVAL_MS_ON_LONG = 120000;
    private static final int READ_TX_POWER_INTERVAL_MS_ON_SHORT = 7000;
    /** ボンディング待ちの間隔 [ミリ秒] */
    private static final int WAIT_BONDING_INTERVAl = 300;
    /** BOND_NONE を許容する回数 */
    private static final int WAIT_BOND_NONE_COUNT = 10;
    /** バックグラウンドスキャンのタイムアウト */
    private static final long BACKGROUND_SCAN_TIMEOUT = TimeUnit.HOURS.toMillis(48L);

    /** Service の Lifecycle Callback Set */
    private final Set<IServiceLifecycleCallbacks> mLifecycleCallbacksSet = Collections.newSetFromMap(new ConcurrentHashMap<IServiceLifecycleCallbacks, Boolean>());

    /** GATT Serverプロファイルを管理するクラス */
    private GattServerService mGattServerService = null;

    /** Global Time Sync 管理 */
    private GTSClock mGTSClock;

    /** GATT サービス処理を呼び出すスレッドのハンドラ */
    private Handler mServiceHandler;

    /** スキャン・接続 API を呼び出すスレッドのハンドラ */
    private Handler mCallScanConnectHandler;

    /** BluetoothAdapterインスタンス */
    private BluetoothAdapter mBluetoothAdapter = null;

    /** Bluetooth GATTクライアントインスタンス */
    private BluetoothGattWrapper mBluetoothGatt = null;

    /** Bluetooth GATTの参照ロックオブジェクト */
    private final Object mBluetoothGattLock = new Object();

    /** 各サービスのlistenerの処理の流れの中で各サービスから値を読みだせるようにするために設けたキャッシュ-class */
    private final RemoteValueCache mRemoteValueCache = new RemoteValueCache();

    /** BluetoothGattの接続状態の情報. */
    private volatile ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

    /** WatchInfoの保存/取得時に利用するsynchronized対象のオブジェクト */
    private final Object mWatchInfoListLock = new Object();

    /** 広告状態が変化したときに、外部のonChangedAdvertiseStateを呼び出すためのリスナ */
    private final WatchInfo.IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener = new WatchInfo.IOnAdvertiseStateChangedListener() {

        // Registered on WatchInfo records kept in mWatchInfoList and on devices seen in scans, so
        // an advertise state change reaches every connection state listener.
        @Override
        public void onChangedAdvertiseState(WatchInfo watchInfo) {
            // Forwards to listeners on whatever thread the WatchInfo invokes it; those records are
            // given mServiceHandler when the listener is set.
            notifyOnChangedAdvertiseState(watchInfo);
        }
    };

    /** 接続完了時の接続タイプ. */
    private volatile ConnectType mConnectType = null;
    /** 接続完了時の接続種類 */
    private volatile int mWfsBlefKindsOfConnection = -1;

    /** 接続管理処理を行うクラス */
    private ScanConnectorBase mScanConnector = null;
    /**
     * Remembers that a caller wants scanning even while the connector is stopped; startReconnect
     * uses it to choose SCAN_AND_RECONNECT over RECONNECT once the connector may run again.
     */
    private boolean mScanRequesting = false;
    /**
     * While true, startReconnect does nothing, so disconnections and Bluetooth turning on do not
     * restart the connector until cancelForceStopScanAndReconnect clears it.
     */
    private boolean mStopReconnectRequesting = false;
    /** 接続リクエストを行っているデバイス. */
    private BluetoothDevice mConnectRequestDevice = null;
    /** 次の切断がウォッチソフト更新のためのものである場合 true. */
    private volatile boolean mIsDisconnectedForUpdateWatchSoft = false;
    /** 次の disconnected() を呼びだしたさいに ServerCheckService.startCheckAccess() を行う場合 true */
    private volatile boolean mUpdateAirDataOnDisconnect = false;
    /** 接続完了を待つ必要の有無 */
    private volatile WaitForConnectionMode mWaitForConnectionMode = WaitForConnectionMode.DISABLE;
    /** 位置情報設定 */
    private LocationSettings mLocationSettings = null;
    /** 位置情報設定の状態が変化したときに呼ばれる */
    private final LocationSettings.IOnStateChangeListener mLocationSettingsStateChangeListener = new LocationSettings.IOnStateChangeListener() {

        // A change in location settings can swap the foreground notification text between waiting
        // for connection and asking for location to be enabled, so the notification is rebuilt.
        @Override
        public void onSettingsStateChange(boolean wasEnabled) {
            // Runs whatever wasEnabled is; updateStartForeground reads the current settings state
            // itself.
            updateStartForeground();
        }
    };
    /** 位置情報と高度情報管理 */
    private LocationAndHeightManager mLocationAndHeightManager = null;

    /** 国判定 */
    private CountryJudgmentServer mCountryJudgmentServer = null;

    /** 保持するRSSI値の数 */
    private static final int REMOTE_RSSI_ARRAY_NUM = 10;
    /** 遠隔端末からのRSSI値 */
    private final int mRemoteRssiArray[] = new int[REMOTE_RSSI_ARRAY_NUM];
    /** RSSI無しを表す値 */
    public static final int REMOTE_RSSI_MIN = -100;
    /** RSSIリード間隔[ミリ秒] */
    private static final int READ_REMOTE_RSSI_INTERVAL_MS = 60 * 1000;

    /** 接続完了後にデータ送信するか否かのフラグ */
    private volatile boolean mIsEnabledDataTransmitOnConnection = false;

    /**
     * Free-form objects registered by key through the add/get/remove methods near the end of this
     * class; onDestroy clears the map.
     */
    private HashMap<String, Object> mExternalObjects = new HashMap<>();

    /**
     * AirData の更新/アップロード状態を更新するためのインターフェース
     */
    public static abstract class AirDataUserInterfaceBase {

        /**
         * キャンセルによる中断を表す値
         */
        public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;
        /**
         * 更新リクエストのタイムアウトによる中断を表す値
         */
        public static final int CANNOT_UPDATED_REASON_UPDATE_ASK_TIMEOUT = -1;

        /**
         * AirData の更新/アップロードをユーザーに確認するときに呼び出す.
         *
         * @param device        対象
         * @param airDataType   対象 AirData のタイプ
         */
        public void onAirDataUpdateAsked(BluetoothDevice device, AirData.Type airDataType) {
        }

        /**
         * ユーザーの AirData 更新/アップロード確認の選択結果を通知する.
         *
         * @param device        対象
         * @param airDataType   対象 AirData のタイプ
         * @param accepted      選択結果が Yes の場合 true
         */
        public void onAirDataUpdateAskResult(BluetoothDevice device, AirData.Type airDataType, boolean accepted) {
        }

        /**
         * AirData の更新/アップロードを中断した理由を通知する.
         *
         * @param device            対象
         * @param airDataType       対象 AirData  のタイプ
         * @param cannotUpdatedReason 中断した理由
         */
        public void onAirDataCannotUpdated(BluetoothDevice device, AirData.Type airDataType, int cannotUpdatedReason) {
        }

        /**
         * AirData 更新の進捗状態を通知する.
         *
         * @param device            対象
         * @param airDataType       対象 AirData のタイプ
         * @param updatingCount     処理中の順番
         * @param isEndTransmission 最終転送中の場合 true
         */
        public void onAirDataProgressUpdated(BluetoothDevice device, AirData.Type airDataType, int updatingCount, boolean isEndTransmission) {
        }

        /**
         * AirData のすべての転送が完了したことを通知する.
         *
         * @param device            対象
         * @param airDataCategory   対象 AirData のカテゴリー
         * @param isSuccess         すべての転送に成功した場合 true、失敗した場合は false
         */
        public void onAirDataUpdateCompleted(BluetoothDevice device, AirData.Type airDataCategory, boolean isSuccess) {
        }

        /**
         * ユーザーの中断リクエストを通知する.
         *
         * @param device            対象
         * @param airDataType       対象 AirData のタイプ
         */
        public void onAirDataUpdateCancelRequest(BluetoothDevice device, AirData.Type airDataType) {
        }
    }

    /**
     * Receivers of the AirData notify methods; each notification walks this set in its iteration
     * order.
     */
    private final Set<AirDataUserInterfaceBase> mAirDataUserInterfaceSet = Collections.synchronizedSet(new HashSet<AirDataUserInterfaceBase>());

    /**
     * 時計データ用のUserInterface
     */
    public static abstract class WatchDataUserInterfaceBase {

        /**
         * キャンセルによる中断を表す値
         */
        public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;

        /**
         * 不明な理由による中断を表す値
         */
        public static final int CANNOT_UPDATED_REASON_UNKNOWN = -1;

        /**
         * 時計データの転送確認
         *
         * @param device    対象
         * @param watchDataType 転送確認をするデータのType
         */
        public void onWatchDataTransmitAsked(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
        }

        /**
         * 時計データの転送確認の結果
         *
         * @param device        対象
         * @param watchDataType 転送確認をするデータのType
         * @param accepted      転送確認の結果
         */
        public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean accepted) {
        }

        /**
         * 時計データ転送中断リクエスト
         *
         * @param device        対象
         * @param watchDataType 転送確認をするデータのType
         */
        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
        }

        /**
         * 時計データ転送進捗更新
         *
         * @param device        対象
         * @param watchDataType 転送確認をするデータのType
         * @param dataCount     データ進捗
         * @param hasNext       転送データフラグ
         */
        public void onWatchDataTransmitProgressUpdated(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, int dataCount, boolean hasNext) {
        }

        /**
         * 時計データ転送完了
         *
         * @param device        対象
         * @param watchDataType 転送確認をするデータのType
         * @param isSuccess     転送成功
         * @param zipped        圧縮フラグ
         * @param originalSize  元データサイズ
         * @param data          転送データ
         */
        public void onWatchDataTransmitCompleted(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean isSuccess, boolean zipped, int originalSize, byte[] data) {
        }

        /**
         * 時計データ削除完了
         *
         * @param device        対象
         * @param watchDataType 対象データのType
         * @param isSuccess     削除成功
         * @param dataCount     データ数
         */
        public void onWatchDataDeleteCompleted(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean isSuccess, int dataCount) {
        }

        /**
         * 時計データが存在しない
         *
         * @param device
         * @param watchDataType
         */
        public void onWatchDataTransmitNoData(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
        }

        /**
         * ログヘッダー情報受信イベント
         *
         * @param device
         * @param headerDataInfos ログヘッダー情報
         */
        public void onLogHeaderDataReceived(BluetoothDevice device, List<LogHeaderDataInfo> headerDataInfos) {
        }

        /**
         * ログヘッダー選択イベント
         *
         * @param device
         */
        public void onSelectLogHeaderAndTransmit(BluetoothDevice device, List<Calendar> headerDates) {
        }

        /**
         * ログ、ポイントメモリー情報受信イベント
         *
         * @param device
         * @param dataInfos ログ情報
         * @param memoryDataInfos ポイントメモリー情報
         */
        public void onLogAndPointMemoryDataReceived(BluetoothDevice device, List<LogDataInfo> dataInfos, List<PointMemoryDataInfo> memoryDataInfos) {
        }

        /**
         * ミッションログ受信
         *
         * @param device
         * @param commandId
         * @param endDate
         */
        public void onMissionLogReceived(BluetoothDevice device, byte commandId, Calendar endDate) {

        }

        // region ============== Log/PointMemory Data Struct ===============

        /**
         * アプリ側でリスト表示、テーブル表示用したデータ(Log)
         */
        public static class LogDataInfo {

            /**ログヘッダー記録日時*/
            public Calendar mLogHeaderDate;
            /**時計データ記録日時*/
            public Calendar mDate;
            /** 緯度(小数点) */
            public double mLatitude;
            /** 経度(小数点) */
            public double mLongitude;
            /** 高度(単位：m) */
            public float mAltitude;
            /** 気圧(単位：hPa) */
            public long mPressure;
            /** 温度(単位：℃) */
            public long mTemperature;

            @Override
            public String toString() {
                // Dates go through CasioLibUtil.toString, so a null Calendar is passed to that
                // helper rather than to Calendar itself.
                return "LogDataInfo{" +
                        "HeaderDate=" + CasioLibUtil.toString(mLogHeaderDate) +
                        ", Date=" + CasioLibUtil.toString(mDate) +
                        ", latitude=" + mLatitude +
                        ", longitude=" + mLongitude +
                        ", altitude=" + mAltitude +
                        ", pressure=" + mPressure +
                        ", temperature=" + mTemperature +
                        '}';
            }
        }

        /**
         * アプリ側でリスト表示、テーブル表示用したデータ(Log Header)
         */
        public static class LogHeaderDataInfo {

            /**時計データ記録日時*/
            public Calendar mDate;
            /** データの数 */
            public int mDataCount;
            /** データサイズ */
            public int mDataSize;

            @Override
            public String toString() {
                return "LogHeaderDataInfo{" +
                        "DataCount=" + mDataCount +
                        ", Date=" + CasioLibUtil.toString(mDate) +
                        '}';
            }
        }

        /**
         * アプリ側でリスト表示、テーブル表示用したデータ(PointMemory)
         */
        public static class PointMemoryDataInfo {
            /**時計データ記録日時*/
            public Calendar mDate;
            /** 緯度(小数点) */
            public double mLatitude;
            /** 経度(小数点) */
            public double mLongitude;
            /** 高度(単位：m) */
            public float mAltitude;
            /** 気圧(単位：hPa) */
            public long mPressure;
            /** 温度(単位：℃) */
            public long mTemperature;
            /** アイコンID */
            public long mIconID;

            @Override
            public String toString() {
                return "LogDataInfo{" +
                        "Date=" + CasioLibUtil.toString(mDate) +
                        ", latitude=" + mLatitude +
                        ", longitude=" + mLongitude +
                        ", altitude=" + mAltitude +
                        ", pressure=" + mPressure +
                        ", temperature=" + mTemperature +
                        ", icon-id=" + mIconID +
                        '}';
            }
        }

        // endregion
    }

    /**
     * Receivers of the watch data notify methods, walked in set iteration order by each
     * notification.
     */
    private final Set<WatchDataUserInterfaceBase> mWatchDataUserInterfaceSet = Collections.synchronizedSet(new HashSet<WatchDataUserInterfaceBase>());

    /**
     * Public extra and action keys for intents; ACTION_GTS_COMMAND is routed by onStartCommand to
     * the GTS clock together with the current connection state.
     */
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_ACTION = "action";
    public static final String ACTION_GTS_COMMAND = "com.dradania.casiolib.intent.action.GTS_COMMAND";

    // region ============== ManualMailCheck ===============
    /** 手動メールチェックを要求するIntentアクション */
    public static final String INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK = "com.dradania.casiolib.intent.action.REQUEST_MANUAL_MAIL_CHECK";
    // endregion

    // region ============== Bluetooth ===============
    /** 接続要求時刻 (一定時間内の接続失敗を許容する判定に使用) */
    private long mConnectRequestTime;

    /** Bluetooth の状態変化を受け取る */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        /** 再起動時に OFF になってから ON にするまでの遅延 [ミリ秒] */
        private static final int BLUETOOTH_ON_AT_OFF_DELAY = 5000;
        // Previous EXTRA_STATE seen by this receiver; -1 until the first broadcast arrives.
        private int mBeforeState = -1;
        // Second half of a Bluetooth reboot: scheduled after the adapter reaches OFF while
        // REBOOTING, it turns the adapter back on.
        private final Runnable mBluetoothOnTask = new Runnable() {

            @Override
            public void run() {
                // If a STATE_ON broadcast already reset the state to NONE the task does nothing,
                // so an adapter the user turned on is not enabled again.
                if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                    sBluetoothRebootState = BluetoothRebootState.NONE;
                    mBluetoothAdapter.enable();
                }
            }
        };

        // Maps adapter broadcasts onto connection handling and also advances the reboot state
        // machine started by requestResetBluetooth.
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.d(Log.Tag.BLUETOOTH, "onReceive BluetoothState state=" + state);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // TURNING_OFF has its own onBluetoothStateOff call, so OFF only calls it when
                    // the previous broadcast was ON, i.e. the turning-off step was skipped; this
                    // avoids handling the same switch-off twice.
                    if (mBeforeState == BluetoothAdapter.STATE_ON) {
                        onBluetoothStateOff();
                    }
                    // During a reboot the adapter is switched back on 5000 ms after it is reported
                    // off, via mBluetoothOnTask.
                    if (sBluetoothRebootState == BluetoothRebootState.REBOOTING) {
                        schedule("private/reboot_bt", mBluetoothOnTask, BLUETOOTH_ON_AT_OFF_DELAY);
                        break;
                    }
                    // A reboot still waiting in POSTING is abandoned once the adapter is already
                    // off, since there is nothing left to disable.
                    if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    // Reaching ON ends any reboot in progress and drops the pending enable task so
                    // it cannot fire later.
                    if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                        mServiceHandler.removeCallbacks(mBluetoothOnTask);
                    }
                    onBluetoothStateOn();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Turning off outside the reboot task abandons a reboot that was only posted.
                    if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                    }
                    onBluetoothStateOff();
                    break;
                default:
                    break;
            }
            // Stored after the switch so the STATE_OFF case can compare against the state before
            // this broadcast.
            mBeforeState = state;
        }
    };

    /** 機内モードの変化を受け取る */
    private final BroadcastReceiver mAirPlaneModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The airplane mode broadcast carries its new value in the "state" extra; only a
            // switch to enabled is acted on.
            boolean enabled = intent.getBooleanExtra("state", false);
            Log.d(Log.Tag.BLUETOOTH, "onReceive AirPlane state=" + enabled);
            if (enabled) {
                mGattCallback.onAirPlaneModeEnabled();
            }
        }
    };

    /** BluetoothGattCallback */
    private final CasioLibBluetoothGattCallback mGattCallback = new CasioLibBluetoothGattCallback();

    /**
     * BluetoothGattCallbackの実装クラス
     */
    private class CasioLibBluetoothGattCallback extends BluetoothGattCallback {
        /** 現在実行中のBLEデバイスコンフィグレーション */
        private BleConfiguration mCurrentConfiguration = null;
        /**
         * Guards mCurrentConfiguration, which is set on discovery, cleared on finish and cancelled
         * on disconnection from different threads.
         */
        private final Object mCurrentConfigurationLock = new Object();
        /**
         * Future of the current bonding wait task; disconnected cancels it, and the task also
         * reads it to detect that cancellation.
         */
        private volatile Future<?> mWaitBondingFuture = null;
        /**
         * True from the moment discoverServices is called until onServicesDiscovered or
         * disconnected; onReadNameOfApplication disconnects while it is set.
         */
        private volatile boolean mIsServiceDiscovering = false;
        /**
         * Devices that reached connected() since Bluetooth last turned on; cleared in
         * onBluetoothStateEnabled and passed as an input to the connection priority decision in
         * connectInternal.
         */
        private final Set<BluetoothDevice> mConnectedAfterBtBootDevices = new HashSet<>();
        /** 最初の書き込みを待機する必要のあるデバイスリスト */
        private final Set<BluetoothDevice> mWaitFirstWriteDevices = new CopyOnWriteArraySet<>();
        /** Boot完了後にまだ接続していないデバイスのリスト */
        private final Set<BluetoothDevice> mNotConnectedAfterBootCompletedDevices = new HashSet<>();
        /**
         * Set when the 48-hour background scan task ran while devices were still unreconnected;
         * once set, isEnableUseConnectAuto returns true again.
         */
        private volatile boolean mIsBackgroundScanTimeout = false;
        /** バックグラウンドで接続できない旨の通知を送る必要がある場合 true */
        private volatile boolean mIsNeedCannotConnectBackgroundNotification = false;
        /**
         * Set when a configuration ends with FORCE_BT_REBOOT_ON_DISCONNECT; disconnected consumes
         * it and reboots the adapter.
         */
        private volatile boolean mIsResetBluetoothOnDisconnect = false;
        /**
         * Cause reported with a connection timeout or a failed connection callback; connect resets
         * it to UNKNWON, and a failed configuration stores its own cause here.
         */
        private volatile BleConfiguration.FailureCause mLastFailureCause = BleConfiguration.FailureCause.UNKNWON;
        /** 接続時点でのボンド状態を格納 */
        private volatile int mConnectBondState = -1;
        /** 検出したサービス数 */
        private volatile int mServiceSize = -1;
        /** 接続時タイムアウト用フラグ */
        private volatile boolean mConnectionTimeoutForConnected = false;

        /** コールバックレベルでの開閉用コンディション */
        private final ConditionVariable mConnectionStateConditionVariable = new ConditionVariable(true);

        /**
         * One thread for bonding waits, so a new wait queues behind a running one rather than
         * overlapping it.
         */
        private final ExecutorService mWaitBondingExecutor = Executors.newSingleThreadExecutor();
        /**
         * Stops the bonding executor and interrupts a running wait; called from the service's
         * onDestroy.
         */
        public void close() {
            mWaitBondingExecutor.shutdownNow();
        }

        /**
         * BluetoothがONになったときに呼び出す.
         */
        public void onBluetoothStateEnabled() {
            // Read but not used further in this method.
            boolean isNeedCannotConnectBackgroundNotification = mIsNeedCannotConnectBackgroundNotification;
            mConnectedAfterBtBootDevices.clear();
            // On platforms that need it, every bonded device must wait for its first write after
            // Bluetooth changes; the set is passed into BleConfiguration and emptied per device
            // after a successful configuration or when a connect finds it unbonded.
            if (CasioLibUtil.isWaitFirstWriteOnBluetoothChanged()) {
                mWaitFirstWriteDevices.clear();
                Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                Log.d(Log.Tag.BLUETOOTH, "add wait first write devices=" + bondedDevices);
                // getBondedDevices can return null, in which case the wait set simply stays empty.
                if (bondedDevices != null) {
                    mWaitFirstWriteDevices.addAll(bondedDevices);
                }
            }
        }

        /**
         * BluetoothがOFFになったときに呼び出す.
         */
        public void onBluetoothStateDisabled() {
            // Withdraws the notification with id 6, which is also the one scheduled background
            // scan handling withdraws once every device has reconnected.
            CasioLibUtil.cancelNotifyMessage(GattClientService.this, 6);
        }

        /**
         * Bluetooth ON 後に接続したデバイスを追加
         * @param device
         */
        private void addConnectedAfterBootDevice(BluetoothDevice device) {
            mConnectedAfterBtBootDevices.add(device);
        }

        /**
         * Bluetooth ON 後に接続したデバイスかどうか
         * @param device
         * @return
         */
        public boolean isConnectedAfterBootDevice(BluetoothDevice device) {
            return mConnectedAfterBtBootDevices.contains(device);
        }

        /**
         * 最初の書き込みを待機するデバイスリストから削除
         * @param device
         */
        public void removeWaitFirstWriteDevice(BluetoothDevice device) {
            mWaitFirstWriteDevices.remove(device);
        }

        /**
         * 最初の書き込みを待機するデバイスリスト確認（true: リストに存在する / false: リストに存在しない）
         * @param device
         */
        private boolean isWaitFirstWriteDevice(BluetoothDevice device) {
            return mWaitFirstWriteDevices.contains(device);
        }


        /**
         * 外部から、Boot 完了を受け取った場合に呼び出す.
         */
        public void onBootCompleted() {
            // After boot, on platforms that need it, automatic connection is withheld until each
            // paired watch has connected once, by holding those devices in
            // mNotConnectedAfterBootCompletedDevices.
            if (CasioLibUtil.isNeedInvalidForConnectAutoAfterBootCompleted()) {
                List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
                for (WatchInfo watch : watchInfoList) {
                    if (watch.isPaired()) {
                        mNotConnectedAfterBootCompletedDevices.add(watch.getDevice());
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback onBootCompleted() set not connected devices=" + mNotConnectedAfterBootCompletedDevices);
                // A boot starts a fresh 48-hour window, so an earlier timeout must not keep
                // automatic connection enabled.
                mIsBackgroundScanTimeout = false;
                if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                    // The 48-hour limit only matters while some paired watch is still waiting to
                    // reconnect.
                    scheduleStopServiceOnBackgroundScanTask();
                }
                // Reloading applies the new state: with devices pending, isEnableUseConnectAuto is
                // false and a ManualScanConnector is built.
                reloadScanConnector();
            }
        }

        /**
         * 機内モードが ENABLE に変更された場合に呼び出す。
         */
        public void onAirPlaneModeEnabled() {
            // Same handling as after boot, but the timeout flag is left as it is, so a timeout
            // already reached keeps automatic connection allowed.
            if (CasioLibUtil.isNeedInvalidForConnectAutoAfterAirPlaneModeChanged(GattClientService.this)) {
                List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
                for (WatchInfo watch : watchInfoList) {
                    if (watch.isPaired()) {
                        mNotConnectedAfterBootCompletedDevices.add(watch.getDevice());
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback onAirPlaneModeEnabled() set not connected devices=" + mNotConnectedAfterBootCompletedDevices);
                if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                    scheduleStopServiceOnBackgroundScanTask();
                }
                reloadScanConnector();
            }
        }

        /**
         * バックグラウンドスキャンのタイムアウトタスクを登録する
         */
        private void scheduleStopServiceOnBackgroundScanTask() {
            // Starts the background scan window. With immediate notification, the flag is raised
            // now; otherwise it is cleared here and raised only when the window expires without
            // every device reconnecting.
            mIsBackgroundScanTimeout = false;
            final boolean isImmediatelyNotification = CasioLibUtil.isNeedCannotConnectBackgroundNotificationImmediately();
            if (isImmediatelyNotification) {
                mIsNeedCannotConnectBackgroundNotification = true;
                isBluetoothAdapterEnabled();
            } else {
                mIsNeedCannotConnectBackgroundNotification = false;
                CasioLibUtil.cancelNotifyMessage(GattClientService.this, 6);
            }
            // An existing window keeps running rather than being restarted, so repeated boots or
            // airplane switches do not extend the 48 hours.
            if (!hasTask("private/background_scan_timeout")) {
                schedule("private/background_scan_timeout", new Runnable() {

                    @Override
                    public void run() {
                        // Evaluated when the window ends: if watches are still waiting, auto
                        // connection is forced back on through mIsBackgroundScanTimeout and the
                        // connector is rebuilt.
                        boolean isEnable = isEnableUseConnectAuto();
                        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
                        Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback scheduleStopServiceOnBackgroundScanTask() run() isEnableUseConnectAuto=" + isEnable + ", isForeground=" + isForeground);
                        if (!isEnable) {
                            mIsBackgroundScanTimeout = true;
                            if (!isImmediatelyNotification) {
                                mIsNeedCannotConnectBackgroundNotification = true;
                                isBluetoothAdapterEnabled();
                            }
                            reloadScanConnector();
                        }
                    }
                }, BACKGROUND_SCAN_TIMEOUT);
            }
        }

        /**
         * 自動接続を利用する場合 true, 自動接続を利用しない場合 false
         * @return
         */
        public boolean isEnableUseConnectAuto() {
            // Decides whether reloadScanConnector may build an AutoScanConnector; it also prunes
            // the pending set and closes the window once it empties.
            Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback isEnableUseConnectAuto() isBackgroundScanTimeout=" + mIsBackgroundScanTimeout + ", not connected devices=" + mNotConnectedAfterBootCompletedDevices);
            if (mIsBackgroundScanTimeout) {
                return true;
            }
            if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                return true;
            }
            // Devices unpaired since boot no longer need to reconnect, so they are dropped; the
            // iterator's remove keeps the loop valid while removing.
            for (Iterator<BluetoothDevice> i = mNotConnectedAfterBootCompletedDevices.iterator(); i.hasNext();) {
                BluetoothDevice device = i.next();
                WatchInfo watch = getWatchInfo(device);
                if (!watch.isPaired()) {
                    i.remove();
                }
            }
            // Emptying the set through pruning has the same effect as the last device
            // reconnecting: no notification, no timeout task, automatic connection allowed.
            if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                mIsNeedCannotConnectBackgroundNotification = false;
                CasioLibUtil.cancelNotifyMessage(GattClientService.this, 6);
                cancel("private/background_scan_timeout");
                return true;
            } else {
                Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback isEnableUseConnectAuto() return false. not connected devices=" + mNotConnectedAfterBootCompletedDevices);
                return false;
            }
        }

        /**
         * Boot完了後に未接続のデバイスリストから削除する
         * @param device
         */
        public void removeNotConnectedAfterBootCompletedDevice(BluetoothDevice device) {
            // Only an actual removal that empties the set rebuilds the connector, so repeated
            // calls for other devices do nothing.
            if (mNotConnectedAfterBootCompletedDevices.remove(device)) {
                if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                    mIsNeedCannotConnectBackgroundNotification = false;
                    CasioLibUtil.cancelNotifyMessage(GattClientService.this, 6);
                    cancel("private/background_scan_timeout");
                    reloadScanConnector();
                }
            }
        }

        public boolean isServiceDiscovering() {
            return mIsServiceDiscovering;
        }

        public BleConfiguration.FailureCause getLastFailureCause() {
            return mLastFailureCause;
        }

        public void setLastFailureCause(BleConfiguration.FailureCause value) {
            mLastFailureCause = value;
        }

        /**
         * 機種の全サービスを検出済みかどうかをチェックする
         * @param deviceType
         * @return 検出済み[true], 未検出のサービスがある場合[false]
         */
        public boolean isDiscoveredAllServices(CasioLibUtil.DeviceType deviceType) {
            // With no device type the required count is -1, which any mServiceSize, even the reset
            // value -1, satisfies, so the check passes. Example: a type expecting 5 services with
            // 4 discovered returns false.
            int deviceServiceSize = (deviceType == null) ? -1 : deviceType.getServiceSize();
            Log.d(Log.Tag.BLUETOOTH, "service size connect=" + mServiceSize +", device=" + deviceServiceSize);
            return deviceServiceSize <= mServiceSize;
        }

        /**
         * onConnectionStateChange()で通知されたgattの管理.
         *
         * @param gatt
         * @param newConnection true = 接続に成功した通知であり, 新規接続として扱える
         * @return true 成功
         */
        private boolean tryToConnection(BluetoothGatt gatt, boolean newConnection) {
            // Decides whether a connection callback belongs to the link this service manages, and
            // adopts a new link when none is active. Returns false for callbacks that must be
            // ignored, which makes onConnectionStateChange return at once.
            BluetoothDevice device = gatt.getDevice();
            synchronized (mBluetoothGattLock) {
                // While connecting or connected, only callbacks for the device held in
                // mBluetoothGatt are accepted; any other device is ignored.
                if (mConnectionState == ConnectionState.CONNECTING || mConnectionState == ConnectionState.CONNECTED) {
                    // 接続中
                    if (mBluetoothGatt != null) {
                        BluetoothDevice connectedDevice = mBluetoothGatt.getDevice();
                        if (device.equals(connectedDevice)) {
                            // 同じであれば問題無い.
                            return true;
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. gattDevice=" + connectedDevice);
                            return false;
                        }
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "not connect. connectionState is connecting, but bluetoothGatt is null.");
                        return false;
                    }
                } else {
                    // 未接続
                    if (!newConnection) {
                        // 新規接続せず、かつ未接続であれば接続失敗.
                        return false;
                    }
                    // A stale handle for another device is closed before the new device is
                    // adopted.
                    if (mBluetoothGatt != null) {
                        BluetoothDevice connectedDevice = mBluetoothGatt.getDevice();
                        if (!device.equals(connectedDevice)) {
                            // 未接続で前の情報があるなら削除する.
                            closeBluetoothGatt();
                        }
                    }

                    // Asks the connector for the GATT object it opened for this device; the
                    // callback's own object is kept and a different one is closed so exactly one
                    // stays open. If the connector returns null, mBluetoothGatt is left as it was.
                    BluetoothGatt newConnectionGatt = mScanConnector.getNewConnection(device);
                    if (newConnectionGatt != null) {
                        if (newConnectionGatt != gatt) {
                            Log.w(Log.Tag.BLUETOOTH, "close newConnectGatt and use callback Gatt instance.");
                            newConnectionGatt.close();
                        }
                        mBluetoothGatt = BluetoothGattWrapper.newInstance(gatt);
                    }
                    if (mBluetoothGatt == null) {
                        Log.w(Log.Tag.BLUETOOTH, "not connect. failed to try new connect.");
                        return false;
                    } else {
                        // The adopted link is announced as CONNECTING with ConnectType NORMAL, and
                        // as a new connection when the watch is not yet paired.
                        BluetoothDevice connectedDevice = mBluetoothGatt.getDevice();
                        if (device.equals(connectedDevice)) {
                            // 新規接続に成功
                            Log.d(Log.Tag.BLUETOOTH, "set to new connect gatt.");
                            mConnectType = ConnectType.NORMAL;
                            WatchInfo watchInfo = getWatchInfo(device);
                            setAndNotifyOnConnectionStateChange(device, ConnectionState.CONNECTING, true, !watchInfo.isPaired());
                            return true;
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. try close gatt. gattDevice=" + connectedDevice);
                            closeBluetoothGatt();
                            return false;
                        }
                    }
                }
            }
        }

        /**
         * Entry point for link state changes from the framework. It first waits up to 2 s while a
         * configuration finish is being handled, then either advances to bonding and discovery,
         * retries within the grace period, or reports failure.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            Log.d(Log.Tag.BLUETOOTH, "onConnectionStateChange - client device=" + device + ", status=" + status + ", newState=" + newState);
            // 設定完了処理中であれば終わるまで待つ
            mConnectionStateConditionVariable.block(2 * 1000);
            Log.d(Log.Tag.BLUETOOTH, "  onConnectionStateChange opened condition variable.");
            // A connection counts as new only when the link is up and the status is GATT_SUCCESS.
            boolean newConnection = (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS);
            if (!tryToConnection(gatt, newConnection)) {
                // 接続に失敗しているので、何もしない.
                return;
            }
            // A link event arriving before the connect timeout ends that timeout; the discovery
            // timeout is left for onServicesDiscovered.
            if (mConnectionTimeoutForConnected) {
                cancel("private/connection_timeout");
            }

            // Grace check: true within 8000 ms of the last user connect request. Example: request
            // at elapsed 1000 ms, failure at 6000 ms gives 5000 < 8000, so the link is retried
            // instead of reported as failed.
            boolean isAllowedConnectionFailed = isAllowedConnectFailed();
            Log.d(Log.Tag.BLUETOOTH, "connection state successConnection=" + newConnection + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);

            if (mConnectionState == ConnectionState.CONNECTING || mConnectionState == ConnectionState.CONNECTED) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Successful link: starts the bonding wait and then service discovery on
                        // the bonding executor.
                        connected(gatt, device);
                    } else if (isAllowedConnectionFailed) {
                        // 接続許容範囲であれば、failedせずにdisconnectedのみで再接続する.
                        disconnected(device, false);
                        // Retries with the original requested device and type; passing false keeps
                        // the original request time, so retries cannot extend the 8000 ms window.
                        connectInternal(mConnectRequestDevice, mConnectType, false);
                    } else {
                        failToConnect(device, true, getLastFailureCause());
                    }
                } else {
                    // A link drop with an error outside the grace period is a failure; a clean
                    // drop, or any drop inside the grace period, is handled as a plain
                    // disconnection, notifying listeners only when outside the grace period.
                    if (status != BluetoothGatt.GATT_SUCCESS && !isAllowedConnectionFailed) {
                        failToConnect(device, true, getLastFailureCause());
                    } else {
                        // failedせずにdisconnectedのみ.
                        disconnected(device, !isAllowedConnectionFailed);
                    }
                    // Inside the grace period the drop is followed by another connect attempt to
                    // the requested device.
                    if (isAllowedConnectionFailed) {
                        // 接続許容範囲であれば再接続する.
                        connectInternal(mConnectRequestDevice, mConnectType, false);
                    }
                }
            } else {
                // 接続中ではないのに通知が来てしまうイレギュラーな場合.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // A link came up while this service believed it was disconnected; it is taken
                    // down at once through failToConnect.
                    failToConnect(device, true);
                }
            }
        }
        /**
         * Arms the connect timeout: 10000 ms while waiting for the link, 20000 ms while waiting
         * for discovery. The flag tells later callbacks which wait is active, so each one cancels
         * only its own timeout.
         */
        private void setConnectionTimeoutTask(final BluetoothDevice aDevice, boolean isForConnected) {
            mConnectionTimeoutForConnected = isForConnected;
            schedule("private/connection_timeout", new Runnable() {

                @Override
                public void run() {
                    Log.w(Log.Tag.BLUETOOTH, "connection timeout.");
                    // On expiry the connection fails with the last recorded cause and listeners
                    // are notified.
                    failToConnect(aDevice, true, getLastFailureCause());
                }
            }, isForConnected ? CONNECTION_TIMEOUT_FOR_CONNECTED : CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED);
        }
        /**
         * Handles a successful link: clears cached values, records the device for boot and
         * background scan bookkeeping, then hands bonding and discovery to the bonding executor so
         * the binder callback thread is not blocked by sleeps.
         */
        private void connected(final BluetoothGatt aBluetoothGatt, final BluetoothDevice aDevice) {
            mRemoteValueCache.clear();
            mServiceSize = -1;
            mAnalyticsServer.onConnected(aDevice);
            addConnectedAfterBootDevice(aDevice);
            removeNotConnectedAfterBootCompletedDevice(aDevice);
            if (mWaitBondingFuture != null && !mWaitBondingFuture.isDone()) {
                Log.d(Log.Tag.BLUETOOTH, "before fueture is running");
            }

            final CasioLibUtil.DeviceType deviceType = getWatchInfo(aDevice).getDeviceType();
            // Whether this device type on this platform must be bonded before discovery; when
            // false the loop goes straight to discoverServices.
            final boolean usePairing = CasioLibUtil.isPairingOnConnect(GattClientService.this, deviceType);

            // The new future is stored right after submit; the task may start before the store, so
            // it picks the future up lazily inside its loop.
            mWaitBondingFuture = null;
            mWaitBondingFuture = mWaitBondingExecutor.submit(new Runnable() {
                private Future<?> mFuture = null;
                private int mWaitCount = 0;
                private int mBondNoneCount = 0;

                @Override
                @SuppressLint("NewApi")
                public void run() {
                    // Reset so the first loop pass records the bond state as it was when the link
                    // came up; onServicesDiscovered uses it to tell BleConfiguration whether
                    // bonding was pending.
                    mConnectBondState = -1;
                    // Each pass re-checks that the framework still has the link, that the state is
                    // still CONNECTING and that the future was not cancelled; otherwise the loop
                    // ends without discovery.
                    while(isEnable()) {
                        if (mFuture == null) {
                            mFuture = mWaitBondingFuture;
                        }

                        int bondState = aDevice.getBondState();
                        Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState);
                        // 接続時点でのボンド状態を保存
                        if (mConnectBondState == -1) {
                            mConnectBondState = bondState;
                        }
                        // Waits in 300 ms steps while not bonded. BOND_NONE is tolerated for up to
                        // 10 passes, about 3 s, before falling through, while BONDING keeps the
                        // loop waiting as long as the link lasts.
                        if (usePairing && (bondState != BluetoothDevice.BOND_BONDED)
                                && (mBondNoneCount < WAIT_BOND_NONE_COUNT)) {
                            // Pairingが完了するまで待つ.
                            Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                            // The overlay appears on the third waiting pass, about 600 ms in;
                            // later passes only push back its close time.
                            if (mWaitCount == OVERLAY_WAITE_COUNT) {
                                showOverlay();
                            } else if (mWaitCount > OVERLAY_WAITE_COUNT) {
                                updateOverlayCloseTime();
                            }
                            mWaitCount++;
                            if (bondState == BluetoothDevice.BOND_NONE) {
                                mBondNoneCount++;
                            }
                            SystemClock.sleep(WAIT_BONDING_INTERVAl);
                            continue;
                        }
                        // Still unbonded after the tolerance. Without the createBond API the
                        // connection fails, except for device types with AppControl, which
                        // continue to discovery without a bond.
                        if (usePairing && bondState == BluetoothDevice.BOND_NONE) {
                            if (!CasioLibUtil.isEnableCallCreateBondApi()) {
                                // AppControl対応機種はfailにせずに続ける.
                                boolean isEnableAppControl = (deviceType != null && deviceType.isEnableAppControl());
                                if (!isEnableAppControl) {
                                    failToConnect(aDevice, true);
                                    break;
                                }
                            } else if (mConnectType == ConnectType.NORMAL
                                    && CasioLibUtil.isCallPairingOnConnect(getBaseContext())) {
                                // With the createBond API on a NORMAL connection, the BOND_NONE
                                // counter is reset and bonding is started from the app, so the
                                // loop then waits for it again.
                                mBondNoneCount = 0;
                                closeOverlay();
                                Log.d(Log.Tag.BLUETOOTH, "waiting before create bond...");

                                // Sleeps for the configured pairing wait less 3000 ms; a result of
                                // zero or less means no sleep. Example: 5000 gives a 2000 ms
                                // pause.
                                long waitTime = CasioLibUtil.getWaitTimeForPairing(GattClientService.this) - 3000;
                                if (waitTime > 0) {
                                    SystemClock.sleep(waitTime);
                                }
                                // The link may have dropped during the sleep, in which case no
                                // bond is requested.
                                if (isEnable()) {
                                    Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                                    aDevice.createBond();
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        }
                        // サービス探索（discoverService）を実行.
                        mIsServiceDiscovering = true;
                        // Switches to the 20000 ms discovery timeout before discoverServices, so a
                        // missing callback still ends the attempt.
                        setConnectionTimeoutTask(aDevice, false);
                        boolean ret = aBluetoothGatt.discoverServices();
                        Log.d(Log.Tag.BLUETOOTH, "called discoverServices() ret=" + ret);
                        break;

                    }
                    // Runs on every exit from the loop so an overlay shown while waiting is not
                    // left on screen.
                    closeOverlay();
                }
                private boolean isEnable() {
                    // Loop guard: mFuture stays null until the lazy capture, and in that case
                    // cancellation is not checked.
                    return isConnectedOnFW(aDevice)
                            && mConnectionState == ConnectionState.CONNECTING
                            && (mFuture == null || !mFuture.isCancelled());
                }
            });
        }

        private void failToConnect(BluetoothDevice aDevice, boolean isNotify) {
            // Failure without a known cause, which takes the ordinary disconnect path.
            failToConnect(aDevice, isNotify, BleConfiguration.FailureCause.UNKNWON);
        }
        /**
         * Notify the Failure of the Connections.
         *
         * @param isNotify Calling true will notify the connection state change to API or UI.
         * @param cause Reason for the device configuration failure.
         */
        private void failToConnect(BluetoothDevice aDevice, boolean isNotify, BleConfiguration.FailureCause cause) {
            // Ends the attempt: clears the grace window so no retry follows, disconnects, and
            // closes the GATT handle.
            Log.d(Log.Tag.BLUETOOTH, "failToConnect FailureCause=" + cause);
            resetAllowedConnectFailed();
            // NOT_FOUND_SERVICE skips disconnectInternal, so bluetoothGatt.disconnect is not
            // called, and the device is then unpaired and the adapter rebooted.
            if (cause == BleConfiguration.FailureCause.NOT_FOUND_SERVICE) {
                disconnected(aDevice, isNotify);
            } else {
                disconnectInternal(isNotify);
            }

            closeBluetoothGatt();
            if (cause == BleConfiguration.FailureCause.NOT_FOUND_SERVICE) {
                // サービスが見つからない場合はペアリングを解除し, Bluetoothを再起動する.
                Log.w(Log.Tag.BLUETOOTH, "Service is not found. need re-pairing.");
                unpairDevice(aDevice);
                requestResetBluetooth();
            }
        }

        /**
         * Notify the Success of the Device Disconnection.
         * @param aDevice
         * @param isNotify Calling true will notify the disconnection to API or UI.
         */
        public void disconnected(BluetoothDevice aDevice, boolean isNotify) {
            // Moves everything to the disconnected state. Called from framework callbacks and also
            // directly by disconnectInternal, which does not wait for the framework callback.
            restartScanIfNeeded();
            mIsServiceDiscovering = false;
            CasioLibUtil.DeviceType deviceType = (aDevice == null) ? null : getWatchInfo(aDevice).getDeviceType();
            // mServiceSize is -1 until discovery completes. If fewer services than the device type
            // expects were found, the GATT cache is refreshed before the handle is closed, because
            // refresh needs the still-open handle.
            if (mServiceSize != -1) {
                // 全サービスを検出できていなければrefreshする
                if (!isDiscoveredAllServices(deviceType)
                        && CasioLibUtil.isCallRefreshOnDisconnect(GattClientService.this.getBaseContext())) {
                    synchronized (mBluetoothGattLock) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.refresh();
                        }
                    }
                }
                mServiceSize = -1;
            }
            closeBluetoothGatt();
            // Setting DISCONNECTED also restarts the connector through startReconnect.
            setAndNotifyOnConnectionStateChange(aDevice, ConnectionState.DISCONNECTED, isNotify, false);
            // Interrupts a bonding wait so its sleep ends and its loop guard fails.
            if (mWaitBondingFuture != null) {
                mWaitBondingFuture.cancel(true);
            }
            // Stops RSSI and Tx-power polling and drops the termination and connect timeouts tied
            // to this link.
            cancelReadRemoteRssi();
            cancelReadTxPower();
            cancel("private/terminate_timeout");
            cancel("private/connection_timeout");
            // A running configuration is cancelled and cleared, so the next discovery can start a
            // fresh one.
            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    mCurrentConfiguration.cancel();
                    mCurrentConfiguration = null;
                }
            }
            // Clears the remote service wrappers now; the servers are closed later on the service
            // handler thread, where they are also created and notified.
            mRemoteGattServicesMap.clear();
            mServiceHandler.post(new Runnable() {

                @Override
                public void run() {
                    closeCasioLibServers();
                }
            });

            // Read and cleared before use so a reboot requested during configuration happens once,
            // at this disconnection.
            boolean requestResetBluetooth = mIsResetBluetoothOnDisconnect;
            mIsResetBluetoothOnDisconnect = false;

            // The find-me display is hidden for part-time link devices and when the device type is
            // unknown.
            boolean isHideFindMe = (deviceType == null || deviceType.isPartTimeLink());
            if (isHideFindMe) {
                CasioLib.getInstance().hideFindMe();
            }

            if (requestResetBluetooth) {
                requestResetBluetooth();
            }
        }

        /**
         * After discovery, builds the remote service wrappers and servers and starts a single
         * BleConfiguration whose result decides whether the link becomes CONNECTED.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The flag is false when the discovery timeout is armed, so this cancels that 20000 ms
            // timeout.
            if (!mConnectionTimeoutForConnected) {
                // サービス探索タイムアウトをキャンセル.
                cancel("private/connection_timeout");
            }
            final BluetoothDevice device = gatt.getDevice();
            int serviceSize = gatt.getServices().size();
            mServiceSize = serviceSize;
            Log.d(Log.Tag.BLUETOOTH, "onServicesDiscovered() service size=" + serviceSize);
            mIsServiceDiscovering = false;
            // An empty result on a live link is treated as a stale cache: the cache is refreshed
            // and discovery repeats, so this callback arrives again.
            if (serviceSize == 0 && isConnectedOnFW(device)) {
                synchronized (mBluetoothGattLock) {
                    // サービスが取得できなかったのでキャッシュをクリアして再探索する
                    mBluetoothGatt.refresh();
                    mBluetoothGatt.discoverServices();
                }
            } else {
                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d(Log.Tag.BLUETOOTH, "onDiscovered service=" + service.getUuid().toString());
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Log.d(Log.Tag.BLUETOOTH, "   characteristic=" + characteristic.getUuid().toString() +
                                ", prop=" + characteristic.getProperties() + ", perm=" + characteristic.getPermissions());
                    }
                }

                // Wrappers and servers must exist before the configuration runs, since it works
                // through them.
                readyRemoteGattServices();
                synchronized (mCurrentConfigurationLock) {
                    // Only one configuration runs at a time; a discovery arriving while one is
                    // active is ignored.
                    if (mCurrentConfiguration == null) {
                        final boolean isNewConnect = !getWatchInfo(device).isPaired();
                        // Bonding counts as pending when the state recorded at the first
                        // bonding-wait pass was anything other than BOND_BONDED.
                        boolean isBondPending = (mConnectBondState != -1 && mConnectBondState != BluetoothDevice.BOND_BONDED);
                        mCurrentConfiguration = new BleConfiguration(GattClientService.this, isNewConnect, isBondPending,
                                isWaitFirstWriteDevice(device), mConnectType, getWatchInfo(device),
                                new BleConfiguration.IOnBleConfigurationListener() {

                                    @Override
                                    public void onFinish(boolean success, BleConfiguration.FailureCause cause, int wfsBlefKindsOfConnection, String connectedMessage) {
                                        // Closing the condition variable makes
                                        // onConnectionStateChange block, for at most 2 s, until
                                        // finish handling is over, so a link change cannot
                                        // interleave with it.
                                        mConnectionStateConditionVariable.close();
                                        synchronized (mCurrentConfigurationLock) {
                                            // Cleared before the finish handling so a
                                            // disconnection during that handling finds no
                                            // configuration to cancel.
                                            mCurrentConfiguration = null;
                                        }
                                        onBleConfigurationFinish(success, cause, wfsBlefKindsOfConnection, connectedMessage, device, isNewConnect);
                                        mConnectionStateConditionVariable.open();
                                    }
                                });
                        mCurrentConfiguration.runAsync();
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "before configuration is running. cancel this configuration.");
                    }
                }
            }
        }

        /**
         * Applies a configuration result: on success saves the watch and reports CONNECTED; on
         * failure retries within the grace window or fails. Then it acts on the special causes.
         */
        private void onBleConfigurationFinish(boolean success, BleConfiguration.FailureCause cause, int wfsBlefKindsOfConnection, String connectedMessage, BluetoothDevice device, boolean isNewConnect) {
            boolean isAllowedConnectionFailed = isAllowedConnectFailed();
            Log.d(Log.Tag.BLUETOOTH, "configuration state successConfiguration=" + success + ", cause=" + cause + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);

            WatchInfo watchInfo = getWatchInfo(device);
            if (success) {
                // A successful configuration means the first write for this device has happened,
                // so it no longer needs to wait.
                removeWaitFirstWriteDevice(device);
                resetAllowedConnectFailed();
                // Connected time and order are set before saving, so the stored record reflects
                // this connection.
                updateWatchInfoConnectedTime(watchInfo, wfsBlefKindsOfConnection);
                saveWatchInfo(watchInfo);
                // 接続履歴を保存する.
                watchInfo.saveConnectionHistory(wfsBlefKindsOfConnection);
                // The link may have dropped while configuring; in that case success is recorded
                // but no CONNECTED is announced.
                if (mConnectionState == ConnectionState.CONNECTING) {
                    // A SUCCESS_FINDME result switches this connection to FINDME, which changes
                    // how RSSI and Tx-power polling run afterwards.
                    if (cause == BleConfiguration.FailureCause.SUCCESS_FINDME) {
                        mConnectType = ConnectType.FINDME;
                    }
                    notifyOnFinishedConfiguration(device, mConnectType, wfsBlefKindsOfConnection);
                    setAndNotifyOnConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, ConnectionState.CONNECTED, true, wfsBlefKindsOfConnection, isNewConnect, connectedMessage);
                    // For the MODID_TEST_5501 device type a termination task runs 2000 ms after
                    // connecting; disconnected cancels it if the link drops first.
                    if (watchInfo.getDeviceType() == CasioLibUtil.DeviceType.MODID_TEST_5501) {
                        schedule("private/terminate_timeout", new BleConfigurationHandlers.ModidTest5501TerminateTimeoutTask(GattClientService.this, device), 2000L);
                    }
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "configuration is success. bat device is disconnected.");
                }
            } else {
                setLastFailureCause(cause);
                // A MISMATCH_AI failure is reported even inside the grace window; other failures
                // within it disconnect quietly and reconnect.
                if (isAllowedConnectionFailed && cause != BleConfiguration.FailureCause.MISMATCH_AI) {
                    // 接続許容範囲であれば、再接続する.
                    disconnected(device, false);
                    connectInternal(mConnectRequestDevice, mConnectType, false);
                } else {
                    failToConnect(device, true, cause);
                }
            }
            // A watch that became paired during this configuration triggers an AirData check, run
            // at once or deferred until disconnection.
            if (isNewConnect && watchInfo.isPaired()) {
                setUpdateAirDataOnDisconnect();
            }
            // FORCE_BT_REBOOT reboots now; the ON_DISCONNECT variant defers the reboot to
            // disconnected, or drops it if already disconnected.
            if (cause == BleConfiguration.FailureCause.FORCE_BT_REBOOT) {
                requestResetBluetooth();
            } else if (cause == BleConfiguration.FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT) {
                if (getConnectionState() != ConnectionState.DISCONNECTED) {
                    mIsResetBluetoothOnDisconnect = true;
                }
            } else if (cause == BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT) {
                // With auto connect on, where disconnection is done through the setting, the app
                // leaves the link open and waits for it to time out; otherwise it disconnects
                // itself.
                if (CasioLibUtil.isUseSettingForBleForDisconnect()
                        && CasioLibPrefs.isUseAutoConnect(getBaseContext())) {
                    // 自動接続ON時はアプリから切断せず, 監視タイムアウトを待つ.
                    Log.d(Log.Tag.BLUETOOTH, "wait for supervision timeout. this app cannot disconnect.");
                } else {
                    disconnect();
                }
            }
        }

        /**
         * Routes a notification to the remote service wrappers. Unknown service or characteristic
         * UUIDs are dropped, and the first wrapper that returns true stops the loop.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicChanged() UUID=" + characteristic.getUuid());
            BluetoothGattService service = characteristic.getService();
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }
            byte[] value = characteristic.getValue();
            // The order follows ConcurrentHashMap iteration, not enum order, so a wrapper must not
            // rely on another seeing a value first.
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicChanged(serviceUuid, characteristicUuid, value)) {
                    break;
                }
            }
        }

        /**
         * Handles a write result: feeds the wrapper queue, caches the written bytes, cancels the
         * extension task for most successful writes, dispatches to wrappers and updates Tx-power
         * polling.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + characteristic.getUuid() + ", status=" + status);
            byte[] value = null;
            // The value is copied only on success, so later changes to the characteristic's array
            // cannot alter what is cached and passed on; on failure it stays null.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                value = characteristic.getValue();
                if (value != null) {
                    value = Arrays.copyOf(value, value.length);
                }
            }
            // The wrapper is told first, under the lock, so it can release its pending operation
            // before any handler starts another one.
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicWrite(characteristic);
                }
            }
            BluetoothGattService service = characteristic.getService();
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(serviceUuid, characteristicUuid, value);

                // Any successful write cancels the extension task except the write of
                // CASIO_READ_REQUEST_FOR_ALL_FEATURES in CASIO_WATCH_FEATURES_SERVICE.
                if (serviceUuid != BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                        || characteristicUuid != BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                    ExtendConnectingServer extendConnectingServer = getExtendConnectingServer();
                    if (extendConnectingServer != null) {
                        extendConnectingServer.cancelExtentionTask();
                    }
                }
            }
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicWrite(serviceUuid, characteristicUuid, status, value)) {
                    break;
                }
            }
            // Status 240 is handled like success here. A response ends the fail timer, and other
            // traffic restarts polling, so Tx power is read only after a full interval of silence.
            // Example: a 60000 ms interval and a write at 30 s move the next read to 90 s.
            if (status == BluetoothGatt.GATT_SUCCESS || status == 240) {
                cancelReadTxPowerFailTimer();
                if (!isReadTxPowerResponse(serviceUuid, characteristicUuid)) {
                    resetReadTxPowerIfNeeded();
                }
            }
        }

        /**
         * Same flow as a write, except that the value is taken without copying and a failed
         * Tx-power read disconnects through failReadTxPower.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead() UUID=" + characteristic.getUuid() + ", status=" + status);
            Log.d(Log.Tag.BLUETOOTH, "  value=" + Arrays.toString(characteristic.getValue()));
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicRead(characteristic);
                }
            }
            BluetoothGattService service = characteristic.getService();
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }
            byte[] value = characteristic.getValue();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The cache keeps the last successful value per service and characteristic; failed
                // reads leave the earlier value.
                mRemoteValueCache.put(serviceUuid, characteristicUuid, value);
            }
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicRead(serviceUuid, characteristicUuid, status, value)) {
                    break;
                }
            }
            // Status 240 counts as success, as in the write callback.
            boolean isSuccess = (status == BluetoothGatt.GATT_SUCCESS || status == 240);
            boolean isReadTxPowerResponse = isReadTxPowerResponse(serviceUuid, characteristicUuid);
            if (isSuccess) {
                cancelReadTxPowerFailTimer();
                if (!isReadTxPowerResponse) {
                    resetReadTxPowerIfNeeded();
                }
            } else {
                if (isReadTxPowerResponse) {
                    failReadTxPower();
                }
            }
        }

        /**
         * Descriptor write results take the same path; a successful one cancels the extension task
         * unconditionally.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorWrite() Cha-UUID=" + descriptor.getCharacteristic().getUuid() + ", Des-UUID=" + descriptor.getUuid() + ", status=" + status);
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onDescriptorWrite(descriptor);
                }
            }
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            BluetoothGattService service = characteristic.getService();
            BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }
            // The descriptor UUID must also be known, or the result is dropped after the wrapper
            // bookkeeping.
            BleConstants.GattUuid descriptorUuid = BleConstants.GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            if (descriptorUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor UUID. UUID=" + descriptor.getUuid());
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                ExtendConnectingServer extendConnectingServer = getExtendConnectingServer();
                if (extendConnectingServer != null) {
                    extendConnectingServer.cancelExtentionTask();
                }
            }
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onDescriptorWrite(serviceUuid, characteristicUuid, descriptorUuid, status)) {
                    break;
                }
            }
        }

        /**
         * Each RSSI reading, or REMOTE_RSSI_MIN when the read failed, is pushed onto the front of
         * the ten-slot history and the whole history is sent to listeners.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(Log.Tag.BLUETOOTH, "onReadRemoteRssi rssi = " + rssi + ", satus =" + status);
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onReadRemoteRssi();
                }
            }

            int value = REMOTE_RSSI_MIN;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                value = rssi;
            }
            addRemoteRssi(value);
            notifyOnChangedRemoteRssi();
        }
    }

    /**
     * Copies the current cache into the connected watch's record and saves it only when paired, so
     * an unpaired watch is not written to the database.
     */
    public void updateRemoteValueCacheToConnectingWatchInfo() {
        Log.d(Log.Tag.BLUETOOTH, "updateRemoteValueCacheToConnectingWatchInfo()");
        BluetoothDevice device = getConnectionDevice();
        if (device == null) {
            return;
        }
        WatchInfo watchInfo = getWatchInfo(device);
        watchInfo.setRemoteValueCache(getRemoteValueCache());
        if (watchInfo.isPaired()) {
            saveWatchInfo(watchInfo);
        }
    }


    /**
     * 機種情報
     */
    private final List<WatchInfo> mWatchInfoList = new ArrayList<WatchInfo>();

    /**
     * Listener sets backed by ConcurrentHashMap; the notify methods iterate over copies, so
     * listeners may add or remove themselves during a callback.
     */
    private final Set<IOnConnectionStateChangeListener> mOnConnectionStateChangeListeners
            = Collections.newSetFromMap(new ConcurrentHashMap<IOnConnectionStateChangeListener, Boolean>());
    private final Set<IOnExtraBleEventListener> mOnExtraBleEventListeners
            = Collections.newSetFromMap(new ConcurrentHashMap<IOnExtraBleEventListener, Boolean>());

    /**
     * Both maps are rebuilt per connection: the wrappers by readyRemoteGattServices and cleared in
     * disconnected; the servers replaced there and closed on disconnection and in onDestroy.
     */
    private final Map<RemoteGattService, RemoteGattServiceBase> mRemoteGattServicesMap = new ConcurrentHashMap<RemoteGattService, RemoteGattServiceBase>();
    private final Map<CasioLibServer, ICasioLibServer> mCasioLibServerMap = new ConcurrentHashMap<CasioLibServer, ICasioLibServer>();

    // region ============== CollectionLog ===============
    private static final long CLEANUP_COLLECTION_LOG_DELAY = TimeUnit.HOURS.toMillis(12);
    /**
     * Log cleanup first runs 12 hours after creation and then every 12 hours.
     */
    private static final long CLEANUP_COLLECTION_LOG_PERIOD = TimeUnit.HOURS.toMillis(12);
    // endregion

    @Override
    public void onCreate() {
        // Sets up the GTS clock, the adapter, two handlers, the connector, helpers and broadcast
        // receivers, then starts reconnection or a Bluetooth reboot. The GTS clock is registered
        // first so it hears every connection state change.
        super.onCreate();
        Log.d(Log.Tag.BLUETOOTH, "onCreate() " + GattClientService.class.getSimpleName());
        TimeCorrectInfo.getInstance().addLog("GattClientService#onCreate()");
        mGTSClock = new GTSClock(this);
        addOnConnectionStateChangeListener(mGTSClock);
        boolean isGlobalTimeSyncEnabled;
        isGlobalTimeSyncEnabled = CasioLibPrefs.isGlobalTimeSyncTestEnabled(this);
        TimeCorrectInfo.getInstance().addLog("CasioLibPrefs.isGlobalTimeSyncTestEnabled()=" + isGlobalTimeSyncEnabled);
        mGTSClock.setGlobalTimeSyncTestEnabled(isGlobalTimeSyncEnabled);
        isGlobalTimeSyncEnabled = CasioLibPrefs.isGlobalTimeSyncEnabled(this);
        TimeCorrectInfo.getInstance().addLog("CasioLibPrefs.isGlobalTimeSyncEnabled()=" + isGlobalTimeSyncEnabled);
        // The stored preference only turns sync on here; when it is false the clock keeps its
        // default.
        if (isGlobalTimeSyncEnabled) {
            mGTSClock.setGlobalTimeSyncEnabled(true);
        }
        mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(this);
        // Without an adapter, creation stops here: the handlers, connector, servers and receivers
        // stay unset.
        if (mBluetoothAdapter == null) {
            Log.w(Log.Tag.BLUETOOTH, "BluetoothAdapter is null.");
            return;
        }
        // The service handler runs on the main looper, which is where this Handler is created;
        // scan and connect calls get their own thread.
        mServiceHandler = new Handler();
        // スキャン・接続 API は専用スレッドから呼び出す.
        HandlerThread handlerThread = new HandlerThread(GattClientService.class.getSimpleName() + ":ble-handler-thread");
        handlerThread.start();
        mCallScanConnectHandler = new Handler(handlerThread.getLooper());
        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(this);
        // The connector needs mCallScanConnectHandler, so it is built after the thread starts.
        reloadScanConnector();
        mAnalyticsServer = new AnalyticsServer(this);

        mAWSWatchGoogleAnalyticsDataSender = new AWSWatchGoogleAnalyticsDataSender(this);

        mWatchSerialGetter = new WatchSerialGetter(this);
        mLocationSettings = new LocationSettings(this);
        mLocationSettings.addListener(mLocationSettingsStateChangeListener);
        mLocationAndHeightManager = new LocationAndHeightManager(this, mServiceHandler);
        mCountryJudgmentServer = new CountryJudgmentServer(this, mServiceHandler);
        mCountryJudgmentServer.start();
        mGattServerService = new GattServerService(this);
        mGattServerService.onCreate();
        // Loads paired watches before the receivers and reconnect logic that read them.
        getAndUpdateWatchInfoList();

        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mAirPlaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        boolean isNewAppVersion = CasioLibPrefs.isNewAppVersion(this);
        if (mBluetoothAdapter.isEnabled()) {
            // After an app update the adapter is rebooted instead of reconnecting; the resulting
            // STATE_ON broadcast then calls onBluetoothStateOn, which starts reconnection.
            if (isNewAppVersion) {
                requestResetBluetooth();
            } else {
                mGattCallback.onBluetoothStateEnabled();
                startReconnect();
            }
        }
        // アプリ更新後でペアリング済みの機種がある場合は Air-Data を更新する
        if (isNewAppVersion && hasPairingPairedWatch()) {
            Log.d(Log.Tag.OTHER, "Application is updated and has pairing watch data. Run to update air-data");
            ServerCheckService.startCheckAccess(this);
        }
        WatchConnectionCollectLogSenderService.startActionCleanup(this);
        WatchConnectionCollectLogSenderService.startActionSend(this);
        scheduleCleanupCollectionLog();
        CasioLibUtil.createNotificationChannels(this);
        // Called last so the notification text reflects the adapter and connection state set up
        // above.
        updateStartForeground();
    }

    @Override
    public void onDestroy() {
        Log.d(Log.Tag.BLUETOOTH, "onDestroy() " + GattClientService.class.getSimpleName());
        // Teardown roughly mirrors onCreate: stop connecting, release receivers and tasks, close
        // the GATT link and servers, close helpers, stop the scan thread, then tell lifecycle
        // callbacks.
        stopScanAndReconnect();
        removeOnConnectionStateChangeListener(mGTSClock);
        mGTSClock.terminate();
        unregisterReceiver(mBluetoothStateReceiver);
        unregisterReceiver(mAirPlaneModeReceiver);
        cancelCleanupCollectionLog();
        cancel("private/read_remote_rssi");
        if (mGattServerService != null) {
            mGattServerService.onDestroy();
        }
        closeBluetoothGatt();
        closeCasioLibServers();
        if (mAnalyticsServer != null) {
            mAnalyticsServer.close();
        }
        if (mAWSWatchGoogleAnalyticsDataSender != null) {
            mAWSWatchGoogleAnalyticsDataSender.close();
        }
        if (mWatchSerialGetter != null) {
            mWatchSerialGetter.close();
        }
        if (mLocationSettings != null) {
            mLocationSettings.removeListener(mLocationSettingsStateChangeListener);
            mLocationSettings.close();
        }
        if (mLocationAndHeightManager != null) {
            mLocationAndHeightManager.close();
        }
        if (mCountryJudgmentServer != null) {
            mCountryJudgmentServer.close();
        }

        // Quitting the looper ends the scan and connect thread; connectInternal checks for the
        // null handler and posts nothing afterwards.
        mCallScanConnectHandler.getLooper().quit();
        mCallScanConnectHandler = null;
        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(null);
        mExternalObjects.clear();
        // Interrupts any bonding wait still running.
        mGattCallback.close();
        notifyOnServiceDestroyLifecycleCallbacks();
        super.onDestroy();
    }

    /**
     * Service の Lifecycle Callback を追加
     * @param callbacks
     */
    public void addServiceLifecycleCallbacks(IServiceLifecycleCallbacks callbacks) {
        mLifecycleCallbacksSet.add(callbacks);
    }

    /**
     * Service の Lifecycle Callback を削除
     * @param callbacks
     */
    public void removeServiceLifecycleCallbacks(IServiceLifecycleCallbacks callbacks) {
        mLifecycleCallbacksSet.remove(callbacks);
    }

    /**
     * Service の Lifecycle Callback を呼び出し
     */
    private void notifyOnServiceDestroyLifecycleCallbacks() {
        // Iterates the ConcurrentHashMap-backed set directly, which tolerates callbacks removing
        // themselves.
        for (IServiceLifecycleCallbacks callbacks : mLifecycleCallbacksSet) {
            callbacks.onServiceDestroy(this);
        }
    }

    /**
     * フォアグラウンドサービスの通知を接続状態に応じて更新する
     */
    private void updateStartForeground() {
        // On platforms that do not need a foreground service, it is used only for background
        // connection, and dropped when no watch is paired.
        if (!CasioLibUtil.isNeedStartForegroundService()) {
            if (!CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
                return;
            }
            if (!hasPairingPairedWatch()) {
                stopForeground(true);
                return;
            }
        }

        String statusText;
        // During a Bluetooth reboot this reads as disabled, so the notification asks for Bluetooth
        // to be enabled until the adapter is back on.
        if (isBluetoothAdapterEnabled()) {
            ConnectionState connectionState = getConnectionState();
            if (connectionState == ConnectionState.CONNECTED) {
                statusText = getString(R.string.lib_connected);
            } else if (connectionState == ConnectionState.CONNECTING) {
                statusText = getString(R.string.lib_connecting);
            } else {
                // While disconnected, a platform that needs location for scanning shows the
                // location prompt when location is off.
                if (CasioLibUtil.isNeedLocationSettingsForScan()
                        && (mLocationSettings != null && !mLocationSettings.isEnabled())) {
                    statusText = getString(R.string.lib_please_activate_location);
                } else {
                    statusText = getString(R.string.lib_waiting_for_connection);
                }
            }
        } else {
            statusText = getString(R.string.lib_please_activate_bluetooth);
        }
        Log.d(Log.Tag.OTHER, "startForeground: " + getClass().getName());
        CasioLibUtil.startForeground(this, statusText, false);
    }

    /**
     * Closes and forgets the handle under the lock, then clears cached values so they cannot leak
     * into the next connection.
     */
    private void closeBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        mRemoteValueCache.clear();
    }

    /**
     * Closes every server, then empties the map; readyRemoteGattServices calls it before creating
     * a new set.
     */
    private void closeCasioLibServers() {

        for (Map.Entry<CasioLibServer, ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
            entry.getValue().close();
        }
        mCasioLibServerMap.clear();
    }

    /**
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as for a restarted service, just falls through to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            Log.d(Log.Tag.OTHER, "GattClientService onStartCommand() ation=" + action);
            if (INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK.equals(action)) {
                MailServer server = getMailServer();
                if (server != null) {
                    server.requestManualMailCheck();
                }
            } else if (AppControlServer.getActionRegisterAppControl(this).equals(action)) {
                AppControlServer.onReceiveActionRegisterAppControl(this, intent);
            } else if (ACTION_GTS_COMMAND.equals(action)) {
                mGTSClock.onCommand(intent, getConnectionState());
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // The service also receives the boot completion action; it starts the post-boot
                // withholding of automatic connection.
                mGattCallback.onBootCompleted();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public GattServerService getGattServerService() {
        return mGattServerService;
    }
    public Handler getServiceHandler() {
        return mServiceHandler;
    }
    /**
     * Overlay calls are posted to the service handler because the bonding wait that triggers them
     * runs on the executor thread.
     */
    private void showOverlay() {
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                CasioLib.getInstance().showOverlay();
            }
        });
    }
    private void updateOverlayCloseTime() {
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                CasioLib.getInstance().updateOverlayCloseTime();
            }
        });
    }
    private void closeOverlay() {
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                CasioLib.getInstance().closeOverlay();
            }
        });
    }

    /**
     * Reports Bluetooth as on during a reboot, so callers do not treat the temporary OFF as the
     * user disabling it; TURNING_ON also counts as on.
     */
    public static boolean isBluetoothEnabled(Context context) {
        Log.d(Log.Tag.BLUETOOTH, "isBluetoothEnabled() state=" + sBluetoothRebootState);
        if (sBluetoothRebootState != BluetoothRebootState.NONE) {
            return true;
        }
        BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(context);
        int state = bluetoothAdapter.getState();
        return (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON);
    }

    private boolean isBluetoothAdapterEnabled() {
        return isBluetoothAdapterEnabled(mBluetoothAdapter);
    }

    /**
     * The opposite stance to isBluetoothEnabled: any reboot in progress makes this false, which
     * stops connects, framework queries and reconnects during the reboot.
     */
    boolean isBluetoothAdapterEnabled(BluetoothAdapter aBluetoothAdapter) {
        return (sBluetoothRebootState == BluetoothRebootState.NONE) && (aBluetoothAdapter != null) && aBluetoothAdapter.isEnabled();
    }

    // region Bluetoothの再起動
    private enum BluetoothRebootState {
        /**
         * Reboot progress: POSTING after a request, REBOOTING once disable succeeded, back to NONE
         * when the adapter turns on or the reboot is dropped. Static, so isBluetoothEnabled can
         * read it without an instance.
         */
        NONE,
        POSTING,
        REBOOTING,
    }
    private static volatile BluetoothRebootState sBluetoothRebootState = BluetoothRebootState.NONE;
    private static final int REBOOT_BLUETOOTH_DELAY = 500;
    /**
     * Bluetoothアダプターの再起動をリクエストする.
     */
    public void requestResetBluetooth() {
        // Reboots only an adapter that is fully ON; otherwise the request is dropped.
        final int state = mBluetoothAdapter.getState();
        Log.d(Log.Tag.BLUETOOTH, "post requestResetBluetooth() state=" + state);
        if (state != BluetoothAdapter.STATE_ON) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestResetBluetooth state=" + state);
            return;
        }
        sBluetoothRebootState = BluetoothRebootState.POSTING;
        // The disable happens 500 ms later; during that gap the receiver can cancel the reboot by
        // setting NONE.
        schedule("private/reboot_bt", new Runnable() {
            @Override
            public void run() {
                if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                    int state = mBluetoothAdapter.getState();
                    boolean changed = false;
                    if (state == BluetoothAdapter.STATE_ON) {
                        changed = mBluetoothAdapter.disable();
                    }
                    // When disable is refused the state returns to NONE and listeners are told OFF
                    // directly, since no broadcast will report it.
                    sBluetoothRebootState = (changed ? BluetoothRebootState.REBOOTING : BluetoothRebootState.NONE);
                    if (!changed) {
                        // 無効にならない場合があるので
                        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
                    }
                    Log.d(Log.Tag.OTHER, "requestResetBluetooth state=" + state +", changed=" + changed);
                }
            }
        }, REBOOT_BLUETOOTH_DELAY);
    }
    // endregion

    /**
     * 機種の情報を取得する.
     *
     * @param device デバイス
     * @return 機種の情報
     */
    public WatchInfo getWatchInfo(BluetoothDevice device) {
        // Looks up by the device's current name, which also refreshes a stored record's name in
        // memory.
        return getWatchInfo(device, device.getName());
    }

    /**
     * 機種の情報.
     * @param device
     * @param name
     * @return
     */
    private WatchInfo getWatchInfo(BluetoothDevice device, String name) {
        // Returns the listed record equal to a new WatchInfo built from the device and name, or
        // adds and returns that new one; every unknown device grows the list until the next
        // getAndUpdateWatchInfoList.
        synchronized (mWatchInfoListLock) {
            WatchInfo compare = new WatchInfo(device, name);
            int index = mWatchInfoList.indexOf(compare);
            if (index < 0) {
                mWatchInfoList.add(compare);
                return compare;
            }
            WatchInfo watchInfo = mWatchInfoList.get(index);
            // A differing non-null name replaces the stored one in memory only; callers save when
            // needed.
            if (name != null && !name.equals(watchInfo.getDeviceName())) {
                Log.d(Log.Tag.BLUETOOTH, "WatchInfo replace deviceName. before=" + watchInfo.getDeviceName() + ", after=" + name);
                watchInfo.setDeviceName(name);
                // この時はsaveせずに必要な所だけsaveするように.
            }
            return watchInfo;
        }
    }

    /**
     * キャッシュデータの取得
     * @return キャッシュデータ
     */
    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }



    /**
     * DBに保存されている機種情報で一覧を更新し, その一覧を返す.
     *
     * @return 機種情報の一覧
     */
    public List<WatchInfo> getAndUpdateWatchInfoList() {
        // Rebuilds the list from the paired watches in the database while carrying over listeners
        // and advertise times from the old list. Returns a copy, so callers may iterate without
        // holding the lock.
        synchronized (mWatchInfoListLock) {
            List<WatchInfo> old = new ArrayList<WatchInfo>(mWatchInfoList);
            mWatchInfoList.clear();
            CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
            mWatchInfoList.addAll(helper.getPairedWatchInfoList());
            for (WatchInfo oldItem : old) {
                // Listeners are detached from every old record first, so records that are dropped
                // stop reporting advertise changes.
                oldItem.setOnUpdateAdvertiseStateListener(null, null);
                int index = mWatchInfoList.indexOf(oldItem);
                if (index < 0) {
                    // DBに保存されていない機種は, 広告中の場合のみ保持する.
                    if (oldItem.isAdvertising()) {
                        oldItem.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
                        oldItem.setAdvertiseTime(oldItem);
                        mWatchInfoList.add(oldItem);
                    }
                } else {
                    WatchInfo watchInfo = mWatchInfoList.get(index);
                    watchInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
                    watchInfo.setAdvertiseTime(oldItem);
                }
            }
            return new ArrayList<WatchInfo>(mWatchInfoList);
        }
    }

    public boolean hasPairingPairedWatch() {
        synchronized (mWatchInfoListLock) {
            CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
            return !helper.getPairedWatchInfoList().isEmpty();
        }
    }

    /**
     * 接続時刻と接続順を更新する.
     * @param watchInfo
     * @param kindsOfConnection 接続種類
     */
    private void updateWatchInfoConnectedTime(WatchInfo watchInfo, int kindsOfConnection) {
        // Sets the connection time and, for kinds other than 3 and -1, gives this watch an order
        // one higher than the highest among the others. Example: others at 0 and 3 give 4; with no
        // others it is 0.
        synchronized (mWatchInfoListLock) {
            watchInfo.setConnectedTime(TimeCorrectInfo.getInstance().currentTimeMillis());
            if (kindsOfConnection != 3 && kindsOfConnection != -1) {
                int connectedOrder = 0;
                for (WatchInfo item : mWatchInfoList) {
                    if (!item.equals(watchInfo)) {
                        if (connectedOrder <= item.getConnectedOrder()) {
                            connectedOrder = item.getConnectedOrder() + 1;
                        }
                    }
                }
                watchInfo.setConnectedOrder(connectedOrder);
            }
        }
    }

    /**
     * 未ペアリングの機種を保存する際に, ペアリング済みの機種と重複しない名前を付ける
     * 例: XXXX, XXXX(2)
     * @param currentWatchInfo
     */
    private void updateWatchInfoName(WatchInfo currentWatchInfo) {
        // Gives an unpaired watch a name that no paired watch uses. Paired watches and names
        // without a device type keep theirs.
        synchronized (mWatchInfoListLock) {
            String baseName = currentWatchInfo.getDeviceName();
            CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(baseName);

            if (currentWatchInfo.isPaired() || deviceType == null) {
                return;
            }

            if (deviceType.isLimitedWatchName()) {
                String newName = updateLimitedWatchName(deviceType, currentWatchInfo.getName());
                currentWatchInfo.setName(newName);
                return;
            }

            // Tries the base name, then "(2)", "(3)" and so on. Example: with "XXXX" and "XXXX(2)"
            // paired, the result is "XXXX(3)".
            int count = 1;
            String name;
            while (true) {
                if (count == 1) {
                    name = baseName;
                } else {
                    name = baseName + "(" + count + ")";
                }
                boolean hasSameName = false;
                for (WatchInfo item : mWatchInfoList) {
                    if (item.isPaired() && name.equals(item.getName())) {
                        hasSameName = true;
                        break;
                    }
                }
                if (!hasSameName) {
                    break;
                }
                count++;
            }
            currentWatchInfo.setName(name);
        }
    }

    /**
     * 名前の長さに制限のある品種の場合の名称更新
     * @param deviceType {@link CasioLibUtil.DeviceType}
     * @param originalName 元の名前
     * @return {@link String}
     */
    private String updateLimitedWatchName(CasioLibUtil.DeviceType deviceType, String originalName) {
        // For device types with a name length limit: tries the original name, then a shortened
        // name plus "_2" up to "_8". From count 9 no comparison is made, so "_9" is accepted
        // whatever exists.
        if (originalName == null) {
            return null;
        }
        int limitNameLength = CasioLibUtil.getLimitedWatchNameLength(deviceType);
        String allowedName = originalName;
        int alloewdCount = 2;
        // Leaves two characters for the suffix. Example: a limit of 8 and the ten-letter name
        // "ABCDEFGHIJ" give the stem "ABCDEF" and candidates like "ABCDEF_2".
        if (allowedName.length() > limitNameLength - alloewdCount) {
            allowedName = allowedName.substring(0, limitNameLength - alloewdCount);
        }
        String name;
        synchronized (mWatchInfoListLock) {
            int count = 1;
            while (true) {
                if (count == 1) {
                    name = originalName;
                } else {
                    name = allowedName + "_" + count;
                }
                boolean hasSameName = false;
                if (count < 9) {
                    for (WatchInfo item : mWatchInfoList) {
                        if (item.isPaired() && name.equals(item.getName())) {
                            hasSameName = true;
                            break;
                        }
                    }
                }
                if (!hasSameName) {
                    break;
                }
                count++;
            }
        }
        return name;
    }
    /**
     * 機種情報をDBに保存する.
     *
     * @param watchInfo {@link WatchInfo}
     */
    public void saveWatchInfo(WatchInfo watchInfo) {
        // Makes the name unique, stores the record, then reloads the list, so the list then holds
        // the database's copies plus advertising extras.
        CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
        updateWatchInfoName(watchInfo);
        helper.insertOrUpdatePairedWatchInfo(watchInfo);
        getAndUpdateWatchInfoList();
    }

    /**
     * Unpaired records are left unsaved.
     */
    public void updateWatchInfo(WatchInfo watchInfo) {
        if (watchInfo.isPaired()) {
            saveWatchInfo(watchInfo);
        }
    }

    /**
     * 機種の削除.
     *
     * @param device 機種
     */
    public void deleteWatchInfo(BluetoothDevice device) {
        deleteWatchInfo(getWatchInfo(device));
    }
    /**
     * 機種の削除.
     *
     * @param watchInfo
     */
    public void deleteWatchInfo(WatchInfo watchInfo) {
        // Removes the watch from the database and the list, stops reconnecting to it, and drops it
        // from the post-boot wait set; that last step can also rebuild the connector.
        CasioLibPrefs.setClearAppPairing(this, true);
        synchronized (mWatchInfoListLock) {
            CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
            helper.deletePairedWatch(watchInfo);
            mWatchInfoList.remove(watchInfo);
            mScanConnector.cancelReconnect(watchInfo.getDevice());
            mGattCallback.removeNotConnectedAfterBootCompletedDevice(watchInfo.getDevice());
        }
        // Removing the last paired watch can let the foreground notification be dropped.
        updateStartForeground();
    }


    /**
     * 設定に応じたコネクタクラスを生成し直す.
     */
    public void reloadScanConnector() {
        // Replaces the connector according to the auto connect preference and the post-boot state.
        // The old connector is stopped first, and its mode is given to the new one so scanning
        // carries on as before.
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. reloadScanConnector()");
        ScanConnectorBase.Mode oldMode = ScanConnectorBase.Mode.STOP;
        if (mScanConnector != null) {
            oldMode = mScanConnector.getMode();
            mScanConnector.setMode(ScanConnectorBase.Mode.STOP);
        }
        if (CasioLibPrefs.isUseAutoConnect(this) && mGattCallback.isEnableUseConnectAuto()) {
            mScanConnector = new AutoScanConnector(this, mScanCallback, mCallScanConnectHandler, mGattCallback);
        } else {
            mScanConnector = new ManualScanConnector(this, mScanCallback, mCallScanConnectHandler);
        }
        mScanConnector.setMode(oldMode);
    }
    /**
     * スキャンを開始する (停止中でない場合).
     */
    public void startScan() {
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. startScan()");
        mScanRequesting = true;
        // While the connector is stopped, for example during a connection, only the request is
        // recorded; startReconnect applies it later.
        if (mScanConnector.getMode() != ScanConnectorBase.Mode.STOP) {
            mScanConnector.setMode(ScanConnectorBase.Mode.SCAN_AND_RECONNECT);
        }
    }
    /**
     * スキャンを停止し, 再接続のみにする
     */
    public void stopScan() {
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. stopScan()");
        mScanRequesting = false;
        if (mScanConnector.getMode() != ScanConnectorBase.Mode.STOP) {
            mScanConnector.setMode(ScanConnectorBase.Mode.RECONNECT);
        }
    }
    /**
     * 再接続を含む接続待機を全部停止
     */
    public void forceStopScanAndReconnect() {
        // Idempotent: repeated calls do nothing until cancelForceStopScanAndReconnect.
        if (mStopReconnectRequesting) {
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. forceStopScanAndReconnect()");
        mStopReconnectRequesting = true;
        stopScanAndReconnect();
    }
    /**
     * 再接続の停止処理を解除
     */
    public void cancelForceStopScanAndReconnect() {
        if (!mStopReconnectRequesting) {
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. cancelForceStopScanAndReconnect()");
        mStopReconnectRequesting = false;
        // Restarts only when the adapter is usable and no connection exists or is being attempted.
        if (isBluetoothAdapterEnabled() && getConnectionState() == ConnectionState.DISCONNECTED) {
            startReconnect();
        }
    }

    /**
     * Resumes the connector after a disconnection or Bluetooth turning on, scanning as well when a
     * scan was requested.
     */
    private void startReconnect() {
        if (!mStopReconnectRequesting) {
            mScanConnector.setMode((mScanRequesting ? ScanConnectorBase.Mode.SCAN_AND_RECONNECT : ScanConnectorBase.Mode.RECONNECT));
        }
    }
    private void stopScanAndReconnect() {
        mScanConnector.setMode(ScanConnectorBase.Mode.STOP);
    }
    private void restartScanIfNeeded() {
        mScanConnector.restartScanIfNeeded();
    }
    /**
     * onConnectionStateChangeのリスナーを追加.
     *
     * @param listener {@link IOnConnectionStateChangeListener}
     */
    public void addOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.add(listener);
    }

    /**
     * onConnectionStateChangeのリスナーを削除.
     *
     * @param listener {@link IOnConnectionStateChangeListener}
     */
    public void removeOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.remove(listener);
    }
    /**
     * Iterates over a copy and then refreshes the foreground notification, since its text depends
     * on the adapter state.
     */
    private void notifyOnBluetoothStateChange(int state) {
        for (IOnConnectionStateChangeListener listener :  new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners)) {
            listener.onBluetoothStateChange(state);
        }
        updateStartForeground();
    }

    /**
     * RemoteRssiのリスナーを追加.
     *
     * @param listener {@link IOnRemoteRssiChangedListener}
     */
    public void addOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        mOnRemoteRssiChangedListeners.add(listener);
        // A new RSSI listener is sent the current history at once rather than waiting for the next
        // reading.
        notifyOnChangedRemoteRssi();
    }

    /**
     * RemoteRssiのリスナーを削除.
     *
     * @param listener {@link IOnRemoteRssiChangedListener}
     */
    public void removeOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        mOnRemoteRssiChangedListeners.remove(listener);
    }

    /**
     * 機種側のRSSI取得時のイベント.
     */
    private final Set<IOnRemoteRssiChangedListener> mOnRemoteRssiChangedListeners
            = Collections.newSetFromMap(new ConcurrentHashMap<IOnRemoteRssiChangedListener, Boolean>());
    /** 追加イベントのリスナを追加する. */
    public void addOnExtraBleEventListener(IOnExtraBleEventListener listener) {
        mOnExtraBleEventListeners.add(listener);
    }
    /** 追加イベントのリスナを削除する. */
    public void removeOnExtraBleEventListener(IOnExtraBleEventListener listener) {
        mOnExtraBleEventListeners.remove(listener);
    }

    /** 接続時刻ログの更新を外部のリスナへ通知する. */
    void notifyOnUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> logHistory, int wfsBlefKindsOfConnection, boolean updateLogImmediately) {
        // Extra event notifiers copy the listener set first, so listeners may unregister during
        // the callback.
        List<IOnExtraBleEventListener> list = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : list) {
            listener.onUpdateTimeConnectionLogHistory(device, logHistory, wfsBlefKindsOfConnection, updateLogImmediately);
        }
    }
    /** 接続種類の確定を外部のリスナへ通知する. */
    void notifyOnFixedKindsOfConnection(BluetoothDevice device, Calendar currentTime, int wfsBlefKindsOfConnection, boolean updateLogImmediately) {
        List<IOnExtraBleEventListener> list = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : list) {
            listener.onFixedKindsOfConnection(device, currentTime, wfsBlefKindsOfConnection, updateLogImmediately);
        }
    }

    /** GTS更新通知. */
    public void notifyOnGtsUpdated(boolean updateBehindFlag) {
        List<IOnExtraBleEventListener> list = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : list) {
            listener.onGtsUpdated(updateBehindFlag);
        }
    }
    /** TimeZone設定の変更通知. */
    public void notifyOnAppTimeZoneChanged(
            IOnExtraBleEventListener.ChangeTimeZoneType type,
            CityInfo cityInfo) {
        List<IOnExtraBleEventListener> list = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : list) {
            listener.onAppTimeZoneChanged(type, cityInfo);
        }
    }
    /**
     * Short form: status GATT_SUCCESS, kind -1 and no message.
     */
    private void setAndNotifyOnConnectionStateChange(BluetoothDevice device, ConnectionState connectState, boolean notify, boolean isNewConnect) {
        setAndNotifyOnConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, connectState, notify, -1, isNewConnect, null);
    }
    /**
     * Central state setter. It stores the state, drives the connector (CONNECTING stops it,
     * DISCONNECTED restarts it), notifies listeners when asked, advances the wait-for-connection
     * mode, runs a deferred AirData check and refreshes the notification.
     */
    private void setAndNotifyOnConnectionStateChange(BluetoothDevice device, int status, ConnectionState connectState, boolean notify, int wfsBlefKindsOfConnection, boolean isNewConnect, String connectedMessage) {
        Log.d(Log.Tag.BLUETOOTH, "setAndNotifyOnConnectionStateChange device=" + device
                + ", connectState=" + connectState + ", kinds=" + wfsBlefKindsOfConnection + ", notify=" + notify);
        mConnectionState = connectState;

        // When notifying with log output enabled, CONNECTING starts the connection log and any
        // other state stops it.
        if (CasioLib.getInstance().getConfig().mOutputSdcardConnectionLog && notify) {
            if (connectState == ConnectionState.CONNECTING) {
                Log.startSdcardOutput(this, "connect_");
            } else {
                Log.stopSdcardOutput(this);
            }
        }
        if (connectState == ConnectionState.CONNECTING) {
            stopScanAndReconnect();
        } else if (connectState == ConnectionState.DISCONNECTED) {
            startReconnect();
        }
        if (notify) {
            IOnConnectionStateChangeListener.ConnectionStateChangeArgs args = new IOnConnectionStateChangeListener.ConnectionStateChangeArgs();
            args.mDevice = device;
            args.mStatus = status;
            args.mConnectionState = connectState;
            args.mWfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
            args.mIsNewConnect = isNewConnect;
            args.mConnectedMessage = connectedMessage;
            args.mIsDisconnectedForUpdateWatchSoft = mIsDisconnectedForUpdateWatchSoft;
            // Listeners are told to wait for a decision only on CONNECTING while the mode is
            // ENABLE_WAIT; after setWaitForConnectionResult accepts, the repeated CONNECTING
            // reports no wait.
            args.mWaitForConnection = connectState == ConnectionState.CONNECTING && mWaitForConnectionMode == WaitForConnectionMode.ENABLE_WAIT;
            List<IOnConnectionStateChangeListener> list = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
            for (IOnConnectionStateChangeListener listener : list) {
                listener.onConnectionStateChange(args);
            }
        }
        // The update flag applies to one state change only, whether or not listeners were
        // notified.
        mIsDisconnectedForUpdateWatchSoft = false;
        // An accepted wait returns to ENABLE_WAIT when the link ends up connected or disconnected,
        // so the next connection is held again.
        if (mWaitForConnectionMode == WaitForConnectionMode.ENABLE_CONNECT) {
            if (connectState == ConnectionState.DISCONNECTED || connectState == ConnectionState.CONNECTED) {
                mWaitForConnectionMode = WaitForConnectionMode.ENABLE_WAIT;
            }
        }
        // Uses getConnectionState, which reports CONNECTING during the grace window, so the
        // deferred check waits until the window has passed and another change arrives.
        if (getConnectionState() == ConnectionState.DISCONNECTED && mUpdateAirDataOnDisconnect) {
            Log.d(Log.Tag.BLUETOOTH, "update air data on disconnect");
            mUpdateAirDataOnDisconnect = false;
            ServerCheckService.startCheckAccess(this);
        }
        updateStartForeground();
    }
    /**
     * 次の切断がウォッチソフト更新のためのものであることを設定する.
     */
    public void setNextDisconnectedIsUpdateWatchSoft() {
        // Marks only the next state change that is set: setAndNotifyOnConnectionStateChange copies
        // the flag into the listener args, then clears it.
        mIsDisconnectedForUpdateWatchSoft = true;
    }

    /**
     * Air-Data の更新チェックを行う. 接続中の場合は切断後に行う.
     */
    private void setUpdateAirDataOnDisconnect() {
        // Checks AirData now when disconnected; otherwise sets a flag consumed by the next state
        // change that is DISCONNECTED.
        Log.d(Log.Tag.BLUETOOTH, "setUpdateAirDataOnDisconnect()");
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            ServerCheckService.startCheckAccess(this);
        } else {
            mUpdateAirDataOnDisconnect = true;
        }
    }
    /**
     * 広告情報を更新したことを通知するための関数.
     *
     * @param watchInfo {@link WatchInfo}
     */
    private void notifyOnChangedAdvertiseState(WatchInfo watchInfo) {
        List<IOnConnectionStateChangeListener> list = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
        for (IOnConnectionStateChangeListener listener : list) {
            listener.onChangedAdvertiseState(watchInfo);
        }
    }

    /** 設定完了を各サーバへ通知し, RSSI/TxPower の取得を開始する. */
    private void notifyOnFinishedConfiguration(final BluetoothDevice aDevice, final ConnectType aConnectType, final int aWfsBlefKindsOfConnection) {

        // Posted to the service handler so servers are told on the same thread that closes them;
        // the connection kind stored here is later read by readyReadTxPower.
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                mWfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;
                for (Map.Entry<CasioLibServer, ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
                    entry.getValue().onFinishedConfiguration(aConnectType);
                }
                // RSSI取得 開始.
                initReadRemoteRssi();
                // TX取得 開始
                readyReadTxPower();
            }
        });
    }

    /**
     * 指定したデバイスへ接続する
     * @param device
     */
    public void connect(BluetoothDevice device) {
        // Entry for a user connect: resets the last cause, uses the watch's stored connect type or
        // NORMAL, and starts a new 8000 ms grace window.
        mGattCallback.setLastFailureCause(BleConfiguration.FailureCause.UNKNWON);
        WatchInfo watchInfo = getWatchInfo(device);
        ConnectType connectType = watchInfo.getConnectType();
        connectInternal(device, connectType == null ? ConnectType.NORMAL : connectType, true);
    }
    private boolean isAllowedConnectFailed() {
        // Elapsed time since the last user request. After resetAllowedConnectFailed sets the
        // request time to 0, this is false once the device has been up more than 8 s.
        long delta = SystemClock.elapsedRealtime() - mConnectRequestTime;
        return (delta < CONNECT_FAILED_ALLOWED_TIME);
    }
    private void resetAllowedConnectFailed() {
        mConnectRequestTime = 0;
    }
    /**
     * Records the request, then runs the connect on the scan and connect thread. There it stops
     * the connector, arms the 10000 ms timeout and either reconnects the existing handle or opens
     * a new one, then reports CONNECTING.
     */
    private void connectInternal(final BluetoothDevice aDevice, final ConnectType aConnectType, boolean incrementConnectFailed) {
        if (incrementConnectFailed) {
            mConnectRequestDevice = aDevice;
            mConnectRequestTime = SystemClock.elapsedRealtime();
        }

        Log.d(Log.Tag.BLUETOOTH, "post connect device=" + aDevice);
        Handler callScanConnectHandler = mCallScanConnectHandler;
        if (callScanConnectHandler != null) {
            callScanConnectHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "connect device=" + aDevice + ", connect-type=" + aConnectType + ", app-version=" + CasioLibUtil.getApplicationVersionName(GattClientService.this));
                    // A disabled adapter or a reboot in progress makes the posted connect do
                    // nothing, leaving the state unchanged.
                    if (!isBluetoothAdapterEnabled()) {
                        return;
                    }
                    Log.d(Log.Tag.BLUETOOTH, "bonded devices = " + mBluetoothAdapter.getBondedDevices());
                    stopScanAndReconnect();
                    mGattCallback.setConnectionTimeoutTask(aDevice, true);
                    mConnectType = aConnectType;
                    WatchInfo watchInfo = getWatchInfo(aDevice);
                    if (watchInfo.isAdvertising()) {
                        watchInfo.updateAdvertiseTime(aConnectType);
                    }
                    boolean returnValue = false;
                    BluetoothGattWrapper bluetoothGatt;
                    synchronized (mBluetoothGattLock) {
                        bluetoothGatt = mBluetoothGatt;
                    }
                    int bondState = aDevice.getBondState();
                    CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                    boolean isPartTimeLink = (deviceType != null && deviceType.isPartTimeLink());
                    boolean isConnectedOnFW = isConnectedOnFW(aDevice);

                    // An unbonded device cannot be waiting for a first write after a Bluetooth
                    // change, so it leaves that set.
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        mGattCallback.removeWaitFirstWriteDevice(aDevice);
                    }

                    // The existing handle is reused through connect() only for the same device,
                    // when it is not a part-time link, not already connected at the framework
                    // level, and the platform needs the reconnect call; otherwise a fresh
                    // connectGatt is made.
                    if (bluetoothGatt != null && aDevice.equals(bluetoothGatt.getDevice())
                            && !isPartTimeLink && !isConnectedOnFW
                            && CasioLibUtil.isNeedCallReconnectApi()) {
                        // 同じデバイスへの再接続
                        Log.d(Log.Tag.BLUETOOTH, "call reconnect API");
                        returnValue = bluetoothGatt.connect();
                    } else {
                        closeBluetoothGatt();
                        // autoConnect is false, so the framework attempts one direct connection.
                        BluetoothGatt newBluetoothGatt = aDevice.connectGatt(GattClientService.this, false, mGattCallback);
                        synchronized (mBluetoothGattLock) {
                            mBluetoothGatt = BluetoothGattWrapper.newInstance(newBluetoothGatt);
                        }
                        returnValue = (newBluetoothGatt != null);
                    }
                    if (returnValue) {
                        // Where needed, low power connection priority is requested 50 ms after a
                        // successful connect call.
                        if (CasioLibUtil.isCallConnectionPriorityOnConnect(GattClientService.this, deviceType, bondState, mGattCallback.isConnectedAfterBootDevice(aDevice))) {
                            schedule("private/connection_update", new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mBluetoothGattLock) {
                                        if (mBluetoothGatt != null) {
                                            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                        }
                                    }
                                }
                            }, 50);
                        }
                    }
                    if (!returnValue) {
                        Log.w(Log.Tag.BLUETOOTH, "connection failed.");
                    }
                    // CONNECTING is reported even when the call failed; the timeout armed above
                    // then ends the attempt.
                    setAndNotifyOnConnectionStateChange(aDevice, ConnectionState.CONNECTING, true, !watchInfo.isPaired());
                }
            });
        }
    }
    /**
     * ユーザーの操作により切断する.
     * 対応機種では Setting for BLE の書き込みにより時計側から切断させる.
     */
    public void disconnectCompatible() {
        // User disconnect. Where supported, the setting value is written so that the watch drops
        // the link; any failure along the way falls back to a local disconnect.
        mAnalyticsServer.setDisconnectedFromUser();
        if (!CasioLibUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }
        final RemoteCasioWatchFeaturesService service = getCasioWatchFeaturesService();
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() service is null.");
            disconnect();
            return;
        }
        // Closes the grace window so the coming drop is not retried as a connection failure.
        resetAllowedConnectFailed();
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onReadSettingForBLE(int status, byte[] value, boolean hasExtentionTask) {
                // A read setting value is written back in its disconnect form; a failed read
                // removes this listener and disconnects locally.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    service.writeCasioSettingForBLEForDisconnect(value);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() failed read Setting for BLE.");
                    service.removeListener(this);
                    GattClientService.this.disconnect();
                }
            }

            @Override
            public void onWriteSettingForBLE(int status, boolean hasExtentionTask) {
                // After the write the listener is removed; on success the watch is left to drop
                // the link.
                service.removeListener(this);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    GattClientService.this.disconnect();
                }
            }
        });
        // A cached value skips the read and goes straight to the write.
        byte[] value = getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_BLE);
        if (value == null) {
            service.readCasioSettingForBLE();
        } else {
            service.writeCasioSettingForBLEForDisconnect(value);
        }

    }
    /**
     * disconnect for user action.
     */
    private void disconnect() {
        // Clears the grace window first so the drop cannot trigger a retry.
        resetAllowedConnectFailed();
        disconnectInternal(true);
    }
    /**
     * Requests the framework disconnect and marks the link disconnected at once; the later
     * framework callback finds DISCONNECTED and tryToConnection drops it.
     */
    private void disconnectInternal(boolean aIsNotify) {
        Log.d(Log.Tag.BLUETOOTH, "disconnect");
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            // すでに切断されているが, 念の為disconnected()を呼んで切断状態にしておく.
            mGattCallback.disconnected(null, false);
        } else {
            BluetoothDevice device = bluetoothGatt.getDevice();
            bluetoothGatt.disconnect();
            // コールバックを待たずに, この場で切断状態にする.
            mGattCallback.disconnected(device, aIsNotify);
        }
    }
    /**
     * 接続中のBluetoothDeviceを取得する.
     * 未接続時は{@code null}を返す.
     *
     * @return BluetoothDevice
     */
    public BluetoothDevice getConnectionDevice() {
        // Returns null when disconnected, even if a handle is still held, and otherwise the
        // handle's device.
        if (mConnectionState == ConnectionState.DISCONNECTED) {
            return null;
        }
        BluetoothDevice result = null;
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt != null) {
            result = bluetoothGatt.getDevice();
        }
        return result;
    }

    public CasioLibUtil.DeviceType getConnectionDeviceType() {
        BluetoothDevice device = getConnectionDevice();
        return (device == null) ? null : getWatchInfo(device).getDeviceType();
    }

    /**
     * 現在のコネクションの状態を取得.
     * 接続リクエストから一定時間内に切断された場合は CONNECTING を返す.
     * @return connectionState
     */
    public ConnectionState getConnectionState() {
        // Within 8000 ms of a user connect request, a disconnection is reported as CONNECTING so
        // callers do not see the transient drops that are retried.
        if (mConnectionState == ConnectionState.DISCONNECTED) {
            if (isAllowedConnectFailed()) {
                return ConnectionState.CONNECTING;
            }
        }
        return mConnectionState;
    }


    /**
     * OS側での接続状態を確認する.
     * @return
     */
    public boolean isConnectedOnFW(BluetoothDevice device) {
        // Framework-level check, limited to devices whose names pass the name filter.
        List<BluetoothDevice> connectedDevices = getConnectedDeicesOnFW();
        return connectedDevices.contains(device);
    }

    private void unpairDevice(BluetoothDevice device) {
        // Unpairing through a reflective call, done only where the platform allows it; a failed
        // call is only logged.
        if ((device == null) || !CasioLibUtil.isEnableCallRemoveBondApi(this)) {
            return;
        }
        try {
            BluetoothDevice.class.getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.w(Log.Tag.BLUETOOTH, "cannot unpair device. device=" + device);
        }
    }

    /**
     * OS側で接続中の対象デバイスのリスト取得
     * @return
     */
    public List<BluetoothDevice> getConnectedDeicesOnFW() {
        // An unusable adapter or a null framework list yields an empty list; each connected
        // device's name is checked against the filter via its WatchInfo, which also adds records
        // for unknown devices.
        if (!isBluetoothAdapterEnabled()) {
            return Collections.emptyList();
        }
        BluetoothManager manager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices = manager.getConnectedDevices(BluetoothGatt.GATT);
        if (connectedDevices == null) {
            return Collections.emptyList();
        }
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice item : connectedDevices) {
            if (isEnabledDeviceName(getWatchInfo(item).getDeviceName())) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * BluetoothGattのインスタンスを取得する.
     *
     * @return BluetoothGattWrapper
     */
    public BluetoothGattWrapper getBluetoothGatt() {
        // Returns the handle under the lock; it can be closed and replaced right after the call.
        synchronized (mBluetoothGattLock) {
            return mBluetoothGatt;
        }
    }

    // serviceがあるかどうかを判定.
    public boolean hasService(BleConstants.GattUuid aServiceGattUuid) {
        // Copies the handle under the lock, then queries it outside, so the lock is never held
        // across the GATT call.
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        return (bluetoothGatt != null) && (bluetoothGatt.getService(aServiceGattUuid.getUuid()) != null);
    }

    // characteristicがあるかどうかを判定.
    public boolean hasCharacteristic(BleConstants.GattUuid aServiceGattUuid, BleConstants.GattUuid aCharacteristicGattUuid) {
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt.getService(aServiceGattUuid.getUuid());
        if (bluetoothGattService == null) {
            return false;
        }
        return (bluetoothGattService.getCharacteristic(aCharacteristicGattUuid.getUuid()) != null);
    }

    /**
     * Prepares the first-write set, reloads watches and notifies listeners before reconnecting, so
     * listeners see ON before any CONNECTING.
     */
    private void onBluetoothStateOn() {
        mGattCallback.onBluetoothStateEnabled();
        getAndUpdateWatchInfoList();
        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_ON);
        startReconnect();
    }
    /**
     * Ends any connection or attempt, then stops the connector so nothing tries to connect while
     * the adapter is off.
     */
    private void onBluetoothStateOff() {
        mGattCallback.onBluetoothStateDisabled();
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            disconnect();
        }
        stopScanAndReconnect();
        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
    }

    /**
     * Uptime in ms after which automatic connects are allowed; Long.MAX_VALUE disables them.
     */
    private long mDisableAutoConnectionTime = 0L;
    /**
     * 接続可能デバイス検出時のconnectを許可するか否かを設定する.
     *
     * @param enabled true: 許可する, false: 許可しない
     */
    public void setEnabledAutoConnection(boolean enabled) {
        // Enabling takes effect after 1000 ms. Example: called at uptime 5000, connects are
        // allowed from uptime 6001.
        Log.d(Log.Tag.BLUETOOTH, "setEnabledAutoConnection enable=" + enabled);
        // 許可する場合も一定時間経過後から有効にする.
        mDisableAutoConnectionTime = enabled ? SystemClock.uptimeMillis() + ENABLE_AUTO_CONNECTION_DELAY : Long.MAX_VALUE;
    }

    /**
     * Allowed only while disconnected, including outside the grace window, and after the enabling
     * delay.
     */
    boolean isEnabledAutoConnection() {
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            return false;
        }
        return (SystemClock.uptimeMillis() > mDisableAutoConnectionTime);
    }

    boolean isEnabledDeviceName(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        // Lowercased with the English locale; the filters are compared as given, and a filter that
        // is contained anywhere in the name matches.
        deviceName = deviceName.toLowerCase(Locale.ENGLISH);
        for (String filter : CasioLib.getInstance().getConfig().mEnableDeviceNameFilter) {
            if (deviceName.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 外部から, 接続を継続するかの判定を待つ必要がある場合に設定する.
     * このフラグが設定されている場合は, 接続結果を {@link #setWaitForConnectionResult} にて設定する必要がある.
     *
     * @param enabled 設定する場合 [true] 設定しない場合 [false]
     */
    public void setEnabledWaitForConnection(boolean enabled) {
        // Enabling moves only from DISABLE, so an accepted connection in ENABLE_CONNECT is not
        // reset; disabling always returns to DISABLE.
        Log.d(Log.Tag.BLUETOOTH, "setEnabledWaitForConnection enabled=" + enabled);
        if (enabled) {
            if (mWaitForConnectionMode == WaitForConnectionMode.DISABLE) {
                mWaitForConnectionMode = WaitForConnectionMode.ENABLE_WAIT;
            }
        } else {
            mWaitForConnectionMode = WaitForConnectionMode.DISABLE;
        }
    }

    /**
     * 設定状態の取得
     * @return
     */
    public boolean isEnabledWaitForConnection() {
        return mWaitForConnectionMode != WaitForConnectionMode.DISABLE;
    }

    /**
     * 現在の設定状態.
     * @return
     */
    boolean isNeedWaitForConnection() {
        Log.d(Log.Tag.BLUETOOTH, "isNeedWaitForConnection waitForConnectionMode=" + mWaitForConnectionMode);
        return (mWaitForConnectionMode == WaitForConnectionMode.ENABLE_WAIT);
    }

    /**
     * 接続を継続するかの判定結果を設定する.
     *
     * @param device 対象
     * @param connect 接続を継続する場合 true 接続を終了する場合 false
     */
    public void setWaitForConnectionResult(BluetoothDevice device, boolean connect) {
        // Accepted only for the device currently connecting; a late or mismatched result is
        // ignored.
        Log.d(Log.Tag.BLUETOOTH, "setWaitForConnectionResult device=" + device + ", connect=" + connect);
        if (device == null || !device.equals(getConnectionDevice())
                || getConnectionState() != ConnectionState.CONNECTING) {
            // 接続中のデバイスでない場合は無効にする.
            return;
        }
        // Accepting moves to ENABLE_CONNECT and reports CONNECTING again, now without the wait
        // flag; declining disconnects through the watch-side path.
        if (connect) {
            if (mWaitForConnectionMode == WaitForConnectionMode.ENABLE_WAIT) {
                mWaitForConnectionMode = WaitForConnectionMode.ENABLE_CONNECT;
                WatchInfo watchInfo = getWatchInfo(device);
                setAndNotifyOnConnectionStateChange(device, ConnectionState.CONNECTING, true, !watchInfo.isPaired());
            }
        } else {
            // 接続を継続しない.
            disconnectCompatible();
        }
    }

    /**
     * アプリケーション名の読み込み時の処理
     */
    public void onReadNameOfApplication() {
        // A name read during service discovery ends the connection.
        if (mGattCallback.isServiceDiscovering()) {
            // サービス探索中であれば切断する.
            disconnect();
        }
    }

    /**
     * 各RemoteGattServiceClassと各CasioLibServerの生成.
     */
    private void readyRemoteGattServices() {
        // Creates the service wrappers and servers for the new link. When the all-features
        // characteristic exists, every wrapper except GAP is created whether or not its own
        // service was found.
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
        	bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            return;
        }
        Handler handler = mServiceHandler;

        final boolean hasCasioService = hasCharacteristic(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_ALL_FEATURES);
        final BluetoothDevice device = bluetoothGatt.getDevice();
        CasioLibUtil.DeviceType deviceType = (device == null) ? null : getWatchInfo(device).getDeviceType();

        // GAP is wrapped only when its service is actually present.
        if (bluetoothGatt.getService(BleConstants.GattUuid.GAP_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.GAP_SERVICE, new RemoteGAPService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.IMMEDIATE_ALERT_SERVICE, new RemoteImmediateAlertService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.LINK_LOSS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.LINK_LOSS_SERVICE, new RemoteLinkLossService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE, new RemoteMoreAlertNotificationService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.TX_POWER_SERVICE, new RemoteTxPowerService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid()) != null) {
            RemoteCasioWatchFeaturesService remoteCasioWatchFeaturesService = new RemoteCasioWatchFeaturesService(bluetoothGatt, deviceType, this, mServiceHandler);
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE, remoteCasioWatchFeaturesService);
            // Mission log reads from the watch are forwarded to the watch data notifiers for this
            // device.
            remoteCasioWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadMissionLog(int status, byte[] value) {
                    notifyMissionLogReceived(device, value);
                }
            });
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE, new RemoteCasioPhoneAlertStatusService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_CURRENT_TIME_SERVICE, new RemoteCasioCurrentTimeService(bluetoothGatt, deviceType, this));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE, new RemoteCasioImmediateAlertService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE, new RemoteCasioAlertNotificationService(bluetoothGatt, deviceType));
        }
        if (hasCasioService || bluetoothGatt.getService(BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE, new RemoteCasioVirtualServerService(bluetoothGatt, deviceType));
        }

        // Closes servers from any earlier connection before replacing them.
        closeCasioLibServers();
        mCasioLibServerMap.put(CasioLibServer.BLE_CONFIGURATION_SERVER, new BleConfigurationServer(this));
        mCasioLibServerMap.put(CasioLibServer.APP_CONTROL_SERVER, new AppControlServer(this, bluetoothGatt, mServiceHandler));
        boolean isPartTimeLink = (deviceType != null && deviceType.isPartTimeLink());
        // Part-time link devices get no incoming call, calendar or time adjustment servers, and
        // their mail server is created with that flag off.
        if (!isPartTimeLink) {
        	// IncomingCallServer.create may return null, in which case no incoming call server is
        	// registered.
        	IncomingCallServer server = IncomingCallServer.create(this, handler);
	        if (server != null) {
	        	mCasioLibServerMap.put(CasioLibServer.INCOMING_CALL_SERVER, server);
	        }
        	mCasioLibServerMap.put(CasioLibServer.CALENDAR_SERVER, new CalendarServer(this, handler));
        	mCasioLibServerMap.put(CasioLibServer.TIME_ADJUSTMENT_SERVER, new TimeAdjustmentServer(this, deviceType));
        }
    	PhoneFinderServer server = PhoneFinderServer.create(this, handler);
        if (server != null) {
        	mCasioLibServerMap.put(CasioLibServer.PHONE_FINDER_SERVER, server);
        }
        boolean isTriggerEmailCheckFromWatch = (deviceType != null && deviceType.isTriggerEmailCheckFromWatch());
        mCasioLibServerMap.put(CasioLibServer.MAIL_SERVER, new MailServer(this, !isPartTimeLink, isTriggerEmailCheckFromWatch, handler));
        // The convoy data server is added for the EQB 500 type or for types using analytics data.
        if (deviceType == CasioLibUtil.DeviceType.CASIO_EQB_500 || (deviceType != null && deviceType.isUseGoogleAnalyticsData())) {
            mCasioLibServerMap.put(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER, new ConvoyDataReceiveServer(this, deviceType, handler));
        }
        if (deviceType != null && deviceType.enableExtendConnectingServer()) {
            mCasioLibServerMap.put(CasioLibServer.EXTEND_CONNECTING_SERVER, new ExtendConnectingServer(this, deviceType));
        }
        mCasioLibServerMap.put(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER, new InhibitServiceDiscoveryServer(this));
        mCasioLibServerMap.put(CasioLibServer.ANALYTICS_SERVER, mAnalyticsServer.getCasioLibServer());
        // The all-features server is handed to every wrapper already created, so it must be
        // created after them.
        if (hasCasioService) {
            RemoteCasioAllFeaturesServer allFeaturesServer = new RemoteCasioAllFeaturesServer(this);
            mCasioLibServerMap.put(CasioLibServer.ALL_FEATURES_SERVER, allFeaturesServer);
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                entry.getValue().setAllFeaturesServer(allFeaturesServer);
            }
        }
        // Created last for every connection, bound to this link's device.
        mCasioLibServerMap.put(CasioLibServer.LOCATION_AND_HEIGHT_SERVER, new LocationAndHeightServer(this, device));
    }

    public void setCalendarAlarm() {
        // Does nothing while no calendar server exists, for example when disconnected or for
        // part-time link devices.
        CalendarServer calendarServer = getCalendarServer();
        if (calendarServer != null) {
            calendarServer.onCalendarNotificationChanged();
        }
    }

    /**
     * Keys of mRemoteGattServicesMap; each entry maps to the wrapper class its getter casts to.
     */
    private enum RemoteGattService {
        GAP_SERVICE,
        IMMEDIATE_ALERT_SERVICE,
        LINK_LOSS_SERVICE,
        MORE_ALERT_NOTIFICATION_SERVICE,
        TX_POWER_SERVICE,

        CASIO_WATCH_FEATURES_SERVICE,
        CASIO_PHONE_ALERT_STATUS_SERVICE,
        CASIO_CURRENT_TIME_SERVICE,
        CASIO_IMMEDIATE_ALERT_SERVICE,
        CASIO_ALERT_NOTIFICATION_SERVICE,
        CASIO_VIRTUAL_SERVER_SERVICE,
    }

    /**
     * Returns null while no handle exists, even if the map still holds wrappers from a connection
     * being torn down. The same check precedes every wrapper getter below.
     */
    public RemoteGAPService getGAPService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteGAPService)mRemoteGattServicesMap.get(RemoteGattService.GAP_SERVICE);
    }
    public RemoteImmediateAlertService getImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteImmediateAlertService)mRemoteGattServicesMap.get(RemoteGattService.IMMEDIATE_ALERT_SERVICE);
    }
    public RemoteLinkLossService getLinkLossService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteLinkLossService)mRemoteGattServicesMap.get(RemoteGattService.LINK_LOSS_SERVICE);
    }
    public RemoteMoreAlertNotificationService getMoreAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteMoreAlertNotificationService)mRemoteGattServicesMap.get(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE);
    }
    public RemoteTxPowerService getTxPowerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteTxPowerService)mRemoteGattServicesMap.get(RemoteGattService.TX_POWER_SERVICE);
    }
    public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioWatchFeaturesService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE);
    }
    public RemoteCasioPhoneAlertStatusService getCasioPhoneAlertStatusService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioPhoneAlertStatusService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }
    public RemoteCasioCurrentTimeService getCasioCurrentTimeService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioCurrentTimeService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_CURRENT_TIME_SERVICE);
    }
    public RemoteCasioImmediateAlertService getCasioImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioImmediateAlertService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE);
    }
    public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioAlertNotificationService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE);
    }
    public RemoteCasioVirtualServerService getCasioVirtualServerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioVirtualServerService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE);
    }


    /**
     * Keys of mCasioLibServerMap; each getter casts its entry to one concrete server class.
     */
    private enum CasioLibServer {
        BLE_CONFIGURATION_SERVER,
        APP_CONTROL_SERVER,
        INCOMING_CALL_SERVER,
        CALENDAR_SERVER,
        PHONE_FINDER_SERVER,
        TIME_ADJUSTMENT_SERVER,
        MAIL_SERVER,
        CONVOY_DATA_RECEIVE_SERVER,
        EXTEND_CONNECTING_SERVER,
        INHIBIT_SERVICE_DISCOVERY_SERVER,
        GMIX_SERVER,
        ANALYTICS_SERVER,
        ALL_FEATURES_SERVER,
        LOCATION_AND_HEIGHT_SERVER,
    }
    /**
     * Server getters return null for servers not created for the current connection or after
     * disconnection.
     */
    public BleConfigurationServer getBleConfigurationServer() {
        return (BleConfigurationServer)mCasioLibServerMap.get(CasioLibServer.BLE_CONFIGURATION_SERVER);
    }
    public AppControlServer getAppControlServer() {
        return (AppControlServer)mCasioLibServerMap.get(CasioLibServer.APP_CONTROL_SERVER);
    }
    private CalendarServer getCalendarServer() {
        return (CalendarServer)mCasioLibServerMap.get(CasioLibServer.CALENDAR_SERVER);
    }
    public MailServer getMailServer() {
        return (MailServer)mCasioLibServerMap.get(CasioLibServer.MAIL_SERVER);
    }
    public ConvoyDataReceiveServer getConvoyDataReceiveServer() {
        return (ConvoyDataReceiveServer)mCasioLibServerMap.get(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER);
    }
    public ExtendConnectingServer getExtendConnectingServer() {
        return (ExtendConnectingServer)mCasioLibServerMap.get(CasioLibServer.EXTEND_CONNECTING_SERVER);
    }
    public InhibitServiceDiscoveryServer getInhibitServiceDiscoveryServer() {
        return (InhibitServiceDiscoveryServer)mCasioLibServerMap.get(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER);
    }
    public RemoteCasioAllFeaturesServer getCasioAllFeaturesServer() {
        return (RemoteCasioAllFeaturesServer)mCasioLibServerMap.get(CasioLibServer.ALL_FEATURES_SERVER);
    }
    public LocationAndHeightServer getLocationAndHeightServer() {
        return (LocationAndHeightServer)mCasioLibServerMap.get(CasioLibServer.LOCATION_AND_HEIGHT_SERVER);
    }

    public AnalyticsServer getAnalyticsServer() {
        return mAnalyticsServer;
    }

    public AWSWatchGoogleAnalyticsDataSender getAWSWatchGoogleAnalyticsDataSender() {
        return mAWSWatchGoogleAnalyticsDataSender;
    }

    public WatchSerialGetter getWatchSerialGetter() {
        return mWatchSerialGetter;
    }
    public LocationSettings getLocationSettings() {
        return mLocationSettings;
    }

    public LocationAndHeightManager getLocationAndHeightManager() {
        return mLocationAndHeightManager;
    }

    /**
     * 国判定のインスタンスを取得する.
     * @return
     */
    public CountryJudgmentServer getCountryJudgmentServer() {
        return mCountryJudgmentServer;
    }

    /**
     * RSSIの変化をリスナに通知する.
     */
    private void notifyOnChangedRemoteRssi() {
        // Listeners get a copy of the history, index 0 being the newest, so they cannot change the
        // stored array.
        int[] values = Arrays.copyOf(mRemoteRssiArray, mRemoteRssiArray.length);
        List<IOnRemoteRssiChangedListener> list = new ArrayList<IOnRemoteRssiChangedListener>(mOnRemoteRssiChangedListeners);
        for (IOnRemoteRssiChangedListener listener : list) {
            listener.onChangedRemoteRssi(values);
        }
    }
    /**
     * Polls RSSI at once and then every 60000 ms, except on FINDME connections, which get no
     * polling.
     */
    private void initReadRemoteRssi() {
        cancelReadRemoteRssi();
        if (mConnectType != ConnectType.FINDME) {
            schedule("private/read_remote_rssi", new ReadRemoteRssiTimerTask(), 0, READ_REMOTE_RSSI_INTERVAL_MS);
        }
    }

    private class ReadRemoteRssiTimerTask implements Runnable {

        @Override
        public void run() {
            // The read is posted to the service handler; the timer thread only triggers it.
            mServiceHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "start readRemoteRssi");
                    BluetoothGattWrapper bluetoothGatt;
                    synchronized (mBluetoothGattLock) {
                        bluetoothGatt = mBluetoothGatt;
                    }
                    if (bluetoothGatt != null) {
                        bluetoothGatt.readRemoteRssi();
                    }
                }
            });
        }
    }

    /**
     * Resets every slot to REMOTE_RSSI_MIN and notifies before stopping, so listeners see the
     * cleared history.
     */
    private void cancelReadRemoteRssi() {
        Arrays.fill(mRemoteRssiArray, REMOTE_RSSI_MIN);
        notifyOnChangedRemoteRssi();
        cancel("private/read_remote_rssi");
    }

    /**
     * Shifts the history one slot toward the end, dropping the oldest. Example: [-60, -70, ...]
     * plus -55 gives [-55, -60, -70, ...].
     */
    private void addRemoteRssi(int rssi) {
        for (int i = mRemoteRssiArray.length - 1; i > 0; i--) {
            mRemoteRssiArray[i] = mRemoteRssiArray[i - 1];
        }
        mRemoteRssiArray[0] = rssi;
    }

    /**
     * FINDME connections poll with the GAP device name read, and other connections with the
     * Tx-power level read; only that pair counts as a poll reply.
     */
    private boolean isReadTxPowerResponse(BleConstants.GattUuid responseServiceUuid, BleConstants.GattUuid responseCharacteristicUuid) {
        if (mConnectType == ConnectType.FINDME) {
            if (responseServiceUuid == BleConstants.GattUuid.GAP_SERVICE
                    && responseCharacteristicUuid == BleConstants.GattUuid.DEVICE_NAME) {
                return true;
            }
        } else {
            if (responseServiceUuid == BleConstants.GattUuid.TX_POWER_SERVICE
                    && responseCharacteristicUuid == BleConstants.GattUuid.TX_POWER_LEVEL) {
                return true;
            }
        }
        return false;
    }

    /**
     * TxPower Read 開始
     */
    public void readyReadTxPower() {
        readyReadTxPower(false);
    }

    /**
     * TxPower Read 開始 (長い間隔で)
     */
    public void readyReadTxPowerForLongInterval() {
        readyReadTxPower(true);
    }

    /**
     * Restarts polling: cancels the old task, picks target, interval and fail time from connection
     * type, device type and kind, then schedules the first read one interval later.
     */
    private void readyReadTxPower(boolean isLongIntervalForOther) {
        cancelReadTxPower();
        ConnectType connectType = mConnectType;
        int wfsBlefKindsOfConnection = mWfsBlefKindsOfConnection;
        CasioLibUtil.DeviceType deviceType = getConnectionDeviceType();
        // A FINDME connection with every expected service discovered gets no polling.
        if (connectType == ConnectType.FINDME && mGattCallback.isDiscoveredAllServices(deviceType)) {
            return;
        }

        BleConstants.GattUuid serviceGattUuid;
        BleConstants.GattUuid characteristicGattUuid;
        int interval;
        int timeout;
        if (connectType == ConnectType.FINDME) {
            // FindMe接続の場合はDevice Nameを読み込む.
            serviceGattUuid = BleConstants.GattUuid.GAP_SERVICE;
            characteristicGattUuid = BleConstants.GattUuid.DEVICE_NAME;
            interval = READ_TX_POWER_INTERVAL_MS_ON_FIND_ME;
            timeout = READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME;
        } else {
            serviceGattUuid = BleConstants.GattUuid.TX_POWER_SERVICE;
            characteristicGattUuid = BleConstants.GattUuid.TX_POWER_LEVEL;
            // Short polling needs a device type that uses it and a connection kind of 0, 1 or 5.
            if (deviceType != null && deviceType.isUseShortReadTxPower()
                    && (wfsBlefKindsOfConnection == 0
                    || wfsBlefKindsOfConnection == 1
                    || wfsBlefKindsOfConnection == 5)) {
                // 短めの周期にする.
                interval = READ_TX_POWER_INTERVAL_MS_ON_SHORT;
                timeout = READ_TX_POWER_FAIL_TIME_MS_ON_SHORT;
            } else {
                if (isLongIntervalForOther) {
                    interval = READ_TX_POWER_INTERVAL_MS_ON_LONG;
                } else {
                    interval = READ_TX_POWER_INTERVAL_MS;
                }
                timeout = READ_TX_POWER_FAIL_TIME_MS;
            }
        }
        final BleConstants.GattUuid serviceUuid = serviceGattUuid;
        final BleConstants.GattUuid characteristicUuid = characteristicGattUuid;
        final int failTime = timeout;

        Runnable task = new Runnable() {

            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "start read Tx Power.");
                BluetoothGattWrapper bluetoothGatt;
                synchronized (mBluetoothGattLock) {
                    bluetoothGatt = mBluetoothGatt;
                }
                // A missing handle, service or characteristic fails at once, which disconnects.
                if (bluetoothGatt == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
                    failReadTxPower();
                    return;
                }
                BluetoothGattService txPowerService = bluetoothGatt.getService(serviceUuid.getUuid());
                if (txPowerService == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
                    failReadTxPower();
                    return;
                }
                BluetoothGattCharacteristic txPowerLevelCharacteristic = txPowerService.getCharacteristic(characteristicUuid.getUuid());
                if (txPowerLevelCharacteristic == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
                    failReadTxPower();
                    return;
                }
                // After each read the fail timer starts; a response cancels it, and otherwise
                // failReadTxPower disconnects after failTime.
                bluetoothGatt.readCharacteristic(txPowerLevelCharacteristic);
                // 応答が無い場合に失敗とするタイマーを設定.
                schedule("private/read_tx_power_fail", new Runnable() {

                    @Override
                    public void run() {
                        Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. no response.");
                        failReadTxPower();
                    }
                }, failTime);
            }
        };

        // Initial delay and period are both the interval, so nothing is read immediately.
        schedule("private/read_tx_power_polling", task, interval, interval);
    }

    /**
     * TxPower Read 再開
     * 現在のポーリング周期が長い周期であれば長い周期で, それ以外は通常の周期で再開する.
     */
    private void resetReadTxPowerIfNeeded() {
        // Only restarts polling that is already running, keeping the long period when that is the
        // current one.
        if (hasTask("private/read_tx_power_polling")) {
            Log.d(Log.Tag.BLUETOOTH, "reset read Tx Power.");
            if (getScheduledTaskPeriod("private/read_tx_power_polling") == READ_TX_POWER_INTERVAL_MS_ON_LONG) {
                readyReadTxPowerForLongInterval();
            } else {
                readyReadTxPower();
            }
        }
    }

    /**
     * TxPower Read 停止
     */
    private void cancelReadTxPower() {
        cancel("private/read_tx_power_polling");
        cancelReadTxPowerFailTimer();
    }

    private void cancelReadTxPowerFailTimer() {
        cancel("private/read_tx_power_fail");
    }

    /**
     * Tx-Power-Read が失敗した時, 切断する
     */
    private void failReadTxPower() {
        // Stops polling and disconnects, which also takes the grace window away so no retry
        // follows.
        Log.d(Log.Tag.BLUETOOTH, "failReadTxPower()");
        cancelReadTxPower();
        disconnect();
    }

    /* ********************** GTS関連. ******************** */

    public void requestUpdateTimeCorrectInfoForDemoMode() {
        mGTSClock.requestUpdateTimeCorrectInfoForDemoMode();
    }

    public void setGlobalTimeSyncEnabled(boolean enabled) {
        mGTSClock.setGlobalTimeSyncEnabled(enabled);
    }

    public void setGlobalTimeSyncTestEnabled(boolean enabled) {
        mGTSClock.setGlobalTimeSyncTestEnabled(enabled);
    }

    /* ********************************************************** */

    /**
     * 時計のシリアル情報取得.
     */
    private WatchSerialGetter mWatchSerialGetter;

    /* ********************************************************** */

    /**
     * 接続完了後にデータ送信を行うか否か.
     */
    public boolean isEnabledDataTransmitOnConnection() {
        return mIsEnabledDataTransmitOnConnection;
    }

    public void setEnabledDataTransmitOnConnection(boolean isEnabledDataTransmitOnConnection) {
        mIsEnabledDataTransmitOnConnection = isEnabledDataTransmitOnConnection;
    }

    // region ============== AirData User Interface ===============
    public void addAirDataUserInterface(AirDataUserInterfaceBase airDataUserInterface) {
        // AirData notify methods walk the synchronized set directly, in its iteration order.
        mAirDataUserInterfaceSet.add(airDataUserInterface);
    }

    public void removeAirDataUserInterface(AirDataUserInterfaceBase airDataUserInterface) {
        mAirDataUserInterfaceSet.remove(airDataUserInterface);
    }

    public void notifyAirDataUpdateAsked(BluetoothDevice device, AirData.Type airDataCategory) {
        for (AirDataUserInterfaceBase airDataUserInterface : mAirDataUserInterfaceSet) {
            airDataUserInterface.onAirDataUpdateAsked(device, airDataCategory);
        }
    }

    public void notifyAirDataUpdateAskResult(BluetoothDevice device, AirData.Type airDataCategory, boolean accepted) {
        for (AirDataUserInterfaceBase airDataUserInterface : mAirDataUserInterfaceSet) {
            airDataUserInterface.onAirDataUpdateAskResult(device, airDataCategory, accepted);
        }
    }

    public void notifyAirDataUpdateCancelRequest(BluetoothDevice device, AirData.Type airDataCategory) {
        for (AirDataUserInterfaceBase airDataUserInterface : mAirDataUserInterfaceSet) {
            airDataUserInterface.onAirDataUpdateCancelRequest(device, airDataCategory);
        }
    }

    public void notifyAirDataCannotUpdated(BluetoothDevice device, AirData.Type airDataCategory, int reason) {
        for (AirDataUserInterfaceBase airDataUserInterface : mAirDataUserInterfaceSet) {
            airDataUserInterface.onAirDataCannotUpdated(device, airDataCategory, reason);
        }
    }

    public void notifyAirDataProgressUpdated(BluetoothDevice device, AirData.Type airDataCategory, int updatingCount, boolean isEndTransmission) {
        for (AirDataUserInterfaceBase airDataUserInterface : mAirDataUserInterfaceSet) {
            airDataUserInterface.onAirDataProgressUpdated(device, airDataCategory, updatingCount, isEndTransmission);
        }
    }

    public void notifyAirDataUpdateCompleted(BluetoothDevice device, AirData.Type airDataCategory, boolean isSuccess) {
        for (AirDataUserInterfaceBase airDataUserInterface : mAirDataUserInterfaceSet) {
            airDataUserInterface.onAirDataUpdateCompleted(device, airDataCategory, isSuccess);
        }
    }
    // endregion

    // region ============== WatchData User Interface ===============
    public void addWatchDataUserInterface(WatchDataUserInterfaceBase watchDataUserInterface) {
        mWatchDataUserInterfaceSet.add(watchDataUserInterface);
    }

    public void removeWatchDataUserInterface(WatchDataUserInterfaceBase watchDataUserInterface) {
        mWatchDataUserInterfaceSet.remove(watchDataUserInterface);
    }

    public void notifyWatchDataTransmitAsked(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onWatchDataTransmitAsked(device, watchDataType);
        }
    }

    public void notifyWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean accepted) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onWatchDataTransmitAskResult(device, watchDataType, accepted);
        }
    }

    public void notifyWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onWatchDataTransmitCancelRequest(device, watchDataType);
        }
    }

    public void notifyWatchDataTransmitProgressUpdated(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, int updatingCount, boolean isEndTransmission) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onWatchDataTransmitProgressUpdated(device, watchDataType, updatingCount, isEndTransmission);
        }
    }

    public void notifyWatchDataTransmitCompleted(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean isSuccess, boolean zipped, int originalSize, byte[] data) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onWatchDataTransmitCompleted(device, watchDataType, isSuccess, zipped, originalSize, data);
        }
    }

    public void notifyWatchDataDeleteCompleted(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean isSuccess, int delSize) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onWatchDataDeleteCompleted(device, watchDataType, isSuccess, delSize);
        }
    }

    public void notifyWatchDataTransmitNoData(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onWatchDataTransmitNoData(device, watchDataType);
        }
    }

    public void notifyLogHeaderDataReceived(BluetoothDevice device, List<WatchDataUserInterfaceBase.LogHeaderDataInfo> loginfoList) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onLogHeaderDataReceived(device, loginfoList);
        }
    }

    public void notifySelectLogHeaderAndTransmit(BluetoothDevice device, List<Calendar> selectdate) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onSelectLogHeaderAndTransmit(device, selectdate);
        }
    }

    public void notifyLogAndPointMemoryDataReceived(BluetoothDevice device, List<WatchDataUserInterfaceBase.LogDataInfo> loginfoList, List<WatchDataUserInterfaceBase.PointMemoryDataInfo> pointMemoryDataInfoList) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onLogAndPointMemoryDataReceived(device, loginfoList, pointMemoryDataInfoList);
        }
    }

    /**
     * The command id and end date are parsed from the raw value by static helpers before each
     * receiver is called.
     */
    public void notifyMissionLogReceived(BluetoothDevice device, byte[] value) {
        for (WatchDataUserInterfaceBase watchDataUserInterface: mWatchDataUserInterfaceSet) {
            watchDataUserInterface.onMissionLogReceived(device,
                    RemoteCasioWatchFeaturesService.getMissionLogCommandId(value),
                    RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(value));
        }
    }
    // endregion

    // region ============== CollectionLog ===============
    private void scheduleCleanupCollectionLog() {
        // Cancels first so a restart does not leave two cleanup tasks running.
        cancel("private/cleanup_collection_log");
        schedule("private/cleanup_collection_log", new Runnable() {

            @Override
            public void run() {
                WatchConnectionCollectLogSenderService.startActionCleanup(GattClientService.this);
            }
        }, CLEANUP_COLLECTION_LOG_DELAY, CLEANUP_COLLECTION_LOG_PERIOD);
    }
    private void cancelCleanupCollectionLog() {
        cancel("private/cleanup_collection_log");
    }
    // endregion

    public Object getExternalObject(String key) {
        // A key mapped to null and a missing key both return null.
        if (mExternalObjects.containsKey(key)) {
            return mExternalObjects.get(key);
        }
        return null;
    }

    public Set<String> getExternalObjectNames() {
        // Returns the live key set of the map, so removals through it also change the map.
        return mExternalObjects.keySet();
    }

    public boolean hasExternalObject(String key) {
        return mExternalObjects.containsKey(key);
    }

    public void addExternalObject(String key, Object obj) {
        mExternalObjects.put(key, obj);
    }

    public void removeExternalObject(String key) {
        if (mExternalObjects.containsKey(key)) {
            mExternalObjects.remove(key);
        }
    }

	/** FindMe状態の広告パケットの先頭 */
	private static final byte[] FINDME_PACKET_PREFIX = {
		0x02, 0x01, 0x06, 0x03, 0x03, 0x02, 0x18, 0x0e, 0x09,
	};
	/**
	 * Created in onCreate and closed in onDestroy; connected() reports each link to it, and its
	 * server form is registered per connection.
	 */
	private AnalyticsServer mAnalyticsServer;

	/** Google Analytics データの AWS 経由での送信 */
	private AWSWatchGoogleAnalyticsDataSender mAWSWatchGoogleAnalyticsDataSender;

    /**
     * Scan results update advertise state for devices whose name matched; they do not connect by
     * themselves.
     */
    private final ScanConnectorBase.IScanCallback mScanCallback = new ScanConnectorBase.IScanCallback() {

        @Override
		public void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord, boolean isMatchedDeviceName) {
            if (!isMatchedDeviceName) {
                return;
            }
            // The device type comes from the advertised name; only part-time link types are
            // checked for the find-me advertisement.
            CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(deviceName);
            boolean isFindMeTarget = (deviceType != null && deviceType.isPartTimeLink());
            boolean isPrintLog = (getConnectionState() == ConnectionState.DISCONNECTED);
			if (isPrintLog) {
		        Log.d(Log.Tag.BLUETOOTH, "onLeScan - client device=" + device + ", name=" + deviceName + ", packet=" + Arrays.toString(scanRecord));
			}

	        ConnectType connectType = ConnectType.NORMAL;
	        if (isFindMeTarget) {
	        	// Compares the leading bytes of the scan record with FINDME_PACKET_PREFIX;
	        	// Arrays.copyOf zero-pads a shorter record before the comparison.
	        	if (Arrays.equals(FINDME_PACKET_PREFIX, Arrays.copyOf(scanRecord, FINDME_PACKET_PREFIX.length))) {
	        		connectType = ConnectType.FINDME;
	        	}
	        }
	        // The advertised name is used, which can rename a stored record in memory, and the
	        // listener is attached so advertise changes reach listeners.
	        WatchInfo watchInfo = getWatchInfo(device, deviceName);
            watchInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
            watchInfo.updateAdvertiseTime(connectType);
		}

    };

    // endregion

    /**
     * 接続種類.
     */
    public static enum ConnectType {
        /** 普通に接続する. */
        NORMAL,
        /** FindMe状態での接続. */
        FINDME,
    }

    /**
     * Held in mConnectionState; getConnectionState can report CONNECTING instead of DISCONNECTED
     * during the grace window.
     */
    public static enum ConnectionState {
        /** 未接続状態. */
        DISCONNECTED,
        /** 接続準備中. */
        CONNECTING,
        /** 接続中. */
        CONNECTED,
    }

    /**
     * DISABLE: no external decision. ENABLE_WAIT: CONNECTING reports ask listeners to decide.
     * ENABLE_CONNECT: accepted for the current link, reverting to ENABLE_WAIT on the next
     * CONNECTED or DISCONNECTED.
     */
    private enum WaitForConnectionMode {
        DISABLE,
        ENABLE_WAIT,
        ENABLE_CONNECT,
    }
}
