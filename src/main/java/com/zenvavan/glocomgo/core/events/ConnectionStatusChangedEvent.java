package com.zenvavan.glocomgo.core.events;

/**
 * Posted when the connection status changes; screens rebuild their connection banner.
 */
public class ConnectionStatusChangedEvent {
}
