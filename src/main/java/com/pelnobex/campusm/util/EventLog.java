/*
 * Holds one recorded diagnostic event; TrackEventsHelper fills its String fields, serializes them
 * by reflection for upload, and uses deleteFlag to drop events after a successful upload.
 */
package com.pelnobex.campusm.util;

class EventLog {
    String tag;
    String name;
    String description;
    String eventPayload;
    String startupTimeLastUpdated;
    String currentLocation;
    String rolesLastUpdated;
    String profilesLastUpdated;
    String cmauthToken;
    String beaconIds;
    String userAgent;
    String logLevel;
    String clientTimestamp;
    String hash;
    String clientSessionId;

    boolean deleteFlag = false;
}
