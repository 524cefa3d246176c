/*
 * Reads HTTP responses into strings and downloads files. convertToString drains a stream into one
 * string. Downloader either streams the response of an HTTP GET or a form POST into a local file,
 * or hands an S3 download to the AWS transfer utility along with the caller's listener. For HTTP,
 * download calls connect to open both streams into fields, copies the data in 1024-byte chunks,
 * and then calls close in a finally block, so the fields are null again between calls.
 */
package com.dradania.casiolib.util;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dradania.casiolib.airdata.AWSS3Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerUtil {

    private ServerUtil() {
        // EMPTY
    }

    public enum TargetService {
        AZURE,
        AWS_S3,
    };

    /**
     * Reads the stream as UTF-8, line by line, and joins the lines with no separator, so "a\nb"
     * comes back as "ab". The caller's stream is closed even when reading throws, and a failure on
     * close is only logged.
     */
    public static String convertToString(InputStream is) throws IOException {
        StringBuilder result = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        }
        return result.toString();
    }

    public static class Downloader {
        /**
         * Values are in milliseconds, as HttpURLConnection expects: up to 30 s to reach the
         * server, then at most 5 s for each read.
         */
        private static final int TIMEOUT_CONNECT = 30 * 1000;
        private static final int TIMEOUT_READ = 5 * 1000;
        private static final int BUFFER_SIZE = 1024;

        /**
         * connect sets these and close resets them to null. They live in fields so that close can
         * release whatever connect managed to open.
         */
        private FileOutputStream mFileOutputStream = null;
        private BufferedInputStream mBufferedInputStream = null;

        public Downloader() {
        }

        /**
         * The buffer is reused across reads and across calls, so only the first length bytes of
         * each read are written.
         */
        private final byte[] mBuffer = new byte[BUFFER_SIZE];

        public boolean download(String url, File output) {
            return download(url, output, null);
        }

        /**
         * Returns true once the whole body is written to output. Returns false on any IOException
         * from connecting, reading or writing. A null body means a plain GET.
         */
        public boolean download(String url, File output, String body) {
            Log.d(Log.Tag.FILE, "download() url   =" + url);
            Log.d(Log.Tag.FILE, "download() output=" + output);
            Log.d(Log.Tag.FILE, "download() body=" + body);

            try {
                connect(url, output, body);

                if (mBufferedInputStream != null) {
                    while (true) {
                        int length = mBufferedInputStream.read(mBuffer);
                        if (length == -1) {
                            break;
                        }
                        mFileOutputStream.write(mBuffer, 0, length);
                    }
                } else {
                    Log.d(Log.Tag.FILE, "bufferedInputStream is null");
                }
            } catch (IOException e) {
                Log.w(Log.Tag.FILE, "catch:" + e.toString(), e);

                Log.d(Log.Tag.OTHER, "[DWLD] " + output.getName() + ", Failed");

                return false;
            } finally {
                try {
                    close();
                } catch (IOException e) {
                    Log.w(Log.Tag.FILE, "catch:" + e.toString(), e);
                }
            }

            // デバッグ用.
            // file中身を読み出します.
            if (Log.isLoggable(android.util.Log.DEBUG)) {
                readFile(output);
            }

            Log.d(Log.Tag.OTHER, "[DWLD] " + output.getName() + ", Success");

            return true;
        }

        /**
         * Starts an asynchronous S3 transfer of the object targetObjectKey in bucketName into
         * output and returns at once. Progress and completion reach the caller only through
         * listener.
         */
        public void download(Context context, String targetObjectKey, String bucketName, File output, TransferListener listener) {
            TransferUtility transferUtility = AWSS3Util.getTransferUtility(context);
            TransferObserver observer = transferUtility.download(bucketName, targetObjectKey, output);
            observer.setTransferListener(listener);
        }

        /**
         * A non-null body turns the request into a form-encoded POST, and the body is written and
         * closed before getInputStream. For error statuses, getInputStream throws an IOException.
         * The output file is opened, truncating any old content, only after the server has
         * answered.
         */
        private void connect(String url, File output, String body) throws IOException {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);

            if (body != null) {
                urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                OutputStream out = urlConnection.getOutputStream();
                PrintStream ps = new PrintStream(out, true, "UTF-8");
                ps.print(body);
                ps.close();
                out.close();
            }

            InputStream in = urlConnection.getInputStream();

            mBufferedInputStream = new BufferedInputStream(in, BUFFER_SIZE);
            mFileOutputStream = new FileOutputStream(output);
        }

        /**
         * Flushes and closes the file before the network stream. Each field is nulled, so a second
         * call does nothing.
         */
        private void close() throws IOException {
            if (mFileOutputStream != null) {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
            if (mBufferedInputStream != null) {
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }
        }

        /**
         * Logs a .txt file line by line; files with other extensions are skipped.
         */
        private void readFile(File file) {
            Log.d(Log.Tag.FILE, "read file=" + file);
            if (!file.getName().endsWith(".txt")) return;  // Test for txt
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                String buf = null;
                while ((buf = reader.readLine()) != null) {
                    Log.d(Log.Tag.FILE, "  [" + buf + "]");
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:" + e.toString(), e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }
}
