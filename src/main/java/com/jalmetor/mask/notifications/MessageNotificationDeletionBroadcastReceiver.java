/*
 * Handles the dismissal of a new-message notification. For the channel in the intent it stops
 * tracking the notification under the channel tag with id 1, and drops the in-memory message list
 * so the next message starts a new list.
 */
package com.jalmetor.mask.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalmetor.mask.objects.TempChannel;

public class MessageNotificationDeletionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TempChannel channel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");
        if (channel != null) {
            String key = NotificationManager.generateNewMessageTagForChannel(channel);
            NotificationManager.get().untrackSpecificNewMessageNotification(
                    key, 1);
            NotificationManager.get().getMessageNotificationDataStore().removeNotificationMessages(key);
        }
    }
}
