/*
 * Runs LinkedIn's OAuth flow through BaseOAuthClient and keeps the resulting bearer token in
 * memory and in the app's shared preferences. The constructor restores a saved token and deletes
 * it from storage if it has already expired. authorize() starts the flow, and
 * onValidatedResponse() builds and saves the new token with an absolute expiry time.
 * authenticatedGetRequest() uses that token for GET calls over OkHttp and posts its results
 * through the base class's handler. clearSession() forgets the token both in memory and on disk.
 */
package com.jalmetor.mask.credentials.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.net.RetrofitResponseHandlers;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client used for making OAuth requests to LinkedIn.
 */

public class LinkedInOAuthClient extends BaseOAuthClient {
    private final String TAG = LinkedInOAuthClient.class.getCanonicalName();

    private static final String CLIENT_ID = "YOUR_LINKEDIN_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_LINKEDIN_CLIENT_SECRET";
    private static final String AUTHORIZATION_URL = "https://www.linkedin.com/oauth/v2/authorization";
    private static final String ACCESS_TOKEN_URL = "https://www.linkedin.com/oauth/v2/accessToken";

    /**
     * Shared-preferences key under which the token is saved as a JSON string.
     */
    private final String PREF_LINKEDIN_ACCESS_TOKEN = "linkedin_access_token";

    /**
     * Stays null until a valid token is restored or received, and is set back to null by
     * clearSession.
     */
    private OAuthToken mOAuthToken;

    public LinkedInOAuthClient(Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, AUTHORIZATION_URL, ACCESS_TOKEN_URL);
        deserializeOAuthToken();
    }

    public void authorize(Context context, String redirectUri, OAuthTokenResultListener listener) {
        // Requests the r_liteprofile and r_emailaddress scopes with a random state per request.
        super.authorize(context, redirectUri, UUID.randomUUID().toString(), false, Arrays.asList("r_liteprofile", "r_emailaddress"), null, listener);
    }

    @Override
    public void onValidatedRedirectUri(Uri currentUri) {
    }

    @Override
    public String getMissingRedirectCodeMessage(Uri currentUri) {
        // LinkedIn's error_description from the redirect is preferred, and the fixed message is
        // used only when that parameter is missing.
        String error = currentUri.getQueryParameter("error_description");
        return error == null? "Server did not send an authorization code" : error;
    }

    @Override
    public boolean isValidResponse(JSONObject responseJSON) {
        // No extra check is made on the token response here; every response is accepted.
        return true;
    }

    @Override
    public void onValidatedResponse(String accessToken, long expirationMs, JSONObject responseJSON) {
        // The expires value is multiplied by 1000 and added to the current time to give an
        // absolute epoch-millisecond expiry; for example, 3600 becomes now plus 3,600,000 ms, one
        // hour ahead.
        mOAuthToken = new OAuthToken(accessToken, System.currentTimeMillis() + (expirationMs * 1000));
        // Saved at once so that a later instance restores it in its constructor.
        serializeOAuthToken();
    }

    public void authenticatedGetRequest(String url,
                                        final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // This failure is delivered directly on the calling thread, not through getHandler().
        if (!isTokenValid()) {
            // Missing or expired token, report the request as unauthorized.
            responseHandler.onFailure(401, "OAuth token is invalid", null);
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + mOAuthToken.mToken)
                .build();

        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors are reported as status 500 with the exception's message.
                deliverFailure(responseHandler, 500, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() also closes the body, and it runs before the status check so error
                    // responses are consumed as well.
                    final String body = response.body().string();
                    if (!response.isSuccessful()) {
                        // A response outside the 2xx range reports its HTTP code and reason
                        // phrase, with a null JSON body.
                        deliverFailure(responseHandler, response.code(), response.message());
                        return;
                    }
                    // A body that is not a JSON object throws JSONException, which is reported
                    // below as status 500.
                    final JSONObject jsonResponse = new JSONObject(body);
                    // Parsing runs on OkHttp's background thread, and every result is posted
                    // through getHandler().
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onSuccess(jsonResponse);
                        }
                    });
                } catch (JSONException e) {
                    deliverFailure(responseHandler, 500, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Posts the failure through getHandler() so it arrives on the same thread as successes, and
     * the response argument is always null.
     */
    private void deliverFailure(final RetrofitResponseHandlers.JSONResponseHandler responseHandler,
                                final int statusCode, final String message) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                responseHandler.onFailure(statusCode, message, null);
            }
        });
    }

    /**
     * Returns true if current token is valid, or false if invalid.
     */
    public boolean isTokenValid() {
        return isTokenValid(mOAuthToken);
    }

    /**
     * Returns true if supplied token is valid, or false otherwise.
     */
    private boolean isTokenValid(OAuthToken token) {
        // Expiry is checked against the current time on each call, so a token that was valid at
        // load can become invalid later with nothing written.
        return token != null && (token.mExpirationDate > System.currentTimeMillis());
    }

    /**
     * Clears the session for LinkedIn.
     * Call when the user logs out.
     */
    public void clearSession() {
        // Both memory and preferences are cleared, so a new instance will not restore the old
        // token.
        mOAuthToken = null;
        removeOAuthToken();
    }

    private void serializeOAuthToken() {
        if (mOAuthToken != null) {
            JSONObject serializedToken = mOAuthToken.toJSONString();
            // Nothing is written when building the JSON failed.
            if (serializedToken != null) {
                SharedPreferences preferences = Application.get().getPreferences();
                preferences.edit().putString(PREF_LINKEDIN_ACCESS_TOKEN, serializedToken.toString()).apply();
            }
        }
    }

    private void deserializeOAuthToken() {
        SharedPreferences preferences = Application.get().getPreferences();
        String accessToken = preferences.getString(PREF_LINKEDIN_ACCESS_TOKEN, null);
        if (accessToken != null) {
            try {
                // optString and optLong fill missing fields with defaults, so a stored object
                // without expiration_date gets an expiry of 0 and fails the validity check below.
                OAuthToken token = OAuthToken.createOAuthTokenFromJSON(new JSONObject(accessToken));
                if (isTokenValid(token)) {
                    mOAuthToken = token;
                } else {
                    // An expired token is deleted from storage, not kept.
                    removeOAuthToken();
                }
            } catch (JSONException e) {
                // Unparseable data is left in preferences, and the client starts with no token.
                Log.d(TAG, "Problem why deserializing JSON");
            }
        }
    }

    private void removeOAuthToken() {
        SharedPreferences preferences = Application.get().getPreferences();
        preferences.edit().remove(PREF_LINKEDIN_ACCESS_TOKEN).apply();
    }

    /**
     * Holds the token string and its absolute expiry in epoch milliseconds, stored under the
     * 'token' and 'expiration_date' keys.
     */
    private static class OAuthToken {
        private String mToken;
        private long mExpirationDate;

        private OAuthToken(String token, long expirationDate) {
            mToken = token;
            mExpirationDate = expirationDate;
        }

        /**
         * Builds the JSON object that createOAuthTokenFromJSON reads back, and returns null if a
         * put throws.
         */
        private JSONObject toJSONString() {
            JSONObject object = null;

            try {
                object = new JSONObject();
                object.put("token", mToken);
                object.put("expiration_date", mExpirationDate);
            } catch (JSONException e) {
                return null;
            }

            return object;
        }

        private static OAuthToken createOAuthTokenFromJSON(JSONObject object) {
            String token = object.optString("token");
            long expirationDate = object.optLong("expiration_date");
            return new OAuthToken(token, expirationDate);
        }
    }

}
