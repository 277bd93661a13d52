/*
 * Robolectric test of the friends tab. Zed and Bob each send Ann a request; Ann accepts Zed's and
 * leaves Bob's pending. The tab loads its viewer, whose grid then shows three items. idAt reads
 * global ids straight from the adapter's cursor, whose rows exclude the add tile. From those ids
 * the test locates Bob and Zed, taps Bob to get the request dialog, and then checks that the
 * filter "Ze" moves Zed to the first row.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.credentials.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;



/** The friends tab lists the contacts from the server behind the add tile, a request as a pending row, and search puts matches first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsGridTest {

    @Test
    public void theGridShowsFriendsAndRequestsAndSearchesByName() throws Exception {
        long ann = Backend.signIn("ann@example.com", "Ann");
        String annToken = AccountManager.getInstance().getJsonWebToken();
        // Zed's request is accepted at once, so he is a friend; Bob's is left pending.
        long zed = requestFrom("zed@example.com", "Zed", ann);
        Backend.call("PUT", "api/contacts/relationships/" + zed + "/responses", annToken, new JSONObject().put("response", true));
        long bob = requestFrom("bob@example.com", "Bob", ann);

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsTabFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        ContactsTabFragment tab = (ContactsTabFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        Backend.waitFor(() -> tab.getChildFragmentManager().findFragmentById(R.id.container) instanceof ContactsViewerFragment);
        ContactsViewerFragment viewer = (ContactsViewerFragment) tab.getChildFragmentManager().findFragmentById(R.id.container);
        GridView grid = viewer.getView().findViewById(R.id.grid);
        // The tab loads contacts itself here, and three items means the add tile plus Zed and Bob.
        Backend.waitFor(() -> grid.getCount() == 3);
        // Cursor rows lag grid positions by one. If row 0 is Bob he sits at position 1 and Zed is
        // in row 1; otherwise Bob is at position 2 and Zed in row 0, so 2 - bobAt always names
        // Zed's row.
        int bobAt = idAt(grid, 0) == bob ? 1 : 2;
        assertEquals(zed, idAt(grid, 2 - bobAt));
        // Tapping a pending request opens the request dialog rather than a profile card.
        grid.performItemClick(grid.getChildAt(bobAt), bobAt, grid.getItemIdAtPosition(bobAt));
        Backend.waitFor(() -> viewer.getChildFragmentManager().findFragmentByTag("ContactRequestDialog") != null);

        tab.filterCursor("Ze");
        // Filtering runs in the background, so the test polls until Zed's id fills row 0.
        Backend.waitFor(() -> idAt(grid, 0) == zed);
    }

    /** The global id in the given row of the grid's cursor (rows follow the add tile). */
    private static long idAt(GridView grid, int row) {
        // Moving the adapter's own cursor is enough for a read; getColumnIndex gives -1 if
        // global_id were missing.
        Cursor cursor = ((ContactsGridAdapter) grid.getAdapter()).getCursor();
        cursor.moveToPosition(row);
        return cursor.getLong(cursor.getColumnIndex("global_id"));
    }

    /** A verified account that sends a friend request to the given one; returns its id. */
    private static long requestFrom(String email, String name, long to) throws Exception {
        // Creates and verifies the sender, finds its own id by e-mail search, then posts the
        // request to the given account with that id in the body.
        String token = Backend.tokenFor(email, name);
        Backend.verify(email);
        long id = Backend.call("GET", "api/contacts/search?type=2&contact_info=" + email, token, null).getJSONObject("contact").getLong("id");
        Backend.call("POST", "api/contacts/relationships/" + to, token, new JSONObject().put("id", id));
        return id;
    }
}
