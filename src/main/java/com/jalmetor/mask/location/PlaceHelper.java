package com.jalmetor.mask.location;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.CheckIn;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.objects.TempGeneratedLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper to abstract away the place on which the user is currently located.
 */
public class PlaceHelper {

    /**
     * Whether the place with the given identifier is one of the current places.
     */
    public static boolean isHere(final PlaceIdentifier pPlaceIdentifier) {
        // A null from the manager means the identifier matches none of the current places.
        return PlaceManager.getInstance().getCurrentPlace(pPlaceIdentifier) != null;
    }

    /**
     * The first available place that currently exists.
     */
    public static TempCheckIn getFirstAvailablePlace() {
        return PlaceManager.getInstance().getFirstAvailablePlace();
    }
    /**
     * With no place available, this gives an empty identifier when pAllowEmptyIdentifier is true
     * and null otherwise.
     */
    public static PlaceIdentifier getFirstAvailablePlaceIdentifier(final boolean pAllowEmptyIdentifier) {
        return getPlaceIdentifier(getFirstAvailablePlace(), pAllowEmptyIdentifier);
    }

    /**
     * Indicates whether any place currently exists.
     */
    public static boolean arePlacesAvailable() {
        return getFirstAvailablePlace() != null;
    }

    /**
     * Returns all available places for the specified checkinable parameter.
     */
    public static List<TempCheckIn> getAllCurrentPlaces(boolean pCheckinableOnly) {
        // The set drops a place that turns up under more than one type, going by TempCheckIn
        // equality, so the returned order is unspecified.
        Set<TempCheckIn> places = new HashSet<TempCheckIn>();
        // Place types whose current places are gathered
        final int[] placeType = {1, 2, 3};
        for(int type: placeType) {
            List<TempCheckIn> otherPlaces = PlaceManager.getInstance().getCurrentPlaces(type);
            // A type with no current places may give null, and that type is skipped.
            if(otherPlaces != null){
                if(pCheckinableOnly) {
                    for(TempCheckIn ci: otherPlaces) {
                        if(ci.mCheckinable) places.add(ci);
                    }
                } else {
                    places.addAll(otherPlaces);
                }
            }
        }

        // This is always a new list, empty when no type yields a place.
        return new ArrayList<TempCheckIn>(places);
    }

    public static TempCheckIn getCurrentPlace(int pPlaceType) {
        return PlaceManager.getInstance().getCurrentPlace(pPlaceType);
    }
    public static TempCheckIn getCurrentPlace(final PlaceIdentifier pPlaceIdentifier) {
        return PlaceManager.getInstance().getCurrentPlace(pPlaceIdentifier);
    }

    /**
     * Gets a value indicating whether two places are the same.
     */
    public static boolean areTempPlacesEqual(final TempCheckIn pOne, final TempCheckIn pTwo) {
        // Two nulls count as equal, and a single null is never equal, so equals is only called on
        // a non-null place.
        if(pOne == null && pTwo == null) {
            return true;
        } else if(pOne == null || pTwo == null) {
            return false;
        } else {
            return pOne.equals(pTwo);
        }
    }

    /**
     * Provides a uniform way to decide whether a given place supports per-place
     * chat or not.

     * @param pPlace Place to check for chat support.
     * @return Whether per-place chat is supported.
     */
    public static boolean isLocationChatAppropriate(final CheckIn pPlace) {
        return pPlace != null && (pPlace.isOfPlaceType("BUSINESS") ||
                                  pPlace.isOfPlaceType("GENERATED_LOCATION"));
    }

    /**
     * Same functionality as `isLocationChatAppropriate(CheckIn)`, but accepts a TempCheckIn object.
     */
    public static boolean isLocationChatAppropriate(final TempCheckIn pPlace) {
        return pPlace != null && (pPlace.isOfPlaceType("BUSINESS") ||
                                  pPlace.isOfPlaceType("GENERATED_LOCATION"));
    }

    /**
     * Provides a uniform way to get the correct ID for per-place chat based on whether or not
     * the place is a generated location.
     *
     * @param   pPlace  Place from which to pull the ID.
     * @return          The proper chat ID for the given place, or -1 if there is no place.
     */
    public static long getPlaceIdForChat(final CheckIn pPlace) {
        if(pPlace != null) {
            // Generated locations carry their own id. Every other place, including one of neither
            // type, is looked up by its business id.
            if(pPlace.isOfPlaceType("GENERATED_LOCATION")) {
                return pPlace.getPlaceId();
            } else {
                return pPlace.getPlaceIdFor("BUSINESS");
            }
        } else {
            // -1 stands for "no place" to callers of both overloads.
            return -1;
        }
    }

    /**
     * Same functionality as \a getPlaceIdForChat(CheckIn), but accepts a TempCheckIn.
     */
    public static long getPlaceIdForChat(final TempCheckIn pPlace) {
        if(pPlace != null) {
            if(pPlace.isOfPlaceType("GENERATED_LOCATION")) {
                return pPlace.mPlaceId;
            } else {
                return pPlace.getPlaceIdFor("BUSINESS");
            }
        } else {
            return -1;
        }
    }

