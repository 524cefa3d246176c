/*
 * Reads a firmware version descriptor into an immutable value. The descriptor is comma-separated
 * text whose first line is a header and whose next well-formed line gives an integer app version
 * and a display string. The context-based load prefers the copy in internal storage. It falls back
 * to the bundled asset copy when the local file is absent, unreadable or has no usable line. The
 * File-based load reads only the given file. checkFile separately verifies a freshly written file
 * by matching its header line against its data line, and returns the app version or -1.
 */
package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * バージョンファイル.
 */
public final class BleFirmVersion implements IAirDataVersion {

    /** 1行の最小限の項目数. */
    private static final int MIN_LENGTH = 2;

    /** 項目インデックス.（アプリバージョン） */
    private static final int INDEX_APP_VERSION = 0;

    /** 項目インデックス.（表示用バージョン） */
    private static final int INDEX_DISP_VERSION = 1;

    /** ファイル名. */
    private final String mFileName;

    /** プリセット（アセット）データの場合は true. */
    private final boolean mUsePreset;

    /** アプリバージョン. */
    private final int mAppVersion;

    /** 表示用バージョン. */
    private final String mDispVersion;

    /**
     * コンストラクタ.
     * @param fileName ファイル名
     * @param usePreset プリセット（アセット）データの場合は true
     * @param appVersion アプリバージョン
     * @param dispVersion 表示用バージョン
     */
    private BleFirmVersion(final String fileName, final boolean usePreset,
                           final int appVersion, final String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    /**
     * @return プリセット（アセット）データの場合は true
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }

    /**
     * @return アプリバージョン
     */
    public int getAppVersion() {
        return mAppVersion;
    }

    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
     * 内部ストレージからファイルを読み込む.
     * 読み込めない場合はアセットファイルを読み込む.
     *
     * @param context コンテキスト
     * @param type デバイスタイプ
     * @return 読み込まれたデータ（読み込み失敗時はnull）
     */
    public static BleFirmVersion load(final Context context, final CasioLibUtil.DeviceType type) {

        BleFirmVersion ret;

        // 内部ストレージのファイルを検索
        File file = AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context, false, type);
        // The local copy is tried first; if it exists but yields null or throws IOException,
        // control falls through to the asset copy instead of returning.
        if (file.exists()) {
            // ある場合は読み込む
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                ret = load(reader, file.getName(), false);
                // A null result means no line after the header parsed, so the asset copy is tried
                // next.
                if (ret != null) {
                    return ret;
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // 読み込めない場合はアセットファイルを読み込む
        file = AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context, true, type);
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, file.getPath());
            // This is returned even when null, so a preset file with no usable line ends the
            // search with null; only an IOException reaches the final return.
            ret = load(reader, file.getName(), true);
            return ret;
        } catch (IOException e) {
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return null;
    }

    /**
     * 指定されたファイルからデータを読み込む.
     *
     * @param file ファイル
     * @return 読み込まれたデータ（読み込み失敗時はnull）
     */
    public static BleFirmVersion load(final File file) {

        BleFirmVersion ret = null;
        FileReader reader = null;

        try {
            reader = FileReader.createFromFile(file);
            // Always marked non-preset, since it reads from the file system.
            ret = load(reader, file.getName(), false);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return ret;
    }

    /**
     * BleFirmVersionを読み込む.
     *
     * @param reader ファイルリーダー
     * @param fileName ファイル名
     * @param usePreset プリセット（アセット）データの場合は true
     * @return BleFirmVersion（読み込み失敗時はnull）
     * @throws IOException ファイル読み込み時に例外発生
     */
    private static BleFirmVersion load(final FileReader reader, final String fileName,
                                       final boolean usePreset) throws IOException {

        BleFirmVersion bleFirmVersion;

        boolean first = true;
        String line = null;
        // Malformed lines are passed over until one parses. For example, header "16,5" followed by
        // "0x10,1.2.3" gives app version 16, since Integer.decode accepts the 0x prefix, and
        // display version "1.2.3".
        while ((line = reader.readLine()) != null) {

            if (first) {
                // 最初の行を無視
                first = false;
                continue;
            }

            // split drops trailing empty strings, so a line such as "16," has one part and is
            // skipped.
            String[] parts = line.split(",");
            if (parts.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            String valAppVersion = parts[INDEX_APP_VERSION];
            String valDispVersion = parts[INDEX_DISP_VERSION];

            try {
                // decode does not trim, so a value with surrounding spaces throws and its line is
                // skipped.
                int appVersion = Integer.decode(valAppVersion);
                bleFirmVersion = new BleFirmVersion(fileName, usePreset,
                        appVersion, valDispVersion);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }

            return bleFirmVersion;
        }

        // Reached at end of input with no usable line, including for an empty file or one holding
        // only the header.
        return null;
    }

    /**
     * ファイルが正しく更新されたかどうかを検証する.
     *
     * 1 行目の第二項目が 2 行目の第二項目の文字数と同じであること。
     * 第一項目が一致することもチェックする。
     *
     * @param file ファイル
     * @return 成功の場合はアプリバージョン、失敗の場合は -1
     */
    public static int checkFile(final File file) {

        // ファイルの存在チェック
        if (!file.exists()) {
            // A missing file gives -1 without opening anything.
            Log.w(Log.Tag.OTHER, "BleFirmVersion#checkFile() file is not found.");
            return -1;
        }

        FileReader reader = null;
        int ret = -1;
        // result is only logged; callers see just the app version or -1.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        String line = null;

        try {
            reader = FileReader.createFromFile(file);
            boolean first = true;
            // Holds the header's app version and the display-version length that the header
            // declares.
            int[] firstLineArray = new int[2];

            while ((line = reader.readLine()) != null) {

                String[] parts = line.split(",");
                // A short line ends checking with -1, whether it is the header or the data line.
                if (parts.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (first) {
                    // 最初の行を保存
                    firstLineArray[INDEX_APP_VERSION] = Integer.decode(parts[INDEX_APP_VERSION]);
                    // parseInt, unlike decode, accepts only decimal, so a hex length here throws
                    // and counts as a format error.
                    firstLineArray[INDEX_DISP_VERSION] = Integer.parseInt(parts[INDEX_DISP_VERSION]);

                    first = false;
                } else {
                    // 二行目が最初の行の値と合っているかチェック
                    int secondAppVersion = Integer.decode(parts[INDEX_APP_VERSION]);
                    String secondDisplayVersion = parts[INDEX_DISP_VERSION];
                    boolean varidData = true;
                    varidData &= firstLineArray[INDEX_APP_VERSION] == secondAppVersion;
                    // Example: header "0x10,5" with data line "16,1.2.3" passes, because 16 equals
                    // 16 and "1.2.3" has length 5, so 16 is returned; any other length gives
                    // SIZE_CHECK_ERR and -1.
                    varidData &= firstLineArray[INDEX_DISP_VERSION] == secondDisplayVersion.length();
                    result = (varidData)
                            ? AirDataConfig.CheckFileResult.SUCCESS
                            : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;

                    if (varidData) {
                        ret = firstLineArray[INDEX_APP_VERSION];
                    }
                    // Only the first two lines are examined; a file holding just the header leaves
                    // result at NO_DATA and returns -1.
                    break;
                }
            }

        } catch (NumberFormatException e) {
            // line still holds the line being parsed, because the exception is thrown before the
            // next readLine.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "BleFirmVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }
}
