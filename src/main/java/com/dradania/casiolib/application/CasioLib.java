/*
 * Holds one process-wide instance that owns the library's shared components. init must run first:
 * it stores the application context and config, builds the find-me handler, analytics, optional
 * Firebase, the database helper and AirData, runs the two server access-time checks, registers the
 * lifecycle callbacks and loads DstAutoRepEnable. The getters only hand these objects out, and the
 * database helper has its own lock because deleteDBData replaces it.
 */
package com.dradania.casiolib.application;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.cep.CEPServerCheckService;
import com.dradania.casiolib.analytics.Analytics;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;

import java.util.HashMap;
import java.util.Map;

public final class CasioLib {

    public static final String FOLDER_NAME = "casiolib";

    private Context mApplicationContext;
    private CasioLibConfig mConfig;
    private CasioLibDBHelper mCasioLibDBHelper = null;
    private final Object mCasioLibDBHelperLock = new Object();
    private FindMeHandler mFindMeHandler = null;
    private AirData mAirData;
    private Analytics mAnalytics;

    private CasioLibActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private @NonNull Firebase mFirebase;
    private DstAutoRepEnable mDstAutoRepEnable;

    // シングルトン対応
    private static final CasioLib INSTANCE = new CasioLib();

    private CasioLib() {
    }

    /**
     * Get app CasioLib instance.
     *
     * @return the CasioLib instance
     */
    public static CasioLib getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize CasioLib.
     *
     * @param context - the context
     * @param config  - the CasioLibConfig instance
     */
    public void init(Context context, CasioLibConfig config) {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // holds no reference to a shorter-lived context.
        Application application = (Application) context.getApplicationContext();
        mApplicationContext = application;
        mConfig = config;
        CasioLibPrefs.setFirstTimeBootDate(context);

        // Takes the first preset sound name, so the config must list at least one name in
        // preset_sound_file_names.
        mFindMeHandler = new FindMeHandler(application, mConfig.mPresetSoundFileNames[0]);
        mAnalytics = new Analytics(application);
        mAnalytics.init(mConfig.mGoogleAnalyticsTrackingId);
        // When Firebase is disabled in the config, mFirebase is never assigned and getFirebase
        // returns null.
        if (mConfig.mUseFirebase) {
            // Firebaseの初期値を設定
            Map<String, Object> firebaseDefaults = new HashMap<>();
            firebaseDefaults.put("accurate_time_collect_enabled", true);
            firebaseDefaults.put("accurate_time_collect_delay", 180L);
            // Each hold default is twice its send default: 20160 against 10080 here, and 2880
            // against 1440 for the watch connection values.
            firebaseDefaults.put("accurate_time_collect_hold", 10080L * 2);
            firebaseDefaults.put("accurate_time_collect_period", 180L);
            firebaseDefaults.put("accurate_time_collect_send", 10080L);
            firebaseDefaults.put("watch_connection_collect_enabled", true);
            firebaseDefaults.put("watch_connection_collect_hold", 1440L * 2);
            firebaseDefaults.put("watch_connection_collect_send", 1440L);
            mFirebase = new Firebase(context);
            mFirebase.init(firebaseDefaults);
        }
        ServerCheckService.checkAccessTime(application);
        CEPServerCheckService.checkAccessTime(application);
        // Holds the lock so that deleteDBData cannot swap the helper between the null check and
        // the assignment.
        synchronized (mCasioLibDBHelperLock) {
            // 生成済みの場合は再生成しない
            if (mCasioLibDBHelper == null) {
                mCasioLibDBHelper = new CasioLibDBHelper(context);
            }
        }
        // Unlike the database helper, AirData is rebuilt and re-initialised on every init call.
        mAirData = new AirData();
        mAirData.init(context);
        // Registers the callbacks only once, so a second init does not add another listener that
        // would count each activity start twice.
        if (mActivityLifecycleCallbacks == null) {
            mActivityLifecycleCallbacks = new CasioLibActivityLifecycleCallbacks(application);
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        mDstAutoRepEnable = DstAutoRepEnable.load(application);
    }

    public CasioLibDBHelper getDBHelper() {
        synchronized (mCasioLibDBHelperLock) {
            return mCasioLibDBHelper;
        }
    }

    /**
     * Runs deleteAllData on the current helper and then replaces it with a fresh one built on the
     * stored application context, both under one hold of the lock; getDBHelper re-enters the same
     * lock, which Java monitors allow.
     */
    void deleteDBData() {
        synchronized (mCasioLibDBHelperLock) {
            getDBHelper().deleteAllData();
            mCasioLibDBHelper = new CasioLibDBHelper(mApplicationContext);
        }
    }

    public FindMeHandler getFindMeHandler() {
        return mFindMeHandler;
    }

    /**
     * Calling this or hideFindMe before init throws NullPointerException, because mFindMeHandler
     * is still null.
     */
    public void showFindMe(boolean useAlarm) {
        mFindMeHandler.showFindMe(useAlarm);
    }

    public void hideFindMe() {
        mFindMeHandler.hideFindMe();
    }

    public void closeOverlay() {
    }

    public void showOverlay() {
    }

    /**
     * Null until init runs; CasioLibConfig.getServerUrl falls back to its default URL in that
     * case.
     */
    public CasioLibConfig getConfig() {
        return mConfig;
    }

    public AirData getAirData() {
        return mAirData;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public Firebase getFirebase() {
        return mFirebase;
    }

    public void updateOverlayCloseTime() {
    }

    public CasioLibActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return mActivityLifecycleCallbacks;
    }

    public DstAutoRepEnable getDstAutoRepEnable() {
        return mDstAutoRepEnable;
    }
}
