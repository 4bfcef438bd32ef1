/*
 * Implements SmsStore by running hand-written SQL through the DaoQueries helpers against the given
 * RoomDatabase. Each result row becomes an SmsMessage (from sms_message) or an SmsMessageWithSlide
 * (from sms_mms_slide_view) through the two cursor mappers. Most methods return their result
 * directly. getIdsByNumber, countMessages and loadRecord wrap the same kind of query in
 * CoroutinesRoom.execute so Kotlin callers can suspend on them, and getPagedMessages hands the
 * view query to a paging DataSource.Factory. Lists are sorted by sent_timestamp with a second key,
 * so rows with equal timestamps keep a fixed order.
 */
package com.zenvavan.glocomgo.roomdb;

import static com.zenvavan.glocomgo.roomdb.DaoQueries.execute;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.first;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.getLong;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.integerOrNull;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.list;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.longOrNull;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.number;
import static com.zenvavan.glocomgo.roomdb.DaoQueries.string;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;

import com.zenvavan.glocomgo.ui.sms.SmsMessageWithSlide;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * The SMS messages (table sms_message, and the view sms_mms_slide_view of messages with their
 * MMS slides). Messages of a conversation are kept and paged oldest first.
 */
public final class SmsStoreImpl implements SmsStore {
    /**
     * Every query and update in this class goes through this one database; the class keeps no
     * other state.
     */
    private final RoomDatabase db;

    public SmsStoreImpl(RoomDatabase db) {
        this.db = db;
    }

    /**
     * Maps one sms_message row. status and type use Cursor.getInt, which yields 0 for a NULL
     * column, while server_id and delivery_timestamp go through the OrNull helpers. Any nonzero
     * value in the numeric read column becomes true. The id is set after construction because the
     * constructor takes no id.
     */
    static SmsMessage toMessage(Cursor c) {
        SmsMessage message = new SmsMessage(integerOrNull(c, "server_id"), string(c, "number"), c.getInt(c.getColumnIndexOrThrow("status")),
                string(c, "message"), getLong(c, "sent_timestamp"), longOrNull(c, "delivery_timestamp"),
                getLong(c, "read") != 0, c.getInt(c.getColumnIndexOrThrow("type")));
        message.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
        return message;
    }

    /**
     * Maps one view row: the message columns as in toMessage plus the s_-prefixed slide columns,
     * read through the OrNull helpers. Each view row becomes one object, so a message that appears
     * on several rows, one per slide, appears several times.
     */
    static SmsMessageWithSlide toMessageWithSlide(Cursor c) {
        return new SmsMessageWithSlide(c.getInt(c.getColumnIndexOrThrow("_id")), integerOrNull(c, "server_id"), string(c, "number"),
                c.getInt(c.getColumnIndexOrThrow("status")), string(c, "message"), getLong(c, "sent_timestamp"),
                longOrNull(c, "delivery_timestamp"), getLong(c, "read") != 0, c.getInt(c.getColumnIndexOrThrow("type")),
                integerOrNull(c, "s_id"), integerOrNull(c, "s_type"), string(c, "s_content"), integerOrNull(c, "s_file_transfer_status"),
                integerOrNull(c, "s_is_deleted"), string(c, "s_local_file_path"), string(c, "s_content_type"), string(c, "s_file_name"),
                longOrNull(c, "s_file_size"));
    }

    @Override
    public List<SmsMessage> getAllRecords() {
        // Equal timestamps fall back to _id, so messages stamped at the same instant keep key
        // order.
        return list(db, SmsStoreImpl::toMessage, "SELECT * FROM sms_message ORDER BY sent_timestamp ASC, _id ASC");
    }

    @Override
    public SmsMessage getRecordById(int recordId) {
        return first(db, SmsStoreImpl::toMessage, "SELECT * FROM sms_message WHERE _id = ?", recordId);
    }

    @Override
    public SmsMessage getRecordByIdSync(int recordId) {
        // Runs the same query as getRecordById on the caller's thread; loadRecord is the
        // suspending form.
        return getRecordById(recordId);
    }

