/*
 * Holds one fetched SMS record, a numeric id plus the event as raw JSON text, and turns that text
 * into a typed event on demand. parseEvent reads the "event" key with the app's shared Gson
 * instance, then re-parses the same text into the failed, received, sent or delivered event class
 * that the key names. It caches the result for getEvent, which returns null until a parse has
 * recognised the type. Equality and hashing use only the id and the raw text, never the parsed
 * event.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.SmsDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent;
import com.zenvavan.glocomgo.pw.events.SmsSentEvent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

@SuppressWarnings("unused")
public final class RawFetchedSMSEvent {
    @SerializedName("id")
    private final int smsId;
    @SerializedName(value = "data")
    private final String rawEvent;

    /**
     * Cached result of the last parseEvent call; null before parsing, and null again after a parse
     * whose event key was missing or unrecognised.
     */
    private BaseSMSEvent event;

    public BaseSMSEvent getEvent() {
        return event;
    }

    public int getSmsId() {
        return smsId;
    }

    /**
     * @return Returns true if successfully parsed and event validates
     */
    public boolean parseEvent() {
        // With no raw text the cached event is left as it was, so the result depends on any
        // earlier parse; on a fresh instance it is false.
        if (rawEvent != null) {
            final JsonObject obj = App.getInstance().gson.fromJson(rawEvent, JsonObject.class);
            final JsonElement type = obj.get("event");
            final String typeS = type != null ? type.getAsString() : null;
            BaseSMSEvent parsed = null;
            if (typeS != null) {
                // Any other event name leaves parsed null, which clears the cache and makes the
                // method return false.
                switch (typeS) {
                    case "event_sms_failed":
                        parsed = App.getInstance().gson.fromJson(rawEvent, SmsFailedEvent.class);
                        break;
                    case "event_sms_received":
                        parsed = App.getInstance().gson.fromJson(rawEvent, SmsReceivedEvent.class);
                        break;
                    case "event_sms_sent":
                        parsed = App.getInstance().gson.fromJson(rawEvent, SmsSentEvent.class);
                        break;
                    case "event_sms_delivered":
                        parsed = App.getInstance().gson.fromJson(rawEvent, SmsDeliveredEvent.class);
                        break;
                }
            }
            event = parsed;
        }

        return event != null && event.isValid();
    }

    public RawFetchedSMSEvent(int smsId, String rawEvent) {
        this.smsId = smsId;
        this.rawEvent = rawEvent;
    }

    /**
     * No-arg constructor giving id 0 and no raw text; Gson can use it and then fill the fields
     * from the "id" and "data" keys.
     */
    public RawFetchedSMSEvent() {
        this(0, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RawFetchedSMSEvent)) return false;
        RawFetchedSMSEvent event1 = (RawFetchedSMSEvent) o;
        return smsId == event1.smsId &&
                Objects.equals(rawEvent, event1.rawEvent);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; id 5 with null raw text hashes to 31 * 5 + 0 = 155.
        int result = smsId;
        result = 31 * result + (rawEvent != null ? rawEvent.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RawFetchedSMSEvent(" +
                "id=" + smsId +
                ", rawEvent=" + rawEvent +
                ')';
    }
}
