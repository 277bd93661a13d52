/*
 * Builds, posts, tracks and cancels the app's system notifications. Callers pass a type and a
 * Bundle to createNotification, which queues the work on a five-thread pool. The worker checks
 * login, then hands off to a per-type method. That method reads parcelables from the bundle,
 * checks place or relationship state, loads a circular or rounded large icon with a bundled
 * fallback, and posts through the system service. Message and reveal notifications are posted per
 * channel tag with a group summary on Android N and later. Those tags, and the tags of manually
 * generated notifications, are stored as tag-to-id JSON in shared preferences so they can be
 * cancelled later by tag or in bulk. Type constants double as notification ids, PendingIntent
 * request codes and, zero-padded, as the channel ids that configureStandardNotificationChannels
 * registers on Android O and later.
 */
package com.jalmetor.mask.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;

import com.jalmetor.library.Application;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.analytics.AnalyticsManager;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempAppNotification;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.media.BitmapLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, obtained through get(); the static helpers near the end build icons
 * and tag strings and need no instance.
 */
public class NotificationManager {

    /**
     * Icon edge length in pixels, computed once from 64 dp when the class is first initialised, so
     * the library Application instance must already exist by then; it sizes both the fallback
     * asset and the download sampling target.
     */
    private static final int LARGE_ICON_DIMENSION = (int) Util.dpToPixel(Application.get(), 64);

    /**
     * Shape that createLargeIconFromUriString applies to a large icon; the BitmapModification
     * annotation at the end of the class restricts parameters to these three values.
     */
    static final int BITMAP_MODIFICATION_NONE         = 0;
    static final int BITMAP_MODIFICATION_CIRCLE       = 1;
    static final int BITMAP_MODIFICATION_ROUNDED_RECT = 2;

    /**
     * Group keys shared by a child notification and its summary; reveal notifications set
     * REVEAL_NOTIFICATION_GROUP_KEY, and because postBundleSummaryNotification builds the summary
     * from the same builder, the summary lands in the same group.
     */
    static final String MESSAGE_NOTIFICATION_GROUP_KEY = "message_notification_group";
    static final String REVEAL_NOTIFICATION_GROUP_KEY = "reveal_notification_group";

    /**
     * Request codes for action PendingIntents, kept apart from the type values 1 to 13 that tap
     * intents use as request codes, so an action never shares a PendingIntent with a tap intent.
     */
    static final int ACTION_REQ_CODE_NEW_MESSAGE_REPLY = 2001;
    static final int ACTION_REQ_CODE_MUTE_CHANNEL      = 3001;
    static final int ACTION_REQ_CODE_MUTE_ALL_MESSAGES = 3002;
    static final int ACTION_REQ_CODE_RECIPROCATE_REVEAL = 4001;
    static final int ACTION_REQ_CODE_ACCEPT_CONTACT = 5001;
    static final int ACTION_REQ_CODE_DECLINE_CONTACT = 6001;

    /**
     * Each value has three roles: it is the notification id passed to notify, the request code of
     * the tap PendingIntent, and, through convertToChannelId, the channel id, so changing one
     * value changes all three at once.
     */
    public static final int TYPE_NOTIF_NEW_MESSAGE                 = 1;
    public static final int TYPE_NOTIF_MESSAGE_REPLY_SUCCESS       = 2;
    public static final int TYPE_NOTIF_MESSAGE_REPLY_FAILURE       = 3;
    public static final int TYPE_NOTIF_NEW_PARTICIPANT             = 4;
    public static final int TYPE_NOTIF_NEW_REVEAL                  = 5;
    public static final int TYPE_NOTIF_MESSAGE_VOTE                = 6;
    public static final int TYPE_NOTIF_NEW_CHANNEL_INVITE          = 7;
    public static final int TYPE_NOTIF_CONTACT_REQUEST             = 8;
    public static final int TYPE_NOTIF_NEW_CONTACT                 = 9;
    public static final int TYPE_NOTIF_CONTACT_INTRODUCTION        = 10;
    public static final int TYPE_NOTIF_AUTOMATIC_CHECKIN           = 11;
    public static final int TYPE_NOTIF_REQUEST_CITY                = 12;
    public static final int TYPE_NOTIF_MANUALLY_GENERATED          = 13;
    /**
     * Formats to the four-character channel id "1000", because %03d only pads numbers shorter than
     * three digits.
     */
    public static final int TYPE_NOTIF_VIDEO_COMPRESSION           = 1000;

    /**
     * Keys into sGroupNotifMapping; removeNotificationsInGroup cancels every notification id
     * listed under one of these keys.
     */
    public static final int TYPE_GROUP_NOTIFY_CHATROOM       = 1;
    public static final int TYPE_GROUP_NOTIFY_VOTE           = 2;
    public static final int TYPE_GROUP_NOTIFY_CONTACT        = 3;
    public static final int TYPE_GROUP_NOTIFY_CITY_REQUESTER = 4;
    public static final int TYPE_GROUP_NOTIFY_MANUAL_GENERIC = 5;

    /**
     * A tag and a type id together identify one posted notification, so channel 42 gets the
     * message tag "TAG_NEW_MESSAGE_CHANNEL-42" and a second message in that channel replaces the
     * first instead of stacking; the GROUP_SUMMARY tags name the single summary of each bundle.
     */
    private static final String TYPE_NOTIF_MANUALLY_GENERATED_TAG_FORMAT       = "TAG_MANUALLY_GENERATED-%d";          // Each notification has its own key.
    private static final String TYPE_NOTIF_NEW_MESSAGE_GROUP_TAG               = "TAG_NEW_MESSAGE_GROUP_SUMMARY";
    private static final String TYPE_NOTIF_NEW_MESSAGE_TAG_FORMAT              = "TAG_NEW_MESSAGE_CHANNEL-%d";         // Each channel has its own key.
    private static final String TYPE_NOTIF_NEW_REVEAL_GROUP_TAG                = "TAG_NEW_REVEAL_GROUP_SUMMARY";
    private static final String TYPE_NOTIF_NEW_REVEAL_CHATROOM_TAG             = "TAG_NEW_REVEAL_CHATROOM";
    private static final String TYPE_NOTIF_NEW_REVEAL_CHANNEL_TAG_FORMAT       = "TAG_NEW_REVEAL_CHANNEL-%d";          // Each channel has its own key.

    public  static final String KEY_REPLY_INPUT = "key_reply_input";

    /**
     * Created on the first get() and reused after that.
     */
    private static NotificationManager sInstance;

    private Context                         mContext;
    private android.app.NotificationManager mInternalNotifManager;
    /**
     * Per-tag message data that shares the system manager; cancelNotification clears its entries
     * together with the matching NEW_MESSAGE notifications.
     */
    private MessageNotificationDataStore    mMessageNotificationDataStore;
    /**
     * Worker pool for createNotification; startup replaces it with a fresh pool whenever the
     * previous one was shut down.
     */
    private ExecutorService                 mExecutor;
    private long                            mVibratePattern[];

