package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.ExtensionPresence;

import f.d.c.y.c;

public class ExtensionPresenceEvent extends BaseEvent {
    @c("info")
    private ExtensionPresence info;

    /**
     * Returns the info object itself. It is null when never set.
     */
    public ExtensionPresence getInfo() {
        return info;
    }
}
