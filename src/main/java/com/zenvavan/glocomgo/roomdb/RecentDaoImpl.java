/*
 * Implements RecentDao with Room for the recent table. Writes go through an insertion adapter, an
 * update adapter or shared compiled statements, and each write runs inside its own transaction.
 * Reads map every cursor row to a Recent or GroupChatSummary by column name. The constructor
 * builds every adapter and statement once from the given RoomDatabase, and all methods share that
 * database. Lists are read synchronously, watchByNumber returns LiveData that reruns its query
 * when recent changes, and the two grouped queries return paging factories. saveRecent and
 * saveRecents wrap the superclass logic in one transaction each.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO implementation over the `recent` table. Every write calls beginTransaction() before its
 * statement and endTransaction() in a finally, and reaches setTransactionSuccessful() only when the
 * statement returned without throwing. Keep that order when adding methods.
 */
public final class RecentDaoImpl extends RecentDao {
  /**
   * Shared by every method; each write opens and closes its transaction on it, and each read
   * queries through it.
   */
  private final androidx.room.RoomDatabase database;

  /**
   * Reused INSERT OR REPLACE for the recent table; both insert and insertAll go through it.
   */
  private final androidx.room.EntityInsertionAdapter<Recent> insertionAdapterOfRecent;

  /**
   * Reused UPDATE keyed by row id; only update uses it.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<Recent> updateAdapterOfRecent;

  /**
   * Each shared statement is lent out by acquire() and must be handed back with release() in a
   * finally, so the next caller can reuse the same compiled statement.
   */
  private final androidx.room.SharedSQLiteStatement deleteByNumberStatement;

  private final androidx.room.SharedSQLiteStatement deleteAllStatement;

  /**
   * Holds the cut-off delete used by deleteOlderThan; its single parameter is the timestamp bound
   * in that method.
   */
  private final androidx.room.SharedSQLiteStatement deleteOlderThanStatement;

  /**
   * Binds name first, then avatar, then the number that selects the rows; updateNameAndAvatar
   * binds its arguments in that same order.
   */
  private final androidx.room.SharedSQLiteStatement updateNameAvatarStatement;

