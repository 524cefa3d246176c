/*
 * Holds the Mercator world map as a row-major byte grid of width × height cells, each cell a mark
 * code: 0 for sea and 1 to 42 for a GMT offset. The codes 100 and 101 are the ground and focused
 * values that MapModel writes to its rendered output. mOriginX and mOriginY give the pixel
 * positions of the Greenwich meridian and the equator, and MapModel reads them for coordinate
 * conversion. TIME_ZONE_MAP links offset text to mark codes, and getTimezoneString writes
 * minutes-from-GMT in the signed form that map accepts. Together the two turn a minute offset into
 * a mark code.
 */
package com.dradania.casiomap;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 地図情報（モノクロ）を保持するクラス
 * <p>
 * <li>Mercator図法で表示される世界地図データを保持する
 */
public class MapData {
    /**
     * 海
     */
    public static final byte MARK_SEA = 0;

    /**
     * エラー
     */
    public static final byte MARK_UNKNOWN = -1;

    /**
     * タイムゾーン（GMT-12:00）
     */
    public static final byte MARK_TZ_N12 = 1;

    /**
     * タイムゾーン（GMT-11:00）
     */
    public static final byte MARK_TZ_N11 = 2;

    /**
     * タイムゾーン（GMT-10:00）
     */
    public static final byte MARK_TZ_N10 = 3;

    /**
     * タイムゾーン（GMT-09:00）
     */
    public static final byte MARK_TZ_N9 = 4;

    /**
     * タイムゾーン（GMT-08:00）
     */
    public static final byte MARK_TZ_N8 = 5;

    /**
     * タイムゾーン（GMT-07:00）
     */
    public static final byte MARK_TZ_N7 = 6;

    /**
     * タイムゾーン（GMT-06:00）
     */
    public static final byte MARK_TZ_N6 = 7;

    /**
     * タイムゾーン（GMT-05:00）
     */
    public static final byte MARK_TZ_N5 = 8;

    /**
     * タイムゾーン（GMT-04:00）
     */
    public static final byte MARK_TZ_N4 = 9;

    /**
     * タイムゾーン（GMT-03:00）
     */
    public static final byte MARK_TZ_N3 = 10;

    /**
     * タイムゾーン（GMT-02:00）
     */
    public static final byte MARK_TZ_N2 = 11;

    /**
     * タイムゾーン（GMT-01:00）
     */
    public static final byte MARK_TZ_N1 = 12;

    /**
     * タイムゾーン（GMT±0:00）
     */
    public static final byte MARK_TZ_0 = 13;

    /**
     * タイムゾーン（GMT+01:00）
     */
    public static final byte MARK_TZ_1 = 14;

    /**
     * タイムゾーン（GMT+02:00）
     */
    public static final byte MARK_TZ_2 = 15;

    /**
     * タイムゾーン（GMT+03:00）
     */
    public static final byte MARK_TZ_3 = 16;

    /**
     * タイムゾーン（GMT+04:00）
     */
    public static final byte MARK_TZ_4 = 17;

    /**
     * タイムゾーン（GMT+05:00）
     */
    public static final byte MARK_TZ_5 = 18;

    /**
     * タイムゾーン（GMT+06:00）
     */
    public static final byte MARK_TZ_6 = 19;

    /**
     * タイムゾーン（GMT+07:00）
     */
    public static final byte MARK_TZ_7 = 20;

    /**
     * タイムゾーン（GMT+08:00）
     */
    public static final byte MARK_TZ_8 = 21;

    /**
     * タイムゾーン（GMT+09:00）
     */
    public static final byte MARK_TZ_9 = 22;

    /**
     * タイムゾーン（GMT+10:00）
     */
    public static final byte MARK_TZ_10 = 23;

    /**
     * タイムゾーン（GMT+11:00）
     */
    public static final byte MARK_TZ_11 = 24;

    /**
     * タイムゾーン（GMT+12:00）
     */
    public static final byte MARK_TZ_12 = 25;

    /**
     * タイムゾーン（GMT+13:00）
     */
    public static final byte MARK_TZ_13 = 26;

    /**
     * タイムゾーン（GMT+14:00）
     */
    public static final byte MARK_TZ_14 = 27;

    /**
     * タイムゾーン（GMT-09:30）
     */
    public static final byte MARK_TZ_N9_H = 28;

    /**
     * タイムゾーン（GMT-04:30）
     */
    public static final byte MARK_TZ_N4_H = 29;

    /**
     * タイムゾーン（GMT-03:30）
     */
    public static final byte MARK_TZ_N3_H = 30;

    /**
     * タイムゾーン（GMT+03:30）
     */
    public static final byte MARK_TZ_3_H = 31;

    /**
     * タイムゾーン（GMT+04:30）
     */
    public static final byte MARK_TZ_4_H = 32;

    /**
     * タイムゾーン（GMT+05:30）
     */
    public static final byte MARK_TZ_5_H = 33;

    /**
     * タイムゾーン（GMT+05:45）
     */
    public static final byte MARK_TZ_5_3Q = 34;

