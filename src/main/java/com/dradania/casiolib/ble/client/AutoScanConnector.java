/*
 * Keeps background auto-connect GATT links open to every paired watch and controls scanning
 * according to the connector mode. setMode closes all held links, starts or stops scanning, and
 * (when background connection is enabled) posts a reconnect task one second later. That task opens
 * an autoConnect GATT for each paired watch, plus a link to a fixed dummy address if the platform
 * needs it. It can also schedule a service job ten minutes before the earliest watch auto-connect
 * time, which reloads the scan connector. The held links live in one list guarded by mLock.
 * getNewConnection hands a link over to the caller, and cancelReconnect closes one.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * スキャン接続.
 */
public class AutoScanConnector extends ScanConnectorBase {
    /** 自動接続の再接続に使うダミーデバイスアドレス */
    private static final String DUMMY_DEVICE_ADDRESS = "FF:FF:FF:FF:FF:FF";
    /** ブルートゥースデバイスのGATT管理リスト */
    private final List<BluetoothGatt> mBluetoothGattList = new ArrayList<>();
    /** ロック */
    private final Object mLock = new Object();
    /** BluetoothGattCallback */
    private final BluetoothGattCallback mGattCallback;
    /** 自動接続時のモード */
    private Mode mMode = Mode.STOP;

