/*
 * Goes from the empty friends grid to the add screen and runs two lookups through it. In the
 * first, a number typed after picking a country code is not found and ends in an SMS invite. In
 * the second, a number picked from the address book matches Bob's profile and gets the request. A
 * ContentProvider registered under the contacts authority answers the picker's result URI. The
 * same screen and fragment carry both flows, so the second starts from where the first left the
 * input mode.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Locale;


/**
 * From the empty friends grid: a number typed after picking a country code is not found, so the user invites
 * it by SMS; a number picked from the address book is found and gets the request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddFriendByNumberTest {

    @Test
    public void aPickedCountryCodeAndTheAddressBookLeadToInviteAndRequest() throws Exception {
        // Registers AddressBook under the platform contacts authority, so the content URI returned
        // from the picker is resolved by it.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(AddressBook.class).create(info);
        long ann = Backend.signIn("ann@example.com", "Ann");
        Backend.verify("ann@example.com");
        String bob = Backend.tokenFor("bob@example.com", "Bob");
        // Bob's id is found by searching his e-mail. His profile then gets the number the address
        // book entry carries, stored without the plus sign.
        long bobId = Backend.call("GET", "api/contacts/search?type=2&contact_info=bob@example.com", bob, null)
                .getJSONObject("contact").getLong("id");
        Backend.call("POST", "api/entities/" + bobId + "/profile", bob, new JSONObject().put("phone_number", "447700900123"));

        // Opens the friends grid inside the container screen. With no friends the empty view
        // shows, and tapping it starts the add screen.
        Intent grid = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsViewerFragment.class.getName());
        FragmentContainerChildActivity friends = Robolectric.buildActivity(FragmentContainerChildActivity.class, grid).setup().get();
        Backend.waitFor(() -> friends.findViewById(R.id.empty).isShown());
        friends.findViewById(R.id.empty).performClick();
        Intent add = shadowOf(friends).getNextStartedActivity();
        EnterContactInfoDialogActivity activity = Robolectric.buildActivity(EnterContactInfoDialogActivity.class, add).setup().get();
        EnterContactInfoDialogFragment enter = activity.mNumberFragment;
        CountryCodePickerDialogFragment picker = activity.mCountryCodePickerFragment;

        TextView code = activity.findViewById(R.id.country_code);
        // The picker loads its countries hidden, then shows when the code is tapped.
        Backend.waitFor(() -> picker.mCountryCodeList.getViewAdapter() != null && picker.isHidden());
        code.performClick();
        Backend.waitFor(picker::isVisible);
        // Selects Great Britain by its index in the picker's locale array. Confirming then puts
        // +44 in the code field.
        picker.mCountryCodeList.setCurrentItem(Arrays.asList(picker.mLocales).indexOf(new Locale("", "GB")));
        picker.getView().findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> !picker.isVisible() && enter.isVisible());
        assertEquals("+44", code.getText().toString());

        // Typed with its trunk zero, which the number loses after the country code.
        ((TextView) activity.findViewById(R.id.number)).setText("07700900999");
        activity.findViewById(R.id.bttn_positive).performClick();
        // The number is not found, so the fragment enters retry mode, and the negative button
        // starts an SMS intent.
        Backend.waitFor(() -> enter.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_RETRY);
        activity.findViewById(R.id.bttn_negative).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent sms = shadow.getNextStartedActivity();
        // The number sent is 44 followed by the typed digits without their leading 0: 07700900999
        // becomes 447700900999.
        assertEquals("smsto:447700900999", sms.getDataString());

        activity.findViewById(R.id.bttn_positive).performClick();
        activity.findViewById(R.id.phone_contact_book).performClick();
        // The address book button starts a picker for a result, asking for phone entries by
        // content type.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // The result points at data row 7, which AddressBook answers with +447700900123, the
        // number on Bob's profile.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        activity.findViewById(R.id.bttn_positive).performClick();
        // This number is found, so two positive taps take it through confirm mode to done.
        Backend.waitFor(() -> enter.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_CONFIRM);
        activity.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> enter.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_DONE);

        JSONArray bobsContacts = Backend.call("GET", "api/contacts", bob, null).getJSONArray("contacts");
        // Bob's first contact is Ann, so the request reached him.
        assertEquals(ann, bobsContacts.getJSONObject(0).getLong("id"));
    }


    /** The platform's contacts: the picked entry's normalized number. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and the one-value row fits only a
            // one-column projection. Any other path gets an empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().equals("/data/7")) {
                c.addRow(new Object[] {"+447700900123"});
            }
            return c;
        }

        /**
         * Only query is used here; the remaining operations return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
