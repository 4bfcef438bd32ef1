/*
 * Common Gson base that maps the "type" and "event" JSON keys; only event has a getter.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class BaseEvent {

    @SerializedName("type")
    private String type;

    @SerializedName("event")
    private String event;

    public String getEvent() {
        return event;
    }
}
