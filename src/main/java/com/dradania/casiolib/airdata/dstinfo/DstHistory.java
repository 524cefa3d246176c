/*
 * Loads DST history rows (comma-separated lines of six fields after one header line) into a
 * holder, and validates a candidate history file. loadDstHistory prefers the downloaded copy when
 * the DST version says to use it. It falls back to the bundled asset whenever no row was
 * collected, and both paths feed the shared private load routine. checkDstHistoryFile works on its
 * own: it treats the header as six expected per-column character totals and compares them with the
 * lengths summed over the next two lines.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DST ヒストリクラス
 * 
 * DST ヒストリファイルの内容を保持する
 */
public final class DstHistory {
    /**
     * コンストラクタ
     * 
     * @param data DST ヒストリデータリスト（null禁止）
     */
    private DstHistory(List<String[]> data) {
        // Stored as given; the only caller passes a list it has just built and keeps no other
        // reference to.
        mData = data;
    }

    /**
     * DST ヒストリのサイズ(行数)を取得する
     * 
     * @return 行数
     */
    public int getSize() {
        return mData.size();
    }

    /**
     * DST ヒストリの指定行のデータを取得する
     * 
     * @param i	インデックス
     * @return データ配列
     */
    public String[] getData(int i) {
        // Returns the stored array itself, so a caller that changes its elements changes what
        // later calls see; an i outside 0..getSize()-1 makes the list throw
        // IndexOutOfBoundsException.
        return mData.get(i);
    }

    /**
     * Serves as the exact field count load needs to keep a row, and as the number of columns
     * checkDstHistoryFile totals.
     */
    private static final int DST_HISTORY_VALUE_LENGTH = 6;	// DSTヒストリファイルの値の数

    private final List<String[]> mData;		// DST ヒストリファイルの値のリスト


    /**
     * DST ヒストリファイルを読み込み、DST ヒストリオブジェクトを取得する
     * @param context コンテキスト
     * @return DST ヒストリオブジェクト
     */
    public static DstHistory loadDstHistory(final Context context) {
        List<String[]> data = new ArrayList<String[]>();

        // DST ヒストリファイルの読み込み
        //  - DB内のファイルを優先する
        if (CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile()) {
            // The false argument asks for the downloaded copy's location, unlike the true used
            // below to get the asset path.
            File dstRuleFileInDatabase = AirDataConfig.DstInfoFiles.DstRule.HISTORY.getLocalFile(context, false);

            if (dstRuleFileInDatabase.exists()) {
                FileReader fileReader = null;

                try {
                    fileReader = FileReader.createFromFile(dstRuleFileInDatabase);
                    // If reading fails partway, rows already added stay in data, so the asset
                    // fallback is skipped and a partial history is returned.
                    DstHistory.load(fileReader, data);

                } catch (IOException ex) {
                    Log.w(Tag.OTHER, "catch:", ex);
                } finally {
                    if (fileReader != null) {
                        fileReader.close();
                    }
                }
            }
        }

        // 読み込めなかった場合はアセットのファイルを読み込む
        if (data.isEmpty()) {
            FileReader fileReader = null;

            try {
                fileReader = FileReader.createFromAssets(context, AirDataConfig.DstInfoFiles.DstRule.HISTORY.getLocalFile(context, true).getPath());
                DstHistory.load(fileReader, data);
            } catch (IOException ex) {
                Log.w(Tag.OTHER, "catch:", ex);
            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }
        }

        return new DstHistory(data);
    }

    /**
     * DST ヒストリファイルの読み込み
     * @param fileReader DST ヒストリファイルの FileReader
     * @param data       DST ヒストリリスト
     * @throws IOException ファイルの読込エラーが発生
     */
    private static void load(final FileReader fileReader, final List<String[]> data) throws IOException {

        boolean isFirstLine = true;
        String line;
        // The first line is a header and is never stored; every later line becomes one row if it
        // splits into exactly six fields.
        while ((line = fileReader.readLine()) != null) {
            // 先頭行はスキップ
            if (isFirstLine) {
                // １行目のみ、次の行もチェックするため
                isFirstLine = false;
                continue;
            }

            // String.split drops trailing empty strings, so a line such as "a,b,c,d,e," gives five
            // fields and is rejected, while an empty middle field as in "a,,c,d,e,f" still counts
            // as six.
            String[] ruleData = line.split(",");

            if (ruleData.length != DST_HISTORY_VALUE_LENGTH) {
                Log.w(Tag.OTHER, "Unknown DST History data:" + line);
                continue;
            }

            data.add(ruleData);
        }

    }


