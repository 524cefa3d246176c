/*
 * Pairs a CityInfo with a daylight-saving choice held in two flags: mAuto selects automatic
 * handling and overrides mDstOn, which is the manual on/off value. getDSTSetting and setDSTSetting
 * translate between these flags and the three-value DSTSetting. isSummerTime resolves the
 * effective state from CityInfo rules or the time zone in automatic mode, or from mDstOn in manual
 * mode. createFrom and saveDataTo carry all three values through an Intent under prefixed keys.
 */
package com.dradania.casiolib.application;

import android.content.Intent;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * 都市データをDST付きで保持するためのクラスです。<br>
 * <br>
 * {@link CityInfo}に<br>
 * ・DSTの自動/手動設定<br>
 * ・手動設定の際のON/OFF<br>
 * を追加します。
 *
 */
public class DSTCityInfo {
    public static enum DSTSetting {
        AUTO,
        DST_ON,
        DST_OFF,
    }

    /**
     * Shared, not copied: the copy constructor hands the same CityInfo reference to the new
     * instance.
     */
    private final CityInfo mCityInfo;
    private boolean mAuto = false;
    /**
     * Kept and saved to Intents even while mAuto is true, though nothing reads it in that state.
     */
    private boolean mDstOn = false;

    /**
     * Combined with the caller's prefix, so several instances can be stored in one Intent without
     * their keys clashing.
     */
    private static final String EXTRA_CITY_INFO = "extra_city_info";
    private static final String EXTRA_AUTO = "extra_auto";
    private static final String EXTRA_DST_ON= "extra_dst_on";

    /**
     * コンストラクタです。
     * @param cityInfo - CityInfo
     */
    public DSTCityInfo(CityInfo cityInfo){
        // Defaults to automatic DST with the manual value off.
        this(cityInfo, true, false);
    }
    /**
     * コンストラクタです。
     * @param src - 元となるDSTCityInfo
     */
    public DSTCityInfo(DSTCityInfo src){
        mCityInfo = src.mCityInfo;
        mAuto = src.mAuto;
        mDstOn = src.mDstOn;
    }
    /**
     * コンストラクタです。
     * @param cityInfo - CityInfo
     * @param isAuto   - 自動設定を行うか
     * @param isDstOn  - 自動設定を行わない場合、ON/OFFのどちらにするか
     */
    public DSTCityInfo(CityInfo cityInfo, boolean isAuto, boolean isDstOn){
        mCityInfo = cityInfo;
        mAuto = isAuto;
        mDstOn = isDstOn;
    }

    /**
     * DSTCityInfoを生成します。<br>
     * @param intent - DSTCityInfoのデータが含まれたIntent
     * @param prefix - Intentに含まれるキーのprefix
     * @return - 生成したDSTCityInfo、CityInfoが含まれていない場合はnull
     */
    public static DSTCityInfo createFrom(Intent intent, String prefix) {
        CityInfo ci = intent.getParcelableExtra(prefix + EXTRA_CITY_INFO);
        // These fallbacks, automatic and off, match the one-argument constructor when only the
        // CityInfo extra is present.
        boolean auto = intent.getBooleanExtra(prefix + EXTRA_AUTO, true);
        boolean dstOn = intent.getBooleanExtra(prefix + EXTRA_DST_ON, false);
        return ci == null ? null : new DSTCityInfo(ci, auto, dstOn);
    }
    /**
     * DSTCityInfoを文字列のキーで保存します。
     * @param intent - キーを追加するIntent
     * @param prefix - Intentに含まれるキーのprefix
     */
    public void saveDataTo(Intent intent, String prefix) {
        intent.putExtra(prefix + EXTRA_CITY_INFO, mCityInfo);
        intent.putExtra(prefix + EXTRA_AUTO, mAuto);
        intent.putExtra(prefix + EXTRA_DST_ON, mDstOn);
    }

    /**
     * CityInfoを返します。<br>
     *
     * @return - CityInfo
     */
    public CityInfo getCityInfo() {
        return mCityInfo;
    }

    /**
     * DSTの設定を行います。<br>
     *
     * @param setting - 設定したいDSTの設定
     */
    public void setDSTSetting(DSTSetting setting) {
        // AUTO leaves mDstOn untouched, while the manual choices set both flags. A null setting
        // throws NullPointerException from the switch.
        switch (setting) {
        case AUTO:
            mAuto = true;
            break;
        case DST_ON:
            mAuto = false;
            mDstOn = true;
            break;
        case DST_OFF:
            mAuto = false;
            mDstOn = false;
            break;
        default:
            break;
        }
    }

    /**
     * 現在のDST設定を返します。<br>
     *
     * @return - DSTの設定
     */
    public DSTSetting getDSTSetting() {
        // mAuto is checked first, so automatic mode with mDstOn true still reports AUTO.
        if (mAuto) {
            return DSTSetting.AUTO;
        }
        if (mDstOn) {
            return DSTSetting.DST_ON;
        }
        return DSTSetting.DST_OFF;
    }

    /**
     * サマータイムか否かを返します。<br>
     * @param deviceType - 接続しているデバイスのタイプ
     * @return           - サマータイムの場合はtrue、そうでない場合はfalse
     */
    public boolean isSummerTime(CasioLibUtil.DeviceType deviceType) {
        // Automatic mode tries, in order: the city's DST rule when DstWatchStateValuesCreator
        // enables it for the city number, then a nonzero device-specific DST rule, then the
        // Android time zone when a time zone id is set. With none of these it returns false.
        // Example: automatic mode with rule 0 and an empty time zone id gives false, whereas
        // manual mode returns mDstOn without consulting the city.
        if (mAuto && DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
            return mCityInfo.isSummerTime(deviceType);
        } else if (mAuto) {
            if (mCityInfo.getDstRule(deviceType) != 0) {
                return mCityInfo.isSummerTime(deviceType);
            } else if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                return mCityInfo.isSummerTimeOnAndroidTimeZone();
            } else {
                return false;
            }
        } else {
            return mDstOn;
        }
    }
    
    /**
     * サマータイムか否かを返します。<br>
     * @param time       - Datetime
     * @param deviceType - 接続しているデバイスのタイプ
     * @return           - サマータイムの場合はtrue、そうでない場合はfalse
     */      
    public boolean isSummerTime(long time, CasioLibUtil.DeviceType deviceType) {
        // Uses the same decision order as the one-argument overload, but each CityInfo check is
        // passed the given time.
        if (mAuto && DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
            return mCityInfo.isSummerTime(time, deviceType);
        } else if (mAuto) {
            if (mCityInfo.getDstRule(deviceType) != 0) {
                return mCityInfo.isSummerTime(time, deviceType);
            } else if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                return mCityInfo.isSummerTimeOnAndroidTimeZone(time);
            } else {
                return false;
            }
        } else {
            return mDstOn;
        }
    }  
}
