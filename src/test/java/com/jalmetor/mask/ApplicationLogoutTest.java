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
        // Registered after sign-in: the first change is the stored reply of the post-login fetch.
        long id = Backend.signIn("mary@example.com", "Mary");
        boolean[] fetched = {false};
        DatabaseManager.getInstance().registerDataChangeListener("entity", table -> fetched[0] = true);
        Backend.waitFor(() -> fetched[0]);

        boolean[] done = {false};
        Application.get().performLogout(false, () -> done[0] = true);
        Backend.waitFor(() -> done[0]);

        AccountManager account = AccountManager.getInstance();
        assertFalse(account.isLoggedIn());
        assertNull(account.getJsonWebToken());
        assertEquals(0, account.getEntityId());
        assertNull(Entity.findOneByGlobalId(DatabaseManager.getInstance(), id));
    }
}
