/*
 * Builds a per-watch analytics record as JSON and hands it to a Kinesis Firehose recorder on a
 * background thread. send queues the work on a single-thread executor, so records are built one at
 * a time in the order they were submitted. sendInternal drops the record without sending in four
 * cases: the device is null, the AWS analytics privacy setting is off, a watch detail is missing,
 * or no Cognito identity id is available. The JSON combines the fields filled by
 * WatchGoogleAnalyticsInfo with phone build data, watch identity, the first-boot date, the
 * home-time city number and that city's current offset. close stops the executor, and the executor
 * rejects any send made after it.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.AbstractKinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon Firehose(Kinesis) へ GoogleAnalytics 形式のデータを送信する
 */
public class AWSWatchGoogleAnalyticsDataSender {
    /** Amazon Cognito CachingCredentialsProvider セット */
    private static final String POOL = "ap-northeast-1:00000000-0000-0000-0000-000000000000";
    /** Firehose(Kinesis) STREAM セット */
    private static final String STREAM = "app-to-log";

    /**
     * 日時用 SimpleDateFormat
     * UTC+0の文字列に変換するためにTimeCorrectInfo.getCommonTimeZoneUTC()を使用すること。
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    static {
        // Fixes the shared formatter to the common UTC zone once, so every sent_date is a 14-digit
        // UTC timestamp whatever the phone's own zone.
        SDF.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    /** メイン動作を規定するGattClientService */
    private final GattClientService mGattClientService;
    /** 送信を別スレッドで行うため */
    private final ExecutorService mExecutor;

    /**
     * The service is also used as the Context for privacy settings, preferences, the cache
     * directory, Cognito and telephony lookups.
     */
    public AWSWatchGoogleAnalyticsDataSender(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        // One worker thread runs queued sends one after another, in the order send was called.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void close() {
        // Already queued sends still run, but new ones are refused: a later send call makes the
        // executor throw instead of queueing.
        mExecutor.shutdown();
    }

    private boolean isEnableSendAWSAnalytics() {
        return PrivacySettings.isEnableSendAWSAnalytics(mGattClientService);
    }

