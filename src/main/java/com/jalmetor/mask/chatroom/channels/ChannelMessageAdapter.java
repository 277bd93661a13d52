package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.Target;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipient;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.media.video.AdapterEmbeddedPlayerController;
import com.jalmetor.mask.media.video.CompressionState;
import com.jalmetor.mask.media.video.VideoCompressionSnapshot;
import com.jalmetor.mask.message.binding.MessageBinder;
import com.jalmetor.mask.message.binding.ParseWebsiteHtmlTask;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.util.MutablePair;
import com.jalmetor.mask.util.ViewUtil;
import com.jalmetor.mask.widgets.RequestListenerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the chat room channel
 */

public abstract class ChannelMessageAdapter extends CursorAdapter {

    /**
     * The minimum required height of the 'content' of an opened row so that it offers a large enough touch area.
     */
    public static int MINIMUM_REQUIRED_TOUCH_HEIGHT = (int) Util.dpToPx(35);

    /**
     * The elemental string that is used for the transition name associated with the attachment.
     * <p>
     * It is followed by the attachment url to guarantee that each transition name is unique by message.
     */
    public static String ATTACHMENT_SHARED_ELEMENT_TRANSITION_PREFIX = "message_attachment_";

    /**
     * The base address that relative attachment and image paths are resolved against.
     */
    private static final String BASE_IMAGE_URL = Constants.mediaUrl("https://media.example/");

    /**
     * The maximum number of recipients that we will show in the 'Seen by' container shown beneath 'Sent' messages.
     */
    private final static int MAXIMUM_RECIPIENT_COUNT = 3;

    /**
     * The context created from our activity
     */
    protected Context mContext;

    /**
     * The entity associated with the current account
     */
    protected Entity mEntity;

    /**
     * The database manager that will be used to retrieve the anonymous post items that can be interacted with within
     * this activity
     */
    protected DatabaseManager mDbManager;

    /**
     * Binder that helps to associate the view with the associated {@link AnonymousPostItem} while taking into context
     * whether the user is checked in or not.
     */
    protected MessageBinder mBinder;

    /**
     * The video player controller that will ensure that only one video player will be shown during an adapter's life
     * cycle
     */
    private AdapterEmbeddedPlayerController mPlayerController;

    /**
     * Information needed about a row that was either opened or closed. The first portion of the pair represents the
     * global identifier associated with the message item and the second portion is the position recorded at the time
     * the row was opened.
     */
    private Pair<Long, Integer> mOpenedRowInformation = Pair.create(Long.MIN_VALUE, -1);

    /**
     * Cache of the most recently retrieved anonymous post items keyed by their global identifier, along with the
     * position they were retrieved at.
     */
    private HashMap<Long, Pair<Integer, AnonymousPostItem>> mAnonymousPostCache;

    /**
     * The original minimum height associated with our {@link ViewHolder#mContent} to be restored to if the row is
     * closed.
     */
    private int mOriginalContentMinimumHeight = -1;

    /**
     * Store the pending network actions. A network action is any action that would require checking with the server
     * to confirm the validity of the request.
     * <p/>
     * The key represents the network action view identifier while the value represents the set of positions that
     * have that action pending.
     */
    private Map<Integer, SparseBooleanArray> mPendingNetworkActionMap;

    /**
     * Store the pairing of the {@link ProgressBar} to the {@link VideoCompressionSnapshot} that shows the transfer
     * indicator within the user interface and the snapshot that holds the information that pertains to the state.
     */
    private Map<Long, MutablePair<ProgressBar, VideoCompressionSnapshot>> mCompressionSnapshotMap;

    /**
     * The collection of view holders that currently have a gif that is visible
     *
     * This is used so we can call notifyDataSetChanged in {@link #onResume()} so glide can resume any gif
     * that is visible
     */
    private Set<ViewHolder> mGifContainingViewHolders;

    /**
     * The generator that will make it possible for us to know which recipients have seen which messages.
     */
    private ReadReceiptMapGenerator mReadReceiptMapGenerator;

    /**
     * The delegate that will get the notification of an interaction with the {@link ViewHolder#mRow}
     */
    private View.OnClickListener mSubItemClickListener;

    /**
     * The delegate that will get the notification of a long click interaction with the {@link ViewHolder#mRow}
     */
    private View.OnLongClickListener mSubItemLongClickListener;

    /**
     * The listener that will get notified when one of our linkable objects of the {@link ViewHolder#mContent} has been
     * clicked on
     */
    private TypefacedTextView.OnLinkClickListener mLinkClickListener;

    /**
     * The listener associated with the parsing of website text, content and error states so that we can display based
     * on the html parsing state
     */
    private ParseWebsiteHtmlTask.ParseWebsiteHtmlListener mParseHtmlListener;

    /**
     * The touch listener to be used when a user interacts with a row.
     */
    private View.OnTouchListener mTouchListener = (v, motionEvent) -> {
        // v is the row view (mRow). Its parent is the inflated item, whose tag is the ViewHolder
        // set in newView.
        final View parent = (View) v.getParent();
        final ViewHolder viewHolder = (ViewHolder) parent.getTag();

        // DOWN and MOVE count as pressed. UP, CANCEL and every other action release the pressed
        // state on each background touched below.
        int action = motionEvent.getActionMasked();

        // Let each of the pertinent components that interact with the touch state assume the pressed state based on
        // the current touch state.
        viewHolder.mRowBackground.setPressed(((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)));
        // isShown is false when the date or any of its ancestors is not visible, so the bottom
        // header only follows the touch for rows that draw a date header.
        if (viewHolder.mDate.isShown()) {
            viewHolder.mBottomHeaderBackground.setPressed(((action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_MOVE)));
        }

        // Once the next row's header has been looked up during this binding, later events reuse
        // mOtherHeaderBackground instead of searching the list again. bindView clears both fields
        // for the next binding.
        if (viewHolder.mOtherLetterBackgroundChecked) {
            if (viewHolder.mOtherHeaderBackground != null) {
                if (viewHolder.mOtherHeaderBackground.isShown()) {
                    viewHolder.mOtherHeaderBackground.setPressed(
                            (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE));
                } else {
                    // A cached header that is no longer shown is released, so it does not stay
                    // drawn as pressed.
                    viewHolder.mOtherHeaderBackground.setPressed(false);
                }
            }
        } else {
            // Look up the top header background of the next row so that it can share the pressed state.
            final AbsListView listView = (AbsListView) parent.getParent();
            // parent.getParent() is null while the item is not attached to the list, and the event
            // is then ignored.
            if (listView == null) {
                return false;
            }

            // Retrieve the number of header views that are available since the list positions include them
            int headerCount = 0;
            // Header views shift every list position. With one header, adapter position 5 is list
            // position 6.
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                headerCount = ((HeaderViewListAdapter) listView.getAdapter())
                        .getHeadersCount();
            }

            // Retrieve the row position in question and determine which position within the
            // visible range that it represents.
            final int adjustedRowPosition = (Integer) v.getTag();

            // The last adapter row has no row beneath it. The flag is set so this lookup is
            // skipped for the rest of this binding.
            if (adjustedRowPosition == (getCount() - 1)) {
                viewHolder.mOtherLetterBackgroundChecked = true;
                return false;
            }
            // With one header, adjusted position 5 and first visible position 3, the list position
            // is 6 and the next row is child 6 + 1 - 3 = 4. When the row is the last visible one
            // there is no such child, which the check below catches first.
            int rowPosition = adjustedRowPosition + headerCount;
            if (rowPosition == listView.getLastVisiblePosition()) {
                // The next row is not visible, so there is no header to press yet.
                return false;
            }

            // Get the top header background for next adjacent view.
            final ViewHolder nextAdjacentViewHolder = (ViewHolder) listView.getChildAt(
                    rowPosition + 1 - listView.getFirstVisiblePosition()).getTag();
            if (nextAdjacentViewHolder.mTopHeaderBackground.isShown()) {
                // Only modify the state for the 'mOtherHeaderBackground' when we know for a fact it is shown
                // that way we won't mess up the visuals.
                viewHolder.mOtherHeaderBackground = nextAdjacentViewHolder.mTopHeaderBackground;
                viewHolder.mOtherHeaderBackground.setPressed((action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_MOVE));
            }
            // The flag is set even when the next header is hidden, so the search runs at most once
            // per binding.
            viewHolder.mOtherLetterBackgroundChecked = true;

        }

