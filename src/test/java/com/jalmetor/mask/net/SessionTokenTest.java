/*
 * Logs in through the login screen and checks that requests after login are answered for that user
 * and that logout ends the session. Another session first sets display_read_receipt to 0 on the
 * server. The local preference can then only become false through a settings fetch made as that
 * user after login. After performLogout, an updateSettings call must reach onFailure with code 1.
 * onSuccess writes -1, so a slot still at zero means no answer has arrived yet.
 */
package com.jalmetor.mask.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The token from the login reply goes with the next requests, and logout ends the session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTokenTest {

    @Test
    public void requestsAfterLoginAreAnsweredForTheUserUntilLogout() throws Exception {
        String otherDevice = Backend.tokenFor("bea@example.com", "Bea");
        Backend.call("PUT", "api/entities/settings", otherDevice, new JSONObject().put("display_read_receipt", 0));
        SharedPreferences preferences = Application.get().getPreferences();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("bea@example.com");
        ((EditText) login.findViewById(R.id.password)).setText(Backend.PASSWORD);
        login.findViewById(R.id.bttn_login).performClick();

        // The settings fetch after login is answered with Bea's own settings.
        Backend.waitFor(() -> preferences.contains("display_read_receipt"));
        // The default of true means a missing key cannot pass, and the earlier wait makes sure the
        // key was written.
        assertFalse(preferences.getBoolean("display_read_receipt", true));

        Application.get().performLogout(false);
        // The request below is made only once the account manager reports no login, so it goes out
        // without the old session.
        Backend.waitFor(() -> !AccountManager.getInstance().isLoggedIn());
        int[] refusedWith = new int[1];
        EntitySettingRetrofitClient.getInstance().updateSettings(Collections.singletonMap("display_read_receipt", 1),
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        refusedWith[0] = -1;
                    }

                    @Override
                    public void onFailure(int errorCode, String message, JSONObject json) {
                        refusedWith[0] = errorCode;
                    }
                });
        // Any answer except a failure with code 0 ends the wait.
        Backend.waitFor(() -> refusedWith[0] != 0);
        assertEquals(1, refusedWith[0]);
    }
}
