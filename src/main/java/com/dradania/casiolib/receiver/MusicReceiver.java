/*
 * Turns the phone's music broadcasts into a track-name write to the connected watch through the
 * More Alert Notification service. onReceive pulls the track name from the extras and hands it to
 * notifyTrackChanged, which drops the request when the watch is not connected, when the service is
 * missing, or (for every type other than GSHOCK_TYPE_B) when this app is not the chosen
 * app-control app. Writes pass through a small queue: one task in flight and at most one waiting,
 * both guarded by mTaskLock. The write-completion callback closes the in-flight task and starts
 * the waiting one; a task left unanswered for more than 5000 ms is force-closed when the next
 * request arrives.
 */
package com.dradania.casiolib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * 音楽再生状態変化を受信したことを通知するために、音楽再生状態変化のブロードキャストを受信するレシーバ.
 * 通知時はGATTクライアントからMore Alert Notification Serviceの書き込みコマンドを使用し、
 * 音楽の情報を送信する。
 * 携帯デバイスからの音楽状態変化ブロードキャストは連続して複数回受信する可能性があり、その分だけMore Alert Notificationが発行されないように
 * 一定期間のロック有りの簡易キュー処理を行う。
 */
public class MusicReceiver extends BroadcastReceiver {

	/** 音楽再生状態変化のブロードキャスト名. */
	public static final String ACTION_MUSIC_PLAYSTATECHANGED = "com.android.music.playstatechanged";
	/** 音楽メタ情報変化のブロードキャスト名. */
	public static final String ACTION_MUSIC_METACHANGED = "com.android.music.metachanged";

	/** 音楽再生情報が未取得時に通知する文言. 「Music<」の形式. */
	private static final String DEFAULT_MUSIC_INFORMATION = "Music<";

	/** ブロードキャストから楽曲名を取得する際にIntent#getExtra()で使用するキー名. */
	private static final String EXTRA_TRACK = "track";

	/** タスクを強制的に終了するまでの時間[ms]. */
	private static final long CANCEL_TASK_TIME = 5000;

	/** GATTクライアントサービス. */
	private final GattClientService mGattClientService;
	/** 最後に受信したTrack名. */
	private String mLastReceivedTrack = null;
	/** キュー処理用のロックオブジェクト. */
	private final Object mTaskLock = new Object();
	/** 現在処理しているタスク. */
	private WriteMoreAlertForLongTask mCurrentTask = null;
	/** 次に処理するタスク. */
	private WriteMoreAlertForLongTask mNextTask = null;
	/** 自社アプリコントロールのアプリ名. */
	private final String mMusicAppControlName;

