/*
 * Builds a chatroom menu with a friends section, group chat management rows and the shared
 * settings rows. BaseMenuAdapter draws all of them as plain headers and rows. The constructor's
 * listener is attached to each row's help button when rows are created.
 */
package com.jalmetor.mask.chatroom.menu;

import android.content.Context;
import android.view.View;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;

public class AnywhereMenuAdapter extends BaseMenuAdapter {
    /**
     * These reuse the values 100 to 105 from AllChannelsMenuAdapter, so each adapter has to be
     * paired with its own click listener. ID_ACTIVE_STATUS_HELP is not given to any row here.
     */
    static final int ID_SEE_FRIENDS = 100;
    static final int ID_MY_GROUP_CHATS = 101;
    static final int ID_GROUP_CHAT_MEMBERSHIPS = 102;
    static final int ID_ACTIVE_STATUS_SETTING = 103;
    static final int ID_ACTIVE_STATUS_HELP = 104;
    static final int ID_PREFERENCES = 105;

    private View.OnClickListener mSubItemClickListener;

    AnywhereMenuAdapter(Context context, View.OnClickListener listener) {
        super(context);
        mSubItemClickListener = listener;
        // The item list already exists from BaseMenuAdapter's field initializer, so it can be
        // filled here. Rows are inflated later in getView, where createRow reads the stored
        // listener.
        refreshMenuItems();
    }

    @Override
    View createRow() {
        View rowView = super.createRow();

        ChatroomMenuRowViewHolder holder = (ChatroomMenuRowViewHolder) rowView.getTag();
        holder.mHelpButton.setOnClickListener(mSubItemClickListener);

        return rowView;
    }

    @Override
    public void refreshMenuItems() {
        mMenuItems.clear();

        mMenuItems.add(new MenuItem(R.string.friends_capitalized, VIEW_TYPE_ITEM_SECTION));
        mMenuItems.add(new MenuItem(ID_SEE_FRIENDS, R.string.see_friends_title, VIEW_TYPE_ITEM_ROW));

        mMenuItems.add(new MenuItem(R.string.group_chat_management_capitalized, VIEW_TYPE_ITEM_SECTION));
        mMenuItems.add(new MenuItem(ID_MY_GROUP_CHATS, R.string.my_group_chats_title, VIEW_TYPE_ITEM_ROW));
        mMenuItems.add(new MenuItem(ID_GROUP_CHAT_MEMBERSHIPS, R.string.group_chat_memberships_title, VIEW_TYPE_ITEM_ROW));

        mMenuItems.add(new MenuItem(R.string.chatroom_settings_capitalized, VIEW_TYPE_ITEM_SECTION));
        // Reads the same display_active_status preference as AllChannelsMenuAdapter, defaulting to
        // true, to choose between the hide and show labels.
        boolean active = Application.get().getPreferences().getBoolean("display_active_status", true);
        int nameResource = active ? R.string.hide_active_status_title : R.string.show_active_status_title;
        mMenuItems.add(new MenuItem(ID_ACTIVE_STATUS_SETTING, nameResource, VIEW_TYPE_ITEM_ROW, true));
        mMenuItems.add(new MenuItem(ID_PREFERENCES, R.string.chatroom_preferences_title, VIEW_TYPE_ITEM_ROW));
    }

    @Override
    int getAdditionalViewTypeCount() {
        // Only the two base view types are used.
        return 0;
    }
}
