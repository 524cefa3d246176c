package com.dradania.casiolib.ble.client;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.VersionInformation;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * This is processed information that is passed from each class of AirData sequence with remote watch and Cloud server.
 */
public class WatchDataSequenceResultInfo {

    /**
     * Initialization value
     */
    public static final int INIT_VALUE = 0x80000000;

    /**
     * The processing result.
     */
    public volatile SequenceResult mResult;

    /**
     * The version information received from the watch.
     */
    public volatile byte[] mWatchVersionInformation;

    /**
     * Application context
     */
    private final Context mContext;

    /**
     * Type of the connected device
     */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * Version information with the versions of the enabled AirData applied.
     */
    public volatile byte[] mAppVersionInformation;

    /**
     * Information item of the data categories to write.  If it is INIT_VALUE, there is no acceptance.
     */
    public volatile int mDrspCategories;

    /**
     * Information item of the battery level that was accepted from remote watch.  If it is INIT_VALUE, there is no acceptance.
     */
    public volatile int mBatteryLevel;

    /**
     * Information item of the temperature that was accepted from remote watch.  If it is INIT_VALUE, there is no acceptance.
     */
    public volatile int mTemperature;

    /**
     * Information item of the flash status that was accepted from remote watch.  If it is INIT_VALUE, there is no acceptance.
     */
    public volatile int mFlashStatus;

    /**
     * Information item of the start state reason that was accepted from remote watch.  If it is INIT_VALUE, there is no acceptance.
     */
    public volatile int mStartStateReason;

    /**
     * Information item of MTU size
     */
    public volatile int mMtuSize;

    /**
     * Sector resend count.  Initially it sets 0.
     */
    public volatile int mRestartSectorCount;

    /**
     * Flag while the process is in
     */
    private volatile boolean mWritingAirData;

    /**
     * Constructor
     *
     * @param aContext an application context.
     *
     * @param aDeviceType The type of the connected device.
     */
    WatchDataSequenceResultInfo(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        mWatchVersionInformation = null;
        mAppVersionInformation = null;
        mContext = aContext;
        mDeviceType = aDeviceType;
        mWritingAirData = false;
        reset();
    }

    /**
     * Reset
     */
    private void reset() {
        // reset is called only from the constructor. Nothing else returns mResult to UNEXE or
        // clears the version arrays.
        mResult = SequenceResult.UNEXE;
        // INIT_VALUE is Integer.MIN_VALUE. Categories and start reason are stored masked to
        // 0..255, so for those fields INIT_VALUE cannot collide with a received value.
        mDrspCategories = INIT_VALUE;
        mBatteryLevel = INIT_VALUE;
        mTemperature = INIT_VALUE;
        mFlashStatus = INIT_VALUE;
        mStartStateReason = INIT_VALUE;
        mMtuSize = INIT_VALUE;
        mRestartSectorCount = 0;
    }

