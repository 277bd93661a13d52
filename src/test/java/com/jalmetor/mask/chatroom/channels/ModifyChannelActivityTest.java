/*
 * Walks through making a channel from the floating button's sheet: name, purpose, a gallery photo,
 * an extra guideline and one invitee. It then checks the stored channel through the API, edits its
 * purpose from the open channel's drawer and invites a second person. Robolectric only records
 * started activities and services, so every screen is built from the intent the previous step
 * recorded, and the photo upload service is run by hand. The pick and save helpers drive the
 * selector lists and the toolbar save action that most of the steps end with.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.menu.Menus;
import com.jalmetor.mask.net.MultipartFileGeneratorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** She creates a channel from the floating button's sheet, edits it and invites more people from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ModifyChannelActivityTest {
    // Drawer rows of her open channel: the modify row (with its edit button) and "Invite visitors".
    private static final int MODIFY = 100;
    /**
     * Values of the drawer rows as Menus finds them.
     */
    private static final int INVITE_VISITORS = 10002;

    private MainActivity mMain;

    /** Picks the person in a selector's list (rows are cursor rows of people). */
    private static void pick(ListView list, long person) {
        // A one-element array so the lambda can write to it. The loop keeps the last row whose
        // global_id matches. The wait also needs that row to have a child view, because the click
        // below passes getChildAt(position).
        int[] position = {-1};
        Backend.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Cursor row = (Cursor) list.getItemAtPosition(i);
                if (row.getLong(row.getColumnIndexOrThrow("global_id")) == person) {
                    position[0] = i;
                }
            }
            return position[0] >= 0 && list.getChildCount() > position[0];
        });
        list.performItemClick(list.getChildAt(position[0]), position[0], list.getItemIdAtPosition(position[0]));
    }

    /**
     * Runs the toolbar's save item through the menu, the same action as tapping it.
     */
    private static void save(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
    }

    /** The channel as the user sees it on the server. */
    private static JSONObject channel(String token, long id) {
        // optJSONObject returns null when the response has no channel object.
        return Backend.call("GET", "api/chatrooms/channels/" + id, token, null).optJSONObject("channel");
    }

    @Test
    public void sheCreatesAChannelWithAPhotoGuidelinesAndAnInviteeThenEditsItAndInvitesMore() throws Exception {
        Chatrooms.debug();
        Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        String carl = Chatrooms.otherAtSupport("carl@example.com", "Carl");
        long bobId = Chatrooms.idOf(bob);
        long carlId = Chatrooms.idOf(carl);
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();
        // Granted before the photo step, which reads from external storage.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> mMain.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) mMain.getFragmentManager().findFragmentById(R.id.middle_container);
        ChannelsListFragment channels = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);
        View fab = channels.getView().findViewById(R.id.action_button);
        Backend.waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        channels.getView().findViewById(R.id.bttn_start_channel).performClick();
        // The recorded intent is turned into a real activity here, because Robolectric does not
        // launch started activities by itself.
        ModifyChannelActivity creator = Robolectric.buildActivity(ModifyChannelActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();

        // Name, purpose, a photo from the gallery.
        ((TextView) creator.findViewById(R.id.name)).setText("plans");
        ((TextView) creator.findViewById(R.id.purpose)).setText("Weekend plans");
        creator.findViewById(R.id.bttn_camera).performClick();
        // Item 0 of UploadImageDialog is the one that leads to the GET_CONTENT request asserted
        // next.
        Chatrooms.pick(Chatrooms.dialog(creator.getFragmentManager(), "UploadImageDialog"), 0);
        ShadowActivity.IntentForResult gallery = shadowOf(creator).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(creator.getCacheDir(), "channel.jpg");
        // A 16 by 16 JPEG written with ImageIO into the cache directory, so the returned Uri
        // points at a real decodable image.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(creator).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The image overlay being hidden is the sign the test uses that the photo was taken in.
        Backend.waitFor(() -> creator.findViewById(R.id.image_overlay).getVisibility() == View.GONE);

        // Guidelines: no profanity as well.
        ((View) creator.findViewById(R.id.guidelines).getParent()).performClick();
        Backend.waitFor(() -> creator.getFragmentManager().findFragmentById(R.id.supplemental_container) instanceof GuidelineSelectorFragment);
        ListView guidelines = creator.getFragmentManager().findFragmentById(R.id.supplemental_container).getView().findViewById(android.R.id.list);
        Chatrooms.tapRow(guidelines, creator.getString(R.string.no_profanity_allowed_title));
        creator.onBackPressed();
        // The guidelines view's tag must become 7 after the extra guideline is added; the same
        // value is checked later as guideline_flag on the server.
        Backend.waitFor(() -> Integer.valueOf(7).equals(creator.findViewById(R.id.guidelines).getTag()));

        // Invitees: Bob.
        ((View) creator.findViewById(R.id.invite).getParent()).performClick();
        Backend.waitFor(() -> creator.getFragmentManager().findFragmentById(R.id.supplemental_container) instanceof com.jalmetor.mask.chatroom.channels.selectors.MultiEntitySelectorFragment);
        pick(creator.getFragmentManager().findFragmentById(R.id.supplemental_container).getView().findViewById(android.R.id.list), bobId);
        // This save is handled by the invitee selector and closes it; the second save below is the
        // one that saves the channel.
        save(creator);
        Backend.waitFor(() -> creator.getFragmentManager().findFragmentById(R.id.supplemental_container) == null);
        assertEquals(creator.getString(R.string.one_person), ((TextView) creator.findViewById(R.id.invite)).getText().toString());

        // Save: the host runs the service that prepares the photo's upload.
        save(creator);
        // The host only records the started service, so the test builds
        // MultipartFileGeneratorService from that intent and runs one start command. The creator
        // finishes only after this.
        Backend.waitFor(() -> shadowOf(Application.get()).peekNextStartedService() != null);
        Robolectric.buildService(MultipartFileGeneratorService.class, shadowOf(Application.get()).getNextStartedService()).create().startCommand(0, 1);
        Backend.waitFor(creator::isFinishing);
        // Lists support-place channels as the invitee and keeps the id of the one named "plans";
        // id stays -1 if none matches.
        JSONArray mine = Backend.call("GET", "api/chatrooms/channels?place_type=" + Chatrooms.GENERATED + "&place_id=" + Chatrooms.SUPPORT, bob, null)
                .getJSONArray("channels");
        long id = -1;
        for (int i = 0; i < mine.length(); i++) {
            if ("plans".equals(mine.getJSONObject(i).optString("name"))) {
                id = mine.getJSONObject(i).getLong("id");
            }
        }
        JSONObject created = channel(bob, id);
        // The invitee's subscription_state must be 1, the same value checked for the second
        // invitee at the end.
        assertEquals(1, created.getInt("subscription_state"));
        assertEquals(7, created.getInt("guideline_flag"));
        assertEquals("Weekend plans", created.getString("purpose"));
        // A non-empty image field shows that the photo reached the server.
        assertFalse(created.optString("image").isEmpty());

        // Edit from the drawer of the open channel: a new purpose.
        Chatrooms.tapRow(channels.mListView, "plans");
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        Menus.tap(Menus.of(mMain), MODIFY);
        // Tapping the row opens it; its edit button starts the editor, whose intent is consumed
        // next.
        Menus.tapButton(Menus.of(mMain), MODIFY, R.id.bttn_edit);
        ModifyChannelActivity editor = Robolectric.buildActivity(ModifyChannelActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        assertEquals("plans", ((TextView) editor.findViewById(R.id.name)).getText().toString());
        ((TextView) editor.findViewById(R.id.purpose)).setText("Sunday plans");
        save(editor);
        Backend.waitFor(editor::isFinishing);
        // id is reassigned in the loop, so it cannot be captured by the lambda; this effectively
        // final copy can.
        long channelId = id;
        Backend.waitFor(() -> "Sunday plans".equals(channel(adaToken, channelId).optString("purpose")));

        // Invite more: Carl.
        Menus.tap(Menus.of(mMain), INVITE_VISITORS);
        // The invite row starts a FragmentContainerChildActivity whose list is a person selector
        // like the invitee list above.
        FragmentContainerChildActivity inviter = Robolectric.buildActivity(FragmentContainerChildActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        pick(inviter.findViewById(android.R.id.list), carlId);
        save(inviter);
        Backend.waitFor(inviter::isFinishing);
        assertEquals(1, channel(carl, channelId).getInt("subscription_state"));
    }
}