    /**
     * Maps each group key to the notification ids it covers, and removeAllNotifications walks
     * every key; ids listed under no key, such as 1000, are cancelled only through
     * cancelNotification directly.
     */
    private static SparseArray<List<Integer>> sGroupNotifMapping = new SparseArray<>();
    static {
        // NEW_MESSAGE and NEW_REVEAL sit in this group, so cancelling the group reaches the
        // clear-all paths in cancelNotification, which also empty their tracked tags and, on N and
        // later, cancel the group summaries.
        sGroupNotifMapping.put(TYPE_GROUP_NOTIFY_CHATROOM, Arrays.asList(
            TYPE_NOTIF_NEW_MESSAGE,
            TYPE_NOTIF_NEW_PARTICIPANT,
            TYPE_NOTIF_NEW_REVEAL,
            TYPE_NOTIF_NEW_CHANNEL_INVITE,
            TYPE_NOTIF_AUTOMATIC_CHECKIN
        ));

        sGroupNotifMapping.put(TYPE_GROUP_NOTIFY_CONTACT, Arrays.asList(
            TYPE_NOTIF_NEW_CONTACT,
            TYPE_NOTIF_CONTACT_REQUEST,
            TYPE_NOTIF_CONTACT_INTRODUCTION
        ));

        // Single-id groups still use lists so that removeNotificationsInGroup treats every group
        // the same way.
        sGroupNotifMapping.put(TYPE_GROUP_NOTIFY_VOTE, Collections.singletonList(TYPE_NOTIF_MESSAGE_VOTE));
        sGroupNotifMapping.put(TYPE_GROUP_NOTIFY_CITY_REQUESTER, Collections.singletonList(TYPE_NOTIF_REQUEST_CITY));
        sGroupNotifMapping.put(TYPE_GROUP_NOTIFY_MANUAL_GENERIC, Collections.singletonList(TYPE_NOTIF_MANUALLY_GENERATED));
    }

    /**
     * Builds the instance on the first call from the app's Application object, so the Context it
     * holds is application-wide; later calls return that same object.
     */
    public static NotificationManager get() {
        if (sInstance == null) {
            sInstance = new NotificationManager(com.jalmetor.mask.Application.get());
        }
        return sInstance;
    }

