/*
 * Implements data access for the voicemail table on Room. The constructor builds a pooled
 * insertion adapter and shared statements once. Each write method binds its arguments into one of
 * them, or into a statement compiled per call for id lists, and runs it inside its own
 * transaction. The read methods bind a RoomSQLiteQuery and map each cursor row into a Voicemail
 * through its setters. Reads come back three ways: a plain list, LiveData that the invalidation
 * tracker re-runs whenever the voicemail table changes, and a paged DataSource.Factory. The value
 * read through getReadTime is stored in, and loaded back from, the last_synced column.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VoicemailDaoImpl implements VoicemailDao {
  private final RoomDatabase __db;

  // Inserts with INSERT OR IGNORE, so a row that conflicts with a stored one, such as one with a
  // repeated id, is skipped and the stored values stay; used by insert.
  private final EntityInsertionAdapter<Voicemail> __insertionAdapterOfVoicemail_1;

  // UPDATE that sets folder and last_synced on rows matched by fromExtension and timestamp; used
  // by insertFromExtension.
  private final SharedSQLiteStatement __updateStatement_insertFromExtension;

  // Same match as the statement above, but it also sets file_name and forces seen to 1; used by
  // insertWithCaller.
  private final SharedSQLiteStatement __updateStatement_insertWithCaller;

  private final SharedSQLiteStatement __deleteStatement_markSeen;

  // DELETE of every row whose last_synced is below the bound value; used by markAsRead.
  private final SharedSQLiteStatement __deleteStatement_markAsRead;

  // Empties the whole table; used by deleteAll.
  private final SharedSQLiteStatement __deleteStatement_deleteAll;

  public VoicemailDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    new EntityInsertionAdapter<Voicemail>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, Voicemail value) {
        stmt.bindLong(1, value.getId());
        if (value.getFromExtension() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFromExtension());
        }
        if (value.getFromName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFromName());
        }
        stmt.bindLong(4, value.getDuration());
        if (value.getFileName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFileName());
        }
        stmt.bindLong(6, value.getTimestamp());
        stmt.bindLong(7, value.getFolder());
        final int _tmp;
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getReadTime());
      }

      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `voicemail` (`id`,`fromExtension`,`from_name`,`duration`,`file_name`,`timestamp`,`folder`,`seen`,`last_synced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }
    };
    this.__insertionAdapterOfVoicemail_1 = new EntityInsertionAdapter<Voicemail>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, Voicemail value) {
        // Bind positions 1 to 9 follow the column list of the query below, so changing one side
        // means changing the other.
        stmt.bindLong(1, value.getId());
        if (value.getFromExtension() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFromExtension());
        }
        if (value.getFromName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFromName());
        }
        stmt.bindLong(4, value.getDuration());
        if (value.getFileName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFileName());
        }
        stmt.bindLong(6, value.getTimestamp());
        stmt.bindLong(7, value.getFolder());
        // seen is stored as the integer 1 or 0, and the read paths turn any non-zero value back
        // into true.
        final int _tmp;
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        // The Voicemail's read time fills the last_synced column.
        stmt.bindLong(9, value.getReadTime());
      }

      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which is how Room lets the database generate
        // the key for a new Voicemail; any other id is stored as given.
        return "INSERT OR IGNORE INTO `voicemail` (`id`,`fromExtension`,`from_name`,`duration`,`file_name`,`timestamp`,`folder`,`seen`,`last_synced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }
    };
    new EntityDeletionOrUpdateAdapter<Voicemail>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, Voicemail value) {
        stmt.bindLong(1, value.getId());
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `voicemail` WHERE `id` = ?";
      }
    };
    new EntityDeletionOrUpdateAdapter<Voicemail>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, Voicemail value) {
        stmt.bindLong(1, value.getId());
        if (value.getFromExtension() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFromExtension());
        }
        if (value.getFromName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFromName());
        }
        stmt.bindLong(4, value.getDuration());
        if (value.getFileName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFileName());
        }
        stmt.bindLong(6, value.getTimestamp());
        stmt.bindLong(7, value.getFolder());
        final int _tmp;
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getReadTime());
        stmt.bindLong(10, value.getId());
      }

      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `voicemail` SET `id` = ?,`fromExtension` = ?,`from_name` = ?,`duration` = ?,`file_name` = ?,`timestamp` = ?,`folder` = ?,`seen` = ?,`last_synced` = ? WHERE `id` = ?";
      }
    };
    // The shared statements below are reused across calls, and each method that acquires one
    // releases it in its finally block.
    this.__updateStatement_insertFromExtension = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE voicemail SET folder = ?, last_synced = ? WHERE fromExtension = ? AND timestamp = ?";
        return _query;
      }
    };
    this.__updateStatement_insertWithCaller = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on the fromExtension and timestamp pair, not on id, so every row with
        // that pair is updated.
        final String _query = "UPDATE voicemail SET folder = ?, file_name = ?,last_synced = ?,seen = 1 WHERE fromExtension = ? AND timestamp = ?";
        return _query;
      }
    };
    this.__deleteStatement_markSeen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE voicemail SET seen = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__deleteStatement_markAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM voicemail WHERE last_synced < ?";
        return _query;
      }
    };
    this.__deleteStatement_deleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM voicemail";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM voicemail WHERE folder = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Voicemail voicemail) {
    // Room checks that this blocking call is not made from inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id, or -1 when OR IGNORE skipped the row because of a conflict.
      long _result = __insertionAdapterOfVoicemail_1.insertAndReturnId(voicemail);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Only updates existing rows: when no row matches fromExtension and timestamp, nothing is
  // written and no row is created.
  @Override
  public void insertFromExtension(String fromExtension, long timestamp, int folder, long latestSync) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateStatement_insertFromExtension.acquire();
    // Arguments are bound in placeholder order (folder, latestSync, fromExtension, timestamp),
    // which follows the SQL rather than the parameter list.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, folder);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, latestSync);
    _argIndex = 3;
    // A null fromExtension binds NULL, and fromExtension = NULL matches no row, so the call then
    // changes nothing.
    if (fromExtension == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fromExtension);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, timestamp);
    // The update commits only if executeUpdateDelete returns without throwing; otherwise
    // endTransaction rolls it back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, so the shared statement goes back to the pool on both success and
      // failure.
      __updateStatement_insertFromExtension.release(_stmt);
    }
  }

  // Uses the same row match as insertFromExtension and likewise never creates a row; it also
  // stores fileName and marks the row seen.
  @Override
  public void insertWithCaller(String fromExtension, long timestamp, int folder,
      String fileName, long latestSync) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateStatement_insertWithCaller.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, folder);
    _argIndex = 2;
    // A null fileName binds NULL, which clears any stored file name on the matched rows.
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, latestSync);
    _argIndex = 4;
    if (fromExtension == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fromExtension);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, timestamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateStatement_insertWithCaller.release(_stmt);
    }
  }

  // Moves each listed row to folder 1 and marks it seen, in one UPDATE whose IN list has one
  // placeholder per id. For example, ids [4, 8] build "WHERE id IN (?,?)", with 4 bound at
  // position 1 and 8 at position 2.
  @Override
  public void markSeen(List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE voicemail SET folder = 1,seen = 1 WHERE id IN (");
    final int _inputSize = ids.size();
    // An empty list yields "IN ()", which SQLite accepts and which matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on each call rather than shared, because the SQL text changes with
    // the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null element binds NULL, which matches no id; the other ids in the list still apply.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteStatement_markSeen.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteStatement_markSeen.release(_stmt);
    }
  }

  // Deletes the listed rows in one statement built the same way as in markSeen: one placeholder
  // per id, compiled per call, with null elements matching nothing.
  @Override
  public void deleteByIds(List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM voicemail WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes rows whose last_synced is strictly older than timestamp. For example, timestamp 1000
  // removes a row synced at 999 but keeps one synced at 1000.
  @Override
  public void markAsRead(long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteStatement_markAsRead.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, timestamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteStatement_markAsRead.release(_stmt);
    }
  }

  // Empties the voicemail table in one transaction, and the shared statement is released whether
  // or not the delete throws.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteStatement_deleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteStatement_deleteAll.release(_stmt);
    }
  }

  // Counts the rows whose folder is 0, as LiveData that is recomputed each time the voicemail
  // table is written.
  @Override
  public LiveData<Integer> countUnseen() {
    final String _sql = "SELECT COUNT(*) FROM voicemail WHERE folder = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array lists what the invalidation tracker watches, and false means the callable is
    // not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"voicemail"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          Integer _result;
          // COUNT(*) returns exactly one row, so the null branches only guard an empty cursor or a
          // NULL column.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is shared by every re-run of call, so it is released only when the callable
      // itself is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Pages one folder's voicemails, newest timestamp first. Each LimitOffsetDataSource adds LIMIT
  // and OFFSET to the query and is invalidated when the voicemail table changes, after which the
  // paging library asks this factory for a fresh source.
  @Override
  public DataSource.Factory<Integer, Voicemail> getPagedVoicemails(int folder) {
    final String _sql = "SELECT * FROM voicemail WHERE folder = ? ORDER BY timestamp DESC ";
    // The statement is bound once here and shared by every data source the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, folder);
    return new DataSource.Factory<Integer, Voicemail>() {
      @Override
      public LimitOffsetDataSource<Voicemail> create() {
        return new LimitOffsetDataSource<Voicemail>(__db, _statement, false, "voicemail") {
          @Override
          protected List<Voicemail> convertRows(Cursor cursor) {
            // Columns are looked up by name, and getColumnIndexOrThrow throws if one is missing,
            // so SELECT * must return all nine mapped columns.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfFromExtension = CursorUtil.getColumnIndexOrThrow(cursor, "fromExtension");
            final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(cursor, "from_name");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(cursor, "file_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(cursor, "folder");
            final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(cursor, "seen");
            final int _cursorIndexOfLastSynced = CursorUtil.getColumnIndexOrThrow(cursor, "last_synced");
            final List<Voicemail> _result = new ArrayList<Voicemail>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Voicemail _item;
              _item = new Voicemail();
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              final String _tmpFromExtension;
              _tmpFromExtension = cursor.getString(_cursorIndexOfFromExtension);
              _item.setFromExtension(_tmpFromExtension);
              final String _tmpFrom_name;
              _tmpFrom_name = cursor.getString(_cursorIndexOfFromName);
              _item.setFromName(_tmpFrom_name);
              final int _tmpDuration;
              _tmpDuration = cursor.getInt(_cursorIndexOfDuration);
              _item.setDuration(_tmpDuration);
              final String _tmpFile_name;
              _tmpFile_name = cursor.getString(_cursorIndexOfFileName);
              _item.setFileName(_tmpFile_name);
              final long _tmpTimestamp;
              _tmpTimestamp = cursor.getLong(_cursorIndexOfTimestamp);
              _item.setTimestamp(_tmpTimestamp);
              final int _tmpFolder;
              _tmpFolder = cursor.getInt(_cursorIndexOfFolder);
              _item.setFolder(_tmpFolder);
              final boolean _tmpSeen;
              final int _tmp;
              _tmp = cursor.getInt(_cursorIndexOfSeen);
              _tmpSeen = _tmp != 0;
              _item.setSeen(_tmpSeen);
              final long _tmpLast_synced;
              _tmpLast_synced = cursor.getLong(_cursorIndexOfLastSynced);
              _item.setReadTime(_tmpLast_synced);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  // LiveData of one voicemail. It emits null when no row has this id and emits again after any
  // write to the voicemail table.
  @Override
  public LiveData<Voicemail> getVoicemailById(long id) {
    final String _sql = "SELECT * FROM voicemail WHERE id = ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"voicemail"}, false, new Callable<Voicemail>() {
      @Override
      public Voicemail call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFromExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fromExtension");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_name");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
          final int _cursorIndexOfLastSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "last_synced");
          final Voicemail _result;
          // Only the first row is mapped; any further rows are ignored.
          if(_cursor.moveToFirst()) {
            _result = new Voicemail();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpFromExtension;
            _tmpFromExtension = _cursor.getString(_cursorIndexOfFromExtension);
            _result.setFromExtension(_tmpFromExtension);
            final String _tmpFrom_name;
            _tmpFrom_name = _cursor.getString(_cursorIndexOfFromName);
            _result.setFromName(_tmpFrom_name);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            _result.setDuration(_tmpDuration);
            final String _tmpFile_name;
            _tmpFile_name = _cursor.getString(_cursorIndexOfFileName);
            _result.setFileName(_tmpFile_name);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpFolder;
            _tmpFolder = _cursor.getInt(_cursorIndexOfFolder);
            _result.setFolder(_tmpFolder);
            final boolean _tmpSeen;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSeen);
            _tmpSeen = _tmp != 0;
            _result.setSeen(_tmpSeen);
            final long _tmpLast_synced;
            _tmpLast_synced = _cursor.getLong(_cursorIndexOfLastSynced);
            _result.setReadTime(_tmpLast_synced);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking lookup of the listed ids. With no ORDER BY, rows come back in the database's order
  // rather than the list's order, and an id listed twice yields its row only once. For example,
  // ids [3, 3, 7] build three placeholders and return at most two voicemails.
  @Override
  public List<Voicemail> getVoicemailsByIds(List<Long> ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM voicemail WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The query needs exactly one argument slot per id, since the SQL has no other placeholders.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFromExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fromExtension");
      final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
      final int _cursorIndexOfLastSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "last_synced");
      final List<Voicemail> _result = new ArrayList<Voicemail>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Voicemail _item_1;
        _item_1 = new Voicemail();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final String _tmpFromExtension;
        _tmpFromExtension = _cursor.getString(_cursorIndexOfFromExtension);
        _item_1.setFromExtension(_tmpFromExtension);
        final String _tmpFrom_name;
        _tmpFrom_name = _cursor.getString(_cursorIndexOfFromName);
        _item_1.setFromName(_tmpFrom_name);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _item_1.setDuration(_tmpDuration);
        final String _tmpFile_name;
        _tmpFile_name = _cursor.getString(_cursorIndexOfFileName);
        _item_1.setFileName(_tmpFile_name);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item_1.setTimestamp(_tmpTimestamp);
        final int _tmpFolder;
        _tmpFolder = _cursor.getInt(_cursorIndexOfFolder);
        _item_1.setFolder(_tmpFolder);
        final boolean _tmpSeen;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSeen);
        _tmpSeen = _tmp != 0;
        _item_1.setSeen(_tmpSeen);
        final long _tmpLast_synced;
        _tmpLast_synced = _cursor.getLong(_cursorIndexOfLastSynced);
        _item_1.setReadTime(_tmpLast_synced);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released in finally, even if a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
