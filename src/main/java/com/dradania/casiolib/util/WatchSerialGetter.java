/*
 * Looks up a watch's serial number, model name and warranty data from a web service, and asks that
 * service to delete personal information for a module id. request and requestDeletePersonalInfo
 * queue their work on one background thread. Each task encrypts the app's package name and the
 * module id, URL-encodes them, POSTs them as the AppID and ModuleID form fields, and parses a JSON
 * reply whose values are URL-encoded and encrypted. Results go back through a Handler bound to the
 * thread that built the getter. A successful serial lookup is also written to the stored WatchInfo
 * when the watch is paired.
 */
package com.dradania.casiolib.util;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WatchSerialGetter {

    /**
     * シリアル番号の取得結果.
     */
    public static class GetSerialResponse {
        /**
         * 既に保存済みのシリアル番号
         */
        public String mSavedSerial = null;

        /**
         * 新規に取得したシリアル番号
         */
        public String mGetSerial = null;

        /**
         * 機種名
         */
        public String mModelNameGlobal = null;

        /**
         * 保証開始日
         */
        public String mWarrantyStartDate = null;

        /**
         * 保証期間
         */
        public String mWarrantyPeriod = null;
    }

    /**
     * Callback of Serial Number
     */
    public static interface OnGetSerialCallback {
        /**
         * Runs on the Handler's thread. Any field may be null, and mGetSerial is "NG" when the
         * server reported status "0".
         */
        public void onFinish(GetSerialResponse aResponse);
    }

    /**
     * WPSのHTTPSサーバのAPI
     */
    private static final String SERVER_URL = "https://wps.watchmaker.example/connect/app/get_warranty_api.php";
    private static final String SERVER_URL_DELETE = "https://wps.watchmaker.example/connect/app/delete_personal_info_api.php";
    /**
     * 5 s, which is 5000 ms, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    private static final String ENCODE_CHARSET = "UTF-8";

    private static final String KEY_STATUS = "status";

    private static final String KEY_SERIAL = "serial";

    private static final String KEY_WARRANTY_PERIOD = "warranty_period";
    private static final String KEY_WARRANTY_START_DATE = "warranty_start_date";
    private static final String KEY_MODEL_NAME_GLOBAL = "model_name_global";

    /**
     * Compared against the URL-decoded status string. Any other value counts as neither success
     * nor failure.
     */
    private static final String VALUE_STATUS_FAILED = "0";
    private static final String VALUE_STATUS_SUCCESS = "1";

    private static final String KEY_APP_ID = "AppID";
    private static final String KEY_MODULE_ID = "ModuleID";

    private final ExecutorService mExecutor;
    private final Handler mCallbackHandler;
    private final GattClientService mGattClientService;

    public WatchSerialGetter(GattClientService aGattClientService) {

        mGattClientService = aGattClientService;

        // シリアル番号の取得リクエストは単一スレッドで実行し、また通信中にコールバックが戻らないようにする.
        mExecutor = Executors.newSingleThreadExecutor();
        // Handler() binds to the calling thread's Looper, so the getter must be built on a thread
        // that has one. Every callback is posted to that thread.
        mCallbackHandler = new Handler();
    }

    /**
     * shutdown lets queued requests finish, but the executor rejects any later request call with a
     * RejectedExecutionException.
     */
    public void close() {
        mExecutor.shutdown();
    }

    /**
     * Posting, rather than calling directly, moves onFinish off the worker thread and onto the
     * Handler's thread.
     */
    private void callback(final OnGetSerialCallback aCallback, final GetSerialResponse aResponse) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                aCallback.onFinish(aResponse);
            }

        });
    }

    /**
     * Same hand-off as above for the yes/no result of a delete request.
     */
    private void callback(final IOnResultCallback aCallback, final boolean aSuccess) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                aCallback.onResult(aSuccess);
            }

        });
    }

    /**
     * Returns immediately. The lookup and its callback happen later on the worker thread, in the
     * order of submission.
     */
    public void request(final BluetoothDevice aDevice, final OnGetSerialCallback aCallback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                requestInternal(aDevice, aCallback);
            }
        });
    }

    public void requestDeletePersonalInfo(final String aModuleId, final IOnResultCallback aCallback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                requestDeletePersonalInfoInternal(aModuleId, aCallback);
            }
        });
    }

    /**
     * The response is filled in advance from the stored WatchInfo. That way each early return, and
     * each network or parse failure, still reports the saved values; only parseResponseAndSave
     * overwrites them.
     */
    private void requestInternal(BluetoothDevice aDevice, OnGetSerialCallback aCallback) {
        final GetSerialResponse response = new GetSerialResponse();

        if (aDevice == null) {
            Log.w(Log.Tag.OTHER, "WatchSerialGetter failed. BluetoothDevice is null.");
            callback(aCallback, response);
            return;
        }

        // 最初にデータベースに保存しているシリアル番号を取得.
        WatchInfo watchInfo = mGattClientService.getWatchInfo(aDevice);
        response.mSavedSerial = watchInfo.getSerial();
        response.mModelNameGlobal = watchInfo.getModelNameGlobal();
        response.mWarrantyStartDate = watchInfo.getWarrantyStartDate();
        response.mWarrantyPeriod = watchInfo.getWarrantyPeriod();

        String moduleId = watchInfo.getModuleId();
        if (moduleId == null) {
            callback(aCallback, response);
            Log.w(Log.Tag.OTHER, "WatchSerialGetter failed. ModuleId is null.");
            return;
        }

        // The package name identifies the app. Both ids must encrypt, or the request is never sent
        // and the saved values are reported.
        String appId = mGattClientService.getPackageName();
        String encryptAppId = null;
        String encryptModuleId = null;

        try {
            encryptAppId = AWSEncryptionUtil.encrypt(appId);
            encryptModuleId = AWSEncryptionUtil.encrypt(moduleId);
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }

        Log.d(Log.Tag.OTHER, "WatchSerialGetter appId: " + appId + ", " + encryptAppId);
        Log.d(Log.Tag.OTHER, "WatchSerialGetter moduleId: " + moduleId + ", " + encryptModuleId);

        if (encryptAppId == null || encryptModuleId == null) {
            Log.w(Log.Tag.OTHER, "WatchSerialGetter failed encrypt id.");
            callback(aCallback, response);
            return;
        }

        HttpURLConnection connection = null;
        try {
            String encodeAppId = URLEncoder.encode(encryptAppId, ENCODE_CHARSET);
            String encodeModuleId = URLEncoder.encode(encryptModuleId, ENCODE_CHARSET);

            // The endpoint comes from getServerUrl under the key "watch_serial_url", with
            // SERVER_URL passed as the default.
            connection = (HttpURLConnection) new URL(CasioLibConfig.getServerUrl("watch_serial_url", SERVER_URL)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.connect();

            OutputStream outputStream = connection.getOutputStream();
            PrintStream ps = new PrintStream(outputStream, true, ENCODE_CHARSET);

            // URL-encoding keeps characters such as & or = inside an encrypted value from
            // splitting the form body.
            String sendParam = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_APP_ID, encodeAppId, KEY_MODULE_ID, encodeModuleId);

            ps.print(sendParam);
            // Closing the PrintStream and the stream completes the request body before
            // getResponseCode waits for the reply.
            ps.close();
            outputStream.close();

            Log.d(Log.Tag.OTHER, "WatchSerialGetter send: " + sendParam);

            // For status 400 and above, getInputStream throws, so such replies end in the catch
            // below with the response filled in advance. Other codes other than 200 are read and
            // logged but not parsed.
            int statusCode = connection.getResponseCode();

            String responseData = ServerUtil.convertToString(connection.getInputStream());

            Log.d(Log.Tag.OTHER, "WatchSerialGetter HttpStatusCode: " + statusCode);
            Log.d(Log.Tag.OTHER, "WatchSerialGetter ResponseData: " + responseData);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                parseResponseAndSave(aDevice, responseData, response);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        callback(aCallback, response);
    }

    /**
     * Throws on malformed JSON, a missing key or any exception from decrypt. The response fields
     * are assigned only at the end, so a throw midway leaves the values filled in advance intact.
     */
    private void parseResponseAndSave(BluetoothDevice aDevice, String aResponseData, GetSerialResponse aResponse) throws Exception {
        JSONObject jsonObject = new JSONObject(aResponseData);

        String decodeStatus = jsonObject.getString(KEY_STATUS);
        decodeStatus = URLDecoder.decode(decodeStatus, ENCODE_CHARSET);

        Log.d(Log.Tag.OTHER, "WatchSerialGetter status: " + decodeStatus);

        String getSerial = null;
        String modelNameGlobal = null;
        String warrantyPeriod = null;
        String warrantyStartDate = null;

        // Status "0" gives the marker "NG". It is not null, so below it replaces mSavedSerial and,
        // for a paired watch, is stored while the model and warranty values are stored as null.
        // Example: status "0" gives mGetSerial = mSavedSerial = "NG". An unknown status such as
        // "2" gives four null fields, and mSavedSerial keeps the stored serial.
        if (VALUE_STATUS_FAILED.equals(decodeStatus)) {
            getSerial = "NG";
        } else if (VALUE_STATUS_SUCCESS.equals(decodeStatus)) {
            String encodeSerial = jsonObject.getString(KEY_SERIAL);
            encodeSerial = URLDecoder.decode(encodeSerial, ENCODE_CHARSET);
            getSerial = AWSEncryptionUtil.decrypt(encodeSerial);

            Log.d(Log.Tag.OTHER, "WatchSerialGetter serial: " + encodeSerial + ", " + getSerial);

            // An empty decryption result counts as absent, so an empty serial is neither returned
            // nor saved.
            if (TextUtils.isEmpty(getSerial)) {
                getSerial = null;
            }

            String encodeModelNameGlobal = jsonObject.getString(KEY_MODEL_NAME_GLOBAL);
            encodeModelNameGlobal = URLDecoder.decode(encodeModelNameGlobal, ENCODE_CHARSET);
            modelNameGlobal = AWSEncryptionUtil.decrypt(encodeModelNameGlobal);

            Log.d(Log.Tag.OTHER, "WatchSerialGetter modelNameGlobal: " + encodeModelNameGlobal + ", " + modelNameGlobal);

            if (TextUtils.isEmpty(modelNameGlobal)) {
                modelNameGlobal = null;
            }

            String encodeWarrantyStartDate = jsonObject.getString(KEY_WARRANTY_START_DATE);
            encodeWarrantyStartDate = URLDecoder.decode(encodeWarrantyStartDate, ENCODE_CHARSET);
            warrantyStartDate = AWSEncryptionUtil.decrypt(encodeWarrantyStartDate);

            Log.d(Log.Tag.OTHER, "WatchSerialGetter warrantyStartDate: " + encodeWarrantyStartDate + ", " + warrantyStartDate);

            if (TextUtils.isEmpty(warrantyStartDate)) {
                warrantyStartDate = null;
            }

            String encodeWarrantyPeriod = jsonObject.getString(KEY_WARRANTY_PERIOD);
            encodeWarrantyPeriod = URLDecoder.decode(encodeWarrantyPeriod, ENCODE_CHARSET);
            warrantyPeriod = AWSEncryptionUtil.decrypt(encodeWarrantyPeriod);

            Log.d(Log.Tag.OTHER, "WatchSerialGetter warrantyPeriod: " + encodeWarrantyPeriod + ", " + warrantyPeriod);

            if (TextUtils.isEmpty(warrantyPeriod)) {
                warrantyPeriod = null;
            }
        }

        // These overwrite the model and warranty values filled in advance, even when the new ones
        // are null.
        aResponse.mGetSerial = getSerial;
        aResponse.mModelNameGlobal = modelNameGlobal;
        aResponse.mWarrantyStartDate = warrantyStartDate;
        aResponse.mWarrantyPeriod = warrantyPeriod;

        if (getSerial != null) {
            aResponse.mSavedSerial = getSerial;

            // Fetched again here. An unpaired watch gets the new serial only in the response and
            // nothing is saved.
            WatchInfo watchInfo = mGattClientService.getWatchInfo(aDevice);
            if (watchInfo.isPaired()) {
                watchInfo.setSerial(getSerial);
                watchInfo.setModelNameGlobal(modelNameGlobal);
                watchInfo.setWarrantyStartDate(warrantyStartDate);
                watchInfo.setWarrantyPeriod(warrantyPeriod);
                mGattClientService.saveWatchInfo(watchInfo);
            }
        }
    }

    /**
     * Same encrypt, encode and POST sequence as requestInternal, sent to the delete endpoint found
     * under "watch_serial_delete_url". Reports true only for HTTP 200 with status "1". Every other
     * outcome reports false, including a null module id, a failed encryption or an exception.
     */
    private void requestDeletePersonalInfoInternal(String aModuleId, IOnResultCallback aCallback) {
        if (aModuleId == null) {
            Log.w(Log.Tag.OTHER, "requestDeletePersonalInfo failed. ModuleId is null.");
            callback(aCallback, false);
            return;
        }

        String appId = mGattClientService.getPackageName();
        String encryptAppId = null;
        String encryptModuleId = null;

        try {
            encryptAppId = AWSEncryptionUtil.encrypt(appId);
            encryptModuleId = AWSEncryptionUtil.encrypt(aModuleId);
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }

        Log.d(Log.Tag.OTHER, "WatchSerialGetter delete appId: " + appId + ", " + encryptAppId);
        Log.d(Log.Tag.OTHER, "WatchSerialGetter delete moduleId: " + aModuleId + ", " + encryptModuleId);

        if (encryptAppId == null || encryptModuleId == null) {
            Log.w(Log.Tag.OTHER, "requestDeletePersonalInfo failed encrypt id.");
            callback(aCallback, false);
            return;
        }

        HttpURLConnection connection = null;
        boolean result = false;
        try {
            String encodeAppId = URLEncoder.encode(encryptAppId, ENCODE_CHARSET);
            String encodeModuleId = URLEncoder.encode(encryptModuleId, ENCODE_CHARSET);

            connection = (HttpURLConnection) new URL(CasioLibConfig.getServerUrl("watch_serial_delete_url", SERVER_URL_DELETE)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.connect();

            OutputStream outputStream = connection.getOutputStream();
            PrintStream ps = new PrintStream(outputStream, true, ENCODE_CHARSET);

            String sendParam = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_APP_ID, encodeAppId, KEY_MODULE_ID, encodeModuleId);

            ps.print(sendParam);
            ps.close();
            outputStream.close();

            Log.d(Log.Tag.OTHER, "WatchSerialGetter delete send: " + sendParam);

            int statusCode = connection.getResponseCode();

            String responseData = ServerUtil.convertToString(connection.getInputStream());

            Log.d(Log.Tag.OTHER, "WatchSerialGetter delete HttpStatusCode: " + statusCode);
            Log.d(Log.Tag.OTHER, "WatchSerialGetter delete ResponseData: " + responseData);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                result = parseDeletePersonalInfoResponse(responseData);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        callback(aCallback, result);
    }

    /**
     * Throws on bad JSON or a missing status key, and the caller turns that into false. A status
     * other than "1", including "0", returns false.
     */
    private boolean parseDeletePersonalInfoResponse(String aResponseData) throws Exception {
        JSONObject jsonObject = new JSONObject(aResponseData);

        boolean result = false;

        String decodeStatus = jsonObject.getString(KEY_STATUS);
        decodeStatus = URLDecoder.decode(decodeStatus, ENCODE_CHARSET);

        Log.d(Log.Tag.OTHER, "WatchSerialGetter status: " + decodeStatus);

        if (VALUE_STATUS_SUCCESS.equals(decodeStatus)) {
            result = true;
        }

        return result;
    }
}
