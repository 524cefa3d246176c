package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.CasioLibFreshStart;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The air data download as the start runs it: CasioLib.init asks ServerCheckService to check its
 * access time, the first check goes to the server, and FileUploader fetches, checks and installs
 * a newer DST set from the config's airdata_dir_path (plain HTTP, release directory), which the
 * DST readers then use.
 */
@RunWith(RobolectricTestRunner.class)
public class AirDataDownloadTest {

    private Application mApp;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).clearStartedServices();
        CasioLibFreshStart.init(mApp);

        // The server holds the presets, with DST version 2 ("1.01") and an add file that renames
        // the Kolkata home time city.
        final Map<String, String> changed = new HashMap<String, String>();
        changed.put("dstinfo/dst_version.csv", "2,1,4\n2,1,1.01\n");
        changed.put("dstinfo/ht_cityadd.csv", "12,8,30006\nAsia/Kolkata,CALCUTTA,30006\n");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/airdata/release/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/airdata/release/".length());
            byte[] body = null;
            if (changed.containsKey(path)) {
                body = changed.get(path).getBytes(StandardCharsets.US_ASCII);
            } else {
                try (InputStream in = mApp.getAssets().open("airdata/" + path)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = in.read(buffer)) > 0) {
                        out.write(buffer, 0, size);
                    }
                    body = out.toByteArray();
                } catch (IOException e) {
                    // not on the server
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();

        CasioLibConfig config = CasioLib.getInstance().getConfig();
        Field dirPath = CasioLibConfig.class.getDeclaredField("mAirDataDirPath");
        dirPath.setAccessible(true);
        dirPath.set(config, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/airdata");
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void firstCheckDownloadsTheNewerDstSetAndTheReadersUseIt() throws Exception {
        DstInfo before = CasioLib.getInstance().getAirData().getDstInfo();
        assertEquals("1.00", before.getDstVersion().getDisplayVersion());
        assertEquals("KOLKATA", city(before, 30006).getDisplayCity());

        // The intent that CasioLib.init sent to ServerCheckService.
        Intent intent;
        do {
            intent = shadowOf(mApp).getNextStartedService();
            assertNotNull("ServerCheckService was not started", intent);
        } while (!ServerCheckService.class.getName().equals(intent.getComponent().getClassName()));
        ServerCheckService service = Robolectric.buildService(ServerCheckService.class, intent)
                .create().startCommand(0, 1).get();

        // The result comes back to the main looper; the service then stops itself.
        long deadline = System.currentTimeMillis() + 30000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("download did not finish", shadowOf(service).isStoppedBySelf());
        // A successful access sets the monthly slot and clears the failure count.
        assertTrue(CasioLibPrefs.getAirDataServerAccessTime(mApp) > 0);
        assertEquals(0, CasioLibPrefs.getAirDataServerAccessFailedCount(mApp));

        DstInfo after = CasioLib.getInstance().getAirData().getDstInfo();
        assertTrue(after.getDstVersion().isUseDownloadFile());
        assertEquals("1.01", after.getDstVersion().getDisplayVersion());
        assertEquals("CALCUTTA", city(after, 30006).getDisplayCity());
        // Leap seconds were the same version, so the preset stays in use.
        assertTrue(after.getLeapSecondVersion().isUsePreset());
    }

    private static CityInfo city(DstInfo dstInfo, int cityNo) {
        for (CityInfo city : dstInfo.getCityInfoList()) {
            if (city.getCityNo() == cityNo) {
                return city;
            }
        }
        throw new AssertionError("no city " + cityNo);
    }
}
