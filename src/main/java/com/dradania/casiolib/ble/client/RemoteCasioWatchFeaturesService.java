/*
 * Drives one watch's feature service over GATT. The public write and read methods start a request
 * through the inherited writeCharacteristic, readCharacteristic and writeDescriptor helpers. The
 * overridden on* callbacks later route the outcome, by characteristic, to a private notify method,
 * which hands status and payload to each registered RemoteWatchFeatureServiceListenerBase. Results
 * reach callers only through listeners, and a request whose start call returns false is reported
 * at once on the caller's thread. Shared state is the listener list, the handler that spaces
 * convoy chunks, and mConvoyWriteType, which holds the convoy write type from enabling its
 * notification until the descriptor callback restores it. writeConvoyData chains data-request and
 * convoy writes through a temporary listener that starts each next step from the previous
 * callback.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Client for the watch-features GATT service. It routes write, read, change and descriptor-write
 * callbacks for this service's characteristics to the registered listeners. Each callback returns
 * true only when the service and characteristic match a branch here. Any other pair returns false,
 * so the event is left to other handlers.
 * <p>
 * Fans out the results of reads, writes, CCC writes and notifications on the watch features
 * service to every registered listener. Most notify methods pass status and value through
 * unchanged. The exceptions are the city name, version information, module ID and all-features
 * methods, which pull out a leading byte or cache the value before calling the listeners.
 * <p>
 * Read and write operations for the watch feature characteristics. Each operation logs
 * its result and reports a failure through the matching notification callback.
 * <p>
 * Most members are static helpers that read or change fields in a raw characteristic byte array in
 * place. Getters return a default for short arrays, and setters then leave the array unchanged.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
	public static final byte WFS_CS_RESULT_SUCCESS = 0;
	public static final byte WFS_CS_RESULT_FAIL = 1;

	/**
	 * The destination write method below writes this same text when it is given a null
	 * destination, so the watch never receives an empty value from it.
	 */
	public static final String DKC_NAP = "NAP";
	public static final String DKC_NOT_FOUND = "Not Found";



	/**
	 * Data-request packets put the command byte at 0 and the category byte at 1. The categories
	 * 0x0E to 0x10 (GPS log, header and data) switch both the builder and the parser to the
	 * ten-byte layout chosen by isUseDataRequestSPFormatForGpsLog.
	 */
	private static final int WFS_DRSP_CATEGORIES_OFFSET = 1;

	public static final byte WFS_DRSP_CATEGORIES_STOP_WATCH_DATA = 0x00;
	public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;
	public static final byte WFS_DRSP_CATEGORIES_RAM_DATA = 0x03;
	public static final byte WFS_DRSP_CATEGORIES_RF_CONFIG_PARAMETER = 0x04;
	public static final byte WFS_DRSP_CATEGORIES_GOOGLE_ANALYTICS = 0x05;
	public static final byte WFS_DRSP_CATEGORIES_GPS_LOG = 0x0E;
	public static final byte WFS_DRSP_CATEGORIES_GPS_LOG_HEADER = 0x0F;
	public static final byte WFS_DRSP_CATEGORIES_GPS_LOG_DATA = 0x10;
	public static final byte WFS_DRSP_CATEGORIES_EXERCISE_DATA = 0x11;
	public static final byte WFS_DRSP_CATEGORIES_COURSE_AND_POI = 0x12;
	public static final byte WFS_DRSP_CATEGORIES_POI_HEADER = 0x13;
	public static final byte WFS_DRSP_CATEGORIES_POI_DATA = 0x14;
	public static final byte WFS_DRSP_CATEGORIES_COURSE_HEADER = 0x15;
	public static final byte WFS_DRSP_CATEGORIES_COURSE_DATA = 0x16;
	public static final byte WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI = 0x17;
	public static final byte WFS_DRSP_CATEGORIES_CEP_DATA = 0x18;
	public static final byte WFS_DRSP_CATEGORIES_ALTITUDE_DATA = 0x19;
	public static final byte WFS_DRSP_CATEGORIES_READ_WATCH_SETTING = 0x0C;
	public static final byte WFS_DRSP_CATEGORIES_WRITE_WATCH_SETTING = 0x0D;

	/**
	 * writeConvoyData opens a transfer with command 0x00 (start) and closes it with 0x04 (end).
	 * Both packets carry the same category and the total byte count.
	 */
	private static final int WFS_DRSP_COMMANDS_OFFSET = 0;

	public static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0x00;
	public static final byte WFS_DRSP_COMMANDS_RESTART_TRANSACTION = 0x02;
	public static final byte WFS_DRSP_COMMANDS_ABORT_TRANSACTION = 0x03;
	public static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 0x04;
	public static final byte WFS_DRSP_COMMANDS_REQUEST_FOR_SAME_DATA = 0x05;
	public static final byte WFS_DRSP_COMMANDS_RESTART_SECTOR = 0x06;
	public static final byte WFS_DRSP_COMMANDS_CONFIRMATION_SECTOR_END = 0x07;
	public static final byte WFS_DRSP_COMMANDS_CONFIRMATION_SECTOR_FAIL = 0x08;
	public static final byte WFS_DRSP_COMMANDS_CONFIRMATION_ALL_DATA = 0x09;

	/**
	 * Bytes 5 and 6 hold a 16-bit little-endian field, which the data-request parser decodes as
	 * the second length in the short layout; for example 0x10 0x00 gives 16.
	 */
	private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5;
	private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;

	private static final int WFS_DRSP_UNIT_BIT_MASK = 0xFF;
	private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
	private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;

	/**
	 * Bytes 2 to 4 hold a 24-bit little-endian length, so 0x70 0x11 0x01 means 0x011170, which is
	 * 70000.
	 */
	private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
	private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
	private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;

	private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xFF;
	private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
	private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
	private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;

	/**
	 * Unit ids select which city entry a city-name read returns; the read sends the unit as a
	 * one-byte parameter. notifyOnWriteWfsCityName reports 0xFF, the same value as
	 * WFS_CITY_NAME_UNIT_UNKNOWN, when the written value is empty or null.
	 */
	public static final byte WFS_CITY_NAME_UNIT_HT = 0x00;
	public static final byte WFS_CITY_NAME_UNIT_WT1 = 0x01;
	public static final byte WFS_CITY_NAME_UNIT_WT2 = 0x02;
	public static final byte WFS_CITY_NAME_UNIT_WT3 = 0x03;
	public static final byte WFS_CITY_NAME_UNIT_WT4 = 0x04;
	public static final byte WFS_CITY_NAME_UNIT_WT5 = 0x05;
	public static final byte WFS_CITY_NAME_UNIT_HARBOR = 0x10;

	public static final byte WFS_CITY_NAME_UNIT_UNKNOWN = (byte)0xFF;

	/**
	 * A DST transaction packet keeps the transaction byte at 0 and the command at 1. The DST
	 * transaction write fills those two bytes from its two arguments in that order.
	 */
	private static final int WFS_DST_TRAN_TRANSACTION_OFFSET = 0;

	public static final byte WFS_DST_TRAN_TRANSACTION_START = 0x00;
	public static final byte WFS_DST_TRAN_TRANSACTION_END = 0x01;

	private static final int WFS_DST_TRAN_COMMAND_OFFSET = 1;

	public static final byte WFS_DST_TRAN_COMMAND_CONNECTION = 0x00;
	public static final byte WFS_DST_TRAN_COMMAND_WT = 0x01;
	public static final byte WFS_DST_TRAN_COMMAND_REPLACE = 0x02;
	public static final byte WFS_DST_TRAN_COMMAND_HT_DST = 0x03;

	/**
	 * The BLE setting value is ten bytes long. The disconnect variant of the BLE write sets byte
	 * 9, the terminate-request byte, to 0x00 on a copy before writing.
	 */
	public static final int WFS_BLE_VALUE_LENGTH = 10;

	public static final int WFS_BLE_TERMINATE_REQUEST_OFFSET = 9;

	public static final int WFS_BLE_TERMINATE_REQUEST = 0x00;

	/**
	 * Each alert has a byte (offset) and a bit position (shift). Call uses byte 0 bits 6-7, mail
	 * byte 0 bits 2-3, others byte 0 bits 0-1, calendar byte 1 bits 6-7 and SNS byte 2 bits 4-5.
	 * The getBLEAlertFor and setBLEAlertFor helpers hard-code the same pairs.
	 */
	public static final int WFS_BLE_OFFSET_CALL = 0;
	public static final int WFS_BLE_OFFSET_MAIL = 0;
	public static final int WFS_BLE_OFFSET_SNS = 2;
	public static final int WFS_BLE_OFFSET_CALENDAR = 1;
	public static final int WFS_BLE_OFFSET_OTHERS = 0;
	public static final int WFS_BLE_OFFSET_ALARM = 3;
	public static final int WFS_BLE_OFFSET_VIBRATION = 3;
	public static final int WFS_BLE_OFFSET_ANIMATION = 4;

	public static final int WFS_BLE_SHIFT_CALL = 6;
	public static final int WFS_BLE_SHIFT_MAIL = 2;
	public static final int WFS_BLE_SHIFT_SNS = 4;
	public static final int WFS_BLE_SHIFT_CALENDAR = 6;
	public static final int WFS_BLE_SHIFT_OTHERS = 0;
	public static final int WFS_BLE_SHIFT_ALARM = 4;

	/**
	 * Bit 0x40 of byte 4 is inverted: a cleared bit means the animation is on.
	 */
	public static final int WFS_BLE_BIT_ANIMATION = 0x40;

	/**
	 * Byte 10 of the extended BLE setting holds two flags, 0x40 for availability confirmation and
	 * 0x80 for its data. The helpers act only when the array is longer than ten bytes.
	 */
	private static final int WFS_BLE_AVAILABILITY_OFFSET = 10;

	private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK = 0x40;
	private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK = 0x80;

	/**
	 * Whenever setBLESpecificateValue gets an array longer than four bytes, it clears bit 0x04 of
	 * byte 4. It also sets or clears bit 0x08, depending on the device type.
	 */
	private static final int WFS_BLE_AVAILABILITY_2_OFFSET = 4;

	private static final int WFS_BLE_AVAILABILITY_2_ENABLE_IBEACON_ADV_BIT_MASK = 0x04;
	private static final int WFS_BLE_AVAILABILITY_2_DISABLE_MTU_REQ_BIT_MASK = 0x08;

	/**
	 * A two-bit alert field can hold only these four values. checkBLEAlertValue still maps
	 * anything else to 0.
	 */
	public static final int WFS_BLE_VALUE_MASK = 0x03;
	public static final int WFS_BLE_VALUE_ONLY_DISPLAY = 0;
	public static final int WFS_BLE_VALUE_ELECTRONIC_SOUND = 1;
	public static final int WFS_BLE_VALUE_VIBRATION = 2;
	public static final int WFS_BLE_VALUE_VIBRATION_AND_ELECTRONIC_SOUND = 3;

	/**
	 * The alarm alert sits in the high nibble of byte 3. checkBLEAlarmValue keeps only 2, 5 or 10
	 * and maps any other nibble to 2.
	 */
	public static final int WFS_BLE_ALARM_MASK = 0x0F;
	public static final int WFS_BLE_ALARM_2_SECONDS = 2;
	public static final int WFS_BLE_ALARM_5_SECONDS = 5;
	public static final int WFS_BLE_ALARM_10_SECONDS = 10;

	/**
	 * The vibration pattern sits in the low nibble of byte 3. checkBLEVibrationValue keeps 0 to 2
	 * and maps any other nibble to 0.
	 */
	public static final int WFS_BLE_VIBRATION_MASK = 0x0F;
	public static final int WFS_BLE_VIBRATION_A = 0;
	public static final int WFS_BLE_VIBRATION_B = 1;
	public static final int WFS_BLE_VIBRATION_C = 2;

	/**
	 * Slave latency is a 16-bit little-endian count of connection events in bytes 7 and 8.
	 */
	private static final int WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET = 7;
	private static final int WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET = 8;

	private static final int WFS_BLE_SLAVE_LATENCY_BIT_MASK = 0xFF;
	private static final int WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT = 0;
	private static final int WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT = 8;

	/**
	 * setBLEHighPerformanceMode writes latency 1 when enabling and 4 otherwise.
	 * isBLEHighPerformanceMode treats only latency 1 together with a 300 ms interval as high
	 * performance.
	 */
	private static final int WFS_BLE_SLAVE_LATENCY_NORMAL = 4;
	private static final int WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE = 1;

	/**
	 * Connection interval is a 16-bit little-endian count of 1.25 ms steps in bytes 5 and 6.
	 */
	private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET = 5;
	private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET = 6;

	private static final int WFS_BLE_CONNECTION_INTERVAL_BIT_MASK = 0xFF;
	private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT = 0;
	private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT = 8;

	/**
	 * Both modes use 300 ms, stored as 240 steps, so normal and high performance differ only in
	 * latency. The short interval of 100 ms is stored as 80 steps.
	 */
	private static final int WFS_BLE_CONNECTION_INTERVAL_NORMAL = 300;
	private static final int WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE = 300;
	private static final int WFS_BLE_CONNECTION_INTERVAL_SHORT = 100;

	private static final float WFS_BLE_CONNECTION_INTERVAL_COLLECTION = 1.25f;

	/**
	 * Auto-reconnect hour and minute sit at bytes 17 and 18 of the BLE setting, or 11 and 12 for
	 * device types that use all features. The top bit of the hour byte is a disable flag and the
	 * low seven bits are the hour.
	 */
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_OFFSET = 17;
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_ON_ALL_FEATURES_OFFSET = 11;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_OFFSET = 18;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_ON_ALL_FEATURES_OFFSET = 12;
	private static final int WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK = 0x80;
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK = 0x7F;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK = 0xFF;

	/**
	 * Hours outside 0-23 and minutes outside 0-59 read back as the device type's default instead
	 * of the stored number.
	 */
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MIN = 0;
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MAX = 23;

	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN = 0;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MAX = 59;
	/**
	 * getEnableAutoReconnectTimeOnMoveHand uses the same value 5. Minutes 0 to 4 after midnight
	 * are moved to 00:05 for device types that move hands on the day change.
	 */
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN_EDIFICE = 5;

	/**
	 * The defaults are 00:30, or 05:00 for device types flagged for the legacy default; the
	 * private default getters choose between them.
	 */
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT = 0;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT = 30;
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT_LEGACY = 5;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT_LEGACY = 0;

	/**
	 * 0xFF and 0xFE in the hour or minute byte are invalid markers. The replace helpers turn them
	 * into the default time, with reconnect enabled for 0xFF and disabled for 0xFE.
	 */
	private static final byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID_ON = (byte)0xFF;
	private static final byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID_OFF = (byte)0xFE;
	private static final byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID_ON = (byte)0xFF;
	private static final byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID_OFF = (byte)0xFE;

	/**
	 * Connecting period is one unsigned byte at 19, or at 13 for all-features device types. Some
	 * device types store it one higher than the value the helpers take and return.
	 */
	private static final int WFS_BLE_CONNECTING_PERIOD_OFFSET = 19;
	private static final int WFS_BLE_CONNECTING_PERIOD_ON_ALL_FEATURES_OFFSET = 13;
	private static final int WFS_BLE_CONNECTING_PERIOD_BIT_MASK = 0xFF;

	public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_THREE_MINUTE = 3;
	public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_FIVE_MINUTE = 5;
	public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TEN_MINUTE = 10;
	public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_HOUR = 60;
	public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_AND_HALF_HOURS = 90;
	public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TWO_HOURS = 120;
	
	/**
	 * The basic setting is at least two bytes. Byte 0 carries the bit flags below and byte 1 the
	 * light duration, and the eleven-byte form adds second-city fields at bytes 7 to 10.
	 */
	public static final int WFS_BASIC_MANDATORY_VALUE_LENGTH = 2;
	public static final int WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH = 11;
	public static final int WFS_BASIC_OFFSET_OPERATION_SOUND = 0;
	public static final int WFS_BASIC_OFFSET_POWER_SAVING = 0;
	public static final int WFS_BASIC_OFFSET_AUTO_LIGHT = 0;
	public static final int WFS_BASIC_OFFSET_BEEP = 0;
	public static final int WFS_BASIC_OFFSET_VIBRATION = 0;
	public static final int WFS_BASIC_OFFSET_24_HOUR_DISPLAY = 0;
	public static final int WFS_BASIC_OFFSET_SECONDS_FOR_LIGHT = 1;

	public static final int WFS_BASIC_BIT_24_HOUR_DISPLAY = 0x01;
	public static final int WFS_BASIC_BIT_OPERATION_SOUND = 0x02;
	public static final int WFS_BASIC_BIT_AUTO_LIGHT = 0x04;
	public static final int WFS_BASIC_BIT_POWER_SAVING = 0x10;
	public static final int WFS_BASIC_BIT_BEEP = 0x20;
	public static final int WFS_BASIC_BIT_VIBRATION = 0x40;

	public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE1 = 3;
	public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE2 = 6;

	/**
	 * Second city code is 16-bit little endian at bytes 7 and 8, the DST offset is unsigned at
	 * byte 9 (0 standard, 4 daylight), and the time zone is a signed byte at 10.
	 */
	private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET = 7;
	private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET = 8;

	private static final int WFS_BASIC_2ND_CITY_CODE_BIT_MASK = 0xFF;
	private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_BIT_SHIFT = 0;
	private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT = 8;

	private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET = 9;
	private static final int WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET = 10;
	private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK = 0xFF;
	public	static final int WFS_BASIC_2ND_CITY_DST_OFFSET_STANDARD_TIME = 0;
	public  static final int WFS_BASIC_2ND_CITY_DST_OFFSET_DAYLIGHT_TIME = 4;

	/**
	 * The DST flag value is 17 bytes: a three-byte city code at 0, a signed time zone at 3, and
	 * one summer-time bit per town from byte 4. WFS_DF_TIMEZONE_UNKNOWN is (byte) 0x80 widened to
	 * an int, which is -128, and getDstFlagTimeZone reads that marker as 0.
	 */
	public static final int WFS_DF_SIZE_OF_CITYCODE = 3;
	public static final int WFS_DF_VALUE_LENGTH = 17;
	public static final int WFS_DF_OFFSET_TIMEZONE = 3;
	public static final int WFS_DF_OFFSET_CITYCODE = 0;
	public static final int WFS_DF_OFFSET_DST_OF_CITY = 4;
	public static final int WFS_DF_TIMEZONE_UNKNOWN = 0xffffff80;

	/**
	 * Timer value offsets: hour, minute and second at bytes 0 to 2, and the state byte at 6.
	 */
	public static final int WFS_TMR_HOUR_OFFSET = 0;
	public static final int WFS_TMR_MINUTE_OFFSET = 1;
	public static final int WFS_TMR_SECOND_OFFSET = 2;
	public static final int WFS_TMR_STATE_OFFSET = 6;

	public static final byte WFS_TMR_STATE_RESET_TMR1 = (byte) 0xfc;

	// Alarm settings: up to 5 alarms of 4 bytes each
	private static final int WFS_ALM_MAX_ALARM_SIZE = 5;
	/**
	 * Alarm n starts at (n - 1) * 4. Its byte 0 holds the condition bits, 0x40 for on and 0x20 for
	 * one-time, byte 2 the hour and byte 3 the minute. 0x9F is the complement of those two
	 * condition bits.
	 */
	private static final int WFS_ALM_ONE_ALARM_BYTE_SIZE = 4;
	private static final int WFS_ALM_CONDITION_OFFSET_ALARM = 0;
	private static final int WFS_ALM_HOUR_OFFSET_ALARM = 2;
	private static final int WFS_ALM_MINUTE_OFFSET_ALARM = 3;

	private static final byte WFS_ALM_ALARM_BITMASK_ON_CONDITION = 0x40;
	private static final byte WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION = 0x20;
	private static final byte WFS_ALM_SET_ALARM_ON_CONDITION = 0x40;
	private static final byte WFS_ALM_SET_ONE_TIME_ON_CONDITION = 0x20;
	private static final byte WFS_ALM_CLEAR_SET_ALARM_ON_CONDITION = (byte) 0x9F;

	public static final byte WFS_LI_COMMAND_PRESERVATION_LOCATION = 0x00;
	public static final byte WFS_LI_COMMAND_CLEAR_LOCATION = 0x01;
	public static final byte WFS_LI_COMMAND_CALCULATES_DISTANCE_AZIMUTH = 0x02;

	public static final byte WFS_LI_RESULT_SUCCESS = 0x00;
	public static final byte WFS_LI_RESULT_FAIL_CURRENT_LOCATION = 0x01;
	public static final byte WFS_LI_RESULT_FAIL_UNKNOWN = 0x02;
	public static final byte WFS_LI_RESULT_FAIL_NO_PRESERVED_LOCATION = 0x03;

	public static final byte WFS_ML_COMMAND_NO_FUNCTION = 0x00;
	public static final byte WFS_ML_COMMAND_START = 0x01;
	public static final byte WFS_ML_COMMAND_CONTINUE = 0x02;
	public static final byte WFS_ML_COMMAND_STOP = 0x03;

	/**
	 * Byte 7 of the BLE features value gives the kind of connection. LOCATION_POINT (-2) and
	 * UNKNOWN (-1) lie outside 0-255, so they never equal a byte that getBLEFKindsOfConnection
	 * reads unsigned.
	 */
	private static final int WFS_BLEF_KINDS_OF_CONNECTION_OFFSET = 7;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_PAIRING = 0x00;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT = 0x01;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME = 0x02;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION = 0x03;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME = 0x04;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_RETURN_SETTING = 0x05;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_STW = 0x06;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_LOCATION_INDICATOR = 0x07;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_MISSION_LOG = 0x08;

	public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_LOCATION_POINT = 0xfffffffe;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN = 0xffffffff;

	private static final int WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK = 0xFF;

	/**
	 * A hand-set record is four bytes: the motor in the high nibble and the command id in the low
	 * nibble of byte 0, then a 24-bit little-endian counter.
	 */
	private static final int WFS_HAND_SET_A_COMMAND_BYTE_SIZE = 4;
	private static final int WFS_HAND_SET_MOTOR_BIT_MASK = 0xF0;

	private static final int WFS_HAND_SET_MOTOR_BIT_SHIFT = 0x0004;
	private static final int WFS_HAND_SET_COMMAND_ID_BIT_MASK = 0x000F;

	private static final int WFS_HAND_SET_COUNTER_BIT_MASK = 0xFF;
	private static final int WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT = 0;
	private static final int WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT = 8;
	private static final int WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT = 16;

	/**
	 * STW distance is three BCD bytes, with the lowest two decimal digits in byte 0 and the
	 * highest two in byte 2.
	 */
	private static final int WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET = 0;
	private static final int WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET = 1;
	private static final int WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET = 2;

	/**
	 * App information is the ten-byte app id followed by an OS byte at 10. The app-information
	 * write puts 0x02 there, and the read check expects 0x02 back.
	 */
	private static final int WFS_APP_INFO_APP_ID_LENGTH = 10;

	private static final int WFS_APP_INFO_OS_OFFSET = 10;
	private static final int WFS_APP_INFO_OS_BIT_MASK = 0x000000FF;
	public static final int WFS_APP_INFO_OS_ANDROID = 0x02;

	private static final int BITS_PER_BYTE = 8;

	/**
	 * A copy-on-write list lets listeners be added or removed from any thread, including by a
	 * listener during its own callback. The notify methods also iterate over a fresh ArrayList
	 * copy, so such a change takes effect from the next event.
	 */
	private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
				new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

    /**
     * Used only by writeConvoyData, to post each next convoy step 100 ms after a convoy write
     * completes.
     */
    private final Handler mServiceHandler;
    /**
     * Holds the convoy characteristic's write type between enabling the convoy notification and
     * the matching descriptor-write callback; -1 means nothing is saved.
     */
    private int mConvoyWriteType = -1;

    public RemoteCasioWatchFeaturesService(BluetoothGattWrapper gattService,
                                           CasioLibUtil.DeviceType deviceType,
                                           GattClientService gattClientService, Handler handler) {
        // The base class is bound to the watch-features service UUID, which each callback below
        // compares against before handling anything.
        super(gattService, deviceType, BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mGattClientService = gattClientService;
        mServiceHandler = handler;
    }

    @Override
    protected boolean onCharacteristicWrite(BleConstants.GattUuid serviceUuid,
                                            BleConstants.GattUuid characteristicUuid,
                                            int status, byte[] value) {
        // Write completions arrive here from the base class. Enum constants are compared with ==,
        // which is exact for enum values.
        boolean ret = false;
        if (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A completed write reports connected as true. The destination write below reports
                // false instead when its write cannot start.
                notifyOnWriteWfsDestinationOfKeyCommander(status, true);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_FLAG) {
                notifyOnWriteWfsDstFlag(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnWriteWfsSettingForBLE(status, true);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnWriteWfsSettingForALM(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnWriteWfsSettingForTMR(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnWriteWfsSettingForBasic(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                notifyOnWriteWfsSettingForHandSet(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW) {
                notifyOnWriteWfsSettingForSTW(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSP(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                notifyOnWriteWfsConvoy(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnWriteWfsDstWatchState(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_SETTING) {
                notifyOnWriteWfsDstSetting(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_CITY_NAME) {
                // The written value is passed on so the listener can take the unit byte from the
                // value that was sent.
                notifyOnWriteWfsCityName(status, value);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_VERSION_INFORMATION) {
                notifyOnWriteWfsVersionInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_TRANSACTION) {
                notifyOnWriteWfsDstTransaction(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_APP_INFORMATION) {
                notifyOnWriteWfsAppInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_WATCH_NAME) {
                notifyOnWriteWfsWatchName(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsReadRequestForAllFeatures(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES) {
                // The notify method drops the leading request-type byte that writeAllFeatures
                // placed in front of the data.
                notifyOnWriteWfsAllFeatures(status, value);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                notifyOnWriteWfsLocationAndRadioInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_LEAP_SECOND_INFORMATION) {
                notifyOnWriteWfsLeapSecondInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                notifyOnWriteWfsSettingForSTWTargetTime(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                notifyOnWriteWfsSettingForProgramTMR(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                notifyOnWriteWfsSettingForSTWConnectionParameter(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                notifyOnWriteWfsSettingForExercise(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_TIDE_DATA) {
                notifyOnWriteWfsTideData(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR) {
                notifyOnWriteWfsSettingForSensor(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_REMINDER_NAME) {
                notifyOnWriteWfsReminderName(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER) {
                notifyOnWriteWfsSettingForReminder(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                notifyOnWriteWfsCountDownAlarmName(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                notifyOnWriteWfsSettingForCountDownAlarm(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                notifyOnWriteWfsSettingForSTWTargetLastTime(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnWriteWfsLocationIndicator(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnWriteWfsCorrectSensor(status, value);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_MISSION_LOG) {
                notifyOnWriteWfsMissionLog(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                notifyOnWriteWfsSettingForModeCustomize(status);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected boolean onCharacteristicRead(BleConstants.GattUuid serviceUuid,
                                           BleConstants.GattUuid characteristicUuid, int status, byte[] value) {
        boolean ret = false;
        if (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // The library's toString helper turns the raw bytes into a string. A null value
                // stays null instead of being converted.
                notifyOnReadWfsDestinationOfKeyCommander(status, value == null ? null : CasioLibUtil.toString(value), true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DST_FLAG) {
                notifyOnReadWfsDstFlag(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_BLE_FEATURES) {
                notifyOnReadWfsBLEFeatures(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnReadWfsSettingForBLE(status, value, true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnReadWfsSettingForALM(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnReadWfsSettingForTMR(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnReadWfsSettingForBasic(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW) {
                // The STW read is decoded from BCD into a distance before listeners see it, so
                // they receive an int instead of bytes.
                onReadWfsSettingForSTW(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnReadWfsDstWatchState(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DST_SETTING) {
                notifyOnReadWfsDstSetting(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CITY_NAME) {
                notifyOnReadWfsCityName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_VERSION_INFORMATION) {
                notifyOnReadWfsVersionInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_APP_INFORMATION) {
                // App information is checked against the locally stored app id and reaches
                // listeners as one valid or invalid flag.
                onReadWfsAppInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_WATCH_NAME) {
                // The watch name has every zero byte removed and is converted to a string before
                // listeners get it.
                onReadWfsWatchName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_MODULE_ID) {
                notifyOnReadWfsModuleId(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION) {
                notifyOnReadWfsKisyuDataInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_WATCH_CONDITION) {
                notifyOnReadWfsWatchCondition(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                notifyOnReadWfsLocationAndRadioInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                notifyOnReadWfsSettingForSTWTargetTime(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                notifyOnReadWfsSettingForProgramTMR(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                notifyOnReadWfsSettingForSTWConnectionParameter(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                notifyOnReadWfsSTWControl(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                notifyOnReadWfsSettingForExercise(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_TIDE_DATA) {
                notifyOnReadWfsTideData(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR) {
                notifyOnReadWfsSettingForSensor(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_REMINDER_NAME) {
                notifyOnReadWfsReminderName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER) {
                notifyOnReadWfsSettingForReminder(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                notifyOnReadWfsCountDownAlarmName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                notifyOnReadWfsSettingForCountDownAlarm(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                notifyOnReadWfsSettingForSTWTargetLastTime(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnReadWfsLocationIndicator(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnReadWfsCorrectSensor(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_MISSION_LOG) {
                notifyOnReadWfsMissionLog(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                notifyOnReadWfsSettingForModeCustomize(status, value);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected boolean onCharacteristicChanged(BleConstants.GattUuid serviceUuid,
                                              BleConstants.GattUuid characteristicUuid, byte[] value) {
        boolean ret = false;
        if (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                notifyOnChangeDestinationOfKeyCommander(value == null ? null : CasioLibUtil.toString(value));
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                // BLE setting changes pass through a handler that checks the
                // availability-confirmation bit before notifying listeners with the raw bytes.
                onCasioSettingForBLEChanged(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                // Hand-set indications are parsed into command objects. Malformed ones are logged
                // and dropped without any listener call.
                onCasioSettingForHandSetChanged(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                // Data-request indications are split into command, category and two length fields.
                // An empty or null value is dropped silently.
                onCasioDataRequestSPChanged(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                notifyOnChangeWfsConvoy(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES) {
                notifyOnChangeWfsAllFeatures(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                // Only when the host package name equals the sample app's does this post a message
                // showing the unsigned first byte as the command. Listeners are notified either
                // way.
                if("com.dradania.casiolib.SampleApp".equals(mGattClientService.getPackageName())) {
                    int command = getSTWControlCommand(value);
                    CasioLibUtil.notifyMessage(mGattClientService, "STW Control Command: "+command, 998);
                }
                notifyOnChangeSTWControl(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnChangeWfsLocationIndicator(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnChangeWfsCorrectSensor(value);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected boolean onDescriptorWrite(BleConstants.GattUuid serviceUuid,
                                        BleConstants.GattUuid characteristicUuid,
                                        BleConstants.GattUuid descriptorUuid, int status) {
        boolean ret = false;
        if(serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            // For these characteristics only CCC descriptor writes count. The data-request and
            // convoy branches below match on the characteristic alone.
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER &&
                descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteDestinationOfKeyCommanderCcc(status, true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE &&
                    descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteWfsSettingForBLECcc(status, true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET &&
                    descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteWfsSettingForHandSetCcc(status, true);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSPCcc(status);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                // Restore the write type that was saved before enabling the convoy notification
                if(mConvoyWriteType != -1) {
                    // The characteristic is looked up again from the service. If it cannot be
                    // found, the saved type is not applied but is still cleared below.
                    BluetoothGattService gattService = getService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
                    if (gattService != null) {
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY.getUuid());
                        if(gattCharacteristic != null){
                            gattCharacteristic.setWriteType(mConvoyWriteType);
                        }
                    }
                    // Resetting to -1 keeps a later convoy descriptor callback from applying a
                    // stale write type.
                    mConvoyWriteType = -1;
                }
                notifyOnWriteWfsConvoyCcc(status);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES &&
                    descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteWfsAllFeaturesCcc(status);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * <p>Add an {@link RemoteWatchFeatureServiceListenerBase} to the service to listen the
     * commands received from the Remote device.</br></p>
     *
     * @param listener
     */
    public void addListener(RemoteWatchFeatureServiceListenerBase listener) {
        // The list accepts duplicates, so a listener added twice is called twice for each event.
        mListeners.add(listener);
    }

    /**
     * <p>Remove an {@link RemoteWatchFeatureServiceListenerBase} from the service so that it no
     * longer listens the commands received from the Remote device.</br></p>
     * @param listener
     */
    public void removeListener(RemoteWatchFeatureServiceListenerBase listener) {
        // Removes one occurrence. Removing a listener that was never added changes nothing.
        mListeners.remove(listener);
    }

    private void notifyOnWriteWfsDestinationOfKeyCommander(final int status, final boolean connected) {
        // A snapshot of the listeners is taken before any is called, and every notify method below
        // uses the same pattern.
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onWriteDestinationOfKeyCommander(status, connected);
        }
    }
    private void notifyOnReadWfsDestinationOfKeyCommander(final int status,
                                                                 final String destination,
                                                                 final boolean keyCommanderDestination) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onReadDestinationOfKeyCommander(status, destination, keyCommanderDestination);
        }
    }

    private void notifyOnWriteDestinationOfKeyCommanderCcc(final int status, final boolean connected) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onWriteDestinationOfKeyCommanderCcc(status, connected);
        }
    }

    private void notifyOnChangeDestinationOfKeyCommander(final String destination) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onChangedDestinationOfKeyCommander(destination);
        }
    }

    private void notifyOnWriteWfsDstFlag(final int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onWriteDstFlag(status);
        }
    }

    private void notifyOnReadWfsDstFlag(final int status, final byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onReadDstFlag(status, value);
        }
    }
    /**
     * Set once in the constructor. It supplies the package name, the per-device WatchInfo and
     * device type, and it also serves as the Context for stored preferences.
     */
    private final GattClientService mGattClientService;

    private void notifyOnReadWfsBLEFeatures(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadBLEFeatures(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBLE(int status, boolean IsSettingActive) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForBLE(status, IsSettingActive);
        }
    }

    private void notifyOnReadWfsSettingForBLE(int status, byte[] value, boolean IsSettingActive) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForBLE(status, value, IsSettingActive);
        }
    }

    private void notifyOnWriteWfsSettingForBLECcc(int status, boolean IsSettingActive) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteWfsSettingForBLECcc(status, IsSettingActive);
        }
    }

    private void notifyOnChangeSettingForBLE(byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onChangedSettingForBLE(value);
        }
    }

    private void notifyOnWriteWfsSettingForALM(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForALM(status);
        }
    }

    private void notifyOnReadWfsSettingForALM(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForALM(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForTMR(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForTMR(status);
        }
    }

    private void notifyOnReadWfsSettingForTMR(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForTMR(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBasic(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForBasic(status);
        }
    }

    private void notifyOnReadWfsSettingForBasic(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForBasic(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForHandSetCcc(int status, boolean isCccEnabled) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteWfsSettingForHandSetCcc(status, isCccEnabled);
        }
    }

    /**
     * Each listener gets the parsed commands first and then the raw indication bytes, through two
     * overloads of the same callback name.
     */
    private void notifyOnChangeWfsSettingForHandSet(List<HandSetCommand> commands, byte[] rawNotice) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onChangedWfsSettingForHandSet(commands);
            v.onChangedWfsSettingForHandSet(rawNotice);
        }
    }

    private void notifyOnWriteWfsSettingForHandSet(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForHandSet(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTW(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteSettingForSTW(status);
        }
    }

    private void notifyOnReadWfsSettingForSTW(int status, int timeInMillis) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadSettingForSTW(status, timeInMillis);
        }
    }

    private void notifyOnWriteWfsDataRequestSPCcc(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDataRequestSPCcc(status);
        }
    }

    private void notifyOnChangeWfsDataRequestSP(byte version, byte dataType, int rangeStart,
                                                int rangeLength) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onChangedDataRequestSP(version, dataType, rangeStart, rangeLength);
        }
    }

    private void notifyOnWriteWfsDataRequestSP(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDataRequestSP(status);
        }
    }


    private void notifyOnWriteWfsConvoyCcc(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteConvoyCcc(status);
        }
    }

    private void notifyOnChangeWfsConvoy(byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onChangedConvoy(value);
        }
    }

    private void notifyOnWriteWfsConvoy(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteConvoy(status);
        }
    }

    private void notifyOnWriteWfsDstWatchState(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDstWatchState(status);
        }
    }

    private void notifyOnReadWfsDstWatchState(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadDstWatchState(status, value);
        }
    }


    private void notifyOnWriteWfsDstSetting(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDstSetting(status);
        }
    }

    private void notifyOnReadWfsDstSetting(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadDstSetting(status, value);
        }
    }

    private void notifyOnWriteWfsCityName(int status, byte[] value) {
        // 0xFF stands for no unit when the value is null or empty. Otherwise the first byte of the
        // written value is reported.
        byte selectedLocationId = (byte) 0xFF;
        if (value != null && value.length >= 1) {
            selectedLocationId = value[0];
        }
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteCityName(status, selectedLocationId);
        }
    }

    private void notifyOnReadWfsCityName(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadCityName(status, value);
        }
    }

    private void notifyOnWriteWfsVersionInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteVersionInformation(status);
        }
    }

    private void notifyOnReadWfsVersionInformation(int status, byte[] value) {
        // The cache is updated only for a successful read with data, and before any listener runs,
        // so listeners can already find the new value in WatchInfo.
        if (status == BluetoothGatt.GATT_SUCCESS && (value != null)) {
            // 読み取った値を WatchInfo に保持
            final WatchInfo watchInfo = mGattClientService.getWatchInfo(getDevice());

            watchInfo.getRemoteValueCacheForDisplay().put(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_VERSION_INFORMATION,
                    value);
            mGattClientService.updateWatchInfo(watchInfo);
        }
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onReadVersionInformation(status, value);
        }
    }

    private void notifyOnWriteWfsDstTransaction(int status) {
        for (RemoteWatchFeatureServiceListenerBase v : new ArrayList<>(mListeners)) {
            v.onWriteDstTransaction(status);
        }
    }

    private void notifyOnReadWfsAppInformation(int status, boolean iosDemoModeEnabled) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadAppInformation(status, iosDemoModeEnabled);
        }
    }

    private void notifyOnWriteWfsAppInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteAppInformation(status);
        }
    }

    private void notifyOnWriteWfsWatchName(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteWatchName(status);
        }
    }

    private void notifyOnReadWfsWatchName(int status, String value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadWatchName(status, value);
        }
    }

    private void notifyOnWriteWfsReadRequestForAllFeatures(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteReadRequestForAllFeatures(status);
        }
    }

    private void notifyOnWriteWfsAllFeaturesCcc(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteAllFeaturesCcc(status);
        }
    }

    private void notifyOnChangeWfsAllFeatures(byte[] value) {
        byte dataType;
        byte[] data;
        // The first byte is the data type and the rest is data; {0x05, 0x01, 0x02} gives type 5
        // with {0x01, 0x02}. An empty or null value yields type 0xFF and an empty array.
        if ((value != null) && (value.length > 0)) {
            dataType = value[0];
            data = Arrays.copyOfRange(value, 1, value.length);
        } else {
            dataType = (byte) 0xFF;
            data = new byte[]{};
        }
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onChangedAllFeatures(dataType, data);
        }
    }

    private void notifyOnWriteWfsAllFeatures(int status, byte[] value) {
        byte[] data;
        // Drops the request-type byte. A failed start passes null here, so listeners then get an
        // empty array, never null.
        if ((value != null) && (value.length > 0)) {
            data = Arrays.copyOfRange(value, 1, value.length);
        } else {
            data = new byte[]{};
        }
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteAllFeatures(status, data);
        }
    }

    private void notifyOnWriteWfsLocationAndRadioInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteLocationAndRadioInformation(status);
        }
    }

    private void notifyOnReadWfsLocationAndRadioInformation(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadLocationAndRadioInformation(status, value);
        }
    }

    private void notifyOnWriteWfsLeapSecondInformation(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteLeapSecondInformation(status);
        }
    }

    private void notifyOnReadWfsModuleId(int status, byte[] value) {
        // As with version information, the module id is cached in WatchInfo only on a successful
        // non-null read, and before listeners run.
        if (status == BluetoothGatt.GATT_SUCCESS && (value != null)) {
            // WatchInfo に保持
            final WatchInfo watchInfo = mGattClientService.getWatchInfo(getDevice());

            watchInfo.getRemoteValueCacheForDisplay().put(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_MODULE_ID,
                    value);
            mGattClientService.updateWatchInfo(watchInfo);
        }
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadModuleId(status, value);
        }
    }

    private void notifyOnReadWfsKisyuDataInformation(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadKisyuDataInformation(status, value);
        }
    }

    private void notifyOnReadWfsWatchCondition(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadWatchCondition(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetTime(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForSTWTargetTime(status);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetTime(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForSTWTargetTime(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForProgramTMR(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForProgramTMR(status);
        }
    }

    private void notifyOnReadWfsSettingForProgramTMR(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForProgramTMR(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForSTWConnectionParameter(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForSTWConnectionParameter(status);
        }
    }

    private void notifyOnReadWfsSettingForSTWConnectionParameter(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForSTWConnectionParameter(status, value);
        }
    }

    private void notifyOnReadWfsSTWControl(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSTWControl(status, value);
        }
    }

    private void notifyOnChangeSTWControl(byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onChangedSTWControl(value);
        }
    }

    private void notifyOnWriteWfsSettingForExercise(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForExercise(status);
        }
    }

    private void notifyOnReadWfsSettingForExercise(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForExercise(status, value);
        }
    }

    private void notifyOnWriteWfsTideData(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteTideData(status);
        }
    }

    private void notifyOnReadWfsTideData(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadTideData(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForSensor(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForSensor(status);
        }
    }

    private void notifyOnReadWfsSettingForSensor(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForSensor(status, value);
        }
    }

    private void notifyOnWriteWfsReminderName(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteReminderName(status);
        }
    }

    private void notifyOnReadWfsReminderName(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadReminderName(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForReminder(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onWriteSettingForReminder(status);
        }
    }

    private void notifyOnReadWfsSettingForReminder(int status, byte[] value) {
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            listener.onReadSettingForReminder(status, value);
        }
    }

    //-------------
    // Notify To Listener(callback)
    //-------------

    private void notifyOnWriteWfsCountDownAlarmName(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCountDownAlarmName(status);
        }
    }

    private void notifyOnReadWfsCountDownAlarmName(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadCountDownAlarmName(status, data);
        }
    }

    private void notifyOnWriteWfsSettingForCountDownAlarm(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForCountDownAlarm(status);
        }
    }

    private void notifyOnReadWfsSettingForCountDownAlarm(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForCountDownAlarm(status, data);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetLastTime(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWTargetLastTime(status);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetLastTime(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForSTWTargetLastTime(status, data);
        }
    }

    private void notifyOnWriteWfsLocationIndicator(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationIndicator(status);
        }
    }

    private void notifyOnReadWfsLocationIndicator(int status, byte[] value) {
        int mode = -1;
        if (value != null && value.length > 0) {
            // Mode is the first byte read unsigned (0 to 255). It is -1 when there is no data,
            // including the null passed after a failed read.
            mode = (int) value[0] & 0xff;
        }
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadLocationIndicator(status, mode);
        }
    }

    private void notifyOnChangeWfsLocationIndicator(byte[] value) {
        int mode = -1;
        // Same decoding as the read path: the unsigned first byte, or -1 for an empty indication.
        if (value != null && value.length > 0) {
            mode = (int) value[0] & 0xff;
        }
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedLocationIndicator(mode);
        }
    }

    private void notifyOnWriteWfsCorrectSensor(int status, byte[] value) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCorrectSensor(status, value);
        }
    }

    private void notifyOnReadWfsCorrectSensor(int status, byte[] value) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadCorrectSensor(status, value);
        }
    }

    private void notifyOnChangeWfsCorrectSensor(byte[] value) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedCorrectSensor(value);
        }
    }

    private void notifyOnWriteWfsMissionLog(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMissionLog(status);
        }
    }

    private void notifyOnReadWfsMissionLog(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadMissionLog(status, data);
        }
    }

    private void notifyOnWriteWfsSettingForModeCustomize(int status) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize(status);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize(int status, byte[] data) {
        for(RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForModeCustomize(status, data);
        }
    }

    public void writeCasioDestinationOfKeyCommander(String value, boolean sandwichedDevice) {
        // A null destination is written as the text NAP, the same text as DKC_NAP.
        if (value == null) {
            value = "NAP";
        }
        byte[] data = CasioLibUtil.getBytes(value);
        boolean success;
        // Sandwiched devices pass a waiting type to the write helper and others pass the byte 25.
        // Both calls use write type 2, WRITE_TYPE_DEFAULT in the platform API.
        if (sandwichedDevice) {
            success = writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, data, 2, BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
        } else {
            success = writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, data, 2, (byte) 25);
        }

        Log.d(Log.Tag.BLUETOOTH, "writeWfsDestinationOfKeyCommander() success=" + success + ", value=" + value);
        if (!success) {
            // When the write cannot start, listeners get status 6 with connected false right away
            // on this thread, with no GATT callback to follow.
            notifyOnWriteWfsDestinationOfKeyCommander(6, false);
        }
    }

    public void readCasioDestinationOfKeyCommander() {
        boolean success = readCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, (byte) 25);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDestinationOfKeyCommander() success=" + success);
        if (!success) {
            // A read that cannot start reports status 6 with a null destination and the flag
            // false.
            notifyOnReadWfsDestinationOfKeyCommander(6, null, false);
        }
    }

    public void writeEnabledCasioDestinationOfKeyCommanderIndication(boolean enable) {
        // Enabling writes the indication value from the constants class; disabling writes its
        // disable-notification value to the same CCC descriptor.
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDestinationOfKeyCommanderIndication() success=" + success);
        if (!success) {
            notifyOnWriteDestinationOfKeyCommanderCcc(6, false);
        }
    }

    public void writeCasioDstFlag(byte[] value) {
        // Write type 2, with no extra wait argument, unlike most writes in this class.
        boolean success = writeCharacteristic(GattUuid.CASIO_DST_FLAG, value, 2);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDstFlag() success=" + success);

        if (!success) {
            notifyOnWriteWfsDstFlag(6);
        }
    }

    public void readCasioDstFlag() {
        boolean success = readCharacteristic(GattUuid.CASIO_DST_FLAG);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDstFlag() success=" + success);
        if (!success) {
            // A read that cannot start reports status 6 with an empty array, not null.
            notifyOnReadWfsDstFlag(6, new byte[]{});
        }
    }

    private void onCasioSettingForBLEChanged(byte[] data) {
        Log.d(Log.Tag.BLUETOOTH, "onCasioSettingForBLEChanged " + Arrays.toString(data));
        // Bit 0x40 of byte 10 triggers a getConnectionDeviceType call on the client service. The
        // raw value then goes to listeners whether the bit is set or not.
        if(isBLEAvailabilityConfirmationEnable(data)) {
            mGattClientService.getConnectionDeviceType();
        }
        notifyOnChangeSettingForBLE(data);
    }

    public void writeEnabledCasioSettingForBLEIndication(boolean enable) {
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForBLEIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLECcc(6, false);
        }
    }

    public void readCasioBLEFeatures() {
        // Features are read with the extra byte 16. The kind of connection can later be taken from
        // byte 7 with getBLEFKindsOfConnection.
        boolean success = readCharacteristic(GattUuid.CASIO_BLE_FEATURES, (byte) 16);
        Log.d(Log.Tag.BLUETOOTH, "readCasioBLEFeatures() success=" + success);
        if (!success) {
            notifyOnReadWfsBLEFeatures(6, new byte[]{});
        }
    }

    public void writeCasioSettingForBLE(byte[] value) {
        // Works on a copy so the caller's array keeps its own auto-reconnect bytes. Only the copy
        // that is written gets the adjusted time.
        byte[] newValue = Arrays.copyOf(value, value.length);
        // Moves the reconnect hour and minute away from other paired watches and may save
        // WatchInfo, all before the write is started.
        setEnableAutoReconnectTime(newValue, mGattClientService.getConnectionDeviceType());

        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, newValue, 2,
                (byte) 17);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForBLE() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    // Shifts the auto-reconnect time in 2-minute steps until it no longer coincides with another paired watch.
    private void setEnableAutoReconnectTime(byte[] originData, DeviceType newDeviceType) {
        // Reads the paired-watch list from the library's database helper. The connected device's
        // own entry is skipped below by BluetoothDevice equality.
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        BluetoothDevice connectedDevice = getDevice();
        // Two device types are in play: the connected watch's stored type spreads the time over
        // the day, while newDeviceType picks byte offsets and the midnight rule.
        DeviceType connectedDeviceType = mGattClientService.getWatchInfo(connectedDevice).getDeviceType();
        // Time is counted in minutes since midnight, so hour 5 and minute 30 give 330.
        int newAutoConnectTime = getBLEAutoReconnectHour(originData, newDeviceType) * 60 + getBLEAutoReconnectMinute(originData, newDeviceType);

        List<Integer> otherDeviceAutoConnectTimes = new ArrayList<Integer>();
        for (WatchInfo pairedWatchInfo : dbHelper.getPairedWatchInfoList()) {
            if (connectedDevice.equals(pairedWatchInfo.getDevice())) continue;

            int pairedWatchAutoConnectTime = pairedWatchInfo.getAutoConnectTime();
            // Each other watch contributes all of its daily occurrences, not only its base time.
            int[] otherTimes = getAllAutoConnectTime(pairedWatchInfo.getDeviceType(), pairedWatchAutoConnectTime);
            for (int otherTime : otherTimes) {
                otherDeviceAutoConnectTimes.add(otherTime);
            }
        }

        // A base time of 00:02 (2 minutes) becomes 00:05 (5) on device types that move hands on
        // the day change; other times pass through unchanged.
        newAutoConnectTime = getEnableAutoReconnectTimeOnMoveHand(newAutoConnectTime, newDeviceType);
        // Kept so that a full cycle through the day can be detected and stopped.
        int orgNewAutoConnectTime = newAutoConnectTime;
        int[] allNewAutoConnectTimes = getAllAutoConnectTime(connectedDeviceType, newAutoConnectTime);
        for (int i = 0; i < otherDeviceAutoConnectTimes.size(); i++) {
            int otherTime = otherDeviceAutoConnectTimes.get(i);
            boolean isConcurrent = false;
            for (int newTime : allNewAutoConnectTimes) {
                if (newTime == otherTime) {
                    isConcurrent = true;
                    break;
                }
            }

            if (isConcurrent) {
                // Steps two minutes, wraps at 1440 and reapplies the midnight rule. From 1439 the
                // next try is 1441 % 1440 = 1, which becomes 5 on hand-moving device types.
                newAutoConnectTime += 2;
                newAutoConnectTime = getEnableAutoReconnectTimeOnMoveHand(newAutoConnectTime % (int)TimeUnit.DAYS.toMinutes(1), newDeviceType);
                allNewAutoConnectTimes = getAllAutoConnectTime(connectedDeviceType, newAutoConnectTime);
                // Returning to the starting time means every candidate tried has clashed. The loop
                // then stops and keeps the original time.
                if (orgNewAutoConnectTime == newAutoConnectTime) break;
                // Setting i to -1 restarts the scan at 0, because the new set of times must be
                // checked against every other watch again. With another watch at 330 and a new
                // time of 330, the time moves to 332 and stays there if nothing else clashes.
                i = -1;
            }
        }

        // 332 minutes gives hour 5 and minute 32; the hour setter leaves the enable flag in bit 7
        // as it was.
        setBLEAutoReconnectHour(originData, newAutoConnectTime / 60, newDeviceType);
        setBLEAutoReconnectMinute(originData, newAutoConnectTime % 60, newDeviceType);
        WatchInfo watchInfo = mGattClientService.getWatchInfo(connectedDevice);
        // The in-memory WatchInfo gets the new time even for an unpaired watch, but it is saved
        // only when the watch is paired.
        watchInfo.setAutoConnectTime(newAutoConnectTime);
        if(watchInfo.isPaired()) {
            mGattClientService.saveWatchInfo(watchInfo);
        }
    }

    public static int[] getAllAutoConnectTime(DeviceType deviceType, int minuteTime) {
        if (deviceType == null) {
            // Without a device type the time occurs once a day.
            return new int[]{minuteTime};
        }
        else {
            // Occurrences are spread evenly over the day. A count of 4 gives a 360-minute
            // interval, so 90 yields 90, 450, 810 and 1170, each taken modulo 1440.
            int adjustmentCount = deviceType.getTimeAdjustmentCount();
            int[] allAutoConnectTime = new int[adjustmentCount];
            final int minuteTimeOfDay = (int)TimeUnit.DAYS.toMinutes(1);
            final int timeInterval = minuteTimeOfDay / adjustmentCount;
            for (int i = 0; i < adjustmentCount; i++) {
                allAutoConnectTime[i] = (timeInterval * i + minuteTime) % minuteTimeOfDay;
            }
            return allAutoConnectTime;
        }
    }

    private int getEnableAutoReconnectTimeOnMoveHand(int minuteTime, DeviceType deviceType) {
        int hour = minuteTime / 60;
        int minute = minuteTime % 60;
        // Only 00:00 to 00:04 is moved, and only for device types that move hands on the day
        // change.
        return deviceType != null && deviceType.isMoveHandOnChangeDay() && hour == 0 && minute >= 0 && minute < 5 ? 5 : minuteTime;
    }

    public void writeCasioSettingForBLEForDisconnect(byte[] value) {
        byte[] newValue = Arrays.copyOf(value, value.length);
        // Byte 9 is the terminate-request offset and 0 the terminate-request value. The copy above
        // keeps the caller's array unchanged.
        newValue[9] = 0;
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, newValue, 2,
                (byte) 17);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForBLEForDisconnect() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void readCasioSettingForBLE() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, (byte) 17);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBLE() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForBLE(6, new byte[]{}, false);
        }
    }

    public void writeCasioSettingForALM(byte[] value) {
        // The split path needs a value of at least 20 bytes, five 4-byte alarms, on devices that
        // use all features and have five-alarm support. Shorter values go out unchanged in one
        // write.
        if(isUseSettingForALM2() && value.length >= 20) {
            // The first write carries alarm 1 (bytes 0-3) with extra byte 21, the second alarms 2
            // to 5 (bytes 4-19) with extra byte 22. Bytes past 20 are not sent.
            byte[] alm1Value = Arrays.copyOfRange(value, 0, 4);
            boolean alm1Success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, alm1Value, 2,
                    (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM1() success=" + alm1Success);

            if (!alm1Success) {
                notifyOnWriteWfsSettingForALM(6);
            }
            // The second part is attempted only if the first one started, so at most one failure
            // is reported.
            if (alm1Success) {
                byte[] alm2Value = Arrays.copyOfRange(value, 4, 20);
                boolean alm2Success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, alm2Value, 2,
                        (byte) 22);
                Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM2() success=" + alm2Success);
                if (!alm2Success) {
                    notifyOnWriteWfsSettingForALM(6);
                }
            }
        }
        else {
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, value, 2,
                    (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM() success=" + success);

            if (!success) {
                notifyOnWriteWfsSettingForALM(6);
            }
        }
    }

    public void readCasioSettingForALM() {
        if(isUseSettingForALM2()) {
            // Two reads are started, with extra bytes 21 and 22, and each result arrives through
            // its own read callback.
            boolean alm1Success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM1() success=" + alm1Success);
            if (!alm1Success) {
                notifyOnReadWfsSettingForALM(6, new byte[]{});
            }
            if (alm1Success) {
                boolean alm2Success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, (byte) 22);
                Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM2() success=" + alm2Success);
                if (!alm2Success) {
                    notifyOnReadWfsSettingForALM(6, new byte[]{});
                }
            }
        }
        else {
            boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, (byte) 21);
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM() success=" + success);
            if (!success) {
                notifyOnReadWfsSettingForALM(6, new byte[]{});
            }
        }
    }

    public boolean isUseSettingForALM2() {
        // A null device type selects the single-part path.
        DeviceType deviceType = getDeviceType();
        return isUsedAllFeatures() && (deviceType != null) && deviceType.isUse5AlmSetting();
    }

    public void writeCasioSettingForTMR(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR, value, 2,
                (byte) 24);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTMR(6);
        }
    }

    public void readCasioSettingForTMR() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR, (byte) 24);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForTMR() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForTMR(6, new byte[]{});
        }
    }

    public void writeCasioSettingForBasic(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC, value, 2,
                (byte) 19);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForBasic() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBasic(6);
        }
    }

    public void readCasioSettingForBasic() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC, (byte) 19);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBasic() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForBasic(6, new byte[]{});
        }
    }

    public void writeEnabledCasioSettingForHandSetIndication(boolean enable) {
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.CASIO_SETTING_FOR_HAND_SET, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForHandSetIndication() success=" + success);
        if (!success) {
            // On failure, device types that use all features report status 0 instead of 6. The
            // enabled flag is false in both cases.
            notifyOnWriteWfsSettingForHandSetCcc(getDeviceType().isUseAllFeatures() ? 0 : 6, false);
        }
    }

	private void onCasioSettingForHandSetChanged(final byte[] value) {
		// Empty or null indications are ignored without notifying listeners.
		if (value == null || value.length == 0) {
			return;
		}

		Log.d(Log.Tag.BLUETOOTH, "onCasioSettingForHandSetChanged() value=" + Arrays.toString(value));

		/* parse
		 */
		final int len = value[0];
		// Byte 0 is the byte count of the records that follow and must cover whole 4-byte records;
		// 8 means two records in bytes 1 to 8.
		if (len % 4 != 0) {
			Log.w(Log.Tag.BLUETOOTH, "WFS/Setting for Hand Set/Invalid len. len=" + len);
			return;
		}
		// The records must fit in the array. Extra bytes after len + 1 are ignored.
		if (len + 1 > value.length) {
			Log.w(Log.Tag.BLUETOOTH, "WFS/Setting for Hand Set/Invalid value size. len=" + len + ", size=" + value.length);
			return;
		}
		final List<HandSetCommand> commands = new ArrayList<>();
		// The four reads in the body advance i by one record each pass.
		for (int i = 1; i < len + 1; ) {
			final int settingPart1 = value[i++];
			final int settingPart2 = value[i++];
			final int settingPart3 = value[i++];
			final int settingPart4 = value[i++];

			// Byte 0 of a record holds the command id in its low nibble and the motor in its high
			// nibble, so 0x23 gives command 3 and motor 2.
			final int command = (settingPart1 >>> 0) & 0x0f;
			final int motor = (settingPart1 >>> 4) & 0x0f;
			// the top byte is kept signed, so the counter reads back as a signed 24-bit value
			final int counter = (settingPart2 << 0) & 0x000000FF |
					(settingPart3 << 8) & 0x0000FF00 |
					(settingPart4 << 16);

			// For a record 0x23 0x10 0x00 0xFF the counter is 0x10 | 0x0000 | 0xFFFF0000 = -65520,
			// because the signed last byte fills the upper bits.
			final HandSetCommand handSetCommand = new HandSetCommand(command);
			handSetCommand.setMotor(motor);
			handSetCommand.setCounter(counter);
			commands.add(handSetCommand);
		}

		// Both the parsed list and the untouched raw bytes go to listeners.
		notifyOnChangeWfsSettingForHandSet(commands, value);
	}

	public void writeCasioSettingForHandSet(final List<HandSetCommand> commands) {
		// One to four commands fit. Anything else, including null, reports status 6 at once and
		// writes nothing.
		if (commands == null || commands.size() == 0 || commands.size() > 4) {
			Log.w(Log.Tag.BLUETOOTH, "Invalid Hand Set commands. " + commands);
			notifyOnWriteWfsSettingForHandSet(6);
			return;
		}

		/* build
		 */
		final int len = commands.size() * 4;
		// The buffer holds a length byte and four bytes per command, so it is at most 17 bytes.
		final byte[] buf = new byte[len + 1];
		int i = 1;
		buf[0] = (byte) len;
		for (HandSetCommand command : commands) {
			final int commandBits = command.getCommandId();
			final int motorBits = command.getMotor();
			final int counterBits = command.getCounter();
			// Packs the way the parser reads: motor 2, command 3 and counter 100 give 0x23 0x64
			// 0x00 0x00.
			buf[i++] = (byte) (((motorBits << 4) & 0xF0) | ((commandBits << 0) & 0x0F));
			buf[i++] = (byte) ((counterBits >>> 0) & 0xFF);
			buf[i++] = (byte) ((counterBits >>> 8) & 0xFF);
			// Only the low 24 bits of the counter are sent. -65520 goes out as 0x10 0x00 0xFF and
			// parses back to -65520.
			buf[i++] = (byte) ((counterBits >>> 16) & 0xFF);
		}
		writeCasioSettingForHandSet(buf);
	}

	public void writeCasioSettingForHandSet(final byte[] buffer) {
		// The bytes are written as given, with the default write type and extra byte 26; the list
		// overload builds them first.
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET,
				buffer, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 26);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForHandSet() success=" + success);
		if (!success) {
			notifyOnWriteWfsSettingForHandSet(6);
		}
	}

	public void writeCasioSettingForSTW(final int value) {
		// The distance is split into two-digit decimal groups, lowest first, and each group is
		// converted by toBCDFromInt. 123456 gives the groups 56, 34 and 12. Digits above the sixth
		// are dropped.
		final int bcdD1 = BleUtil.toBCDFromInt(value % 100);
		final int bcdD2 = BleUtil.toBCDFromInt(value / 100 % 100);
		final int bcdD3 = BleUtil.toBCDFromInt(value / 10000 % 100);
		final byte[] buf = new byte[]{
				(byte) (bcdD1),
				(byte) (bcdD2),
				(byte) (bcdD3),
		};
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 28);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSTW() success=" + success);
		if (!success) {
			notifyOnWriteWfsSettingForSTW(6);
		}
	}

	public void readCasioSettingForSTW() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW, (byte) 28);
		Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTW() success=" + success);
		if (!success) {
			// -1 marks a read that could not start. A successful read of an empty value decodes to
			// 0 instead.
			notifyOnReadWfsSettingForSTW(6, -1);
		}
	}

	private void onReadWfsSettingForSTW(final int status, final byte[] value) {
		final int distance = getWfsSettingForSTWDistance(value);
		notifyOnReadWfsSettingForSTW(status, distance);
	}

	/**
	 * Decodes the distance from BCD bytes, lowest two digits first.
	 */
	public static int getWfsSettingForSTWDistance(final byte[] value) {
		// Missing bytes count as zero. With the BCD reading, 0x56 0x34 0x12 gives 56 + 3400 +
		// 120000 = 123456.
		int distance = 0;
		if (value != null) {
			if (value.length > 0) {
				final int d1 = BleUtil.toIntFromBCD(value[0]);
				distance += d1;
			}
			if (value.length > 1) {
				final int d2 = BleUtil.toIntFromBCD(value[1]);
				distance += d2 * 100;
			}
			if (value.length > 2) {
				final int d3 = BleUtil.toIntFromBCD(value[2]);
				distance += d3 * 10000;
			}
		}
		return distance;
	}

	public void writeEnabledCasioDataRequestSPIndication(final boolean enable) {
		// This method and the notification variant below write different enable values to the same
		// CCC descriptor and share one failure callback.
		final byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
		final boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				BleConstants.GattUuid.CCC, value);
		Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPIndication() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSPCcc(6);
		}
	}

	public void writeEnabledCasioDataRequestSPNotification(final boolean enable) {
		final byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
		final boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				BleConstants.GattUuid.CCC, value);
		Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPNotification() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSPCcc(6);
		}
	}

	private void onCasioDataRequestSPChanged(final byte[] value) {
		if (value == null || value.length == 0) {
			return;
		}

		// -1 and 0 are the values reported for fields that the value is too short to carry.
		byte sp1 = -1;
		byte sp2 = -1;
		int l1 = 0;
		int l2 = 0;
		if (value.length > 0) {
			sp1 = value[0];
		}
		if (value.length > 1) {
			sp2 = value[1];
		}
		// The category byte picks the layout: categories 14 to 16 use the ten-byte GPS log form.
		if (isUseDataRequestSPFormatForGpsLog(sp2)) {
			if (value.length > 9) {
				final int sp2l4 = value[6];
				final int sp2l3 = value[7];
				final int sp2l2 = value[8];
				final int sp2l1 = value[9];
				// Bytes 6 to 9 form a 32-bit little-endian number, so 0x10 0x27 0x00 0x00 gives
				// 10000. It is reported as the first length and the second stays 0. A value
				// shorter than ten bytes leaves both at 0.
				l1 = (sp2l3 << 8) & 0x0000FF00 |
						(sp2l2 << 16) & 0x00FF0000 |
						(sp2l1 << 24) & 0xFF000000 |
						(sp2l4 << 0) & 0x000000FF;
			}
		} else {
			// Short form: bytes 2 to 4 give a 24-bit first length and bytes 5 and 6 a 16-bit
			// second length, each only when those bytes are present.
			if (value.length > 4) {
				final int sp1l2 = value[2];
				final int sp1l1 = value[3];
				final int sp2l2 = value[4];
				l1 = (sp1l2 << 0) & 0x000000FF |
						(sp1l1 << 8) & 0x0000FF00 |
						(sp2l2 << 16) & 0x00FF0000;
			}
			if (value.length > 6) {
				final int sp2l4 = value[5];
				final int sp2l3 = value[6];
				l2 = (sp2l4 << 0) & 0x000000FF |
						(sp2l3 << 8) & 0x0000FF00;
			}
		}
		notifyOnChangeWfsDataRequestSP(sp1, sp2, l1, l2);
	}

	public void writeCasioDataRequestSP(final byte sp1, final byte sp2, final int l1) {
		/* the GPS log format carries the value in l2
		 */
		if (isUseDataRequestSPFormatForGpsLog(sp2)) {
			writeCasioDataRequestSP(sp1, sp2, 0, l1);
			return;
		}

		/* build
		 */
		final byte[] buf = new byte[5];
		Arrays.fill(buf, (byte) 0);
		// Five bytes: command, category, then the low 24 bits of the length, little endian. 70000
		// becomes 0x70 0x11 0x01, and any higher bits are dropped.
		buf[0] = sp1;
		buf[1] = sp2;
		buf[2] = (byte) ((l1 >>> 0) & 0xFF);
		buf[3] = (byte) ((l1 >>> 8) & 0xFF);
		buf[4] = (byte) ((l1 >>> 16) & 0xFF);
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSP(6);
		}
	}

	public void writeCasioDataRequestSP(final byte sp1, final byte sp2, final int l1, final int l2) {
		/* build
		 */
		final byte[] buf = new byte[3 + 4 + 2 + 1];
		Arrays.fill(buf, (byte) 0);
		// Ten bytes: command and category, then l1 and l2, each 32-bit little endian at bytes 2-5
		// and 6-9. An l2 of 10000 puts 0x10 0x27 0x00 0x00 at bytes 6 to 9.
		final int sp2l1 = l1 >>> 0 & 0xFF;
		final int sp2l2 = l1 >>> 8 & 0xFF;
		final int sp2l3 = l1 >>> 16 & 0xFF;
		final int sp2l4 = l1 >>> 24 & 0xFF;
		final int l2l1 = l2 >>> 0 & 0xFF;
		final int l2l2 = l2 >>> 8 & 0xFF;
		final int l2l3 = l2 >>> 16 & 0xFF;
		final int l2l4 = l2 >>> 24 & 0xFF;

		buf[0] = sp1;
		buf[1] = sp2;
		buf[2] = (byte) ((sp2l1 >>> 0) & 0xFF);
		buf[3] = (byte) ((sp2l2 >>> 0) & 0xFF);
		buf[4] = (byte) ((sp2l3 >>> 0) & 0xFF);
		buf[5] = (byte) ((sp2l4 >>> 0) & 0xFF);

		buf[6] = (byte) ((l2l1 >>> 0) & 0xFF);
		buf[7] = (byte) ((l2l2 >>> 0) & 0xFF);
		buf[8] = (byte) ((l2l3 >>> 0) & 0xFF);
		buf[9] = (byte) ((l2l4 >>> 0) & 0xFF);

		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSP(6);
		}
	}

	public void writeEnabledCasioConvoyNotification(final boolean enable) {
		// The write type is saved and switched to default only if the characteristic exists. The
		// descriptor-write callback puts the saved type back.
		final BluetoothGattCharacteristic characteristic = getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY);
		if (characteristic != null) {
			mConvoyWriteType = characteristic.getWriteType();
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		final byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
		final boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_CONVOY,
				BleConstants.GattUuid.CCC, value);
		Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioConvoyNotification() success=" + success);
		if (!success) {
			notifyOnWriteWfsConvoyCcc(6);
		}
	}

	public void writeCasioConvoy(final byte[] value) {
		// Convoy chunks go out without response. writeConvoyData waits for onWriteConvoy before it
		// sends each next chunk.
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CONVOY,
				value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioConvoy() success=" + success);
		if (!success) {
			notifyOnWriteWfsConvoy(6);
		}
	}

	public void writeConvoyData(final byte categories, final List<byte[]> dataList, final IWriteConvoyDataListener listener) {
		// The total is the sum of all chunk sizes and goes into both the start and the end
		// request.
		int totalLength = 0;
		for (byte[] data : dataList) {
			totalLength += data.length;
		}
		final int fTotalLength = totalLength;

		final RemoteWatchFeatureServiceListenerBase watchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
			// True until the start request completes. After that, a successful data-request write
			// means the end request has completed.
			boolean mBeforeWriteConvoy = true;
			// Index of the chunk last sent; it is advanced only in the delayed runnable.
			private int mDataIndex = 0;

			@Override
			public void onWriteDataRequestSP(final int status) {
				// Any failed data-request write ends the transfer: the temporary listener removes
				// itself and the caller gets false.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.w(Log.Tag.BLUETOOTH, "Failed to write Data Request SP.");
					RemoteCasioWatchFeaturesService.this.removeListener(this);
					listener.onWriteConvoyData(false);
					return;
				}
				// With an empty list the start completion falls through and reports success
				// without any convoy write.
				if (mBeforeWriteConvoy && dataList.size() > 0) {
					mBeforeWriteConvoy = false;
					mDataIndex = 0;
					writeCasioConvoy(dataList.get(mDataIndex));
					return;
				}
				// Reached after the end request completes. The listener removes itself so it no
				// longer reacts to data-request writes.
				RemoteCasioWatchFeaturesService.this.removeListener(this);
				listener.onWriteConvoyData(true);
			}

			@Override
			public void onWriteConvoy(final int status) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.w(Log.Tag.BLUETOOTH, "Failed to write Convoy.");
					RemoteCasioWatchFeaturesService.this.removeListener(this);
					listener.onWriteConvoyData(false);
					return;
				}
				// The next step runs 100 ms later on the service handler's thread, not inside the
				// GATT callback.
				mServiceHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						++mDataIndex;
						if (mDataIndex < dataList.size()) {
							writeCasioConvoy(dataList.get(mDataIndex));
							return;
						}
						// After the last chunk, command 4 with the same category and total closes
						// the transfer. Its completion then reaches onWriteDataRequestSP above.
						writeCasioDataRequestSP((byte) 4, categories, fTotalLength);
					}

				}, 100L);
			}
		};
		// Registered before the start write, so a start failure, which is reported at once,
		// already reaches this listener.
		addListener(watchFeatureServiceListener);

		// Command 0 opens the transfer with the category and the total byte count.
		writeCasioDataRequestSP((byte) 0, categories, totalLength);
	}

	public void writeCasioDstWatchState(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_WATCH_STATE,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 29);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDstWatchState() success=" + success);
		if (!success) {
			notifyOnWriteWfsDstWatchState(6);
		}
	}

	public void readCasioDstWatchState() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_WATCH_STATE, (byte) 29);
		Log.d(Log.Tag.BLUETOOTH, "readCasioDstWatchState() success=" + success);
		if (!success) {
			notifyOnReadWfsDstWatchState(6, new byte[0]);
		}
	}

	public void writeCasioDstSetting(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_SETTING,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 30);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDstSetting() success=" + success);
		if (!success) {
			notifyOnWriteWfsDstSetting(6);
		}
	}

	public void readCasioDstSetting() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_SETTING, (byte) 30);
		Log.d(Log.Tag.BLUETOOTH, "readCasioDstSetting() success=" + success);
		if (!success) {
			notifyOnReadWfsDstSetting(6, new byte[0]);
		}
	}

	public void writeCasioCityName(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CITY_NAME,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 31);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioCityName() success=" + success);
		if (!success) {
			// The failed value is passed on so the listener still gets its first byte.
			notifyOnWriteWfsCityName(6, value);
		}
	}

	public void readCasioCityName(final byte unit) {
		// The read uses the numeric id 31 with the unit as a parameter byte. A failed start echoes
		// the unit back as the value.
		final boolean success = readCharacteristic((byte) 31, new byte[]{unit});
		Log.d(Log.Tag.BLUETOOTH, "readCasioCityName() unit=" + unit + ", success=" + success);
		if (!success) {
			notifyOnReadWfsCityName(6, new byte[]{unit});
		}
	}

	public void writeCasioVersionInformation(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_VERSION_INFORMATION,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 32);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioVersionInformation() success=" + success);
		if (!success) {
			notifyOnWriteWfsVersionInformation(6);
		}
	}

	public void readCasioVersionInformation() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_VERSION_INFORMATION, (byte) 32);
		Log.d(Log.Tag.BLUETOOTH, "readCasioDstVersion() success=" + success);
		if (!success) {
			notifyOnReadWfsVersionInformation(6, new byte[0]);
		}
	}

	public void writeCasioDstTransaction(final byte transactionId, final byte transactionIdCheck) {
		final byte[] buf = new byte[2];
		Arrays.fill(buf, (byte) 0);
		// Two bytes: the transaction id at 0 and its check byte at 1.
		buf[0] = transactionId;
		buf[1] = transactionIdCheck;
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_TRANSACTION,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 33);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDstTransaction() success=" + success);
		if (!success) {
			notifyOnWriteWfsDstTransaction(6);
		}
	}

	/**
	 * Returns the stored 20-digit hex app id, creating and storing a random one if missing.
	 */
	public static String getAppInfoAppId(final Context context) {
		String appId = CasioLibPrefs.getAppInfoAppId(context);
		// A stored id of any length other than 20 is replaced. The new id is saved, so later calls
		// return the same one.
		if (appId == null || appId.length() != 20) {
			final StringBuilder idStringBuilder = new StringBuilder(20);
			byte[] buf = new byte[10];
			new Random().nextBytes(buf);
			for (byte b : buf) {
				// Each random byte becomes two lowercase hex digits, high nibble first. The byte
				// 0xA7 (-89) gives a and 7, because both shifts are masked to four bits.
				idStringBuilder.append(Integer.toHexString(b >> 4 & 0xf));
				idStringBuilder.append(Integer.toHexString(b & 0xf));
			}
			appId = idStringBuilder.toString();
			CasioLibPrefs.setAppInfoAppId(context, appId);
		}
		return appId;
	}

	public void writeCasioAppInformation() {
		final String appId = getAppInfoAppId(mGattClientService);
		final byte[] buf = new byte[10 + 1];
		Arrays.fill(buf, (byte) 0);
		// Turns the hex id back into ten bytes, two characters each, so a7 becomes 0xA7.
		for (int i = 0; i < 10; i++) {
			String hex = appId.substring(i * 2, i * 2 + 2);
			buf[i] = (byte) Integer.parseInt(hex, 16);
		}
		// The OS byte 0x02 equals WFS_APP_INFO_OS_ANDROID.
		buf[10] = 0x02;
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_APP_INFORMATION,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 34);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioAppInformation() success=" + success);
		if (!success) {
			notifyOnWriteWfsAppInformation(6);
		}
	}

	public void readCasioAppInformation() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_APP_INFORMATION, (byte) 34);
		Log.d(Log.Tag.BLUETOOTH, "readCasioAppInformation() success=" + success);
		if (!success) {
			notifyOnReadWfsAppInformation(6, false);
		}
	}

	private void onReadWfsAppInformation(final int status, final byte[] buf) {
		boolean valid = false;
		// Valid needs a successful read of at least 11 bytes, byte 10 equal to 0x02, and the first
		// ten bytes matching the stored id in hex. Otherwise listeners get false along with the
		// received status.
		if (status == BluetoothGatt.GATT_SUCCESS && buf != null && 10 < buf.length) {
			final StringBuilder idStringBuilder = new StringBuilder(20);
			for (int i = 0; i < 10; i++) {
				byte b = buf[i];
				idStringBuilder.append(Integer.toHexString(b >> 4 & 0xf));
				idStringBuilder.append(Integer.toHexString(b & 0xf));
			}

			final String appId = idStringBuilder.toString();
			// getAppInfoAppId may create and store a new id here if none was saved yet.
			valid = (buf[10] & 0xFF) == 0x02 && getAppInfoAppId(mGattClientService).equals(appId);
		}
		notifyOnReadWfsAppInformation(status, valid);
	}

	/**
	 * The name bytes are cut or zero-padded to the device type's length limit before the write.
	 */
	public void writeCasioWatchName(final String name) {
		/* convert name, limited to the device's length
		 */
		final byte[] buf = Arrays.copyOf(CasioLibUtil.getBytes(name),
				CasioLibUtil.getLimitedWatchNameLength(getDeviceType()));

		/* write GATT
		 */
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME, buf
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 35);

		/* finalize
		 */
		Log.d(Log.Tag.BLUETOOTH, "writeCasioWatchName() success=" + success);
		if (!success) {
			notifyOnWriteWfsWatchName(6);
		}
	}

	public void readCasioWatchName() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME, (byte) 35);
		Log.d(Log.Tag.BLUETOOTH, "readCasioWatchName() success=" + success);
		if (!success) {
			notifyOnReadWfsWatchName(6, null);
		}
	}

	private void onReadWfsWatchName(final int status, final byte[] watchNameBuffer) {
		// A null buffer stays null. Otherwise every zero byte is removed, not only trailing
		// padding, so 0x41 0x00 0x42 0x00 keeps 0x41 0x42.
		String watchName = null;
		if (watchNameBuffer != null) {
			/* remove zero bytes
			 */
			int count0 = 0;
			for (byte b : watchNameBuffer) {
				if (b == 0x00) {
					++count0;
				}
			}

			final byte[] buf = new byte[watchNameBuffer.length - count0];
			int i = 0;
			for (byte b : watchNameBuffer) {
				if (b != 0x00) {
					buf[i++] = b;
				}
			}

			/* convert name
			 */
			watchName = CasioLibUtil.toString(buf);
		}

		/* fire event
		 */
		notifyOnReadWfsWatchName(status, watchName);
	}

    public void writeReadRequestForAllFeatures(byte requestType, byte[] value) {
        // A null value sends only the request-type byte.
        int writeSize = value == null ? 0 : value.length;
        byte[] data = new byte[writeSize + 1];
        data[0] = requestType;
        if (writeSize > 0) {
            System.arraycopy(value, 0, data, 1, writeSize);
        }
        // Write type 1 here, WRITE_TYPE_NO_RESPONSE in the platform API, with no extra wait
        // argument.
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, data, 1);
        Log.d(Log.Tag.BLUETOOTH, "writeReadRequestForAllFeatures() success=" + success);

        if (!success) {
            notifyOnWriteWfsReadRequestForAllFeatures(6);
        }
    }

    public void writeEnabledAllFeaturesNotification(boolean isEnable) {
        byte[] value = isEnable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_ALL_FEATURES, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAllFeaturesNotification() success=" + success);

        if (!success) {
            notifyOnWriteWfsAllFeaturesCcc(6);
        }
    }

    public void writeAllFeatures(byte requestType, byte[] value) {
        // The request type byte plus the value, capped at 20 bytes
        byte[] writeData = new byte[Math.min(value.length + 1, 20)];
        // For a 25-byte value the buffer is 20 bytes: the type byte plus the first 19 value bytes.
        writeData[0] = requestType;
        System.arraycopy(value, 0, writeData, 1, writeData.length-1);

        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_ALL_FEATURES, writeData, 2);
        Log.d(Log.Tag.BLUETOOTH, "writeAllFeatures() success=" + success);

        if (!success) {
            // The null passed on failure reaches listeners as an empty array.
            notifyOnWriteWfsAllFeatures(6, null);
        }
    }

    public void writeLocationAndRadioInformation(byte[] value) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, value,
                2,
                (byte) 36);
        Log.d(Log.Tag.BLUETOOTH, "writeLocationAndRadioInformation() success=" + success);

        if (!success) {
            notifyOnWriteWfsLocationAndRadioInformation(6);
        }
    }

    public void readLocationAndRadioInformation(byte unit) {
        boolean success = readCharacteristic(
                (byte) 36, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readLocationAndRadioInformation() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsLocationAndRadioInformation(6, new byte[]{unit});
        }
    }

    public void writeLeapSecondInformation(int length, int mode, int supportedMonthFlag, int type, int value) {
        // Six bytes: length, mode, the month flags as 16-bit little endian (0x0102 gives 0x02
        // 0x01), then type and value.
        byte[] data = new byte[]{(byte) length, (byte) mode,
                (byte)(supportedMonthFlag & 0xFF), (byte)(supportedMonthFlag >>> 8 & 0xFF),
                (byte) type, (byte) value};

        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_LEAP_SECOND_INFORMATION, data,
                2,
                (byte) 37);
        Log.d(Log.Tag.BLUETOOTH, "writeLeapSecondInformation() success=" + success);

        if (!success) {
            notifyOnWriteWfsLeapSecondInformation(6);
        }
    }

    public void readCasioModuleId() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_MODULE_ID,
                (byte) 38);
        Log.d(Log.Tag.BLUETOOTH, "readCasioModuleId() success=" + success);

        if (!success) {
            notifyOnReadWfsModuleId(6, null);
        }
    }

    public void readCasioKisyuDataInformation() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION,
                (byte) 39);
        Log.d(Log.Tag.BLUETOOTH, "readCasioKisyuDataInformation() success=" + success);

        if (!success) {
            notifyOnReadWfsKisyuDataInformation(6, null);
        }
    }

    public void readCasioWatchCondition() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_CONDITION,
                (byte) 40);
        Log.d(Log.Tag.BLUETOOTH, "readCasioWatchCondition() success=" + success);

        if (!success) {
            notifyOnReadWfsWatchCondition(6, null);
        }
    }

    public void writeCasioSettingForSTWTargetTime(byte[] value) {
        // At least 17 bytes are needed, so that the second part carries one byte or more.
        if (value == null || value.length <= 16) {
            Log.w(Log.Tag.BLUETOOTH,
                    "writeCasioSettingForSTWTargetTime() invalid value="
                            + CasioLibUtil.toHaxString(value));
            notifyOnWriteWfsSettingForSTWTargetTime(6);
            return;
        }

        // Sent in two units: the first 16 bytes, then the rest
        byte[] value1 = new byte[17];
        // Part 0 is a 17-byte packet: index byte 0, then the first 16 data bytes. A 20-byte value
        // then gives a second packet of 5 bytes, index 1 followed by bytes 16-19.
        value1[0] = 0;
        System.arraycopy(value, 0, value1, 1, 16);
        boolean success1 = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, value1,
                2,
                (byte) 41);
        Log.d(Log.Tag.BLUETOOTH,
                "writeCasioSettingForSTWTargetTime() unit=0 success=" + success1);

        if (!success1) {
            notifyOnWriteWfsSettingForSTWTargetTime(6);
        }

        // The second part is written only if the first one started.
        if (success1) {
            int remainCount = value.length - 16;
            byte[] value2 = new byte[remainCount + 1];
            value2[0] = 1;
            System.arraycopy(value, 16, value2, 1, remainCount);
            boolean success2 = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, value2,
                    2,
                    (byte) 41);
            Log.d(Log.Tag.BLUETOOTH,
                    "writeCasioSettingForSTWTargetTime() unit=1 success=" + success2);

            if (!success2) {
                notifyOnWriteWfsSettingForSTWTargetTime(6);
            }
        }
    }

    public void readCasioSettingForSTWTargetTime() {
        // Two reads of id 41 with the part index as parameter. Each result arrives separately, and
        // the second read starts only if the first could.
        boolean success1 = readCharacteristic(
                (byte) 41,
                new byte[]{0x00});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForSTWTargetTime() unit=0 success=" + success1);

        if (!success1) {
            notifyOnReadWfsSettingForSTWTargetTime(6, null);
        }

        if (success1) {
            boolean success2 = readCharacteristic(
                    (byte) 41,
                    new byte[]{0x01});
            Log.d(Log.Tag.BLUETOOTH,
                    "readCasioSettingForSTWTargetTime() unit=1 success=" + success2);

            if (!success2) {
                notifyOnReadWfsSettingForSTWTargetTime(6, null);
            }
        }
    }

    public void writeCasioSettingForProgramTMR(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR, value,
                2,
                (byte) 42);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForProgramTMR() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForProgramTMR(6);
        }
    }

    public void readCasioSettingForProgramTMR() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR,
                (byte) 42);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForProgramTMR() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForProgramTMR(6, null);
        }
    }

    public void writeCasioSettingForSTWConnectionParameter(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER, value,
                2,
                (byte) 43);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSTWConnectionParameter() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForSTWConnectionParameter(6);
        }
    }

    public void readCasioSettingForSTWConnectionParameter() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER,
                (byte) 43);
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForSTWConnectionParameter() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForSTWConnectionParameter(6, null);
        }
    }

    public void readCasioSTWControl() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_STW_CONTROL,
                (byte) 44);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSTWControl() success=" + success);

        if (!success) {
            notifyOnReadWfsSTWControl(6, null);
        }
    }

    public void writeCasioSettingForExercise(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE, value,
                2,
                (byte) 45);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForExercise() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForExercise(6);
        }
    }

    public void readCasioSettingForExercise() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE,
                (byte) 45);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForExercise() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForExercise(6, null);
        }
    }

    public void writeCasioTideData(byte[] value) {
        // Same two-part split as the STW target time: index 0 plus 16 bytes, then index 1 plus the
        // rest.
        if (value == null || value.length <= 16) {
            Log.w(Log.Tag.BLUETOOTH,
                    "writeCasioTideData() invalid value=" + CasioLibUtil.toHaxString(value));
            notifyOnWriteWfsTideData(6);
            return;
        }

        // Sent in two units: the first 16 bytes, then the rest
        byte[] value1 = new byte[17];
        value1[0] = 0;
        System.arraycopy(value, 0, value1, 1, 16);
        boolean success1 = writeCharacteristic(
                BleConstants.GattUuid.CASIO_TIDE_DATA, value1, 2,
                (byte) 46);
        Log.d(Log.Tag.BLUETOOTH,
                "writeCasioTideData() unit=0 success=" + success1);

        if (!success1) {
            notifyOnWriteWfsTideData(6);
        }

        if (success1) {
            int remainCount = value.length - 16;
            byte[] value2 = new byte[remainCount + 1];
            value2[0] = 1;
            System.arraycopy(value, 16, value2, 1, remainCount);
            boolean success2 = writeCharacteristic(
                    BleConstants.GattUuid.CASIO_TIDE_DATA, value2, 2,
                    (byte) 46);
            Log.d(Log.Tag.BLUETOOTH,
                    "writeCasioTideData() unit=1 success=" + success2);

            if (!success2) {
                notifyOnWriteWfsTideData(6);
            }
        }
    }

    public void readCasioTideData() {
        // Reads part 0 and then part 1 by index, like the STW target-time reads.
        boolean success1 = readCharacteristic(
                (byte) 46, new byte[]{0x00});
        Log.d(Log.Tag.BLUETOOTH, "readCasioTideData() unit=0 success=" + success1);

        if (!success1) {
            notifyOnReadWfsTideData(6, null);
        }

        if (success1) {
            boolean success2 = readCharacteristic(
                    (byte) 46, new byte[]{0x01});
            Log.d(Log.Tag.BLUETOOTH, "readCasioTideData() unit=1 success=" + success2);

            if (!success2) {
                notifyOnReadWfsTideData(6, null);
            }
        }
    }

    public void writeCasioSettingForSensor(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR, value,
                2,
                (byte) 47);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSensor() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForSensor(6);
        }
    }

    public void readCasioSettingForSensor() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR,
                (byte) 47);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSensor() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForSensor(6, null);
        }
    }

    public void writeCasioReminderName(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_REMINDER_NAME, value, 2,
                (byte) 48);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioReminderName() success=" + success);

        if (!success) {
            notifyOnWriteWfsReminderName(6);
        }
    }

    public void readCasioReminderName(byte unit) {
        // The unit selects which reminder name is read. A failed start echoes it back as the
        // value.
        boolean success = readCharacteristic(
                (byte) 48, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioReminderName() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsReminderName(6, new byte[]{unit});
        }
    }

    public void writeCasioSettingForReminder(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER, value,
                2,
                (byte) 49);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForReminder() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForReminder(6);
        }
    }

    public void readCasioSettingForReminder(byte unit) {
        boolean success = readCharacteristic(
                (byte) 49, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForReminder() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForReminder(6, new byte[]{unit});
        }
    }

    public void writeCasioCountDownAlarmName(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME, value,
                2,
                (byte) 50);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioCountDownAlarmName() success=" + success);

        if (!success) {
            notifyOnWriteWfsCountDownAlarmName(6);
        }
    }

    public void readCasioCountDownAlarmName(byte unit) {
        boolean success = readCharacteristic(
                (byte) 50, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioCountDownAlarmName() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsCountDownAlarmName(6, new byte[]{unit});
        }
    }

    public void writeCasioSettingForCountDownAlarm(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM, value,
                2,
                (byte) 51);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForCountDownAlarm() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForCountDownAlarm(6);
        }
    }

    public void readCasioSettingForCountDownAlarm(byte unit) {
        boolean success = readCharacteristic(
                (byte) 51, new byte[]{unit});
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForCountDownAlarm() unit=" + unit + ", success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForCountDownAlarm(6, new byte[]{unit});
        }
    }

    public void writeCasioSettingForSTWTargetLastTime(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME, value,
                2,
                (byte) 52);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSTWTargetLastTime() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForSTWTargetLastTime(6);
        }
    }

    public void readCasioSettingForSTWTargetLastTime() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME,
                (byte) 52);
        Log.d(Log.Tag.BLUETOOTH,
                "readCasioSettingForSTWTargetLastTime() success=" + success);

        if (!success) {
            notifyOnReadWfsSettingForSTWTargetLastTime(6, null);
        }
    }

    public void writeCasioLocationIndicator(int indicator, int type, long value, int unitSize) {
        // Eight bytes: indicator, type, the value as 32-bit little endian, and unitSize as 16-bit
        // little endian. Higher bits of the long are dropped, and 70000 gives 0x70 0x11 0x01 0x00.
        byte[] data = new byte[]{(byte) indicator, (byte) type, (byte)(value & 0xFF),
                (byte)(value >>> 8 & 0xFF), (byte)(value >>> 16 & 0xFF),
                (byte)(value >>> 24 & 0xFF), (byte)(unitSize & 0xFF),
                (byte)(unitSize >>> 8 & 0xFF)};

        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_LOCATION_INDICATOR, data,
                2,
                (byte) 53);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioLocationIndicator() success=" + success);

        if (!success) {
            notifyOnWriteWfsLocationIndicator(6);
        }
    }

    public void readCasioLocationIndicator() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_LOCATION_INDICATOR,
                (byte) 53);
        Log.d(Log.Tag.BLUETOOTH, "readCasioLocationIndicator() success=" + success);

        if (!success) {
            notifyOnReadWfsLocationIndicator(6, null);
        }
    }

    public void writeCasioCorrectSensor(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_CORRECT_SENSOR, value, 2,
                (byte) 54);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioCorrectSensor() success=" + success);

        if (!success) {
            // On failure, null is passed as the payload.
            notifyOnWriteWfsCorrectSensor(6, null);
        }
    }

    public void readCasioCorrectSensor() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_CORRECT_SENSOR,
                (byte) 54);
        Log.d(Log.Tag.BLUETOOTH, "readCasioCorrectSensor() success=" + success);

        if (!success) {
            notifyOnReadWfsCorrectSensor(6, null);
        }
    }

    public void writeCasioMissionLog(byte[] value) {
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_MISSION_LOG, value, 2,
                (byte) 55);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioMissionLog() success=" + success);

        if (!success) {
            notifyOnWriteWfsMissionLog(6);
        }
    }

    public void readCasioMissionLog() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_MISSION_LOG, (byte) 55);
        Log.d(Log.Tag.BLUETOOTH, "readCasioMissionLog() success=" + success);

        if (!success) {
            notifyOnReadWfsMissionLog(6, null);
        }
    }

    public void writeCasioSettingForModeCustomize(byte[] bytes) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE, bytes, 0x02, (byte) 56);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForModeCustomize() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForModeCustomize(6);
        }
    }

    public void readCasioSettingForModeCustomize() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE, (byte) 56);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForModeCustomize(6, null);
        }
    }

    public static int getBLEFKindsOfConnection(byte[] bytes) {
        // The kind is read unsigned from byte 7. Shorter arrays give
        // WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN, which is -1.
        if (bytes.length > 7) {
            return bytes[7] & 0xFF;
        }
        return WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN;
    }

    public static int getBLEAlertForCall(byte[] bytes) {
        // The alert getters need the ten-byte value and return 0 for shorter arrays. The array
        // must not be null.
        if (bytes.length >= 10) {
            int index = 0;
            int offset = 6;
            // Shifting the signed byte and masking two bits still gives the right field: byte 0 =
            // 0x87 (-121) yields call 2, mail 1 and others 3.
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForCall(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 0;
            // Clears bits 6-7, then ORs the value's low two bits into them, so a value of 6 is
            // stored as 2. The same array is returned for chaining.
            bytes[index] &= ~0xC0;
            bytes[index] |= ((value & 0x03) << 6);
        }

        return bytes;
    }
    public static int getBLEAlertForMail(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 0;
            int offset = 2;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForMail(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 0;
            bytes[index] &= ~0x0C;
            bytes[index] |= ((value & 0x03) << 2);
        }

        return bytes;
    }

    public static int getBLEAlertForSNS(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 2;
            int offset = 4;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForSNS(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 2;
            bytes[index] &= ~0x30;
            bytes[index] |= ((value & 0x03) << 4);
        }

        return bytes;
    }

    public static int getBLEAlertForCalendar(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 1;
            int offset = 6;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForCalendar(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 1;
            bytes[index] &= ~0xC0;
            bytes[index] |= ((value & 0x03) << 6);
        }

        return bytes;
    }

    public static int getBLEAlertForOthers(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 0;
            int offset = 0;
            int value = bytes[index] >> offset & 0x03;
            return checkBLEAlertValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForOthers(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 0;
            bytes[index] &= ~0x03;
            bytes[index] |= ((value & 0x03) << 0);
        }

        return bytes;
    }

    public static int getBLEAlertForVibration(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 3;
            int offset = 0;
            // Low nibble of byte 3; byte 3 = 0x51 gives vibration 1 and alarm 5.
            int value = bytes[index] >> offset & 0x0F;
            return checkBLEVibrationValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForVibration(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 3;
            bytes[index] &= ~0x0F;
            bytes[index] |= (value & 0x0F);
        }

        return bytes;
    }

    public static int getBLEAlertForAlarm(byte[] bytes) {
        if (bytes.length >= 10) {
            int index = 3;
            int offset = 4;
            int value = bytes[index] >> offset & 0x0F;
            return checkBLEAlarmValue(value);
        }

        return 0;
    }

    public static byte[] setBLEAlertForAlarm(byte[] bytes, int value) {
        if (bytes.length >= 10) {
            int index = 3;
            bytes[index] &= ~0xF0;
            bytes[index] |= ((value & 0x0F) << 4);
        }

        return bytes;
    }
    public static boolean isBLEAlertForAnimation(byte[] bytes) {
        // Short arrays read as animation on.
        if (bytes.length < 10) {
            return true;
        }

        // A cleared bit means the animation is enabled
        return ((bytes[4] & 0x40) == 0);
    }

    public static byte[] setBLEAlertForAnimation(byte[] bytes, boolean isEnable) {
        if (bytes.length >= 10) {
            if (isEnable == true) {
                bytes[4] &= ~0x40;
            } else {
                bytes[4] |= 0x40;
            }
        }

        return bytes;
    }

    /**
     * Overwrites bytes 0 to 3 with fixed values and adjusts two bits of byte 4. Null arrays and
     * arrays of five bytes or fewer are left alone.
     */
    public static void setBLESpecificateValue(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        if (bytes == null || bytes.length <= 4) {
            return;
        }

        // The utility check called here picks 0x0F or 0x0A for each of bytes 0 to 2.
        if (CasioLibUtil.isNeedCorrectQualcommBT5_0()) {
            bytes[0] = 0x0F;
            bytes[1] = 0x0F;
            bytes[2] = 0x0F;
        } else {
            bytes[0] = 0x0A;
            bytes[1] = 0x0A;
            bytes[2] = 0x0A;
        }
        bytes[3] = 0x06;
        bytes[4] &= ~0x04;
        // Bit 0x08 is set for device types that use the disable-MTU-request bit. It is cleared for
        // types that use air-data all-file, and left as it was for the rest.
        if (null != deviceType && deviceType.isUseDisableMtuReqBitForBLEValue()) {
            bytes[4] |= 0x08;
        } else if (null != deviceType && deviceType.isUseAirDataAllFile()) {
            bytes[4] &= ~0x08;
        }
    }

    public static boolean isBLEHighPerformanceMode(byte[] bytes) {
        if (null == bytes || bytes.length <= 8) {
            return false;
        }

        // Both fields are 16-bit little endian, and masking each byte with 0xFF first keeps them
        // unsigned.
        int rawValue0 = (bytes[5] & 0xFF) << 0;
        int rawValue1 = (bytes[6] & 0xFF) << 8;
        int rawValue2 = (bytes[7] & 0xFF) << 0;
        int rawValue3 = (bytes[8] & 0xFF) << 8;

        int rawValueCI = rawValue1 | rawValue0;
        int rawValueSL = rawValue3 | rawValue2;

        // CI: Connection Interval(1.25ms per step)
        // SL: Slave Latency(Connected Event Count)
        // [High-Performance]: CI=300ms && SL=1
        int connectionInterval = Math.round(rawValueCI * 1.25f);
        int slaveLatency = rawValueSL;
        // Bytes 5-8 = 0xF0 0x00 0x01 0x00 give 240 * 1.25 = 300 and latency 1, so the result is
        // true; with latency 4 it would be false.
        return (connectionInterval == 300 && slaveLatency == 1);
    }

    public static void setBLEHighPerformanceMode(byte[] bytes, boolean isEnable) {
        if (null == bytes || bytes.length <= 8) {
            return;
        }

        // Bytes 5, 6: connection interval, bytes 7, 8: slave latency
        int connectionInterval = Math.round(300 / 1.25f);
        // The interval is 300 / 1.25 = 240 steps (0xF0 0x00) in both modes. Only the latency
        // changes: 1 when enabled and 4 otherwise.
        int slaveLatency = 4;
        if (isEnable) {
            slaveLatency = 1;
        }
        int intervalA = (connectionInterval >>> 0) & 0xFF;
        int intervalB = (connectionInterval >>> 8) & 0xFF;
        int latencyA = (slaveLatency >>> 0) & 0xFF;
        int latencyB = (slaveLatency >>> 8) & 0xFF;
        int remapIntervalA = intervalA;
        int remapIntervalB = intervalB;
        int remapLatencyA = latencyA;
        int remapLatencyB = latencyB;
        bytes[5] = (byte) remapIntervalA;
        bytes[6] = (byte) remapIntervalB;
        bytes[7] = (byte) remapLatencyA;
        bytes[8] = (byte) remapLatencyB;
    }

    public static void setBLEShortConnectionInterval(byte[] valueOfBLECommon) {
        if (null == valueOfBLECommon || valueOfBLECommon.length <= 8)  {
            return;
        }

        // 100 / 1.25 = 80 steps, so bytes 5-8 become 0x50 0x00 0x04 0x00.
        int connectionInterval = Math.round(100 / 1.25f);
        int slaveLatency = 4;
        int intervalA = (connectionInterval >>> 0) & 0xFF;
        int intervalB = (connectionInterval >>> 8) & 0xFF;
        int latencyA = (slaveLatency >>> 0) & 0xFF;
        int latencyB = (slaveLatency >>> 8) & 0xFF;
        valueOfBLECommon[5] = (byte) intervalA;
        valueOfBLECommon[6] = (byte) intervalB;
        valueOfBLECommon[7] = (byte) latencyA;
        valueOfBLECommon[8] = (byte) latencyB;
    }

    public static boolean isBLEAvailabilityConfirmationEnable(byte[] bytes) {
        if (null != bytes && bytes.length > 10) {
            return ((bytes[10] & 0x40) != 0);
        }else {
            return false;
        }
    }

    public static void setBLEAvailabilityConfirmationEnable(byte[] bytes, boolean isEnable) {
        if (null != bytes && bytes.length > 10) {
            if (isEnable) {
                bytes[10] |= 0x40;
            } else {
                bytes[10] &= ~0x40;
            }
        }
    }

    public static void setBLEAvailabilityConfirmationData(byte[] bytes, boolean isEnable) {
        if (null != bytes && bytes.length > 10) {
            if (isEnable) {
                bytes[10] |= 0x80;
            } else {
                bytes[10] &= (~0x80);
            }
        }
    }

    /**
     * All-features device types move the hour byte from 17 to 11. The minute offset below follows
     * the same rule, 18 to 12.
     */
    private static int getBleAutoReconnectHourOffset(CasioLibUtil.DeviceType deviceType) {
        if (null != deviceType && deviceType.isUseAllFeatures()) {
            return 11;
        }
        return 17;
    }

    private static int getBleAutoReconnectMinuteOffset(CasioLibUtil.DeviceType deviceType) {
        if (null != deviceType && deviceType.isUseAllFeatures()) {
            return 12;
        }
        return 18;
    }

    /**
     * With default hour 0, a 0xFF byte first becomes 0x80 from the hour setter, then enabling
     * clears bit 7 to give 0x00. A 0xFE byte becomes 0x80, which means 00 with reconnect disabled.
     */
    public static void replaceBLEAutoReconnectHourIfInvalid(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length <= BleAutoReconnectHourOffset) {
            return;
        }

        if (bytes[BleAutoReconnectHourOffset] == (byte) 0xFF) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectHour(bytes, getBLEAutoReconnectHourDefault(deviceType), deviceType);
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectEnable(bytes, true, deviceType);
        } else if (bytes[BleAutoReconnectHourOffset] == (byte) 0xFE) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectHour(bytes, getBLEAutoReconnectHourDefault(deviceType), deviceType);
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectEnable(bytes, false, deviceType);
        }
    }

    public static int getBLEAutoReconnectHour(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        // The default is returned when the byte is missing. Otherwise the low seven bits count:
        // 0x85 gives hour 5 (disabled), while 0xFF gives 127, which fails the range check and
        // becomes the default.
        int hour = getBLEAutoReconnectHourDefault(deviceType);
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length > BleAutoReconnectHourOffset) {
            hour = (bytes[BleAutoReconnectHourOffset] & 0xFF) & 0x7F;
        } else {
            return hour;
        }

        int validHourMin = 0;
        int validHourMax = 23;
        if (hour < validHourMin || validHourMax < hour) {
            hour = getBLEAutoReconnectHourDefault(deviceType);
        }

        return hour;
    }

    private static int getBLEAutoReconnectHourDefault(CasioLibUtil.DeviceType deviceType) {
        int hour = 0;
        if (null != deviceType && deviceType.isLegacyDefaultAutoReconnectTime()) {
            hour = 5;
        }
        return hour;
    }

    /**
     * Only bits 0-6 change, so 0x80 with hour 7 becomes 0x87. Hours above 127 lose their upper
     * bits.
     */
    public static byte[] setBLEAutoReconnectHour(byte[] bytes, int hour, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length > BleAutoReconnectHourOffset) {
            int valueMask = 0x7F;
            // Keep the enable flag, replace only the hour bits
            bytes[BleAutoReconnectHourOffset] &= ~valueMask;
            bytes[BleAutoReconnectHourOffset] |= (hour & valueMask);
        }

        return bytes;
    }

    /**
     * A cleared bit 7 means enabled. Arrays too short for the hour byte read as disabled.
     */
    public static boolean isBLEAutoReconnectEnable(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length <= BleAutoReconnectHourOffset) {
           return false;
        }

        int enableFlagMask = 0x80;
        return ((bytes[BleAutoReconnectHourOffset] & enableFlagMask) == 0);
    }

    public static void setBLEAutoReconnectEnable(byte[] bytes, boolean isEnable, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (null == bytes || bytes.length <= BleAutoReconnectHourOffset) {
            return;
        }

        int enableFlagMask = 0x80;
        if (isEnable) {
            bytes[BleAutoReconnectHourOffset] &= ~enableFlagMask;       // 0: turn on reconnect
        } else {
            bytes[BleAutoReconnectHourOffset] |= enableFlagMask;        // 1: turn off reconnect
        }
    }

    /**
     * Both markers become the default minute. Unlike the hour, there is no enable flag to set
     * here.
     */
    public static void replaceBLEAutoReconnectMinuteIfInvalid(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length <= BleAutoReconnectMinuteOffset) {
            return;
        }

        if (bytes[BleAutoReconnectMinuteOffset] == (byte) 0xFF) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectMinute(bytes, getBLEAutoReconnectMinuteDefault(deviceType), deviceType);
        } else if (bytes[BleAutoReconnectMinuteOffset] == (byte) 0xFE) {
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectMinute(bytes, getBLEAutoReconnectMinuteDefault(deviceType), deviceType);
        }
    }

    public static int getBLEAutoReconnectMinute(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        // The minute byte is read unsigned. 0xFF reads as 255, fails the 0-59 check and becomes
        // the default 30, or 0 for legacy types.
        int minute = getBLEAutoReconnectMinuteDefault(deviceType);
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length > BleAutoReconnectMinuteOffset) {
            minute = (bytes[BleAutoReconnectMinuteOffset] & 0xFF);
        } else {
            return minute;
        }

        int validMinuteMin = 0;
        int validMinuteRangeMax = 59;
        if (minute < validMinuteMin || validMinuteRangeMax < minute) {
            minute = getBLEAutoReconnectMinuteDefault(deviceType);
        }

        return minute;
    }

    private static int getBLEAutoReconnectMinuteDefault(CasioLibUtil.DeviceType deviceType) {
        int minute = 30;
        if (null != deviceType && deviceType.isLegacyDefaultAutoReconnectTime()) {
            minute = 0;
        }
        return minute;
    }

    public static byte[] setBLEAutoReconnectMinute(byte[] bytes, int minute, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length > BleAutoReconnectMinuteOffset) {
            int valueMask = 0xFF;
            bytes[BleAutoReconnectMinuteOffset] = (byte)(minute & valueMask);
        }

        return bytes;
    }

    /**
     * Copies the raw hour byte, enable flag included, and the minute byte. Both arrays must reach
     * the larger offset, or nothing is copied.
     */
    public static void setBLEAutoReconnectValue(byte[] src, byte[] dest, CasioLibUtil.DeviceType deviceType) {
        int BleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        int BleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);

        if (null == src || src.length <= (Math.max(BleAutoReconnectHourOffset, BleAutoReconnectMinuteOffset))) {
            return;
        }

        if (null == dest || dest.length <= (Math.max(BleAutoReconnectHourOffset, BleAutoReconnectMinuteOffset))) {
            return;
        }

        dest[BleAutoReconnectHourOffset] = src[BleAutoReconnectHourOffset];
        dest[BleAutoReconnectMinuteOffset] = src[BleAutoReconnectMinuteOffset];
    }

    /**
     * Returns -1 when the byte is missing. Count-up device types store the value plus one, so a
     * stored 6 returns 5, and the setter below adds the one back.
     */
    public static int getBLEConnectingPeriod(byte[] bytes, CasioLibUtil.DeviceType deviceType) {
        int index = getBleConnectingPeriodOffset(deviceType);
        if (null == bytes || bytes.length <= index) {
            return -1;
        }

        int value = (bytes[index] & 0xFF);
        if (null != deviceType && deviceType.isCountUpConnectingPeriodValue()) {
            value--;
        }
        return value;
    }

    public static void setBLEConnectingPeriod(byte[] bytes, CasioLibUtil.DeviceType deviceType, int value) {
        int index = getBleConnectingPeriodOffset(deviceType);
        if (null == bytes || bytes.length <= index) {
            return;
        }

        int valueMask = 0xFF;
        if (null != deviceType && deviceType.isCountUpConnectingPeriodValue()) {
            value++;
        }
        bytes[index] = (byte)(value & valueMask);
    }

    private static int getBleConnectingPeriodOffset(CasioLibUtil.DeviceType deviceType) {
        if (null != deviceType && deviceType.isUseAllFeatures()) {
            return 13;
        }
        return 19;
    }

    /**
     * Needs the full 17-byte value; shorter arrays give an empty string. The three bytes at 0 are
     * turned into text by the library's toString helper.
     */
    public static String getDstFlagCityCode(byte[] bytes) {
        String cityCodeString;
        if (bytes.length >= 17) {
            byte[] cityCode = new byte[3];
            int cityCodeOffset = 0;
            for (int j = 0; j < 3; ++j) {
                int valueIndex = j + cityCodeOffset;
                cityCode[j] = bytes[valueIndex];
            }
            cityCodeString = CasioLibUtil.toString(cityCode);
        } else {
            cityCodeString = new String();
        }
        return cityCodeString;
    }

    public static void setDstFlagCityCode(byte[] bytes, String cityCode) {
        if (bytes.length >= 17) {
            // Writes nothing unless the code is exactly three characters long.
            if (3 != cityCode.length()) {
                return;
            }
            byte[] convertedCityCode = CasioLibUtil.getBytes(cityCode);
            int cityCodeOffset = 0;
            for (int j = 0; j < 3; ++j) {
                int valueIndex = j + cityCodeOffset;
                bytes[valueIndex] = convertedCityCode[j];
            }
        }
    }

    /**
     * Both overloads convert by a factor of 15 through the utility's time-zone helper. A helper
     * result of 540 gives index 36, and index 36 is passed back to the helper as 540.
     */
    public static int getTimeZone(String timeZone) {
        return CasioLibUtil.getTimeZone(timeZone) / 15;
    }

    public static String getTimeZone(int timeZoneIndex) {
        return CasioLibUtil.getTimeZone(timeZoneIndex * 15);
    }

    public static int getDstFlagTimeZone(byte[] bytes) {
        int timeZone = 0;
        int timeZoneOffset = 3;
        if (bytes.length >= 17) {
            // Read signed, so 0xF8 gives -8. The marker 0x80 (-128) is reported as 0.
            timeZone = bytes[timeZoneOffset];
            if (timeZone == (byte) 0x80) {
                timeZone = 0;
            }
        }
        return timeZone;
    }

    public static void setDstFlagTimeZone(byte[] bytes, int timeZone) {
        int timeZoneOffset = 3;
        if (bytes.length >= 17) {
            bytes[timeZoneOffset] = (byte)timeZone;
        }
    }

    /**
     * Each town has one bit, starting at byte 4 with the low bit first. Town 10 is byte 4 + 10 / 8
     * = 5, bit 10 % 8 = 2.
     */
    public static boolean getDstFlagSummerTime(byte[] bytes, int townIndex) {
        boolean value = false;
        // Flags start after the city code and time zone bytes
        int dstFlagOffsetBase = 4;
        if (bytes.length >= 17) {
            int dstFlagIndex = (townIndex / 8) + dstFlagOffsetBase;
            int dstFlagOffset = townIndex % 8;
            value = (bytes[dstFlagIndex] & (1 << dstFlagOffset)) != 0;
        }
        return value;
    }

    public static void setDstFlagSummerTime(byte[] bytes, int townIndex, boolean isSummerTime) {
        // Flags start after the city code and time zone bytes
        int dstFlagOffsetBase = 4;
        // Bytes 4 to 16 hold 13 * 8 = 104 flags, so the town index has to stay below 104 for a
        // 17-byte value.
        if (bytes.length >= 17) {
            int dstFlagIndex = (townIndex / 8) + dstFlagOffsetBase;
            int dstFlagOffset = townIndex % 8;
            if (isSummerTime) {
                bytes[dstFlagIndex] |= (1 << dstFlagOffset);
            } else {
                bytes[dstFlagIndex] &= ~(1 << dstFlagOffset);
            }
        }
    }

    public static int getBasic2ndCityCode(byte[] bytes) {
        // Bytes 7 and 8 are little endian, so 0x2C 0x01 gives 300. Shorter or null arrays give 0.
        int value = 7;
        return (null != bytes && bytes.length >= 11)
                ? ((bytes[value + 0] & 0xFF) << 0) | ((bytes[value + 1] & 0xFF) << 8) : 0;
    }

    public static void setBasic2ndCityCode(byte[] bytes, int cityCode) {
        int offset = 7;
        if (null != bytes && bytes.length >= 11) {
            bytes[offset + 0] = (byte) ((cityCode >>> 0) & 0xFF);
            bytes[offset + 1] = (byte) ((cityCode >>> 8) & 0xFF);
        }
    }

    public static int getBasic2ndCityDstOffset(byte[] bytes) {
        int value = 9;
        return (null != bytes && bytes.length >= 11)
                ? bytes[value] & 0xFF : 0;
    }

    public static void setBasic2ndCityDstOffset(byte[] bytes, int dstOffset) {
        int offset = 9;
        if (null != bytes && bytes.length >= 11) {
            bytes[offset] = (byte) (dstOffset & 0xFF);
        }
    }

    public static int getBasic2ndCityTimeZone(byte[] bytes) {
        int value = 10;
        // Read signed, unlike the DST offset, so 0xFB gives -5.
        return (null != bytes && bytes.length >= 11)
                ? bytes[value] : 0;
    }

    public static void setBasic2ndCityTimeZone(byte[] bytes, int timezone) {
        int offset = 10;
        if (null != bytes && bytes.length >= 11) {
            bytes[offset] = (byte) timezone;
        }
    }

    public static void getAlmToAlarmInfo(byte[] data, AlarmInfo info, int alarmNum) {
        // Alarm 3 starts at (3 - 1) * 4 = 8. Numbers outside 1-5 are clamped first.
        int offset = getSettingForAlmAlarmOffset(alarmNum);
        Offset: {
            int index = 0;
            offset += index;
            byte mask = 0x40;
            // A clear 0x40 bit means off, whatever 0x20 says. With 0x40 set, 0x20 selects
            // one-time, and its absence selects daily.
            if ((data[offset] & mask) == 0x40) {
                mask = 0x20;
                if ((data[offset] & mask) == 0x20) {
                    info.setCondition(AlarmInfo.Condition.ONETIME);
                } else {
                    info.setCondition(AlarmInfo.Condition.DAILY);
                }
            } else {
                info.setCondition(AlarmInfo.Condition.OFF);
            }
            index = 2;
            // Hour and minute are passed on as signed bytes.
            info.setHour(data[index + offset]);
            index = 3;
            info.setMinute(data[index + offset]);
        }
    }

    public static void setAlmFromAlarmInfo(byte[] data, AlarmInfo info, int alarmNum) {
        int offset = getSettingForAlmAlarmOffset(alarmNum);
        Offset: {
            int index = 0;
            offset += index;
            byte mask = 0x60;
            // Clears both condition bits and keeps the rest of byte 0. It then sets 0x40 for daily
            // or 0x60 for one-time; off leaves both bits clear.
            data[offset] &= ~mask;
            switch (info.getCondition()) {
                case OFF:
                    break;
                case DAILY:
                    mask = 0x40;
                    data[offset] |= mask;
                    break;
                case ONETIME:
                    mask = 0x60;
                    data[offset] |= mask;
                    break;
                default:
                    break;
            }
            index = 2;
            // Hour and minute are each cut to one byte.
            data[index + offset] = (byte)info.getHour();
            index = 3;
            data[index + offset] = (byte)info.getMinute();
        }
    }

    /* Watch condition data */

    public static int getWatchConditionBatteryLevel(byte[] bytes) {
        // -1 marks a missing field. Battery level and flash status read unsigned, temperature
        // signed.
        if((null == bytes) || (bytes.length <= 0)) {
            return -1;
        }
        return (bytes[0] & 0xFF);
    }

    public static int getWatchConditionTemperature(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 1)) {
            return -1;
        }
        // Read signed, so 0xFE gives -2. Note that -1 is also the value returned for missing data.
        return bytes[1];
    }

    public static int getWatchConditionFlashStatus(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 2)) {
            return -1;
        }
        return (bytes[2] & 0xFF);
    }

    public static boolean isWatchConditionFlashStatusNotErase(byte[] bytes, int flash) {
        if((null == bytes) || (bytes.length <= 2)) {
            return false;
        }

        // Tests bit number flash of byte 2. Values 0 to 7 each test one bit, and 8 or more always
        // give false because the cast mask becomes 0.
        return ((bytes[2] & (byte)(0x01 << flash)) != 0);
    }

    public static boolean isWatchConditionNeedEphemerisData(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 3)) {
            return false;
        }
        // Only the exact value 0x01 counts.
        return (bytes[3] == 0x01);
    }
    /* STW control command data */

    public static int getSTWControlCommand(byte[] bytes) {
        if((null == bytes) || (bytes.length <= 0)) {
            return -1;
        }
        return (bytes[0] & 0xFF);
    }

    /* Sensor item setting value */

    public static void updateSettingForSensorValueForHomeTime(byte[] bytes, boolean isEnable) {
        // Enabling home time also clears bit 1 in each of bytes 0 to 3. Disabling touches only bit
        // 0 of byte 4.
        if ((null == bytes) || (bytes.length < 5)) {
            return;
        }
        if (isEnable) {
            bytes[0] &= ~(1 << 1);
            bytes[1] &= ~(1 << 1);
            bytes[2] &= ~(1 << 1);
            bytes[3] &= ~(1 << 1);
            bytes[4] |= 1;
        } else {
            bytes[4] &= ~1;
        }
    }

    public static void updateSettingForSensorValueForWorldTime(byte[] bytes, boolean isEnable) {
        if ((null == bytes) || (bytes.length < 5)) {
            return;
        }
        if (isEnable) {
            bytes[4] |= (1 << 1);
        } else {
            bytes[4] &= ~(1 << 1);
        }
    }

    public static void updateSettingForSensorValueForSwapHomeTimeAndWorldTime(byte[] bytes, boolean isEnableSwap) {
        if ((null == bytes) || (bytes.length < 5)) {
            return;
        }
        // Both flags are read before either one changes. Byte 4 = 0x01 with swap true gives home
        // off (world was off) and world on, so byte 4 becomes 0x02.
        boolean isEnableHome = ((bytes[4] & 1) != 0);
        boolean isEnableWorld = ((bytes[4] & (1 << 1)) != 0);

        updateSettingForSensorValueForHomeTime(bytes, (isEnableWorld && isEnableSwap));
        updateSettingForSensorValueForWorldTime(bytes, isEnableHome);
    }

    /**
     * writeConvoyData calls this once: true after the end request completes, or false on the first
     * failed write.
     */
    public interface IWriteConvoyDataListener {
        void onWriteConvoyData(boolean success);
    }

    /**
     * Four bytes: the sensor type, 0x01 marking altimeter correction, then the low 16 bits of the
     * altitude, little endian.
     */
    public static byte[] createCorrectSensorValueForAltimeter(byte sensorType, int altitudeValue) {
        byte[] value = new byte[4];
        value[0] = sensorType;
        value[1] = 0x01;
        // The altitude is first clamped between the two constants, so 40000 becomes 0x7FFF =
        // 32767, sent as 0xFF 0x7F.
        if (altitudeValue > 0x7FFF) {
            altitudeValue = 0x7FFF;
        } else if (altitudeValue < 0xFEEEEEEE) {
            altitudeValue = 0xFEEEEEEE;
        }
        value[2] = (byte) (altitudeValue & 0x000000FF);
        value[3] = (byte) ((altitudeValue >> 8) & 0x000000FF);
        return value;
    }

    public static boolean isCorrectSensorForAltimeter(byte[] value) {
        if((value == null) || (value.length < 2)) {
            return false;
        }

        // Bit 0 of byte 1 marks the altimeter entry, the bit that the creator above sets.
        return (value[1] & 0x01) != 0;
    }

    public static byte getCorrectSensorResult(byte[] value) {
        if((value == null) || (value.length < 1)) {
            return (byte)0x01; // result of failure
        }

        // correct sensor result
        return value[0];
    }

    public static byte getMissionLogCommandId(byte[] value) {
        // Returns 0 when there is no data.
        return (value != null) && (value.length >= 1) ? value[0] : 0;
    }

    public static Calendar getMissionLogEndDateAndTime(byte[] value) {
        if ((value == null) || (value.length < 7)) {
            return null;
        }

        // Bytes 1 to 6 are BCD for the two-digit year (plus 2000), month, day, hour, minute and
        // second.
        int year = BleUtil.toIntFromBCD(value[1]) + 2000;
        int month = BleUtil.toIntFromBCD(value[2]);
        int day = BleUtil.toIntFromBCD(value[3]);
        int hour = BleUtil.toIntFromBCD(value[4]);
        int minute = BleUtil.toIntFromBCD(value[5]);
        int second = BleUtil.toIntFromBCD(value[6]);

        // Any field out of range returns null instead of letting Calendar roll over. The day is
        // checked only against 31.
        if (!((1 <= month) && (month <= 12) && (1 <= day) && (day <= 31)
                && (0 <= hour) && (hour <= 23) && (0 <= minute) && (minute <= 59)
                && (0 <= second) && (second <= 59))) {
            return null;
        }

        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        // Zeroing the time first clears the milliseconds, which set() leaves untouched.
        calendar.setTimeInMillis(0);
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    static private int checkBLEAlarmValue(int value) {
        // Alarm lengths other than 2, 5 and 10 fall back to 2.
        switch (value) {
            case 0x02:
            case 0x05:
            case 0x0A:
                break;
            default:
                value = 0x02;
                break;
        }
        return value;
    }

    static private int checkBLEAlertValue(int value) {
        switch (value) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
                break;
            default:
                value = 0x00;
                break;
        }
        return value;
    }

    static private int checkBLEVibrationValue(int value) {
        switch (value) {
            case 0x00:
            case 0x01:
            case 0x02:
                break;
            default:
                value = 0x00;
                break;
        }
        return value;
    }

    // Clamps the value to 1..5 and maps it to a step of 4
    static private int getSettingForAlmAlarmOffset(int value) {
        // Alarm 0 is treated as 1 (offset 0) and alarm 9 as 5 (offset 16).
        if (value < 1) {
            value = 1;
        } else if (value > 5) {
            value = 5;
        }
        return (value - 1) * 4;
    }

    private boolean isUseDataRequestSPFormatForGpsLog(byte dataKind) {
        // Categories 14 to 16 are 0x0E to 0x10, the GPS log, header and data categories above.
        return (14 <= dataKind) && (dataKind <= 16);
    }

    /**
     * Wraps one RAM-related convoy packet: byte 0 command, bytes 1-2 address little endian, byte 3
     * length, and for writes the data from byte 4.
     */
    static class ConvoyRamData {
        static final int COMMAND_OFFSET = 0x00;
        static final byte COMMAND_WRITE = 0x00;
        static final byte COMMAND_RAMDATA_NOTIFICATION = 0x01;
        static final byte COMMAND_RAMVER_NOTIFICATION = 0x02;

        private byte[] mData;

        public ConvoyRamData(byte[] data) {
            this(data, true);
        }

        /**
         * The public constructor copies the caller's array, while the factories pass freshly built
         * arrays without copying. A null array stays null.
         */
        private ConvoyRamData(byte[] data, boolean isCopy) {
            if (data == null) {
                mData = null;
            } else {
                if (isCopy) {
                    mData = Arrays.copyOf(data, data.length);
                } else {
                    mData = data;
                }
            }
        }

        /**
         * Address 0x1234, length 2 and data 0x0A0B give 00 34 12 02 0B 0A. Data bytes are written
         * low first until the rest is zero, so data 0 leaves the length bytes at 0, and data wider
         * than the length grows the array.
         */
        public static ConvoyRamData createFromWrite(int address, int length, long writeData) {
            int index = 0;
            byte[] data = new byte[4 + length];
            data[index++] = ConvoyRamData.COMMAND_WRITE;
            data[index++] = (byte) (address & 0x000000FF);
            data[index++] = (byte) ((address >>> 8) & 0x000000FF);
            data[index++] = (byte) (length & 0x000000FF);
            for (long writeDataTemp = writeData; 0 != writeDataTemp;) {
                if (data.length < index + 1) {
                    data = Arrays.copyOf(data, index + 1);
                }
                data[index++] = (byte) (writeDataTemp & 0xFF);
                writeDataTemp >>>= 8;
            }
            return new ConvoyRamData(data, false);
        }

        public static ConvoyRamData createFromRamDataNotification(int address,int length) {
            byte[] data = new byte[]{
                    ConvoyRamData.COMMAND_RAMDATA_NOTIFICATION,
                    (byte) ((address) & 0xFF),
                    (byte) ((address >>> 8) & 0xFF),
                    (byte) ((length) & 0xFF)
            };
            return new ConvoyRamData(data, false);
        }

        public byte[] getData() {
            return mData;
        }

        public byte getCommand() {
            if ((mData != null) && (mData.length > 0)) {
                return mData[0];
            }
            return (byte) 0xFF;
        }

        public int getWriteAddress() {
            if ((mData != null) && (mData.length > 2)) {
                // Little endian from bytes 1 and 2; -1 when the packet is too short.
                return (mData[1] & 0xFF) | ((mData[2] << 8) & 0xFF00);
            }
            return -1;
        }

        public int getWriteLength() {
            if ((mData != null) && (mData.length > 3)) {
                return (mData[3] & 0xFF);
            }
            return -1;
        }

        /**
         * Reassembles the bytes from index 4 onward, low byte first, so 0B 0A gives 0x0A0B.
         */
        public long getWriteData() {
            long writeData = 0;

            for(int dataIndex = 0;;++dataIndex) {
                int index = 4 + dataIndex;
                if (!(index < mData.length)) {
                    break;
                }

                writeData |= ((long) (mData[index] & 0xFF)) << (8 * dataIndex);
            }

            return writeData;
        }

        public int getRamDataAddress() {
            return getWriteAddress();
        }

        public int getRamDataLength() {
            return getWriteLength();
        }

        /**
         * Reads the same bytes 1 and 2 as the address, for the RAM-version notification.
         */
        public int getRamVer() {
            if ((mData != null) && (mData.length > 2)) {
                return (mData[1] & 0xFF) | ((mData[2] << 8) & 0xFF00);
            }
            return -1;
        }
    }

    /**
     * Wraps one convoy packet whose byte 0 is the kind of data. The getters read fields at fixed
     * offsets and give 0xFF or -1 when the packet is too short.
     */
    static class ConvoyData {
        static final int KIND_OF_DATA_OFFSET = 0x00;
        static final byte KIND_OF_DATA_START_STATE = 0x00;
        static final byte KIND_OF_DATA_AIR_DATA_INFORMATION = 0x01;
        static final byte KIND_OF_DATA_CURRENT_PARAMETER = 0x02;
        static final byte KIND_OF_DATA_FAIL_REASON = 0x03;
        static final byte KIND_OF_DATA_CONNECTION_PARAMETER = 0x04;
        static final byte KIND_OF_DATA_AIR_DATA = 0x05;

        private byte[] mData;

        public ConvoyData(byte[] data) {
            this(data, true);
        }

        public ConvoyData(byte[] data, boolean isCopy) {
            if (data == null) {
                mData = null;
            } else {
                if (isCopy) {
                    mData = Arrays.copyOf(data, data.length);
                } else {
                    mData = data;
                }
            }
        }

        /**
         * Three bytes: kind 0 followed by two zero bytes.
         */
        public static ConvoyData createFromStartState() {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_START_STATE,
                    (byte) 0x00,
                    (byte) 0x00
            };
            return new ConvoyData(data, false);
        }

        /**
         * Twelve bytes: kind 1, then the sector data size and the sector offset as 32-bit little
         * endian, then MTU size, area number and access level, one byte each.
         */
        public static ConvoyData createFromAirDataInformation(long dataSize1Sector, long offsetSector, int mtuSize, int areaNumber, int areaAccessLevel) {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_AIR_DATA_INFORMATION,
                    (byte) (dataSize1Sector & 0x000000FF),
                    (byte) ((dataSize1Sector >>> 8) & 0x000000FF),
                    (byte) ((dataSize1Sector >>> 16) & 0x000000FF),
                    (byte) ((dataSize1Sector >>> 24) & 0x000000FF),
                    (byte) (offsetSector & 0x000000FF),
                    (byte) ((offsetSector >>> 8) & 0x000000FF),
                    (byte) ((offsetSector >>> 16) & 0x000000FF),
                    (byte) ((offsetSector >>> 24) & 0x000000FF),
                    (byte) ((mtuSize) & 0xFF),
                    (byte) ((areaNumber) & 0xFF),
                    (byte) ((areaAccessLevel) & 0xFF)
            };
            return new ConvoyData(data, false);
        }

        public static ConvoyData createFromAirData(byte[] airData) {
            // Kind 5 followed by a copy of the air data.
            byte[] data = new byte[1 + airData.length];
            data[0] = ConvoyData.KIND_OF_DATA_AIR_DATA;
            System.arraycopy(airData, 0, data, 1, airData.length);
            return new ConvoyData(data, false);
        }

        public static ConvoyData createFromCurrentParameter() {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CURRENT_PARAMETER,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00
            };
            return new ConvoyData(data, false);
        }

        /**
         * The fail-reason byte is 0x00 for no issue and 0x01 otherwise; isFailReasonNoIssue reads
         * it back.
         */
        public static ConvoyData createFromFailReason(boolean isNoIssue) {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_FAIL_REASON,
                    isNoIssue ? (byte)0x00 : (byte)0x01
            };
            return new ConvoyData(data, false);
        }

        /**
         * Kind 4 with a 0x00 byte and eight zero bytes, where the other two factories put their
         * parameters.
         */
        public static ConvoyData createFromConnectionParameterForNotChange() {
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CONNECTION_PARAMETER,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00
            };
            return new ConvoyData(data, false);
        }

        /**
         * Kind 4, a 0x01 byte, then four 16-bit values: 24, 24, 0 and 600.
         */
        public static ConvoyData createFromConnectionParameterForAndroid() {
            // 16-bit parameters, little endian
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CONNECTION_PARAMETER,
                    (byte) 0x01,
                    (byte) ((24) & 0x00FF),
                    (byte) (((24) & 0xFF00) >>> 8),
                    (byte) ((24) & 0x00FF),
                    (byte) (((24) & 0xFF00) >>> 8),
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) ((600) & 0x00FF),
                    (byte) (((600) & 0xFF00) >>> 8)
            };
            return new ConvoyData(data, false);
        }

        /**
         * Same layout with the values 72, 80, 4 and 600.
         */
        public static ConvoyData createFromConnectionParameterForFinishTransData() {
            // 16-bit parameters, little endian
            byte[] data = new byte[]{
                    ConvoyData.KIND_OF_DATA_CONNECTION_PARAMETER,
                    (byte) 0x01,
                    (byte) ((72) & 0x00FF),
                    (byte) (((72) & 0xFF00) >>> 8),
                    (byte) ((80) & 0x00FF),
                    (byte) (((80) & 0xFF00) >>> 8),
                    (byte) 0x04,
                    (byte) 0x00,
                    (byte) ((600) & 0x00FF),
                    (byte) (((600) & 0xFF00) >>> 8)
            };
            return new ConvoyData(data, false);
        }

        public byte[] getData() {
            return mData;
        }

        public byte getKindOfData() {
            if ((mData != null) && (mData.length > 0)) {
                return mData[0];
            }
            return (byte) 0xFF;
        }

        public byte getStartState() {
            if ((mData != null) && (mData.length > 1)) {
                return mData[1];
            }
            return (byte) 0xFF;
        }

        public byte getStartReason() {
            if ((mData != null) && (mData.length > 2)) {
                return mData[2];
            }
            return (byte) 0xFF;
        }

        /**
         * Read-side layout of a current-parameter packet: MTU at byte 1, sector data size at 2-5,
         * sector offset at 6-9, area number at 10.
         */
        public int getCurrentParameterMtuSize() {
            if ((mData != null) && (mData.length > 1)) {
                return (mData[1] & 0xFF);
            }
            return -1;
        }

        public long getCurrentParameterDataSizeOf1Sector() {
            if ((mData != null) && (mData.length > 5)) {
                // The L suffix on the top mask makes the sum a long, so byte 5 = 0x80 gives
                // 2147483648 rather than a negative number.
                return ((mData[2] & 0xFF) | ((mData[3] << 8) & 0xFF00) | ((mData[4] << 16) & 0xFF0000) |
                        ((mData[5] << 24) & 0xFF000000L));
            }
            return -1;
        }

        public long getCurrentParameterOffsetSector() {
            if ((mData != null) && (mData.length > 9)) {
                return ((mData[6] & 0xFF) | ((mData[7] << 8) & 0xFF00) | ((mData[8] << 16) & 0xFF0000) |
                        ((mData[9] << 24) & 0xFF000000L));
            }
            return -1;
        }

        public byte getCurrentParameterAreaNumber() {
            byte value = (byte) 0xFF;
            if ((mData != null) && (mData.length > 10)) {
                value = mData[10];
            }
            return value;
        }

        public boolean isFailReasonNoIssue() {
            // False for packets too short to hold the reason byte.
            boolean value = (mData != null) && (mData.length > 1);
            if (value) {
                value = (mData[1] == (byte)0x00);
            }
            return value;
        }

        public byte[] getAirData() {
            // Everything after the kind byte; mData must not be null.
            return Arrays.copyOfRange(mData, 1, mData.length);
        }
    }

    // ************
    // Alarm class
    // ************
    public static final class AlarmInfo {

        /**
         * The hour has no padding and the minute two digits, so 7 and 5 give 7:05.
         */
        private static final String TIME_FORMAT = "%d:%02d";

        private int mHour = 0;
        private int mMinute = 0;
        private Condition mCondition = Condition.OFF;

        /**
         * Fixed at construction. The alarm byte helpers above neither read nor write it.
         */
        private final boolean mSnooze;

        public AlarmInfo(boolean isSnooze) {
            mSnooze = isSnooze;
        }

        public int getHour() {
            return mHour;
        }

        public void setHour(int hour) {
            mHour = hour;
        }

        public int getMinute() {
            return mMinute;
        }

        public void setMinute(int minute) {
            mMinute = minute;
        }

        public Condition getCondition() {
            return mCondition;
        }

        public void setCondition(Condition condition) {
            mCondition = condition;
        }

        public boolean isSnooze() {
            return mSnooze;
        }

        public String getTimeString() {
            return String.format(Locale.getDefault(), TIME_FORMAT, getHour(), getMinute());
        }

        public enum Condition {
            OFF,
            ONETIME,
            DAILY
        }

    }

    /**
     * Each entry names a byte offset in the version-information value. The entry with two offsets
     * reads a 16-bit little-endian number.
     */
    public enum VersionInformation {
        DST_VERSION(0),
        DST_ID(1),
        PROTECT_WATCH_SOFT(2),
        REWRITABLE_WATCH_SOFT(3),
        MAP(4),
        TZ_DST_TBL(5),
        SONY_FIRM(7,8),
        CASIO_FIRM(9),
        BLE_FIRM_VER(12),
        ;

        private final int mOffset1;
        private final int mOffset2;

        VersionInformation(int offset) {
            this(offset, -1);
        }

        VersionInformation(int offset1, int offset2) {
            mOffset1 = offset1;
            mOffset2 = offset2;
        }

        public int getVersion(byte[] value) {
            // -1 as the second offset marks a single-byte entry.
            if (mOffset2 == -1) {
                return getVersion(value, mOffset1);
            } else {
                return getVersion(value, mOffset1, mOffset2);
            }
        }

        public void setVersion(byte[] value, int version) {
            if (mOffset2 == -1) {
                setVersion(value, version, mOffset1);
            } else {
                setVersion(value, version, mOffset1, mOffset2);
            }
        }

        private static int getVersion(byte[] value, int offset1) {
            int version = -1;
            // -1 when the array is null or too short.
            if ((value != null) && (value.length > offset1)) {
                version = (value[offset1] & 0xFF);
            }
            return version;
        }

        private static int getVersion(byte[] value, int offset1, int offset2) {
            int version = -1;
            // Only the second offset is length-checked; in the one two-offset entry it is the
            // larger, so the first is covered. 0x34 at offset 7 and 0x12 at offset 8 give 0x1234.
            if ((value != null) && (value.length > offset2)) {
                version = (value[offset1]) & 0x00FF;
                version |= ((value[offset2] << 8) & 0xFF00);
            }
            return version;
        }

        private static void setVersion(byte[] value, int version, int offset1) {
            if ((value != null) && (value.length > offset1)) {
                value[offset1] = (byte) (version & 0x00FF);
            }
        }

        private static void setVersion(byte[] value, int version, int offset1, int offset2) {
            if ((value != null) && (value.length > offset2)) {
                // Writes the low byte to the first offset and the high byte to the second, the
                // mirror of the reader.
                value[offset1] = (byte) (version & 0x00FF);
                value[offset2] = (byte) ((version & 0xFF00) >>> 8);
            }
        }

    }

    /**
     * One hand-movement command. The hand-set writer packs motor and command id into one byte and
     * keeps only the low 24 bits of the counter.
     */
    public static class HandSetCommand {
        public static final int COMMAND_ID_SET_POSITION = 0x02;
        public static final int COMMAND_ID_ADD_STEP = 0x03;
        public static final int COMMAND_ID_NORMAL_POSITION = 0x04;
        public static final int COMMAND_ID_HAND_SET_IN = 0x06;
        public static final int COMMAND_ID_HAND_SET_OUT = 0x07;
        public static final int COMMAND_ID_SEND_SET_POSITION = 0x08;
        public static final int COMMAND_ID_SEND_NORMAL_POSITION = 0x09;

        private final int mCommandId;
        private int mMotor = 0;
        private int mCounter = 0;

        /**
         * The command id is fixed at construction; motor and counter start at 0.
         */
        public HandSetCommand(int commandId) {
            mCommandId = commandId;
        }

        public int getCommandId() {
            return mCommandId;
        }

        public void setMotor(int motor) {
            mMotor = motor;
        }

        public int getMotor() {
            return mMotor;
        }

        public void setCounter(int counter) {
            mCounter = counter;
        }

        public int getCounter() {
            return mCounter;
        }

        @Override
        public String toString() {
            return "HandSetCommand id=" + mCommandId + ", motor=" + mMotor + ", counter=" + mCounter;
        }

    }

    // ********************************
