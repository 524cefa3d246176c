/*
 * Loads the watch software version record, an app version number and a display string, and checks
 * version files. The public load first tries the downloaded local file. If that file is missing,
 * cannot be read or has no usable row, it falls back to the bundled asset copy and marks the
 * result as preset; it returns null only when both fail. The private reader-based load skips the
 * header and takes the first row with two columns whose first column decodes as an integer.
 * checkFile compares the first and second lines and returns the verified version or -1.
 */
package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Immutable result of loading a version file: the app version decoded from the first data row, the
 * display string next to it, the source file's name, and whether it came from the bundled asset
 * copy.
 */
public final class WatchSoftVersion implements IAirDataVersion
{
    private static final int MIN_LENGTH = 2;
    private static final int INDEX_APP_VERSION = 0;
    private static final int INDEX_DISP_VERSION = 1;

    /** ファイル名 */
    private final String mFileName;
    /** 初期ファイルを使用するか */
    private final boolean mUsePreset;
    /** アプリケーションバージョン */
    private final int mAppVersion;
    /** 表示バージョン */
    private final String mDispVersion;

    private WatchSoftVersion(final String fileName, final boolean usePreset,
                             final int appVersion, final String dispVersion)
    {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    /**
     * ファイル名
     */
    @Override
    public String getFileName()
    {
        return mFileName;
    }

    /**
     * 初期ファイルを使用するか。
     */
    public boolean isUsePreset()
    {
        return mUsePreset;
    }

    public int getAppVersion()
    {
        return mAppVersion;
    }

    @Override
    public String getDisplayVersion()
    {
        return mDispVersion;
    }

    public static WatchSoftVersion load(final Context context,
            final CasioLibUtil.DeviceType deviceType, final int toVer)
    {
        {
            // The local copy is tried first with fromAssets false, and a result from it is marked
            // as not preset.
            final File file = AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, false, deviceType, toVer);

            if (file.exists())
            {
                WatchSoftVersion ret = null;

                FileReader reader = null;
                try
                {
                    reader = FileReader.createFromFile(file);
                    ret = load(reader, file.getName(), false);
                    // Only a successful parse returns here; a null result or an IOException falls
                    // through to the asset copy below instead of failing.
                    if (ret != null)
                    {
                        return ret;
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
                        reader.close();
                    }
                }
            }
        }

        {
            // Fallback to the bundled copy, reached when the local file is absent or gave nothing;
            // an IOException here is logged only at debug level.
            final File file = AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, true, deviceType, toVer);
            FileReader reader = null;
            try
            {
                reader = FileReader.createFromAssets(context, file.getPath());
                final WatchSoftVersion ret = load(reader, file.getName(), true);
                if (ret != null)
                {
                    return ret;
                }
            }
            catch (IOException e)
            {
                Log.d(Log.Tag.OTHER, "catch:" + e);
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
        }

        // Reached when neither the local file nor the asset produced a usable row.
        return null;
    }

    private static WatchSoftVersion load(final FileReader reader, final String fileName,
                                         final boolean isPreset) throws IOException
    {
        boolean isFirst = true;

        String line;
        // As in the setting loader, the header line is skipped and the first valid row ends the
        // search; later rows are not read.
        while ((line = reader.readLine()) != null)
        {
            if (isFirst)
            {
                isFirst = false;
                continue;
            }

            final String[] values = line.split(",");

            if (values.length < MIN_LENGTH)
            {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            // 変換できる項目のみ取得
            final String appVersionStr = values[INDEX_APP_VERSION];
            final String dispVersion = values[INDEX_DISP_VERSION];

            int appVersion = 0;
            try
            {
                // Accepts decimal, 0x hexadecimal or leading-zero octal, so 0x0102 gives 258. The
                // display text in column 1 is kept as it is, with no check.
                appVersion = Integer.decode(appVersionStr);
            }
            catch (NumberFormatException e)
            {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }

            return new WatchSoftVersion(fileName, isPreset, appVersion, dispVersion);
        }

        return null;
    }

    /**
     * バージョンファイルの内容を確認する。
     * 1行目の期待値と2行目の値が一致する場合に有効とする。
     * @param file バージョンファイル
     * @return 有効なファイルのバージョン、無効ファイルの場合は-1
     */
    public static int checkFile(final File file)
    {
        boolean isSuccess = false;
        int version = -1;
        if (!file.exists())
        {
            Log.w(Log.Tag.OTHER, "WatchSoftVersion#checkFile() file is not found.");
            return version;
        }

        final int FILE_VERSION = 0;
        final int DISPLAY_VERSION = 1;
        // Slot 0 holds the expected version and slot 1 the expected length of the display string,
        // both taken from the first line.
        final int[] checkData = new int[MIN_LENGTH];
        // Remains NO_DATA when the file has a single line or an IOException occurs, and version
        // then stays -1.
        AirDataConfig.CheckFileResult checkResult = AirDataConfig.CheckFileResult.NO_DATA;

        String line = null;
        FileReader reader = null;
        boolean firstFlg = true;
        try
        {
            reader = FileReader.createFromFile(file);
            while ((line = reader.readLine()) != null)
            {
                final String[] values = line.split(",");

                if (values.length < MIN_LENGTH)
                {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    checkResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (firstFlg)
                {
                    checkData[FILE_VERSION] = Integer.decode(values[FILE_VERSION]);
                    // parseInt is decimal only here, so a 0x prefix in the expected length is a
                    // format error.
                    checkData[DISPLAY_VERSION] = Integer.parseInt(values[DISPLAY_VERSION]);
                    firstFlg = false;
                }
                else
                {
                    int currentFileVersion = Integer.decode(values[FILE_VERSION]);
                    String currentDisplayVersion = values[DISPLAY_VERSION];
                    final int currentDisplayVersionLen = currentDisplayVersion.length();
                    // The display string is checked by length only, not by content. Example: a
                    // first line of 0x0102,5 and a second line of 258,1.0.2 pass, because 0x0102
                    // is 258 and 1.0.2 has five characters, so 258 is returned.
                    isSuccess = (checkData[FILE_VERSION] == currentFileVersion)
                                 & (checkData[DISPLAY_VERSION] == currentDisplayVersionLen);
                    checkResult = isSuccess
                            ? AirDataConfig.CheckFileResult.SUCCESS
                            : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    if (isSuccess)
                    {
                        version = currentFileVersion;
                    }
                    // Only the first two lines are examined.
                    break;
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // A bad number on either line is a format error, and version stays -1.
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

        Log.d(Log.Tag.OTHER, "WatchSoftVersion#checkFile() ret=" + version);
        Log.d(Log.Tag.OTHER, "[VALD] "
                + file.getName() + ", result=" + checkResult);
        return version;
    }
}
