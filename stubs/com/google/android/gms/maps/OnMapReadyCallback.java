/*
 * Stand-in for Google Play services' OnMapReadyCallback: the device's Play services host can't run
 * here. Called members only.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