    /**
     * タイムゾーン（GMT+06:30）
     */
    public static final byte MARK_TZ_6_H = 35;

    /**
     * タイムゾーン（GMT+08:45）
     */
    public static final byte MARK_TZ_8_3Q = 36;

    /**
     * タイムゾーン（GMT+09:30）
     */
    public static final byte MARK_TZ_9_H = 37;

    /**
     * タイムゾーン（GMT+10:30）
     */
    public static final byte MARK_TZ_10_H = 38;

    /**
     * タイムゾーン（GMT+11:30）
     */
    public static final byte MARK_TZ_11_H = 39;

    /**
     * タイムゾーン（GMT+12:30）
     */
    public static final byte MARK_TZ_12_H = 40;

    /**
     * タイムゾーン（GMT+12:45）
     */
    public static final byte MARK_TZ_12_3Q = 41;

    /**
     * タイムゾーン（GMT+08:30）
     */
    public static final byte MARK_TZ_8_H = 42;

    /**
     * タイムエリアの接地面
     */
    public static final byte MARK_GROUND = 100;

    /**
     * タイムエリアの接地面のうち、フォーカスされているところ
     */
    public static final byte MARK_FOCUSED = 101;

    /** 地図データ */
    public final byte[] mMap;

    /**
     * X軸方向へのズレ量
     * <li> 原点からグリニッジ子午線までの距離(dot)
     */
    public int mOriginX = 0;

    /**
     * Y軸方向へのズレ量
     * <li> 原点から赤道までの距離(dot)
     */
    public int mOriginY = 0;

    /** 地図サイズの幅 */
    public final int mWidth;
    /** 地図サイズの高さ */
    public final int mHeight;

    /**
     * Keys are offset strings in hours or hours:minutes, with and without a leading plus; values
     * are mark codes. The map is public and mutable, and every caller shares it.
     */
    public static final Map<String, Byte> TIME_ZONE_MAP;
    static {
        // LinkedHashMap keeps insertion order, so iteration walks whole hours, then unsigned
        // fractional offsets, then the plus-prefixed forms.
        TIME_ZONE_MAP = new LinkedHashMap<String, Byte>();
        
        // GMT-00:00
        TIME_ZONE_MAP.put("-12", MARK_TZ_N12);
        // Whole-hour codes run in order from -12 to +14, so code = hours + 13: "-11" gives 2 and
        // "9" gives 22.
        TIME_ZONE_MAP.put("-11", MARK_TZ_N11);
        TIME_ZONE_MAP.put("-10", MARK_TZ_N10);
        TIME_ZONE_MAP.put("-9", MARK_TZ_N9);
        TIME_ZONE_MAP.put("-8", MARK_TZ_N8);
        TIME_ZONE_MAP.put("-7", MARK_TZ_N7);
        TIME_ZONE_MAP.put("-6", MARK_TZ_N6);
        TIME_ZONE_MAP.put("-5", MARK_TZ_N5);
        TIME_ZONE_MAP.put("-4", MARK_TZ_N4);
        TIME_ZONE_MAP.put("-3", MARK_TZ_N3);
        TIME_ZONE_MAP.put("-2", MARK_TZ_N2);
        TIME_ZONE_MAP.put("-1", MARK_TZ_N1);
        TIME_ZONE_MAP.put("0", MARK_TZ_0);
        // GMT+00:00
        TIME_ZONE_MAP.put("1", MARK_TZ_1);
        // These are the unsigned positive keys; the plus-prefixed block below maps the same
        // offsets to the same codes.
        TIME_ZONE_MAP.put("2", MARK_TZ_2);
        TIME_ZONE_MAP.put("3", MARK_TZ_3);
        TIME_ZONE_MAP.put("4", MARK_TZ_4);
        TIME_ZONE_MAP.put("5", MARK_TZ_5);
        TIME_ZONE_MAP.put("6", MARK_TZ_6);
        TIME_ZONE_MAP.put("7", MARK_TZ_7);
        TIME_ZONE_MAP.put("8", MARK_TZ_8);
        TIME_ZONE_MAP.put("9", MARK_TZ_9);
        TIME_ZONE_MAP.put("10", MARK_TZ_10);
        TIME_ZONE_MAP.put("11", MARK_TZ_11);
        TIME_ZONE_MAP.put("12", MARK_TZ_12);
        TIME_ZONE_MAP.put("13", MARK_TZ_13);
        TIME_ZONE_MAP.put("14", MARK_TZ_14);
        // GMT-00:30
        TIME_ZONE_MAP.put("-9:30", MARK_TZ_N9_H);
        TIME_ZONE_MAP.put("-4:30", MARK_TZ_N4_H);
        TIME_ZONE_MAP.put("-3:30", MARK_TZ_N3_H);
        // GMT+00:30
        TIME_ZONE_MAP.put("3:30", MARK_TZ_3_H);
        // Fractional offsets use codes 28 and up, not in offset order: "8:30" is 42 while "8:45"
        // is 36.
        TIME_ZONE_MAP.put("4:30", MARK_TZ_4_H);
        TIME_ZONE_MAP.put("5:30", MARK_TZ_5_H);
        TIME_ZONE_MAP.put("5:45", MARK_TZ_5_3Q);
        TIME_ZONE_MAP.put("6:30", MARK_TZ_6_H);
        TIME_ZONE_MAP.put("8:30", MARK_TZ_8_H);
        TIME_ZONE_MAP.put("8:45", MARK_TZ_8_3Q);
        TIME_ZONE_MAP.put("9:30", MARK_TZ_9_H);
        TIME_ZONE_MAP.put("10:30", MARK_TZ_10_H);
        TIME_ZONE_MAP.put("11:30", MARK_TZ_11_H);
        TIME_ZONE_MAP.put("12:30", MARK_TZ_12_H);
        TIME_ZONE_MAP.put("12:45", MARK_TZ_12_3Q);
        
        // GMT±0:00
        TIME_ZONE_MAP.put("+0", MARK_TZ_0);
        // GMT+00:00
        TIME_ZONE_MAP.put("+1", MARK_TZ_1);
        // These plus-prefixed keys match what getTimezoneString emits for positive offsets, e.g.
        // "+9" for 540 minutes.
        TIME_ZONE_MAP.put("+2", MARK_TZ_2);
        TIME_ZONE_MAP.put("+3", MARK_TZ_3);
        TIME_ZONE_MAP.put("+4", MARK_TZ_4);
        TIME_ZONE_MAP.put("+5", MARK_TZ_5);
        TIME_ZONE_MAP.put("+6", MARK_TZ_6);
        TIME_ZONE_MAP.put("+7", MARK_TZ_7);
        TIME_ZONE_MAP.put("+8", MARK_TZ_8);
        TIME_ZONE_MAP.put("+9", MARK_TZ_9);
        TIME_ZONE_MAP.put("+10", MARK_TZ_10);
        TIME_ZONE_MAP.put("+11", MARK_TZ_11);
        TIME_ZONE_MAP.put("+12", MARK_TZ_12);
        TIME_ZONE_MAP.put("+13", MARK_TZ_13);
        TIME_ZONE_MAP.put("+14", MARK_TZ_14);
        // GMT+00:30
        TIME_ZONE_MAP.put("+3:30", MARK_TZ_3_H);
        // "+5:45" here is what getTimezoneString gives for 345 minutes.
        TIME_ZONE_MAP.put("+4:30", MARK_TZ_4_H);
        TIME_ZONE_MAP.put("+5:30", MARK_TZ_5_H);
        TIME_ZONE_MAP.put("+5:45", MARK_TZ_5_3Q);
        TIME_ZONE_MAP.put("+6:30", MARK_TZ_6_H);
        TIME_ZONE_MAP.put("+8:30", MARK_TZ_8_H);
        TIME_ZONE_MAP.put("+8:45", MARK_TZ_8_3Q);
        TIME_ZONE_MAP.put("+9:30", MARK_TZ_9_H);
        TIME_ZONE_MAP.put("+10:30", MARK_TZ_10_H);
        TIME_ZONE_MAP.put("+11:30", MARK_TZ_11_H);
        TIME_ZONE_MAP.put("+12:30", MARK_TZ_12_H);
        TIME_ZONE_MAP.put("+12:45", MARK_TZ_12_3Q);
    }

