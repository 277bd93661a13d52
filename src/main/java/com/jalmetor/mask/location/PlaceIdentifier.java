package com.jalmetor.mask.location;

/**
 * A more abstract and comprehensive means of identifying any type of valid
 * place object adhering to CheckIn.
 */
public class PlaceIdentifier {

    public static final long EMPTY_PLACE_ID = 0;
    public static final String EMPTY_PLACE_TYPE = "";

    /**
     * The id is boxed, but the constructor always stores a non-null value from the primitive
     * argument.
     */
    private Long mPlaceId;
    private String mPlaceType;

    public PlaceIdentifier(long pPlaceId, String pPlaceType) {
        mPlaceId = pPlaceId;
        mPlaceType = pPlaceType;
    }

    // Getters

    public Long getPlaceId() {
        return mPlaceId;
    }
    public String getPlaceType() {
        return mPlaceType;
    }

    /**
     * This does not really mean that the place does not exist, but whether
     * the values being presented here are empty.
     */
    public boolean isEmpty() {
        // Both parts must match. A null type never counts as empty, because equalsIgnoreCase(null)
        // is false.
        return EMPTY_PLACE_ID == mPlaceId && EMPTY_PLACE_TYPE.equalsIgnoreCase(mPlaceType);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof PlaceIdentifier)) return false;
        PlaceIdentifier i = (PlaceIdentifier)o;
        // The type is compared ignoring case. A null mPlaceType on this side throws
        // NullPointerException.
        return mPlaceId.equals(i.mPlaceId) && mPlaceType.equalsIgnoreCase(i.mPlaceType);
    }

    @Override
    public int hashCode() {
        // A null mPlaceType throws NullPointerException here as well.
        return mPlaceId.hashCode() ^ caseInsensitiveHash(mPlaceType);
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        return "PlaceInIdentifier{" + mPlaceId + " " + mPlaceType + "}";
    }

    public static PlaceIdentifier createEmptyIdentifier() {
        // isEmpty always returns true for the identifier built here.
        return new PlaceIdentifier(EMPTY_PLACE_ID, EMPTY_PLACE_TYPE);
    }

}
