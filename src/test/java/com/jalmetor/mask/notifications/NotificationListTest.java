package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.contacts.ContactsTabFragment;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.message.ViewMessageActivity;
import com.jalmetor.mask.objects.AttachmentResource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationListTest {

    @Test
    public void groupedAndSeenRowsShowAsSuchAndEachRowOpensItsPlace() throws Exception {
        ChatroomPushTest.Room room = ChatroomPushTest.Room.enter("ada.rows@example.com", "bob.rows@example.com");
        // No browser offering custom tabs is installed on this device.
        shadowOf(Application.get()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> middle(main) != null);

        // Bob likes Ada's message, reveals two things to her, then asks her to be friends: the reveals share one row, all new.
        JSONObject mine = Chatrooms.send(room.adaToken, room.channel, "Ada's news");
        Backend.call("PUT", "api/chatrooms/messages/" + mine.getLong("id") + "/votes", room.bob, new JSONObject().put("id", room.bobId).put("value", 1));
        Backend.call("POST", "api/notifications/chatters/messages/votes", room.bob, new JSONObject().put("vote_info", new JSONObject()
                .put("message_id", mine.getLong("id")).put("message_sender_id", room.ada).put("voter_id", room.bobId).put("value", 1).put("edited", 0)));
        for (int flag : new int[] {1, 4}) {
            Backend.call("POST", "api/notifications/chatters", room.bob, new JSONObject().put("update_type", 4).put("flag", flag)
                    .put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED).put("ids", new JSONArray().put(room.ada)));
        }
        Backend.call("POST", "api/contacts/relationships/" + room.ada, room.bob, new JSONObject());
        Backend.call("POST", "api/notifications/contacts", room.bob, new JSONObject().put("recipient_id", room.ada).put("type", "request"));
        ListView list = openList(main, 4);
        assertEquals(3, shownRows(list));
        assertTrue(text(row(list, "revealed")), text(row(list, "revealed")).contains(FlagHelper.getRevealedInformationFromFlag(main, 1 | 4, null, null)));
        assertEquals("New", header(list, 0));
        assertEquals("", header(list, 1));

        // The like's row quotes the message and opens it; the reveal's row shows Bob's card; the request's row opens the contacts.
        assertEquals("Ada's news", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.sub_content_text)).getText().toString());
        Chatrooms.tap(list.getAdapter().getView(3, null, list).findViewById(R.id.row));
        assertEquals(ViewMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Chatrooms.tap(row(list, "revealed").findViewById(R.id.row));
        Backend.waitFor(() -> main.getFragmentManager().findFragmentByTag("ProfileDialog") instanceof ContactCardDialogFragment);
        ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("ProfileDialog")).dismiss();
        Chatrooms.tap(row(list, "friend").findViewById(R.id.row));
        Backend.waitFor(() -> middle(main) instanceof ContactsTabFragment);

        // Back in the list, those rows were seen: a new invitation is under "New", they under "Earlier".
        long garden = Chatrooms.channel(room.bob, "Garden", 1, null, room.ada);
        Backend.call("POST", "api/notifications/chatters/channels/invites", room.bob, new JSONObject().put("channel_id", garden)
                .put("channel_name", "Garden").put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED)
                .put("ids", new JSONArray().put(room.ada)));
        ListView again = openList(main, 5);
        assertEquals("New", header(again, 0));
        assertEquals("Earlier", header(again, 1));

        // A row without an image, bound in a recycled row that had one, is as tall as a fresh one (no 35dp minimum left).
        View recycled = again.getAdapter().getView(0, again.getAdapter().getView(1, null, again), again);
        assertEquals(View.GONE, recycled.findViewById(R.id.image).getVisibility());
        assertEquals(titleHeight(again.getAdapter().getView(0, null, again)), titleHeight(recycled));

        // The invitation's row opens the chatroom of the place Ada is at.
        Chatrooms.tap(again.getAdapter().getView(0, null, again).findViewById(R.id.row));
        Backend.waitFor(() -> middle(main) instanceof ChatroomFragment);

        // Cy accepts Ada's request, then checks in at a place Ada isn't at; a promotional push with a link and an image arrives.
        String cy = Backend.tokenFor("cy.rows@example.com", "Cy");
        long cyId = Chatrooms.idOf(cy);
        Backend.verify("cy.rows@example.com");
        Backend.verify("ada.rows@example.com");
        Backend.call("POST", "api/contacts/relationships/" + cyId, room.adaToken, new JSONObject());
        Backend.call("PUT", "api/contacts/relationships/" + room.ada + "/responses", cy, new JSONObject().put("response", true));
        Backend.call("POST", "api/notifications/contacts", cy, new JSONObject().put("recipient_id", room.ada).put("type", "accept"));
        JSONObject elsewhere = Backend.call("PUT", "api/locations", cy, new JSONObject().put("lat", 52.52).put("lon", 13.4).put("accuracy", 10))
                .getJSONObject("location_info").getJSONObject("checked_into");
        Backend.call("POST", "api/notifications/chatters", cy, new JSONObject().put("update_type", 2).put("checked_in", true)
                .put("place_id", elsewhere.getLong("place_id")).put("place_type", elsewhere.getString("type")));
        java.util.Map<String, String> promo = new java.util.HashMap<>();
        promo.put("body", "Half off today");
        promo.put("click_url", "https://shop.example/sale");
        promo.put("image", com.jalmetor.mask.Constants.BASE_URL + "media/sale.png");
        room.service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("/topics/news", promo));
        ListView third = openList(main, 8);

        // The acceptance's row shows Cy's card, as a friend's; the check-in's row says Ada isn't there.
        Chatrooms.tap(row(third, "accepted").findViewById(R.id.row));
        Backend.waitFor(() -> main.getFragmentManager().findFragmentByTag("ProfileDialog") instanceof ContactCardDialogFragment);
        android.app.DialogFragment card = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("ProfileDialog");
        Backend.waitFor(() -> ((TextView) card.getDialog().findViewById(R.id.name)).getText().toString().equals("cy other"));
        card.dismiss();
        Chatrooms.tap(row(third, "checked into").findViewById(R.id.row));
        Backend.waitFor(() -> main.getString(R.string.error_you_cannot_view_chatroom_because_no_longer_checked_in).equals(ShadowToast.getTextOfLatestToast()));

        // The promotion's row opens its link in the browser; its image opens in the gallery.
        Chatrooms.tap(row(third, "Half off").findViewById(R.id.row));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/sale", link.getDataString());
        Backend.waitFor(() -> onScreen(third, "Half off") != null);
        onScreen(third, "Half off").findViewById(R.id.image_overlay).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(promo.get("image"), ((AttachmentResource) gallery.getParcelableArrayListExtra("com.jalmetor.EXTRA_LIST_DATA").get(0)).getUri().toString());

        // The operators promote a channel at a place without naming it: its row shows dashes for the name, then the label.
        Backend.call("POST", "stub/notifications", null, new JSONObject().put("recipient_id", room.ada).put("type", 4).put("sponsored", true)
                .put("place_id", Chatrooms.SUPPORT).put("place_type_alias", Chatrooms.GENERATED).put("place_name", "Support")
                .put("additional_info", new JSONObject().put("id", 7).toString()));
        assertEquals("New channel #-- at Support.\nSponsored", text(row(openList(main, 9), "New channel #--")));
    }

    /** The list's laid-out row that shows the text, or null. */
    private static View onScreen(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the list from the drawer and pulls to refresh, until it holds this many rows. */
    private static ListView openList(MainActivity main, int rows) {
        main.findViewById(R.id.notifications).performClick();
        Backend.waitFor(() -> middle(main) instanceof NotificationsViewerFragment);
        NotificationsViewerFragment viewer = (NotificationsViewerFragment) middle(main);
        ListView list = viewer.getView().findViewById(android.R.id.list);
        SwipeRefreshLayout refresh = viewer.getView().findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** The row's "New"/"Earlier" header, or "" where none shows. */
    private static String header(ListView list, int position) {
        TextView header = list.getAdapter().getView(position, null, list).findViewById(R.id.freshness);
        return ((View) header.getParent()).getVisibility() == View.VISIBLE ? header.getText().toString() : "";
    }

    private static int titleHeight(View row) {
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return row.findViewById(R.id.title).getMeasuredHeight();
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The row's content text, or "" for a grouped member's hidden row. */
    private static String text(View row) {
        TextView content = row.findViewById(R.id.content);
        return content == null ? "" : content.getText().toString();
    }

    /** Rows that show (a group shows as one row). */
    private static int shownRows(ListView list) {
        int shown = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += list.getAdapter().getView(i, null, list).findViewById(R.id.content) == null ? 0 : 1;
        }
        return shown;
    }

    private static Fragment middle(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.middle_container);
    }
}
