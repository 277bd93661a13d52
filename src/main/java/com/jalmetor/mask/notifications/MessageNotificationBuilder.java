/*
 * Builds the new-message notification for one channel from a bundle of extras. builder() reads the
 * channel, an optional newly arrived post item and an optional message list. When the list is
 * absent it asks the data store for the messages already shown under the channel's tag, then
 * appends the new item. It then sets the title, summary, icon, tap intent, reply and mute actions,
 * style and delete intent. preparePostItem resolves sender and recipient names before the item is
 * shown. createStyle picks big-text, big-picture or inbox styles below Android N and
 * MessagingStyle from N on, loading each sender avatar through Glide.
 */
package com.jalmetor.mask.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.request.FutureTarget;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.util.media.BitmapLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class MessageNotificationBuilder {
    private Context mContext;
    private MessageNotificationDataStore mMessagesDataStore;
    /**
     * Extras read by builder() on every call: the channel, an optional single post item and an
     * optional list of post items.
     */
    private Bundle mBundle;
    /**
     * Passed unchanged to setVibrate.
     */
    private long[] mVibratePattern;
    /**
     * Shared by every channel's delete intent; the per-channel data URI set in createDeleteIntent
     * keeps their PendingIntents distinct, because Intent matching compares data.
     */
    private static final int REQUEST_CODE_DELETE_NOTIFICATION = 0;

    MessageNotificationBuilder(final Context context,
                               MessageNotificationDataStore messagesDataStore,
                               long[] vibratePattern,
                               Bundle data) {
        mContext = context;
        mMessagesDataStore = messagesDataStore;
        mVibratePattern = vibratePattern;
        mBundle = data;
    }

    /**
     * The bundle must hold a channel under "com.jalmetor.mask.EXTRA_CHANNEL", or the title line
     * throws. The bundle list, the stored messages or the new post item must give at least one
     * message, or reading the last element of an empty list fails.
     */
    NotificationCompat.Builder builder() {
        // The newly arrived message, or null when the bundle only carries a list or nothing.
        TempAnonymousPostItem postItem = mBundle.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        TempChannel channel = mBundle.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL");
        List<TempAnonymousPostItem> messageList = mBundle.getParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA");
        // Names are resolved first so that the list stored with the reply action already carries
        // the friendly sender name.
        if (postItem != null) {
            preparePostItem(postItem);
        }

        if (messageList == null || messageList.isEmpty()) {
            // The data store returns a fresh ArrayList in every path, so appending below never
            // changes its stored copy.
            messageList = mMessagesDataStore.getMessagesInNewMessageNotification(
                    NotificationManager.generateNewMessageTagForChannel(channel));
        }
        // The new item goes last as the newest message; for example two stored messages plus one
        // new one give three, with the new one at index 2.
        if (postItem != null) {
            messageList.add(postItem);
        }

        String title = channel.mChannelType == Constants.ChannelType.STANDARD ?
                ChannelHelper.getDisplayName(channel)
                : mContext.getString(R.string.direct_message_title);
        // The summary shows the new item if there is one, otherwise the last message in the list.
        postItem = postItem != null ? postItem : messageList.get(messageList.size() - 1);
        String summary = mContext.getString(R.string.notification_message,
                postItem.getUserFriendlySenderName(),
                createMessageContent(postItem));

        // Standard channels get a rounded-rect avatar with a place-specific stock fallback; other
        // channels get a circular avatar with the mask stock photo as fallback.
        Bitmap largeIcon = channel.mChannelType == Constants.ChannelType.STANDARD ?
                NotificationManager.createRoundedRectIconFromUriString(mContext,
                        channel.mAvatar,
                        NotificationManager.getStockChannelImageResource(channel.getPlaceIdentifier()),
                        true)
                : NotificationManager.createCircularIconFromUriString(mContext,
                        channel.mAvatar, R.drawable.mask_stock_photo, true);

        Intent intent = new Intent(mContext, MainActivity.class)
                .setData(Uri.parse(channel.toLink()))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", NotificationManager.TYPE_NOTIF_NEW_MESSAGE)
                .putExtra("com.jalmetor.mask.EXTRA_CHANNEL", channel);
        // FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent so the new channel extra is
        // delivered; channels differ by data URI and do not cancel each other.
        PendingIntent pi = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // setOnlyAlertOnce keeps re-posts of the same notification from sounding or vibrating
        // again; the lights blink 1000 ms on and 500 ms off. The reply action carries the message
        // list that the data store later reads back from the active notification.
        return new NotificationCompat.Builder(mContext, NotificationManager.convertToChannelId(1))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setColor(Color.parseColor("#66ccff"))
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.mask_icon_notification)
                .setContentTitle(title)
                .setLargeIcon(largeIcon)
                .setLights(Color.parseColor("#66ccff"), 1000, 500)
                .setContentText(summary)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setVibrate(mVibratePattern)
                .addAction(mMessagesDataStore.createMetaDataContainingReplyAction(mContext,
                        channel, messageList))
                .addAction(createMuteChannelAction(channel))
                .addAction(createMuteAllAction())
                .setStyle(createStyle(channel, messageList))
                .setGroup("message_notification_group")
                .setDeleteIntent(createDeleteIntent(channel));
    }

    /**
     * Convenience for callers that need no further changes to the builder.
     */
    Notification build() {
        return builder().build();
    }

    /**
     * Returns early when the current account sent the item, leaving it untouched. Otherwise it
     * collects the sender id and any recipient ids, and looks them up first among participants
     * checked in at the item's place. The current account is added as "you" when it is among the
     * ids but not checked in. Personal contacts fill only the ids still missing. For example, ids
     * [5, 7, 9] with participants found for 5 and 7 give a map of size 2 < 3, so contacts are
     * queried and only 9 can be added.
     */
    private void preparePostItem(TempAnonymousPostItem item) {
        long myId = AccountManager.getInstance().getEntityId();
        if (item.mSenderEntity.mId == myId) {
            return;
        }

        List<Long> ids = new ArrayList<>();
        ids.add(item.mSenderEntity.mId);
        if (item.mRecipientMap != null) {
            ids.addAll(item.mRecipientMap.keySet());
        }

        List<ChatParticipant> checkedInPeers = ChatParticipant.findCheckedInParticipantsByGlobalIds(
                ids, item.getPlaceIdentifier(), null);
        HashMap<Long, TempAnonymousEntity> peerMap = new HashMap<>();
        for (ChatParticipant p : checkedInPeers) {
            peerMap.put(p.getGlobalId(), new TempAnonymousEntity(p));
        }
        if (ids.contains(myId) && !peerMap.containsKey(myId)) {
            peerMap.put(myId, new TempAnonymousEntity(
                    myId, mContext.getString(R.string.you), 0, ""));
        }

        if (peerMap.size() < ids.size()) {
            List<Contact> personalContacts = Contact.findPersonalContactsByGlobalIds(ids, null);
            for (Contact c : personalContacts) {
                if (!peerMap.containsKey(c.getGlobalId())) {
                    peerMap.put(c.getGlobalId(), new TempAnonymousEntity(c));
                }
            }
        }

        // Removing the sender leaves only recipients in the map. A missing sender gets flag 0, two
        // dashes as name and an empty image, and the empty image later selects the stock avatar.
        TempAnonymousEntity sender = peerMap.remove(item.mSenderEntity.mId);
        item.mTheirFlag = sender != null ? sender.mTheirFlag : 0;
        item.mSenderEntity.mName = sender == null || TextUtils.isEmpty(sender.mName) ?
                Application.get().getString(R.string.two_dashes) : sender.getUserFriendlyName();
        item.mSenderEntity.mImage = sender == null ? "" : sender.mImage;
        // Passes the resolved recipients, which no longer include the sender.
        item.updateRecipientMap(peerMap, true);
    }

    /**
     * Service action that mutes this channel. Request code 3001 is shared, the data URI separates
     * channels, and FLAG_UPDATE_CURRENT refreshes the extras of an existing match. The generic
     * type 1 is the value the service forwards to cancelNotification.
     */
    private NotificationCompat.Action createMuteChannelAction(TempChannel channel) {
        Intent intent = new Intent(mContext, MuteChannelService.class)
                .setData(Uri.parse(channel.toLink()))
                .putExtra("com.jalmetor.mask.EXTRA_CHANNEL", channel)
                .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", 1);

        return new NotificationCompat.Action.Builder(
                R.drawable.ic_notification_do_not_disturb,
                mContext.getString(R.string.mute_title),
                PendingIntent.getService(
                        mContext,
                        3001,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /**
     * Carries no data URI, so one PendingIntent with code 3002 is shared by every channel's
     * notification and has its extras updated.
     */
    private NotificationCompat.Action createMuteAllAction() {
        Intent intent = new Intent(mContext, MuteAllChannelsService.class)
                .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", 1);
        return new NotificationCompat.Action.Builder(
                R.drawable.ic_notification_do_not_disturb,
                mContext.getString(R.string.mute_all_title),
                PendingIntent.getService(
                        mContext,
                        3002,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /**
     * Below Android N, one message gives big text, or a big picture when its attachment bitmap can
     * be read; two or more give one inbox line per message. From N on, a MessagingStyle with the
     * user shown as "you" adds each message with its sender Person and timestamp. It is a group
     * conversation only for standard channels.
     */
    private NotificationCompat.Style createStyle(TempChannel channel, List<TempAnonymousPostItem> postItems) {
        NotificationCompat.Style style;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            int messageCnt = postItems.size();
            if (messageCnt == 1) {
                TempAnonymousPostItem item = postItems.get(0);
                String summary = mContext.getString(R.string.notification_message,
                        item.mSenderEntity.mName, createMessageContent(item));
                if (item.mAttachment == null) {
                    NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(summary);
                    style = textStyle;
                } else {
                    // A null bitmap, for example when the read fails, falls back to the same
                    // big-text summary.
                    Bitmap bitmap = NotificationManager.readBitmapFromUri(item.mAttachment
                            .getUriByPrepending(Constants.mediaUrl("https://media.example/")).toString());
                    if (bitmap == null) {
                        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(summary);
                        style = textStyle;
                    } else {
                        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle()
                                .setSummaryText(summary)
                                .bigPicture(bitmap);
                        style = pictureStyle;
                    }
                }
            } else {
                // Each line uses the friendly sender name, while the single-message branch above
                // uses the raw stored name.
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                style = inboxStyle;
                for (TempAnonymousPostItem item : postItems){
                    String line = mContext.getString(R.string.notification_message,
                            item.getUserFriendlySenderName(), createMessageContent(item));
                    inboxStyle.addLine(line);
                }
            }
        } else {
            String title = channel.mChannelType == Constants.ChannelType.STANDARD ?
                    ChannelHelper.getDisplayName(channel)
                    : mContext.getString(R.string.direct_message_title);
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat
                    .MessagingStyle(new Person.Builder().setName(mContext.getString(R.string.you_title)).build())
                    .setConversationTitle(title)
                    .setGroupConversation(channel.mChannelType == Constants.ChannelType.STANDARD);
            style = messagingStyle;
            for (TempAnonymousPostItem item : postItems){
                Person person = createMessageSenderPerson(item.mSenderEntity);
                messagingStyle.addMessage(
                        createMessageContent(item),
                        (long) item.mDate,
                        person);
            }
        }
        return style;
    }

    private Person createMessageSenderPerson(TempAnonymousEntity sender) {
        // 80 dp in pixels; at a density of 2.0 this is 160, used for both width and height.
        int squareLength = (int) Util.dpToPx(80);
        // The current account's own messages are labelled with the "you" title instead of the
        // sender name.
        Person.Builder builder = new Person.Builder()
                .setName(sender.mId == AccountManager.getInstance().getEntityId() ?
                        mContext.getString(R.string.you_title)
                        : sender.getUserFriendlyName());
        if (TextUtils.isEmpty(sender.mImage)) {
            Bitmap stockImageBitmap = createCircularStockImageBitmap(squareLength);
            if (stockImageBitmap != null) {
                builder.setIcon(IconCompat.createWithBitmap(
                        stockImageBitmap));
            }
        } else {
            // submit() returns a future; target.get() below blocks the calling thread until the
            // image is loaded or fails.
            FutureTarget<Bitmap> target = GlideApp.with(mContext)
                    .asBitmap()
                    .load(Constants.mediaUrl("https://media.example/") + sender.mImage)
                    .submit(squareLength, squareLength);
            try {
                builder.setIcon(IconCompat.createWithBitmap(
                        BitmapLoader.createCircularClip(target.get())));
            } catch (Exception e) {
                Bitmap stockImageBitmap = createCircularStockImageBitmap(squareLength);
                if (stockImageBitmap != null) {
                    builder.setIcon(IconCompat.createWithBitmap(
                            stockImageBitmap));
                }
            } finally {
                // Clearing the target releases Glide's request and bitmap whether or not the load
                // succeeded.
                GlideApp.with(mContext).clear(target);
            }
        }
        return builder.build();
    }

    /**
     * Loads the stock photo at the given square size and returns a circular clip of it; the
     * unclipped bitmap is recycled once the clip is made.
     */
    private Bitmap createCircularStockImageBitmap(int tragetSquareLength) {
        Bitmap bitmap = BitmapLoader.getBitmapFromAsset(
                R.drawable.mask_stock_photo,
                0,
                new int[]{tragetSquareLength, tragetSquareLength});
        Bitmap circularClip = BitmapLoader.createCircularClip(bitmap);
        bitmap.recycle();
        return circularClip;
    }

    /**
     * Without an attachment the raw text is returned. With one, empty text gives only the
     * attachment description, and non-empty text gives the description, " - ", then the quoted
     * text. For example, description D and text "hi" give "D - " followed by the quoted "hi".
     */
    private String createMessageContent(TempAnonymousPostItem postItem) {
        if (postItem.mAttachment == null){
            return postItem.mContent;
        }

        boolean isTextMessage = TextUtils.isEmpty(postItem.mContent);
        String attachmentSummary = ChatHelper.createAttachmentDescription(
                mContext, postItem.mContent, postItem.mAttachment);

        return isTextMessage ? attachmentSummary : String.format(
                Locale.US, "%s - %s",
                attachmentSummary, mContext.getString(R.string.quoted_string, postItem.mContent));
    }

    /**
     * Fires when the user dismisses the notification, so the receiver can stop tracking it and
     * drop its stored messages.
     */
    private PendingIntent createDeleteIntent(TempChannel channel) {
        Intent intent = new Intent(mContext, MessageNotificationDeletionBroadcastReceiver.class)
                .setData(Uri.parse(channel.toLink()))
                .putExtra("com.jalmetor.mask.EXTRA_CHANNEL", channel);
        return PendingIntent.getBroadcast(
                mContext, REQUEST_CODE_DELETE_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
