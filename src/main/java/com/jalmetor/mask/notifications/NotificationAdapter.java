/*
 * Renders a cursor of notifications as list rows, building each row's AppNotification once per
 * cursor key and caching it. Rows of the vote, reveal and new-participant types are merged into
 * groups: getItemViewType works out each group, and only the root row gets the full layout while
 * the other members get a hidden placeholder layout. bindView fills only full rows, adding a
 * New/Earlier header wherever freshness changes from the nearest earlier shown row. Bound
 * positions are recorded in a sorted map that the touch listener uses to press the header of the
 * next shown row along with the touched row. swapCursor drops all cached state, so every lookup
 * starts again for the new cursor.
 */
package com.jalmetor.mask.notifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipient;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipientHelper;
import com.jalmetor.mask.database.objects.AppNotification;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.helper.list.ListHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions in the adapter's maps are cursor positions. The touch listener adds the list's header
 * count when it has to address child views.
 */
public class NotificationAdapter extends CursorAdapter {

    /**
     * The two view types must stay 0 and 1, because getViewTypeCount reports 2 and the list only
     * accepts types in the range 0 to count minus one.
     */
    private static final int STANDARD_VIEW_TYPE = 0;
    /**
     * Used for group members that are not the root, so their rows inflate list_hidden_item and
     * never get a ViewHolder.
     */
    private static final int HIDDEN_VIEW_TYPE = 1;

    Context mContext;
    /**
     * Keyed by getNotificationCacheId. Neighbour lookups during grouping and header checks reuse
     * these objects instead of rebuilding them from the cursor. The parsed vote sub content stored
     * on each object lives here too.
     */
    Map<String, AppNotification> mAppNotificationCache;
    /**
     * Keyed by global id. Every member of one group maps to the same GroupingInfo instance, so
     * filling one group answers the lookup for all of its members.
     */
    Map<Long, ListHelper.GroupingInfo> mNotificationGroupMap;
    /**
     * Keys are cursor positions of rows configured with the full layout. A value of true marks the
     * highest such position, set once the last cursor row is bound. lowerKey and higherKey find
     * the nearest shown row before or after a position.
     */
    NavigableMap<Integer, Boolean> mVisibilityPositionMap;
    /**
     * Stays 0 until getView sees a parent that has been laid out. Used to cap the width of the
     * vote sub content text.
     */
    int mListWidth;
    /**
     * Resolved once from the theme and applied only to the type description at the start of each
     * title.
     */
    int mTitleColor;

    /**
     * Attached to each full row and its image overlay, whose tags hold the cursor position of the
     * bound row.
     */
    private View.OnClickListener mSubItemClickListener;

    /**
     * Flags of 0 ask CursorAdapter for neither auto-requery nor a content observer, so new data
     * only arrives through swapCursor.
     */
    public NotificationAdapter(Context context, Cursor c, View.OnClickListener subItemClickListener) {
        super(context, c, 0);
        mContext = context;
        mAppNotificationCache = new HashMap<>();
        mNotificationGroupMap = new HashMap<>();
        mVisibilityPositionMap = new TreeMap<>();
        mSubItemClickListener = subItemClickListener;

        initTitleColor(context);
    }