    /**
     * Provides a uniform way to get the correct Place Type for per-place chat.
     *
     * @param   pPlace  Place from which to pull the type.
     * @return          The proper chat type for the given place, or null if none applies.
     */
    public static String getPlaceTypeForChat(final CheckIn pPlace) {
        if(pPlace != null) {
            // Generated location is tested first, so a place matching both types reports
            // GENERATED_LOCATION.
            if(pPlace.isOfPlaceType("GENERATED_LOCATION")) {
                return "GENERATED_LOCATION";
            } else if(pPlace.isOfPlaceType("BUSINESS")) {
                return "BUSINESS";
            }
        }
        // A place of any other type gets null, just like a null place.
        return null;
    }

    /**
     * Same functionality as \a getPlaceTypeForChat(CheckIn), but accepts a TempCheckIn.
     */
    public static String getPlaceTypeForChat(final TempCheckIn pPlace) {
        if(pPlace != null) {
            // Same test order as the CheckIn overload, so both overloads agree on a place matching
            // both types.
            if(pPlace.isOfPlaceType("GENERATED_LOCATION")) {
                return "GENERATED_LOCATION";
            } else if(pPlace.isOfPlaceType("BUSINESS")) {
                return "BUSINESS";
            }
        }
        return null;
    }

    /**
     * Provides a uniform way to get a place name that represents the given place regardless of type.
     *
     * @param   pPlace  Place from which to pull the name.
     * @return          The appropriate display name for the place.
     */
    public static String getPlaceNameForChat(final CheckIn pPlace) {
        if(pPlace != null) {
            // Same order as getPlaceTypeForChat, so the name always comes from the type that
            // method reports.
            if(pPlace.isOfPlaceType("GENERATED_LOCATION")) {
                return pPlace.getPlaceName();
            } else if(pPlace.isOfPlaceType("BUSINESS")) {
                return pPlace.getPlaceNameFor("BUSINESS");
            }
        }
        return null;
    }

    /**
     * Same functionality as \a getPlaceNameForChat(CheckIn), but accepts a TempCheckIn.
     */
    public static String getPlaceNameForChat(final TempCheckIn pPlace) {
        if(pPlace != null) {
            if(pPlace.isOfPlaceType("GENERATED_LOCATION")) {
                return pPlace.mPlaceName;
            } else if(pPlace.isOfPlaceType("BUSINESS")) {
                return pPlace.getPlaceNameFor("BUSINESS");
            }
        }
        return null;
    }

    /**
     * Selects the current place with the given identifier.
     */
    public static boolean selectPlace(final PlaceIdentifier pPlaceIdentifier) {
        return selectPlace(pPlaceIdentifier, null);
    }

    /**
     * Selects the current place with the given identifier, passing along the referring channel.
     */
    public static boolean selectPlace(final PlaceIdentifier pPlaceIdentifier, final TempChannel pReferringChannel) {
        boolean result = false;

        // The place is taken from the current places, so an identifier not among them leaves the
        // selection untouched and returns false.
        final TempCheckIn placeToSelect = PlaceManager.getInstance().getCurrentPlace(pPlaceIdentifier);
        if(placeToSelect != null) {
            PlaceManager.getInstance().selectPlace(placeToSelect, pReferringChannel);
            result = true;
        }

        return result;
    }

    /**
     * Select a place which is checkinable if possible.
     */
    public static void selectCheckinablePlace() {
        final TempCheckIn selectedPlace = getSelectedPlace();

        // The selection is replaced only when it is missing or not checkinable. The replacement is
        // whatever getFirstAvailablePlace returns, with no check of its own.
        if(null == selectedPlace || !selectedPlace.mCheckinable) {
            PlaceManager.getInstance().selectPlace(getFirstAvailablePlace());
        }
    }

    /**
     * Selects the Anywhere place if it is available.
     */
    public static boolean selectAnywherePlaceIfPossible() {
        final TempCheckIn placeToSelect = PlaceManager.getInstance().getAnywherePlace();
        // The short circuit skips selection when there is no Anywhere place. Otherwise the result
        // is whatever the manager's selectPlace reports.
        return placeToSelect != null && PlaceManager.getInstance().selectPlace(placeToSelect);
    }

    /**
     * Whether Anywhere Place is actually available.
     */
    public static boolean isAnywherePlaceAvailable() {
        return PlaceManager.getInstance().getAnywherePlace() != null;
    }

    /**
     * Whether Anywhere Place is currently selected.
     */
    public static boolean isAnywherePlaceSelected() {
        final TempCheckIn selectedPlace = PlaceManager.getInstance().getSelectedPlace();
        // With nothing selected this is false, even when no Anywhere place exists.
        return selectedPlace != null ? selectedPlace.equals(PlaceManager.getInstance().getAnywherePlace()) : false;
    }

