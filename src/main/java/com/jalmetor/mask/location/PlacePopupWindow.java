package com.jalmetor.mask.location;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.library.core.views.DropDownListView;
import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup window implementation to manage available places selection
 */

public class PlacePopupWindow extends PopupWindow {
    /**
     * The flag to set on the popup window to indicate nearby place footer should
     * be drawn
     */
    public static final int FOOTER_FLAG_NEARBY = 0x01;

    /**
     * The flag to set on the popup window to indicate anywhere place footer
     * should be drawn
     */
    public static final int FOOTER_FLAG_ANYWHERE = 0x02;

    /**
     * The flag to set on the popup window to indicate check in management footer
     * should be drawn
     */
    public static final int FOOTER_FLAG_CHECKIN = 0x04;

    /**
     * A listener thats will be triggered each time the user selects a place
     */
    private AdapterView.OnItemClickListener mItemClickListener;

    /**
     * Listener to notify when footers are selected
     */
    private FooterClickListener mFooterClickListener;

    /**
     * Listener that eventually notifies the client on the change of the drop down
     * state
     */
    private DropDownStateChangedListener mDropDownStateListener;

    /**
     * The rectangle that gets re-used to do hit detection on the drop down list
     */
    private Rect mDropDownListRect = new Rect();

    /**
     * The drop down list containing the items to select from
     */
    private DropDownListView mDropDownList;

    /**
     * The view to anchor the drop down list to in order to properly position it
     */
    private View mAnchorView;
    /**
     * The container view of the drop down list to style it and lay out the footers
     */
    private RelativeLayout mDropDownContainer;

    /**
     * Footer that when selected, brings the user to a flow to select a nearby
     * place to checkin to
     */
    private View mNearbyChannelsFooter;

    /**
     * Footer that when selected, brings the user to a flow to checkin to any place
     */
    private View mAnywhereFooter;

    /**
     * Footer that when selected, brings up a dialog where the user can manage all
     * their places
     */
    private View mCheckInManagerFooter;

    /**
     * Footer for the nearby channels option, this is the checkmark image view that
     * will be turned visible if the user is currently in a nearby channel mode
     */
    private View mNearbyChannelsFooterCheckmark;

    /**
     * Footer for the anywhere option, this is the checkmark image view that will
     * be turned visible if the user is currently in a anywhere channel mode
     */
    private View mAnywhereFooterCheckmark;

    /**
     * The adapter that will provide the places that the user can select
     */
    private CheckInAdapter mAdapter;

    /**
     * The height of the drop down list item
     */
    private int mDropDownListItemHeight;

    /**
     * The height of the footer views
     */
    private int mFooterViewHeight;

    /**
     * Boolean method that flags if drop down population should ignore calls to
     * populating the drop down (particularly when its the one inserting new data
     * in the adapter)
     */
    private boolean mIgnoreDataChanges;

    /**
     * Boolean flag indicating whether the drop down should be enabled or not
     */
    private boolean mEnabled;

    /**
     * Context used for views and resources
     */
    Context mContext;

    private int mFooterFlag;

    /**
     * Creates a new instance of the check in places dropdown using default footer
     *
     * @param context    Context to use for views
     * @param anchorView The view to anchor the popup window to
     */
    public PlacePopupWindow(Context context, Toolbar anchorView) {

        // All three footer bits together, 0x01 | 0x02 | 0x04 = 0x07.
        this(context, anchorView, FOOTER_FLAG_ANYWHERE | FOOTER_FLAG_NEARBY | FOOTER_FLAG_CHECKIN);
    }

