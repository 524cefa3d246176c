/*
 * Stores the library's data in one SQLite database through Android's SQLiteOpenHelper: onCreate
 * builds eleven tables, onUpgrade drops them all and builds them again, and the public methods,
 * grouped by table, turn model objects into rows and rows back into objects. Writers fill
 * ContentValues, and readers walk a Cursor through the small getString, getInt, getLong, getBlob
 * and getDouble helpers at the end, which find each column by name. Lists and maps are kept as
 * JSON text and parsed back with toStringList or JSONObject. Writes of more than one step (update
 * or insert, removal of a watch with its history, removal of all data) run in one transaction, so
 * no caller sees them half done. Every selection value is passed as a bound argument, never pasted
 * into the SQL text.
 */
package com.dradania.casiolib.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseLongArray;

import com.dradania.casiolib.analytics.WatchConnectionCollectLogInfo;
import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.gts.AccurateTimeCollectLogInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The library's database: paired watches and their connection history, watch status per day,
 * watch data files, app control names, mail accounts, location results, lap times, logs, and the
 * accurate-time and watch connection collect logs waiting for upload.
 * <p>Lists (cities, histories, request times) are kept as JSON text, byte arrays as BLOBs. Every
 * value goes to SQLite as a parameter.</p>
 */
public class CasioLibDBHelper extends SQLiteOpenHelper {

    /** DBファイル名. */
    private static final String DB_NAME = "casiolib.db";
    /** DBバージョン. */
    private static final int DB_VERSION = 1;

    /**
     * Primary key of every table, declared INTEGER PRIMARY KEY AUTOINCREMENT in each CREATE
     * statement. The list readers sort by it to return rows in the order they were inserted,
     * findId returns it to choose between update and insert, and the collect-log deletes match on
     * it.
     */
    private static final String COL_ID = "_id";

    // ペアリング済み腕時計
    private static final String TABLE_PAIRED_WATCH = "paired_watch";
    /**
     * Bluetooth address of the watch. It is NOT NULL UNIQUE in paired_watch, and it is the column
     * that ties rows of connection_history, watch_status and location_result to one watch.
     */
    private static final String COL_ADDRESS = "address";
    /**
     * Passed to the WatchInfo constructor when a row is read, before any other field is set.
     */
    private static final String COL_DEVICE_NAME = "device_name";
    /**
     * Names two different columns: a plain name in paired_watch, and the NOT NULL UNIQUE key of
     * watch_data that insertOrUpdateWatchDataInfo matches on.
     */
    private static final String COL_NAME = "name";
    private static final String COL_WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
    private static final String COL_MODULE_ID = "module_id";
    private static final String COL_SERIAL = "serial";
    private static final String COL_MODEL_NAME_GLOBAL = "model_name_global";
    private static final String COL_WARRANTY_START_DATE = "warranty_start_date";
    private static final String COL_WARRANTY_PERIOD = "warranty_period";
    /**
     * JSON array with one ButtonFunction value per WatchInfo.Button, in the order of
     * Button.values(); readWatchInfo maps the items back by that same position.
     */
    private static final String COL_BUTTON_FUNCTIONS = "button_functions";
    /**
     * JSON array of city strings; an empty array is read back as "keep the default list".
     */
    private static final String COL_WT_CITY_LIST = "wt_city_list";
    /**
     * JSON array holding only the cities marked favourite, taken from the city list and the extra
     * city.
     */
    private static final String COL_FAVORITE_WT_CITY_LIST = "favorite_wt_city_list";
    private static final String COL_WT_EXTRA_CITY = "wt_extra_city";
    private static final String COL_CONNECTED_TIME = "connected_time";
    private static final String COL_CONNECTED_ORDER = "connected_order";
    private static final String COL_AUTO_CONNECT_TIME = "auto_connect_time";
    /**
     * JSON array of history entries, read back as strings through toStringList.
     */
    private static final String COL_AUTO_CONNECT_HISTORY = "auto_connect_history";
    /**
     * Raw bytes, stored as a BLOB without change; NULL stays NULL.
     */
    private static final String COL_TRANS_GA_DATA = "trans_ga_data";
    private static final String COL_TRANS_GA_TIME = "trans_ga_time";
    /**
     * Raw bytes, stored as a BLOB; the paired latest value is a single byte kept as INTEGER.
     */
    private static final String COL_BATTERY_LOG_HISTORY = "battery_log_history";
    private static final String COL_BATTERY_LOG_LATEST = "battery_log_latest";
    private static final String COL_ENABLE_UPDATE_DA_DATA = "enable_update_da_data";
    /**
     * JSON object from a SparseLongArray: each int key written as decimal text with its long
     * value, for example keys 3 and 7 with values 1500 and 2000 give {"3":1500,"7":2000}.
     */
    private static final String COL_TIME_DATA = "time_data";
    /**
     * Bytes from RemoteValueCache.getData, given back to a new RemoteValueCache on read.
     */
    private static final String COL_REMOTE_VALUE_CACHE = "remote_value_cache";

    // 接続履歴
    private static final String TABLE_CONNECTION_HISTORY = "connection_history";
    /**
     * Long time value. connection_history sorts on it, newest first; location_result stores the
     * calendar's epoch milliseconds here, or NULL when there is no calendar.
     */
    private static final String COL_TIME = "time";
    /**
     * Int value of the GtsTime's TimeProvider; an unknown value reads back as DEVICE.
     */
    private static final String COL_TIME_PROVIDER = "time_provider";
    private static final String COL_TIME_OFFSET = "time_offset";
    private static final String COL_KINDS = "kinds";
    private static final String COL_TZ_MINUTE = "tz_minute";
    private static final String COL_DST_OFFSET_MINUTE = "dst_offset_minute";
    private static final String COL_TZ_PROVIDER = "tz_provider";

    // 統計情報
    private static final String TABLE_WATCH_STATUS = "watch_status";
    /**
     * Day as an eight-digit int in yyyyMMdd form. Because the year digits come first, numeric
     * order of these ints is calendar order, which the range query in getWatchStatusList relies
     * on.
     */
    private static final String COL_DATE = "date";
    private static final String COL_SET_TIME_COUNT = "set_time_count";
    private static final String COL_SET_TIME_OTHER_BLE_COUNT = "set_time_other_ble_count";
    private static final String COL_CHARGE_POWER = "charge_power";
    private static final String COL_CHARGE_POWER_DA = "charge_power_da";
    private static final String COL_BATTERY_PEAK = "battery_peak";
    private static final String COL_SLEEP_TIME = "sleep_time";
    private static final String COL_GPS_TIME_PLACE_GET_COUNT = "gps_time_place_get_count";
    private static final String COL_AUTO_HAND_SET_HANDS = "auto_hand_set_hands";

    // 腕時計データファイル
    private static final String TABLE_WATCH_DATA = "watch_data";
    /**
     * Text path given by WatchDataInfo; only stored and not read back by this class.
     */
    private static final String COL_FILE_PATH = "file_path";
    /**
     * Device type kept as the text of its toString, in watch_data and in laptime alike.
     */
    private static final String COL_DEVICE_TYPE = "device_type";
    private static final String COL_DATA_TYPE = "data_type";
    private static final String COL_DATA = "data";

    // APPコントロール
    private static final String TABLE_APP_CONTROL = "app_control";
    /**
     * UNIQUE in app_control, where one name can be held by one package only; also a plain text
     * column in both collect-log tables.
     */
    private static final String COL_APP_NAME = "app_name";
    private static final String COL_PACKAGE_NAME = "package_name";
    private static final String COL_OWNER = "owner";

    // メールアカウント
    private static final String TABLE_MAIL_ACCOUNT = "mail_account";
    /**
     * Boolean kept as 1 or 0, like the imap and ssl columns of the same table.
     */
    private static final String COL_ENABLED = "enabled";
    private static final String COL_IMAP = "imap";
    private static final String COL_HOST = "host";
    private static final String COL_PORT = "port";
    private static final String COL_USER = "user";
    /**
     * Kept as plain TEXT exactly as MailAccountInfo holds it.
     */
    private static final String COL_PASSWORD = "password";
    private static final String COL_SSL = "ssl";

    // 位置・高度結果
    private static final String TABLE_LOCATION_RESULT = "location_result";
    private static final String COL_EVENT = "event";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_ALTITUDE = "altitude";
    private static final String COL_GEOID_HEIGHT = "geoid_height";
    private static final String COL_ACCURACY = "accuracy";
    private static final String COL_VERTICAL_ACCURACY = "vertical_accuracy";
    private static final String COL_PROVIDER = "provider";
    /**
     * JSON array of long request times; each item is read back as text and turned into a Long.
     */
    private static final String COL_REQUEST_TIMES = "request_times";
    private static final String COL_SEQUENCE_PATH = "sequence_path";
    private static final String COL_ERROR_MESSAGE = "error_message";
    private static final String COL_WATCH_RESULT = "watch_result";

    // ラップタイム
    private static final String TABLE_LAPTIME = "laptime";
    /**
     * Epoch milliseconds of the measure calendar, or NULL when there is none.
     */
    private static final String COL_MEASURE_DATE = "measure_date";
    /**
     * JSON array of the long split times, in the order LaptimeInfo gives them.
     */
    private static final String COL_SPLIT_TIMES = "split_times";
    private static final String COL_LENGTH = "length";
    private static final String COL_LENGTH_UNIT = "length_unit";
    private static final String COL_RAW_DATA = "raw_data";
    /**
     * Time the row was inserted, taken from TimeCorrectInfo at insert, kept apart from the measure
     * date.
     */
    private static final String COL_SAVED_TIME = "saved_time";

    // ログ
    private static final String TABLE_LOG = "log";
    /**
     * Int log kind; the class only writes it and never reads the table back.
     */
    private static final String COL_TYPE = "type";
    private static final String COL_TEXT = "text";

