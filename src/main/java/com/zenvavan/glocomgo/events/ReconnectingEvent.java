package com.zenvavan.glocomgo.events;

/**
 * Posted by PwService when it starts connecting to the server again.
 */
public class ReconnectingEvent {
}
