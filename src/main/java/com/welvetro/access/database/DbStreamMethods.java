/*
 * Room data-access interface for StreamMaster, where each stream row belongs to a channel and an
 * EPG generation; lookups and targeted deletes are scoped by generationId, and DbManager decides
 * which generation to pass.
 */
package com.welvetro.access.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.welvetro.access.model.epg.StreamDataModel;

import java.util.List;

@Dao
public interface DbStreamMethods {

    /**
     * REPLACE makes a row whose _id already exists overwrite the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addData(List<StreamDataModel> stream);

    @Update(onConflict = OnConflictStrategy.IGNORE)
    void updateData(StreamDataModel... stream);

    @Query("Delete from StreamMaster")
    public void deleteData();

    @Query("SELECT * From StreamMaster where channel_id IS :channel_id AND generationId = :generationId and stream_mode = 'live' AND stream_format = 'dash'")
    public StreamDataModel getDASH_LIVE_Stream(int channel_id, long generationId);

    @Query("SELECT * From StreamMaster where channel_id IS :channel_id AND generationId = :generationId and stream_mode = 'live' AND stream_format = 'hls'")
    public StreamDataModel getHLS_LIVE_Stream(int channel_id, long generationId);

    @Query("SELECT * From StreamMaster where channel_id IS :channel_id AND generationId = :generationId and stream_mode = 'live'")
    public StreamDataModel getLIVE_Stream(int channel_id, long generationId);

    /**
     * Returns the matching row's _id, not a count; DbManager treats 0 as no match.
     */
    @Query("SELECT _id From StreamMaster where channel_id IS :channel_id and stream_mode=:mode and stream_format=:format AND generationId = :generationId")
    public int isAlreadyInserted(int channel_id, String mode, String format, long generationId);

    @Query("Delete from StreamMaster where channel_id IS :channel_id AND generationId = :generationId")
    void deleteData(int channel_id, long generationId);
    /**
     * Keeps the active generation even if its id is at or below the deactive one; e.g. deactive 3
     * with active 4 removes generations 3 and lower.
     */
    @Query("Delete from StreamMaster where generationId <= :deActiveGenerationId AND generationId != :activeGenerationId")
    void deleteData(long deActiveGenerationId,  long activeGenerationId);
}
