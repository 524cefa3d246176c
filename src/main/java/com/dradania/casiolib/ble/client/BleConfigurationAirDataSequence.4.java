package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

// Drives the sequence of writing air data to the watch.
public class BleConfigurationAirDataSequence {
    /**
     * Reply timeout for most watch steps. Message 98 is posted with this delay as a watchdog, and
     * each expected reply removes it first.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Longer wait used only after the last chunk of the last sector, while the watch confirms that
     * sector's end.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(15);
    /**
     * How long the user has to answer the update prompt before message 90 reports a timeout and
     * ends the sequence.
     */
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

    private volatile Looper mHandlerThreadLooper;
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private final GattClientService mGattClientService;
    private final WatchInfo mWatchInfo;
    private final WatchDataSequenceResultInfo mResultInfo;
    /**
     * Volatile because other threads read it to post watch events. Every message for the running
     * write goes to whichever handler is stored here.
     */
    private volatile Handler mCurrentHandler = null;

    /**
     * Inputs for one write. mTotalDataLength is the full size; the size still to send is derived
     * from it once the watch reports its offset sector.
     */
    private static class WriteDataInfo {
        public WriteAirDataType mDataType;
        public byte[] mData;
        public byte[] mVersionInformation;
        public int mAcceptor1;
        public int mAcceptor2;
        public long mTotalDataLength;
    }

    private interface IOnWriteCallback {
        void onWrite(WriteState state);
    }

