package com.zenvavan.glocomgo.roomdb;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import com.zenvavan.glocomgo.App;

import java.util.List;

public abstract class MessageDao {

// QUERIES

    public abstract DataSource.Factory<Integer, ChatWithRelations> getAllPaged();

    public abstract DataSource.Factory<Integer, ChatWithRelations> getPagedByChat(String chatKey);

    public abstract DataSource.Factory<Integer, ChatWithRelations> getAllPagedUnread();

    public abstract DataSource.Factory<Integer, ChatWithRelations> getPagedUnreadByChat(String chatKey);

    public abstract LiveData<List<ChatWithRelations>> getAllMessages();

    public abstract Chat getChatSummary();

    public abstract Chat getChatByKey(String key);

    public abstract Chat getChatByUid(String uid);

    public abstract Chat findChat(String uid, String sessionId);

    public abstract LiveData<CallerDisplayName> getContactLive(long contactId);

    public abstract LiveData<Chat> getChatLive(String uid);

    public abstract int countUnread();

    public abstract LiveData<Integer> getUnreadCountLive();

    public abstract int countPending(long chatId);

    public abstract int countByMessage(long messageId);

    public abstract int countByContact(long contactId);

    public abstract int countMessages(long chatId);

// INSERTS

    public abstract long insertChat(Chat chat);

// UPDATES

    public abstract int updateChat(Chat chat);

    /**
     * Merges using the chat's own id and session id.
     */
    public void mergeMessage(ChatLastMessage message, Chat chat){
        saveMessageIfNewer(message, chat.id, chat.sessionId);
    }

    public abstract void setChatTitle(String chatKey, String title);

    public abstract void decrementUnread(long chatId);

    public abstract void updateDraft(String sessionId, String draft);

    /** The one-to-one chat with this remote user, as it changes. */
    public abstract LiveData<Chat> getChatLiveData(String remote);

    /** The chat counts as read: no unread messages, and no longer marked unread. */
    public abstract void markAsSeen(String sessionId);

    public abstract void updateTypingTimestamp(String sessionId, long timestamp);

    /** Recounts the chat's unread: its incoming messages not yet seen. */
    public abstract void updateUnreadCount(long chatId);

    public abstract void setPinnedMsgEventUid(String sessionId, String eventUid);

    /** Keeps the id of the last message the user has seen in the chat. */
    public abstract void setLastSeenMsgId(String sessionId, String messageId);

    /** The pinned chats, in their pinned order (the highest pinned timestamp first). */
    public abstract LiveData<List<ChatWithRelations>> getPinnedChats();

    public abstract void updatePinnedTimestamp(String sessionId, long pinnedTimestamp);

    /** Pinned chats holding this pinned timestamp. */
    public abstract int countByPinnedTimestamp(long pinnedTimestamp);

    /** 1 when more than one chat holds this pinned timestamp, else 0. */
    public abstract int countDuplicatePinnedTimestamp(long pinnedTimestamp);

    /** Moves the other chats pinned at or above this timestamp one up, so each order stays unique. */
    public abstract void shiftPinnedTimestamps(long pinnedTimestamp, String sessionId);

    /**
     * The update is skipped when the chat is missing or already holds that value.
     */
    public void setMuted(String chatKey, boolean isMuted){
        Chat chat = getChatByUid(chatKey);
        if (chat != null && chat.isMuted != isMuted){
            chat.isMuted = isMuted;
            updateChat(chat);
        }
    }

    public abstract int countByChatAndKey(String chatKey, String key);

    public abstract void setMessageChat(long messageId, String chatKey);

    public abstract void setMessageTime(String uid, long time);

    public abstract void setContactForChat(String chatKey, long contactId);

    public abstract int updateChatKey(String oldKey, String newKey);

    public abstract int updateLastMessage(long chatId, String uid);

    /** Makes a chat event the session's last message. */
    public void updateLastMessage(String sessionId, String event, String fromUser) {
        Chat chat = getChatByUid(sessionId);
        if (chat != null) {
            saveMessageIfNewer(ChatMessage.event(chat.id, sessionId, event, fromUser).toLastMessage(), chat.id, sessionId);
        }
    }

    // Inserts the message when none is stored yet, or replaces the stored one when this one is newer.
    public void saveMessageIfNewer(ChatLastMessage message, long chatId, String sessionId) {
        App.getInstance();
        // The lookup and the write below are separate calls with no enclosing transaction here.
        ChatLastMessage existing = App.database.getLastMessageDao().findNextMessage(message.uid, chatId, sessionId);
        if (existing == null) {
            App.getInstance();
            App.database.getLastMessageDao().insertMessage(message);
            updateLastMessage(chatId, message.uid);
        } else if (message.sentTimestamp > existing.sentTimestamp) {
            // Copying the stored id makes the update replace that row instead of targeting the new
            // message's id.
            message.rowId = existing.rowId;
            App.getInstance();
            App.database.getLastMessageDao().updateMessage(message);
            // The chat's last-message pointer is moved only when a message was actually written.
            updateLastMessage(chatId, message.uid);
        }
    }

    public abstract void setFlagByKey(String uid, boolean flag);

// DELETES

    public abstract void deleteMessage(long messageId);

    public abstract int deleteChat(String key);

    // Deletes the chat only when the stored entry for the key has the given value.
    public void deleteChatIfMatches(String key, String value) {
        App.getInstance();
        Chat entry = App.database.getChatDao().getChatByKey(key);
        // A missing entry or a different value leaves the chat in place.
        if (entry != null && value.equals(entry.remote)) {
            deleteChat(key);
        }
    }

    public abstract void clearMessages();
}
