/*
 * Wraps the channel endpoints of a REST backend in a singleton that sends each request through
 * Retrofit and then mirrors the reply into the local database. A typical method builds a JSON or
 * query body, enqueues a call on the private ChannelService interface, and in the success callback
 * passes the returned channel JSON to saveChannel. saveChannel writes it through a QueryTask,
 * tells ChatroomChannelCoordinator of the change and only then calls the caller's handler. Methods
 * that take an icon Uri first turn it into an uploadable file and delete that file once the
 * request finishes either way. Subscription changes, invitations made at creation and subscriber
 * removals also notify the chatroom through NotificationRetrofitClient, while renames and
 * subscriptions post a local refresh message.
 */
package com.jalmetor.mask.net;

import android.net.Uri;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.ChannelSubscriptionQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.database.writers.WriteCompletionListener;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.RetrofitResponseHandlers.GenericResponseHandler;
import com.jalmetor.mask.net.RetrofitResponseHandlers.JSONResponseHandler;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Kept as an eagerly created singleton, so every caller shares one ChannelService proxy. Results
 * come back through GenericResponseHandler or JSONResponseHandler. Any handler argument may be
 * null, and each callback checks for that before using it.
 */
public class ChannelRetrofitClient extends BaseRetrofitClient{

    /**
     * Created when the class is first initialised, so the constructor below, and the Retrofit
     * proxy it builds, run once.
     */
    private static ChannelRetrofitClient ourInstance = new ChannelRetrofitClient();

    public static ChannelRetrofitClient getInstance() {
        return ourInstance;
    }

    /**
     * Private, so ourInstance is the only instance. It reads mRetrofit, which is not declared here
     * and so comes from BaseRetrofitClient. That field must already be set when this body runs,
     * because Retrofit.create builds the ChannelService proxy from it.
     */
    private ChannelRetrofitClient() {
        mChannelService = mRetrofit.create(ChannelService.class);
    }

    /**
     * The Retrofit-generated implementation of ChannelService. It is assigned only in the
     * constructor and used by every request method.
     */
    private ChannelService mChannelService;

    /**
     * Entry point for a new standard channel. With no icon it goes straight to the private
     * overload. Otherwise the image is first prepared by generateFileRequestBody, and that call's
     * listener either continues the request or reports failure.
     */
    public void createChannel(final TempCheckIn checkIn, final Map<String, Object> params, final Uri iconToUpload,
                              final GenericResponseHandler<TempChannel> responseHandler){
        if (iconToUpload == null){
            // The cast selects the private TransferableFile overload; a bare null would match both
            // createChannel signatures.
            createChannel(checkIn, params, (TransferableFile) null, responseHandler);
        }else{
            AttachmentResource fileToUpload = AttachmentResource.createImageAttachmentResource(iconToUpload);
            generateFileRequestBody(fileToUpload, new GenerateFileRequestBodyListener() {
                @Override
                public void onFileRequestBodyGenerated(TransferableFile file) {
                    createChannel(checkIn, params, file, responseHandler);
                }

                @Override
                public void onFileRequestBodyFailed() {
                    // A failed file preparation reaches the caller as a failure with status 0, an
                    // empty message and an empty JSONObject, and no request is sent.
                    if (responseHandler!=null) {
                        responseHandler.onFailure(0, "", new JSONObject());
                    }
                }
            });
        }
    }

