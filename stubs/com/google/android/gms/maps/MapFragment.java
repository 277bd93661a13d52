/*
 * Stand-in for Google Play services' MapFragment: the device's Play services host can't run here.
 * A plain (framework) fragment whose view is a stand-in MapView and whose getMapAsync hands over
 * its GoogleMap. Called members only.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MapFragment() {
    }

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        if (options != null) {
            options.applyTo(fragment.mMap);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), mMap);
    }

    /**
     * The map is always ready: the callback is posted to the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
