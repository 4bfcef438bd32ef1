/*
 * Declares the SMS conversation store: inserts, updates, deletes, lookups by number, an
 * unread-count LiveData and paging factories. Companion.notifyIfNewer supplies the shared body for
 * notifyIfNewer and reads the stored message through App.roomDb.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.lifecycle.LiveData;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.sms.SmsSessionTitle;

public interface SmsDao {

    long insertConversation(SmsConversation conversation);

    void updateConversation(SmsConversation conversation);

    void deleteAll();

    long addConversation(SmsConversation conversation);

    SmsConversationWithLastMessage getLastMessage(String number);

    SmsConversation getConversation(String number);

    LiveData<Integer> watchUnreadCount();

    androidx.paging.DataSource.Factory<Integer, SmsConversationWithLastMessage> pagedConversations();

    void notifyIfNewer(SmsMessage msg, SmsConversation smsConversation);

    LiveData<SmsSessionTitle> watchLastMessage(String number);

    androidx.paging.DataSource.Factory<Integer, SmsConversationWithLastMessage> pagedMessagesByNumber(String number);

    int countByNumber(String number);

    void deleteById(int id);

    int updateStatus(int id, int smsId);

    final class Companion {
        // Default body of notifyIfNewer: updates the conversation unless its stored message is at least as new as msg.
        public static void notifyIfNewer(SmsDao dao, SmsMessage msg, SmsConversation smsConversation) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(msg, "msg");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(smsConversation, "smsConversation");

            SmsMessage existingMsg = null;
            // The conversation's contact id serves as the record id for the stored-message lookup;
            // a null id means no stored message.
            Integer smsConvId = smsConversation.getContactId();

            if (smsConvId != null) {
                int contactId = smsConvId;
                existingMsg = App.roomDb.getSmsStore().getRecordById(contactId);
            }
            // Only a strictly newer message wins: stored 100 and new 101 updates, stored 100 and
            // new 100 does not. With no stored message the update always runs.
            if (existingMsg == null || msg.getSentTimestamp() > existingMsg.getSentTimestamp()) {
                // Passes the conversation's record id and the new message id to updateStatus, and
                // ignores the count it returns.
                dao.updateStatus(smsConversation.getRecordId(), msg.getId());
            }
        }
    }
}
