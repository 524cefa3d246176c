/*
 * Reads a comma-separated digital attention test file from external storage and merges its rows
 * into the stored status records of one watch. load gets the rows from loadTestData(Context),
 * which checks that the file exists and delegates parsing to loadTestData(FileReader). The parser
 * skips the header line and turns each row's first column, a count of days before today in UTC,
 * into a status date. load then clears the digital attention data of every saved record,
 * overwrites the records whose date matches a row, appends the rest, and writes the whole list
 * back. It returns false only when the file is missing or an IOException occurs while reading it.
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * デジタルアテンションテストデータの読み込み.
 */
public class DigitalAttentionTestDataLoader {
    /**
     * Shorter rows are padded to this length, so the eight column indexes below are always in
     * range.
     */
    private static final int MIN_LENGTH = 8;
    private static final int INDEX_BEFORE_DATE = 0;
    private static final int INDEX_CHARGE_POWER = 1;
    private static final int INDEX_BATTERY_PEAK = 2;
    private static final int INDEX_SLEEP_TIME = 3;
    private static final int INDEX_GPS_TIME_PLACE_GET_COUNT = 4;
    private static final int INDEX_AUTO_HAND_SET_HOUR = 5;
    private static final int INDEX_AUTO_HAND_SET_MINUTE = 6;
    private static final int INDEX_AUTO_HAND_SET_SECOND = 7;

    private DigitalAttentionTestDataLoader() {
    }

    /**
     * ロードして差し替える.
     * @param context
     * @param watchInfo
     * @return 成功可否. 存在チェックは内側でやるのでlog出力は不要
     */
    public static boolean load(Context context, BluetoothDevice watchInfo) {
        List<WatchInfo.StatusInfo> list = loadTestData(context);
        if (list == null) {
            return false;
        }
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        // Uses the range 0 to Integer.MAX_VALUE to fetch every saved record for the device.
        List<WatchInfo.StatusInfo> statusInfoList = dbHelper.getWatchStatusList(watchInfo, 0, Integer.MAX_VALUE);
        // Clearing first means that dates not in the file end up with no digital attention data.
        for (WatchInfo.StatusInfo info : statusInfoList) {
            info.clearDigitalAttentionData();
        }
        for (WatchInfo.StatusInfo info : list) {
            WatchInfo.StatusInfo targetInfo = null;
            for (WatchInfo.StatusInfo savedInfo : statusInfoList) {
                // Matches on date equality, and the first saved record with that date wins.
                if (info.getDate() == savedInfo.getDate()) {
                    targetInfo = savedInfo;
                    break;
                }
            }
            if (targetInfo == null) {
                // Rows with no saved record for their date become new records in the same list.
                statusInfoList.add(info);
            } else {
                targetInfo.setChargePowerDa(info.getChargePowerDa());
                targetInfo.setBatteryPeak(info.getBatteryPeak());
                targetInfo.setSleepTime(info.getSleepTime());
                targetInfo.setGpsTimePlaceGetCount(info.getGpsTimePlaceGetCount());
                targetInfo.setAutoHandSetHands(info.getAutoHandSetHands());
            }
        }

        // Writes the merged list in a single call, covering both the updated and the appended
        // records.
        dbHelper.insertOrUpdateWatchStatusList(watchInfo, statusInfoList);
        return true;
    }

