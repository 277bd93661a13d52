/*
 * Stand-in for Firebase's FirebaseCrashlytics: the Firebase host can't run here. Messages and
 * exceptions go to the log. Called members only.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics ourInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return ourInstance;
    }

    private FirebaseCrashlytics() {
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }
}
