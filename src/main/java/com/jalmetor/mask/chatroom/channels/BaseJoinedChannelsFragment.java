/*
 * Shows the user's invited and joined channels in a swipeable list and lets each row decline an
 * invitation, join a channel or leave it through network requests. Clicks on a row's main part,
 * left button or right button pass through one shared listener to separate handlers, and each
 * handler reads the row's adapter position from the clicked view's tag. Before a request starts,
 * prepareForChange swaps the button icon for a progress bar when the row is on screen, records the
 * channel id and sets mNetworkOperationInProgress. handleChangeResponse clears the flag and
 * restores the icon on both success and failure. While a request is in flight no new change can
 * start, and the recorded ids are passed to every later channel query.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseJoinedChannelsFragment extends BulkChannelModificationFragment {

    /**
     * Created lazily by getAdapter and used by the click handlers to map a tagged position back to
     * its Channel.
     */
    ChannelSubscriptionsAdapter mAdapter;
    /**
     * Kept after configureEmptyView so its text can be switched between search and non-search
     * wording whenever a load finishes or resets.
     */
    TextView mEmptyViewSubtitleTwo;
    /**
     * Set in prepareForChange and cleared in handleChangeResponse; while it is true, all three
     * change handlers show a toast and return without sending a request, so at most one change is
     * in flight.
     */
    boolean mNetworkOperationInProgress;

    /**
     * One instance is attached to every row's main part and both buttons, and it dispatches on the
     * view id; a click on any other id does nothing.
     */
    private View.OnClickListener mChannelListSubItemClickListener = v -> {
        int clickedItemId = v.getId();
        switch (clickedItemId) {
            case R.id.main_row:
                onRowClicked(v);
                break;
            case R.id.bttn_left:
                onLeftButtonClicked(v);
                break;
            case R.id.bttn_right:
                onRightButtonClicked(v);
                break;
        }
    };

    /**
     * Global ids of channels changed from this fragment. The code here only adds to it, and the
     * HashSet stores a repeated change once, so every later queryForChannels call receives all
     * channels touched so far.
     */
    Set<Long> mModifiedChannelIds = new HashSet<>();

    /**
     * Each abstract getter returns a resource id that this class turns into text through
     * getString, setText, setTitle or a toast.
     */
    protected abstract int getNeedMoreTimeForChangesString();
    protected abstract int getSecondSubtitleForEmptyView(boolean inSearchMode);
    protected abstract int getFirstSubtitleForEmptyView();

    protected abstract int getLeavePrivateChannelTitle();
    protected abstract int getLeavePrivateChannelDescription();
    protected abstract int getQueryHintString();

    protected abstract int getTitle();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here rather than earlier because it needs the attached activity.
        getActivity().setTitle(getTitle());
    }

    @Override
    void configureEmptyView(ImageView emptyViewImageIcon, TextView emptyViewSubtitleOne, TextView emptyViewSubtitleTwo) {
        // Reads three theme attributes in this order: index 0 is the icon, index 1 the first
        // subtitle colour and index 2 the second; 0 is the fallback when the theme lacks one.
        TypedArray attributes = getActivity().getTheme().obtainStyledAttributes(new int[]  {
                R.attr.channelsEmptyIcon,
                R.attr.textColorTierThree,
                R.attr.textColorTierFour
        });
        emptyViewImageIcon.setImageResource(attributes.getResourceId(0, 0));
        emptyViewSubtitleOne.setTextColor(attributes.getColor(1, 0));
        emptyViewSubtitleOne.setText(getFirstSubtitleForEmptyView());
        this.mEmptyViewSubtitleTwo = emptyViewSubtitleTwo;
        mEmptyViewSubtitleTwo.setTextColor(attributes.getColor(2, 0));
        // Passes true so the second subtitle gets its text now, even before the empty view is
        // visible.
        updateEmptyViewSubtitlesIfNeeded(true);
        // The TypedArray is recycled only after all three values have been read from it.
        attributes.recycle();
    }

    private void updateEmptyViewSubtitlesIfNeeded(boolean updateRegardless) {
        // Unless forced, the text only changes while the empty view is showing. Search mode means
        // a non-empty query: a query of "" gives false, and "abc" gives true.
        if (!updateRegardless && mListView.getEmptyView().getVisibility() != View.VISIBLE) return;
        mEmptyViewSubtitleTwo.setText(getSecondSubtitleForEmptyView(!TextUtils.isEmpty(getCurrentQuery())));
    }

    private void onLeftButtonClicked(View v) {
        declineChannelInvitation(v);
    }

    private void onRightButtonClicked(View v) {
        // The tag holds the cursor position written by the adapter's bindView.
        int position = (Integer) v.getTag();
        Channel channel = mAdapter.retrieveChannel(position);
        // subscription state 2 is a joined channel, access type 3 a private one
        if(channel.getSubscriptionState() == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED){
            if (channel.getAccessType() == Constants.CHANNEL_ACCESS_TYPE_PRIVATE) {
                showLeavePrivateChannelDialog(v);
            } else {
                leaveChannel(v);
            }
        }else{
            // Any other subscription state, including a pending invitation, leads to a join
            // request.
            joinChannel(v);
        }

    }

    private void showLeavePrivateChannelDialog(View v) {
        SimpleDialogFragment leavePrivateChannelDialog = new SimpleDialogFragment();
        leavePrivateChannelDialog.setTitle(getString(getLeavePrivateChannelTitle()));
        leavePrivateChannelDialog.setMessage(getString(getLeavePrivateChannelDescription()));
        // The positive button calls leaveChannel with the same button view, so the tag and the
        // in-progress flag are read again at confirmation time. The negative button only closes
        // the dialog.
        leavePrivateChannelDialog.setPositiveButton(R.string.bttn_yes, (dialog, which) -> leaveChannel(v));
        leavePrivateChannelDialog.setNegativeButton(R.string.bttn_no, null);
        leavePrivateChannelDialog.show(getFragmentManager(), "LeavePrivateChannel");
    }

    private void declineChannelInvitation(View view) {
        if(mNetworkOperationInProgress) {
            Toast.makeText(getActivity(), getNeedMoreTimeForChangesString(), Toast.LENGTH_LONG).show();
            return;
        }
        int tagIndex = (Integer) view.getTag();
        BulkChannelModificationAdapter.RowStackViewHolder onScreenHolder = getViewHolderAssociatedWithPosition(tagIndex);
        Channel channel = mAdapter.retrieveChannel(tagIndex);
        // A decline uses the left button's icon and progress bar.
        prepareForChange(onScreenHolder.mLeftIcon, onScreenHolder.mLeftProgressBar, channel.getGlobalId());
        // Both callbacks restore the same views; a failure also reports the error.
        ChannelRetrofitClient.getInstance().declineChannelInvitation(channel.getGlobalId(), new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
            @Override
            public void onSuccess(TempChannel objectReturn) {
                handleChangeResponse(onScreenHolder.mLeftIcon, onScreenHolder.mLeftProgressBar);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg, JSONObject errorObject) {
                handleChangeResponse(onScreenHolder.mLeftIcon, onScreenHolder.mLeftProgressBar);
                handleErrorDisplay(statusCode, errorMsg);
            }
        });
    }

    private void leaveChannel(View view) {
        if(mNetworkOperationInProgress) {
            Toast.makeText(getActivity(), getNeedMoreTimeForChangesString(), Toast.LENGTH_LONG).show();
            return;
        }
        int tagIndex = (Integer) view.getTag();
        BulkChannelModificationAdapter.RowStackViewHolder onScreenHolder = getViewHolderAssociatedWithPosition(tagIndex);
        // The leave dialog may be confirmed after the row has left the screen; then no holder is found.
        View rightIcon = onScreenHolder != null ? onScreenHolder.mRightIcon : null;
        ProgressBar rightProgressBar = onScreenHolder != null ? onScreenHolder.mRightProgressBar : null;
        Channel channel = mAdapter.retrieveChannel(tagIndex);
        // If the row is off screen, both views are null, and prepareForChange and
        // handleChangeResponse then only update the id set and the flag.
        prepareForChange(rightIcon, rightProgressBar, channel.getGlobalId());
        ChannelRetrofitClient.getInstance().unsubscribeFromChannel(channel.getGlobalId(), new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
            @Override
            public void onSuccess(TempChannel objectReturn) {
                handleChangeResponse(rightIcon, rightProgressBar);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg, JSONObject errorObject) {
                handleChangeResponse(rightIcon, rightProgressBar);
                handleErrorDisplay(statusCode, errorMsg);
            }
        });
    }

    private void joinChannel(View view) {
        if(mNetworkOperationInProgress) {
            Toast.makeText(getActivity(), getNeedMoreTimeForChangesString(), Toast.LENGTH_LONG).show();
            return;
        }
        int tagIndex = (Integer) view.getTag();
        BulkChannelModificationAdapter.RowStackViewHolder onScreenHolder = getViewHolderAssociatedWithPosition(tagIndex);
        Channel channel = mAdapter.retrieveChannel(tagIndex);
        // A join uses the right button's views, the same ones a leave uses, because that button
        // toggles between joining and leaving.
        prepareForChange(onScreenHolder.mRightIcon, onScreenHolder.mRightProgressBar, channel.getGlobalId());
        ChannelRetrofitClient.getInstance().subscribeToChannel(channel.getGlobalId(), new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
            @Override
            public void onSuccess(TempChannel objectReturn) {
                handleChangeResponse(onScreenHolder.mRightIcon, onScreenHolder.mRightProgressBar);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg, JSONObject errorObject) {
                handleChangeResponse(onScreenHolder.mRightIcon, onScreenHolder.mRightProgressBar);
                handleErrorDisplay(statusCode, errorMsg);
            }
        });
    }

    /**
     * The first parameter is the icon view. The progress bar is touched only when the icon is
     * non-null, so both must come from the same holder.
     */
    private void prepareForChange(View onScreenHolder, ProgressBar progressBar, long id) {
        if (onScreenHolder != null) {
            onScreenHolder.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // The id is recorded before the request, so it stays in the set whether the request
        // succeeds or fails.
        mModifiedChannelIds.add(id);
        mNetworkOperationInProgress = true;
    }

    private void handleChangeResponse(View iconToShow, ProgressBar progressBar) {
        // The flag is cleared first, even when there are no views to restore.
        mNetworkOperationInProgress = false;
        if (iconToShow != null) {
            progressBar.setVisibility(View.INVISIBLE);
            iconToShow.setVisibility(View.VISIBLE);
        }
    }

    private void handleErrorDisplay(int statusCode, String errorMsg) {
        // 53: the account's e-mail address is not verified yet
        if(ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED){
            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
        }else {
            Toast.makeText(Application.get(), TextUtils.isEmpty(errorMsg) ? Application.get().getString(R.string.error_something_went_wrong_try_again_later) : errorMsg, Toast.LENGTH_LONG).show();
        }
    }


    private BulkChannelModificationAdapter.RowStackViewHolder getViewHolderAssociatedWithPosition(int position) {
        // Converts an adapter position to a list index by adding the header rows. For example,
        // with 1 header and position 4, the index is 5; if rows 3 to 8 are visible, it is in range
        // and child 2 is returned. Outside the range the result is null.
        int visibleRowOffSet = position + mListView.getHeaderViewsCount();
        int rangeStart = mListView.getFirstVisiblePosition();
        int rangeEnd = mListView.getLastVisiblePosition();
        boolean isIndexInRangeOfVisibleRows = visibleRowOffSet >= rangeStart && visibleRowOffSet <= rangeEnd;
        if (isIndexInRangeOfVisibleRows) {
            // getChildAt counts only attached children, starting at the first visible row, so the
            // index is made relative to rangeStart.
            return (BulkChannelModificationAdapter.RowStackViewHolder) mListView.getChildAt(visibleRowOffSet - rangeStart).getTag();
        } else {
            return null;
        }
    }

    @Override
    BulkChannelModificationAdapter getAdapter() {
        if (mAdapter == null) {
            // Created with no cursor, and reused for later calls.
            mAdapter = new ChannelSubscriptionsAdapter(getActivity(), null, mChannelListSubItemClickListener);
        }
        return mAdapter;
    }

    @Override
    String getQueryHint() {
        return getString(getQueryHintString());
    }

    /**
     * Adds the decline label and icon to each row and switches the right button between join and
     * leave according to the channel's subscription state.
     */
    private class ChannelSubscriptionsAdapter extends BulkChannelModificationAdapter {

        public ChannelSubscriptionsAdapter(Context context, Cursor c, View.OnClickListener subItemClickListener) {
            super(context, c,  subItemClickListener);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = super.newView(context, cursor, parent);
            RowStackViewHolder rowAndChildrenViews = (RowStackViewHolder)getViewHolder(row);
            // SRC_IN replaces the drawable's colour with white while keeping its shape.
            rowAndChildrenViews.mLeftIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            rowAndChildrenViews.mLeftIcon.setImageResource(R.drawable.icn_close_ffffff_2px_padding);
            rowAndChildrenViews.mRightIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // The decline label is looked up inside the RowStack's right-hand row.
            TextView leftText = ((TextView) rowAndChildrenViews.mRow.getRightRow().findViewById(R.id.text_left));
            leftText.setText(R.string.decline_capitalized);
            return row;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            Channel channel = retrieveChannel(cursor.getPosition());
            RowStackViewHolder holder = (RowStackViewHolder) getViewHolder(row);
            // subscription state 1 is a pending invitation, which also shows the decline button
            final boolean isInPendingState = channel.getSubscriptionState() == Constants.CHANNEL_SUBSCRIPTION_STATE_INVITED;
            // The reveal offset is 100 dp in the pending state and 50 dp otherwise, converted to
            // pixels by Util.dpToPx.
            holder.mRow.setRevealOffset((int) Util.dpToPx(isInPendingState ? 100 : 50));
            final boolean isSubscribed = channel.getSubscriptionState() == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED;
            holder.mRightIcon.setImageResource(isSubscribed ? R.drawable.checkin_manager_icon_check_out : R.drawable.checkin_manager_icon_check_in);
            holder.mRightText.setText(isSubscribed ? R.string.leave_capitalized : R.string.join_capitalized);
            // The superclass call comes last; it resets icon and progress visibility and writes
            // the position tags that the click handlers read.
            super.bindView(row, context, cursor);
        }
    }

    @Override
    Cursor queryForChannels(TempCheckIn currentCheckIn) {
        // The modified ids are passed to the query as a list, together with the current search
        // text and check-in.
        return Channel.getInvitedAndJoinedChannelsCursor(getCurrentQuery(), currentCheckIn, new ArrayList<>(mModifiedChannelIds));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Passing false means the subtitle is updated only when the new data leaves the empty view
        // showing.
        updateEmptyViewSubtitlesIfNeeded(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        updateEmptyViewSubtitlesIfNeeded(false);
    }

}
