/*
 * Drives a two-step map editor for a chatroom's place. onCreate builds the search bar, buttons,
 * popups and tour, while the map arrives through getMapAsync, whose callback installs the touch
 * and drag listeners and then calls prepopulate. changeMode is the single switch between
 * MODE_ADDRESS and MODE_GEOFENCE: it hides or shows the popups and overlays and swaps which map
 * listeners are active. Search submissions, map taps and the pinpoint button are geocoded on
 * background AsyncTasks and end in onGeocodeResults, which places the shared marker. The circle
 * and radial line are made once and handed to both map listeners, so dragging and touch-resizing
 * edit the very objects the result is read from.
 */
package com.jalmetor.mask.location.mapping;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.widgets.IgnorableTextWatcher;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FullScreenDialogActivity;
import com.jalmetor.mask.interfaces.OnViewDismissedListener;
import com.jalmetor.mask.location.MapUtil;
import com.jalmetor.mask.location.TouchableMapFragment;
import com.jalmetor.mask.location.guides.UpdateChatroomAddressTutorialFragment;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.objects.TempGeofence;
import com.jalmetor.mask.objects.TempGeofencedLocation;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.views.SuggestibleEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen map on which the creator of a chatroom moves its address and reshapes its geofence.
 * It opens on the TempGeofencedLocation given as EXTRA_PREPOPULATED_DATA. A new address comes
 * from the search bar, a tap on the map or the pinpoint button; the small popup at its marker
 * then leads to the geofence, whose circle is resized by touch and moved with the marker. Save
 * returns EXTRA_ADDRESS, EXTRA_LAT/LON, EXTRA_GEOFENCE_LAT/LON and EXTRA_RADIUS.
 */
