/*
 * Gson model of the EPG reply. It holds a status and message, one ChannelEPGData per channel with
 * that channel's events, and a side list with the version strings of the EPG and channel data. The
 * nested classes mirror the JSON objects one to one. The list getters replace a missing list with
 * an empty one and keep it in the field.
 */
package com.welvetro.access.model.epg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getEPG: {"status_code": 200, "extra_data": "...", "response_object": [channel EPG,
 * ...], "response_object_extra": [{"epg_version": "...", "channel_version": "..."}]}. Each channel
 * EPG is {"channel_id", "channel_number", "channel_events": [event, ...]}, each event a
 * ChannelEvent. On a status other than 200, extra_data is the message for the user.
 */
public class EPGModel {

    @SerializedName("status_code")
    @Expose
    private int statusCode;
    @SerializedName("extra_data")
    @Expose
    private String extraData;
    @SerializedName("response_object")
    @Expose
    private List<ChannelEPGData> channelEPGData;
    /**
     * The field name already matches the JSON key, but it is the SerializedName annotation that
     * binds it.
     */
    @SerializedName("response_object_extra")
    @Expose
    private List<ResponseObjectExtra> response_object_extra;

    public int getStatusCode() {
        return statusCode;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * Never null: a missing list gives an empty one.
     */
    public List<ChannelEPGData> getChannelEPGData() {
        if (channelEPGData == null) {
            channelEPGData = new ArrayList<>();
        }
        return channelEPGData;
    }

    /**
     * Unlike the other list getters, this returns null when the key is absent. In the example
     * reply the versions sit in a single element, so check for null and size before get(0).
     */
    public List<ResponseObjectExtra> getResponse_object_extra() {
        return response_object_extra;
    }

    /**
     * The events of one channel.
     */
    public static class ChannelEPGData {

        /**
         * Both ids are primitive ints, so a missing channel_id or channel_number reads as 0.
         */
        @SerializedName("channel_id")
        @Expose
        private int channel_id;
        @SerializedName("channel_number")
        @Expose
        private int channel_number;
        @SerializedName("channel_events")
        @Expose
        private List<ChannelEvent> channelEvents;

        public int getChannel_id() {
            return channel_id;
        }

        public int getChannel_number() {
            return channel_number;
        }

        /**
         * Never null: a missing list gives an empty one.
         */
        public List<ChannelEvent> getChannelEvents() {
            if (channelEvents == null) {
                channelEvents = new ArrayList<>();
            }
            return channelEvents;
        }

    }

    /**
     * Versions of the EPG and channel data in this reply, dotted ("1.2.3"). Either may be null.
     */
    public static class ResponseObjectExtra {

        @SerializedName("epg_version")
        @Expose
        private String epgVersion;
        @SerializedName("channel_version")
        @Expose
        private String channel_version;

        public String getEpgVersion() {
            return epgVersion;
        }

        public String getChannel_version() {
            return channel_version;
        }

    }

}
