/*
 * Each public method turns its arguments into a JSON body or query values, calls the matching
 * CommunicationService endpoint and enqueues the call with a BaseCallback, so the caller's handler
 * hears back on the main thread. Sending a message takes the longest path. An attachment is first
 * prepared into an upload file, and then a multipart POST is made. That POST is tracked in
 * mPendingMessageCalls under the temporary post item id until it finishes or stopSendingMessage
 * cancels it. The outcome is written back to the local post item through asynchronous QueryTasks
 * that notify the tables they change.
 */
package com.jalmetor.mask.net;

import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.RetrofitResponseHandlers.JSONResponseHandler;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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
 * Singleton client for the message endpoints: sending, fetching, voting on and removing messages,
 * and fetching chatroom and nearby content.
 */
public class CommunicationRetrofitClient extends BaseRetrofitClient {

    /**
     * Built eagerly when the class loads; the base constructor has already set mRetrofit to the
     * shared Retrofit before the private constructor below runs.
     */
    private static CommunicationRetrofitClient ourInstance = new CommunicationRetrofitClient();

    public static CommunicationRetrofitClient getInstance() {
        return ourInstance;
    }

    private CommunicationService mCommunicationService;

    /**
     * Message uploads in flight, by the temporary post item id they were sent for, so
     * stopSendingMessage can cancel them.
     */
    private final Map<Long, Call<ResponseBody>> mPendingMessageCalls = new ConcurrentHashMap<>();

    private CommunicationRetrofitClient() {
        // Retrofit generates the implementation of the annotated interface at the end of this
        // class, with each path resolved against the shared base URL.
        mCommunicationService = mRetrofit.create(CommunicationService.class);
    }

    /**
     * Sends a message for the local temporary post item. An attachment is first turned into an
     * upload file, with the temporary id as the request id so the compression can be cancelled.
     * On success the temporary post item becomes the server's message, on failure it is marked
     * failed; a failure to prepare the attachment is reported as status 0. The upload file is
     * released once the handler has run.
     */
    public void sendMessage(final TempCheckIn checkIn, final long channelId, final Map<String, Object> content,
                            final AttachmentResource attachmentResource, final Long referenceMessageId,
                            final long tempPostItemId, final JSONResponseHandler responseHandler) {
        if (attachmentResource == null) {
            // With nothing to upload, the private overload runs at once with no attachment and no
            // file, so neither the attachment keys nor a file part are sent.
            sendMessage(checkIn, channelId, content, null, null, referenceMessageId, tempPostItemId, responseHandler);
        } else {
            // The temporary id doubles as the request id, so the attachment's preparation can be
            // cancelled under the same id the upload is later tracked by.
            generateFileRequestBody(attachmentResource, tempPostItemId, new GenerateFileRequestBodyListener() {
                @Override
                public void onFileRequestBodyGenerated(TransferableFile transferableFile) {
                    sendMessage(checkIn, channelId, content, attachmentResource, transferableFile,
                            referenceMessageId, tempPostItemId, responseHandler);
                }

                @Override
                public void onFileRequestBodyFailed() {
                    // Status 0 keeps a preparation failure apart from the -1 that BaseCallback
                    // gives when no response arrives at all.
                    failTransfer(tempPostItemId);
                    if (responseHandler != null) {
                        responseHandler.onFailure(0, "", new JSONObject());
                    }
                }
            });
        }
    }

