/*
 * Holds account, provisioning, version and device strings in public fields, renders them all in
 * toString and copies them into a map keyed by the field names through getValues; middleWare
 * appears in toString but not in the map.
 */
package com.welvetro.access.database;

import java.util.HashMap;

public class FirebaseDBHelper {
    public FirebaseDBHelper() {
    }

    /**
     * All fields are public, mutable and null until a caller assigns them.
     */
    public String userId, password, init_zip, init_id, middleWare, epgVersion, channelVersion, lastEPGUpdatedTime, appVersion;
    public String deviceId;
    public String currentTimeZone;

    @Override
    public String toString() {
        return "FirebaseDBHelper{" +
                "userId='" + userId + '\'' +
                ", password='" + password + '\'' +
                ", init_zip='" + init_zip + '\'' +
                ", init_id='" + init_id + '\'' +
                ", middleWare='" + middleWare + '\'' +
                ", epgVersion='" + epgVersion + '\'' +
                ", channelVersion='" + channelVersion + '\'' +
                ", lastEPGUpdatedTime='" + lastEPGUpdatedTime + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", currentTimeZone='" + currentTimeZone + '\'' +
                '}';
    }

    /**
     * Builds a new map on every call; fields still null are stored as null values under their
     * keys.
     */
    public HashMap<String, String> getValues() {
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("password", password);
        map.put("init_zip", init_zip);
        map.put("init_id", init_id);
        map.put("epgVersion", epgVersion);
        map.put("channelVersion", channelVersion);
        map.put("lastEPGUpdatedTime", lastEPGUpdatedTime);
        map.put("appVersion", appVersion);
        map.put("deviceId", deviceId);
        map.put("currentTimeZone", currentTimeZone);
        return map;
    }
}
