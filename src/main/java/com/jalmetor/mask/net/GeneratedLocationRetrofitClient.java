/*
 * Sends create, fetch, update and delete requests for generated locations, plus place requests, to
 * the server through one Retrofit service built in the private constructor of an eagerly created
 * singleton. Each request body is a JSONObject assembled from the caller's arguments and converted
 * by convertToRequestBody from the base class, and each reply reaches the caller's
 * JSONResponseHandler through a BaseCallback. When an image Uri is given, create and update first
 * turn it into a file with generateFileRequestBody and send it as a multipart part next to the
 * JSON part, deleting the file once a reply arrives. Fetching the user's own list writes every
 * returned location into the local database on an executor thread and stores the server's
 * completion time in preferences before notifying the caller on the main thread.
 */
package com.jalmetor.mask.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.GeneratedLocation;
import com.jalmetor.mask.objects.AttachmentResource;

import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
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
import retrofit2.http.Query;

public class GeneratedLocationRetrofitClient extends BaseRetrofitClient {
    /**
     * Built when the class loads, so the service proxy below already exists by the time any caller
     * reaches getInstance.
     */
    private static GeneratedLocationRetrofitClient ourInstance = new GeneratedLocationRetrofitClient();
    private GeneratedLocationService mGeneratedLocationService;

    public static GeneratedLocationRetrofitClient getInstance() {
        return ourInstance;
    }

    private GeneratedLocationRetrofitClient() {
        // Retrofit generates the implementation of the private interface at the bottom of the
        // class from its annotations.
        mGeneratedLocationService = mRetrofit.create(GeneratedLocationService.class);
    }

