/*
 * Robolectric test of a friend's profile card, run against the test server through Backend. Bob
 * and Ann become friends on the server and Ann's app fetches its contacts. The test then opens
 * Bob's card from the contacts grid and waits for his server profile to show. The phone row is
 * tapped three times, once each for dial, phone-book insert and copy, and the chat row is tapped
 * last. The test checks the opened conversation exists on the server, then opens Bob's card again
 * from a filtered Friends list on MainActivity and checks the chat reuses that conversation.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.DrawerNavigationTest;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.net.ContactRetrofitClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;



/** Tapping a friend opens their card with the server's profile; its rows dial, copy and start a direct message, also after a search on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactCardTest {

    @Test
    public void theCardShowsTheProfileDialsCopiesAndChats() throws Exception {
        // Ann is the app's user; Bob exists only as a server token, used to act as him in raw
        // calls.
        long ann = Backend.signIn("ann@example.com", "Ann");
        String annToken = AccountManager.getInstance().getJsonWebToken();
        String bob = Backend.tokenFor("bob@example.com", "Bob");
        Backend.verify("bob@example.com");
        // Bob finds his own global id by searching his e-mail; it keys his profile, the
        // relationship and the later channel check.
        long bobId = Backend.call("GET", "api/contacts/search?type=2&contact_info=bob@example.com", bob, null)
                .getJSONObject("contact").getLong("id");
        // This number and about text are what the card must later show, dial, insert and copy.
        Backend.call("POST", "api/entities/" + bobId + "/profile", bob,
                new JSONObject().put("phone_number", "15551234567").put("about", "plays chess"));
        // Bob requests Ann and Ann accepts with response true, so they are friends on the server
        // before the app fetches contacts; await blocks until the fetch reports back to its
        // handler.
        Backend.call("POST", "api/contacts/relationships/" + ann, bob, new JSONObject().put("id", bobId));
        Backend.call("PUT", "api/contacts/relationships/" + bobId + "/responses", annToken, new JSONObject().put("response", true));
        Backend.await(handler -> ContactRetrofitClient.getInstance().fetchContacts(handler));

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsViewerFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        // Both the item count and the laid-out child count must reach 2, or getChildAt(1) below
        // could be null; Bob is the tile at position 1.
        Backend.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Backend.waitFor(() -> activity.getFragmentManager().findFragmentByTag("ProfileDialog") != null);
        DialogFragment card = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ProfileDialog");
        android.widget.TextView about = card.getView().findViewById(R.id.about);
        // The about text is filled in after the card is shown, so the test polls for the server's
        // value rather than reading it at once.
        Backend.waitFor(() -> "plays chess".contentEquals(about.getText()));

        ((android.view.View) card.getView().findViewById(R.id.phone).getParent()).performClick();
        // The row is tapped again before each option, so every choice is made on a newly shown
        // options dialog.
        AlertDialog phoneOptions = optionsDialog(activity, "phone_options_dialog");
        // Option 0 dials; getNextStartedActivity removes the intent from the shadow's queue, so
        // later reads see only newer starts.
        phoneOptions.getListView().performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15551234567", dial.getDataString());
        ((android.view.View) card.getView().findViewById(R.id.phone).getParent()).performClick();
        // Option 2 opens the platform's insert-or-edit screen with the name and number filled in;
        // option 1 is not exercised.
        optionsDialog(activity, "phone_options_dialog").getListView().performItemClick(null, 2, 2);
        Intent phoneBook = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, phoneBook.getAction());
        assertEquals("Bob Other", phoneBook.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("15551234567", phoneBook.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        ((android.view.View) card.getView().findViewById(R.id.phone).getParent()).performClick();
        // Option 3 copies the bare number to the clipboard rather than starting an activity.
        optionsDialog(activity, "phone_options_dialog").getListView().performItemClick(null, 3, 3);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("15551234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((android.view.View) card.getView().findViewById(R.id.chat).getParent()).performClick();
        // The chat opens MainActivity only after some delay, so each poll pops one started intent
        // until one targets MainActivity.
        Backend.waitFor(() -> {
            Intent next = shadow.getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The coordinator singleton's selected channel is the conversation the card opened; its
        // recipient must be Bob.
        TempChannel chat = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        assertEquals(bobId, chat.mRecipientId);
        // Bob can fetch the channel by its id, so it is stored on the server and not only locally.
        assertEquals(chat.mId, Backend.call("GET", "api/chatrooms/channels/" + chat.mId, bob, null).getJSONObject("channel").getLong("id"));

        // A second chat, from Friends on the main screen after a search, reuses the stored
        // conversation and takes the place of Friends.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer helpers from DrawerNavigationTest open Friends and wait until its grid shows both
        // tiles.
        DrawerNavigationTest.openDrawer(main);
        main.findViewById(R.id.friends).performClick();
        DrawerNavigationTest.waitDrawing(main, () -> main.findViewById(R.id.grid) != null
                && ((GridView) main.findViewById(R.id.grid)).getChildCount() == 2);
        GridView friends = main.findViewById(R.id.grid);
        // On the main screen the Friends tab sits in the middle container, so its card lives in
        // the tab's child fragment manager, not the activity's.
        ContactsTabFragment tab = (ContactsTabFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        // With the filter "bo" only one tile is left, so Bob moves to position 0.
        tab.filterCursor("bo");
        DrawerNavigationTest.waitDrawing(main, () -> friends.getChildCount() == 1);
        friends.performItemClick(friends.getChildAt(0), 0, friends.getItemIdAtPosition(0));
        DrawerNavigationTest.waitDrawing(main, () -> tab.getChildFragmentManager().findFragmentByTag("ProfileDialog") != null);
        DialogFragment again = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("ProfileDialog");
        android.widget.TextView aboutAgain = again.getView().findViewById(R.id.about);
        DrawerNavigationTest.waitDrawing(main, () -> "plays chess".contentEquals(aboutAgain.getText()));
        ((android.view.View) again.getView().findViewById(R.id.chat).getParent()).performClick();
        // The chat replaces Friends in the middle container with a ChatroomFragment instead of
        // starting a new activity.
        DrawerNavigationTest.waitDrawing(main, () -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        // The selected channel's id matches the first one, so the second chat reuses the stored
        // conversation.
        assertEquals(chat.mId, ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);
    }

    /**
     * Waits until the tagged fragment exists and its dialog is built, since the fragment can be
     * found before its dialog is created; the cast holds only if the fragment builds an
     * AlertDialog.
     */
    private static AlertDialog optionsDialog(FragmentContainerChildActivity activity, String tag) {
        Backend.waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

}
