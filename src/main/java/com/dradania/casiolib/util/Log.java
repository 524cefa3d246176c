/*
 * Static logging facade for the library. Each d, w and e call prints to logcat when the fixed
 * "casiolib" tag is loggable at that level, also passes GTS-tagged messages to TimeCorrectInfo's
 * log in debug builds, and always hands the message to outputSdcard. outputSdcard appends
 * timestamped lines to a file under external storage, but only between startSdcardOutput and
 * stopSdcardOutput, which manage the shared writer and path under SDCARD_OUTPUT_LOCK. The Xamarin
 * helpers write only to logcat.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;

import com.dradania.casiolib.BuildConfig;
import com.dradania.casiolib.R;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Loggerクラス.<br>
 * ログ出力を行う際にはこのクラスを利用すること。<br>
 * 出力先の変更や強制表示などの機能が準備される。<br>
 * <br>
 * ＜＜使用方法＞＞<br>
 * <br>
 * ログを出力したい箇所に次の記述をする。<br>
 * <br>
 * Log.（出力レベル）(Log.Tag.（出力するタグ）,（出力したいログ内容）)<br>
<pre>
 *     例1)<br>
 *     [アプリレベルのログ情報を表示]<br>
 *     Log.d(Log.Tag.USER, "ユーザタップ. btnOK=1");<br>
</pre>
 *<br>
 */
public final class Log {

    /**
     * 出力タグ.<br>
     * これらのタグを利用して種別を分ける。<br>
     */
	public static enum Tag {
        /** ユーザレベルの情報. */
        USER("User"),

        /** Bluetooth関係. */
        BLUETOOTH("Bluetooth"),

        /** ファイル関係. */
        FILE("File"),

        /** メール関係. */
        MAIL("Mail"),

        /** GTS関係. */
        GTS("GTS"),

        /** 上記以外. */
        OTHER("Other");

		/** タグ. */
		private String mTag;

		/**
		 * コンストラクタ.<br>
		 * @param aTag タグ
		 */
        private Tag(String aTag) {
			mTag = aTag;
		}

		/**
		 * タグを取得する.<br>
		 * @return タグ
		 */
		public String getTag() {
			return mTag;
		}
	}

    /** 出力ファイル名フォーマット. */
    private static final CharSequence FILE_DATE_FORMAT = "log_yyyyMMdd_HHmmss.txt";

	/** SIMPLEフォーマット. */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	/** SDカードログ出力ロック. */
	private static final Object SDCARD_OUTPUT_LOCK = new Object();

	/** フィルタ設定トークン. */
    private static final String LOGGABLE_TAG = "casiolib";

    /** SDカード出力用ライター. */
    private static BufferedWriter sSdcardBufferedWriter = null;
    /** SDカード出力中のファイルパス. */
    private static String sFilePath = null;

    /**
     * コンストラクタ.<br>
     */
	private Log() {
	}

    /**
     * 指定したログレベルが出力対象かを返す。<br>
     *
     * @param aLevel ログレベル
     * @return 出力対象ならtrue
     */
	public static boolean isLoggable(int aLevel) {
        // Loggability is checked against the fixed "casiolib" tag, not the Tag passed in, so one
        // log property controls every tag. By Android's default level of INFO, debug output stays
        // hidden until that property is set, while warnings and errors print.
        return android.util.Log.isLoggable(LOGGABLE_TAG, aLevel);
    }

    // ----------------------------------------------------------------
    // D

    /**
     * プロパティにDEBUGが設定されている場合のみ、メッセージログを出力する。<br>
     *
     * @param aTag タグ
     * @param aMessage メッセージ
     */
    public static void d(Tag aTag, String aMessage) {
        // Only the logcat print is gated by level; the GTS copy and the file output below run
        // regardless.
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(aTag.getTag(), aMessage);
        }

        // ロガーへメッセージを送信.
        if (aTag == Tag.GTS) {
            // The GTS copy happens only in debug builds of the library.
            if (BuildConfig.DEBUG) {
                TimeCorrectInfo.getInstance().addLog(aMessage);
            }
        }

