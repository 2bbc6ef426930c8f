/*
 * Room queries over EventMaster, where each event is keyed by channel id, start second and
 * generation id. Raw queries let callers run their own SQL for event lookups.
 */
package com.welvetro.access.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.welvetro.access.model.epg.ChannelEvent;

import java.util.List;

@Dao
public interface DbEventMethods {

    /**
     * REPLACE overwrites an event with the same channel, start and generation.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
     void addData(List<ChannelEvent> event);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
     void addData(ChannelEvent... event);

    @Query("DELETE FROM EventMaster")
     void deleteData ();

    /**
     * Takes generation first, unlike updateData.
     */
    @Query("DELETE FROM EventMaster Where channelId = :channelId AND generationId = :generationId")
    void deleteData(long generationId, long channelId);

    /**
     * Zeroed rows drop out of countEvents for startTime of 1000 ms or more.
     */
    @Query("UPDATE EventMaster SET eventEnd = 0 Where channelId = :channelId AND generationId = :generationId")
    void updateData(int channelId, int generationId);

    // times are passed in milliseconds, events are stored in seconds
    @Query("SELECT COUNT(*) FROM EventMaster WHERE channelId = :channelId AND eventEnd >= (:startTime/1000) AND eventStart <= (:endTime/1000)")
    int countEvents(int channelId, long startTime, long endTime);

    @RawQuery
    List<ChannelEvent> getEventRowQuery(SupportSQLiteQuery supportSQLiteQuery);

    /**
     * Returns the first row, or null if none.
     */
    @RawQuery
    ChannelEvent getCurrentEvent(SupportSQLiteQuery supportSQLiteQuery);
}