    /**
     * ロード.
     * @param context
     * @return テストデータのリスト. 読み込めない場合はnull
     */
    private static List<WatchInfo.StatusInfo> loadTestData(Context context) {
        List<WatchInfo.StatusInfo> list = null;
        String fileName = context.getString(R.string.digital_attention_test_file_name);
        // The file name comes from resources, and the file is resolved against the external
        // storage root.
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "[DA] not found test file: " + file.getAbsolutePath());
            return list;
        }
        FileReader fileReader = null;
        try {
            fileReader = FileReader.createFromFile(file);
            list = loadTestData(fileReader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        return list;
    }

    private static List<WatchInfo.StatusInfo> loadTestData(FileReader fileReader) throws IOException {
        String line;
        List<WatchInfo.StatusInfo> list = new ArrayList<>();
        Calendar today =  TimeCorrectInfo.getInstance().currentCalendarUTC();
        boolean firstLine = true;
        while ((line = fileReader.readLine()) != null) {
            // The first line is treated as a header and skipped, whatever it contains.
            if (firstLine) {
                firstLine = false;
                continue;
            }
            String[] values = line.split(",");
            if (values.length < MIN_LENGTH) {
                // Arrays.copyOf pads with nulls. TextUtils.isEmpty treats null as empty, so
                // missing trailing columns count as unset.
                values = Arrays.copyOf(values, MIN_LENGTH);
            }

            String beforeDateStr = values[INDEX_BEFORE_DATE];
            String chargePowerDaStr = values[INDEX_CHARGE_POWER];
            String batteryPeakStr = values[INDEX_BATTERY_PEAK];
            String sleepTimeStr = values[INDEX_SLEEP_TIME];

            String gpsTimePlaceGetNCountStr = values[INDEX_GPS_TIME_PLACE_GET_COUNT];
            String autoHandSetHourStr = values[INDEX_AUTO_HAND_SET_HOUR];
            String autoHandSetMinuteStr = values[INDEX_AUTO_HAND_SET_MINUTE];
            String autoHandSetSecondStr = values[INDEX_AUTO_HAND_SET_SECOND];


            try {
                // The day offset is required: a blank or missing value makes Integer.parseInt
                // throw NumberFormatException, and the catch below skips the row.
                int beforeDateDa = Integer.parseInt(beforeDateStr);
                // An empty column becomes -1, which the setters below skip, so the field stays
                // unset in the new record.
                int chargePowerDa = TextUtils.isEmpty(chargePowerDaStr) ? -1 : Integer.parseInt(chargePowerDaStr);
                int batteryPeak = TextUtils.isEmpty(batteryPeakStr) ? -1 : Integer.parseInt(batteryPeakStr);
                int sleepTime = TextUtils.isEmpty(sleepTimeStr) ? -1 : Integer.parseInt(sleepTimeStr);
                int gpsTimePlaceGetNCount = TextUtils.isEmpty(gpsTimePlaceGetNCountStr) ? -1 : Integer.parseInt(gpsTimePlaceGetNCountStr);    // 未設定の場合は-1
                // A negative offset would point to a future day, so the row is skipped.
                if (beforeDateDa < 0) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    continue;
                }

                Calendar date = (Calendar) today.clone();
                // The clone keeps today unchanged for later rows. An offset of 3 gives the day
                // three days before today in UTC.
                date.add(Calendar.DATE, beforeDateDa * -1);
                WatchInfo.StatusInfo statusInfo = new WatchInfo.StatusInfo(WatchInfo.StatusInfo.getDateFromTime(date.getTimeInMillis()));
                if (chargePowerDa >= 0) {
                    statusInfo.setChargePowerDa(chargePowerDa);
                }
                if (batteryPeak >= 0) {
                    statusInfo.setBatteryPeak(batteryPeak);
                }
                if (sleepTime >= 0) {
                    statusInfo.setSleepTime(sleepTime);
                }
                if (gpsTimePlaceGetNCount >= 0) {
                    statusInfo.setGpsTimePlaceGetCount(gpsTimePlaceGetNCount);
                }

                // 時針:4, 分針:2, 秒針:1
                int autoHandSetHands = 0;
                if (!TextUtils.isEmpty(autoHandSetHourStr)) {
                    autoHandSetHands |= 4;
                }
                if (!TextUtils.isEmpty(autoHandSetMinuteStr)) {
                    autoHandSetHands |= 2;
                }
                if (!TextUtils.isEmpty(autoHandSetSecondStr)) {
                    autoHandSetHands |= 1;
                }
                statusInfo.setAutoHandSetHands(autoHandSetHands);

                list.add(statusInfo);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }
        }

        return list;
    }

}
