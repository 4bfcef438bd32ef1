/*
 * Holds a chat session id with a mutable long timestamp. Equality and hashing depend on the
 * session id alone, so two entries for one session compare equal whatever their timestamps.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.Objects;

public class ChatLastSeen {

    private String sessionId;
    private long timestamp;

    public ChatLastSeen(String sessionId, long timestamp) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ChatLastSeen{" +
                "sessionId='" + sessionId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * Entries with the same session id and timestamps 100 and 200 are equal, and a null session id
     * equals only another null; hashCode uses the same single field, so the two methods stay
     * consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ChatLastSeen.class != obj.getClass()) {
            return false;
        }
        ChatLastSeen chatLastSeen = (ChatLastSeen) obj;
        return Objects.equals(sessionId, chatLastSeen.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }
}
