/*
 * Holds one world-time city entry: type, number, raw name bytes, offset from GMT in minutes,
 * coordinates and group, plus a tag that can be set later. Every constructor ends in the
 * six-argument one, which copies the name bytes and decodes them once with convertBytesToString,
 * so getCityName always returns that cached string. equals treats two entries as the same when
 * every field except the tag matches, with coordinates compared at truncated precision by
 * compareCoordinates. hashCode uses the same fields minus the coordinates, so it stays consistent
 * with that looser coordinate match.
 */
package com.dradania.casiomap;

import java.util.Arrays;

/**
 * 都市情報を扱うクラス
 */
public final class CityInfo {

    private final CityType mCityType;
    private final int mCityNo;
    /**
     * Null when the constructor got a null or zero-length array; otherwise the constructor's own
     * copy.
     */
    private final byte[] mCityName;
    /**
     * Decoded once at construction; it is "" rather than null when no byte decodes.
     */
    private final String mCityNameCache;
    private final int mTimeZone;
    private final LatLng mLatLng;
    /**
     * The only field that can change after construction; equals, hashCode and the copy constructor
     * all ignore it.
     */
    private String mTag;
    private final int mGroup;

    /** QW3459 環境依存文字：0x80～0x93 */
    private static final String[] QW3459_SPECIFIC_CHARS = new String[] {
            "\uffe5", ":", "\u226a", "", "-",
            "", "", "\u00b1", "'", "",
            ",", "\u226b", "\u25c6", "\u266a", "",
            "", "\u3010", "\u3011", "\u25c0\ufe0e", "\u25b6\ufe0e"
    };

    /**
     * A byte c in 0x80..0x93 reads QW3459_SPECIFIC_CHARS[c - 0x80], so the table must hold exactly
     * 20 entries, indexes 0..19.
     */
    private static final int QW3459_SPECIFIC_CHARS_BEGIN = 0x80;
    private static final int QW3459_SPECIFIC_CHARS_END = 0x93;

    /**
     * 訪問地種別
     */
    public static enum CityType {
        WT_CITY, MY_POINT, CURRENT_LOCATION;
    }

    /**
     * 座標指定クラス
     */
    public static class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * 世界時計機能の訪問都市化登録による都市情報を構築する。
     *
     * @param cityType 訪問地種別
     * @param cityNo 都市（訪問地）No
     * @param cityName 都市（訪問地）名
     * @param timeZone タイムゾーン（分；GMT からの時差）
     * @param latLng 座標
     * @param group グループID
     */
    public CityInfo(CityType cityType, int cityNo, byte[] cityName, int timeZone,
            LatLng latLng, int group) {
        mCityType = cityType;
        mCityNo = cityNo;
        // Null and empty input both end up as null, so getCityNameBytes never returns a
        // zero-length array.
        mCityName = (cityName != null && cityName.length > 0) ? Arrays.copyOf(cityName,
                cityName.length) : null;
        mCityNameCache = convertBytesToString(mCityName);
        mTimeZone = timeZone;
        mLatLng = latLng;
        mGroup = group;
    }

    /**
     * 世界時計機能の訪問都市化登録による都市情報を構築する。
     *
     * @param cityNo 都市(訪問地)No
     * @param cityName 都市(訪問地)名
     * @param timeZone タイムゾーン（分　GMT からの時差）
     * @param latLng 座標
     * @param group グループID
     */
    public CityInfo(int cityNo, byte[] cityName, int timeZone, LatLng latLng, int group) {
        this(CityType.WT_CITY, cityNo, cityName, timeZone, latLng, group);
    }

    /**
     * コピーコンストラクタ
     *
     * @param org コピー元
     */
    public CityInfo(CityInfo org) {
        // The tag is not passed on, so the copy starts with a null tag; the name array is copied
        // again by the main constructor.
        this(org.mCityType, org.mCityNo, org.mCityName, org.mTimeZone, org.mLatLng, org.mGroup);
    }

    /**
     * 訪問地種別を取得する。
     *
     * @return 訪問地種別
     */
    public CityType getCityType() {
        return mCityType;
    }

    /**
     * 都市(訪問地)Noを取得する。
     *
     * @return 都市(訪問地)No
     */
    public int getCityNo() {
        return mCityNo;
    }

    /**
     * 都市(訪問地)名を取得する。
     *
     * @return 都市(訪問地)名
     */
    public String getCityName() {
        return mCityNameCache;
    }

    /**
     * 都市(訪問地)名を取得する。
     *
     * @return 都市(訪問地)名
     */
    public byte[] getCityNameBytes() {
        // Returns the array held by this instance, not a fresh copy; getCityName keeps the string
        // decoded at construction.
        return mCityName;
    }

    /**
     * タイムゾーン（分：GMTからの時差）を取得する。
     *
     * @return タイムゾーン（分：GMTからの時差）
     */
    public int getTimeZone() {
        return mTimeZone;
    }

