package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

public class DndEvent extends BaseEvent {
    @c("dnd")
    private String dnd;
    @c("extension")
    private String extension;

    public String getExtension() {
        return extension;
    }

    /**
     * The comparison ignores case, so "on", "ON" or "On" all mean DND. Null or anything else means
     * off.
     */
    public boolean isDnd() {
        return dnd != null && dnd.equalsIgnoreCase("on");
    }
}
