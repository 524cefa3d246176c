/*
 * Loads the version record for the leap second data, preferring a downloaded file over the bundled
 * asset, and exposes its file name, source flag, numeric app version and display version through
 * IAirDataVersion. The public load always reads the asset first and throws if that fails, then
 * replaces the result only when a local file exists and parses. The private load skips the first
 * line and takes the first row of at least two fields whose first field Integer.decode accepts.
 * checkFile validates a file by comparing its second line against the first, returning the app
 * version or -1.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * LeapSecondVersionの内容を保持をするクラスです。
 */
public final class LeapSecondVersion implements IAirDataVersion {
    /**
     * Column positions in each row; a MIN_LENGTH of 2 means a row needs both an app version and a
     * display version.
     */
    private static final int INDEX_APP_VERSION = 0;
    private static final int INDEX_DISP_VERSION = 1;
    private static final int MIN_LENGTH = INDEX_DISP_VERSION + 1;

    /**
     * Holds just the name, without a directory, taken from File.getName of whichever file supplied
     * this record.
     */
    private final String mFileName;
    private final boolean mUsePreset;
    private final int mAppVersion;
    private final String mDispVersion;

    private LeapSecondVersion(String fileName, boolean usePreset,
            int appVersion, String dispVersion) {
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
     * プリセットファイルを使用するかを取得します。
     * @return true:プリセットファイル、false:DLしたファイル
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }

    /**
     * アプリバージョンを取得します。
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
     * LeapSecondVersionファイルからLeapSecondVersionオブジェクトを生成します。
     * @param context アプリケーションのコンテキスト
     * @return LeapSecondVersionオブジェクト
     */
    public static LeapSecondVersion load(Context context) {
        LeapSecondVersion result = null;

        // The asset copy is mandatory: any read or parse failure here ends in the RuntimeException
        // below.
        File plFile = AirDataConfig.DstInfoFiles.LeapSecond.VERSION
                .getLocalFile(context, true);
        FileReader plFileReader = null;
        try {
            plFileReader = FileReader.createFromAssets(context,
                    plFile.getPath());
            result = load(plFileReader, plFile.getName(), true);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (plFileReader != null) {
                plFileReader.close();
            }
        }

        if (result == null) {
            // Throwing here, rather than returning null, means callers of load never receive null,
            // since result is later replaced only by a non-null value.
            throw new RuntimeException("LeapSecond Version file is broken.");
        }

        File localFile = AirDataConfig.DstInfoFiles.LeapSecond.VERSION
                .getLocalFile(context, false);
        // A downloaded file that is missing, unreadable or without a valid row leaves the asset
        // result in place.
        if (localFile.exists()) {
            FileReader fileReader = null;
            try {
                fileReader = FileReader.createFromFile(localFile);
                LeapSecondVersion version = load(fileReader,
                        localFile.getName(), false);
                if (version != null) {
                    result = version;
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }
        }

        return result;
    }

    private static LeapSecondVersion load(FileReader fileReader,
            String fileName, boolean usePreset) throws IOException {
        // ヘッダー読み飛ばし
        boolean isTopLine = true;
        String line;
        while ((line = fileReader.readLine()) != null) {
            if (isTopLine) {
                isTopLine = false;
                continue; // at top row.
            }

            // Trailing empty fields are dropped, so "0x10," has one field and is skipped.
            String[] array = line.split(",", 0);
            if (array.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            String strAppVersion = array[INDEX_APP_VERSION];
            // The display version is kept as raw text, with no trimming or parsing.
            String dispVersion = array[INDEX_DISP_VERSION];

            try {
                // Integer.decode accepts decimal, "0x" or "#" hexadecimal, and leading-zero octal,
                // so "0x10" and "16" both give 16, while "010" gives 8.
                int appVersion = Integer.decode(strAppVersion);
                // The first valid row wins, and later rows are not read.
                return new LeapSecondVersion(fileName, usePreset, appVersion,
                        dispVersion);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }
        }
        return null;
    }

    /**
     * LeapSecondVersionのファイルをチェックします。
     *
     * 1行目の値と、2行目のアプリバージョンおよび表示バージョンの文字数を照合します。
     *
     * @param file LeapSecondVersionファイル
     * @return 成功：アプリケーションバージョン、失敗：-1
     */
    public static int checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "LeapsecondVersion#checkFile() " +
                    "file is not found.");
            return -1;
        }

        AirDataConfig.CheckFileResult result =
                AirDataConfig.CheckFileResult.NO_DATA;
        // Holds the return value, which stays -1 unless the second line matches the first.
        int strAppVersion = -1;

        FileReader fileReader = null;
        String line = null;
        try {
            fileReader = FileReader.createFromFile(file);

            boolean isTopLine = true;

            // Despite the name, this holds numbers: the first line's decoded app version and, in
            // the display column, the expected character length of the second line's display
            // version.
            int[] checkStringArray = new int[MIN_LENGTH];

            while ((line = fileReader.readLine()) != null) {
                String[] array = line.split(",", 0);
                if (array.length < MIN_LENGTH) {
                    // length
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (isTopLine) {
                    isTopLine = false;
                    checkStringArray[INDEX_APP_VERSION] =
                            Integer.decode(array[INDEX_APP_VERSION]);
                    // The display column of the first line is read as a base 10 length, not as a
                    // version string.
                    checkStringArray[INDEX_DISP_VERSION] =
                            Integer.parseInt(array[INDEX_DISP_VERSION]);
                    continue;
                }

                int appVersion = Integer.decode(array[INDEX_APP_VERSION]);
                String dispVersion = array[INDEX_DISP_VERSION];

                // For example, with a first line "0x0102,5" and a second line "258,1.0.2", both
                // app versions decode to 258 and "1.0.2" has five characters, so the check passes
                // and 258 is returned.
                boolean ret =
                        (checkStringArray[INDEX_APP_VERSION] == appVersion)
                        & (checkStringArray[INDEX_DISP_VERSION] ==
                                dispVersion.length());

                result = ret ?
                        AirDataConfig.CheckFileResult.SUCCESS :
                        AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                // A mismatch returns -1 even though a valid app version was decoded from the
                // second line.
                strAppVersion = ret ? appVersion : -1;
                break;
            }
        } catch (IOException e) {
            // システムエラーは無視
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            // A parse failure on either line leaves the return value at -1.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "LeapsecondVersion#checkFile() " +
                "ret=" + strAppVersion);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        // Returns -1 for a single-line file, a short row, a parse or I/O error, or a mismatch.
        return strAppVersion;
    }
}
