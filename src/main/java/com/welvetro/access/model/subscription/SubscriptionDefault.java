/*
 * Holds one defaults entry's channel list from JSON. When the key is absent, the getter returns a
 * new empty list on every call, so items added to that list are not kept in the object.
 */
package com.welvetro.access.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** One entry of the landing's "defaults": the channels of its previews, in preview order. */
public class SubscriptionDefault {

    @SerializedName("channels")
    @Expose
    private List<SubscriptionChannel> channels;

    public List<SubscriptionChannel> getChannels() {
        return channels == null ? new ArrayList<>() : channels;
    }
}
