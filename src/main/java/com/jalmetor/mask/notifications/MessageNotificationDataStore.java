/*
 * Keeps the list of messages shown in each channel's new-message notification, so that a later
 * message can be appended to it. Below API 23 the lists live in an in-memory map keyed by the
 * channel's notification tag. From API 23 on they are read back from the active notification
 * itself, from the extras of an action flagged as carrying the list.
 * createMetaDataContainingReplyAction builds the reply action that carries the list. In legacy
 * mode it also saves the list to memory, so lists can be recovered only after the builder has
 * attached this action.
 */
package com.jalmetor.mask.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessageNotificationDataStore {
    private android.app.NotificationManager mInternalNotifManager;
    /**
     * Keyed by the channel's new-message tag; filled only below API 23 and only in legacy mode.
     */
    private Map<String, List<TempAnonymousPostItem>> mNotificationMessages;
    /**
     * Extras flag that marks which action holds the message list.
     */
    private static final String KEY_ACTION_CONTAINS_METADATA_MESSAGES =
            "key_action_contains_metadata_messages";

    MessageNotificationDataStore(android.app.NotificationManager internalAndroidNotifManager) {
        mInternalNotifManager = internalAndroidNotifManager;
        mNotificationMessages = new HashMap<>();
    }

    /**
     * Store messages in memory if {@link Build.VERSION#SDK_INT SDK version} is less than 23.
     */
    public boolean shouldStoreMessagesInMemory() {
        // getActiveNotifications, used by getMessagesInNewMessageNotification, exists only from
        // API 23, so older versions must keep the lists in memory.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Legacy mode gives a reply action that opens MainActivity with the channel and a preset
     * recipient list. Otherwise it gives an inline-reply action that sends the typed text to
     * InlineMessageReplyService. Both attach the message list and channel as extras.
     */
    NotificationCompat.Action createMetaDataContainingReplyAction(Context context,
                                               TempChannel channel,
                                               List<TempAnonymousPostItem> messageList) {
        Bundle bundle;
        NotificationCompat.Action action;

        if (NotificationManager.get().isUsingLegacyNotifications()) {
            storeNotificationMessages(NotificationManager.generateNewMessageTagForChannel(channel), messageList);

            // Reads the last element, so the list must not be empty.
            TempAnonymousPostItem item = messageList.get(messageList.size() - 1);
            Set<Long> set = new HashSet<>();
            // Recipients of the newest message, minus the current account, plus its sender. For
            // example, recipients {3, 4, me} and sender 8 give {3, 4, 8}. Direct channels leave
            // the set empty.
            if (channel.mChannelType == Constants.ChannelType.STANDARD) {
                if (item.mRecipientMap != null) {
                    set.addAll(item.mRecipientMap.keySet());
                }
                set.remove(AccountManager.getInstance().getEntityId());
                set.add(item.mSenderEntity.mId);
            }

            Intent recipientActivityIntent = new Intent(context, MainActivity.class)
                    .setData(Uri.parse(channel.toLink()))
                    .putExtra("com.jalmetor.EXTRA_CHECKIN", new TempCheckIn(item.mPlaceId, item.mPlaceType))
                    .putExtra("com.jalmetor.mask.EXTRA_CHANNEL", channel)
                    .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", new ArrayList<>(set))
                    .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", NotificationManager.TYPE_NOTIF_NEW_MESSAGE);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 2001, recipientActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            bundle = new Bundle();
            // The cast holds for lists coming from builder(), which are always ArrayLists.
            bundle.putParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA", (ArrayList<TempAnonymousPostItem>) messageList);
            bundle.putParcelable("com.jalmetor.mask.EXTRA_CHANNEL", channel);
            // Only from API 23 is the action flagged as the store; below that the in-memory map
            // already holds the list.
            bundle.putBoolean(KEY_ACTION_CONTAINS_METADATA_MESSAGES, !shouldStoreMessagesInMemory());

            action = new NotificationCompat.Action.Builder(R.drawable.icn_notification_reply,
                    context.getString(R.string.reply_title),
                    pendingIntent)
                    .addExtras(bundle)
                    .build();
        } else {
            bundle = new Bundle();
            bundle.putParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA", (ArrayList<TempAnonymousPostItem>) messageList);
            bundle.putParcelable("com.jalmetor.mask.EXTRA_CHANNEL", channel);
            String label = context.getString(R.string.reply_title);
            // The typed reply arrives under "key_reply_input"; the same channel and list are
            // attached to the input as well.
            RemoteInput remoteInput = new RemoteInput.Builder("key_reply_input")
                    .setLabel(label)
                    .addExtras(bundle)
                    .build();
            Intent intent = new Intent(context, InlineMessageReplyService.class)
                    .setData(Uri.parse(channel.toLink()))
                    .putExtras(bundle);
            // Request code 2001 is shared, and the channel data URI keeps each channel's reply
            // PendingIntent separate.
            PendingIntent pendingIntent = PendingIntent.getService(context, 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A copy, so the store flag is added to the action extras only and not to the intent
            // extras.
            Bundle actionBundle = new Bundle(bundle);
            actionBundle.putBoolean(KEY_ACTION_CONTAINS_METADATA_MESSAGES, true);

            action = new NotificationCompat.Action.Builder(R.drawable.icn_notification_reply,
                        context.getString(R.string.reply_title),
                        pendingIntent)
                        .addExtras(actionBundle)
                        .addRemoteInput(remoteInput)
                        .build();
        }

        return action;
    }

    private void storeNotificationMessages(String key, List<TempAnonymousPostItem> messages) {
        if (shouldStoreMessagesInMemory()) {
            mNotificationMessages.put(key, messages);
        }
    }

    /**
     * Both paths return a new list, so callers can append to it freely; an unknown key, or no
     * matching notification, gives an empty list.
     */
    List<TempAnonymousPostItem> getMessagesInNewMessageNotification(String key) {
        if (shouldStoreMessagesInMemory()) {
            if (mNotificationMessages.containsKey(key)) {
                return new ArrayList<>(mNotificationMessages.get(key));
            }
        } else {
            StatusBarNotification[] notifications;
            notifications = mInternalNotifManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                // Only the notification with this channel's tag and id 1 is the new-message
                // notification.
                if (!key.equals(notification.getTag()) || 1 != notification.getId()) {
                    continue;
                }
                Notification.Action[] actions = notification.getNotification().actions;
                for (Notification.Action action : actions) {
                    Bundle bundle = action.getExtras();
                    // The class loader is needed to unparcel the custom post items from the action
                    // extras.
                    bundle.setClassLoader(TempAnonymousPostItem.class.getClassLoader());
                    if (bundle.getBoolean(KEY_ACTION_CONTAINS_METADATA_MESSAGES, false)) {
                        // Returns the list from the first flagged action in the first matching
                        // notification.
                        return new ArrayList<>(bundle.<TempAnonymousPostItem>getParcelableArrayList(
                                "com.jalmetor.EXTRA_LIST_DATA"));
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Does nothing from API 23 on, because the list disappears with the notification that carries
     * it.
     */
    void removeNotificationMessages(String key) {
        if (shouldStoreMessagesInMemory()) {
            mNotificationMessages.remove(key);
        }
    }

    void removeAllNotificationMessages() {
        if (shouldStoreMessagesInMemory()) {
            mNotificationMessages.clear();
        }
    }
}
