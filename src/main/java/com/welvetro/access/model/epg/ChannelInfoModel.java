/*
 * Gson model of the channel-info reply: a top-level list of channel records, each with flat
 * channel fields and a nested StreamDataAll of stream groups. Gson fills the private fields by
 * reflection through the SerializedName keys. There are no setters, and the getters only read back
 * what the JSON held.
 */
package com.welvetro.access.model.epg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of fetchUpdatedChannelInfo: {"response_object": [channel, ...]}. Each channel carries the
 * values copied into the stored ChannelDataModel and its streams in "stream_data_all".
 */
public class ChannelInfoModel {

    /**
     * Stays null when the reply has no "response_object" key. This getter does not substitute an
     * empty list the way the other replies do, so callers must check for null.
     */
    @SerializedName("response_object")
    @Expose
    private List<ResponseObject> responseObject;

    public List<ResponseObject> getResponseObject() {
        return responseObject;
    }

    /**
     * One channel. subscribed, favorite and catchup_mode hold the text "true" or "false".
     */
    public static class ResponseObject {

        /**
         * A primitive int, so a missing channel_id reads as 0 rather than null.
         */
        @SerializedName("channel_id")
        @Expose
        private int channelId;
        /**
         * Boxed so that a missing number stays null and can be told apart from a channel numbered
         * 0.
         */
        @SerializedName("number")
        @Expose
        private Integer number;
        @SerializedName("title")
        @Expose
        private String title;
        @SerializedName("epg_map_id")
        @Expose
        private String epgMapId;
        @SerializedName("icon_url")
        @Expose
        private String iconUrl;
        @SerializedName("catchup_mode")
        @Expose
        private String catchupMode;
        @SerializedName("favorite")
        @Expose
        private String favorite;
        @SerializedName("subscribed")
        @Expose
        private String subscribed;
        /**
         * Null when the channel carries no "stream_data_all". Inside it, each format group may
         * also be null.
         */
        @SerializedName("stream_data_all")
        @Expose
        private StreamDataAll streamDataAll;

        public int getChannelId() {
            return channelId;
        }

        public Integer getNumber() {
            return number;
        }

        public String getTitle() {
            return title;
        }

        public String getEpgMapId() {
            return epgMapId;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getCatchupMode() {
            return catchupMode;
        }

        public String getFavorite() {
            return favorite;
        }

        public String getSubscribed() {
            return subscribed;
        }

        public StreamDataAll getStreamDataAll() {
            return streamDataAll;
        }

    }

}
