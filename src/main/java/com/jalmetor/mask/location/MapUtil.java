/*
 * Map helpers for a geofence the user edits on a Google map: a circle, a radial line from its
 * centre and a draggable marker. MapTouchListener resizes the circle while a press that began
 * inside it moves. MarkerDragListener hides both shapes during a marker drag and recentres them on
 * drop. Both redraw the line through establishRadialLine. SmartCameraChangeListener polls the
 * camera target until it settles, and the static helpers offset coordinates by metres on a
 * flat-earth approximation, build boxes, compare points and format radii as feet/miles or
 * metres/kilometres strings.
 */
package com.jalmetor.mask.location;

import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MapUtil
{
    public static final int    DEFAULT_RADIUS_METERS     = 50;
    /**
     * Metres per degree of latitude, used as a divisor to turn metre offsets into degrees;
     * longitude offsets also divide by cos(latitude) because degrees of longitude shrink away from
     * the equator.
     */
    public static final int    METERS_TO_DEGREE_RATIO    = 111111;
    public static final int    TIME_ANIMATE_CAMERA       = 10 * 50;

    public static class MapTouchListener implements View.OnTouchListener
    {
        private Circle   mGeofenceCircle;
        private Polyline mRadialLine;

        boolean          mMoveCircle = false;
        /**
         * Float.MIN_VALUE is the smallest positive float, not a negative number, so by default the
         * clamp only keeps the radius above zero.
         */
        double           mMinRadius  = Float.MIN_VALUE;
        double           mMaxRadius  = Float.MAX_VALUE;
        /**
         * Radius the circle had when the last press began, kept so MarkerDragListener can undo the
         * shrink onActionDown applies when that press becomes a marker drag.
         */
        double           mDownRadius;

        GoogleMap        mMap;

        public MapTouchListener(GoogleMap map)
        {
            mMap = map;
        }

        public void setGeofence(Circle circle)
        {
            mGeofenceCircle = circle;
        }

        public void setRadialLine(Polyline polyLine)
        {
            mRadialLine = polyLine;
        }

        public double getDownRadius()
        {
            return mDownRadius;
        }

        public void setMoveCircle(boolean move)
        {
            mMoveCircle = move;
        }

        public void setMinimumRadius(double minRadius)
        {
            mMinRadius = minRadius;
        }

        public void setMaximumRadius(double maxRadius)
        {
            mMaxRadius = maxRadius;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
            if (mGeofenceCircle != null && mRadialLine != null)
            {
                if (mGeofenceCircle.isVisible() && mRadialLine.isVisible())
                {
                    int action = e.getActionMasked();

                    switch (action)
                    {
                    case MotionEvent.ACTION_DOWN:
                        onActionDown(e);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onActionMove(e);
                        // Returning true while resizing consumes the move so the map does not pan
                        // under the finger; every other case returns false and the map handles the
                        // gesture.
                        return mMoveCircle;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onActionUp(e);
                        break;
                    }
                }
            }
            return false;
        }

        public void onActionDown(MotionEvent e)
        {
            mDownRadius = mGeofenceCircle.getRadius();

            Point p = new Point((int) e.getX(), (int) e.getY());
            LatLng circleTouchCoords = mMap.getProjection().fromScreenLocation(p);
            float[] results = new float[1];

            Location.distanceBetween(mGeofenceCircle.getCenter().latitude, mGeofenceCircle.getCenter().longitude,
                    circleTouchCoords.latitude, circleTouchCoords.longitude, results);

            // Only a press inside the circle starts a resize, and the radius jumps to the finger's
            // distance at once: with radius 200 m and a touch 80 m from the centre, the radius
            // becomes 80, clamped to the limits.
            if (results[0] <= mGeofenceCircle.getRadius())
            {
                mMoveCircle = true;
                // Upper limit first, then lower, so with min 50 and max 1000 a distance of 20
                // gives 50 and 1500 gives 1000; if min exceeds max, min wins.
                float radius = (float) Math.max(Math.min(results[0], mMaxRadius), mMinRadius);
                mGeofenceCircle.setRadius(radius);
                establishRadialLine(mRadialLine, mGeofenceCircle.getCenter(), radius);
            }
        }

        public void onActionMove(MotionEvent e)
        {
            if (mMoveCircle)
            {
                Point p = new Point((int) e.getX(), (int) e.getY());
                LatLng curCircleTouchCoords = mMap.getProjection().fromScreenLocation(p);
                float[] results = new float[1];

                Location.distanceBetween(mGeofenceCircle.getCenter().latitude, mGeofenceCircle.getCenter().longitude,
                        curCircleTouchCoords.latitude, curCircleTouchCoords.longitude, results);

                float radius = (float) Math.max(Math.min(results[0], mMaxRadius), mMinRadius);

                mGeofenceCircle.setRadius(radius);
                establishRadialLine(mRadialLine, mGeofenceCircle.getCenter(), radius);
            }
        }

        public void onActionUp(MotionEvent e)
        {
            mMoveCircle = false;
        }
    }

    public static class MarkerDragListener implements GoogleMap.OnMarkerDragListener
    {
        private Circle   mGeofenceCircle;
        private Polyline mRadialLine;
        GoogleMap        mMap;
        MapTouchListener mMapTouchListener;

        public MarkerDragListener(GoogleMap map)
        {
            mMap = map;
        }

        public void onMarkerDragStart(Marker marker)
        {
            if (mGeofenceCircle != null && mRadialLine != null)
            {
                mGeofenceCircle.setVisible(false);

                if (mMapTouchListener != null)
                {
                    // The press that started the drag also went through onActionDown, which may
                    // have shrunk the circle to the touch distance; this restores the radius from
                    // before that press.
                    mGeofenceCircle.setRadius(mMapTouchListener.getDownRadius());
                }

                mRadialLine.setVisible(false);
                marker.hideInfoWindow();

                if (mMapTouchListener != null)
                {
                    mMapTouchListener.setMoveCircle(false);
                }
            }
        }

        @Override
        public void onMarkerDrag(Marker marker)
        {
            // No implementation
        }

        @Override
        public void onMarkerDragEnd(Marker marker)
        {
            if (mGeofenceCircle != null && mRadialLine != null)
            {
                LatLng newCoords = marker.getPosition();
                mGeofenceCircle.setCenter(newCoords);
                mGeofenceCircle.setVisible(true);
                establishRadialLine(mRadialLine, newCoords, mGeofenceCircle.getRadius());
                mRadialLine.setVisible(true);
            }
        }

        public void setGeofence(Circle circle)
        {
            mGeofenceCircle = circle;
        }

        public void setRadialLine(Polyline polyLine)
        {
            mRadialLine = polyLine;
        }

        public void setMapTouchListener(MapTouchListener touchListener)
        {
            mMapTouchListener = touchListener;
        }
    }

    /**
     * Ignores onCameraChange; moniterCameraDelta instead polls mMap from Runnables posted on a
     * view until the camera target stops changing.
     */
    public static class SmartCameraChangeListener implements GoogleMap.OnCameraChangeListener
    {
        private static final int MAX_RETRIES = 3;
        GoogleMap                mMap;
        LatLng                   mTarget;
        int                      mRetries;

        public SmartCameraChangeListener(GoogleMap map)
        {
            mMap = map;
        }

        public void moniterCameraDelta(View view, LatLng target)
        {
            mTarget = target;
            onCameraDelta(view);
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition)
        {
            // No implementation
        }

        public void resetRetries()
        {
            mRetries = 0;
        }

        private void onCameraDelta(final View view)
        {
            // Every 10 ms the camera target is compared with the last one seen: a match increments
            // mRetries, a difference keeps polling with the new target, and the fourth match stops
            // polling and clears mTarget. mRetries is not cleared when the target changes, so
            // those matches need not be consecutive unless resetRetries is called.
            view.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    CameraPosition cameraPosition = mMap.getCameraPosition();
                    LatLng target = cameraPosition.target;

                    if (target.equals(mTarget))
                    {
                        if (mRetries < MAX_RETRIES)
                        {
                            mRetries++;
                            moniterCameraDelta(view, target);
                        }
                        else
                        {
                            mRetries = 0;
                            mTarget = null;
                        }
                    }
                    else
                    {
                        moniterCameraDelta(view, target);
                    }
                }
            }, 10);
        }
    }

    /**
     * cos feeds the latitude offset and sin the longitude offset, so angles run from north toward
     * east and 135 points south-east. For radius 100 m, dX = -70.7 m and dY = 70.7 m, giving
     * latitude -0.000636° and longitude +0.000636°/cos(latitude), so the line ends on the circle's
     * edge within the flat-earth approximation.
     */
    public static void establishRadialLine(Polyline polyLine, LatLng centerCoords, double radius)
    {
        double angle = 135;
        List<LatLng> points = new ArrayList<LatLng>();
        double dX = Math.cos(Math.toRadians(angle)) * radius;
        double dY = Math.sin(Math.toRadians(angle)) * radius;

        LatLng radialEndPoint = new LatLng(centerCoords.latitude + dX / METERS_TO_DEGREE_RATIO, centerCoords.longitude
                + dY / (METERS_TO_DEGREE_RATIO * Math.cos(Math.toRadians(centerCoords.latitude))));
        points.add(centerCoords);
        points.add(radialEndPoint);
        polyLine.setPoints(points);
    }

    public static String getRadiusStringForMetricToEnglish(double radius)
    {
        return getRadiusStringForMetricToEnglish(radius, -1);
    }

    public static String getRadiusStringForMetricToEnglish(double radius, int fractionDigits)
    {
        int string = 0;
        double totalInMeters = metricToEnglish(radius);

        if (totalInMeters < 5280.0)
        {
            string = R.string.r_value_feet;
        }
        else if (totalInMeters >= 5280.0)
        {
            string = R.string.r_value_miles;
            totalInMeters = totalInMeters / 5280.0;
        }

        if (fractionDigits == -1)
        {
            // Auto precision for -1: three digits if the decimal string has any nonzero digit
            // after the point, else none. 50 m is 164.04199... ft and shows 164.042; 2000 m is
            // 6561.68 ft, crosses 5280 and shows 1.243 miles.
            fractionDigits = String.valueOf(totalInMeters).matches(".*\\.\\d*[1-9].*") ? 3 : 0;
        }
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(fractionDigits);
        return Application.get().getString(string, nf.format(totalInMeters));
    }

    public static String getRadiusStringForEnglishToMetric(double radius)
    {
        return getRadiusStringForEnglishToMetric(radius, -1);
    }

    /**
     * Mirror of the formatter above: feet become metres, shown as metres below 1000 and as
     * kilometres from there, so 5000 ft is about 1524 m and prints 1.524 with auto precision.
     */
    public static String getRadiusStringForEnglishToMetric(double radius, int fractionDigits)
    {
        int string;
        double totalInMeters = englishToMetric(radius);

        if (totalInMeters < 1000.0)
        {
            string = R.string.r_value_meters;
        }
        else
        {
            string = R.string.r_value_kilometers;
            totalInMeters = totalInMeters / 1000.0;
        }

        if (fractionDigits == -1)
        {
            fractionDigits = String.valueOf(totalInMeters).matches(".*\\.\\d*[1-9].*") ? 3 : 0;
        }

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(fractionDigits);
        return Application.get().getString(string, nf.format(totalInMeters));
    }

    public static boolean areLatLngsEqual(LatLng point1, LatLng point2)
    {
        double lat1 = NumberUtil.roundDecimal(point1.latitude, 4);
        double lon1 = NumberUtil.roundDecimal(point1.longitude, 4);
        double lat2 = NumberUtil.roundDecimal(point2.latitude, 4);
        double lon2 = NumberUtil.roundDecimal(point2.longitude, 4);

        return lat1 == lat2 && lon1 == lon2;
    }

    /**
     * Divides by about 3.2808 feet per metre; metricToEnglish multiplies by the same factor, so
     * the two undo each other up to rounding.
     */
    public static double englishToMetric(double meters)
    {
        return meters / 3.2808399200439453;
    }

    public static double metricToEnglish(double feet)
    {
        return feet * 3.2808399200439453;
    }
    
    public static LatLng offsetWithDistanceAndAngle(LatLng location, double radius, double angle)
    {
        double dX = Math.cos(Math.toRadians(angle)) * radius;
        double dY = Math.sin(Math.toRadians(angle)) * radius;

        return new LatLng(location.latitude + dX / METERS_TO_DEGREE_RATIO, location.longitude
                + dY / (METERS_TO_DEGREE_RATIO * Math.cos(Math.toRadians(location.latitude))));
    }

    /**
     * Corners come from opposite diagonals, -45 and 135, so each sits radius·0.707 metres off the
     * centre on both axes: for radius 100 the box reaches about 70.7 m north, south, east and
     * west, inside the circle rather than around it.
     */
    public static LatLngBounds getBoundingBox(LatLng location, double radius)
    {
        LatLng southWest = MapUtil.offsetWithDistanceAndAngle(location, radius, -45);
        LatLng northEast = MapUtil.offsetWithDistanceAndAngle(location, radius, 135);

        return new LatLngBounds(southWest, northEast);
    }
    
    /**
     * Inclusive on every edge, so a point exactly on the border counts as inside.
     */
    public static boolean isCoordinateWithinBoundingBox(LatLng coordinate, LatLngBounds boundingBox)
    {
        return (boundingBox.getMinLatitude() <= coordinate.latitude && boundingBox.getMaxLatitude() >= coordinate.latitude) &&
               (boundingBox.getMinLongitude() <= coordinate.longitude && boundingBox.getMaxLongitude() >= coordinate.longitude);

    }
}
