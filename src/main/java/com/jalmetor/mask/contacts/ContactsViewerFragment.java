/*
 * Shows the user's contacts as a grid of tiles, backed by a database cursor that is loaded off the
 * UI thread, with an alphabet side indexer for jumping and a search query that filters and
 * highlights rows. Each change of query or entity type restarts loader 0; onCreateLoader captures
 * both values, loadInBackground also stores a potential-contact count, and onLoadFinished hands
 * the cursor to the adapter and the indexer. With no query, the adapter puts an extra "add friend"
 * tile at grid position 0, so grid positions are one more than cursor rows, and
 * getActualCursorPosition undoes that shift wherever a row is read. A tap opens the add-contact
 * screen, a friend-request dialog for pending relations, or a profile card; a long press opens a
 * remove dialog.
 */
package com.jalmetor.mask.contacts;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.jalmetor.library.core.views.AlphabetIndexer;
import com.jalmetor.library.core.views.AlphabetIndexerOverlay;
import com.jalmetor.library.interfaces.OnEntityTypeChangeListener;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AppNotification;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.notifications.NotificationAwareFragment;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempEntity;

import java.util.Arrays;

/**
 * Query text and entity type changes arrive through the listener interfaces implemented here, and
 * each one that changes a value ends in a restart of loader 0.
 */
