/*
 * Reads and updates the server-side settings for the current entity through one shared instance.
 * On success, both request paths call persistSettings, which copies four values from the
 * response's "settings" object into the app's SharedPreferences. Fetching also passes
 * "allowed_features" to FeatureToggleManager to set which tiered features are enabled.
 */
package com.jalmetor.mask.net;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.FeatureToggleManager;
import com.jalmetor.mask.settings.ServerSettingsConverter;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;

public class EntitySettingRetrofitClient extends BaseRetrofitClient {
    private static EntitySettingRetrofitClient ourInstance = new EntitySettingRetrofitClient();

    public static EntitySettingRetrofitClient getInstance() {
        return ourInstance;
    }

    private EntitySettingRetrofitClient() {
        mEntitySettingService = mRetrofit.create(EntitySettingService.class);
    }

    private EntitySettingService mEntitySettingService;

    // A network request for fetching both the entity settings and the tiered free feature that the entity can access
    public void fetchEntitySettings() {
        // Failures are ignored: nothing is stored and no one is notified.
        mEntitySettingService.fetchEntitySettings().enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // There was success in fetching the entity settings

                persistSettings(jsonResponse);

                // Set the user permissions to access the tiered free features
                int allowedFeatures = jsonResponse.optInt("allowed_features", 0);
                // This runs even when the response has no "settings" object. If "allowed_features"
                // is missing, 0 is passed.
                FeatureToggleManager.getInstance().toggleFeatureAccess(allowedFeatures);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, JSONObject jsonResponse) {
            }
        }));
    }

    // A network request for updating a setting preference and the corresponding SharedPreferences
    public void updateSettings(Map<String, Object> settings, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // The map becomes the JSON body directly, with one JSON key per map key.
        mEntitySettingService.updateEntitySettings(convertToRequestBody(new JSONObject(settings)))
                .enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        // Preferences are updated before the caller's handler runs, so the handler
                        // already sees the new values.
                        persistSettings(jsonResponse);

                        if (responseHandler != null) {
                            responseHandler.onSuccess(jsonResponse);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject jsonResponse) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(statusCode, errorMessage, jsonResponse);
                        }
                    }
                }));
    }

    /**
     * Writes nothing if "settings" is absent. Missing fields use defaults: notification setting 2,
     * active status 1 (true), read receipt 1 (true) and profile picture 0 (false). Only the value
     * 1 maps to true, so 2 would store false. apply() saves the changes asynchronously.
     */
    private void persistSettings(JSONObject jsonResponse) {
        JSONObject settings = jsonResponse.optJSONObject("settings");
        if (settings != null) {
            Application.get().getPreferences().edit()
                    .putString("chatroom_notification_settings", ServerSettingsConverter.convertFromServerSettingsValue(
                            settings.optInt("chatroom_notification_setting", 2)
                    ))
                    .putBoolean("display_active_status", settings.optInt("display_active_status", 1) == 1)
                    .putBoolean("display_read_receipt", settings.optInt("display_read_receipt", 1) == 1)
                    .putBoolean("display_profile_picture_in_chat", settings.optInt("display_profile_picture_in_chat", 0) == 1)
                    .apply();
        }
    }

    private interface EntitySettingService {
        @GET("api/entities/settings")
        Call<ResponseBody> fetchEntitySettings();

        @PUT("api/entities/settings")
        Call<ResponseBody> updateEntitySettings(@Body final RequestBody body);
    }
}
