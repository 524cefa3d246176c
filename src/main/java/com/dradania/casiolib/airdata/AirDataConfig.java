/*
 * Maps every AirData file the library uses to its local path (an asset preset or a download under
 * the app's files directory), its server URL, and its S3 bucket and key. The nested enums each
 * pick a directory, either fixed or built from DeviceType values. They pass it to the private
 * helpers below, so the local directory, the key and the URL all come from one relative path. The
 * server base address is read from the CasioLib config on each call, not cached. readLocalData is
 * the shared loader the data classes use to turn one of these local files into bytes.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * AirDataファイルの一覧.<br>
 * ファイルごとに、ファイル名、ローカルファイル（アセットのプリセット、またはアプリのfilesに
 * ダウンロードしたファイル）、サーバーのURL、AWS S3のバケットとキーを返す。<br>
 * <br>
 * The same relative path names a file everywhere: {@code <kind>/<device dirs>/<file name>}.
 * Presets lie under {@code assets/airdata/}, downloads under {@code <files>/airdata/}. On the
 * server the path is prefixed with {@code release/} (production) or {@code test/} (test server);
 * that prefixed path is the S3 key, and the URL is the config's {@code airdata_dir_path}
 * followed by the key.
 */
public final class AirDataConfig {

    /** UTCのタイムゾーン. */
    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

    /** ログ用の時刻書式. */
    private static final String TIME_STRING_FORMAT = "yyyy/MM/dd HH:mm:ss.SSSZ";

    /** AirDataのローカルディレクトリ名（アセット内、files内とも）. */
    private static final String LOCAL_DIR_NAME = "airdata";

    /**
     * Base address used when the config gives no {@code airdata_dir_path}.
     */
    private static final String DEFAULT_SERVER_DIR_PATH = "http://localhost/airdata";

    /** 本番サーバーのディレクトリ. */
    private static final String SERVER_DIR_RELEASE = "release";
    /** テストサーバーのディレクトリ. */
    private static final String SERVER_DIR_TEST = "test";

    /** 本番サーバーのAWS S3バケット. */
    private static final String AWS_S3_BUCKET_RELEASE = "airdata";
    /** テストサーバーのAWS S3バケット. */
    private static final String AWS_S3_BUCKET_TEST = "airdata-test";

    /**
     * Only static members and nested types; never instantiated.
     */
    private AirDataConfig() {
    }

    /**
     * ダウンロードファイルのチェック結果.
     */
    public enum CheckFileResult {
        /** 正常 */
        SUCCESS,
        /** 書式エラー */
        FORMAT_ERR,
        /** サイズ（合計値）エラー */
        SIZE_CHECK_ERR,
        /** データなし */
        NO_DATA
    }

    /**
     * 端末のタイムゾーンで時刻を文字列にする.
     * @param time 時刻（ミリ秒）
     * @return 時刻文字列
     */
    public static String toTimeString(long time) {
        // The default zone is read on every call, so a change of the device's zone applies to the
        // next string.
        return toTimeString(time, TimeZone.getDefault());
    }

