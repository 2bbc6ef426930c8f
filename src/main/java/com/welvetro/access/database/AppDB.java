/*
 * Declares the Room database at schema version 11 over channel, event, stream and generation
 * tables. It hands out one data-access object per query group, each created once and then reused.
 */
package com.welvetro.access.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;

/**
 * autoMigrations is empty, so no migration steps are generated, and any column change must also
 * raise the version.
 */
@Database(entities = {ChannelDataModel.class,
        ChannelEvent.class, StreamDataModel.class, EPGGenerations.class}, version = 11,
        autoMigrations = { })
public abstract class AppDB extends RoomDatabase {

    public abstract DbChannelMethods dbChannelMethods();
    public abstract DbEventMethods dbEventMethods();
    public abstract DbStreamMethods dbStreamMethods();
    public abstract EPGGenerationsDao dbEPGGenerationsMethods();

}
