package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Apple's sign-in service isn't rebuilt: the test runs from the button to the browser hand-off,
 * then delivers the redirect the host would (it carries the identity token and, on first consent,
 * the user's name and e-mail).
 */
@RunWith(RobolectricTestRunner.class)
public class AppleSignInTest {

    @Test
    public void aFirstAppleSignInRegistersWithTheNameAppleSent() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();

        ((ViewGroup) login.findViewById(R.id.social_container)).getChildAt(3).performClick();
        Backend.waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof AppleLoginFragment);
        login.getSupportFragmentManager().findFragmentById(R.id.bttn_container).getView().performClick();

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri authorize = browser.getData();
        assertEquals("appleid.apple.com", authorize.getHost());
        assertEquals("code id_token", authorize.getQueryParameter("response_type"));
        assertEquals("name email", authorize.getQueryParameter("scope"));
        assertEquals("mask://apple_oauth_callback", authorize.getQueryParameter("redirect_uri"));

        String idToken = jwt(new JSONObject().put("sub", "apple-0042").put("email", "ava@example.com"));
        String user = new JSONObject().put("email", "ava@example.com")
                .put("name", new JSONObject().put("firstName", "Ava").put("lastName", "Orchard")).toString();
        LinkedInSignInTest.deliver(controller, "mask://apple_oauth_callback?state=" + Uri.encode(authorize.getQueryParameter("state"))
                + "&code=c1&id_token=" + Uri.encode(idToken) + "&user=" + Uri.encode(user));

        // No account for this Apple id yet (error 36): registration opens prefilled and goes to review.
        ShadowActivity.IntentForResult registration = Screens.startedForResult(login, RegisterActivity.class);
        Screens.confirmReview(login, registration);
        JSONObject me = Backend.call("GET", "api/me", AccountManager.getInstance().getJsonWebToken(), null).getJSONObject("entity");
        assertEquals("ava@example.com", me.getString("email"));
        assertEquals("Ava", me.getString("first_name"));
        assertEquals("Orchard", me.getString("last_name"));
    }

    /** An identity token as Apple sends it; the app only decodes it, so the signature is left out. */
    private static String jwt(JSONObject claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".sig";
    }
}
