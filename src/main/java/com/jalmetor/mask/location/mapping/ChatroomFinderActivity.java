/*
 * Runs a full-screen map where the user picks a place by typing into a suggesting search field,
 * tapping the map or using the current position, then drops a pin and opens popups to view an
 * existing chatroom location or create one with a circular geofence. The SelectMode field drives
 * which map listeners are attached and whether the search bar shows, and every mode switch passes
 * through changeMode and modifyUIforMode. The marker, circle and radial line are created on first
 * use, then moved, shown and hidden rather than removed. Geocoding runs on AsyncTasks and venue
 * search on an executor, and both post their results back to the main thread. UI state is written
 * to the Bundle under string keys and read back once the map is ready, and tutorial cards and
 * tooltips animate out of the help and pinpoint buttons.
 */
package com.jalmetor.mask.location.mapping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.widgets.IgnorableTextWatcher;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FullScreenDialogActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.interfaces.OnViewDismissedListener;
import com.jalmetor.mask.location.IdentifiableAddress;
import com.jalmetor.mask.location.MapUtil;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.TouchableMapFragment;
import com.jalmetor.mask.location.guides.ChatroomFinderTutorialFragment;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.GeneratedLocationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.net.SearchRetrofitClient;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.objects.TempGeneratedLocation;
import com.jalmetor.mask.objects.TempGeofence;
import com.jalmetor.mask.objects.TempGeofencedLocation;
import com.jalmetor.mask.search.SearchAdapters;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.views.SuggestibleEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The popup fragments call back into this activity through the listener interfaces it implements,
 * and those callbacks drive the mode changes. The tutorial fragment reports its dismissal through
 * OnViewDismissedListener.
 */
