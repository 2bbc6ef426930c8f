package com.welvetro.access.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDB_Impl extends AppDB {
  private volatile DbChannelMethods _dbChannelMethods;

  private volatile DbEventMethods _dbEventMethods;

  private volatile DbStreamMethods _dbStreamMethods;

  private volatile EPGGenerationsDao _ePGGenerationsDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(11, "159e8d741228accff566de94d17a3f3d", "0bf9a9abdccc0d614b832a00ef073a34") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ChannelMaster` (`channel_number` INTEGER NOT NULL, `channel_name` TEXT, `channel_id` INTEGER NOT NULL, `generationId` INTEGER NOT NULL, `epg_map_id` TEXT, `icon_url` TEXT, `playback_url` TEXT, `subscribed` TEXT, `pin_protected` TEXT, `favorite` TEXT, `catchup_mode` TEXT, `drm_platform` TEXT, `encryption_url` TEXT, PRIMARY KEY(`channel_id`, `generationId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `EventMaster` (`channelNumber` INTEGER NOT NULL, `channelId` INTEGER NOT NULL, `generationId` INTEGER NOT NULL, `EventId` INTEGER NOT NULL, `eid` TEXT, `title` TEXT, `description` TEXT, `shortname` TEXT, `scheduled` INTEGER, `programstart` TEXT, `programend` TEXT, `duration` INTEGER, `poster` TEXT, `eventStart` INTEGER NOT NULL, `eventEnd` INTEGER NOT NULL, `event_rating` TEXT, `year` TEXT, `eventCredits` TEXT, `eventCategory` TEXT, PRIMARY KEY(`channelId`, `eventStart`, `generationId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `StreamMaster` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `channel_id` INTEGER NOT NULL, `generationId` INTEGER NOT NULL, `stream_source_id` INTEGER NOT NULL DEFAULT 1, `stream_format` TEXT, `stream_mode` TEXT, `encryption_url` TEXT, `drm_platform` TEXT, `stream_url` TEXT, `encryption` TEXT)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `epg_generations` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `generation_state` TEXT, `generation_value` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '159e8d741228accff566de94d17a3f3d')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ChannelMaster`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `EventMaster`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `StreamMaster`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `epg_generations`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsChannelMaster = new HashMap<String, TableInfo.Column>(13);
        _columnsChannelMaster.put("channel_number", new TableInfo.Column("channel_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("channel_name", new TableInfo.Column("channel_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("channel_id", new TableInfo.Column("channel_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("generationId", new TableInfo.Column("generationId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("epg_map_id", new TableInfo.Column("epg_map_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("icon_url", new TableInfo.Column("icon_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("playback_url", new TableInfo.Column("playback_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("subscribed", new TableInfo.Column("subscribed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("pin_protected", new TableInfo.Column("pin_protected", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("favorite", new TableInfo.Column("favorite", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("catchup_mode", new TableInfo.Column("catchup_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("drm_platform", new TableInfo.Column("drm_platform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelMaster.put("encryption_url", new TableInfo.Column("encryption_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysChannelMaster = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesChannelMaster = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannelMaster = new TableInfo("ChannelMaster", _columnsChannelMaster, _foreignKeysChannelMaster, _indicesChannelMaster);
        final TableInfo _existingChannelMaster = TableInfo.read(connection, "ChannelMaster");
        if (!_infoChannelMaster.equals(_existingChannelMaster)) {
          return new RoomOpenDelegate.ValidationResult(false, "ChannelMaster(com.welvetro.access.model.epg.ChannelDataModel).\n"
                  + " Expected:\n" + _infoChannelMaster + "\n"
                  + " Found:\n" + _existingChannelMaster);
        }
        final Map<String, TableInfo.Column> _columnsEventMaster = new HashMap<String, TableInfo.Column>(19);
        _columnsEventMaster.put("channelNumber", new TableInfo.Column("channelNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("channelId", new TableInfo.Column("channelId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("generationId", new TableInfo.Column("generationId", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("EventId", new TableInfo.Column("EventId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("eid", new TableInfo.Column("eid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("shortname", new TableInfo.Column("shortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("scheduled", new TableInfo.Column("scheduled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("programstart", new TableInfo.Column("programstart", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("programend", new TableInfo.Column("programend", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("poster", new TableInfo.Column("poster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("eventStart", new TableInfo.Column("eventStart", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("eventEnd", new TableInfo.Column("eventEnd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("event_rating", new TableInfo.Column("event_rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("year", new TableInfo.Column("year", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("eventCredits", new TableInfo.Column("eventCredits", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventMaster.put("eventCategory", new TableInfo.Column("eventCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysEventMaster = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesEventMaster = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventMaster = new TableInfo("EventMaster", _columnsEventMaster, _foreignKeysEventMaster, _indicesEventMaster);
        final TableInfo _existingEventMaster = TableInfo.read(connection, "EventMaster");
        if (!_infoEventMaster.equals(_existingEventMaster)) {
          return new RoomOpenDelegate.ValidationResult(false, "EventMaster(com.welvetro.access.model.epg.ChannelEvent).\n"
                  + " Expected:\n" + _infoEventMaster + "\n"
                  + " Found:\n" + _existingEventMaster);
        }
        final Map<String, TableInfo.Column> _columnsStreamMaster = new HashMap<String, TableInfo.Column>(10);
        _columnsStreamMaster.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("channel_id", new TableInfo.Column("channel_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("generationId", new TableInfo.Column("generationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("stream_source_id", new TableInfo.Column("stream_source_id", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("stream_format", new TableInfo.Column("stream_format", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("stream_mode", new TableInfo.Column("stream_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("encryption_url", new TableInfo.Column("encryption_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("drm_platform", new TableInfo.Column("drm_platform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("stream_url", new TableInfo.Column("stream_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStreamMaster.put("encryption", new TableInfo.Column("encryption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysStreamMaster = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesStreamMaster = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStreamMaster = new TableInfo("StreamMaster", _columnsStreamMaster, _foreignKeysStreamMaster, _indicesStreamMaster);
        final TableInfo _existingStreamMaster = TableInfo.read(connection, "StreamMaster");
        if (!_infoStreamMaster.equals(_existingStreamMaster)) {
          return new RoomOpenDelegate.ValidationResult(false, "StreamMaster(com.welvetro.access.model.epg.StreamDataModel).\n"
                  + " Expected:\n" + _infoStreamMaster + "\n"
                  + " Found:\n" + _existingStreamMaster);
        }
        final Map<String, TableInfo.Column> _columnsEpgGenerations = new HashMap<String, TableInfo.Column>(3);
        _columnsEpgGenerations.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgGenerations.put("generation_state", new TableInfo.Column("generation_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgGenerations.put("generation_value", new TableInfo.Column("generation_value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysEpgGenerations = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesEpgGenerations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEpgGenerations = new TableInfo("epg_generations", _columnsEpgGenerations, _foreignKeysEpgGenerations, _indicesEpgGenerations);
        final TableInfo _existingEpgGenerations = TableInfo.read(connection, "epg_generations");
        if (!_infoEpgGenerations.equals(_existingEpgGenerations)) {
          return new RoomOpenDelegate.ValidationResult(false, "epg_generations(com.welvetro.access.database.EPGGenerations).\n"
                  + " Expected:\n" + _infoEpgGenerations + "\n"
                  + " Found:\n" + _existingEpgGenerations);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ChannelMaster","EventMaster","StreamMaster","epg_generations");
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, "ChannelMaster", "EventMaster", "StreamMaster", "epg_generations");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DbChannelMethods.class, DbChannelMethods_Impl.getRequiredConverters());
    _typeConvertersMap.put(DbEventMethods.class, DbEventMethods_Impl.getRequiredConverters());
    _typeConvertersMap.put(DbStreamMethods.class, DbStreamMethods_Impl.getRequiredConverters());
    _typeConvertersMap.put(EPGGenerationsDao.class, EPGGenerationsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DbChannelMethods dbChannelMethods() {
    if (_dbChannelMethods != null) {
      return _dbChannelMethods;
    } else {
      synchronized(this) {
        if(_dbChannelMethods == null) {
          _dbChannelMethods = new DbChannelMethods_Impl(this);
        }
        return _dbChannelMethods;
      }
    }
  }

  @Override
  public DbEventMethods dbEventMethods() {
    if (_dbEventMethods != null) {
      return _dbEventMethods;
    } else {
      synchronized(this) {
        if(_dbEventMethods == null) {
          _dbEventMethods = new DbEventMethods_Impl(this);
        }
        return _dbEventMethods;
      }
    }
  }

  @Override
  public DbStreamMethods dbStreamMethods() {
    if (_dbStreamMethods != null) {
      return _dbStreamMethods;
    } else {
      synchronized(this) {
        if(_dbStreamMethods == null) {
          _dbStreamMethods = new DbStreamMethods_Impl(this);
        }
        return _dbStreamMethods;
      }
    }
  }

  @Override
  public EPGGenerationsDao dbEPGGenerationsMethods() {
    if (_ePGGenerationsDao != null) {
      return _ePGGenerationsDao;
    } else {
      synchronized(this) {
        if(_ePGGenerationsDao == null) {
          _ePGGenerationsDao = new EPGGenerationsDao_Impl(this);
        }
        return _ePGGenerationsDao;
      }
    }
  }
}
