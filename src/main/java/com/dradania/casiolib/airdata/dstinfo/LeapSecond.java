/*
 * Reads a comma-separated leap second table, either from the app's assets (preset) or from a
 * downloaded local file, into an immutable holder of five integers: the current and next leap
 * second and a next-update year, month and day. The public load picks the source and opens a
 * FileReader, then the private load skips the first line and returns the first later row whose
 * five fields all parse as hexadecimal. checkFile validates a file separately: its first line
 * carries expected values that the second line must match field by field. Both paths close the
 * reader in finally and report read and parse failures by logging and returning null or false.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * LeapSecondの内容を保持をするクラスです。
 */
public final class LeapSecond {
    /**
     * Column positions within a comma-separated row; the same positions also index checkIntArray
     * in checkFile.
     */
    private static final int INDEX_CURRENT_LEAP_SECOND = 0;
    private static final int INDEX_NEXT_LEAP_SECOND = 1;
    private static final int INDEX_NEXT_UPDATE_YEAR = 2;
    private static final int INDEX_NEXT_UPDATE_MONTH = 3;
    private static final int INDEX_NEXT_UPDATE_DAY = 4;
    /**
     * Rows with fewer than five fields are rejected by both load and checkFile, while extra
     * trailing fields are ignored.
     */
    private static final int MIN_LENGTH = INDEX_NEXT_UPDATE_DAY + 1;

    /**
     * Values are stored exactly as parsed, with no range check on month or day.
     */
    private final int mCurrentLeapSecond;
    private final int mNextLeapSecond;
    private final int mNextUpdateYear;
    private final int mNextUpdateMonth;
    private final int mNextUpdateDay;

    private LeapSecond(int currentLeapSecond, int nextLeapSecond,
            int nextUpdateYear, int nextUpdateMonth, int nextUpdateDay) {
        mCurrentLeapSecond = currentLeapSecond;
        mNextLeapSecond = nextLeapSecond;
        mNextUpdateYear = nextUpdateYear;
        mNextUpdateMonth = nextUpdateMonth;
        mNextUpdateDay = nextUpdateDay;
    }

    /**
     * 現在のLeapSecondを取得します。
     * @return 現在のLeapSecond
     */
    public int getCurrentLeapSecond() {
        return mCurrentLeapSecond;
    }

    /**
     * 次のLeapSecondを取得します。
     * @return 次のLeapSecond
     */
    public int getNextLeapSecond() {
        return mNextLeapSecond;
    }

    /**
     * 次のLeapSecond更新予定日（年）を取得します。
     * @return 次のLeapSecond更新予定日（年）
     */
    public int getNextUpdateYear() {
        return mNextUpdateYear;
    }

    /**
     * 次のLeapSecond更新予定日（月）を取得します。
     * @return 次のLeapSecond更新予定日（月）
     */
    public int getNextUpdateMonth() {
        return mNextUpdateMonth;
    }

    /**
     * 次のLeapSecond更新予定日（日）を取得します。
     * @return 次のLeapSecond更新予定日（日）
     */
    public int getNextUpdateDay() {
        return mNextUpdateDay;
    }

    /**
     * LeapSecondのファイルからLeapSecondオブジェクトを生成します。
     * @param context アプリケーションのコンテキスト
     * @param usePreset true:プリセットファイル、false:DLしたファイル
     * @return LeapSecondオブジェクト
     */
    public static LeapSecond load(Context context, boolean usePreset) {
        // The same config entry gives an asset path when usePreset is true and a local file
        // otherwise; only the local case is checked for existence.
        File localFile = AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND
                .getLocalFile(context, usePreset);

        FileReader fileReader = null;
        try {
            if (usePreset) {
                fileReader = FileReader.createFromAssets(context,
                        localFile.getPath());
            } else {
                // A missing downloaded file leaves fileReader null, so the method falls through to
                // return null without reading anything.
                if (localFile.exists()) {
                    fileReader = FileReader.createFromFile(localFile);
                }
            }
            if (fileReader != null) {
                return LeapSecond.load(fileReader);
            }
        } catch (IOException e) {
            // Read errors are only logged, so the caller sees the same null as when no valid row
            // exists.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // This runs both after the return inside try and after an exception, so the reader is
            // closed on every path that opened it.
            if (fileReader != null) {
                fileReader.close();
            }
        }

        // null covers a missing file, an I/O failure, or a file with no usable row, and callers
        // must handle it.
        return null;
    }

