/*
 * Implements ExtensionDao on a Room database. Writes go through a prepared INSERT OR REPLACE and a
 * shared DELETE statement, each inside a transaction. Reads run SQL against the extensions table
 * and turn each row into an Extension by creating a default instance and setting every column
 * through its setter. List fields are stored as single strings, converted by Converters in both
 * directions. Every read except findByUserId skips archived rows, and replaceAll wraps the base
 * steps in one outer transaction so the delete and the inserts commit together.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import com.zenvavan.glocomgo.ui.settings.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public final class ExtensionDao_Impl extends ExtensionDao {
  /**
   * Database that every statement and transaction here runs against.
   */
  private final androidx.room.RoomDatabase __db;

  /**
   * Binds one Extension to the fourteen placeholders of the insert; insert(list) binds and
   * executes it once per element.
   */
  private final androidx.room.EntityInsertionAdapter<Extension> __insertionAdapterOfExtension;

  /**
   * A single DELETE statement that acquire hands out and release takes back, so each deleteAll
   * call reuses it.
   */
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Prepares both write statements once. Read queries are built anew on each call.
   */
  public ExtensionDao_Impl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExtension = new androidx.room.EntityInsertionAdapter<Extension>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind indexes: user_id is 1 and sms_did is 14. A row that
        // conflicts with an existing one on a unique key replaces it instead of failing.
        return "INSERT OR REPLACE INTO `extensions` (`user_id`,`extension`,`name`,`email`,`protocol`,`description`,`voicemail`,`avatar`,`dnd`,`departments`,`mobile_phones`,`show_in_app`,`archived`,`sms_did`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Extension value) {
        // Each text field is tested for null before binding, so a null value takes the bindNull
        // branch and never reaches bindString.
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getExtension() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExtension());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEmail());
        }
        if (value.getProtocol() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProtocol());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getVoicemail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVoicemail());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAvatar());
        }
        // dnd and showInApp are bound as numbers even while they still hold the -1 default.
        stmt.bindLong(9, value.getDnd());
        final String _tmp;
        // Departments are stored as one string built by Converters. The readers turn it back with
        // toStringList.
        _tmp = Converters.fromStringList(value.getDepartments());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        final String _tmp_1;
        // Goes through getPhoneNumbers, so an entity that holds only raw mobilePhones maps has
        // them converted first. The mobile_phones column therefore holds PhoneNumber data, not the
        // raw maps.
        _tmp_1 = Converters.fromPhoneNumbers(value.getPhoneNumbers());
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_1);
        }
        // showInApp is stored here even though the Parcel path does not carry it.
        stmt.bindLong(12, value.getShowInApp());
        final int _tmp_2;
        // Stored as 1 or 0, which are the values the archived = 0 filters in the queries test.
        _tmp_2 = value.isArchived() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.getSmsDid() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getSmsDid());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row is removed.
        final String _query = "DELETE FROM extensions";
        return _query;
      }
    };
  }

  /**
   * Writes the whole list through the insertion adapter. setTransactionSuccessful() is reached only
   * if no row throws, while endTransaction() runs in every case.
   */
  @Override
  public void insertAll(final List<Extension> extensions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfExtension.insert(extensions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same beginTransaction()/setTransactionSuccessful()/endTransaction() bracket as insertAll. The
   * statement is handed back through release in finally, even when execution throws.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Extension> findByExtensions(final ArrayList<String> extensionArrayList) {
    // Builds the IN list with one placeholder per input. For example, three extensions give IN
    // (?,?,?) and three arguments bound at indexes 1 to 3. An empty list gives IN (), which SQLite
    // accepts and which matches no row. Archived rows are left out, and results are sorted by
    // name.
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM extensions WHERE extension IN (");
    final int _inputSize = extensionArrayList.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND archived = 0 ORDER BY name");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // acquire takes a pooled query object sized for _argCount arguments; the finally block hands
    // it back.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : extensionArrayList) {
      // A null item is bound as NULL, which never satisfies IN, so it adds no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // Opened before the try, so the finally block only ever closes a cursor that exists. No
    // cancellation signal is passed.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the column order of
      // SELECT * does not matter. A missing column throws here.
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfMobilePhones = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      // Sized to the row count up front.
      final List<Extension> _result = new ArrayList<Extension>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Extension _item_1;
        // Starts from the default constructor, so fields with no column keep their defaults:
        // mobilePhones stays an empty list and presence stays null.
        _item_1 = new Extension();
        final String _tmpUserId;
        // getString gives null for a NULL column, so a stored NULL replaces the empty-string
        // default.
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item_1.setUserId(_tmpUserId);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _item_1.setExtension(_tmpExtension);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item_1.setName(_tmpName);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _item_1.setEmail(_tmpEmail);
        final String _tmpProtocol;
        _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        _item_1.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item_1.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        _item_1.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item_1.setAvatar(_tmpAvatar);
        final int _tmpDnd;
        _tmpDnd = _cursor.getInt(_cursorIndexOfDnd);
        _item_1.setDnd(_tmpDnd);
        final List<String> _tmpDepartments;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDepartments);
        _tmpDepartments = Converters.toStringList(_tmp);
        _item_1.setDepartments(_tmpDepartments);
        final List<PhoneNumber> _tmpPhoneNumbers;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfMobilePhones);
        // The mobile_phones column fills phoneNumbers, not mobilePhones.
        _tmpPhoneNumbers = Converters.toPhoneNumbers(_tmp_1);
        _item_1.setPhoneNumbers(_tmpPhoneNumbers);
        final int _tmpShowInApp;
        _tmpShowInApp = _cursor.getInt(_cursorIndexOfShowInApp);
        _item_1.setShowInApp(_tmpShowInApp);
        final boolean _tmpArchived;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfArchived);
        // Any nonzero value reads as archived.
        _tmpArchived = _tmp_2 != 0;
        _item_1.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        _item_1.setSmsDid(_tmpSmsDid);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Runs even if a row fails to convert, so the cursor is closed and the query object goes
      // back to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Extension> findByUserIds(final ArrayList<String> userIdArrayList) {
    // Uses the same placeholder scheme as findByExtensions but matches user_id. Archived rows are
    // left out. There is no ORDER BY, so rows come back in whatever order SQLite returns them.
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM extensions WHERE user_id IN (");
    final int _inputSize = userIdArrayList.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND archived = 0");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : userIdArrayList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfMobilePhones = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      final List<Extension> _result = new ArrayList<Extension>(_cursor.getCount());
      // Each row becomes an Extension exactly as in findByExtensions.
      while (_cursor.moveToNext()) {
        final Extension _item_1;
        _item_1 = new Extension();
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item_1.setUserId(_tmpUserId);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _item_1.setExtension(_tmpExtension);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item_1.setName(_tmpName);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _item_1.setEmail(_tmpEmail);
        final String _tmpProtocol;
        _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        _item_1.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item_1.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        _item_1.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item_1.setAvatar(_tmpAvatar);
        final int _tmpDnd;
        _tmpDnd = _cursor.getInt(_cursorIndexOfDnd);
        _item_1.setDnd(_tmpDnd);
        final List<String> _tmpDepartments;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDepartments);
        _tmpDepartments = Converters.toStringList(_tmp);
        _item_1.setDepartments(_tmpDepartments);
        final List<PhoneNumber> _tmpPhoneNumbers;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfMobilePhones);
        _tmpPhoneNumbers = Converters.toPhoneNumbers(_tmp_1);
        _item_1.setPhoneNumbers(_tmpPhoneNumbers);
        final int _tmpShowInApp;
        _tmpShowInApp = _cursor.getInt(_cursorIndexOfShowInApp);
        _item_1.setShowInApp(_tmpShowInApp);
        final boolean _tmpArchived;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfArchived);
        _tmpArchived = _tmp_2 != 0;
        _item_1.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        _item_1.setSmsDid(_tmpSmsDid);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Extension findByUserId(final String userId) {
    // Unlike the list queries, this one has no archived filter, so an archived row can be
    // returned. A null userId binds NULL, and user_id = NULL matches nothing, so the result is
    // null.
    final String _sql = "SELECT * FROM extensions WHERE user_id = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfMobilePhones = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      final Extension _result;
      // Only the first row is read, so any further rows with the same user_id are ignored. With no
      // row at all, the method returns null.
      if (_cursor.moveToFirst()) {
        _result = new Extension();
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _result.setExtension(_tmpExtension);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpProtocol;
        _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        _result.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _result.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        _result.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _result.setAvatar(_tmpAvatar);
        final int _tmpDnd;
        _tmpDnd = _cursor.getInt(_cursorIndexOfDnd);
        _result.setDnd(_tmpDnd);
        final List<String> _tmpDepartments;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDepartments);
        _tmpDepartments = Converters.toStringList(_tmp);
        _result.setDepartments(_tmpDepartments);
        final List<PhoneNumber> _tmpPhoneNumbers;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfMobilePhones);
        _tmpPhoneNumbers = Converters.toPhoneNumbers(_tmp_1);
        _result.setPhoneNumbers(_tmpPhoneNumbers);
        final int _tmpShowInApp;
        _tmpShowInApp = _cursor.getInt(_cursorIndexOfShowInApp);
        _result.setShowInApp(_tmpShowInApp);
        final boolean _tmpArchived;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfArchived);
        _tmpArchived = _tmp_2 != 0;
        _result.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        _result.setSmsDid(_tmpSmsDid);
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
  public List<Extension> findActive() {
    // Selects all non-archived rows sorted by name. The query takes no arguments, so it is
    // acquired with zero slots.
    final String _sql = "SELECT * FROM extensions WHERE archived = 0 ORDER BY name";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfMobilePhones = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      final List<Extension> _result = new ArrayList<Extension>(_cursor.getCount());
      // Each row is mapped the same way as in the other readers.
      while (_cursor.moveToNext()) {
        final Extension _item;
        _item = new Extension();
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _item.setExtension(_tmpExtension);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _item.setEmail(_tmpEmail);
        final String _tmpProtocol;
        _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        _item.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        _item.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item.setAvatar(_tmpAvatar);
        final int _tmpDnd;
        _tmpDnd = _cursor.getInt(_cursorIndexOfDnd);
        _item.setDnd(_tmpDnd);
        final List<String> _tmpDepartments;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDepartments);
        _tmpDepartments = Converters.toStringList(_tmp);
        _item.setDepartments(_tmpDepartments);
        final List<PhoneNumber> _tmpPhoneNumbers;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfMobilePhones);
        _tmpPhoneNumbers = Converters.toPhoneNumbers(_tmp_1);
        _item.setPhoneNumbers(_tmpPhoneNumbers);
        final int _tmpShowInApp;
        _tmpShowInApp = _cursor.getInt(_cursorIndexOfShowInApp);
        _item.setShowInApp(_tmpShowInApp);
        final boolean _tmpArchived;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfArchived);
        _tmpArchived = _tmp_2 != 0;
        _item.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        _item.setSmsDid(_tmpSmsDid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void replaceAll(final List<Extension> delete, final List<Extension> insert) {
    // deleteAll and insertAll open their own transactions, which nest inside this one. If any step
    // throws, setTransactionSuccessful is skipped and endTransaction rolls back the whole batch,
    // so a failed insert does not leave the table empty. The ExtensionsLoaded event is posted
    // inside super.replaceAll, before endTransaction commits.
    __db.beginTransaction();
    try {
      super.replaceAll(delete, insert);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
