/*
 * Serves as both a Gson model and a Room entity. The network fields carry both SerializedName and
 * ColumnInfo. The row key, channel_id and generationId have no JSON key and are set in code before
 * insert. Each row links one stream to its channel through channel_id.
 */
package com.welvetro.access.model.epg;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One stream of a channel. Gson fills it from an element of a stream group in "stream_data_all",
 * and Room stores it as a row of StreamMaster. The workers set channel_id and generationId, and
 * upper-case stream_mode ("LIVE") and stream_format ("HLS", "MPEG") before storing.
 */
@Entity(tableName = "StreamMaster")
public class StreamDataModel implements Serializable {

    /**
     * 0 until stored; the insert then lets SQLite assign the key.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private int _id;
    /**
     * Not in the stream JSON. Gson has no no-argument constructor to call here, so it allocates
     * the object without running the constructor. channel_id is therefore 0 until it is set.
     */
    @ColumnInfo(name = "channel_id")
    private int channel_id;
    /**
     * No JSON key. It stays 0 until it is set before storing.
     */
    @ColumnInfo(name = "generationId")
    private long generationId;
    /**
     * The column default of 1 only applies to SQL inserts that omit the column. Room's insert
     * always writes the field, and a Gson-filled object without this key holds 0.
     */
    @ColumnInfo(name = "stream_source_id", defaultValue = "1")
    @SerializedName("stream_source_id")
    @Expose
    private int stream_source_id;
    /**
     * Upper-cased before storing, so stored rows can be compared with "HLS" or "MPEG" whatever
     * case the JSON used.
     */
    @ColumnInfo(name = "stream_format")
    @SerializedName("stream_format")
    @Expose
    private String stream_format;
    @ColumnInfo(name = "stream_mode")
    @SerializedName("stream_mode")
    @Expose
    private String stream_mode;
    @ColumnInfo(name = "encryption_url")
    @SerializedName("encryption_url")
    @Expose
    private String encryption_url;
    @ColumnInfo(name = "drm_platform")
    @SerializedName("drm_platform")
    @Expose
    private String drm_platform;
    @ColumnInfo(name = "stream_url")
    @SerializedName("stream_url")
    @Expose
    private String stream_url;
    @ColumnInfo(name = "encryption")
    @SerializedName("encryption")
    @Expose
    private String encryption;

    /**
     * The constructor Room uses when reading a row.
     */
    public StreamDataModel(int channel_id) {
        // Room needs a constructor whose parameter names match columns. It fills the remaining
        // columns through the setters after construction.
        this.channel_id = channel_id;
    }

    public int get_id() {
        return _id;
    }

    /**
     * Room calls this after reading a row. Setting a non-zero value on a new object makes the
     * insert use that key instead of generating one.
     */
    public void set_id(int _id) {
        this._id = _id;
    }

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public long getGenerationId() {
        return generationId;
    }

    public void setGenerationId(long generationId) {
        this.generationId = generationId;
    }

    public int getStream_source_id() {
        return stream_source_id;
    }

    public void setStream_source_id(int stream_source_id) {
        this.stream_source_id = stream_source_id;
    }

    public String getStream_format() {
        return stream_format;
    }

    public void setStream_format(String stream_format) {
        this.stream_format = stream_format;
    }

    public String getStream_mode() {
        return stream_mode;
    }

    public void setStream_mode(String stream_mode) {
        this.stream_mode = stream_mode;
    }

    public String getEncryption_url() {
        return encryption_url;
    }

    public void setEncryption_url(String encryption_url) {
        this.encryption_url = encryption_url;
    }

    public String getDrm_platform() {
        return drm_platform;
    }

    public void setDrm_platform(String drm_platform) {
        this.drm_platform = drm_platform;
    }

    public String getStream_url() {
        return stream_url;
    }

    public void setStream_url(String stream_url) {
        this.stream_url = stream_url;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

}
