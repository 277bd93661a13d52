/*
 * Binds channel cursor rows into swipeable RowStack views that have left and right action buttons
 * and a drop shadow following the sliding main row. The cursor position of the one row recorded as
 * open is kept in mOpenedRow, and bindView reopens or closes each recycled view to match it. A
 * single caller-supplied click listener serves each row's main part and both buttons, and each
 * button's tag holds its cursor position so the handlers can find the channel. RowStack events are
 * handled internally first and then forwarded to an optional external listener.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.RowStack;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.Channel;

public class BulkChannelModificationAdapter extends BaseChannelAdapter  {

    /**
     * Set through setDragToStopListener; while it is null, events are not forwarded.
     */
    private RowStack.RowStackStateListener mExternalRowStackStateListener;
    private View.OnClickListener mSubItemClickListener;

    /**
     * -1 means no row is recorded as open.
     */
    private int mOpenedRow = -1;

    BulkChannelModificationAdapter(Context context, Cursor c, View.OnClickListener subItemClickListener) {
        super(context, R.layout.channel_list_row_stack_item, c);
        mSubItemClickListener = subItemClickListener;
        setViewHolderTagMethod(true);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new RowStackViewHolder((RowStack) view.findViewById(R.id.row),
                (RoundedImageView)view.findViewById(R.id.avatar),
                (TextView)view.findViewById(R.id.title),
                (TextView)view.findViewById(R.id.content),
                view.findViewById(R.id.bttn_left),
                (ImageView)view.findViewById(R.id.icn_left),
                (ProgressBar)view.findViewById(R.id.progress_left),
                (TextView)view.findViewById(R.id.text_left),
                view.findViewById(R.id.bttn_right),
                (ImageView)view.findViewById(R.id.icn_right),
                (ProgressBar)view.findViewById(R.id.progress_right),
                (TextView)view.findViewById(R.id.text_right),
                view.findViewById(R.id.dropshadow_right));
    }

    // Tracks the opened row, moves the drop shadow while dragging and forwards events to the external listener
    private RowStack.RowStackStateListener mInternalRowStackStateListener = new RowStack.RowStackStateListener() {
        @Override
        public void onDrag(RowStack rowStack, float vX, float vY) {
            if(mExternalRowStackStateListener != null) {
                mExternalRowStackStateListener.onDrag(rowStack, vX, vY);
            }
            // Places the shadow at the main row's translated right edge. For example, right 1080
            // with translationX -300 gives 780; with the shadow's left at 1080, its translationX
            // becomes -300.
            int dropShadowOffset = (int) (rowStack.getMainRow().getRight() + rowStack.getMainRow().getTranslationX());
            View dropShadow = ((RowStackViewHolder)getViewHolder(rowStack)).mDropShadow;
            dropShadow.setTranslationX(dropShadowOffset - dropShadow.getLeft());
        }
        @Override
        public void onDragEnded(RowStack rowStack) {
            if(mExternalRowStackStateListener != null) {
                mExternalRowStackStateListener.onDragEnded(rowStack);
            }
        }
        @Override
        public void onDragStarted(RowStack rowStack) {
            if(mExternalRowStackStateListener != null) {
                mExternalRowStackStateListener.onDragStarted(rowStack);
            }
        }
        @Override
        public void onRowStackStateChanged(RowStack rowStack, int gravity, boolean isOpen) {
            // The record updates only when no row is open or when the event comes from the open
            // row; closing that row sets it back to -1.
            if(mOpenedRow == -1 || mOpenedRow == getViewPosition(rowStack)) {
                setOpenedRow(isOpen ? getViewPosition(rowStack) : -1);
            }
            if(mExternalRowStackStateListener != null) {
                mExternalRowStackStateListener.onRowStackStateChanged(rowStack, gravity, isOpen);
            }
        }
    };

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = super.newView(context, cursor, parent);
        RowStackViewHolder rowAndChildrenViews = (RowStackViewHolder)getViewHolder(row);
        // Listeners and layout params are set once per new view, and recycled views keep them.
        rowAndChildrenViews.mRow.setRowStackStateListener(mInternalRowStackStateListener);
        rowAndChildrenViews.mRow.getMainRow().setOnClickListener(mSubItemClickListener);
        View contentContainer = rowAndChildrenViews.mContent;
        ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
        // With wrap_content height, the purpose text can set the row's height.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentContainer.setLayoutParams(params);
        rowAndChildrenViews.mLeftButton.setOnClickListener(mSubItemClickListener);
        rowAndChildrenViews.mRightButton.setOnClickListener(mSubItemClickListener);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        super.bindView(row, context, cursor);
        int cursorIndex = cursor.getPosition();
        Channel channel = retrieveChannel(cursor.getPosition());
        RowStackViewHolder rowAndChildrenViews = (RowStackViewHolder)getViewHolder(row);
        rowAndChildrenViews.mContent.setText(channel.getPurpose());
        // The position is stored under view_tag_data_id and rewritten on every bind, so a recycled
        // view reports its current position to getViewPosition.
        rowAndChildrenViews.mRow.setTag(R.id.view_tag_data_id, cursor.getPosition());
        // A recycled view bound at the open position is reopened, and its shadow is realigned the
        // same way onDrag does it.
        if(mOpenedRow == cursorIndex) {
            rowAndChildrenViews.mRow.openRightRow();
            View mainRow = rowAndChildrenViews.mRow.getMainRow();
            int dropShadowOffset = (int) (mainRow.getRight() + mainRow.getTranslationX());
            rowAndChildrenViews.mDropShadow.setTranslationX(dropShadowOffset - rowAndChildrenViews.mDropShadow.getLeft());
        } else if(mOpenedRow != cursorIndex && rowAndChildrenViews.mRow.isRightRowShowing()) {
            // Closes a view left open by an earlier binding to another position.
            rowAndChildrenViews.mRow.closeRightRow();
        }
        // Resets icons and progress bars so a recycled view does not keep a spinner from a request
        // made on another row.
        rowAndChildrenViews.mLeftIcon.setVisibility(View.VISIBLE);
        rowAndChildrenViews.mLeftProgressBar.setVisibility(View.INVISIBLE);
        rowAndChildrenViews.mLeftButton.setTag(cursorIndex);
        rowAndChildrenViews.mRightIcon.setVisibility(View.VISIBLE);
        rowAndChildrenViews.mRightProgressBar.setVisibility(View.INVISIBLE);
        rowAndChildrenViews.mRightButton.setTag(cursorIndex);
    }

    public int getViewPosition(View row) {
        // Reads the position that bindView stored on the RowStack.
        return (Integer) row.getTag(R.id.view_tag_data_id);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setDragToStopListener(RowStack.RowStackStateListener dragToStopListener) {
        mExternalRowStackStateListener = dragToStopListener;
    }

    public void setOpenedRow(int openedRow) {
        this.mOpenedRow = openedRow;
    }

    public void clearOpenedRow() {
        setOpenedRow(-1);
    }

    public int getOpenedRow() {
        return mOpenedRow;
    }

    /**
     * Extends the base holder with the RowStack, both button groups and the drop shadow. The base
     * holder receives the avatar, title and content, and null for its other slots.
     */
    class RowStackViewHolder extends ViewHolder {

        RowStack mRow;
        View mLeftButton;
        ImageView mLeftIcon;
        ProgressBar mLeftProgressBar;
        TextView mLeftText;
        View mRightButton;
        ImageView mRightIcon;
        ProgressBar mRightProgressBar;
        TextView mRightText;
        View mDropShadow;

        RowStackViewHolder(RowStack row, RoundedImageView avatar,
                           TextView title, TextView content,
                           View leftButton, ImageView leftIcon, ProgressBar leftProgress, TextView leftText,
                           View rightButton, ImageView rightIcon, ProgressBar rightProgress, TextView rightText,
                           View dropShadow) {
            super(avatar, null, title, content, null, null);
            mRow = row;
            mLeftButton = leftButton;
            mLeftIcon = leftIcon;
            mLeftProgressBar = leftProgress;
            mLeftText = leftText;
            mRightButton = rightButton;
            mRightIcon = rightIcon;
            mRightProgressBar = rightProgress;
            mRightText = rightText;
            mDropShadow = dropShadow;
        }
    }

}
