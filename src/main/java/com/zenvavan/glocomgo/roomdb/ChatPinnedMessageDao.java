/*
 * Declares lookups of pinned messages by eventUid, with or without session, an insert returning a
 * long, and bulk deletes.
 */
package com.zenvavan.glocomgo.roomdb;

public interface ChatPinnedMessageDao {

    ChatPinnedMessage getByEventUidAndSession(String eventUid, String sessionId);

    ChatPinnedMessage getByEventUid(String eventUid);

    long insert(ChatPinnedMessage pinnedMessage);

    void deleteBySession(String sessionId);

    void deleteAll();
}
