/*
 * Tests MapModel lookups and edits on a list holding one world-time city and one MY_POINT entry.
 * It also checks that drawing the whole map width places both of them. Each test builds its own
 * model, so one test's edits never reach another.
 */
package com.dradania.casiomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapModelTest {

    private static final CityInfo.LatLng TOKYO_LAT_LNG = new CityInfo.LatLng(35.68, 139.69);
    private static final CityInfo TOKYO = new CityInfo(1, "TOKYO".getBytes(), 540, TOKYO_LAT_LNG, 0);
    private static final CityInfo POINT = new CityInfo(CityInfo.CityType.MY_POINT, 1, "HOME".getBytes(), 540,
            new CityInfo.LatLng(35.0, 135.0), 0);

    private static MapModel model() {
        // The list is copied into a fresh ArrayList because the model's add and remove calls
        // change it.
        return new MapModel(new MapData(360, 192), new ArrayList<>(Arrays.asList(POINT, TOKYO)));
    }

    @Test
    public void getCityByNumberFindsOnlyMatchingWorldTimeCities() {
        MapModel model = model();
        // A null or matching name is accepted, and so is MARK_UNKNOWN or the matching MARK_TZ_9. A
        // wrong mark or number gives null, and so does HOME, which belongs to the MY_POINT entry
        // that this lookup skips.
        assertSame(TOKYO, model.getCity(1, null, MapData.MARK_UNKNOWN));
        assertSame(TOKYO, model.getCity(1, "TOKYO", MapData.MARK_TZ_9));
        assertNull(model.getCity(1, "HOME", MapData.MARK_UNKNOWN));
        assertNull(model.getCity(1, null, MapData.MARK_TZ_8));
        assertNull(model.getCity(2, null, MapData.MARK_UNKNOWN));
    }

    @Test
    public void sameCityAtSamePlaceIsReplacedAndRemovedWhateverItsPixels() {
        MapModel model = model();
        // A copy of Tokyo counts as the same city at the same place. Adding it replaces the entry,
        // so there are still two cities and the lookup returns the copy.
        CityInfo again = new CityInfo(TOKYO);
        model.addCities(Collections.singletonList(again));
        assertEquals(2, model.getCities().length);
        assertSame(again, model.getCity(1, null, MapData.MARK_UNKNOWN));

        // Another copy also matches for removal, so the count is 1 and only the point is left.
        assertEquals(1, model.removeCities(Collections.singletonList(new CityInfo(TOKYO))));
        assertEquals(Arrays.asList(POINT), Arrays.asList(model.getCities()));
    }

    @Test
    public void theWholeWidthShowsEveryCity() {
        MapData data = new MapData(360, 192);
        data.mOriginY = 96;
        Map<CityInfo, Point> locations = new HashMap<>();
        // Drawing the full 360 by 192 area into a buffer of that size puts a screen point for each
        // shown city into locations.
        new MapModel(data, new ArrayList<>(Arrays.asList(POINT, TOKYO)))
                .getMap(0, 0, 360, 192, new byte[360 * 192], 360, 192, locations, new int[3]);
        assertEquals(2, locations.size());
    }
}
