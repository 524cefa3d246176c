/*
 * Checks, on Robolectric's test application, that the library's preference store holds the values
 * other library parts write: scan and auto-connect modes set by the activity lifecycle callbacks,
 * the analytics app id, and the privacy version and consent reset by config loading. It also
 * checks how a changed app version code is detected. Within each test, every step reads what the
 * steps before it stored, so the order of calls matters.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.dradania.casiolib.application.CasioLibActivityLifecycleCallbacks;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CasioLibPrefsTest {

    /**
     * One context for every call, so the code that writes and the code that reads see the same
     * stored preferences.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Foreground/background switching writes the modes that the scanner and the reconnect read. */
    @Test
    public void lifecycleSwitchesScanAndConnectModes() {
        CasioLibActivityLifecycleCallbacks callbacks = new CasioLibActivityLifecycleCallbacks(mContext);

        // Starting an activity counts as coming to the foreground. The test then expects fast
        // scanning and a direct connect instead of auto-connect.
        callbacks.onActivityStarted(null);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, CasioLibPrefs.getScanMode(mContext));
        assertFalse(CasioLibPrefs.isUseAutoConnect(mContext));

        // Stopping an activity counts as going to the background. The scan drops to low power and
        // auto-connect turns on.
        callbacks.onActivityStopped(null);
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, CasioLibPrefs.getScanMode(mContext));
        assertTrue(CasioLibPrefs.isUseAutoConnect(mContext));
    }

    /** The app id is made once and is the one the analytics sender reads. */
    @Test
    public void appInfoAppIdIsKept() {
        // The pattern requires exactly 20 lowercase hex characters.
        String appId = RemoteCasioWatchFeaturesService.getAppInfoAppId(mContext);

        assertTrue(appId.matches("[0-9a-f]{20}"));
        // A second call gives the same id and the preference getter returns it too, so the id is
        // stored on first use.
        assertEquals(appId, RemoteCasioWatchFeaturesService.getAppInfoAppId(mContext));
        assertEquals(appId, CasioLibPrefs.getAppInfoAppId(mContext));
    }

    /** A new privacy setting version in the config withdraws the consent until it is answered again. */
    @Test
    public void newPrivacyVersionAsksAgain() {
        // Seeds an older state: version 0 stored, consent answered and isEnableSendGoogleAnalytics
        // switched on.
        CasioLibPrefs.setPrivacySettingVersion(mContext, 0);
        CasioLibPrefs.setPrivacySettingAnswered(mContext, true);
        PrivacySettings.setEnableSendGoogleAnalytics(mContext, true);

        // Finding the newer version 1, the load must make the flag read as off and move the stored
        // version to 1.
        CasioLibConfig.load(mContext); // privacy_setting_version=1
        assertFalse(PrivacySettings.isEnableSendGoogleAnalytics(mContext));
        assertEquals(1, CasioLibPrefs.getPrivacySettingVersion(mContext));

        // Once the user answers again, loading the same version no longer withdraws consent.
        // isEnableSendAWSAnalytics was never set and stays off.
        CasioLibPrefs.setPrivacySettingAnswered(mContext, true);
        CasioLibConfig.load(mContext);
        assertTrue(PrivacySettings.isEnableSendGoogleAnalytics(mContext));
        assertFalse(PrivacySettings.isEnableSendAWSAnalytics(mContext));
    }

    /** The first start is not an update; a changed version code is, once. */
    @Test
    public void newAppVersionOnlyAfterUpdate() {
        // The first start has no stored code to compare with, so neither call reports an update.
        assertFalse(CasioLibPrefs.isNewAppVersion(mContext));
        assertFalse(CasioLibPrefs.isNewAppVersion(mContext));

        // The shadow package manager returns this mutable package info, so raising versionCode
        // here simulates an installed update.
        PackageInfo info = shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName());
        info.versionCode++;
        // The change is reported once; the next call finds the new code already stored.
        assertTrue(CasioLibPrefs.isNewAppVersion(mContext));
        assertFalse(CasioLibPrefs.isNewAppVersion(mContext));
    }
}
