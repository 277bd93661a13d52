/*
 * Stand-in for the Facebook SDK's AccessToken: the Facebook login host can't run here. The token
 * of the stand-in login (see LoginManager). Called members only, plus what LoginManager and
 * GraphRequest use.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    String getToken() {
        return mToken;
    }

    String getUserId() {
        return mUserId;
    }
}
