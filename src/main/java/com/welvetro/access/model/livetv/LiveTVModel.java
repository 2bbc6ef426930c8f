/*
 * Gson root of the live TV reply, holding the "defaults" entries in their JSON order.
 */
package com.welvetro.access.model.livetv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Reply of getLiveTV: the Live TV landing's stream and buttons. */
public class LiveTVModel {

    @SerializedName("defaults")
    @Expose
    private List<LiveTVDefault> defaults;

    /**
     * Returns a new, unstored empty list when the key is missing, so callers still need size
     * checks before get(0) or get(1).
     */
    public List<LiveTVDefault> getDefaults() {
        return defaults == null ? new ArrayList<>() : defaults;
    }
}