    @Override
    public List<SmsMessageWithSlide> getAllSmsByDate(long id) {
        // The argument is compared with sent_timestamp, not with an id: 1000 returns the view rows
        // stamped at 1000 and later, but not a row at 999.
        return list(db, SmsStoreImpl::toMessageWithSlide, "SELECT * FROM sms_mms_slide_view WHERE sent_timestamp >= ? ORDER BY sent_timestamp ASC, s_id ASC", id);
    }

    @Override
    public SmsMessage findRecordByNumber(String number) {
        // Returns the newest message of the number; on a tie the higher _id wins, e.g. ids 4 and 7
        // both at 500 give 7.
        return first(db, SmsStoreImpl::toMessage, "SELECT * FROM sms_message WHERE number = ? ORDER BY sent_timestamp DESC, _id DESC LIMIT 1", number);
    }

    @Override
    public SmsMessage findRecord(String number, long timestamp) {
        // Needs an exact match on both number and timestamp; if several rows match, LIMIT 1 picks
        // one in no set order.
        return first(db, SmsStoreImpl::toMessage, "SELECT * FROM sms_message WHERE number = ? AND sent_timestamp = ? LIMIT 1", number, timestamp);
    }

    @Override
    public long insertRecord(SmsMessage record) {
        // nullif turns an id of 0 into NULL, so for a record not yet saved the database picks the
        // key, while a nonzero id makes OR REPLACE overwrite the row holding that id. Only this
        // insert passes true; every other call here passes false.
        return execute(db, true, "INSERT OR REPLACE INTO sms_message (_id, server_id, number, status, message, sent_timestamp, delivery_timestamp, read, type) VALUES (nullif(?, 0), ?, ?, ?, ?, ?, ?, ?, ?)",
                record.getId(), record.getServerId(), record.getNumber(), record.getStatus(), record.getMessage(),
                record.getSentTimestamp(), record.getDeliveryTimestamp(), record.isRead(), record.getType());
    }

    @Override
    public void deleteByNumber(String phoneNumber) {
        execute(db, false, "DELETE FROM sms_message WHERE number = ?", phoneNumber);
    }

    @Override
    public void deleteThread(String number) {
        // Removes only the number's sms_conversation row; deleteByNumber is the call that removes
        // that number's sms_message rows.
        execute(db, false, "DELETE FROM sms_conversation WHERE number = ?", number);
    }

    @Override
    public void clear() {
        execute(db, false, "DELETE FROM sms_message");
    }

    // The SMS events' isValid calls these three to store the server's report (delivered, failed,
    // sent): each sets the status of the message the event names and counts the rows written.
    @Override
    public int getCountByStatus(int serverId, int status) {
        return (int) execute(db, false, "UPDATE sms_message SET status = ? WHERE server_id = ?", status, serverId);
    }

    @Override
    public int getCountByThread(int id, int status) {
        // Same statement as updateStatus, matched on the local _id rather than on server_id.
        return (int) execute(db, false, "UPDATE sms_message SET status = ? WHERE _id = ?", status, id);
    }

    @Override
    public int getIdByNumber(String threadId) {
        // Reads sms_conversation, unlike the overload below, which looks up a message row.
        return (int) number(db, "SELECT _id FROM sms_conversation WHERE number = ?", threadId);
    }

    @Override
    public int getIdByNumber(String threadId, long lastEventTime) {
        // The id of one message of the number stamped at exactly that time.
        return (int) number(db, "SELECT _id FROM sms_message WHERE number = ? AND sent_timestamp = ? LIMIT 1", threadId, lastEventTime);
    }

    @Override
    public int getCountByNumber(String number) {
        return (int) number(db, "SELECT COUNT(*) FROM sms_message WHERE number = ?", number);
    }

    @Override
    public void updateTimestampById(int id, long timestamp) {
        execute(db, false, "UPDATE sms_message SET sent_timestamp = ? WHERE _id = ?", timestamp, id);
    }