    private NotificationManager(Context context) {
        mContext = context;
        // Android reads this as alternating off and on durations in milliseconds: wait 100,
        // vibrate 300, pause 300, vibrate 300; every notification built here uses this array.
        mVibratePattern = new long[]{100, 300, 300, 300};
        // The system service must be fetched before the data store is built, because the store
        // receives it.
        mInternalNotifManager = (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mMessageNotificationDataStore = new MessageNotificationDataStore(mInternalNotifManager);
        startup();
    }

    private void startup() {
        // Five threads let up to five notifications be built at once, and that concurrency is why
        // trackNotification is synchronized.
        mExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * Stops accepting tasks and blocks for up to 60 seconds while queued tasks finish; any
     * exception, including an interrupt during the wait, is swallowed. This is not final: the next
     * createNotification sees the pool shut down and starts a new one.
     */
    public void shutdown() {
        try {
            if (mExecutor != null) {
                mExecutor.shutdown();
                mExecutor.awaitTermination(60, TimeUnit.SECONDS);
            }
        } catch (Exception ignored) { /* no-op */ }
    }

    /**
     * Registers one channel per posted type, twelve in all and none for types 2 and 3; below O
     * channels do not exist, so the method returns at once. Android keeps a user's importance
     * setting for an id that already exists, so running this again only refreshes names and
     * descriptions.
     */
    public void configureStandardNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel newMessagesChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_NEW_MESSAGE),
            mContext.getString(R.string.new_messages_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        newMessagesChannel.setDescription(mContext.getString(R.string.new_messages_channel_description));
        mInternalNotifManager.createNotificationChannel(newMessagesChannel);

        NotificationChannel checkinsChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_NEW_PARTICIPANT),
            mContext.getString(R.string.friend_checkins_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        checkinsChannel.setDescription(mContext.getString(R.string.friend_checkin_channel_description));
        mInternalNotifManager.createNotificationChannel(checkinsChannel);

        NotificationChannel revealsChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_NEW_REVEAL),
            mContext.getString(R.string.identity_reveal_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        revealsChannel.setDescription(mContext.getString(R.string.identity_reveal_channel_description));
        mInternalNotifManager.createNotificationChannel(revealsChannel);

        NotificationChannel messageVotesChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_MESSAGE_VOTE),
            mContext.getString(R.string.message_likes_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        messageVotesChannel.setDescription(mContext.getString(R.string.message_likes_channel_description));
        mInternalNotifManager.createNotificationChannel(messageVotesChannel);

        NotificationChannel newChannelInvitesChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_NEW_CHANNEL_INVITE),
            mContext.getString(R.string.channel_invites_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        newChannelInvitesChannel.setDescription(mContext.getString(R.string.channel_invites_channel_description));
        mInternalNotifManager.createNotificationChannel(newChannelInvitesChannel);

        NotificationChannel pendingContactRequestChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_CONTACT_REQUEST),
            mContext.getString(R.string.friend_requests_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        pendingContactRequestChannel.setDescription(mContext.getString(R.string.friend_requests_channel_description));
        mInternalNotifManager.createNotificationChannel(pendingContactRequestChannel);

        NotificationChannel newContactChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_NEW_CONTACT),
            mContext.getString(R.string.new_friends_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        newContactChannel.setDescription(mContext.getString(R.string.new_friends_channel_description));
        mInternalNotifManager.createNotificationChannel(newContactChannel);

        NotificationChannel introductionChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_CONTACT_INTRODUCTION),
            mContext.getString(R.string.introductions_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        introductionChannel.setDescription(mContext.getString(R.string.introductions_channel_description));
        mInternalNotifManager.createNotificationChannel(introductionChannel);

        // This channel's id comes from type 11, automatic check-ins, whatever the variable is
        // called; the next block registers type 12.
        NotificationChannel requestCityChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_AUTOMATIC_CHECKIN),
            mContext.getString(R.string.automatic_checkins_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        requestCityChannel.setDescription(mContext.getString(R.string.automatic_checkins_channel_description));
        mInternalNotifManager.createNotificationChannel(requestCityChannel);

        NotificationChannel requestCitiesChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_REQUEST_CITY),
            mContext.getString(R.string.city_suggestions_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        requestCitiesChannel.setDescription(mContext.getString(R.string.city_suggestions_channel_description));
        mInternalNotifManager.createNotificationChannel(requestCitiesChannel);

        NotificationChannel manuallyGeneratedChannel = new NotificationChannel(
            convertToChannelId(TYPE_NOTIF_MANUALLY_GENERATED),
            mContext.getString(R.string.tailored_content_title),
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
        manuallyGeneratedChannel.setDescription(mContext.getString(R.string.tailored_content_channel_description));
        mInternalNotifManager.createNotificationChannel(manuallyGeneratedChannel);

        NotificationChannel videoCompressionChannel = new NotificationChannel(
                convertToChannelId(TYPE_NOTIF_VIDEO_COMPRESSION),
                mContext.getString(R.string.file_compression_title),
                android.app.NotificationManager.IMPORTANCE_DEFAULT);
        videoCompressionChannel.setDescription(mContext.getString(R.string.file_compression_description));
        mInternalNotifManager.createNotificationChannel(videoCompressionChannel);
    }

    /**
     * Below O this always returns true; from O on, the channel must exist and must not be set to
     * IMPORTANCE_NONE.
     */
    public boolean isNotificationChannelActive(int notifType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        NotificationChannel channel = mInternalNotifManager.getNotificationChannel(convertToChannelId(notifType));
        // A channel that was never created counts as inactive. This covers types without a
        // channel, such as 2 and 3.
        return channel != null && channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Below Android N, notifications cannot be bundled into groups, so
     * postBundleSummaryNotification posts each one as its own summary and the untrack and clear
     * callbacks skip cancelling summaries.
     */
    public boolean isUsingLegacyNotifications() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Package-level access for collaborators in this package that need the same store the manager
     * clears on cancellation.
     */
    MessageNotificationDataStore getMessageNotificationDataStore() {
        return mMessageNotificationDataStore;
    }

    /**
     * Entry point for bundle-driven types; it queues the work and returns at once, so the
     * notification appears later on a pool thread. If shutdown() ran earlier, a new pool is
     * created first.
     */
    public void createNotification(int notificationType, Bundle extras) {
        if (mExecutor.isShutdown()) {
            startup();
        }
        mExecutor.execute(() -> handleNotificationCreation(notificationType, extras));
    }

    /**
     * Runs on a pool thread, and nothing is posted while logged out. Types not in the switch, such
     * as 11, 12 and 1000, are ignored here; automatic check-in and city request have their own
     * public methods. shouldTriggerSyncOnCreate stays false for message, reply and manual types.
     */
    private void handleNotificationCreation(int notificationType, Bundle extras) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }

        boolean shouldTriggerSyncOnCreate = false;
        switch (notificationType) {
            case TYPE_NOTIF_NEW_MESSAGE: {
                // New message, which means we're creating a brand-new notification.
                createNewMessageNotification(extras);
                break;
            }

            case TYPE_NOTIF_MESSAGE_REPLY_SUCCESS:
            // Both reply outcomes repost the existing message notification under id
            // TYPE_NOTIF_NEW_MESSAGE and the channel's tag, so the shown code never posts a
            // notification with id 2 or 3.
            case TYPE_NOTIF_MESSAGE_REPLY_FAILURE: {
                // This is an existing notification, so we're updating that particular notification.
                updateMessageNotification(extras);
                break;
            }

            case TYPE_NOTIF_NEW_PARTICIPANT: {
                shouldTriggerSyncOnCreate = createNewParticipantNotification(extras);
                break;
            }

            case TYPE_NOTIF_NEW_REVEAL: {
                shouldTriggerSyncOnCreate = createNewRevealNotification(extras);
                break;
            }

            case TYPE_NOTIF_MESSAGE_VOTE: {
                shouldTriggerSyncOnCreate = createNewMessageVoteNotification(extras);
                break;
            }

            case TYPE_NOTIF_NEW_CHANNEL_INVITE: {
                shouldTriggerSyncOnCreate = createChannelInviteNotification(extras);
                break;
            }

            case TYPE_NOTIF_CONTACT_REQUEST:
            case TYPE_NOTIF_NEW_CONTACT: {
                shouldTriggerSyncOnCreate = createContactChangeNotification(extras);
                break;
            }

            case TYPE_NOTIF_CONTACT_INTRODUCTION: {
                shouldTriggerSyncOnCreate = createIntroductionNotification(extras);
                break;
            }

            case TYPE_NOTIF_MANUALLY_GENERATED: {
                createManuallyGeneratedNotification(extras);
                break;
            }
        }

        // A successful post triggers a fetch of the latest notifications, but only while the app
        // is visible.
        if (shouldTriggerSyncOnCreate && com.jalmetor.mask.Application.get().isApplicationVisible()) {
            NotificationRetrofitClient.getInstance().fetchLatestNotifications(true, null);
        }
    }

    /**
     * Posts only when PlaceHelper.isHere says the message's place is the current place; otherwise
     * the message is dropped without a notification. A null channel returns early, since the tag
     * is built from the channel id. The builder receives the whole bundle and the shared data
     * store, and the result goes out with a group summary under the channel's tag.
     */
    private void createNewMessageNotification(Bundle extras) {
        TempAnonymousPostItem item = extras.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        TempChannel channel = extras.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL");
        if (channel == null) {
            return;
        }

        if (PlaceHelper.isHere(new PlaceIdentifier(item.mPlaceId, item.mPlaceType))) {
            // We're currently at this location.
            // Construct the new-message notification.
            NotificationCompat.Builder builder =
                new MessageNotificationBuilder(mContext, mMessageNotificationDataStore, mVibratePattern, extras).builder();

            // Attach the notification.
            postBundleSummaryNotification(builder, generateNewMessageTagForChannel(channel), TYPE_NOTIF_NEW_MESSAGE_GROUP_TAG, TYPE_NOTIF_NEW_MESSAGE, "new_message_notification_tags");
        }
    }

    /**
     * Reposts under the same tag and id that createNewMessageNotification used, so the system
     * replaces the shown notification in place; unlike creation, there is no place check, no
     * summary and no tracking update.
     */
    private void updateMessageNotification(Bundle extras) {
        TempChannel channel = extras.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL");
        mInternalNotifManager.notify(
            generateNewMessageTagForChannel(channel),
            TYPE_NOTIF_NEW_MESSAGE,
            new MessageNotificationBuilder(mContext, mMessageNotificationDataStore, mVibratePattern, extras).build());
    }

    /**
     * Posts only when four things hold: the entity is a stored contact, the 8 bit is set in its
     * relationship state, there is a current place, and the incoming check-in equals it; any miss
     * returns false, so no sync is triggered. The fixed id 4 with no tag means a newer participant
     * notification replaces the older one.
     */
    private boolean createNewParticipantNotification(Bundle extras) {
        TempAnonymousEntity entity = extras.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        TempCheckIn checkIn = extras.getParcelable("com.jalmetor.EXTRA_CHECKIN");

        TempCheckIn currentCheckIn = PlaceHelper.getCurrentPlace(1);
        Contact contact = Contact.findOneByGlobalId(DatabaseManager.getInstance(), entity.mId);
        if (contact == null || (contact.getMyRelationshipState() & 8) == 0 || currentCheckIn == null || checkIn == null || !checkIn.equals(currentCheckIn)) {
            return false;
        }

        // Set up the notification title and description.
        String description = mContext.getString(R.string.notification_participant, contact.getFirstName(), PlaceHelper.getPlaceNameForChat(currentCheckIn));

        // Construct the pending intent when the notification is tapped.
        PendingIntent intent = PendingIntent.getActivity(
            mContext,
            TYPE_NOTIF_NEW_PARTICIPANT,
            new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", TYPE_NOTIF_NEW_PARTICIPANT)
                .putExtra("com.jalmetor.EXTRA_CHECKIN", currentCheckIn),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_NEW_PARTICIPANT))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setSmallIcon(R.drawable.mask_icon_notification)
            .setColor(Color.parseColor("#66ccff"))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setContentTitle(PlaceHelper.getPlaceNameForChat(currentCheckIn))

            // Set add'l pieces of data.
            .setLargeIcon(createCircularIconFromUriString(mContext, contact.getImageUrl(), R.drawable.mask_stock_photo, true))
            .setContentText(description)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        // Attach the newly created notification.
        mInternalNotifManager.notify(TYPE_NOTIF_NEW_PARTICIPANT, builder.build());
        return true;
    }

