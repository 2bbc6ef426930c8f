/*
 * Wraps one Room database, named by DB_NAME, in a single instance built ahead of use, and offers
 * channel, stream and programme-event reads and writes on top of the DAOs it exposes. Many queries
 * are scoped by an EPG generation number kept in three fixed rows of epg_generations: reads use
 * the active generation, while newly downloaded data is checked and counted against the
 * downloading generation. When a download finishes, updateEPGDownloadComplete rotates those
 * numbers, and removeDeActiveRecords later deletes the rows of the retired generation. The
 * migrations carry older schema versions up to 11, where generations first appear.
 */
package com.welvetro.access.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public final class DbManager {
    private static final String DB_NAME = "welvetro";
    /**
     * Built when the class is first initialized, so MyApplication must already be able to hand out
     * its application context by then; every caller shares this instance and its database.
     */
    private static final DbManager INSTANCE = new DbManager();
    /**
     * Set only by the constructor, and it must stay without an initializer: one here would run
     * after INSTANCE above is constructed and overwrite the database the constructor just stored.
     */
    private static AppDB sDb;

    private DbManager() {
        // Instance field initializers run before this constructor body, so the MIGRATION_* fields
        // declared further down are already built when passed here. Room chains them to step an
        // older file up one version at a time, and allowMainThreadQueries lets every method in
        // this class run synchronously on the calling thread, including the UI thread.
        sDb = Room.databaseBuilder(MyApplication.getInstance().getApplicationContext(), AppDB.class, DB_NAME)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .addMigrations(MIGRATION_6_7)
                .addMigrations(MIGRATION_7_8)
                .addMigrations(MIGRATION_8_9)
                .addMigrations(MIGRATION_9_10)
                .addMigrations(MIGRATION_10_11)
                .allowMainThreadQueries().build();
    }

    public static DbManager getInstance() {
        return INSTANCE;
    }

    /**
     * Version 1 to 2: adds epg_map_id to ChannelMaster, and existing rows receive an empty string.
     */
    Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE ChannelMaster "
                    + " ADD COLUMN epg_map_id TEXT DEFAULT ''");
        }
    };

    /**
     * Returns local midnight at the start of the day after startTime, in the default time zone;
     * any time during one day maps to 00:00:00.000 of the next, and Calendar carries month and
     * year rollover when the day is added.
     */
    public static long getEndTime(long startTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        cal.add(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns local midnight opening the same day as startTime, so together with getEndTime it
     * bounds one whole calendar day.
     */
    public static long getStartTime(long startTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Truncates to the start of the hour and keeps the hour itself, e.g. 14:47:12.500 becomes
     * 14:00:00.000.
     */
    public static long getEventStartTime(long startTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Version 2 to 3: adds channelId to EventMaster, defaulting to 0 for events already stored.
     */
    Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE EventMaster "
                    + " ADD COLUMN channelId INTEGER NOT NULL DEFAULT 0");

            // The follow-up goes through the DbManager singleton on a separate thread rather than
            // through the database handle passed in, so it is not part of this migration's
            // transaction and runs alongside the rest of the open.
            new Thread(() -> {
                DbManager appDB = DbManager.getInstance();
                List<ChannelDataModel> channelNamesAndLogos = appDB.getAllChannels();
                for (ChannelDataModel channelNamesAndLogo : channelNamesAndLogos) {
                    // subscribed is stored as text, so only the exact string "true" selects a
                    // channel; for each one its id and channel number are passed to the event
                    // DAO's updateData.
                    if (channelNamesAndLogo.getSubscribed().equals("true")) {
                        appDB.updateData(channelNamesAndLogo.getChannel_id(), channelNamesAndLogo.getChannelNumber());
                    }
                }
            }).start();
        }
    };
    /**
     * Version 3 to 4: copies EventMaster into a new EventMasters table that gives each row its own
     * autoincrement primaryKeyId, then drops the original; MIGRATION_4_5 relies on that key to
     * choose which rows to keep.
     */
    Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE EventMasters (" +
                    "programstart TEXT, " +
                    "eid TEXT, eventCategory TEXT," +
                    "year TEXT," +
                    "channelNumber INTEGER NOT NULL, " +
                    "scheduled INTEGER," +
                    "programend TEXT,description TEXT," +
                    "eventStart INTEGER NOT NULL," +
                    "title TEXT," +
                    "primaryKeyId INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "shortname TEXT," +
                    "event_rating TEXT," +
                    "duration INTEGER," +
                    "eventEnd INTEGER NOT NULL," +
                    "eventCredits TEXT," +
                    "EventId INTEGER NOT NULL, " +
                    "poster TEXT," +
                    "channelId INTEGER NOT NULL)");

            database.execSQL("INSERT INTO EventMasters (channelNumber, channelId, EventId, eid, title, description,shortname, programstart, programend, duration, poster, eventStart, eventEnd, event_rating, scheduled,year, eventCredits, eventCategory) SELECT channelNumber, channelId, EventId, eid, title, description,shortname, programstart, programend, duration, poster, eventStart, eventEnd, event_rating, scheduled, year, eventCredits, eventCategory FROM EventMaster");

            //DROP THE OLD TABLE!
            database.execSQL("DROP TABLE EventMaster");
        }
    };
    /**
     * Version 4 to 5: recreates EventMaster keyed by (channelId, eventStart) and moves the data
     * back from EventMasters.
     */
    Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE EventMaster (" +
                    "programstart TEXT, " +
                    "eid TEXT, eventCategory TEXT," +
                    "year TEXT," +
                    "channelNumber INTEGER NOT NULL, " +
                    "scheduled INTEGER," +
                    "programend TEXT,description TEXT," +
                    "eventStart INTEGER NOT NULL," +
                    "title TEXT," +
                    "shortname TEXT," +
                    "event_rating TEXT," +
                    "duration INTEGER," +
                    "eventEnd INTEGER NOT NULL," +
                    "eventCredits TEXT," +
                    "EventId INTEGER NOT NULL, " +
                    "poster TEXT," +
                    "channelId INTEGER NOT NULL, " +
                    "PRIMARY KEY(channelId, eventStart))");

            // For each EventId only the row with the highest primaryKeyId survives. INSERT OR
            // REPLACE then settles clashes on the new key: if two surviving rows share channelId
            // and eventStart, one replaces the other instead of the migration failing.
            database.execSQL("INSERT OR REPLACE INTO EventMaster (channelNumber, channelId, EventId, eid, title, description,shortname, programstart, programend, duration, poster, eventStart, eventEnd, event_rating, scheduled,year, eventCredits, eventCategory) SELECT channelNumber, channelId, EventId, eid, title, description,shortname, programstart, programend, duration, poster, eventStart, eventEnd, event_rating, scheduled, year, eventCredits, eventCategory  FROM EventMasters where primaryKeyId in (SELECT MAX(primaryKeyId) FROM EventMasters GROUP BY EventId  ORDER by eventStart, channelId)");

            //DROP THE OLD TABLE!
            database.execSQL("DROP TABLE EventMasters");
        }
    };
    /**
     * Version 5 to 6: adds encryption_url and drm_platform to ChannelMaster, both empty strings
     * for existing rows.
     */
    Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE ChannelMaster "
                    + " ADD COLUMN encryption_url TEXT DEFAULT ''");
            database.execSQL("ALTER TABLE ChannelMaster "
                    + " ADD COLUMN drm_platform TEXT DEFAULT ''");
        }
    };
    /**
     * Version 6 to 7: creates StreamMaster, one row per stream of a channel with its own
     * autoincrement _id; no existing data is copied into it.
     */
    Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE StreamMaster (" +
                    "stream_format TEXT, " +
                    "stream_mode TEXT, " +
                    "encryption_url TEXT," +
                    "drm_platform TEXT," +
                    "stream_url TEXT," +
                    "encryption TEXT," +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "channel_id INTEGER NOT NULL)");
        }

    };
    /**
     * Version 7 to 8: drops EPGNotificationMaster; the statement has no IF EXISTS, so the table
     * must be present in a version 7 file.
     */
    Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("Drop Table EPGNotificationMaster");
        }
    };
    /**
     * Version 8 to 9: adds pin_protected to ChannelMaster, with existing channels set to the text
     * 'false'.
     */
    Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE ChannelMaster "
                    + " ADD COLUMN pin_protected TEXT DEFAULT 'false'");
        }
    };
    /**
     * Version 9 to 10: adds stream_source_id to StreamMaster, with existing streams getting 1.
     */
    Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE StreamMaster "
                    + " ADD COLUMN stream_source_id Integer NOT NULL DEFAULT 1");
        }
    };

    /**
     * Version 10 to 11 introduces EPG generations: StreamMaster, ChannelMaster and EventMaster
     * each gain a generationId, and all data already present is placed in generation 1.
     */
    Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE epg_generations (" +
                    " generation_state TEXT," +
                    " generation_value INTEGER NOT NULL," +
                    " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT" +
                    ")");

            database.execSQL("ALTER TABLE StreamMaster" +
                    " ADD COLUMN generationId Integer NOT NULL DEFAULT 1");

            // These fixed _id values are the rows updateActiveGeneration, updateDownloadGeneration
            // and updateDeActiveGeneration write to. Active and downloading both start at 1,
            // matching the generationId given to migrated rows, and deactive starts at 0, which
            // removeDeActiveRecords treats as nothing to delete.
            database.execSQL("INSERT INTO epg_generations (_id, generation_state, generation_value) VALUES (1,'active',1)");
            database.execSQL("INSERT INTO epg_generations (_id, generation_state, generation_value) VALUES (2,'downloading',1)");
            database.execSQL("INSERT INTO epg_generations (_id, generation_state, generation_value) VALUES (3,'deactive',0)");


            // SQLite cannot change a table's primary key in place, so ChannelMaster is rebuilt as
            // a new table keyed by (channel_id, generationId), filled and renamed; this lets the
            // same channel exist once per generation.
            database.execSQL("CREATE TABLE ChannelMaster_new (" +
                    "channel_number INTEGER NOT NULL, " +
                    "channel_name TEXT, " +
                    "epg_map_id TEXT," +
                    "icon_url TEXT," +
                    "playback_url TEXT," +
                    "subscribed TEXT," +
                    "pin_protected TEXT," +
                    "favorite TEXT," +
                    "catchup_mode TEXT," +
                    "drm_platform TEXT," +
                    "encryption_url TEXT," +
                    "generationId INTEGER NOT NULL," +
                    "channel_id INTEGER NOT NULL," +
                    "PRIMARY KEY(channel_id, generationId))");

            // The literal 1 in the SELECT places every existing channel in generation 1.
            database.execSQL("INSERT INTO ChannelMaster_new " +
                    "(channel_number, channel_name, epg_map_id, icon_url, playback_url, subscribed, pin_protected, favorite, catchup_mode, drm_platform, encryption_url, channel_id, generationId) " +
                    "SELECT channel_number, channel_name, epg_map_id, icon_url, playback_url, subscribed, pin_protected, favorite, catchup_mode, drm_platform, encryption_url, channel_id, 1 " +
                    "FROM ChannelMaster");

            // The old table is dropped before the rename because the new name would otherwise
            // clash with it.
            database.execSQL("DROP TABLE ChannelMaster");

            database.execSQL("ALTER TABLE ChannelMaster_new RENAME TO ChannelMaster");


            // EventMaster is rebuilt the same way, now keyed by (channelId, eventStart,
            // generationId) so two generations can each hold an event for the same channel and
            // start time.
            database.execSQL("CREATE TABLE EventMaster_new (" +
                    "programstart TEXT, " +
                    "eid TEXT, " +
                    "eventCategory TEXT," +
                    "year TEXT," +
                    "channelNumber INTEGER NOT NULL," +
                    " scheduled INTEGER," +
                    "programend TEXT," +
                    "description TEXT," +
                    "eventStart INTEGER NOT NULL," +
                    "title TEXT," +
                    "shortname TEXT," +
                    "event_rating TEXT," +
                    "duration INTEGER," +
                    "eventEnd INTEGER NOT NULL," +
                    "eventCredits TEXT," +
                    "EventId INTEGER NOT NULL, " +
                    "poster TEXT," +
                    "channelId INTEGER NOT NULL," +
                    " generationId INTEGER NOT NULL, " +
                    "PRIMARY KEY(channelId, eventStart, generationId))");

            // INSERT OR REPLACE keeps the copy going if existing rows collide on the new key;
            // every copied row lands in generation 1.
            database.execSQL("INSERT OR REPLACE INTO EventMaster_new (channelNumber, channelId, EventId, eid, title, description,shortname, programstart, programend, duration, poster, eventStart, eventEnd, event_rating, scheduled,year, eventCredits, eventCategory, generationId) SELECT channelNumber, channelId, EventId, eid, title, description,shortname, programstart, programend, duration, poster, eventStart, eventEnd, event_rating, scheduled, year, eventCredits, eventCategory, 1 FROM EventMaster");

            //DROP THE OLD TABLE!
            database.execSQL("DROP TABLE EventMaster");

            database.execSQL("ALTER TABLE EventMaster_new RENAME TO EventMaster");

        }
    };


    //================================================ Channel ================================================================================

    public void updateChannels(ChannelDataModel... channel) {
        sDb.dbChannelMethods().updateData(channel);
    }

    public void addChannel(ChannelDataModel channel) {
        sDb.dbChannelMethods().addData(channel);
    }

    public void addChannels(List<ChannelDataModel> channel) {
        sDb.dbChannelMethods().addData(channel);
    }

    public JSONArray getChannelList() {
        // Collects the integers the channel DAO returns for the downloading generation, not the
        // active one, into a JSON array in query order; an empty result gives an empty array.
        List<Integer> channels = sDb.dbChannelMethods().getChannelList(getDownloadGeneration());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < channels.size(); i++) {
            jsonArray.put(channels.get(i));
        }

        return jsonArray;
    }

    public void updateChannels(List<ChannelDataModel> channel) {
        sDb.dbChannelMethods().updateData(channel);
    }


    //================================================ Event ================================================================================

    public void addEvents(List<ChannelEvent> events) {
        sDb.dbEventMethods().addData(events);
    }

    //================================================ Stream ================================================================================

    public void addStreamData(List<StreamDataModel> stream) {
        sDb.dbStreamMethods().addData(stream);
    }

    public void updateStreamData(StreamDataModel dataModel) {
        sDb.dbStreamMethods().updateData(dataModel);
    }





    //================================================ Universal ================================================================================

    public void addData(ChannelEvent... master) {
        sDb.dbEventMethods().addData(master);
    }

    public List<ChannelDataModel> getChannels() {
        return sDb.dbChannelMethods().getChannels(getActiveGeneration());
    }

    public int getChannelCount() {
        return sDb.dbChannelMethods().getChannelsCount(getActiveGeneration());
    }

    /**
     * Returns true when the lookup for this channel, mode and format in the downloading generation
     * yields 0; the DAO returns a matching row's _id, and autoincrement ids start at 1, so 0
     * stands for no match.
     */
    public boolean isNewStreamData(int id, String mode, String format) {
        int count = sDb.dbStreamMethods().isAlreadyInserted(id, mode, format, getDownloadGeneration());
        return count == 0;
    }

    /**
     * The three live-stream lookups read the active generation and return the single row the DAO
     * yields for that channel and format.
     */
    public StreamDataModel getLiveStream_DASH(int channel_id) {
        StreamDataModel streamDataModel = sDb.dbStreamMethods().getDASH_LIVE_Stream(channel_id, getActiveGeneration());
        return streamDataModel;
    }

    public StreamDataModel getLiveStream_HLS(int channel_id) {
        StreamDataModel streamDataModel = sDb.dbStreamMethods().getHLS_LIVE_Stream(channel_id, getActiveGeneration());
        return streamDataModel;
    }

    public StreamDataModel getLiveStream(int channel_id) {
        StreamDataModel streamDataModel = sDb.dbStreamMethods().getLIVE_Stream(channel_id, getActiveGeneration());
        return streamDataModel;
    }

    public List<ChannelDataModel> getAllChannels() {
        return sDb.dbChannelMethods().getAllChannels(getActiveGeneration());
    }

    public ChannelDataModel getChannelFromId(int id) {
        ChannelDataModel model = sDb.dbChannelMethods().getChannelFromId(id, getActiveGeneration());
        return model;
    }

    /**
     * Same lookup as getChannelFromId, but against the downloading generation, where data still
     * being fetched is stored.
     */
    public ChannelDataModel getChannelFromDownloadId(int id) {
        ChannelDataModel model = sDb.dbChannelMethods().getChannelFromId(id, getDownloadGeneration());
        return model;
    }


    public List<ChannelEvent> getDayWise(int channel_id, long startDateInMillis, long endDateInMillis) {
        // Selection is by text prefix on the day of startDateInMillis, formatted as MM/dd/yyyy in
        // the default time zone: an event matches if its programstart or programend string begins
        // with that day, so an event crossing midnight appears on both days.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String whereClause = "(programstart like '" + sdf.format(startDateInMillis) + "%' or programend like '" + sdf.format(startDateInMillis) + "%')";
        // Ordering is by the programstart text, so rows follow string comparison of those values.
        whereClause += " and channelId=" + channel_id + "  AND generationId=" + getActiveGeneration() + " order by programstart";
        return sDb.dbEventMethods().getEventRowQuery(new SimpleSQLiteQuery("SELECT * FROM eventmaster WHERE " + whereClause));
    }


    public List<ChannelEvent> fetchEventsFromChannelId(int channel_id, long startDateInMillis, long endDateInMillis) {
        // Moves the probe time one minute past the half hour it falls in and leaves seconds and
        // milliseconds as they were, e.g. 10:17 becomes 10:01 and 10:45 becomes 10:31.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDateInMillis);
        if (c.get(Calendar.MINUTE) < 30) {
            c.set(Calendar.MINUTE, 1);
        } else {
            c.set(Calendar.MINUTE, 31);
        }
        long startTime = c.getTimeInMillis();

        // AND binds tighter than OR, so inside the outer parentheses this reads (running at
        // startTime and not ending exactly then) OR (ending after startTime and starting before
        // endDateInMillis); the channel and generation filters sit outside those parentheses and
        // apply to both branches.
        String whereClause = "channelId=" + channel_id + " AND generationId=" + getActiveGeneration() + " AND ((" + startTime + " BETWEEN eventStart AND " +
                "eventEnd) AND eventEnd != " + startTime
                + " OR " + startTime + " < eventEnd AND eventStart < " + endDateInMillis + " ) ORDER BY eventStart";
        List<ChannelEvent> list = sDb.dbEventMethods().getEventRowQuery(new SimpleSQLiteQuery("SELECT * FROM eventmaster WHERE " + whereClause));
        return list;
    }

    public int getEventCount(int channel_id, long endDateInMillis) {
        // Counts in the downloading generation, passing the channel id and end time through to the
        // DAO's countEvents.
        return sDb.dbEventMethods().countEvents(channel_id, endDateInMillis, getDownloadGeneration());
    }

    public ChannelEvent getCurrentEvent(int channel_id, long startDateInMillis) {
        // An event ending exactly at startDateInMillis is excluded, so at a boundary only the
        // event that begins at that moment matches.
        String whereClause = "channelId=" + channel_id + " AND generationId=" + getActiveGeneration() + " AND (" + startDateInMillis + " BETWEEN eventStart AND eventEnd) AND eventEnd != " + startDateInMillis;
        ChannelEvent model = null;
        try {
            // A query failure is logged and then handled like finding no event.
            model = sDb.dbEventMethods().getCurrentEvent(new SimpleSQLiteQuery("SELECT * FROM eventmaster WHERE " + whereClause));

        } catch (Exception e) {
            Logger.e(e);
        }
        if (model == null) {

            // The placeholder spans today from midnight to the next midnight based on the current
            // clock, not on startDateInMillis, and both its channel number and channel id are set
            // to channel_id.
            long startTime = Calendar.getInstance().getTimeInMillis();
            model = MasterActivity.generateNoBroadcastingEvent(
                    DbManager.getStartTime(startTime),
                    DbManager.getEndTime(startTime)
            );
            model.setChannelNumber(channel_id);
            model.setChannelId(channel_id);
        }

        return model;
    }

    public void deleteEventsData() {
        Logger.e("Delete event data");
        sDb.dbEventMethods().deleteData();
    }

    /**
     * Clears channel, stream and generation rows for every generation; afterwards the generation
     * getters fall back to 1 whenever their queries return null, until createDefaultGeneration or
     * another insert restores the rows.
     */
    public void deleteChannelsData() {
        Logger.e("Delete channel & stream data");
        sDb.dbChannelMethods().deleteData();
        sDb.dbStreamMethods().deleteData();
        sDb.dbEPGGenerationsMethods().deleteData();
    }

    public void deleteStreamData(int channelId) {
        // Removes only this channel's streams in the active generation.
        sDb.dbStreamMethods().deleteData(channelId, getActiveGeneration());
    }

    public void updateData(int channelId, int channelNo) {
        // Not scoped to any generation; the channel id and number go straight to the event DAO.
        sDb.dbEventMethods().updateData(channelId, channelNo);
    }


    public List<ChannelDataModel> getFavoriteChannels() {
        return sDb.dbChannelMethods().getFavoriteChannels(getActiveGeneration());
    }

    public List<ChannelDataModel> getSubscribedChannels() {
        return sDb.dbChannelMethods().getSubscribedChannels(getActiveGeneration());
    }

    public List<ChannelDataModel> getAscChannel() {
        return sDb.dbChannelMethods().getAscChannels(getActiveGeneration());
    }

    public List<ChannelDataModel> getDescChannels() {
        return sDb.dbChannelMethods().getDescChannels(getActiveGeneration());
    }

    public List<ChannelDataModel> getLiveChannels(String currentProgramId) {
        return sDb.dbChannelMethods().getLiveChannels(currentProgramId, getActiveGeneration());
    }


    /** EPG GENERATION IDS ****/
    public long getActiveGeneration() {
        // A null result falls back to generation 1, the number MIGRATION_10_11 and
        // createDefaultGeneration give the active row.
        Long value = sDb.dbEPGGenerationsMethods().getActiveValue();
        if (value == null) {
            return 1;
        }
        return value;
    }

    /**
     * Only logs each generation row's state, value and _id and returns nothing.
     */
    public void getAllGenerations() {


        List<EPGGenerations> epgGenerationsList = sDb.dbEPGGenerationsMethods().getAllValue();

        for (EPGGenerations item : epgGenerationsList) {
            Logger.epg("State=> " + item.getGeneration_state() + ", Value=" + item.getGeneration_value() + ", _ID=" + item.get_id() );
        }

    }

    public long getDownloadGeneration() {
        Long value = sDb.dbEPGGenerationsMethods().getDownloadingValue();
        if (value == null) {
            return 1;
        }
        return value;
    }

    /**
     * The fallback here is also 1, unlike the 0 the default deactive row holds; with active also
     * at 1, removeDeActiveRecords then sees equal ids and deletes nothing.
     */
    public long getDeActiveGeneration() {
        Long value = sDb.dbEPGGenerationsMethods().getDeActiveValue();
        if (value == null) {
            return 1;
        }
        return value;
    }

    public void updateEPGDownloadComplete() {

        // Runs as one transaction so the three rows change together or not at all. E.g. active 4
        // and downloading 5 become deactive 4, active 5 and downloading 0; a downloading value of
        // 0 means no finished download is waiting, so nothing changes.
        sDb.runInTransaction(() -> {
            Long downloadGenerationId = getDownloadGeneration();
            Long activeGenerationId = getActiveGeneration();
            Logger.e("EPG_SYNC " + "updateEPGDownloadComplete > DownloadGeneration =" + downloadGenerationId + " activeGeneration=" + activeGenerationId);

            if (downloadGenerationId > 0) {
                //update DeActive Generation
                updateDeActiveGeneration(activeGenerationId);

                //Update Active generation
                updateActiveGeneration(downloadGenerationId);

                //Endof the all update, now set download=0
                updateDownloadGeneration(0);
            }
        });
    }


    public void updateDownloadGeneration(long value) {
        Logger.epg("update DownloadGenerationId =>" + value);
        // Writes the fixed row _id 2; the _id values 1, 2 and 3 used by these three methods must
        // match the rows MIGRATION_10_11 and createDefaultGeneration create.
        sDb.dbEPGGenerationsMethods().updateValue(new EPGGenerations(2, "downloading", value));
    }

    public void updateActiveGeneration(long value) {
        Logger.epg("update ActiveGenerationId =>" + value);
        sDb.dbEPGGenerationsMethods().updateValue(new EPGGenerations(1, "active", value));
    }

    public void updateDeActiveGeneration(long value) {
        Logger.epg("update DeActiveGenerationId =>" + value);
        sDb.dbEPGGenerationsMethods().updateValue(new EPGGenerations(3, "deactive", value));
    }

    //// Removed DeActive Records
    public int getCurrentDatabaseVersion(Context context) {
        // Reads the schema version straight from the file through a separate read-only connection
        // rather than through Room, so it reports what is on disk; a missing file gives 0.
        File dbFile = context.getDatabasePath(DB_NAME);

        if (!dbFile.exists()) {
            return 0;
        }

        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(),
                null,
                SQLiteDatabase.OPEN_READONLY);

        // user_version is the SQLite header field where Room records the schema version it
        // migrates from and to.
        Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA user_version", null);
        int version = 0;
        if (cursor.moveToFirst()) {
            version = cursor.getInt(0);
        }
        cursor.close();
        sqLiteDatabase.close();
        return version;
    }

    public void removeDeActiveRecords() {
        // Generations exist only from database version 11 on
        int dbVersion = getCurrentDatabaseVersion(MyApplication.getInstance().getApplicationContext());
        Logger.e("GetCurrentDatabaseVersion=" + dbVersion);
        // Below version 11 the generation table and columns do not exist, so nothing is attempted.
        if (dbVersion >= 11) {
            long deActiveGenerationId = getDeActiveGeneration();
            long activeGenerationId = getActiveGeneration();
            Logger.epg("RemoveDeActiveRecords() deActiveGenerationId =" + deActiveGenerationId + " activeGenerationId=" + activeGenerationId + " downloadGenerationId=" + getDownloadGeneration());
            // A deactive value of 0 or one equal to active skips the cleanup. E.g. deactive 4 with
            // active 5 removes channel, stream and event rows with generationId 4 or lower and
            // keeps generation 5; a downloading generation at or below 4 would be removed as well.
            if (deActiveGenerationId > 0 && (activeGenerationId != deActiveGenerationId)) {
                sDb.runInTransaction(() -> {
                    //Delete Channel data
                    sDb.dbChannelMethods().deleteData(deActiveGenerationId, activeGenerationId);
                    //Delete Stream data
                    sDb.dbStreamMethods().deleteData(deActiveGenerationId, activeGenerationId);
                    //Delete Events data
                    sDb.dbEventMethods().deleteData(deActiveGenerationId, activeGenerationId);

                    // Resetting deactive to 0 inside the same transaction makes a repeated call do
                    // nothing until the next rotation.
                    updateDeActiveGeneration(0);
                    Logger.epg("Deleted records where generationId <= DeActiveGenerationIds ");
                });
            }
        }
    }

    public void createDefaultGeneration() {
        // Inserts the same three rows MIGRATION_10_11 creates; how insert treats an _id that
        // already exists depends on the DAO's conflict strategy.
        Logger.e("EPG_SYNC " + "CreateDefaultGenerations {Active Id 1, Downloading Id 1, DeActive Id 0}");
        sDb.dbEPGGenerationsMethods().insert(new EPGGenerations(1, "active", 1L));
        sDb.dbEPGGenerationsMethods().insert(new EPGGenerations(2, "downloading", 1L));
        sDb.dbEPGGenerationsMethods().insert(new EPGGenerations(3, "deactive", 0L));
    }
}
