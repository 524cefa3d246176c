/*
 * Reads a comma-separated firmware setting file into an immutable WatchSoftSetting and checks
 * whether such a file is valid. The setting holds a file name, a checksum string, a data length,
 * two acceptor codes and an enable flag. The public load overloads open a FileReader, either from
 * assets or from a local File, and pass it to the private reader-based load. That load skips the
 * first line and returns the first later row that has at least five columns and numbers that
 * decode. Each overload closes its reader and turns an IOException into a logged null. checkFile
 * works on its own: it treats the first line as expected values and accepts the file only when the
 * second line matches them.
 */
package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 無線通信システムのファームウェア情報を格納するクラス。
 * <ul>
 *   <li>ファイル名</li>
 *   <li>チェックサム</li>
 *   <li>データ長</li>
 *   <li>対応要素</li>
 *   <li>送信可否</li>
 * </ul>
 */
public final class WatchSoftSetting
{
    /** CSVの最小列数。 */
    private static final int MIN_LENGTH = 5;
    /** CSV列番号:ファイル名。 */
    private static final int INDEX_FILE_NAME = 0;
    /** CSV列番号:チェックサム。 */
    private static final int INDEX_CHECK_SUM = 1;
    /** CSV列番号:データ長。 */
    private static final int INDEX_DATA_LENGTH = 2;
    /** CSV列番号:アクセプターコード1。 */
    private static final int INDEX_ACCEPTOR_1 = 3;
    /** CSV列番号:アクセプターコード2。 */
    private static final int INDEX_ACCEPTOR_2 = 4;
    /** CSV列番号:有効、無効。 */
    private static final int INDEX_ENABLE = 5;

    /** ファイル名 */
    private final String mFileName;
    /** チェックサム */
    private final String mCheckSum;
    /** データ長 */
    private final long mDataLength;
    /** アクセプターコード1 */
    private final int mAcceptor1;
    /** アクセプターコード2 */
    private final int mAcceptor2;
    /** 有効、無効 */
    private final boolean mEnable;

