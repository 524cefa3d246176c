package com.dradania.casiolib.ble.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

/**
 * スケジュールタスクのアラームを受け取り、タスクを実行するサービスを起動するレシーバーです。
 * ScheduledTaskServiceが自身のために登録します。
 */
public class ScheduledTaskReceiver extends BroadcastReceiver {

  // タスクを実行するサービスのクラス
  private final Class<? extends ScheduledTaskService> mServiceClass;

  // タスクの実行までスリープさせないためのウェイクロック
  private final PowerManager.WakeLock mWakeLock;

  // ウェイクロックを自動で解放するまでの時間(ミリ秒)
  private final long mWakeLockTimeout;

  /**
   * コンストラクタ
   *
   * @param serviceClass タスクを実行するサービスのクラス
   * @param wakeLock ウェイクロック
   * @param wakeLockTimeout ウェイクロックの保持時間(ミリ秒)
   */
  public ScheduledTaskReceiver(Class<? extends ScheduledTaskService> serviceClass,
      PowerManager.WakeLock wakeLock, long wakeLockTimeout) {
    mServiceClass = serviceClass;
    mWakeLock = wakeLock;
    mWakeLockTimeout = wakeLockTimeout;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String type = intent.getType();
    Log.d(Tag.OTHER, "ScheduledTaskReceiver#onReceive() type=" + type);

    // The lock keeps the device awake until the task releases it through
    // ScheduledTaskService#releaseWakeLock, or until the timeout passes.
    mWakeLock.acquire(mWakeLockTimeout);

    // The service looks the task up by the MIME type, so the alarm's type is handed on as is.
    Intent service = new Intent(context, mServiceClass);
    service.setType(type);
    context.startService(service);
  }

  /**
   * 端末のスリープ状態許可を復活させます。
   */
  public void releaseWakeLock() {
    // The timeout may already have released the lock; releasing it again would throw.
    if (mWakeLock.isHeld()) {
      mWakeLock.release();
    }
  }
}
