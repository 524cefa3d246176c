/*
 * Schedules one timer for the soonest upcoming calendar reminder. When the timer fires, it sends
 * the event title to the connected watch as a new alert. After onFinishedConfiguration registers a
 * content observer, both calendar changes and preference changes lead to setScheduleAlarm.
 * setScheduleAlarm asks getNearestAlarmEventInfo for the next reminder, compares it with
 * mSetAlarmTimerInfo and replaces the "private/calendar" timer only when they differ.
 * AlarmTimerTask then sends the alert, clears the record and calls setScheduleAlarm again, so
 * reminders are chained one at a time. mFinishedConfiguration and mSetAlarmTimerInfo are shared
 * between threads and guarded by mCalenderLockObject.
 */
package com.dradania.casiolib.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * 予定通知の機能担当class
 * schedule
 */
public class CalendarServer implements ICasioLibServer {
    /** 通知できなかった時に表示する文字列 */
    private static final String NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE = "Calendar";

    /** Instances検索時のprojection */
    private static final String[] INSTANCE_PROJECTION = new String[] {
            Instances.EVENT_ID,          // 0
            Instances.BEGIN,        // 1
            Instances.TITLE         // 2
    };

    /** 1度にチェックするevent数 */
    private static final int CHECK_EVENT_SIZE = 100;

    /** Reminders検索時のprojection */
    private static final String[] REMINDERS_PROJECTION = new String[] {
            Reminders.MINUTES,      // 0
    };

    /**
     * アラームセット処理を起こす時間。
     * 実行時間より少し余裕を持って通知するために5秒分だけ早く起動する
     */
    private static final long TIME_TO_SET_EARLY_A_TIMER = TimeUnit.SECONDS.toMillis(5);

    /** 設定完了判定flag */
    private boolean mFinishedConfiguration = false;
    /** Calender変更時に通知を排他して処理するためのLockObject */
    private final Object mCalenderLockObject = new Object();

    /** カレンダーの変更を監視するobserver */
    private final ContentObserver mContentObserver;
    /** server に紐づいたservice */
    private final GattClientService mGattClientService;

    /** 次に通知予定のAlarmEventInfo */
    private final AlarmEventInfo mSetAlarmTimerInfo = new AlarmEventInfo();

