/*
 * Gson model of the channel-list reply, pairing a status code and user message with the list of
 * ChannelDataModel channels. The status code decides whether extra_data or the channel list is the
 * meaningful part.
 */
package com.welvetro.access.model.epg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getChannelList: {"status_code": 200, "extra_data": "...", "response_object": [channel,
 * ...]}. Each channel is a ChannelDataModel. On a status other than 200, extra_data is the message
 * for the user.
 */
public class ChannelModel {

    /**
     * A primitive, so a reply without "status_code" reads as 0, which never equals 200.
     */
    @SerializedName("status_code")
    @Expose
    private int statusCode;
    @SerializedName("extra_data")
    @Expose
    private String extraData;
    @SerializedName("response_object")
    @Expose
    private List<ChannelDataModel> channelDataModel;

    public int getStatusCode() {
        return statusCode;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * Never null: a missing list gives an empty one.
     */
    public List<ChannelDataModel> getChannelDataModel() {
        // The empty list is kept in the field, so later calls return the same instance and
        // anything added to it stays.
        if (channelDataModel == null) {
            channelDataModel = new ArrayList<>();
        }
        return channelDataModel;
    }

}
