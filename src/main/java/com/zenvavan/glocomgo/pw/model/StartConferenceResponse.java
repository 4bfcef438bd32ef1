package com.zenvavan.glocomgo.pw.model;

/**
 * The reply to start_conf, posted on the event bus under its own type so that its subscribers can
 * tell it apart.
 */
public class StartConferenceResponse extends PwResponse {
}
