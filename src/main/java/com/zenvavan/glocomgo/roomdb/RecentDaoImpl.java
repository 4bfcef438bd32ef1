package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO implementation over the `recent` table. Every write calls c() before its statement and
 * g() in a finally, and reaches u() only when the statement returned without throwing. Keep that
 * order when adding methods.
 */
public final class RecentDaoImpl extends RecentDao {
  private final androidx.room.l_2 database;

  private final androidx.room.e_2<Recent> insertionAdapterOfRecent;

  private final androidx.room.d_2<Recent> updateAdapterOfRecent;

  private final androidx.room.s deleteByNumberStatement;

  private final androidx.room.s deleteAllStatement;

  private final androidx.room.s deleteOlderThanStatement;

  private final androidx.room.s updateNameAvatarStatement;

  public RecentDaoImpl(androidx.room.l_2 database) {
    this.database = database;
    // The column order in the SQL below fixes bind indexes 1 to 10 in g(). Reordering one without
    // the other writes values into the wrong columns.
    this.insertionAdapterOfRecent = new androidx.room.e_2<Recent>(database) {
      @Override
      public String d() {
        // INSERT OR REPLACE removes a row that clashes on a unique constraint and inserts the new
        // one instead of failing. nullif(?, 0) sends a row id of 0 as NULL rather than 0, so a
        // Recent with rowId 0 is never inserted with the literal id 0.
        return "INSERT OR REPLACE INTO `recent` (`id`,`uuid`,`number`,`name`,`duration`,`timestamp`,`direction`,`type`,`avatar`,`group_criteria`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(e.r.a.f_2 statement, Recent entity) {
        // Row id, duration, timestamp, direction and type are bound as integers. Each nullable
        // string getter is checked first, so a null never reaches s(...).
        statement.Y(1, entity.getRowId());
        if (entity.getUuid() == null) {
          statement.D(2);
        } else {
          statement.s(2, entity.getUuid());
        }
        if (entity.getNumber() == null) {
          statement.D(3);
        } else {
          statement.s(3, entity.getNumber());
        }
        if (entity.getName() == null) {
          statement.D(4);
        } else {
          statement.s(4, entity.getName());
        }
        statement.Y(5, entity.getDuration());
        statement.Y(6, entity.getTimestamp());
        statement.Y(7, entity.getDirection());
        statement.Y(8, entity.getType());
        if (entity.getAvatar() == null) {
          statement.D(9);
        } else {
          statement.s(9, entity.getAvatar());
        }
        if (entity.getGroupCriteria() == null) {
          statement.D(10);
        } else {
          statement.s(10, entity.getGroupCriteria());
        }
      }
    };
    // Deletion adapter for recent; created but never kept.
    new androidx.room.d_2<Recent>(database) {
      @Override
      public String d() {
        return "DELETE FROM `recent` WHERE `id` = ?";
      }

      @Override
      public void g(e.r.a.f_2 statement, Recent entity) {
        statement.Y(1, entity.getRowId());
      }
    };
    this.updateAdapterOfRecent = new androidx.room.d_2<Recent>(database) {
      @Override
      public String d() {
        // The id is bound twice from getRowId(): index 1 in SET and index 11 in WHERE, so an
        // update never moves a row to another id. UPDATE OR ABORT stops the statement on a
        // constraint clash.
        return "UPDATE OR ABORT `recent` SET `id` = ?,`uuid` = ?,`number` = ?,`name` = ?,`duration` = ?,`timestamp` = ?,`direction` = ?,`type` = ?,`avatar` = ?,`group_criteria` = ? WHERE `id` = ?";
      }

      @Override
      public void g(e.r.a.f_2 statement, Recent entity) {
        statement.Y(1, entity.getRowId());
        if (entity.getUuid() == null) {
          statement.D(2);
        } else {
          statement.s(2, entity.getUuid());
        }
        if (entity.getNumber() == null) {
          statement.D(3);
        } else {
          statement.s(3, entity.getNumber());
        }
        if (entity.getName() == null) {
          statement.D(4);
        } else {
          statement.s(4, entity.getName());
        }
        statement.Y(5, entity.getDuration());
        statement.Y(6, entity.getTimestamp());
        statement.Y(7, entity.getDirection());
        statement.Y(8, entity.getType());
        if (entity.getAvatar() == null) {
          statement.D(9);
        } else {
          statement.s(9, entity.getAvatar());
        }
        if (entity.getGroupCriteria() == null) {
          statement.D(10);
        } else {
          statement.s(10, entity.getGroupCriteria());
        }
        // If the Recent's row id matches no row, nothing is updated and no error is raised.
        statement.Y(11, entity.getRowId());
      }
    };
    this.deleteByNumberStatement = new androidx.room.s(database) {
      @Override
      public String d() {
        return "DELETE FROM recent WHERE number=?";
      }
    };
    this.deleteAllStatement = new androidx.room.s(database) {
      @Override
      public String d() {
        return "DELETE FROM recent";
      }
    };
    this.deleteOlderThanStatement = new androidx.room.s(database) {
      @Override
      public String d() {
        // The bound is inclusive. For example, deleteOlderThan(1000) removes rows at 999 and 1000
        // and keeps the row at 1001.
        return "DELETE FROM recent WHERE timestamp <= ?";
      }
    };
    this.updateNameAvatarStatement = new androidx.room.s(database) {
      @Override
      public String d() {
        // Changes every row with the given number, not a single row.
        return "UPDATE recent SET name= ? ,avatar= ?  WHERE number = ?";
      }
    };
  }

