/*
 * Loads one GPS firmware setting record from a comma-separated text file whose first line is a
 * header, reading either from the app assets or from a local file. Both public load methods open a
 * FileReader and pass it to the private load(FileReader). That method skips the header and returns
 * the first data row that parses, and the caller closes the reader in finally. checkFile treats
 * the header as a set of expected values: a file-name length, a checksum string, a data length and
 * two acceptor numbers. It compares the first data row with them and returns true only when all of
 * them match.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Immutable setting entry of the GPS firmware data, read from a CSV file whose first line is a header.
 */
public final class CasioFirmSetting {

    /**
     * Column positions within each row; checkFile also uses them as slots in its checkData array.
     */
    private static final int INDEX_FILE_NAME = 0;
    private static final int INDEX_CHECK_SUM = 1;
    private static final int INDEX_DATA_LENGTH = 2;
    private static final int INDEX_ACCEPTOR_1 = 3;
    private static final int INDEX_ACCEPTOR_2 = 4;
    private static final int INDEX_ENABLE = 5;
    /**
     * MIN_LENGTH is 5, the enable column's index, so columns 0 to 4 are required and the enable
     * column is optional.
     */
    private static final int MIN_LENGTH = INDEX_ENABLE;

    private final String mFileName;
    private final String mCheckSum;
    private final long mDataLength;
    private final int mAcceptor1;
    private final int mAcceptor2;
    /**
     * True when the enable column decodes to a non-zero value.
     */
    private final boolean mEnable;

