package com.zenvavan.glocomgo.events.call;

/**
 * Posted by NotificationHelper when it shows a missed-call notification.
 */
public class MissedCallEvent {
}
