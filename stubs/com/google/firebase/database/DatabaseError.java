/*
 * Stand-in for Firebase Realtime Database's error, a server that can't be had here. The in-memory
 * database never fails, so it hands none out.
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
