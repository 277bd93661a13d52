/*
 * Registers this device for push messaging and reports its presence through a shared client. Every
 * request identifies the device by the platform type ANDROID and the analytics device id. The
 * register, presence and acknowledgement calls send JSON bodies. Unregistering sends the same
 * identity as query parameters on a DELETE. All calls are enqueued asynchronously through
 * BaseCallback.
 */
package com.jalmetor.mask.net;

import com.jalmetor.mask.analytics.AnalyticsManager;
import com.jalmetor.mask.chatroom.PresenceManager;
import com.jalmetor.mask.credentials.AccountManager;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class DeviceRetrofitClient extends BaseRetrofitClient {
    /**
     * Created eagerly when the class loads. The constructor needs the inherited mRetrofit to be
     * ready.
     */
    private static DeviceRetrofitClient ourInstance = new DeviceRetrofitClient();

    public static DeviceRetrofitClient getInstance() {
        return ourInstance;
    }

    private CloudMessagingService mCloudMessagingService;

    private DeviceRetrofitClient() {
        mCloudMessagingService = mRetrofit.create(CloudMessagingService.class);
    }

    /**
     * Returns the enqueued call so the caller can keep or cancel it. It is null if building the
     * JSON body throws.
     */
    public Call<ResponseBody> registerCloudMessagingDevice(String registrationId,
            RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        Call<ResponseBody> call = null;
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("platform_type", "ANDROID");
            requestBody.put("device_id", AnalyticsManager.getInstance().getDeviceId());
            requestBody.put("registration_id", registrationId);
            // The current presence is sent with the registration, so the server learns both the
            // token and whether the app is active in one request.
            requestBody.put("active", PresenceManager.getInstance().isPresent());
            call = mCloudMessagingService.updateDeviceRegistration(convertToRequestBody(requestBody));
            call.enqueue(new BaseCallback(responseHandler));
        } catch (JSONException exception) {}
        return call;
    }

    public void unregisterCloudMessagingDevice(RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        String deviceId = AnalyticsManager.getInstance().getDeviceId();
        // A DELETE carries no body here, so the platform and device id go as query parameters.
        mCloudMessagingService.deleteDeviceRegistration("ANDROID", deviceId)
                .enqueue(new BaseCallback(responseHandler));
    }

    public void updatePlatformActiveStatus(boolean isPresent,
            RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("platform_type", "ANDROID");
            requestBody.put("device_id", AnalyticsManager.getInstance().getDeviceId());
            requestBody.put("active", isPresent);
            // BaseCallback receives the current login state and false as extra arguments. Unlike
            // the other calls here, its behaviour depends on whether the user is logged in when
            // the update is sent.
            mCloudMessagingService.updatePlatformActiveStatus(convertToRequestBody(requestBody))
                    .enqueue(new BaseCallback(responseHandler,
                            AccountManager.getInstance().isLoggedIn(), false));
        } catch (JSONException exception) {}
    }

    /**
     * Sends exactly the same request as acknowledgePushReceived.
     */
    public void sendInitialPushAcknowledgement() {
        acknowledgePushReceived();
    }

    public void acknowledgePushReceived() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("platform_type", "ANDROID");
            requestBody.put("device_id", AnalyticsManager.getInstance().getDeviceId());
            // A null handler means the result of the acknowledgement is not reported to anyone.
            mCloudMessagingService.acknowledgePushReceived(convertToRequestBody(requestBody))
                    .enqueue(new BaseCallback(null));
        } catch (JSONException exception) {}
    }

    private interface CloudMessagingService {
        @PUT("api/entities/platforms")
        Call<ResponseBody> updateDeviceRegistration(@Body RequestBody body);

        @DELETE("api/entities/platforms")
        Call<ResponseBody> deleteDeviceRegistration(@Query("platform_type") String platformType,
                                                    @Query("device_id") String deviceId);

        @PUT("api/entities/platforms/active_status")
        Call<ResponseBody> updatePlatformActiveStatus(@Body RequestBody body);

        @PUT("api/entities/platforms/push_acknowledgements")
        Call<ResponseBody> acknowledgePushReceived(@Body RequestBody body);
    }
}
