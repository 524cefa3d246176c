package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A watch's location-and-height request as the service runs it: one GPS fix from the
 * LocationManager, its altitude corrected by the geoid grid that the config names.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAndHeightManagerTest {
    private TimeZone mDefaultTimeZone;

    @Before
    public void setUp() {
        // The fix lies in France: with the device in the same zone the service's own country
        // judgment is settled by the time zone map, without a web lookup.
        mDefaultTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultTimeZone);
    }

    /**
     * A 90-degree grid (lon 0, 90, 180, 270 by lat 90, 0, -90), height = -10 + 0.5 * sample, in
     * the app's files dir where the config looks for it.
     */
    private File writeGeoidGrid() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("P5\n# Offset -10\n# Scale 0.5\n4 3\n65535\n".getBytes(StandardCharsets.US_ASCII));
        DataOutputStream data = new DataOutputStream(bytes);
        for (int sample : new int[]{20, 20, 20, 20, 40, 60, 80, 100, 0, 0, 0, 0}) {
            data.writeShort(sample);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "egm_test.pgm");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        return file;
    }

    /** Starts the service, requests a location as a watch's command does and sends it a GPS fix. */
    private AtomicReference<LocationResultInfo> requestWithFix(Location fix) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        Field egmFile = CasioLibConfig.class.getDeclaredField("mEgmFile");
        egmFile.setAccessible(true);
        egmFile.set(config, writeGeoidGrid());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        final AtomicReference<LocationResultInfo> result = new AtomicReference<>();
        service.getLocationAndHeightManager().requestGetLocationFromGps("00:11:22:33:44:55",
                LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES, new LocationAndHeightManager.IRequestFinishListener() {
            @Override
            public void onRequestGetLocationFinish(LocationResultInfo aInfo) {
                result.set(aInfo);
            }
        });
        shadowOf(locationManager).simulateLocation(fix);
        return result;
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(125.0);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void gpsFixComesBackWithItsAltitudeAboveTheGeoid() throws Exception {
        // geoid at lat 45: half way from lat 90 (20) to lat 0 (40) -> -10 + 0.5 * 30 = 5
        AtomicReference<LocationResultInfo> result = requestWithFix(fix(45.0, 0.0));

        // The result is saved on a background thread and handed back on the service's handler.
        long deadline = System.currentTimeMillis() + 10_000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        LocationResultInfo info = result.get();
        assertNotNull("no result", info);
        assertNull(info.mErrorMessage);
        assertEquals(45.0, info.mLatitude, 1e-9);
        assertEquals(0.0, info.mLongitude, 1e-9);
        assertEquals(5.0, info.mGeoidHeight, 1e-9);
        assertEquals(120.0, info.mAltitude, 1e-9);
        assertEquals("1A,2A,7A", info.mSequencePath);
    }

    @Test
    public void fixInChinaIsHandedToTheAppForConversion() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // The app's conversion is managed code, unbound here: the call ends in the wrapper's n_ method.
        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
        try {
            requestWithFix(fix(39.9, 116.4));
            long deadline = System.currentTimeMillis() + 10_000;
            while (thrown.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(String.valueOf(thrown.get()), thrown.get() instanceof UnsatisfiedLinkError
                && thrown.get().getMessage().contains("CasioLibApplicationApiImpl.n_convertGPSLatLngToChinaLatLng"));
    }
}
