/*
 * Gson-mapped voicemail counts for an extension: ext plus new and old message numbers, each 0 when
 * its key is missing.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class VmWaitingEvent extends BaseEvent {
    @SerializedName("ext")
    private String ext;
    @SerializedName("new")
    private int newMessages;
    @SerializedName("old")
    private int oldMessages;

    public String getExtension() {
        return ext;
    }

    public int getNewMessages() {
        return newMessages;
    }

    /**
     * Appends BaseEvent's own string form; this is the only place the old message count is read.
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