    /**
     * Sends the multipart create request. params becomes the JSON part, and the place id and type
     * derived from checkIn overwrite any keys of the same name already in params.
     */
    private void createChannel(final TempCheckIn checkIn, final Map<String, Object> params, TransferableFile iconToUpload,
                              final GenericResponseHandler<TempChannel> responseHandler) {
        try {
            JSONObject jsonParams = new JSONObject(params);
            jsonParams.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            jsonParams.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            RequestBody iconFile = null;
            if (iconToUpload != null) {
                // The part is built from the prepared file and its media type. When iconToUpload
                // is null the part stays null, and Retrofit leaves a null part out of the
                // multipart body.
                iconFile = RequestBody.create(iconToUpload.getMediaType(), iconToUpload.getFile());
            }
            // The call is enqueued, so this method returns at once and the anonymous handler runs
            // when Retrofit delivers the reply.
            mChannelService.createStandardChannel(iconFile, convertToRequestBody(jsonParams))
                    .enqueue(new BaseCallback(new JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The new channel is built with Channel.createNewChannel against the
                            // DatabaseManager rather than through saveChannel. The TempChannel
                            // wraps that Channel object instead of the raw JSON.
                            JSONObject channelJson = response.optJSONObject("channel");
                            TempChannel channel = new TempChannel(Channel.createNewChannel(DatabaseManager.getInstance(), channelJson, null, true));
                            // Invited entities are announced to the chatroom only when the reply
                            // lists at least one id. The passcode is read back from the original
                            // params, so the caller must store it there as a String or leave it
                            // out.
                            if (!JSONUtil.isEmpty(response.optJSONArray("invited_entity_ids"))){
                                NotificationRetrofitClient.getInstance()
                                        .notifyChatroomOfChannelInvite(channel, (String) params.get("passcode"), checkIn, response.optJSONArray("invited_entity_ids"));
                            }
                            if (responseHandler != null) {
                                responseHandler.onSuccess(channel);
                            }
                            // The temporary icon is removed only after the handler has run, on
                            // this success path and on the failure path below alike.
                            if (iconToUpload != null) {
                                iconToUpload.deleteIfNeeded();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error, JSONObject data) {
                            if (responseHandler != null) {
                                responseHandler.onFailure(statusCode, error, data);
                            }
                            if (iconToUpload != null) {
                                iconToUpload.deleteIfNeeded();
                            }
                        }
                    }));
        } catch (JSONException e){

        }
    }

    /**
     * Opens or reuses a one-to-one conversation with recipientId at the given place. A newly
     * created channel arrives under the conversation key, not channel, and is stored through
     * Channel.createNewChannel.
     */
    public void createDirectMessageChannel(PlaceIdentifier placeIdentifier, long recipientId, final GenericResponseHandler<TempChannel> responseHandler){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("place_id", placeIdentifier.getPlaceId());
            jsonObject.put("place_type", placeIdentifier.getPlaceType());
            jsonObject.put("recipient_id", recipientId);
            mChannelService.createDirectMessageChannel(convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(new JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            JSONObject channelJson = response.optJSONObject("conversation");
                            Channel channel = Channel.createNewChannel(DatabaseManager.getInstance(), channelJson, null, true);
                            if (responseHandler != null){
                                responseHandler.onSuccess(new TempChannel(channel));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error, JSONObject data) {
                            // Status 59 carries an already existing conversation in "data"
                            if (statusCode == ErrorCodes.CONVERSATION_ALREADY_EXISTS && !data.isNull("data")){
                                JSONObject channelJson = data.optJSONObject("data");
                                saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                                    @Override
                                    public void onWriteComplete(TempChannel channel) {
                                        if (responseHandler!=null){
                                            // The channel handed over here is the one the server
                                            // returned inside data, after it has been written
                                            // locally.
                                            responseHandler.onSuccess(channel);
                                        }
                                    }
                                });
                            } else{
                                if (responseHandler!=null){
                                    responseHandler.onFailure(statusCode, error, data);
                                }
                            }
                        }
                    }));
        } catch (JSONException e){

        }
    }

    /**
     * Fetches channels for one chatroom place. Putting both place_id and place_type into params is
     * what makes fetchChannels treat the result as belonging to a single place.
     */
    public void fetchChatroomChannels(PlaceIdentifier placeIdentifier,
                                      double[] lastMessageSendTimes, JSONResponseHandler responseHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("place_id", placeIdentifier.getPlaceId());
        params.put("place_type", placeIdentifier.getPlaceType());
        fetchChannels(params, lastMessageSendTimes, responseHandler);
    }

    /**
     * Fetches channels around a coordinate. With only lat and lon in params, fetchChannels records
     * the result as a nearby fetch.
     */
    public void fetchNearbyChannels(LatLng coordinate, double[] lastMessageSendTimes, JSONResponseHandler responseHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("lat", coordinate.latitude);
        params.put("lon", coordinate.longitude);
        fetchChannels(params, lastMessageSendTimes, responseHandler);
    }

    /**
     * Shared by both fetch entry points. params is sent as query parameters, and
     * lastMessageSendTimes becomes a message_time_range[] parameter repeated once per element, so
     * {10.0, 20.0} is sent as two values. On success the fetch time is stored first, then channels
     * and their last messages are written. The handler sees the raw response only after that write
     * completes.
     */
    private void fetchChannels(final Map<String, Object> params, double[] lastMessageSendTimes,
                               final JSONResponseHandler responseHandler){
        // Decided from the keys, not from which entry point was used: both place keys must be
        // present, otherwise the call counts as nearby.
        final boolean messagesFromSamePlace = params.containsKey("place_id") && params.containsKey("place_type");
        mChannelService.fetchChannels(params, lastMessageSendTimes)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Taken from the server reply rather than the device clock; optLong yields
                        // 0 when the key is missing.
                        long requestCompletionTime = response.optLong("request_completion_time");
                        if (messagesFromSamePlace) {
                            // Rebuilt from params, so the (long) cast needs the stored place_id to
                            // be a Long, and place_type must be a String.
                            PlaceIdentifier placeIdentifier = new PlaceIdentifier((long) params.get("place_id"), (String) params.get("place_type"));
                            ChatroomChannelCoordinator.getInstance().updateChatroomChannelsLastFetchTime(placeIdentifier, requestCompletionTime);
                        } else{
                            ChatroomChannelCoordinator.getInstance().updateNearbyChannelsLastFetchTime(requestCompletionTime);
                        }
                        // Either array may be absent. optJSONArray then gives null, and that null
                        // is passed to updateChannels as is.
                        final JSONArray channelsJson = response.optJSONArray("channels");
                        final JSONArray messagesJson = response.optJSONArray("last_channel_messages");

                        // The same place flag is passed to updateChannels. The caller's handler is
                        // chained on the QueryTask's completion listener, so it runs after the
                        // write.
                        QueryTask.build(() -> ChannelQueries.Update.updateChannels(channelsJson, messagesJson, messagesFromSamePlace))
                                .async(true)
                                .notifyTables(true)
                                .writeCompletionListener(tables -> {
                                    if (responseHandler != null) {
                                        responseHandler.onSuccess(response);
                                    }
                                })
                                .run();
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Refreshes one channel by id. A reply without a channel object is treated as the channel no
     * longer existing.
     */
    public void fetchChannel(final long channelId, final boolean forceDefaultIfMissing, final GenericResponseHandler<TempChannel> responseHandler){
        mChannelService.fetchChannel(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        if (channelJson == null){
                            // The local row is deleted, and the coordinator is told of the
                            // deletion only when forceDefaultIfMissing is true. The handler then
                            // gets null instead of a channel, so callers must accept a null
                            // success value.
                            QueryTask.build(() -> ChannelQueries.Delete.deleteChannel(channelId))
                                    .async(true)
                                    .notifyTables(true)
                                    .writeCompletionListener(tables -> {
                                        if (forceDefaultIfMissing) {
                                            ChatroomChannelCoordinator.getInstance().handleChannelDeletion(channelId);
                                        }
                                        if (responseHandler != null) {
                                            responseHandler.onSuccess(null);
                                        }
                                    })
                                    .run();
                        } else {
                            saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                                @Override
                                public void onWriteComplete(TempChannel channel) {
                                            if (responseHandler != null) {
                                                responseHandler.onSuccess(channel);
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Same icon handling as the public createChannel. No Uri goes straight to the private
     * overload; otherwise the prepared file is passed on. A preparation failure is reported as
     * status 0 and no request is sent.
     */
    public void updateChannel(final long channelId, final Map<String, Object> params, Uri iconToUpload,
                              final GenericResponseHandler<TempChannel> responseHandler){
        if (iconToUpload == null){
            updateChannel(channelId, params, (TransferableFile) null, responseHandler);
        }else{
            AttachmentResource fileToUpload = AttachmentResource.createImageAttachmentResource(iconToUpload);
            generateFileRequestBody(fileToUpload, new GenerateFileRequestBodyListener() {
                @Override
                public void onFileRequestBodyGenerated(TransferableFile file) {
                    updateChannel(channelId, params, file, responseHandler);
                }

                @Override
                public void onFileRequestBodyFailed() {
                    if (responseHandler!=null) {
                        responseHandler.onFailure(0, "", new JSONObject());
                    }
                }
            });
        }
    }

    /**
     * Sends the multipart update. Unlike createChannel it adds no place fields, and new
     * JSONObject(params) throws no checked exception, so no try block is needed.
     */
    private void updateChannel(long channelId, final Map<String, Object> params, final TransferableFile iconToUpload,
                               final GenericResponseHandler<TempChannel> responseHandler){
        RequestBody iconFile = null;
        if (iconToUpload != null) {
            iconFile = RequestBody.create(iconToUpload.getMediaType(), iconToUpload.getFile());
        }
        mChannelService.updateChannel(channelId, iconFile, convertToRequestBody(new JSONObject(params)))
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                            @Override
                            public void onWriteComplete(TempChannel channel) {
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(channel);
                                }
                                // A content refresh is posted whenever params contains a name key,
                                // whatever its value. Other edits only update the stored channel.
                                if (params.containsKey("name")){
                                    refreshChannelContent(channel);
                                }
                                // The temporary icon is deleted only after the local write and the
                                // handler have run, and also on failure.
                                if (iconToUpload != null) {
                                    iconToUpload.deleteIfNeeded();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(statusCode, error, data);
                        }
                        if (iconToUpload != null) {
                            iconToUpload.deleteIfNeeded();
                        }
                    }
                }));
    }

    /**
     * Marks the channel as viewed. The request has no body, and the server's updated channel is
     * stored through saveChannel before the handler is called.
     */
    public void updateViewedTime(long channelId, final GenericResponseHandler<TempChannel> responseHandler){
        mChannelService.updateViewedTime(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                            @Override
                            public void onWriteComplete(TempChannel channel) {
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(channel);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Sends the read receipt value as a JSON body. Nothing is written locally, and the raw reply
     * is handed on unchanged.
     */
    public void updateReadReceipt(long channelId, double readReceipt, final JSONResponseHandler responseHandler){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("read_receipt", readReceipt);
            mChannelService.updateReadReceipt(channelId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(new JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (responseHandler != null){
                                responseHandler.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error, JSONObject data) {
                            if (responseHandler != null){
                                responseHandler.onFailure(statusCode, error, data);
                            }
                        }
                    }));
        } catch (JSONException e){

        }
    }

    /**
     * Stores the returned channel, so the local copy reflects the setting the server sent back
     * rather than the value sent.
     */
    public void updateChannelNotificationSetting(long channelId, int notificationSetting, final GenericResponseHandler<TempChannel> responseHandler){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notification_setting", notificationSetting);
            mChannelService.updateChannelNotificationSetting(channelId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(new JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            JSONObject channelJson = response.optJSONObject("channel");
                            saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                                @Override
                                public void onWriteComplete(TempChannel channel) {
                                    if (responseHandler != null) {
                                        responseHandler.onSuccess(channel);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, String error, JSONObject data) {
                            if (responseHandler != null){
                                responseHandler.onFailure(statusCode, error, data);
                            }
                        }
                    }));
        } catch (JSONException e){

        }
    }

    /**
     * Posts the passcode for checking. Only a success reply stores the returned channel; a
     * rejected passcode reaches the handler through onFailure with the server's status and data.
     */
    public void verifyChannelPasscode(final long channelId, String passcode, final GenericResponseHandler<TempChannel> responseHandler){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("passcode", passcode);
            mChannelService.verifyChannelPasscode(channelId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(new JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            JSONObject channelJson = response.optJSONObject("channel");
                            saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                                @Override
                                public void onWriteComplete(TempChannel channel) {
                                    if (responseHandler != null) {
                                        responseHandler.onSuccess(channel);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, String error, JSONObject data) {
                            if (responseHandler != null){
                                responseHandler.onFailure(statusCode, error, data);
                            }
                        }
                    }));
        } catch (JSONException e){

        }
    }

    /**
     * Invites a list of ids together with the channel passcode. The result is the list of ids the
     * server reports as invited, which need not match invitedIds.
     */
    public void sendInvitations(long channelId, List<Long> invitedIds, String passcode,
                                final GenericResponseHandler<List<Long>> responseHandler){
        try {
            JSONObject jsonObject = new JSONObject();
            // JSONArray's collection constructor turns the List<Long> into a JSON array of
            // numbers.
            jsonObject.put("ids", new JSONArray(invitedIds));
            jsonObject.put("passcode", passcode);
            mChannelService.sendInvitations(channelId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(new JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (responseHandler != null){
                                // This local list shadows the invitedIds parameter and holds only
                                // what the reply lists. A missing invited_ids array gives an empty
                                // list, and optLong turns a non-numeric entry into 0. The list is
                                // built only when a handler exists.
                                List<Long> invitedIds = new ArrayList<>();
                                JSONArray idsJson = response.optJSONArray("invited_ids");
                                if (idsJson!=null) {
                                    for (int i = 0; i < idsJson.length(); i++) {
                                        invitedIds.add(idsJson.optLong(i));
                                    }
                                }
                                responseHandler.onSuccess(invitedIds);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error, JSONObject data) {
                            if (responseHandler != null){
                                responseHandler.onFailure(statusCode, error, data);
                            }
                        }
                    }));
        } catch (JSONException e){

        }
    }

    /**
     * Declines an invitation. The returned channel is always saved first, and what follows depends
     * on its access type.
     */
    public void declineChannelInvitation(final long channelId, final GenericResponseHandler<TempChannel> responseHandler){
        mChannelService.declineChannelInvitation(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                            @Override
                            public void onWriteComplete(TempChannel channel) {
                                // The channel was saved before this check, so for this access type
                                // the coordinator receives handleChannelChange first and then
                                // handleChannelDeletion, and the handler gets null. Other access
                                // types keep the channel and return it.
                                if (channel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PRIVATE) {
                                    // Access type 3: remove the local copy of the channel
                                    QueryTask.build(() -> ChannelQueries.Delete.deleteChannel(channelId))
                                            .async(true)
                                            .notifyTables(true)
                                            .writeCompletionListener(tables -> {
                                                ChatroomChannelCoordinator.getInstance().handleChannelDeletion(channelId);
                                                if (responseHandler != null) {
                                                    responseHandler.onSuccess(null);
                                                }
                                            })
                                            .run();
                                } else{
                                    if (responseHandler != null) {
                                        responseHandler.onSuccess(channel);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null){
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Subscribes the current user. After the channel is saved, the chatroom of the channel's own
     * place is notified, the handler runs, and then a message and participant refresh is posted.
     */
    public void subscribeToChannel(final long channelId, final GenericResponseHandler<TempChannel> responseHandler){
        mChannelService.subscribeToChannel(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                            @Override
                            public void onWriteComplete(TempChannel channel) {
                                NotificationRetrofitClient.getInstance()
                                        .notifyChatroomOfChannelSubscriptionChange(channel, new TempCheckIn(channel.mPlaceId, channel.mPlaceType), true);
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(channel);
                                }
                                refreshChannelContent(channel);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null){
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Follows the same flow as subscribeToChannel, with the notification flag set to false. A
     * channel of the private access type is also removed locally, and the handler then receives
     * null with no refresh posted. Other channels are returned and then refreshed.
     */
    public void unsubscribeFromChannel(final long channelId, final GenericResponseHandler<TempChannel> responseHandler){
        mChannelService.unsubscribeFromChannel(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                            @Override
                            public void onWriteComplete(TempChannel channel) {
                                NotificationRetrofitClient.getInstance()
                                        .notifyChatroomOfChannelSubscriptionChange(channel, new TempCheckIn(channel.mPlaceId, channel.mPlaceType), false);
                                if (channel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PRIVATE) {
                                    // Access type 3: remove the local copy of the channel
                                    QueryTask.build(() -> ChannelQueries.Delete.deleteChannel(channelId))
                                            .async(true)
                                            .notifyTables(true)
                                            .writeCompletionListener(tables -> {
                                                ChatroomChannelCoordinator.getInstance().handleChannelDeletion(channelId);
                                                if (responseHandler != null) {
                                                    responseHandler.onSuccess(null);
                                                }
                                            })
                                            .run();
                                } else{
                                    if (responseHandler != null) {
                                        responseHandler.onSuccess(channel);
                                    }
                                    refreshChannelContent(channel);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null){
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * The path segment is a conversation id. The returned channel replaces the local copy through
     * saveChannel before the handler runs.
     */
    public void archiveConversation(final long channelId, final GenericResponseHandler<TempChannel> responseHandler){
        mChannelService.archiveConversation(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                            @Override
                            public void onWriteComplete(TempChannel channel) {
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(channel);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null){
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Same flow as archiveConversation, against the restores endpoint.
     */
    public void restoreConversation(final long channelId, final GenericResponseHandler<TempChannel> responseHandler){
        mChannelService.restoreConversation(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject channelJson = response.optJSONObject("channel");
                        saveChannel(channelJson, new WriteCompletionListener<TempChannel>() {
                            @Override
                            public void onWriteComplete(TempChannel channel) {
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(channel);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null){
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Removes another subscriber from the channel. On success the deletion of the local
     * subscription row is started without a completion listener, so the chatroom notification and
     * the handler do not wait for that write to finish.
     */
    public void removeSubscriberFromChannel(final long channelId, final TempCheckIn checkIn, final long subscriberId,
                                            final JSONResponseHandler responseHandler){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("subscriber_id", subscriberId);
            mChannelService.removeSubscriberFromChannel(channelId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(new JSONResponseHandler() {
                        @Override
                        public void onSuccess(final JSONObject response) {
                            // Arrays.asList wraps the single id because deleteSubscription takes a
                            // list of subscriber ids.
                            QueryTask.build(() -> ChannelSubscriptionQueries.Delete.deleteSubscription(Arrays.asList(subscriberId), channelId))
                                    .async(true)
                                    .notifyTables(true)
                                    .run();
                            // The notification uses the channel id, check-in and subscriber id
                            // passed in, not anything read from the reply.
                            NotificationRetrofitClient.getInstance()
                                    .notifyChatroomOfChannelSubscriptionRemoval(channelId, checkIn, subscriberId);
                            if (responseHandler != null){
                                responseHandler.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error, JSONObject data) {
                            if (responseHandler != null){
                                responseHandler.onFailure(statusCode, error, data);
                            }
                        }
                    }));
        } catch (JSONException e){

        }
    }

    /**
     * Deletes the channel on the server, then locally. The coordinator and handler are told only
     * after the local delete, and the handler receives null, not the server reply.
     */
    public void deleteChannel(final long channelId, final JSONResponseHandler responseHandler){
        mChannelService.deleteChannel(channelId)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        QueryTask.build(() -> ChannelQueries.Delete.deleteChannel(channelId))
                                .async(true)
                                .notifyTables(true)
                                .writeCompletionListener(tables -> {
                                    ChatroomChannelCoordinator.getInstance().handleChannelDeletion(channelId);
                                    if (responseHandler != null) {
                                        responseHandler.onSuccess(null);
                                    }
                                })
                                .run();
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null){
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Searches channels at the chat place derived from checkIn. channel_type is sent only when
     * given, while match_purpose is always sent.
     */
    public void searchChannels(final String searchQuery, boolean matchPurpose, Integer channelType, TempCheckIn checkIn, final GenericResponseHandler<String> responseHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
        params.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
        params.put("query", searchQuery);
        params.put("match_purpose", matchPurpose);
        if (channelType != null) {
            params.put("channel_type", channelType);
        }
        mChannelService.searchChannels(params)
                .enqueue(new BaseCallback(new JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // An empty query reads popular_channels and any other query reads
                        // matching_channels, so a search for "" yields popular channels.
                        // searchQuery must be non-null here, or isEmpty throws.
                        final JSONArray channelsJson = response.optJSONArray(searchQuery.isEmpty() ? "popular_channels" : "matching_channels");
                        QueryTask.build(() -> ChannelQueries.Update.updateChannels(channelsJson))
                                .async(true)
                                .notifyTables(true)
                                .writeCompletionListener(tables -> {
                                    if (responseHandler != null) {
                                        // The handler receives the query string, not the channels,
                                        // which this method only writes through updateChannels.
                                        responseHandler.onSuccess(searchQuery);
                                    }
                                })
                                .run();
                    }

                    @Override
                    public void onFailure(int statusCode, String error, JSONObject data) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(statusCode, error, data);
                        }
                    }
                }));
    }

    /**
     * Retrofit endpoint declarations. Every call returns a raw ResponseBody, and callers receive
     * it by wrapping a JSONResponseHandler in BaseCallback.
     */
    private interface ChannelService {

        /**
         * The part name embeds a closing quote and a filename, so the Content-Disposition header
         * Retrofit writes carries name file_0 plus filename file_0.jpg. The JSON params travel as
         * a second part named string.
         */
        @Multipart
        @POST("api/chatrooms/channels/standard")
        Call<ResponseBody> createStandardChannel(@Part("file_0\"; filename=\"file_0.jpg\"") RequestBody file,
                                                 @Part("string") RequestBody params);

        @POST("api/chatrooms/channels/conversation")
        Call<ResponseBody> createDirectMessageChannel(@Body RequestBody params);

        /**
         * Both the QueryMap entries and the array go into the URL query string, with the array
         * repeated once per element.
         */
        @GET("api/chatrooms/channels")
        Call<ResponseBody> fetchChannels(@QueryMap Map<String, Object> params,
                                         @Query("message_time_range[]") double[] lastMessageSendTimes);

        @GET("api/chatrooms/channels/{channelId}")
        Call<ResponseBody> fetchChannel(@Path("channelId") long channelId);

        /**
         * Same two-part layout as createStandardChannel, addressed by channel id.
         */
        @Multipart
        @POST("api/chatrooms/channels/{channelId}")
        Call<ResponseBody> updateChannel(@Path("channelId") long channelId,
                                         @Part("file_0\"; filename=\"file_0.jpg\"") RequestBody file,
                                         @Part("string") RequestBody params);

        @PUT("api/chatrooms/channels/{channelId}/viewings")
        Call<ResponseBody> updateViewedTime(@Path("channelId") long channelId);

        @PUT("api/chatrooms/channels/{channelId}/read_receipts")
        Call<ResponseBody> updateReadReceipt(@Path("channelId") long channelId, @Body RequestBody params);

        @PUT("api/chatrooms/channels/{channelId}/notification_settings")
        Call<ResponseBody> updateChannelNotificationSetting(@Path("channelId") long channelId, @Body RequestBody params);

        @POST("api/chatrooms/channels/{channelId}/credentials")
        Call<ResponseBody> verifyChannelPasscode(@Path("channelId") long channelId, @Body RequestBody params);

        @PUT("api/chatrooms/channels/{channelId}/invitations")
        Call<ResponseBody> sendInvitations(@Path("channelId") long channelId, @Body RequestBody params);

        @PUT("api/chatrooms/channels/{channelId}/invitations/declines")
        Call<ResponseBody> declineChannelInvitation(@Path("channelId") long channelId);

        @PUT("api/chatrooms/channels/{channelId}/subscriptions")
        Call<ResponseBody> subscribeToChannel(@Path("channelId") long channelId);

        @PUT("api/chatrooms/channels/{channelId}/unsubscriptions")
        Call<ResponseBody> unsubscribeFromChannel(@Path("channelId") long channelId);

        /**
         * These two routes take conversationId in the path under a conversation prefix, unlike the
         * other id-based routes.
         */
        @PUT("api/chatrooms/channels/conversation/{conversationId}/archives")
        Call<ResponseBody> archiveConversation(@Path("conversationId") long conversationId);

        @PUT("api/chatrooms/channels/conversation/{conversationId}/restores")
        Call<ResponseBody> restoreConversation(@Path("conversationId") long conversationId);

        @PUT("api/chatrooms/channels/{channelId}/removals")
        Call<ResponseBody> removeSubscriberFromChannel(@Path("channelId") long channelId, @Body RequestBody params);

        @DELETE("api/chatrooms/channels/{channelId}")
        Call<ResponseBody> deleteChannel(@Path("channelId") long channelId);

        @GET("api/chatrooms/channels/search")
        Call<ResponseBody> searchChannels(@QueryMap Map<String, Object> params);
    }

    /**
     * Shared tail of the replies that return one channel. The single object is wrapped in an array
     * because updateChannels takes a list. After the write, the TempChannel is built from the same
     * JSON rather than read back from the database. handleChannelChange then runs before the given
     * listener, so callers observe the coordinator already updated.
     */
    private void saveChannel(final JSONObject channelJson, final WriteCompletionListener<TempChannel> writeCompletionListener){
        final JSONArray jsonArray = new JSONArray();
        jsonArray.put(channelJson);
        QueryTask.build(() -> ChannelQueries.Update.updateChannels(jsonArray))
                .async(true)
                .notifyTables(true)
                .writeCompletionListener(tables -> {
                    TempChannel channel = new TempChannel(channelJson);
                    ChatroomChannelCoordinator.getInstance().handleChannelChange(channel);
                    if (writeCompletionListener!=null){
                        writeCompletionListener.onWriteComplete(channel);
                    }
                })
                .run();
    }

    /**
     * Asks chat screens to reload both messages and participants for the channel. The two update
     * flags are combined with a bitwise OR into one update_type value. The message is obtained
     * with no Handler target, has MSG_REFRESH_CHAT as what and the args map as obj, and is sent
     * through ApplicationMessageCenter.
     */
    private void refreshChannelContent(TempChannel channel){
        Map<String, Object> args = new HashMap<>();
        args.put("update_type", ChatroomContentCoordinator.UPDATE_MESSAGE | ChatroomContentCoordinator.UPDATE_PARTICIPANT);
        args.put("checkin_identifier", channel.getPlaceIdentifier());
        args.put("channel_id", channel.mId);
        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_REFRESH_CHAT, args));
    }
}
