/*
 * Gson-mapped mute state for a chat session; muted is a boxed Boolean, so it is null, not false,
 * when the key is absent.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class SessionMutedEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("muted")
    private Boolean muted;

    public Boolean getMuted() {
        return muted;
    }

    public String getSessionId() {
        return sessionId;
    }
}
