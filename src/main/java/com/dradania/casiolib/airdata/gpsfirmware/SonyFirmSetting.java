/*
 * Reads a comma-separated settings file into an immutable object holding two area file-name
 * fields, two checksum tags, a data length, two fill values and an optional enable flag, and
 * separately checks such files. The public load overloads choose a source: the app's bundled
 * assets or a downloaded file on storage. Both then share the private load(FileReader), which
 * skips the header row and builds the object from the first data row that decodes. checkFile reads
 * the same layout differently: the header row holds expected name lengths, exact checksum tags and
 * numeric values, and the first data row must match them. Readers are closed in finally blocks,
 * and IO or format problems are logged and turned into null or false.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * <code>SONYファームフラグ書込ファイル</code>情報クラス<br>
 */
public final class SonyFirmSetting {

    /** ファイルの文字列格納先(指定エリア0) */
    private final String     mFileNameArea0;
    /** チェックサム(指定エリア0) */
    private final String     mCheckSumArea0;
    /** ファイルの文字列格納先(指定エリア1) */
    private final String     mFileNameArea1;
    /** チェックサム(指定エリア1) */
    private final String     mCheckSumArea1;
    /** データ長 */
    private final long       mDataLength;
    /** フィルデータ */
    private final int        mAcceptor1;
    /** フィルデータ */
    private final int        mAcceptor2;
    /** 有効(0x0：旧ファームフラグ / 0x1：新ファームフラグ) */
    private final boolean    mEnable;

    /** 必要項目数 */
    private static final int MIN_LENGTH         = 7;
    /** ファイルの文字列格納先(指定エリア0) */
    private static final int INDEX_FILE_NAME_AREA_0 = 0;
    /** チェックサム(指定エリア0) */
    private static final int INDEX_CHECK_SUM_AREA_0 = 1;
    /** ファイルの文字列格納先(指定エリア1) */
    private static final int INDEX_FILE_NAME_AREA_1 = 2;
    /** チェックサム(指定エリア1) */
    private static final int INDEX_CHECK_SUM_AREA_1 = 3;
    /** データ長 */
    private static final int INDEX_DATA_LENGTH  = 4;
    /** フィルデータ */
    private static final int INDEX_ACCEPTOR_1   = 5;
    /** フィルデータ */
    private static final int INDEX_ACCEPTOR_2   = 6;
    /** 有効(0x0：旧ファームフラグ / 0x1：新ファームフラグ) */
    private static final int INDEX_ENABLE       = 7;

    /**
     * コンストラクタ
     * @param fileNameArea0 ファイルの文字列格納先(指定エリア0)
     * @param checkSumArea0 チェックサム(指定エリア0)
     * @param fileNameArea1 ファイルの文字列格納先(指定エリア1)
     * @param checkSumArea1 チェックサム(指定エリア1)
     * @param dataLength    データ長
     * @param acceptor1     フィルデータ
     * @param acceptor2     フィルデータ
     * @param enable        有効(0x0：旧ファームフラグ / 0x1：新ファームフラグ)
     */
    private SonyFirmSetting(String fileNameArea0,
            String checkSumArea0,
            String fileNameArea1,
            String checkSumArea1,
            long dataLength,
            int acceptor1,
            int acceptor2,
            boolean enable) {
        // The constructor is private, so instances come only from load(FileReader), after every
        // numeric column has already decoded; nothing changes the fields afterwards.
        mFileNameArea0 = fileNameArea0;
        mCheckSumArea0 = checkSumArea0;
        mFileNameArea1 = fileNameArea1;
        mCheckSumArea1 = checkSumArea1;
        mDataLength    = dataLength;
        mAcceptor1     = acceptor1;
        mAcceptor2     = acceptor2;
        mEnable        = enable;
    }

    /**
     * ファイルの文字列格納先(指定エリア0)を取得<br>
     * @return ファイルの文字列格納先(指定エリア0)
     */
    public String getFileNameArea0() {
        return mFileNameArea0;
    }

