/*
 * Implements the DbEventMethods data-access interface on a Room database for ChannelEvent rows in
 * the EventMaster table. Writes (bulk upsert, full or generation-based delete, channel id rewrite)
 * run on a writable connection inside a transaction through DBUtil.performBlocking, while the
 * count and the caller-built queries run on a read-only connection. The insert adapter flattens
 * each entity into 19 positional parameters. The private converter rebuilds an entity from a
 * result row, looking columns up by name so that partial projections still map. Each database
 * method waits for its work to finish before returning.
 */
package com.welvetro.access.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomRawQuery;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.welvetro.access.model.epg.ChannelEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DbEventMethods_Impl implements DbEventMethods {
  /**
   * Database handle that every query and write is run against; supplies the connections given to
   * each lambda.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by both addData overloads, so the insert SQL and its
   * binding logic live in one place.
   */
  private final EntityInsertAdapter<ChannelEvent> __insertAdapterOfChannelEvent;

  public DbEventMethods_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChannelEvent = new EntityInsertAdapter<ChannelEvent>() {
      @Override
      protected String createQuery() {
        // SQLite matches table names case-insensitively, so this `EventMaster` is the same table
        // the other queries call eventmaster. OR REPLACE means a row that clashes on a unique or
        // primary key is deleted and replaced rather than failing the insert.
        return "INSERT OR REPLACE INTO `EventMaster` (`channelNumber`,`channelId`,`generationId`,`EventId`,`eid`,`title`,`description`,`shortname`,`scheduled`,`programstart`,`programend`,`duration`,`poster`,`eventStart`,`eventEnd`,`event_rating`,`year`,`eventCredits`,`eventCategory`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final ChannelEvent entity) {
        // Parameter numbers are 1-based and must follow the column order in createQuery exactly;
        // adding or moving a column means renumbering every bind after it. The four primitive
        // fields are always bound as numbers, never NULL.
        statement.bindLong(1, entity.channelNumber);
        statement.bindLong(2, entity.channelId);
        statement.bindLong(3, entity.generationId);
        statement.bindLong(4, entity.getEventId());
        // The eid column is filled from getId(); each nullable field binds SQL NULL when its
        // getter returns null, so an absent value stays NULL instead of being coerced.
        if (entity.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getDescription());
        }
        if (entity.getShortname() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getShortname());
        }
        // The nullable Boolean is stored as 1 for true, 0 for false and NULL for null, keeping
        // three states; the converter reads it back with any non-zero value as true.
        final Integer _tmp;
        if (entity.getScheduled() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getScheduled() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp);
        }
        if (entity.getProgramstart() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getProgramstart());
        }
        if (entity.getProgramend() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getProgramend());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getDuration());
        }
        if (entity.getPoster() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getPoster());
        }
        // Event start and end are bound as plain longs with no null check, so they always carry a
        // value; countEvents filters on eventEnd.
        statement.bindLong(14, entity.getEventStart());
        statement.bindLong(15, entity.getEventEnd());
        if (entity.getEventRating() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getEventRating());
        }
        if (entity.getYear() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getYear());
        }
        if (entity.getEventCredits_string() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getEventCredits_string());
        }
        if (entity.getEventCategoryString() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getEventCategoryString());
        }
      }
    };
  }

  /**
   * Inserts all given events on one write connection in a single transaction, so a failure
   * part-way leaves none of this batch applied. An empty array inserts nothing.
   */
  @Override
  public void addData(final ChannelEvent... data) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfChannelEvent.insert(_connection, data);
      return null;
    });
  }

  /**
   * List form of the upsert, with the same single-transaction behaviour as the varargs overload.
   */
  @Override
  public void addData(final List<ChannelEvent> data) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfChannelEvent.insert(_connection, data);
      return null;
    });
  }

  /**
   * Counts the events of one channel in one generation that end strictly after epgEndTime. For
   * example, with epgEndTime 1000 a row ending at 1000 is not counted but one ending at 1001 is.
   */
  @Override
  public int countEvents(final int channelId, final long epgEndTime, final long generationId) {
    final String _sql = "SELECT count(*) FROM eventmaster WHERE channelId=? and eventEnd > ? and generationId=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, channelId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, epgEndTime);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, generationId);
        final int _result;
        // count(*) always yields one row, so the 0 branch is only a guard; the long result is
        // narrowed to int.
        if (_stmt.step()) {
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

  /**
   * Removes every event row regardless of channel or generation, in a write transaction.
   */
  @Override
  public void deleteData() {
    final String _sql = "DELETE FROM eventmaster";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Removes rows whose generationId is at most generationId while sparing activeGenerationId. For
   * example, with generationId 5 and activeGenerationId 3, rows from generations 1, 2, 4 and 5 go,
   * while 3 and anything above 5 stay.
   */
  @Override
  public void deleteData(final long generationId, final long activeGenerationId) {
    final String _sql = "DELETE FROM eventmaster where generationId<=? AND generationId != ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, generationId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, activeGenerationId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Rewrites channelId on every event row with the given channelNumber; if no row matches, nothing
   * changes and no error is raised.
   */
  @Override
  public void updateData(final int channelId, final int channelNumber) {
    final String _sql = "Update eventmaster set channelId=? WHERE channelNumber=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, channelId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, channelNumber);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Runs a caller-supplied SELECT and maps every result row to a ChannelEvent, returning an empty
   * list when nothing matches.
   */
  @Override
  public List<ChannelEvent> getEventRowQuery(final SupportSQLiteQuery where) {
    // The query is copied into Room's raw form here, outside the lambda, so its SQL text and
    // argument-binding function are captured before the connection is taken.
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(where).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Applies the caller's bound arguments to the prepared statement; without this any ?
        // placeholders stay unbound.
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<ChannelEvent> _result = new ArrayList<ChannelEvent>();
        while (_stmt.step()) {
          final ChannelEvent _item;
          _item = __entityStatementConverter_comWelvetroAccessModelEpgChannelEvent(_stmt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Runs a caller-supplied SELECT and maps only its first row.
   */
  @Override
  public ChannelEvent getCurrentEvent(final SupportSQLiteQuery where) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(where).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final ChannelEvent _result;
        // Returns null when the query yields no rows; any rows after the first are ignored, so the
        // caller's ORDER BY decides which event is returned.
        if (_stmt.step()) {
          _result = __entityStatementConverter_comWelvetroAccessModelEpgChannelEvent(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Reports that this DAO uses no Room type converters; Boolean and nullable Integer are mapped
   * inline instead.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Builds one ChannelEvent from the statement's current row; callers must already have stepped
   * onto a row.
   */
  private ChannelEvent __entityStatementConverter_comWelvetroAccessModelEpgChannelEvent(
      final SQLiteStatement statement) {
    // Indexes are found by column name on every call, returning -1 for a column absent from the
    // query, so SELECT lists that omit or reorder columns still map correctly.
    final int _columnIndexOfChannelNumber = SQLiteStatementUtil.getColumnIndex(statement, "channelNumber");
    final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndex(statement, "channelId");
    final int _columnIndexOfGenerationId = SQLiteStatementUtil.getColumnIndex(statement, "generationId");
    final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndex(statement, "EventId");
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndex(statement, "eid");
    final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndex(statement, "title");
    final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndex(statement, "description");
    final int _columnIndexOfShortname = SQLiteStatementUtil.getColumnIndex(statement, "shortname");
    final int _columnIndexOfScheduled = SQLiteStatementUtil.getColumnIndex(statement, "scheduled");
    final int _columnIndexOfProgramstart = SQLiteStatementUtil.getColumnIndex(statement, "programstart");
    final int _columnIndexOfProgramend = SQLiteStatementUtil.getColumnIndex(statement, "programend");
    final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndex(statement, "duration");
    final int _columnIndexOfPoster = SQLiteStatementUtil.getColumnIndex(statement, "poster");
    final int _columnIndexOfEventStart = SQLiteStatementUtil.getColumnIndex(statement, "eventStart");
    final int _columnIndexOfEventEnd = SQLiteStatementUtil.getColumnIndex(statement, "eventEnd");
    final int _columnIndexOfEventRating = SQLiteStatementUtil.getColumnIndex(statement, "event_rating");
    final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndex(statement, "year");
    final int _columnIndexOfEventCreditsString = SQLiteStatementUtil.getColumnIndex(statement, "eventCredits");
    final int _columnIndexOfEventCategoryString = SQLiteStatementUtil.getColumnIndex(statement, "eventCategory");
    final ChannelEvent _entity;
    _entity = new ChannelEvent();
    // A field whose column is missing is not set and keeps whatever a new ChannelEvent holds.
    // Integer columns are read as long and cast to int, which keeps only the low 32 bits of
    // out-of-range values.
    if (_columnIndexOfChannelNumber != -1) {
      _entity.channelNumber = (int) (statement.getLong(_columnIndexOfChannelNumber));
    }
    if (_columnIndexOfChannelId != -1) {
      _entity.channelId = (int) (statement.getLong(_columnIndexOfChannelId));
    }
    if (_columnIndexOfGenerationId != -1) {
      _entity.generationId = statement.getLong(_columnIndexOfGenerationId);
    }
    if (_columnIndexOfEventId != -1) {
      final int _tmpEventId;
      _tmpEventId = (int) (statement.getLong(_columnIndexOfEventId));
      _entity.setEventId(_tmpEventId);
    }
    if (_columnIndexOfId != -1) {
      final String _tmpId;
      if (statement.isNull(_columnIndexOfId)) {
        _tmpId = null;
      } else {
        _tmpId = statement.getText(_columnIndexOfId);
      }
      _entity.setId(_tmpId);
    }
    if (_columnIndexOfTitle != -1) {
      final String _tmpTitle;
      if (statement.isNull(_columnIndexOfTitle)) {
        _tmpTitle = null;
      } else {
        _tmpTitle = statement.getText(_columnIndexOfTitle);
      }
      _entity.setTitle(_tmpTitle);
    }
    if (_columnIndexOfDescription != -1) {
      final String _tmpDescription;
      if (statement.isNull(_columnIndexOfDescription)) {
        _tmpDescription = null;
      } else {
        _tmpDescription = statement.getText(_columnIndexOfDescription);
      }
      _entity.setDescription(_tmpDescription);
    }
    if (_columnIndexOfShortname != -1) {
      final String _tmpShortname;
      if (statement.isNull(_columnIndexOfShortname)) {
        _tmpShortname = null;
      } else {
        _tmpShortname = statement.getText(_columnIndexOfShortname);
      }
      _entity.setShortname(_tmpShortname);
    }
    // Read in two steps: NULL becomes a null Integer and then a null Boolean; otherwise any
    // non-zero value is true, so a stored 2 reads back as true.
    if (_columnIndexOfScheduled != -1) {
      final Integer _tmp;
      if (statement.isNull(_columnIndexOfScheduled)) {
        _tmp = null;
      } else {
        _tmp = (int) (statement.getLong(_columnIndexOfScheduled));
      }
      final Boolean _tmpScheduled;
      if (_tmp == null) {
        _tmpScheduled = null;
      } else {
        _tmpScheduled = _tmp != 0;
      }
      _entity.setScheduled(_tmpScheduled);
    }
    if (_columnIndexOfProgramstart != -1) {
      final String _tmpProgramstart;
      if (statement.isNull(_columnIndexOfProgramstart)) {
        _tmpProgramstart = null;
      } else {
        _tmpProgramstart = statement.getText(_columnIndexOfProgramstart);
      }
      _entity.setProgramstart(_tmpProgramstart);
    }
    if (_columnIndexOfProgramend != -1) {
      final String _tmpProgramend;
      if (statement.isNull(_columnIndexOfProgramend)) {
        _tmpProgramend = null;
      } else {
        _tmpProgramend = statement.getText(_columnIndexOfProgramend);
      }
      _entity.setProgramend(_tmpProgramend);
    }
    if (_columnIndexOfDuration != -1) {
      final Integer _tmpDuration;
      if (statement.isNull(_columnIndexOfDuration)) {
        _tmpDuration = null;
      } else {
        _tmpDuration = (int) (statement.getLong(_columnIndexOfDuration));
      }
      _entity.setDuration(_tmpDuration);
    }
    if (_columnIndexOfPoster != -1) {
      final String _tmpPoster;
      if (statement.isNull(_columnIndexOfPoster)) {
        _tmpPoster = null;
      } else {
        _tmpPoster = statement.getText(_columnIndexOfPoster);
      }
      _entity.setPoster(_tmpPoster);
    }
    // Event start and end are read with getLong and no null check, matching how the adapter always
    // binds them.
    if (_columnIndexOfEventStart != -1) {
      final long _tmpEventStart;
      _tmpEventStart = statement.getLong(_columnIndexOfEventStart);
      _entity.setEventStart(_tmpEventStart);
    }
    if (_columnIndexOfEventEnd != -1) {
      final long _tmpEventEnd;
      _tmpEventEnd = statement.getLong(_columnIndexOfEventEnd);
      _entity.setEventEnd(_tmpEventEnd);
    }
    if (_columnIndexOfEventRating != -1) {
      final String _tmpEventRating;
      if (statement.isNull(_columnIndexOfEventRating)) {
        _tmpEventRating = null;
      } else {
        _tmpEventRating = statement.getText(_columnIndexOfEventRating);
      }
      _entity.setEventRating(_tmpEventRating);
    }
    if (_columnIndexOfYear != -1) {
      final String _tmpYear;
      if (statement.isNull(_columnIndexOfYear)) {
        _tmpYear = null;
      } else {
        _tmpYear = statement.getText(_columnIndexOfYear);
      }
      _entity.setYear(_tmpYear);
    }
    if (_columnIndexOfEventCreditsString != -1) {
      final String _tmpEventCredits_string;
      if (statement.isNull(_columnIndexOfEventCreditsString)) {
        _tmpEventCredits_string = null;
      } else {
        _tmpEventCredits_string = statement.getText(_columnIndexOfEventCreditsString);
      }
      _entity.setEventCredits_string(_tmpEventCredits_string);
    }
    if (_columnIndexOfEventCategoryString != -1) {
      final String _tmpEventCategoryString;
      if (statement.isNull(_columnIndexOfEventCategoryString)) {
        _tmpEventCategoryString = null;
      } else {
        _tmpEventCategoryString = statement.getText(_columnIndexOfEventCategoryString);
      }
      _entity.setEventCategoryString(_tmpEventCategoryString);
    }
    return _entity;
  }
}
