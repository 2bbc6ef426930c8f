/*
 * Holds one channel's streams split into four lists by delivery format, filled by Gson. It is
 * Serializable, and so are its StreamDataModel elements, so the whole group can be written with
 * Java serialization.
 */
package com.welvetro.access.model.epg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The streams of one channel, grouped by format, as sent in "stream_data_all" of a channel in the
 * channel-list and channel-info replies. A missing group stays null.
 */
public class StreamDataAll implements Serializable {

    /**
     * HLS streams. Each element is a StreamDataModel whose stream_format is upper-cased before
     * storing.
     */
    @SerializedName("hls_stream_data")
    @Expose
    private List<StreamDataModel> hlsStreamData;
    /**
     * MPEG-DASH streams.
     */
    @SerializedName("mpeg_stream_data")
    @Expose
    private List<StreamDataModel> mpegStreamData;
    /**
     * The key repeats the word "stream", and the JSON must match it exactly or the group stays
     * null.
     */
    @SerializedName("smooth_stream_stream_data")
    @Expose
    private List<StreamDataModel> smoothStreamStreamData;
    @SerializedName("other_stream_data")
    @Expose
    private List<StreamDataModel> otherStreamData;

    public List<StreamDataModel> getHlsStreamData() {
        return hlsStreamData;
    }

    public List<StreamDataModel> getMpegStreamData() {
        return mpegStreamData;
    }

    public List<StreamDataModel> getSmoothStreamStreamData() {
        return smoothStreamStreamData;
    }

    public List<StreamDataModel> getOtherStreamData() {
        return otherStreamData;
    }

}