    /**
     * LeapSecondのファイルからLeapSecondオブジェクトに変換します。
     *
     * @param fileReader LeapSecondファイルのFileReader
     * @return LeapSecondオブジェクト 失敗：null
     * @throws IOException 読み込みに失敗した場合
     */
    private static LeapSecond load(FileReader fileReader) throws IOException {
        // ヘッダー読み飛ばし
        boolean isTopLine = true;
        String line;
        while ((line = fileReader.readLine()) != null) {
            // The first line is treated as a header and never parsed here, even though checkFile
            // reads it as the expected-value row.
            if (isTopLine) {
                isTopLine = false;
                continue; // at top row.
            }

            // A split limit of 0 drops trailing empty strings, so a row such as "1,2,3,," yields
            // three fields and is skipped as too short.
            String[] array = line.split(",", 0);
            if (array.length < MIN_LENGTH) {
                // length
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            String strCurrentLeapSecond = array[INDEX_CURRENT_LEAP_SECOND];
            String strNextLeapSecond = array[INDEX_NEXT_LEAP_SECOND];
            String strNextUpdateYear = array[INDEX_NEXT_UPDATE_YEAR];
            String strNextUpdateMonth = array[INDEX_NEXT_UPDATE_MONTH];
            String strNextUpdateDay = array[INDEX_NEXT_UPDATE_DAY];

            try {
                // All five fields are parsed in base 16, so "1A" becomes 26 and "10" becomes 16; a
                // leading sign is accepted, but a "0x" prefix fails.
                int currentLeapSecond =
                        Integer.parseInt(strCurrentLeapSecond, 16);
                int nextLeapSecond =
                        Integer.parseInt(strNextLeapSecond, 16);
                int nextUpdateYear =
                        Integer.parseInt(strNextUpdateYear, 16);
                int nextUpdateMonth =
                        Integer.parseInt(strNextUpdateMonth, 16);
                int nextUpdateDay =
                        Integer.parseInt(strNextUpdateDay, 16);

                // Only the first row that parses completely is returned, and rows after it are
                // never read.
                return new LeapSecond(currentLeapSecond,
                        nextLeapSecond, nextUpdateYear, nextUpdateMonth,
                        nextUpdateDay);
            } catch (NumberFormatException e) {
                // A bad number skips just this row and moves on to the next one.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }
        }
        // Reached when the file is empty, holds only the header, or every row was short or
        // unparseable.
        return null;
    }

    /**
     * LeapSecondのファイルをチェックします。
     *
     * 以下のロジックでチェックを行います。
     * <pre>
     * 1. ファイルが存在しない場合は失敗
     * 2. 1行目の値と2行目の値が一致しない場合は失敗。
     * </pre>
     *
     * @param file LeapSecondファイル
     * @return true:成功、false:失敗
     */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "LeapSecond#checkFile() file is not found.");
            return false;
        }

        // Starting at NO_DATA means a file with no lines or only one valid line ends as a failure.
        AirDataConfig.CheckFileResult result =
                AirDataConfig.CheckFileResult.NO_DATA;

        FileReader fileReader = null;
        String line = null;
        try {
            fileReader = FileReader.createFromFile(file);

            boolean isTopLine = true;

            // Holds the expected values from the first line, indexed by the same column constants
            // as the row.
            int[] checkIntArray = new int[MIN_LENGTH];

            while ((line = fileReader.readLine()) != null) {
                String[] array = line.split(",", 0);
                // A short row on either line ends the check with FORMAT_ERR.
                if (array.length < MIN_LENGTH) {
                    // length
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (isTopLine) {
                    isTopLine = false;
                    // Unlike load, these fields are parsed in base 10, so a value containing hex
                    // letters throws into the NumberFormatException handler below.
                    checkIntArray[INDEX_CURRENT_LEAP_SECOND] =
                            Integer.parseInt(array[INDEX_CURRENT_LEAP_SECOND]);
                    checkIntArray[INDEX_NEXT_LEAP_SECOND] =
                            Integer.parseInt(array[INDEX_NEXT_LEAP_SECOND]);
                    checkIntArray[INDEX_NEXT_UPDATE_YEAR] =
                            Integer.parseInt(array[INDEX_NEXT_UPDATE_YEAR]);
                    checkIntArray[INDEX_NEXT_UPDATE_MONTH] =
                            Integer.parseInt(array[INDEX_NEXT_UPDATE_MONTH]);
                    checkIntArray[INDEX_NEXT_UPDATE_DAY] =
                            Integer.parseInt(array[INDEX_NEXT_UPDATE_DAY]);
                    continue;
                }

                // The second line is parsed in base 10 as well; for example, a first line
                // "5,6,7,8,9" and a second line "5,6,7,8,10" differ only in the day field, giving
                // SIZE_CHECK_ERR.
                int currentLeapSecond =
                        Integer.parseInt(array[INDEX_CURRENT_LEAP_SECOND]);
                int nextLeapSecond =
                        Integer.parseInt(array[INDEX_NEXT_LEAP_SECOND]);
                int nextUpdateYear =
                        Integer.parseInt(array[INDEX_NEXT_UPDATE_YEAR]);
                int nextUpdateMonth =
                        Integer.parseInt(array[INDEX_NEXT_UPDATE_MONTH]);
                int nextUpdateDay =
                        Integer.parseInt(array[INDEX_NEXT_UPDATE_DAY]);

                // The non-short-circuit & evaluates every comparison, but the result equals &&,
                // since each operand is a plain comparison with no side effects.
                boolean ret =
                        (checkIntArray[INDEX_CURRENT_LEAP_SECOND] ==
                                currentLeapSecond)
                                & (checkIntArray[INDEX_NEXT_LEAP_SECOND] ==
                                nextLeapSecond)
                                & (checkIntArray[INDEX_NEXT_UPDATE_YEAR] ==
                                nextUpdateYear)
                                & (checkIntArray[INDEX_NEXT_UPDATE_MONTH] ==
                                nextUpdateMonth)
                                & (checkIntArray[INDEX_NEXT_UPDATE_DAY] ==
                                nextUpdateDay);

                result = ret ?
                        AirDataConfig.CheckFileResult.SUCCESS :
                        AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                // Only the second line is compared, and any lines after it are ignored.
                break;
            }
        } catch (IOException e) {
            // システムエラーは無視
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            // A parse error on either line is logged with the offending text and becomes
            // FORMAT_ERR.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        // Every result other than SUCCESS maps to false, including the NO_DATA left behind by an
        // I/O error.
        boolean ret = result == AirDataConfig.CheckFileResult.SUCCESS;

        Log.d(Log.Tag.OTHER, "LeapSecond#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

}