    /**
     * Copies every map entry into one JSON object; an entry whose value is null drops its key,
     * because org.json's put removes the mapping for a null value.
     */
    public void createGeneratedLocation(HashMap<String, Object> parameters, Uri imageUri, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            final JSONObject json = new JSONObject();
            for (String key : parameters.keySet()) {
                json.put(key, parameters.get(key));
            }

            if (imageUri == null) {
                // With no image the file part is null, and Retrofit leaves a null @Part out of the
                // multipart body, so just the JSON part is sent.
                mGeneratedLocationService.createGeneratedLocation(null, convertToRequestBody(json)).enqueue(new BaseCallback(responseHandler));
            } else {
                AttachmentResource attachmentResource = AttachmentResource.createImageAttachmentResource(imageUri);
                // Preparing the file completes through this listener, so the request is enqueued
                // from inside onFileRequestBodyGenerated rather than right away.
                generateFileRequestBody(attachmentResource, new GenerateFileRequestBodyListener() {
                    @Override
                    public void onFileRequestBodyGenerated(final TransferableFile transferableFile) {
                        // The caller's handler is wrapped so the prepared file can be cleaned up
                        // after the reply; the media type reported by the file becomes the part's
                        // content type.
                        mGeneratedLocationService.createGeneratedLocation(RequestBody.create(transferableFile.getMediaType(), transferableFile.getFile()), convertToRequestBody(json)).enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(result);
                                }
                                // Cleanup runs after the caller's handler and on both the success
                                // and failure paths, so the file stays readable while the handler
                                // runs.
                                transferableFile.deleteIfNeeded();
                            }

                            @Override
                            public void onFailure(int statusCode, String error, JSONObject result) {
                                if (responseHandler != null) {
                                    responseHandler.onFailure(statusCode, error, result);
                                }
                                transferableFile.deleteIfNeeded();
                            }
                        }));
                    }

                    @Override
                    public void onFileRequestBodyFailed() {
                        if (responseHandler != null) {
                            // Status 0 with an empty error and an empty JSON object marks a
                            // failure that happened before any HTTP exchange.
                            responseHandler.onFailure(0, "", new JSONObject());
                        }
                    }
                });
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Retrofit puts nameRange and lastUpdated into the query string, and the reply is written to
     * the database before the caller hears of it.
     */
    public void fetchMyGeneratedLocation(long userId, JSONArray nameRange, long lastUpdated, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        mGeneratedLocationService.fetchMyGeneratedLocations(userId, nameRange, lastUpdated).enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(final JSONObject jsonResponse) {
                // The database writes move onto the app executor, off the thread that delivered
                // the HTTP reply.
                Application.get().getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        try {
                            final DatabaseManager databaseManager = DatabaseManager.getInstance();

                            // getJSONArray throws when "locations" is missing or is not an array,
                            // which sends control to the catch below.
                            JSONArray userLocationsJSON = jsonResponse.getJSONArray("locations");
                            int userLocationsJSONLength = userLocationsJSON.length();
                            for (int i = 0; i < userLocationsJSONLength; i++) {
                                // The third argument is true only for the last element. For
                                // example, with 3 locations, indexes 0 and 1 pass false and index
                                // 2 passes true.
                                GeneratedLocation.insertOrUpdate(databaseManager, userLocationsJSON.getJSONObject(i), i == (userLocationsJSONLength - 1));
                            }

                            // getLong throws if the key is missing, after the locations have
                            // already been written, so the caller sees a failure even though the
                            // rows were stored.
                            final long requestCompletionTime = jsonResponse.getLong("request_completion_time");
                            // commit writes synchronously, which is acceptable here because this
                            // runs on a background thread.
                            Application.get().getPreferences().edit().putLong("my_locations_last_updated", requestCompletionTime).commit();

                            if (responseHandler != null) {
                                // The caller's handler is posted to the main looper, so it runs on
                                // the UI thread rather than on the executor.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        responseHandler.onSuccess(jsonResponse);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // Every exception in the block, including a missing JSON key, is
                            // reported the same way: status 0, an empty error and an empty JSON
                            // object.
                            if (responseHandler != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        responseHandler.onFailure(0, "", new JSONObject());
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String error, JSONObject result) {
                if (responseHandler != null) {
                    // HTTP-level failures skip the database work and are passed through unchanged.
                    responseHandler.onFailure(statusCode, error, result);
                }
            }
        }));
    }

    public void fetchGeneratedLocation(long locationId, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // The reply goes straight to the caller; unlike the list fetch, nothing is stored locally.
        mGeneratedLocationService.fetchGeneratedLocation(locationId).enqueue(new BaseCallback(responseHandler));
    }

    public void updateGeneratedLocation(long userId, final long locationId, HashMap<String, Object> parameters, Uri imageUri, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            final JSONObject json = new JSONObject();
            // "id" is set before the caller's entries are copied, so a parameter named "id"
            // replaces it. For example, parameters {"id": 5} send id 5 instead of userId.
            json.put("id", userId);
            for (String key : parameters.keySet()) {
                json.put(key, parameters.get(key));
            }

            if (imageUri == null) {
                // locationId goes into the URL path rather than the JSON, and a null file part is
                // left out of the multipart body, as in create.
                mGeneratedLocationService.updateGeneratedLocation(locationId, null, convertToRequestBody(json)).enqueue(new BaseCallback(responseHandler));
            } else {
                AttachmentResource attachmentResource = AttachmentResource.createImageAttachmentResource(imageUri);
                generateFileRequestBody(attachmentResource, new GenerateFileRequestBodyListener() {
                    @Override
                    public void onFileRequestBodyGenerated(final TransferableFile transferableFile) {
                        // Same wrapping as in create: the reply is forwarded, then the file is
                        // cleaned up on either outcome.
                        mGeneratedLocationService.updateGeneratedLocation(locationId, RequestBody.create(transferableFile.getMediaType(), transferableFile.getFile()), convertToRequestBody(json)).enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(result);
                                }
                                transferableFile.deleteIfNeeded();
                            }

                            @Override
                            public void onFailure(int statusCode, String error, JSONObject result) {
                                if (responseHandler != null) {
                                    responseHandler.onFailure(statusCode, error, result);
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
        } catch (JSONException e) {
        }
    }

    /**
     * The ids to remove are sent as a JSON array under "location_ids" in a PUT to the deletions
     * path.
     */
    public void deleteGeneratedLocations(long userId, JSONArray locationIds, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", userId);
            json.put("location_ids", locationIds);
            mGeneratedLocationService.deleteGeneratedLocations(convertToRequestBody(json)).enqueue(new BaseCallback(responseHandler));
        } catch (JSONException e) {
        }
    }

    /**
     * Each of the five fields becomes a JSON key; a null string removes that key from the body
     * instead of sending a JSON null.
     */
    public void requestPlace(int granularityType, String address, String city, String state, String country, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject json = new JSONObject();
            json.put("granularity_type", granularityType);
            json.put("address", address);
            json.put("city", city);
            json.put("state", state);
            json.put("country", country);
            mGeneratedLocationService.requestPlace(convertToRequestBody(json)).enqueue(new BaseCallback(responseHandler));
        } catch (JSONException e) {
        }
    }

    private interface GeneratedLocationService {
        @Multipart
        @POST("api/generated_locations")
        Call<ResponseBody> createGeneratedLocation(@Part("file_0\"; filename=\"file_0.jpg\"") RequestBody file, @Part("string") RequestBody body);

        @GET("api/generated_locations")
        Call<ResponseBody> fetchMyGeneratedLocations(@Query("id") long userId, @Query("name_range") JSONArray nameRange, @Query("last_updated") long lastUpdated);

        @GET("api/generated_locations/{location_id}")
        Call<ResponseBody> fetchGeneratedLocation(@Path("location_id") long locationId);

        @Multipart
        @POST("api/generated_locations/{location_id}")
        Call<ResponseBody> updateGeneratedLocation(@Path("location_id") long locationId, @Part("file_0\"; filename=\"file_0.jpg\"") RequestBody file, @Part("string") RequestBody body);

        @PUT("api/generated_locations/deletions")
        Call<ResponseBody> deleteGeneratedLocations(@Body RequestBody body);

        @POST("api/place_requests")
        Call<ResponseBody> requestPlace(@Body RequestBody body);
    }
}