        //aTagに関係なく、すべての出力をSDカードに吐き出す。
        outputSdcard(android.util.Log.DEBUG, aTag.getTag(), aMessage);
    }

    // ----------------------------------------------------------------
    // W

    /**
     * プロパティにWARNINGが設定されている場合のみ、警告ログを出力する。<br>
     *
     * @param aTag タグ
     * @param aMessage メッセージ
     */
    public static void w(Tag aTag, String aMessage) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(aTag.getTag(), aMessage);
        }

        // ロガーへメッセージを送信.
        if (aTag == Tag.GTS) {
            if (BuildConfig.DEBUG) {
                TimeCorrectInfo.getInstance().addLog(aMessage);
            }
        }

        //aTagに関係なく、すべての出力をSDカードに吐き出す。
        outputSdcard(android.util.Log.WARN, aTag.getTag(), aMessage);
    }

    /**
     * プロパティにWARNINGが設定されている場合のみ、警告ログを出力する。<br>
     *
     * @param aTag タグ
     * @param aMessage メッセージ
     * @param aThrowable 例外情報
     */
    public static void w(Tag aTag, String aMessage, Throwable aThrowable) {
        if (isLoggable(android.util.Log.WARN)) {
            // Logcat receives the full throwable here, while the file line below appends only its
            // toString directly after the message, with no separator and no stack trace.
            android.util.Log.w(aTag.getTag(), aMessage, aThrowable);
        }

        // ロガーへメッセージを送信.
        if (aTag == Tag.GTS) {
            if (BuildConfig.DEBUG) {
                // The GTS log, unlike the file, gets the full stack trace after a newline.
                TimeCorrectInfo.getInstance().addLog(
                        aMessage + "\n" + android.util.Log.getStackTraceString(aThrowable));
            }
        }

        //aTagに関係なく、すべての出力をSDカードに吐き出す。
        outputSdcard(android.util.Log.WARN, aTag.getTag(), aMessage + aThrowable);
    }

    // ----------------------------------------------------------------
    // E

    /**
     * プロパティにERRORが設定されている場合のみ、エラーログを出力する。<br>
     *
     * @param aTag タグ
     * @param aMessage メッセージ
     */
    public static void e(Tag aTag, String aMessage) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(aTag.getTag(), aMessage);
        }

        // ロガーへメッセージを送信.
        if (aTag == Tag.GTS) {
            if (BuildConfig.DEBUG) {
                TimeCorrectInfo.getInstance().addLog(aMessage);
            }
        }

        //aTagに関係なく、すべての出力をSDカードに吐き出す。
        outputSdcard(android.util.Log.ERROR, aTag.getTag(), aMessage);
    }

    /**
     * プロパティにERRORが設定されている場合のみ、エラーログを出力する。<br>
     *
     * @param aTag タグ
     * @param aMessage メッセージ
     * @param aThrowable 例外情報
     */
    public static void e(Tag aTag, String aMessage, Throwable aThrowable) {
        if (isLoggable(android.util.Log.ERROR)) {
            // As with w, logcat and the GTS log get the stack trace, but the file gets only the
            // message followed by the throwable's toString.
            android.util.Log.e(aTag.getTag(), aMessage, aThrowable);
        }

        // ロガーへメッセージを送信.
        if (aTag == Tag.GTS) {
            if (BuildConfig.DEBUG) {
                TimeCorrectInfo.getInstance().addLog(
                        aMessage + "\n" + android.util.Log.getStackTraceString(aThrowable));
            }
        }

        //aTagに関係なく、すべての出力をSDカードに吐き出す。
        outputSdcard(android.util.Log.ERROR, aTag.getTag(), aMessage + aThrowable);
    }

    /**
     * Xamarinプロジェクトが利用するための<b>XAMARIN専用</b>ログ出力メソッド.
     * @param aTag String:タグ
     * @param aMsg String:ログ内容
     */
    public static void debugForXamarin(String aTag, String aMsg) {
        // The caller's tag is used for printing, but the gate is still the "casiolib" tag; nothing
        // goes to the file or the GTS log.
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(aTag, aMsg);
        }
    }
    /**
     * Xamarinプロジェクトが利用するための<b>XAMARIN専用</b>ログ出力メソッド.
     * @param aTag String:タグ
     * @param aMsg String:ログ内容
     */
    public static void warnForXamarin(String aTag, String aMsg) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(aTag, aMsg);
        }
    }
    /**
     * Xamarinプロジェクトが利用するための<b>XAMARIN専用</b>ログ出力メソッド.
     * @param aTag String:タグ
     * @param aMsg String:ログ内容
     */
    public static void errorForXamarin(String aTag, String aMsg) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(aTag, aMsg);
        }
    }

    /**
     * SDカードへの出力を開始する.<br>
     * aFileName + log_yyyyMMdd_HHmmss.txtのファイル名で出力開始する.<br>
     *
     * @param aContext
     *            アプリケーションコンテキスト
     * @param aFileName
     *            ファイル名
     *
     */
    public static void startSdcardOutput(Context aContext, String aFileName) {
        // The lock is held from stop through reopen, so no outputSdcard call can run between the
        // two; stopSdcardOutput takes the same monitor again, which Java allows.
        synchronized (SDCARD_OUTPUT_LOCK) {
            // 既に出力している場合は、既存の出力を停止.
            stopSdcardOutput(aContext);

            // 出力先ディレクトリを作成する.
            File baseDir = new File(Environment.getExternalStorageDirectory(), "casiolib");
            if (!baseDir.exists()) {
                // mkdir creates only the last directory level. If it fails, this returns, skipping
                // the start message, and the warning cannot reach a file because the writer was
                // just cleared.
                if (!baseDir.mkdir()) {
                    w(Tag.OTHER, "filed make directory. directory=" + baseDir);
                    return;
                }
            }

            // The name is aFileName followed by "log_yyyyMMdd_HHmmss.txt" with the current local
            // time filled in, so each start within a different second gets its own file.
            String newFileName = aFileName + DateFormat.format(FILE_DATE_FORMAT, Calendar.getInstance()).toString();
            File file = new File(baseDir, newFileName);
            try {
                // The file is opened in append mode, so two starts within the same second add to
                // one file.
                FileOutputStream fos = new FileOutputStream(file, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                sSdcardBufferedWriter = new BufferedWriter(osw);
                // The path is set only after the writer is built, and stopSdcardOutput uses it for
                // the media scan.
                sFilePath = file.getPath();
            } catch (Exception e) {
                // 例外が発生した場合は、出力開始しない.
                w(Tag.OTHER, "catch:", e);
            }
        }

        // The start line is logged after the lock is released; it reaches the file only if opening
        // succeeded.
        d(Tag.FILE,
                "start output sdcard. app-version=" + CasioLibUtil.getApplicationVersionName(aContext)
                        + ", lib-version=" + aContext.getString(R.string.lib_version_name));

    }

    /**
     * SDカードにログを出力する.<br>
     * 指定した優先度レベルで指定したタグとメッセージでSDカードに出力する.<br>
     *
     * @param aPriority
     *            優先度レベル
     * @param aTag
     *            タグ情報
     * @param aMessage
     *            メッセージ情報
     */
    private static void outputSdcard(int aPriority, String aTag, String aMessage) {
        synchronized (SDCARD_OUTPUT_LOCK) {
            if (sSdcardBufferedWriter != null) {
                String message;

                // Each line has the form "MM-dd HH:mm:ss.SSS D/Tag: message", and any priority
                // other than DEBUG or WARN is labelled E. SDF is only used under this lock.
                if (aPriority == android.util.Log.DEBUG) {
                    message = SDF.format(Calendar.getInstance().getTime()) + " D/" + aTag + ": " + aMessage;
                } else if (aPriority == android.util.Log.WARN) {
                    message = SDF.format(Calendar.getInstance().getTime()) + " W/" + aTag + ": " + aMessage;
                } else {
                    message = SDF.format(Calendar.getInstance().getTime()) + " E/" + aTag + ": " + aMessage;
                }

                try {
                    sSdcardBufferedWriter.write(message);
                    sSdcardBufferedWriter.newLine();
                    // Flushing after every line puts each message in the file right away instead
                    // of leaving it in the buffer.
                    sSdcardBufferedWriter.flush();
                } catch (IOException e) {
                    // 出力失敗は無視する
                }
            }
        }
    }

    /**
     * SDカードへの出力を停止する.<br>
     *
     * @param aContext
     *            静的処理のため、アプリケーションコンテキストを受け取る.
     *
     */
    public static void stopSdcardOutput(Context aContext) {
        String logFilePath;

        synchronized (SDCARD_OUTPUT_LOCK) {
            if (sSdcardBufferedWriter != null) {
                BufferedWriter buffedWriter = sSdcardBufferedWriter;
                // The field is cleared before close, so even when close fails, later calls write
                // nothing to the old writer.
                sSdcardBufferedWriter = null;

                try {
                    buffedWriter.close();
                } catch (IOException e) {
                	// This warning is not written to the file, because the writer is already null.
                	w(Tag.OTHER, "catch:", e);
                }
            }

            // The path is captured and cleared under the lock, and the scan runs after the lock is
            // released.
            logFilePath = sFilePath;
            sFilePath = null;
        }

        // 出力したファイルをメディアスキャンの対象にする.
        if (logFilePath != null) {
            // The media scan makes the finished log file visible to media-store clients, such as a
            // computer browsing the device's storage.
            MediaScannerConnection.scanFile(aContext.getApplicationContext(), new String[] {
                logFilePath
            }, new String[] {
                "text/plain"
            }, null);
        }
    }
}
