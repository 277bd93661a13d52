/*
 * Binds a cursor of chat participants to list rows, each with a section header, an avatar, a
 * styled description and a strip of option buttons that only the one open row shows. Rows get
 * their participant through retrieveChatParticipant, which caches participants by global id until
 * swapCursor clears that cache, the pending-action flags and the open row's position. Headers
 * group rows by the upper-cased first letter of the display name, or by checked-in or relationship
 * status, by comparing each row with the one before it. Subclasses decide which option buttons are
 * enabled and supply the refresh table and data cursor. Taps go to the listener given to the
 * constructor, while a touch listener copies the pressed state onto nearby header backgrounds.
 */
package com.jalmetor.mask.chatroom;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.views.CircleIndicator;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the option configuration, refresh table and data cursor. The entity set at
 * construction is the reference that setMainContent and configureForOpenState compare each
 * participant against.
 */
public abstract class ChatroomMemberAdapter extends CursorAdapter {

    private Context mContext;
    private DatabaseManager mDbManager;
    protected Entity mEntity;
    /**
     * Mirrors the display_active_status preference, which defaults to true; bindView uses it to
     * show or hide each row's active indicator.
     */
    protected boolean mDisplayActiveStatus;
    /**
     * Theme colour for the call-to-action tail of each row's content text.
     */
    private int mSubtitleColor;

    // Cache of objects so we don't have to fetch them repeatedly as the user scrolls
    private Map<Long, ChatParticipant> mChatParticipantCache;

    /**
     * Keyed by option button id; each array marks the list positions whose action for that button
     * is still in flight, so that row shows a progress bar in place of the icon.
     */
    private Map<Integer, SparseBooleanArray> mPendingNetworkActionMap;

    /**
     * Global id and list position of the row whose options are open; Long.MIN_VALUE and -1 mean no
     * row, which is what clearOpenedRow stores.
     */
    private Pair<Long, Integer> mOpenedRowInformation = Pair.create(Long.MIN_VALUE, -1);

    private ChatHelper.IconSpanGenerator mIconGenerator;
    private View.OnClickListener mSubItemClickListener;

    public ChatroomMemberAdapter(Context context, View.OnClickListener subItemClickListener) {
        // No cursor yet and flags 0, so CursorAdapter neither requeries nor registers a content
        // observer; data arrives later through swapCursor.
        super(context, null, 0);
        mContext = context;

        mDbManager = DatabaseManager.getInstance();
        // Only reads the preference here, since there are no rows to refresh yet.
        updateDisplayActiveStatus(false);
        mChatParticipantCache = new HashMap<>();

        mSubItemClickListener = subItemClickListener;

        mIconGenerator = new ChatHelper.IconSpanGenerator(context);

        mPendingNetworkActionMap = new HashMap<>();

        initThemedColors();

        // The account's entity decides the "that's you" text and which rows may open their
        // options.
        setEntity(Entity.findOneByGlobalId(mDbManager, AccountManager.getInstance().getEntityId()));
    }

    private void initThemedColors() {
        // Resolves the attribute from the current theme, with 0 as the fallback colour; recycle
        // must follow once the value is read.
        final TypedArray a = mContext.getTheme().obtainStyledAttributes(
                new int[]{R.attr.textColorMiddleDark});
        mSubtitleColor = a.getColor(0, 0);
        a.recycle();
    }

    public void setEntity(Entity entity) {
        mEntity = entity;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        updateDisplayActiveStatus(false);

        mChatParticipantCache.clear();
        mPendingNetworkActionMap.clear();

        if (getOpenedRowPosition() >= 0) {
            setOpenedRow(getOpenedRowId(), -1);
        }

        return super.swapCursor(newCursor);
    }

