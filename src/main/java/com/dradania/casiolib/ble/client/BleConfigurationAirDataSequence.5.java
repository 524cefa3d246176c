package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * Drives the air-data transfer with a watch as a chain of handler messages on
 * mHandlerThreadLooper: each BLE result message issues the next request, and message 99 ends the
 * chain as a failure.
 */
public class BleConfigurationAirDataSequence {
    /**
     * Any single request whose result message has not arrived within 10 seconds posts message 99.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10L);
    private volatile Looper mHandlerThreadLooper;
    /**
     * Replaced by each sequence; request methods post their timeout to whichever handler is
     * current when they are called.
     */
    private volatile Handler mCurrentHandler = null;
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private final GattClientService mGattClientService;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchDataSequenceResultInfo mResultInfo;

    private interface IOnWriteCallback {
        void onWrite(WriteState state);
    }

    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    // Reads every watch setting in turn; each read result message triggers the next read.
    private void readWatchSetting(IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - readWatchSetting()");
        // Must be set before the command-0 write below so the listener accepts results for
        // category 12.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);
        boolean useWT5City = mDeviceType.isUseWT5City();
        // The handler must be assigned before the first request, because every request method
        // reads mCurrentHandler.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message message) {
                // Once closed, late results and the pending 10-second timeouts are dropped.
                if (mClose) {
                    return;
                }
                switch (message.what) {
                    case 7:
                        requestReadDstWatchState();
                        break;
                    // Result of the command-4 write issued after the last reminder read. Success
                    // here does not call aCallback; only a timeout or abort does.
                    case 9:
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        mResultInfo.finishWriteAirData();
                        // Marks the next disconnection as a watch soft update.
                        mGattClientService.setNextDisconnectedIsUpdateWatchSoft();
                        break;
                    case 30:
                        mReadDstWatchStateCount++;
                        // With WT5 cities the DST watch state is read three times in total (counts
                        // 1 and 2 re-read); otherwise it is read once.
                        if (useWT5City && mReadDstWatchStateCount < 3) {
                            requestReadDstWatchState();
                            break;
                        }
                        requestReadDstSetting();
                        break;
                    case 32:
                        mReadDstSettingCount++;
                        // DST setting is read 2 times, or 6 with WT5 cities; the read takes no
                        // index.
                        if (mReadDstSettingCount >= 2 && (!useWT5City || mReadDstSettingCount >= 6)) {
                            requestReadCityName((byte) 0);
                            break;
                        }
                        requestReadDstSetting();
                        break;
                    case 34:
                        mReadCityNameCount++;
                        // City names are read with index 0..1, or 0..5 with WT5 cities; the next
                        // index equals the number of results so far.
                        if (mReadCityNameCount >= 2 && (!useWT5City || mReadCityNameCount >= 6)) {
                            requestReadLocationAndRadioInformation((byte) 0);
                            break;
                        }
                        // The index passed is the count after incrementing: the first result
                        // (count 1) requests index 1.
                        requestReadCityName((byte) mReadCityNameCount);
                        break;
                    case 36:
                        mReadLocationAndRadioInformationCount++;
                        if (mReadLocationAndRadioInformationCount >= 2
                                && (!useWT5City || mReadLocationAndRadioInformationCount >= 6)) {
                            requestReadSettingForBasic();
                            break;
                        }
                        requestReadLocationAndRadioInformation((byte) mReadLocationAndRadioInformationCount);
                        break;
                    // From here each single-read result triggers the next kind of setting.
                    case 38:
                        requestReadSettingForSensor();
                        break;
                    case 40:
                        requestReadSettingForALM();
                        break;
                    case 42:
                        requestReadSettingForTMR();
                        break;
                    case 44:
                        requestReadSettingForSTWTargetTime();
                        break;
                    case 46:
                        requestReadSettingForProgramTMR();
                        break;
                    case 48:
                        requestReadSettingForExercise();
                        break;
                    // Reminders are numbered 1..5, so the first read uses 1, not 0.
                    case 50:
                        requestReadReminderName((byte) 1);
                        break;
                    case 52:
                        mReadReminderNameCount++;
                        // After result n (n < 5), reminder n+1 is read, so names 1..5 are each
                        // read once.
                        if (mReadReminderNameCount < 5) {
                            requestReadReminderName((byte) (mReadReminderNameCount + 1));
                            break;
                        }
                        requestReadSettingForReminder((byte) 1);
                        break;
                    case 54:
                        mReadSettingForReminderCount++;
                        if (mReadSettingForReminderCount < 5) {
                            requestReadSettingForReminder((byte) (mReadSettingForReminderCount + 1));
                            break;
                        }
                        // The full remote value cache is stored only after every setting was read,
                        // so writeWatchSetting later writes a complete set.
                        mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                        mWatchInfo.getRemoteValueCache().dump();
                        // The read settings may be written back within one hour.
                        long limitTime = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1L);
                        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, limitTime);
                        mGattClientService.saveWatchInfo(mWatchInfo);
                        // The reply arrives as message 9, which closes this sequence.
                        requestWriteDataRequestSP((byte) 4, (byte) 12);
                        break;
                    case 99:
                        mClose = true;
                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;
                    default:
                        break;
                }
            }
        };
        // Starts the chain: command 0 answers with message 7, which triggers the first DST read.
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

    // Writes every cached watch setting back in turn, then ends the watch soft transaction.
    private void writeWatchSetting(IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting()");
        // Every path that ends through finish() calls finishWriteAirData for this start.
        mResultInfo.startWriteAirData((byte) 13);
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);
        boolean useWT5City = mDeviceType.isUseWT5City();
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private int mWriteDstWatchStateCount = 0;
            private int mWriteDstSettingCount = 0;
            private int mWriteCityNameCount = 0;
            private int mWriteLocationAndRadioInformationCount = 0;
            private int mWriteReminderNameCount = 0;
            private int mWriteSettingForReminderCount = 0;
            private boolean mWriteWatchSoftEndTransaction = false;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message message) {
                if (mClose) {
                    return;
                }
                switch (message.what) {
                    case 7:
                        // With WT5 cities watches 0, 2 and 4 are written one after another;
                        // otherwise -1 writes the single cached DST watch state value.
                        if (useWT5City) {
                            requestWriteDstWatchState((byte) 0);
                            break;
                        }
                        requestWriteDstWatchState((byte) -1);
                        break;
                    // Message 9 arrives twice: first after the command-4 write for category 13,
                    // then after the command-4 write for the watch soft categories. The flag tells
                    // them apart.
                    case 9:
                        if (mWriteWatchSoftEndTransaction) {
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(),
                                    WriteAirDataType.WATCH_SOFT.getGlobalType(), true);
                            finish(true);
                            break;
                        }
                        mWriteWatchSoftEndTransaction = true;
                        // The listener target must switch before the write so the second reply is
                        // accepted.
                        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(WriteAirDataType.WATCH_SOFT.getDrspCategories());
                        requestWriteDataRequestSP((byte) 4, WriteAirDataType.WATCH_SOFT.getDrspCategories());
                        break;
                    case 31:
                        mWriteDstWatchStateCount++;
                        if (useWT5City && mWriteDstWatchStateCount < 3) {
                            // Second result writes watch 4; the third result moves on to DST
                            // settings.
                            if (mWriteDstWatchStateCount == 1) {
                                requestWriteDstWatchState((byte) 2);
                                break;
                            }
                            requestWriteDstWatchState((byte) 4);
                            break;
                        }
                        requestWriteDstSetting((byte) 0);
                        break;
                    case 33:
                        mWriteDstSettingCount++;
                        // DST settings 0..1, or 0..5 with WT5 cities, mirroring the read sequence.
                        if (mWriteDstSettingCount >= 2 && (!useWT5City || mWriteDstSettingCount >= 6)) {
                            requestWriteCityName((byte) 0);
                            break;
                        }
                        requestWriteDstSetting((byte) mWriteDstSettingCount);
                        break;
                    case 35:
                        mWriteCityNameCount++;
                        if (mWriteCityNameCount >= 2 && (!useWT5City || mWriteCityNameCount >= 6)) {
                            requestWriteLocationAndRadioInformation((byte) 0);
                            break;
                        }
                        requestWriteCityName((byte) mWriteCityNameCount);
                        break;
                    case 37:
                        mWriteLocationAndRadioInformationCount++;
                        if (mWriteLocationAndRadioInformationCount >= 2
                                && (!useWT5City || mWriteLocationAndRadioInformationCount >= 6)) {
                            requestWriteSettingForBasic();
                            break;
                        }
                        requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
                        break;
                    case 39:
                        requestWriteSettingForSensor();
                        break;
                    case 41:
                        requestWriteSettingForALM();
                        break;
                    case 43:
                        requestWriteSettingForTMR();
                        break;
                    case 45:
                        requestWriteSettingForSTWTargetTime();
                        break;
                    case 47:
                        requestWriteSettingForProgramTMR();
                        break;
                    case 49:
                        requestWriteSettingForExercise();
                        break;
                    case 51:
                        requestWriteReminderName((byte) 1);
                        break;
                    case 53:
                        mWriteReminderNameCount++;
                        if (mWriteReminderNameCount < 5) {
                            requestWriteReminderName((byte) (mWriteReminderNameCount + 1));
                            break;
                        }
                        requestWriteSettingForReminder((byte) 1);
                        break;
                    case 55:
                        mWriteSettingForReminderCount++;
                        if (mWriteSettingForReminderCount < 5) {
                            requestWriteSettingForReminder((byte) (mWriteSettingForReminderCount + 1));
                            break;
                        }
                        requestWriteDataRequestSP((byte) 4, (byte) 13);
                        break;
                    case 99:
                        finish(false);
                        break;
                    default:
                        break;
                }
            }

            // Sends the final progress of 100 in both cases, with canceled set on failure.
            private void finish(boolean success) {
                notifyAirDataProgress(WriteAirDataType.WATCH_SOFT.getGlobalType(), 100, !success);
                if (success) {
                    // SUCCESS is set only here; a failed run leaves the result as it was.
                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                mResultInfo.finishWriteAirData();
                // Closed before the callback, so messages posted after it are ignored.
                mClose = true;
                aCallback.onWrite(success ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
            }
        };
        requestWriteDataRequestSP((byte) 0, (byte) 13);
    }

    // Maps the transferred amount to a progress between 0 and 95.
    private void notifyAirDataProgress(AirData.Type type, long current, long total, boolean canceled) {
        if (total <= 0L) {
            return;
        }
        notifyAirDataProgress(type, Math.min(Math.max(0, (int) (current * 100L / total) - 5), 95), canceled);
    }

    private void notifyAirDataProgress(AirData.Type type, int progress, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
        // Progress for DST_INFO is never forwarded.
        if (type != AirData.Type.DST_INFO) {
            mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), type, progress, canceled);
        }
    }

    private void requestReadVersionInformation() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadVersionInformation()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioVersionInformation();
        // A timeout is scheduled only when the result message is not already queued.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestReadWatchCondition() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadWatchCondition()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();
        if (!handler.hasMessages(2)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSPCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteDataRequestSPCcc() enable=" + enable);
        Handler handler = mCurrentHandler;
        int callbackMsg;
        // Enabling answers with message 3, disabling with 4.
        if (enable) {
            callbackMsg = 3;
        } else {
            callbackMsg = 4;
        }
        // The listener posts this message once, when the CCC write completes.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoyCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteConvoyCcc() enable=" + enable);
        Handler handler = mCurrentHandler;
        int callbackMsg;
        // Enabling answers with message 5, disabling with 6.
        if (enable) {
            callbackMsg = 5;
        } else {
            callbackMsg = 6;
        }
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSP(byte commands, byte categories) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteWFSDataRequestSP() commands=" + (int) commands);
        Handler handler = mCurrentHandler;
        // Default 9 covers command 4. Commands 0, 3, 6, 7, 8 and 9 map to 7, 8, 10, 11, 12 and 13.
        int callbackMsg = 9;
        if (commands == 0) {
            callbackMsg = 7;
        } else if (commands == 3) {
            callbackMsg = 8;
        } else if (commands != 4) {
            if (commands == 6) {
                callbackMsg = 10;
            } else if (commands == 7) {
                callbackMsg = 11;
            } else if (commands == 8) {
                callbackMsg = 12;
            } else {
                // Any other command aborts the sequence at once through message 99, without
                // writing.
                if (commands != 9) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + (int) commands);
                    handler.sendEmptyMessage(99);
                    return;
                }
                callbackMsg = 13;
            }
        }
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(callbackMsg);
        // The third argument is always 0 here.
        mWatchFeaturesService.writeCasioDataRequestSP(commands, categories, 0);
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData data) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(data.getData()));
        Handler handler = mCurrentHandler;
        byte kindOfData = data.getKindOfData();
        int callbackMsg;
        // Kinds 1, 3, 4 and 5 answer with messages 15 to 18; any other kind aborts through message
        // 99.
        if (kindOfData == 1) {
            callbackMsg = 15;
        } else if (kindOfData == 3) {
            callbackMsg = 16;
        } else if (kindOfData == 4) {
            callbackMsg = 17;
        } else {
            if (kindOfData != 5) {
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + (int) kindOfData);
                handler.sendEmptyMessage(99);
                return;
            }
            callbackMsg = 18;
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioConvoy(data.getData());
        if (!handler.hasMessages(callbackMsg)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Public, but uses mCurrentHandler, so it needs a running sequence; the result arrives as
     * message 14.
     */
    public void requestWriteVersionInformation(byte[] value) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteVersionInformation() value=" + CasioLibUtil.toHaxString(value));
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.writeCasioVersionInformation(value);
        if (!handler.hasMessages(14)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestReadDstWatchState() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstWatchState()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstWatchState();
        if (!handler.hasMessages(30)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    // A negative watchNo writes the single cached DST watch state value.
    private void requestWriteDstWatchState(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteDstWatchState() watchNo=" + (int) watchNo);
        Handler handler = mCurrentHandler;
        byte[] value;
        if (watchNo < 0) {
            value = mWatchInfo.getRemoteValueCache()
                    .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
        } else {
            value = mWatchInfo.getRemoteValueCache().getDstWatchStateValue(watchNo);
        }
        // Missing cached data aborts the sequence at once instead of waiting for the timeout.
        if (value == null) {
            Log.w(Log.Tag.BLUETOOTH, "no DST Watch State data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioDstWatchState(value);
        if (!handler.hasMessages(31)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestReadDstSetting() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstSetting()");
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstSetting();
        if (!handler.hasMessages(32)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }
}
