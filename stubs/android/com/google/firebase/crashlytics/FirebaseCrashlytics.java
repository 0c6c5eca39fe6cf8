/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which needs a Firebase project.
 * Log lines, the user id and non-fatal exceptions go to the Android log instead of a crash report.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile String userId = "";

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(@NonNull String message) {
        Log.i(TAG, message);
    }

    public void setUserId(@NonNull String identifier) {
        userId = identifier;
        Log.i(TAG, "user id: " + identifier);
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.e(TAG, "non-fatal exception, user id: " + userId, throwable);
    }
}
