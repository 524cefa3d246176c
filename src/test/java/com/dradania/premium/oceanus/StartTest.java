/*
 * Robolectric tests of app start-up. The first test checks that the test application is
 * MainApplication and that CasioLib is already configured with MainActivity, a database helper and
 * DST city data. It then finds the GattClientService start request, runs that service and expects
 * it in the foreground. The second test checks how far each activity's lifecycle runs.
 */
package com.dradania.premium.oceanus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startInitialisesTheLibraryAndRunsTheServiceInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        CasioLib lib = CasioLib.getInstance();
        assertEquals(MainActivity.class, lib.getConfig().mTopClass);
        assertNotNull(lib.getDBHelper());
        assertNotNull(lib.getAirData().getDstInfo().getUtcCityInfo());
        assertFalse(lib.getAirData().getDstInfo().getCityInfoList().isEmpty());
        Intent started;
        // Skips other started-service intents until the GattClientService one; with none queued,
        // started becomes null and the test fails.
        do {
            started = Shadows.shadowOf(app).getNextStartedService();
        } while (!GattClientService.class.getName().equals(started.getComponent().getClassName()));

        // The service is built with the captured intent, so onStartCommand sees what start-up
        // sent.
        ServiceController<GattClientService> controller = Robolectric.buildService(GattClientService.class, started);
        GattClientService service = controller.create().startCommand(0, 1).get();
        ShadowService shadow = Shadows.shadowOf(service);
        // A foreground notification that is not yet stopped shows the service was put in the
        // foreground and stayed there.
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());
    }

    @Test
    public void activitiesAreBuiltUpToTheManagedHost() {
        // The runtime stand-in binds no n_ method: the first one called throws.
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> Robolectric.setupActivity(SplashActivity.class));
        // The error names n_onResume, so creating and starting the activity got through without
        // one.
        assertTrue(e.getMessage(), e.getMessage().contains("SplashActivity.n_onResume"));
        e = assertThrows(UnsatisfiedLinkError.class, () -> Robolectric.buildActivity(MainActivity.class).create());
        assertTrue(e.getMessage(), e.getMessage().contains("MainActivity.n_onCreate"));
    }
}
