/*
 * Creates an account on the server only, opens the login screen, and asks for a password reset for
 * that e-mail. The test expects the instructions toast, a mail to that account found with the key
 * "temp_password", and the main button back to its log-in label.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void forgotPasswordMailsATemporaryPassword() {
        // Only a server account is made; nobody is signed in on the device, so the login screen
        // stays up.
        Backend.tokenFor("fay@example.com", "Fay");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.forgot_pass).performClick();
        Screens.type(login, R.id.email, "fay@example.com");
        Screens.withText(login.getWindow().getDecorView(), login.getString(R.string.send_password)).performClick();

        String expected = login.getString(R.string.instructions_to_reset_your_password_were_sent_to_the_email_address, "fay@example.com");
        Backend.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Screens.mailed("fay@example.com", "temp_password"));
        // The main button is expected to show the log-in label again after the request.
        assertEquals(login.getString(R.string.log_in), ((android.widget.TextView) login.findViewById(R.id.bttn_login)).getText().toString());
    }
}
