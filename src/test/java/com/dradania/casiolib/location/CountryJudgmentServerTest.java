package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.ble.client.GattClientService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The service's country judgment follows the phone's network location updates.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryJudgmentServerTest {
    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mDefault);
    }

    private static void move(LocationManager locationManager, double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkLocationUpdatesJudgeTheCountryAgain() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix answers the judgment that the start runs.
        move(locationManager, 48.8566, 2.3522);
        assertEquals(CountryJudgmentServer.CountryType.OTH, service.getCountryJudgmentServer().getCountryType());

        // Later fixes come only through the always-on location updates, at most every 3 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + TimeUnit.HOURS.toMillis(3) + 1);
        move(locationManager, 39.9042, 116.4074);
        assertEquals(CountryJudgmentServer.CountryType.CN, service.getCountryJudgmentServer().getCountryType());
    }
}
