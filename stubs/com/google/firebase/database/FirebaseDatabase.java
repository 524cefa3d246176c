/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase of the Firebase SDK (not served by
 * Maven Central; its backend can't be had here). Called members only. The "database" is a tree
 * kept in this process: a value set at a path replaces what was there; nothing leaves the device.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    /** Values by path ("a/b/c"). */
    final Map<String, Object> mValues = new ConcurrentHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
