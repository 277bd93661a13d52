/*
 * Checks that MainActivity explains location access in a LocationAccessDisclaimerDialog before
 * asking the system. Confirming the dialog must store the "location_access_disclaimer" flag and
 * request ACCESS_FINE_LOCATION. The test uses the androidx DialogFragment, so the dialog is looked
 * up through the support fragment manager.
 */
package com.jalmetor.mask.location.guides;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.DialogFragment;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationDisclaimerTest {

    @Test
    public void theFirstLocationRequestExplainsItselfThenAsksTheSystem() {
        Backend.signIn("ida@example.com", "Ida");
        // Both flags are stored as already shown before MainActivity is built; commit writes them
        // synchronously, so the activity sees them when it is created.
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("anywhere_tooltip_shown", true).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("LocationAccessDisclaimerDialog") != null);
        DialogFragment disclaimer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LocationAccessDisclaimerDialog");
        // The text shows once the screen behind is blurred.
        Backend.waitFor(() -> disclaimer.getDialog() != null && disclaimer.getDialog().findViewById(R.id.bttn_positive).isShown());
        disclaimer.getDialog().findViewById(R.id.bttn_positive).performClick();

        Backend.waitFor(() -> Application.get().getPreferences().getBoolean("location_access_disclaimer", false));
        // The shadow activity records the last permission request; its first requested permission
        // must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
