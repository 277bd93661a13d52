/*
 * Stand-in replacement of the app's backend, for local runs and tests (not part of the app).
 * Places: location uploads with automatic check-in, places around a point, the anywhere and
 * support places, check-in and check-out, chatroom details, place search, and the generated
 * locations users create. The places held are those locations, one city place per coordinate
 * cell (State.CITY_CELL degrees), business accounts with a geofence, and the anywhere place.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.badRequest;
import static server.StubServer.forbidden;
import static server.StubServer.notFound;
import static server.StubServer.obj;
import static server.StubServer.route;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class PlaceApi {

    private static final int LOCATION_PAGE = 25;

    private PlaceApi() {
    }

    static void register() {
        route("PUT", "api/locations", PlaceApi::updateLocation);
        route("GET", "api/places", PlaceApi::potentialPlaces);
        route("GET", "api/places/anywhere", PlaceApi::anywhere);
        route("GET", "api/places/search", PlaceApi::search);
        route("PUT", "api/places/checkin/status", PlaceApi::changeCheckIn);
        route("PUT", "api/places/checkin/support", PlaceApi::checkIntoSupport);
        route("PUT", "api/places/checkout", PlaceApi::checkout);
        route("GET", "api/chatrooms/details", PlaceApi::details);
        route("POST", "api/generated_locations", PlaceApi::createLocation);
        route("GET", "api/generated_locations", PlaceApi::myLocations);
        route("PUT", "api/generated_locations/deletions", PlaceApi::deleteLocations);
        route("GET", "api/generated_locations/{id}", q -> obj("location", q.mState.locationJson(location(q))));
        route("POST", "api/generated_locations/{id}", PlaceApi::updateLocationDetails);
        route("POST", "api/place_requests", PlaceApi::requestPlace);
    }

    /** location_info as the app reads it after location uploads and check-in changes. */
    static JSONObject locationInfo(State st, State.Entity me, boolean changed, State.Place checkedOut) {
        State.Place into = st.place(me.checkedInto);
        Double lat = me.locationLat, lon = me.locationLon;
        return obj("checked_into", into == null ? JSONObject.NULL : st.placeJson(into, lat, lon),
                "checkin_changed", changed,
                "checked_out", checkedOut == null ? JSONObject.NULL : st.placeJson(checkedOut, lat, lon),
                "checkin_list", into == null ? arr(new ArrayList<>()) : arr(List.of(st.placeJson(into, lat, lon))));
    }

    private static double[] point(StubServer.Req q, boolean fromQuery) {
        double lat = fromQuery ? q.qDouble("lat", Double.NaN) : q.mJson.optDouble("lat");
        double lon = fromQuery ? q.qDouble("lon", Double.NaN) : q.mJson.optDouble("lon");
        double accuracy = fromQuery ? q.qDouble("accuracy", 0) : q.mJson.optDouble("accuracy", 0);
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw badRequest("lat and lon are required");
        }
        return new double[] {lat, lon, Double.isNaN(accuracy) ? 0 : accuracy};
    }

    /**
     * Records the position and applies automatic check-in: a place the user left is checked out
     * of; with none (or with only the city and place_priority_checkin) a containing site is
     * checked into when automatic_place_checkin is on, else the city when automatic_city_checkin is.
     */
    private static JSONObject updateLocation(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        double[] p = point(q, false);
        me.locationLat = p[0];
        me.locationLon = p[1];
        State.Place current = st.place(me.checkedInto);
        boolean stays = current != null && !current.deleted && current.contains(p[0], p[1], p[2]);
        State.Place target = stays ? current : null;
        if (me.isPerson()) {
            List<State.Place> here = st.placesAt(p[0], p[1], p[2]);
            State.Place site = here.get(0).granularity < 3 ? here.get(0) : null;
            State.Place city = here.get(here.size() - 1);
            if (!stays) {
                target = me.autoPlace && site != null ? site : me.autoCity ? city : null;
            } else if (current.granularity == 3 && me.placePriority && me.autoPlace && site != null) {
                target = site;
            }
        }
        State.Place checkedOut = null;
        if (target != current) {
            if (target == null) {
                checkedOut = st.checkOut(me);
            } else {
                st.checkIn(me, target);
            }
        }
        return obj("request_completion_time", st.now(), "location_info", locationInfo(st, me, target != current, checkedOut));
    }

    private static JSONObject anywhere(StubServer.Req q) {
        q.me();
        return obj("anywhere", q.mState.placeJson(q.mState.anywhere, null, null));
    }

    private static JSONObject potentialPlaces(StubServer.Req q) {
        State st = q.mState;
        q.me();
        double[] p = point(q, true);
        List<JSONObject> result = new ArrayList<>();
        for (State.Place place : st.placesAt(p[0], p[1], p[2])) {
            result.add(st.placeJson(place, p[0], p[1]));
        }
        return obj("potential_checkins", arr(result));
    }

    /** Business accounts (broad_alias BUSINESS, entity fields) and user-made locations whose name matches. */
    private static JSONObject search(StubServer.Req q) throws Exception {
        State st = q.mState;
        q.me();
        String query = q.q("query") == null ? "" : q.q("query").trim().toLowerCase(Locale.US);
        List<JSONObject> results = new ArrayList<>();
        for (State.Entity e : st.entities.values()) {
            if (e.isBusiness() && e.name.toLowerCase(Locale.US).contains(query)) {
                JSONObject json = obj("id", e.id, "name", e.name, "entity_type", e.type, "image", e.image,
                        "phone_number", e.phone, "lat", e.lat, "lon", e.lon, "address", e.address,
                        "geofence_lat", e.geofenceLat, "geofence_lon", e.geofenceLon, "geofence_radius", e.geofenceRadius);
                json.put("broad_alias", State.BUSINESS);
                results.add(json);
            }
        }
        for (State.Place place : st.places.values()) {
            if (isUserLocation(place) && place.name.toLowerCase(Locale.US).contains(query)) {
                JSONObject json = st.locationJson(place);
                json.put("broad_alias", State.GENERATED);
                results.add(json);
            }
        }
        return obj("results", arr(results));
    }

    private static boolean isUserLocation(State.Place place) {
        return !place.deleted && State.GENERATED.equals(place.type) && place.creatorId > 0 && !place.global && place.cellLat == null;
    }

    /** place_type is the numeric type id here (1 business, 3 generated location, -1 unknown). */
    private static JSONObject changeCheckIn(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Place place = st.requirePlace(q.jLong("place_id", 0), q.str("place_type"));
        double[] p = point(q, false);
        me.locationLat = p[0];
        me.locationLon = p[1];
        State.Place before = st.place(me.checkedInto);
        if (Boolean.TRUE.equals(q.jBool("checking_in"))) {
            if (!place.checkinable) {
                throw forbidden("This place cannot be checked into");
            }
            if (!place.contains(p[0], p[1], p[2])) {
                throw forbidden("You are too far away from " + place.name + " to check in");
            }
            st.checkIn(me, place);
            return obj("location_info", locationInfo(st, me, before != place, null));
        }
        if (place == before) {
            return obj("location_info", locationInfo(st, me, true, st.checkOut(me)));
        }
        return obj("location_info", locationInfo(st, me, false, null));
    }

    private static JSONObject checkIntoSupport(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Place before = st.place(me.checkedInto);
        st.checkIn(me, st.support);
        return obj("location_info", locationInfo(st, me, before != st.support, null));
    }

    private static JSONObject checkout(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Place out = st.checkOut(me);
        return obj("location_info", locationInfo(st, me, out != null, out));
    }

    /** place_type is echoed as given; type is the place's granularity. */
    private static JSONObject details(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Place place = st.requirePlace(q.qLong("place_id", 0), q.q("place_type"));
        List<Long> present = place == st.anywhere ? st.friendsOf(me.id) : st.visitorsAt(place);
        Map<Integer, Integer> genders = new TreeMap<>();
        for (Long id : present) {
            genders.merge(st.entities.get(id).gender, 1, Integer::sum);
        }
        List<JSONObject> distribution = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : genders.entrySet()) {
            distribution.add(obj("id", entry.getKey(), "count", entry.getValue()));
        }
        JSONObject info = obj("place_id", place.id, "place_type", place.type, "type", place.granularity, "name", place.name,
                "creator_id", place.creatorId, "lat", place.lat, "lon", place.lon, "address", place.address,
                "image", place.image, "description", place.description, "phone", place.phone, "website", place.website,
                "worldwide", place.worldwide ? 1 : 0);
        return obj("chatroom", obj("info", info, "gender_distribution", arr(distribution)));
    }

    // ---------------------------------------------------------------- generated locations

    private static State.Place location(StubServer.Req q) {
        State.Place place = q.mState.place(q.varLong("id"), State.GENERATED);
        if (place == null || !isUserLocation(place)) {
            throw notFound("No such location");
        }
        return place;
    }

    private static void applyLocationFields(StubServer.Req q, State.Place place) {
        JSONObject j = q.mJson;
        if (j.has("name")) {
            String name = q.str("name", "").trim();
            if (name.isEmpty()) {
                throw badRequest("A name is required");
            }
            place.name = name;
        }
        if (!j.isNull("lat") && !j.isNull("lon")) {
            place.lat = j.optDouble("lat");
            place.lon = j.optDouble("lon");
        }
        boolean fresh = place.geofenceRadius == 0;
        place.geofenceLat = j.optDouble("geofence_lat", fresh ? place.lat : place.geofenceLat);
        place.geofenceLon = j.optDouble("geofence_lon", fresh ? place.lon : place.geofenceLon);
        place.geofenceRadius = j.optDouble("geofence_radius", fresh ? 100 : place.geofenceRadius);
        place.address = q.str("address", place.address);
        place.phone = q.str("phone", place.phone);
        place.website = q.str("website", place.website);
        place.description = q.str("description", place.description);
        place.locationType = j.optInt("type", place.locationType);
        String image = q.mState.storeMedia(q.file("file_0", "photo"), "location" + place.id);
        if (image != null) {
            place.image = image;
        }
        place.updated = q.mState.now();
    }

    private static JSONObject createLocation(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        AccountApi.requireVerified(me);
        if (q.str("name", "").trim().isEmpty() || q.mJson.isNull("lat") || q.mJson.isNull("lon")) {
            throw badRequest("name, lat and lon are required");
        }
        State.Place place = st.newPlace(State.GENERATED, q.str("name").trim(), 2);
        place.creatorId = me.id;
        applyLocationFields(q, place);
        return obj("location", st.locationJson(place));
    }

    private static JSONObject updateLocationDetails(StubServer.Req q) {
        State.Entity me = q.me();
        State.Place place = location(q);
        if (place.creatorId != me.id) {
            throw forbidden("Only the creator can change this location");
        }
        applyLocationFields(q, place);
        return obj("location", q.mState.locationJson(place));
    }

    /**
     * The caller's locations, by name. last_updated gives those changed since; name_range
     * ["name", -1] gives the next page after that name.
     */
    private static JSONObject myLocations(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        long owner = q.qLong("id", me.id);
        long since = q.qLong("last_updated", 0);
        String after = null;
        if (q.has("name_range")) {
            org.json.JSONArray range = new org.json.JSONArray(q.q("name_range"));
            after = range.isNull(0) ? null : range.optString(0);
        }
        List<State.Place> found = new ArrayList<>();
        for (State.Place place : st.places.values()) {
            if (isUserLocation(place) && place.creatorId == owner && place.updated > since
                    && (after == null || place.name.compareToIgnoreCase(after) > 0)) {
                found.add(place);
            }
        }
        found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        if (after != null && found.size() > LOCATION_PAGE) {
            found = found.subList(0, LOCATION_PAGE);
        }
        List<JSONObject> result = new ArrayList<>();
        for (State.Place place : found) {
            result.add(st.locationJson(place));
        }
        return obj("locations", arr(result), "request_completion_time", st.now());
    }

    /** Deletes the caller's own locations among location_ids (others are left) and checks their visitors out. */
    private static JSONObject deleteLocations(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        List<Long> deleted = new ArrayList<>();
        for (Long id : q.jLongs("location_ids")) {
            State.Place place = st.place(id, State.GENERATED);
            if (place != null && isUserLocation(place) && place.creatorId == me.id) {
                for (Long visitor : st.visitorsAt(place)) {
                    st.checkOut(st.entities.get(visitor));
                }
                place.deleted = true;
                place.updated = st.now();
                deleted.add(id);
            }
        }
        return obj("deleted_location_ids", arr(deleted));
    }

    private static JSONObject requestPlace(StubServer.Req q) throws Exception {
        JSONObject request = new JSONObject(q.mJson.toString());
        request.put("entity_id", q.me().id);
        q.mState.placeRequests.add(request);
        return new JSONObject();
    }
}
