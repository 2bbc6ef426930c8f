/*
 * Gson model of the version-check reply. It carries only the current EPG and channel version
 * strings, which the caller compares with its stored ones.
 */
package com.welvetro.access.model.epg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of version_data: {"response_object": [{"epg_version": "1.2.3", "channel_version":
 * "1.0.4"}]}. The versions are dotted text; the caller strips the dots and compares them as
 * numbers with the stored ones.
 */
public class EPGVersionModel {

    /**
     * No empty-list fallback: this is null when the key is absent, so check it before calling
     * get(0).
     */
    @SerializedName("response_object")
    @Expose
    private List<ResponseObject> responseObject;

    public List<ResponseObject> getResponseObject() {
        return responseObject;
    }

    public static class ResponseObject {

        /**
         * Example with the dots stripped: "1.2.3" becomes 123 and "1.0.4" becomes 104, and those
         * numbers are what gets compared.
         */
        @SerializedName("epg_version")
        @Expose
        private String epgVersion;
        @SerializedName("channel_version")
        @Expose
        private String channelVersion;

        public String getEpgVersion() {
            return epgVersion;
        }

        public String getChannelVersion() {
            return channelVersion;
        }

    }

}