    private void sendMessage(TempCheckIn checkIn, final long channelId, Map<String, Object> content,
                             AttachmentResource attachmentResource, final TransferableFile transferableFile,
                             Long referenceMessageId, final long tempPostItemId,
                             final JSONResponseHandler responseHandler) {
        try {
            // The caller's content is copied first, so the channel, place and reference keys put
            // next override any same-named keys it carried.
            JSONObject json = new JSONObject(content);
            json.put("channel_id", channelId);
            json.put("place_id", PlaceHelper.getPlaceIdForChat(checkIn));
            json.put("place_type", PlaceHelper.getPlaceTypeForChat(checkIn));
            // A null reference id leaves the key out.
            json.put("reference_message_id", referenceMessageId);
            if (attachmentResource != null) {
                // Attachment keys go out only when there is an attachment, in step with the file
                // part.
                json.put("attachment_type", attachmentResource.getAttachmentType());
                json.put("attachment_metadata", attachmentResource.getExternalMetadataAsJson());
            }
            // Retrofit leaves a null part out, so a text-only message is sent with just the JSON
            // part.
            RequestBody file = transferableFile == null ? null :
                    RequestBody.create(transferableFile.getFile(), transferableFile.getMediaType());
            final Call<ResponseBody> call = mCommunicationService.sendMessage(file, convertToRequestBody(json));
            // Stored before enqueue so that a cancel can find the call while it runs; a second
            // send for the same temporary id replaces the earlier entry.
            mPendingMessageCalls.put(tempPostItemId, call);
            call.enqueue(new BaseCallback(new JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The two-argument remove drops the entry only while it still maps to this
                    // call, so a newer call stored under the same id is kept.
                    mPendingMessageCalls.remove(tempPostItemId, call);
                    // A 204 or empty reply arrives as null: the local item is then left as it is,
                    // but the handler still gets onSuccess.
                    final JSONObject message = response == null ? null : response.optJSONObject("message");
                    if (message != null) {
                        // Replaces the temporary post item with the server's message in this
                        // channel, off the main thread, and notifies observers of the changed
                        // tables.
                        QueryTask.build(() -> AnonymousPostItemQueries.Update.finalizeTransfer(tempPostItemId, message, channelId))
                                .async(true)
                                .notifyTables(true)
                                .run();
                    }
                    if (responseHandler != null) {
                        responseHandler.onSuccess(response);
                    }
                    if (transferableFile != null) {
                        transferableFile.deleteIfNeeded();
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage, JSONObject rawResponse) {
                    mPendingMessageCalls.remove(tempPostItemId, call);
                    // A call cancelled by stopSendingMessage also ends here, since Retrofit
                    // reports a cancelled call as a failure; its map entry is already gone by
                    // then, so only the item is marked failed.
                    failTransfer(tempPostItemId);
                    if (responseHandler != null) {
                        responseHandler.onFailure(statusCode, errorMessage, rawResponse);
                    }
                    if (transferableFile != null) {
                        transferableFile.deleteIfNeeded();
                    }
                }
            }));
        } catch (JSONException e) {
            // should never happen
        }
    }

    /**
     * Cancels the upload of the message sent for this temporary post item, which then fails.
     */
    public void stopSendingMessage(long tempPostItemId) {
        // Removing first leaves nothing for the later onFailure to remove. While the attachment is
        // still being prepared no call is stored yet, so nothing is cancelled here.
        Call<ResponseBody> call = mPendingMessageCalls.remove(tempPostItemId);
        if (call != null) {
            call.cancel();
        }
    }

    private void failTransfer(final long tempPostItemId) {
        // Runs off the main thread and notifies table observers, so screens showing the item see
        // the failed state.
        QueryTask.build(() -> AnonymousPostItemQueries.Update.failTransfer(tempPostItemId))
                .async(true)
                .notifyTables(true)
                .run();
    }

    /**
     * A hidden or deleted message answers with no content, which reaches onSuccess as null.
     */
    public void fetchMessage(long messageId, boolean checkForMostRecentReferenceMessage,
                             JSONResponseHandler responseHandler) {
        // The flag goes out as the latest_reference query value, true or false.
        mCommunicationService.fetchMessage(messageId, checkForMostRecentReferenceMessage)
                .enqueue(new BaseCallback(responseHandler));
    }

    /**
     * value is 1 to like and 0 to take the like back.
     */
    public void voteForMessage(long voterEntityId, long messageId, int value,
                               JSONResponseHandler responseHandler) {
        try {
            JSONObject json = new JSONObject();
            // The voter goes in the body as id, while the message id goes in the path.
            json.put("id", voterEntityId);
            json.put("value", value);
            mCommunicationService.voteForMessage(messageId, convertToRequestBody(json))
                    .enqueue(new BaseCallback(responseHandler));
        } catch (JSONException e) {
            // should never happen
        }
    }

    public void hideMessage(long messageId, JSONResponseHandler responseHandler) {
        mCommunicationService.hideMessage(messageId).enqueue(new BaseCallback(responseHandler));
    }

    public void reportMessage(long messageId, boolean revealIdentity, JSONResponseHandler responseHandler) {
        try {
            JSONObject json = new JSONObject();
            // reveal_identity is the only body key; the message is named by the path.
            json.put("reveal_identity", revealIdentity);
            mCommunicationService.reportMessage(messageId, convertToRequestBody(json))
                    .enqueue(new BaseCallback(responseHandler));
        } catch (JSONException e) {
            // should never happen
        }
    }

    public void deleteMessage(long messageId, long channelId, JSONResponseHandler responseHandler) {
        // The channel id travels as a query parameter, as this DELETE carries no body.
        mCommunicationService.deleteMessage(messageId, channelId).enqueue(new BaseCallback(responseHandler));
    }

    /**
     * Ignores a reveal message addressed to this entity.
     */
    public void deleteRevealMessage(long myEntityId, long messageId, JSONResponseHandler responseHandler) {
        try {
            JSONObject json = new JSONObject();
            // This entity goes in the body as id, for the reveals/ignores endpoint of the message.
            json.put("id", myEntityId);
            mCommunicationService.ignoreRevealMessage(messageId, convertToRequestBody(json))
                    .enqueue(new BaseCallback(responseHandler));
        } catch (JSONException e) {
            // should never happen
        }
    }

    /**
     * Fetches the chatroom's content, or one channel's when channelId is given. A double[]
     * "message_time_range" in params goes out as repeated message_time_range[] values.
     */
    public void refreshChatroomContent(Long channelId, Map<String, Object> params,
                                       JSONResponseHandler responseHandler) {
        // A null channelId picks the whole-chatroom endpoint; otherwise the channel's own path is
        // used with the same query values and time range.
        Call<ResponseBody> call = channelId == null ?
                mCommunicationService.fetchChatroomContent(createQueryMap(params), getMessageTimeRange(params)) :
                mCommunicationService.fetchChannelContent(channelId, createQueryMap(params), getMessageTimeRange(params));
        call.enqueue(new BaseCallback(responseHandler));
    }

    /**
     * Fetches the messages near the lat/lon in params, of one channel when channelId is given.
     */
    public void fetchNearbyMessages(Long channelId, Map<String, Object> params,
                                    JSONResponseHandler responseHandler) {
        // A null channelId is left out of the query by Retrofit, so only the params and the time
        // range are sent.
        mCommunicationService.fetchNearbyMessages(channelId, createQueryMap(params), getMessageTimeRange(params))
                .enqueue(new BaseCallback(responseHandler));
    }

    /**
     * Everything but the time range, and without null values, which a QueryMap rejects.
     */
    private static Map<String, Object> createQueryMap(Map<String, Object> params) {
        // A new map is filled, so the caller's params keep their time range and nulls. For
        // example, {lat=1.5, page=null, message_time_range=[t1, t2]} gives {lat=1.5}.
        Map<String, Object> queryMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null && !"message_time_range".equals(entry.getKey())) {
                queryMap.put(entry.getKey(), entry.getValue());
            }
        }
        return queryMap;
    }

    private static double[] getMessageTimeRange(Map<String, Object> params) {
        // An absent key gives null, which Retrofit leaves out of the query, and any value that is
        // not a double[] throws ClassCastException here. The array [t1, t2] goes out as
        // message_time_range[]=t1&message_time_range[]=t2.
        return (double[]) params.get("message_time_range");
    }

    /**
     * Paths are relative to the shared base URL, and every method returns the raw body for
     * BaseCallback to parse.
     */
    private interface CommunicationService {

        /**
         * The quote in the part name closes name="file_0" and adds a filename, so the server sees
         * a file upload called file_0.jpg whatever the media type. The JSON fields go in the part
         * named string.
         */
        @Multipart
        @POST("api/chatrooms/messages")
        Call<ResponseBody> sendMessage(@Part("file_0\"; filename=\"file_0.jpg\"") RequestBody file,
                                       @Part("string") RequestBody params);

        @GET("api/chatrooms/messages/{messageId}")
        Call<ResponseBody> fetchMessage(@Path("messageId") long messageId,
                                        @Query("latest_reference") boolean latestReference);

        @PUT("api/chatrooms/messages/{messageId}/votes")
        Call<ResponseBody> voteForMessage(@Path("messageId") long messageId, @Body RequestBody params);

        @PUT("api/chatrooms/messages/{messageId}/hides")
        Call<ResponseBody> hideMessage(@Path("messageId") long messageId);

        @PUT("api/chatrooms/messages/{messageId}/reports")
        Call<ResponseBody> reportMessage(@Path("messageId") long messageId, @Body RequestBody params);

        @DELETE("api/chatrooms/messages/{messageId}")
        Call<ResponseBody> deleteMessage(@Path("messageId") long messageId, @Query("channel_id") long channelId);

        @PUT("api/chatrooms/messages/{messageId}/reveals/ignores")
        Call<ResponseBody> ignoreRevealMessage(@Path("messageId") long messageId, @Body RequestBody params);

        /**
         * The three content fetches share one shape: filtered query values plus the time range
         * repeated under the bracketed name.
         */
        @GET("api/chatrooms/content")
        Call<ResponseBody> fetchChatroomContent(@QueryMap Map<String, Object> params,
                                                @Query("message_time_range[]") double[] messageTimeRange);

        @GET("api/chatrooms/channels/{channelId}/content")
        Call<ResponseBody> fetchChannelContent(@Path("channelId") long channelId,
                                               @QueryMap Map<String, Object> params,
                                               @Query("message_time_range[]") double[] messageTimeRange);

        @GET("api/chatrooms/nearby/messages")
        Call<ResponseBody> fetchNearbyMessages(@Query("channel_id") Long channelId,
                                               @QueryMap Map<String, Object> params,
                                               @Query("message_time_range[]") double[] messageTimeRange);
    }
}
