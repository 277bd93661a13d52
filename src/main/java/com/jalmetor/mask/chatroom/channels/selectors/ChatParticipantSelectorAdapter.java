/*
 * Specializes the cursor-backed entity selector for chat participants. The base class builds and
 * binds each row from a ChatParticipant cached by global id, and this subclass then replaces the
 * name text with a span that carries expertise and gender icons. Participants are read from the
 * cursor through createNewEntity, and their names and image paths feed the base class's letter
 * headers and image loading.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChatParticipant;

public class ChatParticipantSelectorAdapter extends BaseEntitySelectorAdapter<ChatParticipant> {

    // Generators for adding the icon to the name based on the gender or expertise
    ChatHelper.IconSpanGenerator mIconGenerator;

    public ChatParticipantSelectorAdapter(Context context, int layoutResource,
                                   Cursor cursor, View.OnClickListener l) {
        super(context, layoutResource, cursor, l);

        mIconGenerator = new ChatHelper.IconSpanGenerator(getContext());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The base bind must run first because it sets the plain name, which the spanned name
        // below replaces. It has also cached this participant, so the retrieveItem call below
        // returns that cached object instead of building a new one.
        super.bindView(view, context, cursor);

        int position = cursor.getPosition();
        ChatParticipant curItem = retrieveItem(position);

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Show the name with the expertise and gender icons
        configureAndSetContentSpan(viewHolder.mName,
                curItem.getUserFriendlyName(),
                curItem.getExpertiseName(),
                curItem.getGender(),
                curItem.getUserFriendlyName().length());
    }

    /**
     * The icons are placed after the name, at nameLength. The expertise icon is skipped for a null
     * or empty expertise name and is given the view's current text color. The gender icon is
     * always added.
     */
    protected void configureAndSetContentSpan(TextView textView, String name, String expertiseName, int gender, int nameLength) {
        SpannableStringBuilder builder = new SpannableStringBuilder(name);

        // Add the expertise icon if there is one, then the gender icon.
        if (!TextUtils.isEmpty(expertiseName)) {
            mIconGenerator.addExpertise(builder, getContext(), expertiseName, nameLength, textView.getCurrentTextColor());
        }
        mIconGenerator.addGender(builder, getContext(), gender, nameLength);

        textView.setText(builder);
    }

    @Override
    protected ChatParticipant createNewEntity(DatabaseManager dbManager, Cursor cursor) {
        return new ChatParticipant(dbManager, cursor, false);
    }

    @Override
    public long getEntityGlobalId(ChatParticipant participant) {
        return participant.getGlobalId();
    }

    @Override
    protected String getEntityName(ChatParticipant participant) {
        return participant.getUserFriendlyName();
    }

    @Override
    protected String getEntityImage(ChatParticipant participant) {
        return Constants.mediaUrl("https://images.example/media/") + participant.getImageUrl();
    }
}
