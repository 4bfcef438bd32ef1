/*
 * Implements ChatMessageDao as hand-bound SQL over the last_message table, with each read mapping
 * at most one row into a ChatLastMessage. The fixed-text write statements are built once in the
 * constructor as SharedSQLiteStatement objects. Each method acquires one, binds its arguments,
 * runs it inside a Room transaction and releases it in finally so later calls can reuse it. Two
 * methods build their SQL per call because the number of IN placeholders depends on the input. The
 * comment on each method states which statement it runs and which argument lands in which column.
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

import java.util.List;

public final class LastMessageDaoImpl implements ChatMessageDao {
    /**
     * The Room database every statement is compiled against and every transaction begins and ends
     * on.
     */
    private final RoomDatabase database;

    /**
     * Binds a ChatLastMessage into the INSERT OR REPLACE; used by insertMessage.
     */
    private final EntityInsertionAdapter<ChatLastMessage> insertAdapter;

    /**
     * Binds a ChatLastMessage into the full-row UPDATE keyed by _id; used by updateMessage.
     */
    private final EntityDeletionOrUpdateAdapter<ChatLastMessage> updateAdapter;

    /**
     * SET status = ? WHERE uid = ?; bound by deleteByUidAndSession.
     */
    private final SharedSQLiteStatement statusUpdate;

    /**
     * SET body = ? WHERE uid = ?; bound by deleteByChatAndSession.
     */
    private final SharedSQLiteStatement bodyUpdate;

    /**
     * SET message_info and from_user WHERE uid = ?; bound by updateStatus.
     */
    private final SharedSQLiteStatement infoUpdate;

    /**
     * Marks a row delivered unless it is already seen; bound by deleteByChatId.
     */
    private final SharedSQLiteStatement deliveredUpdate;

    /**
     * Marks a row failed; bound by countByChat.
     */
    private final SharedSQLiteStatement failedUpdate;

    /**
     * Sets the deleted flag; bound by countBySession.
     */
    private final SharedSQLiteStatement deletedUpdate;

    /**
     * Marks a row sent unless it is delivered or seen; bound by deleteBySession.
     */
    private final SharedSQLiteStatement sentUpdate;

    /**
     * Deletes all rows of one chat_id; used by deleteById.
     */
    private final SharedSQLiteStatement deleteByChatStatement;

    /**
     * Empties the table; used by clearAll.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * SET timestamp = ? WHERE uid = ?; bound by updateStatusBefore.
     */
    private final SharedSQLiteStatement timestampUpdate;

    /**
     * Only builds the statement objects; a SharedSQLiteStatement compiles its SQL on first
     * acquire, so no database work happens here.
     */
    public LastMessageDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertionAdapter<ChatLastMessage>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a rowId of 0 into NULL so SQLite assigns a fresh _id, while
                // any other rowId is kept. OR REPLACE deletes a row that conflicts on a unique or
                // primary-key constraint before inserting.
                return "INSERT OR REPLACE INTO `last_message` (`_id`,`uid`,`chat_id`,`session_id`,`body`,`is_outgoing`,`status`,`deleted`,`timestamp`,`from_user`,`type`,`message_info`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatLastMessage value) {
                // Placeholder order must match the column list in the query: index 1 is _id, and
                // so on through index 12 for message_info.
                stmt.bindLong(1, value.rowId);
                // Null strings are bound as SQL NULL explicitly, since bindString on the Android
                // statement does not accept null.
                if (value.uid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.uid);
                }
                stmt.bindLong(3, value.chatId);
                if (value.sessionId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.sessionId);
                }
                if (value.body == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.body);
                }
                // Booleans are stored as 1 or 0.
                final int _tmp = value.outgoing ? 1 : 0;
                stmt.bindLong(6, _tmp);
                if (value.status == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.status);
                }
                final int _tmp_1 = value.deleted ? 1 : 0;
                stmt.bindLong(8, _tmp_1);
                stmt.bindLong(9, value.sentTimestamp);
                if (value.sender == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.sender);
                }
                if (value.type == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.type);
                }
                if (value.messageInfo == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.messageInfo);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ChatLastMessage>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement and throws on a constraint conflict; the
                // target row is found by the _id bound at index 13, while index 1 writes the same
                // value back into _id.
                return "UPDATE OR ABORT `last_message` SET `_id` = ?,`uid` = ?,`chat_id` = ?,`session_id` = ?,`body` = ?,`is_outgoing` = ?,`status` = ?,`deleted` = ?,`timestamp` = ?,`from_user` = ?,`type` = ?,`message_info` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatLastMessage value) {
                stmt.bindLong(1, value.rowId);
                if (value.uid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.uid);
                }
                stmt.bindLong(3, value.chatId);
                if (value.sessionId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.sessionId);
                }
                if (value.body == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.body);
                }
                final int _tmp = value.outgoing ? 1 : 0;
                stmt.bindLong(6, _tmp);
                if (value.status == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.status);
                }
                final int _tmp_1 = value.deleted ? 1 : 0;
                stmt.bindLong(8, _tmp_1);
                stmt.bindLong(9, value.sentTimestamp);
                if (value.sender == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.sender);
                }
                if (value.type == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.type);
                }
                if (value.messageInfo == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.messageInfo);
                }
                // A rowId with no matching row updates nothing, and handle then reports 0.
                stmt.bindLong(13, value.rowId);
            }
        };
        this.statusUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE last_message SET status = ? WHERE uid = ?";
                return _query;
            }
        };
        this.bodyUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE last_message SET body = ? WHERE uid = ?";
                return _query;
            }
        };
        // Created but never kept or used
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE last_message SET message_info = ? WHERE uid = ?";
                return _query;
            }
        };
        this.infoUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE last_message SET message_info = ? ,from_user = ? WHERE uid = ?";
                return _query;
            }
        };
        this.deliveredUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A row with a NULL status is not changed, because status != 'seen' evaluates to
                // NULL for it in SQL.
                final String _query = "UPDATE last_message SET status = 'delivered' WHERE status != 'seen' AND uid = ?";
                return _query;
            }
        };
        this.failedUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE last_message SET status = 'failed' WHERE uid = ?";
                return _query;
            }
        };
        this.deletedUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE last_message SET deleted = 1 WHERE uid = ?";
                return _query;
            }
        };
        this.sentUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A row already 'delivered' or 'seen' keeps its status, and a NULL status also
                // fails the NOT IN test and is left alone.
                final String _query = "UPDATE last_message SET status = 'sent' WHERE status NOT IN ('delivered', 'seen') AND uid = ?";
                return _query;
            }
        };
        this.deleteByChatStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM last_message WHERE chat_id = ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM last_message";
                return _query;
            }
        };
        this.timestampUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE last_message SET timestamp = ? WHERE uid = ?";
                return _query;
            }
        };
    }

    @Override
    public long insertMessage(final ChatLastMessage chatLastMessage) {
        // Room throws here if this blocking call is made from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        // The insert either commits on its own or joins a caller's open transaction; if
        // setTransactionSuccessful is not reached, endTransaction rolls it back.
        database.beginTransaction();
        try {
            // Returns the row id of the inserted row, including when OR REPLACE removed an older
            // one first.
            long _result = insertAdapter.insertAndReturnId(chatLastMessage);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int updateMessage(final ChatLastMessage message) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            int _total = 0;
            // handle returns the rows changed, so the total is 0 when no row has the message's
            // _id.
            _total += updateAdapter.handle(message);
            database.setTransactionSuccessful();
            return _total;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes status into message_info and from into from_user on the row whose uid is uid,
     * returning the number of rows changed; the status column itself is not touched.
     */
    @Override
    public int updateStatus(final String uid, final String status,
                            final String from) {
        database.assertNotSuspendingTransaction();
        // acquire hands back the shared compiled statement when it is free and compiles a fresh
        // one otherwise; release in finally frees it again.
        final SupportSQLiteStatement _stmt = infoUpdate.acquire();
        int _argIndex = 1;
        if (status == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, status);
        }
        _argIndex = 2;
        if (from == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, from);
        }
        _argIndex = 3;
        if (uid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            // Release follows endTransaction inside finally, so the statement is freed even when
            // execution or commit throws.
            infoUpdate.release(_stmt);
        }
    }

    /**
     * Sets timestamp to the given value on the row whose uid equals the status argument; returns
     * the rows changed, 0 when no uid matches.
     */
    @Override
    public int updateStatusBefore(final String status, final long timestamp) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = timestampUpdate.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        if (status == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, status);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            timestampUpdate.release(_stmt);
        }
    }

    /**
     * Writes `body` into the last-message rows of the messages whose _id is in `ids`. The SQL is
     * built per call with one placeholder per id, so ids of length 3 give "IN (?,?,?)" bound at
     * indexes 2 to 4. An empty array yields "IN ()", which SQLite accepts and matches nothing,
     * returning 0. A null array throws before any SQL runs.
     */
    @Override
    public int updateStatusByIds(final long[] ids, final String body) {
        database.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE last_message SET body = ");
        _stringBuilder.append("?");
        // The subquery reads the separate message table, so ids that have no row there change
        // nothing in last_message.
        _stringBuilder.append(" WHERE uid IN (SELECT uid FROM message WHERE _id IN (");
        final int _inputSize = ids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append("))");
        final String _sql = _stringBuilder.toString();
        // Compiled per call instead of through a SharedSQLiteStatement, because the SQL text
        // changes with the number of ids.
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        if (body == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, body);
        }
        _argIndex = 2;
        for (long _item : ids) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets body to the uid argument on the row whose uid equals the sessionId argument; nothing is
     * deleted, and the result is the number of rows changed.
     */
    @Override
    public int deleteByChatAndSession(final String sessionId,
                                      final String uid) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = bodyUpdate.acquire();
        int _argIndex = 1;
        if (uid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid);
        }
        _argIndex = 2;
        if (sessionId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, sessionId);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            bodyUpdate.release(_stmt);
        }
    }

    /**
     * Sets status to uid2 on the row whose uid is uid; returns the number of rows changed.
     */
    @Override
    public int deleteByUidAndSession(final String uid, final String uid2) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = statusUpdate.acquire();
        int _argIndex = 1;
        if (uid2 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid2);
        }
        _argIndex = 2;
        if (uid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            statusUpdate.release(_stmt);
        }
    }

    /**
     * Marks the row with this uid 'delivered' unless it is already 'seen'; returns the number of
     * rows changed.
     */
    @Override
    public int deleteByChatId(final String uid) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deliveredUpdate.acquire();
        int _argIndex = 1;
        if (uid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deliveredUpdate.release(_stmt);
        }
    }

    /**
     * Marks the row with this uid 'sent' unless it is already 'delivered' or 'seen', so a row
     * further along keeps its status; returns the number of rows changed.
     */
    @Override
    public int deleteBySession(final String uid) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = sentUpdate.acquire();
        int _argIndex = 1;
        if (uid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            sentUpdate.release(_stmt);
        }
    }

    /**
     * Batch form of the delivered update: three uids build "uid IN (?,?,?)" bound at indexes 1 to
     * 3. An empty list builds "IN ()" and changes nothing, and a null list throws at size() before
     * any SQL runs.
     */
    @Override
    public int deleteByUids(final List<String> uids) {
        database.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE last_message SET status = 'delivered' WHERE status != 'seen' AND uid IN (");
        final int _inputSize = uids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        // A null entry binds as NULL, and uid IN (NULL) never matches, so it changes nothing.
        for (String _item : uids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets deleted = 1 on the row with this uid and returns the number of rows changed, not a
     * count of stored rows.
     */
    @Override
    public int countBySession(final String uid) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deletedUpdate.acquire();
        int _argIndex = 1;
        if (uid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deletedUpdate.release(_stmt);
        }
    }

    /**
     * Sets status 'failed' on the row with this uid unconditionally, even over 'seen'; returns the
     * number of rows changed.
     */
    @Override
    public int countByChat(final String uid) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = failedUpdate.acquire();
        int _argIndex = 1;
        if (uid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uid);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            failedUpdate.release(_stmt);
        }
    }

    /**
     * Deletes every row whose chat_id equals the argument; the affected-row count is discarded.
     */
    @Override
    public void deleteById(final long chatId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteByChatStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByChatStatement.release(_stmt);
        }
    }

    /**
     * Deletes every row in one transaction; the shared statement still needs acquire and release
     * even though nothing is bound.
     */
    @Override
    public void clearAll() {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Looks rows up by session_id and returns the first one or null. The query has no ORDER BY, so
     * when several rows share a session, SQLite decides which one comes back.
     */
    @Override
    public ChatLastMessage findByUid(final String sessionId) {
        final String _sql = "SELECT * FROM last_message WHERE session_id = ?;";
        // acquire takes the argument count, 1 here, and pulls a pooled query object that release
        // in finally returns to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (sessionId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sessionId);
        }
        database.assertNotSuspendingTransaction();
        // The cursor is read directly rather than copied, and no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before reading; a missing column makes
            // getColumnIndexOrThrow throw IllegalArgumentException.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfIsOutgoing = CursorUtil.getColumnIndexOrThrow(_cursor, "is_outgoing");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfMessageInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "message_info");
            final ChatLastMessage _result;
            // Only the first row is mapped; an empty result returns null.
            if (_cursor.moveToFirst()) {
                _result = new ChatLastMessage();
                _result.rowId = _cursor.getInt(_cursorIndexOfId);
                _result.uid = _cursor.getString(_cursorIndexOfUid);
                _result.chatId = _cursor.getLong(_cursorIndexOfChatId);
                _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
                _result.body = _cursor.getString(_cursorIndexOfBody);
                final int _tmp;
                // is_outgoing and deleted turn back into booleans, with any non-zero value read as
                // true.
                _tmp = _cursor.getInt(_cursorIndexOfIsOutgoing);
                _result.outgoing = _tmp != 0;
                _result.status = _cursor.getString(_cursorIndexOfStatus);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
                _result.deleted = _tmp_1 != 0;
                _result.sentTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result.sender = _cursor.getString(_cursorIndexOfFrom);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.messageInfo = _cursor.getString(_cursorIndexOfMessageInfo);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query released on every path, including a throw from a
            // column lookup.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the row whose uid matches, or null; LIMIT 1 caps the read at one row.
     */
    @Override
    public ChatLastMessage findLatestBySession(final String uid) {
        final String _sql = "SELECT * FROM last_message WHERE uid = ? LIMIT 1;";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (uid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uid);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfIsOutgoing = CursorUtil.getColumnIndexOrThrow(_cursor, "is_outgoing");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfMessageInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "message_info");
            final ChatLastMessage _result;
            if (_cursor.moveToFirst()) {
                _result = new ChatLastMessage();
                _result.rowId = _cursor.getInt(_cursorIndexOfId);
                _result.uid = _cursor.getString(_cursorIndexOfUid);
                _result.chatId = _cursor.getLong(_cursorIndexOfChatId);
                _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
                _result.body = _cursor.getString(_cursorIndexOfBody);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsOutgoing);
                _result.outgoing = _tmp != 0;
                _result.status = _cursor.getString(_cursorIndexOfStatus);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
                _result.deleted = _tmp_1 != 0;
                _result.sentTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result.sender = _cursor.getString(_cursorIndexOfFrom);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.messageInfo = _cursor.getString(_cursorIndexOfMessageInfo);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Matches a row on any of three keys: uid, chat_id bound from the long sessionId argument, or
     * session_id bound from senderUid. The first row the cursor yields is mapped, or null when
     * nothing matches; no ORDER BY chooses between several matches.
     */
    @Override
    public ChatLastMessage findNextMessage(final String uid,
                                           final long sessionId, final String senderUid) {
        final String _sql = "SELECT * FROM last_message WHERE uid = ? OR chat_id = ? OR session_id = ?;";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (uid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uid);
        }
        _argIndex = 2;
        // The long argument fills the second placeholder, which is compared with chat_id.
        _statement.bindLong(_argIndex, sessionId);
        _argIndex = 3;
        if (senderUid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, senderUid);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfIsOutgoing = CursorUtil.getColumnIndexOrThrow(_cursor, "is_outgoing");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfMessageInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "message_info");
            final ChatLastMessage _result;
            if (_cursor.moveToFirst()) {
                _result = new ChatLastMessage();
                _result.rowId = _cursor.getInt(_cursorIndexOfId);
                _result.uid = _cursor.getString(_cursorIndexOfUid);
                _result.chatId = _cursor.getLong(_cursorIndexOfChatId);
                _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
                _result.body = _cursor.getString(_cursorIndexOfBody);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsOutgoing);
                _result.outgoing = _tmp != 0;
                _result.status = _cursor.getString(_cursorIndexOfStatus);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
                _result.deleted = _tmp_1 != 0;
                _result.sentTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result.sender = _cursor.getString(_cursorIndexOfFrom);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.messageInfo = _cursor.getString(_cursorIndexOfMessageInfo);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes the rows with this uid through DaoQueries.execute, passing the database, a false
     * flag and uid as the only argument.
     */
    @Override
    public void deleteByUid(String uid) {
        DaoQueries.execute(database, false, "DELETE FROM last_message WHERE uid = ?", uid);
    }
}
