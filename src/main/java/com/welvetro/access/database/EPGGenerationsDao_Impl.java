/*
 * Implements EPGGenerationsDao over a RoomDatabase for the `epg_generations` table, whose rows
 * hold an id, a state string and a numeric generation value. The two write adapters are built once
 * in the constructor and reused by insert and updateValue. Every method runs its work through
 * DBUtil.performBlocking on the shared database: writes pass (false, true) and reads pass (true,
 * false). Each read prepares a statement, steps it and closes it in a finally block. The three
 * single-value lookups differ only in the state they match ('active', 'downloading', 'deactive');
 * getAllValue maps every row and deleteData empties the table.
 */
package com.welvetro.access.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class EPGGenerationsDao_Impl implements EPGGenerationsDao {
  /**
   * Shared by every method; each call opens its own connection scope through performBlocking, so
   * no statement outlives a method call.
   */
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EPGGenerations> __insertAdapterOfEPGGenerations;

  private final EntityDeleteOrUpdateAdapter<EPGGenerations> __updateAdapterOfEPGGenerations;

  public EPGGenerationsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEPGGenerations = new EntityInsertAdapter<EPGGenerations>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity whose id is still 0 is written with
        // a NULL key, while a nonzero id such as 5 is written as 5 and, through OR REPLACE,
        // overwrites any existing row 5.
        return "INSERT OR REPLACE INTO `epg_generations` (`_id`,`generation_state`,`generation_value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EPGGenerations entity) {
        // Bind positions 1 to 3 follow the column order in the query above; a null state is stored
        // as SQL NULL instead of text.
        statement.bindLong(1, entity.get_id());
        if (entity.getGeneration_state() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getGeneration_state());
        }
        statement.bindLong(3, entity.getGeneration_value());
      }
    };
    this.__updateAdapterOfEPGGenerations = new EntityDeleteOrUpdateAdapter<EPGGenerations>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites every column of the row found by its current id; OR REPLACE resolves a key or
        // constraint clash by replacing the clashing row.
        return "UPDATE OR REPLACE `epg_generations` SET `_id` = ?,`generation_state` = ?,`generation_value` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EPGGenerations entity) {
        statement.bindLong(1, entity.get_id());
        if (entity.getGeneration_state() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getGeneration_state());
        }
        statement.bindLong(3, entity.getGeneration_value());
        // The fourth parameter feeds the WHERE clause with the same id as position 1, so the row
        // keeps its key while state and value change.
        statement.bindLong(4, entity.get_id());
      }
    };
  }

  @Override
  public void insert(final EPGGenerations metadata) {
    DBUtil.performBlocking(__db, false, true, _connection -> {
      __insertAdapterOfEPGGenerations.insert(_connection, metadata);
      return null;
    });
  }

  @Override
  public void updateValue(final EPGGenerations epgGenerations) {
    DBUtil.performBlocking(__db, false, true, _connection -> {
      // If no row has this entity's id, the UPDATE matches nothing and the table stays unchanged.
      __updateAdapterOfEPGGenerations.handle(_connection, epgGenerations);
      return null;
    });
  }

  @Override
  @Nullable
  public Long getActiveValue() {
    // Returns the generation_value of one row in state 'active', or null when no row matches or
    // the stored value is NULL; with LIMIT 1 and no ORDER BY, which row wins among several is not
    // fixed by the query.
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final String _sql = "SELECT generation_value FROM epg_generations WHERE generation_state = 'active' LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when stepping or reading throws.
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Long getDownloadingValue() {
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      // Same lookup as getActiveValue, matching state 'downloading'.
      final String _sql = "SELECT generation_value FROM epg_generations WHERE generation_state = 'downloading' LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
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
  @Nullable
  public Long getDeActiveValue() {
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      // Same lookup as getActiveValue, matching state 'deactive'.
      final String _sql = "SELECT generation_value FROM epg_generations WHERE generation_state = 'deactive' LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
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
  @NonNull
  public List<EPGGenerations> getAllValue() {
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final String _sql = "SELECT * FROM epg_generations ";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name, so the column order that `SELECT *` returns does
        // not matter; a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _columnIndexOfGenerationState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generation_state");
        final int _columnIndexOfGenerationValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generation_value");
        final List<EPGGenerations> _result = new ArrayList<EPGGenerations>();
        // An empty table gives an empty list, never null.
        while (_stmt.step()) {
          final EPGGenerations _item;
          final int _tmp_id;
          // The key is read as a long and narrowed to int to fit the entity constructor.
          _tmp_id = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpGeneration_state;
          if (_stmt.isNull(_columnIndexOfGenerationState)) {
            _tmpGeneration_state = null;
          } else {
            _tmpGeneration_state = _stmt.getText(_columnIndexOfGenerationState);
          }
          final long _tmpGeneration_value;
          _tmpGeneration_value = _stmt.getLong(_columnIndexOfGenerationValue);
          _item = new EPGGenerations(_tmp_id,_tmpGeneration_state,_tmpGeneration_value);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteData() {
    // Runs as a read-write transaction; a single step executes the DELETE, which removes every
    // row.
    DBUtil.performBlocking(__db, false, true, _connection -> {
      final String _sql = "DELETE FROM epg_generations";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @SuppressWarnings("unchecked")
  public static @NonNull List<Class<?>> getRequiredConverters() {
    // The table uses only plain text and integer columns, so no type converters are required.
    return Collections.emptyList();
  }
}
