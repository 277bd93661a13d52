/*
 * Covers the forgotten-password path end to end. The forgot_password call makes the server mail a
 * temporary password, which Screens.mailed reads from the newest mail. Logging in with it makes
 * LoginActivity start ResetPasswordActivity for a result instead of MainActivity. The new password
 * is saved there, the result goes back to the login screen, and MainActivity opens. A direct API
 * login then confirms the new password works.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void aTemporaryPasswordLeadsThroughResetIntoTheApp() throws Exception {
        Backend.tokenFor("rex@example.com", "Rex");
        // No token is passed, since the requester is not logged in.
        Backend.call("PUT", "api/forgot_password", null, new JSONObject().put("username", "rex@example.com"));
        String temp = Screens.mailed("rex@example.com", "temp_password");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.type(login, R.id.email, "rex@example.com");
        Screens.type(login, R.id.password, temp);
        login.findViewById(R.id.bttn_login).performClick();
        // peek waits without taking the start record; the next line then takes it.
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ResetPasswordActivity.class.getName(), started.intent.getComponent().getClassName());
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, started.intent).setup().get();
        Screens.type(reset, R.id.password, "newsecret1");
        Screens.type(reset, R.id.password_confirm, "newsecret1");
        // The save button is found by its visible text, through Screens.withText.
        Screens.withText(reset.getWindow().getDecorView(), reset.getString(R.string.bttn_save)).performClick();
        Backend.waitFor(reset::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isLoggedIn(true));
        // An http_status of 200 shows the server accepted the new password.
        assertEquals(200, Backend.call("POST", "api/login", null, new JSONObject()
                .put("username", "rex@example.com").put("password", "newsecret1")).getInt("http_status"));
    }
}
