/*
 * Reads and writes chat sessions with raw SQL through DaoQueries, binding every value as a
 * parameter. Plain chat rows are mapped by toChat, and view rows with extension and last-message
 * columns by toChatWithRelations. Lists come back as LiveData or paged sources that Room refreshes
 * when a listed table changes. Single lookups and counts run on the caller's thread. Every write
 * goes through execute, one statement at a time, each in its own transaction unless the caller
 * already holds one.
 */
package com.zenvavan.glocomgo.roomdb;

import static com.zenvavan.glocomgo.roomdb.DaoQueries.execute;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.first;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.getLong;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.list;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.number;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.string;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.RoomDatabase;

import java.util.List;

/**
 * The chat sessions (table chat, and the view chat_sessions_view of chats with their last message
 * and remote extension): pinned chats first, then by last message, newest first. A chat's key is
 * its session id; a one-to-one chat is also found by its remote user id.
 */
public final class ChatDaoImpl extends MessageDao {
    /**
     * These are the tables the view queries read; a change to any of them makes Room rerun the
     * live lists and invalidate the paged sources.
     */
    private static final String[] VIEW_TABLES = {"chat", "last_message", "extensions"};

    /**
     * Sorts by higher pinned_timestamp first, then newest last message, then newest row, so ties
     * break the same way on every page of a paged query.
     */
    private static final String ORDER = " ORDER BY pinned_timestamp DESC, lm_timestamp DESC, _id DESC";

    /**
     * The search text is bound three times, once per LIKE, and SQLite's LIKE ignores ASCII case,
     * so "ANN" finds the name "Joanna". draft_message is added as NULL because toChatWithRelations
     * reads it with getColumnIndexOrThrow, and search rows carry no draft.
     */
    private static final String SEARCH = "SELECT *, NULL AS draft_message FROM chat_sessions_search_view WHERE (e_name LIKE '%' || ? || '%' OR e_extension LIKE '%' || ? || '%' OR group_name LIKE '%' || ? || '%')";

    /**
     * The leading space lets this follow WHERE directly; a chat with unread messages and the mark
     * set still counts once.
     */
    private static final String UNREAD = " (unread > 0 OR marked_unread = 1)";

    private final RoomDatabase db;

    public ChatDaoImpl(RoomDatabase db) {
        this.db = db;
    }

    /**
     * Columns are read by name, so the cursor may carry extra columns, as view rows do, but a
     * missing column throws. Integer flags become booleans by != 0, and a NULL number reads as 0.
     */
    static Chat toChat(Cursor c) {
        Chat chat = new Chat();
        chat.id = getLong(c, "_id");
        chat.sessionId = string(c, "session_id");
        chat.remote = string(c, "remote");
        chat.type = string(c, "type");
        chat.admin = string(c, "admin");
        chat.groupName = string(c, "group_name");
        chat.isMuted = getLong(c, "is_muted") != 0;
        chat.unread = (int) getLong(c, "unread");
        chat.lastMsgId = string(c, "last_msg_id");
        chat.lastDeliveredMsgId = string(c, "last_delivered_msg_id");
        chat.groupActive = getLong(c, "group_active") != 0;
        chat.participantCount = (int) getLong(c, "participant_count");
        chat.typingTimestamp = getLong(c, "typing_timestamp");
        chat.pinnedTimestamp = getLong(c, "pinned_timestamp");
        chat.pinnedMsgEventUid = string(c, "pinned_msg_event_uid");
        chat.draft = string(c, "draft_message");
        chat.markedUnread = getLong(c, "marked_unread") != 0;
        return chat;
    }

