package com.dradania.casiolib.ble.common;

/**
 * BLE機器と接続する際に便利なユーティリティクラスです。
 */
public final class BleUtil {

  /**
   * コンストラクタ
   * */
  private BleUtil() {
  }

  // 通知ON
  public static final int ENABLE_NOTIFICATION = 0x0001;

  // BCD値の上位4ビットのシフト量
  private static final int BCD_BIT_SHIFT = 4;
  // BCD値のビットマスク (0x0F)
  private static final int BCD_BIT_MASK = 0x0F;

  /**
   * Client Characteristic Configuration Descriptorが通知有効となっているかを判定する。
   * 
   * @param data Client Characteristic Configuration Descriptorの値
   * 
   * @return 通知有効の場合 true 無効の場合false
   */
  public static boolean isEnabledCccDescriptor(byte[] data) {
    // Only bit 0 of the first byte is tested, so null, empty or indication-only {0x02, 0x00} all
    // give false.
    if (data == null || data.length == 0) {
      return false;
    }
    
    // 先頭ビットが通知有効/無効を示す
    if ((data[0] & ENABLE_NOTIFICATION) != 0) {
      return true;
    }
    return false;
  }
  

  /**
   * 10進数(Integer)の値を、BCD(Byte)に変換します。
   * 
   * @param value 10進数(Integer)の値
   * 
   * @return 10進数(Integer)の値に対応するBCDの値
   */
  public static byte toBCDFromInt(int value) {
    // Gives a valid BCD byte only for 0 to 99, e.g. 45 gives 0x45.
    return (byte) ((value / 10) * 0x10 + value % 10);
  }

  /**
   * BCDの値(Byte)を、10進数(Integer)に変換します。
   * 
   * @param bcd BCDの値(Byte)
   * 
   * @return BCDの値に対応する10進数
   */
  public static int toIntFromBCD(byte bcd) {
    // The mask after the shift undoes sign extension, so (byte) 0x99 gives 99 rather than a
    // negative value.
    return ((bcd >> BCD_BIT_SHIFT) & BCD_BIT_MASK) * 10 + (bcd & BCD_BIT_MASK);
  }

}
