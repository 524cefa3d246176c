/*
 * Reads a comma-separated BLE firmware settings file and checks its format. load skips the first
 * line and turns the first later row that has at least seven fields and parseable numbers into an
 * immutable BleFirmSetting holding a file name, checksum, data length, two acceptor values, an
 * enable flag and a write type. checkFile instead treats the first line as expected values, namely
 * a file-name length, a checksum and the numeric fields, and succeeds only when the second line
 * matches all of them. Every path closes its FileReader in a finally block and returns null or
 * false on read errors.
 */
package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * BLEファームウェア情報の設定項目。
 */
public final class BleFirmSetting {

// ================================================================================ constant.
    /** ファイル名の示す位置。 */
    private static final int INDEX_FILE_NAME = 0;
    /** チェックサムの示す位置。 */
    private static final int INDEX_CHECK_SUM = 1;
    /** データ長の示す位置。 */
    private static final int INDEX_DATA_LENGTH = 2;
    /** 対象機種1の示す位置。 */
    private static final int INDEX_ACCEPTOR_1 = 3;
    /** 対象機種2の示す位置。 */
    private static final int INDEX_ACCEPTOR_2 = 4;
    /** 有効フラグの示す位置。 */
    private static final int INDEX_ENABLE = 5;
    /** 書き込みタイプの示す位置。 */
    private static final int INDEX_WRITE_TYPE = 6;
    /** 最低データ数。 */
    private static final int MIN_LENGTH = INDEX_WRITE_TYPE + 1;


// =============================================================================== field & method.
    /** ファイル名。 */
    private final String mFileName;
    /** チェックサム。 */
    private final String mCheckSum;
    /** データ長。 */
    private final long mDataLength;
    /** 対象機種情報1。 */
    private final int mAcceptor1;
    /** 対象機種情報2。 */
    private final int mAcceptor2;
    /** 有効フラグ。 */
    private final boolean mEnable;

    /**
     * True when the row's write type is 0, meaning the BLE firmware is written before the
     * WatchSoft firmware.
     */
    private final boolean mIsWriteBeforeWatchSoft;

    /** コンストラクタ。 */
    private BleFirmSetting(final String fileName,
                           final String checkSum,
                           final long dataLength,
                           final int accepter1,
                           final int accepter2,
                           final boolean enable,
                           final boolean mIsWriteBeforeWatchSoft) {
        // Values arrive already parsed by load(FileReader), the only caller, so no checks are made
        // here.
        this.mFileName = fileName;
        this.mCheckSum = checkSum;
        this.mDataLength = dataLength;
        this.mAcceptor1 = accepter1;
        this.mAcceptor2 = accepter2;
        this.mEnable = enable;
        this.mIsWriteBeforeWatchSoft = mIsWriteBeforeWatchSoft;
    }

    /**
     * ファイル名を取得する。
     * @return ファイル名
     */
    public String getFileName() {
        return this.mFileName;
    }

    /**
     * チェックサムを取得する。
     * @return チェックサム
     */
    public String getCheckSum() {
        return this.mCheckSum;
    }

    /**
     * データ長を取得する。
     * @return データ長
     */
    public long getDataLength() {
        return this.mDataLength;
    }

    /**
     * 対象機種情報1を取得する。
     * @return 対象機種情報1
     */
    public int getAcceptor1() {
        return this.mAcceptor1;
    }

    /**
     * 対象機種情報2を取得する。
     * @return 対象機種情報2
     */
    public int getAcceptor2() {
        return this.mAcceptor2;
    }

    /**
     * 有効フラグを取得する。
     * @return 有効フラグ
     */
    public boolean isEnable() {
        return this.mEnable;
    }

