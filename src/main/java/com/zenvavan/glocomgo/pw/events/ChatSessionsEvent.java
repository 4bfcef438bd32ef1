/*
 * Gson-mapped payload holding a list of session id strings read from the sessions key.
 */
package com.zenvavan.glocomgo.pw.events;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ChatSessionsEvent {
    @SerializedName("sessions")
    List<String> sessions;

    public List<String> getSessions() {
        return sessions;
    }
}