    private CasioFirmSetting(final String fileName, final String checkSum, final long dataLength, final int acceptor1,
            final int acceptor2, final boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getCheckSum() {
        return mCheckSum;
    }

    public long getDataLength() {
        return mDataLength;
    }

    public int getAcceptor1() {
        return mAcceptor1;
    }

    public int getAcceptor2() {
        return mAcceptor2;
    }

    public boolean isEnable() {
        return mEnable;
    }


    /**
     * With isInternal the resolved path is opened from the assets; otherwise the local file is
     * read only if it exists, and a missing file returns null without logging. An IOException is
     * logged and also gives null.
     */
    public static CasioFirmSetting load(Context context, boolean isInternal, CasioLibUtil.DeviceType type) {
        CasioFirmSetting data = null;

        File file = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getLocalFile(context, isInternal, type);
        FileReader reader = null;
        try {
            if (isInternal) {
                reader = FileReader.createFromAssets(context, file.getPath());
            } else {
                if (file.exists()) {
                    reader = FileReader.createFromFile(file);
                }
            }
            if (reader != null) {
                data = load(reader);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return data;
    }

    /**
     * Loads the setting from the given file.
     *
     * @param file setting file
     * @return the setting, or null if none could be read
     */
    public static CasioFirmSetting load(File file) {
        // No existence check is made here; any IOException from opening or reading is logged and
        // null is returned.
        CasioFirmSetting data = null;
        FileReader reader = null;

        try {
            reader = FileReader.createFromFile(file);
            data = load(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return data;
    }

    /**
     * Reads until it finds the first row after the header that has at least five columns and whose
     * numeric columns all decode. Short or malformed rows are logged and skipped. An empty file,
     * or one with only a header, returns null.
     */
    private static CasioFirmSetting load(FileReader reader) throws IOException {
        CasioFirmSetting data = null;
        boolean isHeaderLine = true;
        String line;

        while ((line = reader.readLine()) != null) {
            if (isHeaderLine) {
                // skip the header line
                isHeaderLine = false;
                continue;
            }

            final String[] values = line.split(",");

            final int length = values.length;
            if (MIN_LENGTH <= length) {
                final String fileName = values[INDEX_FILE_NAME];
                final String checkSum = values[INDEX_CHECK_SUM];
                final String dataLengthValue = values[INDEX_DATA_LENGTH];
                final String acceptor1Value = values[INDEX_ACCEPTOR_1];
                final String acceptor2Value = values[INDEX_ACCEPTOR_2];
                // A row with exactly five values gets "0x00", which decodes to 0 and so means
                // disabled.
                final String enableValue = (MIN_LENGTH < length)? values[INDEX_ENABLE] : "0x00";
                try {
                    // decode accepts decimal, hex with 0x or #, and octal with a leading 0, so
                    // "0x1F" gives 31 and "010" gives 8.
                    final long dataLength = Long.decode(dataLengthValue);
                    final int acceptor1 = Integer.decode(acceptor1Value);
                    final int acceptor2 = Integer.decode(acceptor2Value);
                    final int enableInt = Integer.decode(enableValue);
                    // Any non-zero value enables the setting, for example "0x01" or "2".
                    final boolean enable = (0 != enableInt);
                    data = new CasioFirmSetting(fileName, checkSum, dataLength, acceptor1, acceptor2, enable);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    continue;
                }
            } else {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            // Reached only after a row was built, because both error branches continue; it stops
            // at the first good row.
            break;
        }

        return data;
    }

    /**
     * Validates the setting file against the expected values given in its header line.
     *
     * @param file setting file
     * @return true if the file is valid
     */
    public static boolean checkFile(File file) {
        if (file.exists() == false) {
            Log.w(Log.Tag.OTHER, "CasioFirmSetting#checkFile() file is not found.");
            return false;
        }

        // Starts as NO_DATA, so a file with no lines, or with only a header, returns false.
        AirDataConfig.CheckFileResult checkResult = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        // Indexed by the INDEX_* constants; the checksum is kept as text in checkSumHeader
        // instead.
        int[] checkData = new int[6];
        String checkSumHeader = null;
        boolean isHeaderLine = true;
        try {
            reader = FileReader.createFromFile(file);

            while ((line = reader.readLine()) != null) {
                final String[] values = line.split(",");

                // Header and data rows both need at least five columns; a shorter row gives
                // FORMAT_ERR and ends the check.
                if (MIN_LENGTH <= values.length) {
                    if (isHeaderLine) {
                        // ヘッダ行
                        checkData[INDEX_FILE_NAME] = Integer.parseInt(values[INDEX_FILE_NAME]);
                        checkSumHeader = values[INDEX_CHECK_SUM];
                        checkData[INDEX_DATA_LENGTH] = Integer.decode(values[INDEX_DATA_LENGTH]);
                        checkData[INDEX_ACCEPTOR_1] = Integer.decode(values[INDEX_ACCEPTOR_1]);
                        checkData[INDEX_ACCEPTOR_2] = Integer.decode(values[INDEX_ACCEPTOR_2]);
                        // When the header has no enable column the value defaults to 0; a
                        // malformed value throws and leads to FORMAT_ERR.
                        checkData[INDEX_ENABLE] = (MIN_LENGTH < values.length)? Integer.decode(values[INDEX_ENABLE]) : 0x00;

                        isHeaderLine = false;
                    } else {
                        final String fileName = values[INDEX_FILE_NAME];
                        final String checkSum = values[INDEX_CHECK_SUM];
                        // The length is decoded as an int here, unlike the long in load, so a
                        // value above 2147483647 throws and leads to FORMAT_ERR.
                        final int dataLength = Integer.decode(values[INDEX_DATA_LENGTH]);
                        final int acceptor1 = Integer.decode(values[INDEX_ACCEPTOR_1]);
                        final int acceptor2 = Integer.decode(values[INDEX_ACCEPTOR_2]);
                        // the enable flag is only validated, not compared
                        if (MIN_LENGTH < values.length) {
                            Integer.decode(values[INDEX_ENABLE]);
                        }

                        // The file name is compared only by its length, while the checksum below
                        // must match the header text exactly.
                        final boolean checkFileName
                                = checkData[INDEX_FILE_NAME] == fileName.length();
                        final boolean checkCheckSum
                                = (checkSumHeader != null && checkSumHeader.equals(checkSum));
                        final boolean checkDataLength
                                = checkData[INDEX_DATA_LENGTH] == dataLength;
                        final boolean checkAcceptor1
                                = checkData[INDEX_ACCEPTOR_1] == acceptor1;
                        final boolean checkAcceptor2
                                = checkData[INDEX_ACCEPTOR_2] == acceptor2;

                        // The non-short-circuit & evaluates all five checks, and any mismatch
                        // gives SIZE_CHECK_ERR. Both branches break, so only the first data row is
                        // examined.
                        if (checkFileName & checkCheckSum & checkDataLength & checkAcceptor1 & checkAcceptor2) {
                            checkResult = AirDataConfig.CheckFileResult.SUCCESS;
                        } else {
                            checkResult = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                        }
                        break;
                    }
                } else {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    checkResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            checkResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Only SUCCESS yields true; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all give false.
        boolean ret = (checkResult == AirDataConfig.CheckFileResult.SUCCESS)? true : false;
        Log.d(Log.Tag.OTHER, "CasioFirmSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + checkResult);

        return ret;
    }
}
