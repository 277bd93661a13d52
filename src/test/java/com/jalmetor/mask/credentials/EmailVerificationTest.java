/*
 * Follows e-mail verification from request to completion. The settings account list and the
 * AccountVerificationHelper prompt each send a link until the server refuses more. Opening the
 * app's callback link directly changes nothing. The test then takes the link from the last mail to
 * the account, follows it to a 302, and checks that the redirect target resolves to
 * EmailUriRoutingActivity. Opening that target verifies the account, which the test checks in the
 * local database, in preferences and on the server.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.settings.SettingsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EmailVerificationTest {

    @Test
    public void aVerificationLinkIsSentAndOpeningItVerifiesTheAccount() throws Exception {
        long id = Backend.signIn("vic@example.com", "Vic");
        // The expected toast is built from the same resource and address, so the waits compare
        // exact text.
        String sent = Application.get().getString(R.string.a_verification_link_has_been_sent, "vic@example.com");

        // Settings > Account offers "Verify email" while the account is unverified.
        SettingsListActivity account = Robolectric.buildActivity(SettingsListActivity.class, new Intent()
                .putExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", SettingsListActivity.SettingsListDataType.ACCOUNT)).setup().get();
        ListView list = account.findViewById(android.R.id.list);
        // The account list shows three rows while unverified, and index 2 is the verify entry; its
        // view is passed so the click behaves like a tap on that row.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Backend.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        // The prompt other screens show (AccountVerificationHelper) sends one too; after three
        // links the server refuses more (105).
        AccountVerificationHelper.showSendEmailVerificationDialog(account.getFragmentManager(), null, null);
        // Running pending transactions shows the dialog fragment at once, so getLatestDialog
        // returns its dialog.
        account.getFragmentManager().executePendingTransactions();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this reset, the wait below would match the identical toast from the first link
        // and return at once.
        ShadowToast.reset();
        Backend.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        AccountVerificationHelper.showSendEmailVerificationDialog(account.getFragmentManager(), null, null);
        account.getFragmentManager().executePendingTransactions();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = Application.get().getString(R.string.multiple_verification_links_already_sent_to_blank, "vic@example.com");
        Backend.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

        // The app's link alone, without the mailed page, verifies nothing.
        Robolectric.buildActivity(EmailUriRoutingActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(Constants.CALLBACK_URL_VERIFIED + "?email=vic%40example.com"))).setup();
        // Pending work is allowed to finish before asserting that nothing changed.
        Backend.settle();
        assertEquals(Constants.ACCOUNT_STATUS_UNVERIFIED, Entity.findOneByGlobalId(DatabaseManager.getInstance(), id).getAccountStatus());

        // The browser opens the mailed link; the page hands on to the app's link.
        List<Map<String, String>> mails = StubServer.mailsTo("vic@example.com");
        // The link is taken from the newest mail, from the first "http" to the next space, so the
        // URL must be followed by a space in the body.
        String body = mails.get(mails.size() - 1).get("body");
        HttpURLConnection page = (HttpURLConnection) new URL(body.substring(body.indexOf("http"), body.indexOf(' ', body.indexOf("http")))).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // BROWSABLE is added as a browser would add it, so resolveActivity checks the manifest
        // route a browser would take.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(EmailUriRoutingActivity.class.getName(),
                Application.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        EmailUriRoutingActivity routing = Robolectric.buildActivity(EmailUriRoutingActivity.class, link).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(routing).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Application.get().getString(R.string.email_verified), ShadowToast.getTextOfLatestToast());
        // Status 1 is the verified value the test expects, both locally and from the server below.
        Backend.waitFor(() -> Entity.findOneByGlobalId(DatabaseManager.getInstance(), id).getAccountStatus() == 1);
        // The default of true means a missing key would also fail, so the flag must have been
        // written as false.
        assertFalse(Application.get().getPreferences().getBoolean(Constants.PREF_NEW_REGISTRANT, true));
        assertEquals(1, Backend.call("GET", "api/me", AccountManager.getInstance().getJsonWebToken(), null)
                .getJSONObject("entity").getInt("account_status"));
    }
}
