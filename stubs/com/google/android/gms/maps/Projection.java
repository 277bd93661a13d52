/*
 * Stand-in for Google Play services' Projection: the device's Play services host can't run here.
 * Web Mercator over the stand-in map view: the camera target is the view's center and the world
 * is 256 dp wide at zoom 0, doubling with each zoom level. Called members only, plus the scale
 * the stand-in map draws circles with.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double EARTH_CIRCUMFERENCE_METERS = 40075016.686;

    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWorldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        mCenterX = worldX(camera.target);
        mCenterY = worldY(camera.target);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        PointF point = toScreenPoint(location);
        return new Point(Math.round(point.x), Math.round(point.y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mCenterX + point.x - mWidth / 2.0;
        double y = mCenterY + point.y - mHeight / 2.0;
        double longitude = x / mWorldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / mWorldSize))));
        return new LatLng(latitude, longitude);
    }

    PointF toScreenPoint(LatLng location) {
        return new PointF((float) (worldX(location) - mCenterX + mWidth / 2.0),
                (float) (worldY(location) - mCenterY + mHeight / 2.0));
    }

    /**
     * How many pixels a distance in meters takes at the given latitude.
     */
    float metersToPixels(double meters, double latitude) {
        return (float) (meters * mWorldSize / (EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(latitude))));
    }

    private double worldX(LatLng location) {
        return (location.longitude + 180.0) / 360.0 * mWorldSize;
    }

    private double worldY(LatLng location) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, location.latitude))));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * mWorldSize;
    }
}
