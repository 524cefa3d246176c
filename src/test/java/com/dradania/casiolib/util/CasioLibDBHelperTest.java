/*
 * Writes data through the library's own code and reads it back through CasioLibDBHelper. The
 * writers are GattClientService, AppControlServer, WatchStatusTestDataLoader,
 * LocationAndHeightManager and the shared helper from CasioLib. Reads go through reopen(), which
 * closes any previous helper and builds a new one, so each read uses a fresh helper rather than
 * the one that wrote. setUp runs CasioLibFreshStart.init and takes a remote device at a fixed
 * address, and tearDown closes the last reopened helper. The tests cover paired watches with
 * connection history, per-day status rows, app-control name ownership, location results,
 * accurate-time logs and deleteAllData.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;

import com.dradania.casiolib.analytics.WatchStatusTestDataLoader;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibFreshStart;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.AppControlServer;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.gts.AccurateTimeCollectLogInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's database as the library's own code writes it and reads it back, each time
 * through a helper that opens the database anew.
 */
@RunWith(RobolectricTestRunner.class)
public class CasioLibDBHelperTest {
    private Application mApp;
    private BluetoothDevice mDevice;
    /**
     * The helper last returned by reopen(). The test owns it and closes it on the next reopen or
     * in tearDown.
     */
    private CasioLibDBHelper mReopened;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        CasioLibFreshStart.init(mApp);
        // Loaded watches are compared against this device, and status and location rows are read
        // back by it or by its address.
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        if (mReopened != null) {
            mReopened.close();
        }
    }

    /**
     * Closing the previous helper first keeps at most one reopened helper open at a time.
     */
    private CasioLibDBHelper reopen() {
        if (mReopened != null) {
            mReopened.close();
        }
        mReopened = new CasioLibDBHelper(mApp);
        return mReopened;
    }

    @Test
    public void pairedWatchSavedByServiceIsListedAgainWithItsHistoryUntilDeleted() {
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        WatchInfo watch = new WatchInfo(mDevice, "CASIO GBA-800");
        watch.setSerial("SN-1");
        watch.setButtonFunction(WatchInfo.Button.BUTTON2, WatchInfo.ButtonFunction.OPTIONS_DISPLAY);
        watch.setWTCityList(Arrays.asList("Tokyo, Japan", "Sydney, Australia"));
        watch.setFavoriteWTCity("Sydney, Australia", true);
        watch.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, 1234567L);
        watch.setBatteryLogHistory(new byte[]{5, 6});
        watch.getRemoteValueCache().put(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_STW, new byte[]{1, 2});
        watch.setConnectedOrder(3);

        // The service stores the watch, then saveConnectionHistory adds one history entry of kind
        // 1, which is read back below.
        service.saveWatchInfo(watch);
        watch.saveConnectionHistory(1);

        // The save is expected to have marked the in-memory watch as paired.
        assertTrue(watch.isPaired());
        List<WatchInfo> list = reopen().getPairedWatchInfoList();
        assertEquals(1, list.size());
        WatchInfo loaded = list.get(0);
        assertEquals(mDevice, loaded.getDevice());
        assertEquals(watch.getId(), loaded.getId());
        assertEquals("CASIO GBA-800", loaded.getName());
        assertEquals("SN-1", loaded.getSerial());
        assertEquals(watch.getWatchIdForCollectLog(), loaded.getWatchIdForCollectLog());
        assertEquals(WatchInfo.ButtonFunction.OPTIONS_DISPLAY, loaded.getButtonFunction(WatchInfo.Button.BUTTON2));
        assertEquals(watch.getWTCityList(), loaded.getWTCityList());
        assertTrue(loaded.isFavoriteWTCity("Sydney, Australia"));
        assertFalse(loaded.isFavoriteWTCity("Tokyo, Japan"));
        assertEquals(1234567L, loaded.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST));
        assertArrayEquals(watch.getBatteryLogHistory(), loaded.getBatteryLogHistory());
        assertArrayEquals(new byte[]{1, 2},
                loaded.getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_STW));
        assertEquals(3, loaded.getConnectedOrder());
        // The history is read with the loaded copy, through the same helper that listed it.
        List<WatchInfo.ConnectionHistory> history = mReopened.getConnectionHistoryList(loaded);
        assertEquals(1, history.size());
        assertEquals(1, history.get(0).getKinds());

        // A second save updates the same row.
        watch.setName("Mine");
        // After a rename, updateWatchInfo must leave a single row that now carries the new name,
        // not a second entry.
        service.updateWatchInfo(watch);
        list = reopen().getPairedWatchInfoList();
        assertEquals(1, list.size());
        assertEquals("Mine", list.get(0).getName());

        // Deleting clears the paired flag and removes both the watch and its connection history,
        // as the reads through fresh helpers check.
        service.deleteWatchInfo(watch);
        assertFalse(watch.isPaired());
        assertTrue(reopen().getPairedWatchInfoList().isEmpty());
        assertTrue(mReopened.getConnectionHistoryList(watch).isEmpty());
    }

    @Test
    public void watchStatusTestDataMergesIntoTheStoredDays() throws Exception {
        // Day numbers come from StatusInfo.getDateFromTime applied to TimeCorrectInfo's current
        // time, minus whole days of 86,400,000 ms for the older entries.
        int today = WatchInfo.StatusInfo.getDateFromTime(TimeCorrectInfo.getInstance().currentTimeMillis());
        int threeDaysAgo = WatchInfo.StatusInfo.getDateFromTime(TimeCorrectInfo.getInstance().currentTimeMillis() - 3 * 86400000L);
        int yesterday = WatchInfo.StatusInfo.getDateFromTime(TimeCorrectInfo.getInstance().currentTimeMillis() - 86400000L);
        WatchInfo.StatusInfo stored = new WatchInfo.StatusInfo(today, 2);
        stored.setChargePower(3);
        WatchInfo.StatusInfo older = new WatchInfo.StatusInfo(threeDaysAgo, 9);
        older.setBatteryPeak(40);
        // Two rows are stored first: today with a count of 2 and charge power 3, and three days
        // ago with a count of 9 and battery peak 40.
        CasioLib.getInstance().getDBHelper().insertOrUpdateWatchStatusList(mDevice, Arrays.asList(stored, older));
        File file = new File(Environment.getExternalStorageDirectory(), "watch_status_test.csv");
        file.getParentFile().mkdirs();
        // The CSV rows are day offsets 0 and 1. Offset 0 maps to today with count 5 and power 7,
        // and offset 1 maps to yesterday with count 4 and an empty power field.
        Files.write(file.toPath(), "days,count,power\n0,5,7\n1,4,\n".getBytes(StandardCharsets.UTF_8));

        assertTrue(WatchStatusTestDataLoader.load(mApp, mDevice));

        List<WatchInfo.StatusInfo> list = reopen().getWatchStatusList(mDevice, 0, Integer.MAX_VALUE);
        // Three days come back: the file's two plus the stored day from three days ago, which the
        // file does not mention.
        assertEquals(3, list.size());
        // In date order; the loader clears the stored counts before adding the file's.
        assertEquals(threeDaysAgo, list.get(0).getDate());
        assertEquals(0, list.get(0).getSetTimeCount());
        // The older day loses its count of 9 but keeps battery peak 40, so only the counts are
        // touched there.
        assertEquals(40, list.get(0).getBatteryPeak());
        assertEquals(yesterday, list.get(1).getDate());
        assertEquals(4, list.get(1).getSetTimeCount());
        assertEquals(today, list.get(2).getDate());
        assertEquals(5, list.get(2).getSetTimeCount());
        // Today's charge power is now 7 from the file, replacing the stored 3.
        assertEquals(7, mReopened.getWatchStatus(mDevice, today).getChargePower());
        assertNull(mReopened.getWatchStatus(mDevice, today + 1));
        // A range whose start and end are both today returns that one day, so both bounds are
        // inclusive.
        assertEquals(1, mReopened.getWatchStatusList(mDevice, today, today).size());
    }

    @Test
    public void appControlNameBelongsToTheAppThatRegisteredItFirst() {
        // The registrations go through a running service so AppControlServer can send its error
        // broadcasts and record ownership.
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        String pkg = service.getPackageName();

        // Sequence: a registers Runner, b asks for the same name without change-control, and a
        // asks again with change-control set.
        AppControlServer.onReceiveActionRegisterAppControl(service, register(pkg, "com.example.a", "Runner", false));
        AppControlServer.onReceiveActionRegisterAppControl(service, register(pkg, "com.example.b", "Runner", false));
        AppControlServer.onReceiveActionRegisterAppControl(service, register(pkg, "com.example.a", "Runner", true));

        List<Intent> errors = new ArrayList<>();
        // Only broadcasts with the error action are kept, in send order, so their indices follow
        // the registration order.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ((pkg + ".intent.action.ERROR_REGISTER_APP_CONTROL").equals(intent.getAction())) {
                errors.add(intent);
            }
        }
        assertEquals(2, errors.size());
        // b is refused the name a holds; a gets it again, but no watch is connected to switch to it.
        assertEquals("com.example.b", errors.get(0).getPackage());
        assertEquals(2, errors.get(0).getIntExtra(pkg + ".intent.extra.CAUSE", 0));
        assertEquals("com.example.a", errors.get(1).getPackage());
        assertEquals(3, errors.get(1).getIntExtra(pkg + ".intent.extra.CAUSE", 0));
        // The stored name still belongs to a, with owner 1.
        assertEquals("com.example.a", reopen().getAppControlInfo("Runner").getPackageName());
        assertEquals(1, mReopened.getAppControlInfo("Runner").getOwner());
        // A name that was never registered gives null.
        assertNull(mReopened.getAppControlInfo("Walker"));
    }

    /**
     * Builds a registration intent whose action and extra keys all carry the service's package
     * name as prefix, the same prefix the error broadcasts use.
     */
    private static Intent register(String prefix, String packageName, String appName, boolean changeControl) {
        Intent intent = new Intent(prefix + ".intent.action.REGISTER_APP_CONTROL");
        intent.putExtra(prefix + ".intent.extra.PACKAGE_NAME", packageName);
        intent.putExtra(prefix + ".intent.extra.APP_COTROL_NAME", appName);
        intent.putExtra(prefix + ".intent.extra.CHANGE_CONTROL", changeControl);
        return intent;
    }

    @Test
    public void locationResultsComeBackNewestFirstWithMissingValuesStillMissing() throws Exception {
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        Location location = new Location("gps");
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        location.setAccuracy(8f);
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // The first result has latitude 35.5, longitude 139.25 and accuracy 8 but no altitude,
        // with one request time of 1,500 ms. The second result has no location at all.
        dbHelper.insertLocationResultInfo(LocationResultInfo.create(mDevice.getAddress(),
                LocationResultInfo.EVENT_DEBUG, location, false, "1A", Arrays.asList(1500L), null));
        dbHelper.insertLocationResultInfo(LocationResultInfo.create(mDevice.getAddress(),
                LocationResultInfo.EVENT_CORRECT_ALTIMETER, null, false, "2B", Collections.<Long>emptyList(), null));

        List<LocationResultInfo> list = reopen().getLocationResultInfoList(mDevice.getAddress());
        assertEquals(2, list.size());
        // Results come back newest first, so the second insert is at index 0. With no location its
        // latitude reads as NaN and its error message is "No Location".
        assertEquals(LocationResultInfo.EVENT_CORRECT_ALTIMETER, list.get(0).mEvent);
        assertTrue(Double.isNaN(list.get(0).mLatitude));
        assertEquals("No Location", list.get(0).mErrorMessage);
        assertEquals(35.5, list.get(1).mLatitude, 0.0);
        // No altitude was set on the first location, so the round trip gives NaN rather than 0.
        assertTrue(Double.isNaN(list.get(1).mAltitude));
        assertEquals(Arrays.asList(1500L), list.get(1).mRequestTimeList);

        // The export reads them back oldest first.
        service.getLocationAndHeightManager().exportHistory(mDevice.getAddress());
        List<String> lines = Files.readAllLines(
                new File(Environment.getExternalStorageDirectory(), "location_height_log.txt").toPath());
        assertEquals(2, lines.size());
        String[] first = lines.get(0).split("\t");
        // In the first line, field 2 holds the latitude, field 4 prints --- for a missing value,
        // and field 8 shows the 1,500 ms request time as 1.5s.
        assertEquals("35.5", first[2]);
        assertEquals("---", first[4]);
        assertEquals("1.5s", first[8]);
        assertTrue(lines.get(1).contains("2B"));
    }

    @Test
    public void accurateTimeLogsWaitForTheirSendTimeAndExpire() {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // Two logs are stored, with GTS times 1,000 and 5,000 ms. Only the first carries an NTP
        // count, an RTT and the auto-time flag.
        AccurateTimeCollectLogInfo old = accurateTimeLog(1000L);
        old.mNtpDataListNum = 1;
        old.mNtp1Rtt = 35L;
        old.mIsAutoTime = true;
        dbHelper.insertAccurateTimeCollectLog(old);
        dbHelper.insertAccurateTimeCollectLog(accurateTimeLog(5000L));

        // The boundary sits at the earlier log's GTS time: 999 gives false and 1,000 gives true.
        assertFalse(dbHelper.hasAccurateTimeCollectLogToSend(999L));
        assertTrue(dbHelper.hasAccurateTimeCollectLogToSend(1000L));
        List<AccurateTimeCollectLogInfo> list = reopen().getAccurateTimeCollectLogList();
        assertEquals(2, list.size());
        // The list comes back in insert order, and the fields set on old return unchanged.
        assertEquals(old.mId, list.get(0).mId);
        assertEquals(35L, list.get(0).mNtp1Rtt);
        assertTrue(list.get(0).mIsAutoTime);
        assertEquals("+9:00", list.get(0).mOSDiff);

        // With 5,000 ms as the limit, the 1,000 ms log goes and the 5,000 ms log stays, so a log
        // exactly at the limit is kept.
        dbHelper.deleteAccurateTimeCollectLogExpired(5000L);
        list = reopen().getAccurateTimeCollectLogList();
        assertEquals(1, list.size());
        assertEquals(5000L, list.get(0).mGtsCurrentTimeMillis);
        // Deleting by the id read back leaves the list empty.
        dbHelper.deleteAccurateTimeCollectLog(list.get(0).mId);
        assertTrue(reopen().getAccurateTimeCollectLogList().isEmpty());
    }

    /**
     * Only the GTS time and the OS diff are set, and every other field keeps its default.
     */
    private static AccurateTimeCollectLogInfo accurateTimeLog(long gtsTimeMillis) {
        AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
        info.mGtsCurrentTimeMillis = gtsTimeMillis;
        info.mOSDiff = "+9:00";
        return info;
    }

    @Test
    public void deleteAllDataEmptiesEveryKind() {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // One record of each kind is written through the shared helper: a paired watch, a status
        // day and an accurate-time log.
        dbHelper.insertOrUpdatePairedWatchInfo(new WatchInfo(mDevice, "CASIO GBA-800"));
        dbHelper.insertOrUpdateWatchStatusList(mDevice, Arrays.asList(new WatchInfo.StatusInfo(20240101, 1)));
        dbHelper.insertAccurateTimeCollectLog(accurateTimeLog(1L));

        dbHelper.deleteAllData();

        // All three lists are read through a fresh helper, so they show the stored state after
        // deleteAllData.
        CasioLibDBHelper reopened = reopen();
        assertTrue(reopened.getPairedWatchInfoList().isEmpty());
        assertTrue(reopened.getWatchStatusList(mDevice, 0, Integer.MAX_VALUE).isEmpty());
        assertTrue(reopened.getAccurateTimeCollectLogList().isEmpty());
    }
}
