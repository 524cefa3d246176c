/*
 * Checks the text helpers of CasioStopwatchGraphUtils. These cover plain minute-second-hundredth
 * times, the spanned long form with hours and a smaller hundredths span, and signed differences.
 */
package com.dradania.casiostopwatchgraph;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CasioStopwatchGraphUtilsTest {

    @Test
    public void timeTextsCutToTheHundredth() {
        // 65439 ms is 1 min 5.439 s, cut to 43 hundredths rather than rounded to 44. Minutes go
        // past 99, so 6000000 ms shows 100.
        assertEquals("01'05\"43", CasioStopwatchGraphUtils.getTimeString(65439).toString());
        assertEquals("100'00\"00", CasioStopwatchGraphUtils.getTimeString(6000000).toString());
    }

    @Test
    public void longDigitsPutHoursInFrontAndHundredthsAreSmall() {
        // 5401234 ms is 1 h 30 min 1.234 s. With the flag true the hours come first, and a single
        // AbsoluteSizeSpan covers the last two digits.
        Spanned time = (Spanned) CasioStopwatchGraphUtils.getTimeSpanned(
                RuntimeEnvironment.getApplication(), 5401234, true);
        assertEquals("01:30'01\"23", time.toString());
        AbsoluteSizeSpan[] spans = time.getSpans(0, time.length(), AbsoluteSizeSpan.class);
        assertEquals(1, spans.length);
        assertEquals(time.length() - 2, time.getSpanStart(spans[0]));
    }

    @Test
    public void diffTextsCarryTheirSign() {
        // Positive values get "+", negative values "-", and zero gets "±".
        assertEquals("+00'03\"00", CasioStopwatchGraphUtils.getDiffString(3000).toString());
        assertEquals("-00'00\"50", CasioStopwatchGraphUtils.getDiffString(-500).toString());
        assertEquals("\u00b100'00\"00", CasioStopwatchGraphUtils.getDiffString(0).toString());
    }
}
