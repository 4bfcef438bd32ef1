/*
 * Stores one last-seen timestamp per chat session in the chat_last_seen table through Room. Each
 * write runs in its own database transaction, which is committed only if the statement completes.
 * Each shared statement or pooled query is released in a finally block so it can be reused. Reads
 * return the first matching row or null, and upsertLastSeen runs the superclass logic inside one
 * transaction so its steps commit or roll back together.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ChatLastSeenDaoImpl extends ChatLastSeenDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChatLastSeen> __insertionAdapterOfChatLastSeen;

  private final EntityDeletionOrUpdateAdapter<ChatLastSeen> __updateAdapterOfChatLastSeen;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySessionId;

  public ChatLastSeenDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Because the insert uses INSERT OR REPLACE, a conflict with an existing unique or primary key
    // replaces the old row instead of failing.
    this.__insertionAdapterOfChatLastSeen = new EntityInsertionAdapter<ChatLastSeen>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `chat_last_seen` (`session_id`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement __statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          __statement.bindNull(1);
        } else {
          __statement.bindString(1, entity.getSessionId());
        }
        __statement.bindLong(2, entity.getTimestamp());
      }
    };
    // UPDATE OR ABORT makes a constraint violation abort the statement and undo its changes
    // instead of ignoring or replacing them.
    this.__updateAdapterOfChatLastSeen = new EntityDeletionOrUpdateAdapter<ChatLastSeen>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `chat_last_seen` SET `session_id` = ?,`timestamp` = ? WHERE `session_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement __statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          __statement.bindNull(1);
        } else {
          __statement.bindString(1, entity.getSessionId());
        }
        __statement.bindLong(2, entity.getTimestamp());
        // The WHERE key is bound from the same session ID as the SET value, so an update only
        // changes timestamp; a null ID binds NULL, and session_id = NULL matches no row, so
        // nothing is updated.
        if (entity.getSessionId() == null) {
          __statement.bindNull(3);
        } else {
          __statement.bindString(3, entity.getSessionId());
        }
      }
    };
    // The delete statements are compiled once and shared: acquire hands out the statement and
    // release returns it, so each caller must release it in finally.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM chat_last_seen";
      }
    };
    this.__preparedStmtOfDeleteBySessionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM chat_last_seen WHERE session_id = ?";
      }
    };
  }

  @Override
  public void deleteAll() {
    // Runs before the statement is acquired, so a call from inside a suspending transaction fails
    // fast.
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Released after endTransaction, so the shared statement is returned even if the delete
      // throws.
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteBySessionId(String sessionId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBySessionId.acquire();
    // With a null sessionId the WHERE clause becomes session_id = NULL, which is never true in
    // SQL, so nothing is deleted.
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
      this.__preparedStmtOfDeleteBySessionId.release(_stmt);
    }
  }

  @Override
  public ChatLastSeen getBySessionId(String sessionId) {
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ?";
    // The pooled query is sized for one argument and is released in the finally block together
    // with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (sessionId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, sessionId);
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per call and throw if the result lacks either
      // column.
      final int _cursorIndexOfSessionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final ChatLastSeen _result;
      // Only the first row is read; when none matches, the method returns null rather than
      // throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result = new ChatLastSeen(_tmpSessionId,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChatLastSeen findBySessionIdAndTimestamp(String sessionId, long timestamp) {
    // The timestamp test is strict: with a stored value of 100, passing 100 returns null and
    // passing 99 returns the row, so the call asks whether the session was seen after the given
    // time.
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ? AND timestamp > ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (sessionId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, sessionId);
    }
    _statement.bindLong(2, timestamp);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final ChatLastSeen _result;
      if (_cursor.moveToFirst()) {
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result = new ChatLastSeen(_tmpSessionId,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertLastSeen(ChatLastSeen entity) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the SQLite row ID of the inserted or replacing row.
      final long _result = this.__insertionAdapterOfChatLastSeen.insertAndReturnId(entity);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public int updateLastSeen(ChatLastSeen entity) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is 0 when no row has the entity's session
      // ID.
      final int _total = this.__updateAdapterOfChatLastSeen.handle(entity);
      this.__db.setTransactionSuccessful();
      return _total;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public long upsertLastSeen(String sessionId, long timestamp) {
    // The superclass logic runs inside one transaction, so its reads and writes commit together,
    // or roll back if it throws before setTransactionSuccessful.
    this.__db.beginTransaction();
    try {
      final long _result = super.upsertLastSeen(sessionId, timestamp);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }
}
