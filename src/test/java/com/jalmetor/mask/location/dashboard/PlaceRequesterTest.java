/*
 * Drives the place-request screen end to end under Robolectric. A signed-in user opens it through
 * a VIEW link, fills address and city, and is first refused with a toast for lacking a country.
 * The test then picks country and state through the region picker dialog, sends, and checks the
 * one request StubServer recorded. The helpers share no state: pick finds a wheel position through
 * indexOf by the text each item shows, and every helper waits for its views to exist before
 * touching them.
 */
package com.jalmetor.mask.location.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceRequesterTest {

    @Test
    public void aSiteRequestFromTheHelpLinkPicksCountryAndStateAndReachesTheServer() throws Exception {
        long me = Backend.signIn("rae@example.com", "Rae");
        // The link is resolved through the package manager before launching, so the test also
        // fails if the manifest stops routing this URI to PlaceRequesterActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, PlaceRequesterActivity.createLaunchUri(1));
        ResolveInfo target = Application.get().getPackageManager().resolveActivity(link, 0);
        assertEquals(PlaceRequesterActivity.class.getName(), target.activityInfo.name);
        // setup() takes the activity through create, start and resume with the link as its intent.
        PlaceRequesterActivity activity = Robolectric.buildActivity(PlaceRequesterActivity.class, link).setup().get();

        // The same launch value 1 comes back later as granularity_type in the stored request.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.address_container).getVisibility());
        ((TextView) activity.findViewById(R.id.address)).setText("1 Main Street");
        ((TextView) activity.findViewById(R.id.city)).setText("Albany");
        // A request without a country stays here.
        tapSend(activity);
        // Only address and city are filled at this point, so the empty-fields toast shows the
        // country is required.
        assertEquals(activity.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.country).performClick();
        pick(activity, "United States");
        // The state field only counts as required once a country is chosen; the test taps it next,
        // so it must be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.state_required).getVisibility());
        activity.findViewById(R.id.state_required).performClick();
        pick(activity, "New York");
        assertEquals("New York", ((TextView) activity.findViewById(R.id.state_required)).getText().toString());

        tapSend(activity);
        // Sending is asynchronous; reading StubServer before the activity finishes could find no
        // request yet.
        Backend.waitFor(activity::isFinishing);
        List<JSONObject> requests = StubServer.placeRequests();
        // Exactly one request means the refused first send never reached the server.
        assertEquals(1, requests.size());
        JSONObject request = requests.get(0);
        // entity_id must be the id signIn returned for this user.
        assertEquals(me, request.getLong("entity_id"));
        assertEquals(1, request.getInt("granularity_type"));
        assertEquals("1 Main Street", request.getString("address"));
        assertEquals("Albany", request.getString("city"));
        assertEquals("New York", request.getString("state"));
        assertEquals("United States", request.getString("country"));
    }

    /** Taps the Send action shown in the screen's toolbar. */
    private static void tapSend(PlaceRequesterActivity activity) {
        // The send action lives in the toolbar's menu and may not be built yet, hence the wait
        // before the lookup.
        Backend.waitFor(() -> activity.findViewById(R.id.toolbar).findViewById(R.id.send) != null);
        View send = activity.findViewById(R.id.toolbar).findViewById(R.id.send);
        // isShown also requires every ancestor to be visible, so a hidden action fails here
        // instead of being clicked anyway.
        assertTrue(send.isShown());
        send.performClick();
    }

    /** Turns the open region picker's wheel to the name and confirms it. */
    private static void pick(PlaceRequesterActivity activity, String name) {
        // The picker is found only by its fragment tag and appears asynchronously after the tap.
        Backend.waitFor(() -> activity.getFragmentManager().findFragmentByTag("region_picker") != null);
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("region_picker");
        // Also waiting for the name covers a wheel whose adapter is filled after the dialog shows;
        // until then indexOf returns -1.
        Backend.waitFor(() -> picker.getDialog() != null && indexOf(picker, name) >= 0);
        WheelView wheel = picker.getDialog().findViewById(R.id.country_code_list);
        wheel.setCurrentItem(indexOf(picker, name));
        // Waiting for the fragment to be removed lets the caller read the field after the choice
        // has been applied.
        picker.getDialog().findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> !picker.isAdded());
    }

    /**
     * Linear search that builds each item view with no recycled view or parent and compares its
     * R.id.name text; returns the first match, or -1 when the adapter is null or nothing matches,
     * e.g. 4 when "New York" is the fifth item.
     */
    private static int indexOf(DialogFragment picker, String name) {
        WheelView wheel = picker.getDialog().findViewById(R.id.country_code_list);
        ArrayWheelAdapter<?> adapter = (ArrayWheelAdapter<?>) wheel.getViewAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            View item = adapter.getItem(i, null, null);
            if (item != null && name.contentEquals(((TextView) item.findViewById(R.id.name)).getText())) {
                return i;
            }
        }
        return -1;
    }
}
