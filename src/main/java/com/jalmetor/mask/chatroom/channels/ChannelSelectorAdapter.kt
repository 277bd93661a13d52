/*
 * Shows channels in the search list item layout, filling only the avatar, title and content views.
 */
package com.jalmetor.mask.chatroom.channels

import android.content.Context
import android.database.Cursor
import android.view.View
import com.jalmetor.mask.R

class ChannelSelectorAdapter(context: Context) : BaseChannelAdapter(context, R.layout.channel_search_list_item, null) {

    override fun createViewHolder(view: View): ViewHolder {
        return ViewHolder(view.findViewById(R.id.avatar),
                null,
                view.findViewById(R.id.title),
                view.findViewById(R.id.content),
                null,
                null)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // The base binding runs first and then the content text is replaced with the channel's
        // purpose, looked up by the cursor's position.
        super.bindView(view, context, cursor)
        val channel = retrieveChannel(cursor.position)
        val viewHolder = view.tag as ViewHolder
        viewHolder.mContent.text = channel.purpose
    }
}