        // Return 'false' since we don't want to prevent the the touch event from being handled outside
        // this method.
        return false;
    };

    /**
     * Constructor that will create our anonymous post cursor adapter.
     *
     * @param context                  The context with which this adapter will be created for.
     * @param dbManager                The database manager that will be used to retrieve the pertinent data associated
     *                                 with the adapter.
     * @param cursor                   The cursor containing the message items that the adapter will bind
     * @param subItemClickListener     The click listener that will handle clicks mainly associated with the rows.
     * @param subItemLongClickListener Click listener that handles long interactions with items that are associated
     *                                 with the rows.
     */
    public ChannelMessageAdapter(Context context, DatabaseManager dbManager,
                                 Cursor cursor, View.OnClickListener subItemClickListener,
                                 View.OnLongClickListener subItemLongClickListener) {
        // Flags of 0 keep the CursorAdapter from registering a content observer or requerying on its own.
        super(context, cursor, 0);

        mContext = context;
        mDbManager = dbManager;

        // This is the entity of the signed-in account. Its gender decides whether sender genders
        // are drawn, and updateEntity replaces it.
        long accountId = AccountManager.getInstance().getEntityId();
        mEntity = Entity.findOneByGlobalId(mDbManager, accountId);
        // isCheckedIn is abstract and runs here from inside this constructor, before any field
        // initializer of a subclass has run. An implementation must not depend on its own instance
        // fields. The value is captured once by the binder and once by the read receipt generator.
        mBinder = new MessageBinder(mContext, isCheckedIn());
        mAnonymousPostCache = new HashMap<>();
        mPendingNetworkActionMap = new HashMap<>();
        mCompressionSnapshotMap = new HashMap<>();
        mGifContainingViewHolders = new HashSet<>();
        mReadReceiptMapGenerator = new ReadReceiptMapGenerator(isCheckedIn());
        // Every change reported by the generator rebinds all visible rows.
        mReadReceiptMapGenerator.setListener(this::notifyDataSetChanged);

        mSubItemClickListener = subItemClickListener;
        mSubItemLongClickListener = subItemLongClickListener;
        mPlayerController = new AdapterEmbeddedPlayerController(mContext, R.layout
                .channel_message_list_item_video_player);
        mPlayerController.configureEmbeddedPlayerView((videoView) -> {
            // Resize mode 4 zooms the video to fill the player
            videoView.getPlayerView().setResizeMode(4);
            videoView.getPlayerView().setShutterBackgroundColor(Color.TRANSPARENT);
            videoView.setBufferTextSize(14f);
            videoView.setCornerRadius(Util.dpToPx(5f));
            videoView.setPaintBackgroundColor(Color.parseColor("#222222"));
            return null;
        });
    }

    /**
     * Assign the listener that will be used to dispatch click events associated with the {@link ViewHolder#mContent}
     *
     * @param linkClickListener The listener that will be be used to dispatch click events for our
     *                          {@link ViewHolder#mContent}
     */
    public void setLinkClickListener(TypefacedTextView.OnLinkClickListener linkClickListener) {
        // newView hands this listener to each content view, so it must be set before rows are
        // inflated. Rows inflated earlier keep the listener they got then.
        mLinkClickListener = linkClickListener;
    }

    /**
     * Assign the listener that will be used to dispatch html parsing error and state events
     *
     * @param htmlListener The html parser error and state listener that will indicate if the parse
     *                     failed or succeeded so we can act accordingly based on the state.
     */
    public void setParseHtmlListener(ParseWebsiteHtmlTask.ParseWebsiteHtmlListener htmlListener) {
        // This is read on every bind, so a new listener reaches each row on its next bind.
        mParseHtmlListener = htmlListener;
    }

    /**
     * Update the current entity whose gender decides whether sender genders are drawn for the messages.
     *
     * @param entity The updated entity that will be used in all subsequent {@link #bindView(View, Context, Cursor)}
     *               requests that originate from this object.
     */
    void updateEntity(Entity entity) {
        mEntity = entity;
    }

    /**
     * Call this method when we resume any activity or fragment that contains a list with this adapter attached.
     *
     * Rows containing a gif are rebound so that glide can resume them.
     */
    public void onResume() {
        // Rows are rebound only while some bound row holds a gif. The set loses a holder when it
        // is recycled and is emptied in swapCursor.
        if (!mGifContainingViewHolders.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        // Inflate the layout for which we want to associate our given message item with.
        final View view = View.inflate(context, R.layout.channel_message_list_item, null);

        // Keep a reference to all the fields associated with the view item from which we would like to adjust based
        // off from a given anonymous post item.
        final View revealResponseContainer = view.findViewById(R.id.container_response);
        ViewHolder viewHolder = new ViewHolder(view.findViewById(R.id.top_background),
                view.findViewById(R.id.bottom_background),
                (TextView) view.findViewById(R.id.date),
                view.findViewById(R.id.row_background),
                view.findViewById(R.id.row),
                view.findViewById(R.id.row_dropshadow),
                (ImageView) view.findViewById(R.id.image),
                (TextView) view.findViewById(R.id.initial),
                view.findViewById(R.id.image_overlay),
                (ProgressBar) view.findViewById(R.id.progress_retry),
                view.findViewById(R.id.retry),
                (TypefacedTextView) view.findViewById(R.id.name),
                (TypefacedTextView) view.findViewById(R.id.content),
                (ImageView) view.findViewById(R.id.automated_icon),
                (TextView) view.findViewById(R.id.automated_content),
                (ViewGroup) view.findViewById(R.id.attachment_container),
                (ImageView) view.findViewById(R.id.attachment),
                (TextView) view.findViewById(R.id.duration),
                view.findViewById(R.id.bttn_video_transfer_cancel),
                view.findViewById(R.id.bttn_gif),
                view.findViewById(R.id.bttn_play),
                view.findViewById(R.id.website_content),
                view.findViewById(R.id.ref_message_container),
                view.findViewById(R.id.heart),
                (TextView) view.findViewById(R.id.heart_count),
                revealResponseContainer,
                revealResponseContainer.findViewById(R.id.ignore),
                (ProgressBar) revealResponseContainer.findViewById(R.id.progress_ignore),
                revealResponseContainer.findViewById(R.id.reciprocate),
                (ProgressBar) revealResponseContainer.findViewById(R.id.progress_reciprocate),
                (HorizontalScrollView) view.findViewById(R.id.message_options_scrollview),
                view.findViewById(R.id.read_receipt_container));

        // bindView, the touch listener and handleRecycle all read the holder back from this tag on
        // the root view.
        view.setTag(viewHolder);

        // Configure the handlers above each of the view items that this instance keeps track off. We want
        // the views that the user interacts with within this layout to fire off events that align with the
        // one's we pass in during construction.
        viewHolder.mRow.setOnLongClickListener(mSubItemLongClickListener);
        // All row-level controls share one click listener. They identify their row through the
        // position stored in their tag during binding.
        viewHolder.mRow.setOnClickListener(mSubItemClickListener);
        viewHolder.mRow.setOnTouchListener(mTouchListener);
        viewHolder.mImageOverlay.setOnClickListener(mSubItemClickListener);
        viewHolder.mRetryButton.setOnClickListener(mSubItemClickListener);
        viewHolder.mContent.setOnLinkClickListener(mLinkClickListener);
        viewHolder.mAttachment.setOnClickListener(mSubItemClickListener);
        viewHolder.mGifButton.setOnClickListener(mSubItemClickListener);
        viewHolder.mAttachmentPlayButton.setOnClickListener(mSubItemClickListener);
        viewHolder.mAttachmentTransferCancelButton.setOnClickListener(mSubItemClickListener);
        viewHolder.mReferenceMessageContainer.setOnClickListener(mSubItemClickListener);
        viewHolder.mWebsiteContentContainer.setOnClickListener(mSubItemClickListener);
        viewHolder.mHeart.setOnClickListener(mSubItemClickListener);

        // These are the same views that the holder keeps as mIgnore and mReciprocate.
        viewHolder.mRevealResponseContainer.findViewById(R.id.ignore).
                setOnClickListener(mSubItemClickListener);
        viewHolder.mRevealResponseContainer.findViewById(R.id.reciprocate).
                setOnClickListener(mSubItemClickListener);

        // The minimum height of the content is adjusted while binding, so remember the value it was inflated with
        // to be able to restore it later.
        if (mOriginalContentMinimumHeight < 0) {
            // Every row inflates the same layout, so the first inflated view's value stands for
            // all rows. -1 means no view has been inflated yet.
            mOriginalContentMinimumHeight = viewHolder.mContent.getMinimumHeight();
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Retrieve the tag from the view since the view holder pattern will work to take care of the recycling for us
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Reset the other header background related members since the view could be reused for a different row.
        viewHolder.mOtherHeaderBackground = null;
        viewHolder.mOtherLetterBackgroundChecked = false;

        // Simply configure the view for the post item completely based off the current view.
        configureViewForPostItem(view, cursor);
    }

    /**
     * Configure the view for the anonymous post item specified by the given cursor.
     *
     * @param view   The view in which we will modify and that is in the process of being recycled for a new data
     *               set
     * @param cursor The cursor positioned at the message item that the adapter will bind
     */
    private void configureViewForPostItem(View view, Cursor cursor) {
        // Since the list view represents the most recent message at the bottom we have to work in a reverse mindset
        // that way we can visualize it in terms of the ListView's actual collection
        int position = cursor.getPosition();

        // The row collection that this view encompasses will represent both the normal message sent by a sender and
        // also automated messages generated by the channel
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Retrieve the anonymous post item associated with the given position.
        final AnonymousPostItem postItem = retrieveAnonymousPostItem(cursor);
        // The grouping decision is computed once and shared by the row, sender image, content and
        // heart so that they agree.
        final boolean requiresGrouping = requiresGrouping(position, postItem);
        final boolean isChannelGeneratedMessage = ChatHelper.isChannelGeneratedMessage(postItem.getMessageType());

        // Set up the binder configurations that are responsible for binding the view to the anonymous post item
        // information.
        configureRow(requiresGrouping, isChannelGeneratedMessage, position, viewHolder, postItem);
        configureDateHeader(position, viewHolder, postItem);
        configureSenderImage(requiresGrouping, isChannelGeneratedMessage, position, viewHolder, postItem);
        configureForChannelGeneratedMessage(isChannelGeneratedMessage, viewHolder);
        // Keep this order. configureAttachmentContainers computes the content's minimum height
        // from the visibility of the reference message container, which configureContent sets.
        // configureForMessageType reads the date header visibility that configureDateHeader sets.
        configureContent(requiresGrouping, position, viewHolder, postItem);
        configureAttachmentContainers(position, viewHolder, postItem);
        configureHeartArea(requiresGrouping, position, viewHolder, postItem);
        configureTransferIndicator(position, viewHolder, postItem);
        configureForMessageType(position, viewHolder, postItem);
        configureForOpenState(position, viewHolder, postItem);
        configureReadReceipts(position, viewHolder, postItem);
    }

    /**
     * Determines if the anonymous post should be grouped with the one above it. This is the case when both are
     * regular messages from the same sender, sent on the same day and within five minutes of each other.
     *
     * @param position The position of the anonymous post within the list
     * @param postItem The anonymous post item that contains the latest information associated with the item
     * @return True if the message should be grouped with the message that is above it otherwise false
     */
    private boolean requiresGrouping(int position, AnonymousPostItem postItem) {
        boolean requiresGrouping = false;
        // Position 0 has no row above it, so it is never grouped.
        if (position > 0) {
            final AnonymousPostItem previousPost = retrieveAnonymousPostItem(position - 1);
            // Two regular messages from the same sender at 10:00:00 and 10:04:59 differ by 299000
            // ms, which is within 300000 (5 × 60 × 1000), so they group. At 10:05:01 the gap is
            // 301000 and they do not. Messages on either side of midnight never group, whatever
            // the gap.
            requiresGrouping = TimeHelper.areDatesTheSameDay((long) previousPost.getDate(), (long) postItem.getDate()) &&
                    postItem.getMessageType() == 0 &&
                    previousPost.getMessageType() == 0 &&
                    postItem.getSenderId() == previousPost.getSenderId() &&
                    (postItem.getDate() - previousPost.getDate()) <= 300000.0;
        }
        return requiresGrouping;
    }

    /**
     * Configure the top level row that the view encompasses.
     *
     * @param requiresGrouping          A flag indicating if the associated row requires grouping with the row above it
     * @param isChannelGeneratedMessage A flag indicating if the message was generated by the channel
     * @param position                  The position of the row
     * @param viewHolder                The view holder that houses all the views that we can adjust
     * @param postItem                  The anonymous post item that contains the latest information associated with
     *                                  the item
     */
    private void configureRow(final boolean requiresGrouping, final boolean isChannelGeneratedMessage, final int position,
                              final ViewHolder viewHolder, final AnonymousPostItem postItem) {
        // Configure the row based on if we can disable it and the adjusted minimum height should
        // we need to do so as well.
        viewHolder.mRow.setTag(position);
        // Rows that are channel generated or still transferring take no clicks. A failed transfer
        // keeps the row enabled so it can still be opened.
        boolean enabled = !isChannelGeneratedMessage && (postItem.isTransferred() ||
                postItem.getTransferStatus() == TransferStatus.STATUS_FAILED.getValue());
        viewHolder.mRow.setEnabled(enabled);
        // 40dp is used for channel generated rows. A grouped follow-up gets 0, so it is only as
        // tall as its content. The first message of a group gets 45dp.
        viewHolder.mRow.setMinimumHeight((int) Util.dpToPx(isChannelGeneratedMessage ? 40 : requiresGrouping ? 0 : 45));
    }

    /**
     * Configure the date header that will either be drawn or retracted from view based on the information retrieved
     * from the anonymous post cursor.
     *
     * @param position   The position of the anonymous post item to be drawn in the list
     * @param viewHolder The view holder which contains all the information on the fields that need to be modified
     *                   based on if we need to draw the date header or not.
     * @param postItem   The anonymous post item that contains the latest information associated with the item
     */
    private void configureDateHeader(int position, ViewHolder viewHolder, AnonymousPostItem postItem) {
        // The first row always shows a header because there is no row above to compare with.
        if (position == 0) {
            // The header is always displayed for the very first item.
            ((View) viewHolder.mDate.getParent()).setVisibility(View.VISIBLE);
            configureViewBackgroundColor(viewHolder.mTopHeaderBackground, postItem);
            viewHolder.mDate.setText(mBinder.createDateHeaderFromDate((long) postItem.getDate()));
        } else {
            // Determine if the date that follows the previous row are the same days and if they are then we don't
            // want to prefix this anonymous post item with a date.
            View layout = ((View) viewHolder.mDate.getParent());
            final AnonymousPostItem previousItem = retrieveAnonymousPostItem(position - 1);
            // The header is shown only when the day differs from the row above. GONE collapses it
            // entirely.
            layout.setVisibility(TimeHelper.areDatesTheSameDay((long) previousItem.getDate(),
                    (long) postItem.getDate()) ? View.GONE : View.VISIBLE);

            if (layout.getVisibility() == View.VISIBLE) {
                configureViewBackgroundColor(viewHolder.mTopHeaderBackground, previousItem);
                viewHolder.mDate.setText(mBinder.createDateHeaderFromDate((long) postItem.getDate()));
            }
        }
    }

    /**
     * Configure the sender image associated with the anonymous post item that is being drawn to the given position
     * specified.
     *
     * @param requiresGrouping An indicator specifying if the anonymous post item representing this row is grouped
     *                         with the row above it, in which case the image keeps its width but is not shown.
     * @param isSystemMessage  A flag indicating if the message was generated by the channel
     * @param position         The position of the given anonymous post item that we are working with
     * @param viewHolder       The view holder which contains all the views that we need to adjust
     * @param postItem         The anonymous post item that contains the latest information associated with the item
     */
    private void configureSenderImage(final boolean requiresGrouping, final boolean isSystemMessage, final int position,
                                      ViewHolder viewHolder, AnonymousPostItem postItem) {
        // Only the first message of a group sent by a user shows the sender image
        boolean hasImage = !requiresGrouping && !isSystemMessage;
        // The image has three states. It is shown for the first message of a sender's group. It is
        // INVISIBLE for a grouped follow-up, which keeps the image column's width so the content
        // lines up under the first message. It is GONE for channel generated rows, which have no
        // image column.
        viewHolder.mImage.setVisibility(hasImage ? View.VISIBLE : requiresGrouping ? View.INVISIBLE : View.GONE);

        ViewGroup.LayoutParams params = viewHolder.mImage.getLayoutParams();
        // An INVISIBLE image keeps its width but gets height 0, so it adds nothing to the row
        // height. Otherwise the image is square, with its height equal to its width.
        params.height = viewHolder.mImage.getVisibility() == View.INVISIBLE ? 0 : params.width;
        viewHolder.mImage.setLayoutParams(params);

        viewHolder.mImageOverlay.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        ((View) viewHolder.mInitial.getParent()).setVisibility(hasImage ? View.VISIBLE : View.GONE);

        if (hasImage) {
            mBinder.configureImageArea(postItem.getSenderId(), postItem.getSenderName(),
                    postItem.getImageUrl(), viewHolder.mInitial, viewHolder.mImage);
        }

        // The shared click listener reads this tag to find the row.
        viewHolder.mImageOverlay.setTag(position);
    }

    /**
     * Toggle between the regular content view and the automated content views depending on whether the message was
     * generated by the channel.
     *
     * @param isChannelGeneratedMessageType Flag indicating if the item we are about to setup was generated by the
     *                                      channel
     * @param viewHolder                    The view holder which contains all the views that we need to adjust
     */
    private void configureForChannelGeneratedMessage(boolean isChannelGeneratedMessageType, ViewHolder viewHolder) {
        viewHolder.mContent.setVisibility(isChannelGeneratedMessageType ? View.GONE : View.VISIBLE);
        viewHolder.mAutomatedIcon.setVisibility(isChannelGeneratedMessageType ? View.VISIBLE : View.GONE);
        viewHolder.mAutomatedContent.setVisibility(isChannelGeneratedMessageType ? View.VISIBLE : View.GONE);
    }

    /**
     * Configure the content that the view contains based on the message type associated with the anonymous post item.
     * Regular messages, channel generated messages and other typed messages are each configured differently.
     *
     * @param requiresGrouping A flag indicating if the content requires grouping with the row above it
     * @param position         The final adjusted position of the given anonymous post item that we are working with
     * @param viewHolder       The view holder which contains all the views that we need to adjust
     * @param postItem         The anonymous post item that contains the latest information associated with the item
     */
    private void configureContent(boolean requiresGrouping, int position, ViewHolder viewHolder,
                                  AnonymousPostItem postItem) {
        // Type 0 is a regular message. Other types split into channel generated messages, drawn in
        // the automated views, and typed messages, drawn into mContent by the binder.
        if (postItem.getMessageType() == 0) {
            configureRegularContent(requiresGrouping, viewHolder, postItem);
        } else if (ChatHelper.isChannelGeneratedMessage(postItem.getMessageType())) {
            // The sender name is not displayed for channel generated messages
            viewHolder.mName.setVisibility(View.GONE);
            mBinder.configureChannelGeneratedMessageContent(PlaceHelper.isAnywherePlaceIdentifier(postItem.getPlaceIdentifier()),
                    postItem.getMessageType(), postItem.getUserFriendlySenderName(), postItem.getUserFriendlyContent(),
                    (long) postItem.getDate(), viewHolder.mAutomatedIcon, viewHolder.mAutomatedContent);
        } else {
            // The sender name is not displayed for typed messages
            viewHolder.mName.setVisibility(View.GONE);
            mBinder.configureContentForTypedMessage(postItem.getMessageType(), postItem.getUserFriendlySenderName(),
                    postItem.getEmail(), postItem.getPhoneNumber(), postItem.doesPersonalRelationshipExist(),
                    (long) postItem.getDate(), viewHolder.mContent);
        }

        // This runs for every type, so a recycled row never keeps the reference preview of a
        // previous message.
        configureReferenceMessage(position, viewHolder, postItem);
    }

    /**
     * Configure the content view for a regular message type.
     *
     * @param requiresGrouping A flag indicating if the content requires grouping with the row above it
     * @param viewHolder       The view holder which contains all the views that we need to adjust
     * @param postItem         The anonymous post item that contains the information that we are to draw.
     *                         Regular messages are posts that were actually sent by individuals in the channel.
     */
    private void configureRegularContent(boolean requiresGrouping, ViewHolder viewHolder,
                                         AnonymousPostItem postItem) {
        viewHolder.mName.setVisibility(requiresGrouping ? View.GONE : View.VISIBLE);

        if (viewHolder.mName.getVisibility() == View.VISIBLE) {
            // We are going to display the date of the message when there is no text in the content
            final boolean drawDateWithName = TextUtils.isEmpty(postItem.getUserFriendlyContent());
            // Sender gender is passed as 0 whenever the account's own gender is 0 or less, so
            // genders are drawn only for accounts that have one set.
            mBinder.configureName(postItem.getUserFriendlySenderName(), postItem.getExpertiseName(),
                    mEntity.getGender() <= 0 ? 0 : postItem.getGender(),
                    postItem.getPlaceName(), drawDateWithName ? Long.valueOf((long) postItem.getDate()) : null,
                    viewHolder.mName);
        }

        viewHolder.mContent.setVisibility(!TextUtils.isEmpty(postItem.getUserFriendlyContent()) ?
                View.VISIBLE : View.GONE);

        if (viewHolder.mContent.getVisibility() == View.VISIBLE) {
            final List<TextUtil.Linkify.Linkable> linkableObjects = new ArrayList<>();
            if (postItem.hasRecipients()) {
                for (AnonymousPostItemRecipient recipient : postItem.getRecipients()) {
                    // Recipients with blank names are skipped so no empty link is created.
                    // Recipients come before the mentioned channels in the linkable list.
                    if (!recipient.getUserFriendlyName().trim().isEmpty()) {
                        linkableObjects.add(new TempAnonymousEntity(recipient, true));
                    }
                }
            }
            linkableObjects.addAll(postItem.getMentionedChannels());
            mBinder.configureContentForRegularMessage(requiresGrouping, postItem.getUserFriendlyContent(),
                    (long) postItem.getDate(), viewHolder.mContent, linkableObjects);
        }
    }

    /**
     * Configure the anonymous post item that is being drawn to the given position which has reference data owned by
     * another message which should be rendered.
     *
     * @param position   The position of the anonymous post item being drawn within the list
     * @param viewHolder The view holder which contains the views which represent the content that should be drawn
     */
    private void configureReferenceMessage(int position, final ViewHolder viewHolder, AnonymousPostItem postItem) {
        // An identifier of 0 or less means the message references nothing.
        if (postItem.getReferenceMessageId() <= 0) {
            viewHolder.mReferenceMessageContainer.setVisibility(View.GONE);
            // The container may come from a row that had a reference, so the identifier the binder
            // saved for it is removed.
            mBinder.removeSavedReferenceMessageId(viewHolder.mReferenceMessageContainer);
        } else {
            // Look up the child views of the reference message container only once per view holder.
            if (!viewHolder.mReferenceMessageViewsAssigned) {
                View referenceContainer = viewHolder.mReferenceMessageContainer;
                viewHolder.setReferenceMessageContainerChildren(
                        (ImageView) referenceContainer.findViewById(R.id.ref_message_attachment),
                        referenceContainer.findViewById(R.id.ref_message_video_icon),
                        (TextView) referenceContainer.findViewById(R.id.ref_message_sender_name),
                        (TextView) referenceContainer.findViewById(R.id.ref_message_content),
                        (ProgressBar) referenceContainer.findViewById(R.id.ref_message_status_progress));
            }

            // There are three states: the reference is hidden, not loaded yet (drawn as loading),
            // or loaded and drawn in full.
            if (postItem.getReferenceMessage() == null) {
                if (postItem.isReferenceMessageHidden()) {
                    mBinder.configureHiddenReferenceMessage(postItem.getReferenceMessageId(),
                            viewHolder.mReferenceMessageContainer, viewHolder.mReferenceMessageAttachment,
                            viewHolder.mReferenceMessageVideoIcon, viewHolder.mReferenceMessageSenderName,
                            (View) viewHolder.mReferenceMessageContent.getParent(),
                            viewHolder.mReferenceMessageContent, viewHolder.mReferenceMessageStatusProgressBar);
                } else {
                    // Display the loading state since the reference message is not available yet.
                    mBinder.configureLoadingReferenceMessage(postItem.getGlobalId(),
                            postItem.getReferenceMessageId(), false,
                            viewHolder.mReferenceMessageContainer, viewHolder.mReferenceMessageAttachment,
                            viewHolder.mReferenceMessageVideoIcon, viewHolder.mReferenceMessageSenderName,
                            (View) viewHolder.mReferenceMessageContent.getParent(),
                            viewHolder.mReferenceMessageContent, viewHolder.mReferenceMessageStatusProgressBar, null);
                }
            } else {
                // The anonymous post item that contains the most recent updated information about the reference
                // message item that the message was made off.
                final AnonymousPostItem referenceMessage = postItem.getReferenceMessage();
                mBinder.configureReferenceMessage(referenceMessage.getGlobalId(),
                        referenceMessage.getUserFriendlySenderName(true), referenceMessage.getUserFriendlyContent(),
                        referenceMessage.getAttachmentResource(), viewHolder.mReferenceMessageContainer,
                        viewHolder.mReferenceMessageAttachment, viewHolder.mReferenceMessageVideoIcon,
                        viewHolder.mReferenceMessageSenderName, (View) viewHolder.mReferenceMessageContent.getParent(),
                        viewHolder.mReferenceMessageContent, viewHolder.mReferenceMessageStatusProgressBar);
            }
        }

        viewHolder.mReferenceMessageContainer.setTag(position);
    }

    /**
     * Configure the attachment of the message, or the preview of the first website url within the content when no
     * valid attachment exists.
     *
     * @param position   The position in which the view is currently being drawn within the list
     * @param viewHolder The view holder which contains all the views that we can adjust from
     */
    private void configureAttachmentContainers(int position, final ViewHolder viewHolder, AnonymousPostItem postItem) {
        final AttachmentResource attachmentResource = postItem.getAttachmentResource();
        mBinder.configureAttachment(attachmentResource, viewHolder.mAttachmentContainer, viewHolder.mAttachment,
                viewHolder.mAttachmentDuration, viewHolder.mGifButton, viewHolder.mAttachmentPlayButton,
                postItem.isTransferred(), new RequestListenerAdapter<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // The holder records whether its current attachment is a gif, so onResume
                        // knows whether a rebind is needed.
                        viewHolder.mGifContained = resource instanceof GifDrawable;
                        if (viewHolder.mGifContained) {
                            mGifContainingViewHolders.add(viewHolder);
                        }
                        // Returning false lets Glide still deliver the drawable to its target.
                        return false;
                    }
                });

        // The prefix plus the absolute attachment url keeps each transition name unique per
        // attachment. A null name, when there is no attachment, clears the name left by an earlier
        // binding of this recycled view.
        final String transitionName = TextUtils.isEmpty(postItem.getAttachments()) ? null :
                ATTACHMENT_SHARED_ELEMENT_TRANSITION_PREFIX + BASE_IMAGE_URL + postItem.getAttachments();
        viewHolder.mAttachment.setTransitionName(transitionName);

        configureAttachmentTransferIndicator(position, viewHolder, postItem);

        // If the attachment is not valid, try to figure out if we have any website urls in the message content.
        if (!AttachmentResource.isValid(attachmentResource)) {
            String websiteUrl = mBinder.getFirstWebsiteUrl(postItem.getUserFriendlyContent());

            if (websiteUrl == null) {
                viewHolder.mWebsiteContentContainer.setVisibility(View.GONE);
                mBinder.removeHtmlParserTask(viewHolder.mWebsiteContentContainer);
            } else {
                if (!viewHolder.mWebsiteViewsAssigned) {
                    // Look up the child views of the website container only once per view holder.
                    View websiteContainer = viewHolder.mWebsiteContentContainer;
                    viewHolder.setWebsiteContentChildren(
                            (ImageView) websiteContainer.findViewById(R.id.website_content_image),
                            websiteContainer.findViewById(R.id.website_video_play_bttn),
                            (TextView) websiteContainer.findViewById(R.id.website_title),
                            (TextView) websiteContainer.findViewById(R.id.website_description),
                            (ImageView) websiteContainer.findViewById(R.id.favicon),
                            (TextView) websiteContainer.findViewById(R.id.website_url));
                }
                mBinder.configureWebsiteContent(postItem.getGlobalId(), websiteUrl, postItem.getOpenGraphObject(), viewHolder.mWebsiteContentContainer,
                        viewHolder.mWebsiteImageContent, viewHolder.mWebsitePlayButton, viewHolder.mWebsiteTitle,
                        viewHolder.mWebsiteDescription, viewHolder.mWebsiteFavIcon, viewHolder.mWebsiteUrl,
                        mParseHtmlListener);
            }

            // This container's tag is the url, or null when there is none, unlike the other
            // clickable views, which carry positions.
            viewHolder.mWebsiteContentContainer.setTag(websiteUrl);
        } else {
            viewHolder.mAttachment.setTag(position);
            viewHolder.mGifButton.setTag(position);
            viewHolder.mAttachmentPlayButton.setTag(position);

            // getAbsoluteUriAttachmentResource is non-null here because this branch only runs for
            // a valid attachment.
            mPlayerController.attachToContainerDuringLayoutForMediaUri(viewHolder.mAttachmentContainer,
                    getAbsoluteUriAttachmentResource(postItem).getUri());

            viewHolder.mWebsiteContentContainer.setVisibility(View.GONE);
            mBinder.removeHtmlParserTask(viewHolder.mWebsiteContentContainer);
        }

        // Configure the minimum height for the content since the position could be one where a thumbnail was drawn or
        // removed from view.
        viewHolder.mContent.setMinimumHeight(getMinimumContentHeightForPosition(position, viewHolder,
                postItem.getMessageType()));
    }

    /**
     * Configure the transfer indicator that will be shown for video attachments that are being transferred.
     *
     * @param position   The position of the anonymous post item being drawn within the list
     * @param viewHolder The view holder which contains the views which represent the content that should be drawn
     */
    private void configureAttachmentTransferIndicator(int position, final ViewHolder viewHolder,
                                                      AnonymousPostItem postItem) {

        final AttachmentResource attachmentResource = postItem.getAttachmentResource();
        // The indicator appears only for a valid video attachment whose transfer is in progress.
        if (AttachmentResource.isValid(attachmentResource) && attachmentResource.isVideo()
                && postItem.isTransferInProgress()) {
            viewHolder.mAttachmentTransferCancelButton.setVisibility(View.VISIBLE);
            viewHolder.mAttachmentTransferCancelButton.setTag(position);
            // The global identifier in the tag lets handleRecycle find this progress bar's
            // snapshot and detach the bar from it.
            viewHolder.mAttachmentTransferProgress.setTag(postItem.getGlobalId());

            // Grab the latest compression snapshot that represents the last video compression that occurred.
            // If for some reason the data does not exist we will assume the snapshot hasn't been created yet
            // and build it from postItem data.
            MutablePair<ProgressBar, VideoCompressionSnapshot> compressionPair = mCompressionSnapshotMap.get(
                    postItem.getGlobalId());

            // If no snapshot has been published yet, a placeholder with progress 0 in the
            // INITIALIZED state is stored and drawn.
            if (compressionPair == null) {
                VideoCompressionSnapshot snapshot = new VideoCompressionSnapshot(postItem.getGlobalId(),
                        attachmentResource.getUri(), 0.0, CompressionState.INITIALIZED);
                compressionPair = new MutablePair<>(viewHolder.mAttachmentTransferProgress, snapshot);
                mCompressionSnapshotMap.put(postItem.getGlobalId(), compressionPair);
            } else {
                // Since ViewHolders are recycled we will need to update the current ProgressBar to show the latest
                // compression state that was published
                if (!viewHolder.mAttachmentTransferProgress.equals(compressionPair.first)) {
                    // The pair now points at this holder's bar, so later calls to
                    // updateTransferSnapshot draw into it.
                    compressionPair.first = viewHolder.mAttachmentTransferProgress;
                }
            }

            updateTransferProgressBar(compressionPair.first, compressionPair.second);
        } else {
            // This resets a recycled view. The null tag makes handleRecycle skip the snapshot
            // lookup.
            viewHolder.mAttachmentTransferCancelButton.setVisibility(View.GONE);
            viewHolder.mAttachmentTransferCancelButton.setTag(null);
            viewHolder.mAttachmentTransferProgress.setProgress(0);
            viewHolder.mAttachmentTransferProgress.setIndeterminate(false);
            viewHolder.mAttachmentTransferProgress.setTag(null);
        }
    }

    /**
     * Update the {@link ProgressBar} so that it displays the state for which the current
     * {@link VideoCompressionSnapshot} is in.
     *
     * @param progressBar The progress bar that will be updated based on the snapshot state
     * @param snapshot    The snapshot that contains all the information pertaining to the given stage that it is
     *                    concerned with.
     */
    private void updateTransferProgressBar(ProgressBar progressBar, VideoCompressionSnapshot snapshot) {
        // A finished compression switches the bar to indeterminate.
        progressBar.setIndeterminate(snapshot.getState() == CompressionState.FINISHED);
        // A progress of 0.537 becomes floor(53.7) = 53.
        progressBar.setProgress((int) Math.floor(snapshot.getProgress() * 100));
    }

    /**
     * Configure the like area that will be drawn on the given anonymous post item which allows users to upvote an
     * anonymous post.
     *
     * @param requiresGrouping A flag indicating if the content requires grouping with the row above it
     * @param position         The adjusted position of the given anonymous post item that we are working with
     * @param viewHolder       The view holder which contains all the views that we can adjust from
     * @param postItem         The anonymous post item that contains the latest information associated with the item
     */
    private void configureHeartArea(boolean requiresGrouping, int position, ViewHolder viewHolder,
                                    AnonymousPostItem postItem) {
        determineHeartAreaVisibility(requiresGrouping, viewHolder, postItem);

        mBinder.configureHeartForLikes(postItem.getMyVote(), postItem.getTotalVotes(), viewHolder.mHeart,
                viewHolder.mHeartCount);
        viewHolder.mHeart.setTag(position);
    }

    /**
     * Determine if the heart area should be shown or hidden based on the anonymous post item requirements.
     *
     * @param requiresGrouping A flag indicating if the row is being displayed in a grouped sense
     * @param viewHolder       The view holder which contains all the views that we can adjust from
     * @param postItem         The anonymous post item that contains the latest information associated with the item
     */
    private void determineHeartAreaVisibility(boolean requiresGrouping, ViewHolder viewHolder,
                                              AnonymousPostItem postItem) {
        boolean isRegularMessage = postItem.getMessageType() == 0;

        // Setup up the request visibility for the heart and heart count buttons.
        int hiddenViewState = isRegularMessage ? View.INVISIBLE : View.GONE;
        // A grouped regular message with no votes hides its heart unless it is the opened row. Any
        // vote, or being the first message of a group, shows it. It is never shown before the
        // message is transferred.
        boolean showHeartArea = isRegularMessage &&
                (postItem.getTotalVotes() > 0 || (!requiresGrouping || getOpenedRowId() == postItem.getGlobalId())) &&
                postItem.isTransferred();

        int heartVisibility = showHeartArea ? View.VISIBLE : hiddenViewState;

        updateHeartContentVisibility(viewHolder, heartVisibility);

        ViewGroup.LayoutParams params = viewHolder.mHeart.getLayoutParams();
        // An INVISIBLE heart keeps its width but gets height 0. A shown heart fills the row
        // height.
        params.height = viewHolder.mHeart.getVisibility() == View.INVISIBLE ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        viewHolder.mHeart.setLayoutParams(params);
        viewHolder.mHeart.requestLayout();
    }

    /**
     * Update the heart and heart count visibility for the given view holder.
     *
     * @param viewHolder The holder that is in context
     * @param visibility The updated visibility to be updated
     */
    public void updateHeartContentVisibility(ViewHolder viewHolder, int visibility) {
        // The heart and its count always share the same visibility.
        viewHolder.mHeart.setVisibility(visibility);
        viewHolder.mHeartCount.setVisibility(visibility);
    }

    /**
     * Configure the retry button as well as the current sending progress that will be shown over
     * the image area of the current view.
     *
     * @param position   The position that the row needs to be drawn to the UI.
     * @param viewHolder The holder that contains all the fields that can be modified
     * @param postItem   The anonymous post item that contains the latest information associated with the item
     */
    private void configureTransferIndicator(int position, ViewHolder viewHolder, AnonymousPostItem postItem) {
        ((View) viewHolder.mRetryProgressBar.getParent()).setVisibility(postItem.isTransferred() ?
                View.GONE : View.VISIBLE);

        // The container stays visible until the message is transferred. Inside it, the progress
        // bar shows while the transfer runs and the retry button shows once it has failed.
        viewHolder.mRetryProgressBar.setVisibility(postItem.isTransferInProgress() ? View.VISIBLE : View.GONE);
        if (viewHolder.mRetryProgressBar.getVisibility() == View.VISIBLE) {
            // Make sure the indeterminate drawable of the progress bar keeps animating
            ViewUtil.ensureIndeterminateProgressBarAnimates(viewHolder.mRetryProgressBar);
        }
        viewHolder.mRetryButton.setTag(position);

        viewHolder.mRetryButton.setVisibility(postItem.getTransferStatus() ==
                TransferStatus.STATUS_FAILED.getValue() ? View.VISIBLE : View.GONE);
    }

    /**
     * Configure the context that the view contains based on the message type associated with the given anonymous post
     * item.
     *
     * @param position   The adjusted position of the given anonymous post item that we are working with
     * @param viewHolder The view holder which contains all the views that we can adjust from
     * @param postItem   The anonymous post item that contains the latest information associated with the item
     */
    private void configureForMessageType(int position, ViewHolder viewHolder, AnonymousPostItem postItem) {
        // Configure the background coloring based on the date header visibility.
        configureViewBackgroundColor(viewHolder.mRowBackground, postItem);
        if (viewHolder.mOtherHeaderBackground != null) {
            configureViewBackgroundColor(viewHolder.mOtherHeaderBackground, postItem);
        }
        // The bottom header is coloured only when the date header is drawn.
        if (((View) viewHolder.mDate.getParent()).getVisibility() == View.VISIBLE) {
            configureViewBackgroundColor(viewHolder.mBottomHeaderBackground, postItem);
        }

        viewHolder.mIgnore.setTag(position);
        viewHolder.mReciprocate.setTag(position);

        final int reciprocateContainerVisibility = getReciprocateContainerVisibility(postItem);
        viewHolder.mRevealResponseContainer.setVisibility(reciprocateContainerVisibility);

        final boolean areRevealResponsesShown = viewHolder.mRevealResponseContainer.getVisibility() == View.VISIBLE;
        // Pending ignore and reciprocate actions are keyed by list position. Their progress bars
        // show only while the response container is visible.
        viewHolder.mIgnoreProgressBar.setVisibility(areRevealResponsesShown && isNetworkActionPending(R.id.ignore,
                position) ? View.VISIBLE : View.GONE);

        if (viewHolder.mIgnoreProgressBar.getVisibility() == View.VISIBLE) {
            ViewUtil.ensureIndeterminateProgressBarAnimates(viewHolder.mIgnoreProgressBar);
        }

        viewHolder.mReciprocateProgressBar.setVisibility(areRevealResponsesShown && isNetworkActionPending(R
                .id.reciprocate, position) ? View.VISIBLE : View.GONE);

        if (viewHolder.mReciprocateProgressBar.getVisibility() == View.VISIBLE) {
            ViewUtil.ensureIndeterminateProgressBarAnimates(viewHolder.mReciprocateProgressBar);
        }
    }

    /**
     * Configure which view items should be shown based on the opened state in which the post item is in. If the item
     * is opened, then we want to show the message options. If the post item is closed, the options are hidden.
     *
     * @param position   The adjusted position of the given anonymous post item that we are working with
     * @param viewHolder The view holder which contains all the views that we can adjust from
     * @param postItem   The anonymous post item that contains the latest information associated with the item
     */
    private void configureForOpenState(int position, ViewHolder viewHolder, AnonymousPostItem postItem) {
        // A row is drawn open only when it carries the opened identifier, is a regular message,
        // and is transferred or failed. This is the same transfer rule that enables the row.
        if (getOpenedRowId() == postItem.getGlobalId() && postItem.getMessageType() == 0
                && (postItem.isTransferred() || postItem.getTransferStatus() ==
                TransferStatus.STATUS_FAILED.getValue())) {
            // The stored position follows the message when rows shift, for example after
            // swapCursor resets it to -1.
            if (getOpenedRowPosition() != position) {
                setOpenedRow(getOpenedRowId(), position);
            }

            if (viewHolder.mOptionsScrollView.getVisibility() != View.VISIBLE) {
                viewHolder.mOptionsScrollView.setVisibility(View.VISIBLE);
            }
            viewHolder.mRowDropShadow.setVisibility(View.VISIBLE);
            viewHolder.mRowDropShadow.setAlpha(1.0f);
            prepareForMessageOptionsDisplay(position, viewHolder, postItem);
        } else {
            // An opened identifier whose message no longer qualifies is cleared, so hasOpenedRow
            // turns false.
            if (getOpenedRowId() == postItem.getGlobalId()) {
                clearOpenedRow();
            }

            if (viewHolder.mOptionsScrollView.getVisibility() != View.GONE) {
                viewHolder.mOptionsScrollView.setVisibility(View.GONE);
            }
            viewHolder.mRowDropShadow.setVisibility(View.GONE);
        }

        if (viewHolder.areMessageOptionsInflated()) {
            // The network state must be configured after the message options has been inflated to prevent a NPE
            updateNetworkIconsVisibility(position, viewHolder, postItem);
        }
    }

    /**
     * Determine if the reciprocate container should be visible or gone based on the anonymous post item specification
     * and configure the container based on it.
     */
    protected abstract int getReciprocateContainerVisibility(AnonymousPostItem postItem);

    /**
     * Configure the read receipts which we need to display beneath the messages
     *
     * @param position   The position the item is at in the stream
     * @param viewHolder The view holder which contains the read receipt container
     * @param postItem   The item that we are checking against
     */
    private void configureReadReceipts(final int position, final ViewHolder viewHolder, AnonymousPostItem postItem) {
        // Receipts are drawn only when the preference allows them (it defaults to true) and the
        // user is checked in.
        boolean shouldDisplayReadReceipt = Application.get().getPreferences()
                .getBoolean("display_read_receipt", true);
        if (shouldDisplayReadReceipt && isCheckedIn()) {
            // Get the date of the next message. If we are the most recent message, than this value is null
            Long nextMessageDate = null;
            // The newest message sits at the last list position, and for it nextMessageDate stays
            // null.
            if (position != getCount() - 1) {
                nextMessageDate = (long) retrieveAnonymousPostItem(position + 1).getDate();
            }

            final List<TempAnonymousEntity> readReceipts = createMessageSuitableReadReceiptList(postItem, nextMessageDate);
            boolean showReadContainer = !readReceipts.isEmpty();

            viewHolder.mReadReceiptContainer.setVisibility(showReadContainer ? View.VISIBLE : View.GONE);
            if (viewHolder.mReadReceiptContainer.getVisibility() == View.VISIBLE) {
                configureViewBackgroundColor(viewHolder.mReadReceiptContainer, postItem);

                // This array must hold at least MAXIMUM_RECIPIENT_COUNT ids. Raising the constant
                // without adding views would index past its end.
                int[] readReceiptViewIds = new int[]{R.id.read_receipt_one, R.id.read_receipt_two, R.id.read_receipt_three};
                for (int i = 0; i < MAXIMUM_RECIPIENT_COUNT; ++i) {
                    final ImageView receiptImage = (ImageView) viewHolder.mReadReceiptContainer.findViewById(readReceiptViewIds[i]);
                    if (i < readReceipts.size()) {
                        receiptImage.setVisibility(View.VISIBLE);
                        GlideApp.with(mContext)
                                .asBitmap()
                                .load(BASE_IMAGE_URL + readReceipts.get(i).mImage)
                                .placeholder(R.drawable.mask_stock_photo)
                                .roundedCenterCrop(7.5f)
                                .into(receiptImage);
                    } else {
                        receiptImage.setVisibility(View.GONE);
                    }
                }

                TextView andOthers = (TextView) viewHolder.mReadReceiptContainer.findViewById(R.id.and_others);
                // With 5 readers, three images are shown and the text gives 2 others. With 3 or
                // fewer readers the text is emptied, so a recycled row loses its old count.
                andOthers.setText(readReceipts.size() > MAXIMUM_RECIPIENT_COUNT ?
                        mContext.getString(R.string.and_others, readReceipts.size() - MAXIMUM_RECIPIENT_COUNT)
                        : "");
            }
        } else {
            viewHolder.mReadReceiptContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Create the collection of read receipts for the given message.
     *
     * This method will also remove the sender so that the sender is not shown as a reader
     *
     * @param postItem        The item that we are retrieving read receipt for
     * @param nextMessageDate The date of the next message. If the value is `null` then the message is the most
     *                        recent one
     * @return The list which represents the entities that have read this message
     */
    private List<TempAnonymousEntity> createMessageSuitableReadReceiptList(AnonymousPostItem postItem, Long nextMessageDate) {
        // The generator's list is copied so that removing the sender does not change it. remove
        // drops only the first element equal to an entity built from the sender id, so this relies
        // on TempAnonymousEntity equality matching on that id.
        final List<TempAnonymousEntity> readReceipts = new ArrayList<>(mReadReceiptMapGenerator.retrieveReadReceipts
                (postItem, nextMessageDate));
        // The sender is not displayed as a read receipt of their own message
        readReceipts.remove(new TempAnonymousEntity(postItem.getSenderId()));
        return readReceipts;
    }

    /**
     * Determine what the minimum required height for the content{@link ViewHolder#mContent} should be given the
     * current content text size.
     *
     * @param position    The position of the current item
     * @param viewHolder  The view holder that houses the {@link TextView} at the given location
     * @param messageType The message type which helps us determine our flow
     * @return The value of the minimum content height
     */
    int getMinimumContentHeightForPosition(final int position, final ViewHolder viewHolder, final int messageType) {
        // Example: if 35dp is 105 pixels and the text measures 40 pixels tall with no attachment,
        // website or reference shown, the opened row's content gets 105 pixels. Any of those
        // containers being visible falls back to the inflated minimum.
        if (position == getOpenedRowPosition()) {
            // For the opened row the content is given at least the minimum touch height when its text and no other
            // visible content reach that height.
            final TextView content = viewHolder.mContent;
            Rect bounds = new Rect();
            Paint textPaint = content.getPaint();
            // getTextBounds measures the whole text as one line, so the result is a single line's
            // glyph height.
            textPaint.getTextBounds(content.getText().toString(), 0, content.getText().length(), bounds);

            boolean attachmentVisible = viewHolder.mAttachmentContainer.getVisibility() == View.VISIBLE;
            boolean websiteContentVisible = viewHolder.mWebsiteContentContainer.getVisibility() == View.VISIBLE;
            boolean referenceMessageVisible = viewHolder.mReferenceMessageContainer.getVisibility() == View.VISIBLE;

            // The minimum height acts just like padding except it gives it a TOUCH area. Padding does not do this.
            return bounds.height() < MINIMUM_REQUIRED_TOUCH_HEIGHT && !attachmentVisible && !websiteContentVisible &&
                    !referenceMessageVisible ? MINIMUM_REQUIRED_TOUCH_HEIGHT :
                    mOriginalContentMinimumHeight;
        } else {
            // Typed messages are those that are not channel generated and have a type above 0.
            // Their content is as tall as the sender image, and because typed rows are never
            // grouped that image is square.
            final boolean isTypedMessage = !ChatHelper.isChannelGeneratedMessage(messageType) && messageType > 0;
            return isTypedMessage ? viewHolder.mImage.getLayoutParams().height : mOriginalContentMinimumHeight;
        }
    }

    /**
     * Configure the background coloring of the given view so that the color matches the message type.
     *
     * @param viewToModify The view who's background color needs to be adjusted
     * @param postItem     The anonymous post item that contains the latest information associated with the item
     */
    private void configureViewBackgroundColor(View viewToModify, AnonymousPostItem postItem) {
        final boolean isChannelGeneratedMessage = ChatHelper.isChannelGeneratedMessage(postItem.getMessageType());
        final boolean isSystemMessage = !isChannelGeneratedMessage && postItem.getMessageType() > 0;

        // The colour is chosen through view states. Channel generated rows are activated, other
        // typed rows are selected, and regular rows are neither. Pressed is cleared so a recycled
        // background never stays pressed.
        viewToModify.setActivated(isChannelGeneratedMessage);
        viewToModify.setSelected(isSystemMessage);
        viewToModify.setPressed(false);
    }

    /**
     * Call this method when we need to prepare a view for interaction.
     *
     * @param requiresOpenedState Flag indicating if the message options of the given anonymous post item should be
     *                            prepared for display
     * @param adjustedPosition    The adjusted position of the {@link AnonymousPostItem}
     * @param viewHolder          The view holder which contains the necessary state that we need to access in order
     *                            deliver the correct prompt.
     */
    void prepareViewForInteraction(boolean requiresOpenedState, int adjustedPosition, ViewHolder viewHolder) {
        if (requiresOpenedState) {
            prepareForMessageOptionsDisplay(adjustedPosition, viewHolder, retrieveAnonymousPostItem(adjustedPosition));
        }

        final AnonymousPostItem postItem = retrieveAnonymousPostItem(adjustedPosition);
        // While opening, grouping is treated as false so the opened row shows its heart area. When
        // closing, the row's real grouping applies again.
        determineHeartAreaVisibility(!requiresOpenedState && requiresGrouping(adjustedPosition, postItem), viewHolder,
                postItem);
    }

    /**
     * Retrieve the message options mapping collection that will be used to access which options need to be drawn at
     * any given time.
     *
     * @return A map that represents the options that will dictate which view item should be shown. The key of the
     * map represents the identifier of the view item and the value states whether it should be shown or not.
     */
    protected abstract Map<Integer, Boolean> getMessageOptionsConfiguration(final ViewHolder viewHolder,
                                                                            AnonymousPostItem postItem);

    /**
     * Prepare the anonymous post for message options interaction. This includes calculating the width of each option
     * view and binding the option listeners.
     *
     * @param position   The position of the anonymous item
     * @param viewHolder The view holder container that contains the series of direct action controls
     * @param postItem   The anonymous post item that contains the latest information associated with the item
     */
    private void prepareForMessageOptionsDisplay(int position, ViewHolder viewHolder, AnonymousPostItem postItem) {
        // Retrieve the collection of message options that we should display
        final Map<Integer, Boolean> messageOptionsConfiguration = getMessageOptionsConfiguration(viewHolder, postItem);

        // Only options whose value is true are counted. Every value in the map must be non-null
        // because booleanValue is called on it.
        int viewEnabledCount = 0;
        for (final Integer viewId : messageOptionsConfiguration.keySet()) {
            viewEnabledCount += messageOptionsConfiguration.get(viewId).booleanValue() ? 1 : 0;
        }

        View rootView = (View) viewHolder.mRow.getParent();
        // A root that has not been laid out yet reports a width of 0. With any enabled option that
        // gives every option the 70dp width.
        double maxWidthAvailable = rootView.getWidth();

        // If 70dp is 210 pixels and the root is 1080 pixels wide, four enabled options need 840
        // pixels. Each then gets floor(1080 / 4) = 270, and together they fill the row. Six
        // options need 1260 pixels, so each keeps 210 and the scroll view scrolls.
        int widthForEachItem = viewEnabledCount * Util.dpToPx(70) >= maxWidthAvailable ? (int) Util.dpToPx(70) :
                (int) Math.floor(maxWidthAvailable / viewEnabledCount);

        // This is read before getMessageOptions, which inflates on first use. It is true only on
        // the call that inflates the options, so the listeners are attached exactly once per
        // holder.
        boolean bindListeners = !viewHolder.areMessageOptionsInflated();
        ViewGroup messageOptions = viewHolder.getMessageOptions();

        final int childCount = messageOptions.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = messageOptions.getChildAt(i);
            // A view whose id is missing from the configuration is treated as disabled and ends up
            // GONE.
            Boolean shouldResize = messageOptionsConfiguration.get(view.getId());
            shouldResize = shouldResize == null ? false : shouldResize;

            if (shouldResize) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = widthForEachItem;
                view.setLayoutParams(params);
                view.requestLayout();
            }

            // The listeners only need to be bound once, right after the options were inflated.
            if (bindListeners) {
                view.setOnClickListener(mSubItemClickListener);
            }

            // ... and the visibility
            view.setVisibility(shouldResize ? View.VISIBLE : View.GONE);
            view.setTag(position);
        }

        // On first inflation the icon and progress bar fields have only just been assigned, so
        // their state is set here. Later binds set it from configureForOpenState.
        if (bindListeners) {
            // Handle setting the network states
            updateNetworkIconsVisibility(position, viewHolder, postItem);
        }

        // A further layout request is posted so it runs after the current bind or layout pass has
        // finished.
        messageOptions.post(messageOptions::requestLayout);
    }

    /**
     * Update the network status icons that show either a {@link android.widget.ProgressBar} or an icon depending on
     * whether the action is pending.
     *
     * @param position   The position of the current anonymous post item
     * @param viewHolder The view holder containing the necessary information to toggle the network icons
     * @param postItem   The anonymous post item that contains the latest information associated with the item
     */
    private void updateNetworkIconsVisibility(int position, final ViewHolder viewHolder,
                                              AnonymousPostItem postItem) {
        // The retry option reflects the transfer state of the post itself.
        viewHolder.mOptionsRetryIcon.setVisibility(postItem.isTransferInProgress() ? View.INVISIBLE :
                View.VISIBLE);

        // Icons become INVISIBLE rather than GONE, so each progress bar takes its icon's place
        // without changing the option widths.
        viewHolder.mOptionsRetryProgressBar.setVisibility(postItem.isTransferInProgress() ?
                View.VISIBLE : View.INVISIBLE);

        // Pending actions are looked up by the same list position that
        // prepareForMessageOptionsDisplay stores in the option tags.
        boolean isSharingItem = isNetworkActionPending(R.id.bttn_share, position);
        viewHolder.mShareIcon.setVisibility(isSharingItem ? View.INVISIBLE : View.VISIBLE);
        viewHolder.mShareProgressBar.setVisibility(isSharingItem ? View.VISIBLE : View.INVISIBLE);

        boolean isChatting = isNetworkActionPending(R.id.bttn_chat, position);
        viewHolder.mChatIcon.setVisibility(isChatting ? View.INVISIBLE : View.VISIBLE);
        viewHolder.mChatProgressBar.setVisibility(isChatting ? View.VISIBLE : View.INVISIBLE);

        boolean hidingGesture = isNetworkActionPending(R.id.bttn_hide, position);
        viewHolder.mHideIcon.setVisibility(hidingGesture ? View.INVISIBLE : View.VISIBLE);
        viewHolder.mHideProgressBar.setVisibility(hidingGesture ? View.VISIBLE : View.INVISIBLE);

        boolean reportingGesture = isNetworkActionPending(R.id.bttn_report, position);
        viewHolder.mReportIcon.setVisibility(reportingGesture ? View.INVISIBLE : View.VISIBLE);
        viewHolder.mReportProgressBar.setVisibility(reportingGesture ? View.VISIBLE : View.INVISIBLE);

        boolean blockingGesture = isNetworkActionPending(R.id.bttn_block, position);
        viewHolder.mBlockIcon.setVisibility(blockingGesture ? View.INVISIBLE : View.VISIBLE);
        viewHolder.mBlockProgressBar.setVisibility(blockingGesture ? View.VISIBLE : View.INVISIBLE);

        boolean deletingGesture = isNetworkActionPending(R.id.bttn_delete, position);
        viewHolder.mDeleteIcon.setVisibility(deletingGesture ? View.INVISIBLE : View.VISIBLE);
        viewHolder.mDeleteProgressBar.setVisibility(deletingGesture ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Invoke this method when we want to attach the video player to the given container.
     *
     * @param itemView        The root item the encompasses the view we want to attach the player to
     * @param playerContainer The container that the player will be attached to
     * @param postItem        The anonymous post item that represents the information that we want to preview
     */
    public void attachVideoPlayer(View itemView, ViewGroup playerContainer, AnonymousPostItem postItem) {
        // getAbsoluteUriAttachmentResource returns null for an invalid attachment, and that null
        // is passed on to the controller.
        mPlayerController.attachVideoPlayer(itemView, playerContainer, getAbsoluteUriAttachmentResource(postItem));
    }

    /**
     * Pause the video player if it is the one that is currently configured.
     */
    public void pauseVideoPlayer() {
        mPlayerController.pausePlayer();
    }

    /**
     * Retrieve the attachment resource that represents an absolute Uri address of the given {@link AnonymousPostItem}.
     *
     * @param postItem The anonymous post item that contains the information that we want to retrieve and prefix
     * @return The attachment resource with an absolute uri, or null if the attachment is not valid.
     */
    private AttachmentResource getAbsoluteUriAttachmentResource(AnonymousPostItem postItem) {
        return AttachmentResource.isValid(postItem.getAttachmentResource()) ?
                postItem.getAttachmentResource().copyByPrepending(BASE_IMAGE_URL) : null;
    }

    /**
     * Invoke this method when we want to temporarily remove the video player from the view hierarchy, generally
     * while changing the size parameters of the given video player.
     *
     * @param existingContainer The existing container that is determined to be in charge of containing the current
     *                          video player instance
     */
    public void temporarilyRemoveVideoPlayerInContainerForLayoutUpdate(ViewGroup existingContainer) {
        mPlayerController.temporarilyRemoveVideoPlayerInContainerForLayoutUpdate(existingContainer);
    }

    /**
     * Call this method when we want to remove the video player from the given container.
     *
     * @param existingContainer   The container that is determined to be in charge of containing the current video
     *                            player instance
     * @param fireControllerEvent Whether the controller should dispatch its event for the removal.
     */
    public void removeVideoPlayerFromContainer(ViewGroup existingContainer, boolean fireControllerEvent) {
        mPlayerController.removeVideoPlayerFromContainer(existingContainer, fireControllerEvent);
    }

    /**
     * Handle the recycling of the view and release the resources related to it.
     *
     * @param viewHolder The view who's loading resources should be cancelled because of a recycle request
     */
    public void handleRecycle(ViewHolder viewHolder) {
        mBinder.removeHtmlParserTask(viewHolder.mWebsiteContentContainer);
        mBinder.removeSavedReferenceMessageId(viewHolder.mReferenceMessageContainer);

        if (viewHolder.mAttachmentTransferProgress.getTag() != null) {
            // Retrieve the global id that represents the anonymous attachment that was being transferred or has its
            // cached values.
            long globalId = (Long) viewHolder.mAttachmentTransferProgress.getTag();

            // Retrieve the compression pair which contains the last known ProgressBar that was assigned to it.
            MutablePair<ProgressBar, VideoCompressionSnapshot> compressionPair = mCompressionSnapshotMap.get(globalId);
            // Only the link to the recycled bar is dropped. The snapshot stays in the map, so
            // updateTransferSnapshot keeps recording progress and the next bind for that message
            // restores it.
            if (compressionPair != null) {
                // The recycled progress bar no longer represents this transfer
                compressionPair.first = null;
            }
        }

        // Hide all the progress bars since we don't need to pay attention to them.
        viewHolder.hideAllProgressBars();
        viewHolder.mGifContained = false;
        // Once forgotten, this holder no longer makes onResume rebind the list.
        mGifContainingViewHolders.remove(viewHolder);
    }

    /**
     * Invoke this method when the channel has changed. This closes any opened row and refreshes the read receipts.
     */
    void handleChannelChange() {
        // This will ensure that if a row was open during the change operation it is closed and ready for state
        // operations.
        clearOpenedRow();
        // The generator is refreshed so receipts are recomputed for the new channel.
        mReadReceiptMapGenerator.refresh();
    }

    /**
     * Call this method when we are done with the current adapter. This will ensure that all the resources that are
     * registered internally are released.
     */
    public void cleanupResources() {
        mPlayerController.clearPlayerResources();
        // Afterwards, any call that uses the player controller throws a NullPointerException. This
        // includes attaching, pausing, removing and binding a row with a valid attachment, so this
        // must be the adapter's last use.
        mPlayerController = null;
        mReadReceiptMapGenerator.cleanup();
    }

    /**
     * Get the actual cursor position rather than the position that is shown in the list.
     * <p/>
     * The list shows the cursor items in reverse order, so the list position is mirrored to get the actual cursor
     * position.
     */
    private int getActualPosition(int position) {
        // The list shows the cursor in reverse, so list position p maps to cursor row count - p -
        // 1. With 10 rows, list position 0 reads cursor row 9 and list position 9 reads cursor row
        // 0, which puts the newest message at the bottom.
        return getCursor().getCount() - position - 1;
    }

    @Override
    public Object getItem(int position) {
        // Mirrored so that getItem and getItemId follow the same reversed order as
        // retrieveAnonymousPostItem.
        return super.getItem(getActualPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getActualPosition(position));
    }

    /**
     * Swap out the existing cursor with the desired one.
     *
     * @param cursor The cursor that contains the items which we want to bind
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Clear any anonymous post items and pending state that may have once existed from a previous data-set.
        mAnonymousPostCache.clear();
        // Pending actions are keyed by list position and gif holders by bound views, so neither
        // carries over to a new data set.
        mPendingNetworkActionMap.clear();
        mGifContainingViewHolders.clear();
        mReadReceiptMapGenerator.clearCache();

        // The opened identifier is kept but its position becomes -1. hasOpenedRow is false until a
        // bind finds the message again and configureForOpenState records its new position.
        if (getOpenedRowPosition() >= 0) {
            setOpenedRow(getOpenedRowId(), -1);
        }
        return super.swapCursor(cursor);
    }

    /**
     * Retrieve the anonymous post item at the given list position. The list shows the oldest message at the top and
     * the newest at the bottom, which is the reverse of the cursor order.
     *
     * @param position The list position which we want to get the anonymous post item for
     * @return The anonymous post item that is contained within the adapter given a list position
     */
    AnonymousPostItem retrieveAnonymousPostItem(int position) {
        // This takes a list position, not a cursor row, because the overload does the mirroring.
        // Passing an already mirrored position here would read the opposite end of the list.
        getCursor().moveToPosition(position);

        // Invoke the overloaded method to complete the translating
        return retrieveAnonymousPostItem(getCursor());
    }

    /**
     * Invoke this overloaded method when the cursor is already moved to the list position of the wanted item.
     *
     * @param cursor The cursor that is moved to the list position of the item
     * @return The anonymous post item that contains the latest information associated with the item
     */
    private AnonymousPostItem retrieveAnonymousPostItem(Cursor cursor) {
        // The cursor arrives at a list position. It is mirrored only to read the row and is then
        // moved back.
        int position = cursor.getPosition();

        // We are going to reverse the cursor position, since the list view puts the newest at the bottom
        cursor.moveToPosition(getActualPosition(position));

        // The cache is keyed by the global identifier read at the mirrored cursor row, so each
        // item is built from the database only once per cursor. swapCursor clears it, because a
        // new cursor may hold changed data under the same identifier. The position stored with the
        // item is the list position at which it was first built.
        final long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));
        if (mAnonymousPostCache.get(globalId) == null) {
            AnonymousPostItem postItem = new AnonymousPostItem(mDbManager, cursor, false, "", true);
            mAnonymousPostCache.put(globalId, Pair.create(position, postItem));
        }

        // Restoring the list position leaves the cursor where the caller had it, so bindView and
        // repeated calls with the same cursor keep reading the same row. The int overload does not
        // restore; it leaves the cursor at the list position it was asked for.
        cursor.moveToPosition(position);
        return mAnonymousPostCache.get(globalId).second;
    }

    /**
     * Return the position recorded for the cached anonymous post item with the given global identifier.
     *
     * @param globalId The global identifier associated with the anonymous post item
     * @return The position associated with the given anonymous posts global identifier or -1 if it is not cached
     */
    int retrieveAnonymousPostItemPosition(final long globalId) {
        // Only items that have been bound or looked up since the last swapCursor are cached.
        // Others report -1.
        final Pair<Integer, AnonymousPostItem> cachedAnonymousItemInformation = mAnonymousPostCache.get(globalId);

        // Retrieve and return the position associated with it. Otherwise return negative one to signalize that it
        // doesn't exist.
        return cachedAnonymousItemInformation == null ? -1 : cachedAnonymousItemInformation.first;
    }

    /**
     * Set the given anonymous post item as the opened row.
     *
     * @param globalId The identifier associated with the anonymous post item that is currently open
     * @param position The position of the anonymous post item
     */
    public void setOpenedRow(long globalId, int position) {
        mOpenedRowInformation = Pair.create(globalId, position);
    }

    /**
     * Clear the opened row view to indicate that we should be not showing an open row.
     */
    public void clearOpenedRow() {
        setOpenedRow(Long.MIN_VALUE, -1);
    }

    /**
     * Get the identifier of the current opened row or {@link Long#MIN_VALUE}
     *
     * @return The identifier of the opened row. If nothing is opened then we will return
     * {@link Long#MIN_VALUE}
     */
    public long getOpenedRowId() {
        return mOpenedRowInformation.first;
    }

    /**
     * Get the position associated with the opened row.
     *
     * @return The adjusted position of the opened row. If there is no opened row then this value will be
     * {@literal -1}.
     */
    public int getOpenedRowPosition() {
        return mOpenedRowInformation.second;
    }

    /**
     * Determine if we have an opened row and if we do then we will return true otherwise false.
     *
     * @return True if we have an opened row and false otherwise.
     */
    public boolean hasOpenedRow() {
        // Both parts are required, so an identifier kept through swapCursor with position -1 does
        // not count as open.
        return mOpenedRowInformation.first != Long.MIN_VALUE && mOpenedRowInformation.second != -1;
    }

    protected abstract boolean isCheckedIn();

    /**
     * Store the given {@link VideoCompressionSnapshot} and update the {@link ProgressBar} that currently displays
     * it, if any.
     *
     * @param snapshot The snapshot that holds the current compression state and progress value
     */
    public void updateTransferSnapshot(VideoCompressionSnapshot snapshot) {
        final long globalId = snapshot.getIdentifier();
        MutablePair<ProgressBar, VideoCompressionSnapshot> compressionPair = mCompressionSnapshotMap.get(globalId);

        // A snapshot can arrive before its row has been bound. It is stored with no bar and
        // attached when the row binds.
        if (compressionPair == null) {
            compressionPair = new MutablePair<ProgressBar, VideoCompressionSnapshot>(null, snapshot);
            mCompressionSnapshotMap.put(globalId, compressionPair);
        } else {
            // Simply overwrite the old state with the newer state. That way on a recycle instance we can grab matching
            // snapshot collection and just pass the existing object in to the ProgressBar
            compressionPair.second = snapshot;
        }

        // If the view is active, we need to update it accordingly to match the desired state. Don't do anything if
        // it isn't since we don't know where it is currently being displayed at or if it even exists.
        if (compressionPair.first != null) {
            updateTransferProgressBar(compressionPair.first, compressionPair.second);
        }
    }

    /**
     * Mark the network action with the given view identifier as pending for the given position and refresh the list.
     *
     * @param networkActivityViewId The identifier of the pending network action
     * @param position              The position of the anonymous post item that the action applies to
     */
    public void addPendingNetworkAction(int networkActivityViewId, final int position) {
        SparseBooleanArray pendingNetworkActions = mPendingNetworkActionMap.get(networkActivityViewId);

        if (pendingNetworkActions == null) {
            pendingNetworkActions = new SparseBooleanArray();
            mPendingNetworkActionMap.put(networkActivityViewId, pendingNetworkActions);
        }
        // Keys are list positions. append accepts keys in any order and is only faster when the
        // key is larger than all existing ones.
        pendingNetworkActions.append(position, true);

        // Trigger a refresh so that the current list items represent the most recent data.
        notifyDataSetChanged();
    }

    /**
     * Remove the pending network action with the given view identifier for the given position and refresh the list.
     *
     * @param networkActivityViewId The identifier of the network activity
     * @param position              The position of the anonymous post item that the action applied to
     */
    public void removePendingNetworkAction(int networkActivityViewId, final int position) {
        SparseBooleanArray pendingNetworkActions = mPendingNetworkActionMap.get(networkActivityViewId);

        if (pendingNetworkActions != null) {
            // Deleting a position that is not pending changes nothing. The refresh runs either
            // way.
            pendingNetworkActions.delete(position);
        }

        // Trigger a refresh so that the current list items represent the most recent data.
        notifyDataSetChanged();
    }

    /**
     * Determine if the given network action is pending for the anonymous post item at the given position.
     *
     * @param networkActivityViewId The identifier of the network action to check
     * @param position              The position of the anonymous post item that we want to check
     * @return True if there is a network action occurring. Otherwise false.
     */
    public boolean isNetworkActionPending(final int networkActivityViewId, final int position) {
        SparseBooleanArray pendingNetworkActions = mPendingNetworkActionMap.get(networkActivityViewId);
        // A missing action or position counts as not pending, because SparseBooleanArray.get
        // returns false for absent keys.
        return pendingNetworkActions != null && pendingNetworkActions.get(position);
    }

    /**
     * The holder of the views of a message row.
     */
    protected static class ViewHolder {
        /**
         * The view that draws the background of the top header of a row
         */
        View mTopHeaderBackground;

        /**
         * The view that draws the background of the bottom header of a row
         */
        View mBottomHeaderBackground;

        /**
         * A flag indicating to the touch listener that the header of the next row has already been looked up.
         */
        boolean mOtherLetterBackgroundChecked;

        /**
         * The header background of the next row that shares the pressed state of this row.
         */
        View mOtherHeaderBackground;

        /**
         * The text that displays the date header
         */
        TextView mDate;

        /**
         * The background of each row
         */
        View mRowBackground;

        /**
         * The drop shadow shown beneath the row while it is opened
         */
        View mRowDropShadow;

        /**
         * The image of the sender that is displayed for messages.
         */
        ImageView mImage;

        /**
         * The initial that is displayed in the image area of the sender
         */
        TextView mInitial;

        /**
         * The overlay drawn over the sender image which also receives clicks on it.
         */
        View mImageOverlay;

        /**
         * The heart that allows users to like the post
         */
        View mHeart;

        /**
         * The number of hearts the post has received
         */
        TextView mHeartCount;

        /**
         * The container which holds the reveal response actions.
         */
        View mRevealResponseContainer;

        /**
         * The reveal response actions to ignore or reciprocate.
         */
        View mIgnore, mReciprocate;

        /**
         * The progress bar for ignoring and reciprocating
         */
        ProgressBar mIgnoreProgressBar, mReciprocateProgressBar;

        /**
         * The progress bar shown while the post is being transferred
         */
        ProgressBar mRetryProgressBar;

        /**
         * The display name of the sender
         */
        TypefacedTextView mName;

        /**
         * The content of the post
         */
        TypefacedTextView mContent;

        /**
         * The icon shown for channel generated messages
         */
        ImageView mAutomatedIcon;

        /**
         * The content of channel generated messages
         */
        TextView mAutomatedContent;

        /**
         * The thumbnail of the attachment
         */
        ImageView mAttachment;

        /**
         * The progress bar drawn whenever a video attachment is being transferred
         */
        ProgressBar mAttachmentTransferProgress;

        /**
         * The video duration of the attachment if any is associated with the post
         */
        TextView mAttachmentDuration;

        /**
         * The container that contains all the items within the attachment
         */
        ViewGroup mAttachmentContainer;

        /**
         * The button that cancels a video transfer in progress
         */
        View mAttachmentTransferCancelButton;

        /**
         * Play button that is shown over video attachments.
         */
        View mAttachmentPlayButton;

        /**
         * The button shown over gif attachments
         */
        View mGifButton;

        /**
         * Retry button visible when the transfer of the post failed.
         */
        View mRetryButton;

        /**
         * Entire row container.
         */
        View mRow;

        /**
         * The view that contains the preview of the first website url within the message content.
         */
        View mWebsiteContentContainer;

        /**
         * The image of the website preview, populated from the OpenGraph data whenever it is available.
         */
        ImageView mWebsiteImageContent;

        /**
         * The play button shown for video based website previews.
         */
        View mWebsitePlayButton;

        /**
         * The title of the website
         */
        TextView mWebsiteTitle;

        /**
         * The description of the website
         */
        TextView mWebsiteDescription;

        /**
         * The favicon of the website
         */
        ImageView mWebsiteFavIcon;

        /**
         * The url address associated with the given website
         */
        TextView mWebsiteUrl;

        /**
         * Flag that lets us know when we have assigned the website views above so they are only looked up once.
         */
        boolean mWebsiteViewsAssigned;

        /**
         * The message options inflated from the stub within {@link #mOptionsScrollView}, or null until it has been
         * inflated.
         */
        private ViewGroup mMessageOptions;

        private boolean areMessageOptionsInflated() {
            return mMessageOptions != null;
        }

        ViewGroup getMessageOptions() {
            if (!areMessageOptionsInflated()) {
                // A ViewStub can be inflated only once and is removed from the hierarchy
                // afterwards, so this lookup would then return null. The null check on
                // mMessageOptions is what prevents a second inflation.
                ViewStub optionsStub = (ViewStub) mOptionsScrollView.findViewById(R.id.stub);
                mMessageOptions = (ViewGroup) optionsStub.inflate();

                // Retry option
                mOptionsRetryIcon = mMessageOptions.findViewById(R.id.icn_retry);
                // The search is limited to the options because the row has its own progress_retry
                // view, held as mRetryProgressBar.
                mOptionsRetryProgressBar = (ProgressBar) mMessageOptions.findViewById(R.id.progress_retry);

                // Share option
                mShareIcon = mMessageOptions.findViewById(R.id.icn_share);
                // Each progress bar is looked up in its icon's parent, so it is the one that
                // belongs to that option.
                mShareProgressBar = (ProgressBar) ((View) mShareIcon.getParent()).findViewById(R.id.progress_share);

                // Chat option
                mChatIcon = mMessageOptions.findViewById(R.id.icn_chat);
                mChatProgressBar = (ProgressBar) ((View) mChatIcon.getParent()).findViewById(R.id.progress_chat);

                // Hide option
                mHideIcon = mMessageOptions.findViewById(R.id.icn_hide);
                mHideProgressBar = (ProgressBar) ((View) mHideIcon.getParent()).findViewById(R.id.progress_hide);

                // Report option
                mReportIcon = mMessageOptions.findViewById(R.id.icn_report);
                mReportProgressBar = (ProgressBar) ((View) mReportIcon.getParent()).findViewById(R.id.progress_report);

                // Block option
                mBlockIcon = mMessageOptions.findViewById(R.id.icn_block);
                mBlockProgressBar = (ProgressBar) ((View) mBlockIcon.getParent()).findViewById(R.id.progress_block);

                // Delete option
                mDeleteIcon = mMessageOptions.findViewById(R.id.icn_delete);
                mDeleteProgressBar = (ProgressBar) ((View) mDeleteIcon.getParent()).findViewById(R.id.progress_delete);
            }
            return mMessageOptions;
        }

        /**
         * Sharing option for the sub content of this {@link ViewHolder}
         */
        View mShareIcon;
        ProgressBar mShareProgressBar;

        /**
         * Chat option for the sub content of this {@link ViewHolder}
         */
        View mChatIcon;
        ProgressBar mChatProgressBar;

        /**
         * Hide option for the sub content of this {@link ViewHolder}
         */
        View mHideIcon;
        ProgressBar mHideProgressBar;

        /**
         * Report and retry options for the sub content of this {@link ViewHolder}
         */
        View mReportIcon, mOptionsRetryIcon;
        ProgressBar mReportProgressBar, mOptionsRetryProgressBar;

        /**
         * The container that will hold the scrollable message options.
         */
        HorizontalScrollView mOptionsScrollView;

        /**
         * Block option for the sub content of this {@link ViewHolder}
         */
        View mBlockIcon;
        ProgressBar mBlockProgressBar;

        /**
         * Delete option for the sub content of this {@link ViewHolder}
         */
        View mDeleteIcon;
        ProgressBar mDeleteProgressBar;

        /**
         * A flag indicating whether the loaded attachment is an animated gif.
         */
        boolean mGifContained;

        /**
         * The container view that houses all the information associated with the reference message.
         */
        View mReferenceMessageContainer;

        /**
         * The display image of the attachment associated with the reference message.
         */
        ImageView mReferenceMessageAttachment;

        /**
         * The content of the reference message
         */
        TextView mReferenceMessageContent;

        /**
         * The sender name of the reference message
         */
        TextView mReferenceMessageSenderName;

        /**
         * The status progress bar shown while the reference message is loading.
         */
        ProgressBar mReferenceMessageStatusProgressBar;

        /**
         * The video icon that indicates the attachment associated with the reference message is a video
         */
        View mReferenceMessageVideoIcon;

        /**
         * Flag that lets us know when we have assigned the reference message views above so they are only looked up
         * once.
         */
        boolean mReferenceMessageViewsAssigned;

        /**
         * The container that shows which recipients have read the message.
         */
        View mReadReceiptContainer;

        ViewHolder(View topHeaderBackground, View bottomHeaderBackground, TextView date, View rowBackground,
                   View row, View rowDropShadow, ImageView image, TextView initial, View imageOverlay,
                   ProgressBar retryProgressBar, View retryButton, TypefacedTextView name, TypefacedTextView content,
                   ImageView automatedIcon, TextView automatedContent, ViewGroup attachmentContainer,
                   ImageView attachment, TextView attachmentDuration, View attachmentTransferCancelButton, View gifButton,
                   View attachmentPlayButton, View websiteContentContainer, View referenceMessageContainer, View heart,
                   TextView heartCount, View revealResponseContainer, View ignore,
                   ProgressBar ignoreProgressBar, View reciprocate, ProgressBar reciprocateProgressBar,
                   HorizontalScrollView optionsScrollView, View readReceiptContainer) {

            mTopHeaderBackground = topHeaderBackground;
            mBottomHeaderBackground = bottomHeaderBackground;
            mDate = date;
            mRowBackground = rowBackground;
            mRow = row;
            mRowDropShadow = rowDropShadow;
            mImage = image;
            mInitial = initial;
            mImageOverlay = imageOverlay;
            mRetryProgressBar = retryProgressBar;
            mRetryButton = retryButton;
            mName = name;
            mContent = content;
            mAutomatedIcon = automatedIcon;
            mAutomatedContent = automatedContent;
            mAttachmentContainer = attachmentContainer;
            mAttachment = attachment;
            mAttachmentDuration = attachmentDuration;
            mAttachmentTransferCancelButton = attachmentTransferCancelButton;

            // The transfer progress bar is a child of the cancel button and is found inside it.
            mAttachmentTransferProgress = (ProgressBar) attachmentTransferCancelButton.findViewById(R.id
                    .video_transfer_progress);
            mGifButton = gifButton;
            mAttachmentPlayButton = attachmentPlayButton;
            mWebsiteContentContainer = websiteContentContainer;
            mReferenceMessageContainer = referenceMessageContainer;
            mHeart = heart;
            mHeartCount = heartCount;
            mRevealResponseContainer = revealResponseContainer;
            mIgnore = ignore;
            mIgnoreProgressBar = ignoreProgressBar;
            mReciprocate = reciprocate;
            mReciprocateProgressBar = reciprocateProgressBar;
            mOptionsScrollView = optionsScrollView;
            mReadReceiptContainer = readReceiptContainer;
        }

        /**
         * Assign the website preview child views once.
         */
        private void setWebsiteContentChildren(ImageView websiteImageContent, View websitePlayButton,
                                               TextView websiteTitle, TextView websiteDescription,
                                               ImageView websiteFavIcon, TextView websiteUrl) {
            if (!mWebsiteViewsAssigned) {
                mWebsiteImageContent = websiteImageContent;
                mWebsitePlayButton = websitePlayButton;
                mWebsiteTitle = websiteTitle;
                mWebsiteDescription = websiteDescription;
                mWebsiteFavIcon = websiteFavIcon;
                mWebsiteUrl = websiteUrl;

                mWebsiteViewsAssigned = true;
            }
        }

        /**
         * Assign the reference message child views once.
         */
        private void setReferenceMessageContainerChildren(ImageView referenceMessageAttachment, View referenceMessageVideoIcon,
                                                          TextView referenceMessageSenderName, TextView referenceMessageContent,
                                                          ProgressBar referenceMessageStatusProgressBar) {
            if (!mReferenceMessageViewsAssigned) {
                mReferenceMessageAttachment = referenceMessageAttachment;
                mReferenceMessageVideoIcon = referenceMessageVideoIcon;
                mReferenceMessageSenderName = referenceMessageSenderName;
                mReferenceMessageContent = referenceMessageContent;
                mReferenceMessageStatusProgressBar = referenceMessageStatusProgressBar;

                mReferenceMessageViewsAssigned = true;
            }
        }

        /**
         * Hide all the progress bar items that exist within the given row content, including those of the message
         * options once they have been inflated.
         */
        void hideAllProgressBars() {
            // Only visibility changes here. Every later bind sets these views again from the
            // item's state.
            mIgnoreProgressBar.setVisibility(View.INVISIBLE);
            mReciprocateProgressBar.setVisibility(View.INVISIBLE);

            if (areMessageOptionsInflated()) {
                mRetryProgressBar.setVisibility(View.INVISIBLE);
                mOptionsRetryProgressBar.setVisibility(View.INVISIBLE);
                mShareProgressBar.setVisibility(View.INVISIBLE);
                mChatProgressBar.setVisibility(View.INVISIBLE);
                mHideProgressBar.setVisibility(View.INVISIBLE);
                mReportProgressBar.setVisibility(View.INVISIBLE);
                mBlockProgressBar.setVisibility(View.INVISIBLE);
                mDeleteProgressBar.setVisibility(View.INVISIBLE);
            }

            // The reference status bar exists only after the reference views have been assigned.
            if (mReferenceMessageViewsAssigned) {
                mReferenceMessageStatusProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
