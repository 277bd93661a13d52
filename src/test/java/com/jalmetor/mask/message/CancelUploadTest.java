/*
 * Shows that cancelling a video upload while it is still being compressed stops it. The shadow
 * content resolver serves the video as 100,000 readable bytes followed by a stream whose reads
 * block on a latch, which holds the work partway through. The test picks and sends the video,
 * waits for the foreground service and the row's cancel button, taps cancel, and only then opens
 * the latch. It expects the message marked with transfer status 3, no attachment on the server and
 * the service stopped.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class CancelUploadTest {

    @Test
    public void cancellingAVideoUploadStopsItsCompressionAndTheMessage() throws Exception {
        Media media = Media.host();
        // The file is 200,000 bytes, but reads go through the supplier below, not this file's
        // content.
        File video = media.video("long.mp4", 200_000);
        // The device reads the video slowly: the first part at once, the rest once let through.
        CountDownLatch gate = new CountDownLatch(1);
        // The first 100,000 bytes come at once; after that each read() waits for the gate, and
        // once it opens returns a zero byte.
        shadowOf(Application.get().getContentResolver()).registerInputStreamSupplier(Uri.fromFile(video), () ->
                new SequenceInputStream(new ByteArrayInputStream(new byte[100_000]), new InputStream() {
                    @Override
                    public int read() {
                        try {
                            gate.await();
                        } catch (InterruptedException e) {
                            // An interrupt while waiting is turned into an unchecked exception,
                            // since read() here cannot throw InterruptedException.
                            throw new IllegalStateException(e);
                        }
                        return 0;
                    }
                }));
        Chat chat = Chat.open("Lobby");

        chat.messaging.getView().findViewById(R.id.bttn_photo).performClick();
        GridView grid = chat.messaging.getView().findViewById(R.id.grid);
        // Three entries in the picker grid must be loaded before position 2 is picked.
        Backend.waitFor(() -> grid.getAdapter().getCount() == 3);
        grid.performItemClick(null, 2, 0);
        chat.messaging.getView().findViewById(R.id.bttn_send).performClick();

        // While the video is compressed, its row in the channel offers to cancel the upload.
        Backend.waitFor(() -> media.runStartedServices() == 1 || media.service() != null);
        // The visible cancel button and a foreground notification together show compression is
        // under way when cancel is tapped.
        Backend.waitFor(() -> Chat.findVisible(chat.channelFragment.getView(), R.id.bttn_video_transfer_cancel) != null
                && shadowOf(media.service()).getLastForegroundNotification() != null);
        Chat.findVisible(chat.channelFragment.getView(), R.id.bttn_video_transfer_cancel).performClick();
        // The gate opens only after cancel, so the compressor is still blocked mid-read when the
        // cancel arrives.
        gate.countDown();

        // The message is marked failed, nothing reaches the server, and the service stops.
        Backend.waitFor(() -> !Chat.rows("select global_id from anonymous_post_item where transfer_status = 3").isEmpty());
        Backend.waitFor(() -> shadowOf(media.service()).isStoppedBySelf());
        JSONArray messages = chat.bobFetchesMessages();
        for (int i = 0; i < messages.length(); i++) {
            // Every message Bob can fetch must carry no attachment, whether null or empty.
            assertTrue(messages.getJSONObject(i).isNull("attachment") || messages.getJSONObject(i).optString("attachment").isEmpty());
        }
        // Exactly one video row exists, and it has status 3.
        assertEquals("[[3]]", Chat.rows("select transfer_status from anonymous_post_item where attachment_type = 2").toString());
    }
}
