/*
 * Stand-in for Google Play services' MapView: the device's Play services host can't run here.
 * A plain view whose getMapAsync hands over a GoogleMap that keeps markers, circles, polylines and
 * the camera. It draws them on a plain background (no tiles), and turns a tap into a marker or map
 * click, a long press on a draggable marker into a marker drag, and a drag into a pan.
 * Called members only.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the GoogleMap it shares on a flat colored background and turns touches into taps, marker
 * drags and pans that it hands back to that map. Unlike the Play services view, it loads no map
 * tiles and has no zoom, tilt or rotate gestures.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFE8E4DC;
    private static final int MARKER_COLOR = 0xFFE53935;
    private static final int DEFAULT_MARKER_SIZE_DP = 24;

    private final GoogleMap mMap;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Drawable> mIcons = new HashMap<>();
    private final GestureDetector mGestureDetector;
    private Marker mDraggedMarker;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, new GoogleMap());
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, null, 0, new GoogleMap());
        if (options != null) {
            options.applyTo(mMap);
        }
    }

    /**
     * For MapFragment, which owns its map before its view exists.
     */
    MapView(Context context, GoogleMap map) {
        this(context, null, 0, map);
    }

    private MapView(Context context, AttributeSet attrs, int defStyleAttr, GoogleMap map) {
        super(context, attrs, defStyleAttr);
        mMap = map;
        mMap.setView(this);
        setWillNotDraw(false);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    /* -------------------- lifecycle: nothing to start or stop -------------------- */

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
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

    /* ---------------------------------- drawing ---------------------------------- */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = mMap.getProjection();

        // Circles are drawn as outlines only, with no fill, whereas Play services circles can also
        // be filled with a fill color.
        mPaint.setStyle(Paint.Style.STROKE);
        for (Circle circle : mMap.getCircles()) {
            if (circle.isVisible() && circle.getCenter() != null) {
                PointF center = projection.toScreenPoint(circle.getCenter());
                mPaint.setColor(circle.getStrokeColor());
                mPaint.setStrokeWidth(circle.getStrokeWidth());
                canvas.drawCircle(center.x, center.y,
                        projection.metersToPixels(circle.getRadius(), circle.getCenter().latitude), mPaint);
            }
        }
        for (Polyline polyline : mMap.getPolylines()) {
            List<LatLng> points = polyline.getPoints();
            if (polyline.isVisible() && points.size() > 1) {
                mPaint.setColor(polyline.getColor());
                mPaint.setStrokeWidth(polyline.getWidth());
                PointF from = projection.toScreenPoint(points.get(0));
                for (int i = 1; i < points.size(); i++) {
                    PointF to = projection.toScreenPoint(points.get(i));
                    canvas.drawLine(from.x, from.y, to.x, to.y, mPaint);
                    from = to;
                }
            }
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (Marker marker : mMap.getMarkers()) {
            if (marker.isVisible() && marker.getPosition() != null) {
                drawMarker(canvas, marker, getMarkerBounds(marker, projection));
            }
        }
        for (Marker marker : mMap.getMarkers()) {
            if (marker.isVisible() && marker.isInfoWindowShown() && marker.getPosition() != null) {
                drawInfoWindow(canvas, marker, getMarkerBounds(marker, projection));
            }
        }
    }

    private void drawMarker(Canvas canvas, Marker marker, Rect bounds) {
        int alpha = Math.round(Math.max(0f, Math.min(1f, marker.getAlpha())) * 255);
        Drawable icon = getIcon(marker.getIcon());
        if (icon != null) {
            icon.setBounds(bounds);
            icon.setAlpha(alpha);
            icon.draw(canvas);
        } else {
            // With no icon, or one whose resource failed to load, the marker is a plain red dot,
            // not the Play services default red pin.
            mPaint.setColor(MARKER_COLOR);
            mPaint.setAlpha(alpha);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, mPaint);
            mPaint.setAlpha(255);
        }
    }

    /**
     * The info window comes from the map's InfoWindowAdapter (window, else contents) and sits
     * above the marker.
     */
    private void drawInfoWindow(Canvas canvas, Marker marker, Rect markerBounds) {
        GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        // With no adapter, or when both adapter methods return null, no window is drawn here,
        // whereas Play services then shows its default window built from the marker's title and
        // snippet.
        if (adapter == null) {
            return;
        }
        View window = adapter.getInfoWindow(marker);
        if (window == null) {
            window = adapter.getInfoContents(marker);
        }
        if (window == null) {
            return;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        canvas.save();
        canvas.translate(markerBounds.exactCenterX() - window.getMeasuredWidth() / 2f,
                markerBounds.top - window.getMeasuredHeight());
        window.draw(canvas);
        canvas.restore();
    }

    private Drawable getIcon(BitmapDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        int resourceId = descriptor.getResourceId();
        if (!mIcons.containsKey(resourceId)) {
            Drawable icon = null;
            try {
                icon = getContext().getDrawable(resourceId);
            } catch (RuntimeException e) {
                // a missing resource is drawn as a plain dot
            }
            mIcons.put(resourceId, icon == null ? null : icon.mutate());
        }
        return mIcons.get(resourceId);
    }

    /**
     * The icon's bounds on screen, with the marker's position at the middle of its bottom edge.
     */
    private Rect getMarkerBounds(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Drawable icon = getIcon(marker.getIcon());
        int defaultSize = Math.round(DEFAULT_MARKER_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : defaultSize;
        int height = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : defaultSize;
        return new Rect(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
    }

    /* ---------------------------------- touches ---------------------------------- */

    private Marker findMarkerAt(float x, float y) {
        Projection projection = mMap.getProjection();
        List<Marker> markers = mMap.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && marker.getPosition() != null
                    && getMarkerBounds(marker, projection).contains((int) x, (int) y)) {
                return marker;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDraggedMarker != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                mMap.onMarkerDrag(mDraggedMarker, mMap.getProjection()
                        .fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                Marker marker = mDraggedMarker;
                mDraggedMarker = null;
                mMap.onMarkerDragEnd(marker);
            }
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Marker marker = findMarkerAt(e.getX(), e.getY());
            mMap.onTap(marker, marker != null ? null
                    : mMap.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Marker marker = findMarkerAt(e.getX(), e.getY());
            if (marker != null && marker.isDraggable()) {
                mDraggedMarker = marker;
                mMap.onMarkerDragStart(marker);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mDraggedMarker == null && mMap.getUiSettings().isScrollGesturesEnabled()) {
                LatLng target = mMap.getProjection().fromScreenLocation(
                        new Point(Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f + distanceY)));
                mMap.cancelPendingAnimation();
                mMap.setCameraPosition(new CameraPosition(target, mMap.getCameraPosition().zoom));
            }
            return true;
        }
    }
}
