/*
 * Gson-mapped notice that a user is typing in a chat session, carrying the session id and user id,
 * each null when its key is missing.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class TypingEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("user_id")
    private String userId;

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "TypingEvent{" +
                "sessionId='" + sessionId + '\'' +
                "userId='" + userId + '\'' +
                '}';
    }
}
