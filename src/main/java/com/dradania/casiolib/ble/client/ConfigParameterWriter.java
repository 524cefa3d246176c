/*
 * Loads a config-parameter version and a list of byte rows from asset files, then pushes them to
 * the watch over the Convoy characteristic and reports the result once to the caller's listener.
 * write() builds an instance, which registers an inner listener with
 * RemoteCasioWatchFeaturesService, and run() enables Convoy notification. Each GATT callback then
 * moves a state machine through INIT, WRITE_DATA, WRITE_VERSION and CLOSE. Every row sent is
 * checked against the next Convoy notification, and a mismatch resends it within RETRY_COUNT
 * attempts. A timeout under TASK_KEY closes the exchange when no notification arrives in time, and
 * finish() unregisters the listener and calls the caller's listener.
 */
package com.dradania.casiolib.ble.client;

import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Convoyの特定Characteristicに特定のデータを書き込むクラスです。<br>
 */
public class ConfigParameterWriter {

    /**
     * Timeout
     */
    private static final int TIMEOUT = 5000;

    /**
     * Retry count.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * タイムアウトタスクのキー
     */
    private static final String TASK_KEY = "private/config_parameter_writer";

    /**
     * State
     */
    private enum State {
        /**
         * Waiting for notification to be enabled and for the first Convoy value, which is compared
         * with the framed version.
         */
        INIT,
        /**
         * Rows are being sent one at a time, each confirmed by a matching notification.
         */
        WRITE_DATA,
        /**
         * Entered by writeConvoy once the row index passes the last row; the framed version is
         * written last.
         */
        WRITE_VERSION,
        /**
         * Teardown: close request, then notification disable, then finish.
         */
        CLOSE,
    }

    /**
     * WatchFeaturesServiceのリスナー
     */
    private final RemoteWatchFeatureServiceListener mWatchFeaturesServiceListener = new RemoteWatchFeatureServiceListener();

    /**
     * Set by the first finish() call so the listener is notified a single time.
     */
    private final AtomicBoolean mFinish = new AtomicBoolean(false);
    private final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener mListener;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final GattClientService mGattClientService;
    private final List<byte[]> mData;
    private final byte[] mVersion;
    /**
     * Total bytes over all rows, sent in the opening data request; for example, rows of 3 and 5
     * bytes give 8.
     */
    private final int mDataLength;

