/*
 * Reads text line by line through a wrapped BufferedReader opened from an app asset or a file, and
 * offers static helpers that load a whole asset or file as bytes. The helpers choose how to parse
 * by file name: a name ending in ".txt" is read as lines of space-separated hexadecimal values,
 * one byte each, and any other file is copied byte for byte. Instances come only from the
 * createFrom factories; whoever holds one must call close.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * TXTファイルからバイト情報を取得するクラス.<br>
 * TXTファイルからバイト情報を取得する利用目的がある.<br>
 * <br>
 */
public class FileReader {

	/** データを読み込むBUFFEREDリーダー. */
	private BufferedReader mBufferedReader = null;

	/**
	 * コンストラクタ.<br>
	 * 
	 * @param aBufferedReader
	 *            BUFFEREDリーダー情報
	 */
	private FileReader(BufferedReader aBufferedReader) {
		mBufferedReader = aBufferedReader;
	}

	/**
	 * ファイルから一行読む.<br>
	 * 
	 * @return 読み取った行
	 * @throws IOException
	 *             入出力例外
	 */
	public String readLine() throws IOException {
		// After close the reader is null, so readLine then returns null, the same result as end of
		// stream.
		if (mBufferedReader == null) {
			return null;
		}
		return mBufferedReader.readLine();
	}

	/**
	 * ファイルを閉じる.<br>
	 */
	public void close() {
		if (mBufferedReader != null) {
			try {
				mBufferedReader.close();
				// The reference is cleared only after a successful close; if close throws, the
				// reader is kept and a later close tries again.
				mBufferedReader = null;
			} catch (IOException e) {
				// 何も処理しない
			}
		}
	}

	/**
	 * ASSETSファイルからクラスを生成する.<br>
	 * 
	 * @param aContext
	 *            コンテキスト
	 * @param aFilePath
	 *            アセットファイルパス
	 * @return ファイルリーダークラス
	 * @throws IOException
	 *             入出力例外
	 */
	public static FileReader createFromAssets(Context aContext, String aFilePath) throws IOException {
		AssetManager am = aContext.getAssets();
		InputStream is = am.open(aFilePath);
		// InputStreamReader uses the platform default charset, because none is given.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		FileReader lf = new FileReader(br);
		// The returned reader owns the asset stream; nothing here closes it.
		return lf;
	}

	/**
	 * ファイルからクラスを生成する.<br>
	 * 
	 * @param aFile
	 *            ファイルパス
	 * @return ファイルリーダークラス
	 * @throws IOException
	 *             入出力例外
	 */
	public static FileReader createFromFile(File aFile) throws IOException {
		FileInputStream fis = new FileInputStream(aFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		FileReader lf = new FileReader(br);
		return lf;
	}

	/**
	 * Assets内のファイルからデータ情報を全て取得する.<br>
	 * 
	 * @param aContext
	 *            アプリケーションコンテキスト
	 * @param aFilePath
	 *            Assetsファイルパス
	 * @return 取得したデータ
	 * @throws IOException
	 *             入出力例外
	 */
	public static byte[] readAllDataFromAssets(Context aContext, String aFilePath) throws IOException {
		AssetManager am = aContext.getAssets();
		InputStream is = am.open(aFilePath);
		byte[] retdata;
		try {
			// The parse mode depends only on the ".txt" suffix, not on the content.
			if (isTextFile(aFilePath)) {
				retdata = readAllDataFromTextFile(is);
			} else {
				retdata = readAllData(is);
			}
		} finally {
			// The finally block closes the stream even when parsing throws.
			is.close();
		}
		return retdata;
	}

	/**
	 * ファイルからデータ情報を全て取得する.<br>
	 * 
	 * @param aFile
	 *            ファイルパス
	 * @return 取得したデータ
	 * @throws IOException
	 *             入出力例外
	 */
	public static byte[] readAllDataFromFile(File aFile) throws IOException {
		InputStream is = new FileInputStream(aFile);
		byte[] retdata;
		try {
			if (isTextFile(aFile.getName())) {
				retdata = readAllDataFromTextFile(is);
			} else {
				retdata = readAllData(is);
			}
		} finally {
			is.close();
		}
		return retdata;
	}

	/**
	 * 指定したインプットストリームから全て取得する.<br>
	 * 
	 * @param aInputStream
	 *            インプットストリーム
	 * @return 読み取ったデータ
	 * @throws IOException
	 *             入出力例外
	 */
	private static byte[] readAllData(InputStream aInputStream) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(aInputStream);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (true) {
			// Reads in chunks of 1024 bytes; -1 marks the end of the stream.
			int r = bis.read(buf);
			if (r == -1) {
				break;
			}
			// Only the r bytes actually read are copied, so a short last chunk adds no stale data.
			baos.write(buf, 0, r);
		}
		baos.close();
		bis.close();
		return baos.toByteArray();
	}

	/**
	 * 指定したインプットストリームから（テキストファイルとして）全て取得する.<br>
	 * 各行は空白区切りの16進数値として解釈する.<br>
	 * 
	 * @param aInputStream
	 *            インプットストリーム
	 * @return 読み取ったデータ
	 * @throws IOException
	 *             入出力例外
	 */
	private static byte[] readAllDataFromTextFile(InputStream aInputStream) throws IOException {
		BufferedReader lb = new BufferedReader(new InputStreamReader(aInputStream));
		// The wrapper is not closed here; the caller's finally closes the underlying stream.
		FileReader lf = new FileReader(lb);
		ArrayList<Byte> bytedata = new ArrayList<Byte>();
		while (true) {
			String l = lf.readLine();
			if (l == null) {
				break;
			}
			// The line is split on single spaces. An empty line, a leading space, or a doubled
			// space produces an empty token, and Integer.parseInt then throws
			// NumberFormatException.
			String[] bytestr = l.split(" ", 0);
			for (String s : bytestr) {
				// The cast keeps the low 8 bits: "7f" gives 127, "FF" gives 255, which becomes -1,
				// and "1FF" gives 511, which also becomes -1.
				byte b = (byte) Integer.parseInt(s, 16);
				bytedata.add(b);
			}
		}
		// The boxed list is copied into a primitive array of the same length, and an input with no
		// lines gives an empty array.
		byte[] retdata = new byte[bytedata.size()];
		for (int idx = 0; idx < retdata.length; idx++) {
			retdata[idx] = bytedata.get(idx);
		}
		return retdata;
	}

	/**
	 * 指定したファイル名がテキストファイルであるかを判断する.<br>
	 * 指定したファイル名がテキストファイルであるかを判断し、テキストファイルならtrueを返す.<br>
	 * 
	 * @param aFilePath
	 *            ファイルパス(ファイル名+拡張子)
	 * @return テキストファイルなら「true」
	 */
	private static boolean isTextFile(String aFilePath) {
		if (aFilePath != null) {
			// The suffix test is case-sensitive, so "data.TXT" is read as binary.
			if (aFilePath.endsWith(".txt")) {
				return true;
			}
		}
		return false;
	}
}