  @Override
  public long insert(final Recent recent) {
    this.database.b();
    this.database.c();
    try {
      final long _result = this.insertionAdapterOfRecent.j(recent);
      this.database.u();
      return _result;
    } finally {
      // Runs even when the insert throws, in which case u() is skipped.
      this.database.g();
    }
  }

  @Override
  protected void insertAll(final List<Recent> recent) {
    this.database.b();
    this.database.c();
    try {
      this.insertionAdapterOfRecent.h(recent);
      this.database.u();
    } finally {
      this.database.g();
    }
  }

  @Override
  public void update(final Recent recent) {
    this.database.b();
    this.database.c();
    try {
      this.updateAdapterOfRecent.h(recent);
      this.database.u();
    } finally {
      this.database.g();
    }
  }

  @Override
  public void deleteByNumber(final String toNumb) {
    this.database.b();
    // The statement is bound before c(), and each a() is matched by f(_stmt) in the finally, even
    // when x() throws.
    final e.r.a.f_2 _stmt = this.deleteByNumberStatement.a();
    // A null number binds SQL NULL, and number = NULL is never true, so nothing is deleted.
    if (toNumb == null) {
      _stmt.D(1);
    } else {
      _stmt.s(1, toNumb);
    }
    this.database.c();
    try {
      _stmt.x();
      this.database.u();
    } finally {
      this.database.g();
      this.deleteByNumberStatement.f(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    this.database.b();
    final e.r.a.f_2 _stmt = this.deleteAllStatement.a();
    this.database.c();
    try {
      _stmt.x();
      this.database.u();
    } finally {
      this.database.g();
      this.deleteAllStatement.f(_stmt);
    }
  }

  @Override
  public void deleteOlderThan(final long timestamp) {
    this.database.b();
    final e.r.a.f_2 _stmt = this.deleteOlderThanStatement.a();
    _stmt.Y(1, timestamp);
    this.database.c();
    try {
      _stmt.x();
      this.database.u();
    } finally {
      this.database.g();
      this.deleteOlderThanStatement.f(_stmt);
    }
  }

  @Override
  public List<Recent> getUnnamedRecents() {
    // Only rows with type = 1 are read. A NULL name fails the equality test, so rows with no name
    // at all are not returned.
    final String _sql = "SELECT * FROM recent WHERE type = 1 AND name = ''";
    final androidx.room.o_2 _statement = androidx.room.o_2.f(_sql, 0);
    this.database.b();
    final Cursor _cursor = androidx.room.x.c.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = androidx.room.x.b.c(_cursor, "id");
      final int _cursorIndexOfUuid = androidx.room.x.b.c(_cursor, "uuid");
      final int _cursorIndexOfNumber = androidx.room.x.b.c(_cursor, "number");
      final int _cursorIndexOfName = androidx.room.x.b.c(_cursor, "name");
      final int _cursorIndexOfDuration = androidx.room.x.b.c(_cursor, "duration");
      final int _cursorIndexOfTimestamp = androidx.room.x.b.c(_cursor, "timestamp");
      final int _cursorIndexOfDirection = androidx.room.x.b.c(_cursor, "direction");
      final int _cursorIndexOfType = androidx.room.x.b.c(_cursor, "type");
      final int _cursorIndexOfAvatar = androidx.room.x.b.c(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = androidx.room.x.b.c(_cursor, "group_criteria");
      // Presized to the row count. An empty result gives an empty list, never null.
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
      // Runs whether reading succeeds or throws, so the cursor does not stay open.
      _cursor.close();
      _statement.T();
    }
  }

  @Override
  public List<Recent> getRecentsWithoutAvatar() {
    // Only NULL avatars match. Any stored string, however short, counts as having an avatar.
    final String _sql = "SELECT * FROM recent WHERE avatar IS NULL";
    final androidx.room.o_2 _statement = androidx.room.o_2.f(_sql, 0);
    this.database.b();
    final Cursor _cursor = androidx.room.x.c.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = androidx.room.x.b.c(_cursor, "id");
      final int _cursorIndexOfUuid = androidx.room.x.b.c(_cursor, "uuid");
      final int _cursorIndexOfNumber = androidx.room.x.b.c(_cursor, "number");
      final int _cursorIndexOfName = androidx.room.x.b.c(_cursor, "name");
      final int _cursorIndexOfDuration = androidx.room.x.b.c(_cursor, "duration");
      final int _cursorIndexOfTimestamp = androidx.room.x.b.c(_cursor, "timestamp");
      final int _cursorIndexOfDirection = androidx.room.x.b.c(_cursor, "direction");
      final int _cursorIndexOfType = androidx.room.x.b.c(_cursor, "type");
      final int _cursorIndexOfAvatar = androidx.room.x.b.c(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = androidx.room.x.b.c(_cursor, "group_criteria");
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
      _cursor.close();
      _statement.T();
    }
  }

  @Override
  public long saveRecent(final Recent rec) {
    // u() is reached only when super.saveRecent returns normally. g() runs in every case.
    this.database.c();
    try {
      final long _result = super.saveRecent(rec);
      this.database.u();
      return _result;
    } finally {
      this.database.g();
    }
  }

  @Override
  public void saveRecents(final List<Recent> rs) {
    // One c()/g() pair wraps the whole list, not one pair per item.
    this.database.c();
    try {
      super.saveRecents(rs);
      this.database.u();
    } finally {
      this.database.g();
    }
  }

  @Override
  public void updateNameAndAvatar(final String name, final String extName, final String toNumb) {
    this.database.b();
    final e.r.a.f_2 _stmt = this.updateNameAvatarStatement.a();
    if (name == null) {
      _stmt.D(1);
    } else {
      _stmt.s(1, name);
    }
    if (extName == null) {
      _stmt.D(2);
    } else {
      _stmt.s(2, extName);
    }
    if (toNumb == null) {
      _stmt.D(3);
    } else {
      _stmt.s(3, toNumb);
    }
    this.database.c();
    try {
      _stmt.x();
      this.database.u();
    } finally {
      this.database.g();
      this.updateNameAvatarStatement.f(_stmt);
    }
  }

  @Override
  public Recent getLast() {
    // Picks the highest id, which need not be the latest timestamp. Returns null when the table is
    // empty.
    final String _sql = "SELECT * FROM recent ORDER BY id DESC  LIMIT 1";
    final androidx.room.o_2 _statement = androidx.room.o_2.f(_sql, 0);
    this.database.b();
    final Cursor _cursor = androidx.room.x.c.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = androidx.room.x.b.c(_cursor, "id");
      final int _cursorIndexOfUuid = androidx.room.x.b.c(_cursor, "uuid");
      final int _cursorIndexOfNumber = androidx.room.x.b.c(_cursor, "number");
      final int _cursorIndexOfName = androidx.room.x.b.c(_cursor, "name");
      final int _cursorIndexOfDuration = androidx.room.x.b.c(_cursor, "duration");
      final int _cursorIndexOfTimestamp = androidx.room.x.b.c(_cursor, "timestamp");
      final int _cursorIndexOfDirection = androidx.room.x.b.c(_cursor, "direction");
      final int _cursorIndexOfType = androidx.room.x.b.c(_cursor, "type");
      final int _cursorIndexOfAvatar = androidx.room.x.b.c(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = androidx.room.x.b.c(_cursor, "group_criteria");
      final Recent _result;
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
      _cursor.close();
      _statement.T();
    }
  }

  @Override
  public LiveData<List<Recent>> watchByNumber(final String contact) {
    // Ordered newest first by timestamp. A null contact binds NULL, so every run yields an empty
    // list.
    final String _sql = "SELECT * FROM recent WHERE number =? ORDER BY timestamp DESC ";
    final androidx.room.o_2 _statement = androidx.room.o_2.f(_sql, 1);
    if (contact == null) {
      _statement.D(1);
    } else {
      _statement.s(1, contact);
    }
    // The bound statement is reused by every run of call(). Each run closes its own cursor, but
    // the statement's T() is left to finalize.
    return this.database.j().d(new String[] {"recent"}, false, new Callable<List<Recent>>() {
      @Override
      public List<Recent> call() throws Exception {
        final Cursor _cursor = androidx.room.x.c.b(RecentDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfRowId = androidx.room.x.b.c(_cursor, "id");
          final int _cursorIndexOfUuid = androidx.room.x.b.c(_cursor, "uuid");
          final int _cursorIndexOfNumber = androidx.room.x.b.c(_cursor, "number");
          final int _cursorIndexOfName = androidx.room.x.b.c(_cursor, "name");
          final int _cursorIndexOfDuration = androidx.room.x.b.c(_cursor, "duration");
          final int _cursorIndexOfTimestamp = androidx.room.x.b.c(_cursor, "timestamp");
          final int _cursorIndexOfDirection = androidx.room.x.b.c(_cursor, "direction");
          final int _cursorIndexOfType = androidx.room.x.b.c(_cursor, "type");
          final int _cursorIndexOfAvatar = androidx.room.x.b.c(_cursor, "avatar");
          final int _cursorIndexOfGroupCriteria = androidx.room.x.b.c(_cursor, "group_criteria");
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
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Runs only if and when this callable is garbage collected. It is the only T() call for
        // this statement.
        _statement.T();
      }
    });
  }

  @Override
  public e.p.d_2.a<Integer, GroupChatSummary> getGroupedRecents() {
    // COUNT(group_criteria) skips NULLs, and all NULL group_criteria rows fall into one group. For
    // example, three such rows give one summary with items_grouped 0. The other columns are bare,
    // so SQLite takes them from one row of each group, and ORDER BY sorts by that row's timestamp.
    final String _sql = "SELECT  COUNT(group_criteria) AS items_grouped, id, uuid, name, number, avatar, timestamp, duration, direction, type, group_criteria FROM recent GROUP BY group_criteria ORDER BY timestamp DESC ";
    // Built once per call and shared by every source that a() creates.
    final androidx.room.o_2 _statement = androidx.room.o_2.f(_sql, 0);
    return new e.p.d_2.a<Integer, GroupChatSummary>() {
      @Override
      public androidx.room.w.a<GroupChatSummary> a() {
        return new androidx.room.w.a<GroupChatSummary>(RecentDaoImpl.this.database, _statement, false, "recent") {
          @Override
          protected List<GroupChatSummary> p(final Cursor cursor) {
            final int _cursorIndexOfMemberCount = androidx.room.x.b.c(cursor, "items_grouped");
            final int _cursorIndexOfId = androidx.room.x.b.c(cursor, "id");
            final int _cursorIndexOfUuid = androidx.room.x.b.c(cursor, "uuid");
            final int _cursorIndexOfName = androidx.room.x.b.c(cursor, "name");
            final int _cursorIndexOfNumber = androidx.room.x.b.c(cursor, "number");
            final int _cursorIndexOfAvatar = androidx.room.x.b.c(cursor, "avatar");
            final int _cursorIndexOfTimestamp = androidx.room.x.b.c(cursor, "timestamp");
            final int _cursorIndexOfDuration = androidx.room.x.b.c(cursor, "duration");
            final int _cursorIndexOfDirection = androidx.room.x.b.c(cursor, "direction");
            final int _cursorIndexOfType = androidx.room.x.b.c(cursor, "type");
            final int _cursorIndexOfGroupCriteria = androidx.room.x.b.c(cursor, "group_criteria");
            final List<GroupChatSummary> _result = new ArrayList<GroupChatSummary>(cursor.getCount());
            while (cursor.moveToNext()) {
              final GroupChatSummary _item;
              _item = new GroupChatSummary();
              final int _tmpMemberCount;
              // The per-group count from items_grouped is stored as memberCount.
              _tmpMemberCount = cursor.getInt(_cursorIndexOfMemberCount);
              _item.setMemberCount(_tmpMemberCount);
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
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
  public e.p.d_2.a<Integer, GroupChatSummary> searchGroupedRecents(final String searchQuery) {
    // The same searchQuery is bound to both LIKE parameters, and LIKE adds no wildcards. For
    // example, "ann" matches a name of exactly "Ann" (ASCII case ignored) but not "Anna", while
    // "%ann%" matches both. A null query matches nothing.
    final String _sql = "SELECT  COUNT(group_criteria) AS items_grouped, id, uuid, name, number, avatar, timestamp, duration, direction, type, group_criteria FROM recent WHERE name LIKE ? OR number LIKE ? GROUP BY group_criteria ORDER BY timestamp DESC ";
    final androidx.room.o_2 _statement = androidx.room.o_2.f(_sql, 2);
    if (searchQuery == null) {
      _statement.D(1);
    } else {
      _statement.s(1, searchQuery);
    }
    if (searchQuery == null) {
      _statement.D(2);
    } else {
      _statement.s(2, searchQuery);
    }
    return new e.p.d_2.a<Integer, GroupChatSummary>() {
      @Override
      public androidx.room.w.a<GroupChatSummary> a() {
        return new androidx.room.w.a<GroupChatSummary>(RecentDaoImpl.this.database, _statement, false, "recent") {
          @Override
          protected List<GroupChatSummary> p(final Cursor cursor) {
            final int _cursorIndexOfMemberCount = androidx.room.x.b.c(cursor, "items_grouped");
            final int _cursorIndexOfId = androidx.room.x.b.c(cursor, "id");
            final int _cursorIndexOfUuid = androidx.room.x.b.c(cursor, "uuid");
            final int _cursorIndexOfName = androidx.room.x.b.c(cursor, "name");
            final int _cursorIndexOfNumber = androidx.room.x.b.c(cursor, "number");
            final int _cursorIndexOfAvatar = androidx.room.x.b.c(cursor, "avatar");
            final int _cursorIndexOfTimestamp = androidx.room.x.b.c(cursor, "timestamp");
            final int _cursorIndexOfDuration = androidx.room.x.b.c(cursor, "duration");
            final int _cursorIndexOfDirection = androidx.room.x.b.c(cursor, "direction");
            final int _cursorIndexOfType = androidx.room.x.b.c(cursor, "type");
            final int _cursorIndexOfGroupCriteria = androidx.room.x.b.c(cursor, "group_criteria");
            final List<GroupChatSummary> _result = new ArrayList<GroupChatSummary>(cursor.getCount());
            while (cursor.moveToNext()) {
              final GroupChatSummary _item;
              _item = new GroupChatSummary();
              final int _tmpMemberCount;
              _tmpMemberCount = cursor.getInt(_cursorIndexOfMemberCount);
              _item.setMemberCount(_tmpMemberCount);
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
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
