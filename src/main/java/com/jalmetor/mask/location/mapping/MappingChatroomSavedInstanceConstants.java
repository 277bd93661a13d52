/*
 * Bundle keys for saving and restoring a mapping screen: map camera, geofence, marker, tutorial,
 * the chatroom modification fragments, current location and search. As interface fields they are
 * implicitly public static final, so implementing classes can use the names unqualified.
 */
package com.jalmetor.mask.location.mapping;

public interface MappingChatroomSavedInstanceConstants {
    String INSTANCE_MODE = "mode";
    String INSTANCE_STATE_MAP_LAT_LNG = "map_latitude_longitude";
    String INSTANCE_STATE_ZOOM = "map_zoom";
    String INSTANCE_GEOFENCE_RADIUS = "geofence_radius";
    String INSTANCE_GEOFENCE_VISIBLE = "geofence_visible";
    String INSTANCE_MARKER_VISIBLE = "marker_visible";
    String INSTANCE_MARKER_LAT_LNG = "marker_latitude_longitude";
    String INSTANCE_TUTORIAL_VISIBLE = "tutorial_visible";
    String INSTANCE_CHATROOM_MODIFICATION_FRAGMENT_VISIBLE = "chatroom_mod_fragment_visible";
    String INSTANCE_START_CHATROOM_MODIFICATION_FRAGMENT_VISIBLE = "start_chatroom_mod_fragment_visible";
    String INSTANCE_CURRENT_LOCATION = "current_location";
    String INSTANCE_CURRENT_SEARCH = "current_search";
}
