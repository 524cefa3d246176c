/*
 * Calls CountryJudgmentServer's private static getCountryTypeFromTZLib through reflection for
 * fixed coordinates. With the time-zone check off, Beijing gives CN, Taipei gives TW and Hong Kong
 * gives OTH. With the check on, Tokyo gives OTH while the default zone is Tokyo and UNKNOWN under
 * London. The default zone is restored after each test.
 */
package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.TimeZone;

/**
 * CountryJudgmentServer's country from TzLib: the radio ID and standard offset at the place, and
 * the offset compared with the OS time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryTypeFromTzLibTest {
    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mDefault);
    }

    private static CountryJudgmentServer.CountryType countryAt(double latitude, double longitude, boolean checkTimezone) throws Exception {
        Method method = CountryJudgmentServer.class.getDeclaredMethod("getCountryTypeFromTZLib", double.class, double.class, boolean.class);
        method.setAccessible(true);
        // invoke takes null as the receiver because the method is static, and the doubles and
        // boolean are boxed for the call.
        return (CountryJudgmentServer.CountryType) method.invoke(null, latitude, longitude, checkTimezone);
    }

    @Test
    public void chinaTaiwanAndOthersByRadioIdAndOffset() throws Exception {
        assertEquals(CountryJudgmentServer.CountryType.CN, countryAt(39.9042, 116.4074, false));
        assertEquals(CountryJudgmentServer.CountryType.TW, countryAt(25.0330, 121.5654, false));
        // Hong Kong shares Beijing's standard offset yet is expected as OTH, so the offset alone
        // does not yield CN.
        assertEquals(CountryJudgmentServer.CountryType.OTH, countryAt(22.3193, 114.1694, false));
    }

    @Test
    public void placeMustMatchTheOsTimeZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(CountryJudgmentServer.CountryType.OTH, countryAt(35.6895, 139.6917, true));
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        // Under London the OS offset differs from the place's offset, so the check yields UNKNOWN
        // instead of a country.
        assertEquals(CountryJudgmentServer.CountryType.UNKNOWN, countryAt(35.6895, 139.6917, true));
    }
}
