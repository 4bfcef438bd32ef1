package com.zenvavan.glocomgo.roomdb;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class ConversationDao {

    public abstract long insertLinkByNumber(String conv_id, String number);

    public abstract long insertLink(ChatParticipant link);

    public abstract List<String> getNumbersByConversation(long conv_id);

    public abstract List<ConversationContact> getByConversation(long conv_id);

    public abstract LiveData<List<ConversationContact>> watchByConversation(long conv_id);

    public abstract void deleteByNumber(String number);

    public abstract void deleteAll();

    public abstract long countByNumber(String number);

    public abstract void updateNumberName(String number, String newName);

    /**
     * True for any positive count, so several rows for one number still give true. A number with
     * no rows gives false.
     */
    public boolean hasContact(String number) {
        return countByNumber(number) > 0;
    }
}
