/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig of the Firebase SDK (not
 * served by Maven Central; its backend can't be had here). Called members only. There is no
 * server to fetch from, so fetchAndActivate() activates nothing new and every value falls back
 * to the in-app defaults, as the SDK does before its first successful fetch. Values are read the
 * way the SDK reads them: a boolean from true/false (or 1/0), a long from a number; a missing
 * key gives false / 0.
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActivated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public synchronized void setDefaultsAsync(Map<String, Object> defaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** No backend: nothing is fetched, so the active values stay as they are. */
    public synchronized void fetchAndActivate() {
    }

    public synchronized boolean getBoolean(String key) {
        String value = getValue(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public synchronized long getLong(String key) {
        String value = getValue(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String getValue(String key) {
        String value = mActivated.get(key);
        return value != null ? value : mDefaults.get(key);
    }
}
