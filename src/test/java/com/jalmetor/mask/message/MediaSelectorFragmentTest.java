/*
 * Checks the three ways the media grid adds attachments: taking a photo, recording a video, and
 * the picker tile. `Recordings` stands in for the camera app's provider, returning one clip row
 * for any query. The video is added before the photo, so the grid holds the camera tile, the
 * picker tile, the photo, then the video. Each step sends a captured result back through
 * `ShadowActivity`. The test then waits for `mSelectedAttachments` to grow and checks the new
 * entry.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.AttachmentResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaSelectorFragmentTest {

    /** The camera app's recordings: one clip in the shared DCIM folder. */
    public static class Recordings extends ContentProvider {
        /**
         * The clip file is only created during the record-video step.
         */
        static final File CLIP = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION});
            // One row for any URI, with a duration of 3000 that the later length assertion
            // expects.
            cursor.addRow(new Object[]{CLIP.getPath(), 3000});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * Reports one row deleted.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 1; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theGridsCameraChoicesAndPickerTileEachAddAnAttachment() throws Exception {
        Media media = Media.host();
        media.video("waves.mp4", 1000);
        File beach = media.photo("beach.png");
        Robolectric.setupContentProvider(Recordings.class, "camera.recordings");
        // The camera feature is declared before the chat opens.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Chat chat = Chat.open("Lobby");
        MessagingFragment messaging = chat.messaging;
        ShadowActivity host = shadowOf(chat.main);

        // The grid: a camera tile, a picker tile, then the newest media (the photo, then the video).
        GridView grid = openGrid(messaging);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.new_photo).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.choose_photo).getVisibility());
        // Position 3 is the older video, and position 2 is the newer photo.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.icn_video).getVisibility());

        // Camera, "Take photo": the camera writes into the app's output file.
        AlertDialog dialog = cameraDialog(messaging, grid);
        // Two choices: item 0 takes a photo, item 1 records video.
        assertEquals(2, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        // Peeking leaves the request queued. The `get` call below consumes it, so the result
        // answers that same request.
        Intent capture = host.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acting as the camera, this copies the photo into the app's Pictures directory under the
        // output URI's last path segment.
        java.nio.file.Files.copy(beach.toPath(), new File(chat.main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath());
        // The null result data expects the app to read its own output file.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The first attachment arrives and the selector fragment is hidden.
        Backend.waitFor(() -> messaging.mSelectedAttachments.size() == 1 && selector(messaging).isHidden());

        // Camera, "Record video": the recording is moved into the app, with its length.
        cameraDialog(messaging, openGrid(messaging)).getListView().performItemClick(null, 1, 1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, host.peekNextStartedActivityForResult().intent.getAction());
        // `mkdirs` creates the DCIM folder before the clip is written.
        Recordings.CLIP.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(Recordings.CLIP)) {
            out.write(new byte[2048]);
        }
        // The result URI's authority matches the `Recordings` provider registered earlier.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://camera.recordings/1")));
        Backend.waitFor(() -> messaging.mSelectedAttachments.size() == 2);
        AttachmentResource clip = messaging.mSelectedAttachments.get(1);
        assertTrue(clip.isVideo());
        assertEquals(3000L, clip.getDuration());
        // A length of 2048 bytes, with the original gone below, shows the clip was moved into the
        // app.
        assertEquals(2048, new File(clip.getUri().getPath()).length());
        assertFalse(Recordings.CLIP.exists());

        // The picker tile closes the grid and adds the chosen store item.
        openGrid(messaging).performItemClick(null, 1, 1);
        Intent pick = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The final segment 2 is the photo's row id, since the video was added first. `Store`
        // returns every row whatever the URI.
        host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        Backend.waitFor(() -> messaging.mSelectedAttachments.size() == 3);
        assertEquals(Uri.fromFile(beach), messaging.mSelectedAttachments.get(2).getUri());
        // The counter shows the first of the three attachments.
        assertEquals("1 of 3", ((TextView) messaging.getView().findViewById(R.id.media_counter)).getText().toString());
    }

    private static GridView openGrid(MessagingFragment messaging) {
        messaging.getView().findViewById(R.id.bttn_photo).performClick();
        GridView grid = messaging.getView().findViewById(R.id.grid);
        // Four items means the two tiles plus the two media rows.
        Backend.waitFor(() -> !selector(messaging).isHidden() && grid.getAdapter().getCount() == 4);
        return grid;
    }

    private static android.app.Fragment selector(MessagingFragment messaging) {
        // The selector is the child fragment in the selector container, and its hidden state marks
        // the grid as closed.
        return messaging.getChildFragmentManager().findFragmentById(R.id.media_selector_container);
    }

    private static AlertDialog cameraDialog(MessagingFragment messaging, GridView grid) {
        // Tapping position 0, the camera tile, shows the dialog fragment tagged
        // "dialog_open_camera". The wait lets it be found before its dialog is read.
        grid.performItemClick(null, 0, 0);
        Backend.waitFor(() -> messaging.getChildFragmentManager().findFragmentByTag("dialog_open_camera") != null);
        return (AlertDialog) ((DialogFragment) messaging.getChildFragmentManager().findFragmentByTag("dialog_open_camera")).getDialog();
    }
}
