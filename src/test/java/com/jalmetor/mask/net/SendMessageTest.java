/*
 * Sends a message through CommunicationRetrofitClient directly and checks both the server and the
 * local table. The user signs in, is verified, creates a channel at the anywhere place through the
 * backend, and creates a temporary post in it whose id is passed to sendMessage. Backend.await
 * gives the call a handler and returns the reply, whose message object carries the server's id.
 * The test reads that id back from the server, then waits for the temporary row to disappear and
 * finds the text under the server's id.
 */
package com.jalmetor.mask.net;

import static org.junit.Assert.assertEquals;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceManager;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;


/** A success: a message sent in a channel becomes the server's message, locally too. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    @Test
    public void aSentMessageReplacesItsTemporaryPostWithTheServersMessage() throws Exception {
        Backend.signIn("ann@example.com", "Ann");
        // The token is taken right after sign-in and used for the direct backend calls below.
        String token = AccountManager.getInstance().getJsonWebToken();
        Backend.verify("ann@example.com");
        // getAnywherePlace is called only after this wait, since the channel and the post both
        // need that place.
        Backend.waitFor(PlaceHelper::isAnywherePlaceAvailable);
        TempCheckIn anywhere = PlaceManager.getInstance().getAnywherePlace();
        JSONObject channel = Backend.call("POST", "api/chatrooms/channels/standard", token, new JSONObject()
                .put("place_id", anywhere.mPlaceId).put("place_type", anywhere.mPlaceType).put("name", "Book club"))
                .getJSONObject("channel");
        long tempId = AnonymousPostItem.createTemporaryAnonymousPostItem(anywhere,
                new TempChannel(channel), "Hello, club", null, null, null);

        JSONObject sent = Backend.await(handler -> CommunicationRetrofitClient.getInstance().sendMessage(anywhere,
                channel.optLong("id"), Collections.singletonMap("content", "Hello, club"), null, null, tempId, handler))
                .getJSONObject("message");

        assertEquals("Hello, club", Backend.call("GET", "api/chatrooms/messages/" + sent.getLong("id"), token, null)
                .getJSONObject("message").getString("content"));
        DatabaseManager db = DatabaseManager.getInstance();
        // The reply's write drops the temporary post. The server's message is stored by that write,
        // or first by the channel's push, whose row the reply's write then keeps.
        Backend.waitFor(() -> AnonymousPostItem.findOneByGlobalId(db, tempId) == null);
        // This lookup runs after the wait, so the server's row is present whichever of the two
        // writes stored it.
        assertEquals("Hello, club", AnonymousPostItem.findOneByGlobalId(db, sent.getLong("id")).getContent());
    }

}
