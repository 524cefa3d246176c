/*
 * Holds the per-watch state for one Bluetooth LE device: identity strings, push-button
 * assignments, world-time city lists, connection timing, battery log history, time stamps keyed by
 * type and remote value caches. Equality and hashing come only from the BluetoothDevice, so two
 * instances for the same device compare equal whatever their other fields hold. setDeviceName
 * derives the device type, default button functions and city-list limit, and the constructor calls
 * it first, so those fields are never left unset. Advertise tracking keeps an end time in
 * elapsedRealtime and posts start and stop listener tasks on a Handler that
 * setOnUpdateAdvertiseStateListener must install before any notification can run. Connection
 * history is written to and read from the library singleton's database helper, together with the
 * time-zone values captured by setCtsLtiDataOnConnect.
 */
package com.dradania.casiolib.application;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseLongArray;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 腕時計情報.
 */
public final class WatchInfo {

	/** ログ収集用シリアル取得失敗時のシリアル. */
	public static final String SERIAL_FAILED = "NG";
	/** 既定の世界時計都市リスト. */
	private static final List<String> DEFAULT_CITY_LIST;
	/** スキャン時のadvertiseを1回のみ受け取るための動作を考慮した場合の時間. (ミリ秒) */
	private static final long ADVERTISE_DURATION_ONLY_ONCE = 30 * 1000;
	/** スキャン時のadvertiseを連続で受け取るための動作を考慮した場合の時間. (ミリ秒) */
	private static final long ADVERTISE_DURATION_CONSECUTIVE = 3 * 1000;
	/** コールバックの遅延時間. (ミリ秒) */
	private static final long CALLBACK_DELAY = 10;
	/** 腕時計内部のバッテリーログ履歴サイズ. */
	private static final int BATTERY_LOG_HISTORY_SIZE = 12;

	static {
		// Six entries; this size is the fixed length that setWTCityList pads or trims every stored
		// city list to, and the city-list limit used when no device type is found.
		DEFAULT_CITY_LIST = new ArrayList<String>();
		DEFAULT_CITY_LIST.add("New York, United States");
		DEFAULT_CITY_LIST.add("London, UK");
		DEFAULT_CITY_LIST.add("Paris, France");
		DEFAULT_CITY_LIST.add("Hong Kong, Hong Kong SAR");
		DEFAULT_CITY_LIST.add("Tokyo, Japan");
		DEFAULT_CITY_LIST.add("Rio de Janeiro, Brazil");
	}

	/** Bluetoothデバイスオブジェクト. */
	private final BluetoothDevice mDevice;
	/** 機種名. */
	private String mDeviceName;
	/** 機種. */
	private CasioLibUtil.DeviceType mDeviceType;
	/** 腕時計の名前（各アプリでユーザによって変更可能） */
	private String mName;
	/** DB保存用ID <br>
	 * (マイナス値は未ペアリング). */
	private long mId = -1L;
	/** ログ収集用ウォッチIDデータ. */
	private String mWatchIdForCollectLog = null;
	/** モジュールID. */
	private String mModuleId = null;
	/** シリアルナンバー. */
	private String mSerial = null;
	/** モデルネーム. */
	private String mModelNameGlobal = null;
	/** 保証書日付. */
	private String mWarrantyStartDate = null;
	/** 保証書期間. */
	private String mWarrantyPeriod = null;
	/** プッシュボタン機能設定 */
	private ButtonFunction[] mButtonFunctions;
	/** 世界時計のタイムゾーン. */
	private final List<String> mWTCityList = new ArrayList<String>();
	/** 世界時計のタイムゾーン（お気に入り）. */
	private final Set<String> mFavoriteWTCityList = new HashSet<String>();
	/** 世界時計のエキストラ都市. */
	private String mWTExtraCity = null;
	/** 接続日時管理用. */
	private long mConnectedTime = 0;
	/** 接続順序管理用. */
	private int mConnectedOrder = 0;
	/** タイムゾーン (分). */
	private int mTimeZoneInMinute = 0;
	/** DST Offset (分). */
	private int mDstOffsetInMinute = 0;
	/** タイムゾーン取得元. */
	private TzProvider mTzProvider = TzProvider.UNKNOWN;
	/** 自動接続時刻. */
	private int mAutoConnectTime = -1;
	/** 自動接続履歴. */
	private final List<String> mAutoConnectHistory = new ArrayList<String>();
	/** グーグルアナリティクスデータ転送用. */
	private byte[] mTransGoogleAnalyticsData = null;
	/** グーグルアナリティクスデータ転送判断用時刻.
	 * (1日1回のGoogleAnalyticsデータの転送を判断するための時刻) */
	private long mTransGoogleAnalyticsTimeForOnceADay = 0L;
	/** バッテリーログの履歴. */
	private final byte[] mBatteryLogHistory = new byte[BATTERY_LOG_HISTORY_SIZE];
	/** バッテリーログの最新値. */
	private byte mBatteryLogLatest = 0;
	/** デジタルアテンションデータ更新可否. */
	private boolean mEnableUpdateDigitalAttentionData = true;
	/** 時刻データ. */
	private final SparseLongArray mTimeData = new SparseLongArray();
	/** リモート値キャッシュ. */
	private final RemoteValueCache mRemoteValueCache = new RemoteValueCache();
	/** リモート値キャッシュ（表示用）. */
	private final RemoteValueCache mRemoteValueCacheForDisplay = new RemoteValueCache();

	/** 接続先のタイプ. */
	private GattClientService.ConnectType mConnectType = null;
	/** Advertise状態の終了時刻 (elapsedRealtime). */
	private long mAdvertiseTime = 0;
	/** advertise時間を一度のみの動作を考慮するかのフラグ. <br>
	 * true : 一度のみ考慮 <br>
	 * false : 連続で受信できた場合を考慮 */
	private boolean mUseAdvertiseDurationOnlyOnce = false;
	/** Advertise状態変更リスナー. */
	private IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener = null;
	/** advertiseの開始、終了の通知を処理するハンドラ. */
	private Handler mHandler = null;

