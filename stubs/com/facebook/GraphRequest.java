/*
 * Stand-in for the Facebook SDK's GraphRequest: the Facebook login host can't run here. The "me"
 * request answers from system properties, for the token of the stand-in login: stub.facebook.id
 * (else the user id the login gave), stub.facebook.email, stub.facebook.first_name,
 * stub.facebook.last_name and stub.facebook.picture (a URL, given as picture.data.url); unset
 * ones are left out. Without a current token it answers an error. The callback runs on the main
 * looper. Called members only.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * The stand-in always answers with the fields listed above, whatever "fields" asks for.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAccessToken == null || mAccessToken != AccessToken.getCurrentAccessToken()) {
                    mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError("No valid access token")));
                    return;
                }
                try {
                    mCallback.onCompleted(createMe(), new GraphResponse(null));
                } catch (JSONException e) {
                    mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
                }
            }
        });
    }

    private JSONObject createMe() throws JSONException {
        JSONObject me = new JSONObject();
        String id = System.getProperty("stub.facebook.id");
        me.put("id", TextUtils.isEmpty(id) ? mAccessToken.getUserId() : id);
        putIfSet(me, "email", "stub.facebook.email");
        putIfSet(me, "first_name", "stub.facebook.first_name");
        putIfSet(me, "last_name", "stub.facebook.last_name");
        String picture = System.getProperty("stub.facebook.picture");
        if (!TextUtils.isEmpty(picture)) {
            me.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
        }
        return me;
    }

    private static void putIfSet(JSONObject object, String name, String property) throws JSONException {
        String value = System.getProperty(property);
        if (!TextUtils.isEmpty(value)) {
            object.put(name, value);
        }
    }
}
