/*
 * Gson-mapped payload naming one chat message by msg_id within a session_id; only the message id
 * has a getter, while toString prints both for logging.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ChatDeliveredEvent {
    @SerializedName("msg_id")
    private String msgId;
    @SerializedName("session_id")
    private String sessionId;

    public String getMsgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "ChatDeliveredEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
