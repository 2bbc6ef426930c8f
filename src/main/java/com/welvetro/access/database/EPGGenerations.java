package com.welvetro.access.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row in epg_generations pairing a generation value with its state. _id is a fixed key with no
 * auto-generation, so under the DAO's REPLACE insert a row with the same id overwrites the old
 * one.
 */
@Entity(tableName = "epg_generations")
public class EPGGenerations {

    /**
     * Defaults to 1, but the only constructor always overwrites it with its id argument.
     */
    @PrimaryKey
    private int _id=1;

    @ColumnInfo(name = "generation_state")
    private String generation_state;

    @ColumnInfo(name = "generation_value")
    private long generation_value;

    public EPGGenerations(int id, String generation_state, long generation_value) {
        this._id = id;
        this.generation_state = generation_state;
        this.generation_value = generation_value;
    }

    public String getGeneration_state() {
        return generation_state;
    }

    public void setGeneration_state(String generation_state) {
        this.generation_state = generation_state;
    }

    public long getGeneration_value() {
        return generation_value;
    }

    public void setGeneration_value(long generation_value) {
        this.generation_value = generation_value;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    /**
     * These strings must match the literals in EPGGenerationsDao's queries exactly, because those
     * queries compare without upper().
     */
    public interface EPGGenerationKeys {
        String ACTIVE = "active";
        String DEACTIVE = "deactive";
        String DOWNLOADING = "downloading";
    }
}
