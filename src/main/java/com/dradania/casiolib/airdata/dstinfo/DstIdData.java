package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;

import java.io.File;

/**
 * DST IDデータ.<br>
 * TzLibのDST IDからDSTルール番号（DST ID）への対応表。ウォッチにはDSTルールの後ろに付けて送る。<br>
 * The data is a list of 3-byte records: the TzLib DST ID as 16 bits little endian, then the DST
 * rule number. The file is the one named by the DST ID setting; a name ending in ".txt" holds the
 * bytes as hexadecimal text (see {@link FileReader}).
 */
public final class DstIdData {

    /** 1レコードのバイト数. */
    private static final int RECORD_LENGTH = 3;
    private static final int INDEX_TZLIB_DST_ID_LOW = 0;
    private static final int INDEX_TZLIB_DST_ID_HIGH = 1;
    private static final int INDEX_DST_RULE = 2;

    /** 対応表に無いDST IDのDSTルール番号（DSTなし）. */
    private static final int DST_RULE_NONE = 0;

    /** ウォッチに送るデータ. */
    private final byte[] mData;

    private DstIdData(final byte[] data) {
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
     * TzLibのDST IDに対応するDSTルール番号を取得する.
     * @param tzLibDstId TzLibのDST ID
     * @return DSTルール番号。対応表に無い場合は0（DSTなし）
     */
    public int getDstIdFromTzLibDstId(final Integer tzLibDstId) {
        if (tzLibDstId == null) {
            return DST_RULE_NONE;
        }
        // The first record with the ID wins. A trailing partial record is ignored.
        for (int i = 0; i + RECORD_LENGTH <= mData.length; i += RECORD_LENGTH) {
            final int id = (mData[i + INDEX_TZLIB_DST_ID_LOW] & 0xFF)
                    | ((mData[i + INDEX_TZLIB_DST_ID_HIGH] & 0xFF) << 8);
            if (id == tzLibDstId.intValue()) {
                return mData[i + INDEX_DST_RULE] & 0xFF;
            }
        }
        return DST_RULE_NONE;
    }

    /**
     * 機種のDST IDデータを読み込む.<br>
     * バージョン、設定の読み込みと同じく、ダウンロードしたファイルを優先し、無ければプリセットを読み込む。
     * @param context コンテキスト
     * @param deviceType 機種
     * @return DST IDデータ、読み込めない場合はnull
     */
    public static DstIdData load(final Context context, final CasioLibUtil.DeviceType deviceType) {
        // The version decides the source, so version, setting and data always come from the same
        // place.
        final DstIdVersion version = DstIdVersion.load(context, deviceType);
        if (version == null) {
            return null;
        }
        final DstIdSetting setting = DstIdSetting.load(context, version.isUsePreset(), deviceType);
        if (setting == null) {
            return null;
        }
        return load(context, version.isUsePreset(), deviceType, setting.getFileName());
    }

    /**
     * DST IDデータファイルを読み込む.
     * @param context コンテキスト
     * @param usePreset true:アセットのプリセット、false:ダウンロードしたファイル
     * @param deviceType 機種
     * @param fileName データファイル名（設定ファイルの値）
     * @return DST IDデータ、読み込めない場合はnull
     */
    public static DstIdData load(final Context context, final boolean usePreset,
            final CasioLibUtil.DeviceType deviceType, final String fileName) {
        final byte[] data = AirDataConfig.readLocalData(context, usePreset, new File(AirDataConfig.DstInfoFiles.DstId.getLocalDir(context, usePreset, deviceType), fileName));
        return (data == null) ? null : new DstIdData(data);
    }
}
