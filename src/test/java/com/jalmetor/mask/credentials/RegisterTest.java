/*
 * Runs a whole sign-up as a user would. The login screen's sign-up button starts RegisterActivity
 * for a result. The test then picks an entity type, supplies a gallery photo, fills three pages,
 * confirms the review dialog and runs the upload service by hand. It feeds RegisterActivity's
 * result back to LoginActivity, which opens MainActivity. It finally checks what the server stored
 * through api/me, and that the photo's colour appears in the drawer header and on the profile
 * card; native graphics mode gives bitmaps real pixels to check.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.net.MultipartFileGeneratorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {
    /**
     * The one RGB value that photo() fills the whole picture with; Backend.shows looks for it in
     * the image views at the end.
     */
    private static final int PHOTO = 0x2060c0;

    @Test
    public void aNewAccountRegistersThroughTheThreePagesAndReview() throws Exception {
        // Granted on the application's shadow before any screen is built, so every activity in the
        // flow sees the permission as held.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signup).performClick();
        // The same sign-up intent builds RegisterActivity and is later used to hand its result
        // back to the login screen.
        ShadowActivity.IntentForResult signUp = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, signUp.intent).setup().get();

        // Entity type: a public figure.
        register.findViewById(R.id.entity_type).performClick();
        // The click only queues the dialog fragment; running pending transactions attaches it so
        // it can be found by tag.
        register.getFragmentManager().executePendingTransactions();
        DialogFragment types = (DialogFragment) register.getFragmentManager().findFragmentByTag("entity_type_dialog");
        ListView typeList = types.getDialog().findViewById(R.id.list);
        assertEquals(2, typeList.getAdapter().getCount());
        // Selects the second of the two types, at list index 1. The positive button then commits
        // the choice.
        typeList.performItemClick(typeList.getAdapter().getView(1, null, typeList), 1, 1);
        types.getDialog().findViewById(R.id.bttn_positive).performClick();
        // The expected label is built from the same string array and format resource, so no text
        // is hard-coded.
        String publicFigure = register.getResources().getStringArray(R.array.entity_types)[1];
        assertEquals(register.getString(R.string.a_something, publicFigure), ((TextView) register.findViewById(R.id.entity_type)).getText().toString());

        // A photo from the gallery.
        register.findViewById(R.id.image).performClick();
        register.getFragmentManager().executePendingTransactions();
        // The first item of the photo-source dialog leads to a GET_CONTENT request, as the next
        // assertion shows.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult gallery = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery's answer is delivered as RESULT_OK carrying a file Uri to the JPEG that
        // photo() writes in the cache directory.
        shadowOf(register).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(register))));

        // Page 1 names, page 2 contact details, page 3 password.
        Screens.type(register, R.id.first_name, "Pat");
        Screens.type(register, R.id.last_name, "Public");
        // Each tap on the down button moves to the next page.
        register.findViewById(R.id.down).performClick();
        Screens.type(register, R.id.email, "pat@example.com");
        Screens.type(register, R.id.phone, "(650) 253-0000");
        register.findViewById(R.id.down).performClick();
        Screens.type(register, R.id.password, Backend.PASSWORD);
        Screens.type(register, R.id.password_confirm, Backend.PASSWORD);
        // Children are counted from zero, so child 2 is the third, password page.
        assertEquals(2, ((android.widget.ViewAnimator) register.findViewById(R.id.entity_type_animator)).getDisplayedChild());

        assertTrue(register.findViewById(R.id.bttn_register).isEnabled());
        register.findViewById(R.id.bttn_register).performClick();
        // The review dialog appears only after the register tap has been processed, so the test
        // waits for it.
        Backend.waitFor(() -> register.getFragmentManager().findFragmentByTag("registration_confirmation_dialog") != null);
        DialogFragment review = (DialogFragment) register.getFragmentManager().findFragmentByTag("registration_confirmation_dialog");
        // The phone typed as "(650) 253-0000" is shown normalised to "+16502530000", the same
        // value the server is later checked to hold.
        assertEquals("+16502530000", ((TextView) review.getDialog().findViewById(R.id.phone)).getText().toString());
        review.getDialog().findViewById(R.id.bttn_positive).performClick();

        // The host runs the service that prepares the photo upload.
        Intent upload = shadowOf(Application.get()).getNextStartedService();
        // Confirming only requests the service on the application. Robolectric does not run it, so
        // the test builds MultipartFileGeneratorService with that intent and calls startCommand
        // once (flags 0, start id 1). Registration finishes only after this.
        Robolectric.buildService(MultipartFileGeneratorService.class, upload).create().startCommand(0, 1);
        Backend.waitFor(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Passes RegisterActivity's result code and intent to the login screen as the host would;
        // only then does login start MainActivity.
        shadowOf(login).receiveResult(signUp.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isLoggedIn(true));
        assertTrue(Application.get().getPreferences().getBoolean("new_registrant", false));

        // Reads the account back from the server using the token the app stored. The type chosen
        // at list index 1 is stored as entity_type 2.
        JSONObject me = Backend.call("GET", "api/me", AccountManager.getInstance().getJsonWebToken(), null).getJSONObject("entity");
        assertEquals("Pat", me.getString("first_name"));
        assertEquals("Public", me.getString("last_name"));
        assertEquals("+16502530000", me.getString("phone_number"));
        assertEquals(2, me.getInt("entity_type"));
        assertFalse(me.getString("image").isEmpty());

        // The photo shows in the drawer's header and on her own card, opened from there.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The image loads asynchronously, so the test polls until the header view shows the
        // photo's colour.
        Backend.waitFor(() -> Backend.shows(home.findViewById(R.id.panel_image), PHOTO));
        home.findViewById(R.id.panel_name_button).performClick();
        Backend.waitFor(() -> home.getFragmentManager().findFragmentByTag("ProfileDialog") != null);
        DialogFragment card = (DialogFragment) home.getFragmentManager().findFragmentByTag("ProfileDialog");
        Backend.waitFor(() -> Backend.shows(card.getDialog().findViewById(R.id.image), PHOTO));
    }

    /**
     * Draws a 16x16 RGB image filled entirely with PHOTO and writes it as a JPEG with the JVM's
     * ImageIO. The file's Uri is what the gallery result carries.
     */
    private static File photo(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "portrait.jpg");
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = image.getGraphics();
        paint.setColor(new java.awt.Color(PHOTO));
        paint.fillRect(0, 0, 16, 16);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
