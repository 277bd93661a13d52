package com.jalmetor.mask.credentials.oauth;

import org.json.JSONObject;

/**
 * Receives the outcome of an OAuth authorization, on the main thread.
 */
public interface OAuthTokenResultListener {

    /**
     * The provider's token response (or, for a flow whose redirect carries the token, the
     * redirect's parameters).
     */
    void onTokenSuccess(JSONObject response);

    void onTokenError(Throwable error);
}
