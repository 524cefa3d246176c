/*
 * Stand-in for com.google.firebase.database.DatabaseError of the Firebase SDK (not served by
 * Maven Central; its backend can't be had here). Called members only. The stand-in database
 * never fails, so it never makes one; the type is here for DatabaseReference.CompletionListener.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