    /** The screens read isPinned as "the remote extension is deleted" and isHidden as "the group is active". */
    static ChatWithRelations toChatWithRelations(Cursor c) {
        // Built from chat_sessions_view or the search view: e_* columns describe the remote
        // extension and lm_* the last message, while lme_name goes to lastMsgExtensionName.
        // isMuted stays an int here, unlike in toChat, and updatedTimestamp carries
        // pinned_timestamp.
        ChatWithRelations chat = new ChatWithRelations();
        chat.id = getLong(c, "_id");
        chat.sessionId = string(c, "session_id");
        chat.remote = string(c, "remote");
        chat.type = string(c, "type");
        chat.admin = string(c, "admin");
        chat.groupName = string(c, "group_name");
        chat.isMuted = (int) getLong(c, "is_muted");
        chat.unread = (int) getLong(c, "unread");
        chat.lastMsgId = string(c, "last_msg_id");
        chat.draft = string(c, "draft_message");
        chat.isPinned = getLong(c, "e_archived") != 0;
        chat.updatedTimestamp = getLong(c, "pinned_timestamp");
        chat.markedAsUnread = getLong(c, "marked_unread") != 0;
        chat.remoteExtensionName = string(c, "e_name");
        chat.remoteExtensionNumber = string(c, "e_extension");
        chat.remoteExtensionAvatar = string(c, "e_avatar");
        chat.isHidden = getLong(c, "group_active") != 0;
        chat.lastMsgUid = string(c, "lm_uid");
        chat.lastMsgBody = string(c, "lm_body");
        chat.lastMsgIsOutgoing = getLong(c, "lm_is_outgoing") != 0;
        chat.lastMsgStatus = string(c, "lm_status");
        chat.lastMsgSentTimestamp = getLong(c, "lm_timestamp");
        chat.lastMsgInfo = string(c, "lm_message_info");
        chat.lastMsgType = string(c, "lm_type");
        chat.deleted = getLong(c, "lm_deleted") != 0;
        chat.lastMsgExtensionName = string(c, "lme_name");
        return chat;
    }

    private CallerDisplayName toCallerDisplayName(Cursor c) {
        CallerDisplayName name = new CallerDisplayName();
        name.chat = toChat(c);
        // A chat with no remote user id gets a null contact and skips the lookup. db is cast to
        // RoomDb to reach the extension DAO, so this DAO must be built with a RoomDb.
        name.contact = name.chat.remote == null ? null : ((RoomDb) db).getExtensionDao().findByUserId(name.chat.remote);
        return name;
    }

    @Override
    public DataSource.Factory<Integer, ChatWithRelations> getAllPaged() {
        return DaoQueries.paged(db, ChatDaoImpl::toChatWithRelations, VIEW_TABLES, "SELECT * FROM chat_sessions_view" + ORDER);
    }

    /** The chats and chat-less extensions whose name, extension number or group name contains the text. */
    @Override
    public DataSource.Factory<Integer, ChatWithRelations> getPagedByChat(String chatKey) {
        return DaoQueries.paged(db, ChatDaoImpl::toChatWithRelations, VIEW_TABLES, SEARCH + ORDER, chatKey, chatKey, chatKey);
    }

    /** The share screen's chats: all of them, as its callers ask for the full list. */
    @Override
    public DataSource.Factory<Integer, ChatWithRelations> getAllPagedUnread() {
        return getAllPaged();
    }

    @Override
    public DataSource.Factory<Integer, ChatWithRelations> getPagedUnreadByChat(String chatKey) {
        // Like getAllPagedUnread, this returns the same result as the non-unread variant, a search
        // that is not narrowed to unread chats.
        return getPagedByChat(chatKey);
    }

    @Override
    public LiveData<List<ChatWithRelations>> getAllMessages() {
        // Reloads the whole list, unpaged, each time a table in VIEW_TABLES changes while the
        // LiveData is observed.
        return DaoQueries.live(db, VIEW_TABLES, () -> list(db, ChatDaoImpl::toChatWithRelations, "SELECT * FROM chat_sessions_view" + ORDER));
    }

    /** The chat created last. */
    @Override
    public Chat getChatSummary() {
        return first(db, ChatDaoImpl::toChat, "SELECT * FROM chat ORDER BY _id DESC LIMIT 1");
    }

