/*
 * Gson-mapped pair of a chat session id and a long timestamp; the timestamp is 0 when its key is
 * missing.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class SessionTimestampEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("timestamp")
    private long timestamp;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
