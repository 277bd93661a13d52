/*
 * Fetches the list of expertises, optionally filtered by industry, and groups them into a map
 * keyed by industry id. Parsing runs on the application's executor at background priority. The
 * result or any parse error is posted back to the main thread. Network failures go to the caller's
 * handler directly, without that extra step.
 */
package com.jalmetor.mask.net;

import android.os.Handler;
import android.os.Looper;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.objects.TempExpertise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * A retrofit client to send and receive all entity-trait related REST API requests
 */
public class EntityTraitRetrofitClient extends BaseRetrofitClient {

    private static EntityTraitRetrofitClient ourInstance = new EntityTraitRetrofitClient();

    public static EntityTraitRetrofitClient getInstance() {
        return ourInstance;
    }

    private EntityTraitService mEntityTraitService;

    private EntityTraitRetrofitClient() {
        mEntityTraitService = mRetrofit.create(EntityTraitService.class);
    }

    // A network request to fetch a list of possible expertises
    public void fetchExpertises(RetrofitResponseHandlers.GenericResponseHandler<Map<Integer, List<TempExpertise>>> responseHandler) {
        // Passing null leaves the industry_id query parameter out, so no industry filter is sent.
        fetchExpertises(null, responseHandler);
    }

    // A network request to fetch a list of a possible expertises corresponding to an industry of industryID
    public void fetchExpertises(final Integer industryId, final RetrofitResponseHandlers.GenericResponseHandler<Map<Integer, List<TempExpertise>>> responseHandler) {
        mEntityTraitService.fetchExpertises(industryId).enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(final JSONObject jsonResponse) {
                // Parsing is moved off the callback thread onto the application's executor
                // service.
                Application.get().getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Lowers this worker thread's priority so parsing competes less with UI
                        // work.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        // Any parse error, including a missing "expertises" array, is reported
                        // to the caller through onFailure.
                        try {
                            JSONArray expertisesJSONArray = jsonResponse.getJSONArray("expertises");
                            Map<Integer, List<TempExpertise>> expertisesMap = new HashMap<>();

                            // Group the expertises by industry id
                            for (int i = 0, count = expertisesJSONArray.length(); i < count; ++i) {
                                // Entries are grouped in array order. For example, industry ids 3,
                                // 3 and 5 give {3: [first, second], 5: [third]}.
                                TempExpertise expertise = new TempExpertise(expertisesJSONArray.getJSONObject(i));
                                List<TempExpertise> expertisesList = expertisesMap.get(expertise.mIndustryId);
                                if (expertisesList == null) {
                                    expertisesList = new ArrayList<>();
                                    expertisesMap.put(expertise.mIndustryId, expertisesList);
                                }
                                expertisesList.add(expertise);
                            }

                            if (responseHandler != null) {
                                // Deliver the result on the main thread
                                new Handler(Looper.getMainLooper()).post(() -> responseHandler.onSuccess(expertisesMap));
                            }
                        }
                        catch (Exception e) {
                            if (responseHandler != null) {
                                // The status is 0, and the message comes from the exception. The
                                // original response goes along so the caller can inspect it.
                                new Handler(Looper.getMainLooper()).post(() -> responseHandler.onFailure(0, e.getMessage(), jsonResponse));
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject jsonResponse) {
                // Passed straight through without posting to the main thread.
                if (responseHandler != null) {
                    responseHandler.onFailure(statusCode, errorMessage, jsonResponse);
                }
            }
        }));
    }

    private interface EntityTraitService {
        /**
         * Retrofit leaves the query out when industryId is null.
         */
        @GET("api/expertises")
        Call<ResponseBody> fetchExpertises(@Query("industry_id") Integer industryId);
    }
}