    /**
     * インスタンスを生成して返します。
     * @param fileName ファイル名
     * @param checkSum チェックサム
     * @param dataLength データ長
     * @param acceptor1 アクセプターコード1
     * @param acceptor2 アクセプターコード2
     * @param enable 有効、無効
     */
    private WatchSoftSetting(final String fileName, final String checkSum,
                            final long dataLength, final int acceptor1, final int acceptor2,
                            final boolean enable)
    {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /**
     * ファイル名を返します。
     * @return ファイル名
     */
    public String getFileName()
    {
        return mFileName;
    }

    /**
     * チェックサムを返します。
     * @return チェックサム
     */
    public String getCheckSum()
    {
        return mCheckSum;
    }

    /**
     * データ長を返します。
     * @return データ長
     */
    public long getDataLength()
    {
        return mDataLength;
    }

    /**
     * アクセプターコード1を返します。
     * @return アクセプターコード1
     */
    public int getAcceptor1()
    {
        return mAcceptor1;
    }

    /**
     * アクセプターコード2を返します。
     * @return アクセプターコード2
     */
    public int getAcceptor2()
    {
        return mAcceptor2;
    }

    /**
     * 有効、無効を返します。
     * @return 有効、無効
     */
    public boolean isEnable()
    {
        return mEnable;
    }

    /**
     * 設定を読み込みます。
     * @param context コンテキスト
     * @param fromAssets Assetsから取得の場合はtrue、Assetsから取得しない場合はfalse
     * @param deviceType ファイルを取得するデバイスの種類
     * @param toVer ファイルを取得するバージョン
     * @return インスタンス
     */
    public static WatchSoftSetting load(final Context context, final boolean fromAssets,
            final CasioLibUtil.DeviceType deviceType, final int toVer)
    {
        WatchSoftSetting ret = null;

        FileReader reader = null;
        try
        {
            // The location depends on fromAssets, the device type and the target version. For
            // assets only the path is used, and any IOException from opening or reading is logged
            // and gives null.
            final File file = AirDataConfig.WatchSoftFiles.WatchSoft.SETTING.getLocalFile(context, fromAssets, deviceType, toVer);

            if (fromAssets)
            {
                reader = FileReader.createFromAssets(context, file.getPath());
            }
            else
            {
                // A missing local file is not an error here: reader stays null, nothing is logged
                // and the method returns null.
                if (file.exists())
                {
                    reader = FileReader.createFromFile(file);
                }
                else
                {
                    reader = null;
                }
            }

            if (reader != null)
            {
                ret = load(reader);
            }
        }
        catch (IOException e)
        {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        finally
        {
            if (reader != null)
            {
                // Closing in finally releases the reader whether parsing returned a setting,
                // returned null or threw.
                reader.close();
            }
        }

        return ret;
    }

    /**
     * 設定を読み込みます。
     * @param file ファイル
     * @return インスタンス
     */
    public static WatchSoftSetting load(final File file)
    {
        WatchSoftSetting ret = null;

        FileReader reader = null;
        try
        {
            // Unlike the context overload, this does not check that the file exists first; any
            // IOException from opening or reading is logged and null is returned.
            reader = FileReader.createFromFile(file);
            ret = load(reader);
        }
        catch (IOException e)
        {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        return ret;
    }

    /**
     * 設定を読み込みます。
     * @param reader リーダー
     * @return インスタンス
     * @throws IOException 読み込みエラーの場合
     */
    private static WatchSoftSetting load(final FileReader reader)
        throws IOException
    {
        // The first line is a header and is always skipped, even if it holds data.
        boolean isFirst = true;

        String line;
        // Only one setting is produced, because the first acceptable row ends the loop and later
        // rows are never read. If no row qualifies, the loop ends and null is returned.
        while ((line = reader.readLine()) != null)
        {
            if (isFirst)
            {
                isFirst = false;
                continue;
            }

            // split drops trailing empty strings, so a row such as a,b,c,, gives three values and
            // is rejected by the length check below.
            final String[] values = line.split(",");

            if (values.length < MIN_LENGTH)
            {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            final String fileName = values[INDEX_FILE_NAME];
            final String checkSum = values[INDEX_CHECK_SUM];

            // 変換できる項目のみ取得
            final String dataLengthStr = values[INDEX_DATA_LENGTH];
            final String acceptor1Str = values[INDEX_ACCEPTOR_1];
            final String acceptor2Str = values[INDEX_ACCEPTOR_2];
            // The enable column is optional: with exactly five values it defaults to 0x00, which
            // decodes to 0 and gives false.
            final String enableStr = MIN_LENGTH < values.length
                    ? values[INDEX_ENABLE] : "0x00";

            long dataLength = 0L;
            int acceptor1 = 0;
            int acceptor2 = 0;
            boolean enable = false;
            // Long.decode and Integer.decode accept decimal, 0x or # hexadecimal and leading-zero
            // octal, so 0x100 gives 256 and 010 gives 8. If any one field fails, the whole row is
            // discarded and the next line is tried.
            try
            {
                dataLength = Long.decode(dataLengthStr);
                acceptor1 = Integer.decode(acceptor1Str);
                acceptor2 = Integer.decode(acceptor2Str);
                // Any non-zero value enables the setting; for example, 0x01 and 2 both give true.
                enable = 0 == Integer.decode(enableStr) ? false : true;
            }
            catch (NumberFormatException e)
            {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }

            return new WatchSoftSetting(fileName, checkSum, dataLength,
                                        acceptor1, acceptor2, enable);
        }

        return null;
    }

    /**
     * 設定ファイルの内容を確認する。
     * 1行目の期待値と2行目の値が一致する場合に有効とする。
     * @param file 設定ファイル
     * @return 有効なファイルの場合はtrue
     */
    public static boolean checkFile(final File file)
    {
        boolean isSuccess = false;
        if (!file.exists())
        {
            Log.w(Log.Tag.OTHER, "WatchSoftSetting#checkFile() file is not found.");
            return isSuccess;
        }

        final int FILE_NAME = 0;
        final int COUNT_CHECKSUM = 1;
        final int DATA_LENGTH = 2;
        final int ACCEPTOR_CODE_1 = 3;
        final int ACCEPTOR_CODE_2 = 4;
        final int ENABLE_FALG = 5;
        // Holds the first line's expected numbers by column index and is sized for the optional
        // sixth column. Slot 1 stays unused because column 1 is compared as text through fileName.
        final int[] checkData = new int[MIN_LENGTH + 1];
        String fileName = null;
        // Stays NO_DATA if the file has fewer than two lines or reading fails with an IOException,
        // and false is then returned.
        AirDataConfig.CheckFileResult checkResult = AirDataConfig.CheckFileResult.NO_DATA;
        String line = null;
        boolean firstFlg = true;

        FileReader reader = null;
        try
        {
            reader = FileReader.createFromFile(file);
            // The first line sets the expected values and the second is checked against them; the
            // loop breaks after the second line, so later lines are ignored.
            while ((line = reader.readLine()) != null)
            {
                final String[] values = line.split(",");

                // A short line, the first line included, is a format error and stops the check.
                if (values.length < MIN_LENGTH)
                {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    checkResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (firstFlg)
                {
                    // Column 0 of the first line is a decimal count read with parseInt, so a 0x
                    // prefix there is a format error. It is compared with the length of the second
                    // line's column 0 text, not with its value.
                    checkData[FILE_NAME] = Integer.parseInt(values[FILE_NAME]);
                    fileName = values[COUNT_CHECKSUM];
                    checkData[DATA_LENGTH] = Integer.decode(values[DATA_LENGTH]);
                    checkData[ACCEPTOR_CODE_1] = Integer.decode(values[ACCEPTOR_CODE_1]);
                    checkData[ACCEPTOR_CODE_2] = Integer.decode(values[ACCEPTOR_CODE_2]);
                    checkData[ENABLE_FALG] = MIN_LENGTH < values.length
                                             ? Integer.decode(values[ENABLE_FALG]).intValue() : 0;
                    firstFlg = false;
                }
                else
                {
                    int currentFileNameLen = values[FILE_NAME].length();
                    String currentFileName = values[COUNT_CHECKSUM];
                    int currentDataLen = Integer.decode(values[DATA_LENGTH]);
                    int currentAcceptorCode1 = Integer.decode(values[ACCEPTOR_CODE_1]);
                    int currentAcceptorCode2 = Integer.decode(values[ACCEPTOR_CODE_2]);
                    int currentEnableFlag = MIN_LENGTH < values.length
                                            ? Integer.decode(values[ENABLE_FALG]).intValue() : 0;

                    // The non-short-circuit & evaluates every comparison, and the result is true
                    // only if all six match. Example: a first line of 8,abc,0x100,1,2 and a second
                    // line of soft.bin,abc,256,1,2 pass, since soft.bin has 8 characters and 0x100
                    // is 256.
                    isSuccess = (checkData[FILE_NAME] == currentFileNameLen)
                                 & (null != fileName && fileName.equals(currentFileName))
                                 & (checkData[DATA_LENGTH] == currentDataLen)
                                 & (checkData[ACCEPTOR_CODE_1] == currentAcceptorCode1)
                                 & (checkData[ACCEPTOR_CODE_2] == currentAcceptorCode2)
                                 & (checkData[ENABLE_FALG] == currentEnableFlag);

                    checkResult = isSuccess
                            ? AirDataConfig.CheckFileResult.SUCCESS
                            : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    break;
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // A number that cannot be decoded on either line counts as a format error; line holds
            // the offending text for the log.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, nfe);
            checkResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
        }
        catch (IOException e)
        {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        // Success comes from checkResult alone, so a format error, a missing second line or an
        // IOException all give false.
        isSuccess = AirDataConfig.CheckFileResult.SUCCESS == checkResult;
        Log.d(Log.Tag.OTHER, "WatchSoftSetting#checkFile() ret=" + isSuccess);
        Log.d(Log.Tag.OTHER, "[VALD] "
                + file.getName() + ", result=" + checkResult);
        return isSuccess;
    }
}
