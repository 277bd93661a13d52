/*
 * Handles clicks on AnywhereMenuAdapter rows by identifier. The group chat rows open
 * FragmentContainerChildActivity with a fragment class name, and preferences open
 * ChatroomPreferencesActivity. The active status entries use the inherited helpers. The friends
 * row starts no activity; it posts a message through ApplicationMessageCenter addressed to
 * MainActivity.
 */
package com.jalmetor.mask.chatroom.menu;

import android.app.Fragment;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomPreferencesActivity;
import com.jalmetor.mask.chatroom.channels.GroupChatSubscriptionsFragment;
import com.jalmetor.mask.chatroom.channels.MyGroupChatsFragment;

import java.util.HashMap;
import java.util.Map;

public class AnywhereMenuItemClickListener extends ChatroomMenuItemClickListener {

    @Override
    public void handleItemClick(Fragment fragment, ChatroomMenuFragment.MenuAdapter adapter, View view, int identifier) {
        switch (identifier) {
            case AnywhereMenuAdapter.ID_SEE_FRIENDS:
                // Needs no view or fragment, because the request goes through the message center
                // rather than a context.
                launchFriendsFragment();
                break;

            case AnywhereMenuAdapter.ID_MY_GROUP_CHATS:
                Intent intent = new Intent(view.getContext(), FragmentContainerChildActivity.class);
                intent.putExtra("com.jalmetor.EXTRA_IDENTIFIER", MyGroupChatsFragment.class.getName());
                view.getContext().startActivity(intent);
                break;

            case AnywhereMenuAdapter.ID_GROUP_CHAT_MEMBERSHIPS:
                intent = new Intent(view.getContext(), FragmentContainerChildActivity.class);
                intent.putExtra("com.jalmetor.EXTRA_IDENTIFIER", GroupChatSubscriptionsFragment.class.getName());
                view.getContext().startActivity(intent);
                break;

            case AnywhereMenuAdapter.ID_ACTIVE_STATUS_SETTING:
                toggleDisplayActiveStatus(fragment, adapter, identifier);
                break;

            case AnywhereMenuAdapter.ID_ACTIVE_STATUS_HELP:
                showActiveStatusHelpDialog(fragment);
                break;

            case AnywhereMenuAdapter.ID_PREFERENCES:
                view.getContext().startActivity(new Intent(view.getContext(), ChatroomPreferencesActivity.class));
                break;
        }
    }

    private void launchFriendsFragment() {
        // The parameter map becomes the message's obj, so whoever handles
        // MSG_LAUNCH_PANEL_FRAGMENT reads these two keys from it.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CONTACTS);
        parameters.put("AnimateDrawerKey", false);

        // Message.obtain with a null handler gives a pooled Message with the given what and obj
        // but no target. It therefore cannot be sent with sendToTarget, and is handed to the
        // message center with MainActivity's class instead.
        Message message = Message.obtain(null, Constants.MSG_LAUNCH_PANEL_FRAGMENT, parameters);
        ApplicationMessageCenter.getInstance().sendLocalMessageOnce(message, MainActivity.class);
    }
}
