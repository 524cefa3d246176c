package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.AirData;
import java.util.Arrays;

public class BleConfigurationAirDataSequence {

    public interface ISequenceCallback {
        void onFinish();
    }

    /**
     * "Watch Condition"データの内容を格納するクラス
     */
    private static class ConditionDataInfo {

        private byte[] mVersionInformationValue;
        private byte[] mWatchConditionValue;

        public void setVersionInformation(byte[] versionInformationValue) {
            // A copy is stored so later changes to the caller's array do not alter it. A null
            // argument throws NullPointerException.
            mVersionInformationValue = Arrays.copyOf(versionInformationValue,
                    versionInformationValue.length);
        }

        public byte[] getVersionInformation() {
            return mVersionInformationValue;
        }

        public void setWatchCondition(byte[] watchConditionValue) {
            // Copied for the same reason as the version information. A null argument throws here
            // too.
            mWatchConditionValue = Arrays.copyOf(watchConditionValue,
                    watchConditionValue.length);
        }

        public int getBatteryLevel() {
            // Call setWatchCondition first; otherwise these getters pass null to the service.
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        // erase を行っていれば false が返ってくる
        public boolean isFlashStatusNotErase(WriteAirDataType writeAirDataType) {
            // Passes only this type's own bit, so each type is checked on its own.
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(mWatchConditionValue,
                    writeAirDataType.getWatchConditionBit());
        }
    }

    /**
     * Each write type links an AirData type to its DRSP category byte and its bit in the watch
     * condition data. The bits run 0 to 5 with one per type, so a new entry needs an unused bit.
     * Every timeout is currently 0.
     */
    private enum WriteAirDataType {
        DST_INFO(AirData.Type.DST_INFO, (byte) 0x0B, 0, 0),
        WATCH_SOFT(AirData.Type.WATCH_SOFT, (byte) 0x01, 1, 0),
        MAP(AirData.Type.MAP, (byte) 0x07, 2, 0),
        SONY_FIRM(AirData.Type.SONY_FIRM, (byte) 0x09, 3, 0),
        CASIO_FIRM(AirData.Type.CASIO_FIRM, (byte) 0x0A, 4, 0),
        BLE_FIRM(AirData.Type.BLE_FIRM, (byte) 0x1A, 5, 0);

        private final AirData.Type mType;
        private final byte mDrspCategories;
        private final int mWatchConditionBit;
        private final int mTimeoutMinute;

        WriteAirDataType(AirData.Type type, byte drspCategories, int watchConditionBit, int timeoutMinute) {
            mType = type;
            mDrspCategories = drspCategories;
            mWatchConditionBit = watchConditionBit;
            mTimeoutMinute = timeoutMinute;
        }

        public AirData.Type getGlobalType() {
            return mType;
        }

        public byte getDrspCategories() {
            return mDrspCategories;
        }

        public int getWatchConditionBit() {
            return mWatchConditionBit;
        }

        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }
    }

    /**
     * Reported to IOnWriteCallback when a write ends or is cancelled.
     */
    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    /**
     * "DATA REQUEST/DRSP"データの内容を格納するクラス
     */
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

    private interface IOnWriteCallback {
        void onWrite(WriteState writeState);
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo loadConditionDataInfo);
    }
}
