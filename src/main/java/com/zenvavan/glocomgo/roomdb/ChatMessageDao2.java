/*
 * Abstract chat message DAO whose concrete methods combine its abstract queries into multi-step
 * operations. insertMessages merges incoming messages by trying insertIgnore first and falling
 * back to updating the stored row. markSeen and removeDuplicate first resolve a message or the
 * chat's latest message. They then pass its chat id and sent timestamp to the protected
 * markSeen(long, long), and counts come from countByChatAndTime on that same pair. Some methods
 * reach other DAOs through App's database instances rather than this object.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.App;

import java.util.List;

public abstract class ChatMessageDao2 {

    public static int pageSize = 20;
    /**
     * Resolves the message first and counts by its chat id and sent timestamp; an unknown id gives
     * 0 without running the count.
     */
    public int countById(String sessionId) {
        ChatMessage message = findById(sessionId);
        if (message != null) {
            return countByChatAndTime(message.chatId, message.sentTimestamp);
        }
        return 0;
    }
    /**
     * Returns how many messages were inserted or updated. Example: three messages give a count of
     * 2 when the first is new, the second already exists and updates, and the third is ignored and
     * not found by uid.
     */
    public int insertMessages(List<ChatMessage> messages) {
        int count = 0;
        for (var newMessage : messages) {
            long inserted = insertIgnore(newMessage);
            // A result of 0 or less is treated as not inserted, so the stored row with the same
            // uid is loaded and overwritten instead.
            if (inserted <= 0) {
                var existing = findById(newMessage.uid);
                if (existing == null) continue;
                existing.status = newMessage.status;
                existing.body = newMessage.body;
                existing.deleted = newMessage.deleted;
                existing.sentTimestamp = newMessage.sentTimestamp;
                // The stored row takes status, body, deleted flag and sent time from the incoming
                // message and is written with dirty cleared; its other fields keep their stored
                // values.
                existing.dirty = false;
                inserted = update(existing);
                if (inserted <= 0) continue;
            }
            count++;
        }
        return count;
    }
    /**
     * Both calls go to the message DAO held by App, not to this object. The lookup runs before the
     * status update, and its chat id and sent timestamp drive markSeen(long, long); when nothing
     * is found, only the status update happens.
     */
    public void markSeen(String chatType, String chatId) {
        var syncedMessage = App.getInstance().roomDb.getMessageDao().findById(chatId);
        App.getInstance().roomDb.getMessageDao().updateStatus(chatId, "seen");
        if(syncedMessage != null){
            markSeen(syncedMessage.chatId, syncedMessage.sentTimestamp);
        }
    }

    /**
     * Returns the count at the chat's latest message after marking, or 0 when the chat has no
     * latest message.
     */
    public int removeDuplicate(long chatId) {
        var latestMessage = findLatest(chatId);
        if (latestMessage != null) {
            var latestInSequence = findByChatAndTime(latestMessage.chatId, latestMessage.sentTimestamp);
            // When no message matches the latest one's chat and time, nothing is marked and the
            // count is taken at the latest timestamp directly.
            if (latestInSequence == null){
                return countByChatAndTime(
                        latestMessage.chatId,
                        latestMessage.sentTimestamp
                );
            }
            // The latest message is queried again after markSeen, and the count uses that fresh
            // row's chat id and timestamp.
            markSeen(chatId, latestInSequence.sentTimestamp);
            var fixedLatest = findLatest(chatId);
            if (fixedLatest != null) {
                return countByChatAndTime(
                        fixedLatest.chatId,
                        fixedLatest.sentTimestamp
                );
            }
        }
        return 0;
    }
    public abstract List<ChatMessage> findAllByIds(long[] ids);
    public abstract ChatMessage findById(String sessionId);

    public abstract List<ChatMessage> findAll();
    public abstract List<ChatMessage> findAllIn(long[] ids);
    public abstract ChatMessage findOldest(long chatId);
    public abstract ChatMessage findLatest(long chatId);
    public abstract ChatMessage findByChatAndTime(long chatId, long timestamp);
    public abstract ChatMessage findByChatId(long id);
    public abstract List<ChatMessage> findRange(long chatId, long timestamp);
    public abstract ChatMessage findByIdAndTime(String id, long chatId);
    public abstract List<ChatMessage> findAllUnsent();
    public abstract int updateSendingFile(String sender);
    public abstract ChatMessage findFirst(long chatId);
    public abstract ChatMessage findPending(long chatId);
    public abstract ChatMessage findSent(long chatId);
    public abstract ChatMessage findByNumber(String query);
    public abstract long insert(ChatMessage chatMessage);

    public ChatMessage getById(long id) {
        // Wraps the single id in a one-element array; an empty result gives null.
        List<ChatMessage> messages = findAllByIds(new long[]{id});
        return messages.isEmpty() ? null : messages.get(0);
    }

    /** The list position of the chat's first unseen incoming message; 0 when all are seen. */
    public abstract int getFirstUnreadIndex(long chatId);

    /** The schema keeps no scroll position for a chat, so none is saved: 0 starts at the first unread. */
    public int getSavedPositionOffset(long chatId) {
        return 0;
    }

    /**
     * Always 0, like getSavedPositionOffset, because no position is stored.
     */
    public int getSavedPositionIndex(long chatId) {
        return 0;
    }

    /** The list position of the message with this uid in its chat. */
    public abstract int getPosition(String uid);

    /**
     * Deletes one uid at a time with no transaction here. An empty list does nothing, and a
     * failure partway leaves the earlier uids deleted.
     */
    public void deleteByIds(List<String> uids) {
        for (String uid : uids) {
            deleteById(uid);
        }
    }

    /** Incoming messages of the session, after the time, that are not seen yet. */
    public abstract int countUnseenAfter(String sessionId, long timestamp);

    /** Stores a chat event as a message of the session. */
    public long insertEvent(String sessionId, String event, String fromUser) {
        // A session with no chat row stores the event under chat id 0; the result of insertIgnore
        // is returned as is.
        Chat chat = App.database.getChatDao().getChatByUid(sessionId);
        return insertIgnore(ChatMessage.event(chat == null ? 0 : chat.id, sessionId, event, fromUser));
    }
    public abstract long insertIgnore(ChatMessage chatMessage);
    public abstract int update(ChatMessage chatMessage);
    public abstract void clear();
    /**
     * Called by the public markSeen and by removeDuplicate, each passing a chat id and sent
     * timestamp taken from a stored message.
     */
    protected abstract void markSeen(long chatId, long timestamp);
    public abstract int updateBody(String id, String seenBy);
    public abstract int updateStatus(String sender, String displayedNumber);
    public abstract int updateLocalPath(String id, String sessionId);
    public abstract int updateSent(String body, long timestamp, boolean dirty);
    public abstract int updateField(String status, String id);
    public abstract int updateField(String status, String number, String id);
    public abstract int resetFileTransfer(String chatType);
    public abstract int updateDelivered(String chatId);
    public abstract int updateScheduled(String chatId);
    public abstract int updateSending(String chatId);
    public abstract int markDeletedAndClear(String jointIds);
    public abstract int markDeleted(String chatId);
    public abstract int updateFileTransfer(String chatId, int duration);
    public abstract int updateFailed(String chatId);
    public abstract int updateTimestamp(String chatId, long timestamp);
    public abstract int countAfter(String chatId, long timestamp);
    public abstract int countByChatId(long chatId);
    public abstract int countByChatAndTime(long chatId, long timestamp);
    public abstract int countByTime(long timestamp);
    public abstract int count();
    public abstract androidx.paging.DataSource.Factory<Integer, ChatListItem> getPagedByChat(long ownerId);
    public abstract void deleteByChat(long chatId);
    public abstract int countByJobIds(long[] ids);
    public abstract int deleteAllIds(long[] chatId);
    public abstract int updateBody(long[] ids, String chatId);
    public abstract int updateDelivered(List<String> ids);
    public abstract void deleteById(String chatId);
}
