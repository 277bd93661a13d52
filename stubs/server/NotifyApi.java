/*
 * Stand-in replacement of the app's backend, for local runs and tests (not part of the app).
 * Notifications: the api/notifications/... endpoints the app calls after its own actions. The
 * real backend would fan these out through FCM; this one records, per device of every
 * recipient, the push it would send (data keys msg_type, msg_content, creation_time,
 * device_id, as the app's push service reads them), readable with StubServer.pushesFor(token)
 * or GET stub/pushes?device=. Where the app lists them, recipients also get in-app
 * notifications (GET api/entities/notifications).
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.badRequest;
import static server.StubServer.obj;
import static server.StubServer.route;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NotifyApi {

    private NotifyApi() {
    }

    static void register() {
        route("POST", "api/notifications/chatters", NotifyApi::chatters);
        route("POST", "api/notifications/chatters/messages/votes", NotifyApi::vote);
        route("POST", "api/notifications/chatters/messages/deletions", q -> channelEvent(q, "location_chat_message_deleted"));
        route("POST", "api/notifications/chatters/channels/invites", NotifyApi::invites);
        route("POST", "api/notifications/chatters/channels/updates", q -> channelEvent(q, "chatroom_channel_updated"));
        route("POST", "api/notifications/chatters/channels/subscriptions", q -> channelEvent(q, "chatroom_channel_subscription_changed"));
        route("POST", "api/notifications/chatters/channels/removals", q -> channelEvent(q, "chatroom_channel_member_removed"));
        route("POST", "api/notifications/chatters/channels/deletions", q -> channelEvent(q, "chatroom_channel_deleted"));
        route("POST", "api/notifications/chatters/locations/deletions", NotifyApi::locationsDeleted);
        route("POST", "api/notifications/contacts", NotifyApi::contact);
        route("POST", "api/notifications/introductions", NotifyApi::introductions);
        route("POST", "stub/notifications", q -> { q.mState.notifyInApp(q.jLong("recipient_id", -1), q.mJson); return new JSONObject(); });
    }

    /** The request body minus device_id, plus the sender's id: what msg_content starts from. */
    private static JSONObject content(StubServer.Req q, State.Entity me) throws Exception {
        JSONObject content = new JSONObject(q.mJson.toString());
        content.remove("device_id");
        content.put("id", me.id);
        return content;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** In-app notification fields about the sender, as the recipient sees them at the place. */
    private static JSONObject fromSender(State st, long recipient, State.Entity me, State.Place place, int type) {
        JSONObject view = place == null ? obj("name", me.fullName(), "image", me.image) : st.entityJson(recipient, me, place);
        return obj("type", type, "sender_id", me.id, "sender_name", view.optString("name"), "entity_type", me.type,
                "image", view.optString("image"),
                "place_id", place == null ? null : place.id,
                "place_type_alias", place == null ? null : place.type,
                "place_name", place == null ? null : place.name);
    }

    /**
     * update_type 1: a new message, to the channel's members and the mentioned ids
     * (new_message_received, with the message as each recipient sees it); 2: a check-in change,
     * to friends and the people at the place (friend_checked_in; friends also get in-app type 1
     * on check-in); 4: a reveal, to ids (identity_revealed, plus in-app type 2).
     */
    private static JSONObject chatters(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        State.Place place = st.requirePlace(q.jLong("place_id", 0), q.str("place_type"));
        String origin = q.str("device_id");
        JSONObject base = content(q, me);
        Set<Long> recipients = new LinkedHashSet<>();
        int updateType = q.mJson.optInt("update_type");
        switch (updateType) {
            case 1: {
                long channelId = q.jLong("channel_id", 0);
                State.Channel channel = st.channels.get(channelId);
                if (channel != null) {
                    recipients.addAll(st.subscribers(channel));
                }
                recipients.addAll(q.jLongs("ids"));
                recipients.add(me.id);
                JSONObject sent = q.mJson.optJSONObject("message");
                State.Message message = sent == null ? null : st.messages.get(sent.optLong("id"));
                st.push(recipients, origin, "new_message_received", r -> {
                    if (st.blocks(r, me.id) || (message != null && !st.canSee(r, message))) {
                        return null;
                    }
                    JSONObject payload = copy(base);
                    if (message != null) {
                        payload.put("message", st.messageJson(r, message));
                    }
                    return payload;
                });
                break;
            }
            case 2: {
                recipients.addAll(st.friendsOf(me.id));
                recipients.addAll(st.visitorsAt(place));
                recipients.add(me.id);
                st.push(recipients, origin, "friend_checked_in", r -> st.blocks(r, me.id) ? null : base);
                if (Boolean.TRUE.equals(q.jBool("checked_in"))) {
                    for (Long friend : st.friendsOf(me.id)) {
                        st.notifyInApp(friend, fromSender(st, friend, me, place, 1));
                    }
                }
                break;
            }
            case 4: {
                recipients.addAll(q.jLongs("ids"));
                recipients.remove(me.id);
                st.push(recipients, origin, "identity_revealed", r -> base);
                for (Long r : recipients) {
                    if (st.entities.containsKey(r)) {
                        JSONObject notification = fromSender(st, r, me, place, 2);
                        notification.put("additional_info", String.valueOf(q.mJson.optInt("flag")));
                        st.notifyInApp(r, notification);
                    }
                }
                break;
            }
            default:
                throw badRequest("update_type is 1, 2 or 4");
        }
        return new JSONObject();
    }

    /**
     * A vote, to the channel's members and the author (location_chat_message_vote_changed with
     * each one's channel notification setting); a first like by someone else also gives the
     * author an in-app type 3 notification.
     */
    private static JSONObject vote(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        JSONObject voteInfo = q.mJson.optJSONObject("vote_info");
        if (voteInfo == null) {
            throw badRequest("vote_info is required");
        }
        State.Message message = st.message(voteInfo.optLong("message_id"));
        State.Channel channel = st.channel(message.channelId);
        State.Place place = st.place(message.placeKey);
        JSONObject base = content(q, me);
        base.put("channel_id", channel.id);
        Set<Long> recipients = new LinkedHashSet<>(st.subscribers(channel));
        recipients.add(message.senderId);
        recipients.add(me.id);
        st.push(recipients, q.str("device_id"), "location_chat_message_vote_changed", r -> {
            if (!st.canSee(r, message)) {
                return null;
            }
            JSONObject payload = copy(base);
            State.Sub sub = channel.subs.get(r);
            payload.put("channel_notification_setting", sub == null ? 2 : sub.notificationSetting);
            payload.put("message", voteMessageJson(st, r, message, channel, true));
            JSONObject voter = st.entityJson(r, me, place);
            payload.put("sender_info", obj("name", voter.optString("name"), "image", voter.optString("image")));
            return payload;
        });
        if (voteInfo.optInt("value") == 1 && voteInfo.optInt("edited") == 0 && message.senderId != me.id) {
            JSONObject notification = fromSender(st, message.senderId, me, place, 3);
            notification.put("additional_info", voteMessageJson(st, message.senderId, message, channel, false).toString());
            st.notifyInApp(message.senderId, notification);
        }
        return new JSONObject();
    }

    /**
     * The message inside vote pushes (recipients_info as {id: name}) and vote notifications
     * (recipients_info as an array), with the channel's type and name.
     */
    private static JSONObject voteMessageJson(State st, long viewer, State.Message message, State.Channel channel, boolean forPush) throws Exception {
        JSONObject json = st.messageJson(viewer, message);
        JSONObject channelView = st.channelJson(viewer, channel);
        json.put("channel_type", channel.type);
        json.put("channel_name", channelView.optString("name"));
        if (json.isNull("recipients_info")) {
            // The notification list reads the vote's recipients as an array, empty when there are none.
            return forPush ? json : json.put("recipients_info", new JSONArray());
        }
        JSONArray info = new JSONArray(json.optString("recipients_info"));
        if (forPush) {
            JSONObject names = new JSONObject();
            for (int i = 0; i < info.length(); i++) {
                names.put(String.valueOf(info.getJSONObject(i).optLong("id")), info.getJSONObject(i).optString("name"));
            }
            json.put("recipients_info", names);
        } else {
            json.put("recipients_info", info);
        }
        return json;
    }

    /** Channel events (deleted message, channel updated/deleted, (un)subscribed, member removed) to everyone in the channel. */
    private static JSONObject channelEvent(StubServer.Req q, String msgType) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = st.channel(q.jLong("channel_id", -1));
        JSONObject base = content(q, me);
        Set<Long> recipients = new LinkedHashSet<>();
        for (Map.Entry<Long, State.Sub> entry : channel.subs.entrySet()) {
            if (entry.getValue().state != 0 || channel.deleted) {
                recipients.add(entry.getKey());
            }
        }
        recipients.add(channel.creatorId);
        recipients.add(me.id);
        if (msgType.equals("location_chat_message_deleted")) {
            base.put("deleter_id", me.id);
            base.put("deleted_message_id", q.jLong("message_id", 0));
        }
        if (msgType.equals("chatroom_channel_member_removed")) {
            recipients.add(q.jLong("subscriber_id", 0));
        }
        st.push(recipients, q.str("device_id"), msgType, r -> base);
        return new JSONObject();
    }

    /** Channel invitations to ids (chatroom_channel_invited, plus in-app type 4). */
    private static JSONObject invites(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = st.channel(q.jLong("channel_id", -1));
        State.Place place = st.place(channel.placeKey);
        JSONObject base = content(q, me);
        base.remove("ids");
        List<Long> recipients = q.jLongs("ids");
        recipients.removeIf(r -> channel.state(r) != 1);
        st.push(recipients, q.str("device_id"), "chatroom_channel_invited", r -> base);
        for (Long r : recipients) {
            JSONObject notification = fromSender(st, r, me, place, 4);
            notification.put("additional_info", obj("id", channel.id, "name", q.str("channel_name", channel.name), "channel_type", channel.type).toString());
            st.notifyInApp(r, notification);
        }
        return new JSONObject();
    }

    /** Deleted generated locations, to everyone who visited them (location_generated_deleted). */
    private static JSONObject locationsDeleted(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        Set<Long> recipients = new LinkedHashSet<>();
        for (Long id : q.jLongs("location_ids")) {
            Map<Long, State.Visit> visits = st.visits.get(State.GENERATED + ":" + id);
            if (visits != null) {
                recipients.addAll(visits.keySet());
            }
        }
        recipients.add(me.id);
        JSONObject base = content(q, me);
        st.push(recipients, q.str("device_id"), "location_generated_deleted", r -> base);
        return new JSONObject();
    }

    /** type request | accept | remove | block, to recipient_id (friend_requested / friend_accepted / friend_removed). */
    private static JSONObject contact(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        State.Entity recipient = st.entity(q.jLong("recipient_id", -1));
        String type = q.str("type", "");
        String msgType;
        switch (type) {
            case "request":
                msgType = "friend_requested";
                st.notifyInApp(recipient.id, fromSender(st, recipient.id, me, null, 5));
                break;
            case "accept":
                msgType = "friend_accepted";
                st.notifyInApp(recipient.id, fromSender(st, recipient.id, me, null, 6));
                break;
            case "remove":
            case "block":
                msgType = "friend_removed";
                break;
            default:
                throw badRequest("type is request, accept, remove or block");
        }
        JSONObject sender = ContactApi.contactJson(st, recipient.id, me);
        sender.put("name", me.fullName());
        sender.put("relationship_exists", st.friends(recipient.id, me.id) ? 1 : 0);
        JSONObject payload = obj("sender_entity", sender, "type", type);
        st.push(List.of(recipient.id), q.str("device_id"), msgType, r -> payload);
        return new JSONObject();
    }

    /** introductees {"<id>": [ids introduced to them]} to each key (introduction). */
    private static JSONObject introductions(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        JSONObject map = q.mJson.optJSONObject("introductees");
        if (map == null) {
            throw badRequest("introductees is required");
        }
        List<Long> recipients = new ArrayList<>();
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
            recipients.add(Long.parseLong(keys.next()));
        }
        JSONObject payload = obj("introduction_map", map, "introducer", obj("id", me.id, "first_name", me.firstName,
                "last_name", me.lastName, "name", me.fullName(), "image", me.image, "entity_type", me.type));
        st.push(recipients, q.str("device_id"), "introduction", r -> payload);
        return new JSONObject();
    }

    /** GET api/entities/notifications: time_range[] [since, -1] gives newer ones, [0, before] older ones. */
    static JSONObject inAppNotifications(StubServer.Req q) {
        State.Entity me = q.me();
        double[] range = q.qRange("time_range");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject notification : q.mState.notifications.getOrDefault(me.id, new ArrayList<>())) {
            long created = notification.optLong("date_created");
            if (range == null || (range[1] < 0 ? created > range[0] : created < range[1] && created > range[0])) {
                result.add(notification);
            }
        }
        return obj("notifications", arr(result));
    }

    /** GET stub/pushes?device=<registration_id or device_id>: the recorded pushes; without device, all devices. */
    static JSONObject pushes(StubServer.Req q) {
        State st = q.mState;
        List<JSONObject> devices = new ArrayList<>();
        for (State.Device device : st.devices.values()) {
            String token = q.q("device");
            if (token != null && st.deviceByToken(token) != device) {
                continue;
            }
            List<JSONObject> pushes = new ArrayList<>();
            for (Map<String, String> push : device.pushes) {
                pushes.add(new JSONObject(push));
            }
            if (token != null) {
                return obj("pushes", arr(pushes));
            }
            devices.add(obj("device_id", device.deviceId, "registration_id", device.registrationId,
                    "entity_id", device.entityId, "pushes", arr(pushes)));
        }
        return q.has("device") ? obj("pushes", arr(new ArrayList<>())) : obj("devices", arr(devices));
    }
}
