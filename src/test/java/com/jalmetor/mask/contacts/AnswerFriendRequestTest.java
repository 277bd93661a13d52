/*
 * Creates a pending friend request on the server from Bob to Ann, syncs contacts into the local
 * database, then accepts it from the friends grid. The grid must show two tiles; the one at
 * position 1 is tapped and its request dialog is confirmed. Success is checked on both sides: the
 * local Contact for Bob and Ann's entry in Bob's server contacts both carry 8.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.net.ContactRetrofitClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;



/** A friend request shows as a pending tile; accepting it makes both sides friends, locally too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerFriendRequestTest {

    @Test
    public void acceptingAPendingRequestMakesThemFriends() throws Exception {
        long ann = Backend.signIn("ann@example.com", "Ann");
        String bob = Backend.tokenFor("bob@example.com", "Bob");
        Backend.verify("bob@example.com");
        long bobId = Backend.call("GET", "api/contacts/search?type=2&contact_info=bob@example.com", bob, null)
                .getJSONObject("contact").getLong("id");
        // Bob's request to Ann, sent with his token and his own id in the body.
        Backend.call("POST", "api/contacts/relationships/" + ann, bob, new JSONObject().put("id", bobId));
        // Fetches contacts into the local database before the grid opens, so the grid starts with
        // the request.
        Backend.await(handler -> ContactRetrofitClient.getInstance().fetchContacts(handler));

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsViewerFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        ContactsViewerFragment viewer = (ContactsViewerFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        GridView grid = activity.findViewById(R.id.grid);
        // Both the adapter count and the laid-out children must reach 2 before a child view can be
        // clicked.
        Backend.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Backend.waitFor(() -> viewer.getChildFragmentManager().findFragmentByTag("ContactRequestDialog") != null);
        DialogFragment request = (DialogFragment) viewer.getChildFragmentManager().findFragmentByTag("ContactRequestDialog");
        request.getDialog().findViewById(R.id.bttn_positive).performClick();

        DatabaseManager db = DatabaseManager.getInstance();
        // The local relationship state reaches 8 only after the accept reply is stored.
        Backend.waitFor(() -> Contact.findOneByGlobalId(db, bobId).getMyRelationshipState() == 8);
        JSONObject annForBob = Backend.call("GET", "api/contacts", bob, null).getJSONArray("contacts").getJSONObject(0);
        assertEquals(ann, annForBob.getLong("id"));
        // Only bit 8 of Bob's my_state is checked, so other bits set alongside it do not matter.
        assertEquals(8, annForBob.getInt("my_state") & 8);
    }

}