    /**
     * Outcome the handler tracks. Anything other than COMPLETED at finish is reported as a cancel
     * or a failure.
     */
    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL;
    }

    /**
     * Runs the whole write as a state machine on the handler thread. Watch replies, user answers
     * and timeouts arrive as messages, so all state below changes on that one thread. aCallback is
     * called once, either from message 4 or when message 99 gives up.
     */
    private void writeData(WriteDataInfo aWriteDataInfo, IOnWriteCallback aCallback) {
        // Read once per write, so a changed preference only takes effect on the next call.
        final int writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(mGattClientService);
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeData(). dataType=" + aWriteDataInfo.mDataType + ", writeConvoyDataInterval=" + writeConvoyDataInterval);
        // Watch software is recorded under category 0x0C. Other types are recorded under their own
        // request categories.
        mResultInfo.startWriteAirData((aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT) ? (byte)0x0C : aWriteDataInfo.mDataType.getDrspCategories());
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Built from the caller's data. For SONY_FIRM the data is replaced once the watch
            // reports which area it wants.
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);
            private boolean mCancelRequest = false;
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;
            // Set while a sector restart is pending, so chunk-written events (18) don't send data
            // before the restart transaction begins.
            private boolean mWaitWriteConvoyForRestartTransaction = false;
            // Counts abnormal interrupts. The third one ends the sequence without waiting for the
            // watch.
            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(Message msg) {
                // Once closed, late watch replies, stale timeouts and user messages are all
                // dropped.
                if (mClose)
                    return;

                final Object obj = msg.obj;
                switch (msg.what) {
                    case 3: {
                        requestWriteConvoyCcc(true);
                        break;
                    }
                    case 4: {
                        // finish of the update
                        mClose = true;
                        // A completed write always reports 100 percent. Otherwise the real written
                        // and total sizes are reported with the flag set.
                        if (mWriteState == WriteState.COMPLETED) {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 100, false);
                        } else {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                        }

                        if (mWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() success");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), true);
                        } else if (mWriteState == WriteState.CANCEL_ABNORMAL){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() failed");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), false);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL && mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_canceled");
                            mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), -2);
                        }

                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(mCancelRequest ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }

                        mResultInfo.finishWriteAirData();
                        aCallback.onWrite(mWriteState);
                        break;
                    }
                    case 5:
                    {
                        requestWriteDataRequestSP((byte)0, aWriteDataInfo.mDataType.getDrspCategories());
                        // Arms the reply watchdog for this request.
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    case 6: {
                        requestWriteDataRequestSPCcc(false);
                        break;
                    }
                    case 7: {
                        // ignore this message.
                        break;
                    }
                    case 8: {
                        requestWriteConvoyCcc(false);
                        break;
                    }
                    case 10:
                    {
                        // The pending restart is now starting, so chunk-written events may send
                        // data again.
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data for no notification.");
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case 11:
                    {
                        removeMessages(98);
                        // A user cancel takes effect here, at the sector boundary, instead of when
                        // message 93 arrives.
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() Canceled from user request.");
                            sendEmptyMessage(98);
                            break;
                        }
                        // More sectors remain, so the next one starts at once. Otherwise only the
                        // timeout is armed and the watch must report completion.
                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data is null.");
                                sendEmptyMessage(99);
                                break;
                            }
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data for no notification.");
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    case 12:
                    case 13: {
                        // These replies only prove the watch is alive, so they just cancel the
                        // watchdog.
                        removeMessages(98);
                        break;
                    }
                    case 14:
                    case 15:
                    case 17: {
                        // ignore this message.
                        break;
                    }
                    case 16: {
                        requestWriteDataRequestSP((byte)0x03, aWriteDataInfo.mDataType.mDrspCategories);
                        break;
                    }
                    case 18:
                    {
                        // A sector restart is pending (see 64), so nothing is sent until the
                        // restart transaction message arrives.
                        if (mWaitWriteConvoyForRestartTransaction) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() wait write convoy for restart transaction.");
                            return;
                        }

                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            // Chunks are spaced by the configured interval. The runnable rechecks
                            // mClose because posted runnables bypass handleMessage.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose)
                                        return;
                                    requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                                }
                            }, writeConvoyDataInterval);
                        } else {
                            // The current transaction has no chunk left, so the next transaction
                            // of the sector is begun.
                            mWriteData.onRestartTransaction();
                            final byte[] nextWriteData = mWriteData.getWriteDataInMtu();
                            if (nextWriteData != null) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose)
                                            return;
                                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(nextWriteData));
                                    }
                                }, writeConvoyDataInterval);
                            } else {
                                // 最終セクタの終了Convoy待ち
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                            }
                        }
                        break;
                    }
                    case 60:
                    {
                        mWriteData.onStartTransaction();
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case 61:
                    {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case 62:
                        // finished specific category
                        if (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT) {
                            // for watch software only.
                            readWatchSetting(state -> {
                                if (state != WriteState.COMPLETED) {
                                    // end sequence
                                    mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());
                                    // Inside the lambda "this" is this handler. Target categories
                                    // and the current handler are set back to this write so the
                                    // abnormal interrupt below is handled by it.
                                    mCurrentHandler = this;
                                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() readWatchSetting is failed.");
                                    sendEmptyMessage(99);
                                }
                            });
                        } else {
                            // CONVOY CCC DISABLE => (end)
                            mWriteState = WriteState.COMPLETED;
                            requestWriteConvoyCcc(false);
                        }
                        break;
                    case 63:
                    {
                        // The watch asked to resend the same chunk. A refusal from the write data
                        // counts as an abnormal interrupt.
                        if (!mWriteData.onRequestForSameData()) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(99);
                            break;
                        }
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case 64:
                    {
                        // Counted before the check, so refused restarts are counted too.
                        mResultInfo.incrementRestartSectorCount();

                        // sector数更新
                        if (!mWriteData.onRestartSector()) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(99);
                            return;
                        }

                        // wait CONVOY write request.
                        mWaitWriteConvoyForRestartTransaction = true;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mClose)
                                    return;
                                requestWriteDataRequestSP((byte)0x06, aWriteDataInfo.mDataType.mDrspCategories);
                            }
                        }, 1000);
                        break;
                    }
                    case 65:
                    {
                        removeMessages(98);
                        final boolean isSectorEnd = mWriteData.onSectorEnd();
                        // 7 confirms a full sector end, 8 a partial one. Progress is reported only
                        // on a full sector end.
                        requestWriteDataRequestSP((byte)(isSectorEnd ? 7 : 8), aWriteDataInfo.mDataType.mDrspCategories);
                        if (isSectorEnd) {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                        }
                        break;
                    }
                    case 66:
                    {
                        removeMessages(98);
                        // Only an accepted full-data check is acknowledged with 0x09. Any other
                        // result is an abnormal interrupt.
                        if (mWriteData.onConfirmationAllData()) {
                            requestWriteDataRequestSP((byte)0x09, aWriteDataInfo.mDataType.mDrspCategories);
                            break;
                        }
                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onConfirmationAllData is failed.");
                        sendEmptyMessage(99);
                        break;
                    }
                    case 67:
                    {
                        // start state of the watch
                        removeMessages(98);
                        final int kindOfData = (msg.obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? ((RemoteCasioWatchFeaturesService.ConvoyData) msg.obj).getKindOfData() : -1;
                        final RemoteCasioWatchFeaturesService.ConvoyData ccd = (kindOfData == 0x00) ? (RemoteCasioWatchFeaturesService.ConvoyData) msg.obj : null;
                        if (ccd != null) {
                            mResultInfo.setStartStateReason(ccd.getStartReason());
                            // Start state 0 for DST_INFO skips the user prompt and starts right
                            // away with version information.
                            if (ccd.getStartState() == 0
                                    && aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);
                                    requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                    sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            } else {
                                if (ccd.getStartState() == 0) {
                                    Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateAsked()");
                                    mGattClientService.notifyAirDataUpdateAsked(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType());
                                    // Other types ask the user first. Message 90 fires if no
                                    // answer arrives in 30 s.
                                    sendEmptyMessageDelayed(90, USER_REQUEST_TIMEOUT_TIME);
                                } else {
                                    final byte reason = ccd.getStartReason();
                                    // Reasons 1 and 2 for non-DST types are told to the app at
                                    // most once per day, using the stored reconnect time. The
                                    // sequence then ends normally either way.
                                    if (aWriteDataInfo.mDataType != WriteAirDataType.DST_INFO
                                            && (reason == 1 || reason == 2)) {
                                        final boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() isToday=" + isToday);
                                        if (!isToday) {
                                            mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                            mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), reason);
                                        }
                                    }
                                    sendEmptyMessage(98);
                                }
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid start state data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    case 68: {
                        // current parameter of the watch
                        removeMessages(98);
                        final int dataType = (msg.obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? ((RemoteCasioWatchFeaturesService.ConvoyData) msg.obj).getKindOfData() : -1;
                        final RemoteCasioWatchFeaturesService.ConvoyData ccd = (dataType == 0x02) ? (RemoteCasioWatchFeaturesService.ConvoyData) msg.obj : null;
                        // MTU must be positive. Sector size and offset must not be negative.
                        if (ccd != null
                                && ccd.getCurrentParameterMtuSize() > 0
                                && ccd.getCurrentParameterDataSizeOf1Sector() >= 0
                                && ccd.getCurrentParameterOffsetSector() >= 0) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() current parameter data. mtuSize=" + ccd.getCurrentParameterMtuSize()
                                    + ", dataSizeOf1Sector=" + ccd.getCurrentParameterDataSizeOf1Sector()
                                    + ", offsetSector=" + ccd.getCurrentParameterOffsetSector()
                                    + ", areaNumber=" + (int) ccd.getCurrentParameterAreaNumber());

                            // Load the data to be written for the area number in sony firm.
                            if (aWriteDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                                final byte[] data = loadSonyFirmData(ccd.getCurrentParameterAreaNumber());
                                if (data == null) {
                                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() load sony firm data failed.");
                                    sendEmptyMessage(99);
                                    break;
                                }
                                // Replaces the data before setCurrentParameter, so offsets apply
                                // to the loaded area.
                                mWriteData.setData(data);
                            }

                            mResultInfo.setMtuSize(ccd.getCurrentParameterMtuSize());
                            mWriteData.setCurrentParameter(ccd.getCurrentParameterMtuSize(), ccd.getCurrentParameterDataSizeOf1Sector(), ccd.getCurrentParameterOffsetSector());

                            // Size still to be written after the sectors already written.
                            final long writeTotalDataSize = aWriteDataInfo.mTotalDataLength;
                            // Example: total 10000, sector size 4096, offset 2 gives 10000 - 8192
                            // = 1808 bytes still to send. Zero or less means nothing is left, and
                            // that counts as an abnormal interrupt.
                            final long writeDataSize = aWriteDataInfo.mTotalDataLength - (ccd.getCurrentParameterDataSizeOf1Sector() * ccd.getCurrentParameterOffsetSector());
                            if (writeDataSize <= 0) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                                sendEmptyMessage(99);
                                break;
                            }
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(
                                    writeTotalDataSize,
                                    writeDataSize,
                                    aWriteDataInfo.mAcceptor1,
                                    aWriteDataInfo.mAcceptor2,
                                    aWriteDataInfo.mDataType.getTimeoutMinute()));
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    case 69:
                    {
                        // fail reason from the watch
                        final int kindOfData = (msg.obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? ((RemoteCasioWatchFeaturesService.ConvoyData) msg.obj).getKindOfData() : -1;
                        final RemoteCasioWatchFeaturesService.ConvoyData ccd = (kindOfData == 0x03) ? (RemoteCasioWatchFeaturesService.ConvoyData) msg.obj : null;
                        // ABORT is recorded only when the watch reports no issue. The state still
                        // becomes CANCEL_ABNORMAL, so the finish step reports failure.
                        if (ccd != null && ccd.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte)0x03, aWriteDataInfo.mDataType.mDrspCategories);
                        break;
                    }
                    case 70: {
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid());
                        break;
                    }
                    case 90: {
                        // user request timeout
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_request_timeout");
                        mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), -1);
                        sendEmptyMessage(98);
                        break;
                    }
                    case 91: {
                        // user allowed the update
                        if (hasMessages(90)) {
                            removeMessages(90);
                            final AirData.Type dataType = ((obj instanceof AirData.Type) ? (AirData.Type)obj : null);
                            if (aWriteDataInfo.mDataType.getGlobalType() == dataType) {
                                notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);
                                requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            }
                        }
                        break;
                    }
                    case 92:
                    {
                        // user denied the update
                        if (hasMessages(90)) {
                            removeMessages(90);
                            final AirData.Type dataType = ((obj instanceof AirData.Type) ? (AirData.Type)obj : null);
                            if (aWriteDataInfo.mDataType.getGlobalType() == dataType) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                                sendEmptyMessage(98);
                            }
                        }
                        break;
                    }
                    case 93:
                    {
                        // user cancel request
                        final AirData.Type dataType = ((obj instanceof AirData.Type) ? (AirData.Type)obj : null);
                        if (aWriteDataInfo.mDataType.getGlobalType() == dataType) {
                            // Only sets a flag. The stop happens at the next sector boundary
                            // (message 11).
                            mCancelRequest = true;
                        }
                        break;
                    }
                    case 98:
                    {
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // Normal interrupt. The watch is sent a fail reason flagged true, and the
                        // state becomes CANCEL_NORMAL.
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;
                    }
                    case 99:
                    {
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        // The third abnormal interrupt closes at once. Progress, update
                        // notifications and the sequence result are skipped; only the callback
                        // runs.
                        if (mInterruptAbnormalCount >= 3) {
                            // give up after the third abnormal interrupt
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;
                        }
                        // A repeated abnormal interrupt sleeps 3 s on the handler thread. All
                        // other messages wait during this time.
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        break;
                    }
                }
            }
        };
        // Starts the sequence by enabling the DataRequestSP CCC. The handler is assigned first so
        // the watch's reply reaches it.
        requestWriteDataRequestSPCcc(true);
    }


}