    /** The one-to-one chat with the remote user id. */
    @Override
    public Chat getChatByKey(String key) {
        // Matches on remote only, so when several rows share a remote the first row SQLite returns
        // wins; first() maps all matching rows before taking one.
        return first(db, ChatDaoImpl::toChat, "SELECT * FROM chat WHERE remote = ?", key);
    }

    @Override
    public Chat getChatByUid(String uid) {
        return first(db, ChatDaoImpl::toChat, "SELECT * FROM chat WHERE session_id = ?", uid);
    }

    /** The chat with the session id, or else the one with the remote user id. */
    @Override
    public Chat findChat(String uid, String sessionId) {
        // The first argument is compared with session_id and the second with remote. session_id =
        // ? evaluates to 1 or 0, so DESC puts a session match ahead of a remote match. Example:
        // findChat("s1", "u7") returns the chat with session s1, else a chat whose remote is u7.
        return first(db, ChatDaoImpl::toChat, "SELECT * FROM chat WHERE session_id = ? OR remote = ? ORDER BY session_id = ? DESC LIMIT 1", uid, sessionId, uid);
    }

    /** The chat with the row id and its remote extension. */
    @Override
    public LiveData<CallerDisplayName> getContactLive(long contactId) {
        // Watches both chat and extensions because the result combines the two; the value is null
        // while no chat has the id.
        return DaoQueries.live(db, new String[]{"chat", "extensions"}, () -> first(db, this::toCallerDisplayName, "SELECT * FROM chat WHERE _id = ?", contactId));
    }

    @Override
    public LiveData<Chat> getChatLive(String uid) {
        // The value is null while no chat has the session id.
        return DaoQueries.live(db, new String[]{"chat"}, () -> getChatByUid(uid));
    }

    /** The chats with unread messages or marked unread. */
    @Override
    public int countUnread() {
        // Counts chats, not messages: a chat with 5 unread messages counts as 1.
        return (int) number(db, "SELECT COUNT(*) FROM chat WHERE" + UNREAD);
    }

    @Override
    public LiveData<Integer> getUnreadCountLive() {
        return DaoQueries.live(db, new String[]{"chat"}, this::countUnread);
    }

    /** The chat's messages not yet sent. */
    @Override
    public int countPending(long chatId) {
        // A message whose status is NULL fails NOT IN as well, so it is not counted as pending.
        return (int) number(db, "SELECT COUNT(*) FROM message WHERE chat_id = ? AND status NOT IN ('sent', 'delivered', 'seen')", chatId);
    }

    @Override
    public int countByMessage(long messageId) {
        return (int) number(db, "SELECT COUNT(*) FROM message WHERE _id = ?", messageId);
    }

    /** The chat's participants. */
    @Override
    public int countByContact(long contactId) {
        return (int) number(db, "SELECT COUNT(*) FROM participant WHERE chat_id = ?", contactId);
    }

    @Override
    public int countMessages(long chatId) {
        return (int) number(db, "SELECT COUNT(*) FROM message WHERE chat_id = ?", chatId);
    }

    @Override
    public long insertChat(Chat chat) {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new _id. A nonzero id is
        // written as given, and OR REPLACE first deletes any row the insert conflicts with.
        // Booleans bind as 1 or 0. Returns the row id, or -1 when no row is inserted.
        return execute(db, true, "INSERT OR REPLACE INTO chat (_id, session_id, remote, type, admin, group_name, is_muted, unread, last_msg_id, last_delivered_msg_id, group_active, participant_count, typing_timestamp, pinned_timestamp, pinned_msg_event_uid, draft_message, marked_unread) VALUES (nullif(?, 0), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                chat.id, chat.sessionId, chat.remote, chat.type, chat.admin, chat.groupName, chat.isMuted, chat.unread, chat.lastMsgId,
                chat.lastDeliveredMsgId, chat.groupActive, chat.participantCount, chat.typingTimestamp, chat.pinnedTimestamp,
                chat.pinnedMsgEventUid, chat.draft, chat.markedUnread);
    }

