/*
 * Holds Ramadan DST period rows read from a comma-separated file, each row being a rule number
 * plus the year, month, day, hour and minute of a start and an end, and answers whether a moment
 * falls inside such a period. The static loaders parse the file through load, which drops the
 * first line and every malformed row, and wrap the rows in an instance. loadDstRamadan tries a
 * downloaded copy first and falls back to the bundled asset. isRamadan tests a time against the
 * rows of one rule, and checkDstRamadanPeriod hands every row to DstRules for range checking.
 * checkDstRamadanFile validates a file's row values and its first-line column sums.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DstRamadan {

    private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

    // 配列に格納される各項目のインデックス
    private static final int INDEX_DST_RULE = 0;
    private static final int INDEX_START_YEAR = 1;
    private static final int INDEX_START_MONTH = 2;
    private static final int INDEX_START_DAY = 3;
    private static final int INDEX_START_HOUR = 4;
    private static final int INDEX_START_MINUTE = 5;
    private static final int INDEX_END_YEAR = 6;
    private static final int INDEX_END_MONTH = 7;
    private static final int INDEX_END_DAY = 8;
    private static final int INDEX_END_HOUR = 9;
    private static final int INDEX_END_MINUTE = 10;
    /**
     * Number of integer fields a row must have; load and checkDstRamadanFile reject shorter lines
     * and ignore any fields beyond this count.
     */
    private static final int DST_RAMADAN_VALUE_LENGTH = 11;

    /**
     * Parsed rows, each an int array of DST_RAMADAN_VALUE_LENGTH values laid out by the INDEX_
     * constants; the constructor stores the list it receives as is, and an empty list makes
     * isRamadan false and checkDstRamadanPeriod true.
     */
    private final List<int[]> mData;

    public DstRamadan(List<int[]> data) {
        this.mData = data;
    }

    /**
     * DSTのルール番号, 時間帯, 時刻で、その時刻がラマダーン期間中か判断します。
     *
     * @param dstRule DSTのルール番号
     * @param tz 判定に使うタイムゾーン
     * @param gmtLastUpdate 判定する時刻
     * @param remarks 開始時刻から差し引く分数
     * @return {@code true}の場合、ラマダーン期間中です。
     */
    public boolean isRamadan(int dstRule, TimeZone tz, long gmtLastUpdate, int remarks) {
        // The moment to test, placed in the given zone; start and end below are reused for every
        // row, so seconds and milliseconds are zeroed once here and the later set calls only
        // replace year through minute.
        Calendar curTime = TimeCorrectInfo.getCommonCalendar(tz, gmtLastUpdate);
        Calendar start = TimeCorrectInfo.getCommonCalendar(tz);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = TimeCorrectInfo.getCommonCalendar(tz);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        final int diff = 0;
        for (int[] val : mData) {
            // Only rows for the requested rule are tested, and the first period that contains the
            // time ends the loop with true.
            if (dstRule == val[INDEX_DST_RULE]) {
                start.set(Calendar.YEAR, val[INDEX_START_YEAR]);
                // Row months are 1 to 12 while Calendar.MONTH counts from 0, hence the minus one;
                // for example a stored 3 becomes Calendar.MARCH.
                start.set(Calendar.MONTH, (val[INDEX_START_MONTH] - 1) + diff);
                start.set(Calendar.DAY_OF_MONTH, val[INDEX_START_DAY]);
                start.set(Calendar.HOUR_OF_DAY, val[INDEX_START_HOUR]);
                start.set(Calendar.MINUTE, val[INDEX_START_MINUTE]);
                end.set(Calendar.YEAR, val[INDEX_END_YEAR]);
                end.set(Calendar.MONTH, (val[INDEX_END_MONTH] - 1) + diff);
                end.set(Calendar.DAY_OF_MONTH, val[INDEX_END_DAY]);
                end.set(Calendar.HOUR_OF_DAY, val[INDEX_END_HOUR]);
                end.set(Calendar.MINUTE, val[INDEX_END_MINUTE]);
                // The start is moved earlier by remarks minutes, e.g. a start of 2024-03-11 00:00
                // with remarks 60 becomes 2024-03-10 23:00; because every field down to the minute
                // is set again for the next row, the shift does not accumulate across rows.
                start.setTimeInMillis(start.getTimeInMillis()
                        - TimeUnit.MINUTES.toMillis(remarks));

                if (isRamadan(curTime, start, end)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isRamadan(Calendar curTime, Calendar start, Calendar end) {
        // Both bounds are exclusive, so a time exactly equal to start or end is not inside the
        // period.
        return curTime.after(start) && curTime.before(end);
    }

    /**
     * {@code DstRules}で有効だと判断したDST_RULEの範囲でDST_RAMADANの日付が有効かどうか判断します。
     * UTC時刻の有効期間を参照します。
     *
     * @param dstRules チェックするDST_RULEの対象
     * @return 有効な場合、{@code true}。
     */
    public boolean checkDstRamadanPeriod(DstRules dstRules) {
        // Row times are interpreted in UTC here, unlike isRamadan, which uses the caller's zone.
        Calendar start = TimeCorrectInfo.getCommonCalendarUTC();
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = TimeCorrectInfo.getCommonCalendarUTC();
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        final int diff = 0;
        // Starts true so that an empty row list passes.
        boolean ret = true;
        Iterator<int[]> iterator = mData.iterator();
        while (iterator.hasNext()) {
            int[] val = iterator.next();
            int dstRule = val[INDEX_DST_RULE];
            start.set(Calendar.YEAR, val[INDEX_START_YEAR]);
            start.set(Calendar.MONTH, (val[INDEX_START_MONTH] - 1) + diff);
            start.set(Calendar.DAY_OF_MONTH, val[INDEX_START_DAY]);
            start.set(Calendar.HOUR_OF_DAY, val[INDEX_START_HOUR]);
            start.set(Calendar.MINUTE, val[INDEX_START_MINUTE]);
            end.set(Calendar.YEAR, val[INDEX_END_YEAR]);
            end.set(Calendar.MONTH, (val[INDEX_END_MONTH] - 1) + diff);
            end.set(Calendar.DAY_OF_MONTH, val[INDEX_END_DAY]);
            end.set(Calendar.HOUR_OF_DAY, val[INDEX_END_HOUR]);
            end.set(Calendar.MINUTE, val[INDEX_END_MINUTE]);
            // DstRules decides whether this row's rule and period fit its own data, with the row
            // text passed along for its use; the first row it rejects makes the whole check false
            // and stops the loop.
            if (dstRules.checkDstRamadanPeriod(dstRule, start, end, Arrays.toString(val))) {
                continue;
            }
            ret = false;
            break;
        }
        Log.d(Tag.OTHER, "checkDstRamadanPeriod() ret=" + ret);
        // The validation log reports FORMAT_ERR for any rejected row and SUCCESS otherwise.
        Log.d(Tag.OTHER,
                "[VALD] " + DstInfoFiles.DstRule.RAMADAN.getFileName() + ", result="
                        + (ret ? CheckFileResult.SUCCESS
                                : CheckFileResult.FORMAT_ERR));
        return ret;
    }

    public static DstRamadan loadDstRamadan(Context context) {
        List<int[]> data = new ArrayList<>();
        // DSTバージョンダウンロード対象の場合は、ダウンロードしたファイルを優先で読み込む
        boolean isUseDownloadFile = CasioLib.getInstance().getAirData().getDstInfo()
                .getDstVersion().isUseDownloadFile();
        // When the downloaded copy is in use and exists, it is read first; if it is missing,
        // unreadable or yields no valid rows, data stays empty and the bundled asset below is read
        // instead.
        if (isUseDownloadFile) {
            File file = DstInfoFiles.DstRule.RAMADAN.getLocalFile(context, false);
            if (file.exists()) {
                FileReader reader = null;
                try {
                    reader = FileReader.createFromFile(file);
                    load(reader, data);
                } catch (IOException e) {
                    // Rows added before a read failure remain in data, and in that case the asset
                    // fallback below is skipped.
                    Log.w(Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
        if (data.isEmpty()) {
            FileReader reader = null;
            try {
                // The path from getLocalFile with true is opened as an asset rather than from the
                // file system.
                reader = FileReader.createFromAssets(context,
                        DstInfoFiles.DstRule.RAMADAN.getLocalFile(context, true).getPath());
                load(reader, data);
            } catch (IOException e) {
                Log.w(Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        // If both sources fail, the instance holds an empty list rather than null.
        return new DstRamadan(data);
    }

    /**
     * Reads only the given file with no asset fallback; a missing or unreadable file gives an
     * instance with whatever rows were parsed, possibly none.
     */
    public static DstRamadan loadDstRamadanFromFile(File file) {
        List<int[]> data = new ArrayList<>();
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                load(reader, data);
            } catch (IOException e) {
                Log.w(Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return new DstRamadan(data);
    }

    private static void load(FileReader reader, List<int[]> list)
            throws IOException {
        // The first line holds column sums used only by checkDstRamadanFile, so it is skipped here
        // even if it looks like a data row.
        boolean first = true;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // 先頭行は読み飛ばす
            if (first) {
                first = false;
                continue;
            }
            // Fields are split on bare commas and parsed with Integer.parseInt, which does not
            // trim, so a field with surrounding spaces makes the row fail.
            String[] split = line.split(",");
            if (split.length < DST_RAMADAN_VALUE_LENGTH) {
                Log.w(Tag.OTHER, "Unknown DST Ramadan data:" + line);
                continue;
            }
            try {
                int[] ary = new int[]{
                        Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]),
                        Integer.parseInt(split[2]),
                        Integer.parseInt(split[3]),
                        Integer.parseInt(split[4]),
                        Integer.parseInt(split[5]),
                        Integer.parseInt(split[6]),
                        Integer.parseInt(split[7]),
                        Integer.parseInt(split[8]),
                        Integer.parseInt(split[9]),
                        Integer.parseInt(split[10])
                };
                list.add(ary);
            } catch (NumberFormatException e) {
                // A row with any non-integer field is logged and dropped while reading continues
                // with the next line.
                Log.w(Tag.OTHER, "Unknown value:" + line, e);
            }
        }
    }

    /**
     * DST_RAMADANファイルをチェックします。
     *
     * @param file チェックするファイル
     * @return 正常な場合は{@code true}。
     */
    public static boolean checkDstRamadanFile(File file) {
        // ret records only I/O success while result carries the content verdict, and both must be
        // good for true; result starts as NO_DATA, so an empty file, which never sets the sums,
        // ends false.
        boolean ret = true;
        CheckFileResult result = CheckFileResult.NO_DATA;
        if (file.exists()) {
            // sizeArray holds the header's expected per-column sums, with -1 marking that no
            // header was read, and countArray accumulates the actual sums of the data rows.
            int[] sizeArray = new int[DST_RAMADAN_VALUE_LENGTH];
            int[] countArray = new int[DST_RAMADAN_VALUE_LENGTH];
            Arrays.fill(sizeArray, -1);
            Arrays.fill(countArray, 0);
            FileReader reader = null;
            String line = null;
            try {
                reader = FileReader.createFromFile(file);
                boolean first = true;
                while ((line = reader.readLine()) != null) {
                    String[] split = line.split(",");
                    // The length check also applies to the header line.
                    if (split.length < DST_RAMADAN_VALUE_LENGTH) {
                        Log.w(Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (first) {
                        // 先頭行は各列の合計値
                        sizeArray[0] = Integer.parseInt(split[0]);
                        sizeArray[1] = Integer.parseInt(split[1]);
                        sizeArray[2] = Integer.parseInt(split[2]);
                        sizeArray[3] = Integer.parseInt(split[3]);
                        sizeArray[4] = Integer.parseInt(split[4]);
                        sizeArray[5] = Integer.parseInt(split[5]);
                        sizeArray[6] = Integer.parseInt(split[6]);
                        sizeArray[7] = Integer.parseInt(split[7]);
                        sizeArray[8] = Integer.parseInt(split[8]);
                        sizeArray[9] = Integer.parseInt(split[9]);
                        sizeArray[10] = Integer.parseInt(split[10]);
                        first = false;
                    } else {
                        int dstRule = Integer.parseInt(split[0]);
                        int endYear = Integer.parseInt(split[1]);
                        int endMonth = Integer.parseInt(split[2]);
                        int endDay = Integer.parseInt(split[3]);
                        int endHour = Integer.parseInt(split[4]);
                        int endMin = Integer.parseInt(split[5]);
                        int startYear = Integer.parseInt(split[6]);
                        int startMonth = Integer.parseInt(split[7]);
                        int startDay = Integer.parseInt(split[8]);
                        int startHour = Integer.parseInt(split[9]);
                        int startMin = Integer.parseInt(split[10]);
                        // Sums are added before the range checks, but any failed check breaks out
                        // with FORMAT_ERR, which skips the sum comparison.
                        countArray[0] += dstRule;
                        countArray[1] += endYear;
                        countArray[2] += endMonth;
                        countArray[3] += endDay;
                        countArray[4] += endHour;
                        countArray[5] += endMin;
                        countArray[6] += startYear;
                        countArray[7] += startMonth;
                        countArray[8] += startDay;
                        countArray[9] += startHour;
                        countArray[10] += startMin;
                        // Columns 0 must be 1 to 40, columns 1 and 6 from 2000 to 2099, columns 2
                        // and 7 from 1 to 12, columns 3 and 8 from 1 to 31 with no per-month
                        // limit, columns 4 and 9 from 0 to 23 and columns 5 and 10 from 0 to 59.
                        if (dstRule < 1 || 40 < dstRule) {
                            Log.w(Tag.OTHER, "invalid dst-rule:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (endYear < 2000 || 2099 < endYear) {
                            Log.w(Tag.OTHER, "invalid end-year:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (endMonth < 1 || 12 < endMonth) {
                            Log.w(Tag.OTHER, "invalid end-month:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (endDay < 1 || 31 < endDay) {
                            Log.w(Tag.OTHER, "invalid end-day:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (endHour < 0 || 23 < endHour) {
                            Log.w(Tag.OTHER, "invalid end-hour:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (endMin < 0 || 59 < endMin) {
                            Log.w(Tag.OTHER, "invalid end-minute:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (startYear < 2000 || 2099 < startYear) {
                            Log.w(Tag.OTHER, "invalid start-year:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (startMonth < 1 || 12 < startMonth) {
                            Log.w(Tag.OTHER, "invalid start-month:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (startDay < 1 || 31 < startDay) {
                            Log.w(Tag.OTHER, "invalid start-day:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (startHour < 0 || 23 < startHour) {
                            Log.w(Tag.OTHER, "invalid start-hour:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        if (startMin < 0 || 59 < startMin) {
                            Log.w(Tag.OTHER, "invalid start-minute:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                    }
                }
                // Sums are compared only when a header was read and no row failed; a header-only
                // file passes only if every header value is zero.
                if (sizeArray[0] != -1 && result != CheckFileResult.FORMAT_ERR) {
                    // サイズ・件数チェック
                    boolean sizeResult = true;
                    for (int i = 0; i < sizeArray.length; i++) {
                        sizeResult &= (sizeArray[i] == countArray[i]);
                    }
                    if (sizeResult) {
                        result = CheckFileResult.SUCCESS;
                    } else {
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }
                    if (!sizeResult) {
                        Log.w(Tag.OTHER, "checkDstRamadanFile size=" + Arrays.toString(sizeArray)
                                + ", count="
                                + Arrays.toString(countArray));
                    }
                }
            } catch (NumberFormatException e) {
                // A non-integer anywhere, header included, makes the file a format error, and line
                // still holds the offending text for the log.
                Log.w(Tag.OTHER, "Unknown value:" + line, e);
                result = CheckFileResult.FORMAT_ERR;
            } catch (IOException e) {
                Log.w(Tag.OTHER, "catch:", e);
                // An I/O failure makes the result false directly, whatever result holds.
                ret = false;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } else {
            Log.w(Tag.OTHER, "checkDstRamadanFile() file is not found.");
            // A missing file returns early, so the validation log line below is not written for
            // it.
            return false;
        }
        if (ret && result != CheckFileResult.SUCCESS) {
            ret = false;
        }

        Log.d(Tag.OTHER, "checkDstRamadanFile() ret=" + ret);
        Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }
}
