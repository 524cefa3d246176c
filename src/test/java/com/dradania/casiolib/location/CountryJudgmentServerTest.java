/*
 * Starts GattClientService under Robolectric with coarse location granted and the network provider
 * on. It then feeds simulated network fixes and reads the country its CountryJudgmentServer
 * settles on. In the first test the default zone matches each fix, so the judgment follows the
 * zone map: Paris gives OTH, and Beijing gives CN once the clock has moved past three hours. The
 * second test keeps the zone at Paris while fixes land in Seoul and Taipei, so answers come from a
 * LocalServer whose reply body the test sets before each fix. Both tests restore the default zone
 * afterwards.
 */
package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.application.LocalServer;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.location.CountryJudgmentServer.CountryType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The service's country judgment follows the phone's network location updates; where the phone's
 * zone does not match the fix, geoPlugin (a local server here) is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryJudgmentServerTest {
    /**
     * Saved at construction so restoreTimeZone can undo the setDefault calls each test makes.
     */
    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mDefault);
    }

    /**
     * Builds a network fix stamped with the current wall and elapsed time and pushes it through
     * the shadow LocationManager. It then idles the main looper so listeners queued there have
     * handled the fix before the caller asserts.
     */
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
        // Idling here lets the start-up tasks the service posted to the main looper run before the
        // first fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix answers the judgment that the start runs.
        move(locationManager, 48.8566, 2.3522);
        assertEquals(CountryJudgmentServer.CountryType.OTH, service.getCountryJudgmentServer().getCountryType());

        // Later fixes come only through the always-on location updates, at most every 3 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // The wall clock is set one millisecond more than three hours ahead of the uptime clock.
        // This puts the next fix outside the three-hour spacing of the location updates.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + TimeUnit.HOURS.toMillis(3) + 1);
        move(locationManager, 39.9042, 116.4074);
        assertEquals(CountryJudgmentServer.CountryType.CN, service.getCountryJudgmentServer().getCountryType());
    }

    @Test
    public void geoPluginAnswersWhenTheZoneDoesNotMatchTheFix() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        final AtomicReference<String> answer = new AtomicReference<>();
        // The handler returns whatever body answer holds when each request arrives, so the test
        // can change the reply between fixes. The last look-up gets null.
        try (LocalServer server = new LocalServer((path, body) -> answer.get())) {
            // Registers on this server the paths for the two named geoPlugin URLs, the country
            // check and the place look-up, which the later request assertions expect.
            server.setUrl("geoplugin_url", "/json.gp");
            server.setUrl("geoplugin_location_url", "/extras/location.gp");
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            final CountryJudgmentServer judgment = Robolectric.buildService(GattClientService.class).create().get().getCountryJudgmentServer();
            shadowOf(Looper.getMainLooper()).idle();

            answer.set("{\"geoplugin_countryCode\":\"KR\"}");
            move(locationManager, 37.5665, 126.9780);
            // The geoPlugin answer is handled off the main thread, so the test waits through
            // idleUntil instead of asserting right after the fix.
            assertTrue(LocalServer.idleUntil(() -> judgment.getCountryType() == CountryType.KR));
            answer.set("{\"geoplugin_countryCode\":\"TW\"}");
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + TimeUnit.HOURS.toMillis(3) + 1);
            move(locationManager, 25.0330, 121.5654);
            assertTrue(LocalServer.idleUntil(() -> judgment.getCountryType() == CountryType.TW));
            // The first recorded request is the country check on the plain path, with no query
            // string.
            assertEquals("/json.gp", server.mRequests.get(0));
            // A bad answer is UNKNOWN, so MaxMind is asked; without its URL it answers UNKNOWN.
            answer.set("<html>busy</html>");
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + TimeUnit.HOURS.toMillis(3) + 1);
            move(locationManager, 37.5665, 126.9780);
            assertTrue(LocalServer.idleUntil(() -> judgment.getCountryType() == CountryType.UNKNOWN));

            // The place-based look-up of a location-and-height request.
            answer.set("{\"geoplugin_countryCode\":\"KR\"}");
            // The static getCountryType asks the location endpoint directly for the given place.
            // The expected request shows the longitude formatted as 126.978, without the trailing
            // zero.
            assertEquals(CountryType.KR, CountryJudgmentServer.getCountryType(app, 37.5665, 126.9780));
            assertEquals("/extras/location.gp?lat=37.5665&long=126.978&format=json", server.mRequests.get(server.mRequests.size() - 1));
            answer.set(null);
            // With no body in the reply, the place look-up is expected to give UNKNOWN.
            assertEquals(CountryType.UNKNOWN, CountryJudgmentServer.getCountryType(app, 37.5665, 126.9780));
        }
    }
}
