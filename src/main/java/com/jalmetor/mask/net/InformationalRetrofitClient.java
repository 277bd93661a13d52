/*
 * Reports app-launch analytics and checks for app updates through a singleton that wraps a
 * Retrofit service. Launch analytics are sent without waiting for a result, because their
 * BaseCallback gets a null handler. The update check reduces the server's JSON reply to two
 * booleans delivered as a Pair.
 */
package com.jalmetor.mask.net;

import android.util.Pair;

import java.util.Locale;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class InformationalRetrofitClient extends BaseRetrofitClient {
    private static InformationalRetrofitClient ourInstance = new InformationalRetrofitClient();
    private InformationalService mInformationalService;

    public static InformationalRetrofitClient getInstance() {
        return ourInstance;
    }

    private InformationalRetrofitClient() {
        mInformationalService = mRetrofit.create(InformationalService.class);
    }

    public void uploadAppLaunchAnalytics(long userId, Map<String, Object> parameters) {
        try {
            JSONObject jsonSerializable = new JSONObject();
            for (String key : parameters.keySet()) {
                jsonSerializable.put(key, parameters.get(key));
            }
            // Each map entry becomes a JSON key, and the body is PUT under a path that includes
            // the user id.
            mInformationalService.uploadAppAnalytics(userId, convertToRequestBody(jsonSerializable)).enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    public void checkForUpdate(final RetrofitResponseHandlers.GenericResponseHandler<Pair<Boolean, Boolean>> responseHandler) {
        // Locale.US keeps the number in ASCII digits; the result is "1.9.4 (34)", sent with the
        // platform value "ANDROID".
        String versionName = String.format(Locale.US, "%s (%d)", "1.9.4", 34);
        mInformationalService.checkForUpdate(versionName, "ANDROID").enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                if (responseHandler != null) {
                    // optBoolean yields false when a key is missing or is not a boolean, so a
                    // reply without the flags becomes (false, false); first means an update is
                    // available, second means one is required.
                    responseHandler.onSuccess(Pair.create(result.optBoolean("update_available"), result.optBoolean("update_required")));
                }
            }

            @Override
            public void onFailure(int statusCode, String error, JSONObject result) {
                if (responseHandler != null) {
                    // Failures reach the caller with the raw status, error and JSON instead of a
                    // Pair.
                    responseHandler.onFailure(statusCode, error, result);
                }
            }
        }));
    }

    private interface InformationalService {
        @PUT("api/analytics/{id}/launches")
        Call<ResponseBody> uploadAppAnalytics(@Path("id") long userId, @Body RequestBody body);

        @PUT("api/analytics/{id}/active")
        Call<ResponseBody> updateActiveAnalytics(@Path("id") long userId, @Body RequestBody body);

        @GET("api/applications/mask/updates")
        Call<ResponseBody> checkForUpdate(@Query("version") String versionName, @Query("platform") String platform);
    }
}
