/*
 * Checks CasioStopwatchGraphLayout in three ways. It reads the scale labels written for two laps
 * and which scale lines are hidden. It steps the fade-in animation on a paused Choreographer. It
 * also checks that drawing at zero height does not throw.
 */
package com.dradania.casiostopwatchgraph;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CasioStopwatchGraphLayoutTest {

    /**
     * Moves the main looper's clock in 10 ms steps, so the frames due at each step run in turn
     * rather than all at once.
     */
    private static void advance(int ms) {
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void scaleLinesBelowZeroAreHiddenAndTheGraphFadesIn() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CasioStopwatchGraphLayout layout = new CasioStopwatchGraphLayout(activity);
        activity.setContentView(layout);
        CasioStopwatchGraphData data = new CasioStopwatchGraphData();
        // Splits of 1000 and 2200 ms give laps of 1 and 1.2 s.
        data.addSplitTime(1000);
        data.addSplitTime(2200);
        layout.setStopwatchData(data);
        // Runs the pending main-looper work so the scale labels are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Laps of 1 and 1.2 s with the layout's 1.5 s least step: 2 s apart around 2 s.
        TextView fifth = layout.findViewById(R.id.text_scale_5);
        TextView sixth = layout.findViewById(R.id.text_scale_6);
        // The scale runs from 8 s on the first line down to 0 s on the fifth. Lines six and seven
        // would fall below zero, so they must be INVISIBLE.
        assertEquals("00'08\"00", ((TextView) layout.findViewById(R.id.text_scale_1)).getText().toString());
        assertEquals("00'00\"00", fifth.getText().toString());
        assertEquals(View.VISIBLE, fifth.getVisibility());
        assertEquals(View.INVISIBLE, sixth.getVisibility());
        assertEquals(View.INVISIBLE, layout.findViewById(R.id.text_scale_7).getVisibility());

        // Animation frames follow the clock.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
        layout.startAnimation();
        advance(200);
        // After 200 ms alpha is near half, within 0.1. After 2 s more the fade has ended at
        // exactly 1.
        assertEquals(0.5f, layout.getAlpha(), 0.1f);
        advance(2000);
        assertEquals(1f, layout.getAlpha(), 0f);
    }

    @Test
    public void aGraphLaidOutWithNoHeightStillDraws() {
        CasioStopwatchGraphLayout layout = new CasioStopwatchGraphLayout(Robolectric.setupActivity(Activity.class));
        // Height 0, then drawn into a 100 by 1 bitmap. The test passes if draw does not throw.
        layout.layout(0, 0, 100, 0);
        layout.draw(new Canvas(Bitmap.createBitmap(100, 1, Bitmap.Config.ARGB_8888)));
    }
}
