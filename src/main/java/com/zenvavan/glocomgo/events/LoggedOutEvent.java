package com.zenvavan.glocomgo.events;

/**
 * Posted by PwService when the server rejected the login and the profile was logged out.
 */
public class LoggedOutEvent {
}
