package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

/**
 * Holds a session id and a user id. Both getters return null when unset.
 */
public class TypingEvent {
    @c("session_id")
    private String sessionId;
    @c("user_id")
    private String userId;

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "TypingEvent{" +
                "sessionId='" + sessionId + '\'' +
                "userId='" + userId + '\'' +
                '}';
    }
}
