/*
 * Holds one immutable city record with its name, country, number, standard offset and DST values
 * in minutes, coordinates and per-device variants, and lets it be passed through a Parcel, sorted
 * and shown. Static factories build cities from watch basic data, an Android TimeZone, raw values
 * or TzLib lookups. The nested Loader reads bundled CSV assets in a fixed order, can overlay
 * values from downloaded CSVs, turns each row into a Builder and then into a CityInfo, and fails
 * the load when no city numbered 0 exists. Static check methods validate downloaded CSVs against
 * sums in their header rows. The device-type getters pick the value for a given watch type, and
 * the city number divided by 10000 selects the CityType.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.casio.tzlibandroid.TzLibApi;

/**
 * Sorting by compareTo puts the UTC city first and orders the rest by city name. The Parcel
 * constructor and writeToParcel share one field order and must change together.
 */
public final class CityInfo implements Parcelable, Comparable {

    /**
     * パーセルのクリエイター.<br>
     */
    public static final Creator<CityInfo> CREATOR = new Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(final Parcel in) {
            // Hands the Parcel to the private constructor, which reads fields in the exact order
            // writeToParcel wrote them.
            return new CityInfo(in);
        }

        @Override
        public CityInfo[] newArray(final int size) {
            return new CityInfo[size];
        }
    };

    /** UTC都市の都市番号. */
    private static final int NO_UTC = 0;
    /** Extra都市のコード名. */
    public static final String CODE_EXTRA = "APP";
    /** Extraに設定するDST Flag. */
    private static final int DST_FLAG_EXTRA = 101;
    /** 空文字. */
    private static final String EMPTY_STR = "";
    /** 未設定のTime Zone. */
    private static final int TIME_ZONE_UNSET = Integer.MIN_VALUE;
    /** 仮想都市開始番号. */
    private static final int VIRTUAL_CITY_START_NO = 9000;

    /**
     * For objects made through the main constructor, city and country are trimmed and never null,
     * so toString and the display getters can call isEmpty on them.
     */
    private final String mCity;
    private final String mCountry;
    private final int mCityNo;
    private final String mDisplayCity;
    /**
     * Standard offset from UTC in minutes. For example, a CSV value of "9" is stored as 540 by
     * parseHourToMinite.
     */
    private final int mTimeZone;
    /**
     * DST shift in minutes. getDstDiff ignores it and returns 60 for world-time cities on the Type
     * B, STB and GBA-400 devices.
     */
    private final int mDstDiff;
    /**
     * Rule number. getDstRule remaps 101 and 102 per device and returns every other value as
     * stored.
     */
    private final int mDstRule;
    private final double mLongitude;
    private final double mLatitude;
    private final String mIconFileName;
    private final int mGroup;
    private final String mTimeZoneId;

    // 機器種別ごとのデータ
    private final boolean mIsCity100;
    /**
     * Set from a non-empty cell in the world-time CSV. isEnableWT reads mIsCity100 for Type B and
     * STB devices and mIsCity309 for the GBA-400.
     */
    private final boolean mIsCity309;
    /**
     * Offsets in minutes for particular devices, or TIME_ZONE_UNSET when the CSV cell was empty or
     * held the no-data marker. getTimeZone uses only the Type B value; the GBA value feeds
     * isExtra.
     */
    private final int mTimeZoneTypeB;
    private final int mTimeZoneGBA;
    /**
     * Device code as loaded. getCode replaces it with CODE_EXTRA whenever isExtra is true.
     */
    private final String mCode;
    /**
     * DST flag numbers stored one lower than in the CSV. DST_FLAG_EXTRA means the city has no flag
     * of its own and makes isExtra true.
     */
    private final int mDstFlagTypeB;
    private final int mDstFlagGBA;

    /**
     * Optional name bytes. A null or empty array goes through a Parcel as length 0 and comes back
     * as null.
     */
    private final byte[] mCityNameBinary;

    /**
     * Every factory and Builder.build ends here. A null city, country, display name or icon name
     * becomes an empty string, and city and country are also trimmed. Time zone ID, code and name
     * bytes are kept exactly as given, including null.
     */
    private CityInfo(String city, String country, int cityNo, String displayCity
            , int timeZone, int dstDiff, int dstRule, double longitude, double latitude, String iconFileName, int group
            , String timeZoneId, boolean isCity100, boolean isCity309, int timeZoneTypeB, int timeZoneGBA
            , String code, int dstFlagTypeB, int dstFlagGBA, byte[] cityNameBinary) {
        mCity = (city == null) ? EMPTY_STR : city.trim();
        mCountry = (country == null) ? EMPTY_STR : country.trim();
        mCityNo = cityNo;
        mDisplayCity = (displayCity == null) ? EMPTY_STR : displayCity;

        mTimeZone = timeZone;
        mDstDiff = dstDiff;
        mDstRule = dstRule;
        mLongitude = longitude;
        mLatitude = latitude;
        mIconFileName = (iconFileName == null) ? EMPTY_STR : iconFileName;
        mGroup = group;
        mTimeZoneId = timeZoneId;

        mIsCity100 = isCity100;
        mIsCity309 = isCity309;
        mTimeZoneTypeB = timeZoneTypeB;
        mTimeZoneGBA = timeZoneGBA;
        mCode = code;
        mDstFlagTypeB = dstFlagTypeB;
        mDstFlagGBA = dstFlagGBA;
        mCityNameBinary = cityNameBinary;
    }

    /**
     * Reads each field in the order writeToParcel writes it. Reordering one side without the other
     * would shift every later value into the wrong field.
     */
    private CityInfo(final Parcel in) {
        mCity = in.readString();
        mCountry = in.readString();
        mCityNo = in.readInt();
        mDisplayCity = in.readString();

        mTimeZone = in.readInt();
        mDstDiff = in.readInt();
        mDstRule = in.readInt();
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mIconFileName = in.readString();
        mGroup = in.readInt();
        mTimeZoneId = in.readString();

        // Booleans are carried as ints, and any nonzero value reads as true.
        mIsCity100 = ((in.readInt() == 0) ? false : true);
        mIsCity309 = ((in.readInt() == 0) ? false : true);
        mTimeZoneTypeB = in.readInt();
        mTimeZoneGBA = in.readInt();
        mCode = in.readString();
        mDstFlagTypeB = in.readInt();
        mDstFlagGBA = in.readInt();

        // This is the length prefix written by writeToParcel. A value of 0 means no byte array
        // follows, so nothing more is read and the field stays null.
        int length = in.readInt();
        if (length <= 0) {
            mCityNameBinary = null;
        } else {
            mCityNameBinary = new byte[length];
            in.readByteArray(mCityNameBinary);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The sequence of writes below is the Parcel format that the Parcel constructor expects.
        out.writeString(mCity);
        out.writeString(mCountry);
        out.writeInt(mCityNo);
        out.writeString(mDisplayCity);

        out.writeInt(mTimeZone);
        out.writeInt(mDstDiff);
        out.writeInt(mDstRule);
        out.writeDouble(mLongitude);
        out.writeDouble(mLatitude);
        out.writeString(mIconFileName);
        out.writeInt(mGroup);
        out.writeString(mTimeZoneId);

        out.writeInt((mIsCity100) ? (1) : (0));
        out.writeInt((mIsCity309) ? (1) : (0));
        out.writeInt(mTimeZoneTypeB);
        out.writeInt(mTimeZoneGBA);
        out.writeString(mCode);
        out.writeInt(mDstFlagTypeB);
        out.writeInt(mDstFlagGBA);
        // Null and empty arrays both write only a zero length, so after a round trip an empty
        // array becomes null.
        if (mCityNameBinary == null || mCityNameBinary.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(mCityNameBinary.length);
            out.writeByteArray(mCityNameBinary);
        }
    }

    /**
     * Basic情報からCityInfoを生成する.<br>
     * Typeで使用するTime Zoneのみ最低限の設定を行う(単位はmin).
     * @param basicData Basic情報
     * @return CityInfo
     */
    public static CityInfo createDummyCityInfoFromBasic(byte[] basicData) {
        // The basic data holds offsets in 15-minute steps, which are turned into minutes. For
        // example, a stored step count of 36 gives 540 minutes and 2 gives a 30-minute DST offset.
        int timeZone = RemoteCasioWatchFeaturesService.getBasic2ndCityTimeZone(basicData) * 15;
        int dstDiff = RemoteCasioWatchFeaturesService.getBasic2ndCityDstOffset(basicData) * 15;
        int rule = 0;
        // Any nonzero DST offset gives rule -1. A zero offset keeps rule 0, and getDstRule returns
        // either value unchanged.
        if (dstDiff != 0) {
            rule = -1;
        }
        // City number -1 divided by 10000 is 0 in integer division, so getCityType reports WT_APP
        // for this object. The offset is also used as the Type B and GBA offsets, and both DST
        // flags are DST_FLAG_EXTRA, so isExtra is true for every device type.
        return new CityInfo(
                null
                , null
                , -1
                , null
                , timeZone
                , dstDiff
                , rule
                , 0.0
                , 0.0
                , null
                , -1
                , null
                , false
                , false
                , timeZone
                , timeZone
                , null
                , DST_FLAG_EXTRA
                , DST_FLAG_EXTRA
                , null
                );
    }

    /**
     * TimeZoneからCityInfoを生成する.<br>
     * TypeB用・GBA用のTimeZone(TimeZoneTypeB,TimeZoneGBA)はUNSETとなる.
     * @param timeZone TimeZone
     * @param rule 独自の夏時間ルール No
     * @param cityNo 都市番号
     * @return CityInfo
     */
    public static CityInfo createDummyCityInfoFromTimeZone(int cityNo, TimeZone timeZone, int rule) {
        // getRawOffset excludes daylight saving. For example, a +9:00 zone gives 32400000 ms,
        // which is 540 minutes.
        int timeZoneMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset());
        int dstDiff = (int) TimeUnit.MILLISECONDS.toMinutes(timeZone.getDSTSavings());
        // A zone with no DST savings still gets a 60-minute difference, so the stored difference
        // is never 0 for objects made here.
        if (dstDiff == 0) {
            dstDiff = 60;
        }
        // The display name is the offset text that CasioLibUtil.getTimeZone produces from the
        // minute value, since this object has no city or country name.
        String displayCity = CasioLibUtil.getTimeZone(timeZoneMinutes);

        // Both device-specific offsets stay unset, so getTimeZone falls back to mTimeZone on every
        // device. Both DST flags make the city count as extra.
        return new CityInfo(
            null
            , null
            , cityNo
            , displayCity
            , timeZoneMinutes
            , dstDiff
            , rule
            , 0.0
            , 0.0
            , null
            , -1
            , timeZone.getID()

            , false
            , false
            , TIME_ZONE_UNSET
            , TIME_ZONE_UNSET

            , null
            , DST_FLAG_EXTRA
            , DST_FLAG_EXTRA
            , null
            );
    }

    /**
     * 基本となるCityInfoを生成する.<br>
     * 都市番号や夏時間を設定し、他のCity情報はnull、0.0となる.
     * @param cityNo 都市番号
     * @param timeZone TimeZone
     * @param dstDiff 夏時間
     * @param rule 夏時間ルール
     * @return ダミーのCityInfo
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo, int timeZone, int dstDiff, int rule) {
        return createDummyCityInfoFrom(cityNo, timeZone, dstDiff, rule, null, 0.0, 0.0);
    }

    /**
     * 基本となるCityInfoを生成する.<br>
     * 都市番号や夏時間を設定し、他のCity情報はnull、0.0となる.
     * @param cityNo 都市番号
     * @param timeZone TimeZone
     * @param dstDiff 夏時間
     * @param rule 夏時間ルール
     * @param cityNameBinary カシオ都市名バイナリ
     * @param latitude 緯度
     * @param longitude 経度
     * @return ダミーのCityInfo
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo,
                                                   int timeZone,
                                                   int dstDiff,
                                                   int rule,
                                                   byte[] cityNameBinary,
                                                   double latitude,
                                                   double longitude) {
        // The minute offset becomes offset text and then a GMT-based TimeZone. That zone's ID is
        // stored as mTimeZoneId, which isSummerTimeOnAndroidTimeZone later looks up.
        String timeZoneString = CasioLibUtil.getTimeZone(timeZone);
        TimeZone timeZoneGMT = TimeCorrectInfo.getCommonTimeZoneGMT(timeZoneString);

        // The constructor takes longitude before latitude, the reverse of this method's
        // parameters, so the two arguments appear in the opposite order from the signature.
        return new CityInfo(
            null
            , null
            , cityNo
            , null
            , timeZone
            , dstDiff
            , rule
            , longitude
            , latitude
            , null
            , -1
            , timeZoneGMT.getID()

            , false
            , false
            , TIME_ZONE_UNSET
            , TIME_ZONE_UNSET

            , null
            , DST_FLAG_EXTRA
            , DST_FLAG_EXTRA
            , cityNameBinary
        );
    }

    /**
     * 既存の都市情報を元に都市情報を生成する.
     * @param cityNameBinary カシオ都市名バイナリ
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo,
                                                   int timeZone,
                                                   int dstDiff,
                                                   int rule,
                                                   byte[] cityNameBinary,
                                                   double latitude,
                                                   double longitude,
                                                   CityInfo cityInfo) {
        // Copies the names, icon, group, time zone ID and all per-device fields of cityInfo, which
        // must not be null. Number, offset, DST values, coordinates and name bytes come from the
        // arguments instead. Because the GBA offset and DST flags are copied while mTimeZone
        // changes, isExtra can give a different answer for the new object.
        return new CityInfo(
                cityInfo.mCity
                , cityInfo.mCountry
                , cityNo
                , cityInfo.mDisplayCity

                , timeZone
                , dstDiff
                , rule
                , longitude
                , latitude
                , cityInfo.mIconFileName
                , cityInfo.mGroup
                , cityInfo.mTimeZoneId

                , cityInfo.mIsCity100
                , cityInfo.mIsCity309
                , cityInfo.mTimeZoneTypeB
                , cityInfo.mTimeZoneGBA

                , cityInfo.mCode
                , cityInfo.mDstFlagTypeB
                , cityInfo.mDstFlagGBA
                , cityNameBinary
        );
    }

    /**
     * TzLibの情報からCityInfoを生成する.
     * @param cityNameBinary カシオ都市名バイナリ
     * @param latitude 緯度
     * @param longitude 経度
     * @param dstIdData DstIdData
     * @return Tzlibより取得した情報のCityInfo
     */
    public static CityInfo createCityInfoFromTzLib(byte[] cityNameBinary,
                                                   double latitude,
                                                   double longitude,
                                                   DstIdData dstIdData) {
        // The UTC calendar is set to the library's corrected current date and passed with the
        // coordinates to getTzInfo, so the offsets describe that moment.
        Calendar calendarUTC = TimeCorrectInfo.getCommonCalendarUTC();
        calendarUTC.setTime(TimeCorrectInfo.getInstance().currentDate());
        TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(latitude, longitude, calendarUTC);
        // dstIdData translates TzLib's DST identifier into this library's rule number, which is
        // then stored as the DST rule.
        int dstId = dstIdData.getDstIdFromTzLibDstId(tzInfo.dstId);

        // TzLib's standard correction in minutes becomes the stored offset, and its text form
        // selects the GMT zone whose ID is kept.
        int timeZone = tzInfo.timezoneCorrectMin;
        String timeZoneString = CasioLibUtil.getTimeZone(timeZone);
        TimeZone timeZoneGMT = TimeCorrectInfo.getCommonTimeZoneGMT(timeZoneString);
        // When the translated rule is 0, TzLib's DST correction is dropped and 60 minutes is
        // stored. This matches the 60-minute default in createDummyCityInfoFromTimeZone.
        int dstDiff = (dstId != 0) ? tzInfo.dstCorrectMin : 60;

        // Uses the fixed city number 65533. Since 65533 / 10000 is 6, which matches no CityType
        // ordinal, getCityType returns null for these cities and the display getters return the
        // raw names.
        return new CityInfo(
                null
                , null
                , 65533
                , null
                , timeZone
                , dstDiff
                , dstId
                , longitude
                , latitude
                , null
                , -1
                , timeZoneGMT.getID()

                , false
                , false
                , TIME_ZONE_UNSET
                , TIME_ZONE_UNSET

                , null
                , DST_FLAG_EXTRA
                , DST_FLAG_EXTRA
                , cityNameBinary
        );
    }


    /**
     * 都市をセット後取得する.
     * @return 都市
     */
    public String getCity() {
        return mCity;
    }

    /**
     * アプリに表示する都市を取得する.<br>
     * Android/iOS都市の場合は「_」を空白に置き換える.
     * @return アプリに返す都市
     */
    public String getDisplayCityForApp() {
        // Android and iOS city names have underscores turned into spaces, so "New_York" becomes
        // "New York". Every other type, including a null type, returns the stored name.
        CityType cityType = getCityType();
        if ((cityType == CityType.ANDROID) ||
            (cityType == CityType.IOS)) {
            return mCity.replaceAll("_", " ");
        }
        return mCity;
    }

    /**
     * 国をセット後取得する.
     * @return 国
     */
    public String getCountry() {
        return mCountry;
    }

    /** アプリに表示する国を取得する. */
    public String getDisplayCountryForApp() {
        // Android and iOS cities show no country. Any stored country is replaced by an empty
        // string for them.
        CityType cityType = getCityType();
        if ((cityType == CityType.ANDROID) ||
            (cityType == CityType.IOS)) {
            return "";
        }
        return mCountry;
    }

    /**
     * 都市番号を取得する.
     * @return 都市番号
     */
    public int getCityNo() {
        return mCityNo;
    }

    /**
     * UTC都市か判定する.<br>
     * @return UTC都市の場合はtrue
     */
    public boolean isUtc() {
        //都市番号のみで判定
        return (mCityNo == NO_UTC) ? true : false;
    }

    /**
     * Extra都市か判定する.
     * @param deviceType 機器種別
     * @return Extraの場合。true
     */
    public boolean isExtra(CasioLibUtil.DeviceType deviceType) {
        // On the GBA-400 a city is extra unless its GBA offset equals its standard offset and it
        // has its own GBA DST flag. For example, mTimeZone 540 with an unset GBA offset returns
        // true.
        if (deviceType == CasioLibUtil.DeviceType.GMIX_GBA_400) {
            return ((mTimeZone == mTimeZoneGBA) && (mDstFlagGBA != DST_FLAG_EXTRA)) ? false : true;
        }
        // Every other device type decides on the Type B DST flag alone and ignores the Type B
        // offset.
        return (mDstFlagTypeB != DST_FLAG_EXTRA) ? false : true;
    }

    /**
     * WT機能対応か判定する.
     * @param deviceType 機器種別
     * @return 機能対応の場合。true
     */
    public boolean isEnableWT(CasioLibUtil.DeviceType deviceType) {
        // Only world-time cities numbered below VIRTUAL_CITY_START_NO qualify. Numbers 9000 to
        // 9999 still have type WT_APP but are rejected here.
        if ((getCityType() != CityType.WT_APP) ||
                (getCityNo() >= VIRTUAL_CITY_START_NO)) {
            return false;
        }

        // Type B 2-key, Type B 3-key and STB-1000 need the 100-city flag, and the GBA-400 needs
        // the 309-city flag. Any other device accepts every qualifying city.
        if ((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY) ||
            (deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) ||
            (deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000)) {
            return mIsCity100;
        } else if (deviceType == CasioLibUtil.DeviceType.GMIX_GBA_400) {
            return mIsCity309;
        }
        return true;
    }

    /**
     * アプリに表示する都市を取得する.
     * @return 都市
     */
    public String getDisplayCity() {
        return mDisplayCity;
    }

    /**
     * 機器ごとのTimeZoneを取得する.
     * @param deviceType 機器種別
     * @return TimeZone
     */
    public int getTimeZone(CasioLibUtil.DeviceType deviceType) {
        // The Type B offset replaces the standard one only when three things hold: the device is a
        // Type B or STB model, the city is a world-time city, and the Type B offset is set.
        // Otherwise mTimeZone is returned, including on the GBA-400, whose own offset is not read
        // here.
        if ((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY ||
             deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY ||
             deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000) &&
            (getCityType() == CityType.WT_APP) &&
            (mTimeZoneTypeB != TIME_ZONE_UNSET)) {
            return mTimeZoneTypeB;
        }
        return mTimeZone;
    }

    /**
     * 0:00などの時分形式の文字列でTimeZoneを取得する.
     * @return TimeZone
     */
    public String getTimeZoneString(CasioLibUtil.DeviceType deviceType) {
        // Formats the device-specific minute offset through CasioLibUtil.getTimeZone, so Type B
        // devices can get different text from the same city.
        return CasioLibUtil.getTimeZone(getTimeZone(deviceType));
    }

    /**
     * 夏時間を取得する.
     * @param deviceType 機器種別
     * @return 夏時間
     */
    public int getDstDiff(CasioLibUtil.DeviceType deviceType) {
        // For world-time cities on these four devices the stored difference is ignored and 60 is
        // returned. The CSV DST column therefore only matters for other devices or other city
        // types.
        if ((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY ||
             deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY ||
             deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000 ||
             deviceType == CasioLibUtil.DeviceType.GMIX_GBA_400) &&
            (getCityType() == CityType.WT_APP)) {
            return 60;
        }
        return mDstDiff;
    }

    /**
     * 夏時間のルールナンバーを取得する
     * @param deviceType 機器種別
     * @return ルールナンバー
     */
    public int getDstRule(CasioLibUtil.DeviceType deviceType) {
        // Rules 101 and 102 are mirrored per device. Rule 101 becomes 0x19 on Type B and STB
        // devices and 0 elsewhere, while 102 becomes 0 on those devices and 0x19 elsewhere. Any
        // other rule, including -1, is returned unchanged.
        if (mDstRule == DST_FLAG_EXTRA) {
            if ((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY) ||
                (deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) ||
                (deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000)) {
                return 0x19;
            }
            return 0x00;
        } else if (mDstRule == 102) {
            if ((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY) ||
                (deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) ||
                (deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000)) {
                return 0x00;
            }
            return 0x19;
        }
        return mDstRule;
    }

    /** 都市の経度を取得する. */
    public double getLongitude() {
        return mLongitude;
    }

    /** 都市の緯度を取得する. */
    public double getLatitude() {
        return mLatitude;
    }

    /** Appアイコンリソースの拡張子なしIcon.<br>
     *  原名に- があるものは_に置き換え済み
     */
    public String getIconFileName() {
        // Holds the name prepared by Builder.setIconFileName, or an empty string when none was
        // given.
        return mIconFileName;
    }

    /** タイムゾーングループを取得する. */
    public int getGroup() {
        return mGroup;
    }

    /** 都市のタイムゾーンID(America/Chicagoなど)を取得する. */
    public String getTimeZoneId() {
        // May be null for cities built without an ID, such as world-time, map-point and preset
        // rows, which never call setTimeZoneId.
        return mTimeZoneId;
    }

    /**
     * コードを取得する.<br>
     * @return コード
     */
    public String getCode(CasioLibUtil.DeviceType deviceType) {
        // Extra cities always report CODE_EXTRA, whatever code was loaded. A city with no code
        // cell already holds CODE_EXTRA from the Builder default.
        if (isExtra(deviceType)) {
            return CODE_EXTRA;
        } else {
            return mCode;
        }
    }

    /**
     * DST Flagの都市番号を取得する.
     * @param deviceType 機器種別
     * @return DST Flagの都市番号
     */
    public int getCityNoOnDstFlag(CasioLibUtil.DeviceType deviceType) {
        // Extra cities report DST_FLAG_EXTRA. Otherwise the GBA-400 gets the GBA flag and every
        // other device the Type B flag.
        if (isExtra(deviceType)) {
            return DST_FLAG_EXTRA;
        } else {
            return (deviceType == CasioLibUtil.DeviceType.GMIX_GBA_400) ? mDstFlagGBA : mDstFlagTypeB;
        }
    }

    /**
     * カシオ都市名バイナリを取得する.
     * @return カシオ都市名バイナリ
     */
    public byte[] getCityNameBinary() {
        // Returns the stored array itself, so changes made by the caller show up in this object
        // and in any later Parcel write.
        return mCityNameBinary;
    }

    /**
     * Turns decimal hours into whole minutes with rounding. For example, "5.5" gives 330, "-3.5"
     * gives -210 and "0.75" gives 45. Non-numeric text throws NumberFormatException; the Builder
     * setters catch it, while the check methods turn it into FORMAT_ERR.
     */
    private static int parseHourToMinite(String hour) throws NumberFormatException {
        return Math.round(Float.parseFloat(hour) * 60);
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not a CityInfo makes this object sort first.
        if (!(o instanceof CityInfo)) {
            return -1;
        }

        // A null name sorts first. After that, the city numbered 0 sorts before any other, and all
        // remaining pairs compare by name.
        CityInfo cityInfo = (CityInfo) o;
        String city = getCity();
        String dstCity = cityInfo.getCity();
        // 片方がnullの場合はnullのほうが小さい
        if (city == null) {
            return -1;
        } else if (dstCity == null) {
            return 1;
        } else if (isUtc()) {
            return -1;
        } else if (cityInfo.isUtc()) {
            return 1;
        }
        // Uses plain String ordering, which is case-sensitive, so "Zurich" sorts before "athens".
        return city.compareTo(dstCity);
    }

    @Override
    public String toString() {
        // Shows the display name only when both city and country are empty; otherwise it uses
        // whichever is present or joins them. For example, city Paris and country France give
        // "Paris, France", and a time-zone-only city shows its offset text.
        if (mCountry.isEmpty() && mCity.isEmpty()) {
            return mDisplayCity;
        } else if (mCountry.isEmpty()) {
            return mCity;
        } else if (mCity.isEmpty()) {
            return mCountry;
        }
        return mCity + ", " + mCountry;
    }

    /**
     * ローダークラス.
     */
    public static final class Loader {

        /**
         * Filled by loadCityList in load order. getCityInfoList returns this same list object, so
         * a later reload changes what earlier callers hold.
         */
        private final List<CityInfo> mCityList = new ArrayList<CityInfo>();
        private final Context mContext;
        /**
         * Set by loadCityList to the first loaded city numbered 0. Null before the first load.
         */
        private CityInfo mUtcCityInfo = null;

        /**
         * Read once at construction from the DST version. When false, only the bundled asset files
         * are read and downloaded files are ignored.
         */
        private final boolean mUseDownloadData;

        /** コンストラクタ. */
        public Loader(Context context) {
            mContext = context;

            mUseDownloadData = CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile();
        }

        /**
         * 都市リストを準備する.
         * 各機器全ての都市リストを読み込み、全てCityInfoに設定する.
         */
        public void loadCityList() {
            // Clearing first lets loadCityList be called again without duplicating cities.
            mCityList.clear();
            mUtcCityInfo = null;

            // この順番は決まっているので注意
            loadWTCityList();
            // This call order fixes the list order: world-time cities, then map points, presets
            // and additional cities. Because the UTC search below takes the first city numbered 0,
            // a world-time entry wins over any later one.
            loadMapPointList();
            loadPresetList();
            loadHTCityList();

            // Each loader catches read errors and goes on, so an unreadable world-time asset shows
            // up here as a missing UTC city.
            for (CityInfo city : mCityList) {
                if (city.isUtc()) {
                    mUtcCityInfo = city;
                    break;
                }
            }
            // A missing UTC city stops the load with an exception. After a successful load,
            // getUtcCityInfo is never null.
            if (mUtcCityInfo == null) {
                throw new RuntimeException("No UTC city data.");
            }
        }

        /**
         * 読み込んだ都市情報リストを取得する.<br>
         * {@link Loader#loadCityList} の後に実行すること.
         * @return 都市情報リスト
         */
        public List<CityInfo> getCityInfoList() {
            return mCityList;
        }

        /**
         * UTC都市情報を取得する.<br>
         * {@link Loader#loadCityList} の後に実行すること.
         */
        public CityInfo getUtcCityInfo() {
            return mUtcCityInfo;
        }

        /**
         * Column positions in the additional-city CSV. Bundled rows need all 6 columns, while
         * downloaded rows need only the first 4 numeric ones.
         */
        private static class IndexHTCity {
            public static final int DOWNLOAD_DATA_MIN_LENGTH = 4;

            public static final int MIN_LENGTH = 6;

            public static final int CITY_NO = 0;
            public static final int TIMEZONE = 1;
            public static final int DST_DIFF = 2;
            public static final int DST_RULE = 3;
            public static final int DISPLAY_CITY = 5;
            public static final int TIMEZONE_ID = 4;
        }

        /**
         * Columns of the downloaded add-on CSV, which supplies time zone IDs and display names
         * keyed by city number.
         */
        private static class IndexHTCityAdd {
            public static final int DOWNLOAD_DATA_MIN_LENGTH = 3;

            public static final int CITY_NO = 2;
            public static final int DISPLAY_CITY = 1;
            public static final int TIMEZONE_ID = 0;
        }

        /**
         * 都市情報一覧CSVを読み込む.
         */
        private void loadHTCityList() {
            // Builders are kept until every source has been merged, so downloaded rows can change
            // fields before the immutable CityInfo objects are created.
            final List<CityInfo.Builder> cityInfoBuilderList = new ArrayList<>();
            // assetsファイルを使用する
            {
                FileReader reader = null;

                try {
                    // The path returned by getLocalFile with true is opened from the app assets,
                    // not from the file system.
                    final File file = AirDataConfig.DstInfoFiles.DstRule.CITY_HT.getLocalFile(mContext, true);

                    reader  = FileReader.createFromAssets(mContext, file.getPath());

                    String oneLine;
                    boolean firstLine = true;

                    final String SEPARATOR = ",";
                    final int MIN_LENGTH = IndexHTCity.MIN_LENGTH;

                    while ((oneLine = reader.readLine()) != null) {
                        if (firstLine) {
                            // 先頭1行はスルー
                            firstLine = false;
                            continue;
                        }

                        // String.split drops trailing empty strings, so a row ending in empty
                        // cells can fall below MIN_LENGTH and be skipped.
                        final String[] splits = oneLine.split(SEPARATOR);
                        if (splits.length < MIN_LENGTH) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                            continue;
                        }

                        // DefaultはAssetsファイルの値
                        final String defaultCityNo = splits[IndexHTCity.CITY_NO];
                        final String defaultTimeZone = splits[IndexHTCity.TIMEZONE];
                        final String defaultDstDiff = splits[IndexHTCity.DST_DIFF];
                        final String defaultDstRule = splits[IndexHTCity.DST_RULE];
                        final String defaultTimeZoneId = splits[IndexHTCity.TIMEZONE_ID];
                        final String defaultDisplayCity = splits[IndexHTCity.DISPLAY_CITY];

                        try {

                            final CityInfo.Builder builder = new CityInfo.Builder();
                            builder.setCityNo(defaultCityNo)
                                .setTimeZone(defaultTimeZone)
                                .setDstDiff(defaultDstDiff)
                                .setDstRule(defaultDstRule);
                            // setCity is never called for these rows, so setTimeZoneId also fills
                            // the city name from the last part of the ID. For example,
                            // "Europe/Paris" gives "Paris".
                            builder.setTimeZoneId(defaultTimeZoneId)
                                .setDisplayCity(defaultDisplayCity);

                            cityInfoBuilderList.add(builder);
                        } catch (IllegalStateException e) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                        }
                    }

                } catch (IOException e) {
                    // A read failure is logged, and the rows read so far are kept. Loading then
                    // continues with the downloaded files.
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }

            // ダウンロードしたファイルが存在すれば上書きする
            if (mUseDownloadData) {
                {
                    // The downloaded copy is used only if it exists on disk, and its rows need
                    // just 4 columns.
                    final File file = AirDataConfig.DstInfoFiles.DstRule.CITY_HT.getLocalFile(mContext, false);
                    if (file.exists()) {
                        FileReader reader = null;
                        try {
                            reader  = FileReader.createFromFile(file);

                            String oneLine;
                            boolean firstLine = true;

                            final String SEPARATOR = ",";
                            final int MIN_LENGTH = IndexHTCity.DOWNLOAD_DATA_MIN_LENGTH;
                            while ((oneLine = reader.readLine()) != null) {
                                if (firstLine) {
                                    // 先頭1行はスルー
                                    firstLine = false;
                                    continue;
                                }

                                final String[] splits = oneLine.split(SEPARATOR);
                                if (splits.length < MIN_LENGTH) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                                    continue;
                                }

                                final String defaultCityNo = splits[IndexHTCity.CITY_NO];
                                final String defaultTimeZone = splits[IndexHTCity.TIMEZONE];
                                final String defaultDstDiff = splits[IndexHTCity.DST_DIFF];
                                final String defaultDstRule = splits[IndexHTCity.DST_RULE];

                                try {

                                    // Merges by city number. A matching builder is updated in
                                    // place and this one is discarded; otherwise this builder is
                                    // appended with only number, offset, DST difference and rule.
                                    // Its city name then stays null unless an add-on row gives it
                                    // a time zone ID.
                                    CityInfo.Builder builder = new CityInfo.Builder();
                                    builder.setCityNo(defaultCityNo);
                                    // 既存の都市があれば上書きし、なければ追加する
                                    boolean cityHit = false;
                                    for (final CityInfo.Builder target : cityInfoBuilderList) {
                                        // A linear search over all builders, so merging costs
                                        // roughly rows times list size. Duplicate numbers in the
                                        // list only ever update the first match.
                                        if (target.getCityNo() == builder.getCityNo()) {
                                            builder = target;
                                            cityHit = true;
                                            break;
                                        }
                                    }
                                    builder.setTimeZone(defaultTimeZone)
                                        .setDstDiff(defaultDstDiff)
                                        .setDstRule(defaultDstRule);

                                    if (cityHit == false) {
                                        cityInfoBuilderList.add(builder);
                                    }
                                } catch (IllegalStateException e) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                                }
                            }

                        } catch (IOException e) {
                            Log.w(Log.Tag.OTHER, "catch:", e);
                        } finally {
                            if (reader != null) {
                                reader.close();
                            }
                        }
                    }
                }

                {
                    // The add-on file only updates cities already in the list. Rows whose number
                    // matches no builder are dropped.
                    final File file = AirDataConfig.DstInfoFiles.DstRule.CITY_HTADD.getLocalFile(mContext, false);
                    if (file.exists()) {
                        FileReader reader = null;
                        try {
                            reader  = FileReader.createFromFile(file);

                            String oneLine;
                            boolean firstLine = true;

                            final String SEPARATOR = ",";
                            final int MIN_LENGTH = IndexHTCityAdd.DOWNLOAD_DATA_MIN_LENGTH;
                            while ((oneLine = reader.readLine()) != null) {
                                if (firstLine) {
                                    // 先頭1行はスルー
                                    firstLine = false;
                                    continue;
                                }

                                final String[] splits = oneLine.split(SEPARATOR);
                                if (splits.length < MIN_LENGTH) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                                    continue;
                                }

                                final String defaultTimeZoneId = splits[IndexHTCityAdd.TIMEZONE_ID];
                                final String defaultDisplayCity = splits[IndexHTCityAdd.DISPLAY_CITY];
                                final String defaultCityNo = splits[IndexHTCityAdd.CITY_NO];

                                try {

                                    final CityInfo.Builder builder = new CityInfo.Builder();
                                    builder.setCityNo(defaultCityNo);
                                    // 既存の都市にのみ反映する
                                    for (final CityInfo.Builder target : cityInfoBuilderList) {
                                        if (target.getCityNo() == builder.getCityNo()) {
                                            // A builder appended from the downloaded rule file has
                                            // no name yet, so setTimeZoneId derives one here. An
                                            // asset row keeps its name, but its ID and display
                                            // name are replaced.
                                            target.setTimeZoneId(defaultTimeZoneId)
                                                .setDisplayCity(defaultDisplayCity);
                                            break;
                                        }
                                    }

                                } catch (IllegalStateException e) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                                }

                            }

                        } catch (IOException e) {
                            Log.w(Log.Tag.OTHER, "catch:", e);
                        } finally {
                            if (reader != null) {
                                reader.close();
                            }
                        }
                    }
                }
            }
            // Cities are built only after both overlays, so each one carries its final values.
            // Asset order comes first, followed by cities appended from downloads.
            for (final CityInfo.Builder builder : cityInfoBuilderList) {
                mCityList.add(builder.build());
            }
        }

        /**
         * ht_rule_xxx_.csvファイルをチェック.<br>
         * <p>1行目：都市番号の合計、タイムゾーンの合計、夏時間の合計、夏時間ルールNoの合計<br>
         * 2行目以降：都市番号(30000から連番)、タイムゾーン、夏時間、夏時間ルールNo</p>
         * @param file ht_rule_xxx_.csv
         * @return result
         * <pre>
         * 各行が規定範囲内で、1行目の値と各列の合計が一致すれば true。</pre>
         */
        public static boolean checkCityHtFile(File file) {
            if (file.exists() == false) {
                Log.w(Log.Tag.OTHER, "checkCityHtFile() file is not found.");
                return false;
            }

            // Stays NO_DATA when the file is empty, which makes the method return false.
            CheckFileResult result = CheckFileResult.NO_DATA;
            FileReader reader = null;
            String oneLine = null;

            try {
                reader = FileReader.createFromFile(file);
                // check holds the header sums and counter the running column sums, both in
                // IndexHTCity column order.
                int[] check = new int[4];
                int[] counter = new int[4];
                Arrays.fill(check, -1);
                Arrays.fill(counter, 0);

                boolean firstLine = true;
                // Data rows must be numbered 30000, 30001 and so on without gaps, so prevCityNo
                // starts one below the first.
                int prevCityNo = 29999;
                while ((oneLine = reader.readLine()) != null) {
                    final String[] splits = oneLine.split(",");
                    if (splits.length < 4) {
                        Log.w(Log.Tag.OTHER, "Unknown value:"+oneLine);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if (firstLine) {
                        firstLine = false;

                        // Header time zone and DST sums are decimal hours converted like the rows,
                        // so the comparison is in minutes. For example, rows "9" and "5.5" add up
                        // to 870, and a header value "14.5" also gives 870.
                        check[0] = Integer.parseInt(splits[0]);
                        check[1] = parseHourToMinite(splits[1]);
                        check[2] = parseHourToMinite(splits[2]);
                        check[3] = Integer.parseInt(splits[3]);
                        continue;
                    }

                    final int cityNo = Integer.parseInt(splits[IndexHTCity.CITY_NO]);
                    final int timeZone = parseHourToMinite(splits[IndexHTCity.TIMEZONE]);
                    final int dstDiff = parseHourToMinite(splits[IndexHTCity.DST_DIFF]);
                    final int dstRule = Integer.parseInt(splits[IndexHTCity.DST_RULE]);

                    // Sums are added before the range checks, but any failed check breaks out with
                    // FORMAT_ERR and the sums are then not compared.
                    counter[IndexHTCity.CITY_NO] += cityNo;
                    counter[IndexHTCity.TIMEZONE] += timeZone;
                    counter[IndexHTCity.DST_DIFF] += dstDiff;
                    counter[IndexHTCity.DST_RULE] += dstRule;

                    // 都市番号の規則性チェック
                    if (++prevCityNo != cityNo) {
                        Log.w(Log.Tag.OTHER,"invalid city no:" + oneLine);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // タイムゾーンが規定範囲内かどうかチェック
                    if ((timeZone < -840) || (840 < timeZone)) {
                        // Reached for offsets beyond 840 minutes (14 hours) either way. For
                        // example, "14.5" gives 870 and fails.
                        Log.w(Log.Tag.OTHER, "invalid timezone:" + oneLine);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // 夏時間が指定された値か否かチェック
                    if ((dstDiff != 0) &&
                            (dstDiff != 30) &&
                            (dstDiff != 60) &&
                            (dstDiff != 120)) {
                        // Only 0, 30, 60 or 120 minutes pass, meaning CSV values 0, 0.5, 1 or 2. A
                        // value of "0.75" (45 minutes) fails.
                        Log.w(Log.Tag.OTHER, "invalid dst-diff:" + oneLine);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // 夏時間ルールは0-45
                    if ((dstRule < 0) || (45 < dstRule)) {
                        // Unlike checkCityWtFile, this check rejects rules 101 and 102.
                        Log.w(Log.Tag.OTHER, "invalid dst-rule:" + oneLine);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    prevCityNo = cityNo;
                }

                int ret = 1;
                // check[0] stays -1 when no header was read, or when the header's first value is
                // itself -1, and the result stays NO_DATA. A header with no data rows passes only
                // if all four header sums are 0.
                if (check[0] != -1) {
                    if (result != CheckFileResult.FORMAT_ERR) {
                        for (int index = 0; index < check.length; index++) {
                            // ret stays 1 only if every header sum equals its counter. One
                            // mismatch gives SIZE_CHECK_ERR.
                            ret &= check[index] == counter[index] ? 1 : 0;
                        }
                        result = (ret == 1) ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                        if (ret != 1) {
                            Log.w(Log.Tag.OTHER, "checkDstVersionFile size="+Arrays.toString(check)+", count="+Arrays.toString(counter));
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // An unparsable number in the header or any row fails the file with FORMAT_ERR. An
                // IOException leaves NO_DATA in place, which also returns false.
                Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                result = CheckFileResult.FORMAT_ERR;
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            // Only SUCCESS returns true. The detailed result goes to the debug log.
            boolean bRet = ((result == CheckFileResult.SUCCESS) ? true : false);
            Log.d(Log.Tag.OTHER, "checkDstVersionFile() ret=" + bRet);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return bRet;
        }

        /**
         * ht_cityadd_xxx_.csvファイルをチェック.<br>
         * <p>1行目：タイムゾーンIDの文字数合計、表示都市名の文字数合計、都市番号の合計<br>
         * 2行目以降：タイムゾーンID、表示都市名、都市番号</p>
         * @param file ht_cityadd_xxx_.csv
         * @return result
         * <pre>
         * 都市番号が連番、表示都市名が大文字で、1行目の値と各列の合計が一致すれば true。</pre>
         */
        public static boolean checkCityHtAddFile(File file) {
            if (file.exists() == false) {
                Log.w(Log.Tag.OTHER, "checkCityHtAddFile() file is not found.");
                return false;
            }

            CheckFileResult result = CheckFileResult.NO_DATA;
            FileReader reader = null;
            String oneLine = null;

            try {
                reader = FileReader.createFromFile(file);
                int[] check = new int[3];
                int[] counter = new int[3];
                Arrays.fill(check, -1);
                Arrays.fill(counter, 0);

                boolean firstLine = true;
                // -1 means no data row has been seen yet, so the first row's number is taken as
                // the start and each later row must be exactly one higher.
                int prevCityNo = -1;
                while ((oneLine = reader.readLine()) != null) {
                    final String[] splits = oneLine.split(",");
                    if (splits.length < 3) {
                        Log.w(Log.Tag.OTHER, "Unknown value:"+oneLine);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if (firstLine) {
                        // The header holds the character-count sums of the first two columns and
                        // the sum of city numbers, all parsed as integers.
                        check[0] = Integer.parseInt(splits[0]);
                        check[1] = Integer.parseInt(splits[1]);
                        check[2] = Integer.parseInt(splits[2]);

                        firstLine = false;
                    } else {
                        // The loader reads splits[0] as the time zone ID and splits[1] as the
                        // display name, the same columns held here in city and country.
                        final String city = splits[0];
                        final String country = splits[1];
                        final int cityNo = Integer.parseInt(splits[2]);

                        // Lengths count Java chars. For example, "Europe/Paris" adds 12 and
                        // "PARIS" adds 5.
                        counter[0] += city.length();
                        counter[1] += country.length();
                        counter[2] += cityNo;

                        // 都市番号の規則性チェック
                        if (prevCityNo != -1) {
                            if (++prevCityNo != cityNo) {
                                Log.w(Log.Tag.OTHER, "invalid city no:" + oneLine);
                                result = CheckFileResult.FORMAT_ERR;
                                break;
                            }
                        }

                        // 表示都市名は大文字であること
                        if (CasioLibUtil.toUpperCase(country).equals(country) == false) {
                            // Reached when the display name differs from what
                            // CasioLibUtil.toUpperCase returns for it. "Paris" fails, while
                            // "PARIS" passes.
                            Log.w(Log.Tag.OTHER, "invalid city name:" + oneLine);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }

                        prevCityNo = cityNo;
                    }
                }

                int ret = 1;
                if (check[0] != -1) {
                    if (result != CheckFileResult.FORMAT_ERR) {
                        for (int index = 0; index < check.length; index++) {
                            ret &= check[index] == counter[index] ? 1 : 0;
                        }
                        // With no FORMAT_ERR and a header read, all three sums decide between
                        // SUCCESS and SIZE_CHECK_ERR.
                        result = (ret == 1) ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                        if (ret != 1) {
                            Log.w(Log.Tag.OTHER, "checkCityHtAddFile size="+Arrays.toString(check)+", count="+Arrays.toString(counter));
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                result = CheckFileResult.FORMAT_ERR;
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            boolean bRet = ((result == CheckFileResult.SUCCESS) ? true : false);
            Log.d(Log.Tag.OTHER, "checkCityHtAddFile() ret=" + bRet);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return bRet;
        }


        /**
         * Column positions of the world-time CSV. Bundled rows need all 18 columns, while
         * downloaded rule rows need only the first four.
         */
        private static class IndexWTCity {
            public static final int DOWNLOAD_DATA_MIN_LENGTH = 4;
            public static final int MIN_LENGTH = 18;

            public static final int CITY_NO = 0;
            public static final int TIMEZONE = 1;
            public static final int DST_DIFF = 2;
            public static final int DST_RULE = 3;
            public static final int COUNTRY = 6;
            public static final int CITY = 4;
            public static final int DISPLAY_CITY = 5;
            public static final int ICON_FILE_NAME = 7;
            public static final int LONGITUDE = 8;
            public static final int LATITUDE = 9;
            public static final int GROUP = 10;
            public static final int IS_CITY100 = 11;
            public static final int IS_CITY309 = 12;
            public static final int TIMEZONE_TYPE_B = 13;
            public static final int TIMEZONE_GBA = 14;
            public static final int CODE = 15;
            public static final int DST_FLAG_TYPE_B = 16;
            public static final int DST_FLAG_GBA = 17;
        }

        /**
         * WT用都市リストを準備する.
         */
        private void loadWTCityList() {
            // Holds one builder per bundled row, so the downloaded rule file can update them by
            // number before they are built.
            List<CityInfo.Builder> cityInfoBuilderList = new ArrayList<>();

            // assetsファイルを使用する
            {
                FileReader reader = null;

                try {
                    final File file = AirDataConfig.DstInfoFiles.DstRule.CITY_WT.getLocalFile(mContext, true);
                    reader  = FileReader.createFromAssets(mContext, file.getPath());

                    String oneLine;
                    boolean firstLine = true;

                    final int MIN_LENGTH = IndexWTCity.MIN_LENGTH;
                    while ((oneLine = reader.readLine()) != null) {
                        if (firstLine) {
                            // 先頭1行はスルー
                            firstLine = false;
                            continue;
                        }

                        final String[] splits = oneLine.split(",");
                        // Because split drops trailing empty strings, a row whose last cells, such
                        // as the DST flags, are empty has fewer than 18 fields and is skipped.
                        if (splits.length < MIN_LENGTH) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                            continue;
                        }

                        final String cityNo = splits[IndexWTCity.CITY_NO];
                        final String timeZone = splits[IndexWTCity.TIMEZONE];
                        final String dstDiff = splits[IndexWTCity.DST_DIFF];
                        final String dstRule = splits[IndexWTCity.DST_RULE];
                        final String city = splits[IndexWTCity.CITY];
                        final String displayCity = splits[IndexWTCity.DISPLAY_CITY];
                        final String country = splits[IndexWTCity.COUNTRY];
                        final String iconFileName = splits[IndexWTCity.ICON_FILE_NAME];
                        final String longitude = splits[IndexWTCity.LONGITUDE];
                        final String latitude = splits[IndexWTCity.LATITUDE];
                        final String group = splits[IndexWTCity.GROUP];

                        // Any non-empty cell marks the city as supported, whatever its text, and
                        // an empty cell leaves the flag false.
                        final boolean isCity100 = (splits[IndexWTCity.IS_CITY100].isEmpty()) ? false : true;
                        final boolean isCity309 = (splits[IndexWTCity.IS_CITY309].isEmpty()) ? false : true;
                        // These per-device cells may hold the "×" marker, which the Builder treats
                        // like an empty cell, keeping its defaults.
                        final String timeZoneTypeB = splits[IndexWTCity.TIMEZONE_TYPE_B];
                        final String timeZoneGBA = splits[IndexWTCity.TIMEZONE_GBA];
                        final String code = splits[IndexWTCity.CODE];
                        final String dstFlagTypeB = splits[IndexWTCity.DST_FLAG_TYPE_B];
                        final String dstFlagGBA = splits[IndexWTCity.DST_FLAG_GBA];

                        try {

                            final CityInfo.Builder builder = new CityInfo.Builder();
                            builder.setCityNo(cityNo).setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                            builder.setCity(city).setDisplayCity(displayCity).setCountry(country).setIconFileName(iconFileName);
                            // setLatLng takes latitude first, matching the argument order here
                            // even though the CSV has longitude in the earlier column.
                            builder.setLatLng(latitude, longitude).setGroup(group);
                            builder.setIsCity100(isCity100).setIsCity309(isCity309)
                                .setTimeZoneTypeB(timeZoneTypeB).setTimeZoneGBA(timeZoneGBA);
                            // DST flags are stored one lower than the CSV number, so "5" becomes
                            // 4. An empty or "×" cell keeps DST_FLAG_EXTRA.
                            builder.setCode(code).setDstFlagTypeB(dstFlagTypeB).setDstFlagGBA(dstFlagGBA);

                            cityInfoBuilderList.add(builder);
                        } catch (IllegalStateException e) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                        }
                    }

                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }

            // ダウンロードしたファイルが存在すれば上書きする
            if (mUseDownloadData) {
                {
                    // Unlike the additional-city merge, downloaded world-time rows can only update
                    // existing cities and never add new ones.
                    final File file = AirDataConfig.DstInfoFiles.DstRule.CITY_WT.getLocalFile(mContext, false);
                    if (file.exists()) {
                        FileReader reader = null;
                        try {
                            reader  = FileReader.createFromFile(file);

                            String oneLine;
                            boolean firstLine = true;

                            final int MIN_LENGTH = IndexWTCity.DOWNLOAD_DATA_MIN_LENGTH;
                            while ((oneLine = reader.readLine()) != null) {
                                if (firstLine) {
                                    // 先頭1行はスルー
                                    firstLine = false;
                                    continue;
                                }

                                final String[] splits = oneLine.split(",");
                                if (splits.length < MIN_LENGTH) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                                    continue;
                                }

                                final String cityNo = splits[IndexWTCity.CITY_NO];
                                final String timeZone = splits[IndexWTCity.TIMEZONE];
                                final String dstDiff = splits[IndexWTCity.DST_DIFF];
                                final String dstRule = splits[IndexWTCity.DST_RULE];

                                try {

                                    final CityInfo.Builder builder = new CityInfo.Builder();
                                    builder.setCityNo(cityNo);
                                    // 既存の都市にのみ反映する
                                    for (final CityInfo.Builder target : cityInfoBuilderList) {
                                        if (target.getCityNo() == builder.getCityNo()) {
                                            // Only offset, DST difference and rule change. Names,
                                            // coordinates and per-device fields keep their asset
                                            // values.
                                            target.setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                                            break;
                                        }
                                    }
                                } catch (IllegalStateException e) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                                }
                            }

                        } catch (IOException e) {
                            Log.w(Log.Tag.OTHER, "catch:", e);
                        } finally {
                            if (reader != null) {
                                reader.close();
                            }
                        }
                    }
                }
            }
            for (final CityInfo.Builder builder : cityInfoBuilderList) {
                mCityList.add(builder.build());
            }
        }

        /**
         * wt_rule_xxx_.csvファイルをチェック.<br>
         * <p>1行目：都市番号の合計、タイムゾーンの合計、夏時間の合計、夏時間ルールNoの合計<br>
         * 2行目以降：都市番号(0から連番)、タイムゾーン、夏時間、夏時間ルールNo</p>
         * @param file wt_rule_xxx_.csv
         * @return result
         * <pre>
         * 各行が規定範囲内(夏時間ルールNoは0-45、101、102)で、1行目の値と各列の合計が一致すれば true。</pre>
         */
        public static boolean checkCityWtFile(File file) {
            if (file.exists() == false) {
                Log.w(Log.Tag.OTHER, "checkCityWtFile() file is not found.");
                return false;
            }

            CheckFileResult result = CheckFileResult.NO_DATA;
            FileReader reader = null;
            String oneLine = null;

            try {
                reader = FileReader.createFromFile(file);
                int[] check = new int[4];
                int[] counter = new int[4];
                Arrays.fill(check, -1);
                Arrays.fill(counter, 0);

                boolean firstLine = true;
                // prevCityNo starts at -1, so the first data row must be number 0 and each later
                // row one higher.
                int prevCityNo = -1;
                while ((oneLine = reader.readLine()) != null) {
                    final String[] splits = oneLine.split(",");
                    if (splits.length < 4) {
                        Log.w(Log.Tag.OTHER, "Unknown value:"+oneLine);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if (firstLine) {
                        firstLine = false;

                        check[0] = Integer.parseInt(splits[0]);
                        check[1] = parseHourToMinite(splits[1]);
                        check[2] = parseHourToMinite(splits[2]);
                        check[3] = Integer.parseInt(splits[3]);
                    } else {
                        final int cityNo = Integer.parseInt(splits[IndexWTCity.CITY_NO]);
                        final int timeZone = parseHourToMinite(splits[IndexWTCity.TIMEZONE]);
                        final int dstDiff = parseHourToMinite(splits[IndexWTCity.DST_DIFF]);
                        final int dstRule = Integer.parseInt(splits[IndexWTCity.DST_RULE]);

                        counter[IndexWTCity.CITY_NO] += cityNo;
                        counter[IndexWTCity.TIMEZONE] += timeZone;
                        counter[IndexWTCity.DST_DIFF] += dstDiff;
                        counter[IndexWTCity.DST_RULE] += dstRule;

                        // 都市番号の規則性チェック
                        if (++prevCityNo != cityNo) {
                            Log.w(Log.Tag.OTHER, "invalid city no:" + oneLine);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }

                        // タイムゾーンが規定範囲内かどうかチェック
                        if ((timeZone < -840) || (840 < timeZone)) {
                            Log.w(Log.Tag.OTHER, "invalid timezone:" + oneLine);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }

                        // 夏時間が指定された値か否かチェック
                        if (dstDiff != 0 && dstDiff != 30 && dstDiff != 60 && dstDiff != 120) {
                            Log.w(Log.Tag.OTHER, "invalid dst-diff:" + oneLine);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }

                        // Accepts rules 0 to 45, plus 101 and 102, the two values getDstRule
                        // remaps per device.
                        if ((dstRule < 0 || 45 < dstRule) &&
                                (dstRule != 101) &&
                                (dstRule != 102)) {
                            Log.w(Log.Tag.OTHER, "invalid dst-rule:" + oneLine);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                        prevCityNo = cityNo;
                    }
                }

                int ret = 1;
                if (check[0] != -1) {
                    if (result != CheckFileResult.FORMAT_ERR) {
                        for (int index = 0; index < check.length; index++) {
                            ret &= check[index] == counter[index] ? 1 : 0;
                        }
                        // Same sum comparison as the other checks. A header read with no
                        // FORMAT_ERR yields SUCCESS only if all four sums match.
                        result = (ret == 1) ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                        if (ret != 1) {
                            Log.w(Log.Tag.OTHER, "checkCityWtFile size="+Arrays.toString(check)+", count="+Arrays.toString(counter));
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                result = CheckFileResult.FORMAT_ERR;
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            boolean bRet = ((result == CheckFileResult.SUCCESS) ? true : false);
            Log.d(Log.Tag.OTHER, "checkCityWtFile() ret=" + bRet);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return bRet;
        }


        /**
         * Map-point CSV columns: number, offset in hours, then longitude and latitude.
         */
        private static class IndexMapPoint {
            public static final int MIN_LENGTH = 4;

            public static final int CITY_NO = 0;
            public static final int TIMEZONE = 1;
            public static final int LONGITUDE = 2;
            public static final int LATITUDE = 3;
        }

        /**
         * Map Point都市リストを準備する.
         */
        private void loadMapPointList() {
            // Map points come only from the bundled asset, with no downloaded overlay. Each row is
            // built and added straight to the city list between world-time and preset cities.
            FileReader reader = null;

            try {
                final File file = AirDataConfig.DstInfoFiles.DstRule.MAP_POINT.getLocalFile(mContext, true);

                reader  = FileReader.createFromAssets(mContext, file.getPath());

                String oneLine;
                boolean firstLine = true;

                final int MIN_LENGTH = IndexMapPoint.MIN_LENGTH;
                while ((oneLine = reader.readLine()) != null) {
                    if (firstLine) {
                        // 先頭1行はスルー
                        firstLine = false;
                        continue;
                    }

                    final String[] splits = oneLine.split(",");
                    if (splits.length < MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                        continue;
                    }

                    final String cityNo = splits[IndexMapPoint.CITY_NO];
                    final String timeZone = splits[IndexMapPoint.TIMEZONE];
                    final String longitude = splits[IndexMapPoint.LONGITUDE];
                    final String latitude = splits[IndexMapPoint.LATITUDE];

                    try {

                        final CityInfo.Builder builder = new CityInfo.Builder();

                        // Only number, offset and coordinates come from the row. Group is fixed at
                        // 1, DST difference and rule stay 0, and the code and flags keep their
                        // extra defaults.
                        builder.setCityNo(cityNo).setTimeZone(timeZone);
                        builder.setLatLng(latitude, longitude).setGroup("1");

                        // build throws IllegalStateException when the number cell is empty or
                        // unparsable. The catch below logs the row and skips it.
                        mCityList.add(builder.build());
                    } catch (IllegalStateException e) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                    }
                }

            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }


        /**
         * Preset CSV columns. The loader ignores column NO and takes the city number from column
         * 4.
         */
        private static class IndexPreset {
            public static final int MIN_LENGTH = 7;

            public static final int NO = 0;
            public static final int TIMEZONE = 1;
            public static final int DST_DIFF = 2;
            public static final int DST_RULE = 3;
            public static final int CITY_NO = 4;
            public static final int CITY = 5;
            public static final int DISPLAY_CITY = 6;
        }

        /**
         * プリセット都市リストを準備する.
         */
        private void loadPresetList() {
            // Builders stay open until the downloaded preset file has updated them, then all are
            // built in asset order.
            List<CityInfo.Builder> cityInfoBuilderList = new ArrayList<>();

            // assetsファイルを使用する
            {
                FileReader reader = null;

                try {

                    final File file = AirDataConfig.DstInfoFiles.DstRule.SELECTION.getLocalFile(mContext, true);
                    reader  = FileReader.createFromAssets(mContext, file.getPath());

                    String oneLine;
                    boolean firstLine = true;

                    final String SEPARATOR = ",";
                    final int MIN_LENGTH = IndexPreset.MIN_LENGTH;

                    while ((oneLine = reader.readLine()) != null) {
                        if (firstLine) {
                            // 先頭1行はスルー
                            firstLine = false;
                            continue;
                        }

                        final String[] splits = oneLine.split(SEPARATOR);
                        if (splits.length < MIN_LENGTH) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                            continue;
                        }

                        // 先頭列の番号は使用しない
                        final String defaultTimeZone = splits[IndexPreset.TIMEZONE];
                        final String defaultDstDiff = splits[IndexPreset.DST_DIFF];
                        final String defaultDstRule = splits[IndexPreset.DST_RULE];
                        // The number used for matching and for getCityType comes from this column,
                        // so presets are expected in the 10000 to 19999 range.
                        final String defaultCityNo = splits[IndexPreset.CITY_NO];
                        final String defaultCity = splits[IndexPreset.CITY];
                        final String defaultDisplayCity = splits[IndexPreset.DISPLAY_CITY];


                        try {

                            final CityInfo.Builder builder = new CityInfo.Builder();
                            builder.setCityNo(defaultCityNo)
                                .setTimeZone(defaultTimeZone)
                                .setDstDiff(defaultDstDiff)
                                .setDstRule(defaultDstRule);
                            builder.setCity(defaultCity).setDisplayCity(defaultDisplayCity);

                            cityInfoBuilderList.add(builder);
                        } catch (IllegalStateException e) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                        }
                    }

                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }

            // ダウンロードしたファイルが存在すれば上書きする
            if (mUseDownloadData) {
                {
                    final File file = AirDataConfig.DstInfoFiles.DstRule.SELECTION.getLocalFile(mContext, false);
                    if (file.exists()) {
                        FileReader reader = null;
                        try {
                            reader  = FileReader.createFromFile(file);

                            String oneLine;
                            boolean firstLine = true;

                            final String SEPARATOR = ",";
                            // Downloaded preset rows hold only number, offset, DST difference and
                            // rule, so four columns are enough.
                            final int MIN_LENGTH = 4;
                            while ((oneLine = reader.readLine()) != null) {
                                if (firstLine) {
                                    // 先頭1行はスルー
                                    firstLine = false;
                                    continue;
                                }

                                final String[] splits = oneLine.split(SEPARATOR);
                                if (splits.length < MIN_LENGTH) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine);
                                    continue;
                                }

                                final String defaultCityNo = splits[0];
                                final String defaultTimeZone = splits[1];
                                final String defaultDstDiff = splits[2];
                                final String defaultDstRule = splits[3];

                                try {

                                    // プリセット都市の都市番号は10000加算した値
                                    final int cityNo = Integer.parseInt(defaultCityNo);
                                    for (final CityInfo.Builder builder : cityInfoBuilderList) {
                                        // The downloaded number plus 10000 must equal the preset's
                                        // number, so downloaded 3 updates preset 10003. Unmatched
                                        // rows are dropped.
                                        if (builder.getCityNo() == cityNo + 10000) {
                                            builder.setTimeZone(defaultTimeZone)
                                                    .setDstDiff(defaultDstDiff)
                                                    .setDstRule(defaultDstRule);
                                            break;
                                        }
                                    }

                                } catch (IllegalStateException | NumberFormatException e) {
                                    Log.w(Log.Tag.OTHER, "Unknown value:" + oneLine, e);
                                }


                            }

                        } catch (IOException e) {
                            Log.w(Log.Tag.OTHER, "catch:", e);
                        } finally {
                            if (reader != null) {
                                reader.close();
                            }
                        }
                    }
                }
            }
            for (final CityInfo.Builder builder : cityInfoBuilderList) {
                mCityList.add(builder.build());
            }
        }

    }

    /**
     * CityInfoのビルダー.<br>
     * <br>
     * 都市番号が未設定の場合build時に例外が発生する.
     */
    public static final class Builder {
        /**
         * Integer.MIN_VALUE marks a number that was never set or never parsed, and build refuses
         * it.
         */
        private static final int UNSET_CITY_NO = Integer.MIN_VALUE;
        /**
         * Marker for an unavailable value in per-device CSV cells. The setters treat it like an
         * empty cell.
         */
        private static final String NO_DATA_STR = "×";

        private String mCity = null;
        private String mCountry = null;
        private int mCityNo = UNSET_CITY_NO;
        private String mDisplayCity = null;
        /**
         * Defaults for columns a CSV does not provide: offset, DST and rule 0, coordinates 0.0,
         * and group -1. The code and both DST flags default to the extra values, so such a city
         * counts as extra.
         */
        private int mTimeZone = 0;
        private int mDstDiff = 0;
        private int mDstRule = 0;
        private double mLongitude = 0.0;
        private double mLatitude = 0.0;
        private String mIconFileName = null;
        private int mGroup = -1;
        private String mTimeZoneId = null;

        private boolean mIsCity100 = false;
        private boolean mIsCity309 = false;
        private int mTimeZoneTypeB = TIME_ZONE_UNSET;
        private int mTimeZoneGBA = TIME_ZONE_UNSET;
        private String mCode = CODE_EXTRA;
        private int mDstFlagTypeB = DST_FLAG_EXTRA;
        private int mDstFlagGBA = DST_FLAG_EXTRA;

        /**
         * The name bytes are always null for built cities; only the static factories set them.
         */
        public CityInfo build() {
            if (mCityNo == UNSET_CITY_NO) {
                throw new IllegalStateException("Unset CityNo.");
            }

            return new CityInfo(
                mCity
                , mCountry
                , mCityNo
                , mDisplayCity
                , mTimeZone
                , mDstDiff
                , mDstRule
                , mLongitude
                , mLatitude
                , mIconFileName
                , mGroup
                , mTimeZoneId
                , mIsCity100
                , mIsCity309
                , mTimeZoneTypeB
                , mTimeZoneGBA
                , mCode
                , mDstFlagTypeB
                , mDstFlagGBA
                , null
            );
        }

        public Builder setCity(String city) {
            mCity = city;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public int getCityNo() {
            return mCityNo;
        }

        /**
         * Empty or unparsable text leaves the earlier number, so a fresh builder stays unset and
         * build throws.
         */
        public Builder setCityNo(String cityNo) {
            if (!TextUtils.isEmpty(cityNo)) {
                try {
                     mCityNo = Integer.parseInt(cityNo);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + cityNo, e);
                }
            }
            return this;
        }

        public Builder setDisplayCity(String displayCity) {
            mDisplayCity = displayCity;
            return this;
        }

        /**
         * Empty or unparsable text keeps the earlier offset. For example, "-3.5" sets -210
         * minutes.
         */
        public Builder setTimeZone(String timeZone) {
            if (!TextUtils.isEmpty(timeZone)) {
                try {
                    mTimeZone = parseHourToMinite(timeZone);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + timeZone, e);
                }
            }
            return this;
        }

        public Builder setDstDiff(String dstDiff) {
            if (!TextUtils.isEmpty(dstDiff)) {
                try {
                    mDstDiff = parseHourToMinite(dstDiff);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstDiff, e);
                }
            }
            return this;
        }

        /**
         * The rule is a plain integer, not hours, so "1.5" fails to parse and keeps the earlier
         * rule.
         */
        public Builder setDstRule(String dstRule) {
            if (!TextUtils.isEmpty(dstRule)) {
                try {
                    mDstRule = Integer.parseInt(dstRule);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstRule, e);
                }
            }
            return this;
        }

        public Builder setLatLng(String latitude, String longitude) {
            if (TextUtils.isEmpty(latitude) == false && TextUtils.isEmpty(longitude) == false) {
                try {
                    // Both texts must be non-empty for anything to change. If longitude parses but
                    // latitude does not, longitude is already updated when the exception is
                    // logged.
                    mLongitude = Double.parseDouble(longitude);
                    mLatitude = Double.parseDouble(latitude);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + latitude + ", " + longitude, e);
                }
            }
            return this;
        }

        public Builder setIconFileName(String iconFileName) {
            if (!TextUtils.isEmpty(iconFileName)) {
                // Hyphens become underscores and the last extension is cut, so "new-york.png"
                // gives "new_york". A name whose only dot comes first, like ".png", is kept whole
                // because dot must be above 0.
                String fileName = iconFileName.replace('-', '_');

                // アイコン名に"."があれば、前を区切り
                int dot = fileName.lastIndexOf(".");
                mIconFileName = (dot > 0) ? fileName.substring(0, dot) : fileName ;
            }
            return this;
        }

        public Builder setGroup(String group) {
            if (!TextUtils.isEmpty(group)) {
                try {
                    mGroup = Integer.parseInt(group);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + group, e);
                }
            }
            return this;
        }

        public Builder setTimeZoneId(String timeZoneId) {
            // The ID is stored as given. When no name was set yet, the ID must not be null, and
            // the part after the last slash becomes the name; for example
            // "America/Argentina/Buenos_Aires" gives "Buenos_Aires".
            mTimeZoneId = timeZoneId;
            // Cityが未設定の場合、"/"ごとに切り分け、末尾をCityにする
            if (mCity == null) {
                String[] city = timeZoneId.split("/");
                if (city != null && city.length > 0) {
                    mCity = city[city.length - 1];
                }
            }
            return this;
        }

        public Builder setIsCity100(boolean isCity100) {
            mIsCity100 = isCity100;
            return this;
        }

        public Builder setIsCity309(boolean isCity309) {
            mIsCity309 = isCity309;
            return this;
        }

        public Builder setTimeZoneTypeB(String timeZoneTypeB) {
            // An empty or "×" cell keeps TIME_ZONE_UNSET; otherwise the hours text becomes
            // minutes.
            if (!TextUtils.isEmpty(timeZoneTypeB) && !NO_DATA_STR.equals(timeZoneTypeB)) {
                try {
                    mTimeZoneTypeB = parseHourToMinite(timeZoneTypeB);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + timeZoneTypeB, e);
                }
            }
            return this;
        }

        public Builder setTimeZoneGBA(String timeZoneGBA) {
            if (!TextUtils.isEmpty(timeZoneGBA) && !NO_DATA_STR.equals(timeZoneGBA)) {
                try {
                    mTimeZoneGBA = parseHourToMinite(timeZoneGBA);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + timeZoneGBA, e);
                }
            }
            return this;
        }

        public Builder setCode(String code) {
            // An empty or "×" cell keeps CODE_EXTRA.
            if (!TextUtils.isEmpty(code) && !NO_DATA_STR.equals(code)) {
                mCode = code;
            }
            return this;
        }

        public Builder setDstFlagTypeB(String dstFlagTypeB) {
            if (!TextUtils.isEmpty(dstFlagTypeB) && !NO_DATA_STR.equals(dstFlagTypeB)) {
                try {
                    // Subtracts 1 from the CSV number, so "1" stores 0. An empty, "×" or
                    // unparsable cell keeps DST_FLAG_EXTRA.
                    mDstFlagTypeB = Integer.parseInt(dstFlagTypeB) - 1;
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstFlagTypeB, e);
                }
            }
            return this;
        }

        public Builder setDstFlagGBA(String dstFlagGBA) {
            if (!TextUtils.isEmpty(dstFlagGBA) && !NO_DATA_STR.equals(dstFlagGBA)) {
                try {
                    // Same one-lower rule as setDstFlagTypeB. For example, "12" stores 11.
                    mDstFlagGBA = Integer.parseInt(dstFlagGBA) - 1;
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstFlagGBA, e);
                }
            }
            return this;
        }
    }

    /**
     * 都市番号から判別される都市の種類.
     */
    public enum CityType {
        /** WTアプリ全都市 */
        WT_APP,
        /** プリセット都市 */
        PRESET,
        /** iOS都市 */
        IOS,
        /** Android都市 */
        ANDROID
    }

    /**
     * iOS都市のCityNoをAndroid側に変更する.
     * @param cityNo iOS CityNo
     * @return Android都市番号
     */
    public static int getAndroidCityNoFromIOS(int cityNo) {
        // City types come from number / 10000 matched against CityType ordinals: 0 for WT_APP, 1
        // for PRESET, 2 for IOS and 3 for ANDROID. Reordering the enum would change this mapping.
        int cityType = cityNo / 10000;
        if (cityType == CityType.IOS.ordinal()) {
            // Keeps only the last three digits and moves them into the Android range. For example,
            // iOS 20042 becomes 30042, and both 20000 and 21000 become 30000.
            return (cityNo % 1000) + (CityType.ANDROID.ordinal() * 10000);
        } else {
            return cityNo;
        }
    }

    /**
     * Numbers from 40000 up, such as 65533, and numbers at or below -10000 give null. Since -1 /
     * 10000 is 0 in integer division, -1 counts as WT_APP.
     */
    public CityType getCityType() {
        int cityType = getCityNo() / 10000;
        if (cityType == CityType.WT_APP.ordinal()) {
            return CityType.WT_APP;
        } else if (cityType == CityType.PRESET.ordinal()) {
            return CityType.PRESET;
        } else if (cityType == CityType.IOS.ordinal()) {
            return CityType.IOS;
        } else if (cityType == CityType.ANDROID.ordinal()) {
            return CityType.ANDROID;
        }

        return null;
    }

    /**
     * 夏時間中か取得する.
     * @param deviceType 機器種別
     * @return 夏時間中: true 標準時: false
     *
     * @deprecated {@link #isSummerTime(long, CasioLibUtil.DeviceType)}を使用すること.
     */
    @Deprecated
    @SuppressWarnings("squid:S1133")
    public boolean isSummerTime(CasioLibUtil.DeviceType deviceType) {
        // Delegates to the DST rules held by the library singleton, which decide using this city
        // and the device type.
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules().isSummerTime(this, deviceType);
    }

    /**
     * 指定された時間での夏時間中か取得する.
     * @param deviceType 機器種別
     * @return 夏時間中: true 標準時: false
     */
    public boolean isSummerTime(long date, CasioLibUtil.DeviceType deviceType) {
        // Same delegation with a given time, so the answer does not depend on the current clock.
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules().isSummerTime(this, deviceType, date);
    }

   /**
    * 夏時間中か取得する.
    * @return 夏時間中: true 標準時: false
    *
    * @deprecated {@link #isSummerTimeOnAndroidTimeZone(long)}を使用すること.
    */
    @Deprecated
    @SuppressWarnings("squid:S1133")
    public boolean isSummerTimeOnAndroidTimeZone() {
        // Cities without a time zone ID, such as world-time and preset rows, report false here.
        if (TextUtils.isEmpty(mTimeZoneId)) {
            return false;
        }

        // The calendar from getCommonCalendar is built without a date. The dated overload passes
        // one in, and a nonzero DST_OFFSET means summer time.
        TimeZone timeZone = TimeCorrectInfo.getCommonTimeZone(mTimeZoneId);
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(timeZone);

        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        // Androidの場合、ミリ秒
        return (dstOffset != 0) ? true : false;
    }

   /**
    * 夏時間中か取得する.
    * @return 夏時間中: true 標準時: false
    */
    public boolean isSummerTimeOnAndroidTimeZone(long date) {
        if (TextUtils.isEmpty(mTimeZoneId)) {
            return false;
        }

        TimeZone timeZone = TimeCorrectInfo.getCommonTimeZone(mTimeZoneId);
        // date goes to getCommonCalendar, so DST_OFFSET reflects that moment for the city's zone.
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(timeZone, date);

        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        // Androidの場合、ミリ秒
        return (dstOffset != 0) ? true : false;
    }

}
