/*
 * Answers the main walkthrough's view requests while the chatroom fragment is showing. Most
 * navigation requests do nothing because the chatroom is already on screen, while closing the left
 * drawer is passed to the fragment. The action-bar peek frame is a fixed rectangle near the
 * fragment view's top right, and row taps are ignored.
 */
package com.jalmetor.mask.chatroom;

import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.guide.MainWalkthroughCoordinator;

public class MainWalkthroughViewAssistantImpl implements MainWalkthroughCoordinator.MainWalkthroughViewAssistant {

    private ChatroomFragment mFragment;

    MainWalkthroughViewAssistantImpl(ChatroomFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void scrollToTop() {
        // Nothing to do
    }

    @Override
    public void closeLeftDrawer() {
        mFragment.closeDrawer(GravityCompat.START);
    }

    @Override
    public void showVisitorFragment() {
        // Nothing to do
    }

    @Override
    public void showChatroomFragment() {
        // Nothing to do -- we're already here!
    }

    @Override
    public void showHintFragment() {
        // Nothing to do
    }

    @Override
    public Rect getPeekFrameForActionBar() {
        Toolbar mToolbar = (Toolbar) mFragment.getActivity().findViewById(R.id.toolbar);
        final View parent = mFragment.getView();
        // Spans 100dp to 50dp in from the right edge and 50dp down from the top; e.g. a
        // 1080px-wide view where 50dp is 150px gives left 780, top 0, right 930, bottom 150.
        return new Rect(parent.getWidth() - (int) Util.dpToPx(100), 0,
                parent.getWidth() - (int) Util.dpToPx(50), (int) Util.dpToPx(50));
    }

    @Override
    public void tapRow(int position, boolean slightMovement) {
    }

}
