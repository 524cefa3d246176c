/*
 * Asks the GeoPlugin web service for a country code and maps it to a CountryType. Both public
 * methods build a URL from the configured server address, with the constant as fallback, either
 * bare or with lat, long and format=json query parameters. Both then go through the private URL
 * overload, which sends a GET with 5-second timeouts and passes a 200 response body to
 * parseResponse. A bad URL, network error, non-200 status or missing key all end as UNKNOWN, while
 * a code with no matching category maps to OTH.
 */
package com.dradania.casiolib.location;

import android.net.Uri.Builder;

import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.location.CountryJudgmentServer.CountryType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.ServerUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Geo Plugin を使用した国判定を実装するクラス
 *
 *
 */
public class GeoPluginCountryAccessor {
	/** GeoPluginのURL */
	private static final String GEO_PLUGIN_URL = "https://www.geoplugin.net/json.gp";
	/** GeoPluginのURL(位置情報指定) */
	private static final String GEO_PLUGIN_URL_WITH_LOCATION = "https://www.geoplugin.net/extras/location.gp";

	/** タイムアウト時間 5秒 */
	private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

	/** Responseのcountry code key */
	private static final String KEY_GEO_PLUGIN_COUNTRY_CODE = "geoplugin_countryCode";

	/** URL へのパラメータ名 緯度 */
	private static final String GEO_PLUGIN_URL_PARAM_LATITUDE = "lat";
	/** URL へのパラメータ名 経度 */
	private static final String GEO_PLUGIN_URL_PARAM_LONGITUDE = "long";
	/** URL へのパラメータ名 フォーマット */
	private static final String GEO_PLUGIN_URL_PARAM_FORMAT = "format";
	/** URL へのパラメータ名 フォーマット（JSON） */
	private static final String GEO_PLUGIN_URL_PARAM_FORMAT_JSON = "json";
	/** URLエンコードの文字コード */
	private static final String ENCODE_CHARSET = "UTF-8";

	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private GeoPluginCountryAccessor() {
	}

	/**
	 * 現在の国判定を行う
	 *
	 * @return 判定結果
	 */
	public static CountryType requestCountry() {
		try {
			// GEO_PLUGIN_URLを指定し、国判定を実行する
			return requestCountry(new URL(CasioLibConfig.getServerUrl("geoplugin_url", GEO_PLUGIN_URL)));
		} catch (Exception e) {
			Log.w(Tag.OTHER, "catch:", e);
			return CountryType.UNKNOWN;
		}
	}

	/**
	 * 緯度経度を指定し国判定を行う
	 * <p>
	 * 東経／北緯はプラス（＋）、
	 * 西経／南緯はマイナス（−）で表現
	 * 
	 * @param aLatitude 緯度
	 * @param aLongitude 経度
	 * @return 判定結果
	 */
	public static CountryType requestCountry(double aLatitude, double aLongitude) {
		final Builder b = new Builder();
		// The builder has no scheme or host, so toString() yields only the query. Example: 39.9
		// and 116.4 give "?lat=39.9&long=116.4&format=json", which is appended to the location
		// URL.
		b.appendQueryParameter(GEO_PLUGIN_URL_PARAM_LATITUDE, String.valueOf(aLatitude));
		b.appendQueryParameter(GEO_PLUGIN_URL_PARAM_LONGITUDE, String.valueOf(aLongitude));
		b.appendQueryParameter(GEO_PLUGIN_URL_PARAM_FORMAT, GEO_PLUGIN_URL_PARAM_FORMAT_JSON);

		try {
			// GEO_PLUGIN_URL_WITH_LOCATIONを指定し、国判定を実行する
			return requestCountry(new URL(CasioLibConfig.getServerUrl("geoplugin_location_url", GEO_PLUGIN_URL_WITH_LOCATION) + b.toString()));
		} catch (Exception e) {
			Log.w(Tag.OTHER, "catch:", e);
			return CountryType.UNKNOWN;
		}
	}

	/**
	 * 指定したURLに接続して国コードを取得し、国判定を行う
	 *
	 * @param aUrl
	 *            URL
	 * @return 判定結果
	 */
	private static CountryType requestCountry(final URL aUrl) {
		HttpURLConnection con = null;
		CountryType ret = CountryType.UNKNOWN;
		try {
			Log.d(Tag.OTHER, "GeoPluginCountryAccessor requestCountry url: " + aUrl);
			con = (HttpURLConnection) aUrl.openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();
			final int code = con.getResponseCode();
			// The body is read before the status is checked. For status codes of 400 and above,
			// getInputStream throws, and the catch below returns UNKNOWN.
			final String responseData = ServerUtil.convertToString(con.getInputStream());
            Log.d(Tag.OTHER, "GeoPluginCountryAccessor requestCountry HttpStatusCode: " + code);
            Log.d(Tag.OTHER, "GeoPluginCountryAccessor requestCountry ResponseData: " + responseData);
			switch (code) {
			case HttpURLConnection.HTTP_OK:
				ret = parseResponse(responseData);
				break;
			// A success code other than 200, such as 204, leaves the result UNKNOWN.
			default:
				break;
			}
		} catch (Exception aE) {
			Log.d(Tag.OTHER, "catch:" + aE.getMessage());
		} finally {
			if (con != null) {
				// Runs on every path, including exceptions, so the connection is released even
				// when parsing fails.
				con.disconnect();
			}
		}
		return ret;
	}
	
	/**
	 * JSONのレスポンスをパースし、国コードを取得し、国判定を行う
	 * @param aResponseData レスポンスデータ
	 * @return 判定結果
	 * @throws Exception パースまたはデコードに失敗した場合
	 */
	private static CountryType parseResponse(final String aResponseData) throws Exception {
		final JSONObject json = new JSONObject(aResponseData);
		// getString throws when the key is absent. The exception reaches the caller's catch, and
		// the result becomes UNKNOWN.
		final String code = json.getString(KEY_GEO_PLUGIN_COUNTRY_CODE);
		final String countryCode = URLDecoder.decode(code, ENCODE_CHARSET);
		// Unlisted codes fall back to OTH rather than UNKNOWN. Example: "JP" gives OTH, while "TW"
		// gives TW.
		final CountryType ret = CountryType.getCountryTypeFromCountryCode(countryCode, CountryType.OTH);
		Log.d(Tag.OTHER, "GeoPluginCountryAccessor parseResponse countryCode=" + countryCode + ", ret=" + ret);
		return ret;
	}
}