    /**
     * Whether the specified place identifier is the Anywhere one.
     */
    public static boolean isAnywherePlaceIdentifier(final PlaceIdentifier pIdentifier) {
        final TempCheckIn anywherePlace = PlaceManager.getInstance().getAnywherePlace();
        // This is false when there is no Anywhere place. A null pIdentifier also gives false,
        // because PlaceIdentifier.equals rejects it.
        return anywherePlace != null && anywherePlace.getIdentifier().equals(pIdentifier);
    }

    /**
     * Convenience method for getting the Place Identifier associated with Anywhere place.
     */
    public static PlaceIdentifier getAnywhereIdentifier(final boolean pAllowEmptyIdentifier) {
        if(isAnywherePlaceAvailable()) {
            return PlaceManager.getInstance().getAnywherePlace().getIdentifier();
        } else if(pAllowEmptyIdentifier) {
            return PlaceIdentifier.createEmptyIdentifier();
        } else {
            return null;
        }
    }

    /**
     * Logged-out users have no selection. Person accounts use the manager's selection. Other
     * accounts always get a new BUSINESS place built from their entity record on each call, so
     * compare results with equals, not ==.
     */
    public static TempCheckIn getSelectedPlace() {
        TempCheckIn result;

        if(!AccountManager.getInstance().isLoggedIn()) return null;

        if(PlaceManager.getInstance().isPerson()) {
            result = PlaceManager.getInstance().getSelectedPlace();
        } else {
            Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId());
            if (entity == null) {
                result = null;
            } else {
                result = new TempCheckIn(entity.getGlobalId(), "BUSINESS");
                result.mPlaceName = entity.getFullName();
                result.mPlaceImage = entity.getImageUrl();
                result.mLatitude = entity.getLatitude();
                result.mLongitude = entity.getLongitude();
            }
        }

        return result;
    }
    public static PlaceIdentifier getSelectedPlaceIdentifier(final boolean pAllowEmptyIdentifier) {
        return getPlaceIdentifier(getSelectedPlace(), pAllowEmptyIdentifier);
    }
    public static PlaceIdentifier getPlaceIdentifier(final TempCheckIn pPlace, final boolean pAllowEmptyIdentifier) {
        if(null == pPlace) {
            if(pAllowEmptyIdentifier) {
                return PlaceIdentifier.createEmptyIdentifier();
            } else {
                return null;
            }
        } else {
            return pPlace.getIdentifier();
        }
    }

    /**
     * pPlace must be non-null. This reads the manager's selection directly, without the login
     * check or the entity-based place of getSelectedPlace.
     */
    public static boolean isSelectedPlace(final TempCheckIn pPlace) {
        return pPlace.equals(PlaceManager.getInstance().getSelectedPlace());
    }

    public static boolean isEmpty(final PlaceIdentifier pPlaceIdentifier) {
        // A null identifier counts as empty.
        return pPlaceIdentifier == null || pPlaceIdentifier.isEmpty();
    }

    public static IdentifiableAddress convertPlaceToIdentifiableAddress(final TempCheckIn pPlace) {
        IdentifiableAddress result = null;
        // pPlace and its type must be non-null. The type is matched ignoring case, and any type
        // other than these two gives null.
        if(pPlace.mPlaceType.equalsIgnoreCase("BUSINESS")) {
            TempEntity address = new TempEntity(pPlace.getPlaceIdFor("BUSINESS"), "", pPlace.getPlaceNameFor("BUSINESS"), Long.MIN_VALUE, pPlace.getAddress(), pPlace.getPlaceImageFor("BUSINESS"), 5, false);
            address.mLat = pPlace.getLatitude();
            address.mLon = pPlace.getLongitude();
            // Geofence values are copied after construction because the constructor does not take
            // them.
            address.setGeofence(pPlace.mGeofenceLatitude, pPlace.mGeofenceLongitude, pPlace.mGeofenceRadius);
            result = address;
        } else if(pPlace.mPlaceType.equalsIgnoreCase("GENERATED_LOCATION")) {
            TempGeneratedLocation address = new TempGeneratedLocation(pPlace);
            result = address;
        }
        return result;
    }

    /**
     * Whether a place is deemed "worldwide" while not being the "anywhere place".
     */
    public static boolean isLegacyWorldwide(final TempCheckIn pPlace) {
        // This is false for null, for non-worldwide places, and for the Anywhere place itself.
        return pPlace != null && pPlace.mWorldwide && !isAnywherePlaceIdentifier(pPlace.getIdentifier());
    }

    /**
     * Returns the category label for this channel. If the identifier is for an
     * anywhere place channel, the label will be 'group chat' instead.
     *
     * @param pIdentifier Identifier to check.
     * @return Properly-categorized string.
     */
    public static String getChannelCategoryLabel(final PlaceIdentifier pIdentifier) {
        // The Anywhere place gets the group chat label. Every other identifier, including null,
        // gets the channel label.
        return Application.get().getString(PlaceHelper.isAnywherePlaceIdentifier(pIdentifier) ? R.string.group_chat : R.string.channel);
    }
}
