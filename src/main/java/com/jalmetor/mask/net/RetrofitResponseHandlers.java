package com.jalmetor.mask.net;

import org.json.JSONObject;

public class RetrofitResponseHandlers {

    /**
     * Both callbacks default to no-ops, so implementers override only what they need.
     */
    public interface GenericResponseHandler<T> {

        default void onSuccess(T response) {
            //do nothing here, just want an empty response
        }

        default void onFailure(int statusCode, String errorMessage, JSONObject rawResponse) {
            //do nothing here, just want an empty response
        }
    }

    public interface JSONResponseHandler extends GenericResponseHandler<JSONObject> {

        /**
         * Re-declared with the JSONObject type.
         */
        default void onSuccess(JSONObject response) {
            //do nothing here, just want an empty response
        }
    }
}
