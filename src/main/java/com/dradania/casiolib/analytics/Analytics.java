/*
 * Wraps a Google Analytics Tracker for screen-view and event hits. init creates the tracker, or
 * clears it when the tracking id is empty, and until a non-empty id is given every send only
 * writes a log line. Each send also checks the privacy setting at call time, so turning analytics
 * off stops hits without calling init again. The tracker is read and replaced only under one lock
 * object, so init and sends from different threads never interleave.
 */
package com.dradania.casiolib.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.BuildConfig;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics への送信処理
 */
public final class Analytics {
    // Google Analytics
    private Tracker mTracker;
    /**
     * Guards mTracker; init and every send synchronize on this object.
     */
    private final Object mLockObject;
    private final Context mContext;

    /**
     * Fixed category strings for events; getValue returns the exact text placed in the hit.
     */
    public enum Category {
        WATCH("watch"),
        CONNECTION_STATUS("connection_status");

        private final String mValue;
        Category(String aValue) {
            mValue = aValue;
        }
        public String getValue() {
            return mValue;
        }
    }

    /**
     * Fixed action strings for the enum-based sendEventTracker overload.
     */
    public enum Action {
        CONNECT("connect"),
        TIME_ADJUST("time_adjust");

        private final String mValue;
        Action(String aValue) {
            mValue = aValue;
        }
        public String getValue() {
            return mValue;
        }
    }

    /**
     * Lets callers define their own screen types; only the string from getValue reaches the
     * tracker.
     */
    public interface IScreenType {
        String getValue();
    }

    public Analytics(Context aContext) {
        mTracker = null;
        mLockObject = new Object();
        mContext = aContext;
    }

    public void init(String aTrackingId) {
        synchronized (mLockObject) {
            // A null or empty tracking id switches sending off by clearing the tracker instead of
            // failing.
            if (TextUtils.isEmpty(aTrackingId)) {
                mTracker = null;
            } else {
                // Google Analytics インスタンス生成
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
                mTracker = analytics.newTracker(aTrackingId);
                // Advertising-id collection is turned on for each new tracker.
                mTracker.enableAdvertisingIdCollection(true);
            }
        }
    }

    private boolean isEnableSendGoogleAnalytics() {
        return PrivacySettings.isEnableSendGoogleAnalytics(mContext);
    }

    /**
     * 画面送信用
     * @param aValue パラメータ
     */
    public void sendScreenTracker(IScreenType aValue) {
        // aValue must not be null here, because getValue is called before the String overload's
        // null check.
        sendScreenTracker(aValue.getValue());
    }

    public void sendScreenTracker(String aValue) {
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendScreenTracker() debug=" + BuildConfig.DEBUG + ", value=" + aValue);
            // A null screen name, a missing tracker or a disabled setting skips the hit, but the
            // log line is still written.
            if (aValue != null && mTracker != null && isEnableSendGoogleAnalytics()) {
                mTracker.setScreenName(aValue);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * イベント送信用
     * @param aCategory   カテゴリ
     * @param aAction     アクション
     * @param aLabel      ラベル
     */
    public void sendEventTracker(Category aCategory, Action aAction, String aLabel) {
        // Both enums must be non-null, since their strings are read before the lock is taken.
        String lCategory = aCategory.getValue();
        String lAction = aAction.getValue();

        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=" + BuildConfig.DEBUG +
                    ", category=" + lCategory + ", action=" + lAction + ". label=" + aLabel);
            if (mTracker != null && isEnableSendGoogleAnalytics()) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(lCategory)
                        .setAction(lAction)
                        .setLabel(aLabel)
                        .build());
            }
        }
    }

    /**
     * Same as the overload above, but takes a free-form action string for actions not listed in
     * Action.
     */
    public void sendEventTracker(Category aCategory, String aAction, String aLabel) {
        String lCategory = aCategory.getValue();

        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=" + BuildConfig.DEBUG +
                    ", category=" + lCategory + ", action=" + aAction + ". label=" + aLabel);
            if (mTracker != null && isEnableSendGoogleAnalytics()) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(lCategory)
                        .setAction(aAction)
                        .setLabel(aLabel)
                        .build());
            }
        }
    }

    /**
     * Fully string-based variant that also attaches a numeric event value and needs no Category
     * enum.
     */
    public void sendEventTracker(String aCategory, String aAction, String aLabel, long aValue) {
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=" + BuildConfig.DEBUG +
                    ", category=" + aCategory + ", action=" + aAction + ". label=" + aLabel +
                    ", value=" + aValue);
            if (mTracker != null && isEnableSendGoogleAnalytics()) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(aCategory)
                        .setAction(aAction)
                        .setLabel(aLabel)
                        .setValue(aValue)
                        .build());
            }
        }
    }
}
