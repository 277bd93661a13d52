/*
 * Stand-in for the Facebook SDK's LoginManager: the Facebook login host can't run here. Logging in
 * answers at once (posted to the main looper) from the system property stub.facebook.token: with a
 * token it becomes the current AccessToken and the registered callback gets onSuccess; with none
 * the callback gets onCancel. Called members only.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager ourInstance = new LoginManager();

    public static LoginManager getInstance() {
        return ourInstance;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> callback = mCallback;
                String token = System.getProperty("stub.facebook.token");
                if (TextUtils.isEmpty(token)) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                AccessToken accessToken = new AccessToken(token,
                        String.valueOf(Integer.toUnsignedLong(token.hashCode())));
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
