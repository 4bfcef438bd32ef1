/*
 * Gson model that marks a message in a chat session as seen. It has getters and setters, so code
 * can fill it as well as deserialization.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class CarbonSeenEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("msg_id")
    private String msgId;
    /**
     * The timestamp holds the raw long from the JSON, and setTimestamp stores its value as given
     * with no unit conversion.
     */
    @SerializedName("timestamp")
    private long timestamp;

    public String getMsgId() {
        return msgId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "CarbonSeenEvent{" +
                "sessionId='" + sessionId + '\'' +
                ", msgId='" + msgId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
