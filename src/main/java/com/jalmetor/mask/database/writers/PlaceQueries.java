/*
 * Deletes and upserts rows of the checkin table through CheckIn helpers. Like the other query
 * classes, each method returns the names of the tables it changed. Deletes report checkin only
 * when rows were removed, while updatePlace always reports it.
 */
package com.jalmetor.mask.database.writers;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.CheckIn;
import com.jalmetor.mask.location.PlaceIdentifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class PlaceQueries {
    public static class Delete {
        /**
         * Removes the checkin row that matches both place_id and place_type of the given place.
         */
        public static Set<String> removePlace(PlaceIdentifier placeIdentifier) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String whereClause = String.format(Locale.US, "%s = %d AND %s = '%s'",
                    "place_id", placeIdentifier.getPlaceId(),
                    "place_type", placeIdentifier.getPlaceType());
            int rowsDeleted = CheckIn.deleteWhere(databaseManager, whereClause);
            Set<String> changedTables = new HashSet<>();
            if (rowsDeleted > 0) {
                changedTables.add("checkin");
            }
            return changedTables;
        }

        /**
         * With checkinRequiredPlaces the clause is checkin_required = 1. Otherwise it is the text
         * "true" built from Boolean.TRUE, so no checkin_required filter applies.
         */
        public static Set<String> removeAllPlaces(boolean checkinRequiredPlaces) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String whereClause = checkinRequiredPlaces ?
                    String.format(Locale.US, "%s = %d",
                            "checkin_required", 1) :
                    "" + Boolean.TRUE;
            int rowsDeleted = CheckIn.deleteWhere(databaseManager, whereClause);
            Set<String> changedTables = new HashSet<>();
            if (rowsDeleted > 0) {
                changedTables.add("checkin");
            }
            return changedTables;
        }

        /**
         * Removes every checkin whose granularity_type equals the argument, whatever its place.
         */
        public static Set<String> removePlacesWithMatchingGranularity(int granularityType) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String whereClause = String.format(Locale.US, "%s = %d",
                    "granularity_type", granularityType);
            int rowsDeleted = CheckIn.deleteWhere(databaseManager, whereClause);
            Set<String> changedTables = new HashSet<>();
            if (rowsDeleted > 0) {
                changedTables.add("checkin");
            }
            return changedTables;
        }    }

    public static class Update {
        /**
         * Finds the place by place_id (0 when missing, through optLong) and type, then creates a
         * row or updates the existing one. The returned singleton set is immutable, so callers
         * must copy it before adding to it.
         */
        public static Set<String> updatePlace(JSONObject placeData, boolean checkinRequired) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            CheckIn checkIn = CheckIn.findByGlobalId(databaseManager, new PlaceIdentifier(placeData.optLong("place_id"),
                    JSONUtil.optString(placeData, "type")));
            if (checkIn == null) {
                CheckIn.createNewCheckIn(databaseManager, placeData, checkinRequired, false);
            } else {
                checkIn.update(placeData, checkinRequired, false);
            }
            return Collections.singleton("checkin");
        }    }
}
