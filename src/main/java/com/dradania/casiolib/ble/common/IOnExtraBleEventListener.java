package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;

import java.util.Calendar;
import java.util.List;

/**
 * BLEに対するイベントを通知するリスナーのインタフェースです。
 */
public interface IOnExtraBleEventListener {

  /**
   * 端末上のタイムゾーン変更を通知したいタイミングで呼ばれます。
   * 
   * @param timeZoneChangeType タイムゾーン変更を通知する種類
   * @param homecityInfo タイムゾーン変更に対応する都市名
   */
  void onAppTimeZoneChanged(ChangeTimeZoneType timeZoneChangeType, CityInfo homecityInfo);

  /**
   * GTSの設定状態の取得完了を通知したいタイミングで呼ばれます。
   * 
   * @param isGTSUpdated true：アップデート完了 false：アップデート未完了
   */
  void onGtsUpdated(boolean isGTSUpdated);

  /**
   * 接続中の接続方法を確定したい場合に呼ばれる。
   * 
   * @param device 接続先デバイス
   * @param tempLog 時刻情報
   * @param connectType 接続種別
   * @param acceptConnectInterval 接続インターバルを許可するか否か
   */
  void onFixedKindsOfConnection(final BluetoothDevice device, Calendar tempLog, int connectType, boolean acceptConnectInterval);
  
  /**
   * 接続時刻の履歴を更新したい場合に呼ばれる。
   */
  void onUpdateTimeConnectionLogHistory(final BluetoothDevice device, List<Calendar> timeHistoryList, int connectType, boolean shouldSortTimeHistory);
  
  /**
   * Passed as the first argument of onAppTimeZoneChanged: CHANGE for a time zone change,
   * CHANGE_CITY for a city change, CHANGE_UNKNOWN when undefined; a switch over it should cover
   * all three.
   */
  enum ChangeTimeZoneType {

    /**
     * タイムゾーンの変更
     */
    CHANGE,

    /**
     * 都市の変更
     */
    CHANGE_CITY,

    /**
     * 未定義
     */
    CHANGE_UNKNOWN;

  }
}