    /**
     * Creates a new instance of the check in places dropdown using the given footers
     *
     * @param context    Context to use for views
     * @param anchorView The view to anchor the popup window to
     * @param footerFlag The flag to set on the popup window to determine which footer views to show
     */
    public PlacePopupWindow(Context context, Toolbar anchorView, int footerFlag) {
        super(context);

        mContext = context;
        mAnchorView = anchorView;
        mFooterFlag = footerFlag;

        // The window fills the screen, so every touch lands in it and PopupTouchInterceptor
        // decides what dismisses the drop down.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // Set a transparent background drawable as the drop down background so the
        // popup window does not pick up the default popup window background
        setBackgroundDrawable(new ColorDrawable(0));

        // With true this only stores the flag and touches no views, which do not exist until
        // initDropDownList runs below.
        setEnabled(true);
        setOutsideTouchable(true);
        setTouchInterceptor(new PopupTouchInterceptor());

        mDropDownStateListener = new DropDownStateChangedListener();
        setOnDismissListener(mDropDownStateListener);

        setElevation(5);

        initDropDownList();
    }

    /**
     * Creates the drop down list and style it accordingly
     */
    private void initDropDownList() {
        mDropDownContainer = new RelativeLayout(mContext);

        mDropDownList = new DropDownListView(mContext);
        // The id is required by the ALIGN_TOP and ALIGN_BOTTOM rules that pin the background view
        // to the list.
        mDropDownList.setId(android.R.id.list);
        mDropDownList.setVerticalFadingEdgeEnabled(true);
        mDropDownList.setFocusable(true);
        mDropDownList.setFocusableInTouchMode(true);
        // A zero cache color hint turns off the list's solid-colour scroll cache, which the
        // translucent list background below needs.
        mDropDownList.setCacheColorHint(0);
        mDropDownList.setSelector(R.drawable.color_transparent);
        mDropDownList.setBackgroundColor(Color.parseColor("#20000000"));

        android.widget.RelativeLayout.LayoutParams listLayoutParams = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listLayoutParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);

        mDropDownContainer.addView(mDropDownList, listLayoutParams);

