/*
 * Holds the preview channels and the position and id of the playing one. It has no navigation of
 * its own, so callers set the position and id themselves and must keep them in step.
 */
package com.welvetro.access.model.playlist;

import com.welvetro.access.model.subscription.SubscriptionChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription landing's preview channels in tile order, with the one the full-screen
 * player plays (mode 4).
 */
public class PlaylistSubscription {

    private final List<SubscriptionChannel> channels = new ArrayList<>();
    private int currentPosition = 0;
    /**
     * Never null: the setter turns null into an empty string.
     */
    private String channelId = "";

    public PlaylistSubscription() {
    }

    public void add(SubscriptionChannel channel) {
        if (channel != null) {
            channels.add(channel);
        }
    }

    public int size() {
        return channels.size();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Stored without a bounds check, so compare it with size() before using it as an index.
     */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId == null ? "" : channelId;
    }
}
