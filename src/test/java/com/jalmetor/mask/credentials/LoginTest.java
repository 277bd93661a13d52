/*
 * Drives LoginActivity's email-and-password form under Robolectric. Empty fields and a malformed
 * address are rejected with toasts, a wrong password leaves the screen open with the server's
 * message, and correct credentials finish the screen, start MainActivity and leave the account
 * logged in. The @Before step clears stored credentials so each case starts logged out, and the
 * type helper fills both fields before every click.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void startLoggedOut() {
        // The account singleton outlives a test: each case starts as a fresh install does.
        AccountManager.getInstance().clearCredentials();
    }

    @Test
    public void logInWithEmailAndPasswordOpensMain() {
        Backend.tokenFor("lin@example.com", "Lin");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A valid address with an empty password: the toast is asserted right after the click,
        // with no wait, so this check runs on the click itself.
        type(login, "lin@example.com", "");
        login.findViewById(R.id.bttn_login).performClick();
        assertEquals(login.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());

        type(login, "lin@example", Backend.PASSWORD);
        login.findViewById(R.id.bttn_login).performClick();
        assertEquals(login.getString(R.string.error_email_invalid), ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, "lin@example.com", "wrongpass");
        login.findViewById(R.id.bttn_login).performClick();
        // This reply comes back asynchronously, hence the wait, and its text is a literal message
        // rather than a string resource.
        Backend.waitFor(() -> "The username or password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, "lin@example.com", Backend.PASSWORD);
        login.findViewById(R.id.bttn_login).performClick();
        // Success is seen as the login screen finishing, not as a toast.
        Backend.waitFor(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isLoggedIn(true));
        // The stored entity's first name is the one given to Backend.tokenFor, looked up by the
        // account's entity id.
        assertEquals("Lin", Entity.findOneByGlobalId(DatabaseManager.getInstance(),
                AccountManager.getInstance().getEntityId()).getFirstName());
    }

    @Test
    public void addressWithLongTopLevelDomainLogsIn() {
        Backend.tokenFor("dee@example.travel", "Dee");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());

        type(login, "dee@example.travel", Backend.PASSWORD);
        login.findViewById(R.id.bttn_login).performClick();
        // A six-letter top-level domain must pass the address check. The assertion runs right
        // after the click, before any wait, so it tests the check made on the click.
        assertNotEquals(login.getString(R.string.error_email_invalid), ShadowToast.getTextOfLatestToast());
        Backend.waitFor(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isLoggedIn(true));
    }

    /**
     * Sets both fields in one call, so no value is left over from the previous attempt.
     */
    private static void type(LoginActivity login, String email, String password) {
        Screens.type(login, R.id.email, email);
        Screens.type(login, R.id.password, password);
    }
}
