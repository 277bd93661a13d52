/*
 * Wraps logging: both writeLog overloads do nothing, isDebugging returns false, and only
 * writeCrashLog has an effect, sending the message to the Firebase Crashlytics log.
 */
package com.jalmetor.mask.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LogWriter {
    public static void writeLog(String tag, String message) {
        writeLog(Log.DEBUG, tag, message);
    }

    public static void writeLog(final int priority, final String tag, String message) {
        // Logging is a no-op in this build
    }

    public static void writeCrashLog(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static boolean isDebugging() {
        return false;
    }
}
