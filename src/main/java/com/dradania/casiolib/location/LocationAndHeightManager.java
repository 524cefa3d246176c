/*
 * Gets a phone location with altitude for a watch request, filters it, stores the result and
 * reports it. Each request chain starts a one-shot Android location request, either Criteria-based
 * or GPS-only, with a timeout posted on mHandler. If the fix is missing or fails
 * checkLocationFilter, the chain retries inside a task run by mService.wakeupDozeMode, and the
 * Criteria-and-GPS chain then falls back to GPS. The chains end in
 * saveLocationResultInfoAndCallback, which looks up the country on a single background thread. It
 * then builds a LocationResultInfo on mHandler, inserts it into the database, and notifies the
 * registered listeners and the caller. Each request records its steps as a comma-separated
 * sequence path plus per-attempt durations, and both can be exported with the history as a
 * tab-separated file.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibApplicationApi;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.OneTimeRunnable;
import com.dradania.geographiclib.GeographicLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 時計の位置・高度取得をするクラス.
 */
public class LocationAndHeightManager {

	/** 管理しているBluetoothサービス. */
	private final GattClientService mService;

	/** サービスのメインスレッドにタスクを送るハンドラ. */
	private final Handler mHandler;

	/** 内部処理のバックグランドスレッド用実行クラス. */
	private final ExecutorService mExecutor;

	/** LocationManagerインスタンス. */
	private final LocationManager mLocationManager;

	/** カルマンフィルター用インスタンス. */
	private KalmanLatLong mKalmanLatLong = null;

	/** カルマンフィルター用. 移動スピード(m/sec)の前回値. */
	private float mCurrentSpeed = 0f;

	/** カルマンフィルター用. 開始時刻(msec). */
	private long mRunStartTimeInMillis = 0;

	/** リクエスト結果通知のリスナー. */
	private final CopyOnWriteArrayList<IRequestFinishListener> mLocationResultListeners = new CopyOnWriteArrayList<>();

