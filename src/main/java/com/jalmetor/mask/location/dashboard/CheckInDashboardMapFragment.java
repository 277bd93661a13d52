/*
 * Shows one carousel item as a card: a hybrid map with no gestures, pinned at the item's
 * coordinates, with the item's background image, description, custom view and overlay color on
 * top. The item arrives through newInstance or update. It is saved to the instance state when it
 * is Parcelable, and onCreate restores it after the system rebuilds the fragment. Lifecycle
 * callbacks are forwarded to the embedded MapView, which needs them to work. refreshView needs
 * both the view and a non-null item, so it first runs from onActivityCreated, once the view
 * exists.
 */
package com.jalmetor.mask.location.dashboard;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.fragments.RefreshableFragment;
import com.jalmetor.mask.location.Addressable;

public class CheckInDashboardMapFragment extends Fragment implements RefreshableFragment {

    /**
     * Fraction of the display width used as left and right padding: on a 1080 px wide display,
     * 0.078125 * 1080 = 84.375, which is cast to 84 px on each side. It is public, static and not
     * final, so a change affects every view inflated afterwards.
     */
    public static double PADDING_LEFT_RIGHT_RATIO = 0.078125;
    private MapView mMapView;
    private GoogleMap mMap;
    private CarouselDisplayable mItem;
    private TextView mTapInstructions;
    private ViewGroup mCustomViewContainer;
    private View mOverlay;
    private View.OnClickListener mClickListener;

    public CheckInDashboardMapFragment() {
    }

    public static CheckInDashboardMapFragment newInstance(CarouselDisplayable item) {
        CheckInDashboardMapFragment fragment = new CheckInDashboardMapFragment();
        // The overlay does not exist yet, so update only stores the item, and onCreateView applies
        // the tag later.
        fragment.update(item);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The item is read back only when none was set, which happens when the system rebuilds the
        // fragment through the empty constructor. The key is removed before super.onCreate, so the
        // bundle passed on, including to MapView.onCreate, no longer carries it.
        if (savedInstanceState != null) {
            if (mItem == null) {
                update(savedInstanceState.get("com.jalmetor.EXTRA_LIST_DATA"));
            }
            savedInstanceState.remove("com.jalmetor.EXTRA_LIST_DATA");
        }

        super.onCreate(savedInstanceState);
        try {
            MapsInitializer.initialize(Application.get());
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.checkin_dashboard_carousel_item, container, false);

        // The padding is computed from the whole display width, not from the container's width.
        int deltaForMapRatio = (int) (PADDING_LEFT_RIGHT_RATIO * Application.get()
                .getResources()
                .getDisplayMetrics().widthPixels);
        view.setPadding(deltaForMapRatio, 0, deltaForMapRatio, 0);

        mMapView = view.findViewById(R.id.mapview);
        // The MapView must get onCreate with the saved state before any of the lifecycle calls
        // forwarded below.
        mMapView.onCreate(savedInstanceState);
        mTapInstructions = view.findViewById(R.id.tap_instructions);
        mCustomViewContainer = view.findViewById(R.id.custom_view_container);
        mOverlay = view.findViewById(R.id.overlay);
        // The tag and listener may have been set before the view existed, so they are applied here
        // from the fields; update and setOnClickListener apply any later changes directly.
        mOverlay.setTag(mItem);
        mOverlay.setOnClickListener(mClickListener);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
        // Clearing mMap makes the next refreshView on a new view ask for a new map instead of
        // keeping one tied to the destroyed MapView.
        mMap = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs here rather than in onCreateView because refreshView finds child views through
        // getView(), which is only set after onCreateView returns.
        refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);

        // Only Parcelable items survive recreation; any other item is not saved, so onCreate then
        // finds nothing to restore.
        CarouselDisplayable item = mItem;
        if (item instanceof Parcelable) {
            outState.putParcelable("com.jalmetor.EXTRA_LIST_DATA", (Parcelable) mItem);
        }
    }

    @Override
    public void updateAndRefreshView(Object data) {
        update(data);
        refreshView();
    }


    @Override
    public void update(Object data) {
        // The cast throws ClassCastException for anything that is not a CarouselDisplayable; null
        // is accepted and stored.
        mItem = (CarouselDisplayable) data;
        if (mOverlay != null) {
            mOverlay.setTag(mItem);
        }
    }

    @Override
    public void refreshView() {
        // The map is set up only once per view. If the item changes later, its marker and camera are not
        // moved.
        if (mMap == null) {
            // The callback runs later on the main thread and reads mItem at that time, so an
            // update made before the map is ready still decides the marker.
            mMapView.getMapAsync(googleMap -> {
                mMap = googleMap;

                UiSettings uiSettings = mMap.getUiSettings();
                // Gestures and zoom controls are off, so the map only displays and cannot be
                // panned or zoomed.
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mMap.setIndoorEnabled(false);

                if (mItem instanceof Addressable) {
                    LatLng location = new LatLng(((Addressable) mItem).getLatitude(),
                            ((Addressable) mItem).getLongitude());
                    mMap.addMarker(new MarkerOptions()
                            .position(location)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.map_drop_pin)));
                    // The camera is centred on the pin at zoom level 16. With an item that is not
                    // Addressable, the map shows no marker and keeps its default camera.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
                }
            });
        }
        ImageView backgroundImage = getView().findViewById(R.id.image);
        View addressContainer = getView().findViewById(R.id.address_container);
        boolean hasImage = mItem.hasImage();

        // Without an image, the image view is removed from the layout, but the address container
        // is only made INVISIBLE, so it keeps its space.
        backgroundImage.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        addressContainer.setVisibility(hasImage ? View.VISIBLE : View.INVISIBLE);
        if (hasImage) {
            mItem.createCarouselImageRequest(getActivity())
                    .placeholder(R.drawable.color_cccccc)
                    .centerCrop()
                    .into(backgroundImage);
            ((TextView) addressContainer.findViewById(R.id.address))
                    .setText(mItem.getDescription());
        }

        // Old content is cleared on every refresh, so repeated calls do not stack custom views.
        mCustomViewContainer.removeAllViews();
        View customView = mItem.getCustomView(getActivity());
        if (customView != null) {
            // A View can have only one parent, and an item may return a cached view that is still
            // attached elsewhere, so it is detached first; otherwise addView would throw.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }

            mCustomViewContainer.addView(customView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }

        View overlay = getView().findViewById(R.id.image_overlay);
        overlay.setBackgroundColor(mItem.getImageOverlayColor());
    }

    public void updateTapInstructionsVisibility(boolean visible) {
        // This needs onCreateView to have run first; before that, mTapInstructions is null.
        mTapInstructions.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
        if (mOverlay != null) {
            mOverlay.setOnClickListener(mClickListener);
        }
    }
}
