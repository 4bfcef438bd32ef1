/*
 * Reads and writes fetch_job rows as FetchJob objects. Two entity adapters build the insert and
 * update statements, three shared prepared statements carry the deletes, and the queries map
 * cursor columns back into FetchJob by column name. Every write runs in its own transaction, which
 * is marked successful only after its statement returns, so a thrown exception rolls the work
 * back. Reads acquire a pooled query, run it, and close the cursor and release the query in
 * finally. findFirst chooses one job by ordering on direction and then on id.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FetchJobDaoImpl implements RecordDao {
  /**
   * The database that every adapter and statement binds to; it also opens, commits and ends each
   * transaction here.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FetchJob> __insertionAdapterOfFetchJob;

  private final EntityDeletionOrUpdateAdapter<FetchJob> __updateAdapterOfFetchJob;

  /**
   * Each shared statement is compiled once and handed out by acquire, and every acquire below is
   * paired with a release in finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySession;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public FetchJobDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFetchJob = new EntityInsertionAdapter<FetchJob>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; OR IGNORE makes
        // a constraint conflict skip the row instead of throwing.
        return "INSERT OR IGNORE INTO `fetch_job` (`_id`,`session_id`,`direction`,`from_msg_uid`,`to_msg_uid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FetchJob entity) {
        statement.bindLong(1, entity.getId());
        // Null strings have to go through bindNull; each nullable column repeats this check.
        if (entity.getSessionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSessionId());
        }
        statement.bindLong(3, entity.getDirection());
        if (entity.getFromMsgUid() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFromMsgUid());
        }
        if (entity.getToMsgUid() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getToMsgUid());
        }
      }
    };
    this.__updateAdapterOfFetchJob = new EntityDeletionOrUpdateAdapter<FetchJob>(__db) {
      @Override
      public String createQuery() {
        // The id is both written and used in the WHERE clause, bound at positions 1 and 6, so the
        // row is found by the entity's current id and keeps it; OR ABORT makes a constraint
        // violation throw and undo this statement.
        return "UPDATE OR ABORT `fetch_job` SET `_id` = ?,`session_id` = ?,`direction` = ?,`from_msg_uid` = ?,`to_msg_uid` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FetchJob entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getSessionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSessionId());
        }
        statement.bindLong(3, entity.getDirection());
        if (entity.getFromMsgUid() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFromMsgUid());
        }
        if (entity.getToMsgUid() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getToMsgUid());
        }
        // Position 6 feeds the WHERE clause; if no row has this id, nothing changes.
        statement.bindLong(6, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fetch_job WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fetch_job WHERE session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fetch_job";
        return _query;
      }
    };
  }

  @Override
  public long insertRow(final FetchJob fetchJob) {
    // Room's guard against running this blocking call inside a coroutine-based transaction; it
    // throws instead of proceeding.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the _id SQLite generated for the written row.
      final long _result = this.__insertionAdapterOfFetchJob.insertAndReturnId(fetchJob);
      // Success is marked only after the insert returns, so an exception skips this line and
      // endTransaction rolls the insert back.
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public int insertRecord(final FetchJob fetchJob) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      int _total = 0;
      // Runs the UPDATE adapter rather than an insert; the total is the number of rows changed, so
      // 0 means no fetch_job row had the entity's id.
      _total += this.__updateAdapterOfFetchJob.handle(fetchJob);
      this.__db.setTransactionSuccessful();
      return _total;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long id) {
    this.__db.assertNotSuspendingTransaction();
    // The statement is acquired before binding and reused across calls, which is why it is
    // released in finally even when execution throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
    _stmt.bindLong(1, id);
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Released after endTransaction, so the statement returns to its shared slot whether or not
      // the delete succeeded.
      this.__preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteByKey(final String sessionId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBySession.acquire();
    // A null key binds SQL NULL, and session_id = NULL is never true, so null deletes no rows.
    if (sessionId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, sessionId);
    }
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteBySession.release(_stmt);
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public FetchJob findById(final long id) {
    // LIMIT 1 reads at most one row; with no match the method returns null.
    final String _sql = "SELECT * FROM fetch_job WHERE _id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so a table missing any of these columns throws
      // here before a row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFromMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "from_msg_uid");
      final int _cursorIndexOfToMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "to_msg_uid");
      final FetchJob _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        final String _tmpFromMsgUid;
        _tmpFromMsgUid = _cursor.getString(_cursorIndexOfFromMsgUid);
        // The constructor takes four values; to_msg_uid is filled afterwards through its setter.
        _result = new FetchJob(_tmpId,_tmpSessionId,_tmpDirection,_tmpFromMsgUid);
        final String _tmpToMsgUid;
        _tmpToMsgUid = _cursor.getString(_cursorIndexOfToMsgUid);
        _result.setToMsgUid(_tmpToMsgUid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released in finally, so both are freed on exceptions
      // too.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FetchJob findFirst() {
    // Sorts by highest direction first, then the oldest id. With rows (id 5, direction 0), (id 7,
    // direction 1) and (id 9, direction 1), the result is id 7; an empty table gives null.
    final String _sql = "SELECT * FROM fetch_job ORDER BY direction DESC, _id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFromMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "from_msg_uid");
      final int _cursorIndexOfToMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "to_msg_uid");
      final FetchJob _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        final String _tmpFromMsgUid;
        _tmpFromMsgUid = _cursor.getString(_cursorIndexOfFromMsgUid);
        _result = new FetchJob(_tmpId,_tmpSessionId,_tmpDirection,_tmpFromMsgUid);
        final String _tmpToMsgUid;
        _tmpToMsgUid = _cursor.getString(_cursorIndexOfToMsgUid);
        _result.setToMsgUid(_tmpToMsgUid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
