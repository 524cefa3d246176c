package com.dradania.casiomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorldMapViewTest {

    private static final CityInfo TOKYO = new CityInfo(1, "TOKYO".getBytes(), 540, new CityInfo.LatLng(35.68, 139.69), 0);
    private static final CityInfo SEOUL = new CityInfo(2, "SEOUL".getBytes(), 540, new CityInfo.LatLng(37.56, 126.97), 0);

    private final List<CityInfo> mTapped = new ArrayList<>();
    private boolean mStarted;

    private WorldMapView startMap() throws InterruptedException {
        // The view draws a frame on every vsync: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(33));
        Activity activity = Robolectric.setupActivity(Activity.class);
        WorldMapView view = new WorldMapView(activity);
        activity.setContentView(view);
        view.setOnMapStartListener(() -> mStarted = true);
        view.setOnMapGestureEventListener(new WorldMapView.OnMapGestureEventListener() {
            @Override
            public void onScaled(WorldMapView.GestureEventStatus eventState, float newScale) {
            }

            @Override
            public void onDragged(WorldMapView.GestureEventStatus eventState) {
            }

            @Override
            public void onTapped(CityInfo city) {
                mTapped.add(city);
            }
        });
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 480, 320);
        view.onResume();
        view.startMapView(Arrays.asList(TOKYO, SEOUL));
        // The map file is read on a worker thread, which then posts the start to the main looper.
        // The clock is moved on, since the layout pass waits for a frame and holds the queue.
        for (int i = 0; i < 500 && !mStarted; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(mStarted);
        return view;
    }

    private void tap(WorldMapView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // frames run the selection, then the listener is called on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapSelectsTheCityUnderIt() throws InterruptedException {
        WorldMapView view = startMap();
        view.moveTo(TOKYO.getLatLng().latitude, TOKYO.getLatLng().longitude, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The zone under the centre of the map file is highlighted.
        assertEquals(MapData.MARK_TZ_9, view.getModel().getTimezone());
        PointF tokyo = new PointF();
        tokyo.set(view.getLastMovedCoord());

        // Seoul is some 20 px to the left: both are within reach, the nearer one is taken.
        tap(view, tokyo.x - 6, tokyo.y + 2);
        assertEquals(1, mTapped.size());
        assertSame(TOKYO, mTapped.get(0));

        // Sea far from any city: no city, the place tapped is reported instead.
        tap(view, 5, 5);
        assertEquals(2, mTapped.size());
        assertEquals(CityInfo.CityType.CURRENT_LOCATION, mTapped.get(1).getCityType());
        assertNotNull(mTapped.get(1).getLatLng());
    }

    private static Bitmap render(WorldMapView view) throws IOException {
        File file = File.createTempFile("map", ".png");
        assertTrue(view.saveScreen(file.getPath()));
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static int distance(int color, int other) {
        return Math.abs(Color.red(color) - Color.red(other)) + Math.abs(Color.green(color) - Color.green(other))
                + Math.abs(Color.blue(color) - Color.blue(other));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void citiesShowAsDotsInTheCityColour() throws Exception {
        WorldMapView view = startMap();
        view.moveTo(TOKYO.getLatLng().latitude, TOKYO.getLatLng().longitude, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bitmap shown = render(view);
        view.setCityVisible(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bitmap hidden = render(view);

        // Within a dot or two of the place moved to, Tokyo's dot turns the map towards the city
        // colour.
        PointF tokyo = view.getLastMovedCoord();
        int city = view.getViewParams().mDotCityColor;
        int nearer = 0;
        for (int y = Math.round(tokyo.y) - 2; y <= Math.round(tokyo.y) + 2; y++) {
            for (int x = Math.round(tokyo.x) - 2; x <= Math.round(tokyo.x) + 2; x++) {
                if (distance(shown.getPixel(x, y), city) < distance(hidden.getPixel(x, y), city)) {
                    nearer++;
                }
            }
        }
        assertTrue(nearer > 0);
    }
}
