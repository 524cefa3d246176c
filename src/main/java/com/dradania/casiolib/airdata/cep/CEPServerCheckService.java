/*
 * Uploads stored CEP data at most about once a day, as a started service. A check request compares
 * the stored last access time with the device time and either uploads at once or only re-arms an
 * alarm. The alarm delivers the access action, which uploads without repeating the one-day test.
 * After each upload, whatever its result, the last access time is stored and the next alarm is set
 * for a random daily time kept in CasioLibPrefs.
 */
package com.dradania.casiolib.airdata.cep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * CEPサーバに対して、データ蓄積の通知および、データの送信判定を行う。<br>
 * <br>
 * 最後の通知から一定時間経過していなければ通知および送信を行わない。<br>
 */
public class CEPServerCheckService extends Service {
    /**
     * The check action runs the one-day test; the access action is sent only by the alarm from
     * getAccessPendingIntent and uploads directly.
     */
    private static final String ACTION_CHECK_ACCESS_TIME_CEP = "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME_CEP";
    private static final String ACTION_ACCESS_CEP = "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS_CEP";

    /**
     * CEPサーバへのアクセス時刻を確認する。<br>
     * 1日一回以下しか送信されない<br>
     */
    public static void checkAccessTime(Context context) {
        Log.d(Log.Tag.OTHER, "CEPServerCheckService checkAccessTime()");
        Intent i = new Intent(context, CEPServerCheckService.class);
        i.setAction(ACTION_CHECK_ACCESS_TIME_CEP);
        CasioLibUtil.startService(context, i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground at creation when CasioLibUtil reports it is needed, before any command
        // is handled.
        if (CasioLibUtil.isNeedStartForegroundService()) {
            Log.d(Log.Tag.OTHER, "startForeground: " + getClass().getName());
            CasioLibUtil.startForeground(this, true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to run, so nothing is done and no restart is
        // requested.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.d(Log.Tag.OTHER, "CEPServerCheckService action=" + action);

        if (ACTION_CHECK_ACCESS_TIME_CEP.equals(action)) {
            checkAccessTime(startId);
        } else if (ACTION_ACCESS_CEP.equals(action)) {
            accessServer(startId);
        }

        // Redelivery hands the same intent back if the process dies before stopSelf is reached for
        // this startId.
        return START_REDELIVER_INTENT;
    }

    private void checkAccessTime(final int id) {
        int scheduleAccessTime = CasioLibPrefs.getCEPDataServerAccessTime(this);
        long lastTime = CasioLibPrefs.getCEPDataServerLastAccessTime(this);
        long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        Log.d(Log.Tag.OTHER, "CEPServerCheckService checkAccessTime() schedule access ="
                + scheduleAccessTime);
        Log.d(Log.Tag.OTHER, "CEPServerCheckService checkAccessTime() last access time="
                + AirDataConfig.toTimeString(lastTime));
        Log.d(Log.Tag.OTHER, "CEPServerCheckService checkAccessTime() current time    ="
                + AirDataConfig.toTimeString(currentTime));

        // A zero last time means no upload has happened yet, and a current time before it means
        // the clock moved back; both draw a new random access time instead of uploading.
        if (lastTime > 0 && currentTime >= lastTime) {
            long next = lastTime + TimeUnit.DAYS.toMillis(1);
            // Uploads only after more than 24 hours: a last access at 02:10 on day 1 gives next
            // 02:10 on day 2, so a check at 02:05 on day 2 only re-arms the alarm.
            if (next < currentTime) {
                // 一日以上経過している場合は転送
                accessServer(id);
            } else {
                // 一日以内であるなら転送しない
                setNextAccessSchedule();
                stopSelf(id);
            }
        } else {
            // 未アクセス、もしくは時刻として異常な場合
            setServerAccessTime();
            setNextAccessSchedule();
            stopSelf(id);
        }
    }

    /**
     * stopSelf waits for the upload callback; the result flag is ignored, so a failed upload is
     * also recorded as an access.
     */
    private void accessServer(final int aStartId) {
        CEPFileUploader.uploadAsync(this, new CEPFileUploader.IOnFileUploadedListener() {
            @Override
            public void onFileUploaded(boolean result) {
                CasioLibPrefs.setCEPDataServerLastAccessTime(CEPServerCheckService.this,
                        TimeCorrectInfo.getDeviceCurrentTimeMillis());
                setNextAccessSchedule();
                stopSelf(aStartId);
            }
        });
    }

    private PendingIntent getAccessPendingIntent() {
        Intent i = new Intent(this, CEPServerCheckService.class);
        i.setAction(ACTION_ACCESS_CEP);
        // FLAG_ONE_SHOT lets each pending intent fire once; a new one is built for every schedule.
        return PendingIntent.getService(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
    }

    private void setServerAccessTime() {
        Random random = new Random();
        // 開始させる時刻をランダムにして負荷を分散
        // 1時台〜3時台
        int startHour = random.nextInt(3) + 1;

        // Seconds past midnight, from 1:00:00 to 3:59:59: hour 2, minute 30, second 15 gives
        // (2*60+30)*60+15 = 9015 s, stored as 9,015,000 ms.
        int offset = (startHour * 60 + random.nextInt(60)) * 60 + random.nextInt(60);
        CasioLibPrefs.setCEPDataServerAccessTime(this, offset * 1000);
    }

    /**
     * Turns the stored offset into hour, minute and second on the calendar from
     * getCommonCalendarUTC, so 9,015,000 ms becomes 02:30:15, and moves one day ahead when that
     * time has already passed.
     */
    private void setNextAccessSchedule() {
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        // 現在時刻
        long currentTIme = calendar.getTimeInMillis();
        // 送信時刻
        long alarmTime = CasioLibPrefs.getCEPDataServerAccessTime(this);
        // 現在時刻に送信時刻をセットする
        calendar.set(Calendar.HOUR_OF_DAY, (int) TimeUnit.MILLISECONDS.toHours(alarmTime) % 24);
        calendar.set(Calendar.MINUTE, (int) TimeUnit.MILLISECONDS.toMinutes(alarmTime) % 60);
        calendar.set(Calendar.SECOND, (int) TimeUnit.MILLISECONDS.toSeconds(alarmTime) % 60);
        // アラーム時刻が現在時刻より前である場合には、一日追加する
        if (calendar.getTimeInMillis() < currentTIme) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        PendingIntent intent = getAccessPendingIntent();
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // スリープ状態から復帰できるようRTC_WAKEUPを使用
        alarmMgr.cancel(intent);
        // The earlier matching alarm is cancelled first, so at most one stays armed; RTC_WAKEUP
        // fires even while the device sleeps.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
        Log.d(Log.Tag.OTHER, "CEPServerCheckService setAccessSchedule() time="
                + AirDataConfig.toTimeString(calendar.getTimeInMillis()));
    }

}
