/*
 * Base fragment for a list of the user's own channels, with per-row edit and delete actions;
 * subclasses supply the title and text resources. A single click listener routes row sub-views by
 * id. Edit opens ModifyChannelActivity with a TempChannel copy. Delete asks for confirmation and
 * then calls the server, showing a spinner on the row if it is visible.
 * mNetworkOperationInProgress blocks a second delete until the response arrives. The second
 * empty-view subtitle depends on whether a search query is active and is refreshed after each load
 * or reset.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.BulkChannelModificationAdapter.RowStackViewHolder;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

public abstract class BaseCreatedChannelsFragment extends BulkChannelModificationFragment {

    /**
     * Created lazily in getAdapter; the click handlers use it to map a row position to its
     * Channel.
     */
    MyChannelsAdapter mAdapter;
    /**
     * Kept from configureEmptyView so later loads can change its text.
     */
    TextView mEmptyViewSubtitleTwo;
    /**
     * True from the delete request until either callback runs; while it is set, delete clicks only
     * show a toast.
     */
    boolean mNetworkOperationInProgress;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the subclass's title resource.
        getActivity().setTitle(getTitle());
    }

    protected abstract int getTitle();

    protected abstract int getQueryHintString();

    protected abstract int getFirstSubtitleForEmptyView();

    /**
     * isFiltered is true when the current search query is non-empty.
     */
    protected abstract int getSecondSubtitleForEmptyView(boolean isFiltered);

    protected abstract int getDeleteChannelTitle();

    protected abstract int getDeleteChannelDescription();

    protected abstract int getDeletionErrorString();

    protected abstract int getNeedMoreTimeForChangesString();

    @Override
    void configureEmptyView(ImageView emptyViewImage, TextView emptyViewSubtitleOne,
                            TextView emptyViewSubtitleTwo) {
        // Values are read by index in the same order as this attribute array; the default 0 is
        // used when the theme lacks one.
        TypedArray attrsArray = getActivity().getTheme().obtainStyledAttributes(
                new int[]{ R.attr.channelsEmptyIcon, R.attr.textColorTierThree, R.attr.textColorTierFour});
        emptyViewImage.setImageResource(attrsArray.getResourceId(0, 0));
        emptyViewSubtitleOne.setTextColor(attrsArray.getColor(1, 0));
        emptyViewSubtitleOne.setText(getFirstSubtitleForEmptyView());
        mEmptyViewSubtitleTwo = emptyViewSubtitleTwo;
        emptyViewSubtitleTwo.setTextColor(attrsArray.getColor(2, 0));
        // Forced, so the subtitle is set regardless of the empty view's current visibility.
        updateEmptyViewSubtitlesIfNeeded(true);
        // Released only after all three values have been read.
        attrsArray.recycle();
    }

    /**
     * Updates the second empty view subtitle when forced or when the empty view is visible.
     */
    private void updateEmptyViewSubtitlesIfNeeded(boolean forceUpdate) {
        // Needs mListView to have an empty view and configureEmptyView to have already set
        // mEmptyViewSubtitleTwo.
        if (forceUpdate || mListView.getEmptyView().getVisibility() == View.VISIBLE) {
            mEmptyViewSubtitleTwo.setText(getSecondSubtitleForEmptyView(
                    !TextUtils.isEmpty(getCurrentQuery())));
        }
    }

    /**
     * Shared by the sub-views of every row; clicks on any other id are ignored.
     */
    private View.OnClickListener mChannelListSubItemClickListener = new View.OnClickListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bttn_left:
                    onLeftButtonClicked(v);
                    break;
                case R.id.bttn_right:
                    onRightButtonClicked(v);
                    break;
                case R.id.main_row:
                    onRowClicked(v);
                    break;
            }
        }
    };

    private void onLeftButtonClicked(View button) {
        // The button's tag must be an Integer row position, since it is unboxed directly.
        int position = (int) button.getTag();
        Channel channel = mAdapter.retrieveChannel(position);
        // Wraps the channel in a TempChannel to pass it as the prepopulated-data extra.
        launchModifyChannel(new TempChannel(channel));
    }

    private void launchModifyChannel(TempChannel tempChannel) {
        startActivity(new Intent(getActivity(), ModifyChannelActivity.class)
                .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", tempChannel));
    }

    private void onRightButtonClicked(View button) {
        // Only one deletion can run at a time.
        if (mNetworkOperationInProgress) {
            Toast.makeText(getActivity(), getNeedMoreTimeForChangesString(),
                    Toast.LENGTH_LONG).show();
        } else {
            showDeleteConfirmationDialog(button);
        }
    }

    private void showDeleteConfirmationDialog(final View button) {
        SimpleDialogFragment confirmation = new SimpleDialogFragment();
        confirmation.setTitle(getString(getDeleteChannelTitle()));
        confirmation.setMessage(getString(getDeleteChannelDescription()));
        // The position is read from the button's tag when the user confirms, not when the dialog
        // opens.
        confirmation.setPositiveButton(R.string.bttn_yes, (dialog, which) -> {
            deleteChannelServerSide(button);
        });
        confirmation.setNegativeButton(R.string.bttn_no, null);
        confirmation.show(getFragmentManager(), "DeleteChannelConfirmation");
    }

    private void deleteChannelServerSide(View button) {
        int position = (int) button.getTag();
        final Channel channel = mAdapter.retrieveChannel(position);
        // Null when the row is scrolled out of view; the request still runs, just without a
        // spinner.
        final RowStackViewHolder viewHolder = getViewHolderAssociatedWithPosition(position);
        if (viewHolder != null) {
            viewHolder.mRightIcon.setVisibility(View.INVISIBLE);
            viewHolder.mRightProgressBar.setVisibility(View.VISIBLE);
        }
        // Set before the request, so confirmations that arrive meanwhile are refused.
        mNetworkOperationInProgress = true;
        ChannelRetrofitClient.getInstance().deleteChannel(channel.getGlobalId(),
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Both callbacks clear the flag and swap the spinner back for the icon.
                        mNetworkOperationInProgress = false;
                        if (viewHolder != null) {
                            viewHolder.mRightProgressBar.setVisibility(View.INVISIBLE);
                            viewHolder.mRightIcon.setVisibility(View.VISIBLE);
                        }
                        // On success the chatroom is notified with the channel id and a
                        // TempCheckIn built from the channel's place id and type; the list itself
                        // is not changed here.
                        NotificationRetrofitClient.getInstance().notifyChatroomOfDeletedChannel(
                                channel.getGlobalId(), new TempCheckIn(channel.getPlaceId(),
                                        channel.getPlaceType()));
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                        mNetworkOperationInProgress = false;
                        if (viewHolder != null) {
                            viewHolder.mRightProgressBar.setVisibility(View.INVISIBLE);
                            viewHolder.mRightIcon.setVisibility(View.VISIBLE);
                        }
                        // Status code 53 asks the user to verify their e-mail address
                        if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                        } else {
                            // Uses the application context because the activity may be gone. The
                            // server message is shown if present; otherwise the subclass's error
                            // string is used.
                            Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage) ?
                                            Application.get().getString(getDeletionErrorString()) : errorMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    private RowStackViewHolder getViewHolderAssociatedWithPosition(int position) {
        // List positions count header rows, and child indexes are relative to the first visible
        // row. For example, with one header, position 4 becomes 5; if row 3 is the first visible,
        // the child index is 2.
        int convertedPosition = position + mListView.getHeaderViewsCount();
        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();
        RowStackViewHolder viewHolder = null;
        if (convertedPosition >= firstPosition && convertedPosition <= lastPosition) {
            //get the view in question
            View row = mListView.getChildAt(convertedPosition - firstPosition);
            //add to the viewHolder
            viewHolder = (RowStackViewHolder) row.getTag();
        }
        return viewHolder;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    BulkChannelModificationAdapter getAdapter() {
        if (mAdapter == null) {
            // Starts without a cursor; the loader supplies one later.
            mAdapter = new MyChannelsAdapter(getActivity(), null, mChannelListSubItemClickListener);
        }
        return mAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getQueryHint() {
        return getString(getQueryHintString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Cursor queryForChannels(TempCheckIn currentCheckIn) {
        // Filtered by the current search query and the given check-in.
        return Channel.getMyChannelsCursor(getCurrentQuery(), currentCheckIn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Runs after the superclass has handled the new data, and changes the subtitle only if the
        // empty view is showing.
        super.onLoadFinished(loader, data);
        updateEmptyViewSubtitlesIfNeeded(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Same refresh after the cursor is released.
        super.onLoaderReset(loader);
        updateEmptyViewSubtitlesIfNeeded(false);
    }

    /**
     * Labels the two swipe actions as edit and delete for every row it creates.
     */
    private class MyChannelsAdapter extends BulkChannelModificationAdapter {

        public MyChannelsAdapter(Context context, Cursor c, View.OnClickListener mChannelListSubItemClickListener) {
            super(context, c, mChannelListSubItemClickListener);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = super.newView(context, cursor, parent);
            // getViewHolder honours whichever tag storage the adapter uses.
            RowStackViewHolder rowStackViewHolder = (RowStackViewHolder) getViewHolder(row);
            // SRC_IN tints the whole icon white, whatever the drawable's own colours.
            rowStackViewHolder.mLeftIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            rowStackViewHolder.mLeftIcon.setImageResource(R.drawable.icn_edit_pencil_dark_off);
            rowStackViewHolder.mLeftText.setText(R.string.edit_capitalized);

            rowStackViewHolder.mRightIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            rowStackViewHolder.mRightIcon.setImageResource(R.drawable.icn_delete_trash_dark_off);
            rowStackViewHolder.mRightText.setText(R.string.delete_capitalized);

            return row;
        }

    }

}
