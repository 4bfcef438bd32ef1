package com.zenvavan.glocomgo.events.app;

/**
 * Asks PwService to close its server connection; posted by App.logoutAsync.
 */
public class DisconnectEvent {
}
