/*
 * Supplies group-chat wording to the joined-channels fragment it extends. Each override returns a
 * fixed string resource ID, covering the title, search hint, empty-view subtitles, leave-channel
 * prompt, and the notice about pending membership changes.
 */
package com.jalmetor.mask.chatroom.channels;

import com.jalmetor.mask.R;

public class GroupChatSubscriptionsFragment extends BaseJoinedChannelsFragment {

    @Override
    protected int getFirstSubtitleForEmptyView () {
        return R.string.no_group_chats_to_display;
    }

    @Override
    protected int getLeavePrivateChannelDescription () {
        return R.string.leave_group_chat_desc;
    }

    @Override
    protected int getLeavePrivateChannelTitle () {
        return R.string.leave_group_chat_question_mark_title;
    }

    @Override
    protected int getNeedMoreTimeForChangesString () {
        return R.string.looks_like_we_still_need_more_time_completing_group_chat_membership_changes;
    }

    @Override
    protected int getQueryHintString () {
        return R.string.find_group_chats_you_have_joined;
    }

    /**
     * The second empty-view line depends on search state: a spelling hint while searching,
     * otherwise a message that the user belongs to no one else's group chat.
     */
    @Override
    protected int getSecondSubtitleForEmptyView (boolean isSearchActive) {
        return (isSearchActive ? R.string.make_sure_youve_spelt_the_name_of_the_group_chat_correctly : R.string.looks_like_youre_not_a_member_of_anyone_elses_group_chat);
    }

    @Override
    protected int getTitle () {
        return R.string.group_chat_memberships_title;
    }

}
