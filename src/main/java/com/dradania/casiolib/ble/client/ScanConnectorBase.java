package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Watch Scan manager
 */
public abstract class ScanConnectorBase {

    /**
     * Delay before the periodic scan task first runs.
     */
    private static final long RECONNECTION_SCAN_RESTART_TIME = 2000L;  // ms
    /**
     * The scan stop/start interval that is performed for reconnect.
     */
    private static final long RECONNECTION_SCAN_RESTART_INTERVAL = 30 * 1000L;  // ms
    /**
     * The scan stop/start interval used when background connection is disabled.
     */
    private static final long RECONNECTION_SCAN_RESTART_INTERVAL_SHORT = 10 * 1000L;  // ms
    /**
     * GattClientService
     */
    protected final GattClientService mGattClientService;
    /**
     * ScanCallback
     */
    private final IScanCallback mCallback;
    protected final Handler mCallScanHandler;
    /**
     * BluetoothAdapter
     */
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan controller class
     */
    private final IScanner mScanner;

    /**
     * Generate ScanConnector
     *
     * @param aService        GattClientService
     * @param aScanCallback   Callback for scan.
     * @param aCallScanHandler Handler for callback.
     */
    protected ScanConnectorBase(GattClientService aService, IScanCallback aScanCallback, Handler aCallScanHandler) {
        mGattClientService = aService;
        mCallback = aScanCallback;
        mCallScanHandler = aCallScanHandler;
        mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(aService);

        int scanMode = CasioLibPrefs.getScanMode(aService);
        Log.d(Log.Tag.BLUETOOTH, "ScanConnectorBase ScanMode=" + scanMode);
        // Only the stored value -2 selects the deprecated BluetoothAdapter LE scan. Any other
        // value is passed unchanged to ScanSettings.Builder.setScanMode, which throws
        // IllegalArgumentException for a mode it does not know.
        if (scanMode == -2) {
            // Legacy scan mode
            mScanner = new LegacyScanner();
        } else {
            mScanner = new Scanner(scanMode);
        }
    }

