package com.dradania.casiolib.ble.client;
import android.os.Handler;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.casio.crc.CalcCrcApi;

/**
 * BLEシーケンス（AirDataConfiguration関係）。
 */
@SuppressWarnings("unused")
public class BleConfigurationAirDataSequence {
    private volatile Handler mCurrentHandler = null;
    private final GattClientService mGattClientService;
    private final WatchInfo mWatchInfo;

    /** DataRequestSPの通知内容 */
    private static class DataRequestSPData {
        private final byte mCommands;
        private final byte mCategories;

        public DataRequestSPData(byte commands, byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        public byte getCommands() {
            return mCommands;
        }

        public byte getCategories() {
            return mCategories;
        }
    }

    /** 送信データ用クラス */
    private static class WriteDataInfo {
        public WriteAirDataType mDataType;
        public long mTotalDataLength;
        public byte[] mVersionInformation;
        public byte[] mData;
        public int mAcceptor1;
        public int mAcceptor2;
    }

    // 送信データ用クラス
    private static class WriteData {
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1; // 同一データに対する再要求の上限回数
        private static final int MAX_RESTART_SECTOR_COUNT = 1; // 同一セクタに対する再送の上限回数
        private static final int MAX_WRITE_DATA_SIZE = 256; // 1パケットの最大データサイズ(CRC除く)
        private final List<byte[]> mSectorDataList = new ArrayList<>(); // 送信するセクタデータ

        private byte[] mAllData;
        private int mCountInSector = 0; // セクタ内のパケット番号
        private byte[] mWriteData = null; // パケット
        private int mMtuSize = 1; // 計算式が1未満に成らないようにリミッターとして設定
        private int mCountInWriteData = 0; // 一度のパケットに対するMTU分カウンタ
        private int mRequestForSameDataCount = 0; // 同一データに対するリクエスト回数チェック
        private int mRestartSectorCount = 0; // 同一セクタに対するリクエスト回数チェック
        private long mWriteAllDataSize = 0; // 書き込み予定の全体サイズ

        /**
         * A null argument becomes an empty array, so setCurrentParameter builds no sectors.
         */
        public WriteData(byte[] allData) {
            mAllData = (allData == null) ? new byte[0] : allData;
        }

        public void setData(byte[] allData) {
            mAllData = allData;
        }

        /** Set Parameters */
        public void setCurrentParameter(int mtuSize, long remainingSize, long offsetSize) {
            mMtuSize = mtuSize;
            mMtuSize = Math.min(mMtuSize, CasioLibUtil.getMaxMtuSizeForAirData());
            // Four bytes of each write are reserved for the header. For example, an MTU of 23
            // under the cap leaves 19 payload bytes per write.
            mMtuSize -= 4; // ヘッダ部以外をセット
            mMtuSize = Math.max(mMtuSize, 1); // 計算結果が0以下と成る可能性を回避

            long currentRemaining = remainingSize;
            long currentOffset = offsetSize;
            // Each call rebuilds the sector list from the whole data, so any sector still in
            // progress is dropped.
            mSectorDataList.clear(); // 新しくセットする時にはクリア

            //noinspection ConstantConditions
            while ((mAllData.length - (currentRemaining * currentOffset)) > 0) {
                long remaining = (mAllData.length - (currentRemaining * currentOffset));
                remaining = Math.min(remaining, remainingSize);
                byte[] sectorData = new byte[(int) remaining];
                System.arraycopy(mAllData, (int) (currentRemaining * currentOffset),
                        sectorData, 0, sectorData.length);
                mSectorDataList.add(sectorData);
                currentOffset++;
            }

            // 全体の期待書き込みデータ数
            mWriteAllDataSize = mAllData.length - (remainingSize * offsetSize);
        }

        private void log(String key, boolean isIn) {
            Log.d(Log.Tag.BLUETOOTH,
                    "AirDataSequence - WriteData#" + key + ((isIn) ? "() [in]" : "() [out]") +
                            " sectorDataList.size=" + mSectorDataList.size() +
                            ", countInSector=" + mCountInSector +
                            ", writeData.length=" + ((mWriteData == null) ? -1 : mWriteData.length) +
                            ", countInWriteData=" + mCountInWriteData
            );
        }

        /** 送信すべきセクタデータが残っているかを知らせる */
        public boolean hasSectorData() {
            // True while the current sector has not been removed by onSectorEnd.
            return (!mSectorDataList.isEmpty());
        }

        /** 送信を開始する時に呼び出して下さい(再送などの場合はNGです) */
        public void onStartTransaction() {
            // Resets to packet 0 of the first sector. onRestartTransaction advances instead and
            // relies on onSectorEnd or onRestartSector having set -1.
            log("onStartTransaction", true);
            mCountInSector = 0;
            setWriteData(); // パケット情報の保存
            log("onStartTransaction", false);
        }

