/*
 * Reads a two-column version file into an immutable object holding a numeric control version, a
 * display string, the source file name and whether the bundled preset was used. load(Context,
 * type) tries the downloaded file first and falls back to the app's assets, and both go through
 * the private load(FileReader, …), which skips the header and takes the first data row that
 * decodes. checkFile instead treats the header row as expected values, the version number and the
 * display string's length, and returns the data row's version only when both match, otherwise -1.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * <code>SONYファームバージョンデータファイル</code>情報クラス<br>
 */
public final class SonyFirmVersion implements IAirDataVersion {

    /** ファイル名 */
    private final String  mFileName;
    /** アプリ側のプリセットファイル使用Flag [on：プリセット用ファイル、off：ダウンロードファイル] */
    private final boolean mUsePreset;
    /** App側制御用バージョン */
    private final int     mAppVersion;
    /** 表示用バージョン */
    private final String  mDispVersion;

    /** 必要項目数 */
    private static final int MIN_LENGTH          = 2;
    /** App側制御用バージョン */
    private static final int INDEX_APP_VERSION   = 0;
    /** 表示用バージョン */
    private static final int INDEX_DISP_VERSION  = 1;

    /**
     * コンストラクタ
     * @param fileName    ファイル名
     * @param usePreset   アプリ側のプリセットファイル使用Flag
     * @param appVersion  App側制御用バージョン
     * @param dispVersion 表示用バージョン
     */
    private SonyFirmVersion(String fileName, boolean usePreset, int appVersion, String dispVersion) {
        mFileName   = fileName;
        mUsePreset  = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    /**
     * ファイル名を取得<br>
     * @return ファイル名
     */
    @Override
    public String getFileName() {
        return mFileName;
    }

    /**
     * アプリ側のプリセットファイル使用Flagを取得<br>
     * @return アプリ側のプリセットファイル使用Flag
     */
    public boolean isUsePreset() {
        // True when the data came from the bundled asset fallback, false when it came from the
        // downloaded file.
        return mUsePreset;
    }

    /**
     * App側制御用バージョンを取得<br>
     * @return App側制御用バージョン
     */
    public int getAppVersion() {
        return mAppVersion;
    }

    /**
     * 表示用バージョン取得<br>
     * @return 表示用バージョン
     */
    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
     * ファイルから情報数値を取得<br>
     * @param context Activity or Application
     * @param type    デバイスタイプ
     * @return ファイルクラス
     */
    public static SonyFirmVersion load(Context context, CasioLibUtil.DeviceType type) {
        FileReader      reader = null;
        SonyFirmVersion version = null;
        try {
            // The downloaded copy takes priority; the asset is read only if this file is missing,
            // unreadable or has no usable row.
            File local = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(context, false, type);
            if (local.exists()) {
                reader = FileReader.createFromFile(local);
                version = load(reader, local.getName(), false);
                if (version != null) {
                    // Returning inside try still runs the finally block, which closes this reader.
                    return version;
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Reset so that, if opening the asset throws, the second finally block does not close the
        // first reader a second time.
        reader = null;
        try {
            File local = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(context, true, type);
            reader = FileReader.createFromAssets(context, local.getPath());
            version = load(reader, local.getName(), true);
            if (version != null) {
                return version;
            }
        } catch (IOException e) {
            // Failures on the asset fallback are logged at debug level and fall through to null.
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Null means neither the downloaded file nor the asset produced a usable row.
        return null;
    }

    /**
     * 指定フォルダから情報数値を取得<br>
     * @param reader    入力元リーダ
     * @param name      入力元リーダのファイル名
     * @param usePreset アプリ側のプリセットファイル使用Flag
     * @return SonyFirmVersion
     * @throws IOException IO例外が発生した場合
     */
    private static SonyFirmVersion load(FileReader reader,
            String name,
            boolean usePreset) throws IOException {

        // The first line is a header and is always skipped here; checkFile reads that row as
        // expected values instead.
        boolean index_flg = true;
        SonyFirmVersion version = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // 1行目は読み飛ばし
            if (index_flg) {
                index_flg = false;
                continue;
            }
            //////////////////////////////////
            // SONYファームバージョンファイルフォーマット
            // データの構成
            // index	name           	format
            // 0	    App側制御用	数値
            // 1        表示用バージョン	テキスト
            //////////////////////////////////
            String[] strings = line.split(",");
            String dispVersion = "";

            // Rows with fewer than two fields are skipped rather than ending the read.
            if (strings.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            try {
                // decode takes hex as well as decimal, so "0x0A" gives 10.
                int appVersion =        Integer.decode(strings[INDEX_APP_VERSION]);
                dispVersion    =        strings[INDEX_DISP_VERSION];

                version = new SonyFirmVersion(name, usePreset, appVersion, dispVersion);
                // The first row that decodes wins; a row with a bad number is logged and the next
                // one is tried.
                break;
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return version;
    }

    /**
     * 指定ファイルのデータ内容をチェック<br>
     * @param file 入力元ファイル
     * @return App側制御用バージョン
     */
    public static int checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "SonyFirmVersion#checkFile() file is not found.");
            // -1 serves as the failure value for every outcome of this method.
            return -1;
        }

        CheckFileResult result = CheckFileResult.NO_DATA;

        FileReader reader = null;
        int appVersion = -1;
        String line = null;
        try {
            reader = FileReader.createFromFile(file);

            // The header row is not skipped here; it holds the values that the data row must
            // match.
            boolean index_flg = true;
            // [0]//App側制御用バージョン
            // [1]//表示用バージョンのサイズ
            int tagSize[] = new int[2];
            // 各データの取得
            while ((line = reader.readLine()) != null) {
                String strings[] = line.split(",");

                //必須カラムだけチェックする
                if (strings.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    // This applies to the header too, so a one-column header ends the check with
                    // FORMAT_ERR.
                    result = CheckFileResult.FORMAT_ERR; //'書式ｴﾗｰ'
                    break;
                }

                if (index_flg) {
                    //ヘッダの保存
                    index_flg = false;
                    // Header column 0 is the expected version, which may be hex. Column 1 is the
                    // expected display-string length, parsed as decimal only.
                    tagSize[INDEX_APP_VERSION]        =   Integer.decode(strings[INDEX_APP_VERSION]);	  // App側制御用
                    tagSize[INDEX_DISP_VERSION]       =   Integer.parseInt(strings[INDEX_DISP_VERSION]);// 表示用バージョン
                    continue;
                }

                //ヘッダチェック
                int appVer         =   Integer.decode(strings[INDEX_APP_VERSION]);
                String dispVersion = strings[INDEX_DISP_VERSION];

                // 比較条件設定
                boolean ret;
                // Example: header "0x05,4" with data row "5,1.00" passes, because 5 equals 0x05
                // and "1.00" has 4 characters, so 5 is returned.
                ret = (tagSize[INDEX_APP_VERSION]  == appVer);	                    // App側制御用バージョン
                ret &= (tagSize[INDEX_DISP_VERSION] == dispVersion.length());	    // 表示用バージョン

                // 定数を元にチェックステータス作成
                result = (ret) ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR; // 'サイズチェックエラー'

                // ソフトバージョンの取得
                if (ret) {
                    // appVersion is set only on a full match, so a mismatch leaves it at -1.
                    appVersion = appVer;
                }
                // Only the first data row is examined.
                break;
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = CheckFileResult.FORMAT_ERR; //'書式ｴﾗｰ'
        } catch(IOException e){
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
        // LOG出力
        Log.d(Log.Tag.OTHER,"SonyFirmVersion#checkFile() ret=" + appVersion);
        Log.d(Log.Tag.OTHER,"[VALD] " + file.getName() + ", result="+result);
        // Returns -1 for a missing file, an empty or header-only file, a format or decode error, a
        // mismatch or an IO failure.
        return appVersion;
    }
}
