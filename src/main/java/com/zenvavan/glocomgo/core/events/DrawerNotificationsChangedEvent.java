package com.zenvavan.glocomgo.core.events;

/**
 * Posted when the drawer's badge counts change; the drawer is rebuilt.
 */
public class DrawerNotificationsChangedEvent {
}