    // 時刻精度収集ログ
    private static final String TABLE_ACCURATE_TIME_COLLECT_LOG = "accurate_time_collect_log";
    /**
     * INTEGER in accurate_time_collect_log but TEXT in watch_connection_collect_log; each reader
     * uses the getter that matches its table.
     */
    private static final String COL_BATTERY_LEVEL = "battery_level";
    /**
     * Same split as the battery level: INTEGER in the accurate-time log, TEXT in the connection
     * log.
     */
    private static final String COL_IS_BATTERY_CHARGING = "is_battery_charging";
    /**
     * Epoch milliseconds of the log; the send check and the expiry delete of the accurate-time log
     * compare it against a limit.
     */
    private static final String COL_GTS_CURRENT_TIME_MILLIS = "gts_current_time_millis";
    private static final String COL_GTS_CURRENT_TIME = "gts_current_time";
    private static final String COL_IS_GTS_CURRENT_SUMMER_TIME = "is_gts_current_summer_time";
    private static final String COL_DEVICE_BRAND = "device_brand";
    private static final String COL_DEVICE_MANUFACTURER = "device_manufacturer";
    private static final String COL_DEVICE_MODEL = "device_model";
    private static final String COL_OS_VERSION = "os_version";
    private static final String COL_APP_VERSION = "app_version";
    private static final String COL_GTS_UPDATE_REASON = "gts_update_reason";
    private static final String COL_SIM_OPERATOR = "sim_operator";
    private static final String COL_NETWORK_TYPE = "network_type";
    private static final String COL_CONNECTION_TYPE = "connection_type";
    private static final String COL_WIFI_LINK_SPEED = "wifi_link_speed";
    private static final String COL_IS_AUTO_TIME = "is_auto_time";
    private static final String COL_IS_AUTO_TIME_ZONE = "is_auto_time_zone";
    private static final String COL_TIME_ZONE_ID = "time_zone_id";
    private static final String COL_OS_DIFF = "os_diff";
    /**
     * INTEGER in the accurate-time log, TEXT in the connection log; both reads follow the declared
     * type.
     */
    private static final String COL_CITY_NO = "city_no";
    private static final String COL_LOCATION_PROVIDER = "location_provider";
    private static final String COL_LOC_PAST_MINUTES = "loc_past_minutes";
    private static final String COL_LOC_DIFF = "loc_diff";
    private static final String COL_GTS_UPDATE_RESULT = "gts_update_result";
    private static final String COL_OFFSET_PAST_MINUTES = "offset_past_minutes";
    private static final String COL_NTP_DATA_LIST_NUM = "ntp_data_list_num";
    private static final String COL_NTP1_RTT = "ntp1_rtt";
    private static final String COL_NTP1_STRATUM = "ntp1_stratum";
    private static final String COL_NTP2_RTT = "ntp2_rtt";
    private static final String COL_NTP2_STRATUM = "ntp2_stratum";
    private static final String COL_NTP3_RTT = "ntp3_rtt";
    private static final String COL_NTP3_STRATUM = "ntp3_stratum";
    private static final String COL_NTP4_RTT = "ntp4_rtt";
    private static final String COL_NTP4_STRATUM = "ntp4_stratum";
    /**
     * Boolean kept as 1 or 0, as are is_auto_time and is_auto_time_zone.
     */
    private static final String COL_HAS_GPS_TIME = "has_gps_time";
    private static final String COL_OS_TIME_OFFSET = "os_time_offset";
    private static final String COL_CACHE_LOC_DIFF = "cache_loc_diff";

    // 腕時計接続収集ログ
    private static final String TABLE_WATCH_CONNECTION_COLLECT_LOG = "watch_connection_collect_log";
    private static final String COL_WATCH_ID = "watch_id";
    /**
     * Text form of the collect time; the numeric form below is the one the queries compare.
     */
    private static final String COL_COLLECT_TIME = "collect_time";
    /**
     * The only numeric time column of the connection log, so hasWatchConnectionCollectLogToSend
     * and the expiry delete compare it against a threshold.
     */
    private static final String COL_COLLECT_TIME_MILLIS = "collect_time_millis";
    private static final String COL_AIRPLANE_MODE = "airplane_mode";
    private static final String COL_WIFI_STATE = "wifi_state";
    private static final String COL_LOG_TYPE = "log_type";
    private static final String COL_CLEAR_OS_PAIRING_FLAG = "clear_os_pairing_flag";
    private static final String COL_APP_STATE = "app_state";
    private static final String COL_CLEAR_APP_PAIRING_FLAG = "clear_app_pairing_flag";
    private static final String COL_BLE_WATCH_MODEL = "ble_watch_model";
    private static final String COL_BLE_CONNECT_TYPE = "ble_connect_type";
    private static final String COL_BLE_DISCONNECTED_STATE = "ble_disconnected_state";
    private static final String COL_BLE_CONNECTION_TIME = "ble_connection_time";
    private static final String COL_BLE_DISCONNECTED_REASON = "ble_disconnected_reason";
    private static final String COL_BLE_RSSI0 = "ble_rssi0";
    private static final String COL_BLE_RSSI1 = "ble_rssi1";
    private static final String COL_BLE_RSSI2 = "ble_rssi2";
    private static final String COL_BLE_RSSI3 = "ble_rssi3";
    private static final String COL_AIR_DATA_RESULT = "air_data_result";
    private static final String COL_AIR_DATA_WATCH_VERSION = "air_data_watch_version";
    private static final String COL_AIR_DATA_APP_VERSION = "air_data_app_version";
    private static final String COL_AIR_DATA_CATEGORIES = "air_data_categories";
    private static final String COL_AIR_DATA_BATTERY_LEVEL = "air_data_battery_level";
    private static final String COL_AIR_DATA_TEMPERATURE = "air_data_temperature";
    private static final String COL_AIR_DATA_FLASH_STATUS = "air_data_flash_status";
    private static final String COL_AIR_DATA_START_STATE_REASON = "air_data_start_state_reason";
    private static final String COL_AIR_DATA_MTU_SIZE = "air_data_mtu_size";
    private static final String COL_AIR_DATA_RESTART_SECTOR_COUNT = "air_data_restart_sector_count";

