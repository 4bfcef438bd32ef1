package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

/**
 * Adds only a uid to BaseEvent. getUid returns null when it is unset.
 */
public class UidEvent extends BaseEvent {
    @c("uid")
    private String uid;

    public String getUid() {
        return uid;
    }
}
