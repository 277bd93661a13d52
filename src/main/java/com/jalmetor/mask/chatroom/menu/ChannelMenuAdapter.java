/*
 * Base for per-channel menus. It adds a purpose header type, filled from the channel selected in
 * ChatroomChannelCoordinator. It also adds a modifying mode in which the ID_MODIFY_CHANNEL row
 * shows an edit button, plus a delete button when the current user created the channel.
 * setModifyingChannel redraws the list so configureRow can switch the buttons and the progress
 * state. Subclasses supply the items and the text shown for an empty purpose.
 */
package com.jalmetor.mask.chatroom.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.objects.TempChannel;

public abstract class ChannelMenuAdapter extends BaseMenuAdapter {
    static final int ID_MODIFY_CHANNEL = 100;
    static final int ID_EDIT_CHANNEL = 101;
    static final int ID_DELETE_CHANNEL = 102;
    /**
     * Equals 2, matching the one extra type reported by getAdditionalViewTypeCount.
     */
    static final int VIEW_TYPE_ITEM_PURPOSE = BaseMenuAdapter.VIEW_TYPE_LAST + 1;

    long mCurrentChannelId;
    boolean mModifyingChannel;

    private View.OnClickListener mSubItemClickListener;

    private static class PurposeViewHolder {
        TextView mPurpose;

        PurposeViewHolder(TextView purpose) {
            mPurpose = purpose;
        }
    }

    ChannelMenuAdapter(Context context, View.OnClickListener listener) {
        super(context);
        refreshMenuItems();
        mSubItemClickListener = listener;
    }

    public void setModifyingChannel(boolean modifying) {
        mModifyingChannel = modifying;
        notifyDataSetChanged();
    }

    public boolean isModifyingChannel() {
        return mModifyingChannel;
    }

    @Override
    public View getView(int position, View inView, ViewGroup parent) {
        // The base class builds headers and rows, so only the purpose type reaches the code below.
        View outView = super.getView(position, inView, parent);
        if (outView != null) return outView;

        outView = inView;
        final int type = getItemViewType(position);

        if (outView == null) {
            switch (type) {
                case VIEW_TYPE_ITEM_PURPOSE:
                    outView = View.inflate(getContext(), R.layout.chatroom_menu_purpose_header, null);
                    outView.setTag(new PurposeViewHolder((TextView) outView.findViewById(R.id.purpose)));
                    break;
            }
        }

        switch (type) {
            case VIEW_TYPE_ITEM_PURPOSE:
                configurePurposeHeader(outView);
                break;
        }

        return outView;
    }

    private void configurePurposeHeader(View view) {
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // TextUtils.isEmpty treats null and "" alike, so both show the subclass's empty purpose
        // string. A selected channel must exist, since its field is read directly.
        String text = TextUtils.isEmpty(channel.mPurpose) ? getEmptyPurposeString() : channel.mPurpose;
        PurposeViewHolder holder = (PurposeViewHolder) view.getTag();
        holder.mPurpose.setText(text);
    }

    @Override
    View createRow() {
        View rowView = super.createRow();

        ChatroomMenuRowViewHolder holder = (ChatroomMenuRowViewHolder) rowView.getTag();
        // Edit and delete share the constructor's listener, attached once when a row is created.
        holder.mEditButton.setOnClickListener(mSubItemClickListener);
        holder.mDeleteButton.setOnClickListener(mSubItemClickListener);

        return rowView;
    }

    @Override
    void configureRow(MenuItem item, View view) {
        super.configureRow(item, view);
        ChatroomMenuRowViewHolder holder = (ChatroomMenuRowViewHolder) view.getTag();

        // Outside modifying mode the modify row never shows progress, even if its identifier is
        // pending.
        if (item.mIdentifier == ID_MODIFY_CHANNEL && !mModifyingChannel) {
            holder.mProgressBar.setVisibility(View.GONE);
            ((View) holder.mProgressBar.getParent()).setVisibility(holder.mProgressBar.getVisibility());
        }

        // The edit button is shown only on the modify row while modifying.
        boolean showDoneButton = mModifyingChannel && item.mIdentifier == ID_MODIFY_CHANNEL;
        holder.mEditButton.setVisibility(showDoneButton ? View.VISIBLE : View.GONE);

        View deleteButtonParent = (View) holder.mDeleteButton.getParent();
        ViewGroup.LayoutParams params = deleteButtonParent.getLayoutParams();

        // While a call is pending, the delete container keeps a 40dp width and its visibility is
        // left unchanged.
        if (isNetworkActionPending(item.mIdentifier)) {
            params.width = (int) Util.dpToPx(40.f);
        } else {
            // Example: while modifying, on the modify row, if the current user created the channel
            // the width is 40dp and delete is VISIBLE; for any other user the width is 0 and
            // delete is INVISIBLE. When not modifying, or on another row, the width follows the
            // creator check and delete is GONE.
            boolean showDeleteButton = ChatroomChannelCoordinator.getInstance().getSelectedChannel().mCreatorId == AccountManager.getInstance().getEntityId();
            params.width = (int) Util.dpToPx(showDeleteButton ? 40.f : 0);
            holder.mDeleteButton.setVisibility(showDoneButton ? (showDeleteButton ? View.VISIBLE : View.INVISIBLE) : View.GONE);
            deleteButtonParent.setVisibility(holder.mDeleteButton.getVisibility());
        }

        // Applied in both branches so a recycled row does not keep the width from an earlier item.
        deleteButtonParent.setLayoutParams(params);
    }

    @Override
    int getAdditionalViewTypeCount() {
        return 1;
    }

    /**
     * Text for the purpose header when the selected channel's purpose is null or empty.
     */
    protected abstract String getEmptyPurposeString();
}
