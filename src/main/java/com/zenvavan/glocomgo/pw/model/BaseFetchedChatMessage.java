package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Fields shared by every fetched chat message; ChatFetchedMessageTypeModelDeserializer picks the
 * subclass (text, event, file) from "type".
 */
public class BaseFetchedChatMessage {
    @SerializedName("msg_id")
    private String uid;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("type")
    private String type;

    public String getUid() {
        return uid;
    }

    public String getId() {
        return uid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }
}
