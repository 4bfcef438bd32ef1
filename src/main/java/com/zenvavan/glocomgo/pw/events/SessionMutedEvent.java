package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

public class SessionMutedEvent {
    @c("session_id")
    private String sessionId;
    @c("muted")
    private Boolean muted;

    /**
     * Returns a boxed Boolean that may be null, so unboxing it directly can throw.
     */
    public Boolean getMuted() {
        return muted;
    }

    public String getSessionId() {
        return sessionId;
    }
}
