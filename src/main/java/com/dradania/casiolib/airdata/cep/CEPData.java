/*
 * Stores the downloaded CEP data as one JSON file in an airdata/cep folder under the app's files
 * directory, and serves its file-name list and decoded byte contents. Reads go through DATA_LOCK,
 * which the uploader also holds while replacing the folder, so readers see either the old file or
 * the new one. Each public read first checks that some stored file name carries the current UTC
 * date prefix. If none does, the whole folder is deleted and the read returns an empty list or
 * null.
 */
package com.dradania.casiolib.airdata.cep;

import android.content.Context;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CEP のデータを管理するクラス.
 */
public class CEPData {

    static final String CEP_JSON_FILE_NAME = "getAssistTextWatch.json";
    private static final String FOLDER_NAME = "cep";
    /**
     * Produces "cep_s_" followed by the year, an underscore, then month and day; SimpleDateFormat
     * is not thread-safe, and this instance is used only while DATA_LOCK is held.
     */
    private static final SimpleDateFormat SDF_CEP_FILE_NAME_PREFIX = new SimpleDateFormat("'cep_s'_yyyy_MMdd", Locale.ENGLISH);
    private static final String CEP_JSON_KEY_FILE_LENGTHS = "filelengths";
    private static final String CEP_JSON_KEY_FILE_NAMES = "filenames";
    private static final String CEP_JSON_KEY_FILE_CONTENTS = "filecontents";
    private static final String CEP_JSON_KEY_FILE_NUMBER = "filenumber";
    /**
     * Shared with CEPFileUploader; it guards every read here and the uploader's delete-and-rename
     * of the data folder.
     */
    static final Object DATA_LOCK;

    static {
        // Pins the formatter to UTC so the prefix follows the UTC date, not the device zone.
        SDF_CEP_FILE_NAME_PREFIX.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        DATA_LOCK = new Object();
    }

    private CEPData() {
        // ユーティリティクラスなのでインスタンス化しない
    }

    public static File getDir(Context context) {
        return new File(new File(context.getFilesDir(), "airdata"), FOLDER_NAME);
    }

    public static File getCEPJsonFile(Context context) {
        return new File(getDir(context), CEP_JSON_FILE_NAME);
    }

    /**
     * Lines are joined without separators before parsing; a missing file returns null, and any
     * other failure, including malformed JSON, is logged and also gives null.
     */
    private static JSONObject getCEPJsonObject(Context context) {
        JSONObject jsonObject = null;
        FileReader reader = null;
        try {
            File file = getCEPJsonFile(context);
            if (!file.exists()) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            reader = FileReader.createFromFile(file);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            jsonObject = new JSONObject(builder.toString());
        } catch (Exception e) {
            Log.w(Log.Tag.FILE, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return jsonObject;
    }

    /**
     * CEPファイルの名前リストを取得.
     * @param context コンテキスト
     * @return ファイル名リスト
     */
    public static List<String> getCEPFileNames(final Context context) {
        synchronized (DATA_LOCK) {
            // The check may delete all data as a side effect, and in that case the caller gets an
            // empty list.
            if (checkOver1Week(context)) {
                return getCEPFileNamesNoCheck(context);
            }
            return Collections.emptyList();
        }
    }

    /** 前提：ロック済み */
    private static List<String> getCEPFileNamesNoCheck(final Context context) {
        // An empty list is returned when the file or its "filenames" array is missing; a
        // JSONException part-way through keeps the names already added.
        List<String> ret = new ArrayList<>();
        JSONObject jsonObject = getCEPJsonObject(context);
        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(CEP_JSON_KEY_FILE_NAMES);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    ret.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Log.w(Log.Tag.FILE, "catch:", e);
            }
        }
        return ret;
    }

    /**
     * CEPファイルの中身のデータを取得.
     * @param context コンテキスト
     * @return CEPファイルの中身
     */
    public static byte[] getCEPData(final Context context) {
        synchronized (DATA_LOCK) {
            if (checkOver1Week(context)) {
                JSONObject jsonObject = getCEPJsonObject(context);
                if (jsonObject != null) {
                    byte[] ret = null;
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray(CEP_JSON_KEY_FILE_CONTENTS);
                        List<Byte> list = new ArrayList<>();
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            // Each entry is a space-separated run of hex byte values; for example,
                            // "0A FF" adds 0x0A and 0xFF, and the narrowing cast stores 0xFF as
                            // -1.
                            String[] split = jsonArray.getString(i).split(" ", 0);
                            for (String str : split) {
                                // Any bad token, including an empty one from doubled spaces,
                                // throws, and the catch below discards the whole result so null is
                                // returned.
                                list.add((byte) Integer.parseInt(str, 16));
                            }
                        }
                        // No bytes at all gives null rather than an empty array.
                        if (!list.isEmpty()) {
                            ret = new byte[list.size()];
                            for (int i = 0; i < ret.length; i++) {
                                ret[i] = list.get(i);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(Log.Tag.FILE, "catch:", e);
                    }
                    return ret;
                }
            }
        }
        return null;
    }

    /** 前提：ロック済み */
    private static boolean checkOver1Week(final Context context) {
        boolean ret = false;
        String format = SDF_CEP_FILE_NAME_PREFIX.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime());
        for (String fileName : getCEPFileNamesNoCheck(context)) {
            // Only names starting with today's UTC prefix count; the loop keeps scanning after a
            // match, but the outcome is the same.
            if (fileName.startsWith(format)) {
                ret = true;
            }
        }
        if (!ret) {
            // データの有効期限(1 week)切れのため全データ削除
            deleteAllData(context);
        }
        return ret;
    }

    /**
     * CEPファイル一式を削除.
     */
    public static void deleteAllData(final Context context) {
        Log.d(Log.Tag.OTHER, "CEPData deleteAllData()");

        synchronized (DATA_LOCK) {
            // Removes the whole cep folder including the JSON file; the uploader recreates the
            // folder on its next successful run.
            CasioLibUtil.deleteFile(getDir(context));
        }
    }
}
