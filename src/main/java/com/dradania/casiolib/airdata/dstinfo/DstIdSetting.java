/*
 * Holds one DST ID setting record (file name, checksum, data length, two acceptor values and an
 * enabled flag) parsed from a comma-separated settings file, and validates such a file. The public
 * load overloads open a bundled asset, a stored local file or a given file. Each hands its reader
 * to the private load, which skips the header and returns the first data row that has at least
 * five fields and decodes cleanly, or null. checkFile reads the header as the expected values for
 * the first data row and compares the two field by field.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * DSTIDデータ設定ファイルクラス
 */
public final class DstIdSetting {
    /**
     * コンストラクタ
     *
     * @param fileName ファイル名
     * @param checkSum チェックサム
     * @param dataLength データー長
     * @param acceptor1 アクセプタ1
     * @param acceptor2 アクセプタ2
     * @param enable   有効フラグ
     */
    private DstIdSetting(final String fileName, final String checkSum, final long dataLength
            , final int acceptor1, final int acceptor2, final boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /**
     * ファイル名を取得する
     * @return ファイル名
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * チェックサムを取得する
     * @return チェックサム
     */
    public String getCheckSum() {
        return mCheckSum;
    }

    /**
     * データー長を取得する
     * @return データー長
     */
    public long getDataLength() {
        return mDataLength;
    }

    /**
     * アクセプタ1を取得する
     * @return アクセプタ1
     */
    public int getAcceptor1() {
        return mAcceptor1;
    }

    /**
     * アクセプタ2を取得する
     * @return アクセプタ2
     */
    public int getAcceptor2() {
        return mAcceptor2;
    }

    /**
     * 有効かどうかを取得する
     * @return true：有効、false：無効
     */
    public boolean isEnable() {
        return mEnable;
    }

    private final String mFileName;   // ファイル名
    private final String mCheckSum;   // チェックサム
    private final long mDataLength;   // データー長
    private final int mAcceptor1;     // Acceptor1
    private final int mAcceptor2;     // Acceptor2
    private final boolean mEnable;    // 有効フラグ

    private static final int INDEX_FILE_NAME = 0;    // ファイル名インデックス
    private static final int INDEX_CHECK_SUM  = 1;   // チェックサムインデックス
    private static final int INDEX_DATA_LENGTH  = 2; // データー長インデックス
    private static final int INDEX_ACCEPTOR_1 = 3;   // Acceptor1インデックス
    private static final int INDEX_ACCEPTOR_2 = 4;   // Acceptor2インデックス
    private static final int INDEX_ENABLE = 5;       // 有効フラグインデックス

    /**
     * Rows need file name, checksum, data length and both acceptors; the enable field at
     * INDEX_ENABLE is optional.
     */
    private static final int MIN_LENGTH = 5;    // DstIdSetting データの最少の値の個数
    /**
     * DSTID設定ファイルを読み込み、DSTIDデータ設定ファイルオブジェクトを取得する
     * @param context コンテキスト
     * @param checkAssets アセットファイル有効化flag
     * @param deviceType 機器設定種別
     * @return DSTID設定ファイルを読み込み、DSTID設定オブジェクトを取得する。
     */
    public static DstIdSetting load(final Context context, final boolean checkAssets, final CasioLibUtil.DeviceType deviceType) {
        DstIdSetting dstIdSetting = null;
        FileReader fileReader = null;

        // When checkAssets is true the returned path is opened as an asset name, not as a file on
        // disk, so existence is only checked in the other branch.
        File dbFile = AirDataConfig.DstInfoFiles.DstId.SETTING.getLocalFile(context, checkAssets, deviceType);
        try {
            if(checkAssets) {
                fileReader = FileReader.createFromAssets(context, dbFile.getPath());
            }
            else if(dbFile.exists())
            {
                fileReader = FileReader.createFromFile(dbFile);
            }
            // fileReader stays null when checkAssets is false and the local file is missing, so
            // null is returned without any read.
            if(fileReader != null) {
                dstIdSetting = DstIdSetting.load(fileReader);
            }

        } catch (IOException ex) {
            Log.w(Tag.OTHER, "catch:", ex);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        // Null means no file, a read error or no usable row, so callers must handle it.
        return dstIdSetting;
    }

    /**
     * DSTID設定ファイルを読み込み、DSTIDデータ設定ファイルオブジェクトを取得する
     * @param dstIdSettingFile DSTID設定ファイル
     * @return DSTID設定ファイルを読み込み、DSTID設定オブジェクトを取得する。
     */
    public static DstIdSetting load(final File dstIdSettingFile) {
        DstIdSetting dstIdSetting = null;
        FileReader fileReader = null;

        try
        {
            // No existence check comes first here; an IOException from opening or reading is
            // logged and null is returned.
            fileReader = FileReader.createFromFile(dstIdSettingFile);
            dstIdSetting = DstIdSetting.load(fileReader);
        } catch (IOException ex) {
            Log.w(Tag.OTHER, "catch:", ex);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }
        return dstIdSetting;
    }


    /**
     * DSTID設定ファイルを読み込み、DSTIDデータ設定ファイルオブジェクトを取得する
     *
     * @param reader DSTID設定ファイルリーダー
     * @return DSTID設定オブジェクト
     */
    private static DstIdSetting load(final FileReader reader) throws IOException {
        String line;
        boolean isFirstLine = true;

        // Only the first acceptable data row is used; once one parses, no later row is read.
        while ((line = reader.readLine()) != null) {
            // 先頭行はスキップ
            if (isFirstLine) {
                // １行目のみ、次の行もチェックするため
                isFirstLine = false;
                continue;
            }

            String[] splitedLine = line.split(",");

            // Short rows are skipped rather than ending the search, so a later valid row can still
            // be returned.
            if (splitedLine.length < MIN_LENGTH) {
                Log.w(Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            final String fileName = splitedLine[INDEX_FILE_NAME];
            final String checkSum = splitedLine[INDEX_CHECK_SUM];
            final String dataLengthStr = splitedLine[INDEX_DATA_LENGTH];
            final String acceptor1Str = splitedLine[INDEX_ACCEPTOR_1];
            final String acceptor2Str = splitedLine[INDEX_ACCEPTOR_2];
            // A missing sixth field defaults to "0x00", which decodes to 0 and so means disabled.
            final String enableStr = MIN_LENGTH < splitedLine.length ? splitedLine[INDEX_ENABLE] : "0x00";

            try {
                // Long.decode and Integer.decode accept decimal, "0x"/"0X"/"#" hex and
                // leading-zero octal, so "0x100", "256" and "0400" all give 256; for enable,
                // "0x01" gives true because any nonzero value enables.
                final long dataLength = Long.decode(dataLengthStr);
                final int acceptor1 = Integer.decode(acceptor1Str);
                final int acceptor2 = Integer.decode(acceptor2Str);
                final boolean enable = Integer.decode(enableStr) != 0x00;
                return new DstIdSetting(fileName, checkSum, dataLength, acceptor1, acceptor2, enable);
            } catch (NumberFormatException ex) {
                // A row with an undecodable number is logged and skipped, and the loop moves on to
                // the next row.
                Log.w(Tag.OTHER, "Unknown value:" + line, ex);
            }
        }
        // Reached for an empty file, a header-only file, or when no row had both enough fields and
        // valid numbers.
        return null;
    }

    /**
     * DSTID設定ファイルチェック
     *
     * @param file ファイル
     * @return true/false: OK/NG
     */
    public static boolean checkFile(final File file) {
        boolean ret = false;

        // ファイルが存在しなければ処理終了
        if (!file.exists()) {
            Log.w(Tag.OTHER, "DstIdSetting#checkFile() file is not found.");
            return false;
        }

        CheckFileResult result = CheckFileResult.NO_DATA;

        FileReader fileReader = null;
        String line = null;

        try {
            fileReader = FileReader.createFromFile(file);

            // Slots 0 and 2 to 5 take the header's expected values; slot 1 stays 0 because the
            // header's second field is kept in fileName instead.
            int fileMaxLength[] = new int[6];
            String fileName = null;


            boolean isFirstLine = true;
            while ((line = fileReader.readLine()) != null) {

                String[] splitedLine = line.split(",");

                // A short line, whether header or data, ends the check with FORMAT_ERR.
                if (splitedLine.length < MIN_LENGTH) {
                    Log.w(Tag.OTHER, "Unknown value:" + line);
                    result = CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (isFirstLine) {
                    // Slot 0 is parsed as plain decimal and is the expected character length of
                    // the data row's first field; the other numeric fields use Integer.decode, so
                    // hex is allowed there.
                    fileMaxLength[0] = Integer.parseInt(splitedLine[0]);
                    fileName = splitedLine[1];
                    fileMaxLength[2] = Integer.decode(splitedLine[2]);
                    fileMaxLength[3] = Integer.decode(splitedLine[3]);
                    fileMaxLength[4] = Integer.decode(splitedLine[4]);
                    fileMaxLength[5] = MIN_LENGTH < splitedLine.length ? Integer.decode(splitedLine[MIN_LENGTH]) : 0;
                    isFirstLine = false;
                } else {
                    // The data row's second field must equal the header's second field, and its
                    // numeric fields must equal the header's decoded values.
                    final String district = splitedLine[0];
                    final String checkSum = splitedLine[1];
                    // Decoded as int, so a data length beyond Integer.MAX_VALUE throws
                    // NumberFormatException and yields FORMAT_ERR, although load reads the same
                    // field as a long.
                    final int length = Integer.decode(splitedLine[2]);
                    final int acceptor1 = Integer.decode(splitedLine[3]);
                    final int acceptor2 = Integer.decode(splitedLine[4]);
                    final int enable = MIN_LENGTH < splitedLine.length ? Integer.decode(splitedLine[MIN_LENGTH]) : 0;

                    // ファイル名等チェック ＆ サイズ比較
                    boolean successAll = true;

                    // サイズ比較
                    successAll &= fileMaxLength[0] == district.length();

                    // チェックサム比較
                    successAll &= fileName != null && fileName.equals(checkSum);

                    // Example: header "6,abcd,0x100,1,2" with data row "Tokyo1,abcd,256,1,2"
                    // passes. The length 6 equals 6, "abcd" equals "abcd", 0x100 equals 256, the
                    // acceptors match and both enable values default to 0.
                    successAll &= fileMaxLength[2] == length;
                    successAll &= fileMaxLength[3] == acceptor1;
                    successAll &= fileMaxLength[4] == acceptor2;
                    successAll &= fileMaxLength[5] == enable;

                    if (successAll) {
                        // 成功
                        result = CheckFileResult.SUCCESS;
                    } else {
                        // データ大きさ異常
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }
                    // Breaking here means only the first data row after the header is compared; a
                    // file with a header but no data row keeps NO_DATA and returns false.
                    break;
                }
            }
        } catch (NumberFormatException ex) {
            // Any header or data field that fails to parse gives FORMAT_ERR; line still holds the
            // line being parsed, for the log.
            result = CheckFileResult.FORMAT_ERR;
            Log.w(Tag.OTHER, "Unknown value:" + line, ex);
        } catch (IOException ex) {
            Log.w(Tag.OTHER, "catch:", ex);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        if (result == CheckFileResult.SUCCESS) {
            ret = true;
        }

        Log.d(Tag.OTHER, "DstIdSetting#checkFile() ret=" + ret);
        Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

        return ret;
    }
}
