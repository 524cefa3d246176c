/*
 * Plain stand-in for Google Analytics' Tracker (Google Play services, not served by any registry;
 * the analytics service is not rebuilt here). Hits are dropped: nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private boolean mAdvertisingIdCollection;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        // No analytics service here: the hit is dropped.
    }
}
