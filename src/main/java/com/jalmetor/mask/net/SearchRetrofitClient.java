/*
 * Singleton Retrofit client for venue search, passing an id and a free-text query as GET
 * parameters to the places search endpoint.
 */
package com.jalmetor.mask.net;

import com.jalmetor.mask.net.RetrofitResponseHandlers.JSONResponseHandler;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class SearchRetrofitClient extends BaseRetrofitClient {

    private static SearchRetrofitClient ourInstance = new SearchRetrofitClient();

    public static SearchRetrofitClient getInstance() {
        return ourInstance;
    }

    private SearchService mSearchService;

    private SearchRetrofitClient() {
        super();
        mSearchService = mRetrofit.create(SearchService.class);
    }

    private interface SearchService {

        @GET("api/places/search")
        Call<ResponseBody> searchVenues(@QueryMap Map<String, Object> queryParams);

    }

    /**
     * Both values go as plain query parameters; results and errors reach responseHandler through
     * BaseCallback.
     */
    public void searchVenues(long id, String query, JSONResponseHandler responseHandler) {
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("id", id);
        queryMap.put("query", query);
        mSearchService.searchVenues(queryMap).enqueue(new BaseCallback(responseHandler));
    }

}