// features listener
// ********************************
    public static abstract class RemoteWatchFeatureServiceListenerBase {

        /**
         * Every callback is an empty default, so a subclass overrides only what it needs. The
         * first int, named watchFuture, receives the GATT status from the notify methods, or for
         * most requests 6 when the request could not start.
         */
        public void onReadModuleId(int watchFuture, byte[] result) {
        }

        public void onReadWatchName(int watchFuture, String result) {
        }

        public void onReadLocationAndRadioInformation(int watchFuture, byte[] result) {
        }

        public void onReadDstSetting(int watchFuture, byte[] result) {
        }

        public void onReadDstFlag(int watchFuture, byte[] result) {
        }

        public void onReadDstWatchState(int watchFuture, byte[] result) {
        }

        public void onReadCityName(int watchFuture, byte[] result) {
        }

        public void onReadReminderName(int watchFuture, byte[] result) {
        }

        public void onReadCountDownAlarmName(int watchFuture, byte[] result) {
        }

        public void onReadWatchCondition(int watchFuture, byte[] result) {
        }

        public void onReadSettingForBasic(int watchFuture, byte[] result) {
        }

        public void onReadSettingForSensor(int watchFuture, byte[] result) {
        }

        public void onReadSettingForReminder(int watchFuture, byte[] result) {
        }

        public void onReadSettingForCountDownAlarm(int watchFuture, byte[] result) {
        }

        public void onReadSettingForTMR(int watchFuture, byte[] result) {
        }

        /**
         * The distance decoded from BCD, or -1 when the read could not start.
         */
        public void onReadSettingForSTW(int watchFuture, int result) {
        }

        public void onReadSettingForSTWConnectionParameter(int watchFuture, byte[] result) {
        }

        public void onReadSettingForSTWTargetTime(int watchFuture, byte[] result) {
        }

        public void onReadSettingForSTWTargetLastTime(int watchFuture, byte[] result) {
        }

        public void onReadSettingForProgramTMR(int watchFuture, byte[] result) {
        }

        public void onReadSettingForModeCustomize(int watchFuture, byte[] result) {
        }

        public void onReadMissionLog(int watchFuture, byte[] result) {
        }

        /**
         * isVersion1 receives true from GATT callbacks and false when the read could not start.
         */
        public void onReadSettingForBLE(int watchFuture, byte[] result, boolean isVersion1) {
        }

        public void onReadSettingForExercise(int watchFuture, byte[] result) {
        }

        public void onReadCorrectSensor(int watchFuture, byte[] result) {
        }

        /**
         * isCorrect is true only when the stored app id and the OS byte both match.
         */
        public void onReadAppInformation(int watchFuture, boolean isCorrect) {
        }

        public void onReadVersionInformation(int watchFuture, byte[] result) {
        }

        public void onReadKisyuDataInformation(int watchFuture, byte[] result) {
        }

        public void onReadTideData(int watchFuture, byte[] result) {
        }

        /**
         * The first byte read unsigned, or -1 when there is no data.
         */
        public void onReadLocationIndicator(int watchFuture, int result) {
        }

        public void onReadSettingForALM(int watchFuture, byte[] result) {
        }

        public void onReadBLEFeatures(int watchFuture, byte[] result) {
        }

        public void onReadDestinationOfKeyCommander(int watchFuture, String result, boolean versionInfo) {
        }

        public void onReadSTWControl(int watchFeature, byte[] result) {
        }

        /**
         * writeFeatures is the written value without its leading request-type byte, and empty
         * rather than null.
         */
        public void onWriteAllFeatures(int watchFuture, byte[] writeFeatures) {
        }

        public void onWriteAllFeaturesCcc(int watchFuture) {
        }

        public void onWriteConvoy(int watchFuture) {
        }

        public void onWriteConvoyCcc(int watchFuture) {
        }

        public void onWriteWatchName(int watchFuture) {
        }

        public void onWriteAppInformation(int watchFuture) {
        }

        public void onWriteLeapSecondInformation(int watchFuture) {
        }

        public void onWriteVersionInformation(int watchFuture) {
        }

        public void onWriteTideData(int watchFuture) {
        }

        public void onWriteLocationAndRadioInformation(int watchFuture) {
        }

        public void onWriteDstSetting(int watchFuture) {
        }

        public void onWriteDstFlag(int watchFuture) {
        }

        public void onWriteDstWatchState(int watchFuture) {
        }

        public void onWriteDstTransaction(int watchFuture) {
        }

        /**
         * ciytCount receives the first byte of the written value, or 0xFF when that value was
         * empty.
         */
        public void onWriteCityName(int watchFuture, byte ciytCount) {
        }

        public void onWriteReminderName(int watchFuture) {
        }

        public void onWriteCountDownAlarmName(int watchFuture) {
        }

        public void onWriteSettingForBasic(int watchFuture) {
        }

        public void onWriteSettingForSensor(int watchFuture) {
        }

        public void onWriteSettingForReminder(int watchFuture) {
        }

        public void onWriteSettingForCountDownAlarm(int watchFuture) {
        }

        public void onWriteSettingForTMR(int watchFuture) {
        }

        public void onWriteSettingForSTW(int watchFuture) {
        }

        public void onWriteSettingForSTWConnectionParameter(int watchFuture) {
        }

        public void onWriteSettingForSTWTargetTime(int watchFuture) {
        }

        public void onWriteSettingForSTWTargetLastTime(int watchFuture) {
        }

        public void onWriteSettingForProgramTMR(int watchFuture) {
        }

        public void onWriteSettingForModeCustomize(int watchFuture) {
        }

        public void onWriteMissionLog(int watchFuture) {
        }

        public void onWriteSettingForBLE(int watchFuture, boolean isVersion1) {
        }

        public void onWriteSettingForExercise(int watchFuture) {
        }

        public void onWriteCorrectSensor(int watchFuture, byte[] result) {
        }

        public void onWriteDataRequestSP(int watchFuture) {
        }

        public void onWriteDataRequestSPCcc(int watchFuture) {
        }

        public void onWriteLocationIndicator(int watchFuture) {
        }

        public void onWriteWfsSettingForBLECcc(int watchFuture, boolean isVersion1) {
        }

        public void onWriteWfsSettingForHandSetCcc(int watchFuture, boolean isVersion1) {
        }

        public void onWriteDestinationOfKeyCommander(int watchFuture, boolean versionInfo) {
        }

        public void onWriteDestinationOfKeyCommanderCcc(int watchFuture, boolean versionInfo) {
        }

        public void onWriteSettingForALM(int watchFuture) {
        }

        public void onWriteSettingForHandSet(int watchFuture) {
        }

        public void onWriteReadRequestForAllFeatures(int watchFuture) {
        }

        /**
         * featureCode is the first byte of the indication and result holds the remaining bytes.
         * Both are 0xFF and an empty array when nothing arrived.
         */
        public void onChangedAllFeatures(byte featureCode, byte[] result) {
        }

        /**
         * Receives byte 0, byte 1 and the two decoded length fields of the data-request
         * indication, in that order.
         */
        public void onChangedDataRequestSP(byte queueId, byte nodeId, int last, int remaining) {
        }

        public void onChangedCorrectSensor(byte[] result) {
        }

        public void onChangedConvoy(byte[] result) {
        }

        public void onChangedSettingForBLE(byte[] result) {
        }

        /**
         * Called right after the list overload below, for the same indication, with the raw bytes
         * including the length byte.
         */
        public void onChangedWfsSettingForHandSet(byte[] result) {
        }

        public void onChangedWfsSettingForHandSet(List<HandSetCommand> commands) {
        }

        public void onChangedDestinationOfKeyCommander(String result) {
        }

        public void onChangedLocationIndicator(int result) {
        }

        public void onChangedSTWControl(byte[] result) {
        }
    }
}
