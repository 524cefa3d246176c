/*
 * Runs named tasks later through AlarmManager, so they can fire while the device sleeps. schedule
 * stores a Runnable in mTaskMap under a MIME-style type and arms an exact RTC_WAKEUP alarm whose
 * PendingIntent broadcasts ACTION_SCHEDULED_TASK with that type. In onCreate a
 * ScheduledTaskReceiver is registered for such broadcasts, holding this service's class and a
 * partial wake lock. onStartCommand looks up the task for an intent's type, re-arms periodic tasks
 * or drops one-shot ones, and posts the Runnable to a dedicated HandlerThread. cancel removes both
 * the map entry and the alarm.
 */
package com.dradania.casiolib.ble.common;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * スケジュールタスクの発行に利用するサービスクラスの実装です。
 */
public abstract class ScheduledTaskService extends Service {

  private static final String ACTION_SCHEDULED_TASK = "com.dradania.casiolib.ble.common.action.SCHEDULED_TASK";

  /**
   * Types double as intent MIME types, so each one needs the private/ prefix to pass the receiver
   * filter; one map entry and one alarm exist per type.
   */
  public static final String TYPE_BACKGROUND_SCAN_TIMEOUT = "private/background_scan_timeout";
  public static final String TYPE_CALENDAR = "private/calendar";
  public static final String TYPE_CONNECTION_TIMEOUT = "private/connection_timeout";
  public static final String TYPE_CONNECTION_UPDATE = "private/connection_update";
  public static final String TYPE_CONNECT_EVENT_TRACKER = "private/connect_event_tracker";
  public static final String TYPE_CONVOY_DATA_RECEIVE = "private/convoy_data_receive";
  public static final String TYPE_COUNTRY_JUDGMENT = "private/country_judgment";
  public static final String TYPE_COUNTRY_MAXMIND_TIMEOUT = "private/country_maxmind_timeout";
  public static final String TYPE_EXTEND_CONNECTING = "private/extend_connecting";
  public static final String TYPE_GTS_LOG = "private/gts_log";
  public static final String TYPE_INHIBIT_SERVICE_DISCOVERY = "private/inhibit_service_discovery";
  public static final String TYPE_MAIL_MANUAL = "private/mail_manual";
  public static final String TYPE_MAIL_POLLING = "private/mail_polling";
  public static final String TYPE_OPEN_GATT_SERVER = "private/open_gatt_server";
  public static final String TYPE_READ_REMOTE_RSSI = "private/read_remote_rssi";
  public static final String TYPE_READ_TX_POWER_FAIL = "private/read_tx_power_fail";
  public static final String TYPE_READ_TX_POWER_POLLING = "private/read_tx_power_polling";
  public static final String TYPE_REBOOT_BT = "private/reboot_bt";
  public static final String TYPE_RESET_CONNECT_AUTO_FOR_AUTO_CONNECT_TIME = "private/reset_connect_auto_for_auto_connect_time";
  public static final String TYPE_SCAN = "private/scan";
  public static final String TYPE_TERMINATE_TIMEOUT = "private/terminate_timeout";
  public static final String TYPE_CLEANUP_COLLECTION_LOG = "private/cleanup_collection_log";
  public static final String TYPE_CONFIG_PARAMETER_WRITER = "private/config_parameter_writer";

  /**
   * Used only by wakeupDozeMode.
   */
  private static final String TYPE_WAKEUP_DOZE_MODE = "private/wakeup_doze_mode";

  /**
   * 10000, passed to the receiver together with the wake lock.
   */
  private static final long WAKE_LOCK_TIMEOUT = 10000;

  /**
   * Keyed by type; a later schedule with the same type replaces the earlier task.
   */
  private final Map<String, ScheduledTask> mTaskMap = new ConcurrentHashMap<String, ScheduledTask>();
  private Handler mTaskHandler;
  private ScheduledTaskReceiver mScheduledTaskReceiver;

  /**
   * コンストラクタ
   * */
  public ScheduledTaskService() {
  }

  /**
   * スケジュールに追加可能なタスクの情報を保持するクラス。
   */
  private static final class ScheduledTask {

