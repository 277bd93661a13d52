/*
 * Builds Android view animations: slide, fade, stationary and two-half 3D flip animations, plus
 * timed scroll stepping. Each factory's overloads funnel into one full-parameter variant, which
 * sets a linear interpolator and a duration and can attach a listener that changes the view's
 * visibility. The flip helpers chain two Flip3DAnimation halves, and the first half's end callback
 * hides the front view and starts the second half on the back view. AnimationBuilder collects
 * settings and applies them to one Animation in build(). AnimationClip plays a list of scenes in
 * order, moving from each scene's end callback to the next scene.
 */
package com.jalmetor.library.helper;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnimationHelper {
    /**
     * The short overloads use a 250 ms duration and no visibility handling.
     */
    public static TranslateAnimation createHorizontalSlideOut(boolean slideRight) {
        return createHorizontalSlideOut(slideRight, 250);
    }

    public static TranslateAnimation createHorizontalSlideOut(boolean slideRight, long length) {
        return createHorizontalSlideOut(slideRight, length, false, null);
    }

    public static TranslateAnimation createHorizontalSlideOut(boolean slideRight, long length,
                                                              int translationUnit) {
        return createHorizontalSlideOut(slideRight, length, translationUnit, false, null);
    }

    public static TranslateAnimation createHorizontalSlideOut(boolean slideRight, long length, boolean changeVisibility, final View view) {
        return createHorizontalSlideOut(slideRight, length, Animation.RELATIVE_TO_SELF, changeVisibility, view);
    }

    public static TranslateAnimation createHorizontalSlideOut(boolean slideRight, long length,
                                                              int translationUnit, boolean changeVisibility, final View view) {
        // Only X moves, from 0 to -1 when slideRight is true and to +1 otherwise, in the chosen
        // unit. With RELATIVE_TO_SELF on a view 200 px wide, that ends at -200 px or +200 px.
        TranslateAnimation animation = new TranslateAnimation(translationUnit, 0.0f, translationUnit, slideRight ? -1.0f : 1.0f, translationUnit, 0.0f, translationUnit, 0.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(length);
        // The listener is attached only when the flag is set and a view is given. It shows the
        // view at start and sets it GONE at the end, so the view disappears once it has slid out.
        if (changeVisibility && view != null) {
            animation.setAnimationListener(new BaseAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        return animation;
    }

    public static TranslateAnimation createHorizontalSlideIn(boolean slideRight) {
        return createHorizontalSlideIn(slideRight, 250);
    }

    public static TranslateAnimation createHorizontalSlideIn(boolean slideRight, long length) {
        return createHorizontalSlideIn(slideRight, length, Animation.RELATIVE_TO_SELF);
    }

    public static TranslateAnimation createHorizontalSlideIn(boolean slideRight, long length, int translationUnit) {
        // The view starts offset by +1 (slideRight) or -1 in the unit and ends at 0, so it enters
        // from that side into its laid-out place.
        TranslateAnimation animation = new TranslateAnimation(translationUnit, slideRight ? 1.0f : -1.0f, translationUnit, 0.0f, translationUnit, 0.0f, translationUnit, 0.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(length);
        return animation;
    }

    public static TranslateAnimation createVerticalSlideOut(boolean slideDown) {
        return createVerticalSlideOut(slideDown, 250, false, null);
    }

    public static TranslateAnimation createVerticalSlideOut(boolean slideDown, long length) {
        return createVerticalSlideOut(slideDown, length, false, null);
    }

    public static TranslateAnimation createVerticalSlideOut(boolean slideDown, long length, boolean changeVisibility, final View view) {
        // Only Y changes: from 0 to -1 of its own height when slideDown is true, or +1 otherwise.
        // The X end uses RELATIVE_TO_PARENT but its value is 0, so X stays put.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, slideDown ? -1.0f : 1.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(length);

        // Only the end callback acts here, setting the view GONE; its visibility at start is left
        // as it is.
        if (changeVisibility && view != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }

        return animation;
    }

    public static TranslateAnimation createVerticalSlideIn(boolean slideDown) {
        return createVerticalSlideIn(slideDown, 250);
    }

    public static TranslateAnimation createVerticalSlideIn(boolean slideDown, long length) {
        // Y starts at +1 of its own height when slideDown is true, or -1 otherwise, and ends at 0.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, slideDown ? 1.0f : -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(length);
        return animation;
    }

    public static Animation createAlphaAnimation(final View target, final float start, final float end, long duration) {
        // A fade to zero through this overload hides the view with GONE.
        return createAlphaAnimation(target, start, end, View.GONE, duration);
    }

    public static Animation createAlphaAnimation(final View target, final float start, final float end, final int invisible, long duration) {
        Animation animation = new AlphaAnimation(start, end);
        // A duration of -1 selects 500 ms; any other value, including 0, is used as given.
        animation.setDuration(duration == -1 ? 500 : duration);
        animation.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes in only two cases. A fade from a positive alpha to exactly 0
                // applies the caller's hidden state, and a fade from exactly 0 to exactly 1 makes
                // the view VISIBLE. A fade from 0.5 to 1, for example, leaves visibility
                // untouched.
                if ((start > 0 && end == 0) || (start == 0 && end == 1)) {
                    target.setVisibility(end == 0 ? invisible : View.VISIBLE);
                }
            }
        });
        return animation;
    }

    public static Animation createStationaryAnimation() {
        // A zero-distance, zero-duration translation, for holding a view in place wherever an
        // Animation object is required.
        Animation stationaryAnim = new TranslateAnimation(0, 0, 0, 0);
        stationaryAnim.setDuration(0);
        return stationaryAnim;
    }

    /**
     * Attaches the first half to frontView with setAnimation rather than startAnimation. The
     * second half is started on backView from the first half's end callback.
     */
    public static void configureForFlipAnimation(final View frontView, final View backView, float horizontalPivot,
                                                 float verticalPivot, long totalAnimationLength, boolean rightToLeft, final Animation.AnimationListener secondListener) {
        // get size of view
        int width = frontView.getWidth();
        // The pivot comes from frontView's current size, so this needs a laid-out view. Before
        // layout the width and height are 0 and the pivot falls on the top-left corner.
        int height = frontView.getHeight();

        // Calculate pivot for rotation
        float xPivot = horizontalPivot * width;
        // The pivot fractions scale the size: 0.5 and 0.5 on a 300x200 view give (150, 100).
        float yPivot = verticalPivot * height;

        // Configure 3D animation
        final Flip3DAnimation rotation = new Flip3DAnimation(0, rightToLeft ? -90 : 90, xPivot, yPivot);
        // Each half gets half the total length by integer division, so 501 ms gives two 250 ms
        // halves. The first half turns from 0 to ±90 degrees, where the view is edge-on. The
        // second turns from the opposite ±90 back to 0, so the back view comes in edge-on from the
        // other side.
        rotation.setDuration(totalAnimationLength / 2);
        rotation.setInterpolator(new AccelerateInterpolator());

        final Flip3DAnimation rotation2 = new Flip3DAnimation(rightToLeft ? 90 : -90, 0, xPivot, yPivot);
        rotation2.setDuration(totalAnimationLength / 2);
        rotation2.setInterpolator(new AccelerateInterpolator());

        // Configure first listener
        rotation.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                // The front animation is cleared and the front view hidden before the back view is
                // shown and rotation2 started, so only one face shows at a time.
                frontView.clearAnimation();
                frontView.setVisibility(View.INVISIBLE);
                backView.setVisibility(View.VISIBLE);
                backView.startAnimation(rotation2);
            }
        });

        // Set up second listener
        if (secondListener != null) {
            // Without a second listener the caller gets no callback when the flip finishes.
            rotation2.setAnimationListener(secondListener);
        }

        // Execute animation
        frontView.setAnimation(rotation);
    }

    /**
     * Fills indices 0 to 3 of the caller's array, so it needs at least four slots. Slots 0 and 1
     * hold the forward flip and slots 2 and 3 the backward flip, each half lasting 200 ms and
     * pivoting on the view's center.
     */
    public static void createFlipAnimationsForActivityTransition(final Animation[] animations, int viewWidth, int viewHeight) {
        Flip3DAnimation tempAnimation;

        // Forward flip, outgoing half
        tempAnimation = new Flip3DAnimation(0, -90, viewWidth / 2,
                viewHeight / 2);
        // The center uses integer division, so a width of 301 gives a pivot x of 150.
        tempAnimation.setDuration(200);
        tempAnimation.setInterpolator(new AccelerateInterpolator());
        animations[0] = tempAnimation;

        // Forward flip, incoming half
        tempAnimation = new Flip3DAnimation(90, 0, viewWidth / 2,
                viewHeight / 2);
        tempAnimation.setDuration(200);
        // The start offset equals the outgoing half's 200 ms, so the incoming half waits until the
        // outgoing one has turned edge-on.
        tempAnimation.setStartOffset(animations[0].getDuration());
        tempAnimation.setInterpolator(new AccelerateInterpolator());
        animations[1] = tempAnimation;

        // Backward flip, outgoing half
        tempAnimation = new Flip3DAnimation(0, 90, viewWidth / 2,
                viewHeight / 2);
        tempAnimation.setDuration(200);
        tempAnimation.setInterpolator(new AccelerateInterpolator());
        animations[2] = tempAnimation;

        // Backward flip, incoming half
        tempAnimation = new Flip3DAnimation(-90, 0, viewWidth / 2,
                viewHeight / 2);
        tempAnimation.setDuration(200);
        tempAnimation.setStartOffset(animations[2].getDuration());
        tempAnimation.setInterpolator(new AccelerateInterpolator());
        animations[3] = tempAnimation;
    }

    /**
     * Scrolls the target's content horizontally by amount, with a 250 ms visual slide. When not
     * persisting, the scroll happens at once and a translation from -amount back to 0 animates it.
     * When persisting, the translation runs from 0 to amount and the scroll is applied only at the
     * end.
     */
    public static void translateHorizontallyByAmount(final View target, final int amount, final boolean persistToComponent) {
        Animation animation;
        if (!persistToComponent) {
            target.scrollBy(-amount, 0);
            animation = new TranslateAnimation(-amount, 0, 0, 0);
        } else {
            animation = new TranslateAnimation(0, amount, 0, 0);
        }

        animation.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (persistToComponent) {
                    target.scrollBy(-amount, 0);
                }

                // postInvalidate queues a redraw so the final scroll position is drawn after the
                // animation ends.
                target.postInvalidate();
            }
        });
        animation.setDuration(250);
        target.startAnimation(animation);
    }

    /**
     * Steps scrollY toward destY by delta every 50 ms through repeated postDelayed calls. If delta
     * does not point toward destY, or the view is already at or past it, the else branch jumps
     * straight to destY. For example, scrollY 0, delta 10 and destY 35 step to 10, 20, 30 and 40,
     * then snap back to 35.
     */
    public static void animateScrollY(final View target, final int delta, final int destY, final Animation.AnimationListener listener) {
        if ((delta < 0 && target.getScrollY() > destY) || (delta > 0 && target.getScrollY() < destY)) {
            target.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int prevScrollY = target.getScrollY();
                    target.scrollBy(0, delta);
                    // If a step leaves scrollY unchanged because the view cannot scroll further,
                    // the chain stops without snapping to destY and without calling the listener.
                    if (target.getScrollY() != prevScrollY) {
                        animateScrollY(target, delta, destY, listener);
                    }

                }
            }, 50);
        } else {
            target.scrollTo(0, destY);
            if (listener != null) {
                // The listener receives null as its Animation because no Animation object is
                // involved.
                listener.onAnimationEnd(null);
            }
        }
    }

    /**
     * Callback that ListenableTranslateAnimation fires for each frame after the translation is
     * computed.
     */
    public interface TransformationAppliedListener {
        void onTransformationApplied(float interpolatedTime, Transformation t);
    }

    /**
     * Gives empty bodies for all three callbacks, so subclasses override only what they need. The
     * optional view is only stored and returned here.
     */
    public static class BaseAnimationListener implements Animation.AnimationListener {
        private View mAnimatingView;

        public BaseAnimationListener() {
        }

        public BaseAnimationListener(final View animatingView) {
            this.mAnimatingView = animatingView;
        }

        public void setAnimatingView(View animatingView) {
            this.mAnimatingView = animatingView;
        }

        public View getAnimatingView() {
            return this.mAnimatingView;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    }

    /**
     * Rotates the view about the Y axis (AXIS_Y) or the X axis. It interpolates an angle, projects
     * it through a Camera and pivots at a center given in pixels.
     */
    public static class Flip3DAnimation extends CloneableAnimation {
        public static final int AXIS_Y = 0;
        public static final int AXIS_X = 1;

        private float mFromDegrees, mToDegrees;
        private float mCenterX, mCenterY;
        private Camera mCamera;
        /**
         * Any value other than AXIS_Y (0) makes applyTransformation rotate about X.
         */
        private int mRotationAxis = AXIS_Y;

        /**
         * A no-argument instance has both angles at 0, so it stays flat until setRotationValues is
         * called.
         */
        public Flip3DAnimation() {
            this.setDuration(500);
        }

        public Flip3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, int rotationAxis) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            mCenterX = centerX;
            mCenterY = centerY;
            mRotationAxis = rotationAxis;
            this.setDuration(500);
        }

        public Flip3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
            this(fromDegrees, toDegrees, centerX, centerY, AXIS_Y);
        }

        /**
         * Copies the angles, center and rotation axis through the five-argument constructor.
         */
        public Flip3DAnimation(Flip3DAnimation other) {
            this(other.mFromDegrees, other.mToDegrees, other.mCenterX, other.mCenterY, other.mRotationAxis);
        }

        public void setRotationAxis(int axis) {
            mRotationAxis = axis;
        }

        public void setRotationValues(float fromDegrees, float toDegrees, float centerX, float centerY) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            mCenterX = centerX;
            mCenterY = centerY;
        }

        @Override
        public Flip3DAnimation clone() {
            return new Flip3DAnimation(this);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The Camera is created here, so applyTransformation relies on initialize having run
            // first, as the Animation framework does before it produces transformations.
            mCamera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float fromDegrees = mFromDegrees;
            // The angle is interpolated linearly: from 90 to 0 at interpolatedTime 0.25 it is 67.5
            // degrees.
            float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

            final float centerX = mCenterX;
            final float centerY = mCenterY;
            final Camera camera = mCamera;

            final Matrix matrix = t.getMatrix();

            // save and restore return the Camera to its earlier state, so each frame starts
            // unrotated instead of piling up rotation.
            camera.save();
            if (mRotationAxis == 0) {
                camera.rotateY(degrees);
            } else {
                camera.rotateX(degrees);
            }
            camera.getMatrix(matrix);
            camera.restore();

            // preTranslate moves the pivot to the origin before the rotation, and postTranslate
            // moves it back. The view therefore turns about (centerX, centerY) rather than its
            // top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }

    /**
     * Collects settings and then applies them to a single animation in build(). reset clears the
     * collected settings but keeps the current animation.
     */
    public static class AnimationBuilder {
        private long mDuration = 0;
        private Interpolator mInterpolator = null;
        /**
         * build passes a start offset of -1 to setStartOffset unchanged, while it applies a start
         * time only when it is positive.
         */
        private long mStartOffset = -1;
        private long mStartTime = -1;
        private boolean mFillAfter = false;
        private Animation.AnimationListener mListener;

        private Animation mAnimation;
        private List<Animation> mAnimationSetList = new ArrayList<Animation>();

        public AnimationBuilder reset() {
            mDuration = 0;
            mInterpolator = null;
            mStartOffset = -1;
            mStartTime = -1;
            mFillAfter = false;
            mListener = null;

            mAnimationSetList.clear();

            return this;
        }

        /**
         * This overload resets all collected settings before taking the new animation.
         */
        public AnimationBuilder setAnimation(final Animation animation) {
            return this.setAnimation(animation, true);
        }

        public AnimationBuilder setAnimation(final Animation animation, boolean resetFirst) {
            if (resetFirst) {
                this.reset();
            }

            mAnimation = animation;

            return this;
        }

        public AnimationBuilder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public AnimationBuilder setInterpolator(final Interpolator interpolator) {
            mInterpolator = interpolator;
            return this;
        }

        public AnimationBuilder setStartOffset(long offset) {
            mStartOffset = offset;
            return this;
        }

        public AnimationBuilder setStartTime(long time) {
            mStartTime = time;
            return this;
        }

        public AnimationBuilder setFillAfter(boolean fillAfter) {
            mFillAfter = fillAfter;
            return this;
        }

        public AnimationBuilder setAnimationListener(final Animation.AnimationListener listener) {
            mListener = listener;
            return this;
        }

        public AnimationBuilder addAnimationToSet(Animation animation) {
            mAnimationSetList.add(animation);
            return this;
        }

        /**
         * Returns null when no animation was set. Otherwise duration, start offset and fill-after
         * overwrite the animation's own values, even with the defaults 0 and -1. The interpolator
         * and listener are applied only when given.
         */
        public Animation build() {
            if (mAnimation != null) {
                mAnimation.setDuration(mDuration);
                mAnimation.setStartOffset(mStartOffset);
                if (mStartTime > 0) {
                    mAnimation.setStartTime(mStartTime);
                }
                mAnimation.setFillAfter(mFillAfter);

                if (mInterpolator != null) {
                    mAnimation.setInterpolator(mInterpolator);
                }

                if (mListener != null) {
                    mAnimation.setAnimationListener(mListener);
                }

                // Queued members are added only when the animation is an AnimationSet; for any
                // other type they are not used.
                if (!mAnimationSetList.isEmpty()) {
                    if (mAnimation instanceof AnimationSet) {
                        AnimationSet set = (AnimationSet) mAnimation;
                        int numAnimations = mAnimationSetList.size();
                        for (int i = 0; i < numAnimations; i++) {
                            set.addAnimation(mAnimationSetList.get(i));
                        }
                    }
                }
            }

            return mAnimation;
        }
    }

    /**
     * Plays its scenes one after another. playClip starts the current scene with mListener, whose
     * end callback cleans up that scene and starts the next. After the last scene it calls
     * onClipEnd and rewinds to scene 0.
     */
    public static class AnimationClip {
        private int mCurrentScene = 0;

        private ArrayList<AnimationScene> mScenes = new ArrayList<AnimationScene>();
        private AnimationClipListener mClipListener;

        /**
         * One listener is shared by every scene and attached only to a scene's first non-null
         * animation, so that animation's start and end drive the whole clip.
         */
        private Animation.AnimationListener mListener = new BaseAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mScenes.get(mCurrentScene).prepareViewsToAnimate();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScenes.get(mCurrentScene).cleanupScene();
                mCurrentScene++;
                if (mCurrentScene < mScenes.size()) {
                    // The same listener is passed on, which keeps the chain going.
                    mScenes.get(mCurrentScene).playScene(this);
                } else {
                    if (mClipListener != null) {
                        mClipListener.onClipEnd(AnimationClip.this);
                    }

                    // Rewinding lets a later playClip run the clip again from the first scene.
                    mCurrentScene = 0;
                }
            }
        };

        public AnimationClip() {
            this(0);
        }

        public AnimationClip(int startScene) {
            mCurrentScene = startScene;
        }

        public AnimationClip addSceneToClip(AnimationScene scene) {
            mScenes.add(scene);

            return this;
        }

        public void playClip() {
            if (mScenes.size() > 0) {
                if (mClipListener != null) {
                    mClipListener.onClipStart(this);
                }

                // A start index past the end is clamped to the last scene, so with 3 scenes and
                // startScene 5 scene 2 plays. An empty clip does nothing and fires no callbacks.
                mCurrentScene = Math.min(mCurrentScene, mScenes.size()-1);
                mScenes.get(mCurrentScene).playScene(mListener);
            }
        }

        public void setCurrentScene(int currentScene) {
            mCurrentScene = currentScene;
        }

        public void setAnimationClipListener(AnimationClipListener listener) {
            this.mClipListener = listener;
        }

        /**
         * An inner, non-static class, so each scene is created through an AnimationClip instance.
         */
        public class AnimationScene {
            private ArrayList<SceneInfo> mSceneData = new ArrayList<SceneInfo>();
            long mSceneLength;

            public AnimationScene() {
                this(250); // default to 250ms
            }

            public AnimationScene(long sceneLength) {
                mSceneLength = sceneLength;
            }

            public AnimationScene addSceneDescription(SceneInfo info) {
                mSceneData.add(info);

                return this;
            }

            public void prepareViewsToAnimate() {
                int numScenesInfo = mSceneData.size();
                for (int i = 0; i < numScenesInfo; i++) {
                    // Views are made visible when the scene's first animation starts, so they can
                    // begin the clip hidden.
                    mSceneData.get(i).mAnimatingView.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Every animation in the scene gets the scene's length, overriding its own duration,
             * and all of them are started together. Entries with a null animation are skipped and
             * get no listener.
             */
            private void playScene(final Animation.AnimationListener listener) {
                int numScenesInfo = mSceneData.size();
                // setListener is a 0/1 flag that records that the listener has been attached.
                for (int i = 0, setListener = 0; i < numScenesInfo; i++) {
                    SceneInfo sceneInfo = mSceneData.get(i);
                    if (sceneInfo.mAnimation != null) {
                        sceneInfo.mAnimation.setDuration(mSceneLength);
                        // start each animation, but set listener only on first one
                        if (setListener == 0) {
                            sceneInfo.mAnimation.setAnimationListener(listener);
                            setListener = 1;
                        }

                        sceneInfo.mAnimatingView.startAnimation(sceneInfo.mAnimation);
                    }
                }
            }

            public void cleanupScene() {
                int numScenesInfo = mSceneData.size();
                for (int i = 0; i < numScenesInfo; i++) {
                    // Clears each view's animation and then applies its post-animation visibility,
                    // including views whose animation was null.
                    mSceneData.get(i).mAnimatingView.clearAnimation();
                    mSceneData.get(i).mAnimatingView.setVisibility(mSceneData.get(i).mPostAnimateVisibility);
                }
            }
        }

        public interface AnimationClipListener {
            void onClipStart(AnimationClip clip);
            void onClipEnd(AnimationClip clip);
        }

        /**
         * Pairs a view with the animation it plays and the visibility it takes after the scene.
         * The fields are package-visible and AnimationScene reads them directly.
         */
        public class SceneInfo {
            View mAnimatingView;
            Animation mAnimation;
            int mPostAnimateVisibility;

            public SceneInfo(View animatingView, Animation anim, int postAnimateVisibility) {
                mAnimatingView = animatingView;
                mAnimation = anim;
                mPostAnimateVisibility = postAnimateVisibility;
            }
        }
    }

    /**
     * A TranslateAnimation that reports each computed frame to an optional listener.
     */
    public static class ListenableTranslateAnimation extends TranslateAnimation {
        private TransformationAppliedListener mListener;

        public ListenableTranslateAnimation(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ListenableTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        public ListenableTranslateAnimation(int fromXType, float fromXValue,
                                            int toXType, float toXValue, int fromYType, float fromYValue,
                                            int toYType, float toYValue) {
            super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
        }

        public void setTransformationAppliedListener(TransformationAppliedListener listener) {
            this.mListener = listener;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The superclass runs first, so the listener sees a Transformation that already holds
            // this frame's translation.
            super.applyTransformation(interpolatedTime, t);

            if (mListener != null) {
                mListener.onTransformationApplied(interpolatedTime, t);
            }
        }
    }

    /**
     * An Animation whose clone() returns this subclass type, so copies can be made through this
     * base type.
     */
    public static abstract class CloneableAnimation extends Animation {
        public abstract CloneableAnimation clone();
    }

    public static class BezierAnimation extends CloneableAnimation {
        /**
         * Constant 4x4 row-major matrix that the constructor multiplies by the four control
         * points.
         */
        private final float[] mCubicBezierMatrix = {
                -1, 3, -3, 1,
                3, -6, 3, 0,
                -3, 3, 0, 0,
                1, 0, 0, 0
        };

        private final char X_AXIS = 'x';
        private final char Y_AXIS = 'y';

        private final char Z_AXIS = 'z';

        private HashMap<Character, float[]> mParamCoefficients = new HashMap<Character, float[]>();
        private float mPrevTime = 0;

        /**
         * Reads only control points 0 to 3, so the array needs at least four. Coefficient i is the
         * dot product of matrix row i with the points' x values (or y values), stored per axis.
         * For example, points (0,0), (0,0), (0,0), (10,0) give x coefficients 10, 0, 0, 0 and
         * all-zero y coefficients.
         */
        public BezierAnimation(Point[] controlPoints) {
            float[] xCoefficients = new float[4];
            float[] yCoefficients = new float[4];
            for (int i = 0; i < 4; i++) {
                float rowX = 0;
                float rowY = 0;
                for (int j = 0; j < 4; j++) {
                    int index = (i * 4) + j;
                    rowX += mCubicBezierMatrix[index] * controlPoints[j].x;
                    rowY += mCubicBezierMatrix[index] * controlPoints[j].y;
                }

                xCoefficients[i] = rowX;
                yCoefficients[i] = rowY;
            }

            mParamCoefficients.put(X_AXIS, xCoefficients);
            mParamCoefficients.put(Y_AXIS, yCoefficients);
        }

        /**
         * Evaluates c0·t³ + c1·t² + c2·t + c3 and rounds to whole pixels. With the coefficients
         * above, t = 0.5 gives 1.25, which rounds to 1.
         */
        private int getPosition(char param, float interpolatedTime) {
            float[] coefficients = mParamCoefficients.get(param);
            return (int) Math.round(coefficients[0]*Math.pow(interpolatedTime, 3)
                    + coefficients[1]*Math.pow(interpolatedTime, 2)
                    + coefficients[2]*interpolatedTime
                    + coefficients[3]);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Offsets are measured from the curve position at mPrevTime, which starts at 0. With
            // the example points at t = 0.5 the view is translated by (1, 0).
            int xDelta = getPosition(X_AXIS, interpolatedTime) - getPosition(X_AXIS, mPrevTime);
            int yDelta = getPosition(Y_AXIS, interpolatedTime) - getPosition(Y_AXIS, mPrevTime);

            // setTranslate replaces anything already in the matrix with this offset alone.
            t.getMatrix().setTranslate(xDelta, yDelta);
        }

        @Override
        public CloneableAnimation clone() {
            return null;
        }
    }
}
