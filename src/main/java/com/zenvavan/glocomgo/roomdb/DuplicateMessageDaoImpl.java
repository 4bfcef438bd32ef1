/*
 * Room-backed implementation of DuplicateMessageDao over duplicate_message_table, where rows
 * sharing a duplicate_key form one group of message ids. The constructor builds a pooled insertion
 * adapter and two shared delete statements once. The write methods borrow them, run them inside a
 * transaction and then release them. The two id lookups bind a fresh RoomSQLiteQuery on each call
 * and copy the single message_id column into a long array.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DuplicateMessageDaoImpl extends DuplicateMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DuplicateRecord> __insertionAdapterOfDuplicateRecord;

  private final SharedSQLiteStatement __deleteStatement_deleteByMessage;

  private final SharedSQLiteStatement __deleteStatement_deleteAll;

  public DuplicateMessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDuplicateRecord = new EntityInsertionAdapter<DuplicateRecord>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, DuplicateRecord value) {
        // A null key is stored as SQL NULL; the lookups compare keys with =, which never matches
        // NULL, so such a row is never returned, not even for its own message.
        if (value.duplicateKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.duplicateKey);
        }
        // getDuplicateIdsByUid matches message_id against message._id, so this value is expected
        // to be the message's row id.
        stmt.bindLong(2, value.messageUid);
      }

      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `duplicate_message_table` (`duplicate_key`,`message_id`) VALUES (?,?)";
      }
    };
    // Shared statements are reused across calls; every acquire must be paired with a release so
    // the cached statement can be handed out again.
    this.__deleteStatement_deleteByMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = ?)";
        return _query;
      }
    };
    this.__deleteStatement_deleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM duplicate_message_table";
        return _query;
      }
    };
  }

  // The inner select finds the duplicate_key of messageId and the outer select returns every
  // message_id with that key, messageId included. For example, rows (k1,5), (k1,9), (k2,4) with
  // messageId 9 give [5, 9]. If messageId has no row, the inner select yields NULL and the array
  // is empty.
  @Override
  public long[] getDuplicateIds(long messageId) {
    final String _sql = "SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id =?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageId);
    // Room checks that this blocking call is not made from inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The array is sized from the cursor's row count up front, so the loop fills it exactly.
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // Both are freed in finally, so a failure while reading still closes the cursor and returns
      // the query to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long[] getDuplicateIdsByUid(String uid) {
    final String _sql = "SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = (SELECT _id FROM message WHERE uid = ?))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, which matches no message, so the result is empty.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(DuplicateRecord duplicateRecord) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, endTransaction runs without setTransactionSuccessful and the insert
    // is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDuplicateRecord.insert(duplicateRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByMessage(long messageId) {
    __db.assertNotSuspendingTransaction();
    // A messageId with no row makes the inner select NULL, and the call then deletes nothing.
    final SupportSQLiteStatement _stmt = __deleteStatement_deleteByMessage.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, messageId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends and inside finally, so it returns to
      // the pool even when the delete throws.
      __deleteStatement_deleteByMessage.release(_stmt);
    }
  }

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
}
