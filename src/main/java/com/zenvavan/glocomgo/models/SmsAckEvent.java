/*
 * Pairs a list of event ids with an optional list of message ids and compares by value over both
 * lists. The convenience constructors wrap single ids in one-element lists, and the event-only
 * form leaves messageIds null. The lists are stored and returned as given, so changes made through
 * the getters show up in equals and hashCode.
 */
package com.zenvavan.glocomgo.models;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SmsAckEvent {
    private final ArrayList<Integer> eventIds;
    private final ArrayList<Integer> messageIds;

    /**
     * eventIds must be non-null or the Kotlin intrinsic check throws; messageIds may be null.
     */
    public SmsAckEvent(ArrayList<Integer> eventIds, ArrayList<Integer> messageIds) {
        Intrinsics.checkParameterIsNotNull(eventIds, "eventIds");
        this.eventIds = eventIds;
        this.messageIds = messageIds;
    }

    public final ArrayList<Integer> getEventIds() {
        return eventIds;
    }

    public final ArrayList<Integer> getMessageIds() {
        return messageIds;
    }

    public SmsAckEvent(int eventId) {
        this(CollectionsKt.arrayListOf(Integer.valueOf(eventId)), null);
    }

    public SmsAckEvent(int eventId, int messageId) {
        this(CollectionsKt.arrayListOf(Integer.valueOf(eventId)), CollectionsKt.arrayListOf(Integer.valueOf(messageId)));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SmsAckEvent)) return false;
        final SmsAckEvent that = (SmsAckEvent) other;
        // Intrinsics.areEqual treats two nulls as equal, so two events without message ids can
        // match.
        if (!Intrinsics.areEqual(eventIds, that.eventIds)) return false;
        if (!Intrinsics.areEqual(messageIds, that.messageIds)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: when messageIds is null it adds 0, so the hash is eventIds.hashCode() * 31.
        return (eventIds != null ? eventIds.hashCode() : 0) * 31 + (messageIds != null ? messageIds.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SmsAckEvent(eventIds=" + eventIds + ", messageIds=" + messageIds + ")";
    }
}
