package com.jalmetor.mask.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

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

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class ChannelGalleryActivityTest {

    @Test
    public void aTappedAttachmentOpensAmongTheChannelsOlderAndNewerAttachments() throws Exception {
        Chat chat = Chat.prepare("Snapshots");
        postPhoto(chat, "Dawn");
        chat.bobPosts("No picture here", null);
        long noon = postPhoto(chat, "Noon");
        postPhoto(chat, "Dusk");
        chat.launch();

        // The tap on Noon's picture in the channel opens the gallery on it.
        View row = chat.rowShowing("Noon");
        row.findViewById(R.id.attachment).performClick();
        Intent intent = shadowOf(chat.main).getNextStartedActivity();
        assertEquals(noon, ((TempAnonymousPostItem) intent.getParcelableExtra("com.jalmetor.EXTRA_CONTENT")).mId);
        ChannelGalleryActivity gallery = Robolectric.buildActivity(ChannelGalleryActivity.class, intent).setup().get();

        // The older and newer pictures come from the app's own store, the text-only message left out.
        Backend.waitFor(() -> gallery.mAdapter.getCount() == 3);
        assertEquals(1, gallery.mCarousel.getCurrentItem());
        List<TempAnonymousPostItem> items = ((ChannelGalleryActivity.MessageAttachmentAdapter) gallery.mAdapter).mGalleryItems;
        assertEquals("Dawn", items.get(0).mContent);
        assertEquals("Noon", items.get(1).mContent);
        assertEquals("Dusk", items.get(2).mContent);
    }

    /** Bob posts a picture with a caption; returns its id. */
    private static long postPhoto(Chat chat, String caption) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return chat.bobPostsFile(caption, null, 1, new JSONObject(), "photo.png", "image/png", png.toByteArray()).getLong("id");
    }
}
