/*
 * Stand-in replacement of the app's backend, for local runs and tests (not part of the app).
 * The server's in-memory state: accounts, tokens, relationships and reveals, places and
 * check-ins, channels and subscriptions, messages, notifications, devices and their pushes,
 * mails and uploaded media. Also builds the JSON shapes the app reads (ENTITY, PLACE, CHANNEL,
 * MESSAGE, ...) as seen by one viewer, since names and details depend on who asks.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class State {

    static final String GENERATED = "GENERATED_LOCATION";
    static final String BUSINESS = "BUSINESS";

    /** Relationship state bits, as the app reads my_state/their_state. */
    static final int REQUESTED = 1, PENDING = 2, FRIENDS = 8, BLOCKED = 16, INTRODUCED = 32, DECLINED = 64;

    /** City places are one per cell of this many degrees. */
    static final double CITY_CELL = 0.5;

    private final SecureRandom mRandom = new SecureRandom();
    private long mNextEntityId = 1, mNextPlaceId = 1, mNextChannelId = 1, mNextMessageId = 1, mNextNotificationId = 1;
    private long mLastTime;

    final Map<Long, Entity> entities = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** relationships.get(a).get(b) = a's state toward b (a's my_state). */
    final Map<Long, Map<Long, Rel>> relationships = new HashMap<>();
    /** "from>to@placeKey" -> reveal flags the first revealed to the second at that place. */
    final Map<String, Integer> reveals = new HashMap<>();
    final Map<String, Place> places = new LinkedHashMap<>();
    final Map<String, Place> cityCells = new HashMap<>();
    /** placeKey -> entity id -> visit (current or former visitor). */
    final Map<String, Map<Long, Visit>> visits = new HashMap<>();
    final Map<String, Map<Long, Integer>> anonymousIds = new HashMap<>();
    final Map<Long, Channel> channels = new LinkedHashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    final Map<Long, List<JSONObject>> notifications = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final List<Map<String, String>> mails = new ArrayList<>();
    final Map<String, Media> media = new HashMap<>();
    final List<JSONObject> placeRequests = new ArrayList<>();
    final List<JSONObject> analytics = new ArrayList<>();
    final Place anywhere;
    final Place support;

    State() {
        anywhere = newPlace(GENERATED, "Anywhere", 3);
        anywhere.worldwide = true;
        anywhere.checkinable = false;
        anywhere.global = true;
        support = newPlace(GENERATED, "Support", 2);
        support.global = true;
        support.description = "Ask the team";
    }

    // ---------------------------------------------------------------- models

    static final class Entity {
        long id;
        int type = 1;
        String email = "", phone = "", firstName = "", lastName = "", name = "", image = "", about = "", address = "";
        long expertiseId;
        int gender;
        boolean genderDisclosure;
        Long birthday;
        /** Profile location (a person's home area or a business address). */
        Double lat, lon, geofenceLat, geofenceLon, geofenceRadius;
        /** Last location the device uploaded. */
        Double locationLat, locationLon;
        boolean autoCity = true, autoPlace = true, placePriority;
        /** 1 verified, 4 e-mail not verified yet. */
        int accountStatus = 4;
        String salt, passwordHash, tempPasswordHash, socialType, socialId, verifyCode;
        int verifySends;
        int chatroomNotificationSetting = 2, displayActiveStatus = 1, displayReadReceipt = 1, displayProfilePicture;
        String checkedInto;
        long checkinTime, lastCheckinTime, activeUpdated;

        boolean isPerson() {
            return type >= 1 && type <= 3;
        }

        boolean isBusiness() {
            return type >= 4 && type <= 6;
        }

        String fullName() {
            String full = (firstName + " " + lastName).trim();
            return isPerson() && !full.isEmpty() ? full : name;
        }
    }

    static final class Rel {
        int state;
        /** updated: any change (state or reveal), for updated_relationships; stateUpdated: state only, for contacts. */
        long updated, stateUpdated;
        long introducerId;
        String introductionMessage;
    }

    static final class Place {
        long id;
        String type, name = "", image = "", address = "", description = "", hashtag = "", phone = "", website = "";
        int granularity;
        /** GEN_LOCATION "type" (1 business, 2 personal) for user-made locations. */
        int locationType = 2;
        long creatorId = -1;
        double lat, lon, geofenceLat, geofenceLon, geofenceRadius;
        boolean worldwide, checkinable = true, deleted;
        /** Contains every point (anywhere, support). */
        boolean global;
        /** City places: the cell's south-west corner. */
        Double cellLat, cellLon;
        long updated;

        String key() {
            return type + ":" + id;
        }

        boolean contains(double pointLat, double pointLon, double accuracy) {
            if (global) {
                return true;
            }
            if (cellLat != null) {
                return pointLat >= cellLat && pointLat < cellLat + CITY_CELL && pointLon >= cellLon && pointLon < cellLon + CITY_CELL;
            }
            return geofenceRadius > 0 && distance(pointLat, pointLon, geofenceLat, geofenceLon) <= geofenceRadius + Math.min(accuracy, 200);
        }

        double[] bounds() {
            if (cellLat != null) {
                return new double[] {cellLat, cellLon, cellLat + CITY_CELL, cellLon + CITY_CELL};
            }
            double dLat = geofenceRadius / 111320.0;
            double dLon = geofenceRadius / (111320.0 * Math.max(0.01, Math.cos(Math.toRadians(geofenceLat))));
            return new double[] {geofenceLat - dLat, geofenceLon - dLon, geofenceLat + dLat, geofenceLon + dLon};
        }
    }

    static final class Visit {
        boolean checkedIn;
        long dateUpdated;
    }

    static final class Channel {
        long id;
        /** 1 standard channel or group chat, 2 direct conversation. */
        int type = 1;
        /** 1 public, 2 passcode, 3 private. */
        int accessType = 1;
        String placeKey, name = "", purpose = "", image = "", passcode;
        int guidelineFlag = 3;
        long creatorId, recipientId = -1, updated;
        boolean deleted;
        final Map<Long, Sub> subs = new LinkedHashMap<>();

        Sub sub(long entityId) {
            return subs.computeIfAbsent(entityId, id -> new Sub());
        }

        int state(long entityId) {
            Sub sub = subs.get(entityId);
            return sub == null ? 0 : sub.state;
        }

        long other(long entityId) {
            return entityId == creatorId ? recipientId : creatorId;
        }
    }

    static final class Sub {
        /** 0 none, 1 invited, 2 subscribed, 3 archived conversation. */
        int state;
        long stateUpdated, lastViewed;
        int notificationSetting = 2;
        double readReceipt, readReceiptUpdated;
        boolean passcodeValidated;
    }

    static final class Message {
        long id, channelId, senderId, date, lastUpdated;
        String placeKey, content = "", attachment, attachmentMetadata, worldwideError;
        int messageType, attachmentType;
        Long referenceId, deletedOn;
        double lat, lon;
        final List<Long> recipients = new ArrayList<>();
        final Map<Long, Integer> votes = new LinkedHashMap<>();
        final Set<Long> hiddenBy = new HashSet<>();
        final List<JSONObject> reports = new ArrayList<>();
    }

    static final class Device {
        long entityId;
        String deviceId, registrationId, platform;
        boolean active;
        long activeUpdated, lastAcknowledged;
        final List<Map<String, String>> pushes = new ArrayList<>();
    }

    static final class Media {
        final byte[] data;
        final String contentType;

        Media(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    // ---------------------------------------------------------------- basics

    /** Strictly increasing milliseconds, so "updated since" comparisons never tie. */
    long now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format(Locale.US, "%02x", b));
        }
        return out.toString();
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) {
                out.append(String.format(Locale.US, "%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(Entity entity, String password) {
        entity.salt = randomHex(16);
        entity.passwordHash = sha256(entity.salt + password);
    }

    boolean checkPassword(Entity entity, String password) {
        return entity.passwordHash != null && password != null && entity.passwordHash.equals(sha256(entity.salt + password));
    }

    boolean checkTempPassword(Entity entity, String password) {
        return entity.tempPasswordHash != null && password != null && entity.tempPasswordHash.equals(sha256(entity.salt + ":temp:" + password));
    }

    String newToken(Entity entity) {
        String token = randomHex(24);
        tokens.put(token, entity.id);
        return token;
    }

    Entity entityForToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : entities.get(id);
    }

    Entity newEntity() {
        Entity entity = new Entity();
        entity.id = mNextEntityId++;
        entities.put(entity.id, entity);
        return entity;
    }

    Entity entity(long id) {
        Entity entity = entities.get(id);
        if (entity == null) {
            throw StubServer.notFound("No such account: " + id);
        }
        return entity;
    }

    /** By e-mail (case-insensitive) or by phone number digits. */
    Entity findByLogin(String username) {
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        String trimmed = username.trim();
        for (Entity entity : entities.values()) {
            if (entity.email.equalsIgnoreCase(trimmed) || samePhone(entity.phone, trimmed)) {
                return entity;
            }
        }
        return null;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Equal digits, or equal last ten digits when one side carries a country code. */
    static boolean samePhone(String a, String b) {
        String da = digits(a), db = digits(b);
        if (da.length() < 6 || db.length() < 6) {
            return false;
        }
        if (da.equals(db)) {
            return true;
        }
        int n = Math.min(10, Math.min(da.length(), db.length()));
        return da.endsWith(db.substring(db.length() - n)) && db.endsWith(da.substring(da.length() - n));
    }

    void mail(String to, String subject, String body) {
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("body", body);
        mail.put("time", String.valueOf(now()));
        mails.add(mail);
    }

    String storeMedia(StubServer.Part part, String prefix) {
        if (part == null) {
            return null;
        }
        String extension = ".jpg";
        String contentType = part.mContentType == null ? "image/jpeg" : part.mContentType;
        if (contentType.startsWith("video/")) {
            extension = ".mp4";
        } else if (contentType.contains("gif")) {
            extension = ".gif";
        } else if (contentType.contains("png")) {
            extension = ".png";
        }
        String name = prefix + "_" + randomHex(8) + extension;
        media.put(name, new Media(part.mData, contentType));
        return name;
    }

    // ---------------------------------------------------------------- relationships and reveals

    private Rel rel(long a, long b, boolean create) {
        Map<Long, Rel> row = relationships.get(a);
        if (row == null) {
            if (!create) {
                return null;
            }
            row = new HashMap<>();
            relationships.put(a, row);
        }
        Rel rel = row.get(b);
        if (rel == null && create) {
            rel = new Rel();
            row.put(b, rel);
        }
        return rel;
    }

    /** a's state toward b (a's my_state, b's their_state). */
    int state(long a, long b) {
        Rel rel = rel(a, b, false);
        return rel == null ? 0 : rel.state;
    }

    long relUpdated(long a, long b) {
        Rel rel = rel(a, b, false);
        return rel == null ? 0 : rel.updated;
    }

    Rel relation(long a, long b) {
        return rel(a, b, true);
    }

    /** a's relationship record toward b, or null when there never was one. */
    Rel existingRelation(long a, long b) {
        return rel(a, b, false);
    }

    void setStates(long a, long b, int aState, int bState) {
        long time = now();
        Rel ab = rel(a, b, true), ba = rel(b, a, true);
        ab.state = aState;
        ba.state = bState;
        ab.updated = ab.stateUpdated = time;
        ba.updated = ba.stateUpdated = time;
    }

    boolean friends(long a, long b) {
        return a == b || (state(a, b) & FRIENDS) != 0;
    }

    boolean blocks(long a, long b) {
        return (state(a, b) & BLOCKED) != 0;
    }

    List<Long> friendsOf(long id) {
        List<Long> result = new ArrayList<>();
        Map<Long, Rel> row = relationships.get(id);
        if (row != null) {
            for (Map.Entry<Long, Rel> entry : row.entrySet()) {
                if ((entry.getValue().state & FRIENDS) != 0) {
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }

    /** The reveal flags (1 first name, 2 last name, 4 image, 8 phone, 16 e-mail) from one entity to another at a place. */
    int revealed(long from, long to, Place place) {
        Integer flags = place == null ? null : reveals.get(from + ">" + to + "@" + place.key());
        return flags == null ? 0 : flags;
    }

    void reveal(long from, long to, Place place, int flags) {
        reveals.merge(from + ">" + to + "@" + place.key(), flags, (a, b) -> a | b);
        Rel ab = rel(from, to, true), ba = rel(to, from, true);
        long time = now();
        ab.updated = time;
        ba.updated = time;
    }

    // ---------------------------------------------------------------- places

    Place newPlace(String type, String name, int granularity) {
        Place place = new Place();
        place.id = mNextPlaceId++;
        place.type = type;
        place.name = name;
        place.granularity = granularity;
        place.updated = now();
        places.put(place.key(), place);
        return place;
    }

    Place place(long id, String type) {
        Place place = places.get(type + ":" + id);
        return place == null || place.deleted ? null : place;
    }

    Place place(String key) {
        return key == null ? null : places.get(key);
    }

    /** The place a request names, as an alias ("GENERATED_LOCATION"), a numeric id (3, 1) or -1 for "either". */
    Place findPlace(long id, String type) {
        if (type != null && !type.isEmpty()) {
            String upper = type.toUpperCase(Locale.US);
            if (upper.equals("3") || upper.equals(GENERATED)) {
                return place(id, GENERATED);
            }
            if (upper.equals("1") || upper.equals(BUSINESS)) {
                return place(id, BUSINESS);
            }
        }
        Place place = place(id, GENERATED);
        return place != null ? place : place(id, BUSINESS);
    }

    Place requirePlace(long id, String type) {
        Place place = findPlace(id, type);
        if (place == null) {
            throw StubServer.notFound("No such place: " + type + " " + id);
        }
        return place;
    }

    /** The city place of the coordinate's cell, made on first use. */
    Place city(double lat, double lon) {
        double cellLat = Math.floor(lat / CITY_CELL) * CITY_CELL;
        double cellLon = Math.floor(lon / CITY_CELL) * CITY_CELL;
        String cellKey = String.format(Locale.US, "%.1f,%.1f", cellLat, cellLon);
        Place place = cityCells.get(cellKey);
        if (place == null) {
            double centerLat = cellLat + CITY_CELL / 2, centerLon = cellLon + CITY_CELL / 2;
            place = newPlace(GENERATED, String.format(Locale.US, "Area %.2f%s %.2f%s",
                    Math.abs(centerLat), centerLat >= 0 ? "N" : "S", Math.abs(centerLon), centerLon >= 0 ? "E" : "W"), 3);
            place.cellLat = cellLat;
            place.cellLon = cellLon;
            place.lat = place.geofenceLat = centerLat;
            place.lon = place.geofenceLon = centerLon;
            place.geofenceRadius = distance(cellLat, cellLon, centerLat, centerLon);
            place.description = "Everyone around " + cellKey;
            cityCells.put(cellKey, place);
        }
        return place;
    }

    /** Keeps a business entity's place in step with its profile; businesses with a geofence are places. */
    void syncBusinessPlace(Entity entity) {
        if (!entity.isBusiness() || entity.geofenceLat == null || entity.geofenceRadius == null) {
            return;
        }
        Place place = places.get(BUSINESS + ":" + entity.id);
        if (place == null) {
            place = new Place();
            place.id = entity.id;
            place.type = BUSINESS;
            place.granularity = 1;
            place.locationType = 1;
            places.put(place.key(), place);
        }
        place.name = entity.name;
        place.image = entity.image;
        place.address = entity.address;
        place.phone = entity.phone;
        place.creatorId = entity.id;
        place.lat = entity.lat == null ? entity.geofenceLat : entity.lat;
        place.lon = entity.lon == null ? entity.geofenceLon : entity.lon;
        place.geofenceLat = entity.geofenceLat;
        place.geofenceLon = entity.geofenceLon;
        place.geofenceRadius = entity.geofenceRadius;
        place.description = entity.about;
        place.updated = now();
    }

    /** Checkinable places that contain the point, nearest site first, then the city. */
    List<Place> placesAt(double lat, double lon, double accuracy) {
        List<Place> sites = new ArrayList<>();
        for (Place place : places.values()) {
            if (!place.deleted && !place.global && place.cellLat == null && place.checkinable && place.contains(lat, lon, accuracy)) {
                sites.add(place);
            }
        }
        sites.sort((a, b) -> Double.compare(distance(lat, lon, a.geofenceLat, a.geofenceLon), distance(lat, lon, b.geofenceLat, b.geofenceLon)));
        sites.add(city(lat, lon));
        return sites;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    List<Long> visitorsAt(Place place) {
        List<Long> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (place.key().equals(entity.checkedInto)) {
                result.add(entity.id);
            }
        }
        return result;
    }

    /** Whether the entity may chat at the place: checked in there, or it is the anywhere place. */
    boolean isAt(Entity entity, Place place) {
        return place == anywhere || place.key().equals(entity.checkedInto);
    }

    void checkIn(Entity entity, Place place) {
        if (entity.checkedInto != null && !entity.checkedInto.equals(place.key())) {
            checkOut(entity);
        }
        long time = now();
        entity.checkedInto = place.key();
        entity.checkinTime = time;
        entity.lastCheckinTime = time;
        Visit visit = visits.computeIfAbsent(place.key(), k -> new HashMap<>()).computeIfAbsent(entity.id, k -> new Visit());
        visit.checkedIn = true;
        visit.dateUpdated = time;
        anonymousId(entity.id, place);
    }

    /** Returns the place checked out of, or null. */
    Place checkOut(Entity entity) {
        Place place = place(entity.checkedInto);
        if (place != null) {
            Visit visit = visits.computeIfAbsent(place.key(), k -> new HashMap<>()).computeIfAbsent(entity.id, k -> new Visit());
            visit.checkedIn = false;
            visit.dateUpdated = now();
        }
        entity.checkedInto = null;
        return place;
    }

    /** A visitor number per place (none at the anywhere place). */
    String anonymousId(long entityId, Place place) {
        if (place == null || place == anywhere) {
            return "";
        }
        Map<Long, Integer> ids = anonymousIds.computeIfAbsent(place.key(), k -> new HashMap<>());
        Integer id = ids.get(entityId);
        if (id == null) {
            id = 101 + ids.size();
            ids.put(entityId, id);
        }
        return String.valueOf(id);
    }

    // ---------------------------------------------------------------- presence and devices

    boolean isActive(Entity entity) {
        if (entity.displayActiveStatus != 1) {
            return false;
        }
        for (Device device : devices.values()) {
            if (device.entityId == entity.id && device.active) {
                return true;
            }
        }
        return false;
    }

    Device deviceByToken(String token) {
        for (Device device : devices.values()) {
            if (token != null && (token.equals(device.registrationId) || token.equals(device.deviceId)
                    || token.equals(device.platform + ":" + device.deviceId))) {
                return device;
            }
        }
        return null;
    }

    /**
     * Records one push for every device of the recipients, leaving out the device that caused it
     * (originDevice is the app's scoped id "ANDROID:<id>"). The push carries the data keys the
     * app's push service reads: msg_type, msg_content (JSON text), creation_time, device_id.
     */
    void push(Iterable<Long> recipients, String originDevice, String msgType, PushContent content) {
        String time = String.valueOf(now());
        Set<Long> done = new LinkedHashSet<>();
        for (Long recipient : recipients) {
            if (recipient == null || !done.add(recipient)) {
                continue;
            }
            JSONObject payload;
            try {
                payload = content.forRecipient(recipient);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (payload == null) {
                continue;
            }
            for (Device device : devices.values()) {
                if (device.entityId != recipient || (device.platform + ":" + device.deviceId).equals(originDevice)
                        || device.deviceId.equals(originDevice)) {
                    continue;
                }
                Map<String, String> data = new LinkedHashMap<>();
                data.put("msg_type", msgType);
                data.put("msg_content", payload.toString());
                data.put("creation_time", time);
                if (originDevice != null) {
                    data.put("device_id", originDevice);
                }
                device.pushes.add(data);
            }
        }
    }

    interface PushContent {
        /** The msg_content for one recipient, or null to skip them. */
        JSONObject forRecipient(long recipient) throws Exception;
    }

    /** Adds an in-app notification (api/entities/notifications) for one entity. */
    void notifyInApp(long recipient, JSONObject notification) {
        try {
            notification.put("id", mNextNotificationId++);
            notification.put("date_created", now());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        notifications.computeIfAbsent(recipient, k -> new ArrayList<>()).add(notification);
    }

    // ---------------------------------------------------------------- channels and messages

    Channel newChannel() {
        Channel channel = new Channel();
        channel.id = mNextChannelId++;
        channel.updated = now();
        channels.put(channel.id, channel);
        return channel;
    }

    Channel channel(long id) {
        Channel channel = channels.get(id);
        if (channel == null) {
            throw StubServer.notFound("No such channel: " + id);
        }
        return channel;
    }

    void setSubscription(Channel channel, long entityId, int state) {
        Sub sub = channel.sub(entityId);
        sub.state = state;
        sub.stateUpdated = now();
        if (state == 2 && sub.lastViewed == 0) {
            sub.lastViewed = sub.stateUpdated;
        }
    }

    /** Whether the viewer may see the channel and its messages. */
    boolean canRead(long viewer, Channel channel) {
        if (channel.deleted) {
            return false;
        }
        int state = channel.state(viewer);
        if (state != 0 || channel.creatorId == viewer) {
            return true;
        }
        if (channel.type == 2) {
            return false;
        }
        Sub sub = channel.subs.get(viewer);
        return channel.accessType == 1 || (channel.accessType == 2 && sub != null && sub.passcodeValidated);
    }

    /** Whether the channel shows up in the viewer's channel lists. */
    boolean isListed(long viewer, Channel channel) {
        if (channel.deleted) {
            return false;
        }
        if (channel.type == 2) {
            return channel.state(viewer) != 0 && !blocks(viewer, channel.other(viewer));
        }
        return channel.accessType != 3 || channel.state(viewer) == 1 || channel.state(viewer) == 2;
    }

    List<Long> subscribers(Channel channel) {
        List<Long> result = new ArrayList<>();
        for (Map.Entry<Long, Sub> entry : channel.subs.entrySet()) {
            if (entry.getValue().state == 2 || entry.getValue().state == 3) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    Message newMessage(Channel channel, long senderId) {
        Message message = new Message();
        message.id = mNextMessageId++;
        message.channelId = channel.id;
        message.placeKey = channel.placeKey;
        message.senderId = senderId;
        message.date = now();
        message.lastUpdated = message.date;
        messages.put(message.id, message);
        return message;
    }

    /** A channel-made line: 0x8000 joined, 0x10000 left, 0x20000 renamed. */
    void systemMessage(Channel channel, long entityId, int type) {
        if (channel.type == 1) {
            Message message = newMessage(channel, entityId);
            message.messageType = type;
            message.lat = place(channel.placeKey).lat;
            message.lon = place(channel.placeKey).lon;
        }
    }

    Message message(long id) {
        Message message = messages.get(id);
        if (message == null) {
            throw StubServer.notFound("No such message: " + id);
        }
        return message;
    }

    /** Reveal lines (message_type 1..31) are seen by their sender and recipients only. */
    boolean canSee(long viewer, Message message) {
        Channel channel = channels.get(message.channelId);
        if (channel == null || !canRead(viewer, channel) || message.hiddenBy.contains(viewer) || blocks(viewer, message.senderId)) {
            return false;
        }
        boolean revealLine = message.messageType > 0 && message.messageType < 0x8000;
        return !revealLine || message.senderId == viewer || message.recipients.contains(viewer);
    }

    /**
     * Messages of a channel the viewer may see, by message_time_range: [since, -1] gives those
     * changed after since (including deletions, which carry deleted_on); [0, before] gives the
     * newest page older than before; no range gives the newest page.
     */
    List<Message> messagesIn(long viewer, Channel channel, double[] range, int page) {
        List<Message> all = new ArrayList<>();
        for (Message message : messages.values()) {
            if (message.channelId == channel.id && canSee(viewer, message)) {
                all.add(message);
            }
        }
        return pickRange(all, range, page);
    }

    static List<Message> pickRange(List<Message> all, double[] range, int page) {
        List<Message> result = new ArrayList<>();
        if (range != null && range[1] < 0) {
            for (Message message : all) {
                if (message.lastUpdated > range[0]) {
                    result.add(message);
                }
            }
            return result;
        }
        for (Message message : all) {
            if (message.deletedOn == null && (range == null || (message.date < range[1] && message.date > range[0]))) {
                result.add(message);
            }
        }
        result.sort((a, b) -> Long.compare(a.date, b.date));
        return result.size() > page ? new ArrayList<>(result.subList(result.size() - page, result.size())) : result;
    }

    // ---------------------------------------------------------------- JSON views

    /** The account as its owner sees it (login, me, account edits). */
    JSONObject selfJson(Entity e) {
        JSONObject json = entityJson(e.id, e, null);
        try {
            json.put("automatic_city_checkin", e.autoCity ? 1 : 0);
            json.put("automatic_place_checkin", e.autoPlace ? 1 : 0);
            json.put("place_priority_checkin", e.placePriority ? 1 : 0);
            json.put("account_status", e.accountStatus);
        } catch (org.json.JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return json;
    }

    /**
     * An entity as the viewer may see it at a place (ANON_ENTITY): the owner, friends and public
     * accounts see names; others see what the entity revealed to them there (reveal flags) and
     * otherwise its visitor number as the name.
     */
    JSONObject entityJson(long viewer, Entity e, Place place) {
        boolean full = friends(viewer, e.id);
        boolean open = full || e.type >= 2;
        int theirFlag = viewer == e.id ? 0 : revealed(e.id, viewer, place);
        int myFlag = viewer == e.id ? 0 : revealed(viewer, e.id, place);
        String first = open || (theirFlag & 1) != 0 ? e.firstName : "";
        String last = open || (theirFlag & 2) != 0 ? e.lastName : "";
        String anonymousId = anonymousId(e.id, place);
        String name = e.isPerson() ? (first + " " + last).trim() : e.name;
        if (name.isEmpty() && !open) {
            name = anonymousId;
        }
        boolean showLocation = full || e.isBusiness();
        return obj("id", e.id,
                "first_name", first,
                "last_name", last,
                "name", name,
                "email", full || (theirFlag & 16) != 0 ? e.email : "",
                "phone_number", full || (theirFlag & 8) != 0 ? e.phone : "",
                "image", open || (theirFlag & 4) != 0 ? e.image : "",
                "entity_type", e.type,
                "expertise_id", e.expertiseId > 0 ? e.expertiseId : null,
                "expertise_name", e.expertiseId > 0 ? AccountApi.expertiseName(e.expertiseId) : null,
                "gender", e.gender,
                "gender_disclosure", e.genderDisclosure ? 1 : 0,
                "birthday", full ? e.birthday : null,
                "lat", showLocation ? e.lat : null,
                "lon", showLocation ? e.lon : null,
                "address", showLocation ? e.address : null,
                "geofence_lat", showLocation ? e.geofenceLat : null,
                "geofence_lon", showLocation ? e.geofenceLon : null,
                "geofence_radius", showLocation ? e.geofenceRadius : null,
                "my_state", state(viewer, e.id),
                "their_state", state(e.id, viewer),
                "relationship_exists", viewer != e.id && (state(viewer, e.id) & FRIENDS) != 0 ? 1 : 0,
                "place_id", place == null ? null : place.id,
                "place_type_alias", place == null ? null : place.type,
                "anonymous_id", anonymousId,
                "my_flag", myFlag,
                "their_flag", theirFlag,
                "active", isActive(e) ? 1 : 0,
                "active_last_updated", (double) e.activeUpdated);
    }

    /** A chat participant (visitor, subscriber, read receipt) at a place. */
    JSONObject participantJson(long viewer, Entity e, Place place, Channel channel) {
        JSONObject json = entityJson(viewer, e, place);
        try {
            Visit visit = visits.getOrDefault(place.key(), new HashMap<>()).get(e.id);
            boolean checkedIn = isAt(e, place) && (place != anywhere || friends(viewer, e.id));
            json.put("checked_in", checkedIn ? 1 : 0);
            json.put("date_updated", (double) (visit == null ? 0 : visit.dateUpdated));
            if (channel != null) {
                Sub sub = channel.subs.get(e.id);
                json.put("subscription_state", sub == null ? 0 : sub.state);
                json.put("subscription_state_updated", sub == null ? 0 : sub.stateUpdated);
                json.put("read_receipt", sub == null ? 0.0 : sub.readReceipt);
                json.put("read_receipt_updated", sub == null ? 0.0 : sub.readReceiptUpdated);
            }
        } catch (org.json.JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return json;
    }

    /** PLACE, as check-in replies and place lists carry it. */
    JSONObject placeJson(Place p, Double fromLat, Double fromLon) {
        return obj("place_id", p.id,
                "type", p.type,
                "name", p.name,
                "place_image", p.image,
                "secondary_place_id", -1,
                "secondary_type", "",
                "secondary_name", "",
                "secondary_place_image", "",
                "creator_id", p.creatorId,
                "lat", p.lat,
                "lon", p.lon,
                "geofence_lat", p.geofenceLat,
                "geofence_lon", p.geofenceLon,
                "geofence_radius", p.geofenceRadius,
                "address", p.address,
                "description", p.description,
                "hashtag", p.hashtag,
                "permitted_channel_creator", 1,
                "distance", fromLat == null || p.global ? 0.0 : distance(fromLat, fromLon, p.geofenceLat, p.geofenceLon),
                "count", visitorsAt(p).size(),
                "granularity_type", p.granularity,
                "worldwide", p.worldwide ? 1 : 0,
                "checkinable", p.checkinable ? 1 : 0,
                "last_checkin_time", 0);
    }

    /** GEN_LOCATION, for user-made locations. */
    JSONObject locationJson(Place p) {
        return obj("id", p.id,
                "name", p.name,
                "image", p.image,
                "type", p.locationType,
                "creator_id", p.creatorId,
                "lat", p.lat,
                "lon", p.lon,
                "address", p.address,
                "geofence_lat", p.geofenceLat,
                "geofence_lon", p.geofenceLon,
                "geofence_radius", p.geofenceRadius,
                "phone", p.phone,
                "website", p.website,
                "last_updated", p.updated);
    }

    /** CHANNEL as one viewer sees it (their subscription, settings; for a conversation, the other party). */
    JSONObject channelJson(long viewer, Channel c) {
        Place place = place(c.placeKey);
        Sub sub = c.subs.get(viewer);
        double[] bounds = place.global ? null : place.bounds();
        String name = c.name, image = c.image;
        Long recipientId = null;
        int myState = 0, theirFlag = 0;
        boolean active = false;
        double activeUpdated = 0;
        if (c.type == 2) {
            Entity other = entities.get(c.other(viewer));
            JSONObject view = entityJson(viewer, other, place);
            name = view.optString("name");
            image = view.optString("image");
            recipientId = other.id;
            myState = state(viewer, other.id);
            theirFlag = view.optInt("their_flag");
            active = isActive(other);
            activeUpdated = other.activeUpdated;
        }
        int subscribers = 0;
        for (Sub s : c.subs.values()) {
            if (s.state == 2) {
                subscribers++;
            }
        }
        return obj("id", c.id,
                "type", c.type,
                "access_type", c.accessType,
                "place_id", place.id,
                "place_type_alias", place.type,
                "place_name", place.name,
                "passcode_validated", c.creatorId == viewer || (sub != null && (sub.passcodeValidated || sub.state == 2)) ? 1 : 0,
                "name", name,
                "user_friendly_name", name,
                "image", image,
                "purpose", c.purpose,
                "guideline_flag", c.guidelineFlag,
                "subscriber_count", subscribers,
                "creator_id", c.creatorId,
                "recipient_id", recipientId,
                "my_state", myState,
                "their_flag", theirFlag,
                "nearby_min_latitude", bounds == null ? null : bounds[0],
                "nearby_min_longitude", bounds == null ? null : bounds[1],
                "nearby_max_latitude", bounds == null ? null : bounds[2],
                "nearby_max_longitude", bounds == null ? null : bounds[3],
                "worldwide", place.worldwide ? 1 : 0,
                "subscription_state", sub == null ? 0 : sub.state,
                "notification_setting", sub == null ? 2 : sub.notificationSetting,
                "last_viewed", sub == null ? 0 : sub.lastViewed,
                "active", active ? 1 : 0,
                "active_last_updated", activeUpdated);
    }

    /** MESSAGE as one viewer sees it (sender details per relationship and reveals, own vote). */
    JSONObject messageJson(long viewer, Message m) {
        Place place = place(m.placeKey);
        Channel channel = channels.get(m.channelId);
        Entity sender = entities.get(m.senderId);
        JSONObject from = entityJson(viewer, sender, place);
        double[] bounds = place.global ? null : place.bounds();
        int total = 0;
        for (int vote : m.votes.values()) {
            total += vote;
        }
        Object recipientIds = JSONObject.NULL, recipientsInfo = JSONObject.NULL;
        if (!m.recipients.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            JSONArray info = new JSONArray();
            for (Long id : m.recipients) {
                Entity recipient = entities.get(id);
                if (recipient == null) {
                    continue;
                }
                JSONObject view = entityJson(viewer, recipient, place);
                ids.append(ids.length() == 0 ? "" : ",").append(id);
                info.put(obj("id", id, "name", view.optString("name"), "entity_type", recipient.type,
                        "anonymous_id", view.optString("anonymous_id"), "their_flag", view.optInt("their_flag"),
                        "my_relationship_state", state(viewer, id)));
            }
            recipientIds = ids.toString();
            recipientsInfo = info.toString();
        }
        return obj("id", m.id,
                "place_id", place.id,
                "place_type_alias", place.type,
                "place_name", place.name,
                "latitude", m.lat,
                "longitude", m.lon,
                "nearby_min_latitude", bounds == null ? null : bounds[0],
                "nearby_min_longitude", bounds == null ? null : bounds[1],
                "nearby_max_latitude", bounds == null ? null : bounds[2],
                "nearby_max_longitude", bounds == null ? null : bounds[3],
                "worldwide", place.worldwide ? 1 : 0,
                "channel_id", m.channelId,
                "channel_creator_id", channel == null ? null : channel.creatorId,
                "channel_type", channel == null ? null : channel.type,
                "reference_message_id", m.referenceId == null ? JSONObject.NULL : m.referenceId,
                "sender_id", m.senderId,
                "email", from.optString("email"),
                "phone_number", from.optString("phone_number"),
                "name", from.optString("name"),
                "entity_type", sender.type,
                "image", from.optString("image"),
                "expertise_id", from.opt("expertise_id"),
                "expertise_name", from.opt("expertise_name"),
                "gender", sender.gender,
                "message_type", m.messageType,
                "content", m.content,
                "recipient_ids", recipientIds,
                "recipients_info", recipientsInfo,
                "attachment", m.attachment,
                "attachment_type", m.attachment == null ? null : m.attachmentType,
                "attachment_metadata", m.attachmentMetadata,
                "my_flag", from.optInt("my_flag"),
                "their_flag", from.optInt("their_flag"),
                "my_state", state(viewer, m.senderId),
                "their_state", state(m.senderId, viewer),
                "total_votes", total,
                "my_vote", m.votes.getOrDefault(viewer, 0),
                "date", (double) m.date,
                "last_updated", (double) m.lastUpdated,
                "deleted_on", m.deletedOn == null ? JSONObject.NULL : m.deletedOn);
    }

    JSONArray messagesJson(long viewer, List<Message> list) {
        List<JSONObject> result = new ArrayList<>();
        for (Message message : list) {
            result.add(messageJson(viewer, message));
        }
        return arr(result);
    }
}