	/**
	 * Bluetoothデバイスと名前を指定してWatchInfoを生成.
	 * @param device Bluetoothデバイスオブジェクト
	 * @param name 名前
	 */
	public WatchInfo(final BluetoothDevice device, final String name) {
		// The same name seeds both the model name, which drives device-type lookup, and the
		// user-visible name; setDeviceName must run before getWTCityList because it sets
		// mCityListSize.
		mDevice = device;
		setDeviceName(name);
		setName(name);
		setWTCityList(DEFAULT_CITY_LIST);
		// Zero marks an empty history slot; isEnableBatteryLogData treats it as invalid, so a
		// fresh history holds no valid entries.
		Arrays.fill(mBatteryLogHistory, (byte) 0);
	}
	/**
	 * Bluetoothデバイスオブジェクトを取得.
	 * @return Bluetoothデバイスオブジェクト
	 */
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	/**
	 * DB保存用IDを取得.
	 * @return DB保存用ID
	 */
	public long getId() {
		return mId;
	}
	/**
	 * DB保存用IDを設定.
	 * @param id DB保存用ID
	 */
	public void setId(final long id) {
		mId = id;
	}
	/**
	 * 機種名を設定.
	 * @param deviceName 機種名
	 */
	public void setDeviceName(final String deviceName) {
		// Null becomes an empty string so the lookup always receives a non-null name; if the
		// lookup yields null, the watch gets no buttons and the default city-list limit of six.
		mDeviceName = deviceName == null ? "" : deviceName;
		mDeviceType = CasioLibUtil.DeviceType.getDeviceType(mDeviceName);

		if (mDeviceType == null) {
			mButtonFunctions = new ButtonFunction[0];
		} else {
			ButtonFunction[] defaultButtonFunctions = mDeviceType.getDefaultWatchButtonFunctions();
			// Copied so that setButtonFunction writes go to this instance's own array and not to
			// the array returned by the device type.
			mButtonFunctions = Arrays.copyOf(defaultButtonFunctions, defaultButtonFunctions.length);
		}
		if (mDeviceType == null) {
			// getWTCityList takes subList(0, mCityListSize) of a list that setWTCityList always
			// keeps at six entries, so this value must lie between 0 and 6 or that call throws
			// IndexOutOfBoundsException.
			mCityListSize = DEFAULT_CITY_LIST.size();
		} else {
			mCityListSize = mDeviceType.getCityListHistorySize();
		}
	}
	/**
	 * 機種名を取得.
	 * @return 機種名
	 */
	public String getDeviceName() {
		return mDeviceName;
	}
	/**
	 * 機種を取得.
	 * @return 機種
	 */
	public CasioLibUtil.DeviceType getDeviceType() {
		return mDeviceType;
	}
	/**
	 * 名前を設定.
	 * @param name 名前
	 */
	public void setName(final String name) {
		mName = name == null ? "" : name;
	}
	/**
	 * 名前を取得.
	 * @return 名前
	 */
	public String getName() {
		return mName;
	}
	/**
	 * ウォッチIDデータを取得.
	 * @return ウォッチIDデータ (設定されていないnullの場合がある)
	 */
	public String getWatchIdForCollectLog() {
		// Generated lazily on the first call and cached. The ID is the last 8 hex characters of a
		// random UUID followed by the last 4 hex digits of the colon-free address, upper-cased:
		// for address AA:BB:CC:DD:EE:FF the result is eight random characters plus EEFF, 12 in
		// all. With a null address nothing is cached, so the next call tries again. The value is
		// random per instance unless a stored one is restored through setWatchIdForCollectLog.
		if (mWatchIdForCollectLog == null) {
			String address = mDevice.getAddress();
			if (address != null) {
				// UUIDとBLEアドレスを使用して生成
				// UUID ... 上位8桁
				// BLEアドレス ... 下位4桁
				String deviceAddressSubstring = address.replace(":", "");
				String uuidString = UUID.randomUUID().toString().replace("-", "");
				// A UUID without hyphens has 32 hex characters; only the final 8 are kept.
				uuidString = uuidString.substring(uuidString.length() - 8);
				mWatchIdForCollectLog = CasioLibUtil.toUpperCase(uuidString + deviceAddressSubstring.substring(deviceAddressSubstring.length() - 4));
				Log.d(Log.Tag.OTHER, "set watch-id for collect log. device=" + mDevice + ", watch-id=" + mWatchIdForCollectLog);
			}
		}
		return mWatchIdForCollectLog;
	}
	/**
	 * ウォッチIDデータを設定.
	 * @param watchId ウォッチIDデータ
	 */
	public void setWatchIdForCollectLog(final String watchId) {
		// Null or empty input is ignored, so an existing or generated ID can never be cleared
		// through this setter.
		if (!TextUtils.isEmpty(watchId)) {
			mWatchIdForCollectLog = watchId;
		}
	}
	/**
	 * モジュールIDを取得.
	 * @return モジュールID
	 */
	public String getModuleId() {
		return mModuleId;
	}
	/**
	 * モジュールIDを設定.
	 * @param moduleId モジュールID
	 */
	public void setModuleId(final String moduleId) {
		mModuleId = moduleId;
	}
	/**
	 * シリアルナンバーを取得.
	 * @return シリアルナンバー
	 */
	public String getSerial() {
		return mSerial;
	}
	/**
	 * シリアルナンバーを設定.
	 * @param serial シリアルナンバー
	 */
	public void setSerial(final String serial) {
		mSerial = serial;
	}
	/**
	 * モデルネームを取得.
	 * @return モデルネーム
	 */
	public String getModelNameGlobal() {
		return mModelNameGlobal;
	}
	/**
	 * モデルネームを設定.
	 * @param modelNameGlobal モデルネーム
	 */
	public void setModelNameGlobal(final String modelNameGlobal) {
		mModelNameGlobal = modelNameGlobal;
	}
	/**
	 * 保証書日付を取得.
	 * @return 開始日付
	 */
	public String getWarrantyStartDate() {
		return mWarrantyStartDate;
	}
	/**
	 * 保証書日付を設定.
	 * @param warrantyStartDate 開始日付
	 */
	public void setWarrantyStartDate(final String warrantyStartDate) {
		mWarrantyStartDate = warrantyStartDate;
	}
	/**
	 * 保証書期間を取得.
	 * @return 保証書期間
	 */
	public String getWarrantyPeriod() {
		return mWarrantyPeriod;
	}
	/**
	 * 保証書期間を設定.
	 * @param warrantyPeriod 保証書期間
	 */
	public void setWarrantyPeriod(final String warrantyPeriod) {
		mWarrantyPeriod = warrantyPeriod;
	}
	/**
	 * プッシュボタンの機能を設定.
	 * @param button プッシュボタン
	 * @param function 機能
	 */
	public void setButtonFunction(final Button button, final ButtonFunction function) {
		// Button values are zero-based indexes 0 to 4; an index at or beyond the array length,
		// such as BUTTON4 (index 3) on a device with three buttons, is ignored without error.
		int index = button.mValue;
		if (index < mButtonFunctions.length) {
			mButtonFunctions[index] = function;
		}
	}
	/**
	 * プッシュボタンの機能を取得.
	 * @param button プッシュボタン
	 * @return 機能
	 */
	public ButtonFunction getButtonFunction(final Button button) {
		// Out-of-range buttons, including every button when the device type was unknown and the
		// array is empty, read as NONE.
		int index = button.mValue;
		if (index < mButtonFunctions.length) {
			return mButtonFunctions[index];
		}
		return ButtonFunction.NONE;
	}
	/** 世界時計都市リストの利用上限数. */
	private int mCityListSize;
	/**
	 * 世界時計都市リストを取得. <br>
	 * 利用上限数までの項目数のリストが返される
	 * @return 世界時計都市リストのコピー
	 */
	public List<String> getWTCityList() {
		// Returns a new list, so callers cannot alter the stored one. With a limit of 4, the first
		// four of the six stored cities are returned.
		return new ArrayList<String>(mWTCityList.subList(0, mCityListSize));
	}
	/**
	 * 世界時計都市リストを設定.
	 * 既定の都市数を超える要素は削除される
	 * @param list 世界時計都市リスト
	 */
	public void setWTCityList(final List<String> list) {
		// The stored list is normalized to exactly six entries. A two-city input ["A","B"] becomes
		// A, B, then the first four defaults (New York, London, Paris, Hong Kong), which may
		// repeat cities already given. A longer input keeps only its first six. A null list throws
		// at size().
		mWTCityList.clear();
		int listSize = list.size();
		int defaultSize = DEFAULT_CITY_LIST.size();
		if (listSize == defaultSize) {
			mWTCityList.addAll(list);
		} else if (listSize < defaultSize) {
			mWTCityList.addAll(list);
			// デフォルトと同じ数になるまでデフォルトの先頭から補充
			Iterator<String> iterator = DEFAULT_CITY_LIST.iterator();
			// Fewer than six entries are present on entry and the defaults hold six, so the break
			// is always reached before the iterator runs out.
			while (iterator.hasNext()) {
				mWTCityList.add(iterator.next());
				if (mWTCityList.size() == defaultSize) {
					break;
				}
			}
		} else {
			mWTCityList.addAll(list.subList(0, defaultSize));
		}
	}
	/**
	 * 世界時計のエキストラのタイムゾーンを取得.
	 * @return 世界時計のエキストラのタイムゾーン
	 */
	public String getWTExtraCity() {
		return mWTExtraCity;
	}

