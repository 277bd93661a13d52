/*
 * Shows a given list of attachments in a swipeable fullscreen gallery that starts at a chosen
 * index. launchIntent puts the list and index into the intent, adding shared-element transitions
 * only when both a cache key and a transition name are given. getAdapter reads the list back,
 * using an empty one when it is missing, and onCreate moves to the start index. The menu offers
 * share and save only for pages whose URI MediaUtil treats as external, and it is rebuilt on every
 * page change.
 */
package com.jalmetor.mask.media;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.util.media.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseGalleryActivity {

    public static final String EXTRA_START_INDEX = "com.jalmetor.mask.EXTRA_START_INDEX";

    /**
     * Same as the full overload with no play button, so only the image view can be a shared
     * element.
     */
    public static void launchIntent(Activity activity, View view, ArrayList<AttachmentResource> attachments, int startIndex, String cacheKey, String transitionName) {
        GalleryActivity.launchIntent(activity, view, null, attachments, startIndex, cacheKey, transitionName);
    }

    public static void launchIntent(Activity activity, View view, View playButton, ArrayList<AttachmentResource> attachments, int startIndex, String cacheKey, String transitionName) {
        Intent intent = new Intent(activity, GalleryActivity.class)
                .putExtra("com.jalmetor.EXTRA_LIST_DATA", attachments)
                .putExtra(EXTRA_START_INDEX, startIndex);

        // If either the key or the name is missing, no transition names are set and the activity
        // opens without a scene transition.
        if (cacheKey == null || transitionName == null) {
            activity.startActivity(intent);
        } else {
            intent.putExtra("com.jalmetor.mask.EXTRA_TRANSITION_PREFIX", cacheKey);

            // The combined name is set on the source view so it matches the name sent in the
            // extra; key "a" and name "b" give "ab".
            String displayTransitionName = cacheKey + transitionName;
            view.setTransitionName(displayTransitionName);
            intent.putExtra("com.jalmetor.mask.EXTRA_TRANSITION_NAME", displayTransitionName);

            if (playButton == null) {
                activity.startActivity(intent,
                        ActivityOptions.makeSceneTransitionAnimation(activity, view, displayTransitionName).toBundle());
            } else {
                playButton.setTransitionName("gallery_play_button_transition_item");
                // getAdapter reads this flag as the playFullscreen argument.
                intent.putExtra("com.jalmetor.mask.TRANSITION_PLAY_BUTTON", true);

                activity.startActivity(intent,
                        ActivityOptions.makeSceneTransitionAnimation(activity,
                                Pair.create(view, displayTransitionName),
                                Pair.create(playButton, playButton.getTransitionName())).toBundle());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        mCarousel.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Share and save visibility depends on the current page's URI, so each page change
                // rebuilds the menu.
                invalidateOptionsMenu();
            }
        });

        // Without the extra the gallery opens at the first item.
        mCarousel.setCurrentItem(getIntent().getIntExtra(EXTRA_START_INDEX, 0));

        if (savedState == null) {
            configureActivityTransition();
        }
    }

    @Override
    BaseGalleryAdapter getAdapter() {
        ArrayList<AttachmentResource> attachments = getIntent().getParcelableArrayListExtra("com.jalmetor.EXTRA_LIST_DATA");
        boolean playFullscreen = getIntent().getBooleanExtra("com.jalmetor.mask.TRANSITION_PLAY_BUTTON", false);
        // A missing list gives an empty gallery rather than a null list.
        return new GalleryAdapter(this, attachments != null ? attachments : new ArrayList<>(), playFullscreen, this::onViewClicked);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The count check keeps getGalleryMedia from reading an empty list.
        boolean downloadable = mAdapter.getCount() > 0 && MediaUtil.isExternalUri(mAdapter.getGalleryMedia(mCurrentPage).getUri());
        mShareMenuItem.setVisible(downloadable);
        mSaveMenuItem.setVisible(downloadable);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    String getShareableTextContent(int position) {
        // No caption text is shared for these attachments.
        return "";
    }

    class GalleryAdapter extends BaseGalleryAdapter<AttachmentResource> {

        GalleryAdapter(Context context, List<AttachmentResource> galleryItems, boolean playFullscreen, View.OnClickListener clickListener) {
            super(context, galleryItems, playFullscreen, clickListener);
        }

        @Override
        AttachmentResource getGalleryMedia(int position) {
            // Items are returned as stored, with no base URL prepended.
            return mGalleryItems.get(position);
        }
    }
}
