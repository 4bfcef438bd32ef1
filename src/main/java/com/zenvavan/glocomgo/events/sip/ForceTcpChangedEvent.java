package com.zenvavan.glocomgo.events.sip;

/**
 * Posted by the settings screen when the user changes the SIP-over-TCP setting.
 */
public class ForceTcpChangedEvent {
}
