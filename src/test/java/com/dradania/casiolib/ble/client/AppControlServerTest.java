package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.watch.StandInWatch;
import standin.watch.StandInWatchGatt;

/**
 * App control, from the start: another app registers a name for the watch's keys by starting the
 * service (the manifest declares the action on it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWatchGatt.class)
public class AppControlServerTest {
    /**
     * The characteristic that receives the control name and that the watch echoes it back on.
     */
    private static final UUID DESTINATION = GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER.getUuid();

    /** Another app starts the service with its name, taking control at once; the system delivers it. */
    private static void register(WatchAppHost host, String packageName, String appName) {
        // The action and every extra key carry the host app's package name as their prefix.
        String prefix = host.mApp.getPackageName();
        Intent intent = new Intent(prefix + ".intent.action.REGISTER_APP_CONTROL").setPackage(prefix)
                .putExtra(prefix + ".intent.extra.PACKAGE_NAME", packageName)
                .putExtra(prefix + ".intent.extra.APP_COTROL_NAME", appName)
                .putExtra(prefix + ".intent.extra.CHANGE_CONTROL", true);
        // Checks that the manifest resolves this intent to GattClientService, then delivers it
        // directly through onStartCommand.
        assertEquals(GattClientService.class.getName(),
                host.mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        host.mService.onStartCommand(intent, 0, 2);
    }

    /** An older model with app control (the newer ones have none). */
    private static StandInWatch connect(WatchAppHost host) {
        return host.connect(StandInWatch.multiService("00:11:22:33:44:55", "CASIO GB-6900B"));
    }

    @Test
    public void anotherAppsNameGoesToTheWatchAndItsEchoToTheListener() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = connect(host);
        List<String> events = new CopyOnWriteArrayList<>();
        // Records both callbacks in the order they arrive.
        host.mService.getAppControlServer().addListener(new AppControlServer.IAppControlServerListener() {
            @Override
            public void onChangedAppControlName(String appControlName) {
                events.add("changed " + appControlName);
            }

            @Override
            public void onRegisterAppControl(String appControlName) {
                events.add("registered " + appControlName);
            }
        });
        // Counts writes made while connecting, so that only those caused by the registration are
        // waited for.
        int writes = watch.writes(DESTINATION).size();

        register(host, "com.example.golf", "GOLF");
        host.await(() -> watch.writes(DESTINATION).size() > writes);
        // The characteristic holds the name's bytes.
        assertEquals("GOLF", new String(watch.get(DESTINATION)));
        // The watch echoes what it was given.
        watch.notify(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(), DESTINATION, watch.get(DESTINATION));
        // Waits for both callbacks, which come only after the echo.
        host.await(() -> events.size() == 2);
        // Registration is reported before the change.
        assertEquals(Arrays.asList("registered GOLF", "changed GOLF"), events);
    }

    @Test
    public void theNameMusicIsRefusedWithItsCause() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = connect(host);
        int writes = watch.writes(DESTINATION).size();

        register(host, "com.example.player", "MUSIC");
        String prefix = host.mApp.getPackageName();
        List<Intent> errors = new ArrayList<>();
        // Collects the error broadcasts sent for this registration.
        for (Intent intent : shadowOf(host.mApp).getBroadcastIntents()) {
            if ((prefix + ".intent.action.ERROR_REGISTER_APP_CONTROL").equals(intent.getAction())) {
                errors.add(intent);
            }
        }
        assertEquals(1, errors.size());
        // The error is addressed to the package that asked.
        assertEquals("com.example.player", errors.get(0).getPackage());
        assertEquals(1, errors.get(0).getIntExtra(prefix + ".intent.extra.CAUSE", 0));  // not a name to use
        // The refused name leaves no row in the database.
        assertNull(CasioLib.getInstance().getDBHelper().getAppControlInfo("MUSIC"));
        // Nothing was written to the watch.
        assertEquals(writes, watch.writes(DESTINATION).size());
    }
}
