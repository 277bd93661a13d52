/*
 * Shows the message list of the channel selected in ChatroomChannelCoordinator and handles the
 * actions a user can take on each message row. A CursorLoader pages rows through a ListPaginator
 * into a ChannelMessageAdapter, while MQTT topic messages and ApplicationMessageCenter messages
 * trigger refreshes, typing updates and channel switches. Below the list it swaps between a
 * MessagingFragment and a SubscribeFragment based on check-in and subscription state, and resizes
 * the list around whichever is shown. Several row actions mark a pending network action for the
 * row's adapter position, call a Retrofit client, and on reply recheck that the same message still
 * sits at that position before touching the row.
 */
package com.jalmetor.mask.chatroom.channels;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.RevealInformationDialogFragment;
import com.jalmetor.mask.chatroom.RevealStateChangeListener;
import com.jalmetor.mask.chatroom.RevealStateChangeListenerImpl;
import com.jalmetor.mask.chatroom.SubtitleModifier;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.contacts.EnterContactInfoDialogActivity;
import com.jalmetor.mask.contacts.RelationshipHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.MetadataInfusedCursor;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipientHelper;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.database.objects.ChannelSubscription;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.fragments.FragmentDismissalDelegate;
import com.jalmetor.mask.guide.WalkthroughCoordinator;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.guide.WalkthroughSceneSynchronizer;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.helper.list.ListHelper;
import com.jalmetor.mask.helper.list.ListPaginator;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.location.LatLngBounds;
import com.jalmetor.mask.location.MapUtil;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.media.ChannelGalleryActivity;
import com.jalmetor.mask.media.video.VideoCompressionSnapshot;
import com.jalmetor.mask.media.video.VideoExporter;
import com.jalmetor.mask.message.MessagingFragment;
import com.jalmetor.mask.message.ViewMessageActivity;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.CommunicationRetrofitClient;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.net.mqtt.MqttConnectionMonitorFragment;
import com.jalmetor.mask.net.mqtt.MqttManager;
import com.jalmetor.mask.net.mqtt.MqttTopic;
import com.jalmetor.mask.notifications.NotificationAwareFragment;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.objects.TempExpertise;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.FragmentUtil;
import com.jalmetor.mask.util.LogWriter;
import com.jalmetor.mask.util.media.DrawableUtil;
import com.jalmetor.mask.util.media.ExportImageTask;
import com.jalmetor.mask.util.media.ExportMediaRequestType;
import com.jalmetor.mask.util.media.MediaUtil;
import com.jalmetor.mask.widgets.OnScrollListenerWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as walkthrough scene synchronizer, cursor loader callback, MQTT topic handler, application
 * message handler and back button interceptor for the channel screen.
 */
