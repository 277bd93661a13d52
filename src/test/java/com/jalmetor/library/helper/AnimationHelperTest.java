/*
 * Robolectric tests for AnimationHelper. They attach plain views to the activity's content, start
 * a clip or a single animation, and idle the main looper past its end. The clip test checks each
 * scene's final visibility and that the clip listener heard one start and one end. The fade test
 * checks that the view is hidden only once the fade is over.
 */
package com.jalmetor.library.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationHelperTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void clipPlaysItsScenesOneAfterAnother() {
        View first = view();
        View second = view();
        List<String> heard = new ArrayList<>();
        AnimationHelper.AnimationClip clip = new AnimationHelper.AnimationClip();
        // A 200 ms scene that fades the first view in and leaves it VISIBLE.
        clip.addSceneToClip(clip.new AnimationScene(200)
                .addSceneDescription(clip.new SceneInfo(first, new AlphaAnimation(0, 1), View.VISIBLE)));
        // A second 200 ms scene that slides the second view out and leaves it GONE.
        clip.addSceneToClip(clip.new AnimationScene(200)
                .addSceneDescription(clip.new SceneInfo(second, AnimationHelper.createHorizontalSlideOut(true), View.GONE)));
        clip.setAnimationClipListener(new AnimationHelper.AnimationClip.AnimationClipListener() {
            @Override
            public void onClipStart(AnimationHelper.AnimationClip c) {
                heard.add("start");
            }

            @Override
            public void onClipEnd(AnimationHelper.AnimationClip c) {
                heard.add("end");
            }
        });

        clip.playClip();
        // 400 ms covers both 200 ms scenes played one after the other.
        idle(400);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        // The listener hears one start and one end for the whole clip, not one per scene.
        assertEquals(List.of("start", "end"), heard);
    }

    @Test
    public void fadeOutHidesTheViewAtItsEnd() {
        View view = view();
        view.setVisibility(View.VISIBLE);
        // A fade from 1 to 0 over 300 ms that leaves the view visible while it runs.
        view.startAnimation(AnimationHelper.createAlphaAnimation(view, 1, 0, 300));
        assertEquals(View.VISIBLE, view.getVisibility());
        idle(400);
        // By 400 ms the fade has ended and the view is GONE.
        assertEquals(View.GONE, view.getVisibility());
    }

    private View view() {
        View view = new View(mActivity);
        // Starts INVISIBLE, so the clip's VISIBLE result shows it came from the scene.
        view.setVisibility(View.INVISIBLE);
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(100, 100));
        return view;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
