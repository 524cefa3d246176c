/*
 * Collects a one-time snapshot of phone, network, Bluetooth pairing, screen and battery state into
 * a record of public string fields, then stores it and starts the upload service.
 * setFixedValueAndSave fills the always-recorded fields at once. Depending on the log type, it
 * either updates or resets the saved pairing preferences. It then registers a one-shot
 * ACTION_BATTERY_CHANGED receiver. Only when that broadcast arrives are the battery fields set,
 * the whole object inserted through the database helper and, for a positive row id, the sender
 * service started. Fields not assigned here, such as the BLE and AirData ones, carry whatever
 * values the object holds when the insert runs.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseDeviceTime;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class WatchConnectionCollectLogInfo {
    /**
     * Shared formatter for mCollectTime, with millisecond precision and an English locale so the
     * text does not follow the device locale; the static block below fixes it to UTC.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);

    static {
        // 記録時刻文字列はUTCで書式化する。
        SDF.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    /// 記録ID
    public long mId;
    /// 腕時計ID
    public String mWatchId;
    /// (常時) 記録時刻（UTCの日付時刻文字列）
    public String mCollectTime;
    /// (常時) 記録時刻のエポック時（端末時刻）
    public
   @UseDeviceTime
   long mCollectTimeMillis;
    /// (常時) デバイスのタイムゾーンからHT都市ID取得
    public String mCityNo;
    /// (常時) デバイス(Build.BRAND)
    public String mDeviceBrand;
    /// (常時)デバイス(Build.MANUFACTURER)
    public String mDeviceManufacturer;
    /// (常時)デバイス(Build.MODEL)
    public String mDeviceModel;
    /// (常時) OS情報(Build.VERSION.RELEASE)
    public String mOSVersion;
    /// (常時) アプリケーションパッケージ名(ApplicationInfo.packageName)
    public String mAppName;
    /// (常時) アプリバージョン名
    public String mAppVersion;
    /// (SIM準備完了時) SIMオペレータ(TelephonyManager.getSimOperator)
    public String mSimOperator;
    /// (常時) ネットワーク種別・サービス種類(TelephonyManager.getNetworkType)
    public String mNetworkType;
    /// (ネットワーク接続時) 本体接続状態(NetworkInfo.getType)
    public String mConnectionType;
    /// (WiFi接続時) 通信速度(WifiInfo.getLinkSpeed()の戻り値、最大999)
    public String mWiFiLinkSpeed;
    /// (常時) 機内モード
    public String mAirplaneMode;
    /// (常時) WiFi
    public String mWiFiState;
    /// (常時) この情報の記録契機（LOG_TYPE_*）
    public String mLogType;
    /// バッテリー残量
    public String mBatteryLevel;
    /// バッテリー充電中フラグ
    public String mIsBatteryCharging;
    /// OSペアリングクリアフラグ
    public String mClearOSPairingFlag;
    /// (常時) アプリ状態
    public String mAppState;
    /// アプリペアリングクリアフラグ
    public String mClearAppPairingFlag;

    /// Bluetooth状態 (Bluetooth off)
    public static final int LOG_TYPE_BT_OFF = 0;
    /// Bluetooth状態 (Bluetooth on)
    public static final int LOG_TYPE_BT_ON = 1;
    /// Bluetooth状態 (BLE)
    public static final int LOG_TYPE_BLE = 2;

    /// 対象腕時計型番
    public String mBLEWatchModel;
    /// 接続状態
    public String mBLEConnectType;
    /// 前回切断時の状態
    public String mBLEDisconnectedState;
    /// 前回接続時間
    public String mBLEConnectionTime;
    /// 前回の切断理由
    public String mBLEDisconnectedReason;
    /// 4本の受信信号強度（RSSI）
    public String mBLERssi0;
    public String mBLERssi1;
    public String mBLERssi2;
    public String mBLERssi3;
    /// AirData結果
    public String mAirDataResult;
    /// AirData 腕時計バージョン
    public String mAirDataWatchVersion;
    /// AirData アプリバージョン
    public String mAirDataAppVersion;
    /// AirData データカテゴリ
    public String mAirDataCategories;
    /// AirData バッテリー残量
    public String mAirDataBatteryLevel;
    /// AirData 温度
    public String mAirDataTemperature;
    /// AirData フラッシュ状態
    public String mAirDataFlashStatus;
    /// AirData 開始状態の理由
    public String mAirDataStartStateReason;
    /// AirData MTUサイズ
    public String mAirDataMtuSize;
    /// AirData 再開セクタ数
    public String mAirDataRestartSectorCount;

    /**
     * ログ記録時刻を更新します。
     * mCollectTimeも同時に更新されます。
     * @param currentTime 変更する時刻（UTCを想定）
     */
    public void setCollectTime(long currentTime) {
        // Keeps the epoch value and its UTC text in step; for example, 0 is stored as "1970/01/01
        // 00:00:00.000".
        mCollectTimeMillis = currentTime;
        Calendar collectCal = TimeCorrectInfo.getCommonCalendarUTC(currentTime);
        mCollectTime = SDF.format(collectCal.getTime());
    }

    /**
     * Fills the fixed fields synchronously, but the database insert and send happen later inside
     * the battery receiver, so this object is still written to after the method returns. logType
     * is one of the LOG_TYPE_* values; LOG_TYPE_BLE also decides whether pairing preferences are
     * saved or reset.
     */
    public void setFixedValueAndSave(Context context, int logType) {
        // Maps the device time zone to an HT city; its number is stored as text in mCityNo.
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
        ApplicationInfo appInfo = context.getApplicationInfo();
        String appVerName = CasioLibUtil.getApplicationVersionName(context);

        // 端末時刻を記録時刻とする。
        setCollectTime(TimeCorrectInfo.getDeviceCurrentTimeMillis());
        mCityNo = String.valueOf(cityInfo.getCityNo());
        mDeviceBrand = Build.BRAND;
        mDeviceManufacturer = Build.MANUFACTURER;
        mDeviceModel = Build.MODEL;
        mOSVersion = Build.VERSION.RELEASE;
        mAppName = appInfo.packageName;
        mAppVersion = appVerName;
        {
            // 通信系情報を取得する。
            TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The operator is read only when the SIM is ready; otherwise mSimOperator keeps its
            // previous value, which is null on a new instance.
            if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                mSimOperator = telManager.getSimOperator();
            }
            mNetworkType = String.valueOf(telManager.getNetworkType());
            // With no active network, neither mConnectionType nor mWiFiLinkSpeed is assigned.
            NetworkInfo network = connManager.getActiveNetworkInfo();
            if (network != null) {
                int type = network.getType();
                mConnectionType = String.valueOf(type);
                if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager =
                        (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    final int maxWiFiLinkSpeed = 999;
                    // Caps the speed at 999; for example, 1200 is recorded as "999", while smaller
                    // values, including negatives, pass through unchanged.
                    int linkSpeed = Math.min(info.getLinkSpeed(), maxWiFiLinkSpeed);
                    mWiFiLinkSpeed = String.valueOf(linkSpeed);
                }
            }
            // Missing settings default to 0, so both flags are recorded as "0" or "1".
            mAirplaneMode =
                String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
            mWiFiState = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0));
        }
        mLogType = String.valueOf(logType);
        {
            //　OSペアリング解除状況の算出
            Set<String> savedPairingSet = new HashSet<>(CasioLibPrefs.getOsPairingDeviceSet(context));
            boolean savedClearFlag = CasioLibPrefs.isClearOsPairing(context);
            BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
            // When Bluetooth is off, the saved clear flag is reported unchanged and the saved
            // address set is neither checked nor extended.
            if (bleAdapter.isEnabled()){
                final Set<BluetoothDevice> currentPairing = bleAdapter.getBondedDevices();
                // 保存済みの端末がすべて現在もペアリングされているか確認する
                if (!savedClearFlag) {
                    for (String macAddress : savedPairingSet) {
                        boolean found = false;
                        for (BluetoothDevice device : currentPairing) {
                            if (macAddress.equals(device.getAddress())) {
                                found = true;
                                break;
                            }
                        }
                        // ペアリングされていなかったらクリア状態とする
                        if (!found) {
                            // The first saved address not among the bonded devices marks the
                            // pairing as cleared. For example, with saved {A,B} and bonded {A}, B
                            // sets the flag and the loop stops.
                            savedClearFlag = true;
                            // BLE以外の記録契機ではクリアフラグを保存する
                            if (logType != LOG_TYPE_BLE) {
                                CasioLibPrefs.setClearOsPairing(context, savedClearFlag);
                            }
                            // ループを抜ける
                            break;
                        }
                    }
                }
                // add returns true only for a new address, so pairingUpdate becomes true when at
                // least one bonded device was not yet saved; null addresses are skipped.
                boolean pairingUpdate = false;
                // 現在の端末を登録(これまでのペアリング端末を保存する)
                for (BluetoothDevice device : currentPairing) {
                    String macAddress = device.getAddress();
                    if (macAddress != null) {
                        pairingUpdate |= savedPairingSet.add(macAddress);
                    }
                }
                if (pairingUpdate){
                    // ペアリングさせた端末を更新保存する。
                    if (logType != LOG_TYPE_BLE) {
                        CasioLibPrefs.setOsPairingDeviceSet(context, savedPairingSet);
                    }
                }
            }
            // クリア状態の保持。
            mClearOSPairingFlag = String.valueOf(savedClearFlag?1:0);
            // A BLE-triggered record keeps the computed flag but resets the saved set to empty and
            // the flag to false, so the next check starts again from the devices bonded at that
            // point.
            if (logType == LOG_TYPE_BLE) {
                CasioLibPrefs.setOsPairingDeviceSet(context, Collections.<String>emptySet());
                CasioLibPrefs.setClearOsPairing(context, false);
            }
        }
        {
            //　端末がスクリーンONの場合
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                // アプリケーションの状態
                // 「0:スクリーンOFF」
                // 「1:前面に無い」
                // 「2:前面表示中」
                // としてログを出力する
                int value;
                // The foreground state is asked of the library's lifecycle callbacks only while
                // the screen is on; a dark screen always gives 0.
                boolean foreground =
                    CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
                if (foreground) {
                    value = 2;
                } else {
                    value = 1;
                }
                mAppState = String.valueOf(value);
            }else{
                mAppState = String.valueOf(0);
            }
        }
        {
            // アプリペアリングクリア状況の判定。
            boolean update = CasioLibPrefs.isClearAppPairing(context);
            // Recorded as "1"/"0"; only a BLE-triggered record resets the saved flag afterwards,
            // so other types report it without consuming it.
            mClearAppPairingFlag = String.valueOf(update?1:0);
            if (logType == LOG_TYPE_BLE) {
                CasioLibPrefs.setClearAppPairing(context, false);
            }
        }
        {
            // 電池状態をActionBatteryChangedから取得する。(非同期)
            // 一度きりで良いのでbroadcastReceiverからunregisterReceiver()する。
            BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver(){
                // Runs on the receiver callback; at this point the rest of the fields are already
                // filled, so this is where the record is completed and stored.
                public void onReceive(Context context, Intent intent) {
                    // Unregisters first so later battery changes do not insert the same record
                    // again.
                    context.unregisterReceiver(this);

                    int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                    // Converts to a percentage; for example, raw 50 with scale 200 gives 25, scale
                    // 100 is used as is, and a missing extra gives -1.
                    if ((rawLevel >= 0) && (scale >= 0)) {
                        // 100が最大値; それ以外の場合は%表記に変換する
                        int level;
                        final int maxLevel = 100;
                        if (scale != maxLevel) {
                            level = (rawLevel * maxLevel) / scale;
                        }else{
                            level = rawLevel;
                        }
                        mBatteryLevel = String.valueOf(level);
                    }else{
                        mBatteryLevel = String.valueOf(-1);
                    }
                    if (status >= 0) {
                        int isCharging;
                        // Only BATTERY_STATUS_CHARGING counts as 1; any other known status,
                        // including full, gives 0, and a missing status gives -1.
                        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                            isCharging = 1;
                        }else{
                            isCharging = 0;
                        }
                        mIsBatteryCharging = String.valueOf(isCharging);
                    }else{
                        mIsBatteryCharging = String.valueOf(-1);
                    }
                    // デバッグ用に逐一出力する
                    dumpStatus();
                    // 情報登録、及び、送信動作を実行する。
                    CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
                    // The helper returns the new row id; only a positive id starts the upload, so
                    // a failed insert sends nothing.
                    long logId = dbHelper.insertWatchConnectionCollectLog(WatchConnectionCollectLogInfo.this);
                    if (logId > 0) {
                        // 送信処理を開始する
                        WatchConnectionCollectLogSenderService.startActionSend(context);
                    }
                }
            };
            // とりあえず初期値を設定
            mBatteryLevel = String.valueOf(-1);
            mIsBatteryCharging = String.valueOf(-1);
            // ブロードキャストを待つ。
            final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(batteryInfoReceiver, filter);
        }
    }

    /**
     * Writes every field to the debug log in grouped lines; it is called from the battery receiver
     * just before the insert.
     */
    private void dumpStatus() {
        Log.d(Tag.OTHER, "dump WatchConnectionCollectLogInfo status. WatchId=" + mWatchId);
        Log.d(Tag.OTHER, "    CollectTime=" + mCollectTime + ", CityNo=" + mCityNo);
        Log.d(Tag.OTHER,
              "    DeviceBrand=" + mDeviceBrand
              + ", DeviceManufacturer=" + mDeviceManufacturer
              + ", DeviceModel=" + mDeviceModel
              + ", OSVersion=" + mOSVersion);
        Log.d(Tag.OTHER,
              "    AppName=" + mAppName
              + ", AppVersion=" + mAppVersion);
        Log.d(Tag.OTHER,
              "    SimOperator=" + mSimOperator
              + ", NetworkType=" + mNetworkType
              + ", ConnectionType=" + mConnectionType
              + ", WiFiLinkSpeed=" + mWiFiLinkSpeed
              + ", AirplaneMode=" + mAirplaneMode
              + ", WiFiState=" + mWiFiState
              + ", LogType=" + mLogType);
        Log.d(Tag.OTHER,
              "    BatteryLevel=" + mBatteryLevel
              + ", IsBatteryCharging=" + mIsBatteryCharging
              + ", ClearOSPairingFlag=" + mClearOSPairingFlag);
        Log.d(Tag.OTHER,
              "    AppState=" + mAppState
              + ", ClearAppPairingFlag=" + mClearAppPairingFlag);
        Log.d(Tag.OTHER,
              "    BLEWatchModel=" + mBLEWatchModel
              + ", BLEConnectType=" + mBLEConnectType
              + ", BLEDisconnectedState=" + mBLEDisconnectedState
              + ", BLEConnectionTime=" + mBLEConnectionTime
              + ", BLEDisconnectedReason=" + mBLEDisconnectedReason);
        Log.d(Tag.OTHER,
              "    BLERssi0=" + mBLERssi0
              + ", BLERssi1=" + mBLERssi1
              + ", BLERssi2=" + mBLERssi2
              + ", BLERssi3="	+ mBLERssi3);
        Log.d(Tag.OTHER,
              "    AirData Result=" +mAirDataResult
              + ", WatchVersion=" + mAirDataWatchVersion
              + ", AppVersion=" + mAirDataAppVersion
              + ", Categories=" + mAirDataCategories);
        Log.d(Tag.OTHER,
              "    AirData BatteryLevel=" + mAirDataBatteryLevel
              + ", Temperature=" + mAirDataTemperature
              + ", FlashStatus=" + mAirDataFlashStatus
              + ", Categories=" + mAirDataCategories);
        Log.d(Tag.OTHER,
              "    AirData StartStateReason=" + mAirDataStartStateReason
              + ", MtuSize=" + mAirDataMtuSize
              + ", RestartSectorCount=" + mAirDataRestartSectorCount);
    }
}
