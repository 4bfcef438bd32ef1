/*
 * Plain holder for a participant row. equals and hashCode both use chatId, sessionId and userId
 * but not id, so rows that differ only by id are equal and hash alike.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.Objects;

public class ChatParticipant {
    public long id;
    public long chatId;
    public String sessionId;
    public String userId;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || ChatParticipant.class != other.getClass()) {
            return false;
        }
        ChatParticipant that = (ChatParticipant) other;
        // chatId is a primitive long, so Objects.equals compares boxed values, which gives the
        // same result as a plain == check.
        return Objects.equals(this.sessionId, that.sessionId)
                && Objects.equals(this.chatId, that.chatId)
                && Objects.equals(this.userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chatId, sessionId, userId);
    }

    @Override
    public String toString() {
        return "ChatParticipant{" +
                "id=" + id +
                "chatId=" + chatId +
                ", sessionId='" + sessionId + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
