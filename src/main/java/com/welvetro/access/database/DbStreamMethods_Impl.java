/*
 * Stores and queries stream rows in the StreamMaster table, each tied to a channel and a
 * generation number. Writes go through two adapters built once in the constructor: an INSERT OR
 * REPLACE adapter for lists and an UPDATE OR REPLACE adapter for varargs. Reads run parameterised
 * SELECTs and map at most the first matching row to a StreamDataModel, returning null when nothing
 * matches. Deletes clear the table, one channel's rows for a generation, or every generation at or
 * below a bound except the active one. Every call runs through DBUtil.performBlocking: reads as
 * read-only without a transaction, writes as non-read-only inside a transaction.
 */
package com.welvetro.access.database;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.welvetro.access.model.epg.StreamDataModel;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DbStreamMethods_Impl implements DbStreamMethods {
  // Database every operation runs against; each method passes it to DBUtil.performBlocking rather
  // than holding a connection itself.
  private final RoomDatabase __db;

  // Shared by every addData call; createQuery and bind below must list the same ten columns in the
  // same order.
  private final EntityInsertAdapter<StreamDataModel> __insertAdapterOfStreamDataModel;

  // Shared by every updateData call; its bind fills ten SET values plus the WHERE key, eleven
  // parameters in all.
  private final EntityDeleteOrUpdateAdapter<StreamDataModel> __updateAdapterOfStreamDataModel;

  public DbStreamMethods_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfStreamDataModel = new EntityInsertAdapter<StreamDataModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) sends an id of 0 to the database as NULL instead of 0, so get_id()=0 stores
        // NULL into _id while get_id()=7 stores 7; OR REPLACE deletes any existing row that
        // clashes on a unique constraint and writes this one in its place.
        return "INSERT OR REPLACE INTO `StreamMaster` (`_id`,`channel_id`,`generationId`,`stream_source_id`,`stream_format`,`stream_mode`,`encryption_url`,`drm_platform`,`stream_url`,`encryption`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final StreamDataModel entity) {
        // Parameters 1 to 4 are numeric fields bound as longs; positions 1 to 10 follow the column
        // list in createQuery, so reordering one without the other writes values into the wrong
        // columns.
        statement.bindLong(1, entity.get_id());
        statement.bindLong(2, entity.getChannel_id());
        statement.bindLong(3, entity.getGenerationId());
        statement.bindLong(4, entity.getStream_source_id());
        // Each nullable text field is checked first because bindText needs a non-null value; a
        // null field becomes SQL NULL through bindNull.
        if (entity.getStream_format() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getStream_format());
        }
        if (entity.getStream_mode() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getStream_mode());
        }
        if (entity.getEncryption_url() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEncryption_url());
        }
        if (entity.getDrm_platform() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getDrm_platform());
        }
        if (entity.getStream_url() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getStream_url());
        }
        if (entity.getEncryption() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getEncryption());
        }
      }
    };
    this.__updateAdapterOfStreamDataModel = new EntityDeleteOrUpdateAdapter<StreamDataModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means that if the new values clash with another row's unique constraint, that
        // other row is removed so this update can go through.
        return "UPDATE OR REPLACE `StreamMaster` SET `_id` = ?,`channel_id` = ?,`generationId` = ?,`stream_source_id` = ?,`stream_format` = ?,`stream_mode` = ?,`encryption_url` = ?,`drm_platform` = ?,`stream_url` = ?,`encryption` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final StreamDataModel entity) {
        // Same ten bindings and order as the insert adapter, so both adapters write identical
        // column values for a given entity.
        statement.bindLong(1, entity.get_id());
        statement.bindLong(2, entity.getChannel_id());
        statement.bindLong(3, entity.getGenerationId());
        statement.bindLong(4, entity.getStream_source_id());
        if (entity.getStream_format() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getStream_format());
        }
        if (entity.getStream_mode() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getStream_mode());
        }
        if (entity.getEncryption_url() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEncryption_url());
        }
        if (entity.getDrm_platform() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getDrm_platform());
        }
        if (entity.getStream_url() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getStream_url());
        }
        if (entity.getEncryption() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getEncryption());
        }
        // Parameter 11 is the WHERE key and reuses get_id(), the same value as SET position 1, so
        // the row's id never changes through this update; an entity whose id matches no row
        // updates nothing.
        statement.bindLong(11, entity.get_id());
      }
    };
  }

  @Override
  public void addData(final List<StreamDataModel> data) {
    // Runs inside one transaction, so if inserting any element throws, none of the list is kept.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfStreamDataModel.insert(_connection, data);
      return null;
    });
  }

  @Override
  public void updateData(final StreamDataModel... data) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // handleMultiple runs the update statement once for each element of the varargs array within
      // this single transaction.
      __updateAdapterOfStreamDataModel.handleMultiple(_connection, data);
      return null;
    });
  }

  @Override
  public StreamDataModel getHLS_LIVE_Stream(final int channelId, final long generationId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // upper() on the stored values makes the match case-insensitive, so rows holding
      // 'hls'/'live' or 'Hls'/'Live' also match. There is no ORDER BY and only one step is taken,
      // so when several rows match, the single row returned is whichever SQLite yields first.
      final String _sql = "SELECT * FROM streammaster  where channel_id=? AND upper(stream_format) = 'HLS' AND upper(stream_mode)='LIVE' AND generationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, channelId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, generationId);
        // Column positions are looked up by name, so the order of columns in SELECT * does not
        // matter; a column missing from the table makes the lookup throw.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfStreamSourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_source_id");
        final int _columnIndexOfStreamFormat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_format");
        final int _columnIndexOfStreamMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_mode");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_url");
        final int _columnIndexOfEncryption = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption");
        final StreamDataModel _result;
        // One step reads only the first row; false means no match and the method returns null.
        if (_stmt.step()) {
          final int _tmpChannel_id;
          // Integer columns are read as long and narrowed to int; a stored value outside int range
          // wraps instead of failing.
          _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          // channel_id goes through the constructor, while every other column is applied
          // afterwards through its setter.
          _result = new StreamDataModel(_tmpChannel_id);
          final int _tmp_id;
          _tmp_id = (int) (_stmt.getLong(_columnIndexOfId));
          _result.set_id(_tmp_id);
          final long _tmpGenerationId;
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId);
          _result.setGenerationId(_tmpGenerationId);
          final int _tmpStream_source_id;
          _tmpStream_source_id = (int) (_stmt.getLong(_columnIndexOfStreamSourceId));
          _result.setStream_source_id(_tmpStream_source_id);
          final String _tmpStream_format;
          // Checked before getText so that a SQL NULL becomes a Java null in the model rather than
          // being read as text.
          if (_stmt.isNull(_columnIndexOfStreamFormat)) {
            _tmpStream_format = null;
          } else {
            _tmpStream_format = _stmt.getText(_columnIndexOfStreamFormat);
          }
          _result.setStream_format(_tmpStream_format);
          final String _tmpStream_mode;
          if (_stmt.isNull(_columnIndexOfStreamMode)) {
            _tmpStream_mode = null;
          } else {
            _tmpStream_mode = _stmt.getText(_columnIndexOfStreamMode);
          }
          _result.setStream_mode(_tmpStream_mode);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _result.setEncryption_url(_tmpEncryption_url);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _result.setDrm_platform(_tmpDrm_platform);
          final String _tmpStream_url;
          if (_stmt.isNull(_columnIndexOfStreamUrl)) {
            _tmpStream_url = null;
          } else {
            _tmpStream_url = _stmt.getText(_columnIndexOfStreamUrl);
          }
          _result.setStream_url(_tmpStream_url);
          final String _tmpEncryption;
          if (_stmt.isNull(_columnIndexOfEncryption)) {
            _tmpEncryption = null;
          } else {
            _tmpEncryption = _stmt.getText(_columnIndexOfEncryption);
          }
          _result.setEncryption(_tmpEncryption);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when binding or mapping throws.
        _stmt.close();
      }
    });
  }

  @Override
  public StreamDataModel getDASH_LIVE_Stream(final int channelId, final long generationId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Same lookup and mapping as the HLS query, but it requires a stream_format of 'MPEG' (any
      // case) instead of 'HLS'.
      final String _sql = "SELECT * FROM streammaster  where channel_id=? AND upper(stream_format) = 'MPEG' AND upper(stream_mode)='LIVE' AND generationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, channelId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, generationId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfStreamSourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_source_id");
        final int _columnIndexOfStreamFormat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_format");
        final int _columnIndexOfStreamMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_mode");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_url");
        final int _columnIndexOfEncryption = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption");
        final StreamDataModel _result;
        if (_stmt.step()) {
          final int _tmpChannel_id;
          _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          _result = new StreamDataModel(_tmpChannel_id);
          final int _tmp_id;
          _tmp_id = (int) (_stmt.getLong(_columnIndexOfId));
          _result.set_id(_tmp_id);
          final long _tmpGenerationId;
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId);
          _result.setGenerationId(_tmpGenerationId);
          final int _tmpStream_source_id;
          _tmpStream_source_id = (int) (_stmt.getLong(_columnIndexOfStreamSourceId));
          _result.setStream_source_id(_tmpStream_source_id);
          final String _tmpStream_format;
          if (_stmt.isNull(_columnIndexOfStreamFormat)) {
            _tmpStream_format = null;
          } else {
            _tmpStream_format = _stmt.getText(_columnIndexOfStreamFormat);
          }
          _result.setStream_format(_tmpStream_format);
          final String _tmpStream_mode;
          if (_stmt.isNull(_columnIndexOfStreamMode)) {
            _tmpStream_mode = null;
          } else {
            _tmpStream_mode = _stmt.getText(_columnIndexOfStreamMode);
          }
          _result.setStream_mode(_tmpStream_mode);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _result.setEncryption_url(_tmpEncryption_url);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _result.setDrm_platform(_tmpDrm_platform);
          final String _tmpStream_url;
          if (_stmt.isNull(_columnIndexOfStreamUrl)) {
            _tmpStream_url = null;
          } else {
            _tmpStream_url = _stmt.getText(_columnIndexOfStreamUrl);
          }
          _result.setStream_url(_tmpStream_url);
          final String _tmpEncryption;
          if (_stmt.isNull(_columnIndexOfEncryption)) {
            _tmpEncryption = null;
          } else {
            _tmpEncryption = _stmt.getText(_columnIndexOfEncryption);
          }
          _result.setEncryption(_tmpEncryption);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public StreamDataModel getLIVE_Stream(final int channelId, final long generationId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // No format filter here: any row with LIVE mode for this channel and generation can be
      // returned, whether its format is HLS, MPEG or anything else.
      final String _sql = "SELECT * FROM streammaster  where channel_id=? AND upper(stream_mode)='LIVE' AND generationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, channelId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, generationId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generationId");
        final int _columnIndexOfStreamSourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_source_id");
        final int _columnIndexOfStreamFormat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_format");
        final int _columnIndexOfStreamMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_mode");
        final int _columnIndexOfEncryptionUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption_url");
        final int _columnIndexOfDrmPlatform = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drm_platform");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stream_url");
        final int _columnIndexOfEncryption = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryption");
        final StreamDataModel _result;
        if (_stmt.step()) {
          final int _tmpChannel_id;
          _tmpChannel_id = (int) (_stmt.getLong(_columnIndexOfChannelId));
          _result = new StreamDataModel(_tmpChannel_id);
          final int _tmp_id;
          _tmp_id = (int) (_stmt.getLong(_columnIndexOfId));
          _result.set_id(_tmp_id);
          final long _tmpGenerationId;
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId);
          _result.setGenerationId(_tmpGenerationId);
          final int _tmpStream_source_id;
          _tmpStream_source_id = (int) (_stmt.getLong(_columnIndexOfStreamSourceId));
          _result.setStream_source_id(_tmpStream_source_id);
          final String _tmpStream_format;
          if (_stmt.isNull(_columnIndexOfStreamFormat)) {
            _tmpStream_format = null;
          } else {
            _tmpStream_format = _stmt.getText(_columnIndexOfStreamFormat);
          }
          _result.setStream_format(_tmpStream_format);
          final String _tmpStream_mode;
          if (_stmt.isNull(_columnIndexOfStreamMode)) {
            _tmpStream_mode = null;
          } else {
            _tmpStream_mode = _stmt.getText(_columnIndexOfStreamMode);
          }
          _result.setStream_mode(_tmpStream_mode);
          final String _tmpEncryption_url;
          if (_stmt.isNull(_columnIndexOfEncryptionUrl)) {
            _tmpEncryption_url = null;
          } else {
            _tmpEncryption_url = _stmt.getText(_columnIndexOfEncryptionUrl);
          }
          _result.setEncryption_url(_tmpEncryption_url);
          final String _tmpDrm_platform;
          if (_stmt.isNull(_columnIndexOfDrmPlatform)) {
            _tmpDrm_platform = null;
          } else {
            _tmpDrm_platform = _stmt.getText(_columnIndexOfDrmPlatform);
          }
          _result.setDrm_platform(_tmpDrm_platform);
          final String _tmpStream_url;
          if (_stmt.isNull(_columnIndexOfStreamUrl)) {
            _tmpStream_url = null;
          } else {
            _tmpStream_url = _stmt.getText(_columnIndexOfStreamUrl);
          }
          _result.setStream_url(_tmpStream_url);
          final String _tmpEncryption;
          if (_stmt.isNull(_columnIndexOfEncryption)) {
            _tmpEncryption = null;
          } else {
            _tmpEncryption = _stmt.getText(_columnIndexOfEncryption);
          }
          _result.setEncryption(_tmpEncryption);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int isAlreadyInserted(final int channelId, final String streamMode,
      final String streamFormat, final long generationId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Only the stored side is upper-cased, so the caller must pass upper-case arguments;
      // streamMode "live" counts 0 even when a row holds 'LIVE'.
      final String _sql = "SELECT count(*) FROM streammaster where channel_id=? AND upper(stream_mode)=? AND upper(stream_format) = ? AND generationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, channelId);
        _argIndex = 2;
        // A null argument binds SQL NULL, and a comparison with NULL is never true, so the count
        // is then 0.
        if (streamMode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, streamMode);
        }
        _argIndex = 3;
        if (streamFormat == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, streamFormat);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, generationId);
        final int _result;
        if (_stmt.step()) {
          // count(*) always yields exactly one row, so the else branch returning 0 is only a
          // fallback.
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

  @Override
  public void deleteData() {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Removes every row regardless of channel or generation.
      final String _sql = "DELETE FROM streammaster";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteData(final int channelId, final long generationId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Removes only rows matching both the channel and the generation; other generations of the
      // same channel stay.
      final String _sql = "DELETE FROM streammaster where channel_id=? AND generationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, channelId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, generationId);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteData(final long generationId, final long activeGenerationId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Deletes each generation up to the bound except the active one; with generationId=5 and
      // activeGenerationId=3, rows of generations 1, 2, 4 and 5 go, while 3 and anything above 5
      // remain.
      final String _sql = "DELETE FROM streammaster where generationId<=? AND generationId != ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, generationId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, activeGenerationId);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empty because every column maps directly to a long or text value, so no type converters are
  // needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
