/*
 * Bridges alert-level writes from the watch to the app's Find Me screen. Listeners registered at
 * construction receive immediate-alert and watch-name events and post them to the play-sound
 * handler, so event handling reads and changes the two flags only on that handler's thread. Find
 * Me is shown once a high alert is pending and no watch-name write is still awaited; a no-alert
 * clears the request and hides the screen. create returns null when the connection lacks the
 * immediate-alert service, and close detaches both listeners.
 */
package com.dradania.casiolib.phonefinder;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public final class PhoneFinderServer implements ICasioLibServer {

	private final RemoteCasioImmediateAlertService mImmediateAlertService;
	/**
	 * Alert levels other than HIGH_ALERT and NO_ALERT are ignored, and the CCC write callback does
	 * nothing.
	 */
	private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mImmediateAlertServiceListener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
		@Override
		public void onChangedAlertLevel(final BleConstants.AlertLevel aLevel) {
			mPlaySoundHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (aLevel) {
						case HIGH_ALERT:
							onRequestHighAlert();
							break;
						case NO_ALERT:
							onRequestNoAlert();
							break;
						default:
							break;
					}
				}
			});
		}

		@Override
		public void onWriteAlertLevelCcc(int aCccValue, boolean aEnabled) {
		}
	};

	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
		@Override
		public void onWriteWatchName(final int aStatus) {
			mPlaySoundHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only a successful write ends the wait; a failed status leaves Find Me held
					// back on devices that wait for the watch name.
					if (aStatus == BluetoothGatt.GATT_SUCCESS) {
						onFinishWriteWatchName();
					}
				}
			});
		}
	};

	private final CasioLibUtil.DeviceType mDeviceType;
	
	private final Handler mPlaySoundHandler;
	/**
	 * Set only in the constructor and cleared only by a successful watch-name write, so once
	 * cleared it stays false for this server.
	 */
	private boolean mWaitingForWriteWatchName;
	/**
	 * A high alert that arrives during the wait is remembered here and shown as soon as the write
	 * completes.
	 */
	private boolean mRequestingHighAlert;

	private PhoneFinderServer(GattClientService aService, RemoteCasioImmediateAlertService aImmediateAlertService, Handler aPlaySoundHandler) {
		mPlaySoundHandler = aPlaySoundHandler;
		mImmediateAlertService = aImmediateAlertService;
		mImmediateAlertService.addListener(mImmediateAlertServiceListener);

		mWatchFeaturesService = aService.getCasioWatchFeaturesService();
		// The features service is optional, so both registration here and removal in close check
		// it for null.
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
		
		mDeviceType = aService.getConnectionDeviceType();
		
		// 全機能を実装しているものについては、Write Watch Name の送信完了が Find Me を表示する条件となっている。
		// その他の機種は即時表示可能な状態にする。
		mWaitingForWriteWatchName = (mDeviceType != null) && mDeviceType.isUseAllFeatures();
	}

	/**
	 * Phone Finder 実行に必要なサービスがある場合のみ生成する。
	 */
	public static PhoneFinderServer create(GattClientService aService, Handler aPlaySoundHandler) {
		RemoteCasioImmediateAlertService iaService = aService.getCasioImmediateAlertService();
		if (iaService == null) {
			// Callers must handle null, which means Phone Finder is not available on this
			// connection.
			return null;
		}
		return new PhoneFinderServer(aService, iaService, aPlaySoundHandler);
	}

	@Override
	public void close() {
		mImmediateAlertService.removeListener(mImmediateAlertServiceListener);

		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		}
	}

	@Override
	public void onFinishedConfiguration(GattClientService.ConnectType aType) {
	}

	private void onFinishWriteWatchName() {
		Log.d(Log.Tag.USER, "onFinishWriteWatchName()");
		mWaitingForWriteWatchName = false;

		// Shows Find Me now if a high alert arrived while the write was pending.
		requestShowFindMeIfNeeded();
	}

	private void onRequestHighAlert() {
		// Find Me の表示要求を行う存在を管理。
		Log.d(Log.Tag.USER, "onRequestHighAlert()");
		mRequestingHighAlert = true;

		requestShowFindMeIfNeeded();
	}
	
	private void requestShowFindMeIfNeeded() {
		Log.d(Log.Tag.USER, "requestShowFindMeIfNeeded() waitWatchName=" + mWaitingForWriteWatchName + ", request=" + mRequestingHighAlert);
		
		// 要求を出している存在がいて、Wait 対象がない場合は Find Me を表示する。
		if (!mWaitingForWriteWatchName && mRequestingHighAlert) {
			// パートタイムリンクの機種かどうかに応じて Find Me の表示方法を切り替える。
			boolean partTimeLink = (mDeviceType != null) && mDeviceType.isPartTimeLink();
			CasioLib.getInstance().showFindMe(!partTimeLink);
		}
	}

	private void onRequestNoAlert() {
		// Find Me の表示要求をクリア。
		Log.d(Log.Tag.USER, "onRequestNoAlert()");
		mRequestingHighAlert = false;
		// Hide is requested even if Find Me was never shown, for example during the watch-name
		// wait.
		CasioLib.getInstance().hideFindMe();
	}
}
