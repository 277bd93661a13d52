/*
 * Drives the add-contact screen with the e-mail given in its start intent. A request takes two
 * taps of the positive button: the first moves the input fragment into confirm mode and the second
 * sends it. The first test reads the result on Bob's side, and the second destroys the screen
 * before the refused reply arrives. The third stops and saves the screen just after the country
 * list loads, and checks that the picker stays hidden.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;



/** Adding a friend by e-mail sends the e-mail they were found by, and the server records the request. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendByEmailTest {

    @Test
    public void aRequestByEmailReachesThePerson() throws Exception {
        long ann = Backend.signIn("ann@example.com", "Ann");
        Backend.verify("ann@example.com");
        // Creates Bob's account; his token is kept to read his contacts afterwards.
        String bob = Backend.tokenFor("bob@example.com", "Bob");

        Intent intent = new Intent(Application.get(), EnterContactInfoDialogActivity.class)
                .putExtra("com.jalmetor.mask.EXTRA_EMAIL", "bob@example.com");
        EnterContactInfoDialogActivity activity = Robolectric.buildActivity(EnterContactInfoDialogActivity.class, intent).setup().get();
        // Kept before the clicks so the waits can poll its input mode.
        EnterContactInfoDialogFragment fragment = activity.mNumberFragment;
        activity.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> fragment.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_CONFIRM);
        activity.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> fragment.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_DONE);

        // Bob's list holds exactly one entry, and it carries Ann's id, so the request was recorded
        // against the person found by e-mail.
        JSONArray bobsContacts = Backend.call("GET", "api/contacts", bob, null).getJSONArray("contacts");
        assertEquals(1, bobsContacts.length());
        assertEquals(ann, bobsContacts.getJSONObject(0).getLong("id"));
    }

    @Test
    public void aRequestRefusedAfterTheScreenClosedIsToldInAToast() throws Exception {
        // Not verified, so the server refuses the request.
        Backend.signIn("cy@example.com", "Cy");
        // Creates Dee so the lookup by her e-mail can reach confirm mode. Only the sending step is
        // refused.
        Backend.tokenFor("dee@example.com", "Dee");

        ActivityController<EnterContactInfoDialogActivity> controller = Robolectric.buildActivity(EnterContactInfoDialogActivity.class,
                new Intent(Application.get(), EnterContactInfoDialogActivity.class).putExtra("com.jalmetor.mask.EXTRA_EMAIL", "dee@example.com")).setup();
        EnterContactInfoDialogActivity activity = controller.get();
        activity.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> activity.mNumberFragment.mInputMode == EnterContactInfoDialogFragment.InputMode.MODE_CONFIRM);
        activity.findViewById(R.id.bttn_positive).performClick();
        // The screen is destroyed right after the sending tap, so the refusal arrives with no
        // screen to show it, and a toast is the only trace.
        controller.pause().stop().destroy();
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void leavingJustAfterTheCountryListLoadsKeepsThePickerHidden() {
        Backend.signIn("eve@example.com", "Eve");
        // Started with no e-mail extra.
        ActivityController<EnterContactInfoDialogActivity> controller = Robolectric.buildActivity(EnterContactInfoDialogActivity.class).setup();
        CountryCodePickerDialogFragment picker = controller.get().mCountryCodePickerFragment;
        Backend.waitFor(() -> picker.mCountryCodeList.getViewAdapter() != null);
        // Pause, stop and the state save come right after the list loads. The main looper then
        // runs a second of posted work before the picker is checked.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(picker.isHidden());
    }

}
