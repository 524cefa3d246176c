/*
 * Reads a comma-separated map version file into an immutable MapVersion that implements
 * IAirDataVersion. The file has a header line, then a data line with the map version, the time
 * zone/DST table version and a display version string. load(Context, DeviceType) tries the locally
 * stored file first and falls back to the asset preset, while load(File) reads a given file. Both
 * pass parsing to the private load(FileReader, String, boolean) and close the reader in finally.
 * checkFile checks a stored file by comparing the header's expected values with the first data
 * line.
 */
package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * マップファイルのバージョン情報を保持します。<br>
 *
 */
public final class MapVersion implements IAirDataVersion {

    /**
     * Column positions in a data line; all three are required (MIN_LENGTH).
     */
    private static final int INDEX_MAP_VERSION = 0;
    private static final int INDEX_TZ_DST_TBL_VERSION = 1;
    private static final int INDEX_DISP_VERSION = 2;
    private static final int MIN_LENGTH = 3;

    private final String mFileName;
    /**
     * Records the source of the instance: true for the asset preset, false for a local or given
     * file.
     */
    private final boolean mUsePreset;
    private final int mMapVersion;
    private final int mTzDstTblVersion;
    /**
     * Kept as raw text from the file; it is never decoded as a number.
     */
    private final String mDispVersion;

    /**
     * フィールドを初期化します。<br>
     *
     * @param fileName ファイル名
     * @param usePreset アセット内のプリセットファイルが対象の場合はtrue
     * @param mapVersion マップバージョン
     * @param tzDstTblVersion タイムゾーン、サマータイムテーブル管理バージョン
     * @param dispVersion 表示バージョン
     */
    private MapVersion(String fileName, boolean usePreset, int mapVersion, int tzDstTblVersion, String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mMapVersion = mapVersion;
        mTzDstTblVersion = tzDstTblVersion;
        mDispVersion = dispVersion;
    }

    /**
     * ファイル名を取得します。<br>
     *
     * @return ファイル名
     */
    @Override
    public String getFileName() {
        return mFileName;
    }

    /**
     * アセット内のプリセットファイルが対象の場合はtrue。<br>
     *
     * @return アセット内のプリセットファイルが対象の場合はtrue
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }

    /**
     * マップバージョンを取得します。<br>
     *
     * @return マップバージョン
     */
    public int getMapVersion() {
        return mMapVersion;
    }

    /**
     * タイムゾーン、サマータイムテーブル管理バージョンを取得します。<br>
     *
     * @return タイムゾーン、サマータイムテーブル管理バージョン
     */
    public int getTzDstTblVersion() {
        return mTzDstTblVersion;
    }