    /** All tables, in the order they are made. */
    private static final String[] TABLES = {
            TABLE_PAIRED_WATCH, TABLE_CONNECTION_HISTORY, TABLE_WATCH_STATUS, TABLE_WATCH_DATA,
            TABLE_APP_CONTROL, TABLE_MAIL_ACCOUNT, TABLE_LOCATION_RESULT, TABLE_LAPTIME, TABLE_LOG,
            TABLE_ACCURATE_TIME_COLLECT_LOG, TABLE_WATCH_CONNECTION_COLLECT_LOG,
    };

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public CasioLibDBHelper(Context context) {
        // The application context is handed on so the helper does not keep an Activity or Service
        // alive through its context. SQLiteOpenHelper opens the file only on the first
        // getReadableDatabase or getWritableDatabase call, and calls onCreate or onUpgrade at that
        // time.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Run by SQLiteOpenHelper when the database file is first made, and by onUpgrade after every
     * table has been dropped. Every table made here must also be in TABLES, since onUpgrade and
     * deleteAllData touch only the tables listed there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(Log.Tag.FILE, "CasioLibDBHelper#onCreate()");
        // The UNIQUE address allows one row per device; insertOrUpdatePairedWatchInfo looks that
        // row up by address before it decides between update and insert, so the constraint is not
        // hit.
        db.execSQL("CREATE TABLE " + TABLE_PAIRED_WATCH + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ADDRESS + " TEXT NOT NULL UNIQUE, "
                + COL_DEVICE_NAME + " TEXT, "
                + COL_NAME + " TEXT, "
                + COL_WATCH_ID_FOR_COLLECT_LOG + " TEXT, "
                + COL_MODULE_ID + " TEXT, "
                + COL_SERIAL + " TEXT, "
                + COL_MODEL_NAME_GLOBAL + " TEXT, "
                + COL_WARRANTY_START_DATE + " TEXT, "
                + COL_WARRANTY_PERIOD + " TEXT, "
                + COL_BUTTON_FUNCTIONS + " TEXT, "
                + COL_WT_CITY_LIST + " TEXT, "
                + COL_FAVORITE_WT_CITY_LIST + " TEXT, "
                + COL_WT_EXTRA_CITY + " TEXT, "
                + COL_CONNECTED_TIME + " INTEGER, "
                + COL_CONNECTED_ORDER + " INTEGER, "
                + COL_AUTO_CONNECT_TIME + " INTEGER, "
                + COL_AUTO_CONNECT_HISTORY + " TEXT, "
                + COL_TRANS_GA_DATA + " BLOB, "
                + COL_TRANS_GA_TIME + " INTEGER, "
                + COL_BATTERY_LOG_HISTORY + " BLOB, "
                + COL_BATTERY_LOG_LATEST + " INTEGER, "
                + COL_ENABLE_UPDATE_DA_DATA + " INTEGER, "
                + COL_TIME_DATA + " TEXT, "
                + COL_REMOTE_VALUE_CACHE + " BLOB)");
        // No uniqueness here: each insertConnectionHistory call adds a row. Rows go away only in
        // deletePairedWatch, for one address, in deleteAllData, or when onUpgrade drops the table.
        db.execSQL("CREATE TABLE " + TABLE_CONNECTION_HISTORY + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ADDRESS + " TEXT NOT NULL, "
                + COL_TIME + " INTEGER, "
                + COL_TIME_PROVIDER + " INTEGER, "
                + COL_TIME_OFFSET + " INTEGER, "
                + COL_KINDS + " INTEGER, "
                + COL_TZ_MINUTE + " INTEGER, "
                + COL_DST_OFFSET_MINUTE + " INTEGER, "
                + COL_TZ_PROVIDER + " INTEGER)");
        // The UNIQUE (address, date) pair holds at most one statistics row per watch per day,
        // which insertOrUpdateWatchStatusList keeps by trying an update before an insert.
        db.execSQL("CREATE TABLE " + TABLE_WATCH_STATUS + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ADDRESS + " TEXT NOT NULL, "
                + COL_DATE + " INTEGER NOT NULL, "
                + COL_SET_TIME_COUNT + " INTEGER, "
                + COL_SET_TIME_OTHER_BLE_COUNT + " INTEGER, "
                + COL_CHARGE_POWER + " INTEGER, "
                + COL_CHARGE_POWER_DA + " INTEGER, "
                + COL_BATTERY_PEAK + " INTEGER, "
                + COL_SLEEP_TIME + " INTEGER, "
                + COL_GPS_TIME_PLACE_GET_COUNT + " INTEGER, "
                + COL_AUTO_HAND_SET_HANDS + " INTEGER, "
                + "UNIQUE (" + COL_ADDRESS + ", " + COL_DATE + "))");
        // The UNIQUE name is the key insertOrUpdateWatchDataInfo updates on; the blob holds the
        // data bytes.
        db.execSQL("CREATE TABLE " + TABLE_WATCH_DATA + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NAME + " TEXT NOT NULL UNIQUE, "
                + COL_FILE_PATH + " TEXT, "
                + COL_DEVICE_TYPE + " TEXT, "
                + COL_DATA_TYPE + " INTEGER, "
                + COL_DATA + " BLOB)");
        // app_name is UNIQUE, and package_name records which app holds it;
        // insertOrUpdateAppControlInfo compares that package before it writes.
        db.execSQL("CREATE TABLE " + TABLE_APP_CONTROL + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_APP_NAME + " TEXT NOT NULL UNIQUE, "
                + COL_PACKAGE_NAME + " TEXT NOT NULL, "
                + COL_OWNER + " INTEGER)");
        // No natural key: rows are known only by _id, which insertOrUpdateMailAccountInfo writes
        // back into the MailAccountInfo so a later save updates the same row.
        db.execSQL("CREATE TABLE " + TABLE_MAIL_ACCOUNT + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ENABLED + " INTEGER, "
                + COL_IMAP + " INTEGER, "
                + COL_HOST + " TEXT, "
                + COL_PORT + " INTEGER, "
                + COL_USER + " TEXT, "
                + COL_PASSWORD + " TEXT, "
                + COL_SSL + " INTEGER)");
        // The REAL columns can be NULL; putDouble writes NaN as NULL and getDouble turns NULL back
        // into NaN, so a missing altitude, for instance, goes through the table as NaN.
        db.execSQL("CREATE TABLE " + TABLE_LOCATION_RESULT + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ADDRESS + " TEXT, "
                + COL_TIME + " INTEGER, "
                + COL_EVENT + " INTEGER, "
                + COL_LATITUDE + " REAL, "
                + COL_LONGITUDE + " REAL, "
                + COL_ALTITUDE + " REAL, "
                + COL_GEOID_HEIGHT + " REAL, "
                + COL_ACCURACY + " REAL, "
                + COL_VERTICAL_ACCURACY + " REAL, "
                + COL_PROVIDER + " TEXT, "
                + COL_REQUEST_TIMES + " TEXT, "
                + COL_SEQUENCE_PATH + " TEXT, "
                + COL_ERROR_MESSAGE + " TEXT, "
                + COL_WATCH_RESULT + " INTEGER)");
        // Neither the device type nor the measure date is required; both go in as NULL when the
        // LaptimeInfo has none.
        db.execSQL("CREATE TABLE " + TABLE_LAPTIME + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_DEVICE_TYPE + " TEXT, "
                + COL_MEASURE_DATE + " INTEGER, "
                + COL_SPLIT_TIMES + " TEXT, "
                + COL_LENGTH + " INTEGER, "
                + COL_LENGTH_UNIT + " INTEGER, "
                + COL_RAW_DATA + " BLOB, "
                + COL_SAVED_TIME + " INTEGER)");
        // A bare type and text pair per row, written by insertLog only.
        db.execSQL("CREATE TABLE " + TABLE_LOG + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TYPE + " INTEGER, "
                + COL_TEXT + " TEXT)");
        // Flags that the info object holds as booleans are stored as 1 or 0; flags it holds as
        // ints, such as is_battery_charging, are stored as those ints without change.
        db.execSQL("CREATE TABLE " + TABLE_ACCURATE_TIME_COLLECT_LOG + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_BATTERY_LEVEL + " INTEGER, "
                + COL_IS_BATTERY_CHARGING + " INTEGER, "
                + COL_GTS_CURRENT_TIME_MILLIS + " INTEGER, "
                + COL_GTS_CURRENT_TIME + " TEXT, "
                + COL_IS_GTS_CURRENT_SUMMER_TIME + " INTEGER, "
                + COL_DEVICE_BRAND + " TEXT, "
                + COL_DEVICE_MANUFACTURER + " TEXT, "
                + COL_DEVICE_MODEL + " TEXT, "
                + COL_OS_VERSION + " TEXT, "
                + COL_APP_NAME + " TEXT, "
                + COL_APP_VERSION + " TEXT, "
                + COL_GTS_UPDATE_REASON + " INTEGER, "
                + COL_SIM_OPERATOR + " TEXT, "
                + COL_NETWORK_TYPE + " INTEGER, "
                + COL_CONNECTION_TYPE + " INTEGER, "
                + COL_WIFI_LINK_SPEED + " INTEGER, "
                + COL_IS_AUTO_TIME + " INTEGER, "
                + COL_IS_AUTO_TIME_ZONE + " INTEGER, "
                + COL_TIME_ZONE_ID + " TEXT, "
                + COL_OS_DIFF + " TEXT, "
                + COL_CITY_NO + " INTEGER, "
                + COL_LOCATION_PROVIDER + " INTEGER, "
                + COL_LOC_PAST_MINUTES + " INTEGER, "
                + COL_LOC_DIFF + " TEXT, "
                + COL_GTS_UPDATE_RESULT + " INTEGER, "
                + COL_OFFSET_PAST_MINUTES + " INTEGER, "
                + COL_NTP_DATA_LIST_NUM + " INTEGER, "
                + COL_NTP1_RTT + " INTEGER, "
                + COL_NTP1_STRATUM + " INTEGER, "
                + COL_NTP2_RTT + " INTEGER, "
                + COL_NTP2_STRATUM + " INTEGER, "
                + COL_NTP3_RTT + " INTEGER, "
                + COL_NTP3_STRATUM + " INTEGER, "
                + COL_NTP4_RTT + " INTEGER, "
                + COL_NTP4_STRATUM + " INTEGER, "
                + COL_HAS_GPS_TIME + " INTEGER, "
                + COL_OS_TIME_OFFSET + " INTEGER, "
                + COL_CACHE_LOC_DIFF + " TEXT)");
        // Every column besides _id and collect_time_millis is TEXT, matching the String fields of
        // WatchConnectionCollectLogInfo; the one numeric time column is what the send and expiry
        // queries compare.
        db.execSQL("CREATE TABLE " + TABLE_WATCH_CONNECTION_COLLECT_LOG + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_WATCH_ID + " TEXT, "
                + COL_COLLECT_TIME + " TEXT, "
                + COL_COLLECT_TIME_MILLIS + " INTEGER, "
                + COL_CITY_NO + " TEXT, "
                + COL_DEVICE_BRAND + " TEXT, "
                + COL_DEVICE_MANUFACTURER + " TEXT, "
                + COL_DEVICE_MODEL + " TEXT, "
                + COL_OS_VERSION + " TEXT, "
                + COL_APP_NAME + " TEXT, "
                + COL_APP_VERSION + " TEXT, "
                + COL_SIM_OPERATOR + " TEXT, "
                + COL_NETWORK_TYPE + " TEXT, "
                + COL_CONNECTION_TYPE + " TEXT, "
                + COL_WIFI_LINK_SPEED + " TEXT, "
                + COL_AIRPLANE_MODE + " TEXT, "
                + COL_WIFI_STATE + " TEXT, "
                + COL_LOG_TYPE + " TEXT, "
                + COL_BATTERY_LEVEL + " TEXT, "
                + COL_IS_BATTERY_CHARGING + " TEXT, "
                + COL_CLEAR_OS_PAIRING_FLAG + " TEXT, "
                + COL_APP_STATE + " TEXT, "
                + COL_CLEAR_APP_PAIRING_FLAG + " TEXT, "
                + COL_BLE_WATCH_MODEL + " TEXT, "
                + COL_BLE_CONNECT_TYPE + " TEXT, "
                + COL_BLE_DISCONNECTED_STATE + " TEXT, "
                + COL_BLE_CONNECTION_TIME + " TEXT, "
                + COL_BLE_DISCONNECTED_REASON + " TEXT, "
                + COL_BLE_RSSI0 + " TEXT, "
                + COL_BLE_RSSI1 + " TEXT, "
                + COL_BLE_RSSI2 + " TEXT, "
                + COL_BLE_RSSI3 + " TEXT, "
                + COL_AIR_DATA_RESULT + " TEXT, "
                + COL_AIR_DATA_WATCH_VERSION + " TEXT, "
                + COL_AIR_DATA_APP_VERSION + " TEXT, "
                + COL_AIR_DATA_CATEGORIES + " TEXT, "
                + COL_AIR_DATA_BATTERY_LEVEL + " TEXT, "
                + COL_AIR_DATA_TEMPERATURE + " TEXT, "
                + COL_AIR_DATA_FLASH_STATUS + " TEXT, "
                + COL_AIR_DATA_START_STATE_REASON + " TEXT, "
                + COL_AIR_DATA_MTU_SIZE + " TEXT, "
                + COL_AIR_DATA_RESTART_SECTOR_COUNT + " TEXT)");
    }

