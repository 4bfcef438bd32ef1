/*
 * Gson-mapped payload carrying a list of chat message ids (msg_ids) for one session; the getter
 * returns the parsed list itself, which is null when the key is absent.
 */
package com.zenvavan.glocomgo.pw.events;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ChatListDeliveredEvent {
    @SerializedName("msg_ids")
    private List<String> msgIds;
    @SerializedName("session_id")
    private String sessionId;

    public List<String> getMsgIds() {
        return msgIds;
    }

    @Override
    public String toString() {
        return "ChatListDeliveredEvent{" +
                "msg_id='" + msgIds + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
