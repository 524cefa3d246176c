/*
 * Schedules and performs periodic uploads of air-data files through FileUploader. It keeps its
 * state in CasioLibPrefs: a per-install access slot (day of month, hour, minute and second in UTC,
 * stored as seconds), the last access time, a count of consecutive failures and the next alarm
 * time. The static helpers start the service with one of two actions. The check action compares
 * the stored times with the device clock and either uploads now or arms an AlarmManager alarm,
 * while the access action uploads at once. The upload callback records the attempt, then arms the
 * monthly slot after success or a next-day retry after failure.
 */
package com.dradania.casiolib.airdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dradania.casiolib.R;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ServerCheckService extends Service {

// =========================================================================== static final method.
    /**
     * アクセスタイミングのチェック
     * @param context コンテキスト
     */
    public static void checkAccessTime(final Context context) {
        // Overloads the private checkAccessTime(int); the started service decides from the stored
        // times whether an upload is due.
        Intent intent = new Intent(context, ServerCheckService.class);
        intent.setAction(ACTION_CHECK_ACCESS_TIME);
        CasioLibUtil.startService(context, intent);
    }

    /**
     * 強制アクセス
     * @param context コンテキスト
     */
    public static void startCheckAccess(final Context context) {
        // Uploads regardless of the schedule; the alarm armed by setAccessSchedule fires this same
        // action.
        Intent intent = new Intent(context, ServerCheckService.class);
        intent.setAction(ACTION_ACCESS);
        CasioLibUtil.startService(context, intent);
    }

// ================================================================================ inner action.
    /**
     * アクセスタイミングのチェックの intent アクション
     */
    private static final String ACTION_CHECK_ACCESS_TIME =
            "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME";
    /**
     * 強制アクセスの intent アクション
     */
    private static final String ACTION_ACCESS =
            "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS";


// ==================================================================================== override.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground at creation only when CasioLibUtil reports it is required, before any
        // action is handled.
        if (CasioLibUtil.isNeedStartForegroundService()) {
            Log.d(Log.Tag.OTHER, "startForeground: " + this.getClass().getName());
            CasioLibUtil.startForeground(this, true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is done and the system is told not to
        // restart the service for it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.d(Log.Tag.OTHER, "ServerCheckService action="+ action);

        if (ACTION_CHECK_ACCESS_TIME.equals(action)) {
            checkAccessTime(startId);
        } else if (ACTION_ACCESS.equals(action)) {
            accessServer(startId);
        }
        // Returned for every non-null intent, including unknown actions; if the process dies
        // before stopSelf(startId), the system redelivers the intent and the check or upload runs
        // again.
        return START_REDELIVER_INTENT;
    }

// ============================================================================== private method.
    private void checkAccessTime(final int startId) {
        // Both values stay zero or less until the first successful upload stores a slot and the
        // first upload attempt records a time.
        int accessTime = CasioLibPrefs.getAirDataServerAccessTime(this);
        long lastAccessTimestamp = CasioLibPrefs.getAirDataServerLastAccessTime(this);
        long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        Log.d(Log.Tag.OTHER, "ServerCheckService checkAccessTime() schedule access ="+ accessTime);
        Log.d(Log.Tag.OTHER, "ServerCheckService checkAccessTime() last access time="
                + AirDataConfig.toTimeString(lastAccessTimestamp));
        Log.d(Log.Tag.OTHER, "ServerCheckService checkAccessTime() current time    ="
                + AirDataConfig.toTimeString(currentTime));

        // With neither a slot nor any earlier access, the upload runs at once.
        if (accessTime <= 0 && lastAccessTimestamp <= 0) {
            // 初回アクセス
            accessServer(startId);

        } else if (accessTime <= 0) {
            // 基準時間は未だセットされていない、最終アクセス時より24hrの範囲内で時刻が戻されいない場合は24時間後にアクセス
            long continueTime = lastAccessTimestamp + TimeUnit.DAYS.toMillis(1);
            // Example: last access at 10:00 and now 15:00 the same day, so the alarm is set for
            // 10:00 the next day; if the clock reads before the last access or more than 24 hours
            // after it, the upload runs now instead.
            if (continueTime >= currentTime && currentTime >= lastAccessTimestamp) {
                setAccessSchedule(continueTime);
                stopSelf(startId);
            } else {
                accessServer(startId);
            }

        } else {

            int failedCount = CasioLibPrefs.getAirDataServerAccessFailedCount(this);
            // When the clock reads earlier than the last access, both branches restart counting
            // from now; the stored count is cleared only when failures were recorded.
            if (currentTime < lastAccessTimestamp) {
                // 最終アクセス時間が時計戻しされているときは、現在時刻を基準にするとともに、失敗カウントは無効化
                if (failedCount > 0) {
                    CasioLibPrefs.setAirDataServerAccessFailedCount(this, 0);
                    lastAccessTimestamp = currentTime;
                    failedCount = 0;
                } else {
                    lastAccessTimestamp = currentTime;
                }
            }

            long nextScheduleTime = 0;
            // With no failures the next time is the monthly slot at or after the last access;
            // after failures it is one day after the last attempt, matching the retry alarm set by
            // sedNextAccessScheduleOnFailed.
            if (failedCount <= 0) {
                // 失敗していない場合は、前回アクセス後に一回目の予定
                nextScheduleTime = getAccessTimeCalendar(lastAccessTimestamp).getTimeInMillis();
            } else {
                // 失敗している場合は、一日後がスケジュール
                nextScheduleTime = lastAccessTimestamp + TimeUnit.DAYS.toMillis(1);
            }

            // A time already passed means an alarm was missed, so the upload runs now; otherwise
            // the alarm is rearmed and this start is finished.
            if (nextScheduleTime < currentTime) {
                accessServer(startId);
            } else {
                setAccessSchedule(nextScheduleTime);
                stopSelf(startId);
            }
        }
    }

    private void accessServer(final int startId) {
        // Every AirData.Type is requested on each access.
        EnumSet<AirData.Type> fileTypes = EnumSet.allOf(AirData.Type.class);
        FileUploader.uploadAsync(this, fileTypes, new FileUploader.IOnFileUploadedListener() {
            @Override
            public void onFileUploaded(FileUploader.Result result, boolean needNotify) {
                // The attempt time is saved for success and failure alike, so checkAccessTime
                // measures the next slot or retry from it.
                CasioLibPrefs.setAirDataServerLastAccessTime(ServerCheckService.this,
                        TimeCorrectInfo.getDeviceCurrentTimeMillis());

                // Read before setServerAccessTime can create the slot, so on the first success
                // this is false.
                boolean hasAccessTime = (CasioLibPrefs.getAirDataServerAccessTime(ServerCheckService.this) > 0);

                if (result == FileUploader.Result.SUCCESS_NO_UPDATE || result == FileUploader.Result.SUCCESS_UPDATE) {
                    // 成功（更新データあり、なしにかかわらず、アクセス時間が未設定の場合にアクセス時間をセット）
                    if (!hasAccessTime) {
                        setServerAccessTime();
                    }

                    // 更新あり通知
                    if ((result == FileUploader.Result.SUCCESS_UPDATE) && needNotify) {
                        // Sent only when the upload brought new data and FileUploader asks for a
                        // notice.
                        sendDstDataUpdatedNotification();
                    }

                    restoreNextAccessSchedule();

                } else {
                    // 失敗
                    sedNextAccessScheduleOnFailed(hasAccessTime);
                }

                // Stops only after the asynchronous upload reports back; stopSelf(startId) leaves
                // the service running if a newer start arrived meanwhile.
                stopSelf(startId);
            }
        });
    }

    /**
     * 毎月一回のスケジュールを復元
     */
    private void restoreNextAccessSchedule() {
        // Success, or the end of retries, clears the failure count and then arms the slot in the
        // current or next month counted from now.
        CasioLibPrefs.setAirDataServerAccessFailedCount(ServerCheckService.this, 0);
        setAccessSchedule(getAccessTimeCalendar().getTimeInMillis());
    }

    /**
     * アクセス失敗時のスケジュールを設定
     * @param hasDefaultSchedule 初回ではなく基準スケジュール（毎月一回）の有無
     */
    private void sedNextAccessScheduleOnFailed(boolean hasDefaultSchedule) {
        // Example: two failures are stored, so this one makes 3; with a slot present the retries
        // end and the monthly schedule resumes, while without a slot the daily retry continues and
        // the count keeps rising.
        int failedCount = CasioLibPrefs.getAirDataServerAccessFailedCount(this) + 1;

        // 基準スケジュールがあり、3回以上失敗した場合は毎月一回のスケジュールに戻す。
        if (hasDefaultSchedule && failedCount >= 3) {
            restoreNextAccessSchedule();
        } else {
            Log.d(Log.Tag.OTHER, "ServerCheckService retory next day.");
            // 失敗したらカウンタ＋１、翌日同じ時間にアクセス
            CasioLibPrefs.setAirDataServerAccessFailedCount(this, failedCount);
            setAccessSchedule(TimeCorrectInfo.getDeviceCurrentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        }
    }

    private void setAccessSchedule(long time) {
        // 既存のスケジュールキャンセル
        PendingIntent pending = getAccessPendingIntent();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent matches any earlier one from getAccessPendingIntent, so cancelling and
        // then setting keeps a single pending alarm; RTC_WAKEUP fires on wall-clock time and wakes
        // the device.
        am.cancel(pending);

        // 新規スケジュールセット
        am.set(AlarmManager.RTC_WAKEUP, time, pending);

        Log.d(Log.Tag.OTHER, "ServerCheckService setAccessSchedule() time="+ AirDataConfig.toTimeString(time));
        // UTCに変換し再出力
        Log.d(Log.Tag.OTHER, "[SCHD] " + AirDataConfig.toTimeString(time, AirDataConfig.TIMEZONE_UTC));
        CasioLibPrefs.setAirDataServerNextAccessTime(this, time);
    }

    private PendingIntent getAccessPendingIntent() {
        Intent intent = new Intent(this, ServerCheckService.class);
        intent.setAction(ACTION_ACCESS);
        // The class, the action and request code 0 are the same on every call, so each call yields
        // a matching PendingIntent; FLAG_ONE_SHOT lets it be used once.
        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return pending;
    }

    private void setServerAccessTime() {
        Random r = new Random();
        final int MAX_OFFSET_DAY = 28;
        // Days 1 to 28 exist in every month, so the slot never falls on a missing date.
        int day = r.nextInt(MAX_OFFSET_DAY) + 1;
        int hour = r.nextInt(24);
        int minute = r.nextInt(60);
        int second = r.nextInt(60);

        // Packs the slot as seconds; day 3 at 04:05:06 gives ((3*24+4)*60+5)*60+6 = 273906, and
        // the largest value, day 28 at 23:59:59, is 2505599, well within int.
        int accessTime = ((((day * 24 + hour) * 60) + minute) * 60) + second;
        CasioLibPrefs.setAirDataServerAccessTime(this, accessTime);
    }

    private Calendar getAccessTimeCalendar() {
        final long time = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        return getAccessTimeCalendar(time);
    }

    private Calendar getAccessTimeCalendar(final long timestamp) {
        int accessTime = CasioLibPrefs.getAirDataServerAccessTime(this);
        // Unpacks the value stored by setServerAccessTime: 273906 gives second 6, minute 5, hour 4
        // and day 3. An unset value of 0 unpacks to day 0, which the clamp raises to 1.
        int second = accessTime % 60;
        accessTime = accessTime / 60;
        int minute = accessTime % 60;
        accessTime = accessTime / 60;
        int hour = accessTime % 24;
        accessTime = accessTime / 24;
        int day = accessTime;
        day = day < 1 ? 1 : day;
        day = day > 28 ? 28 : day;

        // アクセス時間はUTCベースで計算
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(AirDataConfig.TIMEZONE_UTC, timestamp);
        // Moves to the slot within the timestamp's UTC month.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), day, hour, minute, second);

        // If that slot is already before the timestamp, the next month's slot is used, and
        // December (11) rolls to January of the next year; a slot on day 3 with a timestamp of 10
        // December gives 3 January.
        if (calendar.getTimeInMillis() < timestamp) {
            int month = calendar.get(Calendar.MONTH);
            if (month == 11) {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                calendar.set(Calendar.MONTH, 0);
            } else {
                calendar.set(Calendar.MONTH, month + 1);
            }
        }
        return calendar;
    }

    private void sendDstDataUpdatedNotification() {
        Log.d(Log.Tag.OTHER, "sendDstDataUpdatedNotification()");
        final int resId = R.string.lib_the_time_zone_data_was;
        CasioLibUtil.notifyMessage(this, getString(resId), 2);
    }
}