    /**
     * Stores the information that has to be always reflected to the status.
     *
     * @param aBatteryLevel Battery level
     * @param aTemp The stored temperature.
     * @param aFlashSt FLASH status.
     * @param aVersionInfo The stored version information. (Can also accept null, if null, it is not overwritten).
     */
    void updateConditionData(final int aBatteryLevel, final int aTemp, final int aFlashSt, final byte[] aVersionInfo) {
        mBatteryLevel = aBatteryLevel;
        mTemperature = aTemp;
        mFlashStatus = aFlashSt;
        // Version information is captured once: the first non-null aVersionInfo wins, and later
        // calls leave both arrays unchanged. Battery, temperature and flash status are overwritten
        // on every call.
        if (mWatchVersionInformation == null && aVersionInfo != null) {
            final Context context = mContext;
            final CasioLibUtil.DeviceType deviceType = mDeviceType;
            // The watch array keeps the caller's reference. The app array is a separate copy, so
            // the setVersion calls below never alter mWatchVersionInformation.
            mWatchVersionInformation = aVersionInfo;
            // mAppVersionInformation starts as a copy of the watch version information.
            mAppVersionInformation = Arrays.copyOf(aVersionInfo, aVersionInfo.length);
            
            // Each AirData type overrides its own fields in the app copy only when it is enabled
            // for this device type and its stored setting loads and is enabled. Otherwise the
            // watch's own value stays.
            if (AirData.isEnableAirDataForDeviceType(AirData.Type.DST_INFO, deviceType)) {
                // 1. Load the stored version.
                final DstIdVersion version = DstIdVersion.load(context, deviceType);

                // 2. Load the matching setting.
                DstIdSetting setting = (version == null) ? null : DstIdSetting.load(context, version.isUsePreset(), deviceType);

                if (setting != null && setting.isEnable()) {
                    // 3. setVersion from DstInfo if enabled.
                    VersionInformation.DST_VERSION.setVersion(mAppVersionInformation, CasioLib.getInstance().getAirData().getDstInfo()
                            .getDstVersion().getWatchVersion());
                    VersionInformation.DST_ID.setVersion(mAppVersionInformation, version.getAppVersion());
                }
            }
            if (AirData.isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, deviceType)) {
                // 1. Read the protected watch soft version from the watch.
                int protectWatchSoftVersion = VersionInformation.PROTECT_WATCH_SOFT.getVersion(aVersionInfo);
                // 2. Load version and setting for that watch soft version.
                WatchSoftVersion version = WatchSoftVersion.load(context, deviceType, protectWatchSoftVersion);
                WatchSoftSetting setting = version == null ? null : WatchSoftSetting.load(context, version.isUsePreset(), deviceType,
                        protectWatchSoftVersion);

                if (setting != null && setting.isEnable()) {
                    VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(mAppVersionInformation, version.getAppVersion());
                }
            }
            if (AirData.isEnableAirDataForDeviceType(AirData.Type.MAP, deviceType)) {
                // 1. Load the stored version.
                MapVersion version = MapVersion.load(context, deviceType);
                // 2. Load the matching setting.
                MapSetting setting = version == null ? null : MapSetting.load(context, version.isUsePreset(), deviceType);

                if (setting != null && setting.isEnable()) {
                    // An enabled map setting overrides two fields: MAP and TZ_DST_TBL.
                    VersionInformation.MAP.setVersion(mAppVersionInformation, version.getMapVersion());
                    VersionInformation.TZ_DST_TBL.setVersion(mAppVersionInformation, version.getTzDstTblVersion());
                }
            }
            if (AirData.isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, deviceType)) {
                // 1. Load the stored version.
                SonyFirmVersion version = SonyFirmVersion.load(context, deviceType);
                // 2. Load the matching setting.
                SonyFirmSetting setting = version == null ? null : SonyFirmSetting.load(context, version.isUsePreset(), deviceType);

                if (setting != null && setting.isEnable()) {
                    VersionInformation.SONY_FIRM.setVersion(mAppVersionInformation, version.getAppVersion());
                }
            }
            if (AirData.isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, deviceType)) {
                // 1. Load the stored version.
                CasioFirmVersion version = CasioFirmVersion.load(context, deviceType);
                // 2. Load the matching setting.
                CasioFirmSetting setting = version == null ? null : CasioFirmSetting.load(context, version.isUsePreset(), deviceType);

                if (setting != null && setting.isEnable()) {
                    VersionInformation.CASIO_FIRM.setVersion(mAppVersionInformation, version.getAppVersion());
                }
            }
        }
    }

    /**
     * Start writing to AirData.
     *
     * @param aDrspCategories The bit that is turned on with data.
     */
    void startWriteAirData(final byte aDrspCategories) {
        // Setting UNKNOWN here lets exactly one setSequenceResult call take effect during this
        // write.
        mWritingAirData = true;
        mResult = SequenceResult.UNKNOWN;
        // The byte is masked so it is stored unsigned. For example, a byte 0x81 is stored as 129,
        // not -127.
        mDrspCategories = aDrspCategories & 0xff;
        // Reset the per-sequence values.
        mStartStateReason = INIT_VALUE;
        mMtuSize = INIT_VALUE;
        mRestartSectorCount = 0;
    }

    /**
     * Finish writing to AirData.
     */
    void finishWriteAirData() {
        // mResult is left as it is. Once writing ends, setSequenceResult ignores any further
        // results.
        mWritingAirData = false;
    }

    /**
     * Store status. (Only stored while writing and the result is still UNKNOWN).
     *
     * @param aSeqResult Processing result the watch data sequence.
     */
    public void setSequenceResult(final SequenceResult aSeqResult) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - setSequenceResult() before-result=" + mResult + ", new-result=" + aSeqResult);
        // The first result after startWriteAirData wins. Later results, and any result before a
        // write starts, are logged but dropped.
        if (mWritingAirData && mResult == SequenceResult.UNKNOWN) {
            mResult = aSeqResult;
        }
    }

    /**
     * Store the start state reason.
     *
     * @param aReason The start state reason that was accepted from remote watch.
     */
   void setStartStateReason(final byte aReason) {
       // Stored unsigned, 0..255, the same way as the categories value.
       mStartStateReason = aReason & 0xff;
    }

    /**
     * Store the MTU size.
     *
     * @param aMtuSize MTU size.
     */
   void setMtuSize(int aMtuSize) {
       mMtuSize = aMtuSize;
   }

    /**
     * Increment the Sector resend count.
     */
   void incrementRestartSectorCount() {
       mRestartSectorCount++;
   }

    /**
     * Log output that dumps status.
     */
    public void dumpStatus() {
        Log.d(Log.Tag.OTHER, "dump SequenceResultInfo status. Result=" + mResult + ", writing=" + mWritingAirData);
        Log.d(Log.Tag.OTHER, "    WatchVersionInformation=" + CasioLibUtil.toHaxString(mWatchVersionInformation) + ", AppVersionInformation="
                + CasioLibUtil.toHaxString(mAppVersionInformation));
        Log.d(Log.Tag.OTHER, "    DrspCategories=" + mDrspCategories + ", BatteryLevel=" + mBatteryLevel + ", Temperature=" + mTemperature
                + ", FlashStatus=" + mFlashStatus);
        Log.d(Log.Tag.OTHER, "    StartStateReason=" + mStartStateReason + ", MtuSize=" + mMtuSize + ", RestartSectorCount=" + mRestartSectorCount);
    }

    // ========== Enum ==========

    /** Processing result. */
    public enum SequenceResult {
        /** Unperformed.  Result value restoring. */
        UNEXE("0"),
        /** Successful. */
        SUCCESS("1"),
        /** User cancellation. */
        USER_CANCEL("2"),
        /** User Stop. */
        USER_STOP("3"),
        /** Forced termination. */
        ABORT("4"),
        /** Unexpected Disconnection. */
        DISCONNECT("5"),
        /** Unknown. */
        UNKNOWN("99"),;

        /**
         * A value for Firebase which expresses them with a string 
         */
        private final String mFirebaseValue;

        /**
         * Constructor
         *
         * @param aFirebaseValue a value for Firebase.
         */
        SequenceResult(final String aFirebaseValue) {
            mFirebaseValue = aFirebaseValue;
        }

        /**
         * Get a string for Firebase
         *
         * @return a string for Firebase.
         */
        public String getFirebaseValue() {
            // Each result maps to a fixed string code; for example, UNKNOWN maps to "99".
            return mFirebaseValue;
        }
    }
}
