/*
 * Checks the change-password screen in two attempts. A wrong old password shows the
 * incorrect-password view and an error toast and leaves the screen open. Retyping only the old
 * password with the account's real one then finishes the screen, and a direct server login with
 * the new password returns a token.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void aWrongOldPasswordIsShownThenTheRightOneChangesIt() throws Exception {
        Backend.signIn("cy@example.com", "Cy");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The save button is found by its text and reused for both attempts.
        View save = Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.bttn_save));

        Screens.type(screen, R.id.old_password, "notmypassword");
        Screens.type(screen, R.id.password, "brandnew1");
        Screens.type(screen, R.id.password_confirm, "brandnew1");
        save.performClick();
        Backend.waitFor(() -> screen.findViewById(R.id.incorrect_password).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.error_password_not_changed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The new-password fields still hold "brandnew1" from the first attempt, so only the old
        // password is retyped.
        Screens.type(screen, R.id.old_password, Backend.PASSWORD);
        save.performClick();
        Backend.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // Logging in directly against the server confirms the change took effect beyond the
        // screen.
        assertTrue(Backend.call("POST", "api/login", null, new JSONObject()
                .put("username", "cy@example.com").put("password", "brandnew1")).has("token"));
    }
}
