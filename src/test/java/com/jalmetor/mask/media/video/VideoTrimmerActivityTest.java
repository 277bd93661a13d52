/*
 * Checks that dragging the trimmer's left handle and saving returns the chosen range on the
 * attachment. A zero-filled local clip with a 10,000 ms duration is passed in, and touch() sends
 * one synthetic touch event at a horizontal position, halfway down the view. A down near the left
 * edge, a move to mid-width and an up make the drag. Saving must finish the activity with
 * RESULT_OK and the updated attachment in the result intent.
 */
package com.jalmetor.mask.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.views.SlidingTrimView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerActivityTest {

    /**
     * Down time and event time are the same instant, and the y position is the view's vertical
     * middle, so only x selects what is touched.
     */
    static void touch(SlidingTrimView view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void draggingTheLeftHandleAndSavingPutsTheRangeOnTheAttachment() throws Exception {
        Backend.signIn("trim@example.com", "Tim");
        File file = new File(Application.get().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4096 zero bytes; the trimmer uses the duration metadata, not the file's content.
            out.write(new byte[4096]);
        }
        AttachmentResource video = new AttachmentResource(Uri.fromFile(file), 2);
        // 10,000 ms is the full length, and therefore the end of an untrimmed range.
        video.addDurationMetadata(10_000);
        Intent intent = new Intent(Application.get(), VideoTrimmerActivity.class)
                .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", video);

        VideoTrimmerActivity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, intent).setup().get();
        Backend.waitFor(() -> true);
        SlidingTrimView view = trimmer.findViewById(R.id.trimmer);
        // A zero width would make every x below meaningless, so layout must already have run.
        assertTrue(view.getWidth() > 0);
        // The view is drawn once onto a throwaway bitmap before it receives touches.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        // x = 2 sits at the left edge, where the start handle begins.
        touch(view, MotionEvent.ACTION_DOWN, 2);
        // Dragging to half the width moves the start to about half of 10,000, around 5,000 ms.
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f);
        Backend.waitFor(() -> true);

        trimmer.onSaveClicked(new org.robolectric.fakes.RoboMenuItem(R.id.save));
        assertTrue(trimmer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        AttachmentResource result = shadowOf(trimmer).getResultIntent().getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        // The window from 3,000 to 7,000 ms allows for handle width and padding around the 5,000
        // ms midpoint.
        assertTrue(result.getTrimRange().getFirst() > 3000 && result.getTrimRange().getFirst() < 7000);
        // Only the left handle moved, so the end stays at the full 10,000 ms.
        assertEquals(10_000L, result.getTrimRange().getLast());
    }
}
