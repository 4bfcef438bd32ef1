/*
 * Gson-mapped payload for a sent chat message with public msg_id, session_id and timestamp fields;
 * timestamp is a primitive long, so a missing key leaves it 0.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ChatSentEvent {
    @SerializedName("msg_id")
    public String msgId;
    @SerializedName("session_id")
    public String sessionId;
    @SerializedName("timestamp")
    public long timestamp;

    @Override
    public String toString() {
        return "ChatSentEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