    /**
     * タイムゾーン文字列（時差）を取得する。
     *
     * @return タイムゾーン文字列（「＋（時間）」または「-（時間）」）
     */
    public String getTimeZoneString() {
        return MapData.getTimezoneString(getTimeZone());
    }

    /**
     * 座標を取得する。
     *
     * @return 座標
     */
    public LatLng getLatLng() {
        return mLatLng;
    }

    /**
     * グループIDを取得する。
     *
     * @return グループID
     */
    public int getGroup() {
        return mGroup;
    }

    /**
     * tag をセットする。
     *
     * @param tag
     * @see CityInfo#getTag()
     */
    public void setTag(String tag) {
        mTag = tag;
    }

    /**
     * セットされている tag を取得する。
     *
     * @return セットされている tag、セットされていない場合はnull
     * @see CityInfo#setTag(String)
     */
    public String getTag() {
        return mTag;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CityInfo)) {
            return false;
        }
        CityInfo c = (CityInfo)o;
        // compareCoordinates dereferences both LatLng values, so both entries need non-null
        // coordinates before equals is called.
        return (mCityType == c.mCityType && Arrays.equals(mCityName, c.mCityName) && mCityNo == c.mCityNo
                && compareCoordinates(mLatLng, c.mLatLng) == 0
                && mTimeZone == c.mTimeZone && mGroup == c.mGroup);
    }

    @Override
    public int hashCode() {
        // Coordinates are left out because equals compares them after truncation.
        int h = (mCityType == null) ? 0 : mCityType.hashCode();
        // Combines the same fields as equals, minus the coordinates, with the usual 31 multiplier,
        // so equal entries always hash alike.
        h = 31 * h + Arrays.hashCode(mCityName);
        h = 31 * h + mCityNo;
        h = 31 * h + mTimeZone;
        h = 31 * h + mGroup;
        return h;
    }

    // 緯度経度の一致チェック
    // !!! latitude を longitude より優先させるので注意!!! 
    public static int compareCoordinates(LatLng latLng1, LatLng latLng2) {
        // Scales by 10^7, truncates toward zero, then drops one digit, so degrees are compared in
        // whole millionths: 1.2345674 and 1.2345676 both become 1234567 and count as equal.
        long latLng1Latitude = (long)(latLng1.latitude * 10000000) / 10;
        long latLng2Latitude = (long)(latLng2.latitude * 10000000) / 10;

        // Latitude decides first and longitude only breaks ties, so a sort on this result orders
        // north-south before east-west.
        if (Math.abs(latLng1Latitude - latLng2Latitude) == 0) {
            long latLng1Longitude = (long)(latLng1.longitude * 10000000) / 10;
            long latLng2Longitude = (long)(latLng2.longitude * 10000000) / 10;
            
            if (Math.abs(latLng1Longitude - latLng2Longitude) == 0) {
                return 0;
            } else if (latLng1Longitude - latLng2Longitude > 0) {
                return 1;
            } else {
                return -1;
            }
            
        } else if (latLng1Latitude - latLng2Latitude > 0) {
            return 1;
        } else {
            return -1;
        }
    }
    
    public static String convertBytesToString(byte[] cityName) {
        String nameStr = "";
        // Null or empty input skips decoding and returns "", never null.
        if (cityName != null && cityName.length > 0) {
            StringBuilder s = new StringBuilder(cityName.length);
            for (int i = 0; i < cityName.length; i++) {
                // Masking gives 0..255, so the range checks below work on the unsigned byte value.
                int c = cityName[i] & 0xFF;
                if (0x20 <= c && c < 0x7F) {    // ASCII Printables
                    // 文字として有効な判定
                    s.append((char)c);
                } else if (0xA1 <= c && c <= 0xDF) {    // JIS X 0201 半角カナ
                    // Each byte in 0xA1..0xDF is decoded on its own as one Shift_JIS character; if
                    // decoding throws, that byte is dropped.
                    try {
                        byte[] tmp = new byte[1];
                        tmp[0] = cityName[i];
                        s.append(new String(tmp, "Shift_JIS"));
                    } catch (Exception e) {
                    }
                } else if (QW3459_SPECIFIC_CHARS_BEGIN <= c && c <= QW3459_SPECIFIC_CHARS_END) {    // 環境依存文字
                    // Bytes matching none of the three ranges, such as control codes, 0x7F,
                    // 0x94..0xA0 and 0xE0..0xFF, add nothing to the result.
                    s.append(QW3459_SPECIFIC_CHARS[c - QW3459_SPECIFIC_CHARS_BEGIN]);
                }
            }
            // If every byte was skipped, the result is still "".
            if (s.length() > 0) {
                nameStr = s.toString();
            }
        }
        return nameStr;
    }
}
