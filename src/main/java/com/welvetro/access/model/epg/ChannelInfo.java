/*
 * Mutable holder pairing a channel with one event; both stay null until set.
 */
package com.welvetro.access.model.epg;

/**
 * A channel and one of its events, handed between screens as the current selection.
 */
public class ChannelInfo {

    /**
     * Nothing links the two: the event's channelId is never checked against this channel, so a
     * caller must keep them matching.
     */
    private ChannelDataModel channelDataModel;
    private ChannelEvent channelEvent;

    public ChannelInfo() {
    }

    public ChannelDataModel getChannelDataModel() {
        return channelDataModel;
    }

    public void setChannelDataModel(ChannelDataModel channelDataModel) {
        this.channelDataModel = channelDataModel;
    }

    public ChannelEvent getChannelEvent() {
        return channelEvent;
    }

    public void setChannelEvent(ChannelEvent channelEvent) {
        this.channelEvent = channelEvent;
    }

}
