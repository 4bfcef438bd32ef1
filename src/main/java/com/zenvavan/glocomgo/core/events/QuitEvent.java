package com.zenvavan.glocomgo.core.events;

/**
 * Posted when the app quits; every open screen finishes.
 */
public class QuitEvent {
}
