package com.dradania.casiolib.location;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.location.LocationAndHeightManager.IRequestFinishListener;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;
import com.dradania.casiolib.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 時計ごとの位置・高度サーバ.
 * <p>
 * Answers the two requests of a watch with an altimeter:
 * <ul>
 * <li>the location indicator command, which the watch sends (notified, or read by the
 * configuration on a location indicator reconnect): the location and height are measured through
 * {@link LocationAndHeightManager} and the result is written back to the watch's location
 * indicator;</li>
 * <li>the altimeter correction of a connection ({@link #requestCorrectAltimeter}): the measured
 * height is written to the watch's correct sensor.</li>
 * </ul>
 */
public class LocationAndHeightServer implements ICasioLibServer {

	/** Location Indicator コマンド: 取り消し (no measurement; the watch is answered at once). */
	private static final int COMMAND_CANCEL = 0;
	/** Location Indicator コマンド: 位置・高度を取得して保存する. */
	private static final int COMMAND_SAVE = 1;
	/** Location Indicator コマンド: 位置・高度を取得して高度を返す. */
	private static final int COMMAND_CALCULATES = 2;

	/** Location Indicator 応答の結果: 成功. */
	private static final int RESULT_OK = 0;
	/** Location Indicator 応答の結果: 位置・高度が取得できなかった. */
	private static final int RESULT_NG = 1;
	/** Location Indicator 応答の高度の単位: 値 / 10 (m), i.e. decimetres. */
	private static final int ALTITUDE_UNIT_SIZE = 10;

	/** Correct Sensor の種別: 送った高度で高度計を補正する. */
	private static final byte CORRECT_SENSOR_TYPE_ALTITUDE = 0;
	/**
	 * Correct Sensor の種別: 補正する高度なし. The same value that the configuration writes
	 * when the automatic correction is off.
	 */
	private static final byte CORRECT_SENSOR_TYPE_NONE = 1;

	/** 位置・高度リクエスト結果を受け取るリスナー (補正高度計測). */
	public interface IOnCorrectAltimeterListener {
		/**
		 * 高度計の補正が終わった.
		 * @param success 取得した高度で補正できた場合 true
		 */
		void onFinishCorrectAltimeter(boolean success);
	}

	/** 時計からの Location Indicator コマンドを受け取るリスナー. */
	public interface IReceiveLocationIndicatorCommandListener {
		/**
		 * Location Indicator コマンドを受信した.
		 * @param command コマンド
		 */
		void onReceiveLocationIndicatorCommand(int command);
	}

	/** サービス. */
	private final GattClientService mService;
	/** 時計. */
	private final BluetoothDevice mDevice;
	/** Watch Features Service. close() 後は null. */
	private volatile RemoteCasioWatchFeaturesService mWatchFeaturesService;
	/** Location Indicator コマンドのリスナー. */
	private final CopyOnWriteArrayList<IReceiveLocationIndicatorCommandListener> mCommandListeners = new CopyOnWriteArrayList<>();

	/** Watch Features Service のリスナー. */
	private final RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
		@Override
		public void onReadLocationIndicator(int status, int command) {
			// A failed read (or no data, -1) carries no command.
			if (status == BluetoothGatt.GATT_SUCCESS && command >= 0) {
				onReceiveCommand(command);
			}
		}

		@Override
		public void onChangedLocationIndicator(int command) {
			if (command >= 0) {
				onReceiveCommand(command);
			}
		}
	};

	/**
	 * コンストラクタ.
	 * @param aService サービス
	 * @param aDevice 時計
	 */
	public LocationAndHeightServer(GattClientService aService, BluetoothDevice aDevice) {
		mService = aService;
		mDevice = aDevice;
		mWatchFeaturesService = aService.getCasioWatchFeaturesService();
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
	}

	@Override
	public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
	}

	@Override
	public void close() {
		RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		mWatchFeaturesService = null;
		if (service != null) {
			service.removeListener(mWatchFeatureServiceListener);
		}
		mCommandListeners.clear();
	}

	/**
	 * Location Indicator コマンドのリスナーを登録する.
	 * @param aListener リスナー
	 */
	public void addReceiveLocationIndicatorCommandListener(IReceiveLocationIndicatorCommandListener aListener) {
		mCommandListeners.addIfAbsent(aListener);
	}

	/**
	 * Location Indicator コマンドのリスナーを削除する.
	 * @param aListener リスナー
	 */
	public void removeReceiveLocationIndicatorCommandListener(IReceiveLocationIndicatorCommandListener aListener) {
		mCommandListeners.remove(aListener);
	}

	/**
	 * 時計の Location Indicator コマンドを処理する.
	 * Command 0 cancels and is answered at once. Commands 1 and 2 measure the location and height,
	 * saved with the event of the same number, and are answered with the height when the
	 * measurement ends. Any other command is answered as failed.
	 */
	private void onReceiveCommand(final int aCommand) {
		Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer#onReceiveCommand() command=" + aCommand);
		for (IReceiveLocationIndicatorCommandListener listener : mCommandListeners) {
			listener.onReceiveLocationIndicatorCommand(aCommand);
		}
		final int event;
		if (aCommand == COMMAND_SAVE) {
			event = LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE;
		} else if (aCommand == COMMAND_CALCULATES) {
			event = LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES;
		} else {
			writeLocationIndicator(aCommand, (aCommand == COMMAND_CANCEL ? RESULT_OK : RESULT_NG), 0);
			return;
		}
		mService.getLocationAndHeightManager().requestGetLocationFromGps(mDevice.getAddress(), event, new IRequestFinishListener() {
			@Override
			public void onRequestGetLocationFinish(LocationResultInfo aInfo) {
				Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer command=" + aCommand + " result=" + aInfo);
				if (hasHeight(aInfo)) {
					writeLocationIndicator(aCommand, RESULT_OK, Math.round(aInfo.mAltitude * ALTITUDE_UNIT_SIZE));
				} else {
					writeLocationIndicator(aCommand, RESULT_NG, 0);
				}
			}
		});
	}

	/** 時計の Location Indicator に結果を書き込む. */
	private void writeLocationIndicator(int aCommand, int aResult, long aAltitudeValue) {
		RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer closed. no answer to the watch.");
			return;
		}
		service.writeCasioLocationIndicator(aCommand, aResult, aAltitudeValue, ALTITUDE_UNIT_SIZE);
	}

	/**
	 * 高度計の補正を行う.
	 * The height is measured (event {@link LocationResultInfo#EVENT_CORRECT_ALTIMETER}) and
	 * written to the watch's correct sensor. Without a height the watch is told that there is no
	 * correction, and the listener gets false.
	 *
	 * @param aListener 補正の終了を受け取るリスナー
	 */
	public void requestCorrectAltimeter(final IOnCorrectAltimeterListener aListener) {
		mService.getLocationAndHeightManager().requestGetLocationFromGps(mDevice.getAddress(),
				LocationResultInfo.EVENT_CORRECT_ALTIMETER, new IRequestFinishListener() {
			@Override
			public void onRequestGetLocationFinish(LocationResultInfo aInfo) {
				final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
				if (service == null) {
					aListener.onFinishCorrectAltimeter(false);
					return;
				}
				final boolean hasHeight = hasHeight(aInfo);
				Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() result=" + aInfo);
				service.addListener(new RemoteWatchFeatureServiceListenerBase() {
					@Override
					public void onWriteCorrectSensor(int status, byte[] value) {
						service.removeListener(this);
						aListener.onFinishCorrectAltimeter(hasHeight && status == BluetoothGatt.GATT_SUCCESS);
					}
				});
				if (hasHeight) {
					service.writeCasioCorrectSensor(RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter(
							CORRECT_SENSOR_TYPE_ALTITUDE, (int) Math.round(aInfo.mAltitude)));
				} else {
					service.writeCasioCorrectSensor(RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter(
							CORRECT_SENSOR_TYPE_NONE, 0));
				}
			}
		});
	}

	/** 結果が使える高度を持つか. A fix that failed the filters is not used. */
	private static boolean hasHeight(LocationResultInfo aInfo) {
		return aInfo != null && aInfo.mErrorMessage == null && !Double.isNaN(aInfo.mAltitude);
	}
}