public class ChatroomFinderActivity extends FullScreenDialogActivity implements
    StartChatroomModifierPopupFragment.OnCreateLocationClickedListener,
    CreateChatroomPopupFragment.OnCreateChatroomInteractionListener, OnViewDismissedListener {

    /**
     * What each mode does is set in modifyUIforMode and the circle touch listener. MODE_ADDRESS
     * shows the search bar and reverse-geocodes map taps. MODE_INFO hides the geofence overlays.
     * MODE_GEOFENCE shows a default-radius circle with a draggable marker. MODE_VIEW shows the
     * radius of the selected location's geofence.
     */
    public enum SelectMode {
        MODE_ADDRESS, MODE_INFO, MODE_GEOFENCE, MODE_VIEW
    }

    /**
     * Bundle key for mChatroomCreated, written in onSaveInstanceState and read in onCreate; the
     * other saved values use inline string literals.
     */
    String INSTANCE_STATE_CHATROOM_CREATED = "chatroom_created";

    InputMethodManager mInputManager;
    /**
     * Account entity id, read once in onCreate and sent with the venue search and the contact
     * profile requests.
     */
    long mEntityId;
    /**
     * Null until the first changeMode call, so that first call always runs modifyUIforMode. The
     * circle touch listener reads it on every touch.
     */
    SelectMode mSelectMode;
    /**
     * Set only inside the getMapAsync callback; the marker, camera and popup positioning code all
     * rely on it being non-null.
     */
    GoogleMap mMap;
    /**
     * Null while the pin marks a plain geocoded address (the create flow); non-null when a known
     * location was chosen (the view flow). displayCreateChatroomPopup picks the mode from this.
     */
    IdentifiableAddress mCurrentLocation;
    SuggestibleEditText mSearchField;
    View mClearSearchButton;
    /**
     * Watches user edits in the search field; updateSearchField raises its ignore count so that
     * text set by code does not clear the map.
     */
    IgnorableTextWatcher mTextWatcher;
    private MapUtil.SmartCameraChangeListener mCameraChangeListener;
    /**
     * Created by the first positionMarker call, then moved and hidden or shown; it is never
     * removed from the map here.
     */
    Marker mLocationMarker;
    MapUtil.MarkerDragListener mMarkerDragListener;
    /**
     * Created by the first positionGeofence call and handed to both the marker drag listener and
     * the circle touch listener, so both resize the same circle.
     */
    Circle mGeofenceCircle;
    /**
     * Line from the circle centre to its edge, created alongside mGeofenceCircle and shared with
     * the same two listeners.
     */
    Polyline mRadialLine;
    /**
     * Handles touches on the map fragment; it can change the circle radius and also keeps the
     * popup following the marker while the map moves.
     */
    MapUtil.MapTouchListener mCircleModifyListener;
    /**
     * The containers are what move and animate; the fragments inside them are only shown or hidden
     * through fragment transactions.
     */
    RelativeLayout mStartCreateChatroomContainer;
    StartChatroomModifierPopupFragment mStartCreateChatroomPopupFragment;
    RelativeLayout mCreateChatroomContainer;
    CreateChatroomPopupFragment mCreateChatroomPopupFragment;
    View mInstructionsOverlay;
    View mHelpButton;
    View mPinpointButton;
    View mSearchFieldToolTip;
    View mPinpointToolTip;
    View mTutorialContainer;
    ChatroomFinderTutorialFragment mTutorialFragment;

    /**
     * Set by creationSuccess and kept across recreation, so that finish uploads the device
     * location only after a chatroom was created.
     */
    boolean mChatroomCreated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map part of the setup finishes later in onMapReady; search, popups and tutorial
        // views are found and configured here.
        super.onCreate(savedInstanceState);

        // Transparent background, full-screen window.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The id is read once; a later account change is not picked up while this activity lives.
        mEntityId = AccountManager.getInstance().getEntityId();
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The map callback ends in changeMode, which uses the search field and both popup
        // fragments set up by the next two calls.
        configureMapView(savedInstanceState);
        configureSearch(savedInstanceState);
        initPopups(savedInstanceState);

        configureTutorialAndToolTips(savedInstanceState);
        // Restored so that finish still uploads the location if a chatroom was created before a
        // configuration change.
        if (savedInstanceState != null) {
            mChatroomCreated = savedInstanceState.getBoolean(INSTANCE_STATE_CHATROOM_CREATED, false);
        }
    }

    /**
     * Sets mMap through getMapAsync and places the camera either from the last known device
     * location or from the saved target and zoom.
     */
    private void configureMapView(final Bundle savedInstanceState) {
        TouchableMapFragment mapFragment = (TouchableMapFragment) getFragmentManager().findFragmentById(R.id.mapview);
        // mMap starts null in a new activity instance, so this block runs once per creation.
        if (mMap == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mMap = map;
                    // Indoor maps and zoom buttons are turned off.
                    mMap.setIndoorEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(false);

                    LatLng target;
                    float zoom;
                    // On a first launch with a known location the camera goes to it at zoom 17;
                    // without one it goes to a fixed fallback coordinate at zoom 4, which is much
                    // wider.
                    if (savedInstanceState == null) {
                        Location location = LocationUpdater.getInstance().getCurrentLocation();
                        double latitude = location == null ? 39.5 : location.getLatitude();
                        double longitude = location == null ? -98.35 : location.getLongitude();
                        target = new LatLng(latitude, longitude);
                        zoom = location == null ? 4 : 17;
                    } else {
                        // Written by onSaveInstanceState only when the map was ready at save time.
                        target = savedInstanceState.getParcelable("map_latitude_longitude");
                        // Zoom is saved and restored as a float, so a fractional level is kept.
                        zoom = savedInstanceState.getFloat("map_zoom");
                    }

                    // Any exception from initialising the maps library or moving the camera is
                    // swallowed, so the map keeps its default camera but still gets its listeners
                    // below.
                    try {
                        MapsInitializer.initialize(ChatroomFinderActivity.this);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
                    } catch (Exception ie) {}

                    // The listeners must exist before changeMode, because modifyUIforMode installs
                    // mMarkerDragListener and positionGeofence hands the circle to
                    // mCircleModifyListener.
                    configureMapListeners();

                    // A new session starts in address mode, which shows the search bar and enables
                    // map taps.
                    if (savedInstanceState == null) {
                        changeMode(SelectMode.MODE_ADDRESS);
                    } else {
                        // The order of the restore matters. The marker is placed before
                        // changeMode, because MODE_VIEW and MODE_GEOFENCE call positionGeofence,
                        // which reads the marker position. The saved radius is then applied after
                        // the mode, replacing the default radius that MODE_GEOFENCE sets.
                        mCurrentLocation = (IdentifiableAddress) savedInstanceState.getParcelable("current_location");

                        if (savedInstanceState.getBoolean("marker_visible")) {
                            positionMarker(savedInstanceState.<LatLng> getParcelable("marker_latitude_longitude"));
                        }

                        // The saved mode is a Serializable enum value.
                        changeMode((SelectMode) savedInstanceState.getSerializable("mode"));

                        // The geofence keys are present only if the circle existed at save time; a
                        // missing boolean reads as false.
                        if (savedInstanceState.getBoolean("geofence_visible")) {
                            positionGeofence(savedInstanceState.getDouble("geofence_radius"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds three listeners that all keep the visible popup anchored above the marker as the
     * camera, the marker or the circle move.
     */
    private void configureMapListeners() {
        // Camera listener. moniterCameraDelta is also called by hand after animated camera moves
        // elsewhere in this class.
        mCameraChangeListener = new MapUtil.SmartCameraChangeListener(mMap) {
            @Override
            public void moniterCameraDelta(View mapView, LatLng mapCamera) {
                super.moniterCameraDelta(mapView, mapCamera);
                positionVisiblePopupFragment();
            }

            @Override
            public void onCameraChange(CameraPosition position) {
                positionVisiblePopupFragment();
            }
        };

        // While the pin is dragged, the create popup follows it. On release the camera recentres
        // so the popup fits above the pin.
        mMarkerDragListener = new MapUtil.MarkerDragListener(mMap) {
            @Override
            public void onMarkerDragStart(Marker marker) {
                super.onMarkerDragStart(marker);
                positionPopupFragment(mCreateChatroomPopupFragment);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                super.onMarkerDrag(marker);
                positionPopupFragment(mCreateChatroomPopupFragment);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                super.onMarkerDragEnd(marker);

                // Copies the circle radius into the popup after the drag, since the drag listener
                // can change the circle through the shared geofence.
                mCreateChatroomPopupFragment.updateRadius(mGeofenceCircle.getRadius());
                positionPopupFragment(mCreateChatroomPopupFragment);

                // Moves the marker's screen point up by half the popup height and makes that the
                // camera target, so the marker ends up below the centre. Example: a 400 px popup
                // gives a target 200 px above the marker, and the marker then sits 200 px below
                // the screen centre.
                Point newCameraPoint = mMap.getProjection().toScreenLocation(marker.getPosition());
                newCameraPoint.y -= mCreateChatroomPopupFragment.getView().getHeight() / 2;
                LatLng newCameraLocation = mMap.getProjection().fromScreenLocation(newCameraPoint);

                mMap.animateCamera(CameraUpdateFactory.newLatLng(newCameraLocation), 150, null);
                // The camera listener is told the current target as the 150 ms animation starts.
                mCameraChangeListener.moniterCameraDelta(getWindow().getDecorView(), mMap.getCameraPosition().target);
            }
        };

        // The touch is passed to the circle-editing logic only in MODE_INFO and MODE_GEOFENCE. In
        // the other modes it returns false, so the map handles the gesture normally.
        mCircleModifyListener = new MapUtil.MapTouchListener(mMap) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = mSelectMode != SelectMode.MODE_VIEW && mSelectMode != SelectMode.MODE_ADDRESS ?
                    super.onTouch(v, event) : false;
                positionVisiblePopupFragment();

                // When the finger lifts, the camera target is reported so a fling or pan that just
                // ended is tracked.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCameraChangeListener.moniterCameraDelta(getWindow().getDecorView(),
                        mMap.getCameraPosition().target);
                }

                return consume;
            }

            @Override
            public void onActionMove(MotionEvent event) {
                super.onActionMove(event);
                // Keeps the radius shown in the popup in step with the circle while it is dragged.
                mCreateChatroomPopupFragment.updateRadius(mGeofenceCircle.getRadius());
            }
        };
        // Bounds for the radius the touch listener allows, in the same units as Circle radius
        // (meters).
        mCircleModifyListener.setMinimumRadius(30.48);
        mCircleModifyListener.setMaximumRadius(150.0);

        mMap.setOnCameraChangeListener(mCameraChangeListener);
        // The drag listener holds a reference to the touch listener, so the two can work together
        // while the marker is dragged.
        mMarkerDragListener.setMapTouchListener(mCircleModifyListener);
        ((TouchableMapFragment) getFragmentManager().findFragmentById(R.id.mapview)).setOnTouchListener(
            mCircleModifyListener);
    }

    /**
     * Wires the search field: user edits reset the map, suggestions come from the adapter, the
     * footer and the IME action geocode raw text, and the saved search text is put back.
     */
    private void configureSearch(Bundle savedInstanceState) {
        mSearchField = (SuggestibleEditText) findViewById(R.id.location_address);
        mClearSearchButton = findViewById(R.id.bttn_clear_search);
        mSearchField.setDropDownBackgroundDrawable(null);
        // A user edit hides popups and the marker and returns to address mode; text set through
        // updateSearchField is skipped because of the ignore count.
        mSearchField.addTextChangedListener(mTextWatcher = new IgnorableTextWatcher() {
            @Override
            protected void onTextChangeNotIgnored(CharSequence s, int start, int before, int count) {
                updateClearSearchButtonVisibility();

                if (isMarkerVisible()) {
                    clearMap();
                }
                changeMode(SelectMode.MODE_ADDRESS);
            }
        });

        // Footer row under the suggestions that geocodes whatever text is typed, for addresses
        // with no matching suggestion.
        View footer = View.inflate(this, R.layout.create_location_at_address_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                geocodeAndVerify(mSearchField.getText());
            }
        });

        mSearchField.setFooterView(footer);
        // The adapter starts empty and is filled only by performSearch results.
        mSearchField.setAdapter(new SearchAdapters.SearchAdapter<IdentifiableAddress>(this,
            R.layout.auto_complete_location_item, true, new ArrayList<IdentifiableAddress>()));
        // Picking a suggestion makes it the current location and writes its name into the field.
        // The marker and popup follow 400 ms after the keyboard-hide request. If the chosen item
        // is null, nothing more happens.
        mSearchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IdentifiableAddress selectedLocation = (IdentifiableAddress) parent.getItemAtPosition(position);
                setCurrentLocation(selectedLocation);

                if (mCurrentLocation != null) {
                    mInputManager.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                    mSearchField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayChatroomLocationAtAddress(mCurrentLocation);
                        }
                    }, 400);
                }
            }
        });
        // Next, Done and None all submit. With no suggestions the raw text is geocoded; otherwise
        // the first suggestion is chosen as if tapped.
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NONE) {
                    // A soft-keyboard action arrives with a null event. A hardware Enter arrives
                    // as separate down and up events, and only the down event acts, so one press
                    // does not submit twice.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {

                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            mSearchField.getWindowToken(), 0);
                        if (mSearchField.getAdapter().getCount() == 0) {
                            geocodeAndVerify(mSearchField.getText());
                        } else {
                            mSearchField.performItemClick(0);
                        }
                    }
                }
                // Returning false leaves the default IME handling in place.
                return false;
            }
        });
        // Watchers stay off until onResume, so the saved text restored below does not count as a
        // user edit and clear the map.
        enableSearchFieldTextWatchers(false);

        if (savedInstanceState != null) {
            mSearchField.setText(savedInstanceState.getString("current_search"));
            updateClearSearchButtonVisibility();
        }
    }

    /**
     * Turns the dropdown-on-type behaviour and the watcher's ignore switch on or off together;
     * onPause turns them off and onResume turns them on.
     */
    private void enableSearchFieldTextWatchers(boolean enable) {
        mSearchField.enableDropdownOnTextChange(enable);
        mTextWatcher.enableTextChangeIgnore(enable);
    }

    /**
     * Hides both popup containers until the first layout pass, fixes their sizes, applies the
     * saved show or hide state to the fragments, then makes the containers visible.
     */
    private void initPopups(final Bundle savedInstanceState) {
        mStartCreateChatroomContainer = (RelativeLayout) findViewById(R.id.start_create_popup_container);
        mStartCreateChatroomPopupFragment = (StartChatroomModifierPopupFragment) getFragmentManager()
            .findFragmentById(R.id.start_create_popup);
        mStartCreateChatroomPopupFragment.setLabel(getString(R.string.create_chatroom));

        mCreateChatroomContainer = (RelativeLayout) findViewById(R.id.create_popup_container);
        mCreateChatroomPopupFragment = (CreateChatroomPopupFragment) getFragmentManager().findFragmentById(
            R.id.create_popup);

        mStartCreateChatroomContainer.setVisibility(View.INVISIBLE);
        mCreateChatroomContainer.setVisibility(View.INVISIBLE);

        // Posted to the decor view so that it runs after layout, when the measured sizes are
        // known.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Fixes each container's layout size at its first measured size.
                mStartCreateChatroomContainer.getLayoutParams().width = mStartCreateChatroomContainer.getMeasuredWidth();
                mStartCreateChatroomContainer.getLayoutParams().height = mStartCreateChatroomContainer
                    .getMeasuredHeight();

                mCreateChatroomContainer.getLayoutParams().width = mCreateChatroomContainer.getWidth();
                mCreateChatroomContainer.getLayoutParams().height = mCreateChatroomContainer.getHeight();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Missing keys read as false, so on a new launch both popups start hidden.
                if (savedInstanceState != null && savedInstanceState.getBoolean("start_chatroom_mod_fragment_visible")) {
                    transaction.show(mStartCreateChatroomPopupFragment);
                } else {
                    transaction.hide(mStartCreateChatroomPopupFragment);
                }

                if (savedInstanceState != null && savedInstanceState.getBoolean("chatroom_mod_fragment_visible")) {
                    transaction.show(mCreateChatroomPopupFragment);
                    // Puts back the address text and radius that the create popup showed before
                    // recreation.
                    mCreateChatroomPopupFragment.setAddress(savedInstanceState.getString("current_search"));
                    mCreateChatroomPopupFragment.updateRadius(savedInstanceState.getDouble("geofence_radius"));
                } else {
                    transaction.hide(mCreateChatroomPopupFragment);
                }

                transaction.commit();
                // Applies the hide and show at once, so the fragments are in their right state
                // before the containers turn visible on the next lines.
                getFragmentManager().executePendingTransactions();

                mStartCreateChatroomContainer.setVisibility(View.VISIBLE);
                mCreateChatroomContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Finds the tutorial and tooltip views, sizes the tutorial container and colours part of each
     * tooltip's text.
     */
    private void configureTutorialAndToolTips(Bundle savedInstanceState) {
        mInstructionsOverlay = findViewById(R.id.instructions_overlay);
        mPinpointButton = findViewById(R.id.pinpoint_container);
        mHelpButton = findViewById(R.id.help_container);
        mTutorialContainer = findViewById(R.id.tutorial);
        // The tutorial container height is a fixed fraction of the screen height. Example: a 1000
        // px tall screen gives 626 px after the int cast drops the fraction.
        final double heightPercentage = 0.6266866566716641;
        mTutorialContainer.getLayoutParams().height = (int) (getResources().getDisplayMetrics().heightPixels
            * heightPercentage);

        mSearchFieldToolTip = findViewById(R.id.searchbar_tooltip);

        TextView textView = (TextView) mSearchFieldToolTip.findViewById(R.id.searchbar_tooltip_content);
        // Colours characters 15 to 23 of the tooltip text (the end index is exclusive), so the
        // range depends on the wording of the string resource.
        SpannableString ss = new SpannableString(textView.getText());
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), 15, 24, 0);
        textView.setText(ss);

        mPinpointToolTip = findViewById(R.id.pinpoint_tooltip);

        textView = (TextView) mPinpointToolTip.findViewById(R.id.pinpoint_tooltip_content);
        ss = new SpannableString(textView.getText());
        // Same colour as the search tooltip, over characters 10 to 17 of the pinpoint tooltip
        // text.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), 10, 18, 0);
        textView.setText(ss);

        // After recreation the tutorial fragment is looked up again in its container, and the
        // views get the end state of animateInTutorialCards: container shown, help button hidden.
        if (savedInstanceState != null && savedInstanceState.getBoolean("tutorial_visible")) {
            mTutorialFragment = (ChatroomFinderTutorialFragment) getFragmentManager().findFragmentById(R.id.tutorial);
            mTutorialContainer.setVisibility(View.VISIBLE);
            mHelpButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops reacting to text changes while paused.
        enableSearchFieldTextWatchers(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns the watchers back on, then may launch the tutorial if it has not been shown
        // before.
        enableSearchFieldTextWatchers(true);
        launchTutorialCardsIfNeeded();
    }


    /**
     * Each key written here is read in configureMapView, configureSearch, initPopups or
     * configureTutorialAndToolTips.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mode", mSelectMode);
        // The camera is saved only when the map is ready; otherwise a restore would read a null
        // target.
        if (mMap != null) {
            outState.putParcelable("map_latitude_longitude", mMap.getCameraPosition().target);
            outState.putFloat("map_zoom", mMap.getCameraPosition().zoom);
        }
        outState.putString("current_search", mSearchField.getText().toString());
        outState.putBoolean("start_chatroom_mod_fragment_visible", mStartCreateChatroomPopupFragment.isVisible());
        outState.putBoolean("chatroom_mod_fragment_visible", mCreateChatroomPopupFragment.isVisible());
        // Marker and geofence entries are written only if those objects exist; on restore their
        // missing visibility flags read as false.
        if (mLocationMarker != null) {
            outState.putParcelable("marker_latitude_longitude", mLocationMarker.getPosition());
            outState.putBoolean("marker_visible", mLocationMarker.isVisible());
        }
        if (mGeofenceCircle != null) {
            outState.putDouble("geofence_radius", mGeofenceCircle.getRadius());
            outState.putBoolean("geofence_visible", mGeofenceCircle.isVisible());
        }
        // The current location is stored as a Parcelable and may be null.
        outState.putParcelable("current_location", (Parcelable) mCurrentLocation);
        // The tutorial counts as visible only while the fragment exists and is visible.
        outState.putBoolean("tutorial_visible", mTutorialFragment != null && mTutorialFragment.isVisible());
        outState.putBoolean(INSTANCE_STATE_CHATROOM_CREATED, mChatroomCreated);
    }

    /**
     * Asking for the mode already active does nothing. For example, a second MODE_GEOFENCE request
     * does not reset an edited radius to the default. The UI is updated before the field is
     * assigned.
     */
    public void changeMode(SelectMode newMode) {
        if (mSelectMode != newMode) {
            modifyUIforMode(newMode);
            mSelectMode = newMode;
        }
    }

    /**
     * Shows or hides the geofence overlays for the new mode, then sets marker dragging, the map
     * listeners and the search bar to match it.
     */
    private void modifyUIforMode(SelectMode newMode) {
        switch (newMode) {
            case MODE_INFO:
                // The info step hides the circle and line with a fade and resets the popup's
                // radius to the default.
                removeOverlays(true);
                mCreateChatroomPopupFragment.updateRadius(CreateChatroomPopupFragment.DEFAULT_GEOFENCE_RADIUS_IN_METERS);
                break;
            case MODE_VIEW:
                // Needs a current location with a geofence and an existing marker, because the
                // circle is centred on the marker.
                positionGeofence(mCurrentLocation.getGeofence().getRadius());
                break;
            case MODE_GEOFENCE:
                // Editing starts from the default radius around the marker.
                positionGeofence(CreateChatroomPopupFragment.DEFAULT_GEOFENCE_RADIUS_IN_METERS);
                break;
        }

        // The pin can be dragged only while the geofence is being edited.
        if (isMarkerVisible()) {
            mLocationMarker.setDraggable(newMode == SelectMode.MODE_GEOFENCE);
        }

        // Map taps pick a location only in address mode; drag callbacks are attached only in
        // geofence mode.
        mMap.setOnMapClickListener(newMode == SelectMode.MODE_ADDRESS ? mLocationViaClickListener : null);
        mMap.setOnMarkerDragListener(newMode == SelectMode.MODE_GEOFENCE ? mMarkerDragListener : null);

        updateSearchFieldVisibilityForMode(newMode);
    }

    private void updateSearchFieldVisibilityForMode(SelectMode newMode) {
        // Half of the platform short animation time.
        final int ANIM_TIME = getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;

        // Address mode slides the search bar in if it is hidden; info and geofence modes slide it
        // out if it is visible; view mode leaves it as it is.
        if (newMode == SelectMode.MODE_ADDRESS && ((View) mSearchField.getParent()).getVisibility() != View.VISIBLE) {
            ((View) mSearchField.getParent()).setVisibility(View.VISIBLE);
            ((View) mSearchField.getParent()).startAnimation(
                AnimationHelper.createHorizontalSlideIn(false, ANIM_TIME));
        } else if ((newMode == SelectMode.MODE_INFO || newMode == SelectMode.MODE_GEOFENCE)
            && ((View) mSearchField.getParent()).getVisibility() == View.VISIBLE) {
            ((View) mSearchField.getParent()).startAnimation(
                AnimationHelper.createHorizontalSlideOut(true, ANIM_TIME, true,
                    ((View) mSearchField.getParent())));
        }
    }

    /**
     * A map tap dismisses suggestions, hides both popups (which also clears the current location)
     * and reverse-geocodes the tapped point.
     */
    private GoogleMap.OnMapClickListener mLocationViaClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latlng) {
            // Skips the tap if the activity is no longer present.
            if (!ActivityUtil.isActivityPresent(ChatroomFinderActivity.this)) {
                return;
            }

            mSearchField.dismissDropDown();
            hideAllPopupFragments();
            reverseGeocodeAndVerify(latlng);
        }
    };

    /**
     * Fades the instructions overlay out, then sets its alpha back to 1 once it is gone, so a
     * later show starts opaque. positionPopupFragment calls this, so the first popup hides the
     * instructions.
     */
    private void hideInstructionsOverlayIfVisible() {
        if (mInstructionsOverlay.isShown()) {
            mInstructionsOverlay.animate()
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mInstructionsOverlay.setVisibility(View.GONE);
                        mInstructionsOverlay.setAlpha(1.0f);
                    }
                });
        }
    }

    /**
     * Uses only the first geocoder result. An empty list, or a first result whose address string
     * is empty, shows a toast and returns false. Otherwise it fills the search field, places the
     * marker and returns true.
     */
    private boolean verifyAddressAndPositionMarker(List<Address> results, boolean showCreatePopup) {
        if (results == null || results.isEmpty()) {
            Toast.makeText(ChatroomFinderActivity.this, R.string.error_no_retrievable_address,
                Toast.LENGTH_LONG).show();
            return false;

        }

        String address = Util.addressToString(results.get(0));

        if (TextUtils.isEmpty(address)) {
            Toast.makeText(ChatroomFinderActivity.this, R.string.error_no_retrievable_address,
                Toast.LENGTH_LONG).show();
            return false;
        }

        // The field is filled through updateSearchField, which the text watcher skips, so the
        // marker placed next is not cleared.
        updateSearchField(address);
        positionMarker(new LatLng(results.get(0).getLatitude(),
            results.get(0).getLongitude()));

        // Only the text-geocoding path zooms and opens the create popup; the map-tap path shows
        // the start popup instead.
        if (showCreatePopup) {
            zoomIntoLocation();
        }

        return true;
    }

    /**
     * Moves the camera so the marker sits half a popup height below centre, then shows the create
     * popup. If the camera is already there, no animation runs, so onFinish would never come and
     * the popup is shown at once.
     */
    private void zoomIntoLocation() {
        Point locationPoint = mMap.getProjection().toScreenLocation(mLocationMarker.getPosition());
        locationPoint.y -= (mCreateChatroomPopupFragment.getView().getHeight() / 2);
        final LatLng newCameraTarget = mMap.getProjection().fromScreenLocation(locationPoint);
        if (MapUtil.areLatLngsEqual(mMap.getCameraPosition().target, newCameraTarget)) {
            displayCreateChatroomPopup();
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(newCameraTarget), 150,
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        displayCreateChatroomPopup();
                    }

                    @Override
                    public void onCancel() {}
                });

            // Reports the camera target as the animation starts.
            mCameraChangeListener.moniterCameraDelta(getWindow().getDecorView(), mMap.getCameraPosition().target);
        }
    }

    /**
     * Sets text by code without the watcher clearing the map, moves the cursor to the end, and
     * closes the dropdown and keyboard.
     */
    private void updateSearchField(String address) {
        mTextWatcher.incrementTextChangeIgnore();
        mSearchField.setText(address, true);
        updateClearSearchButtonVisibility();
        mSearchField.setSelection(mSearchField.length());
        mSearchField.dismissDropDown();
        mInputManager.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
    }

    /**
     * Sends the current text to the venue search. The response is parsed off the main thread, and
     * the adapter is updated only if the field still holds the same query, ignoring case. Example:
     * a late reply for "caf" is dropped once the field reads "cafe".
     */
    public void performSearch(View v) {
        final String s = mSearchField.getText().toString();

        SearchRetrofitClient.getInstance().searchVenues(mEntityId, s, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                Application.get().getExecutorService().execute(() -> {
                    // Lowers the priority of the pooled worker thread before parsing.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    try {
                        List<IdentifiableAddress> results =
                            convertJSONArrayToSearchResults(response.getJSONArray("results"));

                        final Pair<String, List<IdentifiableAddress>> queryAndResult = Pair.create(s, results);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main looper, where the field text is compared with
                                // the query the request was sent with.
                                synchronized (ChatroomFinderActivity.this) {
                                    if (mSearchField.getText().toString()
                                        .equalsIgnoreCase(queryAndResult.first)) {
                                        ((SearchAdapters.SearchAdapter) mSearchField.getAdapter())
                                            .setCurrentQuery(mSearchField.getText().toString());

                                        ((SearchAdapters.SearchAdapter) mSearchField.getAdapter())
                                            .refreshList(queryAndResult.second);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // fail silently
                    }
                });
            }

            // On a failed request the suggestion list stays as it was.
            @Override
            public void onFailure(int statusCode, String message, JSONObject response) {
                // fail silently
            }
        });
    }

    /**
     * Keeps entries whose broad_alias is BUSINESS (as TempEntity) or GENERATED_LOCATION (as
     * TempGeneratedLocation), in response order, and skips other types. Example: BUSINESS, OTHER,
     * GENERATED_LOCATION gives two results. An entry with no broad_alias throws JSONException,
     * which fails the whole batch.
     */
    final List<IdentifiableAddress> convertJSONArrayToSearchResults(JSONArray jsonArray) throws JSONException {
        ArrayList<IdentifiableAddress> searchResults = new ArrayList<IdentifiableAddress>();
        for (int i = 0, len = jsonArray.length(); i < len; i++) {
            JSONObject object = jsonArray.getJSONObject(i);

            String type = object.getString("broad_alias");

            IdentifiableAddress result;
            if ("BUSINESS".equals(type)) {
                result = new TempEntity(object);
                searchResults.add(result);
            } else if ("GENERATED_LOCATION".equals(type)) {
                result = new TempGeneratedLocation(object);
                searchResults.add(result);
            }
        }
        searchResults.trimToSize();

        return searchResults;
    }

    /**
     * The clear button shows only while the field has text.
     */
    private void updateClearSearchButtonVisibility() {
        mClearSearchButton.setVisibility(mSearchField.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Clearing goes through the text watcher, so while watchers are on it also clears the map and
     * returns to address mode; the keyboard is then shown again.
     */
    public void onSearchBarXClicked(View v) {
        clearSearchField();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mSearchField, 0);
    }

    /**
     * Forward-geocodes the text with at most one result. An IOException leaves the result null,
     * which shows the server-down toast. A null from the Geocoder becomes an empty list, which
     * gives the no-address toast instead.
     */
    private void geocodeAndVerify(CharSequence address) {
        new AsyncTask<String, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(String... params) {
                List<Address> results = null;
                try {
                    results = new Geocoder(ChatroomFinderActivity.this).getFromLocationName(params[0], 1);
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                } catch (IOException e1) {}
                return results;
            }

            @Override
            protected void onPostExecute(List<Address> results) {
                // The result is dropped if the activity is gone by the time the background work
                // ends.
                if (!ActivityUtil.isActivityPresent(ChatroomFinderActivity.this)) {
                    return;
                }

                if (results == null) {
                    Toast.makeText(ChatroomFinderActivity.this, R.string.error_server_down_geocoding,
                        Toast.LENGTH_LONG).show();
                } else {
                    // Passing true means a successful match also zooms in and opens the create
                    // popup.
                    verifyAddressAndPositionMarker(results, true);
                }
            }

        }.execute(address.toString());
    }

    /**
     * Reverse-geocodes a point with at most one result. On success it places the marker and shows
     * the start popup above it, not the create popup.
     */
    private void reverseGeocodeAndVerify(LatLng locationToGeocode) {
        new AsyncTask<LatLng, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(LatLng... params) {
                List<Address> results = null;
                try {
                    // This local shadows the method parameter; the value comes from the execute
                    // argument.
                    LatLng locationToGeocode = params[0];
                    results = new Geocoder(ChatroomFinderActivity.this).getFromLocation(
                        locationToGeocode.latitude,
                        locationToGeocode.longitude, 1);

                    if (results == null) {
                        results = new ArrayList<>();
                    }
                } catch (IOException e1) {}
                return results;
            };

            @Override
            protected void onPostExecute(List<Address> results) {
                if (!ActivityUtil.isActivityPresent(ChatroomFinderActivity.this)) {
                    return;
                }

                if (results == null) {
                    Toast.makeText(ChatroomFinderActivity.this, R.string.error_server_down_geocoding,
                        Toast.LENGTH_LONG).show();
                } else {
                    if (verifyAddressAndPositionMarker(results, false)) {
                        positionPopupFragment(mStartCreateChatroomPopupFragment);
                        // Lets the start popup choose its label from the marker position.
                        mStartCreateChatroomPopupFragment.showHereLabelWhenAppropriate(
                            mLocationMarker.getPosition());
                    }
                }
            }
        }.execute(locationToGeocode);
    }

    /**
     * Places the marker at the centre of the location's geofence, hides the start popup, moves the
     * camera so the create popup fits above the marker, then shows it. The location must have a
     * geofence.
     */
    private void displayChatroomLocationAtAddress(IdentifiableAddress location) {
        TempGeofence geofence = location.getGeofence();
        positionMarker(new LatLng(geofence.getLatitude(), geofence.getLongitude()));

        Point locationPoint = mMap.getProjection().toScreenLocation(mLocationMarker.getPosition());
        locationPoint.y -= (mCreateChatroomPopupFragment.getView().getHeight() / 2);
        final LatLng newCameraLocation = mMap.getProjection().fromScreenLocation(locationPoint);
        getFragmentManager().beginTransaction().hide(mStartCreateChatroomPopupFragment).commit();

        // When the camera is already at the target, the popup opens at once, since no animation
        // callback would arrive.
        if (MapUtil.areLatLngsEqual(mMap.getCameraPosition().target, newCameraLocation)) {
            displayCreateChatroomPopup();
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(newCameraLocation), 150,
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        displayCreateChatroomPopup();
                    }

                    @Override
                    public void onCancel() {}
                });
        }
    }

    /**
     * With no current location this is the create flow: MODE_INFO and the typed address. Otherwise
     * it is the view flow: MODE_VIEW, which draws the location's own radius, then binding and a
     * server refresh. The mode changes before reset so the geofence is in place first.
     */
    private void displayCreateChatroomPopup() {
        changeMode(mCurrentLocation == null ? SelectMode.MODE_INFO : SelectMode.MODE_VIEW);
        mCreateChatroomPopupFragment.reset(mCurrentLocation != null);
        if (mCurrentLocation == null) {
            mCreateChatroomPopupFragment.setAddress(mSearchField.getText().toString());
        } else {
            mCreateChatroomPopupFragment.bindToLocation(mCurrentLocation);
            refreshChatroomLocation();
        }
        positionPopupFragment(mCreateChatroomPopupFragment);
    }

    /**
     * Only TempEntity and TempGeneratedLocation values are re-fetched; other location types stay
     * bound with their local data. A reply that arrives after the popup was hidden is ignored.
     */
    private void refreshChatroomLocation() {
        if (mCurrentLocation instanceof TempEntity) {
            ContactRetrofitClient.getInstance().fetchContactProfile(mEntityId,
                mCurrentLocation.getId(), mCurrentLocation.getEntityType(), false, true, true, null,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!mCreateChatroomPopupFragment.isVisible()) {
                            return;
                        }

                        TempEntity entity = null;
                        JSONObject userProile = response.optJSONObject("user_profile");
                        // A complete profile builds a full TempEntity from its basic, relationship
                        // and misc sections; otherwise a TempAnonymousEntity is built from the
                        // profile object.
                        if (response.optBoolean("complete")) {
                            entity = new TempEntity(userProile.optJSONObject("basic_info"),
                                userProile.optJSONObject("relationship"),
                                userProile.optJSONObject("misc_info"));
                        } else {
                            entity = new TempAnonymousEntity(userProile);
                        }
                        mCreateChatroomPopupFragment.bindToLocation(entity);
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject response) {}
                });
        } else if (mCurrentLocation instanceof TempGeneratedLocation) {
            GeneratedLocationRetrofitClient.getInstance().fetchGeneratedLocation(mCurrentLocation.getId(),
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!mCreateChatroomPopupFragment.isVisible()) {
                            return;
                        }

                        // The fresh location is parsed from the "location" object of the reply and
                        // replaces what the popup showed.
                        JSONObject location = response.optJSONObject("location");
                        TempGeneratedLocation freshLocation = new TempGeneratedLocation(location);

                        mCreateChatroomPopupFragment.bindToLocation(freshLocation);
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject response) {}
                });
        }
    }

    /**
     * Repositions whichever popup is visible; if both are, the start popup takes precedence.
     */
    private void positionVisiblePopupFragment() {
        if (mStartCreateChatroomPopupFragment.isVisible()) {
            positionPopupFragment(mStartCreateChatroomPopupFragment);
        } else if (mCreateChatroomPopupFragment.isVisible()) {
            positionPopupFragment(mCreateChatroomPopupFragment);
        }
    }

    /**
     * Anchors the popup 38 dp above the marker's screen point, centred horizontally, with its
     * bottom at that point. Example: marker at (500, 800) with 38 dp = 76 px and a 300×200 popup
     * gives left 350 and top 524. A hidden popup is then animated in.
     */
    private void positionPopupFragment(Fragment fragment) {
        hideInstructionsOverlayIfVisible();

        Point point = mMap.getProjection().toScreenLocation(mLocationMarker.getPosition());
        point.y -= Util.dpToPixel(this, 38);

        // The container is chosen by the fragment's id, so any fragment other than the start popup
        // moves the create container.
        RelativeLayout container = fragment.getId() == R.id.start_create_popup ? mStartCreateChatroomContainer
            : mCreateChatroomContainer;

        container.offsetLeftAndRightToPosition(point.x - (fragment.getView().getWidth() / 2));
        container.offsetTopAndBottomToPosition(point.y - fragment.getView().getHeight());

        if (!fragment.isVisible()) {
            if (fragment == mStartCreateChatroomPopupFragment) {
                animateInStartCreatePopupFragment();
            } else if (fragment == mCreateChatroomPopupFragment) {
                animateInCreatePopupFragment();
            }
        }
    }

    /**
     * Shows the start popup, keeps its container invisible until the next frame so its size is
     * known, then grows it from zero scale around its bottom centre.
     */
    private void animateInStartCreatePopupFragment() {
        getFragmentManager().beginTransaction().show(mStartCreateChatroomPopupFragment).commit();
        mStartCreateChatroomContainer.setVisibility(View.INVISIBLE);
        mStartCreateChatroomContainer.post(new Runnable() {
            @Override
            public void run() {
                mStartCreateChatroomContainer.setVisibility(View.VISIBLE);
                mStartCreateChatroomContainer.setPivotX(mStartCreateChatroomContainer.getWidth() / 2);
                mStartCreateChatroomContainer.setPivotY(mStartCreateChatroomContainer.getHeight());
                mStartCreateChatroomContainer.setScaleX(0);
                mStartCreateChatroomContainer.setScaleY(0);

                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(mStartCreateChatroomContainer,
                    PropertyValuesHolder.ofFloat("scaleX", 1),
                    PropertyValuesHolder.ofFloat("scaleY", 1));
                animation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                animation.start();
            }
        });
    }

    /**
     * Morphs the start popup into the create popup. The create container begins scaled to the
     * start container's size and transparent, then grows to full size. At the same time the start
     * container scales up to the create size and fades. Example: start 200×100 and create 400×300
     * begins the create container at 0.5×0.333 and ends the start container at 2×3.
     */
    private void animateInCreatePopupFragment() {
        getFragmentManager().beginTransaction().show(mCreateChatroomPopupFragment).commit();
        // Passes the show time to the create popup; hideAllPopupFragments passes a time as well.
        mCreateChatroomPopupFragment.setDisplayChangeTime(System.currentTimeMillis());
        mCreateChatroomContainer.setAlpha(0.0f);
        mCreateChatroomContainer.post(new Runnable() {
            @Override
            public void run() {
                mCreateChatroomContainer.setPivotX(mCreateChatroomContainer.getWidth() / 2);
                mCreateChatroomContainer.setPivotY(mCreateChatroomContainer.getHeight());
                mCreateChatroomContainer
                    .setScaleX((float) mStartCreateChatroomContainer.getWidth() / mCreateChatroomContainer.getWidth());
                mCreateChatroomContainer
                    .setScaleY((float) mStartCreateChatroomContainer.getHeight() / mCreateChatroomContainer.getHeight());

                ObjectAnimator startFragmentAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    mStartCreateChatroomContainer,
                    PropertyValuesHolder
                        .ofFloat(
                            "scaleX",
                            (float) mCreateChatroomContainer.getWidth()
                                / mStartCreateChatroomContainer.getWidth()),
                    PropertyValuesHolder
                        .ofFloat(
                            "scaleY",
                            (float) mCreateChatroomContainer.getHeight()
                                / mStartCreateChatroomContainer.getHeight()),
                    PropertyValuesHolder.ofFloat("alpha", 0.0f));

                ObjectAnimator createFragmentAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    mCreateChatroomContainer,
                    PropertyValuesHolder.ofFloat("scaleX", 1),
                    PropertyValuesHolder.ofFloat("scaleY", 1),
                    PropertyValuesHolder.ofFloat("alpha", 1));
                // When the morph ends, the start popup is hidden and its container's scale and
                // alpha are reset for the next time it is shown.
                createFragmentAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        getFragmentManager().beginTransaction().hide(mStartCreateChatroomPopupFragment).commit();
                        mStartCreateChatroomContainer.setAlpha(1.0f);
                        mStartCreateChatroomContainer.setScaleX(1.0f);
                        mStartCreateChatroomContainer.setScaleY(1.0f);
                    }
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                animatorSet.play(startFragmentAnimation).with(createFragmentAnimation);
                animatorSet.start();
            }
        });
    }

    /**
     * Shrinks and fades the create popup towards its bottom centre while the marker and overlays
     * fade out at the same time. When it ends, the map and search field are reset and the
     * container's transforms restored.
     */
    private void animateOutCreatePopupFragment() {
        mCreateChatroomContainer.setPivotX(mCreateChatroomContainer.getWidth() / 2);
        mCreateChatroomContainer.setPivotY(mCreateChatroomContainer.getHeight());
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(
            mCreateChatroomContainer,
            PropertyValuesHolder.ofFloat("scaleX", 0),
            PropertyValuesHolder.ofFloat("scaleY", 0),
            PropertyValuesHolder.ofFloat("alpha", 0));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the search text goes through the text watcher, which with watchers on
                // also returns the screen to address mode.
                reset();

                mCreateChatroomContainer.setAlpha(1.0f);
                mCreateChatroomContainer.setScaleX(1.0f);
                mCreateChatroomContainer.setScaleY(1.0f);
            }
        });
        animation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animation.start();

        removeAnnotations(true);
        removeOverlays(true);
    }

    /**
     * Creates the pin on first use and afterwards moves it; either way it ends up visible.
     */
    private void positionMarker(LatLng position) {
        if (mLocationMarker == null) {
            mLocationMarker =
                mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_drop_pin)));
        } else {
            mLocationMarker.setPosition(position);
        }

        if (!mLocationMarker.isVisible()) {
            mLocationMarker.setVisible(true);
        }
    }

    /**
     * Centres the circle on the marker with the given radius, so the marker must exist. The circle
     * and radial line are created once and registered with both listeners; later calls move and
     * resize them. The popup's radius is updated to match.
     */
    private void positionGeofence(double geofenceRadius) {
        LatLng position = mLocationMarker.getPosition();
        if (mGeofenceCircle == null) {
            mGeofenceCircle = mMap.addCircle(
                new CircleOptions().center(position)
                .radius(geofenceRadius)
                .strokeWidth(5)
                .strokeColor(Color.parseColor("#3399ff")));

            mCircleModifyListener.setGeofence(mGeofenceCircle);
            mMarkerDragListener.setGeofence(mGeofenceCircle);
        } else {
            mGeofenceCircle.setCenter(position);
            mGeofenceCircle.setRadius(geofenceRadius);
        }
        mGeofenceCircle.setVisible(true);

        if (mRadialLine == null) {
            mRadialLine =
                mMap.addPolyline(new PolylineOptions()
                    .width(5)
                    .color(Color.parseColor("#3399ff")));

            mCircleModifyListener.setRadialLine(mRadialLine);
            mMarkerDragListener.setRadialLine(mRadialLine);
        }
        // The radial line is rebuilt on every call from the current centre and radius.
        MapUtil.establishRadialLine(mRadialLine, position, mGeofenceCircle.getRadius());
        mRadialLine.setVisible(true);

        mCreateChatroomPopupFragment.updateRadius(geofenceRadius);
    }

    /**
     * Full reset: map cleared first, then the search text.
     */
    private void reset() {
        clearMap();
        clearSearchField();
    }

    private void clearSearchField() {
        mSearchField.setText("");
    }

    /**
     * Hides both popups, the marker and the overlays at once, with no animation.
     */
    private void clearMap() {
        hideAllPopupFragments();
        removeAnnotations(false);
        removeOverlays(false);
    }

    /**
     * Clears the current location (the search text is left as it is), hides both popups and
     * applies that at once so later isVisible checks see them hidden, then resets the create
     * popup.
     */
    private void hideAllPopupFragments() {
        setCurrentLocation(null);
        getFragmentManager()
            .beginTransaction()
            .hide(mStartCreateChatroomPopupFragment)
            .hide(mCreateChatroomPopupFragment)
            .commit();
        getFragmentManager().executePendingTransactions();
        mCreateChatroomPopupFragment.reset(false);
        mCreateChatroomPopupFragment.setDisplayChangeTime(System.currentTimeMillis());
    }

    private boolean isMarkerVisible() {
        return mLocationMarker != null && mLocationMarker.isVisible();
    }

    /**
     * With animate, fades the marker's alpha from 1 to 0, then hides it and restores its alpha;
     * without it, hides it at once. Nothing happens if no visible marker exists.
     */
    private void removeAnnotations(boolean animate) {
        if (!isMarkerVisible()) {
            return;
        }

        if (animate) {
            ObjectAnimator markerDisappearAnimator = ObjectAnimator.ofFloat(mLocationMarker, "alpha", 1f, 0f);
            markerDisappearAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    mLocationMarker.setAlpha(1.0f);
                    mLocationMarker.setVisible(false);
                }
            });
            markerDisappearAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            markerDisappearAnimator.start();
        } else if (mLocationMarker != null) {
            mLocationMarker.setVisible(false);
        }
    }

    private boolean isGeofenceCircleVisible() {
        return mGeofenceCircle != null && mGeofenceCircle.isVisible();
    }

    private boolean isRadialLineVisible() {
        return mRadialLine != null && mRadialLine.isVisible();
    }

    /**
     * With animate, fades the circle stroke and the line colour from opaque to transparent, then
     * restores the colours and hides both; without it, hides them at once. Nothing happens when
     * neither is visible.
     */
    private void removeOverlays(boolean animate) {
        if (!isGeofenceCircleVisible() && !isRadialLineVisible()) {
            return;
        }

        if (animate) {
            List<Animator> animations = new ArrayList<>();

            if (mGeofenceCircle != null && mGeofenceCircle.isVisible()) {
                ObjectAnimator circleDisappearAnimator =
                    ObjectAnimator.ofInt(mGeofenceCircle, "strokeColor",
                        Color.parseColor("#ff3399ff"),
                        Color.parseColor("#003399ff"));
                // ArgbEvaluator blends each colour channel separately; a plain int interpolation
                // would step through unrelated colours.
                circleDisappearAnimator.setEvaluator(new ArgbEvaluator());
                animations.add(circleDisappearAnimator);
            }

            if (mRadialLine != null && mLocationMarker.isVisible()) {
                ObjectAnimator lineDisappearAnimator =
                    ObjectAnimator.ofInt(mRadialLine, "color",
                        Color.parseColor("#ff3399ff"),
                        Color.parseColor("#003399ff"));
                lineDisappearAnimator.setEvaluator(new ArgbEvaluator());
                animations.add(lineDisappearAnimator);
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            animatorSet.playTogether(animations);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (mGeofenceCircle != null) {
                        mGeofenceCircle.setStrokeColor(Color.parseColor("#3399ff"));
                        mGeofenceCircle.setVisible(false);
                    }
                    if (mRadialLine != null) {
                        mRadialLine.setColor(Color.parseColor("#3399ff"));
                        mRadialLine.setVisible(false);
                    }
                }
            });
            animatorSet.start();
        } else {
            if (mGeofenceCircle != null) {
                mGeofenceCircle.setVisible(false);
            }
            if (mRadialLine != null) {
                mRadialLine.setVisible(false);
            }
        }
    }

    /**
     * A non-null location writes "name, dash string, address" into the field, or the name alone
     * when the address is empty. Example: "Cafe" and "1 Main St" give "Cafe", the dash string,
     * then "1 Main St", separated by spaces. A null clears only the field's backing value.
     */
    private void setCurrentLocation(IdentifiableAddress selectedLocation) {
        mCurrentLocation = selectedLocation;
        if (mCurrentLocation != null) {
            updateSearchField(mCurrentLocation.getFullName()
                + (mCurrentLocation.getAddress().isEmpty() ? "" : " " + getString(R.string.dash) + " " +
                    mCurrentLocation.getAddress()));
        }
    }

    /**
     * Tries three sources in order: a current place from PlaceHelper, shown directly as a known
     * location; else the last device location, animated to and reverse-geocoded; else an error
     * toast.
     */
    public void onPinpointClicked(View v) {
        if (PlaceHelper.getCurrentPlace(1) != null) {
            clearSearchField();
            IdentifiableAddress birthplace =
                PlaceHelper.convertPlaceToIdentifiableAddress(
                    PlaceHelper.getCurrentPlace(1));
            setCurrentLocation(birthplace);
            displayChatroomLocationAtAddress(mCurrentLocation);
        } else if (LocationUpdater.getInstance().getCurrentLocation() != null) {
            clearSearchField();
            Location location = LocationUpdater.getInstance().getCurrentLocation();
            LatLng finalLocation = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLng(finalLocation), 150, null);
            reverseGeocodeAndVerify(finalLocation);
        } else {
            Toast.makeText(this, R.string.error_cannot_retrieve_current_location, Toast.LENGTH_LONG)
                .show();
        }
    }

    public void onHelpClicked(View v) {
        launchTutorialCards();
    }

    /**
     * Auto-launches the tutorial only when none is showing and the shown flag has not yet been
     * saved; dismissing or cancelling the tutorial saves it.
     */
    private void launchTutorialCardsIfNeeded() {
        if (mTutorialFragment == null &&
            !Application.get().getPreferences().getBoolean("location_finder_tour_shown", false)) {
            launchTutorialCards();
        }
    }

    /**
     * Reuses an existing fragment; the isAdded check makes a second help tap while the cards are
     * up do nothing.
     */
    private void launchTutorialCards() {
        if (mTutorialFragment == null) {
            mTutorialFragment = new ChatroomFinderTutorialFragment();
        }

        if (!mTutorialFragment.isAdded()) {
            animateInTutorialCards();
        }
    }

    /**
     * Adds the tutorial fragment and, once laid out, grows its container out of the help button.
     * The help button scales towards the container and fades while the pinpoint button fades.
     * Offsets come from the centres of both views' global rectangles.
     */
    @SuppressWarnings("deprecation")
    private void animateInTutorialCards() {
        mTutorialContainer.setVisibility(View.INVISIBLE);
        getFragmentManager().beginTransaction().add(R.id.tutorial, mTutorialFragment).commit();
        mTutorialContainer.post(new Runnable() {
            @Override
            public void run() {
                Rect buttonRect = new Rect();
                mHelpButton.getGlobalVisibleRect(buttonRect);
                Rect tutorialRect = new Rect();
                mTutorialContainer.getGlobalVisibleRect(tutorialRect);

                mTutorialContainer.setVisibility(View.VISIBLE);

                mTutorialContainer.setScaleX((float) mHelpButton.getWidth() / mTutorialContainer.getWidth());
                mTutorialContainer.setScaleY((float) mHelpButton.getHeight() / mTutorialContainer.getHeight());
                mTutorialContainer.setAlpha(0.75f);

                mTutorialContainer.setTranslationX(buttonRect.exactCenterX() - tutorialRect.exactCenterX());
                mTutorialContainer.setTranslationY(buttonRect.exactCenterY() - tutorialRect.exactCenterY());

                int duration = getResources().getInteger(R.integer.milli_300);
                mPinpointButton.animate().setDuration(duration).alpha(0.0f);
                mHelpButton.animate()
                    .setDuration(duration)
                    .scaleX((float) mTutorialContainer.getWidth() / mHelpButton.getWidth())
                    .scaleY((float) mTutorialContainer.getHeight() / mHelpButton.getHeight())
                    .alpha(0.0f)
                    .translationX(tutorialRect.exactCenterX() - buttonRect.exactCenterX())
                    .translationY(tutorialRect.exactCenterY() - buttonRect.exactCenterY())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // When the grow ends, both buttons are hidden with their transforms
                            // reset, ready for the reverse animation.
                            mHelpButton.setVisibility(View.INVISIBLE);
                            mHelpButton.setScaleX(1.0f);
                            mHelpButton.setScaleY(1.0f);
                            mHelpButton.setAlpha(1.0f);
                            mHelpButton.setTranslationX(0.0f);
                            mHelpButton.setTranslationY(0.0f);

                            mPinpointButton.setVisibility(View.INVISIBLE);
                            mPinpointButton.setAlpha(1.0f);
                        }
                    });
                // Clears any end listener left on the container's animator from a previous exit
                // animation.
                mTutorialContainer.animate()
                    .setDuration(duration)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(1.0f)
                    .translationX(0.0f)
                    .translationY(0.0f)
                    .setListener(null);
            }
        });
    }

    /**
     * Reverses animateInTutorialCards. When it ends, the fragment is removed, the container is
     * reset and hidden, the reference is cleared so the next launch builds a new fragment, and
     * then endListener runs.
     */
    @SuppressWarnings("deprecation")
    private void animateOutTutorialCards(Animator.AnimatorListener endListener) {
        Rect buttonRect = new Rect();
        mHelpButton.getGlobalVisibleRect(buttonRect);
        Rect tutorialRect = new Rect();
        mTutorialContainer.getGlobalVisibleRect(tutorialRect);

        mHelpButton.setVisibility(View.VISIBLE);
        mHelpButton.setScaleX((float) mTutorialContainer.getWidth() / mHelpButton.getWidth());
        mHelpButton.setScaleY((float) mTutorialContainer.getHeight() / mHelpButton.getHeight());
        mHelpButton.setAlpha(0.0f);
        mHelpButton.setTranslationX(tutorialRect.exactCenterX() - buttonRect.exactCenterX());
        mHelpButton.setTranslationY(tutorialRect.exactCenterY() - buttonRect.exactCenterY());

        mPinpointButton.setVisibility(View.VISIBLE);
        mPinpointButton.setAlpha(0.0f);

        int duration = getResources().getInteger(R.integer.milli_300);
        mHelpButton.animate()
            .setDuration(duration)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .alpha(1.0f)
            .translationX(0.0f)
            .translationY(0.0f)
            .setListener(null);
        mPinpointButton.animate().setDuration(duration).alpha(1.0f);
        mTutorialContainer.animate()
            .setDuration(duration)
            .scaleX((float) mHelpButton.getWidth() / mTutorialContainer.getWidth())
            .scaleY((float) mHelpButton.getHeight() / mTutorialContainer.getHeight())
            .alpha(0.0f)
            .translationX(buttonRect.exactCenterX() - tutorialRect.exactCenterX())
            .translationY(buttonRect.exactCenterY() - tutorialRect.exactCenterY())
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    getFragmentManager().beginTransaction().remove(mTutorialFragment).commit();

                    mTutorialContainer.setVisibility(View.INVISIBLE);
                    mTutorialContainer.setScaleX(1.0f);
                    mTutorialContainer.setScaleY(1.0f);
                    mTutorialContainer.setAlpha(1.0f);
                    mTutorialContainer.setTranslationX(0.0f);
                    mTutorialContainer.setTranslationY(0.0f);

                    mTutorialFragment = null;

                    if (endListener != null) {
                        endListener.onAnimationEnd(animation);
                    }
                }
            });
    }

    /**
     * Shows the tooltip, keeps it up for 2000 ms after the grow ends, then hides it and calls
     * endListener once the hide finishes.
     */
    private void temporarilyShowTooltip(final View tooltip, final PointF pivotPoint,
        final Animator.AnimatorListener endListener) {
        showTooltip(tooltip, pivotPoint, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tooltip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideTooltip(tooltip, pivotPoint, endListener);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Only the search and pinpoint tooltips are animated; any other view is ignored and its
     * listener never called.
     */
    private void showTooltip(View tooltip, PointF pivotPoint, Animator.AnimatorListener endListener) {
        if (tooltip != mSearchFieldToolTip && tooltip != mPinpointToolTip) {
            return;
        }

        prepareTooltipForAnimation(tooltip, pivotPoint, true);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(tooltip,
            PropertyValuesHolder.ofFloat("scaleX", 1f), PropertyValuesHolder.ofFloat("scaleY", 1f));
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        if (endListener != null) {
            animator.addListener(endListener);
        }
        animator.start();
    }

    /**
     * Shrinks the tooltip to its pivot, then sets its scale back to 1 and hides it. Its own
     * listener is added before endListener, so the reset happens first.
     */
    private void hideTooltip(final View tooltip, PointF pivotPoint, Animator.AnimatorListener endListener) {
        if (tooltip != mSearchFieldToolTip && tooltip != mPinpointToolTip) {
            return;
        }

        prepareTooltipForAnimation(tooltip, pivotPoint, false);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(tooltip,
            PropertyValuesHolder.ofFloat("scaleX", 0f), PropertyValuesHolder.ofFloat("scaleY", 0f));
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                tooltip.setScaleX(1f);
                tooltip.setScaleY(1f);
                tooltip.setVisibility(View.INVISIBLE);
            }
        });
        if (endListener != null) {
            animator.addListener(endListener);
        }
        animator.start();
    }

    /**
     * Places the pivot in the tooltip's own coordinates and sets the starting scale, 0 to grow or
     * 1 to shrink, before making it visible.
     */
    private void prepareTooltipForAnimation(View tooltip, PointF pivotPoint, boolean shouldShow) {
        tooltip.setPivotX(pivotPoint.x);
        tooltip.setPivotY(pivotPoint.y);
        tooltip.setScaleX(shouldShow ? 0f : 1f);
        tooltip.setScaleY(shouldShow ? 0f : 1f);
        tooltip.setVisibility(View.VISIBLE);
    }

    /**
     * While an unsaved new chatroom popup is open, asks for confirmation before leaving; otherwise
     * closes at once.
     */
    public void onDoneClicked(View v) {
        if (mCurrentLocation == null && mCreateChatroomPopupFragment.isVisible()) {
            SimpleDialogFragment confirmationDialogFragment = new SimpleDialogFragment();
            confirmationDialogFragment.setTitle(getString(R.string.chatroom_not_saved));
            confirmationDialogFragment.setMessage(getString(R.string.if_you_leave_before_saving_your_chatroom));
            confirmationDialogFragment.setPositiveButton(R.string.bttn_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            confirmationDialogFragment.setNegativeButton(R.string.bttn_no, null);
            confirmationDialogFragment.show(getFragmentManager(), "ShowChatroomNotSavedDialog");
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Triggers a location upload only when a chatroom was created in this session.
        if (mChatroomCreated) {
            LocationUpdater.getInstance().uploadLocation();
        }

        super.finish();
    }

    @Override
    public void onContentClicked() {
        // Tapping the popup content re-centres the camera on the marker and shows the create popup
        // again.
        zoomIntoLocation();
    }

    @Override
    public void onNextClicked() {
        // Next and Back move between the info and geofence steps; changeMode shows or hides the
        // circle.
        changeMode(SelectMode.MODE_GEOFENCE);
    }

    @Override
    public void onBackClicked() {
        changeMode(SelectMode.MODE_INFO);
    }

    @Override
    public void onExitClicked() {
        // Closing the create popup fades everything out and resets the screen.
        animateOutCreatePopupFragment();
    }

    @Override
    public TempGeofencedLocation getProposedLocation() {
        // Needs both the marker and the circle. The pin position and the circle centre are sent
        // separately, with the trimmed search text as the address.
        LatLng markerPosition = mLocationMarker.getPosition();
        LatLng geofenceCenter = mGeofenceCircle.getCenter();

        return new TempGeofencedLocation(markerPosition.latitude, markerPosition.longitude,
            mSearchField.getText().toString().trim(), geofenceCenter.latitude,
            geofenceCenter.longitude, mGeofenceCircle.getRadius());
    }

    @Override
    public void creationSuccess(TempGeneratedLocation location, boolean displayChatroom) {
        // Enters address mode first, so the search bar and map taps come back.
        mChatroomCreated = true;
        changeMode(SelectMode.MODE_ADDRESS);
        // With displayChatroom, the map is cleared and the new location is shown from the start in
        // view mode. Otherwise the open popup is rebound in place to the new location while the
        // mode stays at address.
        if (displayChatroom) {
            clearMap();
            setCurrentLocation(location);
            displayChatroomLocationAtAddress(mCurrentLocation);
        } else {
            setCurrentLocation(location);
            mCreateChatroomPopupFragment.reset(true);
            mCreateChatroomPopupFragment.bindToLocation(mCurrentLocation);
        }
    }

    @Override
    public void creationFailure() {

    }

    @Override
    public void onBackPressed() {
        // Back closes the create popup if it is open, before it leaves the activity.
        if (mCreateChatroomPopupFragment.isVisible()) {
            onExitClicked();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Saves the shown flag, animates the cards out, then 500 ms later shows the search tooltip
     * followed by the pinpoint tooltip, each only if its view is on screen. The search tooltip
     * grows from its top centre, the pinpoint one from its right edge midpoint.
     */
    @Override
    public void onViewDismissed() {
        Application.get().getPreferences().edit().putBoolean("location_finder_tour_shown", true).apply();
        animateOutTutorialCards(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchField.isShown()) {
                            temporarilyShowTooltip(mSearchFieldToolTip, new PointF(mSearchFieldToolTip
                                .getWidth() / 2, 0),
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (mPinpointButton.isShown()) {
                                            temporarilyShowTooltip(
                                                mPinpointToolTip,
                                                new PointF(
                                                    mPinpointToolTip.getWidth(),
                                                    mPinpointToolTip.getHeight() / 2),
                                                null);
                                        }
                                    }
                                });
                        } else if (mPinpointButton.isShown()) {
                            temporarilyShowTooltip(
                                mPinpointToolTip,
                                new PointF(
                                    mPinpointToolTip.getWidth(),
                                    mPinpointToolTip.getHeight() / 2),
                                null);
                        }
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onViewCancelled() {
        // Cancelling also saves the shown flag but skips the tooltips.
        Application.get().getPreferences().edit().putBoolean("location_finder_tour_shown", true).apply();
        animateOutTutorialCards(null);
    }

    @Override
    protected int getContentViewId() {
        // The layout the base activity inflates as its content view.
        return R.layout.chatroom_finder;
    }
}
