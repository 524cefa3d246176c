/*
 * Stand-in for com.google.firebase.database.DatabaseReference of the Firebase SDK (not served by
 * Maven Central; its backend can't be had here). Called members only. push() makes a new child
 * with a unique key that sorts by creation time, as the SDK's push ids do; setValue() stores the
 * value in the stand-in's in-process tree and then reports completion with no error.
 */
package com.google.firebase.database;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {
    private static final AtomicLong sLastPushTime = new AtomicLong();

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = trimSlashes(path);
    }

    public DatabaseReference child(String pathString) {
        String child = trimSlashes(pathString);
        return new DatabaseReference(mDatabase, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    public DatabaseReference push() {
        // Strictly increasing, so two pushes in the same millisecond still differ and keep order.
        long now = System.currentTimeMillis();
        long key;
        do {
            long last = sLastPushTime.get();
            key = Math.max(now, last + 1);
            if (sLastPushTime.compareAndSet(last, key)) {
                break;
            }
        } while (true);
        return child(String.format(Locale.ENGLISH, "-%013x", key));
    }

    public String getKey() {
        int index = mPath.lastIndexOf('/');
        return mPath.isEmpty() ? null : mPath.substring(index + 1);
    }

    public void setValue(Object value, CompletionListener listener) {
        if (value == null) {
            mDatabase.mValues.remove(mPath);
        } else {
            mDatabase.mValues.put(mPath, value);
        }
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }

    @Override
    public String toString() {
        return "stand-in:/" + mPath;
    }

    private static String trimSlashes(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
