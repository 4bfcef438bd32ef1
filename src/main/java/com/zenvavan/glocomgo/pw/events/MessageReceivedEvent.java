/*
 * Incoming chat message, either read by Gson or built through the all-field constructor. It has
 * getters but no setters.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class MessageReceivedEvent {

    @SerializedName("body")
    private String body;
    @SerializedName("msg_id")
    private String msgId;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("msg_type")
    private String msgType;
    /**
     * from holds the sender as it appears in the JSON. It has a getter but is not printed by
     * toString.
     */
    @SerializedName("from")
    private String from;
    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Stores each argument unchanged; nulls are kept and no value is checked.
     */
    public MessageReceivedEvent(String body, String msgId, String sessionId, String msgType, String from, long timestamp) {
        this.body = body;
        this.msgId = msgId;
        this.sessionId = sessionId;
        this.msgType = msgType;
        this.from = from;
        this.timestamp = timestamp;
    }

    public String getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Omits from and timestamp, and prints msgId and sessionId under their JSON names msg_id
        // and session_id.
        return "MessageReceivedEvent{" +
                ", body='" + body + '\'' +
                ", msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                ", msgType='" + msgType + '\'' +
                '}';
    }
}
