/*
 * Robolectric test of introducing two friends to each other. Ann becomes friends with Bob and Cid
 * through RemoveContactTest.friendOf. She opens Friends from the drawer on MainActivity, and the
 * introduce-friends menu item opens a child screen holding IntroductionFragment. Both friends are
 * picked, the bottom button opens a confirmation dialog, and its positive button sends the
 * introduction. The test then polls Bob's server contacts until Cid appears with Ann as
 * introducer.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.DrawerNavigationTest;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.location.dashboard.CheckInDashboardTest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Friends, then the menu's Introduce friends: two friends picked are introduced to each other on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroduceFriendsTest {

    @Test
    public void twoPickedFriendsAreIntroduced() throws Exception {
        long ann = Backend.signIn("ann@example.com", "Ann");
        Backend.verify("ann@example.com");
        String annToken = AccountManager.getInstance().getJsonWebToken();
        String bob = Backend.tokenFor("bob@example.com", "Bob");
        // Bob's id is not needed, since his token is used to read his contacts; Cid's id is kept
        // for the final checks.
        RemoveContactTest.friendOf(ann, annToken, bob, "bob@example.com");
        long cid = RemoveContactTest.friendOf(ann, annToken, Backend.tokenFor("cid@example.com", "Cid"), "cid@example.com");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerNavigationTest.openDrawer(main);
        main.findViewById(R.id.friends).performClick();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The menu item appears only once the Friends screen has built its toolbar menu, so the
        // test waits for it before tapping.
        DrawerNavigationTest.waitDrawing(main, () -> toolbar.getMenu().findItem(R.id.introduce_friends) != null);
        // tapMenuItem gives the controller of the screen the menu item starts, which is set up
        // here.
        FragmentContainerChildActivity screen = CheckInDashboardTest.tapMenuItem(main, R.id.introduce_friends,
                FragmentContainerChildActivity.class).setup().get();
        IntroductionFragment introduction = (IntroductionFragment) screen.getFragmentManager().findFragmentById(R.id.container);
        GridView grid = screen.findViewById(R.id.grid);
        // This grid shows just the two friends, with no add tile.
        Backend.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2);
        // Tapping each tile picks it, so both friends are selected before the bottom button.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        screen.findViewById(R.id.bttn_bottom).performClick();
        Backend.waitFor(() -> introduction.getChildFragmentManager().findFragmentByTag("IntroductionDialog") != null);
        ((DialogFragment) introduction.getChildFragmentManager().findFragmentByTag("IntroductionDialog"))
                .getDialog().findViewById(R.id.bttn_positive).performClick();

        // Bob now has Cid among his contacts, introduced by Ann.
        Backend.waitFor(() -> Backend.call("GET", "api/contacts", bob, null).optJSONArray("contacts").length() == 2);
        JSONArray contacts = Backend.call("GET", "api/contacts", bob, null).getJSONArray("contacts");
        // The server's order is not fixed, so Cid's entry is found by id before checking its
        // introducer.
        int at = contacts.getJSONObject(0).getLong("id") == cid ? 0 : 1;
        assertEquals(cid, contacts.getJSONObject(at).getLong("id"));
        assertEquals(ann, contacts.getJSONObject(at).getLong("introducer_id"));
    }
}
