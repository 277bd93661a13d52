/*
 * Sends the account requests for a single shared client: login, social login, sign-up, password
 * recovery, reset and change, fetching entities, editing accounts and profiles, and email
 * verification. The client builds its EntityService proxy once from the inherited mRetrofit. Each
 * public method builds a JSON body, turns it into a request body with the inherited
 * convertToRequestBody, enqueues the call and wraps the caller's handler in BaseCallback.
 * Responses that carry an entity first go through EntityTraitAwareCheckJSONResponseHandler, which
 * inspects the entity before the caller's handler runs. Methods that take a photo first prepare
 * the file through generateFileRequestBody, then send a multipart request and delete the prepared
 * file once the request ends.
 */
package com.jalmetor.mask.net;

import android.net.Uri;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.objects.AttachmentResource;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * A retrofit client to send and receive all entity-related REST API requests
 */
public class EntityRetrofitClient extends BaseRetrofitClient {
    /**
     * Created when the class loads. The superclass is initialized before the constructor body
     * runs, so mRetrofit can be used to build the service.
     */
    private static EntityRetrofitClient ourInstance = new EntityRetrofitClient();

    public static EntityRetrofitClient getInstance() {
        return ourInstance;
    }

    private EntityService mEntityService;

    private EntityRetrofitClient() {
        // Retrofit.create returns a proxy that turns each annotated EntityService method into an
        // HTTP call on mRetrofit's base URL.
        mEntityService = mRetrofit.create(EntityService.class);
    }

    // A network request to login with username and password
    public void login(final String username,
                      final String password,
                      RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // If building the JSON throws, the method returns without sending anything and without
        // calling the handler.
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);

