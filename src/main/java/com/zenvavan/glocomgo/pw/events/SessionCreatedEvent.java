/*
 * Gson model announcing a new chat session, with the session id and the party sent under "remote".
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class SessionCreatedEvent {
    @SerializedName("remote")
    private String remote;
    @SerializedName("session_id")
    private String sessionId;

    public String getRemote() {
        return remote;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Prints sessionId under its JSON name session_id.
        return "SessionCreatedEvent{" +
                "remote='" + remote + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
