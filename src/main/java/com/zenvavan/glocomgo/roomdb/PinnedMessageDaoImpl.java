package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

public final class PinnedMessageDaoImpl implements ChatPinnedMessageDao {
    private final androidx.room.l_2 database;
    private final androidx.room.e_2<ChatPinnedMessage> insertAdapter;
    private final androidx.room.s deleteBySessionStatement;
    private final androidx.room.s deleteAllStatement;

    public PinnedMessageDaoImpl(final androidx.room.l_2 database) {
        this.database = database;
        this.insertAdapter = new androidx.room.e_2<ChatPinnedMessage>(database) {
            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `pinned_message` (`_id`,`event_uid`,`session_id`,`msg_uid`,`msg_type`,`pin_content`,`deleted`,`event_timestamp`,`user_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void g(e.r.a.f_2 stmt, ChatPinnedMessage entity) {
                stmt.Y(1, entity.id);
                if (entity.eventUid == null) {
                    stmt.D(2);
                } else {
                    stmt.s(2, entity.eventUid);
                }
                if (entity.sessionId == null) {
                    stmt.D(3);
                } else {
                    stmt.s(3, entity.sessionId);
                }
                if (entity.msgUid == null) {
                    stmt.D(4);
                } else {
                    stmt.s(4, entity.msgUid);
                }
                if (entity.msgType == null) {
                    stmt.D(5);
                } else {
                    stmt.s(5, entity.msgType);
                }
                if (entity.pinContent == null) {
                    stmt.D(6);
                } else {
                    stmt.s(6, entity.pinContent);
                }
                stmt.Y(7, entity.deleted ? 1L : 0L);
                stmt.Y(8, entity.eventTimestamp);
                if (entity.userId == null) {
                    stmt.D(9);
                } else {
                    stmt.s(9, entity.userId);
                }
            }
        };
        new androidx.room.d_2<ChatPinnedMessage>(database) {
            @Override
            public String d() {
                return "UPDATE OR ABORT `pinned_message` SET `_id` = ?,`event_uid` = ?,`session_id` = ?,`msg_uid` = ?,`msg_type` = ?,`pin_content` = ?,`deleted` = ?,`event_timestamp` = ?,`user_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void g(e.r.a.f_2 stmt, ChatPinnedMessage entity) {
                stmt.Y(1, entity.id);
                if (entity.eventUid == null) {
                    stmt.D(2);
                } else {
                    stmt.s(2, entity.eventUid);
                }
                if (entity.sessionId == null) {
                    stmt.D(3);
                } else {
                    stmt.s(3, entity.sessionId);
                }
                if (entity.msgUid == null) {
                    stmt.D(4);
                } else {
                    stmt.s(4, entity.msgUid);
                }
                if (entity.msgType == null) {
                    stmt.D(5);
                } else {
                    stmt.s(5, entity.msgType);
                }
                if (entity.pinContent == null) {
                    stmt.D(6);
                } else {
                    stmt.s(6, entity.pinContent);
                }
                stmt.Y(7, entity.deleted ? 1L : 0L);
                stmt.Y(8, entity.eventTimestamp);
                if (entity.userId == null) {
                    stmt.D(9);
                } else {
                    stmt.s(9, entity.userId);
                }
                stmt.Y(10, entity.id);
            }
        };
        this.deleteBySessionStatement = new androidx.room.s(database) {
            @Override
            public String d() {
                return "DELETE FROM pinned_message WHERE session_id = ?";
            }
        };
        this.deleteAllStatement = new androidx.room.s(database) {
            @Override
            public String d() {
                return "DELETE FROM pinned_message";
            }
        };
    }

    @Override
    public long insert(ChatPinnedMessage pinnedMessage) {
        database.b();
        database.c();
        try {
            long rowId = insertAdapter.j(pinnedMessage);
            database.u();
            return rowId;
        } finally {
            database.g();
        }
    }

    @Override
    public void deleteBySession(String sessionId) {
        database.b();
        e.r.a.f_2 stmt = deleteBySessionStatement.a();
        if (sessionId == null) {
            stmt.D(1);
        } else {
            stmt.s(1, sessionId);
        }
        database.c();
        try {
            stmt.x();
            database.u();
        } finally {
            database.g();
            deleteBySessionStatement.f(stmt);
        }
    }

    @Override
    public void deleteAll() {
        database.b();
        e.r.a.f_2 stmt = deleteAllStatement.a();
        database.c();
        try {
            stmt.x();
            database.u();
        } finally {
            database.g();
            deleteAllStatement.f(stmt);
        }
    }

    @Override
    public ChatPinnedMessage getByEventUid(String sessionId) {
        androidx.room.o_2 sql = androidx.room.o_2.f(
                "SELECT * FROM pinned_message WHERE session_id = ?;", 1);
        if (sessionId == null) {
            sql.D(1);
        } else {
            sql.s(1, sessionId);
        }
        database.b();
        ChatPinnedMessage result = null;
        Cursor c = androidx.room.x.c.b(database, sql, false, null);
        try {
            int idIdx = androidx.room.x.b.c(c, "_id");
            int eventUidIdx = androidx.room.x.b.c(c, "event_uid");
            int sessionIdIdx = androidx.room.x.b.c(c, "session_id");
            int msgUidIdx = androidx.room.x.b.c(c, "msg_uid");
            int msgTypeIdx = androidx.room.x.b.c(c, "msg_type");
            int pinContentIdx = androidx.room.x.b.c(c, "pin_content");
            int deletedIdx = androidx.room.x.b.c(c, "deleted");
            int eventTimestampIdx = androidx.room.x.b.c(c, "event_timestamp");
            int userIdIdx = androidx.room.x.b.c(c, "user_id");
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
            sql.T();
        }
    }

    @Override
    public ChatPinnedMessage getByEventUidAndSession(String sessionId, String eventUid) {
        androidx.room.o_2 sql = androidx.room.o_2.f(
                "SELECT * FROM pinned_message WHERE session_id = ? AND event_uid = ?;", 2);
        if (sessionId == null) {
            sql.D(1);
        } else {
            sql.s(1, sessionId);
        }
        if (eventUid == null) {
            sql.D(2);
        } else {
            sql.s(2, eventUid);
        }
        database.b();
        ChatPinnedMessage result = null;
        Cursor c = androidx.room.x.c.b(database, sql, false, null);
        try {
            int idIdx = androidx.room.x.b.c(c, "_id");
            int eventUidIdx = androidx.room.x.b.c(c, "event_uid");
            int sessionIdIdx = androidx.room.x.b.c(c, "session_id");
            int msgUidIdx = androidx.room.x.b.c(c, "msg_uid");
            int msgTypeIdx = androidx.room.x.b.c(c, "msg_type");
            int pinContentIdx = androidx.room.x.b.c(c, "pin_content");
            int deletedIdx = androidx.room.x.b.c(c, "deleted");
            int eventTimestampIdx = androidx.room.x.b.c(c, "event_timestamp");
            int userIdIdx = androidx.room.x.b.c(c, "user_id");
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
            sql.T();
        }
    }
}
