/*
 * Displays one chat message in full, with its sender, text, attachment or link preview, quoted
 * reference message, like heart, and a list of who liked it. onCreate takes a prepopulated message
 * from the intent and binds it at once, marks it not loaded, then asks the server for the full
 * message and its voters. The reply is parsed on a background executor and handed to the main
 * thread. The voter list is then sorted in an AsyncTask, and the whole header and likers list are
 * rebound. The fields mMessage, mMessageLikers, mEntityInLikersList and mTotalNamelessLikers are
 * shared by binding, voting and the visibility toggle, while mMessageLoaded gates liking. A single
 * ExoPlayer, created in onCreate and released in onDestroy, plays video attachments inline inside
 * the list header.
 */
package com.jalmetor.mask.message;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.chatroom.MessageLikerAdapter;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.location.LatLngBounds;
import com.jalmetor.mask.location.MapUtil;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.media.ChannelGalleryActivity;
import com.jalmetor.mask.message.binding.MessageBinder;
import com.jalmetor.mask.net.CommunicationRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.OpenGraphObject;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.media.DrawableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child screen whose list header carries the message itself and whose rows are the named likers. A
 * footer row counts the likers who have no displayable name.
 */
public class ViewMessageActivity extends ChildActivity {
    /**
     * Boolean extra read in onCreate. The server is asked for the most recent reference message
     * only when this is true and the carried message has no reference, or a reference with a
     * negative id.
     */
    public static final String EXTRA_INCLUDE_REFERENCE_MESSAGE = "com.jalmetor.mask.EXTRA_INCLUDE_REFERENCE_MESSAGE";

    /**
     * The message on screen. It is replaced wholesale by the parsed server copy in
     * parseMessageAndVoters, and by its own reference message in onReferenceMessageClicked.
     */
    private TempAnonymousPostItem mMessage;
    /**
     * Named likers shown as list rows. The sorted server list replaces it, and the current user is
     * inserted at index 0 or removed when a vote changes.
     */
    private List<TempAnonymousEntity> mMessageLikers;
    /**
     * The signed-in user, built from the local database record; comparisons against it use mId.
     */
    private TempAnonymousEntity mTempEntity;
    /**
     * Voters whose friendly name came back empty; they are only counted and never listed.
     */
    private int mTotalNamelessLikers;
    /**
     * Tracks whether mTempEntity is already in mMessageLikers, so a vote change adds or removes it
     * at most once.
     */
    private boolean mEntityInLikersList;

    /**
     * Becomes true only after a server reply has been parsed; onHeartClicked refuses to vote while
     * it is false.
     */
    private boolean mMessageLoaded;
    /**
     * Flipped by onChangeLikersVisibilityClicked. While false, the adapter is given an empty list
     * instead of mMessageLikers.
     */
    private boolean mLikersVisible;

    /**
     * Guards the in-place sort of a voter list running on the AsyncTask thread.
     */
    Object mSortLock = new Object();
    private MessageBinder mBinder;

    MessageLikerAdapter mAdapter;
    ListView mListView;
    View mListViewHeader;
    /**
     * Shown by the scroll listener once the expand-likes row has scrolled above the top of the
     * list.
     */
    View mInvisibleHeader;
    TextView mExpandLikes;
    View mListViewFooter;

