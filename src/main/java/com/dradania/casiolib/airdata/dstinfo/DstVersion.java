/*
 * Reads a DST version CSV, made of a header line and then app version, watch version and display
 * version, from the bundled asset and, if it exists, from a downloaded copy, which wins when it
 * parses. load turns the first valid data row into an immutable DstVersion, converting both
 * numeric versions with BleUtil.toBCDFromInt. It also records whether the row came from the
 * download, the flag DstSelections uses to pick its source. checkDstVersionFile validates a
 * candidate file, using the header as expected values for the first data row.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

public final class DstVersion implements IAirDataVersion {
	/**
	 * A row needs at least three fields; any beyond the third are ignored.
	 */
	private static final int MIN_LENGTH = 3;

	private static final int INDEX_APP_VERSION = 0;
	private static final int INDEX_WATCH_VERSION = 1;
	private static final int INDEX_DISP_VERSION = 2;

	private final String mFileName;
	/**
	 * Set from the load argument: true only for the version read from the downloaded file.
	 */
	private final boolean mUseDownloadFile;
	private final int mAppVersion;
	private final int mWatchVersion;
	private final String mDispVersion;

	private DstVersion(String fileName, boolean useDownloadFile, int appVersion, int watchVersion, String dispVersion) {
		mFileName = fileName;
		mUseDownloadFile = useDownloadFile;

		mAppVersion = appVersion;
		mWatchVersion = watchVersion;
		mDispVersion = dispVersion;
	}

	@Override
	public String getFileName() {
		return mFileName;
	}

	public boolean isUseDownloadFile() {
		return mUseDownloadFile;
	}

	public int getAppVersion() {
		return mAppVersion;
	}

	public int getWatchVersion() {
		return mWatchVersion;
	}

	@Override
	public String getDisplayVersion() {
		return mDispVersion;
	}

	/**
	 * A missing or unparsable asset throws RuntimeException. A download that exists but fails to
	 * parse leaves the asset version in place.
	 */
	public static DstVersion loadDstVersion(Context ctx) {
		// 標準アセットのバージョンファイルを標準パス格納
		File assetsFile = AirDataConfig.DstInfoFiles.DstRule.VERSION.getLocalFile(ctx, true);
		DstVersion assetsVersion = null;
		FileReader reader = null;
		try {
			// ASSETSのバージョンを取得
			reader = FileReader.createFromAssets(ctx, assetsFile.getPath());
			assetsVersion = load(reader, assetsFile.getName(), false);
		} catch (IOException e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		if (assetsVersion == null) {
			throw new RuntimeException("Dst Version file is broken.");
		}

		// ダウンロードファイルのバージョンを最優先に
		File dlFile = AirDataConfig.DstInfoFiles.DstRule.VERSION.getLocalFile(ctx, false);
		DstVersion latestVersion = assetsVersion;
		if (dlFile.exists()) {
			reader = null;
			try {
				reader = FileReader.createFromFile(dlFile);
				DstVersion dlVersion = load(reader, dlFile.getName(), true);
				if (dlVersion != null) {
					latestVersion = dlVersion;
				}
			} catch (IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		return latestVersion;
	}

	/**
	 * Returns the first data row with at least three fields whose first two parse as integers.
	 * Earlier malformed rows are logged and skipped, and reaching the end without such a row
	 * returns null.
	 */
	private static DstVersion load(FileReader reader, String fileName, boolean useDownloadFile) throws IOException {
		DstVersion ret = null;

		boolean first = true;
		while (true) {
			String strLine = reader.readLine();
			if (strLine == null) {
				ret = null;
				break;
			}

			// ヘッダ行は飛ばす
			if (first) {
				first = false;
				continue;
			}

			String[] arr = strLine.split(",");
			if (arr.length < MIN_LENGTH) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + strLine);
				continue;
			}

			String strAppVersion = arr[INDEX_APP_VERSION];
			String strWatchVersion = arr[INDEX_WATCH_VERSION];
			String strDispVersion = arr[INDEX_DISP_VERSION];
			try {
				int appVersion = Integer.parseInt(strAppVersion);
				int watchVersion = Integer.parseInt(strWatchVersion);

				int appVersionBcd = BleUtil.toBCDFromInt(appVersion);
				int watchVersionBcd = BleUtil.toBCDFromInt(watchVersion);

				// The byte casts keep only the low eight bits of each converted value, and
				// widening back to int sign-extends them, so a value with its top bit set is
				// stored as negative.
				ret = new DstVersion(fileName, useDownloadFile, (byte) appVersionBcd, (byte) watchVersionBcd,
						strDispVersion);
				break;
			} catch (NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + strLine, e);
			}
		}

		return ret;
	}

	/**
	 * DSTバージョンファイルの正当性をチェック
	 * @param file チェック対象ファイル
	 * @return -1：データ不正、それ以外：データ上のAppVersion
	 */
	public static int checkDstVersionFile(File file) {

		// -1 means rejected, whether the file is missing, malformed or mismatched.
		if (!file.exists()) {
			Log.w(Log.Tag.OTHER, "checkDstVersionFile() file is not found.");
			return -1;
		}

		// ファイルチェック
		AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
		int appVersion = -1;

		FileReader reader = null;
		String strLine = null;
		try {
			reader = FileReader.createFromFile(file);

			// The header's three integers are expected values: the first two must equal the data
			// row's app and watch versions, and the third must equal the character length of the
			// display version. For example, header "3,1,4" matches row "3,1,1.02".
			int[] size = new int[MIN_LENGTH];

			boolean first = true;
			while (true) {
				strLine = reader.readLine();
				if (strLine == null) {
					break;
				}

				String[] row = strLine.split(",");
				if (row.length < MIN_LENGTH) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + strLine);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}

				if (first) {
					// The header's third field must be an integer, or the NumberFormatException
					// marks the file FORMAT_ERR.
					size[INDEX_APP_VERSION] = Integer.parseInt(row[INDEX_APP_VERSION]);
					size[INDEX_WATCH_VERSION] = Integer.parseInt(row[INDEX_WATCH_VERSION]);
					size[INDEX_DISP_VERSION] = Integer.parseInt(row[INDEX_DISP_VERSION]);
					first = false;
					continue;
				}

				final int appVer = Integer.parseInt(row[INDEX_APP_VERSION]);
				final int watchVer = Integer.parseInt(row[INDEX_WATCH_VERSION]);
				final String dispVersion = row[INDEX_DISP_VERSION];

				final boolean matchApp = (size[INDEX_APP_VERSION] == appVer);
				final boolean matchWatch = (size[INDEX_WATCH_VERSION] == watchVer);
				final boolean matchDisp = (size[INDEX_DISP_VERSION] == dispVersion.length());

				boolean match = matchApp & matchWatch & matchDisp;

				result = match ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;

				if (match) {
					appVersion = BleUtil.toBCDFromInt(appVer);
				}
				// Only the first data row is checked. A header-only file ends as NO_DATA and
				// returns -1.
				break;
			}

		} catch (NumberFormatException e) {
			Log.w(Log.Tag.OTHER, "Unknown value:" + strLine, e);
			result = AirDataConfig.CheckFileResult.FORMAT_ERR;
		} catch (IOException e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		Log.d(Log.Tag.OTHER, "checkDstVersionFile() ret=" + appVersion);
		Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

		// On success this is the converted app version without the byte narrowing that load
		// applies.
		return appVersion;
	}
}
