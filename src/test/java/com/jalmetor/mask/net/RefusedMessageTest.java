/*
 * Sends a message to a channel id the server does not know, then checks what reaches the failure
 * callback and the local database. A temporary post is created first, so the send has a row to
 * update through tempId. The handler copies the error code, the message and the body into a
 * three-slot array. The code passed to onFailure must match error_code in the body, and the
 * temporary row's transfer status must become STATUS_FAILED.
 */
package com.jalmetor.mask.net;

import static org.junit.Assert.assertEquals;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.mask.Backend;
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

/** An error: the server's error code and message reach onFailure, and the post is marked failed. */
@RunWith(RobolectricTestRunner.class)
public class RefusedMessageTest {

    @Test
    public void aMessageToAChannelThatIsGoneFailsWithTheServersCode() throws Exception {
        Backend.signIn("cy@example.com", "Cy");
        Backend.waitFor(PlaceHelper::isAnywherePlaceAvailable);
        TempCheckIn anywhere = PlaceManager.getInstance().getAnywherePlace();
        // The channel exists only locally; the server has no channel 4040, and the expected
        // message names that id.
        TempChannel goneChannel = new TempChannel(4040, 1, "Gone", anywhere.getIdentifier());
        long tempId = AnonymousPostItem.createTemporaryAnonymousPostItem(anywhere, goneChannel, "Anyone here?", null, null, null);

        Object[] failure = new Object[3];
        CommunicationRetrofitClient.getInstance().sendMessage(anywhere, goneChannel.mId,
                Collections.singletonMap("content", "Anyone here?"), null, null, tempId,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        failure[0] = "succeeded";
                    }

                    @Override
                    public void onFailure(int errorCode, String message, JSONObject json) {
                        failure[0] = errorCode;
                        failure[1] = message;
                        failure[2] = json;
                    }
                });
        // The wait checks only the first slot, since onFailure fills all three in one call and
        // onSuccess writes only the first.
        Backend.waitFor(() -> failure[0] != null);

        assertEquals(3, failure[0]);
        assertEquals("No such channel: 4040", failure[1]);
        assertEquals(3, ((JSONObject) failure[2]).getInt("error_code"));
        // The status is polled rather than read once, so the test passes whether it is written
        // before or after the callback runs.
        Backend.waitFor(() -> AnonymousPostItem.findOneByGlobalId(DatabaseManager.getInstance(), tempId)
                .getTransferStatus() == TransferStatus.STATUS_FAILED.getValue());
    }
}
