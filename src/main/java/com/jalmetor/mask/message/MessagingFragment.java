/*
 * Runs the message compose bar of a chat screen: a text field with @-recipient and channel-mention
 * autocomplete, up to ten media attachments shown in a paged preview, an optional quoted reference
 * message, and a send path. Autocomplete lookups query the local database on the application
 * executor and post their results back to the main looper, where stale results are dropped. Drafts
 * are saved when the view is destroyed and restored, together with pending message parts, when
 * view state is restored. Sending first checks the place and direct-message rules, snapshots the
 * composed content, resets the UI, then posts each message from the executor. Typing state and new
 * messages are published over MQTT, and channel-change and reply messages arrive through the
 * application message center.
 */
package com.jalmetor.mask.message;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.widgets.IgnorableTextWatcher;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.FileUtil;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChannelSubscription;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.fragments.BaseFragment;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.glide.GlideRequest;
import com.jalmetor.mask.guide.TooltipHighlightCoordinator;
import com.jalmetor.mask.guide.highlights.FeatureHighlight;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.media.video.VideoTrimmerActivity;
import com.jalmetor.mask.message.searcher.ChannelSearcher;
import com.jalmetor.mask.message.searcher.RecipientSearcher;
import com.jalmetor.mask.message.searcher.SearchableLabel;
import com.jalmetor.mask.message.searcher.TextSearcher;
import com.jalmetor.mask.message.searcher.TextSearcherSynchronizer;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.CommunicationRetrofitClient;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.net.mqtt.MqttManager;
import com.jalmetor.mask.net.mqtt.MqttTopic;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.search.SearchAdapters;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.media.MediaUtil;
import com.jalmetor.mask.views.WalkthroughTooltip;
import com.jalmetor.mask.widgets.RequestListenerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registered with ApplicationMessageCenter at the end of onActivityCreated and removed in
 * onDestroy, so handleMessage only runs between those two points; handleBackButtonPressed lets a
 * visible media selector consume the back press before the host does.
 */
