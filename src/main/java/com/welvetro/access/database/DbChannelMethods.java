/*
 * Room queries over ChannelMaster, where each row is keyed by channel id plus generation id. Most
 * reads filter by one generation so callers see a single channel snapshot. Flags such as
 * subscribed and favorite are stored as text and matched against the literal 'true'.
 */
package com.welvetro.access.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.welvetro.access.model.epg.ChannelDataModel;

import java.util.List;

@Dao
public interface DbChannelMethods {

    /**
     * REPLACE overwrites any stored row with the same channel id and generation.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
     void addData(ChannelDataModel... channelDataModel);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
     void addData(List<ChannelDataModel> channelDataModel);

    /**
     * Update matches rows by channel id plus generation and inserts nothing when no row matches.
     */
    @Update
     void updateData(ChannelDataModel... channelDataModel);

    @Update
     void updateData(List<ChannelDataModel> channelDataModel);

    /**
     * Removes rows of every generation, not just the current one.
     */
    @Query("DELETE FROM ChannelMaster")
     void deleteData ();

    /**
     * Takes generation first and channel second, the reverse of the SQL's order.
     */
    @Query("DELETE FROM ChannelMaster Where channel_id = :channelId AND generationId = :generationId")
    void deleteData(long generationId, long channelId);

    /**
     * Returns null when that channel is absent from the given generation.
     */
    @Query("SELECT * FROM ChannelMaster WHERE channel_id =:channel AND generationId=:generationId")
     ChannelDataModel getChannelFromId(int channel,long generationId);

    @Query("SELECT * from ChannelMaster where generationId =:generationId ORDER BY channel_number ASC")
    List<ChannelDataModel> getChannels(long generationId);

    /**
     * Same query as getChannels.
     */
    @Query("SELECT * from ChannelMaster where generationId =:generationId ORDER BY channel_number ASC")
    List<ChannelDataModel> getAscChannels(long generationId);

    @Query("SELECT * from ChannelMaster where generationId =:generationId ORDER BY channel_number DESC")
    List<ChannelDataModel> getDescChannels(long generationId);

    /**
     * The caller supplies any % wildcards. For example, "%12%" matches channel 112 because SQLite
     * compares the integer as text, and it also matches names containing 12.
     */
    @Query("SELECT * from ChannelMaster where subscribed = 'true' AND (channel_name like :filter or channel_number like :filter) AND generationId =:generationId")
    List<ChannelDataModel> getLiveChannels(String filter,long generationId);

    /**
     * Has no ORDER BY, so numbers come back in no set order.
     */
    @Query("SELECT channel_number from ChannelMaster where generationId =:generationId")
    List<Integer> getChannelList(long generationId);

    @Query("SELECT * from ChannelMaster where generationId =:generationId")
    List<ChannelDataModel> getAllChannels(long generationId);

    @Query("SELECT COUNT (*) FROM ChannelMaster where generationId =:generationId")
    int getChannelsCount(long generationId);

    @Query("SELECT * from ChannelMaster where favorite = 'true' AND generationId =:generationId ORDER BY channel_number ASC")
    List<ChannelDataModel> getFavoriteChannels(long generationId);

    @Query("SELECT * from ChannelMaster where subscribed = 'true' AND generationId =:generationId ORDER BY channel_number ASC")
    List<ChannelDataModel> getSubscribedChannels(long generationId);
}
