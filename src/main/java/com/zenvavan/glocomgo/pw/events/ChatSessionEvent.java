package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

/**
 * Holds only a session id. getSessionId returns null when it is unset.
 */
public class ChatSessionEvent {
    @c("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
