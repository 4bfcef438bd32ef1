/*
 * Declares the SMS storage operations the rest of the app uses: lookups by id, number, thread and
 * status, plus inserts, deletes, and timestamp and status updates. It also declares suspend-style
 * variants that take a Kotlin Continuation, and a paging data source. SmsHelper chains several of
 * these calls to resolve a record id for a number.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.ui.sms.SmsMessageWithSlide;

import java.util.List;

public interface SmsStore {

    /**
     * A shared singleton exposed on the interface; Companion holds nothing but this instance.
     */
    Companion COMPANION = Companion.INSTANCE;

    List<SmsMessage> getAllRecords();

    SmsMessage getRecordById(int recordId);

    SmsMessage getRecordByIdSync(int recordId);

    List<SmsMessageWithSlide> getAllSmsByDate(long id);

    SmsMessage findRecordByNumber(String number);

    SmsMessage findRecord(String number, long timestamp);

    long insertRecord(SmsMessage record);

    void deleteByNumber(String phoneNumber);

    void deleteThread(String number);

    void clear();

    int getCountByStatus(int status, int type);

    int getCountByThread(int threadId, int type);

    int getIdByNumber(String threadId);

    int getIdByNumber(String threadId, long lastEventTime);

    int getCountByNumber(String number);

    void updateTimestampById(int id, long timestamp);

    void updateTimestamp(String number, long timestamp);

    int updateStatusById(int id, Integer status, int fromStatus);

    int updateStatus(Integer status, int id);

    SmsMessage getByServerId(int serverId);

    /** Messages written but not yet handed to the server (status 0). */
    List<SmsMessage> getPendingMessages();

    /** Messages still pending or sending (status 0 or 1) sent before the given time. */
    List<SmsMessageWithSlide> getUnsentMessages(long before);

    int getUnreadByNumber(String phoneNumber);

    // Coroutine-friendly APIs
    Object getIdsByNumber(String number, kotlin.coroutines.Continuation<? super List<Long>> continuation);

    Object countMessages(String number, long timestamp, kotlin.coroutines.Continuation<? super Integer> continuation);

    Object loadRecord(int id, kotlin.coroutines.Continuation<? super SmsMessage> continuation);


    androidx.paging.DataSource.Factory<Integer, SmsMessageWithSlide> getPagedMessages(String number);

    final class SmsHelper {
        // Returns the record id for the number, or 0 when no record exists.
        public static int resolveId(SmsStore store, String key) {
            // Loads the record for the number, then checks whether a record with that number and
            // sent time exists. If it does, the number's timestamp is rewritten to that time and
            // the record is reloaded before the id is requested by number and time. A reload that
            // finds nothing gives 0.
            SmsMessage sms = store.findRecordByNumber(key);
            if (sms != null) {
                SmsMessage existing = store.findRecord(sms.getNumber(), sms.getSentTimestamp());
                if (existing != null) {
                    store.updateTimestamp(key, existing.getSentTimestamp());
                    SmsMessage updated = store.findRecordByNumber(key);
                    return updated != null ? store.getIdByNumber(updated.getNumber(), updated.getSentTimestamp()) : 0;
                }
                // Reached when no record matches the loaded number and time; the id is looked up
                // with those values unchanged.
                return store.getIdByNumber(sms.getNumber(), sms.getSentTimestamp());
            }
            return 0;
        }
    }

    final class Companion {
        /**
         * Created eagerly, and the private constructor keeps it the only instance.
         */
        static final Companion INSTANCE = new Companion();

        private Companion() {}
    }

}
