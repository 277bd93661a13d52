/*
 * Drives the whole path from a channel's message list into its attachment gallery. Bob posts two
 * captioned pictures, a text-only message and a video. Tapping the middle picture opens the
 * gallery among the channel's attachments. The test then checks saving and sharing the picture and
 * downloading the video from the backend. png() is used both to upload the pictures and as the
 * expected bytes, so a saved or shared file must match the uploaded one byte for byte.
 */
package com.jalmetor.mask.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.message.Chat;
import com.jalmetor.mask.objects.TempAnonymousPostItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelGalleryActivityTest {
    /**
     * Opaque ARGB colour that fills every test picture, so a view showing a picture can be told
     * apart by this colour alone.
     */
    private static final int PHOTO = 0xff2060c0;
    /**
     * A short fixed byte sequence uploaded as the video; the download at the end must return
     * exactly these bytes.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p'};

    @Test
    public void aTappedAttachmentOpensAmongTheChannelsOlderAndNewerAttachments() throws Exception {
        Chat chat = Chat.prepare("Snapshots");
        postPhoto(chat, "Dawn");
        chat.bobPosts("No picture here", null);
        // Noon's id is kept to check that the tap hands the gallery this exact message.
        long noon = postPhoto(chat, "Noon");
        // Attachment type 2 with an .mp4 file marks Dusk as the video; its bytes are never
        // decoded, only downloaded.
        chat.bobPostsFile("Dusk", null, 2, new JSONObject(), "clip.mp4", "video/mp4", CLIP);
        chat.launch();

        // Noon's picture shows in its row; the tap on it opens the gallery on it.
        View row = chat.rowShowing("Noon");
        // The picture loads asynchronously, so the test waits until the row's attachment view
        // really shows PHOTO before tapping it.
        Backend.waitFor(() -> Backend.shows(row.findViewById(R.id.attachment), PHOTO));
        row.findViewById(R.id.attachment).performClick();
        Intent intent = shadowOf(chat.main).getNextStartedActivity();
        // The started intent carries the tapped message itself; matching its id shows the gallery
        // opens on Noon rather than on the first attachment.
        assertEquals(noon, ((TempAnonymousPostItem) intent.getParcelableExtra("com.jalmetor.EXTRA_CONTENT")).mId);
        // The gallery is built from the captured intent rather than launched by the framework, so
        // Robolectric runs its lifecycle directly.
        ChannelGalleryActivity gallery = Robolectric.buildActivity(ChannelGalleryActivity.class, intent).setup().get();

        // The older and newer attachments come from the app's own store, the text-only message left out.
        Backend.waitFor(() -> gallery.mAdapter.getCount() == 3);
        // Index 1 follows from the order Dawn, Noon, Dusk once the text-only message is dropped:
        // Noon has one older and one newer attachment.
        assertEquals(1, gallery.mCarousel.getCurrentItem());
        // The adapter is cast to the gallery's own message adapter to reach its backing list; the
        // order asserted below is oldest first.
        List<TempAnonymousPostItem> items = ((ChannelGalleryActivity.MessageAttachmentAdapter) gallery.mAdapter).mGalleryItems;
        assertEquals("Dawn", items.get(0).mContent);
        assertEquals("Noon", items.get(1).mContent);
        assertEquals("Dusk", items.get(2).mContent);

        // The pictures' pages show them; Save puts Noon's in the device's gallery, and Share offers it.
        Backend.waitFor(() -> {
            int shown = 0;
            for (int i = 0; i < gallery.mCarousel.getChildCount(); i++) {
                // A page counts only if its image view shows PHOTO. The video page never does, so
                // the expected total of 2 means both picture pages rendered.
                shown += Backend.shows(gallery.mCarousel.getChildAt(i).findViewById(R.id.image), PHOTO) ? 1 : 0;
            }
            return shown == 2;
        });
        // Saving to external storage needs this permission; without it the save would not complete
        // and the toast would not appear.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(gallery).clickMenuItem(R.id.save);
        Backend.waitFor(() -> gallery.getString(R.string.image_saved_to_gallery).equals(ShadowToast.getTextOfLatestToast()));
        // Saved pictures land in a folder named after the app under external storage; saved[0]
        // assumes the save wrote only the one file there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), gallery.getString(R.string.app_name)).listFiles();
        // png() is deterministic for the same 8 by 8 fill and PNG settings, so the saved file must
        // equal freshly compressed bytes.
        assertArrayEquals(png(), Files.readAllBytes(saved[0].toPath()));
        shadowOf(gallery).clickMenuItem(R.id.share);
        Backend.waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        // Share starts a chooser; the real send intent is wrapped inside it as EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI is read back through the content resolver, proving the shared URI
        // resolves to the same picture bytes.
        assertArrayEquals(png(), gallery.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());

        // Dusk's video, saved, downloads from this machine.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Page 2 is Dusk, the video, at the end of the list.
        gallery.mCarousel.setCurrentItem(2);
        // The activity updates mCurrentPage only after the page change lands, so Save is pressed
        // only once the video page is current.
        Backend.waitFor(() -> gallery.mCurrentPage == 2);
        shadowOf(gallery).clickMenuItem(R.id.save);
        // Request 0 is the first DownloadManager request. The picture save went straight to
        // storage, so the video save makes the first one.
        Uri download = shadowOf(shadowOf((DownloadManager) gallery.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0)).getUri();
        // The request's URI is fetched from this JVM to prove it points at the uploaded file on
        // the backend.
        try (InputStream in = new URL(download.toString()).openStream()) {
            assertArrayEquals(CLIP, in.readAllBytes());
        }
    }

    private static byte[] png() {
        // An 8 by 8 ARGB_8888 bitmap, erased to PHOTO, gives every picture the same pixels.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Quality 100 is passed, although PNG compression is lossless and ignores it.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Bob posts a picture with a caption; returns its id. */
    private static long postPhoto(Chat chat, String caption) throws Exception {
        // Type 1 with image/png marks a picture post; the backend's message JSON supplies the id
        // returned.
        return chat.bobPostsFile(caption, null, 1, new JSONObject(), "photo.png", "image/png", png()).getLong("id");
    }
}
