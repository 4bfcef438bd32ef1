/*
 * Represents a chat message of type "event". Its body is kept as an unparsed Gson JsonObject
 * rather than mapped to a typed class.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class EventFetchedChatMessage extends BaseFetchedChatMessage {
    @SerializedName("body")
    private JsonObject body;

    public JsonObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "EventFetchedChatMessage{" +
                "body=" + body +
                '}';
    }
}
