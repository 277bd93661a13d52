package com.jalmetor.mask.credentials.oauth;

import android.content.Context;
import android.net.Uri;

import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;
import com.jalmetor.mask.Constants;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client used for Sign in with Apple. The redirect carries the identity token (a JWT whose subject
 * is the Apple user id) and, on the first consent only, the user's name and email, so no token
 * exchange is made.
 */

public class AppleOAuthClient extends BaseOAuthClient {

    private static final String CLIENT_ID = "YOUR_APPLE_SERVICES_ID";
    private static final String CLIENT_SECRET = "YOUR_APPLE_CLIENT_SECRET";
    private static final String AUTHORIZATION_URL = "https://appleid.apple.com/auth/authorize";
    private static final String ACCESS_TOKEN_URL = "https://appleid.apple.com/auth/token";

    /**
     * Random state value, generated for this client and passed with its authorization requests.
     */
    private final String STATE = UUID.randomUUID().toString();

    private JWT mIdentityToken;
    private JSONObject mAuthUserJson;

    public AppleOAuthClient(Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, AUTHORIZATION_URL, ACCESS_TOKEN_URL);
    }

    public void authorize(Context context, OAuthTokenResultListener listener) {
        // Apple returns the name and email scopes only with a form_post response.
        super.authorize(context, Constants.CALLBACK_URL_APPLE_OAUTH, STATE, true, Arrays.asList("name", "email"),
                "form_post", listener);
    }

    @Override
    public void onValidatedRedirectUri(Uri currentUri) {
        // The results of an earlier authorization are dropped.
        mIdentityToken = null;
        mAuthUserJson = null;
    }

    @Override
    public String getMissingRedirectCodeMessage(Uri currentUri) {
        // Apple names the failure (e.g. user_cancelled_authorize) in the error parameter.
        String error = currentUri.getQueryParameter("error");
        return error == null ? "Server did not send an authorization code" : error;
    }

    @Override
    public boolean isValidResponse(JSONObject responseJSON) {
        // The identity token must be a readable JWT.
        try {
            new JWT(responseJSON.optString("id_token"));
            return true;
        } catch (DecodeException e) {
            return false;
        }
    }

    @Override
    public void onValidatedResponse(String accessToken, long expirationMs, JSONObject responseJSON) {
        mIdentityToken = new JWT(responseJSON.optString("id_token"));

        // "user" is {"name":{"firstName","lastName"},"email"}, sent on the first consent only.
        JSONObject user = null;
        try {
            user = new JSONObject(responseJSON.optString("user"));
        } catch (JSONException e) {
        }
        JSONObject name = user == null ? null : user.optJSONObject("name");

        mAuthUserJson = new JSONObject();
        try {
            mAuthUserJson.put("id", mIdentityToken.getSubject());
            // The token's email claim stands in when the user object is not sent.
            mAuthUserJson.put("emailAddress", user != null && user.has("email") ? user.optString("email")
                    : mIdentityToken.getClaim("email").asString());
            mAuthUserJson.put("firstName", name == null ? "" : name.optString("firstName"));
            mAuthUserJson.put("lastName", name == null ? "" : name.optString("lastName"));
        } catch (JSONException e) {
        }
    }

    /**
     * The identity token of the last authorization, or null.
     */
    public JWT getIdentityToken() {
        return mIdentityToken;
    }

    /**
     * {id, emailAddress, firstName, lastName} of the last authorization, or null.
     */
    public JSONObject getAuthUserJson() {
        return mAuthUserJson;
    }
}
