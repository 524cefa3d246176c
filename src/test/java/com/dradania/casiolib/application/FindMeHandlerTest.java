/*
 * Checks that showing the find-me alert with its alarm raises the music stream to full volume, and
 * that hiding it restores the earlier volume. Without the alarm, the volume stays as it was.
 * Listeners hear each show and hide.
 */
package com.dradania.casiolib.application;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindMeHandlerTest {

    @Test
    public void showPlaysPresetSoundAndHideRestores() {
        // Gives every data source a 1000 ms duration, so the shadow media player accepts the sound
        // URI.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A start volume of 3 keeps a restored volume apart from the maximum.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        final List<Boolean> states = new ArrayList<>();
        FindMeHandler handler = new FindMeHandler(context, "content://media/internal/audio/media/1");
        // Records each state passed to listeners: true on show, false on hide.
        handler.addListener(states::add);

        // With the alarm the sound plays at the phone finder volume (full by default).
        handler.showFindMe(true);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        handler.hideFindMe();
        // Hiding puts back the volume that was set before showing.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Without the alarm only the listeners are told.
        handler.showFindMe(false);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        handler.hideFindMe();

        // Each show and hide reached the listener once, in order, with or without the alarm.
        assertEquals(Arrays.asList(true, false, true, false), states);
    }
}
