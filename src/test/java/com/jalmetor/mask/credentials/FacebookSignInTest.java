/*
 * Checks that a Facebook account already registered on the server signs straight in. The account
 * is created through social_register with a social id, and matching values are set as system
 * properties. The test then taps the first social button and the fragment's button. It expects
 * LoginActivity to finish, MainActivity to start, and the signed-in entity to be that account,
 * with its first name stored locally.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Test
    public void aKnownFacebookAccountSignsStraightIn() throws Exception {
        // The social id registered here equals stub.facebook.id, so the login finds an existing
        // account instead of starting registration.
        long id = Backend.call("POST", "api/social_register", null, new JSONObject().put("email", "fin@example.com")
                .put("first_name", "Fin").put("last_name", "Book").put("entity_type", "STANDARD")
                .put("social_type", "FACEBOOK").put("social_id", "fb-77").put("app_id", "mask"))
                .getJSONObject("entity").getLong("id");
        // The properties are set before LoginActivity is built, so they are in place from its
        // first lifecycle call.
        System.setProperty("stub.facebook.token", "fb-token");
        System.setProperty("stub.facebook.id", "fb-77");
        System.setProperty("stub.facebook.email", "fin@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ((ViewGroup) login.findViewById(R.id.social_container)).getChildAt(0).performClick();
        Backend.waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof FacebookLoginFragment);
        login.getSupportFragmentManager().findFragmentById(R.id.bttn_container).getView().performClick();
        Backend.waitFor(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The local entity table must also hold the account with its registered first name.
        assertTrue(AccountManager.getInstance().isLoggedIn(true));
        assertEquals(id, AccountManager.getInstance().getEntityId());
        assertEquals("Fin", Entity.findOneByGlobalId(DatabaseManager.getInstance(), id).getFirstName());
    }
}
