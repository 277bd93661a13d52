package com.jalmetor.mask.net;

import android.os.Handler;
import android.os.Looper;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.net.RetrofitResponseHandlers.JSONResponseHandler;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a Retrofit response into JSONResponseHandler calls on the main thread:
 * - 2xx: onSuccess with the body, or with null for a 204 or an empty body;
 * - any other status: onFailure(error_code, message, whole body) from the server's
 *   {"error_code", "message", "data"}; a body that is not JSON gives the HTTP status and an empty
 *   message and object;
 * - no response at all: onFailure(-1, R.string.error_unexpected_network_error, empty object).
 * The handler may be null.
 */
public class BaseCallback implements Callback<ResponseBody> {
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());

    private final JSONResponseHandler mResponseHandler;

    public BaseCallback(JSONResponseHandler responseHandler) {
        mResponseHandler = responseHandler;
    }

    /**
     * Only DeviceRetrofitClient uses this form (with the login state and false). Nothing in the
     * code says what the two flags mean, so they change nothing here.
     */
    public BaseCallback(JSONResponseHandler responseHandler, boolean loggedIn, boolean option) {
        this(responseHandler);
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
        String text = "";
        try {
            text = body == null ? "" : body.string();
        } catch (Exception e) {
            if (response.isSuccessful()) {
                fail(response.code(), Application.get().getString(R.string.error_unexpected_network_error), new JSONObject());
                return;
            }
        }

        if (response.isSuccessful()) {
            if (response.code() == 204 || text.trim().isEmpty()) {
                runOnMainThread(() -> { if (mResponseHandler != null) mResponseHandler.onSuccess(null); });
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // Login, registration, social login and password reset replies carry the session
                // token, which every later request sends.
                if (json.has("token")) AccountManager.getInstance().setJsonWebToken(json.optString("token"));
                runOnMainThread(() -> { if (mResponseHandler != null) mResponseHandler.onSuccess(json); });
            } catch (Exception e) {
                fail(response.code(), Application.get().getString(R.string.error_unexpected_network_error), new JSONObject());
            }
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            json = new JSONObject();
        }
        fail(json.optInt("error_code", response.code()), JSONUtil.optString(json, "message", ""), json);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        fail(-1, Application.get().getString(R.string.error_unexpected_network_error), new JSONObject());
    }

    private void fail(int errorCode, String message, JSONObject json) {
        runOnMainThread(() -> {
            if (mResponseHandler != null) mResponseHandler.onFailure(errorCode, message, json);
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else sMainThreadHandler.post(runnable);
    }
}
