/*
 * Base for SMS event payloads. Gson fills event_id, and each subclass decides through isValid
 * whether its parsed content is usable.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public abstract class BaseSMSEvent {
    @SerializedName("event_id")
    private int eventId;

    public final int getEventId() { return eventId; }

    public abstract boolean isValid();
}