    /**
     * Start scan of watch.
     */
    protected void startScan() {
        boolean bluetoothAdapterEnabled = isBluetoothAdapterEnabled();
        // Cancel the existing task before scheduling so only one periodic task is ever registered
        // under "private/scan". The running scan is stopped only while the adapter is usable.
        if (mGattClientService.hasTask("private/scan")) {
            mGattClientService.cancel("private/scan");
            if (bluetoothAdapterEnabled) {
                // Stop scan.
                stopScanCommand();
            }
        }

        // The restart period is 30 s with background connection enabled and 10 s without it. The
        // first run always comes after 2000 ms.
        final long interval;
        if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
            interval = RECONNECTION_SCAN_RESTART_INTERVAL;
        } else {
            interval = RECONNECTION_SCAN_RESTART_INTERVAL_SHORT;
        }
        // Restart scan at regular intervals.
        mGattClientService.schedule("private/scan", new Runnable() {
            @Override
            public void run() {
                // Each run restarts the scan by stopping and then starting it. If getScanState
                // reports STOP, the task stops the scan and cancels itself, so it does not keep
                // firing while the adapter is off.
                ScanState scanState = getScanState();
                // Stop scan
                if (scanState == ScanState.SCAN) {
                    stopScanCommand();
                    // Start scan
                    startScanCommand();
                } else if (scanState == ScanState.STOP) {
                    stopScanCommand();
                    mGattClientService.cancel("private/scan");
                }
                // The wake lock is released on the handler thread after every run, whichever
                // branch was taken.
                mCallScanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGattClientService.releaseWakeLock();
                    }
                });
            }
        }, RECONNECTION_SCAN_RESTART_TIME, interval);
    }

    /**
     * Stop scan of watch.
     */
    protected void stopScan() {
        if (isBluetoothAdapterEnabled()) {
            stopScanCommand();
        }
        // Scan stop task
        mGattClientService.cancel("private/scan");
    }

    /**
     * Scan stop/start
     */
    public void restartScanIfNeeded() {
        // Restart scan if the scan is running.
        if (getScanState() == ScanState.SCAN) {
            // Stop scan
            stopScanCommand();
            // Start scan
            startScanCommand();
        }
    }

    /**
     * Get the status of scan.
     *
     * @return the status of scan.
     */
    private ScanState getScanState() {
        // There is no separate scanning flag. Scanning is derived from the scheduled task plus the
        // adapter state, so stopScan's cancel alone ends it.
        if (mGattClientService.hasTask("private/scan") && isBluetoothAdapterEnabled()) {
            return ScanState.SCAN;
        } else {
            return ScanState.STOP;
        }
    }

    /**
     * Set scan start command.
     */
    private void startScanCommand() {
        // Start scan
        Runnable command = new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "start scan.");
                // Check again at run time, because a posted command may execute after stopScan has
                // cancelled the task or the adapter has been turned off. Without this check a
                // stale start could begin an unwanted scan.
                if (mGattClientService.hasTask("private/scan")
                        && isBluetoothAdapterEnabled()) {
                    mScanner.startScan();
                }
            }
        };
        // Decide execution timing.
        if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
            // Run at once on the handler thread, otherwise post. Either way, a stop issued before
            // a start is also executed before it, since posted commands run in posting order on
            // one looper.
            command.run();
        } else {
            Log.d(Log.Tag.BLUETOOTH, "post start scan.");
            mCallScanHandler.post(command);
        }
    }

    /**
     * Set scan stop command.
     */
    private void stopScanCommand() {
        // Stop acquiring
        Runnable command = new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "stop scan.");
                // Unlike start, this does not require the task. It still runs after stopScan has
                // already cancelled the task.
                if (isBluetoothAdapterEnabled()) {
                    mScanner.stopScan();
                }
            }
        };
        // Decide execution timing.
        if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
            command.run();
        } else {
            Log.d(Log.Tag.BLUETOOTH, "post stop scan.");
            mCallScanHandler.post(command);
        }
    }

    /**
     * The status of BluetoothAdapter determines whether to use it.
     *
     * @return whether BluetoothAdapter can be used.
     */
    protected boolean isBluetoothAdapterEnabled() {
        return mGattClientService.isBluetoothAdapterEnabled(mBluetoothAdapter);
    }

    /**
     * Notify the callback, then pass on devices whose name is enabled.
     */
    private void onLeScanAndCallback(BluetoothDevice aDevice, String aDeviceName, int aRssi, byte[] aScanRecord) {
        // The callback receives every result, with a flag telling whether the name is enabled.
        // Only enabled devices reach onLeScan. The name can be null when none is known.
        boolean enable = mGattClientService.isEnabledDeviceName(aDeviceName);
        mCallback.onLeScan(aDevice, aDeviceName, aRssi, aScanRecord, enable);
        if (enable) {
            onLeScan(aDevice, aRssi, aScanRecord);
        }
    }

    /**
     * Called for a scanned device whose name is enabled.
     */
    protected void onLeScan(BluetoothDevice aDevice, int aRssi, byte[] scanRecord) {
    }

    /**
     * Reconnected.
     *
     * @param aDevice   Device to connect to.
     * @return BluetoothGatt a new connection uses. If it is a null, it cannot reconnect.
     */
    public BluetoothGatt getNewConnection(BluetoothDevice aDevice) {
        // Override and re-implement it to re-access.
        return null;
    }

    /**
     * Cancel the reconnection.
     *
     * @param aDevice   Device to connect to.
     *
     * Override and re-implement it to re-access.
     */
    public void cancelReconnect(BluetoothDevice aDevice) {
    }

    /**
     * Set mode.
     *
     * @param aConnectorMode mode.
     */
    public abstract void setMode(Mode aConnectorMode);

    /**
     * Obtain mode. 
     *
     * @return mode.
     */
    public abstract Mode getMode();

    // ========== Interface ==========

    /**
     * The callback for scan processing.
     */
    interface IScanCallback {

        /**
         * Notify about scanned object.
         *
         * @param aDevice            device.
         * @param aDeviceName        Device name
         * @param aRssi              RSSI
         * @param aScanRecord        scan record.
         * @param isCorrectDevice    Flag if the device can be connected to or not
         */
        void onLeScan(BluetoothDevice aDevice, String aDeviceName, int aRssi, byte[] aScanRecord, boolean isCorrectDevice);
    }

    private interface IScanner {
        /**
         * Start scan.
         */
        void startScan();

        /**
         * Stop scan.
         */
        void stopScan();
    }

    // ========== Class ==========

    
    /**
     * the class that starts scan with BluetoothLeScanner
     */
    @SuppressLint("NewApi")
    private class Scanner implements IScanner {
        
        /**
         * The filter for scanning.
         */
        private List<ScanFilter> mScanFilters = new ArrayList<>();
        
        /**
         * The setting for scanning.
         */
        private final ScanSettings mScanSettings;
        
        /**
         * The callback for scanning.
         */
        private final ScanCallback mScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int aCallbackType, final ScanResult aResult) {
                Log.d(Log.Tag.BLUETOOTH, "onScanResult() aCallbackType=" + aCallbackType);
                BluetoothDevice device = aResult.getDevice();
                int rssi = aResult.getRssi();
                ScanRecord scanRecord = aResult.getScanRecord();
                byte[] scanRecordBytes = (scanRecord == null) ? null : scanRecord.getBytes();
                // Results lacking a device or raw record bytes are dropped before any callback is
                // made.
                if (device == null || scanRecordBytes == null) {
                    return;
                }
                // The name comes from the advertisement record here. LegacyScanner uses
                // BluetoothDevice.getName instead.
                onLeScanAndCallback(device, scanRecord.getDeviceName(), rssi, scanRecordBytes);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> result) {
                // Batch results are only logged and never forwarded to onLeScanAndCallback.
                Log.d(Log.Tag.BLUETOOTH, "onBatchScanResults() result=" + result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failure is only logged. The periodic task's next stop/start cycle is the only
                // retry.
                Log.w(Log.Tag.BLUETOOTH, "onScanFailed() error=" + errorCode);
            }
        };
        
        /**
         * Generate a class to start scan with BluetoothLeScanner.
         * 
         * @param scanMode scan mode
         */
        Scanner(int scanMode) {
            final ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(scanMode);
            mScanSettings = builder.build();
        }

        @Override
        public void startScan() {
            // getBluetoothLeScanner returns null while Bluetooth is off, so the call is skipped
            // rather than failing.
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // mScanFilters is always empty, so no filtering is applied and every advertiser is
                // reported; the name check happens later.
                bluetoothLeScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
            }
        }

        @Override
        public void stopScan() {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // The scan is identified by its callback, so this must be the same mScanCallback
                // instance that was passed to startScan.
                bluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }

    private class LegacyScanner implements IScanner {

        /**
         * The callback for scanning.
         */
        @SuppressWarnings("deprecation")
        private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice aDevice, final int aRssi, final byte[] aScanRecord) {
                if (aDevice == null || aScanRecord == null) {
                    return;
                }
                onLeScanAndCallback(aDevice, aDevice.getName(), aRssi, aScanRecord);
            }
        };
        @Override
        @SuppressWarnings("deprecation")
        public void startScan() {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void stopScan() {
            // This must be the same mLeScanCallback instance that was passed to startLeScan, or
            // the scan is not stopped.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    
    // ========== Enum ==========

    /**
     * Scan status
     */
    private enum ScanState {
        SCAN, STOP
    }

    /**
     * Device Connector mode
     */
    public enum Mode {
        /**
         * Stop
         */
        STOP,
        /**
         * Scan and reconnect
         */
        SCAN_AND_RECONNECT,
        /**
         * reconnect
         */
        RECONNECT,
    }
}
