/*
 * Downloads CEP assist data in two HTTP steps. First, a form POST exchanges a time-based case ID
 * for an access ticket. Second, a download that sends both values writes the JSON into a temporary
 * folder. One shared instance runs each request on a single background thread, so requests run one
 * after another, and posts the outcome to the listener through a Handler made on the calling
 * thread. The finished file is moved into CEPData's folder while CEPData.DATA_LOCK is held.
 */
package com.dradania.casiolib.airdata.cep;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * CEPのファイルをサーバーからダウンロードして保存する.
 */
public final class CEPFileUploader {

    private static final String GET_ACCESS_TICKET_SERVER_URL = "https://assist-server.example/sngs/sv/api.getAccessTicketWatch";
    private static final String GET_ACCESS_TEXT_SERVER_URL = "https://assist-server.example/sngs/sv/api.getAssistTextWatch";
    private static final String KEY_WSD_ID = "wsdid";
    private static final String KEY_ACCESS_TICKET = "accessticket";
    private static final String OUTPUT_TEMP_FOLDER_NAME = "cep_tmp";
    /**
     * 5000 ms, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5L);
    private static final CEPFileUploader INSTANCE = new CEPFileUploader();

    /** ダウンロード処理実行用. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** CEPファイルダウンロード用. */
    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

    private CEPFileUploader() {
        // シングルトンなので生成させない
    }

    /**
     * ファイルをアップロード.
     * @param context コンテキスト
     * @param listener アップロード実行結果通知リスナー
     * @see CasioLibPrefs#isCEPDataAutoDownloadEnabled(Context)
     * @see CasioLibUtil.DeviceType#isUseCEPData()
     */
    public static void uploadAsync(final Context context, final IOnFileUploadedListener listener) {
        // A download is needed only when the auto-download preference is on and at least one
        // paired watch has a device type that uses CEP data; watches with a null device type are
        // skipped.
        boolean isNeedDownload = CasioLibPrefs.isCEPDataAutoDownloadEnabled(context);
        if (isNeedDownload) {
            isNeedDownload = false;
            CasioLib casioLib = CasioLib.getInstance();
            for (WatchInfo info : casioLib.getDBHelper().getPairedWatchInfoList()) {
                CasioLibUtil.DeviceType dType = info.getDeviceType();
                if (dType != null && dType.isUseCEPData()) {
                    isNeedDownload = true;
                    break;
                }
            }
        }
        if (isNeedDownload) {
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one, and the listener later runs on that thread.
            INSTANCE.run(context, listener, new Handler());
        } else {
            // On this path the listener is invoked at once on the calling thread without a null
            // check, so it must be non-null here.
            listener.onFileUploaded(false);
        }
    }

    /**
     * ファイルを確実に強制アップロード.
     *
     * @param context コンテキスト
     * @param listener アップロード実行結果通知リスナー
     * @see CasioLibPrefs#isCEPDataAutoDownloadEnabled(Context)
     * @see CasioLibUtil.DeviceType#isUseCEPData()
     */
    @SuppressWarnings("unused")
    public static void uploadForceAsync(final Context context, final IOnFileUploadedListener listener) {
        // Skips both the preference check and the paired-watch check.
        INSTANCE.run(context, listener, new Handler());
    }

