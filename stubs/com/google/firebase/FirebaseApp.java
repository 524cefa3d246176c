/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase SDK (not served by Maven Central;
 * its backend can't be had here). Called members only: initializeApp(Context) makes the one
 * default app and returns it; nothing is sent anywhere.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefaultApp == null) {
            sDefaultApp = new FirebaseApp();
        }
        return sDefaultApp;
    }
}