public class UpdateChatroomAddressActivity extends FullScreenDialogActivity implements
    StartChatroomModifierPopupFragment.OnCreateLocationClickedListener,
    UpdateChatroomAddressPopupFragment.OnUpdateChatroomAddressCompletedListener, OnViewDismissedListener {

    /**
     * ADDRESS picks the spot, GEOFENCE sizes the circle around it.
     */
    public enum SelectMode {
        MODE_ADDRESS, MODE_GEOFENCE
    }

    /**
     * Set by closeTutorialCards; once true, the tour no longer opens by itself on resume.
     */
    private final String PREF_TOUR_SHOWN = "update_chatroom_address_tour_shown";

    InputMethodManager mInputManager;
    /**
     * Null until prepopulate's first changeMode, so that first call always applies a mode.
     */
    SelectMode mSelectMode;
    GoogleMap mMap;
    TempGeofencedLocation mPrepopulatedLocation;
    SuggestibleEditText mSearchField;
    View mClearSearchButton;
    IgnorableTextWatcher mTextWatcher;
    TextView mNegativeButton;
    TextView mPositiveButton;
    /**
     * Created on the first positionMarker and afterwards only hidden or moved; isMarkerVisible
     * tells whether an address is currently placed.
     */
    Marker mLocationMarker;
    MapUtil.MarkerDragListener mMarkerDragListener;
    /**
     * Also the source of the returned geofence centre and radius in setResultAndFinish.
     */
    Circle mGeofenceCircle;
    Polyline mRadialLine;
    /**
     * Attached as the map fragment's touch listener; it resizes the circle only while in
     * MODE_GEOFENCE.
     */
    MapUtil.MapTouchListener mCircleModifyListener;
    RelativeLayout mStartPopupContainer;
    StartChatroomModifierPopupFragment mStartPopupFragment;
    RelativeLayout mUpdatePopupContainer;
    UpdateChatroomAddressPopupFragment mUpdatePopupFragment;
    View mInstructionsOverlay;
    View mHelpButton;
    View mPinpointButton;
    View mSearchFieldToolTip;
    View mPinpointToolTip;
    View mTutorialContainer;
    UpdateChatroomAddressTutorialFragment mTutorialFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent background, full-screen window.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Must be present, since prepopulate reads its fields directly.
        mPrepopulatedLocation = getIntent().getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");

        configureMapView();
        configureSearch();
        configureButtons();
        // prepopulate relies on the popup fragments made here, since it sets the start popup's
        // label and positionGeofence updates the update popup.
        initPopups();
        configureTutorial();
    }

    private void configureMapView() {
        final TouchableMapFragment mapFragment = (TouchableMapFragment) getFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(map -> {
            mMap = map;
            mMap.setIndoorEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);

            // Both listeners take mMap, so they can be built only once the map has arrived.
            configureMapListeners();
            mapFragment.setOnTouchListener(mCircleModifyListener);

            // Placing the marker and circle needs the map, so this waits for the callback.
            prepopulate();
        });
    }

    private void configureMapListeners() {
        mMarkerDragListener = new MapUtil.MarkerDragListener(mMap) {
            @Override
            public void onMarkerDrag(Marker marker) {
                super.onMarkerDrag(marker);
                // Keeps the popups over the marker while it moves.
                positionVisiblePopupFragments();
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                super.onMarkerDragEnd(marker);
                // Refreshes the geofence popup's radius readout from the circle once the drag
                // ends.
                mUpdatePopupFragment.updateRadius(mGeofenceCircle.getRadius());
                positionVisiblePopupFragments();
            }
        };

        mCircleModifyListener = new MapUtil.MapTouchListener(mMap) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The circle is resized only in MODE_GEOFENCE; otherwise the map pans and zooms.
                boolean consume = mSelectMode == SelectMode.MODE_GEOFENCE && super.onTouch(v, event);
                // Popups reposition on every touch, whether or not the circle consumed it;
                // returning false lets the map pan and zoom.
                positionVisiblePopupFragments();
                return consume;
            }

            @Override
            public void onActionMove(MotionEvent event) {
                super.onActionMove(event);
                // The popup's radius readout follows each move of the resize gesture.
                mUpdatePopupFragment.updateRadius(mGeofenceCircle.getRadius());
            }
        };
        // The same bounds as for a new chatroom.
        mCircleModifyListener.setMinimumRadius(UpdateChatroomAddressPopupFragment.DEFAULT_GEOFENCE_RADIUS_IN_METERS);
        mCircleModifyListener.setMaximumRadius(150.0);
        mMarkerDragListener.setMapTouchListener(mCircleModifyListener);

        // Popups follow the marker when the camera moves.
        mMap.setOnCameraChangeListener(position -> positionVisiblePopupFragments());
    }

    /**
     * Opens on the chatroom's address and geofence, in MODE_GEOFENCE.
     */
    private void prepopulate() {
        LatLng position = new LatLng(mPrepopulatedLocation.mLatitude, mPrepopulatedLocation.mLongitude);

        // Camera failures are swallowed, as in the other map screens.
        try {
            MapsInitializer.initialize(this);
            // moveCamera jumps straight to zoom 17 on the stored address, unlike the animated move
            // of the pinpoint button.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
        } catch (Exception e) {}

        // The small popup at a new address leads on to its geofence.
        mStartPopupFragment.setLabel(getString(R.string.bttn_next_lower));

        // Goes through updateSearchField so the watcher skips the change instead of clearing the
        // map.
        updateSearchField(mPrepopulatedLocation.mAddress);
        positionMarker(position);
        // The marker must be placed first, because entering MODE_GEOFENCE puts the default circle
        // at mLocationMarker.
        changeMode(SelectMode.MODE_GEOFENCE);

        // The stored geofence replaces the default one that MODE_GEOFENCE put on the marker.
        TempGeofence geofence = mPrepopulatedLocation.mTempGeofence;
        if (geofence != null) {
            // Without a stored geofence the default circle around the marker stays.
            positionGeofence(new LatLng(geofence.getLatitude(), geofence.getLongitude()), geofence.getRadius());
        }
    }

    private void configureSearch() {
        mSearchField = (SuggestibleEditText) findViewById(R.id.location_address);
        mClearSearchButton = findViewById(R.id.bttn_clear_search);
        mClearSearchButton.setOnClickListener(this::onSearchBarXClicked);

        // Addresses are geocoded here, so the field offers no suggestions.
        mSearchField.enableDropdownOnTextChange(false);
        mSearchField.addTextChangedListener(mTextWatcher = new IgnorableTextWatcher() {
            @Override
            protected void onTextChangeNotIgnored(CharSequence s, int start, int before, int count) {
                // Typing discards the marker, geofence and popups, and returns to address
                // selection.
                updateClearSearchButtonVisibility();
                // clearMap hides marker, overlays and popups; changeMode then removes the drag
                // listener and restores map-tap selection.
                clearMap();
                changeMode(SelectMode.MODE_ADDRESS);
            }
        });
        mSearchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NONE) {
                // A null event comes from the soft keyboard; a hardware Enter acts on key down.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    mInputManager.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                    // Geocodes the submitted text in the background; the result arrives in
                    // onGeocodeResults.
                    geocodeAndVerify(mSearchField.getText());
                }
            }
            // The action is not consumed, so the editor's default handling still runs.
            return false;
        });
        // Off until onResume, so restoring the saved text does not clear the map.
        mTextWatcher.enableTextChangeIgnore(false);
    }

    private void configureButtons() {
        mNegativeButton = (TextView) findViewById(R.id.bttn_negative);
        mPositiveButton = (TextView) findViewById(R.id.bttn_positive);
        mNegativeButton.setOnClickListener(this::onNegativeClicked);
        mPositiveButton.setOnClickListener(this::onPositiveClicked);
    }

    /**
     * The popups go into their containers; after recreation they come back from the saved state.
     */
    private void initPopups() {
        mStartPopupContainer = (RelativeLayout) findViewById(R.id.start_create_popup_container);
        mUpdatePopupContainer = (RelativeLayout) findViewById(R.id.update_chatroom_address_container);

        // After recreation the framework brings the fragments back, so they are found by container
        // id; only when the start popup is missing are both made anew.
        mStartPopupFragment = (StartChatroomModifierPopupFragment) getFragmentManager()
            .findFragmentById(R.id.start_create_popup_container);
        mUpdatePopupFragment = (UpdateChatroomAddressPopupFragment) getFragmentManager()
            .findFragmentById(R.id.update_chatroom_address_container);

        if (mStartPopupFragment == null) {
            mStartPopupFragment = new StartChatroomModifierPopupFragment();
            mUpdatePopupFragment = new UpdateChatroomAddressPopupFragment();
            // Both start hidden; showPopupFragment reveals them once a marker is placed.
            getFragmentManager().beginTransaction()
                .add(R.id.start_create_popup_container, mStartPopupFragment)
                .hide(mStartPopupFragment)
                .add(R.id.update_chatroom_address_container, mUpdatePopupFragment)
                .hide(mUpdatePopupFragment)
                .commit();
        }
    }

    private void configureTutorial() {
        mInstructionsOverlay = findViewById(R.id.instructions_overlay);
        mPinpointButton = findViewById(R.id.pinpoint_container);
        mHelpButton = findViewById(R.id.help_container);
        mTutorialContainer = findViewById(R.id.tutorial);
        mSearchFieldToolTip = findViewById(R.id.searchbar_tooltip);
        mPinpointToolTip = findViewById(R.id.pinpoint_tooltip);

        mPinpointButton.setOnClickListener(this::onPinpointClicked);
        mHelpButton.setOnClickListener(this::onHelpClicked);

        // The framework brings an open tour back after recreation.
        mTutorialFragment = (UpdateChatroomAddressTutorialFragment) getFragmentManager().findFragmentById(R.id.tutorial);
        if (mTutorialFragment != null) {
            mTutorialContainer.setVisibility(View.VISIBLE);
            mHelpButton.setVisibility(View.INVISIBLE);
            mPinpointButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTextWatcher.enableTextChangeIgnore(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTextWatcher.enableTextChangeIgnore(true);
        // The tour can open on each resume until PREF_TOUR_SHOWN is set.
        launchTutorialCardsIfNeeded();
    }

    /**
     * Re-entering the current mode does nothing.
     */
    public void changeMode(SelectMode newMode) {
        // mSelectMode is assigned after modifyUIforMode, so during the switch it still holds the
        // old mode.
        if (mSelectMode != newMode) {
            modifyUIforMode(newMode);
            mSelectMode = newMode;
        }
    }

    /**
     * MODE_GEOFENCE needs a marker, around which it puts a default-sized circle.
     */
    private void modifyUIforMode(SelectMode newMode) {
        switch (newMode) {
            case MODE_ADDRESS:
                hidePopupFragment(mUpdatePopupFragment);
                removeOverlays();
                mPositiveButton.setText(R.string.bttn_next_lower);
                break;
            case MODE_GEOFENCE:
                hidePopupFragment(mStartPopupFragment);
                // Each entry into this mode resets the circle to the marker with the default
                // radius, replacing any resized one; a marker must already exist.
                positionGeofence(mLocationMarker.getPosition(), UpdateChatroomAddressPopupFragment.DEFAULT_GEOFENCE_RADIUS_IN_METERS);
                showPopupFragment(mUpdatePopupFragment);
                mPositiveButton.setText(R.string.bttn_save);
                break;
        }

        // The marker is dragged only with its geofence; the map picks addresses only in
        // MODE_ADDRESS.
        if (isMarkerVisible()) {
            mLocationMarker.setDraggable(newMode == SelectMode.MODE_GEOFENCE);
        }
        // Passing null removes the listener, so map taps choose addresses only in MODE_ADDRESS.
        mMap.setOnMapClickListener(newMode == SelectMode.MODE_ADDRESS ? mLocationViaClickListener : null);
        mMap.setOnMarkerDragListener(newMode == SelectMode.MODE_GEOFENCE ? mMarkerDragListener : null);
    }

    private GoogleMap.OnMapClickListener mLocationViaClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap arriving while the activity is going away is ignored.
            if (!ActivityUtil.isActivityPresent(UpdateChatroomAddressActivity.this)) {
                return;
            }

            // The old popup hides while the new spot is looked up; verifyAddressAndPositionMarker
            // shows it again on success.
            hidePopupFragment(mStartPopupFragment);
            reverseGeocodeAndVerify(latLng);
        }
    };

    /**
     * Only the first result is used. No result, or one that formats to nothing, shows a toast.
     */
    private void verifyAddressAndPositionMarker(List<Address> results) {
        // For example, a first result whose addressToString is empty is treated the same as no
        // result.
        if (results == null || results.isEmpty() || TextUtils.isEmpty(Util.addressToString(results.get(0)))) {
            Toast.makeText(this, R.string.error_no_retrievable_address, Toast.LENGTH_LONG).show();
            return;
        }

        updateSearchField(Util.addressToString(results.get(0)));
        // The marker goes to the geocoded coordinates, which can differ slightly from the tapped
        // point.
        positionMarker(new LatLng(results.get(0).getLatitude(), results.get(0).getLongitude()));

        mStartPopupFragment.showHereLabelWhenAppropriate(mLocationMarker.getPosition());
        showPopupFragment(mStartPopupFragment);
    }

    private void updateSearchField(String address) {
        // A programmatic change is not typing, so the watcher skips it.
        mTextWatcher.incrementTextChangeIgnore();
        mSearchField.setText(address, true);
        updateClearSearchButtonVisibility();
        // Puts the cursor at the end of the new text.
        mSearchField.setSelection(mSearchField.length());
        mInputManager.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
    }

    private void updateClearSearchButtonVisibility() {
        mClearSearchButton.setVisibility(mSearchField.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void onSearchBarXClicked(View v) {
        // Unlike updateSearchField, this does not mark the change as ignored, so the watcher
        // treats it like typing.
        mSearchField.setText("");
        mInputManager.showSoftInput(mSearchField, 0);
    }

    /**
     * A null result means the geocoder failed (server-down toast); an empty one finds nothing.
     */
    private void geocodeAndVerify(CharSequence address) {
        // The lookup runs on a background thread, and onPostExecute hands the results back on the
        // main thread.
        new AsyncTask<String, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(String... params) {
                List<Address> results = null;
                try {
                    results = new Geocoder(UpdateChatroomAddressActivity.this).getFromLocationName(params[0], 1);
                    // A null answer becomes an empty list, so null reaches onGeocodeResults only
                    // after an IOException.
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                } catch (IOException e) {}
                return results;
            }

            @Override
            protected void onPostExecute(List<Address> results) {
                onGeocodeResults(results);
            }
        }.execute(address.toString());
    }

    private void reverseGeocodeAndVerify(LatLng locationToGeocode) {
        // Same flow as geocodeAndVerify, but from coordinates, asking for at most one address.
        new AsyncTask<LatLng, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(LatLng... params) {
                List<Address> results = null;
                try {
                    results = new Geocoder(UpdateChatroomAddressActivity.this).getFromLocation(params[0].latitude,
                        params[0].longitude, 1);
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                } catch (IOException e) {}
                return results;
            }

            @Override
            protected void onPostExecute(List<Address> results) {
                onGeocodeResults(results);
            }
        }.execute(locationToGeocode);
    }

    private void onGeocodeResults(List<Address> results) {
        // Results can arrive after the screen has closed; they are then dropped.
        if (!ActivityUtil.isActivityPresent(this)) {
            return;
        }

        if (results == null) {
            Toast.makeText(this, R.string.error_server_down_geocoding, Toast.LENGTH_LONG).show();
        } else {
            verifyAddressAndPositionMarker(results);
        }
    }

    /**
     * One marker is made and reused.
     */
    private void positionMarker(LatLng position) {
        if (mLocationMarker == null) {
            mLocationMarker = mMap.addMarker(new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_drop_pin)));
        } else {
            mLocationMarker.setPosition(position);
        }
        // Makes the marker visible again after clearMap hid it.
        mLocationMarker.setVisible(true);
    }

    /**
     * One circle and one radial line are made and shared with both map listeners.
     */
    private void positionGeofence(LatLng center, double geofenceRadius) {
        if (mGeofenceCircle == null) {
            // The listeners receive the circle only when it is created, since the same object is
            // reused afterwards.
            mGeofenceCircle = mMap.addCircle(new CircleOptions().center(center)
                .radius(geofenceRadius)
                .strokeWidth(5)
                .strokeColor(Color.parseColor("#3399ff")));

            mCircleModifyListener.setGeofence(mGeofenceCircle);
            mMarkerDragListener.setGeofence(mGeofenceCircle);
        } else {
            mGeofenceCircle.setCenter(center);
            mGeofenceCircle.setRadius(geofenceRadius);
        }
        mGeofenceCircle.setVisible(true);

        if (mRadialLine == null) {
            mRadialLine = mMap.addPolyline(new PolylineOptions().width(5).color(Color.parseColor("#3399ff")));

            mCircleModifyListener.setRadialLine(mRadialLine);
            mMarkerDragListener.setRadialLine(mRadialLine);
        }
        // The radial line is redrawn from the radius just set on the circle.
        MapUtil.establishRadialLine(mRadialLine, center, mGeofenceCircle.getRadius());
        mRadialLine.setVisible(true);

        // Keeps the geofence popup's readout in step with the circle.
        mUpdatePopupFragment.updateRadius(geofenceRadius);
    }

    private boolean isMarkerVisible() {
        return mLocationMarker != null && mLocationMarker.isVisible();
    }

    private void removeOverlays() {
        if (mGeofenceCircle != null) {
            mGeofenceCircle.setVisible(false);
        }
        if (mRadialLine != null) {
            mRadialLine.setVisible(false);
        }
    }

    /**
     * Hides rather than removes, so positionMarker and positionGeofence can reuse the same map
     * objects.
     */
    private void clearMap() {
        hidePopupFragment(mStartPopupFragment);
        hidePopupFragment(mUpdatePopupFragment);
        removeOverlays();
        if (mLocationMarker != null) {
            mLocationMarker.setVisible(false);
        }
    }

    private void hidePopupFragment(Fragment fragment) {
        if (!fragment.isHidden()) {
            getFragmentManager().beginTransaction().hide(fragment).commit();
            // Running pending transactions now makes isHidden reflect the change at once for the
            // checks and positioning that follow.
            getFragmentManager().executePendingTransactions();
        }
    }

    private void showPopupFragment(Fragment fragment) {
        hideInstructionsOverlayIfVisible();
        if (fragment.isHidden()) {
            getFragmentManager().beginTransaction().show(fragment).commit();
            getFragmentManager().executePendingTransactions();
        }
        // Placed once laid out, when the popup has its size.
        fragment.getView().post(this::positionVisiblePopupFragments);
    }

    private void positionVisiblePopupFragments() {
        // Without a visible marker the popups have nothing to anchor to.
        if (isMarkerVisible()) {
            positionPopupFragment(mStartPopupFragment, mStartPopupContainer);
            positionPopupFragment(mUpdatePopupFragment, mUpdatePopupContainer);
        }
    }

    /**
     * Centres a shown popup 38 dp above the marker, with its bottom edge there.
     */
    private void positionPopupFragment(Fragment fragment, RelativeLayout container) {
        if (fragment.isHidden()) {
            return;
        }
        Point point = mMap.getProjection().toScreenLocation(mLocationMarker.getPosition());
        point.y -= Util.dpToPixel(this, 38);

        // For example, a marker at x = 500 px with a 200 px wide popup puts the popup's left edge
        // at 400 px.
        container.offsetLeftAndRightToPosition(point.x - (fragment.getView().getWidth() / 2));
        // Subtracting the popup height puts its bottom edge on the raised point.
        container.offsetTopAndBottomToPosition(point.y - fragment.getView().getHeight());
    }

    private void hideInstructionsOverlayIfVisible() {
        if (mInstructionsOverlay.isShown()) {
            mInstructionsOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the address to where the device is.
     */
    public void onPinpointClicked(View v) {
        // Null when no location is known yet, which shows a toast and changes nothing.
        Location location = LocationUpdater.getInstance().getCurrentLocation();
        if (location == null) {
            Toast.makeText(this, R.string.error_cannot_retrieve_current_location, Toast.LENGTH_LONG).show();
            return;
        }

        // The old marker, circle and popups go first; the reverse geocode then places the new
        // address.
        clearMap();
        changeMode(SelectMode.MODE_ADDRESS);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The camera animates over 150 ms while the lookup runs.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), 150, null);
        reverseGeocodeAndVerify(latLng);
    }

    public void onHelpClicked(View v) {
        launchTutorialCards();
    }

    /**
     * In MODE_ADDRESS a placed marker moves on to its geofence; in MODE_GEOFENCE the result is
     * returned.
     */
    public void onPositiveClicked(View v) {
        if (mSelectMode == SelectMode.MODE_GEOFENCE) {
            setResultAndFinish();
        } else if (isMarkerVisible()) {
            changeMode(SelectMode.MODE_GEOFENCE);
        } else {
            Toast.makeText(this, R.string.error_no_retrievable_address, Toast.LENGTH_LONG).show();
        }
    }

    public void onNegativeClicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The address is the search text at the marker; the geofence is the circle.
     */
    private void setResultAndFinish() {
        // The marker and circle centres differ when a stored geofence was not centred on the
        // address.
        LatLng position = mLocationMarker.getPosition();
        LatLng geofenceCenter = mGeofenceCircle.getCenter();

        setResult(RESULT_OK, new Intent()
            .putExtra("com.jalmetor.EXTRA_ADDRESS", mSearchField.getText().toString().trim())
            .putExtra("com.jalmetor.EXTRA_LAT", position.latitude)
            .putExtra("com.jalmetor.EXTRA_LON", position.longitude)
            .putExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", geofenceCenter.latitude)
            .putExtra("com.jalmetor.EXTRA_GEOFENCE_LON", geofenceCenter.longitude)
            .putExtra("com.jalmetor.EXTRA_RADIUS", mGeofenceCircle.getRadius()));
        finish();
    }

    @Override
    public void onContentClicked() {
        // Called through the start popup's listener; it leads to the geofence step, which needs
        // the marker placed.
        changeMode(SelectMode.MODE_GEOFENCE);
    }

    /**
     * Closing the geofence popup goes back to the address, with its small popup.
     */
    @Override
    public void onExitClicked() {
        changeMode(SelectMode.MODE_ADDRESS);
        if (isMarkerVisible()) {
            showPopupFragment(mStartPopupFragment);
        }
    }

    /**
     * The tour opens by itself until it has been closed once.
     */
    private void launchTutorialCardsIfNeeded() {
        // A tour restored in configureTutorial is not added a second time.
        if (mTutorialFragment == null && !Application.get().getPreferences().getBoolean(PREF_TOUR_SHOWN, false)) {
            launchTutorialCards();
        }
    }

    private void launchTutorialCards() {
        if (mTutorialFragment == null) {
            mTutorialFragment = new UpdateChatroomAddressTutorialFragment();
        }

        // The isAdded check keeps repeated help taps from adding the tour twice.
        if (!mTutorialFragment.isAdded()) {
            getFragmentManager().beginTransaction().add(R.id.tutorial, mTutorialFragment).commit();
            mTutorialContainer.setVisibility(View.VISIBLE);
            mHelpButton.setVisibility(View.INVISIBLE);
            mPinpointButton.setVisibility(View.INVISIBLE);
        }
    }

    private void closeTutorialCards() {
        // Both dismissing and cancelling mark the tour as shown, so it no longer opens by itself.
        Application.get().getPreferences().edit().putBoolean(PREF_TOUR_SHOWN, true).apply();
        getFragmentManager().beginTransaction().remove(mTutorialFragment).commit();
        mTutorialFragment = null;
        mTutorialContainer.setVisibility(View.INVISIBLE);
        mHelpButton.setVisibility(View.VISIBLE);
        mPinpointButton.setVisibility(View.VISIBLE);
    }

    /**
     * After the tour, the search bar's tooltip shows for 2 s, then the pinpoint button's.
     */
    @Override
    public void onViewDismissed() {
        closeTutorialCards();
        temporarilyShowTooltip(mSearchFieldToolTip, () -> temporarilyShowTooltip(mPinpointToolTip, null));
    }

    @Override
    public void onViewCancelled() {
        // Cancelling closes the tour without the tooltips that dismissing shows.
        closeTutorialCards();
    }

    private void temporarilyShowTooltip(final View tooltip, final Runnable next) {
        tooltip.setVisibility(View.VISIBLE);
        // Each tooltip hides after 2000 ms and then starts the next one, if given.
        tooltip.postDelayed(() -> {
            tooltip.setVisibility(View.INVISIBLE);
            if (next != null) {
                next.run();
            }
        }, 2000);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.update_chatroom_address;
    }
}
