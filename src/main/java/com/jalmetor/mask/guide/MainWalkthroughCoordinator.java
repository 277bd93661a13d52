/*
 * Drives a five-step guided tour of the main chat screen: for each slide index it readies the
 * screen behind the overlay, lays out and fills a reused scene view, animates it in and out, and
 * supplies the oval that reveals part of the screen beneath. The walkthrough host calls
 * prepareForDisplay once, then for each slide prepareBackgroundForTransition,
 * prepareUpcomingScene, createPeekOvalRectForScene, showScene and clearScene, keyed by the same
 * index. prepareForDisplay saves a sample post to the database so the chat list has a row to show
 * and tap, and prepareForDismissal deletes it and records that the tour was seen. An instruction
 * executor holds scripted taps queued during slide 2 so that later steps or an abrupt dismissal
 * can cancel them.
 */
package com.jalmetor.mask.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.location.LatLngBounds;
import com.jalmetor.mask.location.MapUtil;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Keeps its state across slides in one instance: the slide texts loaded once, the executor for
 * queued taps, and the sample post with its channel context, which live from prepareForDisplay
 * until prepareForDismissal.
 */
public class MainWalkthroughCoordinator
        implements WalkthroughCoordinator {

    /**
     * Host-side actions the tour drives on the real screen (drawer, fragments, scrolling, row
     * taps); every slide step goes through it rather than touching those views directly.
     */
    MainWalkthroughViewAssistant mAssistant;

    /**
     * One instruction string per slide; its length is the slide count, and each entry is the main
     * text for the slide with that index.
     */
    private String[] mInstructionsArray;

    private MainWalkthroughInstructionExecutor mInstructionExecutor;

    /**
     * Set only when the channel selected at display time is non-default and not of STANDARD type;
     * left null otherwise.
     */
    private TempChannel mInitialSelectedChannel;

    /**
     * Created and saved by populateWithWalkthroughPosts and deleted in prepareForDismissal, so it
     * is null until prepareForDisplay has run.
     */
    AnonymousPostItem mWalkthroughPost;

    /**
     * Loads the instruction strings from the application resources rather than from a view
     * context, so construction needs no scene view.
     */
    public MainWalkthroughCoordinator(MainWalkthroughViewAssistant assistant) {
        mAssistant = assistant;
        Resources res = Application.get().getResources();
        mInstructionsArray = res.getStringArray(R.array.main_walkthrough_instructions);
        mInstructionExecutor = new MainWalkthroughInstructionExecutor();
    }

    @Override
    public void prepareForDisplay() {
        populateWithWalkthroughPosts();
    }

    @Override
    public int getNumberOfSlides() {
        return mInstructionsArray.length;
    }

    /**
     * Puts the screen behind the overlay into the state the upcoming slide talks about and calls
     * listener.onPreparationComplete exactly once per branch; the caller waits for that call
     * before moving on.
     */
    @Override
    public void prepareBackgroundForTransition(int currentIndex, int upcomingIndex , final PreparationListener listener) {
        switch (upcomingIndex) {
            case 0:
                mAssistant.closeLeftDrawer();
                mAssistant.showChatroomFragment();
                // The scroll and the completion callback run 300 ms later on the main looper,
                // after the drawer close and fragment switch have been requested, so the list is
                // scrolled only once the chat fragment is being shown.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAssistant.scrollToTop();
                        listener.onPreparationComplete();
                    }
                }, 300);
                break;
            // Slide 1 needs only the visitor fragment shown, so completion is reported at once
            // without a delay.
            case 1:
                mAssistant.showVisitorFragment();
                listener.onPreparationComplete();
                break;
            case 2:
                mAssistant.showChatroomFragment();
                mAssistant.showHintFragment();
                // Same deferred scroll as slide 0 but with 100 ms; the hint fragment is shown over
                // the chat fragment before the list is scrolled to its top.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAssistant.scrollToTop();
                        listener.onPreparationComplete();
                    }
                }, 100);
                break;
            case 3:
                // Drops the tap that showScene queued for slide 2 if it has not fired yet, then
                // taps row 0 directly with the expanded flag false so slide 3 starts from a known
                // row state.
                mInstructionExecutor.cancelInstructions();
                mAssistant.tapRow(0, false);
                listener.onPreparationComplete();
                break;
            // Any other index, including 4, needs no background change, so completion is reported
            // immediately.
            default:
                listener.onPreparationComplete();
        }
    }

    /**
     * Rebuilds the single scene view for the given slide: fresh layout params, reset transforms,
     * the slide's text and image, and a start offset that showScene later animates back to zero.
     */
    @Override
    public void prepareUpcomingScene(final View scene, int upcomingIndex, final PreparationListener listener) {
        final Context context = scene.getContext();

        TextView titleView = (TextView)scene.findViewById(R.id.title);
        // New LayoutParams are made on every call because RelativeLayout rules added with addRule
        // accumulate; reusing the old params would keep the previous slide's BELOW, ABOVE or ALIGN
        // rules.
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleLayoutParams);

        TextView mainInstructionsView = (TextView)scene.findViewById(R.id.main_instructions);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainInstructionsView.setLayoutParams(mainLayoutParams);

        TextView auxInstructionsView = (TextView)scene.findViewById(R.id.aux_instructions);
        RelativeLayout.LayoutParams auxLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        auxInstructionsView.setLayoutParams(auxLayoutParams);

        ImageView imageView = (ImageView)scene.findViewById(R.id.image);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(imageLayoutParams);

        // Clears text, alpha, scale, rotation and translation left by the previous slide's show
        // and clear animations, so each case below only sets what differs from the neutral state.
        resetAllSceneItems(titleView, mainInstructionsView, auxInstructionsView, imageView);

        // Throws ArrayIndexOutOfBoundsException if upcomingIndex is not below getNumberOfSlides;
        // indices past 4 get only this text, with no title, image or placement rules.
        SpannableString mainContent = new SpannableString(mInstructionsArray[upcomingIndex]);
        switch (upcomingIndex) {
            case 0:
                titleView.setText(R.string.know_your_chatroom);
                titleLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                titleLayoutParams.leftMargin = (int) Util.dpToPixel(context, 10);
                titleLayoutParams.bottomMargin = (int)Util.dpToPixel(context, 10);
                // Slide 0 stacks vertically: image at the top, title below it, main text below the
                // title, aux text below that.
                titleLayoutParams.addRule(RelativeLayout.BELOW, R.id.image);

                mainLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mainLayoutParams.leftMargin = (int) Util.dpToPixel(context, 5);
                mainLayoutParams.rightMargin = (int) Util.dpToPixel(context, 5);
                mainLayoutParams.bottomMargin = (int) Util.dpToPixel(context, 7);
                mainLayoutParams.addRule(RelativeLayout.BELOW, R.id.title);

                auxInstructionsView.setText(R.string.tap_to_continue_long_press_to_close_anytime);
                auxLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                auxLayoutParams.leftMargin = (int) Util.dpToPixel(context, 5);
                auxLayoutParams.rightMargin = (int) Util.dpToPixel(context, 5);
                auxLayoutParams.addRule(RelativeLayout.BELOW, R.id.main_instructions);

                imageView.setImageResource(R.drawable.mask_left_arm_straight);
                imageLayoutParams.width = (int) Util.dpToPixel(context, 240);
                imageLayoutParams.height = (int) Util.dpToPixel(context, 165);
                imageLayoutParams.topMargin = (int) Util.dpToPixel(context, -40);
                imageLayoutParams.leftMargin = (int) Util.dpToPixel(context, -15);
                imageLayoutParams.bottomMargin = (int) Util.dpToPixel(context, 20);
                // The image is flipped upside down and started 150 dp above its laid-out spot;
                // showScene animates translationY to 0 so it drops into place.
                imageView.setRotation(180);
                imageView.setTranslationY(Util.dpToPx(-150f));

                // Span bounds are character offsets into this slide's instruction string, so they
                // must still fall inside the resource text if it changes; setSpan throws
                // IndexOutOfBoundsException when an end offset passes the string length.
                mainContent.setSpan(new StyleSpan(Typeface.ITALIC), 27, 37, 0);
                mainContent.setSpan(new StyleSpan(Typeface.BOLD), 64, 73, 0);
                break;
            case 1:
                titleView.setText(R.string.reveal_panel);
                titleLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                titleLayoutParams.bottomMargin = (int)Util.dpToPixel(context, 10);
                // Title takes the width of the main text by aligning both edges to it and sits
                // above it, while the main text is centred vertically with a 160 dp right margin
                // leaving room for the image.
                titleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.main_instructions);
                titleLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.main_instructions);
                titleLayoutParams.addRule(RelativeLayout.ABOVE, R.id.main_instructions);

                mainLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mainLayoutParams.leftMargin = (int)Util.dpToPixel(context, 15);
                mainLayoutParams.rightMargin = (int)Util.dpToPixel(context, 160);
                mainLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                imageView.setImageResource(R.drawable.mask_left_arm_down);

                imageLayoutParams.width = (int)Util.dpToPixel(context, 250);
                imageLayoutParams.height = (int)Util.dpToPixel(context, 210);
                imageLayoutParams.rightMargin = (int)Util.dpToPixel(context, -55);
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                // The image starts 200 dp to the right, past its right-aligned spot, and showScene
                // slides it left to translation 0.
                imageView.setTranslationX(Util.dpToPx(200f));
                break;
            case 2:
                titleView.setText(R.string.be_nice);
                titleLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                titleLayoutParams.topMargin = (int)Util.dpToPixel(context, 280);
                titleLayoutParams.bottomMargin = (int)Util.dpToPixel(context, 7);
                titleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.main_instructions);
                titleLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.main_instructions);

                mainLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mainLayoutParams.leftMargin = (int) Util.dpToPixel(context, 160);
                mainLayoutParams.rightMargin = (int) Util.dpToPixel(context, 5);
                mainLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mainLayoutParams.addRule(RelativeLayout.BELOW, R.id.title);

                imageView.setImageResource(R.drawable.mask_right_arm_up);
                imageLayoutParams.width = (int) Util.dpToPixel(context, 185);
                imageLayoutParams.height = (int) Util.dpToPixel(context, 200);
                imageLayoutParams.leftMargin = (int) Util.dpToPixel(context, -20);
                imageLayoutParams.topMargin = (int) Util.dpToPixel(context, 240);

                // The image starts 165 dp to the left and slides in from that side; the main text
                // leaves 160 dp on the left for it.
                imageView.setTranslationX(Util.dpToPx(-165f));

                // Offsets 72 to 78 index this slide's instruction string, under the same length
                // rule as slide 0's spans.
                mainContent.setSpan(new StyleSpan(Typeface.BOLD), 72, 78, 0);
                break;
            case 3:
                titleView.setText(R.string.need_a_hint_question);
                titleLayoutParams.leftMargin = (int) Util.dpToPixel(context, 35);
                titleLayoutParams.bottomMargin = (int)Util.dpToPixel(context, 5);
                // Title sits above the image and the main text sits right of the title, 160 dp up
                // from the bottom, leaving the lower part of the screen clear for the peek oval of
                // this slide.
                titleLayoutParams.addRule(RelativeLayout.ABOVE, R.id.image);

                mainLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mainLayoutParams.rightMargin = (int) Util.dpToPixel(context, 10);
                mainLayoutParams.bottomMargin = (int) Util.dpToPixel(context, 160);
                mainLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.title);
                mainLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                imageView.setImageResource(R.drawable.mask_right_arm_straight);

                imageLayoutParams.width = (int)Util.dpToPixel(context, 250);
                imageLayoutParams.height = (int)Util.dpToPixel(context, 220);
                imageLayoutParams.bottomMargin = (int)Util.dpToPixel(context, 85);
                imageLayoutParams.leftMargin = (int)Util.dpToPixel(context, -35);
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                // Tilted 20 degrees and started 200 dp to the left; showScene resets translation
                // but not rotation, so the tilt stays for the whole slide.
                imageView.setRotation(20);
                imageView.setTranslationX(Util.dpToPx(-200f));

                break;
            case 4:
                titleView.setText(R.string.goodbye);
                titleLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                titleLayoutParams.bottomMargin = (int)Util.dpToPixel(context, 7);
                titleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.main_instructions);
                titleLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.main_instructions);
                titleLayoutParams.addRule(RelativeLayout.BELOW, R.id.image);

                mainLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mainLayoutParams.leftMargin = (int) Util.dpToPixel(context, 10);
                mainLayoutParams.rightMargin = (int) Util.dpToPixel(context, 10);
                mainLayoutParams.bottomMargin = (int) Util.dpToPixel(context, 5);
                mainLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                mainLayoutParams.addRule(RelativeLayout.BELOW, R.id.title);

                auxInstructionsView.setText(R.string.tap_to_close);
                auxLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                auxLayoutParams.leftMargin = (int) Util.dpToPixel(context, 5);
                auxLayoutParams.rightMargin = (int) Util.dpToPixel(context, 5);
                auxLayoutParams.addRule(RelativeLayout.BELOW, R.id.main_instructions);

                // Slide 4 has no start offset on the image, so its show animation to translation 0
                // has no distance to cover.
                imageView.setImageResource(R.drawable.mask_icon_login_dark);
                imageLayoutParams.width = (int) Util.dpToPixel(context, 150);
                imageLayoutParams.height = (int) Util.dpToPixel(context, 150);
                imageLayoutParams.topMargin = (int) Util.dpToPixel(context, 140);
                imageLayoutParams.bottomMargin = (int) Util.dpToPixel(context, 10);
                imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
        }

        // Set after the switch so spans added in the cases are part of the text the view shows.
        mainInstructionsView.setText(mainContent);

        // Posted so the layout pass runs after the new params and content are in place, and on the
        // view's message queue rather than inside this call.
        scene.post(new Runnable() {
            @Override
            public void run() {
                scene.requestLayout();
            }
        });
    }

    /**
     * Returns all four scene children to a neutral state; without it rotations, fades and offsets
     * from an earlier slide's animations would carry into the next one.
     */
    private void resetAllSceneItems(TextView title, TextView mainInstructions, TextView auxInstructions, ImageView image) {
        title.setText("");
        title.setAlpha(1);
        title.setScaleX(1);
        title.setScaleY(1);
        title.setTranslationX(0);
        title.setTranslationY(0);

        mainInstructions.setText("");
        mainInstructions.setAlpha(1);
        mainInstructions.setScaleX(1);
        mainInstructions.setScaleY(1);
        mainInstructions.setTranslationX(0);
        mainInstructions.setTranslationY(0);

        auxInstructions.setText("");
        auxInstructions.setAlpha(1);
        auxInstructions.setScaleX(1);
        auxInstructions.setScaleY(1);
        auxInstructions.setTranslationX(0);
        auxInstructions.setTranslationY(0);

        // Alpha for the image is reset through setImageAlpha with 255 as the full value, the
        // counterpart of 1 for the text views.
        image.setImageBitmap(null);
        image.setImageAlpha(255);
        image.setScaleX(1);
        image.setScaleY(1);
        image.setRotation(0);
        image.setTranslationX(0);
        image.setTranslationY(0);
    }

    /**
     * Animates the image from the offset set in prepareUpcomingScene back to translation 0 over
     * the platform short animation time, then calls the shown listener if one was given.
     */
    @Override
    public void showScene(View scene , int upcomingIndex , final Animator.AnimatorListener sceneShownListener) {

        // android.R.integer.config_shortAnimTime is the platform's short animation length in
        // milliseconds and is used by both show and clear.
        long animationDuration = scene.getResources().getInteger(android.R.integer.config_shortAnimTime);
        final View image = scene.findViewById(R.id.image);

        switch (upcomingIndex) {
            case 0:
            case 1:
            case 4:
                // Slides 0, 1 and 4 share this animation; slide 3 repeats the same code in its own
                // branch.
                image.animate().setDuration(animationDuration)
                        .translationX(0)
                        .translationY(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                if(sceneShownListener != null)
                                    sceneShownListener.onAnimationEnd(animation);

                                // A ViewPropertyAnimator keeps its listener for later animations
                                // on the same view, so it is cleared here to stop this callback
                                // firing again when clearScene or the next slide animates the
                                // image.
                                image.animate().setListener(null);
                            }
                        });
                break;

            case 2:
                image.animate().setDuration(animationDuration)
                        .translationX(0)
                        .translationY(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // Demonstrates tapping the first row once the image has settled
                                mAssistant.scrollToTop();
                                // The queued tap on row 0 is handed to the executor with 1000;
                                // prepareBackgroundForTransition for slide 3 and
                                // handleAbruptDismissal both cancel through this executor so the
                                // tap cannot fire after the slide has moved on.
                                mInstructionExecutor.sendInstructions(new Runnable[]{
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                mAssistant.tapRow(0, true);
                                            }
                                        }
                                }, 1000);

                                if(sceneShownListener != null)
                                    sceneShownListener.onAnimationEnd(animation);

                                image.animate().setListener(null);

                            }
                        });
                break;
            case 3:
                image.animate().setDuration(animationDuration)
                        .translationX(0)
                        .translationY(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                if(sceneShownListener != null)
                                    sceneShownListener.onAnimationEnd(animation);

                                image.animate().setListener(null);
                            }
                        });
                break;
        }
    }

    /**
     * Returns the reveal oval as a pair of start and end rectangles; each start is a zero-size
     * point the oval grows from. Indices other than 0 to 3 return null, so slide 4 gets no peek
     * oval.
     */
    @Override
    public Pair<RectF, RectF> createPeekOvalRectForScene(View scene, int upcomingIndex) {
        Pair<RectF, RectF> createPair = null;

        switch (upcomingIndex) {
            case 0:
                // Slide 0 grows from a point 30 dp above the top edge at the action bar frame's
                // centre, out to the frame widened by 10 dp on each side and from 30 dp above the
                // top to 65 dp down.
                Rect frame = mAssistant.getPeekFrameForActionBar();
                float startingY = Util.dpToPx(-30f);
                createPair = Pair.create(
                        new RectF(frame.centerX(), startingY, frame.centerX(), startingY),
                        new RectF(frame.left - Util.dpToPx(10f), startingY, frame.right + Util.dpToPx(10f), Util.dpToPx(65f)));
                break;
            case 1:
                // Slide 1 grows from the bottom centre. With left 0, top 0, width W and height H,
                // the end is W minus 130 dp on each side: for W 1080 px, H 1920 px and 65 dp as
                // 195 px, it runs from 195 to 885 across and from 1425 to 2115 down, a 690 px
                // circle cut by the bottom edge.
                createPair = Pair.create(
                        new RectF(scene.getLeft() + (scene.getWidth() / 2), scene.getBottom(), scene.getLeft() + (scene.getWidth() / 2), scene.getBottom()),
                        new RectF(Util.dpToPx(65f), scene.getHeight() - (scene.getWidth() - Util.dpToPx(130f)) + Util.dpToPx(65f),
                                scene.getRight() - Util.dpToPx(65f), scene.getBottom() + Util.dpToPx(65f)));
                break;
            case 2:
                // Slide 2 grows from a point 100 dp down at the horizontal centre to a wide oval
                // spanning 20 dp past both sides and from 50 dp to 210 dp down, over the top rows
                // of the list.
                createPair = Pair.create(
                        new RectF(scene.getLeft() + (scene.getWidth() / 2), Util.dpToPx(100f), scene.getLeft() + (scene.getWidth() / 2), Util.dpToPx(100f)),
                        new RectF(Util.dpToPx(-20f), Util.dpToPx(50f), scene.getRight() + Util.dpToPx(20f), Util.dpToPx(210f)));
                break;
            case 3:
                // Slide 3 grows from the bottom centre to an oval 25 dp past both sides and 80 dp
                // above and below the bottom edge, so only its upper half is visible.
                createPair = Pair.create(
                        new RectF(scene.getLeft() + (scene.getWidth() / 2), scene.getBottom(), scene.getLeft() + (scene.getWidth() / 2), scene.getBottom()),
                        new RectF(Util.dpToPx(-25f), scene.getBottom() - Util.dpToPx(80f), scene.getWidth() + Util.dpToPx(25f),
                                scene.getBottom() + Util.dpToPx(80f)));
                break;
        }

        return createPair;
    }

    /**
     * Moves the current slide's views off screen or fades them before the next slide is prepared;
     * only the image animation carries sceneClearedListener, so the caller is told when the image
     * finishes moving.
     */
    @Override
    public void clearScene(View scene, int upcomingIndex, final Animator.AnimatorListener sceneClearedListener) {
        long animationDuration = scene.getResources().getInteger(android.R.integer.config_shortAnimTime);
        View image = scene.findViewById(R.id.image);
        View title = scene.findViewById(R.id.title);
        View mainInstructions = scene.findViewById(R.id.main_instructions);
        View auxInstructions = scene.findViewById(R.id.aux_instructions);

        // The cases differ only in direction and style: title moved, faded or scaled, main text
        // slid right by its distance to the scene's right edge, and the image slid by its own
        // width or height.
        switch (upcomingIndex) {
            case 0:
                title.animate().setDuration(animationDuration)
                        .translationXBy(-title.getRight());
                mainInstructions.animate().setDuration(animationDuration)
                        .translationXBy(scene.getRight() - mainInstructions.getLeft());
                // No duration is set on this fade, so it runs at the animator's default length
                // instead of the short animation time.
                auxInstructions.animate()
                        .alpha(0);
                image.animate().setDuration(animationDuration)
                        .translationYBy(-image.getHeight()).setListener(sceneClearedListener);
                break;
            case 1:
                // The slide 1 title fades while growing fifteenfold in half the usual time;
                // resetAllSceneItems sets scale back to 1 before the view is reused.
                title.animate().setDuration(animationDuration / 2)
                        .alpha(0)
                        .scaleX(15)
                        .scaleY(15);
                mainInstructions.animate().setDuration(animationDuration)
                        .translationXBy(mainInstructions.getRight());
                image.animate().setDuration(animationDuration)
                        .translationXBy(image.getWidth()).setListener(sceneClearedListener);
                break;
            case 4:
                title.animate().setDuration(animationDuration)
                        .translationXBy(scene.getRight() - title.getLeft());
                mainInstructions.animate().setDuration(animationDuration)
                        .alpha(0);
                image.animate().setDuration(animationDuration)
                        .translationXBy(-image.getWidth()).setListener(sceneClearedListener);
                break;
            case 2:
                title.animate().setDuration(animationDuration)
                        .alpha(0);
                mainInstructions.animate().setDuration(animationDuration)
                        .translationXBy(scene.getRight() - mainInstructions.getLeft());
                image.animate().setDuration(animationDuration)
                        .translationXBy(-image.getWidth()).setListener(sceneClearedListener);
                break;
            case 3:
                title.animate().setDuration(animationDuration)
                        .alpha(0);
                mainInstructions.animate().setDuration(animationDuration)
                        .translationXBy(scene.getRight() - mainInstructions.getLeft());
                image.animate().setDuration(animationDuration)
                        .translationXBy(-image.getWidth()).setListener(sceneClearedListener);
                break;
            // For any other index only a zero-length animation with the listener is set up on the
            // image.
            default:
                image.animate().setDuration(0).setListener(sceneClearedListener);
        }
    }

    /**
     * Only slide 3 asks for an unblurred background; every other index, including those past the
     * last slide, returns true.
     */
    public boolean shouldRequestBlurredBackground(int upcomingIndex) {
        switch (upcomingIndex) {
            case 3:
                return false;
            default:
                return true;
        }
    }

    /**
     * Cancels and closes any queued scripted taps when the tour is cut short; the sample post is
     * not touched on this path.
     */
    @Override
    public void handleAbruptDismissal() {
        mInstructionExecutor.closeAndCancelInstructions();
    }

    /**
     * Must run after prepareForDisplay, since it deletes the post that call created; calling it
     * first fails on the null post.
     */
    @Override
    public void prepareForDismissal() {
        mWalkthroughPost.delete();

        if (mInitialSelectedChannel != null) {
            ChatroomChannelCoordinator.getInstance().getSelectedChannel().equals(mInitialSelectedChannel);
        }

        // Marks the tour as shown in the app preferences; commit writes synchronously and returns
        // whether the write succeeded, which is ignored here.
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown" , true).commit();
    }

    /**
     * Builds and saves one sample post placed either at the selected place or at a generated
     * location near the device, so the chat list has a row for the tour to show and tap.
     */
    private void populateWithWalkthroughPosts() {
        TempCheckIn place = PlaceHelper.getSelectedPlace();
        boolean isLocationChatAppropriate = PlaceHelper.isLocationChatAppropriate(place);

        // With no current fix the coordinates fall back to latitude 0 and longitude 0; they still
        // feed the bounding box below.
        LatLng currentLatLng = LocationUpdater.getInstance().getCurrentLatLng();
        if (currentLatLng == null) {
            currentLatLng = new LatLng(0.0 , 0.0);
        }

        // The post is bound to the shared DatabaseManager so save and delete go through the same
        // store.
        mWalkthroughPost = new AnonymousPostItem(DatabaseManager.getInstance());

        mWalkthroughPost.setGlobalId(-1L);
        // Every place field follows the same choice: the selected place's values when it suits
        // location chat, otherwise the fixed GENERATED_LOCATION type, the kachis_house string, the
        // device coordinates and worldwide true.
        mWalkthroughPost.setPlaceId(isLocationChatAppropriate ?
                PlaceHelper.getPlaceIdForChat(place) : -1L);
        mWalkthroughPost.setPlaceType(isLocationChatAppropriate ?
                PlaceHelper.getPlaceTypeForChat(place) : "GENERATED_LOCATION");
        mWalkthroughPost.setPlaceName(isLocationChatAppropriate ?
                PlaceHelper.getPlaceNameForChat(place) : Application.get().getString(R.string.kachis_house));
        mWalkthroughPost.setLatitude(isLocationChatAppropriate ?
                place.mLatitude : currentLatLng.latitude);
        mWalkthroughPost.setLongitude(isLocationChatAppropriate ?
                place.mLongitude : currentLatLng.longitude);
        mWalkthroughPost.setWorldwide(isLocationChatAppropriate ?
                place.mWorldwide : true);
        // The nearby bounds always come from the device coordinates with 5D as MapUtil's size
        // argument, even when the post takes the selected place's latitude and longitude.
        LatLngBounds bounds = MapUtil.getBoundingBox(currentLatLng, 5D);
        mWalkthroughPost.setNearbyMinLatitude(bounds.getMinLatitude());
        mWalkthroughPost.setNearbyMinLongitude(bounds.getMinLongitude());
        mWalkthroughPost.setNearbyMaxLatitude(bounds.getMaxLatitude());
        mWalkthroughPost.setNearbyMaxLongitude(bounds.getMaxLongitude());

        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        // A non-default STANDARD channel gets the post put in it; any other non-default channel is
        // only remembered in mInitialSelectedChannel, and the default channel leaves both unset.
        if (!ChatroomChannelCoordinator.getInstance().getDefaultChannel().equals(channel)) {
            if (channel.mChannelType == Constants.ChannelType.STANDARD) {
                mWalkthroughPost.setChannelId(channel.mId);
            } else {
                mInitialSelectedChannel = channel;
            }
        }

        mWalkthroughPost.setSenderId(-1L);
        mWalkthroughPost.setSenderName("1");
        mWalkthroughPost.setEntityType(1L);
        mWalkthroughPost.setContent(Application.get().getString(R.string.you_smell));
        mWalkthroughPost.setMessageType(0);
        mWalkthroughPost.setTotalVotes(0);

        // Starts at 0 so the post still gets a date if parsing fails; the parse uses a fixed
        // US-locale pattern and string so the result does not depend on the device locale.
        long timestamp = 0;
        try {
            DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            timestamp = formatter.parse("12/27/2009").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mWalkthroughPost.setDate(timestamp);
        // Saved with a validated transfer status, unlike posts still waiting to be sent.
        mWalkthroughPost.setTransferStatus(TransferStatus.STATUS_VALIDATED.getValue());

        // Saved straight away so the row is in the store before slide 0 scrolls and shows the chat
        // list.
        mWalkthroughPost.save();
    }

    /**
     * Host-side operations the coordinator needs from the main screen; every slide step goes
     * through these instead of touching fragments or lists directly.
     */
    public interface MainWalkthroughViewAssistant {
        void closeLeftDrawer();
        void showChatroomFragment();
        void showVisitorFragment();
        void scrollToTop();
        void showHintFragment();
        Rect getPeekFrameForActionBar();
        /**
         * Taps the list row at index; the tour passes true during slide 2's scripted tap and false
         * when entering slide 3.
         */
        void tapRow(int index , boolean showGiffyExpanded);
    }
}
