/*
 * Shows a channel's media posts in a swipeable fullscreen gallery that opens at one chosen post.
 * launchIntent packs that post and its shared-element transition names into the intent. The
 * gallery first holds only that post; loadMessages then fetches its neighbours in the background,
 * swaps the adapter's list and jumps back to the opened post. mToolbarVisibleAtLeastOnce keeps the
 * up arrow, title, caption and menu items hidden until onSystemUiVisible first runs. The save item
 * shows a progress view while the current page's video is among the pending downloads.
 */
package com.jalmetor.mask.media;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;

import androidx.viewpager.widget.ViewPager;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChannelGalleryActivity extends BaseGalleryActivity {

    /**
     * Global id of the opened post, used as the split point between the older and newer queries in
     * loadMessages.
     */
    private long mMessageId;
    private long mChannelId;
    /**
     * False on every creation and set to true only in onSystemUiVisible; it is not restored from
     * saved state.
     */
    private boolean mToolbarVisibleAtLeastOnce;

    public static void launchIntent(Activity activity, View imageView, View playButton, TempAnonymousPostItem tempMessage, String transitionPrefix) {
        Intent intent = new Intent(activity, ChannelGalleryActivity.class)
                .putExtra("com.jalmetor.EXTRA_CONTENT", tempMessage);

        intent.putExtra("com.jalmetor.mask.EXTRA_TRANSITION_PREFIX", transitionPrefix);

        // The name joins the prefix with the attachment URI prefixed by the media base URL, the
        // same URI form getGalleryMedia returns, and it is also passed in the intent for the
        // gallery side.
        String transitionName = transitionPrefix + tempMessage.mAttachment.getUriByPrepending(Constants.mediaUrl("https://media.example/files/"));
        intent.putExtra("com.jalmetor.mask.EXTRA_TRANSITION_NAME", transitionName);

        if (playButton == null) {
            activity.startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(activity, imageView, transitionName).toBundle());
        } else {
            // The play button is shared under a fixed name, and the flag added next is read by
            // getAdapter as the playFullscreen argument.
            playButton.setTransitionName("gallery_play_button_transition_item");
            intent.putExtra("com.jalmetor.mask.TRANSITION_PLAY_BUTTON", true);

            activity.startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(activity,
                            Pair.create(imageView, transitionName),
                            Pair.create(playButton, playButton.getTransitionName())).toBundle());
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The flag is still false here, so the up arrow starts hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(mToolbarVisibleAtLeastOnce);

        mCarousel.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mToolbarVisibleAtLeastOnce) {
                    updateOverlayText(position);
                }

                // The menu is rebuilt only while some download is pending, since only then can the
                // save item's progress view differ between pages.
                if (mPendingVideoDownloads.size() > 0) {
                    invalidateOptionsMenu();
                }
            }
        });

        TempAnonymousPostItem initialTempMessage = getIntent().getParcelableExtra("com.jalmetor.EXTRA_CONTENT");
        // With no post in the intent nothing is queried, and the gallery keeps what getAdapter
        // built.
        if (initialTempMessage != null) {
            mMessageId = initialTempMessage.mId;
            mChannelId = initialTempMessage.mChannelId;
            loadMessages();
        }

        if (savedState == null) {
            configureActivityTransition();
        }
    }

    private void loadMessages() {
        new AsyncTask<Long, Void, List<TempAnonymousPostItem>>() {

            // Position of the opened message once older and newer items are merged
            private int mSelectedPage;

            @Override
            protected List<TempAnonymousPostItem> doInBackground(Long... params) {
                List<TempAnonymousPostItem> messages = new ArrayList<>();
                long channelId = params[0];
                DatabaseManager db = DatabaseManager.getInstance();

                // Only posts whose transfer status is sent or validated are included on either
                // side.
                String statusSelection = String.format(Locale.US, " AND (transfer_status = %d OR transfer_status = %d)",
                        TransferStatus.STATUS_SENT.getValue(),
                        TransferStatus.STATUS_VALIDATED.getValue());
                // Up to 15 items on each side of the opened message
                Cursor olderImages = AnonymousPostItem.getAnonymousPostItemsContainingAttachments(channelId,
                        String.format(Locale.US, "%s < %d%s",
                                "global_id",
                                mMessageId,
                                statusSelection),
                        "date DESC", 15);
                // The >= condition includes the opened post itself, so with ascending date order
                // it comes first in this cursor.
                Cursor newerImages = AnonymousPostItem.getAnonymousPostItemsContainingAttachments(channelId,
                        String.format(Locale.US, "%s >= %d%s",
                                "global_id",
                                mMessageId,
                                statusSelection),
                        "date ASC", 15);
                MergeCursor cursor = new MergeCursor(new Cursor[]{olderImages, newerImages});
                cursor.moveToFirst();

                // No matching rows gives an empty list, which onPostExecute ignores.
                if (cursor.isAfterLast()) {
                    cursor.close();
                    return messages;
                }

                while (!cursor.isAfterLast()) {
                    AnonymousPostItem message = new AnonymousPostItem(db, cursor, false);
                    messages.add(new TempAnonymousPostItem(message));
                    cursor.moveToNext();
                }

                cursor.close();
                // Rows from both cursors are reordered by ascending date, so the older side's
                // descending order is reversed.
                Collections.sort(messages, (t0, t1) -> Double.compare(t0.mDate, t1.mDate));
                // The opened post's index equals the number of older rows: with 3 older and 6
                // newer rows it is page 3, provided dates rise with global_id.
                mSelectedPage = olderImages.getCount();

                return messages;
            }

            @Override
            protected void onPostExecute(List<TempAnonymousPostItem> messages) {
                // The task can finish after the activity has gone, so the views are touched only
                // if it is still present.
                // An empty result keeps the initial one-item list.
                if (ActivityUtil.isActivityPresent(ChannelGalleryActivity.this) && !messages.isEmpty()) {
                    MessageAttachmentAdapter adapter = (MessageAttachmentAdapter) mAdapter;
                    adapter.setMessages(messages);

                    // Pages the ViewPager has already created are rebound directly, using the
                    // position kept in each page's tag, so they show items from the new list.
                    for (int index = 0; index < mCarousel.getChildCount(); index++) {
                        View child = mCarousel.getChildAt(index);
                        adapter.configureView((Integer) child.getTag(), child);
                    }

                    adapter.notifyDataSetChanged();
                    // Passing false jumps to the opened post without a scroll animation.
                    mCarousel.setCurrentItem(mSelectedPage, false);
                }
            }
        }.execute(mChannelId);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The count check keeps getGalleryMedia from reading an empty list.
        boolean isPending = mAdapter.getCount() > 0 && mPendingVideoDownloads.contains(mAdapter.getGalleryMedia(mCurrentPage).getUri());

        // The progress view is set only when none is present, so preparing the menu again does not
        // replace it.
        if (isPending && mSaveMenuItem.getActionView() == null) {
            mSaveMenuItem.setActionView(R.layout.action_bar_white_progress_bar);
        } else if (!isPending) {
            mSaveMenuItem.setActionView(null);
        }

        // Share stays hidden while the current page's video is still downloading.
        mShareMenuItem.setVisible(!isPending && mToolbarVisibleAtLeastOnce);
        mSaveMenuItem.setVisible(mToolbarVisibleAtLeastOnce);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSystemUiVisible() {
        super.onSystemUiVisible();

        // The body runs only on the first showing; later calls just reach the base class.
        if (!mToolbarVisibleAtLeastOnce) {
            mToolbarVisibleAtLeastOnce = true;
            getSupportActionBar().setDisplayHomeAsUpEnabled(mToolbarVisibleAtLeastOnce);
            updateOverlayText(mCurrentPage);
            invalidateOptionsMenu();
        }
    }

    private void updateOverlayText(int position) {
        // The item is read straight from the adapter list, so position must lie within the list
        // currently set.
        TempAnonymousPostItem message = ((MessageAttachmentAdapter) mAdapter).mGalleryItems.get(position);

        getSupportActionBar().setTitle(message.getUserFriendlySenderName());
        getSupportActionBar().setSubtitle(TimeHelper.getTimeIntervalAwareDate(this, (long) message.mDate));
        mDescription.setText(message.mContent, true, ChatHelper.getLinkables(message, true));
        // The caption shows only when there is text, the system bars are showing and no video
        // player is attached; INVISIBLE keeps its layout space.
        mDescription.setVisibility(!TextUtils.isEmpty(message.mContent) && !isSystemUiHidden() && !mAdapter.getPlayerController().isAttached() ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isSystemUiHidden() {
        boolean isSystemUiHidden = false;

        // From API 30 the status bar insets decide, and null insets, as before the view is
        // attached, count as hidden; older versions test the hide-navigation flag instead.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets == null || !insets.isVisible(WindowInsets.Type.statusBars())) {
                isSystemUiHidden = true;
            }
        } else {
            if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) > 0) {
                isSystemUiHidden = true;
            }
        }

        return isSystemUiHidden;
    }

    @Override
    String getShareableTextContent(int position) {
        return ((MessageAttachmentAdapter) mAdapter).mGalleryItems.get(position).mContent;
    }

    @Override
    BaseGalleryAdapter getAdapter() {
        // Starting with just the intent's post means the opened page exists for the entry
        // transition before loadMessages replaces the list.
        final TempAnonymousPostItem initialTempMessage = getIntent().getParcelableExtra("com.jalmetor.EXTRA_CONTENT");
        boolean playFullscreen = getIntent().getBooleanExtra("com.jalmetor.mask.TRANSITION_PLAY_BUTTON", false);
        return new MessageAttachmentAdapter(this, Collections.singletonList(initialTempMessage), playFullscreen, this::onViewClicked);
    }

    class MessageAttachmentAdapter extends BaseGalleryAdapter<TempAnonymousPostItem> {

        MessageAttachmentAdapter(Context context, List<TempAnonymousPostItem> galleryItems, boolean playFullscreen, View.OnClickListener clickListener) {
            super(context, galleryItems, playFullscreen, clickListener);
        }

        /**
         * Only the list reference is swapped; callers must notify the adapter afterwards, as
         * onPostExecute does.
         */
        private void setMessages(List<TempAnonymousPostItem> messages) {
            mGalleryItems = messages;
        }

        @Override
        AttachmentResource getGalleryMedia(int position) {
            // Builds a copy with the media base URL prepended on each call, the same URI form
            // launchIntent uses for the transition name and onPrepareOptionsMenu checks against
            // pending downloads.
            return mGalleryItems.get(position).mAttachment.copyByPrepending(Constants.mediaUrl("https://media.example/files/"));
        }
    }
}