    /**
     * WatchSoftのファームウェア書き込みの前に、
     * BLEのファームウェア書き込みをする場合に有効
     *
     * @return 上記のケースに該当する場合にtrue。それ以外はfalse。
     */
    public boolean isWriteBeforeWatchSoft() {
        return mIsWriteBeforeWatchSoft;
    }


// ================================================================================= static method
    /**
     * BLE firmwareの設定情報を読み込む。
     * @param context コンテキスト
     * @param fromAssets Assets から読むか
     * @return BleFirmSetting、無い場合は null
     */
    @SneakyThrows
    public static BleFirmSetting load(final Context context, final boolean fromAssets, CasioLibUtil.DeviceType deviceType) {
        BleFirmSetting setting = null;
        // Resolves the settings location for the given device type; that path is read from assets,
        // or from local storage only when the file exists.
        File file = AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getLocalFile(context, fromAssets, deviceType);
        FileReader reader = null;
        try {
            if (fromAssets) {
                reader = FileReader.createFromAssets(context, file.getPath());
            } else {
                if (file.exists()) {
                    reader = FileReader.createFromFile(file);
                }
            }
            // A missing local file leaves reader null, so null is returned without reading
            // anything.
            if (reader != null) {
                setting = load(reader);
            }
        } catch(IOException e) {
            // Read errors are logged and give null, the same result as a file with no valid row.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return setting;
    }

    /**
     * BLE firmwareの設定情報を読み込む。
     * @param file ファイル名
     * @return BleFirmSetting
     */
    @SneakyThrows
    public static BleFirmSetting load(final File file) {
        BleFirmSetting setting = null;
        FileReader reader = null;
        try {
            // Unlike the context overload, no existence check is made and the file is opened
            // directly.
            reader = FileReader.createFromFile(file);
            setting = load(reader);
        } catch(IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return setting;
    }

    private static BleFirmSetting load(final FileReader reader) throws IOException {
        BleFirmSetting setting = null;
        String checkSum = null;

        String line = null;
        boolean first = true;
        // Rows are taken in order and the loop stops at the first row that parses completely, so
        // later rows are ignored.
        while ((line = reader.readLine()) != null) {
            // 1行目は読み飛ばす。
            if (first) {
                first = false;
                continue;
            }
            String[] token = line.split(",");
            // Rows with fewer than seven fields are skipped, and any fields after the seventh are
            // ignored.
            if (token.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            // パースする
            String fileName = token[INDEX_FILE_NAME];
            checkSum = token[INDEX_CHECK_SUM];
            String dataLengthStr = token[INDEX_DATA_LENGTH];
            String acceptor1Str = token[INDEX_ACCEPTOR_1];
            String acceptor2Str = token[INDEX_ACCEPTOR_2];
            String enableFileStr = token[INDEX_ENABLE];
            String writeTypeStr = token[INDEX_WRITE_TYPE];

            try {
                // decode accepts decimal, 0x or # hexadecimal and leading-zero octal, so "0x1000"
                // gives 4096 and "010" gives 8. The example row "ble.bin,ABCD,0x1000,1,2,1,0"
                // yields length 4096, enable true and write-before-WatchSoft true.
                long dataLength = Long.decode(dataLengthStr);
                int acceptor1 = Integer.decode(acceptor1Str);
                int acceptor2 = Integer.decode(acceptor2Str);
                boolean enableFlag = Integer.decode(enableFileStr) != 0;
                // 書き込みタイプ 0 が WatchSoft 前の書き込み
                boolean isWriteBeforeWatchSoft = Integer.decode(writeTypeStr) == 0;
                setting = new BleFirmSetting(fileName, checkSum, dataLength, acceptor1, acceptor2, enableFlag, isWriteBeforeWatchSoft);
                break;
            } catch (NumberFormatException e) {
                // A bad number skips only this row, and the search continues with the next one.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        // Null when the file is empty, has only the header or has no valid row.
        return setting;
    }


    /**
     * BleFirmwareの設定ファイルが正しいフォーマットか確認。
     *
     * @param file 設定ファイル。
     * @return 成功なら true。
     */
    @SneakyThrows
    public static boolean checkFile(final File file) {
        boolean ret = false;

        // A missing file fails at once, without opening a reader.
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "BleFirmSetting#checkFile() file is not found.");
            return false;
        }

        // Stays NO_DATA, and so fails, if the file is empty, ends after the first line, or raises
        // an IOException before the second line is compared.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        // Declared outside the try so that the NumberFormatException handler can log the offending
        // line.
        String line = null;
        try {
            reader = FileReader.createFromFile(file);

            // 添付されたファイルの最初の行をもとに各値の正否を決める。
            int[] lengthList = new int[MIN_LENGTH];
            // lengthList is indexed by the same field positions; slot 0 holds the expected
            // file-name length rather than a name, and expectedCheckSum holds the text that the
            // second row's checksum must equal.
            String expectedCheckSum = null;

            boolean first = true;
            while ((line = reader.readLine()) != null) {

                String[] token = line.split(",");
                // A short row on either line ends the check with FORMAT_ERR.
                if (token.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                // 1行目は期待値を取得。
                if (first) {
                    first = false;
                    // parseInt, unlike decode, accepts this length only in plain decimal.
                    lengthList[INDEX_FILE_NAME] = Integer.parseInt(token[INDEX_FILE_NAME]);
                    expectedCheckSum = token[INDEX_CHECK_SUM];
                    lengthList[INDEX_DATA_LENGTH] = Integer.decode(token[INDEX_DATA_LENGTH]);
                    lengthList[INDEX_ACCEPTOR_1] = Integer.decode(token[INDEX_ACCEPTOR_1]);
                    lengthList[INDEX_ACCEPTOR_2] = Integer.decode(token[INDEX_ACCEPTOR_2]);
                    lengthList[INDEX_ENABLE] = Integer.decode(token[INDEX_ENABLE]);
                    lengthList[INDEX_WRITE_TYPE] = Integer.decode(token[INDEX_WRITE_TYPE]);
                } else {

                    boolean ng = false;
                    // ファイル名長さチェック
                    String fileName = token[INDEX_FILE_NAME];
                    // Each check is a separate statement that always runs, so a bad number in a
                    // later field still throws and yields FORMAT_ERR even after an earlier
                    // mismatch.
                    ng |= lengthList[INDEX_FILE_NAME] != fileName.length();

                    // チェックサムチェック
                    String check = token[INDEX_CHECK_SUM];
                    ng |= !(expectedCheckSum != null && expectedCheckSum.equals(check));

                    // データ長チェック
                    int length = Integer.decode(token[INDEX_DATA_LENGTH]);
                    ng |= lengthList[INDEX_DATA_LENGTH] != length;

                    // 対象機種1チェック
                    int acceptor = Integer.decode(token[INDEX_ACCEPTOR_1]);
                    ng |= lengthList[INDEX_ACCEPTOR_1] != acceptor;

                    // 対象機種2チェック
                    acceptor = Integer.decode(token[INDEX_ACCEPTOR_2]);
                    ng |= lengthList[INDEX_ACCEPTOR_2] != acceptor;

                    // 利用可チェック
                    int enable = Integer.decode(token[INDEX_ENABLE]);
                    ng |= lengthList[INDEX_ENABLE] != enable;

                    // 書き込みタイプチェック
                    int writeType = Integer.decode(token[INDEX_WRITE_TYPE]);
                    ng |= lengthList[INDEX_WRITE_TYPE] != writeType;

                    // Example: the first line "7,ABCD,4096,1,2,1,0" and the second
                    // "ble.bin,ABCD,0x1000,1,2,1,0" pass, since "ble.bin" has 7 characters and
                    // 0x1000 decodes to 4096; any difference gives SIZE_CHECK_ERR. Only these two
                    // lines are ever read.
                    result = ng ? AirDataConfig.CheckFileResult.SIZE_CHECK_ERR : AirDataConfig.CheckFileResult.SUCCESS;
                    break;
                }
            }
        } catch (IOException e){
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            // Any unparsable number on either line maps to FORMAT_ERR.
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Only SUCCESS counts; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all give false, and the
        // detailed result is only logged.
        ret = (result == AirDataConfig.CheckFileResult.SUCCESS);
        Log.d(Log.Tag.OTHER, "BleFirmSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }
}
