/*
 * Supplies Room with everything specific to this app's SQLite schema: the SQL that builds and
 * removes it, an expected description used to reject a database whose shape differs, the table and
 * view names that change notifications are keyed on, and DAO instances bound to this database. The
 * schema is spelled out in several places: the statements in createAllTables, the descriptions in
 * onValidateSchema, the names in createInvalidationTracker, and the lists in clearAllTables and
 * dropAllTables. All of them have to change together. Each time a connection opens, onOpen turns
 * on foreign keys, which the two ON DELETE CASCADE rules depend on, and then starts invalidation
 * tracking. All DAO getters share one lock, this database instance, and each keeps its result in
 * its own volatile field.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import com.zenvavan.glocomgo.ui.settings.feedbackform.FeedbackDao;
import com.zenvavan.glocomgo.ui.settings.feedbackform.FeedbackDaoImpl;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This RoomDb is backed by SQLite. Each DAO getter hands out one shared instance, created on its
 * first call. createInvalidationTracker() lists the tables and views, and createOpenHelper() builds
 * the open helper, whose callback creates, drops, opens and checks the schema. The schema has 19
 * tables, one of them the FTS4 table sms_message_fts, and four views.
 */
public final class RoomDb_Impl extends RoomDb {

    /**
     * Every DAO field is volatile so that a thread reading it outside the lock in a getter sees a
     * fully constructed instance. Without volatile, that unlocked first check could observe a
     * reference before construction has finished. Field names do not follow the DAO type they
     * hold, so match fields to getters by type; this one backs getExtensionDao.
     */
    private volatile ExtensionDao extensionDao;

    /**
     * Backs getParticipantDao.
     */
    private volatile ConversationDao conversationDao;

    /**
     * Backs getMessageDao, which stores a MessageDao_Impl here. Nothing in this class sets the
     * field back to null, so once it is set, the same instance is returned for the life of this
     * database object.
     */
    private volatile ChatMessageDao2 chatMessageDao;

    /**
     * Backs getMmsSlideDao.
     */
    private volatile MessageDao2 messageDao;

    /**
     * Backs getGroupChatIconDao.
     */
    private volatile GroupChatIconDao groupChatIconDao;

    /**
     * Backs getChatDao, which stores a ChatDaoImpl here under the declared type MessageDao. The
     * suffix _1 only keeps this field apart from messageDao, which has the unrelated type
     * MessageDao2 and backs getMmsSlideDao.
     */
    private volatile MessageDao messageDao_1;

    /**
     * Backs getPinnedMessageDao.
     */
    private volatile ChatPinnedMessageDao chatPinnedMessageDao;

    /**
     * Backs getChatLastSeenDao.
     */
    private volatile ChatLastSeenDao chatLastSeenDao;

    /**
     * Backs getRecentDao.
     */
    private volatile RecentDao recentDao;

    /**
     * Backs getLastMessageDao.
     */
    private volatile ChatMessageDao chatMessageDao_1;

    /**
     * Backs getCallbackPhoneNumberDao.
     */
    private volatile CallbackPhoneNumberDao callbackPhoneNumberDao;

    /**
     * Backs getVoicemailDao. It holds a VoicemailDaoImpl once that getter has run, and stays null
     * until then.
     */
    private volatile VoicemailDao voicemailDao;

    /**
     * Backs getDuplicateMessageDao.
     */
    private volatile DuplicateMessageDao duplicateMessageDao;

    /**
     * Backs getSmsStore.
     */
    private volatile SmsStore smsStore;

    /**
     * Backs getSmsDao, which stores an SmsDaoImpl here. It is not the same object as smsStore,
     * even though both names refer to SMS.
     */
    private volatile SmsDao smsDao;

    /**
     * Backs getFetchJobDao.
     */
    private volatile RecordDao recordDao;

    /**
     * Backs getFeedbackDao. Its type and implementation come from the feedback form package rather
     * than from this one, but it follows the same lazy, locked creation as every other field here.
     */
    private volatile FeedbackDao feedbackDao;

    /**
     * Returns the single ChatMessageDao this database hands out through getLastMessageDao, built
     * lazily with double-checked locking on the volatile chatMessageDao_1 field. Every other DAO
     * getter in this class repeats this exact shape, each with its own field and implementation
     * class, so a change to the locking pattern here should be made in all of them.
     */
    @Override
    public ChatMessageDao getLastMessageDao() {
        // Fast path. Once the field is set, callers read it without taking the lock. Because the
        // field is volatile, a non-null value seen here also carries every write the DAO's
        // constructor made.
        if (this.chatMessageDao_1 != null) {
            // Most calls end here, after the first one has finished building the DAO.
            return this.chatMessageDao_1;
        } else {
            // The lock is the database instance itself, and every getter shares it. Two threads
            // building two different DAOs at the same moment therefore run one after the other,
            // and any other code that synchronizes on this object competes for the same lock.
            synchronized(this) {
                // Checked again under the lock because another thread may have stored a DAO
                // between the unlocked check and getting the lock. Without this second check, two
                // threads that both saw null could each build an instance, and the second would
                // overwrite the first that was already handed out.
                if(this.chatMessageDao_1 == null) {
                    // LastMessageDaoImpl receives this database, so its queries run through the
                    // open helper and invalidation tracker this class sets up. If its constructor
                    // throws, the field stays null, the lock is released as the exception leaves
                    // the block, and the next call tries again.
                    this.chatMessageDao_1 = new LastMessageDaoImpl(this);
                }

                // Reads the field rather than a local variable. A thread that lost the race
                // therefore returns the instance the winning thread stored, so every caller holds
                // the same object.
                return this.chatMessageDao_1;
            }
        }
    }

    /**
     * Creates MessageDao_Impl once and caches it in chatMessageDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public ChatMessageDao2 getMessageDao() {
        // Same unlocked read as in getLastMessageDao, using the chatMessageDao field. Its declared
        // type, ChatMessageDao2, is unrelated to the ChatMessageDao type of chatMessageDao_1.
        if (this.chatMessageDao != null) {
            return this.chatMessageDao;
        } else {
            // Holding the lock on this instance also blocks any other getter that is building its
            // own DAO at the same time.
            synchronized(this) {
                if(this.chatMessageDao == null) {
                    // Builds a MessageDao_Impl bound to this database. getMessageDao is the only
                    // method that writes or reads chatMessageDao.
                    this.chatMessageDao = new MessageDao_Impl(this);
                }

                // Returns whatever the field holds under the lock, either the instance just built
                // or the one another thread stored first.
                return this.chatMessageDao;
            }
        }
    }

    /**
     * Creates ChatDao_Impl once and caches it in conversationDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public ConversationDao getParticipantDao() {
        // Unlocked first read of conversationDao. Once set, this field is the only thing
        // getParticipantDao returns.
        if (this.conversationDao != null) {
            return this.conversationDao;
        } else {
            // Taken only while conversationDao is still null, normally on the first call or when
            // several threads make their first call at once.
            synchronized(this) {
                // Second check under the lock, so at most one ParticipantDaoImpl is ever stored.
                if(this.conversationDao == null) {
                    // Builds a ParticipantDaoImpl, which callers see through the declared type
                    // ConversationDao. The field name follows the type, not the getter, so search
                    // by getter name when tracing where this instance comes from.
                    this.conversationDao = new ParticipantDaoImpl(this);
                }

                // Returns the stored instance, so repeated calls compare equal by reference.
                return this.conversationDao;
            }
        }
    }

    /**
     * Creates FileDao_Impl once and caches it in chatPinnedMessageDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public ChatPinnedMessageDao getPinnedMessageDao() {
        // Unlocked read of chatPinnedMessageDao. Because the field is volatile, a thread that sees
        // it non-null also sees a fully built object.
        if (this.chatPinnedMessageDao != null) {
            return this.chatPinnedMessageDao;
        } else {
            // Same shared lock as every other getter, the database instance.
            synchronized(this) {
                if(this.chatPinnedMessageDao == null) {
                    // Builds a PinnedMessageDaoImpl bound to this database and stores it under the
                    // type ChatPinnedMessageDao. If construction fails, nothing is stored, and the
                    // next call repeats the attempt.
                    this.chatPinnedMessageDao = new PinnedMessageDaoImpl(this);
                }

                // Returns the field's value after the assignment, not a local copy.
                return this.chatPinnedMessageDao;
            }
        }
    }

    /**
     * Creates VoicemailDao_Impl once and caches it in duplicateMessageDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public DuplicateMessageDao getDuplicateMessageDao() {
            // Unlocked read of duplicateMessageDao. The method body is indented one level deeper
            // than the others, but the control flow is the same as in getLastMessageDao.
            if(this.duplicateMessageDao != null) {
                return this.duplicateMessageDao;
            } else {
                // Entered only while the field is still null.
                synchronized(this) {
                    // Re-checked under the lock so that two first callers cannot both build an
                    // instance.
                    if(this.duplicateMessageDao == null) {
                        // Builds a DuplicateMessageDaoImpl bound to this database. Its field is
                        // written only here.
                        this.duplicateMessageDao = new DuplicateMessageDaoImpl(this);
                    }

                    // Every caller, including one that waited on the lock, gets the single stored
                    // DuplicateMessageDao.
                    return this.duplicateMessageDao;
                }
            }
    }

    /**
     * Creates CallLogDao_Impl once and caches it in extensionDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public ExtensionDao getExtensionDao() {
        // Unlocked read of extensionDao. It is the first field declared in the class, but nothing
        // depends on the order of the fields.
        if (this.extensionDao != null) {
            return this.extensionDao;
        } else {
            // The shared lock on this instance, as in the other getters.
            synchronized(this) {
                if(this.extensionDao == null) {
                    // Builds an ExtensionDao_Impl and passes this database to it. Of the
                    // implementation classes built in this file, this one and MessageDao_Impl are
                    // the only two whose names use the _Impl suffix.
                    this.extensionDao = new ExtensionDao_Impl(this);
                }

                // Returns the field under the lock, so a thread that waited here still gets the
                // instance another thread built.
                return this.extensionDao;
            }
        }
    }

    /**
     * Creates SettingsDao_Impl once and caches it in groupChatIconDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public GroupChatIconDao getGroupChatIconDao() {
        // Unlocked read of groupChatIconDao. After the first successful call, this read is all the
        // method does.
        if (this.groupChatIconDao != null) {
            return this.groupChatIconDao;
        } else {
            // Reached only while no GroupChatIconDao has been stored.
            synchronized(this) {
                if(this.groupChatIconDao == null) {
                    // Builds a GroupChatIconDaoImpl bound to this database. The instance is never
                    // replaced afterwards, because this assignment runs only when the field is
                    // null.
                    this.groupChatIconDao = new GroupChatIconDaoImpl(this);
                }

                // Returns the stored GroupChatIconDao.
                return this.groupChatIconDao;
            }
        }
    }

    /**
     * Creates SmsDao_Impl once and caches it in messageDao, in the same way as getLastMessageDao.
     */
    @Override
    public MessageDao2 getMmsSlideDao() {
        // Unlocked read of messageDao. Despite its name, this field backs getMmsSlideDao and has
        // the type MessageDao2.
        if (this.messageDao != null) {
            return this.messageDao;
        } else {
            // Same lock on this database instance as every other getter.
            synchronized(this) {
                if(this.messageDao == null) {
                    // Builds an MmsSlideDaoImpl bound to this database. getMmsSlideDao is the only
                    // method that reads or writes messageDao.
                    this.messageDao = new MmsSlideDaoImpl(this);
                }

                // Returns the single MessageDao2 instance stored above.
                return this.messageDao;
            }
        }
    }

