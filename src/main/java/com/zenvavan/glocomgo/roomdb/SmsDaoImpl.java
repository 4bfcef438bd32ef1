/*
 * Reads and writes SMS conversations with raw SQL through DaoQueries. toConversation and values
 * are a matched pair that read and write the sms_conversation columns.
 * toConversationWithLastMessage reads view rows that add extension (e_*) and last-message (lm_*)
 * columns. The lists are live or paged sources that Room refreshes when sms_conversation,
 * extensions or sms_message change, and watchLastMessage also looks up the extension through the
 * RoomDb's extension DAO.
 */
package com.zenvavan.glocomgo.roomdb;

import static com.zenvavan.glocomgo.roomdb.DaoQueries.execute;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.first;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.integerOrNull;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.longOrNull;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.number;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.string;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.RoomDatabase;

import com.zenvavan.glocomgo.ui.sms.SmsSessionTitle;

/**
 * The SMS conversations (table sms_conversation, and the view sms_conversation_with_last_msg),
 * newest last message first. SmsConversation's fields map to the columns as
 * SmsConversationWithLastMessage.toSmsConversation() sets them.
 */
public final class SmsDaoImpl implements SmsDao {
    /**
     * This column list is shared by the REPLACE and IGNORE inserts. Its ten placeholders take
     * values() in order, and nullif turns a record id of 0 into NULL so SQLite assigns a new _id.
     */
    private static final String INSERT = " INTO sms_conversation (_id, number, contact_id, extension_user_id, name, avatar, unread_count, last_message_id, draft_message, draft_mms_files) VALUES (nullif(?, 0), ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String[] TABLES = {"sms_conversation", "extensions", "sms_message"};

    private final RoomDatabase db;

    public SmsDaoImpl(RoomDatabase db) {
        this.db = db;
    }

    static SmsConversation toConversation(Cursor c) {
        // Columns go to the setters in the same order that values() reads them back for writing,
        // so a conversation round-trips unchanged. For example, contact_id feeds setUnreadCount
        // and getUnreadCount writes contact_id, extension_user_id feeds setFallbackName, and so on
        // down to draft_mms_files and setName.
        SmsConversation conversation = new SmsConversation();
        conversation.setRecordId(c.getInt(c.getColumnIndexOrThrow("_id")));
        conversation.setNumber(string(c, "number"));
        conversation.setUnreadCount(integerOrNull(c, "contact_id"));
        conversation.setFallbackName(string(c, "extension_user_id"));
        conversation.setPhotoUri(string(c, "name"));
        conversation.setDisplayName(string(c, "avatar"));
        conversation.setDirection(c.getInt(c.getColumnIndexOrThrow("unread_count")));
        conversation.setContactId(integerOrNull(c, "last_message_id"));
        conversation.setNote(string(c, "draft_message"));
        conversation.setName(string(c, "draft_mms_files"));
        return conversation;
    }

    static SmsConversationWithLastMessage toConversationWithLastMessage(Cursor c) {
        // Nullable numeric columns use integerOrNull and longOrNull, so a conversation with no
        // extension or last message keeps nulls; e_archived reads NULL as 0, giving false.
        return new SmsConversationWithLastMessage(c.getInt(c.getColumnIndexOrThrow("_id")), string(c, "number"), integerOrNull(c, "contact_id"),
                string(c, "extension_user_id"), string(c, "name"), string(c, "avatar"), c.getInt(c.getColumnIndexOrThrow("unread_count")),
                integerOrNull(c, "last_message_id"), string(c, "draft_message"), string(c, "e_name"), string(c, "e_extension"),
                string(c, "e_avatar"), c.getInt(c.getColumnIndexOrThrow("e_archived")) != 0, integerOrNull(c, "lm_server_id"),
                string(c, "lm_number"), integerOrNull(c, "lm_status"), string(c, "lm_message"), longOrNull(c, "lm_sent_timestamp"),
                longOrNull(c, "lm_delivery_timestamp"), integerOrNull(c, "lm_type"));
    }

    private Object[] values(SmsConversation conversation) {
        return new Object[]{conversation.getRecordId(), conversation.getNumber(), conversation.getUnreadCount(),
                conversation.getFallbackName(), conversation.getPhotoUri(), conversation.getDisplayName(),
                conversation.getDirection(), conversation.getContactId(), conversation.getNote(), conversation.getName()};
    }

    @Override
    public long insertConversation(SmsConversation conversation) {
        return execute(db, true, "INSERT OR REPLACE" + INSERT, values(conversation));
    }

