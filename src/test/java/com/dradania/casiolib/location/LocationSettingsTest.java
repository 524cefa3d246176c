/*
 * Registers a listener on LocationSettings and toggles the shadow LocationManager's location
 * setting off, on and off again. The listener must hear only the first two changes, because the
 * third comes after removeListener. isEnabled is checked once, after the switch to off.
 */
package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

    @Test
    public void tellsListenersWhenTheLocationSettingChanges() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The setting is enabled before LocationSettings is built, so the first change the
        // listener can see is to false.
        shadowOf(locationManager).setLocationEnabled(true);
        LocationSettings settings = new LocationSettings(context);
        final List<Boolean> states = new ArrayList<>();
        LocationSettings.IOnStateChangeListener listener = new LocationSettings.IOnStateChangeListener() {
            @Override
            public void onSettingsStateChange(boolean isEnabled) {
                states.add(isEnabled);
            }
        };
        settings.addListener(listener);

        shadowOf(locationManager).setLocationEnabled(false);
        // Idling the main looper delivers the queued change to the settings object and its
        // listener before the assertion reads isEnabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, settings.isEnabled());
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        // after removal the listener hears nothing
        settings.removeListener(listener);
        shadowOf(locationManager).setLocationEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        settings.close();

        // Exactly false then true shows one callback per change and nothing after removal.
        assertEquals(Arrays.asList(false, true), states);
    }
}