    ImageView mAttachmentView;
    TextView mAttachmentDuration;
    View mAttachmentViewContainer;
    View mGifButton;
    View mPlayButton;
    private SimpleExoPlayer mPlayer;
    private EmbeddedMessageAttachmentPlayerView mEmbeddedPlayerView;
    private Player.EventListener mPlayerListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_message);

        // Must run before the binder is built, because the place check on the next lines reads
        // mMessage.
        initEntityAndMessage();

        mInvisibleHeader = findViewById(R.id.invisible_header);
        configureListView();
        // Runs after configureListView because mEmbeddedPlayerView is looked up inside the header
        // inflated there.
        configureExoPlayer();

        mBinder = new MessageBinder(this, PlaceHelper.isHere(
                new PlaceIdentifier(mMessage.mPlaceId, mMessage.mPlaceType)));
        // The intent's copy is bound straight away, so the header has content while the fetch is
        // in flight.
        bindMessage();
        setMessageLoaded(false);
        // For example, if the extra is true and mReferenceMessage is null, this passes true; with
        // an extra of false it always passes false.
        getMessageInformation(getIntent().getBooleanExtra(EXTRA_INCLUDE_REFERENCE_MESSAGE, false)
                && (mMessage.mReferenceMessage == null || mMessage.mReferenceMessage.mId < 0L));
    }

    private void initEntityAndMessage() {
        // Looks up the local record for the account's entity id and wraps it as the anonymous
        // entity used for comparisons and likes.
        Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
                AccountManager.getInstance().getEntityId());
        mTempEntity = new TempAnonymousEntity(new TempEntity(entity));

        // configureMessage dereferences this value, so the intent must carry the extra.
        TempAnonymousPostItem postItem = getIntent()
                .getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        configureMessage(postItem);
    }

    private void configureMessage(TempAnonymousPostItem postItem) {
        mMessage = postItem;
        // When the current user sent the message, the sender is swapped for mTempEntity, so the
        // header and profile dialog use the locally stored entity.
        if (mMessage.mSenderEntity.mId == mTempEntity.mId) {
            mMessage.mSenderEntity = mTempEntity;
        }
    }

    private void configureListView() {
        mListView = findViewById(android.R.id.list);

        // Inflated with no parent and added as the list header. The attachment, inline player,
        // content text and expand-likes row all live inside it.
        mListViewHeader = View.inflate(this, R.layout.view_message_header, null);
        mAttachmentViewContainer = mListViewHeader.findViewById(R.id.attachment_container);
        mAttachmentView = mListViewHeader.findViewById(R.id.attachment);
        mAttachmentDuration = mListViewHeader.findViewById(R.id.duration);
        mGifButton = mListViewHeader.findViewById(R.id.bttn_gif);
        mPlayButton = mListViewHeader.findViewById(R.id.bttn_play);
        mEmbeddedPlayerView = mListViewHeader.findViewById(R.id.embedded_player_view);
        final TypefacedTextView content = mListViewHeader.findViewById(R.id.content);
        // Profile callback links open a profile dialog built from the URL's query parameters, and
        // channel links go to onChannelLinkClicked. Any other link returns false, leaving it to
        // the view.
        content.setOnLinkClickListener(((v, span) -> {
            if (span instanceof URLSpan) {
                String url = ((URLSpan) span).getURL();
                if (url.startsWith(Constants.CALLBACK_URL_PROFILE)) {
                    Uri uri = Uri.parse(url);
                    // Long.parseLong and Integer.parseInt throw NumberFormatException if a numeric
                    // parameter is missing or malformed. A missing relationship_exists parses as
                    // false.
                    TempAnonymousEntity entity = new TempAnonymousEntity(
                            Long.parseLong(uri.getQueryParameter("id")),
                            uri.getQueryParameter("name"),
                            Integer.parseInt(uri.getQueryParameter("entity_type")), "");
                    entity.mPlaceId = Long.parseLong(uri.getQueryParameter("place_id"));
                    entity.mPlaceType = uri.getQueryParameter("place_type");
                    entity.mRelationshipExists = Boolean.parseBoolean(
                            uri.getQueryParameter("relationship_exists"));
                    entity.mTheirFlag = Integer.parseInt(uri.getQueryParameter("their_flag"));

                    launchProfileDialog(entity);
                    return true;
                } else if (url.startsWith(Constants.CALLBACK_URL_CHANNEL)) {
                    onChannelLinkClicked(Uri.parse(url));
                    return true;
                }
            }

            return false;
        }));

        // Passing false for isSelectable keeps the header from acting as a clickable item. It is
        // added before setAdapter, which older platform versions require.
        mListView.addHeaderView(mListViewHeader, null, false);

        mListViewFooter = View.inflate(this, R.layout.view_message_footer, null);
        // The footer reports anonymous likers. It stays hidden until
        // updateForLikerVisibilityChange decides otherwise.
        mListView.addFooterView(mListViewFooter, null, false);
        mListViewFooter.setVisibility(View.GONE);

        mExpandLikes = mListViewHeader.findViewById(R.id.expand_likes);

        mMessageLikers = new ArrayList<>();
        // The adapter starts with this list. Later updates go through refreshList, not through
        // this reference.
        mAdapter = new MessageLikerAdapter(this, mMessageLikers);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(((parent, view, position, id) -> {
            // Because a header is present, the list wraps the adapter, and getItemAtPosition
            // accounts for the header offset when returning the liker.
            launchProfileDialog((TempAnonymousEntity) parent.getItemAtPosition(position));
        }));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The expand-likes row's y inside the list is its parent's y plus its own. For
                // example, a parent at -120 with the row at 40 gives -80, which is below 0, so the
                // invisible header is shown.
                float absoluteExpandLikesY =
                        ((View) mExpandLikes.getParent()).getY() + mExpandLikes.getY();
                mInvisibleHeader.setVisibility(absoluteExpandLikesY < 0F ? View.VISIBLE :
                        View.GONE);
            }
        });
    }

    private void configureExoPlayer() {
        // One player per activity. It is paused in onPause or onStop and released in onDestroy.
        mPlayer = ExoPlayerFactory.newSimpleInstance(this);
        mPlayerListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // While buffering, the controller is hidden only if the video is already fully
                // shown, and the buffer indicator appears.
                if (playbackState == Player.STATE_BUFFERING) {
                    if (mEmbeddedPlayerView.getPlayerView().getAlpha() == 1.0F) {
                        mEmbeddedPlayerView.getPlayerView().hideController();
                    }

                    mEmbeddedPlayerView.getBufferView().setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    // On the first ready state after buffering, the play button and full opacity
                    // return, undoing the zero alpha that playMedia set for a new URI.
                    if (mEmbeddedPlayerView.getBufferView().getVisibility() == View.VISIBLE) {
                        mPlayButton.setVisibility(View.VISIBLE);
                        mEmbeddedPlayerView.getBufferView().setVisibility(View.GONE);

                        mEmbeddedPlayerView.getPlayerView().setAlpha(1.0F);
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    // At the end of playback the view is hidden and rewound, so the next play
                    // starts from the beginning.
                    hideAndResetPlayer();
                }
            }
        };
        mPlayer.addListener(mPlayerListener);
        mEmbeddedPlayerView.setPlayer(mPlayer);
        // Zoom mode fills the frame by cropping, and the transparent shutter keeps the header
        // visible behind it before the first frame.
        mEmbeddedPlayerView.getPlayerView().setResizeMode(
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        mEmbeddedPlayerView.getPlayerView().setShutterBackgroundColor(Color.TRANSPARENT);
        mEmbeddedPlayerView.setBufferTextSize(14.0F);
        mEmbeddedPlayerView.findViewById(R.id.bttn_x_video_player)
                .setOnClickListener(v -> hideAndResetPlayer());
    }

    @Override
    protected boolean isThemed() {
        return true;
    }

    @Override
    protected int getTheme(String theme) {
        return ThemeManager.getInstance().getTheme(theme, true);
    }

    @Override
    protected boolean canLaunchPictureInPictureVideoPlayer() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Make GIFs continue playing if we've resumed and we're viewing a GIF
        if (mAttachmentViewContainer.getVisibility() == View.VISIBLE) {
            DrawableUtil.updateGifDrawableRunStateIfPossible(mAttachmentView, mGifButton, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Below API 24 playback stops in onPause. From API 24 the activity can stay visible while
        // paused, for example in multi-window, so onStop handles it instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleans up the embedded view first, then detaches the listener before releasing, so no
        // state callback reaches views being torn down.
        mEmbeddedPlayerView.cleanup();
        mPlayer.removeListener(mPlayerListener);
        mPlayer.release();
    }

    /**
     * Full rebind used after the likers list changes, from the sort result or from a vote.
     */
    private void bindContentToViews() {
        bindMessage();
        updateForLikerVisibilityChange();
        // Hiding likers passes a fresh empty list and leaves mMessageLikers itself untouched.
        mAdapter.refreshList(mLikersVisible ? mMessageLikers : new ArrayList<>());
    }

    private void bindMessage() {
        TextView date = mListViewHeader.findViewById(R.id.date);
        date.setText(mBinder.createDateHeaderFromDate((long) mMessage.mDate));
        mBinder.configureImageArea(mMessage.mSenderEntity.mId,
                mMessage.mSenderEntity.getFullName(), mMessage.mSenderEntity.getImage(),
                mListViewHeader.findViewById(R.id.initial), mListViewHeader.findViewById(R.id.image));

        final boolean noContent = TextUtils.isEmpty(mMessage.mContent);
        // Passes gender 0 whenever the current user's own gender is 0 or less; otherwise it passes
        // the sender's gender. The date goes to the name row only when there is no text content.
        mBinder.configureName(mMessage.getUserFriendlySenderName(),
                (mMessage.mSenderEntity.mExpertise == null) ? "" : mMessage.mSenderEntity.mExpertise.mName,
                (mTempEntity.mGender <= 0) ? 0 :
                        mMessage.mSenderEntity.mGender, mMessage.mPlaceName,
                noContent ? Long.valueOf((long) mMessage.mDate) : null,
                mListViewHeader.findViewById(R.id.name));

        final TypefacedTextView content = mListViewHeader.findViewById(R.id.content);
        // An empty or null content hides the text view and skips link building.
        content.setVisibility(noContent ? View.GONE : View.VISIBLE);
        if (!noContent) {
            List<TextUtil.Linkify.Linkable> linkables = ChatHelper.getLinkables(mMessage, true);
            mBinder.configureContentForRegularMessage(false, mMessage.mContent, (long) mMessage.mDate,
                    content, linkables);
        }

        bindMessageAttachmentArea();
        configureReferenceMessage();

        mBinder.configureHeartForLikes(mMessage.mMyVote, mMessage.mTotalVotes,
                mListViewHeader.findViewById(R.id.heart), mListViewHeader.findViewById(R.id.heart_count));
    }

    private void bindMessageAttachmentArea() {
        mBinder.configureAttachment(mMessage.mAttachment, mAttachmentViewContainer, mAttachmentView,
                mAttachmentDuration, mGifButton, mPlayButton, true, null);

        // Configure website content, if there is any
        final View websiteContent = mListViewHeader.findViewById(R.id.website_content);
        // A valid attachment takes precedence over a link preview. Only messages without one look
        // for a website URL in the content.
        if (AttachmentResource.isValid(mMessage.mAttachment)) {
            websiteContent.setVisibility(View.GONE);
        } else {
            String url = mBinder.getFirstWebsiteUrl(mMessage.mContent);
            if (url == null) {
                websiteContent.setVisibility(View.GONE);
            } else {
                mBinder.configureWebsiteContent(mMessage.mId, url, mMessage.mOpenGraphObject, websiteContent,
                        websiteContent.findViewById(R.id.website_content_image),
                        websiteContent.findViewById(R.id.website_video_play_bttn),
                        websiteContent.findViewById(R.id.website_title),
                        websiteContent.findViewById(R.id.website_description),
                        websiteContent.findViewById(R.id.favicon),
                        websiteContent.findViewById(R.id.website_url), null);
            }

            // Stores the URL, or null when there is none, for onWebsiteContentClicked to open.
            websiteContent.setTag(url);
        }
    }

    private void configureReferenceMessage() {
        View referenceMessageContainer = mListViewHeader.findViewById(R.id.ref_message_container);
        // A null reference or a negative id hides the container and drops the binder's saved id.
        // Otherwise exactly one of three states is shown: full, hidden, or loading.
        if (mMessage.mReferenceMessage != null && mMessage.mReferenceMessage.mId >= 0L) {
            final TempAnonymousPostItem referenceMessage = mMessage.mReferenceMessage;
            // The full form needs a sender with a positive id and either text or a valid
            // attachment.
            if (referenceMessage.mSenderEntity != null && referenceMessage.mSenderEntity.mId > 0L
                    && (!TextUtils.isEmpty(referenceMessage.mContent)
                    || AttachmentResource.isValid(referenceMessage.mAttachment))) {
                referenceMessage.mSenderEntity.youifyNameIfNeeded(false);

                mBinder.configureReferenceMessage(referenceMessage.mId,
                        referenceMessage.mSenderEntity.getUserFriendlyName(true),
                        referenceMessage.mContent, referenceMessage.mAttachment, referenceMessageContainer,
                        referenceMessageContainer.findViewById(R.id.ref_message_attachment),
                        referenceMessageContainer.findViewById(R.id.ref_message_video_icon),
                        referenceMessageContainer.findViewById(R.id.ref_message_sender_name),
                        referenceMessageContainer.findViewById(R.id.ref_message_content_container),
                        referenceMessageContainer.findViewById(R.id.ref_message_content),
                        referenceMessageContainer.findViewById(R.id.ref_message_status_progress));
            } else if (mMessage.mReferenceMessageHidden) {
                mBinder.configureHiddenReferenceMessage(referenceMessage.mId, referenceMessageContainer,
                        referenceMessageContainer.findViewById(R.id.ref_message_attachment),
                        referenceMessageContainer.findViewById(R.id.ref_message_video_icon),
                        referenceMessageContainer.findViewById(R.id.ref_message_sender_name),
                        referenceMessageContainer.findViewById(R.id.ref_message_content_container),
                        referenceMessageContainer.findViewById(R.id.ref_message_content),
                        referenceMessageContainer.findViewById(R.id.ref_message_status_progress));
            } else {
                // The loading form fetches the reference. Its callback only stores the result and
                // the hidden flag on mMessage; it does not rebind the header.
                mBinder.configureLoadingReferenceMessage(mMessage.mId, referenceMessage.mId,
                        true, referenceMessageContainer,
                        referenceMessageContainer.findViewById(R.id.ref_message_attachment),
                        referenceMessageContainer.findViewById(R.id.ref_message_video_icon),
                        referenceMessageContainer.findViewById(R.id.ref_message_sender_name),
                        referenceMessageContainer.findViewById(R.id.ref_message_content_container),
                        referenceMessageContainer.findViewById(R.id.ref_message_content),
                        referenceMessageContainer.findViewById(R.id.ref_message_status_progress),
                        (newReferenceMessage, referenceMessageHidden) -> {
                            // A null newReferenceMessage keeps the existing reference, but the
                            // hidden flag is always overwritten.
                            if (mMessage != null) {
                                if (newReferenceMessage != null) {
                                    mMessage.mReferenceMessage = newReferenceMessage;
                                }
                                mMessage.mReferenceMessageHidden = referenceMessageHidden;
                            }
                        });
            }
        } else {
            referenceMessageContainer.setVisibility(View.GONE);
            mBinder.removeSavedReferenceMessageId(referenceMessageContainer);
        }
    }

    private void updateForLikerVisibilityChange() {
        // With no named likers and no nameless ones, the row reads as having nothing to view;
        // otherwise it offers to hide or view.
        mExpandLikes.setText(mMessageLikers.isEmpty() && mTotalNamelessLikers == 0 ?
                R.string.no_likes_to_view_title : (mLikersVisible ? R.string.hide_likes_title :
                R.string.view_likes_title));

        // With named likers listed above, the footer shows an ampersand and the "other anonymous
        // likes" wording. With none, it shows an image and the plain count.
        mListViewFooter.findViewById(R.id.ampersand).setVisibility(mMessageLikers.isEmpty() ?
                View.INVISIBLE : View.VISIBLE);
        mListViewFooter.findViewById(R.id.image).setVisibility(mMessageLikers.isEmpty() ?
                View.VISIBLE : View.INVISIBLE);

        TextView anonymousLikers = mListViewFooter.findViewById(R.id.anonymous_likers);
        anonymousLikers.setText(getString(mMessageLikers.isEmpty() ?
                R.string.number_anonymous_likes : R.string.number_other_anonymous_likes,
                mTotalNamelessLikers));

        // For example, with 3 nameless likers and likers visible, the footer shows; with 0
        // nameless likers, or while hidden, it is gone.
        mListViewFooter.setVisibility(mTotalNamelessLikers == 0 || !mLikersVisible ?
                View.GONE : View.VISIBLE);
    }

    /**
     * setMessageLoaded(true) is only reached through a successful, non-null reply. After any
     * failure, liking stays blocked.
     */
    public void getMessageInformation(boolean checkForMostRecentReferenceMessage) {
        CommunicationRetrofitClient.getInstance().fetchMessage(mMessage.mId,
                checkForMostRecentReferenceMessage, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (jsonObject != null) {
                    parseMessageAndVoters(jsonObject);
                } else {
                    Toast.makeText(Application.get(), R.string.error_message_could_not_be_loaded_are_you_sure_it_hasnt_been_deleted, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                // An empty error message, or the generic unexpected-network text, is replaced by
                // the could-not-be-loaded message; a server-supplied message is shown as it is.
                Toast.makeText(Application.get(),
                        TextUtils.isEmpty(errorMessage) || getString(R.string.error_unexpected_network_error).equals(errorMessage) ?
                                getString(R.string.error_message_could_not_be_loaded) : errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void parseMessageAndVoters(JSONObject jsonObject) {
        // Parsing runs on the shared executor at background priority. If any JSON step throws,
        // nothing is posted and the screen stays in its not-loaded state.
        Application.get().getExecutorService().execute(() -> {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                TempAnonymousPostItem message = new TempAnonymousPostItem(jsonObject.getJSONObject("message"), true);
                // A JSON null or missing reference_message yields null here, and the old reference
                // is then kept on the main thread.
                TempAnonymousPostItem latestReferenceMessage = jsonObject.isNull("reference_message") ? null :
                        new TempAnonymousPostItem(jsonObject.getJSONObject("reference_message"), true);
                JSONArray voters = jsonObject.getJSONArray("voters");

                List<TempAnonymousEntity> likers = new ArrayList<>();
                int length = voters.length();
                boolean entityInLikersList = false;
                int totalNamelessLikers = 0;
                // For example, voters [Ann, a nameless voter, the current user] give likers [Ann,
                // current user], a nameless count of 1 and entityInLikersList true.
                for (int i = 0; i < length; i++) {
                    TempAnonymousEntity entity = new TempAnonymousEntity(voters.getJSONObject(i));
                    if (TextUtils.isEmpty(entity.getUserFriendlyName())) {
                        totalNamelessLikers++;
                    } else {
                        likers.add(entity);
                        if (!entityInLikersList && entity.mId == mTempEntity.mId) {
                            entityInLikersList = true;
                        }
                    }
                }

                final boolean finalEntityInLikersList = entityInLikersList;
                final int finalTotalNamelessLikers = totalNamelessLikers;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Runs on the main thread. The server copy replaces mMessage but inherits the
                    // current link preview and hidden flag, and keeps the old reference unless a
                    // newer one arrived.
                    final OpenGraphObject currentOpenGraphObject = mMessage.mOpenGraphObject;
                    final TempAnonymousPostItem referenceMessage = latestReferenceMessage == null
                            ? mMessage.mReferenceMessage : latestReferenceMessage;

                    boolean referenceMessageHidden = mMessage.mReferenceMessageHidden;
                    mMessage = message;
                    mMessage.mReferenceMessage = referenceMessage;
                    mMessage.mReferenceMessageHidden = referenceMessageHidden;
                    mMessage.mOpenGraphObject = currentOpenGraphObject;

                    mEntityInLikersList = finalEntityInLikersList;
                    mTotalNamelessLikers = finalTotalNamelessLikers;
                    // setMessageLoaded(true) takes effect immediately, while the likers are bound
                    // only after the background sort completes.
                    cleanupVotersAndBindMessage(likers);
                    setMessageLoaded(true);
                });
            } catch (JSONException e) {
            }
        });
    }

    private void cleanupVotersAndBindMessage(List<TempAnonymousEntity> voters) {
        // Captured once so the comparator on the worker thread does not read the field.
        final long entityId = mTempEntity.mId;
        //noinspection unchecked
        new AsyncTask<List, Void, List>() {
            @Override
            protected List doInBackground(List... voterLists) {
                synchronized (mSortLock) {
                    // Current user first, then people with an existing relationship, then by name
                    Collections.sort((List<TempAnonymousEntity>) voterLists[0], (lhs, rhs) -> {
                        boolean lRelationshipExists = lhs.mRelationshipExists;
                        boolean rRelationshipExists = rhs.mRelationshipExists;

                        if (lhs.mId == entityId) {
                            return Integer.MIN_VALUE;
                        } else if (rhs.mId == entityId) {
                            return Integer.MAX_VALUE;
                        } else if (lRelationshipExists != rRelationshipExists) {
                            return (rRelationshipExists ? 1 : 0) - (lRelationshipExists ? 1 : 0);
                        } else {
                            String lName = lhs.getUserFriendlyName();
                            String rName = rhs.getUserFriendlyName();
                            // Names are non-empty here, because nameless voters were filtered out
                            // before sorting.
                            return lName.compareToIgnoreCase(rName);
                        }
                    });
                }
                return voterLists[0];
            }

            @Override
            protected void onPostExecute(List likers) {
                // The activity may have finished while sorting ran, so binding is skipped then.
                if (!ActivityUtil.isActivityPresent(ViewMessageActivity.this)) {
                    return;
                }

                mMessageLikers = likers;
                bindContentToViews();
            }
        }.execute(voters);
    }

    private void setMessageLoaded(boolean messageLoaded) {
        mMessageLoaded = messageLoaded;
        // Not loaded means a blank, disabled expand-likes row and hidden separators; loaded
        // re-enables it but leaves the text for the next bind to set.
        if (!mMessageLoaded) {
            mExpandLikes.setText("");
        }

        mExpandLikes.setEnabled(mMessageLoaded);
        mListViewHeader.findViewById(R.id.header_bottom_top_separator).setVisibility(mMessageLoaded ?
                View.VISIBLE : View.GONE);
        mListViewHeader.findViewById(R.id.header_bottom_bottom_separator).setVisibility(mMessageLoaded ?
                View.VISIBLE : View.GONE);
    }

    public void onMessageSenderImageClicked(View view) {
        launchProfileDialog(createTempAnonymousEntityFromMessage());
    }

    public void onChannelLinkClicked(Uri uri) {
        // A missing or non-numeric id throws NumberFormatException.
        long channelId = Long.parseLong(uri.getQueryParameter("id"));
        String name = uri.getQueryParameter("name");
        Channel channel = Channel.findChannel(DatabaseManager.getInstance(), channelId, false);

        // Make sure the user qualifies to view this channel, if channel is currently loaded
        if (!PlaceHelper.arePlacesAvailable() && (channel == null ||
                !MapUtil.isCoordinateWithinBoundingBox(LocationUpdater.getInstance().getCurrentLatLngOrZero(), new LatLngBounds(
                        new LatLng(channel.getNearbyMinLatitude(), channel.getNearbyMinLongitude()),
                        new LatLng(channel.getNearbyMaxLatitude(), channel.getNearbyMaxLongitude()))) &&
                !channel.isWorldwide()
        )) {
            Toast.makeText(this,
                    R.string.you_cannot_view_this_channel_right_now_you_might_be_too_far_away_from_it_or_checked_into_a_different_chatroom,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (PlaceHelper.arePlacesAvailable() && !PlaceHelper.isHere(new PlaceIdentifier(mMessage.mPlaceId, mMessage.mPlaceType))) {
            Toast.makeText(this, R.string.you_cannot_view_this_channel_because_you_are_checked_out_of_the_channels_chatroom,
                    Toast.LENGTH_LONG).show();
            return;
        }

        ChatroomChannelCoordinator.getInstance().setSelectedChannel(
                channel == null ? new TempChannel(channelId, 1, name) : new TempChannel(channel));
        // Closes this screen, then asks MainActivity, through the message center, to show the
        // chatroom panel without animating the drawer.
        finish();
        launchChatroomFragment();
    }

    public void onAttachmentClicked(View view) {
        ChannelGalleryActivity.launchIntent(this, view,
                (mMessage.mAttachment.isVideo() ? mPlayButton : null), mMessage,
                "view_message_attachment_");
    }

    public void onStartGifClicked(View view) {
        ImageView imageView = mListViewHeader.findViewById(R.id.attachment);
        // Only acts while the attachment image is on screen.
        if (imageView.isShown()) {
            DrawableUtil.updateGifDrawableRunStateIfPossible(imageView, view, true);
        }
    }

    public void onPlayAttachmentClicked(View view) {
        playMedia(mMessage.mAttachment.getUriByPrepending(Constants.mediaUrl("https://media.example/files/")));
    }

    private void playMedia(Uri uri) {
        mEmbeddedPlayerView.setVisibility(View.VISIBLE);
        mPlayer.setPlayWhenReady(true);

        // Replaying the same URI just resumes. A new URI hides the play button and keeps the
        // player invisible until the ready state in the listener reveals it.
        if (!uri.equals(mEmbeddedPlayerView.getMediaUri())) {
            mPlayButton.setVisibility(View.GONE);
            mEmbeddedPlayerView.getPlayerView().setAlpha(0.0F);

            mEmbeddedPlayerView.setMediaUri(uri);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                    new DefaultDataSourceFactory(this,
                            "Mask")).createMediaSource(uri);
            mPlayer.prepare(mediaSource);
        }
    }

    private void hideAndResetPlayer() {
        hidePlayerView();
        mPlayer.setPlayWhenReady(false);
        // Seeks to the first window at position 0, so a later play restarts from the beginning.
        mPlayer.seekTo(0, 0L);
    }

    private void hidePlayerView() {
        mEmbeddedPlayerView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    public void onWebsiteContentClicked(View view) {
        // The tag comes from bindMessageAttachmentArea. A null tag means no website URL, so
        // nothing opens.
        String url = (String) view.getTag();
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void onReferenceMessageClicked(View view) {
        // Switches this screen to the quoted message. Any inline video is stopped, the reference's
        // local data is bound, and a fresh fetch runs without asking for its own latest reference.
        configureMessage(mMessage.mReferenceMessage);
        if (mEmbeddedPlayerView.getVisibility() == View.VISIBLE) {
            mEmbeddedPlayerView.setVisibility(View.GONE);
            mPlayer.stop();
        }

        bindMessage();
        setMessageLoaded(false);
        getMessageInformation(false);
    }

    public void onHeartClicked(View view) {
        // Votes depend on mMyVote and the likers list from the server copy, so they wait until it
        // has loaded.
        if (!mMessageLoaded) {
            Toast.makeText(this, R.string.error_message_could_not_be_loaded_try_liking_it_some_other_time,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The heart is disabled and its count pulses until either callback cancels the animation.
        final Animator startAnimator = startHeartbeatAndDisableLiking(view);
        CommunicationRetrofitClient.getInstance().voteForMessage(mTempEntity.mId, mMessage.mId,
                (mMessage.mMyVote == 0 ? 1 : 0), new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                startAnimator.cancel();
                stopHeartbeatAndEnableLiking(view);

                try {
                    JSONObject votingData = response.optJSONObject("voting_data");
                    updateMessageForVoteChange(votingData);

                    // Notify the chatroom that the vote was made
                    votingData.put("message_sender_id", mMessage.mSenderEntity.mId);
                    NotificationRetrofitClient.getInstance().notifyChatroomOfMessageVote(
                            new TempCheckIn(mMessage.mPlaceId, mMessage.mPlaceType), votingData);
                } catch (JSONException e) {
                    // ignore
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                startAnimator.cancel();
                stopHeartbeatAndEnableLiking(view);

                // An unverified email opens the verification dialog. Other failures toast "unable
                // to like" or "unlike", chosen from mMyVote, which the failure left unchanged.
                if (ActivityUtil.isActivityPresent(ViewMessageActivity.this) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                } else {
                    Toast.makeText(Application.get(), Application.get().getString(R.string.error_unable_to_like_message,
                            getString(mMessage.mMyVote == 0 ? R.string.like : R.string.unlike)), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void updateMessageForVoteChange(JSONObject votingData) {
        // Apply the server's vote result and keep the likers list in sync with it
        mMessage.mMyVote = votingData.optInt("value");
        mMessage.mTotalVotes = votingData.optInt("total_votes");

        // For example, a value of 1 while not listed inserts the current user at index 0. A value
        // of 0 while listed removes them. Other combinations leave the list as it is, with no
        // rebind.
        if (mMessage.mMyVote > 0 && !mEntityInLikersList) {
            mMessageLikers.add(0, mTempEntity);
            mEntityInLikersList = true;
            bindContentToViews();
        } else if (mMessage.mMyVote <= 0 && mEntityInLikersList) {
            mMessageLikers.remove(mTempEntity);
            mEntityInLikersList = false;
            bindContentToViews();
        }
    }

    private Animator startHeartbeatAndDisableLiking(View view) {
        view.setEnabled(false);

        View heartCount = ((View) view.getParent()).findViewById(R.id.heart_count);
        heartCount.setAlpha(1.0F);

        ObjectAnimator heartbeat = ObjectAnimator.ofFloat(heartCount, "alpha", 0.25F);
        // 1000 * 33 / 100 in integer arithmetic gives 330 ms per swing.
        heartbeat.setDuration(TimeUnit.SECONDS.toMillis(1) * 33 / 100);
        // Infinite reverse repeats swing alpha between 1 and 0.25 until the caller cancels.
        heartbeat.setRepeatCount(ValueAnimator.INFINITE);
        heartbeat.setRepeatMode(ValueAnimator.REVERSE);
        heartbeat.setInterpolator(new AccelerateDecelerateInterpolator());
        heartbeat.start();

        return heartbeat;
    }

    private Animator stopHeartbeatAndEnableLiking(View view) {
        view.setEnabled(true);
        // The pulsing ObjectAnimator is cancelled by the caller. This fades the count back to full
        // alpha over the same 330 ms.
        view.clearAnimation();

        ObjectAnimator restoreAlpha = ObjectAnimator.ofFloat(
                ((View) view.getParent()).findViewById(R.id.heart_count), "alpha", 1.0F);
        restoreAlpha.setDuration(TimeUnit.SECONDS.toMillis(1) * 33 / 100);
        restoreAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        restoreAlpha.start();

        return restoreAlpha;
    }

    public void onChangeLikersVisibilityClicked(View view) {
        // Does nothing when there are no likers, named or nameless.
        if (mMessageLikers.size() > 0 || mTotalNamelessLikers > 0) {
            mLikersVisible = !mLikersVisible;
            updateForLikerVisibilityChange();
            mAdapter.refreshList(mLikersVisible ? mMessageLikers : new ArrayList<>());
        }
    }

    private void launchProfileDialog(TempAnonymousEntity entity) {
        // The entity travels as a parcelable argument, and the dialog is shown under the tag
        // "ProfileDialog".
        ContactCardDialogFragment fragment = new ContactCardDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.jalmetor.EXTRA_ENTITY", entity);
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), "ProfileDialog");
    }

    private void launchChatroomFragment() {
        Map<String, Object> map = new HashMap<>();
        // Tells MainActivity which left-panel item to open and not to animate the drawer. The
        // message goes only to that activity.
        map.put("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM);
        map.put("AnimateDrawerKey", false);
        ApplicationMessageCenter.getInstance().sendLocalMessageOnce(Message.obtain(null,
                10, map), MainActivity.class);
    }

    private TempAnonymousEntity createTempAnonymousEntityFromMessage() {
        TempAnonymousEntity entity = new TempAnonymousEntity(mMessage.mSenderEntity.mId,
                mMessage.mSenderEntity.getUserFriendlyName(), mMessage.mSenderEntity.getEntityType(),
                mMessage.mSenderEntity.getImage());
        entity.mPlaceId = mMessage.mPlaceId;
        entity.mPlaceType = mMessage.mPlaceType;
        entity.mExpertise = mMessage.mSenderEntity.mExpertise;
        entity.mMyFlag = mMessage.mMyFlag;
        entity.mTheirFlag = mMessage.mTheirFlag;
        // The relationship is forced true when the place is a business and the sender is that
        // business itself; otherwise the message's personal relationship flag is used.
        entity.mRelationshipExists = "BUSINESS".equals(mMessage.mPlaceType) &&
                mMessage.mSenderEntity.mId == mMessage.mPlaceId ?
                true : mMessage.mPersonalRelationshipExists;
        return entity;
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to run right after finish to replace the closing animation
        // with the left-to-right slide.
        setCustomFinishAnimation();
    }

    @Override
    public boolean navigateUpTo(Intent upIntent) {
        boolean success = super.navigateUpTo(upIntent);
        // Up navigation gets the same slide as finish.
        setCustomFinishAnimation();
        return success;
    }

    private void setCustomFinishAnimation() {
        overridePendingTransition(R.anim.slide_in_left_to_right_200,
                R.anim.slide_out_left_to_right_200);
    }
}
