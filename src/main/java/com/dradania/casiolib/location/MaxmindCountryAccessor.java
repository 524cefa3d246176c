package com.dradania.casiolib.location;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.location.CountryJudgmentServer.CountryType;
import com.dradania.casiolib.location.CountryJudgmentServer.IOnCountryTypeResultListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.ServerUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * MaxMind (GeoIP2 Country) を使用した国判定を実装するクラス
 * <p>
 * The service answers the country of the caller's IP address as JSON:
 * {"country": {"iso_code": "CN", ...}, ...}. Its URL is the config key
 * {@value #KEY_MAXMIND_COUNTRY_URL} of casiolib_config.properties; without it no request is made
 * and the result is UNKNOWN.
 */
public class MaxmindCountryAccessor {
	/** 設定ファイル名 */
	private static final String CONFIG_FILE_NAME = "casiolib_config.properties";
	/** 設定のキー: MaxMind の国判定 URL */
	private static final String KEY_MAXMIND_COUNTRY_URL = "maxmind_country_url";

	/** 接続・読み込みのタイムアウト時間 5秒 */
	private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
	/** 判定全体のタイムアウト時間 15秒 */
	private static final long RESULT_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

	/** Responseの国情報 key */
	private static final String KEY_COUNTRY = "country";
	/** Responseの国コード key */
	private static final String KEY_ISO_CODE = "iso_code";

	/**
	 * This class holds only static methods and cannot be instantiated.
	 */
	private MaxmindCountryAccessor() {
	}

	/**
	 * 現在の国判定を行う。結果はリスナーに一度だけ通知される。
	 * <p>
	 * The request runs on its own thread. When the context is the scheduling service, a timeout
	 * task reports UNKNOWN if no answer has come by then.
	 *
	 * @param aContext Context (the GATT client service)
	 * @param aListener 判定結果を受け取るリスナー
	 */
	public static void requestCountry(final Context aContext, final IOnCountryTypeResultListener aListener) {
		final AtomicBoolean finished = new AtomicBoolean(false);
		final ScheduledTaskService service = (aContext instanceof ScheduledTaskService ? (ScheduledTaskService) aContext : null);
		if (service != null) {
			service.schedule(ScheduledTaskService.TYPE_COUNTRY_MAXMIND_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					if (finished.compareAndSet(false, true)) {
						Log.d(Tag.OTHER, "MaxmindCountryAccessor requestCountry timeout");
						aListener.onCountryTypeResult(CountryType.UNKNOWN);
					}
				}
			}, RESULT_TIMEOUT);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final CountryType type = requestCountry(getServiceUrl(aContext));
				if (finished.compareAndSet(false, true)) {
					if (service != null) {
						service.cancel(ScheduledTaskService.TYPE_COUNTRY_MAXMIND_TIMEOUT);
					}
					aListener.onCountryTypeResult(type);
				}
			}
		}, "MaxmindCountryAccessor").start();
	}

	/**
	 * 設定から MaxMind の URL を取得する
	 *
	 * @param aContext Context
	 * @return URL. 設定がない場合は null
	 */
	private static String getServiceUrl(final Context aContext) {
		final Properties prop = new Properties();
		try {
			prop.load(new StringReader(CasioLibUtil.getAssetsText(aContext, CONFIG_FILE_NAME)));
		} catch (IOException e) {
			Log.w(Tag.OTHER, "catch:", e);
		}
		return prop.getProperty(KEY_MAXMIND_COUNTRY_URL);
	}

	/**
	 * 指定したURLに接続して国コードを取得し、国判定を行う
	 *
	 * @param aUrl URL
	 * @return 判定結果
	 */
	private static CountryType requestCountry(final String aUrl) {
		if (TextUtils.isEmpty(aUrl)) {
			Log.d(Tag.OTHER, "MaxmindCountryAccessor requestCountry no url");
			return CountryType.UNKNOWN;
		}
		HttpURLConnection con = null;
		CountryType ret = CountryType.UNKNOWN;
		try {
			Log.d(Tag.OTHER, "MaxmindCountryAccessor requestCountry url: " + aUrl);
			con = (HttpURLConnection) new URL(aUrl).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept", "application/json");
			con.setDoInput(true);
			con.connect();
			// An error status makes getInputStream throw; the catch then leaves UNKNOWN.
			final int code = con.getResponseCode();
			final String responseData = ServerUtil.convertToString(con.getInputStream());
			Log.d(Tag.OTHER, "MaxmindCountryAccessor requestCountry HttpStatusCode: " + code);
			if (code == HttpURLConnection.HTTP_OK) {
				final String countryCode = new JSONObject(responseData).getJSONObject(KEY_COUNTRY).getString(KEY_ISO_CODE);
				// A code that is none of CN, TW and KR is another country.
				ret = CountryType.getCountryTypeFromCountryCode(countryCode, CountryType.OTH);
				Log.d(Tag.OTHER, "MaxmindCountryAccessor countryCode=" + countryCode + ", ret=" + ret);
			}
		} catch (Exception aE) {
			Log.d(Tag.OTHER, "catch:" + aE.getMessage());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return ret;
	}
}
