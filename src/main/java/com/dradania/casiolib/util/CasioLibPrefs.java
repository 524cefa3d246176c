package com.dradania.casiolib.util;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.preference.PreferenceManager;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.phonefinder.PhoneFinderSoundPlayer;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Settings and state of the library, kept in the app's default SharedPreferences.<br>
 * Every value has one key, so what one part of the library writes another reads back.
 * Defaults that come from the config (air data) need {@link CasioLib#init} to have run.
 */
public final class CasioLibPrefs {

    // ------------------------------------------------------------------ keys
    private static final String KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT = "air_data_server_access_failed_count";
    private static final String KEY_AIR_DATA_SERVER_ACCESS_TIME = "air_data_server_access_time";
    private static final String KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME = "air_data_server_last_access_time";
    private static final String KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME = "air_data_server_next_access_time";
    private static final String KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED = "air_data_auto_download_enabled";
    private static final String KEY_USE_AIR_DATA_AWS_SERVER = "use_air_data_aws_server";
    private static final String KEY_USE_AIR_DATA_TEST_SERVER = "use_air_data_test_server";
    private static final String KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL = "air_data_write_convoy_data_interval";
    private static final String KEY_CEP_DATA_SERVER_ACCESS_TIME = "cep_data_server_access_time";
    private static final String KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME = "cep_data_server_last_access_time";
    private static final String KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED = "cep_data_auto_download_enabled";
    private static final String KEY_APP_CONTROL_NAME = "app_control_name";
    private static final String KEY_NAME_OF_APPLICATION = "name_of_application";
    private static final String KEY_APP_INFO_APP_ID = "app_info_app_id";
    private static final String KEY_FIRST_TIME_BOOT_DATE = "first_time_boot_date";
    private static final String KEY_OS_PAIRING_DEVICE_SET = "os_pairing_device_set";
    private static final String KEY_CLEAR_OS_PAIRING = "clear_os_pairing";
    private static final String KEY_CLEAR_APP_PAIRING = "clear_app_pairing";
    private static final String KEY_PRIVACY_SETTING_VERSION = "privacy_setting_version";
    private static final String KEY_PRIVACY_SETTING_ANSWERED = "privacy_setting_answered";
    private static final String KEY_INCOMING_CALL_ALERT_NOTIFICATION = "incoming_call_alert_notification";
    private static final String KEY_INCOMING_MAIL_ALERT_NOTIFICATION = "incoming_mail_alert_notification";
    private static final String KEY_MAIL_FILTERING_CONTACTS = "mail_filtering_contacts";
    private static final String KEY_CALENDAR_NOTIFICATION = "calendar_notification";
    private static final String KEY_LINK_LOSS_ALERT_LEVEL = "link_loss_alert_level";
    private static final String KEY_SCAN_MODE = "scan_mode";
    private static final String KEY_USE_AUTO_CONNECT = "use_auto_connect";
    private static final String KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE = "enable_auto_update_connect_mode";
    private static final String KEY_ENABLE_AUTO_UPDATE_SCAN_MODE = "enable_auto_update_scan_mode";
    private static final String KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED = "watch_data_log_auto_transmit_enabled";
    private static final String KEY_STOPWATCH_UNIT = "stopwatch_unit";
    private static final String KEY_PHONE_FINDER_VOLUME = "phone_finder_volume";
    private static final String KEY_GLOBAL_TIME_SYNC_ENABLED = "global_time_sync_enabled";
    private static final String KEY_GLOBAL_TIME_SYNC_TEST_ENABLED = "global_time_sync_test_enabled";
    private static final String KEY_APP_VERSION_CODE = "app_version_code";
    private static final String KEY_LOCATION_AND_HEIGHT_TIMEOUT = "location_and_height_timeout";
    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME = "location_and_height_minimum_time";
    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE = "location_and_height_minimum_distance";
    private static final String KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED = "location_and_height_altitude_required";
    private static final String KEY_LOCATION_AND_HEIGHT_COST_ALLOWED = "location_and_height_cost_allowed";
    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY = "location_and_height_horizontal_accuracy";
    private static final String KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT = "location_and_height_power_requirement";
    private static final String KEY_LOCATION_AND_HEIGHT_TIME_FILTER = "location_and_height_time_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER = "location_and_height_horizontal_accuracy_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER = "location_and_height_vertical_accuracy_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER = "location_and_height_kalman_filter";
    /** Followed by the watch's Bluetooth address: one setting per watch. */
    private static final String KEY_PREFIX_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE = "location_and_height_use_auto_correct_altitude_";
    private static final String KEY_USE_TEST_LOCATION_FOR_HT_CITY = "use_test_location_for_ht_city";
    private static final String KEY_TEST_LATITUDE_FOR_HT_CITY = "test_latitude_for_ht_city";
    private static final String KEY_TEST_LONGITUDE_FOR_HT_CITY = "test_longitude_for_ht_city";
    private static final String KEY_LOCATION_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "location_for_ht_location_and_radio_information";
    private static final String KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "timestamp_for_ht_location_and_radio_information";

    // ------------------------------------------------------------------ defaults
    /** Mail check interval in minutes. */
    private static final long DEFAULT_INTERVAL = 15;
    private static final BleConstants.AlertLevel DEFAULT_LINK_LOSS_ALERT_LEVEL = BleConstants.AlertLevel.NO_ALERT;
    private static final int DEFAULT_SCAN_MODE = ScanSettings.SCAN_MODE_LOW_POWER;
    private static final int DEFAULT_PRIVACY_SETTING_VERSION = -1;
    private static final int DEFAULT_PHONE_FINDER_VOLUME = PhoneFinderSoundPlayer.VOLUME_TOTAL_COUNT;
    private static final long DEFAULT_LOCATION_AND_HEIGHT_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    private static final long DEFAULT_LOCATION_AND_HEIGHT_TIME_FILTER = TimeUnit.SECONDS.toMillis(60);
    private static final int DEFAULT_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER = 50; // [m]
    private static final int DEFAULT_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER = 50; // [m]

    /** Format of the first boot date, the same as the analytics "sent_date" (UTC). */
    private static final String FIRST_TIME_BOOT_DATE_FORMAT = "yyyyMMddHHmmss";

    private CasioLibPrefs() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences.Editor edit(Context context) {
        return getSharedPreferences(context).edit();
    }

    private static CasioLibConfig getConfig() {
        return CasioLib.getInstance().getConfig();
    }

    // ================================================================== air data server

    public static int getAirDataServerAccessFailedCount(Context context) {
        return getSharedPreferences(context).getInt(KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, 0);
    }

    public static void setAirDataServerAccessFailedCount(Context context, int count) {
        edit(context).putInt(KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, count).apply();
    }

    /**
     * @return the monthly access slot in seconds from the start of the month; 0 = not chosen yet
     */
    public static int getAirDataServerAccessTime(Context context) {
        return getSharedPreferences(context).getInt(KEY_AIR_DATA_SERVER_ACCESS_TIME, 0);
    }

    public static void setAirDataServerAccessTime(Context context, int accessTime) {
        edit(context).putInt(KEY_AIR_DATA_SERVER_ACCESS_TIME, accessTime).apply();
    }

    /**
     * @return the time of the last access in ms; 0 = never accessed
     */
    public static long getAirDataServerLastAccessTime(Context context) {
        return getSharedPreferences(context).getLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, 0);
    }

    public static void setAirDataServerLastAccessTime(Context context, long time) {
        edit(context).putLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, time).apply();
    }

    public static void setAirDataServerNextAccessTime(Context context, long time) {
        edit(context).putLong(KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME, time).apply();
    }

    /**
     * Default: config "enable_auto_airdata_download_default".
     */
    public static boolean isAirDataAutoDownloadEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED,
                getConfig().mEnableAutoAirDataDownloadDefault);
    }

    /**
     * Default: config "use_airdata_server_default" (AWS_S3).
     */
    public static boolean isUseAirDataAWSServer(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_USE_AIR_DATA_AWS_SERVER,
                getConfig().mUseAirDataServerDefaultAWS);
    }

    /**
     * Always false unless the config enables the test server ("enable_test_airdata_server");
     * then the stored choice, by default config "use_test_airdata_server_default".
     */
    public static boolean isUseAirDataTestServer(Context context) {
        final CasioLibConfig config = getConfig();
        return config.mEnableTestAirDataServer
                && getSharedPreferences(context).getBoolean(KEY_USE_AIR_DATA_TEST_SERVER,
                        config.mUseTestAirDataServerDefault);
    }

    /**
     * @return the wait in ms between two convoy writes of air data; 0 = no wait
     */
    public static int getAirDataWriteConvoyDataInterval(Context context) {
        return getSharedPreferences(context).getInt(KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL, 0);
    }

    // ================================================================== CEP data server

    /**
     * @return the daily access time in ms from midnight UTC; 0 = not chosen yet
     */
    public static int getCEPDataServerAccessTime(Context context) {
        return getSharedPreferences(context).getInt(KEY_CEP_DATA_SERVER_ACCESS_TIME, 0);
    }

    public static void setCEPDataServerAccessTime(Context context, int accessTime) {
        edit(context).putInt(KEY_CEP_DATA_SERVER_ACCESS_TIME, accessTime).apply();
    }

    /**
     * @return the time of the last access in ms; 0 = never accessed
     */
    public static long getCEPDataServerLastAccessTime(Context context) {
        return getSharedPreferences(context).getLong(KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME, 0);
    }

    public static void setCEPDataServerLastAccessTime(Context context, long time) {
        edit(context).putLong(KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME, time).apply();
    }

    public static boolean isCEPDataAutoDownloadEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED, true);
    }

    // ================================================================== app control

    /**
     * @return the name of the app that the watch's keys control; null = none
     */
    public static String getAppControlName(Context context) {
        return getSharedPreferences(context).getString(KEY_APP_CONTROL_NAME, null);
    }

    public static void setAppControlName(Context context, String name) {
        edit(context).putString(KEY_APP_CONTROL_NAME, name).apply();
    }

    /**
     * @return the NAME OF APPLICATION the watch reads; by default the config's
     *         "gatt_name_of_application_res" string
     */
    public static String getNameOfApplication(Context context) {
        final String name = getSharedPreferences(context).getString(KEY_NAME_OF_APPLICATION, null);
        if (name == null) {
            return context.getString(getConfig().mNameOfApplicationResId);
        }
        return name;
    }

    /**
     * @param name the name; null returns to the default
     */
    public static void setNameOfApplication(Context context, String name) {
        if (name == null) {
            edit(context).remove(KEY_NAME_OF_APPLICATION).apply();
        } else {
            edit(context).putString(KEY_NAME_OF_APPLICATION, name).apply();
        }
    }

    /**
     * @return the app id sent to the watch (20 hex digits); null until one is made
     */
    public static String getAppInfoAppId(Context context) {
        return getSharedPreferences(context).getString(KEY_APP_INFO_APP_ID, null);
    }

    public static void setAppInfoAppId(Context context, String appId) {
        edit(context).putString(KEY_APP_INFO_APP_ID, appId).apply();
    }

    // ================================================================== analytics

    /**
     * @return the date of the first start ("yyyyMMddHHmmss", UTC); null before it is set
     */
    public static String getFirstTimeBootDate(Context context) {
        return getSharedPreferences(context).getString(KEY_FIRST_TIME_BOOT_DATE, null);
    }

    /**
     * Stores the current date as the first start date, unless one is stored already.
     */
    public static void setFirstTimeBootDate(Context context) {
        if (getFirstTimeBootDate(context) != null) {
            return;
        }
        final SimpleDateFormat format = new SimpleDateFormat(FIRST_TIME_BOOT_DATE_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        edit(context).putString(KEY_FIRST_TIME_BOOT_DATE, format.format(new Date())).apply();
    }

    /**
     * @return the addresses of the devices bonded in the OS at the last check; empty by default.
     *         The returned set must not be changed.
     */
    public static Set<String> getOsPairingDeviceSet(Context context) {
        return getSharedPreferences(context).getStringSet(KEY_OS_PAIRING_DEVICE_SET, Collections.<String>emptySet());
    }

    public static void setOsPairingDeviceSet(Context context, Set<String> addresses) {
        edit(context).putStringSet(KEY_OS_PAIRING_DEVICE_SET, addresses).apply();
    }

    public static boolean isClearOsPairing(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CLEAR_OS_PAIRING, false);
    }

    public static void setClearOsPairing(Context context, boolean clear) {
        edit(context).putBoolean(KEY_CLEAR_OS_PAIRING, clear).apply();
    }

    public static boolean isClearAppPairing(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CLEAR_APP_PAIRING, false);
    }

    public static void setClearAppPairing(Context context, boolean clear) {
        edit(context).putBoolean(KEY_CLEAR_APP_PAIRING, clear).apply();
    }

    // ================================================================== privacy setting

    /**
     * @return the privacy setting version the user was last asked about; -1 = none
     */
    public static int getPrivacySettingVersion(Context context) {
        return getSharedPreferences(context).getInt(KEY_PRIVACY_SETTING_VERSION, DEFAULT_PRIVACY_SETTING_VERSION);
    }

    public static void setPrivacySettingVersion(Context context, int version) {
        edit(context).putInt(KEY_PRIVACY_SETTING_VERSION, version).apply();
    }

    public static boolean isPrivacySettingAnswered(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_PRIVACY_SETTING_ANSWERED, false);
    }

    public static void setPrivacySettingAnswered(Context context, boolean answered) {
        edit(context).putBoolean(KEY_PRIVACY_SETTING_ANSWERED, answered).apply();
    }

    // ================================================================== notifications

    /**
     * @param key the key of the interval, e.g. "mail_interval"
     * @return the interval in minutes
     */
    public static long getInterval(Context context, String key) {
        return getSharedPreferences(context).getLong(key, DEFAULT_INTERVAL);
    }

    public static boolean isEnabledIncomingCallAlertNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, true);
    }

    public static boolean isEnabledIncomingMailAlertNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, true);
    }

    /**
     * @return true to notify only mail from senders in the contacts
     */
    public static boolean isEnabledMailFilteringContacts(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_MAIL_FILTERING_CONTACTS, false);
    }

    /**
     * Off by default: the calendar is read only after the user turns this on.
     */
    public static boolean isEnabledCalendarNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CALENDAR_NOTIFICATION, false);
    }

    public static void setEnabledCalendarNotification(Context context, boolean enabled) {
        edit(context).putBoolean(KEY_CALENDAR_NOTIFICATION, enabled).apply();
    }

    // ================================================================== connection

    /**
     * @return the alert level the watch uses when the link is lost
     */
    public static BleConstants.AlertLevel getLinkLossAlertLevel(Context context) {
        final String name = getSharedPreferences(context).getString(KEY_LINK_LOSS_ALERT_LEVEL,
                DEFAULT_LINK_LOSS_ALERT_LEVEL.name());
        return BleConstants.AlertLevel.valueOf(name);
    }

    /**
     * @return a {@link ScanSettings} scan mode, or -2 for the legacy LE scan
     */
    public static int getScanMode(Context context) {
        return getSharedPreferences(context).getInt(KEY_SCAN_MODE, DEFAULT_SCAN_MODE);
    }

    public static void setScanMode(Context context, int scanMode) {
        edit(context).putInt(KEY_SCAN_MODE, scanMode).apply();
    }

    public static boolean isUseAutoConnect(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_USE_AUTO_CONNECT, true);
    }

    public static void setUseAutoConnect(Context context, boolean use) {
        edit(context).putBoolean(KEY_USE_AUTO_CONNECT, use).apply();
    }

    /**
     * @return true to switch auto connect off in the foreground and on in the background
     */
    public static boolean isEnableAutoUpdateConnectMode(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE, true);
    }

    /**
     * @return true to scan fast in the foreground and slowly in the background
     */
    public static boolean isEnableAutoUpdateScanMode(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_ENABLE_AUTO_UPDATE_SCAN_MODE, true);
    }

    /**
     * @return true to receive the watch's logs and point memory once a day on connection
     */
    public static boolean isWatchDataLogAutoTransmitEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED, true);
    }

    /**
     * @return the length unit stored with received lap times
     */
    public static int getStopwatchUnit(Context context) {
        return getSharedPreferences(context).getInt(KEY_STOPWATCH_UNIT, 0);
    }

    /**
     * @return the phone finder volume, 0 to {@link PhoneFinderSoundPlayer#VOLUME_TOTAL_COUNT}
     */
    public static int getPhoneFinderVolume(Context context) {
        return getSharedPreferences(context).getInt(KEY_PHONE_FINDER_VOLUME, DEFAULT_PHONE_FINDER_VOLUME);
    }

    // ================================================================== global time sync

    public static boolean isGlobalTimeSyncEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, true);
    }

    public static boolean isGlobalTimeSyncTestEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, false);
    }

    /**
     * Compares the app's version code with the one stored at the last call, and stores the
     * current one.
     *
     * @return true when the app was updated since the last call. The first call after install
     *         has nothing to compare with and returns false.
     */
    public static boolean isNewAppVersion(Context context) {
        final int versionCode = CasioLibUtil.getApplicationVersionCode(context, context.getPackageName());
        final SharedPreferences prefs = getSharedPreferences(context);
        final boolean hasSaved = prefs.contains(KEY_APP_VERSION_CODE);
        final int savedVersionCode = prefs.getInt(KEY_APP_VERSION_CODE, versionCode);
        if (!hasSaved || savedVersionCode != versionCode) {
            prefs.edit().putInt(KEY_APP_VERSION_CODE, versionCode).apply();
        }
        return hasSaved && savedVersionCode != versionCode;
    }

    // ================================================================== location and height

    /**
     * @return the time in ms each location request waits for a fix
     */
    public static long getLocationAndHeightTimeout(Context context) {
        return getSharedPreferences(context).getLong(KEY_LOCATION_AND_HEIGHT_TIMEOUT, DEFAULT_LOCATION_AND_HEIGHT_TIMEOUT);
    }

    /**
     * @return minTime in ms for LocationManager#requestLocationUpdates
     */
    public static long getLocationAndHeightMinimumTime(Context context) {
        return getSharedPreferences(context).getLong(KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME, 0);
    }

    /**
     * @return minDistance in m for LocationManager#requestLocationUpdates
     */
    public static int getLocationAndHeightMinimumDistance(Context context) {
        return getSharedPreferences(context).getInt(KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE, 0);
    }

    public static boolean getLocationAndHeightAltitudeRequired(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED, true);
    }

    public static boolean getLocationAndHeightCostAllowed(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_LOCATION_AND_HEIGHT_COST_ALLOWED, true);
    }

    /**
     * @return a {@link Criteria} horizontal accuracy
     */
    public static int getLocationAndHeightHorizontalAccuracy(Context context) {
        return getSharedPreferences(context).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY, Criteria.ACCURACY_HIGH);
    }

    /**
     * @return a {@link Criteria} power requirement
     */
    public static int getLocationAndHeightPowerRequirement(Context context) {
        return getSharedPreferences(context).getInt(KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT, Criteria.POWER_HIGH);
    }

    /**
     * @return the age in ms from which a fix is rejected; Long.MIN_VALUE = no filter
     */
    public static long getLocationAndHeightTimeFilter(Context context) {
        return getSharedPreferences(context).getLong(KEY_LOCATION_AND_HEIGHT_TIME_FILTER, DEFAULT_LOCATION_AND_HEIGHT_TIME_FILTER);
    }

    /**
     * @return the horizontal accuracy in m from which a fix is rejected; Integer.MIN_VALUE = no filter
     */
    public static int getLocationAndHeightHorizontalAccuracyFilter(Context context) {
        return getSharedPreferences(context).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER,
                DEFAULT_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER);
    }

    /**
     * @return the vertical accuracy in m from which a fix is rejected; Integer.MIN_VALUE = no filter
     */
    public static int getLocationAndHeightVerticalAccuracyFilter(Context context) {
        return getSharedPreferences(context).getInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER,
                DEFAULT_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER);
    }

    public static boolean getLocationAndHeightKalmanFilter(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER, false);
    }

    /**
     * @param address the watch's Bluetooth address
     * @return true to correct the watch's altimeter from the phone's location on connection
     */
    public static boolean getLocationAndHeightUseAutoCorrectAltitude(Context context, String address) {
        return getSharedPreferences(context).getBoolean(KEY_PREFIX_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE + address, false);
    }

    public static void setLocationAndHeightUseAutoCorrectAltitude(Context context, String address, boolean use) {
        edit(context).putBoolean(KEY_PREFIX_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE + address, use).apply();
    }

    // ================================================================== home time location

    public static boolean isUseTestLocationForHTCity(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_USE_TEST_LOCATION_FOR_HT_CITY, false);
    }

    public static double getTestLatitudeForHTCity(Context context) {
        return getDouble(getSharedPreferences(context), KEY_TEST_LATITUDE_FOR_HT_CITY, 0.0);
    }

    public static double getTestLongitudeForHTCity(Context context) {
        return getDouble(getSharedPreferences(context), KEY_TEST_LONGITUDE_FOR_HT_CITY, 0.0);
    }

    private static double getDouble(SharedPreferences prefs, String key, double defaultValue) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(defaultValue)));
    }

    /**
     * @return the last location that matched the home time city (latitude and longitude only);
     *         null when none is saved
     */
    public static Location getLocationForHTLocationAndRadioInformation(Context context) {
        final String value = getSharedPreferences(context).getString(KEY_LOCATION_FOR_HT_LOCATION_AND_RADIO_INFORMATION, null);
        if (value == null) {
            return null;
        }
        final String[] latLng = value.split(",");
        final Location location = new Location("");
        location.setLatitude(Double.parseDouble(latLng[0]));
        location.setLongitude(Double.parseDouble(latLng[1]));
        return location;
    }

    /**
     * Saves the latitude and longitude of the location, as "latitude,longitude".
     */
    public static void setLocationForHTLocationAndRadioInformation(Context context, Location location) {
        edit(context).putString(KEY_LOCATION_FOR_HT_LOCATION_AND_RADIO_INFORMATION,
                location.getLatitude() + "," + location.getLongitude()).apply();
    }

    public static void setTimestampForHTLocationAndRadioInformation(Context context, long timestamp) {
        edit(context).putLong(KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION, timestamp).apply();
    }
}