    /**
     * Pass true when rows are already on screen so they rebind with the new indicator visibility.
     */
    public void updateDisplayActiveStatus(boolean shouldNotifyDataSetChanged) {
        mDisplayActiveStatus = Application.get().getPreferences().getBoolean("display_active_status", true);
        if (shouldNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View newView = View.inflate(mContext, R.layout.chatroom_member_list_item, null);
        ViewGroup options = (ViewGroup) newView.findViewById(R.id.message_options);
        // Looks up every subview once per inflated row so bindView can reuse them when the view is
        // recycled.
        ViewHolder vh = new ViewHolder(
                newView.findViewById(R.id.top_background), newView.findViewById(R.id.bottom_background), (TextView) newView.findViewById(R.id.letter),
                newView.findViewById(R.id.row_background), newView.findViewById(R.id.row),
                (ImageView) newView.findViewById(R.id.image), newView.findViewById(R.id.image_overlay), (CircleIndicator) newView.findViewById(R.id.indicator),
                (TextView) newView.findViewById(R.id.content),
                options,
                options.findViewById(R.id.icn_chat), (ProgressBar) options.findViewById(R.id.progress_chat),
                options.findViewById(R.id.icn_remove), (ProgressBar) options.findViewById(R.id.progress_remove),
                options.findViewById(R.id.icn_block), (ProgressBar) options.findViewById(R.id.progress_block),
                newView.findViewById(R.id.row_dropshadow));

        newView.setTag(vh);

        // The row, the avatar overlay and every option button share one click listener; each is
        // tagged with its list position during binding so the listener can tell which row was
        // tapped.
        vh.mRow.setOnClickListener(mSubItemClickListener);
        vh.mRow.setOnTouchListener(mTouchListener);
        vh.mRow.findViewById(R.id.image_overlay).setOnClickListener(mSubItemClickListener);

        int numOptions = vh.mMessageOptions.getChildCount();
        for (int i = 0; i < numOptions; i++) {
            vh.mMessageOptions.getChildAt(i).setOnClickListener(mSubItemClickListener);
        }

        return newView;
    }



    protected abstract String getRefreshTriggeringTable();
    protected abstract Cursor fetchDataCursor(TempCheckIn tempCheckIn, String textFilter);

    protected abstract Map<Integer, Boolean> getMessageOptionsConfiguration(ViewHolder holder, ChatParticipant participant);



    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor is already on this row; retrieveChatParticipant moves it to look up
        // neighbours and then moves it back.
        final int pos = cursor.getPosition();
        ChatParticipant participant = retrieveChatParticipant(pos);
        ViewHolder vh = (ViewHolder) view.getTag();

        // A recycled view may now sit above a different row, so the touch listener's cached lookup
        // of the next row's header is reset.
        vh.mOtherLetterBackgroundChecked = false;
        vh.mOtherLetterBackground = null;

        configureHeader(vh, participant, pos);

        vh.mTopHeaderBackground.setClickable(false);
        vh.mTopHeaderBackground.setFocusable(false);

        // Glide replaces any earlier request on this ImageView, so a recycled row does not keep
        // loading the previous participant's picture.
        GlideApp.with(context)
                .asBitmap()
                .load(Constants.mediaUrl("https://media.example/mask/") + participant.getImageUrl())
                .placeholder(R.drawable.mask_stock_photo)
                .roundedCenterCrop(17.5f)
                .into(vh.mImage);

        // The overlay's position tag lets the shared click listener find the tapped participant.
        vh.mImageOverlay.setTag(pos);

        vh.mActiveIndicator.setVisibility(mDisplayActiveStatus ? View.VISIBLE : View.GONE);
        vh.mActiveIndicator.setColor(ChatHelper.getActiveStatusColor(participant.isActive(),
                participant.getActiveLastUpdated()));

        setMainContent(vh.mContent, participant);
        configureForOpenState(pos, vh, participant);

        vh.mRow.setTag(pos);
    }