    /**
     * Creates SipAccountDao_Impl once and caches it in recentDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public RecentDao getRecentDao() {
        // Unlocked read of recentDao. Only a null value leads into the lock.
        if (this.recentDao != null) {
            return this.recentDao;
        } else {
            // Serialises first-time creation with every other getter.
            synchronized(this) {
                if(this.recentDao == null) {
                    // Builds a RecentDaoImpl bound to this database and stores it. If its
                    // constructor throws, recentDao stays null.
                    this.recentDao = new RecentDaoImpl(this);
                }

                // The value returned here is the same object for every later call.
                return this.recentDao;
            }
        }
    }

    /**
     * Creates GroupDao_Impl once and caches it in smsDao, in the same way as getLastMessageDao.
     */
    @Override
    public SmsDao getSmsDao() {
        // Unlocked read of smsDao, which is kept apart from smsStore even though both names refer
        // to SMS.
        if (this.smsDao != null) {
            return this.smsDao;
        } else {
            // The lock is shared with the other getters, so creating an SmsDao waits while another
            // DAO is being built.
            synchronized(this) {
                if(this.smsDao == null) {
                    // Builds an SmsDaoImpl bound to this database. The field is assigned only
                    // here.
                    this.smsDao = new SmsDaoImpl(this);
                }

                // Returns the stored SmsDao to every caller.
                return this.smsDao;
            }
        }
    }

    /**
     * Creates ExtensionDao_Impl once and caches it in smsStore, in the same way as
     * getLastMessageDao.
     */
    @Override
    public SmsStore getSmsStore() {
        // Unlocked read of smsStore. Its type, SmsStore, does not end in Dao, yet it is created
        // and cached exactly like the DAOs.
        if (this.smsStore != null) {
            return this.smsStore;
        } else {
            // Taken only on a first call, or by threads whose first calls overlap.
            synchronized(this) {
                if(this.smsStore == null) {
                    // Builds an SmsStoreImpl bound to this database. The second null check just
                    // above ensures only one is ever stored.
                    this.smsStore = new SmsStoreImpl(this);
                }

                // Returns the field after the lock has been held, so the volatile write above is
                // visible.
                return this.smsStore;
            }
        }
    }

