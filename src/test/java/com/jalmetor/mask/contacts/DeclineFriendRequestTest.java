/*
 * Robolectric test of declining a friend request. Bob sends Ann a request that stays pending,
 * Ann's app fetches contacts, and the contacts grid is opened. Tapping Bob's tile shows a request
 * dialog in the viewer's child fragment manager. Decline only changes the dialog's status text to
 * a question, and the positive button confirms it. The test then waits for the declined status and
 * checks that Bob's local row is gone and that the server reports my_state 0 for Ann as Bob sees
 * her.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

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



/** Declining a friend request asks once more, then the server and the local row record the decline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeclineFriendRequestTest {

    @Test
    public void decliningAPendingRequest() throws Exception {
        long ann = Backend.signIn("ann@example.com", "Ann");
        String bob = Backend.tokenFor("bob@example.com", "Bob");
        Backend.verify("bob@example.com");
        long bobId = Backend.call("GET", "api/contacts/search?type=2&contact_info=bob@example.com", bob, null)
                .getJSONObject("contact").getLong("id");
        // No response follows the request, so Bob shows up as a pending request rather than a
        // friend.
        Backend.call("POST", "api/contacts/relationships/" + ann, bob, new JSONObject().put("id", bobId));
        Backend.await(handler -> ContactRetrofitClient.getInstance().fetchContacts(handler));

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsViewerFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        ContactsViewerFragment viewer = (ContactsViewerFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        GridView grid = activity.findViewById(R.id.grid);
        // Both counts must reach 2 before clicking, so that the child view at position 1 exists.
        Backend.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Backend.waitFor(() -> viewer.getChildFragmentManager().findFragmentByTag("ContactRequestDialog") != null);
        DialogFragment request = (DialogFragment) viewer.getChildFragmentManager().findFragmentByTag("ContactRequestDialog");
        // The first tap sends nothing; it only asks for confirmation in the status text checked
        // next.
        request.getDialog().findViewById(R.id.decline).performClick();
        TextView status = request.getDialog().findViewById(R.id.status);
        assertEquals(activity.getString(R.string.are_you_sure_question), status.getText().toString());
        // Only the positive button sends the decline.
        request.getDialog().findViewById(R.id.bttn_positive).performClick();

        // The decline finishes in the background, so the test polls the status text before
        // checking the database and the server.
        Backend.waitFor(() -> activity.getString(R.string.has_been_declined).contentEquals(status.getText()));
        // A declined contact is obsolete, so its local row goes.
        assertNull(Contact.findOneByGlobalId(DatabaseManager.getInstance(), bobId));
        // Searching Ann as Bob returns his relationship to her; after the decline its my_state is
        // 0.
        assertEquals(0, Backend.call("GET", "api/contacts/search?type=2&contact_info=ann@example.com", bob, null)
                .getJSONObject("contact").getInt("my_state"));
    }
}