    /**
     * Shows what a participant has newly revealed compared with what the local database already
     * stored for them, and adds a reciprocate action while the user has not shared the same pieces
     * back. A missing check-in maps to the empty place identifier before the lookup.
     */
    private boolean createNewRevealNotification(Bundle extras) {
        TempAnonymousEntity entity = extras.getParcelable("com.jalmetor.EXTRA_ENTITY");
        TempCheckIn checkIn = extras.getParcelable("com.jalmetor.EXTRA_CHECKIN");
        TempChannel channel = extras.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL");

        PlaceIdentifier identifier;
        if (checkIn == null) {
            identifier = PlaceIdentifier.createEmptyIdentifier();
        } else {
            identifier = checkIn.getIdentifier();
        }


        ChatParticipant database_participant = ChatParticipant.findOneByGlobalId(DatabaseManager.getInstance(), entity.mId, identifier);
        // Returns false when the participant is unknown, when no new bits arrived, or when the
        // user is not at that place. Example: an incoming mTheirFlag of 6 against a stored 2 gives
        // 6 & ~2 = 4, so there is something new; a stored 6 gives 0, and nothing is shown.
        if (database_participant == null || (entity.mTheirFlag & ~database_participant.getTheirFlag()) == 0 || !PlaceHelper.isHere(identifier)) {
            return false;
        }

        TempCheckIn currentCheckIn = PlaceHelper.getCurrentPlace(identifier);
        int revealedInformationFlag = entity.mTheirFlag & ~database_participant.getTheirFlag(); // Mask out old info and just hone in on what's new.

        // Fabricate a TempAnonymousEntity object from the ChatParticipant object.
        TempAnonymousEntity theirUpdatedParticipant = new TempAnonymousEntity(database_participant);
        // Overwriting mTheirFlag with only the new bits means the reciprocate service receives the
        // difference, not the participant's full set.
        theirUpdatedParticipant.mTheirFlag = revealedInformationFlag;

        // Set up the notification title and description.
        String title = (channel == null || TextUtils.isEmpty(channel.mUserFriendlyName)) ? (PlaceHelper.isAnywherePlaceIdentifier(identifier) ? mContext.getString(R.string.new_reveal_title) : PlaceHelper.getPlaceNameForChat(currentCheckIn)) : ChannelHelper.getDisplayName(channel);
        // An empty name falls back to the two_dashes string, which is then formatted into
        // notification_reveal together with the FlagHelper text for the new bits.
        String description = TextUtils.isEmpty(database_participant.getUserFriendlyName()) ? mContext.getString(R.string.two_dashes) : database_participant.getUserFriendlyName();
        description = mContext.getString(R.string.notification_reveal, description, FlagHelper.getRevealedInformationFromFlag(mContext, revealedInformationFlag, null, null));

        // Construct the pending intent when the notification is tapped.
        PendingIntent tap_intent = PendingIntent.getActivity(
            mContext,
            TYPE_NOTIF_NEW_REVEAL,
            new Intent(mContext, MainActivity.class)
                .setData(channel == null ? null : Uri.parse(channel.toLink()))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", TYPE_NOTIF_NEW_REVEAL)
                .putExtra("com.jalmetor.mask.EXTRA_CHANNEL", channel),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_NEW_REVEAL))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setColor(Color.parseColor("#66ccff"))
            .setSmallIcon(R.drawable.mask_icon_notification)
            .setContentTitle(title)

            // Set add'l pieces of data.
            .setLargeIcon(createCircularIconFromUriString(mContext, database_participant.getImageUrl(), R.drawable.mask_stock_photo, true))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setContentText(description)
            .setContentIntent(tap_intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
            .setGroup(REVEAL_NOTIFICATION_GROUP_KEY);

        // Reciprocate state. The phone flag (8) is left out when we have no phone number of our own.
        boolean reciprocatePhone = (revealedInformationFlag & 8) > 0 && TextUtils.isEmpty(Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId()).getPhoneNumber());
        // Counts as reciprocated when every new bit is already in mMyFlag, after dropping the 8
        // bit if reciprocatePhone holds, or when a personal relationship exists. Example: new bits
        // 12, mMyFlag 4, reciprocatePhone true gives 12 & ~4 & ~8 = 0, so no action is added; with
        // reciprocatePhone false it gives 8, and the action appears.
        boolean hasReciprocated = (revealedInformationFlag & ~theirUpdatedParticipant.mMyFlag & ~(reciprocatePhone ? 8 : 0)) <= 0 || database_participant.doesPersonalRelationshipExist();

        if (!hasReciprocated) {
            // The user has not yet reciprocated the contact information.  Attach the action.
            int flag = revealedInformationFlag &
                ~theirUpdatedParticipant.mMyFlag &
                ~(reciprocatePhone ? 8 : 0);

            // Android ignores extras when it matches PendingIntents, so the channel link set as
            // data is what keeps intents for different channels apart. Under FLAG_UPDATE_CURRENT,
            // a later reveal for the same link rewrites the extras of the existing PendingIntent.
            Intent reciprocateIntent = new Intent(mContext, ReciprocateNotificationRevealService.class)
                .setData(channel == null ? null : Uri.parse(channel.toLink()))
                .putExtra("com.jalmetor.EXTRA_ENTITY", theirUpdatedParticipant)
                .putExtra("com.jalmetor.mask.EXTRA_FLAG", flag)
                .putExtra("com.jalmetor.EXTRA_CHECKIN", currentCheckIn)
                .putExtra("com.jalmetor.mask.EXTRA_CHANNEL", channel);

            builder.addAction(
                R.drawable.icn_notification_action_reveal,
                mContext.getString(R.string.reciprocate_title),
                PendingIntent.getService(mContext, ACTION_REQ_CODE_RECIPROCATE_REVEAL, reciprocateIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }

        // Attach the newly created notification.
        postBundleSummaryNotification(builder, generateNewRevealTagForChannel(channel), TYPE_NOTIF_NEW_REVEAL_GROUP_TAG, TYPE_NOTIF_NEW_REVEAL, "new_reveal_notification_tags");
        return true;
    }

    /**
     * Builds a like or dislike notice on the user's own message; a positive EXTRA_TOTAL counts as
     * a like, and zero or a negative total as a dislike. The wording depends on whether the author
     * name is numeric, whether the message's place is the current one or the anywhere place,
     * whether the channel is private messaging, and the attachment type.
     */
    private boolean createNewMessageVoteNotification(Bundle extras) {
        TempAnonymousPostItem interestingMessageItem = extras.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        TempAnonymousEntity author = extras.getParcelable("com.jalmetor.EXTRA_ENTITY");
        TempCheckIn checkIn = extras.getParcelable("com.jalmetor.EXTRA_CHECKIN");
        TempChannel channel = extras.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL");
        boolean isLike = extras.getInt("com.jalmetor.EXTRA_TOTAL") > 0;

        boolean isAnywhere = PlaceHelper.isAnywherePlaceIdentifier(checkIn.getIdentifier());
        boolean isLocationMatchingTheirMessage = PlaceHelper.isHere(checkIn.getIdentifier());

        // Setup the display for the notification.
        String authorDebug = author.mName.trim();
        // Author display: an empty name, or a numeric name at the anywhere place, becomes the
        // two_dashes string; a numeric name elsewhere becomes the notification_visitor_at text
        // with the place name; any other name is shown trimmed.
        if (TextUtils.isEmpty(authorDebug) || (NumberUtil.isNumber(authorDebug) && isAnywhere)) {
            authorDebug = mContext.getString(R.string.two_dashes);
        } else {
            if (NumberUtil.isNumber(authorDebug)) {
                authorDebug = mContext.getString(R.string.notification_visitor_at, author.mName.trim(), PlaceHelper.getPlaceNameForChat(checkIn));
            }
        }

        // True when the message is at the current place or at the anywhere place; then the channel
        // display name and the "in" wording are used, otherwise the place name and the "at"
        // wording.
        boolean isLikeAttachedToChatroom = (isLocationMatchingTheirMessage || isAnywhere) ? true : false;
        String placeDisplay = null;
        if (isLikeAttachedToChatroom) {
            placeDisplay = ChannelHelper.getDisplayName(channel);
        } else {
            placeDisplay = PlaceHelper.getPlaceNameForChat(checkIn);
        }

        String typeDisplay;
        // A plain text message quotes its content; an attachment is described by its type instead,
        // and the default branch covers images and any type not listed.
        if (interestingMessageItem.mAttachment == null) {
            // Channel type 2 is a direct message.
            if (channel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING) {
                typeDisplay = mContext.getString(R.string.your_direct_message, interestingMessageItem.mContent);
            } else {
                typeDisplay = mContext.getString(isLikeAttachedToChatroom ? R.string.your_message_in : R.string.your_message_at, placeDisplay, interestingMessageItem.mContent);
            }
        } else {
            boolean isDirectMessage = channel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING;
            String phrase = mContext.getString(isLikeAttachedToChatroom ? R.string.in : R.string.at);
            switch (interestingMessageItem.mAttachment.getAttachmentType()) {
                case Constants.AttachmentType.VIDEO: { // Video
                    if (isDirectMessage) {
                        typeDisplay = mContext.getString(R.string.a_video_you_sent_them);
                    } else {
                        typeDisplay = mContext.getString(R.string.your_video_preposition, phrase, placeDisplay);
                    }
                    break;
                }

                case Constants.AttachmentType.VOICE_NOTE: { // Voice note
                    if (isDirectMessage) {
                        typeDisplay = mContext.getString(R.string.a_voice_note_you_sent_them);
                    } else {
                        typeDisplay = mContext.getString(R.string.your_voice_note_preposition, phrase, placeDisplay);
                    }
                    break;
                }

                case Constants.AttachmentType.AUDIO: { // Audio file
                    if (isDirectMessage) {
                        typeDisplay = mContext.getString(R.string.an_audio_file_you_sent_them);
                    } else {
                        typeDisplay = mContext.getString(R.string.your_audio_file_preposition, phrase, placeDisplay);
                    }
                    break;
                }

                case Constants.AttachmentType.FILE: { // File
                    if (isDirectMessage) {
                        typeDisplay = mContext.getString(R.string.a_file_you_sent_them);
                    } else {
                        typeDisplay = mContext.getString(R.string.your_file_preposition, phrase, placeDisplay);
                    }
                    break;
                }

                default: {
                    if (isDirectMessage) {
                        typeDisplay = mContext.getString(R.string.an_image_you_sent_them);
                    } else {
                        typeDisplay = mContext.getString(R.string.your_image_preposition, phrase, placeDisplay);
                    }
                    break;
                }
            }
        }

        // A dislike leaves out the author, matching the empty image string passed for the large
        // icon below, which skips the download and falls back to the stock photo.
        String notificationMessage = isLike ? mContext.getString(R.string.someone_liked_message, authorDebug, typeDisplay) : mContext.getString(R.string.someone_disliked_message, typeDisplay);

        // Construct the pending intent when the notification is tapped.
        PendingIntent intent = PendingIntent.getActivity(
            mContext,
            TYPE_NOTIF_MESSAGE_VOTE,
            new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", TYPE_NOTIF_MESSAGE_VOTE)
                .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", interestingMessageItem),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_MESSAGE_VOTE))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setColor(Color.parseColor("#66ccff"))
            .setSmallIcon(R.drawable.mask_icon_notification)
            .setContentTitle(mContext.getString(isLike ? R.string.notification_new_message_like : R.string.notification_new_message_dislike))

            // Set add'l pieces of data.
            .setLargeIcon(createCircularIconFromUriString(mContext, isLike ? author.mImage : "", R.drawable.mask_stock_photo, true))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setContentText(notificationMessage)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage));

        // Attach the newly created notification.
        mInternalNotifManager.notify(TYPE_NOTIF_MESSAGE_VOTE, builder.build());
        return true;
    }

