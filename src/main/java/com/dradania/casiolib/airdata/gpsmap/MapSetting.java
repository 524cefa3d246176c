/*
 * Reads a comma-separated map setting file into an immutable MapSetting. The file's first line is
 * a header, and the line after it holds a file name, checksum, data length, two acceptor values
 * and an optional enable flag. The public load overloads choose a source (the asset preset, the
 * local file, or a given file), open a FileReader, pass it to the private load(FileReader), and
 * close it in finally; any IOException gives null. checkFile checks a stored file by comparing the
 * header's expected values with the first data line.
 */
package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * マップファイル設定情報を保持します。<br>
 *
 */
public final class MapSetting {
    /**
     * Column positions in a data line. The first five are required (MIN_LENGTH); the enable column
     * at index 5 is optional and counts as disabled when absent.
     */
    private static final int INDEX_FILE_NAME = 0;
    private static final int INDEX_CHECK_SUM = 1;
    private static final int INDEX_DATA_LENGTH = 2;
    private static final int INDEX_ACCEPTOR_1 = 3;
    private static final int INDEX_ACCEPTOR_2 = 4;
    private static final int INDEX_ENABLE = 5;
    private static final int MIN_LENGTH = 5;

    private final String mFileName;
    private final String mCheckSum;
    /**
     * Holds the value from Long.decode, so a column of "0x100" is stored as 256.
     */
    private final long mDataLength;
    private final int mAcceptor1;
    private final int mAcceptor2;
    /**
     * True when the enable column decodes to a non-zero value; false when that column is absent.
     */
    private final boolean mEnable;

    /**
     * フィールドを初期化します。<br>
     *
     * @param fileName ファイル名
     * @param checkSum チェックサム
     * @param dataLength データ長
     * @param acceptor1 Acceptor1
     * @param acceptor2 Acceptor2
     * @param enable マップ設定の有効／無効
     */
    private MapSetting(String fileName, String checkSum,
            long dataLength, int acceptor1, int acceptor2, boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /**
     * ファイル名を取得します。<br>
     *
     * @return ファイル名
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * ファイルのCheckSum値を取得します。<br>
     *
     * @return CheckSum値
     */
    public String getCheckSum() {
        return mCheckSum;
    }

    /**
     * ファイルのデータ長を取得します。<br>
     *
     * @return データ長
     */
    public long getDataLength() {
        return mDataLength;
    }

    /**
     * Acceptor1を取得します。<br>
     *
     * @return Acceptor1
     */
    public int getAcceptor1() {
        return mAcceptor1;
    }

    /**
     * Acceptor2を取得します。<br>
     *
     * @return Acceptor2
     */
    public int getAcceptor2() {
        return mAcceptor2;
    }

    /**
     * マップが有効かを取得します。<br>
     *
     * @return マップが有効な場合にtrue、無効な場合にfalse
     */
    public boolean isEnable() {
        return mEnable;
    }

    /**
     * アセット内のプリセットファイル、またはローカルに存在するマップ設定情報を保持するファイルを読み込みます。<br>
     * 読み込みに失敗した場合、またはローカルのファイルが存在しない場合は、nullを返します。<br>
     *
     * @param context コンテキスト
     * @param updateFile アセットのプリセットファイルが対象の場合はtrue、ローカルのファイルが対象の場合はfalse
     * @param deviceType 機器種別
     * @return MapSetting 読み込んだマップ設定保持する、MapSettingオブジェクト
     * @see CasioLibUtil.DeviceType
     */
    public static MapSetting load(Context context, boolean updateFile, CasioLibUtil.DeviceType deviceType) {
        // With updateFile true, the resolved path is opened as an asset path rather than on disk,
        // so the existence check below applies only to the local case.
        File file = AirDataConfig.GpsMapDataFiles.Map.SETTING.getLocalFile(context, updateFile, deviceType);
        MapSetting mapSetting = null;
        FileReader reader = null;
        try {
            if (updateFile) {
                reader = FileReader.createFromAssets(context, file.getPath());
            } else {
                if (file.exists()) {    // ローカルファイルが見つかるかチェック
                    reader = FileReader.createFromFile(file);
                }
            }
            // The reader stays null when the local file is missing, so the result is null without
            // any exception.
            if (reader != null) {
                mapSetting = load(reader); // マップ設定を読み込む
            }
        } catch (IOException e) {
            // Read failures are logged and swallowed, so callers only ever see null.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // Closing in finally releases the reader whether parsing returned a value, returned
            // null or threw.
            if (reader != null) {
                reader.close();
            }
        }
        return mapSetting;
    }

    /**
     * 指定された、マップ設定情報を保持するファイルを読み込みます。<br>
     * 読み込みに失敗した場合は、nullを返します。<br>
     *
     * @param file ファイル
     * @return ファイルの内容を元に生成したMapSetting<br>読み込み失敗時の場合null
     */
    public static MapSetting load(File file) {
        MapSetting mapSetting = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(file);
            mapSetting = load(reader); // マップ設定を読み込む
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return mapSetting;
    }

    /**
     * マップ設定情報を保持するファイルから、MapSettingを読み込みます。<br>
     *
     * @param reader マップ設定情報を保持するファイルを読み込むためのFileReader
     * @return ファイルの内容を元に生成したMapSetting
     * @throws IOException ファイルの読み込みに失敗した場合に発生
     */
    private static MapSetting load(FileReader reader) throws IOException {
        MapSetting mapSetting = null;
        // The first line is the header (the expected-value line that checkFile uses), so it is
        // discarded before parsing.
        boolean isFirst = true;

        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            } else if (isFirst) {
                // 1行目いらない
                isFirst = false;
            } else {
                // String.split drops trailing empty fields, so a line ending in a comma yields one
                // field fewer.
                String[] values = line.split(",");
                // Short or malformed lines are logged and skipped rather than failing the read, so
                // the first well-formed data line after the header wins.
                if (values.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    continue;
                }

                String fileName = values[INDEX_FILE_NAME];
                String checkSum = values[INDEX_CHECK_SUM];
                String dataLenStr = values[INDEX_DATA_LENGTH];
                String acceptor1Str = values[INDEX_ACCEPTOR_1];
                String acceptor2Str = values[INDEX_ACCEPTOR_2];
                // Used when the optional sixth column is absent; it decodes to 0, so the setting
                // is disabled.
                String enableStr = "0x00";
                if (INDEX_ENABLE < values.length) {
                    enableStr = values[INDEX_ENABLE];
                }

                long dataLen;
                int acceptor1;
                int acceptor2;
                boolean enable;
                try {
                    // Long.decode and Integer.decode accept decimal, 0x or # hex, and leading-zero
                    // octal; e.g. "0x10" gives 16 and "010" gives 8.
                    dataLen = Long.decode(dataLenStr);
                    acceptor1 = Integer.decode(acceptor1Str);
                    acceptor2 = Integer.decode(acceptor2Str);
                    // Any non-zero value enables the map; e.g. "0x01" gives true and "0x00" gives
                    // false.
                    enable = Integer.decode(enableStr) != 0;
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    continue;
                }

                mapSetting = new MapSetting(fileName, checkSum, dataLen, acceptor1, acceptor2, enable);
                // Stops at the first valid data line, so later lines are never read.
                break;
            }
        }

