package com.zenvavan.glocomgo.common.events;

/**
 * Asks a running PwService to move to the started (foreground) state.
 */
public class StartPwServiceEvent {
}