public class ChannelFragment extends NotificationAwareFragment implements WalkthroughSceneSynchronizer,
        LoaderManager.LoaderCallbacks<Cursor>, MqttManager.MqttMessageHandler, ApplicationMessageHandler,
        BackButtonInterceptor {
    /**
     * Argument key for a delay in milliseconds before the first message load; performInitialLoad
     * reads it only when the fragment is created fresh, never on restore.
     */
    public static String ARG_MESSAGE_LOAD_BUFFER_TIME = "message_load_buffer_time";

    /**
     * Metadata key under which loadInBackground stores the count of new messages since
     * mLatestMessageTime, read back in onLoadFinished to drive the hint bubble.
     */
    private static String KEY_CURSOR_METADATA_NEW_MESSAGES = "new_messages";

    private DatabaseManager mDbManager;
    private TextView mHeaderContent;
    private SubtitleModifier mSubtitleModifier;
    private View mListHeaderView;
    private View mHeader;
    private ListView mListView;
    private View mEmptyView;
    private View mProgressBar;
    private View mListDisablerView;
    private TextView mTypingIndicator;
    /**
     * Must be set through setDismissalDelegate before any path that dismisses this fragment, since
     * those paths call it directly.
     */
    private FragmentDismissalDelegate mDismissalDelegate;
    /**
     * Replaced by configureAdapterForCheckIn whenever the check-in status flips; the previous
     * adapter is cleaned up before the new one is installed.
     */
    private ChannelMessageAdapter mAdapter;
    private RevealStateChangeListener mRevealStateChangeListener;
    private ChannelMessageReadReceiptUpdater mChannelReadReceiptUpdater;
    /**
     * Pages the cursor keyed by message global id (Long) and ordered by message date (Double), and
     * decides when older messages are fetched locally or from the network.
     */
    private ListPaginator<Long, Double> mListPaginator;
    private ContentScrollListener mContentScrollListener;
    /**
     * Date of the newest listed message, captured when the new-content hint becomes visible and
     * reset to 0 when it hides; 0 makes the loader report no new messages.
     */
    private double mLatestMessageTime;
    private SubscribeFragment mSubscribeFragment;
    private MessagingFragment mMessagingFragment;
    private ChatHelper.IconSpanGenerator mIconGenerator;
    /**
     * Set when a different channel is selected so the next onLoadFinished jumps to the last row;
     * cleared there after use.
     */
    private boolean mShouldScrollToBottomAfterLoad;

    private MqttConnectionMonitorFragment mConnectionMonitorFragment;

    /**
     * Tags of dialogs shown through showDialogFragment, so dismissAllDialogs can close them when
     * the channel changes. A tag is appended on each show and may appear more than once.
     */
    private List<String> mVisibleDialogFragmentTags = new ArrayList<>();

    private Entity mEntity;
    /**
     * Check-in read from PlaceHelper; null means not checked in, which selects the checked-out
     * adapter, skips the messaging area and stops topic monitoring.
     */
    private TempCheckIn mCurrentCheckIn;
    private TypingMonitor mTypingMonitor;
    /**
     * Channel that was selected before a channel link was followed, so a refused or cancelled
     * channel can fall back to it once.
     */
    private TempChannel mPreviousChannel;
    private VideoExporter mVideoExporter = new VideoExporter();

    /**
     * Loads the state later setup depends on: the current entity, the selected check-in, the
     * reveal listener and the typing monitor whose listener redraws the typing indicator. Runs
     * before onActivityCreated, where these are first read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbManager = DatabaseManager.getInstance();
        mEntity = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
                AccountManager.getInstance().getEntityId());
        // A null result marks the user as not checked in for the rest of setup.
        mCurrentCheckIn = PlaceHelper.getSelectedPlace();

        mRevealStateChangeListener = new RevealStateChangeListenerImpl();

        mTypingMonitor = new TypingMonitor();
        mTypingMonitor.setListener(entities -> updateTypingIndicator(entities));
    }

    /**
     * Requires the host activity to implement SubtitleModifier; otherwise a ClassCastException
     * naming the activity is thrown here, at attach time, instead of later when onActivityCreated
     * uses it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mSubtitleModifier = (SubtitleModifier) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SubtitleModifier");
        }
    }

    /**
     * Only inflates the channel layout and keeps references to its views; configuring them waits
     * for onActivityCreated, once the selected channel and check-in are known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.channel, container, false);

        mHeader = view.findViewById(R.id.header);
        mHeaderContent = view.findViewById(R.id.header_text);

        mListView = view.findViewById(android.R.id.list);
        mListDisablerView = view.findViewById(R.id.list_disabler);

        mEmptyView = view.findViewById(R.id.empty);
        mProgressBar = view.findViewById(R.id.progress);
        mTypingIndicator = view.findViewById(R.id.typing_indicator);

        return view;
    }

    /**
     * Setup runs in a fixed order: configureListView inflates mListHeaderView before updateHeader
     * adds or removes it, child fragments exist before the first load, and the message-center
     * handler is registered before fetchChannel can send the passcode message that handleMessage
     * answers with launchPasscodeDialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateActivityTitle();
        // The activity subtitle is not shown as a dropdown on this screen.
        mSubtitleModifier.markAsDropdown(false);

        configureListView();
        updateHeader();
        initFragments(savedInstanceState);

        performInitialLoad(savedInstanceState);
        monitorChannelTopics();
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);

        fetchChannel();
    }

    /**
     * Tells the message center this handler resumed, which pairs with handleMessage handing
     * certain message codes to deferMessage while the fragment is not resumed; the adapter resumes
     * its own work as well.
     */
    @Override
    public void onResume() {
        super.onResume();
        ApplicationMessageCenter.getInstance().onHandlerResumed(this);
        if (mAdapter != null)
            mAdapter.onResume();
    }

    /**
     * When notifications become available on this screen, the pending new-message and new-reveal
     * notifications for the selected channel are cancelled, each identified by a channel-specific
     * tag and its own numeric id.
     */
    @Override
    public void onNotificationAvailabilityChange(boolean isAvailable) {
        super.onNotificationAvailabilityChange(isAvailable);
        if (isAvailable) {
            TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            NotificationManager.get().cancelNotification(NotificationManager.generateNewMessageTagForChannel(
                    tempChannel), 1);
            NotificationManager.get().cancelNotification(NotificationManager.generateNewRevealTagForChannel(
                    tempChannel), 5);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Before N, pause the video player here. From N on, it is paused in onStop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && mAdapter != null)
            mAdapter.pauseVideoPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pause videos from N on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mAdapter != null)
            mAdapter.pauseVideoPlayer();
    }

    /**
     * Releases what this fragment registered during its life: the MQTT topic subscriptions, the
     * adapter's resources, the video exporter binding and the message-center handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopTopicMonitoring();
        if (mAdapter != null)
            mAdapter.cleanupResources();

        mVideoExporter.unbind(getActivity());
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    /**
     * Builds the list pieces later steps rely on: the blank header view that updateHeader
     * attaches, a recycler listener that tears down per-row animations and video, the adapter for
     * the current check-in, and the combined scroll listeners.
     */
    private void configureListView() {
        mListView.setItemsCanFocus(false);
        // Normal transcript mode scrolls to newly added rows only when the list is already showing
        // its bottom, so reading older messages is not interrupted.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        mListHeaderView = View.inflate(getActivity(), R.layout.blank_channel_header, null);
        // When a row view is recycled, the heartbeat animator that onHeartClicked stored on its
        // heart count is cancelled and alpha reset to 1, so a reused view does not keep pulsing
        // for another message.
        mListView.setRecyclerListener(view -> {
            ChannelMessageAdapter.ViewHolder viewHolder = (ChannelMessageAdapter.ViewHolder)
                    view.getTag();
            Animator heartbeat = (Animator) viewHolder.mHeartCount.getTag(R.id.view_animator);
            if (heartbeat != null) {
                heartbeat.cancel();
                viewHolder.mHeartCount.setAlpha(1f);
            }
            // The adapter releases per-row state for the recycled holder before the video player
            // is detached from its container.
            mAdapter.handleRecycle(viewHolder);
            // During a layout pass the video player is only temporarily removed from the
            // container; outside a layout pass it is removed outright.
            if (mListView.isInLayout())
                mAdapter.temporarilyRemoveVideoPlayerInContainerForLayoutUpdate(
                        viewHolder.mAttachmentContainer);
            else
                mAdapter.removeVideoPlayerFromContainer(viewHolder.mAttachmentContainer, true);
        });

        // Starts with the list forced visible; onLoadFinished later calls
        // configureEmptyView(false), which shows the empty view if no rows loaded.
        configureEmptyView(true);
        configureAdapterForCheckIn();
        setupScrollListeners();
    }

    /**
     * Picks the adapter class from check-in state and installs it on the list; runs at setup and
     * again when location-chat appropriateness flips. Any earlier adapter is cleaned up first so
     * its resources are released before the list switches over.
     */
    private void configureAdapterForCheckIn() {
        if (mAdapter != null)
            mAdapter.cleanupResources();

        boolean isCheckedIn = mCurrentCheckIn != null;
        if (isCheckedIn)
            mAdapter = new CheckedInChannelMessageAdapter(getActivity(), mDbManager, null,
                    mLocationChatListSubItemClickListener, mLocationChatListSubItemLongClickListener);
        else
            mAdapter = new CheckedOutChannelMessageAdapter(getActivity(), mDbManager, null,
                    mLocationChatListSubItemClickListener, mLocationChatListSubItemLongClickListener);

        // Intercepts taps on link spans whose URL starts with the channel callback prefix and
        // opens that channel inside the app; every other span returns false so the tap is not
        // consumed here.
        mAdapter.setLinkClickListener((widget, span) -> {
            if (span instanceof URLSpan) {
                String url = ((URLSpan) span).getURL();
                if (url.startsWith(Constants.CALLBACK_URL_CHANNEL)) {
                    onChannelLinkClicked(Uri.parse(url));
                    return true;
                }
            }
            return false;
        });
        // Page metadata parsed by the adapter for a message is written to that message's row
        // through AnonymousPostItemQueries.
        mAdapter.setParseHtmlListener((id, object) ->
                AnonymousPostItemQueries.Update.updateOpenGraphObject(id, object, false));
        mListView.setAdapter(mAdapter);

        TextView emptyViewSubtitle = mEmptyView.findViewById(R.id.subtitle_1);
        // The empty-state subtitle differs by check-in: checked in invites a first message,
        // checked out says there are no nearby messages.
        emptyViewSubtitle.setText(isCheckedIn ? R.string.its_too_quiet_say_something :
                R.string.no_nearby_messages_to_display);
    }

    /**
     * The read-receipt updater, paginator and content hint listener are all created before the
     * wrapper, since the wrapper takes them as its scroll delegates.
     */
    private void setupScrollListeners() {
        setupReadReceiptUpdater();
        setupPaginator();
        setupContentScrollListener();

        mListView.setOnScrollListener(new OnScrollListenerWrapper(mChannelReadReceiptUpdater,
                mListPaginator, mContentScrollListener));
    }

    private void setupReadReceiptUpdater() {
        TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // Read receipts track the channel selected at setup; updateForChannelChange later swaps it
        // with setChannel.
        mChannelReadReceiptUpdater = new ChannelMessageReadReceiptUpdater(tempChannel) {
            @Override
            public double getPositionTime(int position) {
                // List positions include header views, so the header count is subtracted first;
                // e.g. with one header, list position 5 maps to adapter position 4. Positions
                // outside the adapter report 0.
                position = position - mListView.getHeaderViewsCount();
                if (position < 0 || position >= mAdapter.getCount())
                    return 0;

                AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
                // Only a transferred message of the tracked channel contributes its date; any
                // other row, such as one still sending, reports 0.
                if (anonymousPostItem.getChannelId() == mChannelReadReceiptUpdater.getChannel().mId &&
                        anonymousPostItem.isTransferred())
                    return anonymousPostItem.getDate();
                return 0;
            }

            @Override
            public boolean shouldUpdateReadReceipt() {
                // Receipts are sent only when checked in, subscribed to the selected channel and
                // the display_read_receipt preference is on, which defaults to true.
                return mCurrentCheckIn != null &&
                        ChatroomChannelCoordinator.getInstance().getSelectedChannel().mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED &&
                        Application.get().getPreferences().getBoolean("display_read_receipt",
                                true);
            }
        };
    }

    private void setupPaginator() {
        // The paginator is built with fixed numeric settings; its callbacks reload through the
        // loader, page the selected channel's cursor and identify rows by global id ordered by
        // date.
        mListPaginator = new ListPaginator<Long, Double>(-1, 0.33,
                100, 200) {
            @Override
            public void reload() {
                // Restarting loader 0 reruns loadInBackground, which asks the paginator for its
                // current cursor.
                getLoaderManager().restartLoader(0, null, ChannelFragment.this);
            }

            @Override
            public Cursor getPaginatedCursor(int offset) {
                // Reads the selected channel at each call, so a page request after a channel
                // switch queries the new channel.
                return AnonymousPostItem.getAnonymousPostItemsInChannelCursor(
                        ChatroomChannelCoordinator.getInstance().getSelectedChannel(), offset);
            }

            @Override
            public Long getIdentifierAtPosition(int position) {
                return mAdapter.retrieveAnonymousPostItem(position).getGlobalId();
            }

            @Override
            public Double getOrderDeterminantAtPosition(int position) {
                return mAdapter.retrieveAnonymousPostItem(position).getDate();
            }

            @Override
            public void performNetworkFetch(double previousProgressRatio, int positionToTriggerFetch,
                                            Double currentOldestOrderDeterminant) {
                // Asks the server for messages older than the current oldest date, using the
                // channel of the row that triggered the fetch, then feeds the outcome back into
                // the paginator's fetch allowances.
                AnonymousPostItem positionAnonymousPostItem = mAdapter.retrieveAnonymousPostItem(positionToTriggerFetch);
                ChatroomContentCoordinator.getInstance().fetchOlderChannelMessages(
                        positionAnonymousPostItem.getChannelId(), currentOldestOrderDeterminant, false,
                        (success, channelId, differences) -> {
                            // Drops a stale reply: if the paginator is no longer fetching or
                            // another channel was selected meanwhile, the result is ignored.
                            if (!mListPaginator.isNetworkFetching() || ChatroomChannelCoordinator.getInstance()
                                    .getSelectedChannel().mId != channelId)
                                return;
                            if (success) {
                                // Index 1 of the differences is taken as the set of newly stored
                                // message ids.
                                Set<Long> newItemIds = differences.get(1);
                                // Nothing new arrived: the oldest locally stored date becomes the
                                // oldest known one and further network fetching is switched off.
                                if (CollectionsUtil.isEmpty(newItemIds)) {
                                    mListPaginator.updateOldestKnownOrderDeterminant(
                                            AnonymousPostItem.retrieveOldestMessageTime(
                                                    positionAnonymousPostItem.getChannelId()));
                                    mListPaginator.updateNetworkFetchAllowance(false);
                                } else {
                                    // New items arrived and their oldest date becomes the oldest
                                    // known one. If it is earlier than the date the fetch started
                                    // from, local paging may continue; otherwise network fetching
                                    // stops. E.g. starting at 1000.0 and receiving items as old as
                                    // 950.0 re-enables local paging.
                                    double oldestFetchedOrderDeterminant = AnonymousPostItem
                                            .retrieveOldestMessageTime(positionAnonymousPostItem.getChannelId(),
                                                    newItemIds);
                                    mListPaginator.updateOldestKnownOrderDeterminant(
                                            oldestFetchedOrderDeterminant);
                                    if (oldestFetchedOrderDeterminant < currentOldestOrderDeterminant)
                                        mListPaginator.updateLocalFetchAllowance(true);
                                    else
                                        mListPaginator.updateNetworkFetchAllowance(false);
                                }
                                mListPaginator.handleSuccess();
                            } else {
                                // The failure toast appears only when the previous progress ratio
                                // was at or below 0.33; handleFailure runs either way.
                                if (previousProgressRatio <= 0.33)
                                    Toast.makeText(Application.get(),
                                            R.string.could_not_load_older_messages_please_try_again,
                                            Toast.LENGTH_LONG).show();
                                mListPaginator.handleFailure();
                            }
                        });
            }
        };
    }

    /**
     * Wires the jump-to-latest hint bubble: a tinted down arrow sits at the start of its text,
     * tapping it scrolls to the last row and hides it, and the listener records the newest message
     * date while the hint is shown.
     */
    private void setupContentScrollListener() {
        View hintBubbleView = getView().findViewById(R.id.content_scroll_hint_bubble);

        TextView hintBubbleText = hintBubbleView.findViewById(R.id.content_scroll_hint_bubble_text);
        // The arrow drawable is tinted to the text colour at a size of 14 by 14, with 5 dp padding
        // between it and the text.
        hintBubbleText.setCompoundDrawablesRelative(DrawableUtil.createTintedDrawable(getActivity(),
                R.drawable.ic_arrow_downward, hintBubbleText.getCurrentTextColor(), 14, 14),
                null, null, null);
        hintBubbleText.setCompoundDrawablePadding(((int) Util.dpToPx(5)));

        hintBubbleView.findViewById(R.id.content_scroll_hint_bubble_background).setOnClickListener(v -> {
            // Taps are ignored on an empty list, since there is no last row to jump to.
            if (!mAdapter.isEmpty()) {
                mListView.setSelectionFromTop(mAdapter.getCount(), 0);
                mContentScrollListener.hideContentHint();
            }
        });
        mContentScrollListener = new ContentScrollListener(hintBubbleView, R.id.content_scroll_hint_bubble_text);
        mContentScrollListener.setHintVisibilityChangeListener(new ContentScrollListener.HintVisibilityChangeListener() {
            @Override
            public void onHintVisibilityChanged(boolean isVisible) {
                // When the hint appears, the last row's date is saved so the loader can count
                // messages after it; hiding resets it to 0. The adapter must hold at least one row
                // when the hint becomes visible, as position getCount() - 1 is read.
                mLatestMessageTime = isVisible ? mAdapter.retrieveAnonymousPostItem(mAdapter.getCount() - 1)
                        .getDate() : 0;
            }

            @Override
            public void evaluateScrollPositionForDelayedAnimation() {
                // Re-runs the scroll evaluation with the list's current first visible position,
                // child count and item total, as if a scroll had just happened.
                mContentScrollListener.onScroll(mListView, mListView.getFirstVisiblePosition(),
                        mListView.getChildCount(), mAdapter.getCount());
            }
        });
    }

    /**
     * Sets up the connection banner, messaging area and subscribe area in that order.
     */
    private void initFragments(Bundle savedInstanceState) {
        initConnectionMonitorFragment(savedInstanceState);
        initMessagingFragment(savedInstanceState);
        initSubscribeFragment(savedInstanceState);

        // We don't like stand alone passcode dialogs popping up every time. Don't show them on
        // restart
        if (savedInstanceState != null) {
            EnterChannelPasscodeFragment dialog = (EnterChannelPasscodeFragment)
                    getChildFragmentManager().findFragmentByTag("EnterPasscodeDialog");
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Adds the MQTT connection banner on first creation or finds the restored one, hiding it while
     * MQTT is disabled, not idle, or the main tooltip walkthrough is active. Its listener then
     * shows the banner when a disconnected state needs it and hides it after a successful
     * connection.
     */
    private void initConnectionMonitorFragment(Bundle savedInstanceState) {
        boolean isTapTargetVisible = WalkthroughManager.getInstance().isWalkthroughActive(
                WalkthroughManager.MAIN_TOOLTIP);
        if (savedInstanceState == null) {
            mConnectionMonitorFragment = new MqttConnectionMonitorFragment();

            FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                    .add(R.id.connection_monitor_container, mConnectionMonitorFragment);
            // The hide is part of the same transaction as the add, so the banner is attached
            // already hidden.
            if (!MqttManager.getInstance().isEnabled() || ! MqttManager.getInstance().isIdle()  || isTapTargetVisible)
                ft.hide(mConnectionMonitorFragment);
            ft.commit();
        } else {
            // On restore the fragment manager already holds the banner in its container, so it is
            // looked up rather than added again, then hidden under the same conditions.
            mConnectionMonitorFragment = (MqttConnectionMonitorFragment) getChildFragmentManager()
                    .findFragmentById((R.id.connection_monitor_container));
            if (!MqttManager.getInstance().isEnabled() || ! MqttManager.getInstance().isIdle()  || isTapTargetVisible) {
                getChildFragmentManager().beginTransaction()
                        .hide(mConnectionMonitorFragment)
                        .commit();
            }
        }

        mConnectionMonitorFragment.setMqttStateChangeListener(new MqttConnectionMonitorFragment
                .MqttStateChangeListener() {
            @Override
            public void onConnectionAutomaticRetryStatusChange() {
                // While the main tooltip walkthrough runs, banner visibility changes are
                // suppressed.
                if (WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP))
                    return;

                // The banner fades in only when it is hidden and not connected;
                // commitAllowingStateLoss lets this callback run even after instance state was
                // saved.
                if (mConnectionMonitorFragment.getState() != MqttConnectionMonitorFragment.ConnectionState.CONNECTED
                        && mConnectionMonitorFragment.isHidden()) {
                    getChildFragmentManager().beginTransaction()
                            .setCustomAnimations(
                                    FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_in_200),
                                    0)
                            .show(mConnectionMonitorFragment)
                            .commitAllowingStateLoss();
                }
            }

            @Override
            public void onConnectionSuccessful() {
                if (WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP))
                    return;

                // Hides the banner 2000 ms after success, first rechecking that the activity
                // exists, the state is still connected and the banner is still shown, since any of
                // these may change during the wait.
                postOnUiThread(() -> {
                    if (ActivityUtil.isActivityPresent(getActivity()) && mConnectionMonitorFragment.getState()
                            == MqttConnectionMonitorFragment.ConnectionState.CONNECTED &&
                            !mConnectionMonitorFragment.isHidden()) {
                        getChildFragmentManager().beginTransaction()
                                .setCustomAnimations(0,
                                        FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_out_200))
                                .hide(mConnectionMonitorFragment)
                                .commitAllowingStateLoss();
                    }
                }, 2000);
            }

            @Override
            public void onEnabilityChange(boolean isEnabled) {
                // When MQTT is disabled the banner fades out, but only while resumed, because this
                // path uses commit, which throws if called after state is saved.
                if (!isEnabled && isResumed() && !mConnectionMonitorFragment.isHidden()) {
                    getChildFragmentManager().beginTransaction()
                            .setCustomAnimations(0,
                                    FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_out_200))
                            .hide(mConnectionMonitorFragment)
                            .commit();

                }
            }
        });
    }

    /**
     * The messaging area applies when checked in and either subscribed to the channel or in a
     * private messaging channel. On restore the existing fragment is reused and removed if it no
     * longer applies; otherwise a new one is created and added only when it applies, so
     * mMessagingFragment is set on both paths.
     */
    private void initMessagingFragment(Bundle savedInstanceState) {
        TempChannel selectedChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        boolean shouldSelectMessagingFragment = mCurrentCheckIn != null &&
                (selectedChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED ||
                        selectedChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING);

        if (savedInstanceState != null && getChildFragmentManager().findFragmentById(R.id
                .message_container) != null) {
            mMessagingFragment = (MessagingFragment) getChildFragmentManager()
                    .findFragmentById(R.id.message_container);
            if (!shouldSelectMessagingFragment)
                getChildFragmentManager().beginTransaction()
                        .remove(mMessagingFragment)
                        .commit();
        } else {
            mMessagingFragment = new MessagingFragment();
            if (shouldSelectMessagingFragment)
                getChildFragmentManager().beginTransaction()
                        .add(R.id.message_container, mMessagingFragment)
                        .commit();
        }
        // When the message field resizes, the list's bottom margin follows it so the last row
        // stays above the field; ignored while the messaging fragment is not visible.
        mMessagingFragment.setMessageFieldHeightChangeListener((messageFieldHeight, messageFieldBottomMargin) -> {
            if (mMessagingFragment.isVisible()) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        mListView.getLayoutParams();
                layoutParams.bottomMargin = messageFieldBottomMargin;
                mListView.setLayoutParams(layoutParams);
                mListView.requestLayout();
            }
        });
        if (shouldSelectMessagingFragment)
            adjustListHeightForSupplementalFragment(mMessagingFragment);
    }

    /**
     * Mirrors initMessagingFragment with the opposite condition: the subscribe area applies when
     * checked in, not subscribed and not in a private messaging channel. When checked in exactly
     * one of the two areas applies; when checked out neither does.
     */
    private void initSubscribeFragment(Bundle savedInstanceState) {
        TempChannel selectedChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        boolean shouldSelectSubscribeFragment = mCurrentCheckIn != null &&
                selectedChannel.mSubscriptionState != Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED &&
                selectedChannel.mChannelType != Constants.ChannelType.PRIVATE_MESSAGING;
        if (savedInstanceState != null && getChildFragmentManager().findFragmentById(R.id
                .subscribe_container) != null) {
            mSubscribeFragment = (SubscribeFragment) getChildFragmentManager().findFragmentById(R.id
                    .subscribe_container);
            if (!shouldSelectSubscribeFragment)
                getChildFragmentManager().beginTransaction()
                        .remove(mSubscribeFragment)
                        .commit();
        } else {
            mSubscribeFragment = new SubscribeFragment();
            if (shouldSelectSubscribeFragment)
                getChildFragmentManager().beginTransaction()
                        .add(R.id.subscribe_container, mSubscribeFragment)
                        .commit();
        }
        mSubscribeFragment.setListener(new SubscribeFragment.SubscriptionListener() {
            @Override
            public void onSubscriptionSuccess(TempChannel newSelectedChannel) {
                // Nothing to do for channels
            }

            @Override
            public void onSubscriptionFailure(int errorCode, String message) {
                // An unverified email opens the verification dialog when the activity is still
                // present; any other failure shows the server's message, or a generic error when
                // that message is empty.
                if (ActivityUtil.isActivityPresent(getActivity()) && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                            null, null);
                else
                    Toast.makeText(Application.get(), TextUtils.isEmpty(message) ?
                            Application.get().getString(R.string.error_something_went_wrong_try_again_later) :
                            message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onViewGuidelinesClicked() {
                // Shown through showDialogFragment so a later channel change dismisses it with the
                // other dialogs.
                ViewGuidelinesDialogFragment fragment = new ViewGuidelinesDialogFragment();
                showDialogFragment(fragment, "ViewGuidelinesDialog");
            }
        });
        if (shouldSelectSubscribeFragment)
            adjustListHeightForSupplementalFragment(mSubscribeFragment);
    }

    /**
     * Leaves the activity title untouched while the default channel is selected; otherwise sets it
     * to the channel's display name.
     */
    private void updateActivityTitle() {
        if (ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected())
            return;

        getActivity().setTitle(ChannelHelper.getDisplayName(ChatroomChannelCoordinator.getInstance().getSelectedChannel()));
    }

    private void updateHeader() {
        // The list header is removed first so repeated calls never attach it twice, then re-added
        // only when needed.
        mListView.removeHeaderView(mListHeaderView);

        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // A header applies to standard channels tied to a specific place rather than an anywhere
        // place, and to private messaging while checked in.
        boolean shouldHaveHeaderView =
                (channel.mChannelType == Constants.ChannelType.STANDARD &&
                        !PlaceHelper.isAnywherePlaceIdentifier(channel.getPlaceIdentifier())) ||
                        (channel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING && mCurrentCheckIn != null);
        // When unused, the fixed header becomes INVISIBLE and keeps its space, while the list
        // header becomes GONE.
        mHeader.setVisibility(shouldHaveHeaderView ? View.VISIBLE : View.INVISIBLE);
        mListHeaderView.setVisibility(shouldHaveHeaderView ? View.VISIBLE : View.GONE);

        if (shouldHaveHeaderView) {
            if (channel.mChannelType == Constants.ChannelType.STANDARD)
                configureStandardHeaderView();
            else
                configurePrivateMessageHeaderView();
            mListView.addHeaderView(mListHeaderView);
        }
    }

    /**
     * The label comes from the access type: public, passcode-protected or private, and an empty
     * string for any other type; a 12 by 12 lock icon for that access type is appended after the
     * text.
     */
    private void configureStandardHeaderView() {
        TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        String text = tempChannel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PUBLIC ?
                getString(R.string.public_title) :
                tempChannel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PASSCODE ?
                        getString(R.string.passcode_protected_title) :
                        tempChannel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PRIVATE ?
                                getString(R.string.private_title) : "";
        SpannableStringBuilder sb = new SpannableStringBuilder(text);

        // The icon generator is created lazily and shared with the private message header.
        if (mIconGenerator == null)
            mIconGenerator = new ChatHelper.IconSpanGenerator(getActivity());
        mIconGenerator.addAccessTypeLock(sb, getActivity(), tempChannel.mAccessType, sb.length(), -1, 12, 12);

        mHeaderContent.setText(sb);
    }

    /**
     * Shows the partner's presence: a status colour derived from the active flag and its last
     * update time, where colour 0 reads as away and any other colour as active or idle by the
     * flag, followed by a circle tinted that colour.
     */
    private void configurePrivateMessageHeaderView() {
        TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        int color = ChatHelper.getActiveStatusColor(tempChannel.mActive, tempChannel.mActiveLastUpdated);

        String text = color == 0 ? getString(R.string.away_title) : getString(
                tempChannel.mActive ? R.string.active_title : R.string.idle_title);
        SpannableStringBuilder sb = new SpannableStringBuilder(text);

        Drawable circle = DrawableUtil.createTintedDrawable(getActivity(), R.drawable.circle_white,
                color, 10, 10);
        if (mIconGenerator == null)
            mIconGenerator = new ChatHelper.IconSpanGenerator(getActivity());
        mIconGenerator.addDrawableToSpannable(sb, circle, sb.length());

        mHeaderContent.setText(sb);
    }

    private void performInitialLoad(Bundle savedInstanceState) {
        // The buffer delay from the arguments applies only to a fresh creation; with no arguments
        // or on restore it is 0 and the load runs at once. E.g. an argument of 500 on first
        // creation posts the load 500 ms later.
        final long delay = getArguments() == null || savedInstanceState != null ?
                0 : getArguments().getLong(ARG_MESSAGE_LOAD_BUFFER_TIME, 0);
         if (delay == 0)
            loadAnonymousPosts(true);
        else
            mListView.postDelayed(() -> {
                // A delayed load is skipped if the activity is gone by the time it runs.
                if (ActivityUtil.isActivityPresent(getActivity()))
                    loadAnonymousPosts(true);
            }, delay);
    }

    /**
     * With syncServerItems, queues a background database task that validates posts and deletes
     * transferring, failed and temporary ones, passing a flag that is false during the main
     * tooltip walkthrough. In every case the list is then disabled and loader 0 restarted;
     * onLoadFinished re-enables it.
     */
    private void loadAnonymousPosts(boolean syncServerItems) {
        if (syncServerItems) {
            // Validate posts and delete the transferring, failed and temporary ones
            QueryTask.build(() -> {
                Set<String> newMessageIds = AnonymousPostItemQueries.Update.validatePosts();
                newMessageIds.addAll(AnonymousPostItemQueries.Delete.deleteTransferringAndFailedAndTemporaryPosts(
                        !WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager
                                .MAIN_TOOLTIP)));
                return newMessageIds;
            }).async(true).notifyTables(true).run();
        }

        // The disabler view stays visible until onLoadFinished hides it.
        setListEnabled(false);
        getLoaderManager().restartLoader(0, null, this);
    }

    private void monitorChannelTopics() {
        // stopTopicMonitoring runs first, so calling this again on a channel change or MQTT
        // reconnect replaces the subscriptions instead of adding to them.
        stopTopicMonitoring();

        // Nothing is watched while not checked in.
        if (mCurrentCheckIn == null)
            return;

        TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // Watches typing and new messages for the channel, plus new messages in the channel
        // narrowed to this entity; read receipts are added only when the display_read_receipt
        // preference is on.
        List<MqttTopic> topicsToRegisterList = new ArrayList<>(Arrays.asList(
                MqttTopic.Path.TYPING.buildUpon().setTempChannel(tempChannel).build(),
                MqttTopic.Path.NEW_MESSAGE.buildUpon().setTempChannel(tempChannel).build(),
                MqttTopic.Path.NEW_MESSAGE.buildUpon().setTempChannel(tempChannel).
                        setTempEntity(new TempAnonymousEntity(mEntity.getGlobalId())).build()));
        if (Application.get().getPreferences().getBoolean("display_read_receipt", true))
            topicsToRegisterList.add(MqttTopic.Path.READ_RECEIPT.buildUpon().setTempChannel(tempChannel).build());
        startTopicMonitoring(topicsToRegisterList.toArray(new MqttTopic[0]));
    }

    /**
     * Re-reads the current entity after an account change and passes it to the adapter, followed
     * by a full redraw.
     */
    private void updateForEntityChange() {
        mEntity = Entity.findOneByGlobalId(mDbManager, AccountManager.getInstance().getEntityId());
        if (mAdapter != null) {
            mAdapter.updateEntity(mEntity);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the check-in and rebuilds the adapter only when location-chat appropriateness
     * differs between the old and new check-in; e.g. moving from one appropriate check-in to
     * another keeps the existing adapter.
     */
    private void updateForCheckInSelectionChange() {
        TempCheckIn curCheckIn = mCurrentCheckIn;
        mCurrentCheckIn = PlaceHelper.getSelectedPlace();
        boolean checkedInStatusChanged = PlaceHelper.isLocationChatAppropriate(curCheckIn) !=
                        PlaceHelper.isLocationChatAppropriate(mCurrentCheckIn);
        if (checkedInStatusChanged) {
            configureAdapterForCheckIn();
        }
    }

    /**
     * Applies a channel switch or an in-place channel update. Title, header, paging, messaging
     * area, topics and dialogs are refreshed every time. A new or different channel also resets
     * read receipts and adapter state, clears any reply reference, forces a scroll to the bottom,
     * reloads and refetches; otherwise only a redraw happens, and only when noteworthy fields
     * changed.
     */
    private void updateForChannelChange(boolean channelIsNewOrDifferent, boolean nonIdentityChangesExist) {
        TempChannel newChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // When the check-in's place identifier differs from the channel's place, the check-in is
        // re-read before the header and messaging area use it.
        if (!PlaceHelper.getPlaceIdentifier(mCurrentCheckIn, true).equals(newChannel.getPlaceIdentifier()))
            updateForCheckInSelectionChange();
        updateActivityTitle();
        updateHeader();
        // Paging state belongs to the previous channel and is reset before any reload.
        mListPaginator.reset();
        updateMessagingAreaForChannel();
        monitorChannelTopics();
        // Dialogs opened for the previous channel hold positions captured in its list, so they are
        // closed.
        dismissAllDialogs();

        if (channelIsNewOrDifferent) {
            mChannelReadReceiptUpdater.setChannel(newChannel);
            mAdapter.handleChannelChange();
            // The reply reference is cleared only when the messaging fragment is attached.
            if (mMessagingFragment.isAdded())
                mMessagingFragment.removeReferenceMessage(null);
            // New channel selected. Force scroll to bottom when loaded
            mShouldScrollToBottomAfterLoad = true;
            getLoaderManager().restartLoader(0, null, this);
            fetchChannel();
        } else {
            if (nonIdentityChangesExist)
                mAdapter.notifyDataSetChanged();
        }
    }

    private void updateMessagingAreaForChannel() {
        // Only applies when checked in; picks the messaging area for subscribed or private
        // messaging channels and the subscribe area otherwise.
        if (mCurrentCheckIn == null)
            return;

        // For a selected standard Channel, determine if the user has to subscribe or can send messages right away
        TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        Fragment fragmentToSelect = tempChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED ||
                tempChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING
                ? mMessagingFragment : mSubscribeFragment;
        swapInSupplementalFragment(fragmentToSelect);
    }

    private void swapInSupplementalFragment(Fragment fragmentToSelect) {
        // Removes the other area if it is attached and adds the chosen one if it is not, in a
        // single cross-faded transaction; when the other is absent and the chosen one already
        // attached there is nothing to do. Afterwards the keyboard is hidden and the list
        // re-anchored.
        Fragment fragmentToDeselect = fragmentToSelect == mSubscribeFragment ? mMessagingFragment :
                mSubscribeFragment;

        int idToSelect = fragmentToSelect == mSubscribeFragment ? R.id.subscribe_container :
                R.id.message_container;

        boolean isAlreadySelected = fragmentToDeselect.isAdded();
        boolean shouldAdd = !fragmentToSelect.isAdded();

        if (!isAlreadySelected && !shouldAdd)
            return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                .setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_in_500),
                        FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_out_500));
        if (isAlreadySelected)
            ft.remove(fragmentToDeselect);
        if (shouldAdd)
            ft.add(idToSelect, fragmentToSelect);
        ft.commit();
        hideKeyboardAndAdjustListHeightForSupplementalFragmentChange(fragmentToSelect);
    }

    private void hideKeyboardAndAdjustListHeightForSupplementalFragmentChange(final Fragment fragment) {
        // Runs on a later pass of the UI thread, after the current call has returned.
        getActivity().getWindow().getDecorView().post(() -> {
            mMessagingFragment.hideKeyboard();
            adjustListHeightForSupplementalFragment(fragment);
        });
    }

    private void adjustListHeightForSupplementalFragment(Fragment fragment) {
        // Sets the window to resize for the keyboard and keep it hidden. For the subscribe area
        // the list sits above its container with no bottom margin; for the messaging area that
        // rule is dropped and the message field listener sets the margin instead.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        if (fragment == mSubscribeFragment) {
            lp.addRule(RelativeLayout.ABOVE, R.id.subscribe_container);
            lp.bottomMargin = 0;
        } else {
            lp.removeRule(RelativeLayout.ABOVE);
        }
        mListView.setLayoutParams(lp);
        mListView.requestLayout();
    }

    public void setDismissalDelegate(FragmentDismissalDelegate dismissalDelegate) {
        mDismissalDelegate = dismissalDelegate;
    }

    private void setListEnabled(boolean isListAvailable) {
        // false shows the disabler view over the list, true hides it.
        mListDisablerView.setVisibility(isListAvailable ? View.GONE : View.VISIBLE);
    }

    void configureEmptyView(boolean forceListVisibility) {
        // With forceListVisibility, or when the adapter has rows, the list shows and the empty
        // view is gone; otherwise the list becomes INVISIBLE and the empty view shows. A null
        // adapter counts as empty.
        if (!forceListVisibility && (mAdapter == null || mAdapter.isEmpty())) {
            mListView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void fetchChannel() {
        // Skipped during the main tooltip walkthrough.
        if (WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP))
            return;

        final TempChannel selectedChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // Refreshes the selected channel from the server: a null reply means no access, a channel
        // at the current place (or any channel when places are unavailable) may still need a
        // passcode, and a channel elsewhere is refused. Both refusals fall back to the previous
        // channel or close the screen.
        ChannelRetrofitClient.getInstance().fetchChannel(selectedChannel.mId, false,
                new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
                    @Override
                    public void onSuccess(TempChannel latestChannel) {
                        if (latestChannel == null) {
                            // The no-permission toast appears only for a real channel; the
                            // fallback happens either way.
                            if (ChatroomChannelCoordinator.getInstance().isRealChannel(selectedChannel)) {
                                String channelTypeLabel = PlaceHelper.getChannelCategoryLabel(
                                        selectedChannel.getPlaceIdentifier());
                                Toast.makeText(Application.get(),
                                        Application.get().getString(
                                                R.string.you_do_not_have_permission_to_view_this, channelTypeLabel),
                                        Toast.LENGTH_LONG).show();
                            }
                            navigateToPreviousChannelIfPossible();
                        } else if (!PlaceHelper.arePlacesAvailable() || PlaceHelper.isHere(latestChannel.getPlaceIdentifier())) {
                            // A passcode channel not yet validated triggers the passcode dialog
                            // through a one-time local message that handleMessage answers.
                            if (latestChannel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PASSCODE && !latestChannel.mPasscodeValidated)
                                ApplicationMessageCenter.getInstance().sendLocalMessageOnce(Message.obtain(null,
                                        Constants.MSG_SHOW_VERIFICATION_DIALOG), ChannelFragment.class);
                        } else {
                            Toast.makeText(Application.get(),
                                    R.string.you_cannot_view_this_channel_because_you_are_checked_out_of_the_channels_chatroom,
                                    Toast.LENGTH_LONG).show();
                            navigateToPreviousChannelIfPossible();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                        // Failures are surfaced only for an unverified email, and not during the
                        // walkthrough (checked with the two-argument form) or without an activity.
                        if (!WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP,
                                true) && ActivityUtil.isActivityPresent(
                                getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                                    null, null);
                    }
                });
    }

    /**
     * On success a refresh of messages and participants is broadcast for the selected channel's
     * place and id; cancelling leaves the channel through navigateToPreviousChannelIfPossible.
     */
    private void launchPasscodeDialog() {
        EnterChannelPasscodeFragment dialog = new EnterChannelPasscodeFragment();
        dialog.setListener(new EnterChannelPasscodeFragment.EnterChannelPasscodeListener() {
            @Override
            public void onPasscodeSuccess(String passcodeUsed) {
                Map<String, Object> callbackPayload = new HashMap<>();
                callbackPayload.put("update_type", ChatroomContentCoordinator.UPDATE_MESSAGE | ChatroomContentCoordinator.UPDATE_PARTICIPANT);
                callbackPayload.put("checkin_identifier",
                        ChatroomChannelCoordinator.getInstance().getSelectedChannel().getPlaceIdentifier());
                callbackPayload.put("channel_id",
                        ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);

                // Sent with code 2 and the payload map, the same shape broadcast after a resent
                // message.
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(
                        null, 2, callbackPayload));
            }

            @Override
            public void onPasscodeCancel() {
                navigateToPreviousChannelIfPossible();

            }
        });
        showDialogFragment(dialog, "EnterPasscodeDialog");
    }

    /**
     * Falls back only once: with no previous channel the fragment is dismissed if the activity
     * exists; otherwise the previous channel is reselected and forgotten, so a second refusal
     * dismisses the fragment.
     */
    private void navigateToPreviousChannelIfPossible() {
        if (mPreviousChannel == null) {
            if (ActivityUtil.isActivityPresent(getActivity()))
                mDismissalDelegate.dismissFragment(this);
        } else {
            ChatroomChannelCoordinator.getInstance().setSelectedChannel(mPreviousChannel);
            mPreviousChannel = null;
        }
    }

    /**
     * Swaps the header text and the typing line using 300 ms fades. An empty entity list fades the
     * indicator container out and the header in; a non-empty list refreshes the text every time
     * but animates only when the container was not visible.
     */
    private void updateTypingIndicator(final TempAnonymousEntity... entities) {
        if (!ActivityUtil.isActivityPresent(getActivity()))
            return;

        final View typingIndicatorContainer = (View) mTypingIndicator.getParent();
        if (entities.length == 0) {
            LogWriter.writeLog("TYPING_INDICATOR", "Checking if we have to remove indicator");
            if (typingIndicatorContainer.getVisibility() == View.VISIBLE) {
                LogWriter.writeLog("TYPING_INDICATOR", "Indicator was visible. Remove it and show header");
                LogWriter.writeLog("TYPING_INDICATOR", "Header is animating in");
                mHeaderContent.animate().alpha(1.0f).setDuration(300);
                LogWriter.writeLog("TYPING_INDICATOR", "Indicator is animating out");
                // At the end the container becomes INVISIBLE and its alpha returns to 1, so
                // visibility alone records whether it is shown.
                typingIndicatorContainer.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        typingIndicatorContainer.setVisibility(View.INVISIBLE);
                        typingIndicatorContainer.setAlpha(1.0f);
                        LogWriter.writeLog("TYPING_INDICATOR", "Typing indicator is fully animated out.");
                    }
                });
            } else {
                LogWriter.writeLog("TYPING_INDICATOR", "Typing indicator already not visible");
            }
        } else {
            LogWriter.writeLog("TYPING_INDICATOR", "Generate new content for typing indicator. Don't bother hiding");
            mTypingIndicator.setText(mTypingMonitor.generateIndicatorContent(getActivity(), entities));
            if (typingIndicatorContainer.getVisibility() != View.VISIBLE) {
                LogWriter.writeLog("TYPING_INDICATOR", "Indicator was not visible. Show it and hide header");
                LogWriter.writeLog("TYPING_INDICATOR", "Header is animating out");
                mHeaderContent.animate().alpha(0.0f).setDuration(300);
                typingIndicatorContainer.setAlpha(0.0f);
                typingIndicatorContainer.setVisibility(View.VISIBLE);
                LogWriter.writeLog("TYPING_INDICATOR", "Indicator is animating in");
                // Clearing the listener keeps the hide listener from an earlier fade-out from
                // running at the end of this fade-in, since a ViewPropertyAnimator keeps its
                // listener between animations.
                typingIndicatorContainer.animate().alpha(1.0f).setDuration(300).setListener(null);
            } else {
                LogWriter.writeLog("TYPING_INDICATOR", "Typing indicator already visible. Don't both showing");
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Item View Targets
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void onChatRowClicked(View targetRow, int locationFocus) {
        // The tapped view's tag holds its adapter position. If a row for another message is open,
        // it is closed before the tap is handled.
        long currOpenedRowId = mAdapter.getOpenedRowId();
        AnonymousPostItem clickedItem = getMessageAssociatedWithView(targetRow);
        if (currOpenedRowId != ListView.INVALID_ROW_ID)
            if (currOpenedRowId != clickedItem.getGlobalId())
                closeOpenedRow();

        int position = (int) targetRow.getTag();
        ViewGroup listView = mListView;
        handleChatRowClick(listView, getViewHolderAssociatedWithView(targetRow),
                position, locationFocus);
    }

    private void handleChatRowClick(ViewGroup listView, ChannelMessageAdapter.ViewHolder
            viewHolder, int position, int locationFocus) {
        // Message types with bit 8 or 0x10 set open the contact entry screen unless a personal
        // relationship already exists; type 0 toggles the message options; any other type does
        // nothing.
        AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
        if ((anonymousPostItem.getMessageType() & 8) > 0 ||
                (anonymousPostItem.getMessageType() & 0x10) > 0) {
            if (!anonymousPostItem.doesPersonalRelationshipExist())
                launchEnterContactInfoActivity(viewHolder.mRow);
        } else if (anonymousPostItem.getMessageType() == 0) {
            animateMessageOptionVisibility(viewHolder, position, locationFocus);
        }
    }

    private void animateMessageOptionVisibility(final ChannelMessageAdapter.ViewHolder
                                                        viewHolder, final int position, final int locationFocus) {
        // Toggles the open-row state, then animates the options drawer between 0 and 60 dp
        // together with the content's minimum height, the drop shadow alpha and, when the heart's
        // visibility changed, the heart and count alphas. Whether the drawer opens is read from it
        // being GONE before anything changes.
        final ChannelMessageAdapter.ViewHolder vh = viewHolder;
        // Any open row is cleared; otherwise this row is recorded as open with its id and
        // position.
        if (mAdapter.hasOpenedRow())
            mAdapter.clearOpenedRow();
        else {
            AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(
                    position);
            mAdapter.setOpenedRow(anonymousPostItem.getGlobalId(), position);
        }

        final HorizontalScrollView messageOptionsContainer = vh.mOptionsScrollView;
        // Heart visibility is captured before prepareViewForInteraction so a change made there can
        // be detected and animated below.
        final int currentHeartVisibility = vh.mHeart.getVisibility();

        final boolean areMessageOptionsBecomingVisible = messageOptionsContainer.getVisibility() == View.GONE;
        mAdapter.prepareViewForInteraction(areMessageOptionsBecomingVisible, position, vh);
        // The drawer and shadow are VISIBLE during the animation even when closing; onAnimationEnd
        // sets their final state.
        messageOptionsContainer.setVisibility(View.VISIBLE);
        vh.mRowDropShadow.setVisibility(View.VISIBLE);

        final List<Animator> animatorList = new ArrayList<>();

        int curMinHeight = vh.mContent.getMinimumHeight();
        // Target minimum content height for the new drawer state; animated only when it differs
        // from the current one.
        int newMinHeight = mAdapter.getMinimumContentHeightForPosition(position, vh, 0);

        if (curMinHeight != newMinHeight) {
            ValueAnimator contentHeightAnimator = ValueAnimator.ofInt(curMinHeight, newMinHeight);
            contentHeightAnimator.addUpdateListener((valueAnimator) -> {
                int animatedMinHeight = (int) valueAnimator.getAnimatedValue();
                vh.mContent.setMinimumHeight(animatedMinHeight);
                vh.mContent.requestLayout();
            });
            animatorList.add(contentHeightAnimator);
        }

        //Create the options container height animation
        int startingOptionContainerHeight = areMessageOptionsBecomingVisible ?
                0 : (int) Util.dpToPx(60);
        // E.g. opening animates the height from 0 to 60 dp, closing from 60 dp to 0.
        int endingOptionContainerHeight = areMessageOptionsBecomingVisible ?
                (int) Util.dpToPx(60) : 0;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startingOptionContainerHeight, endingOptionContainerHeight);
        // Each frame writes the drawer height into its layout params and requests layout.
        valueAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = messageOptionsContainer.getLayoutParams();
            layoutParams.height = animatedValue;
            messageOptionsContainer.setLayoutParams(layoutParams);
            messageOptionsContainer.requestLayout();

            //When showing the options of the last item, keep the list scrolled to the bottom
            if (areMessageOptionsBecomingVisible &&
                    position == mAdapter.getCount() - 1)
                mListView.setSelectionFromTop(mAdapter.getCount(), 0);
        });
        animatorList.add(valueAnimator);

        //Create the alpha animation for the drop shadow
        ObjectAnimator dropShadowAlphaAnimator = ObjectAnimator.ofFloat(vh.mRowDropShadow, "alpha",
                areMessageOptionsBecomingVisible ? 0 : 1,
                areMessageOptionsBecomingVisible ? 1 : 0);
        animatorList.add(dropShadowAlphaAnimator);

        //Configure the alpha animation for the like button and like count
        if (currentHeartVisibility != vh.mHeart.getVisibility()) {
            // The final visibility was set by prepareViewForInteraction; the heart is forced
            // visible for the fade and switched to that final visibility with alpha 1 when the
            // fade ends.
            final int finalHeartVisibility = vh.mHeart.getVisibility();
            final boolean newHeartVisibility = finalHeartVisibility == View.VISIBLE;
            mAdapter.updateHeartContentVisibility(vh, View.VISIBLE);
            final ObjectAnimator heartAlphaAnimator = ObjectAnimator.ofFloat(vh.mHeart, "alpha",
                    newHeartVisibility ? 0 : 1, newHeartVisibility ? 1 : 0);
            heartAlphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    vh.mHeart.setVisibility(finalHeartVisibility);
                    vh.mHeart.setAlpha(1);
                }
            });
            animatorList.add(heartAlphaAnimator);
            final ObjectAnimator heartCountAlphaAnimator = ObjectAnimator.ofFloat(vh.mHeartCount, "alpha",
                    newHeartVisibility ? 0 : 1, newHeartVisibility ? 1 : 0);
            heartCountAlphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    vh.mHeartCount.setVisibility(finalHeartVisibility);
                    vh.mHeartCount.setAlpha(1);
                }
            });
            animatorList.add(heartCountAlphaAnimator);
        }

        //Disable the content scroll listener whilst the animation runs
        mContentScrollListener.setEnabled(false);

        //Animate message options visibility
        AnimatorSet set = new AnimatorSet();
        // All animators in the set share the platform short animation duration.
        set.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The drawer ends VISIBLE or GONE, and its height returns to 60 dp in both cases.
                messageOptionsContainer.setVisibility(areMessageOptionsBecomingVisible ? View.VISIBLE : View.GONE);
                ViewGroup.LayoutParams layoutParams = messageOptionsContainer.getLayoutParams();
                layoutParams.height = ((int) Util.dpToPx(60));
                messageOptionsContainer.setLayoutParams(layoutParams);
                vh.mRowDropShadow.setVisibility(areMessageOptionsBecomingVisible ? View.VISIBLE : View.GONE);

                //Shift the listview position to accommodate the options changes and reenable the scroll listener
                if (areMessageOptionsBecomingVisible) {
                    if (position == mAdapter.getCount() - 1)
                        mListView.post(() -> mListView.setSelectionFromTop(mAdapter.getCount(), 0));
                    // After layout, the drawer scrolls fully toward the requested side; during the
                    // walkthrough this reports scene 6 for FOCUS_RIGHT and 5 otherwise with a 200
                    // delay, the scenes prepareScene waits for.
                    messageOptionsContainer.post(() -> {
                        messageOptionsContainer.fullScroll(locationFocus);
                        if (WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP))
                            WalkthroughManager.getInstance().interfacePrepared(
                                    WalkthroughManager.MAIN_TOOLTIP, locationFocus == View.FOCUS_RIGHT ? 6 :
                                            5, 200);
                    });
                }

                // Posted after any scroll adjustments queued above.
                mListView.post(() -> mContentScrollListener.setEnabled(true));
            }
        });
        set.playTogether(animatorList);
        set.start();
    }

    /**
     * Closes the open row with its animation when it is on screen, by replaying a row click toward
     * FOCUS_LEFT; when it is off screen only the adapter state is cleared. Returns true only in
     * the on-screen case.
     */
    public boolean closeOpenedRow() {
        int position = mAdapter.getOpenedRowPosition();
        ChannelMessageAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithPosition(position);
        boolean[] rowWasOpenedAtStart = new boolean[1];
        if (viewHolder != null) {
            rowWasOpenedAtStart[0] = true;
            onChatRowClicked(viewHolder.mRow, View.FOCUS_LEFT);
        } else {
            rowWasOpenedAtStart[0] = false;
            mAdapter.clearOpenedRow();
        }

        return rowWasOpenedAtStart[0];
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Message buttons
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void onRetryClicked(View targetView) {
        // Resends a failed message from its row. Ignored while it is already transferring, when
        // location chat is not appropriate, or when the message belongs to another check-in or
        // channel.
        final int position = (int) targetView.getTag();
        final AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        if (anonymousPostItem.getTransferStatus() == TransferStatus.STATUS_TRANSFERRING.getValue())
            return;

        final TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // The message's place, as a TempCheckIn, must equal the current check-in and its channel
        // must be the selected one.
        if (!PlaceHelper.isLocationChatAppropriate(mCurrentCheckIn) ||
                !new TempCheckIn(anonymousPostItem.getPlaceId(), anonymousPostItem.getPlaceType())
                .equals(mCurrentCheckIn) || anonymousPostItem.getChannelId() !=
                currentChannel.mId)
            return;

        clearOpenedRowIfAtPosition(position, anonymousPostItem.getGlobalId());
        // Marked transferring and saved before the request, so a second tap returns at the check
        // above.
        anonymousPostItem.setTransferStatus(TransferStatus.STATUS_TRANSFERRING.getValue());
        anonymousPostItem.save();

        final Map<String, Object> messageContent = new HashMap<>();
        messageContent.put("content", anonymousPostItem.getContent());
        // Stored recipients are sent as an id array. With none, and when the check-in does not
        // allow recipientless messages, the check-in creator becomes the sole recipient and a
        // worldwide_error note is added.
        if (anonymousPostItem.getRecipients().size() > 0)
            messageContent.put("recipients", new JSONArray(AnonymousPostItemRecipientHelper
                    .createRecipientIdList(anonymousPostItem.getRecipients())));
        else if (!ChatHelper.recipientlessMessagesAllowed(mCurrentCheckIn)) {
            messageContent.put("worldwide_error",
                    "No recipients attached while trying to resend a failed message in ChannelFragment");
            messageContent.put("recipients", new JSONArray(Collections.singletonList(
                    mCurrentCheckIn.mCreatorId)));
        }
        AttachmentResource attachmentResource = anonymousPostItem.getAttachmentResource();
        // A reference message id of 0 or less is sent as null; the message's own global id is
        // passed as well.
        CommunicationRetrofitClient.getInstance().sendMessage(mCurrentCheckIn,
                anonymousPostItem.getChannelId(),
                messageContent, attachmentResource, anonymousPostItem.getReferenceMessageId() > 0 ?
                        anonymousPostItem.getReferenceMessageId() : null, anonymousPostItem.getGlobalId(),
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject fullResponse) {
                        notifyChatroomOfNewMessage(currentChannel, mCurrentCheckIn,
                                fullResponse.optJSONObject("message"),
                                (JSONArray) messageContent.get("recipients"));
                        // A resend in an unsubscribed private messaging channel also restores that
                        // conversation.
                        if (currentChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING && currentChannel
                                .mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_UNSUBSCRIBED)
                            ChannelRetrofitClient.getInstance().restoreConversation(currentChannel
                                    .mId, null);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                        if (!ActivityUtil.isActivityPresent(getActivity()))
                            return;

                        if (statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                            AccountVerificationHelper.showSendEmailVerificationDialog(
                                    getFragmentManager(), null, null);
                        else if (!TextUtils.isEmpty(errorMessage))
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // After a successful send, alerts MQTT listeners and the notification service,
                    // then broadcasts a message-update request for the channel's place and id.
                    private void notifyChatroomOfNewMessage(TempChannel currentChannel,
                                                            TempCheckIn currentCheckIn,
                                                            JSONObject messageJsonObject,
                                                            JSONArray recipientsJsonArray) {
                        notifyMqttSubscribersOfNewMessage(currentChannel, recipientsJsonArray);
                        NotificationRetrofitClient.getInstance().notifyChatroomOfMessage(
                                currentChannel, currentCheckIn, messageJsonObject, recipientsJsonArray);

                        Map<String, Object> callbackPayload = new HashMap<>();
                        callbackPayload.put("update_type", ChatroomContentCoordinator.UPDATE_MESSAGE);
                        callbackPayload.put("checkin_identifier",
                                currentChannel.getPlaceIdentifier());
                        callbackPayload.put("channel_id",
                                currentChannel.mId);

                        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(
                                null, 2, callbackPayload));
                    }

                    private void notifyMqttSubscribersOfNewMessage(TempChannel currentChannel,
                                                                   JSONArray recipientsJsonArray) {
                        // Publishes one new-message signal per recipient, on the channel topic
                        // narrowed to that recipient; without recipients a single channel-wide
                        // signal is sent.
                        MqttTopic.Builder newMessageTopicBuilder = MqttTopic.Path.NEW_MESSAGE.buildUpon()
                                .setTempChannel(currentChannel);
                        if (!JSONUtil.isEmpty(recipientsJsonArray)) {
                            int recipientCount = recipientsJsonArray.length();
                            for (int i = 0; i < recipientCount; i++) {
                                MqttManager.getInstance().publishGenericMessage(
                                        newMessageTopicBuilder.setTempEntity(new
                                                TempAnonymousEntity(recipientsJsonArray.optLong(i))).build());
                            }
                        } else {
                            MqttManager.getInstance().publishGenericMessage(
                                    newMessageTopicBuilder.build());
                        }
                    }
                });
    }

    public void onMessageSenderImageClicked(View targetImageView) {
        // Opens the sender's contact card built from the message's cached sender fields.
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetImageView);
        launchProfileDialog(createTempAnonymousEntityFromPostItem(anonymousPostItem));
    }

    private void launchProfileDialog(TempAnonymousEntity tempAnonymousEntity) {
        ContactCardDialogFragment dialogFragment = new ContactCardDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.jalmetor.EXTRA_ENTITY", tempAnonymousEntity);
        dialogFragment.setArguments(args);

        showDialogFragment(dialogFragment, "ProfileDialog");
    }

    /**
     * The link must carry a numeric id query parameter; Long.parseLong throws on a missing or
     * malformed one. Without a check-in the channel opens only if it is known locally and either
     * inside its nearby bounding box or worldwide.
     */
    public void onChannelLinkClicked(Uri channelUri) {
        long channelId = Long.parseLong(channelUri.getQueryParameter("id"));
        String channelName = channelUri.getQueryParameter("name");
        Channel channel = Channel.findChannel(mDbManager, channelId, false);

        // getCurrentLatLngOrZero returns a coordinate even without a location fix.
        LatLng currentLatLng = LocationUpdater.getInstance().getCurrentLatLngOrZero();
        boolean isChannelNearby = channel != null && MapUtil.isCoordinateWithinBoundingBox(
                currentLatLng, new LatLngBounds(new LatLng(channel.getNearbyMinLatitude(),
                        channel.getNearbyMinLongitude()), new LatLng(channel.getNearbyMaxLatitude(),
                        channel.getNearbyMaxLongitude())));

        if (mCurrentCheckIn == null && (channel == null || (!isChannelNearby && !channel.isWorldwide()))) {
            Toast.makeText(getActivity(), R.string.you_cannot_view_this_channel_right_now,
                    Toast.LENGTH_LONG).show();
        } else {
            // The current channel is remembered for fallback, then the linked one is selected,
            // built from the local row or, when unknown, from the link's id and name.
            mPreviousChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel == null ?
                    new TempChannel(channelId, 1, channelName) :
                    new TempChannel(channel));
        }
    }

    //Cancel the transfer of a video
    private void onVideoTransferCancelClicked(View targetView) {
        // The progress view's tag holds the attachment id; sending stops and a cancel message
        // carrying that id is broadcast.
        ChannelMessageAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithView(targetView);
        long attachmentId = (long) viewHolder.mAttachmentTransferProgress.getTag();
        CommunicationRetrofitClient.getInstance().stopSendingMessage(attachmentId);
        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null,
                Constants.ApplicationMessage.VIDEO_COMPRESSION_CANCEL, attachmentId));
    }

    //Start the media fullscreen display activity
    private void onAttachmentClicked(View parent) {
        int position = (int) parent.getTag();

        AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
        // Opens the gallery only for transferred messages, passing the play button as an extra
        // shared element for videos.
        if (anonymousPostItem.isTransferred()) {
            TempAnonymousPostItem tempAnonymousPostItem = new TempAnonymousPostItem(anonymousPostItem);
            ChannelMessageAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithView(parent);
            ChannelGalleryActivity.launchIntent(getActivity(), parent, tempAnonymousPostItem.mAttachment.isVideo() ?
                    viewHolder.mAttachmentPlayButton : null, tempAnonymousPostItem,
                    ChannelMessageAdapter.ATTACHMENT_SHARED_ELEMENT_TRANSITION_PREFIX);
        }
    }

    private void onStartGifClicked(View targetView) {
        ChannelMessageAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithView(targetView);
        // Starts the GIF only when the holder exists and its attachment view is shown.
        if (null != viewHolder && viewHolder.mAttachment.isShown()) {
            DrawableUtil.updateGifDrawableRunStateIfPossible(viewHolder.mAttachment, targetView, true);
        }
    }

    //Play a video attachment in its row
    public void onPlayAttachmentClicked(View targetView) {
        int position = (int) targetView.getTag();
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        // The row must be on screen, since getViewHolderAssociatedWithPosition returns null
        // otherwise.
        ChannelMessageAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithPosition(position);
        mAdapter.attachVideoPlayer(targetView, viewHolder.mAttachmentContainer, anonymousPostItem);
    }

    //Show the reference message
    private void onReferenceMessageClicked(View targetView) {
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        AnonymousPostItem referenceMessage = anonymousPostItem.getReferenceMessage();
        // A listed reference message is scrolled into view, offset by the fixed header's height
        // when that header is visible; an unlisted one opens in ViewMessageActivity.
        if (referenceMessage == null)
            Toast.makeText(getActivity(), R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
        else {
            int position = mAdapter.retrieveAnonymousPostItemPosition(referenceMessage.getGlobalId());
            if (position > -1) {
                // Adapter positions exclude list headers, hence the header count is added; e.g.
                // adapter position 7 with one header selects list position 8.
                mListView.setSelectionFromTop(position + mListView.getHeaderViewsCount(), mHeader.getVisibility() == View.VISIBLE ? mHeader.getHeight() : 0);
            } else {
                startActivity(new Intent(getActivity(), ViewMessageActivity.class)
                                .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", new TempAnonymousPostItem(referenceMessage)),
                        ActivityOptions.makeCustomAnimation(getActivity(), R.anim.slide_in_right_to_left_200,
                                R.anim.slide_out_right_to_left_200).toBundle());
            }
        }
    }

    //Open the website to a uri specified in the website_content tag
    public void onWebsiteContentClicked(View thumbnail) {
        // The thumbnail's tag holds the URL to open; a null tag does nothing.
        String url = (String) thumbnail.getTag();
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Toggles this user's like: vote 1 when the current vote is 0, else 0. The heart is disabled
     * and its count pulses until the reply; the pulse animator is tagged on the count view so the
     * recycler listener can cancel it if the row is reused meanwhile.
     */
    public void onHeartClicked(final View targetView) {
        final AnonymousPostItem postItem = getMessageAssociatedWithView(targetView);

        final Animator startAnimator = startHeartbeatAndDisableLiking(targetView);
        final View heartCount = ((View) targetView.getParent()).findViewById(R.id.heart_count);
        heartCount.setTag(R.id.view_animator, startAnimator);

        CommunicationRetrofitClient.getInstance().voteForMessage(mEntity.getGlobalId(),
                postItem.getGlobalId(), postItem.getMyVote() == 0 ? 1 : 0, new RetrofitResponseHandlers
                        .JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject fullResponse) {
                        startAnimator.cancel();
                        heartCount.setTag(R.id.view_animator, null);
                        stopHeartbeatAndEnableLiking(targetView);
                        try {
                            // The voting data, with the sender id added, is forwarded to the
                            // chatroom notifier for the message's place; a JSON error there is
                            // ignored.
                            JSONObject votingData = fullResponse.optJSONObject("voting_data");
                            votingData.put("message_sender_id", postItem.getSenderId());
                            NotificationRetrofitClient.getInstance().notifyChatroomOfMessageVote(
                                    new TempCheckIn(postItem.getPlaceId(),
                                            postItem.getPlaceType()), votingData);
                        } catch (JSONException ignored) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                        startAnimator.cancel();
                        heartCount.setTag(R.id.view_animator, null);
                        stopHeartbeatAndEnableLiking(targetView);
                        // An unverified email opens the verification dialog; other failures show
                        // an error naming the attempted action, like when the vote was 0 and
                        // unlike otherwise.
                        if (ActivityUtil.isActivityPresent(getActivity()) &&
                                statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                            AccountVerificationHelper.showSendEmailVerificationDialog(
                                    getFragmentManager(), null, null);
                        else
                            Toast.makeText(Application.get(),
                                    Application.get().getString(R.string.error_unable_to_like_message,
                                            Application.get().getString(postItem.getMyVote() == 0 ?
                                                    R.string.like : R.string.unlike)), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Disables the heart and pulses the count's alpha between 1 and 0.25, each half cycle taking
     * 330 ms, reversing and repeating until cancelled.
     */
    private Animator startHeartbeatAndDisableLiking(View targetView) {
        targetView.setEnabled(false);

        View heartCount = ((View) targetView.getParent()).findViewById(R.id.heart_count);
        heartCount.setAlpha(1);

        ObjectAnimator heartbeatAnimator = ObjectAnimator.ofFloat(heartCount, "alpha", .25f);
        heartbeatAnimator.setDuration(330);
        heartbeatAnimator.setRepeatCount(ValueAnimator.INFINITE);
        heartbeatAnimator.setRepeatMode(ValueAnimator.REVERSE);
        heartbeatAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        heartbeatAnimator.start();

        return heartbeatAnimator;
    }

    /**
     * Re-enables the heart and fades the count back to full alpha over 330 ms from wherever the
     * pulse stopped.
     */
    private Animator stopHeartbeatAndEnableLiking(View targetView) {
        targetView.setEnabled(true);
        targetView.clearAnimation();

        View heartCount = ((View) targetView.getParent()).findViewById(R.id.heart_count);
        ObjectAnimator stopAnimator = ObjectAnimator.ofFloat(heartCount, "alpha", 1);
        stopAnimator.setDuration(330);
        stopAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        stopAnimator.start();

        return stopAnimator;
    }

    private void onExpandClicked(View targetView) {
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        // Opens the message in ViewMessageActivity with a right-to-left slide.
        startActivity(new Intent(getActivity(), ViewMessageActivity.class)
                        .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", new TempAnonymousPostItem(anonymousPostItem)),
                ActivityOptions.makeCustomAnimation(getActivity(), R.anim.slide_in_right_to_left_200,
                        R.anim.slide_out_right_to_left_200).toBundle());
    }

    private void onCopyClicked(View targetView) {
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        // Copies the message text plus, when it has attachments, the media base URL followed by
        // the attachment path, separated by a space only when there is text. E.g. text hi with
        // attachment a.jpg yields hi, a space, then the base and a.jpg; without text it is just
        // the base and a.jpg.
        String contentToPaste = anonymousPostItem.getUserFriendlyContent() +
                (TextUtils.isEmpty(anonymousPostItem.getAttachments()) ? "" :
                        ((!TextUtils.isEmpty(anonymousPostItem.getUserFriendlyContent()) ? " " : "") +
                                Constants.mediaUrl("https://cdn.example/mask/") + anonymousPostItem.getAttachments()));

        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.message_text), contentToPaste);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), R.string.message_copied_to_clipboard, Toast.LENGTH_LONG).show();
    }

    private void onLinkClicked(View targetView) {
        // Returns without a visible row or when the message has no links. One link opens directly,
        // channel callback links inside the app; several links open a chooser listing their
        // labels, with the same rule for the chosen one.
        ChannelMessageAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithView(targetView);
        if (viewHolder == null)
            return;

        final TextUtil.LinkRepresentation[] links = viewHolder.mContent.getLinks();
        if (links.length == 0)
            return;
        if (links.length == 1) {
            if (links[0].mUrl.startsWith(Constants.CALLBACK_URL_CHANNEL))
                onChannelLinkClicked(Uri.parse(links[0].mUrl));
            else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].mUrl)));
        } else {
            SimpleDialogFragment af = new SimpleDialogFragment();
            af.setTitle(getString(R.string.open_link_title));
            String[] items = new String[links.length];
            int itemCounter = 0;
            for (TextUtil.LinkRepresentation link : links)
                items[itemCounter++] = link.mLabel;
            af.setItems(items, (dialog, which) -> {
                if (links[which].mUrl.startsWith(Constants.CALLBACK_URL_CHANNEL))
                    onChannelLinkClicked(Uri.parse(links[which].mUrl));
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[which].mUrl)));
            });
            af.setNegativeButton(R.string.bttn_cancel, null);
            showDialogFragment(af, "OpenLinksDialog");
        }
    }

    private void onShareClicked(View targetView) {
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        // Media messages need the write-storage permission before shareMedia runs; text-only
        // messages share their plain text through a chooser.
        if (AttachmentResource.isValid(anonymousPostItem.getAttachmentResource())) {
            (((BaseActivity) getActivity())).checkForPermission(new PermissionHelper
                    .PermissionRequestObject(Manifest.permission.WRITE_EXTERNAL_STORAGE, null, s ->
                    shareMedia(anonymousPostItem, (int) targetView.getTag())));
        } else {
            Intent share = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_TEXT, anonymousPostItem.getUserFriendlyContent())
                    .setType("text/plain");
            startActivity(Intent.createChooser(share, getResources().getText(R.string.share_to_ellipses)));
        }
    }

    private void shareMedia(AnonymousPostItem anonymousPostItem, int position) {
        // Images go through ExportImageTask. Videos reuse an exported file when one exists;
        // otherwise a download starts keyed by the pair of position and message id, the share
        // button is marked pending and a preparing toast appears.
        AttachmentResource attachmentResource = anonymousPostItem.getAttachmentResource();
        if (attachmentResource.isVideo()) {
            Uri videoUri = attachmentResource.getUriByPrepending(Constants.mediaUrl("https://cdn.example/mask/"));
            Uri sharedVideoFileUri = mVideoExporter.getSharedVideoDestinationUri(videoUri);
            if (sharedVideoFileUri == null || !new File(sharedVideoFileUri.getPath()).exists()) {
                Pair<Integer, Long> indexLongKeyPair = Pair.create(position, anonymousPostItem.getGlobalId());
                mVideoExporter.downloadVideo(getActivity(), videoUri, new ExportMediaRequestType
                                .Share(anonymousPostItem.getUserFriendlyContent()),
                        indexLongKeyPair);
                // On completion the key clears the pending share mark, but only if the same
                // message still sits at that position.
                mVideoExporter.setVideoDownloadCompletionListener((fileUri, indexLongKeyObj) -> {
                    Pair<Integer, Long> candidateKeyPair = (Pair<Integer, Long>) indexLongKeyObj;
                    handleMessageOptionNetworkResponse(R.id.bttn_share, candidateKeyPair.first,
                            candidateKeyPair.second);
                }, false);
                mAdapter.addPendingNetworkAction(R.id.bttn_share, position);
                Toast.makeText(getActivity(), R.string.preparing_video_ellipses, Toast.LENGTH_LONG).show();
            } else {
                shareVideo(sharedVideoFileUri, anonymousPostItem.getUserFriendlyContent());
            }
        } else {
            new ExportImageTask(getActivity(), new ExportMediaRequestType.Share(anonymousPostItem
                    .getUserFriendlyContent()))
                    .execute(attachmentResource.getUriByPrepending(Constants.mediaUrl("https://cdn.example/mask/")));
        }
    }

    protected void shareVideo(Uri videoUri, String content) {
        // Shares the file through the app's FileProvider authority with a MIME type taken from the
        // URI, adding the text only when it is not empty.
        Uri fileProviderUri = FileProvider.getUriForFile(getActivity(), "com.jalmetor.mask.fileprovider",
                new File(videoUri.getPath()));
        Intent share = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, fileProviderUri).setType(MediaUtil.getMimeType(fileProviderUri));
        if (!TextUtils.isEmpty(content))
            share.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(share, getResources().getText(R.string.share_to_ellipses)));
    }

    private void onRevealClicked(View targetView) {
        // Checks in order: subscription to the channel, the sender's channel presence (1 outside
        // an anywhere place and 2 are refused with different messages), and whether everything was
        // already revealed; only then does the reveal dialog open with this entity, the sender and
        // the channel.
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        TempChannel selectedChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        if (selectedChannel.mSubscriptionState != Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED) {
            Toast.makeText(getActivity(), getString(
                    R.string.error_you_must_join_this_to_perform_this_action, PlaceHelper
                            .getChannelCategoryLabel(mCurrentCheckIn.getIdentifier())),
                    Toast.LENGTH_LONG).show();
            return;
        }

        boolean isAnywherePlace = PlaceHelper.isAnywherePlaceIdentifier(anonymousPostItem.getPlaceIdentifier());
        int presence = ChannelSubscription.retrieveChannelPresence(anonymousPostItem.getSenderId(),
                selectedChannel.mId);
        if (!isAnywherePlace && presence == 1) {
            Toast.makeText(getActivity(), R.string.error_could_not_reveal_information_to_checked_out_user,
                    Toast.LENGTH_LONG).show();
        } else if (presence == 2) {
            int errorResourceId = isAnywherePlace ? R.string.error_could_not_reveal_information_to_former_group_chat_member :
                    R.string.error_could_not_reveal_information_to_non_channel_member;
            Toast.makeText(getActivity(), errorResourceId, Toast.LENGTH_LONG).show();
        } else if (anonymousPostItem.getMyFlag() == Constants.FLAG_REVEAL_ALL) {
            Toast.makeText(getActivity(), R.string.error_cannot_reveal_anymore, Toast.LENGTH_LONG).show();
        } else {
            RevealInformationDialogFragment dialog = new RevealInformationDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable("com.jalmetor.EXTRA_ENTITY", new TempEntity(mEntity));
            args.putParcelable("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", createTempAnonymousEntityFromPostItem(anonymousPostItem));
            args.putParcelable("com.jalmetor.mask.EXTRA_CHANNEL", selectedChannel);
            dialog.setArguments(args);
            showDialogFragment(dialog, "RevealInformationDialog");
        }
    }

    private void onReplyClicked(final View targetView) {
        // Only acts with the messaging area attached. Scroll hint tracking is paused while the
        // reference message animates into the field and re-enabled afterwards, closing the row if
        // it is still the open one.
        if (mMessagingFragment.isAdded()) {
            final AnonymousPostItem postItem = getMessageAssociatedWithView(targetView);
            mContentScrollListener.setEnabled(false);
            mMessagingFragment.addReferenceMessage(new TempAnonymousPostItem(postItem),
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            targetView.post(() -> {
                                mContentScrollListener.setEnabled(true);

                                //If target view was opened, then close the drawer
                                if (postItem.getGlobalId() == mAdapter.getOpenedRowId())
                                    closeOpenedRow();
                            });
                        }
                    });
        }
    }

    private void onMentionClicked(View targetView) {
        mentionEntities(getMessageAssociatedWithView(targetView));
    }

    private void mentionEntities(AnonymousPostItem anonymousPostItem) {
        // Without the messaging area, only an unverified account gets a prompt. A message from
        // someone else replies to its sender; an own message with recipients replies to all of
        // them with the second argument true; an own message without recipients shows an error.
        if (!mMessagingFragment.isAdded()) {
            if (mEntity.getAccountStatus() == Constants.ACCOUNT_STATUS_UNVERIFIED)
                AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
        } else if (anonymousPostItem.getSenderId() != mEntity.getGlobalId()) {
            Set<Long> additionalIds = new HashSet<>();
            additionalIds.add(anonymousPostItem.getSenderId());
            mMessagingFragment.handleReply(additionalIds, false);
        } else if (anonymousPostItem.hasRecipients()) {
            mMessagingFragment.handleReply(new HashSet<>(AnonymousPostItemRecipientHelper
                    .createRecipientIdList(anonymousPostItem.getRecipients())), true);
        } else {
            Toast.makeText(getActivity(), R.string.error_replying_to_yourself, Toast.LENGTH_LONG).show();
        }
    }

    public void onReciprocateClicked(final View targetView) {
        // Refused while a reciprocation for this row is pending or when not subscribed. Presence 0
        // opens the confirmation, 1 outside an anywhere place and 2 show errors, and any other
        // value does nothing.
        int position = (int) targetView.getTag();
        AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(
                position);
        if (mAdapter.isNetworkActionPending(R.id.reciprocate, position)) {
            Toast.makeText(getActivity(), R.string.this_reveal_is_already_being_reciprocated, Toast.LENGTH_LONG).show();
            return;
        }

        if (ChatroomChannelCoordinator.getInstance().getSelectedChannel().mSubscriptionState != Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED) {
            Toast.makeText(getActivity(), getString(R.string.error_you_must_join_this_to_perform_this_action, PlaceHelper.getChannelCategoryLabel(
                    mCurrentCheckIn.getIdentifier())), Toast.LENGTH_LONG).show();
            return;
        }

        int presence = ChannelSubscription.retrieveChannelPresence(anonymousPostItem.getSenderId(),
                anonymousPostItem.getChannelId());
        if (presence == 0)
            showDialogRevealConfirmationDialog(position);
        else {
            boolean isAnywherePlace = PlaceHelper.isAnywherePlaceIdentifier(anonymousPostItem.getPlaceIdentifier());
            if (!isAnywherePlace && presence == 1)
                Toast.makeText(getActivity(),
                        R.string.error_could_not_reveal_information_to_checked_out_user,
                        Toast.LENGTH_LONG).show();
            else if (presence == 2) {
                int errorResourceId = isAnywherePlace ? R.string.error_could_not_reveal_information_to_former_group_chat_member :
                        R.string.error_could_not_reveal_information_to_non_channel_member;
                Toast.makeText(getActivity(), errorResourceId, Toast.LENGTH_LONG).show();
            }
        }
    }

    void showDialogRevealConfirmationDialog(int position) {
        AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
        // The entity is read again from the database, so its current phone number and first name
        // are used.
        Entity entity = Entity.findOneByGlobalId(mDbManager, mEntity.getGlobalId());
        String senderName = TextUtils.isEmpty(anonymousPostItem.getUserFriendlySenderName()) ?
                getString(R.string.this_person) : anonymousPostItem.getUserFriendlySenderName();
        boolean isPhoneNumberHidden = TextUtils.isEmpty(entity.getPhoneNumber());
        int messageType = anonymousPostItem.getMessageType();
        int titleStringId = R.string.reveal_dialog_title;
        // Reveals only what the message offers and this user has not revealed yet, dropping bit 8
        // when this user has no phone number. E.g. message type 0x18 with own flag 0x10 gives
        // 0x08; without a phone number it becomes 0.
        final int revealFlag = messageType & ~anonymousPostItem.getMyFlag() & ~(isPhoneNumberHidden ?
                8 : 0);

        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(titleStringId));
        dialogFragment.setMessage(getString(R.string.reveal_dialog_content, entity.getFirstName(),
                FlagHelper.getRevealedInformationFromFlag(getActivity(), revealFlag, null,
                        null), senderName));
        dialogFragment.setNegativeButton(R.string.bttn_cancel, null);
        dialogFragment.setPositiveButton(R.string.bttn_send, (dialog, which) ->
                revealIdentity(position, revealFlag));
        showDialogFragment(dialogFragment, "DialogRevealConfirm");
    }

    /**
     * Does nothing unless location chat is appropriate for the current check-in.
     */
    public void revealIdentity(final int position, final int revealFlag) {
        // Only reveal while location chat is appropriate for the current check-in
        if (!PlaceHelper.isLocationChatAppropriate(mCurrentCheckIn))
            return;

        // The pending mark is set before the request and cleared in both callbacks.
        mAdapter.addPendingNetworkAction(R.id.reciprocate, position);
        AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
        // The channel id is sent only when the message belongs to the selected channel; otherwise
        // null is passed.
        TempChannel channel = anonymousPostItem.getChannelId() == ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId ? ChatroomChannelCoordinator.getInstance().getSelectedChannel() : null;
        final HashMap<Long, Integer> myFlagParticipantMap = new HashMap<>();
        // The sender's current flag is captured before the request and handed to the reveal state
        // listener on success.
        myFlagParticipantMap.put(anonymousPostItem.getSenderId(), anonymousPostItem.getMyFlag());
        final TempChannel tempChannel = channel;
        ContactRetrofitClient.getInstance().revealIdentity(anonymousPostItem.getSenderId(),
                anonymousPostItem.getPlaceId(), anonymousPostItem.getPlaceType(),
                channel == null ? null : channel.mId, revealFlag, null, new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        handleMessageOptionNetworkResponse(R.id.reciprocate, position, anonymousPostItem.getGlobalId());
                        mRevealStateChangeListener.onRevealStateChanged(revealFlag, tempChannel, mCurrentCheckIn,
                                myFlagParticipantMap);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                        handleMessageOptionNetworkResponse(R.id.reciprocate, position, anonymousPostItem.getGlobalId());
                        if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                        else
                            Toast.makeText(Application.get(), R.string.error_reveal_information, Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void onChatClicked(View targetView) {
        // Opens a direct conversation with the sender. An existing one is selected at once.
        // Otherwise the sender must be present at the place or, for an anywhere place, be a
        // personal contact; then the chat icon swaps for a spinner, the action is marked pending
        // and the new channel is selected on success.
        final Integer position = (Integer) targetView.getTag();
        if (mAdapter.isNetworkActionPending(R.id.bttn_chat, position)) {
            Toast.makeText(getActivity(), R.string.a_direct_message_conversation_is_already_being_created, Toast.LENGTH_LONG
            ).show();
            return;
        }

        final AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        final long messageId = anonymousPostItem.getGlobalId();
        final Channel existingConversation = Channel.findDirectMessage(mDbManager,
                anonymousPostItem.getSenderId(), mCurrentCheckIn.getIdentifier());
        if (existingConversation == null) {
            //Check whether the sender is still present in the chatroom
            boolean isAnywherePlace = PlaceHelper.isAnywherePlaceIdentifier(anonymousPostItem.getPlaceIdentifier());
            if (!isAnywherePlace && !ChatParticipant.isParticipantPresent(anonymousPostItem.getSenderId(),
                    anonymousPostItem.getPlaceIdentifier()))
                Toast.makeText(getActivity(),
                        R.string.error_could_not_direct_message_checked_out_user,
                        Toast.LENGTH_LONG).show();
            else if (isAnywherePlace && !anonymousPostItem.doesPersonalRelationshipExist())
                Toast.makeText(getActivity(),
                        R.string.error_could_not_direct_message_non_friend_from_anywhere,
                        Toast.LENGTH_LONG).show();
            else {
                // The row was just tapped, so its view holder is expected to be on screen.
                ChannelMessageAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithPosition(position);
                viewHolder.mChatIcon.setVisibility(View.INVISIBLE);
                viewHolder.mChatProgressBar.setVisibility(View.VISIBLE);
                mAdapter.addPendingNetworkAction(R.id.bttn_chat, position);

                ChannelRetrofitClient.getInstance().createDirectMessageChannel(
                        mCurrentCheckIn.getIdentifier(), anonymousPostItem.getSenderId(), new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
                            @Override
                            public void onSuccess(TempChannel newChannel) {
                                // Pending state and open row are cleared and the new channel
                                // selected only while the activity still exists.
                                if (ActivityUtil.isActivityPresent(getActivity())) {
                                    handleMessageOptionNetworkResponse(R.id.bttn_chat, position, messageId);
                                    clearOpenedRowIfAtPosition(position, messageId);
                                    ChatroomChannelCoordinator.getInstance().setSelectedChannel(newChannel);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                                handleMessageOptionNetworkResponse(R.id.bttn_chat, position, messageId);
                                if (ActivityUtil.isActivityPresent(getActivity()) &&
                                        statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                                            null, null);
                                else
                                    Toast.makeText(Application.get(),
                                            TextUtils.isEmpty(errorMessage) ?
                                                    Application.get().getString(R.string.direct_message_conversation_could_not_be_started_now) :
                                                    errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
            }
        } else {
            clearOpenedRowIfAtPosition(position, messageId);
            ChatroomChannelCoordinator.getInstance().setSelectedChannel(new TempChannel(existingConversation));
        }
    }

    private void onHideClicked(final View targetView) {
        // Refuses a second hide while one is pending for this row; otherwise asks for confirmation
        // first.
        final Integer position = (Integer) targetView.getTag();
        if (mAdapter.isNetworkActionPending(R.id.bttn_hide, position))
            Toast.makeText(getActivity(), R.string.this_message_is_already_being_hidden, Toast.LENGTH_LONG).show();
        else
            showMessageRemovalDialog(getString(R.string.hide_message_title),
                    getString(R.string.hide_message_desc), BlockMode.HIDE, position);
    }

    private void hideMessage(final int position, AnonymousPostItem anonymousPostItem) {
        // The dialog may outlive list changes, so the message at the captured position is
        // rechecked before anything is sent. On success the message is also removed locally.
        if (!isListViewContentUnchanged(position, anonymousPostItem.getGlobalId()))
            Toast.makeText(getActivity(), R.string.woops_looks_like_something_changed_please_try_again,
                    Toast.LENGTH_LONG).show();
        else {
            final long messageId = anonymousPostItem.getGlobalId();
            mAdapter.addPendingNetworkAction(R.id.bttn_hide, position);

            CommunicationRetrofitClient.getInstance().hideMessage(messageId, new RetrofitResponseHandlers
                    .JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject fullResponse) {
                    handleMessageOptionNetworkResponse(R.id.bttn_hide, position, messageId);
                    removeMessage(position, messageId);
                    Toast.makeText(getActivity(), R.string.message_successfully_hidden, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                    handleMessageOptionNetworkResponse(R.id.bttn_hide, position, messageId);
                    if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                        AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                                null, null);
                    else
                        Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage) ?
                                Application.get().getString(R.string.error_could_not_hide_message) :
                                errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void onReportClicked(View targetView) {
        final Integer position = (Integer) targetView.getTag();
        if (mAdapter.isNetworkActionPending(R.id.bttn_report, position))
            Toast.makeText(getActivity(), R.string.this_message_is_already_being_reported, Toast.LENGTH_LONG).show();
        else {
            TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            // The description mentions an identity reveal when this user created the channel and
            // strict mode is on, matching the extra button showMessageRemovalDialog adds in that
            // case.
            boolean shouldRevealIdentity = tempChannel.mCreatorId == mEntity.getGlobalId() && tempChannel.isStrictModeEnabled();
            showMessageRemovalDialog(getString(R.string.report_message_title), getString(
                    shouldRevealIdentity ? R.string.report_message_and_reveal_identity_desc : R.string.report_message_desc),
                    BlockMode.REPORT, position);
        }
    }

    private void reportMessage(final int position, final AnonymousPostItem anonymousPostItem, final boolean shouldRevealIdentity) {
        // Same recheck and pending flow as hideMessage; shouldRevealIdentity is sent to the server
        // and picks the success text.
        if (!isListViewContentUnchanged(position, anonymousPostItem.getGlobalId())) {
            Toast.makeText(getActivity(), R.string.woops_looks_like_something_changed_please_try_again, Toast.LENGTH_LONG).show();
        } else {
            final long messageId = anonymousPostItem.getGlobalId();
            mAdapter.addPendingNetworkAction(R.id.bttn_report, position);
            CommunicationRetrofitClient.getInstance().reportMessage(messageId, shouldRevealIdentity, new RetrofitResponseHandlers.JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject fullResponse) {
                    handleMessageOptionNetworkResponse(R.id.bttn_report, position, messageId);
                    removeMessage(position, messageId);
                    Toast.makeText(getActivity(), shouldRevealIdentity ? R.string.message_has_been_reported_will_email_identity_if_message_poses_a_threat : R.string.message_has_been_reported, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                    handleMessageOptionNetworkResponse(R.id.bttn_report, position, messageId);
                    if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                        AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                    else
                        Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage) ? Application.get().getString(R.string.error_could_not_report_message) : errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void onBlockClicked(View targetView) {
        final Integer position = (Integer) targetView.getTag();
        // Refuses a second block while one is pending for this row; otherwise asks for
        // confirmation first.
        if (mAdapter.isNetworkActionPending(R.id.bttn_block, position))
            Toast.makeText(getActivity(), R.string.this_user_is_already_being_blocked, Toast.LENGTH_LONG).show();
        else
            showMessageRemovalDialog(getString(R.string.block_user_title),
                    getString(R.string.block_user_long_desc), BlockMode.BLOCK, position);
    }

    private void blockUser(final int position, final AnonymousPostItem anonymousPostItem) {
        // On success the sender is blocked in local relationships and the row closed if open; the
        // message row itself is not deleted here.
        if (!isListViewContentUnchanged(position, anonymousPostItem.getGlobalId())) {
            Toast.makeText(getActivity(), R.string.woops_looks_like_something_changed_please_try_again,
                    Toast.LENGTH_LONG).show();
        } else {
            final long messageId = anonymousPostItem.getGlobalId();
            mAdapter.addPendingNetworkAction(R.id.bttn_block, position);

            ContactRetrofitClient.getInstance().blockUser(anonymousPostItem.getSenderId(),
                    new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            handleMessageOptionNetworkResponse(R.id.bttn_block, position,
                                    messageId);
                            clearOpenedRowIfAtPosition(position, messageId);
                            RelationshipHelper.blockContact(anonymousPostItem.getSenderId());
                            Toast.makeText(Application.get(), R.string.user_has_been_blocked,
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage,
                                              JSONObject errorResponse) {
                            handleMessageOptionNetworkResponse(R.id.bttn_block, position,
                                    messageId);
                            if (ActivityUtil.isActivityPresent(getActivity()) &&
                                    statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                                AccountVerificationHelper.showSendEmailVerificationDialog(
                                        getFragmentManager(), null, null);
                            else
                                Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage) ?
                                        Application.get().getString(R.string.error_could_not_block) :
                                        errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    private void showMessageRemovalDialog(String title, String message, final BlockMode
            blockMode, final int position) {
        // The message at position is captured when the dialog is built, and the chosen action
        // later compares against it. Yes runs the mode's action, with reports sent without
        // identity.
        final AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(title);
        dialogFragment.setMessage(message);
        dialogFragment.setPositiveButton(R.string.bttn_yes, (dialog, id) -> {
            switch (blockMode) {
                case HIDE:
                    hideMessage(position, anonymousPostItem);
                    break;
                case REPORT:
                    reportMessage(position, anonymousPostItem, false);
                    break;
                case BLOCK:
                    blockUser(position, anonymousPostItem);
                    break;
            }
        });

        TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // Only the channel creator with strict mode on gets a neutral button that reports with
        // identity.
        if (blockMode == BlockMode.REPORT && tempChannel.mCreatorId == mEntity.getGlobalId() &&
                tempChannel.isStrictModeEnabled())
            dialogFragment.setNeutralButton(R.string.request_identity_title,
                    (dialogInterface, i) -> reportMessage(position, anonymousPostItem, true));

        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        showDialogFragment(dialogFragment, "MessageRemovalDialog");
    }

    public void onAddContactClicked(View targetView) {
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(targetView);
        // Contact entry opens only if the sender's flag has bit 8 or 0x10 set.
        if ((anonymousPostItem.getTheirFlag() & 8) > 0 ||
                (anonymousPostItem.getTheirFlag() & 0x10) > 0)
            launchEnterContactInfoActivity(targetView);
        else
            // We don't have the contact's info
            Toast.makeText(getActivity(),
                    R.string.this_user_must_reveal_their_phone_number_or_email_before_you_can_add_them,
                    Toast.LENGTH_LONG).show();
    }

    public void onTrashClicked(View targetView) {
        // A pending delete blocks repeats. Transferred messages need confirmation and a server
        // delete; messages never transferred are only removed locally.
        final Integer position = (Integer) targetView.getTag();
        if (mAdapter.isNetworkActionPending(R.id.bttn_delete, position)) {
            Toast.makeText(getActivity(), R.string.this_message_is_already_being_deleted, Toast.LENGTH_LONG).show();
            return;
        }

        AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
        if (anonymousPostItem.isTransferred())
            showDeleteConfirmationDialog(position);
        else
            removeMessage(position, anonymousPostItem.getGlobalId());
    }

    private void showDeleteConfirmationDialog(final int position) {
        final AnonymousPostItem anonymousPostItem = mAdapter.retrieveAnonymousPostItem(position);
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.delete_message_title));
        dialogFragment.setMessage(getString(R.string.delete_message_desc));
        dialogFragment.setPositiveButton(R.string.bttn_yes, (dialog, id) -> deleteMessageServerSide(
                position, anonymousPostItem));
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        showDialogFragment(dialogFragment, "DeleteMessageConfirmation");
    }

    private void deleteMessageServerSide(final int position, final AnonymousPostItem anonymousPostItem) {
        // After a successful server delete the row is removed locally and the chatroom is notified
        // with the message, channel and place.
        if (!isListViewContentUnchanged(position, anonymousPostItem.getGlobalId()))
            Toast.makeText(getActivity(), R.string.woops_looks_like_something_changed_please_try_again,
                    Toast.LENGTH_LONG).show();
        else {
            final long messageId = anonymousPostItem.getGlobalId();
            mAdapter.addPendingNetworkAction(R.id.bttn_delete, position);

            CommunicationRetrofitClient.getInstance().deleteMessage(messageId, anonymousPostItem
                    .getChannelId(), new RetrofitResponseHandlers.JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject fullResponse) {
                    handleMessageOptionNetworkResponse(R.id.bttn_delete, position, messageId);
                    removeMessage(position, messageId);
                    NotificationRetrofitClient.getInstance().notifyChatroomOfDeletedMessage(messageId,
                            anonymousPostItem.getChannelId(), new TempCheckIn(anonymousPostItem.getPlaceId(),
                                    anonymousPostItem.getPlaceType()));
                }

                @Override
                public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                    handleMessageOptionNetworkResponse(R.id.bttn_delete, position, messageId);
                    if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                        AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                                null, null);
                    else
                        Toast.makeText(Application.get(), R.string.error_message_delete, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void onIgnoreRevealClicked(View targetView) {
        // Deletes the reveal message for this entity on the server and, on success, locally; a
        // pending ignore for the row blocks repeats.
        int position = (int) targetView.getTag();
        final AnonymousPostItem postItem = mAdapter.retrieveAnonymousPostItem(position);
        if (mAdapter.isNetworkActionPending(R.id.ignore, position))
            Toast.makeText(getActivity(), R.string.this_message_is_already_being_ignored, Toast.LENGTH_LONG).show();
        else {
            mAdapter.addPendingNetworkAction(R.id.ignore, position);
            final long messageId = postItem.getGlobalId();
            CommunicationRetrofitClient.getInstance().deleteRevealMessage(mEntity.getGlobalId(),
                    messageId, new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject fullResponse) {
                            handleMessageOptionNetworkResponse(R.id.ignore, position, messageId);
                            removeMessage(position, messageId);
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                            handleMessageOptionNetworkResponse(R.id.ignore, position, messageId);
                            if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                                AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                            else
                                Toast.makeText(Application.get(), R.string.error_message_ignore, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    // region Database Calls
    private void removeMessage(int position, long messageId) {
        // Closes the row if it is open on this message, then deletes the message by global id in a
        // background task with table notification enabled.
        clearOpenedRowIfAtPosition(position, messageId);
        QueryTask.build(() -> AnonymousPostItemQueries.Delete.deleteByGlobalIds(Collections.singleton(messageId))).async(true)
                .notifyTables(true).run();
    }
    // endregion

    // region Utils
    private void handleMessageOptionNetworkResponse(int bttnId, int position, long messageId) {
        // Clears the pending mark for bttnId only when the row still holds the same message; if
        // the list shifted, the mark is left in place.
        if (isListViewContentUnchanged(position, messageId))
            mAdapter.removePendingNetworkAction(bttnId, position);
    }

    private boolean isListViewContentUnchanged(int position, long messageId) {
        // True when position is inside the adapter and still holds messageId; e.g. after a reload
        // inserts two rows above, position 5 holds another message and this returns false.
        return position < mAdapter.getCount() && messageId == mAdapter.retrieveAnonymousPostItem(position).getGlobalId();
    }

    private void clearOpenedRowIfAtPosition(int position, long messageId) {
        // Clears the open row only if it belongs to this message at this position.
        if (isListViewContentUnchanged(position, messageId) && mAdapter.getOpenedRowId() ==
                messageId)
            mAdapter.clearOpenedRow();
    }

    private void launchEnterContactInfoActivity(View viewWithPostItemTag) {
        // Pre-fills the contact screen. Type 0 passes the phone number if present, else the email;
        // otherwise bit 8 with a non-empty phone number passes it, then bit 0x10 with a non-empty
        // email, checked in that order. If none applies the screen opens without prefill.
        AnonymousPostItem anonymousPostItem = getMessageAssociatedWithView(viewWithPostItemTag);
        Intent intent = new Intent(getActivity(), EnterContactInfoDialogActivity.class);

        if (anonymousPostItem.getMessageType() == 0)
            // Determine whether the sender is trying to share email or phone number
            intent.putExtra(!TextUtils.isEmpty(anonymousPostItem.getPhoneNumber()) ? "com.jalmetor.mask.EXTRA_PHONE_NUMBER" : "com.jalmetor.mask.EXTRA_EMAIL",
                    TextUtils.isEmpty(anonymousPostItem.getPhoneNumber()) ? anonymousPostItem.getEmail() : anonymousPostItem.getPhoneNumber());
        else if ((anonymousPostItem.getMessageType() & 8) > 0 && !TextUtils.isEmpty(anonymousPostItem.getPhoneNumber()))
            intent.putExtra("com.jalmetor.mask.EXTRA_PHONE_NUMBER", anonymousPostItem.getPhoneNumber());
        else if ((anonymousPostItem.getMessageType() & 0x10) > 0 && !TextUtils.isEmpty(anonymousPostItem.getEmail()))
            intent.putExtra("com.jalmetor.mask.EXTRA_EMAIL", anonymousPostItem.getEmail());

        startActivity(intent);
    }

    private void showFirstMessageDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.your_first_message_title));
        // The message ends with a fixed escaped character appended to the string resource.
        dialogFragment.setMessage(getString(R.string.your_first_message_content) + "\ud83d\ude0e");
        dialogFragment.setNegativeButton(R.string.bttn_ok, null);
        showDialogFragment(dialogFragment, "FirstMessageDialog");
    }

    private void showDialogFragment(DialogFragment dialogFragment, String tag) {
        // The tag is recorded before showing so dismissAllDialogs can find the dialog later.
        mVisibleDialogFragmentTags.add(tag);
        dialogFragment.show(getChildFragmentManager(), tag);
    }

    private void dismissAllDialogs() {
        // Dismisses each recorded dialog still held by the child fragment manager, allowing state
        // loss so it can run after state is saved, then forgets all tags.
        for (String dialogFragmentTag : mVisibleDialogFragmentTags) {
            Fragment dialogFragment = getChildFragmentManager().findFragmentByTag(dialogFragmentTag);
            if (dialogFragment instanceof DialogFragment)
                ((DialogFragment) dialogFragment).dismissAllowingStateLoss();
        }
        mVisibleDialogFragmentTags.clear();
    }

    public AnonymousPostItem getMessageAssociatedWithView(View messageContainer) {
        // Views in a row carry their adapter position as tag.
        int position = (int) messageContainer.getTag();
        return mAdapter.retrieveAnonymousPostItem(position);
    }

    public ChannelMessageAdapter.ViewHolder getViewHolderAssociatedWithView(View messageContainer) {
        int position = (int) messageContainer.getTag();
        return getViewHolderAssociatedWithPosition(position);
    }

    private ChannelMessageAdapter.ViewHolder getViewHolderAssociatedWithPosition(int position) {
        // Converts the adapter position to a list position by adding header views, then returns
        // the on-screen row's holder, or null when the row is not visible. E.g. one header and
        // position 3 give list position 4; with list positions 2 to 8 visible this returns child
        // 2.
        position = (position + mListView.getHeaderViewsCount());
        int firstVisibleItemPosition = mListView.getFirstVisiblePosition();
        int lastVisibleItemPosition = mListView.getLastVisiblePosition();
        if (position >= firstVisibleItemPosition && position <= lastVisibleItemPosition)
            return (ChannelMessageAdapter.ViewHolder) mListView.getChildAt(position - firstVisibleItemPosition).getTag();
        return null;

    }

    private TempAnonymousEntity createTempAnonymousEntityFromPostItem(AnonymousPostItem
                                                                              postItem) {
        // Builds the entity handed to profile and reveal dialogs from the message's cached sender
        // data.
        TempAnonymousEntity tempAnonymousEntity = new TempAnonymousEntity(postItem.getSenderId(), postItem.getUserFriendlySenderName(false), ((int) postItem.getEntityType()), postItem.getImageUrl());
        tempAnonymousEntity.mPlaceId = postItem.getPlaceId();
        tempAnonymousEntity.mPlaceType = postItem.getPlaceType();
        // Expertise is attached only when the message has one, with -1 and an empty string for its
        // remaining fields.
        if (postItem.hasExpertise())
            tempAnonymousEntity.mExpertise = new TempExpertise(postItem.getExpertiseId(), postItem.getExpertiseName(), -1, "");
        tempAnonymousEntity.mMyRelationshipState = postItem.getMyRelationshipState();
        tempAnonymousEntity.mTheirRelationshipState = postItem.getTheirRelationshipState();
        tempAnonymousEntity.mMyFlag = postItem.getMyFlag();
        tempAnonymousEntity.mTheirFlag = postItem.getTheirFlag();
        // A business place whose id equals the sender id counts as an existing relationship;
        // otherwise the message's personal relationship flag decides.
        tempAnonymousEntity.mRelationshipExists = postItem.getPlaceType().equals("BUSINESS")
                && postItem.getSenderId() == postItem.getPlaceId() ? true :
                postItem.doesPersonalRelationshipExist();
        return tempAnonymousEntity;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Framework
    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void prepareScene(WalkthroughCoordinator handler, int scene) {
        // Scene 4 is ready once rows exist. Scenes 5 and 6 are ready when the open row id is -1 or
        // -2 respectively; otherwise row 0 opens toward the left or row 1 toward the right, and
        // the end of that animation reports the scene. Other scenes are ignored.
        switch (scene) {
            case 4:
                if (mAdapter != null && mAdapter.getCount() > 0)
                    WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP,
                            scene);
                break;
            case 5:
                if (mAdapter.getOpenedRowId() == -1L)
                    WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP,
                            scene);
                else
                    onChatRowClicked(getViewHolderAssociatedWithPosition(0).mRow, View.FOCUS_LEFT);
                break;
            case 6:
                if (mAdapter.getOpenedRowId() == -2L)
                    WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP,
                            scene);
                else
                    onChatRowClicked(getViewHolderAssociatedWithPosition(1).mRow, View.FOCUS_RIGHT);
                break;
        }
    }

    /**
     * Scene 4 highlights the full-width strip below the list whose height is the list's bottom
     * margin; scenes 5 and 6 highlight the reveal button of row 0 and the report button of row 1
     * in window coordinates. Other scenes return null.
     */
    @Override
    public Rect findHighlightedArea(WalkthroughCoordinator walkthroughCoordinator, int scene) {
        int[] consumableNumbers = new int[2];
        switch (scene) {
            case 4:
                mListView.getLocationInWindow(consumableNumbers);
                // Window Y of the list's bottom edge: its top plus its height.
                int startingY = consumableNumbers[1] + mListView.getHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
                return new Rect(0, startingY, getView().getWidth(), startingY + lp.bottomMargin);
            case 5:
                View optionReveal = getViewHolderAssociatedWithPosition(0).
                        getMessageOptions().findViewById(R.id.bttn_reveal);
                optionReveal.getLocationInWindow(consumableNumbers);
                return new Rect(consumableNumbers[0], consumableNumbers[1], consumableNumbers[0] +
                        optionReveal.getWidth(), consumableNumbers[1] + optionReveal.getHeight());
            case 6:
                View optionReport = getViewHolderAssociatedWithPosition(1).
                        getMessageOptions().findViewById(R.id.bttn_report);
                optionReport.getLocationInWindow(consumableNumbers);
                return new Rect(consumableNumbers[0], consumableNumbers[1], consumableNumbers[0] +
                        optionReport.getWidth(), consumableNumbers[1] + optionReport.getHeight());
            default:
                return null;
        }
    }
    //endregion

    //region Item Click Listeners
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Item Click Listeners
    //////////////////////////////////////////////////////////////////////////////////////////////
    private View.OnClickListener mLocationChatListSubItemClickListener = view -> {
        // shouldClose stays true only for expand, copy, link, share, reveal and add contact.
        boolean shouldClose = true;
        switch (view.getId()) {
            case R.id.row:
                shouldClose = false;
                onChatRowClicked(view, View.FOCUS_LEFT);
                break;
            case R.id.image_overlay:
                shouldClose = false;
                onMessageSenderImageClicked(view);
                break;
            case R.id.ref_message_container:
                shouldClose = false;
                onReferenceMessageClicked(view);
                break;
            case R.id.website_content:
                shouldClose = false;
                onWebsiteContentClicked(view);
                break;
            case R.id.heart:
                shouldClose = false;
                onHeartClicked(view);
                break;
            case R.id.bttn_expand:
                onExpandClicked(view);
                break;
            case R.id.bttn_copy:
                onCopyClicked(view);
                break;
            case R.id.bttn_link:
                onLinkClicked(view);
                break;
            case R.id.bttn_share:
                onShareClicked(view);
                break;
            case R.id.bttn_reveal:
                onRevealClicked(view);
                break;
            case R.id.bttn_reply:
                shouldClose = false;
                onReplyClicked(view);
                break;
            case R.id.bttn_chat:
                shouldClose = false;
                onChatClicked(view);
                break;
            case R.id.bttn_hide:
                shouldClose = false;
                onHideClicked(view);
                break;
            case R.id.bttn_report:
                shouldClose = false;
                onReportClicked(view);
                break;
            case R.id.bttn_block:
                shouldClose = false;
                onBlockClicked(view);
                break;
            case R.id.bttn_delete:
                shouldClose = false;
                onTrashClicked(view);
                break;
            case R.id.bttn_add:
                onAddContactClicked(view);
                break;
            case R.id.bttn_video_transfer_cancel:
                shouldClose = false;
                onVideoTransferCancelClicked(view);
                break;
            case R.id.attachment:
                shouldClose = false;
                onAttachmentClicked(view);
                break;
            case R.id.bttn_gif:
                shouldClose = false;
                onStartGifClicked(view);
                break;
            case R.id.bttn_play:
                shouldClose = false;
                onPlayAttachmentClicked(view);
                break;
            case R.id.reciprocate:
                shouldClose = false;
                onReciprocateClicked(view);
                break;
            case R.id.ignore:
                shouldClose = false;
                onIgnoreRevealClicked(view);
                break;
            // Both retry ids share the same resend handler.
            case R.id.bttn_retry:
            case R.id.retry:
                shouldClose = false;
                onRetryClicked(view);
                break;
            default:
                shouldClose = false;
                break;
        }
        //Close the opened row's message options if the click came from that row
        if (shouldClose && (int) view.getTag() == mAdapter.getOpenedRowPosition())
            closeOpenedRow();
    };

    private View.OnLongClickListener mLocationChatListSubItemLongClickListener = view -> {
        // Long press is consumed without action in a private message; elsewhere it mentions the
        // sender, or shows an error outside an appropriate location chat. Returning true in every
        // case keeps a click from following.
        if (ChatroomChannelCoordinator.getInstance().isPrivateMessageSelected())
            return true;
        
        if (PlaceHelper.isLocationChatAppropriate(mCurrentCheckIn))
            onMentionClicked(view);
        else
            Toast.makeText(getActivity(), R.string.error_must_be_in_a_chatroom_to_reply,
                    Toast.LENGTH_LONG).show();
        return true;
    };
    //endregion
    
    
    private enum BlockMode {
        /**
         * Action run by the yes button of showMessageRemovalDialog.
         */
        BLOCK, HIDE, REPORT
    }

    @Override
    protected boolean canLaunchPictureInPictureVideoPlayer() {
        // Allows the picture-in-picture video player from this screen.
        return true;
    }

    @Override
    public void handleTopicMessage(String topic, JSONObject message) {
        // optLong yields 0 when entity_id is absent, so messages without a positive id, and this
        // entity's own messages, are ignored.
        long entityId = message.optLong("entity_id");
        if (entityId <= 0 || entityId == mEntity.getGlobalId())
            return;

        // The topic suffix picks the handler; for new messages and read receipts the topic must
        // also start with the selected channel's base URI, so signals for a channel left meanwhile
        // are dropped.
        if (topic.endsWith('/' + MqttTopic.Path.TYPING.getName())) {
            if (message.optBoolean("typing")) {
                // Typing entities are cached in the monitor; an unknown one is looked up among
                // checked-in subscribers of the selected channel and dropped if not found.
                TempAnonymousEntity tempAnonymousEntity = mTypingMonitor.getEntity(entityId);
                if (tempAnonymousEntity == null) {
                    List<ChatParticipant> participantList = ChannelSubscription.findCheckedInSubscribers(
                            ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId,
                            Collections.singletonList(entityId), "name");
                    if (!participantList.isEmpty())
                        tempAnonymousEntity = new TempAnonymousEntity(participantList.get(0));
                }
                if (tempAnonymousEntity != null)
                    mTypingMonitor.addEntity(tempAnonymousEntity, message.optLong("timestamp"));
            } else {
                // A typing value of false removes the entity at once.
                mTypingMonitor.removeEntity(entityId);
            }
        } else if (topic.endsWith('/' + MqttTopic.Path.NEW_MESSAGE.getName())){
            TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            MqttTopic mqttTopic = MqttTopic.Path.NEW_MESSAGE.buildUpon()
                    .setTempChannel(tempChannel).build();
            if (topic.startsWith(mqttTopic.getBaseUri())) {
                // Force load latest messages
                Map<String, Object> payload = new HashMap<>();
                // Requests both messages and participants for the channel's place and id.
                payload.put("update_type", ChatroomContentCoordinator.UPDATE_MESSAGE | ChatroomContentCoordinator.UPDATE_PARTICIPANT);
                payload.put("checkin_identifier",
                        tempChannel.getPlaceIdentifier());
                payload.put("channel_id", tempChannel.mId);
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null,
                        Constants.MSG_REFRESH_CHAT, payload));
            }
        } else if (topic.endsWith('/' + MqttTopic.Path.READ_RECEIPT.getName())){
            TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            MqttTopic mqttTopic = MqttTopic.Path.READ_RECEIPT.buildUpon()
                    .setTempChannel(tempChannel).build();
            if (topic.startsWith(mqttTopic.getBaseUri())) {
                // Request a content update for the channel's read receipts
                Map<String, Object> payload = new HashMap<>();
                // Read receipts only need participant data refreshed.
                payload.put("update_type", ChatroomContentCoordinator.UPDATE_PARTICIPANT);
                payload.put("checkin_identifier",
                        tempChannel.getPlaceIdentifier());
                payload.put("channel_id", tempChannel.mId);
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null,
                        Constants.MSG_REFRESH_CHAT, payload));
            }
        }
    }

    //region Application Interaction
    @Override
    public void handleMessage(Message msg) {
        // Certain message codes arriving while not resumed are handed back to the message center
        // with deferMessage; everything else is handled at once.
        if (!isResumed() &&
                Arrays.asList(0, 5, 104, 108, 3, 103).contains(msg.what)) {
            // Defer these messages until the fragment is resumed
            ApplicationMessageCenter.getInstance().deferMessage(this, msg);
            return;
        }
        switch (msg.what) {
            case Constants.MSG_ENTITY_CHANGED:
                updateForEntityChange();
                break;
            case Constants.MSG_LOCATION_CHANGED:
                // Location changes matter only while not checked in. The fragment closes if the
                // channel is not real or, being real, is neither inside its nearby box nor
                // worldwide; && binds tighter than ||, so the worldwide test only qualifies the
                // box test.
                if (mCurrentCheckIn == null) {
                    TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
                    boolean isRealLocationChat = ChatroomChannelCoordinator.getInstance().isRealChannel(channel);
                    LatLng currentLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
                    if (!isRealLocationChat ||
                            !MapUtil.isCoordinateWithinBoundingBox(currentLocation,
                                    new LatLngBounds(channel.mNearbyMinLatitude, channel.mNearbyMaxLatitude,
                                            channel.mNearbyMinLongitude, channel.mNearbyMaxLongitude)) &&
                                    !channel.mWorldwide) {
                        mDismissalDelegate.dismissFragment(this);
                        // Only a real channel gets the moved-too-far toast.
                        if (isRealLocationChat)
                            Toast.makeText(Application.get(),
                                    R.string.youve_moved_too_far_away_from_this_channel_to_see_its_messages,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case Constants.MSG_CHANNEL_CHANGE:
                // Ignored while the default channel is selected; otherwise the channel in the
                // message is compared with the selected one to tell a switch from an in-place
                // update.
                if (!ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()) {
                    TempChannel newChannel = (TempChannel) msg.obj;
                    TempChannel oldChannel = ChatroomChannelCoordinator.getInstance()
                            .getSelectedChannel();
                    updateForChannelChange(!newChannel.equals(oldChannel),
                            TempChannel.doNoteworthyChangesExist(oldChannel, newChannel));
                }
                break;
            case Constants.ApplicationMessage.MQTT_CONNECTED:
                // Topics are registered again after an MQTT reconnect.
                monitorChannelTopics();
                break;
            case Constants.MSG_SHOW_VERIFICATION_DIALOG:
                launchPasscodeDialog();
                break;
            case Constants.MSG_FIRST_MESSAGE:
                showFirstMessageDialog();
                break;
            case Constants.ApplicationMessage.VIDEO_COMPRESSION_PROGRESS_UPDATE:
                // Compression progress updates the adapter's transfer views.
                mAdapter.updateTransferSnapshot(((VideoCompressionSnapshot) msg.obj));
                break;
            case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE:
                // Closes the fragment when there is no check-in or it is not an anywhere place,
                // with a toast outside the walkthrough whose text depends on whether a check-in
                // exists.
                if (mCurrentCheckIn == null || !PlaceHelper.isAnywherePlaceIdentifier(
                        mCurrentCheckIn.getIdentifier())) {
                    mDismissalDelegate.dismissFragment(this);
                    if (!WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager
                            .MAIN_TOOLTIP, true))
                        Toast.makeText(Application.get(), mCurrentCheckIn == null ?
                                R.string.youve_been_checked_into_a_different_chatroom :
                                R.string.youve_been_checked_out_of_this_chatroom_are_you_sure_youre_still_there,
                                Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public boolean handleBackButtonPressed() {
        // Back is delegated to the messaging area when attached; otherwise it is not handled here.
        if (mMessagingFragment.isAdded())
            return mMessagingFragment.handleBackButtonPressed();
        return false;
    }
    //endregion

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Loader Callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads on a background thread the paginator's current cursor with new-message metadata
        // attached. While the hint is hidden mLatestMessageTime is 0 and the count is 0; otherwise
        // unseen messages in the selected channel are counted from that date.
        return new CursorLoader(getActivity(), mDbManager, "anonymous_post_item") {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = mListPaginator.getPaginatedCursor();
                Map<String, Object> metadata = new HashMap<>();
                long channelId = ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId;
                metadata.put(KEY_CURSOR_METADATA_NEW_MESSAGES, mLatestMessageTime == 0 ?
                        0 : (int) AnonymousPostItem.retrieveUnseenChannelAnonymousPostItemCount(channelId, mLatestMessageTime));
                return new MetadataInfusedCursor(cursor, metadata);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Row count before the swap, used to detect the first non-empty load.
        int currentItemCount = mAdapter.getCount();

        // The list position is saved before and restored after the swap so rows paged in above
        // keep the visible rows in place.
        mListPaginator.saveListPosition(mListView);
        mAdapter.swapCursor(data);
        mListPaginator.restoreListPosition(mListView);
        mListPaginator.ready();

        // Jumps to the bottom on the first non-empty load or when a channel change asked for it,
        // and hides the hint.
        if ((currentItemCount == 0 && !mAdapter.isEmpty()) || mShouldScrollToBottomAfterLoad) {
            mListView.setSelectionFromTop(mAdapter.getCount(), 0);
            mShouldScrollToBottomAfterLoad = false;
            mContentScrollListener.hideContentHint();
        } else if (!ListHelper.isLastItemCompletelyVisible(mListView)) {
            // The count from loadInBackground; null or 0 resets the hint counter, any other value
            // shows it.
            Integer newMessageCount = (Integer) ((MetadataInfusedCursor) data)
                    .getMetadata(KEY_CURSOR_METADATA_NEW_MESSAGES);
            if (newMessageCount == null || newMessageCount == 0)
                mContentScrollListener.resetContentCount();
            else
                mContentScrollListener.showNewContent(newMessageCount);
        }
        // Re-enables the list, updates the empty view and hides the progress indicator once data
        // has arrived.
        setListEnabled(true);
        configureEmptyView(false);
        mProgressBar.setVisibility(View.GONE);

        // During the walkthrough, scene 4 is reported ready with a 250 delay.
        if (WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP))
            WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP, 4, 250);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor and any open row, and re-enables the list.
        mAdapter.swapCursor(null);
        mAdapter.clearOpenedRow();
        setListEnabled(true);
    }
}
