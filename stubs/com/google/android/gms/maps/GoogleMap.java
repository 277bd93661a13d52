/*
 * Stand-in for Google Play services' GoogleMap: the device's Play services host can't run here.
 * Keeps the markers, circles, polylines, camera and listeners; the MapView it belongs to draws
 * them and turns touches into clicks, marker drags and pans. Camera moves are immediate; an
 * animated move calls its callback's onFinish after the duration, or onCancel when another move
 * comes first. Called members only.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0f);

    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    private CancelableCallback mPendingCallback;
    private Runnable mPendingFinish;

    private View mView;

    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            if (mView != null) {
                mView.invalidate();
            }
        }
    };

    GoogleMap() {
    }

    void setView(View view) {
        mView = view;
    }

    /* ---------------------------------- shapes ---------------------------------- */

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mRedraw);
        mMarkers.add(marker);
        mRedraw.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mRedraw);
        mCircles.add(circle);
        mRedraw.run();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mRedraw);
        mPolylines.add(polyline);
        mRedraw.run();
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
        mRedraw.run();
    }

    List<Marker> getMarkers() {
        return mMarkers;
    }

    List<Circle> getCircles() {
        return mCircles;
    }

    List<Polyline> getPolylines() {
        return mPolylines;
    }

    /* ---------------------------------- camera ---------------------------------- */

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        setCameraPosition(update.applyTo(mCameraPosition));
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelPendingAnimation();
        // The Play services map moves the camera gradually over durationMs, but here the camera
        // jumps to the new position at once; only the callback's onFinish waits for the duration.
        setCameraPosition(update.applyTo(mCameraPosition));
        mPendingCallback = callback;
        mPendingFinish = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = mPendingCallback;
                mPendingCallback = null;
                mPendingFinish = null;
                if (finished != null) {
                    finished.onFinish();
                }
            }
        };
        mHandler.postDelayed(mPendingFinish, Math.max(0, durationMs));
    }

    /**
     * A user pan also cancels a running animation.
     */
    void cancelPendingAnimation() {
        if (mPendingFinish != null) {
            mHandler.removeCallbacks(mPendingFinish);
            mPendingFinish = null;
            CancelableCallback cancelled = mPendingCallback;
            mPendingCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    void setCameraPosition(CameraPosition position) {
        mCameraPosition = position;
        mRedraw.run();
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(position);
        }
    }

    public Projection getProjection() {
        int width = mView == null ? 0 : mView.getWidth();
        int height = mView == null ? 0 : mView.getHeight();
        float density = mView == null ? 1f : mView.getResources().getDisplayMetrics().density;
        return new Projection(mCameraPosition, width, height, density);
    }

    /* ---------------------------------- settings ---------------------------------- */

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The stand-in has no indoor maps.
     */
    public void setIndoorEnabled(boolean enabled) {
    }

    /**
     * The stand-in draws one plain background for every map type.
     */
    public void setMapType(int type) {
    }

    /* ---------------------------------- listeners ---------------------------------- */

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
        mRedraw.run();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    /* ------------------------- touches, from the MapView ------------------------- */

    /**
     * A tap on a marker goes to the marker click listener; unless it takes the tap, the marker's
     * info window opens and the camera moves to it. A tap elsewhere closes info windows and goes
     * to the map click listener.
     */
    void onTap(Marker marker, LatLng point) {
        if (marker != null) {
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);
            }
            return;
        }
        for (Marker each : new ArrayList<>(mMarkers)) {
            if (each.isInfoWindowShown()) {
                each.hideInfoWindow();
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    void onMarkerDragStart(Marker marker) {
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragStart(marker);
        }
    }

    void onMarkerDrag(Marker marker, LatLng position) {
        marker.setPosition(position);
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDrag(marker);
        }
    }

    void onMarkerDragEnd(Marker marker) {
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragEnd(marker);
        }
    }
}
