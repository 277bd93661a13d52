/*
 * Drives the contacts grid end to end against the server that Backend talks to. Two accounts are
 * made friends of the signed-in one through direct server calls, and the contacts are fetched
 * before the grid screen is built. One friend is then long-pressed and removed, which the test
 * checks in the local database and from that friend's side on the server. The other friend is
 * long-pressed and blocked, and the test checks that the local row is gone and the server refuses
 * that friend's new request. friendOf sets up the friendships and longPress opens the dialog.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.net.ContactRetrofitClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;



/** A long press on a friend unfriends them or, from the same dialog, blocks them, on the server and locally. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoveContactTest {

    @Test
    public void unfriendingAndBlockingFromTheGrid() throws Exception {
        long ann = Backend.signIn("ann@example.com", "Ann");
        String annToken = AccountManager.getInstance().getJsonWebToken();
        // Only tokens are made for the other two accounts: they act solely through server calls
        // and are never signed in on the device.
        String bob = Backend.tokenFor("bob@example.com", "Bob");
        long bobId = friendOf(ann, annToken, bob, "bob@example.com");
        String cid = Backend.tokenFor("cid@example.com", "Cid");
        long cidId = friendOf(ann, annToken, cid, "cid@example.com");
        // Fetching contacts before the activity is built puts both friends in the local database
        // before the grid first loads.
        Backend.await(handler -> ContactRetrofitClient.getInstance().fetchContacts(handler));

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsViewerFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        ContactsViewerFragment viewer = (ContactsViewerFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        GridView grid = activity.findViewById(R.id.grid);
        // Two friends give a count of 3 because one grid item comes before the cursor rows (see
        // longPress). Matching the child count also ensures the tiles are laid out, so getChildAt
        // returns real views.
        Backend.waitFor(() -> grid.getCount() == 3 && grid.getChildCount() == 3);

        DialogFragment remove = longPress(viewer, grid, bobId);
        // The positive button is pressed twice before the test waits for the relationship change.
        remove.getDialog().findViewById(R.id.bttn_positive).performClick();
        remove.getDialog().findViewById(R.id.bttn_positive).performClick();
        DatabaseManager db = DatabaseManager.getInstance();
        // The wait passes once the row is gone or bit 8 of its state is clear. For example, a
        // state of 9 gives 9 & 8 = 8 and keeps waiting, while a state of 1 gives 0 and passes.
        Backend.waitFor(() -> Contact.findOneByGlobalId(db, bobId) == null || (Contact.findOneByGlobalId(db, bobId).getMyRelationshipState() & 8) == 0);
        // The same bit is read from the friend's side, using bob's token to search for the
        // signed-in account.
        assertEquals(0, Backend.call("GET", "api/contacts/search?type=2&contact_info=ann@example.com", bob, null)
                .getJSONObject("contact").getInt("my_state") & 8);
        // A further positive press follows, and the grid then drops from three items to two.
        remove.getDialog().findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2);

        DialogFragment block = longPress(viewer, grid, cidId);
        // Block is chosen in the same dialog before confirming.
        block.getDialog().findViewById(R.id.block).performClick();
        block.getDialog().findViewById(R.id.bttn_positive).performClick();
        // Unlike the unfriend case, the blocked contact's local row must be deleted outright.
        Backend.waitFor(() -> Contact.findOneByGlobalId(db, cidId) == null);
        // Blocking is checked on the server: a new request from the blocked account must come back
        // with http_status 403.
        assertEquals(403, Backend.call("POST", "api/contacts/relationships/" + ann, cid,
                new JSONObject().put("id", cidId)).getInt("http_status"));
    }

    /** Long-presses the tile of the given contact and returns the dialog it opens. */
    private static DialogFragment longPress(ContactsViewerFragment viewer, GridView grid, long id) {
        // Grid position 0 is not a cursor row, so cursor row k sits at grid position k+1; a match
        // on the first row gives position 1. The loop has no end check, so the id must be in the
        // cursor.
        int position = 1;
        Cursor cursor = ((ContactsGridAdapter) grid.getAdapter()).getCursor();
        for (cursor.moveToFirst(); cursor.getLong(cursor.getColumnIndex("global_id")) != id; cursor.moveToNext()) {
            position++;
        }
        // The listener is called directly rather than through a touch. getChildAt(position)
        // matches the adapter position only while the grid is scrolled to the top.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        // The dialog fragment is shown asynchronously in the viewer's child fragment manager, so
        // the test waits for both the fragment and its Dialog to exist.
        Backend.waitFor(() -> viewer.getChildFragmentManager().findFragmentByTag("RemoveContactDialog") != null
                && ((DialogFragment) viewer.getChildFragmentManager().findFragmentByTag("RemoveContactDialog")).getDialog() != null);
        return (DialogFragment) viewer.getChildFragmentManager().findFragmentByTag("RemoveContactDialog");
    }

    /** Makes the other account (verified) a friend of the signed-in one; returns its id. */
    static long friendOf(long ann, String annToken, String token, String email) throws Exception {
        Backend.verify(email);
        // The account searches for its own e-mail with its own token to learn its server id.
        long id = Backend.call("GET", "api/contacts/search?type=2&contact_info=" + email, token, null).getJSONObject("contact").getLong("id");
        // The other account sends the friend request to the signed-in one, which must happen
        // before the response below.
        Backend.call("POST", "api/contacts/relationships/" + ann, token, new JSONObject().put("id", id));
        // The signed-in account accepts with its own token, which completes the friendship.
        Backend.call("PUT", "api/contacts/relationships/" + id + "/responses", annToken, new JSONObject().put("response", true));
        return id;
    }
}