    /**
     * チェックサム(指定エリア0)を取得<br>
     * @return チェックサム(指定エリア0)
     */
    public String getCheckSumArea0() {
        return mCheckSumArea0;
    }

    /**
     * ファイルの文字列格納先(指定エリア1)を取得<br>
     * @return ファイルの文字列格納先(指定エリア1)
     */
    public String getFileNameArea1() {
        return mFileNameArea1;
    }

    /**
     * チェックサム(指定エリア1)を取得<br>
     * @return チェックサム(指定エリア1)
     */
    public String getCheckSumArea1() {
        return mCheckSumArea1;
    }

    /**
     * データ長を取得<br>
     * @return データ長
     */
    public long getDataLength() {
        return mDataLength;
    }

    /**
     * フィルデータを取得<br>
     * @return フィルデータ
     */
    public int getAcceptor1() {
        return mAcceptor1;
    }

    /**
     * フィルデータを取得<br>
     * @return フィルデータ
     */
    public int getAcceptor2() {
        return mAcceptor2;
    }

    /**
     * 有効(0x0：旧ファームフラグ / 0x1：新ファームフラグ)を取得<br>
     * @return 有効(0x0：旧ファームフラグ / 0x1：新ファームフラグ)
     */
    public boolean isEnable() {
        // False when the optional eighth column is absent or decodes to 0; any nonzero value gives
        // true, so 0x02 does as well as 0x01.
        return mEnable;
    }

    /**
     * ファイルから情報数値を取得<br>
     * @param context         Activity or Application
     * @param isDefaultSource デフォルトファイル(TRUEのとき) or ダウンロードファイル(FALSEのとき)
     * @param type            デバイスタイプ
     * @return ファイルクラス
     */
    public static SonyFirmSetting load(Context context, boolean isDefaultSource, CasioLibUtil.DeviceType type) {
        FileReader reader       = null;
        SonyFirmSetting setting = null;
        try {
            // The same settings entry gives a path for both sources: it is opened as an asset path
            // for the default source and as a storage file for downloads.
            File local = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.SETTING.getLocalFile(context, isDefaultSource, type);

            //ファイルの読み込み処理
            if (isDefaultSource) {
                reader = FileReader.createFromAssets(context, local.getPath());
            } else {
                if (!local.exists()) {
                    // A missing downloaded file yields null without any log entry; the finally
                    // block still runs, but reader is null at that point.
                    return setting;
                }
                reader = FileReader.createFromFile(local);
            }
            if (reader != null) {
                setting = load(reader);
            }
        } catch (IOException e) {
            // Opening or reading failures are logged and end in a null result, so callers must
            // check for null rather than catch anything.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                // The reader is closed whether parsing returned a value, returned null or threw.
                reader.close();
            }
        }

