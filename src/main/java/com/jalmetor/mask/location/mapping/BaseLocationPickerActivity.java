/*
 * Lets the user choose a location on a Google map, either by tapping the map or by typing a place
 * into the search field, and then optionally draw a circular geofence around it before handing the
 * choice back in the launching intent's extras. onCreate wires the search field and asks for the
 * map asynchronously; once the map is ready, taps are reverse geocoded into mAddress and the
 * marker is placed. The Next and Cancel handlers drive a small mode machine. verifyInput confirms
 * or re-geocodes the typed text, changeMode and modifyUIforMode swap overlays and listeners
 * between address and geofence modes, and setResultAndFinish writes the address, venue or geofence
 * data. In geofence mode a touch listener on the map fragment and a marker drag listener share the
 * marker, circle and radial line, resizing and moving them together. Subclasses supply layout ids,
 * button setup and optional prepopulated data.
 */
package com.jalmetor.mask.location.mapping;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.PointerHand;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FullScreenDialogActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.location.TouchableMapFragment;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.views.SuggestibleEditText;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseLocationPickerActivity extends FullScreenDialogActivity {
    /**
     * Used as meters per degree of latitude. establishRadialLine divides by it, and by it times
     * cos(latitude) for longitude, to turn meter offsets into degree offsets.
     */
    protected final int METERS_TO_DEGREE_RATIO = 111111;
    /**
     * Lower bound on the circle radius for every touch-driven resize, both on the initial down
     * event and while moving.
     */
    protected final int MIN_RADIUS_METERS = 5;
    /**
     * Radius given to the circle only when geofence mode first creates it; later entries keep
     * whatever radius the circle already has.
     */
    protected final int DEFAULT_RADIUS_METERS = 50;
    /**
     * Duration in milliseconds of the camera animations after a geofence mode change or a marker
     * drop.
     */
    protected final int TIME_ANIMATE_CAMERA = 500;

    /**
     * MODE_ADDRESS picks the point and MODE_GEOFENCE edits the circle; MODE_NONE only relabels the
     * buttons in modifyUIforMode.
     */
    public enum SelectMode {
        MODE_NONE, MODE_ADDRESS, MODE_GEOFENCE
    }

    /**
     * Read from the intent and true when absent. When set, Next in address mode leads to geofence
     * mode, and the result carries the geofence extras.
     */
    boolean mShouldGeofence;

    /**
     * Null until the map fragment's async callback runs. modifyUIforMode and the touch listeners
     * dereference it, so mode changes need the map to be ready.
     */
    GoogleMap mMap;

    SuggestibleEditText mSearchField;
    View mClearSearchButton;
    /**
     * Geocoder results, requested with a limit of one, so element 0 is the current address. Each
     * map tap or re-lookup in verifyInput replaces the whole list.
     */
    List<Address> mAddress;

    /**
     * Created on the first switch to geofence mode and reused after that; its center and radius
     * are what the result reports.
     */
    Circle mGeofenceCircle;
    Polyline mRadialLine;

    /**
     * Added by the first map tap or the first geofence entry, whichever comes first, and only
     * repositioned afterwards.
     */
    Marker mLocationMarker;

    SelectMode mCurrentMode;
    TextView mNegativeButton;
    TextView mPositiveButton;
    /**
     * Used here only as a view to post the delayed info-window runnable.
     */
    PointerHand mPointerHand;

    /**
     * Chooses in getAddressString between the short locality/region label from abstractAddress and
     * the full Util.addressToString form.
     */
    boolean mShouldAbstractAddresses;

    long mEntityId;

    /**
     * Selected venue. While the field text still matches its formatted string, the venue's own
     * coordinates and address take precedence over the geocoded ones; a successful map-tap geocode
     * clears it.
     */
    TempEntity mVenueEntity;

    /**
     * Reads the intent options, then sets up search, map, buttons and subclass extras in that
     * order. The map part completes later in its own callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get user's entity id.
        mEntityId = AccountManager.getInstance().getEntityId();

        //Initial Mode is the address view
        mCurrentMode = SelectMode.MODE_ADDRESS;

        Intent intent = getIntent();

        // Extract if we should abstract geocoded addresses.
        mShouldAbstractAddresses = intent.getBooleanExtra("com.jalmetor.EXTRA_ABSTRACT_ADDRESS", false);
        mShouldGeofence = intent.getBooleanExtra("com.jalmetor.EXTRA_SHOULD_GEOFENCE", true);

        // A missing extra yields -1, so only a positive value caps the radius; otherwise the touch
        // listener keeps its unbounded default.
        float maxRadiusMeters = intent.getFloatExtra("com.jalmetor.EXTRA_MAXIMUM_RADIUS", -1);

        if (maxRadiusMeters > 0) {
            setMaximumRadius(intent.getFloatExtra("com.jalmetor.EXTRA_MAXIMUM_RADIUS", -1));
        }

        mPointerHand = (PointerHand) this.findViewById(getPointerHandId());

        // mSearchField has to exist before any map tap can write into it; the map itself arrives
        // later through the async callback.
        initSearch(savedInstanceState);
        initMapView();

        configureButtons();
        initRemaining();
    }

    /**
     * Binds the search field and its clear button, then puts back the text that
     * onSaveInstanceState stored.
     */
    public void initSearch(Bundle savedInstanceState) {
        mClearSearchButton = findViewById(R.id.bttn_clear_search);
        mSearchField = (SuggestibleEditText) findViewById(getAddressSearchBarId());

        mSearchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Update clear search button visibility.
                updateClearSearchButtonVisibility();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent k) {
                // Next, Done and no-action IME keys all close the keyboard. A null KeyEvent covers
                // actions sent by the IME itself, and for a hardware key only the down half of the
                // press acts.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NONE) {
                    if (k == null || k.getAction() == KeyEvent.ACTION_DOWN) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                    }
                }
                // Returning false leaves the action unconsumed, so the widget's default handling
                // still runs.
                return false;
            }
        });

        // Set text if there is a saved instance state.
        if (savedInstanceState != null) {
            mSearchField.setText(savedInstanceState.getString("current_search"));
            updateClearSearchButtonVisibility();
        }
    }

    /**
     * Asks for the map only while mMap is null. The callback stores the map, sets up the UI,
     * positions the camera and installs the address-mode listeners.
     */
    protected void initMapView() {
        // Initialize map view.
        TouchableMapFragment mapFragment = (TouchableMapFragment) getFragmentManager()
                .findFragmentById(getMapFragmentId());

        if (mMap == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.setIndoorEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    mMap.setInfoWindowAdapter(new RadiusInfoWindowAdapter());

                    // Initialize locations.
                    LatLng latLng;
                    int zoom;

                    // NaN marks a missing extra. Double.equals treats NaN as equal to NaN, so the
                    // check below detects coordinates that were not passed in.
                    Double lat = getIntent().getDoubleExtra("com.jalmetor.EXTRA_LAT", Double.NaN);
                    Double lon = getIntent().getDoubleExtra("com.jalmetor.EXTRA_LON", Double.NaN);

                    // If there is a passing in lat and lon location, put the map below that.
                    if (!lat.equals(Double.NaN) && !lon.equals(Double.NaN)) {
                        latLng = new LatLng(getIntent().getDoubleExtra("com.jalmetor.EXTRA_LAT", Double.NaN),
                                getIntent().getDoubleExtra("com.jalmetor.EXTRA_LON", Double.NaN));
                        zoom = 19;
                    } else {
                        // Get current location and put the cursor on the map below that.
                        Location currentLocation = LocationUpdater.getInstance().getCurrentLocation();

                        // Check if we have a valid location else default to USA.
                        latLng = new LatLng(currentLocation == null ? 39.50 : currentLocation.getLatitude(), currentLocation == null ? -98.35 : currentLocation.getLongitude());
                        // With no known location the map opens on a fixed, wide view at zoom 4;
                        // the other two cases zoom to 19.
                        zoom = currentLocation == null ? 4 : 19;
                    }

                    // If initialization or the camera move throws, the exception is dropped and
                    // the listeners below are still installed.
                    try {
                        MapsInitializer.initialize(BaseLocationPickerActivity.this);

                        // Move the map to focus on the user's current location or
                        // the passed lat/lon.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
                    } catch (Exception e) {
                    }

                    // Map on click listener for locations.
                    mMap.setOnMapClickListener(mLocationViaClickListener);

                    // Initialize the listener for the markers.
                    mMap.setOnMarkerClickListener(mMarkerClickListener);

                    // Prepopulation runs only after mMap and both listeners are set.
                    if (containsPrepopulatedData()) {
                        prepopulate();
                    }
                }
            });
        }
    }

    /**
     * Stores the search text under the key that initSearch reads back when the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state of search terms.
        outState.putString("current_search", mSearchField.getText().toString());
    }

    private void updateClearSearchButtonVisibility() {
        // GONE rather than INVISIBLE, so the button takes up no layout space while the field is
        // empty.
        mClearSearchButton.setVisibility(mSearchField.length() == 0 ? View.GONE : View.VISIBLE);
    }

    // Listener which reverse geocodes a clicked map point into the mAddress list.
    private GoogleMap.OnMapClickListener mLocationViaClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // Taps that arrive after the activity has gone away are ignored.
            if (!ActivityUtil.isActivityPresent(BaseLocationPickerActivity.this)) {
                return;
            }

            try {
                // Geocoder runs synchronously here. A null or empty result only shows a toast but
                // still replaces mAddress, so a later Next geocodes from the typed text instead.
                mAddress = new Geocoder(BaseLocationPickerActivity.this).getFromLocation(latLng.latitude, latLng.longitude, 1);

                if (mAddress == null || mAddress.isEmpty()) {
                    Toast.makeText(BaseLocationPickerActivity.this, R.string.error_no_retrievable_address, Toast.LENGTH_LONG).show();
                } else {
                    // Update the search field.
                    mSearchField.setText(getAddressString());
                    // Moves the cursor to the end of the new text.
                    mSearchField.setSelection(mSearchField.length());

                    // Place the marker at the clicked location.
                    if (mLocationMarker == null) {
                        mLocationMarker = mMap.addMarker(new MarkerOptions().position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_drop_pin)));
                    } else {
                        mLocationMarker.setPosition(latLng);
                    }
                }

                // Clear the selected venue.
                mVenueEntity = null;
            } catch (Exception ex) {
                // Any geocoder failure, such as an IOException with no network, lands here, and
                // mVenueEntity is then left as it was.
                Toast.makeText(BaseLocationPickerActivity.this, R.string.error_server_down_geocoding, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Returning true also stops a marker tap from showing or hiding the radius info window, which
     * this class controls itself.
     */
    private GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Consume marker clicks so the map's default handling doesn't run.
            return true;
        }
    };

    /**
     * Renders the marker's info window from one inflated layout that is reused on every call,
     * showing the circle radius in feet or miles. It reads mGeofenceCircle, so it only works once
     * geofence mode has created the circle.
     */
    class RadiusInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        View mInfoWindow;

        @Override
        public View getInfoWindow(Marker marker) {
            if (mInfoWindow == null) {
                mInfoWindow = View.inflate(BaseLocationPickerActivity.this, R.layout.map_info_window_black, null);
            }

            TextView textView = ((TextView) mInfoWindow.findViewById(R.id.content));

            String metersString = metricToEnglish(mGeofenceCircle.getRadius());

            SpannableString spannableString = new SpannableString(metersString);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#3399ff"));

            // Only the first character gets the color span, which uses the same color string as
            // the circle's stroke.
            spannableString.setSpan(foregroundColorSpan, 0, 1, 0);
            textView.setText(spannableString);

            return mInfoWindow;
        }

        /**
         * Converts meters to feet, switches to miles at 5280 feet, and rounds to whole units. For
         * example, 50 m is about 164.04 ft and shows as 164 feet, while 2000 m is about 6561.7 ft,
         * or 1.24 miles, and shows as 1.
         */
        private String metricToEnglish(double meters) {
            double feet = meters * 3.28084f;

            int dimension = 0;

            if (feet < 5280) {
                dimension = R.string.r_value_feet;
            } else if (feet >= 5280) {
                feet = (feet / 5280);
                dimension = R.string.r_value_miles;
            }

            // Format number.
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);

            // The unit string resource gets the rounded number as its single format argument.
            return getString(dimension, numberFormat.format(feet));
        }

        @Override
        public View getInfoContents(Marker m) {
            // Not used for content here, because getInfoWindow always returns a view.
            return null;
        }
    }

    /**
     * Installed on the map fragment only in geofence mode. The marker drag listener also reads and
     * writes its mDownRadius and mMoveCircle.
     */
    MapTouchListener mCircleModifyListener = new MapTouchListener();

    /**
     * Turns a finger drag that starts inside the circle into radius changes, using the ground
     * distance from the circle's center to the touch point as the radius.
     */
    private class MapTouchListener implements View.OnTouchListener {
        boolean mMoveCircle = false;
        /**
         * Effectively unbounded until setMaximumRadius is called, and only the move handler
         * applies it.
         */
        double mMaxRadius = Float.MAX_VALUE;
        double mDownRadius;

        public void setMaximumRadius(float maximumRadius) {
            mMaxRadius = maximumRadius;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                // A touch inside the circle starts a resize and snaps the radius to the finger's
                // distance from the center, but no lower than MIN_RADIUS_METERS. The radius before that is kept in mDownRadius so a
                // marker drag can restore it. Returning false lets the map and marker still get
                // the down event.
                case MotionEvent.ACTION_DOWN: {
                    mDownRadius = mGeofenceCircle.getRadius();

                    LatLng mapPoint = mMap.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY()));
                    float distances[] = new float[1];

                    Location.distanceBetween(mGeofenceCircle.getCenter().latitude, mGeofenceCircle.getCenter().longitude, mapPoint.latitude, mapPoint.longitude, distances);

                    if (distances[0] <= mGeofenceCircle.getRadius()) {
                        mMoveCircle = true;
                        mLocationMarker.hideInfoWindow();
                        // The down-event snap is not capped by mMaxRadius, since a touch inside
                        // the circle cannot exceed the current radius. A tap 3 m from the center
                        // sets the radius to 5.
                        float radius = Math.max(distances[0], MIN_RADIUS_METERS);
                        mGeofenceCircle.setRadius(radius);
                        establishRadialLine(mGeofenceCircle.getCenter(), radius);
                    }

                    return false;
                }

                // The info window reappears 300 ms after any lift or cancel, whether or not a resize
                // happened.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    mMoveCircle = false;
                    mPointerHand.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLocationMarker.showInfoWindow();
                        }
                    }, 300);
                    return false;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (mMoveCircle) {
                        LatLng mapPoint = mMap.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY()));
                        float distances[] = new float[1];

                        Location.distanceBetween(mGeofenceCircle.getCenter().latitude, mGeofenceCircle.getCenter().longitude, mapPoint.latitude, mapPoint.longitude, distances);
                        // Clamps to at most mMaxRadius, then to at least MIN_RADIUS_METERS. With a
                        // 100 m cap, a finger 250 m out gives 100, and one 2 m out gives 5.
                        float radius = (float) Math.max(Math.min(distances[0], mMaxRadius), MIN_RADIUS_METERS);

                        mGeofenceCircle.setRadius(radius);
                        establishRadialLine(mGeofenceCircle.getCenter(), radius);
                    }

                    // Returns true only during a resize, marking the move as handled; all other
                    // moves pass through.
                    return mMoveCircle;
                }

                default:
                    return false;
            }
        }
    }

    /**
     * Moves the whole geofence with the marker. The circle and radial line are hidden during the
     * drag and rebuilt around the drop point.
     */
    private GoogleMap.OnMarkerDragListener mMarkerDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
            mGeofenceCircle.setVisible(false);
            // The long press that starts a drag begins with an ACTION_DOWN that may already have
            // snapped the radius to the finger; restoring mDownRadius undoes that.
            mGeofenceCircle.setRadius(mCircleModifyListener.mDownRadius);
            mRadialLine.setVisible(false);

            marker.hideInfoWindow();

            // Stop any circle resizing while the marker is dragged.
            mCircleModifyListener.mMoveCircle = false;
        }

        @Override
        public void onMarkerDrag(Marker marker) {
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            LatLng pos = marker.getPosition();
            mGeofenceCircle.setCenter(pos);
            mGeofenceCircle.setVisible(true);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(pos), TIME_ANIMATE_CAMERA, null);
            establishRadialLine(pos, mGeofenceCircle.getRadius());
            mRadialLine.setVisible(true);
        }
    };

    /**
     * Redraws the shared mRadialLine, which must already exist; geofence mode creates it before
     * the first call.
     */
    void establishRadialLine(LatLng origin, double radius) {
        establishRadialLine(mRadialLine, origin, radius);
    }

    /**
     * Draws a line from the center to the circle's edge at a bearing of 135 degrees. For a 50 m
     * radius, cos 135° gives about -35.36 m of latitude and sin gives +35.36 m of longitude, so at
     * the equator the end point lies about 0.000318 degrees south and east of the origin.
     * Longitude is divided by cos(latitude) because degrees of longitude shrink toward the poles.
     */
    void establishRadialLine(Polyline line, LatLng origin, double radius) {
        List<LatLng> points = new ArrayList<>();
        points.add(origin);

        Double heading = 135d;

        // x^2 + y^2 = radius^2
        double opposite = Math.cos(Math.toRadians(heading)) * radius;
        double adjacent = Math.sin(Math.toRadians(heading)) * radius;

        points.add(new LatLng(origin.latitude + opposite / METERS_TO_DEGREE_RATIO,
                origin.longitude + adjacent / (Math.cos(Math.toRadians(origin.latitude)) * METERS_TO_DEGREE_RATIO)));

        line.setPoints(points);
    }

    // Formats the venue as "name - address", or "" when there is no venue.
    public String getLocationFormatFromVenue() {
        return mVenueEntity == null ? "" : mVenueEntity.mName + (mVenueEntity.mAddress.isEmpty() ? "" : " " + getString(R.string.dash) + " " + mVenueEntity.mAddress);
    }

    /**
     * Does nothing when the mode is unchanged. onNextClicked calls modifyUIforMode directly when
     * it needs a refresh within the same mode.
     */
    public void changeMode(SelectMode newMode) {
        if (mCurrentMode == newMode) {
            return;
        }

        modifyUIforMode(newMode);
        mCurrentMode = newMode;
    }

    /**
     * Shows or hides the overlays and relabels the buttons for the mode. Then, for every mode, it
     * swaps the map click, fragment touch and marker drag listeners so that each is active only in
     * its own mode.
     */
    void modifyUIforMode(SelectMode newModeForUI) {
        switch (newModeForUI) {
            case MODE_ADDRESS: {
                if (mLocationMarker != null) {
                    mLocationMarker.setDraggable(false);
                    mLocationMarker.hideInfoWindow();
                }
                if (mGeofenceCircle != null) {
                    mGeofenceCircle.setVisible(false);
                }
                if (mRadialLine != null) {
                    mRadialLine.setVisible(false);
                }

                mNegativeButton.setText(R.string.bttn_cancel_lower);
                mPositiveButton.setText(R.string.bttn_next_lower);

                break;
            }

            // Needs either a venue or a non-empty mAddress to find the center. onNextClicked
            // enters this mode only after verifyInput succeeds, and each of its true paths leaves
            // one of the two in place.
            case MODE_GEOFENCE: {
                // Center on the venue if there is one, otherwise on the retrieved address.
                LatLng center = mVenueEntity != null ? new LatLng(mVenueEntity.mLat, mVenueEntity.mLon) :
                        new LatLng(mAddress.get(0).getLatitude(), mAddress.get(0).getLongitude());

                if (mLocationMarker == null) {
                    mLocationMarker = mMap.addMarker(new MarkerOptions().position(center)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_drop_pin)).draggable(true));
                } else {
                    mLocationMarker.setPosition(center);
                    mLocationMarker.setDraggable(true);
                }

                // A reused circle keeps its previous radius, so going back to address mode and
                // forward again keeps the size.
                if (mGeofenceCircle == null) {
                    mGeofenceCircle = mMap.addCircle(new CircleOptions().center(center).radius(DEFAULT_RADIUS_METERS)
                            .strokeWidth(5).strokeColor(Color.parseColor("#3399ff")));
                } else {
                    mGeofenceCircle.setCenter(center);
                }
                mGeofenceCircle.setVisible(true);

                if (mRadialLine == null) {
                    mRadialLine = mMap.addPolyline(new PolylineOptions().width(5).color(Color.parseColor("#3399ff")));
                }
                establishRadialLine(center, mGeofenceCircle.getRadius());
                mRadialLine.setVisible(true);

                // Show the radius info window.
                mLocationMarker.showInfoWindow();

                // Move the camera to the new zoom level so that it centers on the center of the new changes
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 17), TIME_ANIMATE_CAMERA, null);

                mNegativeButton.setText(R.string.bttn_back_lower);
                mPositiveButton.setText(R.string.bttn_save);

                break;
            }

            case MODE_NONE: {
                mNegativeButton.setText(R.string.bttn_cancel_lower);
                mPositiveButton.setText(R.string.bttn_done_lower);

                break;
            }

            default:
                break;
        }

        // Map taps pick addresses only in address mode; in other modes no click listener is set.
        mMap.setOnMapClickListener(newModeForUI == SelectMode.MODE_ADDRESS ? mLocationViaClickListener : null);

        ((TouchableMapFragment) getFragmentManager()
                .findFragmentById(getMapFragmentId())).setOnTouchListener((newModeForUI == SelectMode.MODE_GEOFENCE ? mCircleModifyListener : null));

        mMap.setOnMarkerDragListener(newModeForUI == SelectMode.MODE_GEOFENCE ? mMarkerDragListener : null);
    }

    /**
     * Writes the choice into the launching intent and returns it. With RESULT_OK, the venue is
     * used when the trimmed field text equals its formatted string, ignoring case; otherwise the
     * typed text and element 0 of mAddress are used. Geofence extras are added only when
     * geofencing is on, and cancel returns the intent as it came in.
     */
    public void setResultAndFinish(int resultCode) {
        Intent data = getIntent();

        if (resultCode == RESULT_OK) {
            // If the user entity name equals the formatted string from the venue entity, use that.
            if (mVenueEntity == null || !mSearchField.getText().toString().trim().equalsIgnoreCase(getLocationFormatFromVenue())) {
                Address retrievedAddress = mAddress.get(0);
                data.putExtra("com.jalmetor.EXTRA_ADDRESS", mSearchField.getText().toString())
                        .putExtra("com.jalmetor.EXTRA_LAT", retrievedAddress.getLatitude())
                        .putExtra("com.jalmetor.EXTRA_LON", retrievedAddress.getLongitude());
            } else {
                data.putExtra("com.jalmetor.EXTRA_ENTITY", mVenueEntity)
                        .putExtra("com.jalmetor.EXTRA_ADDRESS", mVenueEntity.mAddress)
                        .putExtra("com.jalmetor.EXTRA_LAT", mVenueEntity.mLat)
                        .putExtra("com.jalmetor.EXTRA_LON", mVenueEntity.mLon);
            }

            if (mShouldGeofence) {
                data.putExtra("com.jalmetor.EXTRA_SHOULD_GEOFENCE", mShouldGeofence)
                        .putExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", mGeofenceCircle.getCenter().latitude)
                        .putExtra("com.jalmetor.EXTRA_GEOFENCE_LON", mGeofenceCircle.getCenter().longitude)
                        .putExtra("com.jalmetor.EXTRA_RADIUS", mGeofenceCircle.getRadius());
            }
        }

        setResult(resultCode, getIntent());
        finish();
    }

    /**
     * Returns true when the field holds something usable, re-geocoding by name if the text differs
     * from the current address. Empty text shows the dialog and a failed lookup shows a toast, and
     * both return false. Geocoder IOExceptions and abstractAddress failures propagate to the
     * caller.
     */
    public boolean verifyInput() throws IOException {
        if (mSearchField.length() <= 0) {
            // Show there is no address dialog.
            showNoAddressSelectedDialog();
        }

        // If there is no venue entity or the field no longer matches it...
        else if (mVenueEntity == null || !mSearchField.getText().toString().trim().equalsIgnoreCase(getLocationFormatFromVenue())) {
            // If we have a list of addresses retrieved and the current field differs from what the current address is...
            if (mAddress != null && !mAddress.isEmpty() && !mSearchField.getText().toString().equals(getAddressString())) {
                // Try to do another address lookup since the field was changed to something new.
                mAddress = new Geocoder(this).getFromLocationName(mSearchField.getText().toString(), 1);

                if (mAddress == null || mAddress.isEmpty()) {
                    // No address found, inform the user.
                    Toast.makeText(this, R.string.error_no_retrievable_address, Toast.LENGTH_LONG).show();
                } else {
                    // An address was found, update the search field and return we have verified the input.
                    mSearchField.setText(getAddressString());
                    // A fresh list replaces mAddress, which is how onNextClicked can tell by
                    // reference that a new lookup happened.
                    return true;
                }
            } else if ((mAddress == null || mAddress.isEmpty()) && mSearchField.length() > 0) {
                // We didn't have an address, we have input in the text field. Try to get an address then.
                mAddress = new Geocoder(this).getFromLocationName(mSearchField.getText().toString(), 1);

                if (mAddress == null || mAddress.isEmpty()) {
                    // No address found, inform the user.
                    Toast.makeText(this, R.string.error_no_retrievable_address, Toast.LENGTH_LONG).show();
                } else {
                    // An address was found, update the search field and return we have verified the input.
                    mSearchField.setText(getAddressString());
                    return true;
                }
            } else {
                // We have verified the input.
                return true;
            }
        } else {
            // We have verified the input.
            return true;
        }

        return false;
    }

    /**
     * Builds a short label from the locality (or else the sub-locality), then the admin area, then
     * the country code unless it is US, USA, CA or CAN. For example, no locality, sub-locality
     * "S", admin area "A" and code "FR" give "S, A, FR". An empty label shows a toast and throws
     * IOException, which callers treat like a geocoding failure.
     */
    public String abstractAddress(Address address) throws IOException {
        String verboseAddressString = "";

        if (address.getLocality() != null) {
            verboseAddressString += address.getLocality();
        } else if (address.getSubLocality() != null) {
            verboseAddressString += address.getSubLocality();
        }

        if (address.getAdminArea() != null) {
            verboseAddressString += ((!verboseAddressString.isEmpty() ? ", " : "") + address.getAdminArea());
        }

        String countryCode = address.getCountryCode();

        if (countryCode != null && !countryCode.equals("US") && !countryCode.equals("USA") &&
                !countryCode.equals("CA") && !countryCode.equals("CAN")) {
            verboseAddressString += ((!verboseAddressString.isEmpty() ? ", " : "") + countryCode);
        }

        if (TextUtils.isEmpty(verboseAddressString)) {
            Toast.makeText(this, R.string.error_no_retrievable_address, Toast.LENGTH_LONG).show();
            throw new IOException("Address could not be abstracted");
        }

        return verboseAddressString;
    }

    /**
     * Formats element 0 of mAddress, so the list must be non-empty; each caller in this class
     * checks that first.
     */
    private String getAddressString() throws IOException {
        // Get the old address connected to the search bar.
        return mShouldAbstractAddresses ? abstractAddress(mAddress.get(0)) : Util.addressToString(mAddress.get(0));
    }

    /**
     * Clearing the text fires the watcher, which hides this button again.
     */
    public void onSearchBarXClicked(View v) {
        mSearchField.setText("");
    }

    /**
     * In MODE_ADDRESS with geofencing on, Next moves to MODE_GEOFENCE. Otherwise it finishes with
     * RESULT_OK, in MODE_GEOFENCE after moving the geofence to an address that verifyInput has just
     * looked up. Any failure shows the geocoding-error toast.
     */
    public void onNextClicked(View v) {
        try {
            // Kept by reference, because verifyInput assigns a new list only when it re-geocodes.
            List<Address> shownAddress = mAddress;
            if (verifyInput()) {
                if (mCurrentMode == SelectMode.MODE_ADDRESS && mShouldGeofence) {
                    changeMode(SelectMode.MODE_GEOFENCE);
                } else {
                    // A fresh lookup in geofence mode repositions the marker and circle before the
                    // result is read from the circle. changeMode would skip this step because the
                    // mode has not changed.
                    if (mCurrentMode == SelectMode.MODE_GEOFENCE && mAddress != shownAddress) {
                        modifyUIforMode(SelectMode.MODE_GEOFENCE);
                    }
                    setResultAndFinish(RESULT_OK);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_server_down_geocoding, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel steps back from geofence mode to address mode; from any other mode it finishes with
     * RESULT_CANCELED.
     */
    public void onCancelClicked(View v) {
        if (mCurrentMode == SelectMode.MODE_GEOFENCE) {
            changeMode(SelectMode.MODE_ADDRESS);
        } else {
            setResultAndFinish(RESULT_CANCELED);
        }
    }

    /*******************************  SUBCLASS METHODS  *******************************/

    @Override
    protected abstract int getContentViewId();

    /**
     * Id of the PointerHand view that is used to post the delayed info-window work.
     */
    protected abstract int getPointerHandId();

    /**
     * Id of the SuggestibleEditText that serves as the search bar.
     */
    protected abstract int getAddressSearchBarId();

    /**
     * Id of a TouchableMapFragment looked up through getFragmentManager, both at setup and on
     * every mode change.
     */
    protected abstract int getMapFragmentId();

    /**
     * Hook run last in onCreate; it does nothing by default.
     */
    protected void initRemaining() {
    }

    /**
     * Runs in onCreate after search and map setup. modifyUIforMode relabels mNegativeButton and
     * mPositiveButton, so they need to be set before any mode change.
     */
    protected abstract void configureButtons();

    /**
     * Checked once the map is ready; true leads to prepopulate inside the map callback.
     */
    protected abstract boolean containsPrepopulatedData();

    public abstract void prepopulate();

    /**
     * Asks whether to finish with no address. Yes clears the selection and finishes, and No has no
     * listener attached.
     */
    protected void showNoAddressSelectedDialog() {
        // Create a simple dialog fragment.
        SimpleDialogFragment simpleDialogFragment = new SimpleDialogFragment();

        // Set the message, positive button, and negative button alongside on
        // the listeners affiliated with them.
        int messageId = R.string.error_no_location_clicked_desc;

        simpleDialogFragment.setMessage(getString(messageId));
        simpleDialogFragment.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                clearAddressAndFinish();
            }
        });
        simpleDialogFragment.setNegativeButton(R.string.bttn_no, null);

        // Show the dialog.
        simpleDialogFragment.show(getFragmentManager(), "NoAddressDialog");
    }

    /**
     * Finishes with RESULT_OK and an empty address, removing the coordinate and geofence extras
     * from the intent.
     */
    public void clearAddressAndFinish() {
        Intent data = getIntent();
        data.putExtra("com.jalmetor.EXTRA_ADDRESS", "");

        data.removeExtra("com.jalmetor.EXTRA_LAT");
        data.removeExtra("com.jalmetor.EXTRA_LON");
        data.removeExtra("com.jalmetor.EXTRA_GEOFENCE_LAT");
        data.removeExtra("com.jalmetor.EXTRA_GEOFENCE_LON");
        data.removeExtra("com.jalmetor.EXTRA_RADIUS");

        setResult(RESULT_OK, data);
        finish();
    }


    /**
     * Forwards the cap to the touch listener. It limits only drag resizing, not the default radius
     * or the radius set by the initial touch.
     */
    public void setMaximumRadius(float maximumRadius) {
        mCircleModifyListener.setMaximumRadius(maximumRadius);
    }
}
