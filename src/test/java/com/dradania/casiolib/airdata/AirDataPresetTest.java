package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstRule;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstHistory;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRamadan;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.airdata.dstinfo.DstVersion;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.airdata.dstinfo.LeapSecondVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The preset air data files, read by the first commit's readers as AirData.init does at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AirDataPresetTest {

    private Context mContext;
    private AirData mAirData;
    private AirData mSavedAirData;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // As in CasioLib.init: the readers reach the DST data through CasioLib's AirData.
        mSavedAirData = CasioLib.getInstance().getAirData();
        mAirData = new AirData();
        setAirData(mAirData);
        mAirData.init(mContext);
    }

    @After
    public void tearDown() throws Exception {
        setAirData(mSavedAirData);
    }

    /** AirData.init loads every preset: version, cities with UTC as city 0, rules, leap second. */
    @Test
    public void presetsLoad() {
        DstInfo dstInfo = mAirData.getDstInfo();
        assertFalse(dstInfo.getDstVersion().isUseDownloadFile());
        assertEquals("1.00", dstInfo.getDstVersion().getDisplayVersion());
        assertEquals("UTC", dstInfo.getUtcCityInfo().getCity());
        // 8 world time cities, 2 map points, 6 preset cities, 7 home time zones.
        assertEquals(23, dstInfo.getCityInfoList().size());
        assertEquals(3, dstInfo.getDstRules().getSize());
        assertEquals(6, dstInfo.getDstSelections().getSize());
        assertTrue(dstInfo.getLeapSecondVersion().isUsePreset());
        assertEquals(0x18, dstInfo.getLeapSecond().getCurrentLeapSecond());

        // The DST ID table, found through the preset version and setting (hex text file).
        DstIdData dstIdData = DstIdData.load(mContext, DeviceType.GPW_2000);
        assertEquals(9, dstIdData.getData().length);
        assertEquals(2, dstIdData.getDstIdFromTzLibDstId(2));
        assertEquals(0, dstIdData.getDstIdFromTzLibDstId(38));
    }

    /**
     * Each home time city's zone, DST difference and DST rule give its zone's UTC offset at every
     * hour of a year, in and out of summer time (US, EU, south-east Australian rules and no DST).
     */
    @Test
    public void dstRulesGiveEachCitysOffsetAllYear() {
        DstRules rules = mAirData.getDstInfo().getDstRules();
        DeviceType type = DeviceType.GPW_2000;
        // 2025-01-01 00:30 UTC; every change of these rules falls on a whole UTC hour.
        long from = 1735691400000L;
        int cities = 0;
        for (CityInfo city : mAirData.getDstInfo().getCityInfoList()) {
            if (city.getCityType() != CityInfo.CityType.ANDROID) {
                continue;
            }
            cities++;
            TimeZone zone = TimeZone.getTimeZone(city.getTimeZoneId());
            for (long t = from; t < from + TimeUnit.DAYS.toMillis(365); t += TimeUnit.HOURS.toMillis(1)) {
                int minutes = city.getTimeZone(type) + (rules.isSummerTime(city, type, t) ? city.getDstDiff(type) : 0);
                assertEquals(city.getTimeZoneId() + " at " + AirDataConfig.toTimeString(t, AirDataConfig.TIMEZONE_UTC),
                        zone.getOffset(t), TimeUnit.MINUTES.toMillis(minutes));
            }
        }
        assertEquals(7, cities);
    }

    /** The presets pass the checks a download must pass; a broken version file is refused. */
    @Test
    public void presetsPassTheDownloadChecksAndABrokenVersionIsRefused() throws IOException {
        assertTrue(CityInfo.Loader.checkCityWtFile(copy(DstRule.CITY_WT.getLocalFile(mContext, true))));
        assertTrue(CityInfo.Loader.checkCityHtFile(copy(DstRule.CITY_HT.getLocalFile(mContext, true))));
        assertTrue(DstRules.checkDstRuleFile(copy(DstRule.RULE.getLocalFile(mContext, true)), DstRule.RULE));
        assertTrue(DstRules.checkDstRuleFile(copy(DstRule.RULE_2.getLocalFile(mContext, true)), DstRule.RULE_2));
        assertTrue(DstSelections.checkDstSlectionFile(copy(DstRule.SELECTION.getLocalFile(mContext, true))));
        assertTrue(DstRamadan.checkDstRamadanFile(copy(DstRule.RAMADAN.getLocalFile(mContext, true))));
        assertTrue(DstHistory.checkDstHistoryFile(copy(DstRule.HISTORY.getLocalFile(mContext, true))));
        assertTrue(LeapSecond.checkFile(copy(
                AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(mContext, true))));
        assertEquals(1, LeapSecondVersion.checkFile(copy(
                AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(mContext, true))));
        assertTrue(DstIdSetting.checkFile(copy(
                AirDataConfig.DstInfoFiles.DstId.SETTING.getLocalFile(mContext, true, DeviceType.GPW_2000))));
        assertEquals(1, DstIdVersion.checkFile(copy(
                AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(mContext, true, DeviceType.GPW_2000))));

        File version = copy(DstRule.VERSION.getLocalFile(mContext, true));
        assertEquals(1, DstVersion.checkDstVersionFile(version));
        // The header promises a 4-character display version.
        write(version, "1,1,4\n1,1,1.0\n");
        assertEquals(-1, DstVersion.checkDstVersionFile(version));
    }

    /** Copies a preset out of the assets, as the server would send it. */
    private File copy(File assetFile) throws IOException {
        File file = new File(mContext.getCacheDir(), assetFile.getName());
        InputStream in = mContext.getAssets().open(assetFile.getPath());
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int size;
        while ((size = in.read(buffer)) > 0) {
            out.write(buffer, 0, size);
        }
        out.close();
        in.close();
        return file;
    }

    private static void write(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.close();
    }

    private static void setAirData(AirData airData) throws Exception {
        Field field = CasioLib.class.getDeclaredField("mAirData");
        field.setAccessible(true);
        field.set(CasioLib.getInstance(), airData);
    }
}
