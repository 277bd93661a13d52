/*
 * Tests the check-in dashboard and provides two helpers that other tests share. openDashboard
 * builds the main screen and switches its middle container to the dashboard; tapMenuItem fires a
 * toolbar menu item and returns an unbuilt controller for the activity it started. The main test
 * turns off automatic city check-in on the server, simulates a GPS fix, and expects a two-page
 * carousel whose request card starts the place requester. On the second page it drags the slider
 * right to check in, expecting granularity type 3, then drags it left and confirms the check-out
 * dialog, after which no place is available.
 */
package com.jalmetor.mask.location.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jalmetor.library.core.views.Slider;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.updater.LocationUpdater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckInDashboardTest {

    @Test
    public void theDashboardListsPlacesChecksInAndOutWithTheSliderAndOffersACityRequest() throws Exception {
        shadowOf(Application.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // High-accuracy location mode is set so the platform reports location as on.
        Settings.Secure.putInt(Application.get().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        long me = Backend.signIn("dee@example.com", "Dee");
        String token = Backend.tokenFor("dee@example.com", "Dee");
        // Turned off on the server, so checking into the city is left to the slider below.
        Backend.call("PUT", "api/entities/" + me + "/account", token, new JSONObject().put("automatic_city_checkin", false));
        LocationManager platform = (LocationManager) Application.get().getSystemService(Context.LOCATION_SERVICE);
        Backend.waitFor(() -> true);
        shadowOf(platform).simulateLocation(fix(40.7128, -74.0060));
        Backend.waitFor(() -> LocationUpdater.getInstance().getCurrentLocation() != null);

        // The first-run tour is over (it swaps in a sample place).
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("anywhere_tooltip_shown", true).commit();
        MainActivity main = openDashboard();
        ViewPager carousel = main.findViewById(R.id.carousel);
        // The city around the fix, with the request card put where the first city stands (no site here).
        Backend.waitFor(() -> carousel.getAdapter() != null && carousel.getAdapter().getCount() == 2);
        Backend.waitFor(() -> main.findViewById(R.id.request_name).isShown() && find(carousel) != null);
        find(carousel).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceRequesterActivity.class.getName(), next.getComponent().getClassName());
        // The requester is expected to be started with generic type 2.
        assertEquals(2, next.getIntExtra("com.jalmetor.EXTRA_GENERIC_TYPE", 0));

        carousel.setCurrentItem(1);
        Slider slider = main.findViewById(R.id.slider);
        Backend.waitFor(slider::isShown);
        slide(slider, true);
        Backend.waitFor(() -> PlaceHelper.getFirstAvailablePlace() != null);
        // A slide to the right is expected to check in to a place of granularity type 3.
        assertEquals(3, PlaceHelper.getFirstAvailablePlace().mGranularityType);

        Backend.waitFor(slider::isShown);
        slide(slider, false);
        // Sliding back asks for confirmation before checking out.
        Backend.waitFor(() -> main.getFragmentManager().findFragmentByTag("CheckOutDialog") != null);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("CheckOutDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> PlaceHelper.getFirstAvailablePlace() == null);
    }

    /** The main screen, with the dashboard opened from its drawer. */
    public static MainActivity openDashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        // The chatroom's announcement watch starts 100 ms after it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.checkin_manager).performClick();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof CheckInDashboardFragment);
        return main;
    }

    /** Taps the main screen's toolbar menu item; returns the screen it starts, to be built. */
    public static <T extends Activity> ActivityController<T> tapMenuItem(MainActivity main, int item, Class<T> screen) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The menu item may not exist right after setup, so the test waits for it before firing
        // it.
        Backend.waitFor(() -> toolbar.getMenu().findItem(item) != null);
        toolbar.getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Returned unbuilt, so the caller chooses the lifecycle steps, such as setup().
        return Robolectric.buildActivity(screen, intent);
    }

    private static View find(View view) {
        // The city request card is the view whose tag is a CityRequestCarouselItem; the
        // depth-first search returns the first such view or null.
        if (view.getTag() instanceof CityRequestCarouselItem) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drags the slider's lock to one edge and lets go, as a finger does. */
    private static void slide(Slider slider, boolean toRight) {
        // The lock is taken to be the slider's last child.
        View lock = slider.getChildAt(slider.getChildCount() - 1);
        // If the slider has no width yet, forcing a 600 by 100 pixel layout gives the drag a real
        // width to move across.
        if (slider.getWidth() == 0) {
            slider.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            slider.layout(0, 0, 600, 100);
        }
        long t = SystemClock.uptimeMillis();
        // A right drag goes from 0 to twice the width, e.g. 0 to 1200 at width 600, and a left
        // drag from 1200 to -1200, overshooting the edge in either direction.
        float start = toRight ? 0 : slider.getWidth() * 2;
        float end = toRight ? slider.getWidth() * 2 : -slider.getWidth() * 2;
        // Down, move and up share one down time and are 50 ms apart, forming a single gesture at y
        // = 10.
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start, 10, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, 10, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, 10, 0));
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy 10 and current time stamps make the simulated fix fresh when the app receives
        // it.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
