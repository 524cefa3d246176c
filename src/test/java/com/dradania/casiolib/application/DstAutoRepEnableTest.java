package com.dradania.casiolib.application;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DstAutoRepEnableTest {

    /** The shipped table gives China's signal for UTC+8 and none for a zone it doesn't list. */
    @Test
    public void radioIdFromTheConfiguredFile() {
        Context context = RuntimeEnvironment.getApplication();
        CasioLib.getInstance().init(context, CasioLibConfig.load(context));

        DstAutoRepEnable table = CasioLib.getInstance().getDstAutoRepEnable();

        assertEquals(3, table.getRadioId(480));
        assertEquals(0, table.getRadioId(540));
    }
}
