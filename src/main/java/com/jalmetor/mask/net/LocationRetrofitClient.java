/*
 * Sends the device's location, place lookups, check-in changes and checkout to the server through
 * a singleton that wraps a Retrofit service. Location uploads record the server's completion time
 * in preferences and pass it to LocationUpdater before the caller's handler runs. Fetching the
 * "anywhere" place first stores it in the database through a QueryTask, and builds the TempCheckIn
 * handed to the caller only after that write completes. The other calls forward the server's reply
 * as it is, and checkout sends no result anywhere.
 */
package com.jalmetor.mask.net;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.database.objects.CheckIn;
import com.jalmetor.mask.database.writers.PlaceQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.objects.TempCheckIn;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class LocationRetrofitClient extends BaseRetrofitClient {
    private static LocationRetrofitClient ourInstance = new LocationRetrofitClient();
    private LocationService mLocationService;

    public static LocationRetrofitClient getInstance() {
        return ourInstance;
    }

    private LocationRetrofitClient() {
        mLocationService = mRetrofit.create(LocationService.class);
    }

    /**
     * The coordinates, accuracy and source label are sent as a JSON body with the keys lat, lon,
     * accuracy and source.
     */
    public void updateLocation(double latitude, double longitude, double accuracy, String source, final RetrofitResponseHandlers.JSONResponseHandler handler) {
        try {
            JSONObject json = new JSONObject();
            json.put("lat", latitude);
            json.put("lon", longitude);
            json.put("accuracy", accuracy);
            json.put("source", source);
            mLocationService.updateLocation(convertToRequestBody(json)).enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    // optLong returns 0 when the key is missing, so 0 is then stored and passed on
                    // as the upload time.
                    long requestCompletionTime = result.optLong("request_completion_time");
                    // apply writes to disk in the background, so the callback does not block on
                    // I/O.
                    Application.get().getPreferences().edit().putLong("location_last_uploaded", requestCompletionTime).apply();
                    // LocationUpdater is given the same server time that was just stored, before
                    // the caller's handler is notified.
                    LocationUpdater.getInstance().refreshLastLocationUploadTime(requestCompletionTime);

                    if (handler != null) {
                        handler.onSuccess(result);
                    }
                }

                @Override
                public void onFailure(int statusCode, String error, JSONObject result) {
                    if (handler != null) {
                        handler.onFailure(statusCode, error, result);
                    }
                }
            }));
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    public void fetchPotentialPlaces(double latitude, double longitude, double accuracy, final RetrofitResponseHandlers.JSONResponseHandler handler) {
        // The position goes out as query parameters, and the list of candidate places in the reply
        // is passed through unchanged.
        mLocationService.fetchPotentialPlaces(latitude, longitude, accuracy).enqueue(new BaseCallback(handler));
    }

    public void fetchAnywherePlace(final RetrofitResponseHandlers.GenericResponseHandler<TempCheckIn> responseHandler) {
        mLocationService.fetchAnywherePlace().enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                // optJSONObject returns null when "anywhere" is absent or is not an object.
                final JSONObject anywherePlace = result.optJSONObject("anywhere");

                // The write runs asynchronously and notifies table listeners; the completion
                // listener runs after it, so the caller gets the place only once it is stored.
                QueryTask.build(() -> PlaceQueries.Update.updatePlace(anywherePlace, false)).async(true).notifyTables(true).writeCompletionListener(notifiedTables -> {
                    if (responseHandler != null) {
                        TempCheckIn anywhere = new TempCheckIn(anywherePlace);
                        // The returned object has mCheckinable set to false before it is handed
                        // over.
                        anywhere.mCheckinable = false;
                        responseHandler.onSuccess(anywhere);
                    }
                }).run();
            }

            @Override
            public void onFailure(int statusCode, String error, JSONObject result) {
                if (responseHandler != null) {
                    responseHandler.onFailure(statusCode, error, result);
                }
            }
        }));
    }

    public void fetchCheckInDetails(TempCheckIn checkIn, final RetrofitResponseHandlers.JSONResponseHandler handler) {
        // The place id and type for the chatroom come from PlaceHelper, based on the check-in
        // object.
        mLocationService.fetchChatroomDetails(PlaceHelper.getPlaceIdForChat(checkIn), PlaceHelper.getPlaceTypeForChat(checkIn)).enqueue(new BaseCallback(handler));
    }

    public void changeCheckInStatus(long placeId, String placeType, boolean isActive, double latitude, double longitude, double accuracy, final RetrofitResponseHandlers.JSONResponseHandler handler) {
        try {
            JSONObject json = new JSONObject();
            json.put("place_id", placeId);
            // The string alias is turned into the server's numeric type id; checking_in true asks
            // to check in and false asks to leave.
            json.put("place_type", CheckIn.getPlaceTypeIdFromPlaceTypeAlias(placeType));
            json.put("checking_in", isActive);
            json.put("lat", latitude);
            json.put("lon", longitude);
            json.put("accuracy", accuracy);
            mLocationService.changeCheckInStatus(convertToRequestBody(json)).enqueue(new BaseCallback(handler));
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    public void checkIntoMaskSupport(RetrofitResponseHandlers.JSONResponseHandler handler) {
        // This PUT has no body; the reply goes straight to the handler.
        mLocationService.checkIntoMaskSupport().enqueue(new BaseCallback(handler));
    }

    public void checkout() {
        try {
            JSONObject json = new JSONObject();
            json.put("multi_platform_check_required", true);
            // No handler is attached, so neither success nor failure reaches any caller.
            mLocationService.checkout(convertToRequestBody(json)).enqueue(new BaseCallback(null));
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    private interface LocationService {
        @PUT("api/locations")
        Call<ResponseBody> updateLocation(@Body RequestBody body);

        @GET("api/places")
        Call<ResponseBody> fetchPotentialPlaces(@Query("lat") double latitude, @Query("lon") double longitude, @Query("accuracy") double accuracy);

        @GET("api/places/anywhere")
        Call<ResponseBody> fetchAnywherePlace();

        @GET("api/chatrooms/details")
        Call<ResponseBody> fetchChatroomDetails(@Query("place_id") long placeId, @Query("place_type") String placeType);

        @PUT("api/places/checkin/status")
        Call<ResponseBody> changeCheckInStatus(@Body RequestBody body);

        @PUT("api/places/checkin/support")
        Call<ResponseBody> checkIntoMaskSupport();

        @PUT("api/places/checkout")
        Call<ResponseBody> checkout(@Body RequestBody body);
    }
}
