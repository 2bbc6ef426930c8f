/*
 * One class serves as the Gson target for a channel, as a Room row of ChannelMaster, and as the
 * in-memory state of the guide and the player. Stored columns come from the JSON keys of the same
 * name, except generationId, which no JSON key fills. Rows are keyed by channel and generation, so
 * each generation holds a channel once and a new generation can be written beside an old one.
 * Fields marked @Ignore are not stored: streamDataAll exists only on objects Gson built, and
 * channelPosition, mProgramList and index hold screen state that resets whenever a channel is read
 * back from Room.
 */
package com.welvetro.access.model.epg;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One channel. Gson fills it from an element of "response_object" in the channel-list reply, and
 * Room stores it as a row of ChannelMaster, one row per channel and generation. The flags
 * subscribed, pin_protected, favorite and catchup_mode hold the text "true" or "false".
 * <p>
 * The screens and the database use two spellings for some values: getChannelId() and
 * getChannel_id(), getChannelNumber() and getChannel_number(), getChannelName() and
 * getChannel_name(), getPlaybackUrl() and getPlayback_url(). Each pair reads and writes the same
 * field.
 */
@Entity(tableName = "ChannelMaster", primaryKeys = {"channel_id", "generationId"})
public class ChannelDataModel implements Serializable {

    // @NonNull makes Room declare the column NOT NULL, so a channel without "channel_number"
    // cannot be stored until a number is set.
    @NonNull
    @ColumnInfo(name = "channel_number")
    @SerializedName("channel_number")
    @Expose
    private Integer channel_number;
    @ColumnInfo(name = "channel_name")
    @SerializedName("channel_name")
    @Expose
    private String channel_name;
    // As part of the primary key it must be non-null; together with generationId it lets the same
    // channel appear once in each generation.
    @NonNull
    @ColumnInfo(name = "channel_id")
    @SerializedName("channel_id")
    @Expose
    private Integer channel_id;
    /**
     * The EPG generation this row belongs to. Set by the channel-list worker, not sent by the
     * server.
     */
    @ColumnInfo(name = "generationId")
    public long generationId;
    /**
     * Also names the channel logo: {@code <cdn>/channel_logos/<epg_map_id>.png}.
     */
    @ColumnInfo(name = "epg_map_id")
    @SerializedName("epg_map_id")
    @Expose
    private String epg_map_id;
    @ColumnInfo(name = "icon_url")
    @SerializedName("icon_url")
    @Expose
    private String icon_url;
    @ColumnInfo(name = "playback_url")
    @SerializedName("playback_url")
    @Expose
    private String playback_url;
    // Plain text, so a check has to compare strings; null or any text other than "true" is not the
    // same value.
    @ColumnInfo(name = "subscribed")
    @SerializedName("subscribed")
    @Expose
    private String subscribed;
    @ColumnInfo(name = "pin_protected")
    @SerializedName("pin_protected")
    @Expose
    private String pinProtected;
    @ColumnInfo(name = "favorite")
    @SerializedName("favorite")
    @Expose
    private String favorite;
    // Text, like subscribed; nothing in this class turns it into a boolean.
    @ColumnInfo(name = "catchup_mode")
    @SerializedName("catchup_mode")
    @Expose
    private String catchup_mode;
    @ColumnInfo(name = "drm_platform")
    @SerializedName("drm_platform")
    @Expose
    private String drm_platform;
    @ColumnInfo(name = "encryption_url")
    @SerializedName("encryption_url")
    @Expose
    private String encryption_url;

    /**
     * The channel's streams as sent by the server. Not stored with the channel: the workers copy
     * them into StreamMaster.
     */
    @Ignore
    @SerializedName("stream_data_all")
    @Expose
    private StreamDataAll streamDataAll;

    /**
     * Row index of this channel in the guide grid.
     */
    @Ignore
    public int channelPosition;
    /**
     * Events shown in this channel's guide row.
     */
    @Ignore
    public List<ChannelEvent> mProgramList;
    /**
     * Position of this channel in the full-screen player's playlist.
     */
    @Ignore
    private int index;

    // Room builds each row through this no-argument constructor and then fills the fields through
    // the setters and the public field.
    public ChannelDataModel() {
    }

    public Integer getChannel_number() {
        return channel_number;
    }

    public void setChannel_number(Integer channel_number) {
        this.channel_number = channel_number;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public Integer getChannel_id() {
        // Null only on an object not yet filled, since Room rows and the key require it.
        return channel_id;
    }

    public void setChannel_id(Integer channel_id) {
        this.channel_id = channel_id;
    }

    public String getEpg_map_id() {
        return epg_map_id;
    }

    // Changing it also changes the logo path described at the field.
    public void setEpg_map_id(String epg_map_id) {
        this.epg_map_id = epg_map_id;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getPlayback_url() {
        return playback_url;
    }

    public void setPlayback_url(String playback_url) {
        this.playback_url = playback_url;
    }

    public String getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(String subscribed) {
        this.subscribed = subscribed;
    }

    public String getPinProtected() {
        return pinProtected;
    }

    public void setPinProtected(String pinProtected) {
        this.pinProtected = pinProtected;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getCatchup_mode() {
        return catchup_mode;
    }

    public void setCatchup_mode(String catchup_mode) {
        this.catchup_mode = catchup_mode;
    }

    public String getDrm_platform() {
        return drm_platform;
    }

    public void setDrm_platform(String drm_platform) {
        this.drm_platform = drm_platform;
    }

    public String getEncryption_url() {
        return encryption_url;
    }

    public void setEncryption_url(String encryption_url) {
        this.encryption_url = encryption_url;
    }

    /**
     * Same value as getChannel_id(), unboxed; 0 when no id is set.
     */
    public int getChannelId() {
        // An unset id and an id of 0 both give 0, so callers cannot tell the two apart.
        return channel_id == null ? 0 : channel_id;
    }

    /**
     * Same value as getChannel_number().
     */
    public Integer getChannelNumber() {
        return channel_number;
    }

    /**
     * Same value as getChannel_name().
     */
    public String getChannelName() {
        return channel_name;
    }

    /**
     * Same value as getPlayback_url().
     */
    public String getPlaybackUrl() {
        return playback_url;
    }

    /**
     * Same as setPlayback_url(): both write the playback_url column.
     */
    public void setPlaybackUrl(String playbackUrl) {
        this.playback_url = playbackUrl;
    }

    public int getIndex() {
        // Not stored, so a channel read back from Room has index 0 until setIndex is called again.
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public StreamDataAll getStreamDataAll() {
        // Null on channels read from Room, because the field is not stored; only objects parsed
        // from the channel-list reply carry it.
        return streamDataAll;
    }

}
