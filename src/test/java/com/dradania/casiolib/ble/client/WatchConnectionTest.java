/*
 * End-to-end tests of finding, connecting, setting up and setting the time of a watch. Each builds
 * a WatchAppHost on Robolectric with StandInWatchGatt, so the GATT traffic reaches a StandInWatch.
 * The helpers read back what the phone wrote: the class bytes sent to the all-features
 * characteristic, and the current-time value. That value is decoded in a given zone and compared
 * with the machine's clock. Tests that change the default zone rely on tearDown to restore it.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradania.casiolib.ble.client.GattClientService.ConnectionState;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.watch.StandInWatch;
import standin.watch.StandInWatchGatt;

/**
 * Finding, connecting, configuring and setting the time of a watch, from the start, against the
 * watch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWatchGatt.class)
public class WatchConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** The classes written to an all-features watch, in order. */
    private static List<Integer> writtenClasses(StandInWatch watch) {
        List<Integer> classes = new ArrayList<>();
        for (byte[] value : watch.writes(StandInWatch.ALL_FEATURES)) {
            // The first byte names the class, masked to 0–255 so values from 0x80 up do not turn
            // negative.
            classes.add(value[0] & 0xFF);
        }
        return classes;
    }

    /** The last current time written, decoded as the watch reads it. */
    private static Calendar currentTime(byte[] value, TimeZone zone) {
        Calendar time = Calendar.getInstance(zone);
        // Clearing first leaves the milliseconds at zero rather than at the moment of the call.
        time.clear();
        // The year is two bytes, least significant first: 0xE8 0x07 gives 0x07E8 = 2024. The month
        // has 1 taken off because Calendar counts months from 0, so a byte of 3 becomes MARCH.
        time.set((value[0] & 0xFF) | (value[1] & 0xFF) << 8, value[2] - 1, value[3], value[4], value[5], value[6]);
        return time;
    }

    private static void assertNow(byte[] currentTime, TimeZone zone) {
        // Five seconds of tolerance covers the whole-second resolution and the time spent waiting
        // for the write.
        long difference = Math.abs(currentTime(currentTime, zone).getTimeInMillis() - System.currentTimeMillis());
        assertTrue("off by " + difference + " ms", difference < 5000);
    }

    @Test
    public void findsConnectsAndReconnectsTheWatch() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = StandInWatch.allFeatures(ADDRESS, "CASIO OCW-T200");
        StandInWatch other = StandInWatch.allFeatures("00:11:22:33:44:66", "Other OCW-T200");
        host.mService.startScan();
        host.fire("private/scan");
        // Both watches advertise, the other first; afterwards only the watch at ADDRESS must be
        // connected and paired, and the other must not be left marked as advertising.
        host.advertise(other, watch);

        assertEquals(watch.getDevice(), host.awaitState(ConnectionState.CONNECTED).mDevice);
        assertTrue(host.mService.getWatchInfo(watch.getDevice()).isPaired());
        assertFalse(host.mService.getWatchInfo(other.getDevice()).isAdvertising());

        // Going out of range forces a disconnect; coming back must reconnect without a new scan
        // being started here.
        watch.setInRange(false);
        host.awaitState(ConnectionState.DISCONNECTED);
        watch.setInRange(true);
        assertEquals(watch.getDevice(), host.awaitState(ConnectionState.CONNECTED).mDevice);
    }

    @Test
    public void configuresANewWatch() throws Exception {
        // Set before the host is built, so the library starts with Berlin as the phone's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = host.connect(StandInWatch.allFeatures(ADDRESS, "CASIO OCW-T200"));

        List<Integer> classes = writtenClasses(watch);
        // DST watch state, DST setting, location and radio, then the current time.
        int dstWatchState = classes.indexOf(0x1D);
        int dstSetting = classes.indexOf(0x1E);
        int locationAndRadio = classes.indexOf(0x24);
        // lastIndexOf, because the current time may be written more than once and the order is
        // judged by its final write.
        int currentTime = classes.lastIndexOf(0x09);
        assertTrue(classes.toString(), 0 <= dstWatchState && dstWatchState < dstSetting
                && dstSetting < locationAndRadio && locationAndRadio < currentTime);
        assertNow(watch.getClass(0x09), TimeZone.getTimeZone("Europe/Berlin"));
    }

    @Test
    public void aRefusedWatchConditionFailsTheSetupAndTheWatchConnectsLater() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = StandInWatch.allFeatures(ADDRESS, "CASIO OCW-T200");
        // Saved before the refusal, so the same answer can be restored later.
        byte[] condition = watch.getClass(0x28);
        watch.refuse(0x28);
        host.mService.startScan();
        host.fire("private/scan");
        host.advertise(watch);

        host.awaitState(ConnectionState.DISCONNECTED);
        // Every state change seen up to the disconnect is checked, not just the last one.
        for (ConnectionStateChangeArgs state : host.mStates) {
            assertNotEquals(ConnectionState.CONNECTED, state.mConnectionState);
        }

        // The watch, stored before its setup failed, is connected again once it answers.
        watch.setClass(0x28, condition);
        host.awaitState(ConnectionState.CONNECTED);
    }

    /** Runs what makes the phone send the time to the older watch, and gives the time it then sends. */
    private static byte[] timeSentAfter(WatchAppHost host, StandInWatch watch, Runnable trigger) {
        // Counting before the trigger makes the wait look for a new write, not one left from the
        // connection setup.
        int writes = watch.writes(StandInWatch.CURRENT_TIME).size();
        trigger.run();
        host.await(() -> watch.writes(StandInWatch.CURRENT_TIME).size() > writes);
        return watch.get(StandInWatch.CURRENT_TIME);
    }

    @Test
    public void answersAnOlderWatchsTimeRequest() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = host.connect(StandInWatch.multiService(ADDRESS, "CASIO GB-6900B"));

        // The watch's request arrives as a notification on the write-request characteristic of the
        // virtual server, and the answer must be the Tokyo wall time.
        assertNow(timeSentAfter(host, watch, () -> watch.notify(StandInWatch.VIRTUAL_SERVER,
                StandInWatch.WRITE_REQUEST_NOTIFICATION, new byte[] {2, 1})), TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @Test
    public void theTimeFollowsThePhonesNewZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = host.connect(StandInWatch.multiService(ADDRESS, "CASIO GB-6900B"));

        assertNow(timeSentAfter(host, watch, () -> {
            // The zone changes before the broadcast, so the library reads Tokyo when it reacts to
            // the change.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            host.mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        }), TimeZone.getTimeZone("Asia/Tokyo"));
    }
}
