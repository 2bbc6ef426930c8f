/*
 * Maps rows of the ChannelMaster table to ChannelDataModel objects and back, as the implementation
 * of DbChannelMethods. Each instance method runs its work through DBUtil.performBlocking on the
 * single RoomDatabase kept in __db: writes take a writable connection inside a transaction, and
 * reads take a read-only connection with no transaction. Inserts and updates go through two
 * adapters built once in the constructor, which bind an entity's thirteen fields in the table's
 * column order. Queries bind their arguments, look up column positions by name, then rebuild
 * objects field by field, turning SQL NULL into Java null. Rows are grouped by generationId: each
 * query is scoped to one generation, and deleteData(long, long) prunes older generations while
 * sparing the active one.
 */
package com.welvetro.access.database;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.welvetro.access.model.epg.ChannelDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DbChannelMethods_Impl implements DbChannelMethods {
  // Database that every instance method borrows a connection from through DBUtil.performBlocking.
  // It is set once in the constructor and shared by the adapter-based writes and by the queries,
  // so all of them see the same tables and transactions.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement text and its binding logic. It is built once per DAO
  // instance and reused by both addData overloads, so changing the column list here changes what
  // every insert writes.
  private final EntityInsertAdapter<ChannelDataModel> __insertAdapterOfChannelDataModel;

  // Holds the UPDATE OR REPLACE statement and its binding. Both updateData overloads use it, and
  // its WHERE clause locates rows by channel_id together with generationId.
  private final EntityDeleteOrUpdateAdapter<ChannelDataModel> __updateAdapterOfChannelDataModel;

  // Builds both adapters up front, so the SQL text and the binding code are fixed for the life of
  // this object and are not rebuilt on each write.
  public DbChannelMethods_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChannelDataModel = new EntityInsertAdapter<ChannelDataModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means an incoming row that clashes with an existing row on a primary key or
        // unique constraint deletes that row first, so adding a channel twice overwrites it
        // instead of failing. The thirteen placeholders follow the column list one for one, which
        // is the order bind must keep.
        return "INSERT OR REPLACE INTO `ChannelMaster` (`channel_number`,`channel_name`,`channel_id`,`generationId`,`epg_map_id`,`icon_url`,`playback_url`,`subscribed`,`pin_protected`,`favorite`,`catchup_mode`,`drm_platform`,`encryption_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 13 in the column order of createQuery. Each nullable getter is
      // tested first, so a null field is stored as SQL NULL instead of being unboxed, which would
      // throw a NullPointerException. Integer fields go through bindLong and String fields through
      // bindText.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChannelDataModel entity) {
        if (entity.getChannel_number() == null) {
          statement.bindNull(1);
        } else {
          // The Integer is unboxed and widened to long for binding; a channel number of 105 is
          // stored as the integer 105.
          statement.bindLong(1, entity.getChannel_number());
        }
        if (entity.getChannel_name() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getChannel_name());
        }
        if (entity.getChannel_id() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getChannel_id());
        }
        // generationId is read straight from a primitive long field, so it has no null branch and
        // is bound as a number on every insert. This value is what the queries below filter on.
        statement.bindLong(4, entity.generationId);
        if (entity.getEpg_map_id() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getEpg_map_id());
        }
        if (entity.getIcon_url() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getIcon_url());
        }
        if (entity.getPlayback_url() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPlayback_url());
        }
        if (entity.getSubscribed() == null) {
          statement.bindNull(8);
        } else {
          // subscribed is stored as text, not as a boolean. The queries below compare it with the
          // literal 'true', so whatever text a caller sets here decides whether the channel shows
          // up in the subscribed lists.
          statement.bindText(8, entity.getSubscribed());
        }
        if (entity.getPinProtected() == null) {
          statement.bindNull(9);
        } else {
          // Pin protection is stored as text like the other flag columns; nothing in this class
          // filters on it, so it is only carried through to the model.
          statement.bindText(9, entity.getPinProtected());
        }
        if (entity.getFavorite() == null) {
          statement.bindNull(10);
        } else {
          // favorite is text too, and getFavoriteChannels selects rows where it equals 'true'.
          statement.bindText(10, entity.getFavorite());
        }
        if (entity.getCatchup_mode() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getCatchup_mode());
        }
        if (entity.getDrm_platform() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getDrm_platform());
        }
        if (entity.getEncryption_url() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getEncryption_url());
        }
      }
    };
    // Update adapter: the same thirteen columns as the insert, plus two extra placeholders that
    // pick which row to change.
    this.__updateAdapterOfChannelDataModel = new EntityDeleteOrUpdateAdapter<ChannelDataModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites all thirteen columns of the row whose channel_id and generationId equal
        // placeholders 14 and 15. OR REPLACE means that if the new values collide with another
        // row's unique or primary key, that other row is removed instead of the statement
        // aborting.
        return "UPDATE OR REPLACE `ChannelMaster` SET `channel_number` = ?,`channel_name` = ?,`channel_id` = ?,`generationId` = ?,`epg_map_id` = ?,`icon_url` = ?,`playback_url` = ?,`subscribed` = ?,`pin_protected` = ?,`favorite` = ?,`catchup_mode` = ?,`drm_platform` = ?,`encryption_url` = ? WHERE `channel_id` = ? AND `generationId` = ?";
      }

      // Binds the SET values at 1 to 13 exactly as the insert adapter does, then the entity's
      // channel_id and generationId again at 14 and 15 for the WHERE clause. Because the same
      // values feed SET and WHERE, this update cannot move a row to another id or generation; it
      // only refreshes the other columns.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChannelDataModel entity) {
        if (entity.getChannel_number() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getChannel_number());
        }
        if (entity.getChannel_name() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getChannel_name());
        }
        if (entity.getChannel_id() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getChannel_id());
        }
        statement.bindLong(4, entity.generationId);
        if (entity.getEpg_map_id() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getEpg_map_id());
        }
        if (entity.getIcon_url() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getIcon_url());
        }
        if (entity.getPlayback_url() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPlayback_url());
        }
        if (entity.getSubscribed() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getSubscribed());
        }
        if (entity.getPinProtected() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPinProtected());
        }
        if (entity.getFavorite() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getFavorite());
        }
        if (entity.getCatchup_mode() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getCatchup_mode());
        }
        if (entity.getDrm_platform() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getDrm_platform());
        }
        if (entity.getEncryption_url() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getEncryption_url());
        }
        // A null channel id binds NULL here, and channel_id = NULL is never true in SQL, so an
        // entity without an id matches no row and is left unwritten.
        if (entity.getChannel_id() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getChannel_id());
        }
        // Second WHERE key: the update only touches the copy of the channel in the entity's own
        // generation, leaving rows with the same id in other generations unchanged.
        statement.bindLong(15, entity.generationId);
      }
    };
  }

  // Inserts the given channels through the insert adapter. The lambda returns null because
  // performBlocking expects a result even when the operation has none.
  @Override
  public void addData(final ChannelDataModel... data) {
    // false asks for a writable connection and true runs the block in a transaction, so if one
    // insert in the batch throws, the rows already written in this call are rolled back with it.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfChannelDataModel.insert(_connection, data);
      return null;
    });
  }

  // List form of addData with the same transaction behaviour; an empty list opens the transaction
  // and writes nothing.
  @Override
  public void addData(final List<ChannelDataModel> data) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfChannelDataModel.insert(_connection, data);
      return null;
    });
  }

  // Updates each given channel, matched by its channel_id and generationId, inside one
  // transaction. handleMultiple runs the update once per entity and the affected-row count it
  // returns is dropped, so a channel with no matching row is skipped without any signal to the
  // caller.
  @Override
  public void updateData(final ChannelDataModel... data) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfChannelDataModel.handleMultiple(_connection, data);
      return null;
    });
  }

  // List form of updateData; the entities are handled in the list's order within one transaction.
  @Override
  public void updateData(final List<ChannelDataModel> data) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfChannelDataModel.handleMultiple(_connection, data);
      return null;
    });
  }

  // Returns the subscribed channels of one generation ordered by channel number. The flags ask for
  // a read-only connection without a transaction, and a generation with no matching rows gives an
  // empty list, not null.
  @Override
  public List<ChannelDataModel> getChannels(final long generationId) {
    // The lower-case channelmaster still names the ChannelMaster table, since SQLite table names
    // are case-insensitive. In ascending order SQLite places NULL before every other value, so
    // channels without a number come first.
    final String _sql = "SELECT * FROM channelmaster where subscribed='true' AND generationId=? order by channel_number asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The statement is prepared before the try block, so if preparing fails there is nothing to
      // close; once prepared, the finally block releases it.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The only placeholder is the generation; rows stored with any other generationId are
        // excluded.
        _stmt.bindLong(_argIndex, generationId);
        // Column positions are looked up by name once per call, before stepping, so the mapping
        // stays correct whatever order SELECT * returns the columns in. A column missing from the
        // table makes getColumnIndexOrThrow throw before any row is read.
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final List<ChannelDataModel> _result = new ArrayList<ChannelDataModel>();
        // step moves to the next row and returns false after the last one, so the loop builds one
        // new ChannelDataModel per matching row, in the order the query produced.
        while (_stmt.step()) {
          final ChannelDataModel _item;
          _item = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            // SQLite integers come back as long and the (int) cast keeps only the low 32 bits; a
            // stored 4294967401 would be read as 105.
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _item.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          // isNull is checked before getText so that a NULL name stays null in the model instead
          // of being read as text.
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _item.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _item.setChannel_id(_tmpChannel_id);
          // generationId is read without a null check, matching the primitive field it fills.
          _item.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _item.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _item.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _item.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _item.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _item.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _item.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _item.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _item.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _item.setEncryption_url(_tmpEncryption_url);
          _result.add(_item);
        }
        // The list is filled completely before being returned, so no database state is held by the
        // caller afterwards.
        return _result;
      } finally {
        // Closing in finally releases the statement whether mapping completes or a column lookup
        // or read throws midway.
        _stmt.close();
      }
    });
  }

  // Counts the rows getChannels would return for the same generation, using the same
  // subscribed='true' filter.
  @Override
  public int getChannelsCount(final long generationId) {
    // count(*) without GROUP BY yields exactly one row even when nothing matches, so the ORDER BY
    // clause does not change the result.
    final String _sql = "SELECT count(*) FROM channelmaster where subscribed='true' and generationId=? order by channel_number asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        final int _result;
        // Falls back to 0 if no row comes back; with this query the single row already holds 0
        // when no channel matches.
        if (_stmt.step()) {
          // Column 0 is the count itself, narrowed from long to int.
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every channel of one generation ordered by channel number, with no subscribed filter,
  // so unsubscribed channels are included.
  @Override
  public List<ChannelDataModel> getAllChannels(final long generationId) {
    // Same ordering as getChannels, so NULL channel numbers come first here as well.
    final String _sql = "SELECT * FROM channelmaster where generationId=? order by channel_number asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        // Name-based column lookup, as in the other full-row queries; the read below depends on
        // these indices.
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final List<ChannelDataModel> _result = new ArrayList<ChannelDataModel>();
        // One model per row; each column is copied with its own null check.
        while (_stmt.step()) {
          final ChannelDataModel _item;
          _item = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _item.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _item.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _item.setChannel_id(_tmpChannel_id);
          // Keeps the row's generation on the model, which updateData later uses to find the same
          // row again.
          _item.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _item.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _item.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _item.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _item.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _item.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _item.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _item.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _item.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _item.setEncryption_url(_tmpEncryption_url);
          _result.add(_item);
        }
        // An empty list means the generation holds no channels at all.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns only the channel numbers of the subscribed channels in one generation, in ascending
  // order.
  @Override
  public List<Integer> getChannelList(final long generationId) {
    // Selecting a single column means the value always sits at index 0, so no name lookup is
    // needed.
    final String _sql = "SELECT channel_number FROM channelmaster where subscribed='true' AND generationId=? order by channel_number asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        final List<Integer> _result = new ArrayList<Integer>();
        while (_stmt.step()) {
          final Integer _item;
          // A NULL channel number is kept as a null element, so the returned list may contain
          // nulls; a caller that unboxes them to int would throw.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            // Narrowed to int like the other integer columns.
            _item = (int) (_stmt.getLong(0));
          }
          _result.add(_item);
        }
        // The list's order matches the query's ascending channel_number order.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns subscribed channels of one generation sorted by channel name ascending, using the
  // column's text comparison in SQLite; channels whose name is NULL come first.
  @Override
  public List<ChannelDataModel> getAscChannels(final long generationId) {
    // Same filter as getChannels; only the ORDER BY column differs.
    final String _sql = "SELECT * FROM channelmaster  where subscribed='true' AND generationId=? order by channel_name asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        // Column lookup by name, done before stepping so a mismatch fails early.
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final List<ChannelDataModel> _result = new ArrayList<ChannelDataModel>();
        // Rows arrive already sorted by name, and the list keeps that order.
        while (_stmt.step()) {
          final ChannelDataModel _item;
          _item = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _item.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _item.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _item.setChannel_id(_tmpChannel_id);
          _item.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _item.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _item.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _item.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _item.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _item.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _item.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _item.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _item.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _item.setEncryption_url(_tmpEncryption_url);
          _result.add(_item);
        }
        // Empty when the generation has no subscribed channels.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns subscribed channels of one generation sorted by channel name descending; in descending
  // order SQLite places NULL names last.
  @Override
  public List<ChannelDataModel> getDescChannels(final long generationId) {
    // Mirror of getAscChannels with desc in place of asc.
    final String _sql = "SELECT * FROM channelmaster  where subscribed='true' AND generationId=? order by channel_name desc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        // Column positions resolved once for the whole result set.
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final List<ChannelDataModel> _result = new ArrayList<ChannelDataModel>();
        // Each step yields one channel in descending name order.
        while (_stmt.step()) {
          final ChannelDataModel _item;
          _item = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _item.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _item.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _item.setChannel_id(_tmpChannel_id);
          _item.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _item.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _item.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _item.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _item.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _item.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _item.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _item.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _item.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _item.setEncryption_url(_tmpEncryption_url);
          _result.add(_item);
        }
        // The caller receives the rows in descending name order.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the channels marked favourite in one generation, ordered by channel number. It filters
  // on favorite only, so a favourite that is not subscribed is still returned.
  @Override
  public List<ChannelDataModel> getFavoriteChannels(final long generationId) {
    // The comparison is against the text 'true', matching how the favourite flag is stored as a
    // string.
    final String _sql = "SELECT * FROM channelmaster  where favorite='true' AND generationId=?  order by channel_number asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        // Column lookup by name, as in the other full-row queries.
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final List<ChannelDataModel> _result = new ArrayList<ChannelDataModel>();
        // One model per favourite row.
        while (_stmt.step()) {
          final ChannelDataModel _item;
          _item = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _item.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _item.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _item.setChannel_id(_tmpChannel_id);
          _item.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _item.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _item.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _item.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _item.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _item.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _item.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _item.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _item.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _item.setEncryption_url(_tmpEncryption_url);
          _result.add(_item);
        }
        // Empty when no channel in the generation has favorite set to 'true'.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns subscribed channels of one generation ordered by channel number; its filter and order
  // are the same as getChannels, so both return the same rows for the same generation.
  @Override
  public List<ChannelDataModel> getSubscribedChannels(final long generationId) {
    // Same WHERE and ORDER BY as getChannels and getChannelList.
    final String _sql = "SELECT * FROM channelmaster  where subscribed='true' AND generationId=? order by channel_number asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        // Column positions resolved before the first step.
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final List<ChannelDataModel> _result = new ArrayList<ChannelDataModel>();
        // One model per subscribed row.
        while (_stmt.step()) {
          final ChannelDataModel _item;
          _item = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _item.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _item.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _item.setChannel_id(_tmpChannel_id);
          _item.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _item.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _item.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _item.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _item.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _item.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _item.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _item.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _item.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _item.setEncryption_url(_tmpEncryption_url);
          _result.add(_item);
        }
        // Empty when nothing in the generation is subscribed.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Looks up one channel by id within one generation and returns it, or null when there is none.
  @Override
  public ChannelDataModel getChannelFromId(final int channelId, final long generationId) {
    // There is no ORDER BY or LIMIT; the method reads at most the first row it gets back.
    final String _sql = "Select * FROM channelmaster where channel_id=? AND generationId=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The int id is widened to long for binding without loss; an id of 42 binds 42.
        final long _tmp = channelId;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // The generation is placeholder 2, so the same channel id in another generation is not
        // matched.
        _stmt.bindLong(_argIndex, generationId);
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final ChannelDataModel _result;
        // Only the first row is read. If several rows shared this id and generation, which one is
        // returned would depend on SQLite's scan order, since the query sets none.
        if (_stmt.step()) {
          // The model is created only when a row exists, so a miss produces no half-filled object.
          _result = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _result.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _result.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _result.setChannel_id(_tmpChannel_id);
          _result.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _result.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _result.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _result.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _result.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _result.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _result.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _result.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _result.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _result.setEncryption_url(_tmpEncryption_url);
        } else {
          // No matching row gives null, so callers have to check the result before using it.
          _result = null;
        }
        // The single mapped model, or null from the branch above.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every channel of one generation whose epg_map_id equals the given value, ordered by
  // channel number, with no subscribed filter.
  @Override
  public List<ChannelDataModel> getLiveChannels(final String epgMapId, final long generationId) {
    final String _sql = "SELECT * FROM channelmaster where epg_map_id=? AND generationId=? order by channel_number asc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null epgMapId binds NULL, and epg_map_id = NULL is never true in SQL, so a null
        // argument returns an empty list rather than the channels with no mapping.
        if (epgMapId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, epgMapId);
        }
        // Generation is the second placeholder, after the text id.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, generationId);
        // Column positions looked up by name before any row is read.
        final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_number");
        final int _columnIndexOfChannelName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_name");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfEpgMapId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "epg_map_id");
        final int _columnIndexOfIconUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon_url");
        final int _columnIndexOfPlaybackUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_url");
        final int _columnIndexOfSubscribed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscribed");
        final int _columnIndexOfPinProtected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pin_protected");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCatchupMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catchup_mode");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final List<ChannelDataModel> _result = new ArrayList<ChannelDataModel>();
        // One model per channel that shares the given mapping id.
        while (_stmt.step()) {
          final ChannelDataModel _item;
          _item = new ChannelDataModel();
          final Integer _tmpChannel_number;
          if (_stmt.isNull(_columnIndexOfChannelNumber)) {
            _tmpChannel_number = null;
          } else {
            _tmpChannel_number = (int) (_stmt.getLong(_columnIndexOfChannelNumber));
          }
          _item.setChannel_number(_tmpChannel_number);
          final String _tmpChannel_name;
          if (_stmt.isNull(_columnIndexOfChannelName)) {
            _tmpChannel_name = null;
          } else {
            _tmpChannel_name = _stmt.getText(_columnIndexOfChannelName);
          }
          _item.setChannel_name(_tmpChannel_name);
          final Integer _tmpChannel_id;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannel_id = null;
          } else {
            _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          }
          _item.setChannel_id(_tmpChannel_id);
          _item.generationId = _stmt.getLong(_columnIndexOfGenerationId);
          final String _tmpEpg_map_id;
          if (_stmt.isNull(_columnIndexOfEpgMapId)) {
            _tmpEpg_map_id = null;
          } else {
            _tmpEpg_map_id = _stmt.getText(_columnIndexOfEpgMapId);
          }
          _item.setEpg_map_id(_tmpEpg_map_id);
          final String _tmpIcon_url;
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIcon_url = null;
          } else {
            _tmpIcon_url = _stmt.getText(_columnIndexOfIconUrl);
          }
          _item.setIcon_url(_tmpIcon_url);
          final String _tmpPlayback_url;
          if (_stmt.isNull(_columnIndexOfPlaybackUrl)) {
            _tmpPlayback_url = null;
          } else {
            _tmpPlayback_url = _stmt.getText(_columnIndexOfPlaybackUrl);
          }
          _item.setPlayback_url(_tmpPlayback_url);
          final String _tmpSubscribed;
          if (_stmt.isNull(_columnIndexOfSubscribed)) {
            _tmpSubscribed = null;
          } else {
            _tmpSubscribed = _stmt.getText(_columnIndexOfSubscribed);
          }
          _item.setSubscribed(_tmpSubscribed);
          final String _tmpPinProtected;
          if (_stmt.isNull(_columnIndexOfPinProtected)) {
            _tmpPinProtected = null;
          } else {
            _tmpPinProtected = _stmt.getText(_columnIndexOfPinProtected);
          }
          _item.setPinProtected(_tmpPinProtected);
          final String _tmpFavorite;
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmpFavorite = null;
          } else {
            _tmpFavorite = _stmt.getText(_columnIndexOfFavorite);
          }
          _item.setFavorite(_tmpFavorite);
          final String _tmpCatchup_mode;
          if (_stmt.isNull(_columnIndexOfCatchupMode)) {
            _tmpCatchup_mode = null;
          } else {
            _tmpCatchup_mode = _stmt.getText(_columnIndexOfCatchupMode);
          }
          _item.setCatchup_mode(_tmpCatchup_mode);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _item.setDrm_platform(_tmpDrm_platform);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _item.setEncryption_url(_tmpEncryption_url);
          _result.add(_item);
        }
        // Several channels can share one mapping id, so this can hold more than one entry.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every row of every generation from the table inside a write transaction.
  @Override
  public void deleteData() {
    final String _sql = "DELETE FROM channelmaster";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A DELETE returns no rows, so one step runs it and its result is not needed.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      // performBlocking needs a value, so the block returns null.
      return null;
    });
  }

  // Deletes rows whose generation is at or below generationId, except rows of activeGenerationId.
  // For example, with rows in generations 3, 4 and 5, calling deleteData(4, 3) deletes generation
  // 4 only: 3 is spared as active and 5 is above the limit.
  @Override
  public void deleteData(final long generationId, final long activeGenerationId) {
    // The != test excludes the active generation even when it is below the limit, so a call cannot
    // wipe the generation that the queries are currently reading.
    final String _sql = "DELETE FROM channelmaster where generationId<=? AND generationId != ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Placeholder 1 is the inclusive upper limit of generations to delete.
        _stmt.bindLong(_argIndex, generationId);
        _argIndex = 2;
        // Placeholder 2 is the generation that stays, whatever the limit.
        _stmt.bindLong(_argIndex, activeGenerationId);
        // Runs the DELETE inside the write transaction opened by performBlocking.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Reports that this DAO needs no type converter classes; every column maps straight to Integer,
  // long or String through the bind and get calls above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