    @Override
    public void updateTimestamp(String number, long timestamp) {
        // Gives every message of the number the same timestamp, e.g. messages at 100, 200 and 300
        // all take the new value.
        execute(db, false, "UPDATE sms_message SET sent_timestamp = ? WHERE number = ?", timestamp, number);
    }

    @Override
    public int updateStatusById(int id, Integer serverId, int status) {
        // Stores the server id and the status in one statement; the row count is cast to int.
        return (int) execute(db, false, "UPDATE sms_message SET server_id = ?, status = ? WHERE _id = ?", serverId, status, id);
    }

    @Override
    public SmsMessage getByServerId(int serverId) {
        return first(db, SmsStoreImpl::toMessage, "SELECT * FROM sms_message WHERE server_id = ?", serverId);
    }

    @Override
    public List<SmsMessage> getPendingMessages() {
        // Selects status 0 only, oldest first; getUnsentMessages widens this to statuses 0 and 1
        // and reads the slide view instead.
        return list(db, SmsStoreImpl::toMessage, "SELECT * FROM sms_message WHERE status = 0 ORDER BY sent_timestamp ASC, _id ASC");
    }

    @Override
    public List<SmsMessageWithSlide> getUnsentMessages(long before) {
        // The cutoff is strict: a row stamped exactly at before is left out.
        return list(db, SmsStoreImpl::toMessageWithSlide, "SELECT * FROM sms_mms_slide_view WHERE status IN (0, 1) AND sent_timestamp < ? ORDER BY sent_timestamp ASC, s_id ASC", before);
    }

    @Override
    public int updateStatus(Integer status, int id) {
        return (int) execute(db, false, "UPDATE sms_message SET status = ? WHERE _id = ?", status, id);
    }

    @Override
    public int getUnreadByNumber(String phoneNumber) {
        // A message counts here while its read column is 0, the value toMessage maps to false.
        return (int) number(db, "SELECT COUNT(*) FROM sms_message WHERE number = ? AND read = 0", phoneNumber);
    }

    /** Ids of the messages that the full-text expression matches (e.g. "number:15550100 noon*"), oldest first. */
    @Override
    public Object getIdsByNumber(String query, Continuation<? super List<Long>> continuation) {
        // The FTS table is joined on docid = _id, so column 0 of each match is a message id.
        // CoroutinesRoom.execute is a suspend function called from Java with the continuation, so
        // this returns either the result or the suspension marker.
        return CoroutinesRoom.execute(db, false, () -> list(db, c -> c.getLong(0),
                "SELECT sms_message._id FROM sms_message JOIN sms_message_fts ON sms_message._id = sms_message_fts.docid WHERE sms_message_fts MATCH ? ORDER BY sent_timestamp ASC", query), continuation);
    }

    /** The number of the conversation's rows (messages with their slides) sent before timestamp: a message's position in getPagedMessages. */
    @Override
    public Object countMessages(String number, long timestamp, Continuation<? super Integer> continuation) {
        // Its filter and order agree with getPagedMessages, so the count is the index of the first
        // row at timestamp: rows at 100, 100 (two slides) and 200 give 3 for timestamp 200.
        return CoroutinesRoom.execute(db, false, () -> (int) number(db, "SELECT COUNT(*) FROM sms_mms_slide_view WHERE number = ? AND sent_timestamp < ?", number, timestamp), continuation);
    }

    @Override
    public Object loadRecord(int id, Continuation<? super SmsMessage> continuation) {
        // Runs getRecordById through Room's coroutine executor, outside a transaction.
        return CoroutinesRoom.execute(db, false, () -> getRecordById(id), continuation);
    }

    @Override
    public DataSource.Factory<Integer, SmsMessageWithSlide> getPagedMessages(String number) {
        // Pages come in the order that countMessages counts by, so a count from it can serve as a
        // position in these pages.
        return DaoQueries.paged(db, SmsStoreImpl::toMessageWithSlide, new String[]{"sms_message", "mms_slide"},
                "SELECT * FROM sms_mms_slide_view WHERE number = ? ORDER BY sent_timestamp ASC, s_id ASC", number);
    }
}
