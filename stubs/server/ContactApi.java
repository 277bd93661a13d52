/*
 * Stand-in replacement of the app's backend, for local runs and tests (not part of the app).
 * Contacts: the contact list, phone-book matching, lookup by phone or e-mail, friend requests
 * and their answers, unfriending, blocking, identity reveals and introductions.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.badRequest;
import static server.StubServer.forbidden;
import static server.StubServer.obj;
import static server.StubServer.route;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ContactApi {

    private ContactApi() {
    }

    static void register() {
        route("GET", "api/contacts", ContactApi::fetchContacts);
        route("POST", "api/contacts/externals", ContactApi::matchPhoneBook);
        route("GET", "api/contacts/search", ContactApi::search);
        route("POST", "api/contacts/introductions", ContactApi::introduce);
        route("POST", "api/contacts/relationships/{id}", ContactApi::request);
        route("PUT", "api/contacts/relationships/{id}/responses", ContactApi::respond);
        route("PUT", "api/contacts/relationships/{id}/terminations", ContactApi::terminate);
        route("PUT", "api/contacts/relationships/{id}/blocks", ContactApi::block);
        route("PUT", "api/contacts/{id}/revelations", ContactApi::reveal);
    }

    /** CONTACT: the other side of a relationship as the contact list shows it. */
    static JSONObject contactJson(State st, long me, State.Entity e) {
        State.Rel rel = st.existingRelation(me, e.id);
        boolean friends = st.friends(me, e.id);
        State.Entity introducer = rel == null || rel.introducerId == 0 ? null : st.entities.get(rel.introducerId);
        int mine = st.state(me, e.id), theirs = st.state(e.id, me);
        // rank orders the friends grid: requests and introductions (1) before friends (2).
        boolean pending = (mine & (State.REQUESTED | State.PENDING | State.INTRODUCED)) != 0 || (theirs & State.INTRODUCED) != 0;
        return obj("id", e.id,
                "rank", pending ? 1 : 2,
                "first_name", e.firstName,
                "last_name", e.lastName,
                "phone_number", friends ? e.phone : "",
                "my_state", mine,
                "their_state", theirs,
                "entity_type", e.type,
                "broad_id", e.isPerson() ? 1 : 2,
                "image", e.image,
                "introducer_id", introducer == null ? null : introducer.id,
                "introducer_name", introducer == null ? null : introducer.fullName(),
                "introduction_message", introducer == null ? null : rel.introductionMessage);
    }

    /**
     * With last_updated, every relationship whose state changed since then (including ones now
     * 0, so the app drops them); otherwise those whose states match the my_state/their_state
     * masks (and declined or blocked ones when include_declined).
     */
    private static JSONObject fetchContacts(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        long since = q.qLong("last_updated", 0);
        int myMask = (int) q.qLong("my_state", 0xFF), theirMask = (int) q.qLong("their_state", 0xFF);
        boolean declined = q.qBool("include_declined");
        List<JSONObject> contacts = new ArrayList<>();
        Map<Long, State.Rel> row = st.relationships.get(me.id);
        if (row != null) {
            for (Map.Entry<Long, State.Rel> entry : row.entrySet()) {
                State.Rel rel = entry.getValue();
                int theirs = st.state(entry.getKey(), me.id);
                boolean wanted = since > 0 ? rel.stateUpdated > since
                        : rel.stateUpdated > 0 && ((rel.state & myMask) != 0 || (theirs & theirMask) != 0
                        || (declined && (rel.state == State.DECLINED || theirs == State.DECLINED || rel.state == State.BLOCKED)));
                if (wanted) {
                    contacts.add(contactJson(st, me.id, st.entities.get(entry.getKey())));
                }
            }
        }
        return obj("contacts", arr(contacts), "request_completion_time", st.now());
    }

    /** Accounts whose phone or e-mail is in the phone book; phone_number/email echo the matched entries. */
    private static JSONObject matchPhoneBook(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        JSONArray phones = q.mJson.optJSONArray("phone_numbers");
        JSONArray emails = q.mJson.optJSONArray("emails");
        List<JSONObject> contacts = new ArrayList<>();
        for (State.Entity e : st.entities.values()) {
            if (e.id == me.id) {
                continue;
            }
            String phone = "", email = "";
            for (int i = 0; phones != null && i < phones.length(); i++) {
                if (State.samePhone(e.phone, phones.optString(i))) {
                    phone = phones.optString(i);
                    break;
                }
            }
            for (int i = 0; emails != null && i < emails.length(); i++) {
                if (!e.email.isEmpty() && e.email.equalsIgnoreCase(emails.optString(i).trim())) {
                    email = emails.optString(i);
                    break;
                }
            }
            if (!phone.isEmpty() || !email.isEmpty()) {
                contacts.add(obj("id", e.id, "phone_number", phone, "email", email, "first_name", e.firstName,
                        "last_name", e.lastName, "my_state", st.state(me.id, e.id), "their_state", st.state(e.id, me.id),
                        "image", e.image));
            }
        }
        return obj("contacts", arr(contacts));
    }

    /** type 1 = phone, 2 = e-mail. */
    private static JSONObject search(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        String info = q.q("contact_info") == null ? "" : q.q("contact_info").trim();
        int type = (int) q.qLong("type", 1);
        for (State.Entity e : st.entities.values()) {
            boolean match = type == 2 ? !e.email.isEmpty() && e.email.equalsIgnoreCase(info) : State.samePhone(e.phone, info);
            if (match) {
                return obj("contact", obj("id", e.id, "first_name", e.firstName, "last_name", e.lastName, "name", e.fullName(),
                        "entity_type", e.type, "image", e.image,
                        "phone_number", type == 1 ? e.phone : "", "email", type == 2 ? e.email : "",
                        "my_state", st.state(me.id, e.id), "their_state", st.state(e.id, me.id),
                        "relationship_exists", st.friends(me.id, e.id) && me.id != e.id ? 1 : 0));
            }
        }
        return obj("contact", JSONObject.NULL);
    }

    private static State.Entity other(StubServer.Req q, State.Entity me) {
        State.Entity other = q.mState.entity(q.varLong("id"));
        if (other.id == me.id) {
            throw badRequest("That is your own account");
        }
        return other;
    }

    private static JSONObject relationshipJson(State st, long me, long other) {
        return obj("relationship", obj("my_state", st.state(me, other), "their_state", st.state(other, me)));
    }

    /** A friend request; answering one the other side sent (or an introduction both got) makes friends. */
    private static JSONObject request(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        AccountApi.requireVerified(me);
        State.Entity other = other(q, me);
        String known = q.mJson.optString("phone_number", "");
        if (!known.isEmpty() && st.findByLogin(known) != other) {
            throw badRequest("That is not their phone number or e-mail");
        }
        if (st.blocks(other.id, me.id)) {
            throw forbidden("You cannot send this person a friend request");
        }
        int mine = st.state(me.id, other.id);
        if ((mine & State.FRIENDS) == 0) {
            if ((mine & State.PENDING) != 0) {
                st.setStates(me.id, other.id, State.FRIENDS, State.FRIENDS);
            } else {
                st.setStates(me.id, other.id, State.REQUESTED, State.PENDING);
            }
        }
        return relationshipJson(st, me.id, other.id);
    }

    private static JSONObject respond(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Entity other = other(q, me);
        int mine = st.state(me.id, other.id);
        if ((mine & (State.PENDING | State.INTRODUCED)) == 0) {
            throw badRequest("There is no request to answer");
        }
        if (Boolean.TRUE.equals(q.jBool("response"))) {
            st.setStates(me.id, other.id, State.FRIENDS, State.FRIENDS);
        } else {
            st.setStates(me.id, other.id, State.DECLINED, 0);
        }
        return obj("contact", st.entityJson(me.id, other, null));
    }

    private static JSONObject terminate(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Entity other = other(q, me);
        int bits = q.mJson.optInt("relationship", State.FRIENDS);
        st.setStates(me.id, other.id, st.state(me.id, other.id) & ~bits, st.state(other.id, me.id) & ~bits);
        return obj("contact", st.entityJson(me.id, other, null));
    }

    private static JSONObject block(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Entity other = other(q, me);
        st.setStates(me.id, other.id, State.BLOCKED, 0);
        return relationshipJson(st, me.id, other.id);
    }

    /**
     * Reveals parts of the caller's identity (flag bits 1 first name, 2 last name, 4 image, 8
     * phone, 16 e-mail) to one person at a place; with channel_id it also posts a reveal line
     * (message_type = flag) into that channel, seen by the two of them.
     */
    private static JSONObject reveal(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Entity other = other(q, me);
        State.Place place = st.requirePlace(q.jLong("place_id", 0), q.str("place_type"));
        int flag = q.mJson.optInt("flag") & 31;
        if (flag == 0) {
            throw badRequest("Nothing to reveal");
        }
        if (!st.isAt(me, place)) {
            throw forbidden("You are not checked into that place");
        }
        st.reveal(me.id, other.id, place, flag);
        long channelId = q.jLong("channel_id", 0);
        State.Channel channel = channelId == 0 ? null : st.channels.get(channelId);
        if (channel != null && st.canRead(me.id, channel)) {
            State.Message line = st.newMessage(channel, me.id);
            line.messageType = flag;
            line.recipients.add(other.id);
            line.lat = me.locationLat == null ? 0 : me.locationLat;
            line.lon = me.locationLon == null ? 0 : me.locationLon;
        }
        return new JSONObject();
    }

    /** Marks every pair of introductees with no request, friendship or block between them as introduced (32) by the caller. */
    private static JSONObject introduce(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        AccountApi.requireVerified(me);
        List<Long> ids = q.jLongs("introductees");
        JSONObject introductees = new JSONObject();
        String message = q.str("message", "");
        for (Long a : ids) {
            for (Long b : ids) {
                int taken = State.REQUESTED | State.PENDING | State.FRIENDS | State.BLOCKED;
                if (a >= b || !st.entities.containsKey(a) || !st.entities.containsKey(b)
                        || ((st.state(a, b) | st.state(b, a)) & taken) != 0) {
                    continue;
                }
                st.setStates(a, b, State.INTRODUCED, State.INTRODUCED);
                for (State.Rel rel : new State.Rel[] {st.relation(a, b), st.relation(b, a)}) {
                    rel.introducerId = me.id;
                    rel.introductionMessage = message;
                }
                append(introductees, a, b);
                append(introductees, b, a);
            }
        }
        if (introductees.length() == 0) {
            throw new StubServer.ApiError(400, 32, "These people are already contacts");
        }
        return obj("introductees", introductees);
    }

    private static void append(JSONObject map, long key, long value) throws Exception {
        JSONArray list = map.optJSONArray(String.valueOf(key));
        if (list == null) {
            list = new JSONArray();
            map.put(String.valueOf(key), list);
        }
        list.put(value);
    }
}
