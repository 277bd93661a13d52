/*
 * Started service that sends a reply typed inline into a message notification. handleReply checks
 * the remote input and the post items and channel from the intent. It requires the user to still
 * be checked into the first post item's place and, for private messaging, requires the recipient
 * to be present there. It also caps replies at 180 characters for other channels outside anywhere
 * or legacy worldwide places. sendMessage stores a temporary post item, sends the message, then on
 * success notifies MQTT, FCM and the local UI, refreshes the notification, marks the channel
 * viewed and updates the read receipt before stopping. Every failure path shows a toast, closes
 * system dialogs and stops for this startId.
 */
package com.jalmetor.mask.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.CommunicationRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.net.mqtt.MqttManager;
import com.jalmetor.mask.net.mqtt.MqttTopic;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InlineMessageReplyService
        extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        handleReply(intent, startId);

        return Service.START_NOT_STICKY;
    }

    private void handleReply(Intent intent, final int startId) {
        // Null when the intent carries no remote input results.
        final Bundle results = RemoteInput.getResultsFromIntent(intent);
        ArrayList<TempAnonymousPostItem> postItems = intent.getParcelableArrayListExtra("com.jalmetor.EXTRA_LIST_DATA");
        final TempChannel channel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");

        // Built before validation so that abortReply and the failure callback can rebuild the
        // notification from the same data. It may hold nulls at this point.
        final Bundle notificationReplyBundle = new Bundle();
        notificationReplyBundle.putParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA", postItems);
        notificationReplyBundle.putParcelable("com.jalmetor.mask.EXTRA_CHANNEL", channel);

        if (results == null || postItems == null || postItems.isEmpty() || channel == null) {
            Toast.makeText(this, R.string.error_something_went_wrong_replying_to_message, Toast.LENGTH_LONG).show();
            abortReply(notificationReplyBundle, startId);
            return;
        }

        // The destination is the current check-in for the first post item's place identifier. Null
        // means the user is no longer checked in there.
        final TempCheckIn destinationCheckIn = PlaceHelper.getCurrentPlace(postItems.get(0).getPlaceIdentifier());
        if (destinationCheckIn == null) {
            Toast.makeText(this, R.string.cannot_reply_checked_out_of_chatroom, Toast.LENGTH_LONG).show();
            abortReply(notificationReplyBundle, startId);
            return;
        } else if (channel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING) {
            // A private reply also needs the recipient to be present in that place. The channel's
            // display name goes into the toast.
            if (!ChatParticipant.isParticipantPresent(channel.mRecipientId, destinationCheckIn.getIdentifier())) {
                Toast.makeText(this, getString(R.string.visitor_not_here_description, ChannelHelper.getDisplayName(channel)), Toast.LENGTH_LONG).show();
                abortReply(notificationReplyBundle, startId);
                return;
            }
        }

        // Reads the text typed under the key "key_reply_input".
        String replyMessage = results.getCharSequence("key_reply_input").toString();

        // Don't stop on recipient-based channel messages, regardless of length.
        // If not anywhere, or world-wide, disallow the send
        if (channel.mChannelType != Constants.ChannelType.PRIVATE_MESSAGING
                && !PlaceHelper.isAnywherePlaceIdentifier(destinationCheckIn.getIdentifier())
                && !PlaceHelper.isLegacyWorldwide(destinationCheckIn)) {
            // Example: a 181-character reply to a non-private channel in an ordinary place is
            // rejected here. The same text passes in private messaging or in an anywhere or legacy
            // worldwide place.
            if (replyMessage.length() > 180) {
                Toast.makeText(this, getString(R.string.error_message_sent_in_channel_too_long, 180), Toast.LENGTH_LONG).show();
                abortReply(notificationReplyBundle, startId);
                return;
            }
        }

        sendMessage(channel, notificationReplyBundle, destinationCheckIn, replyMessage, startId);
    }

    private void sendMessage(final TempChannel channel, final Bundle notificationReplyBundle, final TempCheckIn destinationCheckIn, String replyMessage, final int startId) {
        // The temporary post item is stored before the request, and its id travels with the
        // request.
        final long postItemId = AnonymousPostItem.createTemporaryAnonymousPostItem(destinationCheckIn, channel, replyMessage, null, null, null);

        final Map<String, Object> content = new HashMap<>();
        content.put("content", replyMessage);

        // Recipients are chosen in one of three ways. Private messaging uses the channel's
        // recipient. If recipientless messages are not allowed, the check-in creator is used and a
        // "worldwide_error" marker is added. Otherwise no "recipients" key is set.
        if (channel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING) {
            content.put("recipients", new JSONArray(Collections.singletonList(channel.mRecipientId)));
        } else if (!ChatHelper.recipientlessMessagesAllowed(destinationCheckIn)) {
            content.put("worldwide_error", "Sending message through InlineMessageReplyService to a worldwide chatroom");
            content.put("recipients", new JSONArray(Collections.singletonList(destinationCheckIn.mCreatorId)));
        }

        CommunicationRetrofitClient.getInstance().sendMessage(
                destinationCheckIn,
                channel.mId,
                content,
                null,
                null,
                postItemId, // temporary post item id
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The recipients are read back from content and are null when no
                        // "recipients" key was added.
                        notifyChatroomOfNewMessage(
                                channel,
                                destinationCheckIn,
                                response.optJSONObject("message"),
                                (JSONArray) content.get("recipients")
                        );

                        // Restores a private conversation the user had unsubscribed from, so
                        // replying brings it back; no response handler is passed.
                        if (channel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING && channel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_UNSUBSCRIBED) {
                            ChannelRetrofitClient.getInstance().restoreConversation(channel.mId, null);
                        }

                        // Show the sent message in the notification
                        TempAnonymousPostItem successPostItem = new TempAnonymousPostItem(response.optJSONObject("message"), true);
                        // The sent item rides in the bundle as prepopulated data when notification
                        // 2 is posted.
                        notificationReplyBundle.putParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA", successPostItem);
                        NotificationManager.get().createNotification(2, notificationReplyBundle);

                        markChannelAsViewed(channel.mId);
                        // Stopping is left to the read-receipt call, so the service stays alive
                        // until that request ends.
                        updateReadReceiptAndStop(channel, successPostItem, startId);
                    }

                    @Override
                    public void onFailure(int statusCode, String failureMessage, JSONObject errorResponse) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                        Toast.makeText(Application.get(),
                                TextUtils.isEmpty(failureMessage) ? Application.get().getString(R.string.error_something_went_wrong_try_again_later) : failureMessage,
                                Toast.LENGTH_LONG)
                                .show();

                        // Unlike abortReply, this posts notification 3 unconditionally, because
                        // the bundle's channel and post items were checked before sending.
                        NotificationManager.get().createNotification(3, notificationReplyBundle);
                        stopSelf(startId);
                    }

                    // Fans the new message out to MQTT subscribers, to FCM through the server, and
                    // to this app's chat screens through the local message center.
                    private void notifyChatroomOfNewMessage(TempChannel channel, TempCheckIn checkIn, final JSONObject responseObject, JSONArray recipients) {
                        // MQTT
                        notifyMqttSubscribersOfNewMessage(channel, recipients);

                        // FCM
                        NotificationRetrofitClient.getInstance().notifyChatroomOfMessage(channel, checkIn, responseObject, recipients);

                        // Our own UI
                        Map<String, Object> data = new HashMap<>();
                        // The chat refresh message carries the update type, the channel's place
                        // identifier and the channel id.
                        data.put("update_type", ChatroomContentCoordinator.UPDATE_MESSAGE);
                        data.put("checkin_identifier", channel.getPlaceIdentifier());
                        data.put("channel_id", channel.mId);
                        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_REFRESH_CHAT, data));
                    }

                    private void notifyMqttSubscribersOfNewMessage(TempChannel channel, JSONArray recipients) {
                        // Builds a topic from the channel. With no recipients it publishes once.
                        // Otherwise it publishes once per recipient with that entity set, so
                        // recipients [7, 9] give two publishes.
                        MqttTopic new_message_topic = MqttTopic.Path.NEW_MESSAGE.buildUpon()
                                .setTempChannel(channel)
                                .build();
                        if (JSONUtil.isEmpty(recipients)) {
                            MqttManager.getInstance().publishGenericMessage(new_message_topic);
                        } else {
                            for (int i = 0, count = recipients.length(); i < count; i++) {
                                MqttManager.getInstance().publishGenericMessage(
                                        new_message_topic.buildUpon().setTempEntity(new TempAnonymousEntity(recipients.optLong(i))).build());
                            }
                        }
                    }
                });
    }

    private void markChannelAsViewed(long channelId) {
        // need to update the time clients opened the channel
        QueryTask.build(() ->
                        ChannelQueries.Update.updateChannelLastViewedTime(channelId))
                .notifyTables(true)
                .run();

        // Tells the channel coordinator about the new opened time.
        ChatroomChannelCoordinator.getInstance().handleChannelLastOpenedTimeChange(channelId);
    }

    /**
     * Uses the sent item's date as the read point. The service stops on either outcome.
     */
    private void updateReadReceiptAndStop(TempChannel channel, TempAnonymousPostItem postItem, final int startId) {
        ChannelRetrofitClient.getInstance().updateReadReceipt(channel.mId, postItem.mDate,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject successObject) {
                        stopSelf(startId);
                    }

                    @Override
                    public void onFailure(int statusCode, String failureMessage, JSONObject errorResponse) {
                        stopSelf(startId);
                    }
                });
    }

    private void abortReply(Bundle notificationReplyBundle, int startId) {
        ArrayList<TempAnonymousPostItem> postItems = notificationReplyBundle.getParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA");
        // Notification 3 is posted only when the bundle has a channel and a non-empty post item
        // list, because handleReply can abort before those are checked.
        if (notificationReplyBundle.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL") != null && postItems != null && !postItems.isEmpty()) {
            NotificationManager.get().createNotification(3, notificationReplyBundle);
        }
        // Closes the notification shade and stops whether or not the notification was posted.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
