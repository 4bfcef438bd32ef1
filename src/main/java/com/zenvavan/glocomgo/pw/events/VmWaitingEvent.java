package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

public class VmWaitingEvent extends BaseEvent {
    @c("ext")
    private String ext;
    @c("new")
    private int newMessages;
    @c("old")
    private int oldMessages;

    public String getExtension() {
        return ext;
    }

    public int getNewMessages() {
        return newMessages;
    }

    /**
     * oldMessages has no getter and appears only here. The base class string is appended at the
     * end.
     */
    @Override
    public String toString() {
        return "VmWaitingEvent{" +
                "extension='" + ext + '\'' +
                ", newMessages=" + newMessages +
                ", oldMessages=" + oldMessages +
                "} " + super.toString();
    }
}
