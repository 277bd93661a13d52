/*
 * Base CursorAdapter for channel rows. newView inflates the layout, asks the subclass for a
 * ViewHolder, stores it as the view's tag and computes the small-text baseline shift once.
 * bindView resolves the row's Channel through retrieveChannel, which builds each Channel from the
 * cursor and caches it by global id until swapCursor clears the cache. It then loads the avatar
 * with Glide and builds a styled title with an optional invite prefix and access-lock suffix. The
 * display-active flag is read from preferences at construction and on every cursor swap.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.views.CircleIndicator;
import com.jalmetor.mask.views.style.BaselineShiftSpan;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseChannelAdapter extends CursorAdapter {

    /**
     * Layout inflated for every new row in newView.
     */
    private int mLayoutResource;
    /**
     * Whether the view holder is stored with {@link View#setTag(int, Object)} rather than
     * {@link View#setTag(Object)}.
     */
    private boolean mStoreViewHolderWithId;
    /**
     * Keyed by the row's global_id column value and filled lazily by retrieveChannel, so each
     * channel is built from the cursor at most once per cursor.
     */
    private Map<Long, Channel> mChannelCache;
    /**
     * Boxed so that null can mean not yet computed; the first newView fills it in before any
     * bindView uses it for the invite prefix.
     */
    protected Float mBaselineAdjustment = null;
    protected DatabaseManager mDbManager;
    protected ChatHelper.IconSpanGenerator mIconGenerator;
    /**
     * Read from the display_active_status preference, defaulting to true; this class only stores
     * it for subclasses.
     */
    protected boolean mDisplayActiveStatus;

    public BaseChannelAdapter(Context context, int layoutResource, Cursor cursor) {
        super(context, cursor, 0);
        mLayoutResource = layoutResource;
        mDbManager = DatabaseManager.getInstance();
        // Passes false so construction reads the preference without requesting a refresh.
        updateDisplayActiveStatus(false);
        mIconGenerator = new ChatHelper.IconSpanGenerator(context);
        mChannelCache = new HashMap<>();
    }

    /**
     * The returned holder's mTitle must be non-null, because the first newView passes it to
     * calculateBaselineAdjustment.
     */
    protected abstract ViewHolder createViewHolder(View view);

    /**
     * Computes the vertical shift needed to align 10sp text with the title's text size.
     */
    protected void calculateBaselineAdjustment(TextView textViewTitle) {
        // Kept in pixels so it can be restored exactly with COMPLEX_UNIT_PX, while the temporary
        // 10 is in sp.
        float oldTextSize = textViewTitle.getTextSize();
        Paint.FontMetrics originalFontMetrics = textViewTitle.getPaint().getFontMetrics();
        float titleHalfHeight = (originalFontMetrics.bottom - originalFontMetrics.top) / 2;
        textViewTitle.setTextSize(10f);
        Paint.FontMetrics smallerFontMetrics = textViewTitle.getPaint().getFontMetrics();
        float heightTen = (smallerFontMetrics.bottom - smallerFontMetrics.top) / 2;
        // The shift is half the gap between the two half-heights. For example, a title half-height
        // of 12px and a 10sp half-height of 8px give (8 - 12) / 2 = -2px.
        mBaselineAdjustment = (heightTen - titleHalfHeight) / 2;
        // Restores the size because the measured view is a live row title.
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldTextSize);
    }

    /**
     * Call this before rows are created, because newView and getViewHolder both read the same
     * flag.
     */
    protected void setViewHolderTagMethod(boolean storeViewHolderWithId) {
        mStoreViewHolderWithId = storeViewHolderWithId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // As the cursor is what determines positions, any old cached lookups are obsolete
        updateDisplayActiveStatus(false);
        // Cached channels are tied to the old cursor's rows, so the cache is emptied before the
        // new cursor is installed.
        mChannelCache.clear();
        return super.swapCursor(cursor);
    }

    /**
     * Rereads the preference; passing true also calls notifyDataSetChanged so visible rows are
     * rebound with the new value.
     */
    public void updateDisplayActiveStatus(boolean updateViews) {
        mDisplayActiveStatus = Application.get().getPreferences()
                .getBoolean("display_active_status", true);
        if (updateViews) {
            notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(final Context context, Cursor cursor, final ViewGroup parent) {
        View newChannelView = View.inflate(context, mLayoutResource, null);
        ViewHolder viewHolder = createViewHolder(newChannelView);
        // Calculate the mini-font vertical adjustment once a title view is available
        if (mBaselineAdjustment == null) {
            // Runs only for the first row built, since the result is kept in the field.
            calculateBaselineAdjustment(viewHolder.mTitle);
        }
        // Chooses the storage that getViewHolder will read back.
        if (mStoreViewHolderWithId) {
            newChannelView.setTag(R.id.view_tag_retainer, viewHolder);
        } else {
            newChannelView.setTag(viewHolder);
        }
        // The plain tag is set in both modes, and bindView reads the holder back with getTag().
        newChannelView.setTag(viewHolder);
        return newChannelView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter has already moved the cursor to this row; retrieveChannel moves it and
        // puts it back.
        Channel channel = retrieveChannel(cursor.getPosition());
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // STANDARD channels get a rounded-square avatar with a 5dp radius; every other type gets
        // an oval with 20.
        boolean isGroupChannel = channel.getChannelType() == Constants.ChannelType.STANDARD;

        viewHolder.mAvatar.setOval(!isGroupChannel);

        float cornerRadius = isGroupChannel ? 5f : 20f;
        viewHolder.mAvatar.setCornerRadius(Util.dpToPx(cornerRadius));

        String channelImage = channel.getImage();
        // The channel's image name is appended to the media base path. The placeholder depends on
        // whether the place is an Anywhere place.
        GlideApp.with(context)
                .asBitmap()
                .load(Constants.mediaUrl("https://cdn.example/mask/") + channelImage)
                .placeholder(isGroupChannel ? getStockChannelImageResource(channel.getPlaceIdentifier())
                        : R.drawable.mask_stock_photo)
                .roundedCenterCrop(cornerRadius)
                .into(viewHolder.mAvatar);
        String title = ChannelHelper.getDisplayName(channel);
        SpannableStringBuilder titleStringBuilder = new SpannableStringBuilder(title);
        // Invite should be displayed as a prefix
        if (channel.getSubscriptionState() == Constants.CHANNEL_SUBSCRIPTION_STATE_INVITED) {
            String invite = context.getString(R.string.invited_capitalized);
            // Inserting shifts the title right. The three spans cover 0 to invite.length(), so the
            // trailing space stays unstyled; for a 7-character prefix they cover 0–7 and the title
            // starts at index 8.
            titleStringBuilder.insert(0, invite + " ");
            titleStringBuilder.setSpan(new ForegroundColorSpan(
                    mIconGenerator.getActionBarItemColor()), 0, invite.length(), 0);
            titleStringBuilder.setSpan(new AbsoluteSizeSpan(10, true),
                    0, invite.length(), 0);
            // mBaselineAdjustment is set here because newView computes it before any view is
            // bound.
            titleStringBuilder.setSpan(new BaselineShiftSpan(mBaselineAdjustment), 0, invite.length(), 0);
        }
        // If we are a non-Anywhere channel, the access type should be displayed as a suffix
        if (channel.getChannelType() == Constants.ChannelType.STANDARD
                && !PlaceHelper.isAnywherePlaceIdentifier(channel.getPlaceIdentifier())) {
            // The lock is appended at the current end, after any invite prefix and the full title.
            mIconGenerator.addAccessTypeLock(titleStringBuilder, context, channel.getAccessType(),
                    titleStringBuilder.length());
        }
        viewHolder.mTitle.setText(titleStringBuilder);
    }

    /**
     * Retrieve the channel at the specified position, caching it by its global id.
     */
    public Channel retrieveChannel(int position) {
        Channel channel;
        Cursor currentCursor = getCursor();
        // The cursor is shared with the adapter, so its position is saved and restored at the end,
        // leaving callers like bindView on their own row.
        int oldPosition = currentCursor.getPosition();
        currentCursor.moveToPosition(position);
        // The cursor must contain a global_id column; its value is the cache key.
        long mChannelGlobalId = currentCursor.getLong(currentCursor.getColumnIndex("global_id"));
        channel = mChannelCache.get(mChannelGlobalId);
        if (channel == null) {
            // On a cache miss the Channel is built from the row the cursor now points at.
            channel = createNewChannel(mDbManager, currentCursor);
            mChannelCache.put(mChannelGlobalId, channel);
        }
        currentCursor.moveToPosition(oldPosition);
        return channel;
    }

    protected Channel createNewChannel(DatabaseManager dbManager, Cursor currentCursor) {
        // Subclasses may override this to build channels differently; the base passes false.
        return new Channel(dbManager, currentCursor, false);
    }

    public ViewHolder getViewHolder(View v) {
        // Reads back the storage chosen by setViewHolderTagMethod.
        return mStoreViewHolderWithId ? (ViewHolder) v.getTag(R.id.view_tag_retainer)
                : (ViewHolder) v.getTag();
    }

    private int getStockChannelImageResource(PlaceIdentifier placeIdentifier) {
        // Anywhere places use the group-chat stock image; all other places use the channel stock
        // image.
        return PlaceHelper.isAnywherePlaceIdentifier(placeIdentifier) ?
                R.drawable.group_chat_stock_image_thumbnail :
                R.drawable.channel_stock_image_thumbnail;
    }

    /**
     * ViewHolder that stores references to the UI objects for a particular channel row
     */
    protected static class ViewHolder {
        /**
         * Only mAvatar and mTitle are used by this class; the other references are left for
         * subclasses to bind.
         */
        RoundedImageView mAvatar;
        CircleIndicator mActiveIndicator;
        TextView mTitle;
        TextView mContent;
        TextView mDate;
        TextView mCounter;

        ViewHolder(RoundedImageView avatar, CircleIndicator activeIndicator, TextView title,
                     TextView content, TextView date, TextView counter
        ) {
            mAvatar = avatar;
            mActiveIndicator = activeIndicator;
            mTitle = title;
            mContent = content;
            mDate = date;
            mCounter = counter;
        }
    }

}
