package com.zenvavan.glocomgo.events;

/**
 * Posted when a setting changed on a screen, so that the service and other screens pick it up.
 */
public class SettingsChangedEvent {
}
