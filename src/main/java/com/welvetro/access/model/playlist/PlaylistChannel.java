/*
 * Keeps an ordered list of channels and a cursor into it. next, previous and the setCurrent*
 * methods all go through moveTo, which updates currentPosition and channelId together. The add
 * methods only append, so order is insertion order and duplicates stay. setCurrentPosition and
 * setChannelId each write one value alone and can leave the two out of step.
 */
package com.welvetro.access.model.playlist;

import com.welvetro.access.model.epg.ChannelDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels the full-screen player zaps through, with a cursor on the playing one. Up and
 * down wrap around the ends; typing a number moves the cursor to that channel.
 */
public class PlaylistChannel {

    private final List<ChannelDataModel> channels = new ArrayList<>();
    /** Index of the playing channel in channels. */
    private int currentPosition = 0;
    /** channel_id of the playing channel, -1 while none is known. */
    private int channelId = -1;

    public PlaylistChannel() {
    }

    /**
     * A null list is ignored. The elements are copied in, so later changes to the given list do
     * not affect this one.
     */
    public void add(List<ChannelDataModel> list) {
        if (list != null) {
            channels.addAll(list);
        }
    }

    public void add(ChannelDataModel channel) {
        if (channel != null) {
            channels.add(channel);
        }
    }

    public int size() {
        return channels.size();
    }

    /** The channel after the playing one, the first after the last. */
    public ChannelDataModel next() {
        if (channels.isEmpty()) {
            return null;
        }
        // clamp first resets a stale cursor to 0. With 5 channels at position 4, (4 + 1) % 5 gives
        // 0. A stored position of 9 is treated as 0 and moves to 1.
        return moveTo((clamp(currentPosition) + 1) % channels.size());
    }

    /** The channel before the playing one, the last before the first. */
    public ChannelDataModel previous() {
        if (channels.isEmpty()) {
            return null;
        }
        // Adding size before the modulo keeps the result non-negative. With 5 channels at position
        // 0, (0 - 1 + 5) % 5 gives 4, the last channel.
        return moveTo((clamp(currentPosition) - 1 + channels.size()) % channels.size());
    }

    /** The channel with that number, or null when the list has none. The cursor does not move. */
    public ChannelDataModel selectedChannel(String channelNumber) {
        // Picks the first channel whose number equals the trimmed text, so with duplicate numbers
        // the earlier entry wins, and "07" does not match 7.
        int index = indexOfNumber(channelNumber);
        return index == -1 ? null : channels.get(index);
    }

    /** Moves the cursor to the channel with that number; nothing changes when it is absent. */
    public void setCurrentIndex(String channelNumber) {
        int index = indexOfNumber(channelNumber);
        if (index != -1) {
            moveTo(index);
        }
    }

    /**
     * An index outside 0 to size - 1 is ignored and the cursor stays where it is.
     */
    public void setCurrentIndex(int index) {
        if (index >= 0 && index < channels.size()) {
            moveTo(index);
        }
    }

    /** Position of the channel with that id, -1 when it is not listed. */
    public int getCurrentIndexFromChannelId(int channelId) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getChannelId() == channelId) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Writes the position without a bounds check and without updating channelId. next and previous
     * later clamp an out-of-range value to 0.
     */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /** Moves the cursor to the channel with that id (numeric text). */
    public void setCurrentId(String channelId) {
        try {
            // trim lets " 12 " parse. A null id throws NullPointerException at trim, and
            // non-numeric text throws NumberFormatException; both are caught below.
            int id = Integer.parseInt(channelId.trim());
            int index = getCurrentIndexFromChannelId(id);
            if (index != -1) {
                moveTo(index);
            }
        } catch (NumberFormatException | NullPointerException e) {
            // not a channel id: the cursor stays
        }
    }

    /**
     * Any out-of-range position, negatives included, maps to 0.
     */
    private int clamp(int position) {
        return position < 0 || position >= channels.size() ? 0 : position;
    }

    /**
     * Precondition: index is in bounds. Every caller either checks it or derives it by modulo on a
     * non-empty list.
     */
    private ChannelDataModel moveTo(int index) {
        currentPosition = index;
        ChannelDataModel channel = channels.get(index);
        channelId = channel.getChannelId();
        return channel;
    }

    private int indexOfNumber(String channelNumber) {
        if (channelNumber == null) {
            return -1;
        }
        for (int i = 0; i < channels.size(); i++) {
            Integer number = channels.get(i).getChannelNumber();
            // Compares decimal text, so only an exact match counts, and a channel without a number
            // never matches.
            if (number != null && String.valueOf(number).equals(channelNumber.trim())) {
                return i;
            }
        }
        return -1;
    }
}
