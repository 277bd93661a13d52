/*
 * Stand-in for Firebase's FirebaseAnalytics: the Firebase host can't run here. Events are only
 * logged. Called members only.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static final FirebaseAnalytics ourInstance = new FirebaseAnalytics();

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String VALUE = "value";

        private Param() {
        }
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return ourInstance;
    }

    private FirebaseAnalytics() {
    }

    /**
     * Only writes the event to the log; the real FirebaseAnalytics records it for upload to
     * Analytics.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }
}
