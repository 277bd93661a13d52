package com.jalmetor.mask.credentials.oauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth2 authorization code flow: the authorization page opens in the browser (a Custom Tab where
 * one is available), the provider redirects back to the app, and the code from that redirect is
 * exchanged for a token at the access token URL. Subclasses name the provider and check its
 * answers through the hooks below.
 */
public abstract class BaseOAuthClient {

    private final String mClientId;
    private final String mClientSecret;
    private final String mAuthorizationUrl;
    private final String mAccessTokenUrl;

    private final OkHttpClient mOkHttpClient;
    private final Handler mHandler;

    /**
     * Kept from authorize until the redirect comes back. A client made after the browser trip
     * (the Activity was recreated) has none, so its redirect fails the state check.
     */
    private String mRedirectUri;
    private String mState;
    private boolean mRequestIdToken;
    private OAuthTokenResultListener mListener;

    public BaseOAuthClient(Context context, String clientId, String clientSecret, String authorizationUrl,
                           String accessTokenUrl) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mAuthorizationUrl = authorizationUrl;
        mAccessTokenUrl = accessTokenUrl;
        mOkHttpClient = new OkHttpClient();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Opens the provider's authorization page.
     *
     * @param requestIdToken true asks for an id token along with the code (response type
     *                       "code id_token"); the redirect then carries the token, and its
     *                       parameters are the result, with no code exchange.
     * @param responseMode   how the provider returns the result (e.g. "form_post"), or null for
     *                       the provider's default.
     */
    protected void authorize(Context context, String redirectUri, String state, boolean requestIdToken,
                             List<String> scopes, String responseMode, OAuthTokenResultListener listener) {
        mRedirectUri = redirectUri;
        mState = state;
        mRequestIdToken = requestIdToken;
        mListener = listener;

        Uri.Builder builder = Uri.parse(mAuthorizationUrl).buildUpon()
                .appendQueryParameter("response_type", requestIdToken ? "code id_token" : "code")
                .appendQueryParameter("client_id", mClientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("state", state)
                .appendQueryParameter("scope", TextUtils.join(" ", scopes));
        if (responseMode != null) {
            builder.appendQueryParameter("response_mode", responseMode);
        }

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        if (!(context instanceof Activity)) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Opens a Custom Tab where the browser supports them, else the browser itself.
            customTabsIntent.launchUrl(context, builder.build());
        } catch (ActivityNotFoundException e) {
            deliverError(e);
        }
    }

    /**
     * Handles the redirect that ends the authorization: the state must be the one sent, and the
     * redirect must carry a code.
     */
    public void processAuthorizationRedirectUri(Uri uri) {
        if (mState == null || !mState.equals(uri.getQueryParameter("state"))) {
            deliverError(new Exception("Authorization state does not match"));
            return;
        }

        String code = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(code)) {
            deliverError(new Exception(getMissingRedirectCodeMessage(uri)));
            return;
        }

        onValidatedRedirectUri(uri);

        if (mRequestIdToken) {
            // The token came with the redirect: its parameters are the response.
            JSONObject response = new JSONObject();
            try {
                for (String name : uri.getQueryParameterNames()) {
                    response.put(name, uri.getQueryParameter(name));
                }
            } catch (JSONException e) {
                deliverError(e);
                return;
            }
            handleResponse(response);
        } else {
            requestAccessToken(code);
        }
    }

    private void requestAccessToken(String code) {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", mRedirectUri)
                .add("client_id", mClientId)
                .add("client_secret", mClientSecret)
                .build();
        Request request = new Request.Builder().url(mAccessTokenUrl).post(body).build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject responseJSON = new JSONObject(response.body().string());
                    if (!response.isSuccessful() || !responseJSON.has("access_token")) {
                        deliverError(new Exception(responseJSON.optString("error_description",
                                "Token request failed with status " + response.code())));
                        return;
                    }
                    handleResponse(responseJSON);
                } catch (JSONException e) {
                    deliverError(e);
                }
            }
        });
    }

    private void handleResponse(JSONObject responseJSON) {
        if (!isValidResponse(responseJSON)) {
            deliverError(new Exception("Invalid token response"));
            return;
        }
        // expires_in is in seconds.
        onValidatedResponse(responseJSON.optString("access_token"), responseJSON.optLong("expires_in"), responseJSON);
        deliverSuccess(responseJSON);
    }

    private void deliverSuccess(final JSONObject responseJSON) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTokenSuccess(responseJSON);
                }
            }
        });
    }

    private void deliverError(final Throwable error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTokenError(error);
                }
            }
        });
    }

    protected OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Handler of the main thread.
     */
    protected Handler getHandler() {
        return mHandler;
    }

    /*******************************  SUBCLASS METHODS  *******************************/

    /**
     * Called once the redirect passed the state and code checks.
     */
    protected abstract void onValidatedRedirectUri(Uri currentUri);

    /**
     * The error reported when the redirect carries no code.
     */
    protected abstract String getMissingRedirectCodeMessage(Uri currentUri);

    protected abstract boolean isValidResponse(JSONObject responseJSON);

    /**
     * Called off the main thread for a token exchange.
     *
     * @param expiresIn the token's lifetime in seconds
     */
    protected abstract void onValidatedResponse(String accessToken, long expiresIn, JSONObject responseJSON);
}
