package com.jalmetor.mask.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChannelFragment;
import com.jalmetor.mask.message.Chat;
import com.jalmetor.mask.objects.TempAnonymousPostItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class ChannelGalleryActivityTest {

    @Test
    public void aTappedAttachmentOpensAmongTheChannelsOlderAndNewerAttachments() throws Exception {
        Chat chat = Chat.prepare("Snapshots");
        java.lang.reflect.Field channel = Chat.class.getDeclaredField("channelId");
        channel.setAccessible(true);
        long channelId = channel.getLong(chat);
        String bob = Backend.tokenFor("bob@example.com", "Bob");
        postPhoto(bob, channelId, "Dawn");
        chat.bobPosts("No picture here", null);
        long noon = postPhoto(bob, channelId, "Noon");
        postPhoto(bob, channelId, "Dusk");
        chat.launch();

        // The tap on Noon's picture in the channel opens the gallery on it.
        View row = rowShowing(chat, "Noon");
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

    /** Bob posts a picture with a caption (multipart, as the app's client sends one); returns its id. */
    private static long postPhoto(String token, long channelId, String caption) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String boundary = "part" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL + "api/chatrooms/messages").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String json = new JSONObject().put("channel_id", channelId).put("content", caption)
                .put("attachment_type", 1).put("attachment_metadata", new JSONObject()).toString();
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"string\"\r\nContent-Type: application/json\r\n\r\n"
                    + json + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_0\"; filename=\"photo.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("message").getLong("id");
        }
    }

    /** The channel list's row showing this text, once it is on screen. */
    private static View rowShowing(Chat chat, String text) {
        View[] row = new View[1];
        Backend.waitFor(() -> {
            ListView list = find(channelView(chat.main.getFragmentManager().getFragments()), ListView.class);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView content = list.getChildAt(i).findViewById(R.id.content);
                if (content != null && content.getText().toString().startsWith(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static View channelView(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            View found = f instanceof ChannelFragment ? f.getView() : channelView(f.getChildFragmentManager().getFragments());
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