	/**
	 * コンストラクタ。
	 * @param aGattClientService GATTクライアントサービス
	 */
	public MusicReceiver(GattClientService aGattClientService) {
		// The app-control name is read once from the library config's resource id, and
		// notifyTrackChanged compares every request against it.
		mGattClientService = aGattClientService;
		mMusicAppControlName = mGattClientService.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
	}

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context aContext, Intent aIntent) {

		// A null intent is ignored before its action is read.
		if (aIntent == null) return;

		final String action = aIntent.getAction();
		Log.d(Log.Tag.USER, "Receive intent. action=" + action);


		// Play-state and metadata broadcasts are handled identically; either one resends the
		// current track.
		if (ACTION_MUSIC_PLAYSTATECHANGED.equals(action) || ACTION_MUSIC_METACHANGED.equals(action)) {
			String trackName = null;
			Bundle bundle = aIntent.getExtras();
			if (bundle != null) {
				for (String key : bundle.keySet()) {
					Log.d(Log.Tag.USER, "Key = " + key + ", value = " + bundle.get(key));
				}
				// trackName stays null when there are no extras or no "track" key, and run() then
				// sends the default "Music<" text.
				trackName = bundle.getString(EXTRA_TRACK);
			}
			notifyTrackChanged(trackName);
		}
	}

	/**
	 * 最後に受信したTrack情報を通知する。
	 */
	public void notifyLastReceivedTrack() {
		// A null value, meaning nothing was received or the last broadcast had no track, sends
		// nothing.
		if (mLastReceivedTrack != null) {
			notifyTrackChanged(mLastReceivedTrack);
		}
	}

	/**
	 * 楽曲情報の変化を通知する。変化が通知されたものだけMore Alert Notificationを発行するように
	 * 連続で複数回のブロードキャストを受信した場合は、最後の状態のみを有効とする簡易キュー処理も行う。
	 * @param aTrackName 楽曲名
	 */
	private void notifyTrackChanged(String aTrackName) {

		Log.d(Log.Tag.USER, "notifyMusicPlayStateChanged. aTrack=" + aTrackName);
		// The track is stored before the connection checks, so a track that arrives while
		// disconnected can be replayed later through notifyLastReceivedTrack.
		mLastReceivedTrack = aTrackName;

		if (mGattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTED) {
			Log.d(Log.Tag.OTHER, "MusicReceiver - Not connected.");
			return;
		}

		CasioLibUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();

		// GSHOCK_TYPE_B以外の機器は自社アプリコントロール時のみ通知する。
		if (deviceType != CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY &&
				deviceType != CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) {
			String newAppControlName = CasioLibPrefs.getAppControlName(mGattClientService);
			// If the stored app-control name differs from this app's name, the watch is under
			// another app's control and the track is not sent.
			if (!mMusicAppControlName.equals(newAppControlName)) {
				Log.d(Log.Tag.OTHER, "MusicReceiver - Not app control mode " + mMusicAppControlName + ". mode=" + newAppControlName);
				return;
			}
		}

		RemoteMoreAlertNotificationService service = mGattClientService.getMoreAlertNotificationService();
		if (service == null) {
			Log.d(Log.Tag.OTHER, "MusicReceiver - More Alert Notification Service is not found.");
			return;
		}

		// The task is built outside the lock; it only starts once it is placed in the queue.
		final WriteMoreAlertForLongTask nextTask = new WriteMoreAlertForLongTask(service, aTrackName);
		synchronized (mTaskLock) {
			if (mCurrentTask != null) {
				// A task that has been running for more than 5000 ms is closed here, which either
				// clears mCurrentTask or promotes and starts mNextTask, so the checks below see
				// the updated queue.
				mCurrentTask.closeIfNeeded();
			}
			if (mCurrentTask == null) {
				mCurrentTask = nextTask;
				mCurrentTask.run();
			} else {
				// 既に送信済みのTrack名なら、そのTrackへの変更を取り消す。
				if (mCurrentTask.equalsTrack(aTrackName)) {
					mNextTask = null;
				} else {
					// Only the latest request waits. Example: A is in flight and B arrives, so B
					// waits; C then replaces B; if A arrives next, the waiting slot is cleared
					// because A is already being sent.
					mNextTask = nextTask;
				}
			}
		}
	}

	/** MAO書き込み処理キューアイテム. */
	private class WriteMoreAlertForLongTask
			implements RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener {

		/** 操作を行うMAO. */
		private final RemoteMoreAlertNotificationService mService;
		/** 通知するTrack名. */
		private final String mTrack;
		/** 送信結果取得済みフラグ. */
		private boolean mClosed = false;
		/** run()を実行した（タスクをキューから取り出した）時刻[ms].（elapsedRealtimeStamp） */
		private long mTimeOnRun = 0;

		/**
		 * コンストラクタ。
		 * @param aService MAO
		 * @param aTrackName 楽曲名
		 */
		public WriteMoreAlertForLongTask(RemoteMoreAlertNotificationService aService, String aTrackName) {
			mService = aService;
			mTrack = aTrackName;
		}

		/**
		 * 送信される予定のTrackが同じもの化否かを返す。
		 * @param aTrackName 送信される予定のTrack
		 * @return 同じもの化否か
		 */
		public boolean equalsTrack(String aTrackName) {
			// Null-safe comparison: two null tracks count as equal, so repeated broadcasts without
			// a track also collapse.
			return mTrack == null ? aTrackName == null : mTrack.equals(aTrackName);
		}

		/**
		 * タスク開始。自タスクをMAOのリスナに登録后、MAOに書き込みコマンドを送信
		 */
		public void run(){
			// 指定時間経っても戻ってこない時のために自分の終了タイミングを把握する。
			mTimeOnRun = SystemClock.elapsedRealtime();
			String info = DEFAULT_MUSIC_INFORMATION;
			if(mTrack != null){
				CasioLibUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
				String converted_track = CasioLibUtil.convertToDisplayString(mTrack, deviceType);
				// The converted title replaces the default only when getIndexOfSubstituteChar
				// returns a negative value; otherwise the fixed default text is sent.
				if (CasioLibUtil.getIndexOfSubstituteChar(converted_track, 17) < 0) {
					info = converted_track;
				}
			}
			// The listener is registered before the write so the completion callback, which ends
			// this task, reaches it.
			mService.addListener(this);
			mService.writeMoreAlertForLong((byte)10, (byte)1, info);
		}

		/**
		 * タスク開始から一定時間(CANCEL_TASK_TIME ms)以上経過していれば、強制的に終了処理し、他のタスクの動作を保証する。
		 */
		public void closeIfNeeded() {
			long time = SystemClock.elapsedRealtime();
			// elapsedRealtime is monotonic, so wall-clock changes do not shift the timeout.
			// Example: a task run at 1000 ms is closed by a check at 6001 ms (5001 > 5000), but
			// not by one at 6000 ms.
			if (time - mTimeOnRun > CANCEL_TASK_TIME){
				close();
			}
		}

		/**
		 * タスクを終了し、処理するタスクがキューにあれば、そのタスクを開始する。
		 */
		private void close() {
			// The flag makes close idempotent, so a forced close followed by a late callback
			// cannot promote or start the waiting task twice.
			if (mClosed) return;
			mClosed = true;

			// Both callers hold mTaskLock, so the queue fields are always changed under the lock,
			// and the next task's run() also executes inside it.
			mService.removeListener(this);
			if (mNextTask == null) {
				mCurrentTask = null;
			} else {
				mCurrentTask = mNextTask;
				mNextTask = null;
				mCurrentTask.run();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onWriteMoreAlertForLong(int aStatusCode) {
			// Every status code ends the task the same way; a failed write is not retried.
			synchronized (mTaskLock) {
				close();
			}
		}
	}
}
