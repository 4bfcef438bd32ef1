/*
 * Holds the Room schema migrations that step the local SQLite database one version at a time, from
 * 29 up to 48. Each constant is a Migration whose migrate method runs raw SQL through execSQL to
 * add columns, tables, indexes, full-text tables, triggers and views. Room chains the steps by
 * their start and end versions, so an upgrade from 35 to 40 runs 35→36, 36→37, 37→38, 38→39 and
 * 39→40 in that order. Each step assumes the schema the step before it left behind. Views over a
 * changed table are dropped and recreated, because SQLite cannot change the column list of an
 * existing view.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Interface fields are implicitly public static final, so each migration is one shared constant. A
 * new step must start at the end version of the last one, or Room finds no path between the
 * versions.
 */
public interface RoomMigrations {

    /**
     * Adds a grouping column to the call history table and indexes the columns that are searched
     * and sorted.
     */
    Migration MIGRATION_29_30 = new Migration(29, 30) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite only accepts ADD COLUMN with NOT NULL when a default is given. Every existing
            // row therefore gets 0.
            database.execSQL("ALTER TABLE `recent` ADD `group_criteria` INTEGER NOT NULL DEFAULT 0;");
            // IF NOT EXISTS makes a repeated run harmless. The index_table_column naming matches
            // what Room expects when it checks the schema after migrating.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_name` ON `recent` (`name`);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_number` ON `recent` (`number`);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_timestamp` ON `recent` (`timestamp`);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_group_criteria` ON `recent` (`group_criteria`);");
        }
    };

    /**
     * Adds a typing timestamp to chats and rebuilds both chat list views so they expose it.
     */
    Migration MIGRATION_30_31 = new Migration(30, 31) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing chats start at 0, which reads as no typing activity recorded.
            database.execSQL("ALTER TABLE `chat` ADD `typing_timestamp` INTEGER NOT NULL DEFAULT 0");
            // Plain DROP VIEW with no IF EXISTS requires both views to exist at version 30. If one
            // is missing, the statement throws and the upgrade stops.
            database.execSQL("DROP VIEW `chat_sessions_view`");
            database.execSQL("DROP VIEW `chat_sessions_search_view`");

            // Lists chats with their extension, their last message, and the name of that message's
            // sender. Because the WHERE clause drops rows whose last_message join found nothing,
            // chats with no last message do not appear. The order is newest last message first,
            // with ties broken by the higher chat id.
            database.execSQL("CREATE VIEW `chat_sessions_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY lm.timestamp DESC, chat._id DESC");
            // The first branch has no WHERE filter, so it keeps chats without a last message. The
            // UNION then adds one pseudo-chat row per non-archived extension that has no chat row,
            // with NULL or 0 in every chat and message column. Both branches must list the same
            // number of columns in the same order (27 here). A column added to chat therefore
            // needs a matching literal at the same position in the second branch.
            database.execSQL("CREATE VIEW `chat_sessions_search_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user UNION SELECT NULL AS _id, NULL AS session_id, e1.user_id AS remote, 'chat' AS type, NULL AS admin, NULL AS group_name, 0 AS is_muted, 0 AS unread, NULL AS last_msg_id, NULL AS last_delivered_msg_id, 0 AS group_active, 0 AS participant_count, 0 AS typing_timestamp, e1.name AS e_name, e1.extension AS e_extension, e1.avatar AS e_avatar, e1.archived AS e_archived, NULL AS lm_uid, NULL AS lm_body, NULL AS lm_is_outgoing, NULL AS lm_status, NULL AS lm_timestamp, NULL AS lm_from_user, NULL AS lm_message_info, NULL AS lm_type, NULL AS lm_deleted, NULL AS lme_name FROM extensions e1 LEFT JOIN chat c1 ON e1.user_id = c1.remote WHERE c1._id IS NULL AND e1.archived = 0 ORDER BY lm.timestamp DESC, chat._id DESC");
        }
    };

    /**
     * Adds a pin timestamp to chats, indexes it, and rebuilds both views so pinned chats sort
     * first.
     */
    Migration MIGRATION_31_32 = new Migration(31, 32) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `chat` ADD `pinned_timestamp` INTEGER NOT NULL DEFAULT 0");
            // Unlike most index statements in this file, this one has no IF NOT EXISTS. It fails
            // if an index with this name already exists.
            database.execSQL("CREATE INDEX `index_chat_pinned_timestamp` ON chat (`pinned_timestamp`);");

            database.execSQL("DROP VIEW `chat_sessions_view`");
            database.execSQL("DROP VIEW `chat_sessions_search_view`");

            // pinned_timestamp is now the first sort key. A chat pinned at any nonzero time sorts
            // above every unpinned chat at 0, and unpinned chats keep the last-message order.
            database.execSQL("CREATE VIEW `chat_sessions_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
            // The extension-only branch reports 0 AS pinned_timestamp, so those rows sort with the
            // unpinned chats.
            database.execSQL("CREATE VIEW `chat_sessions_search_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user UNION SELECT NULL AS _id, NULL AS session_id, e1.user_id AS remote, 'chat' AS type, NULL AS admin, NULL AS group_name, 0 AS is_muted, 0 AS unread, NULL AS last_msg_id, NULL AS last_delivered_msg_id, 0 AS group_active, 0 AS participant_count, 0 AS typing_timestamp, 0 AS pinned_timestamp, e1.name AS e_name, e1.extension AS e_extension, e1.avatar AS e_avatar, e1.archived AS e_archived, NULL AS lm_uid, NULL AS lm_body, NULL AS lm_is_outgoing, NULL AS lm_status, NULL AS lm_timestamp, NULL AS lm_from_user, NULL AS lm_message_info, NULL AS lm_type, NULL AS lm_deleted, NULL AS lme_name FROM extensions e1 LEFT JOIN chat c1 ON e1.user_id = c1.remote WHERE c1._id IS NULL AND e1.archived = 0 ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
        }
    };

    /**
     * Creates a table linking duplicate keys to message ids.
     */
    Migration MIGRATION_32_33 = new Migration(32, 33) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The composite primary key stores each (key, message) pair at most once. One key may
            // still map to many messages, and one message to many keys.
            database.execSQL("CREATE TABLE IF NOT EXISTS `duplicate_table` (`duplicate_key` TEXT NOT NULL, `message_id` INTEGER NOT NULL, PRIMARY KEY(`duplicate_key`, `message_id`))");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_table_duplicate_key` ON `duplicate_table` (`duplicate_key`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_table_message_id` ON `duplicate_table` (`message_id`)");
        }
    };

    /**
     * Adds a per-chat draft text and rebuilds only the main chat list view to expose it.
     */
    Migration MIGRATION_33_34 = new Migration(33, 34) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No default and no NOT NULL, so existing chats get NULL as their draft.
            database.execSQL("ALTER TABLE `chat` ADD `draft_message` TEXT");
            // Only chat_sessions_view is rebuilt. chat_sessions_search_view keeps the column list
            // from the 31→32 step, which has no draft_message.
            database.execSQL("DROP VIEW `chat_sessions_view`");

            database.execSQL("CREATE VIEW `chat_sessions_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
        }
    };

    /**
     * Replaces duplicate_table with duplicate_message_table of the same shape. The rows in the old
     * table are not copied.
     */
    Migration MIGRATION_34_35 = new Migration(34, 35) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // Dropping the old table first also drops its indexes. That frees the
            // index_duplicate_table_* names, so the IF NOT EXISTS statements below really create
            // them on the new table instead of silently skipping.
            database.execSQL("DROP TABLE `duplicate_table`");
            database.execSQL("CREATE TABLE IF NOT EXISTS `duplicate_message_table` (`duplicate_key` TEXT NOT NULL, `message_id` INTEGER NOT NULL, PRIMARY KEY(`duplicate_key`, `message_id`))");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_table_duplicate_key` ON `duplicate_message_table` (`duplicate_key`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_table_message_id` ON `duplicate_message_table` (`message_id`)");
        }
    };

    /**
     * Adds pinned-message support: an end marker on fetch jobs, a pinned event id on chats, and a
     * new pinned_message table.
     */
    Migration MIGRATION_35_36 = new Migration(35, 36) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // Both new columns are nullable and default to NULL, so existing jobs and chats start
            // without a value.
            database.execSQL("ALTER TABLE `fetch_job` ADD `to_msg_uid` TEXT DEFAULT NULL");
            database.execSQL("ALTER TABLE `chat` ADD `pinned_msg_event_uid` TEXT DEFAULT NULL");

            // deleted and event_timestamp are NOT NULL with no default, so every insert must
            // supply them. The other columns may be NULL.
            database.execSQL("CREATE TABLE IF NOT EXISTS `pinned_message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`event_uid` TEXT, " +
                    "`session_id` TEXT, " +
                    "`msg_uid` TEXT, " +
                    "`msg_type` TEXT, " +
                    "`pin_content` TEXT, " +
                    " `deleted` INTEGER NOT NULL, " +
                    "`event_timestamp` INTEGER NOT NULL, " +
                    "`user_id` TEXT );");
            // The unique index allows at most one pinned_message row per non-NULL session_id.
            // SQLite treats NULLs as distinct, so several rows with a NULL session_id can coexist.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pinned_message_session_id` ON `pinned_message` (`session_id`);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_pinned_message_event_uid` ON `pinned_message` (`event_uid`);");
        }
    };

    /**
     * Creates the SMS storage: conversations, messages, a full-text index over message text kept
     * in sync by triggers, and a conversation list view.
     */
    Migration MIGRATION_36_37 = new Migration(36, 37) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // unread_count defaults to 0. contact_id, extension_user_id, name, avatar,
            // last_message_id and draft_message may be NULL.
            database.execSQL("CREATE TABLE IF NOT EXISTS `sms_conversation` (" +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`number` TEXT NOT NULL, " +
                    "`contact_id` INTEGER, " +
                    "`extension_user_id` TEXT, " +
                    "`name` TEXT, " +
                    "`avatar` TEXT, " +
                    "`unread_count` INTEGER NOT NULL DEFAULT 0, " +
                    "`last_message_id` INTEGER, " +
                    "`draft_message` TEXT)");
            // Unique on number, so each phone number has at most one conversation row. An insert
            // for an existing number violates this index.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sms_conversation_number` ON `sms_conversation` (`number`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_conversation_name` ON `sms_conversation` (`name`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_conversation_last_message_id` ON `sms_conversation` (`last_message_id`)");


            // server_id is nullable, so a message can be stored before it has a server id.
            database.execSQL("CREATE TABLE IF NOT EXISTS `sms_message` (" +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`server_id` INTEGER, " +
                    "`number` TEXT NOT NULL, " +
                    "`status` INTEGER NOT NULL, " +
                    "`message` TEXT NOT NULL, " +
                    "`sent_timestamp` INTEGER NOT NULL, " +
                    "`delivery_timestamp` INTEGER" +
                    ")");
            // Unique index on server_id. Because SQLite treats NULLs as distinct, any number of
            // messages with a NULL server_id can coexist, while two with the same server id
            // cannot.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sms_message_server_id` ON `sms_message` (`server_id`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_number` ON `sms_message` (`number`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_sent_timestamp` ON `sms_message` (`sent_timestamp`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_status` ON `sms_message` (`status`)");

            // content=`sms_message` makes this an external-content FTS4 table. It keeps only the
            // search index and reads the text from sms_message by rowid, so nothing updates it
            // unless the triggers below do.
            database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `sms_message_fts` USING FTS4(`message` TEXT NOT NULL, content=`sms_message`)");
            // The old index entry is removed in a BEFORE trigger, while sms_message still holds
            // the old text. An external-content delete tokenizes the current content row, so
            // removing it after the update would target the new text and leave stale tokens.
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_UPDATE BEFORE UPDATE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_DELETE BEFORE DELETE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
            // After an update or insert, the new text is indexed under the row's rowid, which is
            // the same value as sms_message._id.
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_UPDATE AFTER UPDATE ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `message`) VALUES (NEW.`rowid`, NEW.`message`); END");
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_INSERT AFTER INSERT ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `message`) VALUES (NEW.`rowid`, NEW.`message`); END");


            // Joins each conversation to its extension and its last message, keeping only
            // conversations whose last_message_id is set. The order is newest sent_timestamp
            // first, with ties broken by the higher conversation id.
            database.execSQL("CREATE VIEW `sms_conversation_with_last_msg` AS " +
                    "SELECT sms_conversation._id, " +
                    "sms_conversation.number, " +
                    "sms_conversation.name, " +
                    "sms_conversation.avatar, " +
                    "sms_conversation.last_message_id, " +
                    "sms_conversation.contact_id, " +
                    "sms_conversation.extension_user_id, " +
                    "sms_conversation.unread_count, " +
                    "sms_conversation.draft_message, " +
                    "e.name AS e_name, " +
                    "e.extension AS e_extension, " +
                    "e.avatar AS e_avatar, " +
                    "e.archived AS e_archived, " +
                    "lm.number AS lm_number, " +
                    "lm.server_id AS lm_server_id, " +
                    "lm.message AS lm_message, " +
                    "lm.delivery_timestamp AS lm_delivery_timestamp, " +
                    "lm.sent_timestamp AS lm_sent_timestamp, " +
                    "lm.status AS lm_status " +
                    "FROM sms_conversation " +
                    " LEFT JOIN extensions e ON e.user_id = sms_conversation.extension_user_id " +
                    " LEFT JOIN sms_message lm ON lm._id = sms_conversation.last_message_id " +
                    " WHERE last_message_id IS NOT NULL " +
                    " ORDER BY lm.sent_timestamp DESC, sms_conversation._id DESC");
        }
    };

    /**
     * Adds a read flag to SMS messages and indexes it.
     */
    Migration MIGRATION_37_38 = new Migration(37, 38) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The default of 1 marks every message that existed before the upgrade as read, so
            // upgrading does not create a burst of unread messages.
            database.execSQL("ALTER TABLE `sms_message` ADD `read` INTEGER NOT NULL DEFAULT 1;");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_read` ON `sms_message` (`read`);");
        }
    };

    Migration MIGRATION_38_39 = new Migration(38, 39) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //We had table for sms_message_fts and added additional colum there so it needs to be removed and created new one
            database.execSQL("DROP TRIGGER IF EXISTS room_fts_content_sync_sms_message_fts_BEFORE_UPDATE;");
            // The triggers reference sms_message_fts, so they are dropped before the table itself.
            database.execSQL("DROP TRIGGER IF EXISTS room_fts_content_sync_sms_message_fts_BEFORE_DELETE;");
            database.execSQL("DROP TRIGGER IF EXISTS room_fts_content_sync_sms_message_fts_AFTER_UPDATE;");
            database.execSQL("DROP TRIGGER IF EXISTS room_fts_content_sync_sms_message_fts_AFTER_INSERT;");
            // The FTS table is dropped instead of altered, because a virtual table's column set
            // cannot be changed in place.
            database.execSQL("DROP TABLE IF EXISTS sms_message_fts;");

            // The index now covers number as well as message, so a search can match on either one.
            database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `sms_message_fts` USING FTS4(`number` TEXT NOT NULL, `message` TEXT NOT NULL, content=`sms_message`)");
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_UPDATE BEFORE UPDATE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_DELETE BEFORE DELETE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
            // The recreated AFTER triggers write both indexed columns. A trigger that wrote only
            // message would leave number unindexed for new rows.
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_UPDATE AFTER UPDATE ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `message`, `number`) VALUES (NEW.`rowid`, NEW.`message`, NEW.`number`); END");
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_INSERT AFTER INSERT ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `message`, `number`) VALUES (NEW.`rowid`, NEW.`message`, NEW.`number`); END");
            // The 'rebuild' command refills the whole index from sms_message. Without it, the
            // freshly created table is empty and every message stored before the upgrade could not
            // be found by search.
            database.execSQL("INSERT INTO `sms_message_fts`(`sms_message_fts`) VALUES('rebuild')");
        }
    };

    /**
     * Creates a table of group chat icons per session and a child table of the participants each
     * icon is built from.
     */
    Migration MIGRATION_39_40 = new Migration(39, 40) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("CREATE TABLE IF NOT EXISTS `group_chat_icon` (" +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`session_id` TEXT NOT NULL, " +
                    "`is_dirty` INTEGER NOT NULL, " +
                    "`reload_participants` INTEGER NOT NULL" +
                    ")");
            // is_dirty is indexed so the icons flagged by it can be found without a full scan.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_is_dirty` ON `group_chat_icon` (`is_dirty`)");
            // This unique index is also what allows group_chat_icon_participant to reference
            // session_id. SQLite requires a foreign key's parent column to be a primary key or
            // covered by a unique index.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_chat_icon_session_id` ON `group_chat_icon` (`session_id`)");

            // ON DELETE CASCADE removes an icon's participant rows when its group_chat_icon row is
            // deleted, provided SQLite foreign key enforcement is on for the connection.
            database.execSQL("CREATE TABLE IF NOT EXISTS `group_chat_icon_participant` (" +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`session_id` TEXT NOT NULL REFERENCES `group_chat_icon` (`session_id`) ON DELETE CASCADE, " +
                    "`user_id` TEXT NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_participant_session_id` ON `group_chat_icon_participant` (`session_id`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_participant_user_id` ON `group_chat_icon_participant` (`user_id`)");
        }
    };

    /**
     * Adds an optional SMS number column to extensions. Existing extensions get NULL.
     */
    Migration MIGRATION_40_41 = new Migration(40, 41) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `extensions` ADD `sms_did` TEXT DEFAULT NULL;");
        }
    };

    /**
     * Creates the table of callback phone numbers with a label, a flag resource value and a
     * selection flag.
     */
    Migration MIGRATION_41_42 = new Migration(41, 42) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The id uses AUTOINCREMENT, so SQLite hands out ids that are never reused, even after
            // rows are deleted.
            database.execSQL("CREATE TABLE IF NOT EXISTS `callback_phone_number` " +
                    "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`phone_number` TEXT, " +
                    "`label` TEXT, " +
                    "`country_flag_res` INTEGER NOT NULL, " +
                    "`selected` INTEGER NOT NULL)");
            // Unique on phone_number, so the same number cannot be stored twice. Several rows with
            // a NULL phone_number are still allowed.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_callback_phone_number_phone_number` ON `callback_phone_number` (`phone_number`)");
        }
    };

    /**
     * Creates the feedback table with text fields, up to three image and one video attachment, a
     * duration and a state.
     */
    Migration MIGRATION_42_43 = new Migration(42, 43) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The backticks around where and when are required, because both are SQL keywords and
            // would be a syntax error unquoted. The id is the primary key with no AUTOINCREMENT.
            database.execSQL("CREATE TABLE IF NOT EXISTS `advance_feedback` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`type` INTEGER NOT NULL, " +
                    "`product` INTEGER NOT NULL, " +
                    "`what` TEXT NOT NULL, " +
                    "`where` TEXT NOT NULL, " +
                    "`attention` TEXT NOT NULL, " +
                    "`when` TEXT NOT NULL, " +
                    "`benefit` TEXT NOT NULL, " +

                    "`file_image1` TEXT, " +
                    "`file_image2` TEXT, " +
                    "`file_image3` TEXT, " +
                    "`file_video` TEXT, " +

                    "`content_image1` TEXT, " +
                    "`content_image2` TEXT, " +
                    "`content_image3` TEXT, " +
                    "`content_video` TEXT, " +

                    "`duration` INTEGER NOT NULL, " +
                    "`state` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))");
        }
    };

    /**
     * Adds a manual unread mark to chats and rebuilds both chat list views to expose it.
     */
    Migration MIGRATION_43_44 = new Migration(43, 44) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing chats start with 0, meaning not marked unread.
            database.execSQL("ALTER TABLE `chat` ADD `marked_unread` INTEGER NOT NULL DEFAULT 0");
            database.execSQL("DROP VIEW `chat_sessions_view`");
            database.execSQL("DROP VIEW `chat_sessions_search_view`");



            // The main view now carries draft_message and marked_unread at the end of the chat
            // columns, in the same sort order as before.
            database.execSQL("CREATE VIEW `chat_sessions_view` AS SELECT chat._id, " +
                    "chat.session_id, chat.remote, chat.type, chat.admin, " +
                    "chat.group_name, chat.is_muted, chat.unread, " +
                    "chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, " +
                    "chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, chat.marked_unread, " +
                    "e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, " +
                    "e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, " +
                    "lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, " +
                    "lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, " +
                    "lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id " +
                    "LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  " +
                    "WHERE lm.uid IS NOT NULL ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");

            // The search view adds marked_unread but still has no draft_message. Both union
            // branches must list the same 15 chat columns, with 0 AS marked_unread filling the
            // extension-only rows.
            database.execSQL("CREATE VIEW `chat_sessions_search_view` AS SELECT chat._id, " +
                    "chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, " +
                    "chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, " +
                    "chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.marked_unread, " +
                    "e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, " +
                    "e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, " +
                    "lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, " +
                    "lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, " +
                    "lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id " +
                    "LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user " +
                    "UNION SELECT NULL AS _id, NULL AS session_id, e1.user_id AS remote, 'chat' AS type, " +
                    "NULL AS admin, NULL AS group_name, 0 AS is_muted, 0 AS unread, NULL AS last_msg_id, " +
                    "NULL AS last_delivered_msg_id, 0 AS group_active, 0 AS participant_count, 0 AS typing_timestamp, 0 AS pinned_timestamp, 0 AS marked_unread, " +
                    "e1.name AS e_name, e1.extension AS e_extension, e1.avatar AS e_avatar, e1.archived AS e_archived, " +
                    "NULL AS lm_uid, NULL AS lm_body, NULL AS lm_is_outgoing, NULL AS lm_status, " +
                    "NULL AS lm_timestamp, NULL AS lm_from_user, NULL AS lm_message_info, NULL AS lm_type, " +
                    "NULL AS lm_deleted, NULL AS lme_name FROM extensions e1 " +
                    "LEFT JOIN chat c1 ON e1.user_id = c1.remote " +
                    "WHERE c1._id IS NULL AND e1.archived = 0 " +
                    "ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
        }
    };

    /**
     * Rebuilds the call history table so that group_criteria becomes TEXT and a uniquely indexed
     * uuid column is added. SQLite cannot change a column's type in place, so the migration
     * creates a new table, copies the rows, drops the old one and renames.
     */
    Migration MIGRATION_44_45 = new Migration(44, 45) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The new table is built under a temporary name because recent still exists and its
            // rows have not yet been copied.
            database.execSQL("CREATE TABLE IF NOT EXISTS `recent_new` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`uuid` TEXT, " +
                    "`number` TEXT, " +
                    "`name` TEXT, " +
                    "`duration` INTEGER NOT NULL, " +
                    "`timestamp` INTEGER NOT NULL, " +
                    "`direction` INTEGER NOT NULL, " +
                    "`type` INTEGER NOT NULL, " +
                    "`avatar` TEXT, " +
                    "`group_criteria` TEXT" +
                    ")");

            // uuid is not in the copy list, so every migrated row gets NULL there. The unique uuid
            // index still accepts them, because NULLs count as distinct. Integer group_criteria
            // values take TEXT affinity on insert, so a stored 0 becomes the text '0'.
            database.execSQL("INSERT INTO `recent_new`(`id`, `number`, `name`, `duration`, `timestamp`, `direction`, `type`, `avatar`, `group_criteria`) " +
                    "SELECT `id`, `number`, `name`, `duration`, `timestamp`, `direction`, `type`, `avatar`, `group_criteria` " +
                    "FROM `recent`");

            // Dropping recent also drops its index_recent_* indexes. Only after that do the CREATE
            // INDEX IF NOT EXISTS statements below build the indexes on recent_new instead of
            // skipping them because the names are taken.
            database.execSQL("DROP TABLE recent");

            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_name` ON `recent_new` (`name`);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_number` ON `recent_new` (`number`);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_timestamp` ON `recent_new` (`timestamp`);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_group_criteria` ON `recent_new` (`group_criteria`);");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recent_uuid` ON `recent_new` (`uuid`);");

            // Renaming after the copy and drop lets the table keep the name Room expects, and its
            // indexes move with it.
            database.execSQL("ALTER TABLE `recent_new` RENAME TO `recent`");
        }
    };

    /**
     * Rebuilds the feedback table without the state column, using the same create, copy, drop and
     * rename sequence.
     */
    Migration MIGRATION_45_46 = new Migration(45, 46) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Same columns as the 42→43 table except state, which is left out.
            database.execSQL("CREATE TABLE IF NOT EXISTS `advance_feedback_new` (" +
                    "`id` INTEGER NOT NULL, " +
                    "`type` INTEGER NOT NULL, " +
                    "`product` INTEGER NOT NULL, " +
                    "`what` TEXT NOT NULL, " +
                    "`where` TEXT NOT NULL, " +
                    "`attention` TEXT NOT NULL, " +
                    "`when` TEXT NOT NULL, " +
                    "`benefit` TEXT NOT NULL, " +

                    "`file_image1` TEXT, " +
                    "`file_image2` TEXT, " +
                    "`file_image3` TEXT, " +
                    "`file_video` TEXT, " +

                    "`content_image1` TEXT, " +
                    "`content_image2` TEXT, " +
                    "`content_image3` TEXT, " +
                    "`content_video` TEXT, " +

                    "`duration` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`id`))");

            // Every column except state is copied with its value unchanged, so existing feedback
            // rows keep their ids.
            database.execSQL("INSERT INTO `advance_feedback_new` " +
                    "(`id`, `type`, `product`, `what`, `where`, `attention`, `when`, `benefit`, `file_image1`, " +
                    "`file_image2`, `file_image3`, `file_video`, `content_image1`, " +
                    "`content_image2`, `content_image3`, `content_video`, `duration`) " +
                    "SELECT `id`, `type`, `product`, `what`, `where`, `attention`, `when`, `benefit`, `file_image1`, " +
                    "`file_image2`, `file_image3`, `file_video`, `content_image1`, " +
                    "`content_image2`, `content_image3`, `content_video`, `duration` " +
                    "FROM advance_feedback");

            // The drop comes after the copy. Reversing the order would lose every feedback row.
            database.execSQL("DROP TABLE `advance_feedback`");

            database.execSQL("ALTER TABLE `advance_feedback_new` RENAME TO `advance_feedback`");

        }
    };

    /**
     * Adds an optional MMS draft column to SMS conversations. Existing rows get NULL.
     */
    Migration MIGRATION_46_47 = new Migration(46, 47) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `sms_conversation` ADD `draft_mms_files` TEXT");
        }
    };

    /**
     * Adds a message type to SMS messages, a table of MMS slides per message, and views that
     * expose both.
     */
    Migration MIGRATION_47_48 = new Migration(47, 48) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing messages get type 0.
            database.execSQL("ALTER TABLE `sms_message` ADD `type` INTEGER DEFAULT 0 NOT NULL");

            // Every slide must point at an existing sms_message row. ON DELETE CASCADE removes a
            // message's slides along with it when foreign key enforcement is on. No index on
            // msg_id is created here.
            database.execSQL("CREATE TABLE IF NOT EXISTS `mms_slide` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`msg_id` INTEGER NOT NULL, " +
                    "`type` INTEGER NOT NULL, " +
                    "`content` TEXT NOT NULL, " +

                    "`file_transfer_status` INTEGER NOT NULL, " +
                    "`is_deleted` INTEGER NOT NULL, " +
                    "`local_file_path` TEXT NOT NULL, " +
                    "`content_type` TEXT NOT NULL, " +
                    "`file_name` TEXT NOT NULL, " +
                    "`file_size` INTEGER NOT NULL, " +

                    "FOREIGN KEY(`msg_id`) REFERENCES `sms_message`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");


            // The conversation view is recreated only to append lm_type. All its other columns,
            // joins and ordering stay the same.
            database.execSQL("DROP VIEW `sms_conversation_with_last_msg`");

            database.execSQL("CREATE VIEW `sms_conversation_with_last_msg` AS " +
                    "SELECT sms_conversation._id, " +
                    "sms_conversation.number, " +
                    "sms_conversation.name, " +
                    "sms_conversation.avatar, " +
                    "sms_conversation.last_message_id, " +
                    "sms_conversation.contact_id, " +
                    "sms_conversation.extension_user_id, " +
                    "sms_conversation.unread_count, " +
                    "sms_conversation.draft_message, " +
                    "e.name AS e_name, " +
                    "e.extension AS e_extension, " +
                    "e.avatar AS e_avatar, " +
                    "e.archived AS e_archived, " +
                    "lm.number AS lm_number, " +
                    "lm.server_id AS lm_server_id, " +
                    "lm.message AS lm_message, " +
                    "lm.delivery_timestamp AS lm_delivery_timestamp, " +
                    "lm.sent_timestamp AS lm_sent_timestamp, " +
                    "lm.status AS lm_status, " +
                    "lm.type AS lm_type " +
                    "FROM sms_conversation " +
                    " LEFT JOIN extensions e ON e.user_id = sms_conversation.extension_user_id " +
                    " LEFT JOIN sms_message lm ON lm._id = sms_conversation.last_message_id " +
                    " WHERE last_message_id IS NOT NULL " +
                    " ORDER BY lm.sent_timestamp DESC, sms_conversation._id DESC");

            // Produces one row per message and slide pair. A message with three slides gives three
            // rows, and a message with none gives one row with NULL s_ columns. Sorting by
            // sent_timestamp and then slide id keeps a message's slides adjacent and in insertion
            // order, so a reader can group consecutive rows by _id.
            database.execSQL("CREATE VIEW `sms_mms_slide_view` AS " +
                    "SELECT msg._id, " +
                    "msg.server_id, " +
                    "msg.number, " +
                    "msg.status, " +
                    "msg.message, " +
                    "msg.sent_timestamp, " +
                    "msg.delivery_timestamp, " +
                    "msg.read, " +
                    "msg.type, " +
                    "s.id AS s_id, " +
                    "s.type AS s_type, " +
                    "s.content AS s_content, " +
                    "s.file_transfer_status AS s_file_transfer_status, " +
                    "s.is_deleted AS s_is_deleted, " +
                    "s.local_file_path AS s_local_file_path, " +
                    "s.content_type AS s_content_type, " +
                    "s.file_name AS s_file_name, " +
                    "s.file_size AS s_file_size " +

                    "FROM sms_message msg " +
                    "LEFT JOIN mms_slide s ON msg._id = s.msg_id " +
                    "ORDER BY msg.sent_timestamp ASC, s.id ASC");
        }
    };
}
