/*
 * Checks WatchStringUtil's mapping between single watch byte codes and characters, and that
 * converting text to codes keeps only the characters that have one.
 */
package com.dradania.casiokeyboard_droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WatchStringUtilTest {

    @Test
    public void tableEdges() {
        // Each code lies on the edge of a mapped range, and codes just outside a range give an
        // empty string; the hex message names the failing code.
        int[] codes = {0x1f, 0x20, 0x7e, 0x7f, 0x80, 0x81, 0x93, 0x94, 0xa0, 0xa1, 0xdf, 0xe0};
        String[] texts = {"", " ", "~", "", "\uffe5", "", "\u25b6", "", "", "\uff61", "\uff9f", ""};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(Integer.toHexString(codes[i]), texts[i], WatchStringUtil.getText((byte) codes[i]));
        }
    }

    @Test
    public void charactersWithoutCodeAreDropped() {
        assertEquals("a\uff0d", WatchStringUtil.getEnableText("a\u3042\n\uff0d"));
        assertArrayEquals(new byte[]{0x61, (byte) 0x84}, WatchStringUtil.getCodes("a\u3042\n\uff0d"));
    }

    @Test
    public void symbolsLikeAsciiKeepTheirOwnCodes() {
        // The ASCII hyphen and comma keep their ASCII codes, apart from the codes of their wide
        // forms.
        assertArrayEquals(new byte[]{0x2d, (byte) 0x84, 0x2c, (byte) 0x8a}, WatchStringUtil.getCodes("-\uff0d,\uff0c"));
    }
}
