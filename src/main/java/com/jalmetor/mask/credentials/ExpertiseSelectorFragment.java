/*
 * Presents areas of expertise as an expandable list, with industries as groups and their
 * expertises as children, and reports the single chosen expertise to the host activity. A map from
 * industry id to expertise list is fetched through the network client or restored from saved
 * state. Every adapter lookup reads either that full map or a search-filtered copy, chosen by
 * getCurrentAreasOfExpertise. A sticky header copies the group of the first visible row on each
 * scroll. Search text feeds ExpertiseFilter, whose published result replaces the filtered copy.
 * The selection is centred once data is present and the view has been laid out.
 */
package com.jalmetor.mask.credentials;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.net.EntityTraitRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempExpertise;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Allows a user to choose an area of expertise by first selecting by
 * industry, then the concrete area of expertise. There can only be
 * one expertise selected.
 *
 */
public class ExpertiseSelectorFragment extends Fragment {

    /**
     * Map key for the group that is placed last in every ordering and is kept in full in search
     * results when none of its entries match. In unfiltered mode the group mapping assumes the
     * other keys are exactly 1 through size-1.
     */
    private static final int SEARCH_EXEMPT_INDUSTRY_ID = -1;
    private static final int STATE_AREAS_OF_EXPERTISE_NOT_LOADED = 0;
    private static final int STATE_AREAS_OF_EXPERTISE_LOAD_SUCCESS = 1;
    private static final int STATE_AREAS_OF_EXPERTISE_LOAD_FAILURE = 2;
    /**
     * Becomes SUCCESS when a non-empty map is restored or a fetch succeeds, and FAILURE when a
     * fetch fails. Only SUCCESS counts as loaded, so after a failure warmup or the next
     * onActivityCreated fetches again.
     */
    @LoadState
    private int mLoadState = STATE_AREAS_OF_EXPERTISE_NOT_LOADED;

    /**
     * Lists are located with a case-insensitive binary search by name, so each list must be sorted
     * that way. A successful fetch replaces the whole map.
     */
    private @Nullable Map<Integer, List<TempExpertise>> mAreasOfExpertise;
    /**
     * Assigned in onAttach from the host activity. Each child click reports through it, including
     * null when the selection is cleared.
     */
    @Nullable ExpertiseSelectorListener mListener;
    /**
     * A null value means nothing is selected. It is restored from saved state and replaced by the
     * fully populated instance when the list is centred.
     */
    private @Nullable TempExpertise mSelectedExpertise;
    private ExpandableListView mListView;
    /**
     * Created in configureListView. The fetch callback checks it because a fetch can finish before
     * the view exists.
     */
    private ExpertiseAdapter mAdapter;
    /**
     * Overlay at the top of the list. Its tag holds the group position written by the scroll
     * listener and read by its click handler.
     */
    private View mStickyHeader;
    /**
     * Stays null until initSearch runs from the delayed post in onCreateOptionsMenu. While it is
     * null, isSearching is false.
     */
    @Nullable
    SearchView mSearchView;
    @Nullable
    ExpertiseFilter mFilter;
    /**
     * Holds the last filter result. The adapter reads it only while shouldFilter is true.
     */
    @Nullable
    private FilteredExpertiseData mFilteredExpertiseData;
    /**
     * Read from the theme in configureHeader and applied to both the sticky header and every
     * inflated group view.
     */
    int mIconHeaderColor;

    /**
     * Bundle keys for the serialized map and the parcelable selection.
     */
    private final String INSTANCE_STATE_EXPERTISE_LIST = "expertise_list";
    private final String INSTANCE_SELECTED_EXPERTISE = "selected_expertise";

    /**
     * An interface that allows a callback to be made when an area of expertise is selected
     */
    public interface ExpertiseSelectorListener {
        /**
         * A callback function, notifying that an expertise was selected.
         *
         * @param expertise The expertise that was selected.
         */
        void onExpertiseSelected(TempExpertise expertise);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the map only when it is missing, so the restored entries below have somewhere to
        // go.
        if (mAreasOfExpertise == null) {
            mAreasOfExpertise = new HashMap<>();
        }

