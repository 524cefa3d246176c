package com.dradania.casiolib.gts;

/**
 * One accurate-time (GTS) collect log record: the state of the device and of the GTS update
 * that GTSClock logs after each update, kept in the library's database until it is uploaded.
 * Field widths are clamped by GTSClock (link speed 999, minutes and round-trip times 9999,
 * OS offset ±99999999).
 */
public class AccurateTimeCollectLogInfo {
    /// 記録ID (DB)
    public long mId;
    /// バッテリー残量 (%)
    public int mBatteryLevel;
    /// バッテリー充電中フラグ (1 = 充電中)
    public int mIsBatteryCharging;
    /// GTS時刻 (UnixTime[ms]). Also the time the record is kept and sent by.
    public long mGtsCurrentTimeMillis;
    /// GTS時刻 (GTS都市の現地時刻文字列)
    public String mGtsCurrentTime;
    /// GTS時刻が夏時間 (1 = 夏時間)
    public int mIsGtsCurrentSummerTime;
    /// Build.BRAND
    public String mDeviceBrand;
    /// Build.MANUFACTURER
    public String mDeviceManufacturer;
    /// Build.MODEL
    public String mDeviceModel;
    /// Build.VERSION.RELEASE
    public String mOSVersion;
    /// アプリ名
    public String mAppName;
    /// アプリバージョン名
    public String mAppVersion;
    /// 更新契機 (GTSClock の送信ID)
    public int mGtsUpdateReason;
    /// SIMオペレータ
    public String mSimOperator;
    /// TelephonyManager.getNetworkType
    public int mNetworkType;
    /// NetworkInfo.getType
    public int mConnectionType;
    /// WiFi通信速度 (最大999)
    public int mWiFiLinkSpeed;
    /// 日付と時刻の自動設定
    public boolean mIsAutoTime;
    /// タイムゾーンの自動設定
    public boolean mIsAutoTimeZone;
    /// タイムゾーンID
    public String mTimeZoneID;
    /// OSのタイムゾーンの時差 ("+9:00")
    public String mOSDiff;
    /// OSのタイムゾーンのHT都市番号
    public int mCityNo;
    /// 位置情報プロバイダ (0 = なし, 1 = network, 2 = gps, 3 = fused)
    public int mLocationProvider;
    /// 位置情報の経過時間 (分, 最大9999). Set only with a provider.
    public long mLocPastMinutes;
    /// 位置から求めた時差 ("+9:00", tzlib を使った場合のみ)
    public String mLocDiff;
    /// 更新結果 (0 = 成功, 1 = offset失敗, 2 = tz/DST失敗, 3 = 両方失敗)
    public int mGtsUpdateResult;
    /// 前回のoffset更新からの経過時間 (分)
    public long mOffsetPastMinutes;
    /// NTP結果の数. Only the first this many of the four NTP slots below are set.
    public int mNtpDataListNum;
    public long mNtp1Rtt;
    public int mNtp1Stratum;
    public long mNtp2Rtt;
    public int mNtp2Stratum;
    public long mNtp3Rtt;
    public int mNtp3Stratum;
    public long mNtp4Rtt;
    public int mNtp4Stratum;
    /// GPS時刻を持つ
    public boolean mHasGpsTime;
    /// OS時刻のずれ (ms, 符号反転済み)
    public long mOSTimeOffset;
    /// キャッシュ位置の時差 ("+9:00")
    public String mCacheLocDiff;
}
