/*
 * Loads and validates a comma-separated DST selection table in which each data row holds a number,
 * a timezone offset in hours, a DST difference in hours and a DST rule number, and turns each row
 * into a four-byte record. loadDstSelections reads the downloaded copy only when the DstVersion
 * held by CasioLib came from a download. It falls back to the bundled asset when that read yields
 * no rows, and both paths go through load. checkDstSlectionFile validates a candidate file on its
 * own, treating the first line as per-column totals that the data rows must add up to.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DstSelections {
	/**
	 * Each entry is one record built by load, in file order; the list is held as passed to the
	 * constructor.
	 */
	private final List<byte[]> mData;

	public DstSelections(List<byte[]> data) {
		mData = data;
	}

	public int getSize() {
		return mData.size();
	}

	/**
	 * Returns the stored array itself, so a caller that writes to it changes later reads; index
	 * must lie in 0..getSize()-1 or List.get throws.
	 */
	public byte[] getData(int index) {
		return mData.get(index);
	}

	/**
	 * The result is built even when every source fails; if no valid row is read, it simply has
	 * size 0.
	 */
	public static DstSelections loadDstSelections(Context ctx) {
		List<byte[]> values = new ArrayList<byte[]>();

		// ダウンロードファイルをチェック
		final boolean uploadFile = CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile();
		// The download is read only when the version in use was itself taken from the download, so
		// selection data and version come from the same source.
		if (uploadFile) {
			File localFile = AirDataConfig.DstInfoFiles.DstRule.SELECTION.getLocalFile(ctx, false);
			if (localFile.exists()) {
				FileReader reader = null;
				try {
					reader = FileReader.createFromFile(localFile);
					load(reader, values);
				} catch (IOException e) {
					Log.w(Log.Tag.OTHER, "catch:", e);
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			}
		}

		// ダウンロードファイルからデータを得られなかった場合
		if (values.isEmpty()) {
			// This fallback also runs when the download exists but holds only a header or only
			// rejected rows, so such a file is replaced by the asset.
			FileReader reader = null;
			try {
				// 標準アセットを取得
				File assetsFile = AirDataConfig.DstInfoFiles.DstRule.SELECTION.getLocalFile(ctx, true);
				reader = FileReader.createFromAssets(ctx, assetsFile.getPath());
				load(reader, values);
			} catch (IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		return new DstSelections(values);
	}

	/**
	 * The first line is a header and is skipped. Rows with fewer than four fields, or with fields
	 * that fail to parse, are logged and dropped; fields beyond the fourth are ignored.
	 */
	private static void load(FileReader reader, List<byte[]> values) throws IOException {
		boolean first = true;
		while (true) {
			String strLine = reader.readLine();
			if (strLine == null) {
				break;
			}

			if (first) {
				first = false;
				continue;
			}

			String[] strTokens = strLine.split(",");
			if (strTokens.length < DST_SELECTION_VALUE_LENGTH) {
				Log.w(Log.Tag.OTHER, "Unknown DST Selection data:" + strLine);
				continue;
			}

			try {
				String strNo = strTokens[INDEX_NO];
				String strTimezone = strTokens[INDEX_TIMEZONE];
				String strDstDiff = strTokens[INDEX_DST_DIFF];
				String strDstRule = strTokens[INDEX_DST_RULE];

				byte[] data = new byte[DST_SELECTION_VALUE_LENGTH];
				data[0] = (byte)Integer.parseInt(strNo);
				// Offsets are stored in 15-minute units: "5.5" gives 330 minutes and 330/15 = 22,
				// while "-3.5" gives -210 and -14. Integer division truncates toward zero, so 0.2
				// hours (12 minutes) stores 0.
				data[1] = (byte)(parseHourToMinite(strTimezone) / DST_COMPARE_STEP_MINUTE);
				data[2] = (byte)(parseHourToMinite(strDstDiff) / DST_COMPARE_STEP_MINUTE);
				data[3] = (byte)Integer.parseInt(strDstRule);

				values.add(data);
			} catch (NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + strLine, e);
			}
		}
	}

	/**
	 * Rounds hours to whole minutes: "1.5" gives 90 and "-0.75" gives -45. Non-numeric text throws
	 * NumberFormatException.
	 */
	private static int parseHourToMinite(String value) throws NumberFormatException {
		return Math.round(Float.parseFloat(value) * 60);
	}

	/**
	 * DSTセレクションファイルの正当性をチェック
	 * @param file チェック対象ファイル
	 * @return true:適正ファイル, false:不正ファイル
	 */
	public static boolean checkDstSlectionFile(File file) {

		if (!file.exists()) {
			Log.w(Log.Tag.OTHER, "checkDstSlectionFile() file is not found.");
			return false;
		}

		// ファイルチェック
		AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;

		FileReader reader = null;
		String strLine = null;
		try {
			reader = FileReader.createFromFile(file);

			// size takes the header row parsed like a data row, and count sums each column over
			// the data rows; size[INDEX_NO] stays -1 when the file has no lines.
			int[] size = new int[DST_SELECTION_VALUE_LENGTH];
			int[] count = new int[DST_SELECTION_VALUE_LENGTH];

			Arrays.fill(size, -1);
			Arrays.fill(count, 0);

			boolean first = true;
			int excepNo = -1;
			while (true) {
				strLine = reader.readLine();
				if (strLine == null) {
					break;
				}

				String[] row = strLine.split(",");
				// Unlike load, the header is also held to four fields, and any short row fails the
				// whole file.
				if (row.length < DST_SELECTION_VALUE_LENGTH) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + strLine);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}

				if (first) {
					size[INDEX_NO] = Integer.parseInt(row[INDEX_NO]);
					size[INDEX_TIMEZONE] = parseHourToMinite(row[INDEX_TIMEZONE]);
					size[INDEX_DST_DIFF] = parseHourToMinite(row[INDEX_DST_DIFF]);
					size[INDEX_DST_RULE] = Integer.parseInt(row[INDEX_DST_RULE]);
					first = false;
					continue;
				}

				final int no = Integer.parseInt(row[INDEX_NO]);
				final int timezone = parseHourToMinite(row[INDEX_TIMEZONE]);
				final int dstDiff = parseHourToMinite(row[INDEX_DST_DIFF]);
				final int dstRule = Integer.parseInt(row[INDEX_DST_RULE]);

				count[INDEX_NO] += no;
				count[INDEX_TIMEZONE] += timezone;
				count[INDEX_DST_DIFF] += dstDiff;
				count[INDEX_DST_RULE] += dstRule;

				// Numbers must run 0, 1, 2, … without gaps or repeats and stay within 0..40, so at
				// most 41 data rows can pass.
				if (excepNo+1 != no || no < DST_MIN_NO || DST_MAX_NO < no) {
					Log.w(Log.Tag.OTHER, "invalid no:" + strLine);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				excepNo = no;

				// The timezone must lie within ±14 hours (±840 minutes).
				if (timezone < DST_MIN_TIME || DST_MAX_TIME < timezone) {
					Log.w(Log.Tag.OTHER, "invalid timezone:" + strLine);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}

				// The DST difference may only be 0, 0.5, 1 or 2 hours.
				if (dstDiff != 0 && dstDiff != 30 && dstDiff != 60 && dstDiff != 120) {
					Log.w(Log.Tag.OTHER, "invalid dst-diff:" + strLine);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}

				if (dstRule < DST_RULE_MIN_NO || DST_RULE_MAX_NO < dstRule) {
					Log.w(Log.Tag.OTHER, "invalid dst-rule:" + strLine);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
			}

			// Example: header "3,10.5,2,5" gives size [3,630,120,5]. Rows "0,5,1,2", "1,5.5,0,3"
			// and "2,0,1,0" give count [3,630,120,5], so the result is SUCCESS. An empty file
			// stays NO_DATA and yields false.
			if (size[INDEX_NO] != -1 && result != AirDataConfig.CheckFileResult.FORMAT_ERR) {
				boolean match = true;
				for (int i = 0; i < DST_SELECTION_VALUE_LENGTH; i++) {
					match &= (size[i] == count[i]);
				}
				result = match ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;

				// データサイズエラーのログ残す
				if (! match) {
					Log.w(Log.Tag.OTHER, "checkDstSlectionFile size=" + Arrays.toString(size) + ", count="
							+ Arrays.toString(count));
				}
			}

		} catch (NumberFormatException e) {
			// A parse failure in any row, header included, marks the file FORMAT_ERR.
			Log.w(Log.Tag.OTHER, "Unknown value:" + strLine, e);
			result = AirDataConfig.CheckFileResult.FORMAT_ERR;
		} catch (IOException e) {
			// An I/O failure leaves result at NO_DATA, so the file is rejected.
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		boolean ret = (result == AirDataConfig.CheckFileResult.SUCCESS);
		Log.d(Log.Tag.OTHER, "checkDstSlectionFile() ret=" + ret);
		Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

		return ret;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// 定数
	///////////////////////////////////////////////////////////////////////////////////
	/** 時差の格納単位（分） */
	static final int DST_COMPARE_STEP_MINUTE = 15;
	/** 番号の正常範囲（最小） */
	private static final int DST_MIN_NO = 0;
	/** 番号の正常範囲（最大） */
	private static final int DST_MAX_NO = 40;
	/** 時差最小値（分） */
	private static final int DST_MIN_TIME = -14*60;
	/** 時差最大値（分） */
	private static final int DST_MAX_TIME = 14*60;
	/** DSTルール番号正常範囲（最小） */
	private static final int DST_RULE_MIN_NO = 0;
	/** DSTルール番号正常範囲（最大） */
	private static final int DST_RULE_MAX_NO = 45;

	private static final int DST_SELECTION_VALUE_LENGTH = 4;
	private static final int INDEX_NO = 0;
	private static final int INDEX_TIMEZONE = 1;
	private static final int INDEX_DST_DIFF = 2;
	private static final int INDEX_DST_RULE = 3;
}
