/*
 * Gson model of a carbon copy of a chat message, carrying its body, session, message id, message
 * type and timestamp behind read-only getters.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class CarbonCopyEvent {
    /**
     * The fields are package-private, not private, so other classes in this package can read or
     * assign them directly without going through the getters.
     */
    @SerializedName("body")
    String body;

    @SerializedName("session_id")
    String sessionId;

    @SerializedName("msg_id")
    String msgId;

    @SerializedName("msg_type")
    String msgType;

    @SerializedName("timestamp")
    long timestamp;

    public String getBody() {
        return body;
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
        // Leaves out msgType and timestamp.
        return "CarbonCopyEvent{" +
                "sessionId='" + sessionId + '\'' +
                ", msgId='" + msgId + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
