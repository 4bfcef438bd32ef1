/*
 * A read-only holder that Gson fills from a session's settings object; with no setters, its values
 * change only by parsing again.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

/**
 * The settings of a group chat as the server sends them with a session.
 */
public class ChatSettings {
    /**
     * Gson leaves a missing key at the Java default: false for the flags, 0 for participant_count,
     * null for the strings.
     */
    @SerializedName("group_active")
    private boolean groupActive;
    @SerializedName("muted")
    private boolean muted;
    @SerializedName("group_name")
    private String groupName;
    @SerializedName("admin")
    private String admin;
    @SerializedName("participant_count")
    private int participantCount;

    public boolean isGroupActive() {
        return groupActive;
    }

    public boolean isMuted() {
        return muted;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getAdmin() {
        return admin;
    }

    public int getParticipantCount() {
        return participantCount;
    }
}
