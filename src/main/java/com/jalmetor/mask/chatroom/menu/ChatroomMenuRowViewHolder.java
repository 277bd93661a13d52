/*
 * Caches the views of one regular chatroom menu row (title, help, edit and delete buttons, and a
 * progress bar), so an adapter can fill them without looking them up again.
 */
package com.jalmetor.mask.chatroom.menu;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ChatroomMenuRowViewHolder {
    TextView mTitle;
    View mHelpButton;
    View mEditButton;
    View mDeleteButton;
    ProgressBar mProgressBar;

    public ChatroomMenuRowViewHolder(TextView title, View helpButton, View editButton,
                              View deleteButton, ProgressBar progressBar) {
        mTitle = title;
        mHelpButton = helpButton;
        mEditButton = editButton;
        mDeleteButton = deleteButton;
        mProgressBar = progressBar;
    }
}
