/*
 * Drives the all-channels chatroom menu list. refreshMenuItems fills the inherited item list with
 * section headers, action rows and one gender count row. In getView, BaseMenuAdapter renders
 * headers and rows, and this class inflates and fills the gender row itself. setGenderDistribution
 * stores the counts that each bind of the gender row reads, so the list must be redrawn before new
 * numbers appear. The click listener given to the constructor is attached to each row's help
 * button when the row is created.
 */
package com.jalmetor.mask.chatroom.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AllChannelsMenuAdapter extends BaseMenuAdapter {
    /**
     * Row identifiers matched by AllChannelsMenuItemClickListener. ID_ACTIVE_STATUS_HELP is not
     * given to any row built in refreshMenuItems.
     */
    static final int ID_SEE_VISITORS = 100;
    static final int ID_MY_CHANNELS = 101;
    static final int ID_CHANNEL_MEMBERSHIPS = 102;
    static final int ID_ACTIVE_STATUS_SETTING = 103;
    static final int ID_ACTIVE_STATUS_HELP = 104;
    static final int ID_PREFERENCES = 105;

    /**
     * Equals 2, after the base types 0 and 1, which is why getAdditionalViewTypeCount returns 1.
     * ListView needs every type to be below getViewTypeCount, which is 3 here.
     */
    private static final int VIEW_TYPE_ITEM_GENDER_DEMOGRAPHIC = BaseMenuAdapter.VIEW_TYPE_LAST + 1;

    private View.OnClickListener mSubItemClickListener;
    /**
     * configureGenderDemographicView reads key 1 as women, 2 as men, 3 as neutrois and 0 as
     * unknown.
     */
    private Map<Integer, Integer> mGenderMap;

    private static class GenderDemographicViewHolder {
        TextView mWomenCount;
        TextView mMenCount;
        TextView mNeutroisCount;
        TextView mUnknownCount;

        GenderDemographicViewHolder(TextView womenCount, TextView menCount, TextView neutroisCount, TextView unknownCount) {
            mWomenCount = womenCount;
            mMenCount = menCount;
            mNeutroisCount = neutroisCount;
            mUnknownCount = unknownCount;
        }
    }

    /**
     * Keeps the given map itself and puts 0 for each of the keys 0 to 3 it lacks, so
     * String.valueOf later prints "0" rather than "null". For example, {1=5} becomes {0=0, 1=5,
     * 2=0, 3=0} and the row shows 5, 0, 0, 0. The map must not be null, and this method does not
     * redraw the list.
     */
    public void setGenderDistribution(Map<Integer, Integer> genderMap) {
        mGenderMap = genderMap;

        for (int g : Arrays.asList(0, 1, 2, 3)) {
            if (!mGenderMap.containsKey(g)) mGenderMap.put(g, 0);
        }
    }

    AllChannelsMenuAdapter(Context context, View.OnClickListener listener) {
        super(context);
        mSubItemClickListener = listener;
        // Starts with all four counts at zero so the gender row can be bound before any data
        // arrives.
        setGenderDistribution(new HashMap<Integer, Integer>());
        mMenuItems = new ArrayList<MenuItem>();
        // Builds the items now so getCount and getItemViewType work from the first layout pass.
        refreshMenuItems();
    }

    @Override
    View createRow() {
        View rowView = super.createRow();

        ChatroomMenuRowViewHolder holder = (ChatroomMenuRowViewHolder) rowView.getTag();
        // Attached once when the row is inflated. Recycled rows keep this listener, and
        // configureRow does not touch it.
        holder.mHelpButton.setOnClickListener(mSubItemClickListener);

        return rowView;
    }

    @Override
    public View getView(int position, View inView, ViewGroup parent) {
        // The base adapter returns a view for header and row types and null for all others, so
        // only the gender type reaches the code below.
        View outView = super.getView(position, inView, parent);
        if (outView != null) return outView;

        outView = inView;
        final int type = getItemViewType(position);

        // A recycled view is reused as is, because ListView only passes back views of the same
        // type, and those already carry a GenderDemographicViewHolder tag.
        if (outView == null) {
            switch (type) {
                case VIEW_TYPE_ITEM_GENDER_DEMOGRAPHIC:
                    outView = createGenderDemographicView();
                    // A view inflated without a parent has no list layout params, so a fixed 60dp
                    // height is set here.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Util.dpToPx(60.f));
                    outView.setLayoutParams(params);

                    GenderDemographicViewHolder holder = new GenderDemographicViewHolder(
                            (TextView) outView.findViewById(R.id.women_count),
                            (TextView) outView.findViewById(R.id.men_count),
                            (TextView) outView.findViewById(R.id.neutrois_count),
                            (TextView) outView.findViewById(R.id.unknown_count)
                    );
                    outView.setTag(holder);
                    break;
            }
        }

        switch (type) {
            case VIEW_TYPE_ITEM_GENDER_DEMOGRAPHIC:
                // Counts are bound on every call, for new and recycled views alike, so the current
                // map shows after each redraw.
                configureGenderDemographicView(outView);
                break;
        }

        return outView;
    }

    private View createGenderDemographicView() {
        // Runs once per new gender view. The three labeled counts get their gender icon after the
        // label text; the unknown count gets no icon here.
        View view = View.inflate(getContext(), R.layout.chatroom_menu_gender_demographic_header, null);

        Context context = getContext();
        ChatHelper.IconSpanGenerator generator = new ChatHelper.IconSpanGenerator(context);
        Drawable womenDrawable = context.getResources().getDrawable(generator.getIconForGender(1), context.getTheme());
        Drawable menDrawable = context.getResources().getDrawable(generator.getIconForGender(2), context.getTheme());
        Drawable neutroisDrawable = context.getResources().getDrawable(generator.getIconForGender(3), context.getTheme());

        float spanSize = Util.dpToPx(10.f);
        float drawablePadding = Util.dpToPx(10.f);

        // setCompoundDrawables draws with each drawable's own bounds, so the bounds must be set
        // first or the icons take no space.
        womenDrawable.setBounds(0, 0, (int) spanSize, (int) drawablePadding);
        menDrawable.setBounds(0, 0, (int) spanSize, (int) drawablePadding);
        neutroisDrawable.setBounds(0, 0, (int) spanSize, (int) drawablePadding);

        TextView tv = (TextView) view.findViewById(R.id.women_label);
        // A trailing space separates the label text from the icon drawn to its right.
        tv.setText(tv.getText() + " ");
        tv.setCompoundDrawables(null, null, womenDrawable, null);

        tv = (TextView) view.findViewById(R.id.men_label);
        tv.setText(tv.getText() + " ");
        tv.setCompoundDrawables(null, null, menDrawable, null);

        tv = (TextView) view.findViewById(R.id.neutrois_label);
        tv.setText(tv.getText() + " ");
        tv.setCompoundDrawables(null, null, neutroisDrawable, null);

        return view;
    }

    private void configureGenderDemographicView(View view) {
        GenderDemographicViewHolder holder = (GenderDemographicViewHolder) view.getTag();
        holder.mWomenCount.setText(String.valueOf(mGenderMap.get(1)));
        holder.mMenCount.setText(String.valueOf(mGenderMap.get(2)));
        holder.mNeutroisCount.setText(String.valueOf(mGenderMap.get(3)));
        holder.mUnknownCount.setText(String.valueOf(mGenderMap.get(0)));
    }

    @Override
    public void refreshMenuItems() {
        // Rebuilds from scratch so that repeated calls do not duplicate items.
        mMenuItems.clear();

        mMenuItems.add(new MenuItem(R.string.gender_demographic_capitalized, VIEW_TYPE_ITEM_SECTION));
        // Title resource 0 is never read; this row is drawn only from mGenderMap.
        mMenuItems.add(new MenuItem(0, VIEW_TYPE_ITEM_GENDER_DEMOGRAPHIC));

        mMenuItems.add(new MenuItem(R.string.visitors_capitalized, VIEW_TYPE_ITEM_SECTION));
        mMenuItems.add(new MenuItem(ID_SEE_VISITORS, R.string.see_visitors_title, VIEW_TYPE_ITEM_ROW));

        mMenuItems.add(new MenuItem(R.string.channel_management_capitalized, VIEW_TYPE_ITEM_SECTION));
        mMenuItems.add(new MenuItem(ID_MY_CHANNELS, R.string.my_channels_title, VIEW_TYPE_ITEM_ROW));
        mMenuItems.add(new MenuItem(ID_CHANNEL_MEMBERSHIPS, R.string.channel_memberships_title, VIEW_TYPE_ITEM_ROW));

        mMenuItems.add(new MenuItem(R.string.chatroom_settings_capitalized, VIEW_TYPE_ITEM_SECTION));
        // A missing preference counts as active. The row then offers to hide the status, and it
        // offers to show it once the preference is false.
        boolean active = Application.get().getPreferences().getBoolean("display_active_status", true);
        int nameResource = active ? R.string.hide_active_status_title : R.string.show_active_status_title;
        mMenuItems.add(new MenuItem(ID_ACTIVE_STATUS_SETTING, nameResource, VIEW_TYPE_ITEM_ROW, true));
        mMenuItems.add(new MenuItem(ID_PREFERENCES, R.string.chatroom_preferences_title, VIEW_TYPE_ITEM_ROW));
    }

    @Override
    int getAdditionalViewTypeCount() {
        return 1;
    }
}
