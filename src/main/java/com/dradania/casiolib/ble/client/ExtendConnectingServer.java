/*
 * Keeps a normal connection active by reading a setting from the watch when requestExtention() is
 * called, at most once per 120 s WRITE_INTERVAL. onFinishedConfiguration enables this only for
 * NORMAL connections, and close() disables it and cancels any pending task. Requests within 1 s of
 * the previous accepted one are dropped. If the last read was under 120 s ago, the read is
 * scheduled for the end of the interval under TASK_KEY, and while that task is pending further
 * requests are ignored.
 */
package com.dradania.casiolib.ble.client;

import android.os.SystemClock;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * 接続延長の実装を行うクラスです<br>
 */
public class ExtendConnectingServer implements ICasioLibServer {
    /**
     * 最終パケット書き込みから次パケットの書き込みまでの時間
     */
    private static final long WRITE_INTERVAL = 120000L;

    /**
     * 連続リクエストを無視する時間
     */
    private static final long SERIAL_REQUEST_PROTECT_TIME = 1000L;

    /**
     * 接続延長タスクのキー
     */
    private static final String TASK_KEY = "private/extend_connecting";

    /**
     * GattサービスClient
     */
    private final GattClientService mGattClientService;

    /**
     * CasioSetting
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * 接続デバイス種類
     */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * 接続延長サーバーが有効かどうか
     */
    private boolean mIsEnable = false;

    /**
     * 最終書き込みの時刻
     */
    private long mLastWriteTime = 0L;

    /**
     * 最終実行リクエスト時刻
     */
    private long mLastRequestTime = 0L;

    /**
     * コンストラクタ
     *
     * @param gattClientService GattClientServiceクラス
     * @param deviceType DeviceType
     */
    public ExtendConnectingServer(GattClientService gattClientService, CasioLibUtil.DeviceType deviceType) {
        mGattClientService = gattClientService;
        mWatchFeaturesService = gattClientService.getCasioWatchFeaturesService();
        mDeviceType = deviceType;
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        // Any other connect type leaves requestExtention() doing nothing.
        mIsEnable = (connectType == GattClientService.ConnectType.NORMAL);
    }

    @Override
    public void close() {
        mGattClientService.cancel(TASK_KEY);
        mIsEnable = false;
    }

    /**
     * 接続延長を行います。
     */
    public void requestExtention() {
        if (!mIsEnable) {
            return;
        }

        // A scheduled read already covers this request.
        if (mGattClientService.hasTask(TASK_KEY)) {
            return;
        }

        long currentTime = SystemClock.elapsedRealtime();

        // mLastRequestTime is only updated on accepted requests and by cancelExtentionTask, so a
        // rapid series is measured from the last accepted one.
        long timeFromLastRequest = currentTime - mLastRequestTime;
        if (timeFromLastRequest < SERIAL_REQUEST_PROTECT_TIME) {
            return;
        }

        mLastRequestTime = currentTime;

        long timeFromWrite = currentTime - mLastWriteTime;
        Log.d(Log.Tag.BLUETOOTH, "requestExtention() timeFromWrite=" + timeFromWrite);
        // Example: last read at 100 s and a request at 150 s give a delay of 70 s, so the read
        // runs at 220 s.
        if (timeFromWrite >= WRITE_INTERVAL) {
            // 120秒以上たっている場合は即実行する
            executeExtention();
        } else {
            // 期限までの残り時間が実行タイミング
            long delay = WRITE_INTERVAL - timeFromWrite;
            mGattClientService.schedule(TASK_KEY, mTask, delay);
        }
    }

    /**
     * 書き込み待機処理を中断します。
     */
    public void cancelExtentionTask() {
        //最終リクエスト時刻を更新
        mLastRequestTime = SystemClock.elapsedRealtime();

        //前回書き込み時刻をリセット
        mLastWriteTime = 0L;

        //ExtendConnectingタスク解除
        mGattClientService.cancel(TASK_KEY);
    }

    /**
     * タスク本体
     */
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            // Runs when the delay ends and performs the same read as the immediate path.
            executeExtention();
        }
    };

    /**
     * 実際の処理
     */
    private void executeExtention() {
        //最終書き込み時刻を更新
        mLastWriteTime = SystemClock.elapsedRealtime();

        // The time is recorded before this check, so the interval restarts even when no read can
        // be made.
        if (mWatchFeaturesService == null) {
            return;
        }

        // Device types flagged for STW read that setting; all others, and a null type, read the
        // BLE setting.
        if ((mDeviceType != null) && mDeviceType.isUseSTWOnExtendConnecting()) {
            mWatchFeaturesService.readCasioSettingForSTW();
        } else {
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }
}