        return setting;
    }

    /**
     * ファイルから情報数値を取得<br>
     * @param file 入力元ファイル
     * @return SonyFirmSetting
     */
    public static SonyFirmSetting load(File file) {
        FileReader reader          = null;
        SonyFirmSetting setting = null;
        try {
            // Unlike the download branch of the other overload, there is no existence check, so a
            // missing file is left to createFromFile and its IOException path.
            reader = FileReader.createFromFile(file);
            setting = load(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return setting;
    }

    /**
     * 指定フォルダから情報数値を取得<br>
     * @param reader リーダ
     * @return SonyFirmSetting
     * @throws IOException IO例外が発生した場合
     */
    private static SonyFirmSetting load(FileReader reader) throws IOException {

        // The first line is always treated as a header and skipped; checkFile instead reads that
        // same row as the expected values.
        boolean index_flg = true;
        SonyFirmSetting setting = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // 1行目は読み飛ばし
            if (index_flg) {
                index_flg = false;
                continue;
            }
            //////////////////////////////////
            // SONYファーム書込フラグファイルフォーマット
            // データの構成
            // index	name           	        format
            // 0	    ファイル格納先(エリア0)	のTAG				テキスト
            // 1	    チェックサム(エリア0)	のTAG				テキスト
            // 2	    ファイル格納先(エリア1)	のTAG				テキスト
            // 3	    チェックサム(エリア1)	のTAG				テキスト
            // 4        データ長                   数値（16進数）
            // 5        フィルデータ1               数値（16進数）
            // 6        フィルデータ2               数値（16進数）
            // 7        有効(0x00:旧方式,0x01:新方式) 数値（16進数）　※省略可
            //////////////////////////////////
            int index = 0;
            // String.split drops trailing empty strings, so a row that ends in commas counts fewer
            // fields than it seems to have.
            String[] strings = line.split(",");
            String area0FileName = "";
            String area1FileName = "";
            String area0CheckTag = "";
            String area1CheckTag = "";

            // A short row is skipped, not fatal. The enable column is the only optional one, so
            // seven fields is the minimum.
            if (strings.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            try {
                area0FileName   =      strings[index++];
                area0CheckTag   =      strings[index++];
                area1FileName   =      strings[index++];
                area1CheckTag   =      strings[index++];
                // decode accepts decimal, 0x or # hex and leading-zero octal, so "0x100" gives 256
                // and "010" gives 8.
                long dataLength =      Long.decode(strings[index++]);
                int acceptor1   =      Integer.decode(strings[index++]);
                int acceptor2   =      Integer.decode(strings[index++]);
                // By now index is 7, so an eighth field is decoded when present; otherwise "0x00"
                // stands in and the flag is false.
                boolean enable  =      Integer.decode((strings.length > INDEX_ENABLE)? strings[index++] :"0x00") != 0;

                setting = new SonyFirmSetting(area0FileName,
                        area0CheckTag,
                        area1FileName,
                        area1CheckTag,
                        dataLength,
                        acceptor1,
                        acceptor2,
                        enable);
                // Parsing stops at the first row that decodes fully. A row that throws
                // NumberFormatException is logged and the next row is tried, so a null result
                // means no row was usable.
                break;
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return setting;
    }

    /**
     * 指定ファイルのデータ内容をチェック<br>
     * @param file 入力元ファイル
     * @return 処理結果
     */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "SonyFirmSetting#checkFile() file is not found.");
            return false;
        }
        // The result stays NO_DATA for an empty file or a header-only file, and both end in false.
        CheckFileResult result = CheckFileResult.NO_DATA;

        FileReader reader    = null;
        boolean   ret       = false;
        String line        = null;
        try {
            reader = FileReader.createFromFile(file);

            // The header row is not skipped here; it supplies the values that the following data
            // row is compared against.
            boolean index_flg = true;
            //[0]//ファイル格納先(エリア0)	のTAGのサイズ
            //[1]//ファイル格納先(エリア1)	のTAGのサイズ
            //[2]//データ長
            //[3]//フィルデータ１
            //[4]//フィルデータ２
            //[5]//有効(0x00:旧方式,0x01:新方式)　※省略可
            int[] tagSize = new int[8];
            String checkTag0 = null;
            String checkTag1 = null;

            // 各データの取得
            while ((line = reader.readLine()) != null) {
                String[] strings = line.split(",");

                //必須カラムだけチェックする
                if (strings.length < MIN_LENGTH) {
                    // This applies to the header as well, so a short header gives FORMAT_ERR
                    // before any comparison is made.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = CheckFileResult.FORMAT_ERR; //'書式ｴﾗｰ'
                    break;
                }

                if (index_flg) {
                    index_flg =false;
                    //ヘッダの保存
                    int i = 0;
                    // Header columns 0 and 2 are expected lengths of the data row's name fields
                    // and are parsed as decimal only. Columns 4 to 7 go through decode and may be
                    // hex.
                    tagSize[i++] = Integer.parseInt(strings[INDEX_FILE_NAME_AREA_0]);		//ファイル格納先(エリア0)	のTAGのサイズ
                    // The checksum tags are compared as exact strings, not as numbers.
                    checkTag0    = strings[INDEX_CHECK_SUM_AREA_0];								//チェックサム(エリア0)	のTAG
                    tagSize[i++] = Integer.parseInt(strings[INDEX_FILE_NAME_AREA_1]);		//ファイル格納先(エリア1)	のTAGのサイズ
                    checkTag1    = strings[INDEX_CHECK_SUM_AREA_1];								//チェックサム(エリア1)	のTAG
                    tagSize[i++] = Integer.decode(strings[INDEX_DATA_LENGTH]);						//データ長
                    tagSize[i++] = Integer.decode(strings[INDEX_ACCEPTOR_1]);					//フィルデータ
                    tagSize[i++] = Integer.decode(strings[INDEX_ACCEPTOR_2]);						//フィルデータ
                    // A missing eighth column counts as 0 on both rows, so leaving it out of both
                    // still passes.
                    tagSize[i++] = (strings.length > INDEX_ENABLE) ? Integer.decode(strings[INDEX_ENABLE]) : 0;				//有効(0x00:旧方式,0x01:新方式)　※省略可
                    continue;
                }

                //ヘッダチェック
                String strArea0FileName = strings[INDEX_FILE_NAME_AREA_0];
                String strArea0CheckSum = strings[INDEX_CHECK_SUM_AREA_0];
                String strArea1FileName = strings[INDEX_FILE_NAME_AREA_1];
                String strArea1CheckSum = strings[INDEX_CHECK_SUM_AREA_1];
                // This is decoded as an int, while load uses a long, so a length above
                // Integer.MAX_VALUE throws here and ends as FORMAT_ERR.
                int dataLen     = Integer.decode(strings[INDEX_DATA_LENGTH]);
                int acceptor1   = Integer.decode(strings[INDEX_ACCEPTOR_1]);
                int acceptor2   = Integer.decode(strings[INDEX_ACCEPTOR_2]);
                int enable      = (strings.length > INDEX_ENABLE) ? Integer.decode(strings[INDEX_ENABLE]) : 0;

                int i = 0;
                // Example: header "12,T0,12,T1,0x100,0xFF,0" with data row
                // "abcdefghijkl,T0,mnopqrstuvwx,T1,256,255,0" passes, because both names are 12
                // characters, the tags match and 0x100 equals 256.
                ret = (tagSize[i++] == strArea0FileName.length());		// ファイル格納先(エリア0)	のTAGのサイズ
                ret &= (null != checkTag0 && checkTag0.equals(strArea0CheckSum));	// チェックサム(エリア0)	のTAG
                ret &= (tagSize[i++] == strArea1FileName.length());		// ファイル格納先(エリア1)	のTAGのサイズ
                ret &= (null != checkTag1 && checkTag1.equals(strArea1CheckSum));	// チェックサム(エリア1)	のTAG
                ret &= (tagSize[i++] == dataLen); // データ長
                ret &= (tagSize[i++] == acceptor1); // フィルデータ１
                ret &= (tagSize[i++] == acceptor2); // フィルデータ２
                ret &= (tagSize[i++] == enable);// 有効(0x00:旧方式,0x01:新方式)　※省略可

                // 定数を元にチェック結果作成
                result = (ret) ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                // Only the first data row is checked; any later rows are never read.
                break;
            }
        }catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            // A decode failure on either the header or the data row lands here, with line still
            // holding the row that failed.
            result = CheckFileResult.FORMAT_ERR; //'書式ｴﾗｰ'
        }catch (IOException e) {
            // An IO failure leaves result at whatever it was before, which is never SUCCESS at the
            // point of the throw, so the method returns false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
        // LOG出力
        Log.d(Log.Tag.OTHER,"SonyFirmSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER,"[VALD] " + file.getName() + ", result="+result);
        // Only SUCCESS returns true; NO_DATA, FORMAT_ERR, SIZE_CHECK_ERR and IO failures all
        // return false.
        return (result == CheckFileResult.SUCCESS);
    }
}
