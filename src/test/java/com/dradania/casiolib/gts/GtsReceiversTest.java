/*
 * Checks that TimezoneChangedReceiver turns a time-zone-changed broadcast into a start of
 * GattClientService whose intent is the GTS command action. The intent carries the broadcast's
 * action, the new zone id and the automatic-zone flag as extras. The test also checks that the
 * start went through the wakeful path.
 */
package com.dradania.casiolib.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A system event reaches GattClientService as a wakeful GTS command with the extras that
 * GTSClock.onCommand reads.
 */
@RunWith(RobolectricTestRunner.class)
public class GtsReceiversTest {
    @Test
    public void timezoneChangeBecomesAWakefulGtsCommand() {
        Application context = RuntimeEnvironment.getApplication();
        // AUTO_TIME_ZONE is set to 0 so that isAutoTimeZone should arrive as false. The assertion
        // reads that extra with a default of true, so a missing extra would also fail.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);

        // Clearing the started services first means getNextStartedService returns the intent this
        // receiver started, not one left over from earlier setup.
        Shadows.shadowOf(context).clearStartedServices();
        Intent broadcast = new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, "Asia/Tokyo");
        new TimezoneChangedReceiver().onReceive(context, broadcast);

        Intent command = Shadows.shadowOf(context).getNextStartedService();
        assertEquals(GattClientService.class.getName(), command.getComponent().getClassName());
        assertEquals(GattClientService.ACTION_GTS_COMMAND, command.getAction());
        assertEquals(Intent.ACTION_TIMEZONE_CHANGED, command.getStringExtra(GattClientService.EXTRA_ACTION));
        assertEquals("Asia/Tokyo", command.getStringExtra("time-zone"));
        assertFalse(command.getBooleanExtra("isAutoTimeZone", true));
        // The command is expected to be recognised as started wakefully, and calling
        // completeWakefulIntent also ends that wakeful start.
        assertTrue(WakefulBroadcastReceiver.completeWakefulIntent(command));
    }
}
