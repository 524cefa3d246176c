/*
 * Receives one block of data from a connected watch at a time over the watch-features GATT service
 * and turns it into lap, split, exercise, altitude or analytics results. A transfer runs WAIT →
 * TRANS → WAIT: startDataTransfer records the type, changeState enables notifications through a
 * descriptor write, and only then is command 0 written to start the watch sending. Command 0 sizes
 * a buffer, onChangedConvoy fills it packet by packet, and command 4 validates it and hands it to
 * finishDataTrans, which parses or saves by type and returns to WAIT after notifications are
 * disabled again. mState, mDataType, the timeout task and mResultInfo are shared by these steps,
 * and every listener notice is posted to the service handler.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.client.GattClientService.ConnectType;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo.SequenceResult;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casio 独自サービスを使用して、データ通信する Server クラス；
 * 機種に応じて Remote DRSP もしくは Convoy を使用してデータ通信を行う；
 *
 * @see DataType
 * @see TimeOutType
 */
@SuppressWarnings("RedundantIfStatement")
public class ConvoyDataReceiveServer implements ICasioLibServer
{
    /** Scheduled Task ID */
    private static final String TASK_ID_TIMEOUT = "private/convoy_data_receive"; //$NON-NLS-1$

    /** リクエスト・タイムアウト */
    private static final int REQUEST_TIMEOUT = 20 * 1000; // ms

    /** 転送タイムアウト */
    private static final int TRANS_TIMEOUT = 5 * 1000; // ms

    /** Service */
    private final GattClientService mGattClientService;

    /** Service のハンドラ */
    private final Handler mServiceHandler;

    /** デバイスタイプ */
    private final DeviceType mDeviceType;

    /** List of OnStateChangedListener */
    private final List<OnStateChangedListener>
            mListeners = new CopyOnWriteArrayList<>();

    /** 状態 */
    private volatile State mState = State.WAIT;

    /** 転送データの種類 */
    private volatile DataType mDataType = null;

    /** タイムアウトのタスク */
    private volatile Runnable mTimeoutTask = null;

    /** 最新読み込みデータ */
    private byte[] mLastReadData = null;

    /** 同期データの同期結果情報 */
    private WatchDataSequenceResultInfo mResultInfo = null;

    /** Watch Features Serviceのリモートサービス */
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

    /** Watch Features Serviceのリスナ */
    private final RemoteWatchFeatureServiceListener
            mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

    /**
     * コンストラクタ
     *
     * @param aService Service
     * @param aDeviceType デバイスタイプ
     * @param aHandler ハンドラ
     */
    public ConvoyDataReceiveServer(final GattClientService aService,
                                   final DeviceType aDeviceType,
                                   final Handler aHandler)
    {
        mGattClientService = aService;
        mServiceHandler = aHandler;
        mDeviceType = aDeviceType;

        // WatchFeatures を取得
        mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        // With no watch-features service the listener is not registered, and each request method
        // later finds the field null and fails at once.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
    }

    /**
     * Nothing happens on configuration; the listener is registered in the constructor and
     * descriptors are written per transfer.
     */
    @Override
    public void onFinishedConfiguration(final ConnectType aType) {
    }

    @Override
    public void close() {
        // Nulling the field makes any request issued after close take its no-service path instead
        // of talking to the watch.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }

        // CLOSED goes through the final branch of changeState: a running transfer is reported as
        // failed first, and later changeState calls return early, so the server cannot be
        // reopened.
        changeState(State.CLOSED, null);
    }

    /**
     * イベントリスナを登録する
     *
     * @param aListener イベントリスナ
     */
    public void addListener(final OnStateChangedListener aListener) {
        // The copy-on-write list lets listeners be added or removed from any thread while the
        // notify methods iterate it.
        mListeners.add(aListener);
    }

