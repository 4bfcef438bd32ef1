package com.zenvavan.glocomgo.pw.model;

/**
 * The reply to chat_action_pin_reorder_session, posted on the event bus under its own type so that its subscribers can
 * tell it apart.
 */
public class PinReorderChatSessionResponse extends PwResponse {
}