	/**
	 * 世界時計のエキストラのタイムゾーンを設定.
	 * @param city 世界時計のエキストラのタイムゾーン
	 */
	public void setWTExtraCity(final String city) {
		mWTExtraCity = city;
	}

	/**
	 * 世界時計のタイムゾーンが「お気に入り」であるかを返す.
	 * @param city 都市
	 * @return true ... お気に入り  false ... お気に入りでない
	 */
	public boolean isFavoriteWTCity(final String city) {
		// Favorites are kept apart from the city list; a city can be a favorite without being in
		// mWTCityList.
		return mFavoriteWTCityList.contains(city);
	}

	/**
	 * 世界時計のタイムゾーンが「お気に入り」であることを設定.
	 * @param city 都市
	 * @param isFav true なら追加、false なら削除
	 */
	public void setFavoriteWTCity(final String city, final boolean isFav) {
		// Being a set, adding an existing city or removing an absent one changes nothing.
		if (isFav) {
			mFavoriteWTCityList.add(city);
		} else {
			mFavoriteWTCityList.remove(city);
		}
	}

	/**
	 * 接続日時を設定.
	 * @param time 接続を示すシステムの経過時間
	 */
	public void setConnectedTime(final long time) {
		mConnectedTime = time;
	}
	/**
	 * 接続日時を取得.
	 * @return 接続を示すシステムの経過時間
	 */
	public long getConnectedTime() {
		return mConnectedTime;
	}
	/**
	 * 接続順序を設定.
	 * @param order 接続順序
	 */
	public void setConnectedOrder(final int order) {
		mConnectedOrder = order;
	}
	/**
	 * 接続順序を取得.
	 * @return 接続順序
	 */
	public int getConnectedOrder() {
		return mConnectedOrder;
	}
	/** 時刻データの種別. */
	public enum TimeDataType {
		/** 時刻データ 設定制限. */
		WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA(3),
		/** 時刻データ NMのRECONNECTでのオンエアデータ. */
		NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM(4),
		/** 時刻データ APPのRECONNECTでのオンエアデータ. */
		NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP(5),
		/** GTS時刻データ 設定値の最新値. */
		SET_TIME_LATEST(6),
		/** 時刻データ グーグルアナリティクスデータ取得最新値. */
		GET_GOOGLE_ANALYTICS_DATA_LATEST(7),
		/** 時刻データ 時刻合わせ・接続時刻最新値. */
		GET_TIME_CONNECTION_LATEST_TIME(8),
		/** 時刻データ ログ&ポイント通知条件チェック時刻. */
		NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP(9),
		/** 時刻データ ログ&ポイント自動取得の最新時刻. */
		GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO(10);
		/** カテゴリ値. */
		public final int mValue;

		/**
		 * 時刻データ種別を生成.
		 * @param value カテゴリ値
		 */
		private TimeDataType(final int value) {
			mValue = value;
		}
	}
	/**
	 * 接続時のCTS LTI データを設定.
	 * @param tzInMinute 分単位のタイムゾーン
	 * @param dstOffsetInMinute 分単位のDST Offset
	 * @param tzProvider タイムゾーン取得元
	 */
	public void setCtsLtiDataOnConnect(final int tzInMinute, final int dstOffsetInMinute, final TzProvider tzProvider) {
		Log.d(Log.Tag.BLUETOOTH, "setCtsLtiDataOnConnect() tz=" + tzInMinute + ", dst-offset=" + dstOffsetInMinute + ", provider=" + tzProvider);
		// These values persist until clearCtsLtiDataOnConnect and are copied into every
		// ConnectionHistory that saveConnectionHistory creates in between.
		mTimeZoneInMinute = tzInMinute;
		mDstOffsetInMinute = dstOffsetInMinute;
		mTzProvider = tzProvider;
	}
	/**
	 * 接続時のCTS LTI データをクリア.
	 */
	public void clearCtsLtiDataOnConnect() {
		mTimeZoneInMinute = 0;
		mDstOffsetInMinute = 0;
		mTzProvider = TzProvider.UNKNOWN;
	}
	/**
	 * 接続履歴を保存.
	 * @param kinds 接続種別
	 */
	public void saveConnectionHistory(final int kinds) {
		Log.d(Log.Tag.BLUETOOTH, "saveConnectionHistory()");
		// The time comes from the TimeCorrectInfo singleton rather than the system clock; kinds is
		// stored unchanged, and ConnectionHistory.toString maps values 0 to 5 to labels.
		ConnectionHistory history = new ConnectionHistory(TimeCorrectInfo.getInstance().currentTime(), kinds, mTimeZoneInMinute, mDstOffsetInMinute, mTzProvider);
		CasioLib.getInstance().getDBHelper().insertConnectionHistory(this, history);
	}
	/**
	 * 接続履歴を取得.
	 * @return 接続履歴リスト
	 */
	public List<ConnectionHistory> getConnectionHistory() {
		// Each call queries the database through the helper; the result is not cached here.
		return CasioLib.getInstance().getDBHelper().getConnectionHistoryList(this);
	}

