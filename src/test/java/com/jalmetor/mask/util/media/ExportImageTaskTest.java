/*
 * Runs ExportImageTask twice on an 8 by 8 PNG written to the cache directory. With the Save
 * request, it must toast and leave one file of the source's size in an app-named folder on
 * external storage. With a Share request, it must start an activity whose wrapped send intent
 * carries a FileProvider URI, the PNG type and the given text. Both runs are asynchronous, so each
 * one first waits for its visible result.
 */
package com.jalmetor.mask.util.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExportImageTaskTest {

    @Test
    public void anImageIsSavedToTheGalleryThenSharedThroughTheFileProvider() throws Exception {
        File source = new File(Application.get().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new ExportImageTask(activity, ExportMediaRequestType.Save.INSTANCE).execute(Uri.fromFile(source));
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Application.get().getString(R.string.image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), Application.get().getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertEquals(source.length(), saved[0].length());

        new ExportImageTask(activity, new ExportMediaRequestType.Share("look")).execute(Uri.fromFile(source));
        // peekNextStartedActivity waits without removing the intent, so the next line can still
        // take it.
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity wraps the send intent in EXTRA_INTENT, the way a chooser intent
        // does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalmetor.mask.fileprovider", shared.getAuthority());
        assertEquals("image/png", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        // Reading one byte through the content resolver shows that the provider URI resolves to
        // readable data.
        assertTrue(Application.get().getContentResolver().openInputStream(shared).read() >= 0);
    }
}
