/*
 * Parses one laptime record as split times and as lap times. It then checks that short, non-BCD,
 * empty, misdated or backward-running records are flagged invalid.
 */
package com.dradania.casiolib.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.util.CasioLibUtil;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lap records as ConvoyDataReceiveServer hands them on: BCD date, lap count, BCD lap entries.
 */
@RunWith(RobolectricTestRunner.class)
public class LaptimeInfoTest {
    /** 2024-05-06 07:08, two entries: 0:01:02.50 and 0:02:00.00. */
    private static final byte[] RECORD = {
            0x24, 0x05, 0x06, 0x07, 0x08, 2, 0,
            0x00, 0x01, 0x02, 0x50,
            0x00, 0x02, 0x00, 0x00,
    };

    @Test
    public void entriesBecomeSplitTimesInMilliseconds() {
        // true reads the entries as split times. Entry 00 01 02 50 is 0 h 01 min 02.50 s, which is
        // 62500 ms; entry 00 02 00 00 is 120000 ms.
        LaptimeInfo splits = new LaptimeInfo(CasioLibUtil.DeviceType.GBA_800, RECORD, true);
        assertFalse(splits.isInvalid());
        assertArrayEquals(new long[]{62500L, 120000L}, splits.getSplitTimes());
        // The date comes from the first five BCD bytes: 24 05 06 07 08.
        Calendar date = splits.getMeasureDate();
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, date.get(Calendar.MONTH));
        assertEquals(8, date.get(Calendar.MINUTE));

        // Lap times add up to the splits.
        LaptimeInfo laps = new LaptimeInfo(CasioLibUtil.DeviceType.GBA_800, RECORD, false);
        // Read as laps, each entry is added to the running total: 62500, then 62500 + 120000 =
        // 182500.
        assertArrayEquals(new long[]{62500L, 182500L}, laps.getSplitTimes());
    }

    @Test
    public void recordsThatCannotBeReadAreInvalid() {
        byte[] shortOfItsCount = RECORD.clone();
        // The count says 3, but only two entries follow.
        shortOfItsCount[5] = 3;
        byte[] notBcd = RECORD.clone();
        // 0x1A has a low nibble above 9, so it is not a BCD digit.
        notBcd[9] = 0x1A;
        byte[] noLap = RECORD.clone();
        noLap[5] = 0;
        byte[] badMonth = RECORD.clone();
        // Month 13 does not exist.
        badMonth[1] = 0x13;
        byte[] splitGoesBack = RECORD.clone();
        // The second entry's minutes become 01, giving 0:01:00.00 = 60000 ms, which is below the
        // first split of 62500.
        splitGoesBack[12] = 0x01;

        // A 4-byte array and null are also rejected.
        for (byte[] data : new byte[][]{shortOfItsCount, notBcd, noLap, badMonth, new byte[4], null}) {
            assertTrue(new LaptimeInfo(CasioLibUtil.DeviceType.GBA_800, data, true).isInvalid());
        }
        assertTrue(new LaptimeInfo(CasioLibUtil.DeviceType.GBA_800, splitGoesBack, true).isInvalid());
        // The same bytes read as laps only add up (62500 + 60000), so nothing goes backward.
        assertFalse(new LaptimeInfo(CasioLibUtil.DeviceType.GBA_800, splitGoesBack, false).isInvalid());
    }
}
