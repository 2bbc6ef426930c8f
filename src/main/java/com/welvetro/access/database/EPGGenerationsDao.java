/*
 * Reads and writes generation rows, looking up a generation value by its state string and clearing
 * all rows, with every query aimed at the epg_status table. The literals 'downloading', 'active'
 * and 'deactive' match EPGGenerationKeys; each getter returns a boxed Long, so it yields null when
 * no row matches.
 */
package com.welvetro.access.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface EPGGenerationsDao {
    @Query("select * from epg_status")
    List<EPGGenerations> getAllValue();

    @Query("delete from epg_status")
    void deleteData();

    @Query("select generation_value from epg_status where generation_state = 'downloading' ")
    Long getDownloadingValue();

    @Query("select generation_value from epg_status where generation_state = 'active' ")
    Long getActiveValue();

    @Query("select generation_value from epg_status where generation_state = 'deactive' ")
    Long getDeActiveValue();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EPGGenerations model);

    /**
     * Finds the row by its _id; REPLACE lets the update overwrite any row it clashes with.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateValue(EPGGenerations model);
}
