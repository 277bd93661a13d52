/*
 * Routes an incoming app URI without showing any screen of its own. The activity finishes at once
 * when there is no data URI; otherwise the location-mode callback opens the system location
 * settings, and the activity then finishes.
 */
package com.jalmetor.mask;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

public class InAppUriRoutingActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri dataUri = getIntent().getData();

        if (dataUri == null) {
            finish();
        } else {
            handleDataUri(dataUri);
        }
    }

    public void handleDataUri(final Uri dataUri) {

        // A prefix match, so the callback still matches with trailing query or path text; any
        // other URI is ignored.
        if (dataUri.toString().startsWith(Constants.CALLBACK_URI_PHONE_LOCATION_MODE_SETTINGS)) {
            handleLocationModeRequest();
        }

        finish();
    }

    private void handleLocationModeRequest() {

        try {
            // Opens the system location settings
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException anf) {
            // Shown when no activity on the device handles the location settings intent.
            Toast.makeText(this, R.string.error_no_activity_to_change_location_mode, Toast.LENGTH_LONG).show();
        }
    }
}
