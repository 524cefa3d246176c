/*
 * Builds plausible watch status history for testing from a CSV file on external storage and merges
 * it into the stored status list for one device, without touching the watch. load reads rows
 * through loadTestData(Context), which returns null when the file is missing or cannot be read. It
 * then clears the setting data of every stored entry, merges the rows by date and writes the whole
 * list back. Each row after the header gives the number of days before today, a set-time
 * correction count and a charge level.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * テスト用の腕時計設定状況を読み込みます。
 * 実機に反映はしません。テスト端末にそれらしいデータが存在している状態を
 * 作り上げるだけです。
 */
public class WatchStatusTestDataLoader {
    private static final int INDEX_BEFORE_DATE = 0;
    private static final int INDEX_SET_TIME_COUNT = 1;
    private static final int INDEX_CHARGE_POWER = 2;
    /**
     * Column positions in each CSV row; shorter rows are padded to MIN_LENGTH.
     */
    private static final int MIN_LENGTH = 3;

    private WatchStatusTestDataLoader() {
    }

    /**
     * テスト用の腕時計設定状態をデータベースにロードします。
     *
     * @param context コンテキスト
     * @param device  腕時計デバイス
     * @return 成功した場合は {@code true}
     */
    public static boolean load(Context context, BluetoothDevice device) {
        // テストデータを読み込む
        List<WatchInfo.StatusInfo> testDataList = loadTestData(context);
        // No file or a read failure returns false and leaves the database unchanged.
        if (testDataList == null) {
            return false;
        }
        // データベースに保存されている情報を読み込む
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // Reads every stored entry for the device, using 0 and Integer.MAX_VALUE as the range.
        List<WatchInfo.StatusInfo> baseList = dbHelper.getWatchStatusList(device, 0,
                                                                          Integer.MAX_VALUE);
        // 設定状況に関する項目をクリアする
        for (WatchInfo.StatusInfo statusInfo : baseList) {
            statusInfo.clearWatchStatusData();
        }
        // テストデータを上から順に適用する
        for (WatchInfo.StatusInfo testData : testDataList) {
            boolean exists = false;
            // データベースにある情報と日付が一致する場合
            for (WatchInfo.StatusInfo baseData : baseList) {
                // Rows with the same date accumulate their counts, and the last charge wins. For
                // example, rows "1,2,50" and "1,3,60" yield one entry with count 5 and charge 60,
                // because the first row is appended to baseList and the second then matches it.
                if (testData.getDate() == baseData.getDate()) {
                    // 設定時刻補正回数を加算
                    baseData.addSetTimeCount(testData.getSetTimeCount());
                    baseData.setChargePower(testData.getChargePower());
                    exists = true;
                    break;
                }
            }
            // データベースにある情報と日付が一致しない場合
            if (!exists) {
                // リストに追加する
                baseList.add(testData);
            }
        }
        // データベースに保存
        dbHelper.insertOrUpdateWatchStatusList(device, baseList);
        return true;
    }

    /**
     * テスト用の腕時計設定状況を読み込みます。
     *
     * @param context コンテキスト
     * @return 腕時計設定状況のリスト
     */
    private static List<WatchInfo.StatusInfo> loadTestData(Context context) {
        // Every throwable, including one from close() in the finally block, is rethrown unchanged
        // through sneakyThrow.
        try {
            // テストファイルを読み込む
            String fileName =
                context.getString(R.string.watch_status_test_file_name);
            File file = new File(Environment.getExternalStorageDirectory(),
                                 fileName);
            // A missing file is logged and treated as no data.
            if (!file.exists()) {
                Log.w(Tag.OTHER, "[DA] not found test file: " + file.getAbsolutePath());
                return null;
            }
            FileReader reader = null;
            List<WatchInfo.StatusInfo> list = null;
            try {
                reader = FileReader.createFromFile(file);
                list = loadTestData(reader);
            } catch (IOException e) {
                // A read failure is logged and leaves list null, so the caller returns false.
                Log.w(Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return list;
        } catch (Throwable t) {
            // close() の検査例外も宣言せずにそのまま呼び出し元へ送出する
            throw sneakyThrow(t);
        }
    }

    /**
     * テスト用の腕時計設定状況を読み込みます。
     *
     * @param reader リーダー
     * @return 腕時計設定状況のリスト
     * @throws IOException 読み込みに失敗した場合
     */
    private static List<WatchInfo.StatusInfo> loadTestData(FileReader reader) throws IOException {
        List<WatchInfo.StatusInfo> list = new ArrayList<WatchInfo.StatusInfo>();
        Calendar now = TimeCorrectInfo.getInstance().currentCalendarUTC();
        // 先頭行はヘッダーのため読み飛ばす
        String line;
        // The first line is treated as a header and discarded, whatever it contains.
        boolean skip = true;
        while ((line = reader.readLine()) != null) {
            if (skip) {
                skip = false;
                continue;
            }
            // カンマ区切り
            String[] items = line.split(",");
            if (items.length < MIN_LENGTH) {
                // split drops trailing empty fields, so "3,," becomes ["3"]. Padding with nulls
                // makes it ["3", null, null]; isEmpty(null) is true, giving count 0 and charge -1.
                items = Arrays.copyOf(items, MIN_LENGTH);
            }
            // 日付から何日前か
            String beforeDateText = items[INDEX_BEFORE_DATE];
            // 設定時刻補正回数
            String setTimeCountText = items[INDEX_SET_TIME_COUNT];
            // 充電レべル
            String chargePowerText = items[INDEX_CHARGE_POWER];
            try {
                // An empty or missing day value makes parseInt throw NumberFormatException, so the
                // row is skipped with a warning.
                int beforeDate = Integer.parseInt(beforeDateText);
                int setTimeCount = TextUtils.isEmpty(setTimeCountText)
                                   ? 0 : Integer.parseInt(setTimeCountText);
                int chargePower = TextUtils.isEmpty(chargePowerText)
                                  ? -1 : Integer.parseInt(chargePowerText);
                // Negative offsets would lie in the future and are skipped.
                if (beforeDate < 0) {
                    Log.w(Tag.OTHER, "Unknown value:" + line);
                    continue;
                }
                // 現在日付から逆算してカレンダーを作成する
                Calendar calendar = (Calendar)now.clone();
                calendar.add(Calendar.DATE, beforeDate * -1);
                WatchInfo.StatusInfo data = new WatchInfo.StatusInfo(
                    WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis()));
                data.addSetTimeCount(setTimeCount);
                data.setChargePower(chargePower);
                list.add(data);
            } catch (NumberFormatException e) {
                Log.w(Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        return list;
    }

    /**
     * Casting to the type parameter lets a checked exception escape without being declared. The
     * RuntimeException return type lets callers write "throw sneakyThrow(t)", so the compiler sees
     * the path end; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
