/*
 * Gson record of the catch-up answer: a status code and a list of events, each event's four
 * strings read through MasterActivity.checkStringIsNull. A missing status becomes 0 and a missing
 * list becomes empty, so a caller can test the status and loop over the events without null
 * checks.
 */
package com.welvetro.access.model.catchup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of catchup_events_data: the channel's events around the asked time, so the player can
 * show the one airing at its delayed position. Times are "MM/dd/yyyy HH:mm:ss" in the device's
 * time zone.
 */
public class CatchUpDataPojo {

    @SerializedName("status_code")
    @Expose
    private Integer statusCode;
    @SerializedName("response_object")
    @Expose
    private List<ResponseObject> responseObject;

    /** Boxed: the player compares it with equals(200). */
    public Integer getStatusCode() {
        // A missing key gives 0, so equals(200) is false and an empty reply reads as a failure
        // instead of throwing.
        return statusCode == null ? 0 : statusCode;
    }

    public List<ResponseObject> getResponseObject() {
        // The empty list is not stored: each call on a missing list builds a new one.
        return responseObject == null ? new ArrayList<>() : responseObject;
    }

    public static class ResponseObject {
        @SerializedName("programstart")
        @Expose
        private String programstart;
        @SerializedName("programend")
        @Expose
        private String programend;
        @SerializedName("title")
        @Expose
        private String title;
        @SerializedName("description")
        @Expose
        private String description;

        public String getProgramstart() {
            // Can be parsed with ChannelEvent.toUtcMillis, which uses the same pattern and the
            // default time zone.
            return MasterActivity.checkStringIsNull(programstart);
        }

        public String getProgramend() {
            return MasterActivity.checkStringIsNull(programend);
        }

        public String getTitle() {
            return MasterActivity.checkStringIsNull(title);
        }

        public String getDescription() {
            return MasterActivity.checkStringIsNull(description);
        }
    }
}
