package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * LinkedIn's sign-in service isn't rebuilt: the test runs from the button to the browser hand-off,
 * then delivers the redirects the host would and follows the ones that end offline.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedInSignInTest {

    @Test
    public void theButtonHandsOffToTheBrowserAndABadRedirectIsRefused() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();

        ((ViewGroup) login.findViewById(R.id.social_container)).getChildAt(1).performClick();
        Backend.waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof LinkedInLoginFragment);
        login.getSupportFragmentManager().findFragmentById(R.id.bttn_container).getView().performClick();

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri authorize = browser.getData();
        assertEquals("www.linkedin.com", authorize.getHost());
        assertEquals("/oauth/v2/authorization", authorize.getPath());
        assertEquals("code", authorize.getQueryParameter("response_type"));
        assertEquals("r_liteprofile r_emailaddress", authorize.getQueryParameter("scope"));
        assertEquals("https://maker.example/mask/api/linkedin/oauth/callback", authorize.getQueryParameter("redirect_uri"));
        String state = authorize.getQueryParameter("state");
        String failed = login.getString(R.string.error_unable_to_connect_linkedin);

        // A redirect whose state isn't the one sent is refused before any token exchange.
        deliver(controller, "mask://linkedin_oauth_callback?state=forged&code=c1");
        Backend.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // The user declined: the redirect carries an error and no code.
        ShadowToast.reset();
        deliver(controller, "mask://linkedin_oauth_callback?state=" + state + "&error=user_cancelled_login");
        Backend.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    /** The browser's redirect, as the host delivers it: resolved through the manifest to the running LoginActivity. */
    static void deliver(ActivityController<LoginActivity> controller, String uri) {
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LoginActivity.class.getName(), controller.get().getPackageManager()
                .resolveActivity(redirect, 0).activityInfo.name);
        controller.newIntent(redirect);
    }
}
