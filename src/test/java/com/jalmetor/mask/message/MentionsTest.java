package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;

import com.jalmetor.mask.views.SuggestibleEditText;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MentionsTest {

    @Test
    public void peopleAndChannelsAreSuggestedAndSentAsLinks() throws Exception {
        Chat chat = Chat.open("Lobby", "Games");
        MessagingFragment messaging = chat.messaging;
        SuggestibleEditText field = messaging.getView().findViewById(R.id.input);

        // "@" suggests the channel's other members.
        Chat.type(field, "Hi @");
        // Waiting on which adapter is attached, not only on the count, keeps the test from reading
        // a count from the adapter that was set before "@" was typed.
        Backend.waitFor(() -> field.getAdapter() == messaging.mRecipientAdapter && messaging.mRecipientAdapter.getCount() == 1);
        TempAnonymousEntity bob = messaging.mRecipientAdapter.getItem(0);
        assertEquals(chat.bobId, bob.mId);
        Chat.pickSuggestion(field, 0);

        // "#" suggests the place's channels by name.
        Chat.type(field, "see #Gam");
        Backend.waitFor(() -> field.getAdapter() == messaging.mChannelAdapter && messaging.mChannelAdapter.getCount() == 1);
        TempChannel games = messaging.mChannelAdapter.getItem(0);
        // The cast unboxes the map's Long, so the call resolves to the long overload of
        // assertEquals.
        assertEquals((long) chat.otherChannels.get("Games"), games.mId);
        Chat.pickSuggestion(field, 0);
        assertEquals("Hi @" + bob.getMentionedName() + " see #Games ", field.getText().toString());

        messaging.getView().findViewById(R.id.bttn_send).performClick();
        Backend.waitFor(() -> !Chat.rows("select global_id from anonymous_post_item where transfer_status in (1, 2) and content like ?", "Hi %").isEmpty());
        JSONArray messages = chat.bobFetchesMessages();
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        assertEquals("Hi @mask://" + chat.bobId + " see #mask://channels?id=" + games.mId + "&name=Games", sent.getString("content"));
        assertEquals(String.valueOf(chat.bobId), sent.getString("recipient_ids"));
    }
}
