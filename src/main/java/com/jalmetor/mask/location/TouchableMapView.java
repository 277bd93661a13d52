package com.jalmetor.mask.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * Touchable map view extension that always lets us know when the user is
 * touching the map
 */

public class TouchableMapView extends MapView {
    /**
     * Client listener
     */
    private View.OnTouchListener mListener;

    /**
     * Basic constructors
     */
    public TouchableMapView(Context context) {
        super(context);
    }

    public TouchableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchableMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /**
     * If the listener returns true, super is skipped and the map never receives that event;
     * otherwise both see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Always pass onto listener
        return ((mListener != null && mListener.onTouch(this, event)) || super.dispatchTouchEvent(event));
    }

    /**
     * The listener is kept here rather than handed to View, so it runs from dispatchTouchEvent,
     * before the map and its children see the event.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        mListener = listener;
    }
}
