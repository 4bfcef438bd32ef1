package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

/**
 * Callback for registered event listeners, returns the json response
 */
public interface PwListener {
    void onMessage(JsonObject json);
    void onTimeout(Object callbackId);
}