	/** Constructor. */
	public LocationAndHeightManager(GattClientService aService, Handler aHandler) {
		mService = aService;
		mHandler = aHandler;
		// Owned by this instance and shut down only in close(); having a single thread keeps
		// country lookups, and so the posted saves, in the order the requests finished.
		mExecutor = Executors.newSingleThreadExecutor();
		// Taken from the service context; the same instance registers listeners and removes them
		// again from the callback and timeout paths.
		mLocationManager = (LocationManager)mService.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Closer. */
	public void close() {
		// shutdown() still lets queued country lookups finish and post their saves, but any later
		// save takes the isShutdown branch and answers its caller with null without storing
		// anything.
		mExecutor.shutdown();
	}

	/**
	 * リクエスト結果通知のリスナーを登録する.
	 * @param aListener リクエスト結果通知のリスナー
	 */
	public void addLocationResultListener(IRequestFinishListener aListener) {
		// Registered listeners receive every saved result from any request, in addition to the
		// per-request listener passed to the request methods.
		mLocationResultListeners.add(aListener);
	}

	/**
	 * リクエスト結果通知のリスナーを削除する.
	 * @param aListener リクエスト結果通知のリスナー
	 */
	public void removeLocationResultListener(IRequestFinishListener aListener) {
		// Removing a listener that was never added leaves the list unchanged.
		mLocationResultListeners.remove(aListener);
	}

	/**
	 * 全リクエスト結果通知のリスナーに、位置・高度リクエスト結果を通知する.
	 * @param aInfo 位置・高度リクエスト結果情報
	 */
	private void notifyLocationResultListeners(LocationResultInfo aInfo) {
		// Iterates a snapshot of the copy-on-write list, so a listener may add or remove listeners
		// during notification; called on mHandler after the database insert.
		for (IRequestFinishListener l : mLocationResultListeners) {
			l.onRequestGetLocationFinish(aInfo);
		}
	}

	/**
	 * 位置・高度履歴をタブ区切りファイルにエクスポートする.
	 * @param aDeviceAddress デバイスアドレス
	 */
	public void exportHistory(String aDeviceAddress) {
		// 位置・高度履歴を取得
		List<LocationResultInfo> infoList = CasioLib.getInstance().getDBHelper().getLocationResultInfoList(aDeviceAddress);
		// 順序を逆にする
		Collections.reverse(infoList);
		// ファイルに書き込むための文字列リストのリストにする
		List<List<String>> csvRowList = new ArrayList<>();
		// Each stored result becomes one row of eleven columns: time, event, latitude, longitude,
		// altitude, horizontal accuracy, vertical accuracy, provider, request times, sequence path
		// and error message.
		for (LocationResultInfo result : infoList) {
			List<String> csvColList = new ArrayList<>();
			// 各カラムの値を文字列にして詰める
			csvColList.add(CasioLibUtil.toString(result.mCalendar));
			csvColList.add(String.valueOf(result.mEvent));
			// NaN marks a value that was never set (no location, no nonzero altitude, or
			// coordinates blanked for altimeter correction) and is written as "---" instead of
			// "NaN".
			csvColList.add(Double.isNaN(result.mLatitude) ? "---" : String.valueOf(result.mLatitude));
			csvColList.add(Double.isNaN(result.mLongitude) ? "---" : String.valueOf(result.mLongitude));
			csvColList.add(Double.isNaN(result.mAltitude) ? "---" : String.valueOf(result.mAltitude));
			csvColList.add(Float.isNaN(result.mAccuracy) ? "---" : String.valueOf(result.mAccuracy));
			csvColList.add(Float.isNaN(result.mVerticalAccuracy) ? "---" : String.valueOf(result.mVerticalAccuracy));
			csvColList.add((result.mProvider != null ? result.mProvider : "---"));
			// For example request times [1500, 30000] are written as "1.5s+30.0s", and an empty
			// list as "-".
			csvColList.add(toStringFromRequestTime(result.mRequestTimeList));
			csvColList.add(result.mSequencePath);
			csvColList.add((result.mErrorMessage != null ? result.mErrorMessage : "---"));
			csvRowList.add(csvColList);
		}
		// ファイル出力
		File file = new File(Environment.getExternalStorageDirectory(), OUTPUT_HISTORY_FILE_NAME);
		// A tab is passed as separator, so the file is tab-separated although built by the CSV
		// helper; the success flag is only logged and not returned.
		boolean success = CasioLibUtil.outputCsvFile(mService, file, csvRowList, "\t");
		Log.d(Log.Tag.FILE, "LocationAndHeightManager#exportHistory() file=" + file + ", success=" + success);
	}
	// 位置・高度履歴ファイルのファイル名
	private static final String OUTPUT_HISTORY_FILE_NAME = "location_height_log.txt";

	/** 位置・高度リクエスト処理時間のリストを文字列に変換する. */
	private static final String toStringFromRequestTime(List<Long> aRequestTimes) {
		// An empty list, such as the one kept by a result taken from the cached last-known
		// location, prints as a single "-".
		if (aRequestTimes.isEmpty()) {
			return "-";
		}
		StringBuilder builder = new StringBuilder();
		for (Long requestTime : aRequestTimes) {
			// The separator goes before every element except the first, so [1500] gives "1.5s"
			// with no leading "+".
			if (builder.length() != 0) {
				builder.append("+");
			}
			// Dividing milliseconds by a float gives seconds with a fraction: 1500 becomes 1.5 and
			// 250 becomes 0.25.
			builder.append(requestTime/1000.f);
			builder.append("s");
		}
		return builder.toString();
	}

	/**
	 * Criteria と GPS を使って位置・高度情報を取得する.
	 * 1. Criteria で更新された位置情報を判定する
	 * 2. 取得できなかった場合、休止状態を解除して Criteria で更新された位置情報を判定する
	 * 3. 位置情報が有効でない場合、GPS情報に基づいた位置情報を取得する
	 * 4. 取得された位置情報を判定する
	 * @param aDeviceAddress デバイスアドレス
	 * @param aEvent 次の処理を反映するイベント. 時刻等を補正した後に、情報を受け取ったイベントで処理する.
	 * @param aListener リクエストの結果通知を受け取るデバイスデータ更新リスナー
	 */
	private void requestGetLocationFromCriteriaAndGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {
		// sequencePath and requestTimes belong to this one request; each step's callback appends
		// to them, and both are handed on to the doze and GPS steps and finally stored in the
		// result.
		final StringBuilder sequencePath = new StringBuilder();
		final List<Long> requestTimes = new ArrayList<>();
		// ステップ1. 更新された位置情報を判定する.
		requestLocationUpdates(new ILocationCallbackListener() {
			@Override
			public void onLocationCallback(Location aLocation, long aElapsedTime, boolean aTimeout) {
				// One duration per attempt: a permission denial adds 0, a timeout adds the
				// configured timeout, and a real callback adds the measured time since the request
				// start.
				requestTimes.add(aElapsedTime);
				// 位置情報が取得できなかった場合
				if (aLocation == null) {
					sequencePath.append("1B");
					// No fix, whether from denial, timeout or a disabled provider, leads to a
					// retry after wakeupDozeMode, and the path continues as "1B,4A" or "1B,4B".
					requestGetLocationOnDozeFromCriteriaAndGps(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
				}
				else {
					sequencePath.append("1A");
					String errorMessage = checkLocationFilter(aLocation);
					Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromCriteriaAndGps() checkLocationFilter on updated errorMessage=" + errorMessage);
					// 位置情報が有効な場合
					if (errorMessage == null && hasAltitude(aLocation)) {
						sequencePath.append(",2A");
						sequencePath.append(",9A");
						// Example of the shortest success: path "1A,2A,9A" with one request time.
						saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, sequencePath.toString(), requestTimes, null, aListener);
					}
					// 位置情報が有効でない場合
					else {
						// 高度情報がない場合も含む
						sequencePath.append(hasAltitude(aLocation) ? ",2B" : ",2Bh");
						// ステップ3. GPS情報に基づいた位置情報を取得する.
						requestGetLocationOnGpsFromCriteriaAndGps(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
					}
				}
			}
		});
	}

	/**
	 * Second step of the Criteria-and-GPS chain: repeats the Criteria request inside a task given
	 * to mService.wakeupDozeMode, appending to the same path and times as the first step.
	 */
	private void requestGetLocationOnDozeFromCriteriaAndGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener, final StringBuilder aSequencePath, final List<Long> aRequestTimes) {
		// ステップ2. 休止状態を解除して位置情報を取得する.
		OneTimeRunnable dozeTask = new OneTimeRunnable() {
			@Override
			public void runTask() {
				// 更新された位置情報を判定する.
				requestLocationUpdates(new ILocationCallbackListener() {
					@Override
					public void onLocationCallback(Location aLocation, long aElapsedTime, boolean aTimeout) {
						aRequestTimes.add(aElapsedTime);
						// 位置情報が取得できなかった場合
						if (aLocation == null) {
							aSequencePath.append(",4B");
							aSequencePath.append(",8A");
							// Only a timeout carries an error message; a denial or a disabled
							// provider leaves it null, and LocationResultInfo.create then records
							// "No Location".
							String errorMessage = (aTimeout ? getTimeoutErrorMessage() : null);
							// Example: two misses ending in a timeout give path "1B,4B,8A" with
							// error "(filter18)"; no GPS attempt follows a second miss.
							saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, null, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
						}
						else {
							aSequencePath.append(",4A");
							String errorMessage = checkLocationFilter(aLocation);
							Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromCriteriaAndGps() "
									+ "checkLocationFilter on updated errorMessage=" + errorMessage);
							// 位置情報が有効な場合
							if (errorMessage == null && hasAltitude(aLocation)) {
								aSequencePath.append(",5A");
								aSequencePath.append(",9A");
								saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, null, aListener);
							}
							// 位置情報が有効でない場合
							else {
								// 高度情報がない場合も含む
								aSequencePath.append(hasAltitude(aLocation) ? ",5B" : ",5Bh");
								// ステップ3. GPS情報に基づいた位置情報を取得する.
								requestGetLocationOnGpsFromCriteriaAndGps(aDeviceAddress, aEvent, aListener, aSequencePath, aRequestTimes);
							}
						}
					}
				});
			}
		};
		mService.wakeupDozeMode(dozeTask);
	}

	/**
	 * Final step of the Criteria-and-GPS chain: uses the GPS provider only and saves whatever it
	 * gets, with no further retry.
	 */
	private void requestGetLocationOnGpsFromCriteriaAndGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener, final StringBuilder aSequencePath, final List<Long> aRequestTimes) {
		// ステップ3. GPS情報に基づいた位置情報を取得する.
		requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
			@Override
			public void onLocationCallback(Location aLocation, long aElapsedTime, boolean aTimeout) {
				aRequestTimes.add(aElapsedTime);
				String errorMessage = null;
				// 位置情報が取得できた場合
				if (aLocation != null) {
					aSequencePath.append(",6A");
					// Unlike the earlier steps, a missing altitude does not fail the result here;
					// a fix passing the filters is saved with ",9A" and only gets the h mark.
					errorMessage = checkLocationFilter(aLocation);
					Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnGpsFromCriteriaAndGps() "
							+ "checkLocationFilter on updated errorMessage=" + errorMessage);
					// ステップ4. 取得された位置情報を判定する.
					aSequencePath.append((errorMessage == null ? ",7A" : ",7B"));
					// 高度情報がない場合
					if (!hasAltitude(aLocation)) {
						aSequencePath.append("h");
					}
				}
				// 位置情報が取得できなかった場合
				else {
					aSequencePath.append(",6B");
					errorMessage = (aTimeout ? getTimeoutErrorMessage() : null);
				}
				// A rejected fix is still passed on together with its filter message, so its
				// coordinates are stored alongside the error.
				aSequencePath.append((aLocation == null || errorMessage != null ? ",8A" : ",9A"));
				saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
			}
		});
	}

	/**
	 * GPS情報に基づいた位置・高度情報を取得する.
	 * 1. 更新された位置情報を判定する
	 * 2. 取得された位置情報を判定する
	 * 3. 休止状態を解除してGPS情報が取得できる状態にし、GPS情報に基づいた位置情報を取得する
	 * 4. 取得された位置情報を判定する
	 * @param aDeviceAddress デバイスアドレス
	 * @param aEvent 次の処理を反映するイベント. 時刻等を補正した後に、情報を受け取ったイベントで処理する.
	 * @param aListener リクエストの結果通知を受け取るデバイスデータ更新リスナー
	 */
	public void requestGetLocationFromGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {
		// The only public request method; both of its attempts use the GPS provider, and it never
		// asks the Criteria-based provider.
		final StringBuilder sequencePath = new StringBuilder();
		final List<Long> requestTimes = new ArrayList<>();
		// ステップ1. 更新された位置情報を判定する
		requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
			@Override
			public void onLocationCallback(Location aLocation, long aElapsedTime, boolean aTimeout) {
				requestTimes.add(aElapsedTime);
				// 位置情報が取得できなかった場合
				if (aLocation == null) {
					sequencePath.append("1B");
					// No fix on the first attempt leads to a single retry through
					// requestGetLocationOnDozeFromGps.
					requestGetLocationOnDozeFromGps(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
				}
				else {
					sequencePath.append("1A");
					String errorMessage = checkLocationFilter(aLocation);
					Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps() checkLocationFilter on updated errorMessage=" + errorMessage);
					// ステップ2. 取得された位置情報を判定する
					sequencePath.append((errorMessage == null ? ",2A" : ",2B"));
					// 高度情報がない場合
					if (!hasAltitude(aLocation)) {
						sequencePath.append("h");
					}
					// Here ",6A" marks failure and ",7A" success, e.g. "1A,2Bh,6A" for a rejected
					// fix without altitude, or "1A,2A,7A" for an accepted one.
					sequencePath.append((errorMessage != null ? ",6A" : ",7A"));
					saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, sequencePath.toString(), requestTimes, errorMessage, aListener);
				}
			}
		});
	}

	/**
	 * GPS情報に基づいた位置情報を取得する処理. 休止状態を解除し取得する.
	 */
	private void requestGetLocationOnDozeFromGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener, final StringBuilder aSequencePath, final List<Long> aRequestTimes) {
		// ステップ3. 休止状態を解除してGPS情報が取得できる状態にし、GPS情報に基づいた位置情報を取得する.
		OneTimeRunnable dozeTask = new OneTimeRunnable() {
			@Override
			public void runTask() {
				// ステップ4. 取得された位置情報を判定する
				requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
					@Override
					public void onLocationCallback(Location aLocation, long aElapsedTime, boolean aTimeout) {
						// After a first miss the path reads e.g. "1B,4A,5A,7A" on success, or
						// "1B,4B,6A" with "(filter18)" on timeout.
						aRequestTimes.add(aElapsedTime);
						String errorMessage = null;
						// 位置情報が取得できた場合
						if (aLocation != null) {
							aSequencePath.append(",4A");
							errorMessage = checkLocationFilter(aLocation);
							Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromGps() checkLocationFilter on updated errorMessage=" + errorMessage);
							// 位置情報が有効かどうか
							aSequencePath.append((errorMessage == null ? ",5A" : ",5B"));
							// 高度情報がない場合
							if (!hasAltitude(aLocation)) {
								aSequencePath.append("h");
							}
						}
						// 位置情報が取得できなかった場合
						else {
							aSequencePath.append(",4B");
							errorMessage = (aTimeout ? getTimeoutErrorMessage() : null);
						}
						// Missing altitude alone does not make this ",6A"; only a missing fix or a
						// filter message does.
						aSequencePath.append((aLocation == null || errorMessage != null ? ",6A" : ",7A"));
						saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
					}
				});
			}
		};
		// The GPS request starts only when the service runs this OneTimeRunnable; until then
		// nothing is registered and no timeout is armed.
		mService.wakeupDozeMode(dozeTask);
	}

	/**
	 * Criteria を使って位置・高度を取得する.
	 * 1. 最後に取得された位置情報から判定する
	 * 2. 更新された位置情報を取得する
	 * 3. 取得された位置情報を判定する
	 * 4. 休止状態を解除して位置情報を取得する
	 * 5. 取得された位置情報を判定する
	 * @param aDeviceAddress デバイスアドレス
	 * @param aEvent 次の処理を反映するイベント. 時刻等を補正した後に、情報を受け取ったイベントで処理する.
	 * @param aListener リクエストの結果通知を受け取るデバイスデータ更新リスナー
	 */
	private void requestGetLocation(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {
		// Unlike the other chains, this one first checks the cached last-known fix and needs no
		// new request when that fix passes.
		final StringBuilder sequencePath = new StringBuilder();
		final List<Long> requestTimes = new ArrayList<>();
		// ステップ1. 最後に取得された位置情報から判定する
		Location lastLocation = getLastKnownLocation();
		// 最後の位置情報が取得できていた場合
		if (lastLocation != null) {
			// A cached fix that passes the filters is saved at once with path "1A,2A,9A"; its
			// request time list stays empty and is exported as "-".
			sequencePath.append("1A");
			// Checking the cached fix also updates the Kalman state, using mRunStartTimeInMillis
			// from whichever request started last (0 before any request).
			String errorMessage = checkLocationFilter(lastLocation);
			Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocation() checkLocationFilter on lastKnown errorMessage=" + errorMessage);
			if (errorMessage == null) {
				sequencePath.append(",2A");
			}
			else {
				// Clearing the rejected cached fix sends control into the update request below.
				lastLocation = null;
				sequencePath.append(",2B");
			}
		}
		// 最後の位置情報が取得できていなかった場合
		else {
			sequencePath.append("1B");
		}
		// 最後に取得された位置情報が使えない場合
		if (lastLocation == null) {
			// ステップ2. 更新された位置情報を取得する
			requestLocationUpdates(new ILocationCallbackListener() {
					@Override
					public void onLocationCallback(Location aLocation, long aElapsedTime, boolean aTimeout) {
						requestTimes.add(aElapsedTime);
						// A local copy, so that a rejected fix can be set to null and routed to
						// the doze retry.
						Location location = aLocation;
						// 位置情報が取得できた場合
						if (location != null) {
							sequencePath.append(",3A");
							String errorMessage = checkLocationFilter(location);
						Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocation() checkLocationFilter on updated errorMessage=" + errorMessage);
							// ステップ3. 取得された位置情報を判定する
							if (errorMessage == null) {
								sequencePath.append(",4A");
							}
							else {
								location = null;
								sequencePath.append(",4B");
							}
						}
						// 位置情報が取得できなかった場合
						else {
							sequencePath.append(",3B");
						}
						// Both a missing fix and a rejected one go to the doze retry, giving paths
						// such as "1B,3B,6..." or "1A,2B,3A,4B,6...".
						if (location == null) {
							// ステップ4. 休止状態を解除して位置情報を取得する
							requestGetLocationOnDoze(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
						}
						else {
							sequencePath.append(",9A");
							// The Criteria result is accepted without any altitude check, unlike
							// the Criteria-and-GPS chain.
							saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, location, sequencePath.toString(), requestTimes, null, aListener);
						}
					}
				});
		}
		else {
			sequencePath.append(",9A");
			saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, lastLocation, sequencePath.toString(), requestTimes, null, aListener);
		}
	}

	/**
	 * Last step of requestGetLocation: repeats the Criteria request after wakeupDozeMode and saves
	 * the result whatever it is.
	 */
	private void requestGetLocationOnDoze(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener, final StringBuilder aSequencePath, final List<Long> aRequestTimes) {
		// ステップ4. 休止状態を解除して位置情報を取得する
		OneTimeRunnable dozeTask = new OneTimeRunnable() {
			@Override
			public void runTask() {
				// ステップ5. 取得された位置情報を判定する
				requestLocationUpdates(new ILocationCallbackListener() {
					@Override
					public void onLocationCallback(Location aLocation, long aElapsedTime, boolean aTimeout) {
						aRequestTimes.add(aElapsedTime);
						String errorMessage = null;
						// 位置情報が取得できた場合
						if (aLocation != null) {
							aSequencePath.append(",6A");
							errorMessage = checkLocationFilter(aLocation);
							Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDoze() checkLocationFilter on updated errorMessage=" + errorMessage);
							aSequencePath.append((errorMessage == null ? ",7A" : ",7B"));
						}
						// 位置情報が取得できなかった場合
						else {
							aSequencePath.append(",6B");
							errorMessage = (aTimeout ? getTimeoutErrorMessage() : null);
						}
						// Example: "1B,3B,6A,7A,9A" when only the retry succeeds; a rejected retry
						// gives ",7B,8A" with its filter message.
						aSequencePath.append((aLocation == null || errorMessage != null ? ",8A" : ",9A"));
						saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
					}
				});
			}
		};
		mService.wakeupDozeMode(dozeTask);
	}

	/**
	 * 取得結果をDBに保存した上でリスナーに通知するタスクを実行する.
	 */
	private void saveLocationResultInfoAndCallback(final String aDeviceAddress, final int aEvent, final Location aLocation, final String aSequencePath, final List<Long> aRequestTimes, final String aErrorMessage, final IRequestFinishListener aListener) {
		// Country lookup and saving run on the single background thread, in submission order.
		// Database writes and all callbacks are posted back to mHandler. After close() the
		// executor no longer accepts tasks, and the caller then gets null.
		if (mExecutor.isShutdown()) {
			// The null answer is posted through mHandler, so the caller is answered on the same
			// thread as on the normal path.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					aListener.onRequestGetLocationFinish(null);
				}
			});
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// コマンド受信時・デバッグ時は、位置情報がない場合は保存しない
				if ((aEvent == LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE
						|| aEvent == LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES
						|| aEvent == LocationResultInfo.EVENT_DEBUG)
						&& aLocation == null) {
					// For events 1, 2 and 4 a missing location stores nothing and skips the
					// registered listeners; only the caller receives null. EVENT_CORRECT_ALTIMETER
					// with no location is still stored, as a record with an error message.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Log.d(Log.Tag.OTHER, "LocationAndHeightManager#getAndSaveLocationResultInfo() cannot save");
							aListener.onRequestGetLocationFinish(null);
						}
					});
					return;
				}
				// 中国用緯度経度の変換
				CountryJudgmentServer.CountryType countryType = null;
				if (aLocation != null) {
					// Runs on the executor thread, not on mHandler; for a null location it is
					// skipped, countryType stays null, and convertLocation stays null.
					countryType = CountryJudgmentServer.getCountryType(mService, aLocation.getLatitude(), aLocation.getLongitude());
				}
				// A CN or UNKNOWN result switches to the converted coordinates; any other type, or
				// null, keeps the original location.
				final Location convertLocation = (countryType == CountryJudgmentServer.CountryType.CN || countryType == CountryJudgmentServer.CountryType.UNKNOWN ?
						CasioLibApplicationApi.getInstance().convertGPSLatLngToChinaLatLng(aLocation) : aLocation);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 位置・高度結果情報を保存
						LocationResultInfo result = LocationResultInfo.create(aDeviceAddress, aEvent, convertLocation, true/* 標高補正 */, aSequencePath, aRequestTimes, aErrorMessage);
						// 補正高度計測の場合で、緯度経度の保存を行わない設定の場合、緯度経度をNaNとする.
						if (aEvent == LocationResultInfo.EVENT_CORRECT_ALTIMETER
								&& !CasioLib.getInstance().getConfig().mEnableSaveLatLngOnCorrectAltimeter) {
							// The blanking happens after create, so the altitude keeps the geoid
							// correction from the coordinates before blanking, while latitude and
							// longitude are stored as NaN and exported as "---".
							result.mLatitude = Double.NaN;
							result.mLongitude = Double.NaN;
						}
						// The insert comes before both notifications, so listeners receive a
						// result that is already stored.
						CasioLib.getInstance().getDBHelper().insertLocationResultInfo(result);
						// リスナーに結果通知
						notifyLocationResultListeners(result);
						// 呼び出し元アプリに結果通知
						aListener.onRequestGetLocationFinish(result);
					}
				});
			}
		});
	}

	/** パーミッションがあるかどうかを判定する. */
	private boolean checkSelfPermission() {
		// Either fine or coarse location permission is enough to start a request.
		return (ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * 最後に保存された位置情報を取得する.
	 * @return 最後に保存された位置情報. 位置情報が取得できてない場合はnull.
	 */
	private Location getLastKnownLocation() {
		// May be null, which makes requestGetLocation go straight to a new request with path "1B".
		Location ret = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.OTHER);
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#getLastKnownLocation() ret=" + ret);
		return ret;
	}

	/**
	 * Criteria を設定して位置・高度を取得する.
	 */
	private void requestLocationUpdates(final ILocationCallbackListener aCallbackListener) {
		// Set on every start and shared with getTimeFromLastRunStartTime and checkKalmanFilter;
		// when requests overlap, the later start overwrites it for both.
		mRunStartTimeInMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());

		// パーミッションチェック
		if (!checkSelfPermission()) {
			Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() permission is denied.");
			// A denial answers synchronously on the calling thread with duration 0 and no timeout
			// flag, so the chain moves straight to its next step.
			aCallbackListener.onLocationCallback(null, 0, false);
			return;
		}

		// Created before the listener because the listener must remove this exact instance from
		// mHandler; its task is set afterwards because that task must unregister the listener.
		final SetTaskRunnable timeoutTask = new SetTaskRunnable();
		final LocationListener locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location aLocation) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() provider=" + aLocation.getProvider());
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasAltitude=" + aLocation.hasAltitude() + ", altitude=" + aLocation.getAltitude());
				if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
					Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasVerticalAccuracy=" + aLocation.hasVerticalAccuracy());
					Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() VerticalAccuracy=" + aLocation.getVerticalAccuracyMeters());
				}

				// タイムアウトタスクを破棄
				mHandler.removeCallbacks(timeoutTask);
				// LocationManager のリスナーを登録解除
				mLocationManager.removeUpdates(this);
				// 処理対象のコールバックを実行
				aCallbackListener.onLocationCallback(aLocation, getTimeFromLastRunStartTime(), false);
			}

			@Override
			public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onStatusChanged()");
			}

			@Override
			public void onProviderEnabled(String aProvider) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onProviderEnabled()");
			}

			@Override
			public void onProviderDisabled(String aProvider) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onProviderDisabled()");
				mHandler.removeCallbacks(timeoutTask);
				mLocationManager.removeUpdates(this);
				// A disabled provider ends the request as a plain miss, not as a timeout, so no
				// error message is attached later.
				aCallbackListener.onLocationCallback(null, getTimeFromLastRunStartTime(), false);
			}
		};
		// Read in milliseconds on every request, so a changed preference takes effect on the next
		// attempt.
		final long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mService);
		timeoutTask.setTask(new Runnable() { // タイムアウト発生時にコールバックを実行するタスク
			@Override
			public void run() {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() timeout.");
				mLocationManager.removeUpdates(locationListener);
				// The reported duration is the configured timeout itself, not a measured time, and
				// aTimeout true makes the later steps record "(filter18)".
				aCallbackListener.onLocationCallback(null, timeout, true);
			}
		});

		long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(mService);
		int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(mService);
		boolean altitudeRequired = CasioLibPrefs.getLocationAndHeightAltitudeRequired(mService);
		boolean costAllowed = CasioLibPrefs.getLocationAndHeightCostAllowed(mService);
		int horizontalAccuracy = CasioLibPrefs.getLocationAndHeightHorizontalAccuracy(mService);
		int powerRequirement = CasioLibPrefs.getLocationAndHeightPowerRequirement(mService);
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates()"
				+ " minimumTime=" + minimumTime
				+ ", minimumDistance=" + minimumDistance
				+ ", altitudeRequired=" + altitudeRequired
				+ ", costAllowed=" + costAllowed
				+ ", horizontalAccuracy=" + horizontalAccuracy
				+ ", powerRequirement=" + powerRequirement
				+ ", timeout=" + timeout);

		// Criteria のインスタンスを生成し、各種条件を設定する.
		Criteria criteria = new Criteria();
		// Only altitude, cost, horizontal accuracy and power come from preferences; bearing and
		// speed are explicitly not required.
		criteria.setAltitudeRequired(altitudeRequired);
		criteria.setBearingAccuracy(Criteria.NO_REQUIREMENT);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(costAllowed);
		criteria.setHorizontalAccuracy(horizontalAccuracy);
		criteria.setPowerRequirement(powerRequirement);
		criteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
		criteria.setSpeedRequired(false);

		// The timeout is armed before the request starts, so a request that never calls back still
		// ends after timeout milliseconds.
		mHandler.postDelayed(timeoutTask, timeout);

		// 位置・高度取得開始
		mLocationManager.requestLocationUpdates(minimumTime, minimumDistance, criteria, locationListener, mService.getServiceHandler().getLooper());
	}

	/**
	 * GPSで位置・高度を取得する.
	 */
	private void requestLocationUpdatesOnGPS(final ILocationCallbackListener aCallbackListener) {
		mRunStartTimeInMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());

		// パーミッションチェック
		if (!checkSelfPermission()) {
			Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() permission is denied.");
			aCallbackListener.onLocationCallback(null, 0, false);
			return;
		}

		// Only logged; the GPS request below is made whether or not the provider is enabled.
		boolean gpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final SetTaskRunnable timeoutTask = new SetTaskRunnable();
		final LocationListener locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location aLocation) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() provider=" + aLocation.getProvider());
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() altitude=" + aLocation.getAltitude());
				if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
					Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasVerticalAccuracy=" + aLocation.hasVerticalAccuracy());
					Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() VerticalAccuracy=" + aLocation.getVerticalAccuracyMeters());
				}

				// タイムアウトタスクを破棄
				mHandler.removeCallbacks(timeoutTask);
				// LocationManager のリスナーを登録解除
				mLocationManager.removeUpdates(this);
				// 処理対象のコールバックを実行
				aCallbackListener.onLocationCallback(aLocation, getTimeFromLastRunStartTime(), false);
			}

			@Override
			public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onStatusChanged()");
			}

			@Override
			public void onProviderEnabled(String aProvider) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onProviderEnabled()");
			}

			@Override
			public void onProviderDisabled(String aProvider) {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onProviderDisabled()");
				mHandler.removeCallbacks(timeoutTask);
				mLocationManager.removeUpdates(this);
				aCallbackListener.onLocationCallback(null, getTimeFromLastRunStartTime(), false);
			}
		};
		final long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mService);
		timeoutTask.setTask(new Runnable() { // タイムアウト発生時にコールバックを実行するタスク
			@Override
			public void run() {
				Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() timeout.");
				mLocationManager.removeUpdates(locationListener);
				aCallbackListener.onLocationCallback(null, timeout, true);
			}
		});

		long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(mService);
		int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(mService);
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS()"
				+ " minimumTime=" + minimumTime
				+ ", minimumDistance=" + minimumDistance
				+ ", providerEnabled=" + gpsProviderEnabled
				+ ", timeout=" + timeout);

		// Posted before registering, as in requestLocationUpdates, so each GPS attempt ends either
		// by a callback or by the timeout.
		mHandler.postDelayed(timeoutTask, timeout);

		// 位置・高度取得開始
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, locationListener, mService.getServiceHandler().getLooper());
	}

	/**
	 * 位置情報を各種フィルタのチェックをする.
	 * @param aLocation 位置情報
	 * @return エラーがある場合、エラーメッセージが返る。エラーがない場合、null が返る。
	 */
	private String checkLocationFilter(Location aLocation) {
		// 各種フィルタの設定を取得
		long timeFilter = CasioLibPrefs.getLocationAndHeightTimeFilter(mService);
		int horizontalAccuracyFilter = CasioLibPrefs.getLocationAndHeightHorizontalAccuracyFilter(mService);
		int verticalAccuracyFilter = CasioLibPrefs.getLocationAndHeightVerticalAccuracyFilter(mService);
		// This setting only decides whether a failed Kalman check rejects the fix; the check
		// itself runs in every case that reaches it.
		boolean kalmanFilter = CasioLibPrefs.getLocationAndHeightKalmanFilter(mService);
		// 位置情報が取得された時刻からの経過時間を求める.
		long locationAge = TimeUnit.NANOSECONDS.toMillis(
				SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos());
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() timeFilter=" + timeFilter/1000.f + ", locationAge=" + locationAge/1000.f);
		// 経過時間を判定する.
		if (timeFilter != Long.MIN_VALUE && timeFilter <= locationAge) {
			// Long.MIN_VALUE turns the age filter off; otherwise a fix exactly timeFilter old
			// already fails, e.g. a filter of 60000 ms and an age of 75000 ms give "(filter14)".
			return "(filter14)";
		}
		// 水平精度チェック
		float accuracy = aLocation.getAccuracy(); // 単位：m
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() horizontalAccuracyFilter=" + horizontalAccuracyFilter + ", accuracy=" + accuracy);
		if (horizontalAccuracyFilter != Integer.MIN_VALUE && horizontalAccuracyFilter <= accuracy) {
			// Integer.MIN_VALUE turns this filter off; because of <=, an accuracy of 50 m fails
			// against a filter of 50.
			return "(filter15)";
		}
		// 垂直精度のチェック
		float verticalAccuracy = getVerticalAccuracy(aLocation);
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() verticalAccuracyFilter=" + verticalAccuracyFilter + ", verticalAccuracy=" + verticalAccuracy);
		if (verticalAccuracyFilter != Integer.MIN_VALUE && !Float.isNaN(verticalAccuracy) && verticalAccuracyFilter <= verticalAccuracy) {
			// NaN vertical accuracy (no value, a value of 0, or Android below 8.0) always passes
			// this filter.
			return "(filter16)";
		}
		// カルマンフィルター
		boolean passKalmanFilter = checkKalmanFilter(aLocation);
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() kalmanFilter=" + kalmanFilter + ", passKalmanFilter=" + passKalmanFilter);
		if (kalmanFilter && !passKalmanFilter) {
			// The filters run in order and stop at the first failure, so a fix rejected earlier
			// never updates the Kalman state or mCurrentSpeed.
			return "(filter17)";
		}

		// エラーなし
		return null;
	}

	/** 位置情報に含まれる垂直精度を取得する. */
	private static float getVerticalAccuracy(Location aLocation) {
		// Android 8.0 から
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT
				&& aLocation.hasVerticalAccuracy()
				&& aLocation.getVerticalAccuracyMeters() != 0) {
			// Vertical accuracy exists from Android 8.0 (API 26); a reported 0 is treated as
			// absent and gives NaN.
			return aLocation.getVerticalAccuracyMeters();
		}
		return Float.NaN;
	}

	/** 位置情報に高度情報が付加されているかどうかを判定する. */
	private static boolean hasAltitude(Location aLocation) {
		// An altitude of exactly 0 m counts as missing, so such a fix fails the altitude rule of
		// the Criteria-and-GPS chain and gets the h mark.
		return (aLocation.hasAltitude() && aLocation.getAltitude() != 0);
	}

	/** カルマンフィルターを使って位置判定する. */
	private boolean checkKalmanFilter(Location aLocation) {
		// Created lazily on first use and kept across requests and devices handled by this
		// manager, until close or a reset after repeated rejections.
		if (mKalmanLatLong == null) {
			// 最大移動速度(m/sec）を設定する.
			mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
		}
		long locationTime = TimeUnit.NANOSECONDS.toMillis(aLocation.getElapsedRealtimeNanos());
		// Milliseconds between the fix's own timestamp and the latest request start; both values
		// come from the elapsed-realtime clock, so they are comparable.
		long elapsedTime = locationTime - mRunStartTimeInMillis;
		// mCurrentSpeed is the speed of the last accepted fix; 0 (the initial value, or a fix
		// reporting no speed) falls back to 3 m/s.
		float speed = mCurrentSpeed;
		// 速度が未記録の場合は3m/secとする.
		if (speed == 0) {
			speed = DEFAULT_SPEED_METERS_PAR_SECOND;
		}
		mKalmanLatLong.Process(aLocation.getLatitude(), aLocation.getLongitude(),
				aLocation.getAccuracy(), elapsedTime, speed);
		double lat = mKalmanLatLong.get_lat();
		double lng = mKalmanLatLong.get_lng();
		Location predictedLocation = new Location("");
		predictedLocation.setLatitude(lat);
		predictedLocation.setLongitude(lng);
		// Distance in metres between the filtered estimate and the raw fix; e.g. 75 m exceeds the
		// 60 m limit and the fix is rejected.
		float predictedDeltaInMeters = predictedLocation.distanceTo(aLocation);
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter() predictedLocation=" + predictedLocation);
		Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter()"
				+ " locationTime=" + locationTime/1000.f
				+ ", elapsedTime=" + elapsedTime/1000.f
				+ ", Qvalue=" + speed
				+ ", delta=" + predictedDeltaInMeters);
		if (predictedDeltaInMeters > KALMAN_FILTER_ALLOW_METERS) {
			Log.d(Log.Tag.OTHER, "Kalman Filter detects mal GPS, we should probably remove this from track");
			mKalmanLatLong.consecutiveRejectCount += 1;
			// 連続でフィルターに通らない回数が3回を超えた場合は、カルマンフィルターを初期化する.
			if (mKalmanLatLong.consecutiveRejectCount > 3) {
				// Reset on the fourth rejection in a row (count 4 > 3); the fresh filter does not
				// change this call's result, which is still false.
				mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
			}
			return false;
		}
		else {
			// Any accepted fix clears the rejection count, so only rejections in a row lead to a
			// reset.
			mKalmanLatLong.consecutiveRejectCount = 0;
			Log.d(Log.Tag.OTHER, "Location quality is good enough.");
		}
		// 速度を記録する.
		mCurrentSpeed = aLocation.getSpeed();
		// The speed is stored only for accepted fixes, so a rejected fix never changes the speed
		// used next time.
		return true;
	}

	/** 最後の取得開始からの経過時間(msec)を取得する. */
	private long getTimeFromLastRunStartTime() {
		// Measured against the shared start time, so it is the time since the most recent request
		// start on this manager.
		return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()) - mRunStartTimeInMillis;
	}

	/**
	 * 位置・高度リクエスト結果のコールバックを受け取るリスナー.
	 */
	public interface ILocationCallbackListener {
		/**
		 * 位置・高度リクエスト結果のコールバック.
		 * @param aLocation リクエスト結果の位置・高度
		 * @param aElapsedTimeMillis リクエストにかかった時間(msec)
		 * @param aTimeout 戻り値がタイムアウトの場合はtrue
		 */
		void onLocationCallback(Location aLocation, long aElapsedTimeMillis, boolean aTimeout);
	}
	/**
	 * Runnableにタスクをセットクラス。
	 * removeCallbacks()にかけるインスタンスはfinalにする必要があるため、タイムアウトタスクに処理を後で設定するための内部クラス。
	 */
	private static final class SetTaskRunnable implements Runnable {
		/**
		 * Assigned once through setTask, which both request methods call before postDelayed, so
		 * run() always finds a task.
		 */
		private Runnable mTask;
		public void setTask(Runnable aTask) {
			mTask = aTask;
		}
		@Override
		public void run() {
			// Simply forwards, letting mHandler.removeCallbacks match this outer instance while
			// the task it runs refers to the listener.
			mTask.run();
		}
	}
	/**
	 * Timeout時の返信用
	 */
	private static String getTimeoutErrorMessage() {
		// The same marker is used for every timeout and is stored as the result's error message.
		return "(filter18)";
	}

	/**
	 * 位置・高度リクエスト結果を受け取るリスナー.
	 */
	public interface IRequestFinishListener {
		/** 位置・高度情報のリクエスト結果通知. */
		void onRequestGetLocationFinish(LocationResultInfo aInfo);
	}

	/**
	 * 位置・高度の取得結果を保持するクラス.
	 */
	public static final class LocationResultInfo {

		/** イベント：コマンド受信の時刻補正のタイミング */
		public static final int EVENT_RECEIVE_COMMAND_SAVE = 1;
		/** イベント：コマンド受信の高度算出のタイミング */
		public static final int EVENT_RECEIVE_COMMAND_CALCULATES = 2;
		/** イベント：補正高度計測のタイミング */
		public static final int EVENT_CORRECT_ALTIMETER = 3;
		/** イベント：デバッグのタイミング */
		public static final int EVENT_DEBUG = 4;

		/** デバイスアドレス */
		public String mDeviceAddress;

		/** 位置・高度の取得時刻. null で初期化. */
		public Calendar mCalendar = null;

		/** 次の処理を反映するイベント.（下記のいずれか）
		 * {@link #EVENT_RECEIVE_COMMAND_SAVE},
		 * {@link #EVENT_RECEIVE_COMMAND_CALCULATES},
		 * {@link #EVENT_CORRECT_ALTIMETER},
		 * {@link #EVENT_DEBUG} */
		public int mEvent = -1;

		/** 緯度. NaN で初期化. */
		public double mLatitude = Double.NaN;

		/** 経度. NaN で初期化. */
		public double mLongitude = Double.NaN;

		/** 高度. NaN で初期化. */
		public double mAltitude = Double.NaN;

		/** ジオイド高. NaN で初期化. */
		public double mGeoidHeight = Double.NaN;

		/** 水平精度. NaN で初期化. */
		public float mAccuracy = Float.NaN;

		/** 垂直精度. NaN で初期化. */
		public float mVerticalAccuracy = Float.NaN;

		/** プロバイダ名. null で初期化. */
		public String mProvider = null;

		/** リクエストにかかった時間のリスト. 空リスト（Collections.emptyList()） で初期化. */
		public List<Long> mRequestTimeList = Collections.emptyList();

		/** 位置・高度の取得シーケンスパス. null で初期化. */
		public String mSequencePath = null;

		/** 位置・高度の取得エラーメッセージ. null で初期化. */
		public String mErrorMessage = null;

		/** 時計の位置・高度リクエストの結果. */
		public int mWatchResult = -1;

		/** LocationAndHeightManager から生成して取得するメソッド.
		 * @param aDeviceAddress デバイスアドレス
		 * @param aEvent 次の処理を反映するイベント.
		 * @param aLocation 位置・高度
		 * @param aGetGeoidHeight ジオイド高を取得する場合は true
		 * @param aSequencePath 位置・高度の取得シーケンスパス
		 * @param aRequestTimes リクエストにかかった時間のリスト
		 * @param aErrorMessage エラーが発生した場合のメッセージ
		 */
		public static LocationResultInfo create(String aDeviceAddress, int aEvent, Location aLocation, boolean aGetGeoidHeight, String aSequencePath, List<Long> aRequestTimes, String aErrorMessage) {
			LocationResultInfo ret = new LocationResultInfo();
			ret.mDeviceAddress = aDeviceAddress;
			// Stamped with the corrected current time from TimeCorrectInfo, in UTC, when the
			// result is built on mHandler, not with the time the fix was taken.
			ret.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
			ret.mEvent = aEvent;
			if (aLocation != null) {
				ret.mLatitude = aLocation.getLatitude();
				ret.mLongitude = aLocation.getLongitude();
				// The altitude stays NaN for a fix without a nonzero altitude, and in that case no
				// geoid height is looked up.
				if (hasAltitude(aLocation)) {
					ret.mAltitude = aLocation.getAltitude();
					// ジオイド高を取得する場合
					if (aGetGeoidHeight) {
						File egmFile = CasioLib.getInstance().getConfig().mEgmFile;
						if (egmFile != null) {
							ret.mGeoidHeight = GeographicLib.getGeoidHeight(egmFile, ret.mLatitude, ret.mLongitude);
							// Turns ellipsoidal height into height above the geoid: e.g. 100 m
							// with a geoid height of 36 m gives 64 m. Without an EGM file the raw
							// altitude is kept and mGeoidHeight stays NaN.
							ret.mAltitude -= ret.mGeoidHeight;    // 高度からジオイド高を引く
						}
						else {
							Log.d(Log.Tag.OTHER, "geoid data not found");
						}
					}
				}
				ret.mAccuracy = aLocation.getAccuracy();
				ret.mVerticalAccuracy = getVerticalAccuracy(aLocation);
				ret.mProvider = aLocation.getProvider();
			}
			// Stores the list that the request chain built, as a reference, so it holds every
			// attempt's duration in order.
			ret.mRequestTimeList = aRequestTimes;
			ret.mSequencePath = aSequencePath;
			// A result with neither location nor message gets "No Location", so every stored
			// failure carries some message.
			ret.mErrorMessage = (aLocation == null && aErrorMessage == null ? "No Location" : aErrorMessage);
			return ret;
		}

		@Override
		public String toString() {
			// Only identity, time, event, coordinates and watch result are included; accuracy,
			// provider, path and error are left out.
			return "LocationResultInfo"
					+ " {"
					+ "address=" + mDeviceAddress
					+ ", calendar=" + CasioLibUtil.toString(mCalendar)
					+ ", event=" + mEvent
					+ ", lat=" + mLatitude
					+ ", lon=" + mLongitude
					+ ", alt=" + mAltitude
					+ ", watchResult=" + mWatchResult
					+ "}";
		}
	}

	// カルマンフィルターの移動速度(m/sec)の既定値.
	private static final float DEFAULT_SPEED_METERS_PAR_SECOND = 3;
	/**
	 * Largest distance in metres between the Kalman estimate and the raw fix before
	 * checkKalmanFilter rejects the fix.
	 */
	private static final float KALMAN_FILTER_ALLOW_METERS = 60;
}
