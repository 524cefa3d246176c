/*
 * Scan connector whose scanning follows setMode directly: STOP stops, SCAN_AND_RECONNECT always
 * scans, and RECONNECT scans only when background connection is configured and a paired watch is
 * known. Each scan result reported by ScanConnectorBase leads to a connect only when background
 * connection and auto-connection are both enabled and that device is paired.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.Log;

/**
 * 手動スキャン接続クラスです。
 * 
 */
public class ManualScanConnector extends ScanConnectorBase {

    /**
     * The requested mode is stored even when RECONNECT ends up stopping the scan, so getMode
     * returns the request rather than the scan state.
     */
    private Mode mMode = Mode.STOP;

    /**
     * コンストラクタ
     * 
     * @param gattClientService GattClientService
     * @param scanCallback コールバック
     * @param callbackHandler Handler
     */
    public ManualScanConnector(GattClientService gattClientService, IScanCallback scanCallback, Handler callbackHandler) {
        super(gattClientService, scanCallback, callbackHandler);
    }

    @Override
    public void setMode(Mode mode) {
        mMode = mode;

        if (mode == Mode.STOP) {
            stopScan();
        } else if (mode == Mode.RECONNECT) {
            if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection && mGattClientService.hasPairingPairedWatch()) {
                startScan();
            } else {
                stopScan();
            }
        } else if (mode == Mode.SCAN_AND_RECONNECT) {
            startScan();
        }
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    protected void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The config is read on each result, so turning background connection off stops connecting
        // even while scanning continues.
        if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
            if (mGattClientService.isEnabledAutoConnection()) {
                // Unpaired devices are only logged with their bond state.
                if (mGattClientService.getWatchInfo(device).isPaired()) {
                    mGattClientService.connect(device);
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "not connect because not paired. bondState=" + device.getBondState());
                }
            }
        }
    }
}
