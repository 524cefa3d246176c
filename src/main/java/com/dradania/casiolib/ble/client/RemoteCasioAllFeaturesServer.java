/*
 * Carries reads and writes for many separate characteristics over one watch-features channel. Each
 * request carries a one-byte class that picks its target, and all replies come back through one
 * listener on the watch-features service. readRequest and writeRequest queue work on a
 * single-thread executor, so only one request is in flight at a time; each task records the
 * pending type and class in volatile fields, sends the request, then blocks on a ConditionVariable
 * for up to ten seconds until a listener callback opens it. The listener turns each reply into a
 * read, write or change callback. For a few classes, notifyReadWriteResult joins split replies
 * before getClassTargetInfo routes the result to the owning remote service and, on success, to the
 * shared value cache. close detaches the listener, stops the executor and releases any blocked
 * task.
 */
package com.dradania.casiolib.ble.client;

import android.os.ConditionVariable;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * ALL Features ハンドラ
 *
 */
public class RemoteCasioAllFeaturesServer implements ICasioLibServer {

    // クラス定義
    public static final byte CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL = 0x00;                                    // AlertLevel
    /**
     * Class codes are single bytes sent with each request and echoed in replies. The set has gaps,
     * and a byte outside it, such as 0x02, matches no case in getClassTargetInfo, so results for
     * it reach no service.
     */
    public static final byte CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL = 0x01;                              // AlertLevel
    public static final byte CLASS_C_PHONE_ALERT_STATUS_RINGER_CP = 0x03;                                   // RingerControlPoint
    public static final byte CLASS_C_ALERT_NOTIFICATION_NEW_ALERT = 0x07;                                   // NewAlert
    public static final byte CLASS_C_TIME_CURRENT_TIME = 0x09;                                              // CurrentTime
    public static final byte CLASS_C_FIND_ME_ALERT_LEVEL = 0x0A;                                            // AlertLevel
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES = 0x0B;               // VirtualServerFeature
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT = 0x0C;                      // CASIOApplNotificationWriteRequestNotification
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT = 0x0D;                  // CASIOApplNotificationWriteCommandSetNotification
    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT = 0x0E;                               // MoreAlert
    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG = 0x0F;                      // MoreAlertForLong
    /**
     * Every class from 0x10 through 0x38 is routed to the watch-features service by
     * getClassTargetInfo.
     */
    public static final byte CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE = 0x10;                                // BLEFeature
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE = 0x11;                            // SettingForBLE
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC = 0x13;                          // Setting for BASIC
    /**
     * ALM 1 and ALM 2 map to the same alarm-setting characteristic. When the watch-features
     * service reports use of ALM 2, their replies are joined into one value in
     * notifyReadWriteResult.
     */
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1 = 0x15;                          // Setting for ALM 1
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2 = 0x16;                          // Setting for ALM 2
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR = 0x18;                            // Setting for TMR
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER = 0x19;               // DestinationOfKeyCommander
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET = 0x1A;                        // SettingForHandset
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW = 0x1C;                            // SettingForSTW
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE = 0x1D;                            // DST Watch State
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_SETTING = 0x1E;                                // DST Setting
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CITY_NAME = 0x1F;                                  // City Name
    public static final byte CLASS_WATCH_FEATURE_SERVICE_VERSION_INFORMATION = 0x20;                        // Version Information
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION = 0x21;                            // DST Transaction
    public static final byte CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION = 0x22;                            // App Information
    public static final byte CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME = 0x23;                                 // Watch Name
    public static final byte CLASS_WATCH_FEATURE_SERVICE_LOCATION_AND_RADIO_INFORMATION = 0x24;            // Location And Radio Information
    public static final byte CLASS_WATCH_FEATURE_SERVICE_LEAP_SECOND_INFORMATION = 0x25;                    // Leap Second Information
    public static final byte CLASS_WATCH_FEATURE_SERVICE_MODULE_ID = 0x26;                                  // Module ID
    public static final byte CLASS_WATCH_FEATURE_SERVICE_KISYU_DATA_INFORMATION = 0x27;                     // 機種情報
    public static final byte CLASS_WATCH_FEATURE_SERVICE_WATCH_CONDITION = 0x28;                            // Watch Condition
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_TIME = 0x29;               // SettingForSTW Target Time
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_PROGRAM_TMR = 0x2A;                    // SettingForProgramTimer
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_CONNECTION_PARAMETER = 0x2B;      // SettingForSTWConnectionParameter
    public static final byte CLASS_WATCH_FEATURE_SERVICE_STW_CONTROL = 0x2C;                                // STW Control
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_EXERCISE = 0x2D;                       // Setting for Exercise
    public static final byte CLASS_WATCH_FEATURE_SERVICE_TIDE_DATA = 0x2E;                                  // Tide Data
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_SENSOR = 0x2F;                         // Setting for Sensor
    public static final byte CLASS_WATCH_FEATURE_SERVICE_REMINDER_NAME = 0x30;                              // Reminder Name
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_REMINDER = 0x31;                       // SettingForReminder
    public static final byte CLASS_WATCH_FEATURE_SERVICE_COUNT_DOWN_ALARM_NAME = 0x32;                      // Count Down Alarm Name
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_COUNT_DOWN_ALARM = 0x33;               // Setting for Count Down Alarm
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_LAST_TIME = 0x34;          // Setting for STW Target Last Time
    public static final byte CLASS_WATCH_FEATURE_SERVICE_LOCATION_INDICATOR = 0x35;                         // Location Indicator
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CORRECT_SENSOR = 0x36;                             // Correct Sensor
    public static final byte CLASS_WATCH_FEATURE_SERVICE_MISSION_LOG = 0x37;                                // Mission Log
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE = 0x38;                 // Setting for Mode Customize
    /**
     * Stored in mWaitingClass when nothing is pending. It is also the class byte that
     * onChangedAllFeatures treats as a failed-request reply. It matches no case in
     * getClassTargetInfo, so a result reported under it reaches no service.
     */
    public static final byte CLASS_FAILED = (byte) 0xFF;

