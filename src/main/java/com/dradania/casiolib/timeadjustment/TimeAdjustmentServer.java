/*
 * Re-sends the current time to the connected watch when the phone's daylight-saving state or time
 * zone changes. onFinishedConfiguration registers two receivers on the GATT client service: one
 * checks the DST state on every minute tick, and one reacts to time-zone changes. Each receiver
 * keeps the last value it saw and calls sendTimeData when the new value differs. sendTimeData
 * first calls close, which unregisters both receivers, so monitoring stops after one send and
 * resumes only when onFinishedConfiguration runs again.
 */
package com.dradania.casiolib.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.TimeZone;

/**
 * 時刻修正サーバークラス.<br>
 */
public class TimeAdjustmentServer implements ICasioLibServer {

	/** GATTクライアントサービス. */
	private final GattClientService mGattClientService;
	/** 時刻修正を行う機器タイプ. */
	private final CasioLibUtil.DeviceType mDeviceType;

	/**
	 * Null whenever the receiver is not registered; close relies on this to decide what to
	 * unregister.
	 */
	private BroadcastReceiver mDSTBroadcastReceiver;
	private BroadcastReceiver mTimeZoneBroadcastReceiver;

	/**
	 * コンストラクタ.
	 *
	 * @param aGattClientService
	 *            GATTクライアントサービス
	 * @param aDeviceType
	 *            Bluetooth接続可能な時刻修正対象機器タイプ
	 */
	public TimeAdjustmentServer(GattClientService aGattClientService, CasioLibUtil.DeviceType aDeviceType) {
		mDSTBroadcastReceiver = null;
		mTimeZoneBroadcastReceiver = null;
		mGattClientService = aGattClientService;
		mDeviceType = aDeviceType;
	}

	/**
	 * Bluetooth接続設定完了實態通知.<br>
	 *
	 *
	 * @param aConnectType
	 *            接続種別
	 * @see com.dradania.casiolib.ble.common.ICasioLibServer#onFinishedConfiguration(com.dradania.casiolib.ble.client.GattClientService.ConnectType)
	 */
	@Override
	public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {

		// DST変化監視(1分間隔)
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
			mDSTBroadcastReceiver = new DSTBroadcastReceiver();
			// ACTION_TIME_TICK arrives once a minute, and the receiver's constructor records the
			// DST state at registration as the baseline.
			mGattClientService.registerReceiver(mDSTBroadcastReceiver, filter);
		}

		// タイムゾーン変化監視
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
			mTimeZoneBroadcastReceiver = new TimeZoneBroadcastReceiver();
			// The receiver's constructor records the device time zone at registration, so the
			// first change is measured against that zone.
			mGattClientService.registerReceiver(mTimeZoneBroadcastReceiver, filter);
		}
	}

	/** 管理するリソースを解放する.<br> */
	@Override
	public void close() {

		if (mDSTBroadcastReceiver != null) {
			// Clearing each field after unregistering prevents a second unregister, which Android
			// rejects with IllegalArgumentException.
			mGattClientService.unregisterReceiver(mDSTBroadcastReceiver);
			mDSTBroadcastReceiver = null;
		}

		if (mTimeZoneBroadcastReceiver != null) {
			mGattClientService.unregisterReceiver(mTimeZoneBroadcastReceiver);
			mTimeZoneBroadcastReceiver = null;
		}
	}

	/**
	 * 現在の日時が夏時間であるかを取得する.
	 *
	 * @return 夏時間の場合にtrue
	 */
	private boolean inDaylightTime() {
		// The DST rule comes from the city mapped to the default time zone, not directly from the
		// zone itself.
		CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getInstance()
				.getDefaultTimeZone());

		// 「その他」都市(65533)の場合、デバイスが認識する夏時間を採用する.
		boolean ret = false;
		if (cityInfo.getCityNo() == 65533) {
			// For the "other" city, the result is the default TimeZone's own inDaylightTime at
			// TimeCorrectInfo's current date.
			ret = TimeCorrectInfo.getInstance().getDefaultTimeZone()
					.inDaylightTime(TimeCorrectInfo.getInstance().currentDate());
		} else {
			// Otherwise the city's summer-time flag is evaluated for the connected device type.
			ret = cityInfo.isSummerTime(mDeviceType);
		}

		return ret;
	}

	/**
	 * BLE接続を行っている機器に時刻送信する.
	 *
	 * @param aTimeAdjustReason
	 *            時刻修正指定種別
	 */
	private void sendTimeData(byte aTimeAdjustReason) {
		Log.d(Log.Tag.USER, "sendTimeData : " + aTimeAdjustReason);
		// Unregistering before sending means that, after one change, no further DST or time-zone
		// checks run until configuration finishes again.
		close();

		// 時刻を送信.
		RemoteCasioCurrentTimeService currentTimeService = mGattClientService.getCasioCurrentTimeService();
		// If the current-time service is unavailable, nothing is sent, although the receivers have
		// already been removed.
		if (currentTimeService != null) {
			currentTimeService.writeCurrentTime(aTimeAdjustReason, 1);
		}
	}

	/**
	 * 1分間隔で夏時間の状態変更を通知するレシーバ.<br>
	 *
	 */
	private class DSTBroadcastReceiver extends BroadcastReceiver {

		/** 夏時間設定. */
		private boolean mIsDaylightTime;

		/**
		 * コンストラクタ.<br>
		 *
		 */
		public DSTBroadcastReceiver() {
			mIsDaylightTime = inDaylightTime();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isDaylightTime = mIsDaylightTime;
			mIsDaylightTime = inDaylightTime();
			Log.d(Log.Tag.OTHER, "update inDaylightTime. before=" + isDaylightTime + ", after=" + mIsDaylightTime);

			// Example: the state before the tick was false and after it is true, so the time is
			// sent. A tick with no change sends nothing.
			if (isDaylightTime != mIsDaylightTime) {
				sendTimeData((byte) 0);
			}
		}
	}

	/**
	 * スマートフォンのタイムゾーン設定の変更を検知するレシーバ.<br>
	 *
	 */
	private class TimeZoneBroadcastReceiver extends BroadcastReceiver {

		/** タイムゾーン. */
		private TimeZone mTimeZone;

		/**
		 * コンストラクタ.<br>
		 *
		 */
		public TimeZoneBroadcastReceiver() {
			mTimeZone = TimeCorrectInfo.getDeviceTimeZone();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			TimeZone beforeTimeZone = mTimeZone;
			mTimeZone = TimeCorrectInfo.getDeviceTimeZone();

			// When either zone is null, the comparison is skipped but the new zone still becomes
			// the baseline.
			if (beforeTimeZone != null && mTimeZone != null) {
				String beforeTimeZoneId = beforeTimeZone.getID();
				String timeZoneId = mTimeZone.getID();
				Log.d(Log.Tag.OTHER, "update TimeZone. before=" + beforeTimeZoneId + ", after=" + timeZoneId);

				// Zones are compared by ID, so only a change of zone ID triggers a send.
				if (!beforeTimeZoneId.equals(timeZoneId)) {
					sendTimeData((byte) 0);
				}
			}
		}
	}
}
