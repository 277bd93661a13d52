/*
 * Sends one photo and one video chosen in the media grid, along with text, and checks that they
 * leave as two messages. A local media host serves the files, and the grid shows two fixed tiles
 * plus the two files, so the test waits for four items. A handler registered with
 * ApplicationMessageCenter records the compressor states carried by messages whose what is 119. A
 * polling loop keeps running the upload services the send starts until two have run and two
 * attachment rows are stored with status 1 or 2. The other member then reads the last two
 * messages: the text stays on the photo, the video has none, and its downloaded bytes match the
 * file.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;

import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.media.video.CompressionState;
import com.jalmetor.mask.media.video.VideoCompressionSnapshot;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendAttachmentsTest {

    @Test
    public void aPhotoAndAVideoFromTheGridAreSentAsTwoMessages() throws Exception {
        Media media = Media.host();
        media.photo("beach.png");
        File video = media.video("waves.mp4", 300_000);
        Chat chat = Chat.open("Lobby");

        // The photo button opens the grid: camera and picker tiles, then the newest media.
        chat.messaging.getView().findViewById(R.id.bttn_photo).performClick();
        GridView grid = chat.messaging.getView().findViewById(R.id.grid);
        Backend.waitFor(() -> grid.getAdapter().getCount() == 4);
        // A long press starts a multiple selection (the photo), a tap adds the video.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 0);
        grid.performItemClick(null, 2, 0);
        ((EditText) chat.messaging.getView().findViewById(R.id.input)).setText("Look at this");
        List<CompressionState> compression = new ArrayList<>();
        // The handler is registered before send is clicked, so no compression report sent during
        // the send is missed.
        ApplicationMessageCenter.getInstance().addHandlerAsync(message -> {
            if (message.what == 119) {
                compression.add(((VideoCompressionSnapshot) message.obj).getState());
            }
        });
        chat.messaging.getView().findViewById(R.id.bttn_send).performClick();

        // Each attachment goes out as its own message, through the upload service the host runs.
        int[] started = {0};
        // started is a one-slot array so the lambda can add to it. Each poll adds the services run
        // since the previous poll, and the total must reach 2, one per attachment.
        Backend.waitFor(() -> (started[0] += media.runStartedServices()) == 2
                && Chat.rows("select global_id from anonymous_post_item where transfer_status in (1, 2) and attachment_type > 0").size() == 2);
        // The video went through the compressor: it reported progress, then that it finished.
        assertTrue(compression.contains(CompressionState.RUNNING));
        assertTrue(compression.contains(CompressionState.FINISHED));

        JSONArray messages = chat.bobFetchesMessages();
        // The photo must be the second-to-last message and the video the last, so the two must
        // reach the server in the order they were selected.
        JSONObject photo = messages.getJSONObject(messages.length() - 2);
        JSONObject clip = messages.getJSONObject(messages.length() - 1);
        assertEquals("Look at this", photo.getString("content"));
        assertEquals(1, photo.getInt("attachment_type"));
        // optString is used because the video's message may lack a content field; an absent field
        // and an empty one both give "".
        assertEquals("", clip.optString("content"));
        assertEquals(2, clip.getInt("attachment_type"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), download(clip.getString("attachment")));
    }

    /**
     * Reads the whole file the server holds under the given attachment name from the media path of
     * BASE_URL. Try-with-resources closes the stream even if the read throws.
     */
    private static byte[] download(String name) throws Exception {
        try (InputStream in = new URL(com.jalmetor.mask.Constants.BASE_URL + "media/" + name).openStream()) {
            return in.readAllBytes();
        }
    }
}
