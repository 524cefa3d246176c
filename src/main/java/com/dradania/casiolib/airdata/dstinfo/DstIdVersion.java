/*
 * Reads the version record of the DST identifier data from a CSV file. It tries the file in local
 * storage first and falls back to the bundled asset, and it separately checks a downloaded file
 * for consistency. The public load opens each source with FileReader and hands it to the private
 * parser, returning the first record found and always closing the reader. The parser skips the
 * first line as a header and builds an immutable instance from the first later row whose first
 * column decodes as an integer. checkFile compares a file's first row against its second and
 * returns the version code or -1.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * DST関連(DstId)のバージョン情報
 */
public final class DstIdVersion implements IAirDataVersion {

    /**
     * アプリ用バージョン.
     */
    private final int mAppVersion;

    /**
     * 表示用バージョン
     */
    private final String mDispVersion;

    /**
     * 読込んだファイル名.
     */
    private final String mFileName;

    /**
     * 同梱ファイルを読み込んでいるか.
     * trueの場合、同梱ファイルを読み込んでいる。
     */
    private final boolean mUsePreset;

    /**
     * バージョンファイル読込み時の行の最小列数.
     */
    private static final int MIN_LENGTH = 2;

    /**
     * CSVファイルの左端のインデックス(アプリ用バージョン).
     */
    private static final int INDEX_APP_VERSION = 0;

    /**
     * CSVファイルの2列目のインデックス(表示用バージョン).
     */
    private static final int INDEX_DISP_VERSION = 1;

    /**
     * Constructor.
     *
     * @param fileName ファイル名
     * @param usePreset プリセットの場合はtrue
     * @param appVersion バージョン番号
     * @param dispVersion 表示用バージョン
     */
    private DstIdVersion(String fileName, boolean usePreset, int appVersion, String dispVersion) {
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
     * True when the values came from the bundled asset rather than the local file.
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }

    /**
     * アプリ用のバージョンを取得する.
     *
     * @return アプリ用のバージョン
     */
    public int getAppVersion(){
        return mAppVersion;
    }

    /**
     * 表示用のバージョンを取得する.
     *
     * @return 表示用のバージョン
     */
    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
    * DstIdVersionを取得する
    * ローカルのバージョンファイルを解析し、取得できなければ
    * Assetsのバージョンファイルを解析してDstIdVersionを取得する。
    * @param context Context
    * @param type DeviceType
    * @return DstIdVersion
    */
    public static DstIdVersion load(Context context, CasioLibUtil.DeviceType type) {
        // 取得したDstIdVersion
        DstIdVersion result = null;

        // ローカルのバージョンファイルの確認
        File file = AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, false, type);
        // Only the local file is tested for existence; a read failure or a file with no usable row
        // falls through to the asset below.
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                result = load(reader, file.getName(), false);

                if (result != null) {
                    return result;
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // Assetsのバージョンファイルの確認
        File assetFile = AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, true, type);
           // The asset is opened without an existence check, and a failure here is logged only at
           // debug level before null is returned.
           FileReader reader = null;
            try {
                reader = FileReader.createFromAssets(context, assetFile.getPath());
                result = load(reader, assetFile.getName(), true);

                if (result != null) {
                    return result;
                }
            } catch (IOException e) {
                Log.d(Log.Tag.OTHER, "catch:" + e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        // Null means neither source held a parseable row, so callers must handle a null result.
        return null;
    }


    /**
     * バージョンファイルを解析して、ヘッダ以降の最初の有効な行からバージョンを取得する.
     *
     * @param reader Readerオブジェクト.
     * @param fileName ファイル名
     * @param usePreset プリセットの場合はtrue
     * @return バージョン
     * @throws IOException 読込みに失敗した場合
     */
    private static DstIdVersion load(FileReader reader, String fileName, boolean usePreset) throws IOException {
        // 1行目を無視するためにtrueを設定する
        boolean hasHeader = true;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }

            // The first line is dropped whatever it contains, so a file holding only a header
            // yields null.
            if (hasHeader) {
                // ヘッダは無視する
                hasHeader = false;
                continue;
            }

            // split drops trailing empty strings, so "12," gives one element and is skipped as too
            // short; columns after the second are ignored.
            String[] values = line.split(",");
            if (values.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            String appVersion = values[INDEX_APP_VERSION];
            String dispVersion = values[INDEX_DISP_VERSION];

            try {
                // decode accepts decimal, hex with "0x" or "#", and octal with a leading zero, so
                // "0x10" gives 16 and "010" gives 8; a bad row is logged and the next row is
                // tried.
                int version = Integer.decode(appVersion);

                return new DstIdVersion(fileName, usePreset, version, dispVersion);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        return null;
    }

    /**
     * ローカルファイルのチェック処理.
     *
     * @param file 確認対象のファイル
     * @return バージョン番号。チェックに失敗した場合は-1
     */
    public static int checkFile(File file) {
        // Stays -1 for a missing file, a short row, a bad number, a read failure, a mismatch, or a
        // file with fewer than two rows.
        int ret = -1;
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "DstIdVersion#checkFile() file is not found.");
            return ret;
        }

        // Resultの初期化
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        try {
            reader = FileReader.createFromFile(file);
            // CSVファイルの1行目かどうか
            boolean firstLine = true;
            // 1行目のバージョン番号とサイズを入れる配列
            int[] ids = new int[2];
            // 1行目のバージョン番号、サイズと2行目の内容を比較する
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] values = line.split(",");
                if (values.length < MIN_LENGTH) {
                    // 想定外の書式
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (firstLine) {
                    // 1行目から情報を取り出して配列に格納
                    ids[0] = Integer.decode(values[INDEX_APP_VERSION]);
                    // parseInt, unlike decode, takes only plain decimal; a non-numeric value lands
                    // in the NumberFormatException handler as FORMAT_ERR.
                    ids[1] = Integer.parseInt(values[INDEX_DISP_VERSION]);
                    // CSVファイルの1行目の処理終了
                    firstLine = false;
                    continue;
                }

                int versionCode = Integer.decode(values[INDEX_APP_VERSION]);
                // 2列目の文字列(長さをサイズとして比較する)
                String size = values[INDEX_DISP_VERSION];
                // 2行目の情報と1行目から取得した情報の比較を行う
                boolean checkResult = (ids[0] == versionCode)
                        & (ids[1] == size.length());
                // 結果からCheckFileResultとバージョン番号をセットする
                result = checkResult ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                ret = checkResult ? versionCode : -1;
                // Only the first two rows are examined; any later rows are ignored.
                break;
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        Log.d(Log.Tag.OTHER, "DstIdVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

        return ret;
    }
}