        if (savedInstanceState != null) {
            //noinspection unchecked
            Map<Integer, List<TempExpertise>> tmp
                    = (Map<Integer, List<TempExpertise>>) savedInstanceState.getSerializable(INSTANCE_STATE_EXPERTISE_LIST);
            if (tmp != null) {
                mAreasOfExpertise.putAll(tmp);
            }
            mSelectedExpertise = savedInstanceState.getParcelable(INSTANCE_SELECTED_EXPERTISE);
            // Restored, non-empty data counts as loaded, so onActivityCreated centres the
            // selection instead of fetching.
            if (mAreasOfExpertise.size() > 0) {
                mLoadState = STATE_AREAS_OF_EXPERTISE_LOAD_SUCCESS;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener. Otherwise attaching fails with a message
        // naming the activity.
        try {
            mListener = (ExpertiseSelectorListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() +
                    " must implement ExpertiseSelectorListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list must use android.R.id.list and the header must use R.id.invisible_header,
        // because both are looked up by these ids.
        View view = inflater.inflate(R.layout.expertise_selector, container, false);
        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mStickyHeader = view.findViewById(R.id.invisible_header);
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.choose_expertise_title);
        setHasOptionsMenu(true);

        // The header runs first because it sets mIconHeaderColor, which getGroupView uses when the
        // adapter creates group views.
        configureHeader();
        configureListView();

        // With data already present, the selection is only repositioned. Otherwise a fetch starts,
        // and its success callback centres the selection.
        if (areAreasOfExpertiseLoaded()) {
            positionSelectedExpertiseAtCenter();
        } else {
            fetchAreasOfExpertise();
        }
    }

    private void configureHeader() {
        // Reads the actionBarItemColor theme attribute, falling back to 0 if it is absent. The
        // TypedArray is recycled right after the read.
        TypedArray themeItemColor = getActivity().getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarItemColor});
        mIconHeaderColor = themeItemColor.getColor(0, 0);
        themeItemColor.recycle();

        ((ImageView) mStickyHeader.findViewById(R.id.header_icon))
                .setColorFilter(mIconHeaderColor, PorterDuff.Mode.SRC_IN);
        ((ImageView) mStickyHeader.findViewById(R.id.arrow))
                .setColorFilter(mIconHeaderColor, PorterDuff.Mode.SRC_IN);

        // Toggles the group whose position the scroll listener stored in the tag. Before the first
        // scroll event the tag is null and clicks do nothing.
        mStickyHeader.setOnClickListener(v -> {
            Integer tag = (Integer) v.getTag();
            if (tag != null) {
                if (mListView.isGroupExpanded(tag)) {
                    mListView.collapseGroup(tag);
                } else {
                    mListView.expandGroup(tag, true);
                }
            }

        });
    }

