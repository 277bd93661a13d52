package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLogoutTest {

    @Test
    public void logoutClearsTheCredentialsAndTheLocalData() {
        // The sign-in stores the account, then its fetches store the profile, the check-ins and
        // the conversations; logout comes after all of them, so a late reply can't refill the wipe.
        Map<String, Integer> changes = new HashMap<>();
        for (String table : new String[]{"entity", "checkin", "channel"}) {
            DatabaseManager.getInstance().registerDataChangeListener(table, changed -> changes.merge(changed, 1, Integer::sum));
        }
        long id = Backend.signIn("mary@example.com", "Mary");
        Backend.waitFor(() -> changes.getOrDefault("entity", 0) == 2 && changes.containsKey("checkin") && changes.containsKey("channel"));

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
