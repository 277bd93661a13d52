/*
 * Stand-in for Firebase's FirebaseMessaging: the push host can't run here. Topic subscriptions
 * are only logged; the host decides which pushes to deliver. Called members only.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";

    private static final FirebaseMessaging ourInstance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return ourInstance;
    }

    private FirebaseMessaging() {
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i(TAG, "subscribe to topic " + topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribe from topic " + topic);
        return Tasks.forResult(null);
    }
}