    @Override
    public int updateChat(Chat chat) {
        // chat.id goes last to bind the WHERE. Returns the rows changed, 0 when no chat has the
        // id.
        return (int) execute(db, false, "UPDATE chat SET session_id = ?, remote = ?, type = ?, admin = ?, group_name = ?, is_muted = ?, unread = ?, last_msg_id = ?, last_delivered_msg_id = ?, group_active = ?, participant_count = ?, typing_timestamp = ?, pinned_timestamp = ?, pinned_msg_event_uid = ?, draft_message = ?, marked_unread = ? WHERE _id = ?",
                chat.sessionId, chat.remote, chat.type, chat.admin, chat.groupName, chat.isMuted, chat.unread, chat.lastMsgId,
                chat.lastDeliveredMsgId, chat.groupActive, chat.participantCount, chat.typingTimestamp, chat.pinnedTimestamp,
                chat.pinnedMsgEventUid, chat.draft, chat.markedUnread, chat.id);
    }

    @Override
    public void setChatTitle(String chatKey, String title) {
        execute(db, false, "UPDATE chat SET group_name = ? WHERE session_id = ?", title, chatKey);
    }

    @Override
    public int countByChatAndKey(String chatKey, String key) {
        return (int) number(db, "SELECT COUNT(*) FROM chat WHERE session_id = ? AND remote = ?", chatKey, key);
    }

    @Override
    public void setMessageChat(long messageId, String chatKey) {
        execute(db, false, "UPDATE message SET session_id = ? WHERE _id = ?", chatKey, messageId);
    }

    @Override
    public void setMessageTime(String uid, long time) {
        execute(db, false, "UPDATE message SET timestamp = ? WHERE uid = ?", time, uid);
    }

    /** Moves the session's messages to the chat with the row id. */
    @Override
    public void setContactForChat(String chatKey, long contactId) {
        execute(db, false, "UPDATE message SET chat_id = ? WHERE session_id = ?", contactId, chatKey);
    }

    @Override
    public int updateChatKey(String oldKey, String newKey) {
        // Returns the chats renamed; the session_id stored on messages is left as it was.
        return (int) execute(db, false, "UPDATE chat SET session_id = ? WHERE session_id = ?", newKey, oldKey);
    }

    @Override
    public int updateLastMessage(long chatId, String uid) {
        return (int) execute(db, false, "UPDATE chat SET last_msg_id = ? WHERE _id = ?", uid, chatId);
    }

    /** Marks the session's chat unread, or clears the mark. */
    @Override
    public void updateTypingTimestamp(String sessionId, long timestamp) {
        execute(db, false, "UPDATE chat SET typing_timestamp = ? WHERE session_id = ?", timestamp, sessionId);
    }

    @Override
    public void markAsSeen(String sessionId) {
        // Clears both the count and the manual mark, so countUnread stops counting the chat in one
        // step.
        execute(db, false, "UPDATE chat SET unread = 0, marked_unread = 0 WHERE session_id = ?", sessionId);
    }

    @Override
    public void updateDraft(String sessionId, String draft) {
        execute(db, false, "UPDATE chat SET draft_message = ? WHERE session_id = ?", draft, sessionId);
    }

    @Override
    public LiveData<Chat> getChatLiveData(String remote) {
        return DaoQueries.live(db, new String[]{"chat"}, () -> getChatByKey(remote));
    }

    @Override
    public void decrementUnread(long chatId) {
        // The unread > 0 guard keeps the count from going below 0: a chat at 0 is left unchanged.
        execute(db, false, "UPDATE chat SET unread = unread - 1 WHERE _id = ? AND unread > 0", chatId);
    }

