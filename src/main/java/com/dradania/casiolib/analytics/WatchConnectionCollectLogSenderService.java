/*
 * An IntentService that uploads stored watch connection logs and prunes old ones, driven by two
 * action strings. startActionSend and startActionCleanup build an explicit intent and hand it to
 * CasioLibUtil.startService. onHandleIntent then dispatches on the service's worker thread by
 * action. Sending depends on values read from the Firebase wrapper: an enable flag, and a minute
 * count that sets the cut-off passed to the database check. Stored records are deleted only in the
 * upload completion callback. Cleanup uses a second minute count as the retention period.
 */
package com.dradania.casiolib.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 腕時計接続ログ送信サービス
 */
public class WatchConnectionCollectLogSenderService extends IntentService {
    private static final String FORMAT_YYYYMMDD = "yyyyMMdd";
    /**
     * Intents are dispatched only when their action equals one of these two strings.
     */
    private static final String ACTION_SEND = "com.dradania.gshockplus.analytics.action.FOO";
    private static final String ACTION_CLEANUP = "com.dradania.gshockplus.analytics.action.CLEANUP";

    public WatchConnectionCollectLogSenderService() {
        super("WatchConnectionCollectLogSenderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters foreground state when CasioLibUtil reports it is required, before any intent is
        // handled.
        if (CasioLibUtil.isNeedStartForegroundService()) {
            Log.d(Tag.OTHER, "startForeground: " + getClass().getName());
            CasioLibUtil.startForeground(this, true);
        }
    }

    /**
     * 送信アクションを発行します。
     */
    public static void startActionSend(Context context) {
        Intent intent = new Intent(context, WatchConnectionCollectLogSenderService.class);
        intent.setAction(ACTION_SEND);
        CasioLibUtil.startService(context, intent);
    }

    /**
     * データベース内の古い情報をクリーンアップするアクションを発行します。
     */
    public static void startActionCleanup(Context context) {
        Intent intent = new Intent(context, WatchConnectionCollectLogSenderService.class);
        intent.setAction(ACTION_CLEANUP);
        CasioLibUtil.startService(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unknown actions are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                handleActionSend();
            } else if (ACTION_CLEANUP.equals(action)) {
                handleActionCleanup();
            }
        }
    }

    /**
     * ログの送信処理を行います。
     */
    private void handleActionSend() {
        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }
        // When the remote flag is off, nothing is sent and the stored logs stay in the database.
        if (!firebase.getBoolean("watch_connection_collect_enabled")) {
            return;
        }
        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        long elapsingMinutes = firebase.getLong("watch_connection_collect_send");
        // Cut-off in device-corrected time; for example, a value of 60 gives a point 3,600,000 ms
        // before now, and the database helper decides whether any record qualifies against it.
        long thresholdMillis = currentTimeMillis - TimeUnit.MINUTES.toMillis(elapsingMinutes);
        if (dbHelper.hasWatchConnectionCollectLogToSend(thresholdMillis)) {
            // Once the check passes, the whole list returned by the helper is sent in one request.
            final List<WatchConnectionCollectLogInfo> watchConnectionCollectLogList =
                dbHelper.getWatchConnectionCollectLogList();
            if (watchConnectionCollectLogList.isEmpty()) {
                // ログがない。
                return;
            }
            WatchConnectionCollectLogValue value = new WatchConnectionCollectLogValue();
            for (WatchConnectionCollectLogInfo info : watchConnectionCollectLogList) {
                value.AddLog(new WatchConnectionCollectLogItem(info));
            }
            // パス生成用の日付とKeyを作成する。
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YYYYMMDD, Locale.ENGLISH);
            // 日付はUTCで作成する。
            sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
            // The path uses an eight-digit UTC day so uploads group by the UTC date of the send
            // time, not the record time.
            Date date = TimeCorrectInfo.getCommonDate(currentTimeMillis);
            final String dateString = sdf.format(date);
            final String key = firebase.getWatchConnectionCollectLogKey(dateString);
            final String logMessage = dateString + "/" + key + ". Num="
                + watchConnectionCollectLogList.size();
            Log.d(Tag.FILE, "FB:WC:Request:" + logMessage);
            // The record count is passed with the payload; the callback runs only on completion,
            // so if the upload never completes the records stay and are sent again on a later send
            // action.
            firebase.putWatchConnectionCollectLog(dateString, key, value, watchConnectionCollectLogList.size(),
                new Runnable() {
                    @Override
                    public void run() {
                        // 送信完了時はログを出力し、送信済みログを削除する。
                        TimeCorrectInfo.getInstance().addFlowLog("FB:WC:Complete:" + logMessage);
                        Log.d(Tag.FILE, "FB:WC:Complete:" + logMessage);
                        // Deletes by mId only the records captured in this list, so records
                        // inserted while the upload was running are kept.
                        for (WatchConnectionCollectLogInfo logInfo : watchConnectionCollectLogList) {
                            dbHelper.deleteWatchConnectionCollectLog(logInfo.mId);
                        }
                    }
                });
        }
    }

    /**
     * 保持期限を越えたログデータをデータベースより削除します。
     */
    private void handleActionCleanup() {
        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }
        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        long elapsingMinutes = firebase.getLong("watch_connection_collect_hold");
        // For example, a value of 10080 minutes removes records older than seven days before the
        // corrected current time.
        long thresholdMillis = currentTimeMillis - TimeUnit.MINUTES.toMillis(elapsingMinutes);
        dbHelper.deleteWatchConnectionCollectLogExpired(thresholdMillis);
    }
}
