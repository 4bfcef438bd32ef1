/*
 * Room-style DAO for the mms_slide table, built on statements created once in the constructor.
 * Each write acquires a shared statement, binds arguments by position, runs it inside a
 * transaction and releases it. Each read acquires a pooled RoomSQLiteQuery, maps cursor rows to
 * MessageAttachment and releases both cursor and query in finally. The setters write the values 0,
 * 1, 2 and 3 into file_transfer_status, and updateContent and updateFileInfo both write 2. Reads
 * filter by msg_id or by id, and two of them also require type = 2.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the mms_slide table. Every write keeps the same order: assertNotSuspendingTransaction(),
 * then beginTransaction(), then the work, then setTransactionSuccessful(), and endTransaction() in
 * finally. This means endTransaction() runs even when the statement throws.
 */
public final class MmsSlideDaoImpl extends MessageDao2 {
  /**
   * The database that every statement, transaction and query of this DAO runs against.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT OR REPLACE used by insert() and insertAll().
   */
  private final EntityInsertionAdapter<MessageAttachment> __insertionAdapteroFMmsSlide;

  /**
   * Each shared statement compiles its SQL once, is handed out by acquire() and comes back through
   * release(); these fields hold one for each fixed UPDATE or DELETE below.
   */
  private final SharedSQLiteStatement __preparedStmtOfTransferring;

  private final SharedSQLiteStatement __preparedStmtOfUpdateContent;

  private final SharedSQLiteStatement __preparedStmtOfTransferFailed;

  private final SharedSQLiteStatement __preparedStmtOfResetTransfer;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFileInfo;