    public void send(final WatchGoogleAnalyticsInfo aAnalyticsInfo,
                     final BluetoothDevice aDevice) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only AmazonClientException is caught and logged here; any other runtime
                    // exception escapes this task on the worker thread.
                    sendInternal(aAnalyticsInfo, aDevice);
                } catch (AmazonClientException e) {
                    Log.w(Tag.OTHER, "catch:", e);
                }
            }
        });
    }

    private void sendInternal(WatchGoogleAnalyticsInfo aAnalyticsInfo,
                              BluetoothDevice aBluetoothDevice) {
        // A null device or a disabled AWS analytics setting ends the send before any watch lookup
        // or AWS object is created.
        if (aBluetoothDevice == null) {
            return;
        }
        if (!isEnableSendAWSAnalytics()) {
            return;
        }

        // WatchGoogleAnalyticsInfo で未登録の情報を差し込んでいく
        WatchInfo lWatchInfo = mGattClientService.getWatchInfo(aBluetoothDevice);
        String lModuleId = lWatchInfo.getModuleId();
        String lDeviceAddr = aBluetoothDevice.getAddress();
        String lDeviceName = lWatchInfo.getDeviceName();
        String lFirstTimeBootDate = CasioLibPrefs.getFirstTimeBootDate(mGattClientService);
        DSTCityInfo lDstCityInfo = CityReaderWriter.getHTCity(lWatchInfo);
        // All five values are needed for the record; if any one is null, they are logged together
        // and the record is dropped rather than sent incomplete.
        if (lModuleId == null || lDeviceAddr == null || lDeviceName == null
                || lFirstTimeBootDate == null || lDstCityInfo == null) {
            Log.d(Tag.OTHER, "AWS cannot send. moduleId=" + lModuleId
                    + ", deviceAddress=" + lDeviceAddr
                    + ", deviceName=" + lDeviceName
                    + ", firstTimeBootDate=" + lFirstTimeBootDate
                    + ", htDstCityInfo=" + lDstCityInfo);
            return;
        }

        // A single UTC calendar reading feeds both sent_date and the summer-time check, so the two
        // agree on the same instant.
        Calendar lCalendar = TimeCorrectInfo.getInstance().currentCalendarUTC();

        //都市情報
        final CityInfo lCityInfo = lDstCityInfo.getCityInfo();

        // AWS serialization process.
        final File lCacheDir = mGattClientService.getCacheDir();
        // A new Cognito provider and Firehose recorder are built on every send, and the recorder
        // keeps pending records under the app cache directory. The identity pool is in
        // ap-northeast-1 while the Firehose stream is in us-west-2.
        CognitoCachingCredentialsProvider lCredentialsProvider = new CognitoCachingCredentialsProvider(
                mGattClientService,     // get the context for the application
                POOL,                   // Identity Pool ID
                Regions.AP_NORTHEAST_1  // Region of Identity Pool
        );
        AbstractKinesisRecorder lFirehoseRecorder = new KinesisFirehoseRecorder(
                lCacheDir,                       // Local Directory
                Regions.US_WEST_2,               // Region of Firehose
                lCredentialsProvider             // Cognito Credentials Provider
        );
        String lIdentityId = lCredentialsProvider.getIdentityId();
        Log.d(Tag.OTHER, "AWS data sender identityId=" + lIdentityId);
        // Without a Cognito identity id nothing is recorded, and the JSON is never built.
        if (lIdentityId == null) {
            return;
        }

        JSONObject lJSONObject = new JSONObject();
        try {
            // WatchGoogleAnalyticsInfo writes its own fields first; accumulate below turns any key
            // it already set into a JSON array instead of replacing the value.
            aAnalyticsInfo.getJSONData(lJSONObject);

            TelephonyManager lTelephonyManager = (TelephonyManager)mGattClientService.getSystemService(Context.TELEPHONY_SERVICE);
            //SIMの状態を取得
            int lSimState = lTelephonyManager.getSimState();
            // SIMがフル稼働しているかどうか
            if (lSimState == TelephonyManager.SIM_STATE_READY) {
                //SIMの国コードを取得する
                String lPLMNcountrycode = lTelephonyManager.getSimOperator();
                // The operator code is added only when the SIM is ready, so
                // PLMN_country_smartphone is absent on phones without a usable SIM.
                lJSONObject.accumulate("PLMN_country_smartphone", lPLMNcountrycode);
            }

            // These Build values describe the phone, not the watch.
            lJSONObject.accumulate("brand_smartphone",          Build.BRAND);
            lJSONObject.accumulate("manufacture_smartphone",    Build.MANUFACTURER);
            lJSONObject.accumulate("hw_machine_smartphone",     Build.MODEL);
            lJSONObject.accumulate("osversion_smartphone",      Build.VERSION.RELEASE);

            lJSONObject.accumulate("module_id",                 lModuleId);
            lJSONObject.accumulate("sent_date",                 SDF.format(lCalendar.getTime()));
            lJSONObject.accumulate("identifier",                lDeviceAddr);
            lJSONObject.accumulate("model_name",                lDeviceName);
            lJSONObject.accumulate("app_id",                    RemoteCasioWatchFeaturesService.getAppInfoAppId(mGattClientService));
            lJSONObject.accumulate("first_time_boot_date",      lFirstTimeBootDate);

            // The city number and offset both come from the watch's home-time city.
            lJSONObject.accumulate("ht_city_num",               String.valueOf(lCityInfo.getCityNo()));
            boolean lSummer = lDstCityInfo.isSummerTime(lCalendar.getTimeInMillis(), null);

            // The standard offset gets the DST difference added only while summer time applies.
            // For example, getTimeZone(null) of 540 and getDstDiff(null) of 60 give "600" in
            // summer and "540" otherwise.
            lJSONObject.accumulate("timezone_minute",
                    String.valueOf(lCityInfo.getTimeZone(null) + (lSummer ? lCityInfo.getDstDiff(null) : 0)));

            // The JSON is indented by two spaces, and the same string is both logged and stored.
            final String lJSONDataString = lJSONObject.toString(2);
            Log.d(Tag.OTHER, "AWS GA: " + lJSONDataString);

            // save record and submit.
            if (CasioLib.getInstance().getConfig().mEnableAWSFirehose) {
                // Storing also needs the library config flag. saveRecord writes to the local
                // cache, then submitAllRecords uploads everything the recorder has pending.
                lFirehoseRecorder.saveRecord(lJSONDataString, STREAM);
                lFirehoseRecorder.submitAllRecords();
            } else {
                Log.d(Tag.OTHER, "AWS cannot save and submit records. setting is false.");
            }
        } catch (JSONException e) {
            // A JSON failure drops only this record; the worker thread carries on with later
            // sends.
            Log.w(Tag.OTHER, "catch:", e);
        }
    }
}