  /**
   * Only builds adapters and statements; nothing is read or written until a method uses them.
   */
  public RecentDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    // The column order in the SQL below fixes bind indexes 1 to 10 in bind(). Reordering one
    // without the other writes values into the wrong columns.
    this.insertionAdapterOfRecent = new androidx.room.EntityInsertionAdapter<Recent>(database) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row whose key collides with an existing row replace it rather
        // than fail. nullif(?, 0) sends NULL instead of 0 to the id column: a Recent with row id 0
        // is inserted with a NULL id, while one with row id 7 writes id 7 and replaces any
        // existing row 7.
        return "INSERT OR REPLACE INTO `recent` (`id`,`uuid`,`number`,`name`,`duration`,`timestamp`,`direction`,`type`,`avatar`,`group_criteria`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Recent entity) {
        // Row id, duration, timestamp, direction and type are bound as integers. Each nullable
        // string getter is checked first, so a null never reaches bindString(...).
        statement.bindLong(1, entity.getRowId());
        if (entity.getUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUuid());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNumber());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        // Columns 5 to 8 have no null check because they are bound with bindLong from the getters'
        // numeric values.
        statement.bindLong(5, entity.getDuration());
        statement.bindLong(6, entity.getTimestamp());
        statement.bindLong(7, entity.getDirection());
        statement.bindLong(8, entity.getType());
        if (entity.getAvatar() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatar());
        }
        if (entity.getGroupCriteria() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGroupCriteria());
        }
      }
    };
    // Deletion adapter for recent; created but never kept.
    new androidx.room.EntityDeletionOrUpdateAdapter<Recent>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `recent` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Recent entity) {
        // Binds only the row id, so every other field of the entity is ignored by this delete.
        statement.bindLong(1, entity.getRowId());
      }
    };
    this.updateAdapterOfRecent = new androidx.room.EntityDeletionOrUpdateAdapter<Recent>(database) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops and undoes this one statement on a constraint conflict. The id
        // appears twice: index 1 sets it and index 11 finds the row, and both take getRowId(), so
        // an update here never moves a row to a new id.
        return "UPDATE OR ABORT `recent` SET `id` = ?,`uuid` = ?,`number` = ?,`name` = ?,`duration` = ?,`timestamp` = ?,`direction` = ?,`type` = ?,`avatar` = ?,`group_criteria` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Recent entity) {
        // Indexes 1 to 10 follow the SET order in the SQL above, the same order the insertion
        // adapter uses.
        statement.bindLong(1, entity.getRowId());
        if (entity.getUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUuid());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNumber());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        statement.bindLong(5, entity.getDuration());
        statement.bindLong(6, entity.getTimestamp());
        statement.bindLong(7, entity.getDirection());
        statement.bindLong(8, entity.getType());
        if (entity.getAvatar() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatar());
        }
        if (entity.getGroupCriteria() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGroupCriteria());
        }
        // The WHERE id binding; a Recent whose row id is 0 or absent from the table matches no
        // row, and the update changes nothing without throwing.
        statement.bindLong(11, entity.getRowId());
      }
    };
    this.deleteByNumberStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Matches the exact stored number, so every row with that number goes, not just one.
        return "DELETE FROM recent WHERE number=?";
      }
    };
    this.deleteAllStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of the table is removed.
        return "DELETE FROM recent";
      }
    };
    this.deleteOlderThanStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Inclusive cut-off: with ? = 1000, rows stamped 999 and 1000 are deleted while a row
        // stamped 1001 stays.
        return "DELETE FROM recent WHERE timestamp <= ?";
      }
    };
    this.updateNameAvatarStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Changes every row that shares the number, not a single row.
        return "UPDATE recent SET name= ? ,avatar= ?  WHERE number = ?";
      }
    };
  }

  @Override
  public long insert(final Recent recent) {
    // Room check made before any transaction opens; it rejects this blocking call when it comes
    // from the context of a suspending transaction.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns the row id that SQLite reports for this insert, which the caller can keep to
      // update or find the row later.
      final long _result = this.insertionAdapterOfRecent.insertAndReturnId(recent);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs even when the insert throws, in which case setTransactionSuccessful() is skipped.
      this.database.endTransaction();
    }
  }

  /**
   * Inserts the whole list inside one transaction. If any item throws, setTransactionSuccessful()
   * is skipped and none of this call's rows are committed. An empty list opens and commits an
   * empty transaction.
   */
  @Override
  protected void insertAll(final List<Recent> recent) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.insertionAdapterOfRecent.insert(recent);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void update(final Recent recent) {
    // Same check and transaction order as insert, so a failed update leaves the table unchanged.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handle() returns the number of rows changed, and this method drops it, so callers cannot
      // tell whether any row matched.
      this.updateAdapterOfRecent.handle(recent);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteByNumber(final String toNumb) {
    this.database.assertNotSuspendingTransaction();
    // The statement is bound before beginTransaction(), and each acquire() is matched by
    // release(_stmt) in the finally, even when executeUpdateDelete() throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteByNumberStatement.acquire();
    // A null number binds NULL. Because number = NULL is never true in SQL, that call deletes
    // nothing.
    if (toNumb == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, toNumb);
    }
    this.database.beginTransaction();
    try {
      // Returns the count of removed rows, which is discarded; deleting a number that has no rows
      // is not an error.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteByNumberStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    this.database.assertNotSuspendingTransaction();
    // There is nothing to bind, so the transaction opens straight after acquire().
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
    this.database.beginTransaction();
    try {
      // Clears the table inside the transaction, so a failure part way leaves all rows in place.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public void deleteOlderThan(final long timestamp) {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteOlderThanStatement.acquire();
    // Bound before the transaction opens, as in deleteByNumber; acquire() and release() stay
    // paired through the finally.
    _stmt.bindLong(1, timestamp);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteOlderThanStatement.release(_stmt);
    }
  }

  @Override
  public List<Recent> getUnnamedRecents() {
    final String _sql = "SELECT * FROM recent WHERE type = 1 AND name = ''";
    // The second argument is the number of bind arguments, 0 here; the pooled query goes back
    // through release() in the finally.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column throws here before any row is read.
      final int _cursorIndexOfRowId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      // Sized to the row count; no matching rows gives an empty list, never null.
      final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
      // Each row becomes one new Recent, filled column by column through its setters.
      while (_cursor.moveToNext()) {
        final Recent _item;
        _item = new Recent();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        _item.setNumber(_tmpNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item.setAvatar(_tmpAvatar);
        final String _tmpGroupCriteria;
        _tmpGroupCriteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        _item.setGroupCriteria(_tmpGroupCriteria);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the pooled query even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Recent> getRecentsWithoutAvatar() {
    // IS NULL is needed because avatar = NULL would never be true; a row whose avatar is an empty
    // string is not NULL and is left out.
    final String _sql = "SELECT * FROM recent WHERE avatar IS NULL";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      // Column lookup and row mapping match getUnnamedRecents field for field; if Recent gains or
      // renames a column, both readers and the two adapters must change together.
      final int _cursorIndexOfRowId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      // Sized to the row count; an empty result yields an empty list.
      final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Recent _item;
        _item = new Recent();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        _item.setNumber(_tmpNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item.setAvatar(_tmpAvatar);
        final String _tmpGroupCriteria;
        _tmpGroupCriteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        _item.setGroupCriteria(_tmpGroupCriteria);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled query are freed in this order on every path, including a throw while
      // reading.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long saveRecent(final Recent rec) {
    // setTransactionSuccessful() is reached only when super.saveRecent returns normally.
    // endTransaction() runs in every case.
    this.database.beginTransaction();
    try {
      // Whatever writes super.saveRecent makes run inside this transaction, so a throw from it
      // rolls them all back together.
      final long _result = super.saveRecent(rec);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      // Closes the transaction on every path; when setTransactionSuccessful() was skipped, the
      // work is rolled back.
      this.database.endTransaction();
    }
  }

  @Override
  public void saveRecents(final List<Recent> rs) {
    // One beginTransaction()/endTransaction() pair wraps the whole list, not one pair per item.
    this.database.beginTransaction();
    try {
      // A throw from super.saveRecents skips setTransactionSuccessful(), so its writes for every
      // item in the list are undone together rather than leaving some items saved.
      super.saveRecents(rs);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void updateNameAndAvatar(final String name, final String extName, final String toNumb) {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.updateNameAvatarStatement.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    if (extName == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, extName);
    }
    // A null toNumb matches no row, so the call changes nothing.
    if (toNumb == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, toNumb);
    }
    this.database.beginTransaction();
    try {
      // The changed-row count is discarded; a number with no rows is not an error.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      // Returns the shared statement whether or not the update threw, so the next call can acquire
      // it again.
      this.updateNameAvatarStatement.release(_stmt);
    }
  }

  @Override
  public Recent getLast() {
    // Sorts by id, not timestamp, so this is the row with the largest id; a row with an older
    // timestamp but a higher id wins.
    final String _sql = "SELECT * FROM recent ORDER BY id DESC  LIMIT 1";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      final Recent _result;
      // moveToFirst() is false when the table is empty, and the method then returns null.
      if (_cursor.moveToFirst()) {
        _result = new Recent();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _result.setUuid(_tmpUuid);
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        _result.setNumber(_tmpNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _result.setDirection(_tmpDirection);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _result.setAvatar(_tmpAvatar);
        final String _tmpGroupCriteria;
        _tmpGroupCriteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        _result.setGroupCriteria(_tmpGroupCriteria);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Freed after the single row is read, or after the empty check, on every path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Recent>> watchByNumber(final String contact) {
    // Newest timestamp first. A null contact binds NULL, and since number = NULL never matches,
    // the LiveData then always holds an empty list.
    final String _sql = "SELECT * FROM recent WHERE number =? ORDER BY timestamp DESC ";
    // Bound once, when watchByNumber is called; watching a different number needs a new call.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    if (contact == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, contact);
    }
    // The bound statement is reused by every run of call(). Each run closes its own cursor, but
    // the statement's release() is left to finalize.
    return this.database.getInvalidationTracker().createLiveData(new String[] {"recent"}, false, new Callable<List<Recent>>() {
      @Override
      public List<Recent> call() throws Exception {
        // Runs each time Room refreshes the LiveData after the recent table changes, and builds a
        // fresh list on every run.
        final Cursor _cursor = androidx.room.util.DBUtil.query(RecentDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfRowId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUuid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfDirection = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfGroupCriteria = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
          // An empty result still yields an empty list, so observers never receive null from this
          // query.
          final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Recent _item;
            _item = new Recent();
            final long _tmpRowId;
            _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
            _item.setRowId(_tmpRowId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _item.setNumber(_tmpNumber);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            _item.setDirection(_tmpDirection);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            _item.setAvatar(_tmpAvatar);
            final String _tmpGroupCriteria;
            _tmpGroupCriteria = _cursor.getString(_cursorIndexOfGroupCriteria);
            _item.setGroupCriteria(_tmpGroupCriteria);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the same statement must stay usable for the
          // next refresh.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Runs only if and when this callable is garbage collected. It is the only release() call
        // for this statement.
        _statement.release();
      }
    });
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, GroupChatSummary> getGroupedRecents() {
    // Gives one summary per distinct group_criteria value. COUNT(group_criteria) counts only
    // non-null values, so three rows with group_criteria "a" give items_grouped 3, while all rows
    // with a NULL group_criteria form one group with items_grouped 0. SQLite takes the other
    // columns from one row of each group, and the groups are sorted by that row's timestamp,
    // newest first.
    final String _sql = "SELECT  COUNT(group_criteria) AS items_grouped, id, uuid, name, number, avatar, timestamp, duration, direction, type, group_criteria FROM recent GROUP BY group_criteria ORDER BY timestamp DESC ";
    // Built once per call and shared by every source that create() creates.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    // Each create() call returns a new data source over the same statement, so a refreshed list
    // reuses the one query built above.
    return new androidx.paging.DataSource.Factory<Integer, GroupChatSummary>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<GroupChatSummary> create() {
        // The source pages the statement with LIMIT and OFFSET and is invalidated when the recent
        // table changes, so a paged list reloads after any write in this class.
        return new androidx.room.paging.LimitOffsetDataSource<GroupChatSummary>(RecentDaoImpl.this.database, _statement, false, "recent") {
          @Override
          protected List<GroupChatSummary> convertRows(final Cursor cursor) {
            // items_grouped is the alias from the SELECT; renaming it there means renaming it here
            // too.
            final int _cursorIndexOfMemberCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "items_grouped");
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfUuid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int _cursorIndexOfNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "number");
            final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "avatar");
            final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            final int _cursorIndexOfDirection = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
            final int _cursorIndexOfGroupCriteria = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "group_criteria");
            final List<GroupChatSummary> _result = new ArrayList<GroupChatSummary>(cursor.getCount());
            while (cursor.moveToNext()) {
              final GroupChatSummary _item;
              _item = new GroupChatSummary();
              final int _tmpMemberCount;
              _tmpMemberCount = cursor.getInt(_cursorIndexOfMemberCount);
              // The group size is stored as memberCount, and the chosen row's id as the summary's
              // row id.
              _item.setMemberCount(_tmpMemberCount);
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              _item.setRowId(_tmpId);
              final String _tmpUuid;
              _tmpUuid = cursor.getString(_cursorIndexOfUuid);
              _item.setUuid(_tmpUuid);
              final String _tmpName;
              _tmpName = cursor.getString(_cursorIndexOfName);
              _item.setName(_tmpName);
              final String _tmpNumber;
              _tmpNumber = cursor.getString(_cursorIndexOfNumber);
              _item.setNumber(_tmpNumber);
              final String _tmpAvatar;
              _tmpAvatar = cursor.getString(_cursorIndexOfAvatar);
              _item.setAvatar(_tmpAvatar);
              final long _tmpTimestamp;
              _tmpTimestamp = cursor.getLong(_cursorIndexOfTimestamp);
              _item.setTimestamp(_tmpTimestamp);
              final long _tmpDuration;
              _tmpDuration = cursor.getLong(_cursorIndexOfDuration);
              _item.setDuration(_tmpDuration);
              final int _tmpDirection;
              _tmpDirection = cursor.getInt(_cursorIndexOfDirection);
              _item.setDirection(_tmpDirection);
              final int _tmpType;
              _tmpType = cursor.getInt(_cursorIndexOfType);
              _item.setType(_tmpType);
              final String _tmpGroupCriteria;
              _tmpGroupCriteria = cursor.getString(_cursorIndexOfGroupCriteria);
              _item.setGroupCriteria(_tmpGroupCriteria);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, GroupChatSummary> searchGroupedRecents(final String searchQuery) {
    // searchQuery is used as the LIKE pattern exactly as given, so the caller supplies any
    // wildcards. "%55%" matches a name or number that contains 55, while a plain "55" matches only
    // a whole value of 55; LIKE compares ASCII letters case-insensitively. The WHERE filter runs
    // before grouping, so items_grouped counts only the matching rows.
    final String _sql = "SELECT  COUNT(group_criteria) AS items_grouped, id, uuid, name, number, avatar, timestamp, duration, direction, type, group_criteria FROM recent WHERE name LIKE ? OR number LIKE ? GROUP BY group_criteria ORDER BY timestamp DESC ";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
    // The same value fills both placeholders, the first for name and the second for number; a null
    // query matches no row.
    if (searchQuery == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, searchQuery);
    }
    if (searchQuery == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, searchQuery);
    }
    return new androidx.paging.DataSource.Factory<Integer, GroupChatSummary>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<GroupChatSummary> create() {
        // Every source the factory creates shares the single statement bound above, so the search
        // text is fixed for this factory's lifetime.
        return new androidx.room.paging.LimitOffsetDataSource<GroupChatSummary>(RecentDaoImpl.this.database, _statement, false, "recent") {
          @Override
          protected List<GroupChatSummary> convertRows(final Cursor cursor) {
            // Column lookup and mapping are identical to getGroupedRecents; keep the two readers
            // in step with the shared SELECT list.
            final int _cursorIndexOfMemberCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "items_grouped");
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfUuid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int _cursorIndexOfNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "number");
            final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "avatar");
            final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            final int _cursorIndexOfDirection = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
            final int _cursorIndexOfGroupCriteria = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "group_criteria");
            final List<GroupChatSummary> _result = new ArrayList<GroupChatSummary>(cursor.getCount());
            while (cursor.moveToNext()) {
              final GroupChatSummary _item;
              _item = new GroupChatSummary();
              final int _tmpMemberCount;
              _tmpMemberCount = cursor.getInt(_cursorIndexOfMemberCount);
              _item.setMemberCount(_tmpMemberCount);
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              _item.setRowId(_tmpId);
              final String _tmpUuid;
              _tmpUuid = cursor.getString(_cursorIndexOfUuid);
              _item.setUuid(_tmpUuid);
              final String _tmpName;
              _tmpName = cursor.getString(_cursorIndexOfName);
              _item.setName(_tmpName);
              final String _tmpNumber;
              _tmpNumber = cursor.getString(_cursorIndexOfNumber);
              _item.setNumber(_tmpNumber);
              final String _tmpAvatar;
              _tmpAvatar = cursor.getString(_cursorIndexOfAvatar);
              _item.setAvatar(_tmpAvatar);
              final long _tmpTimestamp;
              _tmpTimestamp = cursor.getLong(_cursorIndexOfTimestamp);
              _item.setTimestamp(_tmpTimestamp);
              final long _tmpDuration;
              _tmpDuration = cursor.getLong(_cursorIndexOfDuration);
              _item.setDuration(_tmpDuration);
              final int _tmpDirection;
              _tmpDirection = cursor.getInt(_cursorIndexOfDirection);
              _item.setDirection(_tmpDirection);
              final int _tmpType;
              _tmpType = cursor.getInt(_cursorIndexOfType);
              _item.setType(_tmpType);
              final String _tmpGroupCriteria;
              _tmpGroupCriteria = cursor.getString(_cursorIndexOfGroupCriteria);
              _item.setGroupCriteria(_tmpGroupCriteria);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }
}