  public MmsSlideDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapteroFMmsSlide = new EntityInsertionAdapter<MessageAttachment>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. With OR REPLACE,
        // a non-zero id that already exists replaces that row. The ten placeholders are bound by
        // position 1 to 10 in bind() below.
        return "INSERT OR REPLACE INTO `mms_slide` (`id`,`msg_id`,`type`,`content`,`file_transfer_status`,`is_deleted`,`local_file_path`,`content_type`,`file_name`,`file_size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageAttachment value) {
        // Each string column takes the bindNull() branch when its value is null and the
        // bindString() branch otherwise. Numeric columns always go through bindLong().
        stmt.bindLong(1, value.getTransferState());
        stmt.bindLong(2, value.getChatType());
        stmt.bindLong(3, value.getMessageType());
        if (value.getContent() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getContent());
        }
        stmt.bindLong(5, value.getFileSize());
        stmt.bindLong(6, value.getDirection());
        if (value.getLocalFilePath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLocalFilePath());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContentType());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFileName());
        }
        // Position 10 is the last placeholder; the number of bindings must match the ten in
        // createQuery().
        stmt.bindLong(10, value.getTimestamp());
      }
    };
    // Sets file_transfer_status to 1 for one slide id; used by setTransferring().
    this.__preparedStmtOfTransferring = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE mms_slide SET file_transfer_status = 1 WHERE id = ?";
        return _query;
      }
    };
    // Writes the content and status 2 in one statement, so both change together.
    this.__preparedStmtOfUpdateContent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE mms_slide SET content = ?, file_transfer_status = 2 WHERE id = ?";
        return _query;
      }
    };
    // Sets status 3 for one slide id; used by setTransferFailed().
    this.__preparedStmtOfTransferFailed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE mms_slide SET file_transfer_status = 3 WHERE id = ?";
        return _query;
      }
    };
    // Sets status 0 for one slide id; used by resetTransfer().
    this.__preparedStmtOfResetTransfer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE mms_slide SET file_transfer_status = 0 WHERE id = ?";
        return _query;
      }
    };
    // Has no WHERE clause, so it empties the whole table; used by deleteAll().
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mms_slide";
        return _query;
      }
    };
    // Sets only is_deleted to 1. The row stays in the table and still appears in getSlides(),
    // whose query does not filter on is_deleted.
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE mms_slide SET is_deleted = 1 WHERE id = ?";
        return _query;
      }
    };
    // Sets file path, content type, name and size together with status 2 for one slide id.
    this.__preparedStmtOfUpdateFileInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE mms_slide SET file_transfer_status = 2, local_file_path = ?, content_type = ?, file_name = ?, file_size = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(MessageAttachment slide) {
    // Room's guard against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapteroFMmsSlide.insert(slide);
      // setTransactionSuccessful() is reached only if the insert did not throw; without it,
      // endTransaction() rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(List<MessageAttachment> slides) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All slides are inserted inside one transaction, and the result is returned only after
      // setTransactionSuccessful() has run.
      List<Long> _result = __insertionAdapteroFMmsSlide.insertAndReturnIdsList(slides);
      __db.setTransactionSuccessful();
      // Ids come back in the order of the input list; an empty list yields an empty list.
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markDeleted(int msgId) {
    // msgId is bound to the id column of the UPDATE, not to msg_id, so only the slide with that id
    // is marked.
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and handed back with release() in finally,
    // after endTransaction(), so it is released even when executeUpdateDelete() throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, msgId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  @Override
  public void updateFileInfo(int slideId, String path, String type, String name, long size) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFileInfo.acquire();
    int _argIndex = 1;
    // Positions 1 to 3 follow the SQL order of path, type and name. A null string goes through
    // bindNull(), so it clears the stored column.
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    _argIndex = 2;
    if (type == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, type);
    }
    _argIndex = 3;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 4;
    // size fills position 4, and slideId fills the WHERE placeholder at 5.
    _stmt.bindLong(_argIndex, size);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, slideId);
    // The statement is bound before beginTransaction(), so only the execution runs inside the
    // transaction.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFileInfo.release(_stmt);
    }
  }

  @Override
  public void setTransferring(int slideId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTransferring.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, slideId);
    __db.beginTransaction();
    try {
      // The number of changed rows is not checked, so an unknown slide id completes without error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTransferring.release(_stmt);
    }
  }

  @Override
  public void updateContent(int slideId, String content) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateContent.acquire();
    int _argIndex = 1;
    // A null content takes the bindNull() branch, but the status still becomes 2.
    if (content == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, content);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, slideId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateContent.release(_stmt);
    }
  }

  @Override
  public void setTransferFailed(int slideId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTransferFailed.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, slideId);
    __db.beginTransaction();
    try {
      // Same pattern as setTransferring, writing status 3 instead of 1.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTransferFailed.release(_stmt);
    }
  }

  @Override
  public void resetTransfer(int slideId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetTransfer.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, slideId);
    __db.beginTransaction();
    try {
      // Writes status 0; as with the other setters, an id that matches no row changes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetTransfer.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // There are no arguments to bind, so the statement goes straight into the transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete() also serves for DELETE; the affected row count it returns is
      // discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<MessageAttachment> getSlides(int msgId) {
    // Returns every slide of the message, including rows with is_deleted set. There is no ORDER
    // BY, so the order is whatever SQLite yields.
    final String _sql = "SELECT * FROM mms_slide WHERE msg_id = ?";
    // The second argument is the number of bind slots, here 1 for msg_id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, msgId);
    __db.assertNotSuspendingTransaction();
    // The cursor is closed and release() is called in finally, so both are released even if mapping
    // a row throws.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop; a missing column throws rather
      // than reading the wrong column.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msg_id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfFileTransferStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_transfer_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfLocalFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_file_path");
      final int _cursorIndexOfContentType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfFileName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      // Sized to the cursor's row count so the list does not have to grow while rows are added.
      final List<MessageAttachment> _result = new ArrayList<MessageAttachment>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MessageAttachment _item;
        final int _tmpMsgId;
        _tmpMsgId = _cursor.getInt(_cursorIndexOfMsgId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final int _tmpFileTransferStatus;
        _tmpFileTransferStatus = _cursor.getInt(_cursorIndexOfFileTransferStatus);
        final int _tmpIsDeleted;
        _tmpIsDeleted = _cursor.getInt(_cursorIndexOfIsDeleted);
        final String _tmpLocalFilePath;
        _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        // The constructor takes nine column values; the id column is read separately and applied
        // with setTransferState() after construction.
        _item = new MessageAttachment(_tmpMsgId,_tmpType,_tmpContent,_tmpFileTransferStatus,_tmpIsDeleted,_tmpLocalFilePath,_tmpContentType,_tmpFileName,_tmpFileSize);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setTransferState(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // release() returns the query to Room's shared pool, so the query must not be used after
      // this.
      _statement.release();
    }
  }

  @Override
  public List<MessageAttachment> getFileSlides(int msgId) {
    // Same mapping as getSlides, restricted to rows with type = 2; countFileSlides uses the same
    // filter.
    final String _sql = "SELECT * FROM mms_slide WHERE msg_id = ? AND type = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, msgId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msg_id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfFileTransferStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_transfer_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfLocalFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_file_path");
      final int _cursorIndexOfContentType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfFileName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final List<MessageAttachment> _result = new ArrayList<MessageAttachment>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MessageAttachment _item;
        final int _tmpMsgId;
        _tmpMsgId = _cursor.getInt(_cursorIndexOfMsgId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final int _tmpFileTransferStatus;
        _tmpFileTransferStatus = _cursor.getInt(_cursorIndexOfFileTransferStatus);
        final int _tmpIsDeleted;
        _tmpIsDeleted = _cursor.getInt(_cursorIndexOfIsDeleted);
        final String _tmpLocalFilePath;
        _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item = new MessageAttachment(_tmpMsgId,_tmpType,_tmpContent,_tmpFileTransferStatus,_tmpIsDeleted,_tmpLocalFilePath,_tmpContentType,_tmpFileName,_tmpFileSize);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setTransferState(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MessageAttachment getSlide(String id) {
    // A null id binds NULL, and "id = NULL" is never true in SQL, so no row matches and the result
    // is null.
    final String _sql = "SELECT * FROM mms_slide WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msg_id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfFileTransferStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_transfer_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfLocalFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_file_path");
      final int _cursorIndexOfContentType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfFileName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final MessageAttachment _result;
      // Only the first row is mapped; when no row matches, the method returns null rather than
      // throwing.
      if (_cursor.moveToFirst()) {
        final int _tmpMsgId;
        _tmpMsgId = _cursor.getInt(_cursorIndexOfMsgId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final int _tmpFileTransferStatus;
        _tmpFileTransferStatus = _cursor.getInt(_cursorIndexOfFileTransferStatus);
        final int _tmpIsDeleted;
        _tmpIsDeleted = _cursor.getInt(_cursorIndexOfIsDeleted);
        final String _tmpLocalFilePath;
        _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        // Same mapping as in getSlides, with id applied through setTransferState() afterwards.
        _result = new MessageAttachment(_tmpMsgId,_tmpType,_tmpContent,_tmpFileTransferStatus,_tmpIsDeleted,_tmpLocalFilePath,_tmpContentType,_tmpFileName,_tmpFileSize);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setTransferState(_tmpId);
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
  public int countFileSlides(int msgId) {
    // COUNT(*) returns one row even when nothing matches, so getInt(0) gives 0; the else branch
    // covers a cursor with no rows.
    final String _sql = "SELECT COUNT(*) FROM mms_slide WHERE msg_id = ? AND type = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, msgId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
