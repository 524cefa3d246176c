/*
 * Decides whether Japan-only sensor settings may be offered by combining the system locale with
 * the home-time city or with a world-time city. The home-time check reads the city info for the
 * device time zone. For city number 65533 it instead uses the last cached location and a TzLibApi
 * time-zone lookup. With no cached location it starts a location fetch whose result is ignored, so
 * the answer stays false until a later call finds the cache filled. Both checks return false at
 * the first condition that fails and log the reason.
 */
package com.dradania.casiolib.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;

import java.util.Locale;
import java.util.TimeZone;

import jp.co.casio.tzlibandroid.TzLibApi;

/**
 * 位置関連共通クラス
 */
public class LocationUtils {

	// コンストラクタ
	private LocationUtils() {
	}

	/**
	 * システムの言語が日本かどうかを取得する。
	 * 
	 * @return　システムの言語が日本語の場合はtrueを返す
	 */
	public static boolean isJapanOnSystemLocale() {
		Locale locale = Locale.getDefault();
		// Matches only the exact locales ja_JP and ja; Japanese with any other country or variant
		// gives false.
		return (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale));
	}
	
	/**
	 * 設定時刻が日本に設定しているかどうかを取得する。
	 * 日本以外の場合は、センサー設定表示では使用しないようにするため。
	 * 
	 * @param context コンテキスト
	 * @param handler 位置情報取得に使用するハンドラ
	 * @return　ＯＳ設定にて日本の場合はtrueを返す
	 */
	public static boolean isJapanForHomeTimeOnSensorSettings(Context context, Handler handler) {
		/* 
		 * ＯＳの言語は日本であること
		 */
		if (!isJapanOnSystemLocale()) {
			Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() locale is not japan. locale=" + Locale.getDefault());
			return false;
		}
		
		/*
		 * 地域が日本であること
		 */
		TimeZone homecity = TimeCorrectInfo.getDeviceTimeZone();
		CityInfo cityinfo = DstWatchStateValuesCreator.getHTCityInfo(homecity);
		// City number 65533 takes the location-based path described below; any other number is
		// judged by its display city name.
		if (cityinfo.getCityNo() == 65533) {
			// 地域がＯＳ参照の場合は地域ＤＢを使うのでＯＳが言語日本でもＴｏｋｙｏになるとは限らないので
			// 仕方がないが位置情報よりタイムゾーン情報を取得して判定することにする。
			// 位置情報はキャッシュがあるなら使用し、なければ位置情報を取得しに行くが、未設定も他設定と
			// 同様となるので一旦センサー設定非表示にし、現在地での位置情報取得後に対応することとする。
			Location lastLocation = GpsClient.getLastKnownLocation(context, GpsClient.UseType.OTHER);
			if (lastLocation == null) {
				Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() location cache is null.");
				// The fetch only fills the location cache for a later call: the listener does
				// nothing, and this call returns false either way.
				GpsClient gpsClient = new GpsClient(context, handler, GpsClient.UseType.OTHER);
				gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
					@Override
					public void onLoad(Location location) {
						// キャッシュがないので何もしない
					}
				},null);
				return false;
			}
			// Coordinates come from the cache, and the lookup time comes from TimeCorrectInfo's
			// current calendar.
			TzLibApi.TzInfo info = TzLibApi.getInstance().getTzInfo(
					lastLocation.getLatitude(), lastLocation.getLongitude(),
					TimeCorrectInfo.getInstance().currentCalendar());
			// A failed lookup counts as not Japan rather than falling back to the city info.
			if (!info.isSuccess) {
				Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() failed access tz_lib.");
				return false;
			}
			// 日本の DST ID であること
			if (info.dstId.intValue() != 38) {
				Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() tz_lib dstId=" + info.dstId);
				return false;
			}
			Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() setting is japan on tz_lib.");
		} else {
			// ＯＳ参照でないなら選択表示と同じだが、TOKYOかそれとも日本で良い
			if (!"TOKYO".equals(cityinfo.getDisplayCity()) && !"JAPAN".equals(cityinfo.getDisplayCity())) {
				Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() os city is not japan. city="
						+ cityinfo.getDisplayCity());
				return false;
			}
			Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() setting is japan on system.");
		}
		return true;
	}

	/**
	 * 世界時刻が日本に設定しているかどうかを取得する。
	 * 日本以外の場合は、センサー設定表示では使用しないようにするため。
	 * 
	 * @param wtCity 世界時刻の都市情報
	 * @return　世界時刻の都市が日本の場合はtrueを返す
	 */
	public static boolean isJapanForWorldTimeOnSensorSettings(CityInfo wtCity) {
		/* 
		 * ＯＳの言語は日本であること
		 */
		if (!isJapanOnSystemLocale()) {
			Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() locale is not japan. locale="
					+ Locale.getDefault());
			return false;
		}
		
		/*
		 * 地域が日本であること
		 */
		if (!("Japan".equals(wtCity.getCountry()))) {
			Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() wt city is not japan. country="
					+ wtCity.getCountry());
			return false;
		}
		Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() wt city is japan.");
		return true;
	}
}
