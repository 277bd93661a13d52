/*
 * Checks that a remote gallery video is exported two ways. Save downloads into the app's folder
 * under external storage and toasts when done. Share downloads into a named copy that is sent
 * through the file provider and reused by a later share. completeDownload() stands in for the
 * download service: it checks the request count, writes four bytes to the request's destination,
 * marks it successful and broadcasts completion to the registered receivers. Each call takes the
 * newest request, so calls must follow the order of the menu taps.
 */
package com.jalmetor.mask.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.objects.AttachmentResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoExporterTest {

    @Test
    public void aGalleryVideoIsDownloadedIntoTheGalleryThenSharedThroughTheFileProvider() throws Exception {
        Backend.signIn("exporter@example.com", "Vera");
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ArrayList<AttachmentResource> videos = new ArrayList<>();
        // The 42 in the file name is what the shared copy's name later carries.
        videos.add(new AttachmentResource("https://media.example/files/clip_42.mp4", 2));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Application.get(), GalleryActivity.class).putExtra("com.jalmetor.EXTRA_LIST_DATA", videos)).setup().get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) gallery.getSystemService(Context.DOWNLOAD_SERVICE));

        // Save: the download goes to the app's public folder, and its completion is announced.
        shadowOf(gallery).clickMenuItem(R.id.save);
        // The starting toast appears at once, before any download completes.
        assertEquals(gallery.getString(R.string.starting_download_ellipses), ShadowToast.getTextOfLatestToast());
        // A count of 1 means the save made exactly one request, id 0.
        File saved = completeDownload(gallery, downloads, 1);
        // The saved file's folder is named after the app under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), gallery.getString(R.string.app_name)), saved.getParentFile());
        // Only the VID_ prefix and .mp4 suffix are fixed; the middle of the name is not checked.
        assertTrue(saved.getName().startsWith("VID_") && saved.getName().endsWith(".mp4"));
        assertEquals(gallery.getString(R.string.video_saved_to_gallery), ShadowToast.getTextOfLatestToast());

        // Share: downloaded into the app's movies folder, then handed to a chooser as a content URI.
        shadowOf(gallery).clickMenuItem(R.id.share);
        // Share adds the second request, id 1.
        File copy = completeDownload(gallery, downloads, 2);
        // The copy's name is built from the 42 in the source URL, which lets a later share find it
        // again.
        assertEquals("mask_gallery_video_42.mp4", copy.getName());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalmetor.mask.fileprovider", shared.getAuthority());
        // Four bytes are what completeDownload wrote, so the provider URI resolves to the
        // downloaded copy.
        assertEquals(4, gallery.getContentResolver().openInputStream(shared).readAllBytes().length);

        // A second share uses the copy already there, with no new download.
        shadowOf(gallery).clickMenuItem(R.id.share);
        // The count stays at 2: the existing copy is shared without a new download request.
        assertEquals(2, downloads.getRequestCount());
        Intent again = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The same content URI is handed out again for the reused copy.
        assertEquals(shared, again.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The host's download service: it fetches the request's file, marks it done and announces it. */
    private static File completeDownload(Context context, ShadowDownloadManager downloads, int count) throws Exception {
        // Asserting the count first makes an extra or missing request fail here rather than pick
        // the wrong one.
        assertEquals(count, downloads.getRequestCount());
        // Request ids start at 0, so the newest of `count` requests is count - 1.
        long id = count - 1;
        DownloadManager.Request request = downloads.getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        // The parent folders are created here, because the test writes the file in place of the
        // download service.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes are enough for the size checks; their content is never parsed.
            out.write(new byte[]{0, 0, 0, 24});
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // As the platform does, the receiver gets the context it was registered on (the activity).
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        for (ShadowApplication.Wrapper wrapper : shadowOf(Application.get()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                wrapper.getBroadcastReceiver().onReceive(context, done);
            }
        }
        // The condition is already true, so this call only gives the backend helper one pass after
        // the broadcast.
        Backend.waitFor(() -> true);
        return file;
    }
}
