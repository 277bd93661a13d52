package com.jalmetor.mask.chatroom.channels;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.jalmetor.library.core.views.RowStack;
import com.jalmetor.library.core.widgets.RowStackStateListenerAdapter;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.databinding.BulkChannelModificationBinding;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.objects.TempCheckIn;

/**
 * Base of the lists where the user changes their channels or group chats of the selected place one
 * row at a time. Rows slide open to show their buttons, and at most one row is open. The list is
 * filtered by the query of a search action view. Subclasses supply the adapter, the query, the
 * search hint and the empty view's content.
 */
public abstract class BulkChannelModificationFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView mListView;
    private View mEmptyView;
    private SearchView mSearchView;
    private volatile String mCurrentQuery = "";
    private TempCheckIn mCurrentCheckIn;

    abstract void configureEmptyView(ImageView emptyViewImage, TextView emptyViewSubtitleOne,
                                     TextView emptyViewSubtitleTwo);

    abstract BulkChannelModificationAdapter getAdapter();

    abstract String getQueryHint();

    /**
     * Runs on the loader's thread. The query is available through {@link #getCurrentQuery()}.
     */
    abstract Cursor queryForChannels(TempCheckIn currentCheckIn);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BulkChannelModificationBinding binding = BulkChannelModificationBinding.inflate(inflater, container, false);
        mListView = binding.list;
        mEmptyView = binding.empty;
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        mCurrentCheckIn = PlaceHelper.getSelectedPlace();
        configureListView();
        getLoaderManager().initLoader(0, null, this);
    }

    private void configureListView() {
        mListView.setEmptyView(mEmptyView);
        configureEmptyView((ImageView) mEmptyView.findViewById(R.id.icon),
                (TextView) mEmptyView.findViewById(R.id.subtitle_1),
                (TextView) mEmptyView.findViewById(R.id.subtitle_2));

        BulkChannelModificationAdapter adapter = getAdapter();
        mListView.setAdapter(adapter);
        mListView.setItemsCanFocus(false);
        // A row that starts to open closes the row opened before it
        adapter.setDragToStopListener(new RowStackStateListenerAdapter() {
            @Override
            public void onDragStarted(RowStack rowStack) {
                int openedRow = getAdapter().getOpenedRow();
                if (openedRow != -1 && openedRow != getAdapter().getViewPosition(rowStack)) {
                    closeOpenedRow();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
        initSearch(menu.findItem(R.id.search));
    }

    private void initSearch(MenuItem searchItem) {
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setQueryHint(getQueryHint());
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The list already follows every change of the text
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Positions change with the new cursor, so no row stays open
                getAdapter().clearOpenedRow();
                mCurrentQuery = TextUtils.isEmpty(newText) ? "" : newText;
                getLoaderManager().restartLoader(0, null, BulkChannelModificationFragment.this);
                return true;
            }
        });
    }

    /**
     * @return the search text, or "" while there is none
     */
    public String getCurrentQuery() {
        return mCurrentQuery;
    }

    /**
     * Opens the clicked row's buttons, or closes them when they are showing.
     *
     * @param mainRow the main row of a {@link RowStack}
     */
    public void onRowClicked(View mainRow) {
        ((RowStack) mainRow.getParent()).simulateRightButtonPress();
    }

    /**
     * Closes the opened row if it is on screen. Off screen, clearing the record is enough, as the
     * row is closed when it is bound again.
     */
    private void closeOpenedRow() {
        int openedRow = getAdapter().getOpenedRow();
        getAdapter().clearOpenedRow();
        int childIndex = openedRow + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition();
        if (childIndex >= 0 && childIndex < mListView.getChildCount()) {
            RowStack rowStack = (RowStack) mListView.getChildAt(childIndex).findViewById(R.id.row);
            if (rowStack.isRightRowShowing()) {
                rowStack.simulateRightButtonPress();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DatabaseManager.getInstance(), "channel") {
            @Override
            public Cursor loadInBackground() {
                return queryForChannels(mCurrentCheckIn);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        getAdapter().swapCursor(data);
        // The opened row may be gone from the new cursor
        if (getAdapter().getOpenedRow() > getAdapter().getCount() - 1) {
            getAdapter().clearOpenedRow();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        getAdapter().swapCursor(null);
    }
}
