package com.zenvavan.glocomgo.pw.events;

import java.util.List;

import f.d.c.y.c;

public class ChatSessionsEvent {
    @c("sessions")
    List<String> sessions;

    /**
     * Returns the stored list itself, not a copy. It is null when never set.
     */
    public List<String> getSessions() {
        return sessions;
    }
}