public class ContactsViewerFragment extends NotificationAwareFragment
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener,
        OnEntityTypeChangeListener {

    GridView mGridView;
    AlphabetIndexerOverlay mIndexerOverlay;

    /**
     * Current search text. When it is empty the adapter shows the add-friend tile at position 0
     * and every grid position is shifted by one against the cursor.
     */
    String mCurrQuery;

    /**
     * Entity type passed to the contact queries; it stays -1 until onEntityTypeChange delivers a
     * different type.
     */
    int mEntityType;
    DatabaseManager mDbManager;

    ContactsViewerAdapter mAdapter;
    /**
     * Written by loadInBackground on the loader's worker thread and read on the UI thread for the
     * indexer offset and the dialog arguments, hence volatile.
     */
    volatile int mPotentialContactCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbManager = DatabaseManager.getInstance();
        mCurrQuery = "";
        mEntityType = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.contacts_grid, container, false);
        mGridView = (GridView) mView.findViewById(R.id.grid);
        mIndexerOverlay = (AlphabetIndexerOverlay) mView.findViewById(R.id.alpha_indexer);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.friends_title);
        // The grid shows this view when the adapter count is 0; getCount returns 0 for an empty
        // cursor even with no query, so the add tile alone never hides it.
        View emptyView = configureAndReturnEmptyView(getView());
        mGridView.setEmptyView(emptyView);

        // The adapter starts with no cursor; rows only appear once onLoadFinished swaps one in.
        mGridView.setAdapter(
                mAdapter = new ContactsViewerAdapter(getActivity(),
                        R.layout.contacts_tile_item,
                        null,
                        0));
        mGridView.setOnItemClickListener(
                (AdapterView<?> adapterView, View view, int position, long id) -> {
                    // With no query, position 0 is the add-friend tile rather than a contact row.
                    if(position == 0 && TextUtils.isEmpty(mCurrQuery)){
                        launchEnterNumberIntent();
                    }else {
                        // getItem takes a cursor row, so the grid position is mapped first; with
                        // no query a tap on grid position 3 reads cursor row 2.
                        Cursor cursor = (Cursor) mAdapter.getItem(
                                mAdapter.getActualCursorPosition(position));
                        // isPendingRequest maps the position itself, so it receives the raw grid
                        // position here.
                        if (mAdapter.isPendingRequest(position)) {
                            Contact contact = new Contact(
                                    DatabaseManager.getInstance(),
                                    cursor,
                                    false);
                            // The cursor row, not the grid position, is passed as the trigger id,
                            // matching the row space that createEntityIndexer reads from.
                            launchFriendRequestDialog(
                                    new TempAnonymousEntity(contact),
                                    mAdapter.getActualCursorPosition(position));
                        } else {
                            launchContactProfile(
                                    cursor.getLong(cursor.getColumnIndex("global_id")));
                        }
                    }
                });
        mGridView.setOnItemLongClickListener(
                (adapterView, view, position, id) ->  {
                    // The add tile never leads to removal, and pending requests and disabled tiles
                    // (search rows with no match) are skipped; returning true consumes the press
                    // in every case.
                    if(position != 0 || !TextUtils.isEmpty(mCurrQuery)){
                        if (!mAdapter.isPendingRequest(position) && mAdapter.isEnabled(position)) {
                            Cursor cursor = (Cursor) mAdapter.getItem(
                                    mAdapter.getActualCursorPosition(position));
                            launchRemoveContactDialog(
                                    cursor.getLong(cursor.getColumnIndex("global_id")));
                        }
                    }
                    return true;
                });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The indexer overlay is shown while the grid scrolls and hidden once scrolling
                // stops.
                if(scrollState == SCROLL_STATE_IDLE){
                    mIndexerOverlay.scheduleVisibilityChange(false, null);
                }else{
                    mIndexerOverlay.scheduleVisibilityChange(true, null);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
        });
        mIndexerOverlay.setOnIndexChangeListener(
                new AlphabetIndexer.OnIndexChangeListener() {
                    @Override
                    public void onIndexChanged(int alphaChar,
                                               String letter,
                                               int sectionIndex,
                                               String sectionContent) {
                        // Indexer sections map to cursor rows, so one is added when the add tile
                        // is present; a section starting at row 4 scrolls to grid position 5 with
                        // no query, or to position 4 during a search.
                        mGridView.smoothScrollToPositionFromTop(
                                mIndexerOverlay.getAlphabetIndexer().getPositionForSection(sectionIndex)
                                        + (TextUtils.isEmpty(mCurrQuery) ? 1 : 0),
                                0);
                    }
                });
        // A dialog recreated from saved state gets its entity indexer through a setter, not its
        // arguments, so it is attached again here.
        restoreStateIfNeeded(savedInstanceState);
        // restartLoader discards any earlier loader with id 0, so each new activity starts a fresh
        // load with the current query and type.
        getLoaderManager().restartLoader(0, null, this);
    }



    private void restoreStateIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FriendRequestDialogFragment friendDialog = (FriendRequestDialogFragment) getChildFragmentManager()
                    .findFragmentByTag("ContactRequestDialog");
            if (friendDialog != null) {
                friendDialog.setEntityIndexer(createEntityIndexer());
            }
        }
    }


    public View configureAndReturnEmptyView(View view) {
        // Indices read below follow this array order: 0 is the icon, 1 and 2 are the two subtitle
        // colours, with 0 as the fallback for each.
        TypedArray ap = getActivity()
                .getTheme()
                .obtainStyledAttributes(new int[]{
                        R.attr.contactsEmptyIcon,
                        R.attr.textColorTierThree,
                        R.attr.textColorTierFour
                });
        View empty = view.findViewById(R.id.empty);

        ImageView mImage = (ImageView) empty.findViewById(R.id.icon);
        mImage.setImageResource(ap.getResourceId(0, 0));

        TextView mSubTitle1 = (TextView) empty.findViewById(R.id.subtitle_1);
        mSubTitle1.setTextColor(ap.getColor(1, 0));
        mSubTitle1.setText(getString(R.string.no_item_to_display, getString(R.string.friends)));

        TextView mSubTitle2 = (TextView) empty.findViewById(R.id.subtitle_2);
        mSubTitle2.setTextColor(ap.getColor(2, 0));
        mSubTitle2.setText(R.string.tap_here_to_add_friends_and_improve_your_experience);

        empty.setOnClickListener(view1 -> onEmptyFriendViewClicked(view1));
        // The TypedArray is recycled only after all three values are read.
        ap.recycle();
        return empty;
    }

    @Override
    public void onNotificationAvailabilityChange(boolean available) {
        super.onNotificationAvailabilityChange(available);
        // Notifications are cleared only when they become available, not when they go away.
        if (available) {
            clearNotifications();
        }
    }

    /**
     * Clears both the posted notifications and their stored viewed state in the database.
     */
    private void clearNotifications() {
        NotificationManager.get()
                .removeNotificationsInGroup(3);

        AppNotification.updateViewedStateAsAlreadyViewed(
                DatabaseManager.getInstance(),
                Arrays.asList(new Integer[]{5, 6}),
                null);
    }

    public void onEmptyFriendViewClicked(View v) {
        launchEnterNumberIntent();
    }

    private void launchEnterNumberIntent() {
        Intent enterNumberIntent = new Intent(getActivity(), EnterContactInfoDialogActivity.class);
        startActivity(enterNumberIntent);
    }

    /**
     * The dialog receives the tapped entity, the potential contact count and the current query,
     * plus an indexer so it can read other rows of the same cursor.
     */
    private void launchFriendRequestDialog(TempAnonymousEntity entity, int triggerViewId) {
        FriendRequestDialogFragment fragment = new FriendRequestDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.jalmetor.EXTRA_ENTITY", entity);
        args.putLong("com.jalmetor.EXTRA_LIST_DATA", mPotentialContactCount);
        args.putInt("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", triggerViewId);
        args.putString("com.jalmetor.EXTRA_SEARCH_QUERY", mCurrQuery);
        fragment.setArguments(args);
        fragment.setEntityIndexer(createEntityIndexer());
        fragment.show(getChildFragmentManager(), "ContactRequestDialog");
    }

    /**
     * getEntityAtIndex passes its index straight to getItem, so indices are cursor rows, not grid
     * positions; each call builds a new Contact from the row.
     */
    private FriendRequestDialogFragment.EntityIndexer createEntityIndexer(){
        return new FriendRequestDialogFragment.EntityIndexer() {

            @Override
            public TempAnonymousEntity getEntityAtIndex(int index) {
                Cursor cursor = (Cursor) mAdapter.getItem(index);
                return new TempAnonymousEntity(
                        new Contact(mDbManager, cursor, false));
            }

            @Override
            public int getPotentialContactCount() {
                return mPotentialContactCount;
            }
        };
    }

    /**
     * The contact is looked up again by global id in the database instead of being read from the
     * adapter's cursor.
     */
    private void launchRemoveContactDialog(long globalId) {
        RemoveContactDialogFragment fragment = new RemoveContactDialogFragment();
        Contact contact = Contact.findOneByGlobalId(DatabaseManager.getInstance(), globalId);
        Bundle args = new Bundle();
        args.putParcelable("com.jalmetor.EXTRA_ENTITY", new TempEntity(contact));
        fragment.setArguments(args);
        fragment.show(getChildFragmentManager(),
                "RemoveContactDialog");
    }

    private void launchContactProfile(long contactGlobalId) {
        ContactCardDialogFragment fragment = new ContactCardDialogFragment();
        Contact contact = Contact.findOneByGlobalId(
                DatabaseManager.getInstance(), contactGlobalId);
        Bundle args = new Bundle();
        args.putParcelable("com.jalmetor.EXTRA_ENTITY", new TempEntity(contact));
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), "ProfileDialog");
    }

    /**
     * Adds the add-friend tile in front of the cursor rows when there is no query, and greys
     * search results that do not match.
     */
    private class ContactsViewerAdapter extends ContactsGridAdapter{

        public ContactsViewerAdapter(Context context,
                                     int layout,
                                     Cursor c,
                                     int flags) {
            super(context, layout, c, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0 && TextUtils.isEmpty(mCurrQuery)) {

                // A recycled view may come from either kind of tile, so both branches set the
                // add-user button and search overlay visibility explicitly.
                if (convertView == null)
                    convertView = newView(getActivity(), getCursor(), parent);

                ViewRetainer viewRetainer = (ViewRetainer) convertView.getTag(R.id.view_tag_retainer);

                viewRetainer.mAddUser.setVisibility(View.VISIBLE);
                viewRetainer.mFront.setVisibility(View.INVISIBLE);
                viewRetainer.mName.setText(R.string.add_friend);

                // Inside this branch the query is empty, so this resolves to INVISIBLE.
                viewRetainer.mSearchOverlay.setVisibility(
                        (!TextUtils.isEmpty(mCurrQuery))
                                ? View.VISIBLE
                                : View.INVISIBLE);
            } else {
                // The parent adapter binds by cursor row, so it gets the mapped position.
                convertView = super.getView(
                        getActualCursorPosition(position),
                        convertView,
                        parent);

                ViewRetainer viewRetainer = (ViewRetainer) convertView.getTag(R.id.view_tag_retainer);

                viewRetainer.mAddUser.setVisibility(View.GONE);

                Cursor cursor = (Cursor) getItem(getActualCursorPosition(position));

                boolean contactExists;
                // Only search cursors carry the F_SEARCH_MATCHES column; when it is missing the
                // row counts as existing, otherwise it exists when its match count is above 0, and
                // a count of 0 shows the overlay.
                contactExists =
                        (cursor.getColumnIndex(Contact.F_SEARCH_MATCHES) != -1)
                                ? (cursor.getInt(cursor.getColumnIndex(Contact.F_SEARCH_MATCHES)) > 0)
                                : true;

                viewRetainer.mSearchOverlay.setVisibility(
                        (contactExists)
                                ? View.INVISIBLE
                                : View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Returns 0 for the add tile, for an invalid or missing cursor, or when the move to the
         * mapped row fails; otherwise the row's global id column.
         */
        @Override
        public long getItemId(int position) {
            // without a query the first tile is the add-friend button, so positions are shifted by one
            return ((position > 0 || !TextUtils.isEmpty(mCurrQuery))
                    && mDataValid && mCursor != null
                    && mCursor.moveToPosition(getActualCursorPosition(position)))
                    ? mCursor.getLong(mRowGlobalIDColumn)
                    : 0;
        }

        @Override
        public ViewRetainer createViewRetainer(View rootView) {
            View front = rootView.findViewById(R.id.front);
            return new ViewRetainer(
                    front,
                    (ImageView) front.findViewById(R.id.foreground),
                    (TextView) front.findViewById(R.id.letter),
                    (TextView) rootView.findViewById(R.id.name),
                    front.findViewById(R.id.overlay),
                    front.findViewById(R.id.pending),
                    front.findViewById(R.id.checkmark),
                    rootView.findViewById(R.id.search_overlay),
                    rootView.findViewById(R.id.bttn_add)
                    );
        }

        @Override
        public boolean isEnabled(int position) {
            // The add tile is always enabled.
            if (position == 0
                    && TextUtils.isEmpty(mCurrQuery)) {
                return true;
            } else {
                Cursor cursor = (Cursor) getItem(getActualCursorPosition(position));
                boolean contactExists;
                contactExists =
                        (cursor.getColumnIndex(Contact.F_SEARCH_MATCHES) != -1)
                                ? (cursor.getInt(cursor.getColumnIndex(Contact.F_SEARCH_MATCHES)) > 0)
                                : true;
                // A row is disabled only during a search when it has no matches; without a query
                // every row is enabled.
                return (!TextUtils.isEmpty(mCurrQuery)
                        && !contactExists)
                        ? false
                        : true;
            }
        }

        /**
         * Takes a grid position and maps it to a cursor row before reading the two relationship
         * state columns.
         */
        boolean isPendingRequest(int position) {
            Cursor cursor = (Cursor) mAdapter.getItem(
                    mAdapter.getActualCursorPosition(position));

            int myRelationshipState =
                    cursor.getInt(
                            cursor.getColumnIndex("my_relationship_state"));
            int theirRelationshipState =
                    cursor.getInt(
                            cursor.getColumnIndex("their_relationship_state"));

            // Pending when the own state has any of bits 1, 2 or 0x20 set, or the other state has
            // 0x20; for example an own state of 3 gives true, while an own state of 4 with the
            // other state 0 gives false.
            return (myRelationshipState & 1) > 0
                    || (myRelationshipState & 2) > 0
                    || (myRelationshipState & 0x20) > 0
                    || (theirRelationshipState & 0x20) > 0;
        }

        @Override
        public int getCount() {
            // A cursor of 4 rows gives 5 with no query and 4 during a search; an empty cursor
            // gives 0 either way, so the empty view can appear.
            int count = super.getCount();
            return (count == 0)
                    ? 0
                    : count + ((TextUtils.isEmpty(mCurrQuery)) ? 1 : 0);
        }

        /**
         * With no query, grid position 1 maps to cursor row 0 and position 0 maps to -1, the add
         * tile; during a search positions map unchanged.
         */
        public int getActualCursorPosition(int position) {
            return position - ((TextUtils.isEmpty(mCurrQuery)) ? 1 : 0);
        }

        /**
         * Extends the parent's view holder with the add-user button used only by the add tile.
         */
        class ViewRetainer extends ContactsGridAdapter.ViewRetainer{
            View mAddUser;

            ViewRetainer(View rootView,
                         ImageView imageView,
                         TextView textView,
                         TextView textView2,
                         View frontOverlay,
                         View pendingFrontOverlay,
                         View greenCheckMark,
                         View mSearchOverlay,
                         View addUser){
                super(rootView,
                        imageView,
                        textView,
                        textView2,
                        frontOverlay,
                        pendingFrontOverlay,
                        greenCheckMark,
                        mSearchOverlay);
                this.mAddUser = addUser;
            }
        }
    }

    /**
     * The query and type are copied into finals here, so a running load keeps the values it
     * started with and any later change needs a restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        final String query = mCurrQuery;
        final int entityType = mEntityType;
        return new CursorLoader(
                getActivity(),
                DatabaseManager.getInstance(),
                "contact") {
            @Override
            public Cursor loadInBackground() {

                // The count is stored before the cursor is returned, so it is already set when
                // onLoadFinished reads it on the UI thread.
                mPotentialContactCount
                        = (int) Contact.retrievePotentialContactCount(
                        mDbManager, query);

                // With no query all contacts of the type are listed by rank, then first and last
                // name ignoring case; otherwise a search cursor for the query is used.
                return (TextUtils.isEmpty(query))
                        ? Contact.getAllContactsOfTypeCursor(mDbManager,
                                "rank, first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC",
                                entityType)
                        : Contact.getAllContactsHighlightMatchesCursor(
                                mDbManager,
                                query,
                                entityType,
                                false);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The indexer gets the potential contact count as its start offset and builds its sections
        // from the first_name column of the new cursor.
        mIndexerOverlay.getAlphabetIndexer().setStartOffset(mPotentialContactCount);
        mIndexerOverlay.getAlphabetIndexer().setCursor(data, data.getColumnIndex("first_name"), false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's cursor when the loader is reset, so the grid no longer reads a
        // cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Must be set before the restart, because the loader takes the query when it is
        // created.
        mCurrQuery = newText;
        // Each keystroke discards the running load and starts a new one with the new query.
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the SearchView's default handling; filtering
        // already happens on every text change.
        return false;
    }

    @Override
    public void onEntityTypeChange(int oldType, int newType) {
        // An unchanged type skips the reload.
        if(newType != oldType){
            mEntityType = newType;
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