        // Add background so the text list item views do not overlap other views
        View container = new View(mContext);
        // The TypedArray must be recycled, and it is read before that happens.
        TypedArray a = mContext.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground});
        int backgroundResId = a.getResourceId(0, 0);

        container.setBackground(mContext.getResources().getDrawable(
                backgroundResId, mContext.getTheme()));

        a.recycle();

        android.widget.RelativeLayout.LayoutParams containerLayoutParams = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.addRule(android.widget.RelativeLayout.ALIGN_TOP, mDropDownList.getId());
        containerLayoutParams.addRule(android.widget.RelativeLayout.ALIGN_BOTTOM, mDropDownList.getId());
        // Index 0 puts this background behind the list, and it covers only the list's bounds, not
        // the whole full-screen window.
        mDropDownContainer.addView(container, 0, containerLayoutParams);

        configureFooters();

        // Create the default adapter with nothing in it, we will manually insert places
        // once we retrieve them
        mAdapter = new CheckInAdapter(mContext, new ArrayList<TempCheckIn>());
        // Any later adapter change reaches PopupDataSetObserver, which may re-show the drop down.
        mAdapter.registerDataSetObserver(new PopupDataSetObserver());

        // Start doing work
        mDropDownList.setAdapter(mAdapter);
        // Dismissing first means a listener that calls showDropDown again gets a freshly built
        // popup rather than the one being torn down.
        mDropDownList.setOnItemClickListener((parent, view, position, id) -> {
            dismissDropDown();

            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(parent, view, position, id);
            }
        });

        // We'll want to ignore some calls to populate the drop down in certain
        // situations, set default value to true until a call to show drop down
        // happens
        mIgnoreDataChanges = true;
    }

    /**
     * Creates the footer views and adds them to the drop down
     */
    private void configureFooters() {
        TypedArray a = mContext.getTheme().obtainStyledAttributes(new int[]{
                R.attr.actionBarItemColor
        });
        // Falls back to 0 when the theme lacks the attribute, and addFooterView treats 0 as "no
        // tint".
        int accentColor = a.getColor(0, 0);
        a.recycle();

        // The nearby icon passes 0 on purpose, so it keeps its own colours and gets no extra
        // padding.
        mNearbyChannelsFooter = addFooterView(R.drawable.harlem_google_maps, 0,
                R.string.nearby_chatroom_channels_title, v -> {
                    dismissDropDown();

                    if (mFooterClickListener != null) {
                        mFooterClickListener.onNearbyChannelsClicked();
                    }
                });
        mNearbyChannelsFooterCheckmark = mNearbyChannelsFooter.findViewById(R.id.checkmark);
        mAnywhereFooter = addFooterView(R.drawable.icn_globe_333333, accentColor,
                R.string.anywhere_title, v -> {
                    dismissDropDown();

                    if (mFooterClickListener != null) {
                        mFooterClickListener.onAnywhereClicked();
                    }
                });
        mAnywhereFooterCheckmark = mAnywhereFooter.findViewById(R.id.checkmark);
        mCheckInManagerFooter = addFooterView(R.drawable.icn_map_pin, accentColor,
                R.string.checkin_manager_title, v -> {
                    dismissDropDown();

                    if (mFooterClickListener != null) {
                        mFooterClickListener.onCheckInManagerClicked();
                    }
                });

        // Wrap them all together so they can be positioned as expected
        LinearLayout footerContainer = new LinearLayout(mContext);
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        footerContainer.addView(mNearbyChannelsFooter);
        footerContainer.addView(mAnywhereFooter);
        footerContainer.addView(mCheckInManagerFooter);

        // The three footers go in as one list footer, so they scroll with the places and count
        // toward the list height set in layoutDropDown.
        mDropDownList.addFooterView(footerContainer, null,
                true);

        // Get the footer views heights, given we're measuring one, we're
        // measuring all of the views effectively
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mDropDownList.getWidth(),
                View.MeasureSpec.AT_MOST);
        // A height spec of 0 is UNSPECIFIED mode with size 0, letting the footer take its natural
        // height.
        mNearbyChannelsFooter.measure(widthSpec, 0);
        // This runs once, so the field holds one footer's height, and every footer is inflated
        // from the same layout.
        mFooterViewHeight += mNearbyChannelsFooter.getMeasuredHeight();
    }

    /**
     * Creates a footer view for the drop down list in order to support content
     * alongside the list of places
     *
     * @param iconId       The icon id to use in the footer
     * @param tintColor    The color to use to tint the icon
     * @param titleTextId  The title of the component. This is an id pointing to a string resource
     * @param clickListner Click listener to notify when the footer is selected
     * @return Returns the created view
     */
    private View addFooterView(int iconId, int tintColor, int titleTextId,
                               View.OnClickListener clickListner) {
        View footerView = View.inflate(mContext, R.layout.checkin_dropdown_selector_footer, null);

        ImageView imageView = footerView.findViewById(R.id.image);

        // Set the color if caller wants to tint with custom color
        if (tintColor != 0) {
            // Padding is added only together with a tint, so the untinted icon keeps its full
            // size.
            int padding = (int) Util.dpToPx(4);
            imageView.setPaddingRelative(padding, padding, padding, padding);
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView.setImageResource(iconId);


        TextView title = footerView.findViewById(R.id.title);
        title.setText(titleTextId);

        footerView.setOnClickListener(clickListner);

        return footerView;
    }

    /**
     * Sets the item click listener to use when a place is selected
     *
     * @param listener Listener to use
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Registers a listener for when a footer is selected
     *
     * @param listener Listener to use
     */
    public void setFooterClickListener(FooterClickListener listener) {
        mFooterClickListener = listener;
    }

    /**
     * Sets the listener that should be notified when state changes on the
     * visibility of the drop down
     *
     * @param listener Listener to use
     */
    public void setOnDropDownStateChangedListener(OnDropDownStateChangedListener listener) {
        // The client listener sits inside the internal one so the disabled check in
        // onDropDownVisible runs before the client is told.
        mDropDownStateListener.mInternal = listener;
    }

    /**
     * Enables or disables the drop down
     *
     * @param isEnabled Indicator of whether or not the drop down popup window
     *                  should be enabled
     */
    public void setEnabled(boolean isEnabled) {
        mEnabled = isEnabled;

        // Make sure we dismiss every time we are disabled so nothing stays in the
        // window
        if (!isEnabled) {
            // Disabling also sets mIgnoreDataChanges, so adapter updates will not bring the drop
            // down back until showDropDown is called while enabled.
            dismissDropDown();
        }
    }

    /**
     * Called by client to update the list of available places that should
     * be available in the drop down
     *
     * @param list The list of places to display if the drop down is
     *             ever displayed
     */
    public void updateAvailablePlaces(List<TempCheckIn> list) {
        // Let the UI know the data has changed, it should tell all the listeners
        // and eventually update the value
        mAdapter.refreshList(list);
    }

    /**
     * Gets the temp place at the given index in the drop down adapter
     *
     * @param index The index to look at
     * @return Returns the temp place at that index
     */
    public TempCheckIn getTempPlace(int index) {
        return mAdapter.getItem(index);
    }

    /**
     * Shows the drop down to select a place to checkin to. It takes care of
     * building the drop and positioning it
     */
    public void showDropDown() {
        // A disabled drop down ignores show requests, including those posted by
        // PopupDataSetObserver.
        if (!mEnabled) {
            return;
        }

        // Begin showing from this point on given we might show the drop down in
        // quick succession
        mIgnoreDataChanges = false;

        buildDropDown();
        layoutDropDown();
    }

    /**
     * Indicates whether the checkmark should be displayed on top of the places
     * drop down item
     *
     * @param place Place to compare against
     * @return Returns whether the check mark should be shown in the item
     */
    protected boolean shouldDisplayCheckmark(TempCheckIn place) {
        // Protected so a subclass can decide which row shows the checkmark.
        TempCheckIn selectedPlace = PlaceHelper.getSelectedPlace();

        return PlaceHelper.areTempPlacesEqual(place, selectedPlace);
    }

    /**
     * Builds the drop down window that contains the places to checkin to
     */
    private void buildDropDown() {
        // dismissDropDown clears the content view, so every show after a dismiss re-attaches the
        // same container.
        if (getContentView() == null) {
            setContentView(mDropDownContainer);
        }
    }

    /**
     * Lays out the drop down including the footers
     */
    private void layoutDropDown() {
        // The nearby footer needs its flag bit and also shows only when PlaceHelper reports no
        // places available.
        mNearbyChannelsFooter.setVisibility(((mFooterFlag & FOOTER_FLAG_NEARBY) != 0)
                && !PlaceHelper.arePlacesAvailable() ? View.VISIBLE : View.GONE);
        // Passing null asks PlaceHelper whether the selected place matches no place at all.
        mNearbyChannelsFooterCheckmark.setVisibility(shouldDisplayCheckmark(null)
                ? View.VISIBLE : View.GONE);

        boolean isAnywhereAvailable = PlaceHelper.isAnywherePlaceAvailable();

        // The > 0 test is the same as != 0 for these single low bits.
        mAnywhereFooter
                .setVisibility((mFooterFlag & FOOTER_FLAG_ANYWHERE) > 0 && isAnywhereAvailable
                        ? View.VISIBLE
                        : View.GONE);
        mAnywhereFooterCheckmark.setVisibility(isAnywhereAvailable
                && shouldDisplayCheckmark(PlaceManager.getInstance().getAnywherePlace())
                ? View.VISIBLE : View.GONE);

        mCheckInManagerFooter.setVisibility((mFooterFlag & FOOTER_FLAG_CHECKIN) > 0
                ? View.VISIBLE : View.GONE);

        // Each visible footer adds one measured footer height; with 48 px footers and two visible,
        // 96 px are added.
        int footerNearbyToAdd = mNearbyChannelsFooter.getVisibility() == View.VISIBLE
                ? mFooterViewHeight : 0;
        int footerAnywhereToAdd = mAnywhereFooter.getVisibility() == View.VISIBLE
                ? mFooterViewHeight : 0;
        int footerManageToAdd = mCheckInManagerFooter.getVisibility() == View.VISIBLE
                ? mFooterViewHeight : 0;
        int footerViewsToAdd = footerNearbyToAdd + footerAnywhereToAdd + footerManageToAdd;

        // The list holds both the places and the footers, so its height must cover both.
        int showAsDropDownHeight = estimateDropDownSize() + footerViewsToAdd;

        // Ensure the height is properly set, the width is taken care of in the call to
        // update the popup window down below
        android.widget.RelativeLayout.LayoutParams listParams = (android.widget.RelativeLayout.LayoutParams) mDropDownList.
                getLayoutParams();
        // The top margin equals the anchor height and pairs with the negative y offset in
        // showAsDropDown: the window starts at the anchor's top while the list starts just below
        // it.
        listParams.topMargin = mAnchorView.getHeight();
        listParams.height = showAsDropDownHeight;

        mDropDownList.setLayoutParams(listParams);

        // Always deselect any value prior to showing the drop down list
        mDropDownList.setSelection(-1);

        // Passing -1 for width and height keeps the current size and only moves the window
        // relative to the anchor.
        if (isShowing()) {

            // Call update on drop down list position
            update(mAnchorView, -1, -1);
        } else {

            // Offset upwards by the anchor height, the list's top margin keeps the
            // content below the anchor
            showAsDropDown(mAnchorView, 0, -mAnchorView.getHeight());

            // This is to catch the scenario where the visibility does not change
            // after showing
            if (!isShowing() && mDropDownStateListener != null) {
                // If the window still is not showing, the state listener is called directly, which
                // dismisses when disabled and then informs the client.
                mDropDownStateListener.onDropDownVisible();
            }
        }
    }

    /**
     * Estimates the drop down size given the available places and the available
     * data
     *
     * @return Returns a size for the drop down
     */
    private int estimateDropDownSize() {
        // This is a pixel height cap, not an item count; if 200 dp converts to 600 px, five 150 px
        // rows (750 px) are cut to 600 px.
        int maxItemsAllowed = (int) Util.dpToPixel(mContext, 200);

        // No height when there are no items
        int size = 0;

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(mDropDownList.getWidth(),
                View.MeasureSpec.AT_MOST);

        // The row height is measured once and cached; a measured height of 0 leaves the cache
        // empty, so the row is measured again on the next call.
        if (mDropDownListItemHeight == 0) {
            View singleItem = mAdapter.createInflatedListItem();
            singleItem.measure(widthSpec, 0);

            mDropDownListItemHeight = singleItem.getMeasuredHeight();
        }

        // An empty adapter gives 0, leaving only the footers' height.
        if (mAdapter.getCount() > 0) {

            // Get the number of items and multiply them by the height of each
            size = Math.min((mDropDownListItemHeight * mAdapter.getCount()), maxItemsAllowed);
        }

        return size;
    }

    /**
     * Dismisses the drop down window if showing and clears it by setting its
     * content to null
     */
    public void dismissDropDown() {
        // Set before dismissing so data changes while hidden do not post another showDropDown.
        mIgnoreDataChanges = true;
        dismiss();

        // PopupWindow ignores setContentView while showing, so this must come after dismiss.
        setContentView(null);
    }

    /**
     * Interface to receive callbacks when footers are selected
     */
    public interface FooterClickListener {
        /**
         * Callback triggered when nearby channels has been clicked
         */
        default void onNearbyChannelsClicked() {
        }

        /**
         * Callback triggered when anywhere footer has been clicked
         */
        default void onAnywhereClicked() {
        }

        /**
         * Callback triggered when checkin manager has been clicked
         */
        default void onCheckInManagerClicked() {
        }
    }

    /**
     * Internal state changed listener implementation to eventually inform
     * successive calls to the appropriate listeners
     */
    private class DropDownStateChangedListener implements OnDropDownStateChangedListener {
        /**
         * The final internal listener that should contain the final state changes
         * from the drop down
         */
        OnDropDownStateChangedListener mInternal;

        /**
         * When disabled the drop down is closed, but the client is still notified.
         */
        @Override
        public void onDropDownVisible() {

            // Immediately dismiss if the drop down is disabled
            if (!mEnabled) {
                dismissDropDown();
            }

            if (mInternal != null) {
                mInternal.onDropDownVisible();
            }
        }

        @Override
        public void onDismiss() {
            if (mInternal != null) {
                mInternal.onDismiss();
            }
        }
    }

    private class PopupDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            if (!mIgnoreDataChanges) {
                // Posting defers the re-show until the current adapter notification has finished;
                // showDropDown checks mEnabled again when it runs.
                mDropDownList.post(PlacePopupWindow.this::showDropDown);
            }
        }

        @Override
        public void onInvalidated() {

            // No data to repopulate drop down of places
            PlacePopupWindow.this.dismissDropDown();
        }
    }

    private class CheckInAdapter extends ArrayAdapter<TempCheckIn> {
        class ViewHolder {
            ImageView mImageView;
            TextView mTitleView;
            ImageView mCheckmark;

            ViewHolder(ImageView imageView, TextView titleView, ImageView checkmark) {
                mImageView = imageView;
                mTitleView = titleView;
                mCheckmark = checkmark;
            }
        }

        public CheckInAdapter(Context context, List<TempCheckIn> list) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The ViewHolder tag is set only on fresh inflation; recycled rows keep the tag they
            // were given here.
            if (convertView == null) {
                convertView = createInflatedListItem();
                convertView.setTag(new ViewHolder((ImageView) convertView.findViewById(R.id.image),
                        (TextView) convertView.findViewById(R.id.title),
                        (ImageView) convertView.findViewById(R.id.checkmark)
                ));
            }

            TempCheckIn place = getItem(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();

            String placeImage = Constants.mediaUrl("https://assets.example/places/") + place.mPlaceImage;

            GlideApp.with(mContext)
                    .asBitmap()
                    .load(placeImage)
                    .placeholder(R.drawable.harlem_google_maps)
                    .roundedCenterCrop(19)
                    .into(holder.mImageView);
            holder.mTitleView.setText(place.mPlaceName);

            // Set the checkmark visibility
            holder.mCheckmark.setVisibility(shouldDisplayCheckmark(place) ? View.VISIBLE
                    : View.GONE);

            return convertView;
        }

        private View createInflatedListItem() {
            return View.inflate(getContext(), R.layout.checkin_dropdown_selector_item, null);
        }
    }

    /**
     * Extending OnDismissListener lets one object serve as the window's dismiss listener and carry
     * the visibility callback.
     */
    public interface OnDropDownStateChangedListener extends OnDismissListener {
        /**
         * Triggered when the drop down was requested to be shown but the popup
         * window is not showing afterwards.
         */
        void onDropDownVisible();
    }

    /**
     * Touch interceptor that lets touches within the bounds of the drop down
     * through and dismisses the drop down for gestures starting outside of it
     */
    private class PopupTouchInterceptor implements View.OnTouchListener {
        /**
         * Indicates whether this handler is going to handle the entire touch
         * gesture, which is the case when the gesture started outside of the
         * drop down list
         */
        private boolean mHandleEntireTouchGesture = true;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The masked action drops the pointer index, so only the action type is switched on.
            final int action = event.getActionMasked();

            // Before we do anything make sure we grab the hit test
            mDropDownList.getHitRect(mDropDownListRect);

            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    // Handle the whole gesture only if it starts outside of the
                    // drop down list
                    mHandleEntireTouchGesture = !mDropDownListRect.contains((int) event.getX(),
                            (int) event.getY());
                    break;

                // Falls through on purpose, so a cancelled outside gesture also dismisses.
                case MotionEvent.ACTION_CANCEL:

                    // A cancel event is handled the same way as an up event
                case MotionEvent.ACTION_UP:

                    if (mHandleEntireTouchGesture) {

                        // Handle the drop down dismissal
                        dismissDropDown();
                    }

                    break;

                default:
                    break;
            }

            // This handler should only handle touch events that are not within the
            // drop down
            return mHandleEntireTouchGesture;
        }
    }
}
