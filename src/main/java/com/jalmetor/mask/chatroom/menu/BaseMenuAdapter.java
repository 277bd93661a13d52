/*
 * Shared base for the chatroom menu adapters. Subclasses fill mMenuItems in refreshMenuItems, and
 * this class reports count, item and view type from that list. It inflates and binds section
 * headers and action rows; getView returns null for any other type so a subclass override can draw
 * its own rows. It also keeps the identifiers that have a network call in flight, which
 * configureRow turns into a visible progress bar, and each add or remove redraws the list.
 */
package com.jalmetor.mask.chatroom.menu;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMenuAdapter extends ArrayAdapter implements ChatroomMenuFragment.MenuAdapter {
    /**
     * These are ListView view types, so every type used by an item must be below getViewTypeCount.
     */
    static final int VIEW_TYPE_ITEM_SECTION = 0;
    static final int VIEW_TYPE_ITEM_ROW = 1;
    /**
     * Subclasses number their extra types from VIEW_TYPE_LAST + 1, which makes the first one 2.
     */
    protected static final int VIEW_TYPE_LAST = VIEW_TYPE_ITEM_ROW;

    /**
     * Identifiers with a pending network call. SparseBooleanArray.get returns false for absent
     * keys.
     */
    SparseBooleanArray mPendingNetworkActionMap = new SparseBooleanArray();
    List<MenuItem> mMenuItems = new ArrayList<MenuItem>();

    BaseMenuAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public void addPendingNetworkAction(int identifier) {
        // append accepts any key order and is cheapest when keys increase. notifyDataSetChanged
        // rebinds the rows so the progress bar appears.
        mPendingNetworkActionMap.append(identifier, true);
        notifyDataSetChanged();
    }

    @Override
    public void removePendingNetworkAction(int identifier) {
        // Deleting an absent identifier changes nothing but still redraws the list.
        mPendingNetworkActionMap.delete(identifier);
        notifyDataSetChanged();
    }

    @Override
    public boolean isNetworkActionPending(int identifier) {
        return mPendingNetworkActionMap.get(identifier);
    }

    @Override
    public View getView(int position, View inView, ViewGroup parent) {

        final int type = getItemViewType(position);
        // A null return tells subclass getView overrides that this type is theirs to build.
        if (type != VIEW_TYPE_ITEM_SECTION && type != VIEW_TYPE_ITEM_ROW) return null;

        View outView = inView;
        // Views are created only when ListView has none to recycle; a recycled view of the same
        // type already carries its holder tag.
        if (outView == null) {
            if (type == VIEW_TYPE_ITEM_SECTION) {
                outView = createHeader();
            } else if (type == VIEW_TYPE_ITEM_ROW) {
                outView = createRow();
            }
        }

        MenuItem item = (MenuItem) getItem(position);
        if (type == VIEW_TYPE_ITEM_SECTION) {
            configureHeader(item, outView);
        } else if (type == VIEW_TYPE_ITEM_ROW) {
            configureRow(item, outView);
        }

        return outView;
    }

    View createHeader() {
        View view = View.inflate(getContext(), R.layout.chatroom_menu_header_item, null);
        // Inflated without a parent, so the XML root's layout params are dropped and a 20dp height
        // is set here; createRow does the same with 44dp.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Util.dpToPx(20.f));
        view.setLayoutParams(params);

        TextView textView = (TextView) view.findViewById(R.id.header);
        view.setTag(new ChatroomMenuHeaderViewHolder(textView));

        return view;
    }

    View createRow() {
        View view = View.inflate(getContext(), R.layout.chatroom_menu_row_item, null);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Util.dpToPx(44.f));
        view.setLayoutParams(params);

        TextView title = (TextView) view.findViewById(R.id.name);
        View helpButton = view.findViewById(R.id.help);
        View editButton = view.findViewById(R.id.bttn_edit);
        View deleteButton = view.findViewById(R.id.bttn_delete);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        view.setTag(new ChatroomMenuRowViewHolder(title, helpButton, editButton, deleteButton, progress));

        return view;
    }

    void configureHeader(MenuItem item, View view) {
        ChatroomMenuHeaderViewHolder holder = (ChatroomMenuHeaderViewHolder) view.getTag();
        holder.mTitle.setText(item.mTitleResource);
    }

    void configureRow(MenuItem item, View view) {
        ChatroomMenuRowViewHolder holder = (ChatroomMenuRowViewHolder) view.getTag();
        holder.mTitle.setText(item.mTitleResource);
        // Every property is reset on each bind, because a recycled row keeps the settings of its
        // previous item.
        holder.mHelpButton.setVisibility(item.mHelpVisible ? View.VISIBLE : View.GONE);
        holder.mEditButton.setVisibility(View.GONE);
        holder.mDeleteButton.setVisibility(View.GONE);

        int visibility = View.GONE;
        if (isNetworkActionPending(item.mIdentifier)) {
            visibility = View.VISIBLE;
        }

        // The progress bar's parent container follows the bar's visibility, so it collapses when
        // no call is pending.
        holder.mProgressBar.setVisibility(visibility);
        ((View) holder.mProgressBar.getParent()).setVisibility(holder.mProgressBar.getVisibility());
    }

    ////-------------------------------------------
    // - ArrayAdapter
    @Override
    public int getCount() {
        return mMenuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mMenuItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        MenuItem item = (MenuItem) getItem(position);
        return item.mType;
    }

    @Override
    public int getViewTypeCount() {
        // Two base types plus the subclass's extras. The total must stay above every type an item
        // uses.
        return 2 + getAdditionalViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only action rows can be clicked; headers and subclass rows are disabled, which is also
        // why areAllItemsEnabled returns false.
        return getItemViewType(position) == VIEW_TYPE_ITEM_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    abstract int getAdditionalViewTypeCount();
}
