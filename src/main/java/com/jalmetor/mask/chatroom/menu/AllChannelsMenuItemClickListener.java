/*
 * Maps each AllChannelsMenuAdapter row identifier to an action. The visitor, channel and
 * membership rows open FragmentContainerChildActivity, passing the fully qualified class name of a
 * fragment under the identifier extra. Preferences open ChatroomPreferencesActivity. The active
 * status entries use the inherited toggle and help dialog methods. Identifiers with no matching
 * case do nothing.
 */
package com.jalmetor.mask.chatroom.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomMemberListFragment;
import com.jalmetor.mask.chatroom.ChatroomPreferencesActivity;
import com.jalmetor.mask.chatroom.channels.ChannelSubscriptionsFragment;
import com.jalmetor.mask.chatroom.channels.MyChannelsFragment;

public class AllChannelsMenuItemClickListener extends ChatroomMenuItemClickListener {

    @Override
    public void handleItemClick(Fragment fragment, ChatroomMenuFragment.MenuAdapter adapter, View view, int identifier) {
        switch (identifier) {
            case AllChannelsMenuAdapter.ID_SEE_VISITORS:
                // Unlike the other cases, this starts the activity from the fragment for a result.
                // The result is delivered to that fragment's onActivityResult under the
                // CHATROOM_MEMBER request code.
                Activity activity = fragment.getActivity();
                Intent intent = new Intent(activity, FragmentContainerChildActivity.class);
                intent.putExtra("com.jalmetor.EXTRA_IDENTIFIER", ChatroomMemberListFragment.class.getName());
                fragment.startActivityForResult(intent, Constants.RequestCode.CHATROOM_MEMBER);
                break;

            case AllChannelsMenuAdapter.ID_MY_CHANNELS:
                // Started from the clicked view's context rather than the fragment, so no result
                // comes back.
                intent = new Intent(view.getContext(), FragmentContainerChildActivity.class);
                intent.putExtra("com.jalmetor.EXTRA_IDENTIFIER", MyChannelsFragment.class.getName());
                view.getContext().startActivity(intent);
                break;

            case AllChannelsMenuAdapter.ID_CHANNEL_MEMBERSHIPS:
                intent = new Intent(view.getContext(), FragmentContainerChildActivity.class);
                intent.putExtra("com.jalmetor.EXTRA_IDENTIFIER", ChannelSubscriptionsFragment.class.getName());
                view.getContext().startActivity(intent);
                break;

            case AllChannelsMenuAdapter.ID_ACTIVE_STATUS_SETTING:
                toggleDisplayActiveStatus(fragment, adapter, identifier);
                break;

            case AllChannelsMenuAdapter.ID_ACTIVE_STATUS_HELP:
                showActiveStatusHelpDialog(fragment);
                break;

            case AllChannelsMenuAdapter.ID_PREFERENCES:
                view.getContext().startActivity(new Intent(view.getContext(), ChatroomPreferencesActivity.class));
                break;
        }
    }
}
