/*
 * Reads the GPS firmware version record, a numeric application version and a display version
 * string, from a comma-separated file with a header line. load(Context, type) tries the downloaded
 * file first and falls back to the preset asset copy, and usePreset records which of the two
 * supplied the data. Both paths share the private load(FileReader, ...), which skips the header
 * and returns the first row that parses. checkFile validates a downloaded file against its header
 * and returns the decoded application version, or -1 on any failure.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Immutable version information of the GPS firmware data, read from a CSV file whose first line is a header.
 */
public final class CasioFirmVersion implements IAirDataVersion {

    /**
     * Column 0 holds the application version and column 1 the display version; both are required
     * and any extra columns are ignored.
     */
    private static final int INDEX_APP_VERSION = 0;
    private static final int INDEX_DISP_VERSION = 1;
    private static final int MIN_LENGTH = 2;

    private final String mFileName;
    /**
     * False when the values came from the downloaded file, true when they came from the preset in
     * the assets.
     */
    private final boolean mUsePreset;
    private final int mAppVersion;
    private final String mDispVersion;

    private CasioFirmVersion(final String fileName, final boolean usePreset, final int appVersion,
            final String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public boolean isUsePreset() {
        return mUsePreset;
    }

    public int getAppVersion() {
        return mAppVersion;
    }

    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
     * Loads the version information, preferring the downloaded file over the preset one in the assets.
     *
     * @param context context
     * @param type device type
     * @return the version information, or null if none could be read
     */
    public static CasioFirmVersion load(Context context, CasioLibUtil.DeviceType type) {
        CasioFirmVersion data = null;

        // Passing false resolves the downloaded, non-asset location for this device type.
        File file = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(context, false, type);
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                data = load(reader, file.getName(), false);
                // A file that exists but has no valid row gives null and falls through to the
                // preset, and so does a logged IOException. The finally block still closes the
                // reader when returning from inside try.
                if (data != null) {
                    return data;
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // fall back to the preset file in the assets
        file = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(context, true, type);
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, file.getPath());
            data = load(reader, file.getName(), true);
        } catch (IOException e) {
            // Failure here is logged only at debug level and leaves data null, so the method
            // returns null.
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return data;
    }

    /**
     * Skips the header and returns the first row with at least two columns whose first column
     * decodes. The display version is kept verbatim, so the row "0x0102,1.02" gives appVersion 258
     * and display "1.02".
     */
    private static CasioFirmVersion load(FileReader reader, String fileName, boolean isUsePreset) throws IOException {
        CasioFirmVersion data = null;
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
                final String appVersionValue = values[INDEX_APP_VERSION];
                final String dispVersion = values[INDEX_DISP_VERSION];
                try {
                    final int appVersion = Integer.decode(appVersionValue);
                    data = new CasioFirmVersion(fileName, isUsePreset, appVersion, dispVersion);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    continue;
                }
            } else {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            // Reached only after a record was built; the error branches continue to the next line.
            break;
        }

        return data;
    }

    /**
     * Returns -1 at once for a missing file; otherwise it returns the row's application version
     * only when the header and the first data row agree.
     */
    public static int checkFile(File file) {
        if (file.exists() == false) {
            Log.w(Log.Tag.OTHER, "CasioFirmVersion#checkFile() file is not found.");
            return -1;
        }

        AirDataConfig.CheckFileResult checkResult = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        // Two slots: the expected application version and the expected length of the display
        // version.
        int[] checkData = new int[2];
        boolean isHeaderLine = true;
        int newVersion = -1;
        try {
            reader = FileReader.createFromFile(file);

            while ((line = reader.readLine()) != null) {
                final String[] values = line.split(",");

                if (MIN_LENGTH <= values.length) {
                    if (isHeaderLine) {
                        // ヘッダ行
                        checkData[INDEX_APP_VERSION] = Integer.decode(values[INDEX_APP_VERSION]);
                        // Parsed strictly as decimal, this is the expected length of the display
                        // string. The header "0x0102,4" matches the row "0x0102,1.02", because
                        // "1.02" has four characters, and the method returns 258.
                        checkData[INDEX_DISP_VERSION] = Integer.parseInt(values[INDEX_DISP_VERSION]);
                        isHeaderLine = false;
                        continue;
                    } else {
                        final String appVersion = values[INDEX_APP_VERSION];
                        int newAppVersion = Integer.decode(appVersion);
                        final String dispVersion = values[INDEX_DISP_VERSION];

                        final boolean checkAppVersion = checkData[INDEX_APP_VERSION] == newAppVersion;
                        final boolean checkDispVersion = checkData[INDEX_DISP_VERSION] == dispVersion.length();

                        // Both checks are always evaluated; both branches break, so only the first
                        // data row is compared.
                        if (checkAppVersion & checkDispVersion) {
                            checkResult = AirDataConfig.CheckFileResult.SUCCESS;
                            newVersion = newAppVersion;
                        } else {
                            checkResult = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                        }
                        break;
                    }
                } else {
                    // A row with fewer than two columns, header or data, gives FORMAT_ERR and a
                    // return of -1.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    checkResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            // newVersion is assigned only on SUCCESS, so a parse failure or an IOException returns
            // -1.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            checkResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "CasioFirmVersion#checkFile() ret=" + newVersion);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + checkResult);

        return newVersion;
    }
}
