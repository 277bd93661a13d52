/*
 * Checks that the notification list picks up a notification created on the server only after a
 * pull to refresh, and that a friend request's row opens the contacts tab. The list is opened from
 * the drawer button before Bob sends his request. The refresh is then triggered by calling
 * SwipeRefreshLayout's private mListener through reflection, in place of a real swipe gesture. The
 * first row must read "New" and name Bob, and clicking it must replace the middle fragment with
 * ContactsTabFragment.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.contacts.ContactsTabFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsViewerFragmentTest {

    @Test
    public void theListRefreshesFromTheServerAndARequestRowOpensContacts() throws Exception {
        // signIn returns Ada's entity id, which later serves as the request's target and
        // recipient.
        long me = Backend.signIn("ada.list@example.com", "Ada");
        // No browser offering custom tabs is installed on this device.
        shadowOf(Application.get()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first middle fragment, so the click below replaces it instead of racing
        // its arrival.
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) != null);

        main.findViewById(R.id.notifications).performClick();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof NotificationsViewerFragment);
        NotificationsViewerFragment viewer = (NotificationsViewerFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ListView list = viewer.getView().findViewById(android.R.id.list);

        // Someone sends a friend request after the list is open; a pull to refresh brings it in.
        String bob = Backend.tokenFor("bob.list@example.com", "Bob");
        Backend.verify("bob.list@example.com");
        Backend.call("POST", "api/contacts/relationships/" + me, bob, new JSONObject());
        Backend.call("POST", "api/notifications/contacts", bob, new JSONObject().put("recipient_id", me).put("type", "request"));
        SwipeRefreshLayout refresh = viewer.getView().findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The adapter can still be null before the first load, hence the null check before
        // counting rows.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // A null convertView makes the adapter build a fresh row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        // The request hasn't been seen yet, so its row sits under the "New" header.
        assertEquals("New", ((TextView) row.findViewById(R.id.freshness)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.content)).getText().toString().contains("Bob"));

        // The click goes to the row's inner R.id.row view rather than the list item itself.
        row.findViewById(R.id.row).performClick();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ContactsTabFragment);
    }
}
