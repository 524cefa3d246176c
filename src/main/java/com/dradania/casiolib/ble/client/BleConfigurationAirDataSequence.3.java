package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.Calendar;

/**
 * config シーケンス
 */
public class BleConfigurationAirDataSequence {
    /**
     * Holds one transfer: the data type, the version information to write, the total length, the
     * two acceptor values from the setting file, and the payload.
     */
    private static class WriteDataInfo {
        public WriteAirDataType mDataType;
        public byte[] mVersionInformation;
        public long mTotalDataLength;
        public int mAcceptor1;
        public int mAcceptor2;
        public byte[] mData;
    }

    private interface IOnWriteCallback {
        void onWrite(WriteState aState);
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(final ConditionDataInfo aConditionDataInfo);
    }

    /**
     * WRITING is the in-progress state. The other three are final, and the writers treat only
     * COMPLETED as success.
     */
    private enum WriteState {
        WRITING,

        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    private final GattClientService mGattClientService;

    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final int mKindsOfConnection;
    private final WatchDataSequenceResultInfo mResultInfo;

    private volatile Looper mHandlerThreadLooper;

    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;
    private MapData mMapData = null;

    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;

    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;

    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;

    /**
     * Volatile because it is replaced from the sequence while replies are delivered on the handler
     * thread's looper.
     */
    private volatile Handler mCurrentHandler = null;

    private void writeGpsMap(final ConditionDataInfo aConditionDataInfo) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.MAP;

        // The array is copied so the received version information stays unchanged. Only the MAP
        // and TZ_DST_TBL fields in the copy are set to the new versions before it is written.
        byte[] gpsMapVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.MAP.setVersion(gpsMapVerInformation, mMapVersion.getMapVersion());
        RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.setVersion(gpsMapVerInformation, mMapVersion.getTzDstTblVersion());
        writeDataInfo.mVersionInformation = gpsMapVerInformation;

        writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
        writeDataInfo.mData = (byte[]) mMapData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                // On completion the remote value cache is stored in WatchInfo and saved before
                // moving on to the next step. Any cancel state ends the sequence.
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                if(aState == WriteState.COMPLETED) {
                    nextFromGpsMap(null);
                } else {
                    finish();
                }
            }
        });
    }

    private void loadSonyFirmFiles() {
        SonyFirmVersion sonyFirmVersion = SonyFirmVersion.load(mGattClientService, mDeviceType);
        SonyFirmSetting sonyFirmSetting = sonyFirmVersion == null ? null : SonyFirmSetting.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType);

        // Both fields are replaced together and only when both loads succeed. A failed load keeps
        // whatever pair was held before.
        if (sonyFirmVersion != null && sonyFirmSetting != null) {
            mSonyFirmVersion = sonyFirmVersion;
            mSonyFirmSetting = sonyFirmSetting;
        }
    }

    private byte[] loadSonyFirmData(final byte aAreaNumber) {
        // Read the volatile fields into locals once, so the null check and the later use see the
        // same pair.
        SonyFirmVersion sonyFirmVersion = mSonyFirmVersion;
        SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;

        if (sonyFirmVersion == null || sonyFirmSetting == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() version or setting is null.");
            return null;
        }

        String fileName = null;
        // Only areas 0 and 1 are known. Any other number leaves fileName null, and the method
        // returns null.
        if (aAreaNumber == 0) {
            fileName = sonyFirmSetting.getFileNameArea0();
        } else if (aAreaNumber == 1) {
            fileName = sonyFirmSetting.getFileNameArea1();
        }

        if (fileName == null) {
            Log.w(Log.Tag.BLUETOOTH,
                    "AirDataSequence - loadSonyFirmData() unknown area number. num=" + aAreaNumber);
            return null;
        }

        SonyFirmData sonyFirmData = SonyFirmData.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType, fileName);

        if(sonyFirmData == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() load data failed.");
            return null;
        }

        return sonyFirmData.getData();
    }

    private boolean checkUpdateSonyFirm(final ConditionDataInfo aConditionDataInfo) {
        SonyFirmVersion sonyFirmVersion = mSonyFirmVersion;
        SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;

        if (sonyFirmVersion == null || sonyFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() nothing data.");
            return false;
        }

        // A forced update skips both the enable flag and the version comparison. It still needs
        // the version and setting files to have loaded.
        boolean isForceUpdateSetting = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SONY_FIRM);
        if (isForceUpdateSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() setting is force update.");
            return true;
        }

        boolean isSetting = sonyFirmSetting.isEnable();
        if (!isSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() setting is disable.");
            return false;
        }

        int currentSonyFirmVersion = RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.getVersion(aConditionDataInfo.getVersionInformation());
        int availableSonyFirmVersion = sonyFirmVersion.getAppVersion();

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() ver watch=" + currentSonyFirmVersion + ", app=" + availableSonyFirmVersion);

        // A negative version on either side is treated as unreadable, and no update is made.
        if(currentSonyFirmVersion < 0 || availableSonyFirmVersion < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() invalid version data.");
            return false;
        }

        // An equal version means no update. Only a strictly newer app version triggers a write.
        if(currentSonyFirmVersion >= availableSonyFirmVersion) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() no update.");
            return false;
        }

        return true;
    }

    private void writeSonyFirm(final ConditionDataInfo aConditionDataInfo) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.SONY_FIRM;

        // Copy first, then overwrite only the SONY_FIRM field with the app version being written.
        byte[] newVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.setVersion(newVerInformation, mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = newVerInformation;

        SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;
        writeDataInfo.mTotalDataLength = sonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = sonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = sonyFirmSetting.getAcceptor2();
        writeDataInfo.mData = null;

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                if(aState == WriteState.COMPLETED) {
                    nextFromSonyFirm(null);
                } else {
                    finish();
                }
            }
        });
    }

    private void loadCasioFirmFiles() {
        CasioFirmVersion casioFirmVersion = CasioFirmVersion.load(mGattClientService, mDeviceType);
        // Each load runs only when the one before it succeeded. All three fields are assigned
        // together, so they never mix files from different loads.
        CasioFirmSetting casioFirmSetting = casioFirmVersion == null ? null : CasioFirmSetting.load(mGattClientService, casioFirmVersion.isUsePreset(), mDeviceType);
        CasioFirmData casioFirmData = casioFirmSetting == null ? null : CasioFirmData.load(mGattClientService, casioFirmVersion.isUsePreset(), mDeviceType, casioFirmSetting.getFileName());

        if (casioFirmVersion != null && casioFirmSetting != null && casioFirmData != null) {
            mCasioFirmVersion = casioFirmVersion;
            mCasioFirmSetting = casioFirmSetting;
            mCasioFirmData = casioFirmData;
        }
    }

    private boolean checkUpdateCasioFirm(final ConditionDataInfo aConditionDataInfo) {
        CasioFirmVersion casioFirmVersion = mCasioFirmVersion;
        CasioFirmSetting casioFirmSetting = mCasioFirmSetting;

        if (casioFirmVersion == null || casioFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() nothing data.");
            return false;
        }

        boolean isForceUpdateSetting = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.CASIO_FIRM);
        if (isForceUpdateSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() setting is force update.");
            return true;
        }

        boolean isSetting = casioFirmSetting.isEnable();
        if (!isSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() setting is disable.");
            return false;
        }

        int currentCasioFirmVersion = RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.getVersion(aConditionDataInfo.getVersionInformation());
        int availableCasioFirmVersion = casioFirmVersion.getAppVersion();

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() ver watch=" + currentCasioFirmVersion + ", app=" + availableCasioFirmVersion);

        if(currentCasioFirmVersion < 0 || availableCasioFirmVersion < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() invalid version data.");
            return false;
        }

        if(currentCasioFirmVersion >= availableCasioFirmVersion) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() no update.");
            return false;
        }

        return true;
    }

    private void writeCasioFirm(final ConditionDataInfo aConditionDataInfo) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.CASIO_FIRM;

        // Copy first, then overwrite only the CASIO_FIRM field with the app version being written.
        byte[] newVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(newVerInformation, mCasioFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = newVerInformation;

        writeDataInfo.mTotalDataLength = mCasioFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mCasioFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mCasioFirmSetting.getAcceptor2();
        writeDataInfo.mData = (byte[]) mCasioFirmData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                if(aState == WriteState.COMPLETED) {
                    nextFromCasioFirm(null);
                } else {
                    finish();
                }
            }
        });
    }

    private void loadBleFirmFiles() {
        BleFirmVersion bleFirmVersion = BleFirmVersion.load(mGattClientService, mDeviceType);
        BleFirmSetting bleFirmSetting = bleFirmVersion == null ? null : BleFirmSetting.load(mGattClientService, bleFirmVersion.isUsePreset(), mDeviceType);
        BleFirmData bleFirmData = bleFirmSetting == null ? null : BleFirmData.load(mGattClientService, bleFirmVersion.isUsePreset(), mDeviceType, bleFirmSetting.getFileName());

        if (bleFirmVersion != null && bleFirmSetting != null && bleFirmData != null) {
            mBleFirmVersion = bleFirmVersion;
            mBleFirmSetting = bleFirmSetting;
            mBleFirmData = bleFirmData;
        }
    }

    private boolean checkUpdateBleFirm(final ConditionDataInfo aConditionDataInfo, final boolean aIsBeforeWatchSoft) {
        BleFirmVersion bleFirmVersion = mBleFirmVersion;
        BleFirmSetting bleFirmSetting = mBleFirmSetting;

        if (bleFirmVersion == null || bleFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() nothing data.");
            return false;
        }

        // This check runs before the force-update check, so forcing an update never makes the BLE
        // firmware write at the wrong point. With a given setting, only one of the two calls,
        // before or after the watch software, can return true.
        if (bleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() isBeforeWatchSoft setting=" + mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        boolean isForceUpdateSetting = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.BLE_FIRM);
        if (isForceUpdateSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() setting is force update.");
            return true;
        }

        boolean isSetting = bleFirmSetting.isEnable();
        if (!isSetting) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() setting is disable.");
            return false;
        }

        int currentBleFirmVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.getVersion(aConditionDataInfo.getVersionInformation());
        int availableBleFirmVersion = bleFirmVersion.getAppVersion();

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() ver watch=" + currentBleFirmVersion + ", app=" + availableBleFirmVersion);

        if(currentBleFirmVersion < 0 || availableBleFirmVersion < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() invalid version data.");
            return false;
        }

        if(currentBleFirmVersion >= availableBleFirmVersion) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * Unlike the other writers, this one hands the final state to aCallback and does not pick the
     * next step itself. The BLE firmware write can happen either before or after the watch
     * software.
     */
    private void writeBleFirm(final ConditionDataInfo aConditionDataInfo, final IOnWriteCallback aCallback) {
        WriteDataInfo writeDataInfo = new WriteDataInfo();

        writeDataInfo.mDataType = WriteAirDataType.BLE_FIRM;

        // Copy first, then overwrite only the BLE_FIRM_VER field with the app version being
        // written.
        byte[] newVerInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(newVerInformation, mBleFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = newVerInformation;

        writeDataInfo.mTotalDataLength = mBleFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mBleFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mBleFirmSetting.getAcceptor2();
        writeDataInfo.mData = (byte[]) mBleFirmData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState aState) {
                // The cache is saved before aCallback runs, so the next step already sees the
                // stored WatchInfo.
                if(aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mGattClientService.saveWatchInfo(mWatchInfo);
                }

                aCallback.onWrite(aState);
            }
        });
    }

    private boolean isNoonTimeOnLocalTime() {
        Calendar calendar = TimeCorrectInfo.getInstance().currentCalendar();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        // The window is 9:00 inclusive to 21:00 exclusive. For example, 20:59 is inside it and
        // 21:00 is not.
        return 9 <= hourOfDay && hourOfDay < 21;
    }

    private void sendPleaseReconnectForAirDataUpdateNotification(final WriteAirDataType aType, final ConditionDataInfo aConditionDataInfo) {
        int kindOfConnection = mKindsOfConnection;
        boolean todayOnGtsTime = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
        boolean isNoonTime = isNoonTimeOnLocalTime();
        boolean isFlashStatusNotErase = aConditionDataInfo.isFlashStatusNotErase(aType);

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - sendPleaseReconnectForAirDataUpdateNotification() type=" + aType
                + ", kindOfConnection=" + kindOfConnection + ", isToday=" + todayOnGtsTime + ", isNoonTime=" + isNoonTime + ", isFlashStatusNotErase=" + isFlashStatusNotErase);

        // The notice goes out only when the connection kind is 3, no notice was recorded today,
        // the local hour is in the daytime window, and the flash status check for this type fails.
        // Any one of these failing returns with nothing recorded.
        if (kindOfConnection != 3 || todayOnGtsTime || !isNoonTime || isFlashStatusNotErase) {
            return;
        }

        String message = null;
        Context context = mGattClientService;
        if (aType == WriteAirDataType.WATCH_SOFT || aType == WriteAirDataType.BLE_FIRM) {
            // Written as a negated ">= 15" so that any temperature not at least 15 takes the
            // warning branch. Device types that skip the temperature check always get the plain
            // message.
            if(!mDeviceType.isNoCheckTemperatureOnAirDataSequence() && !(aConditionDataInfo.getTemperature() >= 15)) {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
            } else {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
            }
        } else if (aType == WriteAirDataType.MAP || aType == WriteAirDataType.SONY_FIRM || aType == WriteAirDataType.CASIO_FIRM) {
            // For map and GPS firmware, both a battery level below 7 and a temperature below 15
            // select the warning text.
            if (!(aConditionDataInfo.getBatteryLevel() >= 7) || !(aConditionDataInfo.getTemperature() >= 15)) {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
            } else {
                message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
            }
        }

        // Only WATCH_SOFT, BLE_FIRM, MAP, SONY_FIRM and CASIO_FIRM produce a message. For other
        // types nothing is sent and no time is stored.
        if (message != null) {
            // The time is stored and saved before the notice is posted. The isTodayOnGtsTime check
            // above then blocks a second notice on the same day.
            mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM,
                    TimeCorrectInfo.getInstance().currentTimeMillis());
            mGattClientService.saveWatchInfo(mWatchInfo);

            CasioLibUtil.notifyMessage(mGattClientService, message, 5);
        }
    }

    private void loadConditionData(final IOnLoadConditionDataCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - loadConditionData()");

        // The handler is installed before the first read request below, so a reply can never
        // arrive with no handler to receive it. Each step replaces mCurrentHandler, so only the
        // handler of the step now running gets replies.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Set once the callback has fired, either with the collected data or with null. Any
            // message after that is dropped, so aCallback.onLoad runs at most once per load.
            private boolean mClose = false;
            private ConditionDataInfo mCallbackData = new ConditionDataInfo();

            @Override
            public void handleMessage(final Message aMessage) {
                if(mClose) {
                    return;
                }

                Object data = aMessage.obj;

                switch (aMessage.what) {
                    // Reply with the version information. An obj that is not a byte[] counts as a
                    // failed read, and the sequence jumps to 99. On success the watch condition is
                    // read next, so the order is always version information, then condition.
                    case 1:
                    {
                        if(!(data instanceof byte[])) {
                            data = null;
                        }

                        if(data == null) {
                            sendEmptyMessage(99);
                        } else {
                            mCallbackData.setVersionInformation((byte[]) data);

                            requestReadWatchCondition();
                        }
                    }
                    break;

                    // Reply with the watch condition. The data is complete only after both reads,
                    // so the result info is updated and the callback fires only here.
                    case 2:
                    {
                        if(!(data instanceof byte[])) {
                            data = null;
                        }

                        if(data == null) {
                            sendEmptyMessage(99);
                        } else {
                            mCallbackData.setWatchCondition((byte[]) data);

                            mClose = true;

                            mResultInfo.updateConditionData(
                                    mCallbackData.getBatteryLevel(),
                                    mCallbackData.getTemperature(),
                                    mCallbackData.getFlashStatus(),
                                    mCallbackData.getVersionInformation());

                            aCallback.onLoad(mCallbackData);
                        }
                    }
                    break;

                    // Failure path. The caller gets null instead of partial data, even when the
                    // version information was already read.
                    case 99:
                    {
                        mClose = true;

                        aCallback.onLoad(null);
                    }
                    break;
                }
            }
        };

        requestReadVersionInformation();
    }
}