    /**
     * For the anywhere place, friends get letter headers and everyone else shares a non-friends
     * header; elsewhere, checked-in participants get letter headers and checked-out ones share a
     * checked-out header. Each style shows a header only on the first row or where the row differs
     * from the one above.
     */
    private void configureHeader(ViewHolder vh, ChatParticipant participant, int position) {
        if (PlaceHelper.isAnywherePlaceIdentifier(participant.getPlaceIdentifier())) {
            if (participant.doesPersonalRelationshipExist()) {
                configureLetterHeader(vh, participant, position);
            } else {
                configureNonFriendsHeader(vh, participant, position);
            }
        } else if (participant.isCheckedIn()) {
            configureLetterHeader(vh, participant, position);
        } else {
            configureCheckedOutHeader(vh, participant, position);
        }
    }

    /**
     * Example: rows named "anna", "Alex", "Ben" show headers A, none, B, because each initial is
     * upper-cased before it is compared with the previous row's.
     */
    private void configureLetterHeader(ViewHolder vh, ChatParticipant participant, int position) {
        String name = getParticipantDisplayName(participant);
        String letter = String.valueOf(Character.toUpperCase(name.charAt(0)));
        int headerVisibility = (checkToShowHeader(position, letter) ? View.VISIBLE : View.GONE);
        // Visibility is set on the parent of the top background, so the whole header layout
        // appears or disappears.
        View headerLayout = (View) vh.mTopHeaderBackground.getParent();
        headerLayout.setVisibility(headerVisibility);

        if (headerVisibility == View.VISIBLE) {
            vh.mLetter.setText(letter);
        }
    }

    /**
     * Shows the checked-out title on row 0 or where checked-in status changes from the previous
     * row.
     */
    private void configureCheckedOutHeader(ViewHolder vh, ChatParticipant participant, int position) {
        View headerLayout = (View) vh.mTopHeaderBackground.getParent();
        int headerVisibility;

        if (position == 0) {
            headerVisibility = View.VISIBLE;
        } else {
            final ChatParticipant previousParticipant = retrieveChatParticipant(position - 1);
            headerVisibility = (participant.isCheckedIn() == previousParticipant.isCheckedIn() ? View.GONE : View.VISIBLE);
        }

        headerLayout.setVisibility(headerVisibility);

        if (headerVisibility == View.VISIBLE) {
            vh.mLetter.setText(R.string.checked_out_title);
        }
    }

    /**
     * Shows the non-friends title on row 0 or where the personal-relationship flag changes from
     * the previous row.
     */
    private void configureNonFriendsHeader(ViewHolder vh, ChatParticipant participant, int position) {
        View headerLayout = (View) vh.mTopHeaderBackground.getParent();
        int headerVisibility;

        if (position == 0) {
            headerVisibility = View.VISIBLE;
        } else {
            final ChatParticipant previousParticipant = retrieveChatParticipant(position - 1);
            headerVisibility = (participant.doesPersonalRelationshipExist() == previousParticipant.doesPersonalRelationshipExist() ? View.GONE : View.VISIBLE);
        }

        headerLayout.setVisibility(headerVisibility);

        if (headerVisibility == View.VISIBLE) {
            vh.mLetter.setText(R.string.non_friends_title);
        }
    }

    /**
     * Row 0 always gets a header; otherwise the previous row's upper-cased initial, read through
     * the cache, must differ from this one.
     */
    private boolean checkToShowHeader(int position, String letter) {
        boolean isHeaderCellVisible = (position == 0);

        if (!isHeaderCellVisible) {
            int prevPos = position - 1;
            ChatParticipant prevParticipant = retrieveChatParticipant(prevPos);
            String prevStr = String.valueOf(Character.toUpperCase(getParticipantDisplayName(prevParticipant).charAt(0)));
            isHeaderCellVisible = !prevStr.equals(letter);
        }

        return isHeaderCellVisible;
    }

