/*
 * Holds the BLE constants shared by the library: status codes, CCCD byte values (three of them
 * taken from BluetoothGattDescriptor), alert levels, and a table of GATT service, characteristic
 * and descriptor UUIDs. Each GattUuid constant is built from a 32-bit prefix. Its constructor
 * picks one of two fixed suffixes by the prefix's upper 16 bits, and getGattUuidFromUuid maps a
 * full UUID back to its constant by scanning every entry.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * BLEの定数クラスです。
 */
public final class BleConstants {

  /**
   * Private so that this holder of constants is never instantiated.
   */
  private BleConstants() {
  }

  public static final int STATUS_OK = 0;
  public static final int STATUS_ERR_PAIRING = 5;
  /**
   * Default status of ConnectionStateChangeArgs, so new args report failure until a sender sets
   * mStatus.
   */
  public static final int STATUS_NOT_OK = 6;
  public static final int STATUS_ERR_MOVE_HAND = 0x82;
  public static final int STATUS_ERR_MOVE_HAND_LEGACY = 0xf1;
  public static final int STATUS_ERR_CORRECT_STATE = 0xf0;

  /**
   * CCCDの既定値（通知・インディケーション有効）
   */
  public static final byte[] DEFAULT_CCC_VALUE = { 0x03, 0x00 };

  /**
   * ENABLE NOTIFICATIONの値
   */
  public static final byte[] ENABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

  /**
   * ENABLE INDICATIONの値
   */
  public static final byte[] ENABLE_INDICATION_VALUE = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

  /**
   * DISABLE NOTIFICATIONの値
   */
  public static final byte[] DISABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

  /**
   * アラートレベルの定義
   */
  public enum AlertLevel {
    NO_ALERT((byte) 0),
    MILD_ALERT((byte) 1),
    HIGH_ALERT((byte) 2);

    // 通知レベル
    private final byte mValue;

    /**
     * Takes an int although the constants pass byte casts; the byte is widened here and narrowed
     * back unchanged, since 0 to 2 fit in a byte.
     */
    AlertLevel(int value) {
      mValue = (byte) value;
    }

    public byte getValue() {
      return mValue;
    }
  }

  /**
   * 各プロファイルで使用しているサービス、キャラクタリスティック、
   * ディスクリプタのUUIDを定義として持ちます。
   */
  public enum GattUuid {
    // --------------GATTで定義されているUUID--------------
    // サービスUUID
    GAP_SERVICE(0x1800),
    ALERT_NOTIFICATION_SERVICE(0x1811),
    IMMEDIATE_ALERT_SERVICE(0x1802),
    LINK_LOSS_SERVICE(0x1803),
    TX_POWER_SERVICE(0x1804),
    DEVICE_INFORMATION_SERVICE(0x180A),
    CURRENT_TIME_SERVICE(0x1805),
    PHONE_ALERT_STATUS_SERVICE(0x180E),

    // 独自定義のサービスUUID
    KEY_COMMANDER_SERVICE(0x26EB0018),
    /**
     * These prefixes carry 0x26EB in their upper 16 bits, which routes them to the second suffix
     * in the constructor.
     */
    MORE_ALERT_NOTIFICATION_SERVICE(0x26EB001A),
    CASIO_ALERT_NOTIFICATION_SERVICE(0x26EB0000),
    CASIO_PHONE_ALERT_STATUS_SERVICE(0x26EB0001),
    CASIO_CURRENT_TIME_SERVICE(0x26EB0002),
    CASIO_IMMEDIATE_ALERT_SERVICE(0x26EB0005),
    CASIO_VIRTUAL_SERVER_SERVICE(0x26EB0007),
    CASIO_WATCH_FEATURES_SERVICE(0x26EB000D),

    // キャラクタリスティックUUID
    DEVICE_NAME(0x2A00),
    SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
    NEW_ALERT(0x2A46),
    SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
    UNREAD_ALERT_STATUS(0x2A45),
    ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),
    ALERT_LEVEL(0x2A06),
    TX_POWER_LEVEL(0x2A07),
    FIRMWARE_REVISION_STRING(0x2A26),
    CURRENT_TIME(0x2A2B),
    LOCAL_TIME_INFORMATION(0x2A0F),
    ALERT_STATUS(0x2A3F),
    RINGER_SETTING(0x2A41),
    RINGER_CONTROL_POINT(0x2A40),

