/*
 * Checks that a video shared into the channel picker before its duration is known does not open a
 * channel when tapped, and that the picker starts the main activity by itself once the duration
 * arrives. The nested Store provider blocks every query on the shared latch, so the test decides
 * when the duration lookup finishes by counting the latch down. Server state is set up first: a
 * sign-in, a channel at the support place and a subscription to it. The test then waits until the
 * local channel cursor has a row, so the picker has something to list.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.objects.AttachmentResource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChannelSelectorVideoShareTest {
    /**
     * Count of 1, so the single countDown in the test releases every blocked query. It is static
     * because Robolectric creates the Store instance from its class, which leaves this field as
     * the only link between the test and the provider.
     */
    static final CountDownLatch sLookupAnswered = new CountDownLatch(1);

    /** The device's media store: a 4 s video, answered once the test lets the lookup finish. */
    public static class Store extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                // Blocks the querying thread until the test opens the latch, for at most 10
                // seconds. The boolean result is ignored, so a timeout still returns the row
                // below.
                sLookupAnswered.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // One row with one column, a duration of 4000 ms, which is the value the final
            // assertion expects on the attachment.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DURATION});
            cursor.addRow(new Object[]{4000L});
            return cursor;
        }

        /**
         * Only query is exercised by the test; the other operations return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aSharedVideoWaitsForItsLengthBeforeTheChannelOpens() throws Exception {
        Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        long lobby = Chatrooms.channel(bob, "Lobby", 1, null);
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/subscriptions", adaToken, new JSONObject());
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();
        // Without this wait the picker could be built before any channel is stored locally, and
        // the "Lobby" row tapped below would not exist yet.
        Backend.waitFor(() -> Channel.getAllChatroomChannelsOfInterestCursor(PlaceHelper.getSelectedPlace(), false).getCount() > 0);
        // Registers Store under "media", the authority MediaStore URIs use, so duration lookups
        // for the shared video reach the blocking query above.
        Robolectric.setupContentProvider(Store.class, "media");
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The file only has to exist with some content; the duration the test checks comes
            // from Store, not from these bytes.
            out.write(new byte[1024]);
        }

        // Another app shares a video; she picks the channel before its length is known.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video))
                .setClassName(RuntimeEnvironment.getApplication(), ChannelSelectorActivity.class.getName());
        // setup() takes the activity through create, start and resume, so its list view exists
        // before the tap.
        ChannelSelectorActivity picker = Robolectric.buildActivity(ChannelSelectorActivity.class, share).setup().get();
        Chatrooms.tapRow((ListView) picker.findViewById(android.R.id.list), "Lobby");
        // While the latch is still closed, the tap only produces this toast.
        assertEquals(picker.getString(R.string.still_processing_videos), ShadowToast.getTextOfLatestToast());
        // peekNextStartedActivity does not consume the recorded intent, so null here means nothing
        // has been started yet.
        assertNull(shadowOf(picker).peekNextStartedActivity());

        // Once the length is in, the channel opens by itself with the video and its length.
        sLookupAnswered.countDown();
        // Peek inside the wait, so that the getNextStartedActivity call on the next line is the
        // one that consumes the intent.
        Backend.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // EXTRA_STREAM carries a list of AttachmentResource; its first entry must carry the 4000
        // ms returned by Store.
        ArrayList<AttachmentResource> streams = next.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(4000L, streams.get(0).getDuration());
        assertEquals(2, streams.get(0).getAttachmentType());
    }
}