    /**
     * Your own row gets a "that's you" line with your anonymous id and no call to action. Friends
     * get a line saying what is shared: email, plus phone number when the local entity has one.
     * Everyone else gets what you reveal to them, worded for a person or a business. Every row
     * except your own ends with its call to action.
     */
    private void setMainContent(TextView tv, ChatParticipant participant) {
        String participantDisplayName = getParticipantDisplayName(participant);
        String disclosure;
        String callToAction;

        if (participant.getGlobalId() == mEntity.getGlobalId()) {
            callToAction = "";
            disclosure = participantDisplayName + " " + mContext.getString(R.string.thats_you_people_you_havent_revealed_will_see,
                    participant.getUserFriendlyAnonymousId());
        } else {
            if (participant.doesPersonalRelationshipExist()) {
                callToAction = mContext.getString(R.string.tap_to_see_their_contact_info_and_more_options);
            } else {
                callToAction = mContext.getString(R.string.tap_for_more_options);
            }

            if (participant.doesPersonalRelationshipExist()) {
                disclosure = mContext.getString(R.string.visitor_and_you_are_friends_they_can_see,
                        participantDisplayName, mContext.getString(
                                TextUtils.isEmpty(mEntity.getPhoneNumber()) ? R.string.and_email
                                        : R.string.email_comma_and_phone_number));
            } else {
                int businessStringResId = R.string.this_business;

                // A flag of 0 takes the reveal-nothing wording; any other value is turned into
                // text by FlagHelper.
                if (participant.getMyFlag() == 0) {
                    disclosure = participantDisplayName + " " + mContext.getString(
                            R.string.you_reveal_nothing, mContext.getString(
                                    !ChatParticipant.isBusiness(participant) ?
                                            R.string.this_person : businessStringResId));
                } else {
                    disclosure = participantDisplayName + " " + mContext.getString(
                            R.string.you_reveal_something,
                            FlagHelper.getRevealedInformationFromFlag(mContext, participant.getMyFlag(),
                                    null, null),
                            mContext.getString(!ChatParticipant.isBusiness(participant) ?
                                    R.string.this_person : businessStringResId));
                }
            }

            // The call to action must stay at the very end, because configureAndSetContentSpan
            // colours the last callToAction.length() characters.
            disclosure += " " + callToAction;
        }

        // The gender icon gets 0 whenever the local entity's gender is 0 or less.
        configureAndSetContentSpan(tv, disclosure, participantDisplayName, callToAction,
                participant.getExpertiseName(),
                mEntity.getGender() <= 0 ? 0 : participant.getGender());
    }

