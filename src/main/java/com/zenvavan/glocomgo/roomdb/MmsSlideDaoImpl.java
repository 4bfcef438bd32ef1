package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.room.e_2;
import androidx.room.l_2;
import androidx.room.o_2;
import androidx.room.s;

import e.r.a.f_2;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the mms_slide table. Every write keeps the same order: b(), then c(), then the work,
 * then u(), and g() in finally. This means g() runs even when the statement throws.
 */
public final class MmsSlideDaoImpl extends MmsSlideDao {
  private final l_2 __db;

  private final e_2<MessageAttachment> __insertionAdapteroFMmsSlide;

  private final s __preparedStmtOfTransferring;

  private final s __preparedStmtOfUpdateContent;

  private final s __preparedStmtOfTransferFailed;

  private final s __preparedStmtOfResetTransfer;

  private final s __preparedStmtOfDeleteAll;

  private final s __preparedStmtOfMarkDeleted;

  private final s __preparedStmtOfUpdateFileInfo;

  public MmsSlideDaoImpl(l_2 __db) {
    this.__db = __db;
    this.__insertionAdapteroFMmsSlide = new e_2<MessageAttachment>(__db) {
      @Override
      public String d() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. With OR REPLACE,
        // a non-zero id that already exists replaces that row. The ten placeholders are bound by
        // position 1 to 10 in g() below.
        return "INSERT OR REPLACE INTO `mms_slide` (`id`,`msg_id`,`type`,`content`,`file_transfer_status`,`is_deleted`,`local_file_path`,`content_type`,`file_name`,`file_size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(f_2 stmt, MessageAttachment value) {
        // Each string column takes the D() branch when its value is null and the s() branch
        // otherwise. Numeric columns always go through Y().
        stmt.Y(1, value.getTransferState());
        stmt.Y(2, value.getChatType());
        stmt.Y(3, value.getMessageType());
        if (value.getContent() == null) {
          stmt.D(4);
        } else {
          stmt.s(4, value.getContent());
        }
        stmt.Y(5, value.getFileSize());
        stmt.Y(6, value.getDirection());
        if (value.getLocalFilePath() == null) {
          stmt.D(7);
        } else {
          stmt.s(7, value.getLocalFilePath());
        }
        if (value.getContentType() == null) {
          stmt.D(8);
        } else {
          stmt.s(8, value.getContentType());
        }
        if (value.getFileName() == null) {
          stmt.D(9);
        } else {
          stmt.s(9, value.getFileName());
        }
        stmt.Y(10, value.getTimestamp());
      }
    };
    // file_transfer_status values written by these statements: 0 on reset, 1 while transferring, 2
    // once content or file info is stored, 3 on failure.
    this.__preparedStmtOfTransferring = new s(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE mms_slide SET file_transfer_status = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateContent = new s(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE mms_slide SET content = ?, file_transfer_status = 2 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfTransferFailed = new s(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE mms_slide SET file_transfer_status = 3 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetTransfer = new s(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE mms_slide SET file_transfer_status = 0 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new s(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM mms_slide";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDeleted = new s(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE mms_slide SET is_deleted = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFileInfo = new s(__db) {
      @Override
      public String d() {
        // Status 2 is written in the same statement as the file details, so both change together
        // or not at all.
        final String _query = "UPDATE mms_slide SET file_transfer_status = 2, local_file_path = ?, content_type = ?, file_name = ?, file_size = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(MessageAttachment slide) {
    __db.b();
    __db.c();
    try {
      // With OR REPLACE, a slide whose id already exists overwrites that row instead of failing.
      __insertionAdapteroFMmsSlide.i(slide);
      __db.u();
    } finally {
      __db.g();
    }
  }

  @Override
  public List<Long> insertAll(List<MessageAttachment> slides) {
    __db.b();
    __db.c();
    try {
      // All slides are inserted inside one transaction, and the result is returned only after u()
      // has run.
      List<Long> _result = __insertionAdapteroFMmsSlide.k(slides);
      __db.u();
      return _result;
    } finally {
      __db.g();
    }
  }

  @Override
  public void markDeleted(int msgId) {
    __db.b();
    // The statement is taken before the transaction and handed back with f() in finally, after
    // g(), so it is released even when x() throws.
    final f_2 _stmt = __preparedStmtOfMarkDeleted.a();
    int _argIndex = 1;
    // The value is matched against the id column in the WHERE clause.
    _stmt.Y(_argIndex, msgId);
    __db.c();
    try {
      _stmt.x();
      __db.u();
    } finally {
      __db.g();
      __preparedStmtOfMarkDeleted.f(_stmt);
    }
  }

  @Override
  public void updateFileInfo(int slideId, String path, String type, String name, long size) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfUpdateFileInfo.a();
    // Placeholder order follows the SQL: path, type, name, size, then the id in the WHERE clause.
    int _argIndex = 1;
    if (path == null) {
      _stmt.D(_argIndex);
    } else {
      _stmt.s(_argIndex, path);
    }
    _argIndex = 2;
    if (type == null) {
      _stmt.D(_argIndex);
    } else {
      _stmt.s(_argIndex, type);
    }
    _argIndex = 3;
    if (name == null) {
      _stmt.D(_argIndex);
    } else {
      _stmt.s(_argIndex, name);
    }
    _argIndex = 4;
    _stmt.Y(_argIndex, size);
    _argIndex = 5;
    _stmt.Y(_argIndex, slideId);
    __db.c();
    try {
      _stmt.x();
      __db.u();
    } finally {
      __db.g();
      __preparedStmtOfUpdateFileInfo.f(_stmt);
    }
  }

  @Override
  public void setTransferring(int slideId) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfTransferring.a();
    int _argIndex = 1;
    _stmt.Y(_argIndex, slideId);
    __db.c();
    try {
      _stmt.x();
      __db.u();
    } finally {
      __db.g();
      __preparedStmtOfTransferring.f(_stmt);
    }
  }

  @Override
  public void updateContent(int slideId, String content) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfUpdateContent.a();
    int _argIndex = 1;
    // A null content takes the D() branch, but the status still becomes 2.
    if (content == null) {
      _stmt.D(_argIndex);
    } else {
      _stmt.s(_argIndex, content);
    }
    _argIndex = 2;
    _stmt.Y(_argIndex, slideId);
    __db.c();
    try {
      _stmt.x();
      __db.u();
    } finally {
      __db.g();
      __preparedStmtOfUpdateContent.f(_stmt);
    }
  }

  @Override
  public void setTransferFailed(int slideId) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfTransferFailed.a();
    int _argIndex = 1;
    _stmt.Y(_argIndex, slideId);
    __db.c();
    try {
      _stmt.x();
      __db.u();
    } finally {
      __db.g();
      __preparedStmtOfTransferFailed.f(_stmt);
    }
  }

  @Override
  public void resetTransfer(int slideId) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfResetTransfer.a();
    int _argIndex = 1;
    _stmt.Y(_argIndex, slideId);
    __db.c();
    try {
      _stmt.x();
      __db.u();
    } finally {
      __db.g();
      __preparedStmtOfResetTransfer.f(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.b();
    // No WHERE clause: this removes every slide of every message.
    final f_2 _stmt = __preparedStmtOfDeleteAll.a();
    __db.c();
    try {
      _stmt.x();
      __db.u();
    } finally {
      __db.g();
      __preparedStmtOfDeleteAll.f(_stmt);
    }
  }

  @Override
  public List<MessageAttachment> getSlides(int msgId) {
    final String _sql = "SELECT * FROM mms_slide WHERE msg_id = ?";
    final o_2 _statement = o_2.f(_sql, 1);
    int _argIndex = 1;
    _statement.Y(_argIndex, msgId);
    __db.b();
    // The cursor is closed and T() is called in finally, so both are released even if mapping a
    // row throws.
    final Cursor _cursor = androidx.room.x.c.b(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, so the column order of SELECT *
      // does not matter.
      final int _cursorIndexOfId = androidx.room.x.b.c(_cursor, "id");
      final int _cursorIndexOfMsgId = androidx.room.x.b.c(_cursor, "msg_id");
      final int _cursorIndexOfType = androidx.room.x.b.c(_cursor, "type");
      final int _cursorIndexOfContent = androidx.room.x.b.c(_cursor, "content");
      final int _cursorIndexOfFileTransferStatus = androidx.room.x.b.c(_cursor, "file_transfer_status");
      final int _cursorIndexOfIsDeleted = androidx.room.x.b.c(_cursor, "is_deleted");
      final int _cursorIndexOfLocalFilePath = androidx.room.x.b.c(_cursor, "local_file_path");
      final int _cursorIndexOfContentType = androidx.room.x.b.c(_cursor, "content_type");
      final int _cursorIndexOfFileName = androidx.room.x.b.c(_cursor, "file_name");
      final int _cursorIndexOfFileSize = androidx.room.x.b.c(_cursor, "file_size");
      // An msgId with no rows gives an empty list, never null.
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
      _statement.T();
    }
  }

  @Override
  public List<MessageAttachment> getFileSlides(int msgId) {
    // Same mapping as getSlides, limited to rows with type 2.
    final String _sql = "SELECT * FROM mms_slide WHERE msg_id = ? AND type = 2";
    final o_2 _statement = o_2.f(_sql, 1);
    int _argIndex = 1;
    _statement.Y(_argIndex, msgId);
    __db.b();
    final Cursor _cursor = androidx.room.x.c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.x.b.c(_cursor, "id");
      final int _cursorIndexOfMsgId = androidx.room.x.b.c(_cursor, "msg_id");
      final int _cursorIndexOfType = androidx.room.x.b.c(_cursor, "type");
      final int _cursorIndexOfContent = androidx.room.x.b.c(_cursor, "content");
      final int _cursorIndexOfFileTransferStatus = androidx.room.x.b.c(_cursor, "file_transfer_status");
      final int _cursorIndexOfIsDeleted = androidx.room.x.b.c(_cursor, "is_deleted");
      final int _cursorIndexOfLocalFilePath = androidx.room.x.b.c(_cursor, "local_file_path");
      final int _cursorIndexOfContentType = androidx.room.x.b.c(_cursor, "content_type");
      final int _cursorIndexOfFileName = androidx.room.x.b.c(_cursor, "file_name");
      final int _cursorIndexOfFileSize = androidx.room.x.b.c(_cursor, "file_size");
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
      _statement.T();
    }
  }

  @Override
  public MessageAttachment getSlide(String id) {
    final String _sql = "SELECT * FROM mms_slide WHERE id = ?";
    final o_2 _statement = o_2.f(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.D(_argIndex);
    } else {
      _statement.s(_argIndex, id);
    }
    __db.b();
    final Cursor _cursor = androidx.room.x.c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.x.b.c(_cursor, "id");
      final int _cursorIndexOfMsgId = androidx.room.x.b.c(_cursor, "msg_id");
      final int _cursorIndexOfType = androidx.room.x.b.c(_cursor, "type");
      final int _cursorIndexOfContent = androidx.room.x.b.c(_cursor, "content");
      final int _cursorIndexOfFileTransferStatus = androidx.room.x.b.c(_cursor, "file_transfer_status");
      final int _cursorIndexOfIsDeleted = androidx.room.x.b.c(_cursor, "is_deleted");
      final int _cursorIndexOfLocalFilePath = androidx.room.x.b.c(_cursor, "local_file_path");
      final int _cursorIndexOfContentType = androidx.room.x.b.c(_cursor, "content_type");
      final int _cursorIndexOfFileName = androidx.room.x.b.c(_cursor, "file_name");
      final int _cursorIndexOfFileSize = androidx.room.x.b.c(_cursor, "file_size");
      final MessageAttachment _result;
      // Only the first row is read. If no row matches, the result is null.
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
      _statement.T();
    }
  }

  @Override
  public int countFileSlides(int msgId) {
    // COUNT(*) always yields one row, so the 0 fallback only covers an empty cursor.
    final String _sql = "SELECT COUNT(*) FROM mms_slide WHERE msg_id = ? AND type = 2";
    final o_2 _statement = o_2.f(_sql, 1);
    int _argIndex = 1;
    _statement.Y(_argIndex, msgId);
    __db.b();
    final Cursor _cursor = androidx.room.x.c.b(__db, _statement, false, null);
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
      _statement.T();
    }
  }
}
