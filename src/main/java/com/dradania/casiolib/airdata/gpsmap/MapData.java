package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;

import java.io.File;

/**
 * GPS地図のデータ.<br>
 * The file is the one named by the SETTING file, in the same directory. A name ending in ".txt"
 * holds the bytes as hexadecimal text (see {@link FileReader}); any other file is read as is.
 */
public final class MapData {

    /** ウォッチに送るデータ. */
    private final byte[] mData;

    private MapData(final byte[] data) {
        mData = data;
    }

    /**
     * ウォッチに送るデータを取得する.
     * @return データ
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * データファイルを読み込む.
     * @param context コンテキスト
     * @param usePreset true:アセットのプリセット、false:ダウンロードしたファイル
     * @param deviceType 機種
     * @param fileName データファイル名（設定ファイルの値）
     * @return 読み込んだデータ、読み込めない場合はnull
     */
    public static MapData load(final Context context, final boolean usePreset,
            final CasioLibUtil.DeviceType deviceType, final String fileName) {
        final byte[] data = AirDataConfig.readLocalData(context, usePreset, new File(AirDataConfig.GpsMapDataFiles.Map.getLocalDir(context, usePreset, deviceType), fileName));
        return (data == null) ? null : new MapData(data);
    }
}