    @Override
    public void updateUnreadCount(long chatId) {
        // chatId is bound twice. Recounts from the messages that are incoming, not deleted and not
        // seen; a message with a NULL status compares as unknown and is not counted.
        execute(db, false, "UPDATE chat SET unread = (SELECT COUNT(*) FROM message WHERE chat_id = ? AND is_outgoing = 0 AND deleted = 0 AND status != 'seen') WHERE _id = ?", chatId, chatId);
    }

    @Override
    public void setPinnedMsgEventUid(String sessionId, String eventUid) {
        execute(db, false, "UPDATE chat SET pinned_msg_event_uid = ? WHERE session_id = ?", eventUid, sessionId);
    }

    /** Seen up to the message: the chat's unread are its incoming messages after it. */
    @Override
    public void setLastSeenMsgId(String sessionId, String messageId) {
        // messageId is bound twice: it is stored as last_delivered_msg_id and used to look up its
        // timestamp. Example: if that message has timestamp 100, incoming non-deleted messages at
        // 120 and 150 leave unread = 2. If no message has the uid, IFNULL gives 0 and every
        // incoming non-deleted message counts.
        execute(db, false, "UPDATE chat SET last_delivered_msg_id = ?, unread = (SELECT COUNT(*) FROM message m WHERE m.chat_id = chat._id AND m.is_outgoing = 0 AND m.deleted = 0"
                + " AND m.timestamp > IFNULL((SELECT timestamp FROM message WHERE uid = ?), 0)) WHERE session_id = ?", messageId, messageId, sessionId);
    }

    @Override
    public LiveData<List<ChatWithRelations>> getPinnedChats() {
        // Keeps only chats with pinned_timestamp > 0, in the same order as the full list.
        return DaoQueries.live(db, VIEW_TABLES, () -> list(db, ChatDaoImpl::toChatWithRelations, "SELECT * FROM chat_sessions_view WHERE pinned_timestamp > 0" + ORDER));
    }

    @Override
    public void updatePinnedTimestamp(String sessionId, long pinnedTimestamp) {
        execute(db, false, "UPDATE chat SET pinned_timestamp = ? WHERE session_id = ?", pinnedTimestamp, sessionId);
    }

    @Override
    public int countByPinnedTimestamp(long pinnedTimestamp) {
        // The > 0 condition makes any timestamp of 0 or less count 0.
        return (int) number(db, "SELECT COUNT(*) FROM chat WHERE pinned_timestamp = ? AND pinned_timestamp > 0", pinnedTimestamp);
    }

    @Override
    public int countDuplicatePinnedTimestamp(long pinnedTimestamp) {
        // Yields 1 when more than one chat shares the timestamp and 0 otherwise, not the number of
        // chats.
        return (int) number(db, "SELECT COUNT(*) > 1 FROM chat WHERE pinned_timestamp = ?", pinnedTimestamp);
    }

    @Override
    public void shiftPinnedTimestamps(long pinnedTimestamp, String sessionId) {
        // Adds 1 to the pin of every other chat at or after the given value, making room. Example:
        // pins 5 and 6 become 6 and 7 when this session takes 5. The session itself and chats with
        // lower values keep theirs.
        execute(db, false, "UPDATE chat SET pinned_timestamp = pinned_timestamp + 1 WHERE pinned_timestamp >= ? AND session_id != ?", pinnedTimestamp, sessionId);
    }

    @Override
    public void setFlagByKey(String uid, boolean flag) {
        // The flag binds as 1 or 0.
        execute(db, false, "UPDATE chat SET marked_unread = ? WHERE session_id = ?", flag, uid);
    }

    @Override
    public void deleteMessage(long messageId) {
        execute(db, false, "DELETE FROM message WHERE _id = ?", messageId);
    }

    @Override
    public int deleteChat(String key) {
        // Returns the chats removed, 0 when none has the key.
        return (int) execute(db, false, "DELETE FROM chat WHERE session_id = ?", key);
    }

    @Override
    public void clearMessages() {
        // Removes every chat row; this statement touches no other table.
        execute(db, false, "DELETE FROM chat");
    }
}