    /**
     * コンストラクタ
     *
     * @param type 種類
     * @param task タスク
     */
    public ScheduledTask(String type, Runnable task) {
      // -1 marks a one-shot task, which onStartCommand removes after its alarm fires.
      this(type, task, -1);
    }

    /**
     * コンストラクタ
     *
     * @param type 種類
     * @param task タスク
     * @param period 周期
     */
    public ScheduledTask(String type, Runnable task, long period) {
      mType = type;
      mTask = task;
      mPeriod = period;
    }

    // イベントの種類
    public final String mType;

    // タスク
    public final Runnable mTask;

    // イベントを周期的に起こしたい場合の設定をしめす(ミリ秒) -1の場合は、周期的に起こさないことをしめす
    public final long mPeriod;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The thread name and the wake lock tag join the subclass name and this class's name, e.g.
    // FooService-ScheduledTaskService.
    String tag = getClass().getSimpleName() + "-" + ScheduledTaskService.class.getSimpleName();
    HandlerThread taskThread = new HandlerThread(tag);
    taskThread.start();
    // Tasks run in posting order on this background looper, not on the main thread.
    mTaskHandler = new Handler(taskThread.getLooper());

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);

    mScheduledTaskReceiver = new ScheduledTaskReceiver(getClass(), wakeLock, WAKE_LOCK_TIMEOUT);