    /**
     * コンストラクタ.
     * @param gattClientService GATTクライアントサービス
     * @param callback コールバック
     * @param handler ハンドラインスタンス
     * @param gattCallback BluetoothGattCallback
     */
    public AutoScanConnector(GattClientService gattClientService, IScanCallback callback,
                      Handler handler, BluetoothGattCallback gattCallback) {
        super(gattClientService, callback, handler);
        mGattCallback = gattCallback;
    }
    /**
     * モードを設定する.
     * @param mode Mode
     */
    @Override
    public void setMode(Mode mode) {
        // Mode changes, connection handover and the reconnect task all hold mLock, so none of them
        // sees the GATT list half-changed.
        synchronized (mLock) {
            mMode = mode;
            // Every mode change, even to the same mode, drops all held links; the reconnect task
            // rebuilds them.
            closeAllBluetoothGatt();
            // STOP and RECONNECT stop scanning, SCAN_AND_RECONNECT starts it, and any other mode
            // leaves scanning as it is.
            if ((mode == Mode.STOP) || (mode == Mode.RECONNECT)) {
                // 自動接続ONのためスキャンは不要.
                stopScan();
            } else if (mode == Mode.SCAN_AND_RECONNECT) {
                startScan();
            }
            if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
                // Removing before posting keeps at most one reconnect pending; STOP only cancels
                // it.
                mCallScanHandler.removeCallbacks(mReconnectTask);
                if (mode != Mode.STOP) {
                    mCallScanHandler.postDelayed(mReconnectTask, 1000);
                }
            }
        }
    }
    /**
     * モードを取得する.
     * @return Mode
     */
    @Override
    public Mode getMode() {
        synchronized (mLock) {
            return mMode;
        }
    }

    @Override
    public BluetoothGatt getNewConnection(BluetoothDevice device) {
        // The matched link leaves the list, so later closeAllBluetoothGatt calls won't close it;
        // the caller now owns it. Null if no held link matches the device.
        synchronized (mLock) {
            BluetoothGatt bluetoothGatt =
                    getBluetoothGatt(device);
            if (bluetoothGatt != null) {
                mBluetoothGattList.remove(bluetoothGatt);
            }
            return bluetoothGatt;
        }
    }

    @Override
    public void cancelReconnect(BluetoothDevice device) {
        synchronized (mLock) {
            BluetoothGatt bluetoothGatt =
                    getBluetoothGatt(device);
            // Disconnects and closes the link and forgets it; an unknown device is a no-op.
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                mBluetoothGattList.remove(bluetoothGatt);
            }
        }
    }

    private BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
        // Returns the first held link whose device equals the argument. Callers hold mLock.
        for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
            if (bluetoothGatt.getDevice().equals(device)) {
                return bluetoothGatt;
            }
        }
        return null;
    }
    /**
     * 登録された全てのBluetoothGattをcloseする.
     */
    private void closeAllBluetoothGatt() {
        if (mBluetoothGattList.isEmpty()) {
            return;
        }
        // Disconnect is only attempted while the adapter is on, but every link is closed and the
        // list cleared. The pending reset job is cancelled because the next reconnect works it out
        // again.
        boolean isBluetoothAdapterEnabled = isBluetoothAdapterEnabled();
        for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
            if (isBluetoothAdapterEnabled) {
                bluetoothGatt.disconnect();
            }

            bluetoothGatt.close();
        }
        mBluetoothGattList.clear();
        mGattClientService.cancel("private/reset_connect_auto_for_auto_connect_time");
    }

    private final Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                // getMode re-enters mLock, which Java's reentrant monitors allow. A stopped
                // connector or a disabled adapter leaves the task with nothing to do.
                if ((getMode() == Mode.STOP) || !isBluetoothAdapterEnabled()) {
                    return;
                }
                // Links are rebuilt from scratch each run, so repeated runs don't pile up
                // duplicate GATTs.
                closeAllBluetoothGatt();
                List<WatchInfo> watchInfoList = mGattClientService.getAndUpdateWatchInfoList();
                // The dummy link is only opened when at least one watch is known and the platform
                // check asks for it.
                if (CasioLibUtil.isNeedConnectToDummyOnConnectAuto() && !watchInfoList.isEmpty()) {
                    requestConnectToDummy();
                }
                for (WatchInfo watchInfo : watchInfoList) {
                    if (watchInfo.isPaired()) {
                        Log.d(Log.Tag.BLUETOOTH, "connectGatt() auto. device=" + watchInfo.getDevice());
                        BluetoothGatt bluetoothGatt =
                                watchInfo.getDevice().connectGatt(mGattClientService, true, mGattCallback);
                        if (bluetoothGatt != null) {
                            mBluetoothGattList.add(bluetoothGatt);
                        }
                    }
                }

                // The reset job is only scheduled when the platform check asks for it and there is
                // at least one watch.
                if (CasioLibUtil.isNeedResetConnectAutoForAutoConnectTime()) {
                    if (!watchInfoList.isEmpty()) {
                        resetConnectAutoForAutoConnectTimeTask(watchInfoList);
                    }
                }
            }
        }

        // The dummy link goes into the same list, so closeAllBluetoothGatt closes it along with
        // the watch links. Its callback only logs.
        private void requestConnectToDummy() {
            Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [in]");
            final BluetoothAdapter adapter =
                    BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() adapter is null.");
                return;
            }
            BluetoothDevice device =
                    adapter.getRemoteDevice(DUMMY_DEVICE_ADDRESS);
            if (device == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() device is null.");
                return;
            }
            BluetoothGatt bluetoothGatt =
                    device.connectGatt(mGattClientService, true, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy - onConnectionStateChange()"
                                    + " device=" + gatt.getDevice()
                                    + ", status=" + status + ", newState=" + newState);
                        }
                    });
            if (bluetoothGatt == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() bluetoothGatt is null.");
                return;
            }
            mBluetoothGattList.add(bluetoothGatt);
            Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [out]");
        }
    };

    private void resetConnectAutoForAutoConnectTimeTask(List<WatchInfo> watchInfoList) {
        // All times here are in UTC; the watch's local auto-connect minutes are converted using
        // its home-time city.
        Calendar now = TimeCorrectInfo.getInstance().currentCalendarUTC();
        Calendar autoConnectBefore10MinTime = TimeCorrectInfo.getCommonCalendarUTC();

        Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask()"
                + " current=" + CasioLibUtil.toString(now));

        long resetTime = -1;

        for (WatchInfo watchInfo : watchInfoList) {
            if (watchInfo.isPaired()) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(watchInfo);
                // A watch with no home-time city adds no candidate time.
                if (dstCityInfo == null) {
                    // 設定途中で失敗し DST Watch State を持たない時計は飛ばす
                    continue;
                }
                // Offset from UTC in minutes, with the city's DST difference added while summer
                // time is in effect.
                int timeZoneInMinute = dstCityInfo.getCityInfo().getTimeZone(deviceType);
                if (dstCityInfo.isSummerTime(now.getTimeInMillis(), deviceType)) {
                    timeZoneInMinute = timeZoneInMinute
                            + dstCityInfo.getCityInfo().getDstDiff(deviceType);
                }
                int[] autoConnectTimes =
                        RemoteCasioWatchFeaturesService.getAllAutoConnectTime(deviceType, watchInfo.getAutoConnectTime());
                for (int autoConnectTime : autoConnectTimes) {
                    // 自動接続の10分前の時刻(UTC)を求める
                    autoConnectTime = autoConnectTime - timeZoneInMinute - 10;
                    // 1日の範囲に抑える
                    autoConnectTime = (int) (((autoConnectTime % TimeUnit.DAYS.toMinutes(1))
                            + TimeUnit.DAYS.toMinutes(1)) % TimeUnit.DAYS.toMinutes(1));
                    // The time is put on today's UTC date; one already past moves to the next day,
                    // so the result is always in the future.
                    autoConnectBefore10MinTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH), (autoConnectTime / 60),
                            (autoConnectTime % 60), 0);
                    if (autoConnectBefore10MinTime.before(now)) {
                        // 自動接続の10分前の時間が過ぎていれば、日が変わった後にする
                        autoConnectBefore10MinTime.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask()"
                            + " device=" + watchInfo.getDevice()
                            + ", autoConnectBefore10MinTime=" + CasioLibUtil.toString(autoConnectBefore10MinTime));
                    // Keeps the earliest candidate across all watches and all their times; -1
                    // means none found yet.
                    if ((resetTime < 0) || (autoConnectBefore10MinTime.getTimeInMillis() < resetTime)) {
                        Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() update resetTime.");
                        resetTime = autoConnectBefore10MinTime.getTimeInMillis();
                    }
                }
            }
        }

        if (resetTime >= 0) {
            // Runs one second after the earliest computed moment. It uses the same key that
            // closeAllBluetoothGatt cancels, so a new mode or reconnect replaces it.
            mGattClientService.schedule("private/reset_connect_auto_for_auto_connect_time",
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.BLUETOOTH,
                                    "resetConnectAutoForAutoConnectTimeTask - run()");
                            mGattClientService.reloadScanConnector();
                        }
                    },
                    resetTime - now.getTimeInMillis() + 1000L);
        }
    }
}
