package com.zenvavan.glocomgo.calls.events;

/**
 * Posted by PwService when a call is confirmed or has ended.
 */
public class CallStateChangedEvent {
}
