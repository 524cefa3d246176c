package com.dradania.casiolib.firebase;

import android.content.Context;

import com.dradania.casiolib.analytics.WatchConnectionCollectLogValue;
import com.dradania.casiolib.gts.AccurateTimeCollectLogValue;
import com.dradania.casiolib.util.Log;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase wrapper.
 * <p>Remote config values (with the in-app defaults given to {@link #init(Map)}) and the upload
 * of the collect logs to the realtime database, each upload under
 * {@code <log root>/<yyyyMMdd>/<key>}.</p>
 */
public class Firebase {
    /** Root of the accurate-time (GTS) collect logs. */
    private static final String ROOT_ACCURATE_TIME_COLLECT_LOG = "accurate_time_collect_log";
    /** Root of the watch connection collect logs. */
    private static final String ROOT_WATCH_CONNECTION_COLLECT_LOG = "watch_connection_collect_log";
    /** Key of the number of logs in one upload. */
    private static final String KEY_NUM = "num";
    /** Key of the logs of one upload. */
    private static final String KEY_LOGS = "logs";

    private final Context mContext;
    private FirebaseRemoteConfig mRemoteConfig;
    private FirebaseDatabase mDatabase;

    public Firebase(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Initialize Firebase and set the remote config defaults.
     *
     * @param defaults remote config values used until fetched ones are active
     */
    public void init(Map<String, Object> defaults) {
        FirebaseApp.initializeApp(mContext);
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        mRemoteConfig.setDefaultsAsync(defaults);
        mDatabase = FirebaseDatabase.getInstance();
        fetchRemoteConfig();
    }

    /**
     * Fetch the remote config and activate it. Values fetched become active for later reads.
     */
    public void fetchRemoteConfig() {
        Log.d(Log.Tag.OTHER, "Firebase#fetchRemoteConfig()");
        mRemoteConfig.fetchAndActivate();
    }

    public boolean getBoolean(String key) {
        return mRemoteConfig.getBoolean(key);
    }

    public long getLong(String key) {
        return mRemoteConfig.getLong(key);
    }

    /**
     * A new key for an accurate-time collect log upload on the given date.
     *
     * @param date yyyyMMdd (UTC)
     * @return a key unique under the date
     */
    public String getAccurateTimeCollectLogKey(String date) {
        return mDatabase.getReference(ROOT_ACCURATE_TIME_COLLECT_LOG).child(date).push().getKey();
    }

    /**
     * A new key for a watch connection collect log upload on the given date.
     *
     * @param date yyyyMMdd (UTC)
     * @return a key unique under the date
     */
    public String getWatchConnectionCollectLogKey(String date) {
        return mDatabase.getReference(ROOT_WATCH_CONNECTION_COLLECT_LOG).child(date).push().getKey();
    }

    /**
     * Upload accurate-time collect logs.
     *
     * @param date yyyyMMdd (UTC)
     * @param key key from {@link #getAccurateTimeCollectLogKey(String)}
     * @param value the logs
     * @param num number of logs
     * @param onComplete run once the database has taken the logs; not run on failure, so the
     *                   caller keeps them for the next try
     */
    public void putAccurateTimeCollectLog(String date, String key, AccurateTimeCollectLogValue value, int num,
                                          Runnable onComplete) {
        Map<String, Object> upload = new HashMap<>();
        upload.put(KEY_NUM, num);
        upload.put(KEY_LOGS, value.toList());
        put(mDatabase.getReference(ROOT_ACCURATE_TIME_COLLECT_LOG).child(date).child(key), upload, onComplete);
    }

    /**
     * Upload watch connection collect logs.
     *
     * @param date yyyyMMdd (UTC)
     * @param key key from {@link #getWatchConnectionCollectLogKey(String)}
     * @param value the logs
     * @param num number of logs
     * @param onComplete run once the database has taken the logs; not run on failure, so the
     *                   caller keeps them for the next try
     */
    public void putWatchConnectionCollectLog(String date, String key, WatchConnectionCollectLogValue value, int num,
                                             Runnable onComplete) {
        Map<String, Object> upload = new HashMap<>();
        upload.put(KEY_NUM, num);
        upload.put(KEY_LOGS, value.toList());
        put(mDatabase.getReference(ROOT_WATCH_CONNECTION_COLLECT_LOG).child(date).child(key), upload, onComplete);
    }

    private static void put(DatabaseReference reference, Object value, final Runnable onComplete) {
        reference.setValue(value, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    Log.w(Log.Tag.OTHER, "Firebase put failed. ref=" + ref + ", error=" + error.getMessage());
                    return;
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }
}
