/*
 * Signs a user in through the backend helper, then logs out. It checks that the account manager
 * holds no token or entity id and that the user's Entity row is gone from the local database.
 */
package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLogoutTest {

    @Test
    public void logoutClearsTheCredentialsAndTheLocalData() {
        // Logout comes after every reply the sign-in started, so a late one can't refill the wipe.
        long id = Backend.signIn("mary@example.com", "Mary");
        Backend.settle();

        // A one-element array, so the callback lambda can set it.
        boolean[] done = {false};
        Application.get().performLogout(false, () -> done[0] = true);
        // Logout completes through its callback, so the checks below wait for it while the main
        // looper runs.
        Backend.waitFor(() -> done[0]);

        AccountManager account = AccountManager.getInstance();
        assertFalse(account.isLoggedIn());
        assertNull(account.getJsonWebToken());
        assertEquals(0, account.getEntityId());
        assertNull(Entity.findOneByGlobalId(DatabaseManager.getInstance(), id));
    }
}
