/*
 * Request body that pairs a chat session id with a list of message ids; Gson writes them under
 * "session_id" and "msg_ids".
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageIdsRequest {
    @SerializedName("msg_ids")
    private List<String> msgIds;
    @SerializedName("session_id")
    private String sessionId;

    public List<String> getMsgIds() {
        return msgIds;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show up here.
     */
    public void setMsgIds(List<String> msgIds) {
        this.msgIds = msgIds;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