    /**
     * Reads the single attribute at index 0 and falls back to 0 when the theme lacks it. recycle
     * hands the TypedArray back, so it must not be read after that call.
     */
    private void initTitleColor(Context context) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[] {R.attr.notificationDescColor});
        mTitleColor = attributes.getColor(0, 0x000000);
        attributes.recycle();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mAppNotificationCache.clear();
        mNotificationGroupMap.clear();
        mVisibilityPositionMap.clear();
        return super.swapCursor(newCursor);
    }

    @Override
    public int getItemViewType(int position) {
        AppNotification appNotification = retrieveAppNotification(position);
        return isGroupable(appNotification) && !isGroupableItemVisible(position, appNotification)
                ? HIDDEN_VIEW_TYPE : STANDARD_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ensure that width is already set
        if (mListWidth == 0) {
            mListWidth = parent.getWidth();
        }

        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int layoutId = convertViewTypeToLayout(getItemViewType(cursor.getPosition()));
        View view = View.inflate(context, layoutId, null);

        // Only the full layout gets a ViewHolder. Hidden placeholders keep a null tag, which
        // bindView checks to skip them.
        if (layoutId == R.layout.notification_list_item) {
            ViewHolder holder = new ViewHolder(
                    view.findViewById(R.id.top_background),
                    view.findViewById(R.id.bottom_background),
                    (TextView) view.findViewById(R.id.freshness),
                    view.findViewById(R.id.row_background),
                    view.findViewById(R.id.row),
                    (ImageView) view.findViewById(R.id.icon),
                    (ImageView) view.findViewById(R.id.image),
                    view.findViewById(R.id.image_overlay),
                    (TextView) view.findViewById(R.id.title),
                    (TextView) view.findViewById(R.id.content),
                    (TextView) view.findViewById(R.id.sub_content_text),
                    (ImageView) view.findViewById(R.id.sub_content_image),
                    view.findViewById(R.id.sub_content_video_icon)
            );
            // The touch listener reads this holder from the parent of mRow, so mRow must stay a
            // direct child of the inflated root view.
            view.setTag(holder);

            holder.mRow.setOnClickListener(mSubItemClickListener);
            // The touch listener only mirrors pressed state and returns false, so the click
            // listener set just above still receives the tap.
            holder.mRow.setOnTouchListener(mTouchListener);

            // Shares the row's listener. The overlay's tag is set to the same position in
            // configureViewForNotification.
            holder.mImageOverlay.setOnClickListener(mSubItemClickListener);
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor sits at the row being bound, and this position matches the adapter position
        // used by getItemViewType.
        int position = cursor.getPosition();

        if (view.getTag() != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The next row's header background is found anew for each binding, because a recycled
            // view may now sit above a different row.
            holder.mOtherFreshnessBackground = null;
            holder.mOtherFreshnessBackgroundChecked = false;

            // Runs only for full rows, since hidden placeholders carry no ViewHolder tag.
            configureViewForNotification(view, cursor);
        }

        // The final cursor row may itself be a hidden group member, so the flag goes on the
        // highest recorded full-row position. The touch listener reads that flag to know no shown
        // row follows.
        if (position == getCount() - 1) {
            mVisibilityPositionMap.put(mVisibilityPositionMap.lastKey(), true);
        }
    }

    /**
     * The freshness header is configured before the background because configureBackground reads
     * the header container's visibility. Grouped wording is used only when the group has more than
     * one distinct item of interest. A group whose members collapse to a single item is worded as
     * a single notification.
     */
    private void configureViewForNotification(View row, Cursor cursor) {
        int position = cursor.getPosition();
        // An existing true flag from the last row is kept. Otherwise the position is recorded as a
        // shown row that has a successor.
        if (!mVisibilityPositionMap.containsKey(position)) {
            mVisibilityPositionMap.put(position, false);
        }

        ViewHolder holder = (ViewHolder) row.getTag();
        // Tagging both clickable views with the cursor position lets the click listener and the
        // touch listener map a view back to its row.
        holder.mRow.setTag(position);
        holder.mImageOverlay.setTag(position);
        AppNotification appNotification = retrieveAppNotification(position);

        configureFreshnessHeader(holder, appNotification, position);
        configureBackground(holder, appNotification);
        holder.mIcon.setImageResource(getImageResource(appNotification));
        configureImage(holder, appNotification);
        configureTitle(holder, appNotification);

        // The group map entry is read directly, which relies on getItemViewType having already
        // grouped this position before binding.
        if (isGroupable(appNotification)
                && mNotificationGroupMap.get(appNotification.getGlobalId()).mGroupedItemsOfInterest.size() > 1) {
            configureForGroupedContent(holder, appNotification);
        } else {
            configureForUngroupedContent(holder, appNotification);
        }

        configureForSubContent(holder, appNotification);
    }

    /**
     * The selected state marks sponsored rows on the row background, on the neighbour header found
     * by the touch listener if one is cached, and on the lower header background while the header
     * is shown.
     */
    private void configureBackground(ViewHolder holder, AppNotification appNotification) {
        holder.mRowBackground.setSelected(appNotification.isSponsored());
        if (holder.mOtherFreshnessBackground != null) {
            holder.mOtherFreshnessBackground.setSelected(appNotification.isSponsored());
        }

        // Reads the container's visibility as set by configureFreshnessHeader earlier in the same
        // binding.
        View freshnessHeaderContainer = (View) holder.mFreshnessHeader.getParent();
        if (freshnessHeaderContainer.getVisibility() == View.VISIBLE) {
            holder.mBottomHeaderBackground.setSelected(appNotification.isSponsored());
        }
    }

    /**
     * Hides the sender image for new-channel notifications, and for manual generic ones that have
     * no sender image. Every other type shows it, using the stock photo as a placeholder while it
     * loads.
     */
    private void configureImage(ViewHolder holder, AppNotification appNotification) {
        holder.mImage.setVisibility(
                appNotification.getType() == Constants.FCM_SERVER_TYPE_NEW_CHANNEL
                        || (appNotification.getType() == Constants.FCM_SERVER_TYPE_MANUAL_GENERIC
                        && TextUtils.isEmpty(appNotification.getSenderImage()))
                ? View.GONE : View.VISIBLE);
        // The overlay always follows the image, so a click target never appears over a hidden
        // image.
        holder.mImageOverlay.setVisibility(holder.mImage.getVisibility());

        if (holder.mImage.getVisibility() == View.VISIBLE) {
            // Manual generic notifications load getSenderImage as a complete address. Every other
            // type gets the media base prefixed to it.
            String baseUrl = appNotification.getType() == Constants.FCM_SERVER_TYPE_MANUAL_GENERIC
                    ? "" : Constants.mediaUrl("https://content.example/files/");

            GlideApp.with(mContext)
                    .asBitmap()
                    .load(baseUrl + appNotification.getSenderImage())
                    .placeholder(R.drawable.mask_stock_photo)
                    .roundedCenterCrop(17.5f)
                    .into(holder.mImage);

            // RelativeLayout rules persist on recycled views. addRule with END_OF replaces the
            // earlier anchor, so the title follows whichever of image or icon is visible in this
            // binding.
            holder.mTitle.setMinHeight((int) Util.dpToPx(35));
            ((RelativeLayout.LayoutParams) holder.mTitle.getLayoutParams()).addRule(RelativeLayout.END_OF, R.id.image);
        } else {
            // With no image, the title is anchored after the icon instead.
            holder.mTitle.setMinLines((int) Util.dpToPx(0));
            ((RelativeLayout.LayoutParams) holder.mTitle.getLayoutParams()).addRule(RelativeLayout.END_OF, R.id.icon);
        }
    }

    /**
     * Shows a New or Earlier header above a row when its freshness differs from the row shown
     * above it. The first row always gets a header.
     */
    private void configureFreshnessHeader(ViewHolder holder, AppNotification appNotification, int position) {
        if (position == 0) {
            ((View) holder.mFreshnessHeader.getParent()).setVisibility(View.VISIBLE);
            // Nothing sits above the first row, so its top header background is never shown as
            // sponsored.
            holder.mTopHeaderBackground.setSelected(false);
            holder.mFreshnessHeader.setText(appNotification.isConsideredNew()
                    ? R.string.new_capitalized_first_letter
                    : R.string.earlier_capitalized_first_letter);
        } else {
            // When the previous cursor row is a hidden group member, it is replaced by the nearest
            // earlier full row recorded in the position map. If none is recorded yet, the group's
            // stored list position is used. For example, with rows 3 to 5 grouped under 3, binding
            // row 6 compares against row 3.
            AppNotification prevAppNotification = retrieveAppNotification(position - 1);

            if (isGroupable(prevAppNotification)) {
                if (!isGroupableItemVisible(position - 1, prevAppNotification)) {
                    if (mVisibilityPositionMap.lowerKey(position) == null) {
                        prevAppNotification = retrieveAppNotification(
                                mNotificationGroupMap.get(prevAppNotification.getGlobalId()).mListPosition);
                    } else {
                        prevAppNotification = retrieveAppNotification(mVisibilityPositionMap.lowerKey(position));
                    }
                }
            }

            View freshnessHeaderContainer = (View) holder.mFreshnessHeader.getParent();
            // The header appears only on a change. For example, a previous new row above an
            // earlier row shows "Earlier", while two new rows in a row show none.
            freshnessHeaderContainer.setVisibility(prevAppNotification.isConsideredNew() == appNotification.isConsideredNew()
                    ? View.GONE : View.VISIBLE);
            if (freshnessHeaderContainer.getVisibility() == View.VISIBLE) {
                // The upper part of the header takes the previous row's sponsored state, so it
                // matches the row it joins.
                holder.mTopHeaderBackground.setSelected(prevAppNotification.isSponsored());
                holder.mFreshnessHeader.setText(appNotification.isConsideredNew()
                        ? R.string.new_capitalized_first_letter
                        : R.string.earlier_capitalized_first_letter);
            }
        }
    }

    /**
     * Contact request and contact accepted share one icon. Any other type, such as manual generic,
     * falls through to the default, where sponsored notifications get the loudspeaker icon.
     */
    private int getImageResource(AppNotification appNotification) {
        switch (appNotification.getType()) {
            case Constants.FCM_SERVER_TYPE_VOTE:
                return R.drawable.icn_notification_vote;
            case Constants.FCM_SERVER_TYPE_REVEAL:
                return R.drawable.icn_notification_reveal;
            case Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT:
                return R.drawable.icn_notification_check_in;
            case Constants.FCM_SERVER_TYPE_NEW_CHANNEL:
                return R.drawable.icn_notification_channel;
            case Constants.FCM_SERVER_TYPE_CONTACT_REQUEST:
            case Constants.FCM_SERVER_TYPE_CONTACT_ACCEPTED:
                return R.drawable.icn_notification_contact_request;
            default:
                if (appNotification.isSponsored()) {
                    return R.drawable.icn_notification_advertisement_loudspeaker;
                }
                return R.drawable.icn_notification_mask_3399ff;
        }
    }

    /**
     * The title is "<type> <bullet> <time>". The colour span runs from index 0 to the
     * description's length, so a 12-character description colours indices 0 to 11 and leaves the
     * bullet and time in the default colour.
     */
    private void configureTitle(ViewHolder holder, AppNotification appNotification) {
        String contentType = getTypeDescriptionResourceForTitle(appNotification);
        String timestamp = TimeHelper.getTimeIntervalAwareDate(mContext, appNotification.getDateCreated());

        SpannableString title = new SpannableString(contentType + " " + mContext.getString(R.string.bullet) + " " + timestamp);
        title.setSpan(new ForegroundColorSpan(mTitleColor), 0, contentType.length(), 0);

        holder.mTitle.setText(title);
    }

    private String getTypeDescriptionResourceForTitle(AppNotification appNotification) {
        switch (appNotification.getType()) {
            case Constants.FCM_SERVER_TYPE_VOTE:
                return mContext.getString(R.string.message_like_title);
            case Constants.FCM_SERVER_TYPE_REVEAL:
                return mContext.getString(R.string.new_reveal_title);
            case Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT:
                return mContext.getString(R.string.friend_checkin_title);
            case Constants.FCM_SERVER_TYPE_NEW_CHANNEL:
                return mContext.getString(R.string.new_channel_title);
            case Constants.FCM_SERVER_TYPE_CONTACT_REQUEST:
                return mContext.getString(R.string.friend_request_title);
            case Constants.FCM_SERVER_TYPE_CONTACT_ACCEPTED:
                return mContext.getString(R.string.friend_accepted_title);
            default:
                // Types with no fixed description use the notification's own title, or the generic
                // push title when that is empty.
                return TextUtils.isEmpty(appNotification.getTitle())
                        ? mContext.getString(R.string.push_notification_title) : appNotification.getTitle();
        }
    }

    /**
     * Builds the summary for a group of two or more distinct items. The "others" count is the size
     * minus one, and it is pluralised with "people" only when above 1. For example, three distinct
     * likers give a count of 2 and "people", while two give 1 and "person".
     */
    private void configureForGroupedContent(ViewHolder holder, AppNotification appNotification) {
        if (!isGroupable(appNotification)) {
            return;
        }

        ListHelper.GroupingInfo groupingInfo = mNotificationGroupMap.get(appNotification.getGlobalId());
        SpannableString content = null;

        switch (appNotification.getType()) {
            case Constants.FCM_SERVER_TYPE_VOTE:
                // A missing sender name becomes two dashes, and a purely numeric name is shown
                // through the visitor_id format instead of as raw digits.
                String senderName = TextUtils.isEmpty(appNotification.getSenderName())
                        ? mContext.getString(R.string.two_dashes) : appNotification.getSenderName();
                String likerReference;
                if (NumberUtil.isNumber(senderName.trim())) {
                    likerReference = mContext.getString(R.string.visitor_id, senderName);
                } else {
                    likerReference = senderName.trim();
                }

                // For anywhere places, the wording comes from the channel info in additionalInfo.
                // A private-messaging channel gets the direct-message wording, and any other
                // channel is named with "in".
                if (PlaceHelper.isAnywherePlaceIdentifier(appNotification.getPlaceIdentifier())) {
                    try {
                        JSONObject additionalInfo = new JSONObject(appNotification.getAdditionalInfo());

                        if (additionalInfo.getInt("channel_type") == Constants.ChannelType.PRIVATE_MESSAGING) {
                            content = new SpannableString(mContext.getString(R.string.notification_message_like_direct_message_desc_grouped,
                                    likerReference,
                                    groupingInfo.mGroupedItemsOfInterest.size() - 1,
                                    groupingInfo.mGroupedItemsOfInterest.size() - 1 > 1
                                            ? mContext.getString(R.string.people)
                                            : mContext.getString(R.string.person)));
                        } else {
                            content = new SpannableString(mContext.getString(R.string.notification_message_like_preposition_place_desc_grouped,
                                    likerReference,
                                    groupingInfo.mGroupedItemsOfInterest.size() - 1,
                                    groupingInfo.mGroupedItemsOfInterest.size() - 1 > 1
                                            ? mContext.getString(R.string.people)
                                            : mContext.getString(R.string.person),
                                    mContext.getString(R.string.in),
                                    additionalInfo.getString("channel_name")));
                        }
                    } catch (JSONException e) {
                        // If additionalInfo is not valid JSON or lacks channel_type or
                        // channel_name, the wording falls back to the variant that names no place.
                        content = new SpannableString(mContext.getString(R.string.notification_message_like_desc_grouped,
                                likerReference,
                                groupingInfo.mGroupedItemsOfInterest.size() - 1,
                                groupingInfo.mGroupedItemsOfInterest.size() - 1 > 1
                                        ? mContext.getString(R.string.people)
                                        : mContext.getString(R.string.person)));
                    }
                } else {
                    content = new SpannableString(mContext.getString(R.string.notification_message_like_preposition_place_desc_grouped,
                            likerReference,
                            groupingInfo.mGroupedItemsOfInterest.size() - 1,
                            groupingInfo.mGroupedItemsOfInterest.size() - 1 > 1
                                    ? mContext.getString(R.string.people)
                                    : mContext.getString(R.string.person),
                            mContext.getString(R.string.at),
                            TextUtils.isEmpty(appNotification.getPlaceName())
                                    ? mContext.getString(R.string.a_place_you_were_at)
                                    : appNotification.getPlaceName()));
                }

                // The bold span covers the first likerReference.length characters, so the format
                // strings are expected to begin with the liker reference.
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, likerReference.length(), 0);
                break;
            case Constants.FCM_SERVER_TYPE_REVEAL:
                // Reveal groups hold Integer flags, since canBelongToSameGroup keeps a group to
                // one type. ORing them lists every revealed item together; for example, flags 1
                // and 4 give 5.
                int groupFlag = 0;
                for (int i = 0, count = groupingInfo.mGroupedItemsOfInterest.size(); i < count; i++) {
                    groupFlag |= (Integer) groupingInfo.mGroupedItemsOfInterest.get(i);
                }

                String uncoveredAssociation = TextUtils.isEmpty(appNotification.getSenderName()) ? mContext.getString(R.string.two_dashes) : appNotification.getSenderName();
                String uncovereeReference;
                if (NumberUtil.isNumber(uncoveredAssociation.trim())) {
                    uncovereeReference = mContext.getString(R.string.visitor_id, uncoveredAssociation);
                } else {
                    uncovereeReference = uncoveredAssociation.trim();
                }

                content = new SpannableString(mContext.getString(R.string.notification_new_reveal_desc,
                        uncovereeReference,
                        FlagHelper.getRevealedInformationFromFlag(mContext, groupFlag, null, null)));
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, uncovereeReference.length(), 0);
                break;
            case Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT:
                // Unlike the other types, the sender name is used without an empty-name fallback,
                // and the bold span is sized from it.
                content = new SpannableString(mContext.getString(R.string.notification_new_checkin_desc_grouped,
                        appNotification.getSenderName(),
                        groupingInfo.mGroupedItemsOfInterest.size() - 1,
                        groupingInfo.mGroupedItemsOfInterest.size() - 1 > 1
                                ? mContext.getString(R.string.people)
                                : mContext.getString(R.string.person),
                        TextUtils.isEmpty(appNotification.getPlaceName())
                                ? mContext.getString(R.string.a_place_you_were_at)
                                : appNotification.getPlaceName()));
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, appNotification.getSenderName().length(), 0);
                break;
        }

        holder.mContent.setText(content);
    }

    /**
     * Builds the wording for a single notification of any type. Sponsored notifications get a
     * smaller "Sponsored" line appended at the end.
     */
    private void configureForUngroupedContent(ViewHolder holder, AppNotification appNotification) {
        SpannableStringBuilder content = null;

        switch (appNotification.getType()) {
            case Constants.FCM_SERVER_TYPE_VOTE:
                String senderName = TextUtils.isEmpty(appNotification.getSenderName()) ? mContext.getString(R.string.two_dashes) : appNotification.getSenderName();
                String likerReference;
                if (NumberUtil.isNumber(senderName.trim())) {
                    likerReference = mContext.getString(R.string.visitor_id, senderName);
                } else {
                    likerReference = senderName.trim();
                }

                if (PlaceHelper.isAnywherePlaceIdentifier(appNotification.getPlaceIdentifier())) {
                    try {
                        JSONObject additionalInfo = new JSONObject(appNotification.getAdditionalInfo());

                        if (additionalInfo.getInt("channel_type") == Constants.ChannelType.PRIVATE_MESSAGING) {
                            content = new SpannableStringBuilder(mContext.getString(R.string.notification_message_like_direct_message_desc_ungrouped,
                                    likerReference));
                        } else {
                            content = new SpannableStringBuilder(mContext.getString(R.string.notification_message_like_preposition_place_desc_ungrouped,
                                    likerReference,
                                    mContext.getString(R.string.in),
                                    additionalInfo.getString("channel_name")));
                        }
                    } catch (JSONException e) {
                        // If additionalInfo is not valid JSON or lacks the channel fields, this
                        // falls back to the wording without a place, as in the grouped case.
                        content = new SpannableStringBuilder(mContext.getString(R.string.notification_message_like_desc_ungrouped, likerReference));
                    }
                } else {
                    content = new SpannableStringBuilder(mContext.getString(R.string.notification_message_like_preposition_place_desc_ungrouped,
                            likerReference,
                            mContext.getString(R.string.at),
                            TextUtils.isEmpty(appNotification.getPlaceName())
                                    ? mContext.getString(R.string.a_place_you_were_at)
                                    : appNotification.getPlaceName()));
                }

                content.setSpan(new StyleSpan(Typeface.BOLD), 0, likerReference.length(), 0);
                break;
            case Constants.FCM_SERVER_TYPE_REVEAL:
                String uncoveredAssociation = TextUtils.isEmpty(appNotification.getSenderName()) ? mContext.getString(R.string.two_dashes) : appNotification.getSenderName();
                String uncovereeReference;
                if (NumberUtil.isNumber(uncoveredAssociation.trim())) {
                    uncovereeReference = mContext.getString(R.string.visitor_id, uncoveredAssociation);
                } else {
                    uncovereeReference = uncoveredAssociation.trim();
                }

                // For a single reveal, additionalInfo holds the flag as a plain decimal integer
                // rather than JSON, and it is parsed directly.
                content = new SpannableStringBuilder(mContext.getString(R.string.notification_new_reveal_desc,
                        uncovereeReference,
                        FlagHelper.getRevealedInformationFromFlag(mContext,
                                Integer.parseInt(appNotification.getAdditionalInfo()), null, null)));
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, uncovereeReference.length(), 0);
                break;
            case Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT:
                content = new SpannableStringBuilder(mContext.getString(R.string.notification_new_checkin_desc_ungrouped,
                        appNotification.getSenderName(),
                        TextUtils.isEmpty(appNotification.getPlaceName()) ? mContext.getString(R.string.a_place_you_were_at) : appNotification.getPlaceName()));
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, appNotification.getSenderName().length(), 0);
                break;
            case Constants.FCM_SERVER_TYPE_NEW_CHANNEL:
                try {
                    JSONObject data = new JSONObject(appNotification.getAdditionalInfo());
                    content = new SpannableStringBuilder(mContext.getString(R.string.notification_new_channel_desc,
                            data.getString("name"),
                            TextUtils.isEmpty(appNotification.getPlaceName()) ? mContext.getString(R.string.a_place_you_were_at) : appNotification.getPlaceName()));
                    try {
                        String prefix = mContext.getString(R.string.notification_new_channel_desc_prefix);
                        // The bold span starts right after the prefix text and covers the channel
                        // name plus one more character. For a prefix of 4 characters and a name of
                        // 6, it covers indices 4 to 10. The inner catch only guards the repeated
                        // getString, which already succeeded above.
                        content.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), prefix.length() + data.getString("name").length() + 1, 0);
                    } catch (JSONException e) {}
                } catch (JSONException e) {
                    // When additionalInfo cannot be parsed or has no name, two dashes stand in for
                    // the channel name, and nothing is made bold.
                    content = new SpannableStringBuilder(mContext.getString(R.string.notification_new_channel_desc,
                            mContext.getString(R.string.two_dashes),
                            TextUtils.isEmpty(appNotification.getPlaceName()) ? mContext.getString(R.string.a_place_you_were_at) : appNotification.getPlaceName()));
                }
                break;
            case Constants.FCM_SERVER_TYPE_CONTACT_REQUEST:
                content = new SpannableStringBuilder(mContext.getString(R.string.notification_friend_request_desc, appNotification.getSenderName()));
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, appNotification.getSenderName().length(), 0);
                break;
            case Constants.FCM_SERVER_TYPE_CONTACT_ACCEPTED:
                content = new SpannableStringBuilder(mContext.getString(R.string.notification_friend_accepted_desc, appNotification.getSenderName()));
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, appNotification.getSenderName().length(), 0);
                break;
            case Constants.FCM_SERVER_TYPE_MANUAL_GENERIC:
                content = new SpannableStringBuilder(appNotification.getContent());
                // The true argument makes 16 a size in density-independent pixels, applied across
                // the whole manual content.
                content.setSpan(new AbsoluteSizeSpan(16, true), 0, content.length(), 0);
                break;
        }

        if (appNotification.isSponsored()) {
            String sponsoredPostfix = mContext.getString(R.string.sponsored_capitalized_first_letter);
            // The label goes on its own line. The 12dp span covers only the label, not the
            // newline. For example, content of 20 characters plus a 9-character label gives a
            // length of 30 and a span from 21 to 30.
            content.append("\n" + sponsoredPostfix);
            content.setSpan(new AbsoluteSizeSpan(12, true), content.length() - sponsoredPostfix.length(),
                    content.length(), 0);
        }
        holder.mContent.setText(content);
    }

    private void configureForSubContent(ViewHolder holder, AppNotification appNotification) {
        View subContentContainer = (View) holder.mSubContentImage.getParent();

        // Only vote notifications show the sub content container. Every other type hides it.
        subContentContainer.setVisibility(appNotification.getType() != Constants.FCM_SERVER_TYPE_VOTE
                ? View.GONE : View.VISIBLE);

        if (subContentContainer.getVisibility() == View.VISIBLE) {
            if (appNotification.getType() == Constants.FCM_SERVER_TYPE_VOTE) {
                createSubContentForVoteNotification(holder, appNotification);
            }

            ((ViewGroup.MarginLayoutParams) holder.mContent.getLayoutParams()).bottomMargin = (int) Util.dpToPx(2);
        } else {
            ((ViewGroup.MarginLayoutParams) holder.mContent.getLayoutParams()).bottomMargin = (int) Util.dpToPx(10);
        }
    }

    /**
     * Shows the liked post's attachment thumbnail and its text, resolved from additionalInfo. The
     * resolved text is cached on the AppNotification, so the database lookup and placeholder
     * substitution run once per notification until the cursor is swapped.
     */
    private void createSubContentForVoteNotification(final ViewHolder holder, AppNotification appNotification) {
        try {
            JSONObject info = new JSONObject(appNotification.getAdditionalInfo());
            // A missing or empty attachment gives an empty address. attachment_type defaults to 1
            // when absent.
            String attachmentUrl = JSONUtil.isNullOrEmpty(info, "attachment") ? ""
                    : Constants.mediaUrl("https://content.example/files/") + info.getString("attachment");
            AttachmentResource attachmentResource = new AttachmentResource(attachmentUrl, info.optInt("attachment_type", 1));

            if (!JSONUtil.isNullOrEmpty(info, "attachment_metadata")) {
                // Metadata is optional, and a malformed metadata object is ignored so the
                // thumbnail can still load.
                try {
                    attachmentResource.populateMetadata(new JSONObject(JSONUtil.optString(info, "attachment_metadata")));
                } catch (JSONException e) {}
            }

            holder.mSubContentImage.setVisibility(AttachmentResource.isValid(attachmentResource) ? View.VISIBLE : View.GONE);
            // The video icon needs both a valid attachment and a video type, so it can never show
            // without the thumbnail.
            holder.mSubContentVideoIcon.setVisibility(AttachmentResource.isValid(attachmentResource) && attachmentResource.isVideo() ? View.VISIBLE : View.GONE);

            if (holder.mSubContentImage.getVisibility() == View.VISIBLE) {
                GlideApp.with(mContext)
                        .asBitmap()
                        .load(attachmentResource)
                        .placeholder(R.drawable.color_cccccc)
                        .roundedCenterCrop(5f)
                        .into(holder.mSubContentImage);
            }


            String parsedContent = appNotification.getParsedSubContent();
            if (parsedContent == null) {
                String originalMessage = info.isNull("content") ? "" : info.getString("content");
                Map<Long, TempAnonymousEntity> recipientMap;
                // Recipients stored in the database for the post id take precedence. The
                // recipients_info array in the payload is used only when the database has none.
                List<AnonymousPostItemRecipient> postItemRecipients = AnonymousPostItemRecipient.findAllRecipientsForPostItem(
                        appNotification.getDatabaseManager(), info.optLong("id"));

                if (postItemRecipients.isEmpty()) {
                    recipientMap = new HashMap<>();
                    JSONArray recipients = info.getJSONArray("recipients_info");
                    for (int i = 0, count = recipients.length(); i < count; i++) {
                        JSONObject recipient = recipients.getJSONObject(i);
                        // A null name becomes an empty string and a null entity_type becomes 1, so
                        // a sparse recipient entry still builds an entity.
                        TempAnonymousEntity tempRecipient = new TempAnonymousEntity(
                                recipient.getLong("id"),
                                recipient.isNull("name") ? "" : recipient.getString("name"),
                                recipient.isNull("entity_type") ? 1 : recipient.getInt("entity_type"),
                                ""
                        );
                        recipientMap.put(tempRecipient.mId, tempRecipient);
                    }
                } else {
                    recipientMap = AnonymousPostItemRecipientHelper.createRecipientMap(postItemRecipients);
                }

                // With no recipients at all, the original message passes through unchanged.
                parsedContent = recipientMap.size() != 0 ? AnonymousPostItemRecipientHelper.populateContent(originalMessage, recipientMap) : originalMessage;
                // links are not needed here
                parsedContent = ChannelHelper.populateContent(parsedContent, new ArrayList<>());

                // Stored on the cached AppNotification, so later bindings skip straight to setting
                // the text.
                appNotification.setParsedSubContent(parsedContent);
            }

            holder.mSubContentText.setText(parsedContent);
            // Text that is only whitespace hides the view, so it takes no space beside the
            // thumbnail.
            if (parsedContent.trim().isEmpty()) {
                holder.mSubContentText.setVisibility(View.GONE);
            } else {
                holder.mSubContentText.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) holder.mIcon.getLayoutParams();
                View subContentContainer = (View) holder.mSubContentText.getParent();
                ViewGroup.MarginLayoutParams subContentContainerLayoutParams = (ViewGroup.MarginLayoutParams) subContentContainer.getLayoutParams();
                ViewGroup.MarginLayoutParams subContentTextLayoutParams = (ViewGroup.MarginLayoutParams) holder.mSubContentText.getLayoutParams();
                ViewGroup.LayoutParams subContentImageLayoutParams = holder.mSubContentImage.getLayoutParams();

                // The width is the list width minus the icon's start margin, width and end margin,
                // minus the thumbnail's width and the text's end margin when the thumbnail shows,
                // and minus the container's end margin. For example, 1080 − (16+40+16 + 120+8 +
                // 16) = 864.
                holder.mSubContentText.setMaxWidth(mListWidth - (iconLayoutParams.getMarginStart() + iconLayoutParams.width + iconLayoutParams.getMarginEnd()
                        + (holder.mSubContentImage.getVisibility() == View.VISIBLE ? subContentImageLayoutParams.width + subContentTextLayoutParams.getMarginEnd() : 0)
                        + subContentContainerLayoutParams.getMarginEnd())
                );
            }
        } catch (JSONException e) {
            // Any parse failure, such as a missing id in recipients_info, is logged and skips the
            // rest of the sub content setup.
            e.printStackTrace();
        }
    }

    /**
     * Returns whether this row is its group's root. A cached group answers at once; otherwise the
     * group is built by scanning outward from this position and stored for every member. The root
     * is the member at the lowest position found.
     */
    private boolean isGroupableItemVisible(int position, AppNotification appNotification) {
        if (mNotificationGroupMap.containsKey(appNotification.getGlobalId())) {
            return mNotificationGroupMap.get(appNotification.getGlobalId()).mGroupRootId == appNotification.getGlobalId();
        }

        // for the remaining appNotifications that were not already processed
        Set<Long> groupedItemIds = new HashSet<>();
        groupedItemIds.add(appNotification.getGlobalId());
        Set<Object> groupedItemsOfInterest = new HashSet<>();
        groupedItemsOfInterest.add(getGroupedItemOfInterest(appNotification));
        long rootItemId = appNotification.getGlobalId();
        long dateCreated = appNotification.getDateCreated();
        int groupRootPosition = position;

        // check for items before
        AppNotification refAppNotification;
        // Walks toward position 0. The walk stops at the first non-sponsored row whose time is at
        // least 10 minutes (600000 ms) after the chain's current time. Sponsored rows and
        // unrelated rows in between are stepped over rather than ending the walk.
        for (int i = position; i > 0; i--) {
            refAppNotification = retrieveAppNotification(i - 1);

            if (refAppNotification.getDateCreated() - dateCreated >= 600000L && !refAppNotification.isSponsored()) {
                break;
            }

            if (canBelongToSameGroup(appNotification, refAppNotification)) {
                // Each match moves the time reference to that row, so a chain of likes each within
                // 10 minutes of the next can span longer than 10 minutes in total.
                dateCreated = refAppNotification.getDateCreated();
                groupedItemIds.add(refAppNotification.getGlobalId());
                groupedItemsOfInterest.add(getGroupedItemOfInterest(refAppNotification));
                // Each earlier match becomes the new root. For example, scanning from 4 with a
                // match at 2 makes row 2 the root and hides row 4.
                rootItemId = refAppNotification.getGlobalId();
                groupRootPosition = i - 1;
            }
        }

        // The forward walk starts again from this row's own time, not from the earliest match of
        // the backward walk.
        dateCreated = appNotification.getDateCreated();

        // check for items after
        AppNotification nextAppNotification;
        // Stops one row before the end because each step reads the row at i + 1.
        for (int i = position; i < getCount() - 1; i++) {
            nextAppNotification = retrieveAppNotification(i + 1);

            // Mirrors the backward stop rule: a non-sponsored later row at least 10 minutes older
            // than the chain's current time ends the walk.
            if (dateCreated - nextAppNotification.getDateCreated() >= 600000L && !nextAppNotification.isSponsored()) {
                break;
            }

            if (canBelongToSameGroup(appNotification, nextAppNotification)) {
                dateCreated = nextAppNotification.getDateCreated();
                groupedItemIds.add(nextAppNotification.getGlobalId());
                groupedItemsOfInterest.add(getGroupedItemOfInterest(nextAppNotification));
            }
        }

        // finally, update all linked itemIds so that when we check again by the id, the data is ready
        ListHelper.GroupingInfo groupingInfo = new ListHelper.GroupingInfo(
                rootItemId, groupRootPosition, new ArrayList<Object>(groupedItemsOfInterest)
        );
        for (long itemId : groupedItemIds) {
            // Every member id shares the same GroupingInfo object, so members bound later find
            // their group without rescanning.
            mNotificationGroupMap.put(itemId, groupingInfo);
        }

        return groupingInfo.mGroupRootId == appNotification.getGlobalId();
    }

    /**
     * Rows group only when both are groupable and of the same type. Check-ins must share place id
     * and place type, reveals must share a sender, and likes must refer to the same post id in
     * additionalInfo.
     */
    private boolean canBelongToSameGroup(AppNotification notificationA, AppNotification notificationB) {
        if (!isGroupable(notificationA) || !isGroupable(notificationB) || notificationA.getType() != notificationB.getType()) {
            return false;
        }

        switch (notificationA.getType()) {
            case Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT:
                return notificationA.getPlaceId() == notificationB.getPlaceId()
                        && notificationA.getPlaceType().equals(notificationB.getPlaceType());
            case Constants.FCM_SERVER_TYPE_REVEAL:
                return notificationA.getSenderId() == notificationB.getSenderId();
            case Constants.FCM_SERVER_TYPE_VOTE:
                try {
                    JSONObject dataA = new JSONObject(notificationA.getAdditionalInfo());
                    JSONObject dataB = new JSONObject(notificationB.getAdditionalInfo());

                    return dataA.getLong("id") == dataB.getLong("id");
                } catch (JSONException e) {
                    // Unreadable additionalInfo, or a missing id, keeps the two likes apart rather
                    // than failing the scan.
                    return false;
                }
        }

        return false;
    }

    /**
     * Reveals contribute their integer flag, which configureForGroupedContent ORs together. The
     * other types contribute their sender as an entity.
     */
    private Object getGroupedItemOfInterest(AppNotification refAppNotification) {
        return refAppNotification.getType() == Constants.FCM_SERVER_TYPE_REVEAL
                ? Integer.parseInt(refAppNotification.getAdditionalInfo())
                : new TempAnonymousEntity(refAppNotification.getSenderId(), refAppNotification.getSenderName(),
                refAppNotification.getSenderEntityType(), refAppNotification.getSenderImage());
    }

    private boolean isGroupable(AppNotification appNotification) {
        return appNotification.getType() == Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT
                || appNotification.getType() == Constants.FCM_SERVER_TYPE_REVEAL
                || appNotification.getType() == Constants.FCM_SERVER_TYPE_VOTE;
    }

    /**
     * Temporarily moves the shared cursor to the requested row and then restores it, because
     * bindView and newView depend on the cursor staying at the row being drawn. Missing entries
     * are built from that row and cached.
     */
    AppNotification retrieveAppNotification(int position) {
        Cursor cursor = getCursor();
        int currentCursorPosition = cursor.getPosition();
        cursor.moveToPosition(position);

        String cacheLookUp = getNotificationCacheId(cursor);
        AppNotification appNotification = mAppNotificationCache.get(cacheLookUp);
        if (appNotification == null) {

            appNotification = new AppNotification(DatabaseManager.getInstance(), cursor, false);
            mAppNotificationCache.put(cacheLookUp, appNotification);
        }

        cursor.moveToPosition(currentCursorPosition);

        return appNotification;
    }

    private String getNotificationCacheId(Cursor cursor) {
        // Rows with a positive global id use it as the key. Others get a composite key of type,
        // click URL and creation time, such as "3|abc|1000".
        long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));

        if (globalId > 0) {
            return String.valueOf(globalId);
        } else {
            String id;
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String clickUrl = cursor.getString(cursor.getColumnIndex("click_url"));
            long dateCreated = cursor.getLong(cursor.getColumnIndex("date_created"));
            // Locale.US keeps the digits in the key the same on every device locale, so keys stay
            // stable across configurations.
            id = String.format(Locale.US, "%1$d|%2$s|%3$d", type, clickUrl, dateCreated);

            return id;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return: the standard and
        // hidden types.
        return 2;
    }

    private int convertViewTypeToLayout(int type) {
        return type == STANDARD_VIEW_TYPE ? R.layout.notification_list_item : R.layout.list_hidden_item;
    }

    /**
     * Mirrors the row's pressed state onto its own background, onto its header's lower background
     * while the header shows, and onto the header top of the next shown row. Pressed holds only
     * during down and move events, so up or cancel clears it. Returning false lets the click
     * listener still handle the tap.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View v2 = (View) v.getParent();
            ViewHolder holder = (ViewHolder) v2.getTag();

            int action = event.getActionMasked();
            holder.mRowBackground.setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
            if (holder.mFreshnessHeader.isShown()) {
                holder.mBottomHeaderBackground.setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
            }

            // Once the neighbour lookup has run for this binding, only the cached header
            // background is pressed.
            if (holder.mOtherFreshnessBackgroundChecked) {
                if (holder.mOtherFreshnessBackground != null && holder.mOtherFreshnessBackground.isShown()) {
                    holder.mOtherFreshnessBackground.setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
                }
            } else {
                AbsListView listView = (AbsListView) v2.getParent();
                // List positions include header views, but map keys are cursor positions, so the
                // header count is added before comparing with visible positions.
                int offset = listView.getAdapter() instanceof HeaderViewListAdapter
                        ? ((HeaderViewListAdapter) listView.getAdapter()).getHeadersCount() : 0;

                int position = (int) v.getTag();
                // A true flag marks the last shown row, which has no following header to press, so
                // the lookup is marked done.
                if (mVisibilityPositionMap.get(position) != null && mVisibilityPositionMap.get(position)) {
                    holder.mOtherFreshnessBackgroundChecked = true;
                } else if (mVisibilityPositionMap.higherKey(position) != null
                        && mVisibilityPositionMap.higherKey(position) + offset <= listView.getLastVisiblePosition()) {
                    // The next shown row is reached through its child index, its list position
                    // minus the first visible position, and is read only when that row is on
                    // screen.
                    ViewHolder holder2 = (ViewHolder) listView.getChildAt(mVisibilityPositionMap.higherKey(position)
                            + offset - listView.getFirstVisiblePosition()).getTag();
                    if (holder2.mTopHeaderBackground.isShown()) {
                        holder.mOtherFreshnessBackground = holder2.mTopHeaderBackground;
                        holder.mOtherFreshnessBackground.setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
                    }
                    // The lookup counts as done even when the next row has no header. If the next
                    // row is off screen, the flag stays false and the lookup runs again on the
                    // next touch.
                    holder.mOtherFreshnessBackgroundChecked = true;
                }
            }

            return false;
        }
    };

    /**
     * Caches the row's child views so bindView avoids repeated findViewById calls. The first two
     * fields are per-binding state used by the touch listener.
     */
    class ViewHolder {
        /**
         * The top header background of the next shown row, found on first touch. It is null when
         * none applies.
         */
        View mOtherFreshnessBackground;
        /**
         * Set once the neighbour lookup has run. bindView resets it, since recycling changes which
         * row follows.
         */
        boolean mOtherFreshnessBackgroundChecked;
        View mTopHeaderBackground;
        View mBottomHeaderBackground;
        TextView mFreshnessHeader;
        View mRowBackground;
        View mRow;
        ImageView mIcon;
        ImageView mImage;
        View mImageOverlay;
        TextView mTitle;
        TextView mContent;
        TextView mSubContentText;
        ImageView mSubContentImage;
        View mSubContentVideoIcon;

        ViewHolder(View topHeaderBackground, View bottomHeaderBackground, TextView freshnessHeader,
                   View rowBackground, View row, ImageView icon, ImageView image, View imageOverlay,
                   TextView title, TextView content, TextView subContentText, ImageView subContentImage, View subContentVideoIcon) {
            mTopHeaderBackground = topHeaderBackground;
            mBottomHeaderBackground = bottomHeaderBackground;
            mFreshnessHeader = freshnessHeader;
            mRowBackground = rowBackground;
            mRow = row;
            mIcon = icon;
            mImage = image;
            mImageOverlay = imageOverlay;
            mTitle = title;
            mContent = content;
            mSubContentText = subContentText;
            mSubContentImage = subContentImage;
            mSubContentVideoIcon = subContentVideoIcon;
        }
    }
}
