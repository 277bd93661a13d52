package com.jalmetor.library.interfaces;

public interface IdentifiableObject {

    /**
     * A convenience wrapper for the types returned by {@link IdentifiableObject#getObjectType()}
     */
    public static final String TYPE_ENTITY = "ENTITY";
    /**
     * These carry the same string values as the Mappable type constants, so type strings from
     * either interface compare equal.
     */
    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_CLUSTER = "CLUSTER";
    public static final String TYPE_PHOTO = "PHOTO";

    /**
     * Bit flags for setBindFlags, combined with OR, e.g. FLAG_BIND_NAME | FLAG_BIND_PHOTO == 3.
     */
    int FLAG_BIND_NAME = 1;
    int FLAG_BIND_PHOTO = 1 << 1;

    /**
     * The type of this object.
     *
     * @return The object type. This will either be "ENTITY", "EVENT", "CLUSTER", "PHOTO"
     */
    public String getObjectType();

    public long getId();

    public String getFirstName();
    public String getFullName();
    public String getImage();
    public int getEntityType();

    public int getBindFlags();
    public void setBindFlags(int bindFlags);
}
