package com.zenvavan.glocomgo.events;

/**
 * A blind transfer of a call: TransferActivity posts it and PwService transfers the call to the
 * destination number.
 */
public class TransferEvent {
    private final String destination;
    private final int callId;

    public TransferEvent(String destination, int callId) {
        this.destination = destination;
        this.callId = callId;
    }

    public String getDestination() {
        return destination;
    }

    public int getCallId() {
        return callId;
    }
}
