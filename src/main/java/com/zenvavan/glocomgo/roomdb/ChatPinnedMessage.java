/*
 * Holds one pinned-message event of a chat session as a plain mutable record whose public fields
 * are read and written directly. Identity rests on eventUid alone: equals and hashCode look only
 * at that field. Two records with the same eventUid but different content, session or deleted flag
 * therefore count as the same element in sets and as the same key in maps.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.Objects;

public class ChatPinnedMessage {
    /**
     * Not set by the constructor, so it stays 0 until assigned from outside.
     */
    public int id;
    public String eventUid;
    public String sessionId;
    public String msgUid;
    public String msgType;
    public String pinContent;
    public boolean deleted;
    public long eventTimestamp;
    public String userId;

    public ChatPinnedMessage(String eventUid, String sessionId, String msgUid, String msgType, String pinContent, boolean deleted, long eventTimestamp, String userId) {
        this.eventUid = eventUid;
        this.sessionId = sessionId;
        this.msgUid = msgUid;
        this.msgType = msgType;
        this.pinContent = pinContent;
        this.deleted = deleted;
        this.eventTimestamp = eventTimestamp;
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so an instance of a subclass never equals a
        // ChatPinnedMessage.
        if (o == null || ChatPinnedMessage.class != o.getClass()) return false;
        ChatPinnedMessage that = (ChatPinnedMessage) o;
        return Objects.equals(eventUid, that.eventUid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(eventUid);
    }

    @Override
    public String toString() {
        return "ChatPinnedMessage{" +
                "id=" + id +
                ", eventUid='" + eventUid + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", msgUid='" + msgUid + '\'' +
                ", msgType='" + msgType + '\'' +
                ", pinContent='" + pinContent + '\'' +
                ", deleted=" + deleted +
                ", eventTimestamp=" + eventTimestamp +
                ", userId='" + userId + '\'' +
                '}';
    }
}
