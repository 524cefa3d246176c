package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tx Powerサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 *
 */
public class RemoteTxPowerService extends RemoteGattServiceBase
{
    /**
     * Tx Power Levelサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteTxPowerServiceListener
    {
        /**
         * Tx Power Levelの属性値の読み出しが完了したときに通知されます。
         *
         * @param status 読み出し処理のステータス
         */
        public void onReadTxPowerLevel(int status);
    }

    // サービスイベントリスナー
    private final List<IRemoteTxPowerServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteTxPowerServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     */
    public RemoteTxPowerService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType)
    {
        super(gatt, deviceType, BleConstants.GattUuid.TX_POWER_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteTxPowerServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteTxPowerServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * Tx Power Levelの読み出し処理を行います。
     *
     * @see RemoteGattServiceBase#onCharacteristicRead(BleConstants.GattUuid,
     *                                                 BleConstants.GattUuid, int, byte[])
     */
    @Override
    protected boolean onCharacteristicRead(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        if (serviceUuid == BleConstants.GattUuid.TX_POWER_SERVICE
            && characteristicUuid == BleConstants.GattUuid.TX_POWER_LEVEL)
        {
            // Only the status reaches listeners; the read value is not passed on. Listeners learn
            // that a read finished, not what level was read.
            notifyOnReadReadTxPowerLevel(status);
            return true;
        }
        return false;
    }

    /**
     * Tx Power Levelの読み出し処理の完了通知です。
     * リスナーに完了通知を行います。
     *
     * @param status 読み出し処理のステータス
     */
    private void notifyOnReadReadTxPowerLevel(int status) {
        // Listeners are called on a snapshot, so one of them may remove itself during the
        // callback. TxPowerReader does exactly that through stopReadTxPower.
        List<IRemoteTxPowerServiceListener> copies = new ArrayList<IRemoteTxPowerServiceListener>(mListeners);
        for (IRemoteTxPowerServiceListener listener : copies) {
            listener.onReadTxPowerLevel(status);
        }
    }

    /**
     * Tx Power Levelの属性値を読み出します。
     */
    public void readTxPowerLevel()
    {
        boolean success = readCharacteristic(BleConstants.GattUuid.TX_POWER_LEVEL);
        Log.d(Log.Tag.BLUETOOTH, "readTxPowerLevel() success=" + success);

        // 読み出しのリクエストに失敗したときです。
        // 読み出しを中止したことを、リスナーの読み出し完了から通知します
        if (!success) {
            // A read that could not be queued is still reported as a completion. This lets a
            // TxPowerReader count it and finish after maxCount attempts instead of waiting for a
            // callback that never comes.
            notifyOnReadReadTxPowerLevel(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Tx Powerの読み出しを行うヘルパークラスです.<br>
     * サービスのイベントを拾って任意の間隔タイマで継続してTx Power読み出しを行います.<br>
     */
    public static class TxPowerReader implements IRemoteTxPowerServiceListener
    {
        private final RemoteTxPowerService mService;
        private final Handler mHandler;
        private final long mInterval;
        private final int mMaxCount;

        private volatile Runnable mTimeoutTask = null;
        private volatile boolean mReading = false;
        private final AtomicInteger mCount = new AtomicInteger(0);

        /**
         * オブジェクトを初期化します.
         * @param service {@link GattClientService}オブジェクト.
         * @param interval 処理間隔(msec単位).
         * @param maxCount 最大処理回数.
         */
        public TxPowerReader(GattClientService service, long interval, int maxCount) {
            // mService may be null, and start and stop check for this. The polling code needs no
            // check, because it only runs from callbacks, which require addListener on a non-null
            // service.
            mService = service.getTxPowerService();
            mHandler = service.getServiceHandler();
            mInterval = interval;
            mMaxCount = maxCount;
        }

        /**
         * Tx Power取得の処理を始めます.<br>
         * 最後の処理終了時にタイムアップ時の処理を実施し、必要なくなったタイミングで
         * {@link #stopReadTxPower()}メソッドを呼び出すようにしてください.<br>
         *
         * @param timeout 最後のTx Power取得結果通知直後に実行されるTaskオブジェクト.
         */
        public void startReadTxPower(Runnable timeout)
        {
            mTimeoutTask = timeout;
            mCount.set(0);
            // mReading must be true before the first read. A failed request reports completion
            // immediately and schedules the next poll, which only reads while mReading is set.
            mReading = true;

            if (mService != null) {
                mService.addListener(this);
                Log.d(Log.Tag.OTHER, "TxPowerReader postReadRequest()");
                mService.readTxPowerLevel();
            }
        }

        /**
         * Tx Power取得の処理を動作停止させます.
         * 定間隔ポーリングは打ち切られ、Tx Power取得に伴うリスナーイベントはサービスから通知されなくなります.
         */
        public void stopReadTxPower()
        {
            mReading = false;

            if (mService != null) {
                mService.removeListener(this);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onReadTxPowerLevel(int status) {
            // Every completion counts toward maxCount and schedules the next read, whether it
            // succeeded or failed; status is not inspected.
            postReadRequest();
        }

        // Tx Power Level取得の処理をリクエストします.
        private void postReadRequest() {
            // mCount counts completions since the last start. For example, with maxCount 3,
            // completions 1 and 2 each schedule another read, and completion 3 runs the timeout
            // task and stops, so exactly 3 reads are made. With maxCount at most 1, the first
            // completion ends polling. A later startReadTxPower on the same reader begins the
            // count again.
            if (mMaxCount <= mCount.incrementAndGet()) {
                // 最後にタイムアップ処理を実行します
                if (mTimeoutTask != null) {
                    Log.w(Log.Tag.OTHER, "TxPowerReader postReadRequest() timeout.");
                    mTimeoutTask.run();
                    // The task is cleared after running, so the timeout runs at most once.
                    mTimeoutTask = null;
                }
                stopReadTxPower();
            } else {
                // 定期的に処理を実行します
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        // A stop that happens between posting and firing drops the pending read
                        // here. The posted runnable itself is not removed from the handler.
                        if (mReading) {
                            Log.d(Log.Tag.OTHER, "TxPowerReader postReadRequest()");
                            mService.readTxPowerLevel();
                        }
                    }
                }, mInterval);
            }
        }
    }
}
