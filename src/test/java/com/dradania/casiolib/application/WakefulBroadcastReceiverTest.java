/*
 * Checks that a wake lock taken when a service is started wakefully is released when the intent is
 * completed. Completion reports true only once, and only for an intent that was started this way.
 */
package com.dradania.casiolib.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dradania.casiolib.ble.client.GattClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakefulBroadcastReceiverTest {

    @Test
    public void completeReleasesTheLockTakenForTheIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, GattClientService.class);

        // Starts the service under a wake lock tied to this intent; the shadow reports the most
        // recent lock taken.
        WakefulBroadcastReceiver.startWakefulService(context, intent);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Completing the intent returns true and releases the lock.
        assertTrue(WakefulBroadcastReceiver.completeWakefulIntent(intent));
        assertFalse(wakeLock.isHeld());
        // Completed once only; an intent not started wakefully holds nothing.
        assertFalse(WakefulBroadcastReceiver.completeWakefulIntent(intent));
        // A fresh intent for the same service was never started wakefully.
        assertFalse(WakefulBroadcastReceiver.completeWakefulIntent(new Intent(context, GattClientService.class)));
    }
}
