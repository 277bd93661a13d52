/*
 * Stops the server after sign-in, then opens the expertise selector and waits for the
 * could-not-load toast.
 */
package com.jalmetor.mask.credentials;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExpertiseLoadFailureTest {

    @Test
    public void theExpertiseListTellsWhenItCannotLoad() {
        Backend.signIn("exa@example.com", "Exa");
        // The server is stopped only after sign-in, which still needs it.
        StubServer.stop();

        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        editor.findViewById(R.id.expertise_row).performClick();

        String failed = editor.getString(R.string.error_could_not_load_areas_of_expertise);
        // showedToast matches any toast shown, not only the latest.
        Backend.waitFor(() -> ShadowToast.showedToast(failed));
    }
}
