/*
 * Data access for the pinned_message table, mapping each row's nine columns to and from
 * ChatPinnedMessage fields. Inserts go through a prepared insert adapter, and deletes go through
 * two reusable delete statements. Each write runs in its own transaction that commits only if
 * setTransactionSuccessful is reached, so an exception rolls it back. Both lookups build a pooled
 * query and bind parameters in placeholder order. They read at most the first matching row into a
 * new ChatPinnedMessage, and they always close the cursor and return the query to the pool.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

public final class PinnedMessageDaoImpl implements ChatPinnedMessageDao {
    /**
     * Every adapter and statement below is bound to this same database.
     */
    private final androidx.room.RoomDatabase database;
    /**
     * Writes entities with INSERT OR REPLACE, so a conflicting key overwrites the old row instead
     * of failing.
     */
    private final androidx.room.EntityInsertionAdapter<ChatPinnedMessage> insertAdapter;
    /**
     * A reusable compiled statement: acquire hands it out and release lets the next caller reuse
     * it, so each acquire must be paired with a release.
     */
    private final androidx.room.SharedSQLiteStatement deleteBySessionStatement;
    private final androidx.room.SharedSQLiteStatement deleteAllStatement;

    public PinnedMessageDaoImpl(final androidx.room.RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new androidx.room.EntityInsertionAdapter<ChatPinnedMessage>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id was never set
                // gets a fresh rowid from SQLite. A nonzero id instead replaces the row with that
                // _id because of OR REPLACE. Example: id 0 binds NULL and gets a new rowid such as
                // 12, while id 12 overwrites row 12.
                return "INSERT OR REPLACE INTO `pinned_message` (`_id`,`event_uid`,`session_id`,`msg_uid`,`msg_type`,`pin_content`,`deleted`,`event_timestamp`,`user_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ChatPinnedMessage entity) {
                stmt.bindLong(1, entity.id);
                if (entity.eventUid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.eventUid);
                }
                if (entity.sessionId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.sessionId);
                }
                if (entity.msgUid == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, entity.msgUid);
                }
                if (entity.msgType == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.msgType);
                }
                if (entity.pinContent == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, entity.pinContent);
                }
                // Booleans are stored as 1 or 0, and the readers below turn any nonzero value back
                // into true.
                stmt.bindLong(7, entity.deleted ? 1L : 0L);
                stmt.bindLong(8, entity.eventTimestamp);
                if (entity.userId == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, entity.userId);
                }
            }
        };
        new androidx.room.EntityDeletionOrUpdateAdapter<ChatPinnedMessage>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `pinned_message` SET `_id` = ?,`event_uid` = ?,`session_id` = ?,`msg_uid` = ?,`msg_type` = ?,`pin_content` = ?,`deleted` = ?,`event_timestamp` = ?,`user_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ChatPinnedMessage entity) {
                stmt.bindLong(1, entity.id);
                if (entity.eventUid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.eventUid);
                }
                if (entity.sessionId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.sessionId);
                }
                if (entity.msgUid == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, entity.msgUid);
                }
                if (entity.msgType == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.msgType);
                }
                if (entity.pinContent == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, entity.pinContent);
                }
                stmt.bindLong(7, entity.deleted ? 1L : 0L);
                stmt.bindLong(8, entity.eventTimestamp);
                if (entity.userId == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, entity.userId);
                }
                stmt.bindLong(10, entity.id);
            }
        };
        // Binding a null session makes the filter session_id = NULL, which is never true in SQL,
        // so it matches no row.
        this.deleteBySessionStatement = new androidx.room.SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM pinned_message WHERE session_id = ?";
            }
        };
        this.deleteAllStatement = new androidx.room.SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM pinned_message";
            }
        };
    }

    @Override
    public long insert(ChatPinnedMessage pinnedMessage) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            long rowId = insertAdapter.insertAndReturnId(pinnedMessage);
            // Must run before endTransaction in the finally block; without it the insert would be
            // rolled back.
            database.setTransactionSuccessful();
            return rowId;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteBySession(String sessionId) {
        database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released only after endTransaction, so the statement
        // is not handed to another caller while still in use.
        androidx.sqlite.db.SupportSQLiteStatement stmt = deleteBySessionStatement.acquire();
        // A null session binds SQL NULL, and session_id = NULL is never true, so nothing is
        // deleted.
        if (sessionId == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, sessionId);
        }
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteBySessionStatement.release(stmt);
        }
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        // No filter is bound, so this removes every row in the table.
        androidx.sqlite.db.SupportSQLiteStatement stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(stmt);
        }
    }

    @Override
    public ChatPinnedMessage getByEventUid(String sessionId) {
        androidx.room.RoomSQLiteQuery sql = androidx.room.RoomSQLiteQuery.acquire(
                "SELECT * FROM pinned_message WHERE session_id = ?;", 1);
        if (sessionId == null) {
            sql.bindNull(1);
        } else {
            sql.bindString(1, sessionId);
        }
        database.assertNotSuspendingTransaction();
        ChatPinnedMessage result = null;
        Cursor c = androidx.room.util.DBUtil.query(database, sql, false, null);
        try {
            // Column indexes are resolved by name once before reading, and a missing column throws
            // rather than reading the wrong field.
            int idIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "_id");
            int eventUidIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "event_uid");
            int sessionIdIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "session_id");
            int msgUidIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "msg_uid");
            int msgTypeIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "msg_type");
            int pinContentIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "pin_content");
            int deletedIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "deleted");
            int eventTimestampIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "event_timestamp");
            int userIdIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "user_id");
            if (c.moveToFirst()) {
                String uid = c.getString(eventUidIdx);
                String sid = c.getString(sessionIdIdx);
                String muid = c.getString(msgUidIdx);
                String mtype = c.getString(msgTypeIdx);
                String content = c.getString(pinContentIdx);
                boolean del = 0 != c.getInt(deletedIdx);
                long ts = c.getLong(eventTimestampIdx);
                String uid2 = c.getString(userIdIdx);
                // The constructor takes every column except _id, so the key is assigned
                // afterwards; getInt narrows the stored value to an int.
                ChatPinnedMessage msg = new ChatPinnedMessage(uid, sid, muid, mtype, content, del, ts, uid2);
                msg.id = c.getInt(idIdx);
                result = msg;
            }
            return result;
        } finally {
            // Runs on both return and exception, so the cursor is always closed and the query
            // returned to the pool.
            c.close();
            sql.release();
        }
    }

    @Override
    public ChatPinnedMessage getByEventUidAndSession(String eventUid, String sessionId) {
        androidx.room.RoomSQLiteQuery sql = androidx.room.RoomSQLiteQuery.acquire(
                "SELECT * FROM pinned_message WHERE session_id = ? AND event_uid = ?;", 2);
        if (sessionId == null) {
            sql.bindNull(1);
        } else {
            sql.bindString(1, sessionId);
        }
        if (eventUid == null) {
            sql.bindNull(2);
        } else {
            sql.bindString(2, eventUid);
        }
        database.assertNotSuspendingTransaction();
        ChatPinnedMessage result = null;
        Cursor c = androidx.room.util.DBUtil.query(database, sql, false, null);
        try {
            int idIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "_id");
            int eventUidIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "event_uid");
            int sessionIdIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "session_id");
            int msgUidIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "msg_uid");
            int msgTypeIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "msg_type");
            int pinContentIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "pin_content");
            int deletedIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "deleted");
            int eventTimestampIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "event_timestamp");
            int userIdIdx = androidx.room.util.CursorUtil.getColumnIndexOrThrow(c, "user_id");
            if (c.moveToFirst()) {
                String uid = c.getString(eventUidIdx);
                String sid = c.getString(sessionIdIdx);
                String muid = c.getString(msgUidIdx);
                String mtype = c.getString(msgTypeIdx);
                String content = c.getString(pinContentIdx);
                boolean del = 0 != c.getInt(deletedIdx);
                long ts = c.getLong(eventTimestampIdx);
                String uid2 = c.getString(userIdIdx);
                ChatPinnedMessage msg = new ChatPinnedMessage(uid, sid, muid, mtype, content, del, ts, uid2);
                msg.id = c.getInt(idIdx);
                result = msg;
            }
            return result;
        } finally {
            c.close();
            sql.release();
        }
    }
}
