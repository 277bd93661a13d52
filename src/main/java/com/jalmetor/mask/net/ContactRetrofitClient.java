/*
 * Wraps the server's contact and relationship endpoints in one shared client, built once from the
 * inherited Retrofit instance. Most methods put their arguments into a JSON body, a query map or
 * query parameters, enqueue the call asynchronously and pass the caller's handler to BaseCallback.
 * fetchContacts is an incremental sync. It reads the stored last-updated time and requests changes
 * since then. It writes each returned contact to the database on the shared executor, saves the
 * server's completion time, and then posts success to the main thread. confirmRelationship and
 * blockUser reshape the response before handing it on.
 */
package com.jalmetor.mask.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempAnonymousEntity;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class ContactRetrofitClient extends BaseRetrofitClient {
    /**
     * Created eagerly when the class loads, so every getInstance caller shares one ContactService
     * proxy.
     */
    private static ContactRetrofitClient ourInstance = new ContactRetrofitClient();

    public static ContactRetrofitClient getInstance() {
        return ourInstance;
    }

    private ContactService mContactService;

    private ContactRetrofitClient() {
        // Uses the mRetrofit inherited from BaseRetrofitClient, which must already be set when
        // this constructor body runs.
        mContactService = mRetrofit.create(ContactService.class);
    }

    public void fetchContacts(RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // Defaults to 0 when no sync time has been stored. After a sync succeeds, the value is
        // replaced by the server's request_completion_time.
        long lastUpdatedTimeMillis = Application.get().getPreferences().getLong("contacts_last_updated", 0l);
        DatabaseManager dbManager = DatabaseManager.getInstance();
        long contactCount = Contact.retrieveAssociatableContactCount(dbManager);
        // includeDeclined is true only when at least one associatable contact is already stored.
        // For example, a count of 0 sends false.
        boolean hasAssociatableContacts = contactCount > 0l;
        // A null broad user type makes Retrofit leave broad_user_type out of the query.
        // separatePending is always true on this path.
        fetchContacts(null, 43, 43, lastUpdatedTimeMillis,
                true, hasAssociatableContacts, responseHandler);
    }

    private void fetchContacts(Long broadUserType, Integer mState, Integer tState, long lastUpdatedTimeMillis,
                              boolean separatePending, boolean includeDeclined,
                              RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        mContactService.fetchContacts(broadUserType, mState, tState, lastUpdatedTimeMillis, separatePending, includeDeclined)
                .enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject responseObject) {
                        // Parsing and database writes are moved off the callback thread onto the
                        // application's shared executor.
                        Application.get().getExecutorService().execute(() -> {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            try {
                                DatabaseManager dbManager = DatabaseManager.getInstance();
                                JSONArray contacts = responseObject.getJSONArray("contacts");
                                // An empty array inserts nothing, but the completion time is still
                                // saved below.
                                int contactCount = contacts.length();
                                for (int i = 0; i < contactCount; i++) {
                                    // The third argument is true only for the last element. For
                                    // example, with 3 contacts only index 2 passes true.
                                    Contact.insertOrUpdate(dbManager, contacts.getJSONObject(i), (i == contactCount - 1));
                                }
                                // The server's timestamp is used rather than the device clock. It
                                // is saved only after every insert has succeeded. If an insert
                                // throws or the key is missing, the catch skips the save, so the
                                // next fetch repeats from the old time.
                                long lastUpdatedTimeMillis = responseObject.getLong("request_completion_time");
                                // commit writes synchronously, which is acceptable because this
                                // runs on the background executor.
                                Application.get().getPreferences().edit().putLong("contacts_last_updated",
                                        lastUpdatedTimeMillis).commit();

                                if (responseHandler != null) {
                                    // Success is posted to the main looper only after the contacts
                                    // and timestamp are stored. A request failure is forwarded
                                    // directly from the callback.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(() -> {
                                        responseHandler.onSuccess(responseObject);
                                    });
                                }
                            } catch (Exception exception) {
                                // Any parsing or storage exception is reported with code 0 and the
                                // exception message, together with the unprocessed response, on
                                // the main thread.
                                if (responseHandler != null) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(() -> {
                                        responseHandler.onFailure(0, exception.getMessage(), responseObject);
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, JSONObject responseObject) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(errorCode, errorMessage, responseObject);
                        }
                    }
                }));
    }

    /**
     * Sends the target entity id in the path and everything else as a query map. myPackId goes out
     * as id, and shouldElevateData goes out as personal_only.
     */
    public void fetchContactProfile(long myPackId, long theirEntityId, int identityType,
                boolean shouldElevateData, boolean shouldAllowPublicProfile, boolean shouldUseIdentityReveal,
                PlaceIdentifier placeIdentifier, RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", myPackId);
        queryParams.put("entity_type", identityType);
        queryParams.put("personal_only", shouldElevateData);
        queryParams.put("allow_public_profile", shouldAllowPublicProfile);
        queryParams.put("use_reveal", shouldUseIdentityReveal);
        // Place parameters are sent only when PlaceHelper reports a non-empty identifier, so a
        // profile can be requested without a place.
        if (!PlaceHelper.isEmpty(placeIdentifier)) {
            queryParams.put("place_id", placeIdentifier.getPlaceId());
            queryParams.put("place_type", placeIdentifier.getPlaceType());
        }
        mContactService.fetchContactProfile(theirEntityId, queryParams).enqueue(new BaseCallback(responseHandler));
    }

    /**
     * The choice is sent as flag. Android's JSONObject.put removes the key for a null value, so a
     * null channelId or responsePostId leaves that field out of the body.
     */
    public void revealIdentity(long theirEntityId, long placeId, String placeType,
                Long channelId, int choice, Long responsePostId,
                RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("place_id", placeId);
            jsonObject.put("place_type", placeType);
            jsonObject.put("flag", choice);
            jsonObject.put("channel_id", channelId);
            jsonObject.put("response_post_id", responsePostId);
            mContactService.revealIdentity(theirEntityId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(responseHandler));
        } catch (JSONException exception) {}
    }

    /**
     * Both contact type and contact info travel as query parameters on a GET, so contactId appears
     * in the request URL.
     */
    public void doesUserExist(long myPackId, int contactType, String contactId,
                RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        mContactService.doesUserExist(myPackId, contactType, contactId).enqueue(new BaseCallback(responseHandler));
    }

    /**
     * The other party's id goes in the path, and their contact id is sent under the phone_number
     * key.
     */
    public void createRelationship(long myPackId, long theirPackId, String theirContactId,
                RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", myPackId);
            jsonObject.put("phone_number", theirContactId);
            mContactService.createRelationship(theirPackId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(responseHandler));
        } catch (JSONException exception) {}
    }

    /**
     * The decision is sent as response. On success, the response's contact object is wrapped in a
     * TempAnonymousEntity before being passed to the listener.
     */
    public void confirmRelationship(long packId, boolean decision,
                RetrofitResponseHandlers.GenericResponseHandler<TempAnonymousEntity> listener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("response", decision);
            mContactService.confirmRelationship(packId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject responseObject) {
                            // optJSONObject yields null when contact is absent. The entity is
                            // built even when no listener is registered.
                            TempAnonymousEntity contact = new TempAnonymousEntity(responseObject.optJSONObject("contact"));
                            if (listener != null) {
                                listener.onSuccess(contact);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage, JSONObject responseObject) {
                            if (listener != null) {
                                listener.onFailure(errorCode, errorMessage, responseObject);
                            }
                        }
                    }));
        } catch (JSONException exception) {}
    }

    /**
     * relationshipState is sent as relationship alongside the caller's own id, and the other
     * party's id goes in the path.
     */
    public void removeRelationship(long myPackId, long theirPackId, int relationshipState,
                RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", myPackId);
            jsonObject.put("relationship", relationshipState);
            mContactService.removeRelationship(theirPackId, convertToRequestBody(jsonObject))
                    .enqueue(new BaseCallback(responseHandler));
        } catch (JSONException exception) {}
    }

    /**
     * After a successful block, sends a block notification for that contact before replying. On
     * failure, no notification is sent.
     */
    public void blockUser(long theirPackId, RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        mContactService.blockUser(theirPackId).enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                NotificationRetrofitClient.getInstance().notifyContact(theirPackId, "block");
                if (responseHandler != null) {
                    // Only the relationship sub-object reaches the handler, which is null when the
                    // response lacks it.
                    responseHandler.onSuccess(responseObject.optJSONObject("relationship"));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, JSONObject responseObject) {
                if (responseHandler != null) {
                    responseHandler.onFailure(errorCode, errorMessage, responseObject);
                }
            }
        }));
    }

    /**
     * The introductee ids are nested as a JSON array under introductees, along with the introducer
     * id and the message.
     */
    public void introduceContacts(long introductorId, JSONArray introducteeIds, String message,
                                RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", introductorId);
            jsonObject.put("introductees", introducteeIds);
            jsonObject.put("message", message);
            mContactService.introduceContacts(convertToRequestBody(jsonObject)).enqueue(new BaseCallback(responseHandler));
        } catch (JSONException exception) {}
    }

    /**
     * Retrofit interface whose relative paths resolve against the base URL of mRetrofit. Every
     * endpoint returns a raw ResponseBody that BaseCallback turns into handler callbacks.
     */
    private interface ContactService {
        /**
         * The state arguments are sent as my_state and their_state, and the sync time as
         * last_updated.
         */
        @GET("api/contacts")
        Call<ResponseBody> fetchContacts(@Query("broad_user_type") Long broadUserType,
                                        @Query("my_state") Integer myState,
                                        @Query("their_state") Integer theirState,
                                        @Query("last_updated") long lastUpdatedTimeMillis,
                                        @Query("separate_pending") boolean separatePending,
                                        @Query("include_declined") boolean includeDeclined);

        @GET("api/entities/{their_id}/profile")
        Call<ResponseBody> fetchContactProfile(@Path("their_id") long theirPackId, @QueryMap Map<String, Object> queryParams);

        /**
         * This path keeps a trailing slash, unlike the other endpoints.
         */
        @PUT("api/contacts/{their_id}/revelations/")
        Call<ResponseBody> revealIdentity(@Path("their_id") long theirPackId, @Body RequestBody requestBody);

        @GET("api/contacts/search")
        Call<ResponseBody> doesUserExist(@Query("id") long myPackId,
                                         @Query("type") int contactType,
                                         @Query("contact_info") String contactId);

        @POST("api/contacts/relationships/{their_id}")
        Call<ResponseBody> createRelationship(@Path("their_id") long theirPackId, @Body RequestBody requestBody);

        @PUT("api/contacts/relationships/{their_id}/responses")
        Call<ResponseBody> confirmRelationship(@Path("their_id") long theirPackId, @Body RequestBody requestBody);

        @PUT("api/contacts/relationships/{their_id}/terminations")
        Call<ResponseBody> removeRelationship(@Path("their_id") long theirPackId, @Body RequestBody requestBody);

        @PUT("api/contacts/relationships/{their_id}/blocks")
        Call<ResponseBody> blockUser(@Path("their_id") long theirPackId);

        @POST("api/contacts/introductions")
        Call<ResponseBody> introduceContacts(@Body RequestBody requestBody);
    }
}