    // 独自定義のキャラクタリスティックUUID
    KEY_CONTAINER(0x26EB0019),
    NAME_OF_APPLICATION(0x26EB001D),
    MORE_ALERT(0x26EB001B),
    MORE_ALERT_FOR_LONG(0x26EB001C),
    CASIO_DESTINATION_OF_KEY_COMMANDER(0x26EB001E),
    CASIO_A_NOT_W_REQ_NOT(0x26EB0009),
    CASIO_A_NOT_COM_SET_NOT(0x26EB000A),
    CASIO_VIRTUAL_SERVER_FEATURE(0x26EB0008),
    CASIO_BLE_FEATURES(0x26EB000E),
    CASIO_SETTING_FOR_BLE(0x26EB000F),
    CASIO_SETTING_FOR_ALM(0x26EB0013),
    CASIO_SETTING_FOR_TMR(0x26EB0015),
    CASIO_DST_FLAG(0x26EB0017),
    CASIO_SETTING_FOR_BASIC(0x26EB0011),
    CASIO_SETTING_FOR_HAND_SET(0x26EB0020),
    CASIO_SETTING_FOR_STW(0x26EB0022),
    CASIO_DATA_REQUEST_SP(0x26EB0023),
    CASIO_CONVOY(0x26EB0024),
    CASIO_DST_WATCH_STATE(0x26EB0025),
    CASIO_DST_SETTING(0x26EB0026),
    CASIO_CITY_NAME(0x26EB0027),
    CASIO_VERSION_INFORMATION(0x26EB0028),
    CASIO_DST_TRANSACTION(0x26EB0029),
    CASIO_APP_INFORMATION(0x26EB002A),
    CASIO_WATCH_NAME(0x26EB002B),
    CASIO_READ_REQUEST_FOR_ALL_FEATURES(0x26EB002C),
    CASIO_ALL_FEATURES(0x26EB002D),
    /**
     * From here the prefixes start with 0xFFFF, not 0x26EB, so the constructor gives them the
     * Bluetooth base suffix: 0xFFFFFF24 becomes ffffff24-0000-1000-8000-00805f9b34fb.
     */
    CASIO_LOCATION_AND_RADIO_INFORMATION(0xFFFFFF24),
    CASIO_LEAP_SECOND_INFORMATION(0xFFFFFF25),
    CASIO_MODULE_ID(0xFFFFFF26),
    CASIO_KISYU_DATA_INFORMATION(0xFFFFFF27),
    CASIO_WATCH_CONDITION(0xFFFFFF28),
    CASIO_SETTING_FOR_STW_TARGET_TIME(0xFFFFFF29),
    CASIO_SETTING_FOR_PROGRAM_TMR(0xFFFFFF2A),
    CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER(0xFFFFFF2B),
    CASIO_STW_CONTROL(0xFFFFFF2C),
    CASIO_SETTING_FOR_EXERCISE(0xFFFFFF2D),
    CASIO_TIDE_DATA(0xFFFFFF2E),
    CASIO_SETTING_FOR_SENSOR(0xFFFFFF2F),
    CASIO_REMINDER_NAME(0xFFFFFF30),
    CASIO_SETTING_FOR_REMINDER(0xFFFFFF31),
    CASIO_COUNT_DOWN_ALARM_NAME(0xFFFFFF32),
    CASIO_SETTING_FOR_COUNT_DOWN_ALARM(0xFFFFFF33),
    CASIO_SETTING_FOR_STW_TARGET_LAST_TIME(0xFFFFFF34),
    CASIO_LOCATION_INDICATOR(0xFFFFFF35),
    CASIO_CORRECT_SENSOR(0xFFFFFF36),
    CASIO_MISSION_LOG(0xFFFFFF37),
    CASIO_SETTING_FOR_MODE_CUSTOMIZE(0xFFFFFF38),

    // ディスクリプタUUID
    CCC(0x2902); // CCC = Client Characteristic Configuration


    /**
     * The 32-bit value given to the constructor; getUuidPrefix returns it unchanged.
     */
    private int mUuidPrefix;
    private final UUID mUuid;

    /**
     * コンストラクタ
     * 
     * @param uuidPrefix 上位4バイトのUUID
     * */
    GattUuid(int uuidPrefix) {
      mUuidPrefix = uuidPrefix;
      // The unsigned shift keeps the test exact for prefixes with the top bit set: 0xFFFFFF24 >>>
      // 16 is 0xFFFF, where a signed shift would give -1.
      if (mUuidPrefix >>> 16 == 0x26EB) {
        // %08x pads to eight lowercase hex digits, so 0x26EB0018 yields
        // 26eb0018-b012-49a8-b1f8-394fb2032b0f.
        mUuid = UUID.fromString(String.format("%08x-b012-49a8-b1f8-394fb2032b0f", mUuidPrefix));
      } else {
        // This is the standard Bluetooth base UUID, so a 16-bit number such as 0x1800 yields
        // 00001800-0000-1000-8000-00805f9b34fb.
        mUuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", mUuidPrefix));
      }
    }
    
    /**
     * Gatt UUIDの上位4バイトのUUIDを取得します。
     * 
     * @return UUIDの上位4バイトのUUID
     */
    public int getUuidPrefix() {
      return mUuidPrefix;
    }

    /**
     * Gatt UUIDのUUIDを取得します。
     * 
     * @return UUID
     */
    public UUID getUuid() {
      return mUuid;
    }
    
    /**
     * GattUuidの値を取得します。該当するものがない場合、nullを返します。
     * 
     * @param targetUuid ターゲットとなるUUID
     * 
     * @return 該当するGATT UUID
     */
    public static GattUuid getGattUuidFromUuid(UUID targetUuid) {
      // Linear scan over every constant; values() allocates a fresh array on each call, and the
      // first equal entry wins.
      for (GattUuid w : GattUuid.values()) {
        if (w.getUuid().equals(targetUuid)) {
          return w;
        }
      }
      // Reached for unknown UUIDs and for a null argument, since UUID.equals(null) is false, so
      // callers must handle null.
      return null;
    }

  }

}
