/*
 * Runs the watch serial request end to end against an in-process LocalServer answering the
 * warranty API path. The handler decrypts the posted form fields and replies with encrypted
 * serial, model and warranty values. The test then checks the callback's response and what was
 * saved for the paired watch. A second request, made while the server is told to fail, checks that
 * the callback still arrives and that the stored values are kept.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LocalServer;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The watch serial request against a local warranty server that reads the encrypted ids.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSerialGetterTest {

    /**
     * Encrypts with AWSEncryptionUtil and then URL-encodes, the form in which each field is placed
     * in the handler's JSON reply.
     */
    private static String field(String value) throws Exception {
        return URLEncoder.encode(AWSEncryptionUtil.encrypt(value), "UTF-8");
    }

    /**
     * Starts a request on the service's getter and waits with LocalServer.idleUntil until the
     * callback has delivered a response. If none arrives, it fails with "no callback".
     */
    private static WatchSerialGetter.GetSerialResponse request(GattClientService service, BluetoothDevice device) throws Exception {
        final AtomicReference<WatchSerialGetter.GetSerialResponse> result = new AtomicReference<>();
        service.getWatchSerialGetter().request(device, result::set);
        assertTrue("no callback", LocalServer.idleUntil(() -> result.get() != null));
        return result.get();
    }

    @Test
    public void serialAndWarrantyAreSavedAndAnErrorKeepsThem() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The test flips this between the two requests, and the handler reads it on every call.
        final AtomicBoolean fail = new AtomicBoolean();
        try (LocalServer server = new LocalServer((path, body) -> {
            // The leading "?" lets Uri parse the URL-encoded form body as a query string, so each
            // field can be read by name.
            Uri form = Uri.parse("?" + body);
            // Null is the handler's failure answer. It is given when told to fail, when the
            // decrypted AppID is not the package name, or when ModuleID is not the id saved below.
            if (fail.get() || !app.getPackageName().equals(AWSEncryptionUtil.decrypt(form.getQueryParameter("AppID")))
                    || !"MOD-0042".equals(AWSEncryptionUtil.decrypt(form.getQueryParameter("ModuleID")))) {
                return null;
            }
            // Status "1" with every value encrypted and then URL-encoded.
            return "{\"status\":\"1\",\"serial\":\"" + field("SN-123") + "\",\"model_name_global\":\"" + field("GW-1")
                    + "\",\"warranty_start_date\":\"" + field("2024-05-01") + "\",\"warranty_period\":\"" + field("24") + "\"}";
        })) {
            // Points the watch_serial_url setting at the handler's path on the local server.
            server.setUrl("watch_serial_url", "/get_warranty_api.php");
            GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            WatchInfo watch = service.getWatchInfo(device);
            // The module id must be saved before the request, since the handler answers only for
            // MOD-0042.
            watch.setModuleId("MOD-0042");
            service.saveWatchInfo(watch);

            // mGetSerial holds what the server sent and mSavedSerial what is stored; after a
            // success both read SN-123.
            WatchSerialGetter.GetSerialResponse response = request(service, device);
            assertEquals("SN-123", response.mGetSerial);
            assertEquals("SN-123", response.mSavedSerial);
            assertEquals("GW-1", response.mModelNameGlobal);
            assertEquals("2024-05-01", response.mWarrantyStartDate);
            assertEquals("24", response.mWarrantyPeriod);
            // The first paired watch in the database now carries the serial and the warranty
            // period.
            WatchInfo saved = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().get(0);
            assertEquals("SN-123", saved.getSerial());
            assertEquals("24", saved.getWarrantyPeriod());

            // The server fails: the callback still comes, with the stored values.
            fail.set(true);
            // On failure mGetSerial stays null, while the saved serial and warranty start still
            // come back from storage.
            response = request(service, device);
            assertNull(response.mGetSerial);
            assertEquals("SN-123", response.mSavedSerial);
            assertEquals("2024-05-01", response.mWarrantyStartDate);
            assertEquals("SN-123", CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().get(0).getSerial());
            // Both requests reached the server, so the second one was sent, not skipped.
            assertEquals(2, server.mRequests.size());
        }
    }
}
