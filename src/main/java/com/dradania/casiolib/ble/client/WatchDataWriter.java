/*
 * Sends course, POI and CEP data to a watch over two GATT characteristics, and can also ask the
 * watch to delete its course data. The data-request channel (DRSP) carries transaction commands
 * and the convoy channel carries parameters and data pieces. An entry point calls init, which
 * starts a HandlerThread and registers the listener. Each phase (condition read, single-item
 * write, list write, delete) then installs a fresh Handler in mCurrentHandler;
 * WatchFeatureServiceListener turns GATT callbacks and watch notifications into message codes on
 * that handler, which answers each with the next request. Every write phase enables DRSP then
 * convoy notifications, disables them in reverse order at its end, and hands its WriteState to an
 * IOnWriteCallback that either chains the next phase (course list, then condition read, then CEP)
 * or calls finish. WriteData does the framing: sectors starting at the watch's offset, 256-byte
 * inverted blocks with a CRC, and MTU-sized pieces.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPFileUploader;
import com.dradania.casiolib.airdata.course.CourseData;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.casio.crc.CalcCrcApi;

/**
 * The constructor only stores collaborators. The looper, the listener and cancel-interface
 * registrations and the result info are created by init or deleteCourseData and released by
 * finish, which must therefore run only after one of those.
 */
public class WatchDataWriter {

    /**
     * Completion hook of the caller. It is invoked directly when an entry point or init rejects
     * the request before anything is set up, and otherwise from finish after teardown.
     */
    public interface IWriteCallback {

        public void onFinish();
    }

    /**
     * How long a handler waits for the watch's next notification after a step that expects one.
     * When it expires, the queued MSG_INTERRUPT_NORMAL cancels the transfer with a fail-reason
     * write; the arrival of the expected notification removes it.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);

    /**
     * Longer wait posted after the last piece of a sector has been sent and no further block
     * exists, giving the watch time for its sector-end confirmation before the transfer is
     * cancelled normally.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(30);

    /**
     * Deadline for a GATT read, write or descriptor callback. Each request helper posts
     * MSG_INTERRUPT_ABNORMAL with this delay, and the listener's callHandler removes it as soon as
     * any callback arrives.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);

    /**
     * Delay in milliseconds between consecutive convoy pieces, applied through postDelayed after
     * the previous piece's write has completed, so pieces never overlap.
     */
    private static final int WRITE_CONVOY_DATA_INTERVAL = 50;

    /**
     * Payload bytes per block before framing. setWriteData appends a 2-byte CRC, so a full block
     * is 258 bytes before it is cut into MTU-sized pieces.
     */
    private static final int MAX_WRITE_DATA_SIZE = 256;

    /**
     * Resends of one block the watch may request. The counter resets only when setWriteData builds
     * a new block, so the second request for the same block fails and aborts the transfer.
     */
    private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;

    /**
     * Restarts allowed per sector. The counter resets in onSectorEnd, so the second restart
     * request before a sector is confirmed fails and aborts the transfer.
     */
    private static final int MAX_RESTART_SECTOR_COUNT = 1;

    /**
     * Pairs each kind of payload with the global data type reported to listeners and the DRSP
     * category byte written to and matched against the watch. COURSE_HEADER, POI and POI_HEADER
     * share COURSE as their global type and differ only in category.
     */
    private enum WriteWatchDataType {

        COURSE(WatchDataManager.WatchDataType.COURSE, (byte) 22, 0),

        COURSE_HEADER(WatchDataManager.WatchDataType.COURSE, (byte) 21, 0),
        POI(WatchDataManager.WatchDataType.COURSE, (byte) 20, 0),

        POI_HEADER(WatchDataManager.WatchDataType.COURSE, (byte) 19, 0),

        CEP(WatchDataManager.WatchDataType.CEP, (byte) 24, 0);

        private WriteWatchDataType(WatchDataManager.WatchDataType aType, byte aDrspCategories, int aTimeoutMinute) {
            mType = aType;
            mDrspCategories = aDrspCategories;
            mTimeoutMinute = aTimeoutMinute;
        }

        public WatchDataManager.WatchDataType getGlobalType() {
            return mType;
        }

        public byte getDrspCategories() {
            return mDrspCategories;
        }

        /**
         * Every constant passes 0 here. The value is forwarded as the last argument of
         * createFromAirDataInformation.
         */
        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }

        /**
         * Linear search in declaration order returning the first match. COURSE therefore wins over
         * the header and POI constants for the COURSE global type, and reordering the constants
         * would change the result. An unknown type yields null, which writeWatchData rejects.
         */
        public static WriteWatchDataType getWriteWatchDataTypeFrom(WatchDataManager.WatchDataType aType) {
            for (WriteWatchDataType type : values()) {
                if (type.getGlobalType() == aType) {
                    return type;
                }
            }
            return null;
        }

        private final WatchDataManager.WatchDataType mType;

        private final byte mDrspCategories;