    /**
     * With DB_VERSION at 1 this only runs once that number is raised. It then keeps no rows: every
     * table in TABLES is dropped and made again, so a schema change through a version bump empties
     * the database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(Log.Tag.FILE, "CasioLibDBHelper#onUpgrade() " + oldVersion + " -> " + newVersion);
        // IF EXISTS lets the loop pass over any listed table that the stored schema never had,
        // instead of failing the upgrade.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Rebuilds the empty tables with the current schema, after all the drops are done.
        onCreate(db);
    }

    // =============================================================================================
    // Paired watches

    /**
     * ペアリング済みの腕時計の一覧を取得.
     * @return ペアリング済みの腕時計 (ペアリング順)
     */
    public List<WatchInfo> getPairedWatchInfoList() {
        // Stays empty when there is no adapter, and when the table has no rows.
        List<WatchInfo> list = new ArrayList<WatchInfo>();
        // The adapter turns each stored address back into a BluetoothDevice. A device with no
        // Bluetooth hardware has none, so the rows cannot be rebuilt and the empty list is
        // returned without reading the table.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(Log.Tag.FILE, "getPairedWatchInfoList() no bluetooth adapter.");
            return list;
        }
        // Sorted by _id, that is, the order in which watches were first inserted. An update keeps
        // the row and its id, so saving a watch again does not move it in the list.
        Cursor c = getReadableDatabase().query(TABLE_PAIRED_WATCH, null, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                // The address was stored from BluetoothDevice.getAddress, so it comes back in the
                // form getRemoteDevice takes.
                BluetoothDevice device = adapter.getRemoteDevice(getString(c, COL_ADDRESS));
                list.add(readWatchInfo(c, device));
            }
        } finally {
            // Closed in finally, so the cursor is released even when readWatchInfo throws on a bad
            // row.
            c.close();
        }
        return list;
    }

    /**
     * 腕時計情報を保存 (未保存の場合は追加し, IDを設定する).
     * @param watchInfo 腕時計情報
     */
    public void insertOrUpdatePairedWatchInfo(WatchInfo watchInfo) {
        // The address, not the WatchInfo's own id, is what picks the row.
        String address = watchInfo.getDevice().getAddress();
        ContentValues values = toContentValues(watchInfo);
        SQLiteDatabase db = getWritableDatabase();
        // Android's beginTransaction takes an exclusive lock, so the lookup and the write happen
        // as one step: two savers of the same address cannot both find no row and both insert,
        // which the UNIQUE address would reject.
        db.beginTransaction();
        try {
            // The row of the same device is updated, whether or not this object has its id yet.
            long id = findId(db, TABLE_PAIRED_WATCH, COL_ADDRESS + " = ?", new String[]{address});
            // findId gives -1 when no row has this address, which sends the watch to insert.
            if (id < 0) {
                // insert returns the new row id, or -1 on failure; with -1 the check below leaves
                // the WatchInfo's id as it was.
                id = db.insert(TABLE_PAIRED_WATCH, null, values);
            } else {
                db.update(TABLE_PAIRED_WATCH, values, COL_ID + " = ?", new String[]{String.valueOf(id)});
            }
            // Must come before endTransaction; if an exception skips it, endTransaction rolls the
            // insert or update back.
            db.setTransactionSuccessful();
            // On the update path id is the found row's id, so a WatchInfo that had no id yet gets
            // the one already stored.
            if (id >= 0) {
                watchInfo.setId(id);
            }
        } finally {
            // Commits or rolls back; in finally so the exclusive lock is always released.
            db.endTransaction();
        }
        Log.d(Log.Tag.FILE, "insertOrUpdatePairedWatchInfo() " + watchInfo + ", id=" + watchInfo.getId());
    }

    /**
     * ペアリング済みの腕時計を削除 (接続履歴も削除する). 腕時計情報は未ペアリングになる.
     * @param watchInfo 腕時計情報
     */
    public void deletePairedWatch(WatchInfo watchInfo) {
        // The address selects the rows in both tables.
        String[] args = new String[]{watchInfo.getDevice().getAddress()};
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both deletes share one transaction, so a watch never loses its row while keeping its
            // history, or the other way round.
            db.delete(TABLE_PAIRED_WATCH, COL_ADDRESS + " = ?", args);
            db.delete(TABLE_CONNECTION_HISTORY, COL_ADDRESS + " = ?", args);
            // Reached only when both deletes ran without an exception.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // -1 marks the WatchInfo as not stored. It is set even when no row matched, so the object
        // always ends up in that state after this call.
        watchInfo.setId(-1L);
    }

    /**
     * Flattens a WatchInfo into one paired_watch row. readWatchInfo is its inverse, so a column
     * added here needs a matching read there and an entry in the CREATE statement.
     */
    private static ContentValues toContentValues(WatchInfo watchInfo) {
        ContentValues values = new ContentValues();
        values.put(COL_ADDRESS, watchInfo.getDevice().getAddress());
        values.put(COL_DEVICE_NAME, watchInfo.getDeviceName());
        values.put(COL_NAME, watchInfo.getName());
        // Generated on first use when not set yet; stored so that it stays the same.
        values.put(COL_WATCH_ID_FOR_COLLECT_LOG, watchInfo.getWatchIdForCollectLog());
        values.put(COL_MODULE_ID, watchInfo.getModuleId());
        values.put(COL_SERIAL, watchInfo.getSerial());
        values.put(COL_MODEL_NAME_GLOBAL, watchInfo.getModelNameGlobal());
        values.put(COL_WARRANTY_START_DATE, watchInfo.getWarrantyStartDate());
        values.put(COL_WARRANTY_PERIOD, watchInfo.getWarrantyPeriod());
        // One item per Button in declaration order, each the int from getValue of that button's
        // function; with three buttons the text is a three-item array such as [v0,v1,v2].
        JSONArray buttons = new JSONArray();
        for (WatchInfo.Button button : WatchInfo.Button.values()) {
            buttons.put(watchInfo.getButtonFunction(button).getValue());
        }
        values.put(COL_BUTTON_FUNCTIONS, buttons.toString());
        List<String> cityList = watchInfo.getWTCityList();
        // Cities as a JSON array of strings, in list order.
        values.put(COL_WT_CITY_LIST, new JSONArray(cityList).toString());
        // WatchInfo tells favourites only city by city, so those among its own cities are kept.
        JSONArray favorites = new JSONArray();
        // A copy, so adding the extra city below does not touch the list the WatchInfo returned.
        List<String> knownCities = new ArrayList<String>(cityList);
        knownCities.add(watchInfo.getWTExtraCity());
        for (String city : knownCities) {
            // The extra city may be null, and only cities the WatchInfo reports as favourite are
            // written; non-favourite cities are left out entirely.
            if (city != null && watchInfo.isFavoriteWTCity(city)) {
                favorites.put(city);
            }
        }
        values.put(COL_FAVORITE_WT_CITY_LIST, favorites.toString());
        values.put(COL_WT_EXTRA_CITY, watchInfo.getWTExtraCity());
        values.put(COL_CONNECTED_TIME, watchInfo.getConnectedTime());
        values.put(COL_CONNECTED_ORDER, watchInfo.getConnectedOrder());
        values.put(COL_AUTO_CONNECT_TIME, watchInfo.getAutoConnectTime());
        // History strings as a JSON array, read back by toStringList.
        values.put(COL_AUTO_CONNECT_HISTORY, new JSONArray(watchInfo.getAutoConnectHistory()).toString());
        values.put(COL_TRANS_GA_DATA, watchInfo.getTransGoogleAnalyticsData());
        values.put(COL_TRANS_GA_TIME, watchInfo.getTransGoogleAnalyticsTimeForOnceADay());
        values.put(COL_BATTERY_LOG_HISTORY, watchInfo.getBatteryLogHistory());
        values.put(COL_BATTERY_LOG_LATEST, watchInfo.getBatteryLogLatest());
        // Booleans go in as 1 or 0 and are read back with != 0.
        values.put(COL_ENABLE_UPDATE_DA_DATA, watchInfo.isEnableUpdateDigitalAttentionData() ? 1 : 0);
        JSONObject timeData = new JSONObject();
        SparseLongArray times = watchInfo.getTimeData();
        // put declares JSONException; should one be thrown, it is logged and the keys written
        // before it stay in the object.
        try {
            for (int i = 0; i < times.size(); i++) {
                timeData.put(String.valueOf(times.keyAt(i)), times.valueAt(i));
            }
        } catch (JSONException e) {
            Log.w(Log.Tag.FILE, "catch:", e);
        }
        // An empty SparseLongArray gives "{}", which reads back as an empty array again.
        values.put(COL_TIME_DATA, timeData.toString());
        // The cache's bytes are stored as they are, as a BLOB.
        values.put(COL_REMOTE_VALUE_CACHE, watchInfo.getRemoteValueCache().getData());
        return values;
    }

    /**
     * Reads the row the cursor stands on into a new WatchInfo for the given device. Setters whose
     * result depends on earlier ones come after them, so their order matters when adding fields.
     */
    private static WatchInfo readWatchInfo(Cursor c, BluetoothDevice device) {
        WatchInfo watchInfo = new WatchInfo(device, getString(c, COL_DEVICE_NAME));
        // The row id is set so later saves and deletes of this object match the same row.
        watchInfo.setId(getLong(c, COL_ID));
        watchInfo.setName(getString(c, COL_NAME));
        watchInfo.setWatchIdForCollectLog(getString(c, COL_WATCH_ID_FOR_COLLECT_LOG));
        watchInfo.setModuleId(getString(c, COL_MODULE_ID));
        watchInfo.setSerial(getString(c, COL_SERIAL));
        watchInfo.setModelNameGlobal(getString(c, COL_MODEL_NAME_GLOBAL));
        watchInfo.setWarrantyStartDate(getString(c, COL_WARRANTY_START_DATE));
        watchInfo.setWarrantyPeriod(getString(c, COL_WARRANTY_PERIOD));
        // Set after the device name, which resets the buttons to the model's defaults.
        List<String> buttons = toStringList(getString(c, COL_BUTTON_FUNCTIONS));
        WatchInfo.Button[] allButtons = WatchInfo.Button.values();
        // Stops at the shorter of the stored array and the current Button list, so rows with more
        // or fewer items still load: four stored values and three buttons set the first three, two
        // stored values set the first two and leave the rest at their defaults.
        for (int i = 0; i < buttons.size() && i < allButtons.length; i++) {
            watchInfo.setButtonFunction(allButtons[i],
                    WatchInfo.ButtonFunction.getButtonFunction(Integer.parseInt(buttons.get(i))));
        }
        List<String> cityList = toStringList(getString(c, COL_WT_CITY_LIST));
        // An empty or unreadable stored list keeps the city list the new WatchInfo starts with,
        // instead of setting an empty one.
        if (!cityList.isEmpty()) {
            watchInfo.setWTCityList(cityList);
        }
        // Only favourites are stored, so each listed city is marked true and every other city
        // keeps the state the new WatchInfo gives it.
        for (String city : toStringList(getString(c, COL_FAVORITE_WT_CITY_LIST))) {
            watchInfo.setFavoriteWTCity(city, true);
        }
        // May be null; stored as NULL when the WatchInfo had no extra city.
        watchInfo.setWTExtraCity(getString(c, COL_WT_EXTRA_CITY));
        watchInfo.setConnectedTime(getLong(c, COL_CONNECTED_TIME));
        watchInfo.setConnectedOrder(getInt(c, COL_CONNECTED_ORDER));
        watchInfo.setAutoConnectTime(getInt(c, COL_AUTO_CONNECT_TIME));
        watchInfo.setAutoConnectHistory(toStringList(getString(c, COL_AUTO_CONNECT_HISTORY)));
        byte[] transData = getBlob(c, COL_TRANS_GA_DATA);
        // A NULL blob comes back as null and is set as such.
        watchInfo.setTransGoogleAnalyticsData(transData);
        watchInfo.setTransGoogleAnalyticsTimeForOnceADay(getLong(c, COL_TRANS_GA_TIME));
        watchInfo.setBatteryLogHistory(getBlob(c, COL_BATTERY_LOG_HISTORY));
        // The column holds the value written from the byte; the cast keeps its low eight bits, so
        // a stored -5 reads back as (byte) -5, and NULL reads as 0.
        watchInfo.setBatteryLogLatest((byte) getInt(c, COL_BATTERY_LOG_LATEST));
        // Any non-zero value counts as enabled, matching the 1 or 0 written by toContentValues.
        watchInfo.setEnableUpdateDigitalAttentionData(getInt(c, COL_ENABLE_UPDATE_DA_DATA) != 0);
        SparseLongArray times = new SparseLongArray();
        // NULL for rows saved without time data; the WatchInfo then gets an empty SparseLongArray.
        String timeText = getString(c, COL_TIME_DATA);
        if (timeText != null) {
            try {
                JSONObject timeData = new JSONObject(timeText);
                Iterator<String> keys = timeData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys were written as decimal ints, so parseInt restores them. A
                    // JSONException stops the loop but keeps the entries read before it.
                    times.put(Integer.parseInt(key), timeData.getLong(key));
                }
            } catch (JSONException e) {
                Log.w(Log.Tag.FILE, "catch:", e);
            }
        }
        watchInfo.setTimeData(times);
        // A NULL blob reaches RemoteValueCache as null.
        watchInfo.setRemoteValueCache(new RemoteValueCache(getBlob(c, COL_REMOTE_VALUE_CACHE)));
        return watchInfo;
    }

    // =============================================================================================
    // Connection history

    /**
     * 接続履歴を追加.
     * @param watchInfo 腕時計情報
     * @param history 接続履歴
     */
    public void insertConnectionHistory(WatchInfo watchInfo, WatchInfo.ConnectionHistory history) {
        // Each call adds one row; nothing checks for an equal history already stored.
        ContentValues values = new ContentValues();
        values.put(COL_ADDRESS, watchInfo.getDevice().getAddress());
        // The GtsTime is split into three columns, its time, the int value of its provider and its
        // offset; getConnectionHistoryList builds a new GtsTime from the same three.
        values.put(COL_TIME, history.getGtsTime().getTime());
        values.put(COL_TIME_PROVIDER, history.getGtsTime().getTimeProvider().getValue());
        values.put(COL_TIME_OFFSET, history.getGtsTime().getOffset());
        values.put(COL_KINDS, history.getKinds());
        values.put(COL_TZ_MINUTE, history.getTimeZoneInMinute());
        values.put(COL_DST_OFFSET_MINUTE, history.getDstOffsetInMinute());
        // The tz provider is stored by its int value, like the time provider.
        values.put(COL_TZ_PROVIDER, history.getTzProvider().getValue());
        // The id or -1 from insert is not used; a failed insert is not reported to the caller.
        getWritableDatabase().insert(TABLE_CONNECTION_HISTORY, null, values);
    }

    /**
     * 接続履歴を取得.
     * @param watchInfo 腕時計情報
     * @return 接続履歴 (新 -> 旧)
     */
    public List<WatchInfo.ConnectionHistory> getConnectionHistoryList(WatchInfo watchInfo) {
        // Empty when the watch has no history rows.
        List<WatchInfo.ConnectionHistory> list = new ArrayList<WatchInfo.ConnectionHistory>();
        // Newest first by time; rows with the same time fall back to _id DESC, so the one inserted
        // later comes first.
        Cursor c = getReadableDatabase().query(TABLE_CONNECTION_HISTORY, null, COL_ADDRESS + " = ?",
                new String[]{watchInfo.getDevice().getAddress()}, null, null,
                COL_TIME + " DESC, " + COL_ID + " DESC");
        try {
            while (c.moveToNext()) {
                TimeCorrectInfo.GtsTime.TimeProvider provider =
                        TimeCorrectInfo.GtsTime.TimeProvider.getTimeProvider(getInt(c, COL_TIME_PROVIDER));
                // A stored value that getTimeProvider does not know falls back to DEVICE, so the
                // GtsTime never gets a null provider.
                if (provider == null) {
                    provider = TimeCorrectInfo.GtsTime.TimeProvider.DEVICE;
                }
                // Rebuilt from the three columns written by insertConnectionHistory.
                TimeCorrectInfo.GtsTime gtsTime =
                        new TimeCorrectInfo.GtsTime(provider, getLong(c, COL_TIME), getLong(c, COL_TIME_OFFSET));
                // The tz provider gets no such fallback; whatever getTzProvider returns for the
                // stored int is passed on.
                list.add(new WatchInfo.ConnectionHistory(gtsTime, getInt(c, COL_KINDS), getInt(c, COL_TZ_MINUTE),
                        getInt(c, COL_DST_OFFSET_MINUTE), WatchInfo.TzProvider.getTzProvider(getInt(c, COL_TZ_PROVIDER))));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // =============================================================================================
    // Watch status

    /**
     * 統計情報を保存 (同じ日付の情報は上書き).
     * @param device 腕時計
     * @param statusInfoList 統計情報
     */
    public void insertOrUpdateWatchStatusList(BluetoothDevice device, List<WatchInfo.StatusInfo> statusInfoList) {
        // Read once; every row of the list is stored under this one address.
        String address = device.getAddress();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Every day of the list is written inside the same transaction.
            for (WatchInfo.StatusInfo info : statusInfoList) {
                ContentValues values = new ContentValues();
                values.put(COL_ADDRESS, address);
                values.put(COL_DATE, info.getDate());
                values.put(COL_SET_TIME_COUNT, info.getSetTimeCount());
                values.put(COL_SET_TIME_OTHER_BLE_COUNT, info.getSetTimeOtherBLECount());
                values.put(COL_CHARGE_POWER, info.getChargePower());
                values.put(COL_CHARGE_POWER_DA, info.getChargePowerDa());
                values.put(COL_BATTERY_PEAK, info.getBatteryPeak());
                values.put(COL_SLEEP_TIME, info.getSleepTime());
                values.put(COL_GPS_TIME_PLACE_GET_COUNT, info.getGpsTimePlaceGetCount());
                values.put(COL_AUTO_HAND_SET_HANDS, info.getAutoHandSetHands());
                // Update first, insert only when no row had this (address, date), which keeps the
                // UNIQUE pair from being hit; saving the same day twice therefore replaces that
                // day's counts instead of adding a second row.
                int updated = db.update(TABLE_WATCH_STATUS, values, COL_ADDRESS + " = ? AND " + COL_DATE + " = ?",
                        new String[]{address, String.valueOf(info.getDate())});
                if (updated == 0) {
                    db.insert(TABLE_WATCH_STATUS, null, values);
                }
            }
            // Set after the loop: either all days of the list are stored or, on an exception,
            // none.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 統計情報を取得.
     * @param device 腕時計
     * @param fromDate 集計対象日 (yyyyMMdd) の下限 (含む)
     * @param toDate 集計対象日 (yyyyMMdd) の上限 (含む)
     * @return 統計情報 (日付順)
     */
    public List<WatchInfo.StatusInfo> getWatchStatusList(BluetoothDevice device, int fromDate, int toDate) {
        // Empty when no day of the range is stored, or when fromDate is after toDate.
        List<WatchInfo.StatusInfo> list = new ArrayList<WatchInfo.StatusInfo>();
        // Both bounds are inclusive. The dates go in as text arguments, but the date column has
        // INTEGER affinity, so SQLite compares them as numbers.
        Cursor c = getReadableDatabase().query(TABLE_WATCH_STATUS, null,
                COL_ADDRESS + " = ? AND " + COL_DATE + " >= ? AND " + COL_DATE + " <= ?",
                new String[]{device.getAddress(), String.valueOf(fromDate), String.valueOf(toDate)},
                null, null, COL_DATE);
        try {
            while (c.moveToNext()) {
                list.add(readStatusInfo(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 指定日の統計情報を取得.
     * @param device 腕時計
     * @param date 集計対象日 (yyyyMMdd)
     * @return 統計情報. 無い場合はnull
     */
    public WatchInfo.StatusInfo getWatchStatus(BluetoothDevice device, int date) {
        // A range of one day; with UNIQUE (address, date) it holds at most one row, so its first
        // item is the answer and an empty list gives null.
        List<WatchInfo.StatusInfo> list = getWatchStatusList(device, date, date);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * getInt reads NULL columns as 0, so counts never stored come back as zero.
     */
    private static WatchInfo.StatusInfo readStatusInfo(Cursor c) {
        WatchInfo.StatusInfo info = new WatchInfo.StatusInfo(getInt(c, COL_DATE), getInt(c, COL_SET_TIME_COUNT));
        info.setSetTimeOtherBLECount(getInt(c, COL_SET_TIME_OTHER_BLE_COUNT));
        info.setChargePower(getInt(c, COL_CHARGE_POWER));
        info.setChargePowerDa(getInt(c, COL_CHARGE_POWER_DA));
        info.setBatteryPeak(getInt(c, COL_BATTERY_PEAK));
        info.setSleepTime(getInt(c, COL_SLEEP_TIME));
        info.setGpsTimePlaceGetCount(getInt(c, COL_GPS_TIME_PLACE_GET_COUNT));
        info.setAutoHandSetHands(getInt(c, COL_AUTO_HAND_SET_HANDS));
        return info;
    }

    // =============================================================================================
    // Watch data files

    /**
     * 腕時計データの情報を保存 (同じ名前の情報は上書き).
     * @param info 腕時計データの情報
     */
    public void insertOrUpdateWatchDataInfo(WatchDataManager.WatchDataInfo info) {
        // Device type and data type may each be null and are then stored as NULL.
        ContentValues values = new ContentValues();
        values.put(COL_NAME, info.getName());
        values.put(COL_FILE_PATH, info.getFilePath());
        // Stored as the text of its toString, the same form used for laptime.
        values.put(COL_DEVICE_TYPE, info.getDeviceType() == null ? null : info.getDeviceType().toString());
        values.put(COL_DATA_TYPE, info.getDataType() == null ? null : info.getDataType().getValue());
        values.put(COL_DATA, info.getData());
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Update on the unique name, then insert when nothing matched, so a name has one row
            // and saving it again replaces file path, types and data.
            int updated = db.update(TABLE_WATCH_DATA, values, COL_NAME + " = ?", new String[]{info.getName()});
            if (updated == 0) {
                db.insert(TABLE_WATCH_DATA, null, values);
            }
            // Both steps commit together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 保存済みの腕時計データの名前を取得.
     * @return 名前の一覧
     */
    public List<String> getWatchDataNameList() {
        List<String> list = new ArrayList<String>();
        // Only the name column is fetched, so index 0 is the name; rows come in _id order, the
        // order of first saving.
        Cursor c = getReadableDatabase().query(TABLE_WATCH_DATA, new String[]{COL_NAME}, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // =============================================================================================
    // App control

    /**
     * APPコントロール情報を登録.
     * @param info APPコントロール情報
     * @return true ... 登録した. false ... 同じアプリ名が他のアプリで登録済み
     */
    public boolean insertOrUpdateAppControlInfo(AppControlInfo info) {
        // Built before the transaction; used by both the insert and the update branch.
        ContentValues values = new ContentValues();
        values.put(COL_APP_NAME, info.getAppName());
        values.put(COL_PACKAGE_NAME, info.getPackageName());
        values.put(COL_OWNER, info.getOwner());
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Reads through the same db inside the open transaction, so the check and the write
            // see one state of the table.
            AppControlInfo saved = getAppControlInfo(db, info.getAppName());
            boolean result;
            // Three outcomes: no row gives an insert, true when insert returned an id; a row with
            // the same package gives an update, true; a row held by another package writes nothing
            // and gives false. So with a name held by package p1, a call from p2 returns false.
            if (saved == null) {
                result = db.insert(TABLE_APP_CONTROL, null, values) >= 0;
            } else if (saved.getPackageName().equals(info.getPackageName())) {
                db.update(TABLE_APP_CONTROL, values, COL_APP_NAME + " = ?", new String[]{info.getAppName()});
                result = true;
            } else {
                Log.d(Log.Tag.FILE, "insertOrUpdateAppControlInfo() registered by other app. " + saved);
                result = false;
            }
            // Set on every branch, the refusal included; nothing was written there, so the commit
            // changes nothing.
            db.setTransactionSuccessful();
            // Returned from inside try; endTransaction in finally still runs before the caller
            // gets the value.
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * APPコントロール情報を取得.
     * @param appName アプリ名
     * @return APPコントロール情報. 未登録の場合はnull
     */
    public AppControlInfo getAppControlInfo(String appName) {
        return getAppControlInfo(getReadableDatabase(), appName);
    }

    /**
     * Static and given the db, so the transaction in insertOrUpdateAppControlInfo can reuse it.
     * app_name is UNIQUE, so the first row is the only one, and no row gives null.
     */
    private static AppControlInfo getAppControlInfo(SQLiteDatabase db, String appName) {
        Cursor c = db.query(TABLE_APP_CONTROL, null, COL_APP_NAME + " = ?", new String[]{appName}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            AppControlInfo info = new AppControlInfo();
            info.setAppName(getString(c, COL_APP_NAME));
            info.setPackageName(getString(c, COL_PACKAGE_NAME));
            info.setOwner(getInt(c, COL_OWNER));
            return info;
        } finally {
            c.close();
        }
    }

    // =============================================================================================
    // Mail accounts

    /**
     * メールアカウントを保存 (未保存の場合は追加し, IDを設定する).
     * <p>The accounts are entered in the app; the library reads them when it checks for mail.</p>
     * @param info メールアカウント情報
     */
    public void insertOrUpdateMailAccountInfo(MailAccountInfo info) {
        // Flags are stored as 1 or 0, read back with != 0.
        ContentValues values = new ContentValues();
        values.put(COL_ENABLED, info.isEnabled() ? 1 : 0);
        values.put(COL_IMAP, info.isImap() ? 1 : 0);
        values.put(COL_HOST, info.getHost());
        values.put(COL_PORT, info.getPort());
        values.put(COL_USER, info.getUser());
        values.put(COL_PASSWORD, info.getPassword());
        values.put(COL_SSL, info.isSsl() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // A stored id (>= 0) is updated in place. When the id is negative, or that row no longer
        // exists so the update counts 0, the code falls through to an insert.
        if (info.getId() >= 0
                && db.update(TABLE_MAIL_ACCOUNT, values, COL_ID + " = ?", new String[]{String.valueOf(info.getId())}) > 0) {
            return;
        }
        // Writes back the new row id, or -1 when the insert failed, so a failed insert leaves the
        // account marked as not stored.
        info.setId(db.insert(TABLE_MAIL_ACCOUNT, null, values));
    }

    /**
     * メールアカウントの一覧を取得.
     * @return メールアカウント (登録順)
     */
    public List<MailAccountInfo> getMailAccountInfoList() {
        List<MailAccountInfo> list = new ArrayList<MailAccountInfo>();
        // Sorted by _id, the order in which accounts were first inserted.
        Cursor c = getReadableDatabase().query(TABLE_MAIL_ACCOUNT, null, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                // The id is read back so a later insertOrUpdateMailAccountInfo call updates this
                // same row.
                info.setId(getLong(c, COL_ID));
                info.setEnabled(getInt(c, COL_ENABLED) != 0);
                info.setImap(getInt(c, COL_IMAP) != 0);
                info.setHost(getString(c, COL_HOST));
                info.setPort(getInt(c, COL_PORT));
                info.setUser(getString(c, COL_USER));
                info.setPassword(getString(c, COL_PASSWORD));
                info.setSsl(getInt(c, COL_SSL) != 0);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // =============================================================================================
    // Location results

    /**
     * 位置・高度結果を追加.
     * @param info 位置・高度結果
     */
    public void insertLocationResultInfo(LocationResultInfo info) {
        ContentValues values = new ContentValues();
        values.put(COL_ADDRESS, info.mDeviceAddress);
        // A null calendar is stored as NULL, and the reader leaves mCalendar unset for such rows.
        values.put(COL_TIME, info.mCalendar == null ? null : info.mCalendar.getTimeInMillis());
        values.put(COL_EVENT, info.mEvent);
        // SQLite keeps no NaN, so a missing value is stored as NULL and read back as NaN.
        putDouble(values, COL_LATITUDE, info.mLatitude);
        putDouble(values, COL_LONGITUDE, info.mLongitude);
        putDouble(values, COL_ALTITUDE, info.mAltitude);
        putDouble(values, COL_GEOID_HEIGHT, info.mGeoidHeight);
        putDouble(values, COL_ACCURACY, info.mAccuracy);
        putDouble(values, COL_VERTICAL_ACCURACY, info.mVerticalAccuracy);
        values.put(COL_PROVIDER, info.mProvider);
        // A null list is stored as NULL and an empty one as "[]"; both read back as the same empty
        // list.
        values.put(COL_REQUEST_TIMES, info.mRequestTimeList == null ? null : new JSONArray(info.mRequestTimeList).toString());
        values.put(COL_SEQUENCE_PATH, info.mSequencePath);
        values.put(COL_ERROR_MESSAGE, info.mErrorMessage);
        values.put(COL_WATCH_RESULT, info.mWatchResult);
        // Each call adds one row; the insert result is not used.
        getWritableDatabase().insert(TABLE_LOCATION_RESULT, null, values);
    }

    /**
     * 位置・高度結果を取得.
     * @param deviceAddress デバイスアドレス
     * @return 位置・高度結果 (新 -> 旧)
     */
    public List<LocationResultInfo> getLocationResultInfoList(String deviceAddress) {
        List<LocationResultInfo> list = new ArrayList<LocationResultInfo>();
        // Newest first by _id, the order of insertion reversed.
        Cursor c = getReadableDatabase().query(TABLE_LOCATION_RESULT, null, COL_ADDRESS + " = ?",
                new String[]{deviceAddress}, null, null, COL_ID + " DESC");
        try {
            while (c.moveToNext()) {
                LocationResultInfo info = new LocationResultInfo();
                info.mDeviceAddress = getString(c, COL_ADDRESS);
                // Checked before getLong because getLong reads NULL as 0, which would otherwise
                // become a calendar at epoch zero.
                if (!c.isNull(c.getColumnIndexOrThrow(COL_TIME))) {
                    info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(getLong(c, COL_TIME));
                }
                info.mEvent = getInt(c, COL_EVENT);
                info.mLatitude = getDouble(c, COL_LATITUDE);
                info.mLongitude = getDouble(c, COL_LONGITUDE);
                info.mAltitude = getDouble(c, COL_ALTITUDE);
                info.mGeoidHeight = getDouble(c, COL_GEOID_HEIGHT);
                // The float was widened to double on the way in; narrowing it back gives the same
                // float, and NaN stays NaN.
                info.mAccuracy = (float) getDouble(c, COL_ACCURACY);
                info.mVerticalAccuracy = (float) getDouble(c, COL_VERTICAL_ACCURACY);
                info.mProvider = getString(c, COL_PROVIDER);
                List<Long> requestTimes = new ArrayList<Long>();
                // Each item comes back as text from toStringList and is parsed with Long.valueOf,
                // which throws NumberFormatException on a non-numeric item.
                for (String time : toStringList(getString(c, COL_REQUEST_TIMES))) {
                    requestTimes.add(Long.valueOf(time));
                }
                // An empty result becomes Collections.emptyList(), which cannot be changed; code
                // that adds to mRequestTimeList must first replace it with its own list.
                info.mRequestTimeList = requestTimes.isEmpty() ? Collections.<Long>emptyList() : requestTimes;
                info.mSequencePath = getString(c, COL_SEQUENCE_PATH);
                info.mErrorMessage = getString(c, COL_ERROR_MESSAGE);
                info.mWatchResult = getInt(c, COL_WATCH_RESULT);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // =============================================================================================
    // Lap times

    /**
     * ラップタイム情報を追加.
     * @param info ラップタイム情報
     * @return true ... 保存成功
     */
    public boolean insertLaptimeInfo(LaptimeInfo info) {
        ContentValues values = new ContentValues();
        values.put(COL_DEVICE_TYPE, info.getDeviceType() == null ? null : info.getDeviceType().toString());
        Calendar measureDate = info.getMeasureDate();
        // Epoch milliseconds of the measure date, or NULL when it is missing.
        values.put(COL_MEASURE_DATE, measureDate == null ? null : measureDate.getTimeInMillis());
        JSONArray splitTimes = new JSONArray();
        // Each split time becomes one JSON item, in the order getSplitTimes gives them.
        for (long splitTime : info.getSplitTimes()) {
            splitTimes.put(splitTime);
        }
        values.put(COL_SPLIT_TIMES, splitTimes.toString());
        values.put(COL_LENGTH, info.getLength());
        values.put(COL_LENGTH_UNIT, info.getLengthUnit());
        values.put(COL_RAW_DATA, info.getRawData());
        // The time of saving, kept apart from the measure date.
        values.put(COL_SAVED_TIME, TimeCorrectInfo.getInstance().currentTimeMillis());
        long id = getWritableDatabase().insert(TABLE_LAPTIME, null, values);
        Log.d(Log.Tag.FILE, "insertLaptimeInfo() id=" + id + ", " + info);
        // insert returns -1 on failure, so false means no row was stored.
        return id >= 0;
    }

    // =============================================================================================
    // Log

    /**
     * ログを追加.
     * @param type ログ種別 (1: CEPアクセス)
     * @param text ログ内容
     */
    public void insertLog(int type, String text) {
        // Type and text go in unchanged; the table is never read by this class.
        ContentValues values = new ContentValues();
        values.put(COL_TYPE, type);
        values.put(COL_TEXT, text);
        // Each call adds one row; a failed insert is not reported.
        getWritableDatabase().insert(TABLE_LOG, null, values);
    }

    // =============================================================================================
    // Accurate time collect log

    /**
     * 時刻精度収集ログを追加 (IDを設定する).
     * @param info 時刻精度収集ログ
     */
    public void insertAccurateTimeCollectLog(AccurateTimeCollectLogInfo info) {
        ContentValues values = new ContentValues();
        values.put(COL_BATTERY_LEVEL, info.mBatteryLevel);
        values.put(COL_IS_BATTERY_CHARGING, info.mIsBatteryCharging);
        values.put(COL_GTS_CURRENT_TIME_MILLIS, info.mGtsCurrentTimeMillis);
        values.put(COL_GTS_CURRENT_TIME, info.mGtsCurrentTime);
        values.put(COL_IS_GTS_CURRENT_SUMMER_TIME, info.mIsGtsCurrentSummerTime);
        values.put(COL_DEVICE_BRAND, info.mDeviceBrand);
        values.put(COL_DEVICE_MANUFACTURER, info.mDeviceManufacturer);
        values.put(COL_DEVICE_MODEL, info.mDeviceModel);
        values.put(COL_OS_VERSION, info.mOSVersion);
        values.put(COL_APP_NAME, info.mAppName);
        values.put(COL_APP_VERSION, info.mAppVersion);
        values.put(COL_GTS_UPDATE_REASON, info.mGtsUpdateReason);
        values.put(COL_SIM_OPERATOR, info.mSimOperator);
        values.put(COL_NETWORK_TYPE, info.mNetworkType);
        values.put(COL_CONNECTION_TYPE, info.mConnectionType);
        values.put(COL_WIFI_LINK_SPEED, info.mWiFiLinkSpeed);
        // Booleans go in as 1 or 0; the reader turns them back with != 0.
        values.put(COL_IS_AUTO_TIME, info.mIsAutoTime ? 1 : 0);
        values.put(COL_IS_AUTO_TIME_ZONE, info.mIsAutoTimeZone ? 1 : 0);
        values.put(COL_TIME_ZONE_ID, info.mTimeZoneID);
        values.put(COL_OS_DIFF, info.mOSDiff);
        values.put(COL_CITY_NO, info.mCityNo);
        values.put(COL_LOCATION_PROVIDER, info.mLocationProvider);
        values.put(COL_LOC_PAST_MINUTES, info.mLocPastMinutes);
        values.put(COL_LOC_DIFF, info.mLocDiff);
        values.put(COL_GTS_UPDATE_RESULT, info.mGtsUpdateResult);
        values.put(COL_OFFSET_PAST_MINUTES, info.mOffsetPastMinutes);
        values.put(COL_NTP_DATA_LIST_NUM, info.mNtpDataListNum);
        values.put(COL_NTP1_RTT, info.mNtp1Rtt);
        values.put(COL_NTP1_STRATUM, info.mNtp1Stratum);
        values.put(COL_NTP2_RTT, info.mNtp2Rtt);
        values.put(COL_NTP2_STRATUM, info.mNtp2Stratum);
        values.put(COL_NTP3_RTT, info.mNtp3Rtt);
        values.put(COL_NTP3_STRATUM, info.mNtp3Stratum);
        values.put(COL_NTP4_RTT, info.mNtp4Rtt);
        values.put(COL_NTP4_STRATUM, info.mNtp4Stratum);
        values.put(COL_HAS_GPS_TIME, info.mHasGpsTime ? 1 : 0);
        values.put(COL_OS_TIME_OFFSET, info.mOSTimeOffset);
        values.put(COL_CACHE_LOC_DIFF, info.mCacheLocDiff);
        // The id is written back only when the insert succeeded, so the stored row can later be
        // removed by deleteAccurateTimeCollectLog with that id.
        long id = getWritableDatabase().insert(TABLE_ACCURATE_TIME_COLLECT_LOG, null, values);
        if (id >= 0) {
            info.mId = id;
        }
    }

    /**
     * 時刻精度収集ログを取得.
     * @return 時刻精度収集ログ (追加順)
     */
    public List<AccurateTimeCollectLogInfo> getAccurateTimeCollectLogList() {
        List<AccurateTimeCollectLogInfo> list = new ArrayList<AccurateTimeCollectLogInfo>();
        // Sorted by _id, the order in which logs were added.
        Cursor c = getReadableDatabase().query(TABLE_ACCURATE_TIME_COLLECT_LOG, null, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
                // Each returned info carries its row id, which deleteAccurateTimeCollectLog takes.
                info.mId = getLong(c, COL_ID);
                info.mBatteryLevel = getInt(c, COL_BATTERY_LEVEL);
                info.mIsBatteryCharging = getInt(c, COL_IS_BATTERY_CHARGING);
                info.mGtsCurrentTimeMillis = getLong(c, COL_GTS_CURRENT_TIME_MILLIS);
                info.mGtsCurrentTime = getString(c, COL_GTS_CURRENT_TIME);
                info.mIsGtsCurrentSummerTime = getInt(c, COL_IS_GTS_CURRENT_SUMMER_TIME);
                info.mDeviceBrand = getString(c, COL_DEVICE_BRAND);
                info.mDeviceManufacturer = getString(c, COL_DEVICE_MANUFACTURER);
                info.mDeviceModel = getString(c, COL_DEVICE_MODEL);
                info.mOSVersion = getString(c, COL_OS_VERSION);
                info.mAppName = getString(c, COL_APP_NAME);
                info.mAppVersion = getString(c, COL_APP_VERSION);
                info.mGtsUpdateReason = getInt(c, COL_GTS_UPDATE_REASON);
                info.mSimOperator = getString(c, COL_SIM_OPERATOR);
                info.mNetworkType = getInt(c, COL_NETWORK_TYPE);
                info.mConnectionType = getInt(c, COL_CONNECTION_TYPE);
                info.mWiFiLinkSpeed = getInt(c, COL_WIFI_LINK_SPEED);
                // Stored 1 or 0; any non-zero value reads as true.
                info.mIsAutoTime = getInt(c, COL_IS_AUTO_TIME) != 0;
                info.mIsAutoTimeZone = getInt(c, COL_IS_AUTO_TIME_ZONE) != 0;
                info.mTimeZoneID = getString(c, COL_TIME_ZONE_ID);
                info.mOSDiff = getString(c, COL_OS_DIFF);
                info.mCityNo = getInt(c, COL_CITY_NO);
                info.mLocationProvider = getInt(c, COL_LOCATION_PROVIDER);
                info.mLocPastMinutes = getLong(c, COL_LOC_PAST_MINUTES);
                info.mLocDiff = getString(c, COL_LOC_DIFF);
                info.mGtsUpdateResult = getInt(c, COL_GTS_UPDATE_RESULT);
                info.mOffsetPastMinutes = getLong(c, COL_OFFSET_PAST_MINUTES);
                info.mNtpDataListNum = getInt(c, COL_NTP_DATA_LIST_NUM);
                info.mNtp1Rtt = getLong(c, COL_NTP1_RTT);
                info.mNtp1Stratum = getInt(c, COL_NTP1_STRATUM);
                info.mNtp2Rtt = getLong(c, COL_NTP2_RTT);
                info.mNtp2Stratum = getInt(c, COL_NTP2_STRATUM);
                info.mNtp3Rtt = getLong(c, COL_NTP3_RTT);
                info.mNtp3Stratum = getInt(c, COL_NTP3_STRATUM);
                info.mNtp4Rtt = getLong(c, COL_NTP4_RTT);
                info.mNtp4Stratum = getInt(c, COL_NTP4_STRATUM);
                info.mHasGpsTime = getInt(c, COL_HAS_GPS_TIME) != 0;
                info.mOSTimeOffset = getLong(c, COL_OS_TIME_OFFSET);
                info.mCacheLocDiff = getString(c, COL_CACHE_LOC_DIFF);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 送信時期の時刻精度収集ログがあるかを返す.
     * @param limitMillis この時刻 (GTS時刻) 以前のログがあれば送信時期
     * @return true ... 送信時期のログがある
     */
    public boolean hasAccurateTimeCollectLogToSend(long limitMillis) {
        // Counts rows at or before limitMillis and tests for more than zero; with rows at 100 and
        // 200 and a limit of 150, one row matches, so the answer is true.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_ACCURATE_TIME_COLLECT_LOG,
                COL_GTS_CURRENT_TIME_MILLIS + " <= ?", new String[]{String.valueOf(limitMillis)}) > 0;
    }

    /**
     * 時刻精度収集ログを削除.
     * @param id 記録ID
     */
    public void deleteAccurateTimeCollectLog(long id) {
        // Removes the one row with this id; an unknown id removes nothing.
        getWritableDatabase().delete(TABLE_ACCURATE_TIME_COLLECT_LOG, COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * 保持期限を越えた時刻精度収集ログを削除.
     * @param limitMillis この時刻 (GTS時刻) より前のログを削除
     */
    public void deleteAccurateTimeCollectLogExpired(long limitMillis) {
        // Strictly before the limit: a row exactly at limitMillis survives this delete, while
        // hasAccurateTimeCollectLogToSend counts it as due.
        int count = getWritableDatabase().delete(TABLE_ACCURATE_TIME_COLLECT_LOG,
                COL_GTS_CURRENT_TIME_MILLIS + " < ?", new String[]{String.valueOf(limitMillis)});
        Log.d(Log.Tag.FILE, "deleteAccurateTimeCollectLogExpired() count=" + count);
    }

    // =============================================================================================
    // Watch connection collect log

    /**
     * 腕時計接続収集ログを追加 (IDを設定する).
     * @param info 腕時計接続収集ログ
     * @return 記録ID. 失敗した場合は -1
     */
    public long insertWatchConnectionCollectLog(WatchConnectionCollectLogInfo info) {
        ContentValues values = new ContentValues();
        values.put(COL_WATCH_ID, info.mWatchId);
        values.put(COL_COLLECT_TIME, info.mCollectTime);
        values.put(COL_COLLECT_TIME_MILLIS, info.mCollectTimeMillis);
        values.put(COL_CITY_NO, info.mCityNo);
        values.put(COL_DEVICE_BRAND, info.mDeviceBrand);
        values.put(COL_DEVICE_MANUFACTURER, info.mDeviceManufacturer);
        values.put(COL_DEVICE_MODEL, info.mDeviceModel);
        values.put(COL_OS_VERSION, info.mOSVersion);
        values.put(COL_APP_NAME, info.mAppName);
        values.put(COL_APP_VERSION, info.mAppVersion);
        values.put(COL_SIM_OPERATOR, info.mSimOperator);
        values.put(COL_NETWORK_TYPE, info.mNetworkType);
        values.put(COL_CONNECTION_TYPE, info.mConnectionType);
        values.put(COL_WIFI_LINK_SPEED, info.mWiFiLinkSpeed);
        values.put(COL_AIRPLANE_MODE, info.mAirplaneMode);
        values.put(COL_WIFI_STATE, info.mWiFiState);
        values.put(COL_LOG_TYPE, info.mLogType);
        values.put(COL_BATTERY_LEVEL, info.mBatteryLevel);
        values.put(COL_IS_BATTERY_CHARGING, info.mIsBatteryCharging);
        values.put(COL_CLEAR_OS_PAIRING_FLAG, info.mClearOSPairingFlag);
        values.put(COL_APP_STATE, info.mAppState);
        values.put(COL_CLEAR_APP_PAIRING_FLAG, info.mClearAppPairingFlag);
        values.put(COL_BLE_WATCH_MODEL, info.mBLEWatchModel);
        values.put(COL_BLE_CONNECT_TYPE, info.mBLEConnectType);
        values.put(COL_BLE_DISCONNECTED_STATE, info.mBLEDisconnectedState);
        values.put(COL_BLE_CONNECTION_TIME, info.mBLEConnectionTime);
        values.put(COL_BLE_DISCONNECTED_REASON, info.mBLEDisconnectedReason);
        values.put(COL_BLE_RSSI0, info.mBLERssi0);
        values.put(COL_BLE_RSSI1, info.mBLERssi1);
        values.put(COL_BLE_RSSI2, info.mBLERssi2);
        values.put(COL_BLE_RSSI3, info.mBLERssi3);
        values.put(COL_AIR_DATA_RESULT, info.mAirDataResult);
        values.put(COL_AIR_DATA_WATCH_VERSION, info.mAirDataWatchVersion);
        values.put(COL_AIR_DATA_APP_VERSION, info.mAirDataAppVersion);
        values.put(COL_AIR_DATA_CATEGORIES, info.mAirDataCategories);
        values.put(COL_AIR_DATA_BATTERY_LEVEL, info.mAirDataBatteryLevel);
        values.put(COL_AIR_DATA_TEMPERATURE, info.mAirDataTemperature);
        values.put(COL_AIR_DATA_FLASH_STATUS, info.mAirDataFlashStatus);
        values.put(COL_AIR_DATA_START_STATE_REASON, info.mAirDataStartStateReason);
        values.put(COL_AIR_DATA_MTU_SIZE, info.mAirDataMtuSize);
        values.put(COL_AIR_DATA_RESTART_SECTOR_COUNT, info.mAirDataRestartSectorCount);
        // AUTOINCREMENT ids start at 1, so a positive id is a stored row and -1 a failed insert.
        long id = getWritableDatabase().insert(TABLE_WATCH_CONNECTION_COLLECT_LOG, null, values);
        if (id > 0) {
            info.mId = id;
        }
        // Returned whether or not the insert succeeded, so the caller sees -1 on failure.
        return id;
    }

    /**
     * 腕時計接続収集ログを取得.
     * @return 腕時計接続収集ログ (追加順)
     */
    public List<WatchConnectionCollectLogInfo> getWatchConnectionCollectLogList() {
        List<WatchConnectionCollectLogInfo> list = new ArrayList<WatchConnectionCollectLogInfo>();
        // Sorted by _id, the order in which logs were added.
        Cursor c = getReadableDatabase().query(TABLE_WATCH_CONNECTION_COLLECT_LOG, null, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                WatchConnectionCollectLogInfo info = new WatchConnectionCollectLogInfo();
                // Each returned info carries its row id, which deleteWatchConnectionCollectLog
                // takes.
                info.mId = getLong(c, COL_ID);
                info.mWatchId = getString(c, COL_WATCH_ID);
                info.mCollectTime = getString(c, COL_COLLECT_TIME);
                info.mCollectTimeMillis = getLong(c, COL_COLLECT_TIME_MILLIS);
                info.mCityNo = getString(c, COL_CITY_NO);
                info.mDeviceBrand = getString(c, COL_DEVICE_BRAND);
                info.mDeviceManufacturer = getString(c, COL_DEVICE_MANUFACTURER);
                info.mDeviceModel = getString(c, COL_DEVICE_MODEL);
                info.mOSVersion = getString(c, COL_OS_VERSION);
                info.mAppName = getString(c, COL_APP_NAME);
                info.mAppVersion = getString(c, COL_APP_VERSION);
                info.mSimOperator = getString(c, COL_SIM_OPERATOR);
                info.mNetworkType = getString(c, COL_NETWORK_TYPE);
                info.mConnectionType = getString(c, COL_CONNECTION_TYPE);
                info.mWiFiLinkSpeed = getString(c, COL_WIFI_LINK_SPEED);
                info.mAirplaneMode = getString(c, COL_AIRPLANE_MODE);
                info.mWiFiState = getString(c, COL_WIFI_STATE);
                info.mLogType = getString(c, COL_LOG_TYPE);
                info.mBatteryLevel = getString(c, COL_BATTERY_LEVEL);
                info.mIsBatteryCharging = getString(c, COL_IS_BATTERY_CHARGING);
                info.mClearOSPairingFlag = getString(c, COL_CLEAR_OS_PAIRING_FLAG);
                info.mAppState = getString(c, COL_APP_STATE);
                info.mClearAppPairingFlag = getString(c, COL_CLEAR_APP_PAIRING_FLAG);
                info.mBLEWatchModel = getString(c, COL_BLE_WATCH_MODEL);
                info.mBLEConnectType = getString(c, COL_BLE_CONNECT_TYPE);
                info.mBLEDisconnectedState = getString(c, COL_BLE_DISCONNECTED_STATE);
                info.mBLEConnectionTime = getString(c, COL_BLE_CONNECTION_TIME);
                info.mBLEDisconnectedReason = getString(c, COL_BLE_DISCONNECTED_REASON);
                info.mBLERssi0 = getString(c, COL_BLE_RSSI0);
                info.mBLERssi1 = getString(c, COL_BLE_RSSI1);
                info.mBLERssi2 = getString(c, COL_BLE_RSSI2);
                info.mBLERssi3 = getString(c, COL_BLE_RSSI3);
                info.mAirDataResult = getString(c, COL_AIR_DATA_RESULT);
                info.mAirDataWatchVersion = getString(c, COL_AIR_DATA_WATCH_VERSION);
                info.mAirDataAppVersion = getString(c, COL_AIR_DATA_APP_VERSION);
                info.mAirDataCategories = getString(c, COL_AIR_DATA_CATEGORIES);
                info.mAirDataBatteryLevel = getString(c, COL_AIR_DATA_BATTERY_LEVEL);
                info.mAirDataTemperature = getString(c, COL_AIR_DATA_TEMPERATURE);
                info.mAirDataFlashStatus = getString(c, COL_AIR_DATA_FLASH_STATUS);
                info.mAirDataStartStateReason = getString(c, COL_AIR_DATA_START_STATE_REASON);
                info.mAirDataMtuSize = getString(c, COL_AIR_DATA_MTU_SIZE);
                info.mAirDataRestartSectorCount = getString(c, COL_AIR_DATA_RESTART_SECTOR_COUNT);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 送信時期の腕時計接続収集ログがあるかを返す.
     * @param thresholdMillis この時刻以前に記録したログがあれば送信時期
     * @return true ... 送信時期のログがある
     */
    public boolean hasWatchConnectionCollectLogToSend(long thresholdMillis) {
        // Counts rows collected at or before thresholdMillis; any such row makes the answer true.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_WATCH_CONNECTION_COLLECT_LOG,
                COL_COLLECT_TIME_MILLIS + " <= ?", new String[]{String.valueOf(thresholdMillis)}) > 0;
    }

    /**
     * 腕時計接続収集ログを削除.
     * @param id 記録ID
     */
    public void deleteWatchConnectionCollectLog(long id) {
        // Removes the one row with this id; an unknown id removes nothing.
        getWritableDatabase().delete(TABLE_WATCH_CONNECTION_COLLECT_LOG, COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * 保持期限を越えた腕時計接続収集ログを削除.
     * @param thresholdMillis この時刻より前に記録したログを削除
     */
    public void deleteWatchConnectionCollectLogExpired(long thresholdMillis) {
        // Strictly before the threshold, so a row exactly at thresholdMillis is kept here but
        // counts as due in hasWatchConnectionCollectLogToSend.
        int count = getWritableDatabase().delete(TABLE_WATCH_CONNECTION_COLLECT_LOG,
                COL_COLLECT_TIME_MILLIS + " < ?", new String[]{String.valueOf(thresholdMillis)});
        Log.d(Log.Tag.FILE, "deleteWatchConnectionCollectLogExpired() count=" + count);
    }

    // =============================================================================================
    // All data

    /**
     * 全データを削除.
     */
    public void deleteAllData() {
        // Empties every table in TABLES but keeps the schema. A DELETE does not reset the
        // AUTOINCREMENT counters, so new rows go on from the old highest ids.
        Log.d(Log.Tag.FILE, "CasioLibDBHelper#deleteAllData()");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One transaction for all tables: either every table is emptied or, on an exception,
            // none is.
            for (String table : TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // =============================================================================================
    // Cursor and value helpers

    private static long findId(SQLiteDatabase db, String table, String selection, String[] args) {
        // Returns the _id of the first matching row, or -1 when none matches; the one caller
        // selects on the UNIQUE address, so at most one row can match.
        Cursor c = db.query(table, new String[]{COL_ID}, selection, args, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    /**
     * Finds the column by name on each call; getColumnIndexOrThrow throws IllegalArgumentException
     * for a name the cursor lacks, so a misspelled or dropped column fails at once. NULL reads as
     * null.
     */
    private static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * NULL reads as 0 here, which the boolean reads turn into false.
     */
    private static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * NULL reads as 0 here as well.
     */
    private static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    /**
     * NULL reads as a null array.
     */
    private static byte[] getBlob(Cursor c, String column) {
        return c.getBlob(c.getColumnIndexOrThrow(column));
    }

    /**
     * The inverse of putDouble: NULL becomes NaN, any stored number comes back as it is.
     */
    private static double getDouble(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? Double.NaN : c.getDouble(index);
    }

    /**
     * NaN is the one value turned into NULL; every other double, infinities included, is stored as
     * given.
     */
    private static void putDouble(ContentValues values, String column, double value) {
        if (Double.isNaN(value)) {
            values.putNull(column);
        } else {
            values.put(column, value);
        }
    }

    /**
     * @return the items of a JSON array as text; empty for null or unreadable text
     */
    private static List<String> toStringList(String json) {
        // A null text gives an empty list. Unreadable text is logged and gives the items read
        // before the error, none when the text is not an array at all. Numbers come back as text,
        // so [5,7] gives "5" and "7".
        List<String> list = new ArrayList<String>();
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.w(Log.Tag.FILE, "catch:", e);
        }
        return list;
    }
}