    @Override
    public long addConversation(SmsConversation conversation) {
        // OR IGNORE keeps an existing conflicting row and then returns -1, whereas
        // insertConversation replaces that row.
        return execute(db, true, "INSERT OR IGNORE" + INSERT, values(conversation));
    }

    @Override
    public void updateConversation(SmsConversation conversation) {
        // Uses the same mapping as values() minus the id, which goes last to bind the WHERE.
        execute(db, false, "UPDATE sms_conversation SET number = ?, contact_id = ?, extension_user_id = ?, name = ?, avatar = ?, unread_count = ?, last_message_id = ?, draft_message = ?, draft_mms_files = ? WHERE _id = ?",
                conversation.getNumber(), conversation.getUnreadCount(), conversation.getFallbackName(), conversation.getPhotoUri(),
                conversation.getDisplayName(), conversation.getDirection(), conversation.getContactId(), conversation.getNote(),
                conversation.getName(), conversation.getRecordId());
    }

    @Override
    public void deleteAll() {
        execute(db, false, "DELETE FROM sms_conversation");
    }

    @Override
    public SmsConversationWithLastMessage getLastMessage(String number) {
        return first(db, SmsDaoImpl::toConversationWithLastMessage, "SELECT * FROM sms_conversation_with_last_msg WHERE number = ?", number);
    }

    @Override
    public SmsConversation getConversation(String number) {
        return first(db, SmsDaoImpl::toConversation, "SELECT * FROM sms_conversation WHERE number = ?", number);
    }

    /** The unread messages of all conversations together. */
    @Override
    public LiveData<Integer> watchUnreadCount() {
        // SUM over no rows is NULL, which number turns into 0.
        return DaoQueries.live(db, new String[]{"sms_conversation"}, () -> (int) number(db, "SELECT SUM(unread_count) FROM sms_conversation"));
    }

    @Override
    public DataSource.Factory<Integer, SmsConversationWithLastMessage> pagedConversations() {
        // SQLite sorts NULLs lowest, so with DESC the conversations without a last-message time
        // come last; _id breaks ties.
        return DaoQueries.paged(db, SmsDaoImpl::toConversationWithLastMessage, TABLES,
                "SELECT * FROM sms_conversation_with_last_msg ORDER BY lm_sent_timestamp DESC, _id DESC");
    }

    @Override
    public void notifyIfNewer(SmsMessage msg, SmsConversation smsConversation) {
        // Delegates to the interface's companion, passing this DAO.
        SmsDao.Companion.notifyIfNewer(this, msg, smsConversation);
    }

    /** The conversation with the number and the extension it belongs to, if any. */
    @Override
    public LiveData<SmsSessionTitle> watchLastMessage(String number) {
        return DaoQueries.live(db, TABLES, () -> {
            SmsSessionTitle title = new SmsSessionTitle();
            title.setConversation(getConversation(number));
            // fallbackName holds extension_user_id (see toConversation), so only conversations
            // tied to an extension look one up; otherwise the contact stays unset.
            if (title.getConversation() != null && title.getConversation().getFallbackName() != null) {
                title.setContact(((RoomDb) db).getExtensionDao().findByUserId(title.getConversation().getFallbackName()));
            }
            return title;
        });
    }

    /** The conversations whose number or name contains the text. */
    @Override
    public DataSource.Factory<Integer, SmsConversationWithLastMessage> pagedMessagesByNumber(String number) {
        // The search text is bound once per LIKE and matches the number, the conversation name or
        // the extension name; for example, "555" finds "+15551234".
        return DaoQueries.paged(db, SmsDaoImpl::toConversationWithLastMessage, TABLES,
                "SELECT * FROM sms_conversation_with_last_msg WHERE number LIKE '%' || ? || '%' OR name LIKE '%' || ? || '%' OR e_name LIKE '%' || ? || '%' ORDER BY lm_sent_timestamp DESC, _id DESC",
                number, number, number);
    }

    @Override
    public int countByNumber(String number) {
        return (int) number(db, "SELECT COUNT(*) FROM sms_conversation WHERE number = ?", number);
    }

    @Override
    public void deleteById(int id) {
        // Removes nothing when no conversation has the id.
        execute(db, false, "DELETE FROM sms_conversation WHERE _id = ?", id);
    }

    /** Points the conversation at its last message. */
    @Override
    public int updateStatus(int id, int smsId) {
        // Returns the rows changed, 0 when no conversation has the id.
        return (int) execute(db, false, "UPDATE sms_conversation SET last_message_id = ? WHERE _id = ?", smsId, id);
    }
}
