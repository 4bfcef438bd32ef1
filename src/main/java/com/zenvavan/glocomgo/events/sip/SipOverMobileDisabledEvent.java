package com.zenvavan.glocomgo.events.sip;

/**
 * Posted by the settings screen when the user turns SIP over mobile data off.
 */
public class SipOverMobileDisabledEvent {
}
