package com.jalmetor.mask.chatroom.channels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.util.FragmentUtil;

/**
 * Shows and hides the action sheet that offers starting a channel (or group chat) and a direct
 * message. The floating action button opens the sheet and hides while it is shown; the dimmed
 * dismisser and the sheet's close button hide it again. The sheet's two start buttons are bound
 * by its owner.
 */
public class ChannelCreatorPanelDisplayHelper {

    private Activity mActivity;
    private ViewGroup mActionSheet;
    private View mDismisser;
    private FloatingActionButton mFloatingActionButton;
    private TextView mStartChannelText;
    private TextView mStartDirectMessageText;

    private boolean mPanelVisible;
    private Animator mPanelAnimator;

    public ChannelCreatorPanelDisplayHelper(Activity activity, ViewGroup actionSheet, View dismisser,
                                            FloatingActionButton floatingActionButton) {
        mActivity = activity;
        mActionSheet = actionSheet;
        mDismisser = dismisser;
        mFloatingActionButton = floatingActionButton;
        mStartChannelText = (TextView) actionSheet.findViewById(R.id.start_channel);
        mStartDirectMessageText = (TextView) actionSheet.findViewById(R.id.start_direct_message);

        mFloatingActionButton.setOnClickListener(view -> {
            if (mPanelVisible) {
                hidePanel();
            } else {
                showPanel();
            }
        });
        mDismisser.setOnClickListener(view -> hidePanel());
        actionSheet.findViewById(R.id.bttn_dismiss_action_sheet).setOnClickListener(view -> hidePanel());
    }

    public boolean isPanelVisible() {
        return mPanelVisible;
    }

    /**
     * Slides the sheet up over a dimmed list, and hides the floating action button meanwhile.
     */
    public void showPanel() {
        if (mPanelVisible) {
            return;
        }
        mPanelVisible = true;
        cancelPanelAnimation();

        mFloatingActionButton.hide();
        mDismisser.setAlpha(0f);
        mDismisser.setVisibility(View.VISIBLE);
        mActionSheet.setTranslationY(mActionSheet.getHeight());
        mActionSheet.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(mActionSheet, "translationY", 0f),
                ObjectAnimator.ofFloat(mDismisser, "alpha", 1f));
        animatorSet.setDuration(getAnimationDuration());
        mPanelAnimator = animatorSet;
        animatorSet.start();
    }

    public void hidePanel() {
        hidePanel(null);
    }

    /**
     * Slides the sheet away and brings the floating action button back if the sheet was shown. The
     * listener is told when the sheet is gone, also when it was not shown at all.
     */
    public void hidePanel(Animator.AnimatorListener listener) {
        boolean wasVisible = mPanelVisible;
        mPanelVisible = false;
        cancelPanelAnimation();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(mActionSheet, "translationY", mActionSheet.getHeight()),
                ObjectAnimator.ofFloat(mDismisser, "alpha", 0f));
        animatorSet.setDuration(wasVisible ? getAnimationDuration() : 0);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mActionSheet.setVisibility(View.INVISIBLE);
                mDismisser.setVisibility(View.INVISIBLE);
            }
        });
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        mPanelAnimator = animatorSet;

        if (wasVisible) {
            mFloatingActionButton.show();
        }
        animatorSet.start();
    }

    /**
     * Labels the sheet for the selected place: group chats at the anywhere place, channels
     * elsewhere.
     */
    public void update() {
        mStartChannelText.setText(PlaceHelper.isAnywherePlaceSelected() ? R.string.create_group_chat_title
                : R.string.create_channel_title);
        mStartDirectMessageText.setText(R.string.direct_message_title);
    }

    /**
     * Puts the sheet away at once and shows the floating action button again, as after a screen
     * was started from the sheet.
     */
    public void reset() {
        mPanelVisible = false;
        cancelPanelAnimation();
        mActionSheet.setVisibility(View.INVISIBLE);
        mActionSheet.setTranslationY(0f);
        mDismisser.setVisibility(View.INVISIBLE);
        mDismisser.setAlpha(1f);
        mFloatingActionButton.show();
    }

    private void cancelPanelAnimation() {
        if (mPanelAnimator != null) {
            Animator animator = mPanelAnimator;
            mPanelAnimator = null;
            animator.cancel();
        }
    }

    private int getAnimationDuration() {
        return FragmentUtil.createBatterySaverCompatibleAnimation(
                mActivity.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }
}
