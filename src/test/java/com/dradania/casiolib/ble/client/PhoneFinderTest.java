/*
 * Checks, under Robolectric with StandInWatchGatt as the GATT shadow, that alert-level
 * notifications from a connected watch start and stop the find-me sound. A WatchAppHost brings the
 * library up and connects the watch. The test then sends levels as notifications and reads back
 * two things: the state of the media player that plays the find-me asset, and the true/false
 * values the find-me handler reports to its listener.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.watch.StandInWatch;
import standin.watch.StandInWatchGatt;

/**
 * The phone finder, from the start: the watch asks the phone to ring by its alert level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWatchGatt.class)
public class PhoneFinderTest {

    /**
     * Notifies the level as the one-byte value of the alert-level characteristic under the Casio
     * immediate-alert service, as the watch itself would.
     */
    private static void alertLevel(StandInWatch watch, int level) {
        watch.notify(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid(), GattUuid.ALERT_LEVEL.getUuid(), new byte[] {(byte) level});
    }

    @Test
    public void theWatchsAlertLevelRingsAndStopsTheSound() throws Exception {
        // An asset is told by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Every data source reports a 1000 ms duration and no preparation delay, so the library's
        // player can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A copy-on-write list lets the later search iterate over the players while more may still
        // be added.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The host is built after the listeners are set, so players created while the library
        // starts are also seen.
        WatchAppHost host = new WatchAppHost();
        DataSource findMe;
        try (AssetFileDescriptor sound = host.mApp.getAssets().openFd("findme.wav")) {
            // Built through the same transform, this source equals the one the library's player
            // gets for this asset, which is how the search below tells the find-me player apart.
            findMe = DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
        }
        List<Boolean> shown = new CopyOnWriteArrayList<>();
        // The handler reports true when the alert starts and false when it stops, as the final
        // assertion expects.
        CasioLib.getInstance().getFindMeHandler().addListener(shown::add);
        // An older model: the newer ones keep the phone silent (part-time link).
        StandInWatch watch = host.connect(StandInWatch.multiService("00:11:22:33:44:55", "CASIO GB-6900B"));

        alertLevel(watch, 2);
        host.await(() -> !shown.isEmpty());
        // get() throws if no created player has the find-me source, failing the test.
        ShadowMediaPlayer player = players.stream().filter(p -> findMe.equals(p.getDataSource())).findFirst().get();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // An unknown level, given time to arrive, leaves it ringing.
        alertLevel(watch, 7);
        // Measured on the machine's clock, so the 500 ms really pass while the main looper runs.
        long later = ManagementFactory.getRuntimeMXBean().getUptime() + 500;
        host.await(() -> ManagementFactory.getRuntimeMXBean().getUptime() >= later);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Level 0 stops the sound: the player is back in IDLE and the listener has seen false.
        alertLevel(watch, 0);
        host.await(() -> shown.size() > 1);
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        // Exactly one start and one stop were reported, so level 7 added nothing.
        assertEquals(Arrays.asList(true, false), shown);
    }
}
