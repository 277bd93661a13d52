/*
 * Shows how failed video downloads from the gallery are reported. The gallery is opened on one
 * remote video, and the helper fail() stands in for the download service: it marks a request
 * failed and delivers the completion broadcast to every matching registered receiver. A failed
 * save and a failed share each leave an error toast, and the failed share opens no chooser.
 * Requests are counted in order, so ids 0 and 1 are the save and first share, and a third request
 * shows a retried share downloads again.
 */
package com.jalmetor.mask.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.objects.AttachmentResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadBroadcastReceiverTest {

    @Test
    public void failedDownloadsAreReportedAndAFailedShareIsFetchedAgain() {
        Backend.signIn("failing@example.com", "Fay");
        // Saving to public storage needs this permission; without it the save would not reach the
        // download manager.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Maps .mp4 to video/mp4 so the shadow MIME table can resolve the video's type from its
        // extension.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ArrayList<AttachmentResource> videos = new ArrayList<>();
        // A remote URL with the same attachment type the video posts use; nothing is downloaded
        // until save or share.
        videos.add(new AttachmentResource("https://media.example/files/clip_7.mp4", 2));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Application.get(), GalleryActivity.class).putExtra("com.jalmetor.EXTRA_LIST_DATA", videos)).setup().get();
        // The shadow download manager records enqueued requests, numbered from 0 in the order
        // made.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) gallery.getSystemService(Context.DOWNLOAD_SERVICE));

        shadowOf(gallery).clickMenuItem(R.id.save);
        // The save was the first request, so id 0 is failed here.
        fail(gallery, downloads, 0);
        assertEquals(gallery.getString(R.string.error_could_not_save_media, gallery.getString(R.string.video_title)),
                ShadowToast.getTextOfLatestToast());

        shadowOf(gallery).clickMenuItem(R.id.share);
        // The share made the second request, id 1.
        fail(gallery, downloads, 1);
        assertEquals(gallery.getString(R.string.error_could_not_share_media, gallery.getString(R.string.video_title)),
                ShadowToast.getTextOfLatestToast());
        // A failed share must not start a chooser with a missing file.
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Nothing was kept, so sharing again downloads again.
        shadowOf(gallery).clickMenuItem(R.id.share);
        // Three requests: the failed save, the failed share, and this retry, which downloads again
        // because the failed share left no file.
        assertEquals(3, downloads.getRequestCount());
    }

    /** The host's download service gives up on the request and announces it, to the context the receiver was registered on. */
    private static void fail(Context context, ShadowDownloadManager downloads, long id) {
        // The status is set before the broadcast, because a receiver that queries the request by
        // id would read this status.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        // The download id extra ties the broadcast to the request just failed.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Every receiver registered for the completion action gets the intent, with the passed
        // context standing in for the one it registered on.
        for (ShadowApplication.Wrapper wrapper : shadowOf(Application.get()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                wrapper.getBroadcastReceiver().onReceive(context, done);
            }
        }
    }
}