        // Null when the file is empty, has only a header, or none of its data lines parses.
        return mapSetting;
    }

    /**
     * 指定されたマップ設定情報を保持するファイルが、ファイルのサイズ、ファイルの中身ともに正常に保存されているかを確認します。<br>
     *
     * @param file マップ設定情報を保持するファイル
     * @return 正常に保存されている場合はtrue、正常に保存されていない場合はfalse
     */
    public static boolean checkFile(File file) {
        // A missing file returns false before any reader is opened, and no result line is logged.
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "MapSetting#checkFile() file is not found.");
            return false;
        }

        boolean ret = false;
        FileReader reader = null;
        // Stays NO_DATA when the file has no line after the header or an IOException interrupts
        // reading. Only SUCCESS makes the method return true.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        String line = null;
        try {
            reader = FileReader.createFromFile(file);
            // Holds the expected values from the header line. It is sized MIN_LENGTH + 1 so that
            // index 5 (enable) fits. Slot 0 holds the expected length of the file name, not a
            // name.
            int[] lens = new int[MIN_LENGTH + 1];
            boolean isFirst = true;
            String checkSum = null;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }

                String[] values = line.split(",");
                // This also applies to the header, so a header with fewer than five fields gives
                // FORMAT_ERR.
                if (values.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (isFirst) {
                    // Header column 0 is read with parseInt, so it must be plain decimal, while
                    // the other numeric columns go through decode.
                    lens[INDEX_FILE_NAME] = Integer.parseInt(values[INDEX_FILE_NAME]);
                    checkSum = values[INDEX_CHECK_SUM];
                    // Decoded as an int here, so a value outside int range throws
                    // NumberFormatException and ends as FORMAT_ERR.
                    lens[INDEX_DATA_LENGTH] = Integer.decode(values[INDEX_DATA_LENGTH]);
                    lens[INDEX_ACCEPTOR_1] = Integer.decode(values[INDEX_ACCEPTOR_1]);
                    lens[INDEX_ACCEPTOR_2] = Integer.decode(values[INDEX_ACCEPTOR_2]);
                    lens[INDEX_ENABLE] = 0;
                    if (INDEX_ENABLE < values.length) {
                        lens[INDEX_ENABLE] = Integer.decode(values[INDEX_ENABLE]);
                    }

                    isFirst = false;
                } else {
                    boolean checkResult = true;
                    String fileName = values[INDEX_FILE_NAME];
                    String chekSum = values[INDEX_CHECK_SUM];
                    int dataLen = Integer.decode(values[INDEX_DATA_LENGTH]);
                    int acceptor1 = Integer.decode(values[INDEX_ACCEPTOR_1]);
                    int acceptor2 = Integer.decode(values[INDEX_ACCEPTOR_2]);
                    int enable = 0;
                    if (INDEX_ENABLE < values.length) {
                        enable = Integer.decode(values[INDEX_ENABLE]);
                    }
                    // Each field must match its header entry. For example, header
                    // "8,ab12,0x100,1,2" with data "map1.bin,ab12,256,1,2" passes: "map1.bin" has
                    // 8 characters, 0x100 equals 256, and the missing enable column counts as 0 on
                    // both lines.
                    checkResult &= (lens[INDEX_FILE_NAME] == fileName.length());
                    checkResult &= (checkSum != null) && (checkSum.equals(chekSum));
                    checkResult &= (lens[INDEX_DATA_LENGTH] == dataLen);
                    checkResult &= (lens[INDEX_ACCEPTOR_1] == acceptor1);
                    checkResult &= (lens[INDEX_ACCEPTOR_2] == acceptor2);
                    checkResult &= (lens[INDEX_ENABLE] == enable);
                    result = checkResult ? AirDataConfig.CheckFileResult.SUCCESS
                            : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    // Only the first data line is compared; anything after it is ignored.
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        if (result == AirDataConfig.CheckFileResult.SUCCESS) {
            ret = true;
        }
        Log.d(Log.Tag.OTHER, "MapSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

        return ret;
    }
}
