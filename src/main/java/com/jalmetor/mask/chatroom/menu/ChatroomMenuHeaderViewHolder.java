/*
 * Caches the title view of a chatroom menu section header row.
 */
package com.jalmetor.mask.chatroom.menu;

import android.widget.TextView;

public class ChatroomMenuHeaderViewHolder {
    public TextView mTitle;

    public ChatroomMenuHeaderViewHolder(TextView title) {
        mTitle = title;
    }
}
