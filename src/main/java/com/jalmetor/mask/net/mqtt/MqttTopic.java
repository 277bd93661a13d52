/*
 * Value type for an MQTT topic: a prefix naming a place, channel and/or entity plus a path, with a
 * QoS and an enabled flag. Topics are made through Path.buildUpon and its Builder. The place and
 * channel setters exclude each other, an entity is optional, and build() joins their prefixes in
 * front of the path. Equality and hashing use only the full name, so topics work as map or set
 * keys. Each topic keeps the builder that made it, and buildUpon returns that same builder, not a
 * copy.
 */
package com.jalmetor.mask.net.mqtt;

import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;

import java.util.Locale;

public class MqttTopic {

    private String mBaseUri;
    private String mPath;
    private int mQoS;
    /**
     * publishGenericMessage skips topics whose flag is false; new topics start enabled.
     */
    private boolean mEnabled;

    private MqttTopic(String baseUri, String path, int qos) {
        mBaseUri = baseUri;
        mPath = path;
        mQoS = qos;
        mEnabled = true;
    }

    public String getBaseUri() {
        return mBaseUri;
    }

    public String getName() {
        // For example, base "place/cafe-7/" and path "typing" give "place/cafe-7/typing".
        return mBaseUri + mPath;
    }

    int getQoS() {
        return mQoS;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Shared, not copied. Setters called through buildUpon change this builder for every later
     * build(), but names already built stay as they are, since they are stored as strings.
     */
    private Builder mTopicBuilder;

    private void setBuilder(Builder topicBuilder) {
        mTopicBuilder = topicBuilder;
    }

    public Builder buildUpon() {
        return mTopicBuilder;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MqttTopic) {
            // Only the name is compared; QoS and the enabled flag are ignored.
            return getName().equals(((MqttTopic) o).getName());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public enum Path {
        /**
         * "#" is MQTT's multi-level wildcard and matches every subtopic beneath its prefix.
         */
        MULTI_LEVEL_WILDCARD("#", 1),
        TYPING("typing", 1),
        READ_RECEIPT("read_receipt", 1),
        STATUS("status", 1),
        NEW_MESSAGE("new_message", 1);

        private String mName;
        private int mQoS;

        Path(String name, int qos) {
            mName = name;
            mQoS = qos;
        }

        public String getName() {return mName;}

        public Builder buildUpon() {
            return new Builder(this);
        }
    }

    public static class Builder {
        Path mTopicPath;
        PlaceIdentifier mPlaceIdentifier;
        TempChannel mTempChannel;
        TempAnonymousEntity mTempEntity;

        private Builder(Path topicPath) {
            mTopicPath = topicPath;
        }

        public Builder setPlaceIdentifier(PlaceIdentifier placeIdentifier) {
            // Place and temp channel exclude each other; whichever setter runs last wins.
            mTempChannel = null;
            mPlaceIdentifier = placeIdentifier;
            return this;
        }

        public Builder setTempChannel(TempChannel tempChannel) {
            mPlaceIdentifier = null;
            mTempChannel = tempChannel;
            return this;
        }

        public Builder setTempEntity(TempAnonymousEntity entity) {
            mTempEntity = entity;
            return this;
        }

        public MqttTopic build() {

            // Stays empty when neither a place nor a channel is set, which gives names like
            // "typing" or "entity/5/typing".
            String baseUri = "";

            if (mPlaceIdentifier != null) {
                baseUri = createTopicPrefix(mPlaceIdentifier);
            }
            else if (mTempChannel != null) {
                baseUri = createTopicPrefix(mTempChannel);
            }

            if (mTempEntity != null) {
                // The entity prefix follows any place or channel prefix, for example
                // "place/cafe-7/entity/5/status".
                baseUri += createTopicPrefix(mTempEntity);
            }

            MqttTopic topic = new MqttTopic(baseUri, mTopicPath.getName(), mTopicPath.mQoS);
            topic.setBuilder(this);

            return topic;
        }

        private String createTopicPrefix(PlaceIdentifier identifier) {
            // The type is lowercased with Locale.US so the topic does not change with the device
            // locale; type "Cafe" and id 7 give "place/cafe-7/".
            return String.format(Locale.US, "place/%s-%d/", identifier.getPlaceType().toLowerCase(Locale.US), identifier.getPlaceId());
        }

        private String createTopicPrefix(TempChannel channel) {
            String prefix = createTopicPrefix(channel.getPlaceIdentifier());
            // A channel nests under its place prefix, for example "place/cafe-7/channel/12/".
            return String.format(Locale.US, "%schannel/%d/", prefix, channel.mId);
        }

        private String createTopicPrefix(TempAnonymousEntity entity) {
            return String.format(Locale.US, "entity/%d/", entity.mId);
        }
    }
}
