/*
 * Deserializes a chat message by choosing its concrete class from the "type" field.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ChatFetchedMessageTypeModelDeserializer implements JsonDeserializer<BaseFetchedChatMessage> {
    @Override
    public BaseFetchedChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        String type = obj.get("type").getAsString();
        // "text", "event" and "file" map to their own classes, and any other type yields null.
        // Handing the concrete class to the context lets Gson's normal field mapping fill that
        // class.
        if("text".equals(type))
            return context.deserialize(json, TextFetchedChatMessage.class);
        else if("event".equals(type))
            return context.deserialize(json, EventFetchedChatMessage.class);
        else if("file".equals(type))
            return context.deserialize(json, FileFetchedChatMessage.class);
        else
            return null;
    }
}
