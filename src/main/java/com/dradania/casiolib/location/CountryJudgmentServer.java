/*
 * Works out which of four country categories (CN, TW, KR or other) the device is in, and caches
 * the result for getCountryType(). start() runs one check at once, schedules repeats through the
 * service, and registers a network-provider location listener. Each check takes a GpsClient fix
 * and, when the fix is under 15 minutes old, asks TzLib. The TzLib result is used only if its
 * offset matches the device's raw offset. Otherwise it falls back to GeoPlugin on the
 * single-thread executor, then to MaxMind posted to the UI handler. Every result goes through
 * setCountryType, which posts to the UI handler, while reads of the volatile field may come from
 * any thread.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.GpsClient.IOnGpsLoadListener;
import com.dradania.casiolib.gts.GpsClient.UseType;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.casio.tzlibandroid.TzLibApi;
import jp.co.casio.tzlibandroid.TzLibApi.TzInfo;

/**
 * 国判定サーバ
 *
 * 位置情報を手掛かりに国区分が決定される。
 *
 * 判定方法は以下の手順で試行される。
 * 		1) Android標準の位置情報とTZLib（OSのタイムゾーンとの整合性を確認）
 * 		2) Geoplugin
 * 		3) MaxMind
 */
public class CountryJudgmentServer {

	/** 国判定の更新間隔（ms） */
	private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(60);
	/** 位置情報の有効期間（nsec） */
	private static final long LOCATION_PASSED_TIME_NANOS = TimeUnit.MINUTES.toNanos(15);
	/** Android側の位置情報更新時間 */
	private static final long ALWAYS_UPDATE_MIN_TIME = TimeUnit.HOURS.toMillis(3);
	/** Android側の位置情報更新距離 */
	private static final long ALWAYS_UPDATE_MIN_DISTANCE = 10 * 1000;

	/** 中国みなし判定エリア 北緯54度 */
	private static final double DEEMED_CHINA_JUDGE_NORTH = 54;
	/** 中国みなし判定エリア 北緯18度 */
	private static final double DEEMED_CHINA_JUDGE_SOUTH = 18;
	/** 中国みなし判定エリア 東経72度 */
	private static final double DEEMED_CHINA_JUDGE_EAST = 72;
	/** 中国みなし判定エリア 東経135度 */
	private static final double DEEMED_CHINA_JUDGE_WEST = 135;

	/** サービス */
	private final GattClientService mService;
	/** スレッド実行器 */
	private final ExecutorService mExecutor;
	/** UIスレッドのHandler */
	private final Handler mUiHandler;
	/** 位置情報マネージャ */
	private final LocationManager mLocationManager;
	/**
	 * Non-null means location updates were already requested, which makes later calls to
	 * startAlwaysUpdateIfNeeded return early.
	 */
	private AlwaysUpdateLocationListener mAlwaysUpdateLocationListener = null;
	/** 現在の国設定 */
	private volatile CountryType mCurrentCountryType = CountryType.UNKNOWN;

	/**
	 * 国区分
	 * 	中国（大陸）、台湾、韓国、その他の国
	 *
	 */
	public enum CountryType {
		/** 中国 */
		CN("CN"),
		/** 台湾 */
		TW("TW"),
		/** 韓国 */
		KR("KR"),
		/** その他 */
		OTH("OTH"),

		/**
		 * Initial cached value, and the result that makes every caller fall through to the next
		 * judgment method.
		 */
		UNKNOWN("99"),
		;

		/** 国コード */
		private final String mCountryCode;

		/**
		 * コンストラクタ
		 *
		 * @param aCode 国コード
		 */
		CountryType(final String aCode) {
			mCountryCode = aCode;
		}

		/**
		 * 国コードを取得する
		 *
		 * @return  国コード
		 */
		public String getCountryCode() {
			return mCountryCode;
		}

		/**
		 * 国コードから国区分を特定する
		 *
		 * @param aCode 国コード
		 * @param aDefaultCountryType 国コードに対応する国区分が存在しない場合に使用するデフォルトの国区分
		 * @return 国区分
		 */
		public static CountryType getCountryTypeFromCountryCode(final String aCode, final CountryType aDefaultCountryType) {
			// Linear, case-sensitive scan over all constants. "KR" gives KR, "JP" or null gives
			// the default, and "99" gives UNKNOWN because UNKNOWN is among values().
			CountryType ret = aDefaultCountryType;
			for (final CountryType countryType : values()) {
                if (countryType.getCountryCode().equals(aCode)) {
                    ret = countryType;
                    break;
                }
			}
			return ret;
		}
	}