    /**
     * サーバーからデータアップロード（スレッドで実行）.
     * @param aContext コンテキスト
     * @param aListener アップロード実行結果通知リスナー
     * @param aHandler ハンドラ
     */
    private void run(final Context aContext, final IOnFileUploadedListener aListener, final Handler aHandler) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                boolean success = false;
                try {
                    success = update(aContext);
                    Log.d(Log.Tag.OTHER, "CEP JSON download " + ((success) ? "success" : "error"));
                } finally {
                    final boolean fSuccess = success;
                    aHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (aListener != null) {
                                aListener.onFileUploaded(fSuccess);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * サーバーからファイルを取得して保存.
     * @param context コンテキスト
     * @return 更新に成功した場合は true
     */
    private boolean update(final Context context) {
        Log.d(Log.Tag.OTHER, "CEPFileUploader update()");
        File cepDir = CEPData.getDir(context);

        // A new formatter is built on each call, so no shared instance is touched from the worker
        // thread.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        format.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        // The case ID is the current UTC time to the minute as twelve digits followed by "AA",
        // fourteen characters in all; it is sent as wsdid in both requests.
        String caseId = format.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime()) + "AA";

        // アクセスチケット ID を取得.
        String aTicket = getAccessTicket(caseId);
        // A null ticket covers every failure of the first request, so nothing is downloaded.
        if (aTicket == null) {
            return false;
        }

        // The temp folder sits beside the cep folder under airdata; clearing it first removes
        // leftovers from an earlier failed run.
        File tmpFolder = new File(cepDir.getParentFile(), OUTPUT_TEMP_FOLDER_NAME);
        CasioLibUtil.deleteFile(tmpFolder);
        // exists() is checked as well, so a folder that could not be deleted still counts as
        // ready.
        if (!(tmpFolder.exists() || tmpFolder.mkdirs())) {
            Log.w(Log.Tag.OTHER, "filed make directory. directory=" + tmpFolder);
            return false;
        }
        File jsonFile = new File(tmpFolder, CEPData.CEP_JSON_FILE_NAME);

        // Builds the body "wsdid=<caseId>&accessticket=<ticket>", with both values inserted as
        // they are, without URL encoding.
        String data = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s",
                KEY_WSD_ID, caseId, KEY_ACCESS_TICKET, aTicket);

        // サーバーからのデータダウンロード.
        boolean success = mDownloader.download(CasioLibConfig.getServerUrl("cep_assist_text_url", GET_ACCESS_TEXT_SERVER_URL), jsonFile, data);
        if (!success) {
            return false;
        }

        // ダウンロード成功後は、テンポラリのファイルを指定の場所へ移動する。
        synchronized (CEPData.DATA_LOCK) {
            // 以前のデータは削除する。
            CasioLibUtil.deleteFile(cepDir);

            File destFile = CEPData.getCEPJsonFile(context);
            File destFolder = destFile.getParentFile();
            destFolder.mkdirs();
            // Source and destination both lie under the app's files directory, so renameTo moves
            // the file without copying it.
            success = jsonFile.renameTo(destFile);

            // ファイルの移動失敗の場合、エラー
            if (!success) {
                Log.w(Log.Tag.OTHER, "failed rename file. file=" + destFile);
                return false;
            }
        }

        // 作業用フォルダ削除.
        CasioLibUtil.deleteFile(tmpFolder);
        return true;
    }

    /**
     * Accessticket を取得.
     * @param caseId case ID
     * @return accessticket
     */
    private static String getAccessTicket(final String caseId) {
        Log.d(Log.Tag.OTHER, "CEPFileUploader getAccessTicket()");

        String resp = null;
        HttpURLConnection http = null;

        try {
            URL urlObj = new URL(CasioLibConfig.getServerUrl("cep_access_ticket_url", GET_ACCESS_TICKET_SERVER_URL));
            http = (HttpURLConnection) urlObj.openConnection();
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            http.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setDoInput(true);
            http.connect();
            OutputStream out = http.getOutputStream();
            PrintStream ps = new PrintStream(out, true, "UTF-8");
            String data = String.format(Locale.ENGLISH, "%1$s=%2$s", KEY_WSD_ID, caseId);
            ps.print(data);
            // Closing the stream completes the request body before the response code is read.
            ps.close();
            out.close();
            Log.d(Log.Tag.OTHER, "CEPFileUploader send: " + data);

            int statusCode = http.getResponseCode();
            // For error statuses getInputStream throws, so the catch returns null and no access
            // log is written; other non-200 statuses read the body and then discard it.
            resp = ServerUtil.convertToString(http.getInputStream());
            Log.d(Log.Tag.OTHER, "CEPFileUploader HttpStatusCode: " + statusCode);
            Log.d(Log.Tag.OTHER, "CEPFileUploader ResponseData length: " + (resp != null ? resp.length() : 0));
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // 失敗
                resp = null;
            }
            // Recorded after any response whose body was read, whether or not its status was 200.
            insertCEPAccessLog();
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        // The raw response body is used as the ticket, with no trimming or parsing.
        return resp;
    }

    /**
     * CEPアクセス済みログを登録.
     */
    @SuppressWarnings("deprecation")
    private static void insertCEPAccessLog() {
        // Uses currentCalendar() rather than the UTC calendar used for the case ID.
        CharSequence dateTimeText = DateFormat.format("yyyy/MM/dd kk:mm", TimeCorrectInfo.getInstance().currentCalendar());
        String currentDateStr = dateTimeText.toString();

        // ログ種別 1: CEPアクセス
        CasioLib.getInstance().getDBHelper().insertLog(1, currentDateStr);
    }

    /**
     * ファイルアップロード結果通知.
     */
    public interface IOnFileUploadedListener {

        /**
         * ファイルアップロード終了
         * @param success 結果
         */
        void onFileUploaded(final boolean success);
    }
}
