package com.jalmetor.mask.location;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.jalmetor.mask.R;

/**
 * Map fragment whose map is a {@link TouchableMapView}, so a touch listener can see (and consume)
 * touches before the map does. The fragment's lifecycle is forwarded to the map view.
 */
public class TouchableMapFragment extends Fragment {

    private TouchableMapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mapview, container, false);
        mMapView = (TouchableMapView) view.findViewById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Null when the fragment never made its view.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Must be called once the view exists (a fragment from a layout has it after setContentView).
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mMapView.getMapAsync(callback);
    }

    /**
     * The listener runs before the map on every touch; returning true keeps the touch from the
     * map. Null clears it.
     */
    public void setOnTouchListener(View.OnTouchListener listener) {
        mMapView.setOnTouchListener(listener);
    }
}
