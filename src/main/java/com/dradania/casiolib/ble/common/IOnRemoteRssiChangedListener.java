package com.dradania.casiolib.ble.common;

/**
 * 接続中の時計から読み出したRSSI値の変化を通知するリスナーのインタフェースです。
 */
public interface IOnRemoteRssiChangedListener {

  /**
   * RSSI値を読み出したときに呼ばれます。
   *
   * @param rssiArray これまでに読み出したRSSI値の配列
   */
  void onChangedRemoteRssi(int[] rssiArray);
}
