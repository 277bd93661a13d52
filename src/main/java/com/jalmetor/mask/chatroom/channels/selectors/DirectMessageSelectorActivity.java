/*
 * Lets the user pick one person and opens a direct-message channel with them: saved contacts when
 * the "anywhere" place is selected, otherwise chat participants at the selected place. Text typed
 * in the search field restarts the loader, whose background query reads that text and feeds the
 * resulting cursor into a single-selection adapter. Row taps and checkmark-overlay taps both go
 * through one item-click listener that toggles the adapter's single selected position. The start
 * action reuses a locally stored direct-message channel for that person and place if one exists,
 * otherwise it asks the server to create one. While that request runs, a progress spinner replaces
 * the start menu item.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

public class DirectMessageSelectorActivity extends ChildActivity implements
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Bundle key under which the search text survives recreation, written in onSaveInstanceState
     * and read in configureSearch.
     */
    private final String INSTANCE_CURRENT_SEARCH = "current_search";

    DatabaseManager mDbManager;
    long mEntityId;

    ListView mListView;
    TextView mEmptyViewSubtitleOne;
    TextView mEmptyViewSubtitleTwo;

    EditText mSearchField;
    View mClearSearchButton;

    /**
     * Chosen in configureListView by place mode; it also owns the single selected row position
     * that onStartClicked reads.
     */
    SingleSelectableCursorAdapter mAdapter;

    /**
     * True only while a create-channel request is in flight; onPrepareOptionsMenu reads it to show
     * or remove the spinner.
     */
    boolean mStartingDirectMessage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // General prepping
        setContentView(R.layout.direct_message_selector);

        mEntityId = AccountManager.getInstance().getEntityId();
        mDbManager = DatabaseManager.getInstance();

        // Configure ListView
        configureListView();

        // Setup search field
        configureSearch(savedInstanceState);

        // Set list
        getLoaderManager().initLoader(0, null, this);

        if (PlaceHelper.isAnywherePlaceSelected())
        {
            // In anywhere mode a contacts fetch is also requested, with a null argument.
            ContactRetrofitClient.getInstance().fetchContacts(null);
        }
    }

    private void configureSearch(Bundle savedInstanceState)
    {
        mSearchField = (EditText) findViewById(R.id.search);
        mSearchField.setHint(
                PlaceHelper.isAnywherePlaceSelected() ?
                        R.string.find_friend_by_name : R.string.find_person_by_name_or_expertise);

        // Restoring the text here, before the watcher is attached, sets the field without
        // restarting the loader.
        if (savedInstanceState != null)
        {
            String currentSearch = savedInstanceState.getString(INSTANCE_CURRENT_SEARCH);

            if (currentSearch != null)
            {
                mSearchField.setText(currentSearch);
            }
        }

        mClearSearchButton = findViewById(R.id.bttn_clear_search);

        mSearchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reset list selection before a new search because we're dealing with single
                // selection and can't be sure that we have a selection set in the visible items
                mAdapter.setSelectedPosition(ListView.INVALID_POSITION);
                // Restarting, not just re-querying, makes loadInBackground run again and read the
                // new search text.
                getLoaderManager().restartLoader(0, null,
                        DirectMessageSelectorActivity.this);

                // Should we show the clear search button ('X')?
                updateClearSearchButtonVisibility();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // This second setText runs with the watcher attached, so onTextChanged fires: the
        // selection is cleared, the loader restarts and the clear button's visibility is set.
        if (savedInstanceState != null)
        {
            mSearchField.setText(savedInstanceState.getString(INSTANCE_CURRENT_SEARCH));
            updateClearSearchButtonVisibility();
        }
    }

    private void configureListView()
    {
        mListView = (ListView) findViewById(android.R.id.list);

        View emptyView = configureAndReturnEmptyView();
        mListView.setEmptyView(emptyView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                updateItemSelection(view, position);
            }

            // Toggles single selection. Example: row 3 selected, tap row 5, so row 3's checkmark
            // is hidden if on screen, row 5's is shown and 5 is stored. Tapping row 5 again hides
            // its checkmark and stores INVALID_POSITION.
            private void updateItemSelection(View view, int position)
            {
                int selectedPosition = mAdapter.getSelectedPosition();

                if (selectedPosition != ListView.INVALID_POSITION
                        && selectedPosition != position)
                {
                    // Uncheck the previously selected item if it's currently visible
                    if (selectedPosition >= mListView.getFirstVisiblePosition()
                            && selectedPosition <= mListView.getLastVisiblePosition())
                    {
                        // Child index is the adapter position minus the first visible position,
                        // e.g. selected 3 with first visible 2 gives child 1.
                        BaseEntitySelectorAdapter.ViewHolder viewHolder =
                                (BaseEntitySelectorAdapter.ViewHolder)
                                        mListView.getChildAt(
                                                selectedPosition -
                                                        mListView.getFirstVisiblePosition())
                                        .getTag();

                        mAdapter.animateCheckMarkVisibility(viewHolder.mCheckmarkOverlay, false);
                    }
                }

                BaseEntitySelectorAdapter.ViewHolder viewHolder =
                        (BaseEntitySelectorAdapter.ViewHolder) view.getTag();

                mAdapter.animateCheckMarkVisibility(viewHolder.mCheckmarkOverlay,
                        position != selectedPosition);

                mAdapter.setSelectedPosition(
                        selectedPosition == position ? ListView.INVALID_POSITION : position);
            }
        });

        // The overlay's tag is read as the row position, and the tap is replayed as an item click
        // so the same toggle logic runs.
        View.OnClickListener onCheckmarkOverlayClicked = v ->
        {
            int position = (int) v.getTag();
            mListView.performItemClick(mListView.getChildAt(
                    position - mListView.getFirstVisiblePosition()),
                    position, mListView.getAdapter().getItemId(position));
        };

        // The adapter type is fixed here for the activity's lifetime and must match the cursor the
        // loader returns for the same mode.
        mAdapter = PlaceHelper.isAnywherePlaceSelected() ?
                new SingleContactSelectorAdapter(this, null, onCheckmarkOverlayClicked) :
                new SingleChatParticipantSelectorAdapter(this, null, onCheckmarkOverlayClicked);

        mListView.setAdapter(mAdapter);
    }

    private View configureAndReturnEmptyView()
    {
        // The order of these attributes sets the indices read below: 0 is the icon, 1 and 2 are
        // the subtitle colours.
        int[] attrs = { R.attr.contactsEmptyIcon, R.attr.textColorTierThree,
                R.attr.textColorTierFour };
        TypedArray typedArray = getTheme().obtainStyledAttributes(attrs);

        // View to display when mListView has no visible items (empty)
        View emptyView = findViewById(R.id.empty);

        // Set image icon
        ImageView iconView = (ImageView) emptyView.findViewById(R.id.icon);
        iconView.setImageResource(typedArray.getResourceId(0, 0));

        // Set first subtitle
        mEmptyViewSubtitleOne = (TextView) emptyView.findViewById(R.id.subtitle_1);
        mEmptyViewSubtitleOne.setTextColor(typedArray.getColor(1, 0));

        // Set second subtitle
        mEmptyViewSubtitleTwo = (TextView) emptyView.findViewById(R.id.subtitle_2);
        mEmptyViewSubtitleTwo.setTextColor(typedArray.getColor(2, 0));
        // Forced update; mSearchField is still null at this point, so the empty-search texts are
        // shown.
        updateEmptyViewSubtitlesIfNeeded(true);

        // Recycled only after all three values have been read.
        typedArray.recycle();
        return emptyView;
    }

    /**
     * When justCheck is true the subtitles are set regardless; otherwise only while the empty view
     * is showing.
     */
    private void updateEmptyViewSubtitlesIfNeeded(boolean justCheck)
    {
        if (justCheck || mListView.getEmptyView().getVisibility() == View.VISIBLE)
        {
            // A null field counts as an empty search, which covers the call made before
            // configureSearch runs.
            boolean searchFieldIsEmpty = mSearchField == null ||
                    TextUtils.isEmpty(mSearchField.getText());

            if (PlaceHelper.isAnywherePlaceSelected())
            {
                mEmptyViewSubtitleOne.setText(searchFieldIsEmpty ?
                        R.string.no_friends_to_message : R.string.no_friends_with_that_name
                );

                mEmptyViewSubtitleTwo.setText(searchFieldIsEmpty ?
                        R.string.only_people_you_are_friends_with_can_be_direct_messaged_from_anywhere :
                        R.string.make_sure_youve_spelt_name_correctly
                );
            }
            else
            {
                mEmptyViewSubtitleOne.setText(searchFieldIsEmpty ?
                        R.string.there_is_nobody_else_here : R.string.no_one_here_with_that_name
                );

                mEmptyViewSubtitleTwo.setText(searchFieldIsEmpty ?
                        R.string.you_can_only_direct_message_people_here_with_you :
                        R.string.make_sure_youve_spelt_name_or_expertise_correctly
                );
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.direct_message_selector, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem startMenuItem = menu.findItem(R.id.save);

        // The spinner layout is set only if no action view is present, so repeated menu
        // preparation does not re-inflate it.
        if (mStartingDirectMessage)
        {
            if (startMenuItem.getActionView() == null)
            {
                startMenuItem.setActionView(R.layout.action_bar_themed_progress_bar);
            }
        }
        else
        {
            startMenuItem.setActionView(null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Preserve current search
        outState.putString(INSTANCE_CURRENT_SEARCH, mSearchField.getText().toString());
    }

    /**
     * Clearing the text fires the watcher, which clears the selection, reloads the full list and
     * hides the clear button; the keyboard is then shown for the next search.
     */
    public void onSearchBarXClicked(View view)
    {
        clearSearchField();

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(mSearchField, 0);
    }

    private void updateClearSearchButtonVisibility()
    {
        // INVISIBLE rather than GONE keeps the button's layout space, so the field does not shift
        // as text appears.
        mClearSearchButton.setVisibility(
                mSearchField.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void onStartClicked(MenuItem menuItem)
    {
        // With nothing selected, only a toast is shown and no request is made.
        if (mAdapter.getSelectedEntity() == null)
        {
            Toast.makeText(DirectMessageSelectorActivity.this,
                    R.string.please_select_someone_to_send_a_direct_message_to,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        long selectedEntityGlobalId =
                mAdapter.getEntityGlobalId(mAdapter.getSelectedEntity());

        // Get currently selected place (if one)
        TempCheckIn checkIn = PlaceHelper.getSelectedPlace();

        // Looks up a locally stored direct-message channel by the other person's global id and the
        // place identifier.
        Channel participantChannel = Channel.findDirectMessage(mDbManager,
                selectedEntityGlobalId, checkIn.getIdentifier());

        if (participantChannel == null)
        {
            // The spinner is shown before the request starts, so the user sees progress at once.
            updateOptionsMenuForStartRequest(true);

            ChannelRetrofitClient.getInstance().createDirectMessageChannel(
                    checkIn.getIdentifier(), selectedEntityGlobalId,
                    new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>()
                    {
                        @Override
                        public void onSuccess(TempChannel channel)
                        {
                            // Only continue if the activity is still present
                            if (ActivityUtil.isActivityPresent(DirectMessageSelectorActivity.this))
                            {
                                ChatroomChannelCoordinator.getInstance()
                                        .setSelectedChannel(channel);
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage, JSONObject jsonObject)
                        {
                            // The spinner flag is always cleared; the menu is only invalidated if
                            // the activity is still present.
                            updateOptionsMenuForStartRequest(false);

                            // Is account verified?
                            if (ActivityUtil.isActivityPresent(DirectMessageSelectorActivity.this) &&
                                    statusCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                            {
                                // An unverified-email status opens the verification dialog instead
                                // of showing an error toast.
                                AccountVerificationHelper.showSendEmailVerificationDialog(
                                        getFragmentManager(), null, null);
                            }
                            else
                            {
                                // Uses the application context so the toast can show even after
                                // the activity is gone. An empty server message falls back to the
                                // generic text.
                                Toast.makeText(Application.get(),
                                        TextUtils.isEmpty(errorMessage) ? Application.get()
                                                .getString(R.string.
                                                        direct_message_conversation_could_not_be_started_now) : errorMessage,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
        else
        {
            // The stored Channel is wrapped in a TempChannel so the coordinator gets the same type
            // as in the network path.
            ChatroomChannelCoordinator.getInstance()
                    .setSelectedChannel(new TempChannel(participantChannel));
            finish();
        }
    }

    private void clearSearchField()
    {
        mSearchField.setText("");
    }

    private void updateOptionsMenuForStartRequest(boolean isStarting)
    {
        mStartingDirectMessage = isStarting;

        if (ActivityUtil.isActivityPresent(DirectMessageSelectorActivity.this))
        {
            // Invalidating makes the framework call onPrepareOptionsMenu, which applies the new
            // spinner state.
            invalidateOptionsMenu();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The table name follows the same mode check as the adapter and the query below.
        return new CursorLoader(this, mDbManager,
                PlaceHelper.isAnywherePlaceSelected() ? "contact" : "chat_participant")
        {
            @Override
            public Cursor loadInBackground()
            {
                // Get currently selected place
                TempCheckIn checkIn = PlaceHelper.getSelectedPlace();

                // With no selected place a null cursor is returned; onLoadFinished then swaps in
                // null, which also clears the adapter's selection.
                if (checkIn == null) return null;

                // Get search term
                String searchTerm = DirectMessageSelectorActivity.this.mSearchField.getText().toString();

                return PlaceHelper.isAnywherePlaceSelected() ?
                        Contact.getAllMatchingPersonalContactsCursor(DirectMessageSelectorActivity.this.mDbManager, searchTerm,
                                1, null,
                                "first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC")
                        :
                        ChatParticipant.getAllMatchingParticipantsCursor(
                                searchTerm, true, false, true, false, checkIn, null);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Swapping first lets the adapter drop a selection that is now out of range, before the
        // empty-view subtitles are updated.
        mAdapter.swapCursor(data);
        updateEmptyViewSubtitlesIfNeeded(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        mAdapter.swapCursor(null);
        updateEmptyViewSubtitlesIfNeeded(false);
    }

    @Override
    protected int getTheme(String component)
    {
        // The second argument passed here is true.
        return ThemeManager.getInstance().getTheme(component, true);
    }

    /** State methods */
    @Override
    protected boolean isThemed()
    {
        return true;
    }
}
