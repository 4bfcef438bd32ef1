package com.zenvavan.glocomgo.bus.events;

/**
 * The device's network went up or down. The ongoing-call screen shows its "waiting for network"
 * banner while it is down.
 */
public class NetworkStateEvent {

    private final boolean connected;

    public NetworkStateEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
