package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;
import com.zenvavan.glocomgo.pw.model.PwResponse;

import java.util.List;

/**
 * The reply to chat_action_sessions: the sessions changed since the last sync, the ids of the
 * sessions deleted since then, and the server time to sync from next.
 */
public class PendingJobResponse extends PwResponse {
    @SerializedName("sessions")
    public List<FetchedMessage> messages;
    @SerializedName("deleted_sessions")
    public List<String> deletedIds;
    @SerializedName("timestamp")
    public long timestamp;
}
