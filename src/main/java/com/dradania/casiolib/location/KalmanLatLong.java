package com.dradania.casiolib.location;

/**
 * 緯度経度のカルマンフィルター.
 * <p>
 * A one-state Kalman filter on each of latitude and longitude with a shared variance in square
 * metres. Each measurement comes with its accuracy (one standard deviation, metres). Between
 * measurements the variance grows by (Q * Q) per second, Q being the expected speed in metres per
 * second, so a long gap or a fast mover trusts the new measurement more.
 */
public class KalmanLatLong {

	/** 精度の最小値(m). 0 の精度で割らないようにする. */
	private static final float MIN_ACCURACY = 1;

	/** 想定する移動速度(m/sec). */
	private float mQMetresPerSecond;
	/** 最後に処理した時刻(msec). */
	private long mTimeStampMilliseconds;
	/** 推定した緯度. */
	private double mLat;
	/** 推定した経度. */
	private double mLng;
	/** 推定の分散(m^2). 負の値は未初期化. */
	private float mVariance;

	/** 連続でフィルターに通らなかった回数. 利用側が数える. */
	public int consecutiveRejectCount;

	/**
	 * コンストラクタ.
	 * @param aQMetresPerSecond 想定する移動速度(m/sec)
	 */
	public KalmanLatLong(float aQMetresPerSecond) {
		mQMetresPerSecond = aQMetresPerSecond;
		mVariance = -1;
		consecutiveRejectCount = 0;
	}

	/** @return 推定した緯度 */
	public double get_lat() {
		return mLat;
	}

	/** @return 推定した経度 */
	public double get_lng() {
		return mLng;
	}

	/**
	 * 測位値を取り込む.
	 * The first measurement is taken as it is. Later ones move the estimate towards the
	 * measurement by the Kalman gain variance / (variance + accuracy^2).
	 *
	 * @param aLatMeasurement 測位した緯度
	 * @param aLngMeasurement 測位した経度
	 * @param aAccuracy 測位の精度(m)
	 * @param aTimeStampMilliseconds 測位時刻(msec)
	 * @param aQMetresPerSecond 想定する移動速度(m/sec)
	 */
	public void Process(double aLatMeasurement, double aLngMeasurement, float aAccuracy,
			long aTimeStampMilliseconds, float aQMetresPerSecond) {
		mQMetresPerSecond = aQMetresPerSecond;
		float accuracy = Math.max(aAccuracy, MIN_ACCURACY);
		if (mVariance < 0) {
			// 初回は測位値をそのまま使う
			mTimeStampMilliseconds = aTimeStampMilliseconds;
			mLat = aLatMeasurement;
			mLng = aLngMeasurement;
			mVariance = accuracy * accuracy;
			return;
		}
		// 経過時間に応じて不確かさを増やす (a measurement older than the last leaves it as is)
		long timeIncMilliseconds = aTimeStampMilliseconds - mTimeStampMilliseconds;
		if (timeIncMilliseconds > 0) {
			mVariance += timeIncMilliseconds * mQMetresPerSecond * mQMetresPerSecond / 1000;
			mTimeStampMilliseconds = aTimeStampMilliseconds;
		}
		// カルマンゲイン
		float k = mVariance / (mVariance + accuracy * accuracy);
		mLat += k * (aLatMeasurement - mLat);
		mLng += k * (aLngMeasurement - mLng);
		mVariance = (1 - k) * mVariance;
	}
}