    private void configureListView() {
        mListView.setAdapter(mAdapter = new ExpertiseAdapter());

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header is hidden when there are no groups. The early return that follows
                // then skips all header updates.
                mStickyHeader.setVisibility(mAdapter.isEmpty() ? View.INVISIBLE : View.VISIBLE);

                if (!isResumed() || mStickyHeader.getVisibility() != View.VISIBLE) {
                    return;
                }

                // Get the item (for example text view) from adapter
                long firstVisibleItemPos = mListView.getExpandableListPosition(firstVisibleItem);
                int groupPosition = ExpandableListView.getPackedPositionGroup(firstVisibleItemPos);
                boolean isExpanded = mListView.isGroupExpanded(groupPosition);
                TempExpertise firstExpertiseInVisibleGroup = (TempExpertise) mAdapter.getChild(
                        ExpandableListView.getPackedPositionGroup(firstVisibleItemPos),
                        ExpandableListView.getPackedPositionType(firstVisibleItemPos) != ExpandableListView.PACKED_POSITION_TYPE_GROUP ?
                                ExpandableListView.getPackedPositionChild(firstVisibleItemPos) : 0);
                // getChild returns null for an empty group or an out-of-range child, so the header
                // keeps its previous content.
                if (firstExpertiseInVisibleGroup == null) {
                    return;
                }

                // Set its values to the top view
                ((ImageView) mStickyHeader.findViewById(R.id.header_icon))
                        .setImageResource(mAdapter.getIndustryIcon(firstExpertiseInVisibleGroup.mIndustryId));
                TextView header = (TextView) mStickyHeader.findViewById(R.id.header_text);
                header.setText(firstExpertiseInVisibleGroup.mIndustryName);
                header.setSelected(isExpanded);
                mStickyHeader.findViewById(R.id.arrow).setRotation(isExpanded ? 180 : 0);
                // Re-layout of the header text is posted to run after the current scroll callback,
                // once the new text is set.
                mStickyHeader.post(header::requestLayout);
                mStickyHeader.setTag(groupPosition);

                // When the next row is a group header, the first visible row is the last of its
                // group. The header is then shifted up by how far the second child overlaps it.
                // For a 48 px header with the second child at y=30, the shift is min(0, 30-48) =
                // -18. At y=60 it is 0.
                if (firstVisibleItem < totalItemCount - 1) {
                    long firstVisibleItemPlusOnePos = mListView.getExpandableListPosition(firstVisibleItem + 1);
                    if (ExpandableListView.getPackedPositionType(firstVisibleItemPlusOnePos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        // It is last child view of current group. Start to push up the sticky header.
                        float pushedDistance = Math.min(0f, mListView.getChildAt(1).getY() - mStickyHeader.getHeight());
                        mStickyHeader.setTranslationY(pushedDistance);
                    } else {
                        // Reset the sticky header
                        mStickyHeader.setTranslationY(0);
                    }
                }
            }
        });

        // Scrolls each newly expanded group header to the top of the list by converting its packed
        // position into a flat index.
        mListView.setOnGroupExpandListener(groupPosition -> {
            long groupPos = ExpandableListView.getPackedPositionForGroup(groupPosition);
            int idx = mListView.getFlatListPosition(groupPos);
            mListView.setSelection(idx);
        });

        // Returning false leaves expanding and collapsing to the list's default handling.
        mListView.setOnGroupClickListener((parent, v, groupPosition, id) -> false);

        // Clicking the current selection clears it and notifies the listener with null. Returning
        // true consumes the click.
        mListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            TempExpertise expertise = (TempExpertise) mAdapter.getChild(groupPosition, childPosition);

            // Allow the user to clear their selected expertise.
            if (expertise.equals(mSelectedExpertise)) {
                expertise = null;
            }