    /**
     * イベントリスナを解除する
     *
     * @param aListener イベントリスナ
     */
    public void removeListener(final OnStateChangedListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * 転送失敗後のリセットを行う
     */
    private void failAndChangeState() {
        // The type is captured here because the WAIT branch of changeState clears mDataType before
        // this callback runs.
        final DataType aDataType = mDataType;
        changeState(State.WAIT, new Runnable() {
            @Override
            public void run() {
                // Runs only after the notification-disable write has completed or failed, so
                // listeners hear of WAIT before they hear of the failure.
                notifyOnFinishForFailed(aDataType);
            }
        });
    }

    /**
     * 状態遷移
     *
     * @param aState 変更する状態
     * @param aCallback 状態をリセットした後のコールバック
     */
    private void changeState(final State aState, final Runnable aCallback) {
        // CLOSED is terminal: late GATT callbacks or timeouts arriving after close() cannot move
        // the state again.
        if (mState == State.CLOSED) {
            return;
        }

        // A request for the current state is dropped together with its callback; e.g. a second
        // failAndChangeState while already in WAIT sends no second failure notice.
        if (mState == aState) {
            return;
        }

        // Kept because mState is overwritten next, and the final branch needs to know whether a
        // transfer was running.
        final State oldState = mState;
        // The new state is visible at once. For WAIT, however, mDataType and the timeout task are
        // cleared only after the descriptor write is requested, because requestWriteEnabledCCCD
        // reads mDataType to choose which descriptors to disable.
        mState = aState;

        // Shared completion step: for WAIT it announces the new state and then runs the caller's
        // callback; for TRANS it carries the startDataTransfer callback that sends command 0.
        final Runnable state = new Runnable() {
            @Override
            public void run() {
                // Listeners are told of WAIT only here, after the descriptor write, whereas TRANS
                // is announced before its write and CLOSED immediately.
                if (aState == State.WAIT) {
                    notifyOnStateChanged();
                }

                if (aCallback != null) {
                    aCallback.run();
                }
            }
        };

        // TRANS is announced first, then notifications are enabled; the callback runs only if the
        // enable write succeeds, otherwise onFailedWriteEnabledCCCD returns the server to WAIT.
        if (aState == State.TRANS) {
            notifyOnStateChanged();
            requestWriteEnabledCCCD(true, state);
        } else if (aState == State.WAIT) {
            // Going to WAIT: notifications are disabled and the transfer timeout is cancelled.
            // Listeners hear of WAIT, and the callback runs, only once the descriptor write
            // completes or fails.
            requestWriteEnabledCCCD(false, state);
            cancelTimeoutTask();
            mDataType = null;
            // With the task cleared, resetTimeoutTask schedules nothing until startDataTransfer
            // creates a new task.
            mTimeoutTask = null;
        } else {
            // This branch serves CLOSED; no descriptor write is made, the failure for the running
            // type is reported, and the callback runs at once.
            if (oldState == State.TRANS) {
                notifyOnFinishForFailed(mDataType);
            }
            notifyOnStateChanged();

            state.run();
        }
    }

    /**
     * 状態が変わったことをリスナに通知する
     */
    private void notifyOnStateChanged() {
        // mState is read when the posted runnable runs, not when it is posted, so if the state
        // changes again in between, listeners see the later value.
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                final State aState = mState;

                for (final OnStateChangedListener i : new ArrayList<>(mListeners)) {
                    i.onStateChanged(aState);
                }
            }
        });
    }

    /**
     * 現在の状態を取得する
     *
     * @return 現在の状態
     */
    public State getState() {
        return mState;
    }

    /**
     * 転送データの種類を標準データ種別に変換する
     *
     * @param aDataType 転送データの種類
     * @return 標準データ種別
     */
    private static WatchDataType getNotifyDataType(final DataType aDataType) {
        // Types without a standard counterpart (LAPTIME and the analytics types) fall to null,
        // which callers use to skip the transmit-completed notice.
        if (aDataType == null) {
            return null;
        }
        switch (aDataType) {
            case SPLIT_SINGLE: return WatchDataType.SPLIT_SINGLE;
            case SPLIT: return WatchDataType.SPLIT;
            case LAP_SINGLE: return WatchDataType.LAP_SINGLE;
            case EXERCISE: return WatchDataType.EXERCISE;
            case EXERCISE_QW5594: return WatchDataType.EXERCISE_QW5594;
            case ALTITUDE: return WatchDataType.ALTITUDE;
            default: return null;
        }
    }

    /**
     * リスナに失敗を通知する
     *
     * @param aDataType 転送データの種類
     */
    private void notifyOnFinishForFailed(final DataType aDataType) {
        // Any open sequence result is finished with whatever result was set before, such as ABORT
        // from command 3, and cleared so it is not finished twice.
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mResultInfo != null) {
                    mResultInfo.finishWriteAirData();
                    mResultInfo = null;
                }

                // 転送データの種類を標準データ種別に変換する
                WatchDataType notifyType = getNotifyDataType(aDataType);
                if (notifyType != null) {
                    // Reported only for the standard types; the success path in finishDataTrans
                    // passes true, 0 and the data where this passes false, -1 and null.
                    mGattClientService.notifyWatchDataTransmitCompleted(
                            mGattClientService.getConnectionDevice(),
                            notifyType,
                            false,
                            false,
                            -1,
                            null);
                }


                // Each listener gets the callback for the failed type with a null payload; a null
                // type matches no branch, so no finish callback is made.
                for (final OnStateChangedListener i : new ArrayList<>(mListeners)) {
                    // Lap time failures also report false for the database save.
                    if (aDataType == DataType.LAPTIME) {
                        i.onFinishLaptimeDataTrans(null, false);
                    } else if (aDataType == DataType.SPLIT_SINGLE
                            || aDataType == DataType.SPLIT
                            || aDataType == DataType.LAP_SINGLE) {
                        i.onFinishSplitDataTrans(null);
                    } else if (aDataType == DataType.EXERCISE
                            || aDataType == DataType.EXERCISE_QW5594) {
                        i.onFinishExerciseDataTrans(null);
                    } else if (aDataType == DataType.ALTITUDE) {
                        i.onFinishAltitudeDataTrans(null);
                    } else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_1
                            || aDataType == DataType.GOOGLE_ANALYTICS_VER_2
                            || aDataType == DataType.GOOGLE_ANALYTICS_VER_3
                            || aDataType == DataType.GOOGLE_ANALYTICS_VER_4
                            || aDataType == DataType.GOOGLE_ANALYTICS_VER_5
                            || aDataType == DataType.GOOGLE_ANALYTICS_VER_6) {
                        i.onFinishGoogleAnalyticsDataTrans(null);
                    }
                }
            }
        });
    }

    /**
     * 受信ラップデータをリスナに通知する
     *
     * @param aData 受信ラップデータ
     * @param aSaveDB DB保存結果
     */
    private void notifyOnFinishForLaptime(
            final LaptimeInfo aData,
            final boolean aSaveDB)
    {
        // Like the other notify methods, this iterates a snapshot copy on the service handler, so
        // a listener removing itself during the callback does not disturb the loop.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final OnStateChangedListener i : new ArrayList<>(mListeners)) {
                    i.onFinishLaptimeDataTrans(aData, aSaveDB);
                }
            }
        });
    }

    /**
     * 受信スプリット/ラップ/1ラップデータをリスナに通知する
     *
     * @param aWatchDataName 保存した Watch Data の名称
     */
    private void notifyOnFinishSplit(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final OnStateChangedListener i : new ArrayList<>(mListeners)) {
                    i.onFinishSplitDataTrans(aWatchDataName);
                }
            }
        });
    }

    /**
     * 受信エクササイズデータをリスナに通知する
     *
     * @param aWatchDataName 保存した Watch Data の名称
     */
    private void notifyOnFinishExercise(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final OnStateChangedListener i : new ArrayList<>(mListeners)) {
                    i.onFinishExerciseDataTrans(aWatchDataName);
                }
            }
        });
    }

    /**
     * 高度データをリスナに通知する
     *
     * @param aWatchDataName 保存した Watch Data の名称
     */
    private void notifyOnFinishAltitude(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final OnStateChangedListener i : new ArrayList<>(mListeners)) {
                    i.onFinishAltitudeDataTrans(aWatchDataName);
                }
            }
        });
    }

    /**
     * Googleアナリティクス送信データ をリスナに通知する
     * @param aData Googleアナリティクス送信データ
     */
    private void notifyOnFinishForGoogleAnalytics(
            final WatchGoogleAnalyticsInfo aData)
    {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final OnStateChangedListener i : new ArrayList<>(mListeners)) {
                    i.onFinishGoogleAnalyticsDataTrans(aData);
                }
            }
        });
    }

    /**
     * データ転送開始
     *
     * @param aDataType 転送するデータの種類
     * @param aTimeOutType タイムアウト時の動作
     */
    public void startDataTransfer(final DataType aDataType,
                                  final TimeOutType aTimeOutType) {
        Log.d(Log.Tag.BLUETOOTH, "startDataTransfer type=" + aDataType + //$NON-NLS-1$
                ", timeout=" + aTimeOutType + ", state=" + mState); //$NON-NLS-1$ //$NON-NLS-2$

        // 準備ができていない場合は、失敗を通知する
        if (mState != State.WAIT) {
            // A busy or closed server reports failure for the requested type right away and leaves
            // the running transfer untouched.
            notifyOnFinishForFailed(aDataType);
            return;
        }

        // データが null の場合は処理しない
        if (aDataType == null) {
            // A null type is ignored silently only in WAIT; in other states the failure path above
            // runs with a null type, which reaches no finish callback.
            return;
        }

        // Set before changeState because requestWriteEnabledCCCD reads mDataType to choose which
        // descriptor to enable.
        mDataType = aDataType;
        changeState(State.TRANS, new Runnable() {
            @Override
            public void run() {
                // Command 0 is written only once notifications are enabled, so the watch's first
                // reply cannot arrive before the app is listening.
                requestWriteWFSDataRequestSP((byte) 0);
                // The 5 s window starts when command 0 is requested, not when the watch
                // acknowledges it; with NONE no task is created and a stalled transfer stays in
                // TRANS.
                if (aTimeOutType != TimeOutType.NONE) {
                    mTimeoutTask = new Runnable() {
                        @Override
                        public void run() {
                            Log.w(Log.Tag.BLUETOOTH,
                                    "ConvoyDataReceiveServer trans timeout."); //$NON-NLS-1$
                            // On expiry the task only writes command 3 or 4; the state change
                            // follows when that command is processed, locally or on the watch's
                            // echo, as requestWriteWFSDataRequestSP decides.
                            if (aTimeOutType == TimeOutType.ABORT) {
                                requestWriteWFSDataRequestSP((byte) 3);
                            } else if (aTimeOutType == TimeOutType.END) {
                                requestWriteWFSDataRequestSP((byte) 4);
                            }
                        }
                    };
                    resetTimeoutTask();
                }
            }
        });
    }

    /**
     * タイムアウトタスクをセットし、先のタイムアウトタスクをキャンセルする
     */
    private void resetTimeoutTask() {
        // Cancelling first keeps at most one task pending under the task ID, and each call
        // restarts the full 5 s window.
        cancelTimeoutTask();

        // The volatile field is read once so the null check and the schedule see the same task.
        final Runnable timeoutTask = mTimeoutTask;
        if (timeoutTask != null) {
            mGattClientService.schedule(TASK_ID_TIMEOUT, timeoutTask, TRANS_TIMEOUT);
        }
    }

    /**
     * タイムアウトのキャンセルを行う
     */
    private void cancelTimeoutTask() {
        mGattClientService.cancel(TASK_ID_TIMEOUT);
    }

    /**
     * 受信データを保存する
     *
     * @param aData 受信データ
     */
    private void finishDataTrans(final byte[] aData)
    {
        // The sequence is marked SUCCESS once all bytes have arrived, before parsing or saving;
        // nulling it stops the failure path from finishing it again.
        if (mResultInfo != null) {
            mResultInfo.setSequenceResult(SequenceResult.SUCCESS);
            mResultInfo.finishWriteAirData();
            mResultInfo = null;
        }

        // Kept for LAPTIME, whose bytes are parsed only after the STW setting read returns.
        mLastReadData = aData;

        if (mDataType == DataType.LAPTIME) {
            // Lap time data stays in TRANS until that read answers; its value becomes the lap
            // length.
            requestReadWFSSettingForSTW();
        } else if (mDataType == DataType.SPLIT_SINGLE
                || mDataType == DataType.SPLIT
                || mDataType == DataType.LAP_SINGLE
                || mDataType == DataType.EXERCISE
                || mDataType == DataType.EXERCISE_QW5594
                || mDataType == DataType.ALTITUDE) {
            // Computed before changeState because the WAIT transition clears mDataType before this
            // callback runs.
            final WatchDataType notifyDataType = getNotifyDataType(mDataType);
            // Saving and notifying run only after the notification-disable write completes or
            // fails.
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    // The returned name, possibly null, is passed unchanged to the split, exercise
                    // or altitude listeners.
                    final String watchDataName = WatchDataManager.saveNewTextData(
                            mGattClientService,
                            aData,
                            mDeviceType,
                            notifyDataType);

                    // 保存結果に関わらず、受信完了を通知する
                    mGattClientService.notifyWatchDataTransmitCompleted(
                            mGattClientService.getConnectionDevice(),
                            notifyDataType,
                            true,
                            false,
                            0,
                            aData);

                    // The standard type selects which listener callback gets the saved name; all
                    // six standard types reach one of these branches.
                    if (notifyDataType == WatchDataType.SPLIT
                            || notifyDataType == WatchDataType.SPLIT_SINGLE
                            || notifyDataType == WatchDataType.LAP_SINGLE) {
                        notifyOnFinishSplit(watchDataName);
                    } else if (notifyDataType == WatchDataType.EXERCISE
                            || notifyDataType == WatchDataType.EXERCISE_QW5594) {
                        notifyOnFinishExercise(watchDataName);
                    } else if (notifyDataType == WatchDataType.ALTITUDE) {
                        notifyOnFinishAltitude(watchDataName);
                    }
                }
            });
        }  else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_1) {
            // Each analytics version wraps the raw bytes in its own versioned info class, which
            // does the parsing.
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(
                            new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer1(aData));
                }
            });
        } else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_2) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(
                            new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer2(aData));
                }
            });
        } else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_3) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(
                            new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer3(aData));
                }
            });
        } else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_4) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(
                            new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer4(aData));
                }
            });
        } else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_5) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(
                            new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer5(aData));
                }
            });
        } else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_6) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(
                            new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer6(aData));
                }
            });
        } else {
            // 事前定義していないデータ種別の場合、失敗通知とします
            failAndChangeState();
        }
    }

    /**
     * ラップタイム機能設定("STW" Key) 読み込み結果
     *
     * @param aLength 読み込んだ設定値(長さ)
     */
    private void onReadWFSSettingForSTW(final int aLength){
        // The result is ignored if the type has changed in the meantime, e.g. after a failure has
        // already reset the server to WAIT and cleared mDataType.
        if (mDataType == DataType.LAPTIME) {
            // Null here means no completed buffer was stored before the STW read answered.
            if (mLastReadData == null) {
                failAndChangeState();
            } else {
                final LaptimeInfo data =
                        new LaptimeInfo(
                                mDeviceType,
                                mLastReadData,
                                true);

                // Bytes that LaptimeInfo rejects end the transfer as a failure instead of being
                // saved.
                if (data.isInvalid()) {
                    failAndChangeState();
                } else {
                    // The STW read value becomes the lap length, and its unit comes from the
                    // stored stopwatch preference.
                    data.setLength(aLength);
                    data.setLengthUnit(CasioLibPrefs.getStopwatchUnit(mGattClientService));

                    // The database insert and the listener notice run after notifications are
                    // disabled; the insert result is passed along as the save flag.
                    changeState(State.WAIT, new Runnable() {
                        @Override
                        public void run() {
                            boolean saveRet;
                            saveRet = CasioLib.getInstance().getDBHelper()
                                    .insertLaptimeInfo(data);

                            notifyOnFinishForLaptime(data, saveRet);
                        }
                    });
                }
            }
        }
    }

    /**
     * 通知/インジケーション設定 (CCCD) の書き込み
     *
     * @param aEnable true=Notifications/Indications enable
     * @param aCallback コールバック
     */
    private void requestWriteEnabledCCCD(final boolean aEnable, final Runnable aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteEnabledCCCD enable=" + aEnable); //$NON-NLS-1$

        // A local copy keeps this request on the same service object even if close() nulls the
        // field while the write is pending.
        final RemoteCasioWatchFeaturesService aService = mWatchFeaturesService;
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service."); //$NON-NLS-1$
            onFailedWriteEnabledCCCD(aEnable, aCallback);
            return;
        }
        // 一定時間後にタイムアウト
        final Handler handler = new Handler() {
            public void handleMessage(final Message msg) {
                // タイムアウト時の処理
                if (msg.what == 1) {
                    onFailedWriteEnabledCCCD(aEnable, aCallback);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // DRSP types take two steps: the DataRequestSP descriptor result arrives in
        // onWriteDataRequestSPCcc, which then writes the Convoy descriptor, whose result in
        // onWriteConvoyCcc ends the request; fixed-size types write only the Convoy descriptor.
        aService.addListener(
                new RemoteWatchFeatureServiceListenerBase() {
                    @Override
                    public void onWriteDataRequestSPCcc(final int aStatus) {
                        // On failure the listener is removed and the pending timeout claimed; if
                        // the timeout already fired, its failure has been handled and this
                        // callback does nothing more.
                        if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                            aService.removeListener(this);
                            if (handler.hasMessages(1)) {
                                handler.removeMessages(1);
                            } else {
                                return;
                            }
                        }
                        // On success the listener stays registered and the 20 s timeout keeps
                        // running, now covering the second write.
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                    aService.writeEnabledCasioConvoyNotification(aEnable);
                                }else {
                                    onFailedWriteEnabledCCCD(aEnable, aCallback);
                                }
                            }
                        });
                    }

                    @Override
                    public void onWriteConvoyCcc(final int aStatus) {
                        // The Convoy result is the final step of the request, so the listener is
                        // removed whatever the status.
                        aService.removeListener(this);
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                        } else {
                            return;
                        }

                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The caller's callback runs on the service handler only when the
                                // last descriptor write succeeded.
                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                    if( aCallback != null ){
                                        aCallback.run();
                                    }
                                }else {
                                    onFailedWriteEnabledCCCD(aEnable, aCallback);
                                }
                            }
                        });
                    }
                });

        // DRSP types (data size 0) first write the DataRequestSP descriptor, as notification by
        // default and as indication for LAPTIME; fixed-size analytics types write only the Convoy
        // notification.
        if (mDataType.isUseRemoteDrsp()) {
            if (mDataType.isUseRemoteDrspNotification()) {
                aService.writeEnabledCasioDataRequestSPNotification(aEnable);
            } else {
                aService.writeEnabledCasioDataRequestSPIndication(aEnable);
            }
        } else {
            aService.writeEnabledCasioConvoyNotification(aEnable);
        }
    }

    /**
     * 通知/インジケーション設定 (CCCD) の書き込み失敗時の処理
     *
     * @param aEnable true=Notifications/Indications enable
     * @param aCallback コールバック
     */
    private void onFailedWriteEnabledCCCD(final boolean aEnable, final Runnable aCallback) {
        // A failed enable aborts the transfer with a failure notice; a failed disable is treated
        // as done, so the WAIT notice and any pending result delivery still happen.
        if (aEnable) {
            failAndChangeState();
        } else if (aCallback != null) {
            aCallback.run();
        }
    }

    /**
     * データ転送要求コマンドを書き込む
     */
    private void requestWriteWFSDataRequestSP(final byte aCommands) {
        Log.d(Log.Tag.BLUETOOTH,
                "start requestWriteWFSDataRequestSP commands=" + aCommands); //$NON-NLS-1$

        // A local copy keeps the null check and the later calls on the same service object.
        final RemoteCasioWatchFeaturesService aService = mWatchFeaturesService;
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service."); //$NON-NLS-1$
            failAndChangeState();
            return;
        }
        // 一定時間後にタイムアウト
        final Handler handler = new Handler() {
            public void handleMessage(final Message msg) {
                // タイムアウト時の処理
                if (msg.what == 1) {
                    failAndChangeState();
                }
            }
        };
        // If no write response arrives within 20 s, the transfer ends as failed.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // Captured at send time: 0 for DRSP types and the fixed size for analytics types, e.g. 102
        // for GOOGLE_ANALYTICS_VER_1; it is sent with the command and reused as the buffer size
        // when the command is processed locally.
        final int length = mDataType.getDataSize();

        aService.addListener(
                new RemoteWatchFeatureServiceListenerBase() {
                    // Write の Response の通知
                    @Override
                    public void onWriteDataRequestSP(final int aStatus) {
                        // One-shot listener: it is removed on the first write response, and a
                        // response after the timeout has fired is ignored.
                        aService.removeListener(this);
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                        } else {
                            return;
                        }

                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // E.g. GOOGLE_ANALYTICS_VER_3 with command 0 is not DRSP (size
                                // 272), so it is processed here and a 272-byte buffer is made;
                                // SPLIT with command 0 waits for the watch to announce the length
                                // through onChangedDataRequestSP.
                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                    // 時計側からのコマンド通知を待たない場合は、ここで処理する
                                    if (mDataType != null && !mDataType.receiveRemoteDrspIndCommand(aCommands)) {
                                        mWatchFeatureServiceListener.processDataRequestCommand(aCommands, length);
                                    }
                                }else {
                                    // A failed write ends the transfer and returns to WAIT with a
                                    // failure notice.
                                    failAndChangeState();
                                }
                            }
                        });
                    }
                });

        // The write is issued only after the listener is registered, so a quick response cannot be
        // missed.
        aService.writeCasioDataRequestSP(aCommands, mDataType.getDataRequestSPCategory(), length);
    }

    /**
     * ラップタイム機能設定("STW" Key) 読み込み要求
     */
    private void requestReadWFSSettingForSTW() {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSSettingForSTW"); //$NON-NLS-1$

        // Same one-shot pattern as the other requests: local service copy, a 20 s handler timeout,
        // and a listener removed on its first response.
        final RemoteCasioWatchFeaturesService aService =
                mWatchFeaturesService;
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH,
                    "not found Watch Features Service."); //$NON-NLS-1$
            failAndChangeState();
            return;
        }
        // 一定時間後にタイムアウト
        final Handler handler = new Handler() {
            public void handleMessage(final Message msg) {
                // タイムアウト時の処理
                if (msg.what == 1) {
                    failAndChangeState();
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        aService.addListener(
                new RemoteWatchFeatureServiceListenerBase() {

                    /**
                     * Read の Response の通知
                     *
                     * @param aStatus 0=BluetoothGatt.GATT_SUCCESS
                     */
                    @Override
                    public void onReadSettingForSTW(
                            final int aStatus,
                            final int aValue)
                    {
                        // The response claims the timeout; if the timeout already fired and reset
                        // the server, this late response is ignored.
                        aService.removeListener(this);
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                        } else {
                            return;
                        }

                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                    // The read value is handed on as the lap length for the
                                    // buffered lap time data.
                                    onReadWFSSettingForSTW(aValue);
                                } else {
                                    failAndChangeState();
                                }
                            }
                        });
                    }
                });

        aService.readCasioSettingForSTW();
    }

    /**
     * Watch Feature Serviceのリスナ.
     */
    private final class RemoteWatchFeatureServiceListener
            extends RemoteWatchFeatureServiceListenerBase
    {
        /** 受信データ本体 */
        private byte[] mData = null;
        /** データ受信位置 */
        private int mDataIndex = 0;

        /**
         * データ転送要求の変更通知
         *
         * @param aCommands 対応するライン制御コマンド
         * @param aCategories カテゴリー
         * @param aLength Size of Length
         * @param aUnit 単位
         */
        @Override
        public void onChangedDataRequestSP(final byte aCommands,
                                           final byte aCategories,
                                           final int aLength,
                                           final int aUnit){
            // Work is posted to the service handler so that the state and buffer checks run on the
            // same handler as the other transfer steps.
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH,
                            "onChangedDataRequestSP() commands=" + aCommands + //$NON-NLS-1$
                                    ", categories=" + aCategories + //$NON-NLS-1$
                                    ", length=" + aLength + //$NON-NLS-1$
                                    ", unit=" + aUnit); //$NON-NLS-1$

                    // Commands from the watch are ignored outside TRANS and for fixed-size types,
                    // whose commands are processed locally after the write response.
                    if (mState != State.TRANS) {
                        return;
                    } else if (!mDataType.isUseRemoteDrsp()) {
                        return;
                    }

                    processDataRequestCommand(aCommands, aLength);
                }
            });
        }

        /**
         * データ転送要求コマンドの処理
         * (ライン制御コマンド、データのサイズ)
         *
         * @param aCommands 対応するライン制御コマンド
         * @param aLength データのサイズ(バッファが 0 のとき、転送を終了する)
         */
        public void processDataRequestCommand(final byte aCommands, final int aLength) {
            // Command 0 sizes the buffer as the larger of the announced length and the allowed
            // size, e.g. max(242, 241) = 242 for GOOGLE_ANALYTICS_VER_2 and max(500, -1) = 500 for
            // a split announcing 500 bytes.
            if (aCommands == 0) {
                final int size = Math.max(aLength, mDataType.getAllowDataSize());
                // Negative only when both values are negative, e.g. an announced -5 with the
                // default -1 gives -1, which fails the transfer.
                if (size < 0) {
                    Log.w(Log.Tag.BLUETOOTH, "Invalid data size " + size + "."); //$NON-NLS-1$ //$NON-NLS-2$
                    mData = null;
                    mDataIndex = 0;
                    failAndChangeState();
                    return;
                }
                // A very large announced length fails the transfer instead of letting the
                // allocation error escape.
                try {
                    mData = new byte[size];
                } catch (final OutOfMemoryError e) {
                    Log.w(Log.Tag.BLUETOOTH, "Cannot allocate data size " + size + "."); //$NON-NLS-1$ //$NON-NLS-2$
                    mData = null;
                    mDataIndex = 0;
                    failAndChangeState();
                    return;
                }
                mDataIndex = 0;

                // With an empty buffer command 4 is written at once; when it is processed, index 0
                // equals length 0, so an empty array is delivered as success.
                if (mData.length == 0) {
                    Log.d(Log.Tag.BLUETOOTH, "end data transfer, because data length is 0."); //$NON-NLS-1$
                    requestWriteWFSDataRequestSP((byte) 4);
                }

                // For types marked for Firebase a sequence result is started and handed to the
                // analytics server; it is finished as SUCCESS in finishDataTrans or closed out on
                // failure.
                if(mDataType.isSendFirebase()) {
                    mResultInfo =
                            new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
                    mResultInfo.startWriteAirData(mDataType.getDataRequestSPCategory());
                    mGattClientService.getAnalyticsServer()
                            .setAirDataSequenceResultInfo(mResultInfo);
                }
            } else if (aCommands == 4) {
                // Command 4 without a prior command 0 has no buffer and fails.
                if (mData == null) {
                    Log.w(Log.Tag.BLUETOOTH, "No Data!!!"); //$NON-NLS-1$
                    failAndChangeState();
                } else if (mData.length != mDataIndex && mDataType.getAllowDataSize() != mDataIndex) {
                    Log.w(Log.Tag.BLUETOOTH,
                            "Data size dose not match!!! Expect data size "
                                    + mData.length + ", but it's " + mDataIndex + ".");//$NON-NLS-1$
                    failAndChangeState();
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "finish data transfer. size=" + mData.length); //$NON-NLS-1$
                    log(mData);
                    finishDataTrans(mData);
                }
                // The buffer is dropped whatever the outcome, so the next command 0 starts fresh.
                mData = null;
                mDataIndex = 0;
            } else if (aCommands == 3) {
                Log.w(Log.Tag.BLUETOOTH, "Abort transaction!!!"); //$NON-NLS-1$

                // ABORT is recorded on the sequence result; the failure path then finishes it and
                // clears mResultInfo.
                final WatchDataSequenceResultInfo resultInfo = mResultInfo;
                if(resultInfo != null) {
                    resultInfo.setSequenceResult(SequenceResult.ABORT);
                }

                failAndChangeState();

                mData = null;
                mDataIndex = 0;
            }
        }

        /**
         * CasioWatch から受信したデータの通知
         *
         * @param aValue データ
         */
        @Override
        public void onChangedConvoy(final byte[] aValue) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    // データ受信待ち状態のみ処理する
                    if (mState == State.TRANS) {
                        addData(aValue);

                        // Complete when the index reaches the buffer length or the allowed size,
                        // e.g. 241 bytes for GOOGLE_ANALYTICS_VER_2; otherwise only SPLIT, which
                        // extends its timeout, restarts the 5 s window on each packet, and other
                        // types keep the window started with command 0.
                        if (mData != null && (mData.length == mDataIndex
                                || mDataType.getAllowDataSize() == mDataIndex)) {
                            // CASIO WATCH からの受信データのタイムアウト処理のキャンセル
                            cancelTimeoutTask();

                            // Remote DRSP を使わない場合、または全機能を使う機種の場合は End を送る
                            if (!mDataType.isUseRemoteDrsp() || mDeviceType.isUseAllFeatures()) {
                                // For DRSP types on devices that do not use all features, nothing
                                // is written here and the transfer ends when the watch's own
                                // command 4 arrives through onChangedDataRequestSP.
                                requestWriteWFSDataRequestSP((byte) 4);
                            }
                        } else if (mDataType.isExtendTimeout()) {
                            // CASIO WATCH からの受信データのタイムアウトのリセット
                            resetTimeoutTask();
                        }
                    }
                }
            });
        }

        /**
         * 受信パケットを mData に追加する
         *
         * @param aValue 受信パケット
         */
        private void addData(final byte[] aValue) {
            // Packets that arrive before command 0 has created a buffer are logged and dropped.
            if (mData == null) {
                Log.w(Log.Tag.BLUETOOTH, "Not Start Transaction!!!"); //$NON-NLS-1$
            } else if (mDataIndex + aValue.length > mData.length) {
                Log.w(Log.Tag.BLUETOOTH, "Out of Data!!! Expect data size "//$NON-NLS-1$
                        + mData.length + ", but it's " //$NON-NLS-1$
                        + (mDataIndex + aValue.length) + "."); //$NON-NLS-1$
                mDataIndex += aValue.length;
            } else {
                // The packet is copied in arrival order starting at the current index.
                System.arraycopy(aValue, 0, mData, mDataIndex, aValue.length);
                mDataIndex += aValue.length;
            }
        }

        /**
         * バイト列をログに出力する
         *
         * @param aData データ
         */
        private void log(final byte[] aData) {
            // NOTE: ログは16進数表記とする
            final StringBuilder builder = new StringBuilder();
            // Each byte is written as two lowercase hex digits separated by spaces, e.g. bytes
            // 0x0A, 0xFF give "DATA [0a ff]".
            builder.append("DATA ["); //$NON-NLS-1$
            boolean finOneData = true;
            for (final byte d : aData) {
                if (!finOneData) {
                    builder.append(" "); //$NON-NLS-1$
                }
                // Masking maps a negative byte to 0–255, e.g. (byte) -1 becomes 255 and prints as
                // "ff" instead of a sign-extended value.
                final int data = (int)d & 255;
                // Values below 16 get a leading zero so every byte prints as two digits.
                if (data < 16) {
                    builder.append(0);
                }
                builder.append(Integer.toHexString(data));
                finOneData = false;
            }
            builder.append("]"); //$NON-NLS-1$
            Log.d(Log.Tag.OTHER, builder.toString());
        }
    }

    /** データの種類 */
    public enum DataType {

        /** 計測データ, ラップタイムデータ */
        LAPTIME(
                (byte) 0,
                false,
                0) {
            // LAPTIME enables the DataRequestSP descriptor as an indication instead of a
            // notification.
            @Override
            public boolean isUseRemoteDrspNotification() {
                return false;
            }

            // LAPTIME waits for the watch's echo of every command, including 3 and 4 from the
            // timeout task, so they are processed only when they arrive through
            // onChangedDataRequestSP.
            @Override
            public boolean receiveRemoteDrspIndCommand(final byte aCommands) {
                return true;
            }
        },

        /** スプリットデータ(単一) */
        SPLIT_SINGLE(
                (byte) 0,
                true,
                0),

        /** スプリットデータ(ブロック) */
        SPLIT(
                (byte) 0,
                true,
                0) {
            // SPLIT is the only type whose timeout is restarted by each received packet.
            @Override
            public boolean isExtendTimeout() { return true; }
        },

        /** 1ラップデータ */
        LAP_SINGLE(
                (byte) 0,
                true,
                0),

        /** エクササイズデータ */
        EXERCISE(
                (byte) 17,
                true,
                0),

        /** エクササイズデータ（QW-5594） */
        EXERCISE_QW5594(
                (byte) 17,
                true,
                0),

        /** Altitude ログデータ */
        ALTITUDE(
            (byte) 25,
            true,
            0),

        /** Googleアナリティクス送信データ Ver.1 */
        GOOGLE_ANALYTICS_VER_1(
                (byte) 5,
                false,
                102),

        /** Googleアナリティクス送信データ Ver.2 */
        GOOGLE_ANALYTICS_VER_2(
            (byte) 5,
            false,
            242,
            241),

        /** Googleアナリティクス送信データ Ver.3 */
        GOOGLE_ANALYTICS_VER_3(
                (byte) 5,
                false,
                272),

        /** Googleアナリティクス送信データ Ver.4 */
        GOOGLE_ANALYTICS_VER_4(
                (byte) 5,
                false,
                28),

        /** Googleアナリティクス送信データ Ver.5 */
        GOOGLE_ANALYTICS_VER_5(
            (byte) 5,
            false,
            171),

        /** Googleアナリティクス送信データ Ver.6 */
        GOOGLE_ANALYTICS_VER_6(
            (byte) 5,
            false,
            241);

        /**
         * DRSP での転送データカテゴリ
         */
        private final byte mDrspCategory;

        /**
         * FirebaseAnalytics の送信対象か判定する (true = 送信対象)
         */
        private final boolean mSendFirebase;

        /**
         * 受信データサイズ
         */
        private final int mDataSize;

        /**
         * 受信データサイズ上限
         */
        private final int mAllowDataSize;

        /**
         * コンストラクタ.<br>
         *
         * @param aCategory カテゴリ(CasioConvoyの規定値)
         * @param aSendFirebase FirebaseAnalytics の送信対象有無 (true = 送信対象)
         * @param aDataSize 受信データサイズ
         */
        private DataType(final byte aCategory, final boolean aSendFirebase, final int aDataSize) {
            // The default allowed size is -1, which never equals a non-negative index and drops
            // out of the max() in command 0 processing.
            this(aCategory, aSendFirebase, aDataSize, -1);
        }

        /**
         * コンストラクタ
         *
         * @param aCategory カテゴリ(CasioConvoyの規定値)
         * @param aSendFirebase FirebaseAnalytics の送信対象有無 (true = 送信対象)
         * @param aDataSize 受信データサイズ
         * @param aAllowDataSize 受信データサイズ上限
         */
        private DataType(final byte aCategory, final boolean aSendFirebase, final int aDataSize, final int aAllowDataSize) {
            mDrspCategory = aCategory;
            mSendFirebase = aSendFirebase;
            mDataSize = aDataSize;
            mAllowDataSize = aAllowDataSize;
        }

        /**
         * カテゴリを取得.<br>
         *
         * @return カテゴリ
         */
        public byte getDataRequestSPCategory() {
            return mDrspCategory;
        }

        /**
         * FirebaseAnalytics の送信対象かを返す.<br>
         *
         * @return true = 送信対象
         */
        public boolean isSendFirebase() {
            return mSendFirebase;
        }

        /**
         * 受信データのサイズを取得.<br>
         *
         * @return 受信データのサイズ
         */
        public int getDataSize() {
            return mDataSize;
        }

        public boolean isUseRemoteDrsp() {
            // A size of 0 means the watch announces the length over DRSP; types with a fixed
            // positive size, the analytics types, use Convoy only.
            return mDataSize <= 0;
        }

        public boolean receiveRemoteDrspIndCommand(final byte aCommands) {
            // By default only command 0 of a DRSP type waits for the watch's echo; any other
            // command is processed as soon as its write is acknowledged.
            return isUseRemoteDrsp() && aCommands == 0;
        }

        /**
         * 受信データサイズの上限を取得.<br>
         *
         * @return 受信データサイズの上限
         */
        public int getAllowDataSize() {
            return mAllowDataSize;
        }

        /**
         * 受信パケットごとに受信データのタイムアウトをリセットするか
         */
        public boolean isExtendTimeout() { return false; }

        /**
         * Notification is the default for the DataRequestSP descriptor; LAPTIME overrides this to
         * use indication.
         */
        public boolean isUseRemoteDrspNotification() {
            return true;
        }
    }

    /** タイムアウト時の動作 */
    public enum TimeOutType {

        /** 何もしない */
        NONE,

        /** Abort 要求を送る */
        ABORT,

        /** End 要求を送る */
        END,
    }

    /** 状態 */
    public enum State {

        /** 何もしていない */
        WAIT,

        /** 転送中 */
        TRANS,

        /** 終了済み */
        CLOSED
    }

    /**
     * 状態が変更された時のリスナ
     */
    public static abstract class OnStateChangedListener {

        /**
         * 状態が変更された時に呼ばれる
         *
         * @param aState 状態
         */
        public void onStateChanged(final State aState) { }

        /**
         * ラップデータを受信した時に呼ばれる
         *
         * @param aData ラップデータ
         * @param aSaveDB DB保存結果
         */
        public void onFinishLaptimeDataTrans(final LaptimeInfo aData, final boolean aSaveDB) { }

        /**
         * スプリット/ラップ/1ラップデータを受信した時に呼ばれる
         *
         * @param aWatchDataName 保存した Watch Data の名称。失敗時は null。
         */
        public void onFinishSplitDataTrans(final String aWatchDataName) { }

        /**
         * エクササイズデータを受信した時に呼ばれる
         *
         * @param aWatchDataName 保存した Watch Data の名称。失敗時は null。
         */
        public void onFinishExerciseDataTrans(final String aWatchDataName) { }

        /**
         * 高度データを受信した時に呼ばれる
         *
         * @param aWatchDataName 保存した Watch Data の名称。失敗時は null。
         */
        public void onFinishAltitudeDataTrans(final String aWatchDataName) {}

        /**
         * Googleアナリティクス送信データを受信した時に呼ばれる
         * @param aData 受信したデータ
         */
        public void onFinishGoogleAnalyticsDataTrans(
                final WatchGoogleAnalyticsInfo aData) { }
    }
}
