/*
 * Stores Trace rows in the SQLite table EVENTS_TABLE and reads them back, filtered by a track id
 * string and by the processed, attempt, isEvent and seq columns. Writes (insert, delete, update,
 * delete-all) are suspending calls. Each one hands a Callable to CoroutinesRoom.execute, which
 * runs it off the caller's coroutine inside its own explicit transaction, using the adapters and
 * shared statement built once in the constructor. Reads are blocking: each binds its arguments
 * into a pooled RoomSQLiteQuery, runs it through DBUtil.query, maps every cursor row column by
 * column into a new Trace, then closes the cursor and releases the query. Booleans are stored as
 * 1/0 integers. The id is set on each Trace after construction because it is not among the eight
 * constructor arguments used here.
 */
package com.lanvelin.mts.database.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvelin.mts.database.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements TraceDao over one RoomDatabase. The statements name the table as both EVENTS_TABLE
 * and events_table, but SQLite matches table names case-insensitively, so every method works on
 * the same table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TraceDao_Impl implements TraceDao {
  // Database that every statement, transaction and cursor in this class goes through; supplied by
  // the constructor and never replaced.
  private final RoomDatabase __db;

  // Prepared once per instance; supplies the INSERT OR REPLACE text and binds a Trace's nine
  // columns, so both insert overloads share it.
  private final EntityInsertionAdapter<Trace> __insertionAdapterOfTrace;

  // Deletes by id only; every other field of the passed Trace is ignored when building the
  // statement.
  private final EntityDeletionOrUpdateAdapter<Trace> __deletionAdapterOfTrace;

  // Rewrites all nine columns of the row whose id matches the Trace's id.
  private final EntityDeletionOrUpdateAdapter<Trace> __updateAdapterOfTrace;

  // Reusable statement that empties the whole table; it is borrowed with acquire and must be
  // handed back with release after each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds the three entity adapters and the shared delete-all statement up front, so each write
  // method only binds values and executes; nothing touches the database during construction.
  public TraceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL text and bind fills its placeholders for one Trace; the adapter
    // reuses the prepared statement across rows, calling bind again for each element of a list.
    this.__insertionAdapterOfTrace = new EntityInsertionAdapter<Trace>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that when the new row collides with an existing row on a key or
        // uniqueness constraint, SQLite deletes the old row and stores this one instead of
        // failing. The column order here fixes bind indexes 1 to 9 below.
        return "INSERT OR REPLACE INTO `EVENTS_TABLE` (`data`,`isEvent`,`seq`,`ts`,`attempt`,`processed`,`distance`,`mtsTrackId`,`id`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trace value) {
        // Nullable text column: a null data string is stored as SQL NULL rather than being passed
        // to bindString.
        if (value.getData() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getData());
        }
        final int _tmp;
        // SQLite has no boolean type, so isEvent is written as 1 for true and 0 for false; the
        // readers below turn any nonzero value back into true.
        _tmp = value.isEvent() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getSeq());
        // ts is a boxed Long; null is stored as NULL, which the ORDER BY ts ASC queries below
        // place before every numeric timestamp.
        if (value.getTs() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTs());
        }
        stmt.bindLong(5, value.getAttempt());
        final int _tmp_1;
        _tmp_1 = value.getProcessed() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        // distance is written with bindDouble, while every reader below fetches it with getFloat.
        stmt.bindDouble(7, value.getDistance());
        if (value.getMtsTrackId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMtsTrackId());
        }
        // id goes last, at index 9, matching its place at the end of the column list in the INSERT
        // text.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
      }
    };
    this.__deletionAdapterOfTrace = new EntityDeletionOrUpdateAdapter<Trace>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone. A Trace whose id is null binds NULL, and because id = NULL is never
        // true in SQL, such a delete removes no rows and raises no error.
        return "DELETE FROM `EVENTS_TABLE` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trace value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTrace = new EntityDeletionOrUpdateAdapter<Trace>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement, undo its own changes and
        // throw into the surrounding transaction. The id appears twice, once in SET and once in
        // WHERE, so the row is found by its id and keeps that same id.
        return "UPDATE OR ABORT `EVENTS_TABLE` SET `data` = ?,`isEvent` = ?,`seq` = ?,`ts` = ?,`attempt` = ?,`processed` = ?,`distance` = ?,`mtsTrackId` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trace value) {
        if (value.getData() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getData());
        }
        final int _tmp;
        _tmp = value.isEvent() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getSeq());
        if (value.getTs() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTs());
        }
        stmt.bindLong(5, value.getAttempt());
        final int _tmp_1;
        _tmp_1 = value.getProcessed() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindDouble(7, value.getDistance());
        if (value.getMtsTrackId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMtsTrackId());
        }
        // Parameter 9 is the SET value for id, which is the id the row already has.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
        // Parameter 10 is the WHERE id. A null id matches no row, so updating such a Trace changes
        // nothing without failing.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getId());
        }
      }
    };
    // Shared statement holding a fixed DELETE with no WHERE clause, so it has no parameters to
    // bind.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from EVENTS_TABLE";
        return _query;
      }
    };
  }

  // Inserts one Trace as a suspending call. The Object returned follows the Kotlin continuation
  // convention, and the call completes with Unit once the write is committed.
  @Override
  public Object insert(final Trace trace, final Continuation<? super Unit> continuation) {
    // The true flag asks CoroutinesRoom to run the Callable in a transaction context on the
    // database's transaction executor, so the calling coroutine suspends instead of blocking its
    // thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // endTransaction commits only if setTransactionSuccessful ran first. An exception from the
        // insert skips that call, so the finally block's endTransaction rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfTrace.insert(trace);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // List overload: every element goes through the same statement inside one transaction, so either
  // all Traces are stored or, if any insert throws, none are. An empty list starts and commits a
  // transaction that writes nothing.
  @Override
  public Object insert(final List<Trace> trace, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter loops over the list, binding and executing the shared statement once per
          // element in list order.
          __insertionAdapterOfTrace.insert(trace);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes the row whose id equals the Trace's id. The count of removed rows from handle is
  // discarded, so the caller cannot tell whether anything matched.
  @Override
  public Object delete(final Trace trace, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfTrace.handle(trace);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes each Trace by id within one transaction and returns the total number of rows removed.
  // For example, with three Traces whose ids are 4, 9 and null, and rows 4 and 9 present, the
  // result is 2, because the null id matches nothing.
  @Override
  public Object delete(final List<Trace> trace, final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // _total starts at 0, so an empty list yields 0 after a transaction that changes
          // nothing.
          int _total = 0;
          // handleMultiple runs the delete once per element and sums the affected-row counts; if
          // one throws, the earlier deletes are rolled back with the transaction.
          _total += __deletionAdapterOfTrace.handleMultiple(trace);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Updates the single row whose id equals the Trace's id. The affected-row count is dropped, so a
  // Trace with no matching row completes without error.
  @Override
  public Object updateTrace(final Trace trace, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfTrace.handle(trace);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Updates each Trace by id in one transaction and returns how many rows changed. If any update
  // throws, for instance on an OR ABORT constraint failure, all earlier updates in the list are
  // rolled back with it.
  @Override
  public Object updateTrace(final List<Trace> trace, final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          int _total = 0;
          // Rows are updated in list order; a listed Trace whose id has no row adds 0 to the
          // total.
          _total += __updateAdapterOfTrace.handleMultiple(trace);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Removes every row in the table, for all track ids, in one transaction, and completes with
  // Unit.
  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins and released in the outer
        // finally, so it goes back to the shared holder even when beginTransaction, the delete or
        // endTransaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          try {
            // executeUpdateDelete returns the number of rows removed, which is ignored here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  // Blocking read of every row whose mtsTrackId equals the argument, in no guaranteed order
  // because the query has no ORDER BY. A null argument is bound as NULL, and mtsTrackId = NULL is
  // never true, so it returns an empty list, not the rows that have a null track id.
  @Override
  public List<Trace> getAllEvents(final String mtsTrackId) {
    final String _sql = "Select * from events_table where mtsTrackId = ?";
    // Borrows a pooled query object sized for one argument; it must be released afterwards, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    // Fails fast when this blocking read is issued from a coroutine context that carries a
    // suspending transaction but is not running on that transaction's thread.
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used as returned rather than copied into memory first, and null
    // means no cancellation signal; every row is read before the finally closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. getColumnIndexOrThrow throws
      // if the result lacks any of these columns, so a renamed column fails here instead of
      // filling the wrong fields.
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // getCount sizes the list to the exact number of rows, so the list never grows while rows
      // are added.
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        // Checking isNull first maps a SQL NULL in data to a Java null explicitly.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        // Any nonzero stored value decodes as true, so 1 and 2 both become true; only 0 gives
        // false.
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        // A NULL timestamp stays null here rather than collapsing into a number, so callers can
        // tell a missing ts from a real one.
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        // seq and attempt are read straight into primitive longs, with no NULL branch.
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        // distance comes back as a float, narrower than the double the adapters bind, so the
        // returned value has float precision.
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        // The constructor takes the eight non-id columns in this order; the id is applied
        // afterwards with setId.
        final Trace _item = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          // id is read with getInt into an Integer, so it carries 32-bit values; a NULL id leaves
          // the Trace's id null.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both happen even if mapping a row
      // threw, so the pooled statement always returns to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  // Same mapping as getAllEvents, restricted to rows with processed=0 for one track, with no
  // ordering and no limit, so the size of the result grows with the number of pending rows.
  @Override
  public List<Trace> getAllUnsyncedEvents(final String mtsTrackId) {
    final String _sql = "Select * from events_table where processed=0 and mtsTrackId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns at most batchSize rows of the track that have processed=0 and an attempt value
  // strictly below count, oldest ts first. Example: batchSize 20 and count 3 select rows with
  // attempt 0, 1 or 2 and stop after 20; a row whose attempt has reached 3 is never returned by
  // this query again.
  @Override
  public List<Trace> getMqttBatch(final int batchSize, final int count, final String mtsTrackId) {
    // SQLite treats a negative LIMIT as no limit at all, and a LIMIT of 0 returns no rows, so
    // batchSize controls both cases.
    final String _sql = "SELECT * from events_table where processed=0 and attempt<? and mtsTrackId = ? ORDER BY ts ASC limit?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // count is bound first because the attempt comparison is the first placeholder in the WHERE
    // clause, even though batchSize is the method's first parameter.
    _statement.bindLong(_argIndex, count);
    _argIndex = 2;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    _argIndex = 3;
    // batchSize fills the LIMIT placeholder, the third and last.
    _statement.bindLong(_argIndex, batchSize);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the same SQL as getMqttBatch, apart from letter case and a trailing space, with the same
  // argument order, so both return the same rows for the same arguments and table contents.
  @Override
  public List<Trace> getRestBatch(final int batchSize, final int count, final String mtsTrackId) {
    final String _sql = "select * from events_table where processed=0 and attempt<? and mtsTrackId = ? ORDER BY ts ASC limit? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    _argIndex = 2;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, batchSize);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Unprocessed rows of one track, oldest ts first, capped at batchSize, with no attempt filter,
  // so rows come back no matter how many attempts they have recorded.
  @Override
  public List<Trace> getBatch(final int batchSize, final String mtsTrackId) {
    final String _sql = "Select * from events_table where processed=0 and mtsTrackId = ? ORDER BY ts ASC limit?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    _argIndex = 2;
    // batchSize is bound at index 2 here because only the track id placeholder precedes the LIMIT.
    _statement.bindLong(_argIndex, batchSize);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Like the two-argument getBatch but also filters on isEvent. The flag is bound as 1 or 0, so
  // true selects only rows whose isEvent column holds exactly 1, which is what the adapters write.
  @Override
  public List<Trace> getBatch(final int batchSize, final boolean isEvent, final String mtsTrackId) {
    final String _sql = "Select * from events_table where processed=0 and isEvent=? and mtsTrackId = ? ORDER BY ts ASC limit?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    final int _tmp;
    _tmp = isEvent ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, batchSize);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        // The local names shift to _tmp_1 and _tmp_2 because _tmp already holds the bound isEvent
        // flag in this method.
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp_1 != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_2 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the processed row of the track with the lowest seq, or null when the track has no
  // processed rows. If two rows share that seq, whichever SQLite yields first is returned.
  @Override
  public Trace getMinSequenceTrace(final String mtsTrackId) {
    // processed=1 here, whereas the batch queries use processed=0: these sequence queries only
    // look at rows already marked processed.
    final String _sql = "select * from events_table where processed=1 and mtsTrackId = ? ORDER BY seq ASC limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final Trace _result;
      // moveToFirst is false for an empty result, and that is the only path that returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        // Only the first row is read; LIMIT 1 guarantees there is no second row to map.
        _result = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Mirror of getMinSequenceTrace using DESC: the highest seq among the track's processed rows, or
  // null when there are none. Together the two give the bounds of the processed range, for example
  // 5 and 12 when processed rows hold seq 5 through 12.
  @Override
  public Trace getMaxSequenceTrace(final String mtsTrackId) {
    final String _sql = "select * from events_table where processed=1 and mtsTrackId = ? ORDER BY seq DESC limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final Trace _result;
      if(_cursor.moveToFirst()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        _result = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Processed rows of the track whose seq lies in the closed range from startingSeq to endingSeq,
  // with both ends included. Example: 5 and 8 return the existing rows with seq 5, 6, 7 and 8. If
  // startingSeq exceeds endingSeq, no row meets both bounds and the list is empty.
  @Override
  public List<Trace> getTraces(final long startingSeq, final long endingSeq, final String mtsTrackId) {
    final String _sql = "select * from EVENTS_TABLE where seq>=? and seq<=? and processed=1 and mtsTrackId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // The bind order is lower bound, upper bound, then track id, matching the placeholders from
    // left to right.
    _statement.bindLong(_argIndex, startingSeq);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endingSeq);
    _argIndex = 3;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same range query as the three-argument getTraces, minus any row whose seq appears in the
  // array. The array's length decides how many placeholders the SQL gets, so the statement text
  // varies with the size passed on each call.
  @Override
  public List<Trace> getTraces(final long startingSeq, final long endingSeq,
      final Long[] missing_sequence_numbers, final String mtsTrackId) {
    // The SQL is built at call time because a fixed string cannot hold an IN list of variable
    // length.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from EVENTS_TABLE where seq>=");
    _stringBuilder.append("?");
    _stringBuilder.append(" and seq<=");
    _stringBuilder.append("?");
    _stringBuilder.append(" and processed=1 and mtsTrackId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and seq not in (");
    // A null array throws NullPointerException here, before any query is built.
    final int _inputSize = missing_sequence_numbers.length;
    // appendPlaceholders writes one ? per element, separated by commas. Example: a 3-element array
    // gives "seq not in (?,?,?)" and an argument count of 3 + 3 = 6, with the elements bound at
    // indexes 4, 5 and 6.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The three fixed arguments come before the list placeholders, which is why element binding
    // starts at index 4.
    final int _argCount = 3 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startingSeq);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endingSeq);
    _argIndex = 3;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    _argIndex = 4;
    // Elements are bound in array order. A null element is bound as NULL, and under SQL's NOT IN
    // any NULL in the list makes the test unknown for every unlisted seq, so the query then
    // returns no rows.
    for (Long _item : missing_sequence_numbers) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item_1 = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item_1.setId(_tmpId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Complement of the four-argument getTraces: keeps only the processed rows in the range whose
  // seq is listed in the array. Example: range 1 to 10 with array {3, 7, 15} returns the rows for
  // seq 3 and 7 if they exist, while 15 is excluded by the upper bound. A null element matches
  // nothing, and duplicates in the array do not duplicate rows.
  @Override
  public List<Trace> getMissingTraces(final long startingSeq, final long endingSeq,
      final Long[] missing_sequence_numbers, final String mtsTrackId) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from EVENTS_TABLE where seq>=");
    _stringBuilder.append("?");
    _stringBuilder.append(" and seq<=");
    _stringBuilder.append("?");
    _stringBuilder.append(" and processed=1 and mtsTrackId = ");
    _stringBuilder.append("?");
    // The only difference from the SQL built in the method above is "in" instead of "not in"; the
    // placeholders and bindings are built the same way.
    _stringBuilder.append(" and seq in (");
    final int _inputSize = missing_sequence_numbers.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 3 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startingSeq);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endingSeq);
    _argIndex = 3;
    if (mtsTrackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mtsTrackId);
    }
    _argIndex = 4;
    // A null array fails at the length read above; the element loop itself has the same order and
    // NULL handling as in the four-argument getTraces.
    for (Long _item : missing_sequence_numbers) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfIsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isEvent");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMtsTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtsTrackId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Trace> _result = new ArrayList<Trace>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final boolean _tmpIsEvent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEvent);
        _tmpIsEvent = _tmp != 0;
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final Long _tmpTs;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmpTs = null;
        } else {
          _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        }
        final long _tmpAttempt;
        _tmpAttempt = _cursor.getLong(_cursorIndexOfAttempt);
        final boolean _tmpProcessed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_1 != 0;
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final String _tmpMtsTrackId;
        if (_cursor.isNull(_cursorIndexOfMtsTrackId)) {
          _tmpMtsTrackId = null;
        } else {
          _tmpMtsTrackId = _cursor.getString(_cursorIndexOfMtsTrackId);
        }
        final Trace _item_1 = new Trace(_tmpData,_tmpIsEvent,_tmpSeq,_tmpTs,_tmpAttempt,_tmpProcessed,_tmpDistance,_tmpMtsTrackId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item_1.setId(_tmpId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that this DAO needs no type converter classes: every column maps to a string, integer,
  // boolean or floating value that the binds and cursor reads handle directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
