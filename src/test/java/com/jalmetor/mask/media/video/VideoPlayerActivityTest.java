package com.jalmetor.mask.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChannelFragment;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.message.Chat;
import com.jalmetor.mask.message.EmbeddedMessageAttachmentPlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class VideoPlayerActivityTest {

    @Test
    public void theEmbeddedPlayerHandsOffToFullscreenAndPictureInPictureWhichANewScreenCloses() throws Exception {
        shadowOf(Application.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Chat chat = Chat.prepare("Clips");
        java.lang.reflect.Field channel = Chat.class.getDeclaredField("channelId");
        channel.setAccessible(true);
        postVideo(Backend.tokenFor("bob@example.com", "Bob"), channel.getLong(chat), "Sunset");
        chat.launch();

        // The row's play button puts the embedded player in the row.
        View row = rowShowing(chat, "Sunset");
        row.findViewById(R.id.bttn_play).performClick();
        EmbeddedMessageAttachmentPlayerView embedded = find(row, EmbeddedMessageAttachmentPlayerView.class);
        assertTrue(embedded.getPlayerView().getPlayer().getPlayWhenReady());

        // Fullscreen: the player screen plays the same video, and the embedded one pauses.
        embedded.findViewById(R.id.bttn_fullscreen).performClick();
        Intent fullscreen = shadowOf(chat.main).getNextStartedActivity();
        assertFalse(fullscreen.hasExtra(VideoPlayerActivity.EXTRA_PICTURE_IN_PICTURE));
        assertFalse(embedded.getPlayerView().getPlayer().getPlayWhenReady());
        ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class, fullscreen).setup();
        PlayerView screen = first.get().findViewById(R.id.video_view);
        assertEquals(embedded.getMediaUri(), screen.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        assertFalse(first.get().isInPictureInPictureMode());
        // Its own button shrinks it into picture-in-picture.
        screen.findViewById(R.id.bttn_picture_in_picture).performClick();
        assertTrue(first.get().isInPictureInPictureMode());
        first.pause().stop().destroy();

        // Picture-in-picture straight from the embedded player.
        embedded.findViewById(R.id.bttn_picture_in_picture).performClick();
        Intent pip = shadowOf(chat.main).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, pip).setup().get();
        assertTrue(player.isInPictureInPictureMode());
        assertFalse(player.isFinishing());

        // Any new screen of the app closes the picture-in-picture player.
        Robolectric.buildActivity(GalleryActivity.class).create();
        assertTrue(player.isFinishing());
    }

    /** Bob posts a video with a caption (multipart, as the app's client sends one). */
    private static void postVideo(String token, long channelId, String caption) throws Exception {
        String boundary = "part" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL + "api/chatrooms/messages").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String json = new JSONObject().put("channel_id", channelId).put("content", caption)
                .put("attachment_type", 2).put("attachment_metadata", new JSONObject().put("duration", 4000)).toString();
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"string\"\r\nContent-Type: application/json\r\n\r\n"
                    + json + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_0\"; filename=\"clip.mp4\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(new byte[2048]);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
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
