/*
 * Lets the user pick a location, and when the intent carries a geofence it opens straight into
 * geofence mode showing that geofence. prepopulate reads an address or venue entity plus the
 * geofence latitude, longitude and radius from the intent. It geocodes the text shown in the
 * search field into mAddress. It then places the marker, circle and camera on the geofence point.
 * The other overrides set the button labels, handle leaving without an address, and supply layout
 * and view ids.
 */
package com.jalmetor.mask.location.mapping;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.TempEntity;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

public class SelectLocationActivity extends BaseLocationPickerActivity {

    @Override
    public void configureButtons(){
        mPositiveButton = (TextView) findViewById(R.id.bttn_positive);
        // When not geofencing, the positive button reads Save instead of its layout label.
        if (!mShouldGeofence) {
            mPositiveButton.setText(R.string.bttn_save);
        }
        mNegativeButton = (TextView) findViewById(R.id.bttn_negative);
    }

    @Override
    public void prepopulate() {
        String address = getIntent().getStringExtra("com.jalmetor.EXTRA_ADDRESS");
        TempEntity venueEntity = (TempEntity) getIntent().getParcelableExtra("com.jalmetor.EXTRA_ENTITY");

        // NaN defaults mark a missing extra. Boxing into Double lets equals detect it below,
        // because Double.equals treats NaN as equal to NaN, while == on doubles never does.
        Double latitude = getIntent().getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", Double.NaN);
        Double longitude =  getIntent().getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LON", Double.NaN);
        Double radius =  getIntent().getDoubleExtra("com.jalmetor.EXTRA_RADIUS", Double.NaN);

        // Prepopulation runs only when address text (an address or a venue) and all three geofence
        // numbers are present; otherwise nothing is changed.
        if ((address != null || venueEntity != null) && !latitude.equals(Double.NaN)
                && !longitude.equals(Double.NaN)
                && !radius.equals(Double.NaN)){

            // A supplied address takes precedence; the venue is formatted into the search field
            // only when no address is given.
            if (address != null){
                mSearchField.setText(address);
            }
            else{
                mVenueEntity = venueEntity;
                mSearchField.setText(getLocationFormatFromVenue());
            }

            try {
                // Asks for at most one match; an IOException is treated the same as finding no
                // match.
                mAddress = new Geocoder(this).getFromLocationName(mSearchField.getText().toString(), 1);
            } catch (IOException e) {
                mAddress = null;
            }
            // When the lookup fails or finds nothing, the address stands at its supplied point (the
            // geofence's when none is given), so the geofence is still drawn and can be saved.
            if (mAddress == null || mAddress.isEmpty()) {
                Address suppliedAddress = new Address(Locale.getDefault());
                suppliedAddress.setAddressLine(0, mSearchField.getText().toString());
                suppliedAddress.setLatitude(getIntent().getDoubleExtra("com.jalmetor.EXTRA_LAT", latitude));
                suppliedAddress.setLongitude(getIntent().getDoubleExtra("com.jalmetor.EXTRA_LON", longitude));
                mAddress = Collections.singletonList(suppliedAddress);
            }

            try {
                // Switches to geofence mode and hides the container holding the search field.
                modifyUIforMode(BaseLocationPickerActivity.SelectMode.MODE_GEOFENCE);
                ((View) mSearchField.getParent()).setVisibility(View.GONE);

                // The marker and circle use the geofence point, not the geocoded address, so the
                // two can differ.
                LatLng currLatLng = new LatLng(latitude, longitude);
                mLocationMarker.setPosition(currLatLng);
                mGeofenceCircle.setCenter(currLatLng);
                // Radius is floored at 5: a supplied 2 becomes 5 and 30 stays 30. The radial line
                // then reads the radius back from the circle.
                mGeofenceCircle.setRadius(Math.max(5, radius));
                establishRadialLine(currLatLng, mGeofenceCircle.getRadius());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, 17));
                mLocationMarker.showInfoWindow();
                // Set only after the UI is arranged, so an exception above leaves the previous
                // mode in place.
                mCurrentMode = BaseLocationPickerActivity.SelectMode.MODE_GEOFENCE;
            }catch (Exception e){

            }
        }
    }

    @Override
    protected boolean containsPrepopulatedData() {
        // Prepopulated data counts only in geofencing mode and with the intent flag set; the flag
        // alone is not enough.
        return mShouldGeofence &&
                (getIntent().getBooleanExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", false));
    }

    @Override
    protected void showNoAddressSelectedDialog(){
        // Asks whether to leave without an address: Yes clears the address and finishes, and No
        // has no listener attached.
        SimpleDialogFragment selectLocationMessageDialogFragment = new SimpleDialogFragment();
        selectLocationMessageDialogFragment.setTitle(getString(R.string.error_no_address_entered_title));
        selectLocationMessageDialogFragment.setMessage(getString(R.string.error_no_address_entered_desc));

        selectLocationMessageDialogFragment.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAddressAndFinish();
            }
        });
        selectLocationMessageDialogFragment.setNegativeButton(R.string.bttn_no, null);

        selectLocationMessageDialogFragment.show(getFragmentManager(), "NoAddressDialog");
    }

    /**
     * These getters give the layout and view ids this screen uses.
     */
    @Override
    public int getAddressSearchBarId(){
        return R.id.location_address;
    }

    @Override
    public int getContentViewId(){
        return R.layout.dialog_select_location;
    }
    @Override
    public int getMapFragmentId(){
        return R.id.mapview;
    }
    @Override
    public int getPointerHandId(){
        return R.id.hand;
    }
}
