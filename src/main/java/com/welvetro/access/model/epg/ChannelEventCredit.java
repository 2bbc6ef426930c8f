/*
 * Gson record for one credit entry; it is Serializable so that it can be serialized along with
 * ChannelEvent, and Gson fills its names list or leaves it null.
 */
package com.welvetro.access.model.epg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of "event_credits" of an event: {"name": ["...", "..."]}.
 */
public class ChannelEventCredit implements Serializable {

    @SerializedName("name")
    @Expose
    private List<String> name;

    /**
     * Never null: a missing "name" gives an empty list.
     */
    public List<String> getName() {
        // Stores the empty list, so later calls return the same list and additions to it stay.
        if (name == null) {
            name = new ArrayList<>();
        }
        return name;
    }

}
