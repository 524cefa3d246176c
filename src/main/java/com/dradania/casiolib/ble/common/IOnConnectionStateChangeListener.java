/*
 * Declares the callbacks for watch advertisement changes, Bluetooth adapter state changes and
 * connection state changes. The last one carries its data in ConnectionStateChangeArgs, a mutable
 * holder whose fields are public and are set directly.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;

/**
 * BLE接続に対するイベントリスナーのインタフェースです。
 */
public interface IOnConnectionStateChangeListener {

  /**
   * A plain field holder; a sender creates one, fills in the fields it knows and passes it to
   * onConnectionStateChange.
   */
  class ConnectionStateChangeArgs {
    /**
     * WFSとの接続デバイスを示す。
     */
    public BluetoothDevice mDevice;

    /**
     * ステータスをしめす。
     */
    public int mStatus;

    /**
     * 接続状態を示す。
     */
    public GattClientService.ConnectionState mConnectionState;

    /**
     * 接続の種類
     */
    public int mWfsBlefKindsOfConnection;

    /**
     * 新規接続かどうか
     */
    public boolean mIsNewConnect;

    /**
     * 接続時のメッセージ
     */
    public String mConnectedMessage;

    /**
     * 時計ソフトウェア更新のために切断されたかどうかを示す。
     */
    public boolean mIsDisconnectedForUpdateWatchSoft;

    /**
     * 接続を待機するかどうか
     */
    public boolean mWaitForConnection;

    public ConnectionStateChangeArgs() {
      mDevice = null;
      // Starts as STATUS_NOT_OK, so args whose status is never set report failure.
      mStatus = BleConstants.STATUS_NOT_OK;
      mConnectionState = null;
      // Stays -1 until a sender assigns a connection kind.
      mWfsBlefKindsOfConnection = -1;
      mIsNewConnect = false;
      mConnectedMessage = null;
      mIsDisconnectedForUpdateWatchSoft = false;
      mWaitForConnection = false;
    }
  }

  /**
   * 各WatchのアドバタイズメントのON/OFF状態が変化した時に呼ばれます。
   * 
   * @param watch アドバタイズメントのON/OFF状態が変化したWatchInfo
   * */
  void onChangedAdvertiseState(WatchInfo watch);

  /**
   * BluetoothAdapterのStateが変化した時に呼ばれます。
   * 
   * @param state ON or OFF
   * */
  void onBluetoothStateChange(int state);

  /**
   * 接続状態が変化した時に呼ばれます。
   * 
   * @param args イベントの引数
   */
  void onConnectionStateChange(ConnectionStateChangeArgs args);

}
