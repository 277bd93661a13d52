/*
 * Sends the app's chat, channel, contact and introduction notifications to the server as JSON POST
 * bodies, and pulls the latest notifications down into the local database. Every notify method
 * builds its payload on top of createDefaultNotificationJSONObject, adds its own fields, converts
 * it with convertToRequestBody and enqueues it with a BaseCallback that has no handler, so the
 * caller never sees the result. A JSONException while building a payload is swallowed and nothing
 * is sent. Fetching works out a time range from the newest stored notification, then parses the
 * response on the application executor inside one database transaction. After parsing, it hands
 * the response to the caller on the main thread.
 */
package com.jalmetor.mask.net;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.analytics.AnalyticsManager;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AppNotification;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.RetrofitResponseHandlers.JSONResponseHandler;
import com.jalmetor.mask.notifications.AppNotificationParser;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class NotificationRetrofitClient extends BaseRetrofitClient {

    /**
     * Eager singleton, built when the class loads; every caller shares this one instance and its
     * service proxy.
     */
    private static NotificationRetrofitClient ourInstance = new NotificationRetrofitClient();

    public static final String CONTACT_REQUEST = "request";
    public static final String CONTACT_ACCEPT = "accept";
    public static final String CONTACT_REMOVE = "remove";
    public static final String CONTACT_BLOCK = "block";

    /**
     * Retrofit proxy created once in the constructor; each request method below goes through it.
     */
    private NotificationService mNotificationService;

    public static NotificationRetrofitClient getInstance() {
        return ourInstance;
    }

    private NotificationRetrofitClient() {
        super();
        // Retrofit generates the implementation from the annotations on NotificationService, and
        // resolves the relative paths against the base URL set up by BaseRetrofitClient, whose
        // constructor must run first to set mRetrofit.
        mNotificationService = mRetrofit.create(NotificationService.class);
    }

    /**
     * One method per server endpoint. Every POST takes a prebuilt JSON body, and the single GET
     * takes the time range as a repeated query parameter.
     */
    private interface NotificationService {
        @POST("api/notifications/chatters")
        Call<ResponseBody> notifyChatroomOfContentChange(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/messages/votes")
        Call<ResponseBody> notifyChatroomOfMessageVote(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/messages/deletions")
        Call<ResponseBody> notifyChatroomOfDeletedMessage(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/channels/invites")
        Call<ResponseBody> notifyChatroomOfChannelInvite(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/channels/updates")
        Call<ResponseBody> notifyChatroomOfUpdatedChannel(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/channels/subscriptions")
        Call<ResponseBody> notifyChatroomOfChannelSubscriptionChange(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/channels/removals")
        Call<ResponseBody> notifyChatroomOfChannelSubscriptionRemoval(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/channels/deletions")
        Call<ResponseBody> notifyChatroomOfDeletedChannel(@Body RequestBody jsonObject);

        @POST("api/notifications/chatters/locations/deletions")
        Call<ResponseBody> notifyChatroomOfDeletedGeneratedLocations(@Body RequestBody jsonObject);

        @POST("api/notifications/contacts")
        Call<ResponseBody> notifyContact(@Body RequestBody jsonObject);

        /**
         * Retrofit expands the array into repeated parameters, so {5000, -1} becomes
         * time_range[]=5000&time_range[]=-1. A null array leaves the parameter out entirely.
         */
        @GET("api/entities/notifications")
        Call<ResponseBody> fetchNotifications(@Query("time_range[]") long[] queryParams);

        @POST("api/notifications/introductions")
        Call<ResponseBody> notifyIntroductees(@Body RequestBody jsonObject);
    }

    /**
     * Posts a new chat message as update_type 1, with channel fields from append, the place id,
     * type and name derived from the check-in, and the recipient account ids.
     */
    public void notifyChatroomOfMessage(TempChannel channel, TempCheckIn checkIn, JSONObject messageJson, JSONArray accountIds) {
        // When the check-in is not suitable for location chat, nothing is built or sent.
        if(!PlaceHelper.isLocationChatAppropriate(checkIn)) {
            return;
        }

        try {
            // append adds channel fields only when a channel is given and the user is logged in;
            // otherwise only device_id is present before the fields below.
            JSONObject json = append(createDefaultNotificationJSONObject(), channel);
            json.put("update_type", 1);
            json.put("message", messageJson);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("place_name", PlaceHelper.getPlaceNameForChat(checkIn));
            json.put("ids", accountIds);
            // The BaseCallback has no handler, so success or failure is not reported back to the
            // caller.
            mNotificationService.notifyChatroomOfContentChange(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONException here.
        }
    }

    /**
     * Announces a check-in or check-out as update_type 2. No channel is appended; the check-in's
     * worldwide flag, creator id and granularity type are copied straight into the payload.
     */
    public void notifyChatroomOfCheckInStatus(TempCheckIn checkIn, boolean checkedIn) {
        if(!PlaceHelper.isLocationChatAppropriate(checkIn)) {
            return;
        }

        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("update_type", 2);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("place_name", PlaceHelper.getPlaceNameForChat(checkIn));
            json.put("worldwide", checkIn.mWorldwide);
            json.put("creator_id", checkIn.mCreatorId);
            json.put("checked_in", checkedIn);
            json.put("granularity_type", checkIn.mGranularityType);
            mNotificationService.notifyChatroomOfContentChange(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONException here.
        }
    }

    /**
     * Sends a reveal as update_type 4 on the same content-change endpoint as messages. It carries
     * the flag, recipient ids and the messageIds object under revealed_flags.
     */
    public void notifyChatroomOfReveal(TempChannel channel, TempCheckIn checkIn, int flag, JSONArray accountIds, JSONObject messageIds) {
        if(!PlaceHelper.isLocationChatAppropriate(checkIn)) {
            return;
        }

        try {
            JSONObject json = append(createDefaultNotificationJSONObject(), channel);
            json.put("update_type", 4);
            json.put("flag", flag);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("place_name", PlaceHelper.getPlaceNameForChat(checkIn));
            json.put("ids", accountIds);
            json.put("revealed_flags", messageIds);
            mNotificationService.notifyChatroomOfContentChange(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONException here.
        }
    }

    /**
     * Mutates parent in place and returns that same object. With a private-messaging channel, it
     * adds channel_id plus direct_message_sender_id set to the current account's entity id. With
     * any other channel type, it adds channel_id plus channel_name set to the user-friendly name.
     * A null channel or a logged-out user leaves parent unchanged.
     */
    private JSONObject append(JSONObject parent, TempChannel channel) throws JSONException {
        if(channel == null || !AccountManager.getInstance().isLoggedIn()) {
            // do nothing. passed in parent json is sufficient.
        } else {
            // append channel id, and the channel name or the direct message sender id
            parent.put("channel_id", channel.mId);
            // Only the private-messaging channel type switches the key; every other type is sent
            // under channel_name.
            String key = channel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING ?
                    "direct_message_sender_id" : "channel_name";
            parent.put(key, key == "direct_message_sender_id" ?
                    AccountManager.getInstance().getEntityId() : channel.mUserFriendlyName);
        }

        return parent;
    }

    /**
     * Unlike the message and reveal methods, there is no chat-appropriateness check here and no
     * place name; the vote details go as a nested object under vote_info.
     */
    public void notifyChatroomOfMessageVote(TempCheckIn checkIn, JSONObject voteInfoJson) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("vote_info", voteInfoJson);
            mNotificationService.notifyChatroomOfMessageVote(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * Identifies the deleted message by message and channel id, scoped to the place derived from
     * the check-in.
     */
    public void notifyChatroomOfDeletedMessage(long messageId, long channelId, TempCheckIn checkIn) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("message_id", messageId);
            json.put("channel_id", channelId);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            mNotificationService.notifyChatroomOfDeletedMessage(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * channel must be non-null, because its fields are read directly and only JSONException is
     * caught. With org.json, a null passcode removes the key, so the payload then has no passcode
     * field.
     */
    public void notifyChatroomOfChannelInvite(TempChannel channel, String channelPasscode, TempCheckIn checkIn, JSONArray accountIds) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("channel_id", channel.mId);
            json.put("channel_name", channel.mUserFriendlyName);
            json.put("channel_image", channel.mAvatar);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("place_name", PlaceHelper.getPlaceNameForChat(checkIn));
            json.put("ids", accountIds);
            json.put("passcode", channelPasscode);
            mNotificationService.notifyChatroomOfChannelInvite(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * update_channel_messages tells the receiver whether the channel's messages are affected as
     * well as the channel itself.
     */
    public void notifyChatroomOfUpdatedChannel(long channelId, TempCheckIn checkIn, boolean updateChannelMessages) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("channel_id", channelId);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("update_channel_messages", updateChannelMessages);
            mNotificationService.notifyChatroomOfUpdatedChannel(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * The subscribe flag is sent as subscribed, true for subscribing and false for leaving.
     */
    public void notifyChatroomOfChannelSubscriptionChange(TempChannel channel, TempCheckIn checkIn, boolean subscribe) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("channel_id", channel.mId);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("subscribed", subscribe);
            mNotificationService.notifyChatroomOfChannelSubscriptionChange(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * Takes the channel id and the removed subscriber's id rather than channel objects.
     */
    public void notifyChatroomOfChannelSubscriptionRemoval(long channelId, TempCheckIn checkIn, long subscriberId) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("channel_id", channelId);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            json.put("subscriber_id", subscriberId);
            mNotificationService.notifyChatroomOfChannelSubscriptionRemoval(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * Sends only the channel id and place; no recipient list is included.
     */
    public void notifyChatroomOfDeletedChannel(long channelId, TempCheckIn checkIn) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("channel_id", channelId);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            mNotificationService.notifyChatroomOfDeletedChannel(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * The caller's array of location ids is sent as-is under location_ids, with no place or
     * check-in context.
     */
    public void notifyChatroomOfDeletedLocations(JSONArray jsonArray) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("location_ids", jsonArray);
            mNotificationService.notifyChatroomOfDeletedGeneratedLocations(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * Sends contactId as recipient_id along with the caller-chosen type string.
     */
    public void notifyContact(long contactId, String type) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("recipient_id", contactId);
            json.put("type", type);
            mNotificationService.notifyContact(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * Wraps the caller's introductees object unchanged under the introductees key.
     */
    public void notifyIntroductees(JSONObject introductees) {
        try {
            JSONObject json = createDefaultNotificationJSONObject();
            json.put("introductees", introductees);
            mNotificationService.notifyIntroductees(convertToRequestBody(json))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // ignore JSONExceptions
        }
    }

    /**
     * Every outgoing payload starts from this object, so each one carries the scoped device id
     * from AnalyticsManager.
     */
    private JSONObject createDefaultNotificationJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id", AnalyticsManager.getInstance().getScopedDeviceId());
        return json;
    }


    /**
     * Asks only for notifications newer than the newest stored one. If that time is 5000, the
     * range is {5000, -1}. When the lookup returns 0, the range stays null and the request has no
     * time filter.
     */
    public void fetchLatestNotifications(boolean markAsNew, JSONResponseHandler responseHandler) {
        long[] timeRangeQueryParam = null;

        long createdAt = AppNotification.getMostRecentNotificationTime(DatabaseManager.getInstance());

        if(createdAt != 0) {
            timeRangeQueryParam = new long[2];
            timeRangeQueryParam[0] = createdAt;
            timeRangeQueryParam[1] = -1;
        }

        fetchNotifications(timeRangeQueryParam, markAsNew, responseHandler);
    }

    /**
     * On success, parsing and storage happen off the calling thread before the caller's handler
     * runs. On failure, the handler is called directly.
     */
    public void fetchNotifications(long[] timeRangeQueryParam, boolean markAsNew, JSONResponseHandler responseHandler) {
        mNotificationService.fetchNotifications(timeRangeQueryParam).enqueue(new BaseCallback(new JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Moves parsing and database writes onto the application's shared executor.
                Application.get().getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Background priority keeps this bulk parse from competing with UI
                        // threads.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().getWritableDatabase();
                        // Groups all writes made through this database handle during parsing into
                        // a single commit.
                        sqLiteDatabase.beginTransaction();

                        try {
                            // optJSONArray yields null when the response has no notifications
                            // array; markAsNew is passed through as given.
                            AppNotificationParser appNotificationParser = new AppNotificationParser(response.optJSONArray("notifications"), markAsNew, true);
                            appNotificationParser.parseNotifications();

                            // Stores the current wall-clock time as the last-save mark; apply
                            // writes preferences asynchronously.
                            Application.get().getPreferences().edit().putLong("app_notifications_last_saved", System.currentTimeMillis()).apply();

                            if (responseHandler != null) {
                                // The handler is posted to the main looper, so the caller's
                                // onSuccess always runs on the main thread, not the executor
                                // thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        responseHandler.onSuccess(response);
                                    }
                                });
                            }

                            // Reached only if parsing and the preference update did not throw;
                            // otherwise endTransaction rolls the writes back.
                            sqLiteDatabase.setTransactionSuccessful();
                        } finally {
                            sqLiteDatabase.endTransaction();
                            // Listeners for app_notification are notified whether the transaction
                            // committed or rolled back.
                            DatabaseManager.getInstance().notifyDataChangeListeners("app_notification");
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject rawResponse) {
                if (responseHandler != null) {
                    responseHandler.onFailure(statusCode, errorMessage, rawResponse);
                }
            }
        }));
    }

}
