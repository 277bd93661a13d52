package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;



/** Adding a friend by e-mail sends the e-mail they were found by, and the server records the request. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendByEmailTest {

    @Test
    public void aRequestByEmailReachesThePerson() throws Exception {
        long ann = Backend.signIn("ann@example.com", "Ann");
        Backend.verify("ann@example.com");
        String bob = Backend.tokenFor("bob@example.com", "Bob");

        Intent intent = new Intent(Application.get(), EnterContactInfoDialogActivity.class)
                .putExtra("com.jalmetor.mask.EXTRA_EMAIL", "bob@example.com");
        EnterContactInfoDialogActivity activity = Robolectric.buildActivity(EnterContactInfoDialogActivity.class, intent).setup().get();
        EnterContactInfoDialogFragment fragment = activity.mNumberFragment;
        activity.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> fragment.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_CONFIRM);
        activity.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> fragment.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_DONE);

        JSONArray bobsContacts = Backend.call("GET", "api/contacts", bob, null).getJSONArray("contacts");
        assertEquals(1, bobsContacts.length());
        assertEquals(ann, bobsContacts.getJSONObject(0).getLong("id"));
    }

}