    /**
     * Posts only when the invite's place is the current place. At the anywhere place, the
     * description uses group-chat wording with just the channel name. At a real place it uses
     * channel wording with the place name, plus a passcode-protected marker and the passcode
     * itself when one is set. The large icon is the channel avatar clipped to a rounded rectangle,
     * with a stock image chosen by the channel's place type as the fallback.
     */
    private boolean createChannelInviteNotification(Bundle extras) {
        TempCheckIn checkIn = extras.getParcelable("com.jalmetor.EXTRA_CHECKIN");
        TempChannel channel = extras.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL");
        String passcode = extras.getString("com.jalmetor.EXTRA_TEMP_PASSWORD");
        if (!PlaceHelper.isHere(checkIn.getIdentifier())) {
            return false;
        }

        // Construct the pending intent when the notification is tapped.
        PendingIntent intent = PendingIntent.getActivity(
            mContext,
            TYPE_NOTIF_NEW_CHANNEL_INVITE,
            new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.mask.EXTRA_CHANNEL", channel)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", TYPE_NOTIF_NEW_CHANNEL_INVITE),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Check if the place is an all-places-place or not.
        boolean isAnywhere = PlaceHelper.isAnywherePlaceIdentifier(checkIn.getIdentifier());

        // Setup the display for the notification.
        String passcodeDebug = TextUtils.isEmpty(passcode) ? " " : " " + mContext.getString(R.string.passcode_protected) + " ";
        // Example: with no passcode, passcodeDebug is a single space and the last argument is
        // empty, so only the name and the place fill the template; with a passcode, the first slot
        // carries the passcode_protected text and the last slot the passcode_title_colon text
        // holding the passcode.
        String description = isAnywhere ? mContext.getString(R.string.youve_been_invited_to_the_group_chat, channel.mUserFriendlyName) : mContext.getString(R.string.youve_been_invited_to_the_channel_in, passcodeDebug, channel.mUserFriendlyName, PlaceHelper.getPlaceNameForChat(checkIn), TextUtils.isEmpty(passcode) ? "" : " " + mContext.getString(R.string.passcode_title_colon, passcode));

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_NEW_CHANNEL_INVITE))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setColor(Color.parseColor("#66ccff"))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setSmallIcon(R.drawable.mask_icon_notification)

            // Set add'l pieces of data.
            .setLargeIcon(createRoundedRectIconFromUriString(mContext, channel.mAvatar, getStockChannelImageResource(channel.getPlaceIdentifier()), true))
            .setContentTitle(mContext.getString(isAnywhere ? R.string.new_group_chat_invite_title : R.string.new_channel_invite_title))
            .setContentText(description)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        // Attach the newly created notification.
        mInternalNotifManager.notify(TYPE_NOTIF_NEW_CHANNEL_INVITE, builder.build());
        return true;
    }

    /**
     * The EXTRA_NOTIFICATION_TYPE string picks the kind: "request", in any letter case, gives a
     * request notification with accept and decline actions, and any other value gives a
     * new-contact notification with no actions.
     */
    private boolean createContactChangeNotification(Bundle extras) {
        TempEntity entity = extras.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");

        String notificationType = extras.getString("com.jalmetor.EXTRA_NOTIFICATION_TYPE");
        // Example: "Request" maps to id 8 and friend_request_desc, and "accepted" maps to id 9 and
        // new_friend_desc; the chosen id is also the channel id source and the tap PendingIntent's
        // request code.
        int notificationId = notificationType.equalsIgnoreCase("request") ? TYPE_NOTIF_CONTACT_REQUEST : TYPE_NOTIF_NEW_CONTACT;
        String description = mContext.getString(notificationId == TYPE_NOTIF_CONTACT_REQUEST ? R.string.friend_request_desc : R.string.new_friend_desc, entity.getFullName());

        // Construct the pending intent when the notification is tapped.
        PendingIntent intent = PendingIntent.getActivity(
            mContext,
            notificationId,
            new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", notificationId),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(notificationId))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setColor(Color.parseColor("#66ccff"))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setSmallIcon(R.drawable.mask_icon_notification)

            // Set add'l pieces of data.
            .setLargeIcon(createCircularIconFromUriString(mContext, entity.mImage, R.drawable.mask_stock_photo, true))
            .setContentTitle(mContext.getString(notificationType.equalsIgnoreCase("request") ? R.string.friend_request : R.string.new_friend))
            .setContentText(description)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        // Both actions target ContactRequestResponseService with the entity id, and a boolean that
        // is true for accept and false for decline.
        if (notificationType.equalsIgnoreCase("request")) {
            // Accepting a contact.
            Intent intentAccept = new Intent(mContext, ContactRequestResponseService.class)
                .putExtra("com.jalmetor.EXTRA_ENTITY", entity.getId())
                .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", true);

            builder.addAction(
                R.drawable.ic_done_white_24dp,
                mContext.getString(R.string.accept_title),
                PendingIntent.getService(mContext, ACTION_REQ_CODE_ACCEPT_CONTACT, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT)
            );

            // Declining a contact.
            Intent intentDecline = new Intent(mContext, ContactRequestResponseService.class)
                .putExtra("com.jalmetor.EXTRA_ENTITY", entity.getId())
                .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", false);

            // This request code differs from the accept one because Android ignores extras when
            // matching PendingIntents; with a shared code, FLAG_UPDATE_CURRENT would make both
            // buttons use the decline extras.
            builder.addAction(
                R.drawable.ic_clear_white_24dp,
                mContext.getString(R.string.decline_title),
                PendingIntent.getService(mContext, ACTION_REQ_CODE_DECLINE_CONTACT, intentDecline, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }

        // Attach the newly created notification.
        mInternalNotifManager.notify(notificationId, builder.build());
        return true;
    }

    /**
     * Formats the introducer's full name and the EXTRA_LIST_DATA count into introduction_desc; a
     * missing count reads as 0 through the Bundle.getInt default.
     */
    private boolean createIntroductionNotification(Bundle extras) {
        TempEntity introducer = extras.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        int count = extras.getInt("com.jalmetor.EXTRA_LIST_DATA");
        String description = mContext.getString(R.string.introduction_desc, introducer.getFullName(), count);

        // Construct the pending intent when the notification is tapped.
        PendingIntent intent = PendingIntent.getActivity(
            mContext,
            TYPE_NOTIF_CONTACT_INTRODUCTION,
            new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", TYPE_NOTIF_CONTACT_INTRODUCTION),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_CONTACT_INTRODUCTION))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setColor(Color.parseColor("#66ccff"))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setSmallIcon(R.drawable.mask_icon_notification)
            .setLargeIcon(createCircularIconFromUriString(mContext, introducer.mImage, R.drawable.mask_stock_photo, true))
            .setContentTitle(mContext.getString(R.string.new_introduction))
            .setContentText(description)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        mInternalNotifManager.notify(TYPE_NOTIF_CONTACT_INTRODUCTION, builder.build());
        return true;
    }

    /**
     * Called directly rather than through createNotification, so it runs on the caller's thread
     * and skips the login check. A null place name becomes the a_new_place string in the
     * description and is left out of the title. Otherwise the title is new_checkin_title, the
     * colon string, a space and the name.
     */
    public boolean createAutomaticCheckInNotification() {
        TempCheckIn checkIn = PlaceHelper.getFirstAvailablePlace();
        if (checkIn == null) {
            // No place is available, so there's nothing to notify about.
            return false;
        }

        String placeName = PlaceHelper.getPlaceNameForChat(checkIn);
        String description = mContext.getString(R.string.notification_auto_checkin_desc, placeName == null ? mContext.getString(R.string.a_new_place) : placeName);

        // Construct the pending intent when the notification is tapped.
        PendingIntent intent = PendingIntent.getActivity(
            mContext,
            TYPE_NOTIF_AUTOMATIC_CHECKIN,
            new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_AUTOMATIC_CHECKIN))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setColor(Color.parseColor("#66ccff"))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setSmallIcon(R.drawable.mask_icon_notification)

            // Set add'l pieces of data.
            .setContentTitle(mContext.getString(R.string.new_checkin_title) + (placeName == null ? "" : mContext.getString(R.string.colon) + " " + placeName))
            .setContentText(description)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        // Attach the newly created notification.
        mInternalNotifManager.notify(TYPE_NOTIF_AUTOMATIC_CHECKIN, builder.build());
        return true;
    }

    /**
     * Called directly as well, so it skips the executor and the login check; it posts only when
     * PlaceHelper reports that no places are available.
     */
    public boolean createRequestCityNotification() {
        // If there are available places then don't bother showing the notification.
        if (PlaceHelper.arePlacesAvailable()) {
            return false;
        }

        String description = mContext.getString(R.string.notification_help_community_grow_desc);

        // Construct the pending intent when the notification is tapped.
        PendingIntent intent = PendingIntent.getActivity(
            mContext,
            TYPE_NOTIF_REQUEST_CITY,
            new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", TYPE_NOTIF_REQUEST_CITY),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_REQUEST_CITY))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setColor(Color.parseColor("#66ccff"))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setSmallIcon(R.drawable.mask_icon_notification)

            // Set add'l pieces of data.
            .setContentTitle(mContext.getString(R.string.notification_help_community_grow_title))
            .setContentText(description)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        // Attach the newly created notification.
        mInternalNotifManager.notify(TYPE_NOTIF_REQUEST_CITY, builder.build());
        return true;
    }

    /**
     * Posts a server-authored notification under a fresh tag, so each one stacks instead of
     * replacing the last. The tag also travels in the tap intent. The large icon is omitted when
     * the sender image is empty; otherwise mImage is used as given, without the base prefix. The
     * tag is tracked so clearAllManuallyGeneratedNotifications can cancel it, and receipt is
     * logged to analytics.
     */
    public boolean createManuallyGeneratedNotification(Bundle extras) {
        TempAppNotification notification = extras.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        // Example: at 123456 ms the tag is "TAG_MANUALLY_GENERATED-123456"; two calls in the same
        // millisecond would share a tag, and the second would replace the first.
        String tag = String.format(Locale.US, TYPE_NOTIF_MANUALLY_GENERATED_TAG_FORMAT, System.currentTimeMillis());

        // Construct the pending intent when the notification is tapped.
        Intent intent = new Intent(mContext, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", TYPE_NOTIF_MANUALLY_GENERATED)
            .putExtra("com.jalmetor.EXTRA_NOTIFICATION_TAG", tag)
            .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", notification);

        // Ensure that the intent is different every time by appending a dummy query parameter.
        intent.setData(Uri.parse(notification.mClickUrl)
            .buildUpon()
            .appendQueryParameter("time", String.valueOf(System.currentTimeMillis()))
            .build());

        // Every manual notification uses request code 13 with FLAG_CANCEL_CURRENT, so only the
        // time-stamped data URI keeps a newer notification from cancelling an older one's tap
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, TYPE_NOTIF_MANUALLY_GENERATED, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Construct the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, convertToChannelId(TYPE_NOTIF_MANUALLY_GENERATED))
            .setCategory(NotificationCompat.CATEGORY_PROMO)
            .setColor(Color.parseColor("#66ccff"))
            .setLights(Color.parseColor("#66ccff"), 1000, 500)
            .setSmallIcon(R.drawable.mask_icon_notification)

            // Set add'l pieces of data.
            .setLargeIcon(TextUtils.isEmpty(notification.mSenderEntity.mImage) ? null : createCircularIconFromUriString(mContext, notification.mSenderEntity.mImage, R.drawable.mask_stock_photo, false))
            .setContentTitle(notification.mTitle)
            .setContentText(notification.mContent)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVibrate(mVibratePattern)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.mContent));

        // Attach the newly created notification.
        mInternalNotifManager.notify(tag, TYPE_NOTIF_MANUALLY_GENERATED, builder.build());
        // Tracking happens after notify, so the stored tag always names a notification that was
        // posted.
        trackManuallyGeneratedNotification(tag);

        // Log that the sponsored content was received.
        AnalyticsManager.getInstance().logSponsoredContentReceived(notification);
        return true;
    }

    /**
     * Below N, the notification itself is flagged as the group summary and posted under its
     * per-channel tag. On N and later, the child is built first, and the same builder then becomes
     * a minimum-priority summary with no delete intent or category. The summary is posted under
     * summaryTag with the same id, followed by the child. In both cases the child tag is recorded
     * under legacyTrackingTag for later cancellation.
     */
    private void postBundleSummaryNotification(NotificationCompat.Builder builder, String tag, String summaryTag, int type, String legacyTrackingTag) {
        if (isUsingLegacyNotifications()) {
            Notification notification = builder.setGroupSummary(true).build();
            mInternalNotifManager.notify(tag, type, notification);
        } else {
            // This must be built before setGroupSummary changes the shared builder; building it
            // afterwards would turn the child into a summary as well.
            Notification notification = builder.build();

            Notification summary = builder.setGroupSummary(true)
                .setDeleteIntent(null)
                .setCategory(null)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

            // The summary and the child share the type id and differ only by tag, so posting for a
            // second channel replaces the one summary and adds a second child.
            mInternalNotifManager.notify(summaryTag, type, summary);
            mInternalNotifManager.notify(tag, type, notification);
        }

        trackNotification(legacyTrackingTag, tag, type);
    }

    /**
     * Walks every group key and cancels its ids; cancelNotification expands the message, reveal
     * and manual ids into their tracked tags.
     */
    public void removeAllNotifications() {
        int notificationGroupTypeCount = sGroupNotifMapping.size();
        for (int i = 0; i < notificationGroupTypeCount; i++) {
            removeNotificationsInGroup(sGroupNotifMapping.keyAt(i));
        }
    }

    /**
     * An unknown group key gets null from the SparseArray and is ignored.
     */
    public void removeNotificationsInGroup(int notificationGroupType) {
        List<Integer> integerList = getNotificationIdsFromGroup(notificationGroupType);
        if (integerList == null) {
            return;
        }

        for (Integer id: integerList) {
            cancelNotification(id);
        }
    }

    private List<Integer> getNotificationIdsFromGroup(int key) {
        return sGroupNotifMapping.get(key);
    }

    /**
     * A null tag makes the message and reveal routes in cancelNotification clear every tracked
     * tag; for other ids, Android's cancel with a null tag is the same as cancelling by id alone.
     */
    public void cancelNotification(int notificationId) {
        cancelNotification(null, notificationId);
    }

    /**
     * The manual id clears every tracked manual tag, whatever tag is passed; the message and
     * reveal ids cancel one tag, or all tracked tags when the tag is null; any other id is a plain
     * system cancel.
     */
    public void cancelNotification(String tag, int notificationId) {
        // We need to intercept the cancellation of a manually generated notification and
        // clear all manually generated notifications instead.
        if (notificationId == TYPE_NOTIF_MANUALLY_GENERATED) {
            clearAllManuallyGeneratedNotifications();
        }

        // Clear all new message notifications.
        else if (notificationId == TYPE_NOTIF_NEW_MESSAGE) {
            if (tag == null) {
                clearAllNewMessageNotifications();
                // Message cancellations also drop the stored message data, for all tags or for
                // this one, keeping the data store in step with what is shown.
                mMessageNotificationDataStore.removeAllNotificationMessages();
            } else {
                mInternalNotifManager.cancel(tag, notificationId);
                // Untracking after the cancel lets the callback remove the group summary once the
                // last tracked message tag is gone.
                untrackSpecificNewMessageNotification(tag, notificationId);
                mMessageNotificationDataStore.removeNotificationMessages(tag);
            }
        }

        // New reveal notification.
        else if (notificationId == TYPE_NOTIF_NEW_REVEAL) {
            if (tag == null) {
                clearAllNewRevealNotifications();
            } else {
                mInternalNotifManager.cancel(tag, notificationId);
                untrackSpecificNewRevealNotification(tag, notificationId);
            }
        }

        else {
            mInternalNotifManager.cancel(tag, notificationId);
        }
    }

    /**
     * Manual notifications have no summary, so their tags go straight into their own tracking key
     * without passing through postBundleSummaryNotification.
     */
    private void trackManuallyGeneratedNotification(String tag) {
        trackNotification("manual_generic_notification_tags", tag, TYPE_NOTIF_MANUALLY_GENERATED);
    }

    /**
     * Read-modify-write of a JSON object in preferences that maps tag to id; put overwrites an
     * existing tag, so reposting channel 42 keeps one entry. It is synchronized because up to five
     * pool threads may post at once. apply updates the in-memory preferences at once, so the next
     * read sees the change. A stored string that fails to parse drops the update.
     */
    private synchronized void trackNotification(String trackingKey, String tag, int id) {
        com.jalmetor.mask.Application application = com.jalmetor.mask.Application.get();
        try {
            String sequence = application.getPreferences().getString(trackingKey, null);
            JSONObject object = sequence == null ? new JSONObject() : new JSONObject(sequence);
            object.put(tag, id);

            // Save the notification.
            application.getPreferences().edit().putString(trackingKey, object.toString()).apply();
        } catch (JSONException ignored) { /* no-op */ }
    }

    /**
     * Removes one message tag and, on N and later, cancels the message group summary once no
     * tracked message tags remain.
     */
    public void untrackSpecificNewMessageNotification(String tag, int id) {
        untrackSpecificTrackedNotification("new_message_notification_tags", tag, id, () -> {
            if (!isUsingLegacyNotifications()) {
                mInternalNotifManager.cancel(TYPE_NOTIF_NEW_MESSAGE_GROUP_TAG, TYPE_NOTIF_NEW_MESSAGE);
            }
        });
    }

    /**
     * Same as the message variant, but for the reveal tracking key and the reveal summary.
     */
    public void untrackSpecificNewRevealNotification(String tag, int id) {
        untrackSpecificTrackedNotification("new_reveal_notification_tags", tag, id, () -> {
            if (!isUsingLegacyNotifications()) {
                mInternalNotifManager.cancel(TYPE_NOTIF_NEW_REVEAL_GROUP_TAG, TYPE_NOTIF_NEW_REVEAL);
            }
        });
    }

    /**
     * Passes no callback, since manual notifications have no summary to cancel.
     */
    public void untrackSpecificManuallyGeneratedNotification(String tag, int id) {
        untrackSpecificTrackedNotification("manual_generic_notification_tags", tag, id, null);
    }

    /**
     * The tag is removed only when its stored id equals id, so a tag recorded under another id
     * stays. onEmpty runs whenever the object ends up empty, including when it was already empty
     * and nothing matched. A missing or empty preference string does nothing. Example: {"A":5}
     * with ("A",5) saves {} and runs onEmpty; with ("A",1) nothing is saved, and onEmpty does not
     * run.
     */
    public void untrackSpecificTrackedNotification(String trackingKey, String tag, int id, Runnable onEmpty) {
        com.jalmetor.mask.Application application = com.jalmetor.mask.Application.get();
        try {
            String sequence = application.getPreferences().getString(trackingKey, null);
            if (!TextUtils.isEmpty(sequence)) {
                JSONObject object = new JSONObject(sequence);
                if (!object.isNull(tag) && object.getInt(tag) == id) {
                    // We found a match.  Remove the target tag from the list.
                    object.remove(tag);

                    // Save the notification.
                    application.getPreferences().edit().putString(trackingKey, object.toString()).apply();
                }

                 if (object.length() == 0) {
                    // The notification tracking data set is currently empty.  If there's anything to run, run it.
                    if (onEmpty != null) {
                        onEmpty.run();
                    }
                 }
            }
        } catch (JSONException ignored) { /* no-op */ }
    }

    /**
     * Cancels every tracked message tag and, on N and later, the message summary.
     */
    public void clearAllNewMessageNotifications() {
        clearAllTrackedNotification("new_message_notification_tags", () -> {
            if (!isUsingLegacyNotifications()) {
                mInternalNotifManager.cancel(TYPE_NOTIF_NEW_MESSAGE_GROUP_TAG, TYPE_NOTIF_NEW_MESSAGE);
            }
        });
    }

    public void clearAllNewRevealNotifications() {
        clearAllTrackedNotification("new_reveal_notification_tags", () -> {
            if (!isUsingLegacyNotifications()) {
                mInternalNotifManager.cancel(TYPE_NOTIF_NEW_REVEAL_GROUP_TAG, TYPE_NOTIF_NEW_REVEAL);
            }
        });
    }

    public void clearAllManuallyGeneratedNotifications() {
        clearAllTrackedNotification("manual_generic_notification_tags", null);
    }

    /**
     * Cancels each tracked tag with its stored id and removes it through the key iterator, which
     * on Android's org.json also removes the entry from the object itself, so an empty object gets
     * saved. onEmpty and the save run only if at least one entry was removed; a stored "{}" leaves
     * the summary alone.
     */
    private void clearAllTrackedNotification(String legacyTag, Runnable onEmpty) {
        com.jalmetor.mask.Application application = com.jalmetor.mask.Application.get();
        try {
            String sequence = application.getPreferences().getString(legacyTag, null);
            if (!TextUtils.isEmpty(sequence)) {
                JSONObject object = new JSONObject(sequence);
                Iterator<String> keys = object.keys();

                boolean saveUpdatedList = false;
                while (keys.hasNext()) {
                    String tag = keys.next();
                    mInternalNotifManager.cancel(tag, object.getInt(tag));

                    // Remove this notification from the array.
                    keys.remove();
                    saveUpdatedList = true;
                }

                if (saveUpdatedList) {
                    if (onEmpty != null) {
                        onEmpty.run();
                    }
                    application.getPreferences().edit().putString(legacyTag, object.toString()).apply();
                }
            }
        } catch (JSONException ignored) { /* no-op */ }
    }

    /**
     * Zero-pads to at least three digits under the US locale: 1 becomes "001", 13 becomes "013"
     * and 1000 stays "1000". These strings are the registered channel ids, so registration and
     * posting must both go through this method.
     */
    public static String convertToChannelId(int notifType) {
        return String.format(Locale.US, "%03d", notifType);
    }

    /**
     * channel must be non-null; id 42 gives "TAG_NEW_MESSAGE_CHANNEL-42".
     */
    public static String generateNewMessageTagForChannel(TempChannel channel) {
        return String.format(Locale.US, TYPE_NOTIF_NEW_MESSAGE_TAG_FORMAT, channel.mId);
    }

    /**
     * A null channel maps to the shared chatroom tag, so chatroom reveals replace one another
     * while each channel gets its own tag.
     */
    public static String generateNewRevealTagForChannel(TempChannel channel) {
        return channel == null ? TYPE_NOTIF_NEW_REVEAL_CHATROOM_TAG : String.format(Locale.US, TYPE_NOTIF_NEW_REVEAL_CHANNEL_TAG_FORMAT, channel.mId);
    }

    /**
     * Chooses the group-chat stock art for the anywhere place and the channel stock art otherwise;
     * it is the fallback icon for channel invites.
     */
    static int getStockChannelImageResource(PlaceIdentifier identifier) {
        return PlaceHelper.isAnywherePlaceIdentifier(identifier) ? R.drawable.group_chat_stock_image_thumbnail_dark : R.drawable.channel_stock_image_thumbnail_dark;
    }

    /**
     * With prependBaseUri true, the result of Constants.mediaUrl is placed before uri; with false,
     * uri is used as given.
     */
    static Bitmap createCircularIconFromUriString(Context context, String uri, int resourceId, boolean prependBaseUri) {
        return createLargeIconFromUriString(context, uri, resourceId, prependBaseUri, BITMAP_MODIFICATION_CIRCLE);
    }

    static Bitmap createRoundedRectIconFromUriString(Context context, String uri, int resourceId, boolean prependBaseUri) {
        return createLargeIconFromUriString(context, uri, resourceId, prependBaseUri, BITMAP_MODIFICATION_ROUNDED_RECT);
    }

    /**
     * Tries the download first, falls back to the bundled resource at icon size, then clips. The
     * source is recycled after clipping, so only the returned clipped copy may be used.
     * BITMAP_MODIFICATION_NONE matches no case and returns the bitmap unclipped. If even the
     * resource fails to load, null is returned, and the notification gets no large icon.
     */
    private static Bitmap createLargeIconFromUriString(Context context, String uri, int resourceId, boolean prependBaseUri, @BitmapModification int modification) {
        Bitmap bitmap = null;
        // An empty uri skips the network entirely; this is how the dislike path reaches the stock
        // resource.
        if (!uri.isEmpty()) {
            bitmap = readBitmapFromUri((prependBaseUri ? Constants.mediaUrl("https://cdn.example/") : "") + uri);
        }

        if (bitmap == null) {
            // Fall back to the bundled resource.
            bitmap = BitmapLoader.getBitmapFromAsset(resourceId, 0, new int[]{LARGE_ICON_DIMENSION, LARGE_ICON_DIMENSION});
        }

        if (bitmap != null) {
            switch (modification) {
                case BITMAP_MODIFICATION_CIRCLE: {
                    Bitmap circularBitmap = BitmapLoader.createCircularClip(bitmap);
                    // Recycling frees the source pixels, so it has to wait until
                    // createCircularClip has returned its copy.
                    bitmap.recycle();
                    return circularBitmap;
                }

                case BITMAP_MODIFICATION_ROUNDED_RECT: {
                    Bitmap roundRectBitmap = BitmapLoader.createRoundedRectClip(bitmap);
                    bitmap.recycle();
                    return roundRectBitmap;
                }
            }
        }

        // If we reached here, the bitmap was somehow null, or we didn't add in our custom
        // bitmap modifications.
        return bitmap;
    }

    /**
     * Blocking download on the calling thread, scaled to about icon size. A first connection reads
     * only the dimensions, and BitmapLoader works out inSampleSize from them and
     * LARGE_ICON_DIMENSION. A second connection then decodes with that sample size, because the
     * first stream has been consumed. Any failure, whether a bad URL, a network error or a decode
     * error, is printed and returns null, which sends the caller to the fallback resource.
     */
    static Bitmap readBitmapFromUri(String uri) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            // Decode the bitmap dimensions.
            in = new URL(uri).openConnection().getInputStream();

            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapLoader.getBitmapDimensions(in, options);

            // Calculate the inSampleSize for later.
            options.inSampleSize = BitmapLoader.calculateInSampleSize(options, LARGE_ICON_DIMENSION, LARGE_ICON_DIMENSION);

            // Now finally decode the bitmap.
            options.inJustDecodeBounds = false;

            // The bounds pass has already read from the first stream, so it is closed and a new
            // connection is opened for the real decode.
            in.close();
            in = new URL(uri).openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(in, null, options);

            // Setting in to null after closing stops the finally block from closing it a second
            // time.
            in.close();
            in = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Lets lint limit the modification parameter to the three BITMAP_MODIFICATION values; it has
     * no effect at run time.
     */
    @IntDef({BITMAP_MODIFICATION_NONE, BITMAP_MODIFICATION_CIRCLE, BITMAP_MODIFICATION_ROUNDED_RECT})
    private @interface BitmapModification {}
}
