/*
 * Feeds a wrapping chip-style picker: each selected TempAnonymousEntity is a chip with image, name
 * and remove button, followed by one extra text-input row. getCount adds that row and
 * getItemViewType places it right after the last entity. Typed text, desired focus and a
 * pending-deletion highlight are kept in fields. Each getView bind reapplies them, so they survive
 * view recycling and notifyDataSetChanged. Callers read and control the input through
 * isInputEmpty, getInputText, clearInputText and the focus methods, and mark a chip for deletion
 * with setPendingDeletionPosition.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.jalmetor.library.core.views.WrappableView;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.views.TypefacedEditText;
import com.jalmetor.mask.views.interfaces.DeleteKeyListener;
import com.jalmetor.mask.widgets.RequestListenerAdapter;
import com.jalmetor.mask.widgets.TextWatcherAdapter;

import java.util.List;

public class MultiEntityWrapperViewAdapter extends ArrayAdapter<TempAnonymousEntity> {
    /**
     * Shared by every chip's remove button; the button's tag carries the chip position.
     */
    private View.OnClickListener mSubItemClickListener;
    /**
     * Receives both text changes and delete-key presses from the input row.
     */
    private EmptyViewContentChangeListener mEmptyContentChangeListener;

    /**
     * The input row last bound by getView; stays null until that row has been bound once.
     */
    private TextView mInputView;
    /**
     * -1 means no chip is marked; setPendingDeletionPosition ignores negative values.
     */
    private int mPendingDeletionPosition = -1;

    /**
     * Focus the input row should have; getView applies it on each bind of that row.
     */
    private boolean mShouldInputViewHaveFocus;
    /**
     * Text to put back into the input row when it is rebound or rebuilt, so typing is not lost.
     */
    private String mLastRecordedInput = "";

    /**
     * These values must stay in the range 0 to getViewTypeCount() - 1.
     */
    private static final int EMPTY_VIEW_TYPE = 0, POPULATED_VIEW_TYPE = 1;
    public MultiEntityWrapperViewAdapter(Context context,
                                         List<TempAnonymousEntity> objects,
                                         EmptyViewContentChangeListener emptyViewContentChangeListener,
                                         View.OnClickListener subItemClickListener) {
        // Resource id 0 because getView inflates its own layouts and never uses ArrayAdapter's
        // default view creation.
        super(context, 0, objects);
        mEmptyContentChangeListener = emptyViewContentChangeListener;
        mSubItemClickListener = subItemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        if (convertView == null) {
            if (viewType == EMPTY_VIEW_TYPE) {
                convertView = View.inflate(getContext(), R.layout.multi_entity_selector_wrapper_empty_item, null);
                // The input row spans the full width at a fixed 30dp height. Passing viewType lets
                // WrappableView tell the input apart from chips.
                convertView.setLayoutParams(new WrappableView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) Util.dpToPx(30),
                        viewType));
                // The empty-item layout's root must be a TypefacedEditText, or this cast fails.
                TypefacedEditText textView = (TypefacedEditText) convertView;
                textView.addTextChangedListener(mEmptyContentChangeListener);
                textView.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mLastRecordedInput = s.toString();
                    }
                });
                // Delete-key presses are forwarded separately from text changes.
                textView.setDeleteKeyListener(mEmptyContentChangeListener);
            } else {
                convertView = View.inflate(getContext(), R.layout.multi_entity_selector_wrapper_populated_item, null);
                convertView.setLayoutParams(new WrappableView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        viewType));
                ViewHolder holder = new ViewHolder((ImageView) convertView.findViewById(R.id.image),
                        (TextView) convertView.findViewById(R.id.name),
                        (ImageView) convertView.findViewById(R.id.bttn_remove));
                holder.mRemoveButton.setOnClickListener(mSubItemClickListener);
                convertView.setTag(holder);
            }
        }

        if (viewType == EMPTY_VIEW_TYPE) {
            mInputView = (EditText)convertView;
            // setText is skipped when the text already matches, so TextWatchers are not fired
            // again for an unchanged value.
            if (!mInputView.getText().toString().equals(mLastRecordedInput)) {
                mInputView.setText(mLastRecordedInput);
            }

            // Requests or clears focus only when the actual state differs from the stored one.
            if (mShouldInputViewHaveFocus && !mInputView.hasFocus()) {
                mInputView.requestFocus();
            } else if (!mShouldInputViewHaveFocus && mInputView.hasFocus()) {
                mInputView.clearFocus();
            }
        } else {
            TempAnonymousEntity model = getItem(position);
            // The activated state marks the chip currently pending deletion.
            convertView.setActivated(mPendingDeletionPosition == position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            GlideApp.with(getContext()).asBitmap()
                    .load(Constants.mediaUrl("https://cdn.example/mask/") + model.mImage)
                    .placeholder(R.drawable.mask_stock_photo)
                    .roundedCenterCrop(12.5f)
                    .listener(new RequestListenerAdapter<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e,
                                                    Object model,
                                                    Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            // Returning true marks the failure as handled, so Glide does not call
                            // the target's failure handling and the placeholder stays.
                            return true;
                        }
                    })
                    .into(holder.mImage);

            // Name width is what remains of the parent's inner width after the image and remove
            // button with their margins. For example 400 px minus 16+16 padding is 368, minus a 40
            // px image with 8+8 margins is 312, minus a 24 px button with 4+4 margins leaves 280
            // px.
            int remainingWidth = parent.getMeasuredWidth() - parent.getPaddingEnd() - parent.getPaddingStart();
            ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams)holder.mImage.getLayoutParams();
            ViewGroup.MarginLayoutParams removeLayoutParams = (ViewGroup.MarginLayoutParams)holder.mRemoveButton.getLayoutParams();

            remainingWidth -= (imageLayoutParams.width + imageLayoutParams.getMarginStart() + imageLayoutParams.getMarginEnd());
            remainingWidth -= (removeLayoutParams.width + removeLayoutParams.getMarginStart() + removeLayoutParams.getMarginEnd());

            CharSequence name = TextUtils.ellipsize(model.getUserFriendlyName(),
                    holder.mName.getPaint(), remainingWidth, TextUtils.TruncateAt.END);
            holder.mName.setText(name);
            holder.mRemoveButton.setTag(position);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last entity is the input row.
        return position == super.getCount() ? EMPTY_VIEW_TYPE : POPULATED_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // One more than the entity count, so an empty list still shows the input row.
        return super.getCount() + 1;
    }

    public boolean isInputEmpty() {
        // Reports empty before any input row has been bound.
        return !(mInputView != null && mInputView.length() > 0);
    }

    public String getInputText() {
        return mInputView == null ? "" : mInputView.getText().toString();
    }

    public void clearInputText() {
        // Clears only non-empty text, so an empty field does not fire its watchers.
        if (mInputView != null && mInputView.length() > 0) {
            mInputView.setText("");
        }
    }

    public void restoreInputFocus() {
        // Focus is requested only on an attached view. The flag is set in every case, so the next
        // bind applies it.
        if (mInputView != null && mInputView.getParent() != null) {
            mInputView.requestFocus();
        }
        mShouldInputViewHaveFocus = true;
    }

    public void retainCurrentInputFocus() {
        // Snapshots the current focus before a refresh so the rebind keeps it instead of forcing a
        // stale value.
        mShouldInputViewHaveFocus = isInputFocused();
    }

    public boolean isInputFocused() {
        return mInputView != null && mInputView.hasFocus();
    }

    public void setPendingDeletionPosition(int position) {
        if (position < 0) {
            return;
        }

        // Redraws only when the marked chip changes.
        boolean update = position != mPendingDeletionPosition;
        mPendingDeletionPosition = position;
        if (update) {
            notifyDataSetChanged();
        }
    }

    public void removePendingDeletionPosition() {
        // Redraws only if a chip was marked before.
        boolean update = mPendingDeletionPosition != -1;
        mPendingDeletionPosition = -1;
        if (update) {
            notifyDataSetChanged();
        }
    }

    public int getPendingDeletionPosition() {
        return mPendingDeletionPosition;
    }

    public boolean isPendingDeletionPositionSet() {
        return mPendingDeletionPosition != -1;
    }

    public static class ViewHolder {
        public ImageView mImage;
        public TextView mName;
        public ImageView mRemoveButton;

        public ViewHolder(ImageView image, TextView name, ImageView removeButton) {
            this.mImage = image;
            this.mName = name;
            this.mRemoveButton = removeButton;
        }
    }

    /**
     * Single callback type for both text edits and the delete key on the input row.
     */
    public static abstract class EmptyViewContentChangeListener extends TextWatcherAdapter
            implements DeleteKeyListener {}
}
