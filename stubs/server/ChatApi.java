/*
 * Stand-in replacement of the app's backend, for local runs and tests (not part of the app).
 * Chat: channels and direct conversations (create, edit, list, search, join, leave, invite,
 * passcodes, settings, read receipts, delete), messages (send with attachments, fetch, vote,
 * hide, report, delete, ignore a reveal) and the content refreshes of a chatroom, a channel
 * and the area around a point.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.badRequest;
import static server.StubServer.forbidden;
import static server.StubServer.obj;
import static server.StubServer.route;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ChatApi {

    /** Messages per page when no range (or an "older than" range) is given. */
    private static final int PAGE = 30;

    private ChatApi() {
    }

    static void register() {
        route("GET", "api/chatrooms/channels", ChatApi::fetchChannels);
        route("GET", "api/chatrooms/channels/search", ChatApi::searchChannels);
        route("POST", "api/chatrooms/channels/standard", ChatApi::createChannel);
        route("POST", "api/chatrooms/channels/conversation", ChatApi::createConversation);
        route("PUT", "api/chatrooms/channels/conversation/{id}/archives", q -> setConversationState(q, 3));
        route("PUT", "api/chatrooms/channels/conversation/{id}/restores", q -> setConversationState(q, 2));
        route("GET", "api/chatrooms/channels/{id}", ChatApi::fetchChannel);
        route("POST", "api/chatrooms/channels/{id}", ChatApi::updateChannel);
        route("DELETE", "api/chatrooms/channels/{id}", ChatApi::deleteChannel);
        route("PUT", "api/chatrooms/channels/{id}/viewings", ChatApi::viewed);
        route("PUT", "api/chatrooms/channels/{id}/read_receipts", ChatApi::readReceipt);
        route("PUT", "api/chatrooms/channels/{id}/notification_settings", ChatApi::notificationSetting);
        route("POST", "api/chatrooms/channels/{id}/credentials", ChatApi::checkPasscode);
        route("PUT", "api/chatrooms/channels/{id}/invitations", ChatApi::invite);
        route("PUT", "api/chatrooms/channels/{id}/invitations/declines", ChatApi::decline);
        route("PUT", "api/chatrooms/channels/{id}/subscriptions", ChatApi::subscribe);
        route("PUT", "api/chatrooms/channels/{id}/unsubscriptions", ChatApi::unsubscribe);
        route("PUT", "api/chatrooms/channels/{id}/removals", ChatApi::removeSubscriber);
        route("GET", "api/chatrooms/channels/{id}/content", ChatApi::channelContent);
        route("GET", "api/chatrooms/content", ChatApi::chatroomContent);
        route("GET", "api/chatrooms/nearby/messages", ChatApi::nearbyMessages);
        route("POST", "api/chatrooms/messages", ChatApi::sendMessage);
        route("GET", "api/chatrooms/messages/{id}", ChatApi::fetchMessage);
        route("DELETE", "api/chatrooms/messages/{id}", ChatApi::deleteMessage);
        route("PUT", "api/chatrooms/messages/{id}/votes", ChatApi::vote);
        route("PUT", "api/chatrooms/messages/{id}/hides", ChatApi::hide);
        route("PUT", "api/chatrooms/messages/{id}/reports", ChatApi::report);
        route("PUT", "api/chatrooms/messages/{id}/reveals/ignores", ChatApi::ignoreReveal);
    }

    private static State.Channel channel(StubServer.Req q) {
        long id = q.mVars.containsKey("id") ? q.varLong("id") : q.qLong("channel_id", -1);
        State.Channel channel = q.mState.channel(id);
        if (channel.deleted) {
            throw StubServer.notFound("This channel was deleted");
        }
        return channel;
    }

    private static State.Channel readable(StubServer.Req q, State.Entity me) {
        State.Channel channel = channel(q);
        if (!q.mState.canRead(me.id, channel)) {
            throw forbidden("You cannot see this channel");
        }
        return channel;
    }

    private static State.Channel created(StubServer.Req q, State.Entity me) {
        State.Channel channel = channel(q);
        if (channel.creatorId != me.id) {
            throw forbidden("Only the creator can do this");
        }
        return channel;
    }

    private static JSONObject channelReply(State st, State.Entity me, State.Channel channel) {
        channel.updated = st.now();
        return obj("channel", st.channelJson(me.id, channel));
    }

    // ---------------------------------------------------------------- channels

    /**
     * The channels of a place (place_id + place_type) or around a point (lat + lon) the caller
     * may list, with each one's last message when it changed after message_time_range[0].
     */
    private static JSONObject fetchChannels(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        double[] range = q.qRange("message_time_range");
        State.Place place = q.has("place_id") ? st.requirePlace(q.qLong("place_id", 0), q.q("place_type")) : null;
        double lat = q.qDouble("lat", Double.NaN), lon = q.qDouble("lon", Double.NaN);
        if (place == null && (Double.isNaN(lat) || Double.isNaN(lon))) {
            throw badRequest("place_id and place_type, or lat and lon, are required");
        }
        List<JSONObject> channels = new ArrayList<>();
        List<JSONObject> lastMessages = new ArrayList<>();
        for (State.Channel channel : st.channels.values()) {
            State.Place at = st.place(channel.placeKey);
            boolean inScope = place != null ? at == place : at != st.anywhere && at.contains(lat, lon, 0);
            if (!inScope || !st.isListed(me.id, channel)) {
                continue;
            }
            channels.add(st.channelJson(me.id, channel));
            List<State.Message> last = st.messagesIn(me.id, channel, null, 1);
            if (!last.isEmpty() && (range == null || last.get(0).lastUpdated > range[0])) {
                lastMessages.add(st.messageJson(me.id, last.get(0)));
            }
        }
        return obj("request_completion_time", st.now(), "channels", arr(channels), "last_channel_messages", arr(lastMessages));
    }

    /**
     * A missing or hidden channel answers without "channel", which the app takes as deleted. A
     * listed passcode channel answers before its passcode is given: the app then asks for it.
     */
    private static JSONObject fetchChannel(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = st.channels.get(q.varLong("id"));
        if (channel == null || !st.isListed(me.id, channel)) {
            return new JSONObject();
        }
        return obj("channel", st.channelJson(me.id, channel));
    }

    private static JSONObject createChannel(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        AccountApi.requireVerified(me);
        State.Place place = st.requirePlace(q.jLong("place_id", 0), q.str("place_type"));
        if (!st.isAt(me, place)) {
            throw forbidden("Check into " + place.name + " to create a channel there");
        }
        String name = q.str("name", "").trim();
        if (name.isEmpty()) {
            throw badRequest("A name is required");
        }
        State.Channel channel = st.newChannel();
        channel.placeKey = place.key();
        channel.name = name;
        channel.creatorId = me.id;
        channel.accessType = place == st.anywhere ? 3 : q.mJson.optInt("access_type", 1);
        channel.purpose = q.str("purpose", "");
        channel.guidelineFlag = q.mJson.optInt("guideline_flag", 3) | 1;
        channel.passcode = channel.accessType == 2 ? q.str("passcode") : null;
        if (channel.accessType == 2 && (channel.passcode == null || channel.passcode.isEmpty())) {
            throw badRequest("A passcode channel needs a passcode");
        }
        String image = st.storeMedia(q.file("file_0"), "channel" + channel.id);
        channel.image = image == null ? "" : image;
        st.setSubscription(channel, me.id, 2);
        List<Long> invited = new ArrayList<>();
        for (Long id : q.jLongs("invited_entity_ids")) {
            if (id != me.id && st.entities.containsKey(id) && !st.blocks(id, me.id) && !invited.contains(id)) {
                st.setSubscription(channel, id, 1);
                invited.add(id);
            }
        }
        return obj("channel", st.channelJson(me.id, channel), "invited_entity_ids", arr(invited));
    }

    /** One conversation per pair and place; asking again answers 59 with the existing one in data. */
    private static JSONObject createConversation(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Place place = st.requirePlace(q.jLong("place_id", 0), q.str("place_type"));
        State.Entity other = st.entity(q.jLong("recipient_id", -1));
        if (other.id == me.id) {
            throw badRequest("You cannot message yourself");
        }
        if (st.blocks(other.id, me.id) || st.blocks(me.id, other.id)) {
            throw forbidden("You cannot message this person");
        }
        if (place == st.anywhere ? !st.friends(me.id, other.id) : !st.isAt(me, place)) {
            throw forbidden(place == st.anywhere ? "Only friends can be messaged from anywhere" : "Check into " + place.name + " first");
        }
        for (State.Channel channel : st.channels.values()) {
            if (!channel.deleted && channel.type == 2 && channel.placeKey.equals(place.key())
                    && ((channel.creatorId == me.id && channel.recipientId == other.id) || (channel.creatorId == other.id && channel.recipientId == me.id))) {
                if (channel.state(me.id) == 0) {
                    st.setSubscription(channel, me.id, 2);
                }
                throw new StubServer.ApiError(409, 59, "This conversation already exists", st.channelJson(me.id, channel));
            }
        }
        State.Channel channel = st.newChannel();
        channel.type = 2;
        channel.accessType = 3;
        channel.placeKey = place.key();
        channel.creatorId = me.id;
        channel.recipientId = other.id;
        st.setSubscription(channel, me.id, 2);
        st.setSubscription(channel, other.id, 2);
        return obj("conversation", st.channelJson(me.id, channel));
    }

    private static JSONObject updateChannel(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = created(q, me);
        JSONObject j = q.mJson;
        if (j.has("name")) {
            String name = q.str("name", "").trim();
            if (name.isEmpty()) {
                throw badRequest("A name is required");
            }
            if (!name.equals(channel.name)) {
                channel.name = name;
                st.systemMessage(channel, me.id, 0x20000);
            }
        }
        channel.purpose = q.str("purpose", channel.purpose);
        channel.guidelineFlag = j.optInt("guideline_flag", channel.guidelineFlag) | 1;
        if (j.has("access_type") && st.place(channel.placeKey) != st.anywhere) {
            channel.accessType = j.optInt("access_type", channel.accessType);
        }
        if (j.has("passcode")) {
            channel.passcode = q.str("passcode");
        }
        if (channel.accessType == 2 && (channel.passcode == null || channel.passcode.isEmpty())) {
            throw badRequest("A passcode channel needs a passcode");
        }
        if (j.has("image") && j.isNull("image")) {
            channel.image = "";
        }
        String image = st.storeMedia(q.file("file_0"), "channel" + channel.id);
        if (image != null) {
            channel.image = image;
        }
        return channelReply(st, me, channel);
    }

    private static JSONObject deleteChannel(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = channel(q);
        if (channel.creatorId != me.id && !(channel.type == 2 && channel.recipientId == me.id)) {
            throw forbidden("Only the creator can delete this channel");
        }
        channel.deleted = true;
        channel.updated = st.now();
        return new JSONObject();
    }

    private static JSONObject viewed(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = readable(q, me);
        channel.sub(me.id).lastViewed = st.now();
        return channelReply(st, me, channel);
    }

    private static JSONObject readReceipt(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = readable(q, me);
        State.Sub sub = channel.sub(me.id);
        double receipt = q.mJson.optDouble("read_receipt", 0);
        boolean changed = !Double.isNaN(receipt) && receipt > sub.readReceipt;
        if (changed) {
            sub.readReceipt = receipt;
            sub.readReceiptUpdated = st.now();
        }
        return obj("read_receipt", sub.readReceipt, "changed", changed);
    }

    private static JSONObject notificationSetting(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = readable(q, me);
        int setting = q.mJson.optInt("notification_setting", 2);
        if (setting < 1 || setting > 3) {
            throw badRequest("notification_setting is 1, 2 or 3");
        }
        channel.sub(me.id).notificationSetting = setting;
        return channelReply(st, me, channel);
    }

    private static JSONObject checkPasscode(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = channel(q);
        if (channel.accessType != 2 || channel.passcode == null || !channel.passcode.equals(q.str("passcode"))) {
            throw forbidden("Incorrect passcode");
        }
        channel.sub(me.id).passcodeValidated = true;
        return channelReply(st, me, channel);
    }

    private static JSONObject invite(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = channel(q);
        if (channel.type != 1 || (channel.state(me.id) != 2 && channel.creatorId != me.id)) {
            throw forbidden("Only members can invite");
        }
        if (channel.accessType == 2 && channel.creatorId != me.id && !q.str("passcode", "").equals(channel.passcode)) {
            throw forbidden("Incorrect passcode");
        }
        List<Long> invited = new ArrayList<>();
        for (Long id : q.jLongs("ids")) {
            if (id != me.id && st.entities.containsKey(id) && channel.state(id) != 2 && !st.blocks(id, me.id) && !invited.contains(id)) {
                st.setSubscription(channel, id, 1);
                invited.add(id);
            }
        }
        return obj("invited_ids", arr(invited));
    }

    private static JSONObject decline(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = channel(q);
        if (channel.state(me.id) != 1) {
            throw badRequest("There is no invitation to decline");
        }
        st.setSubscription(channel, me.id, 0);
        return channelReply(st, me, channel);
    }

    /** Public channels: anyone at the place; passcode channels: after the passcode; private ones: on invitation. */
    private static JSONObject subscribe(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = channel(q);
        int state = channel.state(me.id);
        if (state == 2) {
            return channelReply(st, me, channel);
        }
        State.Sub sub = channel.subs.get(me.id);
        boolean invited = state == 1;
        boolean allowed = channel.type == 1 && (invited
                || (channel.accessType == 1 && st.isAt(me, st.place(channel.placeKey)))
                || (channel.accessType == 2 && sub != null && sub.passcodeValidated));
        if (!allowed) {
            throw forbidden("You cannot join this channel");
        }
        st.setSubscription(channel, me.id, 2);
        st.systemMessage(channel, me.id, 0x8000);
        return channelReply(st, me, channel);
    }

    private static JSONObject unsubscribe(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = channel(q);
        if (channel.state(me.id) == 0) {
            throw badRequest("You are not a member of this channel");
        }
        boolean wasMember = channel.state(me.id) == 2;
        st.setSubscription(channel, me.id, 0);
        if (wasMember) {
            st.systemMessage(channel, me.id, 0x10000);
        }
        return channelReply(st, me, channel);
    }

    private static JSONObject setConversationState(StubServer.Req q, int state) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = channel(q);
        if (channel.type != 2 || channel.state(me.id) == 0) {
            throw forbidden("Not your conversation");
        }
        st.setSubscription(channel, me.id, state);
        return channelReply(st, me, channel);
    }

    private static JSONObject removeSubscriber(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = created(q, me);
        long subscriber = q.jLong("subscriber_id", -1);
        if (subscriber == me.id || channel.state(subscriber) == 0) {
            throw badRequest("That person is not a member");
        }
        boolean wasMember = channel.state(subscriber) == 2;
        st.setSubscription(channel, subscriber, 0);
        if (wasMember) {
            st.systemMessage(channel, subscriber, 0x10000);
        }
        return new JSONObject();
    }

    /** An empty query lists the most joined channels (popular_channels), otherwise name (or purpose) matches. */
    private static JSONObject searchChannels(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Place place = st.requirePlace(q.qLong("place_id", 0), q.q("place_type"));
        String query = q.q("query") == null ? "" : q.q("query").trim().toLowerCase(Locale.US);
        int type = (int) q.qLong("channel_type", 1);
        List<State.Channel> found = new ArrayList<>();
        for (State.Channel channel : st.channels.values()) {
            if (channel.deleted || channel.type != type || type == 2 || !channel.placeKey.equals(place.key()) || !st.isListed(me.id, channel)) {
                continue;
            }
            if (query.isEmpty() || channel.name.toLowerCase(Locale.US).contains(query)
                    || (q.qBool("match_purpose") && channel.purpose.toLowerCase(Locale.US).contains(query))) {
                found.add(channel);
            }
        }
        found.sort((a, b) -> st.subscribers(b).size() - st.subscribers(a).size());
        List<JSONObject> result = new ArrayList<>();
        for (State.Channel channel : found.subList(0, Math.min(found.size(), query.isEmpty() ? 10 : 50))) {
            result.add(st.channelJson(me.id, channel));
        }
        return obj(query.isEmpty() ? "popular_channels" : "matching_channels", arr(result));
    }

    // ---------------------------------------------------------------- content refreshes

    /**
     * A chatroom (place) refresh. update_type bits: 1 the messages of the caller's channels
     * there, 2 visitors (checked-in people; friends at the anywhere place) and former visitors
     * since last_visitor_update, 4 relationships and reveals changed since last_relationship_update.
     */
    private static JSONObject chatroomContent(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        if (!q.has("place_id")) {
            return nearbyMessages(q);
        }
        State.Place place = st.requirePlace(q.qLong("place_id", 0), q.q("place_type"));
        int update = (int) q.qLong("update_type", 7);
        double[] range = q.qRange("message_time_range");
        JSONObject reply = obj("place_id", place.id, "place_type", place.type);
        if ((update & 1) != 0) {
            List<State.Message> found = new ArrayList<>();
            for (State.Channel channel : st.channels.values()) {
                int state = channel.state(me.id);
                if (channel.placeKey.equals(place.key()) && (state == 2 || state == 3)) {
                    found.addAll(st.messagesIn(me.id, channel, range, PAGE));
                }
            }
            reply.put("messages", st.messagesJson(me.id, found));
        }
        if ((update & 2) != 0) {
            long since = q.qLong("last_visitor_update", 0);
            List<JSONObject> visitors = new ArrayList<>();
            List<JSONObject> former = new ArrayList<>();
            if (place == st.anywhere) {
                for (Long id : st.friendsOf(me.id)) {
                    visitors.add(st.participantJson(me.id, st.entities.get(id), place, null));
                }
            } else {
                for (Map.Entry<Long, State.Visit> entry : st.visits.getOrDefault(place.key(), Map.of()).entrySet()) {
                    State.Visit visit = entry.getValue();
                    if (visit.dateUpdated <= since || st.blocks(me.id, entry.getKey())) {
                        continue;
                    }
                    if (visit.checkedIn) {
                        visitors.add(st.participantJson(me.id, st.entities.get(entry.getKey()), place, null));
                    } else if (since > 0) {
                        former.add(obj("id", entry.getKey(), "date_updated", visit.dateUpdated));
                    }
                }
            }
            reply.put("visitors", arr(visitors));
            reply.put("former_visitors", arr(former));
        }
        if ((update & 4) != 0) {
            addRelationships(q, st, me, place, reply);
        }
        return reply;
    }

    /** A channel refresh: messages (bit 1), subscribers and read receipts (bit 2), relationships (bit 4). */
    private static JSONObject channelContent(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = readable(q, me);
        State.Place place = st.place(channel.placeKey);
        int update = (int) q.qLong("update_type", 7);
        JSONObject reply = obj("place_id", place.id, "place_type", place.type, "channel_id", channel.id);
        if ((update & 1) != 0) {
            reply.put("messages", st.messagesJson(me.id, st.messagesIn(me.id, channel, q.qRange("message_time_range"), PAGE)));
        }
        if ((update & 2) != 0) {
            long since = q.qLong("last_subscriber_update", 0);
            double receiptsSince = q.qDouble("last_read_receipt_update", 0);
            List<JSONObject> subscribers = new ArrayList<>();
            List<JSONObject> receipts = new ArrayList<>();
            for (Map.Entry<Long, State.Sub> entry : channel.subs.entrySet()) {
                State.Sub sub = entry.getValue();
                State.Entity e = st.entities.get(entry.getKey());
                if (sub.stateUpdated > since && (since > 0 || sub.state == 2)) {
                    subscribers.add(st.participantJson(me.id, e, place, channel));
                }
                if (sub.state == 2 && sub.readReceiptUpdated > receiptsSince && e.displayReadReceipt == 1 && e.id != me.id) {
                    receipts.add(st.participantJson(me.id, e, place, channel));
                }
            }
            reply.put("subscribers", arr(subscribers));
            reply.put("read_receipts", arr(receipts));
            reply.put("former_visitors", arr(new ArrayList<>()));
        }
        if ((update & 4) != 0) {
            addRelationships(q, st, me, place, reply);
        }
        return reply;
    }

    /** updated_relationships (oldest first) and last_relationship_update. */
    private static void addRelationships(StubServer.Req q, State st, State.Entity me, State.Place place, JSONObject reply) throws Exception {
        long since = q.qLong("last_relationship_update", 0);
        List<long[]> changed = new ArrayList<>();
        Map<Long, State.Rel> row = st.relationships.get(me.id);
        if (row != null) {
            for (Map.Entry<Long, State.Rel> entry : row.entrySet()) {
                if (entry.getValue().updated > since) {
                    changed.add(new long[] {entry.getKey(), entry.getValue().updated});
                }
            }
        }
        changed.sort((a, b) -> Long.compare(a[1], b[1]));
        List<JSONObject> relationships = new ArrayList<>();
        for (long[] item : changed) {
            JSONObject json = st.entityJson(me.id, st.entities.get(item[0]), place);
            json.put("last_relationship_update", (double) item[1]);
            relationships.add(json);
        }
        reply.put("updated_relationships", arr(relationships));
        reply.put("last_relationship_update", (double) (changed.isEmpty() ? (since > 0 ? since : st.now()) : changed.get(changed.size() - 1)[1]));
    }

    /** Messages of the public channels whose place contains lat/lon (or of channel_id). */
    private static JSONObject nearbyMessages(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        double lat = q.qDouble("lat", Double.NaN), lon = q.qDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw badRequest("lat and lon are required");
        }
        double[] range = q.qRange("message_time_range");
        List<State.Message> found = new ArrayList<>();
        if (q.has("channel_id")) {
            found.addAll(st.messagesIn(me.id, readable(q, me), range, PAGE));
        } else {
            for (State.Channel channel : st.channels.values()) {
                State.Place place = st.place(channel.placeKey);
                if (!channel.deleted && channel.type == 1 && channel.accessType == 1 && place != st.anywhere && place.contains(lat, lon, 0)) {
                    found.addAll(st.messagesIn(me.id, channel, range, PAGE));
                }
            }
        }
        JSONObject reply = obj("messages", st.messagesJson(me.id, found));
        reply.put("lat", lat);
        reply.put("lon", lon);
        return reply;
    }

    // ---------------------------------------------------------------- messages

    /**
     * Multipart: "string" {content, recipients[], worldwide_error, channel_id, place_id,
     * place_type, reference_message_id, attachment_type, attachment_metadata} and an optional
     * file part (file_0). Members post; public channels also take anyone checked in there.
     */
    private static JSONObject sendMessage(StubServer.Req q) throws Exception {
        State st = q.mState;
        State.Entity me = q.me();
        State.Channel channel = st.channel(q.jLong("channel_id", -1));
        State.Place place = st.place(channel.placeKey);
        int state = channel.state(me.id);
        boolean member = state == 2 || state == 3 || channel.creatorId == me.id;
        if (channel.deleted || (!member && !(channel.type == 1 && channel.accessType == 1))) {
            throw forbidden("You are not a member of this channel");
        }
        if (!st.isAt(me, place) && !(channel.type == 2 && place == st.anywhere)) {
            throw forbidden("Check into " + place.name + " to post there");
        }
        if (channel.type == 2) {
            long other = channel.other(me.id);
            if (st.blocks(other, me.id) || (place == st.anywhere && !st.friends(me.id, other))) {
                throw forbidden("You cannot message this person");
            }
            if (channel.state(other) == 3) {
                st.setSubscription(channel, other, 2);
            }
        }
        StubServer.Part file = q.file("file_0", "file", "attachment");
        String content = q.str("content", "");
        if (content.trim().isEmpty() && file == null) {
            throw badRequest("A message needs text or an attachment");
        }
        State.Message message = st.newMessage(channel, me.id);
        message.content = content;
        Set<Long> recipients = new LinkedHashSet<>(q.jLongs("recipients"));
        recipients.removeIf(id -> !st.entities.containsKey(id));
        message.recipients.addAll(recipients);
        message.worldwideError = q.str("worldwide_error");
        long reference = q.jLong("reference_message_id", 0);
        if (reference > 0 && st.messages.containsKey(reference)) {
            message.referenceId = reference;
        }
        if (file != null) {
            message.attachment = st.storeMedia(file, "message" + message.id);
            boolean video = file.mContentType != null && file.mContentType.startsWith("video/");
            message.attachmentType = q.mJson.optInt("attachment_type", video ? 2 : 1);
            Object metadata = q.mJson.opt("attachment_metadata");
            message.attachmentMetadata = metadata == null || metadata == JSONObject.NULL ? null : metadata.toString();
        }
        message.lat = me.locationLat == null ? place.lat : me.locationLat;
        message.lon = me.locationLon == null ? place.lon : me.locationLon;
        return obj("message", st.messageJson(me.id, message));
    }

    /** 204 when the message is gone or hidden from the caller. */
    private static JSONObject fetchMessage(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Message message = st.messages.get(q.varLong("id"));
        if (message == null || message.deletedOn != null || !st.canSee(me.id, message)) {
            return null;
        }
        Object reference = JSONObject.NULL;
        if (message.referenceId != null && q.qBool("latest_reference")) {
            State.Message referenced = st.messages.get(message.referenceId);
            if (referenced != null && referenced.deletedOn == null && st.canSee(me.id, referenced)) {
                reference = st.messageJson(me.id, referenced);
            }
        }
        List<JSONObject> voters = new ArrayList<>();
        for (Map.Entry<Long, Integer> vote : message.votes.entrySet()) {
            if (vote.getValue() > 0) {
                voters.add(st.entityJson(me.id, st.entities.get(vote.getKey()), st.place(message.placeKey)));
            }
        }
        return obj("message", st.messageJson(me.id, message), "reference_message", reference, "voters", arr(voters));
    }

    private static State.Message visibleMessage(StubServer.Req q, State.Entity me) {
        State.Message message = q.mState.message(q.varLong("id"));
        if (message.deletedOn != null || !q.mState.canSee(me.id, message)) {
            throw StubServer.notFound("This message is no longer available");
        }
        return message;
    }

    /** value 1 likes, 0 takes the like back; edited is 1 when the caller had voted on it before. */
    private static JSONObject vote(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Message message = visibleMessage(q, me);
        int value = q.mJson.optInt("value", 1) > 0 ? 1 : 0;
        boolean edited = message.votes.containsKey(me.id);
        message.votes.put(me.id, value);
        message.lastUpdated = st.now();
        int total = 0;
        for (int v : message.votes.values()) {
            total += v;
        }
        return obj("voting_data", obj("message_id", message.id, "voter_id", me.id, "value", value,
                "total_votes", total, "edited", edited ? 1 : 0, "message_sender_id", message.senderId));
    }

    private static JSONObject hide(StubServer.Req q) {
        State.Entity me = q.me();
        visibleMessage(q, me).hiddenBy.add(me.id);
        return new JSONObject();
    }

    private static JSONObject report(StubServer.Req q) {
        State.Entity me = q.me();
        State.Message message = visibleMessage(q, me);
        message.reports.add(obj("reporter_id", me.id, "reveal_identity", Boolean.TRUE.equals(q.jBool("reveal_identity")),
                "date", q.mState.now()));
        message.hiddenBy.add(me.id);
        return new JSONObject();
    }

    /** The sender, or the channel's creator, deletes; refreshes then carry deleted_on. */
    private static JSONObject deleteMessage(StubServer.Req q) {
        State st = q.mState;
        State.Entity me = q.me();
        State.Message message = st.message(q.varLong("id"));
        State.Channel channel = st.channels.get(message.channelId);
        if (message.senderId != me.id && (channel == null || channel.creatorId != me.id)) {
            throw forbidden("You can only delete your own messages");
        }
        if (message.deletedOn == null) {
            message.deletedOn = st.now();
            message.lastUpdated = message.deletedOn;
        }
        return new JSONObject();
    }

    /** Hides a reveal line (message_type 1..31) addressed to the caller. */
    private static JSONObject ignoreReveal(StubServer.Req q) {
        State.Entity me = q.me();
        State.Message message = visibleMessage(q, me);
        if (message.messageType <= 0 || message.messageType >= 0x8000 || !message.recipients.contains(me.id)) {
            throw badRequest("This is not a reveal addressed to you");
        }
        message.hiddenBy.add(me.id);
        return new JSONObject();
    }
}
