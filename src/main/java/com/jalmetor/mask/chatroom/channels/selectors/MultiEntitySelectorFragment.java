/*
 * Lets the user pick several people, either contacts or chatroom participants, to invite to the
 * currently selected channel. Picked people appear as removable entries in a wrapping search area
 * above a list that a cursor loader fills and filters by the typed text. Each pick or removal
 * updates mInvitedEntities, the list adapter's selection state and the search area's animated
 * height together. On save, the selection either goes to a registered listener or is sent to the
 * server as channel invitations, after the invite limit and the user's current check-in are
 * checked. Channels that need a passcode ask for it first, and cancelling the prompt closes the
 * screen.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.core.views.WrappableView;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.chatroom.channels.EnterChannelPasscodeFragment;
import com.jalmetor.mask.chatroom.channels.MultiEntityWrapperViewAdapter;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChannelSubscription;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.LogWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment that manages a {@link ListView} backed by a {@link BaseEntitySelectorAdapter}, letting
 * the user pick several {@link TempAnonymousEntity} elements (contacts or chatroom participants).
 * The selection is either handed to a {@link MultiEntitySelectorListener} or sent as channel
 * invitations.
 */
public class MultiEntitySelectorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Callback for a caller that wants the picked entities instead of having invitations sent;
     * onSaveClicked passes it the fragment's own mInvitedEntities list.
     */
    public interface MultiEntitySelectorListener {
        void entitiesSelected(List<TempAnonymousEntity> idsAndNames);
    }

    /**
     * Bundle key under which the picked entities survive recreation; onCreate reads it back in
     * preference to the prepopulated extra.
     */
    private static String INSTANCE_INVITED_ENTITIES = "invited_entities";
    /**
     * Height of one row of picked entries; the search container grows by this amount per row.
     */
    private static int SEARCH_CONTAINER_MIN_HEIGHT = (int) Util.dpToPx(38);
    /**
     * Upper bound on the search container height, equal to three rows of 38dp, so a fourth row or
     * more scrolls inside the wrapping view instead of growing the area.
     */
    private static int SEARCH_CONTAINER_MAX_HEIGHT = (int) Util.dpToPx(114);

    View mSearchContainer;
    WrappableView mWrappableView;
    ListView mListView;
    TextView mSearchHintLabel;
    TextView mEmptyViewSubtitleOne;
    TextView mEmptyViewSubtitleTwo;
    TextView mCounter;
    MultiEntityWrapperViewAdapter mSelectedEntityAdapter;
    MultiSelectableCursorAdapter mAdapter;
    /**
     * True while an invitation request is in flight; onPrepareOptionsMenu reads it to swap the
     * save item for a progress bar.
     */
    boolean mSendingInvitations;

    /**
     * Listener for selected contacts. If set, caller will be responsible for calling finish().
     */
    private MultiEntitySelectorListener mListener;

    int mCounterDefaultColor;
    int mCounterWarningColor;

    /**
     * Id of the signed-in account, read once in onCreate.
     */
    long mEntityId;
    /**
     * Place the invitations are for; stays null when no check-in extra is given and no real
     * channel is selected, and in that case the loader returns no rows and sending is refused.
     */
    TempCheckIn mInitialTempCheckIn;
    DatabaseManager mDbManager;
    /**
     * Set while a removal animation runs, so the delete key cannot start a second removal before
     * the first finishes.
     */
    boolean mIsDeletingWrapperViewItem;

    /**
     * Picked entities in the order they were picked; positions in this list are the positions used
     * by the wrapping view's remove clicks and pending deletion.
     */
    List<TempAnonymousEntity> mInvitedEntities;
    /**
     * Global ids of people already subscribed to the selected channel; filled only when a real
     * channel is selected and used to leave them out of the list.
     */
    List<Long> mInitialChannelSubscriberGlobalIds;
    /**
     * Maximum number of picks; zero, the default when the extra is missing, means no limit.
     */
    int mTotalInvitesAllowed;
    String mInvitesExceededError;
    /**
     * Passcode accepted by the passcode dialog; it is sent with the invitations and with the
     * chatroom notification.
     */
    String mPasscode;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mEntityId = AccountManager.getInstance().getEntityId();
        mDbManager = DatabaseManager.getInstance();
        Bundle extras = getArguments();

        // The default exceeded-limit message is formatted with the total, so it must be read after
        // mTotalInvitesAllowed.
        mTotalInvitesAllowed = extras.getInt("com.jalmetor.EXTRA_TOTAL", 0);
        mInvitesExceededError = extras.getString("com.jalmetor.EXTRA_CONTENT", Application.get()
                .getString(R.string.invites_exceeded_limit_you_can_only_invite_entities,
                        mTotalInvitesAllowed));
        mInitialTempCheckIn = extras.getParcelable("com.jalmetor.EXTRA_CHECKIN");
        // Without a check-in extra, the selected channel's place stands in as the place to invite
        // to, which decides both the contact-versus-participant mode and the send check.
        if (mInitialTempCheckIn == null && ChatroomChannelCoordinator.getInstance().isRealChannelSelected()) {
            TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            mInitialTempCheckIn = new TempCheckIn(channel.mPlaceId, channel.mPlaceType);
        }
        // After recreation the saved picks win over the prepopulated extra, so picks and removals
        // made before a rotation are kept.
        List<TempAnonymousEntity> initialInvitedEntities = savedState == null
                ? extras.<TempAnonymousEntity>getParcelableArrayList("com.jalmetor.EXTRA_PREPOPULATED_DATA")
                : savedState.<TempAnonymousEntity>getParcelableArrayList(INSTANCE_INVITED_ENTITIES);

        mInvitedEntities = initialInvitedEntities;
        if (mInvitedEntities == null) {
            mInvitedEntities = new ArrayList<TempAnonymousEntity>();
        }
        // Existing subscribers are loaded here, before any loader runs, because both loader
        // queries read mInitialChannelSubscriberGlobalIds.
        if (ChatroomChannelCoordinator.getInstance().isRealChannelSelected()) {
            initializeExistingSubscriptions();
        }
    }

    /**
     * Reads the subscriber_id column of every subscription row of the selected channel into a
     * fresh list, then closes the cursor.
     */
    private void initializeExistingSubscriptions() {
        mInitialChannelSubscriberGlobalIds = new ArrayList<Long>();
        Cursor cursor = ChannelSubscription
                .findSubscriptions(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);
        while (!cursor.isAfterLast()) {
            mInitialChannelSubscriberGlobalIds.add(cursor.getLong(cursor.getColumnIndex("subscriber_id")));
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {
        // Only looks up views here; wiring them needs the activity and happens in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.multi_entity_selector, container, false);

        mSearchContainer = view.findViewById(R.id.search_container);
        mSearchHintLabel = (TextView) view.findViewById(R.id.search_hint);
        mWrappableView = (WrappableView) view.findViewById(R.id.wrappable_view);
        mCounter = (TextView) view.findViewById(R.id.counter);
        mListView = (ListView) view.findViewById(android.R.id.list);

        return view;
    }

    // region Fragment life cycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Title and hint depend on the mode: contacts when the place is an anywhere place,
        // visitors of the chatroom otherwise.
        getActivity().setTitle(invitesForAnywhereChannel() ? R.string.invite_friends_title : R.string.invite_visitors_title);
        setHasOptionsMenu(true);

        // Order matters: the search area creates mSelectedEntityAdapter, which the empty view and
        // onCreateLoader read, and configureListView needs mInvitedEntities to preselect rows.
        configureSearchContainerArea();
        configureListView();
        // Uses restartLoader rather than initLoader so the query always starts from the current
        // input text.
        getLoaderManager().restartLoader(0, null, this);

        if (invitesForAnywhereChannel()) {
            // Update the user's friend list every time the screen loads.
            ContactRetrofitClient.getInstance().fetchContacts(null);
        }

        TempChannel selectedChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // For passcode channels focus is not restored here; the passcode success callback runs the
        // same update again with focus restored and no delay.
        boolean requiresPasscode = selectedChannel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PASSCODE;
        updateSearchContainerForMemberChange(50, true, true, !requiresPasscode, null);
        if (requiresPasscode) {
            launchPasscodeDialog();
        }
    }

    /**
     * Shows the passcode dialog unless one with the same tag already exists, for example after
     * recreation.
     */
    private void launchPasscodeDialog() {
        EnterChannelPasscodeFragment dialog = (EnterChannelPasscodeFragment) getChildFragmentManager()
                .findFragmentByTag("EnterPasscodeDialog");
        if (dialog == null) {
            dialog = new EnterChannelPasscodeFragment();
            dialog.show(getChildFragmentManager(), "EnterPasscodeDialog");
            Bundle args = new Bundle();
            args.putString("com.jalmetor.EXTRA_TAG_TITLE",
                    getString(R.string.enter_the_correct_passcode_to_invite_others_to_this_channel));
            dialog.setArguments(args);
        }

        // The listener is attached on both paths, so a dialog found by tag also reports to this
        // fragment instance.
        dialog.setListener(new EnterChannelPasscodeFragment.EnterChannelPasscodeListener() {
            @Override
            public void onPasscodeSuccess(String passcode) {
                mPasscode = passcode;
                updateSearchContainerForMemberChange(0, true, true, true, null);
            }

            @Override
            public void onPasscodeCancel() {
                // Inviting to a passcode channel is not possible without the passcode, so
                // cancelling leaves the screen.
                getActivity().finish();
            }
        });
    }

    private void configureSearchContainerArea() {
        mSearchHintLabel.setText(invitesForAnywhereChannel()
                ? R.string.find_friend_by_name : R.string.find_person_by_name_or_expertise);

        // Guards against a null list even though onCreate already replaces null with an empty
        // list.
        if (mInvitedEntities == null) {
            mInvitedEntities = new ArrayList<>();
        }

        // The wrapping view's adapter shares mInvitedEntities, so list changes appear after
        // notifyDataSetChanged without copying.
        mWrappableView.setAdapter(mSelectedEntityAdapter =
                        new MultiEntityWrapperViewAdapter(getActivity(), mInvitedEntities,
                                new MultiEntityWrapperViewAdapter.EmptyViewContentChangeListener() {

                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                    int before, int count) {
                                        // Each text change clears any pending deletion and
                                        // restarts the loader, because the loader captures the
                                        // query text when it is created.
                                        updateSearchHintLabel();
                                        mSelectedEntityAdapter.removePendingDeletionPosition();
                                        getLoaderManager().restartLoader(0, null,
                                                MultiEntitySelectorFragment.this);
                                    }

                                    @Override
                                    public void onDeleteKey(View view, KeyEvent event) {
                                        // Only act on KeyEvent.ACTION_DOWN, with an empty input
                                        // and at least one invited entity.
                                        if (event.getAction() == KeyEvent.ACTION_DOWN
                                        && ((EditText) view).length() == 0
                                        && mInvitedEntities.size() > 0
                                        && !mIsDeletingWrapperViewItem) {
                                            // Backspace on empty input works in two presses: the
                                            // first marks an entry as pending deletion, the second
                                            // removes the marked entry.
                                            if (mSelectedEntityAdapter
                                            .isPendingDeletionPositionSet()) {
                                                removeSelectedInvite(
                                                        mSelectedEntityAdapter.getPendingDeletionPosition());
                                            }
                                            else {
                                                // With no mark set, this marks the item two before
                                                // the adapter count, the entry just before the last
                                                // adapter item, which updateWrapperView scrolls to.
                                                mSelectedEntityAdapter.setPendingDeletionPosition(
                                                        mSelectedEntityAdapter.getCount() - 2);
                                            }
                                        }
                                        LogWriter.writeLog(3, "KEY_TEST",
                                                "Pressing delete on soft keyboard. KeyEvent " +
                                                event);
                                    }
                                },
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // The clicked entry's tag holds its position in
                                        // mInvitedEntities.
                                        removeSelectedInvite((Integer) view.getTag());
                                        mSelectedEntityAdapter.clearInputText();
                                    }
                                }));

        // When a focused entry view is recycled, focus moves to the list so it is not left on a
        // recycled view.
        mWrappableView.setRecyclerListener(new WrappableView.RecyclerListener() {

            @Override
            public void onViewRecycled(View view) {
                if (view.hasFocus()) {
                    // Move focus off the recycled view onto the list.
                    LogWriter.writeLog(3, "WRAP_TEST", "Reassigning focus: Result: " +
                            mListView.requestFocus());
                }
            }

        });

        // The theme's counter color is saved before any warning color is applied, so
        // updateInviteCounter can switch back to it.
        mCounterDefaultColor = mCounter.getCurrentTextColor();
        mCounterWarningColor = Color.parseColor("#CC3333");
        // The counter is shown only when a limit is set; with no limit, updateInviteCounter still
        // writes to it but it stays hidden.
        mCounter.setVisibility(isInviteLimitActive() ? View.VISIBLE : View.GONE);

        updateInviteCounter();
    }

    private void configureListView() {
        mListView.setEmptyView(configureAndReturnEmptyView(getView()));

        // A row tap builds a TempAnonymousEntity from the cursor item and toggles its selection.
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                handleSelection(position, (BaseEntitySelectorAdapter.ViewHolder) v.getTag(),
                        createFromSelectionAdapterItem(mAdapter.retrieveItem(position)));
            }
        });
        // Checkbox clicks are turned into row clicks so both paths share handleSelection; the
        // child index is the adapter position minus the first visible position, e.g. position 12
        // with row 10 first visible is child 2.
        View.OnClickListener checkboxOnClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                mListView.performItemClick(mListView
                        .getChildAt(position - mListView.getFirstVisiblePosition()), position, mListView
                        .getAdapter().getItemId(position));
            }
        };

        // Contacts are listed for anywhere places, chat participants of the place otherwise; the
        // cursor is null until the loader finishes.
        mAdapter = invitesForAnywhereChannel()
                ? new MultiContactSelectorAdapter(getActivity(), null, checkboxOnClickListener)
                : new MultiChatParticipantSelectorAdapter(getActivity(), null,
                checkboxOnClickListener);

        // Marks prepopulated or restored picks as selected by id so their rows show a check once
        // the cursor arrives.
        int numInvited = mInvitedEntities.size();
        long[] invitedEntityIds = new long[numInvited];
        for (int i = 0; i < numInvited; i++) {
            invitedEntityIds[i] = mInvitedEntities.get(i).getId();
        }
        mAdapter.selectMultiple(invitedEntityIds);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Styles the empty view from three theme attributes, read by index in the order they are
     * listed: icon, first subtitle color, second subtitle color.
     */
    private View configureAndReturnEmptyView(View v) {
        TypedArray attrs =
                getActivity().getTheme().obtainStyledAttributes(
                        new int[]{ R.attr.contactsEmptyIcon, R.attr.textColorTierThree,
                                R.attr.textColorTierFour });

        View empty = v.findViewById(R.id.empty);
        ((ImageView) empty.findViewById(R.id.icon)).setImageResource(attrs.getResourceId(0, 0));
        mEmptyViewSubtitleOne = (TextView) empty.findViewById(R.id.subtitle_1);
        mEmptyViewSubtitleOne.setTextColor(attrs.getColor(1, 0));
        mEmptyViewSubtitleTwo = (TextView) empty.findViewById(R.id.subtitle_2);
        mEmptyViewSubtitleTwo.setTextColor(attrs.getColor(2, 0));

        // Forced because the empty view is not attached to the list yet and so its visibility
        // cannot be relied on.
        updateEmptyViewSubtitlesIfNeeded(true);

        // The TypedArray is recycled only after every attribute has been read.
        attrs.recycle();
        return empty;
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // The cast holds because mInvitedEntities is only ever set to a list from
        // getParcelableArrayList or to a new ArrayList.
        instanceState.putParcelableArrayList(INSTANCE_INVITED_ENTITIES,
                (ArrayList<TempAnonymousEntity>) mInvitedEntities);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem saveItem = menu.findItem(R.id.save);
        // invalidateOptionsMenu from updateOptionsMenuForInvitationSending triggers this method,
        // so the spinner follows mSendingInvitations.
        if (mSendingInvitations) {
            if (saveItem.getActionView() == null) {
                saveItem.setActionView(R.layout.action_bar_themed_progress_bar);
            }
        } else {
            saveItem.setActionView(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs the limit check and then either the listener or the invitation send.
        if (item.getItemId() == R.id.save) {
            onSaveClicked();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    // endregion

    public void setListener(MultiEntitySelectorListener listener) {
        // With a listener set, save hands over the picks and neither sends invitations nor
        // finishes the activity.
        mListener = listener;
    }

    // region UI updates

    /** Updates the subtitle text view in the {@link ListView}'s empty view. */
    private void updateEmptyViewSubtitlesIfNeeded(boolean forceUpdate) {
        // Skipped when the empty view is hidden, unless forced.
        if (!forceUpdate && mListView.getEmptyView().getVisibility() != View.VISIBLE) {
            return;
        }

        // Blank input means the list is empty because nobody is left to invite; typed input means
        // nobody matched it.
        boolean inputBlank = mSelectedEntityAdapter == null
                || TextUtils.isEmpty(mSelectedEntityAdapter.getInputText());
        if (invitesForAnywhereChannel()) {
            mEmptyViewSubtitleOne.setText(inputBlank ? R.string.all_friends_have_been_invited
                    : R.string.no_friends_with_that_name);
            mEmptyViewSubtitleTwo.setText(inputBlank ? R.string.there_are_no_other_friends_you_can_invite_to_this_group_chat
                    : R.string.make_sure_youve_spelt_name_correctly);
        } else {
            mEmptyViewSubtitleOne.setText(inputBlank ? R.string.all_visitors_have_been_invited
                    : R.string.no_one_here_with_that_name);
            mEmptyViewSubtitleTwo.setText(inputBlank ? R.string.there_are_no_other_visitors_you_can_invite_to_this_channel
                    : R.string.make_sure_youve_spelt_name_or_expertise_correctly);
        }
    }

    /**
     * Requests that the {@link WrappableView} recalculate a set of visible {@link View}s, followed
     * by an update of the height of the search container, using a {@link ValueAnimator} to smoothly
     * grow/shrink the containing area.
     * @param scrollToBottomAtEnd Whether to immediately scroll to bottom of WrappableView
     *                            at the end of its animation.
     * @param finishListener A listener to call when the animation ends.
     */
    private void updateWrapperView(final boolean scrollToBottomAtEnd,
    Animator.AnimatorListener finishListener) {
        // Animation completely resets focus on last EditText, so we remember which one was
        // focused and reassign it at the end of the animation.
        final boolean restoreFocus = mSelectedEntityAdapter.isInputFocused();
        // The adapter is told to keep the current input focus before the data change, and
        // restoreInputFocus at the end of the animation gives it back.
        mSelectedEntityAdapter.retainCurrentInputFocus();

        mSelectedEntityAdapter.notifyDataSetChanged();

        // Picks and removals wait 150ms and allow the input row to be dropped from the row count,
        // unlike the first layout in onActivityCreated.
        updateSearchContainerForMemberChange(150, false, scrollToBottomAtEnd,
                restoreFocus, finishListener);
    }

    /**
     * Refreshes the hint and counter at once, then after the delay animates the search container
     * from its current height to the height the wrapping view's rows need.
     */
    private void updateSearchContainerForMemberChange(long delay,
            final boolean keepLastRowEnabled, final boolean scrollToBottomAtEnd,
            final boolean restoreFocus, final Animator.AnimatorListener finishListener) {

        // If any entities are invited or on input row, hide hint
        updateSearchHintLabel();
        updateInviteCounter();

        mWrappableView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Target height is rows times 38dp, capped at 114dp: 2 rows give 76dp, while 4 or
                // more give 114dp.
                int rows = Math.min(SEARCH_CONTAINER_MIN_HEIGHT
                        * mWrappableView.getRequiredNumberOfRows(keepLastRowEnabled),
                        SEARCH_CONTAINER_MAX_HEIGHT);
                ValueAnimator animator = ValueAnimator.ofInt(mSearchContainer.getHeight(), rows);
                animator.setDuration(getResources().getInteger(
                        android.R.integer.config_shortAnimTime));
                // Each frame writes the animated value into the container's layout height and
                // requests a layout.
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = mSearchContainer.getLayoutParams();
                        layoutParams.height = val;
                        mSearchContainer.setLayoutParams(layoutParams);
                        mSearchContainer.requestLayout();
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At the end the view scrolls to the last adapter item, focus comes back
                        // if asked for, and only then is the caller's listener called.
                        if (scrollToBottomAtEnd) {
                            mWrappableView.smoothScrollToPosition(mSelectedEntityAdapter.getCount() - 1);
                        }
                        if (restoreFocus) {
                            mSelectedEntityAdapter.restoreInputFocus();
                        }
                        if (finishListener != null) {
                            finishListener.onAnimationEnd(animation);
                        }
                    }
                });
                animator.start();
            }
        }, delay);
    }

    /**
     * A limit of zero or below means unlimited.
     */
    private boolean isInviteLimitActive() {
        return mTotalInvitesAllowed > 0;
    }

    private void updateInviteCounter() {
        // Shows picks remaining and turns the warning color once more than two thirds are used:
        // with a limit of 9, 7 picks show 2 in the warning color, while 6 picks show 3 in the
        // default color.
        mCounter.setText(String.valueOf(mTotalInvitesAllowed - mInvitedEntities.size()));
        mCounter.setTextColor(mInvitedEntities.size() > mTotalInvitesAllowed * 2.0 / 3
                ? mCounterWarningColor : mCounterDefaultColor);
    }

    /** Makes the search hint {@link TextView} visible if no entities are selected. */
    private void updateSearchHintLabel() {
        // The hint stays laid out as invisible rather than gone, so hiding it does not shift the
        // search area.
        mSearchHintLabel.setVisibility(mSelectedEntityAdapter.isInputEmpty() &&
                mInvitedEntities.isEmpty() ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Toggles the entity by id: a new pick is added and stored with its list position, a repeat
     * tap removes it.
     */
    private void handleSelection(int position,
                                 BaseEntitySelectorAdapter.ViewHolder vh, TempAnonymousEntity entityToSelect) {
        boolean isNewSelection = !mAdapter.isSelected(entityToSelect.getId());
        if (isNewSelection) {
            mInvitedEntities.add(entityToSelect);
            mAdapter.select(entityToSelect.getId(), position);
            // The checkmark animates only when the input is empty; otherwise the search text is
            // cleared.
            if (mSelectedEntityAdapter.isInputEmpty()) {
                mAdapter.animateCheckMarkVisibility(vh.mCheckmarkOverlay, isNewSelection);
            }
            else {
                mSelectedEntityAdapter.clearInputText();
            }
        }
        else {
            // List.remove(Object) removes the first element that equals the tapped entity.
            mInvitedEntities.remove(entityToSelect);
            mAdapter.unselect(entityToSelect.getId());
            mAdapter.animateCheckMarkVisibility(vh.mCheckmarkOverlay, isNewSelection);
        }
        // Any pick or unpick cancels a half-done delete-key removal before the search area is
        // resized.
        mSelectedEntityAdapter.removePendingDeletionPosition();
        updateWrapperView(true, null);
    }

    /**
     * Removes the entry at the given position in mInvitedEntities and unchecks its list row; the
     * flag blocks delete-key removals until the resize animation ends.
     */
    private void removeSelectedInvite(int positionToRemove) {
        mIsDeletingWrapperViewItem = true;
        TempAnonymousEntity toUnselect = mInvitedEntities.remove(positionToRemove);
        // Null when the adapter stored no list position for this id, for example after a reload
        // cleared the stored positions.
        Integer listPositionOfUnselectedItem
                = mAdapter.getSelectedItemPosition(toUnselect.getId());

        // Only animate the checkmark if the row is currently on screen.
        if (listPositionOfUnselectedItem != null
        && listPositionOfUnselectedItem >= mListView.getFirstVisiblePosition()
        && listPositionOfUnselectedItem <= mListView.getLastVisiblePosition()) {
            BaseEntitySelectorAdapter.ViewHolder vh = (BaseEntitySelectorAdapter.ViewHolder)
                    mListView.getChildAt(
                            listPositionOfUnselectedItem - mListView.getFirstVisiblePosition())
                            .getTag();
            mAdapter.animateCheckMarkVisibility(vh.mCheckmarkOverlay, false);
        }
        mAdapter.unselect(toUnselect.getId());
        // The pending mark and the deleting flag are cleared only when the animation ends.
        updateWrapperView(false, new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mSelectedEntityAdapter.removePendingDeletionPosition();
                mIsDeletingWrapperViewItem = false;
            }
        });
    }

    // endregion

    private TempAnonymousEntity createFromSelectionAdapterItem(Object item) {
        // Returns null for any item that is neither a participant nor a contact.
        if (item instanceof ChatParticipant) {
            return new TempAnonymousEntity((ChatParticipant) item);
        } else if (item instanceof Contact) {
            return new TempAnonymousEntity((Contact) item);
        }

        return null;
    }

    // region Sending/saving

    private void onSaveClicked() {
        // The limit is checked first, so an over-limit selection reaches neither the listener nor
        // the server.
        if (isInviteLimitActive() && mInvitedEntities.size() > mTotalInvitesAllowed) {
            Toast.makeText(getActivity(), mInvitesExceededError, Toast.LENGTH_LONG).show();
            return;
        }
        if (mListener != null) {
            mListener.entitiesSelected(mInvitedEntities);
        } else if (mAdapter.isEmpty() && mInvitedEntities.isEmpty()) {
            getActivity().finish();
        } else {
            inviteSelectedEntities();
        }
    }

    private void inviteSelectedEntities() {
        // The place's category label is only used in the user messages.
        PlaceIdentifier identifier = mInitialTempCheckIn == null ? null : mInitialTempCheckIn.getIdentifier();
        String groupType = PlaceHelper.getChannelCategoryLabel(identifier);
        if (mInvitedEntities.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.please_select_at_least_one_person_to_invite_to_this, groupType), Toast.LENGTH_LONG).show();
            return;
        }

        // Sending needs the user still at the place the screen was opened for, checked through
        // PlaceHelper.isHere.
        if (mInitialTempCheckIn == null || !PlaceHelper.isHere(mInitialTempCheckIn.getIdentifier())) {
            Toast.makeText(getActivity(), R.string.you_are_no_longer_checked_into_this_channels_chatroom_invites_cannot_be_sent, Toast.LENGTH_LONG).show();
            return;
        }
        // The current check-in is read before the request so the success callback can pass it to
        // the chatroom notification.
        final TempCheckIn tempCheckIn = PlaceHelper.getCurrentPlace(identifier);
        final TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        final List<Long> invitationIds = new ArrayList<Long>();
        for (TempAnonymousEntity entity : mInvitedEntities) {
            invitationIds.add(entity.mId);
        }

        // The save item becomes a spinner until either callback clears the flag.
        updateOptionsMenuForInvitationSending(true);

        ChannelRetrofitClient.getInstance().sendInvitations(tempChannel.mId, invitationIds, mPasscode,
                new RetrofitResponseHandlers.GenericResponseHandler<List<Long>>() {
                    @Override
                    public void onSuccess(List<Long> remoteModels) {

                        updateOptionsMenuForInvitationSending(false);

                        // Fewer returned ids than requested ids means some were not sent: 5
                        // requested and 4 returned shows the already-invited message.
                        boolean allSent = remoteModels.size() == invitationIds.size();
                        Toast.makeText(Application.get(), allSent ?
                                getString(R.string.all_invitations_sent)
                                : getString(R.string.all_invitations_sent_if_someone_you_invited_did_not_receive_an_invitation_it_means_theyve_already_been_invited, groupType), Toast.LENGTH_LONG).show();

                        // Pass the ids returned by the server on to the chatroom.
                        NotificationRetrofitClient.getInstance().notifyChatroomOfChannelInvite(
                                tempChannel, mPasscode, tempCheckIn, new JSONArray(remoteModels));

                        // The callback can arrive after the activity is gone, so finishing is
                        // guarded.
                        if (ActivityUtil.isActivityPresent(getActivity())) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorBody) {
                        updateOptionsMenuForInvitationSending(false);

                        // Only this status code, with the activity still present, opens the email
                        // verification dialog; any other failure shows the server message or a
                        // generic retry message.
                        int intQuotaMaxedBySender = 53;
                        if (!ActivityUtil.isActivityPresent(getActivity()) ||
                                statusCode != intQuotaMaxedBySender) {
                            Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage)
                                    ? Application.get().getString(R.string.invitations_could_not_be_sent_please_try_again_later)
                                    : errorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                    }
                });
    }

    /**
     * Stores the sending state and rebuilds the menu when an activity is present;
     * onPrepareOptionsMenu reads the stored flag.
     */
    private void updateOptionsMenuForInvitationSending(boolean invitationsSending) {
        mSendingInvitations = invitationsSending;
        if (ActivityUtil.isActivityPresent(getActivity())) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * False when there is no check-in, so a screen without a place lists chat participants.
     */
    private boolean invitesForAnywhereChannel() {
        return mInitialTempCheckIn != null
                && PlaceHelper.isAnywherePlaceIdentifier(mInitialTempCheckIn.getIdentifier());
    }

    // endregion

    // region LoaderManager.LoaderCallbacks<Cursor> implementation

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is fixed per loader, which is why each text change restarts the loader instead
        // of reusing it.
        final String query = mSelectedEntityAdapter.getInputText();
        return new CursorLoader(getActivity(), mDbManager,
                invitesForAnywhereChannel() ? "contact" : "chat_participant") {

            @Override
            public Cursor loadInBackground() {
                // Without a place there is nothing to query, so the adapter gets a null cursor.
                if (mInitialTempCheckIn == null) {
                    return null;
                }
                return invitesForAnywhereChannel() ? loadContactCursor() : loadChatParticipantCursor();
            }

            private Cursor loadContactCursor() {
                // Contacts matching the query, minus existing subscribers, sorted by first then
                // last name ignoring case.
                return Contact.getAllMatchingPersonalContactsCursor(mDbManager,
                        query, 1, mInitialChannelSubscriberGlobalIds,
                        "first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC");
            }

            private Cursor loadChatParticipantCursor() {
                // With no known subscribers there is nothing to exclude, so the plain matching
                // query is used.
                if (CollectionsUtil.isEmpty(mInitialChannelSubscriberGlobalIds)) {
                    return ChatParticipant.getAllMatchingParticipantsCursor(
                            query,
                            true,
                            false,
                            true,
                            false,
                            mInitialTempCheckIn, null);
                }

                // Leave out participants who are already subscribed to the channel.
                String whereWithExistingSubscribers = String.format("(%s) AND %s NOT IN (%s)",
                        ChatParticipant.createMatchingParticipantWhereClause(
                                query,
                                true,
                                false,
                                true,
                                false,
                                mInitialTempCheckIn),
                        "global_id",
                        ChatParticipant.convertListToSQLList(mInitialChannelSubscriberGlobalIds));

                // Runs the combined clause over all participant columns, so participants whose
                // global_id is already subscribed are left out.
                return ChatParticipant.getAllMatchingParticipantsCursor(
                        TextUtils.join(", ", ChatParticipant.ALL_COLUMN_NAMES),
                        "chat_participant",
                        whereWithExistingSubscribers, null, null);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor is in place before stored positions are cleared, since those positions
        // point into the old cursor's rows.
        mAdapter.swapCursor(data);

        mAdapter.removeSelectedItemPositions();
        // Not forced: the subtitles change only while the empty view is showing.
        updateEmptyViewSubtitlesIfNeeded(false);

        // Pan the window while the list is empty, resize it otherwise.
        getActivity().getWindow().setSoftInputMode(mAdapter.isEmpty()
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor and stale positions the same way as a finished load, so the list never
        // shows rows from a released cursor.
        mAdapter.swapCursor(null);

        mAdapter.removeSelectedItemPositions();
        updateEmptyViewSubtitlesIfNeeded(false);
    }

    // endregion
}
