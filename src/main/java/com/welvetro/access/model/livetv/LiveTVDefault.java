/*
 * Gson model of one "defaults" entry. Which fields are filled depends on the entry's position, and
 * the unused ones still come back non-null from the string getters.
 */
package com.welvetro.access.model.livetv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the Live TV landing's "defaults": the first carries the preview stream and its
 * volume, the second the buttons (Yondoo, Pluto, Crackle, Xumo).
 */
public class LiveTVDefault {

    @SerializedName("live_tv_url")
    @Expose
    private String liveTvUrl;
    /**
     * Sent as text. A caller needing a number must parse it and handle a non-numeric value.
     */
    @SerializedName("volume")
    @Expose
    private String volume;
    @SerializedName("buttons")
    @Expose
    private List<LiveTVButton> buttons;

    public String getLiveTvUrl() {
        return MasterActivity.checkStringIsNull(liveTvUrl);
    }

    public String getVolume() {
        return MasterActivity.checkStringIsNull(volume);
    }

    /**
     * A missing list gives a fresh empty list on every call and is not stored, so adding to it
     * changes nothing in this object.
     */
    public List<LiveTVButton> getButtons() {
        return buttons == null ? new ArrayList<>() : buttons;
    }
}
