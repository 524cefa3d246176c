/*
 * Tracks whether any activity of the app is started and switches connection preferences on each
 * foreground or background transition. Only changes of the started count from 0 to 1 and from 1 to
 * 0 act. Foreground turns auto connect off and sets scan mode 2; background turns it on and sets
 * scan mode 0, each only when its matching auto-update preference is enabled. An attached
 * GattClientService then reloads its scan connector; without one, the preferences are still
 * written.
 */
package com.dradania.casiolib.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

public class CasioLibActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until setGattClientService is called; every use checks for null.
     */
    private GattClientService mGattClientService = null;
    private final Context mContext;
    /**
     * Counts activities started but not yet stopped; a value above zero means the app is in the
     * foreground.
     */
    private int mStartedActivityCount = 0;

    public CasioLibActivityLifecycleCallbacks(Context context) {
        mContext = context;
    }

    public void setGattClientService(GattClientService service) {
        mGattClientService = service;
    }

    public boolean isApplicationInForeground() {
        return mStartedActivityCount > 0;
    }

    private void onApplicationForeground() {
        Log.d(Log.Tag.USER, "onApplicationForeground()");
        if (CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext)) {
            CasioLibPrefs.setUseAutoConnect(mContext, false);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }
        if (CasioLibPrefs.isEnableAutoUpdateScanMode(mContext)) {
            CasioLibPrefs.setScanMode(mContext, 2);
            if (mGattClientService != null) {
                // With both auto-update preferences enabled, the connector is reloaded twice, once
                // for each preference.
                mGattClientService.reloadScanConnector();
            }
        }
        // The country judgment server is only started here on foreground; the background path has
        // no counterpart.
        if (mGattClientService != null) {
            // 常時取得の定期確認
            mGattClientService.getCountryJudgmentServer().startAlwaysUpdateIfNeeded();
        }
    }

    private void onApplicationBackground() {
        Log.d(Log.Tag.USER, "onApplicationBackground()");
        if (CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext)) {
            CasioLibPrefs.setUseAutoConnect(mContext, true);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }
        if (CasioLibPrefs.isEnableAutoUpdateScanMode(mContext)) {
            CasioLibPrefs.setScanMode(mContext, 0);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivityCount++;
        // Example: A starts (1, foreground), B starts (2, nothing), A stops (1, nothing), B stops
        // (0, background).
        if (mStartedActivityCount == 1) {
            onApplicationForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivityCount--;
        if (mStartedActivityCount == 0) {
            onApplicationBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
