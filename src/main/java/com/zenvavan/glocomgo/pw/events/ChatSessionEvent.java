/*
 * Gson-mapped payload holding only a chat session id, which is null when the session_id key is
 * missing.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ChatSessionEvent {
    @SerializedName("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