        private final int mTimeoutMinute;
    }

    /**
     * Decides what a completed connection-parameter write leads to. START is set once air data
     * information was written (or, in the list writer, once the start state is accepted), END
     * after the all-data confirmation or end-transaction write, and FAIL after a fail reason.
     * Null, before any of these, makes that completion an abnormal interrupt.
     */
    private enum WriteConnectionParameterState {

        START,

        END,

        FAIL;
    }

    /**
     * Outcome kept by a write handler and passed to IOnWriteCallback. WRITING is the initial
     * value, COMPLETED is set on the watch's end transaction, CANCEL_NORMAL on a watch timeout or
     * user cancel, and CANCEL_ABNORMAL on a GATT failure, bad data or a watch fail reason.
     */
    private enum WriteState {

        WRITING,

        COMPLETED,

        CANCEL_NORMAL,

        CANCEL_ABNORMAL;
    }

    /**
     * Cuts one payload into sectors, blocks and pieces and tracks the cursor through them. Only
     * handler code calls it. setCurrentParameter must run before the transaction methods, because
     * the sector list stays empty until then and every getter returns null.
     */
    private static class WriteData {

        /**
         * Sectors still to be confirmed. Index 0 is the one being sent; onSectorEnd removes it
         * when the watch confirms it.
         */
        private final List<byte[]> mSectorDataList = new ArrayList<>();

        /**
         * Whole payload. A null argument to the constructor becomes an empty array, which later
         * yields no sectors, so the handler aborts at the size check.
         */
        private byte[] mAllData;

        /**
         * Index of the current 256-byte block within sector 0. It is -1 after a sector end or
         * restart, so the next onRestartTransaction lands on block 0.
         */
        private int mCountInSector = 0;

        /**
         * Current block exactly as sent: the inverted payload plus 2 CRC bytes. Null when no block
         * is built or the sector has run out.
         */
        private byte[] mWriteData = null;

        /**
         * Bytes per convoy piece, derived from the negotiated MTU in setCurrentParameter. The
         * initial 1 only guards against a zero divisor-like step before parameters arrive.
         */
        private int mMtuSize = 1;

        /**
         * Number of pieces of mWriteData already returned by getWriteDataInMtu.
         * onRequestForSameData resets it to 0 to resend the block.
         */
        private int mCountInWriteData = 0;

        /**
         * Resend requests for the current block, compared against MAX_REQUEST_FOR_SAME_DATA_COUNT.
         */
        private int mRequestForSameDataCount = 0;

        /**
         * Restart requests for the current sector, compared against MAX_RESTART_SECTOR_COUNT.
         */
        private int mRestartSectorCount = 0;

        /**
         * Bytes from the first unsent sector to the end of the payload. Used as the progress
         * denominator.
         */
        private long mWriteAllDataSize = 0;

        public WriteData(byte[] AllData) {
            mAllData = AllData != null ? AllData : new byte[0];
        }

        public void setData(byte[] aAllData) {
            mAllData = aAllData;
        }

        /**
         * Applies the watch's current parameters. Piece size is the MTU capped by
         * getMaxMtuSizeForAirData, minus 4, with a minimum of 1, and the payload from sector
         * aOffsetSector onward is cut into sectors. Example: MTU 247 with a cap not below it,
         * 4096-byte sectors, offset 1 and a 10000-byte payload give 243-byte pieces, sectors of
         * 4096 and 1808 bytes, and mWriteAllDataSize 5904.
         */
        public void setCurrentParameter(int aMtuSize, long aDataSizeOf1Sector, long aOffsetSector) {

            mMtuSize = Math.max(Math.min(aMtuSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 1 * 4, 1);

            // Split the data following the already written sectors into sectors
            mSectorDataList.clear();
            // Stops at the first sector whose start is at or past the end of the payload. An
            // offset beyond the data therefore leaves the list empty.
            for (long sectorIndex = aOffsetSector; ; sectorIndex++) {
                long currentOffset = aDataSizeOf1Sector * sectorIndex;
                long restLength = mAllData.length - currentOffset;
                if (restLength <= 0) {
                    break;
                }
                // The last sector is shorter when the payload is not a multiple of the sector
                // size.
                byte[] sectorData = new byte[(int) Math.min(aDataSizeOf1Sector, restLength)];
                System.arraycopy(mAllData, (int) currentOffset, sectorData, 0, sectorData.length);
                mSectorDataList.add(sectorData);
            }

            // Can be zero or negative when the offset covers the whole payload. The handlers check
            // the matching value computed from mTotalDataLength and abort in that case.
            mWriteAllDataSize = mAllData.length - aDataSizeOf1Sector * aOffsetSector;
        }

        /**
         * Debug trace of the cursor fields on entry to and exit from each transaction step; it
         * reads state only.
         */
        private void log(String aMethodName, boolean aIsEntry) {
            StringBuilder builder = new StringBuilder();
            builder.append("WatchDataWriter - WriteData#");
            builder.append(aMethodName);
            builder.append(aIsEntry ? "() [in]" : "() [out]");
            builder.append(" sectorDataList.size=");
            builder.append(mSectorDataList.size());
            if (!mSectorDataList.isEmpty()) {
                builder.append(", sectorData.length=");
                builder.append(mSectorDataList.get(0).length);
            }
            builder.append(", countInSector=");
            builder.append(mCountInSector);
            builder.append(", writeData.length=");
            builder.append(mWriteData != null ? mWriteData.length : -1);
            builder.append(", countInWriteData=");
            builder.append(mCountInWriteData);
            Log.d(Log.Tag.BLUETOOTH, builder.toString());
        }

        /**
         * Tells the handler whether another sector follows the one just confirmed.
         */
        public boolean hasSectorData() {
            return !mSectorDataList.isEmpty();
        }

        /**
         * Called when the watch starts the data transaction. It builds block 0 of the head sector
         * and rewinds the piece cursor.
         */
        public void onStartTransaction() {
            log("onStartTransaction", true);
            mCountInSector = 0;
            setWriteData();
            log("onStartTransaction", false);
        }

        /**
         * Advances to the next block of the head sector. After onSectorEnd or onRestartSector the
         * index is -1, so this builds block 0 of the new or restarted sector.
         */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);
            ++mCountInSector;
            setWriteData();
            log("onRestartTransaction", false);
        }

        /**
         * Rewinds the piece cursor so the whole current block is sent again from its first piece.
         * It returns false once the count for this block exceeds MAX_REQUEST_FOR_SAME_DATA_COUNT,
         * that is on the second request.
         */
        public boolean onRequestForSameData() {
            log("onRequestForSameData", true);

            ++mRequestForSameDataCount;
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < mRequestForSameDataCount) {
                return false;
            }

            mCountInWriteData = 0;
            log("onRequestForSameData", false);
            return true;
        }

        /**
         * Accepts a sector end only if the current block is the sector's last and all its pieces
         * were handed out; it then drops the head sector. Example: in a 600-byte sector, block 2
         * starts at 512 and holds 88 bytes (90 with the CRC); with 243-byte pieces one
         * getWriteDataInMtu call leaves 90 - 243 not positive, so the check passes. It returns
         * false on an empty list, a missing block, an earlier block or unsent pieces.
         */
        public boolean onSectorEnd() {
            log("onSectorEnd", true);
            final byte[] currentSectorData;

            if (mSectorDataList.isEmpty()) {
                return false;
            }

            currentSectorData = mSectorDataList.get(0);
            int currentIndex = mCountInSector * MAX_WRITE_DATA_SIZE;
            int restLength = (int) (currentSectorData.length - currentIndex);
            // With the block index past the end of the sector there is nothing left to verify, and
            // the sector is accepted.
            if (restLength > 0) {
                final byte[] sectorWriteData = mWriteData;
                if (sectorWriteData == null || sectorWriteData.length - 2 < restLength) {
                    return false;
                } else if (sectorWriteData.length - mMtuSize * mCountInWriteData > 0) {
                    return false;
                }
            }

            mSectorDataList.remove(0);
            // -1 makes the next onRestartTransaction start the new head sector at block 0. The
            // restart counter is cleared as well, because it counts per sector.
            mCountInSector = -1;
            mWriteData = null;
            log("onSectorEnd", false);
            mRestartSectorCount = 0;
            return true;
        }

        /**
         * Returns false once restarts for this sector exceed MAX_RESTART_SECTOR_COUNT. Otherwise
         * it drops the current block and sets the index to -1, so the next onRestartTransaction
         * resends the head sector from block 0. The sector itself stays in the list.
         */
        public boolean onRestartSector() {
            log("onRestartSector", true);

            ++mRestartSectorCount;
            if (MAX_RESTART_SECTOR_COUNT < mRestartSectorCount) {
                return false;
            }

            mCountInSector = -1;
            mWriteData = null;
            log("onRestartSector", false);
            return true;
        }

        /**
         * Runs when the watch confirms all data. It first closes the sector whose block is still
         * held, then tries to close a single remaining sector. It succeeds only if the sector list
         * ends up empty; leftover sectors make the handler abort abnormally.
         */
        public boolean onConfirmationAllData() {
            log("onConfirmationAllData", true);

            if (mWriteData != null) {
                if (!onSectorEnd()) {
                    return false;
                }
            }

            // Reached with mWriteData null, so onSectorEnd succeeds here only when the block index
            // already lies past the sector's end.
            if (mSectorDataList.size() == 1) {
                if (!onSectorEnd()) {
                    return false;
                }
            }

            if (!mSectorDataList.isEmpty()) {
                return false;
            }
            log("onConfirmationAllData", false);
            return true;
        }

        /**
         * Builds block mCountInSector of the head sector and resets the piece cursor and the
         * same-data counter. It leaves mWriteData null when the list is empty or the index lies
         * past the sector end. A 600-byte sector has blocks at 0, 256 and 512, which are 258, 258
         * and 90 bytes long with the CRC.
         */
        private void setWriteData() {
            mWriteData = null;
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;

            final byte[] currentSectorData;
            if (mSectorDataList.isEmpty()) {
                return;
            }
            currentSectorData = mSectorDataList.get(0);
            int currentIndex = mCountInSector * MAX_WRITE_DATA_SIZE;
            int restLength = currentSectorData.length - currentIndex;
            if (restLength <= 0) {
                return;
            }

            // Two extra bytes at the end receive the CRC.
            byte[] writeData = new byte[Math.min(MAX_WRITE_DATA_SIZE, restLength) + 2];
            System.arraycopy(currentSectorData, currentIndex, writeData, 0, writeData.length - 2);

            // The payload is sent bit-inverted, followed by its CRC (low byte first)
            for (int index = 0; index < writeData.length - 2; index++) {
                writeData[index] = (byte) ~writeData[index];
            }

            // The CRC covers the already inverted bytes, not the original payload, and is computed
            // over the payload length only.
            int crc = CalcCrcApi.crc(writeData.length - 2, writeData);
            writeData[writeData.length - 2] = (byte) (crc & 0XFF);
            writeData[writeData.length - 1] = (byte) (crc >>> 8 & 0XFF);

            mWriteData = writeData;
        }

        /**
         * Returns the next slice of mWriteData of at most mMtuSize bytes and advances the cursor.
         * It returns null when no block is built or the whole block has been handed out. A
         * 258-byte block with 243-byte pieces yields 243 bytes, then 15 bytes, then null, which
         * tells the handler to build the next block.
         */
        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);

            final byte[] writeDataInMtu;
            if (mWriteData == null) {
                return null;
            }
            int currentIndex = mMtuSize * mCountInWriteData;
            int restLength = mWriteData.length - currentIndex;
            if (restLength > 0) {
                writeDataInMtu = new byte[Math.min(mMtuSize, restLength)];
                System.arraycopy(mWriteData, currentIndex, writeDataInMtu, 0, writeDataInMtu.length);
            } else {
                return null;
            }

            ++mCountInWriteData;
            log("getWriteDataInMtu", false);

            return writeDataInMtu;
        }

        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }

        /**
         * Progress numerator: mWriteAllDataSize minus the bytes of sectors not yet confirmed, so
         * it moves in whole sectors. With 5904 bytes split into 4096 and 1808, it reads 0 until
         * the first sector end and 4096 afterwards.
         */
        public long getWriteFinishedDataSize() {
            long restDataSize = 0;

            for(byte[] sectorData : mSectorDataList) {
                restDataSize += sectorData.length;
            }

            return mWriteAllDataSize - restDataSize;
        }
    }

    /**
     * One item to send: its type, its payload, the length declared to the watch and whether it
     * drives progress events. WriteData splits mData itself, while mTotalDataLength is what the
     * information write and the remaining-size check use.
     */
    private static class WriteDataInfo {

        public WriteWatchDataType mDataType;

        public byte[] mData;

        public long mTotalDataLength;

        public boolean mUpdateProgress;

        /**
         * Both acceptor values are passed unchanged into createFromAirDataInformation; no item in
         * this class sets other values.
         */
        public int mAcceptor1 = 250;

        public int mAcceptor2 = 245;
    }

    /**
     * Holds a copy of the watch condition bytes and reads single fields through the static parsers
     * of RemoteCasioWatchFeaturesService.
     */
    private static class ConditionDataInfo {

        private byte[] mWatchConditionValue;

        public void setWatchCondition(byte[] aWatchCondition) {
            // The copy keeps later changes to the caller's array from affecting the parsed values.
            // loadConditionData passes only non-null arrays here.
            mWatchConditionValue = Arrays.copyOf(aWatchCondition, aWatchCondition.length);
        }

        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        public boolean isWatchConditionNeedEphemerisData() {
            return RemoteCasioWatchFeaturesService.isWatchConditionNeedEphemerisData(mWatchConditionValue);
        }
    }

    /**
     * Decoded DRSP notification, sent as Message.obj so that the list writer can tell the outer
     * category from the item's category.
     */
    private static class DataRequestSPData {

        private final byte mCommands;

        private final byte mCategories;

        public DataRequestSPData(byte aCommands, byte aCategories) {
            mCommands = aCommands;
            mCategories = aCategories;
        }

        public byte getCommands() {
            return mCommands;
        }

        public byte getCategories() {
            return mCategories;
        }
    }

    /**
     * Receives the parsed condition, or null when the read failed or timed out.
     */
    private interface IOnLoadConditionDataCallback {

        public void onLoad(ConditionDataInfo aConditionInfo);
    }

    /**
     * Receives the final WriteState of a handler phase after that handler has marked itself
     * closed.
     */
    private interface IOnWriteCallback {

        public void onWrite(WriteState state);
    }


    /**
     * Abnormal interrupt. The listener also uses it as the sentinel for "no completion code
     * armed", so an unmatched write callback turns into an abnormal interrupt.
     */
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /**
     * Normal interrupt. It is posted with a delay as the watch timeout, and immediately on a user
     * cancel or a refused start.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;

    /**
     * Queued by mWatchDataUserInterface with the cancelled global data type as obj.
     */
    private static final int MSG_USER_WATCH_DATA_CANCEL_REQUEST = 93;

    /**
     * Codes 50 to 56 come from DRSP notifications sent by the watch, mapped from the command byte
     * in onChangedDataRequestSP.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;

    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 51;

    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 52;

    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 53;

    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 54;

    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 55;

    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 56;

    /**
     * Codes 57 to 60 come from convoy notifications, mapped from the kind-of-data byte in
     * onChangedConvoy.
     */
    private static final int MSG_CHANGED_CONVOY_START_STATE = 57;

    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 58;

    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 59;

    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 60;

    /**
     * Codes below 20 report completion of this class's own GATT writes and the condition read.
     * They are taken from the one-time slot or queues that the request helpers fill before each
     * write.
     */
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;

    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 4;

    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 5;

    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 6;

    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 7;

    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 8;

    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 9;

    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 10;

    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 11;

    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 12;

    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 13;

    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;

    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;

    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;

    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;

    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;


    private final GattClientService mGattClientService;

    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    private final BluetoothDevice mDevice;

    private final IWriteCallback mCallback;

    /**
     * When true, the single-item writer echoes the watch's connection parameter back outside the
     * START state instead of sending the finish-transfer parameter. The list writer ignores it.
     */
    private final boolean mOnConfiguration;

    /**
     * Looper of the current run's HandlerThread. Every handler of the run is built on it, and
     * finish quits it, which discards messages still queued.
     */
    private volatile Looper mHandlerThreadLooper;

    /**
     * Bridges GATT callbacks, which arrive outside the handler thread, to mCurrentHandler.
     * Completion codes for this class's own writes are armed before each write and consumed by the
     * matching callback, so the code order must match the write order.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * Only DRSP notifications with this category are translated. -1, the initial value, lets
         * every category through; all categories used here are positive bytes, so the < 0 test
         * means "no filter".
         */
        private volatile byte mTargetDataRequestSPCategories = -1;

        /**
         * Single slot shared by the DRSP and convoy CCC writes. This works because the flow issues
         * each CCC write only after the previous one has completed.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;

        /**
         * FIFO of completion codes for DRSP writes, consumed one per write callback in write
         * order.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();

        /**
         * FIFO of completion codes for convoy writes (pieces, information, fail reason, connection
         * parameter), consumed one per write callback.
         */
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

        public void setTargetDataRequestSPCategories(byte aDataRequestSPCategories) {
            mTargetDataRequestSPCategories = aDataRequestSPCategories;
        }

        /**
         * Guards the CCC slot and both queues, because arming runs on the caller or handler thread
         * and consumption runs on the GATT callback thread.
         */
        private final Object mCallbackMsgLock = new Object();

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }


        /**
         * Returns the armed code and resets the slot to the sentinel, so a duplicate or unexpected
         * CCC callback is dropped by the callers below.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int msgCopy = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return msgCopy;
            }
        }

        /**
         * CCC callbacks with no armed code are ignored instead of being treated as failures.
         */
        @Override
        public void onWriteDataRequestSPCcc(int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSPCcc state=" + aState + ", msg=" + msg);
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aState, msg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        /**
         * An empty queue yields MSG_INTERRUPT_ABNORMAL, so a DRSP write callback that nobody armed
         * aborts the current handler.
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int msg = mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty() ? MSG_INTERRUPT_ABNORMAL : mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                return msg;
            }
        }

        /**
         * A failed state is passed on, and callHandler turns it into an abnormal interrupt. For an
         * abort write the forced success keeps the teardown going into the convoy CCC disable
         * instead of starting another abnormal round.
         */
        @Override
        public void onWriteDataRequestSP(int aState) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSP state=" + aState + ", msg=" + msg);
            // A written abort transaction is always treated as successful
            callHandler(msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION ? BluetoothGatt.GATT_SUCCESS : aState, msg);
        }

        /**
         * Translates a watch command byte into a MSG_CHANGED_DRSP_ code; the decoded data goes
         * along as obj. A filtered-out category or an unlisted command byte, such as 1, 3 or 8,
         * becomes MSG_INTERRUPT_ABNORMAL.
         */
        @Override
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aMaxTimeout, int aInstructionTimeout) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedDataRequestSP commands=" + aCommands + ", categories=" + aCategories + ", target-categories=" + mTargetDataRequestSPCategories);

            DataRequestSPData dataRequestSPData = new DataRequestSPData(aCommands, aCategories);
            int msg = MSG_INTERRUPT_ABNORMAL;
            if (mTargetDataRequestSPCategories < 0 || dataRequestSPData.getCategories() == mTargetDataRequestSPCategories) {
                byte targetCommand = dataRequestSPData.getCommands();
                if (targetCommand == 0) {
                    msg = MSG_CHANGED_DRSP_START_TRANSACTION;
                } else if (targetCommand == 2) {
                    msg = MSG_CHANGED_DRSP_RESTART_TRANSACTION;
                } else if (targetCommand == 4) {
                    msg = MSG_CHANGED_DRSP_END_TRANSACTION;
                } else if (targetCommand == 5) {
                    msg = MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA;
                } else if (targetCommand == 6) {
                    msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
                } else if (targetCommand == 7) {
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                } else if (targetCommand == 9) {
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                }
            }

            callHandler(BluetoothGatt.GATT_SUCCESS, msg, dataRequestSPData);
        }

        @Override
        public void onWriteConvoyCcc(int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoyCcc state=" + aState + ", msg=" + msg);
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aState, msg);
            }
        }

        /**
         * Maps kinds 0, 2, 3 and 4 to MSG_CHANGED_CONVOY_ codes, with the parsed data as obj. Any
         * other kind aborts abnormally.
         */
        @Override
        public void onChangedConvoy(byte[] aConvoyData) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedConvoy value=" + CasioLibUtil.toHaxString(aConvoyData));
            RemoteCasioWatchFeaturesService.ConvoyData convoyData = new RemoteCasioWatchFeaturesService.ConvoyData(aConvoyData);

            int msg;
            switch (convoyData.getKindOfData()) {
                case 0:
                    msg = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 2:
                    msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER;
                    break;
                case 3:
                    msg = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                case 4:
                    msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                default:
                    msg = MSG_INTERRUPT_ABNORMAL;
            }

            callHandler(BluetoothGatt.GATT_SUCCESS, msg, convoyData);
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int msg = mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty() ? MSG_INTERRUPT_ABNORMAL : mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                return msg;
            }
        }

        /**
         * Pops the convoy queue, so every convoy write must be armed exactly once before it is
         * issued, or later completions shift onto the wrong codes.
         */
        @Override
        public void onWriteConvoy(int aState) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoy state=" + aState + ", msg=" + msg);
            callHandler(aState, msg);
        }

        /**
         * The raw bytes go as obj. A failed read becomes an abnormal interrupt, which
         * loadConditionData reports as a null condition.
         */
        @Override
        public void onReadWatchCondition(int aState, byte[] aWatchCondition) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onReadWatchCondition state=" + aState + ", value=" + CasioLibUtil.toHaxString(aWatchCondition));
            callHandler(aState, MSG_FINISH_READ_WATCH_CONDITION, aWatchCondition);
        }

        private void callHandler(int aState, int aMsg) {
            callHandler(aState, aMsg, null);
        }

        /**
         * First removes any queued MSG_INTERRUPT_ABNORMAL, which cancels the 10-second timeout
         * armed by the request helper. A non-success state replaces the code with
         * MSG_INTERRUPT_ABNORMAL. With no handler installed, the callback is dropped.
         */
        private void callHandler(int aState, int aMsg, Object aObj) {
            if (aMsg == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - callHandler interrupt abnormal.");
            }
            Handler currentHandler = mCurrentHandler;
            if (currentHandler != null) {
                currentHandler.removeMessages(MSG_INTERRUPT_ABNORMAL);
                if (aState == BluetoothGatt.GATT_SUCCESS) {
                    if (aObj == null) {
                        currentHandler.sendEmptyMessage(aMsg);
                    } else {
                        currentHandler.sendMessage(currentHandler.obtainMessage(aMsg, aObj));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter is failed. what=" + aMsg);
                    currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }
    }

    /**
     * Receives cancel requests from GattClientService for any device. Only those for mDevice are
     * forwarded, with the data type as obj, to whichever handler is current.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {

        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType aWatchDataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWatchDataTransmitCancelRequest() device=" + device + ", type=" + aWatchDataType);
            if (mDevice.equals(device)) {
                Handler currentHandler = mCurrentHandler;
                if (currentHandler != null) {
                    currentHandler.sendMessage(currentHandler.obtainMessage(MSG_USER_WATCH_DATA_CANCEL_REQUEST, aWatchDataType));
                }
            }
        }
    };

    /**
     * Handler of the current phase; loadConditionData, each writeData and deleteCourseData replace
     * it. Each handler sets its mClose before calling its callback, so delayed messages still
     * queued for an old handler are ignored once the next phase takes over.
     */
    private volatile Handler mCurrentHandler = null;

    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /**
     * Package-private variant that exposes onConfiguration; the public constructor passes false.
     */
    WatchDataWriter(GattClientService gattService, BluetoothDevice device, IWriteCallback callback, boolean onConfiguration) {
        mGattClientService = gattService;
        mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        mDevice = device;
        mCallback = callback;
        mOnConfiguration = onConfiguration;
    }

    public WatchDataWriter(GattClientService gattService, BluetoothDevice device, IWriteCallback callback) {
        this(gattService, device, callback, false);
    }

    /**
     * Lets only the first transmit-completed event through. finish's fallback failure event is
     * therefore dropped once a success or a specific failure has been reported.
     */
    private volatile boolean mNotifyCompleteEvent = false;

    /**
     * Data type that finish uses for its fallback failure event. It stays null when the request
     * was rejected before a type was chosen.
     */
    private volatile WriteWatchDataType mNotifyCompleteEventDataType = null;

    /**
     * Created in init for the device's type. The handlers record the MTU, restart counts, start
     * reasons and the sequence result in it.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    /**
     * Checks the feature service and the device, calling onFinish directly on failure instead of
     * finish because nothing is set up yet. It then starts the HandlerThread and registers the
     * cancel interface and the listener, which finish removes again.
     */
    private boolean init() {

        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() not found CASIO Watch Features Service.");
            mCallback.onFinish();
            return false;
        }

        if (mDevice == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() BluetoothDevice is null.");
            mCallback.onFinish();
            return false;
        }

        // Each run gets its own thread; finish quits its looper.
        HandlerThread handlerThread = new HandlerThread("watchdata-writer-handler");
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();

        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mGattClientService.getWatchInfo(mDevice).getDeviceType());
        return true;
    }

    /**
     * Without a group name, a COURSE request ends in the unsupported branch of the overload below.
     */
    public void writeWatchData(WatchDataManager.WatchDataType dataType) {
        writeWatchData(dataType, null);
    }

    /**
     * COURSE with a group name loads course data and optional POI data and continues through
     * preWriteCourseData. CEP goes straight to the condition read. Any other combination finishes
     * as unsupported after init. Later steps run from upload and handler callbacks after this
     * method returns.
     */
    public void writeWatchData(WatchDataManager.WatchDataType dataType, String groupName) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() type=" + dataType + ", group=" + groupName);
        WriteWatchDataType watchDataType = WriteWatchDataType.getWriteWatchDataTypeFrom(dataType);
        if (watchDataType == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data type. type=" + dataType);
            mCallback.onFinish();
            return;
        }

        if (!init()) {
            return;
        }

        // Setting the completion type before loading lets finish report a COURSE failure if
        // loading fails.
        if (watchDataType == WriteWatchDataType.COURSE && groupName != null) {
            mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
            CourseData.DataInfo courseDataInfo = CourseData.getCourseDataInfo(groupName);
            if (courseDataInfo == null) {
                Log.w(Log.Tag.BLUETOOTH, "failed load course data.");
                finish();
                return;
            }
            // POI data is optional. Missing POI info passes null arrays and zero lengths, and
            // writeCourseData then sends only the course data and header.
            CourseData.DataInfo poiDataInfo = CourseData.getPOIDataInfo(groupName);
            byte[] headerData = courseDataInfo.mHeaderData;
            int headerDataLength = courseDataInfo.mHeaderDataLength;
            byte[] data = courseDataInfo.mData;
            int dataLength = courseDataInfo.mDataLength;
            byte[] poiHeaderData = poiDataInfo == null ? null : poiDataInfo.mHeaderData;
            int poiHeaderDataLength = poiDataInfo == null ? 0 : poiDataInfo.mHeaderDataLength;
            byte[] poiData = poiDataInfo != null ? poiDataInfo.mData : null;
            int poiDataLength = poiDataInfo == null ? 0 : poiDataInfo.mDataLength;
            preWriteCourseData(headerData, headerDataLength, data, dataLength, poiHeaderData, poiHeaderDataLength, poiData, poiDataLength);
        } else if (watchDataType == WriteWatchDataType.CEP) {
            mNotifyCompleteEventDataType = WriteWatchDataType.CEP;
            writeCEPData(WriteWatchDataType.CEP);
        } else {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data.");
            finish();
        }
    }

    /**
     * Writes caller-supplied course data and header without POI, through the same
     * upload-then-write path as writeWatchData. Null arrays end the request before init.
     */
    public void writeCourseData(byte[] aCourseHeaderData, byte[] aCourseData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() headerData.Len=" + (aCourseHeaderData != null ? aCourseHeaderData.length : -1) + ", data.Len=" + (aCourseData != null ? aCourseData.length : -1));
        if (aCourseHeaderData == null || aCourseData == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() data is null");
            mCallback.onFinish();
            return;
        }
        if (!init()) {
            return;
        }

        mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
        int length = aCourseHeaderData.length;
        byte[] poiHeaderData = null;
        int poiHeaderLength = 0;
        byte[] poiData = null;
        int poiLength = 0;

        preWriteCourseData(aCourseHeaderData, length, aCourseData, aCourseData.length, poiHeaderData, poiHeaderLength, poiData, poiLength);
    }

    /**
     * Starts a course deletion. It sets up the looper and registrations directly instead of
     * calling init, so mResultInfo is not created; the delete handler never uses it. finish runs
     * whatever state the delete handler reports.
     */
    public void deleteCourseData() {
        HandlerThread handlerThread = new HandlerThread("watchdata-writer-handler");
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();

        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        // finish uses this type for its fallback transmit-completed event. The delete
        // notifications do not set mNotifyCompleteEvent, so that event is still sent after a
        // deletion.
        mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
        deleteCourseData(new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState aState) {
                finish();
            }
        });
    }

    /**
     * Forces a CEP file upload first and writes the course data when the upload reports back. The
     * success flag is ignored, so a failed upload still proceeds to the write.
     */
    private void preWriteCourseData(final byte[] aCourseHeaderData, final int aCourseHeaderDataLength, final byte[] aCourseData, final int aCourseDataLength,
                                    final byte[] aPOIHeaderData, final int aPOIHeaderDataLength, final byte[] aPOIData, final int aPOIDataLength){

        CEPFileUploader.uploadForceAsync(mGattClientService, new CEPFileUploader.IOnFileUploadedListener() {
            @Override
            public void onFileUploaded(boolean success) {
                writeCourseData(aCourseHeaderData, aCourseHeaderDataLength, aCourseData, aCourseDataLength,
                        aPOIHeaderData, aPOIHeaderDataLength, aPOIData, aPOIDataLength);
            }
        });
    }

    /**
     * Builds the item list in send order: course data (the only item that drives progress), course
     * header, then POI data and POI header when both POI arrays exist. The list is sent under
     * outer category 18 without a completion event. On COMPLETED the run continues with CEP data,
     * whose outcome is then reported as COURSE.
     */
    private void writeCourseData(byte[] aCourseHeaderData, int aCourseHeaderDataLength, byte[] aCourseData, int aCourseDataLength,
                                 byte[] aPOIHeaderData, int aPOIHeaderDataLength, byte[] aPOIData, int aPOIDataLength) {

        final List<WriteDataInfo> writeDataInfoList = new ArrayList<>();
        WriteDataInfo courseInfo = new WriteDataInfo();
        courseInfo.mDataType = WriteWatchDataType.COURSE;
        courseInfo.mUpdateProgress = true;
        courseInfo.mData = aCourseData;
        courseInfo.mTotalDataLength = aCourseDataLength;
        writeDataInfoList.add(courseInfo);
        WriteDataInfo headerInfo = new WriteDataInfo();
        headerInfo.mDataType = WriteWatchDataType.COURSE_HEADER;
        headerInfo.mUpdateProgress = false;
        headerInfo.mData = aCourseHeaderData;
        headerInfo.mTotalDataLength = aCourseHeaderDataLength;
        writeDataInfoList.add(headerInfo);

        if(aPOIHeaderData != null && aPOIData != null) {
            WriteDataInfo poiInfo = new WriteDataInfo();
            poiInfo.mDataType = WriteWatchDataType.POI;
            poiInfo.mUpdateProgress = false;
            poiInfo.mData = aPOIData;
            poiInfo.mTotalDataLength = aPOIDataLength;
            writeDataInfoList.add(poiInfo);
            WriteDataInfo poiHeaderInfo = new WriteDataInfo();
            poiHeaderInfo.mDataType = WriteWatchDataType.POI_HEADER;
            poiHeaderInfo.mUpdateProgress = false;
            poiHeaderInfo.mData = aPOIHeaderData;
            poiHeaderInfo.mTotalDataLength = aPOIHeaderDataLength;
            writeDataInfoList.add(poiHeaderInfo);
        }

        writeData((byte) 18, writeDataInfoList, false, new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState aState) {
                if (aState == WriteState.COMPLETED) {
                    writeCEPData(WriteWatchDataType.COURSE);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Reads the watch condition first. A failed read finishes with a failure. A watch that needs
     * no ephemeris data, or no stored CEP data, counts as success for aCompleteEventDataType.
     * Otherwise the CEP payload is written, and finish runs afterwards in every case, sending its
     * fallback failure only if the write handler reported nothing.
     */
    private void writeCEPData(final WriteWatchDataType aCompleteEventDataType ) {

        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aConditionInfo) {
                if (aConditionInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() failed load condition data.");
                    finish();
                } else if (aConditionInfo.isWatchConditionNeedEphemerisData() == false) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() watch condition not need ephemeris data.");
                    // Reporting success before finish turns finish's own failure event into a
                    // no-op through mNotifyCompleteEvent.
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                    finish();
                } else {
                    WriteDataInfo ephemerisDataInfo = new WriteDataInfo();
                    ephemerisDataInfo.mDataType = WriteWatchDataType.CEP;
                    ephemerisDataInfo.mUpdateProgress = true;
                    ephemerisDataInfo.mData = CEPData.getCEPData(mGattClientService);
                    if (ephemerisDataInfo.mData == null) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() write data is null.");
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                        finish();
                    } else {
                        ephemerisDataInfo.mTotalDataLength = ephemerisDataInfo.mData.length;
                        writeData(ephemerisDataInfo, aCompleteEventDataType, new IOnWriteCallback() {
                            @Override
                            public void onWrite(WriteState aState) {
                                finish();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Common teardown. It sends the fallback failure event if none was sent, quits the looper so
     * pending delayed messages are discarded, unregisters both listeners, then calls onFinish.
     */
    private void finish() {
        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - finish()");
        if (mNotifyCompleteEventDataType != null) {
            notifyWatchDataTransmitCompleted(mNotifyCompleteEventDataType, false, false, -1, null);
        }

        mHandlerThreadLooper.quit();

        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        mCallback.onFinish();
    }

    /**
     * Installs a one-shot handler for the condition read. The first read result or abnormal
     * interrupt closes it and calls aCallback. The handler is installed before the read is
     * requested so that the listener and the timeout both find it.
     */
    private void loadConditionData(final IOnLoadConditionDataCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - loadConditionData()");
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private boolean mClose = false;

            private ConditionDataInfo mCallbackData = new ConditionDataInfo();

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                Object obj = msg.obj;

                int what = msg.what;
                switch (what) {
                    case MSG_FINISH_READ_WATCH_CONDITION:
                        // A read callback without bytes is treated like a failure and goes through
                        // the abnormal branch.
                        byte[] data = obj instanceof byte[] ? (byte[]) obj : null;
                        if (data == null) {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            mCallbackData.setWatchCondition(data);
                            // Closing before the callback keeps a late timeout or a duplicate read
                            // from calling onLoad a second time.
                            mClose = true;
                            mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(), mCallbackData.getTemperature(), mCallbackData.getFlashStatus(), null);
                            aCallback.onLoad(mCallbackData);
                        }
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        mClose = true;
                        aCallback.onLoad(null);
                        break;
                }
            }
        };

        requestReadWatchCondition();
    }

    /**
     * Sends one payload under its own DRSP category. The handler answers each write completion or
     * watch notification with the next request: CCC enables, start command, information write,
     * connection parameters, pieces, sector and all-data answers, then CCC disables and the final
     * report.
     */
    private void writeData(final WriteDataInfo aWriteDataInfo, final WriteWatchDataType aCompleteEventDataType, final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). dataType=" + aWriteDataInfo.mDataType +
                                 ", completeDataType=" + aCompleteEventDataType +
                                 ", writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);

        mResultInfo.startWriteAirData(aWriteDataInfo.mDataType.getDrspCategories());
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mResultInfo);
        // Filtering the listener on this category makes DRSP notifications of other categories
        // arrive as abnormal interrupts.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            // Built once from the payload. It has no sectors until the watch's current parameter
            // arrives.
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);

            private boolean mCancelRequest = false;

            private boolean mClose = false;

            private WriteState mWriteState = WriteState.WRITING;

            // Set while a sector restart is pending, so completions of pieces already in flight
            // don't send further pieces. It is cleared when the restart write completes or the
            // watch restarts the transaction.
            private boolean mWaitWriteConvoyForRestartTransaction = false;

            // Counts abnormal interrupts; the third closes the handler without the CCC teardown.
            private int mInterruptAbnormalCount = 0;

            // Null until the information write or a fail reason sets it.
            private WriteConnectionParameterState mWriteConnectionParameterState = null;

            @Override
            public void handleMessage(Message msg) {

                if (mClose) {
                    return;
                }

                Object obj = msg.obj;

                int what = msg.what;
                switch (what) {
                    // Only a cancel for this item's global type is noted. It takes effect when the
                    // next sector-end answer has been written, or in the final report.
                    case MSG_USER_WATCH_DATA_CANCEL_REQUEST: {
                        WatchDataManager.WatchDataType cancelDataType = obj instanceof WatchDataManager.WatchDataType ? (WatchDataManager.WatchDataType) obj : null;
                        if (aWriteDataInfo.mDataType.getGlobalType() == cancelDataType) {
                            mCancelRequest = true;
                        }
                        break;
                    }
                    // DRSP notifications are enabled first, then convoy notifications, before the
                    // start command is written.
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    // Final step once both CCCs are disabled. It closes the handler and sends
                    // final progress (100 on success, otherwise the confirmed share with the
                    // cancel flag), the transmit-completed event that matches the state, and the
                    // sequence result. A timeout-driven CANCEL_NORMAL without a user cancel sends
                    // no event here, which leaves the report to finish.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        mClose = true;
                        WriteState finishWriteState = mWriteState;
                        WriteDataInfo finishWriteDataInfo = aWriteDataInfo;
                        if (finishWriteDataInfo.mUpdateProgress) {
                            if (finishWriteState == WriteState.COMPLETED) {
                                notifyWatchDataProgress(finishWriteDataInfo.mDataType, 100, false);
                            } else {
                                notifyWatchDataProgress(finishWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                            }
                        }

                        if (finishWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success");
                            notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, 0, null);
                        } else if (finishWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                            notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, true, -1, null);
                        } else if (finishWriteState == WriteState.CANCEL_NORMAL && mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                            notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -2, null);
                        }

                        // CANCEL_ABNORMAL keeps whatever sequence result was set earlier, for
                        // example ABORT after a "no issue" fail reason.
                        if (finishWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (finishWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(mCancelRequest ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onWrite(finishWriteState);
                        break;
                    }
                    // Convoy notifications are now on. The handler asks the watch to start a
                    // transaction for this category and expects a convoy start state within
                    // WAIT_WATCH_TIMEOUT_TIME.
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, aWriteDataInfo.mDataType.getDrspCategories());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    // Nothing to do; the watch's following notification drives the next step, and
                    // the timeout posted earlier covers its absence.
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        break;
                    // The abort write ends the fail-reason path: convoy CCC off next, then DRSP
                    // CCC off.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // The delayed restart-sector write has completed. With mCountInSector at -1
                    // after onRestartSector, onRestartTransaction rebuilds block 0 and its first
                    // piece is sent.
                    case MSG_FINISH_WRITE_DRSP_RESTART_SECTOR: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] restartSectorData = mWriteData.getWriteDataInMtu();
                        if (restartSectorData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(restartSectorData));
                        }
                        break;
                    }
                    // The sector-end answer has been written. A pending user cancel is honoured
                    // here. Otherwise the next sector starts at block 0 (index -1 plus one), or,
                    // with none left, the handler waits for the watch's next notification.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }
                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            byte[] nextSectorData = mWriteData.getWriteDataInMtu();
                            if (nextSectorData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data for no notification.");
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(nextSectorData));
                            }
                            break;
                        }
                        // No sectors are left. If the watch stays silent for
                        // WAIT_WATCH_TIMEOUT_TIME, the transfer is cancelled normally.
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    // Only the watch timeout is cancelled; the next step comes from a later watch
                    // notification.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                        removeMessages(MSG_INTERRUPT_NORMAL );
                        break;
                    // END makes the next connection-parameter exchange send the finish-transfer
                    // parameter and turns its completion into a no-op.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        mWriteConnectionParameterState = WriteConnectionParameterState.END;
                        break;
                    // A fail reason written earlier keeps FAIL, so a late information completion
                    // cannot switch the connection-parameter step back to the normal path.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION:
                        if (mWriteConnectionParameterState != WriteConnectionParameterState.FAIL) {
                            mWriteConnectionParameterState = WriteConnectionParameterState.START;
                        }
                        break;
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    // START and END need no follow-up. After a fail reason, the DRSP abort starts
                    // the teardown. With no state recorded, the exchange is unexpected and aborts
                    // abnormally.
                    case MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);
                        WriteConnectionParameterState connectionParameterState = mWriteConnectionParameterState;
                        if (connectionParameterState == WriteConnectionParameterState.START || connectionParameterState == WriteConnectionParameterState.END) {
                            break;
                        }
                        if (connectionParameterState == WriteConnectionParameterState.FAIL) {
                            requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.getDrspCategories());
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    // Paces the pieces. Each completed piece write schedules the next piece of the
                    // block after 50 ms; an exhausted block moves to the next block; an exhausted
                    // sector leaves the handler waiting up to 30 s for the sector-end
                    // confirmation. A 600-byte sector with 243-byte pieces goes out as 243+15,
                    // 243+15 and 90 bytes.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA: {
                        if (mWaitWriteConvoyForRestartTransaction) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                            // Completions arriving during a pending sector restart are dropped,
                            // which stops the piece chain until the restart write completes.
                            return;
                        }
                        final byte[] writeData1 = mWriteData.getWriteDataInMtu();
                        if (writeData1 != null) {
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // The runnable can run after the handler has closed, because
                                    // closing does not remove posted callbacks.
                                    if (mClose) {
                                        return;
                                    }
                                    requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData1));
                                }
                            }, WRITE_CONVOY_DATA_INTERVAL);
                        } else {
                            // When the block has run out, onRestartTransaction moves to the next
                            // block. Past the sector end, mWriteData becomes null and writeData2
                            // is null.
                            mWriteData.onRestartTransaction();
                            final byte[] writeData2 = mWriteData.getWriteDataInMtu();
                            if (writeData2 != null) {
                                postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData2));
                                    }
                                }, WRITE_CONVOY_DATA_INTERVAL);
                            } else {
                                // Nothing left in this sector; from here the watch must answer
                                // with a sector-end confirmation.
                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL , WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                            }
                        }
                        break;
                    }
                    // The watch started the data transaction: block 0 of the head sector is built
                    // and its first piece sent. With no sectors (parameters missing or offset past
                    // the data) the piece is null and the transfer aborts.
                    case MSG_CHANGED_DRSP_START_TRANSACTION: {
                        mWriteData.onStartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        }
                        break;
                    }
                    // The watch asks to continue with the next block. This also ends a pending
                    // sector-restart wait.
                    case MSG_CHANGED_DRSP_RESTART_TRANSACTION: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] restartTransactionData = mWriteData.getWriteDataInMtu();
                        if (restartTransactionData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(restartTransactionData));
                        }
                        break;
                    }
                    // The watch ended the transaction: the run is marked successful and
                    // notifications are disabled, convoy first.
                    case MSG_CHANGED_DRSP_END_TRANSACTION:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    // Resends the current block from its first piece, at most once per block.
                    case MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA: {
                        if (!mWriteData.onRequestForSameData()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        byte[] requestForSameData = mWriteData.getWriteDataInMtu();
                        if (requestForSameData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(requestForSameData));
                        }
                        break;
                    }
                    // Counts the restart for the result info, rewinds to the start of the sector
                    // and blocks piece pacing. It answers with DRSP command 6 after one second. A
                    // second restart within the same sector aborts.
                    case MSG_CHANGED_DRSP_RESTART_SECTOR: {
                        mResultInfo.incrementRestartSectorCount();
                        if (!mWriteData.onRestartSector()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mWaitWriteConvoyForRestartTransaction = true;

                        // While this delay runs, the wait flag makes completions of pieces still
                        // in flight do nothing.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (mClose) {
                                    return;
                                }
                                requestWriteDataRequestSP((byte) 6, aWriteDataInfo.mDataType.getDrspCategories());
                            }
                        }, 1000);
                        break;
                    }
                    // The watch asks whether the sector is done. The handler answers 7 if
                    // onSectorEnd accepted and removed the sector, and 8 otherwise; on success it
                    // reports progress by confirmed sectors.
                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END: {
                        removeMessages(MSG_INTERRUPT_NORMAL );

                        boolean isSectorEnd = mWriteData.onSectorEnd();
                        byte sectorEndConfirmation = isSectorEnd ? (byte) 7 : (byte) 8;

                        requestWriteDataRequestSP(sectorEndConfirmation, aWriteDataInfo.mDataType.getDrspCategories());
                        WriteDataInfo progressWriteDataInfo = aWriteDataInfo;
                        if (isSectorEnd) {
                            if (progressWriteDataInfo.mUpdateProgress) {
                                notifyWatchDataProgress(progressWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                            }
                        }
                        break;
                    }
                    // The watch confirms all data. The handler answers 9 if every sector is
                    // accounted for; otherwise it aborts abnormally.
                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA:
                        removeMessages(MSG_INTERRUPT_NORMAL );

                        if (mWriteData.onConfirmationAllData()) {
                            requestWriteDataRequestSP((byte) 9, aWriteDataInfo.mDataType.getDrspCategories());
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    // First watch reply to the start command. A start state of 0 lets the transfer
                    // continue and re-arms the 5-second watch timeout. Any other state ends the
                    // transfer normally, and start reasons 1 and 2 also send a transmit-completed
                    // failure with that reason and a popup.
                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL );
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data == null || data.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        // The reason is recorded even when the transfer proceeds.
                        mResultInfo.setStartStateReason(data.getStartReason());
                        if (data.getStartState() == 0) {
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL , WAIT_WATCH_TIMEOUT_TIME);
                            return;
                        }

                        byte startReason = data.getStartReason();
                        if (startReason == 1 || startReason == 2) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                            notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, true, startReason, null);
                        }
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        return;
                    }
                    // Checks the watch's MTU, sector size and offset, splits the payload
                    // accordingly and announces total and remaining size with an information
                    // write. Remaining size is mTotalDataLength minus sector size times offset:
                    // 10000 bytes with 4096-byte sectors and offset 1 announce 5904. A result of
                    // zero or less aborts.
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER: {
                        removeMessages(MSG_INTERRUPT_NORMAL );
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data == null || data.getKindOfData() != 2
                                || data.getCurrentParameterMtuSize() <= 0
                                || data.getCurrentParameterDataSizeOf1Sector() < 0
                                || data.getCurrentParameterOffsetSector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + data.getCurrentParameterMtuSize() + ", dataSizeOf1Sector=" + data.getCurrentParameterDataSizeOf1Sector() + ", offsetSector=" + data.getCurrentParameterOffsetSector() +  ", areaNumber=" + (int) data.getCurrentParameterAreaNumber());


                        WriteDataInfo writeDataInfo = aWriteDataInfo;

                        mResultInfo.setMtuSize(data.getCurrentParameterMtuSize());
                        mWriteData.setCurrentParameter(data.getCurrentParameterMtuSize(), data.getCurrentParameterDataSizeOf1Sector(), data.getCurrentParameterOffsetSector());
                        long allDataSize = writeDataInfo.mTotalDataLength;
                        long writeDataSize = (long) (writeDataInfo.mTotalDataLength - (data.getCurrentParameterDataSizeOf1Sector() * data.getCurrentParameterOffsetSector()));
                        if (writeDataSize <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(allDataSize, writeDataSize, writeDataInfo.mAcceptor1, writeDataInfo.mAcceptor2, writeDataInfo.mDataType.getTimeoutMinute()));

                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL , WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    // A fail reason from the watch marks the run CANCEL_ABNORMAL with state FAIL,
                    // so the following connection-parameter completion writes the DRSP abort. A
                    // "no issue" reason is also recorded as ABORT in the result info.
                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data != null && data.getKindOfData() == 3 && data.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    }
                    // Answers the watch's connection parameter. It sends the Android parameter
                    // while data is flowing (START); otherwise it sends the finish-transfer
                    // parameter, or, during configuration, echoes the watch's own parameter.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                        removeMessages(MSG_INTERRUPT_NORMAL );
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data == null || data.getKindOfData() != 4) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid());
                        } else {
                            if (mOnConfiguration) {
                                requestWriteConvoy(data);
                            } else {
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData());
                            }
                        }
                        break;
                    }
                    // Normal interruption after a watch timeout or a cancel: a fail reason with
                    // the normal flag is written. Its completion sets FAIL, and the next
                    // connection-parameter completion then starts the abort teardown.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;

                    // Abnormal interruption after a GATT failure, a timeout or bad data. The first
                    // two write a fail reason with the abnormal flag, first sleeping 3 s on the
                    // handler thread if the state is already CANCEL_ABNORMAL. The third gives up
                    // without disabling notifications and reports CANCEL_ABNORMAL.
                    case MSG_INTERRUPT_ABNORMAL:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3)
                        {
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;
                        } else {
                            if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                                SystemClock.sleep(3000);
                            }
                            mWriteState = WriteState.CANCEL_ABNORMAL;

                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        }
                        break;
                }
            }
        };

        // The chain starts with the DRSP CCC write; every later step runs on the handler.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Sends a list of items inside one outer transaction under aStartDrspCategories. Each item
     * runs its own nested transaction under its category; after the last item, the outer
     * transaction is ended with command 4. The listener's category filter is left as it is, so
     * both categories must pass it; the -1 of a fresh writer lets all of them through.
     */
    private void writeData(final byte aStartDrspCategories, final List<WriteDataInfo> aWriteDataInfoList, final boolean aCallCompletedEvent, final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);
        for (WriteDataInfo writeDataInfo : aWriteDataInfoList) {
            Log.d(Log.Tag.BLUETOOTH, "    write data type=" + writeDataInfo.mDataType);
        }
        mResultInfo.startWriteAirData(aStartDrspCategories);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mResultInfo);

        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            // Index of the item being sent; getWriteDataInfo returns null once it passes the end
            // of the list.
            private int mWriteDataInfoIndex = 0;

            // Created per item when its start is requested. It stays null until the outer start
            // notification arrives.
            private WriteData mWriteData = null;

            private boolean mCancelRequest = false;

            private boolean mClose = false;

            private WriteState mWriteState = WriteState.WRITING;

            private boolean mWaitWriteConvoyForRestartTransaction = false;

            private int mInterruptAbnormalCount = 0;

            private WriteConnectionParameterState mWriteConnectionParameterState = null;

            // Type of the last item that reported progress. The final report uses it and sends
            // nothing if no item drove progress.
            private WriteWatchDataType mLastUpdateProgresDataType = null;

            private WriteDataInfo getWriteDataInfo() {
                return (mWriteDataInfoIndex < aWriteDataInfoList.size()) ? aWriteDataInfoList.get(mWriteDataInfoIndex) : null;
            }

            private boolean nextWriteDataInfo() {
                ++mWriteDataInfoIndex;
                return mWriteDataInfoIndex < aWriteDataInfoList.size();
            }

            @Override
            public void handleMessage(final Message msg) {

                if (mClose) {
                    return;
                }

                Object obj = msg.obj;

                int what = msg.what;
                switch (what) {
                    // Unlike the single-item writer, any cancel for this device counts, whatever
                    // its data type.
                    case MSG_USER_WATCH_DATA_CANCEL_REQUEST:
                        mCancelRequest = true;
                        break;
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    // Final step. The progress and transmit-completed events go out only if some
                    // item reported progress. Success is announced only when aCallCompletedEvent
                    // is set, so writeCourseData leaves the success event to the CEP step.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        mClose = true;
                        WriteState finishWriteState = mWriteState;
                        WriteWatchDataType lastUpdateProgressDataType = mLastUpdateProgresDataType;
                        if (lastUpdateProgressDataType != null) {
                            if (finishWriteState == WriteState.COMPLETED) {
                                notifyWatchDataProgress(lastUpdateProgressDataType, 100, false);
                            } else {
                                notifyWatchDataProgress(lastUpdateProgressDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                            }

                            if (finishWriteState == WriteState.COMPLETED) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success. call=" + aCallCompletedEvent);
                                if (aCallCompletedEvent) {
                                    notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, true, true, 0, null);
                                }
                            } else if (finishWriteState == WriteState.CANCEL_ABNORMAL) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                                notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, true, -1, null);
                            } else if (finishWriteState == WriteState.CANCEL_NORMAL && mCancelRequest) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                                notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, false, -2, null);
                            }
                        }

                        if (finishWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (finishWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(mCancelRequest ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onWrite(finishWriteState);
                        break;
                    }
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, aStartDrspCategories);
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // Written after the last item. END makes the following connection-parameter
                    // exchange finish the transfer.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        mWriteConnectionParameterState = WriteConnectionParameterState.END;
                        break;
                    case MSG_FINISH_WRITE_DRSP_RESTART_SECTOR: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] restartSectorData = mWriteData.getWriteDataInMtu();
                        if (restartSectorData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(restartSectorData));
                        }
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }
                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            byte[] nextSectorData = mWriteData.getWriteDataInMtu();
                            if (nextSectorData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data for no notification.");
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(nextSectorData));
                            }
                            break;
                        }
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        break;
                    // Unlike the single-item writer, the state is not set here; END comes from the
                    // outer end-transaction write.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        break;
                    // Each item's information write moves the state to START, even after FAIL. For
                    // progress items it also reports the remaining share and remembers the type
                    // for the final report.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION: {
                        mWriteConnectionParameterState = WriteConnectionParameterState.START;
                        WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo != null && writeDataInfo.mUpdateProgress) {
                            mLastUpdateProgresDataType = writeDataInfo.mDataType;
                            notifyWatchDataProgress(writeDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                        }
                        break;
                    }
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);
                        WriteConnectionParameterState connectionParameterState = mWriteConnectionParameterState;
                        if (connectionParameterState == WriteConnectionParameterState.START || connectionParameterState == WriteConnectionParameterState.END) {
                            break;
                        }
                        if (connectionParameterState == WriteConnectionParameterState.FAIL) {
                            requestWriteDataRequestSP((byte) 3, aStartDrspCategories);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA: {
                        if (mWaitWriteConvoyForRestartTransaction) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                            return;
                        }
                        final byte[] writeData1 = mWriteData.getWriteDataInMtu();
                        if (writeData1 != null) {
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }
                                    requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData1));
                                }
                            }, WRITE_CONVOY_DATA_INTERVAL);
                        } else {
                            mWriteData.onRestartTransaction();
                            final byte[] writeData2 = mWriteData.getWriteDataInMtu();
                            if (writeData2 != null) {
                                postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData2));
                                    }
                                }, WRITE_CONVOY_DATA_INTERVAL);
                            } else {
                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                            }
                        }
                        break;
                    }
                    // A start for the outer category creates the current item's WriteData and
                    // requests that item's start, with a 5-second watch timeout. A start for the
                    // item's own category sends the first piece of block 0. Any other category
                    // aborts abnormally.
                    case MSG_CHANGED_DRSP_START_TRANSACTION: {
                        DataRequestSPData dataRequestSPData = obj instanceof DataRequestSPData ? (DataRequestSPData) obj : null;
                        if (dataRequestSPData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        if(dataRequestSPData.getCategories() == aStartDrspCategories) {
                            // A new WriteData discards the previous cursor; it gets sectors only
                            // when this item's current parameter arrives.
                            mWriteData = new WriteData(writeDataInfo.mData);
                            requestWriteDataRequestSP((byte) 0, writeDataInfo.mDataType.getDrspCategories());
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL , WAIT_WATCH_TIMEOUT_TIME);
                            return;
                        } else if(dataRequestSPData.getCategories() == writeDataInfo.mDataType.getDrspCategories()) {
                            mWriteData.onStartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                            }
                            return;
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction mismatch data request sp categories.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                    }
                    case MSG_CHANGED_DRSP_RESTART_TRANSACTION: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        }
                        break;
                    }
                    // An end for the outer category closes the sequence by disabling
                    // notifications. An end for an item advances to the next item or, after the
                    // last, marks success and writes the outer end command; an outer end that
                    // arrives later takes the first branch.
                    case MSG_CHANGED_DRSP_END_TRANSACTION: {
                        DataRequestSPData dataRequestSPData = obj instanceof DataRequestSPData ? (DataRequestSPData) obj : null;
                        if (dataRequestSPData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        if (dataRequestSPData.getCategories() == aStartDrspCategories) {
                            requestWriteConvoyCcc(false);
                            break;
                        }
                        // Continue with the next data of the list, or end the whole transaction
                        if (nextWriteDataInfo()) {
                            WriteDataInfo writeDataInfo = getWriteDataInfo();
                            if (writeDataInfo == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onEndTransaction write data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                break;
                            }
                            // The next item starts from a fresh WriteData and its own start
                            // command, without going back through the outer start.
                            mWriteData = new WriteData(writeDataInfo.mData);
                            requestWriteDataRequestSP((byte) 0, writeDataInfo.mDataType.getDrspCategories());
                            break;
                        }
                        mWriteState = WriteState.COMPLETED;
                        // The outer category gets command 4; its write completion sets END.
                        requestWriteDataRequestSP((byte) 4, aStartDrspCategories);
                        break;
                    }
                    case MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA: {
                        if (!mWriteData.onRequestForSameData()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        byte[] requestForSameData = mWriteData.getWriteDataInMtu();
                        if (requestForSameData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(requestForSameData));
                        }
                        break;
                    }
                    // Same restart handling as the single writer, with the restart command
                    // addressed to the current item's category.
                    case MSG_CHANGED_DRSP_RESTART_SECTOR: {

                        mResultInfo.incrementRestartSectorCount();
                        if (!mWriteData.onRestartSector()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        final WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mWaitWriteConvoyForRestartTransaction = true;

                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (mClose) {
                                    return;
                                }
                                requestWriteDataRequestSP((byte) 6, writeDataInfo.mDataType.getDrspCategories());
                            }
                        }, 1000);
                        break;
                    }
                    // Same sector-end answer as the single writer, addressed to the current item's
                    // category. Progress events also remember the item type for the final report.
                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END:
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        boolean isSectorEnd = mWriteData.onSectorEnd();
                        byte sectorEndConfirmation = isSectorEnd ? (byte) 7 : (byte) 8;
                        WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartEnd write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        requestWriteDataRequestSP(sectorEndConfirmation, writeDataInfo.mDataType.getDrspCategories());
                        if (isSectorEnd) {
                            if (writeDataInfo.mUpdateProgress) {
                                mLastUpdateProgresDataType = writeDataInfo.mDataType;
                                notifyWatchDataProgress(writeDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                            }
                        }
                        break;
                    }
                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA:
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        if (mWriteData.onConfirmationAllData()) {

                            WriteDataInfo writeDataInfo = getWriteDataInfo();
                            if (writeDataInfo == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData write data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }

                            requestWriteDataRequestSP((byte) 9, writeDataInfo.mDataType.getDrspCategories());
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    // Like the single writer, except that a start state of 0 also sets START, and
                    // a refusal with reason 1 or 2 reports the current item's type.
                    case MSG_CHANGED_CONVOY_START_STATE:
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data == null || data.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        mResultInfo.setStartStateReason(data.getStartReason());
                        if (data.getStartState() == 0) {
                            mWriteConnectionParameterState = WriteConnectionParameterState.START;
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                            return;
                        }

                        byte startReason = data.getStartReason();
                        if (startReason == 1 || startReason == 2) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                            WriteDataInfo writeDataInfo = getWriteDataInfo();
                            notifyWatchDataTransmitCompleted(writeDataInfo != null ? writeDataInfo.mDataType : null, false, true, startReason, null);
                        }

                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        return;
                    }
                    // Same checks and announcement as the single writer, for the current item.
                    // Unlike it, no watch timeout is armed after the information write.
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data == null || data.getKindOfData() != 2
                                || data.getCurrentParameterMtuSize() <= 0
                                || data.getCurrentParameterDataSizeOf1Sector() < 0
                                || data.getCurrentParameterOffsetSector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + data.getCurrentParameterMtuSize() + ", dataSizeOf1Sector=" + data.getCurrentParameterDataSizeOf1Sector() + ", offsetSector=" + data.getCurrentParameterOffsetSector() +  ", areaNumber=" + (int) data.getCurrentParameterAreaNumber());

                        WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        mResultInfo.setMtuSize(data.getCurrentParameterMtuSize());
                        mWriteData.setCurrentParameter(data.getCurrentParameterMtuSize(), data.getCurrentParameterDataSizeOf1Sector(), data.getCurrentParameterOffsetSector());
                        long allDataSize = writeDataInfo.mTotalDataLength;
                        long writeDataSize = writeDataInfo.mTotalDataLength - (data.getCurrentParameterDataSizeOf1Sector() * data.getCurrentParameterOffsetSector());
                        if (writeDataSize <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(allDataSize, writeDataSize, writeDataInfo.mAcceptor1, writeDataInfo.mAcceptor2, writeDataInfo.mDataType.getTimeoutMinute()));
                        break;
                    }
                    // Same handling of a watch fail reason as the single writer: CANCEL_ABNORMAL
                    // and FAIL, plus ABORT in the result info for a "no issue" reason.
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                    {
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data != null && data.getKindOfData() == 3 && data.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    }
                    // Answers the Android parameter in START and the finish-transfer parameter
                    // otherwise; mOnConfiguration plays no part here.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData data;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }

                        if (data == null || data.getKindOfData() != 4) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid());
                        } else {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData());
                        }
                        break;
                    }
                    // Normal interruption: a fail reason with the normal flag is written, and its
                    // completion sets FAIL for the abort path.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;

                    // Same abnormal retry and give-up rule as the single writer: two fail-reason
                    // attempts, the second after a 3-second sleep, then close on the third.
                    case MSG_INTERRUPT_ABNORMAL:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3)
                        {
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;
                        } else {
                            if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                                SystemClock.sleep(3000);
                            }
                            mWriteState = WriteState.CANCEL_ABNORMAL;

                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        }
                        break;
                }
            }
        };

        // The chain starts with the DRSP CCC write; every later step runs on the handler.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Runs a delete as a DRSP transaction with no data. The watch's end-transaction notification
     * marks success; a refusal, a timeout or a fail reason takes the abort path. Outcomes go
     * through notifyWatchDataDeleteCompleted instead of the transmit events.
     */
    private void deleteCourseData(final IOnWriteCallback aCallback) {

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData()");
        final WatchDataManager.WatchDataType watchDataType = WatchDataManager.WatchDataType.COURSE;

        // The delete category is also set as the listener filter, so DRSP notifications of other
        // categories abort.
        final byte dataRequestSP = (byte) 23;
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(dataRequestSP);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private boolean mClose = false;

            private WriteState mWriteState = WriteState.WRITING;

            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(Message msg) {

                if (mClose) {
                    return;
                }

                Object obj = msg.obj;

                int what = msg.what;
                switch (what) {
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        mClose = true;
                        WriteState finishWriteState = mWriteState;
                        // CANCEL_NORMAL sends no delete notification; finish's fallback transmit
                        // event is then the only report.
                        if (finishWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() success");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType, true, 0);
                        } else if (finishWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() failed");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType, false, -1);
                        }
                        aCallback.onWrite(finishWriteState);
                        break;
                    }
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, dataRequestSP);
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL , WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // Here the completed fail-reason write itself triggers the DRSP abort, without
                    // waiting for a connection-parameter exchange.
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        requestWriteDataRequestSP((byte) 3, dataRequestSP);
                        break;
                    // Ignored; only the end-transaction notification matters for a delete.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        break;
                    case MSG_CHANGED_DRSP_END_TRANSACTION:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL );

                        RemoteCasioWatchFeaturesService.ConvoyData data = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (data == null || data.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (data.getStartState() == 0) {
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL , WAIT_WATCH_TIMEOUT_TIME);
                        } else {
                            byte startReason = data.getStartReason();
                            if (startReason == 1 || startReason == 2) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                                mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType, false, startReason);
                            }
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }
                    // A watch fail reason aborts at once with DRSP command 3; the abort completion
                    // then disables notifications.
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, dataRequestSP);
                        break;
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3)
                        {
                            mClose = true;
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;
                        } else {
                            if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                                SystemClock.sleep(3000);
                            }
                            mWriteState = WriteState.CANCEL_ABNORMAL;

                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        }
                        break;
                }
            }
        };

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Converts bytes to a percentage, lowered by 5 and clamped to 0 to 95, which keeps 100 for the
     * explicit completion call. 4096 of 5904 bytes gives 409600 / 5904 = 69, reported as 64. A
     * non-positive denominator reports nothing.
     */
    private void notifyWatchDataProgress(WriteWatchDataType aWatchDataType, long aNumerator, long aDenominator, boolean aCanceled) {

        if (aDenominator <= 0) {

            return;
        }

        int progress = Math.min(Math.max(0, (int) (aNumerator * 100 / aDenominator) - 5), 95);
        notifyWatchDataProgress(aWatchDataType, progress, aCanceled);
    }

    private void notifyWatchDataProgress(WriteWatchDataType aWatchDataType, int aPercentage, boolean aCanceled) {

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataProgress() progress=" + aPercentage + ", canceled=" + aCanceled);
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, aWatchDataType.getGlobalType(), aPercentage, aCanceled);
    }

    /**
     * Sends at most one transmit-completed event per writer; later calls, including finish's
     * fallback, return early. aWatchDataType must be non-null, because its global type is read.
     */
    public void notifyWatchDataTransmitCompleted(WriteWatchDataType aWatchDataType, boolean isSuccess, boolean isNeedPopup, int reason, byte[] aDataType) {

        if (mNotifyCompleteEvent) {
            return;
        }

        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success=" + isSuccess + ", showPopup=" + isNeedPopup + ", reason=" + reason);
        // aDataType is passed through unchanged; every caller here passes null.
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, aWatchDataType.getGlobalType(), isSuccess, isNeedPopup, reason, aDataType);
    }

    /**
     * The condition read gets the same 10-second timeout as the writes. hasMessages skips it when
     * the result is already queued.
     */
    private void requestReadWatchCondition() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestReadWatchCondition()");

        final Handler currentHandler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();

        if (!currentHandler.hasMessages(MSG_FINISH_READ_WATCH_CONDITION)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Arms the one-time CCC slot before writing, so a fast callback finds it. The timeout is
     * posted only if the completion is not already queued, and callHandler removes it when the
     * callback arrives.
     */
    private void requestWriteDataRequestSPCcc(boolean isEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteDataRequestSPCcc() enable=" + isEnable);

        final Handler currentHandler = mCurrentHandler;
        int msgWriteCCCProgress = isEnable ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgWriteCCCProgress);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(isEnable);

        if (!currentHandler.hasMessages(msgWriteCCCProgress)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern for the convoy CCC. Both CCC helpers share one slot, so their writes must not
     * overlap.
     */
    private void requestWriteConvoyCcc(boolean isEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteConvoyCcc() enable=" + isEnable);

        final Handler currentHandler = mCurrentHandler;
        int msgFinishWriteCCCConvoy = isEnable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgFinishWriteCCCConvoy);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(isEnable);

        if (!currentHandler.hasMessages(msgFinishWriteCCCConvoy)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Maps the command byte to the completion code its write callback should produce and queues
     * that code before writing. Commands 0, 3, 4, 6, 7, 8 and 9 are the ones this class writes.
     */
    private void requestWriteDataRequestSP(byte commands, byte categories) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteWFSDataRequestSP() commands=" + commands);

        final Handler currentHandler = mCurrentHandler;
        int msgWriteDRSP;
        if (commands == 0) {
            msgWriteDRSP = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
        } else if (commands == 3) {
            msgWriteDRSP = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
        } else if (commands == 4) {
            msgWriteDRSP = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
        } else if (commands == 6) {
            msgWriteDRSP = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
        } else if (commands == 7) {
            msgWriteDRSP = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
        } else if (commands == 8) {
            msgWriteDRSP = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
        } else if (commands == 9) {
            msgWriteDRSP = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + commands);
            // Sent immediately, so the abnormal path starts even though nothing was written and
            // nothing was queued.
            currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msgWriteDRSP);
        mWatchFeaturesService.writeCasioDataRequestSP(commands, categories, 0);

        if (!currentHandler.hasMessages(msgWriteDRSP)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Maps the convoy kind (1 information, 3 fail reason, 4 connection parameter, 5 air data) to
     * its completion code, queues the code, writes the bytes and arms the timeout. Other kinds
     * abort without writing.
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData convoyData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(convoyData.getData()));

        final Handler currentHandler = mCurrentHandler;
        int msgWriteConvoy;
        switch (convoyData.getKindOfData()) {
            case 4:
                msgWriteConvoy = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
                break;
            case 3:
                msgWriteConvoy = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
                break;
            case 1:
                msgWriteConvoy = MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION;
                break;
            case 5:
                msgWriteConvoy = MSG_FINISH_WRITE_CONVOY_AIR_DATA;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + (int) convoyData.getKindOfData());
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msgWriteConvoy);
        mWatchFeaturesService.writeCasioConvoy(convoyData.getData());

        // A completion already queued means the callback came back between the write and this
        // check, so no timeout is needed.
        if (!currentHandler.hasMessages(msgWriteConvoy)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }
}