    try {
      IntentFilter filter = new IntentFilter(ACTION_SCHEDULED_TASK, "private/*");
      registerReceiver(mScheduledTaskReceiver, filter);
    } catch (MalformedMimeTypeException e) {
      // ここは発生しない。
      Log.e(Tag.OTHER, "catch:", e);
    }
  }

  @Override
  public void onDestroy() {
    // After the looper quits, queued tasks are dropped and later posts are ignored.
    mTaskHandler.getLooper().quit();
    unregisterReceiver(mScheduledTaskReceiver);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system passes a null intent when it restarts this sticky service; there is nothing to
    // run.
    if (intent == null) {
      // nop
    } else {
      String type = intent.getType();
      if (type == null) {
        // nop
      } else {
        ScheduledTask task = mTaskMap.get(type);
        Log.d(Tag.OTHER, "ScheduledTaskService#onStartCommand() type=" + type);
        // No task for this type, e.g. it was cancelled before the alarm fired; the alarm is
        // cleared and the wake lock is released here because nothing will be posted.
        if (task == null) {
          cancel(type);
          releaseWakeLock();
        } else {
          // remove(key, value) leaves alone a new task that was scheduled under the same type in
          // the meantime.
          if (task.mPeriod <= 0) {
            ((ConcurrentHashMap<String, ScheduledTask>) mTaskMap).remove(type, task);
          } else {
            // The next alarm is armed period ms from now, before the task runs; with a period of
            // 60000 it fires again about a minute after this start, however long the task takes.
            schedule(task, task.mPeriod);
          }
          mTaskHandler.post(task.mTask);
        }
      }
    }

    return Service.START_STICKY;
  }

  /**
   * 端末のスリープ状態許可を復活させます。
   */
  public void releaseWakeLock() {
    mScheduledTaskReceiver.releaseWakeLock();
  }

  /**
   * 登録済みのタスクか否かを判定します。
   *
   * @param type タスク識別子
   * @return true=登録済み ほかfalse
   */
  public final boolean hasTask(String type) {
    return mTaskMap.containsKey(type);
  }

  /**
   * 登録されたタスクのスケジュール間隔を取得します。
   * 
   * @param type タスクの種類
   * @return スケジュール間隔
   */
  public final long getScheduledTaskPeriod(String type) {
    ScheduledTask task = mTaskMap.get(type);

    if (task == null) {
      // -1 both for an unknown type and for a one-shot task.
      return -1;
    }
    return task.mPeriod;
  }

  /**
   * type別に登録されたスケジュールを削除します。
   *
   * @param type タスクの種類
   */
  public final void cancel(String type) {
    Log.d(Tag.OTHER, "ScheduledTaskService#cancel() type=" + type);

    // The entry is removed first, so an alarm that still fires finds no task and gets cancelled in
    // onStartCommand.
    mTaskMap.remove(type);

    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // Cancelling needs an equal PendingIntent; createPendingIntent rebuilds one with the same
    // action, type and package.
    alarmManager.cancel(createPendingIntent(type));
  }

  /**
   * スケジュールに処理を登録します。
   *
   * @param type 登録処理の種類
   * @param task 登録処理
   * @param delay 発行処理までの遅延時間（ミリ秒）
   */
  public final void schedule(String type, Runnable task, long delay) {
    Log.d(Tag.OTHER, "ScheduledTaskService#schedule() type=" + type + ", delay=" + delay);

    ScheduledTask scheduledTask = new ScheduledTask(type, task);
    // This replaces any task of the same type, and the alarm set next replaces that type's earlier
    // alarm.
    mTaskMap.put(type, scheduledTask);

    schedule(scheduledTask, delay);
  }

  /**
   * 周期を指定してスケジュールに処理を登録します。
   *
   * @param type 登録処理の種類
   * @param task 登録処理
   * @param delay 発行処理までの遅延時間（ミリ秒）
   * @param period 周期的に起動したい間隔
   */
  public final void schedule(String type, Runnable task, long delay, long period) {
    Log.d(Tag.OTHER, "ScheduledTaskService#schedule() type=" + type + ", delay=" + delay + ", period=" + period);

    ScheduledTask scheduledTask = new ScheduledTask(type, task, period);
    mTaskMap.put(type, scheduledTask);

    schedule(scheduledTask, delay);
  }

  /**
   * タスク遅延時間を指定してスケジュールを登録します。
   */
  @SuppressLint({"NewApi", "ObsoleteSdkInt"})
  private void schedule(ScheduledTask task, long delay) {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP treats the trigger as an absolute wall-clock time, so the delay is added to the
    // current time.
    long triggerAtMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis() + delay;
    PendingIntent pendingIntent = createPendingIntent(task.mType);
    // Before API 19 set is exact; from 19 on, set may be deferred, so setExact is used.
    if (Build.VERSION.SDK_INT < 19) {
      alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    } else {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }
  }

  /**
   * ドーズモードでもタスクを実行します。
   *
   * @param task タスク
   */
  @SuppressLint("NewApi")
  public final void wakeupDozeMode(Runnable task) {
    final int minSDKForDozeMode = Build.VERSION_CODES.M;
    // Devices below API 23 have no Doze, so the task runs at once on the calling thread.
    if (Build.VERSION.SDK_INT < minSDKForDozeMode) {
      task.run();
      return;
    }
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The device is interactive, so the task runs directly on the caller.
    if (powerManager.isInteractive()) {
      Log.d(Tag.OTHER, "ScheduledTaskService#wakeupDozeMode() screen is on.");
      task.run();
    } else {
      Log.d(Tag.OTHER, "ScheduledTaskService#wakeupDozeMode()");
      final ScheduledTask scheduledTask = new ScheduledTask(TYPE_WAKEUP_DOZE_MODE, task);
      mTaskMap.put(TYPE_WAKEUP_DOZE_MODE, scheduledTask);
      final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      // The alarm fires 10 ms from now; the task then runs on the handler thread via
      // onStartCommand, not on the caller.
      final long triggerAtMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis() + 10;
      final PendingIntent pendingIntent = createPendingIntent(TYPE_WAKEUP_DOZE_MODE);
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
      // setAlarmClock with the same PendingIntent replaces the alarm set just above; alarm clocks
      // are allowed to bring the device out of Doze.
      alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, null), pendingIntent);
    }
  }

  /**
   * スケジュールに処理を登録する際に利用するPendingIntentを生成します。
   */
  private PendingIntent createPendingIntent(String type) {
    // The type set on the intent makes intents of different types unequal, so each type gets its
    // own PendingIntent and alarm; request code -1 is shared by all types.
    Intent intent = new Intent(ACTION_SCHEDULED_TASK);
    intent.setType(type);
    intent.setPackage(getPackageName());
    return PendingIntent.getBroadcast(ScheduledTaskService.this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
