/*
 * Implements data access for the participant table on Room. Writes go through statements compiled
 * in the constructor and reused, while reads build a fresh query on each call. The two chat reads
 * use a two-step join inside a transaction: first they fetch the participant rows for a chat id,
 * then one batched lookup in the extensions table covers every distinct user_id seen, and each row
 * is then paired with its extension as a ConversationContact. observeByChatId wraps that read in
 * LiveData that reruns when either table changes, while getByChatId runs it once. Every method
 * except observeByChatId asserts it is not inside a suspending transaction before touching the
 * database.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class ParticipantDaoImpl extends ConversationDao {
    /**
     * Database that every adapter and shared statement is bound to; the transactions and queries
     * below also run on it.
     */
    private final RoomDatabase __db;

    /**
     * Insert adapter for ChatParticipant; its SQL skips a row that hits a constraint conflict
     * instead of failing, and nullif turns an id of 0 into NULL so SQLite assigns a new _id.
     */
    private final EntityInsertionAdapter<ChatParticipant> __insertionAdapterOfChatParticipant;

    /**
     * Each shared statement is compiled once and reused: a method acquires it, binds its
     * arguments, runs it and releases it in a finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteBySessionAndUser;

    private final SharedSQLiteStatement __preparedStmtOfDeleteBySession;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ParticipantDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfChatParticipant = new EntityInsertionAdapter<ChatParticipant>(__db) {
            @Override
            public String createQuery() {
                // Example: a participant with id 0 binds NULL for _id, so SQLite picks the next
                // rowid; a participant whose id already exists is ignored rather than replacing
                // the stored row.
                return "INSERT OR IGNORE INTO `participant` (`_id`,`chat_id`,`session_id`,`user_id`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatParticipant value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.chatId);
                // A null sessionId or userId is stored as SQL NULL, and later lookups written as
                // "= ?" can never match such a row, because NULL compared with anything is not
                // true in SQL.
                if (value.sessionId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.sessionId);
                }
                if (value.userId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.userId);
                }
            }
        };
        new EntityDeletionOrUpdateAdapter<ChatParticipant>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `participant` SET `_id` = ?,`chat_id` = ?,`session_id` = ?,`user_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatParticipant value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.chatId);
                if (value.sessionId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.sessionId);
                }
                if (value.userId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.userId);
                }
                stmt.bindLong(5, value.id);
            }
        };
        // Deletes the rows of one user within one session; the two values are bound positionally,
        // session first, then user.
        this.__preparedStmtOfDeleteBySessionAndUser = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM participant WHERE session_id = ? AND user_id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteBySession = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM participant WHERE session_id = ?";
                return _query;
            }
        };
        // Unconditional delete that empties the whole participant table.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM participant";
                return _query;
            }
        };
    }

    /**
     * Fills the given map in place. On entry its keys are user ids and only the key set is read.
     * On return, each key with a row in extensions maps to an Extension built from that row, and a
     * key with no row keeps a null value.
     */
    private void loadExtensions(final androidx.collection.ArrayMap<String, Extension> _map) {
        Set<String> __mapKeySet = _map.keySet();
        // No ids means nothing to look up; returning here also avoids building an empty IN ()
        // clause.
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Large key sets are loaded in batches of 999 keys (SQLite bind argument limit)
        if (_map.size() > 999) {
            androidx.collection.ArrayMap<String, Extension> _tmpInnerMap = new androidx.collection.ArrayMap<String, Extension>(999);
            final int _limit = _map.size();
            int _tmpIndex = 0;
            int _mapIndex = 0;
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                _mapIndex++;
                _tmpIndex++;
                // Example: 2500 keys give batches of 999, 999 and 502. Each batch map is filled by
                // a recursive call, which takes the single-query path below because its size is at
                // most 999, and putAll copies the results back over the outer map's null values.
                if (_tmpIndex == 999) {
                    loadExtensions(_tmpInnerMap);
                    _map.putAll((java.util.Map<String, Extension>) _tmpInnerMap);
                    _tmpInnerMap = new androidx.collection.ArrayMap<String, Extension>(999);
                    _tmpIndex = 0;
                }
            }
            // Flushes the final partial batch; when the size is an exact multiple of 999 the
            // counter was just reset to 0 and nothing is left to flush.
            if (_tmpIndex > 0) {
                loadExtensions(_tmpInnerMap);
                _map.putAll((java.util.Map<String, Extension>) _tmpInnerMap);
            }
            // Returning here keeps the oversized outer map from also running the single query
            // below with more than 999 placeholders.
            return;
        }
        StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `user_id`,`extension`,`name`,`email`,`protocol`,`description`,`voicemail`,`avatar`,`dnd`,`departments`,`mobile_phones`,`show_in_app`,`archived`,`sms_did` FROM `extensions` WHERE `user_id` IN (");
        final int _inputSize = __mapKeySet.size();
        // One placeholder per key, so three keys give IN (?,?,?); the argument count below has to
        // equal the placeholder count.
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = ((((0)+_inputSize)+0));int _argIndex = 1;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        // Keys are bound in the key set's iteration order from index 1, so each lines up with its
        // placeholder.
        for (String _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _stmt, false, null);
        try {
            final int _cursorIndexOfKey = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "user_id");
            // Without a user_id column the rows cannot be matched back to keys, so the map keeps
            // its null values; the finally block still closes the cursor.
            if (_cursorIndexOfKey == -1) {
                return;
            }
            // getColumnIndex returns -1 for a missing column, and each setter below is skipped in
            // that case, leaving that property of the Extension at its default.
            final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "user_id");
            final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "extension");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "name");
            final int _cursorIndexOfEmail = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "email");
            final int _cursorIndexOfProtocol = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "protocol");
            final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "description");
            final int _cursorIndexOfVoicemail = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "voicemail");
            final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "avatar");
            final int _cursorIndexOfDnd = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "dnd");
            final int _cursorIndexOfDepartments = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "departments");
            final int _cursorIndexOfPhoneNumbers = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "mobile_phones");
            final int _cursorIndexOfShowInApp = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "show_in_app");
            final int _cursorIndexOfArchived = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "archived");
            final int _cursorIndexOfSmsDid = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "sms_did");
            while (_cursor.moveToNext()) {
                // Rows with a NULL user_id cannot match any key and are skipped, as are rows whose
                // id is not in the map.
                if (!_cursor.isNull(_cursorIndexOfKey)) {
                    final String _tmpKey = _cursor.getString(_cursorIndexOfKey);
                    if (_map.containsKey(_tmpKey)) {
                        final Extension _item_1;
                        _item_1 = new Extension();
                        if (_cursorIndexOfUserId != -1) {
                            final String _tmpUserId;
                            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                            _item_1.setUserId(_tmpUserId);
                        }
                        if (_cursorIndexOfExtension != -1) {
                            final String _tmpExtension;
                            _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
                            _item_1.setExtension(_tmpExtension);
                        }
                        if (_cursorIndexOfName != -1) {
                            final String _tmpName;
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                            _item_1.setName(_tmpName);
                        }
                        if (_cursorIndexOfEmail != -1) {
                            final String _tmpEmail;
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                            _item_1.setEmail(_tmpEmail);
                        }
                        if (_cursorIndexOfProtocol != -1) {
                            final String _tmpProtocol;
                            _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
                            _item_1.setProtocol(_tmpProtocol);
                        }
                        if (_cursorIndexOfDescription != -1) {
                            final String _tmpDescription;
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                            _item_1.setDescription(_tmpDescription);
                        }
                        if (_cursorIndexOfVoicemail != -1) {
                            final String _tmpVoicemail;
                            _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
                            _item_1.setVoicemail(_tmpVoicemail);
                        }
                        if (_cursorIndexOfAvatar != -1) {
                            final String _tmpAvatar;
                            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
                            _item_1.setAvatar(_tmpAvatar);
                        }
                        if (_cursorIndexOfDnd != -1) {
                            final int _tmpDnd;
                            _tmpDnd = _cursor.getInt(_cursorIndexOfDnd);
                            _item_1.setDnd(_tmpDnd);
                        }
                        if (_cursorIndexOfDepartments != -1) {
                            final List<String> _tmpDepartments;
                            final String _tmp;
                            _tmp = _cursor.getString(_cursorIndexOfDepartments);
                            // departments and mobile_phones are stored as text and turned back
                            // into lists by Converters.
                            _tmpDepartments = Converters.toStringList(_tmp);
                            _item_1.setDepartments(_tmpDepartments);
                        }
                        if (_cursorIndexOfPhoneNumbers != -1) {
                            final List<com.zenvavan.glocomgo.ui.settings.PhoneNumber> _tmpPhoneNumbers;
                            final String _tmp_1;
                            _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
                            _tmpPhoneNumbers = Converters.toPhoneNumbers(_tmp_1);
                            _item_1.setPhoneNumbers(_tmpPhoneNumbers);
                        }
                        if (_cursorIndexOfShowInApp != -1) {
                            final int _tmpShowInApp;
                            _tmpShowInApp = _cursor.getInt(_cursorIndexOfShowInApp);
                            _item_1.setShowInApp(_tmpShowInApp);
                        }
                        if (_cursorIndexOfArchived != -1) {
                            final boolean _tmpArchived;
                            final int _tmp_2;
                            _tmp_2 = _cursor.getInt(_cursorIndexOfArchived);
                            // archived is stored as an integer: any non-zero value reads as true
                            // and only 0 reads as false.
                            _tmpArchived = _tmp_2 != 0;
                            _item_1.setArchived(_tmpArchived);
                        }
                        if (_cursorIndexOfSmsDid != -1) {
                            final String _tmpSmsDid;
                            _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
                            _item_1.setSmsDid(_tmpSmsDid);
                        }
                        // Replaces the null placeholder for this id; if several rows share one
                        // user_id, the last row read wins.
                        _map.put(_tmpKey, _item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    @Override
    public long insert(final ChatParticipant participant) {
        // setTransactionSuccessful() is reached only when the insert returns normally, while
        // endTransaction() in finally runs either way.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The returned long is whatever insertAndReturnId reports for this single row.
            long _result = __insertionAdapterOfChatParticipant.insertAndReturnId(participant);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Deletes the matching rows in its own transaction; a null sessionId or userId binds NULL, and
     * because "= NULL" is never true, such a call deletes nothing.
     */
    @Override
    public void deleteBySessionAndUser(final String sessionId, final String userId) {
        __db.assertNotSuspendingTransaction();
        // acquire returns the shared compiled statement, which has to be handed back through
        // release in the finally block below so the next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySessionAndUser.acquire();
        if (sessionId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, sessionId);
        }
        if (userId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement is passed to release() only after endTransaction(), whether or not the
            // delete threw.
            __preparedStmtOfDeleteBySessionAndUser.release(_stmt);
        }
    }

    /**
     * Removes every participant of one session in a single transaction; a null sessionId matches
     * no row.
     */
    @Override
    public void deleteBySession(final String sessionId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySession.acquire();
        if (sessionId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, sessionId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteBySession.release(_stmt);
        }
    }

    /**
     * Clears every participant row inside one transaction, releasing the shared statement
     * afterwards.
     */
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    /**
     * Returns LiveData holding the chat's participants, each paired with its extension. The chat
     * id is bound at once, but the query runs later inside the callable: first when the LiveData
     * becomes active, and again whenever the extensions or participant table is invalidated.
     */
    @Override
    public LiveData<List<ConversationContact>> observeByChatId(final long chatId) {
        final String _sql = "SELECT p.*FROM participant p WHERE p.chat_id = ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chatId);
        // Both tables are listed because each contact carries extension data, so a change to
        // extensions alone must also refresh the list.
        return __db.getInvalidationTracker().createLiveData(new String[]{"extensions", "participant"}, true, new Callable<List<ConversationContact>>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<ConversationContact> call() throws Exception {
                // The participant read and the extension lookup share one transaction, so both see
                // the same database state.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, true, null);
                    try {
                        final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                        final int _cursorIndexOfChatId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
                        final int _cursorIndexOfSessionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
                        final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                        // Collects each distinct non-null user_id as a key with a null value, the
                        // form loadExtensions expects; repeated ids collapse into one key and are
                        // looked up once.
                        final androidx.collection.ArrayMap<String, Extension> _collectionGExtension = new androidx.collection.ArrayMap<String, Extension>();
                        while (_cursor.moveToNext()) {
                            if (!_cursor.isNull(_cursorIndexOfUserId)) {
                                final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                                _collectionGExtension.put(_tmpKey, null);
                            }
                        }
                        // Rewinds to before the first row so the second pass over the same cursor
                        // starts again from row 0.
                        _cursor.moveToPosition(-1);
                        loadExtensions(_collectionGExtension);
                        // Sized to the row count; one ConversationContact is added per participant
                        // row, including rows whose user_id is NULL.
                        final List<ConversationContact> _result = new ArrayList<ConversationContact>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final ChatParticipant _item;
                            // The participant is left null only when all four columns are NULL;
                            // any non-NULL column yields a ChatParticipant built from all four.
                            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfSessionId) && _cursor.isNull(_cursorIndexOfUserId)) {
                                _item = null;
                            } else {
                                _item = new ChatParticipant();
                                final long _tmpId;
                                _tmpId = _cursor.getLong(_cursorIndexOfId);
                                _item.id = _tmpId;
                                final long _tmpChatId;
                                _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                                _item.chatId = _tmpChatId;
                                final String _tmpSessionId;
                                _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                                _item.sessionId = _tmpSessionId;
                                final String _tmpUserId;
                                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                                _item.userId = _tmpUserId;
                            }
                            final Extension _tmpExtension;
                            // A user_id with no extensions row keeps a null value in the map, so
                            // get yields null and the contact carries no extension.
                            if (!_cursor.isNull(_cursorIndexOfUserId)) {
                                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
                                _tmpExtension = _collectionGExtension.get(_tmpKey_1);
                            } else {
                                _tmpExtension = null;
                            }
                            final ConversationContact _item_1 = new ConversationContact();
                            _item_1.participant = _item;
                            _item_1.extension = _tmpExtension;
                            _result.add(_item_1);
                        }
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            // The bound query is released only when this callable is finalized, because the
            // LiveData may rerun it for as long as it lives.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Performs the same two-step read as observeByChatId, but once on the calling thread. The
     * cursor is closed and the statement released in the inner finally, and the transaction ends
     * in the outer one. The result is an empty list when the chat has no participants.
     */
    @Override
    public List<ConversationContact> getByChatId(final long chatId) {
        final String _sql = "SELECT p.*FROM participant p WHERE p.chat_id = ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chatId);
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, true, null);
            try {
                final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                final int _cursorIndexOfChatId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
                final int _cursorIndexOfSessionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
                final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                final androidx.collection.ArrayMap<String, Extension> _collectionGExtension = new androidx.collection.ArrayMap<String, Extension>();
                while (_cursor.moveToNext()) {
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                        _collectionGExtension.put(_tmpKey, null);
                    }
                }
                _cursor.moveToPosition(-1);
                loadExtensions(_collectionGExtension);
                final List<ConversationContact> _result = new ArrayList<ConversationContact>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final ChatParticipant _item;
                    if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfSessionId) && _cursor.isNull(_cursorIndexOfUserId)) {
                        _item = null;
                    } else {
                        _item = new ChatParticipant();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.id = _tmpId;
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        _item.chatId = _tmpChatId;
                        final String _tmpSessionId;
                        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                        _item.sessionId = _tmpSessionId;
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.userId = _tmpUserId;
                    }
                    final Extension _tmpExtension;
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
                        _tmpExtension = _collectionGExtension.get(_tmpKey_1);
                    } else {
                        _tmpExtension = null;
                    }
                    final ConversationContact _item_1 = new ConversationContact();
                    _item_1.participant = _item;
                    _item_1.extension = _tmpExtension;
                    _result.add(_item_1);
                }
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the user_id of each participant row in the chat, in cursor order, without a
     * transaction or extension lookup; the list is empty when the chat has no rows.
     */
    @Override
    public List<String> getUserIdsByChatId(final long chatId) {
        final String _sql = "SELECT user_id FROM participant WHERE chat_id = ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chatId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the _id of one row in the session, or 0 when none matches, which includes every call
     * with a null sessionId. With LIMIT 1 and no ORDER BY, the query does not fix which row is
     * returned when several match.
     */
    @Override
    public long getIdBySession(final String sessionId) {
        final String _sql = "SELECT _id FROM participant WHERE session_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (sessionId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sessionId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns 0 when no row has both values, including when either argument is null; otherwise it
     * returns the _id of one matching row.
     */
    @Override
    public long getIdBySessionAndUser(final String sessionId, final String userId) {
        final String _sql = "SELECT _id FROM participant WHERE session_id = ? AND user_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (sessionId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sessionId);
        }
        // The second value goes to placeholder 2, user_id, after session_id took placeholder 1.
        _argIndex = 2;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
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
