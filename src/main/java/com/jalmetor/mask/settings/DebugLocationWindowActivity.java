/*
 * Shows a title-less window with the current location's latitude, longitude, accuracy,
 * reverse-geocoded address and fix time, formatted through a string resource into a scrollable
 * text view. Any exception while reading the location, geocoding or formatting closes the window
 * and shows the exception message in a toast instead.
 */
package com.jalmetor.mask.settings;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.updater.LocationUpdater;

import java.util.List;

public class DebugLocationWindowActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            Location curLocation = LocationUpdater.getInstance().getCurrentLocation();
            Geocoder geocoder = new Geocoder(this);
            // Requests at most one address for the coordinates; the geocoder can throw here, which
            // sends control to the catch below.
            List<Address> addresses = geocoder.getFromLocation(curLocation.getLatitude(), curLocation.getLongitude(), 1);
            String addressString = null;
            // When no address is found, addressString stays null and is passed as null into the
            // format arguments.
            if (addresses != null && !addresses.isEmpty()) {
                addressString = Util.addressToString(addresses.get(0), false);
            }
            // addressString is reused to hold the whole formatted text; the quoted 'at' in the
            // date pattern appears literally between the date and the 12-hour time.
            addressString = getString(R.string.show_location_info, curLocation.getLatitude(), curLocation.getLongitude(), curLocation.getAccuracy(), addressString, DateFormat.format("MM/dd/yyyy 'at' h:mma", curLocation.getTime()));
            setContentView(R.layout.more_info);
            TypefacedTextView desc = (TypefacedTextView) findViewById(R.id.info);
            desc.setText(addressString);
            desc.setMovementMethod(new ScrollingMovementMethod());
        } catch (Exception e) {
            // finish only schedules closing, so the toast can still be shown from this context
            // afterwards.
            finish();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Runs on both the success and the failure path; colour 0 is fully transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public void onCloseClicked(View v) {
        finish();
    }
}