        /** セクタ内の次のパケットに進める時に呼び出して下さい */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);
            mCountInSector++;
            setWriteData(); // パケット情報の保存
            log("onRestartTransaction", false);
        }

        /** 同じパケットデータを再送する時に呼び出して下さい */
        public boolean onRequestForSameData() {
            log("onRequestForSameData", true);
            mRequestForSameDataCount++;
            // Only one resend of the same packet is allowed. The second request returns false and
            // leaves the counters unchanged.
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < mRequestForSameDataCount) {
                return false;
            }
            mCountInWriteData = 0; // 送信初期化
            log("onRequestForSameData", false);
            return true;
        }

        /** セクタが終わりになる場合にコールして下さい */
        public boolean onSectorEnd() {
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty()) return false;
            byte[] sectorData = mSectorDataList.get(0);
            // パケットはデータ+CRC(2Byte)で構成される
            int remaining = sectorData.length - (MAX_WRITE_DATA_SIZE * mCountInSector);
            if (0 < remaining) {
                // The sector is finished only when this packet holds every byte left in the sector
                // and all of it has been handed out by getWriteDataInMtu. Otherwise more packets
                // or chunks remain and false is returned.
                if (mWriteData == null || mWriteData.length - 2 < remaining) return false;
                if (0 < (mWriteData.length - (mMtuSize * mCountInWriteData))) {
                    return false;
                }
            }

            // セクタデータ終了
            mSectorDataList.remove(0);
            // -1 makes the next onRestartTransaction increment to 0, so the following packet
            // starts at the head of the next sector.
            mCountInSector = -1;
            mWriteData = null;
            mRestartSectorCount = 0; // 一旦クリア
            log("onSectorEnd", false);
            return true;
        }

        /** セクタの先頭から再送する時に呼び出して下さい */
        public boolean onRestartSector() {
            log("onRestartSector", true);
            mRestartSectorCount++;
            // A sector may be restarted once. The count is cleared only when a sector ends, so a
            // second restart of the same sector fails.
            if (MAX_RESTART_SECTOR_COUNT < mRestartSectorCount) {
                return false;
            }
            // Same -1 convention as onSectorEnd: the next onRestartTransaction rebuilds packet 0
            // of the same sector.
            mCountInSector = -1;
            mWriteData = null;
            log("onRestartSector", false);
            return true;
        }

        /** 全てのデータの送信が終了したかを知らせる */
        public boolean onConfirmationAllData() {
            log("onConfirmationAllData", true);
            // A packet still pending must close its sector first. The result is true only when no
            // sector remains.
            if((mWriteData != null) && (!onSectorEnd())) {
                return false;
            }
            if(!mSectorDataList.isEmpty()) {
                return false;
            }
            log("onConfirmationAllData", false);
            return true;
        }

        /**
         * Builds packet mCountInSector of the first sector. If no sector remains or the index is
         * past the sector end, mWriteData stays null.
         */
        private void setWriteData() {
            mWriteData = null;
            mCountInWriteData = 0;
            // Building a new packet resets the chunk position and the same-data retry budget, so
            // each packet may be re-requested once.
            mRequestForSameDataCount = 0;

            if (mSectorDataList.isEmpty()) {
                return;
            }
            byte[] sectorData = mSectorDataList.get(0);
            // A sector is sent as packets of at most 256 data bytes plus a 2-byte CRC. A 600-byte
            // sector gives packets of 258, 258 and 90 bytes. With a 243-byte MTU payload, a
            // 258-byte packet goes out as 243 + 15.
            int remaining = sectorData.length - (MAX_WRITE_DATA_SIZE * mCountInSector);
            if (remaining <= 0) {
                return;
            }
            remaining = Math.min(MAX_WRITE_DATA_SIZE, remaining);
            // Data + crc(2)
            byte[] writeData = new byte[remaining + 2];

            //noinspection ConstantConditions
            System.arraycopy(sectorData, (MAX_WRITE_DATA_SIZE * mCountInSector),
                    writeData, 0, remaining);
            // bitの反転をしてcrc計算
            for (int i = 0; i < remaining; i++) {
                // Every data byte is inverted before the CRC is computed, and the packet keeps the
                // inverted bytes, so the watch receives inverted data with the CRC taken over the
                // inverted form.
                writeData[i] ^= 0xffffffff;
            }
            int crc = CalcCrcApi.crc(remaining, writeData);
            // The CRC is stored low byte first in the two bytes after the data. For example,
            // 0x1234 is written as 0x34, 0x12.
            writeData[remaining] = (byte) (crc & 0xff);
            writeData[remaining + 1] = (byte) ((crc >>> 8) & 0xff);
            mWriteData = writeData;
        }

        /** パケットからMTUサイズ分のデータを取り出す */
        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);
            // Returns null when no packet is built or all of its chunks have been taken. Each call
            // advances one MTU-sized chunk.
            if (mWriteData == null) return null;
            int remaining = mWriteData.length - (mMtuSize * mCountInWriteData);
            if (remaining <= 0) return null;
            remaining = Math.min(mMtuSize, remaining);
            byte[] writeData = new byte[remaining];
            System.arraycopy(mWriteData, (mMtuSize * mCountInWriteData), writeData, 0, remaining);
            mCountInWriteData++;
            log("getWriteDataInMtu", false);
            return writeData;
        }

        /** 全体の想定書き込みデータサイズを返す */
        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }

        /** 全体の書き込み完了したデータのサイズ */
        public long getWriteFinishedDataSize() {
            // Progress counts whole sectors only, because a sector leaves the list only in
            // onSectorEnd. Bytes sent within the current sector are not counted.
            long remainingAllData = 0;
            for (byte[] data : mSectorDataList) {
                remainingAllData += data.length;
            }
            return mWriteAllDataSize - remainingAllData;
        }
    }


    // Watch Feature Callback
    private class WatchFeatureServiceListener extends
            RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * Starts at -1, so notifications match only a category equal to (byte) -1 until a category
         * is set.
         */
        private volatile byte mTargetDataRequestSPCategories = -1; // アクセスしたいカテゴリー番号の設定
        /**
         * 99 marks an empty slot. The slot holds one pending message, shared by the DataRequestSP
         * and Convoy CCC callbacks.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = 99;
        /**
         * Write callbacks take their messages in the order they were set. An empty queue yields
         * 99.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        /**
         * One lock guards the CCC slot and both queues.
         */
        private final Object mCallbackMsgLock = new Object(); // 同期用オブジェクト

        /**
         * DataRequestSP用の設定をセットする
         *
         * @param categories カテゴリのset
         */
        public void setTargetDataRequestSPCategories(byte categories) {
            mTargetDataRequestSPCategories = categories;
        }

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        public int getOneTimeWriteCccCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                int msg = mOneTimeWriteCccCallbackMsg;
                // Reading clears the slot, so each set message answers exactly one CCC callback.
                mOneTimeWriteCccCallbackMsg = 99;
                return msg;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSPCcc state=" + status +
                    ", msg=" + msg);
            // A CCC callback with no message set is only logged and does not reach the handler.
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                int msg = 99;
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    msg = mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                }
                return msg;
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSP state=" + status +
                    ", msg=" + msg);
            // msg 8 の場合は状態に関わらず成功として扱う
            if (msg == 8) {
                status = 0;
            }
            callHandler(status, msg);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int reserved1,
                                           int reserved2) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedDataRequestSP commands=" + commands +
                    ", categories=" + categories + ", target-categories=" +
                    mTargetDataRequestSPCategories);
            // This wraps the raw notification so that it can travel as the message object.
            DataRequestSPData data = new DataRequestSPData(commands, categories);
            int msg = 99;
            // An unmatched category or an unlisted command leaves msg at 99, which callHandler
            // logs as abnormal. With status 0, the data is still posted under 99.
            if (data.getCategories() == mTargetDataRequestSPCategories) {
                switch (data.getCommands()) {
                    case 0x00:
                        msg = 60;
                        break;
                    case 0x02:
                        msg = 61;
                        break;
                    case 0x04:
                        msg = 62;
                        break;
                    case 0x05:
                        msg = 63;
                        break;
                    case 0x06:
                        msg = 64;
                        break;
                    case 0x07:
                        msg = 65;
                        break;
                    case 0x09:
                        msg = 66;
                        break;
                }
            }
            // カテゴリが違う場合も99でハンドラを呼ぶ
            callHandler(0, msg, data);
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoyCcc state=" + status +
                    ", msg=" + msg);
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        @Override
        public void onChangedConvoy(byte[] data) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedConvoy value=" + CasioLibUtil.toHaxString(data));
            RemoteCasioWatchFeaturesService.ConvoyData value =
                    new RemoteCasioWatchFeaturesService.ConvoyData(data);

            int msg;
            // Unlisted kinds map to 99. The parsed ConvoyData is posted as the message object.
            switch (value.getKindOfData()) {
                case 0x00:
                    msg = 67;
                    break;
                case 0x02:
                    msg = 68;
                    break;
                case 0x03:
                    msg = 69;
                    break;
                case 0x04:
                    msg = 70;
                    break;
                default:
                    msg = 99;
                    break;
            }
            callHandler(0, msg, value);
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                int msg = 99;
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    msg = mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                }
                return msg;
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoy state=" + status +
                    ", msg=" + msg);
            callHandler(status, msg);
        }

        @Override
        public void onReadVersionInformation(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadVersionInformation state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));

            // The remote values are saved into WatchInfo before the handler is notified, so the
            // next step sees the stored version information. The raw value is always posted, even
            // on failure.
            if (status == 0) { // バージョン情報が取得できたのでキャッシュに保持
                mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                mGattClientService.saveWatchInfo(mWatchInfo);
            }
            callHandler(status, 1, value);
        }

        @Override
        public void onWriteVersionInformation(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteVersionInformation state=" + status);
            callHandler(status, 14);
        }

        @Override
        public void onReadWatchCondition(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadWatchCondition state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 2, value);
        }

        @Override
        public void onReadDstWatchState(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstWatchState state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            // Only the status is forwarded. The read value is logged and not passed on, as in the
            // other read callbacks except version information and watch condition.
            callHandler(status, 30);
        }

        @Override
        public void onWriteDstWatchState(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstWatchState state=" + status);
            callHandler(status, 31);
        }

        @Override
        public void onReadDstSetting(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstSetting state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 32);
        }

        @Override
        public void onWriteDstSetting(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstSetting state=" + status);
            callHandler(status, 33);
        }

        @Override
        public void onReadCityName(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadCityName state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 34);
        }

        @Override
        public void onWriteCityName(int status, byte cityNo) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteCityName state=" + status);
            callHandler(status, 35);
        }

        @Override
        public void onReadLocationAndRadioInformation(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadLocationAndRadioInformation state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 36);
        }

        @Override
        public void onWriteLocationAndRadioInformation(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteLocationAndRadioInformation state=" + status);
            callHandler(status, 37);
        }

        @Override
        public void onReadSettingForBasic(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForBasic state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 38);
        }

        @Override
        public void onWriteSettingForBasic(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForBasic state=" + status);
            callHandler(status, 39);
        }

        @Override
        public void onReadSettingForSensor(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSensor state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 40);
        }

        @Override
        public void onWriteSettingForSensor(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSensor state=" + status);
            callHandler(status, 41);
        }

        @Override
        public void onReadSettingForALM(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForALM state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 42);
        }

        @Override
        public void onWriteSettingForALM(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForALM state=" + status);
            callHandler(status, 43);
        }

        @Override
        public void onReadSettingForTMR(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForTMR state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 44);
        }

        @Override
        public void onWriteSettingForTMR(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForTMR state=" + status);
            callHandler(status, 45);
        }

        @Override
        public void onReadSettingForSTWTargetTime(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSTWTargetTime state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 46);
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSTWTargetTime state=" + status);
            callHandler(status, 47);
        }

        @Override
        public void onReadSettingForProgramTMR(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForProgramTMR state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 48);
        }

        @Override
        public void onWriteSettingForProgramTMR(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForProgramTMR state=" + status);
            callHandler(status, 49);
        }

        @Override
        public void onReadSettingForExercise(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForExercise state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 50);
        }

        @Override
        public void onWriteSettingForExercise(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForExercise state=" + status);
            callHandler(status, 51);
        }

        @Override
        public void onReadReminderName(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadReminderName state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 52);
        }

        @Override
        public void onWriteReminderName(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteReminderName state=" + status);
            callHandler(status, 53);
        }

        @Override
        public void onReadSettingForReminder(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForReminder state=" + status +
                    ", value=" + CasioLibUtil.toHaxString(value));
            callHandler(status, 54);
        }

        @Override
        public void onWriteSettingForReminder(int status) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForReminder state=" + status);
            callHandler(status, 55);
        }

        private void callHandler(int status, int what) {
            callHandler(status, what, null);
        }

        private void callHandler(int status, int what, Object obj) {
            int transitionBranch = what;
            if (transitionBranch == 99) {
                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - callHandler interrupt abnormal.");
            }
            // Handlerがnullの場合がある
            Handler handler = mCurrentHandler;
            if (handler != null) {
                // Pending 99 messages are cleared before each result, so an earlier failure
                // message does not follow a newer result.
                handler.removeMessages(99);
                if (status == 0) {
                    if (obj == null) {
                        handler.sendEmptyMessage(transitionBranch);
                    } else {
                        handler.sendMessage(handler.obtainMessage(transitionBranch, obj));
                    }
                } else {
                    // Any non-zero status replaces the requested message with 99, and obj is
                    // dropped.
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence is failed. what=" +
                            transitionBranch);
                    handler.sendEmptyMessage(99);
                }
            }
        }
    }
}
