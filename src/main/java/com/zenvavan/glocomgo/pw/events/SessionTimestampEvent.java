package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

public class SessionTimestampEvent {
    @c("session_id")
    private String sessionId;
    @c("timestamp")
    private long timestamp;

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The field is a primitive long, so it reads 0 when never set and is never null.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