            // The "entity" path makes the trait check read response.entity before the caller's
            // handler receives the full response.
            mEntityService.login(convertToRequestBody(json))
                    .enqueue(new BaseCallback(
                            new EntityTraitAwareCheckJSONResponseHandler(responseHandler, "entity")
                    ));
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request to login via social account
    public void socialLogin(String email,
                            String appId,
                            String socialType,
                            String socialId,
                            RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("app_id", appId);
            json.put("social_type", socialType);
            json.put("social_id", socialId);

            // The wrapping is the same as login's, so the trait check reads the "entity" object of
            // the response.
            mEntityService.socialLogin(convertToRequestBody(json))
                    .enqueue(new BaseCallback(new EntityTraitAwareCheckJSONResponseHandler(responseHandler, "entity")));
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request to sign up
    public void register(final Map<String, Object> params,
                         final Uri photoUri,
                         final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // Each params entry is copied into the JSON body as-is. Unlike login, the response goes to
        // the handler without a trait check.
        try {
            final JSONObject json = new JSONObject();
            for (String paramKey : params.keySet()) {
                json.put(paramKey, params.get(paramKey));
            }

            if (photoUri == null) {
                // Retrofit leaves a null @Part value out of the request, so this sends only the
                // "string" part holding the JSON.
                mEntityService.register(null, convertToRequestBody(json))
                        .enqueue(new BaseCallback(responseHandler));
            }
            else {
                final AttachmentResource attachmentResource = AttachmentResource.createImageAttachmentResource(photoUri);
                // The listener gets exactly one of two callbacks: onFileRequestBodyGenerated with
                // the prepared file, or onFileRequestBodyFailed if the file could not be prepared.
                generateFileRequestBody(attachmentResource,
                        new GenerateFileRequestBodyListener() {
                            @Override
                            public void onFileRequestBodyGenerated(final TransferableFile transferableFile) {
                                // OkHttp reads the file only when the body is written, so the file
                                // must stay on disk until a response or failure arrives. That is
                                // why deleteIfNeeded runs only inside the response callbacks.
                                mEntityService.register(
                                        RequestBody.create(transferableFile.getMediaType(), transferableFile.getFile()),
                                        convertToRequestBody(json))
                                        .enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                                            @Override
                                            public void onSuccess(JSONObject jsonResponse) {
                                                if (responseHandler != null) {
                                                    responseHandler.onSuccess(jsonResponse);
                                                }
                                                // Deletion happens after the caller's handler
                                                // returns, so the handler can still use the file.
                                                transferableFile.deleteIfNeeded();
                                            }

                                            @Override
                                            public void onFailure(int statusCode, String errorMessage, JSONObject jsonResponse) {
                                                if (responseHandler != null) {
                                                    responseHandler.onFailure(statusCode, errorMessage, jsonResponse);
                                                }
                                                transferableFile.deleteIfNeeded();
                                            }
                                        }));
                            }

                            @Override
                            public void onFileRequestBodyFailed() {
                                if (responseHandler != null) {
                                    // A status of 0 with an empty message and an empty JSON object
                                    // marks a local failure: no request was sent. There is no file
                                    // to delete here.
                                    responseHandler.onFailure(0, "", new JSONObject());
                                }
                            }
                        });
            }
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request to sign up for social login
    public void socialRegister(final HashMap<String, Object> params,
                               final Uri photoUri,
                               final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // Follows the same flow as register, but against api/social_register, including the null
        // photo part and the cleanup of the prepared file.
        try {
            final JSONObject json = new JSONObject();
            for (String paramKey : params.keySet()) {
                json.put(paramKey, params.get(paramKey));
            }

            if (photoUri == null) {
                mEntityService.socialRegister(null, convertToRequestBody(json))
                        .enqueue(new BaseCallback(responseHandler));
            }
            else {
                final AttachmentResource attachmentResource = AttachmentResource.createImageAttachmentResource(photoUri);
                generateFileRequestBody(attachmentResource,
                        new GenerateFileRequestBodyListener() {
                            @Override
                            public void onFileRequestBodyGenerated(final TransferableFile transferableFile) {
                                mEntityService.socialRegister(
                                        RequestBody.create(transferableFile.getMediaType(), transferableFile.getFile()),
                                        convertToRequestBody(json))
                                        .enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                                            @Override
                                            public void onSuccess(JSONObject jsonResponse) {
                                                if (responseHandler != null) {
                                                    responseHandler.onSuccess(jsonResponse);
                                                }
                                                transferableFile.deleteIfNeeded();
                                            }

                                            @Override
                                            public void onFailure(int statusCode, String errorMessage, JSONObject jsonResponse) {
                                                if (responseHandler != null) {
                                                    responseHandler.onFailure(statusCode, errorMessage, jsonResponse);
                                                }
                                                transferableFile.deleteIfNeeded();
                                            }
                                        }));
                            }

                            @Override
                            public void onFileRequestBodyFailed() {
                                if (responseHandler != null) {
                                    responseHandler.onFailure(0, "", new JSONObject());
                                }
                            }
                        });
            }
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request for sending the password recovering email
    public void forgotPassword(String username,
                               RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // Sends only the username. The response is not checked for entity traits.
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);

            mEntityService.forgotPassword(convertToRequestBody(json))
                    .enqueue(new BaseCallback(responseHandler));
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request for resetting the password via the temporary password emailed
    public void resetPassword(String username,
                              String newPassword,
                              String tempPassword,
                              RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // The new password goes under "password", and the emailed one goes under "temp_password".
        // The trait check reads response.entity.
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", newPassword);
            json.put("temp_password", tempPassword);

            mEntityService.resetPassword(convertToRequestBody(json))
                    .enqueue(new BaseCallback(new EntityTraitAwareCheckJSONResponseHandler(responseHandler, "entity")));
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request for changing the password from the account settings page
    public void changePassword(long userId,
                               final String oldPassword,
                               final String newPassword,
                               RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // Sends the id as a JSON number, along with the old and new passwords. The response goes
        // straight to the caller's handler.
        try {
            JSONObject json = new JSONObject();
            json.put("id", userId);
            json.put("old_password", oldPassword);
            json.put("new_password", newPassword);

            mEntityService.changePassword(convertToRequestBody(json))
                    .enqueue(new BaseCallback(responseHandler));
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request for fetching the entity data for the client itself
    public void fetchMe() {
        // Takes no caller handler. On success, the trait check runs first, then the "entity"
        // object is stored through AccountManager. optJSONObject returns null when the key is
        // missing, so storeEntity may receive null. Failures are dropped.
        mEntityService.fetchMe().enqueue(new BaseCallback(new EntityTraitAwareCheckJSONResponseHandler(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                JSONObject entityObject = jsonResponse.optJSONObject("entity");
                AccountManager.getInstance().storeEntity(entityObject);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, JSONObject jsonResponse) {
            }
        }, "entity")));
    }

    // A network request for fetching the entity data of id
    public void fetchEntity(long id, RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // The entity id only fills the URL path. The response is not checked for entity traits.
        mEntityService.fetchEntity(id).enqueue(new BaseCallback(responseHandler));
    }

    /**
     * "entity_type" is written before params, so a params entry with the same key overwrites it.
     * For example, entityType 1 with params {entity_type: 2} sends 2.
     */
    public void editAccount(long entityId,
                            int entityType,
                            HashMap<String, Object> params,
                            RetrofitResponseHandlers.JSONResponseHandler responseHandler) {

        try {
            final JSONObject json = new JSONObject();
            json.put("entity_type", entityType);
            for (String paramKey : params.keySet()) {
                json.put(paramKey, params.get(paramKey));
            }
            mEntityService.editAccount(entityId, convertToRequestBody(json)).enqueue(new BaseCallback(responseHandler));
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request for updating the entity profile with the text parameters and the accompanying media
    public void editProfile(final long entityId,
                            final int entityType,
                            final Map<String, Object> params,
                            final Uri photoUri,
                            final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // As in editAccount, params can overwrite "entity_type". Both branches read traits from
        // response.user_profile.basic_info.
        try {
            final JSONObject json = new JSONObject();
            json.put("entity_type", entityType);
            for (String paramKey : params.keySet()) {
                json.put(paramKey, params.get(paramKey));
            }

            if (photoUri == null) {
                // With no photo, only the JSON part is sent, since Retrofit leaves out the null
                // file part.
                mEntityService.editProfile(entityId, null, convertToRequestBody(json))
                        .enqueue(new BaseCallback(new EntityTraitAwareCheckJSONResponseHandler(responseHandler, "user_profile", "basic_info")));
            }
            else {
                final AttachmentResource attachmentResource = AttachmentResource.createImageAttachmentResource(photoUri);
                generateFileRequestBody(attachmentResource,
                        new GenerateFileRequestBodyListener() {
                            @Override
                            public void onFileRequestBodyGenerated(final TransferableFile transferableFile) {
                                // The result passes through BaseCallback, then the trait check,
                                // then this anonymous handler. The anonymous handler forwards to
                                // the caller and then deletes the prepared file.
                                mEntityService.editProfile(
                                        entityId,
                                        RequestBody.create(transferableFile.getMediaType(), transferableFile.getFile()),
                                        convertToRequestBody(json))
                                        .enqueue(new BaseCallback(new EntityTraitAwareCheckJSONResponseHandler(new RetrofitResponseHandlers.JSONResponseHandler() {
                                            @Override
                                            public void onSuccess(JSONObject jsonResponse) {
                                                if (responseHandler != null) {
                                                    responseHandler.onSuccess(jsonResponse);
                                                }
                                                transferableFile.deleteIfNeeded();
                                            }

                                            @Override
                                            public void onFailure(int statusCode, String errorMessage, JSONObject jsonResponse) {
                                                if (responseHandler != null) {
                                                    responseHandler.onFailure(statusCode, errorMessage, jsonResponse);
                                                }
                                                transferableFile.deleteIfNeeded();
                                            }
                                        }, "user_profile", "basic_info")));
                            }

                            @Override
                            public void onFileRequestBodyFailed() {
                                if (responseHandler != null) {
                                    // Reports a local failure the same way as register, with
                                    // status 0 and an empty JSON object.
                                    responseHandler.onFailure(0, "", new JSONObject());
                                }
                            }
                        });
            }
        }
        catch (JSONException e) {
            // should never happen
        }
    }

    // A network request for sending email verification to the email attached to the entity account of id
    public void sendEmailVerification(long entityId, RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // A PUT with no body. Only the entity id in the path identifies the target.
        mEntityService.sendEmailVerification(entityId).enqueue(new BaseCallback(responseHandler));
    }

    /**
     * Paths are relative to mRetrofit's base URL. The multipart methods send the JSON data in a
     * part named "string".
     */
    private interface EntityService {
        @POST("api/login")
        Call<ResponseBody> login(@Body final RequestBody body);

        @POST("api/social_login")
        Call<ResponseBody> socialLogin(@Body final RequestBody body);

        /**
         * Retrofit places the part name inside name="..." in the Content-Disposition header. The
         * embedded quotes close that value and add a filename attribute, so the server receives
         * the photo as a file named photo.jpg.
         */
        @Multipart
        @POST("api/register")
        Call<ResponseBody> register(@Part("photo\"; filename=\"photo.jpg\"") RequestBody photo,
                                    @Part("string") RequestBody data);

        @Multipart
        @POST("api/social_register")
        Call<ResponseBody> socialRegister(@Part("photo\"; filename=\"photo.jpg\"") RequestBody photo,
                                          @Part("string") RequestBody data);

        @PUT("api/forgot_password")
        Call<ResponseBody> forgotPassword(@Body final RequestBody body);

        @PUT("api/reset_password")
        Call<ResponseBody> resetPassword(@Body final RequestBody body);

        @GET("api/me")
        Call<ResponseBody> fetchMe();

        /**
         * The entityId value replaces {id} in the path.
         */
        @GET("api/entities/{id}")
        Call<ResponseBody> fetchEntity(@Path("id") final long entityId);

        @PUT("api/change_password")
        Call<ResponseBody> changePassword(@Body final RequestBody body);

        @PUT("api/entities/{id}/account")
        Call<ResponseBody> editAccount(@Path("id") long entityId, @Body final RequestBody body);

        /**
         * The same embedded-quote trick sends the media as a file named file_0.jpg in a part named
         * file_0.
         */
        @Multipart
        @POST("api/entities/{id}/profile")
        Call<ResponseBody> editProfile(@Path("id") long entityId,
                                       @Part("file_0\"; filename=\"file_0.jpg\"") RequestBody media,
                                       @Part("string") RequestBody data);

        @PUT("api/entities/{id}/verifications")
        Call<ResponseBody> sendEmailVerification(@Path("id") final long entityId);
    }
}
