/*
 * Follows a device token from the moment it arrives to logout. onNewToken only schedules job 0,
 * and runJob then runs that job the way the scheduler would, using JobParameters built through
 * reflection. deviceFor reads the stub server's device list to confirm that the token is bound to
 * the signed-in entity. The test then logs out through MainActivity's settings grid and its
 * confirmation dialog, and expects the device entry, the login and the pending job to be gone.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.settings.SettingsHubFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class FCMRegistrationJobServiceTest {

    @Test
    public void aNewTokenRegistersTheDeviceAndLogoutUnregistersIt() throws Exception {
        long me = Backend.signIn("reg@example.com", "Reg");

        // A new token only schedules work; nothing reaches the server until the job runs.
        Robolectric.buildService(FCMListenerService.class).create().get().onNewToken("token-1");

        JobScheduler scheduler = (JobScheduler) Application.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(0);
        assertNotNull(job);
        runJob(job);

        Backend.waitFor(() -> deviceFor("token-1") != null);
        JSONObject device = deviceFor("token-1");
        assertEquals(me, device.getLong("entity_id"));
        // Besides the server entry, the token must also be stored locally by FCMRegistrar.
        assertEquals("token-1", FCMRegistrar.getRegistrationId(Application.get()));

        // Logging out from the settings unregisters the device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fragment in the middle container must exist before navigation starts.
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) != null);
        // The channel list starts its announcement monitoring 100 ms after it shows.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        main.findViewById(R.id.settings).performClick();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof SettingsHubFragment);
        GridView grid = main.getFragmentManager().findFragmentById(R.id.middle_container).getView().findViewById(R.id.grid);
        // The grid must hold six items before the last one, at index 5, is clicked.
        Backend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        // Position and id are both 5, the last of the six items.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout must remove the server's device entry, clear the login and cancel job 0.
        Backend.waitFor(() -> deviceFor("token-1") == null);
        Backend.waitFor(() -> !AccountManager.getInstance().isLoggedIn());
        assertNull(scheduler.getPendingJob(0));
    }

    /** Runs the job as the scheduler would: a bound service handed the job's parameters. */
    static void runJob(JobInfo job) throws Exception {
        // onBind is called before onStartJob, in the same order a scheduler uses: bind the
        // service, then start the job.
        FCMRegistrationJobService service = Robolectric.buildService(FCMRegistrationJobService.class).create().get();
        service.onBind(new Intent());
        // The constructor with the most parameters is chosen from those JobParameters declares.
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
                widest = c;
            }
        }
        Object[] args = new Object[widest.getParameterCount()];
        Class<?>[] types = widest.getParameterTypes();
        // Every int parameter receives the job id, every boolean false and every PersistableBundle
        // the job's extras; parameters of any other type stay null. For example, a constructor
        // taking (int, PersistableBundle, Object, boolean) gets (0, extras, null, false).
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) {
                args[i] = job.getId();
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == android.os.PersistableBundle.class) {
                args[i] = job.getExtras();
            }
        }
        // The chosen constructor need not be public, so access is forced before calling it.
        widest.setAccessible(true);
        service.onStartJob((JobParameters) widest.newInstance(args));
    }

    static JSONObject deviceFor(String token) {
        // stub/pushes is called without a token. The method returns the device whose
        // registration_id matches, or null when there is none or the list is missing.
        JSONArray devices = Backend.call("GET", "stub/pushes", null, null).optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (token.equals(devices.optJSONObject(i).optString("registration_id"))) {
                return devices.optJSONObject(i);
            }
        }
        return null;
    }
}
