package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * The Class AirData.
 */
public class AirData {

   
/**
    * Instantiates a new AirData.
    */

    public AirData() {
    }

    /**
     * Init.
     * 
     * @param context コンテキスト
     */
    public void init(Context context) {
        // Loads the DST rules and then the leap-second data into the DstInfo returned by
        // getDstInfo().
        mDstInfo.loadDstRuleData(context);
        mDstInfo.loadLeapSecondData(context);
    }

    private final DstInfo mDstInfo = new DstInfo();

    /**
     * Gets the dst info.
     * 
     * @return 夏時間情報
     */
    public DstInfo getDstInfo() {
        return mDstInfo;
    }


    /**
     * Returns true unless a rule excludes the type. Devices without GPS features take no
     * LEAP_SECOND, MAP, SONY_FIRM or CASIO_FIRM data. BLE_FIRM also needs isUseBleFirmAirData().
     * DST_INFO and WATCH_SOFT are always allowed. deviceType must not be null.
     */
    public static boolean isEnableAirDataForDeviceType(Type type, CasioLibUtil.DeviceType deviceType) {

        if(!deviceType.hasFeaturesGps()){
            if(type == Type.LEAP_SECOND || type == Type.MAP){
                return false;
            }
            if(type == Type.SONY_FIRM || type == Type.CASIO_FIRM){
                return false;
            }
        }
        
        if( !deviceType.isUseBleFirmAirData() && type == Type.BLE_FIRM ){
            return false;
        }

        return true;
    }
    
    public enum Type {
        /** 夏時間 */
        DST_INFO("dstinfo"),
        /** うるう秒 */
        LEAP_SECOND("leapsecond"),
        /** ウォッチソフト情報 */
        WATCH_SOFT("watchsoft"),
        /** 地図情報 */
        MAP("map"),
        /** Sony firmware update data SONYのGPS製品のファームアップデータ */
        SONY_FIRM("sfirm"),

        /** CASIO firmware update data CASIOのGPS製品のファームアップデータ */
        CASIO_FIRM("casiofirm"),

        /** CASIO BLE device firmware update data CASIO BLEを持った製品のファームアップデータ */
        BLE_FIRM("blefirm"),
        
        ;

        /**
         * Fixed per constant, so renaming a constant leaves its preference name unchanged.
         */
        private final String mPrefName;

        private Type(String prefName) {
            mPrefName = prefName;
        }

        /**
         * Gets the pref name.
         * 
         * @return Preference名
         */
        public String getPrefName() {
            return mPrefName;
        }
    }
}
