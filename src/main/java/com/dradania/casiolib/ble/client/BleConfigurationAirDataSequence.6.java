package com.dradania.casiolib.ble.client;
import android.os.Handler;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.concurrent.TimeUnit;

/**
 * Drives the air-data exchange one step at a time through mCurrentHandler. Each request method
 * either starts one BLE read or write and arms a timeout, or posts a message straight away so the
 * sequence never stalls. It posts the step's own message id when the device type lacks the
 * feature, and 99 when there is nothing cached to write. Step ids run in read/write pairs from 34
 * (city name read) to 55 (reminder setting write), and the DST write uses 33.
 */
public class BleConfigurationAirDataSequence {
    /**
     * 10 s, i.e. 10000 ms, before message 99 is posted for a request that has not produced its
     * step message.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10L);
    
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * Volatile so a handler set from another thread is seen here. Each request method reads it
     * once into a local, so all of that call's messages go to the same handler even if the field
     * changes mid-call.
     */
    private volatile Handler mCurrentHandler = null;
    

    // DST Setting SET

    private void requestWriteDstSetting(byte watchNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestWriteDstSetting() watchNo=" + watchNo);
        // Read once; every message below goes to this handler, not to a later value of the field.
        Handler handler = mCurrentHandler;

        byte[] data = mWatchInfo.getRemoteValueCache().getDstSettingValue(watchNo);
        // Without cached bytes nothing is written. Posting 99 at once ends this step through the
        // same message as the timeout, instead of waiting 10 s for it.
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no DST Setting data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioDstSetting(data);
        // Armed only if message 33 is not already queued, so a step that has already completed
        // does not get a timeout 99 queued behind it.
        if (!handler.hasMessages(33)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // City Name GET

    private void requestReadCityName(byte cityNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestReadCityName() watchNo=" + cityNo);
        Handler handler = mCurrentHandler;

        // A null device type skips the capability check, so the request is always sent. A type
        // without city name support posts 34 at once, so the read step counts as done without any
        // BLE traffic and the next step can run.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteCityName()) {
            handler.sendEmptyMessage(34);
            return;
        }

        mWatchFeaturesService.readCasioCityName(cityNo);
        // Same rule as the other steps: the 10 s timeout is armed only while message 34 is not yet
        // queued.
        if (!handler.hasMessages(34)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // City Name SET

    private void requestWriteCityName(byte watchNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestWriteCityName() watchNo=" + watchNo);
        Handler handler = mCurrentHandler;

        // Checked before the cache lookup, so an unsupported type posts 35 even when no city name
        // is cached, rather than 99.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteCityName()) {
            handler.sendEmptyMessage(35);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().getCityNameValue(watchNo);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no City Name data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioCityName(data);
        if (!handler.hasMessages(35)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Location & Radio Information GET

    private void requestReadLocationAndRadioInformation(byte cityNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestReadLocationAndRadioInformation() watchNo=" + cityNo);
        Handler handler = mCurrentHandler;

        // Location and radio information is gated by the update-ROM capability, for both the read
        // (36) and the write (37).
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            handler.sendEmptyMessage(36);
            return;
        }

        mWatchFeaturesService.readLocationAndRadioInformation(cityNo);
        if (!handler.hasMessages(36)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Location & Radio Information SET

    private void requestWriteLocationAndRadioInformation(byte watchNo) {
        Log.d(Tag.BLUETOOTH,
                "AirDataSequence - requestWriteLocationAndRadioInformation() watchNo=" + watchNo);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            handler.sendEmptyMessage(37);
            return;
        }

        // Keyed by watchNo, the same number given to this method.
        byte[] data = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(watchNo);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Location & Radio Information data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeLocationAndRadioInformation(data);
        if (!handler.hasMessages(37)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Basic GET

    private void requestReadSettingForBasic() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForBasic()");
        Handler handler = mCurrentHandler;

        // Setting for Basic has its own update-ROM capability flag, separate from the location
        // one; 38 is the read, 39 the write.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            handler.sendEmptyMessage(38);
            return;
        }

        mWatchFeaturesService.readCasioSettingForBasic();
        if (!handler.hasMessages(38)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Basic SET

    private void requestWriteSettingForBasic() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForBasic()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            handler.sendEmptyMessage(39);
            return;
        }

        // This value is looked up by service and characteristic UUID, not by a watch or unit
        // number, so there is one cached value for the whole characteristic.
        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for Basic data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForBasic(data);
        if (!handler.hasMessages(39)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Sensor GET

    private void requestReadSettingForSensor() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForSensor()");
        Handler handler = mCurrentHandler;

        // Sensor settings use their own flag; 40 is the read, 41 the write.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForSensor()) {
            handler.sendEmptyMessage(40);
            return;
        }

        mWatchFeaturesService.readCasioSettingForSensor();
        if (!handler.hasMessages(40)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Sensor SET

    private void requestWriteSettingForSensor() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSensor()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForSensor()) {
            handler.sendEmptyMessage(41);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for Sensor data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSensor(data);
        if (!handler.hasMessages(41)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for ALM GET (機種対応時)

    private void requestReadSettingForALM() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForALM()");
        Handler handler = mCurrentHandler;

        // ALM, TMR, STW target time, program TMR and exercise each have their own enable flag. In
        // each pair the read posts the even id and the write the odd one, 42 through 51.
        if ((mDeviceType != null) && !mDeviceType.isEnableAlmSetting()) {
            handler.sendEmptyMessage(42);
            return;
        }

        mWatchFeaturesService.readCasioSettingForALM();
        if (!handler.hasMessages(42)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for ALM SET (機種対応時)

    private void requestWriteSettingForALM() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForALM()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableAlmSetting()) {
            handler.sendEmptyMessage(43);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_ALM);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for ALM data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForALM(data);
        if (!handler.hasMessages(43)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for TMR GET (機種対応時)

    private void requestReadSettingForTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForTMR()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableTmrSetting()) {
            handler.sendEmptyMessage(44);
            return;
        }

        mWatchFeaturesService.readCasioSettingForTMR();
        if (!handler.hasMessages(44)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for TMR SET (機種対応時)

    private void requestWriteSettingForTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForTMR()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableTmrSetting()) {
            handler.sendEmptyMessage(45);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TMR);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for TMR data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTMR(data);
        if (!handler.hasMessages(45)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // STW Target Time Setting GET (機種対応時)

    private void requestReadSettingForSTWTargetTime() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForSTWTargetTime()");
        Handler handler = mCurrentHandler;

        // A type without STW target time support skips both 46 and 47 with no BLE traffic.
        if ((mDeviceType != null) && !mDeviceType.isEnableStwTargetTimeSetting()) {
            handler.sendEmptyMessage(46);
            return;
        }

        mWatchFeaturesService.readCasioSettingForSTWTargetTime();
        if (!handler.hasMessages(46)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // STW Target Time Setting SET (機種対応時)

    private void requestWriteSettingForSTWTargetTime() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSTWTargetTime()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableStwTargetTimeSetting()) {
            handler.sendEmptyMessage(47);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no STW TargetTime data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSTWTargetTime(data);
        if (!handler.hasMessages(47)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Program TMR GET (機種対応時)

    private void requestReadSettingForProgramTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForProgramTMR()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableProgramTmrSetting()) {
            handler.sendEmptyMessage(48);
            return;
        }

        mWatchFeaturesService.readCasioSettingForProgramTMR();
        if (!handler.hasMessages(48)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Program TMR SET (機種対応時)

    private void requestWriteSettingForProgramTMR() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForProgramTMR()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableProgramTmrSetting()) {
            handler.sendEmptyMessage(49);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Program TMR data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForProgramTMR(data);
        if (!handler.hasMessages(49)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Exercise Setting GET (機種対応時)

    private void requestReadSettingForExercise() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForExercise()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableExerciseSetting()) {
            handler.sendEmptyMessage(50);
            return;
        }

        mWatchFeaturesService.readCasioSettingForExercise();
        if (!handler.hasMessages(50)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Exercise Setting SET (機種対応時)

    private void requestWriteSettingForExercise() {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForExercise()");
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableExerciseSetting()) {
            handler.sendEmptyMessage(51);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Exercise data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForExercise(data);
        if (!handler.hasMessages(51)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Reminder Name GET (機種対応時)

    private void requestReadReminderName(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadReminderName() unit="+unit);
        Handler handler = mCurrentHandler;

        // Reminder name (52/53) and setting for reminder (54/55) share one enable flag, so a type
        // without reminders skips all four steps.
        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(52);
            return;
        }

        mWatchFeaturesService.readCasioReminderName(unit);
        if (!handler.hasMessages(52)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Reminder Name SET (機種対応時)

    private void requestWriteReminderName(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteReminderName() unit="+unit);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(53);
            return;
        }

        // Looked up per unit; a missing value for this unit posts 99 even if other units are
        // cached.
        byte[] data = mWatchInfo.getRemoteValueCache().getReminderNameValue(unit);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Reminder Name data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioReminderName(data);
        if (!handler.hasMessages(53)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Reminder GET (機種対応時)

    private void requestReadSettingForReminder(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestReadSettingForReminder() unit="+unit);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(54);
            return;
        }

        mWatchFeaturesService.readCasioSettingForReminder(unit);
        if (!handler.hasMessages(54)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // Setting for Reminder SET (機種対応時)

    private void requestWriteSettingForReminder(byte unit) {
        Log.d(Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForReminder() unit="+unit);
        Handler handler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            handler.sendEmptyMessage(55);
            return;
        }

        // Same per-unit lookup as the reminder name; the write sends only this unit's bytes.
        byte[] data = mWatchInfo.getRemoteValueCache().getSettingForReminderValue(unit);
        if (data == null) {
            Log.w(Tag.BLUETOOTH, "no Setting for Reminder data");
            handler.sendEmptyMessage(99);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForReminder(data);
        if (!handler.hasMessages(55)) {
            handler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

}
