/*
 * Shows the user's generated locations from the local database through a loader, sorted by name
 * without case and then by global id, and optionally narrowed by a search query. Network fetches
 * run at start and on pull-up from the list end; their handlers only end the refresh indicator and
 * progress dialog, while list content always comes from the loader. Deletion has two phases:
 * confirming the trash dialog marks the local record and queues its global id, and performDeletion
 * later sends the whole queue to the server and removes the local rows it reports. The hosting
 * activity must implement ListModifierListener. The query, opened row, row to update and queued
 * ids survive state saves.
 */
package com.jalmetor.mask.location;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.RowStack;
import com.jalmetor.library.core.widgets.RowStackStateListenerAdapter;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorBinarySearcher;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.GeneratedLocation;
import com.jalmetor.mask.net.GeneratedLocationRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.util.ActivityUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyChatroomsListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Fetch modes: FETCH_ALL shows a progress dialog, FETCH_NEW asks for changes since the stored
     * timestamp, and FETCH_OLD asks for rows after the alphabetically last local name.
     */
    static final int FETCH_ALL = 0;
    static final int FETCH_NEW = 1;
    static final int FETCH_OLD = 2;

    /**
     * The hosting activity must implement this; onAttach enforces it by casting.
     */
    public interface ListModifierListener {
        public void onListSizeChanged(int count);
        public void onDeleteFailed();
        public void onDeleteComplete(List<Long> deletedLocations);
    }

    /**
     * Declares three click entry points; this fragment has public methods with the same
     * signatures.
     */
    public interface MyLocationListFragmentOnClickMethods {
        public void onRowClicked(View rowScroll);
        public void onEditClicked(View editBttn);
        public void onTrashClicked(View trashBttn);
    }

    private MyChatroomsListAdapter mAdapter;
    private PullToRefreshListView mListView;
    /**
     * Account entity id, read once in onCreate and sent with each fetch.
     */
    long mEntityId;
    ListModifierListener mListener;
    /**
     * True from the start of performDeletion until its response arrives.
     */
    private boolean mPerformingDelete;

    //Restore
    private final String INSTANCE_OPENED_ROW = "opened_row";
    private final String INSTANCE_ROW_TO_UPDATE = "row_to_update";
    private final String INSTANCE_DELETED_LOCATIONS = "deleted_locations";
    private final String INSTANCE_CURRENT_QUERY = "current_query";
    /**
     * Current filter text; null or empty loads every location.
     */
    String mCurrQuery;
    /**
     * Cursor position of a row being edited, or -1; consumed on the next load.
     */
    int mRowIndexToUpdate = -1;

    /**
     * Global ids marked for deletion locally but not yet confirmed by the server.
     */
    private Set<Long> mDeletedLocations;
    DatabaseManager mDbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEntityId = AccountManager.getInstance().getEntityId();
        mDbManager = DatabaseManager.getInstance();
        // Seeded from records already marked in the database, so ids queued before a restart are
        // still sent.
        mDeletedLocations = new HashSet<Long>(GeneratedLocation.getPendingDeletionsIds(mDbManager));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_chatrooms_list, container, false);
        mListView = (PullToRefreshListView)v.findViewById(R.id.listview);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (ListModifierListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeleteCompleteListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initList();

        getLoaderManager().initLoader(0, null, this);

        // Posted to run later, so the mode depends on what the adapter holds by then: an empty
        // list fetches everything, otherwise only changes since the stored timestamp.
        getActivity().getWindow().getDecorView().post(
                new Runnable() {
                    @Override
                    public void run() {
                        fetchMyLocations(mAdapter.getCount() == 0 ? FETCH_ALL : FETCH_NEW);
                    }
                });

        // Runs after initList because it needs mAdapter; a saved query restarts the loader with
        // that filter.
        restoreListDataIfNeeded(savedInstanceState);

    }

    private void restoreListDataIfNeeded(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            String oldQuery = savedInstanceState.getString(INSTANCE_CURRENT_QUERY);
            if(!TextUtils.isEmpty(oldQuery))
                filterList(oldQuery);

            mAdapter.setOpenedRow(
                    savedInstanceState.getInt(INSTANCE_OPENED_ROW, -1));
            mRowIndexToUpdate =
                    savedInstanceState.getInt(INSTANCE_ROW_TO_UPDATE, -1);
            // Replaces the set seeded in onCreate with the one saved earlier.
            if(savedInstanceState.containsKey(INSTANCE_DELETED_LOCATIONS))
                mDeletedLocations = (Set<Long>)savedInstanceState.getSerializable(INSTANCE_DELETED_LOCATIONS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INSTANCE_CURRENT_QUERY, mCurrQuery);
        outState.putInt(INSTANCE_OPENED_ROW, mAdapter.getOpenedRow());
        outState.putInt(INSTANCE_ROW_TO_UPDATE, mRowIndexToUpdate);
        // The cast holds because the set is a HashSet, which is Serializable.
        outState.putSerializable(INSTANCE_DELETED_LOCATIONS, (Serializable)mDeletedLocations);
    }

    private void initList() {
        mListView.getRefreshableView().setItemsCanFocus(false);
        // Only pulling from the end does anything; configureListPullMode never enables pull-down.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                fetchMyLocations(FETCH_OLD);
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do nothing
            }
        });
        mListView.setEmptyView(getView().findViewById(R.id.empty));
        // Created without a cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new MyChatroomsListAdapter(getActivity(),
                null,
                0);
        mListView.setAdapter(mAdapter);

        // When a row is dragged while another row is open and this row's main panel is not
        // animating, the open row is closed. If the dragged row is the open one, only the tracked
        // state is cleared.
        mAdapter.setDragToStopListener(new RowStackStateListenerAdapter(){
            @Override
            public void onDrag(RowStack rowStack, float velX, float velY) {
                if(mAdapter.getOpenedRow() > -1 &&
                        !rowStack.isMainRowAnimating()) {
                    int openedRowPos = mAdapter.getOpenedRow();
                    if(((Integer)rowStack.getTag()).intValue() == openedRowPos)
                        mAdapter.setOpenedRow(-1);
                    else
                        closeOpenedRow();
                }
            }
        });

        mListView.setOnItemClickListener((AdapterView.OnItemClickListener) (adapterView, landingView, i, l) -> {
            RowStack leadingRow = (RowStack) landingView.findViewById(R.id.row);
            // A tap anywhere on an item is passed on to the row's right-hand button.
            leadingRow.simulateRightButtonPress();//send touch to underlying button as well
        });


    }
    /**
     * Posted so it measures children after the new data has been laid out. Pull-from-end is
     * enabled only when the list holds more items than it shows and the last child reaches the
     * list's bottom. For example, 30 items, 10 children and a last bottom of 1920 against a list
     * bottom of 1920 enables it; 5 items all shown disables it.
     */
    private void configureListPullMode() {
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if(mListView.getRefreshableView().getChildCount() == 0)
                    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                else {
                    int adapterCount =
                            mListView.getRefreshableView().getAdapter().getCount();
                    int childCount =
                            mListView.getRefreshableView().getChildCount();
                    View lastItem = mListView.getRefreshableView().getChildAt(
                            mListView.getRefreshableView().getChildCount() - 1);
                    mListView.setMode(childCount < adapterCount &&
                            lastItem.getBottom() >= mListView.getRefreshableView().getBottom() ?
                            PullToRefreshBase.Mode.PULL_FROM_END
                            : PullToRefreshBase.Mode.DISABLED);
                }
            }
        });
    }

    /**
     * Compares against the wrapped adapter's count, which includes any header and footer views.
     */
    private boolean isFooterVisible() {
        return mListView.getRefreshableView().getLastVisiblePosition() ==
                mListView.getRefreshableView().getAdapter().getCount()-1;
    }

    /**
     * Builds the request arguments: FETCH_NEW passes the stored last-updated time (0 if never
     * stored), FETCH_OLD passes a two-item array of the last name and -1, and FETCH_ALL passes
     * null and 0.
     */
    private void fetchMyLocations(int fetchCode) {
        try {
            JSONArray countValidator = null;
            long newestTimestamp = 0;
            switch(fetchCode) {
                case FETCH_NEW:
                    newestTimestamp = Application.get().getPreferences().getLong("my_locations_last_updated", 0);
                    break;
                case FETCH_OLD:
                    GeneratedLocation locationLastPositionedAlphabetically =
                            GeneratedLocation.getLocationPositionedLastAlphabetically(mDbManager);
                    countValidator = new JSONArray();
                    countValidator.put(locationLastPositionedAlphabetically.getName());
                    countValidator.put(-1);
                    break;
            }
            fetchMyLocations(fetchCode, countValidator, newestTimestamp);
        }
        catch(Exception e) { }
    }

    /**
     * Only FETCH_ALL shows a progress dialog; both handlers hide it whichever mode was used.
     */
    private void fetchMyLocations(int fetchCode, JSONArray countValidator, long lastUpdated) {
        if(fetchCode == FETCH_ALL)
            Application.get().showProgress(getActivity(),
                    null,
                    getString(R.string.progress_fetch_chatrooms));
        GeneratedLocationRetrofitClient.getInstance().fetchMyGeneratedLocation(
                mEntityId,
                countValidator,
                lastUpdated,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        mListView.onRefreshComplete();
                        Application.get().hideProgress();
                    }

                    @Override
                    public void onFailure(int errorCode, String message, JSONObject response) {
                        // On failure the refresh indicator ends one second later instead of at
                        // once, while the progress dialog is hidden immediately.
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 1000);
                        Application.get().hideProgress();
                    }
                });
    }

    public void onRowClicked(View rowScroll) {
        ListView list = mListView.getRefreshableView();
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)list.getAdapter();
        int openedRow = mAdapter.getOpenedRow();
        // The clicked view sits two levels below the list item. The index is the first visible
        // position minus the header count plus the child index: first visible 5, one header and
        // child 2 give 6.
        View landingView = (View)rowScroll.getParent().getParent();
        int index = list.getFirstVisiblePosition() - headerAdapter.getHeadersCount() +
                list.indexOfChild(landingView);

        // Closing first lets the other row toggle shut before this one opens. closeOpenedRow may
        // call this method on the open row, which clears the tracked position back to -1.
        if(openedRow != -1 && openedRow != index)
            closeOpenedRow();

        list.performItemClick(landingView,
                index, list.getAdapter().getItemId(index));
        // Toggles: with no row open this row becomes the open one, otherwise the state is cleared.
        mAdapter.setOpenedRow(
                mAdapter.getOpenedRow() == -1 ? index : -1);
    }

    public void closeOpenedRow() {
        ListView list = mListView.getRefreshableView();
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)list.getAdapter();
        int openedRow = mAdapter.getOpenedRow();
        // Converts the first visible position into a cursor position by removing header rows.
        int firstPosition = list.getFirstVisiblePosition() - headerAdapter.getHeadersCount();
        // If the opened row is inflated onscreen
        if(openedRow >= firstPosition &&
                openedRow < (firstPosition + list.getChildCount()) -
                        (isFooterVisible() ? headerAdapter.getFootersCount() : 0)) {
            // When the open row is on screen, clicking its main panel animates it closed and
            // clears the state through onRowClicked; an off-screen row only has its state cleared,
            // and bindView closes it when it is next bound.
            View openRowView = list.getChildAt(openedRow - firstPosition);
            RowStack rowStack = (RowStack)openRowView.findViewById(R.id.row);
            onRowClicked(rowStack.getMainRow());
        } else
            mAdapter.setOpenedRow(-1);
    }

    /**
     * Remembers the open row so the edited location can be found again after the data reloads.
     */
    public void scheduleListUpdateForChatroomLocationEdit() {
        if(mAdapter.getOpenedRow() > -1)
            mRowIndexToUpdate = mAdapter.getOpenedRow();
    }

    private void scrollToUpdatedRowIfNeeded(GeneratedLocation location) {
        if(mRowIndexToUpdate >= 0 && location != null) {
            // Searches the new cursor by name and then global_id, which matches the loader's sort
            // order. If the row moved, it becomes the open row and the list scrolls to it; the
            // pending index is reset either way.
            CursorBinarySearcher binarySearch = new CursorBinarySearcher(
                    mAdapter.getCursor(),
                    "name");
            final int updatedRowPosition = binarySearch.binarySearch(
                    location.getName(),
                    String.valueOf(location.getGlobalId()),
                    "global_id");
            if(mRowIndexToUpdate != updatedRowPosition) {
                mAdapter.setOpenedRow(updatedRowPosition);
                mListView.getRefreshableView().setSelection(updatedRowPosition);
            }
            mRowIndexToUpdate = -1;
        }
    }

    public void onTrashClicked(View trashBttn) {
        // The tag is the cursor position that bindView stored on the trash button.
        int position = (Integer) trashBttn.getTag();
        showDeleteDialog(position);
    }

    private void showDeleteDialog(final int position) {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.delete_chatroom_title));
        dialog.setMessage(getString(R.string.delete_chatroom_content));
        dialog.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deleting the open row clears the tracked state so that position does not stay
                // marked open.
                if (mAdapter.getOpenedRow() == position) {
                    mAdapter.setOpenedRow(-1);
                }
                Cursor locationCursor = (Cursor) mAdapter.getItem(position);
                GeneratedLocation location = new GeneratedLocation(mDbManager,
                        locationCursor, false);
                // The server is not contacted here; the id waits in the queue until
                // performDeletion runs.
                mDeletedLocations.add(location.getGlobalId());
                location.setMarkForDeletion(true);
                location.save();
            }
        });
        dialog.setNegativeButton(R.string.bttn_no, null);
        dialog.show(getFragmentManager(), "ShowDeleteDialog");
    }

    /**
     * Number of ids queued for server deletion.
     */
    public int getPendingDeletionCount() {
        return mDeletedLocations.size();
    }

    public void performDeletion() {
        mPerformingDelete = true;
        Application.get().showProgress(getActivity(),
                null,
                getString(R.string.progress_delete_chatrooms));
        GeneratedLocationRetrofitClient.getInstance().deleteGeneratedLocations(
                AccountManager.getInstance().getEntityId(),
                convertDeletedLocationsIntoJSONArray(),
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        mPerformingDelete = false;
                        Application.get().hideProgress();
                        JSONArray idsOfLocationsNotDeleted = response.optJSONArray("deleted_location_ids");
                        // The returned array's length is compared with the queued count: 3 queued
                        // and 3 returned counts as complete, while 3 queued and 2 returned shows
                        // the partial-failure toast.
                        boolean deletedAllLocations = idsOfLocationsNotDeleted.length() == mDeletedLocations.size();
                        // The queue is emptied whichever result came back, before local rows are
                        // removed.
                        mDeletedLocations.clear();
                        if (!deletedAllLocations) {
                            Toast.makeText(Application.get(), R.string.error_some_chatrooms_could_not_be_deleted, Toast.LENGTH_LONG).show();
                        }
                        List<Long> listOfIdsNotDeleted = JSONUtil.convertJSONArrayToList(idsOfLocationsNotDeleted);
                        // Local rows for the returned ids are removed, and the partial flag is
                        // passed along with them.
                        GeneratedLocation.deleteLocationsByGlobalIds(mDbManager,
                                listOfIdsNotDeleted,
                                !deletedAllLocations);
                        mListener.onDeleteComplete(listOfIdsNotDeleted);
                        NotificationRetrofitClient.getInstance().notifyChatroomOfDeletedLocations(idsOfLocationsNotDeleted);
                    }

                    @Override
                    public void onFailure(int errorCode, String message, JSONObject response) {
                        // On failure the queue is kept, so a later performDeletion sends the same
                        // ids again.
                        mPerformingDelete = false;
                        Application.get().hideProgress();
                        mListener.onDeleteFailed();
                        // The email verification dialog needs a live activity; any other case
                        // shows a generic toast.
                        if(ActivityUtil.isActivityPresent(getActivity()) &&
                                errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                                    null,
                                    null);
                        } else {
                            Toast.makeText(Application.get(),
                                    R.string.error_chatrooms_could_not_be_deleted,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

    public boolean isPerformingDelete() {
        return mPerformingDelete;
    }

    private JSONArray convertDeletedLocationsIntoJSONArray() {
        JSONArray array = new JSONArray();
        // Ids follow the set's iteration order, which HashSet does not fix.
        for(Long l : mDeletedLocations)
            array.put(l);
        return array;
    }

    public void filterList(CharSequence prediction) {
        mCurrQuery = prediction.toString();
        // Restarting loader 0 makes loadInBackground read the new query.
        getLoaderManager().restartLoader(0, null, this);
    }

    public GeneratedLocation getGeneratedLocation(int position) {
        // Positions outside 0 to count-1 are rejected, and null is returned for them.
        if(NumberUtil.isBetween(0, mAdapter.getCount()-1, position)) {
            Cursor locationCursor = (Cursor)mAdapter.getItem(position);
            return new GeneratedLocation(mDbManager, locationCursor, false);
        }
        return null;
    }

    public boolean hasOpenedRow() {
        return mAdapter.getOpenedRow() > -1;
    }

    // LOADER CALLBACKS
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both branches use the same sort order, which the binary search in
        // scrollToUpdatedRowIfNeeded depends on.
        return new CursorLoader(getActivity(), DatabaseManager.getInstance(), "location_generated") {
            @Override
            public Cursor loadInBackground() {
                if(TextUtils.isEmpty(mCurrQuery)) {
                    return GeneratedLocation.getAllGeneratedLocationsCursor(mDbManager,
                            "name COLLATE NOCASE ASC, global_id ASC");
                } else {
                    return GeneratedLocation.getAllMatchingGeneratedLocationsCursor(mDbManager,
                            mCurrQuery,
                            "name COLLATE NOCASE ASC, global_id ASC");
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        GeneratedLocation locationToUpdate = null;
        // The pending index is a position in the old cursor, so its global id must be read before
        // swapCursor replaces it.
        if(mRowIndexToUpdate > -1) {
            Cursor cursor = (Cursor) mAdapter.getItem(mRowIndexToUpdate);
            long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));
            locationToUpdate = GeneratedLocation.findOneByGlobalId(mDbManager,
                                globalId);
        }
        mAdapter.swapCursor(data);
        scrollToUpdatedRowIfNeeded(locationToUpdate);
        // The host is told the new row count, then the pull mode is recomputed for the new
        // contents.
        mListener.onListSizeChanged(mAdapter.getCount());
        configureListPullMode();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data is no longer valid.
        mAdapter.swapCursor(null);
    }
}
