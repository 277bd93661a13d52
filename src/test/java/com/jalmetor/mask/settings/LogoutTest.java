/*
 * Drives a full logout from the settings hub and checks each effect. After logout the account
 * manager reports no login and holds no token, the entity for Lou's global id is gone from the
 * local database, the app restarts at SplashActivity, and the stub server's push list no longer
 * holds this device's id. Before any of that, the pending registration job is run by hand, so the
 * device is registered first. That makes the final check prove that logout removed a registration
 * that really existed.
 */
package com.jalmetor.mask.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.SplashActivity;
import com.jalmetor.mask.analytics.AnalyticsManager;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.LoginActivity;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.notifications.FCMRegistrationJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void loggingOutFromTheSettingsHubUnregistersAndReturnsToLogin() throws Exception {
        long id = Backend.signIn("lou@example.com", "Lou");
        String token = AccountManager.getInstance().getJsonWebToken();
        // Launching signed in registers the device for pushes; the host runs the scheduled job.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This must happen before logout; without a registered device the device-list assertion at
        // the end would pass no matter what logout did.
        runRegistrationJob();
        // MainActivity is built from the intent the login screen started, so it opens the way a
        // signed-in launch would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // The chatroom settles first (it starts its announcement check 100 ms after it shows).
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) != null);
        // Advancing the main looper by 500 ms gives the delayed announcement check time to run
        // before settings is tapped, so its work does not overlap the hub.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        main.findViewById(R.id.settings).performClick();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof SettingsHubFragment);
        GridView grid = main.findViewById(R.id.grid);
        Backend.waitFor(() -> grid.getAdapter() != null);
        // Position 5 is the sixth tile, which SettingsHubTest shows is labelled logout; getView
        // builds a view for it without relying on laid-out children.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 0);
        // Running pending fragment transactions shows the confirmation dialog now, so
        // getLatestDialog can return it.
        main.getFragmentManager().executePendingTransactions();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Backend.waitFor(() -> !AccountManager.getInstance().isLoggedIn());
        // The app restarts from its launcher activity, which leads to the login screen.
        Backend.waitFor(() -> {
            // This reads from the application, because the restart is checked against whatever the
            // app started, not against MainActivity's own start queue.
            Intent started = shadowOf(Application.get()).getNextStartedActivity();
            return started != null && SplashActivity.class.getName().equals(started.getComponent().getClassName());
        });
        assertNull(AccountManager.getInstance().getJsonWebToken());
        // The lookup uses the global id returned by signIn; null means the local entity row was
        // deleted.
        assertNull(Entity.findOneByGlobalId(DatabaseManager.getInstance(), id));
        // The server no longer knows the device.
        String devices = Backend.call("GET", "stub/pushes", null, null).getJSONArray("devices").toString();
        // Wrapping the id in quotes makes it match only a whole JSON string, not part of a longer
        // id.
        assertFalse(devices.contains("\"" + AnalyticsManager.getInstance().getDeviceId() + "\""));
    }

    /**
     * Runs the app's scheduled job as the system would: it takes pending job 0, builds
     * JobParameters with that job's extras, starts FCMRegistrationJobService on them and waits
     * until the job reports finished.
     */
    private static void runRegistrationJob() {
        android.app.job.JobScheduler scheduler = Application.get().getSystemService(android.app.job.JobScheduler.class);
        android.app.job.JobInfo job = scheduler.getPendingJob(0);
        assertTrue(job != null);
        // JobParameters has no public constructor, so it is built reflectively; the argument list
        // must match the constructor on the platform Robolectric runs. Only the extras come from
        // the scheduled job, and the rest are null, zero or false.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        FCMRegistrationJobService service = Robolectric.setupService(FCMRegistrationJobService.class);
        service.onStartJob(params);
        Backend.waitFor(() -> shadowOf(service).getIsJobFinished());
        // A finished job that asks for no reschedule means registration completed rather than
        // requesting a retry.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }
}
