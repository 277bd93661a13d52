/*
 * Supplies the base selector with Contact entities read from each cursor row, using full names for
 * the row text and letter headers and media URLs for the images.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;

public class ContactSelectorAdapter extends BaseEntitySelectorAdapter<Contact> {

    public ContactSelectorAdapter(Context context, int layoutResource, Cursor cursor, View.OnClickListener l) {
        super(context, layoutResource, cursor, l);
    }

    @Override
    protected Contact createNewEntity(DatabaseManager dbManager, Cursor cursor) {
        return new Contact(dbManager, cursor, false);
    }

    @Override
    public long getEntityGlobalId(Contact contact) {
        return contact.getGlobalId();
    }

    @Override
    protected String getEntityName(Contact contact) {
        // The first character of this name, upper-cased, picks the letter header, so an empty full
        // name would make the base class's charAt(0) throw.
        return contact.getFullName();
    }

    @Override
    protected String getEntityImage(Contact contact) {
        return Constants.mediaUrl("https://images.example/media/") + contact.getImageUrl();
    }
}