    /**
     * 表示バージョンを取得します。<br>
     *
     * @return 表示バージョン
     */
    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
     * MapVersionを読み込み、該当するものを取得します。<br>
     * ローカルに保存されているバージョンファイルを優先して読み込み、存在しない場合アセットのプリセットファイルから読み込みます。<br>
     * 両方存在しない場合はnullが返ります。<br>
     *
     * @param context コンテキスト
     * @param deviceType 機器種別
     * @return ファイルの内容を元に生成したMapVersionインスタンス
     * @see CasioLibUtil.DeviceType
     */
    public static MapVersion load(Context context, CasioLibUtil.DeviceType deviceType) {
        // ローカルに保存されているファイルのバージョン情報を読み込む
        File file = AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(context, false, deviceType);
        // The local file is used only if it exists and yields a valid data line. A null parse
        // result falls through to the asset preset instead of returning.
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                MapVersion mv = load(reader, file.getName(), false);
                if (mv != null) {
                    return mv;
                }
            } catch (IOException e) {
                // Local read errors are logged, and the asset fallback still runs afterwards.
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // アセットに保存しているファイルのバージョン情報を読み込む
        file = AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(context, true, deviceType);
        // The same config entry with true gives the preset's path, which is opened from assets
        // rather than from disk.
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, file.getPath());
            MapVersion mv = load(reader, file.getName(), true);
            if (mv != null) {
                return mv;
            }
        } catch (IOException e) {
            // Asset failures are logged at debug level only, after which the method returns null.
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // Reached only when neither the local file nor the preset produced a valid data line.
        return null;
    }

    /**
     * 指定されたMapVersion情報を保持するファイル（テキストファイル）を読み込みます。<br>
     *
     * @param file MapVersion情報を保持するファイル（テキストファイル）
     * @return ファイルの内容を元に生成したMapVersionインスタンス
     */
    public static MapVersion load(File file) {
        MapVersion mapVersion = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(file);
            // Files read this way are always marked as non-preset.
            mapVersion = load(reader, file.getName(), false);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return mapVersion;
    }

    /**
     * バージョンファイルから、MapVersionを読み込みます。<br>
     *
     * @param reader バージョン情報を保持するファイルを読み込むためのFileReader
     * @param fileName ファイル名
     * @param usePreset アセット内のプリセットファイルが対象の場合はtrue
     * @return ファイルの内容を元に生成したMapVersionインスタンス
     * @throws IOException ファイルの読み込みに失敗した場合に発生
     */
    private static MapVersion load(FileReader reader, String fileName, boolean usePreset) throws IOException {
        MapVersion mapVersion = null;
        // The first line is the header that checkFile uses, so it is skipped here.
        boolean isFirst = true;

        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            } else if (isFirst) {
                // 1行目いらない
                isFirst = false;
            } else {
                String[] values = line.split(",");
                // Lines with fewer than three fields, or whose version columns fail to decode
                // below, are skipped so that the next line is tried.
                if (values.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    continue;
                }

                String mapVersionStr = values[INDEX_MAP_VERSION];
                String tzDstTblVersionStr = values[INDEX_TZ_DST_TBL_VERSION];
                String dispVersion = values[INDEX_DISP_VERSION];

                int mapVersion_;
                int tzDstTblVersion;
                try {
                    // For example, "0x0A" decodes to 10 and "12" to 12; a non-numeric value skips
                    // the line.
                    mapVersion_ = Integer.decode(mapVersionStr);
                    tzDstTblVersion = Integer.decode(tzDstTblVersionStr);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    continue;
                }

                mapVersion = new MapVersion(fileName, usePreset, mapVersion_, tzDstTblVersion, dispVersion);
                // Only the first valid data line is used.
                break;
            }
        }

        return mapVersion;
    }

    /**
     * 指定されたマップバージョン情報を保持するファイルが、ファイルのサイズ、ファイルの中身ともに正常に保存されているかを確認します。<br>
     *
     * @param file マップバージョン情報を保持するファイル
     * @return 正常に保存されている場合はtrue、正常に保存されていない場合はfalse
     */
    public static boolean checkFile(File file) {
        // A missing file returns false at once, and no result line is logged.
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "MapVersion#checkFile() file is not found.");
            return false;
        }

        boolean ret = false;
        FileReader reader = null;
        // Stays NO_DATA if the file has only a header or an IOException occurs.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        String line = null;
        try {
            reader = FileReader.createFromFile(file);
            // Holds the expected values from the header: map version, table version, and the
            // expected character length of the display version.
            int[] lens = new int[MIN_LENGTH];
            boolean isFirst = true;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }

                String[] values = line.split(",");
                if (values.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (isFirst) {
                    lens[INDEX_MAP_VERSION] = Integer.decode(values[INDEX_MAP_VERSION]);
                    lens[INDEX_TZ_DST_TBL_VERSION] = Integer.decode(values[INDEX_TZ_DST_TBL_VERSION]);
                    // parseInt accepts only decimal here, unlike the decode calls above.
                    lens[INDEX_DISP_VERSION] = Integer.parseInt(values[INDEX_DISP_VERSION]);
                    isFirst = false;
                } else {
                    int mapVersion = Integer.decode(values[INDEX_MAP_VERSION]);
                    int dstVersion = Integer.decode(values[INDEX_TZ_DST_TBL_VERSION]);
                    String versionStr = values[INDEX_DISP_VERSION];
                    boolean checkResult = true;
                    checkResult &= (lens[INDEX_MAP_VERSION] == mapVersion);
                    checkResult &= (lens[INDEX_TZ_DST_TBL_VERSION] == dstVersion);
                    // For example, header "0x05,3,5" with data "5,3,1.2.0" passes, because 0x05
                    // equals 5 and "1.2.0" has 5 characters.
                    checkResult &= (lens[INDEX_DISP_VERSION] == versionStr.length());
                    result = checkResult ? AirDataConfig.CheckFileResult.SUCCESS
                            : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    // ret is set only here, so only a completed comparison can make the method
                    // return true.
                    ret = checkResult;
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

        Log.d(Log.Tag.OTHER, "MapVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

        return ret;
    }
}