public class MessagingFragment extends BaseFragment
                               implements ApplicationMessageHandler, BackButtonInterceptor {

    /**
     * Called from a layout-change listener on the message area with the old and new pixel heights,
     * taken as bottom minus top, on every layout pass, even when the height has not changed.
     */
    public interface MessageFieldHeightChangeListener {
        void onHeightChanged(int oldHeight, int newHeight);
    }

    /**
     * Drives the channel-mention dropdown: when the channel searcher reports a label, it makes
     * that searcher the active one, points the shared field at the channel adapter and runs a
     * background lookup. It works in tandem with RecipientSearchListener, and the synchronizer's
     * active searcher decides whose late results may still touch the dropdown.
     */
    private class ChannelSearchListener implements TextSearcher.SearchListener {

        /**
         * Cleared by refreshForChannelChange for "anywhere" places; while false, onLabelStarted
         * and onSearchStart do nothing, but onSearchEnd and the ignore relay still run.
         */
        private boolean mSearchEnabled = true;

        @Override
        public void onLabelStarted(int mentionStart, int currentLabelEnd) {
            if (!mSearchEnabled)
                return;

            // The channel searcher takes ownership first; the recipient searcher then resolves its
            // own label over the range mentionStart to currentLabelEnd and drops its current
            // label, so any recipient results still in flight fail the active-searcher check and
            // are discarded.
            mSearcherSynchronizer.setActiveTextSearcher(mChannelSearcher);
            mRecipientSearcher.handleLabelOverlap(mentionStart, currentLabelEnd);
            mRecipientSearcher.clearCurrentLabel();
        }

        @Override
        public void onSearchStart(String query) {
            if (!mSearchEnabled)
                return;

            // The adapter and click listener are swapped only on the first search after the other
            // searcher was active, not on every keystroke of the same label.
            if (mMessageField.getAdapter() != mChannelAdapter) {
                mSearcherSynchronizer.setActiveTextSearcher(mChannelSearcher);

                mMessageField.setAdapter(mChannelAdapter);
                mChannelSearcher.applyItemClickListener();
                mRecipientSearcher.clearCurrentLabel();
            }

            // The local lookup always runs, even for an empty query right after the prefix is
            // typed; the server search is only sent once at least one character follows the
            // prefix.
            performChannelSearch(query);

            if (!TextUtils.isEmpty(query)) {
                ChannelRetrofitClient.getInstance().searchChannels(query, false, 1, mCurrentCheckIn, null);
            }
        }

        @Override
        public void onSearchEnd() {
            // Only closes the dropdown while the channel searcher is active, so ending a channel
            // label never hides a recipient dropdown that has taken over.
            if (mSearcherSynchronizer.isActiveTextSearcher(mChannelSearcher))
                mMessageField.dismissDropDown();
        }

        /**
         * Each listener forwards an ignore on its own searcher to the other searcher with false,
         * so an edit that one searcher has been told to skip is also passed on to its counterpart.
         */
        @Override
        public void onTextChangeIgnoreIncremented() {
            mRecipientSearcher.ignoreTextChange(false);
        }

        public void setSearchEnabled(boolean searchEnabled) {
            mSearchEnabled = searchEnabled;
        }

        /**
         * Fills the TextView inside the empty view set in configureMessagingArea; an empty query
         * picks the "nothing to mention" string, a typed query the "no channel by that name"
         * string, each prefixed by its own emoji.
         */
        private void createAppropriateEmptyMessage(boolean queryIsEmpty) {
            String emoji = queryIsEmpty ? "\uD83D\uDE15" : "\uD83E\uDD14";
            String message = queryIsEmpty ? getString(R.string.no_channels_available_to_mention)
                    : getString(R.string.no_channel_exists_with_that_name);
            TextView emptyView = mMessageField.getEmptyView().findViewById(R.id.content);
            emptyView.setText(String.format("%s %s", emoji, message));
        }

        /**
         * Runs findMatchingChannels at background priority on the shared executor and posts the
         * list to the main looper. Because results can arrive out of order, the posted block
         * checks that the channel searcher is still active and that its current query still
         * matches the searched query (ignoring case), so a slow result for "#ab" cannot overwrite
         * the list for "#abc". Any exception on the background side is swallowed, leaving the
         * dropdown as it was.
         */
        private void performChannelSearch(final String query) {
            Application.get().getExecutorService().execute(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                try {
                    final List<TempChannel> cursor = findMatchingChannels(query);
                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        synchronized (MessagingFragment.this) {
                            if (!mSearcherSynchronizer.isActiveTextSearcher(mChannelSearcher))
                                return;

                            // Four outcomes: the label is gone, so close; nothing shown, nothing
                            // found and a non-empty query, so close; nothing found but rows were
                            // showing or the query is empty, so try to finalize and otherwise show
                            // the empty message; matches found, so store them and refresh.
                            // Example: "#ab" had 3 rows and "#abz" finds 0, so the third branch
                            // runs.
                            if (mChannelSearcher.isCurrentLabelNull()) {
                                mMessageField.dismissDropDown();
                            } else if (mChannelSearcher.getCurrentQuery().equalsIgnoreCase(query)) {
                                if (mChannelAdapter.getCount() == 0 && cursor.isEmpty() && query.length() > 0) {
                                    mMessageField.dismissDropDown();
                                } else if (cursor.isEmpty()) {
                                    // finalizeIfPossible returning true means the searcher settled
                                    // the label on its own, so no empty-state row is needed and
                                    // the dropdown closes.
                                    if (mChannelSearcher.finalizeIfPossible()) {
                                        mMessageField.dismissDropDown();
                                    } else {
                                        createAppropriateEmptyMessage(TextUtils.isEmpty(query));
                                        mChannelAdapter.refreshList(cursor);
                                    }
                                } else {
                                    // The matches are handed to the searcher before the adapter
                                    // refreshes, so the searcher holds the same list the user is
                                    // looking at.
                                    mChannelSearcher.setPotentialMatchesForCurrentLabel(cursor);
                                    mChannelAdapter.refreshList(cursor);
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {}
            });
        }

        /**
         * Reads at most 15 mentionable channels for the current check-in and wraps each row as a
         * Channel, then as a TempChannel; an empty cursor returns an empty list. The cursor is
         * closed on both return paths, but not if a row constructor throws.
         */
        private List<TempChannel> findMatchingChannels(String query) {
            List<TempChannel> channels = new ArrayList<>();
            Cursor cursor = Channel.getMentionableChannelsCursor(query, mCurrentCheckIn, 15);
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                cursor.close();
                return channels;
            } else {
                while (!cursor.isAfterLast()) {
                    // Each row is read at the cursor's current position before moveToNext, so the
                    // loop visits each row exactly once until isAfterLast.
                    channels.add(new TempChannel(new Channel(DatabaseManager.getInstance(), cursor, false)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return channels;
        }

    }

    /**
     * Mirror of ChannelSearchListener for @-recipients, with two differences: it does nothing in
     * private messaging channels, where the recipient comes from the channel itself, and it only
     * searches locally.
     */
    private class RecipientSearchListener implements TextSearcher.SearchListener {

        private boolean mSearchEnabled = true;

        @Override
        public void onLabelStarted(int mentionStart, int currentLabelEnd) {
            // In a private messaging channel the ampersat button is hidden by
            // configureForChannelChange, and this guard also ignores an @ typed by hand.
            if (!mSearchEnabled || mCurrentChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING)
                return;

            mSearcherSynchronizer.setActiveTextSearcher(mRecipientSearcher);
            mChannelSearcher.handleLabelOverlap(mentionStart, currentLabelEnd);
            mChannelSearcher.clearCurrentLabel();
        }

        @Override
        public void onSearchStart(String query) {
            if (!mSearchEnabled || mCurrentChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING)
                return;

            // Same one-time adapter swap as in the channel listener; the channel searcher's label
            // is cleared so its late results are dropped.
            if (mMessageField.getAdapter() != mRecipientAdapter) {
                mSearcherSynchronizer.setActiveTextSearcher(mRecipientSearcher);

                mMessageField.setAdapter(mRecipientAdapter);
                mRecipientSearcher.applyItemClickListener();
                mChannelSearcher.clearCurrentLabel();
            }

            performRecipientSearch(query);
        }

        @Override
        public void onSearchEnd() {
            if (mSearcherSynchronizer.isActiveTextSearcher(mRecipientSearcher))
                mMessageField.dismissDropDown();
        }

        @Override
        public void onTextChangeIgnoreIncremented() {
            mChannelSearcher.ignoreTextChange(false);
        }

        public void setSearchEnabled(boolean searchEnabled) {
            mSearchEnabled = searchEnabled;
        }

        /**
         * Picks one of four strings: for "anywhere" places the wording is about friends in a group
         * chat, otherwise about people in the channel, each split by whether anything was typed
         * after the prefix.
         */
        private void createAppropriateEmptyMessage(boolean queryIsEmpty) {
            String emoji = queryIsEmpty ? "\uD83D\uDE15" : "\uD83E\uDD14";
            String message = PlaceHelper.isAnywherePlaceIdentifier(mCurrentCheckIn.getIdentifier())
                    ? getString(queryIsEmpty ? R.string.no_other_friends_in_this_group_chat
                                             : R.string.no_friend_in_here_has_that_name)
                    : getString(queryIsEmpty ? R.string.youre_the_only_one_in_this_channel
                                             : R.string.no_one_in_this_channel_has_that_name);
            TextView emptyView = mMessageField.getEmptyView().findViewById(R.id.content);
            emptyView.setText(String.format("%s %s", emoji, message));
        }

        /**
         * Same background query and main-thread staleness checks as performChannelSearch, applied
         * to the recipient searcher and adapter.
         */
        private void performRecipientSearch(final String query) {
            Application.get().getExecutorService().execute(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                try {
                    final List<TempAnonymousEntity> cursor = findMatchingEntities(query);
                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        synchronized (MessagingFragment.this) {
                            if (!mSearcherSynchronizer.isActiveTextSearcher(mRecipientSearcher))
                                return;

                            if (mRecipientSearcher.isCurrentLabelNull()) {
                                mMessageField.dismissDropDown();
                            } else if (mRecipientSearcher.getCurrentQuery().equalsIgnoreCase(query)) {
                                if (mRecipientAdapter.getCount() == 0 && cursor.isEmpty() && query.length() > 0) {
                                    mMessageField.dismissDropDown();
                                } else if (cursor.isEmpty()) {
                                    if (mRecipientSearcher.finalizeIfPossible()) {
                                        mMessageField.dismissDropDown();
                                    } else {
                                        createAppropriateEmptyMessage(TextUtils.isEmpty(query));
                                        mRecipientAdapter.refreshList(cursor);
                                    }
                                } else {
                                    mRecipientSearcher.setPotentialMatchesForCurrentLabel(cursor);
                                    mRecipientAdapter.refreshList(cursor);
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {}
            });
        }

        /**
         * Asks ChannelSubscription for up to 15 subscriptions matching the query in the current
         * check-in and channel, passing whether the place is "anywhere", and wraps each row as a
         * ChatParticipant, then as a TempAnonymousEntity. The cursor is closed on both return
         * paths.
         */
        private List<TempAnonymousEntity> findMatchingEntities(String query) {
            List<TempAnonymousEntity> entities = new ArrayList<>();
            Cursor cursor = ChannelSubscription.findMatchingSubscriptions(
                                                    query,
                                                    true,
                                                    false,
                                                    false,
                                                    PlaceHelper.isAnywherePlaceIdentifier(mCurrentCheckIn.getIdentifier()),
                                                    mCurrentCheckIn,
                                                    mCurrentChannel,
                                                    15);
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                cursor.close();
                return entities;
            } else {
                while (!cursor.isAfterLast()) {
                    entities.add(new TempAnonymousEntity(new ChatParticipant(DatabaseManager.getInstance(), cursor, false)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return entities;
        }

    }

    /**
     * Positions the video-attachment walkthrough tooltip so that its bottom arrow points at the
     * camera button, using the button's window coordinates.
     */
    private class VideoAttachmentTooltipHighlightDelegate implements TooltipHighlightCoordinator.TooltipHighlightDelegate {

        @Override
        public TooltipHighlightCoordinator.TooltipLayoutInfo getTooltipLayoutInfo(WalkthroughTooltip tooltip) {
            TooltipHighlightCoordinator.TooltipLayoutInfo layoutInfo = new TooltipHighlightCoordinator.TooltipLayoutInfo();
            // The tooltip is laid out at a fixed 250dp width, and the same width is passed to
            // getContentHeight when the pivot is computed.
            layoutInfo.mDesiredWidth = (int) Util.dpToPx(250);

            int[] cameraButtonLocation = new int[2];
            mCameraButton.getLocationInWindow(cameraButtonLocation);
            Rect cameraButtonHitRect = new Rect(cameraButtonLocation[0],
                                                cameraButtonLocation[1],
                                                cameraButtonLocation[0] + mCameraButton.getWidth(),
                                                cameraButtonLocation[1] + mCameraButton.getHeight());

            // The arrow offset is measured from the tooltip's left edge, which sits 10dp in from
            // the window edge because of mMarginRect, hence the extra 10dp subtraction. Example at
            // 3x density: button centerX 300px, arrow 40px wide, 10dp = 30px, offset = 300 - 20 -
            // 30 = 250, so the arrow's centre lands at 30 + 250 + 20 = 300px.
            layoutInfo.mArrowOffset = cameraButtonHitRect.centerX() - tooltip.getArrowBottom().getWidth() / 2 - (int) Util.dpToPx(10);
            // The top margin is the button's top edge in window coordinates, which the coordinator
            // uses as the line the tooltip sits above.
            layoutInfo.mMarginRect = new Rect((int) Util.dpToPx(10), cameraButtonHitRect.top, 0, 0);
            // The pivot is the arrow's tip, horizontally at the arrow centre and vertically at
            // content height plus arrow height, so any scale animation grows out of the arrow.
            layoutInfo.mPivot = new Point(layoutInfo.mArrowOffset + tooltip.getArrowBottom().getWidth() / 2,
                                          tooltip.getContentHeight(layoutInfo.mDesiredWidth) + tooltip.getArrowBottom().getHeight());
            return layoutInfo;
        }

        @Override
        public void markTooltipAsShown() {
            // Written with apply(), so the preference is saved asynchronously and the call does
            // not block the main thread.
            Application.get().getPreferences().edit().putBoolean("send_video_tooltip_shown", true).apply();
        }

    }

    /**
     * View references bound in onCreateView; they are only valid between onCreateView and
     * onDestroyView.
     */
    View mRoot;
    View mMessageArea;
    MessagingEditText mMessageField;
    TextView mCharacterCounter;

    View mCameraButton;
    View mAmpersatButton;
    View mCancelButton;
    ImageView mSendButton;

    View mReferenceMessageContainer;
    View mReferenceMessageContentArea;
    ImageView mReferenceMessageAttachment;
    View mReferenceMessageVideoIcon;
    TypefacedTextView mReferenceMessageSenderName;
    TypefacedTextView mReferenceMessageContent;
    TempAnonymousPostItem mReferenceMessage;

    /**
     * Cached in onCreate; the search helpers and draft code below still call
     * DatabaseManager.getInstance() directly.
     */
    DatabaseManager mDbManager;

    ImageView mSelectedMediaView;
    View mEditSelectedMediaButton;
    TextView mSelectedMediaDuration;
    View mSelectedMediaProgress;
    View mLeftMediaArrow;
    View mRightMediaArrow;
    TextView mMediaCounter;

    /**
     * Set while the selected-media container slides and cleared in the animation's end callback; a
     * show or hide requested during that time is ignored rather than queued.
     */
    boolean mSelectedMediaAnimationRunning;
    /**
     * Ordered attachments for the next send, created once in onCreate and cleared on reset. Every
     * path that adds from the UI checks a cap of ten before adding, and handleAttachmentSelection
     * skips entries already in the list. The media selector reads the size through
     * getSelectedMediaCount.
     */
    List<AttachmentResource> mSelectedAttachments;
    /**
     * Index of the attachment shown in the preview; updateSelectedMediaForAttachmentResourceChange
     * clamps it to the list after every change.
     */
    int mSelectedAttachmentIndex;

    InputMethodManager mInputManager;
    /**
     * Swallows text changes while enableAlwaysIgnore(true) is on, so text set by code (drafts,
     * message parts) does not publish a typing event; callers then run
     * updateInterfaceForTextChange themselves.
     */
    IgnorableTextWatcher mMessageFieldTextWatcher;
    /**
     * Tracks which of the two searchers currently owns the dropdown; both searchers and both
     * listeners consult it.
     */
    TextSearcherSynchronizer mSearcherSynchronizer;
    /**
     * The recipient searcher and adapter, plus the channel pair below, are built in
     * configureMessagingArea and share mMessageField and mSearcherSynchronizer.
     */
    RecipientSearcher mRecipientSearcher;
    SearchAdapters.NameSuggestionAdapter<TempAnonymousEntity> mRecipientAdapter;

    ChannelSearcher mChannelSearcher;
    SearchAdapters.NameSuggestionAdapter<TempChannel> mChannelAdapter;

    RecipientSearchListener mRecipientSearchListener;
    ChannelSearchListener mChannelSearchListener;

    /**
     * Place and channel the compose bar is bound to, both refreshed from PlaceHelper and
     * ChatroomChannelCoordinator in refreshForChannelChange.
     */
    TempCheckIn mCurrentCheckIn;
    TempChannel mCurrentChannel;
    /**
     * Creator of a legacy worldwide place, fetched from the server; it is cleared when the place
     * changes and, once known, is auto-inserted as a recipient mention.
     */
    TempEntity mPlaceCreatorEntity;
    /**
     * The signed-in user's entity id, compared with the place creator id to decide whether
     * worldwide rules apply.
     */
    long mEntityId;

    /**
     * MQTT topics built from the current channel in refreshForChannelChange; typing events are
     * published on mTypingChangeTopic.
     */
    MqttTopic mTypingChangeTopic;
    MqttTopic mNewMessageTopic;

    /**
     * Character counter colours: the theme's hint colour while more than 15 characters remain, and
     * the warning colour at 15 or fewer.
     */
    int mCounterDefaultColor;
    int mCounterWarningColor;

    /**
     * Must be set before the message area's first layout, because the layout listener calls it
     * without a null check.
     */
    private MessageFieldHeightChangeListener mMessageFieldHeightChangeListener;

    /**
     * Created and registered only when the channel is private messaging at onActivityCreated time;
     * unregistered in onDestroy.
     */
    DatabaseManager.DataChangeListener mParticipantChangeListener;

    /**
     * Recipient of a private messaging channel as found in the local database; null makes
     * isDirectMessageCompliant show the visitor-not-here dialog.
     */
    TempAnonymousEntity mDirectMessageEntity;
    /**
     * Draft loaded by populateWithDraftMessageIfPossible; its text, mentions and reference message
     * are copied into the UI.
     */
    TempAnonymousPostItem mDraftMessage;

    /**
     * Child fragment hosted in media_selector_container; it is added hidden on first creation and
     * looked up again after recreation.
     */
    private MediaSelectorFragment mMediaSelectorFragment;

    /**
     * Saved-state key holding whether the media selector was visible.
     */
    private final String INSTANCE_STATE_MEDIA_SELECTOR_IS_VISIBLE = "media_selector_is_visible";

    /**
     * Only non-view state is prepared here; the attachment list must exist before
     * onActivityCreated, because the reset paths clear it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputManager = (InputMethodManager) Application.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        mEntityId = AccountManager.getInstance().getEntityId();
        mDbManager = DatabaseManager.getInstance();
        mSelectedAttachments = new ArrayList<>();
    }

    /**
     * Inflates the layout and binds views only; listeners, searchers and the media selector are
     * wired in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messaging, container, false);

        mRoot = view.findViewById(R.id.root);
        mMessageArea = view.findViewById(R.id.message_area);
        mMessageField = view.findViewById(R.id.input);
        mCharacterCounter = view.findViewById(R.id.character_counter);

        mCameraButton = view.findViewById(R.id.bttn_camera);
        mAmpersatButton = view.findViewById(R.id.bttn_ampersat);
        mCancelButton = view.findViewById(R.id.bttn_cancel);
        mSendButton = view.findViewById(R.id.bttn_send);

        mSelectedMediaView = view.findViewById(R.id.selected_media);
        mEditSelectedMediaButton = view.findViewById(R.id.bttn_edit_selected_media);
        mSelectedMediaDuration = view.findViewById(R.id.selected_media_duration);
        mSelectedMediaProgress = view.findViewById(R.id.progress);
        mLeftMediaArrow = view.findViewById(R.id.left);
        mRightMediaArrow = view.findViewById(R.id.right);
        mMediaCounter = view.findViewById(R.id.media_counter);

        mReferenceMessageContainer = view.findViewById(R.id.reference_message_container);
        mReferenceMessageContentArea = view.findViewById(R.id.reference_message_content_container);
        mReferenceMessageAttachment = view.findViewById(R.id.attachment);
        mReferenceMessageVideoIcon = view.findViewById(R.id.video_icon);
        mReferenceMessageSenderName = view.findViewById(R.id.sender_name);
        mReferenceMessageContent = view.findViewById(R.id.content);

        return view;
    }

    /**
     * The order matters: configureMessagingArea creates the searchers and listeners that
     * refreshForChannelChange uses, and initMediaSelectorFragment must run before
     * refreshForChannelChange because its reset calls into the media selector.
     * configureParticipantChangeListener reads the channel type that refreshForChannelChange has
     * just set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureMessagingArea();
        configureButtons();
        configureSelectedMediaView();

        initMediaSelectorFragment(savedInstanceState);

        refreshForChannelChange();
        configureParticipantChangeListener();
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    /**
     * reset() wipes any field text the framework restored, then a pending message part from the
     * selected channel takes priority, and a saved draft is used only when no part was waiting.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        reset();

        if (!populateWithMessagePartIfPossible()) {
            populateWithDraftMessageIfPossible();
        }
    }

    /**
     * Stores the selector's visibility so initMediaSelectorFragment can hide it again after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTANCE_STATE_MEDIA_SELECTOR_IS_VISIBLE, mMediaSelectorFragment.isVisible());
    }

    /**
     * Sends typing=false so other members do not keep seeing this user as typing while the screen
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        notifyChannelMembersOfTypingChange(false);
    }

    /**
     * The draft is saved from the field, labels and attachments, which are still held in member
     * fields after super.onDestroyView().
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
        updateDraftMessage();
    }

    /**
     * Undoes the registrations from onActivityCreated; the participant listener is dropped so its
     * lambda no longer references this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseManager.getInstance().unregisterDataChangeListener("chat_participant", mParticipantChangeListener);
        mParticipantChangeListener = null;
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    /**
     * Wires the message field: height reporting, focus-loss typing reset, the dropdown empty view,
     * keyboard-committed media, both autocomplete adapters, the typing watcher and both searchers.
     * It ends by setting up the character counter.
     */
    private void configureMessagingArea() {
        mMessageArea.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            mMessageFieldHeightChangeListener.onHeightChanged(oldBottom - oldTop, bottom - top));

        mMessageField.setDropDownBackgroundDrawable(null);
        // Losing focus counts as stopping typing, even when text is left in the field.
        mMessageField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                notifyChannelMembersOfTypingChange(false);
        });
        // A single empty view serves both dropdowns; each listener rewrites its content text
        // before showing it.
        mMessageField.setEmptyView(View.inflate(getActivity(), R.layout.auto_complete_recipient_empty_view, null));
        // Handles images inserted by the keyboard. At ten attachments it only shows a toast;
        // otherwise the URI is turned into a file URI when needed, added to the media selector at
        // the next index, selected here with the preview shown, and the keyboard is hidden so the
        // preview can be seen.
        mMessageField.setCommitContentListener(inputContentInfo -> {
            if (mSelectedAttachments.size() == 10) {
                Toast.makeText(getActivity(), R.string.you_can_only_select_a_maximum_of_ten_attachments, Toast.LENGTH_LONG).show();
            } else {
                Uri uri = FileUtil.createFileUriIfNeeded(inputContentInfo.getContentUri());
                AttachmentResource resource = new AttachmentResource(uri, 1);
                mMediaSelectorFragment.forceAddSelectedMedia(resource, mSelectedAttachments.size());
                handleAttachmentSelection(true, resource);
                mInputManager.hideSoftInputFromWindow(mMessageField.getWindowToken(), 0);
            }
            return null;
        });

        // Same row layout for both adapters; only the placeholder image differs for people.
        mRecipientAdapter = new SearchAdapters.NameSuggestionAdapter<TempAnonymousEntity>(getActivity(),
                                                                                           R.layout.auto_complete_recipient_item,
                                                                                            false,
                                                                                       new ArrayList<>()) {
            @Override
            public int getPlaceholderImage() {
                return R.drawable.mask_stock_photo;
            }
        };

        // Channel rows reuse the base row but replace the suggestible text with the
        // hashtag-prefixed mention name from getMentionedName.
        mChannelAdapter = new SearchAdapters.NameSuggestionAdapter<TempChannel>(getActivity(),
                                                                                R.layout.auto_complete_recipient_item,
                                                                                false,
                                                                                new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TempChannel channel = getItem(position);

                TextView hashTag = view.findViewById(R.id.suggestible);
                hashTag.setText(getContext().getString(R.string.hashtag_prefix, channel.getMentionedName()));

                return view;
            }

            @Override
            public int getPlaceholderImage() {
                return R.drawable.channel_stock_image_thumbnail;
            }
        };

        // Each non-ignored edit refreshes the counter and buttons and publishes typing=true when
        // characters were inserted; a pure deletion (count 0) publishes typing=false. Example:
        // deleting one character sends false.
        mMessageField.addTextChangedListener(mMessageFieldTextWatcher = new IgnorableTextWatcher() {
            @Override
            protected void onTextChangeNotIgnored(CharSequence s, int start, int before, int count) {
                updateInterfaceForTextChange();
                notifyChannelMembersOfTypingChange(count != 0);
            }
        });

        // Added as a second watcher on the same field, after the typing watcher, so every edit
        // also reaches the searchers.
        mSearcherSynchronizer = new TextSearcherSynchronizer();
        mMessageField.addTextChangedListener(mSearcherSynchronizer);

        // shouldSearchOnEmptyLabel(true) makes a bare prefix start a search; onAmpersatClicked
        // relies on this to open the full list right after inserting '@'.
        mRecipientSearcher = new RecipientSearcher(getActivity(), mMessageField, mSearcherSynchronizer);
        mRecipientSearcher.shouldSearchOnEmptyLabel(true);
        mRecipientSearcher.setSearchListener(mRecipientSearchListener = new RecipientSearchListener());

        mChannelSearcher = new ChannelSearcher(getActivity(), mMessageField, mSearcherSynchronizer);
        mChannelSearcher.shouldSearchOnEmptyLabel(true);
        mChannelSearcher.setSearchListener(mChannelSearchListener = new ChannelSearchListener());

        configureCharacterCount();
    }

    /**
     * Sets the counter to the 180-character limit in the theme's hint colour; if the attribute is
     * missing, the fallback 0x000000 is used.
     */
    private void configureCharacterCount() {
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{ R.attr.loginTextHintColor });
        mCounterDefaultColor = a.getColor(0, 0x000000);
        a.recycle();

        mCounterWarningColor = Color.parseColor("#CC3333");
        mCharacterCounter.setText(String.valueOf(180));
        mCharacterCounter.setTextColor(mCounterDefaultColor);
    }

    /**
     * The send button starts disabled because the field is empty and no attachments are selected.
     */
    private void configureButtons() {
        getView().findViewById(R.id.bttn_photo).setOnClickListener(this::onPhotoClicked);
        mCameraButton.setOnClickListener(this::onCameraClicked);
        mAmpersatButton.setOnClickListener(this::onAmpersatClicked);
        getView().findViewById(R.id.bttn_cancel).setOnClickListener(this::onCancelClicked);
        getView().findViewById(R.id.bttn_send).setOnClickListener(this::onSendClicked);
        // Passes a null listener, so the reference panel simply collapses with nothing chained
        // after it.
        getView().findViewById(R.id.bttn_x_reference_message).setOnClickListener(v -> removeReferenceMessage(null));
        updateSendButtonEnabledState();
    }

    /**
     * Wires the attachment preview: tapping opens the gallery at the current index, the X removes
     * the current attachment from both this list and the selector, the edit button opens the
     * trimmer, and the arrows page the preview.
     */
    private void configureSelectedMediaView() {
        mSelectedMediaView.setOnClickListener(v -> {
            // The gallery gets a copy, so changes to mSelectedAttachments while it is open do not
            // alter its list.
            ArrayList<AttachmentResource> allAttachments = new ArrayList<>(mSelectedAttachments);
            AttachmentResource selectedAttachment = mSelectedAttachments.get(mSelectedAttachmentIndex);
            // The edit button is passed as an extra shared view only for videos, since it is
            // hidden for images.
            GalleryActivity.launchIntent(getActivity(),
                                         mSelectedMediaView,
                                         selectedAttachment.isVideo() ? mEditSelectedMediaButton : null,
                                         allAttachments,
                                         mSelectedAttachmentIndex,
                                         "media_selector_",
                                         selectedAttachment.getUri().toString());
        });

        ((View) mSelectedMediaView.getParent()).findViewById(R.id.bttn_x_media_selected).setOnClickListener(v -> {
            // The attachment is read before removal, because removeSelectedAttachment may clamp
            // mSelectedAttachmentIndex.
            AttachmentResource resource = mSelectedAttachments.get(mSelectedAttachmentIndex);
            removeSelectedAttachment(resource);
            mMediaSelectorFragment.removeSelectedMedia(resource);
        });
        mEditSelectedMediaButton.setOnClickListener(v -> launchVideoTrimActivity(mSelectedAttachments.get(mSelectedAttachmentIndex)));

        mLeftMediaArrow.setOnClickListener(v -> scrollSelectedMedia(false));
        mRightMediaArrow.setOnClickListener(v -> scrollSelectedMedia(true));
    }

    private void initMediaSelectorFragment(Bundle savedInstanceState) {
        // With no saved state the selector is added already hidden; after recreation the framework
        // has restored the child fragment, so it is looked up and hidden again only if it was
        // hidden before. A missing flag defaults to visible.
        if (savedInstanceState == null) {
            mMediaSelectorFragment = new MediaSelectorFragment();
            getChildFragmentManager().beginTransaction()
                                        .add(R.id.media_selector_container, mMediaSelectorFragment)
                                        .hide(mMediaSelectorFragment)
                                        .commit();
        } else {
            mMediaSelectorFragment = (MediaSelectorFragment) getChildFragmentManager().findFragmentById(R.id.media_selector_container);
            boolean visible = savedInstanceState.getBoolean(INSTANCE_STATE_MEDIA_SELECTOR_IS_VISIBLE, true);
            if (!visible)
                getChildFragmentManager().beginTransaction().hide(mMediaSelectorFragment).commit();
        }

        // The selector reports selection changes here. A newly selected item slides the preview in
        // only while the selector is hidden; otherwise onDismissed reveals the preview when the
        // selector closes.
        mMediaSelectorFragment.setMediaSelectorActionHandler(new MediaSelectorFragment.MediaSelectorActionHandler() {
            @Override
            public void onMediaSelectionChange(AttachmentResource resource, boolean selected, boolean userInitiated) {
                if (selected) {
                    handleAttachmentSelection(mMediaSelectorFragment.isHidden(), resource);

                    // A video that becomes the only attachment without a user tap goes straight to
                    // the trimmer.
                    if (resource.isVideo() && mSelectedAttachments.size() == 1 && !userInitiated) {
                        launchVideoTrimActivity(resource);
                    }
                } else {
                    removeSelectedAttachment(resource);
                }
            }

            @Override
            public int getSelectedMediaCount() {
                return mSelectedAttachments.size();
            }

            @Override
            public void onXButtonPressed() {
                dismissMediaSelector();
            }

            @Override
            public void onDismissed() {
                // After the selector closes, the preview slides in if anything is selected;
                // animateSelectedMediaVisibility ignores this when the preview is already shown.
                if (mSelectedAttachments.size() > 0)
                    animateSelectedMediaVisibility(true);
            }
        });
    }

    /**
     * Only private messaging channels care about participant changes: any write to the
     * chat_participant table re-resolves the direct-message recipient, but only while the activity
     * is still present.
     */
    private void configureParticipantChangeListener() {
        if (mCurrentChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING) {
            mParticipantChangeListener = table -> {
                if (ActivityUtil.isActivityPresent(getActivity()))
                    queryForDirectMessageRecipientIfNecessary();
            };

            DatabaseManager.getInstance().registerDataChangeListener("chat_participant", mParticipantChangeListener);
        }
    }

    public void setMessageFieldHeightChangeListener(MessageFieldHeightChangeListener listener) {
        mMessageFieldHeightChangeListener = listener;
    }

    /**
     * Rebinds to the currently selected place and channel. A changed place drops the cached
     * creator; the topics and direct-message recipient are rebuilt, the compose state is reset
     * and, for a legacy worldwide place the user did not create, the creator is fetched or
     * re-inserted. Example: switching channels within the same worldwide place keeps
     * mPlaceCreatorEntity, so no fetch is made.
     */
    private void refreshForChannelChange() {
        TempCheckIn checkIn = PlaceHelper.getSelectedPlace();
        boolean placeChanged = false;
        if (!PlaceHelper.areTempPlacesEqual(mCurrentCheckIn, checkIn)) {
            placeChanged = true;
        }
        mCurrentCheckIn = checkIn;

        if (placeChanged)
            mPlaceCreatorEntity = null;

        mCurrentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        mTypingChangeTopic = MqttTopic.Path.TYPING.buildUpon().setTempChannel(mCurrentChannel).build();
        mNewMessageTopic = MqttTopic.Path.NEW_MESSAGE.buildUpon().setTempChannel(mCurrentChannel).build();
        mDirectMessageEntity = null;

        // reset() runs after the creator decision above, so within the same place it may already
        // re-insert the creator; the call at 744 then skips the duplicate because
        // addRecipientsToComment checks existing labels.
        reset();

        // On the first call from onActivityCreated, a pending part is left for onViewStateRestored
        // to consume.
        if (isViewStateRestored())
            populateWithMessagePartIfPossible();

        configureForChannelChange();

        if (mCurrentCheckIn != null) {
            // Channel mentions are switched off for "anywhere" places and back on for every other
            // place.
            mChannelSearchListener.setSearchEnabled(!PlaceHelper.isAnywherePlaceIdentifier(mCurrentCheckIn.getIdentifier()));

            if (PlaceHelper.isLegacyWorldwide(mCurrentCheckIn) && mEntityId != mCurrentCheckIn.mCreatorId) {
                // A changed place has already nulled the creator, so in effect the creator is
                // fetched whenever none is cached and only re-inserted otherwise.
                if (placeChanged || mPlaceCreatorEntity == null) {
                    configureForWorldwideStatus(mCurrentCheckIn.mCreatorId, false);
                } else {
                    addCheckInCreatorAsRecipient();
                }
            }

            updateComposeMessageHint();
        }
    }

    /**
     * Returns true only when a part was present; passing null to populateWithMessagePart matches
     * no branch and does nothing.
     */
    private boolean populateWithMessagePartIfPossible() {
        MessagePart messagePart = ChatroomChannelCoordinator.getInstance().getSelectedChannel().consumeMessagePart();
        populateWithMessagePart(messagePart);
        return messagePart != null;
    }

    /**
     * Applies one message part. Recipients go through handleReply, which resets first; text
     * replaces the field while the watcher ignores it; attachments are added up to the cap; a
     * multipart applies its text and then its attachments.
     */
    private void populateWithMessagePart(MessagePart part) {
        if (part instanceof MessagePart.Recipients) {
            MessagePart.Recipients recipients = (MessagePart.Recipients) part;
            handleReply(recipients.getRecipientIds(), false);
        } else if (part instanceof MessagePart.TextContent) {
            MessagePart.TextContent textContent = (MessagePart.TextContent) part;
            // The watcher is silenced so inserting reply text does not publish typing; the
            // interface update it would have made is run by hand right after.
            mMessageFieldTextWatcher.enableAlwaysIgnore(true);
            mMessageField.setText(textContent.getContent());
            mMessageFieldTextWatcher.enableAlwaysIgnore(false);
            updateInterfaceForTextChange();
            mMessageField.setSelection(mMessageField.length());
        } else if (part instanceof MessagePart.Attachments) {
            MessagePart.Attachments attachments = (MessagePart.Attachments) part;
            List<AttachmentResource> resources = attachments.getAttachments();
            // Only the room left under ten is filled. Example: 7 already selected and 5 offered
            // gives min(3, 5) = 3, and the last two are dropped.
            int stopIndex = Math.min(10 - mSelectedAttachments.size(), resources.size());
            AttachmentResource[] selectedAttachments = new AttachmentResource[stopIndex];
            for (int i = 0; i < stopIndex; i++) {
                selectedAttachments[i] = resources.get(i);
                // Read permission on each URI is granted to this app's own package before the
                // selector and preview load it.
                getActivity().grantUriPermission(getActivity().getPackageName(),
                                                 selectedAttachments[i].getUri(),
                                                 Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mMediaSelectorFragment.forceAddSelectedMedia(selectedAttachments[i], i);
            }
            handleAttachmentSelection(true, selectedAttachments);
        } else if (part instanceof MessagePart.Multipart) {
            MessagePart.Multipart multipart = (MessagePart.Multipart) part;
            populateWithMessagePart(multipart.getTextContent());
            populateWithMessagePart(multipart.getAttachments());
        }
    }

    /**
     * Restores a saved draft only when the field is blank or holds just the auto-inserted creator.
     * Attachments, text, recipient and channel mentions and the reference message are rebuilt, and
     * the stored drafts for the channel are then deleted asynchronously, so each draft is restored
     * at most once.
     */
    private void populateWithDraftMessageIfPossible() {
        if (mMessageField.getText().toString().trim().isEmpty() || shouldPopulateMessageFieldWithCreator()) {
            AnonymousPostItem draftMessage = AnonymousPostItem.findDraftAnonymousPostItem(DatabaseManager.getInstance(), mCurrentChannel.mId);
            if (draftMessage != null) {
                mDraftMessage = new TempAnonymousPostItem(draftMessage, true);
                String attachments = draftMessage.getAttachments();

                if (!TextUtils.isEmpty(attachments)) {
                    try {
                        // Draft attachments are stored as a JSON array of serialized resources; a
                        // parse error, or a first value that is not an array (ClassCastException),
                        // falls back to the draft's single attachment.
                        JSONArray attachmentsArray = (JSONArray) new JSONTokener(attachments).nextValue();
                        AttachmentResource[] resources = new AttachmentResource[attachmentsArray.length()];
                        for (int i = 0, mI = attachmentsArray.length(); i < mI; i++) {
                            resources[i] = AttachmentResource.deserialize(attachmentsArray.optJSONObject(i));
                            mMediaSelectorFragment.forceAddSelectedMedia(resources[i], i);
                        }
                        handleAttachmentSelection(true, resources);
                    } catch (JSONException | ClassCastException e) {
                        AttachmentResource resource = draftMessage.getAttachmentResource();
                        mMediaSelectorFragment.forceAddSelectedMedia(resource, 0);
                        handleAttachmentSelection(true, resource);
                    }
                }

                // Text and labels are restored while the watcher ignores edits, so neither the
                // searchers' insertions nor setText publish typing.
                mMessageFieldTextWatcher.enableAlwaysIgnore(true);
                mMessageField.setText(mDraftMessage.mContent);

                if (!CollectionsUtil.isEmpty(mDraftMessage.mRecipientMap))
                    TextSearcher.deserialize(mRecipientSearcher, new ArrayList<>(mDraftMessage.mRecipientMap.values()));
                if (!CollectionsUtil.isEmpty(mDraftMessage.getMentionedChannels()))
                    TextSearcher.deserialize(mChannelSearcher, mDraftMessage.getMentionedChannels());

                List<SearchableLabel> labels = getAllSearchableLabels();
                Collections.sort(labels, (stringLabel, stringLabel1) -> stringLabel.getMentionStart() - stringLabel1.getMentionStart());
                // When the last mention ends exactly at the end of the text, a space is appended
                // so that the caret, moved to the end below, sits after a separator rather than
                // against the label.
                if (labels.size() > 0 && labels.get(labels.size() - 1).getMentionEnd() == mMessageField.getText().length()) {
                    mMessageField.append(" ");
                }

                mMessageFieldTextWatcher.enableAlwaysIgnore(false);
                updateInterfaceForTextChange();
                mMessageField.setSelection(mMessageField.length());
                if (mDraftMessage.mReferenceMessage != null) {
                    addReferenceMessage(mDraftMessage.mReferenceMessage, null);
                }

                QueryTask.build(() -> AnonymousPostItemQueries.Delete.deleteDraftMessages(mCurrentChannel.mId, true))
                         .async(true)
                         .notifyTables(true)
                         .run();
            }
        }
    }

    /**
     * The counter appears only where enforcingCharacterLimit holds, and the ampersat button is
     * hidden in private messaging.
     */
    private void configureForChannelChange() {
        mCharacterCounter.setVisibility(enforcingCharacterLimit() ? View.VISIBLE : View.GONE);
        mAmpersatButton.setVisibility(mCurrentChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING ? View.GONE : View.VISIBLE);
        queryForDirectMessageRecipientIfNecessary();
    }

    /**
     * For private messaging only: looks up the recipient as a participant checked in at the
     * current place; in an "anywhere" place with no such row, falls back to an entity built from
     * the recipient id alone. For other channel types the field keeps its value, which
     * refreshForChannelChange has just nulled.
     */
    private void queryForDirectMessageRecipientIfNecessary() {
        if (mCurrentChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING) {
            PlaceIdentifier placeIdentifier = mCurrentCheckIn == null ? null : mCurrentCheckIn.getIdentifier();
            ChatParticipant entity = ChatParticipant.findCheckedInParticipant(mCurrentChannel.mRecipientId, placeIdentifier);

            mDirectMessageEntity = entity == null ? null : new TempAnonymousEntity(entity);
            if (mDirectMessageEntity == null && PlaceHelper.isAnywherePlaceIdentifier(placeIdentifier)) {
                mDirectMessageEntity = new TempAnonymousEntity(mCurrentChannel.mRecipientId);
            }
        }
    }

    /**
     * Fetches the worldwide creator. On success it caches the creator, updates the hint and
     * inserts the creator as a recipient; on failure it toasts only when asked to (the retry from
     * the unknown-administrator dialog), a check-in is set and the activity is still present.
     */
    private void configureForWorldwideStatus(Long worldwideCreatorId, final boolean alertOnFailure) {
        EntityRetrofitClient.getInstance()
                            .fetchEntity(worldwideCreatorId, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject entityResponse = response.optJSONObject("entity");
                mPlaceCreatorEntity = new TempEntity(entityResponse);
                updateComposeMessageHint();
                addCheckInCreatorAsRecipient();
            }

            @Override
            public void onFailure(int status, String errorMessage, JSONObject errorResponse) {
                if (ActivityUtil.isActivityPresent(getActivity())) {
                    if (alertOnFailure && mCurrentCheckIn != null)
                        Toast.makeText(getActivity(),
                                       getString(R.string.error_unable_to_retrieve_chatroom_admin,
                                                 PlaceHelper.getPlaceNameForChat(mCurrentCheckIn)),
                                       Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The character count applies only to STANDARD channels, while the send and cancel buttons
     * follow every change.
     */
    private void updateInterfaceForTextChange() {
        if (mCurrentChannel.mChannelType == Constants.ChannelType.STANDARD)
            updateCharacterCount();
        updateSendButtonEnabledState();
        updateCancelButtonVisibility();
    }

    public void reset() {
        performFullReset(null);
    }

    /**
     * Clears attachments and the reference message, then rewrites the field, re-inserting either
     * the worldwide creator or the given entities.
     */
    private void performFullReset(List<TempAnonymousEntity> entitiesToReselect) {
        resetMessageAttachments();
        resetMessageField(entitiesToReselect);
    }

    /**
     * The preview is hidden only after the reference panel's collapse ends; when no reference is
     * showing, that listener is called at once.
     */
    private void resetMessageAttachments() {
        mSelectedAttachmentIndex = 0;
        mSelectedAttachments.clear();
        mMediaSelectorFragment.clearSelectedMedia();

        removeReferenceMessage(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateSelectedMediaVisibility(false);
            }
        });
    }

    /**
     * Clearing the text goes through the watcher, so it publishes typing=false and refreshes the
     * buttons. An auto-inserted creator takes precedence over entitiesToReselect, which is then
     * ignored.
     */
    private void resetMessageField(List<TempAnonymousEntity> entitiesToReselect) {
        mMessageField.setText("");
        if (shouldPopulateMessageFieldWithCreator()) {
            addCheckInCreatorAsRecipient();
        } else if (entitiesToReselect != null && !entitiesToReselect.isEmpty()) {
            addRecipientsToComment(entitiesToReselect.toArray(new TempAnonymousEntity[entitiesToReselect.size()]));
        }
    }

    /**
     * True only once the creator is cached and the current place is legacy worldwide.
     */
    private boolean shouldPopulateMessageFieldWithCreator() {
        return mPlaceCreatorEntity != null && PlaceHelper.isLegacyWorldwide(mCurrentCheckIn);
    }

    private void updateComposeMessageHint() {
        if (mCurrentChannel.mChannelType == Constants.ChannelType.STANDARD) {
            mMessageField.setHint(R.string.chat_here_use_at_for_private_messages);
        } else {
            mMessageField.setHint(R.string.send_a_private_message);
        }
    }

    public void showKeyboard() {
        mMessageField.requestFocus();
        mInputManager.showSoftInput(mMessageField, 0);
    }

    public void hideKeyboard() {
        mMessageField.clearFocus();
        mInputManager.hideSoftInputFromWindow(mMessageField.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard and slides the media selector up from the bottom.
     */
    public void onPhotoClicked(View view) {
        mInputManager.hideSoftInputFromWindow(mMessageField.getWindowToken(), 0);

        mMediaSelectorFragment.setEnterAndExitAnimators(R.animator.slide_in_bottom_to_top_200, R.animator.slide_out_top_to_bottom_200);
        getChildFragmentManager().beginTransaction().show(mMediaSelectorFragment).commit();
    }

    /**
     * Refuses at ten attachments; otherwise the dialog's first item launches the media intent with
     * 1002 and the second with 1003, and the results come back through onActivityResult.
     */
    public void onCameraClicked(View view) {
        if (mSelectedAttachments.size() == 10) {
            Toast.makeText(getActivity(), R.string.you_can_only_select_a_maximum_of_ten_attachments, Toast.LENGTH_LONG).show();
        } else {
            SimpleDialogFragment dialog = new SimpleDialogFragment();
            dialog.setItems(R.array.open_camera, (dialog1, which) -> {
                switch (which) {
                    case 0:
                        MediaUtil.launchMediaIntentIfPermissable((BaseActivity) getActivity(), this, 1002);
                        break;
                    case 1:
                        MediaUtil.launchMediaIntentIfPermissable((BaseActivity) getActivity(), this, 1003);
                        break;
                }
            });
            dialog.show(getFragmentManager(), "dialog_open_camera");
        }
    }

    /**
     * Uses the same slide animators as onPhotoClicked, so the selector exits downward.
     */
    private void dismissMediaSelector() {
        mMediaSelectorFragment.setEnterAndExitAnimators(R.animator.slide_in_bottom_to_top_200, R.animator.slide_out_top_to_bottom_200);
        getChildFragmentManager().beginTransaction().hide(mMediaSelectorFragment).commit();
    }

    /**
     * Appends the resources not already in the list (by equals), refreshes the preview and
     * optionally slides it in. The ten-item cap is checked by the callers, not here.
     */
    private void handleAttachmentSelection(boolean shouldAnimateVisibility, AttachmentResource... resources) {
        for (AttachmentResource resource : resources) {
            if (!mSelectedAttachments.contains(resource))
                mSelectedAttachments.add(resource);
        }
        updateSelectedMediaForAttachmentResourceChange();

        if (shouldAnimateVisibility)
            animateSelectedMediaVisibility(true);
    }

    private void removeSelectedAttachment(AttachmentResource resource) {
        mSelectedAttachments.remove(resource);
        updateSelectedMediaForAttachmentResourceChange();

        // The preview slides away only when the last attachment is removed.
        if (mSelectedAttachments.isEmpty())
            animateSelectedMediaVisibility(false);
    }

    /**
     * Clamps the index and redraws the preview for the current attachment: image, spinner until
     * loaded, edit button and duration for videos, the "n of m" counter and the paging arrows.
     */
    private void updateSelectedMediaForAttachmentResourceChange() {
        // Clamps the index to the last element, or 0 for an empty list. Example: three items at
        // index 2 and one removed gives min(2, 1) = 1.
        mSelectedAttachmentIndex = Math.min(mSelectedAttachmentIndex, Math.max(0, mSelectedAttachments.size() - 1));
        // An empty list leaves the views as they are; removeSelectedAttachment hides the container
        // instead.
        if (mSelectedAttachments.isEmpty())
            return;

        AttachmentResource resource = mSelectedAttachments.get(mSelectedAttachmentIndex);
        mSelectedMediaProgress.setVisibility(View.VISIBLE);

        GlideRequest<Drawable> request = GlideApp.with(this)
                                                 .load(resource)
                                                 .roundedCenterCrop(5)
                                                 .listener(new RequestListenerAdapter<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mSelectedMediaProgress.setVisibility(View.INVISIBLE);
                        // Returning false lets Glide set the drawable on the target itself; the
                        // listener only hides the spinner.
                        return false;
                    }
                });
        // A trimmed video gets its own cache key so the new start frame is shown
        if (resource.isVideo() && resource.containsValidTrimRange()) {
            request = request.signature(new ObjectKey(resource.getTrimRange().getStart()));
        }
        request.into(mSelectedMediaView);
        // The edit (trim) button and the duration label apply only to video attachments.
        mEditSelectedMediaButton.setVisibility(resource.isVideo() ? View.VISIBLE : View.GONE);

        mSelectedMediaDuration.setVisibility(resource.isVideo() ? View.VISIBLE : View.GONE);
        // A non-positive adjusted duration shows an empty label instead of a formatted time.
        if (mSelectedMediaDuration.getVisibility() == View.VISIBLE) {
            long duration = resource.getAdjustedDuration();
            mSelectedMediaDuration.setText(duration > 0 ? TimeHelper.formattedMediaDurationString(duration) : "");
        }

        // The counter is 1-based; for example index 0 of 3 shows as 1 of 3.
        mMediaCounter.setText(getString(R.string.number_of_number, mSelectedAttachmentIndex + 1, mSelectedAttachments.size()));
        // The arrows hide at the ends, which keeps scrollSelectedMedia from moving the index
        // outside the list.
        mLeftMediaArrow.setVisibility(mSelectedAttachmentIndex == 0 ? View.GONE : View.VISIBLE);
        mRightMediaArrow.setVisibility(mSelectedAttachmentIndex == mSelectedAttachments.size() - 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Only reached through the arrows, which are hidden at the ends, so the index stays within the
     * list.
     */
    private void scrollSelectedMedia(boolean next) {
        mSelectedAttachmentIndex += next ? 1 : -1;
        updateSelectedMediaForAttachmentResourceChange();
    }

    /**
     * Slides the preview container in from below or out downward over the short animation time.
     * The call does nothing while another slide runs, or when the container's isShown() already
     * matches the request, and isShown() also depends on its ancestors being visible.
     */
    private void animateSelectedMediaVisibility(final boolean show) {
        if (mSelectedMediaAnimationRunning)
            return;

        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        final View selectedMediaContainer = ((View) mSelectedMediaView.getParent());
        boolean visiblityChangeRequired = selectedMediaContainer.isShown() != show;

        if (visiblityChangeRequired) {
            mSelectedMediaAnimationRunning = true;

            selectedMediaContainer.setVisibility(View.VISIBLE);
            // Showing starts the container one full height down and animates it to 0; hiding goes
            // from 0 down by its height and then becomes GONE.
            selectedMediaContainer.setTranslationY(show ? selectedMediaContainer.getHeight() : 0);

            selectedMediaContainer.animate()
                    .translationY(!show ? selectedMediaContainer.getHeight() : 0)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    selectedMediaContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                    // After hiding, the image is cleared so the old preview does not flash when
                    // the container slides in again.
                    if (!show) {
                        mSelectedMediaView.setImageBitmap(null);
                        mSelectedMediaView.setImageDrawable(null);
                    }
                    // The send button depends on whether attachments exist, so its state is
                    // refreshed once the slide ends.
                    updateSendButtonEnabledState();
                    mSelectedMediaAnimationRunning = false;
                }
            });
        }
    }

    /**
     * The trimmer gets the resource and returns an edited copy under the same extra key, which
     * onActivityResult matches back into the list.
     */
    private void launchVideoTrimActivity(AttachmentResource resource) {
        Intent intent = new Intent(getActivity(), VideoTrimmerActivity.class);
        intent.putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", resource);
        startActivityForResult(intent, Constants.RequestCode.TRIM_VIDEO);
    }

    /**
     * Shows a quoted message above the field. The thumbnail loads from the media base URL joined
     * to the attachment path, or null so only the placeholder shows. The content area is then
     * measured off-screen to find its natural height, which the container animates to.
     */
    public void addReferenceMessage(TempAnonymousPostItem referenceMessage, Animator.AnimatorListener listener) {
        mReferenceMessage = referenceMessage;
        AttachmentResource referenceAttachmentResource = mReferenceMessage.mAttachment;
        boolean hasAttachment = AttachmentResource.isValid(referenceAttachmentResource);
        mReferenceMessageAttachment.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);
        mReferenceMessageVideoIcon.setVisibility(hasAttachment && referenceAttachmentResource.isVideo() ? View.VISIBLE : View.GONE);

        GlideRequest<Drawable> drawable = GlideApp.with(this)
                                                  .load(hasAttachment
                                                        ? referenceAttachmentResource.copyByPrepending(Constants.mediaUrl("https://media.example/attachments/"))
                                                        : null)
                                                  .roundedCenterCrop(5)
                                                  .placeholder(R.drawable.color_cccccc_5dp_cornered);

        drawable.into(mReferenceMessageAttachment);
        // An empty sender name is shown as two dashes.
        mReferenceMessageSenderName.setText(TextUtils.isEmpty(mReferenceMessage.getUserFriendlySenderName()) ? getString(R.string.two_dashes)
                : mReferenceMessage.getUserFriendlySenderName());
        mReferenceMessageContent.setText(mReferenceMessage.mContent);
        // The width is measured exactly at the root's width, or at the screen width if the root
        // has not been laid out yet (width 0).
        int parentWidthMeasureSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(mRoot.getWidth() == 0 ? Resources.getSystem().getDisplayMetrics().widthPixels
                                                                            : mRoot.getWidth(),
                                                                         View.MeasureSpec.EXACTLY),
                                                                   0, ViewGroup.LayoutParams.MATCH_PARENT);
        // An UNSPECIFIED height spec lets the content area report its full wrapped height as the
        // animation target.
        int heightSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                       0, ViewGroup.LayoutParams.WRAP_CONTENT);
        mReferenceMessageContentArea.measure(parentWidthMeasureSpec, heightSpec);
        animateReferenceMessageContainerHeightIfNeeded(mReferenceMessageContentArea.getMeasuredHeight(), listener);
    }

    /**
     * The reference is cleared at once, while the panel collapses to height 0 with an animation.
     */
    public void removeReferenceMessage(Animator.AnimatorListener listener) {
        mReferenceMessage = null;
        animateReferenceMessageContainerHeightIfNeeded(0, listener);
    }

    /**
     * Animates the reference container's layout height from the content area's current height to
     * heightTo. When the heights already match, the listener's onAnimationEnd is called
     * immediately with a null animator, so listeners must accept null.
     */
    private void animateReferenceMessageContainerHeightIfNeeded(int heightTo, final Animator.AnimatorListener listener) {
        if (mReferenceMessageContentArea.getHeight() != heightTo) {
            int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Only for a full expand from 0 or a full collapse to 0 is an alpha fade added on top
            // of the height change.
            if (heightTo == 0 || mReferenceMessageContentArea.getHeight() == 0) {
                mReferenceMessageContainer.animate().alpha(heightTo == 0 ? 0 : 1).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The alpha returns to 1 after a fade-out, by which time the height is 0,
                        // so the next expand starts from full opacity.
                        mReferenceMessageContainer.setAlpha(1);
                    }
                });
            }

            ValueAnimator animator = ValueAnimator.ofInt(mReferenceMessageContentArea.getHeight(), heightTo);
            animator.setDuration(duration);
            animator.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mReferenceMessageContainer.getLayoutParams();
                layoutParams.height = value;
                mReferenceMessageContainer.setLayoutParams(layoutParams);
                mReferenceMessageContainer.requestLayout();
            });
            if (listener != null)
                animator.addListener(listener);
            animator.start();
        } else if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    /**
     * Moves the caret to the end, appends '@', opens the full recipient list with an empty query
     * and raises the keyboard. In private messaging the listener's guard makes the search call do
     * nothing.
     */
    public void onAmpersatClicked(View view) {
        mMessageField.setSelection(mMessageField.getText().length());
        mMessageField.getText().append('@');
        mMessageField.setSelection(mMessageField.getText().length());
        mMessageField.requestFocus();
        mRecipientSearchListener.onSearchStart("");
        mInputManager.showSoftInput(mMessageField, 0);
    }

    /**
     * Discards the composition: typing is cleared first, then fields, attachments and reference
     * are reset.
     */
    public void onCancelClicked(View view) {
        notifyChannelMembersOfTypingChange(false);
        reset();
    }

    /**
     * Sends only when the place allows chat and the worldwide and direct-message checks pass; each
     * failed check shows its own dialog. The pressed view is disabled, and the text changes made
     * by the resets below re-run updateSendButtonEnabledState.
     */
    public void onSendClicked(View view) {
        notifyChannelMembersOfTypingChange(false);

        if (PlaceHelper.isLocationChatAppropriate(mCurrentCheckIn) && isWorldwideCompliant()
                && isDirectMessageCompliant()) {
            view.setEnabled(false);

            // The channel, both content maps and recipient lists, the attachment copy and the reference id are all
            // captured before performFullReset, because that reset clears mSelectedAttachments,
            // removes the reference message and rewrites the field while the sends run later on
            // the executor.
            final TempChannel messageChannel = mCurrentChannel;
            final HashMap<String, Object> validContentMap = createContentMap();
            final List<TempAnonymousEntity> validRecipients = convertLabelsToRecipients();
            final List<TempAnonymousEntity> entitiesToReselect = createEntityListFromMentionedEntities();
            // After this reset the field holds only the reselected mentions (or the creator), so
            // the second content map and recipient list capture just those mentions for the
            // follow-up attachment messages.
            resetMessageField(entitiesToReselect);

            // Example: "@Ann hi" with two attachments sends "@Ann hi" plus attachment 1, then a
            // second message whose content is only the re-inserted "@Ann" plus attachment 2.
            final HashMap<String, Object> restContentMap = createContentMap();
            final List<TempAnonymousEntity> restRecipients = convertLabelsToRecipients();
            final List<AttachmentResource> selectedAttachments = new ArrayList<>(mSelectedAttachments);
            final Long referenceMessageId = mReferenceMessage == null ? null : mReferenceMessage.mId;
            // The full reset clears the attachments and reference and re-inserts the mentions once
            // more, leaving them ready for the next message.
            performFullReset(entitiesToReselect);

            // The sends run on the executor, so the sleeps between them never block the UI thread.
            Application.get().getExecutorService().execute(() -> {
                if (selectedAttachments.isEmpty()) {
                    sendMessage(messageChannel, validContentMap, null, referenceMessageId, validRecipients);
                } else {
                    // Each attachment is sent as its own message; only the first carries the text and reference
                    for (int i = 0, mI = selectedAttachments.size(); i < mI; ++i) {
                        sendMessage(messageChannel,
                                    i == 0 ? validContentMap : restContentMap,
                                    selectedAttachments.get(i),
                                    i > 0 ? null : referenceMessageId,
                                    i == 0 ? validRecipients : restRecipients);
                        // Waits 1500 ms after the first message and 750 ms after each later one,
                        // which spaces the messages in send order.
                        long sleepTime = i == 0 ? 1500 : 750;
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ignored) {}
                    }
                }
            });
        }
    }

    /**
     * Runs on the executor thread. A temporary local post item is created first and its id sent
     * with the request; success publishes notifications and, for an unsubscribed private
     * conversation, restores it, while failure reports the error only while the activity is
     * present.
     */
    private void sendMessage(final TempChannel messageChannel,
                             final HashMap<String, Object> contentMap,
                             AttachmentResource resource,
                             Long referenceMessageId,
                             List<TempAnonymousEntity> recipients) {
        // The check-in used here and in the request is read from mCurrentCheckIn when the send
        // runs, while the channel comes from the captured messageChannel.
        final long postItemId = AnonymousPostItem.createTemporaryAnonymousPostItem(mCurrentCheckIn,
                                                                                   messageChannel,
                                                                                   (String) contentMap.get("content"),
                                                                                   resource,
                                                                                   recipients,
                                                                                   referenceMessageId);

        CommunicationRetrofitClient.getInstance()
                                   .sendMessage(mCurrentCheckIn,
                                           messageChannel.mId,
                                           contentMap,
                                           resource,
                                           referenceMessageId,
                                           postItemId,
                                           new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notifyChatroomOfNewMessage(messageChannel,
                                           mCurrentCheckIn,
                                           response.optJSONObject("message"),
                                           (JSONArray) contentMap.get("recipients"));
                // Sending into a private conversation the user had unsubscribed from asks the
                // server to restore it.
                if (messageChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING && messageChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_UNSUBSCRIBED) {
                    ChannelRetrofitClient.getInstance().restoreConversation(messageChannel.mId, null);
                }
            }

            @Override
            public void onFailure(int status, String errorMessage, JSONObject errorResponse) {
                // An unverified email opens the verification dialog; other errors are shown as a
                // toast only when the server gave a non-empty message.
                if (ActivityUtil.isActivityPresent(getActivity())) {
                    if (status == ErrorCodes.EMAIL_NOT_VERIFIED) {
                        AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                    } else if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Fans out a sent message three ways: MQTT publishes, a server-side chatroom
            // notification, and a local MSG_REFRESH_CHAT message carrying the update type, the
            // place identifier and the channel id.
            private void notifyChatroomOfNewMessage(TempChannel channel, TempCheckIn checkIn, JSONObject serverMessageObject, JSONArray recipients) {
                notifyMqttSubscribersOfNewMessage(recipients);
                NotificationRetrofitClient.getInstance().notifyChatroomOfMessage(channel, checkIn, serverMessageObject, recipients);

                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put("update_type", ChatroomContentCoordinator.UPDATE_MESSAGE);
                updateMap.put("checkin_identifier", channel.getPlaceIdentifier());
                updateMap.put("channel_id", channel.mId);
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_REFRESH_CHAT, updateMap));
            }

            private void notifyMqttSubscribersOfNewMessage(JSONArray relevantRecipients) {
                MqttTopic newMessageTopic = MqttTopic.Path.NEW_MESSAGE.buildUpon().setTempChannel(messageChannel).build();
                // With no recipients, one generic publish goes to the channel's new-message topic;
                // otherwise each recipient id gets its own topic. Example: recipients [5, 9] give
                // two publishes.
                if (JSONUtil.isEmpty(relevantRecipients)) {
                    MqttManager.getInstance().publishGenericMessage(newMessageTopic);
                } else {
                    for (int i = 0, mI = relevantRecipients.length(); i < mI; ++i) {
                        MqttTopic subscribedTopic = newMessageTopic.buildUpon().setTempEntity(new TempAnonymousEntity(relevantRecipients.optLong(i))).build();
                        MqttManager.getInstance().publishGenericMessage(subscribedTopic);
                    }
                }
            }
        });
    }

    /**
     * Applies only in legacy worldwide places the user did not create, and not in private
     * messaging: the creator must be known and among the recipient labels. In any other situation
     * the check passes.
     */
    private boolean isWorldwideCompliant() {
        boolean valid = true;
        if (mCurrentCheckIn != null && PlaceHelper.isLegacyWorldwide(mCurrentCheckIn)
                && mEntityId != mCurrentCheckIn.mCreatorId && mCurrentChannel.mChannelType != Constants.ChannelType.PRIVATE_MESSAGING) {
            // An unknown creator offers a retry dialog; a known creator missing from the labels
            // offers to re-insert it.
            if (mPlaceCreatorEntity == null) {
                showInvalidCheckInCreatorDialog();
            } else if (!createIdsFromMessageRecipients().contains(mPlaceCreatorEntity.mId)) {
                showEmptyRecipientInWorldwideCheckInDialog();
            } else {
                return true;
            }
            valid = false;
        }
        return valid;
    }

    /**
     * Collects the ids of every recipient label, finalized or not.
     */
    private List<Long> createIdsFromMessageRecipients() {
        List<Long> ids = new ArrayList<>();
        List<SearchableLabel<TempAnonymousEntity>> labels = mRecipientSearcher.getLabels();
        for (SearchableLabel label : labels)
            ids.add(label.mMentionable.getId());
        return ids;
    }

    /**
     * Non-private channels always pass; a private one needs a resolved recipient and, in an
     * "anywhere" place, an existing relationship.
     */
    private boolean isDirectMessageCompliant() {
        if (mCurrentChannel.mChannelType != Constants.ChannelType.PRIVATE_MESSAGING)
            return true;
        else if (mDirectMessageEntity == null)
            showVisitorNotHereDialog();
        else if (PlaceHelper.isAnywherePlaceIdentifier(mDirectMessageEntity.getPlaceIdentifier()) && !mDirectMessageEntity.mRelationshipExists)
            showNoLongerFriendsDialog();
        else
            return true;
        return false;
    }

    private void showInvalidCheckInCreatorDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.unknown_administrator));
        dialogFragment.setMessage(getString(R.string.fix_unknown_administrator, mCurrentCheckIn.mPlaceName));
        dialogFragment.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The retry passes true so that a second failure is reported with a toast.
                configureForWorldwideStatus(mCurrentCheckIn.mCreatorId, true);
            }
        });
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        dialogFragment.show(getFragmentManager(), "dialog_unknown_checkin_administrator");
    }

    private void showEmptyRecipientInWorldwideCheckInDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.no_recipient));
        dialogFragment.setMessage(getString(R.string.no_worldwide_recipients_description, mCurrentCheckIn.mPlaceName, mPlaceCreatorEntity.getFullName()));
        dialogFragment.setPositiveButton(R.string.bttn_ok, (dialog, which) -> {
            // Re-checks the creator before re-inserting, since it is read when the button is
            // tapped.
            if (mPlaceCreatorEntity != null)
                addCheckInCreatorAsRecipient();
        });
        dialogFragment.show(getFragmentManager(), "dialog_no_update_location");
    }

    /**
     * Falls back to generic "this person" wording when the channel has no display name.
     */
    private void showVisitorNotHereDialog() {
        String userFriendlyName = mCurrentChannel.mUserFriendlyName;

        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.visitor_not_here_title, TextUtils.isEmpty(userFriendlyName)
                                                                                                ? getString(R.string.this_person_title)
                                                                                                : userFriendlyName));
        dialogFragment.setMessage(getString(R.string.visitor_not_here_description, TextUtils.isEmpty(userFriendlyName)
                                                                                                ? getString(R.string.this_capital_letter_person)
                                                                                                : userFriendlyName));
        dialogFragment.setPositiveButton(R.string.bttn_ok, null);
        dialogFragment.show(getFragmentManager(), "dialog_visitor_not_here");
    }

    private void showNoLongerFriendsDialog() {
        String userFriendlyName = mCurrentChannel.mUserFriendlyName;

        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.no_longer_friends_title));
        dialogFragment.setMessage(getString(R.string.no_longer_friends_description, TextUtils.isEmpty(userFriendlyName)
                                                                                                        ? getString(R.string.this_capital_letter_person)
                                                                                                        : userFriendlyName));
        dialogFragment.setPositiveButton(R.string.bttn_ok, null);
        dialogFragment.show(getFragmentManager(), "dialog_no_longer_friends");
    }

    /**
     * Builds the request body: "content" is the serialized text with label markup. Private
     * messaging always sends the channel's single recipient id; other channels send recipients
     * only when recipient labels exist, and with no labels the key is left out.
     */
    private HashMap<String, Object> createContentMap() {
        HashMap<String, Object> contentMap = new HashMap<>();
        contentMap.put("content", generateSerializedContent());
        if (mCurrentChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING) {
            contentMap.put("recipients", new JSONArray(Collections.singletonList(mCurrentChannel.mRecipientId)));
        } else if (mRecipientSearcher.containsLabels()) {
            JSONArray recipients = mRecipientSearcher.convertPhoneBookToJSONArray();
            // When labels exist but none convert to recipients and the place forbids recipientless
            // messages, the creator id is added and a diagnostic note is attached to the map.
            if (recipients.length() == 0 && !ChatHelper.recipientlessMessagesAllowed(mCurrentCheckIn)) {
                contentMap.put("worldwide_error",
                        "Sending message with anonymized content, but no recipients attached in MessagingFragment");
                recipients.put(mCurrentCheckIn.mCreatorId);
            }
            // An empty array is stored as a null value under the key rather than as an empty
            // array.
            contentMap.put("recipients", recipients.length() == 0 ? (JSONArray) null
                                                                  : recipients);
        }
        return contentMap;
    }

    /**
     * Recipient and channel labels are serialized together into the text, so mentions survive as
     * structured markup.
     */
    private String generateSerializedContent() {
        List<SearchableLabel> labels = getAllSearchableLabels();
        return TextSearcher.serialize(mMessageField.getText().toString(), labels);
    }

    /**
     * Lists the finalized recipient mentions of STANDARD channels so they can be re-inserted after
     * a send; other channel types return an empty list.
     */
    private List<TempAnonymousEntity> createEntityListFromMentionedEntities() {
        List<TempAnonymousEntity> entitiesToReselect = new ArrayList<>();
        if (mCurrentChannel.mChannelType == Constants.ChannelType.STANDARD) {
            for (SearchableLabel<TempAnonymousEntity> label : mRecipientSearcher.getLabels()) {
                if (label.isFinalized())
                    entitiesToReselect.add(new TempAnonymousEntity((TempEntity) label.mMentionable));
            }
        }
        return entitiesToReselect;
    }

    /**
     * Saves a draft when the send button is enabled, that is when there is sendable content. If
     * the only content is the auto-inserted creator mention, nothing is saved.
     */
    private void updateDraftMessage() {
        boolean sendButtonEnabled = mSendButton.isEnabled();

        // A message holding only the automatically added creator mention is not saved as a draft
        if (shouldPopulateMessageFieldWithCreator()) {
            // Works on a copy of the text, so removing creator mentions here never changes the
            // visible field.
            StringBuilder messageBuilder = new StringBuilder(mMessageField.getText().toString());
            List<SearchableLabel<TempAnonymousEntity>> labels = mRecipientSearcher.getLabels();
            Collections.sort(labels, (firstSearchableLabel, secondSearchableLabel) -> firstSearchableLabel.getMentionStart() - secondSearchableLabel.getMentionStart());
            // Labels are removed from last to first so that earlier offsets in the StringBuilder
            // stay valid. Example: "@Alex hello" without the creator mention leaves " hello",
            // which is saved, while "@Alex " alone trims to empty and is not.
            for (int i = labels.size() - 1; i >= 0; --i) {
                SearchableLabel label = labels.get(i);
                // A label counts as the creator only when its text still reads the mentioned name,
                // it is finalized and its mentionable equals the cached creator; the removal
                // starts at the label start so the prefix goes too.
                if (messageBuilder.subSequence(label.getMentionStart(), label.getMentionEnd()).toString().equals(label.mMentionable.getMentionedName())
                        && label.isFinalized() && mPlaceCreatorEntity.equals(label.mMentionable)) {
                    messageBuilder.replace(label.getLabelStart(), label.getMentionEnd(), "");
                }
            }
            sendButtonEnabled &= !messageBuilder.toString().trim().isEmpty();
        }

        // The draft is written asynchronously from the current field, attachments, recipients and
        // reference id.
        if (sendButtonEnabled) {
            QueryTask.build(() -> AnonymousPostItemQueries.Update.createDraftMessage(mCurrentCheckIn,
                                                                                     mCurrentChannel,
                                                                                     generateSerializedContent(),
                                                                                     mSelectedAttachments,
                                                                                     convertLabelsToRecipients(),
                                                                                     mReferenceMessage == null ? null : mReferenceMessage.mId))
                     .async(true)
                     .notifyTables(true)
                     .run();
        }
    }

    private List<TempAnonymousEntity> convertLabelsToRecipients() {
        List<TempAnonymousEntity> recipients = new ArrayList<>();
        List<SearchableLabel<TempAnonymousEntity>> labels = mRecipientSearcher.getLabels();
        if (labels != null && !labels.isEmpty()) {
            for (int i = 0, mI = labels.size(); i < mI; ++i) {
                TempAnonymousEntity mentionable = labels.get(i).mMentionable;
                // Labels whose mentionable fails TempEntity.isValid are left out of the recipient
                // list.
                if (TempEntity.isValid(mentionable))
                    recipients.add(mentionable);
            }
        }
        return recipients;
    }

    /**
     * Recipient labels come first, then channel labels; callers that need text order sort by
     * mention start.
     */
    private List<SearchableLabel> getAllSearchableLabels() {
        List<SearchableLabel> labels = new ArrayList<>(mRecipientSearcher.getLabels());
        labels.addAll(mChannelSearcher.getLabels());
        return labels;
    }

    /**
     * Inserts mention labels for the given people, skipping any already mentioned and any with a
     * blank name. Recipient search and the typing topic are switched off meanwhile, so the
     * insertions neither open the dropdown nor publish typing.
     */
    public void addRecipientsToComment(TempAnonymousEntity... entitiesToAdd) {
        mRecipientSearchListener.setSearchEnabled(false);
        mTypingChangeTopic.setEnabled(false);
        for (TempAnonymousEntity entity : entitiesToAdd) {
            if (!mRecipientSearcher.containsLabelWithMentionable(entity) && !entity.getMentionedName().trim().isEmpty())
                mRecipientSearcher.manuallyInsertLabel(entity);
        }
        mRecipientSearchListener.setSearchEnabled(true);
        mTypingChangeTopic.setEnabled(true);
        mMessageField.requestFocus();
    }

    /**
     * Inserts the worldwide creator as a mention, except in private messaging or when the creator
     * has no name. A space is added first when the text ends in a non-whitespace character; for
     * example "hi" becomes "hi " before the label.
     */
    private void addCheckInCreatorAsRecipient() {
        if (mPlaceCreatorEntity != null && !TextUtils.isEmpty(mPlaceCreatorEntity.getFullName()) && mCurrentChannel.mChannelType != Constants.ChannelType.PRIVATE_MESSAGING) {
            boolean shouldAddSpace = mMessageField.getText().length() != 0
                         && !mMessageField.getText().subSequence(mMessageField.getText().length() - 1, mMessageField.getText().length()).toString().trim()
                                                                                                                                                 .isEmpty();
            if (shouldAddSpace) {
                mMessageField.setSelection(mMessageField.length());
                mMessageField.getText().replace(mMessageField.getSelectionEnd(), mMessageField.getSelectionEnd(), " ", 0, 1);
            }
            addRecipientsToComment(new TempAnonymousEntity(mPlaceCreatorEntity));
        }
    }

    /**
     * Shows the characters left out of 180, which goes negative past the limit. Example: 170
     * characters leave 10, at or below 15, so the warning colour is used.
     */
    private void updateCharacterCount() {
        int messageLength = mMessageField.getText().length();
        mCharacterCounter.setText(String.valueOf(180 - messageLength));
        mCharacterCounter.setTextColor(180 - messageLength > 15 ? mCounterDefaultColor : mCounterWarningColor);
    }

    /**
     * Enabled when there is an attachment or non-blank text and, where the limit is enforced, no
     * more than 180 characters. Example: 181 characters in a limited channel stay disabled even
     * with an attachment.
     */
    private void updateSendButtonEnabledState() {
        int messageLength = mMessageField.getText().length();
        mSendButton.setEnabled((mSelectedAttachments.size() > 0 || !mMessageField.getText().toString().trim().isEmpty()) && (!enforcingCharacterLimit() || 180 >= messageLength));

        if (mSendButton.isEnabled()) {
            mSendButton.getDrawable().setColorFilter(null);
        } else {
            // A disabled button is drawn greyed by a zero-saturation colour matrix; enabling
            // removes the filter.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            mSendButton.getDrawable().setColorFilter(filter);
        }
    }

    /**
     * Any text, even only spaces, shows the cancel button.
     */
    private void updateCancelButtonVisibility() {
        mCancelButton.setVisibility(mMessageField.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Publishes the typing flag on the current channel's topic; while addRecipientsToComment has
     * the topic disabled, these publishes are suppressed.
     */
    private void notifyChannelMembersOfTypingChange(boolean typing) {
        Map<String, Object> typingMap = new HashMap<>();
        typingMap.put("typing", typing);
        MqttManager.getInstance().publishGenericMessage(mTypingChangeTopic, typingMap);
    }

    /**
     * The 180-character limit holds only outside private messaging, outside "anywhere" channels
     * and outside legacy worldwide places.
     */
    private boolean enforcingCharacterLimit() {
        return mCurrentChannel.mChannelType != Constants.ChannelType.PRIVATE_MESSAGING
                && !PlaceHelper.isAnywherePlaceIdentifier(mCurrentChannel.getPlaceIdentifier()) && !PlaceHelper.isLegacyWorldwide(mCurrentCheckIn);
    }

    /**
     * Starts a reply in STANDARD channels: resets the composition and mentions each checked-in
     * subscriber among the ids, sorted by name. In an "anywhere" channel, subscribers whose name
     * is unknown are skipped.
     */
    public void handleReply(Set<Long> ids, boolean replyingToHere) {
        if (!ids.isEmpty() && mCurrentChannel.mChannelType == Constants.ChannelType.STANDARD) {
            reset();
            List<ChatParticipant> subscriptions = ChannelSubscription.findCheckedInSubscribers(mCurrentChannel.mId, new ArrayList<>(ids), "name");
            List<TempAnonymousEntity> recipients = new ArrayList<>();
            if (!subscriptions.isEmpty()) {
                for (ChatParticipant subscription : subscriptions) {
                    if (!PlaceHelper.isAnywherePlaceIdentifier(subscription.getPlaceIdentifier()) || subscription.knowsName())
                        recipients.add(new TempAnonymousEntity(subscription));
                }
                addRecipientsToComment(recipients.toArray(new TempAnonymousEntity[recipients.size()]));
                showKeyboard();
            }

            // A toast reports when not every id could be mentioned. Example: ids {1, 2, 3} with
            // two subscribers found and one of them skipped leaves 1 recipient, so the toast
            // shows; no subscribers found at all also triggers it.
            if (ids.size() != recipients.size()) {
                if (PlaceHelper.isAnywherePlaceIdentifier(mCurrentChannel.getPlaceIdentifier())) {
                    Toast.makeText(getActivity(),
                                   getString(replyingToHere
                                                           ? R.string.error_could_not_reply_to_own_anywhere_message
                                                           : R.string.error_could_not_reply_to_other_anywhere_message),
                                   Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                                   getString(replyingToHere
                                                           ? R.string.error_could_not_reply_to_own_standard_message
                                                           : R.string.error_could_not_reply_to_other_standard_message),
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Cancelled results are ignored. Camera results become new attachments, and a trim result
     * replaces the matching entry in place and redraws the preview; a trim whose resource is no
     * longer selected is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Constants.REQ_CODE_SNAP_PICTURE:
            case Constants.REQ_CODE_RECORD_VIDEO:
                retrieveCreatedMediaUri(data);
                break;
            case Constants.RequestCode.TRIM_VIDEO:
                AttachmentResource resource = data.getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");
                // indexOf matches the returned copy against the list by equals, so the edited
                // resource keeps its original position.
                int indexOfEditedResource = mSelectedAttachments.indexOf(resource);
                if (indexOfEditedResource >= 0) {
                    mSelectedAttachments.set(indexOfEditedResource, resource);
                    updateSelectedMediaForAttachmentResourceChange();
                }
                break;
        }
    }

    /**
     * The resource arrives through a callback; a null result adds nothing. The ten-item cap was
     * checked before the camera was opened.
     */
    private void retrieveCreatedMediaUri(Intent data) {
        MediaUtil.retrieveAttachmentResourceFromIntent(data, true, attachmentResource -> {
            if (attachmentResource != null)
                handleAttachmentSelection(true, attachmentResource);
        });
    }

    @Override
    protected FeatureHighlight[] highlightableFeatures() {
        return new FeatureHighlight[] { FeatureHighlight.FEATURE_VIDEO_ATTACHMENTS };
    }

    /**
     * A highlight is only shown while the fragment is both visible and resumed.
     */
    @Override
    public void handleFeatureHighlight(FeatureHighlight highlight) {
        if (isVisible() && isResumed()) {
            if (highlight == FeatureHighlight.FEATURE_VIDEO_ATTACHMENTS) {
                showVideoAttachmentTooltip(highlight);
            }
        }
    }

    private void showVideoAttachmentTooltip(FeatureHighlight highlight) {
        showHighlightableTooltip(highlight, new TooltipHighlightCoordinator(
                                                                      getString(R.string.video_attachments),
                                                                      getString(R.string.videos_can_now_be_attached_to_messages),
                                                                      new VideoAttachmentTooltipHighlightDelegate()));
    }

    /**
     * MSG_CHANNEL_CHANGE rebinds only when a place is selected, a real channel is selected and the
     * message's channel differs from the coordinator's selection. MSG_REPLY_MESSAGE applies the
     * attached part directly, without consuming anything from the channel.
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case Constants.MSG_CHANNEL_CHANGE:
                TempChannel channel = (TempChannel) message.obj;
                if (PlaceHelper.getSelectedPlace() != null && ChatroomChannelCoordinator.getInstance().isRealChannelSelected()
                        && !channel.equals(ChatroomChannelCoordinator.getInstance().getSelectedChannel()))
                    refreshForChannelChange();
                break;
            case Constants.MSG_REPLY_MESSAGE:
                if (message.obj instanceof MessagePart) {
                    populateWithMessagePart((MessagePart) message.obj);
                }
                break;
        }
    }

    /**
     * Consumes the back press only to close a showing media selector; otherwise returns false so
     * the host handles it.
     */
    @Override
    public boolean handleBackButtonPressed() {
        if (!mMediaSelectorFragment.isHidden()) {
            dismissMediaSelector();
            return true;
        }

        return false;
    }

}
