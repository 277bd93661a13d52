package com.jalmetor.mask;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.net.BaseRetrofitClient;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import server.StubServer;

/**
 * Test support: the replacement backend (started once per test JVM: surefire forks one for each
 * test class), waiting on the main looper, and a signed-in user made through the app's own client.
 */
public final class Backend {
    public static final String PASSWORD = "secret123";

    static {
        // The server's verification link answers with a redirect to the app's mask:// link, which
        // the tests read rather than follow.
        HttpURLConnection.setFollowRedirects(false);
        try {
            StubServer.start(Integer.getInteger("stub.port", 8089));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Backend() {
    }

    /**
     * Runs the main looper (advancing its clock) until the condition holds; fails once 10 s of the
     * looper's time and 40 s of real time have passed (a loaded machine answers late).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(40).toNanos();
        for (int i = 0; i < 1000 || System.nanoTime() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * Waits until every request the app has sent is answered and every write its replies started
     * is done: the app's HTTP client, its write pool, its writer threads and the main looper are
     * all idle, twice in a row (a write can start another).
     */
    public static void settle() {
        int[] quiet = {0};
        waitFor(() -> (quiet[0] = isQuiet() ? quiet[0] + 1 : 0) == 2);
    }

    private static boolean isQuiet() {
        try {
            Field retrofit = BaseRetrofitClient.class.getDeclaredField("sRetrofit");
            retrofit.setAccessible(true);
            Dispatcher http = ((OkHttpClient) ((Retrofit) retrofit.get(null)).callFactory()).dispatcher();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) Application.get().getExecutorService();
            if (http.runningCallsCount() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return false;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Whether the view shows a picture of this color (decoded under native graphics) rather than
     * its placeholder.
     */
    public static boolean shows(ImageView view, int color) {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        int shown = bitmap.getPixel(4, 4);
        return Math.abs(Color.red(shown) - Color.red(color))
                + Math.abs(Color.green(shown) - Color.green(color))
                + Math.abs(Color.blue(shown) - Color.blue(color)) < 24;
    }

    /** Calls an app client method and waits for its handler; returns the reply, or fails. */
    public static JSONObject await(java.util.function.Consumer<RetrofitResponseHandlers.JSONResponseHandler> call) {
        Object[] result = new Object[1];
        call.accept(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                result[0] = json == null ? new JSONObject() : json;
            }

            @Override
            public void onFailure(int errorCode, String message, JSONObject json) {
                result[0] = new AssertionError("failed with " + errorCode + ": " + message);
            }
        });
        waitFor(() -> result[0] != null);
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        return (JSONObject) result[0];
    }

    /** Registers an account through the app's client (which keeps its session); returns its entity JSON. */
    public static JSONObject register(String email, String firstName) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", PASSWORD);
        params.put("entity_type", "user");
        params.put("first_name", firstName);
        params.put("last_name", "Tester");
        params.put("app_id", "mask");
        return await(handler -> EntityRetrofitClient.getInstance().register(params, null, handler)).optJSONObject("entity");
    }

    /** Registers and signs in as LoginActivity does, without its screen; returns the entity id. */
    public static long signIn(String email, String firstName) {
        long id = AccountManager.getInstance().storeEntity(register(email, firstName)).getGlobalId();
        AccountManager.getInstance().setEntityId(id);
        Application.get().performPostLoginSetup(true);
        assertTrue(AccountManager.getInstance().isLoggedIn(true));
        return id;
    }

    /** A raw request to the backend as another user (its token from {@link #tokenFor}). */
    public static JSONObject call(String method, String path, String token, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                return json.put("http_status", code);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the verification link the server last mailed to the address. */
    public static void verify(String email) {
        java.util.List<Map<String, String>> mails = StubServer.mailsTo(email);
        String body = mails.get(mails.size() - 1).get("body");
        String code = body.substring(body.indexOf("code=") + 5).split("\\s")[0];
        try (InputStream in = new URL(Constants.BASE_URL + "verify?code=" + code).openStream()) {
            in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers another user straight on the backend; returns the session token. */
    public static String tokenFor(String email, String firstName) {
        try {
            JSONObject reply = call("POST", "api/register", null, new JSONObject()
                    .put("email", email).put("password", PASSWORD).put("entity_type", "user")
                    .put("first_name", firstName).put("last_name", "Other"));
            return reply.has("token") ? reply.getString("token")
                    : call("POST", "api/login", null, new JSONObject().put("username", email).put("password", PASSWORD)).getString("token");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
