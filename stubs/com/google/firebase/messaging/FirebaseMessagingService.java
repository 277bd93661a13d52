/*
 * Stand-in for Firebase's FirebaseMessagingService: the push host (Play services and the Firebase
 * servers) can't run here. A plain Service; the host (a test, or the start) delivers a push by
 * calling onMessageReceived(RemoteMessage), and a new token by calling onNewToken(String).
 * Called members only.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
