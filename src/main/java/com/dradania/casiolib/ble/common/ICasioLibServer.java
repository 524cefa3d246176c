package com.dradania.casiolib.ble.common;

import com.dradania.casiolib.ble.client.GattClientService;

/**
 * 外部アプリ向けServiceインタフェースです。
 */
public interface ICasioLibServer {

  /**
   * 接続済みService上で行われる各種設定処理が完了したことを通知します。
   * 
   * @param connectType 接続済みServiceの種類
   */
  void onFinishedConfiguration(GattClientService.ConnectType connectType);

  /**
   * 全接続状態とServiceの解放処理を行う。
   */
  void close();

}
