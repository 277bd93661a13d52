/*
 * Builds a contact from the Android contacts provider, taking id, display name and photo URI from
 * one cursor and phone rows from a second. Each number is normalized and used as the key of an
 * insertion-ordered map whose value holds its type label and raw text. Numbers that normalize
 * alike are kept once, and the first one read wins.
 */
package com.jalmetor.library.objects;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Pair;

import com.jalmetor.library.Application;
import com.jalmetor.library.utils.NumberUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TempPhoneContact {
    long mId;
    /**
     * Key is the normalized number; each value pair is (label, raw number), in the order addNumber
     * stores them.
     */
    private LinkedHashMap<String, Pair<String,String>> mNumberMap;
    String mName, mPhoto;

    public TempPhoneContact(long id, String name, String photo) {
        mId = id;
        mName = name;
        mPhoto = photo;
        mNumberMap = new LinkedHashMap<String, Pair<String,String>>();
    }

    /**
     * Returns false and leaves the existing entry untouched when the normalized number is already
     * a key.
     */
    public boolean addNumber(String number, String label, String rawNumber) {
        if(mNumberMap.containsKey(number))
            return false;
        mNumberMap.put(number, Pair.create(label, rawNumber));
        return true;
    }

    /**
     * LinkedHashMap iterates in insertion order, so this returns the first number added, or null
     * when none was added.
     */
    public Map.Entry<String, Pair<String, String>> getAnyNumberEntry() {
        Iterator<Map.Entry<String, Pair<String, String>>> iterator = mNumberMap.entrySet().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * Both cursors must already be positioned on the first rows to read. phoneNumberCount sets how
     * many number rows are read, from that row on.
     */
    public static TempPhoneContact createFromCursors(Cursor cursor, Cursor numberCursor, int phoneNumberCount) {
        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

        TempPhoneContact tempPhoneContact = new TempPhoneContact(id, name, photoUri);

        for(int nm = 0; nm < phoneNumberCount; nm ++) {
            // The number cursor already sits on the first row, so only later iterations advance
            // it; a phoneNumberCount of 0 reads no rows and gives a contact with no numbers.
            if(nm > 0)
                numberCursor.moveToNext();
            String rawNumber = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String number = NumberUtil.normalizeNumber(rawNumber);
            // Turns the numeric Phone.TYPE into the platform's label string resource and resolves
            // it through the application context.
            String label = Application.get().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(numberCursor.getInt(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));

            tempPhoneContact.addNumber(number, label, numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        }
        return tempPhoneContact;
    }
}
