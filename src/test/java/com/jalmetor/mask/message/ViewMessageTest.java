/*
 * Opens a message on its own screen and checks its sender name, text, attachment, quote and like
 * count. It then likes and unlikes the message and reopens it after deletion. Before launch, the
 * other member posts a text, then a photo message quoting it, and likes the photo, so the screen
 * starts at one like. The row's expand button starts ViewMessageActivity; that intent is captured
 * through the main activity's shadow and used to build the screen. The screen counts as loaded
 * once expand_likes is enabled, and each like toggle counts as done once the heart is enabled
 * again. After deletion, the same intent is built again and must show the could-not-be-loaded
 * toast.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class ViewMessageTest {

    @Test
    public void aMessageIsShownWithItsQuoteAndLikersAndCanBeLikedUntilItIsDeleted() throws Exception {
        Media media = Media.host();
        Chat chat = Chat.prepare("Lobby");
        long quoted = chat.bobPosts("Tide is low at noon").getLong("id");
        // Passing quoted makes the photo message quote the first text, which the screen shows in
        // its reference area.
        JSONObject photo = chat.bobPostsFile("The pier", quoted, 1, new JSONObject(), "photo.png", "image/png",
                java.nio.file.Files.readAllBytes(media.photo("pier.png").toPath()));
        long photoId = photo.getLong("id");
        chat.bobLikes(photoId);
        chat.launch();

        // The row's expand option opens the message on its own screen.
        View row = chat.rowShowing("The pier");
        row.findViewById(R.id.row).performClick();
        Chat.findVisible(chat.rowShowing("The pier"), R.id.bttn_expand).performClick();
        // getNextStartedActivity returns the intent the expand click started, so the screen is
        // built just as the click asked for it.
        Intent intent = shadowOf(chat.main).getNextStartedActivity();
        ViewMessageActivity screen = Robolectric.buildActivity(ViewMessageActivity.class, intent).setup().get();
        TextView heartCount = screen.findViewById(R.id.heart_count);
        Backend.waitFor(() -> screen.findViewById(R.id.expand_likes).isEnabled());

        // Bob as Ada knows him: his anonymous name at this place.
        String bob = Chat.rows("select user_friendly_name from chat_participant where global_id = ?", chat.bobId).get(0).get(0);
        assertEquals(bob, ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.content)).getText().toString().startsWith("The pier"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.attachment_container).getVisibility());
        assertEquals("Tide is low at noon", ((TextView) screen.findViewById(R.id.ref_message_content)).getText().toString());
        // The count starts at "1" because of the like the other member added before launch.
        assertEquals("1", heartCount.getText().toString());

        // Like, then unlike: the count and the server follow.
        screen.findViewById(R.id.heart).performClick();
        // Waiting for the heart to be enabled again, not only for the count, makes the next click
        // act on a finished vote.
        Backend.waitFor(() -> "2".equals(heartCount.getText().toString()) && screen.findViewById(R.id.heart).isEnabled());
        screen.findViewById(R.id.expand_likes).performClick();
        assertEquals(screen.getString(R.string.hide_likes_title), ((TextView) screen.findViewById(R.id.expand_likes)).getText().toString());
        screen.findViewById(R.id.heart).performClick();
        Backend.waitFor(() -> "1".equals(heartCount.getText().toString()) && screen.findViewById(R.id.heart).isEnabled());
        // The other member sends the same vote value of 1 again. A total of 1 in the reply shows
        // that the unlike removed this device's vote on the server.
        assertEquals(1, Backend.call("PUT", "api/chatrooms/messages/" + photoId + "/votes", chat.bobToken,
                new JSONObject().put("id", chat.bobId).put("value", 1)).getJSONObject("voting_data").getInt("total_votes"));

        // Once Bob deletes it, opening it again says it is gone.
        Backend.call("DELETE", "api/chatrooms/messages/" + photoId + "?channel_id=" + chat.channelId, chat.bobToken, null);
        // A fresh activity from the same intent loads the message again. The earlier screen is
        // used below only for getString.
        Robolectric.buildActivity(ViewMessageActivity.class, intent).setup();
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast()
                .equals(screen.getString(R.string.error_message_could_not_be_loaded_are_you_sure_it_hasnt_been_deleted)));
    }
}
