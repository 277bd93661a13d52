/*
 * Checks first-time Google sign-in for an account the server does not know. The account details
 * are set as system properties, and the third social button and its fragment start sign-in. The
 * intent LoginActivity starts is run through SignInStandInActivity, and that activity's result is
 * handed back to LoginActivity. The test expects RegisterActivity to be started for a result.
 * After the review is confirmed, the server must hold the Google name and e-mail, and a social
 * login with the same id must return a token.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Test
    public void aNewGoogleAccountRegistersThroughThePrefilledForm() throws Exception {
        // These values are set before LoginActivity is built, so they are in place for the whole
        // sign-in.
        System.setProperty("stub.google.account", "gia@example.com");
        System.setProperty("stub.google.id", "g-1001");
        System.setProperty("stub.google.given_name", "Gia");
        System.setProperty("stub.google.family_name", "Gee");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ((ViewGroup) login.findViewById(R.id.social_container)).getChildAt(2).performClick();
        Backend.waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof GoogleLoginFragment);
        login.getSupportFragmentManager().findFragmentById(R.id.bttn_container).getView().performClick();

        // The host runs the sign-in screen and hands its result back.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        SignInStandInActivity google = Robolectric.buildActivity(SignInStandInActivity.class, signIn.intent).setup().get();
        shadowOf(login).receiveResult(signIn.intent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());

        // Error 36: no account yet, so registration opens prefilled and goes straight to review.
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult registration = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), registration.intent.getComponent().getClassName());
        // The registration screen's result is confirmed through Screens, which completes the
        // sign-up that the checks below read.
        Screens.confirmReview(login, registration);

        JSONObject me = Backend.call("GET", "api/me", AccountManager.getInstance().getJsonWebToken(), null).getJSONObject("entity");
        assertEquals("gia@example.com", me.getString("email"));
        assertEquals("Gia", me.getString("first_name"));
        assertEquals("Gee", me.getString("last_name"));
        // The same Google account now signs in.
        assertTrue(Backend.call("POST", "api/social_login", null, new JSONObject().put("email", "gia@example.com")
                .put("social_type", "GOOGLE_PLUS").put("social_id", "g-1001").put("app_id", "mask")).has("token"));
    }
}
