/*
 * Declares the queries that link chat participants to sessions and chat ids: id lookups, inserts,
 * per-chat reads as lists or LiveData, and deletes. Only hasContact has a body, and it builds on
 * getIdBySession.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class ConversationDao {

    public abstract long getIdBySessionAndUser(String conv_id, String number);

    public abstract long insert(ChatParticipant link);

    public abstract List<String> getUserIdsByChatId(long conv_id);

    public abstract List<ConversationContact> getByChatId(long conv_id);

    public abstract LiveData<List<ConversationContact>> observeByChatId(long conv_id);

    public abstract void deleteBySession(String number);

    public abstract void deleteAll();

    public abstract long getIdBySession(String number);

    public abstract void deleteBySessionAndUser(String number, String newName);

    public boolean hasContact(String number) {
        // Only a positive id counts as a contact, so an id of 0 or below means none.
        return getIdBySession(number) > 0;
    }
}
