package com.dradania.casiolib.gts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One accurate-time collect log as it is uploaded: every value as text, in the same form as the
 * upload log line that GTSClock writes (flags as "0"/"1", an unset slot as "").
 */
public class AccurateTimeCollectLogItem {
    /** Values by upload key, in upload order. */
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public AccurateTimeCollectLogItem(AccurateTimeCollectLogInfo info) {
        mValues.put("GtsCurrentTime", text(info.mGtsCurrentTime));
        mValues.put("IsGtsCurrentSummerTime", String.valueOf(info.mIsGtsCurrentSummerTime));
        mValues.put("DeviceBrand", text(info.mDeviceBrand));
        mValues.put("DeviceManufacturer", text(info.mDeviceManufacturer));
        mValues.put("DeviceModel", text(info.mDeviceModel));
        mValues.put("OSVersion", text(info.mOSVersion));
        mValues.put("AppName", text(info.mAppName));
        mValues.put("AppVersion", text(info.mAppVersion));
        mValues.put("GtsUpdateReason", String.valueOf(info.mGtsUpdateReason));
        mValues.put("SimOperator", text(info.mSimOperator));
        mValues.put("NetworkType", String.valueOf(info.mNetworkType));
        mValues.put("ConnectionType", String.valueOf(info.mConnectionType));
        mValues.put("WiFiLinkSpeed", String.valueOf(info.mWiFiLinkSpeed));
        mValues.put("IsAutoTime", flag(info.mIsAutoTime));
        mValues.put("IsAutoTimeZone", flag(info.mIsAutoTimeZone));
        mValues.put("TimeZoneID", text(info.mTimeZoneID));
        mValues.put("CityNo", String.valueOf(info.mCityNo));
        mValues.put("LocationProvider", String.valueOf(info.mLocationProvider));
        // Without a provider there is no location, so its age is left empty.
        mValues.put("LocPastMinutes", info.mLocationProvider == 0 ? "" : String.valueOf(info.mLocPastMinutes));
        mValues.put("OSDiff", text(info.mOSDiff));
        mValues.put("LocDiff", text(info.mLocDiff));
        mValues.put("CacheLocDiff", text(info.mCacheLocDiff));
        mValues.put("GtsUpdateResult", String.valueOf(info.mGtsUpdateResult));
        mValues.put("OffsetPastMinutes", String.valueOf(info.mOffsetPastMinutes));
        mValues.put("NtpDataListNum", String.valueOf(info.mNtpDataListNum));
        // Each NTP slot keeps its place; slots beyond the number of results are empty.
        putNtp(1, info.mNtpDataListNum > 0, info.mNtp1Rtt, info.mNtp1Stratum);
        putNtp(2, info.mNtpDataListNum > 1, info.mNtp2Rtt, info.mNtp2Stratum);
        putNtp(3, info.mNtpDataListNum > 2, info.mNtp3Rtt, info.mNtp3Stratum);
        putNtp(4, info.mNtpDataListNum > 3, info.mNtp4Rtt, info.mNtp4Stratum);
        mValues.put("HasGpsTime", flag(info.mHasGpsTime));
        mValues.put("OSTimeOffset", String.valueOf(info.mOSTimeOffset));
        mValues.put("BatteryLevel", String.valueOf(info.mBatteryLevel));
        mValues.put("IsBatteryCharging", String.valueOf(info.mIsBatteryCharging));
    }

    private void putNtp(int no, boolean isSet, long rtt, int stratum) {
        mValues.put("Ntp" + no + "Rtt", isSet ? String.valueOf(rtt) : "");
        mValues.put("Ntp" + no + "Stratum", isSet ? String.valueOf(stratum) : "");
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * @return the values by upload key (a copy)
     */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(mValues);
    }
}