	/**
	 * 国判定結果取得のためのリスナー
	 *
	 */
	public interface IOnCountryTypeResultListener {
		/**
		 * 国判定結果取得を待つメソッド
		 *
		 * @param aCountryType 国区分
		 */
		void onCountryTypeResult(CountryType aCountryType);
	}

	/**
	 * コンストラクタ
	 *
	 * @param aService GATTクライアントサービス
	 * @param aUiHandler Handler
	 */
	public CountryJudgmentServer(final GattClientService aService, final Handler aUiHandler) {
		mService = aService;
		// A single worker runs GeoPlugin lookups one at a time, in submission order, and off the
		// caller's thread.
		mExecutor = Executors.newSingleThreadExecutor();
		mUiHandler = aUiHandler;

		// Can be null, so startAlwaysUpdateIfNeeded and stopAlwaysUpdate both check it before use.
		mLocationManager = (LocationManager)mService.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 国判定サーバの処理を開始する
	 */
	public void start() {
		// The first judgment runs here right away. The scheduled task is keyed by a string that
		// close() must repeat exactly to cancel it, and UPDATE_INTERVAL (60 minutes) is passed for
		// both timing arguments.
		update();
		mService.schedule("private/country_judgment", new Runnable() {

			@Override
			public void run() {
				update();
			}
		}, UPDATE_INTERVAL, UPDATE_INTERVAL);
		// Public so a caller can retry after location permission is granted; it does nothing if a
		// listener is already registered.
		startAlwaysUpdateIfNeeded();
	}

	/**
	 * 国判定サーバの処理を停止する
	 */
	public void close() {
		// Cancels the schedule first, then shuts the executor; a check still in flight reaches
		// loadFromWebAPI, whose isShutdown test drops the web step.
		mService.cancel("private/country_judgment");
		mExecutor.shutdown();
		stopAlwaysUpdate();
	}

	/**
	 * 国区分を設定する
	 *
	 * @param aCountryType 国区分
	 */
	private void setCountryType(final CountryType aCountryType) {
		// Writes are applied on the UI thread in post order, so a result found on the executor
		// thread shows up in getCountryType only after the post runs.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(Tag.OTHER, "CountryJudgmentServer setCountryType() type=" + aCountryType);
				mCurrentCountryType = aCountryType;
			}
		});
	}

	/**
	 * キャッシュされた国区分を返す
	 *
	 * @return 国区分
	 */
	public CountryType getCountryType() {
		// Returns UNKNOWN until the first posted result has run.
		return mCurrentCountryType;
	}

	/**
	 * 国区分を取得する
	 *
	 * @param aContext Context
	 * @param aLatitude 緯度
	 * @param aLongitude 経度
	 * @return 国区分
	 */
	public static CountryType getCountryType(final Context aContext, final double aLatitude, final double aLongitude) {
		// はじめはTZLibでタイムゾーンから判定
		CountryType ret = getCountryTypeFromTZLib(aLatitude, aLongitude, true);
		// TzLib is asked with the offset check on, so a device whose raw offset differs from
		// TzLib's offset gets UNKNOWN here.
		Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() TZ Lib=" + ret);

		// 判定できなかった場合はWebServiceで判定
		if (ret == CountryType.UNKNOWN) {
			// ただし、中国みなし判定エリアの場合のみ
			if (isDeemedChina(aLatitude, aLongitude)) {
				// WebService接続でGeopluginで判定
				if (CasioLibUtil.isEnableNetwork(aContext)) {
					// Blocking HTTP on the caller's thread, bounded by 5-second connect and read
					// timeouts; any failure yields UNKNOWN.
					ret = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
					Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() geoPlugin=" + ret);
				} else {
					// WebService接続できない場合は判定なし
					Log.d(Tag.OTHER, "CountryJudgmentServer isEnableNetwork is false.");
				}
			} else {
				// 中国みなし判定エリア外であればその他
				ret = CountryType.OTH;
				// Example: latitude 35.7, longitude 139.7 fails the 72 to 135 longitude bound, so
				// OTH is chosen without any network access.
				Log.d(Tag.OTHER, "CountryJudgmentServer isDeemedChina is false.");
			}
		}

		// Still UNKNOWN only when TzLib gave none inside the area and there was no network.
		return ret;
	}

	/**
	 * 国判定用緯度経度から国判定を行う
	 */
	private void update() {
		loadFromLocation();
	}

	/**
	 * Android標準の位置情報から国判定を行う
	 */
	private void loadFromLocation() {
		Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation()");
		// The last known fix is read first and handed to loadLocation together with the listener.
		final Location lastKnownLocation = GpsClient.getLastKnownLocation(mService, UseType.OTHER);
		new GpsClient(mService, mService.getServiceHandler(), UseType.OTHER).loadLocation(new IOnGpsLoadListener() {
			@Override
			public void onLoad(final Location aLocation) {
				Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation() onLoad location=" + aLocation);
				// A null or stale fix gives UNKNOWN here, which sends the check to the web
				// lookups.
				final CountryType type = getCountryTypeFromTZLib(aLocation);
				if (type == CountryType.UNKNOWN) {
					// OSのタイムゾーンとの整合性が取れなかった場合はWebServiceで判定
					loadFromWebAPI();
				} else {
					setCountryType(type);
				}
			}
		}, lastKnownLocation);
	}

	/**
	 * 位置情報の有効性をチェックし、有効な場合はタイムゾーンから国区分を判定する
	 *
	 * @param aLocation 位置情報
	 * @return 国区分
	 */
	private static CountryType getCountryTypeFromTZLib(final Location aLocation) {
		CountryType ret = CountryType.UNKNOWN;
		if (aLocation != null) {
			// Age is taken from the elapsed-realtime clock, so wall-clock changes do not affect
			// it. Example: a fix from 20 minutes ago gives 1200 s, which is over 900 s, so the
			// result is UNKNOWN.
			final long locPassedTime = SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos();

			Log.d(Tag.OTHER,
			    "CountryJudgmentServer checkAvailableLocation() locPassedTime="
			        + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
			// The comparison is strict, so a fix exactly 15 minutes old is still used.
			if (LOCATION_PASSED_TIME_NANOS < locPassedTime) {
				// 最新の位置情報以外の場合は判定なし
			} else {
				ret = getCountryTypeFromTZLib(aLocation.getLatitude(), aLocation.getLongitude(), true);
			}
		}
		return ret;
	}

	/**
	 * 緯度経度からタイムゾーンを判定し、国判定の結果とOSのタイムゾーンとが同じかを判定する
	 *
	 * @param aLatitude 緯度
	 * @param aLongitude 経度
	 * @param aIsCheckTimezone OSのタイムゾーンとの整合性を確認するか
	 * @return 国区分
	 */
	private static CountryType getCountryTypeFromTZLib(final double aLatitude,
	                                                   final double aLongitude,
	                                                   final boolean aIsCheckTimezone) {
		CountryType ret = CountryType.UNKNOWN;

		// TzLib is given the corrected current time in a UTC calendar, so the offset it returns is
		// for the present moment.
		Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
		cal.setTime(TimeCorrectInfo.getInstance().currentDate());
		final TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLatitude, aLongitude, cal);

		// On failure the result is UNKNOWN, whatever aIsCheckTimezone says.
		if(tzInfo.isSuccess == false) {
			Log.d(Tag.OTHER, "CountryJudgmentServer checkAvailableLocation() cannot access tzlib.");
			// TZLibにアクセスできない場合は判定失敗
		} else {
			// TZLibが利用可能な場合はタイムゾーンの一致を確認する
			final int tzlibMinutes = tzInfo.timezoneCorrectMin;
			boolean isTimezoneMatched = true;

			if(aIsCheckTimezone) {
				final TimeZone timezone = TimeCorrectInfo.getDeviceTimeZone();
				// getRawOffset excludes daylight saving time. Example: a UTC+8 zone gives
				// 28,800,000 ms, which is 480 minutes; if TzLib reports 540, the match fails and
				// the result is UNKNOWN.
				final int tzMinutes = (int)(TimeUnit.MILLISECONDS.toMinutes(timezone.getRawOffset()));
				Log.d(Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromTZLib() timezone os=" + tzMinutes + ", tzlib=" + tzlibMinutes + ", radioId=" + tzInfo.radioId);
				if(tzMinutes != tzlibMinutes) {
					isTimezoneMatched = false;
				}
			} else {
				Log.d(Tag.BLUETOOTH,
					"CountryJudgmentServer getCountryTypeFromTZLib() timezone  tzlib=" + tzlibMinutes + ", radioId=" + tzInfo.radioId);
			}

			// タイムゾーンが一致するか、タイムゾーン検査をしない場合のみ処理が進む
			if(isTimezoneMatched) {
				// radioId 3 gives CN whatever the offset. radioId 2 with 480 minutes gives TW,
				// radioId 2 with 540 gives UNKNOWN (which leads to a web lookup), and anything
				// else, such as 540 with radioId 0, gives OTH. KR never comes from this method.
				if (tzInfo.radioId == 3) {
					ret = CountryType.CN;
				} else if (tzlibMinutes == TimeUnit.HOURS.toMinutes(8) && tzInfo.radioId == 2) {
					ret = CountryType.TW;
				} else if (tzlibMinutes == TimeUnit.HOURS.toMinutes(9) && tzInfo.radioId == 2) {
					// UTC+9かつradioId=2の場合はTZLib単体で判定せずUNKNOWN
					ret = CountryType.UNKNOWN;
				} else {
					ret = CountryType.OTH;
				}
			}
		}
		return ret;
	}

	/**
	 * WebAPIで国判定を行う
	 */
	private void loadFromWebAPI() {
		// Calling execute on a shut-down executor would throw RejectedExecutionException, so after
		// close() the web step is skipped and the cached value stays.
		if(mExecutor.isShutdown()) {
			return;
		}

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Asks GeoPlugin without coordinates, using the bare service URL.
				CountryType type = GeoPluginCountryAccessor.requestCountry();
				if (type == CountryType.UNKNOWN) {
					// Geopluginでエラーの場合は、MaxMindで判定を行う
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							MaxmindCountryAccessor.requestCountry(mService, new IOnCountryTypeResultListener() {
								@Override
								public void onCountryTypeResult(final CountryType aCountryType) {
									setCountryType(aCountryType);
								}
							});
						}
					});
				} else {
					setCountryType(type);
				}
			}
		});
	}

	/**
	 * 位置情報の常時更新が可能かを確認する。<br>
	 * 位置情報マネージャが無い場合、リスナー登録済みの場合、位置情報の権限が無い場合は何も行わない。
	 *
	 * 以下のいずれかの権限が必要。
	 * android.permission.ACCESS_FINE_LOCATION
	 * android.permission.ACCESS_COARSE_LOCATION
	 */
	public void startAlwaysUpdateIfNeeded() {
		if (mLocationManager == null) {
			return;
		}
		if (mAlwaysUpdateLocationListener != null) {
			return;
		}
		// Returns only when both permissions are missing; either one is enough to proceed.
		if (ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
			    && ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		Log.d(Tag.OTHER, "CountryJudgmentServer startAlwaysUpdateIfNeeded()");
		mAlwaysUpdateLocationListener = new AlwaysUpdateLocationListener();
		// Network provider with a minimum of 3 hours and 10,000 metres between updates. With no
		// Looper argument, callbacks arrive on the Looper of the calling thread.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ALWAYS_UPDATE_MIN_TIME, ALWAYS_UPDATE_MIN_DISTANCE, mAlwaysUpdateLocationListener);
	}

	/**
	 * Android側で常に位置情報が更新されるようにすることをやめる
	 */
	private void stopAlwaysUpdate() {
		if (mLocationManager == null
		        || mAlwaysUpdateLocationListener == null) {
			return;
		}

		// Reached only when a listener was registered; it stops the callbacks to that listener.
		mLocationManager.removeUpdates(mAlwaysUpdateLocationListener);
	}

	/**
	 * 中国みなし判定エリアかの確認。
	 *
	 * @param aLatitude 緯度
	 * @param aLongitude 経度
	 * @return true:中国みなし判定エリア内false：中国みなし判定エリア外
	 */
	private static boolean isDeemedChina(final double aLatitude , final double aLongitude){
		// Inclusive box from latitude 18 to 54 and longitude 72 to 135. Example: 39.9, 116.4 is
		// inside, while 10.0, 116.4 is outside.
		return (DEEMED_CHINA_JUDGE_SOUTH <= aLatitude && aLatitude  <= DEEMED_CHINA_JUDGE_NORTH )
				&& (DEEMED_CHINA_JUDGE_EAST <= aLongitude && aLongitude <= DEEMED_CHINA_JUDGE_WEST );
	}

	/**
	 * Android側の位置情報更新リスナー
	 *
	 */
	private class AlwaysUpdateLocationListener implements LocationListener {

		/*
		 * (非 Javadoc)
		 *
		 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(final Location aLocation) {
			Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onLocationChanged location=" + aLocation);
			// Same steps as the GpsClient callback in loadFromLocation, so a fix older than 15
			// minutes also goes to the web lookups.
			final CountryType type = getCountryTypeFromTZLib(aLocation);
			if (type == CountryType.UNKNOWN) {
				loadFromWebAPI();
			} else {
				setCountryType(type);
			}
		}

		/*
		 * (非 Javadoc)
		 *
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
		 */
		@Override
		public void onStatusChanged(final String aProvider, final int aStatus, final Bundle aExtras) {
			// Only logged; provider status changes do not touch the cached country type.
			Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onStatusChanged");
		}

		/*
		 * (非 Javadoc)
		 *
		 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		@Override
		public void onProviderEnabled(final String aProvider) {
			Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderEnabled");
		}

		/*
		 * (非 Javadoc)
		 *
		 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		@Override
		public void onProviderDisabled(final String aProvider) {
			// Only logged; registration stays in place until close().
			Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderDisabled");
		}

	}
}