    /**
     * Colours the first name.length() characters blue and the last callToAction.length()
     * characters in the subtitle colour. Example: a 3-character name, a 20-character call to
     * action and an 80-character disclosure give spans 0 to 3 and 60 to 80. An empty call to
     * action gives an empty second span. The expertise and gender icons are given the name's
     * length as their position.
     */
    protected void configureAndSetContentSpan(TextView tv, String disclosure, String name, String callToAction,
                                              String expertiseName, int gender) {
        int nameLen = name.length();
        SpannableStringBuilder mainText = new SpannableStringBuilder(disclosure);
        mainText.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), 0, nameLen, 0);

        mainText.setSpan(new ForegroundColorSpan(mSubtitleColor), disclosure.length() - callToAction.length(), disclosure.length(), 0);

        if (!TextUtils.isEmpty(expertiseName)) {
            mIconGenerator.addExpertise(mainText, mContext, expertiseName, nameLen, tv.getCurrentTextColor());
        }

        mIconGenerator.addGender(mainText, mContext, gender, nameLen);

        tv.setText(mainText);
    }

    /**
     * Options show only when this participant holds the open row's id and is not the local entity.
     * If the open id is the local entity, the open state is cleared instead. The stored position
     * is updated to pos because after a cursor swap the same participant can be bound at a new
     * position.
     */
    protected void configureForOpenState(int pos, ViewHolder vh, ChatParticipant participant) {
        View msgOptionsParent = (View) vh.mMessageOptions.getParent();
        if (getOpenedRowId() == participant.getGlobalId() && participant.getGlobalId() != mEntity.getGlobalId()) {
            if (getOpenedRowPosition() != pos) {
                setOpenedRow(getOpenedRowId(), pos);
            }

            if (msgOptionsParent.getVisibility() != View.VISIBLE) {
                msgOptionsParent.setVisibility(View.VISIBLE);
            }

            vh.mRowDropShadow.setVisibility(View.VISIBLE);
            // Restores full opacity, since a recycled shadow view may carry another alpha.
            vh.mRowDropShadow.setAlpha(1.0f);

            prepareForMessageOptionsDisplay(pos, vh, participant);
        } else {
            if (getOpenedRowId() == participant.getGlobalId()) {
                clearOpenedRow();
            }

            if (msgOptionsParent.getVisibility() != View.GONE) {
                ((View) vh.mMessageOptions.getParent()).setVisibility(View.GONE);
            }

            vh.mRowDropShadow.setVisibility(View.GONE);
        }

        // Pending flags are checked on every row, open or not, so progress bars stay in sync when
        // an open row scrolls back into view.
        boolean actionPending = isNetworkActionPending(R.id.bttn_chat, pos);
        vh.mChatIcon.setVisibility(actionPending ? View.INVISIBLE : View.VISIBLE);
        vh.mChatProgressBar.setVisibility(actionPending ? View.VISIBLE : View.INVISIBLE);

        actionPending = isNetworkActionPending(R.id.bttn_remove, pos);
        vh.mRemoveIcon.setVisibility(actionPending ? View.INVISIBLE : View.VISIBLE);
        vh.mRemoveProgressBar.setVisibility(actionPending ? View.VISIBLE : View.INVISIBLE);

        actionPending = isNetworkActionPending(R.id.bttn_block, pos);
        vh.mBlockIcon.setVisibility(actionPending ? View.INVISIBLE : View.VISIBLE);
        vh.mBlockProgressBar.setVisibility(actionPending ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Looks the participant up by position so option buttons can be sized and shown on a row
     * outside bindView.
     */
    public void prepareRowAtPositionForDisplay(int pos, ViewHolder holder) {
        prepareForMessageOptionsDisplay(pos, holder, retrieveChatParticipant(pos));
    }

    /**
     * If the enabled buttons at 70dp each fill or pass the row's parent width, each gets 70dp;
     * otherwise they split the width evenly. Example: parent 1080px, 3 enabled buttons, 70dp is
     * 210px, so 630 < 1080 and each gets floor(1080/3) = 360px. A parent that is not laid out yet
     * has width 0, so every button gets 70dp.
     */
    private void prepareForMessageOptionsDisplay(int pos, ViewHolder holder, ChatParticipant participant) {
        Map<Integer, Boolean> options = getMessageOptionsConfiguration(holder, participant);
        int numEnabled = 0;
        for (Integer key : options.keySet()) {
            numEnabled += options.get(key) ? 1 : 0;
        }

        final double parentWidth = ((View) holder.mRow.getParent()).getWidth();
        final int childWidth = (numEnabled * Util.dpToPx(70) >= parentWidth ?
                (int) Util.dpToPx(70) : (int) Math.floor(parentWidth / numEnabled));

        View option;
        int numOptions = holder.mMessageOptions.getChildCount();
        for (int i = 0; i < numOptions; i++) {
            option = holder.mMessageOptions.getChildAt(i);
            // Buttons missing from the map count as disabled and are hidden.
            Boolean enabled = options.get(option.getId());
            if (enabled == null) {
                enabled = false;
            }

            if (enabled) {
                ViewGroup.LayoutParams params = option.getLayoutParams();
                params.width = childWidth;
                option.setLayoutParams(params);
                option.requestLayout();
            }

            option.setVisibility(enabled ? View.VISIBLE : View.GONE);
            // Each button carries the row position for the shared click listener.
            option.setTag(pos);
        }

        // A layout pass is posted so the container measures again after the children's new widths
        // and visibilities have been applied.
        holder.mMessageOptions.post(() -> holder.mMessageOptions.requestLayout());
    }

    /**
     * Moves the shared cursor to pos, reads global_id, and builds a ChatParticipant from that row
     * only on a cache miss. The cursor is then moved back so bindView's own row position is kept.
     * A cursor must be set, and pos must be within its range.
     */
    public ChatParticipant retrieveChatParticipant(int pos) {
        Cursor cursor = getCursor();
        int originalPos = cursor.getPosition();
        cursor.moveToPosition(pos);

        final long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));
        ChatParticipant participant = mChatParticipantCache.get(globalId);
        if (participant == null) {
            participant = new ChatParticipant(mDbManager, cursor, false);
            mChatParticipantCache.put(globalId, participant);
        }
        cursor.moveToPosition(originalPos);

        return participant;
    }

    /**
     * Falls back to the two_dashes string when the name is null or empty.
     */
    private String getParticipantDisplayName(ChatParticipant participant) {
        return TextUtils.isEmpty(participant.getUserFriendlyName()) ? mContext.getString(R.string.two_dashes) : participant.getUserFriendlyName();
    }

    /**
     * A position of -1 keeps the id but marks the position unknown, which is what swapCursor
     * stores.
     */
    public void setOpenedRow(long globalId, int pos) {
        mOpenedRowInformation = Pair.create(globalId, pos);
    }

    public void clearOpenedRow() {
        setOpenedRow(Long.MIN_VALUE, -1);
    }

    public long getOpenedRowId() {
        return mOpenedRowInformation.first;
    }

    public int getOpenedRowPosition() {
        return mOpenedRowInformation.second;
    }

    /**
     * True only when both id and position are set, so after a swap with an open row it is false
     * until that row is bound again.
     */
    public boolean hasOpenedRow() {
        return !(mOpenedRowInformation.first == Long.MIN_VALUE || mOpenedRowInformation.second == -1);
    }

    /**
     * The touched view is the row, and its parent is the inflated item view that holds the
     * ViewHolder. The row background is pressed while the finger is down or moving, and released
     * otherwise. Returning false lets clicks go through.
     */
    private View.OnTouchListener mTouchListener = (View view, MotionEvent motionEvent) -> {
        final View mainView = (View) view.getParent();
        final ViewHolder vh = (ViewHolder) mainView.getTag();

        final int action = motionEvent.getActionMasked();
        final boolean pressedState = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);

        vh.mRowBackground.setPressed(pressedState);
        // A shown letter means this row's own header is visible, and its bottom background is
        // pressed together with the row.
        if (vh.mLetter.isShown()) {
            vh.mBottomHeaderBackground.setPressed(pressedState);
        }

        if (vh.mOtherLetterBackgroundChecked) {
            if (vh.mOtherLetterBackground != null && vh.mOtherLetterBackground.isShown()) {
                vh.mOtherLetterBackground.setPressed(pressedState);
            }
        } else {
            // The adapter position is shifted by the list's header views. Example: 1 header view,
            // pos 4 and first visible 3 give list position 5 and child index 5 + 1 - 3 = 3 for the
            // row below. The last row has no row below. When this row is the last visible one, the
            // lookup is tried again on the next event.
            AbsListView lv = (AbsListView) mainView.getParent();
            int headerViews = (!(lv.getAdapter() instanceof HeaderViewListAdapter) ? 0 : ((HeaderViewListAdapter) lv.getAdapter()).getHeadersCount());

            final int pos = (int) view.getTag();
            if (pos == getCount() - 1) {
                vh.mOtherLetterBackgroundChecked = true;
            } else {
                int lastVisiblePos = pos + headerViews;
                if (lastVisiblePos != lv.getLastVisiblePosition()) {
                    // Header of the next row, if shown, is pressed together with this row
                    int topLetterPos = lastVisiblePos + 1 - lv.getFirstVisiblePosition();
                    ChatroomMemberAdapter.ViewHolder otherVh = (ChatroomMemberAdapter.ViewHolder) lv.getChildAt(topLetterPos).getTag();

                    if (otherVh.mTopHeaderBackground.isShown()) {
                        vh.mOtherLetterBackground = otherVh.mTopHeaderBackground;
                        vh.mOtherLetterBackground.setPressed(pressedState);
                    }

                    vh.mOtherLetterBackgroundChecked = true;
                }
            }
        }

        return false;
    };

    /**
     * Marks the button's action at that position as in flight and rebinds, so the icon gives way
     * to a progress bar.
     */
    public void addPendingNetworkAction(int buttonId, int position) {
        SparseBooleanArray networkActionInformation = mPendingNetworkActionMap.get(buttonId);
        if (networkActionInformation == null) {
            networkActionInformation = new SparseBooleanArray();
            mPendingNetworkActionMap.put(buttonId, networkActionInformation);
        }
        networkActionInformation.append(position, true);

        notifyDataSetChanged();
    }

    /**
     * A button with no entry is ignored, but rows still rebind.
     */
    public void removePendingNetworkAction(int buttonId, int position) {
        SparseBooleanArray networkActionInformation = mPendingNetworkActionMap.get(buttonId);
        if (networkActionInformation != null) {
            networkActionInformation.delete(position);
        }

        notifyDataSetChanged();
    }

    /**
     * Positions never marked read as false.
     */
    public boolean isNetworkActionPending(int buttonId, int position) {
        SparseBooleanArray networkActionInformation = mPendingNetworkActionMap.get(buttonId);
        return networkActionInformation != null && networkActionInformation.get(position);
    }

    /**
     * Stored as the item view's tag by newView. mOtherLetterBackground and
     * mOtherLetterBackgroundChecked are per-binding state for the touch listener and are reset in
     * bindView.
     */
    class ViewHolder {
        View mTopHeaderBackground;
        View mBottomHeaderBackground;
        TextView mLetter;
        View mRowBackground;
        View mRow;
        ImageView mImage;
        View mImageOverlay;
        CircleIndicator mActiveIndicator;
        TextView mContent;
        ViewGroup mMessageOptions;
        View mChatIcon;
        View mChatProgressBar;
        View mRemoveIcon;
        View mRemoveProgressBar;
        View mBlockIcon;
        View mBlockProgressBar;
        View mRowDropShadow;

        View mOtherLetterBackground;
        boolean mOtherLetterBackgroundChecked;

        ViewHolder(View topRowBackground, View letterRowBackground, TextView letter,
                   View rowBackground, View row, ImageView image, View imageOverlay, CircleIndicator activeIndicator, TextView content,
                   ViewGroup messageOptions, View chatIcon, ProgressBar chatProgressBar,
                   View removeIcon, ProgressBar removeProgressBar,
                   View blockIcon, ProgressBar blockProgressBar,
                   View dropShadow) {
            mTopHeaderBackground = topRowBackground;
            mBottomHeaderBackground = letterRowBackground;
            mLetter = letter;
            mRowBackground = rowBackground;
            mRow = row;
            mImage = image;
            mImageOverlay = imageOverlay;
            mActiveIndicator = activeIndicator;
            mContent = content;
            mMessageOptions = messageOptions;
            mChatIcon = chatIcon;
            mChatProgressBar = chatProgressBar;
            mRemoveIcon = removeIcon;
            mRemoveProgressBar = removeProgressBar;
            mBlockIcon = blockIcon;
            mBlockProgressBar = blockProgressBar;
            mRowDropShadow = dropShadow;
        }
    }

}
