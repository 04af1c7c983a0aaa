/*
 * Device and user values sent as the top-level fields of each debug-log upload; TrackEventsHelper
 * copies every declared field into the request JSON by reflection, so adding a field here adds a
 * request key.
 */
package com.pelnobex.campusm.util;

import java.util.Map;

class MessageParams {
    String os;
    String udid;
    String platform;
    String deviceBrand;
    String deviceModel;
    String network;
    String language;
    String country;
    String languagePackId;
    String firebaseToken;
    String orgCode;
    String profileId;
    String personId;

    MessageParams() {

    }

    /**
     * The map keys do not all match the field names: "languagepackId" feeds languagePackId and
     * "orgId" feeds orgCode, while os and udid are left null.
     */
    MessageParams(Map<String,String> map) {
        this.platform = map.get("platform");
        this.deviceBrand = map.get("deviceBrand");
        this.deviceModel = map.get("deviceModel");
        this.network = map.get("network");
        this.language = map.get("language");
        this.country = map.get("country");
        this.platform = map.get("platform");
        this.languagePackId = map.get("languagepackId");
        this.firebaseToken = map.get("firebaseToken");
        this.orgCode = map.get("orgId");
        this.personId = map.get("personId");
        this.profileId = map.get("profileId");
    }
}
