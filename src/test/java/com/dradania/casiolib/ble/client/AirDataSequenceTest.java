package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.LocalServer;
import com.dradania.casiolib.ble.client.GattClientService.ConnectionState;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.watch.StandInWatch;
import standin.watch.StandInWatchGatt;

/**
 * DST data for a paired watch, from the start against the watch stand-in: the first disconnection
 * of a newly paired watch runs the air data server check, which fetches the files that apply to
 * the watch's model from the test server (airdata_dir_path, plain URL); on the next connection
 * BleConfigurationAirDataSequence writes the newer DST-ID data to the watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWatchGatt.class)
public class AirDataSequenceTest {
    private static final String TEST_SERVER = "/airdata/test/";
    private static final byte DST_INFO = 0x0B;  // data request category of DST data
    /** The preset DST-ID table (dstid/5501/dstid_data.txt) and the MD5 of that file. */
    private static final byte[] DST_ID = {1, 0, 1, 2, 0, 2, 3, 0, 3};
    private static final String MD5 = "80c8f7dd2df0370a1a50c946269e4eb5";

    private LocalServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.close();
        }
    }

    /**
     * The test server holds the presets, with DST-ID version 2 enabled for the OCW-T200 (model
     * 5501) and watch software version 1, not enabled, for its model 5588.
     */
    private void serve(WatchAppHost host) throws Exception {
        final Map<String, String> files = new HashMap<>();
        files.put("dstid/5501/dstid_version.csv", "2,4\n2,1.01\n");
        files.put("dstid/5501/dstid_setting.csv", "14," + MD5 + ",9,0x00,0x00,1\ndstid_data.txt," + MD5 + ",9,0x00,0x00,1\n");
        files.put("watchsoft/5588/0/watchsoft_version.csv", "1,4\n1,1.00\n");
        files.put("watchsoft/5588/0/watchsoft_setting.csv", "18," + MD5 + ",9,0x00,0x00,0\nwatchsoft_data.txt," + MD5 + ",9,0x00,0x00,0\n");
        files.put("watchsoft/5588/0/watchsoft_data.txt", asset(host, "dstid/5501/dstid_data.txt"));
        mServer = new LocalServer((path, body) -> {
            if (!path.startsWith(TEST_SERVER)) {
                return null;
            }
            String file = path.substring(TEST_SERVER.length());
            return files.containsKey(file) ? files.get(file) : asset(host, file);
        });
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        set(config, "mAirDataDirPath", mServer.url("/airdata"));
        set(config, "mEnableTestAirDataServer", true);
        set(config, "mUseTestAirDataServerDefault", true);
    }

    private static String asset(WatchAppHost host, String file) throws Exception {
        try (InputStream in = host.mApp.getAssets().open("airdata/" + file)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    private static void set(CasioLibConfig config, String name, Object value) throws ReflectiveOperationException {
        Field field = CasioLibConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(config, value);
    }

    /** The air data blocks written to the watch (convoy data of kind 5), joined without their kind byte. */
    private static byte[] airData(StandInWatch watch) {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (byte[] value : watch.writes(StandInWatch.CONVOY)) {
            if (value[0] == 5) {
                blocks.write(value, 1, value.length - 1);
            }
        }
        return blocks.toByteArray();
    }

    /** The blocks as the watch reads them: packets of up to 256 bit-inverted bytes, each with a 2-byte CRC. */
    private static byte[] unpack(byte[] blocks) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int packet = 0; packet < blocks.length; packet += 258) {
            for (int i = packet; i < Math.min(blocks.length, packet + 258) - 2; i++) {
                data.write(~blocks[i]);
            }
        }
        return data.toByteArray();
    }

    private static Intent startedServerCheck(WatchAppHost host) {
        for (Intent intent : shadowOf(host.mApp).getAllStartedServices()) {
            if (ServerCheckService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theNewerDstIdDataOfTheTestServerIsFetchedAndWrittenToThePairedWatch() throws Exception {
        WatchAppHost host = new WatchAppHost();
        serve(host);
        final List<String> completed = new CopyOnWriteArrayList<>();
        host.mService.addAirDataUserInterface(new GattClientService.AirDataUserInterfaceBase() {
            @Override
            public void onAirDataUpdateCompleted(BluetoothDevice device, AirData.Type type, boolean success) {
                completed.add(type + " " + success);
            }
        });
        StandInWatch watch = StandInWatch.allFeatures("00:11:22:33:44:55", "CASIO OCW-T200");
        // The watch's side of a DST write: its start state (ready) to the start, its current
        // parameter (MTU 23, one 4096-byte sector, none held yet) to the version information, the
        // start of the transaction to the air data information, then the check of all data after
        // the sector and the end of the transaction.
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, DST_INFO}, StandInWatch.CONVOY, new byte[] {0, 0, 0});
        watch.answer(StandInWatch.ALL_FEATURES, new byte[] {0x20}, StandInWatch.CONVOY, new byte[] {2, 23, 0, 0x10, 0, 0, 0, 0, 0, 0, 0});
        watch.answer(StandInWatch.CONVOY, new byte[] {1}, StandInWatch.DATA_REQUEST, new byte[] {0, DST_INFO});
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {7, DST_INFO}, StandInWatch.DATA_REQUEST, new byte[] {9, DST_INFO});
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {9, DST_INFO}, StandInWatch.DATA_REQUEST, new byte[] {4, DST_INFO});
        host.mService.startScan();
        host.fire("private/scan");
        host.advertise(watch);
        host.awaitState(ConnectionState.CONNECTED);
        // The preset DST-ID setting is not enabled: nothing is written.
        assertEquals(0, airData(watch).length);

        // The new pairing has its air data checked once the link is down.
        shadowOf(host.mApp).clearStartedServices();
        watch.setInRange(false);
        host.awaitState(ConnectionState.DISCONNECTED);
        host.await(() -> startedServerCheck(host) != null);
        ServerCheckService check = Robolectric.buildService(ServerCheckService.class, startedServerCheck(host))
                .create().startCommand(0, 1).get();
        host.await(() -> shadowOf(check).isStoppedBySelf());
        Set<String> watchFiles = new HashSet<>();
        for (String request : mServer.mRequests) {
            assertTrue(request, request.startsWith(TEST_SERVER));
            if (!request.startsWith(TEST_SERVER + "dstinfo/") && !request.startsWith(TEST_SERVER + "leapsecond/")) {
                watchFiles.add(request.substring(TEST_SERVER.length()));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("dstid/5501/dstid_version.csv", "dstid/5501/dstid_setting.csv",
                "dstid/5501/dstid_data.txt", "watchsoft/5588/0/watchsoft_version.csv",
                "watchsoft/5588/0/watchsoft_setting.csv", "watchsoft/5588/0/watchsoft_data.txt")), watchFiles);
        DstIdVersion dstId = DstIdVersion.load(host.mApp, DeviceType.OCW_T200);
        assertEquals(2, dstId.getAppVersion());
        assertFalse(dstId.isUsePreset());
        assertFalse(WatchSoftVersion.load(host.mApp, DeviceType.OCW_T200, 0).isUsePreset());

        // Back in range, the DST data (the 0x200-byte rule header, then the DST-ID table) goes
        // to the watch in 3 packets; the watch confirms the sector once all of it has arrived.
        watch.setInRange(true);
        host.await(() -> airData(watch).length == 0x200 + DST_ID.length + 3 * 2);
        watch.notify(StandInWatch.WATCH_FEATURES, StandInWatch.DATA_REQUEST, new byte[] {7, DST_INFO});
        host.await(() -> !completed.isEmpty());
        assertEquals(Arrays.asList("DST_INFO true"), completed);
        byte[] written = unpack(airData(watch));
        assertArrayEquals(DST_ID, Arrays.copyOfRange(written, 0x200, written.length));
        assertEquals(2, watch.getClass(0x20)[1]);  // the watch's DST-ID version
        host.await(() -> host.mStates.get(host.mStates.size() - 1).mConnectionState == ConnectionState.CONNECTED);

        // With the watch on that version, nothing is written on the next connection.
        int writes = watch.writes(StandInWatch.CONVOY).size();
        watch.setInRange(false);
        host.awaitState(ConnectionState.DISCONNECTED);
        watch.setInRange(true);
        host.awaitState(ConnectionState.CONNECTED);
        assertEquals(writes, watch.writes(StandInWatch.CONVOY).size());
        assertEquals(1, completed.size());
    }
}