    /**
     * 指定したタイムゾーンで時刻を文字列にする.
     * @param time 時刻（ミリ秒）
     * @param timeZone タイムゾーン
     * @return 時刻文字列
     */
    public static String toTimeString(long time, TimeZone timeZone) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps digits and the offset in ASCII whatever the device language. The
        // trailing Z prints a numeric offset such as +0900.
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_STRING_FORMAT, Locale.ENGLISH);
        // The zone must be set before format, or the formatter's default zone would be used.
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(time));
    }

    /**
     * AirDataのルートディレクトリを取得する.
     * @param context コンテキスト
     * @param fromAssets true:アセット内のパス（プリセット）、false:ダウンロード先
     * @return ディレクトリ
     */
    public static File getLocalDir(Context context, boolean fromAssets) {
        // An asset path is relative: it is opened with AssetManager, never as a file.
        if (fromAssets) {
            // Relative path "airdata", which callers join with a kind directory and a file name
            // and pass to FileReader.readAllDataFromAssets.
            return new File(LOCAL_DIR_NAME);
        }
        // Absolute path under the app's private files directory, where downloaded files are
        // stored.
        return new File(context.getFilesDir(), LOCAL_DIR_NAME);
    }

    /**
     * AirDataのデータファイルを読み込む. A name ending in ".txt" holds the bytes as hexadecimal
     * text (see {@link FileReader}); any other file is read as is.
     * @param context コンテキスト
     * @param fromAssets true:アセットのプリセット、false:ダウンロードしたファイル
     * @param file {@link #getLocalDir}の下のファイル
     * @return 読み込んだデータ、読み込めない場合はnull
     */
    public static byte[] readLocalData(Context context, boolean fromAssets, File file) {
        // The flag picks the reader. The same File object names an asset path or a real file,
        // depending on fromAssets.
        try {
            return fromAssets
                    ? FileReader.readAllDataFromAssets(context, file.getPath())
                    : FileReader.readAllDataFromFile(file);
        } catch (IOException e) {
            // A missing or unreadable file is logged and falls through to return null instead of
            // throwing.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            // A ".txt" file with a token that is not hexadecimal.
            Log.w(Log.Tag.OTHER, "Unknown value:" + file, e);
        }
        // Both failure kinds end here. Callers such as BleFirmData.load and DstIdData.load pass
        // this null on as their own null result.
        return null;
    }

    /**
     * dirPath may hold several levels, for example "dstid/" plus a model number. File joins it
     * under the root, so assets and downloads share one layout.
     */
    private static File getLocalDir(Context context, boolean fromAssets, String dirPath) {
        return new File(getLocalDir(context, fromAssets), dirPath);
    }

    private static String getServerDirPath() {
        // With no config yet the lookup falls back to the default base instead of failing.
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        String path = (config == null) ? null : config.mAirDataDirPath;
        // Covers both a null and an empty setting.
        if (TextUtils.isEmpty(path)) {
            path = DEFAULT_SERVER_DIR_PATH;
        }
        // A slash is added only when missing, so "abc" becomes "abc/" and "abc/" stays as is.
        // getUrl can then append the key with no double or missing separator.
        return path.endsWith("/") ? path : path + "/";
    }

    private static String getKey(boolean useTest, String dirPath, String fileName) {
        // The key starts with the server folder, for example useTest false, dirPath "dstinfo" and
        // fileName "dst_rule.csv" give "release/dstinfo/dst_rule.csv".
        return (useTest ? SERVER_DIR_TEST : SERVER_DIR_RELEASE) + "/" + dirPath + "/" + fileName;
    }

    private static String getUrl(boolean useTest, String dirPath, String fileName) {
        // The URL is the base plus the same key, so a URL and its S3 key always name the same
        // object.
        return getServerDirPath() + getKey(useTest, dirPath, fileName);
    }

    private static String getBucket(boolean useTest) {
        // The same flag that picks the key prefix picks the bucket, so test files come from the
        // test bucket.
        return useTest ? AWS_S3_BUCKET_TEST : AWS_S3_BUCKET_RELEASE;
    }

    /**
     * DST・都市・うるう秒・DST IDのファイル.
     */
    public static final class DstInfoFiles {

        /**
         * Holder for the DST, leap second and DST ID enums only.
         */
        private DstInfoFiles() {
        }

        /**
         * DSTルール、都市情報のファイル（機種に依存しない）.
         */
        public enum DstRule {
            /** バージョン */
            VERSION("dst_version.csv"),
            /** DSTルール */
            RULE("dst_rule.csv"),
            /** ウォッチに送るDSTルール */
            RULE_2("dst_rule_2.csv"),
            /** DSTセレクション（プリセット都市） */
            SELECTION("dst_selection.csv"),
            /** ラマダン期間 */
            RAMADAN("dst_ramadan.csv"),
            /** DSTヒストリ */
            HISTORY("dst_history.csv"),
            /** HomeTime都市 */
            CITY_HT("ht_rule.csv"),
            /** HomeTime都市の追加情報 */
            CITY_HTADD("ht_cityadd.csv"),
            /** WorldTime都市 */
            CITY_WT("wt_rule.csv"),
            /** 地図上の地点（プリセットのみ） */
            MAP_POINT("map_point.csv");

            /**
             * Shared by all DstRule files; none of them depends on the device type.
             */
            private static final String DIR = "dstinfo";

            private final String mFileName;

            DstRule(String fileName) {
                mFileName = fileName;
            }

            /**
             * Download and install order. VERSION comes last, so a version file is put in place
             * only after every file it describes.
             * @return ファイル一覧
             */
            public static DstRule[] sortFiles() {
                // A fresh array is built on each call, so a caller may change it freely. A
                // constant added to the enum is left out of this order unless it is also listed
                // here.
                return new DstRule[] {
                        RULE, RULE_2, SELECTION, RAMADAN, HISTORY, CITY_HT, CITY_HTADD, CITY_WT, MAP_POINT,
                        VERSION
                };
            }

            /**
             * Resolves to "airdata/dstinfo" in assets or under the files directory.
             */
            public static File getLocalDir(Context context, boolean fromAssets) {
                return AirDataConfig.getLocalDir(context, fromAssets, DIR);
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            public String getFileName() {
                return mFileName;
            }

            /**
             * For example RULE gives the directory above plus "dst_rule.csv".
             */
            public File getLocalFile(Context context, boolean fromAssets) {
                return new File(getLocalDir(context, fromAssets), mFileName);
            }

            /**
             * For example RULE with useTest true gives the base, then "test/dstinfo/dst_rule.csv".
             */
            public String getServerUrl(boolean useTest) {
                return getUrl(useTest, DIR, mFileName);
            }

            /**
             * The same key that getServerUrl appends to the base.
             */
            public String getAWSS3DownloadKey(boolean useTest) {
                return getKey(useTest, DIR, mFileName);
            }
        }

        /**
         * うるう秒のファイル（機種に依存しない）.
         */
        public enum LeapSecond {
            /** バージョン */
            VERSION("leapsecond_version.csv"),
            /** うるう秒 */
            LEAPSECOND("leapsecond.csv");

            /**
             * Both leap second files share this one directory, independent of device type.
             */
            private static final String DIR = "leapsecond";

            private final String mFileName;

            LeapSecond(String fileName) {
                mFileName = fileName;
            }

            /**
             * Resolves to "airdata/leapsecond" in assets or under the files directory.
             */
            public static File getLocalDir(Context context, boolean fromAssets) {
                return AirDataConfig.getLocalDir(context, fromAssets, DIR);
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            public String getFileName() {
                return mFileName;
            }

            /**
             * The fixed file name joined under the leapsecond directory.
             */
            public File getLocalFile(Context context, boolean fromAssets) {
                return new File(getLocalDir(context, fromAssets), mFileName);
            }

            /**
             * The base plus "release/leapsecond/" or "test/leapsecond/" and the file name.
             */
            public String getServerUrl(boolean useTest) {
                return getUrl(useTest, DIR, mFileName);
            }

            /**
             * Same key as the URL path after the base.
             */
            public String getAWSS3DownloadKey(boolean useTest) {
                return getKey(useTest, DIR, mFileName);
            }
        }

        /**
         * DST IDのファイル（機種のモデル番号ごと）. The data file is named by SETTING.
         */
        public enum DstId {
            /** バージョン */
            VERSION("dstid_version.csv"),
            /** 設定 */
            SETTING("dstid_setting.csv");

            /**
             * Only the version and setting names are fixed; the data file name comes from the
             * setting.
             */
            private final String mFileName;

            DstId(String fileName) {
                mFileName = fileName;
            }

            /**
             * One directory per DST ID model number, which DeviceType supplies, for example
             * "dstid/" followed by that number.
             */
            private static String getDirPath(DeviceType deviceType) {
                return "dstid/" + deviceType.getDstIdModelNumForAirDataServer();
            }

            /**
             * The version, the setting and the data file for one device all live in this
             * directory.
             */
            public static File getLocalDir(Context context, boolean fromAssets, DeviceType deviceType) {
                return AirDataConfig.getLocalDir(context, fromAssets, getDirPath(deviceType));
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            /**
             * Takes any file name, so the data file named inside SETTING can be downloaded from
             * the same directory.
             */
            public static String getServerUrl(boolean useTest, DeviceType deviceType, String fileName) {
                return getUrl(useTest, getDirPath(deviceType), fileName);
            }

            public static String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType, String fileName) {
                return getKey(useTest, getDirPath(deviceType), fileName);
            }

            /**
             * Returns the same name for every device type; only the directory varies by device.
             */
            public String getFileName(DeviceType deviceType) {
                return mFileName;
            }

            /**
             * The device type picks the directory and the constant picks the file.
             */
            public File getLocalFile(Context context, boolean fromAssets, DeviceType deviceType) {
                return new File(getLocalDir(context, fromAssets, deviceType), getFileName(deviceType));
            }

            /**
             * Delegates to the static overload with this constant's name.
             */
            public String getServerUrl(boolean useTest, DeviceType deviceType) {
                return getServerUrl(useTest, deviceType, getFileName(deviceType));
            }

            /**
             * Same path as getServerUrl, without the base.
             */
            public String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType) {
                return getAWSS3DownloadKey(useTest, deviceType, getFileName(deviceType));
            }
        }
    }

    /**
     * GPS地図データのファイル.
     */
    public static final class GpsMapDataFiles {

        private GpsMapDataFiles() {
        }

        /**
         * 地図データのファイル（モデル番号、地図ファイル名ごと）. The data file is named by SETTING.
         */
        public enum Map {
            /** バージョン */
            VERSION("map_version.csv"),
            /** 設定 */
            SETTING("map_setting.csv");

            private final String mFileName;

            Map(String fileName) {
                mFileName = fileName;
            }

            /**
             * Two levels below "map": the map model number, then the map file name, both from
             * DeviceType.
             */
            private static String getDirPath(DeviceType deviceType) {
                return "map/" + deviceType.getMapModelNumForAirDataServer() + "/"
                        + deviceType.getMapFileNameForAirDataServer();
            }

            public static File getLocalDir(Context context, boolean fromAssets, DeviceType deviceType) {
                return AirDataConfig.getLocalDir(context, fromAssets, getDirPath(deviceType));
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            /**
             * Also used for the data file whose name SETTING gives.
             */
            public static String getServerUrl(boolean useTest, DeviceType deviceType, String fileName) {
                return getUrl(useTest, getDirPath(deviceType), fileName);
            }

            public static String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType, String fileName) {
                return getKey(useTest, getDirPath(deviceType), fileName);
            }

            /**
             * Fixed per constant, whatever the device type.
             */
            public String getFileName(DeviceType deviceType) {
                return mFileName;
            }

            /**
             * Joins the two-level map directory with this constant's name.
             */
            public File getLocalFile(Context context, boolean fromAssets, DeviceType deviceType) {
                return new File(getLocalDir(context, fromAssets, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean useTest, DeviceType deviceType) {
                return getServerUrl(useTest, deviceType, getFileName(deviceType));
            }

            public String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType) {
                return getAWSS3DownloadKey(useTest, deviceType, getFileName(deviceType));
            }
        }
    }

    /**
     * GPSファームウェアのファイル.
     */
    public static final class GpsFirmwareDataFiles {

        private GpsFirmwareDataFiles() {
        }

        /**
         * GPS LSIのファームウェア（LSI名、機種のファイル名ごと）. The two area files are named by
         * SETTING.
         */
        public enum SonyFirm {
            /** バージョン */
            VERSION("sonyfirm_version.csv"),
            /** 設定 */
            SETTING("sonyfirm_setting.csv");

            private final String mFileName;

            SonyFirm(String fileName) {
                mFileName = fileName;
            }

            /**
             * Two levels below "sonyfirm": the GPS LSI name, then the device's Sony firmware file
             * name.
             */
            private static String getDirPath(DeviceType deviceType) {
                return "sonyfirm/" + deviceType.getGpsLsiNameForAirDataServer() + "/"
                        + deviceType.getSonyFirmFileNameForAirDataServer();
            }

            public static File getLocalDir(Context context, boolean fromAssets, DeviceType deviceType) {
                return AirDataConfig.getLocalDir(context, fromAssets, getDirPath(deviceType));
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            /**
             * Any file name can be fetched from this directory, including the two area files that
             * SETTING names.
             */
            public static String getServerUrl(boolean useTest, DeviceType deviceType, String fileName) {
                return getUrl(useTest, getDirPath(deviceType), fileName);
            }

            public static String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType, String fileName) {
                return getKey(useTest, getDirPath(deviceType), fileName);
            }

            /**
             * Fixed per constant, whatever the device type.
             */
            public String getFileName(DeviceType deviceType) {
                return mFileName;
            }

            /**
             * Joins the sonyfirm directory with this constant's name.
             */
            public File getLocalFile(Context context, boolean fromAssets, DeviceType deviceType) {
                return new File(getLocalDir(context, fromAssets, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean useTest, DeviceType deviceType) {
                return getServerUrl(useTest, deviceType, getFileName(deviceType));
            }

            public String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType) {
                return getAWSS3DownloadKey(useTest, deviceType, getFileName(deviceType));
            }
        }

        /**
         * GPS製品のCASIOファームウェア（LSI名、機種のファイル名ごと）. The data file is named by
         * SETTING.
         */
        public enum CasioFirm {
            /** バージョン */
            VERSION("casiofirm_version.csv"),
            /** 設定 */
            SETTING("casiofirm_setting.csv");

            private final String mFileName;

            CasioFirm(String fileName) {
                mFileName = fileName;
            }

            /**
             * Uses the same LSI segment as SonyFirm but its own top folder and the CASIO firmware
             * file name, so the two firmware kinds never share a directory.
             */
            private static String getDirPath(DeviceType deviceType) {
                return "casiofirm/" + deviceType.getGpsLsiNameForAirDataServer() + "/"
                        + deviceType.getCasioFirmFileNameForAirDataServer();
            }

            public static File getLocalDir(Context context, boolean fromAssets, DeviceType deviceType) {
                return AirDataConfig.getLocalDir(context, fromAssets, getDirPath(deviceType));
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            /**
             * Used for the data file named inside SETTING, like the other per-device kinds.
             */
            public static String getServerUrl(boolean useTest, DeviceType deviceType, String fileName) {
                return getUrl(useTest, getDirPath(deviceType), fileName);
            }

            public static String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType, String fileName) {
                return getKey(useTest, getDirPath(deviceType), fileName);
            }

            public String getFileName(DeviceType deviceType) {
                return mFileName;
            }

            public File getLocalFile(Context context, boolean fromAssets, DeviceType deviceType) {
                return new File(getLocalDir(context, fromAssets, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean useTest, DeviceType deviceType) {
                return getServerUrl(useTest, deviceType, getFileName(deviceType));
            }

            public String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType) {
                return getAWSS3DownloadKey(useTest, deviceType, getFileName(deviceType));
            }
        }
    }

    /**
     * BLEファームウェアのファイル.
     */
    public static final class BleFirmwareDataFiles {

        private BleFirmwareDataFiles() {
        }

        /**
         * BLEファームウェア（フォルダID、ファイルIDごと）. The data file is named by SETTING.
         */
        public enum BleFirm {
            /** バージョン */
            VERSION("blefirm_version.csv"),
            /** 設定 */
            SETTING("blefirm_setting.csv");

            private final String mFileName;

            BleFirm(String fileName) {
                mFileName = fileName;
            }

            /**
             * Two levels below "blefirm": the folder ID, then the file ID, both from DeviceType.
             */
            private static String getDirPath(DeviceType deviceType) {
                return "blefirm/" + deviceType.getBleFirmFolderNameIdForAirDataServer() + "/"
                        + deviceType.getBleFirmFileNameIdForAirDataServer();
            }

            public static File getLocalDir(Context context, boolean fromAssets, DeviceType deviceType) {
                return AirDataConfig.getLocalDir(context, fromAssets, getDirPath(deviceType));
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            /**
             * BleFirmData.load reads the same directory through getLocalDir with the file name
             * from SETTING.
             */
            public static String getServerUrl(boolean useTest, DeviceType deviceType, String fileName) {
                return getUrl(useTest, getDirPath(deviceType), fileName);
            }

            public static String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType, String fileName) {
                return getKey(useTest, getDirPath(deviceType), fileName);
            }

            public String getFileName(DeviceType deviceType) {
                return mFileName;
            }

            public File getLocalFile(Context context, boolean fromAssets, DeviceType deviceType) {
                return new File(getLocalDir(context, fromAssets, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean useTest, DeviceType deviceType) {
                return getServerUrl(useTest, deviceType, getFileName(deviceType));
            }

            public String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType) {
                return getAWSS3DownloadKey(useTest, deviceType, getFileName(deviceType));
            }
        }
    }

    /**
     * ウォッチソフトのファイル.
     */
    public static final class WatchSoftFiles {

        private WatchSoftFiles() {
        }

        /**
         * ウォッチソフト（モデル番号、ソフト更新プロテクトバージョンごと）. The data file is named by
         * SETTING.
         */
        public enum WatchSoft {
            /** バージョン */
            VERSION("watchsoft_version.csv"),
            /** 設定 */
            SETTING("watchsoft_setting.csv");

            private final String mFileName;

            WatchSoft(String fileName) {
                mFileName = fileName;
            }

            /**
             * The model directory without a version level; getHasDataProtectVersions lists it to
             * find versions.
             */
            private static String getModelDirPath(DeviceType deviceType) {
                return "watchsoft/" + deviceType.getWatchSoftModelNumForAirDataServer();
            }

            /**
             * Adds one numeric level, so version 3 gives "watchsoft/" plus the model number, then
             * "/3".
             */
            private static String getDirPath(DeviceType deviceType, int version) {
                return getModelDirPath(deviceType) + "/" + version;
            }

            /**
             * Each protect version keeps its own version, setting and data files.
             */
            public static File getLocalDir(Context context, boolean fromAssets, DeviceType deviceType, int version) {
                return AirDataConfig.getLocalDir(context, fromAssets, getDirPath(deviceType, version));
            }

            /**
             * ダウンロード済みのデータがあるプロテクトバージョンを取得する.
             * @param context コンテキスト
             * @param deviceType 機種
             * @return プロテクトバージョンの一覧（ディレクトリがない場合は空）
             */
            public static List<Integer> getHasDataProtectVersions(Context context, DeviceType deviceType) {
                // Each protect version has its own numbered directory under the model directory.
                List<Integer> versions = new ArrayList<Integer>();
                // Only the download tree is listed, since assets cannot be listed through File.
                // listFiles returns null when the directory is missing or cannot be read.
                File[] dirs = AirDataConfig.getLocalDir(context, false, getModelDirPath(deviceType)).listFiles();
                if (dirs == null) {
                    return versions;
                }
                for (File dir : dirs) {
                    // Plain files in the model directory are skipped; only directories count as
                    // versions.
                    if (!dir.isDirectory()) {
                        continue;
                    }
                    try {
                        // parseInt also accepts a sign and leading zeros, so a directory named
                        // "007" yields 7.
                        versions.add(Integer.parseInt(dir.getName()));
                    } catch (NumberFormatException e) {
                        // 数字以外のディレクトリは対象外
                    }
                }
                // The order follows listFiles, which is not specified, so callers needing an order
                // must sort.
                return versions;
            }

            public static String getAWSS3Bucket(boolean useTest) {
                return getBucket(useTest);
            }

            /**
             * The version is an extra path level, so the same file name on the server differs per
             * protect version.
             */
            public static String getServerUrl(boolean useTest, DeviceType deviceType, String fileName, int version) {
                return getUrl(useTest, getDirPath(deviceType, version), fileName);
            }

            public static String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType, String fileName, int version) {
                return getKey(useTest, getDirPath(deviceType, version), fileName);
            }

            /**
             * The same name for every device type and version; only the directory changes.
             */
            public String getFileName(DeviceType deviceType, int version) {
                return mFileName;
            }

            /**
             * For example SETTING with version 3 gives "watchsoft_setting.csv" in the "/3"
             * directory.
             */
            public File getLocalFile(Context context, boolean fromAssets, DeviceType deviceType, int version) {
                return new File(getLocalDir(context, fromAssets, deviceType, version), getFileName(deviceType, version));
            }

            /**
             * Delegates to the static overload with this constant's name and the same version.
             */
            public String getServerUrl(boolean useTest, DeviceType deviceType, int version) {
                return getServerUrl(useTest, deviceType, getFileName(deviceType, version), version);
            }

            /**
             * Same path as getServerUrl, without the base.
             */
            public String getAWSS3DownloadKey(boolean useTest, DeviceType deviceType, int version) {
                return getAWSS3DownloadKey(useTest, deviceType, getFileName(deviceType, version), version);
            }
        }
    }
}