    /**
     * delegate constructor.<br>
     * フィールド値を初期化するのみ。<br>
     * 設定変更の監視と、アラームのセットは{@link #onFinishedConfiguration(GattClientService.ConnectType)}で行う。<br>
     *
     * @param gattClientService 紐付けたservice
     * @param handler {@link ContentObserver}でonChangeが発生する場所。
     */
    public CalendarServer(GattClientService gattClientService, Handler handler) {
        mGattClientService = gattClientService;

        // The observer is only built here: it is registered in onFinishedConfiguration and
        // unregistered in close. Its callbacks run on a new Handler on the given handler's Looper,
        // so onCalenderChanged and the rescheduling it starts run on that thread.
        mContentObserver = new ContentObserver(new Handler(handler.getLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                String strUri = uri.toString();
                // Only calendar-provider URIs start a rescan; any other URI delivered to this
                // observer is ignored.
                if (strUri.startsWith("content://com.android.calendar")) {
                    Calendar calendar = TimeCorrectInfo.getDeviceCalendar();
                    Log.d(Log.Tag.OTHER,
                            "onChange " +
                            calendar.get(Calendar.DAY_OF_MONTH) + "日" +
                            calendar.get(Calendar.HOUR_OF_DAY) + "時" +
                            calendar.get(Calendar.MINUTE) + "分" +
                            calendar.get(Calendar.SECOND) + "秒" +
                            calendar.get(Calendar.MILLISECOND));
                    // The enable preference is read again on every change rather than cached, so a
                    // later preference switch takes effect on the next calendar change.
                    onCalenderChanged();
                }
            }
        };
    }
    //------------------------------------------------
    // implements ICasioLibServer
    //------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Cancels the pending timer and clears the remembered event, so no calendar alert is
        // scheduled from this server after close.
        cancelScheduleAlarm();
        mGattClientService.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /** {@inheritDoc} */
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        // With notifyForDescendants false, only notifications for the exact Reminders URI or an
        // ancestor of it reach the observer, not changes posted on deeper child URIs.
        mGattClientService.getContentResolver().registerContentObserver(android.provider.CalendarContract.Reminders.CONTENT_URI, false, mContentObserver);
        // The flag is written under the same lock that AlarmTimerTask holds while reading it, so a
        // firing timer sees a consistent value.
        synchronized (mCalenderLockObject) {
            mFinishedConfiguration = true;
        }
        // Applies the current preference at once, so the first reminder is scheduled without
        // waiting for a calendar change.
        onCalendarNotificationChanged();
    }

    //------------------------------------------------
    //
    //------------------------------------------------
    /**
     * アラーム通知をキャンセルする。<br>
     */
    private void cancelScheduleAlarm() {
        // Java monitors are reentrant, so setScheduleAlarm can call this while already holding the
        // same lock without blocking itself.
        synchronized (mCalenderLockObject) {
            mGattClientService.cancel("private/calendar");
            if (mSetAlarmTimerInfo.isEmpty()) {
                Log.d(Log.Tag.USER, "cancelScheduleAlarm cancel Timer [ nil ]");
            } else {
                // The fire time is recomputed only for the log, with the same formula as the
                // scheduled delay: begin minus reminder minus the 5 s lead.
                long millis = mSetAlarmTimerInfo.getBeginMillis() - mSetAlarmTimerInfo.getReminderMillis() - TIME_TO_SET_EARLY_A_TIMER;
                Calendar calendar = TimeCorrectInfo.getDeviceCalendar(millis);
                Log.d(Log.Tag.USER, "cancelScheduleAlarm cancel Timer [" +
                        calendar.get(Calendar.DAY_OF_MONTH) + "日" +
                        calendar.get(Calendar.HOUR_OF_DAY) + "時" +
                        calendar.get(Calendar.MINUTE) + "分" +
                        calendar.get(Calendar.SECOND) + "秒" +
                        calendar.get(Calendar.MILLISECOND)
                        + "]");
            }

            // After clearing, the next setScheduleAlarm compares against an empty record, so it
            // schedules again even if the same event is found.
            mSetAlarmTimerInfo.clear();
        }
    }

    /**
     * 次に通知予定のアラーム通知をセットする。<br>
     * 既に同じ予定に対してアラームがセットされている場合はnopとなる。<br>
     */
    private void setScheduleAlarm() {
        // 現在時刻からアラーム通知を設定する
        long calendarMillis = TimeCorrectInfo.getInstance().getDeviceCurrentTimeMillis();
        // Searching from now + 5 s means every returned reminder fires strictly after that point,
        // so the delayTime computed below is always greater than zero.
        AlarmEventInfo eventInfo = getNearestAlarmEventInfo(calendarMillis + TIME_TO_SET_EARLY_A_TIMER);
        if (eventInfo == null) {
            // No upcoming reminder was found: any existing timer is removed and the record is
            // cleared.
            cancelScheduleAlarm();
            return;
        }

        synchronized (mCalenderLockObject) {
            // equals compares only id, begin and reminder, so an unchanged reminder keeps its
            // scheduled task. A change to the title alone also counts as unchanged.
            if (eventInfo.equals(mSetAlarmTimerInfo)) return;   // 既にアラームがセットされているのでreturn

            // Must run before set, because cancelScheduleAlarm clears mSetAlarmTimerInfo.
            cancelScheduleAlarm();
            mSetAlarmTimerInfo.set(eventInfo);
            // Example: with the event beginning at 10:00:00, a 10-minute reminder (600000 ms) and
            // now at 09:40:00, the delay is 20 min − 10 min − 5 s = 595000 ms. The task therefore
            // runs at 09:49:55, 5 s before the reminder time.
            long delayTime = mSetAlarmTimerInfo.getBeginMillis() - mSetAlarmTimerInfo.getReminderMillis() - calendarMillis - TIME_TO_SET_EARLY_A_TIMER;
            // The task captures the title now; it does not read mSetAlarmTimerInfo again when it
            // fires.
            mGattClientService.schedule("private/calendar", new AlarmTimerTask(mSetAlarmTimerInfo.getTitle()), delayTime);

            Calendar calendar = TimeCorrectInfo.getDeviceCalendar(calendarMillis + delayTime);
            Log.d(Log.Tag.USER, "setScheduleAlarm set Timer [" +
                    calendar.get(Calendar.DAY_OF_MONTH) + "日" +
                    calendar.get(Calendar.HOUR_OF_DAY) + "時" +
                    calendar.get(Calendar.MINUTE) + "分" +
                    calendar.get(Calendar.SECOND) + "秒" +
                    calendar.get(Calendar.MILLISECOND)
                    + "]");
        }
    }

    /**
     * 最も直近のアラームを一つ返す。<br>
     * "minBeginMillis"を基準に探索。<br>
     * "minBeginMillis"より後に通知されるアラームを探す<br>
     * 最大{@value #CHECK_EVENT_SIZE}件の
     * イベントのみから直近のアラームを選択する
     *
     * @param minBeginMillis
     * @return 該当するアラームを持つEventがない場合はnull。
     */
    private AlarmEventInfo getNearestAlarmEventInfo(long minBeginMillis) {
        // One record is reused and overwritten each time a sooner reminder is found. It is
        // returned only if at least one candidate passed the test.
        AlarmEventInfo alarmEventInfo = new AlarmEventInfo();

        ContentResolver contentResolver = mGattClientService.getContentResolver();

        // Construct the query with the desired date range.
        android.net.Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // An Instances query takes its begin and end range from the URI path. Using Long.MAX_VALUE
        // as the end leaves the range open-ended.
        ContentUris.appendId(builder, minBeginMillis);
        ContentUris.appendId(builder, Long.MAX_VALUE);
        // The selection repeats the lower bound on BEGIN. The sort order carries a limit, so only
        // the earliest CHECK_EVENT_SIZE instances by start time are examined. A reminder on a
        // later instance is not considered even if it would fire sooner.
        String selectionStr = Instances.BEGIN + ">=" + minBeginMillis;
        String sortOrder = Instances.BEGIN + " asc limit " + CHECK_EVENT_SIZE;
        Cursor instanceCursor = contentResolver.query(builder.build(), INSTANCE_PROJECTION, selectionStr, null, sortOrder);

        long minAlarmMillis = Long.MAX_VALUE;

        int eventIdColumnIndex = instanceCursor.getColumnIndex(Instances.EVENT_ID);
        int beginColumnIndex = instanceCursor.getColumnIndex(Instances.BEGIN);
        int titleColumnIndex = instanceCursor.getColumnIndex(Instances.TITLE);

        while (instanceCursor.moveToNext()) {
            long eventId = instanceCursor.getLong(eventIdColumnIndex);
            long beginMillis = instanceCursor.getLong(beginColumnIndex);
            String title = instanceCursor.getString(titleColumnIndex);
            // Reminders are queried per instance. An event with several reminders therefore offers
            // several candidate fire times, one per MINUTES row.
            Cursor reminderCursor = android.provider.CalendarContract.Reminders.query(contentResolver, eventId, REMINDERS_PROJECTION);
            int minutesColumnIndex = reminderCursor.getColumnIndex(Reminders.MINUTES);
            while (reminderCursor.moveToNext()) {
                long reminderMinutes = reminderCursor.getLong(minutesColumnIndex);
                long reminderMillis = TimeUnit.MINUTES.toMillis(reminderMinutes);
                // Fire time of this reminder. Example: a begin of 10:00:00 with 15 minutes gives
                // 09:45:00.
                long temp = beginMillis - reminderMillis;

                // Both comparisons are strict, so on a tie the first row found is kept, and a fire
                // time equal to minBeginMillis is skipped. Because BEGIN >= minBeginMillis, a
                // reminder whose fire time has already passed is dropped even though its event is
                // still ahead.
                if (minAlarmMillis > temp && temp > minBeginMillis) {
                    alarmEventInfo.setId(eventId);
                    alarmEventInfo.setBeginMillis(beginMillis);
                    alarmEventInfo.setReminderMillis(reminderMillis);
                    alarmEventInfo.setTitle(title);
                    minAlarmMillis = temp;
                }
            }
            // Each reminder cursor is closed inside the loop, so at most one is open at a time
            // across up to CHECK_EVENT_SIZE instances.
            reminderCursor.close();
        }
        instanceCursor.close();

        // minAlarmMillis stays at Long.MAX_VALUE only when no reminder qualified, which includes
        // the case of no instances at all.
        if (minAlarmMillis == Long.MAX_VALUE) {
            return null;
        }

        return alarmEventInfo;
    }

    /**
     * {@link #mContentObserver}から呼び出されるcallback。<br>
     * カレンダーへの変更があったことを示す。
     */
    private void onCalenderChanged() {
        Log.d(Log.Tag.OTHER, "onCalenderChanged");

        // When the preference is off, nothing is cancelled here; cancelling is done by
        // onCalendarNotificationChanged.
        if (!CasioLibPrefs.isEnabledCalendarNotification(mGattClientService)) {
            Log.d(Log.Tag.USER, "no notify schedule's alarm. calendar notification setting is false.");
            return;
        }
        setScheduleAlarm();
    }

    /**
     * カレンダーの設定が変更されたことを示す
     */
    public void onCalendarNotificationChanged() {
        // Entry point for preference changes, also called from onFinishedConfiguration. Enabling
        // schedules the nearest reminder; disabling cancels the timer and clears the record.
        Log.d(Log.Tag.USER, "onCalendarNotificationChanged");
        if (CasioLibPrefs.isEnabledCalendarNotification(mGattClientService)) {
            setScheduleAlarm();
        } else {
            cancelScheduleAlarm();
        }
    }

    /**
     * スケジュール予定のアラーム通知処理を担当するタスククラス。<br>
     * 予定通知のタイミングになったら指定されたスケジュール予定のタイトルを通知先に送る。<br>
     */
    private class AlarmTimerTask implements Runnable {
        /**
         * new Handler() binds to the Looper of the thread that builds the task, which is the
         * thread running setScheduleAlarm; run() hands its work back to that thread.
         */
        private final Handler mHandler = new Handler();
        private final String  mTitle;

        /**
         * constructor.<br>
         *
         * @param title スケジュールのタイトル文字列
         */
        public AlarmTimerTask(String title) {
            mTitle = title;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            // Posting makes the alert and the rescheduling run on the handler's thread instead of
            // the thread the scheduled timer uses.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Calendar tmpCalendar = TimeCorrectInfo.getDeviceCalendar();
                    Log.d(Log.Tag.USER,
                            "AlarmTimerTask " +
                            tmpCalendar.get(Calendar.DAY_OF_MONTH) + "日" +
                            tmpCalendar.get(Calendar.HOUR_OF_DAY) + "時" +
                            tmpCalendar.get(Calendar.MINUTE) + "分" +
                            tmpCalendar.get(Calendar.SECOND) + "秒" +
                            tmpCalendar.get(Calendar.MILLISECOND));

                    synchronized (mCalenderLockObject) {
                        // 設定が完了していないときは、送信しない
                        if (mFinishedConfiguration) {
                            // The default text is kept when the title is empty, or when
                            // getIndexOfSubstituteChar with 18 returns a non-negative index for
                            // the converted title.
                            String notifyString = NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE;
                            if (!TextUtils.isEmpty(mTitle)) {
                                CasioLibUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
                                // The title is converted for the connected device type before the
                                // check, so the check runs on the text the device would show.
                                String displayString = CasioLibUtil.convertToDisplayString(mTitle, deviceType);
                                if (CasioLibUtil.getIndexOfSubstituteChar(displayString, 18) < 0) {
                                    notifyString = displayString;
                                }
                            }
                            RemoteCasioAlertNotificationService alertNotificationService = mGattClientService.getCasioAlertNotificationService();
                            // If the alert service is absent the alert is dropped, but the record
                            // is still cleared and the next reminder is still scheduled.
                            if (alertNotificationService != null) {
                                alertNotificationService.writeNewAlert((byte) 7, (byte) 1, notifyString);
                            }
                        }
                        // Cleared whether or not an alert was sent, so the record never points at
                        // a reminder whose timer has already run.
                        mSetAlarmTimerInfo.clear();
                    }

                    // アラームセット処理をする
                    setScheduleAlarm();
                }
            });
        }
    }

    /**
     * アラーム通知予定のイベント情報をまとめたクラス。
     */
    private final class AlarmEventInfo {
        /** hashCode算出時に使う基準値 */
        private static final int HASHCODE_DEFAULT_VALUE = 0x11;
        /** hashCode算出時に使うbitサイズ */
        private static final int INTEGER_BIT_SIZE = 0x20;
        /** hashCode算出時に使う素数 */
        private static final int HASHCODE_TIMES_NUMBER = 31;

        /** イベントid初期値 */
        private long mId = 0;
        /** 開始時間(ms)初期値 */
        private long mBeginMillis = 0;
        /** 通知時間(ms)初期値 */
        private long mReminderMillis = 0;
        /** タイトル初期値 */
        private String mTitle = null;

        /**
         * セッター。<br>
         * inputフィールド値をフィールドにセットする。
         *
         * @param info フィールドにセットする情報。
         */
        private void set(AlarmEventInfo info) {
            // Copies field by field, so mSetAlarmTimerInfo stays the same object that the rest of
            // the class reads under the lock.
            mId = info.mId;
            mBeginMillis = info.mBeginMillis;
            mReminderMillis = info.mReminderMillis;
            mTitle = info.mTitle;
        }

        /**
         * フィールド値を初期状態に戻す。
         */
        private void clear() {
            mId = 0;
            mBeginMillis = 0;
            mReminderMillis = 0;
            mTitle = null;
        }

        /**
         * フィールド値を判定し、どの値もセットされていない場合true返す。
         *
         * @return 初期値の場合はtrue、その他の場合はfalseが返る。
         */
        private boolean isEmpty() {
            // mTitle is not checked, so a record with only a title set counts as empty. The zeros
            // match both clear() and the field defaults.
            return mId == 0 && mBeginMillis == 0 && mReminderMillis == 0;
        }

        /**
         * mIdを格納する。
         *
         * @param inputEventId 格納するid値。
         */
        private void setId(long inputEventId) {
            mId = inputEventId;
        }

        /**
         * イベントが始まる時間を取得する。
         *
         * @return イベントが始まる時間。
         */
        private long getBeginMillis() {
            return mBeginMillis;
        }

        /**
         * イベントが始まる時間を格納する。
         *
         * @param inputBeginMillis 格納するイベントが始まる時間。
         */
        private void setBeginMillis(long inputBeginMillis) {
            mBeginMillis = inputBeginMillis;
        }

        /**
         * イベントが始まる何分前に通知が来るか取得する。
         *
         * @return イベントが始まる何分前に通知が来るかのmillis値。
         */
        private long getReminderMillis() {
            return mReminderMillis;
        }

        /**
         * イベントが始まる何分前に通知が来るかを格納する。
         *
         * @param inputReminderMillis 格納する何分前に通知が来るかのmillis値。
         */
        private void setReminderMillis(long inputReminderMillis) {
            mReminderMillis = inputReminderMillis;
        }

        /**
         * スケジュール名を取得する。
         *
         * @return スケジュール名。
         */
        private String getTitle() {
            return mTitle;
        }

        /**
         * スケジュール名を格納する。
         *
         * @param title 格納するスケジュール名。
         */
        private void setTitle(String title) {
            mTitle = title;
        }

        /**
         * equals override method.<br>
         * id、開始時間、通知時間を比較する。<br>
         * それらが全て一致する場合にのみtrueを返す。
         *
         * @param o 比較するobject
         * @return id、開始時間、通知時間が同じ場合にtrue。その他の場合はfalse。
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AlarmEventInfo)) return false;

            AlarmEventInfo that = (AlarmEventInfo) o;

            // mTitle is left out here, as it is in hashCode, so two records that differ only in
            // title are equal.
            if (mId != that.mId) return false;
            if (mBeginMillis != that.mBeginMillis) return false;
            if (mReminderMillis != that.mReminderMillis) return false;

            return true;
        }

        /**
         * hashCode override method.<br>
         * 本クラスのフィールド値をハッシュ値に変換する。<br>
         * <p>
         * mId、mBeginMillis、mReminderMillisの順に、値の上位32bitと下位32bitの<br>
         * xorを取り、それまでの結果を{@link #HASHCODE_TIMES_NUMBER}倍した値に加算する。<br>
         * 初期値は{@link #HASHCODE_DEFAULT_VALUE}。<br>
         *
         * @return 各フィールド値をもとに算出したハッシュ値。
         */
        @Override
        public int hashCode() {
            int result = HASHCODE_DEFAULT_VALUE;
            // Each long is folded by xoring its high 32 bits into its low 32 bits before the int
            // cast. Example: with all fields zero, 17 becomes 527, then 16337, then 506447.
            result = HASHCODE_TIMES_NUMBER * result + (int) (mId ^ (mId >>> INTEGER_BIT_SIZE));
            result = HASHCODE_TIMES_NUMBER * result + (int) (mBeginMillis ^ (mBeginMillis >>> INTEGER_BIT_SIZE));
            result = HASHCODE_TIMES_NUMBER * result + (int) (mReminderMillis ^ (mReminderMillis >>> INTEGER_BIT_SIZE));

            return result;
        }
    }
}
