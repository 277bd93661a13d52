/*
 * Runs on the status-check alarm and asks LocationUpdater to reconnect when uploads are stale or
 * its client is not connected.
 */
package com.jalmetor.mask.location.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatusCheckLocationUpdaterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationUpdater.getInstance().isLocationUploadDisrupted()){
            LocationUpdater.getInstance().requestReconnect();
        }
    }
}
