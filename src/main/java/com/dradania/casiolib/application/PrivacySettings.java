package com.dradania.casiolib.application;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibPrefs;

/**
 * The user's answers to the privacy setting: whether usage data may be sent to AWS and to
 * Google Analytics.<br>
 * Nothing is sent until the user has answered the current privacy setting version
 * (a new version in the config clears the answer, see CasioLibConfig).
 */
public final class PrivacySettings {

    private static final String KEY_ENABLE_SEND_AWS_ANALYTICS = "privacy_enable_send_aws_analytics";
    private static final String KEY_ENABLE_SEND_GOOGLE_ANALYTICS = "privacy_enable_send_google_analytics";

    private PrivacySettings() {
    }

    /**
     * @return true when the user has answered and allowed sending to AWS
     */
    public static boolean isEnableSendAWSAnalytics(Context context) {
        return CasioLibPrefs.isPrivacySettingAnswered(context)
                && CasioLibPrefs.getSharedPreferences(context).getBoolean(KEY_ENABLE_SEND_AWS_ANALYTICS, false);
    }

    public static void setEnableSendAWSAnalytics(Context context, boolean enable) {
        CasioLibPrefs.getSharedPreferences(context).edit().putBoolean(KEY_ENABLE_SEND_AWS_ANALYTICS, enable).apply();
    }

    /**
     * @return true when the user has answered and allowed sending to Google Analytics
     */
    public static boolean isEnableSendGoogleAnalytics(Context context) {
        return CasioLibPrefs.isPrivacySettingAnswered(context)
                && CasioLibPrefs.getSharedPreferences(context).getBoolean(KEY_ENABLE_SEND_GOOGLE_ANALYTICS, false);
    }

    public static void setEnableSendGoogleAnalytics(Context context, boolean enable) {
        CasioLibPrefs.getSharedPreferences(context).edit().putBoolean(KEY_ENABLE_SEND_GOOGLE_ANALYTICS, enable).apply();
    }
}
