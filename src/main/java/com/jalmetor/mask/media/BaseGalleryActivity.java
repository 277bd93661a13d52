package com.jalmetor.mask.media;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.media.video.VideoExporter;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.util.LogWriter;
import com.jalmetor.mask.util.media.ExportImageTask;
import com.jalmetor.mask.util.media.ExportMediaRequestType;
import com.jalmetor.mask.util.media.MediaUtil;
import com.jalmetor.mask.widgets.TransitionListenerAdapter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseGalleryActivity extends BaseActivity {

    /**
     * Intent extra read in finishAfterTransition; when true, the current page's play button also
     * gets PLAY_BUTTON_TRANSITION_NAME for the return transition.
     */
    protected static final String EXTRA_TRANSITION_PLAY_BUTTON = "com.jalmetor.mask.TRANSITION_PLAY_BUTTON";
    protected static final String PLAY_BUTTON_TRANSITION_NAME = "gallery_play_button_transition_item";


    protected ViewPager mCarousel;
    protected TypefacedTextView mDescription;
    private ObjectAnimator mDescriptionAnimator;

    /**
     * Changed only by the carousel's onPageSelected listener, so it stays 0 until the user swipes;
     * save, share and autoplay all read it.
     */
    protected int                mCurrentPage;
    protected BaseGalleryAdapter mAdapter;

    protected MenuItem mShareMenuItem;
    protected MenuItem mSaveMenuItem;

    /**
     * False until the decor-view listener sees the bars shown; hideWindowUi sets it back to false.
     * Most tap and visibility decisions branch on it.
     */
    private boolean mStatusBarVisible;

    /**
     * A URI is added when a video download starts and removed by the exporter's completion
     * listener; invalidateOptionsMenu follows each change so the menu is rebuilt.
     */
    Set<Uri> mPendingVideoDownloads = new HashSet<Uri>();

    /**
     * Used for both saving and sharing videos; unbound in onDestroy.
     */
    VideoExporter mVideoExporter = new VideoExporter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features such as the action-bar overlay
        // have to be requested before content is added.
        configureWindow();
        setContentView(R.layout.gallery);

        configureToolbar();

        // Calls the abstract getAdapter, so whatever the subclass needs for its adapter must be
        // ready before super.onCreate returns.
        initCarouselItems();

        // The task that configureWindow posts reads mDescription; this works because a posted task
        // only runs after onCreate has returned.
        mDescription = findViewById(R.id.description);
    }

    private void configureToolbar() {
        final ActionBar ab = getSupportActionBar();
        // Black at alpha 0x70, so the gallery content stays partly visible under the toolbar.
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#70000000")));
        ab.setTitle("");
        ab.setSubtitle("");
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back_white);
    }

    @SuppressLint("InlinedApi")
    private void configureWindow() {
        // Lets the content draw underneath the action bar instead of being pushed below it.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        final View decorView = getWindow().getDecorView();

        // API 30+ tracks and controls the bars through WindowInsetsController; older versions use
        // the deprecated system UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController insetsController = decorView.getWindowInsetsController();
            if (insetsController != null) {
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
            }
            // Runs on every insets pass. Whenever the status bar is visible it makes sure the
            // action bar is showing, but it calls onSystemUiVisible only when the bars go from
            // hidden to shown, guarded by mStatusBarVisible. The insets are returned unconsumed.
            decorView.setOnApplyWindowInsetsListener((v, insets) -> {
                if (insets.isVisible(android.view.WindowInsets.Type.statusBars())) {
                    if (!getSupportActionBar().isShowing()) {
                        getSupportActionBar().show();
                    }
                    if (!mStatusBarVisible) {
                        mStatusBarVisible = true;
                        onSystemUiVisible();
                    }
                }
                return insets;
            });
        } else {
            // Lays the content out as if the bars were already hidden, so the layout does not jump
            // when they are toggled later.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            decorView.setOnSystemUiVisibilityChangeListener(flags -> {
                LogWriter.writeLog("ANIMATION_TEST", "Here is visibility: " + flags);
                // The bars count as visible only when both the fullscreen bit and the
                // hide-navigation bit are clear. Unlike the API 30+ branch, this calls
                // onSystemUiVisible on every such change, even if the flag was already true.
                if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 &&
                    (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    LogWriter.writeLog("ANIMATION_TEST", "We are about to show status bar. Changing bishHidden to false");
                    // Status bar is visible.
                    mStatusBarVisible = true;
                    onSystemUiVisible();
                }
            });
        }

        // Posted so that it runs after the first layout, when the visible display frame is known
        // and mDescription has been assigned.
        decorView.post(() -> {
            // Keep the description clear of the area below the visible window frame (navigation bar).
            final Rect windowRect = new Rect();
            final Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(windowRect);
            final DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // The gap between the real screen bottom and the visible frame is the navigation bar;
            // for example, a real height of 2340 px and a frame bottom of 2214 px gives a 126 px
            // margin.
            int margin = metrics.heightPixels - windowRect.bottom;
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mDescription.getLayoutParams();
            p.bottomMargin = margin;

            // Copies the margin just set into the player timeline, so this has to come after the
            // margin is assigned.
            configurePlayerViewForGallery();

            // If the listener has already reported the bars as shown, hide them and fade out the
            // description; otherwise only hide the bars. Either way mStatusBarVisible ends up
            // false.
            if (mStatusBarVisible) {
                hideUIOverlaysIfVisible();
            } else {
                hideWindowUi();
            }
        });
    }

    /**
     * Sets up a stand-in image view for the shared element transition from the previous activity.
     * The carousel is only shown once the shared element transition is finished.
     */
    void configureActivityTransition() {
        final String transitionName = getIntent().getStringExtra("com.jalmetor.mask.EXTRA_TRANSITION_NAME");

        if (transitionName != null) {
            // Reads the carousel's current item, so the starting page must already be selected
            // before this is called.
            final AttachmentResource galleryMedia = mAdapter.getGalleryMedia(mCarousel.getCurrentItem());

            // Load the current media, scaled to the screen size, into the stand-in view that takes
            // part in the transition.
            final ImageView transitionImage = findViewById(R.id.transition_image);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            GlideApp.with(this)
                 .load(galleryMedia)
                 .override(metrics.widthPixels, metrics.heightPixels)
                 .centerInside()
                 .transition(new DrawableTransitionOptions().dontTransition())
                 .into(transitionImage);

            transitionImage.setTransitionName(transitionName);

            transitionImage.setVisibility(View.VISIBLE);

            final View transitionPlayButton = findViewById(R.id.transition_bttn_play);
            transitionPlayButton.setTransitionName(PLAY_BUTTON_TRANSITION_NAME);
            transitionPlayButton.setVisibility(galleryMedia.isVideo() ? View.VISIBLE : View.GONE);

            // INVISIBLE rather than GONE, so the carousel keeps its layout and can be revealed
            // without another layout pass.
            mCarousel.setVisibility(View.INVISIBLE);

            getWindow().getSharedElementEnterTransition().addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    getWindow().getDecorView().post(() -> {
                        transitionImage.setVisibility(View.GONE);
                        transitionPlayButton.setVisibility(View.GONE);

                        mCarousel.setVisibility(View.VISIBLE);

                        // Clear the transition names of the stand-in views now that the transition is done.
                        transitionImage.setTransitionName(null);
                        transitionPlayButton.setTransitionName(null);
                        getWindow().getSharedElementEnterTransition().removeListener(this);

                        autoPlayFirstVideoIfPossible();

                    });
                }
            });
        }
    }

    private void initCarouselItems() {
        mCarousel = findViewById(R.id.carousel);
        // 15 dp gap between neighbouring pages while swiping.
        mCarousel.setPageMargin((int) Util.dpToPixel(this, 15));
        // true draws pages from last to first, so the page on the left stays above the page
        // sliding in behind it, as DepthPageTransformer needs.
        mCarousel.setPageTransformer(true, new DepthPageTransformer());
        mAdapter = getAdapter();
        mCarousel.setAdapter(mAdapter);
        mCarousel.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;

                // Switching pages detaches the shared video player from the old page.
                mAdapter.removeVideoPlayerFromContainer(true);
            }
        });
    }

    /**
     * Pages at position 0 or less (current or leaving to the left) and beyond 1 are drawn as
     * normal. A page in (0, 1] fades, shrinks and is held in place. At position 0.5: alpha 0.5,
     * translationX -0.5 × width, which cancels the slide, and scale 0.75 + 0.25 × 0.5 = 0.875.
     */
    class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(@NonNull View view, float position) {
            final int pageWidth = view.getWidth();

            if (position <= 0 || position > 1) {
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else {
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
        }
    }

    private void configurePlayerViewForGallery() {
        // Takes the margin set by configureWindow's posted task; when reached from onPlayClicked
        // it reapplies the same value to a rebuilt controller.
        final int bottomMargin = ((ViewGroup.MarginLayoutParams) mDescription.getLayoutParams()).bottomMargin;

        mAdapter.getPlayerController().configureEmbeddedPlayerView(view -> {
            ((ViewGroup.MarginLayoutParams) view.findViewById(R.id.timeline_container).getLayoutParams()).bottomMargin = bottomMargin;

            // When the player controller hides, the bars and description are hidden too.
            view.getPlayerView().setControllerVisibilityListener(visibility -> {
                if (visibility != View.VISIBLE) {
                    hideUIOverlaysIfVisible();
                }
            });

            // On API 30+ a tap on the video toggles the player controls while the bars are
            // showing, and brings the bars back when they are hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Tapping the video toggles the player controls, or brings back the system UI
                // when it is hidden.
                view.getPlayerView().getVideoSurfaceView().setOnClickListener(v -> {
                    if (mStatusBarVisible) {
                        if (view.getPlayerView().isControllerVisible()) {
                            view.getPlayerView().hideController();
                        } else {
                            view.getPlayerView().showController();
                        }
                    } else {
                        showWindowUi();
                    }
                });
            }

            return null;
        });
    }

    /**
     * Plays only when the current item is a video and its page view already exists; the view is
     * found through the position tag that the adapter sets.
     */
    private void autoPlayFirstVideoIfPossible() {
        final AttachmentResource item = mAdapter.getGalleryMedia(mCurrentPage);
        if (item.isVideo()) {
            ViewGroup currentItemView = mCarousel.findViewWithTag(mCurrentPage);
            if (currentItemView != null) {
                playVideo(item, currentItemView.findViewById(R.id.bttn_play), currentItemView);
            }
        }
    }

    @Override
    public void finishAfterTransition() {
        // Detaches the player before naming the views the return transition will use.
        mAdapter.removeVideoPlayerFromContainer(true);

        final String transitionPrefix =
                getIntent().getStringExtra("com.jalmetor.mask.EXTRA_TRANSITION_PREFIX");
        // The current page's image is named with the prefix plus its media URI, so the return
        // transition can be matched by that name. Nothing is named when the prefix extra is
        // absent.
        if (transitionPrefix != null) {
            // Relies on the current page having been instantiated and tagged with its position.
            final View currentItemView = mCarousel.findViewWithTag(mCarousel.getCurrentItem());
            final View itemImageView = currentItemView.findViewById(R.id.image);
            itemImageView.setTransitionName(
                    transitionPrefix + mAdapter.getGalleryMedia(mCarousel.getCurrentItem()).getUri());

            if (getIntent().getBooleanExtra(EXTRA_TRANSITION_PLAY_BUTTON, false)) {
                final View playButtonView = currentItemView.findViewById(R.id.bttn_play);
                playButtonView.setTransitionName(PLAY_BUTTON_TRANSITION_NAME);
            }
        }

        super.finishAfterTransition();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Before Android Nougat, video playback pauses and resumes in the onPause/onResume events
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mAdapter.pauseVideoPlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After Android Nougat, multiwindow mode allows multiple activities to be visible at the
        // same time. In this case, the Resumed/Paused aren't called, but rather Started/Stopped, so we
        // want to pause the video here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mAdapter.pauseVideoPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player; after this the adapter's controller is null.
        mAdapter.clearPlayerResources();

        mVideoExporter.unbind(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.gallery, menu);
        // Kept as fields; this class only stores them.
        mShareMenuItem = menu.findItem(R.id.share);
        mSaveMenuItem = menu.findItem(R.id.save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                saveMediaIfPermissible();
                return true;
            case R.id.share:
                shareMediaIfPermissible();
                return true;
            case android.R.id.home:
                // The up arrow runs the return transition instead of a plain finish.
                finishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only reached on API 30+, because each caller checks the SDK version first.
     */
    @TargetApi(30)
    private void showWindowUi() {
        getWindow().getDecorView().getWindowInsetsController().show(android.view.WindowInsets.Type.systemBars());
        getSupportActionBar().show();
    }

    /**
     * Does nothing unless the bars are showing; otherwise it hides them and fades out the
     * description.
     */
    private void hideUIOverlaysIfVisible() {
        if (mStatusBarVisible) {
            LogWriter.writeLog("ANIMATION_TEST", "View clicked. About to hide the UI");
            hideWindowUi();
            updateDescriptionVisibility(false);
        }
    }

    /**
     * Both branches end with mStatusBarVisible false; only the decor-view listener sets it true
     * again.
     */
    @TargetApi(30)
    private void hideWindowUi() {
        final View decorView = getWindow().getDecorView();
        // Hides the system bars, and on API 30+ also the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            if (decorView.getWindowInsetsController() != null) {
                decorView.getWindowInsetsController().hide(WindowInsets.Type.systemBars());
            }
            getSupportActionBar().hide();
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            LogWriter.writeLog("ANIMATION_TEST", "Setting visibility to: " + (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        }
        mStatusBarVisible = false;
    }

    /**
     * If a video player is attached, its controls are shown instead of fading in the description.
     * Protected, so a subclass can change what happens.
     */
    protected void onSystemUiVisible() {
        if (mAdapter.getPlayerController().isAttached()) {
            mAdapter.getPlayerController().showPlayerViewControls();
        } else {
            updateDescriptionVisibility(true);
        }
    }

    private void updateDescriptionVisibility(final boolean visible) {
        final boolean isAnimating = mDescriptionAnimator != null && mDescriptionAnimator.isRunning();
        if (TextUtils.isEmpty(mDescription.getText()) ||
                (!isAnimating && ((visible && mDescription.getVisibility() == View.VISIBLE) ||
                        (!visible && mDescription.getVisibility() != View.VISIBLE)))) {
            // Bail out if the description is empty, or if no animation is running and the
            // description already has the requested visibility.
            return;
        }

        // Listeners are removed before cancel, because cancel also fires onAnimationEnd, which
        // would otherwise apply the old target visibility.
        if (mDescriptionAnimator != null) {
            mDescriptionAnimator.removeAllListeners();
            mDescriptionAnimator.cancel();
        }

        // Kept visible while fading either way, so the animation can be seen.
        mDescription.setVisibility(View.VISIBLE);

        // A new fade-in starts from 0. A fade-out, or a change that interrupts a running
        // animation, starts from the current alpha so nothing jumps. For example, a fade-out
        // stopped at 0.4 by a show request animates from 0.4 to 1.
        final float startAlpha = visible && !isAnimating ? 0f : mDescription.getAlpha();

        mDescriptionAnimator = ObjectAnimator.ofFloat(mDescription, "alpha", startAlpha, visible ? 1 : 0);
        mDescriptionAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        LogWriter.writeLog("ANIMATION_TEST",
                "Start alpha: " + startAlpha + ". End alpha: " + (visible ? 1 : 0)
                        + ". Duration: " + mDescriptionAnimator.getDuration());

        mDescriptionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LogWriter.writeLog("ANIMATION_TEST", "onAnimationEnd called");
                // A hidden description ends INVISIBLE with alpha reset to 1, which is why the next
                // fade-in has to start explicitly from 0.
                mDescription.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                mDescription.setAlpha(1f);
            }
        });
        mDescriptionAnimator.start();
    }

    /**
     * On API 30+ a tap while the bars are hidden brings them back. In every other case, including
     * all older versions, a tap only hides the overlays if they are showing.
     */
    public void onViewClicked(@SuppressWarnings("unused") View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !mStatusBarVisible) {
            showWindowUi();
        } else {
            hideUIOverlaysIfVisible();
        }
    }

    public void onPlayClicked(View playButton) {
        // The adapter's configureView stores the page's AttachmentResource as the play button's
        // tag.
        final AttachmentResource item = (AttachmentResource) playButton.getTag();

        // If a different video is loaded in a texture-based player, rebuild the controller with a
        // surface-based one.
        if (!mAdapter.getPlayerController().isCurrentUri(item.getUri())
                && mAdapter.getPlayerController().isTexturedPlayerView()) {
            // A texture-based controller that holds a different video is replaced by a
            // surface-based one. The gallery-specific setup is then applied again, because a new
            // controller gets only the adapter's defaults.
            mAdapter.reconfigurePlayerController(BaseGalleryActivity.this, false);
            configurePlayerViewForGallery();
        }
        playVideo(
                item,
                playButton,
                (ViewGroup) mCarousel.findViewWithTag(mCurrentPage)
        );
    }

    /**
     * Attaches the player to the page, hides its controls and hides the overlays, so playback
     * starts without any chrome.
     */
    private void playVideo(AttachmentResource attachmentResource, View playButton, ViewGroup container) {
        mAdapter.attachVideoPlayer(playButton, container, attachmentResource);
        mAdapter.getPlayerController().hidePlayerViewControls();

        hideUIOverlaysIfVisible();
    }

    /**
     * Called once from onCreate, through initCarouselItems.
     */
    @NonNull
    abstract BaseGalleryAdapter getAdapter();

    private void saveMediaIfPermissible() {
        // Both save and share need WRITE_EXTERNAL_STORAGE; the action runs from the callback
        // passed to checkForPermission.
        checkForPermission(new PermissionHelper.PermissionRequestObject(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, null, s -> saveMedia()));
    }

    private void saveMedia() {
        final AttachmentResource attachment = mAdapter.getGalleryMedia(mCurrentPage);
        // Videos download in the background with a toast. An image is exported only if its page's
        // ImageView already has a drawable; otherwise an error toast names the image.
        if (attachment.isVideo()) {
            downloadVideo(attachment.getUri(), ExportMediaRequestType.Save.INSTANCE);
            Toast.makeText(BaseGalleryActivity.this,
                    R.string.starting_download_ellipses, Toast.LENGTH_LONG).show();
        } else {
            final ViewGroup currentPageView = mCarousel.findViewWithTag(mCurrentPage);
            final ImageView imageView =
                    currentPageView == null ? null : currentPageView.findViewById(R.id.image);

            if (imageView == null || imageView.getDrawable() == null) {
                Toast.makeText(this, getString(R.string.error_could_not_save_media_please_try_again_later,
                        getString(R.string.image_title)),
                        Toast.LENGTH_LONG).show();
            } else {
                downloadImage(attachment.getUri(), ExportMediaRequestType.Save.INSTANCE);
            }
        }
    }

    private void shareMediaIfPermissible() {
        checkForPermission(new PermissionHelper.PermissionRequestObject(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, null, s -> shareMedia()));
    }

    private void shareMedia() {
        final AttachmentResource attachment = mAdapter.getGalleryMedia(mCurrentPage);
        if (attachment.isVideo()) {
            // Reuses a file exported earlier when the exporter knows its destination and the file
            // exists. Otherwise it downloads with a Share request that carries the page's text.
            Uri videoUri = mVideoExporter.getSharedVideoDestinationUri(attachment.getUri());
            if (videoUri != null && new File(videoUri.getPath()).exists()) {
                shareVideo(videoUri, getShareableTextContent(mCurrentPage));
            } else {
                downloadVideo(attachment.getUri(),
                        new ExportMediaRequestType.Share(getShareableTextContent(mCurrentPage)));
                Toast.makeText(BaseGalleryActivity.this, R.string.preparing_video_ellipses,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            final ViewGroup currentPageView = mCarousel.findViewWithTag(mCurrentPage);
            final ImageView imageView = currentPageView == null ?
                    null : currentPageView.findViewById(R.id.image);

            if (imageView == null || imageView.getDrawable() == null) {
                Toast.makeText(this, getString(R.string.error_could_not_share_media_please_try_again_later,
                        getString(R.string.image_title)),
                        Toast.LENGTH_LONG).show();
            } else {
                downloadImage(attachment.getUri(),
                        new ExportMediaRequestType.Share(getShareableTextContent(mCurrentPage)));
            }
        }
    }

    abstract String getShareableTextContent(int page);

    private void downloadImage(Uri uri, ExportMediaRequestType requestType) {
        // Export runs in ExportImageTask with the request type, which decides between saving and
        // sharing.
        new ExportImageTask(this, requestType).execute(uri);
    }

    private void downloadVideo(Uri uri, ExportMediaRequestType requestType) {
        // After starting the download, it registers a listener that drops the finished URI from
        // the pending set and rebuilds the menu.
        mVideoExporter.downloadVideo(this, uri, requestType, null);
        mVideoExporter.setVideoDownloadCompletionListener((uri1, exportMessage) -> {
            mPendingVideoDownloads.remove(uri1);
            invalidateOptionsMenu();
        }, false);

        mPendingVideoDownloads.add(uri);
        invalidateOptionsMenu();
    }

    private void shareVideo(Uri uri, String msg) {
        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws.
        final Uri contentUri = FileProvider.getUriForFile(this,
                "com.jalmetor.mask.fileprovider", new File(uri.getPath()));

        final Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, contentUri)
                .setType(MediaUtil.getMimeType(contentUri));

        // Text is added only when non-empty, so a video can be shared without a caption.
        if (!TextUtils.isEmpty(msg)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        }

        startActivity(Intent.createChooser(shareIntent,
                getResources().getText(R.string.share_to_ellipses)));
    }
}
