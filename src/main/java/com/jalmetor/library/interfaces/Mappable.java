package com.jalmetor.library.interfaces;

/**
 * Interface for anything to display on the map
 * ie. Entity, Cluster, etc.
 */
public interface Mappable {

    /**
     * These carry the same string values as IdentifiableObject's type constants, so the two sets
     * compare equal.
     */
    public static final String TYPE_ENTITY = "ENTITY";
    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_CLUSTER = "CLUSTER";
    public static final String TYPE_PHOTO = "PHOTO";

    public String hashLabel();
    public double getLatitude();
    public double getLongitude();
}