    /**
     * 非公開コンストラクタ
     *
     * @param gattClientService GattClientService
     * @param listener リスナー
     */
    private ConfigParameterWriter(GattClientService gattClientService, RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener) {
        super();

        mListener = listener;

        CasioLibConfig config = CasioLib.getInstance().getConfig();
        // GattClientService is passed where loadVersion expects a Context, so the assets are read
        // through it.
        mVersion = loadVersion(gattClientService, config.mConfigParameterVersionFilePath);
        mData = loadData(gattClientService, config.mConfigParameterDataFilePath);
        // With no data the length is 0, but run() then fails before anything is sent.
        if (mData == null) {
            mDataLength = 0;
        } else {
            int length = 0;
            for (byte[] data : mData) {
                length += data.length;
            }
            mDataLength = length;
        }

        mGattClientService = gattClientService;
        mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        // A null service is tolerated here; run() then ends with failure.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeaturesServiceListener);
        }
    }

    /**
     * 指定のCharacteristicにコンフィグパラメータを書き込みます。
     *
     * @param gattClientService GattClientService
     * @param listener 書き込み結果のリスナー
     */
    public static void write(GattClientService gattClientService, RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener) {
        new ConfigParameterWriter(gattClientService, listener).run();
    }

    /**
     * コンフィグパラメータの書き込み処理を終了します。
     *
     * @param success 成否
     */
    private void finish(boolean success) {
        // getAndSet makes only the first caller proceed, so a late timeout or callback after
        // completion is ignored.
        boolean isFinish = mFinish.getAndSet(true);
        if (!isFinish) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter finish() success=" + success);
            // Drops any pending timeout so it cannot fire close() after the result is reported.
            mGattClientService.cancel(TASK_KEY);
            if (mWatchFeaturesService != null) {
                mWatchFeaturesService.removeListener(mWatchFeaturesServiceListener);
            }
            mListener.onWriteConvoyData(success);
        }
    }

    /**
     * コンフィグパラメータ書き込みを開始します。
     */
    private void run() {
        // Any missing input or service fails at once without touching the watch.
        if (mVersion == null || mData == null || mWatchFeaturesService == null) {
            finish(false);
            return;
        }

        // Convoyの通知を有効にする
        mWatchFeaturesServiceListener.setState(State.INIT);
        // The result arrives in onWriteConvoyCcc, which sees INIT and sends the data request.
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(true);
    }

    /**
     * コンフィグパラメータバージョンファイルを読み込みます。
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @return バージョンデータ
     */
    private static byte[] loadVersion(Context context, String fileName) {
        // A missing path yields null, which makes run() fail.
        if (fileName == null) {
            return null;
        }

        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, fileName);
            String line = reader.readLine();
            if (line != null) {
                // Only the first line is read, as comma-separated decimals in the byte range -128
                // to 127; "1,2,3" gives {1,2,3}, while "200" throws and the method returns null.
                String[] values = line.split(",");
                byte[] bytes = new byte[values.length];
                for (int i = 0; i < values.length; i++) {
                    bytes[i] = Byte.parseByte(values[i]);
                }
                return bytes;
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return null;
    }

    /**
     * コンフィグパラメータデータファイルを読み込みます。
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @return コンフィグパラメータデータ
     */
    private static List<byte[]> loadData(Context context, String fileName) {
        if (fileName == null) {
            return null;
        }

        // Rows are kept in file order; their positions decide the offsets that getDataValue writes
        // into each frame.
        List<byte[]> configDataList = new ArrayList<byte[]>();

        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, fileName);
            String line;
            while ((line = reader.readLine()) != null) {
                // Trailing commas are stripped, so "0x10,0x20," parses as two values.
                while (line.endsWith(",")) {
                    line = line.substring(0, line.length() - 1);
                }
                String[] values = line.split(",");
                try {
                    byte[] configData = new byte[values.length];
                    for (int i = 0; i < values.length; i++) {
                        // Integer.decode accepts decimal, 0x hex and leading-0 octal; the cast
                        // keeps the low 8 bits, so "0xFF" becomes -1 and "256" becomes 0.
                        configData[i] = (byte) ((int) Integer.decode(values[i]));
                    }
                    configDataList.add(configData);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            // A read error discards every row read so far and returns null.
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // An empty list is allowed; writeConvoy then finds no row and sends the version directly.
        return configDataList;
    }

    /**
     * WatchFeaturesServiceのリスナー
     */
    private class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * 状態
         */
        private State mState = null;

        /**
         * 成否
         */
        private boolean mSuccess = false;

        /**
         * 書き込んだデータのIndex
         */
        private int mDataIndex = 0;

        /**
         * Retry Count.
         */
        private int mFailedCount = 0;

        /**
         * タイムアウトタスク
         */
        private final Runnable mTimeoutTask = new Runnable() {
            // Fires when no Convoy notification arrives within TIMEOUT after a write; mSuccess
            // keeps whatever value it had.
            @Override
            public void run() {
                close(false);
            }
        };

        /**
         * コンストラクタ
         */
        public RemoteWatchFeatureServiceListener() {
            super();
        }

        /**
         * 状態をセットします。
         *
         * @param state State
         */
        public void setState(State state) {
            mState = state;
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            // A failed CCC write ends at once with failure, with no close request.
            if (status != 0) {
                mState = State.CLOSE;
                finish(false);
                return;
            }
            // In INIT, the data request carries codes 0 and 4 plus the total length; the next
            // notification is handled by onChangedConvoy in INIT.
            if (mState == State.INIT) {
                setTimeoutTask();
                mWatchFeaturesService.writeCasioDataRequestSP((byte) 0, (byte) 4, mDataLength);
            } else if (mState == State.CLOSE) {
                finish(mSuccess);
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            if (status != 0) {
                mState = State.CLOSE;
                finish(false);
                return;
            }
            // Once the close request is written, notification is turned off, which leads back to
            // onWriteConvoyCcc.
            if (mState == State.CLOSE) {
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(false);
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            // A successful write does nothing here; progress waits for the matching notification
            // in onChangedConvoy.
            if (status != 0) {
                mState = State.CLOSE;
                finish(false);
                return;
            }
        }

        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter onChangedConvoy() state=" + mState + ", value=" + Arrays.toString(value));
            // Any notification stops the running timeout; writeConvoy schedules a new one for the
            // next step.
            mGattClientService.cancel(TASK_KEY);

            if (mState == State.INIT) {
                // A current value equal to the framed version means nothing is written; mSuccess
                // makes the final finish report success.
                if (Arrays.equals(value, getVersionValue())) {
                    // バージョンが同じ場合は終了する
                    mSuccess = true;
                    close(false);
                } else {
                    // コンフィグパラメータデータの一行目を送信する
                    mState = State.WRITE_DATA;
                    mDataIndex = 0;
                    mFailedCount = 0;
                    writeConvoy();
                }
            } else if (mState == State.WRITE_DATA) {
                byte[] dataValue = getDataValue(mDataIndex);
                // The notification must equal the exact frame sent, header included.
                if (Arrays.equals(value, dataValue)) {
                    // 次の行
                    ++mDataIndex;
                    mFailedCount = 0;
                    writeConvoy();
                } else {
                    // 同じ行を送信する
                    ++mFailedCount;
                    // With RETRY_COUNT 3, mismatches 1 and 2 resend the row and mismatch 3 closes,
                    // so each row gets three sends in all.
                    if (mFailedCount < RETRY_COUNT) {
                        writeConvoy();
                    } else {
                        close(false);
                    }
                }
            } else if (mState == State.WRITE_VERSION) {
                if (Arrays.equals(value, getVersionValue())) {
                    // OK
                    mSuccess = true;
                    close(true);
                } else {
                    // やり直し
                    ++mFailedCount;
                    if (mFailedCount < RETRY_COUNT) {
                        // The index is already past the rows, so writeConvoy resends the version
                        // frame.
                        writeConvoy();
                    } else {
                        close(false);
                    }
                }
            }
        }

        /**
         * Convoyの特定Characteristicへデータを書き込みます。
         */
        private void writeConvoy() {
            // Each write restarts the timeout under the same key.
            setTimeoutTask();
            byte[] data = getDataValue(mDataIndex);
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter writeConvoy() data=" + Arrays.toString(data));
            // getDataValue returns null past the last row, which is how the data phase ends.
            if (data == null) {
                mState = State.WRITE_VERSION;
                mWatchFeaturesService.writeCasioConvoy(getVersionValue());
            } else {
                mWatchFeaturesService.writeCasioConvoy(data);
            }
        }

        /**
         * 書き込むバージョンを取得します。
         *
         * @return バージョンデータ
         */
        private byte[] getVersionValue() {
            // A leading 1 marks the version frame; a version {2,5} becomes {1,2,5}.
            byte[] bytes = new byte[mVersion.length + 1];
            System.arraycopy(mVersion, 0, bytes, 1, mVersion.length);
            bytes[0] = 1;
            return bytes;
        }

        /**
         * 書き込むデータを取得します。
         *
         * @param dataIndex データのIndex
         * @return コンフィグパラメータデータ
         */
        private byte[] getDataValue(int dataIndex) {
            // An out-of-range index returns null, and writeConvoy takes that as the signal to send
            // the version.
            if ((dataIndex < 0) || (mData.size() <= dataIndex)) {
                return null;
            }
            int offset = 0;
            // The offset is the byte count of all earlier rows; with two rows of 16 bytes, index 2
            // starts at 32.
            for (int i = 0; i < dataIndex; ++i) {
                offset += mData.get(i).length;
            }
            byte[] data = mData.get(dataIndex);
            byte[] bytes = new byte[data.length + 4];
            System.arraycopy(data, 0, bytes, 4, data.length);
            bytes[0] = 0;
            // Offset is little-endian in 16 bits, so 300 gives 0x2C then 0x01; the length byte
            // keeps only the low 8 bits of the row size.
            bytes[1] = (byte) (offset & 0xFF);
            bytes[2] = (byte) (offset >>> 8 & 0xFF);
            bytes[3] = (byte) (data.length & 0xFF);
            return bytes;
        }

        /**
         * コンフィグパラメータの書き込み処理を終了します。
         *
         * @param success 成否
         */
        private void close(boolean success) {
            // Code 4 reports success and 3 failure to the watch; the reply comes through
            // onWriteDataRequestSP, which continues the teardown.
            int result = (success ? 4 : 3);
            mState = State.CLOSE;
            mWatchFeaturesService.writeCasioDataRequestSP((byte) result, (byte) 4, 0);
        }

        /**
         * タイムアウトタスクを登録します。
         */
        private void setTimeoutTask() {
            // Every call reuses TASK_KEY, the same key that finish() cancels.
            mGattClientService.schedule(TASK_KEY, mTimeoutTask, TIMEOUT);
        }
    }
}
