package com.dradania.casiolib.ble.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
	public static final byte WFS_CS_RESULT_SUCCESS = 0;
	public static final byte WFS_CS_RESULT_FAIL = 1;

	public static final String DKC_NAP = "NAP";
	public static final String DKC_NOT_FOUND = "Not Found";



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
	 * Command is byte 0 and category byte 1 of the same record.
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
	 * The unit is two bytes, least significant first, stored right after the three length bytes.
	 */
	private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5;
	private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;

	/**
	 * Java bytes are signed, so each byte is masked to 0..255 before shifting; without it byte
	 * 0x80 widens to 0xFFFFFF80 and its sign bits wipe out the other bytes in the OR.
	 */
	private static final int WFS_DRSP_UNIT_BIT_MASK = 0xFF;
	private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
	private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;

	/**
	 * The length is three bytes, least significant first, e.g. bytes 0x10, 0x27, 0x00 give
	 * 0x002710 = 10000.
	 */
	private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
	private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
	private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;

	private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xFF;
	private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
	private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
	private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;

	public static final byte WFS_CITY_NAME_UNIT_HT = 0x00;
	public static final byte WFS_CITY_NAME_UNIT_WT1 = 0x01;
	public static final byte WFS_CITY_NAME_UNIT_WT2 = 0x02;
	public static final byte WFS_CITY_NAME_UNIT_WT3 = 0x03;
	public static final byte WFS_CITY_NAME_UNIT_WT4 = 0x04;
	public static final byte WFS_CITY_NAME_UNIT_WT5 = 0x05;
	public static final byte WFS_CITY_NAME_UNIT_HARBOR = 0x10;

	public static final byte WFS_CITY_NAME_UNIT_UNKNOWN = (byte)0xFF;

	private static final int WFS_DST_TRAN_TRANSACTION_OFFSET = 0;

	public static final byte WFS_DST_TRAN_TRANSACTION_START = 0x00;
	public static final byte WFS_DST_TRAN_TRANSACTION_END = 0x01;

	private static final int WFS_DST_TRAN_COMMAND_OFFSET = 1;

	public static final byte WFS_DST_TRAN_COMMAND_CONNECTION = 0x00;
	public static final byte WFS_DST_TRAN_COMMAND_WT = 0x01;
	public static final byte WFS_DST_TRAN_COMMAND_REPLACE = 0x02;
	public static final byte WFS_DST_TRAN_COMMAND_HT_DST = 0x03;

	public static final int WFS_BLE_VALUE_LENGTH = 10;

	/**
	 * Terminate request is the last byte of the 10-byte value.
	 */
	public static final int WFS_BLE_TERMINATE_REQUEST_OFFSET = 9;

	public static final int WFS_BLE_TERMINATE_REQUEST = 0x00;

	/**
	 * Offset picks the byte and shift picks the bit position of a 2-bit value masked by
	 * WFS_BLE_VALUE_MASK, e.g. call set to WFS_BLE_VALUE_VIBRATION puts 2 << 6 = 0x80 into byte 0,
	 * alongside mail at bits 2-3 and others at bits 0-1.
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
	/**
	 * The alarm length takes the upper nibble of byte 3, e.g. 10 seconds shifted by 4 gives 0xA0.
	 */
	public static final int WFS_BLE_SHIFT_ALARM = 4;

	public static final int WFS_BLE_BIT_ANIMATION = 0x40;

	private static final int WFS_BLE_AVAILABILITY_OFFSET = 10;

	private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK = 0x40;
	private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK = 0x80;

	private static final int WFS_BLE_AVAILABILITY_2_OFFSET = 4;

	private static final int WFS_BLE_AVAILABILITY_2_ENABLE_IBEACON_ADV_BIT_MASK = 0x04;
	private static final int WFS_BLE_AVAILABILITY_2_DISABLE_MTU_REQ_BIT_MASK = 0x08;

	public static final int WFS_BLE_VALUE_MASK = 0x03;
	public static final int WFS_BLE_VALUE_ONLY_DISPLAY = 0;
	public static final int WFS_BLE_VALUE_ELECTRONIC_SOUND = 1;
	public static final int WFS_BLE_VALUE_VIBRATION = 2;
	public static final int WFS_BLE_VALUE_VIBRATION_AND_ELECTRONIC_SOUND = 3;

	public static final int WFS_BLE_ALARM_MASK = 0x0F;
	public static final int WFS_BLE_ALARM_2_SECONDS = 2;
	public static final int WFS_BLE_ALARM_5_SECONDS = 5;
	public static final int WFS_BLE_ALARM_10_SECONDS = 10;

	public static final int WFS_BLE_VIBRATION_MASK = 0x0F;
	public static final int WFS_BLE_VIBRATION_A = 0;
	public static final int WFS_BLE_VIBRATION_B = 1;
	public static final int WFS_BLE_VIBRATION_C = 2;

	private static final int WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET = 7;
	private static final int WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET = 8;

	private static final int WFS_BLE_SLAVE_LATENCY_BIT_MASK = 0xFF;
	private static final int WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT = 0;
	private static final int WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT = 8;

	private static final int WFS_BLE_SLAVE_LATENCY_NORMAL = 4;
	private static final int WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE = 1;

	private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET = 5;
	private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET = 6;

	private static final int WFS_BLE_CONNECTION_INTERVAL_BIT_MASK = 0xFF;
	private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT = 0;
	private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT = 8;

	private static final int WFS_BLE_CONNECTION_INTERVAL_NORMAL = 300;
	/**
	 * Normal and high-performance share the same interval, so the two modes differ only in slave
	 * latency (4 versus 1).
	 */
	private static final int WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE = 300;
	private static final int WFS_BLE_CONNECTION_INTERVAL_SHORT = 100;

	/**
	 * Scale factor of the BLE connection-interval unit of 1.25 ms, so 300 units give 375 ms and
	 * 100 units give 125 ms.
	 */
	private static final float WFS_BLE_CONNECTION_INTERVAL_COLLECTION = 1.25f;

	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_OFFSET = 17;
	/**
	 * The all-features layout puts hour, minute and period exactly 6 bytes earlier (11/12/13
	 * instead of 17/18/19); keep both sets in step.
	 */
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_ON_ALL_FEATURES_OFFSET = 11;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_OFFSET = 18;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_ON_ALL_FEATURES_OFFSET = 12;
	private static final int WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK = 0x80;
	/**
	 * The hour sits in the low seven bits and bit 7 is the enable flag, e.g. 0x97 means enabled,
	 * hour 23.
	 */
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK = 0x7F;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK = 0xFF;

	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MIN = 0;
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MAX = 23;

	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN = 0;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MAX = 59;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN_EDIFICE = 5;

	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT = 0;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT = 30;
	private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT_LEGACY = 5;
	private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT_LEGACY = 0;

	/**
	 * 0xFF and 0xFE are above every hour (0..23) and minute (0..59), so they can never clash with
	 * a real time.
	 */
	private static final byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID_ON = (byte)0xFF;
	private static final byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID_OFF = (byte)0xFE;
	private static final byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID_ON = (byte)0xFF;
	private static final byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID_OFF = (byte)0xFE;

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
	 * Two bytes carry the basic flags and light seconds; eleven bytes reach up to the time-zone
	 * byte at offset 10.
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
	 * The second city code is two bytes, least significant first.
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
	 * The city code takes bytes 0..2, so the time zone follows at 3 and the DST value at 4.
	 */
	public static final int WFS_DF_SIZE_OF_CITYCODE = 3;
	public static final int WFS_DF_VALUE_LENGTH = 17;
	public static final int WFS_DF_OFFSET_TIMEZONE = 3;
	public static final int WFS_DF_OFFSET_CITYCODE = 0;
	public static final int WFS_DF_OFFSET_DST_OF_CITY = 4;
	/**
	 * Equals -128, the value a byte 0x80 takes once widened to int, so compare it only against a
	 * sign-extended byte, never against one masked with 0xFF.
	 */
	public static final int WFS_DF_TIMEZONE_UNKNOWN = 0xffffff80;

	public static final int WFS_TMR_HOUR_OFFSET = 0;
	public static final int WFS_TMR_MINUTE_OFFSET = 1;
	public static final int WFS_TMR_SECOND_OFFSET = 2;
	public static final int WFS_TMR_STATE_OFFSET = 6;

	public static final byte WFS_TMR_STATE_RESET_TMR1 = (byte) 0xfc;

	// Alarm settings: up to 5 alarms of 4 bytes each
	private static final int WFS_ALM_MAX_ALARM_SIZE = 5;
	/**
	 * Alarm n starts at byte n * 4, so five alarms span 20 bytes.
	 */
	private static final int WFS_ALM_ONE_ALARM_BYTE_SIZE = 4;
	private static final int WFS_ALM_CONDITION_OFFSET_ALARM = 0;
	private static final int WFS_ALM_HOUR_OFFSET_ALARM = 2;
	private static final int WFS_ALM_MINUTE_OFFSET_ALARM = 3;

	private static final byte WFS_ALM_ALARM_BITMASK_ON_CONDITION = 0x40;
	private static final byte WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION = 0x20;
	private static final byte WFS_ALM_SET_ALARM_ON_CONDITION = 0x40;
	private static final byte WFS_ALM_SET_ONE_TIME_ON_CONDITION = 0x20;
	/**
	 * Equal to ~0x60 in one byte, it clears the alarm-on and one-time bits and keeps the rest,
	 * e.g. 0xE5 & 0x9F = 0x85.
	 */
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

	/**
	 * Both sentinels (-2 and -1) lie outside 0..255, the range left by masking with
	 * WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK, so no byte read from the watch can equal them.
	 */
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_LOCATION_POINT = 0xfffffffe;
	public static final int WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN = 0xffffffff;

	private static final int WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK = 0xFF;

	/**
	 * In the first byte the motor sits in the high nibble and the command ID in the low nibble,
	 * e.g. 0x32 gives motor 3, command 2.
	 */
	private static final int WFS_HAND_SET_A_COMMAND_BYTE_SIZE = 4;
	private static final int WFS_HAND_SET_MOTOR_BIT_MASK = 0xF0;

	private static final int WFS_HAND_SET_MOTOR_BIT_SHIFT = 0x0004;
	private static final int WFS_HAND_SET_COMMAND_ID_BIT_MASK = 0x000F;

	/**
	 * The counter is three bytes, least significant first.
	 */
	private static final int WFS_HAND_SET_COUNTER_BIT_MASK = 0xFF;
	private static final int WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT = 0;
	private static final int WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT = 8;
	private static final int WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT = 16;

	private static final int WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET = 0;
	private static final int WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET = 1;
	private static final int WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET = 2;

	/**
	 * The app ID fills bytes 0..9, so the OS byte follows directly at offset 10.
	 */
	private static final int WFS_APP_INFO_APP_ID_LENGTH = 10;

	private static final int WFS_APP_INFO_OS_OFFSET = 10;
	private static final int WFS_APP_INFO_OS_BIT_MASK = 0x000000FF;
	public static final int WFS_APP_INFO_OS_ANDROID = 0x02;

	private static final int BITS_PER_BYTE = 8;

	private int mConvoyWriteType = -1;

	/**
	 * Callbacks iterate over a snapshot, so a listener may add or remove listeners while being
	 * notified without a ConcurrentModificationException; each change copies the array, which
	 * suits a list that changes rarely.
	 */
	private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
				new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

}