            mSelectedExpertise = expertise;
            mListener.onExpertiseSelected(expertise);
            return true; // click handled
        });
    }

    private void initSearch(final MenuItem item) {
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setQueryHint(getString(R.string.find_area_of_expertise));

        // Each text change runs the filter asynchronously. Submit returns false, so the search
        // view's default submit handling applies.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mFilter.filter(newText);
                return true;
            }
        });

        // Opening or closing the search view empties the filtered data, so shouldFilter is false
        // until the next filter result is published.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mFilteredExpertiseData.clear();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mFilteredExpertiseData.clear();
                return true;
            }
        });

        // These are created after the listeners are registered. The listeners only touch them when
        // invoked later.
        mFilter = new ExpertiseFilter();
        mFilteredExpertiseData = new FilteredExpertiseData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAreasOfExpertise != null) {
            // The map is stored as a Serializable HashMap, and the selection as a Parcelable that
            // may be null. onCreate reads both back under the same keys.
            outState.putSerializable(INSTANCE_STATE_EXPERTISE_LIST, (HashMap) mAreasOfExpertise);
        }
        outState.putParcelable(INSTANCE_SELECTED_EXPERTISE, mSelectedExpertise);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.expertise, menu);
        // Search setup waits 250 ms on the decor view and runs only if the activity is still
        // present. Until then mSearchView and mFilter stay null.
        getActivity().getWindow().getDecorView().postDelayed(() -> {
            if (ActivityUtil.isActivityPresent(getActivity())) {
                initSearch(menu.findItem(R.id.search));
            }
        }, 250);
    }

    /**
     * Fetches the areas of expertise to get the fetch cost paid in advance.
     */
    public void warmup() {
        if (!areAreasOfExpertiseLoaded()) {
            fetchAreasOfExpertise();
        }
    }

    /**
     * Update the selected expertise from an outside caller.
     *
     * @param expertise The new selected expertise.
     */
    public void updateSelectedExpertise(@Nullable TempExpertise expertise) {
        mSelectedExpertise = expertise;
    }

    /**
     * Scroll the list so that the selected expertise sits at its center, or to the top with all
     * groups collapsed if nothing is selected.
     */
    private void positionSelectedExpertiseAtCenter() {
        if (ActivityUtil.isActivityPresent(getActivity())) {
            getActivity().getWindow().getDecorView().post(() -> {
                // With no selection, every group is collapsed and the list returns to its first
                // row.
                if (mSelectedExpertise == null) {
                    collapseAllGroups();
                    mListView.setSelection(0);
                    return;
                }

                // The user selected an expertise that isn't fully populated. We need to search through
                // our loaded data to find its fully populated instance.
                if (!mSelectedExpertise.isCompletelyPopulated()) {
                    // Walks each industry in the current source and swaps in the equal instance,
                    // so that the industry id and name used below are populated.
                    Set<Integer> industryIds = getCurrentAreasOfExpertise().keySet();
                    outer:
                    for (Integer id : industryIds) {
                        for (TempExpertise expertise : mAdapter.getExpertisesInIndustry(id)) {
                            if (expertise.equals(mSelectedExpertise)) {
                                mSelectedExpertise = expertise;
                                break outer;
                            }
                        }
                    }
                }

                // Expands the selection's group, finds the child by binary search, and converts
                // group and child into a flat list index.
                int groupPosition = mAdapter.industryIdToGroupPosition(mSelectedExpertise.mIndustryId);
                mListView.expandGroup(groupPosition);

                int childPosition = findExpertisePosition(mSelectedExpertise);
                long position = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                int idx = mListView.getFlatListPosition(position);

                // Stays 0 until a child row has been inflated, in which case the row sits with its
                // top at mid-height.
                float itemHeight = mAdapter.mRowHeight;

                // We use the view height and the item height to find a stable center point.
                mListView.setSelectionFromTop(idx, (int) ((mListView.getHeight() / 2) - (itemHeight / 2)));
            });
        }
    }

    /**
     * Binary search by name, ignoring case, inside the expertise's industry list. It returns a
     * negative value when the name is absent, as Collections.binarySearch does.
     */
    private int findExpertisePosition(TempExpertise expertise) {
        List<TempExpertise> areasOfExpertise = mAdapter.getExpertisesInIndustry(
                expertise.mIndustryId);
        return Collections.binarySearch(areasOfExpertise, expertise,
                (lhs, rhs) -> lhs.mName.compareToIgnoreCase(rhs.mName));
    }

    /**
     * Fetch the areas of expertise and refresh the adapter so that they may be displayed
     * in the listview.
     */
    private void fetchAreasOfExpertise() {
        EntityTraitRetrofitClient.getInstance().fetchExpertises(
                new RetrofitResponseHandlers.GenericResponseHandler<Map<Integer, List<TempExpertise>>>() {

                    @Override
                    public void onSuccess(Map<Integer, List<TempExpertise>> areasOfExpertise) {
                        mLoadState = STATE_AREAS_OF_EXPERTISE_LOAD_SUCCESS;
                        mAreasOfExpertise = areasOfExpertise;
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                            positionSelectedExpertiseAtCenter();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, JSONObject errorResponse) {
                        mLoadState = STATE_AREAS_OF_EXPERTISE_LOAD_FAILURE;
                        // The error toast is shown only while the activity exists and the fragment
                        // is added. The failure state is recorded either way.
                        if (ActivityUtil.isActivityPresent(getActivity())) {
                            // The toast appears only while the activity is present and the
                            // fragment is added.
                            if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.error_could_not_load_areas_of_expertise,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Check if the areas of expertise have been loaded and initialized related data structures.
     *
     * @return True if they are loaded and set.
     */
    private boolean areAreasOfExpertiseLoaded() {
        return mLoadState == STATE_AREAS_OF_EXPERTISE_LOAD_SUCCESS
                && mAreasOfExpertise != null
                && !mAreasOfExpertise.isEmpty();
    }

    /**
     * Every adapter query goes through this method, so the list switches between full and filtered
     * data without changing any adapter code.
     */
    private Map<Integer, List<TempExpertise>> getCurrentAreasOfExpertise() {
        return shouldFilter() ? mFilteredExpertiseData.mAreasOfExpertise : mAreasOfExpertise;
    }

    /**
     * Searching means the search view exists, is expanded, and has a non-empty query.
     */
    private boolean isSearching() {
        return !(mSearchView == null
                || mSearchView.isIconified()
                || TextUtils.isEmpty(mSearchView.getQuery()));
    }

    /**
     * Also requires a non-empty filter result. A query that matches nothing, with no exempt group
     * present, therefore shows the full list.
     */
    private boolean shouldFilter() {
        return isSearching() && mFilteredExpertiseData.containsFilteredData();
    }

    /**
     * Expand all the groups on the listview.
     */
    private void expandAllGroups() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }
    }

    /**
     * Collapse all the groups on the listview.
     */
    private void collapseAllGroups() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListView.collapseGroup(i);
        }
    }

    /**
     * An ExpandableListAdapter where groups are defined by an industry and children are areas of
     * expertise in that industry.
     *
     */
    private class ExpertiseAdapter extends BaseExpandableListAdapter {
        /**
         * Taken from the layout-params height of the first inflated child row's name view. It is
         * used only for centring the selection.
         */
        private int mRowHeight;

        /**
         * ListViews use an adapter, which represents a ordered two level collection of objects.
         * The objects themselves are not ordered, rather their organization is ordered. This method
         * takes a group position and finds the industry id of that group. Accounts for if our ordering
         * has changed via searching.
         *
         * @param groupPosition The groups order index.
         * @return The industry id for the group position.
         */
        private int groupPositionToIndustryId(int groupPosition) {
            if (shouldFilter()) {
                return mFilteredExpertiseData.groupPositionToIndustryId(groupPosition);
            }
            // In unfiltered mode, keys {1, 2, 3, -1} give size 4. Positions 0, 1, 2 map to ids 1,
            // 2, 3, and position 3 maps to -1.
            return groupPosition == getCurrentAreasOfExpertise().size() - 1 ?
                    SEARCH_EXEMPT_INDUSTRY_ID : groupPosition + 1;
        }

        /**
         * ListViews use an adapter, which represents a ordered two level collection of objects.
         * The objects themselves are not ordered, rather their organization is ordered. This method
         * takes an industry id and finds its index. Accounts for if our ordering has changed via
         * searching.
         *
         * @param industryId The id of the industry whose index is requested.
         * @return The industries group order index.
         */
        private int industryIdToGroupPosition(int industryId) {
            if (shouldFilter()) {
                return mFilteredExpertiseData.industryIdToGroupPosition(industryId);
            } else {
                // The inverse of the unfiltered mapping. With size 4, id -1 becomes 4 and then
                // position 3, and id 2 becomes position 1. In filtered mode, an id that is absent
                // yields -1 from indexOf.
                if (industryId == SEARCH_EXEMPT_INDUSTRY_ID) {
                    industryId = getCurrentAreasOfExpertise().size();
                }
            }
            return industryId - 1;
        }

        /**
         * Returns null when the id is not a key in the current source.
         */
        public List<TempExpertise> getExpertisesInIndustry(int industryId) {
            return getCurrentAreasOfExpertise().get(industryId);
        }

        @Override
        public int getGroupCount() {
            return getCurrentAreasOfExpertise().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int industryId = groupPositionToIndustryId(groupPosition);
            // A group with no list under its id reports zero children.
            return getCurrentAreasOfExpertise().get(industryId) == null ? 0 :
                    getCurrentAreasOfExpertise().get(industryId).size();
        }

        /**
         * Groups carry no object of their own. The industry name, icon and id are read from the
         * group's first child.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            int industryId = groupPositionToIndustryId(groupPosition);
            List<TempExpertise> areasOfExpertise = getCurrentAreasOfExpertise().get(industryId);
            // Returns null for a missing list or an out-of-range child, and every caller checks
            // for that null.
            return areasOfExpertise != null && childPosition >= 0
                    && childPosition < areasOfExpertise.size()
                    ? areasOfExpertise.get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Uses the industry id of the first child, or -1 for an empty group.
            TempExpertise expertise = (TempExpertise) getChild(groupPosition, 0);
            return expertise == null ? -1 : expertise.mIndustryId;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            TempExpertise expertise = (TempExpertise) getChild(groupPosition, childPosition);
            return expertise == null ? -1 : expertise.mId;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupViewHolder holder;
            // Inflating and tinting happen only for new views. Recycled views reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.expertise_list_group_item, null);
                holder = new GroupViewHolder(
                        (ImageView) convertView.findViewById(R.id.header_icon),
                        (TextView) convertView.findViewById(R.id.header_text),
                        (ImageView) convertView.findViewById(R.id.arrow));
                holder.mHeaderIcon.setColorFilter(mIconHeaderColor, PorterDuff.Mode.SRC_IN);
                holder.mArrow.setColorFilter(mIconHeaderColor, PorterDuff.Mode.SRC_IN);
                convertView.setTag(holder);
            }

            TempExpertise expertise = (TempExpertise) getChild(groupPosition, 0);
            // An empty group has no first child, so a recycled view keeps its previous text, icon
            // and arrow.
            if (expertise != null) {
                holder = (GroupViewHolder) convertView.getTag();
                holder.mHeaderText.setText(expertise.mIndustryName);
                holder.mHeaderText.setSelected(isExpanded);
                holder.mHeaderIcon.setImageResource(getIndustryIcon(expertise.mIndustryId));
                holder.mArrow.setRotation(isExpanded ? 180 : 0);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildViewHolder holder;

            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.expertise_list_child_item, null);
                holder = new ChildViewHolder((TextView) convertView.findViewById(R.id.name));
                // The row height is captured once, from the first child view ever inflated.
                if (mRowHeight == 0) {
                    mRowHeight = holder.mExpertiseName.getLayoutParams().height;
                }
                convertView.setTag(holder);
            }

            TempExpertise expertise = (TempExpertise) getChild(groupPosition, childPosition);

            if (expertise != null) {
                holder = (ChildViewHolder) convertView.getTag();
                holder.mExpertiseName.setText(expertise.mName);
                // Marks the row selected when it equals the current selection. Rows refresh only
                // when they are rebound.
                holder.mExpertiseName.setSelected(expertise.equals(mSelectedExpertise));
            }

            return convertView;
        }

        /**
         * Maps industry ids to drawables. Any id without a case here gets the generic drawable.
         */
        private int getIndustryIcon(int industryId) {
            switch (industryId) {
                case Constants.EXPERTISE_INDUSTRY_ARTS_ENTERTAINMENT:
                    return R.drawable.expertise_industry_arts;
                case Constants.EXPERTISE_INDUSTRY_EDUCATION:
                    return R.drawable.expertise_industry_education;
                case Constants.EXPERTISE_INDUSTRY_ENVIRONMENT_SOCIAL:
                    return R.drawable.expertise_industry_environment;
                case Constants.EXPERTISE_INDUSTRY_FOOD:
                    return R.drawable.expertise_industry_food;
                case Constants.EXPERTISE_INDUSTRY_HEALTH_MEDICINE:
                    return R.drawable.expertise_industry_medicine;
                case Constants.EXPERTISE_INDUSTRY_LAW_GOVERNMENT:
                    return R.drawable.expertise_industry_law_government;
                case Constants.EXPERTISE_INDUSTRY_MONEY_BUSINESS:
                    return R.drawable.expertise_industry_business;
                case Constants.EXPERTISE_INDUSTRY_PEOPLE_SERVICES:
                    return R.drawable.expertise_industry_people_services;
                case Constants.EXPERTISE_INDUSTRY_SCIENCE_ENGINEERING:
                    return R.drawable.expertise_industry_science;
                case Constants.EXPERTISE_INDUSTRY_VOCATIONAL:
                    return R.drawable.expertise_industry_vocational;
                default:
                    return R.drawable.expertise_industry_other;
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private class GroupViewHolder {
            ImageView mHeaderIcon;
            TextView mHeaderText;
            ImageView mArrow;

            GroupViewHolder(ImageView headerIcon, TextView headerText, ImageView arrow) {
                mHeaderIcon = headerIcon;
                mHeaderText = headerText;
                mArrow = arrow;
            }
        }

        private class ChildViewHolder {
            TextView mExpertiseName;

            ChildViewHolder(TextView expertiseName) {
                mExpertiseName = expertiseName;
            }
        }
    }

    /**
     * Pairs a map with an ordered list of its keys. A key's index in that list is its group
     * position while filtering.
     */
    private class FilteredExpertiseData {
        Map<Integer, List<TempExpertise>> mAreasOfExpertise;
        // The order of the industries, can be used to work between groups positions and their
        // underlying industry id
        List<Integer> mIndustryOrder;

        /**
         * The default instance is empty, so containsFilteredData is false until a filter result
         * replaces it.
         */
        private FilteredExpertiseData() {
            this(new HashMap<>(), new ArrayList<>());
        }

        private FilteredExpertiseData(Map<Integer, List<TempExpertise>> areasOfExpertise,
                                      List<Integer> industryOrder) {
            mAreasOfExpertise = areasOfExpertise;
            mIndustryOrder = industryOrder;
        }

        /**
         * Both collections must be non-empty for the filtered source to be used.
         */
        private boolean containsFilteredData() {
            return mAreasOfExpertise.size() > 0 && mIndustryOrder.size() > 0;
        }

        private int groupPositionToIndustryId(int groupPosition) {
            return mIndustryOrder.get(groupPosition);
        }

        private int industryIdToGroupPosition(int industryId) {
            return mIndustryOrder.indexOf(industryId);
        }

        /**
         * Empties both collections in place. After this, containsFilteredData and shouldFilter are
         * false.
         */
        private void clear() {
            mAreasOfExpertise.clear();
            mIndustryOrder.clear();
        }
    }

    /**
     * android.widget.Filter runs performFiltering off the main thread and publishResults on it, so
     * only publishResults touches views.
     */
    private class ExpertiseFilter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();

            // A null or empty query, or an empty map, falls through to the base case, which
            // returns the full map in sorted order.
            if (constraint != null && constraint.length() != 0 && !mAreasOfExpertise.isEmpty()) {
                String filterString = constraint.toString().toLowerCase(Locale.getDefault());

                Set<Integer> industryIds = mAreasOfExpertise.keySet();
                Map<Integer, List<TempExpertise>> filteredAreasOfExpertise = new HashMap<>();
                // The exempt group is added in full first. The loop below replaces it with only
                // its matches if any of its entries match the query.
                List<TempExpertise> extraExpertise
                        = mAreasOfExpertise.get(SEARCH_EXEMPT_INDUSTRY_ID);
                if (extraExpertise != null) {
                    filteredAreasOfExpertise.put(SEARCH_EXEMPT_INDUSTRY_ID, extraExpertise);
                }

                // Filter for the places where the incoming search string matches expertise
                for (Integer industryId : industryIds) {
                    List<TempExpertise> areasOfExpertise = new ArrayList<>();

                    for (TempExpertise expertise : mAreasOfExpertise.get(industryId)) {
                        // Matches when the lowercased toString of the expertise starts with the
                        // query, or when any space-separated word does. For example, "eng" matches
                        // "Software Engineering" through the word "engineering".
                        String expertiseString = expertise.toString()
                                .toLowerCase(Locale.getDefault());
                        if (expertiseString.startsWith(filterString)) {
                            areasOfExpertise.add(expertise);
                            continue;
                        }
                        String[] parts = expertiseString.split(" ");
                        for (String part : parts) {
                            if (part.startsWith(filterString)) {
                                areasOfExpertise.add(expertise);
                                break;
                            }
                        }
                    }
                    // Industries with no matches are left out, so their groups disappear from the
                    // filtered list.
                    if (areasOfExpertise.size() > 0) {
                        filteredAreasOfExpertise.put(industryId, areasOfExpertise);
                    }
                }

                // Sort the industries
                List<Integer> industryOrder = new ArrayList<>(filteredAreasOfExpertise.keySet());
                // Orders ids ascending with the exempt id last. For example, keys {3, -1, 1}
                // become [1, 3, -1].
                Collections.sort(industryOrder, (lhs, rhs) -> {
                    if (lhs == SEARCH_EXEMPT_INDUSTRY_ID) {
                        return 1;
                    }
                    if (rhs == SEARCH_EXEMPT_INDUSTRY_ID) {
                        return -1;
                    }
                    return lhs - rhs;
                });

                FilteredExpertiseData filteredData = new FilteredExpertiseData(filteredAreasOfExpertise,
                        industryOrder);

                result.values = filteredData;
                // The count is the number of groups, not the number of matched expertises.
                result.count = filteredAreasOfExpertise.size();
            } else {
                // Base case, default to displaying the original, ordering industries
                List<Integer> industryOrder = new ArrayList<>(mAreasOfExpertise.keySet());
                Collections.sort(industryOrder, (lhs, rhs) -> {
                    if (lhs == SEARCH_EXEMPT_INDUSTRY_ID) {
                        return 1;
                    }
                    if (rhs == SEARCH_EXEMPT_INDUSTRY_ID) {
                        return -1;
                    }
                    return lhs - rhs;
                });

                FilteredExpertiseData filteredData = new FilteredExpertiseData(mAreasOfExpertise,
                        industryOrder);

                result.values = filteredData;
                result.count = mAreasOfExpertise.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Searching is checked again at publish time. If the query was cleared meanwhile, the
            // result is dropped and groups collapse. Otherwise it is stored, all groups expand,
            // and the list returns to the top.
            if (isSearching()) {
                mFilteredExpertiseData = (FilteredExpertiseData) results.values;
                mAdapter.notifyDataSetChanged();
                expandAllGroups();
                mListView.setSelection(0);

            } else {
                mAdapter.notifyDataSetChanged();
                collapseAllGroups();
            }

        }
    }

    /**
     * Marker annotation placed on mLoadState. It declares no elements.
     */
    private @interface LoadState {

    }
}