    // 操作タイプ
    private enum WaitingType { READ, WRITE }

    // クライアントサービス参照
    private final GattClientService mGattClientService;

    // キャラクタリスティック値キャッシュ
    private final RemoteValueCache mRemoteValueCache;

    // CasioWatchFeaturesService参照
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    // Queue処理用
    private final ExecutorService mQueuingExecutor;

    /**
     * Ten seconds, in milliseconds, that a queued task blocks for a reply before it reports
     * response 6 itself.
     */
    private static final long WAITING_TIMEOUT = 10 * 1000;
    /**
     * Created open. Each task closes it before sending and then waits on it; the listener
     * callbacks or close open it again.
     */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);
    /**
     * The pending type and class are written by the executor thread and read by listener callbacks
     * on other threads. null and CLASS_FAILED mean nothing is pending.
     */
    private volatile WaitingType mWaitingType = null;
    private volatile byte mWaitingClass = CLASS_FAILED;

    // 以降は各機能のレスポンスを加工するために内部で保持するキャッシュ

    // Watch Feature Service Setting For ALM 1
    private byte[] mWatchFeatureServiceSettingForAlm1Cache = null;

    // unit 0 + unit 1 => unit 0 でキャッシュする対応
    private static final List<Byte> USE_UNIT0_CACHE_CLASS_LIS = new ArrayList<>();
    static {
        // List.contains autoboxes the byte argument, so membership compares by value. Only these
        // two classes have their replies split into unit 0 and unit 1.
        USE_UNIT0_CACHE_CLASS_LIS.add(CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_TIME); /* 0x29 */
        USE_UNIT0_CACHE_CLASS_LIS.add(CLASS_WATCH_FEATURE_SERVICE_TIDE_DATA);                   /* 0x2E */
    }
    /**
     * Holds the unit 0 payload, without its leading unit byte, for each class until its unit 1
     * arrives. A second unit 0 for the same class replaces the first.
     */
    private final Map<Byte, byte[]> mCharacteristicCacheOnUnit0 = new HashMap<>();

    /**
     * The value cache and the watch-features service are fetched from the client service once. The
     * listener is registered only when that service exists, and every queued task checks the same
     * field for null.
     */
    public RemoteCasioAllFeaturesServer(final GattClientService gattClientService) {
        this.mGattClientService = gattClientService;
        this.mRemoteValueCache = gattClientService.getRemoteValueCache();
        this.mWatchFeaturesService = gattClientService.getCasioWatchFeaturesService();
        if (this.mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        // The single worker thread is what serializes requests, so only one class is ever pending
        // against the shared wait fields and gate.
        mQueuingExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onFinishedConfiguration(final GattClientService.ConnectType connectType) {
        // No Operation
    }

    /**
     * Callbacks are detached first. shutdownNow then discards queued tasks and interrupts the
     * running one, and the final open releases a task still blocked on the gate.
     */
    @Override
    public void close() {
        if (this.mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        mQueuingExecutor.shutdownNow();
        mConditionVariable.open();
    }

    /**
     * Read リクエスト書き込み
     *
     * @param aClass        クラス
     * @param aOptionData   オプションデータ
     */
    public void readRequest(final byte aClass,
                            final byte[] aOptionData) {
        // Requests made after close are dropped without any callback. The isShutdown check handles
        // the usual case, and the RejectedExecutionException catch covers a shutdown that lands
        // between the check and execute.
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Tag.BLUETOOTH, "readRequest() executor is shutdown. class=" + aClass);
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Without the watch-features service the request cannot be sent, so the caller
                    // gets response 6 at once, through the same routing a real reply would use.
                    if (mWatchFeaturesService == null) {
                        notifyReadResult(aClass, 6, null);
                        return;
                    }
                    // The gate is closed and the pending type and class are published before the
                    // request is sent. A reply that arrives immediately then already finds a match
                    // in openWaitingOfType. If they were set after the write, such a reply could
                    // miss the waiter and leave it to run until timeout.
                    mConditionVariable.close();
                    mWaitingType = WaitingType.READ;
                    mWaitingClass = aClass;
                    mWatchFeaturesService.writeReadRequestForAllFeatures(aClass, aOptionData);
                    // block returns false only on timeout, and the task then reports the failure
                    // itself. A reply that arrives later finds the fields reset, so it is
                    // forwarded as a change notification rather than as a read result.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Tag.BLUETOOTH, "timeout readRequest. class=" + aClass);
                        notifyReadResult(aClass, 6, null);
                    }
                    // Resetting here, after both success and timeout, stops the next queued task
                    // from seeing this request as still pending.
                    mWaitingType = null;
                    mWaitingClass = CLASS_FAILED;
                }
            });
        } catch (final RejectedExecutionException e) {
            Log.w(Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Write リクエスト書き込み
     *
     * @param aClass    クラス
     * @param aValue    値
     */
    public void writeRequest(final byte aClass,
                             final byte[] aValue) {
        // Queued exactly as in readRequest; only the sending call and the callback direction
        // differ.
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Tag.BLUETOOTH, "writeRequest() executor is shutdown. class=" + aClass);
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Reported through notifyWriteResult, so the owning service sees
                    // onCharacteristicWrite with response 6.
                    if (mWatchFeaturesService == null) {
                        notifyWriteResult(aClass, 6, null);
                        return;
                    }
                    // Write replies are matched by type only in onWriteAllFeatures, so the class
                    // recorded here is what labels the result there.
                    mConditionVariable.close();
                    mWaitingType = WaitingType.WRITE;
                    mWaitingClass = aClass;
                    mWatchFeaturesService.writeAllFeatures(aClass, aValue);
                    // On timeout the failure is reported under aClass directly, because the
                    // recorded class is about to be reset.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Tag.BLUETOOTH, "timeout writeRequest. class=" + aClass);
                        notifyWriteResult(aClass, 6, null);
                    }
                    mWaitingType = null;
                    mWaitingClass = CLASS_FAILED;
                }
            });
        } catch (final RejectedExecutionException e) {
            Log.w(Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * 指定タイプの処理待ちを解除
     *
     * @param type  操作タイプ
     */
    private void openWaitingOfType(final WaitingType type) {
        // Used for write replies, which carry no class byte, so any pending WRITE is released.
        if (mWaitingType == type) {
            mConditionVariable.open();
        }
    }

    /**
     * 指定タイプ・クラスの処理待ちを解除
     *
     * @param type      操作タイプ
     * @param aClass    クラス
     */
    private void openWaitingOfType(final WaitingType type, final byte aClass) {
        // Read replies carry a class, so the gate opens only when both type and class match the
        // pending request. A change notification for another class leaves the reader waiting.
        if (mWaitingType == type && mWaitingClass == aClass) {
            mConditionVariable.open();
        }
    }

    /**
     * Read結果通知
     *
     * @param aClass    クラス
     * @param response  Response結果
     * @param value     値
     */
    private void notifyReadResult(final byte aClass, final int response, final byte[] value) {
        notifyReadWriteResult(aClass, response, value, false);
    }

    /**
     * Write結果通知
     *
     * @param aClass    クラス
     * @param response  Response結果
     * @param value     値
     */
    private void notifyWriteResult(final byte aClass, final int response, final byte[] value) {
        notifyReadWriteResult(aClass, response, value, true);
    }

    /**
     * Read/Write結果通知
     *
     * @param aClass    クラス
     * @param response  Response結果
     * @param value     値
     * @param isWrite   Write時:true
     */
    private void notifyReadWriteResult(final byte aClass, final int response, final byte[] value, final boolean isWrite) {
        // Starts from the raw response and value. The special cases below may replace the value
        // with a joined array, downgrade the response to 6, or return before any callback is made.
        int usedResponse = response;
        byte[] usedValue = value;

        // Joining happens only on success. A failed reply for any class goes straight to routing,
        // and any stored part stays in place.
        if (response == 0) {
            if (aClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1
                    || aClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2) {
                // Without ALM 2 support, each alarm class is routed on its own with no joining.
                if (mWatchFeaturesService != null && mWatchFeaturesService.isUseSettingForALM2()) {
                    // ALM 1 + ALM 2 の対応
                    if (aClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1) {
                        // ALM 1
                        mWatchFeatureServiceSettingForAlm1Cache = Arrays.copyOf(value, 4);     // バイト長は4固定
                        // The ALM 1 part is kept as exactly four bytes, cut or zero-padded by
                        // Arrays.copyOf; for example, a six-byte reply keeps bytes 0 to 3.
                        // Returning here means ALM 1 gets no callback and no cache update. The
                        // waiting task was already released by the listener before this call.
                        return;
                    } else {
                        // ALM 2
                        if (mWatchFeatureServiceSettingForAlm1Cache == null) {
                            // ALM 2 arriving with no stored ALM 1 part is reported as response 6,
                            // with the raw ALM 2 value passed on and nothing cached.
                            Log.w(Tag.BLUETOOTH, (isWrite ? "write" : "read") + " Setting for ALM 2. ALM 1 value is null.");
                            usedResponse = 6;
                        } else {
                            // For example, a stored four-byte ALM 1 part and a three-byte ALM 2
                            // reply give a seven-byte value with ALM 1 first. It is routed under
                            // the ALM 2 class, which maps to the same characteristic.
                            int firstDestLength = mWatchFeatureServiceSettingForAlm1Cache.length;
                            usedValue = new byte[firstDestLength + value.length];
                            System.arraycopy(mWatchFeatureServiceSettingForAlm1Cache, 0, usedValue, 0, firstDestLength);
                            System.arraycopy(value, 0, usedValue, firstDestLength, value.length);
                            // Clearing the slot means each ALM 2 reply needs a fresh ALM 1 part
                            // before it.
                            mWatchFeatureServiceSettingForAlm1Cache = null;
                        }
                    }
                }
            } else if (USE_UNIT0_CACHE_CLASS_LIS.contains(aClass)) {
                // unit 0 + unit 1 => unit 0 の対応
                if (value != null && value.length > 0) {
                    // Byte 0 is the unit number: 0x00 marks the first part, and any other value is
                    // taken as the second. Null or empty values skip this whole block and are
                    // routed unchanged.
                    if (value[0] == 0x00) {
                        // unit 0の場合
                        mCharacteristicCacheOnUnit0.put(aClass, Arrays.copyOfRange(value, 1, value.length));
                        // The first part is stored without its unit byte, and nothing is reported
                        // yet. As with ALM 1, the listener has already released the waiting task.
                        return;
                    } else {
                        // unit 1の場合
                        if (mCharacteristicCacheOnUnit0.containsKey(aClass)) {
                            // For example, unit 0 {00, A, B} is stored as {A, B}, and unit 1 {01,
                            // C} then gives {A, B, C}. The unit byte of each part is dropped, so
                            // the length is the stored length plus value.length minus 1.
                            final byte[] firstDest = mCharacteristicCacheOnUnit0.get(aClass);
                            final int firstDestLength = firstDest.length;
                            usedValue = new byte[firstDestLength + value.length-1];
                            System.arraycopy(firstDest, 0, usedValue, 0, firstDestLength);
                            System.arraycopy(value, 1, usedValue, firstDestLength, value.length - 1);
                            // Removing the entry means each stored part is used once; a later unit
                            // 1 with no new unit 0 fails.
                            mCharacteristicCacheOnUnit0.remove(aClass);
                            Log.d(Tag.BLUETOOTH, (isWrite ? "write" : "read") + " class:" + aClass + ". completed unit 0 and 1. value=" + CasioLibUtil.toHaxString(usedValue));
                        } else {
                            // A second part with no stored first part becomes response 6, and its
                            // raw value, unit byte included, is passed on.
                            Log.w(Tag.BLUETOOTH, (isWrite ? "write" : "read") + " class:" + aClass + ". unit 0 value is null.");
                            usedResponse = 6;
                        }
                    }
                }
            }
        }

        // Routing is skipped for classes with no target. These include CLASS_FAILED and any class
        // whose service getter returns null.
        final ClassTargetInfo targetInfo = getClassTargetInfo(aClass);
        if (targetInfo != null) {
            // Only successful results update the shared value cache, so a failure leaves whatever
            // the cache held before.
            if (usedResponse == 0) {
                mRemoteValueCache.put(targetInfo.mServiceUuid, targetInfo.mCharacteristicUuid, usedValue);
            }
            // The isWrite flag picks the callback, so the owning service receives an ordinary
            // characteristic read or write result for its service and characteristic UUIDs.
            if (isWrite) {
                targetInfo.mRemoteGattService.onCharacteristicWrite(targetInfo.mServiceUuid, targetInfo.mCharacteristicUuid, usedResponse, usedValue);
            } else {
                targetInfo.mRemoteGattService.onCharacteristicRead(targetInfo.mServiceUuid, targetInfo.mCharacteristicUuid, usedResponse, usedValue);
            }
        }
    }

    /**
     * 変更通知
     *
     * @param aClass    クラス
     * @param value     値
     */
    public void notifyCharacteristicChanged(final byte aClass, final byte[] value) {
        // Unsolicited values go straight to the owning service, with no joining and no caching. A
        // class with no target is ignored.
        final ClassTargetInfo targetInfo = getClassTargetInfo(aClass);
        if (targetInfo != null) {
            targetInfo.mRemoteGattService.onCharacteristicChanged(targetInfo.mServiceUuid, targetInfo.mCharacteristicUuid, value);
        }
    }

    /**
     * クラスに対応するサービスとキャラクタリスティックを取得
     *
     * @param aClass    クラス
     * @return 対応する情報。該当なしの場合はnull
     */
    private ClassTargetInfo getClassTargetInfo(final byte aClass) {
        // Each case sets the owning service, its service UUID and the characteristic UUID. Only
        // the service object decides whether a result is returned, so a getter that returns null
        // hides the class.
        RemoteGattServiceBase gattServiceBase = null;
        GattUuid serviceGattUuid = null;
        GattUuid characteristicGattUuid = null;
        switch (aClass) {
            // Three classes use the same alert-level characteristic UUID and are told apart only
            // by their service.
            case CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL: {
                gattServiceBase = mGattClientService.getLinkLossService();
                serviceGattUuid = GattUuid.LINK_LOSS_SERVICE;
                characteristicGattUuid = GattUuid.ALERT_LEVEL;
                break;
            }
            case CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL: {
                gattServiceBase = mGattClientService.getImmediateAlertService();
                serviceGattUuid = GattUuid.IMMEDIATE_ALERT_SERVICE;
                characteristicGattUuid = GattUuid.ALERT_LEVEL;
                break;
            }
            case CLASS_C_PHONE_ALERT_STATUS_RINGER_CP: {
                gattServiceBase = mGattClientService.getCasioPhoneAlertStatusService();
                serviceGattUuid = GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE;
                characteristicGattUuid = GattUuid.RINGER_CONTROL_POINT;
                break;
            }
            case CLASS_C_ALERT_NOTIFICATION_NEW_ALERT: {
                gattServiceBase = mGattClientService.getCasioAlertNotificationService();
                serviceGattUuid = GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE;
                characteristicGattUuid = GattUuid.NEW_ALERT;
                break;
            }
            case CLASS_C_TIME_CURRENT_TIME: {
                gattServiceBase = mGattClientService.getCasioCurrentTimeService();
                serviceGattUuid = GattUuid.CASIO_CURRENT_TIME_SERVICE;
                characteristicGattUuid = GattUuid.CURRENT_TIME;
                break;
            }
            case CLASS_C_FIND_ME_ALERT_LEVEL: {
                gattServiceBase = mGattClientService.getCasioImmediateAlertService();
                serviceGattUuid = GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE;
                characteristicGattUuid = GattUuid.ALERT_LEVEL;
                break;
            }
            // These three classes share the virtual server service and differ only in
            // characteristic.
            case CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES: {
                gattServiceBase = mGattClientService.getCasioVirtualServerService();
                serviceGattUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_VIRTUAL_SERVER_FEATURE;
                break;
            }
            case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT: {
                gattServiceBase = mGattClientService.getCasioVirtualServerService();
                serviceGattUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_A_NOT_W_REQ_NOT;
                break;
            }
            case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT: {
                gattServiceBase = mGattClientService.getCasioVirtualServerService();
                serviceGattUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_A_NOT_COM_SET_NOT;
                break;
            }
            case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT: {
                gattServiceBase = mGattClientService.getMoreAlertNotificationService();
                serviceGattUuid = GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
                characteristicGattUuid = GattUuid.MORE_ALERT;
                break;
            }
            case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG: {
                gattServiceBase = mGattClientService.getMoreAlertNotificationService();
                serviceGattUuid = GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
                characteristicGattUuid = GattUuid.MORE_ALERT_FOR_LONG;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_BLE_FEATURES;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_BLE;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_BASIC;
                break;
            }
            // Both alarm classes land on one characteristic, so a joined ALM 1 plus ALM 2 value is
            // stored and delivered as a single value.
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1:
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_ALM;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_TMR;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_HAND_SET;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_STW;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_DST_WATCH_STATE;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_DST_SETTING: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_DST_SETTING;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_CITY_NAME: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_CITY_NAME;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_VERSION_INFORMATION: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_VERSION_INFORMATION;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_DST_TRANSACTION;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_APP_INFORMATION;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_WATCH_NAME;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_LOCATION_AND_RADIO_INFORMATION: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_LEAP_SECOND_INFORMATION: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_LEAP_SECOND_INFORMATION;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_MODULE_ID: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_MODULE_ID;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_KISYU_DATA_INFORMATION: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_KISYU_DATA_INFORMATION;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_WATCH_CONDITION: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_WATCH_CONDITION;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_TIME: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_PROGRAM_TMR: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_CONNECTION_PARAMETER: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_STW_CONTROL: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_STW_CONTROL;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_EXERCISE: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_EXERCISE;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_TIDE_DATA: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_TIDE_DATA;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_SENSOR: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_SENSOR;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_REMINDER_NAME: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_REMINDER_NAME;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_REMINDER: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_REMINDER;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_COUNT_DOWN_ALARM_NAME: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_COUNT_DOWN_ALARM_NAME;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_COUNT_DOWN_ALARM: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_LAST_TIME: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_LOCATION_INDICATOR: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_LOCATION_INDICATOR;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_CORRECT_SENSOR: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_CORRECT_SENSOR;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_MISSION_LOG: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_MISSION_LOG;
                break;
            }
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE: {
                gattServiceBase = mGattClientService.getCasioWatchFeaturesService();
                serviceGattUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicGattUuid = GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE;
                break;
            }
            // Unknown classes, CLASS_FAILED among them, leave the service null.
            default: {
            }
        }
        // The UUIDs are used only when a service was found.
        return (gattServiceBase != null)
                ? new ClassTargetInfo(gattServiceBase, serviceGattUuid, characteristicGattUuid)
                : null;
    }

    /**
     * WatchFeature Service のListener
     *
     */
    private RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
        // Called with the outcome of sending a read request, not with its data. Success needs no
        // action here, because the data arrives later through onChangedAllFeatures.
        @Override
        public void onWriteReadRequestForAllFeatures(final int response) {
            if (response != 0) {
                // リクエストの送信で失敗
                final byte waitingClass = mWaitingClass;
                openWaitingOfType(WaitingType.READ, waitingClass);                            // 処理待ちのWaitingTypeを解除
                notifyReadResult(waitingClass, response, null);     // リクエスト対象クラスに対して、失敗を通知
            }
        }

        // Carries both read replies and unsolicited changes. Which one it is depends on the
        // pending state captured below.
        @Override
        public void onChangedAllFeatures(final byte aClass, final byte[] value) {
            Log.d(Tag.BLUETOOTH, "onChangedAllFeatures() class=" + aClass + ", value=" + Arrays.toString(value));
            // Requestで選択された処理待ちのクラスID
            final byte waitingClass = mWaitingClass;
            final WaitingType waitingType = mWaitingType;

            // 処理待ちクラスにクラスID付きで通知
            openWaitingOfType(WaitingType.READ, (aClass == CLASS_FAILED) ? waitingClass : aClass);
            // An error reply while a class is pending becomes a read failure for that class. The
            // code is byte 0 of the value read as unsigned, so 0x86 gives 134; a null or empty
            // value gives 6.
            if (aClass == CLASS_FAILED && waitingClass != CLASS_FAILED) {
                // Requestで失敗の場合
                int response;
                if (value != null && value.length > 0) {
                    response = value[0] & 0x00FF;
                } else {
                    response = 6;
                }
                notifyReadResult(waitingClass, response, null);
            } else if (waitingClass == aClass && waitingType == WaitingType.READ) {
                // A matching class with a pending read is the requested data. It goes through
                // notifyReadResult so it can be joined and cached.
                notifyReadResult(waitingClass, 0, value);
            } else {
                // Anything else is forwarded as a change notification. That includes a reply whose
                // reader already timed out and an error reply with nothing pending; CLASS_FAILED
                // matches no target and is dropped.
                notifyCharacteristicChanged(aClass, value);
            }
        }

        // Write replies carry no class, so the result is labelled with the pending class. If
        // nothing is pending, that label is CLASS_FAILED and the result reaches no service.
        @Override
        public void onWriteAllFeatures(final int response, final byte[] value) {
            // Read before the gate opens, for the same reason as in the read callbacks.
            final byte waitingClass = mWaitingClass;
            openWaitingOfType(WaitingType.WRITE);
            notifyWriteResult(waitingClass, response, value);
        }
    };

    /**
     * Small immutable holder for one routing result from getClassTargetInfo: the service that
     * receives callbacks, and the UUID pair used for those callbacks and for the value cache.
     */
    private static class ClassTargetInfo {
        public final RemoteGattServiceBase mRemoteGattService;
        public final GattUuid mServiceUuid;
        public final GattUuid mCharacteristicUuid;
        public ClassTargetInfo(final RemoteGattServiceBase remoteGattService,
                               final GattUuid serviceUuid,
                               final GattUuid characteristicUuid) {
            this.mRemoteGattService = remoteGattService;
            this.mServiceUuid = serviceUuid;
            this.mCharacteristicUuid = characteristicUuid;
        }
    }
}
