package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.ble.client.GattClientService.ConnectionState;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.watch.StandInWatch;
import standin.watch.StandInWatchGatt;

/**
 * Jobs over a connected watch, from the start, against the watch stand-in: the phone's GATT
 * server, the altimeter correction and the AWS analytics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWatchGatt.class)
public class ConnectedWatchJobsTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void theWatchsKeysControlThePhonesMusic() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = host.connect(StandInWatch.multiService(ADDRESS, "CASIO GB-6900B"));
        BluetoothGattServer server = host.phoneServer();
        assertNotNull("the phone's GATT server is not open", server);

        // Buttons 1 to 3 of a G-SHOCK: next, play/pause, previous; 9 is no button.
        for (int key : new int[] {1, 2, 3, 9}) {
            byte[] command = {0, (byte) key};
            assertArrayEquals(command, watch.writeToPhone(server, GattUuid.KEY_COMMANDER_SERVICE.getUuid(),
                    GattUuid.KEY_CONTAINER.getUuid(), command));
        }
        List<Integer> pressed = new ArrayList<>();
        for (Intent intent : shadowOf(host.mApp).getBroadcastIntents()) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && key.getAction() == KeyEvent.ACTION_DOWN) {
                pressed.add(key.getKeyCode());
            }
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS), pressed);
    }

    /** Lets time pass, the phone's GPS giving a fix in France, 125 m high, to each request, until the condition holds. */
    private static void awaitWithFixes(WatchAppHost host, ShadowLocationManager gps, BooleanSupplier condition) {
        host.await(() -> {
            if (!gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(45.0);
                fix.setLongitude(2.0);
                fix.setAltitude(125.0);
                fix.setAccuracy(5f);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                gps.simulateLocation(fix);
            }
            return condition.getAsBoolean();
        });
    }

    /** The watch sends a location indicator command; gives the phone's answer. */
    private static byte[] locationIndicator(WatchAppHost host, ShadowLocationManager gps, StandInWatch watch, int command) {
        watch.refuse(0x35);
        watch.notify(StandInWatch.WATCH_FEATURES, StandInWatch.ALL_FEATURES, new byte[] {0x35, (byte) command});
        awaitWithFixes(host, gps, () -> watch.getClass(0x35) != null);
        return watch.getClass(0x35);
    }

    @Test
    public void theAltimeterIsCorrectedFromTheMeasuredHeight() throws Exception {
        // The fix lies in France: with the phone in the same zone the country needs no look-up.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        WatchAppHost host = new WatchAppHost();
        ShadowLocationManager gps = shadowOf((LocationManager) host.mApp.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A Pro Trek: an all-features watch with an altimeter, and the registers its connection reads.
        StandInWatch watch = StandInWatch.allFeatures(ADDRESS, "CASIO PRT-B50");
        watch.setConvoy(5, new byte[28]);    // analytics data
        watch.setClass(0x37, new byte[8]);   // mission log
        watch.setClass(0x1F, new byte[19]);  // city names
        watch.setClass(0x2F, new byte[5]);   // setting for sensor
        watch.setClass(0x38, new byte[8]);   // setting for mode customize
        host.connect(watch);

        // Command 2 (measure and answer the height): without the location permission there is
        // no fix, and the command is answered as failed (result 1); with a fix, with the height
        // in decimetres (1250, unit 10).
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0, 10, 0}, locationIndicator(host, gps, watch, 2));
        shadowOf(host.mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertArrayEquals(new byte[] {2, 0, (byte) 0xE2, 4, 0, 0, 10, 0}, locationIndicator(host, gps, watch, 2));

        // With the correction on, the watch reconnecting to have its time set (kind of
        // connection 3) gets the measured height on its correct sensor.
        CasioLibPrefs.setLocationAndHeightUseAutoCorrectAltitude(host.mApp, ADDRESS, true);
        watch.getClass(0x10)[7] = 3;
        watch.setInRange(false);
        host.awaitState(ConnectionState.DISCONNECTED);
        watch.setInRange(true);
        awaitWithFixes(host, gps, () -> watch.getClass(0x36) != null);
        assertArrayEquals(new byte[] {0, 1, 125, 0}, watch.getClass(0x36));
    }

    @Test
    public void aConnectedWatchsAnalyticsAreRecordedForAws() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        WatchAppHost host = new WatchAppHost();
        // The user allowed sending to AWS; an earlier sign-in left its identity.
        CasioLibPrefs.setPrivacySettingAnswered(host.mApp, true);
        PrivacySettings.setEnableSendAWSAnalytics(host.mApp, true);
        host.mApp.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE).edit()
                .putString("ap-northeast-1:00000000-0000-0000-0000-000000000000.identityId",
                        "ap-northeast-1:12345678-0000-0000-0000-000000000000").commit();
        StandInWatch watch = StandInWatch.allFeatures(ADDRESS, "CASIO OCW-T200");
        // Its analytics data (version 3, 272 bytes): 3 key connections, 5 crown rotations.
        byte[] analytics = new byte[272];
        analytics[5] = 3;
        analytics[7] = 5;
        watch.setConvoy(5, analytics);
        host.connect(watch);

        File submitted = new File(host.mApp.getCacheDir(), "kinesis_firehose_recorder/submitted");
        host.await(() -> submitted.list() != null && submitted.list().length == 1);
        String[] record = new String(Files.readAllBytes(submitted.listFiles()[0].toPath()), StandardCharsets.UTF_8).split("\n", 2);
        assertEquals("app-to-log", record[0]);
        JSONObject data = new JSONObject(record[1]);
        assertEquals("123456789ABC", data.getString("module_id"));
        assertEquals("CASIO OCW-T200", data.getString("model_name"));
        assertEquals("30002", data.getString("ht_city_num"));  // Paris
        assertEquals("0300", data.getString("key_connection_count"));
        assertEquals("05", data.getString("crown_rotation_count"));
    }
}