	/** タイムゾーンの取得元. */
	public static enum TzProvider {
		UNKNOWN(-1),	// 不明
		DEVICE(0),	// デバイス
		TZ_LIB(1);	// ライブラリ
		TzProvider(final int value){
	        mValue = value;
	    }
	    /**
	     * 値を取得する.
	     * @return 値
	     */
	    public int getValue() {
	        return mValue;
	    }
	    /** 有効値. */
	    private final int mValue;

		/**
		 * Reverse lookup by stored value; any value without a match, such as 2, yields UNKNOWN
		 * rather than null.
		 */
		public static TzProvider getTzProvider(int value) {
			for (TzProvider tzProvider : TzProvider.values()) {
				if (tzProvider.getValue() == value) {
					return tzProvider;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * ペアリングされているかを返す.
	 * @return true ... ペアリング中　　false ... ペアリング停止中
	 */
	public boolean isPaired() {
		// mId starts at -1, so a watch counts as paired only after setId stores a non-negative
		// value.
		return mId >= 0L;
	}
	/**
	 * 自動接続時刻を設定.
	 * @param autoConnectTime 自動接続時刻
	 */
	public void setAutoConnectTime(final int autoConnectTime) {
		mAutoConnectTime = autoConnectTime;
	}
	/**
	 * 自動接続時刻を取得.
	 * @return 自動接続時刻
	 */
	public int getAutoConnectTime() {
		return mAutoConnectTime;
	}
	/** 自動接続履歴保存可能な件数. */
	private static final int AUTO_CONNECT_HISTORY_SIZE = Integer.MAX_VALUE;
	/** 自動接続履歴のフォーマット. */
	private static final String AUTO_CONNECT_HISTORY_FORMAT = "yyyy/MM/dd/HH:mm";
	/**
	 * 自動接続履歴を追加 (現在の日時).
	 */
	public void addAutoConnectHistory() {
		// The format yields year/month/day/hour:minute from the corrected calendar. Newest entries
		// go to index 0; the cap is Integer.MAX_VALUE, so in practice the list is not trimmed.
		String connectDate = DateFormat.format(AUTO_CONNECT_HISTORY_FORMAT, TimeCorrectInfo.getInstance().currentCalendar()).toString();
		mAutoConnectHistory.add(0, connectDate);
		if (mAutoConnectHistory.size() > AUTO_CONNECT_HISTORY_SIZE) {
			mAutoConnectHistory.remove(AUTO_CONNECT_HISTORY_SIZE);
		}
	}
	/**
	 * 自動接続履歴を設定.
	 * @param history 履歴 (新 -> 旧 の順に並んでいる必要あり)
	 */
	public void setAutoConnectHistory(final List<String> history) {
		mAutoConnectHistory.clear();

		// The caller's order is kept unchanged, so the list must already be newest-first; a null
		// list throws at size().
		if (history.size() <= AUTO_CONNECT_HISTORY_SIZE) {
			mAutoConnectHistory.addAll(history);
		} else {
			mAutoConnectHistory.addAll(history.subList(0, AUTO_CONNECT_HISTORY_SIZE));
		}
	}
	/**
	 * 自動接続履歴を取得.
	 * @return 自動接続履歴のコピー (0 = 最新)
	 */
	public List<String> getAutoConnectHistory() {
		return new ArrayList<String>(mAutoConnectHistory);
	}
	/**
	 * グーグルアナリティクスデータを設定.
	 * @param googleAnalyticsInfo 転送対象のグーグルアナリティクス情報
	 */
	public void setTransGoogleAnalyticsData(final WatchGoogleAnalyticsInfo googleAnalyticsInfo) {
		// A null info clears the stored analytics bytes but leaves both battery fields as they
		// were. Only the first byte of the latest-value array is used, and an empty array leaves
		// the latest value unchanged.
		setTransGoogleAnalyticsData(googleAnalyticsInfo == null ? null : googleAnalyticsInfo.getData());
		if (googleAnalyticsInfo != null) {
			byte[] batteryLogLatest = googleAnalyticsInfo.getBatteryLogLatest();
			if (batteryLogLatest != null && batteryLogLatest.length > 0) {
				setBatteryLogLatest(batteryLogLatest[0]);
			}
			setBatteryLogHistory(googleAnalyticsInfo.getBatteryLogHistory());
		}
	}
	/**
	 * グーグルアナリティクスデータを設定.
	 * @param googleAnalyticsData グーグルアナリティクスデータ
	 */
	public void setTransGoogleAnalyticsData(final byte[] googleAnalyticsData) {
		// Copies are taken on both set and get, so outside arrays never share storage with this
		// field.
		mTransGoogleAnalyticsData = (googleAnalyticsData == null) ? null: Arrays.copyOf(googleAnalyticsData, googleAnalyticsData.length);
	}
	/**
	 * グーグルアナリティクスデータを取得.
	 * @return グーグルアナリティクスデータのコピー
	 */
	public byte[] getTransGoogleAnalyticsData() {
		return (mTransGoogleAnalyticsData == null) ? null: Arrays.copyOf(mTransGoogleAnalyticsData, mTransGoogleAnalyticsData.length);
	}
	/**
	 * グーグルアナリティクスデータ転送時刻を設定.
	 * @param time グーグルアナリティクスデータ転送時刻
	 */
	public void setTransGoogleAnalyticsTimeForOnceADay(final long time) {
		mTransGoogleAnalyticsTimeForOnceADay = time;
	}
	/**
	 * グーグルアナリティクスデータ転送時刻を取得.
	 * @return グーグルアナリティクスデータ転送時刻
	 */
	public long getTransGoogleAnalyticsTimeForOnceADay() {
		return mTransGoogleAnalyticsTimeForOnceADay;
	}
	/**
	 * バッテリーログの履歴を取得する.
	 * @return バッテリーログ履歴のコピー
	 */
	public byte[] getBatteryLogHistory() {
		return Arrays.copyOf(mBatteryLogHistory, mBatteryLogHistory.length);
	}
	/**
	 * グーグルアナリティクスのバッテリーログ履歴を設定.
	 * <br>
	 * バッテリーログ履歴は非0,-1の値のみ有効とする
	 * @param batteryLogHistory バッテリーログの履歴リスト
	 */
	public void setBatteryLogHistory(final byte[] batteryLogHistory) {
		// A null history leaves the stored history unchanged.
		if (batteryLogHistory == null) {
			return;
		}
		// Counts the leading valid entries, stopping at the first 0 or 0xFF or after 12. For input
		// [5, 7, 0, 9] the count is 2, and 9 is never used because it follows an invalid entry.
		int setLength = 0;
		for (byte batteryLogData : batteryLogHistory) {
			if (!isEnableBatteryLogData(batteryLogData)) {
				break;
			}
			if (setLength >= mBatteryLogHistory.length) {
				break;
			}
			setLength++;
		}
		// 新しい値を先頭に詰めて、末尾からあふれた古い値は破棄
		byte[] oldBatteryLogHistory = mBatteryLogHistory.clone();
		// Old values move right by setLength; with setLength 2 the old history a..l becomes _, _,
		// a..j, and the last two old values are dropped. With setLength 0 the array is unchanged.
		System.arraycopy(oldBatteryLogHistory, 0, mBatteryLogHistory, setLength, mBatteryLogHistory.length - setLength); // 古い値をシフト
		// Fills the freed front slots, so for the example the result is 5, 7, a..j, newest first.
		System.arraycopy(batteryLogHistory, 0, mBatteryLogHistory, 0, setLength); // 新しい値を設定
	}
	/**
	 * バッテリーログの最新を取得する.
	 * @return バッテリーログ最新
	 */
	public byte getBatteryLogLatest() {
		return mBatteryLogLatest;
	}
	/**
	 * バッテリーログの最新を設定.
	 * @param batteryLogLatest バッテリーログ最新
	 */
	public void setBatteryLogLatest(final byte batteryLogLatest) {
		mBatteryLogLatest = batteryLogLatest;
	}
	/**
	 * デジタルアテンションデータ更新可否を取得.
	 * @return true:更新可能, false:不可能
	 */
	public boolean isEnableUpdateDigitalAttentionData() {
		return mEnableUpdateDigitalAttentionData;
	}
	/**
	 * デジタルアテンションデータ更新可否を設定.
	 * @param enable true:更新可能, false:不可能
	 */
	public void setEnableUpdateDigitalAttentionData(boolean enable) {
		mEnableUpdateDigitalAttentionData = enable;
	}
	/**
	 * 時刻データを取得する.
	 * @return 時刻データのコピー
	 */
	public SparseLongArray getTimeData() {
		// Returns a clone, so callers cannot change the stored time stamps.
		return mTimeData.clone();
	}
	/**
	 * 時刻データを設定.
	 * @param timeData 時刻データ
	 */
	public void setTimeData(final SparseLongArray timeData) {
		// Replaces every entry; the values are copied, so later changes to the argument do not
		// reach this object.
		mTimeData.clear();
		for (int i = 0; i < timeData.size(); i++) {
			mTimeData.put(timeData.keyAt(i), timeData.valueAt(i));
		}
	}
	/**
	 * 時刻データを取得.
	 * @param type 時刻データのタイプ
	 * @return 時刻データ
	 */
	public long getTime(final TimeDataType type) {
		// The enum's mValue is the key; SparseLongArray.get returns 0 for a missing key, so 0
		// means the time was never set.
		return mTimeData.get(type.mValue);
	}
	/**
	 * 時刻データを設定.
	 * @param type 時刻データのタイプ
	 * @param time 時刻データ
	 */
	public void setTime(final TimeDataType type, final long time) {
		mTimeData.put(type.mValue, time);
	}
	/**
	 * リモート値キャッシュを取得する.
	 * @return リモート値キャッシュ
	 */
	public RemoteValueCache getRemoteValueCache() {
		return mRemoteValueCache;
	}
	/**
	 * リモート値キャッシュを設定する.
	 * @param newCache リモート値キャッシュ
	 */
	public void setRemoteValueCache(final RemoteValueCache newCache) {
		// Runs before the replace, so copyDstDataIfEmpty receives the cache while it still holds
		// the old data. mRemoteValueCache itself stays the same object, so references from
		// getRemoteValueCache stay valid.
		newCache.copyDstDataIfEmpty(mRemoteValueCache);
		mRemoteValueCache.replaceData(newCache.getData());
	}
	/**
	 * リモート値キャッシュ(表示用)を取得する.
	 * @return リモート値キャッシュ(表示用)
	 */
	public RemoteValueCache getRemoteValueCacheForDisplay() {
		return mRemoteValueCacheForDisplay;
	}
	/**
	 * スキャン状態更新通知リスナー設定.
	 * @param listener 更新通知リスナー
	 * @param handler コールバックを実行するハンドラ
	 */
	public void setOnUpdateAdvertiseStateListener(final IOnAdvertiseStateChangedListener listener, final Handler handler) {
		// リスナーと一緒にハンドラーも書き換えているので、set前に登録されたコールバックは削除する
		if (mHandler != null) {
			// Only the pending stop task is removed; a start task already posted on the old
			// handler is not.
			mHandler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
		}
		mOnAdvertiseStateChangedListener = listener;
		mHandler = handler;
	}
	/**
	 * 他WatchInfoからAdvertise時間のみをコピー(advertise状態開始).
	 * @param src コピー対象のWatchInfo
	 */
	public void setAdvertiseTime(final WatchInfo src) {
		// Copies the connect type and end time but not mUseAdvertiseDurationOnlyOnce. It neither
		// posts a start task nor removes an existing stop task. If the source ends at now + 5000,
		// a stop is posted after 5010 ms; if the time has already passed, nothing is posted.
		mConnectType = src.mConnectType;
		mAdvertiseTime = src.mAdvertiseTime;
		long now = SystemClock.elapsedRealtime();
		Log.d(Log.Tag.OTHER, "setAdvertiseTime now=" + now + ", mAdvertiseTime=" + mAdvertiseTime);
		Handler handler = mHandler;
		// Advertise状態が継続中の場合のみ終了通知を予約する
		if (now < mAdvertiseTime && handler != null) {
			handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, (mAdvertiseTime - now) + CALLBACK_DELAY);
		}
	}
	/**
	 * Advertise時間を更新(advertise状態開始).
	 * @param connectType 接続先のタイプ
	 */
	public void updateAdvertiseTime(final GattClientService.ConnectType connectType) {
		mConnectType = connectType;
		long now = SystemClock.elapsedRealtime();
		Handler handler = mHandler;
		Log.d(Log.Tag.OTHER, "updateAdvertiseTime now=" + now + ", mAdvertiseTime=" + mAdvertiseTime);
		// First advert after the window ended (for example at t=0): the end becomes 30000,
		// one-shot mode is set, start is posted and stop is due at 30010. A second advert at
		// t=1000 is within 3000 ms of the start, so the end becomes 4000 and consecutive mode
		// begins. A second advert at t=10000 instead stays one-shot with the end at 40000. In
		// consecutive mode each advert extends the end to now + 3000. An advert exactly at the end
		// time takes the else branch and posts no start.
		if (mAdvertiseTime < now) {
			mAdvertiseTime = now + ADVERTISE_DURATION_ONLY_ONCE;
			mUseAdvertiseDurationOnlyOnce = true;
			if (handler != null) {
				handler.post(mCallOnAdvertiseStateStartListenerTask);
			}
		} else {
			if (mUseAdvertiseDurationOnlyOnce) {
				// The window start is recovered by subtracting the 30 s one-shot span, which is
				// valid only while the flag is true, because only then was the end set as start +
				// 30000.
				long advertiseStartTime = mAdvertiseTime - ADVERTISE_DURATION_ONLY_ONCE;
				long advertiseTime = now - advertiseStartTime;
				if (advertiseTime < ADVERTISE_DURATION_CONSECUTIVE) {
					mAdvertiseTime = now + ADVERTISE_DURATION_CONSECUTIVE;
					mUseAdvertiseDurationOnlyOnce = false;
				} else {
					mAdvertiseTime = now + ADVERTISE_DURATION_ONLY_ONCE;
				}
			} else {
				mAdvertiseTime = now + ADVERTISE_DURATION_CONSECUTIVE;
			}

			if (handler != null) {
				// Keeps at most one stop pending, because the one posted below replaces it with
				// the new end time.
				handler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
			}
		}
		if (handler != null) {
			// The extra 10 ms puts the stop run after mAdvertiseTime, so isAdvertising already
			// reports false when the listener checks it.
			handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, (mAdvertiseTime - now) + CALLBACK_DELAY);
		}
	}

	/**
	 * 接続先のタイプを取得.
	 * @return 接続先のタイプ
	 */
	public GattClientService.ConnectType getConnectType() {
		return mConnectType;
	}

	/**
	 * Advertise状態かを返す.
	 * @return true：Advertise状態, false;非Advertise状態
	 */
	public boolean isAdvertising() {
		// elapsedRealtime is not affected by wall-clock changes; with the initial end time of 0
		// this is false until an advert arrives.
		return SystemClock.elapsedRealtime() < mAdvertiseTime;
	}

	/**
	 * デバッグ用文字列.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("device=");
		sb.append(mDevice);
		sb.append(", isPaired=");
		sb.append(isPaired());
		sb.append("]");
		return sb.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof WatchInfo) {
			// Only the device is compared, which matches hashCode and lets a WatchInfo serve as a
			// set or map key per device.
			return mDevice.equals(((WatchInfo) o).mDevice);
		} else {
			return false;
		}
	}
	@Override
	public int hashCode() {
		return mDevice.hashCode();
	}
	/**
	 * バッテリーログ値の判定.
	 * <br>
	 * 有効なバッテリーログは0,-1以外の値とする
	 * @param value バッテリーログ値
	 * @return true:有効なバッテリーログ,false:無効
	 */
	private static boolean isEnableBatteryLogData(byte value) {
		// (byte) 0xFF is -1, so the two invalid values are 0 and -1.
		switch (value) {
			case 0:
			case (byte) 0xFF:
				// 初期値と未設定値は無効
				return false;
			default:
				return true;
		}
	}
	/** プッシュボタン機能. */
	public static enum ButtonFunction {
		/** なし. */
		NONE(0),
		/** MUSIC 再生/停止. */
		PLAY_PAUSE(1),
		/** MUSIC 次の曲へ. */
		NEXT(2),
		/** MUSIC 前の曲へ. */
		BACK(3),
		/** MUSIC 音量+. */
		VOLUME_PLUS(4),
		/** MUSIC 音量-. */
		VOLUME_MINUS(5),
		/** オプション表示. */
		OPTIONS_DISPLAY(6);
		ButtonFunction(final int value){
	        mValue = value;
	    }
	    /**
	     * 値を取得する.
	     * @return 値
	     */
	    public int getValue() {
	        return mValue;
	    }
	    /** 有効値. */
	    private final int mValue;

		/**
		 * Unmatched values fall back to NONE rather than null.
		 */
		public static ButtonFunction getButtonFunction(int value) {
			for (ButtonFunction buttonFunction : ButtonFunction.values()) {
				if (buttonFunction.getValue() == value) {
					return buttonFunction;
				}
			}
			return NONE;
		}
	}
	/** プッシュボタン. */
	public enum Button {
		BUTTON1(0),
		BUTTON2(1),
		BUTTON3(2),
		BUTTON4(3),
		BUTTON5(4);
		Button(final int index){
	        mValue = index;
	    }
	    /** 有効値. */
	    private final int mValue;

		/**
		 * KeyCommanderServiceが返すデータ(1 - 5)からButton型を取得する.
		 * @param value KeyCommanderServiceが返すデータ
		 * @return Button型
		 */
		public static Button getButtonFromKeyCommanderServiceButtonValue(int value) {
			// Values 1 to 5 map to indexes 0 to 4, so 3 gives BUTTON3; 0, 6 or any other value
			// gives null, which callers must check.
			int index = value - 1;
			for (Button button : Button.values()) {
				if (button.mValue == index) {
					return button;
				}
			}
			return null;
		}
	}
	/**
	 * 統計情報.
	 */
	public static class StatusInfo {
		/** 集計対象日 yyyyMMdd形式 .*/
		private final int mDate;
		/** 時刻合わせ回数. */
		private int mSetTimeCount = 0;
		/** 他通信からの受信回数. */
		private int mSetTimeOtherBLECount = 0;
		/** 充電状態最新値. <br>
		 * 初期値 = 不明 */
		private int mChargePower = -1;
		/** DA用充電状態. <br>
		 * 初期値 = 不明 */
		private int mChargePowerDa = -1;
		/** 放電ピーク時間. <br>
		 * 初期値 = 不明 */
		private int mBatteryPeak = -1;
		/** 睡眠時間. <br>
		 * 初期値 = 不明 */
		private int mSleepTime = -1;
		/** GPS衛星の時刻受信時の測位回数. <br>
		 * 初期値 = 不明 */
		private int mGpsTimePlaceGetCount = -1;
		/** 時刻自動修正での各針の自動修正情報. */
		private int mAutoHandSetHands = 0;
		/** 時刻・日付合わせの種別対応フラグ：時針. */
		public final static int HAND_HT_HOUR_FLAG = 1 << 2;
		/** 時刻・日付合わせの種別対応フラグ：分針. */
		public final static int HAND_HT_MINUTE_FLAG = 1 << 1;
		/** 時刻・日付合わせの種別対応フラグ：秒針. */
		public final static int HAND_HT_SECOND_FLAG = 1;
		/**
		 * コンストラクタ.
		 * @param date 集計対象日(yyyyMMdd)
		 */
		public StatusInfo(final int date) {
			// The other fields keep their initial values, where -1 means unknown and 0 is an empty
			// count or flag set.
			mDate = date;
		}
		/**
		 * コンストラクタ.
		 * @param date 集計対象日(yyyyMMdd)
		 * @param setTimeCount 時刻合わせ回数
		 */
		public StatusInfo(final int date, final int setTimeCount) {
			mDate = date;
			mSetTimeCount = setTimeCount;
		}
		/**
		 * 基準時刻を元にUTCでのレコードの集計日を生成する.
		 * @param targetTime 基準時刻
		 * @return 集計日(yyyyMMdd)
		 */
		public static int getDateFromTime(long targetTime) {
			Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(targetTime);
			// Packs the UTC date as a decimal yyyyMMdd integer. Calendar.MONTH is zero-based, so
			// month index 0 adds 1 * 100 and index 11 adds 12 * 100.
			return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
		}
		/**
		 * 集計対象日を取得.
		 * @return 集計対象日 yyyyMMdd形式
		 */
		public int getDate() {
			return mDate;
		}
		/**
		 * 時刻合わせカウントを取得.
		 * @return 時刻合わせカウント
		 */
		public int getSetTimeCount() {
			return mSetTimeCount;
		}
		/**
		 * 時刻合わせカウントを加算.
		 * @param count 加算するカウント
		 */
		public void addSetTimeCount(final int count) {
			// Adds to the current total instead of replacing it.
			mSetTimeCount += count;
		}
		/**
		 * 他通信時刻合わせカウントを取得.
		 * @return 他通信時刻合わせカウント
		 */
		public int getSetTimeOtherBLECount() {
			return mSetTimeOtherBLECount;
		}
		/**
		 * 他通信時刻合わせカウントを設定.
		 * @param count 他通信時刻合わせカウント
		 */
		public void setSetTimeOtherBLECount(final int count) {
			mSetTimeOtherBLECount = count;
		}
		/**
		 * 充電状態最新値を取得.
		 * @return 充電状態最新値
		 */
		public int getChargePower() {
			return mChargePower;
		}
		/**
		 * 充電状態最新値を設定.
		 * @param chargePower 腕時計からの値
		 */
		public void setChargePower(final int chargePower) {
			mChargePower = chargePower;
		}
		/**
		 * DA用充電状態を取得.
		 * @return DA用充電状態
		 */
		public int getChargePowerDa() {
			return mChargePowerDa;
		}
		/**
		 * DA用充電状態を設定.
		 * @param chargePowerDa 腕時計からの値
		 */
		public void setChargePowerDa(final int chargePowerDa) {
			mChargePowerDa = chargePowerDa;
		}
		/**
		 * 放電ピーク時間を取得.
		 * @return 放電ピーク時間
		 */
		public int getBatteryPeak() {
			return mBatteryPeak;
		}
		/**
		 * 放電ピーク時間を設定.
		 * @param batteryPeak 放電ピーク時間
		 */
		public void setBatteryPeak(final int batteryPeak) {
			mBatteryPeak = batteryPeak;
		}
		/**
		 * 睡眠時間を取得.
		 * @return 睡眠時間
		 */
		public int getSleepTime() {
			return mSleepTime;
		}
		/**
		 * 睡眠時間を設定.
		 * @param sleepTime 睡眠時間
		 */
		public void setSleepTime(final int sleepTime) {
			mSleepTime = sleepTime;
		}
		/**
		 * GPS衛星時刻測位回数を取得.
		 * @return GPS衛星時刻測位回数
		 */
		public int getGpsTimePlaceGetCount() {
			return mGpsTimePlaceGetCount;
		}
		/**
		 * GPS衛星時刻測位回数を設定.
		 * @param gpsTimePlaceGetCount GPS衛星時刻測位回数
		 */
		public void setGpsTimePlaceGetCount(final int gpsTimePlaceGetCount) {
			mGpsTimePlaceGetCount = gpsTimePlaceGetCount;
		}
		/**
		 * 自動時刻修正の各針ごとの時刻自動修正情報を取得.
		 * @return 各針の時刻自動修正情報
		 */
		public int getAutoHandSetHands() {
			return mAutoHandSetHands;
		}
		/**
		 * 自動時刻修正での各針の時刻修正情報を設定.
		 * @param autoHandUpdateHands 各針の時刻修正情報
		 */
		public void setAutoHandSetHands(final int autoHandUpdateHands) {
			mAutoHandSetHands = autoHandUpdateHands;
		}
		/**
		 * 腕時計からの取得データをクリア.
		 * <br>
		 * （DA用の項目はクリアされない）
		 */
		public void clearWatchStatusData() {
			// Resets only the watch-reported counts and charge value; the five digital-attention
			// fields are reset separately by clearDigitalAttentionData.
			mSetTimeCount = 0;
			mSetTimeOtherBLECount = 0;
			mChargePower = -1;
		}
		/**
		 * DA用データのクリア.
		 */
		public void clearDigitalAttentionData() {
			// Resets to the same unknown or empty defaults the fields start with.
			mChargePowerDa = -1;
			mBatteryPeak = -1;
			mSleepTime = -1;
			mGpsTimePlaceGetCount = -1;
			mAutoHandSetHands = 0;
		}
		/**
		 * デバッグ用文字列.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(mDate);
			sb.append(" [setTimeCount=");
			sb.append(mSetTimeCount);
			sb.append(", setTimeOtherBLECount=");
			sb.append(mSetTimeOtherBLECount);
			sb.append(", chargePower=");
			sb.append(mChargePower);
			sb.append(", chargePowerDa=");
			sb.append(mChargePowerDa);
			sb.append(", batteryPeak=");
			sb.append(mBatteryPeak);
			sb.append(", sleepTime=");
			sb.append(mSleepTime);
			sb.append(", gpsTimePlaceGetCount=");
			sb.append(mGpsTimePlaceGetCount);
			sb.append(", autoHandSetHands=");
			sb.append(mAutoHandSetHands);
			sb.append("]");
			return sb.toString();
		}
	}
	/**
	 * 接続履歴.
	 */
	public static class ConnectionHistory {
		/** GTS時刻. */
		private final TimeCorrectInfo.GtsTime mGtsTime;
		/** 接続種別. */
		private final int mKinds;
		/** タイムゾーン (分). */
		private final int mTimeZoneInMinute;
		/** DST Offset (分). */
		private final int mDstOffsetInMinute;
		/** タイムゾーン取得元. */
		private final TzProvider mTzProvider;

		/**
		 * コンストラクタ.
		 * @param gtsTime GTS時刻
		 * @param kinds 接続種別
		 * @param tzInMinute 分単位のタイムゾーン
		 * @param dstOffsetInMinute 分単位のDST Offset
		 * @param tzProvider タイムゾーン取得元
		 */
		public ConnectionHistory(final TimeCorrectInfo.GtsTime gtsTime, final int kinds, final int tzInMinute, final int dstOffsetInMinute, final TzProvider tzProvider) {
			// Every field is final, so a history entry is a fixed snapshot taken when it is saved.
			mGtsTime = gtsTime;
			mKinds = kinds;
			mTimeZoneInMinute = tzInMinute;
			mDstOffsetInMinute = dstOffsetInMinute;
			mTzProvider = tzProvider;
		}
		/**
		 * GTS時刻を取得.
		 * @return GTS時刻
		 */
		public TimeCorrectInfo.GtsTime getGtsTime() {
			return mGtsTime;
		}
		/**
		 * 接続種別を取得.
		 * @return 接続種別
		 */
		public int getKinds() {
			return mKinds;
		}
		/**
		 * タイムゾーンを取得.
		 * @return タイムゾーン
		 */
		public int getTimeZoneInMinute() {
			return  mTimeZoneInMinute;
		}
		/**
		 * DST Offsetを取得.
		 * @return DST Offset
		 */
		public int getDstOffsetInMinute() {
			return  mDstOffsetInMinute;
		}
		/**
		 * タイムゾーン取得元を取得.
		 * @return タイムゾーン取得元
		 */
		public TzProvider getTzProvider() {
			return  mTzProvider;
		}
		/** フォーマット. */
		private static final CharSequence FORMAT = "yyyy/MM/dd/HH:mm";
		/**
		 * デバッグ用の文字列.
		 */
		@Override
		public String toString() {
			// The date is shown in TimeCorrectInfo's default time zone, not in the zone recorded
			// in this entry.
			Calendar cal = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getInstance().getDefaultTimeZone(), getGtsTime().getTime());
			TimeCorrectInfo.GtsTime gtsTime = getGtsTime();
			String connectionType;
			// Kinds 1 and 5 share the Reconnect label; any value outside 0 to 5 prints "-".
			switch (getKinds()) {
			case 0:
				connectionType = "Pairing";
				break;
			case 1:
			case 5:
				connectionType = "Reconnect";
				break;
			case 3:
				connectionType = "AutoTimeConnection";
				break;
			case 4:
				connectionType = "GetTime";
				break;
			case 2:
				connectionType = "FindMe";
				break;
			default:
				connectionType = "-";
				break;
			}
			StringBuilder sb = new StringBuilder(256);
			sb.append(DateFormat.format(FORMAT, cal).toString());
			sb.append(" ");
			sb.append(connectionType);
			// Only NTP and GPS times carry an offset; DEVICE prints a note, and any other provider
			// adds nothing.
			switch (gtsTime.getTimeProvider()) {
			case NTP:
				sb.append(" NTP Offset:");
				sb.append(gtsTime.getOffset());
				break;
			case GPS:
				sb.append(" GPS Offset:");
				sb.append(gtsTime.getOffset());
				break;
			case DEVICE:
				sb.append(" No Offset (Device Time)");
				break;
			default:
				break;
			}
			// The second line appears only when the zone source is known. With TZ_LIB, a zone of
			// 540 and DST 0, it prints TimeZone (Lib), then GMT with the util's rendering of 540,
			// then DST Offset:0min.
			if (getTzProvider() != TzProvider.UNKNOWN) {
				sb.append("\n");
				switch (getTzProvider()) {
				case DEVICE:
					sb.append("TimeZone (Device)");
					break;
				case TZ_LIB:
					sb.append("TimeZone (Lib)");
					break;
				default:
					break;
				}
				sb.append(" GMT");
				sb.append(CasioLibUtil.getTimeZone(getTimeZoneInMinute()));
				sb.append(" DST Offset:");
				sb.append(getDstOffsetInMinute());
				sb.append("min");
			}
			return sb.toString();
		}
	}

	/**
	 * 当オブジェクトのAdvertise状態が更新された際にコールされる通知リスナー.
	 */
	public interface IOnAdvertiseStateChangedListener {
		/**
		 * Watchのスキャン状態更新通知.
		 * @param watchInfo スキャン状態更新のWatchInfoインスタンス
		 */
		void onChangedAdvertiseState(final WatchInfo watchInfo);
	}
	/** advertise状態開始を通知する処理. */
	private final Runnable mCallOnAdvertiseStateStartListenerTask = new Runnable() {

		@Override
		public void run() {
			// The start and stop tasks call the same callback; the listener tells the two apart
			// only by calling isAdvertising. The field is read once into a local, so the null
			// check and the call use the same reference.
			Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Start - " + mDevice.toString());
			IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
			if (listener != null) {
				listener.onChangedAdvertiseState(WatchInfo.this);
			}
		}
	};
	/** advertise状態終了を通知する処理. */
	private final Runnable mCallOnAdvertiseStateStopListenerTask = new Runnable() {
		@Override
		public void run() {
			// This is the task that setAdvertiseTime and updateAdvertiseTime post, and that
			// updateAdvertiseTime and the listener setter remove, so moving this field's value
			// elsewhere would break cancellation by removeCallbacks.
			Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Stop - " + mDevice.toString());
			IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
			if (listener != null) {
				listener.onChangedAdvertiseState(WatchInfo.this);
			}
		}
	};
}
