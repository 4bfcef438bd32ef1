/*
 * Gson-mapped payload naming a chat message (msg_id) and its session (session_id), both readable
 * through getters; either is null when its key is missing, and toString prints both.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ChatSeenEvent {
    @SerializedName("msg_id")
    private String msgId;
    @SerializedName("session_id")
    private String sessionId;

    public String getMsgId() {
        return msgId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "ChatSeenEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