    /**
     * Creates ChatParticipantDao_Impl once and caches it in voicemailDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public VoicemailDao getVoicemailDao() {
        // Unlocked read of voicemailDao. Once it is set, this method never takes the lock again.
        if (this.voicemailDao != null) {
            return this.voicemailDao;
        } else {
            // Shared lock on this instance.
            synchronized(this) {
                if(this.voicemailDao == null) {
                    // Builds a VoicemailDaoImpl bound to this database and keeps it in
                    // voicemailDao for every later call.
                    this.voicemailDao = new VoicemailDaoImpl(this);
                }

                // Returns the one stored VoicemailDao.
                return this.voicemailDao;
            }
        }
    }

    /**
     * Empties every table in one transaction; foreign keys are checked only at its end.
     */
    @Override
    public void clearAllTables() {
        // Room's guard against running a blocking operation on the main thread. It runs before
        // anything else, so no connection is opened and no transaction is started when the guard
        // throws.
        super.assertNotMainThread();
        // Getting the writable database can open the file for the first time, which runs the
        // create, migration, validation and onOpen steps defined in createOpenHelper before any
        // DELETE below runs.
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // With foreign key checks deferred, each DELETE can run even while other rows still
            // point at the rows it removes. Any constraint that is still broken is reported only
            // at commit, when every table is already empty.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // This list has the same 19 names as the tracker in createInvalidationTracker, in a
            // slightly different order. room_master_table is not in it, so the stored identity
            // hash survives a clear. Deleting from sms_message fires its BEFORE DELETE trigger
            // once per row. Deleting from group_chat_icon and sms_message cascades to
            // group_chat_icon_participant and mms_slide, because onOpen turned foreign keys on.
            for (String _table : new String[] {"extensions", "chat", "message", "last_message", "pinned_message", "chat_last_seen", "participant", "fetch_job", "voicemail", "recent", "duplicate_message_table", "sms_conversation", "mms_slide", "sms_message", "sms_message_fts", "group_chat_icon", "group_chat_icon_participant", "callback_phone_number", "advance_feedback"}) {
                // The table name comes only from the fixed array above and is wrapped in
                // backticks, so names such as advance_feedback need no other quoting.
                _db.execSQL("DELETE FROM `" + _table + "`");
            }
            // Marks the work as committed. If any DELETE throws first, this line is skipped,
            // endTransaction rolls everything back, and no table is left half cleared.
            super.setTransactionSuccessful();
        } finally {
            // Always runs, so the transaction ends even when a DELETE fails.
            super.endTransaction();
        }
    }

    /**
     * Builds the InvalidationTracker from three parts: the FTS table paired with its content table,
     * each view mapped to the tables its SELECT reads, and the names of all 19 tables. Adding a
     * table or view, or changing which tables a view reads, needs a matching change here as well as
     * in createAllTables() and dropAllTables().
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Pairs the FTS table with the table it takes its content from. Triggers cannot be
        // attached to a virtual table, so the tracker watches sms_message on behalf of
        // sms_message_fts. A query on sms_message_fts is then refreshed whenever an sms_message
        // row changes.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(1);
        _shadowTablesMap.put("sms_message_fts", "sms_message");
        // The capacity is 4, one entry for each view created in createAllTables().
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(4);
        // Both chat views read extensions twice, once as e and once as lme, but a set holds each
        // table name once. So this set has three entries, not four.
        HashSet<String> _set = new HashSet(3);
        _set.add("chat");
        _set.add("last_message");
        _set.add("extensions");
        // Any insert, update or delete on chat, last_message or extensions invalidates queries on
        // chat_sessions_view.
        _viewTables.put("chat_sessions_view", _set);
        HashSet<String> _set_1 = new HashSet(3);
        _set_1.add("chat");
        _set_1.add("last_message");
        _set_1.add("extensions");
        // Listed with the same three tables as chat_sessions_view, because its UNION adds rows
        // drawn from extensions joined to chat, which reads no other table.
        _viewTables.put("chat_sessions_search_view", _set_1);
        HashSet<String> _set_2 = new HashSet(3);
        // sms_conversation_with_last_msg joins sms_conversation to extensions and to sms_message.
        // As a worked example, a write to extensions invalidates three of the four views (both
        // chat views and this one), and only sms_mms_slide_view is left out.
        _set_2.add("sms_conversation");
        _set_2.add("extensions");
        _set_2.add("sms_message");
        _viewTables.put("sms_conversation_with_last_msg", _set_2);
        // Capacity 2 for two tables. A write to mms_slide invalidates this view and no other,
        // because mms_slide appears in no other set.
        HashSet<String> _set_3 = new HashSet(2);
        _set_3.add("sms_message");
        _set_3.add("mms_slide");
        // Once this last put runs, the map holds exactly the four views created in
        // createAllTables. A fifth view would need its own set here, or its observers would never
        // be notified.
        _viewTables.put("sms_mms_slide_view", _set_3);
        // These 19 names match, one for one, the tables created in createAllTables() and dropped in
        // dropAllTables(). sms_message_fts is listed as a table here even though it is virtual.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "extensions", "chat", "message", "last_message", "pinned_message", "chat_last_seen", "participant", "fetch_job", "voicemail", "recent", "duplicate_message_table", "sms_conversation", "sms_message", "sms_message_fts", "group_chat_icon", "group_chat_icon_participant", "callback_phone_number", "advance_feedback", "mms_slide");
    }

    /**
     * Builds the SQLite open helper for this database from config, with _openCallback holding the
     * schema steps defined below, createAllTables() to onValidateSchema().
     */
    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
        // The 48 given to the Delegate is the schema version this code describes. Room compares it
        // with the version stored in the database file to decide whether to create, migrate, or
        // leave the database as it is.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(48) {
            // Statements run in dependency order. Each table comes before its indexes, sms_message
            // and sms_message_fts come before the triggers attached to sms_message, parent tables
            // come before the tables whose foreign keys point at them, and the views and identity
            // row come last. Tables, indexes and triggers use IF NOT EXISTS, but the four CREATE
            // VIEW statements do not, so this method fails if those views already exist;
            // dropAllTables removes them first.
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // user_id is a TEXT primary key declared NOT NULL. Without that declaration,
                // SQLite would accept NULL in a non-integer primary key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `extensions` (`user_id` TEXT NOT NULL, `extension` TEXT, `name` TEXT, `email` TEXT, `protocol` TEXT, `description` TEXT, `voicemail` TEXT, `avatar` TEXT, `dnd` INTEGER NOT NULL, `departments` TEXT, `mobile_phones` TEXT, `show_in_app` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `sms_did` TEXT, PRIMARY KEY(`user_id`))");
                // This unique index covers the same column as the primary key. onValidateSchema
                // expects an index with exactly this name and its unique flag, so removing it here
                // without changing the validation would fail every open.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_extensions_user_id` ON `extensions` (`user_id`)");
                // archived is used in chat_sessions_search_view's filter e1.archived = 0.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_extensions_archived` ON `extensions` (`archived`)");
                // _id uses AUTOINCREMENT, so SQLite never reuses the id of a deleted chat; new
                // rows always get a larger id than any given out before. The four views select by
                // column name, so renaming a chat column also means changing the views and their
                // copies in onValidateSchema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chat` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT, `remote` TEXT, `type` TEXT, `admin` TEXT, `group_name` TEXT, `is_muted` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `last_msg_id` TEXT, `last_delivered_msg_id` TEXT, `group_active` INTEGER NOT NULL, `participant_count` INTEGER NOT NULL, `typing_timestamp` INTEGER NOT NULL, `pinned_timestamp` INTEGER NOT NULL, `pinned_msg_event_uid` TEXT, `draft_message` TEXT, `marked_unread` INTEGER NOT NULL)");
                // A unique index allows any number of rows whose session_id is NULL, because
                // SQLite treats each NULL as distinct. Two chats with the same non-null session_id
                // are rejected.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_session_id` ON `chat` (`session_id`)");
                // At most one chat per non-null remote value. chat_sessions_search_view relies on
                // joining extensions to chat through remote, so a duplicate remote would list one
                // extension twice.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_remote` ON `chat` (`remote`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_pin_timestamp` ON `chat` (`pinned_timestamp`)");
                // message has one unique index, on uid. chat_id and session_id are plain indexed
                // columns with no foreign key, so deleting a chat does not remove its messages.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `chat_id` INTEGER NOT NULL, `session_id` TEXT, `body` TEXT, `is_outgoing` INTEGER NOT NULL, `status` TEXT, `deleted` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `from_user` TEXT, `type` TEXT, `message_info` TEXT, `localf_path` TEXT, `file_transfer` INTEGER NOT NULL, `is_dirty` INTEGER NOT NULL)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_session_id` ON `message` (`session_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_chat_id` ON `message` (`chat_id`)");
                // Unique uid means inserting a second message with the same non-null uid fails,
                // unless the DAO's insert uses a conflict strategy that replaces or ignores it.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_uid` ON `message` (`uid`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_status` ON `message` (`status`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_is_outgoing` ON `message` (`is_outgoing`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_is_dirty` ON `message` (`is_dirty`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_timestamp` ON `message` (`timestamp`)");
                // last_message has the same columns as message except localf_path, file_transfer
                // and is_dirty.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `last_message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `chat_id` INTEGER NOT NULL, `session_id` TEXT, `body` TEXT, `is_outgoing` INTEGER NOT NULL, `status` TEXT, `deleted` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `from_user` TEXT, `type` TEXT, `message_info` TEXT)");
                // The three unique indexes on chat_id, uid and session_id limit this table to one
                // row per chat. For example, a second row with chat_id 5 is rejected even if its
                // uid differs.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_last_message_chat_id` ON `last_message` (`chat_id`)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_last_message_uid` ON `last_message` (`uid`)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_last_message_session_id` ON `last_message` (`session_id`)");
                // pinned_message keys its rows by session_id, through the unique index two lines
                // below.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pinned_message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_uid` TEXT, `session_id` TEXT, `msg_uid` TEXT, `msg_type` TEXT, `pin_content` TEXT, `deleted` INTEGER NOT NULL, `event_timestamp` INTEGER NOT NULL, `user_id` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_pinned_message_event_uid` ON `pinned_message` (`event_uid`)");
                // At most one pinned_message row per non-null session_id, while event_uid just
                // above may repeat.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pinned_message_session_id` ON `pinned_message` (`session_id`)");
                // session_id is a TEXT primary key with no separate index. The automatic index
                // SQLite builds for it is not listed in onValidateSchema, which expects no indices
                // for this table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_last_seen` (`session_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`session_id`))");
                // participant links a chat to a user_id through chat_id and session_id, with no
                // foreign key to chat.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `participant` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chat_id` INTEGER NOT NULL, `session_id` TEXT, `user_id` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_participant_session_id` ON `participant` (`session_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_participant_chat_id` ON `participant` (`chat_id`)");
                // Composite unique index. ('s1','u1') can appear only once, ('s1','u1') and
                // ('s1','u2') can both be stored, and rows whose session_id or user_id is NULL
                // never conflict.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_participant_session_id_user_id` ON `participant` (`session_id`, `user_id`)");
                // direction is an INTEGER NOT NULL and is indexed alongside session_id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `fetch_job` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT, `direction` INTEGER NOT NULL, `from_msg_uid` TEXT, `to_msg_uid` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_fetch_job_session_id` ON `fetch_job` (`session_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_fetch_job_direction` ON `fetch_job` (`direction`)");
                // voicemail uses id rather than _id as its primary key, and the column
                // fromExtension is camel case, unlike the other tables. Queries must match these
                // names exactly.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `voicemail` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fromExtension` TEXT, `from_name` TEXT, `duration` INTEGER NOT NULL, `file_name` TEXT, `timestamp` INTEGER NOT NULL, `folder` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `last_synced` INTEGER NOT NULL)");
                // One voicemail per pair of fromExtension and timestamp. The same extension at two
                // different timestamps gives two rows, while a repeat of both values is rejected.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_voicemail_fromExtension_timestamp` ON `voicemail` (`fromExtension`, `timestamp`)");
                // recent has five indexes, the most of any table here apart from message.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `recent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `number` TEXT, `name` TEXT, `duration` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `type` INTEGER NOT NULL, `avatar` TEXT, `group_criteria` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_name` ON `recent` (`name`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_number` ON `recent` (`number`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_timestamp` ON `recent` (`timestamp`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_group_criteria` ON `recent` (`group_criteria`)");
                // uuid is unique but nullable, so any number of rows without a uuid can be stored.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recent_uuid` ON `recent` (`uuid`)");
                // Composite primary key. The same duplicate_key may appear with many message_id
                // values and the reverse, but each pair may appear only once.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `duplicate_message_table` (`duplicate_key` TEXT NOT NULL, `message_id` INTEGER NOT NULL, PRIMARY KEY(`duplicate_key`, `message_id`))");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_message_table_duplicate_key` ON `duplicate_message_table` (`duplicate_key`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_message_table_message_id` ON `duplicate_message_table` (`message_id`)");
                // number is NOT NULL and unique, so each phone number has at most one
                // conversation. last_message_id is a plain nullable INTEGER without a foreign key;
                // sms_conversation_with_last_msg joins it to sms_message._id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `sms_conversation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `contact_id` INTEGER, `extension_user_id` TEXT, `name` TEXT, `avatar` TEXT, `unread_count` INTEGER NOT NULL, `last_message_id` INTEGER, `draft_message` TEXT, `draft_mms_files` TEXT)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sms_conversation_number` ON `sms_conversation` (`number`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_conversation_name` ON `sms_conversation` (`name`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_conversation_last_message_id` ON `sms_conversation` (`last_message_id`)");
                // _id is an INTEGER PRIMARY KEY and so serves as the rowid. The FTS triggers use
                // rowid, and mms_slide's foreign key points at _id, so both refer to the same
                // value.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `sms_message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` INTEGER, `number` TEXT NOT NULL, `status` INTEGER NOT NULL, `message` TEXT NOT NULL, `sent_timestamp` INTEGER NOT NULL, `delivery_timestamp` INTEGER, `read` INTEGER NOT NULL, `type` INTEGER NOT NULL)");
                // server_id is unique but nullable, so messages that have no server id yet do not
                // conflict with each other.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sms_message_server_id` ON `sms_message` (`server_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_number` ON `sms_message` (`number`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_sent_timestamp` ON `sms_message` (`sent_timestamp`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_status` ON `sms_message` (`status`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_read` ON `sms_message` (`read`)");
                // An external-content FTS4 table. It stores only the search index for number and
                // message and takes the column values from sms_message by matching docid to rowid.
                // It is only kept in step with sms_message by the four triggers below, so writing
                // to sms_message while those triggers are missing leaves the index stale.
                _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `sms_message_fts` USING FTS4(`number` TEXT NOT NULL, `message` TEXT NOT NULL, content=`sms_message`)");
                // The old entry has to be removed before the update, while the old values are
                // still in sms_message. The FTS index needs those values to know which terms to
                // delete.
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_UPDATE BEFORE UPDATE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
                // Runs before the row disappears, for the same reason, so that the terms can still
                // be read. Deleting row 7 first removes docid 7 from the index, then the row.
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_DELETE BEFORE DELETE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
                // Indexes the new values under NEW.rowid. Together with the BEFORE UPDATE trigger,
                // changing the text of row 7 removes the old terms and adds the new ones, both
                // under docid 7.
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_UPDATE AFTER UPDATE ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
                // Each new sms_message row is added to the index under its own rowid.
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_INSERT AFTER INSERT ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
                // group_chat_icon is the parent table for group_chat_icon_participant, so it has
                // to be created first.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `group_chat_icon` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT NOT NULL, `is_dirty` INTEGER NOT NULL, `reload_participants` INTEGER NOT NULL)");
                // The unique index on session_id is what lets group_chat_icon_participant's
                // foreign key refer to this column. SQLite requires the parent key of a foreign
                // key to be unique.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_chat_icon_session_id` ON `group_chat_icon` (`session_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_is_dirty` ON `group_chat_icon` (`is_dirty`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `group_chat_icon_participant` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, FOREIGN KEY(`session_id`) REFERENCES `group_chat_icon`(`session_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_participant_session_id` ON `group_chat_icon_participant` (`session_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_participant_user_id` ON `group_chat_icon_participant` (`user_id`)");
                // phone_number is unique and nullable. The same number cannot be stored twice, but
                // several rows without a number can exist.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `callback_phone_number` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone_number` TEXT, `label` TEXT, `country_flag_res` INTEGER NOT NULL, `selected` INTEGER NOT NULL)");
                // The only index on callback_phone_number.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_callback_phone_number_phone_number` ON `callback_phone_number` (`phone_number`)");
                // id is the primary key without AUTOINCREMENT, so SQLite may reuse an id after its
                // row is deleted. where and when are SQL keywords and work as column names only
                // because they are quoted, so every query on them needs the backticks.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `advance_feedback` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `product` INTEGER NOT NULL, `what` TEXT NOT NULL, `where` TEXT NOT NULL, `attention` TEXT NOT NULL, `when` TEXT NOT NULL, `benefit` TEXT NOT NULL, `file_image1` TEXT, `file_image2` TEXT, `file_image3` TEXT, `file_video` TEXT, `content_image1` TEXT, `content_image2` TEXT, `content_image3` TEXT, `content_video` TEXT, `duration` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Deleting an sms_message row deletes its slides. There is no index on msg_id, and
                // onValidateSchema expects none, so adding one means changing both places.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `mms_slide` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `msg_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `content` TEXT NOT NULL, `file_transfer_status` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `local_file_path` TEXT NOT NULL, `content_type` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, FOREIGN KEY(`msg_id`) REFERENCES `sms_message`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The WHERE lm.uid IS NOT NULL filter drops every chat without a matching
                // last_message row, so the first LEFT JOIN in effect works like an inner join.
                // Rows sort by pinned_timestamp, then by the last message's timestamp, then by
                // newest _id. For example, a chat with pinned_timestamp 9 comes before one with 0,
                // whatever their message times. The doubled space before WHERE is part of the
                // stored text that ViewInfo compares.
                _db.execSQL("CREATE VIEW `chat_sessions_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
                // The first SELECT lists every chat, including chats without a last message, and
                // leaves out draft_message. The second adds one row for each extension that is not
                // archived and has no chat whose remote is its user_id, with NULL _id, 'chat' as
                // type and zeros for the counters. For example, extension u5 with archived 0 and
                // no chat appears once, with remote u5. UNION removes rows that are identical
                // across both parts.
                _db.execSQL("CREATE VIEW `chat_sessions_search_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user UNION SELECT NULL AS _id, NULL AS session_id, e1.user_id AS remote, 'chat' AS type, NULL AS admin, NULL AS group_name, 0 AS is_muted, 0 AS unread, NULL AS last_msg_id, NULL AS last_delivered_msg_id, 0 AS group_active, 0 AS participant_count, 0 AS typing_timestamp, 0 AS pinned_timestamp, 0 AS marked_unread, e1.name AS e_name, e1.extension AS e_extension, e1.avatar AS e_avatar, e1.archived AS e_archived, NULL AS lm_uid, NULL AS lm_body, NULL AS lm_is_outgoing, NULL AS lm_status, NULL AS lm_timestamp, NULL AS lm_from_user, NULL AS lm_message_info, NULL AS lm_type, NULL AS lm_deleted, NULL AS lme_name FROM extensions e1 LEFT JOIN chat c1 ON e1.user_id = c1.remote WHERE c1._id IS NULL AND e1.archived = 0 ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
                // The bare last_message_id in WHERE refers to sms_conversation, because neither
                // joined table has that column. Conversations with a NULL last_message_id are left
                // out. A last_message_id that matches no sms_message row still gives a row, with
                // NULL lm_ columns. draft_mms_files is not selected.
                _db.execSQL("CREATE VIEW `sms_conversation_with_last_msg` AS SELECT sms_conversation._id, sms_conversation.number, sms_conversation.name, sms_conversation.avatar, sms_conversation.last_message_id, sms_conversation.contact_id, sms_conversation.extension_user_id, sms_conversation.unread_count, sms_conversation.draft_message, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.number AS lm_number, lm.server_id AS lm_server_id, lm.message AS lm_message, lm.delivery_timestamp AS lm_delivery_timestamp, lm.sent_timestamp AS lm_sent_timestamp, lm.status AS lm_status, lm.type AS lm_type FROM sms_conversation  LEFT JOIN extensions e ON e.user_id = sms_conversation.extension_user_id  LEFT JOIN sms_message lm ON lm._id = sms_conversation.last_message_id  WHERE last_message_id IS NOT NULL  ORDER BY lm.sent_timestamp DESC, sms_conversation._id DESC");
                // One row per slide, oldest message first. A message with three slides gives three
                // rows with the same _id, and a message without slides gives one row whose s_
                // columns are NULL.
                _db.execSQL("CREATE VIEW `sms_mms_slide_view` AS SELECT msg._id, msg.server_id, msg.number, msg.status, msg.message, msg.sent_timestamp, msg.delivery_timestamp, msg.read, msg.type, s.id AS s_id, s.type AS s_type, s.content AS s_content, s.file_transfer_status AS s_file_transfer_status, s.is_deleted AS s_is_deleted, s.local_file_path AS s_local_file_path, s.content_type AS s_content_type, s.file_name AS s_file_name, s.file_size AS s_file_size FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id ORDER BY msg.sent_timestamp ASC, s.id ASC");
                // room_master_table holds the identity row Room reads on open. It is not among the
                // 19 tracked tables, and clearAllTables leaves it alone.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash is the same string passed as the first hash to RoomOpenHelper at the
                // end of createOpenHelper(). The two copies must always change together. INSERT OR
                // REPLACE overwrites the row for id 42 on every run instead of failing.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '319e95dce382cba468372012bad307f2')");
            }

            // Drops every table and view that createAllTables() creates, then calls
            // onDestructiveMigration on each entry of mCallbacks. Every statement uses IF EXISTS,
            // so a partly built database drops without error.
            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Tables are dropped before views. SQLite lets a view outlive the tables it reads
                // and only fails when the view is queried, so this order does not fail.
                _db.execSQL("DROP TABLE IF EXISTS `extensions`");
                _db.execSQL("DROP TABLE IF EXISTS `chat`");
                _db.execSQL("DROP TABLE IF EXISTS `message`");
                _db.execSQL("DROP TABLE IF EXISTS `last_message`");
                _db.execSQL("DROP TABLE IF EXISTS `pinned_message`");
                _db.execSQL("DROP TABLE IF EXISTS `chat_last_seen`");
                _db.execSQL("DROP TABLE IF EXISTS `participant`");
                _db.execSQL("DROP TABLE IF EXISTS `fetch_job`");
                _db.execSQL("DROP TABLE IF EXISTS `voicemail`");
                _db.execSQL("DROP TABLE IF EXISTS `recent`");
                _db.execSQL("DROP TABLE IF EXISTS `duplicate_message_table`");
                _db.execSQL("DROP TABLE IF EXISTS `sms_conversation`");
                // Dropping sms_message also drops the four FTS sync triggers defined on it, which
                // is why no DROP TRIGGER statement appears here. With foreign keys on, the drop
                // first deletes its rows, and the deletes cascade to mms_slide.
                _db.execSQL("DROP TABLE IF EXISTS `sms_message`");
                // A virtual table is dropped with DROP TABLE as well, and its FTS4 storage tables
                // go with it.
                _db.execSQL("DROP TABLE IF EXISTS `sms_message_fts`");
                // Dropped before its child table. With foreign keys on, the drop's implicit delete
                // cascades into group_chat_icon_participant, which is then dropped two lines
                // later.
                _db.execSQL("DROP TABLE IF EXISTS `group_chat_icon`");
                _db.execSQL("DROP TABLE IF EXISTS `group_chat_icon_participant`");
                _db.execSQL("DROP TABLE IF EXISTS `callback_phone_number`");
                _db.execSQL("DROP TABLE IF EXISTS `advance_feedback`");
                _db.execSQL("DROP TABLE IF EXISTS `mms_slide`");
                _db.execSQL("DROP VIEW IF EXISTS `chat_sessions_view`");
                _db.execSQL("DROP VIEW IF EXISTS `chat_sessions_search_view`");
                _db.execSQL("DROP VIEW IF EXISTS `sms_conversation_with_last_msg`");
                // After this, only room_master_table remains among the objects createAllTables
                // makes. RoomOpenHelper writes the identity row again when it rebuilds the schema.
                _db.execSQL("DROP VIEW IF EXISTS `sms_mms_slide_view`");
                // When mCallbacks is null, no entry is called. The size is read once, before the
                // loop starts.
                if(RoomDb_Impl.this.mCallbacks != null) {
                    int _size = RoomDb_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        ((RoomDb_Impl.this.mCallbacks.get(_i))).onDestructiveMigration(_db);
                    }
                }

            }

            // Calls onCreate on each entry of mCallbacks, skipping the loop when mCallbacks is
            // null.
            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // RoomOpenHelper calls this after createAllTables has built a new database, so
                // each registered callback sees the full schema. A null list skips the callbacks
                // without error.
                if(RoomDb_Impl.this.mCallbacks != null) {
                    int _size = RoomDb_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        ((RoomDb_Impl.this.mCallbacks.get(_i))).onCreate(_db);
                    }
                }

            }

            // The steps run in a fixed order: store _db in mDatabase, enable foreign keys, call
            // internalInitInvalidationTracker, then call onOpen on each entry of mCallbacks.
            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // mDatabase is stored before anything else runs, so internalInitInvalidationTracker
                // and the entries of mCallbacks run with it already set to this connection.
                RoomDb_Impl.this.mDatabase = _db;
                // SQLite keeps foreign key enforcement per connection, and it is off by default.
                // Without this line, deleting from sms_message or group_chat_icon would leave
                // their mms_slide or group_chat_icon_participant rows in place instead of
                // cascading.
                _db.execSQL("PRAGMA foreign_keys = ON");
                RoomDb_Impl.this.internalInitInvalidationTracker(_db);
                if(RoomDb_Impl.this.mCallbacks != null) {
                    int _size = RoomDb_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        ((RoomDb_Impl.this.mCallbacks.get(_i))).onOpen(_db);
                    }
                }

            }

            // These four statements are the same text as the triggers in createAllTables(). IF NOT
            // EXISTS makes each one a no-op where the trigger already exists. Keep both copies
            // identical.
            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Recreate the FTS content sync triggers for sms_message_fts.
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_UPDATE BEFORE UPDATE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
                // Because these triggers were removed in onPreMigrate and are only restored here,
                // rows a migration writes to sms_message in between are not added to or removed
                // from sms_message_fts by them.
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_DELETE BEFORE DELETE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_UPDATE AFTER UPDATE ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
                _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_INSERT AFTER INSERT ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
            }

            // Runs before the migration steps, so that no migration statement that alters or
            // rebuilds sms_message fires the FTS sync triggers against a schema that is partly
            // changed.
            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Room's helper finds and drops every trigger whose name begins with
                // room_fts_content_sync_, which covers all four triggers created on sms_message.
                // onPostMigrate creates them again afterwards.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            // The expected description of each table, the FTS table and each view is built here and
            // compared with what TableInfo.read, FtsTableInfo.read or ViewInfo.read read from _db.
            // Checks run in the order the tables are created in createAllTables(). Any change to a
            // CREATE statement in createAllTables() needs the same change in the matching
            // description here, or this comparison no longer lines up with the schema.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // In every TableInfo.Column below, the third argument is true exactly for the
                // columns declared NOT NULL in createAllTables(). The fourth argument is the
                // column's position in the primary key, and 0 for columns outside it. Each map's
                // capacity equals its column count, here 14.
                HashMap<String, TableInfo.Column> _columnsExtensions = new HashMap(14);
                // The fourth argument is 1 because user_id is the only primary key column. The
                // fifth argument, null, is the expected default value; none of the CREATE
                // statements in createAllTables give a DEFAULT clause, so adding one there also
                // means putting it here.
                _columnsExtensions.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
                _columnsExtensions.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("protocol", new TableInfo.Column("protocol", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("voicemail", new TableInfo.Column("voicemail", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("dnd", new TableInfo.Column("dnd", "INTEGER", true, 0, null, 1));
                _columnsExtensions.put("departments", new TableInfo.Column("departments", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("mobile_phones", new TableInfo.Column("mobile_phones", "TEXT", false, 0, null, 1));
                _columnsExtensions.put("show_in_app", new TableInfo.Column("show_in_app", "INTEGER", true, 0, null, 1));
                _columnsExtensions.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, 1));
                _columnsExtensions.put("sms_did", new TableInfo.Column("sms_did", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysExtensions = new HashSet(0);
                // The unique flag on each entry matches whether createAllTables() uses CREATE
                // UNIQUE INDEX for that index.
                HashSet<TableInfo.Index> _indicesExtensions = new HashSet(2);
                _indicesExtensions.add(new TableInfo.Index("index_extensions_user_id", true, Arrays.asList("user_id")));
                _indicesExtensions.add(new TableInfo.Index("index_extensions_archived", false, Arrays.asList("archived")));
                TableInfo _infoExtensions = new TableInfo("extensions", _columnsExtensions, _foreignKeysExtensions, _indicesExtensions);
                // TableInfo.read builds the same kind of description from the live database: its
                // columns, foreign keys and the indices created with CREATE INDEX. Automatic
                // indexes that SQLite makes for primary keys are not included, which is why the
                // tables with TEXT primary keys list no index for them.
                TableInfo _existingExtensions = TableInfo.read(_db, "extensions");
                // The checks form one chain. The first table that does not match ends validation,
                // and the tables after it are not examined at all.
                if(!_infoExtensions.equals(_existingExtensions)) {
                    // RoomOpenHelper turns a false result into an exception whose message includes
                    // this text, with the table name and entity class first, then the expected and
                    // the found description. For example, a database missing sms_did would print
                    // 14 expected columns against 13 found.
                    return new RoomOpenHelper.ValidationResult(false, "extensions(com.zenvavan.glocomgo.roomdb.Extension).\n Expected:\n" + _infoExtensions + "\n Found:\n" + _existingExtensions);
                } else {
                    HashMap<String, TableInfo.Column> _columnsChat = new HashMap(17);
                    // AUTOINCREMENT is not part of a Column description. Only the primary key
                    // position of 1 is compared, so dropping AUTOINCREMENT from the CREATE
                    // statement alone would not be caught here.
                    _columnsChat.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                    _columnsChat.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
                    _columnsChat.put("remote", new TableInfo.Column("remote", "TEXT", false, 0, null, 1));
                    _columnsChat.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                    _columnsChat.put("admin", new TableInfo.Column("admin", "TEXT", false, 0, null, 1));
                    _columnsChat.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, 1));
                    _columnsChat.put("is_muted", new TableInfo.Column("is_muted", "INTEGER", true, 0, null, 1));
                    _columnsChat.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0, null, 1));
                    _columnsChat.put("last_msg_id", new TableInfo.Column("last_msg_id", "TEXT", false, 0, null, 1));
                    _columnsChat.put("last_delivered_msg_id", new TableInfo.Column("last_delivered_msg_id", "TEXT", false, 0, null, 1));
                    _columnsChat.put("group_active", new TableInfo.Column("group_active", "INTEGER", true, 0, null, 1));
                    _columnsChat.put("participant_count", new TableInfo.Column("participant_count", "INTEGER", true, 0, null, 1));
                    _columnsChat.put("typing_timestamp", new TableInfo.Column("typing_timestamp", "INTEGER", true, 0, null, 1));
                    _columnsChat.put("pinned_timestamp", new TableInfo.Column("pinned_timestamp", "INTEGER", true, 0, null, 1));
                    _columnsChat.put("pinned_msg_event_uid", new TableInfo.Column("pinned_msg_event_uid", "TEXT", false, 0, null, 1));
                    _columnsChat.put("draft_message", new TableInfo.Column("draft_message", "TEXT", false, 0, null, 1));
                    _columnsChat.put("marked_unread", new TableInfo.Column("marked_unread", "INTEGER", true, 0, null, 1));
                    HashSet<TableInfo.ForeignKey> _foreignKeysChat = new HashSet(0);
                    HashSet<TableInfo.Index> _indicesChat = new HashSet(3);
                    // Unique is true for index_chat_session_id and index_chat_remote and false for
                    // index_chat_pin_timestamp, matching which of the three are created with
                    // CREATE UNIQUE INDEX.
                    _indicesChat.add(new TableInfo.Index("index_chat_session_id", true, Arrays.asList("session_id")));
                    _indicesChat.add(new TableInfo.Index("index_chat_remote", true, Arrays.asList("remote")));
                    _indicesChat.add(new TableInfo.Index("index_chat_pin_timestamp", false, Arrays.asList("pinned_timestamp")));
                    TableInfo _infoChat = new TableInfo("chat", _columnsChat, _foreignKeysChat, _indicesChat);
                    TableInfo _existingChat = TableInfo.read(_db, "chat");
                    if(!_infoChat.equals(_existingChat)) {
                        return new RoomOpenHelper.ValidationResult(false, "chat(com.zenvavan.glocomgo.roomdb.Chat).\n Expected:\n" + _infoChat + "\n Found:\n" + _existingChat);
                    } else {
                        HashMap<String, TableInfo.Column> _columnsMessage = new HashMap(15);
                        _columnsMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                        _columnsMessage.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("is_outgoing", new TableInfo.Column("is_outgoing", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("from_user", new TableInfo.Column("from_user", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("message_info", new TableInfo.Column("message_info", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("localf_path", new TableInfo.Column("localf_path", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("file_transfer", new TableInfo.Column("file_transfer", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("is_dirty", new TableInfo.Column("is_dirty", "INTEGER", true, 0, null, 1));
                        HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet(0);
                        HashSet<TableInfo.Index> _indicesMessage = new HashSet(7);
                        _indicesMessage.add(new TableInfo.Index("index_message_session_id", false, Arrays.asList("session_id")));
                        _indicesMessage.add(new TableInfo.Index("index_message_chat_id", false, Arrays.asList("chat_id")));
                        // Of message's seven indices, only index_message_uid is unique.
                        _indicesMessage.add(new TableInfo.Index("index_message_uid", true, Arrays.asList("uid")));
                        _indicesMessage.add(new TableInfo.Index("index_message_status", false, Arrays.asList("status")));
                        _indicesMessage.add(new TableInfo.Index("index_message_is_outgoing", false, Arrays.asList("is_outgoing")));
                        _indicesMessage.add(new TableInfo.Index("index_message_is_dirty", false, Arrays.asList("is_dirty")));
                        _indicesMessage.add(new TableInfo.Index("index_message_timestamp", false, Arrays.asList("timestamp")));
                        TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                        TableInfo _existingMessage = TableInfo.read(_db, "message");
                        if(!_infoMessage.equals(_existingMessage)) {
                            return new RoomOpenHelper.ValidationResult(false, "message(com.zenvavan.glocomgo.roomdb.ChatMessage).\n Expected:\n" + _infoMessage + "\n Found:\n" + _existingMessage);
                        } else {
                            HashMap<String, TableInfo.Column> _columnsLastMessage = new HashMap(12);
                            _columnsLastMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                            _columnsLastMessage.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, 1));
                            _columnsLastMessage.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                            _columnsLastMessage.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
                            _columnsLastMessage.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
                            _columnsLastMessage.put("is_outgoing", new TableInfo.Column("is_outgoing", "INTEGER", true, 0, null, 1));
                            _columnsLastMessage.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
                            _columnsLastMessage.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
                            _columnsLastMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                            _columnsLastMessage.put("from_user", new TableInfo.Column("from_user", "TEXT", false, 0, null, 1));
                            _columnsLastMessage.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                            _columnsLastMessage.put("message_info", new TableInfo.Column("message_info", "TEXT", false, 0, null, 1));
                            HashSet<TableInfo.ForeignKey> _foreignKeysLastMessage = new HashSet(0);
                            HashSet<TableInfo.Index> _indicesLastMessage = new HashSet(3);
                            // All three last_message indices are unique, which limits the table to
                            // one row per chat_id, per uid and per session_id.
                            _indicesLastMessage.add(new TableInfo.Index("index_last_message_chat_id", true, Arrays.asList("chat_id")));
                            _indicesLastMessage.add(new TableInfo.Index("index_last_message_uid", true, Arrays.asList("uid")));
                            _indicesLastMessage.add(new TableInfo.Index("index_last_message_session_id", true, Arrays.asList("session_id")));
                            TableInfo _infoLastMessage = new TableInfo("last_message", _columnsLastMessage, _foreignKeysLastMessage, _indicesLastMessage);
                            TableInfo _existingLastMessage = TableInfo.read(_db, "last_message");
                            if(!_infoLastMessage.equals(_existingLastMessage)) {
                                return new RoomOpenHelper.ValidationResult(false, "last_message(com.zenvavan.glocomgo.roomdb.ChatLastMessage).\n Expected:\n" + _infoLastMessage + "\n Found:\n" + _existingLastMessage);
                            } else {
                                HashMap<String, TableInfo.Column> _columnsPinnedMessage = new HashMap(9);
                                _columnsPinnedMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                                _columnsPinnedMessage.put("event_uid", new TableInfo.Column("event_uid", "TEXT", false, 0, null, 1));
                                _columnsPinnedMessage.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
                                _columnsPinnedMessage.put("msg_uid", new TableInfo.Column("msg_uid", "TEXT", false, 0, null, 1));
                                _columnsPinnedMessage.put("msg_type", new TableInfo.Column("msg_type", "TEXT", false, 0, null, 1));
                                _columnsPinnedMessage.put("pin_content", new TableInfo.Column("pin_content", "TEXT", false, 0, null, 1));
                                _columnsPinnedMessage.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
                                _columnsPinnedMessage.put("event_timestamp", new TableInfo.Column("event_timestamp", "INTEGER", true, 0, null, 1));
                                _columnsPinnedMessage.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
                                HashSet<TableInfo.ForeignKey> _foreignKeysPinnedMessage = new HashSet(0);
                                HashSet<TableInfo.Index> _indicesPinnedMessage = new HashSet(2);
                                _indicesPinnedMessage.add(new TableInfo.Index("index_pinned_message_event_uid", false, Arrays.asList("event_uid")));
                                // Here session_id is unique and event_uid is not, the reverse of
                                // what their names might suggest.
                                _indicesPinnedMessage.add(new TableInfo.Index("index_pinned_message_session_id", true, Arrays.asList("session_id")));
                                TableInfo _infoPinnedMessage = new TableInfo("pinned_message", _columnsPinnedMessage, _foreignKeysPinnedMessage, _indicesPinnedMessage);
                                TableInfo _existingPinnedMessage = TableInfo.read(_db, "pinned_message");
                                if(!_infoPinnedMessage.equals(_existingPinnedMessage)) {
                                    return new RoomOpenHelper.ValidationResult(false, "pinned_message(com.zenvavan.glocomgo.roomdb.ChatPinnedMessage).\n Expected:\n" + _infoPinnedMessage + "\n Found:\n" + _existingPinnedMessage);
                                } else {
                                    HashMap<String, TableInfo.Column> _columnsChatLastSeen = new HashMap(2);
                                    // session_id is the primary key of chat_last_seen, so its
                                    // primary key position is 1 and its notNull flag is true.
                                    _columnsChatLastSeen.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 1, null, 1));
                                    _columnsChatLastSeen.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                                    HashSet<TableInfo.ForeignKey> _foreignKeysChatLastSeen = new HashSet(0);
                                    HashSet<TableInfo.Index> _indicesChatLastSeen = new HashSet(0);
                                    TableInfo _infoChatLastSeen = new TableInfo("chat_last_seen", _columnsChatLastSeen, _foreignKeysChatLastSeen, _indicesChatLastSeen);
                                    TableInfo _existingChatLastSeen = TableInfo.read(_db, "chat_last_seen");
                                    if(!_infoChatLastSeen.equals(_existingChatLastSeen)) {
                                        return new RoomOpenHelper.ValidationResult(false, "chat_last_seen(com.zenvavan.glocomgo.roomdb.ChatLastCarbonSeen).\n Expected:\n" + _infoChatLastSeen + "\n Found:\n" + _existingChatLastSeen);
                                    } else {
                                        HashMap<String, TableInfo.Column> _columnsParticipant = new HashMap(4);
                                        _columnsParticipant.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                                        _columnsParticipant.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                                        _columnsParticipant.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
                                        _columnsParticipant.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
                                        HashSet<TableInfo.ForeignKey> _foreignKeysParticipant = new HashSet(0);
                                        HashSet<TableInfo.Index> _indicesParticipant = new HashSet(3);
                                        _indicesParticipant.add(new TableInfo.Index("index_participant_session_id", false, Arrays.asList("session_id")));
                                        _indicesParticipant.add(new TableInfo.Index("index_participant_chat_id", false, Arrays.asList("chat_id")));
                                        // A composite index lists its columns in the order the
                                        // CREATE INDEX gives them, session_id then user_id.
                                        // Reversing that order in either place makes the
                                        // comparison fail.
                                        _indicesParticipant.add(new TableInfo.Index("index_participant_session_id_user_id", true, Arrays.asList("session_id", "user_id")));
                                        TableInfo _infoParticipant = new TableInfo("participant", _columnsParticipant, _foreignKeysParticipant, _indicesParticipant);
                                        TableInfo _existingParticipant = TableInfo.read(_db, "participant");
                                        if(!_infoParticipant.equals(_existingParticipant)) {
                                            return new RoomOpenHelper.ValidationResult(false, "participant(com.zenvavan.glocomgo.roomdb.ChatParticipant).\n Expected:\n" + _infoParticipant + "\n Found:\n" + _existingParticipant);
                                        } else {
                                            HashMap<String, TableInfo.Column> _columnsFetchJob = new HashMap(5);
                                            _columnsFetchJob.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                                            _columnsFetchJob.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
                                            _columnsFetchJob.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, 1));
                                            _columnsFetchJob.put("from_msg_uid", new TableInfo.Column("from_msg_uid", "TEXT", false, 0, null, 1));
                                            _columnsFetchJob.put("to_msg_uid", new TableInfo.Column("to_msg_uid", "TEXT", false, 0, null, 1));
                                            HashSet<TableInfo.ForeignKey> _foreignKeysFetchJob = new HashSet(0);
                                            HashSet<TableInfo.Index> _indicesFetchJob = new HashSet(2);
                                            _indicesFetchJob.add(new TableInfo.Index("index_fetch_job_session_id", false, Arrays.asList("session_id")));
                                            _indicesFetchJob.add(new TableInfo.Index("index_fetch_job_direction", false, Arrays.asList("direction")));
                                            TableInfo _infoFetchJob = new TableInfo("fetch_job", _columnsFetchJob, _foreignKeysFetchJob, _indicesFetchJob);
                                            TableInfo _existingFetchJob = TableInfo.read(_db, "fetch_job");
                                            if(!_infoFetchJob.equals(_existingFetchJob)) {
                                                return new RoomOpenHelper.ValidationResult(false, "fetch_job(com.zenvavan.glocomgo.roomdb.ChatFetchJob).\n Expected:\n" + _infoFetchJob + "\n Found:\n" + _existingFetchJob);
                                            } else {
                                                HashMap<String, TableInfo.Column> _columnsVoicemail = new HashMap(9);
                                                _columnsVoicemail.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                _columnsVoicemail.put("fromExtension", new TableInfo.Column("fromExtension", "TEXT", false, 0, null, 1));
                                                _columnsVoicemail.put("from_name", new TableInfo.Column("from_name", "TEXT", false, 0, null, 1));
                                                _columnsVoicemail.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                                                _columnsVoicemail.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, 1));
                                                _columnsVoicemail.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                                                _columnsVoicemail.put("folder", new TableInfo.Column("folder", "INTEGER", true, 0, null, 1));
                                                _columnsVoicemail.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0, null, 1));
                                                _columnsVoicemail.put("last_synced", new TableInfo.Column("last_synced", "INTEGER", true, 0, null, 1));
                                                HashSet<TableInfo.ForeignKey> _foreignKeysVoicemail = new HashSet(0);
                                                HashSet<TableInfo.Index> _indicesVoicemail = new HashSet(1);
                                                // The composite unique index on voicemail also lists
                                                // its columns in creation order, fromExtension then
                                                // timestamp.
                                                _indicesVoicemail.add(new TableInfo.Index("index_voicemail_fromExtension_timestamp", true, Arrays.asList("fromExtension", "timestamp")));
                                                TableInfo _infoVoicemail = new TableInfo("voicemail", _columnsVoicemail, _foreignKeysVoicemail, _indicesVoicemail);
                                                TableInfo _existingVoicemail = TableInfo.read(_db, "voicemail");
                                                if(!_infoVoicemail.equals(_existingVoicemail)) {
                                                    return new RoomOpenHelper.ValidationResult(false, "voicemail(com.zenvavan.glocomgo.roomdb.Voicemail).\n Expected:\n" + _infoVoicemail + "\n Found:\n" + _existingVoicemail);
                                                } else {
                                                    HashMap<String, TableInfo.Column> _columnsRecent = new HashMap(10);
                                                    _columnsRecent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                    _columnsRecent.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
                                                    _columnsRecent.put("number", new TableInfo.Column("number", "TEXT", false, 0, null, 1));
                                                    _columnsRecent.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                                                    _columnsRecent.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                                                    _columnsRecent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                                                    _columnsRecent.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, 1));
                                                    _columnsRecent.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                                                    _columnsRecent.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
                                                    _columnsRecent.put("group_criteria", new TableInfo.Column("group_criteria", "TEXT", false, 0, null, 1));
                                                    HashSet<TableInfo.ForeignKey> _foreignKeysRecent = new HashSet(0);
                                                    HashSet<TableInfo.Index> _indicesRecent = new HashSet(5);
                                                    _indicesRecent.add(new TableInfo.Index("index_recent_name", false, Arrays.asList("name")));
                                                    _indicesRecent.add(new TableInfo.Index("index_recent_number", false, Arrays.asList("number")));
                                                    _indicesRecent.add(new TableInfo.Index("index_recent_timestamp", false, Arrays.asList("timestamp")));
                                                    _indicesRecent.add(new TableInfo.Index("index_recent_group_criteria", false, Arrays.asList("group_criteria")));
                                                    _indicesRecent.add(new TableInfo.Index("index_recent_uuid", true, Arrays.asList("uuid")));
                                                    TableInfo _infoRecent = new TableInfo("recent", _columnsRecent, _foreignKeysRecent, _indicesRecent);
                                                    TableInfo _existingRecent = TableInfo.read(_db, "recent");
                                                    if(!_infoRecent.equals(_existingRecent)) {
                                                        return new RoomOpenHelper.ValidationResult(false, "recent(com.zenvavan.glocomgo.roomdb.Recent).\n Expected:\n" + _infoRecent + "\n Found:\n" + _existingRecent);
                                                    } else {
                                                        HashMap<String, TableInfo.Column> _columnsDuplicateMessageTable = new HashMap(2);
                                                        // duplicate_key is at position 1 and message_id at
                                                        // position 2 of the composite primary key, the order
                                                        // given in PRIMARY KEY(`duplicate_key`,
                                                        // `message_id`).
                                                        _columnsDuplicateMessageTable.put("duplicate_key", new TableInfo.Column("duplicate_key", "TEXT", true, 1, null, 1));
                                                        _columnsDuplicateMessageTable.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 2, null, 1));
                                                        HashSet<TableInfo.ForeignKey> _foreignKeysDuplicateMessageTable = new HashSet(0);
                                                        HashSet<TableInfo.Index> _indicesDuplicateMessageTable = new HashSet(2);
                                                        _indicesDuplicateMessageTable.add(new TableInfo.Index("index_duplicate_message_table_duplicate_key", false, Arrays.asList("duplicate_key")));
                                                        _indicesDuplicateMessageTable.add(new TableInfo.Index("index_duplicate_message_table_message_id", false, Arrays.asList("message_id")));
                                                        TableInfo _infoDuplicateMessageTable = new TableInfo("duplicate_message_table", _columnsDuplicateMessageTable, _foreignKeysDuplicateMessageTable, _indicesDuplicateMessageTable);
                                                        TableInfo _existingDuplicateMessageTable = TableInfo.read(_db, "duplicate_message_table");
                                                        if(!_infoDuplicateMessageTable.equals(_existingDuplicateMessageTable)) {
                                                            return new RoomOpenHelper.ValidationResult(false, "duplicate_message_table(com.zenvavan.glocomgo.roomdb.DuplicateMessage).\n Expected:\n" + _infoDuplicateMessageTable + "\n Found:\n" + _existingDuplicateMessageTable);
                                                        } else {
                                                            HashMap<String, TableInfo.Column> _columnsSmsConversation = new HashMap(10);
                                                            _columnsSmsConversation.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                                                            // number's notNull flag is true to match the NOT
                                                            // NULL in createAllTables. It is the only required
                                                            // TEXT column in sms_conversation.
                                                            _columnsSmsConversation.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
                                                            _columnsSmsConversation.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", false, 0, null, 1));
                                                            _columnsSmsConversation.put("extension_user_id", new TableInfo.Column("extension_user_id", "TEXT", false, 0, null, 1));
                                                            _columnsSmsConversation.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                                                            _columnsSmsConversation.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
                                                            _columnsSmsConversation.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0, null, 1));
                                                            // last_message_id is a nullable INTEGER. The view
                                                            // sms_conversation_with_last_msg depends on some
                                                            // rows having NULL here and filters them out.
                                                            _columnsSmsConversation.put("last_message_id", new TableInfo.Column("last_message_id", "INTEGER", false, 0, null, 1));
                                                            _columnsSmsConversation.put("draft_message", new TableInfo.Column("draft_message", "TEXT", false, 0, null, 1));
                                                            _columnsSmsConversation.put("draft_mms_files", new TableInfo.Column("draft_mms_files", "TEXT", false, 0, null, 1));
                                                            HashSet<TableInfo.ForeignKey> _foreignKeysSmsConversation = new HashSet(0);
                                                            HashSet<TableInfo.Index> _indicesSmsConversation = new HashSet(3);
                                                            _indicesSmsConversation.add(new TableInfo.Index("index_sms_conversation_number", true, Arrays.asList("number")));
                                                            _indicesSmsConversation.add(new TableInfo.Index("index_sms_conversation_name", false, Arrays.asList("name")));
                                                            _indicesSmsConversation.add(new TableInfo.Index("index_sms_conversation_last_message_id", false, Arrays.asList("last_message_id")));
                                                            TableInfo _infoSmsConversation = new TableInfo("sms_conversation", _columnsSmsConversation, _foreignKeysSmsConversation, _indicesSmsConversation);
                                                            TableInfo _existingSmsConversation = TableInfo.read(_db, "sms_conversation");
                                                            if(!_infoSmsConversation.equals(_existingSmsConversation)) {
                                                                return new RoomOpenHelper.ValidationResult(false, "sms_conversation(com.zenvavan.glocomgo.roomdb.SmsConversation).\n Expected:\n" + _infoSmsConversation + "\n Found:\n" + _existingSmsConversation);
                                                            } else {
                                                                HashMap<String, TableInfo.Column> _columnsSmsMessage = new HashMap(9);
                                                                _columnsSmsMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                                                                // server_id is nullable, so its notNull flag is
                                                                // false, even though the column has a unique index.
                                                                _columnsSmsMessage.put("server_id", new TableInfo.Column("server_id", "INTEGER", false, 0, null, 1));
                                                                _columnsSmsMessage.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
                                                                _columnsSmsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                                                                _columnsSmsMessage.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, 1));
                                                                _columnsSmsMessage.put("sent_timestamp", new TableInfo.Column("sent_timestamp", "INTEGER", true, 0, null, 1));
                                                                _columnsSmsMessage.put("delivery_timestamp", new TableInfo.Column("delivery_timestamp", "INTEGER", false, 0, null, 1));
                                                                _columnsSmsMessage.put("read", new TableInfo.Column("read", "INTEGER", true, 0, null, 1));
                                                                _columnsSmsMessage.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                                                                HashSet<TableInfo.ForeignKey> _foreignKeysSmsMessage = new HashSet(0);
                                                                HashSet<TableInfo.Index> _indicesSmsMessage = new HashSet(5);
                                                                _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_server_id", true, Arrays.asList("server_id")));
                                                                _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_number", false, Arrays.asList("number")));
                                                                _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_sent_timestamp", false, Arrays.asList("sent_timestamp")));
                                                                _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_status", false, Arrays.asList("status")));
                                                                _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_read", false, Arrays.asList("read")));
                                                                TableInfo _infoSmsMessage = new TableInfo("sms_message", _columnsSmsMessage, _foreignKeysSmsMessage, _indicesSmsMessage);
                                                                TableInfo _existingSmsMessage = TableInfo.read(_db, "sms_message");
                                                                if(!_infoSmsMessage.equals(_existingSmsMessage)) {
                                                                    return new RoomOpenHelper.ValidationResult(false, "sms_message(com.zenvavan.glocomgo.roomdb.SmsMessage).\n Expected:\n" + _infoSmsMessage + "\n Found:\n" + _existingSmsMessage);
                                                                } else {
                                                                    // An FTS table is described by its column names and
                                                                    // its CREATE statement rather than by TableInfo
                                                                    // columns.
                                                                    HashSet<String> _columnsSmsMessageFts = new HashSet(3);
                                                                    _columnsSmsMessageFts.add("number");
                                                                    _columnsSmsMessageFts.add("message");
                                                                    // This SQL is the same text
                                                                    // createAllTables() runs to
                                                                    // create sms_message_fts; keep
                                                                    // the two identical.
                                                                    FtsTableInfo _infoSmsMessageFts = new FtsTableInfo("sms_message_fts", _columnsSmsMessageFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `sms_message_fts` USING FTS4(`number` TEXT NOT NULL, `message` TEXT NOT NULL, content=`sms_message`)");
                                                                    // FtsTableInfo.read gets the live table's columns
                                                                    // and its CREATE text, from which the FTS options
                                                                    // such as content=`sms_message` are taken for the
                                                                    // comparison.
                                                                    FtsTableInfo _existingSmsMessageFts = FtsTableInfo.read(_db, "sms_message_fts");
                                                                    // A mismatch here can come from a changed column
                                                                    // list or a changed FTS option, not only from a
                                                                    // different column type.
                                                                    if(!_infoSmsMessageFts.equals(_existingSmsMessageFts)) {
                                                                        return new RoomOpenHelper.ValidationResult(false, "sms_message_fts(com.zenvavan.glocomgo.roomdb.SmsMessageFts).\n Expected:\n" + _infoSmsMessageFts + "\n Found:\n" + _existingSmsMessageFts);
                                                                    } else {
                                                                        HashMap<String, TableInfo.Column> _columnsGroupChatIcon = new HashMap(4);
                                                                        _columnsGroupChatIcon.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                                                                        _columnsGroupChatIcon.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 0, null, 1));
                                                                        _columnsGroupChatIcon.put("is_dirty", new TableInfo.Column("is_dirty", "INTEGER", true, 0, null, 1));
                                                                        _columnsGroupChatIcon.put("reload_participants", new TableInfo.Column("reload_participants", "INTEGER", true, 0, null, 1));
                                                                        HashSet<TableInfo.ForeignKey> _foreignKeysGroupChatIcon = new HashSet(0);
                                                                        HashSet<TableInfo.Index> _indicesGroupChatIcon = new HashSet(2);
                                                                        _indicesGroupChatIcon.add(new TableInfo.Index("index_group_chat_icon_session_id", true, Arrays.asList("session_id")));
                                                                        _indicesGroupChatIcon.add(new TableInfo.Index("index_group_chat_icon_is_dirty", false, Arrays.asList("is_dirty")));
                                                                        TableInfo _infoGroupChatIcon = new TableInfo("group_chat_icon", _columnsGroupChatIcon, _foreignKeysGroupChatIcon, _indicesGroupChatIcon);
                                                                        TableInfo _existingGroupChatIcon = TableInfo.read(_db, "group_chat_icon");
                                                                        if(!_infoGroupChatIcon.equals(_existingGroupChatIcon)) {
                                                                            return new RoomOpenHelper.ValidationResult(false, "group_chat_icon(com.zenvavan.glocomgo.roomdb.GroupChatIcon).\n Expected:\n" + _infoGroupChatIcon + "\n Found:\n" + _existingGroupChatIcon);
                                                                        } else {
                                                                            HashMap<String, TableInfo.Column> _columnsGroupChatIconParticipant = new HashMap(3);
                                                                            _columnsGroupChatIconParticipant.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                                                                            _columnsGroupChatIconParticipant.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 0, null, 1));
                                                                            _columnsGroupChatIconParticipant.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
                                                                            HashSet<TableInfo.ForeignKey> _foreignKeysGroupChatIconParticipant = new HashSet(1);
                                                                            // The constructor takes the on-delete action before
                                                                            // the on-update action, so CASCADE and NO ACTION
                                                                            // appear in the opposite order from ON UPDATE NO
                                                                            // ACTION ON DELETE CASCADE in the SQL. Swapping them
                                                                            // would make the comparison fail.
                                                                            _foreignKeysGroupChatIconParticipant.add(new TableInfo.ForeignKey("group_chat_icon", "CASCADE", "NO ACTION", Arrays.asList("session_id"), Arrays.asList("session_id")));
                                                                            HashSet<TableInfo.Index> _indicesGroupChatIconParticipant = new HashSet(2);
                                                                            _indicesGroupChatIconParticipant.add(new TableInfo.Index("index_group_chat_icon_participant_session_id", false, Arrays.asList("session_id")));
                                                                            _indicesGroupChatIconParticipant.add(new TableInfo.Index("index_group_chat_icon_participant_user_id", false, Arrays.asList("user_id")));
                                                                            TableInfo _infoGroupChatIconParticipant = new TableInfo("group_chat_icon_participant", _columnsGroupChatIconParticipant, _foreignKeysGroupChatIconParticipant, _indicesGroupChatIconParticipant);
                                                                            TableInfo _existingGroupChatIconParticipant = TableInfo.read(_db, "group_chat_icon_participant");
                                                                            if(!_infoGroupChatIconParticipant.equals(_existingGroupChatIconParticipant)) {
                                                                                return new RoomOpenHelper.ValidationResult(false, "group_chat_icon_participant(com.zenvavan.glocomgo.roomdb.GroupChatIconParticipant).\n Expected:\n" + _infoGroupChatIconParticipant + "\n Found:\n" + _existingGroupChatIconParticipant);
                                                                            } else {
                                                                                HashMap<String, TableInfo.Column> _columnsCallbackPhoneNumber = new HashMap(5);
                                                                                _columnsCallbackPhoneNumber.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                                                _columnsCallbackPhoneNumber.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0, null, 1));
                                                                                _columnsCallbackPhoneNumber.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, 1));
                                                                                _columnsCallbackPhoneNumber.put("country_flag_res", new TableInfo.Column("country_flag_res", "INTEGER", true, 0, null, 1));
                                                                                _columnsCallbackPhoneNumber.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, 1));
                                                                                HashSet<TableInfo.ForeignKey> _foreignKeysCallbackPhoneNumber = new HashSet(0);
                                                                                HashSet<TableInfo.Index> _indicesCallbackPhoneNumber = new HashSet(1);
                                                                                // callback_phone_number has one index, and it is
                                                                                // unique.
                                                                                _indicesCallbackPhoneNumber.add(new TableInfo.Index("index_callback_phone_number_phone_number", true, Arrays.asList("phone_number")));
                                                                                TableInfo _infoCallbackPhoneNumber = new TableInfo("callback_phone_number", _columnsCallbackPhoneNumber, _foreignKeysCallbackPhoneNumber, _indicesCallbackPhoneNumber);
                                                                                TableInfo _existingCallbackPhoneNumber = TableInfo.read(_db, "callback_phone_number");
                                                                                if(!_infoCallbackPhoneNumber.equals(_existingCallbackPhoneNumber)) {
                                                                                    return new RoomOpenHelper.ValidationResult(false, "callback_phone_number(com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber).\n Expected:\n" + _infoCallbackPhoneNumber + "\n Found:\n" + _existingCallbackPhoneNumber);
                                                                                } else {
                                                                                    HashMap<String, TableInfo.Column> _columnsAdvanceFeedback = new HashMap(17);
                                                                                    // id is the primary key at position 1, but unlike
                                                                                    // most tables here it has no AUTOINCREMENT in its
                                                                                    // CREATE statement.
                                                                                    _columnsAdvanceFeedback.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                                                    _columnsAdvanceFeedback.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("product", new TableInfo.Column("product", "INTEGER", true, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("what", new TableInfo.Column("what", "TEXT", true, 0, null, 1));
                                                                                    // Keys like where and when are plain map keys here;
                                                                                    // quoting matters only in SQL text, not in these
                                                                                    // descriptions.
                                                                                    _columnsAdvanceFeedback.put("where", new TableInfo.Column("where", "TEXT", true, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("attention", new TableInfo.Column("attention", "TEXT", true, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("when", new TableInfo.Column("when", "TEXT", true, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("benefit", new TableInfo.Column("benefit", "TEXT", true, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("file_image1", new TableInfo.Column("file_image1", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("file_image2", new TableInfo.Column("file_image2", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("file_image3", new TableInfo.Column("file_image3", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("file_video", new TableInfo.Column("file_video", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("content_image1", new TableInfo.Column("content_image1", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("content_image2", new TableInfo.Column("content_image2", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("content_image3", new TableInfo.Column("content_image3", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("content_video", new TableInfo.Column("content_video", "TEXT", false, 0, null, 1));
                                                                                    _columnsAdvanceFeedback.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                                                                                    HashSet<TableInfo.ForeignKey> _foreignKeysAdvanceFeedback = new HashSet(0);
                                                                                    // No indices are expected for advance_feedback.
                                                                                    HashSet<TableInfo.Index> _indicesAdvanceFeedback = new HashSet(0);
                                                                                    TableInfo _infoAdvanceFeedback = new TableInfo("advance_feedback", _columnsAdvanceFeedback, _foreignKeysAdvanceFeedback, _indicesAdvanceFeedback);
                                                                                    TableInfo _existingAdvanceFeedback = TableInfo.read(_db, "advance_feedback");
                                                                                    if(!_infoAdvanceFeedback.equals(_existingAdvanceFeedback)) {
                                                                                        return new RoomOpenHelper.ValidationResult(false, "advance_feedback(com.zenvavan.glocomgo.ui.settings.feedbackform.AdvanceFeedback).\n Expected:\n" + _infoAdvanceFeedback + "\n Found:\n" + _existingAdvanceFeedback);
                                                                                    } else {
                                                                                        HashMap<String, TableInfo.Column> _columnsMmsSlide = new HashMap(10);
                                                                                        _columnsMmsSlide.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                                                        _columnsMmsSlide.put("msg_id", new TableInfo.Column("msg_id", "INTEGER", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("file_transfer_status", new TableInfo.Column("file_transfer_status", "INTEGER", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("local_file_path", new TableInfo.Column("local_file_path", "TEXT", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("content_type", new TableInfo.Column("content_type", "TEXT", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0, null, 1));
                                                                                        _columnsMmsSlide.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 0, null, 1));
                                                                                        HashSet<TableInfo.ForeignKey> _foreignKeysMmsSlide = new HashSet(1);
                                                                                        // References sms_message(_id), with CASCADE on
                                                                                        // delete and NO ACTION on update, to match
                                                                                        // mms_slide's FOREIGN KEY clause.
                                                                                        _foreignKeysMmsSlide.add(new TableInfo.ForeignKey("sms_message", "CASCADE", "NO ACTION", Arrays.asList("msg_id"), Arrays.asList("_id")));
                                                                                        // An empty set, matching that createAllTables
                                                                                        // creates no index on mms_slide, not even on msg_id.
                                                                                        HashSet<TableInfo.Index> _indicesMmsSlide = new HashSet(0);
                                                                                        TableInfo _infoMmsSlide = new TableInfo("mms_slide", _columnsMmsSlide, _foreignKeysMmsSlide, _indicesMmsSlide);
                                                                                        TableInfo _existingMmsSlide = TableInfo.read(_db, "mms_slide");
                                                                                        if(!_infoMmsSlide.equals(_existingMmsSlide)) {
                                                                                            return new RoomOpenHelper.ValidationResult(false, "mms_slide(com.zenvavan.glocomgo.roomdb.MmsSlide).\n Expected:\n" + _infoMmsSlide + "\n Found:\n" + _existingMmsSlide);
                                                                                        } else {
                                                                                            // The
                                                                                            // view
                                                                                            // text
                                                                                            // is
                                                                                            // copied
                                                                                            // character
                                                                                            // for
                                                                                            // character
                                                                                            // from
                                                                                            // createAllTables(),
                                                                                            // double
                                                                                            // spaces
                                                                                            // included.
                                                                                            // An
                                                                                            // edit
                                                                                            // to
                                                                                            // either
                                                                                            // copy
                                                                                            // should
                                                                                            // be
                                                                                            // made
                                                                                            // in
                                                                                            // both.
                                                                                            ViewInfo _infoChatSessionsView = new ViewInfo("chat_sessions_view", "CREATE VIEW `chat_sessions_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
                                                                                            // ViewInfo.read takes the view's stored CREATE
                                                                                            // statement from the database's schema table, so the
                                                                                            // comparison is between the two SQL texts.
                                                                                            ViewInfo _existingChatSessionsView = ViewInfo.read(_db, "chat_sessions_view");
                                                                                            // Any difference in the text fails here, even a
                                                                                            // change in whitespace or letter case that would
                                                                                            // give the same result set.
                                                                                            if(!_infoChatSessionsView.equals(_existingChatSessionsView)) {
                                                                                                return new RoomOpenHelper.ValidationResult(false, "chat_sessions_view(com.zenvavan.glocomgo.roomdb.ChatWithRelations).\n Expected:\n" + _infoChatSessionsView + "\n Found:\n" + _existingChatSessionsView);
                                                                                            } else {
                                                                                                // Also a character-for-character copy of the
                                                                                                // statement in createAllTables, including the UNION
                                                                                                // part and the final ORDER BY.
                                                                                                ViewInfo _infoChatSessionsSearchView = new ViewInfo("chat_sessions_search_view", "CREATE VIEW `chat_sessions_search_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user UNION SELECT NULL AS _id, NULL AS session_id, e1.user_id AS remote, 'chat' AS type, NULL AS admin, NULL AS group_name, 0 AS is_muted, 0 AS unread, NULL AS last_msg_id, NULL AS last_delivered_msg_id, 0 AS group_active, 0 AS participant_count, 0 AS typing_timestamp, 0 AS pinned_timestamp, 0 AS marked_unread, e1.name AS e_name, e1.extension AS e_extension, e1.avatar AS e_avatar, e1.archived AS e_archived, NULL AS lm_uid, NULL AS lm_body, NULL AS lm_is_outgoing, NULL AS lm_status, NULL AS lm_timestamp, NULL AS lm_from_user, NULL AS lm_message_info, NULL AS lm_type, NULL AS lm_deleted, NULL AS lme_name FROM extensions e1 LEFT JOIN chat c1 ON e1.user_id = c1.remote WHERE c1._id IS NULL AND e1.archived = 0 ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
                                                                                                ViewInfo _existingChatSessionsSearchView = ViewInfo.read(_db, "chat_sessions_search_view");
                                                                                                if(!_infoChatSessionsSearchView.equals(_existingChatSessionsSearchView)) {
                                                                                                    return new RoomOpenHelper.ValidationResult(false, "chat_sessions_search_view(com.zenvavan.glocomgo.roomdb.ChatWithRelationsForSearch).\n Expected:\n" + _infoChatSessionsSearchView + "\n Found:\n" + _existingChatSessionsSearchView);
                                                                                                } else {
                                                                                                    // Keep the double spaces around the joins and the
                                                                                                    // WHERE exactly as in createAllTables. They are part
                                                                                                    // of the text ViewInfo compares.
                                                                                                    ViewInfo _infoSmsConversationWithLastMsg = new ViewInfo("sms_conversation_with_last_msg", "CREATE VIEW `sms_conversation_with_last_msg` AS SELECT sms_conversation._id, sms_conversation.number, sms_conversation.name, sms_conversation.avatar, sms_conversation.last_message_id, sms_conversation.contact_id, sms_conversation.extension_user_id, sms_conversation.unread_count, sms_conversation.draft_message, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.number AS lm_number, lm.server_id AS lm_server_id, lm.message AS lm_message, lm.delivery_timestamp AS lm_delivery_timestamp, lm.sent_timestamp AS lm_sent_timestamp, lm.status AS lm_status, lm.type AS lm_type FROM sms_conversation  LEFT JOIN extensions e ON e.user_id = sms_conversation.extension_user_id  LEFT JOIN sms_message lm ON lm._id = sms_conversation.last_message_id  WHERE last_message_id IS NOT NULL  ORDER BY lm.sent_timestamp DESC, sms_conversation._id DESC");
                                                                                                    ViewInfo _existingSmsConversationWithLastMsg = ViewInfo.read(_db, "sms_conversation_with_last_msg");
                                                                                                    if(!_infoSmsConversationWithLastMsg.equals(_existingSmsConversationWithLastMsg)) {
                                                                                                        return new RoomOpenHelper.ValidationResult(false, "sms_conversation_with_last_msg(com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage).\n Expected:\n" + _infoSmsConversationWithLastMsg + "\n Found:\n" + _existingSmsConversationWithLastMsg);
                                                                                                    } else {
                                                                                                        // The last of the four view checks. It has to match
                                                                                                        // the sms_mms_slide_view statement in
                                                                                                        // createAllTables exactly.
                                                                                                        ViewInfo _infoSmsMmsSlideView = new ViewInfo("sms_mms_slide_view", "CREATE VIEW `sms_mms_slide_view` AS SELECT msg._id, msg.server_id, msg.number, msg.status, msg.message, msg.sent_timestamp, msg.delivery_timestamp, msg.read, msg.type, s.id AS s_id, s.type AS s_type, s.content AS s_content, s.file_transfer_status AS s_file_transfer_status, s.is_deleted AS s_is_deleted, s.local_file_path AS s_local_file_path, s.content_type AS s_content_type, s.file_name AS s_file_name, s.file_size AS s_file_size FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id ORDER BY msg.sent_timestamp ASC, s.id ASC");
                                                                                                        ViewInfo _existingSmsMmsSlideView = ViewInfo.read(_db, "sms_mms_slide_view");
                                                                                                        if(!_infoSmsMmsSlideView.equals(_existingSmsMmsSlideView)) {
                                                                                                            return new RoomOpenHelper.ValidationResult(false, "sms_mms_slide_view(com.zenvavan.glocomgo.ui.sms.SmsMessageWithSlide).\n Expected:\n" + _infoSmsMmsSlideView + "\n Found:\n" + _existingSmsMmsSlideView);
                                                                                                        } else {
                                                                                                            // Reached only when every table, the FTS table and
                                                                                                            // all four views match. A true result with a null
                                                                                                            // message lets the open continue.
                                                                                                            return new RoomOpenHelper.ValidationResult(true, null);
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, "319e95dce382cba468372012bad307f2", "1d8de70ef698c06c9a30b70d7a6fcf01");
        // The builder starts from the application context held by config.
        androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
        // The file name comes from config. A null name gives an in-memory database with the
        // framework SQLite helper.
        _sqliteConfigBuilder.name(config.name);
        // Registers the RoomOpenHelper built above, so that SQLite's create, upgrade and open
        // events go through the delegate's methods.
        _sqliteConfigBuilder.callback(_openCallback);
        androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The factory in config builds the actual helper. The database file is opened later, the
        // first time a readable or writable database is requested, and that is when the callbacks
        // above run.
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Creates FeedbackDao_Impl once and caches it in feedbackDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public FeedbackDao getFeedbackDao() {
        // Unlocked read of feedbackDao. It is declared with FeedbackDao, a type imported from
        // another package, but is handled the same way as the other DAO fields.
        if (this.feedbackDao != null) {
            return this.feedbackDao;
        } else {
            // The shared lock on this instance.
            synchronized(this) {
                if(this.feedbackDao == null) {
                    // Builds a FeedbackDaoImpl bound to this database. It works on the
                    // advance_feedback table only through its own queries, which are not in this
                    // class.
                    this.feedbackDao = new FeedbackDaoImpl(this);
                }

                // Returns the single FeedbackDao stored above.
                return this.feedbackDao;
            }
        }
    }

    /**
     * Creates LocalAccountDao_Impl once and caches it in callbackPhoneNumberDao, in the same way
     * as getLastMessageDao.
     */
    @Override
    public CallbackPhoneNumberDao getCallbackPhoneNumberDao() {
        // Unlocked read of callbackPhoneNumberDao. A non-null value is returned without locking.
        if (this.callbackPhoneNumberDao != null) {
            return this.callbackPhoneNumberDao;
        } else {
            // Entered only before the first instance has been stored.
            synchronized(this) {
                if(this.callbackPhoneNumberDao == null) {
                    // Builds a CallbackPhoneNumberDaoImpl bound to this database and stores it.
                    // Nothing in this class ever clears the field.
                    this.callbackPhoneNumberDao = new CallbackPhoneNumberDaoImpl(this);
                }

                // Every caller gets the same CallbackPhoneNumberDao.
                return this.callbackPhoneNumberDao;
            }
        }
    }

    /**
     * Creates RemoteEventDao_Impl once and caches it in messageDao_1, in the same way as
     * getLastMessageDao.
     */
    @Override
    public MessageDao getChatDao() {
        // Unlocked read of messageDao_1, the field that backs getChatDao, whose return type is
        // MessageDao.
        if (this.messageDao_1 != null) {
            return this.messageDao_1;
        } else {
            // The lock is shared with every getter, so first calls to different getters are
            // serialised.
            synchronized(this) {
                if(this.messageDao_1 == null) {
                    // Builds a ChatDaoImpl bound to this database. getChatDao is the only method
                    // that reads or writes messageDao_1.
                    this.messageDao_1 = new ChatDaoImpl(this);
                }

                // Returns the stored MessageDao, which is the same instance on every call.
                return this.messageDao_1;
            }
        }
    }

    /**
     * Creates NotificationRecordDao_Impl once and caches it in recordDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public RecordDao getFetchJobDao() {
        // Unlocked read of recordDao, which backs getFetchJobDao and has the type RecordDao.
        if (this.recordDao != null) {
            return this.recordDao;
        } else {
            // Taken only while recordDao is null.
            synchronized(this) {
                if(this.recordDao == null) {
                    // Builds a FetchJobDaoImpl bound to this database. If it throws, recordDao
                    // stays null and the next call tries again.
                    this.recordDao = new FetchJobDaoImpl(this);
                }

                // Returns the one stored RecordDao.
                return this.recordDao;
            }
        }
    }

    /**
     * Creates SyncStateDao_Impl once and caches it in chatLastSeenDao, in the same way as
     * getLastMessageDao.
     */
    @Override
    public ChatLastSeenDao getChatLastSeenDao() {
        // Unlocked read of chatLastSeenDao, the last of the lazily built DAO fields.
        if (this.chatLastSeenDao != null) {
            return this.chatLastSeenDao;
        } else {
            // The same lock on this database instance as the other getters.
            synchronized(this) {
                if(this.chatLastSeenDao == null) {
                    // Builds a ChatLastSeenDaoImpl bound to this database and stores it for every
                    // later call.
                    this.chatLastSeenDao = new ChatLastSeenDaoImpl(this);
                }

                // Returns the stored ChatLastSeenDao, so all callers share one instance.
                return this.chatLastSeenDao;
            }
        }
    }
}
