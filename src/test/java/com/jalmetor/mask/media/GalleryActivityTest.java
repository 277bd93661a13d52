/*
 * Opens the gallery activity on a fixed list of two local PNG files, starting at the second one.
 * It then checks the page count and starting page, paging back to the first item, and that save
 * and share stay hidden for local files. png() writes the files into the cache directory, and the
 * gallery gets them through its intent extras.
 */
package com.jalmetor.mask.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.AttachmentResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Writes an 8 by 8 blank PNG into the cache directory under this name, replacing any earlier
     * file, and returns its file URI.
     */
    static Uri png(String name) throws Exception {
        File file = new File(Application.get().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aFixedListOpensAtItsStartIndexAndPages() throws Exception {
        Backend.signIn("gallery@example.com", "Gail");
        ArrayList<AttachmentResource> images = new ArrayList<>();
        images.add(new AttachmentResource(png("one.png")));
        images.add(new AttachmentResource(png("two.png")));
        // EXTRA_START_INDEX 1 should open the carousel on the second of the two images, not the
        // first.
        Intent intent = new Intent(Application.get(), GalleryActivity.class)
                .putExtra("com.jalmetor.EXTRA_LIST_DATA", images)
                .putExtra(GalleryActivity.EXTRA_START_INDEX, 1);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // The condition is already true, so this call only gives the backend helper one pass
        // before the assertions.
        Backend.waitFor(() -> true);
        assertEquals(2, gallery.mCarousel.getAdapter().getCount());
        assertEquals(1, gallery.mCarousel.getCurrentItem());

        // Switching to page 0 updates mCurrentPage only after the change settles, hence the wait
        // on the next line.
        gallery.mCarousel.setCurrentItem(0);
        Backend.waitFor(() -> gallery.mCurrentPage == 0);
        // The adapter at the current page must return the first AttachmentResource, so the page
        // index and list order line up.
        assertEquals(images.get(0).getUri(), ((AttachmentResource) gallery.mAdapter.getGalleryMedia(gallery.mCurrentPage)).getUri());

        // Local files are neither saved nor shared from the gallery.
        Menu menu = new org.robolectric.fakes.RoboMenu(gallery);
        // Create then prepare is the order the framework uses. Visibility is read after both, so
        // an item hidden in either step counts as hidden.
        gallery.onCreateOptionsMenu(menu);
        gallery.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.share).isVisible());
        assertFalse(menu.findItem(R.id.save).isVisible());
    }
}
