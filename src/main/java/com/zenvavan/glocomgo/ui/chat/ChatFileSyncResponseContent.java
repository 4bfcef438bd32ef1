/*
 * Gson-mapped body of a chat file sync: backed-up sessions under "sessions" and IDs of deleted
 * sessions under "deleted_sessions".
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatFileSyncResponseContent {
    @SerializedName("sessions")
    public List<ChatBackupItem> sessions;

    @SerializedName("deleted_sessions")
    public List<String> deletedSessions;

    @Override
    public String toString() {
        // The output labels the sessions list as sessionsWithMessages.
        return "ChatFileSyncResponseContent{" +
                "sessionsWithMessages=" + sessions +
                ", deletedSessions=" + deletedSessions +
                '}';
    }
}
