package com.jalmetor.mask.location;

import com.jalmetor.mask.objects.TempGeofence;

/**
 * A located point: coordinates, the TempGeofence drawn around it, and a readable address to show a
 * recipient. Implementers supply all four values through these getters.
 */
public interface Addressable {

    /**
     * This method allows you to retrieve the latitude value
     * of a location.
     *
     * @return the given {@link Addressable} point's {@code latitude}
     */
    public double getLatitude();

    /**
     * This method allows you to retrieve the longitude value of
     * a location.
     *
     * @return the given {@link Addressable} point's {@code longitude}
     */
    public double getLongitude();

    /**
     * This method allows you to retrieve the {@link com.jalmetor.mask.objects.TempGeofence}
     * for the given {@link Addressable} point.
     *
     * @return the given {@link Addressable} point's {@link com.jalmetor.mask.objects.TempGeofence}
     */
    public TempGeofence getGeofence();

    /**
     * Get the user-friendly address that provides information about
     * this location to the recipient.
     *
     * @return the {@link Addressable}'s physical address
     */
    public String getAddress();
}
