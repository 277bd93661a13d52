/*
 * Follows a chat video from the embedded row player into the full-screen player activity and into
 * picture-in-picture. The player activity is built from the intents the chat activity starts, and
 * the picture-in-picture extra decides which mode it opens in. The test ends by showing that
 * creating another app activity finishes a picture-in-picture player.
 */
package com.jalmetor.mask.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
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


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class VideoPlayerActivityTest {

    @Test
    public void theEmbeddedPlayerHandsOffToFullscreenAndPictureInPictureWhichANewScreenCloses() throws Exception {
        // The picture-in-picture feature is turned on for the package manager, so the player can
        // enter that mode.
        shadowOf(Application.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Chat chat = Chat.prepare("Clips");
        // Bob posts a video with a caption.
        chat.bobPostsFile("Sunset", null, 2, new JSONObject().put("duration", 4000), "clip.mp4", "video/mp4", new byte[2048]);
        chat.launch();

        // The row's play button puts the embedded player in the row.
        View row = chat.rowShowing("Sunset");
        // The play button swaps the embedded player into the row; playWhenReady shows it was asked
        // to play.
        row.findViewById(R.id.bttn_play).performClick();
        EmbeddedMessageAttachmentPlayerView embedded = Chat.find(row, EmbeddedMessageAttachmentPlayerView.class);
        assertTrue(embedded.getPlayerView().getPlayer().getPlayWhenReady());

        // Fullscreen: the player screen plays the same video, and the embedded one pauses.
        embedded.findViewById(R.id.bttn_fullscreen).performClick();
        Intent fullscreen = shadowOf(chat.main).getNextStartedActivity();
        // Full screen is started without the picture-in-picture extra; the extra is what selects
        // the other mode.
        assertFalse(fullscreen.hasExtra(VideoPlayerActivity.EXTRA_PICTURE_IN_PICTURE));
        // Handing off pauses the embedded player, so the two players do not both play.
        assertFalse(embedded.getPlayerView().getPlayer().getPlayWhenReady());
        // The controller is kept so this player's lifecycle can be ended before the second one
        // starts.
        ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class, fullscreen).setup();
        PlayerView screen = first.get().findViewById(R.id.video_view);
        // Both players take their media from the same URI.
        assertEquals(embedded.getMediaUri(), screen.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        assertFalse(first.get().isInPictureInPictureMode());
        // Its own button shrinks it into picture-in-picture.
        screen.findViewById(R.id.bttn_picture_in_picture).performClick();
        assertTrue(first.get().isInPictureInPictureMode());
        // Destroying the first player leaves only the second one open for the final check.
        first.pause().stop().destroy();

        // Picture-in-picture straight from the embedded player.
        embedded.findViewById(R.id.bttn_picture_in_picture).performClick();
        // The embedded player's own picture-in-picture button starts the player activity directly
        // in that mode.
        Intent pip = shadowOf(chat.main).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, pip).setup().get();
        assertTrue(player.isInPictureInPictureMode());
        assertFalse(player.isFinishing());

        // Any new screen of the app closes the picture-in-picture player.
        Robolectric.buildActivity(GalleryActivity.class).create();
        assertTrue(player.isFinishing());
    }
}
