package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.room.d_2;
import androidx.room.e_2;
import androidx.room.l_2;
import androidx.room.o_2;
import androidx.room.s;
import e.r.a.f_2;

public final class ChatLastSeenDaoImpl extends ChatLastSeenDao {
  private final l_2 __db;

  private final e_2<ChatLastSeen> __insertionAdapterOfChatLastSeen;

  private final d_2<ChatLastSeen> __updateAdapterOfChatLastSeen;

  private final s __preparedStmtOfDeleteAll;

  private final s __preparedStmtOfDeleteBySessionId;

  public ChatLastSeenDaoImpl(l_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatLastSeen = new e_2<ChatLastSeen>(__db) {
      @Override
      public String d() {
        // On a conflict with an existing row's key, SQLite replaces the old row instead of
        // failing. Callers can therefore insert the same session again without a prior delete.
        return "INSERT OR REPLACE INTO `chat_last_seen` (`session_id`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void g(f_2 __statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          __statement.D(1);
        } else {
          __statement.s(1, entity.getSessionId());
        }
        __statement.Y(2, entity.getTimestamp());
      }
    };
    this.__updateAdapterOfChatLastSeen = new d_2<ChatLastSeen>(__db) {
      @Override
      public String d() {
        return "UPDATE OR ABORT `chat_last_seen` SET `session_id` = ?,`timestamp` = ? WHERE `session_id` = ?";
      }

      @Override
      public void g(f_2 __statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          __statement.D(1);
        } else {
          __statement.s(1, entity.getSessionId());
        }
        __statement.Y(2, entity.getTimestamp());
        // The third placeholder is the WHERE key, bound to the same session id, so the row's key
        // never changes. A null id binds NULL, and `session_id = NULL` matches no row, so nothing
        // is updated.
        if (entity.getSessionId() == null) {
          __statement.D(3);
        } else {
          __statement.s(3, entity.getSessionId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new s(__db) {
      @Override
      public String d() {
        return "DELETE FROM chat_last_seen";
      }
    };
    this.__preparedStmtOfDeleteBySessionId = new s(__db) {
      @Override
      public String d() {
        return "DELETE FROM chat_last_seen WHERE session_id = ?";
      }
    };
  }

  @Override
  public void deleteAll() {
    this.__db.b();
    final f_2 _stmt = this.__preparedStmtOfDeleteAll.a();
    this.__db.c();
    try {
      _stmt.x();
      this.__db.u();
    } finally {
      this.__db.g();
      this.__preparedStmtOfDeleteAll.f(_stmt);
    }
  }

  @Override
  public void deleteBySessionId(String sessionId) {
    this.__db.b();
    final f_2 _stmt = this.__preparedStmtOfDeleteBySessionId.a();
    // A null id binds NULL, which `=` never matches, so nothing is deleted rather than every row.
    if (sessionId == null) {
      _stmt.D(1);
    } else {
      _stmt.s(1, sessionId);
    }
    this.__db.c();
    try {
      _stmt.x();
      this.__db.u();
    } finally {
      this.__db.g();
      this.__preparedStmtOfDeleteBySessionId.f(_stmt);
    }
  }

  @Override
  public ChatLastSeen getBySessionId(String sessionId) {
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ?";
    final o_2 _statement = o_2.f(_sql, 1);
    if (sessionId == null) {
      _statement.D(1);
    } else {
      _statement.s(1, sessionId);
    }
    this.__db.b();
    final Cursor _cursor = androidx.room.x.c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = androidx.room.x.b.c(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = androidx.room.x.b.c(_cursor, "timestamp");
      final ChatLastSeen _result;
      // Only the first row is read. When no row matches, the result is null, so callers must check
      // for it.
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
      // The cursor is closed in finally, so it is released even when reading a column throws.
      _cursor.close();
      _statement.T();
    }
  }

  @Override
  public ChatLastSeen findBySessionIdAndTimestamp(String sessionId, long timestamp) {
    // The comparison is strict. With a stored timestamp of 1000, a query with 999 returns the row,
    // and a query with 1000 returns null.
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ? AND timestamp > ? LIMIT 1";
    final o_2 _statement = o_2.f(_sql, 2);
    if (sessionId == null) {
      _statement.D(1);
    } else {
      _statement.s(1, sessionId);
    }
    _statement.Y(2, timestamp);
    this.__db.b();
    final Cursor _cursor = androidx.room.x.c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = androidx.room.x.b.c(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = androidx.room.x.b.c(_cursor, "timestamp");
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
      _statement.T();
    }
  }

  @Override
  public long insertLastSeen(ChatLastSeen entity) {
    this.__db.b();
    this.__db.c();
    try {
      final long _result = this.__insertionAdapterOfChatLastSeen.j(entity);
      this.__db.u();
      return _result;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public int updateLastSeen(ChatLastSeen entity) {
    this.__db.b();
    this.__db.c();
    try {
      final int _total = this.__updateAdapterOfChatLastSeen.h(entity);
      this.__db.u();
      return _total;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public long upsertLastSeen(String sessionId, long timestamp) {
    // The finally call always runs, whether the superclass upsert returns or throws. The call at
    // 204 is only reached when it returns normally.
    this.__db.c();
    try {
      final long _result = super.upsertLastSeen(sessionId, timestamp);
      this.__db.u();
      return _result;
    } finally {
      this.__db.g();
    }
  }
}
