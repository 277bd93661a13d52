/*
 * Stand-in replacement of the app's backend, for local runs and tests (not part of the app).
 * Accounts: login and registration (plain and social), passwords, e-mail verification,
 * entity and profile reads and edits, settings, expertises, device registrations, update
 * check, analytics, and the media files uploads are served back from.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.badRequest;
import static server.StubServer.forbidden;
import static server.StubServer.notFound;
import static server.StubServer.obj;
import static server.StubServer.route;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountApi {

    /** The expertise catalogue: {id, name, industry_id, industry_name}. */
    private static final Object[][] EXPERTISES = {
            {1L, "Software", 1, "Technology"}, {2L, "Hardware", 1, "Technology"}, {3L, "Data", 1, "Technology"},
            {4L, "Nursing", 2, "Health"}, {5L, "Medicine", 2, "Health"}, {6L, "Pharmacy", 2, "Health"},
            {7L, "Teaching", 3, "Education"}, {8L, "Research", 3, "Education"}, {9L, "Law", 4, "Services"},
            // The app keeps industries 1..n-1 in order and the catch-all industry -1 last.
            {10L, "Other", -1, "Other"},
    };

    private static final String[] TYPE_ALIASES = {"", "STANDARD", "PUBLIC", "DIGNITARY", "RETAIL", "CORPORATE", "", "ORGANIZATION"};

    /** The build number of the newest app release, and of the oldest one still allowed. */
    private static final int LATEST_BUILD = Integer.getInteger("stub.latestBuild", 34);
    private static final int MINIMUM_BUILD = Integer.getInteger("stub.minimumBuild", 0);

    private AccountApi() {
    }

    static String expertiseName(long id) {
        for (Object[] row : EXPERTISES) {
            if ((Long) row[0] == id) {
                return (String) row[1];
            }
        }
        return null;
    }

    static void register() {
        route("POST", "api/login", AccountApi::login);
        route("POST", "api/social_login", AccountApi::socialLogin);
        route("POST", "api/register", q -> register(q, false));
        route("POST", "api/social_register", q -> register(q, true));
        route("PUT", "api/forgot_password", AccountApi::forgotPassword);
        route("PUT", "api/reset_password", AccountApi::resetPassword);
        route("PUT", "api/change_password", AccountApi::changePassword);
        route("GET", "api/me", q -> obj("entity", q.mState.selfJson(q.me())));
        route("GET", "api/entities/settings", q -> settingsJson(q.me()));
        route("PUT", "api/entities/settings", AccountApi::updateSettings);
        route("GET", "api/entities/notifications", NotifyApi::inAppNotifications);
        route("PUT", "api/entities/platforms", AccountApi::registerDevice);
        route("DELETE", "api/entities/platforms", AccountApi::unregisterDevice);
        route("PUT", "api/entities/platforms/active_status", AccountApi::activeStatus);
        route("PUT", "api/entities/platforms/push_acknowledgements", AccountApi::acknowledge);
        route("GET", "api/entities/{id}", AccountApi::fetchEntity);
        route("PUT", "api/entities/{id}/account", AccountApi::editAccount);
        route("POST", "api/entities/{id}/profile", AccountApi::editProfile);
        route("GET", "api/entities/{id}/profile", AccountApi::fetchProfile);
        route("PUT", "api/entities/{id}/verifications", AccountApi::sendVerification);
        route("GET", "verify", AccountApi::verify);
        route("GET", "api/expertises", AccountApi::expertises);
        route("GET", "api/applications/mask/updates", AccountApi::checkForUpdate);
        route("PUT", "api/analytics/{id}/launches", q -> analytics(q, "launch"));
        route("PUT", "api/analytics/{id}/active", q -> analytics(q, "active"));
        route("GET", "media/{name}", AccountApi::media);
        route("GET", "stub/pushes", NotifyApi::pushes);
        route("GET", "stub/mails", AccountApi::mails);
    }

    // ---------------------------------------------------------------- sign-in

    private static JSONObject login(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity e = st.findByLogin(q.str("username"));
        String password = q.str("password");
        if (e != null && st.checkTempPassword(e, password)) {
            JSONObject entity = st.selfJson(e);
            entity.put("reset_password", true);
            return obj("entity", entity);
        }
        if (e == null || !st.checkPassword(e, password)) {
            throw new StubServer.ApiError(401, 6, "The username or password is incorrect");
        }
        return q.withToken(obj("entity", st.selfJson(e)), st.newToken(e));
    }

    private static JSONObject socialLogin(StubServer.Req q) throws Exception {
        State st = q.mState;
        String type = q.str("social_type", ""), id = q.str("social_id", "");
        for (State.Entity e : st.entities.values()) {
            if (type.equalsIgnoreCase(e.socialType) && id.equals(e.socialId)) {
                return q.withToken(obj("entity", st.selfJson(e)), st.newToken(e));
            }
        }
        throw new StubServer.ApiError(404, 36, "No account is registered with this " + type + " account",
                obj("email", q.str("email"), "social_type", type, "social_id", id));
    }

    private static JSONObject register(StubServer.Req q, boolean social) throws Exception {
        State st = q.mState;
        String email = q.str("email", "").trim();
        if (!social && !email.contains("@")) {
            throw badRequest("A valid e-mail address is required");
        }
        if (!email.isEmpty() && st.findByLogin(email) != null) {
            throw new StubServer.ApiError(409, 4, "An account with this e-mail address already exists");
        }
        String phone = q.str("phone_number", "");
        if (!phone.isEmpty() && st.findByLogin(phone) != null) {
            throw new StubServer.ApiError(409, 4, "An account with this phone number already exists");
        }
        String password = q.str("password");
        if (!social && (password == null || password.length() < 6)) {
            throw badRequest("The password must have at least 6 characters");
        }
        if (social && (q.str("social_id") == null || q.str("social_type") == null)) {
            throw badRequest("social_id and social_type are required");
        }
        State.Entity e = st.newEntity();
        e.email = email;
        e.phone = phone;
        e.type = entityType(q.mJson.opt("entity_type"), 1);
        applyProfileFields(q, e);
        e.image = orEmpty(st.storeMedia(q.file("photo", "file_0"), "entity" + e.id), e.image);
        if (social) {
            e.socialType = q.str("social_type");
            e.socialId = q.str("social_id");
            e.accountStatus = 1;
            st.setPassword(e, st.randomHex(12));
        } else {
            st.setPassword(e, password);
            sendVerificationMail(q, e);
        }
        st.syncBusinessPlace(e);
        return q.withToken(obj("entity", st.selfJson(e)), st.newToken(e));
    }

    private static JSONObject forgotPassword(StubServer.Req q) {
        State st = q.mState;
        State.Entity e = st.findByLogin(q.str("username"));
        if (e == null) {
            throw notFound("No account uses " + q.str("username"));
        }
        String temp = st.randomHex(4);
        e.tempPasswordHash = State.sha256(e.salt + ":temp:" + temp);
        st.mail(e.email, "Your temporary password", "Log in with the temporary password " + temp
                + " and choose a new password.\ntemp_password=" + temp);
        return obj("email", e.email);
    }

    private static JSONObject resetPassword(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity e = st.findByLogin(q.str("username"));
        if (e == null || !st.checkTempPassword(e, q.str("temp_password"))) {
            throw new StubServer.ApiError(401, 6, "The temporary password is incorrect");
        }
        String password = q.str("password");
        if (password == null || password.length() < 6) {
            throw badRequest("The password must have at least 6 characters");
        }
        st.setPassword(e, password);
        e.tempPasswordHash = null;
        return q.withToken(obj("entity", st.selfJson(e)), st.newToken(e));
    }

    private static JSONObject changePassword(StubServer.Req q) {
        State st = q.mState;
        State.Entity e = q.me();
        if (q.jLong("id", e.id) != e.id) {
            throw forbidden("You can only change your own password");
        }
        if (!st.checkPassword(e, q.str("old_password"))) {
            throw new StubServer.ApiError(400, 7, "The current password is incorrect");
        }
        String password = q.str("new_password");
        if (password == null || password.length() < 6) {
            throw badRequest("The password must have at least 6 characters");
        }
        st.setPassword(e, password);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- e-mail verification

    private static void sendVerificationMail(StubServer.Req q, State.Entity e) {
        e.verifyCode = q.mState.randomHex(10);
        e.verifySends++;
        String host = "http://" + System.getProperty("stub.host", "127.0.0.1") + ":" + StubServer.port();
        q.mState.mail(e.email, "Verify your e-mail address", "Open " + host + "/verify?code=" + e.verifyCode
                + " to verify " + e.email + ".\ncode=" + e.verifyCode);
    }

    private static JSONObject sendVerification(StubServer.Req q) {
        State.Entity e = q.me();
        if (q.varLong("id") != e.id) {
            throw forbidden("You can only verify your own e-mail address");
        }
        if (e.accountStatus != 1) {
            if (e.verifySends >= 3) {
                throw new StubServer.ApiError(429, 105, "Several verification links were already sent", obj("email", e.email));
            }
            sendVerificationMail(q, e);
        }
        return obj("email", e.email);
    }

    /** The link in the verification mail. */
    private static StubServer.Reply verify(StubServer.Req q) {
        for (State.Entity e : q.mState.entities.values()) {
            if (e.verifyCode != null && e.verifyCode.equals(q.q("code"))) {
                e.accountStatus = 1;
                e.verifyCode = null;
                e.verifySends = 0;
                // The page hands on to the app's link (mask://verified?email=...).
                StubServer.Reply reply = new StubServer.Reply(302, ("Verified " + e.email + "\n").getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
                reply.mHeaders.put("Location", "mask://verified?email=" + java.net.URLEncoder.encode(e.email, StandardCharsets.UTF_8));
                return reply;
            }
        }
        throw notFound("Unknown or used verification code");
    }

    /** For actions the app guards with error 53 (unverified e-mail). */
    static void requireVerified(State.Entity e) {
        if (e.accountStatus != 1) {
            throw new StubServer.ApiError(403, 53, "Verify your e-mail address first", obj("email", e.email));
        }
    }

    // ---------------------------------------------------------------- entities and profiles

    private static JSONObject fetchEntity(StubServer.Req q) {
        State.Entity me = q.me();
        State.Entity e = q.mState.entity(q.varLong("id"));
        return obj("entity", e.id == me.id ? q.mState.selfJson(e) : q.mState.entityJson(me.id, e, q.mState.place(me.checkedInto)));
    }

    private static JSONObject editAccount(StubServer.Req q) {
        State.Entity e = ownEntity(q);
        if (q.mJson.has("entity_type")) {
            e.type = entityType(q.mJson.opt("entity_type"), e.type);
        }
        Boolean value;
        if ((value = q.jBool("automatic_city_checkin")) != null) {
            e.autoCity = value;
        }
        if ((value = q.jBool("automatic_place_checkin")) != null) {
            e.autoPlace = value;
        }
        if ((value = q.jBool("place_priority_checkin")) != null) {
            e.placePriority = value;
        }
        return obj("entity", q.mState.selfJson(e));
    }

    private static JSONObject editProfile(StubServer.Req q) {
        State st = q.mState;
        State.Entity e = ownEntity(q);
        String oldEmail = e.email;
        if (q.mJson.has("entity_type")) {
            e.type = entityType(q.mJson.opt("entity_type"), e.type);
        }
        applyProfileFields(q, e);
        if (q.mJson.has("email")) {
            String email = q.str("email", "").trim();
            State.Entity other = st.findByLogin(email);
            if (email.isEmpty() || (other != null && other != e)) {
                throw badRequest("That e-mail address cannot be used");
            }
            e.email = email;
        }
        if (q.mJson.has("phone_number")) {
            e.phone = q.str("phone_number", "");
        }
        if (q.mJson.has("photo") && q.mJson.isNull("photo")) {
            e.image = "";
        }
        e.image = orEmpty(st.storeMedia(q.file("file_0", "photo"), "entity" + e.id), e.image);
        if (!e.email.equalsIgnoreCase(oldEmail)) {
            e.accountStatus = 4;
            e.verifySends = 0;
            sendVerificationMail(q, e);
        }
        st.syncBusinessPlace(e);
        return profileJson(st, e.id, e, true);
    }

    /**
     * complete (with basic_info, relationship, misc_info) for the owner, friends and, when asked
     * for, public accounts; otherwise the anonymous view at the given place.
     */
    private static JSONObject fetchProfile(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Entity e = st.entity(q.varLong("id"));
        boolean complete = me.id == e.id || st.friends(me.id, e.id) || (q.qBool("allow_public_profile") && e.type >= 2);
        if (complete) {
            return profileJson(st, me.id, e, true);
        }
        State.Place place = q.has("place_id") ? st.findPlace(q.qLong("place_id", 0), q.q("place_type")) : st.place(me.checkedInto);
        if (!q.qBool("use_reveal")) {
            place = null;
        }
        return obj("complete", false, "user_profile", st.entityJson(me.id, e, place));
    }

    private static JSONObject profileJson(State st, long viewer, State.Entity e, boolean complete) {
        JSONObject basic = viewer == e.id ? st.selfJson(e) : st.entityJson(viewer, e, null);
        JSONObject misc = new JSONObject();
        int line = 1;
        try {
            if (!e.about.isEmpty()) {
                misc.put("line_" + line + "_label", "about");
                misc.put("line_" + line++ + "_value", e.about);
            }
            if (e.isPerson() && !e.address.isEmpty()) {
                misc.put("line_" + line + "_label", "location");
                misc.put("line_" + line + "_value", e.address);
            }
        } catch (org.json.JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return obj("complete", complete, "user_profile", obj("basic_info", basic,
                "relationship", obj("my_state", st.state(viewer, e.id), "their_state", st.state(e.id, viewer)),
                "misc_info", misc));
    }

    private static State.Entity ownEntity(StubServer.Req q) {
        State.Entity e = q.me();
        if (q.varLong("id") != e.id) {
            throw forbidden("You can only edit your own account");
        }
        return e;
    }

    /** Copies the registration/profile fields present in the request onto the entity. */
    private static void applyProfileFields(StubServer.Req q, State.Entity e) {
        JSONObject j = q.mJson;
        if (j.has("first_name")) {
            e.firstName = q.str("first_name", "").trim();
        }
        if (j.has("last_name")) {
            e.lastName = q.str("last_name", "").trim();
        }
        if (j.has("name")) {
            e.name = q.str("name", "").trim();
        }
        if (e.name.isEmpty()) {
            e.name = e.fullName();
        }
        if (j.has("about")) {
            e.about = q.str("about", "");
        }
        if (j.has("expertise")) {
            e.expertiseId = j.isNull("expertise") ? 0 : j.optLong("expertise");
        }
        if (j.has("expertise_id")) {
            e.expertiseId = j.isNull("expertise_id") ? 0 : j.optLong("expertise_id");
        }
        if (j.has("gender")) {
            e.gender = j.isNull("gender") ? 0 : j.optInt("gender");
        }
        if (j.has("gender_disclosure")) {
            e.genderDisclosure = Boolean.TRUE.equals(q.jBool("gender_disclosure"));
        }
        if (j.has("birthday")) {
            e.birthday = j.isNull("birthday") ? null : j.optLong("birthday");
        }
        if (j.optBoolean("clear_address")) {
            e.address = "";
            e.lat = e.lon = e.geofenceLat = e.geofenceLon = e.geofenceRadius = null;
        }
        if (j.has("address")) {
            e.address = q.str("address", "");
        }
        if (!j.isNull("lat") && !j.isNull("lon")) {
            e.lat = j.optDouble("lat");
            e.lon = j.optDouble("lon");
        }
        if (!j.isNull("geofence_lat") && !j.isNull("geofence_lon") && !j.isNull("geofence_radius")) {
            e.geofenceLat = j.optDouble("geofence_lat");
            e.geofenceLon = j.optDouble("geofence_lon");
            e.geofenceRadius = j.optDouble("geofence_radius");
        }
    }

    /** entity_type as the app sends it: an alias ("STANDARD", "PUBLIC", ...) or a number. */
    private static int entityType(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            for (int i = 1; i < TYPE_ALIASES.length; i++) {
                if (TYPE_ALIASES[i].equalsIgnoreCase((String) value)) {
                    return i;
                }
            }
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static String orEmpty(String value, String fallback) {
        return value == null ? fallback : value;
    }

    // ---------------------------------------------------------------- settings and traits

    private static JSONObject settingsJson(State.Entity e) {
        return obj("settings", obj("chatroom_notification_setting", e.chatroomNotificationSetting,
                        "display_active_status", e.displayActiveStatus,
                        "display_read_receipt", e.displayReadReceipt,
                        "display_profile_picture_in_chat", e.displayProfilePicture),
                "allowed_features", Integer.getInteger("stub.allowedFeatures", 1));
    }

    private static JSONObject updateSettings(StubServer.Req q) {
        State.Entity e = q.me();
        JSONObject j = q.mJson;
        if (j.has("chatroom_notification_setting")) {
            e.chatroomNotificationSetting = j.optInt("chatroom_notification_setting", 2);
        }
        if (j.has("display_active_status")) {
            e.displayActiveStatus = Boolean.TRUE.equals(q.jBool("display_active_status")) ? 1 : 0;
            e.activeUpdated = q.mState.now();
        }
        if (j.has("display_read_receipt")) {
            e.displayReadReceipt = Boolean.TRUE.equals(q.jBool("display_read_receipt")) ? 1 : 0;
        }
        if (j.has("display_profile_picture_in_chat")) {
            e.displayProfilePicture = Boolean.TRUE.equals(q.jBool("display_profile_picture_in_chat")) ? 1 : 0;
        }
        return settingsJson(e);
    }

    private static JSONObject expertises(StubServer.Req q) {
        List<JSONObject> result = new ArrayList<>();
        for (Object[] row : EXPERTISES) {
            if (!q.has("industry_id") || q.qLong("industry_id", -1) == (Integer) row[2]) {
                result.add(obj("id", row[0], "name", row[1], "industry_id", row[2], "industry_name", row[3]));
            }
        }
        // Each industry's list is searched by name, so the list goes out sorted by name.
        result.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
        return obj("expertises", arr(result));
    }

    // ---------------------------------------------------------------- devices

    private static JSONObject registerDevice(StubServer.Req q) {
        State st = q.mState;
        State.Entity e = q.me();
        String deviceId = q.str("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            throw badRequest("device_id is required");
        }
        State.Device device = st.devices.get(deviceId);
        if (device == null) {
            device = new State.Device();
            device.deviceId = deviceId;
            st.devices.put(deviceId, device);
        }
        device.entityId = e.id;
        device.platform = q.str("platform_type", "ANDROID");
        device.registrationId = q.str("registration_id", device.registrationId);
        Boolean active = q.jBool("active");
        device.active = active != null && active;
        device.activeUpdated = st.now();
        e.activeUpdated = device.activeUpdated;
        return obj("device_id", deviceId);
    }

    private static JSONObject unregisterDevice(StubServer.Req q) {
        State.Entity e = q.me();
        String deviceId = q.q("device_id");
        State.Device device = deviceId == null ? null : q.mState.devices.get(deviceId);
        // Logout cancels a registration still pending and then deletes: a device the server never
        // got is already unregistered.
        if (device != null && device.entityId == e.id) {
            q.mState.devices.remove(deviceId);
        }
        return new JSONObject();
    }

    private static State.Device ownDevice(StubServer.Req q) {
        State.Entity e = q.me();
        State.Device device = q.mState.devices.get(q.str("device_id", ""));
        if (device == null || device.entityId != e.id) {
            throw notFound("No such device registration");
        }
        return device;
    }

    private static JSONObject activeStatus(StubServer.Req q) {
        State.Device device = ownDevice(q);
        Boolean active = q.jBool("active");
        device.active = active != null && active;
        device.activeUpdated = q.mState.now();
        q.me().activeUpdated = device.activeUpdated;
        return new JSONObject();
    }

    private static JSONObject acknowledge(StubServer.Req q) {
        ownDevice(q).lastAcknowledged = q.mState.now();
        return new JSONObject();
    }

    // ---------------------------------------------------------------- the rest

    /** version is "name (build)"; compares the build with the newest and the oldest allowed. */
    private static JSONObject checkForUpdate(StubServer.Req q) {
        String version = q.q("version");
        int build = LATEST_BUILD;
        if (version != null && version.contains("(")) {
            try {
                build = Integer.parseInt(version.substring(version.indexOf('(') + 1, version.indexOf(')')).trim());
            } catch (RuntimeException ignored) {
                throw badRequest("Bad version: " + version);
            }
        }
        return obj("update_available", build < LATEST_BUILD, "update_required", build < MINIMUM_BUILD);
    }

    private static JSONObject analytics(StubServer.Req q, String kind) throws Exception {
        State.Entity e = q.me();
        JSONObject record = new JSONObject(q.mJson.toString());
        record.put("kind", kind);
        record.put("entity_id", e.id);
        q.mState.analytics.add(record);
        return new JSONObject();
    }

    private static StubServer.Reply media(StubServer.Req q) {
        State.Media file = q.mState.media.get(q.mVars.get("name"));
        if (file == null) {
            throw notFound("No such file");
        }
        return new StubServer.Reply(200, file.data, file.contentType);
    }

    private static JSONObject mails(StubServer.Req q) {
        List<JSONObject> result = new ArrayList<>();
        for (Map<String, String> mail : q.mState.mails) {
            if (!q.has("to") || mail.get("to").equalsIgnoreCase(q.q("to"))) {
                result.add(new JSONObject(mail));
            }
        }
        return obj("mails", arr(result));
    }
}
