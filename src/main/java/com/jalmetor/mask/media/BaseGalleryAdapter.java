/*
 * A ViewPager adapter that inflates one gallery_item page per position, reuses pages that were
 * removed, and loads each item's media with Glide. It owns a single embedded video player
 * controller that all pages share; the activity attaches it to a page, pauses it, detaches it and
 * rebuilds it. Each page view is tagged with its position, so callers can find it with
 * findViewWithTag. Subclasses supply the items through getGalleryMedia.
 */
package com.jalmetor.mask.media;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.media.video.AdapterEmbeddedPlayerController;
import com.jalmetor.mask.objects.AttachmentResource;

import java.util.ArrayList;
import java.util.List;

abstract class BaseGalleryAdapter<T> extends PagerAdapter {
    List<T>                           mGalleryItems;
    /**
     * Null after clearPlayerResources until setupPlayerController runs again.
     */
    private AdapterEmbeddedPlayerController mPlayerController;
    private View.OnClickListener            mClickListener;
    /**
     * Pages removed by destroyItem; instantiateItem hands them out again first-in, first-out.
     */
    private ArrayList<View>                 mRecycledViews = new ArrayList<>();

    /**
     * Creates a BaseGalleryAdapter to display images/videos in a swipeable view pager
     *
     * @param context App context
     * @param items The items to build the gallery from
     * @param usePlayerTextureView Whether to use a TextureView or SurfaceView for the video player
     * @param clickListener Click listener to set on each image in the gallery
     */
    BaseGalleryAdapter(Context context, List<T> items, boolean usePlayerTextureView,
                       View.OnClickListener clickListener) {
        mGalleryItems = items;
        mClickListener = clickListener;

        setupPlayerController(context, usePlayerTextureView);
    }

    private void setupPlayerController(Context context, boolean usePlayerTextureView) {
        // Chooses the video layout: TextureView-based or SurfaceView-based player.
        final int videoLayoutResId = usePlayerTextureView
                ? R.layout.gallery_texture_video_player
                : R.layout.gallery_surface_video_player;

        mPlayerController = new AdapterEmbeddedPlayerController(context, videoLayoutResId);

        mPlayerController.configureEmbeddedPlayerView(view -> {
            // Transparent shutter, so the page beneath shows through before the first video frame.
            view.getPlayerView().setShutterBackgroundColor(Color.TRANSPARENT);
            view.setBufferTextSize(24);

            return null;
        });
    }

    @Override
    public int getCount() {
        return mGalleryItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so equality is enough.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getRecycledView();

        if (view == null) {
            view = View.inflate(container.getContext(), R.layout.gallery_item, null);
            final View imageView = view.findViewById(R.id.image);
            // The click listener is set only on newly inflated views; reused views keep the one
            // set when they were created.
            imageView.setOnClickListener(mClickListener);
        }

        // The tag is reset on every reuse, so a stale position never points the activity at the
        // wrong page.
        view.setTag(position);

        configureView(position, view);

        container.addView(view);

        return view;
    }

    void configureView(int position, View view) {
        final View playButton = view.findViewById(R.id.bttn_play);
        final AttachmentResource item = getGalleryMedia(position);

        // The play button is shown only for videos; its tag holds the item for the activity's
        // onPlayClicked.
        playButton.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);

        GlideApp.with(view.getContext())
                .load(item)
                .centerInside()
                .transition(new DrawableTransitionOptions().dontTransition())
                .into((ImageView) view.findViewById(R.id.image));

        playButton.setTag(item);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        View viewToRemove = (View) view;
        container.removeView(viewToRemove);

        recycleView(viewToRemove);
    }

    public AdapterEmbeddedPlayerController getPlayerController() {
        return mPlayerController;
    }

    public void attachVideoPlayer(View playButton, ViewGroup containerView, AttachmentResource item) {
        mPlayerController.attachVideoPlayer(playButton, containerView, item);
    }

    public void pauseVideoPlayer() {
        mPlayerController.pausePlayer();
    }

    public void removeVideoPlayerFromContainer(boolean transitionImage) {
        mPlayerController.removeVideoPlayerFromContainer(null, transitionImage);
    }

    public void clearPlayerResources() {
        mPlayerController.clearPlayerResources();
        // Callers must not use the controller afterwards until reconfigurePlayerController sets up
        // a new one.
        mPlayerController = null;
    }

    public void reconfigurePlayerController(Context context, boolean usePlayerTextureView) {
        // Clean up regardless of the video type
        removeVideoPlayerFromContainer(true);
        clearPlayerResources();

        // The new controller gets only the defaults from setupPlayerController; callers apply
        // their own setup again.
        setupPlayerController(context, usePlayerTextureView);
    }

    @NonNull
    abstract AttachmentResource getGalleryMedia(int position);

    /**
     * Add a view to be recycled later
     *
     * @param view View to be recycled
     */
    private void recycleView(View view) {
        mRecycledViews.add(view);
    }

    /**
     * Gets the next recycled view, or null if none are available
     */
    private View getRecycledView() {
        if (mRecycledViews != null && mRecycledViews.size() > 0) {
            // Takes the oldest recycled page first.
            return mRecycledViews.remove(0);
        }
        return null;
    }

}