    /**
     * 地図情報を構築する。
     * @param width 地図サイズの幅
     * @param height 地図サイズの高さ
     */
    public MapData(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Java zero-fills the new array, so every cell starts as MARK_SEA until the caller writes
        // marks; a cell is addressed as y * width + x.
        mMap = new byte[mWidth * mHeight];
    }

    /**
     * Takes minutes from GMT; 330 gives "+5:30", 540 gives "+9" and -570 gives "-9:30", forms that
     * getTimezone can look up.
     */
    public static String getTimezoneString(int timezone) {
        // Integer division truncates toward zero, so -570 / 60 is -9, not -10.
        int i = timezone / 60;
        // Java's % keeps the sign of the dividend, so without abs -570 % 60 would be -30; abs
        // gives 30.
        int j = Math.abs(timezone) % 60;
        // %+d always writes a sign, including "+0" for zero, and %02d pads minutes to two digits,
        // e.g. 5 becomes "05".
        return j == 0
                ? String.format(Locale.ENGLISH, "%+d", new Object[] { Integer.valueOf(i) })
                : String.format(Locale.ENGLISH, "%+d:%02d", new Object[] {
                        Integer.valueOf(i), Integer.valueOf(j)
                });
    }

    /**
     * Looks the text up in TIME_ZONE_MAP and returns the mark code as an int; "5:30" and "+5:30"
     * both give 33.
     */
    public static int getTimezone(String s) {
        if (TIME_ZONE_MAP.containsKey(s)) {
            return TIME_ZONE_MAP.get(s).byteValue();
        } else {
            // Unknown text, such as null, "+05:30" or "GMT+9", returns -1, the same value as
            // MARK_UNKNOWN.
            return -1;
        }
    }
}