    /**
     * DST ヒストリファイルチェック
     * 
     * @param file DST ヒストリファイル
     * @return true/false: OK/NG
     */
    public static boolean checkDstHistoryFile(final File file) {
        boolean ret = false;

        // ファイルが存在しなければ処理終了
        if (!file.exists()) {
            Log.w(Tag.OTHER, "checkDstHistoryFile() file is not found.");
            return false;
        }

        CheckFileResult result = CheckFileResult.NO_DATA;

        FileReader fileReader = null;
        String line = null;

        try {
            fileReader = FileReader.createFromFile(file);

            // fileMaxLength holds the header's six numbers, with -1 left in slot 0 meaning no line
            // was read; fileMaxLengthCheck accumulates the data fields' lengths.
            int fileMaxLength[] = new int[DST_HISTORY_VALUE_LENGTH];
            int fileMaxLengthCheck[] = new int[DST_HISTORY_VALUE_LENGTH];
            Arrays.fill(fileMaxLength, -1);
            Arrays.fill(fileMaxLengthCheck, 0);
            int count = 0;

            while ((line = fileReader.readLine()) != null) {

                String[] splitedLine = line.split(",");

                // Lines with more than six fields pass this check, although load keeps only rows
                // with exactly six.
                if (splitedLine.length < DST_HISTORY_VALUE_LENGTH) {
                    Log.w(Tag.OTHER, "Unknown value:" + line);
                    result = CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (count == 0)
                {
                    for (int i=0; i<DST_HISTORY_VALUE_LENGTH; i++) {
                        // parseInt accepts only plain decimal, so a header value like "0x10"
                        // throws NumberFormatException and gives FORMAT_ERR.
                        fileMaxLength[i] = Integer.parseInt(splitedLine[i]);
                    }
                }
                else
                {
                    for (int i = 0; i < DST_HISTORY_VALUE_LENGTH; i++)
                    {
                        fileMaxLengthCheck[i] += splitedLine[i] == null ? 0 : splitedLine[i].length();
                    }
                }
                // 1行目+2行
                if(++count > 2)
                {
                    break;
                }
            }

            boolean successAll = true;

            // Skipped when no line was read (slot 0 still -1) or a short line was found, leaving
            // NO_DATA or FORMAT_ERR and so a false result.
            if(fileMaxLength[0] != -1 && result != CheckFileResult.FORMAT_ERR) {
                for (int i = 0; i < DST_HISTORY_VALUE_LENGTH; i++) {
                    successAll &= fileMaxLength[i] == fileMaxLengthCheck[i];
                }

                if (successAll) {
                    // 成功
                    result = CheckFileResult.SUCCESS;
                } else {
                    // データ大きさ異常
                    result = CheckFileResult.SIZE_CHECK_ERR;
                }

                if(!successAll)
                {
                    Log.w(Tag.OTHER, "checkDstRuleFile size=" + Arrays.toString(fileMaxLength) + ", count=" + Arrays.toString(fileMaxLengthCheck));
                }
            }
        } catch (NumberFormatException ex) {
            result = CheckFileResult.FORMAT_ERR;
            Log.w(Tag.OTHER, "Unknown value:" + line, ex);
        } catch (IOException ex) {
            // SUCCESS is only set after the loop, so a read error in the loop leaves result as
            // NO_DATA or FORMAT_ERR and the method returns false.
            Log.w(Tag.OTHER, "catch:", ex);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        if (result == CheckFileResult.SUCCESS) {
            ret = true;
        }

        Log.d(Tag.OTHER, "checkDstHistoryFile() ret=" + ret);
        Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

        return ret;
    }

}
