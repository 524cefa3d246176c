/*
 * Reads the properties asset named by CONFIG_FILE_NAME into immutable public fields, applying a
 * default or parse rule to each key. It keeps the raw Properties so getServerUrl can look up any
 * key. Construction also has side effects: it may reset the stored privacy-setting answer,
 * resolves drawable and string resource ids by name, and checks for the geoid file on disk. An
 * IOException or an unknown top class ends construction with a RuntimeException, and the stream is
 * closed in every case.
 */
package com.dradania.casiolib.application;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class CasioLibConfig {

    private static final String CONFIG_FILE_NAME = "casiolib_config.properties";

    public final String mAirDataDirPath;
    /**
     * True only when the key reads exactly AWS_S3; any other value, or no value, gives false.
     */
    public final boolean mUseAirDataServerDefaultAWS;
    public final boolean mEnableTestAirDataServer;
    public final boolean mUseTestAirDataServerDefault;
    public final boolean mEnableAutoAirDataDownloadDefault;
    /**
     * Never null; the list is unmodifiable, and it is empty when the key is absent.
     */
    public final List<AirData.Type> mForceUpdateAirDataTypes;

    public final boolean mEnableBackgroundConnection;
    public final String mConfigParameterVersionFilePath;
    public final String mConfigParameterDataFilePath;
    public final String mDstAutoRepEnableFilePath;
    public final Class<? extends Activity> mTopClass;
    public final int mNotificationSmallIconResId;
    public final String[] mEnableDeviceNameFilter;
    public final String[] mPresetSoundFileNames;
    public final int mOpenGattServerDelay;
    public final int mNameOfApplicationResId;
    /**
     * Fixed to the same two services whatever the file says; no key is read for it.
     */
    public final GattServerService.GattService[] mUseGattService;
    public final String mGoogleAnalyticsTrackingId;
    public final boolean mOutputSdcardConnectionLog;
    public final boolean mUseFirebase;
    public final boolean mEnableAWSFirehose;
    public final String mWatchDataOutputDirName;
    /**
     * Null when egm_file_path is absent or the named file does not exist.
     */
    public final File mEgmFile;
    public final boolean mEnableSaveLatLngOnCorrectAltimeter;
    /** Every key as read, for {@link #getServerUrl(String, String)}. */
    private final Properties mProperties;
    /**
     * Private: instances come from load, which passes the asset file name.
     */
    private CasioLibConfig(Context context, String configFileName) {
        final Resources res = context.getResources();
        final String packageName = context.getPackageName();
        final Properties prop = new Properties();
        mProperties = prop;
        InputStream is = null;
        AssetManager as = context.getAssets();
        try {
            is = as.open(configFileName);
            prop.load(is);
            // Logs every key and value at debug level, including the server URLs later read
            // through getServerUrl.
            for (String key : prop.stringPropertyNames()) {
                Log.d(Log.Tag.OTHER, "prop key=" + key + ", value=" + prop.getProperty(key));
            }
            mAirDataDirPath = prop.getProperty("airdata_dir_path");
            String s = prop.getProperty("use_airdata_server_default");
            if (TextUtils.isEmpty(s)) {
                mUseAirDataServerDefaultAWS = false;
            } else {
                mUseAirDataServerDefaultAWS = "AWS_S3".equals(s);
            }
            s = prop.getProperty("enable_test_airdata_server");
            if (TextUtils.isEmpty(s)) {
                mEnableTestAirDataServer = false;
            } else {
                mEnableTestAirDataServer = Boolean.parseBoolean(s);
            }
            s = prop.getProperty("use_test_airdata_server_default");
            if (TextUtils.isEmpty(s)) {
                mUseTestAirDataServerDefault = false;
            } else {
                mUseTestAirDataServerDefault = Boolean.parseBoolean(s);
            }
            // Unlike the other flags, automatic AirData download defaults to true when the key is
            // missing or empty.
            s = prop.getProperty("enable_auto_airdata_download_default");
            if (TextUtils.isEmpty(s)) {
                mEnableAutoAirDataDownloadDefault = true;
            } else {
                mEnableAutoAirDataDownloadDefault = Boolean.parseBoolean(s);
            }
            s = prop.getProperty("force_update_air_data_types");
            // Only a missing key takes the empty-list branch; an empty string splits to no items
            // and also gives an empty list. Names are matched exactly, without trimming:
            // "dstinfo,foo, map" yields just DST_INFO, since foo is unknown and the leading space
            // keeps map from matching.
            if (s != null) {
                List<AirData.Type> list = new ArrayList<AirData.Type>();
                for (String aidDataTypeStr : TextUtils.split(s, ",")) {
                    AirData.Type aidDataType = getAidDataTypeFromString(aidDataTypeStr);
                    if (aidDataType != null) {
                        list.add(aidDataType);
                    }
                }
                mForceUpdateAirDataTypes = Collections.unmodifiableList(list);
            } else {
                mForceUpdateAirDataTypes = Collections.emptyList();
            }

            // Boolean.parseBoolean treats a missing value as false, so background connection stays
            // off unless the key is set to true.
            mEnableBackgroundConnection = Boolean.parseBoolean(prop.getProperty("enable_background_connection"));
            mConfigParameterVersionFilePath = prop.getProperty("config_parameter_version_file");
            mConfigParameterDataFilePath = prop.getProperty("config_parameter_data_file");
            mDstAutoRepEnableFilePath = prop.getProperty("dst_auto_rep_enable_file");
            // A class name that cannot be found raises ClassNotFoundException, which is turned
            // into a RuntimeException below.
            mTopClass = (Class<? extends Activity>) Class.forName(prop.getProperty("top_class_name"));
            // Falls back to the drawable name launchericon; getIdentifier returns 0 when no
            // resource of that name exists in the app package.
            mNotificationSmallIconResId = res.getIdentifier(prop.getProperty("notification_small_icon_res", "launchericon"), "drawable", packageName);
            // Comma-separated lists; items are kept as written, including empty items between
            // adjacent commas.
            mEnableDeviceNameFilter = TextUtils.split(prop.getProperty("enable_device_names"), ",");
            mPresetSoundFileNames = TextUtils.split(prop.getProperty("preset_sound_file_names"), ",");
            // Integer.valueOf throws NumberFormatException on a missing or non-numeric value, and
            // that exception is not among those caught below, so it leaves the constructor as it
            // is.
            mOpenGattServerDelay = Integer.valueOf(prop.getProperty("open_gatt_server_delay"));
            mNameOfApplicationResId = res.getIdentifier(prop.getProperty("gatt_name_of_application_res"), "string", packageName);
            mUseGattService = new GattServerService.GattService[]{
                    GattServerService.GattService.KEY_COMMANDER_SERVICE,
                    GattServerService.GattService.WATCH_FEATURES_SERVICE,
            };
            mGoogleAnalyticsTrackingId = prop.getProperty("google_analytics_tracking_id");
            mOutputSdcardConnectionLog = Boolean.parseBoolean(prop.getProperty("output_sdcard_connection_log"));
            // Firebase defaults to enabled when the key is missing or empty.
            s = prop.getProperty("use_firebase");
            if (!TextUtils.isEmpty(s)) {
                mUseFirebase = Boolean.parseBoolean(s);
            } else {
                mUseFirebase = true;
            }
            s = prop.getProperty("enable_aws_firehose");
            if (TextUtils.isEmpty(s)) {
                mEnableAWSFirehose = false; // デフォルトは無効
            } else {
                mEnableAWSFirehose = Boolean.parseBoolean(s);
            }
            mWatchDataOutputDirName = prop.getProperty("watch_data_output_dir_name");

            // プライバシー設定
            int version;
            s = prop.getProperty("privacy_setting_version");
            if (TextUtils.isEmpty(s)) {
                // -1 stands for no configured version and is compared like any other number.
                version = -1;
            } else {
                version = Integer.valueOf(s);
            }
            // Example: a stored version of 1 and a file version of 2 clear the answered flag and
            // store 2; a later load with 2 changes nothing.
            if (CasioLibPrefs.getPrivacySettingVersion(context) != version) {
                // データ利用等のプライバシー設定より最新バージョン未設定の場合は再設定してもらうためにリセット
                CasioLibPrefs.setPrivacySettingAnswered(context, false);
                CasioLibPrefs.setPrivacySettingVersion(context, version);
            }

            // ジオイドデータ
            File egmFile = null;
            s = prop.getProperty("egm_file_path", null);
            if (s != null) {
                // The path is relative to the app's internal files directory, not to the assets.
                egmFile = new File(context.getFilesDir(), s);
                if (!egmFile.exists()) {
                    Log.w(Log.Tag.OTHER, "geoid data not found");
                    egmFile = null;
                }
            } else {
                Log.d(Log.Tag.OTHER, "geoid data is not specified");
            }
            mEgmFile = egmFile;
            s = prop.getProperty("enable_save_latlng_on_correct_altimeter");
            if (TextUtils.isEmpty(s)) {
                mEnableSaveLatLngOnCorrectAltimeter = false;
            } else {
                mEnableSaveLatLngOnCorrectAltimeter = Boolean.parseBoolean(s);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            // Rethrown unchecked, so construction either completes with every final field set or
            // does not return.
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            throw new RuntimeException(e);
        } finally {
            // Closes the asset stream whether loading succeeded or threw; a failure to close is
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {}
            }
        }
    }

    /**
     * Maps one config token to its AirData type; an unknown token logs a warning and returns null,
     * which the caller drops.
     */
    private static AirData.Type getAidDataTypeFromString(String type) {
        if ("dstinfo".equals(type)) {
            return AirData.Type.DST_INFO;
        } else if ("watchsoft".equals(type)) {
            return AirData.Type.WATCH_SOFT;
        } else if ("map".equals(type)) {
            return AirData.Type.MAP;
        } else if ("sonyfirm".equals(type)) {
            return AirData.Type.SONY_FIRM;
        } else if ("casiofirm".equals(type)) {
            return AirData.Type.CASIO_FIRM;
        }
        Log.w(Log.Tag.OTHER, "CasioLibConfig.getAidDataTypeFromString() unknown type: " + type);
        return null;
    }

    /**
     * A server's address: the loaded config's value of key, or defaultUrl when the key is absent
     * or no config is loaded yet.
     */
    public static String getServerUrl(String key, String defaultUrl) {
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        // Reads the raw properties, so any key in the file works, not only those copied into
        // fields.
        return (config == null) ? defaultUrl : config.mProperties.getProperty(key, defaultUrl);
    }

    /**
     * Each call reads the asset again and reruns the privacy-version check and the geoid lookup.
     */
    public static CasioLibConfig load(Context context) {
        return new CasioLibConfig(context, CONFIG_FILE_NAME);
    }
}
