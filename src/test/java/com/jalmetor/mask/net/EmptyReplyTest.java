/*
 * Checks that fetching a message the server reports as gone ends in onSuccess with a null
 * JSONObject, not in onFailure. The handler writes a marker into a one-element array, which the
 * anonymous class can modify, and the test polls until that slot is filled.
 */
package com.jalmetor.mask.net;

import static org.junit.Assert.assertEquals;

import com.jalmetor.mask.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A 204: the server has nothing to give for a message that is gone, which reaches onSuccess as null. */
@RunWith(RobolectricTestRunner.class)
public class EmptyReplyTest {

    @Test
    public void aMessageThatIsGoneIsASuccessWithNoReply() {
        Backend.signIn("dee@example.com", "Dee");

        Object[] reply = new Object[1];
        CommunicationRetrofitClient.getInstance().fetchMessage(987654, true, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                reply[0] = json == null ? "no reply" : json;
            }

            @Override
            public void onFailure(int errorCode, String message, JSONObject json) {
                reply[0] = "failed with " + errorCode;
            }
        });
        Backend.waitFor(() -> reply[0] != null);

        // A failure would store "failed with" plus the code, and a non-null reply would store the
        // object itself, so only the null case gives "no reply".
        assertEquals("no reply", reply[0]);
    }
}
