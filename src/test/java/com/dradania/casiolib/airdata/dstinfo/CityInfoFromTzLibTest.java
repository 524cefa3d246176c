package com.dradania.casiolib.airdata.dstinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZonedDateTime;

/**
 * A city built from the time zone library at a place (as the HomeTime test location is): its zone,
 * DST difference and rule, and whether summer time is on at a date, from the preset DST data.
 */
@RunWith(RobolectricTestRunner.class)
public class CityInfoFromTzLibTest {
    private static final DeviceType DEVICE = DeviceType.GPW_2000;

    private static CityInfo cityAt(double lat, double lon) {
        Context context = RuntimeEnvironment.getApplication();
        return CityInfo.createCityInfoFromTzLib(null, lat, lon, DstIdData.load(context, DEVICE));
    }

    private static long at(String isoDateTime) {
        return ZonedDateTime.parse(isoDateTime).toInstant().toEpochMilli();
    }

    @Test
    public void placesGiveTheirZoneDstRuleAndSummerTime() {
        CityInfo tokyo = cityAt(35.68, 139.69);
        assertEquals(540, tokyo.getTimeZone(DEVICE));
        assertEquals(0, tokyo.getDstRule(DEVICE));

        CityInfo london = cityAt(51.51, -0.13);
        assertEquals(0, london.getTimeZone(DEVICE));
        assertEquals(60, london.getDstDiff(DEVICE));
        assertTrue(london.isSummerTime(at("2025-07-01T12:00:00Z"), DEVICE));
        assertFalse(london.isSummerTime(at("2025-01-15T12:00:00Z"), DEVICE));

        CityInfo newYork = cityAt(40.71, -74.01);
        assertEquals(-300, newYork.getTimeZone(DEVICE));
        assertTrue(newYork.isSummerTime(at("2025-07-01T12:00:00Z"), DEVICE));
        assertFalse(newYork.isSummerTime(at("2025-12-01T12:00:00Z"), DEVICE));
    }
}
