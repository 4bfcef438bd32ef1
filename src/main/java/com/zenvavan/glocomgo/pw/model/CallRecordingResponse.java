package com.zenvavan.glocomgo.pw.model;

/**
 * The reply to a call recording command, posted on the event bus under its own type so that its subscribers can
 * tell it apart.
 */
public class CallRecordingResponse extends PwResponse {
}
