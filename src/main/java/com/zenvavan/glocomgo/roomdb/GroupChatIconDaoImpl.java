/*
 * Implements the group chat icon data operations over the group_chat_icon and
 * group_chat_icon_participant tables, with read-only lookups into the extensions and chat tables.
 * Entity adapters build the inserts and the icon update, shared prepared statements carry the
 * deletes and flag updates, and each write wraps its statement in a transaction that commits only
 * once the statement finishes. updateWithParticipants and replaceParticipants open an outer
 * transaction and call back into this object through the interface helper, so the inner write
 * transactions nest inside it. Reads bind arguments to a pooled query, map columns by name and
 * release both in finally.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenvavan.glocomgo.utils.GroupChatIconParticipantWithAvatar;

import java.util.ArrayList;
import java.util.List;

public final class GroupChatIconDaoImpl implements GroupChatIconDao {
  private final RoomDatabase __db;

  /**
   * Writes participant rows; the one compiled statement is reused for each list element.
   */
  private final EntityInsertionAdapter<GroupChatIconParticipant> __insertionAdapterOfGroupChatIconParticipant;

  private final EntityInsertionAdapter<GroupChatIcon> __insertionAdapterOfGroupChatIcon;

  /**
   * Rewrites an icon row found by its _id.
   */
  private final EntityDeletionOrUpdateAdapter<GroupChatIcon> __updateAdapterOfGroupChatIcon;

  /**
   * Shared statements are compiled once and handed out by acquire; each caller releases its
   * statement in finally so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteParticipantsBySessionId;

  private final SharedSQLiteStatement __preparedStmtOfMarkDirtyByUserId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDirtyFlags;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySessionId;

  public GroupChatIconDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupChatIconParticipant = new EntityInsertionAdapter<GroupChatIconParticipant>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets a row id of 0 become NULL so SQLite generates it; OR ABORT makes any
        // constraint conflict throw and undo this statement.
        return "INSERT OR ABORT INTO `group_chat_icon_participant` (`_id`,`session_id`,`user_id`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final GroupChatIconParticipant entity) {
        // The participant's row id fills _id, and the user_id column comes from getParticipantId.
        statement.bindLong(1, entity.getRowId());
        if (entity.getSessionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSessionId());
        }
        if (entity.getParticipantId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getParticipantId());
        }
      }
    };
    this.__insertionAdapterOfGroupChatIcon = new EntityInsertionAdapter<GroupChatIcon>(__db) {
      @Override
      public String createQuery() {
        // Uses the same id rule as participants; the two flags follow as integers.
        return "INSERT OR ABORT INTO `group_chat_icon` (`_id`,`session_id`,`is_dirty`,`reload_participants`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final GroupChatIcon entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getSessionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSessionId());
        }
        // SQLite has no boolean type, so flags are stored as 1 or 0; the readers below turn any
        // non-zero value back into true.
        final int _tmp = entity.isDirty() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.isReloadParticipants() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
      }
    };
    this.__updateAdapterOfGroupChatIcon = new EntityDeletionOrUpdateAdapter<GroupChatIcon>(__db) {
      @Override
      public String createQuery() {
        // Every column is set from the object and the existing row is matched by id; an icon built
        // without setId carries id 0.
        return "UPDATE OR ABORT `group_chat_icon` SET `_id` = ?,`session_id` = ?,`is_dirty` = ?,`reload_participants` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final GroupChatIcon entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getSessionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSessionId());
        }
        final int _tmp = entity.isDirty() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.isReloadParticipants() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        // Position 5 is the WHERE id, the same value as position 1, so the id itself never
        // changes.
        statement.bindLong(5, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteParticipantsBySessionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_chat_icon_participant WHERE group_chat_icon_participant.session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDirtyByUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery collects the sessions whose participant list contains the user, and each
        // icon of those sessions gets is_dirty = 1. A user in sessions A and B marks both icons
        // dirty, while reload_participants is left as it was.
        final String _query = "UPDATE group_chat_icon SET is_dirty = 1 WHERE group_chat_icon.session_id IN (SELECT group_chat_icon.session_id FROM group_chat_icon INNER JOIN group_chat_icon_participant ON group_chat_icon.session_id = group_chat_icon_participant.session_id WHERE group_chat_icon_participant.user_id = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDirtyFlags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both flags are overwritten together, so a caller that wants to change only one must pass
        // the current value of the other.
        final String _query = "UPDATE group_chat_icon SET is_dirty = ?, reload_participants = ? WHERE session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears only group_chat_icon; rows in group_chat_icon_participant stay.
        final String _query = "DELETE FROM group_chat_icon";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySessionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Like deleteAll, this removes icon rows only and leaves the session's participant rows in
        // place.
        final String _query = "DELETE FROM group_chat_icon WHERE group_chat_icon.session_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertParticipants(final List<GroupChatIconParticipant> participants) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // The whole list is written inside one transaction, so a failing row also rolls back the
      // rows before it in the same list.
      this.__insertionAdapterOfGroupChatIconParticipant.insert(participants);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void insertChatIcon(final GroupChatIcon icon) {
    this.__db.assertNotSuspendingTransaction();
    // Uses OR ABORT, so an icon whose id already exists throws and this transaction rolls back.
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfGroupChatIcon.insert(icon);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void updateChatIcon(final GroupChatIcon chatIcon) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // The changed-row count from handle is discarded, so an icon with no matching id leaves the
      // table unchanged and the caller is not told.
      this.__updateAdapterOfGroupChatIcon.handle(chatIcon);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void updateWithParticipants(final GroupChatIcon groupChatIcon,
      final List<GroupChatIconParticipant> participants) {
    // Outer transaction: insertChatIcon and insertParticipants each open a nested transaction. If
    // either throws, setTransactionSuccessful is skipped and endTransaction rolls back both.
    this.__db.beginTransaction();
    try {
      GroupChatIconDao.ChatIconDaoDefaults.updateIconAndParticipants(this, groupChatIcon, participants);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void replaceParticipants(final String sessionId,
      final List<GroupChatIconParticipant> participants) {
    // Uses the same outer-transaction pattern, so the old participants are never left deleted
    // without the new list written; an empty list leaves the session with no participant rows.
    this.__db.beginTransaction();
    try {
      GroupChatIconDao.ChatIconDaoDefaults.replaceParticipantsBySession(this, sessionId, participants);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void deleteParticipantsBySessionId(final String sessionId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteParticipantsBySessionId.acquire();
    // A null session id binds NULL, which = ? never matches, so nothing is deleted.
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
      this.__preparedStmtOfDeleteParticipantsBySessionId.release(_stmt);
    }
  }

  @Override
  public void markDirtyByUserId(final String userID) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfMarkDirtyByUserId.acquire();
    // A null user id likewise matches no participant, so no icon is marked.
    if (userID == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, userID);
    }
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfMarkDirtyByUserId.release(_stmt);
    }
  }

  @Override
  public int updateDirtyFlags(final boolean isDirty, final String sessionID,
      final boolean reloadParticipants) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateDirtyFlags.acquire();
    // Placeholders are filled in SQL order: is_dirty, then reload_participants, then session_id.
    int _argIndex = 1;
    final int _tmp = isDirty ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1 = reloadParticipants ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    if (sessionID == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionID);
    }
    this.__db.beginTransaction();
    try {
      // The row count matched for the session, 0 when no icon exists for it.
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateDirtyFlags.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteBySessionId(final String sessionId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBySessionId.acquire();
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
  public List<GroupChatIconParticipantWithAvatar> getAvatarsByUserIds(final List<String> userIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT user_id, avatar FROM extensions WHERE extensions.user_id IN (");
    final int _inputSize = userIds.size();
    // Adds one comma-separated placeholder per id, so three ids give IN (?,?,?); the argument
    // count below matches, and the ids bind to positions 1 to 3 in list order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : userIds) {
      // A null id binds NULL, which IN never matches.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      // Ids with no extensions row produce no entry, and a repeated input id adds no extra row.
      // With no ORDER BY, the order is whatever SQLite returns.
      final List<GroupChatIconParticipantWithAvatar> _result = new ArrayList<GroupChatIconParticipantWithAvatar>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GroupChatIconParticipantWithAvatar _item_1;
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item_1 = new GroupChatIconParticipantWithAvatar(_tmpUserId,_tmpAvatar);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupChatIconParticipantWithAvatar> getParticipantAvatars(final String sessionId) {
    // The LEFT JOIN keeps every participant of the session even without an extensions row, and the
    // avatar then reads as null. Participants U1 and U2, where only U1 has an avatar, give two
    // entries, the second with a null avatar.
    final String _sql = "SELECT group_chat_icon_participant.user_id, extensions.avatar FROM group_chat_icon_participant LEFT JOIN extensions ON group_chat_icon_participant.user_id = extensions.user_id WHERE group_chat_icon_participant.session_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final List<GroupChatIconParticipantWithAvatar> _result = new ArrayList<GroupChatIconParticipantWithAvatar>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GroupChatIconParticipantWithAvatar _item;
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item = new GroupChatIconParticipantWithAvatar(_tmpUserId,_tmpAvatar);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GroupChatIcon getBySessionId(final String sessionId) {
    // There is no LIMIT: if several icons share the session id, only the first cursor row is
    // mapped, and no row gives null.
    final String _sql = "SELECT * FROM group_chat_icon WHERE session_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfIsDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dirty");
      final int _cursorIndexOfReloadParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "reload_participants");
      final GroupChatIcon _result;
      if (_cursor.moveToFirst()) {
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        final boolean _tmpIsDirty;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDirty);
        _tmpIsDirty = _tmp != 0;
        final boolean _tmpReloadParticipants;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReloadParticipants);
        _tmpReloadParticipants = _tmp_1 != 0;
        // The constructor has no id parameter, so the row id is applied afterwards with setId.
        _result = new GroupChatIcon(_tmpSessionId,_tmpIsDirty,_tmpReloadParticipants);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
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
  public List<GroupChatIcon> getDirtyChatIcons() {
    // WHERE is_dirty keeps rows whose stored flag is non-zero, which for the 1 and 0 values
    // written above means the dirty icons.
    final String _sql = "SELECT * FROM group_chat_icon WHERE is_dirty";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfIsDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dirty");
      final int _cursorIndexOfReloadParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "reload_participants");
      final List<GroupChatIcon> _result = new ArrayList<GroupChatIcon>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GroupChatIcon _item;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        final boolean _tmpIsDirty;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDirty);
        _tmpIsDirty = _tmp != 0;
        final boolean _tmpReloadParticipants;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReloadParticipants);
        _tmpReloadParticipants = _tmp_1 != 0;
        _item = new GroupChatIcon(_tmpSessionId,_tmpIsDirty,_tmpReloadParticipants);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Chat getChatById(final long chatId) {
    // Reads one chat row by primary id and copies each column into the public fields of a new
    // Chat; returns null when no row matches.
    final String _sql = "SELECT chat.* FROM chat WHERE chat._id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "remote");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_muted");
      final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
      final int _cursorIndexOfLastMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_msg_id");
      final int _cursorIndexOfLastDeliveredMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_delivered_msg_id");
      final int _cursorIndexOfGroupActive = CursorUtil.getColumnIndexOrThrow(_cursor, "group_active");
      final int _cursorIndexOfParticipantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "participant_count");
      final int _cursorIndexOfTypingTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "typing_timestamp");
      final int _cursorIndexOfPinnedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_timestamp");
      final int _cursorIndexOfPinnedMsgEventUid = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_msg_event_uid");
      final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
      final int _cursorIndexOfMarkedUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "marked_unread");
      final Chat _result;
      if (_cursor.moveToFirst()) {
        _result = new Chat();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _result.remote = _cursor.getString(_cursorIndexOfRemote);
        _result.type = _cursor.getString(_cursorIndexOfType);
        _result.admin = _cursor.getString(_cursorIndexOfAdmin);
        _result.groupName = _cursor.getString(_cursorIndexOfGroupName);
        final boolean _tmpIsMuted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMuted);
        // Integer flags become true for any non-zero value; the same applies to group_active and
        // marked_unread below.
        _tmpIsMuted = _tmp != 0;
        _result.isMuted = _tmpIsMuted;
        _result.unread = _cursor.getInt(_cursorIndexOfUnread);
        _result.lastMsgId = _cursor.getString(_cursorIndexOfLastMsgId);
        _result.lastDeliveredMsgId = _cursor.getString(_cursorIndexOfLastDeliveredMsgId);
        final boolean _tmpGroupActive;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfGroupActive);
        _tmpGroupActive = _tmp_1 != 0;
        _result.groupActive = _tmpGroupActive;
        _result.participantCount = _cursor.getInt(_cursorIndexOfParticipantCount);
        _result.typingTimestamp = _cursor.getLong(_cursorIndexOfTypingTimestamp);
        _result.pinnedTimestamp = _cursor.getLong(_cursorIndexOfPinnedTimestamp);
        _result.pinnedMsgEventUid = _cursor.getString(_cursorIndexOfPinnedMsgEventUid);
        // The draft_message column fills the field named draft.
        _result.draft = _cursor.getString(_cursorIndexOfDraftMessage);
        final boolean _tmpMarkedUnread;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMarkedUnread);
        _tmpMarkedUnread = _tmp_2 != 0;
        _result.markedUnread = _tmpMarkedUnread;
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
