/*
 * Flattens one WatchConnectionCollectLogInfo into an ordered map from upload key to text. The
 * constructor copies each field under its upload key through put, which turns null into an empty
 * string. The LinkedHashMap keeps keys in the order they were put, and toMap hands out a copy, so
 * callers cannot change what this item holds.
 */
package com.dradania.casiolib.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One watch connection collect log as it is uploaded. Every value is already text in
 * WatchConnectionCollectLogInfo; an unset one is uploaded as "".
 */
public class WatchConnectionCollectLogItem {
    /** Values by upload key, in upload order. */
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    /**
     * The order of these put calls is the key order of the map and so of the upload; a key put
     * twice would keep its first position but take the later value. A null info throws
     * NullPointerException at the first field read.
     */
    public WatchConnectionCollectLogItem(WatchConnectionCollectLogInfo info) {
        put("WatchId", info.mWatchId);
        put("CollectTime", info.mCollectTime);
        put("CityNo", info.mCityNo);
        put("DeviceBrand", info.mDeviceBrand);
        put("DeviceManufacturer", info.mDeviceManufacturer);
        put("DeviceModel", info.mDeviceModel);
        put("OSVersion", info.mOSVersion);
        put("AppName", info.mAppName);
        put("AppVersion", info.mAppVersion);
        put("SimOperator", info.mSimOperator);
        put("NetworkType", info.mNetworkType);
        put("ConnectionType", info.mConnectionType);
        put("WiFiLinkSpeed", info.mWiFiLinkSpeed);
        put("AirplaneMode", info.mAirplaneMode);
        put("WiFiState", info.mWiFiState);
        put("LogType", info.mLogType);
        put("BatteryLevel", info.mBatteryLevel);
        put("IsBatteryCharging", info.mIsBatteryCharging);
        put("ClearOSPairingFlag", info.mClearOSPairingFlag);
        put("AppState", info.mAppState);
        put("ClearAppPairingFlag", info.mClearAppPairingFlag);
        put("BLEWatchModel", info.mBLEWatchModel);
        put("BLEConnectType", info.mBLEConnectType);
        put("BLEDisconnectedState", info.mBLEDisconnectedState);
        put("BLEConnectionTime", info.mBLEConnectionTime);
        put("BLEDisconnectedReason", info.mBLEDisconnectedReason);
        put("BLERssi0", info.mBLERssi0);
        put("BLERssi1", info.mBLERssi1);
        put("BLERssi2", info.mBLERssi2);
        put("BLERssi3", info.mBLERssi3);
        put("AirDataResult", info.mAirDataResult);
        put("AirDataWatchVersion", info.mAirDataWatchVersion);
        put("AirDataAppVersion", info.mAirDataAppVersion);
        put("AirDataCategories", info.mAirDataCategories);
        put("AirDataBatteryLevel", info.mAirDataBatteryLevel);
        put("AirDataTemperature", info.mAirDataTemperature);
        put("AirDataFlashStatus", info.mAirDataFlashStatus);
        put("AirDataStartStateReason", info.mAirDataStartStateReason);
        put("AirDataMtuSize", info.mAirDataMtuSize);
        put("AirDataRestartSectorCount", info.mAirDataRestartSectorCount);
    }

    private void put(String key, String value) {
        // Null becomes an empty string so every key is present in each log, e.g. an unset
        // mBLERssi3 is uploaded as BLERssi3 with an empty value.
        mValues.put(key, value == null ? "" : value);
    }

    /**
     * @return the values by upload key (a copy)
     */
    public Map<String, Object> toMap() {
        // A new LinkedHashMap keeps the same key order, and edits to the returned map leave this
        // item's values unchanged.
        return new LinkedHashMap<>(mValues);
    }
}
