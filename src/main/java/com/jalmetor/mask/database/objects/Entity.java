/*
 * Maps a server entity record onto a local BaseEntity row and sorts entities into person and
 * business types. update copies each JSON field, mostly falling back to the current value when a
 * key is absent, then saves. The save override follows each save(boolean) with a local
 * MSG_ENTITY_CHANGED message.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.database.objects.base.BaseEntity;

import org.json.JSONObject;

public class Entity extends BaseEntity {

    /**
     * The update call has already saved the new entity by the time it is returned.
     */
    public static Entity createNewEntity(SQLiteOpenHelper database, JSONObject data) {
        Entity entity = new Entity(database);
        entity.update(data);
        return entity;
    }

    public Entity(SQLiteOpenHelper database) {
        super(database);
    }

    public Entity(SQLiteOpenHelper database, Cursor cursor, boolean transaction) {
        super(database, cursor, transaction);
    }

    public void update(JSONObject data) {
        // No fallback here: a record lacking "id" sets the global id to 0 through optLong's
        // default.
        setGlobalId(data.optLong("id"));
        // name
        setFirstName(JSONUtil.optString(data, "first_name", getFirstName()));
        setLastName(JSONUtil.optString(data, "last_name", getLastName()));
        // A "name" differing from the trimmed full name just built replaces only the first name;
        // when "name" is absent its fallback equals that full name, so nothing changes. First
        // "Sam", last "Cole" and name "Sam Cole" leave both fields as set.
        String name = JSONUtil.optString(data, "name", getFullName().trim());
        if (!name.equals(getFullName().trim())) {
            setFirstName(JSONUtil.optString(data, "name"));
        }
        setEmail(JSONUtil.optString(data, "email", getEmail()));
        // Phone is touched only when the key exists, so its absence keeps the stored number.
        if (data.has("phone_number")) {
            setPhoneNumber(JSONUtil.optString(data, "phone_number"));
        }
        setEntityType(data.optLong("entity_type", getEntityType()));
        setExpertiseId(data.optLong("expertise_id", getExpertiseId()));
        setExpertiseName(JSONUtil.optString(data, "expertise_name", getExpertiseName()));
        setGender(data.optInt("gender", getGender()));
        setImageUrl(JSONUtil.optString(data, "image", getImageUrl()));
        // automatic checkin
        setCityAutomaticCheckin(data.optInt("automatic_city_checkin", getCityAutomaticCheckin() ? 1 : 0) == 1);
        setPlaceAutomaticCheckin(data.optInt("automatic_place_checkin", getPlaceAutomaticCheckin() ? 1 : 0) == 1);
        setPlacePriorityCheckin(data.optInt("place_priority_checkin", getPlacePriorityCheckin() ? 1 : 0) == 1);
        // location
        setLatitude(data.optDouble("lat", getLatitude()));
        setLongitude(data.optDouble("lon", getLongitude()));
        // account status
        setAccountStatus(data.optInt("account_status", getAccountStatus()));
        // save
        save();
    }

    // Helper Methods

    public String getFullName() {
        return getFirstName() + (getLastName().isEmpty() ? "" : (" " + getLastName()));
    }

    // Static Helpers

    public static boolean isPerson(Entity entity) {
        // isPerson and isBusiness each compare against three type ids; a type outside all six is
        // neither.
        long entityType = entity.getEntityType();
        return entityType == Constants.ENTITY_TYPE_STANDARD_ID ||
                entityType == Constants.ENTITY_TYPE_PUBLIC_ID ||
                entityType == Constants.ENTITY_TYPE_DIGNITARY_ID;
    }

    public static boolean isBusiness(Entity entity) {
        long entityType = entity.getEntityType();
        return entityType == Constants.ENTITY_TYPE_RETAIL_ID ||
                entityType == Constants.ENTITY_TYPE_CORPORATE_ID ||
                entityType == Constants.ENTITY_TYPE_NEWS_ID;
    }

    // Overridden Methods

    @Override
    public void save(boolean isTransaction) {
        super.save(isTransaction);
        // Notify local listeners that the entity was saved
        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_ENTITY_CHANGED));
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
