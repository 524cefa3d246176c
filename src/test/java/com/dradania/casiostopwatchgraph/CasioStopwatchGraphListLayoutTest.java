/*
 * Tests CasioStopwatchGraphListLayout with native graphics, so pixels read from drawn bitmaps are
 * real. The show helper builds the layout in an activity, feeds it split times with a 62 s target
 * in TARGET_TIME display, and idles the main looper so the rows and scale are filled. The tests
 * read the lap rows and scale labels and find each lap's point in the drawn graph. They also check
 * that a fastest-lap label raised by half a row is drawn above its item, and that show-all hides
 * the scrollbar.
 */
package com.dradania.casiostopwatchgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CasioStopwatchGraphListLayoutTest {

    /**
     * Splits are cumulative times in ms, and each row shows the difference from the split before
     * it. The display type and target are set before the data.
     */
    private static CasioStopwatchGraphListLayout show(long... splits) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CasioStopwatchGraphListLayout layout = new CasioStopwatchGraphListLayout(activity);
        activity.setContentView(layout);
        CasioStopwatchGraphData data = new CasioStopwatchGraphData();
        for (long split : splits) {
            data.addSplitTime(split);
        }
        data.setTargetTime(62000);
        layout.setDisplayType(CasioStopwatchGraphData.DisplayType.TARGET_TIME);
        layout.setStopwatchData(data);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void lapsShowInTheRowsAndOnTheScale() {
        // Splits of 60, 125 and 183.5 s give laps of 60, 65 and 58.5 s. Against the 62 s target
        // that is -2, +3 and -3.5 s.
        CasioStopwatchGraphListLayout layout = show(60000, 125000, 183500);
        ListView list = layout.findViewById(R.id.list_stopwatch);
        assertEquals(3, list.getChildCount());
        String[] laps = {"01'00\"00", "01'05\"00", "00'58\"50"};
        String[] diffs = {"-00'02\"00", "+00'03\"00", "-00'03\"50"};
        for (int i = 0; i < laps.length; i++) {
            View row = list.getChildAt(i);
            // Lap numbers are padded to three digits. Only the third lap, the fastest, shows its
            // icon.
            assertEquals(String.format("%03d", i + 1), text(row, R.id.text_lap_num));
            assertEquals(laps[i], text(row, R.id.text_time));
            assertEquals(diffs[i], text(row, R.id.text_diff));
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.image_fastest_icon).getVisibility());
        }

        // Laps 58.5 to 65 s and the 62 s target: 2 s apart around 62 s.
        assertEquals("01'08\"00", text(layout, R.id.text_scale_1));
        // The fourth line sits on the target, and lines one and seven are three 2 s steps away on
        // either side, 62 ± 6 s.
        assertEquals("01'02\"00", text(layout, R.id.text_scale_4));
        assertEquals("00'56\"00", text(layout, R.id.text_scale_7));

        // With splits shown, the third row gives the cumulative 183.5 s instead of its lap time.
        layout.setShowSplit(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("03'03\"50", text(list.getChildAt(2), R.id.text_time));
    }

    @Test
    public void fastestLapDiffRaisedHalfARowIsDrawnWhole() {
        CasioStopwatchGraphListLayout layout = show(60000, 125000);
        // In FASTEST_LAP display the second row's diff label is moved up by half a row height,
        // checked to within 1 px.
        layout.setDisplayType(CasioStopwatchGraphData.DisplayType.FASTEST_LAP);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = layout.findViewById(R.id.list_stopwatch);
        View row = list.getChildAt(1);
        TextView diff = row.findViewById(R.id.text_diff);
        View item = (View) diff.getParent();
        assertEquals(-row.getHeight() / 2, diff.getTranslationY(), 1);
        // The whole list is drawn, so pixels above the item's top edge can be read.
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));

        // The upper part of the raised label, above its item's top edge, is drawn: there the
        // label shows more than the background seen through its left padding.
        int itemTop = row.getTop() + item.getTop();
        // Offsets from row, item and label are added up to get list coordinates.
        int left = row.getLeft() + item.getLeft() + diff.getLeft();
        int drawn = 0;
        // Scans from the raised label's top down to the item's top. A pixel that differs from the
        // label's left edge on the same row counts as drawn.
        for (int y = itemTop + diff.getTop() + Math.round(diff.getTranslationY()); y < itemTop; y++) {
            for (int x = left; x < left + diff.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != bitmap.getPixel(left, y)) {
                    drawn++;
                }
            }
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void graphDrawsEachLapAtItsTime() {
        // Laps of 60 and 65 s: scale lines 1 s apart around 63 s, so the laps sit on the 7th and
        // the 2nd line, one lap interval apart.
        CasioStopwatchGraphListLayout layout = show(60000, 125000);
        layout.setDisplayType(CasioStopwatchGraphData.DisplayType.OFF);
        // The graph alone is drawn into a bitmap of its own size.
        CasioStopwatchGraphView graph = layout.getStopwatchGraphView();
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));

        Resources res = graph.getResources();
        // The first lap sits at the horizontal padding, and the second one lap interval to its
        // right.
        int x0 = Math.round(res.getDimension(R.dimen.sw_graph_padding_horizontal));
        int x1 = x0 + Math.round(res.getDimension(R.dimen.sw_graph_lap_interval));
        int line2 = Math.round(1.5f * graph.getHeight() / 7);
        int line7 = Math.round(6.5f * graph.getHeight() / 7);
        int point = res.getColor(R.color.sw_graph_point, null);
        assertEquals(point, bitmap.getPixel(x0, line7));
        assertEquals(point, bitmap.getPixel(x1, line2));
        assertNotEquals(point, bitmap.getPixel(x1, line7));
    }

    @Test
    public void showAllFitsTheLapsSoTheGraphNoLongerScrolls() {
        // Forty laps of 60 s each, splits from 1 to 40 min, enough to make the graph scroll and
        // show the scrollbar.
        long[] splits = new long[40];
        for (int i = 0; i < splits.length; i++) {
            splits[i] = (i + 1) * 60000L;
        }
        CasioStopwatchGraphListLayout layout = show(splits);
        View scrollBar = layout.findViewById(R.id.horizontal_scrollbar);
        assertEquals(View.VISIBLE, scrollBar.getVisibility());

        // Show-all fits every lap into view, so the scrollbar becomes INVISIBLE.
        layout.findViewById(R.id.image_show_all).performClick();
        assertEquals(View.INVISIBLE, scrollBar.getVisibility());
    }
}
