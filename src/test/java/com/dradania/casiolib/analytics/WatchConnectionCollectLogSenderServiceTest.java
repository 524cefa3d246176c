package com.dradania.casiolib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibFreshStart;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Watch connection logs go from the database to the upload and are dropped once sent or once
 * past the hold time (the remote config defaults that CasioLib.init gives: send after 1440
 * minutes, hold 2880 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchConnectionCollectLogSenderServiceTest {
    private Application mApp;
    private CasioLibDBHelper mDbHelper;
    private WatchConnectionCollectLogSenderService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        CasioLibFreshStart.init(mApp);
        mDbHelper = CasioLib.getInstance().getDBHelper();
        mService = Robolectric.buildService(WatchConnectionCollectLogSenderService.class).create().get();
        // Only the intents that the test has the service start are handled below.
        shadowOf(mApp).clearStartedServices();
    }

    private long insertLog(String watchId, long ageMinutes) {
        WatchConnectionCollectLogInfo info = new WatchConnectionCollectLogInfo();
        info.mWatchId = watchId;
        info.mLogType = String.valueOf(WatchConnectionCollectLogInfo.LOG_TYPE_BLE);
        info.setCollectTime(TimeCorrectInfo.getInstance().currentTimeMillis() - TimeUnit.MINUTES.toMillis(ageMinutes));
        return mDbHelper.insertWatchConnectionCollectLog(info);
    }

    @Test
    public void logsAreSentOnceTheOldestIsDueAndExpiredOnesAreCleanedUp() {
        assertTrue(insertLog("W1", 10) > 0);
        WatchConnectionCollectLogSenderService.startActionSend(mApp);
        mService.onHandleIntent(shadowOf(mApp).getNextStartedService());
        // Nothing is due yet, so the log stays.
        assertEquals(1, mDbHelper.getWatchConnectionCollectLogList().size());

        insertLog("W2", 1500);
        WatchConnectionCollectLogSenderService.startActionSend(mApp);
        mService.onHandleIntent(shadowOf(mApp).getNextStartedService());
        // One due log sends them all; the upload's completion deletes them.
        assertTrue(mDbHelper.getWatchConnectionCollectLogList().isEmpty());

        insertLog("W3", 3000);
        insertLog("W4", 60);
        WatchConnectionCollectLogSenderService.startActionCleanup(mApp);
        mService.onHandleIntent(shadowOf(mApp).getNextStartedService());
        CasioLibDBHelper reopened = new CasioLibDBHelper(mApp);
        List<WatchConnectionCollectLogInfo> left = reopened.getWatchConnectionCollectLogList();
        reopened.close();
        assertEquals(1, left.size());
        assertEquals("W4", left.get(0).mWatchId);
        assertEquals("2", left.get(0).mLogType);
    }

    @Test
    public void savedLogCarriesTheAppVersion() {
        new WatchConnectionCollectLogInfo().setFixedValueAndSave(mApp, 1);
        // The row is inserted when the battery state arrives.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", mDbHelper.getWatchConnectionCollectLogList().get(0).mAppVersion);
    }
}
