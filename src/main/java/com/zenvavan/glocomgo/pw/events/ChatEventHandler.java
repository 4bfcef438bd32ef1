/*
 * Callback for one raw chat event, given its message id and parsed event object.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.JsonObject;

public interface ChatEventHandler {
    void handle(String messageId, JsonObject event);
}
